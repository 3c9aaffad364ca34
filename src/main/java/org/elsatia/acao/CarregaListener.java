package org.elsatia.acao;

import java.util.EventListener;

/** Ouvinte da carga de registros de uma ListaCampos. */
public interface CarregaListener extends EventListener {

	/**
	 * The event passed here carries the ok flag that cancela clears.
	 */
	void beforeCarrega( CarregaEvent cevt );

	void afterCarrega( CarregaEvent cevt );
}
