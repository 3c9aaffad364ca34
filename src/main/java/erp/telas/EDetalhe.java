package erp.telas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.Connection;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.elsatia.acao.PostEvent;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Navegador;
import org.elsatia.componentes.Tabela;

/**
 * Master-detail screen: the header (pnCab: fields of lcCampos over the navigator nav), the table of the
 * lcDet rows and, below it, the fields of the current row (pnDet, optionally in tabs).
 */
public class EDetalhe extends EDados {

	private static final long serialVersionUID = 1L;

	protected ListaCampos lcDet = new ListaCampos( this );

	protected Navegador navRod = new Navegador( false );

	protected Tabela tab = new Tabela();

	protected JScrollPane spTab = new JScrollPane( tab );

	protected JPanel pnMaster = new JPanel( new BorderLayout() );

	protected JPanel pnCab = new JPanel( new BorderLayout() );

	protected JPanel pnCliCab = new JPanel( new BorderLayout() );

	protected JPanel pnNavCab = new JPanel( new BorderLayout() );

	protected JPanel pnDet = new JPanel( new BorderLayout() );

	protected JPanel pinCab = new JPanel( null );

	protected JPanel pinDet = new JPanel( null );

	private JTabbedPane tpnDet = null;

	public EDetalhe() {
		this( false );
	}

	public EDetalhe( boolean bRedim ) {
		super( bRedim );
		// This drops pinDados, placed by EDados; header fields go to pinCab instead (see the last
		// line of this constructor).
		pnCliente.removeAll();
		pnCliente.add( pnMaster, BorderLayout.CENTER );
		pnMaster.add( pnCab, BorderLayout.NORTH );
		pnMaster.add( pnDet, BorderLayout.SOUTH );
		// spTab is the third child of pnMaster: subclasses remove it by position to put it elsewhere
		pnMaster.add( spTab, BorderLayout.CENTER );
		pnCab.add( pnCliCab, BorderLayout.CENTER );
		pnCab.add( pnNavCab, BorderLayout.SOUTH );
		pnCliCab.add( pinCab, BorderLayout.CENTER );
		// A component has only one parent, so this moves nav out of pnRod. Its former WEST spot
		// there is then taken by navRod.
		pnNavCab.add( nav, BorderLayout.WEST );
		pnDet.add( pinDet, BorderLayout.CENTER );
		pnRod.add( navRod, BorderLayout.WEST );
		setAltCab( 100 );
		setAltDet( 80 );
		// The link is kept in both directions: lcDet knows its master and lcCampos lists it as a
		// detail.
		lcDet.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcDet );
		lcDet.setTabela( tab );
		lcDet.setNavegador( navRod );
		// Fields added next go to the header; subclasses call setPainel(pinDet) before adding
		// detail fields.
		setPainel( pinCab );
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcDet.setConexao( cn );
	}

	/** Height of the header, navigator included. */
	public void setAltCab( int iAlt ) {
		// Only the height counts, since NORTH and SOUTH of a BorderLayout stretch to the full
		// width.
		pnCab.setPreferredSize( new Dimension( 0, iAlt ) );
		pnCab.revalidate();
	}

	public void setAltDet( int iAlt ) {
		pnDet.setPreferredSize( new Dimension( 0, iAlt ) );
		pnDet.revalidate();
	}

	/** Shows pn as a tab of the detail area. */
	public void adicTabDet( String sTitulo, JPanel pn ) {
		if ( tpnDet == null ) {
			tpnDet = new JTabbedPane();
			// The first tab replaces pinDet in the detail area; pinDet shows again only if added
			// as a tab.
			pnDet.removeAll();
			pnDet.add( tpnDet, BorderLayout.CENTER );
		}
		tpnDet.addTab( sTitulo, pn );
	}

	/** Builds the columns of the detail table from the fields of lcDet. */
	public void montaTab() {
		lcDet.montaTab();
	}

	/** Hook run by subclasses before lcCampos or lcDet posts. */
	public void beforePost( PostEvent pevt ) {
	}

}
