/*
 * Maps the checked state to one of two strings, for example "S" and "N". Every item listener
 * registered on the box forwards each select and deselect to the CheckBoxListeners.
 */
package org.elsatia.componentes;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.elsatia.acao.CheckBoxEvent;
import org.elsatia.acao.CheckBoxListener;

/** Caixa de marcação que guarda um valor para marcada e outro para desmarcada (ex.: "S"/"N"). */
public class JCheckBoxPad extends JCheckBox {

	private static final long serialVersionUID = 1L;

	private final String vlrMarcado;

	private final String vlrDesmarcado;

	private final List<CheckBoxListener> ouvintes = new ArrayList<CheckBoxListener>();

	public JCheckBoxPad( String texto, String vlrMarcado, String vlrDesmarcado ) {
		super( texto );
		this.vlrMarcado = vlrMarcado;
		this.vlrDesmarcado = vlrDesmarcado;
		addItemListener( e -> {
			if ( e.getStateChange() == ItemEvent.SELECTED || e.getStateChange() == ItemEvent.DESELECTED ) {
				CheckBoxEvent evt = new CheckBoxEvent( this );
				// Iterating over a copy lets a listener add listeners while it is being notified.
				for ( CheckBoxListener l : new ArrayList<CheckBoxListener>( ouvintes ) ) {
					l.valorAlterado( evt );
				}
			}
		} );
	}

	public String getVlrString() {
		return isSelected() ? vlrMarcado : vlrDesmarcado;
	}

	public void setVlrString( String val ) {
		// Both sides are trimmed before comparing, so " S " checks the box; null or any other
		// value unchecks it.
		setSelected( val != null && vlrMarcado.trim().equals( val.trim() ) );
	}

	public void addCheckBoxListener( CheckBoxListener l ) {
		ouvintes.add( l );
	}
}
