package org.elsatia.acao;

import java.util.EventObject;

import org.elsatia.componentes.JComboBoxPad;

/** Evento de mudança de valor de um JComboBoxPad. */
public class JComboBoxEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public JComboBoxEvent( JComboBoxPad cb ) {
		super( cb );
	}

	/**
	 * The source is always the JComboBoxPad given to the constructor, so the cast holds.
	 */
	public JComboBoxPad getComboBoxPad() {
		return (JComboBoxPad) getSource();
	}
}
