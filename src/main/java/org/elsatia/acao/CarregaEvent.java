/*
 * Passes the ListaCampos whose record is being loaded to each CarregaListener, and lets a listener
 * veto the load through cancela.
 */
package org.elsatia.acao;

import java.util.EventObject;

import org.elsatia.componentes.ListaCampos;

/** Evento de carga de um registro numa ListaCampos. */
public class CarregaEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts true, and cancela is the only method here that sets it false.
	 */
	public boolean ok = true;

	public CarregaEvent( ListaCampos lc ) {
		super( lc );
	}

	public ListaCampos getListaCampos() {
		return (ListaCampos) getSource();
	}

	public void cancela() {
		ok = false;
	}
}
