/*
 * Builds a search screen for service orders read from ATORDSERVODONTO joined with VDCLIENTE. The
 * orders can be filtered by a date range, a value range, order and financial status check boxes,
 * and optional client, commissioner, user, status, country, state and municipality codes. The
 * constructor lays out the controls, wires read-only ListaCampos lookups to the code fields and
 * registers the screen as listener for all of them. Button clicks, focus loss and check box or
 * radio changes all lead to carregaTabela, which rebuilds the SQL and refills the grid. The grid
 * rows then feed the other actions: imprimir prints them, and abreOS, abreCadastroCliente and
 * consVenda read the selected row. setConexao must run before any query, because it hands the
 * connection to every lookup.
 */
package erp.atendimento;

import erp.base.DLConsultaVenda;
import erp.base.ECliente;
import erp.base.EDetCli;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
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
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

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
 * The screen is its own listener for actions, keys, focus, the radio group and the check boxes.
 * Every handler below tells sources apart by comparing the event source with the fields of this
 * class.
 */
public class EPesquisaOSOdonto extends EFilho implements ActionListener, KeyListener, FocusListener, RadioGroupListener, CheckBoxListener {

    private static final long serialVersionUID = 1L;

    /**
     * Header panel whose controls are placed at absolute coordinates through adic; its lowest
     * control, the financial status border, ends at y 235.
     */
    private JPanelPad pinCab = new JPanelPad(0, 240);

    private JPanelPad pnCli = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

    private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

    /**
     * Result grid; its columns are created in the constructor. carregaTabela, imprimir and the row
     * actions all use these column indexes: 1 is the OS code, 2 the client code, 3 the name, 8 the
     * value, 9 and 10 the statuses. They must stay in step with the column order.
     */
    private Tabela tab = new Tabela();

    private JScrollPane spnTab = new JScrollPane(tab);

    private JTextFieldPad txtCodCli = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

    private JTextFieldFK txtRazCli = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

    private JTextFieldFK txtNomeCli = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

