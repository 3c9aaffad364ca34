/*
 * Passes the ListaCampos whose record is being inserted to each InsertListener, and lets a
 * listener veto the insert through cancela.
 */
package org.elsatia.acao;

import java.util.EventObject;

import org.elsatia.componentes.ListaCampos;

/** Evento de inclusão de um registro numa ListaCampos. */
public class InsertEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts true, and cancela is the only method here that sets it false.
	 */
	public boolean ok = true;

	public InsertEvent( ListaCampos lc ) {
		super( lc );
	}

	public ListaCampos getListaCampos() {
		return (ListaCampos) getSource();
	}

	public void cancela() {
		ok = false;
	}
}
