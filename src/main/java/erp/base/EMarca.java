/*
 * Maintains the brand table through the generic data screen and builds the brand combo used by
 * other screens. The constructor registers the code as the primary key and the description as a
 * second field, then binds both to EQMARCA. montaComboMarca is static and needs no screen: it
 * reads the brands of the table's master branch straight through the connection it is given.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cadastro de marcas (EQMARCA) e o combo de marcas das ordens de servico. */
public class EMarca extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodMarca = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );

	private JTextFieldPad txtDescMarca = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );

	public EMarca() {
		super();
		setTitulo( "Cadastro de Marcas" );
		setAtribos( 50, 50, 400, 130 );
		// The code is a 6-character text key, so the combo later carries it as a string value, not
		// a number.
		adicCampo( txtCodMarca, 7, 20, 80, 20, "CodMarca", "Cód.Marca", ListaCampos.DB_PK, true );
		adicCampo( txtDescMarca, 90, 20, 280, 20, "DescMarca", "Descrição da Marca", ListaCampos.DB_SI, true );
		setListaCampos( false, "MARCA", "EQ" );
	}

	/** Combo com as marcas da filial mestre da tabela (valor: código da marca). */
	public static JComboBoxPad montaComboMarca( Connection con ) {
		Vector<String> vDesc = new Vector<String>();
		Vector<String> vCod = new Vector<String>();
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODMARCA, DESCMARCA FROM EQMARCA WHERE CODEMP=? AND CODFILIAL=? ORDER BY 2" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQMARCA" ) );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				// Both columns are trimmed so that padded CHAR values leave no trailing spaces in
				// the combo's labels or values.
				vCod.addElement( rs.getString( 1 ).trim() );
				vDesc.addElement( rs.getString( 2 ).trim() );
			}
			rs.close();
			ps.close();
			// Ends the read transaction when the connection is not in auto-commit mode.
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar Marcas!\n" + err.getMessage(), true, con, err );
		}
		// With no rows, or after an error, the combo is built from empty vectors. Descriptions are
		// what the user sees, in description order from ORDER BY 2, and the code at the same index
		// is the value.
		return new JComboBoxPad( vDesc, vCod, JComboBoxPad.TP_STRING, 10, 0 );
	}
}
