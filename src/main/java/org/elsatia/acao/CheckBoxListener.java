package org.elsatia.acao;

import java.util.EventListener;

/** Ouvinte da mudança de valor de um JCheckBoxPad. */
public interface CheckBoxListener extends EventListener {

	/**
	 * Called on each select and deselect, including ones made by setSelected.
	 */
	void valorAlterado( CheckBoxEvent evt );
}
