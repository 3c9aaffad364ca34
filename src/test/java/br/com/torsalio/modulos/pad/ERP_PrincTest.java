/*
 * Tests that login rejects a wrong password and accepts the right one, and that the main window
 * puts Manutenção first and Gestão last in its menu bar with items in a set order. Two further
 * tests check that clicking a menu item, or the mobile-sales monitor button, leaves a screen
 * registered on the window. The helpers submenu and itens walk a menu's direct components only.
 * The login test changes the static Aplicativo.con and restores it before it ends.
 */
package br.com.torsalio.modulos.pad;

import static org.junit.jupiter.api.Assertions.*;

import erp.BancoTeste;
import erp.base.ECliente;
import erp.nfe.EmissorNFeOrcSis;
import erp.telas.Aplicativo;
import erp.telas.LoginPD;

import java.awt.Component;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import org.junit.jupiter.api.Test;

/** The start: login against the database and the main window built behind the gates. */
class ERP_PrincTest {

	/**
	 * Returns the first direct child JMenu whose text equals texto; nested groups are reached by
	 * chaining calls.
	 */
	private static JMenu submenu( JMenu pai, String texto ) {
		for ( Component c : pai.getMenuComponents() ) {
			if ( c instanceof JMenu && texto.equals( ( (JMenu) c ).getText() ) ) {
				return (JMenu) c;
			}
		}
		// fail always throws, so this return exists only to satisfy the compiler through fail's
		// generic return type.
		return fail( "sem o grupo " + texto );
	}

	/**
	 * Maps separators to "-" and every other component to its item text, so the Gestão menu ends
	 * with [..., "-", "Relatórios"]; any other component type would fail the cast.
	 */
	private static List<String> itens( JMenu menu ) {
		List<String> l = new ArrayList<String>();
		for ( Component c : menu.getMenuComponents() ) {
			l.add( c instanceof JSeparator ? "-" : ( (JMenuItem) c ).getText() );
		}
		return l;
	}

	@Test
	void loginRecusaSenhaErradaEAceitaACerta() throws Exception {
		Connection con = BancoTeste.conecta();
		LoginPD login = new LoginPD( "login1.jpg", "Login" );
		Aplicativo.strBanco = BancoTeste.URL;
		// The stored password must differ from the text "admin", yet logging in with "admin" must
		// still succeed.
		assertNotEquals( "admin", BancoTeste.valor( con, "SELECT TRIM(SENHAUSU) FROM SGUSUARIO WHERE CODEMP=1 AND IDUSU='ADMIN'" ) );
		assertFalse( login.conecta( "ADMIN", "errada" ) );
		assertTrue( login.conecta( "ADMIN", "admin" ) );
		assertEquals( "ADMIN", Aplicativo.strUsuario.trim().toUpperCase() );
		// Closes the connection the login left in Aplicativo.con and puts the test connection back
		// for the tests that follow.
		Aplicativo.con.close();
		Aplicativo.con = con;
		login.dispose();
	}

	@Test
	void menuSegueAsChamadasEAbreATela() throws Exception {
		BancoTeste.conecta();
		ERP_Princ erp = new ERP_Princ();
		JMenuBar barra = erp.getJMenuBar();
		assertEquals( "Manutenção", barra.getMenu( 0 ).getText() );
		assertEquals( "Gestão", barra.getMenu( barra.getMenuCount() - 1 ).getText() );

		List<String> gestao = itens( barra.getMenu( barra.getMenuCount() - 1 ) );
		assertEquals( List.of( "Auditoria", "Auditoria de O.S.", "Dashboard Geral" ), gestao.subList( 0, 3 ) );
		assertEquals( List.of( "-", "Relatórios" ), gestao.subList( gestao.size() - 2, gestao.size() ) );

		// Terceiro nível: Manutenção > Tabelas > Cliente > entradas na ordem das chamadas.
		JMenu cliente = submenu( submenu( barra.getMenu( 0 ), "Tabelas" ), "Cliente" );
		List<String> itensCli = itens( cliente );
		assertTrue( itensCli.indexOf( "Cliente" ) < itensCli.indexOf( "Cliente (cad.simplificado)" ) );

		for ( Component c : cliente.getMenuComponents() ) {
			// The item is found by its component name, not its text; if no name matches, nothing
			// is clicked and the getTela assertion fails.
			if ( "100101030".equals( c.getName() ) ) {
				( (JMenuItem) c ).doClick();
			}
		}
		assertNotNull( erp.getTela( ECliente.class.getName() ) );
		erp.dispose();
	}

	@Test
	void monitorDeVendasMobileAbreNaPartida() throws Exception {
		BancoTeste.conecta();
		ERP_Princ erp = new ERP_Princ();
		// o clique que main() dá quando as vendas mobile são monitoradas
		erp.btMonitorVenda.doClick();
		assertNotNull( erp.getTela( EmissorNFeOrcSis.class.getName() ) );
		erp.dispose();
	}
}
