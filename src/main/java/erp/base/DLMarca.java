package erp.base;

import org.elsatia.componentes.JTextFieldPad;

/** Cadastro rápido de marcas (EQMARCA), aberto pela ordem de serviço. */
public class DLMarca extends DLCadastroRapido {

	private static final long serialVersionUID = 1L;

	public DLMarca() {
		// The key is text of up to 6 characters, and the last flag is false, unlike models and
		// glasses.
		super( "Cadastro de marca", new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 ), "CodMarca", "Cód.marca", new JTextFieldPad( JTextFieldPad.TP_STRING, 40, 0 ), "DescMarca",
				"Descrição da marca", "MARCA", false );
	}
}
