package erp.financeiro;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.util.List;

import org.elsatia.componentes.JTextFieldPad;
import org.junit.jupiter.api.Test;

/** Paying installments in the payment dialog: in cash one of three, and an attempt to put more than the balance on a card. */
public class PagamentoParcelaTest {

	/** Client (individual, full address) and a title of iParc installments of sVlr each, due monthly from dtVenc; what the codes held before is deleted. */
	public static void titulo( int iCod, String sCpf, int iParc, String sVlr, String sVenc, String sBanco, String sCart ) throws Exception {
		sql( "DELETE FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		sql( "DELETE FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		sql( "DELETE FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		sql( "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CPFCLI, ENDCLI, NUMCLI, BAIRCLI, CIDCLI, UFCLI, "
				+ "CEPCLI, CODMUNIC, CODPAIS, ATIVOCLI, EMAILCLI) VALUES (1, 1, ?, ?, ?, 'F', ?, 'RUA DAS FLORES', '10', 'CENTRO', 'SAO PAULO', 'SP', '01001000', "
				+ "'3550308', 1, 'S', 'cliente@teste.local') MATCHING (CODEMP, CODFILIAL, CODCLI)", iCod, "CLIENTE TESTE " + iCod, "CLIENTE TESTE " + iCod, sCpf );
		BigDecimal bdParc = new BigDecimal( sVlr );
		BigDecimal bdTot = bdParc.multiply( new BigDecimal( iParc ) );
		sql( "INSERT INTO FNRECEBER (CODEMP, CODFILIAL, CODREC, CODCLI, CODEMPCL, CODFILIALCL, DATAREC, STATUSREC, VLRREC, VLRPARCREC, VLRAPAGREC, "
				+ "VLRPAGOREC, DOCREC, NROPARCREC, CODBANCO, CODEMPBO, CODFILIALBO, CODPLANOPAG, CODEMPPG, CODFILIALPG) "
				+ "VALUES (1, 1, ?, ?, 1, 1, CURRENT_DATE, 'R1', ?, ?, ?, 0, ?, ?, ?, 1, 1, 1, 1, 1)",
				iCod, iCod, bdTot, bdTot, bdTot, iCod, iParc, sBanco );
		for ( int i = 1; i <= iParc; i++ ) {
			sql( "INSERT INTO FNITRECEBER (CODEMP, CODFILIAL, CODREC, NPARCITREC, VLRITREC, VLRPARCITREC, VLRAPAGITREC, VLRPAGOITREC, VLRDESCITREC, "
					+ "VLRJUROSITREC, VLRMULTAITREC, DTITREC, DTVENCITREC, STATUSITREC, CODBANCO, CODEMPBO, CODFILIALBO, CODCARTCOB, CODEMPCB, CODFILIALCB, "
					+ "NUMBOLETOITREC, DOCBOLETO) VALUES (1, 1, ?, ?, ?, ?, ?, 0, 0, 0, 0, CURRENT_DATE, DATEADD(? MONTH TO CAST(? AS DATE)), 'R1', ?, 1, 1, ?, 1, 1, ?, ?)",
					iCod, i, bdParc, bdParc, bdParc, i - 1, Date.valueOf( sVenc ), sBanco, sCart, String.format( "%07d%02d", iCod, i ), iCod + "/" + i );
		}
	}

	/** Opens the payment dialog of an installment as the receivables screen passes it, shown without blocking the test. */
	private static DLPagtoItReceber abre( Connection con, int iCodRec, int iParc, String sVlr ) throws Exception {
		Object[] args = { iCodRec, iParc, new BigDecimal( sVlr ), "", 1, con, new String[] { String.valueOf( iCodRec ) }, Boolean.FALSE, null, 0, "", Boolean.FALSE, 0, 0,
				"52998224725", "CLIENTE TESTE " + iCodRec, "RUA DAS FLORES, 10", 0, "1", "3000000000001", -1 };
		return edt( () -> {
			DLPagtoItReceber dl = new DLPagtoItReceber( args, false );
			dl.setModal( false );
			dl.setVisible( true );
			return dl;
		} );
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
		boolean bFoco = edt( () -> {
			KeyboardFocusManager kfm = txt.hasFocus() ? null : Foco.poe( txt );
			boolean b = txt.hasFocus();
			txt.setVlrString( sVlr );
			KeyEvent ev = new KeyEvent( txt, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n' );
			for ( KeyListener kl : txt.getKeyListeners() ) {
				kl.keyPressed( ev );
			}
			if ( kfm != null ) {
				KeyboardFocusManager.setCurrentKeyboardFocusManager( kfm );
			}
			return b;
		} );
		assertTrue( bFoco );
	}

	private static Object parc( String sCol, int iCodRec, int iParc ) throws Exception {
		return valor( "SELECT " + sCol + " FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=? AND NPARCITREC=?", iCodRec, iParc );
	}

	@Test
	void pagaUmaDeTresParcelas() throws Exception {
		Connection con = inicia();
		titulo( 9161, "52998224725", 3, "100.00", "2031-07-10", "341", "09" );
		DLPagtoItReceber dl = abre( con, 9161, 1, "100.00" );
		digita( dl, "100,00" );
		clica( dl, "btOK" );
		assertEquals( "RP", parc( "STATUSITREC", 9161, 1 ) );
		assertEquals( 0, new BigDecimal( "100.00" ).compareTo( (BigDecimal) parc( "VLRPAGOITREC", 9161, 1 ) ) );
		assertEquals( "1", parc( "NUMCONTA", 9161, 1 ) );
		assertEquals( "R1", parc( "STATUSITREC", 9161, 2 ) );
		assertEquals( "R1", parc( "STATUSITREC", 9161, 3 ) );
		assertEquals( 0, new BigDecimal( "200.00" ).compareTo( (BigDecimal) valor( "SELECT VLRAPAGREC FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9161" ) ) );
		assertEquals( 0, new BigDecimal( "100.00" ).compareTo( (BigDecimal) valor( "SELECT VLRPAGOREC FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9161" ) ) );
		assertEquals( 0, new BigDecimal( "100.00" )
				.compareTo( (BigDecimal) valor( "SELECT SUM(VLRACUM) FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9161 AND NPARCITREC=1 AND CODFORMAPAG=1" ) ) );
		assertEquals( List.of(), avisos() );
	}

	@Test
	void cartaoAcimaDoSaldoERecusado() throws Exception {
		Connection con = inicia();
		titulo( 9162, "52998224725", 1, "100.00", "2031-07-10", "341", "09" );
		DLPagtoItReceber dl = abre( con, 9162, 1, "100.00" );
		clica( dl, "btF4" );
		digita( dl, "150,00" );
		List<String> l = avisos();
		assertTrue( l.contains( "Valor não permitido para transações TEF!" ), String.valueOf( l ) );
		assertEquals( 0, ( (Number) valor( "SELECT COUNT(*) FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9162" ) ).intValue() );
		assertEquals( "R1", parc( "STATUSITREC", 9162, 1 ) );
		fecha( dl );
	}
}
