package erp.base;

import org.elsatia.componentes.JTextFieldPad;

/** Cadastro rápido de aparelhos (EQAPARELHO), aberto pela ordem de serviço. */
public class DLAparelho extends DLCadastroRapido {

	private static final long serialVersionUID = 1L;

	public DLAparelho() {
		// bAuto is true: the code is numbered on insert and the cursor starts on the description.
		super( "Cadastro de aparelho", new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 ), "CodApar", "Cód.apar.", new JTextFieldPad( JTextFieldPad.TP_STRING, 100, 0 ), "DescApar",
				"Descrição do aparelho", "APARELHO", true );
	}
}
