/*
 * Passes the ListaCampos whose record is being deleted to each DeleteListener, and lets a listener
 * veto the delete through cancela.
 */
package org.elsatia.acao;

import java.util.EventObject;

import org.elsatia.componentes.ListaCampos;

/** Evento de exclusão de um registro numa ListaCampos. */
public class DeleteEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts true, and cancela is the only method here that sets it false.
	 */
	public boolean ok = true;

	public DeleteEvent( ListaCampos lc ) {
		super( lc );
	}

	public ListaCampos getListaCampos() {
		return (ListaCampos) getSource();
	}

	public void cancela() {
		ok = false;
	}
}
