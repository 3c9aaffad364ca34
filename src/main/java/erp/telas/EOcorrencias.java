/*
 * Resizable internal frame that lists Aplicativo.ocorrencias in a scrolling list, opened scrolled
 * to its end.
 */
package erp.telas;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JScrollPane;

/** "Últimas ocorrências": the occurrences recorded by Aplicativo.setOcorr in this session, newest last. */
public class EOcorrencias extends EFilho {

	private static final long serialVersionUID = 1L;

	private final JList<String> lsOcorr = new JList<String>( Aplicativo.ocorrencias );

	public EOcorrencias() {
		super( true );
		setTitulo( "Últimas ocorrências" );
		setAtribos( 20, 20, 700, 400 );
		pnCliente.add( new JScrollPane( lsOcorr ), BorderLayout.CENTER );
		adicBotaoSair();
		// Skipped on an empty list, which has no last index to scroll to.
		if ( Aplicativo.ocorrencias.size() > 0 ) {
			lsOcorr.ensureIndexIsVisible( Aplicativo.ocorrencias.size() - 1 );
		}
	}

}
