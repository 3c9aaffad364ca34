package erp.base;

import org.elsatia.componentes.JTextFieldPad;

/** Cadastro rápido de modelos (EQMODELO), aberto pela ordem de serviço. */
public class DLModelo extends DLCadastroRapido {

	private static final long serialVersionUID = 1L;

	public DLModelo() {
		// Integer key of up to 8 digits; description of up to 80 characters.
		super( "Cadastro de modelo", new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 ), "CodMod", "Cód.mod.", new JTextFieldPad( JTextFieldPad.TP_STRING, 80, 0 ), "DescMod",
				"Descrição do modelo", "MODELO", true );
	}
}
