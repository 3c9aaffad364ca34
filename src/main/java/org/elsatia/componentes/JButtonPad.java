package org.elsatia.componentes;

import javax.swing.Icon;
import javax.swing.JButton;

/** Botão padrão das telas, com ícone e texto opcional. */
public class JButtonPad extends JButton {

	private static final long serialVersionUID = 1L;

	public JButtonPad( Icon icone ) {
		super( icone );
	}

	/**
	 * As in JButton, either argument may be null.
	 */
	public JButtonPad( String texto, Icon icone ) {
		super( texto, icone );
	}
}
