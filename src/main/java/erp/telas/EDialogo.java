/*
 * Modal dialog base. The constructor gives DialogoPad new OK and Cancelar buttons and sets the
 * content pane to a BorderLayout, with the null-layout panel pin in the center and the buttons in
 * the footer. Once the window opens, it moves focus to primeiroFoco. Subclasses place components
 * by absolute bounds with adic into pinAtual, which starts at pin and changes with setPainel. con
 * starts as Aplicativo.con at construction and can be replaced through setConexao.
 */
package erp.telas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.elsatia.bmps.Icone;

/** Modal dialog: components placed by adic on its panel, OK and Cancelar in the footer (or Sair, see adicBotaoSair). */
public class EDialogo extends DialogoPad implements WindowListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Read once when the dialog is created; a later change to Aplicativo.con is not seen unless
	 * setConexao is called.
	 */
	protected Connection con = Aplicativo.con;

	protected Container c = getContentPane();

	protected JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	protected JPanel pin = new JPanel( null );

	protected JPanel pnRodape = new JPanel( new BorderLayout() );

	private Container pinAtual = pin;

	private JComponent primeiroFoco = null;

	public EDialogo() {
		// The main window becomes the owner, so setAtribos centres the dialog over it.
		this( Aplicativo.telaPrincipal );
	}

	protected EDialogo( Window owner ) {
		super( owner, new JButton( "OK", Icone.novo( "btOk.gif" ) ), new JButton( "Cancelar", Icone.novo( "btCancelar.gif" ) ) );
		// Closing from the title bar disposes the dialog without calling cancel(), so OK keeps
		// whatever value it had.
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		c.setLayout( new BorderLayout() );
		JPanel pnBotoes = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		pnBotoes.add( btOK );
		pnBotoes.add( btCancel );
		pnRodape.add( pnBotoes, BorderLayout.EAST );
		c.add( pin, BorderLayout.CENTER );
		c.add( pnRodape, BorderLayout.SOUTH );
		// DialogoPad.actionPerformed ignores btSair because it is neither btOK nor btCancel, so
		// Sair only disposes the dialog and leaves OK unchanged.
		btSair.addActionListener( this );
		btSair.addActionListener( e -> dispose() );
		addWindowListener( new WindowAdapter() {
			// Focus is requested once the window is open, because requestFocusInWindow fails for a
			// component whose window is not yet visible.
			public void windowOpened( WindowEvent wevt ) {
				firstFocus();
			}
		} );
	}

	public void setTitulo( String sTitulo ) {
		setTitle( sTitulo );
	}

	public void setTitulo( String sTitulo, String sNome ) {
		setTitle( sTitulo );
		setName( sNome );
	}

	/** Size, centered on the owner. */
	public void setAtribos( int iLarg, int iAlt ) {
		setSize( iLarg, iAlt );
		// A null owner centres the dialog on the screen.
		setLocationRelativeTo( getOwner() );
	}

	public void setAtribos( int iX, int iY, int iLarg, int iAlt ) {
		setBounds( iX, iY, iLarg, iAlt );
	}

	/** Later adic calls go to pn. */
	public void setPainel( Container pn ) {
		pinAtual = pn;
	}

	public void adic( Component comp, int iX, int iY, int iLarg, int iAlt ) {
		comp.setBounds( iX, iY, iLarg, iAlt );
		// Unlike EDados.adic, no repaint follows, so components are meant to be added before the
		// dialog is shown.
		pinAtual.add( comp );
	}

	/** Replaces OK and Cancelar by a Sair button that closes the dialog. */
	public void adicBotaoSair() {
		// removeAll drops the OK and Cancelar button panel. Adding pnRodape to SOUTH again and
		// revalidating lays the footer out with Sair only.
		pnRodape.removeAll();
		pnRodape.add( btSair, BorderLayout.EAST );
		c.add( pnRodape, BorderLayout.SOUTH );
		pnRodape.revalidate();
	}

	public void setPrimeiroFoco( JComponent comp ) {
		primeiroFoco = comp;
	}

	public void firstFocus() {
		if ( primeiroFoco != null ) {
			primeiroFoco.requestFocusInWindow();
		}
	}

	public void setConexao( Connection cn ) {
		con = cn;
	}

	public void windowOpened( WindowEvent wevt ) {
	}

	public void windowClosing( WindowEvent wevt ) {
	}

	public void windowClosed( WindowEvent wevt ) {
	}

	public void windowIconified( WindowEvent wevt ) {
	}

	public void windowDeiconified( WindowEvent wevt ) {
	}

	public void windowActivated( WindowEvent wevt ) {
	}

	public void windowDeactivated( WindowEvent wevt ) {
	}

}
