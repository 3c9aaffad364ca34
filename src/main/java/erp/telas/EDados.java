/*
 * Base of single-table screens. The constructor builds the footer (navigator, hidden print buttons
 * and Sair) and places the null-layout panel pinDados in the client area. Two cursors drive what
 * subclasses build: pinAtual, the panel where adic places components by absolute bounds, and
 * lcAtual, the ListaCampos to which adicCampo, adicDB and adicCampoInvisivel add one GuardaCampo
 * per bound field. Both start at pinDados and lcCampos, so a subclass that switches them with
 * setPainel or setListaCampos must do so before the calls it wants redirected.
 * setListaCampos(boolean, ...) and setNavegador also act on lcAtual, which is not always lcCampos.
 */
package erp.telas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JPasswordFieldPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Navegador;
import org.elsatia.componentes.PainelImagem;

/**
 * Screen over one table: fields bound to lcCampos, the navigator and the print buttons in the footer.
 * adic... place a component on the current panel (setPainel); adicCampo... also bind it to the current
 * ListaCampos, a label of the same width going 20 pixels above it.
 */
public class EDados extends EFilho {

	private static final long serialVersionUID = 1L;

	protected ListaCampos lcCampos = new ListaCampos( this );

	protected Navegador nav = new Navegador( true );

	protected JButton btImp = new JButton( Icone.novo( "btImprime.gif" ) );

	protected JButton btPrevimp = new JButton( Icone.novo( "btPrevimp.gif" ) );

	/**
	 * Two equal cells hold the preview and print buttons; the pair stays hidden until
	 * setImprimir(true).
	 */
	protected JPanel pnGImp = new JPanel( new GridLayout( 1, 2 ) );

	protected JPanel pinDados = new JPanel( null );

	/**
	 * Initialized from pinDados when the fields are set up, so adic targets pinDados until
	 * setPainel is called.
	 */
	private JPanel pinAtual = pinDados;

	/**
	 * Likewise starts at lcCampos, so bound fields go to the main ListaCampos until
	 * setListaCampos(lc) is called.
	 */
	private ListaCampos lcAtual = lcCampos;

	public EDados() {
		this( false );
	}

	public EDados( boolean bRedim ) {
		super( bRedim );
		btImp.setToolTipText( "Imprimir" );
		btPrevimp.setToolTipText( "Visualizar impressão" );
		pnGImp.add( btPrevimp );
		pnGImp.add( btImp );
		pnGImp.setVisible( false );
		JPanel pnBotoes = new JPanel( new FlowLayout( FlowLayout.RIGHT, 2, 0 ) );
		pnBotoes.add( pnGImp );
		pnBotoes.add( btSair );
		pnRod.add( nav, BorderLayout.WEST );
		pnRod.add( pnBotoes, BorderLayout.EAST );
		getContentPane().add( pnRod, BorderLayout.SOUTH );
		pnCliente.add( pinDados, BorderLayout.CENTER );
		// Only lcCampos is tied to nav here; any other ListaCampos gets a navigator through
		// setNavegador while it is lcAtual.
		lcCampos.setNavegador( nav );
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		// Only lcCampos receives the connection here; other ListaCampos created by a subclass need
		// their own setConexao, as EDetalhe does for lcDet.
		lcCampos.setConexao( cn );
	}

	public void setImprimir( boolean bImp ) {
		pnGImp.setVisible( bImp );
	}

	/** Later adic... calls go to pin. */
	public void setPainel( JPanel pin ) {
		pinAtual = pin;
	}

	/** Later adic... calls go to pin, which is shown in the center of pn. */
	public void setPainel( JPanel pin, JPanel pn ) {
		pinAtual = pin;
		// A panel already inside pn is left as it is. Otherwise whatever occupies pn's CENTER is
		// removed first, so pin replaces it. When pn does not use a BorderLayout, nothing is
		// removed and pin is added with the CENTER constraint.
		if ( pin.getParent() != pn ) {
			Component ant = pn.getLayout() instanceof BorderLayout ? ( (BorderLayout) pn.getLayout() ).getLayoutComponent( BorderLayout.CENTER ) : null;
			if ( ant != null ) {
				pn.remove( ant );
			}
			pn.add( pin, BorderLayout.CENTER );
		}
	}

	/** Later adicCampo... calls bind their fields to lc. */
	public void setListaCampos( ListaCampos lc ) {
		lcAtual = lc;
	}

	/** Builds the SQL of the current ListaCampos over the table sSigla + sTabela. */
	public void setListaCampos( boolean bAutoInc, String sTabela, String sSigla ) {
		// This works on lcAtual, so after setListaCampos(lc) it builds the SQL of lc, not of
		// lcCampos.
		lcAtual.montaSql( bAutoInc, sTabela, sSigla );
	}

	public void setNavegador( Navegador nv ) {
		lcAtual.setNavegador( nv );
	}

	public void adic( Component comp, int iX, int iY, int iLarg, int iAlt ) {
		comp.setBounds( iX, iY, iLarg, iAlt );
		pinAtual.add( comp );
		// The repaint makes a component added after the screen is showing appear at once.
		pinAtual.repaint();
	}

	private void adicRotulo( Component comp, String sRotulo, int iX, int iY, int iLarg, int iAlt ) {
		// The label takes the same x and width, 20 pixels above. A field at y=40 gets its label at
		// y=20..40, so fields in the first row need y ≥ 20 for their label to show.
		adic( new JLabel( sRotulo ), iX, iY - 20, iLarg, 20 );
		adic( comp, iX, iY, iLarg, iAlt );
	}

