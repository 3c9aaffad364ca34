/*
 * A JLabel whose constructors each pass their arguments unchanged to the matching JLabel
 * constructor; it adds no fields or behaviour of its own.
 */
package org.elsatia.componentes;

import javax.swing.Icon;
import javax.swing.JLabel;

/** Rótulo padrão das telas. */
public class JLabelPad extends JLabel {

	private static final long serialVersionUID = 1L;

	public JLabelPad() {
		super();
	}

	public JLabelPad( Icon icone ) {
		super( icone );
	}

	public JLabelPad( String texto ) {
		super( texto );
	}

	public JLabelPad( String texto, int alinhamento ) {
		super( texto, alinhamento );
	}

	public JLabelPad( String texto, Icon icone, int alinhamento ) {
		super( texto, icone, alinhamento );
	}
}
