/*
 * Edits one set of payroll preferences on a tabbed form: the salary-family, income-tax,
 * social-security (INSS) and pension brackets, plus the organization type, which the combo's label
 * calls the source of the payroll rules. Every field is registered with a column name through
 * adicCampo or adicDB. The record list is then attached to table PREFERE8 with prefix SG.
 * Insertion messages, deletion and the first navigator button are turned off, so the screen keeps
 * editing the single existing preferences row. Its data is loaded only once a connection is
 * supplied through setConexao.
 */
package erp.pessoal;

import erp.telas.Aplicativo;
import erp.telas.ETabDados;

import java.sql.Connection;
import java.util.Vector;

import javax.swing.SwingConstants;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EPrefereGRH extends ETabDados {

	private static final long serialVersionUID = 1L;

	/**
	 * Panel for the first tab ("Geral"); the other two panels get no explicit size here.
	 */
	private JPanelPad pinGeral = new JPanelPad( 330, 350 );

	private JPanelPad pinImpostos = new JPanelPad();

	private JPanelPad pinPrevidencia = new JPanelPad();

	/**
	 * Money fields on the Geral tab use a fixed 9-digit, 2-decimal format.
	 */
	private JTextFieldPad txtSalFamMin = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	private JTextFieldPad txtSalFamMax = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	private JTextFieldPad txtSalFamDel = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	private JTextFieldPad txtDedPorDep = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	private JTextFieldPad txtTetoSalFam = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 9, 2 );

	/**
	 * Tax and bracket amounts use the application's configured number of financial decimals
	 * instead of a fixed 2, with up to 15 digits.
	 */
	private JTextFieldPad txtTetoIR01 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtTetoIR02 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtTetoIR03 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtTetoIR04 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtTetoIR05 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	/**
	 * Rates use 6 digits with 3 decimals on all three tabs.
	 */
	private JTextFieldPad txtAliqIR02 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtAliqIR03 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtAliqIR04 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtAliqIR05 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtVlrDedIR02 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrDedIR03 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrDedIR04 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrDedIR05 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtFaixaINSS01 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtFaixaINSS02 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtFaixaINSS03 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtFaixaINSS04 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtFaixaINSS05 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtAliqINSS02 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtAliqINSS03 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtAliqINSS04 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtAliqINSS05 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtFaixaPrev01 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtFaixaPrev02 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtFaixaPrev03 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtFaixaPrev04 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtFaixaPrev05 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtAliqPrev01 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtAliqPrev02 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtAliqPrev03 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtAliqPrev04 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	private JTextFieldPad txtAliqPrev05 = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 3 );

	/**
	 * Read-only text of up to 6 characters, shown through an input mask set in the constructor.
	 */
	private JTextFieldPad txtUltProcFolha = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );

	private JTextFieldPad txtCodMoeda = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	private JTextFieldFK txtDescMoeda = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtAnoCC = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

	private final String salfam = "Salário Familia";

	private final String impostos = "Impostos";

	private final String previdencia = "Previdência";

	private JLabelPad lbSalFam = new JLabelPad( salfam, SwingConstants.CENTER );

	private JLabelPad lbImpostos = new JLabelPad( impostos, SwingConstants.CENTER );

	private JLabelPad lbPrevidencia = new JLabelPad( previdencia, SwingConstants.CENTER );

	/**
	 * Lookup list on the currency table, keyed by currency code, with "MO" passed as its second
	 * argument.
	 */
	private ListaCampos lcMoeda = new ListaCampos( this, "MO" );

	/**
	 * Built in the constructor, where its labels and stored codes are supplied together.
	 */
	private JComboBoxPad cbTipoOrg = null;

	public EPrefereGRH() {

		super();

		setTitulo( "Preferências Gerais" );
		setAtribos( 50, 50, 500, 640 );

		// Turns off the insertion message, since the form edits the existing preferences row.
		lcCampos.setMensInserir( false );

		// Currency code is the primary key of the lookup; the singular currency name is the
		// description shown alongside it.
		lcMoeda.add( new GuardaCampo( txtCodMoeda, "CodMoeda", "Cód.Moeda", ListaCampos.DB_PK, true ) );
		lcMoeda.add( new GuardaCampo( txtDescMoeda, "SingMoeda", "Descrição da Moeda", ListaCampos.DB_SI, false ) );
		// Query targets table MOEDA with prefix FN; the lookup is read-only and does not commit
		// after its query.
		lcMoeda.montaSql( false, "MOEDA", "FN" );
		lcMoeda.setQueryCommit( false );
		lcMoeda.setReadOnly( true );
		txtCodMoeda.setTabelaExterna( lcMoeda );

		// setPainel chooses which panel the following adic/adicCampo calls place fields on, so
		// each tab's fields must follow its own setPainel call.
		setPainel( pinGeral );
		adicTab( "Geral", pinGeral );

		adicCampo( txtUltProcFolha, 7, 25, 100, 20, "UltProcFolha", "Último Cálculo", ListaCampos.DB_SI, false );
		// Mask 118 is applied as given; the field is then disabled so the last payroll run can be
		// viewed but not typed over.
		txtUltProcFolha.setMascara( 118 );
		txtUltProcFolha.setAtivo( false );

		adic( new JLabelPad( "SALÁRIO FAMÍLIA" ), 7, 65, 150, 20 );
		// Three salary-family values share one row: minimum, maximum and a delimiter value, stored
		// in SalFamMin, SalFamMax and SalFamDel.
		adicCampo( txtSalFamMin, 7, 105, 90, 20, "SalFamMin", "Valor Mínimo", ListaCampos.DB_SI, false );
		adicCampo( txtSalFamMax, 100, 105, 90, 20, "SalFamMax", "Valor Máximo", ListaCampos.DB_SI, false );
		adicCampo( txtSalFamDel, 193, 105, 90, 20, "SalFamDel", "Vlr.Delimitador", ListaCampos.DB_SI, false );

		adicCampo( txtDedPorDep, 7, 145, 90, 20, "DedPorDep", "Ded.por Dep.", ListaCampos.DB_SI, false );
		adicCampo( txtTetoSalFam, 100, 145, 150, 20, "TetoSalFam", "Teto para Sal.Família", ListaCampos.DB_SI, false );

		// Labels and stored codes are matched by position: "Empresa privada (CLT)" saves "E",
		// "Órgão público" saves "O" into TipoOrgGRH.
		Vector<String> vLabsOrg = new Vector<String>();
		Vector<String> vValsOrg = new Vector<String>();
		vLabsOrg.addElement( "Empresa privada (CLT)" );
		vLabsOrg.addElement( "Órgão público" );
		vValsOrg.addElement( "E" );
		vValsOrg.addElement( "O" );
		cbTipoOrg = new JComboBoxPad( vLabsOrg, vValsOrg, JComboBoxPad.TP_STRING, 1, 0 );
		adicDB( cbTipoOrg, 7, 200, 250, 20, "TipoOrgGRH", "Tipo de organização (define as regras da folha)", true );
		

		setPainel( pinImpostos );
		adicTab( "Impostos", pinImpostos );

		// The first IR ceiling carries only an "ISENTO" label and no rate or deduction; each of
		// tiers 02 to 05 has a ceiling, a rate and an amount to deduct.
		adic( new JLabelPad( "IMPOSTO DE RENDA" ), 7, 25, 150, 20 );
		adicCampo( txtTetoIR01, 7, 65, 150, 20, "TetoIR01", "Teto IR 01", ListaCampos.DB_SI, false );
		adic( new JLabelPad( "ISENTO" ), 160, 65, 100, 20 );
		adicCampo( txtTetoIR02, 7, 105, 150, 20, "TetoIR02", "Teto IR 02", ListaCampos.DB_SI, false );
		adicCampo( txtAliqIR02, 160, 105, 100, 20, "AliqIR02", "Aliq.IR 02", ListaCampos.DB_SI, false );
		adicCampo( txtVlrDedIR02, 263, 105, 100, 20, "VlrDedIR02", "Vlr.Deduzir 02", ListaCampos.DB_SI, false );

		adicCampo( txtTetoIR03, 7, 145, 150, 20, "TetoIR03", "Teto IR 03", ListaCampos.DB_SI, false );
		adicCampo( txtAliqIR03, 160, 145, 100, 20, "AliqIR03", "Aliq.IR 03", ListaCampos.DB_SI, false );
		adicCampo( txtVlrDedIR03, 263, 145, 100, 20, "VlrDedIR03", "Vlr.Deduzir 03", ListaCampos.DB_SI, false );

		adicCampo( txtTetoIR04, 7, 185, 150, 20, "TetoIR04", "Teto IR 04", ListaCampos.DB_SI, false );
		adicCampo( txtAliqIR04, 160, 185, 100, 20, "AliqIR04", "Aliq.IR 04", ListaCampos.DB_SI, false );
		adicCampo( txtVlrDedIR04, 263, 185, 100, 20, "VlrDedIR04", "Vlr.Deduzir 04", ListaCampos.DB_SI, false );

		// Tier 05 sits 50 pixels below tier 04, while the earlier rows are spaced 40 apart.
		adicCampo( txtTetoIR05, 7, 235, 150, 20, "TetoIR05", "Teto IR 05", ListaCampos.DB_SI, false );
		adicCampo( txtAliqIR05, 160, 235, 100, 20, "AliqIR05", "Aliq.IR 05", ListaCampos.DB_SI, false );
		adicCampo( txtVlrDedIR05, 263, 235, 100, 20, "VlrDedIR05", "Vlr.Deduzir 05", ListaCampos.DB_SI, false );

		// INSS follows the same layout: band 01 is marked exempt and bands 02 to 05 pair a ceiling
		// with a rate, with no deduction column.
		adic( new JLabelPad( "INSS" ), 7, 275, 150, 20 );
		adicCampo( txtFaixaINSS01, 7, 315, 150, 20, "FaixaINSS01", "Faixa 01", ListaCampos.DB_SI, false );
		adic( new JLabelPad( "ISENTO" ), 160, 315, 100, 20 );
		adicCampo( txtFaixaINSS02, 7, 355, 150, 20, "FaixaINSS02", "Faixa 02", ListaCampos.DB_SI, false );
		adicCampo( txtAliqINSS02, 160, 355, 100, 20, "AliqINSS02", "Aliq.02", ListaCampos.DB_SI, false );
		adicCampo( txtFaixaINSS03, 7, 395, 150, 20, "FaixaINSS03", "Faixa 03", ListaCampos.DB_SI, false );
		adicCampo( txtAliqINSS03, 160, 395, 100, 20, "AliqINSS03", "Aliq.03", ListaCampos.DB_SI, false );
		adicCampo( txtFaixaINSS04, 7, 435, 150, 20, "FaixaINSS04", "Faixa 04", ListaCampos.DB_SI, false );
		adicCampo( txtAliqINSS04, 160, 435, 100, 20, "AliqINSS04", "Aliq.04", ListaCampos.DB_SI, false );
		adicCampo( txtFaixaINSS05, 7, 475, 150, 20, "FaixaINSS05", "Faixa 05", ListaCampos.DB_SI, false );
		adicCampo( txtAliqINSS05, 160, 475, 100, 20, "AliqINSS05", "Aliq.05", ListaCampos.DB_SI, false );

		// Pension bands repeat the INSS layout on a third tab: band 01 exempt, bands 02 to 05 each
		// with a rate.
		setPainel( pinPrevidencia );
		adicTab( "Previdência", pinPrevidencia );

		adic( new JLabelPad( "Previdência" ), 7, 25, 150, 20 );
		adicCampo( txtFaixaPrev01, 7, 65, 150, 20, "FaixaPrev01", "Faixa 01", ListaCampos.DB_SI, false );
		adic( new JLabelPad( "ISENTO" ), 160, 65, 100, 20 );
		adicCampo( txtFaixaPrev02, 7, 105, 150, 20, "FaixaPrev02", "Faixa 02", ListaCampos.DB_SI, false );
		adicCampo( txtAliqPrev02, 160, 105, 100, 20, "AliqPrev02", "Aliq.02", ListaCampos.DB_SI, false );
		adicCampo( txtFaixaPrev03, 7, 145, 150, 20, "FaixaPrev03", "Faixa 03", ListaCampos.DB_SI, false );
		adicCampo( txtAliqPrev03, 160, 145, 100, 20, "AliqPrev03", "Aliq.03", ListaCampos.DB_SI, false );
		adicCampo( txtFaixaPrev04, 7, 185, 150, 20, "FaixaPrev04", "Faixa 04", ListaCampos.DB_SI, false );
		adicCampo( txtAliqPrev04, 160, 185, 100, 20, "AliqPrev04", "Aliq.04", ListaCampos.DB_SI, false );
		adicCampo( txtFaixaPrev05, 7, 225, 150, 20, "FaixaPrev05", "Faixa 05", ListaCampos.DB_SI, false );
		adicCampo( txtAliqPrev05, 160, 225, 100, 20, "AliqPrev05", "Aliq.05", ListaCampos.DB_SI, false );

		// Disables the first navigator button and forbids deletion, so the single preferences row
		// cannot be removed from this screen.
		nav.setAtivo( 0, false );
		lcCampos.setPodeExc( false );

		// Runs last, after all three tabs have registered their columns, and names PREFERE8 with
		// prefix SG as the table behind the fields.
		setListaCampos( false, "PREFERE8", "SG" );
	}

	@Override
	public void setConexao( Connection cn ) {

		// The superclass sets up the connection first; carregaDados then reads the preferences row
		// into the fields, so the form is empty until a connection is given.
		super.setConexao( cn );
		lcCampos.carregaDados();
	}

}
