package br.com.torsalio.modulos.gre;

/** Venda de sorveteria: nomes dos sabores (SABOR01..SABOR35) e das caldas (CALDA01..CALDA10) dos itens da venda. */
public class EVendaSor {

	public static String[] Sabores = nomes( "Sabor", 35 );

	public static String[] Caldas = nomes( "Calda", 10 );

	private static String[] nomes( String sPrefixo, int iQtd ) {
		String[] sRet = new String[ iQtd ];
		for ( int i = 0; i < iQtd; i++ ) {
			// This pads the number to two digits: i = 0 gives "Sabor 01" and i = 9 gives "Sabor
			// 10".
			sRet[ i ] = sPrefixo + " " + ( i < 9 ? "0" : "" ) + ( i + 1 );
		}
		return sRet;
	}

}
