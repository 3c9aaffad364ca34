/*
 * Lays out one radio button per label in a grid and puts them all in one ButtonGroup, so at most
 * one is selected. Each button's index ties it to the value at the same index in the values
 * vector. A selection reaches every registered RadioGroupListener through one item listener per
 * button. The first button starts selected. getVlrString and setVlrString translate between the
 * selection and that positional value.
 */
package org.elsatia.componentes;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.elsatia.acao.RadioGroupEvent;
import org.elsatia.acao.RadioGroupListener;

/** Grupo de botões de opção em grade: mostra rótulos e guarda o valor da mesma posição. */
public class JRadioGroup<L, V> extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Vector<V> valores;

	private final List<JRadioButton> botoes = new ArrayList<JRadioButton>();

	private final List<RadioGroupListener> ouvintes = new ArrayList<RadioGroupListener>();

	public JRadioGroup( int linhas, int colunas, Vector<L> labels, Vector<V> valores ) {
		super( new GridLayout( linhas, colunas ) );
		this.valores = valores;
		setBorder( BorderFactory.createEtchedBorder() );
		ButtonGroup grupo = new ButtonGroup();
		for ( L lab : labels ) {
			JRadioButton rb = new JRadioButton( String.valueOf( lab ) );
			grupo.add( rb );
			botoes.add( rb );
			add( rb );
			// Only SELECTED events notify, so a change of choice fires once, for the new button
			// and not for the one deselected. Selections made in code by setVlrString or limpa
			// also notify. The copy lets a listener register others during the callback.
			rb.addItemListener( e -> {
				if ( e.getStateChange() == ItemEvent.SELECTED ) {
					RadioGroupEvent evt = new RadioGroupEvent( this );
					for ( RadioGroupListener l : new ArrayList<RadioGroupListener>( ouvintes ) ) {
						l.valorAlterado( evt );
					}
				}
			} );
		}
		if ( !botoes.isEmpty() ) {
			botoes.get( 0 ).setSelected( true );
		}
	}

	public String getVlrString() {
		for ( int i = 0; i < botoes.size(); i++ ) {
			if ( botoes.get( i ).isSelected() ) {
				// A label with no value at its index, or with a null value, reads as an empty
				// string.
				return i < valores.size() && valores.get( i ) != null ? String.valueOf( valores.get( i ) ) : "";
			}
		}
		return "";
	}

	public void setVlrString( String val ) {
		String v = val == null ? "" : val.trim();
		// Values are compared as trimmed text, and the loop stops at the shorter of buttons and
		// values. With no match, for example "X" against "A" and "B", the current selection is
		// kept.
		for ( int i = 0; i < botoes.size() && i < valores.size(); i++ ) {
			if ( v.equals( String.valueOf( valores.get( i ) ).trim() ) ) {
				botoes.get( i ).setSelected( true );
				return;
			}
		}
	}

	void limpa() {
		if ( !botoes.isEmpty() ) {
			botoes.get( 0 ).setSelected( true );
		}
	}

	public void setEditable( boolean b ) {
		for ( JRadioButton rb : botoes ) {
			rb.setEnabled( b );
		}
	}

	public void addRadioGroupListener( RadioGroupListener l ) {
		ouvintes.add( l );
	}

	/** Avisa quando o usuário escolhe uma opção. */
	void addAlteracao( ActionListener al ) {
		for ( JRadioButton rb : botoes ) {
			rb.addActionListener( al );
		}
	}
}
