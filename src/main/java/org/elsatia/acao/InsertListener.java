package org.elsatia.acao;

import java.util.EventListener;

/** Ouvinte da inclusão de registros de uma ListaCampos. */
public interface InsertListener extends EventListener {

	/**
	 * Called before the insertion; the listener may call cancela on the event.
	 */
	void beforeInsert( InsertEvent ievt );

	void afterInsert( InsertEvent ievt );
}
