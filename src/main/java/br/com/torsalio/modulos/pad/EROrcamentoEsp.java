/*
 * Builds a Swing filter form for a report of mirror ("espelho") quotes and prints or previews it
 * through JasperReports. The constructor sets up a date range, lookups for commission agent and
 * route, and two groups of status checkboxes. imprimir turns those controls into a caption string
 * and one parameterized SQL query over MOORCAMENTO joined to VDCLIENTE. It then feeds the
 * ResultSet and the caption into a compiled report layout. setConexao must run before imprimir or
 * any lookup, since the query and both ListaCampos use the connection it hands out.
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

public class EROrcamentoEsp extends ERelatorio {
	
	private static final long serialVersionUID = 1L;
	
	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 ); 
	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	
	/**
	 * Typing a code here drives lcVend, which fills txtDescVend with the matching NomeVend; a
	 * non-blank value also adds the agent condition in imprimir.
	 */
	private JTextFieldPad txtCodVend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescVend = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtCodRota = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescRota = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	
	/**
	 * vLabsFiltro and vValsFiltro are parallel: the label at index i is shown in rgFiltro and the
	 * value at the same index is what getVlrString returns, so "Validade" maps to "V".
	 */
	private Vector<String> vLabsFiltro = new Vector<String>(); 
	private Vector<String> vValsFiltro = new Vector<String>(); 
	
	private JRadioGroup<String,String> rgFiltro = null;
	
	/**
	 * Each checkbox yields "S" when ticked and "N" otherwise; imprimir only tests for "S".
	 */
	private JCheckBoxPad cbAberta = new JCheckBoxPad( "Aberta", "S", "N" );
	private JCheckBoxPad cbFechada = new JCheckBoxPad( "Fechada", "S", "N" );
	private JCheckBoxPad cbCancelada = new JCheckBoxPad( "Cancelada", "S", "N" );
	private JCheckBoxPad cbEmDigitacao = new JCheckBoxPad( "Em Digitação", "S", "N" );
	private JCheckBoxPad cbTxtGerado = new JCheckBoxPad( "TXT Gerado", "S", "N" );
	private JCheckBoxPad cbXmlGerado = new JCheckBoxPad( "XML Gerado", "S", "N" );
	private JCheckBoxPad cbXmlAssinado = new JCheckBoxPad( "XML Assinado", "S", "N" );
	private JCheckBoxPad cbXmlValidado = new JCheckBoxPad( "XML Validado", "S", "N" );
	private JCheckBoxPad cbXmlEnviado = new JCheckBoxPad( "XML Enviado", "S", "N" );
	private JCheckBoxPad cbNFeAutorizada = new JCheckBoxPad( "NFe Autorizada", "S", "N" );
	private JCheckBoxPad cbNFeCancelada = new JCheckBoxPad( "NFe Cancelada", "S", "N" );
	private JCheckBoxPad cbNFeContingencia = new JCheckBoxPad( "NFe Contingência", "S", "N" );
	
	/**
	 * Lookup lists that resolve the typed vendor and route codes into their descriptions; they get
	 * their connection in setConexao.
	 */
	private ListaCampos lcVend = new ListaCampos( this );
	private ListaCampos lcRota = new ListaCampos( this );

	public EROrcamentoEsp() {
		
		super(false);
		setTitulo( "Relatório de Orçamentos do Espelho" );	
		setAtribos( 10, 10, 330, 460 );
		
		vLabsFiltro.addElement( "Emissão" );
		vLabsFiltro.addElement( "Validade" );
		vLabsFiltro.addElement( "Inserção" );
		
		vValsFiltro.addElement( "E" );
		vValsFiltro.addElement( "V" );
		vValsFiltro.addElement( "I" );
		
		rgFiltro = new JRadioGroup<String, String>( 1, 3, vLabsFiltro, vValsFiltro );

		rgFiltro.setVlrString( "R" );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		JLabelPad lbPeriodo = new JLabelPad( "Período:", SwingConstants.CENTER );
		lbPeriodo.setOpaque( true );
		
		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.comiss.", ListaCampos.DB_PK, false ) );	
		lcVend.add( new GuardaCampo( txtDescVend, "NomeVend", "Nome do comissionado", ListaCampos.DB_SI, false ) );
		// The lookup reads table VENDEDOR with prefix VD, limited by the extra WHERE to rows with
		// ATIVOCOMIS='S', and is read-only with no commit after queries.
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		lcVend.setWhereAdic( "ATIVOCOMIS='S'" );
		lcVend.setQueryCommit( false );
		lcVend.setReadOnly( true );
		txtCodVend.setNomeCampo( "CodVend" );
		txtCodVend.setFK( true );
		txtCodVend.setTabelaExterna( lcVend );
		
		lcRota.add( new GuardaCampo( txtCodRota, "CodRota", "Cód.rota", ListaCampos.DB_PK, false ) );	
		lcRota.add( new GuardaCampo( txtDescRota, "DescRota", "Descrição da rota", ListaCampos.DB_SI, false ) );
		lcRota.montaSql( false, "ROTA", "VD" );
		lcRota.setQueryCommit( false );
		lcRota.setReadOnly( true );
		txtCodRota.setTabelaExterna( lcRota );

		// adic places each component at absolute x, y, width, height inside the 330 by 460 window.
		adic( rgFiltro, 7, 4, 300, 30, "Filtrar por: " );
		adic( lbPeriodo, 17, 30, 80, 20 );
		adic( lbLinha, 7, 40, 300, 45 );
		adic( txtDataini, 17, 55, 125, 20 );
		adic( new JLabelPad( "à", SwingConstants.CENTER ), 142, 55, 30, 20 );
		adic( txtDatafim, 172, 55, 125, 20 );		
		adic( new JLabelPad( "Cód.Comiss." ), 7, 90, 70, 20 );
		adic( txtCodVend, 7, 110, 70, 20 );
		adic( new JLabelPad( "Nome do Comissionado" ), 80, 90, 223, 20 );
		adic( txtDescVend, 80, 110, 220, 20 );	
		adic( new JLabelPad( "Cód.Rota" ), 7, 130, 70, 20 );
		adic( txtCodRota, 7, 150, 70, 20 );
		adic( new JLabelPad( "Descrição da Rota" ), 80, 130, 223, 20 );
		adic( txtDescRota, 80, 150, 220, 20 );
		
		JLabel status = new JLabel("Status", SwingConstants.CENTER);
		status.setOpaque(true);
		
		JLabel borda2 = new JLabel();
		borda2.setBorder( BorderFactory.createEtchedBorder() );

		adic( status, 15, 175, 50, 18 );
		adic( borda2, 7, 185, 300, 50 );
		adic( cbAberta, 25, 190, 120, 20 );
		adic( cbFechada, 160, 190, 120, 20 );
		adic( cbCancelada, 25, 210, 120, 20 );
		
		JLabel statusNFe = new JLabel("Status NFe", SwingConstants.CENTER);
		statusNFe.setOpaque(true);
		
		JLabel borda3 = new JLabel();
		borda3.setBorder( BorderFactory.createEtchedBorder() );

		adic( statusNFe, 15, 245, 80, 18 );
		adic( borda3, 7, 255, 300, 110 );
		adic( cbEmDigitacao, 25, 260, 120, 20 );
		adic( cbXmlAssinado, 25, 280, 120, 20 );
		adic( cbXmlEnviado, 25, 300, 120, 20 );
		adic( cbTxtGerado, 25, 320, 120, 20 );
		adic( cbNFeContingencia, 25, 340, 140, 20 );
		adic( cbXmlGerado, 160, 260, 120, 20 );
		adic( cbXmlValidado, 160, 280, 120, 20 );
		adic( cbNFeAutorizada, 160, 300, 120, 20 );
		adic( cbNFeCancelada, 160, 320, 120, 20 );

		// The default range ends today and starts 30 days earlier. On the 10th, DATE becomes -20,
		// and the lenient Calendar rolls that back into the previous month.
		Calendar cPeriodo = Calendar.getInstance();
		txtDatafim.setVlrDate( cPeriodo.getTime() );
		cPeriodo.set( Calendar.DATE, cPeriodo.get( Calendar.DATE ) - 30 );
		txtDataini.setVlrDate( cPeriodo.getTime() );
	}
	
	/**
	 * bVisualizar true opens the preview dialog, false sends the report straight to the printer.
	 * The checkboxes fill two pieces at once: an SQL IN list and a readable caption passed to the
	 * report as FILTROS.
	 */
	public void imprimir( boolean bVisualizar ) {

		StringBuilder sql = new StringBuilder();
		StringBuilder status = new StringBuilder();
		StringBuilder filtros = new StringBuilder();
		StringBuilder statusNFe = new StringBuilder();
		StringBuilder filtrosNFe = new StringBuilder();
		StringBuffer sWhere = new StringBuffer();

		try {
			//Filtros do orcamento (nfe e venda)
			if ( rgFiltro.getVlrString().equals( "E" ) ) {
				filtros.append( "Período de Emissão: " + txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() + "  " );
			}
			else if ( rgFiltro.getVlrString().equals( "V" ) ) {
				filtros.append( "Período de Validade: " + txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() + "  " );
			}
			else if ( rgFiltro.getVlrString().equals( "I" ) ) {
				filtros.append( "Período de Inserção: " + txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() + "  " );
			}

			if ( "S".equals( cbAberta.getVlrString() ) ) {	
				// Open sales are stored either as '*' or as null; '*' goes into the IN list and null
				// is matched separately when the SQL is built.
				status.append( "'*'" );
				filtros.append( " abertas" );
			}
			
			// A comma goes into both builders only when something was already appended, so the IN
			// list stays valid. With Aberta and Cancelada ticked, status becomes '*','CV' and the
			// caption reads " abertas, canceladas".
			if ( "S".equals( cbFechada.getVlrString() ) ) {
				if ( status.length() > 0 ) {
					status.append( "," );
					filtros.append( "," );
				}
				status.append( "'VF'" );
				filtros.append( " fechadas" );
			}
			if ( "S".equals( cbCancelada.getVlrString() ) ) {
				if ( status.length() > 0 ) {
					status.append( "," );
					filtros.append( "," );
				}
				status.append( "'CV'" );
				filtros.append( " canceladas" );
			}
			
			// Em Digitação puts two codes into the list and, like Aberta, also matches NULL when
			// the SQL is built.
			if ( "S".equals( cbEmDigitacao.getVlrString() ) ) {
				statusNFe.append( "'*',''" );
				filtrosNFe.append( " Em Digitação" );
			}
			if ( "S".equals( cbXmlGerado.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'G'" );
				filtrosNFe.append( " XML Gerado" );
			}
			if ( "S".equals( cbXmlAssinado.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'A'" );
				filtrosNFe.append( " XML Assinado" );
			}
			if ( "S".equals( cbXmlValidado.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'V'" );
				filtrosNFe.append( " XML Validado" );
			}
			if ( "S".equals( cbXmlEnviado.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'E'" );
				filtrosNFe.append( " XML Enviado" );
			}
			if ( "S".equals( cbNFeAutorizada.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'N'" );
				filtrosNFe.append( " NFe Autorizada" );
			}
			if ( "S".equals( cbTxtGerado.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'T'" );
				filtrosNFe.append( " TXT Gerado" );
			}
			if ( "S".equals( cbNFeCancelada.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'C'" );
				filtrosNFe.append( " NFe Cancelada" );
			}
			if ( "S".equals( cbNFeContingencia.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'9'" );
				filtrosNFe.append( " NFe Contingência" );
			}
			
			// NFe statuses go into the caption after the sale statuses with no separator of their
			// own.
			if (filtrosNFe.length() > 0) {
				
				filtros.append("Status NFe:" + filtrosNFe.toString());
			}
			
			// The vendor check adds three placeholders (code, filial, company), and the binding
			// below must follow that same order.
			if ( txtCodVend.getText().trim().length() > 0 ) { 
				sWhere.append( "AND O.CODVEND=? AND O.CODFILIALVD=? AND O.CODEMPVD=? " );
				
				// " - " separates this part of the caption from whatever came before it; an empty
				// caption gets no leading separator.
				if ( filtros.length() > 0 ) {
					filtros.append( " - " );
				}
				
				filtros.append( " COMISS.: " + txtCodVend.getVlrString() + " - " + txtDescVend.getText().trim() );
			}
			if ( txtCodRota.getText().trim().length() > 0 ) { 
				sWhere.append( "AND O.CODROTA=? " );
				
				if ( filtros.length() > 0 ) {
					filtros.append( " - " );
				}
				
				filtros.append( " ROTA:  " );
				filtros.append( txtCodRota.getVlrString().trim() + " - " + txtDescRota.getText().trim() );
			}
		
			sql.append( "SELECT O.CODORC, O.DTORC, O.DTVENCORC, O.CODCLI, CL.RAZCLI, O.VLRLIQORC, " );
			sql.append( "O.STATUSORC, O.ORIGORC, O.SOLICITANFE, O.STATUSNFE, O.BLOQVENDA, O.STATUSVENDA, O.ENVIOPALM, " );
			// The correlated subquery fetches the payment plan description per row without joining
			// FNPLANOPAG, so quotes whose plan has no match still appear, with a null
			// DESCPLANOPAG.
			sql.append( "O.CODPLANOPAG, ( SELECT P.DESCPLANOPAG FROM FNPLANOPAG P WHERE P.CODPLANOPAG=O.CODPLANOPAG ) DESCPLANOPAG " );
			sql.append( "FROM MOORCAMENTO O, VDCLIENTE CL " );
			sql.append( "WHERE " );
			// The client join uses company, filial and code together, since VDCLIENTE keys are
			// scoped by company and filial.
			sql.append( "CL.CODEMP=O.CODEMPCL AND CL.CODFILIAL=O.CODFILIALCL AND CL.CODCLI=O.CODCLI AND " );
			sql.append( "O.CODEMP=? AND O.CODFILIAL=? AND " );
			
			// Emissão filters DTORC, Validade filters DTVENCORC and Inserção filters DTINS.
			if ( rgFiltro.getVlrString().equals( "E" ) ) {
				sql.append( "O.DTORC BETWEEN ? AND ? " );
			}
			else if ( rgFiltro.getVlrString().equals( "V" ) ) {
				sql.append( "O.DTVENCORC BETWEEN ? AND ? " );
			}
			else if ( rgFiltro.getVlrString().equals( "I" ) ){
				sql.append( "O.DTINS BETWEEN ? AND ? " );
			}
			
			sql.append( sWhere.toString() );
			
			if (status.length() > 0) {
				
				// The parentheses keep the optional OR IS NULL inside the status test so it cannot
				// bypass the company, date and vendor conditions. Aberta plus Cancelada gives "AND
				// (O.STATUSVENDA IN ('*','CV') OR O.STATUSVENDA IS NULL) ".
				sql.append("AND (O.STATUSVENDA IN (" + status.toString() + ")" + ( "S".equals( cbAberta.getVlrString() ) ? " OR O.STATUSVENDA IS NULL" : "" ) + ") ");
			}
			if (statusNFe.length() > 0) {
				
				sql.append("AND (O.STATUSNFE IN (" + statusNFe.toString() + ")" + ( "S".equals( cbEmDigitacao.getVlrString() ) ? " OR O.STATUSNFE IS NULL" : "" ) + ") ");
			}
			
			// Placeholders are bound in the order they appear in the text: company, filial, the
			// two BETWEEN dates, then the optional vendor triple and route code. Status codes are
			// spliced in as literals and take no binding.
			PreparedStatement ps = con.prepareStatement( sql.toString() );
			int ind = 1;
			ps.setInt( ind++, Aplicativo.iCodEmp );
			// getMasterFilial returns the filial that owns MOORCAMENTO records for the current
			// company. VDVENDEDOR is looked up the same way for the vendor filial below.
			ps.setInt( ind++, ListaCampos.getMasterFilial( "MOORCAMENTO" ) ) ;
			ps.setDate( ind++, Funcoes.dateToSQLDate(txtDataini.getVlrDate()) );
			ps.setDate( ind++, Funcoes.dateToSQLDate(txtDatafim.getVlrDate()) );
			if ( txtCodVend.getText().trim().length() > 0 ) { 
				ps.setInt( ind++, txtCodVend.getVlrInteger() );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDEDOR" ) ) ;
				ps.setInt( ind++, Aplicativo.iCodEmp );
			}
			if ( txtCodRota.getText().trim().length() > 0 ) { 	
				ps.setInt( ind++, txtCodRota.getVlrInteger() );
			}
			
			// FILTROS carries the caption built above into the report layout as a parameter.
			HashMap<String, Object> hParam = new HashMap<String, Object>();
			hParam.put( "FILTROS", filtros.toString() );

			ResultSet rs = ps.executeQuery();

			// EPrinterJob fills the compiled .jasper layout from the open ResultSet together with
			// the parameter map.
			EPrinterJob dlGr = new EPrinterJob( "/org/elsatia/layout/rel/REL_ORC_ESP01.jasper", "Relatório de Orçamentos do Espelho Mobile", "", rs, hParam, this );


			if ( bVisualizar ) {
				dlGr.setVisible( true );
			} else {
				// The true argument makes JasperPrintManager show the print dialog before
				// printing.
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}
			
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar Orçamentos do Espelho Mobile!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		
	}
	
	/**
	 * Passes the frame's connection on to both lookup lists so the vendor and route description
	 * queries run on it too.
	 */
	public void setConexao(Connection cn) {
		
		super.setConexao( cn );
		lcVend.setConexao( cn );
		lcRota.setConexao( cn );
		
	}

}
