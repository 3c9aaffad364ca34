package org.elsatia.componentes;

/** Campo de descrição de uma chave estrangeira: mostra o que a tabela externa carrega, sem edição. */
public class JTextFieldFK extends JTextFieldPad {

	private static final long serialVersionUID = 1L;

	public JTextFieldFK( int tipo, int tam, int dec ) {
		super( tipo, tam, dec );
		setEditable( false );
		setFocusable( false );
	}

	/**
	 * Editing and focus change together, so an inactive description field is skipped when tabbing.
	 */
	public void setAtivo( boolean b ) {
		setEditable( b );
		setFocusable( b );
	}
}
