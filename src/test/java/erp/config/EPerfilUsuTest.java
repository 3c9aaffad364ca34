package erp.config;

import static erp.gestao.TelaTeste.abre;
import static erp.gestao.TelaTeste.campo;
import static erp.gestao.TelaTeste.exec;
import static erp.gestao.TelaTeste.fecha;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.gestao.TelaTeste;
import erp.telas.Aplicativo;

import java.sql.Connection;

import javax.swing.SwingUtilities;

import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Navegador;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A user profile entered and saved through the screen's navigator, then read back in a new screen (company 13). */
public class EPerfilUsuTest {

	static final int EMP = 13;

	static Connection con;

	static int empAnt;

	@BeforeAll
	static void inicia() throws Exception {
		con = TelaTeste.prepara();
		empAnt = Aplicativo.iCodEmp;
		Aplicativo.iCodEmp = EMP;
		exec( con, "DELETE FROM SGPERFILUSU WHERE CODEMP=?", EMP );
		con.commit();
	}

	@AfterAll
	static void termina() throws Exception {
		exec( con, "DELETE FROM SGPERFILUSU WHERE CODEMP=?", EMP );
		con.commit();
		Aplicativo.iCodEmp = empAnt;
		TelaTeste.encerra();
	}

	static void poe( Object tela, String sCampo, String sValor ) throws Exception {
		Object c = campo( tela, sCampo );
		SwingUtilities.invokeAndWait( () -> {
			if ( c instanceof JTextFieldPad ) {
				( (JTextFieldPad) c ).setVlrString( sValor );
			}
			else if ( c instanceof JCheckBoxPad ) {
				( (JCheckBoxPad) c ).setVlrString( sValor );
			}
			else {
				( (JRadioGroup<?, ?>) c ).setVlrString( sValor );
			}
		} );
	}

	static String le( Object tela, String sCampo ) throws Exception {
		Object c = campo( tela, sCampo );
		return c instanceof JTextFieldPad ? ( (JTextFieldPad) c ).getVlrString()
				: c instanceof JCheckBoxPad ? ( (JCheckBoxPad) c ).getVlrString() : ( (JRadioGroup<?, ?>) c ).getVlrString();
	}

	@Test
	void gravaELe() throws Exception {
		EPerfilUsu t = abre( EPerfilUsu::new );
		Navegador nav = (Navegador) campo( t, "nav" );
		SwingUtilities.invokeAndWait( nav.btNovo::doClick );
		poe( t, "txtIDPerfil", "CAIXA" );
		poe( t, "txtNomePerfil", "Operador de caixa" );
		poe( t, "cbAtivo", "S" );
		poe( t, "cbPermiEspecGeren", "S" );
		poe( t, "cbFechaOS", "S" );
		poe( t, "txtPercMaxDesc", "5" );
		poe( t, "rgAprovaRMA", "CC" );
		SwingUtilities.invokeAndWait( nav.btSalvar::doClick );
		assertTrue( TelaTeste.mensagens.isEmpty(), TelaTeste.mensagens.toString() );
		fecha( t );

		EPerfilUsu t2 = abre( EPerfilUsu::new );
		poe( t2, "txtIDPerfil", "CAIXA" );
		ListaCampos lc = (ListaCampos) campo( t2, "lcCampos" );
		SwingUtilities.invokeAndWait( lc::carregaDados );
		assertEquals( "Operador de caixa", le( t2, "txtNomePerfil" ).trim() );
		assertEquals( "S", le( t2, "cbPermiEspecGeren" ) );
		assertEquals( "S", le( t2, "cbFechaOS" ) );
		assertEquals( "N", le( t2, "cbPagaOS" ) );
		assertEquals( "CC", le( t2, "rgAprovaRMA" ) );
		assertEquals( 0, ( (JTextFieldPad) campo( t2, "txtPercMaxDesc" ) ).getVlrBigDecimal().compareTo( new java.math.BigDecimal( "5" ) ) );
		fecha( t2 );
	}
}
