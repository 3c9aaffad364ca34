/*
 * Builds and outputs a report of sales whose electronic invoice is still pending, as plain text, a
 * graphic report or a spreadsheet. The constructor lays out the filter fields and wires three
 * read-only lookups, and setConexao gives them their database connection. imprimir checks the
 * filters, builds one SQL query whose placeholders are bound in the same order the filter clauses
 * were added, and passes the open result set with a caption string to one of three output methods.
 * imprimeTexto draws a bordered 136-column listing page by page and adds running totals,
 * imprimeGrafico fills a report template, and imprimirExcel writes the rows to a fixed-name
 * spreadsheet file. Leaving the start date field moves the end date to the last day of that month.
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

public class ERVendasNFsPendent extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Start and end of the emission-date range; the constructor sets both to the previous whole
	 * month, and they are bound to the BETWEEN placeholders of the query.
	 */
	private JTextFieldPad txtDataIni = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDataFin = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Optional document-number range; imprimir requires both ends or neither before adding it as a
	 * filter.
	 */
	private JTextFieldPad txtDoctoIni = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDoctoFin = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtSerie = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldFK txtDescDocFisc = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtModDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );

	/**
	 * Yields "S" when checked and "N" when not; only "N" adds the clause that drops sales whose
	 * status starts with 'C'.
	 */
	private JCheckBoxPad cbVendaCanc = new JCheckBoxPad("Mostrar Canceladas", "S", "N");

	private JRadioGroup<?, ?> rgOrdem = null;

	private JRadioGroup<?, ?> rgTipo = null;

	/**
	 * Labels and values for the output-type group, matched by index, so "Gráfico" pairs with "G";
	 * imprimir branches on these letters.
	 */
	private Vector<String> vLabs1 = new Vector<String>();

	private Vector<String> vVals1 = new Vector<String>();

	/**
	 * Read-only lookups that fill each description field from the code typed in the matching key
	 * field; they need a connection from setConexao before they can query.
	 */
	private ListaCampos lcMov = new ListaCampos(this, "TM");

	private ListaCampos lcDocFisc = new ListaCampos(this, "TD");

	private ListaCampos lcSerie = new ListaCampos(this, "SE");

	public ERVendasNFsPendent() {

		setTitulo( "Relatório de Vendas de NFs pendentes" );
		setAtribos( 5, 5, 330, 430 );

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

		// Graphic output is the default; only that type puts the period at the start of the
		// caption.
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

		// The four values pick the ORDER BY in imprimir; any value other than C, D or L falls
		// through to ordering by client name.
		rgOrdem = new JRadioGroup<String, String>( 2, 2, vLabs6, vVals6 );

		rgOrdem.setVlrString( "C" );

		// The type code is the lookup key and the description is filled from the TIPOMOV lookup.
		lcMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
		lcMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );

		lcMov.montaSql( false, "TIPOMOV", "EQ" );
		lcMov.setQueryCommit( false );
		lcMov.setReadOnly( true );

		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setTabelaExterna( lcMov );

		// Document-fiscal lookup also fills the model field next to the description.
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

		// The series field is its own lookup key, so a series is accepted only through this
		// lookup.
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

		// Both calendars start at today and step back one month. For a current date of 15 March,
		// the start becomes 1 February and the end becomes 28 or 29 February, depending on the
		// year.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		cDataIni.add( Calendar.MONTH, -1 );
		// getActualMinimum for DATE is 1 in every month, so the start always lands on the first
		// day.
		cDataIni.set( Calendar.DATE, cDataFim.getActualMinimum( GregorianCalendar.DATE ) );

		cDataFim.add( Calendar.MONTH, -1 );
		cDataFim.set( Calendar.DATE, cDataFim.getActualMaximum( GregorianCalendar.DATE ) );

		txtDataIni.setVlrDate( cDataIni.getTime() );
		txtDataFin.setVlrDate( cDataFim.getTime() );

		// Only the start date listens for focus, so editing the end date never moves the start.
		txtDataIni.addFocusListener( this );

	}

	/**
	 * Passes the same connection to the base form and to all three lookups so their queries work.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcMov.setConexao( cn );
		lcDocFisc.setConexao( cn );
		lcSerie.setConexao( cn );
	}

	/**
	 * Builds the filtered query and sends its results to the selected output. Any exception in
	 * building, binding or running it is shown as one error message.
	 */
	public void imprimir( boolean bVisualizar ) {

		try {

			// Stops without querying when the end date is before the start date.
			if ( txtDataFin.getVlrDate().before( txtDataIni.getVlrDate() ) ) {
				Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
				return;
			}

			// A document range with only one end filled is rejected, so the later range filter
			// always gets both bounds.
			if ( ( txtDoctoIni.getVlrString().length() > 0 && txtDoctoFin.getVlrString().equals( "" ) || ( txtDoctoFin.getVlrString().length() > 0 && txtDoctoIni.getVlrString().equals( "" ) ) ) ) {
				Funcoes.mensagemInforma( this, "Documento inicial e final devem ser preenchidos!" );
				return;
			}

			PreparedStatement ps = null;

			ResultSet rs = null;

			StringBuffer sSQL = new StringBuffer();

			// sWhere collects extra filter clauses; sCab collects the caption that is passed to
			// each output as its filter text.
			String sWhere = "";

			String sCab = "";

			String sFrom = "";

			StringBuilder filtrosNFe = new StringBuilder();

			if ( "G".equals( rgTipo.getVlrString() ) ) {

				sCab = sCab + "PERÍODO: " + txtDataIni.getVlrString() + " ATÉ: " + txtDataFin.getVlrString() + "  ";

			}

			// The movement-type code goes into the SQL text directly and has no placeholder, so it
			// takes no bind index below. A zero or empty code adds no filter.
			if ( txtCodTipoMov.getVlrInteger() > 0 ) {
				sWhere += " AND V.CODTIPOMOV=" + txtCodTipoMov.getVlrInteger();

				// Adds " - " between caption parts only when the caption already has text, so it
				// never starts with a separator.
				if ( sCab.length() > 0 )
					sCab += " - ";

				sCab += "TIPO MOVTO: " + txtCodTipoMov.getVlrString().trim() + "-" + txtDescTipoMov.getVlrString();
			}

			if ( txtCodDocFisc.getText().trim().length() > 0 ) {

				// Each "?" added here must be matched by a set call in the same order further
				// down.
				sWhere += " AND V.CODDOCFISC=? ";

				if ( sCab.length() > 0 )
					sCab += " - ";

				sCab += "DOC.FISC.: " + txtCodDocFisc.getVlrString() + " - " + txtDescDocFisc.getText().trim();
			}

			// Always limits results to the three sale movement kinds, whatever other filters are
			// set.
			sWhere += " AND TM.TIPOMOV IN ('VD','VE','VT') ";

			if ( txtSerie.getText().trim().length() > 0 ) {

				sWhere += " AND V.SERIE=? ";

				if ( sCab.length() > 0 )
					sCab += " - ";

				sCab += "SERIE:  ";
				sCab += txtSerie.getVlrString().trim().toUpperCase();

			}

			// This condition must match the binding condition below. If they differed, the number
			// of placeholders and bound values would not agree.
			if ( ( txtDoctoIni.getVlrString().length() > 0 && txtDoctoFin.getVlrString().length() > 0 ) ) {

				sWhere += " AND V.DOCVENDA>=? AND V.DOCVENDA<=? ";
			}

			if ( cbVendaCanc.getVlrString().equals( "N" ) ) {

				sWhere += " AND NOT SUBSTR(V.STATUSVENDA,1,1)='C' ";

			}

			// The pending-status label is added straight after the previous caption text, with no
			// separator.
			filtrosNFe.append( " NFe Pendentes" );
			sCab += "Status NFe:" + filtrosNFe.toString();

			// The spreadsheet branch gives the columns readable aliases, which become the sheet
			// headers. The other branch keeps raw column names because imprimeTexto reads them by
			// those names.
			if ( "E".equals( rgTipo.getVlrString() ) ) {
				sSQL.append( "SELECT DISTINCT V.DTEMITVENDA DTEMISSAO, V.CODVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA NUMDOCTO, V.DTSAIDAVENDA DTSAIDA, V.STATUSVENDA, V.STATUSNFE," );
				sSQL.append( "V.CODCLI, V.CHAVENFECTE, V.VLRPRODVENDA VLRPRODUTOS, V.VLRDESCVENDA VLRDESCONTO, V.VLRDESCITVENDA VLRDESCITENS, V.VLRLIQVENDA VLRLIQUIDO, " );
				sSQL.append( "V.NPROTNFE NPROTOCOLONFE, V.RECIBOENVNFE, V.VLRBASEICMSVENDA VLRBASEICMS, V.VLRICMSVENDA VLRICMS, V.VLRBASEICMSSTVENDA VLRBASEICMSST, V.VLRICMSSTVENDA VLRICMSST, " );
				sSQL.append( "V.VLRPISVENDA VLRPIS, V.VLRCOFINSVENDA VLRCOFINS, V.VLRFRETEVENDA VLRFRETE, " );
				sSQL.append( "V.CODPLANOPAG, C.RAZCLI, P.DESCPLANOPAG," );
				// Subquery takes one payment-means row of the sale and turns its code 1 to 6 into
				// a label, or an empty string for other codes.
				sSQL.append( "(SELECT FIRST 1 CASE M.CODFORMAPAG WHEN 1 THEN 'DINHEIRO' WHEN 2 THEN 'CHEQUE' WHEN 3 THEN 'CARTAO DEBITO' WHEN 4 THEN 'CARTAO CREDITO' WHEN 5 THEN 'TEF' WHEN 6 THEN 'CREDIARIO' ELSE '' END AS DESCFORMAPAG " );
				sSQL.append( "FROM PVMEIOSPAG M WHERE M.CODVENDA=V.CODVENDA AND M.CODFILIAL=V.CODFILIAL AND M.TIPOVENDA=V.TIPOVENDA AND M.CODEMP=V.CODEMP) AS DESCFORMAPAG " );
			}
			else {
				sSQL.append( "SELECT DISTINCT V.DTEMITVENDA, V.CODVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA, V.DTSAIDAVENDA, V.STATUSVENDA, V.STATUSNFE, V.CODCLI, " );
				sSQL.append( "V.CHAVENFECTE, V.VLRPRODVENDA, V.VLRDESCVENDA, V.VLRDESCITVENDA, V.VLRLIQVENDA, V.NPROTNFE, V.RECIBOENVNFE, V.VLRBASEICMSVENDA, V.VLRICMSVENDA, V.VLRICMSSTVENDA," );
				sSQL.append( "V.VLRPISVENDA, V.VLRCOFINSVENDA, V.VLRFRETEVENDA, V.CODCLI, " );
				sSQL.append( "C.RAZCLI, P.DESCPLANOPAG," );
				sSQL.append( "(SELECT FIRST 1 CASE M.CODFORMAPAG WHEN 1 THEN 'DINHEIRO' WHEN 2 THEN 'CHEQUE' WHEN 3 THEN 'CARTAO DEBITO' WHEN 4 THEN 'CARTAO CREDITO' WHEN 5 THEN 'TEF' WHEN 6 THEN 'CREDIARIO' ELSE '' END AS DESCFORMAPAG " );
				sSQL.append( "FROM PVMEIOSPAG M WHERE M.CODVENDA=V.CODVENDA AND M.CODFILIAL=V.CODFILIAL AND M.TIPOVENDA=V.TIPOVENDA AND M.CODEMP=V.CODEMP) AS DESCFORMAPAG " );
			}

			// Inner joins drop sales without a matching movement type or client. The payment plan
			// is a left join, so a sale with no plan still appears, with a null plan description.
			sSQL.append( "FROM VDVENDA V " );
			sSQL.append( "INNER JOIN EQTIPOMOV TM ON TM.CODEMP=V.CODEMPTM AND TM.CODFILIAL=V.CODFILIALTM AND TM.CODTIPOMOV=V.CODTIPOMOV " );
			sSQL.append( "INNER JOIN VDCLIENTE C ON C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI " );
			sSQL.append( "LEFT JOIN FNPLANOPAG P ON P.CODPLANOPAG=V.CODPLANOPAG AND P.CODFILIAL=V.CODFILIALPG AND P.CODEMP=V.CODEMPPG " );
			sSQL.append( "WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.DTEMITVENDA BETWEEN ? AND ? " );

			sSQL.append( sWhere );
			// Pending means a NFe status that is null or not one of the three listed letters.
			// Sales with the listed document situation codes are also left out.
			sSQL.append( "AND ( V.STATUSNFE IS NULL OR V.STATUSNFE NOT IN ( 'N', 'C', 'L' ) ) " );
			sSQL.append( "AND V.CODSITDOC NOT IN ( '02', '03', '04', '05' ) " );

			if ( rgOrdem.getVlrString().equals( "C" ) ) {
				sSQL.append( "ORDER BY V.CODDOCFISC, V.SERIE, V.DOCVENDA " );
			}
			else if ( rgOrdem.getVlrString().equals( "D" ) ) {
				sSQL.append( "ORDER BY V.DTEMITVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA " );
			}
			else if ( rgOrdem.getVlrString().equals( "L" ) ) {
				sSQL.append( "ORDER BY V.CODCLI, V.CODVENDA " );
			}
			else {
				sSQL.append( " ORDER BY C.RAZCLI, V.CODVENDA " );
			}

			// Binding position shared by all optional filters. For example, with a document code
			// and a number range but no series, the bindings are company 1, branch 2, dates 3 and
			// 4, document code 5, and range 6 and 7.
			int ind = 1;

			// The cursor is scroll-insensitive and read-only. The same result set is handed on to
			// whichever output method is chosen.
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataFin.getVlrDate() ) );

			if ( txtCodDocFisc.getText().trim().length() > 0 )
				ps.setString( ind++, txtCodDocFisc.getVlrString() );

			if ( txtSerie.getText().trim().length() > 0 )
				ps.setString( ind++, txtSerie.getVlrString() );

			if ( ( ( txtDoctoIni.getVlrString().length() > 0 && txtDoctoFin.getVlrString().length() > 0 ) ) ) {
				ps.setInt( ind++, txtDoctoIni.getVlrInteger() );
				ps.setInt( ind++, txtDoctoFin.getVlrInteger() );
			}

			rs = ps.executeQuery();

			// Runs at most one output for the chosen letter; an unknown letter runs the query and
			// outputs nothing.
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
	 * Prints the rows to a paged text report and ends it with totals and the pending count. After
	 * the report is built, it is either previewed or sent to the printer.
	 */
	public void imprimeTexto( ResultSet rs, boolean bVisualizar, String sCab ) {

		PreparedStatement ps = null;

		StringBuffer sql = new StringBuffer();

		ImprimeOS imp = null;

		// Usable lines per page, one less than the printer reports; the break test below uses
		// linPag - 1.
		int linPag = 0;

		BigDecimal bTotalVal = null;

		BigDecimal bTotalDesc = null;

		BigDecimal bTotalLiq = null;

		BigDecimal bTotalAcres = null;

		// Exit date of the previous row, used to print a date only when it changes.
		String sDatasaidavenda = null;

		String sSTSNFe = "";

		try {

			bTotalVal = new BigDecimal( "0" );
			bTotalDesc = new BigDecimal( "0" );
			bTotalLiq = new BigDecimal( "0" );
			bTotalAcres = new BigDecimal( "0" );

			imp = new ImprimeOS( "", con );
			// The page-line count is read here; the extra verifLinPag call follows and its return
			// value is not used.
			linPag = imp.verifLinPag() - 1;
			imp.verifLinPag();
			imp.montaCab();
			imp.setTitulo( "Relatório de Vendas de NFs pendentes" );
			imp.addSubTitulo( "RELATORIO DE VENDAS NFS PENDENTES" + "   -   " + "PERIODO DE :" + txtDataIni.getVlrString() + " Até: " + txtDataFin.getVlrString() );

			// Clears pages already held by the printer object before any row is written.
			imp.limpaPags();

			if ( sCab.length() > 0 )
				imp.addSubTitulo( sCab );

			// Reimprimir cabeçalho nos saltos de página
			while ( rs.next() ) {
				// Imprimir a borda final dos itens e salto de página.
				if ( imp.pRow() >= linPag - 1 ) {
					// When the current line reaches the page limit, the bottom border is printed,
					// the page count goes up and the page is ejected. The next check then sees row
					// 0 and redraws the column header.
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "-", 133 ) + "+" );
					imp.incPags();
					imp.eject();
				}
				// Imprimir o cabeçalho das colunas e as bordas do cabeçalho.
				if ( imp.pRow() == 0 ) {
					// Runs for the first row and after each eject, printing the column titles
					// between two border lines.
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
				// Imprimir os itens e apenas suas bordas laterais.
				imp.say( imp.pRow() + 1, 0, imp.comprimido() );
				// Repeated exit dates print as an empty cell, so the date shows only on the first
				// row of each run. The runs follow the chosen sort order.
				if ( rs.getString( "dtsaidavenda" ) != null && !rs.getString( "dtsaidavenda" ).equals( sDatasaidavenda ) )
					imp.say( imp.pRow(), 0, "|" + Funcoes.sqlDateToStrDate( rs.getDate( "dtsaidavenda" ) ) );
				else
					imp.say( imp.pRow(), 0, "|" );

				// Turns the NFe status letter into a three-letter label. Null and unknown letters
				// both show as "DIG".
				if ( rs.getString( "STATUSNFE" )==null ) {

					sSTSNFe = "DIG";
				}
				else {

					// StatusNFe
					if ( rs.getString( "STATUSNFE" ).equals( "G" ) ) {
						sSTSNFe = "GER";
					}
					else if ( rs.getString( "STATUSNFE" ).equals( "A" ) ) {
						sSTSNFe = "ASS";
					}
					else if ( rs.getString( "STATUSNFE" ).equals( "V" ) ) {
						sSTSNFe = "VAL";
					}
					else if ( rs.getString( "STATUSNFE" ).equals( "E" ) ) {
						sSTSNFe = "ENV";
					}
					else if ( rs.getString( "STATUSNFE" ).equals( "N" ) ) {
						sSTSNFe = "AUT";
					}
					else if ( rs.getString( "STATUSNFE" ).equals( "T" ) ) {
						sSTSNFe = "TXT";
					}
					else if ( rs.getString( "STATUSNFE" ).equals( "C" ) ) {
						sSTSNFe = "CAN";
					}
					else {
						sSTSNFe = "DIG";
					}

				}
				imp.say( imp.pRow(), 12, "|" + rs.getString( "SERIE" ).trim() );
				// Each field is cut to its column width so the next "|" lands at its fixed
				// position; for example, a client name is cut to 41 characters to fit before
				// column 83.
				imp.say( imp.pRow(), 18, "|" + Funcoes.copy( rs.getString( "docvenda" ), 0, 9 ) );
				imp.say( imp.pRow(), 28, "|" + sSTSNFe );
				imp.say( imp.pRow(), 32, "|" + Funcoes.copy( rs.getString( "CodCli" ), 0, 8 ) );
				imp.say( imp.pRow(), 41, "|" + Funcoes.copy( rs.getString( "razcli" ), 0, 41 ) );
				imp.say( imp.pRow(), 83, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "vlrprodvenda" ) ) );
				// Shows the whole-sale discount when it is positive and the item discount
				// otherwise. A sale with 0.00 and 5.00 shows 5.00.
				imp.say( imp.pRow(), 96, "|" + ( rs.getDouble( "VlrDescVenda" ) > 0 ? Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString( "vlrdescvenda" ) ) : Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString( "vlrdescitvenda" ) ) ) );
				imp.say( imp.pRow(), 106, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "vlrliqvenda" ) ) );
				imp.say( imp.pRow(), 119, "|" + Funcoes.copy( rs.getString( "descplanopag" ), 0, 14 ) );
				imp.say( imp.pRow(), 135, "|" );

				if ( rs.getString( "VlrProdVenda" )!=null ) {
					// Totals add the string values as BigDecimal, so no rounding happens while
					// adding. Null columns are skipped.
					bTotalVal = bTotalVal.add( new BigDecimal( rs.getString( "VlrProdVenda" ) ) );
				}

				if ( rs.getString( "VlrDescVenda" )!=null ) {
					// Adds the same discount the row shows. This BigDecimal is made from a double,
					// so binary fraction digits can come into the sum.
					bTotalDesc = bTotalDesc.add( new BigDecimal( rs.getDouble( "VlrDescVenda" ) > 0 ? rs.getDouble( "VlrDescVenda" ) : rs.getDouble( "VlrDescItVenda" ) ) );
				}

				if ( rs.getString( "VlrLiqVenda" )!=null ) {
					bTotalLiq = bTotalLiq.add( new BigDecimal( rs.getString( "VlrLiqVenda" ) ) );
				}

				if ( rs.getString( "VlrFreteVenda" )!=null ) {
					// Freight is summed as the addition shown in the totals as "+Acressimo".
					bTotalAcres = bTotalAcres.add( new BigDecimal( rs.getString( "VlrFreteVenda" ) ) );
				}

				// Saves this row's exit date for the repeat check on the next row.
				sDatasaidavenda = rs.getString( "dtsaidavenda" );

			}
			// Imprimir a borda inferior final.
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			// The closing border uses "=" to set the totals apart from the last row's "-" borders.
			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );

			// Imprimir os totais.

			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "Total Geral:" );

			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalVal ) );
			imp.say( imp.pRow(), 135, "|" );

			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "-Desconto:" );

			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalDesc ) );
			imp.say( imp.pRow(), 135, "|" );

			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "+Acressimo:" );

			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalAcres ) );
			imp.say( imp.pRow(), 135, "|" );

			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "=Valor liquido:" );

			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalLiq ) );
			imp.say( imp.pRow(), 135, "|" );

			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "=Qtd NFes Pendentes:" );

			// The pending count comes from its own helper call for the same dates, not from the
			// rows printed above, so it ignores the other filters.
			imp.say( imp.pRow(), 121, "" + FuncoesVendas.getQtdNFesPendentes( con, txtDataIni.getVlrString(), txtDataFin.getVlrString() ) );
			imp.say( imp.pRow(), 135, "|" );

			imp.say( imp.pRow() + 1, 0, imp.comprimido() );

			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );

			// Ejects the last page and closes writing before the report is previewed or printed.
			imp.eject();

			imp.fechaGravacao();

			// Commits only when auto-commit is off, ending the transaction the report queries ran
			// in.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {

			Funcoes.mensagemErro( this, "Erro montando Relatório de Vendas de NFs pendentes!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

		// Runs after the catch as well, so preview or print is tried even when building the report
		// failed.
		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	/**
	 * Hands the open result set to the compiled report template with company, branch, caption and
	 * two pending counts as parameters. It shows the report in a window or prints it.
	 */
	public void imprimeGrafico( ResultSet rs, boolean bVisualizar, String sCab ) {

		HashMap<String, Object> hParam = new HashMap<String, Object>();

		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
		hParam.put( "FILTROS", sCab );
		// Both counts are read here through helper calls; the second gets no date range.
		hParam.put( "QTDNFEPENDENTE", FuncoesVendas.getQtdNFesPendentes( con, txtDataIni.getVlrString(), txtDataFin.getVlrString() ) );
		hParam.put( "QTDGERNFEPEND", FuncoesVendas.getQtdGerNFesPendentes( con ) );

		EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/fiscal/RVendasCont.jasper", "Vendas - NFs pendentes", null, rs, hParam, this );

		if ( bVisualizar )
			dlGr.setVisible( true );
		else {
			try {
				// The true flag asks JasperReports to show the print dialog before printing.
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão do Relatório de Vendas de NFs pendentes!\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}
		}

	}

	/**
	 * Writes every row to a spreadsheet with a fixed file name, so each run replaces the previous
	 * file. When previewing, it then opens the last spreadsheet written.
	 */
	private void imprimirExcel( boolean bVisualizar, ResultSet rs, String sFiltros ) {

		String arquivo = "VendasNFsPendentes.xls";

		Funcoes.geraRsToExcel( arquivo, rs, "S", "Relatório de Vendas de NFs pendentes", sFiltros );

		if ( bVisualizar ) {
			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch ( IOException e ) {
				// Only a failure to open the file is reported; the file itself has already been
				// written.
				Funcoes.mensagemInforma( null, "Não possível executar o programa!\nContacte a assistencia!" );
			}
		}
	}

	/**
	 * Does nothing; only losing focus matters.
	 */
	public void focusGained( FocusEvent arg0 ) {

	}

	/**
	 * After the start date is edited, moves the end date to the last day of the same month. A
	 * start of 10 April gives an end of 30 April, and a start in February gives day 28 or 29
	 * according to the year.
	 */
	public void focusLost( FocusEvent fevt ) {

		// Runs only for the start field and only when it holds a date, so clearing the field
		// leaves the end date unchanged.
		if ( fevt.getSource() == txtDataIni && txtDataIni.getVlrDate() != null ) {
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime( txtDataIni.getVlrDate() );
			cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( GregorianCalendar.DAY_OF_MONTH ) );
			txtDataFin.setVlrDate( cDataFim.getTime() );
		}

	}

}
