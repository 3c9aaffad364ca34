/*
 * Maintains the EQMODELO records (code and description). montaComboModelo builds a combo of models
 * through EAparelho.montaCombo.
 */
package erp.base;

import erp.telas.EDados;

import java.sql.Connection;

import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cadastro de modelos (EQMODELO) e o combo de modelos das ordens de serviço. */
public class EModelo extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodMod = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDescMod = new JTextFieldPad( JTextFieldPad.TP_STRING, 80, 0 );

	public EModelo() {
		super();
		setTitulo( "Cadastro de Modelos" );
		setAtribos( 50, 50, 430, 130 );
		// CodMod is the primary key. Both fields are marked true in their last argument.
		adicCampo( txtCodMod, 7, 20, 80, 20, "CodMod", "Cód.mod.", ListaCampos.DB_PK, true );
		adicCampo( txtDescMod, 90, 20, 310, 20, "DescMod", "Descrição do modelo", ListaCampos.DB_SI, true );
		setListaCampos( true, "MODELO", "EQ" );
	}

	public static JComboBoxPad montaComboModelo( Connection con ) {
		// ORDER BY 2 sorts by the second selected column, so models appear alphabetically by
		// description.
		return EAparelho.montaCombo( con, "SELECT CODMOD, DESCMOD FROM EQMODELO WHERE CODEMP=? AND CODFILIAL=? ORDER BY 2", null, "Modelos" );
	}
}
