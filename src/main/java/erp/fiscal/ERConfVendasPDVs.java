/*
 * Builds a report screen that lists the sales of movement types VD, VE and VT whose NFe status is
 * 'N' within a date range. The constructor lays out the filter fields and three read-only lookups,
 * and it preselects the previous calendar month. setConexao hands the screen's connection to those
 * lookups. imprimir validates the filters and builds one SQL query whose placeholders are bound in
 * the same order as its filters. It then sends the result set to a text printout, a Jasper report
 * or an Excel file, chosen by rgTipo. Leaving the start-date field moves the end date to the last
 * day of that month.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Implements FocusListener only so that focusLost can react when txtDataIni loses focus.
 */
public class ERConfVendasPDVs extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The period bounds are bound to the BETWEEN placeholders in imprimir and passed as text to
	 * the pending-NFe counts.
	 */
	private JTextFieldPad txtDataIni = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDataFin = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Optional document-number range: both ends must be filled, or both left empty, before
	 * imprimir will run.
	 */
	private JTextFieldPad txtDoctoIni = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDoctoFin = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Left at zero or empty, the movement-type filter is not applied, because imprimir only
	 * filters when the value is greater than zero.
	 */
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Series code, resolved through lcSerie and bound as a V.SERIE placeholder when it is not
	 * blank.
	 */
	private JTextFieldPad txtSerie = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	/**
	 * Fiscal document code, resolved through lcDocFisc, which also fills the description and model
	 * fields.
	 */
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldFK txtDescDocFisc = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtModDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );

	/**
	 * Checked value "S" keeps cancelled sales; "N" adds the filter that drops sales whose status
	 * starts with C.
	 */
	private JCheckBoxPad cbVendaCanc = new JCheckBoxPad( "Mostrar Canceladas", "S", "N" );

	/**
	 * Created in the constructor with codes C, D, L and R, each mapped to its own ORDER BY clause
	 * in imprimir.
	 */
	private JRadioGroup<?, ?> rgOrdem = null;

	private JRadioGroup<?, ?> rgTipo = null;

	/**
	 * Labels and values for rgTipo, kept in matching order so each label maps to T (text), G
	 * (Jasper) or E (Excel).
	 */
	private Vector<String> vLabs1 = new Vector<String>();

	private Vector<String> vVals1 = new Vector<String>();

	/**
	 * Read-only lookup that fills txtDescTipoMov from the code typed in txtCodTipoMov.
	 */
	private ListaCampos lcMov = new ListaCampos( this, "TM" );

	private ListaCampos lcDocFisc = new ListaCampos( this, "TD" );

	private ListaCampos lcSerie = new ListaCampos( this, "SE" );

	/**
	 * Layout positions are absolute pixel coordinates inside the 330 by 430 window set by
	 * setAtribos.
	 */
	public ERConfVendasPDVs() {

		setTitulo( "Conferência de Vendas dos PDVs" );
		setAtribos( 5, 5, 330, 430 );

		// These dates are replaced further down by the previous-month range.
		txtDataIni.setVlrDate( new Date() );
		txtDataFin.setVlrDate( new Date() );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		vLabs1.addElement( "Texto" );
		vLabs1.addElement( "Gráfico" );
		vLabs1.addElement( "Excel" );
		vVals1.addElement( "T" );
		vVals1.addElement( "G" );
		vVals1.addElement( "E" );
		// Starts on "G", so the Jasper report is the default output.
		rgTipo = new JRadioGroup<String, String>( 1, 2, vLabs1, vVals1 );
		rgTipo.setVlrString( "G" );

		Vector<String> vLabs6 = new Vector<String>();
		Vector<String> vVals6 = new Vector<String>();
		vLabs6.addElement( "CDF/Série/NºDocto" );
		vLabs6.addElement( "Dt./CDF/Sér./NºDoc." );
		vLabs6.addElement( "Código Cliente" );
		vLabs6.addElement( "Raz.Soc.Cliente" );
		vVals6.addElement( "C" );
		vVals6.addElement( "D" );
		vVals6.addElement( "L" );
		vVals6.addElement( "R" );
		rgOrdem = new JRadioGroup<String, String>( 2, 2, vLabs6, vVals6 );
		rgOrdem.setVlrString( "C" );

		// The PK field is the key the lookup searches on, and the DB_SI field is displayed. setFK
		// and setTabelaExterna connect the typed code to this lookup.
		lcMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
		lcMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );
		lcMov.montaSql( false, "TIPOMOV", "EQ" );
		lcMov.setQueryCommit( false );
		lcMov.setReadOnly( true );
		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setTabelaExterna( lcMov );

		// Unlike the other two lookups, this one calls setUsaME( false ) before its fields are
		// added.
		lcDocFisc.setUsaME( false );
		lcDocFisc.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.", ListaCampos.DB_PK, false ) );
		lcDocFisc.add( new GuardaCampo( txtDescDocFisc, "DescDocFisc", "Descrição do Documento fiscal", ListaCampos.DB_SI, false ) );
		lcDocFisc.add( new GuardaCampo( txtModDocFisc, "ModDocFisc", "Modelo", ListaCampos.DB_SI, false ) );
		lcDocFisc.montaSql( false, "TABDOCFISC", "SG" );
		lcDocFisc.setQueryCommit( false );
		lcDocFisc.setReadOnly( true );
		txtCodDocFisc.setNomeCampo( "CodDocFisc" );
		txtCodDocFisc.setFK( true );
		txtCodDocFisc.setTabelaExterna( lcDocFisc );
		txtDescDocFisc.setListaCampos( lcDocFisc );

		// The series lookup has only a key field, so it checks the typed series rather than
		// filling in a description.
		lcSerie.add( new GuardaCampo( txtSerie, "Serie", "Série", ListaCampos.DB_PK, false ) );
		lcSerie.montaSql( false, "SERIE", "LF" );
		lcSerie.setQueryCommit( false );
		lcSerie.setReadOnly( true );
		txtSerie.setTabelaExterna( lcSerie );
		txtSerie.setFK( true );

		adic( new JLabelPad( "Período:" ), 7, 5, 100, 20 );
		adic( lbLinha, 7, 25, 273, 35 );
		adic( new JLabelPad( "De:" ), 15, 30, 30, 20 );
		adic( txtDataIni, 45, 30, 95, 20 );
		adic( new JLabelPad( "até:" ), 145, 30, 30, 20 );
		adic( txtDataFin, 175, 30, 95, 20 );
		adic( new JLabelPad( "Cód.Tp.mov." ), 7, 60, 70, 20 );
		adic( txtCodTipoMov, 7, 80, 70, 20 );
		adic( new JLabelPad( "Descrição do Tipo de movimento" ), 80, 60, 200, 20 );
		adic( txtDescTipoMov, 80, 80, 200, 20 );
		adic( new JLabelPad( "C.Doc.Fisc." ), 7, 100, 70, 20 );
		adic( txtCodDocFisc, 7, 120, 70, 20 );
		adic( new JLabelPad( "Descrição do Documento fiscal" ), 80, 100, 200, 20 );
		adic( txtDescDocFisc, 80, 120, 200, 20 );
		adic( new JLabelPad( "Série" ), 7, 140, 60, 20 );
		adic( txtSerie, 7, 160, 60, 20 );

		adic( new JLabelPad( "Docto inicial" ), 70, 140, 70, 20 );
		adic( txtDoctoIni, 70, 160, 72, 20 );
		adic( new JLabelPad( "Docto final" ), 143, 140, 70, 20 );
		adic( txtDoctoFin, 143, 160, 72, 20 );

		adic( rgTipo, 7, 190, 273, 20 );


		adic( cbVendaCanc, 7, 220, 200, 20 );

		adic( new JLabelPad( "Ordenar por:" ), 7, 240, 80, 20 );
		adic( rgOrdem, 7, 260, 280, 40 );

		// Default period: the previous month
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		// The start moves back one month and then to day 1. The end moves back one month and then
		// to that month's actual last day. Opened in March, the range runs from the first to the
		// last day of February, leap years included.
		cDataIni.add( Calendar.MONTH, -1 );
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );

		cDataFim.add( Calendar.MONTH, -1 );
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		txtDataIni.setVlrDate( cDataIni.getTime() );
		txtDataFin.setVlrDate( cDataFim.getTime() );

		// Only the start date is watched, so editing the end date never changes the start date.
		txtDataIni.addFocusListener( this );

	}


	/**
	 * Must run before the lookups can resolve codes, since each ListaCampos gets the same
	 * connection as the report.
	 */
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcMov.setConexao( cn );
		lcDocFisc.setConexao( cn );
		lcSerie.setConexao( cn );
	}


	/**
	 * Any exception raised while building, binding or running the query is caught below and
	 * reported through mensagemErro. The output method is chosen after the query has run.
	 */
	@Override
	public void imprimir( boolean bVisualizar ) {

		try {
			// A final date earlier than the initial one stops the report before any SQL is built.
			if ( txtDataFin.getVlrDate().before( txtDataIni.getVlrDate() ) ) {
				Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
				return;
			}

			// Rejects a half-filled document range. Filled start with empty end, or empty start
			// with filled end, both return here.
			if ( ( ( txtDoctoIni.getVlrString().length() > 0 ) && txtDoctoFin.getVlrString().equals( "" ) )
					|| ( ( txtDoctoFin.getVlrString().length() > 0 ) && txtDoctoIni.getVlrString().equals( "" ) ) ) {
				Funcoes.mensagemInforma( this, "Documento inicial e final devem ser preenchidos!" );
				return;
			}

			PreparedStatement ps = null;
			ResultSet rs = null;
			StringBuffer sSQL = new StringBuffer();
			String sWhere = "";
			String sCab = "";
			String sFrom = "";
			StringBuilder filtrosNFe = new StringBuilder();

			// Only the Jasper output gets the period at the start of its filter header. The text
			// printout prints the period in its own subtitle.
			if ( "G".equals( rgTipo.getVlrString() ) ) {
				sCab += "PERÍODO: " + txtDataIni.getVlrString() + " ATÉ: " + txtDataFin.getVlrString() + "  ";
			}

			// The movement-type code goes into the SQL as an integer literal, so it takes no
			// placeholder in the binding sequence below.
			if ( txtCodTipoMov.getVlrInteger().intValue() > 0 ) {
				sWhere += " AND V.CODTIPOMOV=" + txtCodTipoMov.getVlrInteger().intValue();
				sCab += ( sCab.length() > 0 ? " - " : "" ) + "TIPO MOVTO: " + txtCodTipoMov.getVlrString().trim() + "-"
						+ txtDescTipoMov.getVlrString();
			}

			// Each filter joins the header with " - " only when text is already present. With a
			// movement type and a fiscal document set in text mode, the header reads "TIPO MOVTO:
			// ... - DOC.FISC.: ...".
			if ( txtCodDocFisc.getText().trim().length() > 0 ) {
				sWhere += " AND V.CODDOCFISC=? ";
				sCab += ( sCab.length() > 0 ? " - " : "" ) + "DOC.FISC.: " + txtCodDocFisc.getVlrString() + " - "
						+ txtDescDocFisc.getText().trim();
			}

			// Applied every time, whatever the filters. The inner join on EQTIPOMOV below is what
			// makes TM.TIPOMOV available.
			sWhere += " AND TM.TIPOMOV IN ('VD','VE','VT') ";

			if ( txtSerie.getText().trim().length() > 0 ) {
				sWhere += " AND V.SERIE=? ";
				sCab += ( sCab.length() > 0 ? " - " : "" ) + "SERIE:  ";
				sCab += txtSerie.getVlrString().trim().toUpperCase();
			}

			// Uses the same test as the binding step, so two placeholders are added only when both
			// ends are present.
			if ( ( txtDoctoIni.getVlrString().length() > 0 ) && ( txtDoctoFin.getVlrString().length() > 0 ) ) {
				sWhere += " AND V.DOCVENDA>=? AND V.DOCVENDA<=? ";
			}

			if ( cbVendaCanc.getVlrString().equals( "N" ) )
				sWhere += " AND NOT SUBSTR(V.STATUSVENDA,1,1)='C' ";

			// The header always names authorised NFes, matching the fixed V.STATUSNFE='N'
			// condition appended to the query.
			filtrosNFe.append( " NFe Autorizada" );
			sCab += "Status NFe:" + filtrosNFe.toString();

			// The Excel variant aliases its columns and adds CODPLANOPAG and VLRBASEICMSST. The
			// other variant keeps the raw column names that imprimeTexto reads by name and adds
			// the client code and name.
			if ( "E".equals( rgTipo.getVlrString() ) ) {
				sSQL.append( "SELECT DISTINCT V.DTEMITVENDA DTEMISSAO, V.CODVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA NUMDOCTO, V.DTSAIDAVENDA DTSAIDA, V.STATUSVENDA, V.STATUSNFE," );
				sSQL.append( "V.CHAVENFECTE, V.VLRPRODVENDA VLRPRODUTOS, V.VLRDESCVENDA VLRDESCONTO, V.VLRDESCITVENDA VLRDESCITENS, V.VLRLIQVENDA VLRLIQUIDO, " );
				sSQL.append( "V.NPROTNFE NPROTOCOLONFE, V.RECIBOENVNFE, V.VLRBASEICMSVENDA VLRBASEICMS, V.VLRICMSVENDA VLRICMS, V.VLRBASEICMSSTVENDA VLRBASEICMSST, V.VLRICMSSTVENDA VLRICMSST, " );
				sSQL.append( "V.VLRPISVENDA VLRPIS, V.VLRCOFINSVENDA VLRCOFINS, V.VLRFRETEVENDA VLRFRETE, " );
				sSQL.append( "V.CODPLANOPAG, P.DESCPLANOPAG," );
				// The subquery takes one payment row per sale with FIRST 1 and maps codes 1 to 6
				// to labels. For example, code 3 gives CARTAO DEBITO, and any other code gives an
				// empty label.
				sSQL.append( "(SELECT FIRST 1 CASE M.CODFORMAPAG WHEN 1 THEN 'DINHEIRO' WHEN 2 THEN 'CHEQUE' WHEN 3 THEN 'CARTAO DEBITO' WHEN 4 THEN 'CARTAO CREDITO' WHEN 5 THEN 'TEF' WHEN 6 THEN 'CREDIARIO' ELSE '' END AS DESCFORMAPAG " );
				sSQL.append( "FROM PVMEIOSPAG M WHERE M.CODVENDA=V.CODVENDA AND M.CODFILIAL=V.CODFILIAL AND M.TIPOVENDA=V.TIPOVENDA AND M.CODEMP=V.CODEMP) AS DESCFORMAPAG " );
			}

			else {
				sSQL.append( "SELECT DISTINCT V.DTEMITVENDA, V.CODVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA, V.DTSAIDAVENDA, V.STATUSVENDA, V.STATUSNFE," );
				sSQL.append( "V.CHAVENFECTE, V.VLRPRODVENDA, V.VLRDESCVENDA, V.VLRDESCITVENDA, V.VLRLIQVENDA, V.NPROTNFE, V.RECIBOENVNFE, V.VLRBASEICMSVENDA, V.VLRICMSVENDA, V.VLRICMSSTVENDA," );
				sSQL.append( "V.VLRPISVENDA, V.VLRCOFINSVENDA, V.VLRFRETEVENDA, " );
				sSQL.append( "P.DESCPLANOPAG, C.CODCLI, C.RAZCLI," );
				sSQL.append( "(SELECT FIRST 1 CASE M.CODFORMAPAG WHEN 1 THEN 'DINHEIRO' WHEN 2 THEN 'CHEQUE' WHEN 3 THEN 'CARTAO DEBITO' WHEN 4 THEN 'CARTAO CREDITO' WHEN 5 THEN 'TEF' WHEN 6 THEN 'CREDIARIO' ELSE '' END AS DESCFORMAPAG " );
				sSQL.append( "FROM PVMEIOSPAG M WHERE M.CODVENDA=V.CODVENDA AND M.CODFILIAL=V.CODFILIAL AND M.TIPOVENDA=V.TIPOVENDA AND M.CODEMP=V.CODEMP) AS DESCFORMAPAG " );
			}

			// Payment plan and client use left joins, so a sale without either one still appears,
			// with null plan and client columns.
			sSQL.append( "FROM VDVENDA V " );
			sSQL.append( "INNER JOIN EQTIPOMOV TM ON TM.CODEMP=V.CODEMPTM AND TM.CODFILIAL=V.CODFILIALTM AND TM.CODTIPOMOV=V.CODTIPOMOV " );
			sSQL.append( "LEFT JOIN FNPLANOPAG P ON P.CODPLANOPAG=V.CODPLANOPAG AND P.CODFILIAL=V.CODFILIALPG AND P.CODEMP=V.CODEMPPG " );
			sSQL.append( "LEFT JOIN VDCLIENTE C ON C.CODCLI=V.CODCLI AND C.CODFILIAL=V.CODFILIALCL AND C.CODEMP=V.CODEMPCL " );
			// These four placeholders are always bound first, in the order company, branch, start
			// date, end date.
			sSQL.append( "WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.DTEMITVENDA BETWEEN ? AND ? " );
			sSQL.append( sWhere );
			sSQL.append( "AND V.STATUSNFE='N' " );

			// Any value other than C, D or L falls through to ordering by client name.
			if ( rgOrdem.getVlrString().equals( "C" ) )
				sSQL.append( "ORDER BY V.CODDOCFISC, V.SERIE, V.DOCVENDA " );
			else if ( rgOrdem.getVlrString().equals( "D" ) )
				sSQL.append( "ORDER BY V.DTEMITVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA " );
			else if ( rgOrdem.getVlrString().equals( "L" ) )
				sSQL.append( "ORDER BY C.CODCLI, V.CODVENDA " );
			else
				sSQL.append( " ORDER BY C.RAZCLI, V.CODVENDA " );

			// Running placeholder index. It stays in step with sWhere only because each bind below
			// repeats the test that added its "?". With a fiscal document and a number range but
			// no series, the indexes are 5 for the document and 6 and 7 for the range.
			int ind = 1;

			// The result set is scroll-insensitive and read-only, and it is handed unread to
			// whichever output method runs next.
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataFin.getVlrDate() ) );

			// Same getText().trim() test used when the condition was appended; changing one
			// without the other shifts every later index.
			if ( txtCodDocFisc.getText().trim().length() > 0 )
				ps.setString( ind++, txtCodDocFisc.getVlrString() );

			if ( txtSerie.getText().trim().length() > 0 )
				ps.setString( ind++, txtSerie.getVlrString() );

			if ( ( txtDoctoIni.getVlrString().length() > 0 ) && ( txtDoctoFin.getVlrString().length() > 0 ) ) {
				ps.setInt( ind++, txtDoctoIni.getVlrInteger() );
				ps.setInt( ind++, txtDoctoFin.getVlrInteger() );
			}

			rs = ps.executeQuery();

			// No branch matches when rgTipo holds no value, so nothing is printed.
			if ( "T".equals( rgTipo.getVlrString() ) ) {
				imprimeTexto( rs, bVisualizar, sCab );
			}

			else if ( "G".equals( rgTipo.getVlrString() ) ) {
				imprimeGrafico( rs, bVisualizar, sCab );
			}

			else if ( "E".equals( rgTipo.getVlrString() ) ) {
				imprimirExcel( bVisualizar, rs, sCab );
			}

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar dados da Venda!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}


	/**
	 * Prints a fixed-width 136-column listing through ImprimeOS and sums value, discount, net and
	 * freight across rows. Any SQLException is reported, and the preview or print step still runs
	 * afterwards.
	 */
	public void imprimeTexto( ResultSet rs, boolean bVisualizar, String sCab ) {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		ImprimeOS imp = null;
		int linPag = 0;
		BigDecimal bTotalVal = null;
		BigDecimal bTotalDesc = null;
		BigDecimal bTotalLiq = null;
		BigDecimal bTotalAcres = null;
		String sDatasaidavenda = null;
		String sSTSNFe = "";

		try {
			bTotalVal = new BigDecimal( "0" );
			bTotalDesc = new BigDecimal( "0" );
			bTotalLiq = new BigDecimal( "0" );
			bTotalAcres = new BigDecimal( "0" );

			imp = new ImprimeOS( "", con );
			// Keeps one line in reserve, so the page-break test below triggers before the page
			// runs out of lines.
			linPag = imp.verifLinPag() - 1;
			imp.verifLinPag();

			imp.montaCab();
			imp.setTitulo( "Relatório de Vendas - NFs para Contabilidade" );
			imp.addSubTitulo( "RELATORIO DE VENDAS - NFS PARA CONTABILIDADE   -   PERIODO DE :" + txtDataIni.getVlrString() + " Até: " + txtDataFin.getVlrString() );
			imp.limpaPags();

			if ( sCab.length() > 0 ) {
				imp.addSubTitulo( sCab );
			}

			while ( rs.next() ) {
				// At the bottom of the page, the table is closed with a border line, the page
				// counter is increased and the page is ejected. pRow then returns to zero, which
				// triggers the header.
				if ( imp.pRow() >= ( linPag - 1 ) ) {
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "-", 133 ) + "+" );
					imp.incPags();
					imp.eject();
				}

				// The column header is drawn at the top of each page. The offsets 0, 12, 18 and so
				// on must match the offsets used for the data cells below.
				if ( imp.pRow() == 0 ) {
					imp.impCab( 136, true );
					imp.say( imp.pRow(), 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|Dt.Saida" );
					imp.say( imp.pRow(), 12, "|Serie" );
					imp.say( imp.pRow(), 18, "|Documento" );
					imp.say( imp.pRow(), 28, "|NFe" );
					imp.say( imp.pRow(), 32, "|Cod.Cli." );
					imp.say( imp.pRow(), 41, "| Cliente" );
					imp.say( imp.pRow(), 83, "|   Valor" );
					imp.say( imp.pRow(), 96, "| Desc." );
					imp.say( imp.pRow(), 106, "|  Liquido" );
					imp.say( imp.pRow(), 119, "| F.Pagto." );
					imp.say( imp.pRow(), 135, "|" );
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
				}

				imp.say( imp.pRow() + 1, 0, imp.comprimido() );

				// The exit date is printed only when it differs, as text, from the previous row's
				// date. Three sales on the same day show the date on the first row only.
				if ( rs.getString( "dtsaidavenda" ) != null && !rs.getString( "dtsaidavenda" ).equals( sDatasaidavenda ) ) {
					imp.say( imp.pRow(), 0, "|" + Funcoes.sqlDateToStrDate( rs.getDate( "dtsaidavenda" ) ) );
				}
				else {
					imp.say( imp.pRow(), 0, "|" );
				}

				// Converts the one-letter NFe status to a three-letter tag. With the query from
				// imprimir every row has 'N', so this column shows AUT.
				if ( rs.getString( "STATUSNFE" ) == null )
					sSTSNFe = "DIG";
				else if ( rs.getString( "STATUSNFE" ).equals( "G" ) )
					sSTSNFe = "GER";
				else if ( rs.getString( "STATUSNFE" ).equals( "A" ) )
					sSTSNFe = "ASS";
				else if ( rs.getString( "STATUSNFE" ).equals( "V" ) )
					sSTSNFe = "VAL";
				else if ( rs.getString( "STATUSNFE" ).equals( "E" ) )
					sSTSNFe = "ENV";
				else if ( rs.getString( "STATUSNFE" ).equals( "N" ) )
					sSTSNFe = "AUT";
				else if ( rs.getString( "STATUSNFE" ).equals( "T" ) )
					sSTSNFe = "TXT";
				else if ( rs.getString( "STATUSNFE" ).equals( "C" ) )
					sSTSNFe = "CAN";
				else
					sSTSNFe = "DIG";

				// Each cell is cut to its column gap minus the leading pipe. The document number
				// has 10 columns from 18 to 28, so it keeps 9 characters.
				imp.say( imp.pRow(), 12, "|" + rs.getString( "SERIE" ).trim() );
				imp.say( imp.pRow(), 18, "|" + Funcoes.copy( rs.getString( "docvenda" ), 0, 9 ) );
				imp.say( imp.pRow(), 28, "|" + sSTSNFe );

				imp.say( imp.pRow(), 32, "|" + Funcoes.copy( rs.getString( "CodCli" ), 0, 8 ) );
				imp.say( imp.pRow(), 41, "|" + Funcoes.copy( rs.getString( "razcli" ), 0, 41 ) );
				imp.say( imp.pRow(), 83, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "vlrprodvenda" ) ) );
				// Shows the sale-level discount when it is positive; otherwise it shows the sum of
				// item discounts. The discount total below follows the same rule.
				imp.say( imp.pRow(), 96,
						"|" + ( rs.getDouble( "VlrDescVenda" ) > 0 ? Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString( "vlrdescvenda" ) ) : Funcoes.strDecimalToStrCurrency( 8, 2,
								rs.getString( "vlrdescitvenda" ) ) ) );
				imp.say( imp.pRow(), 106, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "vlrliqvenda" ) ) );
				imp.say( imp.pRow(), 119, "|" + Funcoes.copy( rs.getString( "descplanopag" ), 0, 14 ) );
				imp.say( imp.pRow(), 135, "|" );

				// Each total skips null columns, so a sale with no value leaves the running sum
				// unchanged.
				if ( rs.getString( "VlrProdVenda" ) != null )
					bTotalVal = bTotalVal.add( new BigDecimal( rs.getString( "VlrProdVenda" ) ) );

				if ( rs.getString( "VlrDescVenda" ) != null )
					bTotalDesc = bTotalDesc.add( new BigDecimal( rs.getDouble( "VlrDescVenda" ) > 0 ? rs.getDouble( "VlrDescVenda" ) : rs.getDouble( "VlrDescItVenda" ) ) );

				if ( rs.getString( "VlrLiqVenda" ) != null )
					bTotalLiq = bTotalLiq.add( new BigDecimal( rs.getString( "VlrLiqVenda" ) ) );

				// Freight is added into the "Acressimo" total only; it has no column in the rows.
				if ( rs.getString( "VlrFreteVenda" ) != null )
					bTotalAcres = bTotalAcres.add( new BigDecimal( rs.getString( "VlrFreteVenda" ) ) );

				sDatasaidavenda = rs.getString( "dtsaidavenda" );
			}

			// The totals block follows straight after the last row, with no page-break check.
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "Total Geral:" );
			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, bTotalVal + "" ) );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "-Desconto:" );
			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, bTotalDesc + "" ) );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "+Acressimo:" );
			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, bTotalAcres + "" ) );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "=Valor liquido:" );
			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, bTotalLiq + "" ) );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "=Qtd NFes Pendentes:" );
			// The pending-NFe count is looked up again from the period's text values,
			// independently of the rows listed.
			imp.say( imp.pRow(), 121, FuncoesVendas.getQtdNFesPendentes( con, txtDataIni.getVlrString(), txtDataFin.getVlrString() ) + "" );
			imp.say( imp.pRow(), 135, "|" );

			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );

			imp.eject();
			imp.fechaGravacao();
			// With auto-commit off, the commit ends the transaction in which the report's reads
			// ran.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro montando Relatório de Vendas - NFs para Contabilidade!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

		// Chooses between an on-screen preview and a direct print of what was written to imp.
		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();
	}


	/**
	 * Passes the result set and filter header to the compiled Jasper template, along with company,
	 * branch and two pending-NFe counts as report parameters.
	 */
	public void imprimeGrafico( ResultSet rs, boolean bVisualizar, String sCab ) {

		HashMap<String, Object> hParam = new HashMap<String, Object>();

		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
		hParam.put( "FILTROS", sCab );
		hParam.put( "QTDNFEPENDENTE", FuncoesVendas.getQtdNFesPendentes( con, txtDataIni.getVlrString(), txtDataFin.getVlrString() ) );
		hParam.put( "QTDGERNFEPEND", FuncoesVendas.getQtdGerNFesPendentes( con ) );

		// The template is loaded from the classpath path given here, so the parameter keys above
		// must match the names the template declares.
		EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/fiscal/RVendasCont.jasper", "Vendas - Contabilidade", null, rs, hParam, this );
		if ( bVisualizar ) {
			dlGr.setVisible( true );
		}
		else {
			try {
				// The true argument asks JasperPrintManager to show the print dialog before
				// printing.
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão do Relatório de Vendas - NFs para Contabilidade!\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}
		}
	}


	/**
	 * Writes the result set to a fixed spreadsheet file name, so each run replaces the previous
	 * export.
	 */
	private void imprimirExcel( boolean bVisualizar, ResultSet rs, String sFiltros ) {

		String arquivo = "VendasNFsCont.xls";
		Funcoes.geraRsToExcel( arquivo, rs, "S", "Relatório de Vendas - NFs para Contabilidade", sFiltros );

		// The spreadsheet opens only when previewing. Otherwise the file is just written, and a
		// failure to open it shows a message instead of raising an error.
		if ( bVisualizar ) {
			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch ( IOException e ) {
				Funcoes.mensagemInforma( null, "Não possível executar o programa!\nContacte a assistencia!" );
			}
		}
	}


	@Override
	public void focusGained( FocusEvent evt ) {

	}


	/**
	 * When the start date loses focus and holds a value, the end date is reset to the last day of
	 * that month. A start on the 10th of a 30-day month gives the 30th of the same month.
	 */
	@Override
	public void focusLost( FocusEvent fevt ) {

		// Moves the final date to the last day of the start date's month
		if ( fevt.getSource() == txtDataIni && txtDataIni.getVlrDate() != null ) {

			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime( txtDataIni.getVlrDate() );
			cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );

			txtDataFin.setVlrDate( cDataFim.getTime() );

		}
	}

}
