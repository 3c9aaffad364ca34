/*
 * Builds and prints a report of service orders filtered by date range, commission agent,
 * attendant, technician, order status and financial status. The constructor lays out the filter
 * form, wires three read-only lookups and sets default selections. imprimir reads those widgets to
 * build both the SQL text and a human-readable filter summary, then binds parameters in the same
 * order as the placeholders. It hands the result set and summary to a Jasper layout for preview or
 * direct printing. setConexao must give the lookups a connection before their code fields can
 * resolve names.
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

public class EROrdServico extends ERelatorio {

	private static final long serialVersionUID=1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtCodVend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescVend = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	
	private JTextFieldPad txtCodAtend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtNomeAtend = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	
	private JTextFieldPad txtCodTecn = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtNomeTecn = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	
	private JRadioGroup<?, ?> rgTipo = null;
	
	/**
	 * Display labels for the date-filter radio group; each label pairs by index with the code in
	 * vValsFiltro, so both vectors must keep the same order and length.
	 */
	private Vector<String> vLabsFiltro = new Vector<String>();
	private Vector<String> vValsFiltro = new Vector<String>();		
	/**
	 * Holds "E", "F" or "I"; imprimir uses the selected code both for the period caption and for
	 * the date column compared in the WHERE clause.
	 */
	private JRadioGroup<String,String> rgFiltro = null;		
	
	// Status da OS

	private JCheckBoxPad cbStsOSAberta = new JCheckBoxPad("Aberta", "S", "N" );
	private JCheckBoxPad cbStsOSFechada = new JCheckBoxPad("Fechada", "S", "N" );
	private JCheckBoxPad cbStsOSCancelada = new JCheckBoxPad("Cancelada", "S", "N" );
	private JCheckBoxPad cbStsOSSemSolucao = new JCheckBoxPad("Sem solução", "S", "N" );
	private JCheckBoxPad cbStsOSNaoAutor = new JCheckBoxPad( "Não Autorizada", "S", "N" );
	
	// Status Financeiro
	
	private JCheckBoxPad cbStsFinFaturada = new JCheckBoxPad("Faturada", "S", "N" );
	private JCheckBoxPad cbStsFinPaga = new JCheckBoxPad("Paga", "S", "N" );
	private JCheckBoxPad cbStsFinPagoParcial = new JCheckBoxPad("Pagto Parcial", "S", "N" );
	private JCheckBoxPad cbStsFinEmAberto = new JCheckBoxPad("Em Aberto", "S", "N" );
	private JCheckBoxPad cbStsFinCarteira = new JCheckBoxPad("Em Carteira", "S", "N" );
	private JCheckBoxPad cbStsFinAFaturar = new JCheckBoxPad("A Faturar", "S", "N" );
	private JCheckBoxPad cbStsFinGarantia = new JCheckBoxPad("Garantia", "S", "N" );
	private JCheckBoxPad cbStsFinCancelada = new JCheckBoxPad("Cancelada", "S", "N" );
	private JCheckBoxPad cbStsFinPrejuizo = new JCheckBoxPad("Prejuízo", "S", "N" );
	private JCheckBoxPad cbStsFinArquivada = new JCheckBoxPad("Arquivada", "S", "N" );
	
    /**
     * Each lookup resolves a typed code to a name. lcAtend and lcTecn both read the ATENDENTE
     * table, and their suffixes "AE" and "TR" match the CODFILIALAE/CODFILIALTR column pairs
     * filtered in imprimir.
     */
    private ListaCampos lcVend = new ListaCampos( this );
    private ListaCampos lcAtend = new ListaCampos( this, "AE" );
	private ListaCampos lcTecn = new ListaCampos( this, "TR" );
	
	public EROrdServico() {

		// Passing false to the parent constructor selects a base-report mode defined in
		// ERelatorio.
		super( false );
		
		setTitulo( "Relatório de Ordens de Serviço" );

		setAtribos( 80, 80, 330, 510 );
		
		vLabsFiltro.addElement( "Emissão" );
		vLabsFiltro.addElement( "Fechamento" );
		vLabsFiltro.addElement( "Inserção" );
		
		vValsFiltro.addElement( "E" );
		vValsFiltro.addElement( "F" );
		vValsFiltro.addElement( "I" );
			
		// One row of three options; "E" (issue date) is the initial choice, so an untouched form
		// filters on O.DTOS.
		rgFiltro = new JRadioGroup<String,String>( 1, 3, vLabsFiltro, vValsFiltro );
		rgFiltro.setVlrString( "E" );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		JLabelPad lbPeriodo = new JLabelPad( "Período:", SwingConstants.CENTER );
		lbPeriodo.setOpaque( true );
		
		// The code field is the lookup key and the name field is only displayed, which lets a
		// typed code fill in the agent's name.
		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comiss.", ListaCampos.DB_PK, false ) );
		lcVend.add( new GuardaCampo( txtDescVend, "NomeVend", "Nome do Comissionado", ListaCampos.DB_SI, false ) );
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		// Restricts the lookup to agents flagged ATIVOCOMIS='S', so codes of inactive agents will
		// not resolve a name here.
		lcVend.setWhereAdic( "ATIVOCOMIS='S'" );
		// Read-only with no query commit: the lookups only fetch names and never write back to the
		// tables.
		lcVend.setQueryCommit( false );
		lcVend.setReadOnly( true );
		
		txtCodVend.setNomeCampo( "CodVend" );
		txtCodVend.setFK( true );
		txtCodVend.setTabelaExterna( lcVend );

		lcAtend.add( new GuardaCampo( txtCodAtend, "CodAtend", "Cód.Atend.", ListaCampos.DB_PK, false ) );
		lcAtend.add( new GuardaCampo( txtNomeAtend, "NomeAtend", "Nome do Atendente", ListaCampos.DB_SI, false ) );
		
		// Linking the code field to lcAtend and the name field to the same list is what makes the
		// name refresh when a code is entered.
		txtCodAtend.setTabelaExterna( lcAtend );
			
		txtNomeAtend.setListaCampos( lcAtend );
		
		lcAtend.montaSql( false, "ATENDENTE", "AT" );
		lcAtend.setQueryCommit( false );
		lcAtend.setReadOnly( true );
		
		txtCodAtend.setNomeCampo( "CodAtend" );
		txtCodAtend.setFK( true );
				
		// The technician lookup reuses the attendant columns CodAtend/NomeAtend; only the labels
		// and the suffix differ from lcAtend.
		lcTecn.add( new GuardaCampo( txtCodTecn, "CodAtend", "Cód.Tecn.", ListaCampos.DB_PK, false ) );
		lcTecn.add( new GuardaCampo( txtNomeTecn, "NomeAtend", "Nome do Técnico/Mecânico responsável", ListaCampos.DB_SI, false ) );
		
		txtCodTecn.setTabelaExterna( lcTecn );
			
		txtNomeTecn.setListaCampos( lcTecn );
		
		lcTecn.montaSql( false, "ATENDENTE", "AT" );
		lcTecn.setQueryCommit( false );
		lcTecn.setReadOnly( true );
		
		txtCodTecn.setNomeCampo( "CodAtend" );
		txtCodTecn.setFK( true );
		
		// Filtros 
		adic( rgFiltro, 7, 4, 300, 30, "Filtrar por: " );
		
		adic( lbPeriodo, 17, 30, 80, 20 );
		adic( lbLinha, 7, 40, 300, 45 );
		adic( txtDataini, 17, 55, 125, 20 );
		adic( new JLabelPad( "à", SwingConstants.CENTER ), 142, 55, 30, 20 );
		adic( txtDatafim, 172, 55, 125, 20 );
		
		//Comissionado 
		adic( new JLabelPad( "Cód.Comiss." ), 7, 90, 70, 20 );
		adic( txtCodVend, 7, 110, 70, 20 );
		adic( new JLabelPad( "Nome do Comissionado" ), 80, 90, 200, 20 );
		adic( txtDescVend, 80, 110, 227, 20 );
		
		// Atendente
		adic( new JLabel( "Cód.Atend." ), 7, 130, 70, 20 );
		adic( txtCodAtend, 7, 150, 70, 20 );
		adic( new JLabel( "Nome do Atendente" ), 80, 130, 200, 20 );
		adic( txtNomeAtend, 80, 150, 227, 20 );
		
		//Técnico
		adic( new JLabel( "Cód.Tecn." ), 7, 170, 70, 20 );
		adic( txtCodTecn, 7, 190, 70, 20 );
		adic( new JLabel( "Nome do Técnico/Mecânico" ), 80, 170, 200, 20 );
		adic( txtNomeTecn, 80, 190, 227, 20 );
		
		//OS

		JLabel statusOS = new JLabel( "Status da OS", SwingConstants.CENTER );
		statusOS.setOpaque(true);

		JLabel borda2 = new JLabel();
		borda2.setBorder( BorderFactory.createEtchedBorder() );
		
		adic( statusOS, 15,215, 80, 18 );
		adic( borda2, 7, 225, 300, 50 );
		
		adic( cbStsOSAberta, 25, 230, 120, 20 );
		adic( cbStsOSCancelada, 25, 250, 120, 20 );
		adic( cbStsOSFechada, 160, 230, 120, 20 );
		adic( cbStsOSNaoAutor, 160, 250, 120, 20 );
		// Only closed orders are preselected, so by default the report filters STATUSOS to 'OF'.
		cbStsOSFechada.setVlrString( "S" );
		
		JLabel statusFin = new JLabel( "Status Financeiro", SwingConstants.CENTER );
		statusFin.setOpaque(true);

		JLabel borda3 = new JLabel();
		borda3.setBorder( BorderFactory.createEtchedBorder() );

		
		adic( statusFin, 15, 275,110, 18 );
		adic( borda3, 7, 285, 300, 110 );
		
		adic(cbStsFinEmAberto, 25, 290, 120, 20 );
		adic( cbStsFinPaga, 160, 290, 120, 20 );
		// Default financial selection: Paga, Faturada, Carteira, A Faturar and Pagto Parcial. With
		// it, imprimir builds the list 'P','I','F','C','B', in evaluation order rather than screen
		// order.
		cbStsFinPaga.setVlrString( "S" );
		
		adic( cbStsFinFaturada, 25, 310, 120, 20 );
		adic( cbStsFinCarteira, 160, 310, 120, 20 );
		cbStsFinFaturada.setVlrString( "S" );
		cbStsFinCarteira.setVlrString( "S" );
		
		adic( cbStsFinAFaturar, 25, 330, 120, 20 );
		adic( cbStsFinGarantia, 160, 330, 120, 20 );
		cbStsFinAFaturar.setVlrString( "S" );
		
		adic( cbStsFinCancelada, 25, 350, 120, 20 );
		adic( cbStsFinPrejuizo, 160, 350, 120, 20 );
		
		adic( cbStsFinArquivada, 25, 370, 120,20 );
		adic( cbStsFinPagoParcial, 160, 370, 120, 20 );
		cbStsFinPagoParcial.setVlrString( "S" );
		
		// Layout de impressão 
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Retrato" );
		vLabs.addElement( "Paisagem" );
		vVals.addElement( "R" );
		vVals.addElement( "P" );
		rgTipo = new JRadioGroup<String,String>( 1, 2, vLabs, vVals );
		rgTipo.setVlrString( "R" );
		
		// "R" picks the portrait layout RELOS01 and "P" picks RPesquisaOS in imprimir.
		adic( rgTipo, 7, 400, 300, 25 );
		
	
		//Data inicial padrão: ultimos 30 dias
		Calendar cPeriodo = Calendar.getInstance();
		txtDatafim.setVlrDate( cPeriodo.getTime() );
		// Calendar is lenient, so a day value of zero or below rolls back into earlier months. For
		// example, on the 10th the day becomes -20, which normalizes to 30 days before today,
		// giving a start date 30 days before the end date.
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
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sLayout = "";
		
		try {
						
			// The caption text mirrors the date column chosen further down; both branch on the
			// same radio value, so a new option needs matching branches in both places.
			if ( rgFiltro.getVlrString().equals( "E" ) ) {
				periodo.append( "Período de Emissão: " +  txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() + "  ");
			}
			else if	( rgFiltro.getVlrString().equals( "F" ) ) {
				periodo.append( "Período de Fechamento: " +  txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() + "  ");				
			}
			else if	( rgFiltro.getVlrString().equals( "I" ) ) {
				periodo.append( "Período de Inserção: " +  txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() + "  ");				
			}
			else if	( rgFiltro.getVlrString().equals( "V" ) ) {
				periodo.append( "Período de Validade: " +  txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() + "  ");				
			}
					
			// Each checked box appends its quoted code(s) to statusOS for the IN list and a
			// readable word to filtros. The first hit in a group writes the " Status OS: " header;
			// later ones write a comma in both buffers instead.
			if ( "S".equals( cbStsOSAberta.getVlrString() ) ) {
				if (statusOS.length() == 0)
					filtros.append( " Status OS: ");
				// Open orders match two stored codes, '*' and 'OA', so both go into the IN list
				// together.
				statusOS.append( "'*','OA'");
				filtros.append(" Abertas");
			}

			if ( "S".equals( cbStsOSCancelada.getVlrString() ) ) {
				if (statusOS.length() > 0) {
					statusOS.append( ",");
					filtros.append(",");
				}
				else
					filtros.append( " Status OS: ");
				statusOS.append( "'CA'");
				filtros.append(" Canceladas");
			}
			
			// Example: with only Fechada and Não Autorizada checked, statusOS becomes 'OF','NA'
			// and filtros becomes " Status OS:  Fechadas, Não Autorizada".
			if ( "S".equals( cbStsOSFechada.getVlrString() ) ) {
				if (statusOS.length() > 0) {
					statusOS.append( ",");
					filtros.append(",");					
				}
				else
					filtros.append( " Status OS: ");
				statusOS.append( "'OF'");
				filtros.append(" Fechadas");
			}

			if ( "S".equals( cbStsOSSemSolucao.getVlrString() ) ) {
				if (statusOS.length() > 0) {
					statusOS.append( ",");
					filtros.append(",");					
				}
				else
					filtros.append( " Status OS: ");
				statusOS.append( "'SS'");
				filtros.append(" Sem solução");
			}

			if ( "S".equals( cbStsOSNaoAutor.getVlrString() ) ) {
				if (statusOS.length() > 0) {
					statusOS.append( ",");
					filtros.append(",");					
				}
				else
					filtros.append( " Status OS: ");
				statusOS.append( "'NA'");
				filtros.append(" Não Autorizada");
			}
			// Financial filters repeat the same pattern into statusFin; "Em Aberto" covers both
			// the empty code and 'A'.
			if ( "S".equals( cbStsFinEmAberto.getVlrString() ) ) {
				if (statusFin.length()==0)
				  filtros.append( " Status Fin.: ");
				statusFin.append( "'','A'" );
				filtros.append(" Em Abertas");
			}
			if ( "S".equals( cbStsFinPaga.getVlrString() ) ) {
				if (statusFin.length() > 0) {
					statusFin.append( ",");
					filtros.append(",");					
				}
				else
					filtros.append( " Status Fin.: ");
				statusFin.append( "'P'" );
				filtros.append(" Pagas");
			}
			if ( "S".equals( cbStsFinPagoParcial.getVlrString() ) ) {
				if (statusFin.length() > 0) {
					statusFin.append( ",");
					filtros.append(",");					
				}
				else 
					filtros.append( " Status Fin.: ");
				statusFin.append( "'I'");
				filtros.append(" Pagto Parcial");
			}
			if ( "S".equals( cbStsFinFaturada.getVlrString() ) ) {
				if (statusFin.length() > 0) {
					statusFin.append( ",");
					filtros.append(",");					
				}
				else
					filtros.append( " Status Fin.: ");
				statusFin.append( "'F'" );
				filtros.append(" Faturadas");
			}
			// Carteira, A Faturar, Garantia, Prejuízo and Arquivada add the comma only to
			// statusFin and write no separator or header into the filtros caption.
			if ( "S".equals( cbStsFinCarteira.getVlrString() ) ) {
				if (statusFin.length() > 0)
					statusFin.append( ",");
				statusFin.append( "'C'");
				filtros.append(" Carteira");				
			}
			if ( "S".equals( cbStsFinAFaturar.getVlrString() ) ) {
				if (statusFin.length() > 0)
					statusFin.append( ",");
				statusFin.append( "'B'");		
				filtros.append(" A Faturar");
			}
			if ( "S".equals( cbStsFinGarantia.getVlrString() ) ) {
				if (statusFin.length() > 0)
					statusFin.append( ",");
				statusFin.append( "'G'");				
				filtros.append(" Garantia");
			}
			if ( "S".equals( cbStsFinCancelada.getVlrString() ) ) {
				if (statusFin.length() > 0) {
					statusFin.append( ",");
					filtros.append(",");					
				}
				else
					filtros.append( " Status Fin.: ");
				statusFin.append( "'N'" );
				filtros.append(" Canceladas");
			}
			if ( "S".equals( cbStsFinPrejuizo.getVlrString() ) ) {
				if (statusFin.length() > 0)
					statusFin.append( ",");
				statusFin.append( "'E'");				
				filtros.append(" Prejuízo");
			}
			if ( "S".equals( cbStsFinArquivada.getVlrString() ) ) {
				if (statusFin.length() > 0)
					statusFin.append( ",");
				statusFin.append( "'D'");				
				filtros.append(" Arquivada");
			}
			// Each optional lookup adds three placeholders (code, filial, company) to sWhere. The
			// binding block after prepareStatement must test the same fields in the same order so
			// placeholder indexes line up.
			if (txtCodVend.getText().trim().length()>0) {
				sWhere.append("AND O.CODVEND=? AND O.CODFILIALVD=? AND O.CODEMPVD=? ");
				if (filtros.length()>0) {
					filtros.append(" - ");
				}
				// The caption joins groups with " - " and shows the code plus whatever name the
				// lookup last resolved.
				filtros.append(" COMISS.: " + txtCodVend.getVlrString() + " - " + txtDescVend.getText().trim());
			}
			if (txtCodAtend.getText().trim().length()>0) {
				sWhere.append("AND O.CODATEND=? AND O.CODFILIALAE=? AND O.CODEMPAE=? ");
				if (filtros.length()>0) {
					filtros.append(" - ");
				}
				filtros.append(" ATENDENTE.: " + txtCodAtend.getVlrString() + " - " + txtNomeAtend.getText().trim());
			}
			if (txtCodTecn.getText().trim().length()>0) {
				sWhere.append("AND O.CODTECN=? AND O.CODFILIALTR=? AND O.CODEMPTR=? ");
				if (filtros.length()>0) {
					filtros.append(" - ");
				}
				filtros.append(" TECNICO: " + txtCodTecn.getVlrString() + " - " + txtNomeTecn.getText().trim());
			}
										
			// Null product and labor amounts and discounts are coalesced to 0, so the derived net
			// columns VLRLIQPROD and VLRLIQSERV are always numeric. For example, 100 in products
			// with a null discount yields 100.
			sql.append( "SELECT O.CODOS, O.DTOS, O.DTVENCOS, O.CODCLI, CL.RAZCLI, CL.NOMECLI, CL.FONECLI, " );
			sql.append( "O.VLRLIQOS, O.STATUSOS, O.STATUSFIN, O.DATAFECHAM, O.CODATEND, O.OBSOS, O.IDUSUINS, " );
			sql.append( "O.DTINS, O.IDUSUALT, O.DTALT, " );
			sql.append( "COALESCE(O.VLRPRODOS,0) VLRPRODOS, COALESCE(O.VLRTOTMAOOBROS,0) VLRTOTMAOOBROS, ");
			sql.append( "COALESCE(O.VLRDESCPROD,0) VLRDESCPROD, COALESCE(O.VLRDESCSERV,0) VLRDESCSERV, ");
			sql.append( "COALESCE(O.VLRPRODOS,0) - COALESCE(O.VLRDESCPROD,0) VLRLIQPROD, COALESCE(O.VLRTOTMAOOBROS,0) - COALESCE(O.VLRDESCSERV,0) VLRLIQSERV, ");
			// The plan description is fetched by a correlated subquery rather than a join, so an
			// order with no matching payment plan still appears, with DESCPLANOPAG null.
			sql.append( "O.CODPLANOPAG, ( SELECT P.DESCPLANOPAG FROM FNPLANOPAG P WHERE P.CODPLANOPAG=O.CODPLANOPAG ) DESCPLANOPAG " );					
			sql.append( "FROM VDORDSERVICO O, VDCLIENTE CL " );
			sql.append( "WHERE " );
			sql.append( "CL.CODEMP=O.CODEMPCL AND CL.CODFILIAL=O.CODFILIALCL AND CL.CODCLI=O.CODCLI AND " );
			// Company and filial are always the first two placeholders, followed by the two period
			// dates; these four are bound unconditionally.
			sql.append( "O.CODEMP=? AND O.CODFILIAL=? AND " );
			
			if ( rgFiltro.getVlrString().equals( "E" ) ) {
				sql.append( "O.DTOS BETWEEN ? AND ? " );
			}
			else if	( rgFiltro.getVlrString().equals( "F" ) ) {
				sql.append( "O.DATAFECHAM BETWEEN ? AND ? " );				
			}
			else if	( rgFiltro.getVlrString().equals( "I" ) ) {
				sql.append( "O.DTINS BETWEEN ? AND ? " );				
			}
			else if	( rgFiltro.getVlrString().equals( "V" ) ) {
				sql.append( "O.DTVENCOS BETWEEN ? AND ? " );				
			}

			// The optional agent/attendant/technician conditions come before the status lists.
			// Each condition ends in a space, so the concatenated SQL stays tokenized.
			sql.append( sWhere.toString() );
			
			if ( statusOS.length() > 0 ) {
				// Status codes are inlined as literals built from the fixed strings above, not
				// bound as parameters, so they do not shift the placeholder count.
				sql.append( "AND O.STATUSOS IN (" + statusOS.toString() + ")" );
			}
		
			if ( statusFin.length() > 0 ) {
				sql.append( "AND O.STATUSFIN IN (" + statusFin.toString() + ")" );
			}
			
			// Only the closing-date filter sorts the rows; for the other filters, row order is
			// left to the database and the report layout.
			if ( rgFiltro.getVlrString().equals( "F" ) ) {
				sql.append( "ORDER BY O.DATAFECHAM" );
			}

			ps = con.prepareStatement( sql.toString() );
			
			// The running index follows the placeholder order in the SQL. Example: with only an
			// attendant chosen, the code, filial and company take indexes 5, 6 and 7.
			int ind = 1;
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			// The filial comes from the framework's mapping for the VDORDSERVICO table, which
			// pairs with O.CODFILIAL.
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			
			if (txtCodVend.getText().trim().length()>0) {
				ps.setInt( ind++, txtCodVend.getVlrInteger() );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDEDOR" ) );
				ps.setInt( ind++, Aplicativo.iCodEmp );				
			}
			
			if (txtCodAtend.getText().trim().length()>0) {
				ps.setInt( ind++, txtCodAtend.getVlrInteger() );
				// The attendant and technician filters both take the filial mapped for
				// ATATENDENTE, matching their shared source table.
				ps.setInt( ind++, ListaCampos.getMasterFilial( "ATATENDENTE" ) );
				ps.setInt( ind++, Aplicativo.iCodEmp );				
			}			
			
			if (txtCodTecn.getText().trim().length()>0) {
				ps.setInt( ind++, txtCodTecn.getVlrInteger() );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "ATATENDENTE" ) );
				ps.setInt( ind++, Aplicativo.iCodEmp );				
			}		
			rs = ps.executeQuery();
			
			
			// PERIODO and FILTROS are the report parameters the Jasper layouts receive for their
			// header captions; the keys must match the parameter names in the .jasper files.
			HashMap<String, Object> hParam = new HashMap<String, Object>();
			hParam.put( "PERIODO", periodo.toString() );
			hParam.put( "FILTROS", filtros.toString() );
						
			if ( "R".equals( rgTipo.getVlrString() )) {
				sLayout = "/erp/relatorios/os/RELOS01.jasper";
			} 

			else if ( "P".equals( rgTipo.getVlrString() ) ) {
				sLayout = "/erp/relatorios/os/RPesquisaOS.jasper";
			}

			// The printer job receives the open result set and fills the chosen layout from it.
			EPrinterJob dlGr = new EPrinterJob( sLayout, "Relatório de Ordens de Serviço", "", rs, hParam, this );
			
			// Preview shows the job's dialog. Otherwise JasperPrintManager prints the filled
			// report, and passing true asks it to show the print dialog first.
			if (bVisualizar)
				dlGr.setVisible( true );
			else
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			
		} catch ( Exception err ) {
			// Any failure while building, executing or filling the report is shown to the user
			// together with the connection and exception, then also written to standard error.
			Funcoes.mensagemErro( this, "Erro consultar Ordens de Serviço!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}
	
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcVend.setConexao( cn );
	    lcAtend.setConexao( cn );
		lcTecn.setConexao( cn );
	}
	
}
