package org.elsatia.acao;

import java.util.EventListener;

/** Ouvinte da gravação de registros de uma ListaCampos. */
public interface PostListener extends EventListener {

	/**
	 * Called before the post; the listener may call cancela on the event.
	 */
	void beforePost( PostEvent pevt );

	void afterPost( PostEvent pevt );
}
