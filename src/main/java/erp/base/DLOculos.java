package erp.base;

import java.sql.Connection;

import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldPad;

/** Cadastro rápido de óculos (EQOCULOS), aberto pela ordem de serviço, e o combo de óculos. */
public class DLOculos extends DLCadastroRapido {

	private static final long serialVersionUID = 1L;

	public DLOculos() {
		super( "Cadastro de óculos", new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 ), "CodOcul", "Cód.óculos", new JTextFieldPad( JTextFieldPad.TP_STRING, 100, 0 ), "DescOcul",
				"Descrição dos óculos", "OCULOS", true );
	}

	public static JComboBoxPad montaComboOculos( Connection con ) {
		// Glasses of the current company and branch, ordered by description (column 2).
		return EAparelho.montaCombo( con, "SELECT CODOCUL, DESCOCUL FROM EQOCULOS WHERE CODEMP=? AND CODFILIAL=? ORDER BY 2", null, "Óculos" );
	}
}
