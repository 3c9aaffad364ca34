package org.elsatia.acao;

import java.util.EventObject;

import org.elsatia.componentes.JCheckBoxPad;

/** Evento de mudança de valor de um JCheckBoxPad. */
public class CheckBoxEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public CheckBoxEvent( JCheckBoxPad cb ) {
		super( cb );
	}

	/**
	 * The source is always the JCheckBoxPad given to the constructor, so the cast holds.
	 */
	public JCheckBoxPad getCheckBox() {
		return (JCheckBoxPad) getSource();
	}
}
