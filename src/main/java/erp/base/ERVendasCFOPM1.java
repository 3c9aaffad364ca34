/*
 * Builds a report of sales totals per CFOP for a date range, using a compiled JasperReports
 * layout. consulta runs the grouped query and parametros builds the header values; both are shared
 * by the two outputs. imprimir, used from the screen, previews or prints with the dates typed.
 * impressaoExterna, a static method, parses date strings and writes a PDF with no window open.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Relatório sintético de vendas por CFOP (natureza de operação dos itens) no período. */
public class ERVendasCFOPM1 extends ERelatorio {

	private static final long serialVersionUID = 1L;

	/**
	 * Classpath path of the compiled layout, used by both the preview/print and the PDF export.
	 */
	private static final String LAYOUT = "/erp/relatorios/fiscal/RVendasCFOP.jasper";

	private JTextFieldPad txtDataIni = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDataFin = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	public ERVendasCFOPM1() {
		setTitulo( "Vendas por CFOP - Sintético" );
		setAtribos( 80, 80, 300, 160 );
		JPanelPad pin = new JPanelPad( 280, 80 );
		pnCliente.add( pin );
		setPainel( pin );
		adic( new JLabelPad( "De" ), 7, 0, 100, 20 );
		adic( txtDataIni, 7, 20, 100, 20 );
		adic( new JLabelPad( "Até" ), 110, 0, 100, 20 );
		adic( txtDataFin, 110, 20, 100, 20 );
		// Both dates default to the current date, so the initial range is a single day.
		txtDataIni.setVlrDate( new Date() );
		txtDataFin.setVlrDate( new Date() );
	}

	/** Uma linha por CFOP: CODNAT, DESCNAT, QTDVENDAS, VLRPROD, VLRDESC, VLRLIQ das vendas não canceladas. */
	private static ResultSet consulta( Connection con, Date dIni, Date dFin ) throws Exception {
		// Items are joined to their sale by company, branch, type and code. The LEFT JOIN keeps a
		// CFOP with no matching nature, with a null description. COUNT DISTINCT counts each sale
		// once per CFOP. For example, a sale with two items of the same CFOP worth 100 and 50
		// gives QTDVENDAS 1 and VLRPROD 150. BETWEEN includes both end dates. Sales whose status
		// starts with C, or whose STATUSNFE is set to anything but N, are left out.
		PreparedStatement ps = con.prepareStatement( "SELECT I.CODNAT, MAX(N.DESCNAT) DESCNAT, COUNT(DISTINCT V.CODVENDA) QTDVENDAS, "
				+ "SUM(I.VLRPRODITVENDA) VLRPROD, SUM(I.VLRDESCITVENDA) VLRDESC, SUM(I.VLRLIQITVENDA) VLRLIQ FROM VDVENDA V "
				+ "INNER JOIN VDITVENDA I ON I.CODEMP=V.CODEMP AND I.CODFILIAL=V.CODFILIAL AND I.TIPOVENDA=V.TIPOVENDA AND I.CODVENDA=V.CODVENDA "
				+ "LEFT JOIN LFNATOPER N ON N.CODEMP=I.CODEMPNT AND N.CODFILIAL=I.CODFILIALNT AND N.CODNAT=I.CODNAT "
				+ "WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.DTEMITVENDA BETWEEN ? AND ? AND V.STATUSVENDA NOT STARTING WITH 'C' "
				+ "AND ( V.STATUSNFE='N' OR V.STATUSNFE IS NULL ) GROUP BY I.CODNAT ORDER BY I.CODNAT" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
		// Dates are converted to java.sql.Date for the parameters.
		ps.setDate( 3, Funcoes.dateToSQLDate( dIni ) );
		ps.setDate( 4, Funcoes.dateToSQLDate( dFin ) );
		return ps.executeQuery();
	}

	private static HashMap<String, Object> parametros( Date dIni, Date dFin ) {
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		// Uses the same branch lookup as the query, so the header matches the data.
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDVENDA" ) );
		hParam.put( "TITULO", "Vendas por CFOP - Sintético" );
		hParam.put( "FILTROS", "Período: " + Funcoes.dateToStrDate( dIni ) + " a " + Funcoes.dateToStrDate( dFin ) );
		return hParam;
	}

	public void imprimir( boolean bVisualizar ) {
		try {
			ResultSet rs = consulta( con, txtDataIni.getVlrDate(), txtDataFin.getVlrDate() );
			EPrinterJob dlGr = new EPrinterJob( LAYOUT, "Vendas por CFOP", null, rs, parametros( txtDataIni.getVlrDate(), txtDataFin.getVlrDate() ), this );
			// Closing through getStatement releases the PreparedStatement that consulta created,
			// which has no other reference here.
			rs.getStatement().close();
			// Preview opens the job window. Otherwise printReport sends the report to the printer
			// with the print dialog shown.
			if ( bVisualizar ) dlGr.setVisible( true );
			else JasperPrintManager.printReport( dlGr.getRelatorio(), true );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao gerar o relatório de vendas por CFOP!\n" + err.getMessage(), true, con, err );
		}
	}

	/** Grava o relatório do período (datas dd/mm/aaaa) em PDF no arquivo dado; false se não houve vendas. */
	public static boolean impressaoExterna( Connection con, String sDataIni, String sDataFin, String sArquivo ) {
		try {
			// Date strings are parsed with Funcoes.strDateToDate.
			Date dIni = Funcoes.strDateToDate( sDataIni );
			Date dFin = Funcoes.strDateToDate( sDataFin );
			ResultSet rs = consulta( con, dIni, dFin );
			// This first query only checks that at least one row exists.
			if ( !rs.next() ) {
				rs.getStatement().close();
				return false;
			}
			rs.getStatement().close();
			// Runs the query again because rs.next() above already moved the first cursor past row
			// one, so a data source built on it would skip that row.
			rs = consulta( con, dIni, dFin );
			InputStream is = ERVendasCFOPM1.class.getResourceAsStream( LAYOUT );
			// A null stream means the layout is not on the classpath.
			if ( is == null ) throw new Exception( "Arquivo de relatório não encontrado: " + LAYOUT );
			JasperPrint print = JasperFillManager.fillReport( is, parametros( dIni, dFin ), new JRResultSetDataSource( rs ) );
			rs.getStatement().close();
			// Writes the filled report as PDF to sArquivo.
			JasperExportManager.exportReportToPdfFile( print, sArquivo );
			return true;
		} catch ( Exception err ) {
			// No window is open, so the message has no parent. An error also returns false, the
			// same result as a period with no sales.
			Funcoes.mensagemErro( null, "Erro na geração do PDF de vendas por CFOP!\n" + err.getMessage(), true, con, err );
			return false;
		}
	}
}