	public void adicCampo( JTextFieldPad txt, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, byte bTipo, JTextFieldFK txtDesc, boolean bReq ) {
		adicRotulo( txt, sRotulo, iX, iY, iLarg, iAlt );
		// adicCampo is adicRotulo plus adicCampoInvisivel, so the visible and hidden forms bind
		// the same way.
		adicCampoInvisivel( txt, sNome, sRotulo, bTipo, txtDesc, bReq );
	}

	public void adicCampo( JTextFieldPad txt, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, byte bTipo, boolean bReq ) {
		adicCampo( txt, iX, iY, iLarg, iAlt, sNome, sRotulo, bTipo, null, bReq );
	}

	public void adicCampo( JTextFieldFK txt, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, byte bTipo, JTextFieldFK txtDesc, boolean bReq ) {
		adicRotulo( txt, sRotulo, iX, iY, iLarg, iAlt );
		adicCampoInvisivel( txt, sNome, sRotulo, bTipo, txtDesc, bReq );
	}

	public void adicCampo( JTextFieldFK txt, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, byte bTipo, boolean bReq ) {
		adicCampo( txt, iX, iY, iLarg, iAlt, sNome, sRotulo, bTipo, null, bReq );
	}

	public void adicCampo( JPasswordFieldPad txt, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, byte bTipo, boolean bReq ) {
		adicRotulo( txt, sRotulo, iX, iY, iLarg, iAlt );
		// Password fields are bound with no description field.
		lcAtual.add( new GuardaCampo( txt, sNome, sRotulo, bTipo, bReq ) );
	}

	/** Binds txt to the current ListaCampos without showing it. */
	public void adicCampoInvisivel( JTextFieldPad txt, String sNome, String sRotulo, byte bTipo, boolean bReq ) {
		adicCampoInvisivel( txt, sNome, sRotulo, bTipo, null, bReq );
	}

	public void adicCampoInvisivel( JTextFieldFK txt, String sNome, String sRotulo, byte bTipo, boolean bReq ) {
		adicCampoInvisivel( txt, sNome, sRotulo, bTipo, null, bReq );
	}

	public void adicCampoInvisivel( JTextFieldPad txt, String sNome, String sRotulo, byte bTipo, JTextFieldFK txtDesc, boolean bReq ) {
		lcAtual.add( new GuardaCampo( txt, sNome, sRotulo, bTipo, txtDesc, bReq ) );
	}

	public void adicCampoInvisivel( JTextFieldFK txt, String sNome, String sRotulo, byte bTipo, JTextFieldFK txtDesc, boolean bReq ) {
		lcAtual.add( new GuardaCampo( txt, sNome, sRotulo, bTipo, txtDesc, bReq ) );
	}

	/** Shows the description field of a foreign key; it is filled by the key's own ListaCampos. */
	public void adicDescFK( JTextFieldFK txt, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo ) {
		adicRotulo( txt, sRotulo, iX, iY, iLarg, iAlt );
	}

	public void adicDB( JCheckBoxPad cb, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, boolean bReq ) {
		adicRotulo( cb, sRotulo, iX, iY, iLarg, iAlt );
		// Check boxes, radio groups and images are always bound as ListaCampos.DB_SI. Combo boxes
		// default to DB_SI but accept another bTipo.
		lcAtual.add( new GuardaCampo( cb, sNome, sRotulo, ListaCampos.DB_SI, bReq ) );
	}

	public void adicDB( JComboBoxPad cb, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, boolean bReq ) {
		adicDB( cb, iX, iY, iLarg, iAlt, sNome, sRotulo, ListaCampos.DB_SI, bReq );
	}

	public void adicDB( JComboBoxPad cb, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, byte bTipo, boolean bReq ) {
		adicRotulo( cb, sRotulo, iX, iY, iLarg, iAlt );
		lcAtual.add( new GuardaCampo( cb, sNome, sRotulo, bTipo, bReq ) );
	}

	public void adicDB( JRadioGroup<?, ?> rg, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, boolean bReq ) {
		adicRotulo( rg, sRotulo, iX, iY, iLarg, iAlt );
		lcAtual.add( new GuardaCampo( rg, sNome, sRotulo, ListaCampos.DB_SI, bReq ) );
	}

	public void adicDB( JTextAreaPad txa, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, boolean bReq ) {
		// The scroll pane is what gets placed on the panel, but the text area itself is what gets
		// bound.
		adicRotulo( new JScrollPane( txa ), sRotulo, iX, iY, iLarg, iAlt );
		adicDBLiv( txa, sNome, sRotulo, bReq );
	}

	public void adicDB( PainelImagem img, int iX, int iY, int iLarg, int iAlt, String sNome, String sRotulo, boolean bReq ) {
		adicRotulo( img, sRotulo, iX, iY, iLarg, iAlt );
		lcAtual.add( new GuardaCampo( img, sNome, sRotulo, ListaCampos.DB_SI, bReq ) );
	}

	/** Binds a text area placed by the caller. */
	public void adicDBLiv( JTextAreaPad txa, String sNome, String sRotulo, boolean bReq ) {
		lcAtual.add( new GuardaCampo( txa, sNome, sRotulo, ListaCampos.DB_SI, bReq ) );
	}

}
