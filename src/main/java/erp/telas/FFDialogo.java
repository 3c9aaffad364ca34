package erp.telas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;

/**
 * Diálogo modal: painel de campos em posições absolutas (adic no painel atual, trocado por setPainel), botões OK e
 * Cancelar no rodapé. OK fica true só quando se sai pelo OK; Esc cancela.
 */
public class FFDialogo extends DialogoPad {

	private static final long serialVersionUID = 1L;

	/** Marcado pela subclasse quando o diálogo sai para um cadastro. */
	public boolean CAD = false;

	protected Connection con = null;

	protected Container c = null;

	protected JPanel pnRodape = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );

	private JPanelPad pnAtual = new JPanelPad( 0, 0 );

	private Component cPrimeiroFoco = null;

	public FFDialogo() {
		super( null, new JButton( "OK" ), new JButton( "Cancelar" ) );
		// Closing only hides the dialog, so after the modal call returns the caller can still read
		// OK and the fields.
		setDefaultCloseOperation( HIDE_ON_CLOSE );
		c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add( pnAtual, BorderLayout.CENTER );
		pnRodape.add( btOK );
		pnRodape.add( btCancel );
		c.add( pnRodape, BorderLayout.SOUTH );
		// With key listeners on the buttons, Esc cancels even while a button has focus.
		btOK.addKeyListener( this );
		btCancel.addKeyListener( this );
		addWindowListener( new WindowAdapter() {
			// Focus can only be requested once the window is shown, hence windowOpened.
			public void windowOpened( WindowEvent wevt ) {
				if ( cPrimeiroFoco != null ) {
					cPrimeiroFoco.requestFocusInWindow();
				}
			}
		} );
	}

	public void setTitulo( String sTitulo ) {
		setTitle( sTitulo );
	}

	public void setAtribos( int iLarg, int iAlt ) {
		setSize( iLarg, iAlt );
		setLocationRelativeTo( null );
	}

	public void setConexao( Connection cn ) {
		con = cn;
	}

	/** Painel onde os próximos adic() colocam os componentes. */
	public void setPainel( JPanelPad pn ) {
		// pn is not added to the window here; the caller places it.
		pnAtual = pn;
	}

	public void setPrimeiroFoco( JTextFieldPad txt ) {
		cPrimeiroFoco = txt;
	}

	/** Põe o componente no painel atual, na posição e tamanho dados. */
	public void adic( Component comp, int iX, int iY, int iLarg, int iAlt ) {
		pnAtual.adic( comp, iX, iY, iLarg, iAlt );
		// Every added component gets this key listener, which is what makes Esc and Enter work in
		// it.
		comp.addKeyListener( this );
	}

	/** Esc cancela; Enter num campo passa ao próximo. */
	public void keyPressed( KeyEvent kevt ) {
		super.keyPressed( kevt );
		// Enter moves focus only from text components. On buttons it is left to DialogoPad.
		if ( kevt.getKeyCode() == KeyEvent.VK_ENTER && kevt.getSource() instanceof JTextComponent ) {
			( (Component) kevt.getSource() ).transferFocus();
		}
	}

}
