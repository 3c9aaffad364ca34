/*
 * A password field whose length limit is fixed at construction and enforced by
 * JTextFieldPad.Filtro with no character restriction; its value is read and written as a plain
 * string, and null is written as empty text.
 */
package org.elsatia.componentes;

import javax.swing.JPasswordField;
import javax.swing.text.AbstractDocument;

/** Campo de senha ligável a uma coluna, com tamanho máximo. */
public class JPasswordFieldPad extends JPasswordField {

	private static final long serialVersionUID = 1L;

	public JPasswordFieldPad( int tam ) {
		super();
		( (AbstractDocument) getDocument() ).setDocumentFilter( new JTextFieldPad.Filtro( () -> tam, null ) );
	}

	public String getVlrString() {
		return new String( getPassword() );
	}

	public void setVlrString( String val ) {
		setText( val == null ? "" : val );
	}
}
