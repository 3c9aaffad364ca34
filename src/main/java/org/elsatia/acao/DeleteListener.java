package org.elsatia.acao;

import java.util.EventListener;

/** Ouvinte da exclusão de registros de uma ListaCampos. */
public interface DeleteListener extends EventListener {

	/**
	 * Called before the deletion; the listener may call cancela on the event.
	 */
	void beforeDelete( DeleteEvent devt );

	void afterDelete( DeleteEvent devt );
}
