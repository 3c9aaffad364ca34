package erp.gestao;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.base.ECliente;
import erp.telas.Aplicativo;
import erp.telas.LoginPD;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;

import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The audit consultations over rows of SGAUDITORIA entered by the test or written by the database, on a company of their own (13). */
public class EConsAuditoriaTest {

	static final int EMP = 13;

	static Connection con;

	@BeforeAll
	static void prepara() throws Exception {
		con = inicia();
		vigia = Modo.FECHA;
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
	}

	@AfterAll
	static void termina() throws Exception {
		Aplicativo.iCodEmp = 1;
		sql( "DELETE FROM SGAUDITORIA WHERE CODEMP=?", EMP );
	}

	/** Filtered by user, only that user's rows are listed, newest first. */
	@Test
	void filtraPorUsuario() throws Exception {
		EConsAuditoria t = abre( EConsAuditoria::new );
		poe( t, "txtIdUsu", "joao" );
		clica( t, "btPesquisar" );
		Tabela tab = campo( t, "tbAuditoria" );
		assertEquals( 1, tab.getNumLinhas() );
		assertEquals( "JOAO", tab.getValor( 0, 7 ).toString().trim() );
		assertEquals( "Alteração", tab.getValor( 0, 2 ) );
		fecha( t );
	}

	/** A character typed into a quick-search field selects the first line that begins with the field's text including it. */
	@Test
	void pesquisaRapidaComOCaractereDigitado() throws Exception {
		EConsAuditoria t = abre( EConsAuditoria::new );
		poe( t, "txtIdUsu", "MARIA" );
		clica( t, "btPesquisar" );
		JTextFieldPad txt = txt( t, "txtValorAnteriorPesq" );
		// As the keyboard does: the key is pressed, its character goes into the field, the key is released.
		edt( () -> {
			for ( KeyListener kl : txt.getKeyListeners() ) {
				kl.keyPressed( new KeyEvent( txt, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_1, '1' ) );
			}
			txt.replaceSelection( "1" );
			for ( KeyListener kl : txt.getKeyListeners() ) {
				kl.keyReleased( new KeyEvent( txt, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_1, '1' ) );
			}
		} );
		Tabela tab = campo( t, "tbAuditoria" );
		assertEquals( "1|1111", txt.getText() + "|" + tab.getValor( tab.getSelectedRow(), 5 ) );
		fecha( t );
	}

	/** O.S. and client audit of one user: her two client changes and, newest first, the deleted O.S. as one line; the report is filled. */
	@Test
	void auditoriaOSImprime() throws Exception {
		EConsAuditoriaOS t = abre( EConsAuditoriaOS::new );
		poe( t, "txtIdUsu", "MARIA" );
		clica( t, "btExec" );
		Tabela tab = campo( t, "tab" );
		assertEquals( 3, tab.getNumLinhas(), "mensagens: " + mensagens );
		assertEquals( "Exclusão", tab.getValor( 0, 3 ) );
		assertEquals( "7", tab.getValor( 0, 5 ) );
		clica( t, "btPrevimp" );
		String rel = relatorio();
		assertTrue( rel != null && !rel.isEmpty(), "mensagens: " + mensagens );
		fecha( t );
	}

	/** A client renamed on the Cliente screen after the login shows in Auditoria: the column, the old and new names and the user. */
	@Test
	void clienteRenomeadoNaTela() throws Exception {
		Connection con0 = Aplicativo.con;
		String sBanco = Aplicativo.strBanco;
		Aplicativo.strBanco = URL;
		Aplicativo.iCodEmp = 1;
		assertTrue( new LoginPD( "login1.jpg", "Login" ).conecta( "ADMIN", "admin" ) );
		Aplicativo.iCodEmp = EMP;
		try {
			exec( Aplicativo.con, "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, ATIVOCLI) VALUES (?, 1, 5, 'NOME ANTIGO', "
					+ "'NOME ANTIGO', 'J', 'S') MATCHING (CODEMP, CODFILIAL, CODCLI)", EMP );
			ECliente c = abre( ECliente::new );
			edt( () -> c.exec( 5 ) );
			clica( c, "nav.btEditar" );
			poe( c, "txtRazCli", "NOME NOVO" );
			clica( c, "nav.btSalvar" );
			fecha( c );
			EConsAuditoria t = abre( EConsAuditoria::new );
			poe( t, "txtValorNovo", "nome novo" );
			clica( t, "btPesquisar" );
			Tabela tab = campo( t, "tbAuditoria" );
			assertEquals( 1, tab.getNumLinhas(), "mensagens: " + mensagens );
			assertEquals( "VDCLIENTE|Alteração|RAZCLI|NOME ANTIGO|NOME NOVO|ADMIN", tab.getValor( 0, 1 ) + "|" + tab.getValor( 0, 2 ) + "|" + tab.getValor( 0, 4 ) + "|"
					+ tab.getValor( 0, 5 ) + "|" + tab.getValor( 0, 6 ) + "|" + tab.getValor( 0, 7 ) );
			fecha( t );
		} finally {
			Aplicativo.con.close();
			Aplicativo.con = con0;
			Aplicativo.strBanco = sBanco;
		}
	}
}
