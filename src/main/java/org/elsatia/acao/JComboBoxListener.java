package org.elsatia.acao;

import java.util.EventListener;

/** Ouvinte da mudança de valor de um JComboBoxPad. */
public interface JComboBoxListener extends EventListener {

	/**
	 * Called only when an item becomes selected, including programmatic changes; deselection is
	 * not reported.
	 */
	void valorAlterado( JComboBoxEvent evt );
}
