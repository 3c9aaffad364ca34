/*
 * Builds the payroll bank list for one period and payroll type, then prints it. imprimir checks
 * the typed period and asks CalculoFolha whether that payroll exists and whether it is closed. It
 * then loads rows through RelacaoBancaria.carrega, using the order, bank, department, cost-center
 * and payment filters chosen on screen, and reads the branch name and CNPJ for the header. The
 * radio group chooses between a Jasper report fed by RelacaoBancaria.linhas and a text report
 * written by RelacaoBancariaTexto through ImprimeOS, and either one can be previewed or sent to
 * the printer. The three lookup ListaCampos get the screen's connection in setConexao.
 */
package erp.pessoal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Relacao bancaria da folha: uma linha por colaborador, com o
 * banco/agencia/conta e o valor a receber. Impressao grafica (EPrinterJob)
 * ou em texto (ImprimeOS).
 */
public class ERRelBanc extends ERelatorio {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled in montaTela from CalculoFolha.tiposFolha(); in each pair, index 0 is the stored code
	 * and index 1 is the label shown.
	 */
	private JComboBoxPad cbTipoFolha = null;
	private JComboBoxPad cbOrdem = null;
	private JComboBoxPad cbPagamento = null;
	private JRadioGroup<String,String> rgTipo = null;
	/**
	 * Holds the period as typed; periodo() keeps only its digits, so any non-digit characters do
	 * not count toward the six required.
	 */
	private final JTextFieldPad txtPeriodo = new JTextFieldPad( JTextFieldPad.TP_STRING, 0, 6 );
	private final JTextFieldPad txtCodBanco = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );
	private final JTextFieldFK txtNomeBanco = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private final JTextFieldPad txtCodDep = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );
	private final JTextFieldFK txtDescDep = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );
	private final JTextFieldPad txtCodCC = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );
	private final JTextFieldFK txtDescCC = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	/**
	 * Read-only lookups for the optional bank, department and cost-center filters; each turns a
	 * typed code into the name or description shown in the FK field beside it, with no commit
	 * after its query.
	 */
	private final ListaCampos lcBanco = new ListaCampos( this, "BO" );
	private final ListaCampos lcDep = new ListaCampos( this, "DP" );
	private final ListaCampos lcCC = new ListaCampos( this, "CC" );

	public ERRelBanc() {

		setTitulo( "Rela\u00e7\u00e3o Banc\u00e1ria" );
		setAtribos( 50, 50, 590, 440 );

		montaListaCampos();
		montaTela();
	}

	private void montaListaCampos() {

		lcBanco.add( new GuardaCampo( txtCodBanco, "CodBanco", "C\u00f3d.Banco", ListaCampos.DB_PK, false ) );
		lcBanco.add( new GuardaCampo( txtNomeBanco, "NomeBanco", "Nome do Banco", ListaCampos.DB_SI, false ) );
		lcBanco.montaSql( false, "BANCO", "FN" );
		lcBanco.setQueryCommit( false );
		lcBanco.setReadOnly( true );
		// setTabelaExterna, setNomeCampo and setFK tie the code field to lcBanco; the same three
		// calls repeat for the department and cost-center fields.
		txtCodBanco.setTabelaExterna( lcBanco );
		txtCodBanco.setNomeCampo( "CodBanco" );
		txtCodBanco.setFK( true );

		lcDep.add( new GuardaCampo( txtCodDep, "CodDep", "C\u00f3d.Depto.", ListaCampos.DB_PK, false ) );
		lcDep.add( new GuardaCampo( txtDescDep, "DescDep", "Departamento", ListaCampos.DB_SI, false ) );
		lcDep.montaSql( false, "DEPTO", "RH" );
		lcDep.setQueryCommit( false );
		lcDep.setReadOnly( true );
		txtCodDep.setTabelaExterna( lcDep );
		txtCodDep.setNomeCampo( "CodDep" );
		txtCodDep.setFK( true );

		lcCC.add( new GuardaCampo( txtCodCC, "CodCC", "C\u00f3d.C.C.", ListaCampos.DB_PK, false ) );
		lcCC.add( new GuardaCampo( txtDescCC, "DescCC", "Centro de custo", ListaCampos.DB_SI, false ) );
		lcCC.montaSql( false, "CENTROCUSTO", "RH" );
		lcCC.setQueryCommit( false );
		lcCC.setReadOnly( true );
		txtCodCC.setTabelaExterna( lcCC );
		txtCodCC.setNomeCampo( "CodCC" );
		txtCodCC.setFK( true );
	}

	private void montaTela() {

		Vector<String> tl = new Vector<String>();
		Vector<String> tv = new Vector<String>();
		for ( String[] t : CalculoFolha.tiposFolha() ) {
			tv.addElement( t[ 0 ] );
			tl.addElement( t[ 1 ] );
		}
		// The screen opens on the payroll type whose code is MS.
		cbTipoFolha = new JComboBoxPad( tl, tv, JComboBoxPad.TP_STRING, 2, 0 );
		cbTipoFolha.setVlrString( "MS" );

		Vector<String> ol = new Vector<String>();
		Vector<String> ov = new Vector<String>();
		ol.addElement( "Nome" );
		ol.addElement( "Matr\u00edcula" );
		ol.addElement( "Ag\u00eancia e conta" );
		ol.addElement( "Departamento" );
		ov.addElement( "N" );
		ov.addElement( "M" );
		ov.addElement( "C" );
		ov.addElement( "D" );
		// The one-letter codes follow label order and are what RelacaoBancaria.carrega receives as
		// the sort key: N name, M registration, C agency and account, D department.
		cbOrdem = new JComboBoxPad( ol, ov, JComboBoxPad.TP_STRING, 1, 0 );
		cbOrdem.setVlrString( "N" );

		Vector<String> pl = new Vector<String>();
		Vector<String> pv = new Vector<String>();
		pl.addElement( "Todos" );
		pl.addElement( "S\u00f3 com conta banc\u00e1ria" );
		pl.addElement( "S\u00f3 em caixa (sem conta)" );
		pv.addElement( "T" );
		pv.addElement( "B" );
		pv.addElement( "C" );
		// Per the labels, T keeps every collaborator, B only those with a bank account and C only
		// those paid in cash; the letter goes to RelacaoBancaria.carrega.
		cbPagamento = new JComboBoxPad( pl, pv, JComboBoxPad.TP_STRING, 1, 0 );
		cbPagamento.setVlrString( "T" );

		Vector<String> gl = new Vector<String>();
		Vector<String> gv = new Vector<String>();
		gl.addElement( "Gr\u00e1fico" );
		gl.addElement( "Texto" );
		gv.addElement( "G" );
		gv.addElement( "T" );
		// In imprimir only T selects the text report; G, or any other value, prints the Jasper
		// report.
		rgTipo = new JRadioGroup<String,String>( 1, 2, gl, gv );
		rgTipo.setVlrString( "G" );

		txtPeriodo.setMascara( 118 );
		// Marked required, but imprimir still checks the digits itself before it queries anything.
		txtPeriodo.setRequerido( true );

		adic( new JLabelPad( "Per\u00edodo (MMAAAA)" ), 7, 0, 130, 15 );
		adic( txtPeriodo, 7, 18, 130, 20 );
		adic( new JLabelPad( "Tipo da folha" ), 145, 0, 120, 15 );
		adic( cbTipoFolha, 145, 18, 240, 20 );
		adic( new JLabelPad( "Ordem (dentro de cada banco)" ), 393, 0, 180, 15 );
		adic( cbOrdem, 393, 18, 170, 20 );

		adic( new JLabelPad( "Pagamento" ), 7, 45, 120, 15 );
		adic( cbPagamento, 7, 63, 256, 20 );

		adic( new JLabelPad( "Banco (opcional)" ), 7, 90, 200, 15 );
		adic( txtCodBanco, 7, 108, 60, 20 );
		adic( txtNomeBanco, 70, 108, 493, 20 );

		adic( new JLabelPad( "Departamento (opcional)" ), 7, 135, 200, 15 );
		adic( txtCodDep, 7, 153, 60, 20 );
		adic( txtDescDep, 70, 153, 493, 20 );

		adic( new JLabelPad( "Centro de custo (opcional)" ), 7, 180, 200, 15 );
		adic( txtCodCC, 7, 198, 60, 20 );
		adic( txtDescCC, 70, 198, 493, 20 );

		adic( new JLabelPad( "Impress\u00e3o" ), 7, 225, 100, 15 );
		adic( rgTipo, 7, 243, 256, 28 );
	}

	@Override
	public void setConexao( Connection cn ) {

		// The lookups need the connection too, or typed codes could not be turned into names.
		super.setConexao( cn );
		lcBanco.setConexao( cn );
		lcDep.setConexao( cn );
		lcCC.setConexao( cn );
	}

	/**
	 * Returns the period's digits, or an empty string when the field has no value; an empty string
	 * then fails the length check in imprimir.
	 */
	private String periodo() {

		// so os digitos do periodo (MMAAAA)
		return txtPeriodo.getVlrString() == null ? "" : txtPeriodo.getVlrString().replaceAll( "[^0-9]", "" );
	}

	@Override
	public void imprimir( final boolean bVisualizar ) {

		String per = periodo();

		// The length test runs first, so parseInt only ever sees two digits; a period whose first
		// two digits are 00 or 13 is rejected as an invalid month.
		if ( per.length() != 6 || Integer.parseInt( per.substring( 0, 2 ) ) < 1 || Integer.parseInt( per.substring( 0, 2 ) ) > 12 ) {
			Funcoes.mensagemInforma( this, "Informe o per\u00edodo no formato MMAAAA." );
			txtPeriodo.requestFocus();
			return;
		}

		String tipo = cbTipoFolha.getVlrString();
		// The branch comes from the master-branch setting for RHFOLHA, and the same code is used
		// for the status check and for loading rows.
		int codFilial = ListaCampos.getMasterFilial( "RHFOLHA" );

		RelacaoBancaria.Resultado r;
		String sit;
		try {
			// situacao returns null when no payroll was calculated for this company, branch,
			// period and type; any non-null status lets the list go on.
			sit = new CalculoFolha( con ).situacao( Aplicativo.iCodEmp, codFilial, per, tipo );
			if ( sit == null ) {
				Funcoes.mensagemInforma( this, "A folha " + per + " ainda n\u00e3o foi calculada." );
				return;
			}
			r = RelacaoBancaria.carrega(
				con, Aplicativo.iCodEmp, codFilial, per, tipo,
				cbOrdem.getVlrString(), txtCodBanco.getVlrString(), txtCodDep.getVlrInteger(), txtCodCC.getVlrInteger(),
				cbPagamento.getVlrString() );
			// With auto-commit off, the read transaction is committed here so it is not left open
			// while the report is built.
			if ( !con.getAutoCommit() ) { con.commit(); }
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao montar a rela\u00e7\u00e3o banc\u00e1ria!\n" + err.getMessage(), true, con, err );
			return;
		}

		// An empty result stops here, so no blank report is produced.
		if ( r.linhas.isEmpty() ) {
			Funcoes.mensagemInforma( this, "N\u00e3o h\u00e1 colaboradores com valor a receber nessa folha, com esses filtros." );
			return;
		}

		String[] emp = dadosEmpresa();
		// Splits the six digits after the month to give MM/AAAA, for example 07 followed by the
		// four year digits becomes 07/ and those digits.
		String competencia = per.substring( 0, 2 ) + "/" + per.substring( 2 );
		// Only status F leaves the header note empty; any other status marks the printout as a
		// preview of an unclosed payroll.
		String situacao = "F".equals( sit ) ? "" : "PR\u00c9VIA - FOLHA N\u00c3O FECHADA";

		if ( "T".equals( rgTipo.getVlrString() ) ) {
			imprimirTexto( bVisualizar, r, emp, competencia, tipo, situacao );
		}
		else {
			imprimirGrafico( bVisualizar, r, emp, competencia, tipo, situacao );
		}
	}

	/**
	 * Returns {company name, CNPJ} for the header, read from SGFILIAL for the branch in
	 * Aplicativo.iCodFilial; if the row is missing or the query fails, both stay empty strings and
	 * printing goes on without them.
	 */
	private String[] dadosEmpresa() {

		String razao = "";
		String cnpj = "";
		try {
			PreparedStatement ps = con.prepareStatement(
				"SELECT RAZFILIAL, CNPJFILIAL FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				razao = rs.getString( 1 ) == null ? "" : rs.getString( 1 ).trim();
				String c = rs.getString( 2 ) == null ? "" : rs.getString( 2 ).trim();
				// A 14-digit CNPJ gets the ##.###.###/####-## mask; a value of any other length is
				// printed as stored.
				cnpj = c.length() == 14 ? Funcoes.setMascara( c, "##.###.###/####-##" ) : c;
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) { con.commit(); }
		} catch ( SQLException err ) {
			err.printStackTrace();
		}

		return new String[] { razao, cnpj };
	}

	private void imprimirGrafico( final boolean bVisualizar, RelacaoBancaria.Resultado r,
		String[] emp, String competencia, String tipo, String situacao ) {

		// These keys are the parameter names the grhRelBanc.jasper report is filled with.
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put( "CNPJEMP", emp[ 1 ] );
		hParam.put( "COMPETENCIA", competencia );
		hParam.put( "TIPODESC", CalculoFolha.descricaoTipo( tipo ) );
		hParam.put( "SITUACAO", situacao );

		try {
			// Rows reach the report as a ResultSet built from the loaded result, not from a query
			// run inside the report.
			ResultSet rs = RelacaoBancaria.linhas( r );
			EPrinterJob dlGr = new EPrinterJob( "relatorios/grhRelBanc.jasper", "RELA\u00c7\u00c3O BANC\u00c1RIA", "", rs, hParam, this );
			if ( bVisualizar ) {
				dlGr.setVisible( true );
			}
			else {
				// Without preview, the filled report goes straight to JasperPrintManager, and the
				// second argument true shows the print dialog first.
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro na gera\u00e7\u00e3o do relat\u00f3rio!\n" + e.getMessage(), true, con, e );
		}
	}

	private void imprimirTexto( final boolean bVisualizar, RelacaoBancaria.Resultado r,
		String[] emp, String competencia, String tipo, String situacao ) {

		// The ImprimeOS calls run in order: header, accent stripping, title and page reset, then
		// the body, then eject and fechaGravacao to finish output before preview or print.
		ImprimeOS imp = new ImprimeOS( "", con );
		imp.montaCab();
		imp.setSemAcento( true );
		imp.setTitulo( "RELACAO BANCARIA - " + competencia );
		imp.limpaPags();

		// The company name and the status note have their accents stripped to match the
		// accent-free text output.
		new RelacaoBancariaTexto().imprime(
			new FolhaTexto.SaidaImprimeOS( imp ),
			r,
			PontoTexto.semAcento( emp[ 0 ] ),
			emp[ 1 ],
			competencia,
			CalculoFolha.descricaoTipo( tipo ),
			PontoTexto.semAcento( situacao ) );

		imp.eject();
		imp.fechaGravacao();

		if ( bVisualizar ) {
			imp.preview( this );
		}
		else {
			imp.print();
		}
	}
}
