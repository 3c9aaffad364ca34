package org.elsatia.componentes;

import javax.swing.JTabbedPane;

/** Painel de abas padrão das telas. */
public class JTabbedPanePad extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	/**
	 * Adds no behaviour; it only gives the screens a common tab type.
	 */
	public JTabbedPanePad() {
		super();
	}
}
