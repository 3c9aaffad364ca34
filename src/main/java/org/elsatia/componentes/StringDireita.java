package org.elsatia.componentes;

/** Texto que a Tabela mostra alinhado à direita. */
public class StringDireita {

	private final String sTexto;

	public StringDireita( String sTexto ) {
		// A null text becomes empty, so toString never returns null.
		this.sTexto = sTexto == null ? "" : sTexto;
	}

	public String toString() {
		return sTexto;
	}

}
