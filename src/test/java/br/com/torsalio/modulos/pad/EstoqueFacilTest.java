/*
 * Connects as after login, builds the main window, and walks its first menu to "Tabelas" and then
 * "Produto". It collects that group's entry texts and expects the first three in this order.
 */
package br.com.torsalio.modulos.pad;

import static org.junit.jupiter.api.Assertions.*;

import erp.BancoTeste;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** EstoqueFacil built behind its year gate, after login: its product group lists its entries in call order. */
class EstoqueFacilTest {

	@Test
	void menuDeProdutos() throws Exception {
		BancoTeste.conecta();
		EstoqueFacil est = new EstoqueFacil();
		List<String> produto = new ArrayList<String>();
		for ( Component c : est.getJMenuBar().getMenu( 0 ).getMenuComponents() ) {
			if ( c instanceof JMenu && "Tabelas".equals( ( (JMenu) c ).getText() ) ) {
				for ( Component g : ( (JMenu) c ).getMenuComponents() ) {
					if ( g instanceof JMenu && "Produto".equals( ( (JMenu) g ).getText() ) ) {
						for ( Component i : ( (JMenu) g ).getMenuComponents() ) {
							// Every entry of the group is cast to JMenuItem, so a separator there
							// would fail the cast.
							produto.add( ( (JMenuItem) i ).getText() );
						}
					}
				}
			}
		}
		// subList needs at least three entries.
		assertEquals( List.of( "Classificação fiscal", "Marca", "Produto" ), produto.subList( 0, 3 ) );
		est.dispose();
	}
}
