package erp.telas;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Diálogo para editar um texto de observação; OK diz se o texto deve ser gravado. */
public class TObservacao extends FFDialogo {

	private static final long serialVersionUID = 1L;

	private final JTextArea txaObs = new JTextArea();

	public TObservacao( String sTitulo, String sTexto ) {
		setTitulo( sTitulo );
		setAtribos( 450, 300 );
		txaObs.setLineWrap( true );
		txaObs.setWrapStyleWord( true );
		txaObs.setText( sTexto );
		// Added at CENTER, the text area takes the place of FFDialogo's fields panel in the
		// layout.
		c.add( new JScrollPane( txaObs ), BorderLayout.CENTER );
	}

	/**
	 * Returns the edited text whatever OK is, so check OK before saving.
	 */
	public String getTexto() {
		return txaObs.getText();
	}

}
