/*
 * Dialog where the user types a financial institution code, or searches for one with F2, and sees
 * its description. The caller fills the field with setValores and reads the chosen code back with
 * getValores.
 */
package erp.financeiro;

import erp.telas.FFDialogo;

import java.sql.Connection;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Troca a instituição financeira (FNINSTFINANC) de um meio de pagamento da venda. */
public class DLAltInstFinanc extends FFDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodInst = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescInst = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private ListaCampos lcInst = new ListaCampos( this, "IF" );

	public DLAltInstFinanc( Connection cn ) {
		setConexao( cn );
		setTitulo( "Instituição financeira" );
		setAtribos( 420, 150 );
		lcInst.add( new GuardaCampo( txtCodInst, "CodInst", "Cód.Inst.", ListaCampos.DB_PK, false ) );
		lcInst.add( new GuardaCampo( txtDescInst, "DescInst", "Descrição da instituição financeira", ListaCampos.DB_SI, false ) );
		lcInst.montaSql( false, "INSTFINANC", "FN" );
		lcInst.setQueryCommit( false );
		lcInst.setReadOnly( true );
		// Linking the code field to lcInst makes a typed code look up its description through that
		// list.
		txtCodInst.setTabelaExterna( lcInst );
		lcInst.setConexao( cn );
		JPanelPad pin = new JPanelPad( 400, 80 );
		c.add( pin );
		setPainel( pin );
		adic( new JLabelPad( "Cód.Inst." ), 7, 0, 80, 20 );
		adic( txtCodInst, 7, 20, 80, 20 );
		adic( new JLabelPad( "Instituição financeira (F2 pesquisa)" ), 90, 0, 290, 20 );
		adic( txtDescInst, 90, 20, 290, 20 );
		setPrimeiroFoco( txtCodInst );
	}

	public void setValores( Integer iCodInst ) {
		// A null code is shown as 0; carregaDados then loads the description for whatever code is
		// in the field.
		txtCodInst.setVlrInteger( iCodInst == null ? 0 : iCodInst );
		lcInst.carregaDados();
	}

	public int getValores() {
		// Returns the code now in the field, which the user may have changed since setValores.
		return txtCodInst.getVlrInteger();
	}
}
