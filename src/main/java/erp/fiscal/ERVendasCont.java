/*
 * Builds the "sales invoices for accounting" report, which selects sales (VDVENDA) in a date range
 * and can also filter by movement type, fiscal document, series and document number range. It
 * outputs the rows as a line printer text listing, a Jasper report or an Excel spreadsheet. The
 * filter widgets and option flags are static, so the on-screen dialog and the static entry points
 * (impressaoExterna, getChavesParaEntrega) fill and read the same state. Every path calls
 * getSQLCab to build the SQL text and the filter caption from that state. It then binds parameters
 * in the same order the placeholders were appended and passes the ResultSet to one of the output
 * methods.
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
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;

import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ERVendasCont extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Static fields are shared by every instance and by the static entry points, so values typed
	 * in one window remain visible to a later external call until inicializa resets them.
	 */
	private static JTextFieldPad txtDataIni = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);
	private static JTextFieldPad txtDataFin = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);
	private static JTextFieldPad txtDoctoIni = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
	private static JTextFieldPad txtDoctoFin = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
	private static JTextFieldPad txtCodTipoMov = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
	private static JTextFieldFK txtDescTipoMov = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);
	private static JTextFieldPad txtSerie = new JTextFieldPad(JTextFieldPad.TP_STRING,4,0);
	private static JTextFieldPad txtCodDocFisc = new JTextFieldPad(JTextFieldPad.TP_STRING,2,0);
	private static JTextFieldFK txtDescDocFisc = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);
	private static JTextFieldPad txtModDocFisc = new JTextFieldPad(JTextFieldPad.TP_STRING,6,0);
	/**
	 * Check box values are "S" when ticked and "N" when not, and getSQLCab compares against these
	 * strings.
	 */
	private static JCheckBoxPad cbSomenteVendas = new JCheckBoxPad("Somente Vendas","S","N");
	private static JCheckBoxPad cbVendaCanc = new JCheckBoxPad("Mostrar Canceladas","S","N");
	/**
	 * Both radio groups start as null and are created lazily in inicializa, which the constructor
	 * calls before adding them to the layout.
	 */
	private static JRadioGroup<?,?> rgOrdem = null;
	private static JRadioGroup<?,?> rgTipo = null;
	private static Vector<String> vLabs1 = new Vector<String>();
	private static Vector<String> vVals1 = new Vector<String>();
	private static Vector<String> vLabs2 = new Vector<String>();
	private static Vector<String> vVals2 = new Vector<String>();

	/**
	 * Read-only lookups that fill the description fields from the code typed by the user; each one
	 * needs setConexao before it can query.
	 */
	private ListaCampos lcMov = new ListaCampos(this,"TM");
	private ListaCampos lcDocFisc = new ListaCampos(this,"TD");
	private ListaCampos lcSerie = new ListaCampos(this,"SE");

	/**
	 * Default spreadsheet file name, used by imprimirExcel whenever arquivoExterno is null or
	 * empty.
	 */
	static String arquivoExcel = "VendasNFsCont.xls";
	/**
	 * Output path set by impressaoExterna. The PDF export writes to it, and a non-empty value
	 * overrides the Excel default name.
	 */
	static String arquivoExterno = "";
	/**
	 * When true, getSQLCab ignores both check boxes and selects only cancelled NFes. It is set
	 * only by the external entry points and is reset by inicializa.
	 */
	static boolean bFiltroSomenteCanceladas = false; 

	/**
	 * Builds the dialog: resets the shared state, wires the three lookups to their tables, lays
	 * out the fields, and presets the period to the whole previous month.
	 */
	public ERVendasCont() {

		setTitulo("Vendas - NFs para Contabilidade");
		setAtribos(5, 5, 330, 430);

		// Must run before the adic calls below, because it creates rgTipo and rgOrdem on first
		// use; otherwise null components would be added.
		inicializa();
		
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder(BorderFactory.createEtchedBorder());

		
		lcMov.add(new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false));
		lcMov.add(new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false));
		// The lookup reads table TIPOMOV with the "EQ" prefix, so it reads EQTIPOMOV. The code
		// field becomes a foreign key whose description is filled from that table.
		lcMov.montaSql(false, "TIPOMOV", "EQ");
		lcMov.setQueryCommit(false);
		lcMov.setReadOnly(true);
		txtCodTipoMov.setNomeCampo( "CodTipoMov");
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setTabelaExterna( lcMov );

		// Fiscal document codes are looked up without the company/branch key (setUsaME false), so
		// the same codes are found for any company.
		lcDocFisc.setUsaME( false );
		lcDocFisc.add(new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.", ListaCampos.DB_PK, false));
		lcDocFisc.add(new GuardaCampo( txtDescDocFisc, "DescDocFisc", "Descrição do Documento fiscal", ListaCampos.DB_SI, false));
		lcDocFisc.add(new GuardaCampo( txtModDocFisc, "ModDocFisc", "Modelo", ListaCampos.DB_SI, false));
		lcDocFisc.montaSql(false, "TABDOCFISC", "SG");
		lcDocFisc.setQueryCommit(false);
		lcDocFisc.setReadOnly(true);
		txtCodDocFisc.setNomeCampo( "CodDocFisc");
		txtCodDocFisc.setFK( true );
		txtCodDocFisc.setTabelaExterna( lcDocFisc );
		txtDescDocFisc.setListaCampos( lcDocFisc );

		lcSerie.add(new GuardaCampo( txtSerie, "Serie", "Série", ListaCampos.DB_PK, false));
		lcSerie.montaSql(false, "SERIE", "LF");
		lcSerie.setQueryCommit(false);
		lcSerie.setReadOnly(true);
		txtSerie.setTabelaExterna( lcSerie );
		txtSerie.setFK( true );

		
		adic(new JLabelPad("Período:"),7,5,100,20);
		adic(lbLinha,7,25,273,35);
		adic(new JLabelPad("De:"),15,30,30,20);
		adic(txtDataIni,45,30,95,20);
		adic(new JLabelPad("até:"),145,30,30,20);
		adic(txtDataFin,175,30,95,20);

		adic(new JLabelPad("Cód.Tp.mov."),7,60,70,20);
		adic(txtCodTipoMov,7,80,70,20);
		adic(new JLabelPad("Descrição do Tipo de movimento"),80,60,200,20);
		adic(txtDescTipoMov,80,80,200,20);
		adic(new JLabelPad("C.Doc.Fisc."),7,100,70,20);
		adic(txtCodDocFisc,7,120,70,20);
		adic(new JLabelPad("Descrição do Documento fiscal"),80,100,200,20);
		adic(txtDescDocFisc,80,120,200,20);
		adic( new JLabelPad("Série"),7,140,60,20);
		adic( txtSerie,7,160,60,20);
		adic(new JLabelPad("Docto inicial"),70,140,70,20);
		adic(txtDoctoIni,70,160,72,20);
		adic(new JLabelPad("Docto final"),143,140,70,20);
		adic(txtDoctoFin,143,160,72,20);
		adic(rgTipo,7,190,273,20);	
		adic(cbSomenteVendas, 7,220,200,20);
		adic(cbVendaCanc, 7,240,200,20);
		// Ticks "Somente Vendas" by default, so only movement types VD, VE and VT are listed
		// unless the user unticks it.
		cbSomenteVendas.setVlrString("S");
		adic(new JLabelPad("Ordenar por:"),7,260,80,20);	
		adic(rgOrdem,7,280,280,40);

		// Example, run on 15 March: cDataIni moves to 15 February and then to day 1. cDataFim
		// moves to 15 February and then to its last day, the 28th (29th in a leap year). The
		// period becomes 01/02 to 28/02.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		cDataIni.add(GregorianCalendar.MONTH,-1);
		cDataIni.set(GregorianCalendar.DAY_OF_MONTH,cDataFim.getActualMinimum(GregorianCalendar.DAY_OF_MONTH));
		cDataFim.add(GregorianCalendar.MONTH,-1);
		cDataFim.set(GregorianCalendar.DAY_OF_MONTH,cDataFim.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
		txtDataIni.setVlrDate(cDataIni.getTime());		
		txtDataFin.setVlrDate(cDataFim.getTime());		

		// Only the start date is watched. Leaving it moves the end date to the last day of the
		// same month (see focusLost).
		txtDataIni.addFocusListener( this );
	}
	    
	/**
	 * Restores every shared filter to its default: previous month, empty codes and range, sales
	 * only, no cancelled notes, graphic output, ordering by document. It also clears the external
	 * file and the cancelled-only flag. The static entry points call it first, so values left from
	 * an earlier run are not reused.
	 */
	public static void inicializa(){

		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		cDataIni.add(GregorianCalendar.MONTH,-1);
		cDataIni.set(GregorianCalendar.DAY_OF_MONTH,cDataFim.getActualMinimum(GregorianCalendar.DAY_OF_MONTH));
		cDataFim.add(GregorianCalendar.MONTH,-1);
		cDataFim.set(GregorianCalendar.DAY_OF_MONTH,cDataFim.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
		txtDataIni.setVlrDate(cDataIni.getTime());		
		txtDataFin.setVlrDate(cDataFim.getTime());
		
		txtCodTipoMov.setVlrString("");
		txtDescTipoMov.setVlrString("");
		txtCodDocFisc.setVlrString("");
		txtDescDocFisc.setVlrString("");
		txtSerie.setVlrString("");
		txtDoctoIni.setVlrString("");
		txtDoctoFin.setVlrString("");
		cbSomenteVendas.setVlrString("S");
		cbVendaCanc.setVlrString("N");
		bFiltroSomenteCanceladas = false;
		arquivoExterno = "";
		
		// The radio groups are built only once. Later calls reuse them and only reset the selected
		// value.
		if (rgTipo==null) {
			vLabs1 = new Vector<String>();
			vVals1 = new Vector<String>();
			vLabs1.addElement("Texto");
			vLabs1.addElement("Gráfico");
			vLabs1.addElement("Excel");
			vVals1.addElement("T");
			vVals1.addElement("G");
			vVals1.addElement("E");
			rgTipo = new JRadioGroup<String,String>(1,2,vLabs1,vVals1);
		}
		rgTipo.setVlrString("G");
		
		if (rgOrdem==null) {
			vLabs2 = new Vector<String>();
			vVals2 = new Vector<String>();
			vLabs2.addElement("CDF/Série/NºDocto");
			vLabs2.addElement("Dt./CDF/Sér./NºDoc.");
			vLabs2.addElement("Código Cliente");
			vLabs2.addElement("Raz.Soc.Cliente");
			vVals2.addElement("C");
			vVals2.addElement("D");
			vVals2.addElement("L");
			vVals2.addElement("R");
			rgOrdem = new JRadioGroup<String,String>(2,2,vLabs2,vVals2);
		}
		rgOrdem.setVlrString("C");
	}

	/**
	 * Passes the connection to the three lookups as well, since they query the database when a
	 * code is typed.
	 */
	@Override
	public void setConexao(Connection cn) {

		super.setConexao( cn );
		lcMov.setConexao( cn );
		lcDocFisc.setConexao( cn );
		lcSerie.setConexao( cn );
	}

	/**
	 * Handles the dialog's print and preview action. It builds the SQL, binds the parameters and
	 * sends the rows to the output chosen in rgTipo. A null from getSQLCab means a validation
	 * message has already been shown, so nothing is printed.
	 */
	@Override
	public void imprimir(boolean bVisualizar) {

		try {
			
			String[] sSQLCab = getSQLCab();
			if ( sSQLCab == null ) {
				return;
			}
			HashMap<String, Object> hParam = new HashMap<String, Object>();
			hParam.put("CODEMP", Aplicativo.iCodEmp );
			hParam.put("CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
			hParam.put("FILTROS", sSQLCab[1] );
			hParam.put( "QTDNFEPENDENTE", FuncoesVendas.getQtdNFesPendentes( con, txtDataIni.getVlrString(), txtDataFin.getVlrString() ) );
			hParam.put( "QTDGERNFEPEND", FuncoesVendas.getQtdGerNFesPendentes( con ) );
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			int ind = 1;
			// The scroll-insensitive type allows the cursor to be repositioned later. Parameters
			// are bound in the same order getSQLCab appends its placeholders: company, branch, two
			// dates, then the optional document code, series and document range.
			ps = Aplicativo.con.prepareStatement( sSQLCab[0], ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataFin.getVlrDate() ) );
			// Each optional bind uses the same test that made getSQLCab add its placeholder. If
			// the two tests differ, the indexes shift and the query fails or filters the wrong
			// column.
			if ( txtCodDocFisc.getText().trim().length() > 0 ) {
				ps.setString( ind++, txtCodDocFisc.getVlrString() );
			}
			
			if ( txtSerie.getText().trim().length() > 0 ) {
				ps.setString( ind++, txtSerie.getVlrString() );
			}
			
			// Example: with document code filled, series empty and range 100 to 200, index 5 gets
			// the code, 6 gets 100 and 7 gets 200.
			if ( ( txtDoctoIni.getVlrString().length() > 0 ) && ( txtDoctoFin.getVlrString().length() > 0 ) ) {
					ps.setInt( ind++, txtDoctoIni.getVlrInteger() );
					ps.setInt( ind++, txtDoctoFin.getVlrInteger() );
			}
			
			rs = ps.executeQuery();
			
			if ( "T".equals( rgTipo.getVlrString() ) ) {								
				imprimeTexto( rs, bVisualizar, sSQLCab[ 1 ] );
			} 
			else if ( "G".equals( rgTipo.getVlrString() ) ) {
				imprimeGrafico( con, rs, bVisualizar, sSQLCab[ 1 ] );
			} 
			else if ( "E".equals( rgTipo.getVlrString() ) ) {
				imprimirExcel( bVisualizar, rs, sSQLCab[1], true );		
			}
		} 
		catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao buscar dados da Venda!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}
		
	// Monta o SQL do relatório (posição 0) e o texto dos filtros aplicados (posição 1)
	public static String[] getSQLCab() {
		
		String[] sRetorno = new String[2];
		
		try {
						
			// Example: start 10/05 and end 01/05 is rejected here before any SQL is built.
			if (txtDataFin.getVlrDate().before(txtDataIni.getVlrDate())) {
				Funcoes.mensagemInforma(null,"Data final menor que a data inicial!");
				return null;
			}
			
			// The document range is used only when both ends are filled. One filled end without
			// the other is rejected, so the placeholder count stays predictable.
			if ( ( ( txtDoctoIni.getVlrString().length() > 0 ) && ( txtDoctoFin.getVlrString().equals( "" ) ) )
				 ||	( ( txtDoctoFin.getVlrString().length() > 0 ) && ( txtDoctoIni.getVlrString().equals( "" ) ) ) ) {
				Funcoes.mensagemInforma( null,"Documento inicial e final devem ser preenchidos!" );
				return null;
			}

			
			StringBuffer sSQL = new StringBuffer();
			String sWhere = "";
			String sCab = "";
			String sFrom = "";
			
			StringBuilder filtrosNFe = new StringBuilder();
			
			sCab += "PERÍODO: "+txtDataIni.getVlrString() +" ATÉ: " +txtDataFin.getVlrString()+"  ";

			// A code of zero or less counts as no filter. The value is appended as a number, so it
			// adds no placeholder.
			if ( txtCodTipoMov.getVlrInteger().intValue() > 0 ) {
				sWhere += " AND V.CODTIPOMOV="+txtCodTipoMov.getVlrInteger().intValue();
				if (sCab.length()>0)
					sCab+=" - ";
				sCab+="TIPO MOVTO: "+txtCodTipoMov.getVlrString().trim()+"-"+txtDescTipoMov.getVlrString();
			}
			if ( txtCodDocFisc.getText().trim().length() > 0 ) {
				sWhere += " AND V.CODDOCFISC=? ";
				if (sCab.length()>0)
					sCab+=" - ";
				sCab+="DOC.FISC.: " + txtCodDocFisc.getVlrString() + " - " + txtDescDocFisc.getText().trim();
			}
			// The cancelled-only flag replaces both check box filters. Only the status clause
			// added after the WHERE text limits the rows, so cbVendaCanc has no effect in this
			// mode.
			if (bFiltroSomenteCanceladas) {
				sCab += " - SOMENTE NOTAS CANCELADAS ";
				filtrosNFe.append( ", NFe Canceladas " );
			}
			else {				
				filtrosNFe.append( "NFe Autorizadas " );
				if (cbSomenteVendas.getVlrString().equals("S"))
					sWhere += " AND TM.TIPOMOV IN ('VD','VE','VT') ";
				// With "Mostrar Canceladas" ticked, the query lists only sales whose status starts
				// with C, not cancelled and open sales together.
				if (cbVendaCanc.getVlrString().equals("N")) {
					sWhere += " AND NOT SUBSTR(V.STATUSVENDA,1,1)='C' ";
				}
				else {
					sWhere += " AND SUBSTR(V.STATUSVENDA,1,1)='C' ";
					filtrosNFe.append(", NFe Canceladas ");
				}
			}
			
			if ( txtSerie.getText().trim().length() > 0 ) {
				sWhere += " AND V.SERIE=? ";
				if (sCab.length()>0)
					sCab+=" - ";
				sCab+="SERIE:  ";
				sCab += txtSerie.getVlrString().trim().toUpperCase();
			}
			if ( ( txtDoctoIni.getVlrString().length() > 0 ) && ( txtDoctoFin.getVlrString().length() > 0 ) ) 
				sWhere += " AND V.DOCVENDA>=? AND V.DOCVENDA<=? ";

			sCab += "Status NFe:" + filtrosNFe.toString();  
				
			// The Excel select renames columns such as DTEMISSAO and NUMDOCTO, which become the
			// spreadsheet headers. The other select keeps the raw names and adds the client
			// columns that imprimeTexto reads by name.
			if ("E".equals(rgTipo.getVlrString())) {
				sSQL.append("SELECT DISTINCT V.DTEMITVENDA DTEMISSAO, V.CODVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA NUMDOCTO, V.DTSAIDAVENDA DTSAIDA, V.STATUSVENDA, V.STATUSNFE,");
				sSQL.append("V.CHAVENFECTE, V.VLRPRODVENDA VLRPRODUTOS, V.VLRDESCVENDA VLRDESCONTO, V.VLRDESCITVENDA VLRDESCITENS, V.VLRLIQVENDA VLRLIQUIDO, ");
				sSQL.append("V.NPROTNFE NPROTOCOLONFE, V.RECIBOENVNFE, V.VLRBASEICMSVENDA VLRBASEICMS, V.VLRICMSVENDA VLRICMS, V.VLRBASEICMSSTVENDA VLRBASEICMSST, V.VLRICMSSTVENDA VLRICMSST, ");
				sSQL.append("V.VLRPISVENDA VLRPIS, V.VLRCOFINSVENDA VLRCOFINS, V.VLRFRETEVENDA VLRFRETE, ");
				sSQL.append("V.CODPLANOPAG, P.DESCPLANOPAG,");
				// The correlated subquery turns the first payment method code of the sale into a
				// fixed label; codes outside 1 to 6 give an empty string.
				sSQL.append("(SELECT FIRST 1 CASE M.CODFORMAPAG WHEN 1 THEN 'DINHEIRO' WHEN 2 THEN 'CHEQUE' WHEN 3 THEN 'CARTAO DEBITO' WHEN 4 THEN 'CARTAO CREDITO' WHEN 5 THEN 'TEF' WHEN 6 THEN 'CREDIARIO' ELSE '' END AS DESCFORMAPAG ");
				sSQL.append("FROM PVMEIOSPAG M WHERE M.CODVENDA=V.CODVENDA AND M.CODFILIAL=V.CODFILIAL AND M.TIPOVENDA=V.TIPOVENDA AND M.CODEMP=V.CODEMP) AS DESCFORMAPAG ");
			}
			else {
				sSQL.append("SELECT DISTINCT V.DTEMITVENDA, V.CODVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA, V.DTSAIDAVENDA, V.STATUSVENDA, V.STATUSNFE,");
				sSQL.append("V.CHAVENFECTE, V.NPROTNFE, V.VLRPRODVENDA, V.VLRDESCVENDA, V.VLRDESCITVENDA, V.VLRLIQVENDA, V.NPROTNFE, V.RECIBOENVNFE, V.VLRBASEICMSVENDA, V.VLRICMSVENDA, V.VLRICMSSTVENDA,");
				sSQL.append("V.VLRPISVENDA, V.VLRCOFINSVENDA, V.VLRFRETEVENDA, ");
				sSQL.append("C.CODCLI, C.RAZCLI, P.DESCPLANOPAG,");
				sSQL.append("(SELECT FIRST 1 CASE M.CODFORMAPAG WHEN 1 THEN 'DINHEIRO' WHEN 2 THEN 'CHEQUE' WHEN 3 THEN 'CARTAO DEBITO' WHEN 4 THEN 'CARTAO CREDITO' WHEN 5 THEN 'TEF' WHEN 6 THEN 'CREDIARIO' ELSE '' END AS DESCFORMAPAG ");
				sSQL.append("FROM PVMEIOSPAG M WHERE M.CODVENDA=V.CODVENDA AND M.CODFILIAL=V.CODFILIAL AND M.TIPOVENDA=V.TIPOVENDA AND M.CODEMP=V.CODEMP) AS DESCFORMAPAG ");
			}
						
			// The movement type join is an inner join because the TM.TIPOMOV filter depends on it.
			// Payment plan and client are left joins, so sales without them are still listed.
			sSQL.append("FROM VDVENDA V ");		
			sSQL.append("INNER JOIN EQTIPOMOV TM ON TM.CODEMP=V.CODEMPTM AND TM.CODFILIAL=V.CODFILIALTM AND TM.CODTIPOMOV=V.CODTIPOMOV "); 
			sSQL.append("LEFT JOIN FNPLANOPAG P ON P.CODPLANOPAG=V.CODPLANOPAG AND P.CODFILIAL=V.CODFILIALPG AND P.CODEMP=V.CODEMPPG ");
			sSQL.append("LEFT JOIN VDCLIENTE C ON C.CODCLI=V.CODCLI AND C.CODFILIAL=V.CODFILIALCL AND C.CODEMP=V.CODEMPCL ");
			sSQL.append("WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.DTEMITVENDA BETWEEN ? AND ? ");
			sSQL.append(sWhere);
			
			// This status clause comes after all optional filters. Without the flag, only NFe
			// status N or no status is kept.
			if (bFiltroSomenteCanceladas)
				sSQL.append( "AND V.STATUSNFE='C' AND ( V.NPROTNFE IS NOT NULL OR V.NPROTNFE<>'' ) " );
			else
				sSQL.append( "AND ( V.STATUSNFE='N' OR V.STATUSNFE IS NULL ) " );
			
			// Any ordering value other than C, D or L falls through to ordering by client company
			// name.
			if (rgOrdem.getVlrString().equals("C"))
				sSQL.append("ORDER BY V.CODDOCFISC, V.SERIE, V.DOCVENDA ");
			else if (rgOrdem.getVlrString().equals("D"))
				sSQL.append("ORDER BY V.DTEMITVENDA, V.CODDOCFISC, V.SERIE, V.DOCVENDA ");
			else if (rgOrdem.getVlrString().equals("L"))
				sSQL.append("ORDER BY C.CODCLI, V.CODVENDA ");
			else
				sSQL.append(" ORDER BY C.RAZCLI, V.CODVENDA ");
			
			sRetorno[0] = sSQL.toString();
			sRetorno[1] = sCab;
		} 
		catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao buscar dados da Venda!\n" + e.getMessage(), true, Aplicativo.con, e );
			e.printStackTrace();
		}
		return sRetorno;
	}

	/**
	 * Prepares and runs the query from getSQLCab on the given connection, binding parameters from
	 * the shared fields in the same order as imprimir. On any error it shows a message and returns
	 * null, so callers must handle a null ResultSet.
	 */
	public static ResultSet getRSVendas( Connection Con1, String[] sSQLCab ) {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		try {
			
			int ind = 1;
			
			ps = Con1.prepareStatement( sSQLCab[0], ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataFin.getVlrDate() ) );
			if ( txtCodDocFisc.getText().trim().length() > 0 ) {
				ps.setString( ind++, txtCodDocFisc.getVlrString() );
			}
			
			if ( txtSerie.getText().trim().length() > 0 ) {
				ps.setString( ind++, txtSerie.getVlrString() );
			}
			
			if ( ( txtDoctoIni.getVlrString().length() > 0 ) && ( txtDoctoFin.getVlrString().length() > 0 ) ) {
					ps.setInt( ind++, txtDoctoIni.getVlrInteger() );
					ps.setInt( ind++, txtDoctoFin.getVlrInteger() );
			}
			
			rs = ps.executeQuery();
			
		} 
		catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao gerar o RS do Relatório!\n" + e.getMessage(), true, Aplicativo.con, e );
			e.printStackTrace();
		}
		return rs;
	}
	
	/**
	 * Excel output without the dialog. It reads the filters already stored in the shared fields
	 * and writes to arquivoExterno when set.
	 */
	public static void gerarExcelExterno( Connection Con1, boolean bVisualizar, boolean bPastaPadrao ) {
		
		try {
			
			String[] sSQLCab = getSQLCab();

			ResultSet rs = getRSVendas( Con1, sSQLCab );

			imprimirExcel( bVisualizar, rs, sSQLCab[ 1 ], bPastaPadrao );
		} 
		catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao gerar Relatório em Excel externamente!\n" + e.getMessage(), true, Aplicativo.con, e );
			e.printStackTrace();
		}
	}
	
	/**
	 * PDF output without the dialog. It returns true only when at least one row exists and the
	 * Jasper export succeeds. An empty result writes no file and returns false.
	 */
	public static boolean gerarPDFExterno( Connection Con1, boolean bVisualizar, boolean bPastaPadrao ) {

		boolean gerouArquivo = false;
		
		try {
			
			String[] sSQLCab = getSQLCab();
			// Starts from the company's own parameter map, then adds user, title, filters and NFe
			// counts. The static imprimeGrafico keeps these and fills only missing keys.
			HashMap<String, Object> hParam = Aplicativo.empresa.getAll();
			hParam.put("USUARIO", Aplicativo.strUsuario );
			hParam.put("CODEMP", Aplicativo.iCodEmp );
			hParam.put("CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
			hParam.put("TITULO", "Relatório de Vendas - NFs para Contabilidade");
			hParam.put("FILTROS", sSQLCab[1] );
			hParam.put( "QTDNFEPENDENTE", FuncoesVendas.getQtdNFesPendentes( Con1, txtDataIni.getVlrString(), txtDataFin.getVlrString() ) );
			hParam.put( "QTDGERNFEPEND", FuncoesVendas.getQtdGerNFesPendentes( Con1 ) );
			
			ResultSet rs = getRSVendas( Con1, sSQLCab );
			
			// Reading the first row tests for data, and beforeFirst rewinds the cursor so Jasper
			// still sees that row. This relies on the scroll-insensitive cursor from getRSVendas.
			if ( rs != null && rs.next() ) {
				rs.beforeFirst();
				gerouArquivo = imprimeGrafico( Con1, rs, bVisualizar, sSQLCab[1], bPastaPadrao, hParam );
			}

		} 
		catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao gerar Relatório em PDF externamente!\n" + e.getMessage(), true, Aplicativo.con, e );
			e.printStackTrace();
		}
		
		return gerouArquivo;
	}
	
	/**
	 * Dialog version of the graphic output. It opens the compiled report in a preview window, or
	 * sends it straight to the printer when bVisualizar is false.
	 */
	public void imprimeGrafico(Connection Con1, ResultSet rs, boolean bVisualizar, String sCab) {

		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put("CODEMP", Aplicativo.iCodEmp );
		hParam.put("CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
		hParam.put("FILTROS", sCab);
		hParam.put( "QTDNFEPENDENTE", FuncoesVendas.getQtdNFesPendentes( Con1, txtDataIni.getVlrString(), txtDataFin.getVlrString() ) );
		hParam.put( "QTDGERNFEPEND", FuncoesVendas.getQtdGerNFesPendentes( Con1 ) );

		
		EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/fiscal/RVendasCont.jasper", "Vendas - Contabilidade", null, rs, hParam, this );
		if (bVisualizar) {
			dlGr.setVisible(true);
		}
		else {
			try {			
				JasperPrintManager.printReport(dlGr.getRelatorio(),true);			
			}
			catch (Exception err) {
				Funcoes.mensagemErro(null,"Erro na impressão do Relatório de Vendas - NFs para Contabilidade!\n"+err.getMessage(),true,Con1,err);					
				err.printStackTrace();
			}
		}
	}
	
	/**
	 * Static graphic output used by the external path. It fills the compiled report from the
	 * ResultSet and writes a PDF to arquivoExterno. It returns true only when the fill and export
	 * finish without an exception, and reports any error through a message.
	 */
	public static boolean imprimeGrafico( Connection Conn, ResultSet rs, boolean bVisualizar, String sCab, boolean bPastaPadrao, HashMap<String,Object> hParamRecebido) {

	    boolean sucesso = false;
	    HashMap<String, Object> hParam = (hParamRecebido != null) ? hParamRecebido : new HashMap<>();
	    
	    // Parâmetros padrão para garantir que o relatório receba tudo que precisa
	    if (!hParam.containsKey("CODEMP")) hParam.put("CODEMP", Aplicativo.iCodEmp);
	    if (!hParam.containsKey("CODFILIAL")) hParam.put("CODFILIAL", ListaCampos.getMasterFilial("VDVENDA"));
	    if (!hParam.containsKey("FILTROS")) hParam.put("FILTROS", sCab);
	    if (!hParam.containsKey("QTDNFEPENDENTE")) hParam.put("QTDNFEPENDENTE", FuncoesVendas.getQtdNFesPendentes(Conn, txtDataIni.getVlrString(), txtDataFin.getVlrString()));
	    if (!hParam.containsKey("QTDGERNFEPEND")) hParam.put("QTDGERNFEPEND", FuncoesVendas.getQtdGerNFesPendentes(Conn));

	    String caminhoRelatorio = "/erp/relatorios/fiscal/RVendasCont.jasper";

	    try {
	        // The class-relative lookup is tried first. The context class loader is the second
	        // option, and if both return null the error below is raised.
	        InputStream is = ERVendasCont.class.getResourceAsStream(caminhoRelatorio);
	        
	        // Fallback para classloader se o acima falhar
	        if (is == null) {
	            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(caminhoRelatorio);
	        }

	        if (is == null) {
	            throw new Exception("Arquivo de relatório não encontrado: " + caminhoRelatorio);
	        }

	        JRResultSetDataSource jrRS = new JRResultSetDataSource(rs);

	        JasperPrint print = JasperFillManager.fillReport(is, hParam, jrRS);

	        JasperExportManager.exportReportToPdfFile(print, arquivoExterno);
	        
	        sucesso = true;

	    } catch (Exception err) {
	        Funcoes.mensagemErro(null, "Erro na geração do PDF de Vendas!\n" + err.getMessage(), true, Conn, err);
	        err.printStackTrace();
	    }
	    
	    return sucesso;
	}

	/**
	 * Writes the rows to a spreadsheet and, when bVisualizar is set, opens the last spreadsheet
	 * generated. A failure to open the file only shows a message and leaves the file in place.
	 */
	private static void imprimirExcel(boolean bVisualizar, ResultSet rs, String sFiltros, boolean bPastaPadrao) {
		
		String arquivoFinal = (arquivoExterno != null && !arquivoExterno.isEmpty()) ? arquivoExterno : arquivoExcel;		       
		Funcoes.geraRsToExcel(arquivoFinal, rs, "S", "Relatório de Vendas - NFs para Contabilidade", sFiltros, bPastaPadrao );

		if ( bVisualizar ) {
			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} 
			catch ( IOException e ) {
				Funcoes.mensagemInforma( null,"Não possível executar o programa!\nContacte a assistencia!" );
			}
		}
	}
	
	// Método para efetuar a impressão de forma externa, sem a inicialização da tela
	public static boolean impressaoExterna(Connection Con1, String sCodTipoMov, String sTipoRel, String sDataIni, String sDataFin, String sPastaDestino, String sArquivo, boolean bSomenteCanceladas, boolean bVisualizar, boolean bPastaPadrao) {

		boolean gerou = false;
		
		try {
			
			// inicializa os campos padrões
			inicializa();
			
			// Adiciona os parâmetros recebidos aos campos:
			rgTipo.setVlrString( (sTipoRel!=null) ? sTipoRel : "G" );
			txtCodTipoMov.setVlrString( (sCodTipoMov!=null) ? sCodTipoMov : "" );
			cbVendaCanc.setVlrString( (bSomenteCanceladas) ? "S" : "N" );
			txtDataIni.setVlrString(sDataIni);
			txtDataFin.setVlrString(sDataFin);
			arquivoExterno = sArquivo;
			// Setting this flag makes getSQLCab select only cancelled NFes with a protocol clause,
			// whatever value cbVendaCanc holds.
			bFiltroSomenteCanceladas = bSomenteCanceladas;
			
			if ( "E".equals( sTipoRel ) ) {
				ERVendasCont.gerarExcelExterno( Con1, bVisualizar, bPastaPadrao );
				gerou = true;
			}
			else if ( "G".equals( sTipoRel ) )
				gerou = ERVendasCont.gerarPDFExterno( Con1, bVisualizar, bPastaPadrao );
			
		}
		catch ( Exception e ) {
			Funcoes.mensagemInforma( null, "Erro ao executar a impressão externa!" );
			e.printStackTrace();
		}
		
		return gerou;
	}

	/**
	 * Runs the same filtered query and collects the NFe access keys of the rows, trimmed. Null or
	 * blank keys are skipped. Errors are only printed, and the keys collected up to that point are
	 * returned.
	 */
	public static List<String> getChavesParaEntrega(Connection Con1, String sCodTipoMov, String sDataIni, String sDataFin, boolean bSomenteCanceladas) {
		
		List<String> chaves = new ArrayList<>();
		
		try {
			
			inicializa();
			
			// Forces the non-Excel select, whose column list includes CHAVENFECTE under its raw
			// name, which the loop reads.
			rgTipo.setVlrString("G");
			txtCodTipoMov.setVlrString( (sCodTipoMov!=null) ? sCodTipoMov : "" );
			cbVendaCanc.setVlrString( (bSomenteCanceladas) ? "S" : "N" );
			txtDataIni.setVlrString(sDataIni);
			txtDataFin.setVlrString(sDataFin);
			
			bFiltroSomenteCanceladas = bSomenteCanceladas;

			String[] sSQLCab = getSQLCab();
			ResultSet rs = getRSVendas( Con1, sSQLCab );

			while ( rs != null && rs.next() ) {

				String sChave = rs.getString("CHAVENFECTE");

				if ( sChave != null && !sChave.trim().isEmpty() )
					chaves.add( sChave.trim() );
			}
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}

		return chaves;
	}

	/**
	 * Prints a fixed-width listing of up to 136 columns through ImprimeOS. It adds page breaks and
	 * a column header on each page, then prints grand totals and the count of pending NFes. It
	 * reads the raw column names, so it works only with the non-Excel select.
	 */
	public void imprimeTexto(ResultSet rs, boolean bVisualizar, String sCab) {
		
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
			// The usable page length is one less than the printer's line count. A page is closed
			// when the current row reaches linPag - 1, leaving room for the closing border line.
			linPag = imp.verifLinPag() - 1;
			
			imp.verifLinPag();
			imp.montaCab();			
			imp.setTitulo( "Relatório de Vendas - NFs para Contabilidade" );
			imp.addSubTitulo( "RELATORIO DE VENDAS - NFS PARA CONTABILIDADE   -   PERIODO DE :" + txtDataIni.getVlrString() + " Até: " + txtDataFin.getVlrString() );

		    imp.limpaPags();
			
			if ( sCab.length() > 0 )
				imp.addSubTitulo( sCab );
			
			while ( rs.next() ) {
				// Before each row, a full page gets a bottom border and is ejected. Since the row
				// then returns to 0, the header block below is printed on the new page.
				if ( imp.pRow() >= linPag - 1 ) {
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
				
				// The exit date is printed only when it differs from the previous row's date.
				// Consecutive rows with the same date show a blank cell, which is clearest when
				// ordering by date.
				if ( rs.getString( "dtsaidavenda" ) != null && !rs.getString( "dtsaidavenda" ).equals( sDatasaidavenda ) )
					imp.say( imp.pRow(), 0, "|" + Funcoes.sqlDateToStrDate( rs.getDate( "dtsaidavenda" ) ) );
				else
					imp.say( imp.pRow(), 0, "|" );
				
				// Maps the one-letter NFe status to a three-letter label. A null status or an
				// unknown code prints as DIG.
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
					
				imp.say( imp.pRow(), 12, "|" + rs.getString( "SERIE" ).trim() );
				imp.say( imp.pRow(), 18, "|" + Funcoes.copy( rs.getString( "docvenda" ), 0, 9 ) );
				imp.say( imp.pRow(), 28, "|" + sSTSNFe );
				imp.say( imp.pRow(), 32, "|" + Funcoes.copy( rs.getString( "CodCli" ), 0, 8 ) );
				imp.say( imp.pRow(), 41, "|" + Funcoes.copy( rs.getString( "razcli" ), 0, 41 ) );
				imp.say( imp.pRow(), 83, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "vlrprodvenda" ) ) );
				// The discount column shows the sale-level discount when it is positive and the
				// item discount total otherwise. The discount total below uses the same rule.
				imp.say( imp.pRow(), 96, "|" + Funcoes.strDecimalToStrCurrency( 8, 2, ( rs.getDouble( "VlrDescVenda" ) > 0 ? rs.getString( "vlrdescvenda" ) : rs.getString( "vlrdescitvenda" ) ) ) );
				imp.say( imp.pRow(), 106, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "vlrliqvenda" ) ) );
				imp.say( imp.pRow(), 119, "|" + Funcoes.copy( rs.getString( "descplanopag" ), 0, 14 ) );
				imp.say( imp.pRow(), 135, "|" );
				
				// Totals are summed as BigDecimal. A null value is skipped rather than counted as
				// zero. Freight is added to the surcharge total, which appears only in the footer.
				if ( rs.getString( "VlrProdVenda" ) != null )
					bTotalVal = bTotalVal.add( new BigDecimal( rs.getString( "VlrProdVenda" ) ) );
				if ( rs.getString( "VlrDescVenda" ) != null )
					bTotalDesc = bTotalDesc.add( new BigDecimal( ( rs.getDouble( "VlrDescVenda" ) > 0 ? rs.getDouble( "VlrDescVenda" ) : rs.getDouble( "VlrDescItVenda" ) ) ) );
				if ( rs.getString( "VlrLiqVenda" ) != null )
					bTotalLiq = bTotalLiq.add( new BigDecimal( rs.getString( "VlrLiqVenda" ) ) );
				if ( rs.getString( "VlrFreteVenda" ) != null )
					bTotalAcres = bTotalAcres.add( new BigDecimal( rs.getString( "VlrFreteVenda" ) ) );
				sDatasaidavenda = rs.getString( "dtsaidavenda" );
			}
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
			imp.say( imp.pRow(), 100, "=Qtd NFes Pendentes:" );
			imp.say( imp.pRow(), 121, "" + FuncoesVendas.getQtdNFesPendentes( con, txtDataIni.getVlrString(), txtDataFin.getVlrString() ) );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );
			
			imp.eject();
			
			imp.fechaGravacao();
			
			// Commits only when the connection is not in auto-commit mode, ending the transaction
			// left open by the report query.
			if ( !con.getAutoCommit() )
				con.commit();
		} 
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro montando Relatório de Vendas - NFs para Contabilidade!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		// Preview or print runs after the catch block, so it runs even when building the listing
		// failed partway.
		if (bVisualizar)
			imp.preview(this);
		else
			imp.print();
	}

    // Métodos sobreescritos de FocusListener:
    
	@Override
	public void focusGained( FocusEvent arg0 ) {
		
	}

	/**
	 * When the start date loses focus with a valid date, the end date moves to the last day of
	 * that month. Example: 10/04 gives an end date of 30/04.
	 */
	@Override
	public void focusLost( FocusEvent fevt ) {

		if ( fevt.getSource() == txtDataIni && txtDataIni.getVlrDate() != null ) {
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime( txtDataIni.getVlrDate() );
			cDataFim.set( GregorianCalendar.DAY_OF_MONTH, cDataFim.getActualMaximum( GregorianCalendar.DAY_OF_MONTH ) );
			txtDataFin.setVlrDate( cDataFim.getTime() );			
		}
		
	}
}
