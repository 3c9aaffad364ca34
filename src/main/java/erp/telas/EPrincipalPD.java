/*
 * Desktop pane that paints an optional background picture stretched to its size, plus a row of
 * pictures aligned right along its bottom edge; names for which Icone.novo returns null are
 * skipped.
 */
package erp.telas;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;

import org.elsatia.bmps.Icone;

/** Desktop of the main window: the background picture filling it and the other pictures in its lower right corner. */
public class EPrincipalPD extends JDesktopPane {

	private static final long serialVersionUID = 1L;

	private final ImageIcon icFundo;

	private final ArrayList<ImageIcon> icImagens = new ArrayList<ImageIcon>();

	public EPrincipalPD( Color cor, String sFundo, String... sImagens ) {
		setBackground( cor == null ? new Color( 230, 230, 230 ) : cor );
		icFundo = Icone.novo( sFundo );
		for ( String s : sImagens ) {
			ImageIcon ic = Icone.novo( s );
			if ( ic != null ) {
				icImagens.add( ic );
			}
		}
	}

	protected void paintComponent( Graphics g ) {
		super.paintComponent( g );
		if ( icFundo != null ) {
			g.drawImage( icFundo.getImage(), 0, 0, getWidth(), getHeight(), this );
		}
		// Pictures are placed right to left with 10-pixel gaps: at width 800 with icons 100 and 50
		// wide, they start at x 690 and 630, each 10 pixels above the bottom.
		int x = getWidth() - 10;
		for ( ImageIcon ic : icImagens ) {
			x -= ic.getIconWidth();
			ic.paintIcon( this, g, x, getHeight() - ic.getIconHeight() - 10 );
			x -= 10;
		}
	}

}
