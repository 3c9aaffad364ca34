/*
 * Seeds producer 9301 with two daily milk collections and a matching monthly record for May 2024.
 * It then drives the collection screens: the daily/monthly comparison, the daily conference, the
 * raw material receipt, and a quantity correction after the month is closed. The deletes and
 * UPSERT at the start make the seed repeatable. After each test avisos() must be empty.
 */
package erp.producao;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.util.Collections;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Coleta de leite de maio/2024 de um produtor: 100 e 150 litros no diário, 250 no lançamento mensal. */
public class ColetaTest {

	private static final String PRODUTOR = "PRODUTOR COLETA TESTE";

	private static Connection con;

	@BeforeAll
	static void prepara() throws Exception {
		con = inicia();
		// Earlier closing rows are removed so May 2024 starts open, which the comparison and
		// conference runs expect.
		sql( "DELETE FROM CPCOLETAFECHAMENTO WHERE CODEMP=1 AND ANO=2024 AND MES=5" );
		sql( "DELETE FROM CPCOLETADIARIA WHERE CODEMP=1 AND CODFOR=9301" );
		sql( "DELETE FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOLETA=9301" );
		sql( "UPDATE OR INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR, PESSOAFOR, CPFFOR, ATIVOFOR) VALUES (1, 1, 9301, ?, ?, 'F', '12345678909', 'S') "
				+ "MATCHING (CODEMP, CODFILIAL, CODFOR)", PRODUTOR, PRODUTOR );
		for ( int d = 2; d <= 3; d++ ) {
			sql( "INSERT INTO CPCOLETADIARIA (CODEMP, CODFILIAL, CODEMPFR, CODFILIALFR, CODFOR, DATACOLETA, HORACOLETA, QTDLITROS, STATUS, SYNC_APP) "
					+ "VALUES (1, 1, 1, 1, 9301, ?, ?, ?, 'A', 'S')", Date.valueOf( "2024-05-0" + d ), Time.valueOf( "07:30:00" ), d == 2 ? 100 : 150 );
		}
		// The monthly row agrees with the daily rows: DIA02 100 + DIA03 150 = 250 litres, all in
		// the first fortnight, and 250 x 2.5 = 625. That agreement is what the comparison reports
		// as Confere.
		sql( "INSERT INTO CPCOLETAPROD (CODEMP, CODFILIAL, CODCOLETA, CODEMPFR, CODFILIALFR, CODFOR, MES, ANO, PRECOPRIMQUIN, PRECOSEGUQUIN, DIA02, DIA03, "
				+ "TOTALLITROS, TOTALPRIMQUIN, TOTALSEGUQUIN, VLRTOTAL, INSFUNRURAL) VALUES (1, 1, 9301, 1, 1, 9301, 5, 2024, 2.5, 2.5, 100, 150, 250, 250, 0, 625, 'N')" );
	}

	@AfterEach
	void semAvisos() throws Exception {
		assertEquals( Collections.emptyList(), avisos() );
	}

	/** Executa a comparação da tela com os valores dados e visualiza o relatório. */
	private static String visualiza( erp.telas.ERelatorio tela, Object... campoValor ) throws Exception {
		tela.setConexao( con );
		poe( tela, campoValor );
		// The report is built from the rows btExec loads, so btExec must be clicked before the
		// preview.
		clica( tela, "btExec" );
		clica( tela, "btPrevimp" );
		return relatorio();
	}

	@Test
	void comparativoDiarioMensal() throws Exception {
		String rel = visualiza( new ECompColeta(), "txtMes", 5, "txtAno", 2024 );
		assertTrue( rel.contains( PRODUTOR ) && rel.contains( "Confere" ), rel );
	}

	@Test
	void conferenciaDiaria() throws Exception {
		String rel = visualiza( new EConfColeta(), "txtDataini", "01/05/2024", "txtDatafim", "31/05/2024", "txtCodFor", 9301 );
		assertTrue( rel.contains( "02/05/2024" ) && rel.contains( "03/05/2024" ) && rel.contains( "Aceita" ), rel );
	}

	@Test
	void recebimentoDeMateriaPrima() throws Exception {
		String pasta = Aplicativo.pastaSistema;
		// pastaSistema points at the temporary directory while the receipt is previewed, and it is
		// restored before the text is read.
		Aplicativo.pastaSistema = System.getProperty( "java.io.tmpdir" );
		ERecebMateriaPrima tela = new ERecebMateriaPrima();
		tela.setConexao( con );
		poe( tela, "txtCodColeta", 9301 );
		( (ListaCampos) campo( tela, "lcCampos" ) ).carregaDados();
		clica( tela, "btPrevimp" );
		Aplicativo.pastaSistema = pasta;
		String rel = relatorio();
		assertTrue( rel.contains( PRODUTOR ) && rel.contains( "05/2024" ), rel );
	}

	/** Answers the next input dialog with s. */
	private static void digita( String s ) {
		// acao handles the next JDialog. Its first content component is the JOptionPane, and
		// setting the input value and then OK answers it as if typed. It must be registered before
		// the click that opens the dialog.
		acao( JDialog.class, dl -> {
			JOptionPane op = (JOptionPane) dl.getContentPane().getComponent( 0 );
			op.setInputValue( s );
			op.setValue( JOptionPane.OK_OPTION );
		} );
	}

	/** May closed on the parameters screen: correcting its 100 litres to 99 on the conference screen is refused with the database's message. */
	@Test
	void mesFechadoRecusaCorrecao() throws Exception {
		EParamColeta param = new EParamColeta();
		param.setConexao( con );
		// The closing screen asks for the month, so the answer 05/2024 is queued before btFechar
		// is clicked.
		digita( "05/2024" );
		clica( param, "btFechar" );
		try {
			EConfColeta tela = new EConfColeta();
			tela.setConexao( con );
			poe( tela, "txtDataini", "02/05/2024", "txtDatafim", "02/05/2024", "txtCodFor", 9301 );
			clica( tela, "btExec" );
			// The range holds only the 02/05 collection, so row 0 is the 100-litre entry.
			edt( () -> ( (Tabela) campo( tela, "tab" ) ).setRowSelectionInterval( 0, 0 ) );
			// Two answers are queued in the order btCorrige asks for them: the new quantity, then
			// the note.
			digita( "99" );
			digita( "conferido" );
			clica( tela, "btCorrige" );
			assertTrue( avisos().stream().anyMatch( m -> m.contains( "[Mes fechado]" ) ), "" + mensagens );
			// The stored quantity is still 100, which shows the refusal left the row unchanged.
			assertEquals( 0, new BigDecimal( 100 ).compareTo( (BigDecimal) valor( "SELECT QTDLITROS FROM CPCOLETADIARIA WHERE CODEMP=1 AND CODFOR=9301 AND DATACOLETA='2024-05-02'" ) ) );
		} finally {
			// Deleting the closing in finally reopens May 2024 whatever the outcome, so the other
			// tests are unaffected.
			sql( "DELETE FROM CPCOLETAFECHAMENTO WHERE CODEMP=1 AND ANO=2024 AND MES=5" );
		}
	}
}
