package org.elsatia.acao;

/** Rotina a executar, passada a quem a executa (por exemplo ProcessoSec). */
public interface Processo {

	/**
	 * Takes no arguments and returns nothing, so the implementation must capture whatever it
	 * needs.
	 */
	void run();
}
