package org.elsatia.acao;

import java.util.EventListener;

/** Ouvinte da mudança de valor de um JRadioGroup. */
public interface RadioGroupListener extends EventListener {

	/**
	 * Receives only the event, so read the new value from the group itself.
	 */
	void valorAlterado( RadioGroupEvent evt );
}
