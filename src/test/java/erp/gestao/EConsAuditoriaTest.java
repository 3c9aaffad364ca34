package erp.gestao;

import static erp.gestao.TelaTeste.abre;
import static erp.gestao.TelaTeste.clica;
import static erp.gestao.TelaTeste.exec;
import static erp.gestao.TelaTeste.fecha;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;

import java.awt.Window;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;

import javax.swing.SwingUtilities;

import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The audit consultations over rows of SGAUDITORIA entered by the test, on a company of their own (13). */
public class EConsAuditoriaTest {

	static final int EMP = 13;

	static Connection con;

	static int empAnt;

	@BeforeAll
	static void inicia() throws Exception {
		con = TelaTeste.prepara();
		empAnt = Aplicativo.iCodEmp;
		Aplicativo.iCodEmp = EMP;
		exec( con, "DELETE FROM SGAUDITORIA WHERE CODEMP=?", EMP );
		String sql = "INSERT INTO SGAUDITORIA (CODEMP, CODFILIAL, CODLOG, NOMETABELA, OPERACAO, CHAVEPRIMARIA, CAMPO, VALORANTERIOR, VALORNOVO, "
				+ "IDUSUARIO, TELA, DTINS, HINS) VALUES (?, 1, ?, ?, ?, ?, ?, ?, ?, ?, 'TESTE', ?, ?)";
		Date hoje = Date.valueOf( LocalDate.now() );
		exec( con, sql, EMP, 1, "VDCLIENTE", "U", "CODCLI=5;", "RAZCLI", "ANTIGA", "NOVA", "MARIA", hoje, Time.valueOf( "10:00:00" ) );
		exec( con, sql, EMP, 2, "VDCLIENTE", "U", "CODCLI=5;", "FONECLI", "1111", "2222", "MARIA", hoje, Time.valueOf( "10:00:00" ) );
		exec( con, sql, EMP, 3, "VDORDSERVICO", "D", "CODOS=7;", "CODCLI", "5", null, "MARIA", hoje, Time.valueOf( "11:00:00" ) );
		exec( con, sql, EMP, 4, "VDORDSERVICO", "D", "CODOS=7;", "RAZCLI", "CLIENTE TESTE", null, "MARIA", hoje, Time.valueOf( "11:00:00" ) );
		exec( con, sql, EMP, 5, "VDORDSERVICO", "U", "CODOS=8;", "STATUSOS", "OA", "OF", "JOAO", hoje, Time.valueOf( "12:00:00" ) );
		con.commit();
	}

	@AfterAll
	static void termina() throws Exception {
		exec( con, "DELETE FROM SGAUDITORIA WHERE CODEMP=?", EMP );
		con.commit();
		Aplicativo.iCodEmp = empAnt;
		TelaTeste.encerra();
	}

	static void digita( Object tela, String sCampo, String sValor ) throws Exception {
		JTextFieldPad txt = (JTextFieldPad) TelaTeste.campo( tela, sCampo );
		SwingUtilities.invokeAndWait( () -> txt.setVlrString( sValor ) );
	}

	/** Filtered by user, only that user's rows are listed, newest first. */
	@Test
	void filtraPorUsuario() throws Exception {
		EConsAuditoria t = abre( EConsAuditoria::new );
		digita( t, "txtIdUsu", "joao" );
		clica( t, "btPesquisar" );
		Tabela tab = (Tabela) TelaTeste.campo( t, "tbAuditoria" );
		assertEquals( 1, tab.getNumLinhas() );
		assertEquals( "JOAO", tab.getValor( 0, 7 ).toString().trim() );
		assertEquals( "Alteração", tab.getValor( 0, 2 ) );
		fecha( t );
	}

	/** O.S. and client audit of one user: her two client changes and, newest first, the deleted O.S. as one line; the report is filled. */
	@Test
	void auditoriaOSImprime() throws Exception {
		EConsAuditoriaOS t = abre( EConsAuditoriaOS::new );
		digita( t, "txtIdUsu", "MARIA" );
		clica( t, "btExec" );
		Tabela tab = (Tabela) TelaTeste.campo( t, "tab" );
		assertEquals( 3, tab.getNumLinhas(), "mensagens: " + TelaTeste.mensagens );
		assertEquals( "Exclusão", tab.getValor( 0, 3 ) );
		assertEquals( "7", tab.getValor( 0, 5 ) );
		clica( t, "btPrevimp" );
		EPrinterJob rel = null;
		for ( Window w : Window.getWindows() ) {
			if ( w instanceof EPrinterJob && w.isVisible() ) {
				rel = (EPrinterJob) w;
			}
		}
		assertTrue( rel != null && rel.getRelatorio().getPages().size() > 0, "mensagens: " + TelaTeste.mensagens );
		SwingUtilities.invokeAndWait( rel::dispose );
		fecha( t );
	}
}
