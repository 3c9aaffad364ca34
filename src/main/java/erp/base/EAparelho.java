/*
 * Maintains EQAPARELHO records (code and description). montaCombo turns a two-column query,
 * filtered by empresa, filial and an optional client, into an integer-valued combo;
 * montaComboAparelho calls it without a client.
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

/** Cadastro de aparelhos (EQAPARELHO) e o combo de aparelhos das ordens de serviço. */
public class EAparelho extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodApar = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDescApar = new JTextFieldPad( JTextFieldPad.TP_STRING, 100, 0 );

	public EAparelho() {
		super();
		setTitulo( "Cadastro de Aparelhos" );
		setAtribos( 50, 50, 430, 130 );
		adicCampo( txtCodApar, 7, 20, 80, 20, "CodApar", "Cód.apar.", ListaCampos.DB_PK, true );
		adicCampo( txtDescApar, 90, 20, 310, 20, "DescApar", "Descrição do aparelho", ListaCampos.DB_SI, true );
		setListaCampos( true, "APARELHO", "EQ" );
	}

	public static JComboBoxPad montaComboAparelho( Connection con ) {
		return montaCombo( con, "SELECT CODAPAR, DESCAPAR FROM EQAPARELHO WHERE CODEMP=? AND CODFILIAL=? ORDER BY 2", null, "Aparelhos" );
	}

	/** Combo de código inteiro (coluna 1) e rótulo (coluna 2, data formatada) da consulta por empresa, filial e, se dado, cliente. */
	static JComboBoxPad montaCombo( Connection con, String sSQL, Integer iCodCli, String sNome ) {
		Vector<String> vDesc = new Vector<String>();
		Vector<Integer> vCod = new Vector<Integer>();
		try {
			PreparedStatement ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			// The third placeholder is bound only when a client is given, so the SQL must have
			// three placeholders exactly when iCodCli is not null.
			if ( iCodCli != null ) ps.setInt( 3, iCodCli );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				vCod.addElement( rs.getInt( 1 ) );
				Object o = rs.getObject( 2 );
				// Date labels are formatted, null labels become empty, and others are trimmed.
				vDesc.addElement( o instanceof java.util.Date ? Funcoes.sqlDateToStrDate( (java.util.Date) o ) : o == null ? "" : o.toString().trim() );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			// On error the combo is still built, from whatever rows were read before the failure.
			Funcoes.mensagemErro( null, "Erro ao buscar " + sNome + "!\n" + err.getMessage(), true, con, err );
		}
		// Labels and codes are parallel vectors in query order, so entry n of one matches entry n
		// of the other.
		return new JComboBoxPad( vDesc, vCod, JComboBoxPad.TP_INTEGER, 8, 0 );
	}
}
