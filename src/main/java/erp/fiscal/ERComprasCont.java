/*
 * Builds a report of purchase, return and transfer invoices within a chosen emission period for
 * accounting, and outputs it as a printer text page, a Jasper report or an Excel sheet. The
 * constructor lays out the filter form, wires three read-only lookups and defaults the period to
 * the whole previous month. setConexao must run before the lookups can resolve codes and before
 * imprimir queries through the frame's connection. imprimir checks the filters, builds one SQL
 * query with a matching header text and hands the open ResultSet to imprimeTexto, imprimeGrafico
 * or imprimirExcel, according to the output type. focusLost keeps the end date at the last day of
 * the start date's month.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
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
 * Report frame that also listens for focus changes, so that leaving the start-date field can reset
 * the end date.
 */
public class ERComprasCont extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataIni = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	
	private JTextFieldPad txtDataFin = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	
	private JTextFieldPad txtDoctoIni = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDoctoFin = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
		
	private JTextFieldPad txtSerie = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldFK txtDescDocFisc = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtModDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );
	
	private JCheckBoxPad cbCompraCanc = new JCheckBoxPad( "Mostrar Canceladas", "S", "N" );
	
	/**
	 * Output order choice: C, D, L or R, each mapped to an ORDER BY in imprimir.
	 */
	private JRadioGroup<?, ?> rgOrdem = null;

	/**
	 * Output type choice: T for text, G for the Jasper report, E for Excel; imprimir dispatches on
	 * these values.
	 */
	private JRadioGroup<?, ?> rgTipo = null;
	
	private Vector<String> vLabs1 = new Vector<String>();

	private Vector<String> vVals1 = new Vector<String>();

	/**
	 * Lookup on the TIPOMOV table that fills the movement-type description from the typed code.
	 */
	private ListaCampos lcMov = new ListaCampos( this, "TM" );

	/**
	 * Lookup on TABDOCFISC that fills the fiscal document description and model; setUsaME(false)
	 * is applied to it before its fields are added.
	 */
	private ListaCampos lcDocFisc = new ListaCampos( this, "TD" );

	/**
	 * Lookup on SERIE that validates the typed series code.
	 */
	private ListaCampos lcSerie = new ListaCampos( this, "SE" );

	public ERComprasCont() {

		super();

		setTitulo( "Compras/Dev./Trans.emitidas - NFs para Contabilidade" );
		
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

		// Values line up by index with labels, so "Gráfico" selects "G", the default set on the
		// next line.
		rgTipo = new JRadioGroup<String, String>( 1, 2, vLabs1, vVals1 );
		rgTipo.setVlrString( "G" );

		Vector<String> vLabs6 = new Vector<String>(); // Array para os labels
		Vector<String> vVals6 = new Vector<String>(); // Array para os valores
		vLabs6.addElement( "CDF/Série/NºDocto" );
		vLabs6.addElement( "Dt./CDF/Sér./NºDoc.");
		vLabs6.addElement( "Código Fornec." );
		vLabs6.addElement( "Raz.Soc.Fornec.");
		vVals6.addElement( "C" );
		vVals6.addElement( "D" );
		vVals6.addElement( "L" );
		vVals6.addElement( "R" );
		// "R" has no explicit test in imprimir and reaches its final else branch, ordering by
		// supplier name.
		rgOrdem = new JRadioGroup<String, String>( 2, 2, vLabs6, vVals6 );
		rgOrdem.setVlrString( "C" );

		lcMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
		lcMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );
		lcMov.montaSql( false, "TIPOMOV", "EQ" );
		lcMov.setQueryCommit( false );
		lcMov.setReadOnly( true );
		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setTabelaExterna( lcMov );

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

		adic( cbCompraCanc, 7, 220, 200, 20 );
		adic( new JLabelPad( "Ordenar por:" ), 7, 240, 80, 20 );
		adic( rgOrdem, 7, 260, 280, 40 );

		// Derives the default period from today: the start moves back one month and then to day 1,
		// the end moves back one month and then to that month's last day, so opening the form in a
		// month after a 30-day one gives day 1 to day 30 of that month.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		cDataIni.add( Calendar.MONTH, -1 );
		cDataIni.set( Calendar.DATE, cDataFim.getActualMinimum( Calendar.DATE ) );
		cDataFim.add( Calendar.MONTH, -1 );
		// getActualMaximum is read after the month shift, so the day count is that of the previous
		// month, not the current one.
		cDataFim.set( Calendar.DATE, cDataFim.getActualMaximum( Calendar.DATE ) );

		txtDataIni.setVlrDate( cDataIni.getTime() );
		txtDataFin.setVlrDate( cDataFim.getTime() );

		// Only the start date is watched; editing the end date directly leaves the start date
		// unchanged.
		txtDataIni.addFocusListener( this );

	}

	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcMov.setConexao( cn );
		lcDocFisc.setConexao( cn );
		lcSerie.setConexao( cn );
	}

	@Override
	public void imprimir( boolean bVisualizar ) {
		
		try {
	
			// Stops when the end date falls before the start date; equal dates pass and give a
			// one-day period.
			if( txtDataFin.getVlrDate().before( txtDataIni.getVlrDate() ) ) {
				Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
				return;
			}

			// Document numbers must be given as a pair: an initial of 100 with a blank final shows
			// the message and returns, and so does a final with no initial; both blank skips the
			// range filter.
			if( txtDoctoIni.getVlrString().length() > 0 && txtDoctoFin.getVlrString().equals( "" ) || txtDoctoFin.getVlrString().length() > 0 && txtDoctoIni.getVlrString().equals( "" ) ) {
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
	
			  // Only the Jasper header receives the period here; the text output prints the period
			  // in its own subtitle instead.
			  if("G".equals(rgTipo.getVlrString())){
				sCab += "PERÍODO: " + txtDataIni.getVlrString() + " ATÉ: " + txtDataFin.getVlrString() + "  ";
			}
			  
			  // The movement type is inserted as a literal integer rather than bound, so it takes
			  // no place in the parameter order below; a zero or blank code adds no filter.
			  if (txtCodTipoMov.getVlrInteger() > 0) {
				sWhere += " AND C.CODTIPOMOV=" + txtCodTipoMov.getVlrInteger();
				if (sCab.length() > 0)
					sCab += " - ";
				sCab += "TIPO MOVTO: " + txtCodTipoMov.getVlrString().trim() + "-" + txtDescTipoMov.getVlrString();
			}
	
			// Each active filter is joined to sCab with " - ", giving for example "TIPO MOVTO:
			// 5-desc - DOC.FISC.: 55 - desc".
			if( txtCodDocFisc.getText().trim().length() > 0 ) {
				sWhere += " AND C.CODDOCFISC=? ";
				if( sCab.length() > 0 )
					sCab += " - ";
				sCab += "DOC.FISC.: " + txtCodDocFisc.getVlrString() + " - " + txtDescDocFisc.getText().trim();
			}
	
			// Always limits rows to the four movement types CP, DV, TR and RE, whatever the other
			// filters.
			sWhere += " AND TM.TIPOMOV IN ('CP', 'DV', 'TR', 'RE') ";
	
			if( txtSerie.getText().trim().length() > 0 ) {
				sWhere += " AND C.SERIE=? ";
				if(sCab.length()>0)
					sCab += " - ";
				sCab += "SERIE:  ";
				sCab += txtSerie.getVlrString().trim().toUpperCase();
			}
			
			if( txtDoctoIni.getVlrString().length() > 0 && txtDoctoFin.getVlrString().length() > 0 ) {
				sWhere += " AND C.DOCCOMPRA>=? AND C.DOCCOMPRA<=? ";
			}

			// With the box unchecked, every status whose first character is C is excluded.
			if( cbCompraCanc.getVlrString().equals( "N" ) ) {
				sWhere += " AND NOT SUBSTR(C.STATUSCOMPRA,1,1)='C' ";
			}
			
			// The header always ends with this NFe status text, matching the fixed STATUSNFE='N'
			// condition added to the query below.
			filtrosNFe.append( " NFe Autorizada" );
						
			sCab += "Status NFe:" + filtrosNFe.toString();

			// The Excel query renames columns with aliases so the sheet gets readable headers; it
			// includes CODPLANOPAG but leaves out supplier code and name.
			if( "E".equals( rgTipo.getVlrString() ) ) {
				sSQL.append( "SELECT DISTINCT C.DTEMITCOMPRA DTEMISSAO, C.CODCOMPRA, C.CODDOCFISC, C.SERIE, C.DOCCOMPRA NUMDOCTO, C.DTENTCOMPRA DTENTRADA, C.STATUSCOMPRA, C.STATUSNFE," );			
				sSQL.append( "C.CHAVENFECTE, C.VLRPRODCOMPRA VLRPRODUTOS, C.VLRDESCCOMPRA VLRDESCONTO, C.VLRDESCITCOMPRA VLRDESCITENS, C.VLRLIQCOMPRA VLRLIQUIDO, " );			
				sSQL.append( "C.NPROTNFE NPROTOCOLONFE, C.RECIBOENVNFE, C.VLRBASEICMSCOMPRA VLRBASEICMS, C.VLRICMSCOMPRA VLRICMS, C.VLRBASEICMSSTCOMPRA VLRBASEICMSST, C.VLRICMSSTCOMPRA VLRICMSST, " );			
				sSQL.append( "C.VLRPISCOMPRA VLRPIS, C.VLRCOFINSCOMPRA VLRCOFINS, C.VLRFRETECOMPRA VLRFRETE, " );
				sSQL.append( "C.CODPLANOPAG, P.DESCPLANOPAG " );
			}
			else {
				// The text and Jasper outputs use this column list, which exposes DTENTCOMPRA
				// again as DTSAIDACOMPRA, the name imprimeTexto groups on, plus CODFOR and RAZFOR.
				sSQL.append( "SELECT DISTINCT C.DTEMITCOMPRA, C.CODCOMPRA, C.CODDOCFISC, C.SERIE, C.DOCCOMPRA, C.DTENTCOMPRA, C.STATUSCOMPRA, C.STATUSNFE," );			
				sSQL.append( "C.CHAVENFECTE, C.VLRPRODCOMPRA, C.VLRDESCCOMPRA, C.VLRDESCITCOMPRA, C.VLRLIQCOMPRA, C.NPROTNFE, C.RECIBOENVNFE, C.VLRBASEICMSCOMPRA, C.VLRICMSCOMPRA, C.VLRICMSSTCOMPRA," );			
				sSQL.append( "C.VLRPISCOMPRA, C.VLRCOFINSCOMPRA, C.VLRFRETECOMPRA, " );
				sSQL.append( "P.DESCPLANOPAG, C.DTENTCOMPRA DTSAIDACOMPRA, C.CODFOR, F.RAZFOR " );
			}
			sSQL.append( "FROM CPCOMPRA C " );
			sSQL.append( "INNER JOIN EQTIPOMOV TM ON TM.CODEMP=C.CODEMPTM AND TM.CODFILIAL=C.CODFILIALTM AND TM.CODTIPOMOV=C.CODTIPOMOV " );			
			sSQL.append( "INNER JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR " );			
			// A left join keeps purchases that have no payment plan, with a null description.
			sSQL.append( "LEFT JOIN FNPLANOPAG P ON P.CODPLANOPAG=C.CODPLANOPAG AND P.CODFILIAL=C.CODFILIALPG AND P.CODEMP=C.CODEMPPG " );
			// The first four placeholders are company, branch and the inclusive emission-date
			// range; sWhere follows, so its placeholders come after these.
			sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.DTEMITCOMPRA BETWEEN ? AND ? " );			
			sSQL.append( sWhere );
			// COALESCE turns a null INDEMITCOMPRA into a blank, so rows with no flag are excluded
			// along with any value other than '0'.
			sSQL.append("AND C.STATUSNFE='N' AND COALESCE(C.INDEMITCOMPRA,' ')='0' ");
			
			if( rgOrdem.getVlrString().equals( "C" ) ) {
				sSQL.append( "ORDER BY C.CODDOCFISC, C.SERIE, C.DOCCOMPRA " );
			} else if( rgOrdem.getVlrString().equals( "D" ) ) {
				sSQL.append( "ORDER BY C.DTEMITCOMPRA, C.CODDOCFISC, C.SERIE, C.DOCCOMPRA " );
			} else if( rgOrdem.getVlrString().equals( "L" ) ) {
				sSQL.append( "ORDER BY C.CODFOR, C.CODCOMPRA " );
			} else {
				sSQL.append( " ORDER BY F.RAZFOR, C.CODCOMPRA " );				
			}
	
			// Binding must follow the placeholder order in sWhere: fiscal document, then series,
			// then the two document bounds, each bound only under the same test that added its
			// placeholder.
			int ind = 1;
			// A scrollable, read-only cursor is requested, and the result set is handed to the
			// output method still open.
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataFin.getVlrDate() ) );
	
			if( txtCodDocFisc.getText().trim().length() > 0 )
				ps.setString( ind++, txtCodDocFisc.getVlrString() );
	
			if( txtSerie.getText().trim().length() > 0 )
				ps.setString( ind++, txtSerie.getVlrString() );
	
			if( txtDoctoIni.getVlrString().length() > 0 && txtDoctoFin.getVlrString().length() > 0 ) {
				ps.setInt( ind++, txtDoctoIni.getVlrInteger() );
				ps.setInt( ind++, txtDoctoFin.getVlrInteger() );
			}
	
			rs = ps.executeQuery();
	
			// A type value outside T, G and E runs the query but produces no output.
			if( "T".equals( rgTipo.getVlrString() ) ) {
				imprimeTexto( rs, bVisualizar, sCab );
			} else if("G".equals( rgTipo.getVlrString() ) ){
				imprimeGrafico( rs, bVisualizar, sCab);
			} else if("E".equals(rgTipo.getVlrString())){			
				imprimirExcel( bVisualizar, rs, sCab );
			}
			
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar dados da Compra!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	
	}

	/**
	 * Prints the rows in 136-column compressed text through ImprimeOS, drawing headers and page
	 * breaks by hand, then a block of grand totals, and finally previews or prints the job.
	 */
	public void imprimeTexto(ResultSet rs, boolean bVisualizar, String sCab) {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		ImprimeOS imp = null;
		int linPag = 0;
		BigDecimal bTotalVal=null;
		BigDecimal bTotalDesc=null;
		BigDecimal bTotalLiq=null;
		BigDecimal bTotalAcres=null;
		String sDatasaidaCompra=null; 
		String sSTSNFe="";
		
		try {	
			bTotalVal = new BigDecimal("0");
			bTotalDesc = new BigDecimal("0");
			bTotalLiq = new BigDecimal("0");
			bTotalAcres = new BigDecimal("0");
			imp = new ImprimeOS( "", con );
			// linPag holds the usable line count less one; the loop below ejects when the current
			// row reaches linPag - 1.
			linPag = imp.verifLinPag() - 1;
			imp.verifLinPag();
			imp.montaCab();
			imp.setTitulo( "Relatório de Compras/Dev./Trans.emitidas - NFs para Contabilidade" );

			imp.addSubTitulo( "RELATORIO DE COMPRAS/DEV./TRANS.EMITIDAS - NFS PARA CONTABILIDADE   -   PERIODO DE :" + txtDataIni.getVlrString() + " Até: " + txtDataFin.getVlrString() );

			imp.limpaPags();

			if( sCab.length() > 0 )
				imp.addSubTitulo( sCab );
			
			while( rs.next() ) {
								
				// Near the page end it closes the frame with a bottom rule and ejects, so the next
				// row begins at row 0 and gets a new header.
				if( imp.pRow() >= linPag - 1 ) {
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "-", 133 ) + "+" );
					imp.incPags();
					imp.eject();
				}

				// Row 0 means a new page: the page header and column titles are printed before the
				// first data line.
				if( imp.pRow() == 0 ) {
					imp.impCab( 136, true );
					imp.say( imp.pRow(), 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|Dt.Saida" );
					imp.say( imp.pRow(), 12, "|Serie" );
					imp.say( imp.pRow(), 18, "|Documento" ); 
					imp.say( imp.pRow(), 28, "|NFe" ); 
					imp.say( imp.pRow(), 32, "|Cod.For." );
					imp.say( imp.pRow(), 41, "| Fornecedor" );
					imp.say( imp.pRow(), 83, "|   Valor" );
					imp.say( imp.pRow(), 96, "| Desc." );
					imp.say( imp.pRow(), 106, "|  Liquido" );
					imp.say( imp.pRow(), 119, "| F.Pagto." );
					imp.say( imp.pRow(), 135, "|" );
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );	
					
				}
				
				imp.say( imp.pRow() + 1, 0, imp.comprimido() );
				// Repeated dates are blanked: the date prints only when it differs from the
				// previous row's; sDatasaidaCompra starts null, so the first row always shows it.
				if(!rs.getString( "dtsaidaCompra" ).equals(sDatasaidaCompra))
					imp.say( imp.pRow(), 0, "|" + Funcoes.sqlDateToStrDate( rs.getDate( "dtsaidaCompra" ) ) );
				else
					imp.say( imp.pRow(), 0, "|" );
				
				// Maps the one-letter NFe status to a three-letter code for the narrow NFe column;
				// null or any unknown letter prints DIG.
				if(rs.getString("STATUSNFE")==null) { //digitada
					sSTSNFe = "DIG";
				} else if(rs.getString("STATUSNFE").equals("G")) {//gerada
					sSTSNFe = "GER";
				} else if(rs.getString("STATUSNFE").equals("A")) {//assinada
					sSTSNFe = "ASS";
				} else if(rs.getString("STATUSNFE").equals("V")) {//validada
					sSTSNFe = "VAL";
				} else if(rs.getString("STATUSNFE").equals("E")) {//enviada
					sSTSNFe = "ENV";
				} else if(rs.getString("STATUSNFE").equals("N")) {//autorizada
					sSTSNFe = "AUT";
				} else if(rs.getString("STATUSNFE").equals("T")) {//imprimir texto
					sSTSNFe = "TXT";
				} else if(rs.getString("STATUSNFE").equals("C")) {//cancelado
					sSTSNFe = "CAN";
				} else {
					sSTSNFe = "DIG";
				}
				
				imp.say( imp.pRow(), 12, "|" + rs.getString( "SERIE" ).trim() );
				imp.say( imp.pRow(), 18, "|" + Funcoes.copy( rs.getString( "DOCCOMPRA" ), 0, 9 ) );
				imp.say( imp.pRow(), 28, "|" + sSTSNFe );//NFe status
				imp.say( imp.pRow(), 32, "|" + Funcoes.copy( rs.getString( "CODFOR" ), 0, 8 ) );
				imp.say( imp.pRow(), 41, "|" + Funcoes.copy( rs.getString( "RAZFOR" ), 0, 41 ) );
				imp.say( imp.pRow(), 83, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "VLRPRODCOMPRA" ) ) );
				// Uses the header discount when it is positive, otherwise the item discount: a
				// header discount of 0 and item discount of 5.00 prints 5.00.
				imp.say( imp.pRow(), 96, "|" + ((rs.getDouble( "VLRDESCCOMPRA" ) > 0) ? Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString( "VLRDESCCOMPRA" ) ) : Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString( "vlrdescitCOMPRA" ) )));
				imp.say( imp.pRow(), 106, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "VLRLIQCOMPRA" ) ) );
				imp.say( imp.pRow(), 119, "|" + Funcoes.copy( (rs.getString( "descplanopag" )), 0, 14 ) );
				imp.say( imp.pRow(), 135, "|" );
				//CALCULA O TOTAL GERAL
				if(rs.getString("VlrProdCOMPRA")!=null)								
					bTotalVal = bTotalVal.add(new BigDecimal(rs.getString("VlrProdCOMPRA")));
				// The total follows the same rule as the column, adding the item discount when the
				// header discount is not positive; the row is only counted when VlrDescCOMPRA
				// itself is not null.
				if(rs.getString("VlrDescCOMPRA")!=null)
					bTotalDesc = bTotalDesc.add(new BigDecimal( (rs.getDouble("VlrDescCOMPRA") > 0) ? rs.getDouble("VlrDescCOMPRA") : rs.getDouble("VlrDescItCOMPRA")));
				if(rs.getString("VlrLiqCOMPRA")!=null)
					bTotalLiq = bTotalLiq.add(new BigDecimal(rs.getString("VlrLiqCOMPRA")));
				// Freight is summed into the "Acressimo" total even though no per-row freight
				// column is printed.
				if(rs.getString("VlrFreteCOMPRA")!=null)
					bTotalAcres = bTotalAcres.add(new BigDecimal(rs.getString("VlrFreteCOMPRA")));
									
				// Remembers this row's date so the next row can blank a repeated one.
				sDatasaidaCompra=rs.getString("dtsaidaCOMPRA");
				
			}
			
			// After the last row a double rule and the four totals are printed; with no rows every
			// total is 0.
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );
						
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
			imp.say( imp.pRow(), 135, "|" );

			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );

			imp.eject();
			imp.fechaGravacao();

			// Commits only when auto-commit is off, closing the transaction opened by the reads.
			if( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro montando Relatório de Compras/Dev./Trans.emitidas - NFs para Contabilidade!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

		// Preview or printing runs after the try block, so it also runs when a database error was
		// caught.
		if( bVisualizar ) {
			imp.preview( this );
		} else {
			imp.print();
		}

	}

	/**
	 * Fills a compiled Jasper report with the open ResultSet and the parameters CODEMP, CODFILIAL
	 * and FILTROS, and shows the result in a viewer or sends it to the printer.
	 */
	public void imprimeGrafico(ResultSet rs, boolean bVisualizar, String sCab){

		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "CPCOMPRA" ));

		// FILTROS carries the header text built in imprimir, including the period in this mode.
		hParam.put( "FILTROS", sCab);
		
	    EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/fiscal/RComprasCont.jasper", "Compras/Dev./Trans.emitidas - Contabilidade", null, rs, hParam, this );
		
		if(bVisualizar) {
			dlGr.setVisible( true );
		}else{
			try {
				// The true argument makes Jasper show the print dialog before printing.
				JasperPrintManager.printReport(dlGr.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão do Relatório de Compras/Dev./Trans.emitidas - NFs para Contabilidade!\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Writes the result set to a fixed file name with the filter text as a header, and opens the
	 * sheet only when previewing; otherwise the file is just written.
	 */
	private void imprimirExcel( boolean bVisualizar, ResultSet rs, String sFiltros ) {
		String arquivo = "ComprasNFsCont.xls";

		Funcoes.geraRsToExcel( arquivo, rs, "S", "Relatório de Compras/Dev./Trans.emitidas - NFs para Contabilidade", sFiltros );

		if ( bVisualizar ) {

			// Executa o arquivo Excel criando no método geraRsToExcel
			try {
				// Opens the sheet most recently produced by geraRsToExcel, so it must run after
				// that call.
				Funcoes.abreUltimaPlanilhaExcel();
			} catch ( IOException e ) {
				Funcoes.mensagemInforma( null,"Não possível executar o programa!\nContacte a assistencia!" );
			}
		}
	}
		
	@Override
	public void focusGained(FocusEvent fevt) {
	}

	@Override
	public void focusLost( FocusEvent fevt ) {

		if( fevt.getSource() == txtDataIni && txtDataIni.getVlrDate() != null ) {
			GregorianCalendar cDataFim = new GregorianCalendar();

			cDataFim.setTime( txtDataIni.getVlrDate() );
			cDataFim.set( Calendar.DATE, cDataFim.getActualMaximum( Calendar.DATE ) );
			txtDataFin.setVlrDate( cDataFim.getTime() );
		}

	}
}
