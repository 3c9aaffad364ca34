/*
 * Image panel that keeps the raw bytes and the decoded Image side by side. The byte-array
 * setVlrBytes is the single path that updates both and repaints, and the stream overload, limpa
 * and file selection all go through it. A double click while enabled opens a file chooser, and any
 * file larger than iTamMax bytes is refused.
 */
package org.elsatia.componentes;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** Painel que mostra uma imagem guardada em bytes (campo blob); duplo clique escolhe outra de um arquivo. */
public class PainelImagem extends JPanel {

	private static final long serialVersionUID = 1L;

	private final int iTamMax;

	private byte[] bytes = null;

	private Image imagem = null;

	public PainelImagem( int iTamMax ) {
		this.iTamMax = iTamMax;
		addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				if ( mevt.getClickCount() == 2 && isEnabled() ) {
					escolheArquivo();
				}
			}
		} );
	}

	private void escolheArquivo() {
		JFileChooser fc = new JFileChooser();
		if ( fc.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION ) {
			return;
		}
		try {
			byte[] b = Files.readAllBytes( fc.getSelectedFile().toPath() );
			// On an oversized file, for example 60000 bytes against a limit of 50000, the current
			// image stays unchanged.
			if ( b.length > iTamMax ) {
				JOptionPane.showMessageDialog( this, "A imagem excede o tamanho máximo de " + iTamMax + " bytes!" );
				return;
			}
			setVlrBytes( b );
		}
		catch ( IOException err ) {
			JOptionPane.showMessageDialog( this, "Não foi possível ler a imagem!\n" + err.getMessage() );
		}
	}

	public void setVlrBytes( InputStream is ) {
		try {
			// A null stream clears the panel, and so does a read error, through the catch below.
			setVlrBytes( is == null ? null : is.readAllBytes() );
		}
		catch ( IOException err ) {
			err.printStackTrace();
			setVlrBytes( (byte[]) null );
		}
	}

	public void setVlrBytes( byte[] b ) {
		bytes = b;
		// The image is cleared before decoding, so bytes that ImageIO cannot decode leave no stale
		// picture. Those bytes are still kept and returned by getVlrBytes.
		imagem = null;
		if ( b != null && b.length > 0 ) {
			try {
				imagem = ImageIO.read( new ByteArrayInputStream( b ) );
			}
			catch ( IOException err ) {
				err.printStackTrace();
			}
		}
		repaint();
	}

	public byte[] getVlrBytes() {
		return bytes;
	}

	public void limpa() {
		setVlrBytes( (byte[]) null );
	}

	protected void paintComponent( Graphics g ) {
		super.paintComponent( g );
		if ( imagem != null ) {
			// The image is stretched to the panel's full size without keeping its aspect ratio.
			g.drawImage( imagem, 0, 0, getWidth(), getHeight(), this );
		}
	}

}
