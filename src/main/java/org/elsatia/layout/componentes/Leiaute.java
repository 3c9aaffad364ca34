package org.elsatia.layout.componentes;

import java.sql.ResultSet;

import org.elsatia.componentes.ImprimeOS;

/** Leiaute de impressão em modo texto: monta no ImprimeOS o documento das linhas de rs (e de rsRec). */
public abstract class Leiaute {

	/**
	 * Each subclass lays out one document, and the caller passes both result sets in.
	 */
	public abstract boolean imprimir( ResultSet rs, ResultSet rsRec, ImprimeOS imp );

}
