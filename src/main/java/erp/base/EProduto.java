/*
 * Edits products and services in EQPRODUTO. Two read-only lookups, lcFisc for the fiscal
 * classification and lcAlmox for the warehouse, fill the description fields from the codes typed
 * in txtCodFisc and txtCodAlmox. A combo stores one-letter type codes. exec loads a product by
 * code, and receberClassificacaoFiscal sets a fiscal code on the loaded product in edit mode.
 * setConexao passes the connection to the form and both lookups.
 */
package erp.base;

import erp.telas.EDados;

import java.sql.Connection;
import java.util.Vector;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Cadastro de produtos e serviços (EQPRODUTO). */
public class EProduto extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodProd = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDescProd = new JTextFieldPad( JTextFieldPad.TP_STRING, 100, 0 );

	private JTextFieldPad txtRefProd = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtCodBarProd = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtCodUnid = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtCodFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );

	private JTextFieldFK txtDescFisc = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JComboBoxPad cbTipoProd = null;

	private JCheckBoxPad cbAtivoProd = new JCheckBoxPad( "Ativo", "S", "N" );

	private ListaCampos lcFisc = new ListaCampos( this, "FC" );

	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );

	public EProduto() {
		super();
		setTitulo( "Cadastro de Produtos" );
		setAtribos( 50, 50, 640, 250 );

		// CodFisc is the lookup key and DescFisc is filled on load. The lookup is read-only, so it
		// only shows classifications.
		lcFisc.add( new GuardaCampo( txtCodFisc, "CodFisc", "Cód.Fiscal", ListaCampos.DB_PK, false ) );
		lcFisc.add( new GuardaCampo( txtDescFisc, "DescFisc", "Descrição da classificação fiscal", ListaCampos.DB_SI, false ) );
		lcFisc.montaSql( false, "CLFISCAL", "LF" );
		lcFisc.setQueryCommit( false );
		lcFisc.setReadOnly( true );
		// Attaching the lookup to txtCodFisc ties the code field to lcFisc.
		txtCodFisc.setTabelaExterna( lcFisc );

		// Same pattern as the fiscal lookup, keyed by CodAlmox.
		lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.Almox.", ListaCampos.DB_PK, false ) );
		lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição do almoxarifado", ListaCampos.DB_SI, false ) );
		lcAlmox.montaSql( false, "ALMOX", "EQ" );
		lcAlmox.setQueryCommit( false );
		lcAlmox.setReadOnly( true );
		txtCodAlmox.setTabelaExterna( lcAlmox );

		// Labels and values are filled in the same order, so "Produto acabado" is shown and "F" is
		// stored.
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		String[][] tipos = { { "Produto", "P" }, { "Serviço", "S" }, { "Produto acabado", "F" }, { "Matéria-prima", "M" } };
		for ( String[] t : tipos ) {
			vLabs.addElement( t[ 0 ] );
			vVals.addElement( t[ 1 ] );
		}
		// TP_STRING with size 1 matches the one-letter codes P, S, F and M.
		cbTipoProd = new JComboBoxPad( vLabs, vVals, JComboBoxPad.TP_STRING, 1, 0 );

		adicCampo( txtCodProd, 7, 20, 80, 20, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, true );
		adicCampo( txtDescProd, 90, 20, 410, 20, "DescProd", "Descrição do produto", ListaCampos.DB_SI, true );
		// The checkbox stores "S" when checked and "N" when not.
		adicDB( cbAtivoProd, 503, 20, 100, 20, "AtivoProd", "", true );
		adicCampo( txtRefProd, 7, 60, 120, 20, "RefProd", "Referência", ListaCampos.DB_SI, false );
		adicCampo( txtCodBarProd, 130, 60, 150, 20, "CodBarProd", "Código de barras", ListaCampos.DB_SI, false );
		adicDB( cbTipoProd, 283, 60, 140, 20, "TipoProd", "Tipo", true );
		adicCampo( txtCodUnid, 426, 60, 70, 20, "CodUnid", "Unidade", ListaCampos.DB_SI, false );
		adicCampo( txtPrecoBaseProd, 499, 60, 104, 20, "PrecoBaseProd", "Preço base", ListaCampos.DB_SI, false );
		// Declared as DB_FK linked to txtDescFisc, so the classification description appears
		// beside the code.
		adicCampo( txtCodFisc, 7, 100, 120, 20, "CodFisc", "Cód.Fiscal", ListaCampos.DB_FK, txtDescFisc, false );
		adicDescFK( txtDescFisc, 130, 100, 473, 20, "DescFisc", "Classificação fiscal" );
		adicCampo( txtCodAlmox, 7, 140, 120, 20, "CodAlmox", "Cód.Almox.", ListaCampos.DB_FK, txtDescAlmox, false );
		adicDescFK( txtDescAlmox, 130, 140, 473, 20, "DescAlmox", "Almoxarifado" );
		// Binds the form to table PRODUTO with prefix EQ, after all its fields have been
		// registered.
		setListaCampos( true, "PRODUTO", "EQ" );
	}

	/**
	 * Sets the key and loads that product into the form.
	 */
	public void exec( int iCodProd ) {
		txtCodProd.setVlrInteger( iCodProd );
		lcCampos.carregaDados();
	}

	/** Recebe a classificação fiscal escolhida no assistente fiscal; o produto fica em edição para gravar. */
	public void receberClassificacaoFiscal( String sCodFisc ) {
		// The record goes into edit mode before the code is written, so the new code belongs to
		// the pending change. lcFisc.carregaDados then fills the description for that code.
		lcCampos.edit();
		txtCodFisc.setVlrString( sCodFisc );
		lcFisc.carregaDados();
	}

	/**
	 * Each lookup runs its own queries, so each needs the connection along with the form.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcFisc.setConexao( cn );
		lcAlmox.setConexao( cn );
	}
}
