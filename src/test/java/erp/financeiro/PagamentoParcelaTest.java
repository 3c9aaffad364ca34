package erp.financeiro;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.funcoes.Funcoes;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;

import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Installments of a receivable: made from its plan when entered on the receivables screen; paid from Recebimentos ("Baixar") in the payment dialog, in cash one of three (an entry and balance of the cash account; the reloaded title keeps its plan), and an attempt to put more than the balance on a card. */
public class PagamentoParcelaTest {

	/** Client (individual, full address) and a title of iParc installments of sVlr each, due monthly from dtVenc; what the codes held before is deleted. */
	public static void titulo( int iCod, String sCpf, int iParc, String sVlr, String sVenc, String sBanco, String sCart ) throws Exception {
		// reopened first, as the program does before deleting installments: their account entries go
		sql( "UPDATE FNITRECEBER SET STATUSITREC='R1' WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		sql( "DELETE FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		sql( "DELETE FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		sql( "DELETE FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		// UPDATE OR INSERT ... MATCHING overwrites a client left by an earlier run instead of
		// failing on the key.
		sql( "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CPFCLI, ENDCLI, NUMCLI, BAIRCLI, CIDCLI, UFCLI, "
				+ "CEPCLI, CODMUNIC, CODPAIS, ATIVOCLI, EMAILCLI) VALUES (1, 1, ?, ?, ?, 'F', ?, 'RUA DAS FLORES', '10', 'CENTRO', 'SAO PAULO', 'SP', '01001000', "
				+ "'3550308', 1, 'S', 'cliente@teste.local') MATCHING (CODEMP, CODFILIAL, CODCLI)", iCod, "CLIENTE TESTE " + iCod, "CLIENTE TESTE " + iCod, sCpf );
		BigDecimal bdParc = new BigDecimal( sVlr );
		// The title total is installment value times count. For example, 3 × 100.00 = 300.00 goes
		// to VLRREC, VLRPARCREC and VLRAPAGREC, with nothing paid yet.
		BigDecimal bdTot = bdParc.multiply( new BigDecimal( iParc ) );
		sql( "INSERT INTO FNRECEBER (CODEMP, CODFILIAL, CODREC, CODCLI, CODEMPCL, CODFILIALCL, DATAREC, STATUSREC, VLRREC, VLRPARCREC, VLRAPAGREC, "
				+ "VLRPAGOREC, DOCREC, NROPARCREC, CODBANCO, CODEMPBO, CODFILIALBO, CODPLANOPAG, CODEMPPG, CODFILIALPG) "
				+ "VALUES (1, 1, ?, ?, 1, 1, CURRENT_DATE, 'R1', ?, ?, ?, 0, ?, ?, ?, 1, 1, 1, 1, 1)",
				iCod, iCod, bdTot, bdTot, bdTot, iCod, iParc, sBanco );
		// the title's own installments instead of the one its plan gave it
		sql( "DELETE FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		// Installments are numbered from 1, and each falls due i - 1 months after sVenc:
		// 2031-07-10, 2031-08-10, 2031-09-10. The boleto number is "%07d%02d", so 9161 installment
		// 2 gives "000916102", and the document is "9161/2".
		for ( int i = 1; i <= iParc; i++ ) {
			sql( "INSERT INTO FNITRECEBER (CODEMP, CODFILIAL, CODREC, NPARCITREC, VLRITREC, VLRPARCITREC, VLRAPAGITREC, VLRPAGOITREC, VLRDESCITREC, "
					+ "VLRJUROSITREC, VLRMULTAITREC, DTITREC, DTVENCITREC, STATUSITREC, CODBANCO, CODEMPBO, CODFILIALBO, CODCARTCOB, CODEMPCB, CODFILIALCB, "
					+ "NUMBOLETOITREC, DOCBOLETO) VALUES (1, 1, ?, ?, ?, ?, ?, 0, 0, 0, 0, CURRENT_DATE, DATEADD(? MONTH TO CAST(? AS DATE)), 'R1', ?, 1, 1, ?, 1, 1, ?, ?)",
					iCod, i, bdParc, bdParc, bdParc, i - 1, Date.valueOf( sVenc ), sBanco, sCart, String.format( "%07d%02d", iCod, i ), iCod + "/" + i );
		}
	}

	/** Opens Recebimentos on the title as the menu does, selects the installment and clicks "Baixar"; the payment dialog gets the action, and is cancelled if the action leaves it open; returns the payment plan the reloaded title shows. */
	private static String baixa( int iCodRec, int iParc, Acao1 acao ) throws Exception {
		ERecebimento tela = abre( ERecebimento::new );
		edt( () -> {
			tela.exec( iCodRec );
			( (Tabela) campo( tela, "tabItRec" ) ).setLinhaSel( iParc - 1 );
		} );
		// The action runs inside the dialog's handler. A failure there is kept and rethrown once
		// the screen is closed.
		AtomicReference<Throwable> erro = new AtomicReference<Throwable>();
		// Registered before the click, since the dialog only appears from "Baixar".
		acao( DLPagtoItReceber.class, d -> {
			try {
				acao.run( (DLPagtoItReceber) d );
			}
			catch ( Throwable t ) {
				erro.set( t );
			}
			// A refused value leaves the dialog open. Cancelling it lets the click return.
			if ( d.isVisible() ) {
				( (DLPagtoItReceber) d ).btCancel.doClick();
			}
		} );
		clica( tela, "btBaixa" );
		fecha( tela );
		// Rethrown only after fecha, so a failed action still closes the screen.
		if ( erro.get() != null ) {
			throw new AssertionError( erro.get() );
		}
		// Code and description joined by a space, e.g. "1 A VISTA".
		return txt( tela, "txtCodPlanoPag" ).getVlrString() + " " + ( (JTextFieldFK) campo( tela, "txtDescPlanoPag" ) ).getVlrString();
	}

	private interface Acao1 {
		void run( DLPagtoItReceber dl ) throws Exception;
	}

	/** Focus manager that can give the focus to a field when the X server has no window manager to activate the dialog. */
	private static class Foco extends DefaultKeyboardFocusManager {
		/**
		 * setGlobalFocusOwner is protected, so this subclass exists to call it. The previous
		 * manager is returned so the caller can put it back.
		 */
		static KeyboardFocusManager poe( Component c ) {
			KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			Foco f = new Foco();
			KeyboardFocusManager.setCurrentKeyboardFocusManager( f );
			f.setGlobalFocusOwner( c );
			return kfm;
		}
	}

	/** Puts the focus on the payment-method field, types the value and presses Enter there, as the cashier does (on the event thread). */
	private static void digita( DLPagtoItReceber dl, String sVlr ) throws Exception {
		JTextFieldPad txt = campo( dl, "txtVlrMeioPag" );
		// The manager is swapped only when the field lacks the focus. Null means there is nothing
		// to restore.
		KeyboardFocusManager kfm = txt.hasFocus() ? null : Foco.poe( txt );
		assertTrue( txt.hasFocus() );
		txt.setVlrString( sVlr );
		// Enter is handed straight to the field's own key listeners rather than going through the
		// event queue.
		KeyEvent ev = new KeyEvent( txt, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n' );
		for ( KeyListener kl : txt.getKeyListeners() ) {
			kl.keyPressed( ev );
		}
		// The previous manager is restored so later steps use the standard one.
		if ( kfm != null ) {
			KeyboardFocusManager.setCurrentKeyboardFocusManager( kfm );
		}
	}

	/** Account side of the entries of the installment on the account's planning. */
	public static BigDecimal entrada( int iCodRec, int iParc, String sPlan ) throws Exception {
		// SUM gives null when the installment has no entry on that planning.
		return (BigDecimal) valor( "SELECT SUM(S.VLRSUBLANCA) FROM FNSUBLANCA S JOIN FNLANCA L ON L.CODEMP=S.CODEMP AND L.CODFILIAL=S.CODFILIAL "
				+ "AND L.CODLANCA=S.CODLANCA WHERE L.CODEMPRC=1 AND L.CODFILIALRC=1 AND L.CODREC=? AND L.NPARCITREC=? AND S.CODSUBLANCA=0 AND S.CODPLAN=?", iCodRec, iParc, sPlan );
	}

	/** Latest balance of the planning, as the dashboards read it. */
	private static BigDecimal saldo( String sPlan ) throws Exception {
		// The row with the latest DATASL wins. No row at all counts as zero.
		Object o = valor( "SELECT FIRST 1 SALDOSL FROM FNSALDOLANCA WHERE CODEMPPN=1 AND CODFILIALPN=1 AND CODPLAN=? ORDER BY DATASL DESC", sPlan );
		return o == null ? BigDecimal.ZERO : (BigDecimal) o;
	}

	/**
	 * sCol is pasted into the SQL, so it must be a column name of FNITRECEBER.
	 */
	private static Object parc( String sCol, int iCodRec, int iParc ) throws Exception {
		return valor( "SELECT " + sCol + " FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=? AND NPARCITREC=?", iCodRec, iParc );
	}

	@Test
	void pagaUmaDeTresParcelas() throws Exception {
		inicia();
		titulo( 9161, "52998224725", 3, "100.00", "2031-07-10", "341", "09" );
		// Read before paying, so the check is on the increase and not on a balance that earlier
		// runs moved.
		BigDecimal bdSaldo = saldo( "1000000000001" );
		String sPlano = baixa( 9161, 1, dl -> {
			( (JTextFieldPad) campo( dl, "txtNumConta" ) ).setVlrString( "1" );
			( (JTextFieldPad) campo( dl, "txtCodPlan" ) ).setVlrString( "3000000000001" );
			digita( dl, "100,00" );
			dl.btOK.doClick();
		} );
		assertEquals( "1 A VISTA", sPlano );
		assertEquals( "RP", parc( "STATUSITREC", 9161, 1 ) );
		assertEquals( 0, new BigDecimal( "100.00" ).compareTo( (BigDecimal) parc( "VLRPAGOITREC", 9161, 1 ) ) );
		assertEquals( "1", parc( "NUMCONTA", 9161, 1 ) );
		assertEquals( 0, new BigDecimal( "100.00" ).compareTo( entrada( 9161, 1, "1000000000001" ) ) );
		// The cash balance must have grown by exactly the 100.00 paid.
		assertEquals( 0, new BigDecimal( "100.00" ).compareTo( saldo( "1000000000001" ).subtract( bdSaldo ) ) );
		assertEquals( "R1", parc( "STATUSITREC", 9161, 2 ) );
		assertEquals( "R1", parc( "STATUSITREC", 9161, 3 ) );
		// 300.00 - 100.00 paid leaves 200.00 to pay on the title.
		assertEquals( 0, new BigDecimal( "200.00" ).compareTo( (BigDecimal) valor( "SELECT VLRAPAGREC FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9161" ) ) );
		assertEquals( 0, new BigDecimal( "100.00" ).compareTo( (BigDecimal) valor( "SELECT VLRPAGOREC FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9161" ) ) );
		assertEquals( 0, new BigDecimal( "100.00" )
				.compareTo( (BigDecimal) valor( "SELECT SUM(VLRACUM) FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9161 AND NPARCITREC=1 AND CODFORMAPAG=1" ) ) );
		// The exact list, so any extra warning or error fails the test.
		assertEquals( List.of( "Versão de demonstração, Cadastro de até 30 Contas!", "DLPagtoItReceber:Pagamento do Recebimento" ), avisos() );
	}

	@Test
	void cartaoAcimaDoSaldoERecusado() throws Exception {
		inicia();
		titulo( 9162, "52998224725", 1, "100.00", "2031-07-10", "341", "09" );
		// 150,00 on the card is above the 100.00 balance. The dialog stays open and baixa cancels
		// it.
		baixa( 9162, 1, dl -> {
			( (JButton) campo( dl, "btF4" ) ).doClick();
			digita( dl, "150,00" );
		} );
		List<String> l = avisos();
		assertTrue( l.contains( "Valor não permitido para transações TEF!" ), String.valueOf( l ) );
		// No payment method row may be left behind by the refused attempt.
		assertEquals( 0, ( (Number) valor( "SELECT COUNT(*) FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9162" ) ).intValue() );
		assertEquals( "R1", parc( "STATUSITREC", 9162, 1 ) );
	}

	/** Cash above the amount due: the change goes back to the client, so the installment is paid by what was due and the cash kept is what was due. */
	@Test
	void dinheiroComTrocoPagaOValorDevido() throws Exception {
		inicia();
		titulo( 9164, "52998224725", 1, "100.00", "2031-07-10", "341", "09" );
		baixa( 9164, 1, dl -> {
			( (JTextFieldPad) campo( dl, "txtNumConta" ) ).setVlrString( "1" );
			( (JTextFieldPad) campo( dl, "txtCodPlan" ) ).setVlrString( "3000000000001" );
			digita( dl, "150,00" );
			dl.btOK.doClick();
		} );
		assertEquals( "RP", parc( "STATUSITREC", 9164, 1 ) );
		assertEquals( 0, new BigDecimal( "100.00" ).compareTo( (BigDecimal) parc( "VLRPAGOITREC", 9164, 1 ) ) );
		assertEquals( 0, new BigDecimal( "100.00" )
				.compareTo( (BigDecimal) valor( "SELECT SUM(VLRACUM) FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9164 AND NPARCITREC=1" ) ) );
		assertTrue( avisos().stream().noneMatch( s -> s.startsWith( "Erro" ) ) );
	}

	/** An installment paid 40.00 in cash of 100.00, then opened again to pay the 60.00 left: paid in full once, not with the 40.00 counted twice. */
	@Test
	void restoDaParcelaPagaEmParte() throws Exception {
		inicia();
		titulo( 9165, "52998224725", 1, "100.00", "2031-07-10", "341", "09" );
		// Counting the first 40.00 twice would give 140.00 paid rather than 100.00.
		for ( String sVlr : new String[] { "40,00", "60,00" } ) {
			baixa( 9165, 1, dl -> {
				( (JTextFieldPad) campo( dl, "txtNumConta" ) ).setVlrString( "1" );
				( (JTextFieldPad) campo( dl, "txtCodPlan" ) ).setVlrString( "3000000000001" );
				digita( dl, sVlr );
				dl.btOK.doClick();
			} );
		}
		assertEquals( "RP", parc( "STATUSITREC", 9165, 1 ) );
		assertEquals( 0, new BigDecimal( "100.00" ).compareTo( (BigDecimal) parc( "VLRPAGOITREC", 9165, 1 ) ) );
		assertEquals( 0, new BigDecimal( "100.00" )
				.compareTo( (BigDecimal) valor( "SELECT SUM(VLRACUM) FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9165 AND NPARCITREC=1" ) ) );
	}

	/** A receivable entered on the receivables screen with the shipped plan (one installment at sight) gets that installment, open and due on its date. */
	@Test
	void recebimentoGanhaAsParcelasDoPlano() throws Exception {
		inicia();
		// The codes of earlier runs are not known, so old titles are found by client. Installments
		// are removed before their titles.
		sql( "DELETE FROM FNITRECEBER I WHERE EXISTS (SELECT 1 FROM FNRECEBER R WHERE R.CODEMP=I.CODEMP AND R.CODFILIAL=I.CODFILIAL AND R.CODREC=I.CODREC AND R.CODCLI=9163)" );
		sql( "DELETE FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=9163" );
		sql( "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, ATIVOCLI) VALUES (1, 1, 9163, 'CLIENTE RECEBIMENTO', "
				+ "'CLIENTE RECEBIMENTO', 'F', 'S') MATCHING (CODEMP, CODFILIAL, CODCLI)" );
		ERecebimento tela = erp.BancoTeste.abre( ERecebimento::new );
		clica( tela, "nav.btNovo" );
		poe( tela, "txtCodCli", 9163, "txtCodPlanoPag", 1, "txtCodTipoCob", 1, "txtVlrRec", new BigDecimal( "90.00" ), "txtDocRec", 9163 );
		clica( tela, "nav.btSalvar" );
		Tabela tab = campo( tela, "tabItRec" );
		// The messages are shown in the failure text to tell why no installment was made.
		assertEquals( 1, tab.getNumLinhas(), "" + mensagens );
		// Column 1 is the value, column 2 the due date (today, for a plan at sight) and column 15
		// the status.
		assertEquals( "90.00", tab.getValor( 0, 1 ).toString().trim() );
		assertEquals( Funcoes.dateToStrDate( new java.util.Date() ), tab.getValor( 0, 2 ).toString().trim() );
		assertEquals( "R1", tab.getValor( 0, 15 ).toString().trim() );
		fecha( tela );
	}
}
