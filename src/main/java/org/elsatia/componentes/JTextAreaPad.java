/*
 * A text area whose length limit is fixed at construction and enforced by JTextFieldPad.Filtro
 * with no character restriction; the no-argument constructor passes 0. Its value is the untrimmed
 * text. The stored ListaCampos is only kept and returned here.
 */
package org.elsatia.componentes;

import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;

/** Área de texto ligável a uma coluna, com tamanho máximo (0 = sem limite). */
public class JTextAreaPad extends JTextArea {

	private static final long serialVersionUID = 1L;

	private ListaCampos lcCampos = null;

	public JTextAreaPad() {
		this( 0 );
	}

	public JTextAreaPad( int tam ) {
		super();
		( (AbstractDocument) getDocument() ).setDocumentFilter( new JTextFieldPad.Filtro( () -> tam, null ) );
	}

	public String getVlrString() {
		return getText();
	}

	public void setVlrString( String val ) {
		setText( val == null ? "" : val );
	}

	public void setListaCampos( ListaCampos lc ) {
		lcCampos = lc;
	}

	public ListaCampos getListaCampos() {
		return lcCampos;
	}
}
