package erp.telas;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

/** Modal dialog owned by the window of the component that opens it; the last field added may confirm it. */
public class EEDialogo extends EDialogo {

	private static final long serialVersionUID = 1L;

	private Component ultimo = null;

	public EEDialogo() {
		super();
	}

	public EEDialogo( Component cOrig ) {
		// A Window is used as the owner itself, and null falls back to the main window. Any other
		// component gives its window ancestor, which is null when it is not yet in a window.
		super( cOrig instanceof Window ? (Window) cOrig : cOrig == null ? Aplicativo.telaPrincipal : SwingUtilities.getWindowAncestor( cOrig ) );
	}

	public void adic( Component comp, int iX, int iY, int iLarg, int iAlt ) {
		super.adic( comp, iX, iY, iLarg, iAlt );
		// Always the component of the latest adic call, so eUltimo must follow the adic of the
		// intended field.
		ultimo = comp;
	}

	/** Enter on the component added last confirms the dialog. */
	public void eUltimo() {
		// Each call adds another listener; calling it twice for the same component clicks OK
		// twice.
		if ( ultimo != null ) {
			ultimo.addKeyListener( new KeyAdapter() {
				public void keyPressed( KeyEvent kevt ) {
					if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
						btOK.doClick();
					}
				}
			} );
		}
	}

	/** Shows the dialog (blocking while it is open). */
	public void execShow() {
		// Blocks because DialogoPad makes the dialog application modal.
		setVisible( true );
	}

}
