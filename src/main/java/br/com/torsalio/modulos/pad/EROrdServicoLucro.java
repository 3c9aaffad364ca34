/*
 * Builds and shows a per-item profit report for service orders: a filter screen collects a date
 * range, optional commissioned seller, attendant and technician codes, and status checkboxes, and
 * imprimir turns them into one SQL query plus a readable summary of the filters. Each order line
 * comes back with its revenue fields and a unit cost taken from the last stock movement up to the
 * order's closing date, falling back to the product's stored cost. The result set and a parameter
 * map feed a Jasper layout that is either previewed or sent to the printer. The three code lookups
 * query the database through the connection handed over in setConexao, so that call must come
 * before they resolve names.
 */
package br.com.torsalio.modulos.pad;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EROrdServicoLucro extends ERelatorio {

	private static final long serialVersionUID = 1L;

	/**
	 * Start and end of the date range; the constructor fills them with today and 30 days earlier,
	 * and imprimir binds both into a BETWEEN on the column picked by rgFiltro.
	 */
	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Optional filters: an empty code field adds no condition, a filled one adds three
	 * placeholders to the query and a line to the filter summary.
	 */
	private JTextFieldPad txtCodVend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescVend = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtCodAtend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtNomeAtend = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodTecn = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtNomeTecn = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JRadioGroup<?, ?> rgTipo = null;

	/**
	 * Labels and stored values of the date-column choice, matched by index, so "Fechamento" stores
	 * "F".
	 */
	private Vector<String> vLabsFiltro = new Vector<String>();

	private Vector<String> vValsFiltro = new Vector<String>();

	private JRadioGroup<String, String> rgFiltro = null;

	/**
	 * Status checkboxes store "S" when checked and "N" otherwise; imprimir turns every "S" into
	 * one entry of an SQL IN list.
	 */
	private JCheckBoxPad cbStsOSAberta = new JCheckBoxPad( "Aberta", "S", "N" );
	
	private JCheckBoxPad cbStsOSFechada = new JCheckBoxPad( "Fechada", "S", "N" );
	
	private JCheckBoxPad cbStsOSCancelada = new JCheckBoxPad( "Cancelada", "S", "N" );
	
	private JCheckBoxPad cbStsOSSemSolucao = new JCheckBoxPad( "Sem solução", "S", "N" );
	
	private JCheckBoxPad cbStsOSNaoAutor = new JCheckBoxPad( "Não Autorizada", "S", "N" );
	
	/**
	 * Financial status checkboxes, handled like the OS ones but feeding the O.STATUSFIN list.
	 */
	private JCheckBoxPad cbStsFinFaturada = new JCheckBoxPad("Faturada", "S", "N");
	
	private JCheckBoxPad cbStsFinPaga = new JCheckBoxPad("Paga", "S", "N");
	
	private JCheckBoxPad cbStsFinPagoParcial = new JCheckBoxPad("Pagto Parcial", "S", "N");
	
	private JCheckBoxPad cbStsFinEmAberto = new JCheckBoxPad("Em Aberto", "S", "N");
	
	private JCheckBoxPad cbStsFinCarteira = new JCheckBoxPad("Em Carteira", "S", "N");
	
	private JCheckBoxPad cbStsFinAFaturar = new JCheckBoxPad("A Faturar", "S", "N");
	
	private JCheckBoxPad cbStsFinGarantia = new JCheckBoxPad("Garantia", "S", "N");
	
	private JCheckBoxPad cbStsFinCancelada = new JCheckBoxPad("Cancelada", "S", "N");
	
	private JCheckBoxPad cbStsFinPrejuizo = new JCheckBoxPad("Prejuízo", "S", "N");
	
	private JCheckBoxPad cbStsFinArquivada = new JCheckBoxPad("Arquivada", "S", "N");

	/**
	 * Lookup lists that fill the read-only name field beside each code field once a code is typed.
	 */
	private ListaCampos lcVend = new ListaCampos( this );
	
	/**
	 * Both lists read the same ATENDENTE table; keeping two lists lets the attendant and the
	 * technician resolve separately.
	 */
	private ListaCampos lcAtend = new ListaCampos( this, "AE" );
	
	private ListaCampos lcTecn = new ListaCampos( this, "TR" );

	
	
	public EROrdServicoLucro() {

		super( false );

		setTitulo( "Análise de Lucro por OS" );
		setAtribos( 80, 80, 330, 510 );

		vLabsFiltro.addElement( "Emissão" );
		vLabsFiltro.addElement( "Fechamento" );
		vLabsFiltro.addElement( "Inserção" );

		vValsFiltro.addElement( "E" );
		vValsFiltro.addElement( "F" );
		vValsFiltro.addElement( "I" );

		// Starts on "E", so the report filters by emission date unless changed.
		rgFiltro = new JRadioGroup<String, String>( 1, 3, vLabsFiltro, vValsFiltro );
		rgFiltro.setVlrString( "E" );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		
		JLabelPad lbPeriodo = new JLabelPad( "Período:", SwingConstants.CENTER );
		lbPeriodo.setOpaque( true );
		
		// *** Vendedor

		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comiss.", ListaCampos.DB_PK, false ) );
		lcVend.add( new GuardaCampo( txtDescVend, "NomeVend", "Nome do Comissionado", ListaCampos.DB_SI, false ) );
		// Read-only lookup on the VENDEDOR table keyed by CodVend and returning NomeVend.
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		// Restricts the lookup to sellers whose ATIVOCOMIS is 'S'.
		lcVend.setWhereAdic( "ATIVOCOMIS='S'" );
		lcVend.setQueryCommit( false );
		lcVend.setReadOnly( true );
		txtCodVend.setNomeCampo( "CodVend" );
		txtCodVend.setFK( true );
		txtCodVend.setTabelaExterna( lcVend );
		
		// *** Atendente
		
		lcAtend.add( new GuardaCampo( txtCodAtend, "CodAtend", "Cód.Atend.", ListaCampos.DB_PK, false ) );
		lcAtend.add( new GuardaCampo( txtNomeAtend, "NomeAtend", "Nome do Atendente", ListaCampos.DB_SI, false ) );
		txtCodAtend.setTabelaExterna( lcAtend );
		txtNomeAtend.setListaCampos( lcAtend );
		lcAtend.montaSql( false, "ATENDENTE", "AT" );
		lcAtend.setQueryCommit( false );
		lcAtend.setReadOnly( true );
		txtCodAtend.setNomeCampo( "CodAtend" );
		txtCodAtend.setFK( true );
		
		// *** Técnico/Mecânico
		
		lcTecn.add( new GuardaCampo( txtCodTecn, "CodAtend", "Cód.Tecn.", ListaCampos.DB_PK, false ) );
		lcTecn.add( new GuardaCampo( txtNomeTecn, "NomeAtend", "Nome do Técnico/Mecânico responsável", ListaCampos.DB_SI, false ) );
		txtCodTecn.setTabelaExterna( lcTecn );
		txtNomeTecn.setListaCampos( lcTecn );
		lcTecn.montaSql( false, "ATENDENTE", "AT" );
		lcTecn.setQueryCommit( false );
		lcTecn.setReadOnly( true );
		txtCodTecn.setNomeCampo( "CodAtend" );
		txtCodTecn.setFK( true );
		
		// *** Adições no Painel
				
		adic( rgFiltro, 7, 4, 300, 30, "Filtrar por: " );
		
		adic( lbPeriodo, 17, 30, 80, 20 );
		
		adic( lbLinha, 7, 40, 300, 45 );
		
		adic( txtDataini, 17, 55, 125, 20 );
		
		adic( new JLabelPad( "à", SwingConstants.CENTER ), 142, 55, 30, 20 );
		
		adic( txtDatafim, 172, 55, 125, 20 );
		
		adic( new JLabelPad( "Cód.Comiss." ), 7, 90, 70, 20 );
		
		adic( txtCodVend, 7, 110, 70, 20 );
		
		adic( new JLabelPad( "Nome do Comissionado" ), 80, 90, 200, 20 );
		
		adic( txtDescVend, 80, 110, 227, 20 );
		
		adic( new JLabel( "Cód.Atend." ), 7, 130, 70, 20 );
		
		adic( txtCodAtend, 7, 150, 70, 20 );
		
		adic( new JLabel( "Nome do Atendente" ), 80, 130, 200, 20 );
		
		adic( txtNomeAtend, 80, 150, 227, 20 );
		
		adic( new JLabel( "Cód.Tecn." ), 7, 170, 70, 20 );
		
		adic( txtCodTecn, 7, 190, 70, 20 );
		
		adic( new JLabel( "Nome do Técnico/Mecânico" ), 80, 170, 200, 20 );
		
		adic( txtNomeTecn, 80, 190, 227, 20 );
		
		// *** Status da OS	
		
		JLabel statusOS = new JLabel( "Status da OS", SwingConstants.CENTER );
		statusOS.setOpaque( true );
		JLabel borda2 = new JLabel();
		borda2.setBorder( BorderFactory.createEtchedBorder() );
				
		adic( statusOS, 15, 215, 80, 18 );
		
		adic( borda2, 7, 225, 300, 50 );
		
		adic( cbStsOSAberta, 25, 230, 120, 20 );
		
		adic( cbStsOSCancelada, 25, 250, 120, 20 );
		
		adic( cbStsOSFechada, 160, 230, 120, 20 );
		
		adic( cbStsOSNaoAutor, 160, 250, 120, 20 );
		
		// Default OS status is closed only, so an unchanged screen yields STATUSOS IN ('OF').
		cbStsOSFechada.setVlrString("S");
		
		// Status Financeiro
		
		JLabel statusFin = new JLabel( "Status Financeiro", SwingConstants.CENTER );
		statusFin.setOpaque( true );
		JLabel borda3 = new JLabel();
		borda3.setBorder( BorderFactory.createEtchedBorder() );
		
		adic( statusFin, 15, 275, 110, 18 );
		
		adic( borda3, 7, 285, 300, 110 );
		
		adic( cbStsFinEmAberto, 25, 290, 120, 20 );
		
		adic( cbStsFinPaga, 160, 290, 120, 20 );
		// With these defaults checked, imprimir builds STATUSFIN IN ('P','I','F','C','B'), in the
		// order the checks are tested below, not the order they sit on screen.
		cbStsFinPaga.setVlrString("S");
		
		adic( cbStsFinFaturada, 25, 310, 120, 20 );	
		adic( cbStsFinCarteira, 160, 310, 120, 20 );
		cbStsFinFaturada.setVlrString("S");
		cbStsFinCarteira.setVlrString("S");
		
		adic( cbStsFinAFaturar, 25, 330, 120, 20 );
		adic( cbStsFinGarantia, 160, 330, 120, 20 );
		cbStsFinAFaturar.setVlrString("S");
		
		adic( cbStsFinCancelada, 25, 350, 120, 20 );
		adic( cbStsFinPrejuizo, 160, 350, 120, 20 );
		
		adic( cbStsFinArquivada, 25, 370, 120, 20 );
		adic( cbStsFinPagoParcial, 160, 370, 120, 20 );
		cbStsFinPagoParcial.setVlrString("S");
		
		// *** Formato
		
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();

		vLabs.addElement( "Retrato" );
		vLabs.addElement( "Paisagem" );

		vVals.addElement( "R" );
		vVals.addElement( "P" );

		rgTipo = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		rgTipo.setVlrString( "R" );
		
		// Setting the day of month below 1 relies on the lenient Calendar rolling back into
		// earlier months: on the 10th the day becomes -20, which normalizes to exactly 30 days
		// before, and the time of day is kept.
		Calendar cPeriodo = Calendar.getInstance();
		txtDatafim.setVlrDate( cPeriodo.getTime() );
		cPeriodo.set( Calendar.DAY_OF_MONTH, cPeriodo.get( Calendar.DAY_OF_MONTH ) - 30 );
		txtDataini.setVlrDate( cPeriodo.getTime() );

	}

	@Override
	public void imprimir( boolean bVisualizar ) {

		StringBuilder sql = new StringBuilder();

		StringBuilder statusOS = new StringBuilder();

		StringBuilder statusFin = new StringBuilder();
		
		StringBuilder periodo = new StringBuilder();

		StringBuilder filtros = new StringBuilder();

		StringBuffer sWhere = new StringBuffer();

		String sLayout = "";

		try {

			// Only the period label is chosen here; the matching date column is appended to the
			// SQL further down with the same test.
			if ( rgFiltro.getVlrString().equals( "E" ) ) {
				periodo.append( "Período de Emissão: ".concat( txtDataini.getVlrString() ).concat( " Até: " ).concat( txtDatafim.getVlrString() ).concat( "  " ) );
			}
			else if ( rgFiltro.getVlrString().equals( "F" ) ) {
				periodo.append( "Período de Fechamento: ".concat( txtDataini.getVlrString() ).concat( " Até: " ).concat( txtDatafim.getVlrString() ).concat( "  " ) );
			}
			else if ( rgFiltro.getVlrString().equals( "I" ) ) {
				periodo.append( "Período de Inserção: ".concat( txtDataini.getVlrString() ).concat( " Até: " ).concat( txtDatafim.getVlrString() ).concat( "  " ) );				
			}
			else if ( rgFiltro.getVlrString().equals( "V" ) ) {
				periodo.append( "Período de Validade: ".concat( txtDataini.getVlrString() ).concat( " Até: " ).concat( txtDatafim.getVlrString() ).concat( "  " ) );				
			}
			
			// *** Filtra pelo Status da OS
			
			if ( "S".equals( cbStsOSAberta.getVlrString() ) ) {
				if ( statusOS.length() == 0 ) {
					filtros.append( " Status OS: " );
				}
				
				statusOS.append( "'*','OA'" );
				filtros.append( " Abertas" );
			}
			if ( "S".equals( cbStsOSCancelada.getVlrString() ) ) {
				if ( statusOS.length() > 0 ) {
					statusOS.append( "," );
					filtros.append( "," );
				}
				else {
					filtros.append( " Status OS: " );
				}
				
				statusOS.append( "'CA'" );
				filtros.append( " Canceladas" );
			}
			if( "S".equals( cbStsOSFechada.getVlrString() ) ) {
				if ( statusOS.length() > 0 ) {
					statusOS.append( "," );
					filtros.append( "," );
				}
				else {
					filtros.append( " Status OS: " );
				}
				
				statusOS.append( "'OF'" );
				filtros.append( " Fechadas" );
			}
			if( "S".equals( cbStsOSSemSolucao.getVlrString() ) ) {
				if ( statusOS.length() > 0 ) {
					statusOS.append( "," );
					filtros.append( "," );
				}
				else {
					filtros.append( " Status OS: " );
				}
				
				statusOS.append( "'SS'" );
				filtros.append( " Sem solução" );
			}
			if( "S".equals( cbStsOSNaoAutor.getVlrString() ) ) {
				if ( statusOS.length() > 0 ) {
					statusOS.append( "," );
					filtros.append( "," );
				}
				else {
					filtros.append( " Status OS: " );
				}
				
				statusOS.append( "'NA'" );
				filtros.append( " Não Autorizada" );
			}
			
			// *** Filtra pelo Status Financeiro
			
			if("S".equals( cbStsFinEmAberto.getVlrString() ) ) {
				if ( statusFin.length() == 0) {
					filtros.append(" Status Fin.: ");
				}
				
				statusFin.append("'','A'") ;
				filtros.append(" Em Abertas");
			}
			if("S".equals( cbStsFinPaga.getVlrString() ) ) {
				if ( statusFin.length() > 0) {
					statusFin.append(",");
					filtros.append(",");
				}
				else {
					filtros.append(" Status Fin.: ");
				}
				
				statusFin.append("'P'") ;
				filtros.append(" Pagas");
			}
			
			if("S".equals( cbStsFinPagoParcial.getVlrString() ) ) {
				if ( statusFin.length() > 0) {
					statusFin.append(",");
					filtros.append(",");
				}
				else {
					filtros.append(" Status Fin.: ");
				}
				
				statusFin.append("'I'") ;
				filtros.append(" Pagto Parcial");
			}
			
			if("S".equals( cbStsFinFaturada.getVlrString() ) ) {
				if ( statusFin.length() > 0) {
					statusFin.append(",");
					filtros.append(",");
				}
				else {
					filtros.append(" Status Fin.: ");
				}
				
				statusFin.append("'F'") ;
				filtros.append(" Faturadas");
			}
			
			if("S".equals( cbStsFinCarteira.getVlrString() ) ) {
				if ( statusFin.length() > 0) {
					statusFin.append(",");
					filtros.append(",");
				}
				else {
					filtros.append(" Status Fin.: ");
				}
				
				statusFin.append("'C'") ;
				filtros.append(" Carteira");
			}
			
			if("S".equals( cbStsFinAFaturar.getVlrString() ) ) {
				if ( statusFin.length() > 0) {
					statusFin.append(",");
					filtros.append(",");
				}
				else {
					filtros.append(" Status Fin.: ");
				}
				
				statusFin.append("'B'") ;
				filtros.append(" A Faturar");
			}
			
			if("S".equals( cbStsFinGarantia.getVlrString() ) ) {
				if ( statusFin.length() > 0) {
					statusFin.append(",");
					filtros.append(",");
				}
				else {
					filtros.append(" Status Fin.: ");
				}
				
				statusFin.append("'G'") ;
				filtros.append(" Garantia");
			}
			
			if("S".equals( cbStsFinCancelada.getVlrString() ) ) {
				if ( statusFin.length() > 0) {
					statusFin.append(",");
					filtros.append(",");
				}
				else {
					filtros.append(" Status Fin.: ");
				}
				
				statusFin.append("'N'") ;
				filtros.append(" Canceladas");
			}
			
			if("S".equals( cbStsFinPrejuizo.getVlrString() ) ) {
				if ( statusFin.length() > 0) {
					statusFin.append(",");
					filtros.append(",");
				}
				else {
					filtros.append(" Status Fin.: ");
				}
				
				statusFin.append("'E'") ;
				filtros.append(" Prejuízo");
			}
			
			if("S".equals( cbStsFinArquivada.getVlrString() ) ) {
				if ( statusFin.length() > 0) {
					statusFin.append(",");
					filtros.append(",");
				}
				else {
					filtros.append(" Status Fin.: ");
				}
				
				statusFin.append("'D'") ;
				filtros.append(" Arquivada");
			}

			//      *** Filtra pelo Vendedor ( Comiss. )
			
			if ( txtCodVend.getText().trim().length() > 0 ) {			
				sWhere.append( "AND O.CODVEND=? AND O.CODFILIALVD=? AND O.CODEMPVD=? " );
				
				// A " - " separator is added only when some status or earlier filter text already
				// exists.
				if ( filtros.length() > 0) {
					filtros.append( " - " );
				}	
				
				filtros.append( " COMISS.: ".concat( txtCodVend.getVlrString() ).concat( " - " ).concat( txtDescVend.getText().trim() ) );
			}
			
			//      *** Filtra o Atendente
			
			if ( txtCodAtend.getText().trim().length() > 0 ) {			
				sWhere.append( "AND O.CODATEND=? AND O.CODFILIALAE=? AND O.CODEMPAE=? " );
				
				if ( filtros.length() > 0) {
					filtros.append( " - " );
				}	
				
				filtros.append( " ATENDENTE.: ".concat( txtCodAtend.getVlrString() ).concat( " - " ).concat( txtNomeAtend.getText().trim() ) );
			}
			
			//      *** Filtra pelo Técnico/Mecânico
			
			if ( txtCodTecn.getText().trim().length() > 0 ) {			
				sWhere.append( "AND O.CODTECN=? AND O.CODFILIALTR=? AND O.CODEMPTR=? " );
				
				if ( filtros.length() > 0) {
					filtros.append( " - " );
				}	
				
				filtros.append( " TECNICO: ".concat( txtCodTecn.getVlrString() ).concat( " - " ).concat( txtNomeTecn.getText().trim() ) );
			}
			
			// *** Consulta SQL
			
			sql.append( "SELECT O.CODOS, O.DTOS, O.DATAFECHAM, O.CODCLI, CL.RAZCLI, O.STATUSOS, O.STATUSFIN, " );
			sql.append( "COALESCE(O.VLRPRODOS,0) VLRPRODOS, COALESCE(O.VLRTOTMAOOBROS,0) VLRTOTMAOOBROS, " );
			sql.append( "COALESCE(O.VLRDESCPROD,0) VLRDESCPROD, COALESCE(O.VLRDESCSERV,0) VLRDESCSERV, COALESCE(O.VLRLIQOS,0) VLRLIQOS, " );
			sql.append( "( " );
			// Payment plan description fetched as a scalar subquery; FIRST 1 keeps it to a single
			// value.
			sql.append( "SELECT FIRST 1 PG.DESCPLANOPAG FROM FNPLANOPAG PG WHERE PG.CODPLANOPAG=O.CODPLANOPAG " );
			sql.append( ") DESCPLANOPAG, " );
			sql.append( "I.CODPROD, I.REFPROD, P.DESCPROD, P.CODUNID, I.QTDITOS, I.PRECOITOS, I.VLRPRODITOS, I.VLRDESCITOS, I.VLRLIQITOS, " );
			// Unit cost: the newest stock movement of the product dated on or before the closing
			// date, or the emission date when the order is not closed; the descending sort makes
			// FIRST 1 pick the latest date, with ties going to the highest movement code. With no
			// such movement it uses P.CUSTOMPMPROD, and 0 if that is null too.
			sql.append( "COALESCE( " );
			sql.append( "( " );
			sql.append( "SELECT FIRST 1 MP.CUSTOMPMMOVPROD FROM EQMOVPROD MP " );
			sql.append( "WHERE MP.CODEMPPD=I.CODEMPPD AND MP.CODFILIALPD=I.CODFILIALPD AND MP.CODPROD=I.CODPROD AND MP.DTMOVPROD<=COALESCE(O.DATAFECHAM,O.DTOS) " );
			sql.append( "ORDER BY MP.CODEMPPD DESC, MP.CODFILIALPD DESC, MP.CODPROD DESC, MP.DTMOVPROD DESC, MP.CODMOVPROD DESC " );
			sql.append( "), P.CUSTOMPMPROD, 0 " );
			sql.append( ") CUSTOUNIT, " );
			sql.append( "COALESCE( " );
			sql.append( "( " );
			sql.append( "SELECT FIRST 1 MP.CUSTOMPMMOVPROD FROM EQMOVPROD MP " );
			sql.append( "WHERE MP.CODEMPPD=I.CODEMPPD AND MP.CODFILIALPD=I.CODFILIALPD AND MP.CODPROD=I.CODPROD AND MP.DTMOVPROD<=COALESCE(O.DATAFECHAM,O.DTOS) " );
			sql.append( "ORDER BY MP.CODEMPPD DESC, MP.CODFILIALPD DESC, MP.CODPROD DESC, MP.DTMOVPROD DESC, MP.CODMOVPROD DESC " );
			// Same lookup multiplied by item quantity, so a unit cost of 12.50 with 4 units gives
			// 50.00.
			sql.append( "), P.CUSTOMPMPROD, 0 )*I.QTDITOS CUSTOTOT " );
			sql.append( "FROM VDORDSERVICO O, VDCLIENTE CL, VDITORDSERVICO I, EQPRODUTO P " );
			sql.append( "WHERE " );
			sql.append( "CL.CODEMP=O.CODEMPCL AND CL.CODFILIAL=O.CODFILIALCL AND CL.CODCLI=O.CODCLI AND " );
			sql.append( "I.CODEMP=O.CODEMP AND I.CODFILIAL=O.CODFILIAL AND I.TIPOOS=O.TIPOOS AND I.CODOS=O.CODOS AND " );
			sql.append( "P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD AND " );
			// Items with CANCITOS 'S' are left out; a null flag counts as not cancelled.
			sql.append( "COALESCE(I.CANCITOS,'N')<>'S' AND " );		
			// First two placeholders: company and branch of the order.
			sql.append( "O.CODEMP=? AND O.CODFILIAL=? AND " );
			
			// Next two placeholders: the date range, applied to emission, closing or insertion
			// date.
			if ( rgFiltro.getVlrString().equals( "E" ) ) {
				sql.append( "O.DTOS BETWEEN ? AND ? " );
			}
			else if ( rgFiltro.getVlrString().equals( "F" ) ) {
				sql.append( "O.DATAFECHAM BETWEEN ? AND ? " );
			}
			else if ( rgFiltro.getVlrString().equals( "I" ) ) {
				sql.append( "O.DTINS BETWEEN ? AND ? " );
			}

			// Seller, attendant and technician conditions, in that fixed order, each already
			// starting with AND.
			sql.append( sWhere.toString() );
			
			// *** Adiciona a consulta por Status da OS

			if ( statusOS.length() > 0 ) {
				// Status values are literals from this method, not user text, so they go straight
				// into the statement.
				sql.append(" AND O.STATUSOS IN (").append( statusOS.toString() ).append(") ");
			}
			
			// *** Adiciona a consulta por Status Financeiro
			
			if ( statusFin.length() > 0 ) {
				sql.append(" AND O.STATUSFIN IN (").append( statusFin.toString() ).append(") ");
			}

			// Closing-date filtering sorts by closing date first; otherwise rows follow order
			// code, then item code, keeping each order's items together for the layout.
			sql.append( " ORDER BY " ).append( ( rgFiltro.getVlrString().equals( "F" ) ? "O.DATAFECHAM, " : "" ) ).append( "O.CODOS, I.CODITOS" );

			PreparedStatement ps = con.prepareStatement( sql.toString() );

			// ind tracks the next placeholder, so optional filters that are skipped leave no gaps.
			int ind = 1;

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			
			// Bound in the same seller, attendant, technician order used when sWhere was built.
			if ( txtCodVend.getText().trim().length() > 0 ) {            
				ps.setInt( ind++, txtCodVend.getVlrInteger() );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDEDOR" ) );
				ps.setInt( ind++, Aplicativo.iCodEmp );
			}
			
			if ( txtCodAtend.getText().trim().length() > 0 ) {            
				ps.setInt( ind++, txtCodAtend.getVlrInteger() );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "ATATENDENTE" ) );
				ps.setInt( ind++, Aplicativo.iCodEmp );
			}
			
			if ( txtCodTecn.getText().trim().length() > 0 ) {            
				ps.setInt( ind++, txtCodTecn.getVlrInteger() );
				// The technician uses the ATATENDENTE branch as well, since it is matched against
				// attendant records.
				ps.setInt( ind++, ListaCampos.getMasterFilial( "ATATENDENTE" ) );
				ps.setInt( ind++, Aplicativo.iCodEmp );
			}

			ResultSet rs = ps.executeQuery();

			// PERIODO and FILTROS carry the texts built above for display; COMREF tells the layout
			// whether to show product references.
			HashMap<String, Object> hParam = new HashMap<String, Object>();
   
			hParam.put( "PERIODO", periodo.toString() );
			hParam.put( "FILTROS", filtros.toString() );
			hParam.put( "COMREF", comRef() ? "S" : "N" );

			sLayout = "/erp/relatorios/os/RAnaliseLucroOS.jasper";

			EPrinterJob dlGr = new EPrinterJob( sLayout, "Análise de Lucro por OS", "", rs, hParam, this );

			// Preview opens the report window; otherwise the report goes to the printer through
			// the print dialog.
			if ( bVisualizar ) {
				dlGr.setVisible( true );
			}
			else {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}

		} 
		catch ( Exception err ) {
			// Any failure while building, querying or filling the report ends up here and is shown
			// to the user with its message.
			Funcoes.mensagemErro( this, "Erro consultar Ordens de Serviço!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}

	/**
	 * Reads the USAREFPROD preference for the current company and branch; true only when a row
	 * exists and its trimmed value is "S".
	 */
	private boolean comRef() {

		boolean bRetorno = false;

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT USAREFPROD FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				// A null column is treated as empty, so it yields false instead of failing on
				// trim.
				bRetorno = "S".equals( rs.getString( "UsaRefProd" ) == null ? "" : rs.getString( "UsaRefProd" ).trim() );
			}

			rs.close();
			ps.close();

		} catch ( Exception err ) {
			err.printStackTrace();
		}

		return bRetorno;
	}

	@Override
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		
		lcVend.setConexao( cn );
		lcAtend.setConexao( cn );
		lcTecn.setConexao( cn );
		
	}	
}
