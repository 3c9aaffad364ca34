package erp.financeiro;

import static erp.financeiro.FinTeste.campo;
import static erp.financeiro.FinTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.elsatia.componentes.JTextFieldPad;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Paying installments in the payment dialog: in cash one of three, and an attempt to put more than the balance on a card. */
public class PagamentoParcelaTest {

	/** Opens the payment dialog of an installment as the receivables screen passes it, shown without blocking the test. */
	private static DLPagtoItReceber abre( Connection con, int iCodRec, int iParc, String sVlr ) throws Exception {
		Object[] args = { iCodRec, iParc, new BigDecimal( sVlr ), "", 9100, con, new String[] { String.valueOf( iCodRec ) }, Boolean.FALSE, null, 0, "", Boolean.FALSE, 0, 0,
				"52998224725", "CLIENTE TESTE " + iCodRec, "RUA DAS FLORES, 10", 0, "9100-1", "9100000000001", -1 };
		DLPagtoItReceber[] dl = new DLPagtoItReceber[ 1 ];
		SwingUtilities.invokeAndWait( () -> {
			dl[ 0 ] = new DLPagtoItReceber( args, false );
			dl[ 0 ].setModal( false );
			dl[ 0 ].setVisible( true );
		} );
		return dl[ 0 ];
	}

	/** Focus manager that can give the focus to a field when the X server has no window manager to activate the dialog. */
	private static class Foco extends DefaultKeyboardFocusManager {
		static KeyboardFocusManager poe( Component c ) {
			KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			Foco f = new Foco();
			KeyboardFocusManager.setCurrentKeyboardFocusManager( f );
			f.setGlobalFocusOwner( c );
			return kfm;
		}
	}

	/** Puts the focus on the payment-method field, types the value and presses Enter there, as the cashier does. */
	private static void digita( DLPagtoItReceber dl, String sVlr ) throws Exception {
		JTextFieldPad txt = campo( dl, "txtVlrMeioPag" );
		boolean[] foco = new boolean[ 1 ];
		SwingUtilities.invokeAndWait( () -> {
			KeyboardFocusManager kfm = txt.hasFocus() ? null : Foco.poe( txt );
			foco[ 0 ] = txt.hasFocus();
			txt.setVlrString( sVlr );
			KeyEvent ev = new KeyEvent( txt, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n' );
			for ( KeyListener kl : txt.getKeyListeners() ) {
				kl.keyPressed( ev );
			}
			if ( kfm != null ) {
				KeyboardFocusManager.setCurrentKeyboardFocusManager( kfm );
			}
		} );
		assertTrue( foco[ 0 ] );
	}

	private static Object parc( String sCol, int iCodRec, int iParc ) throws Exception {
		return valor( "SELECT " + sCol + " FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=? AND NPARCITREC=?", iCodRec, iParc );
	}

	@Test
	void pagaUmaDeTresParcelas() throws Exception {
		Connection con = FinTeste.inicia();
		FinTeste.titulo( 9161, "52998224725", 3, "100.00", "2031-07-10", "341", "09" );
		DLPagtoItReceber dl = abre( con, 9161, 1, "100.00" );
		digita( dl, "100,00" );
		SwingUtilities.invokeAndWait( ( (JButton) campo( dl, "btOK" ) )::doClick );
		assertEquals( "RP", parc( "STATUSITREC", 9161, 1 ) );
		assertEquals( 0, new BigDecimal( "100.00" ).compareTo( (BigDecimal) parc( "VLRPAGOITREC", 9161, 1 ) ) );
		assertEquals( "9100-1", parc( "NUMCONTA", 9161, 1 ) );
		assertEquals( "R1", parc( "STATUSITREC", 9161, 2 ) );
		assertEquals( "R1", parc( "STATUSITREC", 9161, 3 ) );
		assertEquals( 0, new BigDecimal( "200.00" ).compareTo( (BigDecimal) valor( "SELECT VLRAPAGREC FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9161" ) ) );
		assertEquals( 0, new BigDecimal( "100.00" ).compareTo( (BigDecimal) valor( "SELECT VLRPAGOREC FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9161" ) ) );
		assertEquals( 0, new BigDecimal( "100.00" )
				.compareTo( (BigDecimal) valor( "SELECT SUM(VLRACUM) FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9161 AND NPARCITREC=1 AND CODFORMAPAG=1" ) ) );
		assertEquals( List.of(), FinTeste.avisos() );
	}

	@Test
	void cartaoAcimaDoSaldoERecusado() throws Exception {
		Connection con = FinTeste.inicia();
		FinTeste.titulo( 9162, "52998224725", 1, "100.00", "2031-07-10", "341", "09" );
		DLPagtoItReceber dl = abre( con, 9162, 1, "100.00" );
		SwingUtilities.invokeAndWait( ( (JButton) campo( dl, "btF4" ) )::doClick );
		digita( dl, "150,00" );
		List<String> l = FinTeste.avisos();
		assertTrue( l.contains( "Valor não permitido para transações TEF!" ), String.valueOf( l ) );
		assertEquals( 0, ( (Number) valor( "SELECT COUNT(*) FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9162" ) ).intValue() );
		assertEquals( "R1", parc( "STATUSITREC", 9162, 1 ) );
		SwingUtilities.invokeAndWait( dl::dispose );
	}

	@AfterAll
	static void encerra() {
		FinTeste.encerra();
	}
}
