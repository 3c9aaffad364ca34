package org.elsatia.bmps;

import java.net.URL;

import javax.swing.ImageIcon;

/** Images of the screens, read by name from this package's folder on the classpath. */
public class Icone {

	public static ImageIcon novo( String sNome ) {
		URL url = Icone.class.getResource( sNome );
		// A missing image is logged and gives null, so callers must accept a null icon.
		if ( url == null ) {
			System.err.println( "Imagem não encontrada: org/elsatia/bmps/" + sNome );
			return null;
		}
		return new ImageIcon( url );
	}

}
