package erp.telas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;

/**
 * Diálogo modal: painel de campos em posições absolutas (adic no painel atual, trocado por setPainel), botões OK e
 * Cancelar no rodapé. OK fica true só quando se sai pelo OK; Esc cancela.
 */
public class FFDialogo extends JDialog implements ActionListener, KeyListener {

	private static final long serialVersionUID = 1L;

	public boolean OK = false;

	/** Marcado pela subclasse quando o diálogo sai para um cadastro. */
	public boolean CAD = false;

	protected Connection con = null;

	protected Container c = null;

	protected JButton btOK = new JButton( "OK" );

	protected JButton btCancel = new JButton( "Cancelar" );

	protected JPanel pnRodape = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );

	private JPanelPad pnAtual = new JPanelPad( 0, 0 );

	private Component cPrimeiroFoco = null;

	public FFDialogo() {
		super( (Window) null, ModalityType.APPLICATION_MODAL );
		setDefaultCloseOperation( HIDE_ON_CLOSE );
		c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add( pnAtual, BorderLayout.CENTER );
		pnRodape.add( btOK );
		pnRodape.add( btCancel );
		c.add( pnRodape, BorderLayout.SOUTH );
		btOK.addActionListener( this );
		btCancel.addActionListener( this );
		btOK.addKeyListener( this );
		btCancel.addKeyListener( this );
		addWindowListener( new WindowAdapter() {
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
		pnAtual = pn;
	}

	public void setPrimeiroFoco( JTextFieldPad txt ) {
		cPrimeiroFoco = txt;
	}

	/** Põe o componente no painel atual, na posição e tamanho dados. */
	public void adic( Component comp, int iX, int iY, int iLarg, int iAlt ) {
		pnAtual.adic( comp, iX, iY, iLarg, iAlt );
		comp.addKeyListener( this );
	}

	public void ok() {
		OK = true;
		setVisible( false );
	}

	public void cancel() {
		OK = false;
		setVisible( false );
	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btOK ) {
			ok();
		}
		else if ( evt.getSource() == btCancel ) {
			cancel();
		}
	}

	/** Esc cancela; Enter num campo passa ao próximo. */
	public void keyPressed( KeyEvent kevt ) {
		if ( kevt.getKeyCode() == KeyEvent.VK_ESCAPE ) {
			btCancel.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_ENTER && kevt.getSource() instanceof JTextComponent ) {
			( (Component) kevt.getSource() ).transferFocus();
		}
	}

	public void keyReleased( KeyEvent kevt ) {
	}

	public void keyTyped( KeyEvent kevt ) {
	}

}
