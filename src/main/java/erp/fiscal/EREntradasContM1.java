/*
 * Builds and outputs a report of incoming purchase invoices for accounting, filtered by entry-date
 * range, movement type, fiscal document, series, document-number range, cancellation and NFe
 * status. The filter widgets are static, so the screen and the static entry points
 * impressaoExterna and getChavesParaEntrega share one set of values. inicializa resets those
 * values, getSQLCab turns them into a SQL string plus a header line, and imprimir or getRSEntradas
 * bind the placeholders in the same order and run the query. The result set then goes to a text
 * printout, a Jasper report (preview, print or PDF file) or an Excel sheet, chosen by rgTipo.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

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

/**
 * Implements FocusListener only so the end date follows the start date. The lookups and the
 * connection belong to each instance, but all filter values live in static fields.
 */
public class EREntradasContM1 extends ERelatorio implements FocusListener{
	private static final long serialVersionUID = 1L;
	/**
	 * The filter widgets are static, so every instance and every static method reads and writes
	 * the same values. A caller must set them, usually right after inicializa, before calling
	 * getSQLCab.
	 */
	private static JTextFieldPad txtDataIni = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);
	private static JTextFieldPad txtDataFin = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);
	private static JTextFieldPad txtDoctoIni= new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
	private static JTextFieldPad txtDoctoFin= new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);

	private static JTextFieldPad txtCodTipoMov = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
	private static JTextFieldFK txtDescTipoMov = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);
	private static JTextFieldPad txtSerie = new JTextFieldPad(JTextFieldPad.TP_STRING,4,0);
	private static JTextFieldPad txtCodDocFisc= new JTextFieldPad(JTextFieldPad.TP_STRING,2,0);
	private static JTextFieldFK txtDescDocFisc= new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);
	private static JTextFieldPad txtModDocFisc = new JTextFieldPad(JTextFieldPad.TP_STRING,6,0);
	/**
	 * When checked, only purchases whose STATUSCOMPRA begins with 'C' are kept. When unchecked,
	 * purchases beginning with 'X' or equal to 'C' are hidden (see getSQLCab).
	 */
	private static JCheckBoxPad cbCompraCanc = new JCheckBoxPad("Mostrar Canceladas", "S", "N");
	/**
	 * Each NFe status box adds one STATUSNFE code to the IN list built in getSQLCab. Those codes
	 * restrict only rows whose INDEMITCOMPRA is '0'.
	 */
	private static JCheckBoxPad cbEmDigitacao = new JCheckBoxPad("Em Digitação", "S", "N");
	private static JCheckBoxPad cbTxtGerado = new JCheckBoxPad("TXT Gerado", "S", "N");
	private static JCheckBoxPad cbXmlGerado = new JCheckBoxPad("XML Gerado", "S", "N");
	private static JCheckBoxPad cbXmlAssinado = new JCheckBoxPad("XML Assinado", "S", "N");
	private static JCheckBoxPad cbXmlValidado = new JCheckBoxPad("XML Validado", "S", "N");
	private static JCheckBoxPad cbXmlEnviado = new JCheckBoxPad("XML Enviado", "S", "N");
	private static JCheckBoxPad cbNFeAutorizada = new JCheckBoxPad("NFe Autorizada", "S", "N");
	private static JCheckBoxPad cbNFeCancelada = new JCheckBoxPad("NFe Cancelada", "S", "N");
	private static JCheckBoxPad cbNFeContingencia = new JCheckBoxPad("NFe Contingência", "S", "N");
	private static JCheckBoxPad cbNFeNaoAutorizada = new JCheckBoxPad("NFe Não Autorizada", "S", "N");
	private static JCheckBoxPad cbNFeEmDuplicidade = new JCheckBoxPad("NFe Em Duplicidade", "S", "N");
	/**
	 * Created on the first call to inicializa and kept afterwards. Null here tells the static
	 * entry points that no screen has been built yet.
	 */
	private static JRadioGroup<?, ?> rgOrdem = null;
	private static JRadioGroup<?, ?> rgTipo = null;
	/**
	 * Labels and values for rgTipo, paired by position. They are rebuilt only when rgTipo is
	 * created.
	 */
	private static Vector<String> vLabs1 = new Vector<String>();
	private static Vector<String> vVals1 = new Vector<String>();
	/**
	 * Read-only lookups behind the movement-type, fiscal-document and series fields. They cannot
	 * query until setConexao hands them the connection.
	 */
	private ListaCampos lcMov = new ListaCampos(this,"TM");
	private ListaCampos lcDocFisc = new ListaCampos(this,"TD");
	private ListaCampos lcSerie = new ListaCampos(this,"SE");
	static String arquivoExcel  = "ComprasNFsCont.xls";
	/**
	 * Output path used by the PDF export in imprimeGrafico and by imprimirExcel. inicializa clears
	 * it, and only impressaoExterna sets it.
	 */
	static String arquivoExterno = "";

	public EREntradasContM1() {
		setTitulo("Entradas - NFs para Contabilidade");
		setAtribos( 5, 5, 350, 550);

		// Must run before the layout below, because it creates rgTipo and rgOrdem, which are added
		// to the panel further down.
		inicializa();

  		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder(BorderFactory.createEtchedBorder());

		// The code field is the lookup key. The matching description is loaded into
		// txtDescTipoMov, which stays read-only.
		lcMov.add(new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ));
		lcMov.add(new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ));
		lcMov.montaSql(false, "TIPOMOV", "EQ");
		lcMov.setQueryCommit(false);
		lcMov.setReadOnly(true);
		txtCodTipoMov.setNomeCampo("CodTipoMov");
		txtCodTipoMov.setFK(true);
		txtCodTipoMov.setTabelaExterna(lcMov);

		lcDocFisc.setUsaME(false);
		// The fiscal-document lookup also loads the model into txtModDocFisc, which is never
		// placed on the panel.
		lcDocFisc.add(new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.", ListaCampos.DB_PK, false ));
		lcDocFisc.add(new GuardaCampo( txtDescDocFisc, "DescDocFisc", "Descrição do Documento fiscal", ListaCampos.DB_SI, false ));
		lcDocFisc.add(new GuardaCampo( txtModDocFisc, "ModDocFisc", "Modelo", ListaCampos.DB_SI, false ));
		lcDocFisc.montaSql( false, "TABDOCFISC", "SG" );
		lcDocFisc.setQueryCommit( false );
		lcDocFisc.setReadOnly( true );
		txtCodDocFisc.setNomeCampo("CodDocFisc");
		txtCodDocFisc.setFK( true );
		txtCodDocFisc.setTabelaExterna( lcDocFisc );
		txtDescDocFisc.setListaCampos( lcDocFisc );

		// The series lookup has only its key field, so no description is shown next to it.
		lcSerie.add(new GuardaCampo( txtSerie, "Serie", "Série", ListaCampos.DB_PK, false ));
		lcSerie.montaSql( false, "SERIE", "LF" );
		lcSerie.setQueryCommit( false );
		lcSerie.setReadOnly( true );
		txtSerie.setTabelaExterna( lcSerie );
		txtSerie.setFK( true );

		adic(new JLabelPad("Período:"),7,5,100,20);
		adic(lbLinha,7,25,300,35);
		adic(new JLabelPad("De:"),15,30,30,20);
		adic(txtDataIni,45,30,95,20);
		adic(new JLabelPad("até:"),145,30,30,20);
		adic(txtDataFin,175,30,95,20);
		adic(new JLabelPad("Cód.Tp.mov."),7,60,70,20);
		adic(txtCodTipoMov,7,80,70,20);
		adic(new JLabelPad("Descrição do Tipo de movimento"),80,60,200,20);
		adic(txtDescTipoMov,80,80,220,20);
		adic(new JLabelPad("C.Doc.Fisc."),7,100,70,20);
		adic(txtCodDocFisc,7,120,70,20);
		adic(new JLabelPad("Descrição do Documento fiscal"),80,100,200,20);
		adic(txtDescDocFisc,80,120,220,20);
		adic(new JLabelPad("Série"),7,140,60,20);
		adic(txtSerie,7,160,60,20);
		adic(new JLabelPad("Docto inicial"),70,140,70,20);
		adic(txtDoctoIni,70,160,72,20);
		adic(new JLabelPad("Docto final"),143,140,70,20);
		adic(txtDoctoFin,143,160,72,20);
		adic(rgTipo,7,190,300,20);
		adic(cbCompraCanc,7,220,200,20);
		adic(new JLabelPad("Ordenar por:"),7,240,80,20);
		adic(rgOrdem,7,260,300,40);

		// Heading for the box of NFe status filters that getSQLCab turns into the STATUSNFE IN
		// list.
		JLabel status = new JLabel("Status NFe - Emissão própria", SwingConstants.CENTER);
        status.setOpaque(true);
        adic(status, 9, 300, 180, 18);

        JLabel borda2 = new JLabel();
		borda2.setBorder(BorderFactory.createEtchedBorder());

		adic(borda2,7,310,300,140);
		adic(cbEmDigitacao, 10, 320, 130, 20);
		adic(cbXmlAssinado, 10, 340, 130, 20);
		adic(cbXmlEnviado, 10, 360, 130, 20);
		adic(cbTxtGerado, 10, 380, 130, 20);
		adic(cbNFeNaoAutorizada, 10, 400, 135, 20);
		adic(cbNFeContingencia, 10, 420, 130, 20);
		adic(cbXmlGerado, 150, 320, 130, 20);
		adic(cbXmlValidado, 150, 340, 130, 20);
		adic(cbNFeAutorizada, 150, 360, 130, 20);
		adic(cbNFeCancelada, 150, 380, 130, 20);
		adic(cbNFeEmDuplicidade, 150, 400, 150, 20);
		cbNFeAutorizada.setVlrString("S");

		// Same default period as inicializa: the whole previous calendar month. Opened any day in
		// March, for example, the range runs from the 1st to the 28th or 29th of February, because
		// getActualMaximum follows the leap year.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		cDataIni.add(Calendar.MONTH, -1);
		cDataIni.set(Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum(Calendar.DAY_OF_MONTH));
		cDataFim.add(Calendar.MONTH, -1);
		cDataFim.set(Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum(Calendar.DAY_OF_MONTH));
		txtDataIni.setVlrDate(cDataIni.getTime());
		txtDataFin.setVlrDate(cDataFim.getTime());

		// Only the start date is watched; editing the end date by hand is left alone.
		txtDataIni.addFocusListener(this);
	}

	/**
	 * Resets every filter to its default: previous month, no codes or document range,
	 * cancellations hidden, only 'NFe Autorizada' checked, graphical output, and ordering by
	 * fiscal document, series and number. The radio groups are created only once, so later calls
	 * just reset their values.
	 */
	public static void inicializa() {
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		cDataIni.add(Calendar.MONTH, -1);
		cDataIni.set(Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum(Calendar.DAY_OF_MONTH));
		cDataFim.add(Calendar.MONTH,-1);
		cDataFim.set(Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum(Calendar.DAY_OF_MONTH));
		txtDataIni.setVlrDate(cDataIni.getTime());
		txtDataFin.setVlrDate(cDataFim.getTime());
		txtCodTipoMov.setVlrString("");
		txtDescTipoMov.setVlrString("");
		txtCodDocFisc.setVlrString("");
		txtDescDocFisc.setVlrString("");
		txtSerie.setVlrString("");
		txtDoctoIni.setVlrString("");
		txtDoctoFin.setVlrString("");
		cbCompraCanc.setVlrString("N");
		cbEmDigitacao.setVlrString("N");
		cbTxtGerado.setVlrString("N");
		cbXmlGerado.setVlrString("N");
		cbXmlAssinado.setVlrString("N");
		cbXmlValidado.setVlrString("N");
		cbXmlEnviado.setVlrString("N");
		cbNFeCancelada.setVlrString("N");
		cbNFeContingencia.setVlrString("N");
		cbNFeNaoAutorizada.setVlrString("N");
		cbNFeEmDuplicidade.setVlrString("N");
		cbNFeAutorizada.setVlrString("S");
		arquivoExterno = "";
		// Values are matched to labels by index, so "Texto" maps to T, "Gráfico" to G and "Excel"
		// to E.
		if (rgTipo==null) {
			vLabs1 = new Vector<String>();
			vVals1 = new Vector<String>();
			vLabs1.addElement("Texto");
			vLabs1.addElement("Gráfico");
			vLabs1.addElement("Excel");
			vVals1.addElement("T");
			vVals1.addElement("G");
			vVals1.addElement("E");
			rgTipo = new JRadioGroup<String, String>(1,2,vLabs1,vVals1);
		}

		rgTipo.setVlrString("G");
		// Four orderings: C is fiscal document, series and number; D puts the issue date first; L
		// orders by supplier code; R orders by supplier name.
		if (rgOrdem==null) {
			Vector<String> vLabs6 = new Vector<String>();
			Vector<String> vVals6 = new Vector<String>();
			vLabs6.addElement("CDF/Série/NºDocto");
			vLabs6.addElement("Dt./CDF/Sér./NºDoc.");
			vLabs6.addElement("Código Fornec.");
			vLabs6.addElement("Raz.Soc.Fornec.");
			vVals6.addElement("C");
			vVals6.addElement("D");
			vVals6.addElement("L");
			vVals6.addElement("R");
			rgOrdem = new JRadioGroup<String, String>(2,2,vLabs6,vVals6);
		}
		rgOrdem.setVlrString("C");
	}

	/**
	 * Forwards the connection to the three lookups so typing a code can load its description.
	 */
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcMov.setConexao(cn);
		lcDocFisc.setConexao(cn);
		lcSerie.setConexao(cn);
	}

	/**
	 * Returns {sql, header}. On an exception the stack trace is printed and any slot not yet
	 * filled stays null.
	 */
	public static String[] getSQLCab() {
		String[] sRetorno = new String[2];
		try {
			final StringBuffer sSQL = new StringBuffer();
			String sWhere = "";
			String sCab = "";
			StringBuilder statusNFe = new StringBuilder();
			StringBuilder filtrosNFe = new StringBuilder();

			sCab += "PERÍODO: "+txtDataIni.getVlrString()+" ATÉ: "+txtDataFin.getVlrString()+"  ";
			
			// The movement type goes into the SQL as an integer literal, not a placeholder, so it
			// adds no parameter to bind. A value of 0 or below adds no filter.
			if (txtCodTipoMov.getVlrInteger()>0) {
				sWhere += " AND C.CODTIPOMOV="+txtCodTipoMov.getVlrInteger();
				if(sCab.length()>0)
					sCab += " - ";
				sCab += "TIPO MOVTO: "+txtCodTipoMov.getVlrString().trim()+"-"+txtDescTipoMov.getVlrString();
			}
			// First optional placeholder after the four fixed ones. imprimir and getRSEntradas
			// must bind CODDOCFISC, then SERIE, then the two document numbers in exactly this
			// order, each under the same condition used here.
			if (txtCodDocFisc.getText().trim().length()> 0) {
				sWhere += " AND C.CODDOCFISC=? ";
				if(sCab.length()>0)
					sCab += " - ";
				sCab += "DOC.FISC.: "+txtCodDocFisc.getVlrString()+" - "+txtDescDocFisc.getText().trim();
			}
			// Always limits the rows to movement kinds CP, DV, TR and RE, whatever the type field
			// holds.
			sWhere += " AND TM.TIPOMOV IN ('CP', 'DV', 'TR', 'RE') ";
			if (txtSerie.getText().trim().length() > 0) {
				sWhere += " AND C.SERIE=? ";
				if (sCab.length()>0) {
					sCab += " - ";
				}
				sCab+="SERIE:  ";
				sCab+=txtSerie.getVlrString().trim().toUpperCase();
			}
			
			// The number range applies only when both ends are filled; one end alone adds neither
			// a clause nor a parameter.
			if ((txtDoctoIni.getVlrString().length()>0) && (txtDoctoFin.getVlrString().length()>0)) {
				sWhere += " AND C.DOCCOMPRA>=? AND C.DOCCOMPRA<=? ";
			}
			
			// Unchecked hides cancelled purchases, checked shows only purchases whose status
			// begins with 'C'. So this checkbox switches the listing rather than widening it.
			if (cbCompraCanc.getVlrString().equals("N")) {
				sWhere += " AND NOT SUBSTR(COALESCE(C.STATUSCOMPRA,' '),1,1)='X' ";
				sWhere += " AND NOT COALESCE(C.STATUSCOMPRA,' ')='C' ";
			}
			
			else {
				sWhere += " AND SUBSTR(COALESCE(C.STATUSCOMPRA,' '),1,1)='C' ";
			}
			
			// Set only by 'Em Digitação', whose codes '*' and '' are joined by a STATUSNFE IS NULL
			// test below.
			boolean bIncluiStatusNulo = false;
			// Each checked box appends its quoted code to statusNFe and its label to filtrosNFe,
			// with commas after the first. For example, Em Digitação plus NFe Autorizada gives
			// '*','','N' and " Em Digitação, NFe Autorizada".
			if("S".equals(cbEmDigitacao.getVlrString())) {
				statusNFe.append("'*',''");
				filtrosNFe.append(" Em Digitação");
				bIncluiStatusNulo = true;
			}
			if("S".equals(cbXmlGerado.getVlrString())) {
				if(statusNFe.length()>0) {
					statusNFe.append(",");
					filtrosNFe.append(",");
				}
				statusNFe.append("'G'");
				filtrosNFe.append(" XML Gerado");
			}
			if("S".equals(cbXmlAssinado.getVlrString())) {
				if(statusNFe.length()>0) {
					statusNFe.append(",");
					filtrosNFe.append(",");
				}
				statusNFe.append("'A'");
				filtrosNFe.append(" XML Assinado");
			}
			if("S".equals(cbXmlValidado.getVlrString())) {
				if(statusNFe.length()>0) {
					statusNFe.append(",");
					filtrosNFe.append(",");
				}
				statusNFe.append("'V'");
				filtrosNFe.append(" XML Validado");
			}
			if("S".equals(cbXmlEnviado.getVlrString())) {
				if(statusNFe.length()>0) {
					statusNFe.append(",");
					filtrosNFe.append(",");
				}
				statusNFe.append("'E'");
				filtrosNFe.append(" XML Enviado");
			}
			if("S".equals(cbNFeAutorizada.getVlrString())) {
				if(statusNFe.length()>0) {
					statusNFe.append(",");
					filtrosNFe.append(",");
				}
				statusNFe.append("'N'");
				filtrosNFe.append(" NFe Autorizada");
			}
			if("S".equals(cbTxtGerado.getVlrString())) {
				if(statusNFe.length()>0) {
					statusNFe.append(",");
					filtrosNFe.append(",");
				}
				statusNFe.append("'T'");
				filtrosNFe.append(" TXT Gerado");
			}
			if("S".equals(cbNFeCancelada.getVlrString())) {
				if(statusNFe.length()>0) {
					statusNFe.append(",");
					filtrosNFe.append(",");
				}
				statusNFe.append("'C'");
				filtrosNFe.append(" NFe Cancelada");
			}
			if("S".equals(cbNFeContingencia.getVlrString())) {
				if(statusNFe.length()>0) {
					statusNFe.append(",");
					filtrosNFe.append(",");
				}
				statusNFe.append("'9'");
				filtrosNFe.append(" NFe Contingência");
			}
			if("S".equals(cbNFeNaoAutorizada.getVlrString())) {
				if(statusNFe.length()>0) {
					statusNFe.append(",");
					filtrosNFe.append(",");
				}
				statusNFe.append("'U'");
				filtrosNFe.append(" NFe Não Autorizada");
			}
			if("S".equals(cbNFeEmDuplicidade.getVlrString())) {
				if(statusNFe.length()>0) {
					statusNFe.append(",");
					filtrosNFe.append(",");
				}
				statusNFe.append("'P'");
				filtrosNFe.append(" NFe Em Duplicidade");
			}

			// The status labels go into the header only when at least one box is checked.
			if(filtrosNFe.length()>0) {
				if(sCab.length()>0)
					sCab += " - ";
				sCab += "Status NFe:"+filtrosNFe.toString();
			}

			// The Excel branch renames columns with aliases used as spreadsheet headings. The
			// other branch keeps the raw names and adds DTSAIDACOMPRA, CODFOR and RAZFOR, which
			// imprimeTexto reads by name.
			if ("E".equals(rgTipo.getVlrString())) {
				sSQL.append("SELECT DISTINCT C.DTEMITCOMPRA DTEMISSAO, C.CODCOMPRA, C.CODDOCFISC, C.SERIE, C.DOCCOMPRA NUMDOCTO, C.DTENTCOMPRA DTENTRADA, C.STATUSCOMPRA, C.STATUSNFE,");
				sSQL.append("C.CHAVENFECTE, C.VLRPRODCOMPRA VLRPRODUTOS, C.VLRDESCCOMPRA VLRDESCONTO, C.VLRDESCITCOMPRA VLRDESCITENS, C.VLRLIQCOMPRA VLRLIQUIDO, ");
				sSQL.append("C.NPROTNFE NPROTOCOLONFE, C.RECIBOENVNFE, C.VLRBASEICMSCOMPRA VLRBASEICMS, C.VLRICMSCOMPRA VLRICMS, C.VLRBASEICMSSTCOMPRA VLRBASEICMSST, C.VLRICMSSTCOMPRA VLRICMSST, ");
				sSQL.append("C.VLRPISCOMPRA VLRPIS, C.VLRCOFINSCOMPRA VLRCOFINS, C.VLRFRETECOMPRA VLRFRETE, ");
				sSQL.append("C.CODPLANOPAG, P.DESCPLANOPAG ");
			}
			else {
				sSQL.append("SELECT DISTINCT C.DTEMITCOMPRA, C.CODCOMPRA, C.CODDOCFISC, C.SERIE, C.DOCCOMPRA, C.DTENTCOMPRA, C.STATUSCOMPRA, C.STATUSNFE,");
				sSQL.append("C.CHAVENFECTE, C.VLRPRODCOMPRA, C.VLRDESCCOMPRA, C.VLRDESCITCOMPRA, C.VLRLIQCOMPRA, C.NPROTNFE, C.RECIBOENVNFE, C.VLRBASEICMSCOMPRA, C.VLRICMSCOMPRA, C.VLRICMSSTCOMPRA,");
				sSQL.append("C.VLRPISCOMPRA, C.VLRCOFINSCOMPRA, C.VLRFRETECOMPRA, C.DTENTCOMPRA DTSAIDACOMPRA, C.CODFOR, F.RAZFOR, ");
				sSQL.append("P.DESCPLANOPAG ");
			}
			// The inner joins drop purchases with no matching movement type or supplier. The
			// payment-plan join is a left join, so a purchase without a plan gets a null
			// DESCPLANOPAG.
			sSQL.append("FROM CPCOMPRA C ");
			sSQL.append("INNER JOIN EQTIPOMOV TM ON TM.CODEMP=C.CODEMPTM AND TM.CODFILIAL=C.CODFILIALTM AND TM.CODTIPOMOV=C.CODTIPOMOV ");
			sSQL.append("INNER JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR ");  
			sSQL.append("LEFT JOIN FNPLANOPAG P ON P.CODPLANOPAG=C.CODPLANOPAG AND P.CODFILIAL=C.CODFILIALPG AND P.CODEMP=C.CODEMPPG ");
			// Four fixed placeholders, always bound first: company, branch, and the start and end
			// of the entry-date range (both ends inclusive with BETWEEN).
			sSQL.append("WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.DTENTCOMPRA BETWEEN ? AND ? ");
			sSQL.append(sWhere);
			// Rows with INDEMITCOMPRA '1' always pass; rows with '0' must have a listed STATUSNFE.
			// With only the default box checked this adds AND ( C.INDEMITCOMPRA='1' OR (
			// C.INDEMITCOMPRA='0' AND ( C.STATUSNFE IN ('N') ) ) ). With no box checked the clause
			// is left out entirely.
			if (statusNFe.length()>0) {
				// Construção da string final
				sSQL.append(new StringBuilder("AND ( C.INDEMITCOMPRA='1' OR ( C.INDEMITCOMPRA='0' AND ( C.STATUSNFE IN (")
				.append(statusNFe.toString()).append(")")
				.append(bIncluiStatusNulo ? " OR C.STATUSNFE IS NULL" : "")
				.append(" ) ) ) ")
				.toString());
			}
			
			// Verificação do tipo de ordenação
			if (rgOrdem.getVlrString().equals("C")) {
				sSQL.append("ORDER BY C.CODDOCFISC, C.SERIE, C.DOCCOMPRA ");
			}
			else if (rgOrdem.getVlrString().equals("D")) {
				sSQL.append("ORDER BY C.DTEMITCOMPRA, C.CODDOCFISC, C.SERIE, C.DOCCOMPRA ");
			}
			else if (rgOrdem.getVlrString().equals("L")) {
				sSQL.append("ORDER BY C.CODFOR, C.CODCOMPRA ");
			}
			else {
				// Reached for 'R' and for any value not matched above.
				sSQL.append(" ORDER BY F.RAZFOR, C.CODCOMPRA ");
			}

			sRetorno[0] = sSQL.toString();
			sRetorno[1] = sCab;
		} catch(Exception e){
				e.printStackTrace();
		}
		return sRetorno;
	}

	/**
	 * Checks the period, builds the SQL, binds the parameters and dispatches on rgTipo. An end
	 * date before the start date only shows a message and runs nothing.
	 */
	public void imprimir(boolean bVisualizar) {
		try {
			if (txtDataFin.getVlrDate().before(txtDataIni.getVlrDate())) {
				Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
			}
			else {
				String[] sSQLCab = getSQLCab();
				PreparedStatement ps = null;
				ResultSet rs = null;
				// ind tracks the next placeholder index. The conditional binds below repeat
				// getSQLCab's conditions so the count and order match.
				int ind = 1;

				ps = con.prepareStatement(sSQLCab[0],ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
				ps.setInt(ind++, Aplicativo.iCodEmp);
				ps.setInt(ind++, ListaCampos.getMasterFilial("CPCOMPRA"));
				ps.setDate(ind++, Funcoes.dateToSQLDate(txtDataIni.getVlrDate()));
				ps.setDate(ind++, Funcoes.dateToSQLDate(txtDataFin.getVlrDate()));
				if (txtCodDocFisc.getText().trim().length()> 0) {
					ps.setString(ind++, txtCodDocFisc.getVlrString());
				}
				if (txtSerie.getText().trim().length() > 0) {
					ps.setString(ind++, txtSerie.getVlrString());
				}
				if ((txtDoctoIni.getVlrString().length()>0) && (txtDoctoFin.getVlrString().length()>0)) {
					ps.setInt(ind++, txtDoctoIni.getVlrInteger());
					ps.setInt(ind++, txtDoctoFin.getVlrInteger());
				}
				rs = ps.executeQuery();
				if ("T".equals(rgTipo.getVlrString())) {
					imprimeTexto(rs, bVisualizar, sSQLCab[1]);
				}
				else if ("G".equals(rgTipo.getVlrString())) {
					// Passing true for bPastaPadrao makes imprimeGrafico preview or print rather
					// than export a PDF file.
					imprimeGrafico(con, rs, bVisualizar, sSQLCab[1], true);
				}
				else if ("E".equals(rgTipo.getVlrString())) {
					imprimirExcel(bVisualizar, rs, sSQLCab[1], true);
				}
			}
		} catch(Exception e) {
			// Any SQL or binding failure lands here and is shown with the exception message.
			Funcoes.mensagemErro( this, "Erro ao buscar dados da Compra!\n"+e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}
	
	/**
	 * Obtém o RS das entradas com base nos parâmetros atuais dos filtros.
	 * @param Con1 Conexão com o banco de dados.
	 * @param sSQLCab SQL da consulta e cabeçalho dos filtros.
	 * @return ResultSet com os dados das Entradas.
	 */
	public static ResultSet getRSEntradas(Connection Con1, String[] sSQLCab) {
		PreparedStatement ps = null;
        ResultSet rs = null;
		try {
			int ind = 1;

			// The result set is scrollable because gerarPDFExterno calls next and then beforeFirst
			// to test for rows before filling the report.
			ps = Con1.prepareStatement(sSQLCab[0], ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps.setInt(ind++, Aplicativo.iCodEmp);
			ps.setInt(ind++, ListaCampos.getMasterFilial("CPCOMPRA"));
			ps.setDate(ind++, Funcoes.dateToSQLDate(txtDataIni.getVlrDate()));
			ps.setDate(ind++, Funcoes.dateToSQLDate(txtDataFin.getVlrDate()));

			if (txtCodDocFisc.getText().trim().length() > 0) {
				ps.setString(ind++, txtCodDocFisc.getVlrString());
			}
			if (txtSerie.getText().trim().length() > 0) {
				ps.setString(ind++, txtSerie.getVlrString());
			}
			if ((txtDoctoIni.getVlrString().length() > 0) && (txtDoctoFin.getVlrString().length() > 0)) {
				ps.setInt(ind++, txtDoctoIni.getVlrInteger());
				ps.setInt(ind++, txtDoctoFin.getVlrInteger());
			}

			rs = ps.executeQuery();
		} catch (Exception e) {
            // On failure the message is shown and null is returned; getChavesParaEntrega and
            // gerarPDFExterno both check for that null.
            Funcoes.mensagemErro(null, "Erro ao gerar o RS do Relatório!\n" + e.getMessage(), true, Aplicativo.con, e);
            e.printStackTrace();
        }
		return rs;
	}

	/**
     * Método para execução externa da impressão de Entradas.
     * @param Con1 Conexão com o banco de dados.
     * @param sCodTipoMov Código do tipo de movimento.
     * @param sTipoRel Tipo de relatório (G ou E).
     * @param sDataIni Data inicial.
     * @param sDataFin Data final.
     * @param sArquivo Nome do arquivo.
     * @param bSomenteCanceladas Se true, filtra apenas NFe canceladas.
     * @param bVisualizar Se a janela deve abrir na tela ou disparar ao Driver.
     * @return Boolean indicando sucesso ou falha.
     */
    public static boolean impressaoExterna(Connection Con1, String sCodTipoMov, String sTipoRel, String sDataIni, String sDataFin, String sPastaDestino, String sArquivo, boolean bSomenteCanceladas, boolean bVisualizar, boolean bPastaPadrao) {
        // For Excel it returns true whenever gerarExcelExterno returns, since that method catches
        // its own errors. For 'G' it returns gerarPDFExterno's result. For any other sTipoRel,
        // null included, nothing runs and false is returned.
        boolean gerou = false;
        try {
            // Builds a screen only so the static widgets and radio groups exist; this method never
            // makes it visible.
            if (rgTipo == null)
                new EREntradasContM1();
            // Resets the filters first so values from the screen or from an earlier call do not
            // carry into this run.
            inicializa();
            rgTipo.setVlrString(sTipoRel != null ? sTipoRel : "E");
            txtCodTipoMov.setVlrString(sCodTipoMov != null ? sCodTipoMov : "");
            txtDataIni.setVlrString(sDataIni);
            txtDataFin.setVlrString(sDataFin);
            arquivoExterno = sArquivo;
            // Cancelled mode swaps the default authorized status for cancelled. It also switches
            // the purchase filter to statuses beginning with 'C'.
            if (bSomenteCanceladas) {
                cbNFeCancelada.setVlrString("S");
                cbNFeAutorizada.setVlrString("N");
            	cbCompraCanc.setVlrString("S");
            }
            if ("E".equals(sTipoRel)) {
                gerarExcelExterno(Con1, bVisualizar, bPastaPadrao);
                gerou = true;
            } else if ("G".equals(sTipoRel)) {
                gerou = gerarPDFExterno(Con1, bVisualizar, bPastaPadrao);
            }
        } catch (Exception e) {
            Funcoes.mensagemInforma(null, "Erro ao executar a impressão externa!");
            e.printStackTrace();
        }
        return gerou;
    }

	/**
	 * Método externo para retornar as chaves de acesso dos documentos do filtro.
	 * @param Con1 Conexão com o banco de dados.
	 * @param sCodTipoMov Código do tipo de movimento.
	 * @param sDataIni Data ainicial.
	 * @param sDataFin Data final.
	 * @param bSomenteCanceladas Se true, filtra apenas NFe canceladas.
	 * @return Chaves de acesso do filtro.
	 */
	public static List<String> getChavesParaEntrega(Connection Con1, String sCodTipoMov, String sDataIni, String sDataFin, boolean bSomenteCanceladas) {
		List<String> chaves = new ArrayList<>();
		try {
			if (rgTipo == null)
				new EREntradasContM1();
			inicializa();
			// Forces the non-Excel column list; CHAVENFECTE has the same name in both branches, so
			// it can be read below either way.
			rgTipo.setVlrString("G");
			txtCodTipoMov.setVlrString(sCodTipoMov != null ? sCodTipoMov : "");
			txtDataIni.setVlrString(sDataIni);
			txtDataFin.setVlrString(sDataFin);

			if (bSomenteCanceladas) {
				cbNFeCancelada.setVlrString("S");
				cbNFeAutorizada.setVlrString("N");
				cbCompraCanc.setVlrString("S");
			}

			String[] sSQLCab = getSQLCab();
			ResultSet rs = getRSEntradas(Con1, sSQLCab);
			// A null result set, meaning the query failed, yields an empty list. Null or blank
			// keys are skipped and the rest are trimmed.
			while (rs != null && rs.next()) {
				String sChave = rs.getString("CHAVENFECTE");
				if (sChave != null && !sChave.trim().isEmpty()) {
					chaves.add(sChave.trim());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chaves;
	}
	
	/**
	 * Método que chama a geração direta do relatório em Excel, usado por outros métodos.
     * @param Con1 Conexão com o banco de dados.
     * @param bVisualizar Se o arquivo deve ser aberto ao final.
     * @param bPastaPadrao Se deve salvar na pasta padrão.
     */
	public static void gerarExcelExterno(Connection Con1, boolean bVisualizar, boolean bPastaPadrao) {
		try {
			String[] sSQLCab = getSQLCab();
			// Runs with whatever filters are currently set in the static fields; the output file
			// is named by arquivoExterno.
			imprimirExcel(bVisualizar, getRSEntradas(Con1, sSQLCab), sSQLCab[1], bPastaPadrao);
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro ao gerar Relatório em Excel externamente!\n" + e.getMessage(), true, Aplicativo.con, e);
			e.printStackTrace();
		}
	}

	/**
	 * Método para gerar o relatório gráfico, quando a consulta retorna dados.
	 * @param Con1 Conexão com o banco de dados.
	 * @param bVisualizar Se o relatório deve ser visualizado em vez de impresso.
	 * @param bPastaPadrao Se usa a visualização/impressão padrão em vez de exportar o PDF para o arquivo externo.
     * @return Boolean indicando sucesso ou falha.
	 */
	public static boolean gerarPDFExterno(Connection Con1, boolean bVisualizar, boolean bPastaPadrao) {
		boolean gerouArquivo = false;
		try {
			String[] sSQLCab = getSQLCab();
			ResultSet rs = getRSEntradas(Con1, sSQLCab);
			// With no rows it returns false and writes no file. beforeFirst rewinds after the
			// probing next, so the report starts at the first row.
			if (rs != null && rs.next()) {
				rs.beforeFirst();
				gerouArquivo = imprimeGrafico(Con1, rs, bVisualizar, sSQLCab[1], bPastaPadrao);
			}
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro ao gerar Relatório em PDF externamente!\n" + e.getMessage(), true, Aplicativo.con, e);
			e.printStackTrace();
		}
		return gerouArquivo;
	}
	
	/**
	 * Fills the compiled Jasper report from rs and hParam. Returns true only after a PDF export or
	 * a completed print; a preview leaves it false.
	 */
	public static boolean imprimeGrafico(Connection Con1, ResultSet rs, boolean bVisualizar, String sCab, boolean bPastaPadrao) {
		boolean sucesso = false;
		// Company data plus company, branch, title and the filter header line, all passed to the
		// report as parameters.
		HashMap<String, Object> hParam = Aplicativo.empresa.getAll();
		hParam.put("CODEMP", Aplicativo.iCodEmp);
		hParam.put("CODFILIAL", ListaCampos.getMasterFilial("CPCOMPRA"));
		hParam.put("TITULO", "Relatório de Entradas - NFs para Contabilidade");
		hParam.put("FILTROS", sCab);
		String caminhoRelatorio = "/erp/relatorios/fiscal/RComprasCont.jasper";

		// Sem a pasta padrão, exporta o PDF diretamente para o arquivo externo
		if (!bPastaPadrao) {
			try {
				// Looks for the report on this class's loader first, then on the thread context
				// loader. If neither finds it, the exception is reported through the catch below.
				InputStream is = EREntradasContM1.class.getResourceAsStream(caminhoRelatorio);
				if (is == null) is = Thread.currentThread().getContextClassLoader().getResourceAsStream(caminhoRelatorio);
				if (is == null) throw new Exception("Arquivo de relatório não encontrado: " + caminhoRelatorio);
				JRResultSetDataSource jrRS = new JRResultSetDataSource(rs);
				JasperPrint print = JasperFillManager.fillReport(is, hParam, jrRS);
				// Writes the PDF to arquivoExterno, the path given to impressaoExterna.
				JasperExportManager.exportReportToPdfFile(print, arquivoExterno);
				sucesso = true;
			} catch (Exception err) {
				Funcoes.mensagemErro(null, "Erro na geração do PDF de Entradas!\n" + err.getMessage(), true, Con1, err);
				err.printStackTrace();
			}
		}
		else {
			// Com a pasta padrão, visualiza ou imprime diretamente
			EPrinterJob dlGr = new EPrinterJob(caminhoRelatorio, "Entradas - Contabilidade",
					null, rs, hParam, null);
			if (!bVisualizar) {
				try {
					// The second argument true shows the print dialog before printing.
					JasperPrintManager.printReport(dlGr.getRelatorio(), true);
					sucesso = true;
				} catch (Exception err) {
					Funcoes.mensagemErro(null, "Erro na impressão do Relatório de Entradas - NFs para Contabilidade!\n" + err.getMessage(), true, Con1, err);
					err.printStackTrace();
				}
			}
			else {
				dlGr.setVisible(true);
			}
		}
		return sucesso;
	}
	
	/**
	 * Método que gera o Excel a partir do RS, usado tanto internamente quanto externamente.
	 * @param bVisualizar Se o arquivo deve ser aberto ao final.
	 * @param rs ResultSet com os dados.
	 * @param sFiltros Filtros aplicados ao relatório.
     * @param bPastaPadrao Se deve salvar na pasta padrão.
	 */
	private static void imprimirExcel(boolean bVisualizar, ResultSet rs, String sFiltros, boolean bPastaPadrao) {
		Funcoes.geraRsToExcel(arquivoExterno, rs, "S", "Relatório de Entradas - NFs para Contabilidade", sFiltros, bPastaPadrao);
		if (bVisualizar) {
			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch (IOException e) {
				Funcoes.mensagemInforma(null, "Não possível executar o programa!\nContacte a assistencia!");
			}
		}
	}

	/**
	 * Prints a 136-column compressed text listing, one line per purchase, with a header on each
	 * page. It ends with totals of product value, discount, freight shown as an addition, and net
	 * value. It reads the non-Excel column names from getSQLCab.
	 */
	public void imprimeTexto(final ResultSet rs, final boolean bVisualizar, final String sCab) {
		PreparedStatement ps = null;
		StringBuffer sSql = new StringBuffer();
		ImprimeOS imp = null;
		int linPag = 0;
		BigDecimal bTotalVal = null;
		BigDecimal bTotalDesc = null;
		BigDecimal bTotalLiq = null;
		BigDecimal bTotalAcres = null;	
		String sDatasaidaCompra = null;
		String sSTSNFe = "";

		try {

			bTotalVal = new BigDecimal("0");
			bTotalDesc = new BigDecimal("0");
			bTotalLiq = new BigDecimal("0");
			bTotalAcres = new BigDecimal("0");
			imp = new ImprimeOS("", con);
			// Keeps one line less than the page length, leaving room for the closing border before
			// each eject.
			linPag = imp.verifLinPag()-1;
			imp.verifLinPag();
			imp.montaCab();
			imp.setTitulo("Relatório de Entradas - NFs para Contabilidade");
			imp.addSubTitulo("RELATORIO DE ENTRADAS - NFS PARA CONTABILIDADE   -   PERIODO DE :"+txtDataIni.getVlrString()+" Até: "+txtDataFin.getVlrString());
			imp.limpaPags();
			if (sCab.length()>0)
				imp.addSubTitulo(sCab);
			while ( rs.next() ) {
				// Near the page end it draws the bottom border, counts a new page and ejects. That
				// resets pRow to 0, so the header block below prints again.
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
					imp.say( imp.pRow(), 0, "|Dt.Saida" );
					imp.say( imp.pRow(),12, "|Serie" );
					imp.say( imp.pRow(),18, "|Documento" );
					imp.say( imp.pRow(),28, "|NFe" );
					imp.say( imp.pRow(),32, "|Cod.For." );
					imp.say( imp.pRow(),41, "| Fornecedor" );
					imp.say( imp.pRow(),83, "|   Valor" );
					imp.say( imp.pRow(),96, "| Desc." );
					imp.say( imp.pRow(),106, "|  Liquido" );
					imp.say( imp.pRow(),119, "| F.Pagto." );
					imp.say( imp.pRow(),135, "|" );
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
				}
				imp.say( imp.pRow() + 1, 0, imp.comprimido() );
				// The date is written only when it differs from the previous row's, so consecutive
				// rows on one date show it once. The first row always prints it, since the
				// remembered date starts null.
				if ( ! rs.getString( "dtsaidaCompra" ).equals(sDatasaidaCompra)) {
					imp.say( imp.pRow(), 0, "|" + Funcoes.sqlDateToStrDate( rs.getDate( "dtsaidaCompra" ) ) );
				}
				else {
					imp.say( imp.pRow(), 0, "|");
				}
				// Maps STATUSNFE to a three-letter tag. Null and any code not listed, such as '*',
				// '9', 'U' or 'P', print as DIG.
				if (rs.getString( "STATUSNFE" ) == null) {
					sSTSNFe = "DIG";
				} else if (rs.getString( "STATUSNFE" ).equals("G")) {
					sSTSNFe ="GER";
				} else if (rs.getString( "STATUSNFE" ).equals("A")) {
					sSTSNFe ="ASS";
				} else if (rs.getString( "STATUSNFE" ).equals("V")) {
					sSTSNFe ="VAL";
				} else if (rs.getString( "STATUSNFE" ).equals("E")) {
					sSTSNFe ="ENV";
				} else if (rs.getString( "STATUSNFE" ).equals("N")) {
					sSTSNFe ="AUT";
				} else if (rs.getString( "STATUSNFE" ).equals("T")) {
					sSTSNFe = "TXT";
				} else if (rs.getString( "STATUSNFE" ).equals("C")) {
					sSTSNFe = "CAN";
				} else {
					sSTSNFe = "DIG";
				}
				imp.say( imp.pRow(),12, "|" + rs.getString( "SERIE" ).trim() );
				imp.say( imp.pRow(),18, "|" + Funcoes.copy( rs.getString( "DOCCOMPRA" ), 0, 9 ) );
				imp.say( imp.pRow(),28, "|" + sSTSNFe);
				imp.say( imp.pRow(),32, "|" + Funcoes.copy( rs.getString( "CODFOR" ), 0, 8 ) );
				imp.say( imp.pRow(),41, "|" + Funcoes.copy( rs.getString( "RAZFOR" ), 0, 41 ) );
				imp.say( imp.pRow(),83, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "VLRPRODCOMPRA" ) ) );
				// Shows the purchase-level discount when it is positive, otherwise the item
				// discount; for example, 0.00 and 5.00 print 5.00.
				imp.say( imp.pRow(),96, "|" + ((rs.getDouble("VLRDESCCOMPRA")>0)? Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString( "VLRDESCCOMPRA" ) ):Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString( "vlrdescitCOMPRA" ) )));
				imp.say( imp.pRow(),106, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "VLRLIQCOMPRA" ) ) );
				imp.say( imp.pRow(),119, "|" + Funcoes.copy( rs.getString( "descplanopag" ), 0, 14 ) );
				imp.say( imp.pRow(),135, "|" );
				// Each total skips null values. The discount total uses the same header-or-item
				// choice as the printed column, so a row with header discount 0 and item discount
				// 5 adds 5.
				if (rs.getString( "VlrProdCOMPRA" ) != null)
					bTotalVal = bTotalVal.add( new BigDecimal( rs.getString( "VlrProdCOMPRA" ) ) );
				if (rs.getString( "VlrDescCOMPRA" ) != null)
					bTotalDesc = bTotalDesc.add( new BigDecimal( (rs.getDouble("VlrDescCOMPRA")>0)?rs.getDouble("VlrDescCOMPRA"):rs.getDouble("VlrDescItCOMPRA") ) );
				if (rs.getString( "VlrLiqCOMPRA" ) != null)
					bTotalLiq = bTotalLiq.add( new BigDecimal( rs.getString( "VlrLiqCOMPRA" ) ));
				if (rs.getString( "VlrFreteCOMPRA" ) != null)
					bTotalAcres = bTotalAcres.add( new BigDecimal( rs.getString( "VlrFreteCOMPRA" ) ));
				// Remembered as a string so the next row can compare against it.
				sDatasaidaCompra = rs.getString( "dtsaidaCOMPRA" );
			}
			// Totals block: closing border, four labelled amounts in fixed columns, then the final
			// border and eject.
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
			// Commits only when the connection is not in auto-commit mode, ending the transaction
			// the query ran in.
			if ( ! con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro montando Relatório de Entradas - NFs para Contabilidade!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		// Runs even after a SQLException, so whatever was laid out so far is previewed or printed.
		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();
		
	}

	public void focusGained(FocusEvent e) {}

	/**
	 * When the start date loses focus with a value, the end date moves to the last day of that
	 * same month. For example, a start on the 10th of a 30-day month sets the end to the 30th.
	 */
	public void focusLost(FocusEvent fevt) {
		if(fevt.getSource() == txtDataIni && txtDataIni.getVlrDate() != null) {
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime(txtDataIni.getVlrDate());
			cDataFim.set(Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum(Calendar.DAY_OF_MONTH));
			txtDataFin.setVlrDate(cDataFim.getTime());
		}
	}
}
