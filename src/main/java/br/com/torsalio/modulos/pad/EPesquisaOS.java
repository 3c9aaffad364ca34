/*
 * Swing search screen that lists service orders matching a date span, value and code ranges,
 * status check boxes and optional client, staff, user, status and location codes, and lets the
 * user print, open or drill into the order on the selected row. The constructor first reads the
 * company's service-order type through prefs, then wires eleven read-only lookups, lays out the
 * filter header and defines a 31-column grid. carregaTabela turns the current filter state into
 * SQL text plus an ordered list of parameter bindings, fills the grid and keeps the result set in
 * the rs field; the graphic print later rewinds that same result set and hands it to the report. A
 * search runs on the Buscar button, on leaving several filter fields, and on changing the period
 * group or some of the status boxes, while a double click on a row opens that order.
 */
package br.com.torsalio.modulos.pad;

import erp.base.DLConsultaVenda;
import erp.base.ECliente;
import erp.base.EDetCli;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;
import erp.telas.EPrinterJob;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.acao.CheckBoxEvent;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupEvent;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * The class is itself the listener for every button, key, focus, radio and check-box event
 * registered in the constructor, so each handler tells the sources apart by comparing the event
 * source with the fields.
 */
public class EPesquisaOS extends EFilho implements ActionListener, KeyListener, FocusListener, RadioGroupListener, CheckBoxListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Column positions of the result grid. Each constant's ordinal is the index passed to
	 * setTamColuna, setValor and getValor, so the order here must match the order of the
	 * adicColuna calls in the constructor; both lists have 31 entries, and inserting a column in
	 * one without the other shifts every later cell.
	 */
	private enum EColTabOS {
		ITEM,
		CODOS,
		CODCLI,
		NOMECLI,
		DTOS,
		DATAFECHAM,
		DTVENCOS,
		NOMETECN,
		DESCSERVOS,
		VLRPRODOS,
		VLRDESCPROD,
		VLRTOTMAOOBROS,
		VLRDESCSERV,
		VLRLIQOS,
		STATUSOS,
		STATUSFIN,
		ENDCLI,
		NUMCLI,
		BAIRCLI,
		COMPLCLI,
		PONTOREF,
		CIDCLI,
		FONECLI,
		FAXCLI,
		CELCLI,
		OBSCLI,
		OBSOS,
		IDUSUINS,
		DTINS,
		IDUSUALT,
		DTALT
	
	}
	
	/**
	 * Filter header laid out with absolute coordinates through adic(x, y, width, height); the
	 * height of 240 leaves room for the lowest framed boxes, which start at y 165 and are 70 high,
	 * ending at 235.
	 */
	private JPanelPad pinCab = new JPanelPad(0, 240);
	private JPanelPad pnCli = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );  
	/**
	 * Result grid; its rows are rebuilt by each search and read back by index in the printing and
	 * row-opening methods.
	 */
	private Tabela tab = new Tabela();
	private JScrollPane spnTab = new JScrollPane( tab );
	/**
	 * Client code typed by the user; a value above zero adds the company, branch and client filter
	 * to the search.
	 */
	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0);
	private JTextFieldFK txtNomeCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0);  
	private JTextFieldPad txtCnpjCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 14, 0 );
	private JTextFieldPad txtInscCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );
	private JTextFieldPad txtCpfCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 11, 0 );
	private JTextFieldPad txtRgCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );
	private JTextFieldPad txtSSPCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );
	private JTextFieldPad txtEndCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtNumCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	private JTextFieldPad txtComplCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	private JTextFieldPad txtBairCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 40, 0 );
	private JTextFieldPad txtCepCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	private JTextFieldPad txtDDDCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
	private JTextFieldPad txtFoneCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 12, 0 );
	private JTextFieldPad txtRamalCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );
	private JTextFieldPad txtDDDFaxCli= new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
	private JTextFieldPad txtFaxCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 12, 0 );
	private JTextFieldPad txtEmailCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtDDDCelCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
	private JTextFieldPad txtCelCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	private JTextFieldPad txtCodComis = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8,0 );
	private JTextFieldFK txtNomeComis = new JTextFieldFK( JTextFieldPad.TP_STRING, 50,0 );
	private JTextFieldPad txtCodCaixa = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8,0 );
	private JTextFieldFK txtDescCaixa = new JTextFieldFK( JTextFieldPad.TP_STRING, 50,0 );
	private JTextFieldPad txtIdUsu = new JTextFieldPad( JTextFieldPad.TP_STRING, 8,0 );
	private JTextFieldFK txtNomeUsu = new JTextFieldFK( JTextFieldPad.TP_STRING, 50,0 );
	/**
	 * Status code picked through lcStatusOS; any non-blank text here adds a subquery that compares
	 * the order's most recent status entry with this code.
	 */
	private JTextFieldPad txtCodStatus = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 10, 0);
	private JTextFieldFK txtDescStatus = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);
	/**
	 * Bounds of the net-value range. The range is applied only when both are filled, and filling
	 * either one also drops the date span from the search.
	 */
	private JTextFieldPad txtValorMenor = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 12, 2);
	private JTextFieldPad txtValorMaior = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 12, 2);
	/**
	 * Bounds of the order-code range, with the same rules as the value range: both must be filled
	 * to apply, and either one alone already removes the date span.
	 */
	private JTextFieldPad txtCodOSMenor = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0);
	private JTextFieldPad txtCodOSMaior = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0);
	/**
	 * Plate filter; it is laid out and used only when the preferred order type is V.
	 */
	private JTextFieldPad txtPlacaVeic = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0);
	/**
	 * Required span bounds, both set to today in the constructor; they filter on the issue date or
	 * on the closing date depending on rgPeriodo.
	 */
	private JTextFieldPad txtDtIni = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtDtFim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	/**
	 * Country, state and municipality codes form a chain: the state lookup is restricted by the
	 * country code and the municipality lookup by the state acronym, and each non-blank code adds
	 * an equality filter on the matching column of the order's client.
	 */
	private JTextFieldPad txtCodPais = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescPais = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtSiglaUF = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
	private JTextFieldFK txtNomeUF = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );
	private JTextFieldPad txtCodMunic = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	private JTextFieldFK txtDescMunic = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtCodAtend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8,0 );
	private JTextFieldFK txtNomeAtend = new JTextFieldFK( JTextFieldPad.TP_STRING, 40,0 );
	private JTextFieldPad txtCodTecn = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8,0 );
	private JTextFieldFK txtNomeTecn = new JTextFieldFK( JTextFieldPad.TP_STRING, 40,0 );
	/**
	 * Model filter, laid out and used only when the preferred order type is A.
	 */
	private JTextFieldPad txtCodMod = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5,0);
	private JTextFieldFK txtDescMod = new JTextFieldFK( JTextFieldPad.TP_STRING, 80,0 );
	/**
	 * Order-status boxes: each checked box ('S') adds its codes to an IN list in carregaTabela,
	 * and Aberta contributes both '*' and 'OA'.
	 */
	private JCheckBoxPad cbStsOSAberta = new JCheckBoxPad("Aberta","S","N");
	private JCheckBoxPad cbStsOSFechada = new JCheckBoxPad("Fechada","S","N");
	private JCheckBoxPad cbStsOSCancelada = new JCheckBoxPad("Cancelada","S","N");
	private JCheckBoxPad cbStsOSSemSolucao = new JCheckBoxPad("Sem solução","S","N");
	private JCheckBoxPad cbStsOSGarantia = new JCheckBoxPad("Garantia","S","N");
	private JCheckBoxPad cbStsOSNaoAutor = new JCheckBoxPad("Não Autorizada","S","N");
	/**
	 * Financial-status boxes, turned into a second IN list on the order's financial status; Em
	 * Aberto contributes both the empty code and 'A'.
	 */
	private JCheckBoxPad cbStsFinPaga = new JCheckBoxPad("Paga","S","N");
	private JCheckBoxPad cbStsFinPagoParcial = new JCheckBoxPad("Pagto Parcial","S","N");
	private JCheckBoxPad cbStsFinEmAberto = new JCheckBoxPad("Em Aberto","S","N");
	private JCheckBoxPad cbStsFinCarteira = new JCheckBoxPad("Em Carteira","S","N");
	private JCheckBoxPad cbStsFinFaturada = new JCheckBoxPad("Faturada","S","N");
	private JCheckBoxPad cbStsFinAFaturar = new JCheckBoxPad("A Faturar","S","N");
	private JCheckBoxPad cbStsFinGarantia = new JCheckBoxPad("Garantia","S","N");
	private JCheckBoxPad cbStsFinCancelada = new JCheckBoxPad("Cancelada","S","N");
	private JCheckBoxPad cbStsFinPrejuizo = new JCheckBoxPad("Prejuízo","S","N");
	private JCheckBoxPad cbStsFinArquivada = new JCheckBoxPad("Arquivada","S","N");
	private JCheckBoxPad cbAgrupar = new JCheckBoxPad("Agrupar Ítens","S","N");
	/**
	 * Holds E to search by issue date (DTOS) or F to search by closing date (DATAFECHAM); F also
	 * switches the result order to closing date.
	 */
	private JRadioGroup<String, String> rgPeriodo;
	private JButton btBusca = new JButton("Buscar",Icone.novo("btPesquisa.gif"));
	private JButton btPrevimp = new JButton("Imprimir", Icone.novo("btPrevimp.gif"));
	private JButton btImprimirOS = new JButton("Imprimir OS", Icone.novo("btPrevimp.gif"));
	private JButton btCadCli = new JButton("Cliente", Icone.novo("btCliente.gif"));
	/**
	 * The one button without a caption; its action looks up the sale linked to the selected order
	 * and opens it in a consultation dialog.
	 */
	private JButton btConsVenda = new JButton( Icone.novo( "btSaida.gif" ) );
	private ListaCampos lcCli = new ListaCampos( this );
	private ListaCampos lcComis = new ListaCampos( this );
	private ListaCampos lcCaixa = new ListaCampos( this );
	private ListaCampos lcUsu = new ListaCampos( this );
	private ListaCampos lcStatusOS = new ListaCampos( this );
	private ListaCampos lcUF = new ListaCampos( this );
	private ListaCampos lcMunic = new ListaCampos( this );
	private ListaCampos lcPais = new ListaCampos( this );
	/**
	 * lcAtend and lcTecn both read the ATENDENTE table; their second constructor arguments match
	 * the AE and TR key-column suffixes that the search uses for the attendant and the technician
	 * of an order.
	 */
	private ListaCampos lcAtend = new ListaCampos( this, "AE" );
	private ListaCampos lcTecn = new ListaCampos( this, "TR" );
	private ListaCampos lcModelo = new ListaCampos( this );
	/**
	 * Statement and result of the latest search. They live in fields because the graphic print
	 * reuses rs after the grid is filled; both stay null until the first search runs.
	 */
	private PreparedStatement ps = null;
	private ResultSet rs = null;
	/**
	 * Text handed to the graphic report as its FILTROS parameter.
	 */
	private StringBuilder sFiltros = new StringBuilder();
	/**
	 * Caption of the searched span, emptied and rebuilt by each carregaTabela call and passed to
	 * the report as PERIODO.
	 */
	private StringBuilder sPeriodo = new StringBuilder();
	/**
	 * Order type read by prefs: A enables the model field, joins and filter, V the vehicle plate
	 * ones; any other value, including the empty string left when no preference row is found,
	 * enables neither.
	 */
	private String sTipoOS = "";
	
	/**
	 * Builds the whole screen; the call to prefs has to come before the header layout because that
	 * layout branches on sTipoOS.
	 */
	public EPesquisaOS() {

		super( false );
		setTitulo( "Pesquisa Ordens de Serviços" );		
		// Sizes the window from the main frame: 9 pixels off each dimension, then 11 more off the
		// width and 125 off the height, so a 1024 by 768 frame gives a window of 1004 by 634.
		Dimension size = Aplicativo.telaPrincipal.getSize();
		size.height -= 9;
		size.width -= 9;
		setAtribos( 0, 0, size.width-11, size.height-125 );
		
		// Runs before any layout so sTipoOS is known; it also falls back to the application
		// connection, because setConexao has not been called yet at this point.
		prefs();
		
		// Values and labels are parallel vectors: E pairs with Data de Emissão and F with Data
		// Fechamento, and E is preselected so a fresh screen searches by issue date.
		Vector<String> vVals = new Vector<String>();
		vVals.addElement("E");
		vVals.addElement("F");
		Vector<String> vLabs = new Vector<String>();
		vLabs.addElement("Data de Emissão");
		vLabs.addElement("Data Fechamento");
		rgPeriodo = new JRadioGroup<String, String>(1, 2, vLabs, vVals);
		rgPeriodo.setVlrString("E");
		
		txtDtIni.setRequerido(true);
		txtDtFim.setRequerido(true);
		
		// Read-only client lookup over CLIENTE keyed by CodCli; txtCodCli becomes its foreign-key
		// field, and the code typed there is the value the search later binds.
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_PK, null, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", ListaCampos.DB_SI, false));
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli","Nome do Cliente", ListaCampos.DB_SI, false) );
		txtNomeCli.setSize( 197, 20 );
		lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", ListaCampos.DB_SI, false));
		lcCli.add( new GuardaCampo( txtInscCli, "InscCli", "Insc.Estadual", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtCpfCli, "CpfCli", "CPF", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtRgCli, "RgCli", "RG", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtEndCli, "EndCli", "Logradouro", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtNumCli, "NumCli", "Núm.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtComplCli, "ComplCli","Complemento", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtBairCli, "BairCli", "Bairro", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCepCli, "CepCli","CEP", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli","DDD Fone", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli","Fone", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtRamalCli, "RamalCli", "Ramal", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDFaxCli, "DDDFaxCli","DDD Fax", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtFaxCli, "FaxCli","Fax", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtDDDCelCli, "DDDCelCli", "DDD Celular", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtCelCli, "CelCli", "Celular", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtEmailCli, "EmailCli","E-mail", ListaCampos.DB_SI, false ) );
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setNomeCampo( "CodCli" );
		txtCodCli.setFK( true );
		lcCli.setReadOnly( true );
		lcCli.montaSql( false, "CLIENTE", "VD" );

		// Lookups for commissioned seller, cash register and user follow the same pattern: a
		// primary-key field, one description field, and the code field marked as foreign key to
		// the read-only list.
		lcComis.add( new GuardaCampo( txtCodComis, "CodVend", "Cód.Comis.", ListaCampos.DB_PK, null, false ) );
		lcComis.add( new GuardaCampo( txtNomeComis, "NomeVend", "Nome do Comissionado", ListaCampos.DB_SI, null, false ) );
		txtCodComis.setTabelaExterna( lcComis );
		txtCodComis.setNomeCampo( "CodVend" );
		txtCodComis.setFK( true );
		lcComis.setReadOnly( true );
		lcComis.montaSql( false, "VENDEDOR", "VD" );
		
		lcCaixa.add( new GuardaCampo( txtCodCaixa, "CodCaixa", "Nº Caixa", ListaCampos.DB_PK, null, false ) );
		lcCaixa.add( new GuardaCampo( txtDescCaixa, "DescCaixa", "Descriçção do Caixa", ListaCampos.DB_SI, null, false ) );
		txtCodCaixa.setTabelaExterna( lcCaixa );
		txtCodCaixa.setNomeCampo( "CodCaixa" );
		txtCodCaixa.setFK( true );
		lcCaixa.setReadOnly( true );
		lcCaixa.montaSql( false, "CAIXA", "PV" );
	
		lcUsu.add( new GuardaCampo( txtIdUsu, "IDUsu", "id usu.", ListaCampos.DB_PK, null, false ) );
		lcUsu.add( new GuardaCampo( txtNomeUsu, "NomeUsu", "Nome do Usuário", ListaCampos.DB_SI, null, false ) );
		txtIdUsu.setTabelaExterna( lcUsu );
		txtIdUsu.setNomeCampo( "IDUsu" );
		txtIdUsu.setFK( true );
		lcUsu.setReadOnly( true );
		lcUsu.montaSql( false, "USUARIO", "SG" );

		// Status lookup over STATUSOS; its branch code is what the status subquery binds, next to
		// the company and the chosen code.
		lcStatusOS.add(new GuardaCampo(txtCodStatus, "CodStatus", "Cód.Status", ListaCampos.DB_PK, false));
		lcStatusOS.add(new GuardaCampo(txtDescStatus, "DescStatus", "Descriçção do Status", ListaCampos.DB_SI, false));
		lcStatusOS.montaSql(false, "STATUSOS", "VD");
		lcStatusOS.setReadOnly(true);
		lcStatusOS.setQueryCommit(false);
		txtCodStatus.setTabelaExterna(lcStatusOS);
		txtCodStatus.setFK(true);
		txtCodStatus.setNomeCampo("CodStatus");
		txtDescStatus.setSize(350, 20);

		// Country lookup; its code is also the dynamic restriction of the state lookup defined
		// further down.
		lcPais.setUsaME( false );
		lcPais.add( new GuardaCampo( txtCodPais, "CodPais", "Cód.País", ListaCampos.DB_PK, false ) );
		lcPais.add( new GuardaCampo( txtDescPais, "NomePais", "Nome", ListaCampos.DB_SI, false ) );
		lcPais.montaSql( false, "PAIS", "SG" );
		lcPais.setReadOnly( true );
		lcPais.setQueryCommit( false );
		lcPais.setReadOnly( true );
		txtCodPais.setTabelaExterna( lcPais );
		txtCodPais.setFK( true );
		txtCodPais.setNomeCampo( "CodPais" );
		
		lcMunic.setUsaME( false );
		lcMunic.add( new GuardaCampo( txtCodMunic, "CodMunic", "Município", ListaCampos.DB_PK, false ) );
		lcMunic.add( new GuardaCampo( txtDescMunic, "NomeMunic", "Nome Município", ListaCampos.DB_SI, false ) );
		// Ties the municipality list to the state typed in txtSiglaUF through the SIGLAUF = #S
		// condition, so the state should be chosen before a municipality.
		lcMunic.setDinWhereAdic( "SIGLAUF = #S", txtSiglaUF );
		lcMunic.montaSql( false, "MUNICIPIO", "SG" );
		lcMunic.setReadOnly( true );
		lcMunic.setQueryCommit( false );
		lcMunic.setReadOnly( true );
		txtCodMunic.setTabelaExterna( lcMunic );
		txtCodMunic.setFK( true );
		txtCodMunic.setNomeCampo( "CodMunic" );
		
		lcUF.setUsaME( false );
		lcUF.add( new GuardaCampo( txtSiglaUF, "SiglaUf", "Sigla", ListaCampos.DB_PK, false ) );
		lcUF.add( new GuardaCampo( txtNomeUF, "NomeUf", "Nome do Estado", ListaCampos.DB_SI, false ) );
		// Ties the state list to the country typed in txtCodPais in the same way, through the
		// CODPAIS = #S condition.
		lcUF.setDinWhereAdic( "CODPAIS = #S", txtCodPais );
		lcUF.montaSql( false, "UF", "SG" );
		lcUF.setReadOnly( true );
		lcUF.setQueryCommit( false );
		lcUF.setReadOnly( true );
		txtSiglaUF.setTabelaExterna( lcUF );
		txtSiglaUF.setFK( true );
		txtSiglaUF.setNomeCampo( "SiglaUF" );

		// Attendant lookup; txtNomeAtend is attached to the list as well so the name field follows
		// the selected attendant.
		lcAtend.add( new GuardaCampo( txtCodAtend, "CodAtend", "Cód.Atend.", ListaCampos.DB_PK, false ) );
		lcAtend.add( new GuardaCampo( txtNomeAtend, "NomeAtend", "Nome do Atendente", ListaCampos.DB_SI, false ) );
		txtCodAtend.setTabelaExterna( lcAtend );
		txtNomeAtend.setListaCampos( lcAtend );
		lcAtend.montaSql( false, "ATENDENTE", "AT" );
		lcAtend.setQueryCommit( false );
		lcAtend.setReadOnly( true );
		txtCodAtend.setNomeCampo( "CodAtend" );
		txtCodAtend.setFK( true );

		// Technician lookup on the same table and columns as the attendant lookup, but with its
		// own fields and list, so both can hold different people at once.
		lcTecn.add( new GuardaCampo( txtCodTecn, "CodAtend", "Cód.Tecn.", ListaCampos.DB_PK, false ) );
		lcTecn.add( new GuardaCampo( txtNomeTecn, "NomeAtend", "Nome do Técnico/Mecânico responsável", ListaCampos.DB_SI, false ) );
		txtCodTecn.setTabelaExterna( lcTecn );
		txtNomeTecn.setListaCampos( lcTecn );
		lcTecn.montaSql( false, "ATENDENTE", "AT" );
		lcTecn.setQueryCommit( false );
		lcTecn.setReadOnly( true );
		txtCodTecn.setNomeCampo( "CodAtend" );
		txtCodTecn.setFK( true );
	

		// Model lookup over MODELO; its code and branch are bound together with the company in the
		// type-A model filter.
		lcModelo.add(new GuardaCampo(txtCodMod, "CodMod", "Cód.Mod.", ListaCampos.DB_PK, false));
		lcModelo.add(new GuardaCampo(txtDescMod, "DescMod", "Descriçção do Modelo", ListaCampos.DB_SI, false));
		lcModelo.montaSql(false, "MODELO", "EQ");
		lcModelo.setReadOnly(true);
		lcModelo.setQueryCommit(false);
		txtCodMod.setTabelaExterna(lcModelo);
		txtCodMod.setNomeCampo("CodMod");
		txtCodMod.setFK(true);

		// The filter header sits above the scrolling grid inside the center panel, and pnRod takes
		// the bottom edge of the window.
		Container c = getTela();
		c.add(pnRod,BorderLayout.SOUTH);
		c.add(pnCli,BorderLayout.CENTER);
		
		pnCli.add(pinCab, BorderLayout.NORTH);
		pnCli.add(spnTab,BorderLayout.CENTER);
		
		adicBotaoSair();
		
// Montagem dos paineis

		JLabel periodo = new JLabel("Período", SwingConstants.CENTER);
		periodo.setOpaque(true);
		JLabel borda = new JLabel();
		borda.setBorder(BorderFactory.createEtchedBorder());
		pinCab.adic(periodo, 20, 0, 60, 20);
		pinCab.adic(borda, 7, 10, 266, 45);
		pinCab.adic(txtDtIni, 20, 25, 100, 20);
		pinCab.adic(new JLabel("até", SwingConstants.CENTER), 120, 25, 40, 20);
		pinCab.adic(txtDtFim, 160, 25, 100, 20);
		pinCab.adic(new JLabel("Pesquisar por", SwingConstants.CENTER), 17, 55, 100, 20);
		pinCab.adic(rgPeriodo, 7, 75, 266, 30);
		JLabel valores = new JLabel("Valores entre", SwingConstants.CENTER);
		valores.setOpaque(true);
		JLabel borda1 = new JLabel();
		borda1.setBorder(BorderFactory.createEtchedBorder());
		pinCab.adic(valores, 20, 105, 100, 20);
		pinCab.adic(borda1, 7, 115, 266, 35);
		pinCab.adic(txtValorMenor, 20, 123, 100, 20);
		pinCab.adic(new JLabel("até", SwingConstants.CENTER), 120, 123, 40, 20);
		pinCab.adic(txtValorMaior, 160, 123, 100, 20);
		JLabel statusOS = new JLabel("Status OS",SwingConstants.CENTER);
		statusOS.setOpaque(true);
		JLabel borda2 = new JLabel();
		borda2.setBorder(BorderFactory.createEtchedBorder());
		pinCab.adic(statusOS, 15, 155, 60, 18);
		pinCab.adic(borda2, 7, 165, 266, 70);
		pinCab.adic(cbStsOSAberta, 25, 170, 100, 20);
		pinCab.adic(cbStsOSCancelada, 140, 170, 100, 20);
		pinCab.adic(cbStsOSFechada, 25, 190, 120, 20);
		pinCab.adic(cbStsOSSemSolucao, 140, 190, 100, 20);
		pinCab.adic(cbStsOSGarantia, 25, 210, 120, 20);
		pinCab.adic(cbStsOSNaoAutor, 140, 210, 120, 20);
		JLabel codigos = new JLabel("Códigos OS entre",SwingConstants.CENTER);
		codigos.setOpaque(true);
		JLabel borda3 = new JLabel();
		borda3.setBorder(BorderFactory.createEtchedBorder());
		pinCab.adic(codigos, 294, 0, 110, 20);
		pinCab.adic(borda3, 280, 10, 300, 35);
		pinCab.adic(txtCodOSMenor, 294, 18, 100, 20);
		pinCab.adic(new JLabel("até", SwingConstants.CENTER), 394, 18, 40, 20);
		pinCab.adic(txtCodOSMaior, 434, 18, 100, 20);

		// Only one of the model or plate blocks is laid out, following sTipoOS; with any other
		// type the space between y 40 and y 78 of that column stays empty.
		if(sTipoOS.equals("A")){
			pinCab.adic(new JLabel("Cód.Mod."), 280, 40, 77, 20);
			pinCab.adic(txtCodMod, 280, 59, 77, 20);
			pinCab.adic(new JLabel("Descriçção do Modelo"),360, 40, 220, 20);
			pinCab.adic(txtDescMod, 360, 59, 220, 20);
		}
		else if(sTipoOS.equals("V")){
			pinCab.adic(new JLabel("Placa Veículo"), 280, 40, 110, 20);
			pinCab.adic(txtPlacaVeic, 280, 59, 110, 20);
		}
		pinCab.adic(new JLabel("Cód.Cliente"), 280, 78, 77, 20);
		pinCab.adic(txtCodCli, 280, 97, 77, 20);
		pinCab.adic(new JLabel("Razão Social do Cliente"), 360, 78, 220, 20);
		pinCab.adic(txtRazCli, 360, 97, 220, 20);
		pinCab.adic(new JLabel("Cod.Status"), 280, 116, 77, 20);
		pinCab.adic(txtCodStatus, 280, 135, 77, 20);
		pinCab.adic(new JLabel("Descriçção do Status"), 360, 116, 220, 20);
		pinCab.adic(txtDescStatus, 360, 135, 220, 20);
		JLabel statusFin = new JLabel("Status Financeiro", SwingConstants.CENTER);
		statusFin.setOpaque(true);
		JLabel borda4 = new JLabel();
		borda4.setBorder(BorderFactory.createEtchedBorder());
		pinCab.adic(statusFin, 288, 155, 110, 18);
		pinCab.adic(borda4, 280, 165, 300, 70); // Largura 300
		pinCab.adic(cbStsFinEmAberto, 288, 170, 95, 20);
		pinCab.adic(cbStsFinPaga, 383, 170, 95, 20);
		pinCab.adic(cbStsFinPagoParcial, 478, 170, 95, 20);
		pinCab.adic(cbStsFinFaturada, 288, 185, 95, 20);
		pinCab.adic(cbStsFinCarteira, 383, 185, 95, 20);
		pinCab.adic(cbStsFinAFaturar, 478, 185, 95, 20);
		pinCab.adic(cbStsFinGarantia, 288, 200, 95, 20);
		pinCab.adic(cbStsFinPrejuizo, 383, 200, 95, 20);
		pinCab.adic(cbStsFinArquivada, 478, 200, 95, 20);
		pinCab.adic(new JLabel("Cód.Atend."), 590, 0, 77, 20);
		pinCab.adic(txtCodAtend, 590, 19, 77, 20);
		pinCab.adic(new JLabel("Nome do Atendente"), 670, 0, 220, 20);
		pinCab.adic(txtNomeAtend, 670, 19, 220, 20);
		pinCab.adic(new JLabel("Cód.Tecn."), 590, 40, 77, 20);
		pinCab.adic(txtCodTecn, 590, 59, 77, 20);
		pinCab.adic(new JLabel("Nome do Técnico/Mecânico"), 670, 40, 220, 20);
		pinCab.adic(txtNomeTecn, 670, 59, 220, 20);
		pinCab.adic(new JLabel("Cód.Comis."), 590, 78, 77, 20);
		pinCab.adic(txtCodComis, 590, 97, 77, 20);
		pinCab.adic(new JLabel("Nome do Comissionado"), 670, 78, 220, 20);
		pinCab.adic(txtNomeComis, 670, 97, 220, 20);
		pinCab.adic(new JLabel("ID.Usuário"), 590, 116, 77, 20);
		pinCab.adic(txtIdUsu, 590, 135, 77, 20);
		pinCab.adic(new JLabel("Nome do Usuário"), 670, 116, 220, 20);
		pinCab.adic(txtNomeUsu, 670, 135, 220, 20);
		pinCab.adic(btBusca, 590, 170, 145, 30);
		pinCab.adic(btPrevimp, 747, 170, 145, 30);
		pinCab.adic(btImprimirOS, 590, 200, 145, 30);
		pinCab.adic(btCadCli, 747, 200, 145, 30);

		// Both bounds default to today, so an immediate search lists only orders issued today.
		txtDtIni.setVlrDate( new Date() );
		txtDtFim.setVlrDate( new Date() );

		// Column captions, added in EColTabOS order; the two Usuário columns are the inserting
		// user and the last altering user.
		tab.adicColuna("Ítem");
		tab.adicColuna("Cód.OS");
		tab.adicColuna("Cód.Cliente");
		tab.adicColuna("Razão Social do Cliente");
		tab.adicColuna("Dt.Abertura");
		tab.adicColuna("Dt.Fechamento");
		tab.adicColuna("Dt.Entrega");
		tab.adicColuna("Nome do Técnico");
		tab.adicColuna("Descrição do Serviço");
		tab.adicColuna("Vlr.Produtos");
		tab.adicColuna("V.Desc.Prod.");
		tab.adicColuna("Vlr.Serviços");
		tab.adicColuna("V.Desc.Serv.");
		tab.adicColuna("Vlr.Liquido");
		tab.adicColuna("Status OS");
		tab.adicColuna("Status Fin.");
		tab.adicColuna("Endereço");
		tab.adicColuna("Número");
		tab.adicColuna("Bairro");
		tab.adicColuna("Complemento");
		tab.adicColuna("Ponto Ref.");
		tab.adicColuna("Cidade");
		tab.adicColuna("Fone 1");
		tab.adicColuna("Fone 2");
		tab.adicColuna("Celular");
		tab.adicColuna("Observações do Cliente");
		tab.adicColuna("Observações da OS");
		tab.adicColuna("Usuário");
		tab.adicColuna("Dt.Ins.");
		tab.adicColuna("Usuário");
		tab.adicColuna("Dt.Alt.");

		// Widths are set by enum ordinal, so they follow the columns even if captions are renamed.
		tab.setTamColuna(40, EColTabOS.ITEM.ordinal());
		tab.setTamColuna(65, EColTabOS.CODOS.ordinal());
		tab.setTamColuna(80, EColTabOS.CODCLI.ordinal());
		tab.setTamColuna(250, EColTabOS.NOMECLI.ordinal());
		tab.setTamColuna(80, EColTabOS.DTOS.ordinal());
		tab.setTamColuna(80, EColTabOS.DATAFECHAM.ordinal());
		tab.setTamColuna(80, EColTabOS.DTVENCOS.ordinal());
		tab.setTamColuna(160, EColTabOS.NOMETECN.ordinal());
		tab.setTamColuna(250, EColTabOS.DESCSERVOS.ordinal());
		tab.setTamColuna(80, EColTabOS.VLRPRODOS.ordinal());
		tab.setTamColuna(85, EColTabOS.VLRDESCPROD.ordinal());
		tab.setTamColuna(80, EColTabOS.VLRTOTMAOOBROS.ordinal());
		tab.setTamColuna(80, EColTabOS.VLRDESCSERV.ordinal());
		tab.setTamColuna(80, EColTabOS.VLRLIQOS.ordinal());
		tab.setTamColuna(80, EColTabOS.STATUSOS.ordinal());
		tab.setTamColuna(85, EColTabOS.STATUSFIN.ordinal());
		tab.setTamColuna(250, EColTabOS.ENDCLI.ordinal());
		tab.setTamColuna(60, EColTabOS.NUMCLI.ordinal());
		tab.setTamColuna(130, EColTabOS.BAIRCLI.ordinal());
		tab.setTamColuna(160, EColTabOS.COMPLCLI.ordinal());
		tab.setTamColuna(160, EColTabOS.PONTOREF.ordinal());
		tab.setTamColuna(150, EColTabOS.CIDCLI.ordinal());
		tab.setTamColuna(90, EColTabOS.FONECLI.ordinal());
		tab.setTamColuna(90, EColTabOS.FAXCLI.ordinal());
		tab.setTamColuna(90, EColTabOS.CELCLI.ordinal());
		tab.setTamColuna(300, EColTabOS.OBSCLI.ordinal());
		tab.setTamColuna(300, EColTabOS.OBSOS.ordinal());
		tab.setTamColuna(80, EColTabOS.IDUSUINS.ordinal());
		tab.setTamColuna(80, EColTabOS.DTINS.ordinal());
		tab.setTamColuna(80, EColTabOS.IDUSUALT.ordinal());
		tab.setTamColuna(80, EColTabOS.DTALT.ordinal());
		
		// A double click on the grid opens the clicked order in the service-order screen.
		tab.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				if ( mevt.getSource()==tab && mevt.getClickCount() == 2 ) {
					abrirOS();		
				}
			}
		} );

		// Changing these boxes or the period group reruns the search at once; the Garantia, Não
		// Autorizada, A Faturar, financial Garantia and Arquivada boxes have no listener and are
		// only read at the next search.
		rgPeriodo.addRadioGroupListener(this);
		cbStsOSAberta.addCheckBoxListener(this);
		cbStsOSCancelada.addCheckBoxListener(this);
		cbStsOSFechada.addCheckBoxListener(this);
		cbStsOSSemSolucao.addCheckBoxListener(this);
		cbStsFinEmAberto.addCheckBoxListener(this);
		cbStsFinPaga.addCheckBoxListener(this);
		cbStsFinPagoParcial.addCheckBoxListener(this);
		cbStsFinFaturada.addCheckBoxListener(this);
		cbStsFinCarteira.addCheckBoxListener(this);
		cbStsFinPrejuizo.addCheckBoxListener(this);
		// Leaving these fields calls focusLost, which reruns the search for the end date, the
		// staff and client codes, and the upper bounds of the ranges.
		txtDtIni.addFocusListener(this);
		txtDtFim.addFocusListener(this);
		txtCodCli.addFocusListener(this);
		txtCodAtend.addFocusListener(this);
		txtCodTecn.addFocusListener(this);
		txtCodComis.addFocusListener(this);
		txtIdUsu.addFocusListener(this);
		txtValorMenor.addFocusListener(this);
		txtValorMaior.addFocusListener(this);
		txtCodOSMenor.addFocusListener(this);
		txtCodOSMaior.addFocusListener(this);
		// Every button reports to actionPerformed, which dispatches on the event source.
		btBusca.addActionListener(this);
		btPrevimp.addActionListener(this);
		btImprimirOS.addActionListener(this);
		btConsVenda.addActionListener(this);
		btCadCli.addActionListener(this);
		btConsVenda.setToolTipText("Busca Ordem de Serviço.");
		// Enter in these fields is handled by keyPressed, which moves focus along a fixed chain
		// towards the Buscar button.
		txtDtFim.addKeyListener(this);
		txtValorMaior.addKeyListener(this);
		txtValorMenor.addKeyListener(this);
		txtCodOSMaior.addKeyListener(this);
		txtCodOSMenor.addKeyListener(this);
		txtCodCli.addKeyListener(this);
		txtCodStatus.addKeyListener(this);
		txtCodAtend.addKeyListener(this);
		txtCodTecn.addKeyListener(this);
		txtCodComis.addKeyListener(this);
		txtIdUsu.addKeyListener(this);
		txtCodPais.addKeyListener(this);
		txtSiglaUF.addKeyListener(this);
		txtCodMunic.addKeyListener(this);
		btBusca.addKeyListener(this);
	}

	/**
	 * Builds the filter SQL from the current screen state, binds its parameters in the same order
	 * the placeholders were appended, and refills the grid, keeping the result set in the rs field
	 * for printing. Errors from preparing or running the query are shown through mensagemErro and
	 * leave the grid as it was.
	 */
	private void carregaTabela() {
		
		StringBuilder sSQL = new StringBuilder();	
		StringBuilder where = new StringBuilder();
		StringBuilder statusOS = new StringBuilder();
		StringBuilder statusFin = new StringBuilder();
		StringBuilder sItens = new StringBuilder();
		Date dIni = new Date();
		String sStatusOS = "";
		String sStatusFin = "";
		boolean bUsaOr = false;
		boolean bUsaWhere = false;
		// Each flag decides both whether a condition is appended and whether its parameters are
		// bound, so the text and the bindings stay aligned; numeric codes count only when above
		// zero, text codes whenever they are non-blank.
		boolean modelo = txtCodMod.getVlrInteger().intValue()  > 0;
		boolean placa = txtPlacaVeic.getVlrString().trim().length()  > 0;
		boolean cliente = txtCodCli.getVlrInteger().intValue()  > 0;
		boolean comissionado = txtCodComis.getVlrInteger().intValue()  > 0;
		boolean atendente = txtCodAtend.getVlrInteger().intValue()  > 0;
		boolean tecnico = txtCodTecn.getVlrInteger().intValue()  > 0;
		boolean caixa = txtCodCaixa.getVlrInteger().intValue()  > 0;
		boolean usuario = txtIdUsu.getVlrString().trim().length()  > 0;
		boolean codstatus = txtCodStatus.getVlrString().trim().length() > 0;
		boolean codpais = txtCodPais.getVlrString().trim().length()  > 0;
		boolean siglauf = txtSiglaUF.getVlrString().trim().length()  > 0;
		boolean codmunic = txtCodMunic.getVlrString().trim().length()  > 0;
		
		// Emptied first so repeated searches do not stack one period caption after another.
		sPeriodo.delete( 0, sPeriodo.length() );
		
		if ( rgPeriodo.getVlrString().equals("E") ) {
			sPeriodo.append( "Período de Emissão: "+txtDtIni.getVlrString()+" Até: "+txtDtFim.getVlrString()+"  " );
		} else if ( rgPeriodo.getVlrString().equals("F") ) {
			sPeriodo.append( "Período de Fechamento: "+txtDtIni.getVlrString()+" Até: "+txtDtFim.getVlrString()+"  " );
		}
		
		// The date span applies only when all four range fields are empty; for example, entering
		// just a code range of 100 to 200 lists those orders whatever their dates are.
		if (txtValorMenor.getVlrString().equals("") && txtValorMaior.getVlrString().equals("")
				&& txtCodOSMenor.getVlrString().equals("") && txtCodOSMaior.getVlrString().equals("")) {
			where.append( " AND " );
			where.append("F".equals(rgPeriodo.getVlrString()) ? "DATAFECHAM " : "DTOS ");
			where.append("BETWEEN ? AND ? ");
		}	
		// Needs both bounds; with only one filled, neither this range nor the date span is
		// applied. The values go into the SQL text as literals rather than as bound parameters, so
		// they add no bindings.
		if (!txtValorMenor.getVlrString().equals("") && !txtValorMaior.getVlrString().equals("")){
			where.append(" AND O.VLRLIQOS >= " + txtValorMenor.getVlrBigDecimal());
			where.append(" AND O.VLRLIQOS <= " + txtValorMaior.getVlrBigDecimal());
		}
		// The code bounds are read as BigDecimal and written as literals, with the same
		// both-or-nothing rule as the value range.
		if (!txtCodOSMenor.getVlrString().equals("") && !txtCodOSMaior.getVlrString().equals("")){
			where.append(" AND O.CODOS >= " + txtCodOSMenor.getVlrBigDecimal());
			where.append(" AND O.CODOS <= " + txtCodOSMaior.getVlrBigDecimal());
		}
		// Each later status code is prefixed with a comma only when the list is already non-empty;
		// checking Aberta and Fechada, for instance, yields '*','OA','OF'.
		if ("S".equals(cbStsOSAberta.getVlrString())) {
				statusOS.append("'*','OA'");
		}
		if ("S".equals(cbStsOSCancelada.getVlrString())) {		
				if(statusOS.length()>0)statusOS.append(",");
				statusOS.append("'CA'");
		}		
		if ("S".equals(cbStsOSGarantia.getVlrString())) {		
			if(statusOS.length()>0)statusOS.append(",");
			statusOS.append("'GA'");
	    }
		if ("S".equals(cbStsOSFechada.getVlrString())) {		
			if(statusOS.length()>0)statusOS.append(",");
			statusOS.append("'OF'");
	    }
		if ("S".equals(cbStsOSSemSolucao.getVlrString())) {		
			if(statusOS.length()>0)statusOS.append(",");
			statusOS.append("'SS'");
	    }
		if ("S".equals(cbStsOSNaoAutor.getVlrString())) {		
			if(statusOS.length()>0)statusOS.append(",");
			statusOS.append("'NA'");
	    }
		// Em Aberto matches both the empty code and 'A'; a null financial status also becomes 'A'
		// through the COALESCE in the condition below.
		if ("S".equals(cbStsFinEmAberto.getVlrString())) {
			statusFin.append("'','A'");
		}
		if ("S".equals(cbStsFinFaturada.getVlrString())) {		
			if(statusFin.length()>0)statusFin.append(",");
			statusFin.append("'F'");
		}
		if ("S".equals(cbStsFinCarteira.getVlrString())) {		
			if(statusFin.length()>0)statusFin.append(",");
			statusFin.append("'C'");
		}
		if ("S".equals(cbStsFinPaga.getVlrString())) {		
			if(statusFin.length()>0)statusFin.append(",");
			statusFin.append("'P'");
		}
		if ("S".equals(cbStsFinPagoParcial.getVlrString())) {		
			if(statusFin.length()>0)statusFin.append(",");
			statusFin.append("'I'");
		}
		if ("S".equals(cbStsFinAFaturar.getVlrString())) {		
			if(statusFin.length()>0)statusFin.append(",");
			statusFin.append("'B'");
		}
		if ("S".equals(cbStsFinGarantia.getVlrString())) {		
			if(statusFin.length()>0)statusFin.append(",");
			statusFin.append("'G'");
		}
		if ("S".equals(cbStsFinPrejuizo.getVlrString())) {		
			if(statusFin.length()>0)statusFin.append(",");
			statusFin.append("'E'");
		}
		if ("S".equals(cbStsFinArquivada.getVlrString())) {		
			if(statusFin.length()>0)statusFin.append(",");
			statusFin.append("'D'");
		}
		
		// A null order status is treated as 'OA', so such orders match only when Aberta is
		// checked; with no box checked in a group, no status condition is added at all and every
		// status passes.
		if (statusOS.length() > 0) {
			where.append( " AND COALESCE(O.STATUSOS,'OA') IN("+ statusOS.toString() + ") ");
		}
		
		if (statusFin.length() > 0){
			where.append( " AND COALESCE(O.STATUSFIN,'A') IN("+ statusFin.toString() + ") ");
		}
		// The model filter is added only for type A, and only then are the OA columns joined; its
		// placeholders are model code, branch and company, bound later in that order.
		if(sTipoOS.equals("A")) {
		    if (modelo) {
			    where.append( " AND OA.CODMOD = ? AND OA.CODFILIALMO=? AND OA.CODEMPMO=? ");
		    }
		}else if(sTipoOS.equals("V")){
			// Null-safe comparison between the order's plate and the typed plate; the OV alias
			// exists only in type V, which is why the same sTipoOS test guards it.
			if(placa){
				where.append(" AND OV.PLACAVEICOS IS NOT DISTINCT FROM ? "); 
			}
		}
		// Each code filter takes company, branch and code placeholders in that order, matching the
		// three binds in the corresponding block below.
		if (cliente) {
		    where.append( " AND O.CODEMPCL=? AND O.CODFILIALCL=? AND O.CODCLI=? " );
		}		
		if (comissionado) {
		    where.append( " AND O.CODEMPVD=? AND O.CODFILIALVD=? AND O.CODVEND=? ");
		}
		if (atendente) {
		    where.append( " AND O.CODEMPAE=? AND O.CODFILIALAE=? AND O.CODATEND=? " );
		}
		if (tecnico) {
		    where.append( " AND O.CODEMPTR=? AND O.CODFILIALTR=? AND O.CODTECN=? " );
		}
		// The inserting user is compared as text, with the value bound exactly as typed in
		// txtIdUsu.
		if (usuario) {
		    where.append( " AND O.IDUSUINS=? " );
		}
		// Compares the order's most recent status entry, ordered by date and then time descending,
		// with the chosen status. The placeholders here are branch first, then company, then
		// status code, unlike the company-first order of the other filters, and the binds follow
		// this order.
		if(codstatus){
			where.append(" AND (SELECT FIRST 1 S.CODSTATUS ");
			where.append("FROM VDOSSTATUS S ");
			where.append("WHERE S.CODOS=O.CODOS AND S.CODFILIAL=O.CODFILIAL AND S.CODEMP=O.CODEMP ");
			where.append("AND S.CODFILIALST=? AND S.CODEMPST=?");
			where.append("ORDER BY S.DATASTATUS DESC, S.HORASTATUS DESC ) = ? ");	
		}
		// Country, state and municipality each compare a client column with one placeholder, bound
		// in the same order below.
		if(codpais) {
			where.append("AND CL.CODPAIS=?"+ " ");
		}
		if(siglauf) {
			where.append("AND CL.SIGLAUF=?"+ " ");
		}
		if(codmunic) {
			where.append("AND CL.CODMUNIC=?"+ " ");
		}


		
		// Nulls become 0 in the amounts and the open defaults in the statuses; VLRLIQPROD and
		// VLRLIQSERV are gross minus discount, so products of 150 with a discount of 20 give 130.
		sSQL.append( "SELECT COALESCE(O.STATUSOS,'OA') STATUSOS, COALESCE(O.STATUSFIN,'A') STATUSFIN, O.CODOS, O.DTOS, O.DTVENCOS, " );
		sSQL.append( "O.DATAFECHAM, O.DTVENCOS, O.CODATEND, O.CODCLI, O.DESCSERVOS, O.OBSOS, O.IDUSUINS, O.DTINS, O.IDUSUALT, O.DTALT, " );
		sSQL.append( "O.VLRLIQOS, COALESCE(O.VLRPRODOS,0) VLRPRODOS, COALESCE(O.VLRTOTMAOOBROS,0) VLRTOTMAOOBROS, " );
		sSQL.append( "COALESCE(O.VLRDESCPROD,0) VLRDESCPROD, COALESCE(O.VLRDESCSERV,0) VLRDESCSERV, " );
		sSQL.append( "COALESCE(O.VLRPRODOS,0) - COALESCE(O.VLRDESCPROD,0) VLRLIQPROD, COALESCE(O.VLRTOTMAOOBROS,0) - COALESCE(O.VLRDESCSERV,0) VLRLIQSERV, " );
   		sSQL.append( "CL.RAZCLI, CL.NOMECLI, CL.FONECLI, CL.ENDCLI, CL.NUMCLI, CL.CELCLI, CL.BAIRCLI, CL.CIDCLI, " );
		sSQL.append( "COALESCE(CL.DDDCLI,'') AS DDDCLI, COALESCE(CL.DDDFAXCLI,'') AS DDDFAXCLI, CL.FAXCLI, " );
		sSQL.append( "COALESCE(CL.DDDCELCLI,'') AS DDDCELCLI, CL.CELCLI, CL.PONTOREF, CL.COMPLCLI, CL.OBSCLI, " );
		// STATUS is the description of the linked status with the highest code, or 'SEM STATUS'
		// when the order has no status entry.
		sSQL.append( "COALESCE((SELECT FIRST 1 SO.DESCSTATUS FROM VDSTATUSOS SO ");
		sSQL.append( "INNER JOIN VDOSSTATUS OS ON SO.CODEMP=OS.CODEMPST AND SO.CODFILIAL=OS.CODFILIALST AND SO.CODSTATUS=OS.CODSTATUS ");
		sSQL.append( "WHERE OS.CODEMP=O.CODEMP AND OS.CODFILIAL=O.CODFILIAL AND OS.CODOS=O.CODOS ORDER BY SO.CODSTATUS DESC)" );
		sSQL.append( ", 'SEM STATUS') AS STATUS, " );
		sSQL.append( "A.NOMEATEND, " );
		sSQL.append( "T.NOMEATEND NOMETECN, "  );
		sSQL.append( "PG.DESCPLANOPAG "  );	
		sSQL.append( "FROM VDORDSERVICO O " );
		// Client and payment plan are inner joins, so an order without a matching client or plan
		// is left out of the result; attendant and technician are outer joins and may come back
		// null.
		sSQL.append( "INNER JOIN VDCLIENTE CL ON ( CL.CODCLI=O.CODCLI AND CL.CODFILIAL=O.CODFILIALCL AND CL.CODEMP=O.CODEMPCL ) " );
		sSQL.append( "INNER JOIN FNPLANOPAG PG ON ( PG.CODPLANOPAG=O.CODPLANOPAG AND PG.CODFILIAL=O.CODFILIALPG AND PG.CODEMP=O.CODEMPPG ) " );
		sSQL.append( "LEFT JOIN ATATENDENTE A ON ( A.CODEMP=O.CODEMPAE AND A.CODFILIAL=O.CODFILIALAE AND A.CODATEND=O.CODATEND ) " );
		sSQL.append( "LEFT JOIN ATATENDENTE T ON ( T.CODEMP=O.CODEMPTR AND T.CODFILIAL=O.CODFILIALTR AND T.CODATEND=O.CODTECN ) ");
		
        // These joins exist only for the preferred type, which is why the model and plate
        // conditions above are guarded by the same sTipoOS test.
        if(sTipoOS.equals("A")) {						
        	sSQL.append( "LEFT JOIN VDORDSERVICOAPAR OA ON (OA.CODOS=O.CODOS AND OA.CODFILIAL=O.CODFILIAL AND OA.CODEMP=O.CODEMP) ");
        	sSQL.append( "LEFT JOIN EQAPARELHO AP ON (AP.CODAPAR=OA.CODAPAR AND AP.CODFILIAL=OA.CODFILIALAP AND AP.CODEMP=OA.CODEMPAP) ");
        	sSQL.append( "LEFT JOIN EQMARCA M ON (M.CODMARCA=OA.CODMARCA AND M.CODFILIAL=OA.CODFILIALMC AND M.CODEMP=OA.CODEMPMC) ");     		
        	sSQL.append( "LEFT JOIN EQMODELO MD ON (MD.CODMOD=OA.CODMOD AND MD.CODFILIAL=OA.CODFILIALMO AND MD.CODEMP=OA.CODEMPMO) ");
        }
        else if(sTipoOS.equals("V")) {
        	sSQL.append( "LEFT JOIN VDORDSERVICOVEIC OV ON (OV.CODOS=O.CODOS AND OV.CODFILIAL=O.CODFILIAL AND OV.CODEMP=O.CODEMP) ");
        	sSQL.append( "LEFT JOIN VDVEICULO V ON (V.CODVEIC=OV.CODVEIC AND V.CODFILIAL=OV.CODFILIALVE AND V.CODEMP=OV.CODEMPVE) ");
        	sSQL.append( "LEFT JOIN EQMARCA MV ON (MV.CODMARCA=V.CODMARCA AND MV.CODFILIAL=V.CODFILIALMC AND MV.CODEMP=V.CODEMPMC) ");
        }
	    // Company and branch always fill parameters 1 and 2; every optional bind follows them in
	    // the order the conditions were appended.
	    sSQL.append( "WHERE O.CODEMP=? AND O.CODFILIAL=? " );
	    sSQL.append(where);
		// Closing-date searches are ordered by closing date, every other search by order code.
		if("F".equals(rgPeriodo.getVlrString())){
			sSQL.append("ORDER BY O.DATAFECHAM");
		}
		else{	
			sSQL.append("ORDER BY O.CODOS");
		}		
		try {			
			// Scroll-insensitive so imprimirGrafico can call beforeFirst on this same result set
			// after the grid loop has moved the cursor past the last row.
			ps = con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);	
			int param = 1;	
			ps.setInt( param++, Aplicativo.iCodEmp);
			ps.setInt( param++, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			// Same test as the date clause above; the two must stay identical, or the number of
			// bindings no longer matches the number of placeholders.
			if (txtValorMenor.getVlrString().equals("") && txtValorMaior.getVlrString().equals("")
				&& txtCodOSMenor.getVlrString().equals("") && txtCodOSMaior.getVlrString().equals("")) {
				ps.setDate( param++, Funcoes.dateToSQLDate( txtDtIni.getVlrDate() ) );
				ps.setDate( param++, Funcoes.dateToSQLDate( txtDtFim.getVlrDate() ) );
			}		
			if(sTipoOS.equals("A")) {
			    if (modelo) {
				    ps.setInt( param++, txtCodMod.getVlrInteger() );
				    ps.setInt( param++, lcModelo.getCodFilial());
				    ps.setInt( param++, Aplicativo.iCodEmp );
			    }
			}
			else if(sTipoOS.equals("V")) {
				if(placa){
					ps.setString(param++,txtPlacaVeic.getVlrString());  
				}
			}
			if (cliente) {
	            ps.setInt( param++, Aplicativo.iCodEmp );
	            ps.setInt( param++, lcCli.getCodFilial());
	            ps.setInt( param++, txtCodCli.getVlrInteger() );
			}			
		    if (comissionado) {
		    	ps.setInt( param++, Aplicativo.iCodEmp );
			    ps.setInt( param++, lcComis.getCodFilial());  
		        ps.setInt( param++, txtCodComis.getVlrInteger() );
		    }
		    if (atendente) {
		    	ps.setInt( param++, Aplicativo.iCodEmp );
			    ps.setInt( param++, lcAtend.getCodFilial());  
		        ps.setInt( param++, txtCodAtend.getVlrInteger() );
		    }
		    if (tecnico) {
		    	ps.setInt( param++, Aplicativo.iCodEmp );
			    ps.setInt( param++, lcTecn.getCodFilial());  
		        ps.setInt( param++, txtCodTecn.getVlrInteger() );
		    }
		    if (usuario) {
		        ps.setString( param++, txtIdUsu.getVlrString() );
		    }
		    if (codstatus) {
		    	ps.setInt(param++, lcStatusOS.getCodFilial());
		    	ps.setInt( param++, Aplicativo.iCodEmp);
				ps.setInt(param++, txtCodStatus.getVlrInteger() );	
		    }  	
		    if(codpais) {
				  ps.setInt(param++,txtCodPais.getVlrInteger());
			}
			if(siglauf) {
				  ps.setString(param++,txtSiglaUF.getVlrString());
			}
			if(codmunic) {
				  ps.setString(param++,txtCodMunic.getVlrString());
			}
			rs = ps.executeQuery();

			// iLin is the zero-based grid row being filled and iItem the one-based sequence number
			// shown in the first column.
			int iLin = 0;
			// Cleared only after the query has succeeded, so a failing query leaves the previous
			// rows on screen.
			tab.limpa();
			// Preenche a tabela com as ordens de serviço encontradas
			int iItem = 1;
			while( rs.next() ) {
				tab.adicLinha();
				
				// Stored codes become padded labels; the query already turned null statuses into
				// 'OA' and 'A'.
				sStatusOS = getStatusOS(rs.getString( "STATUSOS" ));
				sStatusFin = getStatusFin(rs.getString( "STATUSFIN" ));
				
				tab.setValor( String.valueOf( iItem++ ), iLin, EColTabOS.ITEM.ordinal());
				tab.setValor( rs.getInt( "CODOS" ),  iLin, EColTabOS.CODOS.ordinal() );
				tab.setValor( rs.getInt( "CODCLI" ), iLin, EColTabOS.CODCLI.ordinal() );
				// Text columns are trimmed, and null becomes an empty cell.
				tab.setValor( ( rs.getString( "NOMECLI" ) != null ? rs.getString( "NOMECLI" ).trim() : "" ), iLin, EColTabOS.NOMECLI.ordinal() );
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTOS" ) ), iLin, EColTabOS.DTOS.ordinal());
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DATAFECHAM" ) ), iLin, EColTabOS.DATAFECHAM.ordinal());
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTVENCOS" ) ), iLin, EColTabOS.DTVENCOS.ordinal() );
				tab.setValor( ( rs.getString( "NOMETECN" ) != null ? rs.getString( "NOMETECN" ).trim() : "" ), iLin, EColTabOS.NOMETECN.ordinal());
				tab.setValor( ( rs.getString( "DESCSERVOS" ) != null ? rs.getString( "DESCSERVOS" ).trim() : "" ), iLin, EColTabOS.DESCSERVOS.ordinal() );
				// Amounts are formatted with two decimals; the query already turned null amounts
				// into 0, apart from VLRLIQOS, which falls back to an empty string here.
				tab.setValor( Funcoes.strDecimalToStrCurrency(2, ( rs.getString( "VLRPRODOS" ) != null ? rs.getString( "VLRPRODOS" ) : "" )), iLin, EColTabOS.VLRPRODOS.ordinal());
				tab.setValor( Funcoes.strDecimalToStrCurrency(2, ( rs.getString( "VLRDESCPROD" ) != null ? rs.getString( "VLRDESCPROD" ) : "" )), iLin, EColTabOS.VLRDESCPROD.ordinal() );
				tab.setValor( Funcoes.strDecimalToStrCurrency(2,( rs.getString( "VLRTOTMAOOBROS" ) != null ? rs.getString( "VLRTOTMAOOBROS" ) : "" )), iLin, EColTabOS.VLRTOTMAOOBROS.ordinal());
				tab.setValor( Funcoes.strDecimalToStrCurrency(2, ( rs.getString( "VLRDESCSERV" ) != null ? rs.getString( "VLRDESCSERV" ) : "" )), iLin, EColTabOS.VLRDESCSERV.ordinal() );	
				tab.setValor( Funcoes.strDecimalToStrCurrency(2, ( rs.getString( "VLRLIQOS" ) != null ? rs.getString( "VLRLIQOS" ): "")), iLin, EColTabOS.VLRLIQOS.ordinal());
				tab.setValor( sStatusOS, iLin, EColTabOS.STATUSOS.ordinal());
				tab.setValor( sStatusFin, iLin, EColTabOS.STATUSFIN.ordinal());
				tab.setValor( ( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() : "" ), iLin, EColTabOS.ENDCLI.ordinal());
				tab.setValor( ( rs.getString( "NUMCLI" ) != null ? rs.getString( "NUMCLI" ).trim() : "" ), iLin, EColTabOS.NUMCLI.ordinal());
				tab.setValor( ( rs.getString( "BAIRCLI" ) != null ? rs.getString( "BAIRCLI" ).trim() : "" ), iLin, EColTabOS.BAIRCLI.ordinal());
				tab.setValor( ( rs.getString( "COMPLCLI" ) != null ? rs.getString( "COMPLCLI" ).trim(): "" ), iLin, EColTabOS.COMPLCLI.ordinal());
				tab.setValor( ( rs.getString( "PONTOREF" ) != null ? rs.getString( "PONTOREF" ).trim(): "" ), iLin, EColTabOS.PONTOREF.ordinal());
				tab.setValor( ( rs.getString( "CIDCLI" ) != null ? rs.getString( "CIDCLI" ).trim(): "" ), iLin, EColTabOS.CIDCLI.ordinal());
				// Phone, fax and cell join the DDD with the number, so DDD 48 with number 33334444
				// shows as 4833334444; the DDDs are COALESCEd to '' in the query, so a number
				// stored without a DDD shows alone.
				tab.setValor( ( rs.getString( "FONECLI" ) != null ? rs.getString( "DDDCLI" ).trim() + rs.getString("FONECLI").trim() : "" ), iLin, EColTabOS.FONECLI.ordinal());
				tab.setValor( ( rs.getString( "FAXCLI" ) != null ? rs.getString( "DDDFAXCLI" ).trim() + rs.getString("FAXCLI").trim() : "" ), iLin, EColTabOS.FAXCLI.ordinal());
				tab.setValor( ( rs.getString( "CELCLI" ) != null ? rs.getString( "DDDCELCLI" ).trim() + rs.getString("CELCLI").trim() : "" ), iLin, EColTabOS.CELCLI.ordinal());
				tab.setValor( ( rs.getString( "OBSCLI" ) != null ? rs.getString( "OBSCLI" ).trim() : "" ), iLin, EColTabOS.OBSCLI.ordinal());
				tab.setValor( ( rs.getString( "OBSOS" ) != null ? rs.getString( "OBSOS" ).trim() : "" ), iLin, EColTabOS.OBSOS.ordinal());
				tab.setValor( rs.getString( "IDUSUINS" ) != null ? rs.getString( "IDUSUINS" ).trim() : "", iLin, EColTabOS.IDUSUINS.ordinal() );
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTINS" ) ), iLin, EColTabOS.DTINS.ordinal() );
				tab.setValor( rs.getString( "IDUSUALT" ) != null ? rs.getString( "IDUSUALT" ).trim() : "", iLin, EColTabOS.IDUSUALT.ordinal() );
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTALT" ) ), iLin, EColTabOS.DTALT.ordinal() ); 

				iLin++;
			}

			// Ends the read transaction when the connection does not auto-commit.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException e ) {		
			Funcoes.mensagemErro(this, "Erro ao pesquisar Ordens de Serviço!\n"
					+e.getMessage(),true,con,e);
					e.printStackTrace();
		}
	}
	
	/**
	 * Text-mode report built from the grid rows rather than from the database: a header on each
	 * new page, a data line and a separator per row, then a total footer. Preview or print follows
	 * the try block, so it runs even after an error has been reported.
	 */
	private void imprimir(boolean bVisualizar) {
		ImprimeOS imp = new ImprimeOS("",con); 
		int linPag = 0;
		boolean bImpFat = false;
		BigDecimal bTotalLiq = new BigDecimal("0");
		try {
			// Keeps four lines below the printer's page length free; once the current row reaches
			// linPag the page is ejected.
			linPag = imp.verifLinPag() - 4;
			imp.montaCab();
			imp.setTitulo("Relatório de Ordens de Serviço");
			imp.limpaPags();
			
			for ( int i=0; i<tab.getNumLinhas(); i++ ) {
				// Row 0 means a fresh page, so the column header is printed before the first row
				// of each page.
				if ( imp.pRow()==0 ) {
					imp.impCab(136, false);
		    		imp.say(imp.pRow() + 0, 0, "" + imp.comprimido());
		    		imp.say(imp.pRow() + 0, 1, "| Item ");
		    		imp.say(imp.pRow() + 0, 8, "| Cod.OS" );
		    		imp.say(imp.pRow() + 0, 18, "| Dt.Abert. ");
		    		imp.say(imp.pRow() + 0, 31, "| Dt.Fecham.");
		    		imp.say(imp.pRow() + 0, 44, "| Nome do Cliente" );
		    		imp.say(imp.pRow() + 0, 95, "|Vlr.Item OS");
		    		imp.say(imp.pRow() + 0, 112, "|Status OS  ");
		    		imp.say(imp.pRow() + 0, 124, "|Status Fin.");
		    		imp.say(imp.pRow() + 0, 136, "|"); 		
		    		imp.say(imp.pRow() + 1, 0, "" + imp.comprimido());
		    		
		    		if(bImpFat){	
			    		imp.say(imp.pRow() + 0, 1, "| Nro. CF" );
			    		imp.say(imp.pRow() + 0, 15, "| Nro. NF");
			    		imp.say(imp.pRow() + 0, 29, "| Data Fat.");
			    		imp.say(imp.pRow() + 0, 41, "| " );
			    		imp.say(imp.pRow() + 0, 56, "| ");
			    		imp.say(imp.pRow() + 0, 87, "| Vlr. Item Fat.");
			    		imp.say(imp.pRow() + 0, 105, "| ");
			    		imp.say(imp.pRow() + 0, 124, "| "); 
			    		imp.say(imp.pRow() + 0, 136, "|"); 				
			    		imp.say(imp.pRow() + 1, 0, "" + imp.comprimido());
		    		}
					imp.say(imp.pRow() + 0, 0, Funcoes.replicate( "=", 135 ) );
				}
			
				imp.say(imp.pRow() + 1, 0, "" + imp.comprimido());
				// Reads grid cells by index: 0 item, 1 order code, 4 and 5 the issue and closing
				// dates, 3 the client name cut to 47 characters, then 10, 11 and 12, each
				// right-aligned or cut to fit its printed column.
				imp.say(imp.pRow() + 0, 1, "|" + Funcoes.alinhaDir( "" + tab.getValor( i, 0 ), 6 ) );
				imp.say(imp.pRow() + 0, 8, "|" + Funcoes.alinhaDir( "" + tab.getValor( i, 1 ), 8 ) );
				imp.say(imp.pRow() + 0, 18, "| " + Funcoes.alinhaDir( "" + tab.getValor( i, 4 ), 10 ));
				imp.say(imp.pRow() + 0, 31, "| " + Funcoes.alinhaDir( "" + tab.getValor( i, 5 ), 10 ));
				imp.say(imp.pRow() + 0, 44, "| " + Funcoes.copy( "" + tab.getValor( i, 3 ), 47) );
				imp.say(imp.pRow() + 0, 95, "|" + Funcoes.alinhaDir( "" + tab.getValor( i, 10 ), 11));
				imp.say(imp.pRow() + 0, 112, "|" +Funcoes.copy("" + tab.getValor(i, 11), 11));
				imp.say(imp.pRow() + 0, 124, "|" +Funcoes.copy("" + tab.getValor( i, 12), 11));
				imp.say(imp.pRow() + 0, 135, "|");   				
				
	    		if(bImpFat){	
	    			imp.say(imp.pRow() + 1, 0, "" + imp.comprimido());			
					imp.say(imp.pRow() + 0, 2, "|" + Funcoes.alinhaDir( "" + tab.getValor( i, 3 ), 8 ) );
		    		imp.say(imp.pRow() + 0, 15, "|" + Funcoes.alinhaDir( "" + tab.getValor( i, 4 ), 8 ) );
		    		imp.say(imp.pRow() + 0, 29, "|" );
		    		imp.say(imp.pRow() + 0, 41, "|" );
		    		imp.say(imp.pRow() + 0, 56, "|" );
		    		imp.say(imp.pRow() + 0, 87, "|" + Funcoes.alinhaDir( "" + tab.getValor( i, 19 ), 15 ) );
		    		imp.say(imp.pRow() + 0, 105, "|");
		    		imp.say(imp.pRow() + 0, 124, "|"); 
		    		imp.say(imp.pRow() + 0, 135, "|");   				
	    		}
	    		
	    		imp.say(imp.pRow() + 1, 0, "+" + Funcoes.replicate( "-", 133 ) );
	    		imp.say(imp.pRow() + 0, 135, "+"); 
	    		
	    		// Only non-empty cells of column 10 are added to the total, converted back from
	    		// their formatted text; cells worth 10 and 25.50 give 35.50.
	    		if ( ( tab.getValor( i, 10 )!=null ) && ( !tab.getValor( i, 10 ).equals( "" ) ) )
	    			bTotalLiq = bTotalLiq.add( new BigDecimal( Funcoes.strCurrencyToDouble( "" + tab.getValor( i, 10 ) ) ) );
	    		
		    	// Ejects and counts a new page once the line limit is reached, so the next row
		    	// prints a fresh header.
		    	if ( imp.pRow() >= linPag ) { 
		    		imp.incPags();
		    		imp.eject();
		    	}
			}
			
	    	// Footer with the accumulated total, followed by a double rule and a final eject.
	    	imp.say( imp.pRow()+1, 0, "" + imp.comprimido() );
	    	imp.say( imp.pRow()+0, 0, "|" );
			imp.say( imp.pRow()+0, 58, "   Valor total de itens:   " + Funcoes.strDecimalToStrCurrency( 12, 2, "     " + bTotalLiq ) );
	    	imp.say( imp.pRow()+0, 135, "|" );
	    	imp.say( imp.pRow()+1, 0, "" + imp.comprimido() );
	    	imp.say( imp.pRow()+0, 0, Funcoes.replicate( "=", 135 ));
	    	imp.eject();
			imp.fechaGravacao();
			
			if ( !con.getAutoCommit() )
				con.commit();
			
		} catch ( SQLException err ) {
			Funcoes.mensagemErro(this, "Erro na consulta à tabela de Ordens de Serviços!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
		}
		bTotalLiq = null;
		if(bVisualizar){
			imp.preview(this);
		}
		else {
			imp.print();
		}
	}
	
	/**
	 * Feeds the result set of the last search to the RPesquisaOS report, so a search has to run
	 * first; beforeFirst rewinds the cursor that filling the grid left after the last row. Any
	 * exception, including one raised when no search has run yet, is reported through
	 * mensagemErro.
	 */
	private void imprimirGrafico(boolean bVisualizar, ResultSet rs, String sPeriodo, String sFiltros) {
		try {
			rs.beforeFirst();
			HashMap<String,Object> hParam = new HashMap<String, Object>();	
			// Report parameters: company, branch, subreport folder, and the period and filter
			// captions built by the screen.
			hParam.put("CODEMP", Aplicativo.iCodEmp );
			hParam.put("CODFILIAL", Aplicativo.iCodFilial);
			hParam.put("SUBREPORT_DIR", "erp/relatorios/os");
			hParam.put("PERIODO", sPeriodo);
			hParam.put("FILTROS", sFiltros);
			EPrinterJob dlGr = null;
			dlGr = new EPrinterJob("/erp/relatorios/os/RPesquisaOS.jasper", "Relatório de Ordens de Serviço", "", rs, hParam, this);
			// Preview shows the report window; otherwise the report is sent to the printer, with
			// true asking JasperReports to show the print dialog first.
			if(bVisualizar) {
				dlGr.setVisible(true);
			} else {
		      JasperPrintManager.printReport(dlGr.getRelatorio(),true);
			}
		} catch (Exception err) {
			Funcoes.mensagemErro(this,"Erro gerando Relatório de Ordens de Serviço - Modelo Gráfico!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
		}
	}

	/**
	 * Writes the given result set to RPesquisaOS.xls with a title and the filter caption, then
	 * opens the newest spreadsheet when previewing; a failure to open shows an informative
	 * message.
	 */
	private void imprimirExcel(boolean bVisualizar, ResultSet rs, String sFiltros) {
		String arquivo = "RPesquisaOS.xls";
		Funcoes.geraRsToExcel(arquivo, rs, "S", "Relatório de Ordens de Serviço", sFiltros);
		if (bVisualizar) {
			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch (IOException e) {
				Funcoes.mensagemInforma(null, "Não possível executar o programa!\nContacte a assistencia!");
			}
		}
	}

	/**
	 * Reads the client code of the selected row and loads that client into a newly created client
	 * detail screen.
	 */
	private void abreOS() {

		int iCodCli = (Integer) tab.getValor(tab.getLinhaSel(), EColTabOS.CODCLI.ordinal());
		EDetCli tela = new EDetCli();
		fPrim.criatela("Ordem de Serviço", tela, con);
		tela.carregaCliente(iCodCli);
	}
	
	/**
	 * The order screen is always created; the order itself is loaded only when a row is selected,
	 * so with no selection the screen opens empty.
	 */
	private void abrirOS() {
		EOrdServico tela = new EOrdServico();
		Aplicativo.telaPrincipal.criatela("Ordem de Serviço", tela, con);
		if (tab.getLinhaSel() != -1) {
			int iCodOS = (Integer) tab.getValor(tab.getLinhaSel(), EColTabOS.CODOS.ordinal());
			tela.exec(iCodOS);
		}
	}
	
	/**
	 * Opens the client registration screen, loading the client of the selected row when there is
	 * one.
	 */
	private void abreCadastroCliente() {

		ECliente tela = new ECliente();
		fPrim.criatela("Cliente", tela, con);
		if (tab.getLinhaSel() != -1) {
			int iCodCli = (Integer) tab.getValor(tab.getLinhaSel(), EColTabOS.CODCLI.ordinal());
			tela.exec(iCodCli);
		}
	}
	
	/**
	 * Local ps and rs shadow the fields, so this lookup leaves the search result kept for printing
	 * untouched. Without a linked sale, code 0 and type V are passed on to the dialog.
	 */
	private void consVenda(){
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		String sTipoVenda = "V";
		int iCodVenda = 0;
		int iLin = tab.getLinhaSel();
		// Nothing happens when no row is selected.
		if( iLin >= 0 ) {
			try {
				sSQL = "SELECT CODVENDA, TIPOVENDA FROM VDVENDAOS WHERE CODOS=? AND CODEMPOS=? AND CODFILIALOS=?";
				ps = con.prepareStatement( sSQL );
				// The order code comes from the grid cell as text, parsed back into an int for the
				// query.
				ps.setInt( 1, Integer.parseInt( tab.getValor( iLin, EColTabOS.CODOS.ordinal() ).toString() ) );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				rs = ps.executeQuery();
				// Only the first linked sale is used when several are found.
				if( rs.next() ) {
					iCodVenda = rs.getInt("CodVenda");
					sTipoVenda = rs.getString( "TipoVenda" );
				}

				rs.close();
				ps.close();
				if(!con.getAutoCommit()){
					con.commit();
				}
			} catch( SQLException err ) {
				Funcoes.mensagemErro(this,"Erro ao buscar a Venda!\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				// Returns so the dialog is not opened after a failed lookup.
				return;
			} finally {
				ps = null;
				rs = null;
				sSQL = null;
			}
			// The dialog is shown and then disposed right after setVisible returns.
			DLConsultaVenda dl = new DLConsultaVenda(this, con, iCodVenda, sTipoVenda);
			dl.setVisible(true);
			dl.dispose();
		} 
	}
	
	private void imprimirOS(boolean bVisualizar) {
		
		tab.getLinhaSel();
	}
	
	/**
	 * Maps a stored order status to the padded label shown in the grid; '*' and 'OA' both mean
	 * open, and null or any unlisted code also shows as open, while 'CA' for example gives '
	 * CANCELADA '.
	 */
	private String getStatusOS(String sStatusOS) {
		
		String sRetorno = "";
        if ("*".equals(sStatusOS) || "OA".equals(sStatusOS)) {
			sRetorno = " ABERTA    ";
		} else if ("OC".equals(sStatusOS)) {
			sRetorno = " COMPLETA  ";
		} else if ("OL".equals(sStatusOS)) {
			sRetorno = " LIBERADA  ";
		} else if ("OF".equals(sStatusOS)) {
			sRetorno = " FECHADA  ";
		} else if ("CA".equals(sStatusOS)) {
			sRetorno = " CANCELADA ";
		} else if ("NA".equals(sStatusOS)) {
			sRetorno = " NÃO AUTOR.";
		} else if ("GA".equals(sStatusOS)) {
			sRetorno = " GARANTIA "; 
		} else if ("SS".equals(sStatusOS)) {
			sRetorno = "SEM SOLUÇÃO";
		} else {
			sRetorno = " ABERTA    ";
		}
        
		return sRetorno;
	}
	
	/**
	 * Trims the code and maps it to a label; 'A', the empty code and any unlisted code all give '
	 * EM ABERTO', matching the 'A' default the query gives to null, while 'I' for example gives '
	 * PAGO PARCIAL'.
	 */
	public String getStatusFin(String sStatusFin) {
		
		String sRetorno = "";
		if (sStatusFin.trim().equals("P")) {
			sRetorno = " PAGO";
		} else if (sStatusFin.trim().equals("I")) {
			sRetorno = " PAGO PARCIAL";
		} else if (sStatusFin.trim().equals("F")) {
			sRetorno = " FATURADO";
		} else if (sStatusFin.trim().equals("R")) {
			sRetorno = " FAT.PARCIAL";
		} else if (sStatusFin.trim().equals("B")) {
			sRetorno = " A FATURAR";
		} else if (sStatusFin.trim().equals("C")) {
			sRetorno = " EM CARTEIRA";
		} else if (sStatusFin.trim().equals("N")) {
			sRetorno = " CANCELADA";
		} else if (sStatusFin.trim().equals("G")) {
			sRetorno = " GARANTIA";
		} else if (sStatusFin.trim().equals("E")) {
			sRetorno = " PREJUIZO";
		} else if (sStatusFin.trim().equals("D")) {
			sRetorno = " ARQUIVADA";
		} else if (sStatusFin != null && !sStatusFin.trim().equals("") && !sStatusFin.trim().equals("A")) {
			sRetorno = " EM ABERTO";
		} else {
			sRetorno = " EM ABERTO";
		}
		
		return sRetorno;
	}
	
	/**
	 * Preset entry point for a given client: sets a very wide date span, fixes the client, checks
	 * open, canceled, closed and no-solution orders and most financial states, then doClick sends
	 * the search through the same date validation as the Buscar button.
	 */
	public void execCliente( int iCodCli ) {
		
		txtDtIni.setVlrString("01/01/1900");
		txtDtFim.setVlrString("31/12/2099");
		txtCodCli.setVlrString(String.valueOf(iCodCli));
		// Loads the client lookup so the description fields match the preset code before the
		// search runs.
		lcCli.carregaDados();
		cbStsOSAberta.setVlrString("S");
		cbStsOSCancelada.setVlrString("S");
		cbStsOSFechada.setVlrString("S");
		cbStsOSSemSolucao.setVlrString("S");
		cbStsFinEmAberto.setVlrString("S");
		cbStsFinPaga.setVlrString("S");
		cbStsFinPagoParcial.setVlrString("S");
		cbStsFinFaturada.setVlrString("S");	
		cbStsFinCarteira.setVlrString("S");
		cbStsFinAFaturar.setVlrString("S");
		btBusca.doClick();
	}

	/**
	 * Paints the due-date cell of the given row red on white when the date in it is before now; an
	 * empty cell is left alone, and a parse failure is reported through mensagemErro.
	 */
	public void vencimentoOS(int iIndTab){

		String sVencOS = "";
		Date dataAtual = null;
		Date dataVenc = null;
		try { 
			sVencOS = tab.getValor(iIndTab, EColTabOS.DTVENCOS.ordinal()).toString();
			if (!sVencOS.equals(""))
			{
				dataVenc = Funcoes.strDateToDate(sVencOS);
				dataAtual = new Date();
				if (dataVenc.before(dataAtual))
				{
					// Column 6 is the DTVENCOS position in EColTabOS.
					tab.setColColor(iIndTab, 6, Color.RED, Color.WHITE);
				}
			}
		}catch (Exception err) {
			Funcoes.mensagemErro(this,"Erro ao verificar o vencimento da Ordem de Serviço!\n" + err.getMessage(),true, con, err);
			err.printStackTrace();
		}
	}
	/**
	 * Reads TIPOOS for the company and the master branch of SGPREFERE1; a null column gives A,
	 * while no row at all leaves sTipoOS as the empty string.
	 */
	private void prefs(){
		
		// Needed because the constructor calls prefs before setConexao has supplied a connection.
		if ( con == null)
			con = Aplicativo.con;
		StringBuffer sSQL = new StringBuffer();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			sSQL.append("SELECT P1.TIPOOS ");
			sSQL.append("FROM SGPREFERE1 P1 ");
			sSQL.append("LEFT JOIN SGPREFERE4 P4 ON P4.CODFILIAL=P1.CODFILIAL AND P4.CODEMP=P1.CODEMP ");
			sSQL.append("WHERE P1.CODEMP=? AND P1.CODFILIAL=? ");

			ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
			rs = ps.executeQuery();

			if (rs.next()) {
				sTipoOS = rs.getString("TIPOOS") != null ? rs.getString("TIPOOS").trim() : "A";
			}

			rs.close();
			ps.close();

			if (!con.getAutoCommit()) 
				con.commit();
		} catch (Exception err) {
			Funcoes.mensagemErro(this,"Erro ao carregar as Preferencias!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
		finally {
			sSQL = null;
			ps = null;
			rs = null;
		}
	}

	/**
	 * Dispatches on the event source; Buscar validates both dates before searching, and Imprimir
	 * previews the graphic report built from the last search's result set.
	 */
	public void actionPerformed( ActionEvent evt ) {
		
		if ( evt.getSource() == btConsVenda ) {
			consVenda();
		} else if ( evt.getSource() == btBusca ){
			
			// A full date is 10 characters long, so a shorter string means an empty or incomplete
			// start date and no search is run.
			if ( txtDtIni.getVlrString().length() < 10 ) {
				Funcoes.mensagemInforma( this, "Digite a data inicial!" );
			}
			else {
				if ( txtDtFim.getVlrString().length() < 10 ) {
					Funcoes.mensagemInforma( this, "Digite a data final!" );
				}
				else {
					carregaTabela();
				}
			}
		} else if ( ( evt.getSource() == btPrevimp ) ) {	
			imprimirGrafico( true, rs, sPeriodo.toString(), sFiltros.toString() );
		} else if(evt.getSource() == btImprimirOS) {
			imprimirOS( true );
		} else if ( ( evt.getSource() == btCadCli ) ) {
			abreCadastroCliente();
		}
	}

	/**
	 * super.setConexao stores the connection in con first, then each lookup receives it; a lookup
	 * added to the screen needs a line here too.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcCli.setConexao( con );
		lcComis.setConexao( con );
		lcCaixa.setConexao( con );
		lcUsu.setConexao( con );
		lcStatusOS.setConexao(con);
		lcUF.setConexao( con );
		lcPais.setConexao( con );
		lcMunic.setConexao( con );
		lcAtend.setConexao( con );
		lcTecn.setConexao( con );
		lcModelo.setConexao(con);
	}
	
	// Listeners
	public void keyPressed( KeyEvent kevt ) {
		// Enter moves focus along a fixed chain from the end date towards the Buscar button; other
		// fields keep their focus.
		if (kevt.getKeyCode() == KeyEvent.VK_ENTER) {
			if (txtDtFim.hasFocus()) {
				txtValorMenor.requestFocus();
			} else if (txtValorMaior.hasFocus()) {
				txtCodCli.requestFocus();
			} else if (txtCodCli.hasFocus()) {
				txtCodStatus.requestFocus();
			} else if (txtCodStatus.hasFocus()) {
				txtCodAtend.requestFocus();
			} else if (txtCodAtend.hasFocus()) {
				txtIdUsu.requestFocus();
			} else if (txtIdUsu.hasFocus()) {
				txtCodPais.requestFocus();
			} else if (txtCodPais.hasFocus()) {
				txtSiglaUF.requestFocus();
			} else if (txtSiglaUF.hasFocus()) {
				txtCodMunic.requestFocus();
			} else if (txtCodMunic.hasFocus()) {
				btBusca.requestFocus();
			}
		}
	}
	
	/**
	 * Any change of a listened status box reruns the search with the new IN lists.
	 */
	public void valorAlterado(CheckBoxEvent cevt) {

		carregaTabela();
	}
	
	/**
	 * A period change switches the date column and the sort order, so the search runs again.
	 */
	public void valorAlterado(RadioGroupEvent revt) {
		carregaTabela();
	}
		
	public void focusGained( FocusEvent fevt ) {
		
	}
	
	/**
	 * Leaving the end date, a staff, user or client code, or the upper bound of a range reruns the
	 * search; after the end date, focus also jumps to the client code.
	 */
	public void focusLost( FocusEvent fevt ) {
		
		if(	fevt.getSource() == txtDtFim||
			fevt.getSource() == txtCodCli || 
			fevt.getSource() == txtCodComis ||
			fevt.getSource() == txtCodAtend ||
			fevt.getSource() == txtCodTecn || 
			fevt.getSource() == txtIdUsu || 
			fevt.getSource() == txtCodOSMaior ||
			fevt.getSource() == txtValorMaior) { 	
			carregaTabela();
			if(fevt.getSource() == txtDtFim){
				txtCodCli.requestFocus();
			}
		}
		// Leaving the start date reruns the search only when an end date is already present.
		if(fevt.getSource() == txtDtIni){
			if ( txtDtFim.getVlrString().length()>0 ){
				carregaTabela();
			}
		}
	}
}
