/*
 * Seeds employee 9201 with a function, a department, a bank account, one day of punches and a
 * calculated May 2026 monthly payroll. Each test then fills a personnel report screen on the
 * shared connection, clicks its preview button and searches the text that relatorio() returns.
 * After every test avisos() must be an empty list, so a warning raised by a screen fails the test.
 */
package erp.pessoal;

import static erp.BancoTeste.*;
import static erp.pessoal.CalculoFolhaTest.colab;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.text.DecimalFormat;
import java.util.Collections;

import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cada relatório do pessoal, visualizado pela sua tela, traz as linhas do colaborador lançado. */
public class RelatoriosPessoalTest {

	private static final String NOME = "ANA RELATORIO TESTE";

	private static Connection con;

	@BeforeAll
	static void prepara() throws Exception {
		// The connection is static because @BeforeAll runs once for the class, and every screen
		// below is given this same connection.
		con = inicia();
		colab( 9201, NOME, "3500", "2021-03-01" );
		// These keys feed the texts asserted later: function 1 gives AUXILIAR DE ESCRITORIO,
		// department 1 gives ADMINISTRATIVO, bank '001' gives the bank name, and account plus
		// check digit gives 56789-0.
		sql( "UPDATE RHCOLABORADOR SET CODEMPFO=1, CODFILIALFO=1, CODFUNC=1, CODEMPDP=1, CODFILIALDP=1, CODDEP=1, CODEMPBO=1, CODFILIALBO=1, "
				+ "CODBANCO='001', AGENCIACOLAB='1234', CONTACOLAB='56789', DVCONTACOLAB='0', TIPOCONTACOLAB='C' WHERE CODEMP=1 AND CODFILIAL=1 AND MATCOLAB=9201" );
		// Only 14/05/2026 gets punches, so the other days in the 12–16/05 card range are where
		// FALTA comes from.
		for ( String[] m : new String[][] { { "E1", "08:00:00" }, { "S1", "12:00:00" }, { "E2", "13:00:00" }, { "S2", "17:00:00" } } ) {
			sql( "INSERT INTO RHPONTO (CODEMP, CODFILIAL, MATCOLAB, DTPT, HRPT, STATUSPT) VALUES (1, 1, 9201, ?, ?, ?)", Date.valueOf( "2026-05-14" ),
					Time.valueOf( m[ 1 ] ), m[ 0 ] );
		}
		// The payroll is calculated here but never closed, which is why the receipt carries the
		// preview heading.
		new CalculoFolha( con ).calcular( 1, 1, "052026", CalculoFolha.TIPO_MENSAL, false, 9201, "TESTE" );
	}

	@AfterEach
	void semAvisos() throws Exception {
		assertEquals( Collections.emptyList(), avisos() );
	}

	/** Visualiza o relatório da tela com os valores dados nos campos e devolve o seu texto. */
	private static String visualiza( erp.telas.EFilho tela, Object... campoValor ) throws Exception {
		// The connection is set before poe fills the fields, so any lookup the fields trigger runs
		// against the test database.
		tela.setConexao( con );
		poe( tela, campoValor );
		clica( tela, "btPrevimp" );
		return relatorio();
	}

	@Test
	void reciboDaFolha() throws Exception {
		// Start and end registration are both 9201, so the receipt covers only this employee.
		// DecimalFormat uses the default locale, so 3500 appears as 3.500,00 under a Brazilian
		// locale.
		String rel = visualiza( new ERFolha(), "txtPeriodo", "052026", "txtMatIni", "9201", "txtMatFim", "9201" );
		assertTrue( rel.contains( NOME ) && rel.contains( "SALARIO" ) && rel.contains( "AUXILIAR DE ESCRITORIO" ), rel );
		// the heading whole and the bases as the receipt's other values (#,##0.00)
		assertTrue( rel.contains( "PRÉVIA - FOLHA NÃO FECHADA" ) && rel.contains( "Base INSS " + new DecimalFormat( "#,##0.00" ).format( 3500 ) + " " ), rel );
	}

	@Test
	void fichaFinanceira() throws Exception {
		String rel = visualiza( new ERFichaFin(), "txtAno", "2026", "txtCodColab", "9201", "cbAbertas", "S" );
		assertTrue( rel.contains( NOME ) && rel.contains( "SALARIO" ) && rel.contains( "LÍQUIDO" ), rel );
	}

	@Test
	void relacaoBancaria() throws Exception {
		String rel = visualiza( new ERRelBanc(), "txtPeriodo", "052026" );
		assertTrue( rel.contains( NOME ) && rel.contains( "001 - BANCO DO BRASIL" ) && rel.contains( "56789-0" ), rel );
	}

	@Test
	void cargosESalarios() throws Exception {
		// cbRel selects which auxiliary report is run.
		assertTrue( visualiza( new ERRelAux(), "cbRel", RelAux.CARGOS_SALARIOS ).contains( "AUXILIAR DE ESCRITORIO" ) );
	}

	@Test
	void cartaoDePonto() throws Exception {
		String rel = visualiza( new ERPonto(), "txtCodColab", "9201", "txtDataini", "12/05/2026", "txtDatafim", "16/05/2026" );
		assertTrue( rel.contains( NOME ) && rel.contains( "17:00" ) && rel.contains( "FALTA" ), rel );
	}

	@Test
	void relacaoResumidaDosColaboradores() throws Exception {
		// With no field values the listing covers every employee, and 9201 must be among them.
		String rel = visualiza( new EColaborador() );
		assertTrue( rel.contains( NOME ) && rel.contains( "ADMINISTRATIVO" ), rel );
	}

	/** The collaborator loaded on its screen lists its benefit on the Benefícios tab. */
	@Test
	void beneficiosDoColaborador() throws Exception {
		// UPDATE OR INSERT ... MATCHING updates the existing row instead of failing on a duplicate
		// key when the test runs again. The benefit code reuses 9201.
		sql( "UPDATE OR INSERT INTO RHBENEFICIO (CODEMP, CODFILIAL, CODBENEF, DESCBENEF, VALORBENEF) VALUES (1, 1, 9201, 'VALE TESTE', '150') MATCHING (CODEMP, CODFILIAL, CODBENEF)" );
		sql( "UPDATE OR INSERT INTO RHCOLABORADORBENEF (CODEMP, CODFILIAL, MATCOLAB, CODBENEF, CODEMPBN, CODFILIALBN) VALUES (1, 1, 9201, 9201, 1, 1) "
				+ "MATCHING (CODEMP, CODFILIAL, MATCOLAB, CODBENEF)" );
		EColaborador tela = abre( EColaborador::new );
		poe( tela, "txtCod", 9201 );
		// carregaDados loads the record whose key was put in txtCod, and the benefits tab is
		// filled from that load.
		edt( () -> ( (ListaCampos) campo( tela, "lcCampos" ) ).carregaDados() );
		Tabela tab = campo( tela, "tabBenef" );
		assertEquals( 1, tab.getNumLinhas() );
		// Column 1 holds the description. It is trimmed because the stored value can carry
		// padding.
		assertEquals( "VALE TESTE", tab.getValor( 0, 1 ).toString().trim() );
		fecha( tela );
	}
}
