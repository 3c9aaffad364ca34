/*
 * Base for screens shown as internal frames of the main window. A client panel fills the center,
 * and adicBotaoSair adds a footer whose exit button disposes the frame. Each instance takes its
 * connection and main window from Aplicativo when built; setConexao can replace the connection.
 * The component named by setPrimeiroFoco gets focus on every activation.
 */
package erp.telas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.elsatia.bmps.Icone;

/** Screen shown inside the main window: client panel, footer with the exit button and the open connection. */
public class EFilho extends JInternalFrame implements ActionListener, KeyListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Read once from Aplicativo.con at construction; a later change there is not seen here unless
	 * setConexao is called.
	 */
	protected Connection con = Aplicativo.con;

	protected Aplicativo fPrim = Aplicativo.telaPrincipal;

	protected JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	protected JPanel pnCliente = new JPanel( new BorderLayout() );

	protected JPanel pnRod = new JPanel( new BorderLayout() );

	private Component primeiroFoco = null;

	public EFilho() {
		this( false );
	}

	/** bRedim: the screen can be resized and maximized. */
	public EFilho( boolean bRedim ) {
		// Arguments are title, resizable, closable, maximizable and iconifiable, so the frame can
		// always be closed and iconified, and bRedim controls only resizing and maximizing.
		super( "", bRedim, true, bRedim, true );
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		getContentPane().setLayout( new BorderLayout() );
		getContentPane().add( pnCliente, BorderLayout.CENTER );
		btSair.addActionListener( this );
		// Besides the frame's own actionPerformed, which subclasses override, this listener
		// disposes the frame on every exit click.
		btSair.addActionListener( e -> dispose() );
		addInternalFrameListener( new InternalFrameAdapter() {
			public void internalFrameActivated( InternalFrameEvent e ) {
				firstFocus();
			}
		} );
	}

	public void setTitulo( String sTitulo ) {
		setTitle( sTitulo );
	}

	public void setAtribos( int iX, int iY, int iLarg, int iAlt ) {
		setBounds( iX, iY, iLarg, iAlt );
	}

	public Container getTela() {
		return getContentPane();
	}

	/** Puts the exit button at the right of the footer, below the client panel. */
	public void adicBotaoSair() {
		pnRod.add( btSair, BorderLayout.EAST );
		getContentPane().add( pnRod, BorderLayout.SOUTH );
	}

	public void setConexao( Connection cn ) {
		con = cn;
	}

	public void setPrimeiroFoco( Component comp ) {
		primeiroFoco = comp;
	}

	public void firstFocus() {
		if ( primeiroFoco != null ) {
			primeiroFoco.requestFocusInWindow();
		}
	}

	public void actionPerformed( ActionEvent evt ) {
	}

	public void keyPressed( KeyEvent kevt ) {
		// Escape clicks the exit button, running the same listeners as a mouse click and disposing
		// the frame.
		if ( kevt.getKeyCode() == KeyEvent.VK_ESCAPE ) {
			btSair.doClick();
		}
	}

	public void keyReleased( KeyEvent kevt ) {
	}

	public void keyTyped( KeyEvent kevt ) {
	}

}
