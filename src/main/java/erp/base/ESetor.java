/*
 * Maintains the sector register in VDSETOR through the inherited single-table form. It also builds
 * a standalone combo of the branch's sectors for other screens. The form binds a code field as the
 * primary key plus a description, and exec loads a given sector once the form is built.
 * montaComboSetor needs only an open connection and reads the company and branch from Aplicativo.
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

/** Cadastro de setores (VDSETOR) e o combo de setores das ordens de servico. */
public class ESetor extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodSetor = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDescSetor = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );

	public ESetor() {
		super();
		setTitulo( "Cadastro de Setores" );
		setAtribos( 50, 50, 400, 130 );
		adicCampo( txtCodSetor, 7, 20, 80, 20, "CodSetor", "Cód.Setor", ListaCampos.DB_PK, true );
		adicCampo( txtDescSetor, 90, 20, 280, 20, "DescSetor", "Descrição do Setor", ListaCampos.DB_SI, true );
		setListaCampos( true, "SETOR", "VD" );
	}

	/**
	 * Zero or negative codes leave the form empty, as for a new record. Otherwise the code goes
	 * into the key field and the row is loaded.
	 */
	public void exec( int iCodSetor ) {
		if ( iCodSetor > 0 ) {
			txtCodSetor.setVlrInteger( iCodSetor );
			lcCampos.carregaDados();
		}
	}

	/** Combo com os setores da filial; o item 0 ("Selecione um Setor", código 0) não é setor. */
	public static JComboBoxPad montaComboSetor( Connection con ) {
		Vector<String> vDesc = new Vector<String>();
		Vector<Integer> vCod = new Vector<Integer>();
		// The placeholder goes first, so index 0 carries code 0 and real sectors start at index 1,
		// sorted by description. On a query error the combo holds only this entry.
		vCod.addElement( 0 );
		vDesc.addElement( "Selecione um Setor" );
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODSETOR, DESCSETOR FROM VDSETOR WHERE CODEMP=? AND CODFILIAL=? ORDER BY 2" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				vCod.addElement( rs.getInt( 1 ) );
				vDesc.addElement( rs.getString( 2 ).trim() );
			}
			rs.close();
			ps.close();
			// Commit only when auto-commit is off, which ends the read transaction.
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar Setores!\n" + err.getMessage(), true, con, err );
		}
		return new JComboBoxPad( vDesc, vCod, JTextFieldPad.TP_INTEGER, 8, 0 );
	}
}
