package erp.telas;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/** Base de EDialogo e FFDialogo: diálogo modal com OK e Cancelar; OK fica true só quando se sai pelo OK, Esc cancela. */
public class DialogoPad extends JDialog implements ActionListener, KeyListener {

	private static final long serialVersionUID = 1L;

	/** True after ok(), false after cancel(). */
	public boolean OK = false;

	public JButton btOK;

	public JButton btCancel;

	/**
	 * The subclass supplies both buttons, which must not be null; this dialog listens to both.
	 */
	protected DialogoPad( Window owner, JButton btOK, JButton btCancel ) {
		// Being application modal, setVisible(true) blocks the caller until ok() or cancel() hides
		// the dialog, so OK can be read right after.
		super( owner, ModalityType.APPLICATION_MODAL );
		this.btOK = btOK;
		this.btCancel = btCancel;
		btOK.addActionListener( this );
		btCancel.addActionListener( this );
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

	public void keyPressed( KeyEvent kevt ) {
		// Esc acts only on components this listener is added to. It goes through btCancel, so
		// every listener on that button runs.
		if ( kevt.getKeyCode() == KeyEvent.VK_ESCAPE ) {
			btCancel.doClick();
		}
	}

	public void keyReleased( KeyEvent kevt ) {
	}

	public void keyTyped( KeyEvent kevt ) {
	}

}
