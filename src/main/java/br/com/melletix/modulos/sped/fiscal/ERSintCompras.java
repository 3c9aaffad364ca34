/*
 * Builds a purchases summary report. A form collects an optional branch, a date range and the date
 * column to filter on. imprimir then assembles one of three grouped SQL queries that sum purchase
 * values: per branch, per branch and product line, or per branch and accounting class. For text
 * and spreadsheet output the query runs here and its result set goes to imprimirTexto or
 * imprimirExcel; for graphic output the SQL text and the form values go to a layout class loaded
 * by name. Two numeric fields act as shared running totals, and setConexao must run before
 * printing because the branch lookup and the preference query both need the connection.
 */
package br.com.melletix.modulos.sped.fiscal;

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
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.layout.componentes.LeiauteGR;

/**
 * Report window; it listens for focus only so the end date can follow the start date.
 */
public class ERSintCompras extends ERelatorio implements FocusListener{
	
	private static final long serialVersionUID = 1L;
	private JTextFieldPad txtDtIni = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtDtFim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtCodFilial = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );
	private JTextFieldFK txtRazFilial = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldFK txtNomeFilial = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 ); 
	private JTextFieldFK txtEndFilial = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldFK txtNumFilial = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtCnpjFilial = new JTextFieldFK( JTextFieldPad.TP_STRING, 14, 0 );
	private JTextFieldFK txtInscFilial = new JTextFieldFK( JTextFieldPad.TP_STRING, 15, 0 );
	private JTextFieldFK txtCidFilial = new JTextFieldFK( JTextFieldPad.TP_STRING, 30, 0 );
	private JTextFieldFK txtUFFilial = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );
	/**
	 * Not placed on the form; imprimirTexto uses it as the BigDecimal accumulator for the current
	 * branch's subtotal and resets it to zero at each branch change.
	 */
	private JTextFieldPad txtVlrFilialRel = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 18, 5 ); 
	/**
	 * Also off the form; it accumulates every row's VLRCOMPRA into the grand total printed in the
	 * text footer.
	 */
	private JTextFieldPad txtVlrTotalRel = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 18, 5 ); 
	/**
	 * Checked value "S" keeps cancelled purchases; "N", set as the default in the constructor,
	 * makes imprimir add the cancellation exclusions to the where clause.
	 */
	private JCheckBoxPad cbComprasCanc = new JCheckBoxPad( "Mostrar Canceladas", "S", "N" );
	/**
	 * Lookup over the branch table, keyed by txtCodFilial, with the other filial fields registered
	 * as its described columns.
	 */
	private ListaCampos lcFilial = new ListaCampos( this );
	private Vector<String> vLabsFiltro = new Vector<String>();
	private Vector<String> vValsFiltro = new Vector<String>();
	private JRadioGroup<String, String> rgFiltro = null; 
	private JRadioGroup<?, ?> rgOrdem = null;
	private Vector<String> vDesc = new Vector<String>();
	private Vector<String> vOpc = new Vector<String>();
	private JRadioGroup<?, ?> rgTipo = null;
	private JRadioGroup<?, ?> rgModelo = null;
	/**
	 * Filter description shown in the text header and passed to the Excel and graphic outputs; as
	 * a field, its value carries over from one imprimir call to the next.
	 */
	private String sFiltros1 = "";
	private String sFiltros2 = "";
	/**
	 * Set by setConexao from getPrefere; index 0 holds the USAREFPROD preference.
	 */
	private boolean[] bPrefs = null;
	
	public ERSintCompras() { 
		
		super();
		setTitulo( "Relatório de Compras" );
		setAtribos( 80, 30, 360, 460 );

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Texto" );
		vLabs.addElement( "Gráfico" );
		vLabs.addElement( "Excel" );
		vVals.addElement( "T" );
		vVals.addElement( "G" );
		vVals.addElement( "E" );
		// Output kind codes: T text, G graphic (the default), E spreadsheet; imprimir dispatches
		// on these values.
		rgTipo = new JRadioGroup<String, String>( 2, 2, vLabs, vVals );
		rgTipo.setVlrString( "G" );
		
		Vector<String> vLabs1 = new Vector<String>();
		Vector<String> vVals1 = new Vector<String>();
		vLabs1.addElement( "Filiais" );
		vLabs1.addElement( "Filial/Linha" );
		vLabs1.addElement( "Filial/Class.Contábil" );
		
		vVals1.addElement( "F" );
		vVals1.addElement( "L" );
		vVals1.addElement( "C" );
		
		// Model codes F, L and C choose both the SQL grouping and the text layout; L is
		// preselected.
		rgModelo = new JRadioGroup<String, String>( 2, 2, vLabs1, vVals1 );
		rgModelo.setVlrString( "L" );
		
		vLabsFiltro.addElement( "Emissão" );
		vLabsFiltro.addElement( "Entrada" );
		vLabsFiltro.addElement( "Digitação" );
		vValsFiltro.addElement( "E" );
		vValsFiltro.addElement( "R" );
		vValsFiltro.addElement( "D" );
		// Filter codes choose the date column of the period condition: E emission, R entry (the
		// default), D insertion.
		rgFiltro = new JRadioGroup<String, String>( 1, 3, vLabsFiltro, vValsFiltro );
		rgFiltro.setVlrString( "R" );


		lcFilial.setUsaME( false );
		lcFilial.add( new GuardaCampo( txtCodFilial, "CodFilial", "Cód.Fil.", ListaCampos.DB_PK, false ) );
		lcFilial.add( new GuardaCampo( txtRazFilial, "RazFilial", "Razão Social da Filial", ListaCampos.DB_SI, false ) );
		lcFilial.add( new GuardaCampo( txtNomeFilial, "NomeFilial", "Nome da Filial", ListaCampos.DB_SI, false ) );
		lcFilial.add( new GuardaCampo( txtCidFilial, "CidFilial", "Cidade", ListaCampos.DB_SI, false ) );
		lcFilial.add( new GuardaCampo( txtUFFilial, "UFFilial", "UF", ListaCampos.DB_SI, false ) );
		lcFilial.add( new GuardaCampo( txtEndFilial, "EndFilial", "Endereço", ListaCampos.DB_SI, false ) );
		lcFilial.add( new GuardaCampo( txtNumFilial, "NumFilial", "Número", ListaCampos.DB_SI, false ) );
		lcFilial.add( new GuardaCampo( txtCnpjFilial, "CnpjFilial", "CNPJ", ListaCampos.DB_SI, false ) );
		lcFilial.add( new GuardaCampo( txtInscFilial, "InscFilial", "Insc.Estadual", ListaCampos.DB_SI, false ) );
		txtRazFilial.setSize( 297, 20 );
		txtNomeFilial.setSize( 297, 20 );
		txtEndFilial.setSize( 297, 20 );
		txtCnpjFilial.setSize( 120, 20 );
		txtInscFilial.setSize( 130, 20 );
		txtCidFilial.setSize( 130, 20 );
		// Builds the lookup query over the FILIAL table with the SG prefix; the lookup is
		// read-only and does not commit per query.
		lcFilial.montaSql( false, "FILIAL", "SG" );
		lcFilial.setQueryCommit( false );
		lcFilial.setReadOnly( true );
		txtCodFilial.setTabelaExterna( lcFilial );

		adic( new JLabel( "Cód.Filial" ), 7, 5, 70, 20 );
		adic( txtCodFilial, 7, 25, 70, 20 );
		txtCodFilial.setFK( true );
		txtCodFilial.setNomeCampo( "CODFILIAL" );
		adic( new JLabel( "Cidade da filial" ), 80, 5, 227, 20 );
		adic( txtCidFilial, 80, 25, 227, 20 );
		
		JLabel periodo = new JLabel("Periodo", JLabel.CENTER);
		periodo.setOpaque(true);
		JLabel borda = new JLabel();
		borda.setBorder(BorderFactory.createEtchedBorder());
		
		adic( rgFiltro, 7, 65, 300, 30, "Filtrar por: ");
		adic( periodo, 	20, 95, 60, 20 );
		adic( borda, 	7, 105, 300, 45 );
		adic( txtDtIni, 20, 120, 110, 20 );
		adic( new JLabel( "até", JLabel.CENTER ), 120, 120, 40, 20 );
		adic( txtDtFim, 170, 120, 110, 20 );
		adic( rgModelo, 7, 230, 303, 60 );
		adic( rgTipo, 7, 300, 303, 60 );
		adic( cbComprasCanc, 7, 360, 303, 20 );
		cbComprasCanc.setVlrString( "N" );
		
		// The default range is the whole previous month. Opened on 15 March, the start becomes 1
		// February and the end the last day of February (28 or 29). The start's day comes from
		// cDataFim's actual minimum, which is 1 for every month.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		cDataIni.add( GregorianCalendar.MONTH, -1 );
		cDataIni.set( GregorianCalendar.DATE, cDataFim.getActualMinimum( GregorianCalendar.DATE ) );
		cDataFim.add( GregorianCalendar.MONTH, -1 );
		cDataFim.set( GregorianCalendar.DATE, cDataFim.getActualMaximum( GregorianCalendar.DATE ) );
		txtDtIni.setVlrDate( cDataIni.getTime() );
		txtDtFim.setVlrDate( cDataFim.getTime() );
		// Only the start date is watched; focusLost then moves the end date to match it.
		txtDtIni.addFocusListener(this);

	}


	/**
	 * Builds the query for the chosen model, binds and runs it unless graphic output is chosen,
	 * then hands off to the writer for the chosen type. SQL errors are shown through
	 * Funcoes.mensagemErro and printed to the console.
	 */
	public void imprimir( boolean bVisualizar ) {

		PreparedStatement ps = null; 
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		String sLinhaFina = Funcoes.replicate( "-", 77 );
		String sLinhaLarga = Funcoes.replicate( "=", 77 );
		ImprimeOS imp = null;
		int linPag = 0;
		BigDecimal bVlr = new BigDecimal( "0" );
		StringBuilder where = new StringBuilder(); // Monta a cláusula where da consulta
	/*******************
	 * PREPARA FILTROS *
	 *******************/
		try {
			where.append( "" );
			// The branch filter applies whenever the code field has text. The period filter
			// depends only on the start date being filled, and when it applies both dates are
			// bound.
			boolean Filial = txtCodFilial.getVlrString().trim().length() > 0;
			boolean Periodo = txtDtIni.getVlrString().trim().length() > 0;

			if (Filial) {
				// With branch 2, the first run produces "Filial: 2"; on later runs the field is
				// already non-empty, so it becomes " / Filial: 2".
				if(sFiltros1.trim().length() > 0){
					sFiltros1 = " / Filial: "+txtCodFilial.getVlrString();
				}
				else sFiltros1 = "Filial: "+txtCodFilial.getVlrString();
			}

			// Each fragment starts with AND because it is appended after the fixed WHERE
			// conditions. Its two placeholders therefore come after the optional branch
			// placeholder, which matches the binding order below.
			if (Periodo) { 
				// Filtra o período pela data escolhida
				if (rgFiltro.getVlrString().equals("E")){
					where.append("AND C.DTEMITCOMPRA BETWEEN ? AND ? ");
				}
				else if (rgFiltro.getVlrString().equals("R")){
					where.append("AND C.DTENTCOMPRA BETWEEN ? AND ? ");
				}
				else if (rgFiltro.getVlrString().equals("D")){
					where.append("AND C.DTINS BETWEEN ? AND ? ");
				}
			}

			// Drops purchases whose status starts with X or whose NFe status is C.
			if ( cbComprasCanc.getVlrString().equals( "N" ) ) {
				where.append(" AND NOT SUBSTR(C.STATUSCOMPRA,1,1)='X' ");
				where.append(" AND NOT C.STATUSNFE='C' ");
			}

			// Model F sums item net values per branch; GROUP BY positions 1 to 5 are the five
			// branch columns.
			if ( rgModelo.getVlrString().equals( "F" ) ) {
				//PorFilial
				sSQL.append( "SELECT IC.CODFILIAL, F.RAZFILIAL, F.CNPJFILIAL, F.CIDFILIAL, F.UFFILIAL, ");
				sSQL.append( "SUM( CAST( IC.VLRLIQITCOMPRA AS NUMERIC(18,5) ) ) AS VLRCOMPRA " );
				sSQL.append( "FROM CPITCOMPRA IC, CPCOMPRA C, SGFILIAL F ");
				sSQL.append( "WHERE IC.CODEMP=? " );
				if ( Filial ) {
					sSQL.append( "AND IC.CODFILIAL=? " );
				}
				sSQL.append( "AND F.CODEMP=IC.CODEMP AND F.CODFILIAL=IC.CODFILIAL ");
				sSQL.append( "AND C.CODEMP=IC.CODEMP AND C.CODFILIAL=IC.CODFILIAL AND C.CODCOMPRA=IC.CODCOMPRA " );
				sSQL.append( where.toString() );
				sSQL.append( "GROUP BY 1,2,3,4,5 " );
			}
			else if ( rgModelo.getVlrString().equals( "L" ) )  {
				//PorFilial/Linha
				sSQL.append( "SELECT IC.CODFILIAL, F.RAZFILIAL, F.CNPJFILIAL, F.CIDFILIAL, F.UFFILIAL, ");
				// Model L joins each item to its product and the product to its line, then groups
				// by the branch columns plus line code, description and CODCCUSTOCONT.
				sSQL.append( "L.CODLINHA, L.DESCLINHA, L.CODCCUSTOCONT, " );
				sSQL.append( "SUM( CAST( IC.VLRLIQITCOMPRA AS NUMERIC(18,5) ) ) AS VLRCOMPRA ");
				sSQL.append( "FROM CPITCOMPRA IC, CPCOMPRA C, SGFILIAL F, EQPRODUTO P, EQLINHAPROD L ");
				sSQL.append( "WHERE IC.CODEMP=? ");
				if ( Filial ) {
					sSQL.append( "AND IC.CODFILIAL=? " );
				}
				sSQL.append( "AND F.CODEMP=IC.CODEMP AND F.CODFILIAL=IC.CODFILIAL ");
				sSQL.append( "AND C.CODEMP=IC.CODEMP AND C.CODFILIAL=IC.CODFILIAL AND C.CODCOMPRA=IC.CODCOMPRA " );
				sSQL.append( "AND P.CODEMP=IC.CODEMPPD AND P.CODFILIAL=IC.CODFILIALPD AND P.CODPROD=IC.CODPROD ");
				sSQL.append( "AND L.CODEMP=P.CODEMPLP AND L.CODFILIAL=P.CODFILIALLP AND L.CODLINHA=P.CODLINHAPROD ");
				sSQL.append( where.toString() );
				sSQL.append( "GROUP BY 1,2,3,4,5,6,7,8 ");
			}
			else if ( rgModelo.getVlrString().equals( "C" ) )  {
				//PorFilial/ClassContabil
				sSQL.append( "SELECT C.CODFILIAL, F.RAZFILIAL, F.CNPJFILIAL, F.CIDFILIAL, F.UFFILIAL, ");
				// Model C sums the purchase header's net value instead of item values, grouped by
				// branch and the accounting class joined from SPCLASSCONTAB.
				sSQL.append( "C.CLASSCONTAB, CC.DESCCLASSCONTAB, ");
				sSQL.append( "SUM( CAST( C.VLRLIQCOMPRA AS NUMERIC(18,5) ) ) AS VLRCOMPRA ");
				sSQL.append( "FROM CPCOMPRA C, SGFILIAL F, SPCLASSCONTAB CC ");
				sSQL.append( "WHERE C.CODEMP=? " );
				if ( Filial )
					sSQL.append( "AND C.CODFILIAL=? " );
				sSQL.append( "AND F.CODEMP=C.CODEMP AND F.CODFILIAL=C.CODFILIAL ");
				sSQL.append( "AND CC.CLASSCONTAB=C.CLASSCONTAB " );
				sSQL.append( where.toString() );
				sSQL.append( "GROUP BY 1,2,3,4,5,6,7 " );
			}

	/**********************
	 * EXECUTA A PESQUISA *
	 **********************/
			if (!rgTipo.getVlrString().equals( "G" )) {
				// Skipped for graphic output, which receives only the SQL text with its
				// placeholders. The result set is scroll-insensitive and read-only.
				ps = con.prepareStatement( sSQL.toString(),ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

				// The counter keeps binding aligned with the placeholders: company, then branch
				// when filtered, then start and end dates when a period is set. With branch and
				// period both set there are four parameters; with neither there is one.
				int param = 1;
				ps.setInt( param++, Aplicativo.iCodEmp );
				if ( Filial )
					ps.setInt( param++, txtCodFilial.getVlrInteger().intValue() );
				if (Periodo){
					ps.setDate( param++, Funcoes.dateToSQLDate(txtDtIni.getVlrDate()) );
					ps.setDate( param++, Funcoes.dateToSQLDate(txtDtFim.getVlrDate()) );
				}
				rs = ps.executeQuery();
			}
	
	/*********************
	 * GERA O RELATÓRIO *
	 *********************/
			
			if ( rgTipo.getVlrString().equals( "T" ) ) {
				imprimirTexto(bVisualizar, rs, sFiltros1, sFiltros2);
			}
			else if ( rgTipo.getVlrString().equals( "G" ) ) {
				imprimirGrafico(bVisualizar, sSQL.toString());
			}
			else if ( rgTipo.getVlrString().equals( "E" ) ) {
				imprimirExcel( bVisualizar, rs, sFiltros1 + sFiltros2 );
			}
			// No modo gráfico a consulta não é executada aqui
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
			// Ends the read transaction when the connection is not in auto-commit mode.
			if (!con.getAutoCommit())
				con.commit();
		} 
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro consulta tabela de Compras!" + "\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			sLinhaFina = null;
			sLinhaLarga = null;
			imp = null;
			linPag = 0;
			where = null;
			// Runs on success and on failure: it clears the locals and requests garbage
			// collection.
			System.gc();
		}
	}

	/**
	 * Writes an 80-column text report from rs through ImprimeOS, then previews or prints it. rs is
	 * read forward once from before its first row and closed here.
	 */
	private void imprimirTexto(boolean bVisualizar, ResultSet rs, String sFiltros1, String sFiltros2){
		ImprimeOS imp = null;
		String sLinhaFina = Funcoes.replicate( "-", 77 );
		String sLinhaLarga = Funcoes.replicate( "=", 77 );
		int linPag = 0;
		BigDecimal bVlr = new BigDecimal( "0" );
		
		txtVlrFilialRel.setVlrBigDecimal( new BigDecimal( "0" ) );
		txtVlrTotalRel.setVlrBigDecimal( new BigDecimal( "0" ) );
		String sFilial = "";
		try {
			imp = new ImprimeOS( "", con );
			// linPag is one less than the printer's page length. A page break happens when the
			// current row reaches linPag-1.
			linPag = imp.verifLinPag() - 1;
			imp.limpaPags();
			imp.limpaPags();
			imp.montaCab();
			if ( rgModelo.getVlrString().equals( "F" ) ) {
				//PorFilial
				imp.setTitulo( "Relatório de Compras - Totais por Filial" );
			}
			else if ( rgModelo.getVlrString().equals( "L" ) )  {
				//PorFilial/Linha
				imp.setTitulo( "Relatório de Compras - Totais por Filial/Linha" );
			}
			else if ( rgModelo.getVlrString().equals( "C" ) )  {
				//PorFilial/ClassContabil
				imp.setTitulo( "Relatório de Compras - Totais por Filial/Class.Contábil" );
			}
			imp.addSubTitulo( "PERIODO: "+Funcoes.dateToStrDate( txtDtIni.getVlrDate() )+" A "+Funcoes.dateToStrDate( txtDtFim.getVlrDate() ) );
			
			while ( rs.next() ) {
				if ( imp.pRow() >= linPag-1 ) {
					imp.pulaLinha( 1, imp.normal() );
					imp.say( 0, "|" + sLinhaFina + "|" );
					imp.incPags();
					imp.eject();
				}
				// Row 0 means a fresh page, so the header, filter line and column titles repeat on
				// every page.
				if ( imp.pRow() == 0 ) {
					imp.impCab( 80, true );
					imp.say( 0, "| " + sFiltros1 );
					imp.say( 79, "|" );
					imp.pulaLinha( 1, imp.normal() );
					imp.say( 0, "|" + sLinhaFina + "|" );
					imp.pulaLinha( 1, imp.normal() );
					if ( rgModelo.getVlrString().equals( "F" ) ) {
						//PorFilial
						imp.say( 0, "| COD." );
						imp.say( 7, "| RAZÃO SOCIAL DA FILIAL" );
						imp.say( 37, "| CIDADE/UF " );
						imp.say( 64, "|  VLR.COMPRAS" );
					}
					else if ( rgModelo.getVlrString().equals( "L" ) )  {
						//PorFilial/Linha
						imp.say( 0, "| FILIAL" );
						imp.say( 35, "| LINHA DE PRODUTOS" );
						imp.say( 64, "|  VLR.COMPRAS" );
					}
					else if ( rgModelo.getVlrString().equals( "C" ) )  {
						//PorFilial/ClassContabil
						imp.say( 0, "| FILIAL" );
						imp.say( 35, "| CLASS.CONTÁBIL" );
						imp.say( 64, "|  VLR.COMPRAS" );
					}
					imp.say( 79, "|" );
					imp.pulaLinha( 1, imp.normal() );
					imp.say( 0, "|" + sLinhaFina + "|" );
				}

				// Models L and C print rows under branch headings. sFilial holds the previous
				// row's branch and stays empty until the first row arrives.
				if ( rgModelo.getVlrString().equals( "L" ) || rgModelo.getVlrString().equals( "C" ) ) {
					if ( sFilial.equals( "" ) ) {
						sFilial = rs.getString( "CODFILIAL" );
						imp.pulaLinha( 1, imp.normal() );
						imp.say( 0, "| " + Funcoes.strZero( rs.getString( "CODFILIAL" ), 3 )
								+ " - " + rs.getString( "RAZFILIAL" ).trim()
								+ " - " + rs.getString( "CIDFILIAL" ).trim()
								+ "/" + rs.getString( "UFFILIAL" ).trim() );

						imp.say(79,"|");
					}
					// On a branch change, the previous branch's subtotal is printed before the new
					// heading and the accumulator is reset. Blocks follow adjacent rows: branches
					// 1, 1, 2 give heading 1, two lines, subtotal 1, then heading 2.
					if ( ! sFilial.equals( rs.getString( "CODFILIAL" ) ) ) {
						imp.pulaLinha( 1, imp.normal() );
						imp.say( 0, "+" + sLinhaFina + "+" );
						imp.pulaLinha( 1, imp.normal() );
						imp.say( 0, "|" );
						imp.say( 7, "    VALOR TOTAL DA FILIAL : " 
								+ Funcoes.strDecimalToStrCurrency( 18, 2, "" + txtVlrFilialRel.getVlrBigDecimal() ) );
						imp.say( 79, "|" );
						imp.pulaLinha( 1, imp.normal() );
						imp.say( 0, "+" + sLinhaLarga + "+" );
						imp.pulaLinha( 1, imp.normal() );
						imp.say( 0, "| " + Funcoes.strZero( rs.getString( "CODFILIAL" ), 3 )
								+ " - " + rs.getString( "RAZFILIAL" ).trim()
								+ " - " + rs.getString( "CIDFILIAL" ).trim()
								+ "/" + rs.getString( "UFFILIAL" ).trim() );
						imp.say( 79, "|" );
						txtVlrFilialRel.setVlrBigDecimal( new BigDecimal( "0" ) );
						sFilial = rs.getString( "CODFILIAL" );
					}

	
				}
				
				imp.pulaLinha( 1, imp.normal() );
				if ( rgModelo.getVlrString().equals( "F" ) ) {
					//PorFilial
					imp.say( 0, "| " + Funcoes.strZero( rs.getString( "CODFILIAL" ), 3 ) );
					imp.say( 7, "| " + rs.getString( "RAZFILIAL" ).trim() );
					imp.say( 37, "| " + rs.getString( "CIDFILIAL" ).trim() + "/" + rs.getString( "UFFILIAL" ).trim() );
				}
				else if ( rgModelo.getVlrString().equals( "L" ) )  {
					//PorFilial/Linha
					imp.say( 0, "|" );
					imp.say( 35, "| " + rs.getString( "CODLINHA" ).trim() + "-" + rs.getString( "DESCLINHA" ).trim() );						
					// Only L and C accumulate a branch subtotal; in model F each branch is already
					// a single row.
					txtVlrFilialRel.setVlrBigDecimal( txtVlrFilialRel.getVlrBigDecimal().add( rs.getBigDecimal( "VLRCOMPRA" ) ) );
				}
				else if ( rgModelo.getVlrString().equals( "C" ) )  {
					//PorFilial/ClassContabil
					imp.say( 0, "|" );
					imp.say( 35, "| " + rs.getString( "CLASSCONTAB" ).trim() + "-" + rs.getString( "DESCCLASSCONTAB" ).trim() );						
					txtVlrFilialRel.setVlrBigDecimal( txtVlrFilialRel.getVlrBigDecimal().add( rs.getBigDecimal( "VLRCOMPRA" ) ) );
				}
				// Each row's value is formatted from getDouble into a 12-wide field at column 64,
				// while the totals are formatted from BigDecimal into 18-wide fields.
				imp.say( 64, "| " + Funcoes.strDecimalToStrCurrency( 12, 2, rs.getDouble("VLRCOMPRA")+"" ) );
				
				imp.say( 79, "|" );
				
				// The grand total grows for every model.
				txtVlrTotalRel.setVlrBigDecimal( txtVlrTotalRel.getVlrBigDecimal().add( rs.getBigDecimal( "VLRCOMPRA" ) ) );
			}
			
			rs.close();
			if (!con.getAutoCommit())
				con.commit();
			
			
			// The last branch's subtotal is printed here because no later row triggers it; with an
			// empty result set this prints a zero subtotal.
			if ( rgModelo.getVlrString().equals( "L" ) || rgModelo.getVlrString().equals( "C" ) )  {
				imp.pulaLinha( 1, imp.normal() );
				imp.say( 0, "+" + sLinhaFina + "+" );
				imp.pulaLinha( 1, imp.normal() );
				imp.say( 0, "|" );
				imp.say( 7, "    VALOR TOTAL DA FILIAL : " 
						+ Funcoes.strDecimalToStrCurrency( 18, 2, "" + txtVlrFilialRel.getVlrBigDecimal() ) );
				imp.say( 79, "|" );
			}

			//Imprimindo o Rodapé
			imp.pulaLinha( 1, imp.normal() );
			imp.say( 0, "+" + sLinhaLarga + "+" );
			imp.pulaLinha( 1, imp.normal() );
			imp.say( 0, "|   VALOR TOTAL : " 
					+ Funcoes.strDecimalToStrCurrency( 18, 2, "" + txtVlrTotalRel.getVlrBigDecimal() ) );
			imp.say( 79, "|" );
			imp.pulaLinha( 1, imp.normal() );
			imp.say( 0, "+" + sLinhaLarga + "+" );
			imp.incPags();
			imp.eject();

			// Finishes the recorded output before it is previewed or sent to the printer.
			imp.fechaGravacao();

			if ( bVisualizar) { // Se for visualizar o relatório direciona a impressão para video...
				imp.preview( this );
			}
			else { // Senão envia para a impressora
				imp.print();
			}
		} 
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro na consulta à tabela de Compras!" + "\n"+err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			sLinhaFina = null;
			sLinhaLarga = null;
			imp = null;
			linPag = 0;
			bVlr = null;
		}
	}
	
	/**
	 * Exports rs to the fixed file ComprasFiliais.xls with a fixed title and the combined filter
	 * text. When previewing, it opens the last generated spreadsheet; an IOException there only
	 * shows a message.
	 */
	private void imprimirExcel(boolean bVisualizar, ResultSet rs, String sFiltros){
		
		final String arquivo = "ComprasFiliais.xls";
		
		Funcoes.geraRsToExcel( arquivo, rs, "S", "Relatório de Compras - Totais por Filial", sFiltros );
		if(bVisualizar){
			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch (IOException e) {
				Funcoes.mensagemInforma( null, "Não possível executar o programa!\nContacte a assistencia!");
			} 
		}

	}
	
	/**
	 * Hands the report to ERGSintCompras, loaded by name from this package and cast to LeiauteGR.
	 * Seven parameters go in a fixed order: start date, end date, branch code, model code, SQL
	 * text, then both filter strings. Preview opens an EPrinterJob dialog; otherwise the layout
	 * prints directly. Any exception, including a missing or mismatched class, is shown to the
	 * user.
	 */
	private void imprimirGrafico(boolean bVisualizar, String sSQL ){
		Vector<Object> vParamRel = new Vector<Object>();
		EPrinterJob dlRel = null;
		String sClassRel = "ERGSintCompras";
		LeiauteGR leiRel = null;
		
		try {
			leiRel = (LeiauteGR)Class.forName( "br.com.melletix.modulos.sped.fiscal."+sClassRel ).newInstance();
			leiRel.setConexao( con );

			vParamRel.clear();
			vParamRel.addElement( txtDtIni.getVlrString() );
			vParamRel.addElement( txtDtFim.getVlrString() );
			vParamRel.addElement( txtCodFilial.getVlrString() );
			vParamRel.addElement( rgModelo.getVlrString() );
			vParamRel.addElement( sSQL );
			vParamRel.addElement( sFiltros1 );
			vParamRel.addElement( sFiltros2 );

			leiRel.setParam( vParamRel );
			
			if (bVisualizar) {
				dlRel = new EPrinterJob( leiRel, this );
				dlRel.setVisible(true);			
			}
			else {
				leiRel.imprimir(true);
			}
			
		}
		catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro montando relatório de Compras!"
					+ "\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}



	/**
	 * super runs first because getPrefere uses the inherited connection; the branch lookup needs
	 * the same connection to run its queries.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcFilial.setConexao( cn );
		bPrefs = getPrefere(); //Chama método que pega as informações do sgprefere1.
		
	}


	/**
	 * Preenche o array com as preferências do sistema.
	 * @return Um array contendo as preferencias gerais do sistema.
	 */
	private boolean[] getPrefere() {

		// Only index 0 is used. It stays false when no preference row exists, when the column is
		// null or not "S", or when the query fails.
		boolean[] bRetorno = new boolean[ 1 ];
		String sSQL = "SELECT USAREFPROD " + "FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?";
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The preference row's branch comes from getMasterFilial for SGPREFERE1, not from the
			// branch chosen on the form.
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				if ( ( rs.getString( "UsaRefProd" ) != null ) && ( rs.getString( "UsaRefProd" ).trim().equals( "S" ) ) )
					bRetorno[ 0 ] = true;
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar a tabela PREFERE1!\n" + err.getMessage(), true, con, err );
		} finally {
			sSQL = null;
			ps = null;
			rs = null;
		}
		return bRetorno;
	}


	/**
	 * Empty body; FocusListener requires it.
	 */
	public void focusGained(FocusEvent fevt) {
		
	}


	/**
	 * When the start date loses focus holding a date, the end date becomes the last day of that
	 * month, overwriting any end typed earlier: 10 April gives 30 April, and 5 February 2024 gives
	 * 29 February.
	 */
	public void focusLost(FocusEvent fevt) {
		
		if(fevt.getSource() == txtDtIni && txtDtIni.getVlrDate() != null){
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime(txtDtIni.getVlrDate());
			cDataFim.set( GregorianCalendar.DATE, cDataFim.getActualMaximum( GregorianCalendar.DATE ) );
			txtDtFim.setVlrDate(cDataFim.getTime());
		}
		
	}
}
