/*
 * Tests the user profile screen under company 13. The setup points the application at that company
 * and clears its profiles, and the teardown restores company 1 and clears them again. The first
 * test saves a profile through the navigator and reads it back in a second screen. The second test
 * edits one profile, switches to another by ID, and saves.
 */
package erp.config;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.telas.Aplicativo;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;

import org.elsatia.componentes.ListaCampos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A user profile entered and saved through the screen's navigator, then read back in a new screen (company 13). */
public class EPerfilUsuTest {

	/**
	 * A separate company, so the deletes only touch rows made by these tests.
	 */
	static final int EMP = 13;

	@BeforeAll
	static void prepara() throws Exception {
		inicia();
		vigia = Modo.FECHA;
		// Screens opened from here on work under EMP until termina sets the company back to 1.
		Aplicativo.iCodEmp = EMP;
		sql( "DELETE FROM SGPERFILUSU WHERE CODEMP=?", EMP );
	}

	@AfterAll
	static void termina() throws Exception {
		Aplicativo.iCodEmp = 1;
		sql( "DELETE FROM SGPERFILUSU WHERE CODEMP=?", EMP );
	}

	/**
	 * Calls getVlrString by reflection, so one helper reads text fields, combos and radio groups
	 * alike. It works on any component that has this method.
	 */
	static String le( Object tela, String sCampo ) throws Exception {
		Object c = campo( tela, sCampo );
		return (String) c.getClass().getMethod( "getVlrString" ).invoke( c );
	}

	@Test
	void gravaELe() throws Exception {
		EPerfilUsu t = abre( EPerfilUsu::new );
		clica( t, "nav.btNovo" );
		poe( t, "txtIDPerfil", "CAIXA", "txtNomePerfil", "Operador de caixa", "cbAtivo", "S", "cbPermiEspecGeren", "S", "cbFechaOS", "S", "txtPercMaxDesc", "5",
				"rgAprovaRMA", "CC" );
		clica( t, "nav.btSalvar" );
		assertTrue( mensagens.isEmpty(), mensagens.toString() );
		fecha( t );

		EPerfilUsu t2 = abre( EPerfilUsu::new );
		poe( t2, "txtIDPerfil", "CAIXA" );
		ListaCampos lc = campo( t2, "lcCampos" );
		// Loads the record whose ID was typed into txtIDPerfil.
		edt( () -> lc.carregaDados() );
		assertEquals( "Operador de caixa", le( t2, "txtNomePerfil" ).trim() );
		assertEquals( "S", le( t2, "cbPermiEspecGeren" ) );
		assertEquals( "S", le( t2, "cbFechaOS" ) );
		// cbPagaOS was never set when saving, so it must come back as N.
		assertEquals( "N", le( t2, "cbPagaOS" ) );
		assertEquals( "CC", le( t2, "rgAprovaRMA" ) );
		assertEquals( 0, txt( t2, "txtPercMaxDesc" ).getVlrBigDecimal().compareTo( new BigDecimal( "5" ) ) );
		fecha( t2 );
	}

	/** Editing a profile and then typing the ID of another one loads that one: saving leaves it as it was. */
	@Test
	void outroIDCarregaOutroPerfil() throws Exception {
		sql( "UPDATE OR INSERT INTO SGPERFILUSU (CODEMP, CODFILIAL, IDPERFIL, NOMEPERFIL) VALUES (?, 1, 'ESTOQUE', 'Estoquista')", EMP );
		sql( "UPDATE OR INSERT INTO SGPERFILUSU (CODEMP, CODFILIAL, IDPERFIL, NOMEPERFIL) VALUES (?, 1, 'VENDAS', 'Vendedor')", EMP );
		EPerfilUsu t = abre( EPerfilUsu::new );
		ListaCampos lc = campo( t, "lcCampos" );
		poe( t, "txtIDPerfil", "ESTOQUE" );
		edt( () -> lc.carregaDados() );
		poe( t, "txtNomePerfil", "Estoquista chefe" );
		clica( t, "cbFechaOS" );
		// After the name and checkbox change, the list is in edit mode with unsaved changes.
		assertEquals( ListaCampos.LCS_EDIT, lc.getStatus() );
		poe( t, "txtIDPerfil", "VENDAS" );
		// Sends focus-lost to each listener of the ID field, as leaving the field would, so the
		// typed VENDAS is acted on.
		edt( () -> {
			for ( FocusListener l : txt( t, "txtIDPerfil" ).getFocusListeners() ) {
				l.focusLost( new FocusEvent( txt( t, "txtIDPerfil" ), FocusEvent.FOCUS_LOST ) );
			}
		} );
		clica( t, "nav.btSalvar" );
		fecha( t );
		// VENDAS keeps its original name, so the edits made to ESTOQUE were not written onto it.
		assertEquals( "Vendedor", valor( "SELECT NOMEPERFIL FROM SGPERFILUSU WHERE CODEMP=? AND CODFILIAL=1 AND IDPERFIL='VENDAS'", EMP ) );
	}
}
