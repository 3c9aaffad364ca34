/*
 * Builds, runs and prints a report of canceled sales: rows from VDVENDA whose STATUSVENDA starts
 * with 'C' or whose STATUSNFE is 'C', within a range of V.DTEMITVENDA, with optional movement
 * type, fiscal document, series and document-number filters. The filter widgets are static, so the
 * on-screen window and the static entry points (impressaoExterna, gerarPDFExterno,
 * gerarExcelExterno) share one set of values. getSQLCab turns those values into the SQL text and a
 * header line. Callers then bind parameters in exactly the order getSQLCab appended its
 * placeholders. The result set goes to a fixed-width text listing, a Jasper template (preview,
 * print or PDF file) or a spreadsheet.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;

import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * The static filter fields are shared by every instance. Each new window, and each
 * impressaoExterna call, resets them through inicializa.
 */
public class ERVendasCanceladas extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Start of the date range; bound as the first date placeholder. Leaving it triggers focusLost,
	 * which moves txtDataFin.
	 */
	private static JTextFieldPad txtDataIni = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);

	private static JTextFieldPad txtDataFin = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);

	/**
	 * Document-number range bound. The range filter applies only when both txtDoctoIni and
	 * txtDoctoFin are filled.
	 */
	private static JTextFieldPad txtDoctoIni = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);

	private static JTextFieldPad txtDoctoFin = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);

	/**
	 * Movement type code. It is written straight into the SQL text as an integer, not bound, and
	 * only when it is greater than zero.
	 */
	private static JTextFieldPad txtCodTipoMov = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
	
	private static JTextFieldFK txtDescTipoMov = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);
	
	private static JTextFieldPad txtSerie = new JTextFieldPad(JTextFieldPad.TP_STRING,4,0);
	
	private static JTextFieldPad txtCodDocFisc = new JTextFieldPad(JTextFieldPad.TP_STRING,2,0);
	
	private static JTextFieldFK txtDescDocFisc = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);
	
	/**
	 * Filled by the lcDocFisc lookup together with the description.
	 */
	private static JTextFieldPad txtModDocFisc = new JTextFieldPad(JTextFieldPad.TP_STRING,6,0);

	/**
	 * Built lazily in inicializa. Its values C, D, L and R select the ORDER BY clause in
	 * getSQLCab.
	 */
	private static JRadioGroup<?, ?> rgOrdem = null;

	/**
	 * Built lazily in inicializa. T selects the text listing, G the Jasper template and E the
	 * spreadsheet. E also switches getSQLCab to the aliased column list.
	 */
	private static JRadioGroup<?, ?> rgTipo = null;

	/**
	 * Label and value vectors for the radio groups; replaced when inicializa first builds each
	 * group.
	 */
	private static Vector<String> vLabs1 = new Vector<String>();

	private static Vector<String> vVals1 = new Vector<String>();

	private static Vector<String> vLabs2 = new Vector<String>();

	private static Vector<String> vVals2 = new Vector<String>();

	/**
	 * Read-only lookup that fills the movement type description from the code typed in
	 * txtCodTipoMov.
	 */
	private ListaCampos lcMov = new ListaCampos( this, "TM" );
	
	private ListaCampos lcDocFisc = new ListaCampos(this,"TD");

	private ListaCampos lcSerie = new ListaCampos(this, "SE");
	
	/**
	 * Spreadsheet name used when no external target file has been set.
	 */
	static String arquivoExcel = "VendasCanceladas.xls";
	
	/**
	 * Target path for external runs. The static imprimeGrafico writes the PDF here, and
	 * imprimirExcel prefers it over arquivoExcel when it is not empty.
	 */
	static String arquivoExterno = "";

	public ERVendasCanceladas() {

		super();
		setTitulo("Relat\u00f3rio de Vendas Canceladas");
		setAtribos(5, 5, 330, 390);
		// Must run before the adic calls below, because rgTipo and rgOrdem stay null until
		// inicializa builds them.
		inicializa();
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder(BorderFactory.createEtchedBorder());

		/***************
		 * TIPO MOVIMETO *
		 ***************/

		lcMov.add(new GuardaCampo( txtCodTipoMov, "CodTipoMov", "C\u00f3d.Tp.mov.", ListaCampos.DB_PK, false ));
		lcMov.add(new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descri\u00e7\u00e3o do Tipo de movimento", ListaCampos.DB_SI, false ));
		// The SQL is assembled only after all GuardaCampo entries are added, so every column above
		// is part of the lookup query.
		lcMov.montaSql( false, "TIPOMOV", "EQ" );
		lcMov.setQueryCommit(false);
		lcMov.setReadOnly(true);
		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setTabelaExterna(lcMov); 
		
		//DOCUMENTO FISCAL
		lcDocFisc.setUsaME(false);
		lcDocFisc.add(new GuardaCampo(txtCodDocFisc, "CodDocFisc", "C\u00f3d.Doc.", ListaCampos.DB_PK, false));
		lcDocFisc.add(new GuardaCampo(txtDescDocFisc, "DescDocFisc", "Descri\u00e7\u00e3o do Documento fiscal", ListaCampos.DB_SI, false));
		lcDocFisc.add(new GuardaCampo(txtModDocFisc, "ModDocFisc", "Modelo", ListaCampos.DB_SI, false));
		lcDocFisc.montaSql(false,"TABDOCFISC", "SG");
		lcDocFisc.setQueryCommit(false);
		lcDocFisc.setReadOnly(true);
		txtCodDocFisc.setNomeCampo("CodDocFisc");
		txtCodDocFisc.setFK(true);
		txtCodDocFisc.setTabelaExterna(lcDocFisc);
		// Binds the description field to the same lookup, so it is refreshed whenever a code is
		// found.
		txtDescDocFisc.setListaCampos(lcDocFisc);
		
		//SÉRIE
		lcSerie.add(new GuardaCampo(txtSerie, "Serie", "S\u00e9rie", ListaCampos.DB_PK, false));
		// Series has only a key column. The lookup just checks the typed series against the table.
		lcSerie.montaSql(false,"SERIE","LF");
		lcSerie.setQueryCommit(false);
		lcSerie.setReadOnly(true);
		txtSerie.setTabelaExterna(lcSerie);
		txtSerie.setFK(true);
		
		// Absolute layout; positions are x, y, width, height in pixels inside the dialog.
		adic( new JLabelPad("Per\u00edodo (Cancelamento):"), 7, 5, 150, 20 );
		adic( lbLinha, 7, 25, 273, 35 );
		adic( new JLabelPad( "De:" ), 15, 30, 30, 20 );
		adic( txtDataIni, 45, 30, 95, 20 );
		adic( new JLabelPad( "até:" ), 145, 30, 30, 20 );
		adic( txtDataFin, 175, 30, 95, 20 );
		adic( new JLabelPad("C\u00f3d.Tp.mov."), 7, 60, 70, 20 );
		adic( txtCodTipoMov, 7, 80, 70, 20 );
		adic( new JLabelPad("Descri\u00e7\u00e3o do Tipo de movimento"), 80, 60, 200, 20 );
		adic( txtDescTipoMov, 80, 80, 200, 20 );
		adic( new JLabelPad("C.Doc.Fisc."), 7, 100, 70, 20 );
		adic( txtCodDocFisc, 7, 120, 70, 20 );
		adic( new JLabelPad("Descri\u00e7\u00e3o do Documento fiscal"), 80, 100, 200, 20 );
		adic( txtDescDocFisc, 80, 120, 200, 20 );
		adic( new JLabelPad("S\u00e9rie"), 7, 140, 60, 20 );
		adic( txtSerie, 7, 160, 60, 20 );
		adic( new JLabelPad("Docto inicial"), 70, 140, 70, 20);
		adic( txtDoctoIni, 70, 160, 72, 20);
		adic( new JLabelPad("Docto final"), 143, 140, 70, 20);
		adic( txtDoctoFin, 143, 160, 72, 20);
		adic( rgTipo, 7, 190, 273, 20 );
		adic( new JLabelPad( "Ordenar por:" ), 7, 220, 80, 20 );
		adic( rgOrdem, 7, 240, 280, 40 );

		// Same default as in inicializa: the whole previous month. From 15 March, cDataIni becomes
		// 15 February, then its day is set to 1. cDataFim becomes 15 February, then the last day
		// of February. From 31 March, the month step clamps to the end of February first.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		cDataIni.add(Calendar.MONTH,-1);
 		cDataIni.set(Calendar.DAY_OF_MONTH,cDataFim.getActualMinimum(Calendar.DAY_OF_MONTH));
		cDataFim.add(Calendar.MONTH,-1);
		cDataFim.set(Calendar.DAY_OF_MONTH,cDataFim.getActualMaximum(Calendar.DAY_OF_MONTH));
 		txtDataIni.setVlrDate(cDataIni.getTime());
 		txtDataFin.setVlrDate(cDataFim.getTime());
 		// Only the start date is watched; see focusLost.
 		txtDataIni.addFocusListener(this);

	}

	/**
	 * Resets every filter to its defaults and clears arquivoExterno. The radio groups are created
	 * on the first call only; later calls just reselect G and D. Running this before an external
	 * run keeps values left by an earlier window from leaking into it.
	 */
	public static void inicializa(){
		
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		cDataIni.add(Calendar.MONTH,-1);
 		cDataIni.set(Calendar.DAY_OF_MONTH,cDataFim.getActualMinimum(Calendar.DAY_OF_MONTH));
		cDataFim.add(Calendar.MONTH,-1);
		cDataFim.set(Calendar.DAY_OF_MONTH,cDataFim.getActualMaximum(Calendar.DAY_OF_MONTH));
 		txtDataIni.setVlrDate(cDataIni.getTime());
 		txtDataFin.setVlrDate(cDataFim.getTime());
 		// Clearing the codes also clears their descriptions, so the header built in getSQLCab does
 		// not show stale text.
 		txtCodTipoMov.setVlrString("");
 		txtDescTipoMov.setVlrString("");
 		txtCodDocFisc.setVlrString("");
 		txtDescDocFisc.setVlrString("");
 		txtSerie.setVlrString("");
 		txtDoctoIni.setVlrString("");
 		txtDoctoFin.setVlrString("");
 		
 		// An empty value makes imprimirExcel fall back to arquivoExcel for on-screen runs.
 		arquivoExterno = ""; 
 		
 		if (rgTipo==null) {
			vLabs1 = new Vector<String>();
 			vVals1 = new Vector<String>();

 			vLabs1.addElement("Texto");
 			vLabs1.addElement("Gr\u00e1fico");
 			vLabs1.addElement("Excel");
 			vVals1.addElement("T");
 			vVals1.addElement("G");
 			vVals1.addElement("E");
 			rgTipo = new JRadioGroup<String, String>(1,2,vLabs1,vVals1);
 		}
		
		rgTipo.setVlrString("G");

 		if (rgOrdem==null) {
			vLabs2 = new Vector<String>();
 			vVals2 = new Vector<String>();

 			vLabs2.addElement("CDF/S\u00e9rie/N\u00baDocto");
 			vLabs2.addElement("Dt./CDF/S\u00e9r./N\u00baDoc.");
 			vLabs2.addElement("C\u00f3digo Cliente");
 			vLabs2.addElement("Raz.Soc.Cliente");
 			vVals2.addElement("C");
 			vVals2.addElement("D");
 			vVals2.addElement("L");
 			vVals2.addElement("R");

 			rgOrdem = new JRadioGroup<String, String>(2,2,vLabs2,vVals2);
 		}

		rgOrdem.setVlrString("D");
		
	}

	/**
	 * The lookups need the connection too; without it, typing a code could not fill its
	 * description.
	 */
	@Override
	public void setConexao(Connection cn) {

		super.setConexao( cn );
		lcMov.setConexao( cn );
		lcDocFisc.setConexao(cn);
		lcSerie.setConexao(cn);

	}

	/**
	 * Gets the SQL and header from getSQLCab, then binds parameters and sends the rows to the
	 * output chosen in rgTipo. Any rgTipo value other than T, G or E produces no output.
	 */
	@Override
	public void imprimir( boolean bVisualizar )	{
		 
		try {
			
			String[] sSQLCab = getSQLCab();
			
			// Filtros inválidos já foram informados ao usuário
			if (sSQLCab == null) {
				return;
			}
			
			HashMap<String, Object> hParam = new HashMap<String, Object>();
			hParam.put( "CODEMP", Aplicativo.iCodEmp );
			hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
			hParam.put( "FILTROS", sSQLCab[1] );
			hParam.put( "TITULO", "Relatório de Vendas Canceladas" );

			PreparedStatement ps = null;
			ResultSet rs = null;
			// Four fixed parameters come first (company, branch, two dates), then the optional
			// ones in getSQLCab's order. For example, with a fiscal document and a number range
			// but no series, there are 7 parameters: document at 5 and the range at 6 and 7.
			int ind = 1;
		
			// Scrollable and read-only, so the result set can be rewound after being probed.
			ps = Aplicativo.con.prepareStatement(sSQLCab[0],ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataFin.getVlrDate() ) );
	
			// These conditions must match the ones in getSQLCab exactly. Otherwise the number of
			// bound values differs from the number of placeholders.
			if (txtCodDocFisc.getText().trim().length()>0) {
				ps.setString( ind++, txtCodDocFisc.getVlrString() );
			}

			if (txtSerie.getText().trim().length()>0) {
				ps.setString( ind++, txtSerie.getVlrString() );
			}

			// Both bounds are checked again here. getSQLCab has already rejected a range with only
			// one side filled.
			if((txtDoctoIni.getVlrString().length()>0) && (txtDoctoFin.getVlrString().length()>0)){
				ps.setInt( ind++, txtDoctoIni.getVlrInteger() );
				ps.setInt( ind++, txtDoctoFin.getVlrInteger() );
			}		

			rs = ps.executeQuery();
	
			if ("T".equals(rgTipo.getVlrString())) {
					imprimeTexto( rs, bVisualizar, sSQLCab[1] );
			} else if("G".equals(rgTipo.getVlrString())) {
					imprimeGrafico( con, rs, bVisualizar, sSQLCab[1]);
			} else if ("E".equals(rgTipo.getVlrString())) {
				imprimirExcel(bVisualizar, rs, sSQLCab[1], true);
			} 
			
			
		} catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao buscar dados das Vendas Canceladas!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the SQL text at index 0 and the header line at index 1. Returns null, after a
	 * message, when the date order or the document range is invalid. On an exception the error is
	 * shown and the array is returned with whatever entries had been set.
	 */
	public static String[] getSQLCab() {
		
		String[] sRetorno = new String[2];
		
		try {
			
			// A null date raises an exception here, which lands in the catch below.
			if(txtDataFin.getVlrDate().before(txtDataIni.getVlrDate())) {
				Funcoes.mensagemInforma(null,"Data final maior que a data inicial!"); 		
				return null;
			}

			// A range with only one bound is rejected. When both are empty, no range filter is
			// added.
			if((txtDoctoIni.getVlrString().length()>0 && txtDoctoFin.getVlrString().equals(""))|| 
					txtDoctoFin.getVlrString().length() > 0 && txtDoctoIni.getVlrString().equals("") ) {
				Funcoes.mensagemInforma(null,"Documento inicial e final devem ser preenchidos!");
				return null;				
			}

			//EXTRACAO DE DADOS 
			StringBuffer sSQL = new StringBuffer();
			String sWhere = "";
			String sCab = "";

			// The header always starts with the period, so the later "if sCab not empty" checks
			// always add the " - " separator.
			sCab += "PERÍODO (CANC): " + txtDataIni.getVlrString() + " ATÉ: " + txtDataFin.getVlrString() + "  ";
			
			// Zero or a negative code adds no filter. Because the value is a literal, it takes no
			// bind slot.
			if(txtCodTipoMov.getVlrInteger().intValue() > 0) {
				sWhere += " AND V.CODTIPOMOV=" + txtCodTipoMov.getVlrInteger().intValue();
				if(sCab.length() > 0) {
					sCab += " - ";
				}
				sCab += "TIPO MOVTO: " + txtCodTipoMov.getVlrString().trim() + "-" + txtDescTipoMov.getVlrString();
			}


			// Each optional "?" added here needs a matching setString or setInt in imprimir and
			// getRSVendas, in the same order.
			if (txtCodDocFisc.getText().trim().length()>0) {
				sWhere += " AND V.CODDOCFISC=? ";
				
				if(sCab.length() > 0) {
					sCab += " - ";
				}
				
				sCab += "DOC.FISC.: " + txtCodDocFisc.getVlrString() + " - "  + txtDescDocFisc.getText().trim();
			}

			if (txtSerie.getText().trim().length()>0) {
				sWhere += " AND V.SERIE=? ";
	
				if(sCab.length() > 0) {
					sCab += " - ";
				}
				sCab += "SERIE:  ";
				sCab += txtSerie.getVlrString().trim().toUpperCase();
			}

			if ((txtDoctoIni.getVlrString().length()>0) && (txtDoctoFin.getVlrString().length()>0)) {
				sWhere += " AND V.DOCVENDA>=? AND V.DOCVENDA<=? ";
			}
				
			// The spreadsheet variant renames columns with aliases and adds CODPLANOPAG. The other
			// variant keeps the raw names that imprimeTexto reads by name (DTEMITVENDA,
			// VLRPRODVENDA, VLRDESCVENDA and so on).
			if ( "E".equals( rgTipo.getVlrString() ) ) {
				sSQL.append("SELECT V.DTEMITVENDA DTEMISSAO, V.CODVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA NUMDOCTO, V.DTSAIDAVENDA DTSAIDA, V.STATUSVENDA, V.STATUSNFE,");
				sSQL.append("V.CHAVENFECTE, V.VLRPRODVENDA VLRPRODUTOS, V.VLRDESCVENDA VLRDESCONTO, V.VLRDESCITVENDA VLRDESCITENS, V.VLRLIQVENDA VLRLIQUIDO, ");
				sSQL.append("V.NPROTNFE NPROTOCOLONFE, V.RECIBOENVNFE, V.VLRBASEICMSVENDA VLRBASEICMS, V.VLRICMSVENDA VLRICMS, V.VLRBASEICMSSTVENDA VLRBASEICMSST, V.VLRICMSSTVENDA VLRICMSST, ");  
				sSQL.append("V.VLRPISVENDA VLRPIS, V.VLRCOFINSVENDA VLRCOFINS, V.VLRFRETEVENDA VLRFRETE, ");
				sSQL.append("V.CODPLANOPAG, P.DESCPLANOPAG,");
				sSQL.append("C.RAZCLI, C.CODCLI, ");
				// Correlated subquery that takes a single payment row of the sale and maps codes 1
				// to 6 to a payment name. Any other code gives an empty string, and a sale with no
				// payment row gives null.
				sSQL.append("(SELECT FIRST 1 CASE M.CODFORMAPAG WHEN 1 THEN 'DINHEIRO' WHEN 2 THEN 'CHEQUE' WHEN 3 THEN 'CARTAO DEBITO' WHEN 4 THEN 'CARTAO CREDITO' WHEN 5 THEN 'TEF' WHEN 6 THEN 'CREDIARIO' ELSE '' END AS DESCFORMAPAG "); 
				sSQL.append("FROM PVMEIOSPAG M WHERE M.CODVENDA=V.CODVENDA AND M.CODFILIAL=V.CODFILIAL AND M.TIPOVENDA=V.TIPOVENDA AND M.CODEMP=V.CODEMP) AS DESCFORMAPAG "); 
			} 
			else {
				sSQL.append("SELECT V.DTEMITVENDA, V.CODVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA, V.DTSAIDAVENDA, V.STATUSVENDA, V.STATUSNFE,");
				sSQL.append("V.CHAVENFECTE, V.NPROTNFE, V.VLRPRODVENDA, V.VLRDESCVENDA, V.VLRDESCITVENDA, V.VLRLIQVENDA, V.NPROTNFE, V.RECIBOENVNFE, V.VLRBASEICMSVENDA, V.VLRICMSVENDA, V.VLRICMSSTVENDA,");
				sSQL.append("V.VLRPISVENDA, V.VLRCOFINSVENDA, V.VLRFRETEVENDA, ");
				sSQL.append("P.DESCPLANOPAG,");
				sSQL.append("C.RAZCLI, C.CODCLI, ");
				sSQL.append("(SELECT FIRST 1 CASE M.CODFORMAPAG WHEN 1 THEN 'DINHEIRO' WHEN 2 THEN 'CHEQUE' WHEN 3 THEN 'CARTAO DEBITO' WHEN 4 THEN 'CARTAO CREDITO' WHEN 5 THEN 'TEF' WHEN 6 THEN 'CREDIARIO' ELSE '' END AS DESCFORMAPAG "); 
				sSQL.append("FROM PVMEIOSPAG M WHERE M.CODVENDA=V.CODVENDA AND M.CODFILIAL=V.CODFILIAL AND M.TIPOVENDA=V.TIPOVENDA AND M.CODEMP=V.CODEMP) AS DESCFORMAPAG "); 
			}
			sSQL.append("FROM VDVENDA V ");
			
			// The inner join drops sales whose movement type has no match. The left joins below
			// keep sales without a payment plan or client, leaving those columns null.
			sSQL.append("INNER JOIN EQTIPOMOV TM ON "); 
			sSQL.append("TM.CODEMP=V.CODEMPTM AND TM.CODFILIAL=V.CODFILIALTM AND TM.CODTIPOMOV=V.CODTIPOMOV ");
						
			sSQL.append("LEFT JOIN FNPLANOPAG P ON ");
			sSQL.append("P.CODPLANOPAG=V.CODPLANOPAG AND P.CODFILIAL=V.CODFILIALPG AND P.CODEMP=V.CODEMPPG ");
			
			sSQL.append("LEFT JOIN VDCLIENTE C ON ");
			sSQL.append("C.CODCLI=V.CODCLI AND C.CODFILIAL=V.CODFILIALCL AND C.CODEMP=V.CODEMPCL ");
			
			sSQL.append("WHERE V.CODEMP=? AND V.CODFILIAL=? ");
			sSQL.append("AND V.DTEMITVENDA BETWEEN ? AND ? ");
			// Defines "canceled": the sale status begins with C, or the NFe status is exactly C.
			sSQL.append("AND (SUBSTR(V.STATUSVENDA,1,1)='C' OR V.STATUSNFE='C') ");
			// The optional conditions follow the fixed ones, so their placeholders are numbered
			// after the first four.
			sSQL.append(sWhere );
			
			// Any value other than C, D or L falls through to ordering by client name.
			if(rgOrdem.getVlrString().equals("C")){
				sSQL.append("ORDER BY V.CODDOCFISC, V.SERIE, V.DOCVENDA "); 			
			}
			else if(rgOrdem.getVlrString().equals("D")){
				sSQL.append("ORDER BY V.DTEMITVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA "); 			
			}
			else if(rgOrdem.getVlrString().equals("L")) {
				sSQL.append("ORDER BY C.CODCLI, V.CODVENDA ");			
			}
			else {
				sSQL.append("ORDER BY C.RAZCLI, V.CODVENDA ");			
			}
			
			sRetorno[0] = sSQL.toString();
			sRetorno[1] = sCab;
			
		} catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao buscar dados das Vendas!\n" + e.getMessage(), true, Aplicativo.con, e );
			e.printStackTrace();
		}
		return sRetorno;
	}

	/**
	 * Runs the query from getSQLCab on the given connection, with the same binding order as
	 * imprimir. Returns null after showing the error if preparing or executing fails.
	 */
	public static ResultSet getRSVendas(Connection Con1, String[] sSQLCab) {

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			
			int ind = 1;
			
			ps = Con1.prepareStatement(sSQLCab[0],ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataFin.getVlrDate() ) );
	
			if (txtCodDocFisc.getText().trim().length()>0) {
				ps.setString( ind++, txtCodDocFisc.getVlrString() );
			}

			if (txtSerie.getText().trim().length()>0) {
				ps.setString( ind++, txtSerie.getVlrString() );
			}

			if((txtDoctoIni.getVlrString().length()>0) && (txtDoctoFin.getVlrString().length()>0)){
				ps.setInt( ind++, txtDoctoIni.getVlrInteger() );
				ps.setInt( ind++, txtDoctoFin.getVlrInteger() );
			}			
			
			rs = ps.executeQuery();
			
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro ao gerar o RS do Relat\u00f3rio!\n" + e.getMessage(), true, Aplicativo.con, e);
			e.printStackTrace();
		}

		return rs;
		
	}
	
	/**
	 * Validates the filters, fetches the rows and writes the spreadsheet. A null from getSQLCab
	 * ends it silently, since the message was already shown.
	 */
	public static void gerarExcelExterno(Connection Con1, boolean bVisualizar, boolean bPastaPadrao) {
		
		try {

			String[] sSQLCab = getSQLCab();
			if (sSQLCab == null) {
				return;
			}
			ResultSet rs = getRSVendas(Con1, sSQLCab);
			
			imprimirExcel(bVisualizar, rs, sSQLCab[1], bPastaPadrao );
			
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro ao gerar Relat\u00f3rio em Excel externamente!\n" + e.getMessage(), true, Aplicativo.con, e);
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns true only when the query returned at least one row and the PDF export succeeded. An
	 * empty result writes no file and returns false.
	 */
	public static boolean gerarPDFExterno(Connection Con1, boolean bVisualizar, boolean bPastaPadrao) {
		
		boolean gerouArquivo = false;
		
		try {

			String[] sSQLCab = getSQLCab();
			if (sSQLCab == null) {
				return false;
			}
			
			//Empresa
			HashMap<String, Object> hParam = Aplicativo.empresa.getAll();
			hParam.put( "USUARIO", Aplicativo.strUsuario );
			
			hParam.put( "CODEMP", Aplicativo.iCodEmp );
			hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
			hParam.put( "TITULO", "Relatório de Vendas Canceladas" );
			hParam.put( "FILTROS", sSQLCab[1] );
			
			ResultSet rs = getRSVendas(Con1, sSQLCab);
			// next() checks for at least one row; beforeFirst rewinds so the report sees it. This
			// relies on the scrollable result set created in getRSVendas.
			if(rs!=null && rs.next()) {
				rs.beforeFirst();
				gerouArquivo = imprimeGrafico(Con1, rs, bVisualizar, sSQLCab[1], bPastaPadrao, hParam);
			}			
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro ao gerar Relat\u00f3rio em PDF externamente!\n" + e.getMessage(), true, Aplicativo.con, e);
			e.printStackTrace();
		}
		
		return gerouArquivo;
		
	}
	
	/**
	 * On-screen variant: opens the template through EPrinterJob for preview, or prints it
	 * directly. With printReport's second argument set to true, a print dialog is shown first.
	 */
	public void imprimeGrafico(Connection Con1, ResultSet rs, boolean bVisualizar, String sCab) {
		
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
		hParam.put( "FILTROS", sCab );
		hParam.put( "TITULO", "Relatório de Vendas Canceladas" );

		EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/fiscal/RVendasCont.jasper", "Vendas Canceladas", null, rs, hParam, this );

		if ( bVisualizar ) {
			dlGr.setVisible( true );
		} 
		else {
			try {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} 
			catch ( Exception err ) {
				Funcoes.mensagemErro( null, "Erro na impressão do Relatório de Vendas Canceladas!\n" + err.getMessage(), true, Con1, err );
				err.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills the template from the result set and writes the PDF to arquivoExterno. Keys already in
	 * the caller's map win; only missing ones are filled here, so the caller's FILTROS or TITULO
	 * are kept.
	 */
	public static boolean imprimeGrafico(Connection Con1, ResultSet rs, boolean bVisualizar, String sCab, boolean bPastaPadrao, HashMap<String, Object> hParamRecebido) {
		boolean sucesso = false;
		
		HashMap<String, Object> hParam = hParamRecebido != null ? hParamRecebido : new HashMap<String, Object>();
		if(!hParam.containsKey("CODEMP")) 
			hParam.put( "CODEMP", Aplicativo.iCodEmp );
		if(!hParam.containsKey("CODFILIAL"))
			hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
		if(!hParam.containsKey("FILTROS")) 
			hParam.put( "FILTROS", sCab );
		if(!hParam.containsKey("TITULO")) 
			hParam.put( "TITULO", "Relatório de Vendas Canceladas" );
		
		String caminhoRelatorio = "/erp/relatorios/fiscal/RVendasCont.jasper";

		try {
			// Looks the template up through this class first, then through the thread's context
			// class loader, so it can be found under either loader.
			InputStream is = ERVendasCanceladas.class.getResourceAsStream(caminhoRelatorio);
			if (is == null) {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream(caminhoRelatorio);
			}

			if (is == null) {
				throw new Exception("Arquivo de relatório não encontrado: " + caminhoRelatorio);
			}

			// Jasper reads each field by name from the current rows of rs, so the template fields
			// must match the SQL column names.
			JRResultSetDataSource jrRS = new JRResultSetDataSource(rs);
			JasperPrint print = JasperFillManager.fillReport(is, hParam, jrRS);
			
			// Exporta diretamente para o arquivo final
			JasperExportManager.exportReportToPdfFile(print, arquivoExterno);
			sucesso = true;
		} catch (Exception err) {
			Funcoes.mensagemErro(null, "Erro na geração do PDF de Vendas Canceladas!\n" + err.getMessage(), true, Con1, err);
			err.printStackTrace();
		}
		return sucesso;
	}

	/**
	 * Writes the rows to arquivoExterno when it has a value, otherwise to arquivoExcel. After
	 * inicializa clears it, the on-screen Excel option writes VendasCanceladas.xls.
	 */
	private static void imprimirExcel(boolean bVisualizar, ResultSet rs, String sFiltros, boolean bPastaPadrao) {
		
		String arquivoFinal = (arquivoExterno != null && !arquivoExterno.isEmpty()) ? arquivoExterno : arquivoExcel;
		
		Funcoes.geraRsToExcel( arquivoFinal, rs, "S", "Relatório de Vendas Canceladas", sFiltros, bPastaPadrao ); 				
		
		// Only a failure to launch the spreadsheet program is reported here; export failures
		// happen inside geraRsToExcel.
		if ( bVisualizar ) {
			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch ( IOException e ) {
				Funcoes.mensagemInforma( null, "Não possível executar o programa!\nContacte a assistencia!" );
			}					
		}
	}

	/**
	 * Entry point that needs no open window: sets the filters from its arguments and produces an
	 * Excel file (E) or a PDF (G). Dates are given as strings. Any other sTipoRel, including null,
	 * returns false without output.
	 */
	public static boolean impressaoExterna(Connection Con1,
			String sCodTipoMov, String sTipoRel, String sDataIni, String sDataFin, String sPastaDestino, String sArquivo, boolean bVisualizar, boolean bPastaPadrao) {
		
		boolean gerou = false;
		
		try {
			
			// Clears filters left from an earlier run before the given values are applied.
			inicializa();
			
			// rgTipo must match the requested type, because getSQLCab chooses the column list from
			// it.
			rgTipo.setVlrString( sTipoRel!=null ? sTipoRel : "G");
			txtCodTipoMov.setVlrString( sCodTipoMov!=null ? sCodTipoMov : "" );
			txtDataIni.setVlrString( sDataIni ); 
			txtDataFin.setVlrString( sDataFin ); 
			// Set after inicializa, which would otherwise clear it.
			arquivoExterno = sArquivo;
			
			if ( "E".equals( sTipoRel ) ) {
				
				gerarExcelExterno(Con1, bVisualizar, bPastaPadrao); 
				// gerarExcelExterno returns no result, so true is reported once it returns; its
				// errors are only shown in a message.
				gerou = true;
			}
			else if("G".equals(sTipoRel)) {
				gerou = gerarPDFExterno(Con1, bVisualizar, bPastaPadrao);
			}

		} catch (Exception e) {
			Funcoes.mensagemInforma(null, "Erro ao executar a impressão externa!");
			e.printStackTrace();
		}
		
		return gerou;
	}
	
	
	/**
	 * Prints a fixed-width listing through ImprimeOS in compressed mode, 136 columns wide, framed
	 * with "|" and dashes. Totals are accumulated along the way. Preview or print runs after the
	 * loop even if an SQLException interrupted it.
	 */
	public void imprimeTexto( ResultSet rs, boolean bVisualizar, String sCab ) {
		
		ImprimeOS imp = null;
		int linPag = 0; 
		BigDecimal bTotalVal = null;
		BigDecimal bTotalDesc = null;
		BigDecimal bTotalLiq = null;
		String sDatacanc = null;
		String sSTSNFe = "";
		
		try {
		
			bTotalVal = new BigDecimal( "0" );
			bTotalDesc = new BigDecimal( "0" );
			bTotalLiq = new BigDecimal( "0" );
			imp = new ImprimeOS( "", con );
			// Page break threshold. A new page starts once the current row reaches linPag - 1.
			linPag = imp.verifLinPag() - 1;
			imp.verifLinPag();
			imp.montaCab();
			imp.setTitulo( "Relatorio de Vendas Canceladas" );
			imp.addSubTitulo( "RELATORIO DE VENDAS CANCELADAS   -   PERIODO CANC.:" + txtDataIni.getVlrString() + " Ate: " + txtDataFin.getVlrString() );
			imp.limpaPags();
	
			if (sCab.length()>0) {
				imp.addSubTitulo( sCab );
			}
	
			while ( rs.next() ) {
				// Closes the frame, counts the page and ejects. The column header block below is
				// printed whenever the row counter is at 0, as on the first row.
				if ( imp.pRow() >= linPag-1 ) {
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "-", 133 ) + "+" );
					imp.incPags();
					imp.eject();
				}			
	
				if ( imp.pRow() == 0 ) {
					imp.impCab( 136, true );
					imp.say( imp.pRow(), 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|Dt.Cancel." );			
					imp.say( imp.pRow(), 12, "|Dt.Emissao" );
					imp.say( imp.pRow(), 24, "|Serie" );
					imp.say( imp.pRow(), 30, "|Documento" );
					imp.say( imp.pRow(), 40, "|NFe" );
					imp.say( imp.pRow(), 44, "|Cod.Cli." );
					imp.say( imp.pRow(), 53, "| Cliente" );
					imp.say( imp.pRow(), 95, "|   Valor" );
					imp.say( imp.pRow(), 108, "| Desc." );
					imp.say( imp.pRow(), 118, "|  Liquido" );
					imp.say( imp.pRow(), 135, "|" );
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
				}
				
				imp.say( imp.pRow() + 1, 0, imp.comprimido() );
				// The first column shows a date only when it differs from the previous row's. With
				// rows dated 01/02, 01/02 and 03/02, it shows 01/02, blank, 03/02. The second
				// column always repeats the date.
				if ((rs.getDate( "DTEMITVENDA" )!=null) && (!Funcoes.sqlDateToStrDate( rs.getDate( "DTEMITVENDA" ) ).equals( sDatacanc )) ) {
					imp.say( imp.pRow(), 0, "|" + Funcoes.sqlDateToStrDate( rs.getDate( "DTEMITVENDA" ) ) );
				} 
				else {
					imp.say( imp.pRow(), 0, "|" );
				}
				// Every row is marked CAN in the NFe column.
				sSTSNFe = "CAN";
				imp.say( imp.pRow(), 12, "|"  + Funcoes.sqlDateToStrDate( rs.getDate( "DTEMITVENDA" ) ) );
				imp.say( imp.pRow(), 24, "|"  + rs.getString("SERIE").trim() );
				imp.say( imp.pRow(), 30, "|"  + Funcoes.copy( rs.getString("docvenda"),0, 9 ) );
				imp.say( imp.pRow(), 40, "|"  + sSTSNFe );
				imp.say( imp.pRow(), 44, "|"  + Funcoes.copy( rs.getString("CodCli"),0, 8 ) );
				imp.say( imp.pRow(), 53, "|"  + Funcoes.copy( rs.getString("razcli"),0,41 ) );
				imp.say( imp.pRow(), 95, "|"  + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "vlrprodvenda" ) ) );
				// Shows the sale-level discount when it is positive, otherwise the items' discount
				// total.
				imp.say( imp.pRow(), 108, "|"  + (rs.getDouble("VlrDescVenda")>0 ? Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString("vlrdescvenda") ) : Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString("vlrdescitvenda"))));
				imp.say( imp.pRow(), 118, "|"  + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "vlrliqvenda" ) ) );
				imp.say( imp.pRow(), 135, "|" );
	
				// Null values are skipped, so a row without a value adds nothing. The discount
				// total uses the same sale-or-items rule as the column.
				if (rs.getString( "VlrProdVenda" )!=null) {
					bTotalVal = bTotalVal.add( new BigDecimal( rs.getString( "VlrProdVenda" ) ) );
				}
				if (rs.getString( "VlrDescVenda" )!=null) {
					bTotalDesc = bTotalDesc.add( new BigDecimal( (rs.getDouble("VlrDescVenda")>0 ? rs.getDouble("VlrDescVenda") : rs.getDouble("VlrDescItVenda")) ) );
				} 
				if (rs.getString( "VlrLiqVenda" )!=null) {
					bTotalLiq = bTotalLiq.add( new BigDecimal( rs.getString( "VlrLiqVenda" ) ) );
				}
				
				// Remembers this row's date for the blank-repeat check; a null date is stored as
				// an empty string.
				sDatacanc = rs.getDate( "DTEMITVENDA" )!=null ? Funcoes.sqlDateToStrDate( rs.getDate( "DTEMITVENDA" ) ) : "";
			}
	
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );
	
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "Total Geral Cancelado:" );
			// The footer shows the accumulated net total.
			imp.say( imp.pRow(), 122, Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalLiq ) );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );
			imp.eject();
	
			imp.fechaGravacao();
	
			// Ends the read transaction when the connection is not in auto-commit mode.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro montando Relatorio de Vendas Canceladas!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	
		if ( bVisualizar ) {
			imp.preview( this );
		} else {
			imp.print();
		}
	
	}

	/**
	 * Required by FocusListener; nothing happens when a field gains focus.
	 */
	@Override
	public void focusGained( FocusEvent evt ) {	
	
	}
	
	@Override
	public void focusLost(FocusEvent fevt){
		
		if(fevt.getSource()==txtDataIni && txtDataIni.getVlrDate() != null){

			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime(txtDataIni.getVlrDate());
			cDataFim.set(Calendar.DAY_OF_MONTH,cDataFim.getActualMaximum(Calendar.DAY_OF_MONTH));
			txtDataFin.setVlrDate(cDataFim.getTime());
			
		}
		
	}
	
}
