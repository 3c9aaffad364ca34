package org.elsatia.acao;

import java.util.EventObject;

import org.elsatia.componentes.JRadioGroup;

/** Evento de mudança de valor de um JRadioGroup. */
public class RadioGroupEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Unlike the other events, it has no typed getter; use getSource and cast.
	 */
	public RadioGroupEvent( JRadioGroup<?, ?> rg ) {
		super( rg );
	}
}