    private JTextFieldPad txtCnpjCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 14, 0);

    private JTextFieldPad txtInscCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 20, 0);

    private JTextFieldPad txtCpfCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 11, 0);

    private JTextFieldPad txtRgCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 10, 0);

    private JTextFieldPad txtSSPCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 10, 0);

    private JTextFieldPad txtEndCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 50, 0);

    private JTextFieldPad txtNumCli = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

    private JTextFieldPad txtComplCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 30, 0);

    private JTextFieldPad txtBairCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 40, 0);

    private JTextFieldPad txtCepCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

    private JTextFieldPad txtDDDCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 4, 0);

    private JTextFieldPad txtFoneCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 12, 0);

    private JTextFieldPad txtRamalCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 6, 0);

    private JTextFieldPad txtDDDFaxCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 4, 0);

    private JTextFieldPad txtFaxCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 12, 0);

    private JTextFieldPad txtEmailCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 50, 0);

    private JTextFieldPad txtDDDCelCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 4, 0);

    private JTextFieldPad txtCelCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

    private JTextFieldPad txtCodComis = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
    
    private JTextFieldFK txtNomeComis = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);
    
	private JTextFieldPad txtCodCaixa = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtDescCaixa = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);
	
    private JTextFieldPad txtIdUsu = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);
    
    private JTextFieldFK txtNomeUsu = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

    private JTextFieldPad txtCodStatus = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 10, 0);
    
    private JTextFieldFK txtDescStatus = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

    private JTextFieldPad txtValorMenor = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 9, 2);

    private JTextFieldPad txtValorMaior = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 9, 2);

    private JTextFieldPad txtDtIni = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
    
    private JTextFieldPad txtDtFim = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);

    private JTextFieldPad txtCodPais = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
    
    private JTextFieldFK txtDescPais = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);
		
	private JTextFieldPad txtSiglaUF = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);

	private JTextFieldFK txtNomeUF = new JTextFieldFK(JTextFieldPad.TP_STRING, 80, 0);
	
	private JTextFieldPad txtCodMunic = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);
	
	private JTextFieldFK txtDescMunic = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

    /**
     * Order status filters return "S" when checked and "N" otherwise. carregaTabela turns the
     * checked ones into an IN list of STATUSOS codes.
     */
    private JCheckBoxPad cbStsOSAberta = new JCheckBoxPad("Aberta", "S", "N");
    
    private JCheckBoxPad cbStsOSFechada = new JCheckBoxPad("Fechada", "S", "N");
    
    private JCheckBoxPad cbStsOSCancelada = new JCheckBoxPad("Cancelada", "S", "N");
    
    private JCheckBoxPad cbStsOSSemSolucao = new JCheckBoxPad("Sem solução", "S", "N");
    
	/**
	 * carregaTabela maps the financial status filters to STATUSFIN codes: Em Aberto to '' and 'A',
	 * Faturada to F, Paga to P, Pagto Parcial to I, Em Carteira to C and A Faturar to B.
	 */
	private JCheckBoxPad cbStsFinFaturada = new JCheckBoxPad("Faturada", "S", "N");

	private JCheckBoxPad cbStsFinPaga = new JCheckBoxPad("Paga", "S", "N");

	private JCheckBoxPad cbStsFinPagoParcial = new JCheckBoxPad("Pagto Parcial", "S", "N");

	private JCheckBoxPad cbStsFinEmAberto = new JCheckBoxPad("Em Aberto", "S", "N");

	private JCheckBoxPad cbStsFinCarteira = new JCheckBoxPad("Em Carteira", "S", "N");

    private JCheckBoxPad cbStsFinAFaturar = new JCheckBoxPad("A Faturar", "S", "N"); 
    
    private JCheckBoxPad cbAgrupar = new JCheckBoxPad("Agrupar ítens", "S", "N"); 
    
    /**
     * Chooses which date column the period applies to: value "D" selects the issue date (DTOS) and
     * "F" the closing date (DATAFECHAM).
     */
    private JRadioGroup<String, String> rgPeriodo;    

	private JButton btBusca = new JButton( "Buscar", Icone.novo("btPesquisa.gif") );
	
	private JButton btPrevimp = new JButton( "Imprimir", Icone.novo("btPrevimp.gif") );
	
	private JButton btImprimirOS = new JButton( "Imprimir OS", Icone.novo("btPrevimp.gif") );
	
	private JButton btCadCli = new JButton( "Cliente", Icone.novo("btCliente.gif") );
	
	/**
	 * Button that runs consVenda for the selected row.
	 */
	private JButton btConsVenda = new JButton( Icone.novo("btSaida.gif") );

	/**
	 * Each read-only lookup is bound to a code field with setTabelaExterna, so entering a code
	 * loads its description fields from the lookup's table. None of them gets a connection until
	 * setConexao is called.
	 */
	private ListaCampos lcCli = new ListaCampos(this);
	
	private ListaCampos lcComis = new ListaCampos(this);

	private ListaCampos lcCaixa = new ListaCampos(this);
	
	private ListaCampos lcUsu = new ListaCampos(this);
	
	private ListaCampos lcStatusOS = new ListaCampos(this);
	
	private ListaCampos lcUF = new ListaCampos( this );
	
	private ListaCampos lcMunic = new ListaCampos( this );
	
	private ListaCampos lcPais = new ListaCampos( this );

	/**
	 * Builds the layout, the lookups and the grid, then registers the listeners. No data is read
	 * here, because the connection arrives later through setConexao.
	 */
	public EPesquisaOSOdonto() {

		super(false);
		setTitulo("Pesquisa Ordens de Serviços");
		// Sizes the frame from the main window: 9 pixels come off each dimension, then 11 more
		// from the width and 125 from the height. A 1024 x 768 main window therefore gives a 1004
		// x 634 frame.
		Dimension size = Aplicativo.telaPrincipal.getSize();
		size.height -= 9;
		size.width -= 9;
		setAtribos( 0, 0, size.width - 11, size.height - 125 );
		// The value and label vectors are parallel: index 0 pairs "D" with Data de Emissão, and
		// index 1 pairs "F" with Data Fechamento.
		Vector<String> vVals = new Vector<String>();
		vVals.addElement( "D" ); vVals.addElement( "F" );
		Vector<String> vLabs = new Vector<String>();
		vLabs.addElement( "Data de Emissão" ); vLabs.addElement( "Data Fechamento" );
		rgPeriodo = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		// Both dates are marked required. actionPerformed also refuses a search while either date
		// holds fewer than 10 characters.
		txtDtIni.setRequerido( true );
		txtDtFim.setRequerido( true );
		
    	// Carrega campos da tab. de clientes
		
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_PK, null, false ) );
		// The client lookup carries the name, document and address fields. Only the code and razão
		// social are placed on screen.
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", ListaCampos.DB_SI, false ) );
		txtNomeCli.setSize(197, 20);
		lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtInscCli, "InscCli", "Insc.Estadual", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCpfCli, "CpfCli", "CPF", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtRgCli, "RgCli", "RG", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtEndCli, "EndCli", "Logradouro", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtNumCli, "NumCli", "Núm.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtComplCli, "ComplCli", "Complemento", ListaCampos.DB_SI, false ) );		
		lcCli.add( new GuardaCampo( txtBairCli, "BairCli", "Bairro", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCepCli, "CepCli", "CEP", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli", "DDD Fone", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli", "Fone", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtRamalCli, "RamalCli", "Ramal", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDFaxCli, "DDDFaxCli", "DDD Fax", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtFaxCli, "FaxCli", "Fax", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDCelCli, "DDDCelCli", "DDD Celular", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCelCli, "CelCli", "Celular", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtEmailCli, "EmailCli", "E-mail", ListaCampos.DB_SI, false ) );
		// Binding the code field to lcCli as a foreign key makes the lookup fill the client fields
		// when a client code is entered.
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setNomeCampo( "CodCli" );
		txtCodCli.setFK( true );
		lcCli.setReadOnly( true );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		
		// Carrega campos da tabela de comissionados
		
		lcComis.add( new GuardaCampo( txtCodComis, "CodVend", "Cód.Comis.", ListaCampos.DB_PK, null, false ) );
		// Commissioners come from table VENDEDOR, keyed by CodVend.
		lcComis.add( new GuardaCampo( txtNomeComis, "NomeVend", "Nome do Comissionado", ListaCampos.DB_SI, null, false ) );
		txtCodComis.setTabelaExterna( lcComis );
		txtCodComis.setNomeCampo( "CodVend" );
		txtCodComis.setFK( true );
		lcComis.setReadOnly( true );
		lcComis.montaSql( false, "VENDEDOR", "VD" );
		
		// Carrega campos da tab. de caixas
		
		lcCaixa.add( new GuardaCampo( txtCodCaixa, "CodCaixa", "Nº Caixa", ListaCampos.DB_PK, null, false ) );
		// Cashiers come from table CAIXA under prefix PV.
		lcCaixa.add( new GuardaCampo( txtDescCaixa, "DescCaixa", "Descrição do Caixa", ListaCampos.DB_SI, null, false ) );
		txtCodCaixa.setTabelaExterna( lcCaixa );
		txtCodCaixa.setNomeCampo( "CodCaixa" );
		txtCodCaixa.setFK( true );
		lcCaixa.setReadOnly( true );
		lcCaixa.montaSql( false, "CAIXA", "PV" );

		// Carrega campos da tabela de usuarios
		
		lcUsu.add( new GuardaCampo( txtIdUsu, "IDUsu", "id usu.", ListaCampos.DB_PK, null,false ) );
		lcUsu.add( new GuardaCampo( txtNomeUsu, "NomeUsu", "Nome do Usuário", ListaCampos.DB_SI, null, false ) );
		txtIdUsu.setTabelaExterna( lcUsu );
		txtIdUsu.setNomeCampo( "CodCli" );
		txtIdUsu.setFK( true );
		lcUsu.setReadOnly( true );
		lcUsu.montaSql( false, "USUARIO", "SG" );

		// Carrega campos da tabela de status
		
		lcStatusOS.add( new GuardaCampo( txtCodStatus, "CodStatus", "Cód.Status", ListaCampos.DB_PK,false ) );
		// The status lookup reads STATUSOS descriptions. Its code also drives the latest-status
		// subquery in carregaTabela.
		lcStatusOS.add( new GuardaCampo( txtDescStatus, "DescStatus", "Descrição do Status", ListaCampos.DB_SI,false ) );
		lcStatusOS.montaSql( false, "STATUSOS", "VD" );
		lcStatusOS.setReadOnly( true );
		lcStatusOS.setQueryCommit( false );
		txtCodStatus.setTabelaExterna( lcStatusOS );
		txtCodStatus.setFK( true );
		txtCodStatus.setNomeCampo( "CodStatus" );
		txtDescStatus.setSize( 350, 20 );

		// The country, state and municipality lookups form a chain. lcUF filters states by the
		// country code in txtCodPais, and lcMunic filters municipalities by the acronym in
		// txtSiglaUF, so a state must belong to the chosen country and a municipality to the
		// chosen state.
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
		// The #S placeholder is tied to txtSiglaUF, which restricts the municipality lookup to the
		// selected state.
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
	  	// The state lookup is restricted in the same way to the country in txtCodPais; setConexao
	  	// presets that code to 1.
	  	lcUF.setDinWhereAdic( "CODPAIS = #S", txtCodPais );
	  	lcUF.montaSql( false, "UF", "SG" );
	  	lcUF.setReadOnly( true );
	  	lcUF.setQueryCommit( false );
	  	lcUF.setReadOnly( true );
	  	txtSiglaUF.setTabelaExterna( lcUF );
		txtSiglaUF.setFK( true );
		txtSiglaUF.setNomeCampo( "SiglaUF" );		
		

		// Inside pnCli the header goes north and the grid center, so the grid takes whatever
		// height remains below the filters.
		Container c = getTela();
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pnCli, BorderLayout.CENTER );
		pnCli.add( pinCab, BorderLayout.NORTH );

		pnCli.add( spnTab, BorderLayout.CENTER );

		adicBotaoSair();

		// Each filter group is an opaque title label over a label with an etched border. The title
		// is added first, so Swing paints it above the border and it hides the line behind its
		// text.
		JLabel periodo = new JLabel( "Período", SwingConstants.CENTER );
		periodo.setOpaque( true );
		JLabel borda = new JLabel();
		borda.setBorder( BorderFactory.createEtchedBorder() );
		pinCab.adic( periodo, 20, 5, 60, 20 );
		pinCab.adic( borda, 7, 15, 266, 45 );
		pinCab.adic( txtDtIni, 20, 30, 100, 20 );
		pinCab.adic( new JLabel( "até", SwingConstants.CENTER ), 120, 30, 40, 20 );
		pinCab.adic( txtDtFim, 160, 30, 100, 20 );
		pinCab.adic( new JLabel( "Pesquisar por", SwingConstants.CENTER ), 17, 60, 100, 20 );
		pinCab.adic( rgPeriodo, 7, 80, 266, 30 );
		JLabel valores = new JLabel( "Valores entre", SwingConstants.CENTER );
		valores.setOpaque( true );
		JLabel borda1 = new JLabel();
		borda1.setBorder( BorderFactory.createEtchedBorder() );
		pinCab.adic( valores, 20, 110, 100, 20 );
		pinCab.adic( borda1, 7, 120, 266, 45 );
		pinCab.adic( txtValorMenor, 20, 135, 100, 20 );
		pinCab.adic( new JLabel( "até", SwingConstants.CENTER ), 120, 135, 40, 20 );
		pinCab.adic( txtValorMaior, 160, 135, 100, 20 );
	    JLabel statusOS = new JLabel( "Status OS", SwingConstants.CENTER );
	    statusOS.setOpaque( true );
	    JLabel borda2 = new JLabel();
	    borda2.setBorder( BorderFactory.createEtchedBorder() );
	    pinCab.adic( statusOS, 15, 165, 60, 18 );
	    pinCab.adic( borda2, 7, 175, 266, 50 );
	    pinCab.adic( cbStsOSAberta, 25, 180, 100, 20 );
	    pinCab.adic( cbStsOSCancelada, 140, 180, 100, 20 );
	    pinCab.adic( cbStsOSFechada, 25, 200, 100, 20 );
	    pinCab.adic( cbStsOSSemSolucao, 140, 200, 120, 20 );
		// Second column at x 280 holds the client, status, commissioner and user codes with their
		// descriptions. Each label sits 19 pixels above its field, and rows are 38 pixels apart.
		pinCab.adic( new JLabel( "Cód.Cliente" ), 280, 0, 77, 20 );
		pinCab.adic( txtCodCli, 280, 19, 77, 20 );
		pinCab.adic( new JLabel( "Razão Social do Cliente" ), 360, 0, 220, 20 );
		pinCab.adic( txtRazCli, 360, 19, 220, 20 );
	    pinCab.adic( new JLabel( "Cod.Status" ), 280, 38, 77, 20 );
	    pinCab.adic( txtCodStatus, 280, 57, 77, 20 );
	    pinCab.adic( new JLabel( "Descrição do Status" ), 360, 38, 220, 20 );
	    pinCab.adic( txtDescStatus, 360, 57, 220, 20 );		
		pinCab.adic( new JLabel( "Cód.Comis." ), 280, 76, 77, 20 );
		pinCab.adic( txtCodComis, 280, 95, 77, 20 );
		pinCab.adic( new JLabel( "Nome do Comissionado" ), 360, 76, 220, 20 );
		pinCab.adic( txtNomeComis, 360, 95, 220, 20 );
        pinCab.adic( new JLabel( "ID.Usuário" ), 280, 114, 77, 20 );
        pinCab.adic( txtIdUsu, 280, 133, 77, 20 );
        pinCab.adic( new JLabel( "Nome do Usuário" ), 360, 114, 220, 20 );
        pinCab.adic( txtNomeUsu, 360, 133, 220, 20 );		
		JLabel statusFin = new JLabel( "Status Financeiro", SwingConstants.CENTER );
		statusFin.setOpaque( true );
		JLabel borda3 = new JLabel();
		borda3.setBorder( BorderFactory.createEtchedBorder() );
		pinCab.adic( statusFin, 288, 155, 140, 18 );
		pinCab.adic( borda3, 280, 165, 300, 70 );
		pinCab.adic( cbStsFinEmAberto, 298, 170, 100, 20 );
		pinCab.adic( cbStsFinPaga, 413, 170, 100, 20 );
		pinCab.adic( cbStsFinFaturada, 298, 190, 100, 20 );		
		pinCab.adic( cbStsFinCarteira, 413, 190, 100, 20 );
		pinCab.adic( cbStsFinAFaturar, 298, 210, 100, 20 );
		pinCab.adic( cbStsFinPagoParcial, 413, 210, 100, 20 );
		// Third column at x 590 holds the country, state and municipality lookups, then the four
		// action buttons below them.
		pinCab.adic( new JLabel( "Cód.País" ), 590, 0, 77, 20 );
        pinCab.adic( txtCodPais, 590, 19, 77, 20 );
        pinCab.adic( new JLabel( "Nome do País" ), 670, 0, 220, 20 );
        pinCab.adic( txtDescPais, 670, 19, 220, 20 );
		pinCab.adic( new JLabel( "Sigla UF" ), 590, 38, 77, 20 );
		pinCab.adic( txtSiglaUF, 590, 57, 77, 20 );
		pinCab.adic( new JLabel( "Nome da UF" ), 670, 38, 220, 20 );
		pinCab.adic( txtNomeUF, 670, 57, 220, 20 );
		pinCab.adic( new JLabel( "Cód.Munic." ), 590, 76, 77, 20 );
		pinCab.adic( txtCodMunic, 590, 95, 77, 20 );
		pinCab.adic( new JLabel( "Nome do Município" ), 670, 76, 220, 20 );
		pinCab.adic( txtDescMunic, 670, 95, 220, 20 );
		pinCab.adic( btBusca, 590, 130, 145, 30 );
		pinCab.adic( btPrevimp, 747, 130, 145, 30 );
		pinCab.adic( btImprimirOS, 590, 170, 145, 30 );
		pinCab.adic( btCadCli, 747, 170, 145, 30 );
		// Both dates start at today, so an unchanged period covers only the current day.
		txtDtIni.setVlrDate( new Date() );
		txtDtFim.setVlrDate( new Date() );

		// tabela de ordens de serviço

		tab.adicColuna( "Ítem" );
		// There are twenty-two columns, indexes 0 to 21. carregaTabela writes each row in this
		// same order.
		tab.adicColuna( "Cód.OS" );
		tab.adicColuna( "Cód.Cliente" );
		tab.adicColuna( "Razão Social do Cliente" );
		tab.adicColuna( "Dt.Abertura" );
		tab.adicColuna( "Dt.Fechamento" );
		tab.adicColuna( "Dt.Validade" );
		tab.adicColuna( "Autoriz." );
		tab.adicColuna( "Vlr.It.OS" );
		tab.adicColuna( "Status OS" );
		tab.adicColuna( "Status Fin." );
		tab.adicColuna( "Endereço" );
		tab.adicColuna( "Número" );
		tab.adicColuna( "Bairro" );
		tab.adicColuna( "Complemento" );
		tab.adicColuna( "Ponto Ref." );
		tab.adicColuna( "Cidade" );
		tab.adicColuna( "Fone 1" );
		tab.adicColuna( "Fone 2" );
		tab.adicColuna( "Celular" );
		tab.adicColuna( "Observações do Cliente" );
		tab.adicColuna( "Observações da OS" );

		// Column widths in pixels, using the same indexes as the columns above.
		tab.setTamColuna( 40, 0 );
		tab.setTamColuna( 65, 1 );
		tab.setTamColuna( 70, 2 );
		tab.setTamColuna( 250, 3 );
		tab.setTamColuna( 80, 4 );
		tab.setTamColuna( 89, 5 );
		tab.setTamColuna( 80, 6 );
		tab.setTamColuna( 80, 7 );
		tab.setTamColuna( 80, 8 );
		tab.setTamColuna( 85, 9 );
		tab.setTamColuna( 85, 10 );
		tab.setTamColuna( 250, 11 );
		tab.setTamColuna( 60, 12 );
		tab.setTamColuna( 130, 13 );
		tab.setTamColuna( 160, 14 );
		tab.setTamColuna( 160, 15 );
		tab.setTamColuna( 150, 16 );
		tab.setTamColuna( 90, 17 );
		tab.setTamColuna( 90, 18 );
		tab.setTamColuna( 90, 19 );
		tab.setTamColuna( 300, 20 );
		tab.setTamColuna( 300, 21 );
    	
		// A double click on the grid opens the client detail screen through abreOS.
		tab.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				if ( mevt.getSource() == tab ) {
					if ( mevt.getClickCount() == 2 ) {
						abreOS();
					}
	        	}
	      	}
	    } );
		
		// informacoes sobre o periodo
        txtDtIni.addFocusListener( this );
        // The date and value fields reload the grid when they lose focus. keyPressed moves focus
        // onward when Enter is pressed in them.
        txtDtFim.addFocusListener( this );	
        txtDtFim.addKeyListener( this );
        rgPeriodo.addRadioGroupListener( this );	
        txtValorMenor.addFocusListener( this );
        txtValorMenor.addKeyListener( this );
        txtValorMaior.addFocusListener( this );	
        txtValorMaior.addKeyListener( this );
        
        // informacoes sobre status de ordens de serviço
        
        cbStsOSAberta.addCheckBoxListener( this );
        // Each order status box reruns the search as soon as its value changes, through
        // valorAlterado.
        cbStsOSCancelada.addCheckBoxListener( this );
        cbStsOSFechada.addCheckBoxListener( this );
        cbStsOSSemSolucao.addCheckBoxListener( this );
        
        // informações sobre status financeiro
        
        cbStsFinEmAberto.addCheckBoxListener( this );
		// The financial status boxes registered here also reload the grid on every change.
		cbStsFinPaga.addCheckBoxListener( this );
		cbStsFinPagoParcial.addCheckBoxListener( this ); 
		cbStsFinFaturada.addCheckBoxListener( this );
		cbStsFinCarteira.addCheckBoxListener( this );
		
		// informações sobre o cliente
		
        txtCodCli.addFocusListener( this );	
        // The client code reloads on focus loss and takes part in the Enter chain.
        txtCodCli.addKeyListener( this );
        
        // informacoes sobre o status
        
        txtCodStatus.addKeyListener( this );
        
        // informacoes sobre o comissionado
        
		txtCodComis.addFocusListener( this );
		// The commissioner code behaves like the client code: it reloads on focus loss and follows
		// the Enter chain.
		txtCodComis.addKeyListener( this );
		
		// informacoes sobre o usuario
        
        txtIdUsu.addFocusListener( this );
        // The user id reloads on focus loss and passes Enter on to the country code.
        txtIdUsu.addKeyListener( this );
        
        // informações sobre o pais, UF e municipio

		txtCodPais.addKeyListener( this );
		// The country, state and municipality fields, like txtCodStatus, listen only for keys. A
		// new value there is applied at the next search started by the button, a check box or
		// another field's focus loss.
		txtSiglaUF.addKeyListener( this );
		txtCodMunic.addKeyListener( this );
        
        // informações sobre botões 
        
		btBusca.addActionListener( this );
        // All buttons share actionPerformed, which dispatches on the source.
        btPrevimp.addActionListener( this );
        btImprimirOS.addActionListener( this );
        btConsVenda.addActionListener( this );
        btCadCli.addActionListener( this );
        btConsVenda.setToolTipText( "Busca Ordem de Serviço.");
        
        // teclas no botão Buscar (btBusca)
        
        btBusca.addKeyListener( this );
	}

	/**
	 * Rebuilds the order query from the current filters, runs it and refills the grid. The fixed
	 * SQL joins order and client; a where string collects one AND clause per active filter, and
	 * the parameters are then bound in exactly the order those clauses were appended.
	 */
	private void carregaTabela() {

		StringBuilder sql = new StringBuilder();
		StringBuilder where = new StringBuilder();
		StringBuilder statusOS = new StringBuilder();
		StringBuilder statusFin = new StringBuilder();
		String sStatusFin = "";
		boolean bUsaOr = false;		
		boolean bUsaWhere = false;
		// Each filter flag is computed once and read twice: once when appending its clause and
		// once when binding its values. Both passes therefore agree on which placeholders exist.
		boolean cliente = txtCodCli.getVlrInteger().intValue() > 0;
		boolean comissionado = txtCodComis.getVlrInteger().intValue() > 0;
		boolean caixa = txtCodCaixa.getVlrInteger().intValue() > 0;		
		boolean usuario = txtIdUsu.getVlrString().trim().length() > 0;
		boolean codstatus = txtCodStatus.getVlrString().trim().length() > 0;
		boolean codpais = txtCodPais.getVlrString().trim().length() > 0;
		boolean siglauf = txtSiglaUF.getVlrString().trim().length() > 0;
		// The period clause is always the first part of where. With rgPeriodo at "F" it reads "
		// AND DATAFECHAM BETWEEN ? AND ?", otherwise it uses DTOS. Its two placeholders are bound
		// right after company and branch.
		boolean codmunic = txtCodMunic.getVlrString().trim().length() > 0;

		where.append( new StringBuilder( " AND " ).append( "F".equals( rgPeriodo.getVlrString() ) ? "DATAFECHAM " : "DTOS " ).append( "BETWEEN ? AND ?" ).toString() );

		// Para mostrar valores maiores e menores
		if ( !txtValorMenor.getVlrString().equals("") && !txtValorMaior.getVlrString().equals("") ) {
			where.append( " AND O.VLRLIQOS >= " ).append( txtValorMenor.getVlrBigDecimal() );
			where.append( " AND O.VLRLIQOS <= " ).append( txtValorMaior.getVlrBigDecimal() );
		}
		
		// tratamento para o status de ordens de serviço				

		if ( "S".equals( cbStsOSAberta.getVlrString() ) ) {
            // Aberta matches both '*' and 'OA', the two codes getStatusOS shows as ABERTO. Each
            // later box adds a comma only when the list is not empty, so checking Aberta and
            // Fechada yields '*','OA','OF'.
            statusOS.append("'*','OA'");
        }
		
		if ( "S".equals( cbStsOSCancelada.getVlrString() ) ) {			
            if ( statusOS.length() > 0 ) {
                statusOS.append( "," );
            }
            statusOS.append( "'CA'" );
        }
		
		if ( "S".equals( cbStsOSFechada.getVlrString() ) ) {			
            if ( statusOS.length() > 0 ) {
                statusOS.append( "," );
            }
            statusOS.append( "'OF'" );
        }		

		if ( "S".equals( cbStsOSSemSolucao.getVlrString() ) ) {			
            if ( statusOS.length() > 0 ) {
                statusOS.append( "," );
            }
            statusOS.append( "'SS'" );
        }
		
		// Tratamento para status financeiros
		
		if ( "S".equals( cbStsFinEmAberto.getVlrString() ) ) {
            // Em Aberto covers both the empty code and 'A'. With Paga also checked, the list
            // becomes '','A','P'.
            statusFin.append( "'','A'" );
        }

        if ( "S".equals( cbStsFinFaturada.getVlrString() ) ) {
            if ( statusFin.length() > 0 )
                statusFin.append( "," );
            statusFin.append( "'F'" );
        }

        if ( "S".equals( cbStsFinCarteira.getVlrString() ) ) {
            if ( statusFin.length() > 0 )
                statusFin.append( "," );
            statusFin.append( "'C'" );
        }

        if ( "S".equals( cbStsFinPaga.getVlrString() ) ) {
            if ( statusFin.length() > 0 )
                statusFin.append( "," );
            statusFin.append( "'P'" );
        }

        if ( "S".equals( cbStsFinPagoParcial.getVlrString() ) ) {
            if ( statusFin.length() > 0 )
                statusFin.append( "," );
            statusFin.append( "'I'" );
        }
		
		if ( "S".equals( cbStsFinAFaturar.getVlrString() ) ) {
			if ( statusFin.length() > 0 ) {
				statusFin.append( "," );
			}
			statusFin.append( "'B'" );
		}
		
		// A status group with no box checked adds no clause, so it leaves that status unfiltered
		// rather than excluding every row.
		if ( statusOS.length() > 0 ) {
            where.append( new StringBuilder( " AND O.STATUSOS IN(" ).append( statusOS.toString() ).append( ") " ).toString() );
        }
		
		if ( statusFin.length() > 0 ) {
            where.append( new StringBuilder( " AND O.STATUSFIN IN(" ).append( statusFin.toString() ).append( ") " ).toString() );
        }

		// Client and commissioner filters match the composite key of company, branch and code.
		// Their three placeholders are bound in that order further down.
		if ( cliente )
			where.append( " AND O.CODEMPCL=? AND O.CODFILIALCL=? AND O.CODCLI=? " );
		
		if ( comissionado )
			where.append( " AND O.CODEMPVD=? AND O.CODFILIALVD=? AND O.CODVEND=? " );
				

		// Users are matched by the id that inserted the order.
		if ( usuario ) {
			where.append( " AND O.IDUSUINS=? " );
		}

		// Keeps orders whose most recent VDOSSTATUS entry carries the chosen code. FIRST 1
		// combined with ordering by date, then time, descending picks that latest entry, scoped to
		// the status lookup's branch and company.
		if ( codstatus ) {
			where.append( " AND (SELECT FIRST 1 S.CODSTATUS " );
			where.append( "FROM VDOSSTATUS S " );
			where.append( "WHERE S.CODOS=O.CODOS AND S.CODFILIAL=O.CODFILIAL AND S.CODEMP=O.CODEMP " );
			where.append( "AND S.CODFILIALST=? AND S.CODEMPST=?" );
			where.append( "ORDER BY S.DATASTATUS DESC, S.HORASTATUS DESC ) = ? " );
		}

		// The location filters test the client's address columns in CL, not columns of the order
		// itself.
		if ( codpais ) {
			where.append( "AND CL.CODPAIS=? " );
		}

		if ( siglauf ) {
			where.append( "AND CL.SIGLAUF=? " );
		}

		if ( codmunic ) {
			where.append( "AND CL.CODMUNIC=? " );
		}
		
		// STATUSOS and STATUSFIN fall back to 'OA' and 'A' when null, so the mapping methods
		// always receive a string. STATUS takes the description of the highest status code
		// recorded for the order, or 'SEM STATUS' when there is none.
		sql.append( "SELECT COALESCE(O.STATUSOS,'OA') STATUSOS, COALESCE(O.STATUSFIN,'A') STATUSFIN, O.CODOS, O.DTOS, O.DTVENCOS, " );
		sql.append( "O.DATAFECHAM, O.CODCLI, CL.NOMECLI, CL.FONECLI, '-' VENCAUTORIZOS, '-' NUMAUTORIZOS, " );
		sql.append( "CL.CIDCLI, '-' APROVITOS, O.VLRLIQOS VLRLIQITOS, " );
		sql.append( "'-' VLRLIQVENDA, OBSOS, ");
		sql.append( "COALESCE((SELECT FIRST 1 SO.DESCSTATUS FROM VDSTATUSOS SO " );
		sql.append( "INNER JOIN VDOSSTATUS OS ON SO.CODEMP=OS.CODEMPST AND SO.CODFILIAL=OS.CODFILIALST AND SO.CODSTATUS=OS.CODSTATUS " );
		sql.append( "WHERE OS.CODEMP=O.CODEMP AND OS.CODFILIAL=O.CODFILIAL AND OS.CODOS=O.CODOS ORDER BY SO.CODSTATUS DESC)" ); 
		sql.append( ", 'SEM STATUS') AS STATUS, CL.ENDCLI, CL.NUMCLI, CL.CELCLI, CL.BAIRCLI, " );
		sql.append( "COALESCE(CL.DDDCLI,'') AS DDDCLI, COALESCE(CL.DDDFAXCLI,'') AS DDDFAXCLI, " );
		sql.append( "CL.FAXCLI, COALESCE(CL.DDDCELCLI,'') AS DDDCELCLI, CL.CELCLI, CL.PONTOREF, CL.COMPLCLI, CL.OBSCLI " );
		// Order and client are joined through CODEMPCL, CODFILIALCL and CODCLI in the WHERE text
		// that follows.
		sql.append( "FROM ATORDSERVODONTO O, VDCLIENTE CL " );
		sql.append( "WHERE O.CODEMP=? AND O.CODFILIAL=? AND " );
		sql.append( "CL.CODEMP=O.CODEMPCL AND CL.CODFILIAL=O.CODFILIALCL AND CL.CODCLI=O.CODCLI " );
		// Every clause in where starts with AND, so the string chains directly onto the fixed join
		// conditions.
		sql.append( where );
		sql.append( "ORDER BY O.CODOS"  );
		try {

			// Placeholders are bound in append order: order company and branch, the two dates,
			// then the values of each active filter. A new clause needs its binding added at the
			// matching position.
			PreparedStatement ps = con.prepareStatement( sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			
			int param = 1;			
			ps.setInt( param++, Aplicativo.iCodEmp );
			// The order's branch comes from the master branch of ATORDSERVODONTO. The client,
			// commissioner and status filters use the branch of their own lookup instead.
			ps.setInt( param++, ListaCampos.getMasterFilial( "ATORDSERVODONTO" ) );
			ps.setDate( param++, Funcoes.dateToSQLDate( txtDtIni.getVlrDate() ) );
			ps.setDate( param++, Funcoes.dateToSQLDate( txtDtFim.getVlrDate() ) );

			if ( cliente ){
				ps.setInt( param++, Aplicativo.iCodEmp );
				ps.setInt( param++, lcCli.getCodFilial() );
				ps.setInt( param++, txtCodCli.getVlrInteger() );
			}

			if ( comissionado ){
				ps.setInt( param++, Aplicativo.iCodEmp );
				ps.setInt( param++, lcComis.getCodFilial() );
				ps.setInt( param++, txtCodComis.getVlrInteger() );
			}

			if ( usuario ) {
				ps.setString( param++, txtIdUsu.getVlrString() );
			}

			if ( codstatus ) {
				ps.setInt( param++, lcStatusOS.getCodFilial() );
				ps.setInt( param++, Aplicativo.iCodEmp );
				ps.setInt( param++, txtCodStatus.getVlrInteger() );
			}

			if ( codpais ) {
				ps.setInt( param++, txtCodPais.getVlrInteger() );
			}

			if ( siglauf ) {
				ps.setString( param++, txtSiglaUF.getVlrString() );
			}

			if ( codmunic ) {
				ps.setString( param++, txtCodMunic.getVlrString() );
			}
												
			// A scroll-insensitive, read-only result is requested; the loop below only moves
			// forward through it.
			ResultSet rs = ps.executeQuery();

			int iLin = 0;

			// The grid is cleared only after the query has run, so a failed search leaves the
			// previous rows on screen.
			tab.limpa();
			
			// iItem is a 1-based display counter kept apart from iLin, the 0-based grid row; the
			// first row shows item "1" at row 0.
			int iItem = 1;

			while ( rs.next() ) {
				tab.adicLinha();				
				String sStatusOS = getStatusOS(rs.getString( "STATUSOS" ) );
				sStatusFin = getStatusFin(rs.getString( "STATUSFIN" ) );				
				tab.setValor( new StringBuilder( String.valueOf( iItem++ ) ).toString(), iLin, 0 );
				// OS and client codes are stored as Integer objects. abreOS and
				// abreCadastroCliente cast column 2 back to Integer.
				tab.setValor( new Integer( rs.getInt( "CODOS" ) ), iLin, 1 );
				tab.setValor( new Integer( rs.getInt( "CODCLI" ) ), iLin, 2 );
				tab.setValor( rs.getString( "NOMECLI" ) != null ? rs.getString( "NOMECLI" ).trim() : "", iLin, 3 );						
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTOS" ) ), iLin, 4 );
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DATAFECHAM" ) ), iLin, 5 );
				tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTVENCOS" ) ), iLin, 6 );
				tab.setValor( "", iLin, 7 );
				// The value is shown as a currency string with 2 decimals; a null value becomes an
				// empty string first. imprimir later parses this text back with
				// strCurrencyToDouble.
				tab.setValor( ( Funcoes.strDecimalToStrCurrency( 2, ( rs.getString( "VLRLIQITOS" ) != null ? rs.getString( "VLRLIQITOS" ) : "" ) ) ), iLin, 8 );				
				tab.setValor( sStatusOS, iLin, 9 );
				tab.setValor( sStatusFin, iLin, 10 );
				tab.setValor( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() : "", iLin, 11 );
				tab.setValor( rs.getString( "NUMCLI" ) != null ? rs.getString( "NUMCLI" ).trim() : "", iLin, 12 );
				tab.setValor( rs.getString( "BAIRCLI" ) != null ? rs.getString( "BAIRCLI" ).trim() : "", iLin, 13 );
				tab.setValor( rs.getString( "COMPLCLI" ) != null ? rs.getString( "COMPLCLI" ).trim() : "", iLin, 14 );
				tab.setValor( rs.getString( "PONTOREF" ) != null ? rs.getString( "PONTOREF" ).trim() : "", iLin, 15 );
				tab.setValor( rs.getString( "CIDCLI" ) != null ? rs.getString( "CIDCLI" ).trim() : "", iLin, 16 );
				// Phone, fax and cell columns join DDD and number with no separator, so DDD 11 and
				// number 12345678 become 1112345678. The query coalesces the DDD columns to '' so
				// they can be trimmed.
				tab.setValor( rs.getString( "FONECLI" ) != null ? rs.getString( "DDDCLI" ).trim() + rs.getString( "FONECLI" ).trim() : "", iLin, 17 );
				tab.setValor( rs.getString( "FAXCLI" ) != null ? rs.getString( "DDDFAXCLI" ).trim() + rs.getString( "FAXCLI" ).trim() : "", iLin, 18 );
				tab.setValor( rs.getString( "CELCLI" ) != null ? rs.getString( "DDDCELCLI" ).trim() + rs.getString( "CELCLI" ).trim() : "", iLin, 19 );
				tab.setValor( rs.getString( "OBSCLI" ) != null ? rs.getString( "OBSCLI" ).trim() : "", iLin, 20 );
				tab.setValor( rs.getString( "OBSOS" ) != null ? rs.getString( "OBSOS" ).trim() : "", iLin, 21 );
				iLin++;
			}
			// Commits only when auto-commit is off, closing the transaction the select ran in.
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException e ) {
			Funcoes.mensagemErro( this, "Erro ao pesquisar Ordens de Serviço!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}

	/**
	 * Prints or previews the rows now in the grid, not a fresh query, on a 136-column layout. The
	 * header repeats on each page, and a total of the value column ends the report.
	 */
	private void imprimir( boolean bVisualizar ) {

		ImprimeOS imp = new ImprimeOS( "", con );

		int linPag = 0;
		BigDecimal bTotalLiq = new BigDecimal( "0" );
		boolean bImpFat = false;

		try {

			// Four lines are kept free at the bottom of each page. If verifLinPag returns 66, a
			// page is ejected once the row position reaches 62.
			linPag = imp.verifLinPag() - 4;

			imp.montaCab();
			imp.setTitulo( "Relatório de Ordens de Serviços" );

			imp.limpaPags();

			for ( int iLin = 0; iLin < tab.getNumLinhas(); iLin++ ) {

				// pRow is 0 at the top of each page, so the column header prints at the start of
				// the report and again after each eject.
				if ( imp.pRow() == 0 ) {

					imp.impCab( 136, false );
					imp.say( imp.pRow() + 0, 0, "" + imp.comprimido() );
					imp.say( imp.pRow() + 0, 1, "| Item " );
					imp.say( imp.pRow() + 0, 8, "| Cod.OS" );
					imp.say( imp.pRow() + 0, 18, "| Dt.Abert. " );
					imp.say( imp.pRow() + 0, 31, "| Dt.Fecham." );
					imp.say( imp.pRow() + 0, 44, "| Nome do Cliente" );
					imp.say( imp.pRow() + 0, 95, "|Vlr.Item OS" );
					imp.say( imp.pRow() + 0, 112, "|Status OS  " );
					imp.say( imp.pRow() + 0, 124, "|Status Fin." );
					imp.say( imp.pRow() + 0, 136, "|" );
					imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );

					if ( bImpFat ) {
						imp.say( imp.pRow() + 0, 1, "| Nro. CF" );
						imp.say( imp.pRow() + 0, 15, "| Nro. NF" );
						imp.say( imp.pRow() + 0, 29, "| Data Fat." );
						imp.say( imp.pRow() + 0, 41, "| " );
						imp.say( imp.pRow() + 0, 56, "| " );
						imp.say( imp.pRow() + 0, 87, "| Vlr. Item Fat." );
						imp.say( imp.pRow() + 0, 105, "| " );
						imp.say( imp.pRow() + 0, 124, "| " );
						imp.say( imp.pRow() + 0, 136, "|" );
						imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
					}

					imp.say( imp.pRow() + 0, 0, Funcoes.replicate( "=", 135 ) );
				}
				
				// Each row starts a new line in compressed mode. It prints item, OS code, opening
				// and closing dates, the name cut to 47 characters, the value and the two status
				// texts.
				imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );				
				imp.say( imp.pRow() + 0, 1, "|" + Funcoes.alinhaDir( "" + tab.getValor( iLin, 0 ), 6 ) );
				imp.say( imp.pRow() + 0, 8, "|" + Funcoes.alinhaDir( "" + tab.getValor( iLin, 1 ), 8 ) );
				imp.say( imp.pRow() + 0, 18, "| " + Funcoes.alinhaDir( "" + tab.getValor( iLin, 4 ), 10 ) );
				imp.say( imp.pRow() + 0, 31, "| " + Funcoes.alinhaDir( "" + tab.getValor( iLin, 5 ), 10 ) );
				imp.say( imp.pRow() + 0, 44, "| " + Funcoes.copy("" + tab.getValor( iLin, 3 ), 47 ) );
				imp.say( imp.pRow() + 0, 95, "|" + Funcoes.alinhaDir( "" + tab.getValor( iLin, 8 ), 11 ) );			
				imp.say( imp.pRow() + 0, 112, "|" + Funcoes.copy( "" + tab.getValor( iLin, 9 ), 11 ) );
				imp.say( imp.pRow() + 0, 124, "|" + Funcoes.copy( "" + tab.getValor( iLin, 10 ), 11 ) );				
				imp.say( imp.pRow() + 0, 135, "|" );
				
				if ( bImpFat ) {
					imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
					imp.say( imp.pRow() + 0, 2, "|" + Funcoes.alinhaDir( "" + tab.getValor( iLin, 3 ), 8 ) );
					imp.say( imp.pRow() + 0, 15, "|" + Funcoes.alinhaDir( "" + tab.getValor( iLin, 4 ), 8 ) );
					
					imp.say( imp.pRow() + 0, 29, "|" );
					imp.say( imp.pRow() + 0, 41, "|" );
					imp.say( imp.pRow() + 0, 56, "|" );					
					imp.say( imp.pRow() + 0, 87, "|" + Funcoes.alinhaDir( "" + tab.getValor( iLin, 17 ), 15 ) );
										
					imp.say( imp.pRow() + 0, 105, "|" );
										
					imp.say( imp.pRow() + 0, 124, "|" );
					imp.say( imp.pRow() + 0, 135, "|" );
					
				}

				// Rows are separated by a line of 133 dashes between plus signs.
				imp.say( imp.pRow() + 1, 0, "+" + Funcoes.replicate( "-", 133 ) );
				imp.say( imp.pRow() + 0, 135, "+" );				

				// Adds the row's value by parsing the formatted currency back into a number. Blank
				// or null cells are skipped.
				if ( ( tab.getValor( iLin, 8 ) != null ) && ( !"".equals( tab.getValor( iLin, 8 ) ) ) ) {
					bTotalLiq = bTotalLiq.add( new BigDecimal( Funcoes.strCurrencyToDouble( "" + tab.getValor( iLin, 8 ) ) ) );
				}

				// The page check runs after the row and its separator are written, so a row is
				// never split across pages.
				if ( imp.pRow() >= linPag ) {
					imp.incPags();
					imp.eject();
				}
			}

			imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
			imp.say( imp.pRow() + 0, 0, "|" );
			// The total is printed from column 58, formatted to 12 digits with 2 decimals.
			imp.say( imp.pRow() + 0, 58, "   Valor total de itens:   "
					+ Funcoes.strDecimalToStrCurrency( 12, 2, "     " + bTotalLiq ) );
			imp.say( imp.pRow() + 0, 135, "|" );
			imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
			imp.say( imp.pRow() + 0, 0, Funcoes.replicate( "=", 135 ) );

			imp.eject();

			
			// Closes the print output before the commit and before preview or print.
			imp.fechaGravacao();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro na consulta à tabela de Ordens de Serviços!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			bTotalLiq = null;
		}

		// bVisualizar true opens a preview owned by this frame; false sends the report to the
		// printer.
		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}
	
	/**
	 * Opens the client detail screen for the client of the selected row. Column 2 holds the
	 * Integer that carregaTabela stored.
	 */
	private void abreOS() {

		int iCodCli = (Integer) tab.getValor( tab.getLinhaSel(), 2 );
		
		EDetCli tela = new EDetCli();
		fPrim.criatela( "Ordem de Serviço", tela, con );
		tela.carregaCliente( iCodCli );
	}
	
	/**
	 * Opens the client register screen. When a row is selected, exec loads that row's client;
	 * otherwise the screen opens without loading a client.
	 */
	private void abreCadastroCliente() {
		
		ECliente tela = new ECliente();
		fPrim.criatela( "Cliente", tela, con );
		if ( tab.getLinhaSel() != -1 ) {
			int iCodCli = (Integer) tab.getValor( tab.getLinhaSel(), 2 );
			tela.exec( iCodCli );	
		}
	}
	
	/**
	 * Finds the sale linked to the selected order in VDVENDAOS and shows it in DLConsultaVenda.
	 * With no row selected nothing happens.
	 */
	private void consVenda() {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		// These defaults reach the dialog when no linked sale exists: code 0 and type "V".
		String sTipoVenda = "V";
		int iCodVenda = 0;

		// getLinhaSel returns -1 when no row is selected, which the check below turns into a
		// no-op.
		int iLin = tab.getLinhaSel();
		
		if ( iLin >= 0 ) {
			
			try {
				
				sSQL = "SELECT CODVENDA, TIPOVENDA FROM VDVENDAOS WHERE CODOS=? AND CODEMPOS=? AND CODFILIALOS=? ";

				ps = con.prepareStatement( sSQL );
				// The OS code is read from column 1 as text and parsed, so it must hold a whole
				// number.
				ps.setInt( 1, Integer.parseInt( tab.getValor( iLin, 1 ).toString() ) );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "ATORDSERVODONTO" ) );
				rs = ps.executeQuery();

				// Only the first matching row is used when several sales are linked to the order.
				if ( rs.next() ) {
					iCodVenda = rs.getInt( "CodVenda" );
					sTipoVenda = rs.getString( "TipoVenda" );
				}
				
				rs.close();
				ps.close();

				if ( ! con.getAutoCommit() )
					con.commit();

			} catch ( SQLException err ) {
				Funcoes.mensagemErro( this, "Erro ao buscar a Venda!\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
				// On error the method returns without opening the dialog.
				return;
			} finally {
				ps = null;
				rs = null;
				sSQL = null;
			}
			
			// The dialog is disposed right after setVisible returns.
			DLConsultaVenda dl = new DLConsultaVenda( this, con, iCodVenda, sTipoVenda );			
			dl.setVisible( true );															
			dl.dispose();
		}
	}	
	
	private void imprimirOS( boolean bVisualizar ) {		
		
		tab.getLinhaSel();
	}
	
    /**
     * Maps an order status code to a display label. '*', 'OA', null and any unknown code all give
     * ABERTO, while 'OF' gives FECHADA and 'SS' gives SEM SOLUÇÃO.
     */
    private String getStatusOS( String sStatusOS ) {

    	String sRetorno = "";
    	    			
		if ( ( "*".equals( sStatusOS ) ) || ( "OA".equals( sStatusOS ) ) ) {
			sRetorno = " ABERTO    ";
    	}
		else if ( "OC".equals( sStatusOS ) ) {
    		sRetorno = " COMPLETO  ";
    	}
    	else if ( "OL".equals( sStatusOS ) ) {
    		sRetorno = " LIBERADO  ";
    	}
    	else if ( "OF".equals( sStatusOS ) ) {
    		sRetorno = " FECHADA  ";
    	}
    	else if ( "CA".equals( sStatusOS ) ) {
    		sRetorno = " CANCELADO ";
    	}
    	else if ( "SS".equals( sStatusOS ) ) {
    		sRetorno = "SEM SOLUÇÃO";
    	}
    	else {
    		sRetorno = " ABERTO    ";
    	}
    	    	
    	return sRetorno;
    }
    
    /**
     * Maps a financial status code, with surrounding spaces ignored, to its label. ' F ' gives
     * FATURADO, while 'A', a blank code and every unlisted code such as 'X' give EM ABERTO. The
     * argument must not be null, since trim is called first; carregaTabela meets this through
     * COALESCE in its select.
     */
    public String getStatusFin( String sStatusFin ) {
    	
    	String sRetorno = "";
    	
    	if ( sStatusFin.trim().equals( "P" ) ) {
    		sRetorno = " PAGO";
    	}
		else if ( sStatusFin.trim().equals( "I" ) ) {
    		sRetorno = " PAGO PARCIAL";
    	}
    	else if ( sStatusFin.trim().equals( "F" ) ) {
    		sRetorno = " FATURADO";
    	}
    	else if ( sStatusFin.trim().equals( "R" ) ) {
    		sRetorno = " FAT.PARCIAL";
		}
		else if ( sStatusFin.trim().equals( "B" ) ) {
			sRetorno = " A FATURAR";
    	}	    		    	
		else if ( sStatusFin.trim().equals( "C" ) ) {
    		sRetorno = " EM CARTEIRA";
    	}
    	else if ( ( sStatusFin != null ) && ( ! sStatusFin.trim().equals( "" ) ) && ( ! sStatusFin.trim().equals( "A" ) ) ) {
    		sRetorno = " EM ABERTO";
    	}
    	else {
    		sRetorno = " EM ABERTO";
    	}
    	 
    	return sRetorno;
    }	
      
	
    /**
     * Shows every order of one client. It widens the date range to the limits below, loads the
     * client lookup so the name appears, checks all four order status boxes, and runs the search
     * through btBusca so the usual date checks apply.
     */
    public void execCliente( int iCodCli ) {
    	txtDtIni.setVlrString("01/01/1900");
        txtDtFim.setVlrString("31/12/2099");
        txtCodCli.setVlrString( String.valueOf( iCodCli ) );
        lcCli.carregaDados();
        cbStsOSAberta.setVlrString("S");
        cbStsOSCancelada.setVlrString("S");
        cbStsOSFechada.setVlrString("S");
        cbStsOSSemSolucao.setVlrString("S");        
        // doClick goes through actionPerformed. Both date strings above have 10 characters, so the
        // length checks pass and carregaTabela runs.
        btBusca.doClick();
    }

	/**
	 * Dispatches on the event source to the search, print, sale lookup and client register
	 * actions.
	 */
	public void actionPerformed( ActionEvent evt ) {
		
		if ( evt.getSource() == btConsVenda ) {
			consVenda();
		}
		else if ( evt.getSource() == btBusca ) {
			// A complete date in dd/mm/yyyy form has 10 characters, so a shorter value means the
			// date was not fully typed and no search runs.
			if ( txtDtIni.getVlrString().length() < 10 ) {
				Funcoes.mensagemInforma( this, "Digite a data inicial!" );
			}
			else if ( txtDtFim.getVlrString().length() < 10 ) {
				Funcoes.mensagemInforma( this, "Digite a data final!" );
			}
			else {
				carregaTabela();
			}
		} 
		else if( evt.getSource() == btPrevimp ) {
		  		  imprimir( true );
	  	}
		else if ( evt.getSource() == btImprimirOS ) {
			imprimirOS( true );
		}
		else if ( evt.getSource() == btCadCli ) {
			abreCadastroCliente();
		}
	}

	/**
	 * Must run before any search or lookup. super.setConexao runs first because the lookups below
	 * receive con. Country code 1 is then preset and loaded, so its name shows and the state
	 * lookup, filtered by txtCodPais, starts from that country.
	 */
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		lcCli.setConexao( con );		
		lcComis.setConexao( con );
		lcCaixa.setConexao( con );        
		lcUsu.setConexao( con );        
		lcStatusOS.setConexao( con );        
		lcUF.setConexao( con );
		lcPais.setConexao( con );
		lcMunic.setConexao( con );
		txtCodPais.setVlrInteger( 1 );		
		lcPais.carregaDados();
	}
	
	/**
	 * Enter moves focus along a fixed chain: from the end date to the lower value, and from the
	 * upper value through client, status, commissioner, user, country, state and municipality to
	 * the Buscar button. Only fields registered as key listeners reach this method.
	 */
	public void keyPressed( KeyEvent kevt ) {
        
		if ( kevt.getKeyCode() == KeyEvent.VK_ENTER) {
            if ( txtDtFim.hasFocus() )
                txtValorMenor.requestFocus();
            else if ( txtValorMaior.hasFocus() )
                txtCodCli.requestFocus();
            else if ( txtCodCli.hasFocus() )
            	txtCodStatus.requestFocus();
            else if ( txtCodStatus.hasFocus() )
                txtCodComis.requestFocus();
            else if ( txtCodComis.hasFocus() )
                txtIdUsu.requestFocus();
            else if ( txtIdUsu.hasFocus() )
                txtCodPais.requestFocus();
            else if ( txtCodPais.hasFocus() )
                txtSiglaUF.requestFocus();
            else if ( txtSiglaUF.hasFocus() )
                txtCodMunic.requestFocus();
            else if ( txtCodMunic.hasFocus() )
                btBusca.requestFocus();
        }
	}

	/**
	 * Any check box change reruns the search with the current filters, without the date length
	 * checks that the Buscar button applies.
	 */
	public void valorAlterado( CheckBoxEvent cevt ) {
		carregaTabela();
	}
	
	/**
	 * Switching between issue date and closing date reruns the search at once.
	 */
	public void valorAlterado( RadioGroupEvent revt ) {
		carregaTabela();	
	}
	
	public void focusGained( FocusEvent fevt ) {
	}


	/**
	 * Leaving the end date, client, commissioner, user or either value field reruns the search.
	 * Leaving the end date also moves focus on to the client code.
	 */
	public void focusLost( FocusEvent fevt ) {
		if ( ( fevt.getSource() == txtDtFim ) 
			|| ( fevt.getSource() == txtCodCli ) 
			|| ( fevt.getSource() == txtCodComis ) 
			|| ( fevt.getSource() == txtIdUsu )
			|| ( fevt.getSource() == txtValorMenor )
			|| ( fevt.getSource() == txtValorMaior ) ) {
			carregaTabela();	
			if ( fevt.getSource() == txtDtFim ) {
				txtCodCli.requestFocus();				
			}
		}	
		// Leaving the start date reloads only when the end date already holds a value.
		if ( ( fevt.getSource() == txtDtIni ) && ( txtDtFim.getVlrString().length() > 0 ) ) {
			carregaTabela();			
		}	
	}
}
