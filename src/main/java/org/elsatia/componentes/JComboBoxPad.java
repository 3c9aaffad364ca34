/*
 * Shows labels in a combo and returns the value stored at the same index in a parallel vector. The
 * bAjustando flag is set while the program changes the selection, so that GuardaCampo ignores
 * those changes. The JComboBoxListeners, however, are notified on every selection.
 */
package org.elsatia.componentes;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;

import org.elsatia.acao.JComboBoxEvent;
import org.elsatia.acao.JComboBoxListener;

/** Lista de escolha: mostra rótulos e guarda o valor da mesma posição no vetor de valores. */
public class JComboBoxPad extends JComboBox<String> {

	private static final long serialVersionUID = 1L;

	public static final int TP_STRING = JTextFieldPad.TP_STRING;

	public static final int TP_INTEGER = JTextFieldPad.TP_INTEGER;

	private final int tipo;

	/**
	 * Values are matched to items by index only, so labels and values should be in the same order.
	 */
	private Vector<?> valores = new Vector<Object>();

	private ListaCampos lcCampos = null;

	/** Ligado enquanto o valor é mudado pelo programa, não pelo usuário. */
	boolean bAjustando = false;

	private final List<JComboBoxListener> ouvintes = new ArrayList<JComboBoxListener>();

	public JComboBoxPad( Vector<String> labels, Vector<?> valores, int tipo, int tam, int dec ) {
		super();
		this.tipo = tipo;
		setItens( labels, valores );
		addItemListener( e -> {
			if ( e.getStateChange() == ItemEvent.SELECTED ) {
				JComboBoxEvent evt = new JComboBoxEvent( this );
				// This fires on every selection, including selections made while bAjustando is
				// set.
				for ( JComboBoxListener l : new ArrayList<JComboBoxListener>( ouvintes ) ) {
					l.valorAlterado( evt );
				}
			}
		} );
	}

	public void setItens( Vector<String> labels, Vector<?> valores ) {
		bAjustando = true;
		try {
			removeAllItems();
			// A null values vector becomes empty, and then getVlrString returns "" for every item.
			this.valores = valores == null ? new Vector<Object>() : valores;
			if ( labels != null ) {
				for ( String s : labels ) {
					addItem( s );
				}
			}
		}
		finally {
			bAjustando = false;
		}
	}

	int getTipo() {
		return tipo;
	}

	public String getVlrString() {
		int i = getSelectedIndex();
		// An index with no matching value gives "": with three labels and two values, selecting
		// the third item yields "".
		return i < 0 || i >= valores.size() || valores.get( i ) == null ? "" : String.valueOf( valores.get( i ) );
	}

	public Integer getVlrInteger() {
		try {
			return Integer.valueOf( getVlrString().trim() );
		}
		catch ( NumberFormatException e ) {
			return 0;
		}
	}

	public void setVlrInteger( Integer val ) {
		setVlrString( val == null ? "" : val.toString() );
	}

	public void setVlrString( String val ) {
		String v = val == null ? "" : val.trim();
		int ind = -1;
		// The first match wins after trimming: with values [1, 2], "2" selects index 1.
		for ( int i = 0; i < valores.size() && ind < 0; i++ ) {
			if ( v.equals( String.valueOf( valores.get( i ) ).trim() ) ) {
				ind = i;
			}
		}
		bAjustando = true;
		try {
			// No match, or a match beyond the item count, clears the selection to -1.
			setSelectedIndex( ind < getItemCount() ? ind : -1 );
		}
		finally {
			bAjustando = false;
		}
	}

	void limpa() {
		bAjustando = true;
		try {
			// Clearing selects the first item rather than leaving nothing selected.
			setSelectedIndex( getItemCount() > 0 ? 0 : -1 );
		}
		finally {
			bAjustando = false;
		}
	}

	public String getText() {
		Object o = getSelectedItem();
		return o == null ? "" : o.toString();
	}

	public void setAtivo( boolean b ) {
		setEnabled( b );
	}

	public void setListaCampos( ListaCampos lc ) {
		lcCampos = lc;
	}

	public ListaCampos getListaCampos() {
		return lcCampos;
	}

	public void addComboBoxListener( JComboBoxListener l ) {
		ouvintes.add( l );
	}
}
