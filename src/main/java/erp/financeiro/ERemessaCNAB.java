/*
 * Builds a CNAB 240 or CNAB 400 remittance text file of open receivable installments for one bank
 * and writes it to a file the user picks. The constructor wires lookup lists so that loading a
 * boleto model fills the account and bank, and loading the bank picks the layout; the Gerar button
 * then runs gerar on a separate thread. gerar validates the form, writes the header records, calls
 * geraRegDetalhe to query and write one detail block per installment, writes the trailers and
 * finally stores the file sequence number on the portfolio record. Record counters, running totals
 * and the open FileWriter are fields shared by gerar, geraRegDetalhe and gravaBuffer, and gerar
 * disables the Gerar button until a run ends.
 */
package erp.financeiro;

import erp.financeiro.sicoobapi.EEnvioBoletoAPISicoob;
import erp.funcoes.Funcoes;
import erp.funcoes.boleto.Bradesco;
import erp.funcoes.boleto.FuncoesBoletos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxEvent;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Internal frame that is its own focus, action, checkbox and load listener. The constructor
 * registers it with its buttons, two text fields and two lookup lists, so every callback at the
 * end of the class tells events apart by comparing the event source with these fields.
 */
public class ERemessaCNAB extends EFilho implements FocusListener, ActionListener, 
	CheckBoxListener, CarregaListener {
    
    private static final long serialVersionUID = 1L;

	/**
	 * Opened by gerar on the chosen file, written by gravaBuffer for every header, detail and
	 * trailer block, and closed at the end of gerar, so gravaBuffer only has a usable writer
	 * between those two points.
	 */
	private FileWriter fwRemessa ;

    /**
     * Full path built by valida from the save dialog's directory plus file name; gerar stops with
     * a message while it is blank.
     */
    private String sFileName ="";

    private String sCnpjEmp = "";
    private String sInscEmp = "";

    private JPanelPad pinRemessa = new JPanelPad( 500, 490 );

    private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
    private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
    private JTextFieldPad txtDataGeracao = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
    
    /**
     * Public, like txtContrSeqRemessa, so callers can fill it; exec sets it and then loads
     * lcModBol, which brings in description, modality and account number.
     */
    public JTextFieldPad txtCodModBol = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
    private JTextFieldFK txtDescModBol = new JTextFieldFK(JTextFieldPad.TP_STRING, 50,0);
    
    /**
     * Modality loaded with the model; the 756 CNAB 400 detail writes it through strZero with width
     * 2, and the 237 detail passes it to the bank helper.
     */
    private JTextFieldPad txtMdeCob = new JTextFieldPad(JTextFieldPad.TP_STRING, 3, 0 );
    /**
     * Portfolio code: it keys the three convênio lookups, is written into the 001 headers and the
     * 001 CNAB 400 detail, and forms part of the 756 CNAB 240 nosso número.
     */
    private JTextFieldPad txtCodCartCob = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);
    private JTextFieldFK txtDescCartCob = new JTextFieldFK(JTextFieldPad.TP_STRING, 50,0);

    /**
     * Account number as stored, possibly with '.' and '-'. A '-' means the last digit is a check
     * digit; every use strips non-digits and splits off the last one, e.g. "123.456-7" becomes
     * "1234567", then body "123456" and digit "7".
     */
    private JTextFieldPad txtCodConta = new JTextFieldPad(JTextFieldPad.TP_STRING, 10, 0 );
    private JTextFieldFK txtDescConta = new JTextFieldFK(JTextFieldPad.TP_STRING, 50,0);
    /**
     * Agency as stored; a '-' marks a trailing check digit. For example "1234-5" is stripped to
     * "12345", which the code splits into "1234" and "5".
     */
    private JTextFieldPad txtAgenciaConta = new JTextFieldPad(JTextFieldPad.TP_STRING, 6, 0 );
    
    /**
     * Bank code loaded from the account; its value ("001", "756", "237", "004", "341") selects
     * every format branch in gerar and geraRegDetalhe, the default portfolio in exec and the
     * default layout in afterCarrega.
     */
    private JTextFieldPad txtCodBanco = new JTextFieldPad(JTextFieldPad.TP_STRING, 3, 0);
    private JTextFieldFK txtNomeBanco = new JTextFieldFK(JTextFieldPad.TP_STRING, 50,0);
    
    // Cliente
    private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
    
    private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
    private JTextFieldPad txtNomeCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );
    
    private JTextFieldFK txtAtivoCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );
    private JTextFieldFK txtPessoaCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );
    private JTextFieldPad txtCpfCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 11, 0 );
    private JTextFieldPad txtCnpjCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 14, 0 );
    private JTextFieldPad txtRgCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );
    private JTextFieldPad txtInscCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );
    
    private JTextFieldPad txtEndCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );
    private JTextFieldPad txtNumCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
    
    private JTextFieldPad txtDDDCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
    private JTextFieldPad txtFoneCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 12, 0 );
    private JTextFieldPad txtRamalCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );
    
    private JTextFieldPad txtDDDFaxCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
    private JTextFieldPad txtFaxCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
    
    private JTextFieldPad txtDDDCelCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
    private JTextFieldPad txtCelCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
    
    private JTextFieldPad txtContCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 40, 0 );
    
    private JTextFieldPad txtCidCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
    private JTextFieldPad txtEstCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
    private JTextFieldPad txtCepCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
    private JTextFieldPad txtTpInscCli = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
    
     
    /**
     * Last file sequence number kept on the portfolio record. gerar writes this value plus one
     * into the headers and, only after the trailer is written, stores that new value back through
     * lcCartCob.
     */
    public JTextFieldPad txtContrSeqRemessa = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
    /**
     * With "N" (the default) the detail query adds DTREMESSA IS NULL, so only installments never
     * sent are taken; with "S" that condition is dropped and earlier ones come back too.
     */
    private JCheckBoxPad cbIgnorarRemAnter = new JCheckBoxPad("Ignorar Remessas anteriores?","S","N");
    
    private JButton btGerar = new JButton( Icone.novo( "btGerar.gif" ) );
    private JButton btEnviarViaAPI = new JButton("Enviar via API", Icone.novo("btExecuta.gif"));
    
    /**
     * Date filter choice; its values "E", "V" and "A" make geraRegDetalhe filter on DTITREC,
     * DTVENCITREC or DTALT respectively.
     */
    private JRadioGroup<String, String> rgFiltro = null;
    private Vector<String> vLabsFiltro = new Vector<String>();
    private Vector<String> vValsFiltro = new Vector<String>();

    /**
     * Layout choice with values "240" and "400"; afterCarrega resets it whenever the bank lookup
     * loads, and valida rejects bank 341 with anything other than "400".
     */
    private JRadioGroup<String, String> rgLayout = null;
    private Vector<String> vLabsLayout = new Vector<String>();
    private Vector<String> vValsLayout = new Vector<String>();
    
    /**
     * Line terminator appended after every record, so each record in the file ends with a carriage
     * return and line feed.
     */
    private String CR = "\r\n";

    private JLabelPad lbAnd = new JLabelPad();

    // listas de captura

    private ListaCampos lcModBol = new ListaCampos( this );
    /**
     * Account lookup, keyed by the account number the model brings in; afterCarrega loads it after
     * each model load.
     */
    private ListaCampos lcConta = new ListaCampos(this, "CC");
    private ListaCampos lcBanco = new ListaCampos(this, "BO");
    /**
     * Portfolio lookup; it is left writable because gerar edits and posts ContrSeqRemessa through
     * it at the end of a successful run.
     */
    private ListaCampos lcCartCob = new ListaCampos(this, "CB");
    /**
     * Client lookup; only the code and company name are placed on the panel, and a non-empty
     * client code adds a client filter to the detail query and a suffix to the default file name.
     */
    private ListaCampos lcCli = new ListaCampos( this );

    // Códigos empresas

    private int iCodEmp = Aplicativo.iCodEmp;

    private int iCodFilial = Aplicativo.iCodFilial;

    // Sequencial de registros
    private int iSeqR = 0;
    private int iSeq = 0;
    
    // Quantidade de registros
    private int iNumReg = 0;
    
    // variaveis para conta da quantidade de titulos e seus valres
	private int iQtdTitCobSimp = 0;
	private int iQtdTitCobVinc = 0;
	private int iQtdTitCobCauc = 0;
	private int iQtdTitCobDesc = 0;
	private double dVlrTitCobSimp = 0.00;
	private double dVlrTitCobVinc = 0.00;
	private double dVlrTitCobCauc = 0.00;
	private double dVlrTitCobDesc = 0.00;
    
    /**
     * Branch CNPJ without formatting, fetched by gerar before the header and reused by the 756 and
     * 001 CNAB 400 detail records and the 341 detail helper.
     */
    private String sCNPJEmp = "";
    
    /**
     * Builds the form: lookup lists first, then the panel layout, default dates and listeners. The
     * database connection arrives later through setConexao.
     */
    public ERemessaCNAB() {

        super(false);

        setTitulo( "Gera Arquivo Remessa CNAB" );
        setAtribos( 50, 20, 390, 500 );

        btGerar.setToolTipText( "Gerar arquivo Remessa CNAB" );

        Container c = getContentPane();
        c.setLayout( new BorderLayout() );

        c.add( pinRemessa, BorderLayout.WEST );



        adicBotaoSair();


        /******************************
         * Tabela Modelo de Boletos *
         ******************************/

        lcModBol.add( new GuardaCampo( txtCodModBol, "CodModBol", "Cód.Mod.bol.", ListaCampos.DB_PK, true ) );
        lcModBol.add( new GuardaCampo( txtDescModBol, "DescModBol", "Descrição do Modelo de boleto/DP", ListaCampos.DB_SI, false ) );
        lcModBol.add( new GuardaCampo( txtMdeCob, "mdeCob", "Modalidade", ListaCampos.DB_SI, false ) );
        lcModBol.add( new GuardaCampo( txtCodConta, "NumConta", "Cód.Conta", ListaCampos.DB_SI, false ) );
        
        lcModBol.setReadOnly( true );
        lcModBol.montaSql( false, "MODBOLETO", "FN" );
        txtCodModBol.setTabelaExterna( lcModBol );
        txtCodModBol.setFK( true );
        txtCodModBol.setNomeCampo( "CodModBol" );
        // setConexao below sets the connection on this list again together with the other lookups.
        lcModBol.setConexao( con );
        
        /***************
         * Tabela Conta *
         ***************/

        lcConta.add( new GuardaCampo( txtCodConta, "NumConta", "Cód.Conta",ListaCampos.DB_PK, false ) );
        lcConta.add( new GuardaCampo( txtDescConta, "DescConta", "Descrição da Conta",ListaCampos.DB_SI, false ) );
        lcConta.add( new GuardaCampo( txtCodBanco, "CodBanco", "Cód.Banco",ListaCampos.DB_SI, false ) );
        lcConta.add( new GuardaCampo( txtAgenciaConta, "AgenciaConta", "Agência", ListaCampos.DB_SI, false ) );
        
        lcConta.montaSql( false, "CONTA", "FN" );
        lcConta.setReadOnly( true );
        txtCodConta.setTabelaExterna( lcConta );
        txtCodConta.setFK( true );
        txtCodConta.setNomeCampo( "NumConta" );
        
        /***************
         * Tabela Banco *
         ***************/

        lcBanco.add( new GuardaCampo( txtCodBanco, "CodBanco", "Cód.Banco",ListaCampos.DB_PK, txtNomeBanco, false ) );
        lcBanco.add( new GuardaCampo( txtNomeBanco, "NomeBanco", "Nome do Banco",ListaCampos.DB_SI, false ) );
        lcBanco.montaSql( false, "BANCO", "FN" );
        lcBanco.setReadOnly( true );
        txtCodBanco.setListaCampos( lcBanco );
        txtCodBanco.setTabelaExterna( lcBanco );
        txtCodBanco.setNomeCampo( "CodBanco" );
        txtCodBanco.setFK( true );
        txtNomeBanco.setLabel( "Nome do Banco" );
        
        /*************************
         * Tabela Carteira de Cobrança *
         *************************/

        lcCartCob.add( new GuardaCampo( txtCodCartCob, "CodCartCob", "Cód.Cart.cob.",ListaCampos.DB_PK, txtDescCartCob, false ) );
        lcCartCob.add( new GuardaCampo( txtDescCartCob, "DescCartCob", "Descrição da Carteira de cobrança",ListaCampos.DB_SI, false ) );
        lcCartCob.add( new GuardaCampo( txtContrSeqRemessa, "ContrSeqRemessa", "Contr.Seq.Remessa",ListaCampos.DB_SI, false ) );
        // Adds a sub-select condition on CODBANCO, so a portfolio code resolves only together with
        // the bank loaded in the master list.
        lcCartCob.setWhereAdicSubSel("CODBANCO=master.CODBANCO");
        lcCartCob.montaSql( false, "CARTCOB", "FN" );
        lcCartCob.setReadOnly( false );
        txtCodCartCob.setListaCampos( lcCartCob );
        txtCodCartCob.setTabelaExterna( lcCartCob );
        txtCodCartCob.setNomeCampo( "CodCartCob" );
        txtCodCartCob.setFK( true );
        txtDescCartCob.setLabel( "Descrição da Carteira de cobrança" );

        /***************
         * Tabela Cliente *
         ***************/

        lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_PK, false ) );
        lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", ListaCampos.DB_SI, false ));
		lcCli.add( new GuardaCampo( txtCpfCli, "CpfCli", "CPF", ListaCampos.DB_SI, false )); 
        lcCli.add( new GuardaCampo( txtInscCli, "InscCli", "Insc.", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtRgCli, "RgCli", "RG", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtEndCli, "EndCli", "Endereço", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtNumCli, "NumCli", "Número", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli", "DDD", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli", "Telefone", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtDDDFaxCli, "DDDFaxCli", "DDD", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtFaxCli, "FaxCli", "Fax", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtDDDCelCli, "DDDCelCli", "DDD", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtCelCli, "CelCli", "Celular", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtCidCli, "CidCli", "Cidade", ListaCampos.DB_SI, false ));
		lcCli.add( new GuardaCampo( txtCepCli, "CepCli", "CEP", ListaCampos.DB_SI, false ));
		lcCli.add( new GuardaCampo( txtContCli, "ContCli", "Contato", ListaCampos.DB_SI, false ));
		lcCli.add( new GuardaCampo( txtEstCli, "UfCli", "UF", ListaCampos.DB_SI, false ));
		lcCli.add( new GuardaCampo( txtAtivoCli, "AtivoCli", "Ativo?", ListaCampos.DB_SI, false ));
        lcCli.add( new GuardaCampo( txtTpInscCli, "TpInscCli", "Tp.Insc.", ListaCampos.DB_SI, false ));
		lcCli.add( new GuardaCampo( txtPessoaCli, "PessoaCli", "Pessoa", ListaCampos.DB_SI, false ));

        txtCodCli.setSize( 60, 20 );
        txtRazCli.setSize( 280, 20 );
        txtNomeCli.setSize( 280, 20 );
        txtCnpjCli.setSize( 130, 20 );
        txtCnpjCli.setMascara( 112 );
        txtEndCli.setSize( 280, 20 );
        txtNumCli.setSize( 60, 20 );
        txtCidCli.setSize( 220, 20 );
        txtContCli.setSize( 180, 20 );
        txtDDDCli.setSize( 40, 20 );
        txtFoneCli.setMascara( 111 );
        txtDDDFaxCli.setSize( 40, 20 );
        txtDDDCelCli.setSize( 40, 20 );

        txtEstCli.setSize( 35, 20 );


        lcCli.montaSql( false, "CLIENTE", "VD" );
        lcCli.setQueryCommit( false );
        lcCli.setReadOnly( true );
        txtCodCli.setTabelaExterna( lcCli );
        txtCodCli.setFK( true );
        txtCodCli.setNomeCampo( "CodCli" );           
       
        // Generation date is required; it goes into every header, into the default file name and
        // into each atualizaInstRemessa call.
        txtDataGeracao.setTipo( 1, 0, 10 );
        txtDataGeracao.setRequerido( true );

        JLabelPad lbLinha = new JLabelPad();
        lbLinha.setBorder( BorderFactory.createEtchedBorder() );

        JLabelPad lbPeriodo = new JLabelPad( "   \tPeríodo:" );
        lbPeriodo.setOpaque( true );

		// Labels and values are paired by position, so "Emissão" maps to "E", "Vencimento" to "V"
		// and "Alteração" to "A".
		vLabsFiltro.addElement( "Emissão" );
		vLabsFiltro.addElement( "Vencimento" );
		vLabsFiltro.addElement( "Alteração" );

		vValsFiltro.addElement( "E" );
		vValsFiltro.addElement( "V" );
		vValsFiltro.addElement( "A" );

		rgFiltro = new JRadioGroup<String, String>( 1, 3, vLabsFiltro, vValsFiltro ); 
	
        // Default filter is issue date.
        rgFiltro.setVlrString( "E" );
        pinRemessa.adic( rgFiltro, 5, 1, 330, 30, "Filtrar por: " );
        pinRemessa.adic( lbPeriodo, 7, 30, 80, 20 );
        pinRemessa.adic( lbLinha, 5, 40, 330, 40 );
        pinRemessa.adic( new JLabelPad( "De:" ), 10, 50, 30, 20 );
        pinRemessa.adic( txtDataini, 40, 50, 97, 20 );
        pinRemessa.adic( new JLabelPad( "Até:" ), 152, 50, 37, 20 );
        pinRemessa.adic( txtDatafim, 190, 50, 100, 20 );

        pinRemessa.adic( new JLabelPad( "Data de geração da remessa:" ), 7, 80, 180, 20 );
        pinRemessa.adic( txtDataGeracao, 7, 100, 80, 20 );
        
        pinRemessa.adic( new JLabelPad( "Cód.Cliente" ), 7, 120, 80, 20 );
        pinRemessa.adic( txtCodCli, 7, 140, 80, 20 );
        pinRemessa.adic( new JLabelPad( "Razão Social do Cliente" ), 90, 120, 250, 20 );
        pinRemessa.adic( txtRazCli, 90, 140, 250, 20 );
        
        
        pinRemessa.adic( new JLabelPad( "Cód.Mod.bol." ), 7, 160, 80, 20 );
        pinRemessa.adic( txtCodModBol, 7, 180, 80, 20 );
        pinRemessa.adic( new JLabelPad( "Descrição do Modelo de Boleto/DP" ), 90, 160, 250, 20 );
        pinRemessa.adic( txtDescModBol, 90, 180, 250, 20 );
        
        pinRemessa.adic( new JLabelPad( "Cód.Conta" ), 7, 200, 80, 20 );
        pinRemessa.adic( txtCodConta, 7, 220, 80, 20 );
        pinRemessa.adic( new JLabelPad( "Descrição da Conta" ), 90, 200, 250, 20 );
        pinRemessa.adic( txtDescConta, 90, 220, 250, 20 );
        // Account and bank are not editable; they follow the model through the lookup cascade.
        txtCodConta.setAtivo( false );

        pinRemessa.adic( new JLabelPad( "Cód.Banco" ), 7, 240, 80, 20 );
        pinRemessa.adic( txtCodBanco, 7, 260, 80, 20 );
        pinRemessa.adic( new JLabelPad( "Nome Banco" ), 90, 240, 250, 20 );
        pinRemessa.adic( txtNomeBanco, 90, 260, 250, 20 );
        txtCodBanco.setAtivo( false );
        
        pinRemessa.adic( new JLabelPad( "Cód.Cart.cob." ), 7, 280, 80, 20 );
        pinRemessa.adic( txtCodCartCob, 7, 300, 80, 20 );
        pinRemessa.adic( new JLabelPad( "Descrição da Carteira de cobrança" ), 90, 280, 250, 20 );
        pinRemessa.adic( txtDescCartCob, 90, 300, 250, 20 );
        
        // Starts unchecked, so by default only installments without a remittance date are
        // selected.
        pinRemessa.adic(this.cbIgnorarRemAnter,7,320,300,20);
        cbIgnorarRemAnter.setVlrString( "N" );
        
        pinRemessa.adic( new JLabelPad( "Últ.Sequência" ), 7, 340, 80, 20);
        pinRemessa.adic( txtContrSeqRemessa, 7, 360, 80, 20);
        
        // Labels and values are paired by position; the default "240" holds until the bank lookup
        // sets the layout.
        this.vLabsLayout.addElement("CNAB240");
        this.vLabsLayout.addElement("CNAB400");

        this.vValsLayout.addElement("240");
        this.vValsLayout.addElement("400");
        
        rgLayout = new JRadioGroup<String, String>( 1, 2, vLabsLayout, vValsLayout );
        rgLayout.setVlrString("240");
        
        pinRemessa.adic(rgLayout, 90, 360, 208, 20, "Layout do Arquivo: ");
        
        pinRemessa.adic( btGerar, 307, 355, 30, 30 );
        
        pinRemessa.adic( this.btEnviarViaAPI, 90, 390, 150, 25 );

        
        
        // Status label updated by gerar and geraRegDetalhe as each stage starts.
        pinRemessa.adic( lbAnd, 7, 400, 700, 20 );

        lbAnd.setForeground( Color.BLUE );

        lbAnd.setText( "Aguardando..." );

        // Fills the date fields with today's date before any user input.
        colocaData();

        btGerar.addActionListener( this );
        this.btEnviarViaAPI.addActionListener(this);

        // Focus listeners drive the jumps in focusLost: after the generation date to the model,
        // after the portfolio to the Gerar button.
        txtDataGeracao.addFocusListener( this );
        txtCodCartCob.addFocusListener(this);

        // Load listeners on model and bank drive the cascade in afterCarrega.
        lcModBol.addCarregaListener( this );
        lcBanco.addCarregaListener(this);
    }

    /**
     * Sets generation and end dates to today; the start date is set to today only when it is
     * empty, so a value already present is kept.
     */
    private void colocaData() {

        GregorianCalendar cDataEmi = new GregorianCalendar();
        cDataEmi = new GregorianCalendar();
        

        txtDataGeracao.setVlrDate( cDataEmi.getTime() );

        // De
        if( (txtDataini.getVlrString() == null) || ( txtDataini.getVlrString().equals(""))) { 
        	txtDataini.setVlrDate( cDataEmi.getTime() );
        }
        // Ate
        txtDatafim.setVlrDate( cDataEmi.getTime() );
    }

    /**
     * Runs gerar on its own thread so the calling event thread is not held while the file is
     * built; a second thread asks the status label to refresh. The catch only covers failures to
     * start the threads, not errors inside gerar.
     */
    public void iniGerar() {

        Thread th = new Thread( new Runnable() {

            public void run() {

                gerar();
            }
        } );

        Thread th1 = new Thread( new Runnable() {

            public void run() {

                lbAnd.updateUI();
            }
        } );

        try {
            th.start();
            th1.start();

        } catch ( Exception err ) {

            Funcoes.mensagemInforma( this, "Não foi possível criar processo!\n" + err.getMessage() );
        }
    }
   
    /**
     * Writes one complete remittance file. Order: valida (which also asks for the file), open the
     * writer, reset counters, write the header, geraRegDetalhe for the details, write the trailer,
     * then store the new sequence number. Counters are fields because geraRegDetalhe raises them
     * and the trailer here reads them back.
     */
    private void gerar(){
    	
    	String sSql="";
	
		StringBuffer sBuffer = new StringBuffer();
		
		// Código da empresa
		int iCodEmp = 0;
		
		iCodEmp = Aplicativo.iCodEmp;
		
		// valida shows the save dialog; returning false covers both a validation failure and a
		// cancelled dialog, and in either case nothing is written.
		if(!valida()) {
			return;
		}
		
		if (sFileName.trim().equals("")) {
			Funcoes.mensagemInforma(this, "Selecione o arquivo!");
			return;
		}
		
		File fRemessaCNAB = new File(sFileName);
		
		// An existing file is replaced only after the user confirms overwriting it.
		if (fRemessaCNAB.exists()) {
			if (Funcoes.mensagemConfirma(this, "Arquivo: '" + sFileName + "' já existe! Deseja sobrescrever?") != JOptionPane.YES_OPTION)
				return;
		} 
		
		// createNewFile leaves an existing file in place; the FileWriter below is opened without
		// append, so it truncates the file to zero length.
		try {
            fRemessaCNAB.createNewFile();
        } catch ( IOException err ){
            Funcoes.mensagemErro( this,"Erro limpando arquivo: "+sFileName+"\n"+err.getMessage(),true,con,err);
            return;
        }
		
		try {
			fwRemessa = new FileWriter(fRemessaCNAB);
		} catch ( IOException ioError ){
			Funcoes.mensagemErro( this,"Erro Criando o arquivo: "+sFileName+"\n"+ioError.getMessage());
            return;
		}			
		        
        // Disabled for the run and re-enabled at the end of gerar, which blocks a second run
        // sharing the same writer and counters.
        btGerar.setEnabled( false );
    	
    	try {
    		
    		// Counters and totals are fields, so they must be reset here or a second run in the
    		// same window would continue from the previous file's values.
    		iNumReg = 0;
    		iQtdTitCobSimp = 0;
		    iQtdTitCobVinc = 0;
		    iQtdTitCobCauc = 0;
		    iQtdTitCobDesc = 0;
		    dVlrTitCobSimp = 0.0;
		    dVlrTitCobVinc = 0.0;
		    dVlrTitCobCauc = 0.0;
		    dVlrTitCobDesc = 0.0;
    		
            //gera reg. header
            lbAnd.setText( "Gerando Registro Header..." );
            
            // New file number is the stored one plus one, e.g. 41 stored gives 42 in the headers;
            // 42 is saved back only after the trailer is written.
            iSeqR = txtContrSeqRemessa.getVlrInteger() + 1;
            
            sCNPJEmp = Funcoes.getCNPJFilialSemForm(con);
        	            
            boolean bAgenciaTemDigito = false;
            boolean bContaTemDigito = false;
        
            // A '-' in the agency marks a trailing check digit. Without it the code warns, except
            // for bank 341, but execution continues and the whole agency is used with no digit
            // split off.
            if (txtAgenciaConta.getVlrString().indexOf("-") > -1) {
            	bAgenciaTemDigito = true;
            }
            else {
            	if (!txtCodBanco.getVlrString().equals("341")) {
            		Funcoes.mensagemErro(this, "Erro - Agência sem dígito verificador!\nFormato esperado: 9999-9");
            	}
            }
            
            // Same rule for the account: without '-' a warning is shown and generation goes on.
            if (txtCodConta.getVlrString().indexOf("-") > -1) {
            	bContaTemDigito = true;
            }
            else {
            	Funcoes.mensagemErro(this, "Erro - Conta sem dígito verificador!\nFormato esperado: 999.999-9");
            }
            
            // Every value used in fixed-width fields is reduced to digits only, e.g. "123.456-7"
            // becomes "1234567".
            String sAgencia = txtAgenciaConta.getVlrString().replaceAll("[^0-9]","");
            String sConta = txtCodConta.getVlrString().replaceAll("[^0-9]","");
            String sConvenio = getConvenio().replaceAll("[^0-9]","");
            String sVariacao = getVariacao().replaceAll("[^0-9]","");
        
            // Recording time as digits only; it goes into the CNAB 240 file headers through
            // strZero with width 6.
            String sHoraGrav = Funcoes.dateToStrTime(new Date());
       		sHoraGrav = sHoraGrav.replaceAll("[^0-9]","");
       		
       		// For 756 on CNAB 400 the header's account fields are built from the convênio digits
       		// instead of the account; geraRegDetalhe computes its own sConta from the account
       		// field.
       		if (rgLayout.getVlrString().equals("400") && txtCodBanco.getVlrString().equals("756")) {
       			sConta = getConvenio().replaceAll("[^0-9]","");
       		}
       				
       		// CNAB 240: one file header and one lote header for the single lote; only banks 001
       		// and 756 get header content here.
       		if (rgLayout.getVlrString().equals("240")) {
       			
       			if (txtCodBanco.getVlrString().equals("001")) {
       			       		
               		// Fixed-width header built field by field; each field's width comes from its
               		// literal or padding call, so changing one width shifts every later column.
               		sBuffer.append("001");
               		sBuffer.append("0000");
               		sBuffer.append("0");			
               		sBuffer.append(Funcoes.replicate(" ", 9)); 					
               		sBuffer.append("2");
               		sBuffer.append(Funcoes.adicionaEspacos(sCNPJEmp,14));
               		sBuffer.append(Funcoes.strZero(sConvenio,9));
               		sBuffer.append("0014");
               		sBuffer.append(Funcoes.strZero(txtCodCartCob.getVlrString(),2));
               		sBuffer.append(Funcoes.strZero(sVariacao,3));
               		sBuffer.append("  ");
            		// With a check digit the last character is dropped for the 5-wide agency field
            		// and written alone after it, e.g. "12345" gives "1234" and then "5"; without
            		// one the whole agency fills the field and a space stands for the digit.
            		if (bAgenciaTemDigito) {
                      	sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia.substring(0, sAgencia.trim().length() - 1) : "", 5));
                    }
                    else {
                       	sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia : "", 5));
                    }        		
                	if (bAgenciaTemDigito) {
                   		sBuffer.append(sAgencia.length() > 0 ? sAgencia.substring(sAgencia.trim().length() - 1, sAgencia.trim().length()) : "");
                	}
                	else {
                		sBuffer.append(" ");
                	}
            		// The account body is all digits but the last, passed through strZero with
            		// width 12, and the last digit follows, e.g. "1234567" gives body "123456" and
            		// digit "7". An empty account writes nothing for the digit.
            		sBuffer.append(Funcoes.strZero(sConta.length() > 0 ? sConta.substring(0, sConta.trim().length() - 1) : "", 12));
               		sBuffer.append(sConta.length() > 0 ? sConta.substring(sConta.trim().length() - 1, sConta.trim().length()) : "");
               		sBuffer.append(" ");
               		sBuffer.append(Funcoes.adicionaEspacos(Funcoes.getRazFilial(con),30));
               		sBuffer.append(Funcoes.adicionaEspacos("BANCO DO BRASIL S.A.",30));
               		sBuffer.append(Funcoes.replicate(" ", 10));				
              		sBuffer.append("1");
               		sBuffer.append(Funcoes.dataDDMMAAAA(txtDataGeracao.getVlrDate()));					
               		sBuffer.append(Funcoes.strZero(sHoraGrav,6));
               		// File sequence number in 6 places here; the lote header below writes the same
               		// number in 8.
               		sBuffer.append(Funcoes.strZero(String.valueOf(iSeqR),6));				
               		sBuffer.append("083");
               		sBuffer.append("00000");
               		sBuffer.append(Funcoes.replicate(" ", 20));
               		sBuffer.append(Funcoes.adicionaEspacos("REMESSA-PRODUCAO    ",20));
                  	sBuffer.append(Funcoes.replicate(" ", 29));
               		sBuffer.append(CR);
       		
               		// Cabeçalho de Lote
               		sBuffer.append("001");
               		sBuffer.append("0001");
               		sBuffer.append("1");
               		sBuffer.append("R");
               		sBuffer.append("01");
               		sBuffer.append("  ");
               		sBuffer.append("042");
               		sBuffer.append(" ");
               		sBuffer.append("2");
              		sBuffer.append(Funcoes.strZero(sCNPJEmp,15));				
               		sBuffer.append(Funcoes.strZero(sConvenio,9));
               		sBuffer.append("0014");
               		sBuffer.append(Funcoes.strZero(txtCodCartCob.getVlrString(),2));
               		sBuffer.append(Funcoes.strZero(sVariacao,3));
               		sBuffer.append("  ");
               		if (bAgenciaTemDigito) {
               			sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia.substring(0, sAgencia.trim().length() - 1) : "", 5));
               		}
               		else {
               			sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia : "", 5));
               		}
               		if (bAgenciaTemDigito) {
                   		sBuffer.append(sAgencia.length() > 0 ? sAgencia.substring(sAgencia.trim().length() - 1, sAgencia.trim().length()) : "");
                   	}
               		else {
               			sBuffer.append(" ");
                	}
               		sBuffer.append(Funcoes.strZero(sConta.length() > 0 ? sConta.substring(0, sConta.trim().length() - 1) : "", 12));
               		sBuffer.append(sConta.length() > 0 ? sConta.substring(sConta.trim().length() - 1, sConta.trim().length()) : "");               		
               		sBuffer.append(" ");
               		sBuffer.append(Funcoes.adicionaEspacos(Funcoes.getRazFilial(con),30));
               		sBuffer.append(Funcoes.replicate(" ", 40));
               		sBuffer.append(Funcoes.replicate(" ", 40));
              		sBuffer.append(Funcoes.strZero(String.valueOf(iSeqR),8));				
               		sBuffer.append(Funcoes.dataDDMMAAAA(txtDataGeracao.getVlrDate()));
               		sBuffer.append(Funcoes.replicate("0", 8));
                	sBuffer.append(Funcoes.replicate(" ", 33));
               		sBuffer.append(CR);

       			}
       			else if(txtCodBanco.getVlrString().equals("756")) {
       				
       				//Header de arquivo
               		sBuffer.append("756");
               		sBuffer.append("0000");
               		sBuffer.append("0");
               		sBuffer.append(Funcoes.replicate(" ", 9));
               		sBuffer.append("2");
               		sBuffer.append(Funcoes.adicionaEspacos(sCNPJEmp, 14));
               		sBuffer.append(Funcoes.replicate(" ", 20));

            		if (bAgenciaTemDigito) {
            			sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia.substring(0, sAgencia.trim().length() - 1) : "", 5)); 
            		}
            		else {
            			sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia : "", 5)); 	
            		}
               		if (bAgenciaTemDigito) {
               			sBuffer.append(sAgencia.length() > 0 ? sAgencia.substring(sAgencia.trim().length() - 1, sAgencia.trim().length()) : "");
               		}
               		else {
               			sBuffer.append("0");
               		}
                	sBuffer.append(Funcoes.strZero(sConta.length() > 0 ? sConta.substring(0, sConta.trim().length() - 1) : "", 12));
                	sBuffer.append(sConta.length() > 0 ? sConta.substring(sConta.trim().length() - 1, sConta.trim().length()) : ""); 					
                  	sBuffer.append("0");
               		sBuffer.append(Funcoes.adicionaEspacos(Funcoes.getRazFilial(con), 30));
               		sBuffer.append(Funcoes.adicionaEspacos("SICOOB", 30));
               		sBuffer.append(Funcoes.replicate(" ", 10));
               		sBuffer.append("1");
               		sBuffer.append(Funcoes.dataDDMMAAAA(txtDataGeracao.getVlrDate()));					
               		sBuffer.append(Funcoes.strZero(sHoraGrav, 6));
               		sBuffer.append(Funcoes.strZero(String.valueOf(iSeqR), 6));
               		sBuffer.append("081");
               		sBuffer.append("00000");
               		sBuffer.append(Funcoes.replicate(" ", 20));
               		sBuffer.append(Funcoes.adicionaEspacos(" ", 20));
               		sBuffer.append(Funcoes.replicate(" ", 29));
              		sBuffer.append(CR);
       		
               		//Header de Lote
               		sBuffer.append("756");
               		sBuffer.append("0001");
               		sBuffer.append("1");
               		sBuffer.append("R");
               		sBuffer.append("01");
               		sBuffer.append("  ");
               		sBuffer.append("040");
               		sBuffer.append(" ");
               		sBuffer.append("2");
               		sBuffer.append(Funcoes.strZero(sCNPJEmp, 15));
               		sBuffer.append(Funcoes.replicate(" ", 20));
               		if (bAgenciaTemDigito) {
               			sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia.substring(0, sAgencia.trim().length() - 1) : "", 5));
               		}
               		else {
               			sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia : "", 5));
               		}            		
           			if (bAgenciaTemDigito) {
               			sBuffer.append(sAgencia.length() > 0 ? sAgencia.substring(sAgencia.trim().length() - 1, sAgencia.trim().length()) : "");
               		}
               		else {
               			sBuffer.append("0");
               		}
           			sBuffer.append(Funcoes.strZero(sConta.length() > 0 ? sConta.substring(0, sConta.trim().length() - 1) : "", 12));
               		sBuffer.append(sConta.length() > 0 ? sConta.substring(sConta.trim().length() - 1, sConta.trim().length()) : "");
               		sBuffer.append(" ");
               		sBuffer.append(Funcoes.adicionaEspacos(Funcoes.getRazFilial(con), 30));
               		sBuffer.append(Funcoes.replicate(" ", 40));
               		sBuffer.append(Funcoes.replicate(" ", 40));
            		sBuffer.append(Funcoes.strZero(String.valueOf(iSeqR), 8));				
               		sBuffer.append(Funcoes.dataDDMMAAAA(txtDataGeracao.getVlrDate()));
               		sBuffer.append(Funcoes.replicate("0", 8));
               		sBuffer.append(Funcoes.replicate(" ", 33));
                
               		sBuffer.append(CR);
       			}
       			else if (txtCodBanco.getVlrString().equals("237")) {
               	
               	}
       		} 		
       		else {
	        	//gera reg. header
	        	sBuffer.append( "0" ); // Identificação Registro Header
	        	sBuffer.append( "1" ); // Código da Operação Remessa
	        	sBuffer.append( "REMESSA" ); // Literal de Remessa
	        	sBuffer.append( "01" ); // Código do Serviço
	        	if (txtCodBanco.getVlrString().equals("756")) {
	        		sBuffer.append( "COBRANCA" ); 
	            	sBuffer.append( Funcoes.replicate(" ", 7) );
	            	// Takes agency characters 0–3 and 4 directly, so the stripped agency needs at
	            	// least five digits here or substring throws and the run ends in gerar's
	            	// catch.
	            	sBuffer.append( sAgencia.substring(0, 4)); // ag
               		sBuffer.append( sAgencia.substring(4, 5)); // dig.ag
               		sBuffer.append( Funcoes.strZero(sConta.length() > 0 ? sConta.substring(0, sConta.trim().length() - 1) : "", 8)); // conta
               	    sBuffer.append( sConta.length() > 0 ? sConta.substring(sConta.trim().length() - 1, sConta.trim().length()) : "");	// dig. conta
            		sBuffer.append( Funcoes.replicate(" ", 6) );
	            	sBuffer.append( Funcoes.adicionaEspacos(Funcoes.getRazFilial(con),30)); // nome
	            	sBuffer.append( Funcoes.adicionaEspacos("756BANCOOBCED",18)); // tipo serviço
	            	sBuffer.append( Funcoes.dataDDMMAA(txtDataGeracao.getVlrDate())); // data 
	            	sBuffer.append( Funcoes.strZero(String.valueOf(iSeqR),7)); // sequencia                    
	            	sBuffer.append( Funcoes.replicate(" ", 287) );	
	            } else if (txtCodBanco.getVlrString().equals("237")) { // Bradesco - CNAB400
	            	sBuffer.append( "COBRANCA" ); 
	            	sBuffer.append( Funcoes.replicate(" ", 7) );					
	            	sBuffer.append( Funcoes.strZero(sConvenio,20));					
	            	sBuffer.append( Funcoes.adicionaEspacos(Funcoes.getRazFilial(con),30)); 
	            	sBuffer.append( Funcoes.adicionaEspacos("237BRADESCO",18)); 
	            	sBuffer.append( Funcoes.dataDDMMAA(txtDataGeracao.getVlrDate()));		
	            	sBuffer.append( Funcoes.replicate(" ", 8) );
	            	sBuffer.append( "MX" );	
	            	sBuffer.append( Funcoes.strZero(String.valueOf(iSeqR),7));
	            	sBuffer.append( Funcoes.replicate(" ", 277) );
	            } else if (txtCodBanco.getVlrString().equals("001")) {
	            	sBuffer.append( "COBRANCA" ); 
	            	sBuffer.append( Funcoes.replicate(" ", 7) );
	            	sBuffer.append( sAgencia.substring(0, 4)); // ag
               		sBuffer.append( sAgencia.substring(4, 5)); // dig.ag
               		sBuffer.append( Funcoes.strZero(sConta.length() > 0 ? sConta.substring(0, sConta.trim().length() - 1) : "", 8)); // conta
               	    sBuffer.append( sConta.length() > 0 ? sConta.substring(sConta.trim().length() - 1, sConta.trim().length()) : "");	// dig. conta
            		sBuffer.append( Funcoes.replicate("0", 6) );
	            	sBuffer.append( Funcoes.adicionaEspacos(Funcoes.getRazFilial(con),30)); // nome
	            	sBuffer.append( Funcoes.adicionaEspacos("001BANCODOBRASIL",18)); // tipo serviço
	            	sBuffer.append( Funcoes.dataDDMMAA(txtDataGeracao.getVlrDate())); // data 
	            	sBuffer.append( Funcoes.strZero(String.valueOf(iSeqR),7)); // sequencia
	            	sBuffer.append( Funcoes.replicate(" ", 22) );
	            	sBuffer.append( Funcoes.strZero(sConvenio,7));
	            	sBuffer.append( Funcoes.replicate(" ", 258) );
	            } else if (txtCodBanco.getVlrString().equals("004")) {
	            	sBuffer.append( Funcoes.adicionaEspacos("COBRANCA",15) );
	            	sBuffer.append( sAgencia.substring(0, 4) ); // ag
	            	sBuffer.append( Funcoes.replicate("0", 2) );
               		sBuffer.append( Funcoes.strZero(sConta.length() > 0 ? sConta.substring(0, sConta.trim().length() - 1) : "", 7)); // conta
               	    sBuffer.append( sConta.length() > 0 ? sConta.substring(sConta.trim().length() - 1, sConta.trim().length()) : "");  // dig. conta    
	            	sBuffer.append( Funcoes.replicate(" ", 6) );
	            	sBuffer.append( Funcoes.adicionaEspacos(Funcoes.getRazFilial(con),30) );
	            	sBuffer.append( Funcoes.adicionaEspacos("004",3) );
	            	sBuffer.append( Funcoes.adicionaEspacos("B. DO NORDESTE",15) );
	            	sBuffer.append( Funcoes.dataDDMMAA(txtDataGeracao.getVlrDate())); // data 
	            	sBuffer.append( Funcoes.replicate(" ", 3) );
	            	sBuffer.append( Funcoes.replicate(" ", 291) );
	            } else if (txtCodBanco.getVlrString().equals("341")) {	            	
	            	sBuffer.append (RemessaItau400.headerResto(sAgencia, sConta, Funcoes.getRazFilial(con), txtDataGeracao.getVlrDate()));
	            }
	            iSeq = 1;
	           	sBuffer.append(Funcoes.strZero(String.valueOf(iSeq),6));
	            sBuffer.append( CR );	        	
       		}
                        
	        // The header goes to disk before the detail query runs, so a query failure leaves a
	        // file holding only the header.
	        gravaBuffer(sBuffer.toString());
	        
	        // Errors inside geraRegDetalhe come back as a RuntimeException, which lands in the
	        // catch below and skips the trailer and the sequence update.
	        geraRegDetalhe();
 
            // The buffer is emptied and reused for the trailer records.
            sBuffer.replace(0,sBuffer.length(),"");
            
            if (rgLayout.getVlrString().equals("240")) {
            	
            	if (txtCodBanco.getVlrString().equals("001")) {
            		// Trailler de lote
            		sBuffer.append("001");
            		sBuffer.append("0001");
            		sBuffer.append("5");
            		sBuffer.append(Funcoes.replicate(" ", 9));
            		// Lote trailer count is the detail segments plus two for lote header and
            		// trailer; with two installments on 001 or 756 that is 6 + 2 = 8, and the file
            		// trailer below adds two more for 10.
            		iNumReg += 2;
            		sBuffer.append(Funcoes.strZero(String.valueOf(iNumReg),6));
            		sBuffer.append(Funcoes.replicate(" ", 217));
            		sBuffer.append(CR);
            		// Trailler de arquivo
            		sBuffer.append("001");
            		sBuffer.append("9999");
            		sBuffer.append("9");
            		sBuffer.append(Funcoes.replicate(" ", 9));
            		sBuffer.append("000001");
            		iNumReg += 2;
            		sBuffer.append(Funcoes.strZero(String.valueOf(iNumReg),6));
            		sBuffer.append(Funcoes.strZero("1",6));
            		sBuffer.append(Funcoes.replicate(" ", 205));
            		sBuffer.append(CR);
            	}
            	else if (txtCodBanco.getVlrString().equals("756")){
            		// Trailler de lote
            		sBuffer.append("756");
            		sBuffer.append("0001");
            		sBuffer.append("5");
            		sBuffer.append(Funcoes.replicate(" ", 9));
            		iNumReg += 2;
            		sBuffer.append(Funcoes.strZero(String.valueOf(iNumReg),6));
            		sBuffer.append(Funcoes.strZero(String.valueOf(iQtdTitCobSimp),6));
            		// The "simples" count and total come from the 756 detail loop; the value is
            		// turned into a string with String.valueOf, e.g. 1500.5 becomes "1500.5",
            		// before transValor formats it to 17 places.
            		sBuffer.append(Funcoes.transValor(String.valueOf(dVlrTitCobSimp),17,2,true));
            		sBuffer.append(Funcoes.strZero(String.valueOf(iQtdTitCobVinc),6));
            		sBuffer.append(Funcoes.transValor(String.valueOf(dVlrTitCobVinc),17,2,true));
            		sBuffer.append(Funcoes.strZero(String.valueOf(iQtdTitCobCauc),6));
            		sBuffer.append(Funcoes.transValor(String.valueOf(dVlrTitCobCauc),17,2,true));
            		sBuffer.append(Funcoes.strZero(String.valueOf(iQtdTitCobDesc),6));
            		sBuffer.append(Funcoes.transValor(String.valueOf(dVlrTitCobDesc),17,2,true));
            		sBuffer.append(Funcoes.replicate(" ", 8));
            		sBuffer.append(Funcoes.replicate(" ", 117));
            		sBuffer.append(CR);
            		// Trailler de arquivo
            		sBuffer.append("756");
            		sBuffer.append("9999");
            		sBuffer.append("9");
            		sBuffer.append(Funcoes.replicate(" ", 9));
            		sBuffer.append("000001");
            		iNumReg += 2;
            		sBuffer.append(Funcoes.strZero(String.valueOf(iNumReg),6));
            		sBuffer.append(Funcoes.replicate("0", 6));
            		sBuffer.append(Funcoes.replicate(" ", 205));
            		sBuffer.append(CR);
            	}
            }
            else {
            	//gera reg. trailler
            	sBuffer.append( "9" );
            	sBuffer.append( Funcoes.replicate(" ", 193));
               	sBuffer.append( Funcoes.replicate(" ", 40)); // Mensagem 1
               	sBuffer.append( Funcoes.replicate(" ", 40)); // Mensagem 2
               	sBuffer.append( Funcoes.replicate(" ", 40)); // Mensagem 3
               	sBuffer.append( Funcoes.replicate(" ", 40)); // Mensagem 4
               	sBuffer.append( Funcoes.replicate(" ", 40)); // Mensagem 5 
               	
            	iSeq++;
                sBuffer.append(Funcoes.strZero( String.valueOf(iSeq),6));
                sBuffer.append( CR );
            }
                       
            // Once the trailer is written, the code falls through to the existing comment on
            // saving the sequence.
            gravaBuffer(sBuffer.toString());
            
            // This persists the sequence used in this file, so the next run continues from it. It
            // is reached only if the header, details and trailer did not throw. geraRegDetalhe
            // reports its own errors and rethrows them, so a failure inside the detail loop skips this.
            lcCartCob.edit();
            txtContrSeqRemessa.setVlrInteger(iSeqR);                
            lcCartCob.post();

        } catch ( Exception Err ) {
            // Any exception from header, detail or trailer lands here; the close, the completion
            // message and re-enabling the button below run whether or not it did.
            Funcoes.mensagemErro( this, "Erro ao consultar Preferências.\n" + Err.getMessage(), true, con, Err );
            Err.printStackTrace();
        } 
        
        // Closing releases the file; gravaBuffer has already flushed after each block.
        try {
        	fwRemessa.close(); 
        } catch(IOException ioError) {
        	Funcoes.mensagemErro( this, "Fechando o arquivo: " + sFileName + "\n"+ ioError.getMessage(), true, con, ioError );
            ioError.printStackTrace();
        }
        
        Funcoes.mensagemInforma( this, "Arquivo de remessa CNAB " + rgLayout.getVlrString() + " gerado!" );
        
        lbAnd.setText( "Pronto." );
        
        btGerar.setEnabled(true);   
        
    }
    
    /**
     * Queries the installments matching the form's filters and writes one detail block per row,
     * raising iNumReg or iSeq and the totals that gerar's trailer reads. Client data problems are
     * reported but the record is still written. Any exception is reported here and rethrown so
     * gerar stops before the trailer.
     */
    private void geraRegDetalhe(){
    	
    	StringBuffer sSQL = new StringBuffer();
    	StringBuffer sBuffer = new StringBuffer();
    	StringBuffer sCamposErroCli = new StringBuffer(); 
    	String sCPFCNPJ = "";
    	String sNossoNumero = "";
    	String sTipoInscPag = "1";
    	String sTipoSacado = "01";
    	String sTipoSacador = "0";
        String sAgencia = "";
        String sConta = "";
        boolean bAgenciaTemDigito = false;
        boolean bContaTemDigito = false;
        
        
        // Same digit detection as gerar, without the warnings, which gerar has already shown.
        if (txtAgenciaConta.getVlrString().indexOf("-") > -1) {
        	bAgenciaTemDigito = true;
        }
        
        if (txtCodConta.getVlrString().indexOf("-") > -1) {
        	bContaTemDigito = true;
        }
       
        // Digits-only agency and account, split below into body and check digit the same way as in
        // the headers.
        sAgencia = txtAgenciaConta.getVlrString().replaceAll("[^0-9]","");
        sConta = txtCodConta.getVlrString().replaceAll("[^0-9]","");
        
        String sConvenio = getConvenio();
        getDigConvenio();
        
        boolean bGerouReg = false;
        boolean bErroInfCli = false;
        
        
        // Reflects the stage on the status label.
        lbAnd.setText( "Gerando Registro Detalhe..." );
                
    	try {
    		
    		// Joins installment, receivable, client, model, model item and preferences. The model
    		// item row supplies convênio, portfolio and variation for the installment's bank and
    		// portfolio, preferences supply the interest rate, and FATVENC is the number of days
    		// from a fixed base date to the due date.
    		sSQL.append("SELECT ITR.DTVENCITREC, ITR.DTITREC, ITR.NPARCITREC, ITR.VLRAPAGITREC, ITR.VLRPARCITREC, ");
	    	sSQL.append("ITR.VLRDESCITREC, (ITR.VLRJUROSITREC+ITR.VLRMULTAITREC) VLRMULTA, ITR.CODBANCO, ITR.OBSITREC, ");
	    	sSQL.append("(ITR.DTVENCITREC-CAST('07.10.1997' AS DATE)) FATVENC, ITR.NUMBOLETOITREC, ITR.DOCBOLETO, ITR.INSTREMESSA, ");
	    	sSQL.append("R.DOCREC, R.CODREC, R.NROPARCREC, R.CODCLI, ");
	    	sSQL.append("C.RAZCLI, C.CPFCLI, C.CNPJCLI, C.ENDCLI, C.NUMCLI, C.COMPLCLI, C.CEPCLI, C.BAIRCLI, C.INSCCLI, ");
	    	sSQL.append("C.CIDCLI, C.UFCLI, C.PESSOACLI, C.CODMUNIC, C.CODPAIS, ");
	    	sSQL.append("MB.PREIMPMODBOL, MB.ESPDOCMODBOL ESPDOC, MB.NUMCONTA, MB.DESCLPMODBOL, MB.INSTPAGMODBOL, MB.CODMODBOL, MB.CARTCOB, ");
	    	sSQL.append("IM.CONVCOB, IM.CODCARTCOB, IM.DVCONVCOB, IM.VARIACAOCOB, "); 
	    	sSQL.append("P.TAXJUROSBOLETO ");
	    	sSQL.append("FROM FNITRECEBER ITR, FNRECEBER R, VDCLIENTE C, FNMODBOLETO MB, ");
	    	sSQL.append("FNITMODBOLETO IM, SGPREFERE1 P ");
	    	sSQL.append("WHERE ");
	    	sSQL.append("ITR.CODEMP=? AND ITR.CODFILIAL=? ");
	    	
	    	// Each filter branch adds exactly two date placeholders, so the binding order below
	    	// stays the same whichever date column is used.
	    	if( rgFiltro.getVlrString().equals("E")) {
	    		sSQL.append("AND ITR.DTITREC BETWEEN ? AND ? ");
	    	}
	    	else if( rgFiltro.getVlrString().equals("V")) {
	    		sSQL.append("AND ITR.DTVENCITREC BETWEEN ? AND ? ");
	    	}
	    	else if( rgFiltro.getVlrString().equals("A")) {
	    		sSQL.append("AND ITR.DTALT BETWEEN ? AND ? ");
	    	}
	    	sSQL.append("AND ITR.STATUSITREC IN ('R1','RL','RB') ");
	    	
	    	// Unchecked means only installments without a remittance date are taken.
	    	if ( cbIgnorarRemAnter.getVlrString().equals("N") ) {
	    		sSQL.append("AND ITR.DTREMESSA IS NULL ");
	    	}
	    	
	    	// Installments without a boleto number, null or blank after trimming, are never
	    	// exported.
	    	sSQL.append("AND ( ITR.NUMBOLETOITREC IS NOT NULL AND RTRIM(ITR.NUMBOLETOITREC)<>'' ) ");
	    	sSQL.append("AND R.CODEMP=ITR.CODEMP AND R.CODFILIAL=ITR.CODFILIAL AND R.CODREC=ITR.CODREC ");
	    	sSQL.append("AND C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL AND C.CODCLI=R.CODCLI ");
	    	sSQL.append("AND MB.CODEMP=R.CODEMP AND MB.CODFILIAL=R.CODFILIAL AND MB.CODMODBOL=? ");
	    	
	    	// The client placeholders come after the model placeholder in the SQL, which matches
	    	// the binding order below: company, branch, start, end, model, then company, branch
	    	// and client.
	    	if (txtCodCli.getVlrString().length() > 0) {
	    		sSQL.append(" AND R.CODEMPCL=? AND R.CODFILIALCL=? AND R.CODCLI=? ");
	    	}
	    	
	    	sSQL.append("AND IM.CODEMP=MB.CODEMP AND IM.CODFILIAL=MB.CODFILIAL AND IM.CODMODBOL=MB.CODMODBOL ");
	    	sSQL.append("AND IM.CODEMPBO=ITR.CODEMPBO AND IM.CODFILIALBO=ITR.CODFILIALBO AND IM.CODBANCO=ITR.CODBANCO ");
	    	sSQL.append("AND IM.CODEMPCB=ITR.CODEMPCB AND IM.CODFILIALCB=ITR.CODFILIALCB AND IM.CODCARTCOB=ITR.CODCARTCOB ");
	    	sSQL.append("AND P.CODEMP=R.CODEMP AND P.CODFILIAL=R.CODFILIAL ");
	    		    	
	        // Scrollable, read-only cursor requested to stay open across commits while the loop
	        // runs.
	        PreparedStatement ps = con.prepareStatement(sSQL.toString(),ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY,ResultSet.HOLD_CURSORS_OVER_COMMIT);
	        int ind=1;
	        ps.setInt(ind++,Aplicativo.iCodEmp);
	        ps.setInt(ind++,ListaCampos.getMasterFilial("FNITRECEBER"));
	        ps.setDate(ind++, Funcoes.strDateToSqlDate(txtDataini.getVlrString()));
	        ps.setDate(ind++, Funcoes.strDateToSqlDate(txtDatafim.getVlrString()));
	        ps.setInt(ind++,txtCodModBol.getVlrInteger());
	        if (txtCodCli.getVlrString().length() > 0) {
	        	ps.setInt(ind++,Aplicativo.iCodEmp);
	        	ps.setInt(ind++,ListaCampos.getMasterFilial("VDCLIENTE"));
	        	ps.setInt(ind++,txtCodCli.getVlrInteger());
	        }
	        ResultSet rs = ps.executeQuery();
	                
	        // One detail block per row; bGerouReg records that at least one row matched.
	        while (rs.next()) {
	        	
	        	bGerouReg = true;
	        	
	        	bErroInfCli = false;
	        	sCamposErroCli.delete(0, sBuffer.length());
	        	// Condição para verificação dos campos do cadastro do cliente
	        	if( rs.getString("PESSOACLI").trim().equals("F")) { // Pessoa Física
	        		if ((rs.getString("CPFCLI") != null && rs.getString("CPFCLI").equals("00000000000"))
	        			|| !Funcoes.ValidaCPF(rs.getString("CPFCLI"))) {
	        			sCamposErroCli.append("CPF,");
	        			bErroInfCli = true;	
	        		}	        		
	        	} else { // Pessoa Jurídica
	        		if(!Funcoes.ValidaCNPJ( rs.getString("CNPJCLI") )) {
	        			sCamposErroCli.append("CNPJ,");	        	
	        			bErroInfCli = true;		
	        		}
	        		if(rs.getString("INSCCLI") == null || rs.getString("INSCCLI").equals("")) {
	        			sCamposErroCli.append("Insc.Estadual,");	        	
	        			bErroInfCli = true;
	        		}
	        	}	        	
	        	// Address fields are checked only for null, so an empty string passes.
	        	if(rs.getString("ENDCLI") == null) {
	        		sCamposErroCli.append("Endereço,");
	        		bErroInfCli = true;	
	        	}
	        	if(rs.getString("NUMCLI") == null) {
	        		sCamposErroCli.append("Número,");
	        		bErroInfCli = true;	
	        	}
	        	if(rs.getString("BAIRCLI") == null) {
	        		sCamposErroCli.append("Bairro,");
	        		bErroInfCli = true;	
	        	}
	        	if (rs.getString("CODMUNIC") == null) {
	        		sCamposErroCli.append("Cód.Município,");
	        		bErroInfCli = true;	
	        	}
	        	if(rs.getString("CIDCLI") == null) {
	        		sCamposErroCli.append("Cidade,");
	        		bErroInfCli = true;	
	        	}
	        	if(rs.getString("UFCLI") == null) {
	        		sCamposErroCli.append("UF,");
	        		bErroInfCli = true;	
	        	}
	        	if(rs.getString("CEPCLI") == null) {
	        		sCamposErroCli.append("CEP,");
	        		bErroInfCli = true;	
	        	}
	        	if(rs.getString("CODPAIS") == null) {
	        		sCamposErroCli.append("Cód.País,");
	        		bErroInfCli = true;	
	        	}		        	
	        	// The warning lists every failing field, e.g. "CPF,Bairro," for a client missing
	        	// both; the record for that row is still built and written below.
	        	if (bErroInfCli) {
	        		Funcoes.mensagemErro(null, "Atenção: Faltando informações importantes e/ou informações inválidas do Cliente "+rs.getString("CODCLI")+"!"+"\nObs: Preencher os campos: \n"+sCamposErroCli.toString()+" no cadastro."); 
	        	}	        		        	
	        	
        		// Person type chooses the payer codes: "F" gives "01" and "1" with the CPF,
        		// anything else "02" and "2" with the CNPJ.
        		if( "F".equals(rs.getString( "PESSOACLI" )) ) {
					sTipoSacado = "01";
					sTipoInscPag = "1";
					sCPFCNPJ = rs.getString("CPFCLI");
				}
				else {
					sTipoSacado = "02";
					sTipoInscPag = "2";
					sCPFCNPJ = rs.getString("CNPJCLI");
				}
        		
        		// The buffer holds one installment's block at a time, so it is emptied before each
        		// row.
        		sBuffer.delete(0, sBuffer.length());	        		
	        	
        		//NossoNumero
        		
        		String sNumBoletoItRec = rs.getString("NUMBOLETOITREC");
        		sNumBoletoItRec = sNumBoletoItRec.replace(".", "");
        		sNumBoletoItRec = sNumBoletoItRec.replace("/", "");
        		sNumBoletoItRec = sNumBoletoItRec.replace("-", "");
        		sNossoNumero =  Funcoes.strZero(sNumBoletoItRec,12);
        		
        		// Daily interest is the amount due times the rate over 100, e.g. 1000.00 × 0.033 /
        		// 100 = 0.33.
        		Double dVlrJurosDia = (rs.getDouble("VLRAPAGITREC")*rs.getDouble("TAXJUROSBOLETO"))/100;
        		
        		String sInstRemessa = "01";
        		
        		// The installment's own instruction is used when present; null or empty falls back
        		// to "01".
        		if(rs.getString("INSTREMESSA") != null && !rs.getString("INSTREMESSA").equals("")) {
        			sInstRemessa = rs.getString("INSTREMESSA");
        		}
        		else {
        			sInstRemessa = "01";
        		}
        		
        		if (rgLayout.getVlrString().equals("240")) {
        			
        			if (txtCodBanco.getVlrString().equals("001")) {   
        				
        				// Bank 001 uses the boleto number's digits as they are, not the padded
        				// value computed above.
        				sNossoNumero = rs.getString("NUMBOLETOITREC").replaceAll("[^0-9]","");
	        				            		
	                	sBuffer.append( "001" );
	                	sBuffer.append( "0001" );
	                	sBuffer.append( "3" ); // plano 2
	                	// Segments P, Q and R each take the next record number, so the first
	                	// installment gets 1, 2, 3 and the second 4, 5, 6.
	                	iNumReg ++;
	                	sBuffer.append( Funcoes.strZero(String.valueOf(iNumReg), 5) ); 
	                	sBuffer.append( "P" );
	                	sBuffer.append( " " );
	                	sBuffer.append( sInstRemessa );
	                	// Records this installment's instruction and the generation date, keyed by
	                	// receivable code and installment number, as soon as its P segment is
	                	// started.
	                	FuncoesBoletos.atualizaInstRemessa(con, rs.getInt("CODREC"), rs.getInt("NPARCITREC"), sInstRemessa, txtDataGeracao.getVlrDate());
	                	
	              		// Unlike the headers, the last agency character is written as the digit
	              		// whether or not bAgenciaTemDigito is set.
	              		if (bAgenciaTemDigito) {
	                		sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia.substring(0, sAgencia.trim().length() - 1) : "", 5));
	                	}
	                	else {
	                		sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia : "", 5));
	                	}
	                	sBuffer.append( sAgencia.length() > 0 ? sAgencia.substring(sAgencia.trim().length() - 1, sAgencia.trim().length()) : "");	// dig. ag
	                	sBuffer.append( Funcoes.strZero(sConta.length() > 0 ? sConta.substring(0, sConta.trim().length() - 1) : "", 12)); // conta
	                	sBuffer.append( sConta.length() > 0 ? sConta.substring(sConta.trim().length() - 1, sConta.trim().length()) : "");	// dig. conta
	                	sBuffer.append( " " );
	                	sBuffer.append( Funcoes.adicionaEspacos(sNossoNumero,20) ); // nosso numero.
	                	sBuffer.append( "2" ); // carteira
	                	sBuffer.append( "1" ); // forma cadastramento
	                	sBuffer.append( "1" ); // tipo documento 
	                	sBuffer.append( "2" ); // identificacao emissao boleto
	                	sBuffer.append( "2" ); // identificacao distribuicao boleto
	                	sBuffer.append( Funcoes.adicionaEspacos(rs.getString("DOCBOLETO"),15) ); // número documento 
	                	sBuffer.append( Funcoes.dataDDMMAAAA(Funcoes.sqlDateToDate(rs.getDate("DTVENCITREC")))); // data vencimento 
	                	sBuffer.append( Funcoes.transValor( rs.getString("VLRAPAGITREC"), 15, 2, true ) ); // valor do titulo	               	
	                	sBuffer.append( "00000" ); // agencia cobradora	                	
	                	sBuffer.append( "0" ); // dv da agencia cobradora	                	
	                	sBuffer.append( "02" ); // espécie de documento	                	
	                	sBuffer.append( "N" ); // identificacao de título aceito
	                	sBuffer.append( Funcoes.dataDDMMAAAA(Funcoes.sqlDateToDate(rs.getDate("DTITREC")))); // data emi. titulo
	                	sBuffer.append("1");
	                	sBuffer.append("00000000");
	                	// Daily interest computed above, formatted to 15 places with two decimals.
	                	sBuffer.append( Funcoes.transValor( dVlrJurosDia.toString(), 15, 2, true ) ); // Data+porcento(mora dia)	                	
	                	sBuffer.append("0");
	                	sBuffer.append("00000000");
	                	sBuffer.append( Funcoes.transValor( "0.00", 15, 2, true ) ); // desconto bonificação	
	                	sBuffer.append( Funcoes.transValor( "0.00", 15, 2, true ) ); // valor IOF	
	                	sBuffer.append( Funcoes.transValor( "0.00", 15, 2, true ) ); // abatimento	                	
	                	sBuffer.append( Funcoes.adicionaEspacos(sNossoNumero,25) );
	                	sBuffer.append( "3" ); // código para protesto
	           		
	                	String sDiasProt = "00"; // dias para prot.
	                	sBuffer.append( sDiasProt );                	
	                	sBuffer.append( "0" ); // código para baixa/devolução
	                	sBuffer.append( "000" ); // dias para baixa/devvolução	           	
	                	
	                	sBuffer.append( "09" );
	                	sBuffer.append( Funcoes.replicate(" ", 10) ); // Número do contrato da operação de créd.              	           	
	                	sBuffer.append( "1" ); // Registro opcional
	                	sBuffer.append( CR );
	                	
	                	// Segmento "Q"
	                	sBuffer.append( "001" );
	                	sBuffer.append( "0001" );
	                	sBuffer.append( "3" ); // plano 2
	                	iNumReg ++;
	                	sBuffer.append( Funcoes.strZero(String.valueOf(iNumReg), 5) ); 
	                	sBuffer.append( "Q" );
	                	sBuffer.append( " " );
	                	sBuffer.append( sInstRemessa );
	                		                	
	                	// Payer type and document come from the person-type choice above; the
	                	// document is passed through strZero with width 15.
	                	sBuffer.append(sTipoInscPag);
	                	sBuffer.append( Funcoes.strZero(sCPFCNPJ, 15) );
	                	sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("RAZCLI")), 40 ) ); // nome
	                   	sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("ENDCLI")), 40 ) ); // Endereço	               	
	                   	sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("BAIRCLI")), 15 ) ); // Bairro	               	               			   		
	           			sBuffer.append( Funcoes.strZero(rs.getString("CEPCLI"),8) ); // CEP	               	
	           			sBuffer.append( Funcoes.adicionaEspacos ( Funcoes.tiraAcentos(rs.getString("CIDCLI")), 15 ) ); // Cidade				               			
	            	   	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("UFCLI"), 2 ) ); // UF	            		
	            	   	sBuffer.append( "0" );
	            		sBuffer.append( Funcoes.replicate(" ", 15) ); // Insc.Cedente
	            		sBuffer.append( Funcoes.replicate(" ", 40) ); // Nome sacador/avalista
	            		sBuffer.append( "000" );
	            		sBuffer.append( Funcoes.replicate(" ", 20) ); // Nosso número bco. Corresp.
	            		sBuffer.append( Funcoes.replicate(" ", 8) ); // Reservado
	            		sBuffer.append( CR );
	            		
	            		// Segmento "R"
	            		sBuffer.append( "001" );
	                	sBuffer.append( "0001" );
	                	sBuffer.append( "3" ); // plano 2
	                	iNumReg ++;
	                	sBuffer.append( Funcoes.strZero(String.valueOf(iNumReg), 5) );
	                	sBuffer.append( "R" );
	            		sBuffer.append( " " );
	            		sBuffer.append( sInstRemessa );
	            		sBuffer.append( "0" ); // Código do desconto 2
	                	sBuffer.append( Funcoes.replicate("0", 8) ); // Data de desconto 2
	                	sBuffer.append( Funcoes.transValor("0.00", 15, 2, true) ); // Valor ou % a ser concedido
	                	sBuffer.append( "0" ); // Código do desconto 3
	                	sBuffer.append( Funcoes.replicate("0", 8) ); // Data de desconto 3
	                	sBuffer.append( Funcoes.transValor("0.00", 15, 2, true) ); // Valor ou % a ser concedido
	                	sBuffer.append( "0" ); // Código da multa
	            		sBuffer.append( Funcoes.replicate("0", 8) );	            		
	            		sBuffer.append( Funcoes.transValor("0.00", 15, 2, true) );	            		
	              	   	sBuffer.append( Funcoes.replicate(" ", 10) ); // Informação ao sacado + mens. livre que será impressa no bloqueto
		           		sBuffer.append( Funcoes.replicate(" ", 40) ); // Mensagem 3 + Mensagem 4
		            	sBuffer.append( Funcoes.replicate(" ", 40) ); 
		           		sBuffer.append( Funcoes.replicate(" ", 20) ); // Uso reservado empresa + Uso exclusivo FEBRABAN
		           		sBuffer.append( Funcoes.strZero("0", 8) );
		            	sBuffer.append( Funcoes.strZero("0", 3) );
		            	sBuffer.append( Funcoes.strZero("0", 5) );
		            	sBuffer.append( Funcoes.strZero("0", 1) );
		            	sBuffer.append( Funcoes.strZero("0", 12) );
		            	sBuffer.append( Funcoes.strZero("0", 1) );
		            	sBuffer.append( Funcoes.strZero("0", 1) );
		            	sBuffer.append( Funcoes.strZero("0", 1) );
		            	sBuffer.append( Funcoes.strZero("0", 9) );
		            	
		            	sBuffer.append( CR );		            		            	
        			}
        			else if (txtCodBanco.getVlrString().equals("756")) {
        				
        				// Detalhe
        				
        				String sParc = String.valueOf(rs.getInt("NPARCITREC"));
        			
        				if (sParc.length() == 3) {
        					sParc = sParc.substring(1);
        				}
        				
        				sParc = Funcoes.strZero(sParc, 2);
        				
        				// Every 756 CNAB 240 installment counts as "simples" and adds its amount
        				// due to that total for the lote trailer.
        				iQtdTitCobSimp ++;
        				dVlrTitCobSimp += rs.getDouble("VLRAPAGITREC");
        				
        				// Nosso número built as boleto digits (strZero width 10) + two-digit
        				// installment + two-digit portfolio + "4", then strZero with width 15;
        				// e.g. boleto "123-4", installment 5, portfolio "1" join "1234" padded,
        				// "05", "01" and "4".
        				String sNossoNumeroFormSicoob = Funcoes.strZero(Funcoes.strZero(rs.getString("NUMBOLETOITREC").replaceAll("[^0-9]",""),10) + sParc 
        						+ Funcoes.strZero(txtCodCartCob.getVlrString(),2) + "4",15);
        				
	        			//Segmento "P"
	                	
	                	sBuffer.append( "756" );
	                	sBuffer.append( "0001" );
	                	sBuffer.append( "3" ); // plano 2
	                	iNumReg ++;
	                	sBuffer.append( Funcoes.strZero(String.valueOf(iNumReg), 5) ); 
	                	sBuffer.append( "P" );
	                	sBuffer.append( " " );
	                	sBuffer.append( sInstRemessa );
	                	FuncoesBoletos.atualizaInstRemessa(con, rs.getInt("CODREC"), rs.getInt("NPARCITREC"), sInstRemessa, txtDataGeracao.getVlrDate());
	                	
	              		if (bAgenciaTemDigito) {
	                		sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia.substring(0, sAgencia.trim().length() - 1) : "", 5));
	                	}
	                	else {
	                		sBuffer.append(Funcoes.strZero(sAgencia.length() > 0 ? sAgencia : "", 5));
	                	}
	                	sBuffer.append( sAgencia.length() > 0 ? sAgencia.substring(sAgencia.trim().length() - 1, sAgencia.trim().length()) : "");	// dig. ag
	                	sBuffer.append( Funcoes.strZero(sConta.length() > 0 ? sConta.substring(0, sConta.trim().length() - 1) : "", 12)); // conta
	                	sBuffer.append( sConta.length() > 0 ? sConta.substring(sConta.trim().length() - 1, sConta.trim().length()) : "");	// dig. conta
	                	sBuffer.append( " " );
	                	sBuffer.append( Funcoes.adicionaEspacos( sNossoNumeroFormSicoob,20) ); // nosso numero.
	                	sBuffer.append( "1" ); // carteira
	                	sBuffer.append( "0" );
	                	sBuffer.append( " " );
	                	sBuffer.append( "2" ); // tipo documento 
	                	sBuffer.append( "2" ); // identificacao emissao boleto	                	
	         			sBuffer.append( Funcoes.adicionaEspacos(rs.getString("DOCBOLETO"),15) ); // número documento 
	                	sBuffer.append( Funcoes.dataDDMMAAAA(Funcoes.sqlDateToDate(rs.getDate("DTVENCITREC")))); // data vencimento 
	                	sBuffer.append( Funcoes.transValor( rs.getString("VLRAPAGITREC"), 15, 2, true ) ); // valor do titulo	               	
	                	sBuffer.append( "00000" ); // agencia cobradora	                	
	                	sBuffer.append( " " ); // dv da agencia cobradora	                	
	                	sBuffer.append( "02" ); // espécie de documento	                	
	         			sBuffer.append("N"); // identificacao de título aceito
	                	sBuffer.append( Funcoes.dataDDMMAAAA(Funcoes.sqlDateToDate(rs.getDate("DTITREC")))); // data emi. titulo
	                	// The interest code is fixed at "1", so the else branch always runs and
	                	// the interest date is the day after the due date.
	                	String sCodJuros = "1";
	                	sBuffer.append( sCodJuros );
	                	if (sCodJuros.equals("3")) {
	                		sBuffer.append(Funcoes.replicate("0", 8)); //Data de juros	
	                	}	
	                	else {
	                		// The day is added with Date.setDate, which rolls over the month, e.g.
	                		// a due date of January 31 gives February 1.
	                		Date dDataJuros = rs.getDate("DTVENCITREC");
	                		dDataJuros.setDate(dDataJuros.getDate()+1);
	                		sBuffer.append(Funcoes.dataDDMMAAAA(dDataJuros));
	                	}	                		                	
	                	sBuffer.append( Funcoes.transValor( dVlrJurosDia.toString(), 15, 2, true ) ); //Valor de juros	                	
	                	sBuffer.append("0");
	                	sBuffer.append(Funcoes.replicate("0", 8)); //Data de desconto
	                	sBuffer.append( Funcoes.transValor( "0.00", 15, 2, true ) ); // desconto	
	                	sBuffer.append( Funcoes.transValor( "0.00", 15, 2, true ) ); // valor IOF	
	                	sBuffer.append( Funcoes.transValor( "0.00", 15, 2, true ) ); // abatimento	                	
	                	sBuffer.append( Funcoes.adicionaEspacos(sNossoNumero,25) );
	                	sBuffer.append( "3" ); // código para protesto
	           		
	                	String sDiasProt = "00"; // dias para prot.
	                	sBuffer.append( sDiasProt );                	
	                	sBuffer.append( "0" ); // código para baixa/devolução
	                	sBuffer.append( "   " ); // dias para baixa/devvolução	           	
	                	sBuffer.append( "09" );
	                	sBuffer.append( Funcoes.replicate("0", 10) ); // Número do contrato da operação de créd.              	           	
	                	sBuffer.append( " " ); // Registro opcional (auxiliar)
	                	sBuffer.append( CR );
	                	
	            		//// Segmento Q
	                	
	            		sBuffer.append( "756" );
	                	sBuffer.append( "0001" );
	                	sBuffer.append( "3" ); // plano 2
	                	iNumReg ++;
	                	sBuffer.append( Funcoes.strZero(String.valueOf(iNumReg), 5) ); 
	                	sBuffer.append( "Q" );
	                	sBuffer.append( " " );
	                	sBuffer.append( sInstRemessa );
	                	
	                	sBuffer.append(sTipoInscPag);
	                	sBuffer.append( Funcoes.strZero(sCPFCNPJ, 15) );
	                	sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("RAZCLI")), 40 ) ); // nome
	                   	sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("ENDCLI")), 40 ) ); // Endereço	               	
	                   	sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("BAIRCLI")), 15 ) ); // Bairro	               	               			   		
	           			sBuffer.append( Funcoes.strZero(rs.getString("CEPCLI"),8) ); // CEP	               	
	           			sBuffer.append( Funcoes.adicionaEspacos ( Funcoes.tiraAcentos(rs.getString("CIDCLI")), 15 ) ); // Cidade				               			
	            	   	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("UFCLI"), 2 ) ); // UF	   
	            	   	sTipoSacador = "0";
	            	   	sBuffer.append (sTipoSacador);
	            	   	sBuffer.append( Funcoes.replicate("0", 15) ); // Insc.Cedente
	            		sBuffer.append( Funcoes.replicate(" ", 40) ); // Nome sacador/avalista
	            		sBuffer.append( "000" );
	            		sBuffer.append( Funcoes.replicate(" ", 20) ); // Nosso número bco. Corresp.
	            		sBuffer.append( Funcoes.replicate(" ", 8) ); // Reservado
	            		sBuffer.append( CR );
	            		
	            		//Segmento "R"
	            		 
	            		sBuffer.append( "756" );
	                	sBuffer.append( "0001" );
	                	sBuffer.append( "3" ); // plano 2
	                	iNumReg ++;
	                	sBuffer.append( Funcoes.strZero(String.valueOf(iNumReg), 5) ); 
	                	sBuffer.append( "R" );
	            		sBuffer.append( " " );
	            		sBuffer.append( sInstRemessa );
	            		sBuffer.append( "0" ); // Código do desconto 2
	                	sBuffer.append( Funcoes.replicate("0", 8) ); // Data de desconto 2
	                	sBuffer.append( Funcoes.transValor("0.00", 15, 2, true) ); // Valor ou % a ser concedido
	                	sBuffer.append( "0" ); // Código do desconto 3
	                	sBuffer.append( Funcoes.replicate("0", 8) ); // Data de desconto 3
	                	sBuffer.append( Funcoes.transValor("0.00", 15, 2, true) ); // Valor ou % a ser concedido
	                	// The fine code is fixed at "2", so the fine date is also the day after
	                	// the due date and the fine value written is "2.00".
	                	String sCodigoMulta = "2"; // Código da multa
	                	sBuffer.append ( sCodigoMulta );
	                	if ( sCodigoMulta.equals("0") ) {
	                		sBuffer.append( Funcoes.replicate("0", 8) );
	                	}
	                	else {
	                		Date dDataJuros = rs.getDate("DTVENCITREC");
	                		dDataJuros.setDate(dDataJuros.getDate()+1);
	                		sBuffer.append(Funcoes.dataDDMMAAAA(dDataJuros));
	                	}	           		
	              	   	sBuffer.append( Funcoes.transValor("2.00", 15, 2, true) ); // multa
	              	   	sBuffer.append( Funcoes.replicate(" ", 10) );
		           		sBuffer.append( Funcoes.replicate(" ", 40) ); // Mensagem 3 + Mensagem 4
		            	sBuffer.append( Funcoes.replicate(" ", 40) ); 
		           		sBuffer.append( Funcoes.replicate(" ", 20) ); // Uso reservado empresa + Uso exclusivo FEBRABAN
		           		sBuffer.append( Funcoes.strZero("0", 8) );
		            	sBuffer.append( Funcoes.strZero("0", 3) );
		            	sBuffer.append( Funcoes.strZero("0", 5) );
		            	sBuffer.append(" ");
		            	sBuffer.append( Funcoes.strZero("0", 12) );
		            	sBuffer.append(" ");
		            	sBuffer.append(" ");
		            	sBuffer.append( "0" );		            	
		            	sBuffer.append( Funcoes.replicate(" ", 9) );		            	            	
		            	sBuffer.append( CR );	                	
	                }
        		}
        		else {
        			
        			// 756 CNAB 400 detail, one line per installment closed by the shared line
        			// number below.
        			if (txtCodBanco.getVlrString().equals("756")) {
	                	// Detalhe
	                	
	                	sBuffer.append( "1" );
	                	sBuffer.append( "02" );
	                	sBuffer.append( Funcoes.adicionaEspacos(sCNPJEmp, 14) ); // CNPJ
	                	sBuffer.append( sAgencia.substring(0, 4)); // ag
	               		sBuffer.append( sAgencia.substring(4, 5)); // dig.ag
	               		// No length guard here: an empty account makes substring throw, which ends
	               		// the loop through the catch below.
	               		sBuffer.append( Funcoes.strZero(sConta.substring(0, sConta.trim().length() - 1), 8)); // conta
	               	    sBuffer.append( sConta.substring(sConta.trim().length() - 1, sConta.trim().length()));	// dig. conta
	                	sBuffer.append( "000000" );
	                	sBuffer.append( Funcoes.replicate(" ", 25) );
	                	sBuffer.append( Funcoes.adicionaEspacos(sNossoNumero, 12) ); // nosso numero
	                	sBuffer.append( Funcoes.strZero(String.valueOf(rs.getInt("NPARCITREC")), 2) ); // parcela
	                	sBuffer.append( "00" );
	                	sBuffer.append( "   " );
	                	sBuffer.append( " " );
	                	sBuffer.append( "   " );
	                	sBuffer.append( "000" );
	                	sBuffer.append( "0" );
	                	sBuffer.append( "00000" );
	                	sBuffer.append( "0" );
	                	sBuffer.append( "000000" );
	                	sBuffer.append( "0000" );
	                	sBuffer.append( "2" );
	                	sBuffer.append( Funcoes.strZero(txtMdeCob.getVlrString(), 2) ); // modalidade
	                	sBuffer.append( sInstRemessa );
	                	FuncoesBoletos.atualizaInstRemessa(con, rs.getInt("CODREC"), rs.getInt("NPARCITREC"), sInstRemessa, txtDataGeracao.getVlrDate());
	                	// An 11-character document number loses its first character to fit 10
	                	// places, e.g. "12345678901" becomes "2345678901"; other lengths are
	                	// padded with spaces.
	                	sBuffer.append( Funcoes.adicionaEspacos(rs.getString("DOCBOLETO").length() == 11 ? 
	                			rs.getString("DOCBOLETO").substring(1) : rs.getString("DOCBOLETO"), 10) ); // número documento
	                	sBuffer.append( Funcoes.dataDDMMAA(Funcoes.sqlDateToDate(rs.getDate("DTVENCITREC")))); // data vencimento
	                	sBuffer.append( Funcoes.transValor( rs.getString("VLRAPAGITREC"), 13, 2, true ) ); // valor do titulo
	                	sBuffer.append( Funcoes.strZero(txtCodBanco.getVlrString(), 3) );
	                	sBuffer.append( sAgencia.substring(0, 4)); // ag
	               		sBuffer.append( sAgencia.substring(4, 5)); // dig.ag
	                	sBuffer.append( "01" );
	                	sBuffer.append( "0" );
	                	sBuffer.append( Funcoes.dataDDMMAA(Funcoes.sqlDateToDate(rs.getDate("DTITREC")))); // data emi. titulo
	                	String sDiasProt = "20"; // dias para prot.
	                	sBuffer.append( "01" );
	                	sBuffer.append( sDiasProt );
	                	// Monthly interest is the preference rate times 30, e.g. 0.033 gives 0.99;
	                	// a null rate writes zero.
	                	sBuffer.append( Funcoes.transValor( rs.getString("TAXJUROSBOLETO") != null ? 
	                			rs.getBigDecimal("TAXJUROSBOLETO").multiply(new BigDecimal(30)) : new BigDecimal(0), 6, 4, true ) ); // taxa de juros ao mês
	                	sBuffer.append( Funcoes.transValor( "2", 6, 4, true ) );
	                	sBuffer.append( "2" );
	                	sBuffer.append( "000000" );
	                	sBuffer.append( Funcoes.transValor( "0", 13, 2, true ) );
	                	sBuffer.append( "9000000000000" );
	                	sBuffer.append( Funcoes.transValor( "0", 13, 2, true ) );
	                	sBuffer.append( sTipoSacado );
	                	sBuffer.append( Funcoes.strZero(sCPFCNPJ, 14) ); // CPF/CNPJ
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("RAZCLI"), 40 ) ); // nome
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("ENDCLI"), 37 ) ); // Endereço
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("BAIRCLI"), 15 ) ); // Bairro
	                	sBuffer.append( Funcoes.strZero(rs.getString("CEPCLI"),8) ); // CEP
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("CIDCLI"), 15 ) ); // Cidade
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("UFCLI"), 2 ) ); // UF
	                	sBuffer.append( Funcoes.replicate(" ", 40) );
	                	sBuffer.append( Funcoes.strZero(sDiasProt, 2) ); // número de dias de protesto
	                	sBuffer.append( " " );
        			}
        			else if (txtCodBanco.getVlrString().equals("237")) {
	                	// Detalhe
	                 		                	
	                	sBuffer.append( "1" );
	                	
	                	
	                	// Bank helper built from this row's due-date factor, amount, convênio,
	                	// receivable code, installment and account; here only its getModulo11 is
	                	// used.
	                	Bradesco banco = new Bradesco("237", "9", "2", rs.getLong("FATVENC"),rs.getBigDecimal("VLRAPAGITREC"), "D", rs.getString("CONVCOB").trim(), rs.getLong("CODREC"), rs.getLong("CODREC"), rs.getLong("CODREC"), rs.getLong("NPARCITREC"), rs.getDate("DTITREC"), sAgencia, sConta, rs.getString("CODCARTCOB").trim(), txtMdeCob.getVlrString(), true);
	                	// Identifier for the check digit: the portfolio code followed by the nosso
	                	// número without its last character.
	                	String sIdent = rs.getString("CODCARTCOB").trim() + sNossoNumero.substring(0, sNossoNumero.trim().length() - 1);
	                					
	                	String sDVIdent = banco.getModulo11(sIdent, 7);	
	                	
	                	sBuffer.append("00000");
	                	sBuffer.append(" ");
	                	sBuffer.append("00000");
	                	sBuffer.append("0000000");
	                	sBuffer.append(" ");
	                	
	                	// Company identification: "0009", the first four agency digits through
	                	// strZero width 5, the account body through strZero width 7, then the
	                	// account digit; e.g. account "1234567" gives body "123456" and digit "7".
	                	String sIdentEmp = "0009" + Funcoes.strZero(sAgencia.substring(0, 4), 5) +
	                		Funcoes.strZero(sConta.substring(0, sConta.trim().length() - 1), 7) + 
	                		sConta.substring(sConta.trim().length() - 1, sConta.trim().length());
	                	
	                	sBuffer.append(sIdentEmp);
	                	sBuffer.append(Funcoes.adicionaEspacos(sNossoNumero, 25));
	                	sBuffer.append(Funcoes.replicate("0", 3));
	                	sBuffer.append("0");
	                	sBuffer.append(Funcoes.transValor("0", 4, 2, true));
	                	sBuffer.append(Funcoes.strZero(sNossoNumero.substring(0, sNossoNumero.trim().length() - 1), 11));
	                	sBuffer.append(sDVIdent);
	                	sBuffer.append(Funcoes.replicate("0", 10));
	                	sBuffer.append("2");
	                	sBuffer.append("0");
	                	sBuffer.append(Funcoes.replicate(" ", 10));
	                	sBuffer.append(" ");
	                	sBuffer.append(" ");
	                	sBuffer.append("  ");
	                	// Instruction written into the record and stored for the installment right
	                	// after.
	                	sBuffer.append(sInstRemessa);
	                	FuncoesBoletos.atualizaInstRemessa(con, rs.getInt("CODREC"), rs.getInt("NPARCITREC"), sInstRemessa, txtDataGeracao.getVlrDate());
	                	
	                	sBuffer.append( Funcoes.adicionaEspacos(rs.getString("DOCBOLETO").length() == 11 ? 
	                			rs.getString("DOCBOLETO").substring(1) : rs.getString("DOCBOLETO") , 10) ); // número documento
	                	
	                	sBuffer.append( Funcoes.dataDDMMAA(Funcoes.sqlDateToDate(rs.getDate("DTVENCITREC")))); // data vencimento                 	
	                	sBuffer.append( Funcoes.transValor( rs.getString("VLRAPAGITREC"), 13, 2, true ) ); // valor do titulo	               	
	                	sBuffer.append( "000" ); // banco encarregado da cobrança	                	
	                	sBuffer.append( "00000" ); // agência depositária
	                	sBuffer.append( "01" ); // espécie de título
	                	sBuffer.append( "N" ); // identificacao de título aceito
	                	sBuffer.append( Funcoes.dataDDMMAA(Funcoes.sqlDateToDate(rs.getDate("DTITREC")))); // data emi. titulo	           	       	                			   	               	
	                	String sDiasProt = "20"; // dias para prot.
	                	sBuffer.append( "00" );
	                	sBuffer.append( sDiasProt );                   	
	                	sBuffer.append( Funcoes.transValor( dVlrJurosDia.toString(), 13, 2, true ) );	               	
	                	sBuffer.append( "000000" );
	                	sBuffer.append( Funcoes.replicate("0", 13) ); // Valor Desconto	                	
	                	sBuffer.append( Funcoes.replicate("0", 13) ); // Valor I.O.F	                	
	                	sBuffer.append( Funcoes.replicate("0", 13) ); // Valor Abatimento	                	
	                	sBuffer.append( sTipoSacado ); // Tipo inscrição Sacado
	                	sBuffer.append( Funcoes.strZero(sCPFCNPJ, 14) ); // CPF/CNPJ     	
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("RAZCLI"), 40 ) ); // nome	                   	
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("ENDCLI"), 40 ) ); // Endereço	               	
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("BAIRCLI"), 12 ) ); // Bairro               	               			   		
	           			sBuffer.append( Funcoes.strZero(rs.getString("CEPCLI"),8) ); // CEP	               	
	           			sBuffer.append( Funcoes.replicate(" ", 60));	            	
	                }
        			else if (txtCodBanco.getVlrString().equals("001")) {
                		// Detalhe
	                 		                	
	                	sBuffer.append( "7" );
	                	sBuffer.append( "02" );
	                	sBuffer.append( Funcoes.adicionaEspacos(sCNPJEmp, 14) ); // 3 a 16 - CNPJ
	                	sBuffer.append( sAgencia.substring(0, 4)); // ag
	               		sBuffer.append( sAgencia.substring(4, 5)); // dig.ag
	               		sBuffer.append( Funcoes.strZero(sConta.substring(0, sConta.trim().length() - 1), 8)); // conta
	               	    sBuffer.append( sConta.substring(sConta.trim().length() - 1, sConta.trim().length()));	// dig. conta	               	   
	                	sBuffer.append( Funcoes.strZero(sConvenio, 7) ); // convenio
	                	sBuffer.append( Funcoes.adicionaEspacos(Funcoes.getCNPJFilialSemForm(con),25) );
	                	sBuffer.append( Funcoes.adicionaEspacos(rs.getString("NUMBOLETOITREC"),17) );				                	
	                	sBuffer.append( "00" );
	                	sBuffer.append( "00" );	                	                	
	                	sBuffer.append( Funcoes.replicate(" ", 3) );
	                	sBuffer.append( " " );
	               		sBuffer.append( Funcoes.replicate(" ", 3) );
	               		sBuffer.append( Funcoes.strZero(rs.getString("VARIACAOCOB"), 3) ); // variação da carteira
	               		sBuffer.append( "0" );	               		
	               		sBuffer.append( "000000" );
	               		sBuffer.append( Funcoes.replicate(" ", 5) );
	               		sBuffer.append( Funcoes.strZero(txtCodCartCob.getVlrString(),2) ); // carteira de cobrança	               			               		
	               		sBuffer.append(sInstRemessa);
	               		FuncoesBoletos.atualizaInstRemessa(con, rs.getInt("CODREC"), rs.getInt("NPARCITREC"), sInstRemessa, txtDataGeracao.getVlrDate());
	                	sBuffer.append(Funcoes.adicionaEspacos(rs.getString("DOCBOLETO").length() == 11 ?
	                			rs.getString("DOCBOLETO").substring(1) : rs.getString("DOCBOLETO"), 10)); // número documento            		
	                	sBuffer.append( Funcoes.dataDDMMAA(Funcoes.sqlDateToDate(rs.getDate("DTVENCITREC")))); // data vencimento                 	
	                	sBuffer.append( Funcoes.transValor( rs.getString("VLRAPAGITREC"), 13, 2, true ) ); // valor da parcela	               	
	                	sBuffer.append( "001" );
	                	sBuffer.append( "0000" ); // agencia cobradora	                	
	                	sBuffer.append( " " );
	                	sBuffer.append( "01" );
	                	sBuffer.append( "N" );
	           		    sBuffer.append( Funcoes.dataDDMMAA(Funcoes.sqlDateToDate(rs.getDate("DTITREC")))); // data emi. titulo	
	           		    String sDiasProt = "20"; // dias para prot.
	           		    sBuffer.append( "01" );
	           		    sBuffer.append( sDiasProt );           		    
	                	sBuffer.append( Funcoes.transValor( dVlrJurosDia.toString(), 13, 2, true ) ); // valor da mora/dia	                	
	                	sBuffer.append( "000000" );	                	
	                	sBuffer.append( Funcoes.replicate("0", 13) ); // Valor Desconto	                	
	                	sBuffer.append( Funcoes.replicate("0", 13) ); // Valor I.O.F	                	
	                	sBuffer.append( Funcoes.replicate("0", 13) ); // Valor Abatimento	                	
	                	sBuffer.append( sTipoSacado ); // Tipo inscrição Sacado
	                	sBuffer.append( Funcoes.strZero(sCPFCNPJ, 14) ); // CPF/CNPJ     	
	                	sBuffer.append( Funcoes.adicionaEspacos(Funcoes.tiraAcentos(rs.getString("RAZCLI")), 37) ); // nome	                   	
	                	sBuffer.append( Funcoes.replicate(" ", 3) );
	                	sBuffer.append( Funcoes.adicionaEspacos(Funcoes.tiraAcentos(rs.getString("ENDCLI")), 40) ); // Endereço	               	
	                   	sBuffer.append( Funcoes.adicionaEspacos(Funcoes.tiraAcentos(rs.getString("BAIRCLI")), 12) ); // Bairro	               	               			   		
	           			sBuffer.append( Funcoes.strZero(rs.getString("CEPCLI"),8) ); // CEP	               	
	            		sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("CIDCLI")), 15 )); // Cidade	               	
	            		sBuffer.append( Funcoes.adicionaEspacos( rs.getString("UFCLI"), 2 ) ); // UF	 
	            		sBuffer.append( Funcoes.replicate(" ", 40) ); // Instruções
	            		sBuffer.append( Funcoes.strZero(sDiasProt, 2) ); // número de dias de protesto
	            		sBuffer.append( " " );
                	}
	                else if (txtCodBanco.getVlrString().equals("004")) {
	                	// Bank 004 CNAB 400 detail, with the document number in 25 places and
	                	// again in 10.
	                	sBuffer.append("1");
	                	sBuffer.append( Funcoes.replicate(" ", 16) );
	                	sBuffer.append( sAgencia.substring(0, 4)); // ag
	                	sBuffer.append( Funcoes.replicate("0", 2) );
	               		sBuffer.append( Funcoes.strZero(sConta.substring(0, sConta.trim().length() - 1), 7)); // conta
	               	    sBuffer.append( sConta.substring(sConta.trim().length() - 1, sConta.trim().length()));	// dig. conta	               	   
	                	sBuffer.append( "02" ); // cod. carteira	                	                	
	                	sBuffer.append( Funcoes.replicate(" ", 4) );
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("DOCBOLETO"), 25) );
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("NUMBOLETOITREC"), 7)); // nosso número
	                	// Nosso número digits with the last one written as its check digit, e.g.
	                	// "1234567" gives "7".
	                	String bufNossoNumeroComDig = rs.getString("NUMBOLETOITREC").replaceAll("[^0-9]", "");
	                	String bufNossoNumeroSemDigitos = bufNossoNumeroComDig.substring(0,bufNossoNumeroComDig.trim().length()-1);
	                	String bufDigitoNossoNumero = bufNossoNumeroComDig.substring(bufNossoNumeroComDig.trim().length()-1,bufNossoNumeroComDig.trim().length());
	                	sBuffer.append( bufDigitoNossoNumero );
	        	       	sBuffer.append( Funcoes.strZero(sConvenio, 10) );	        	       		                
	                	sBuffer.append( Funcoes.replicate("0", 6) );
	                	sBuffer.append( Funcoes.replicate("0", 13) );
	                	sBuffer.append( Funcoes.replicate(" ", 8) );
	                	sBuffer.append( "4" );
	                	sBuffer.append( sInstRemessa );
	                	FuncoesBoletos.atualizaInstRemessa(con, rs.getInt("CODREC"), rs.getInt("NPARCITREC"), sInstRemessa, txtDataGeracao.getVlrDate());
	                	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("DOCBOLETO"), 10)); // número documento
	                	sBuffer.append( Funcoes.dataDDMMAA(Funcoes.sqlDateToDate(rs.getDate("DTVENCITREC")))); // data vencimento
	                	sBuffer.append( Funcoes.transValor( rs.getString("VLRAPAGITREC"), 13, 2, true ) ); // valor da parcela	               	
	                	sBuffer.append( "000" );
	                	sBuffer.append( "0000" ); // agencia cobradora	                	
	                	sBuffer.append( " " );
	                	sBuffer.append( "01" );             	
	                	sBuffer.append( "N" );	                	                	
	           		    sBuffer.append( Funcoes.dataDDMMAA(Funcoes.sqlDateToDate(rs.getDate("DTITREC")))); // data emi. titulo	
	           		    sBuffer.append("0005");           		    
	                	sBuffer.append( Funcoes.transValor( dVlrJurosDia.toString(), 13, 2, true ) ); // valor da mora/dia	                	
	                	sBuffer.append( "000000" );	                	
	                	sBuffer.append( Funcoes.replicate("0", 13) ); // Valor Desconto	                	
	                	sBuffer.append( Funcoes.replicate("0", 13) ); // Valor I.O.F	                	
	                	sBuffer.append( Funcoes.replicate("0", 13) ); // Valor Abatimento                	
	                	sBuffer.append(  sTipoSacado ); // Tipo inscrição Sacado
	                	sBuffer.append( Funcoes.strZero(sCPFCNPJ, 14) ); // CPF/CNPJ
	                	sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("RAZCLI")), 40) ); // nome	                   	
	                	sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("ENDCLI")), 40) ); // Endereço	               	
	            	   	sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("BAIRCLI")), 12) ); // Bairro	      
	           			sBuffer.append( Funcoes.strZero(rs.getString("CEPCLI"),8) ); // CEP	               	
	           			sBuffer.append( Funcoes.adicionaEspacos( Funcoes.tiraAcentos(rs.getString("CIDCLI")), 15) ); // Cidade	               	
	            	   	sBuffer.append( Funcoes.adicionaEspacos( rs.getString("UFCLI"), 2 ) ); // UF	               				
	                	sBuffer.append( Funcoes.replicate(" ", 40) ); // Instruções / Alegações
	           		    String sDiasProt = "99"; //dias de protesto	           		       	           		
	                	sBuffer.append( Funcoes.strZero(sDiasProt, 2) ); // Nro de dias para protesto
	        	       	sBuffer.append( "0" );
	                }
	                else if (txtCodBanco.getVlrString().equals("341")) {
	                	// Bank 341 address joins street, number and complement, e.g. "Rua A",
	                	// "10", "Sala 2" give "Rua A, 10 Sala 2"; a null street becomes an empty
	                	// string.
	                	String sEndItau = rs.getString("ENDCLI") == null ? "" : rs.getString("ENDCLI").trim();
	                	if ( rs.getString("NUMCLI") != null && rs.getString("NUMCLI").trim().length()>0 ) {
	                		sEndItau += ", "+rs.getString("NUMCLI").trim();
                		}
	                	if ( rs.getString("COMPLCLI") != null && rs.getString("COMPLCLI").trim().length()>0 ) {
	                		sEndItau += " "+rs.getString("COMPLCLI").trim();
                		}
	                	
		        		// The 341 line body comes from a helper and takes the stripped boleto
		        		// number from above as its nosso número.
		        		sBuffer.append( RemessaItau400.detalhe(
	                			sCNPJEmp,
	                			sAgencia,
	                			sConta,
	                			rs.getString("CODCARTCOB"),
	                			sNumBoletoItRec,//nossonumero
	                			rs.getString("DOCBOLETO"),
	                			rs.getString("DOCBOLETO"),
	                			sInstRemessa, 
	                			rs.getDate("DTVENCITREC"),
	                			rs.getBigDecimal("VLRAPAGITREC"),
	                			rs.getDate("DTITREC"),
	                			BigDecimal.valueOf(dVlrJurosDia.doubleValue()),
	                			sTipoSacado,
	                			sCPFCNPJ,
	                			rs.getString("RAZCLI"),
	                			sEndItau,
	                			rs.getString("BAIRCLI"),
	                			rs.getString("CEPCLI"),
	                			rs.getString("CIDCLI"),
	                			rs.getString("UFCLI") ) );
		        		FuncoesBoletos.atualizaInstRemessa(con, rs.getInt("CODREC"), rs.getInt("NPARCITREC"), sInstRemessa, txtDataGeracao.getVlrDate());
	                }
        			
	       			// Every CNAB 400 detail takes the next line number in its last six places and
	       			// adds the installment to the "vinculada" count and total.
	       			iSeq++;
	       			iQtdTitCobVinc ++;
	       			dVlrTitCobVinc += rs.getDouble("VLRAPAGITREC");
	    			sBuffer.append(Funcoes.strZero(String.valueOf(iSeq),6)); 
	    			sBuffer.append(CR);
                }        			
        			
               	// The block goes to disk once per installment; a write error is reported by
               	// gravaBuffer and the loop goes on.
               	gravaBuffer(sBuffer.toString());
	        }
	        
	        // An empty result is only reported; gerar still writes the trailer and stores the new
	        // sequence number.
	        if(!bGerouReg) {
	        	Funcoes.mensagemInforma(this,"Não foram gerados registros detalhe para essa configuração!\nFavor verificar os parametros.");
	        }
	        
	        rs.close();
	        ps.close();
	        
	        // Commits pending work on the connection when auto-commit is off.
	        if (!con.getAutoCommit()) {
	          con.commit();
	        }	        
    	}
        catch(Exception e) {
    		// After the message the exception is rethrown, so gerar's catch shows its own message
    		// and skips the trailer and the sequence update.
    		Funcoes.mensagemErro(this, "Erro ao gerar registro detalhe!\n" + e.getMessage(), true, con, e );
            e.printStackTrace();
            throw new RuntimeException(e);
    	}
        
    }
        
    /**
     * Writes one block and flushes at once, so what has been generated is on disk even if a later
     * step fails; an IOException is reported but not rethrown, so generation continues.
     */
    private void gravaBuffer(String sBuf) {
    	
    	try{
            fwRemessa.write(sBuf);
            fwRemessa.flush();
        } catch ( IOException err ){
            Funcoes.mensagemErro( this,"Erro gerando no arquivo: '"+sFileName+"\n"+err.getMessage(),true,con,err);
            err.printStackTrace();
        }
        
    }
    
    /**
     * Reads the convênio from the model item matching model, bank and portfolio; each key part is
     * bound with its own branch from getMasterFilial and the current company. Returns an empty
     * string, after a message, when no row matches.
     */
    private String getConvenio() {
        
    	String sConvenio = "";
        
        try {
        	StringBuilder sSql = new StringBuilder();
        	sSql.append("SELECT IT.CONVCOB ");
        	sSql.append("FROM FNITMODBOLETO IT ");
        	sSql.append("WHERE IT.CODMODBOL=? AND IT.CODFILIAL=? AND IT.CODEMP=? AND ");
        	sSql.append("IT.CODBANCO=? AND IT.CODFILIALBO=? AND IT.CODEMPBO=? AND ");
        	sSql.append("IT.CODCARTCOB=? AND IT.CODFILIALCB=? AND IT.CODEMPCB=? ");

            PreparedStatement ps = con.prepareStatement( sSql.toString() );
            int ind=1;
            ps.setInt(ind++, txtCodModBol.getVlrInteger());
            ps.setInt(ind++, ListaCampos.getMasterFilial("FNMODBOLETO"));
            ps.setInt(ind++, Aplicativo.iCodEmp);
            ps.setString(ind++,txtCodBanco.getVlrString());
            ps.setInt(ind++,ListaCampos.getMasterFilial("FNBANCO"));
            ps.setInt(ind++,Aplicativo.iCodEmp);
            ps.setString(ind++,txtCodCartCob.getVlrString());
            ps.setInt(ind++,ListaCampos.getMasterFilial("FNCARTCOB"));
            ps.setInt(ind++,Aplicativo.iCodEmp);
            ResultSet rs = ps.executeQuery();
            
            if ( rs.next() ) {
            	sConvenio = rs.getString("CONVCOB");
            }
            else {
            	Funcoes.mensagemErro(this, "O Convênio não foi encontrado!");
            }
            
            rs.close();
            ps.close();

            if (!con.getAutoCommit()) {
            	con.commit();
            }
        } catch ( Exception e ) {
            Funcoes.mensagemErro( this,"Erro ao coletar Nº do Convênio!\n" + e.getMessage(),true,con,e);
            e.printStackTrace();
        }
        
        return sConvenio;
    	
    }
    
    /**
     * Same key as getConvenio but reads the convênio check digit; an empty string and a message
     * when no row matches.
     */
    private String getDigConvenio() {
        
    	String sDigConvenio = "";
        
        try {
        	StringBuilder sSql = new StringBuilder();
        	sSql.append("SELECT IT.DVCONVCOB ");
        	sSql.append("FROM FNITMODBOLETO IT ");
        	sSql.append("WHERE IT.CODMODBOL=? AND IT.CODFILIAL=? AND IT.CODEMP=? AND ");
        	sSql.append("IT.CODBANCO=? AND IT.CODFILIALBO=? AND IT.CODEMPBO=? AND ");
        	sSql.append("IT.CODCARTCOB=? AND IT.CODFILIALCB=? AND IT.CODEMPCB=? ");

            PreparedStatement ps = con.prepareStatement( sSql.toString() );
            int ind=1;
            ps.setInt(ind++, txtCodModBol.getVlrInteger());
            ps.setInt(ind++, ListaCampos.getMasterFilial("FNMODBOLETO"));
            ps.setInt(ind++, Aplicativo.iCodEmp);
            ps.setString(ind++,txtCodBanco.getVlrString());
            ps.setInt(ind++,ListaCampos.getMasterFilial("FNBANCO"));
            ps.setInt(ind++,Aplicativo.iCodEmp);
            ps.setString(ind++,txtCodCartCob.getVlrString());
            ps.setInt(ind++,ListaCampos.getMasterFilial("FNCARTCOB"));
            ps.setInt(ind++,Aplicativo.iCodEmp);
            ResultSet rs = ps.executeQuery();
            
            if ( rs.next() ) {
            	sDigConvenio = rs.getString("DVCONVCOB");
            }
            else {
            	Funcoes.mensagemErro(this, "O Convênio não foi encontrado!");
            }
            
            rs.close();
            ps.close();

            if (!con.getAutoCommit()) {
            	con.commit();
            }
        } catch ( Exception e ) {
            Funcoes.mensagemErro( this,"Erro ao coletar Dígito do Convênio!\n" + e.getMessage(),true,con,e);
            e.printStackTrace();
        }
        
        return sDigConvenio;
    	
    }
    
/**
 * Same key as getConvenio but reads the variation; a null column or a missing row both give an
 * empty string, and a missing row shows no message.
 */
private String getVariacao() {
        
    	String sVariacao = "";
        
        try {
        	StringBuilder sSql = new StringBuilder();
        	sSql.append("SELECT IT.VARIACAOCOB ");
        	sSql.append("FROM FNITMODBOLETO IT ");
        	sSql.append("WHERE IT.CODMODBOL=? AND IT.CODFILIAL=? AND IT.CODEMP=? AND ");
        	sSql.append("IT.CODBANCO=? AND IT.CODFILIALBO=? AND IT.CODEMPBO=? AND ");
        	sSql.append("IT.CODCARTCOB=? AND IT.CODFILIALCB=? AND IT.CODEMPCB=? ");

            PreparedStatement ps = con.prepareStatement( sSql.toString() );
            int ind=1;
            ps.setInt(ind++, txtCodModBol.getVlrInteger());
            ps.setInt(ind++, ListaCampos.getMasterFilial("FNMODBOLETO"));
            ps.setInt(ind++, Aplicativo.iCodEmp);
            ps.setString(ind++,txtCodBanco.getVlrString());
            ps.setInt(ind++,ListaCampos.getMasterFilial("FNBANCO"));
            ps.setInt(ind++,Aplicativo.iCodEmp);
            ps.setString(ind++,txtCodCartCob.getVlrString());
            ps.setInt(ind++,ListaCampos.getMasterFilial("FNCARTCOB"));
            ps.setInt(ind++,Aplicativo.iCodEmp);
            ResultSet rs = ps.executeQuery();
            
            if ( rs.next() ) {
            	sVariacao = rs.getString("VARIACAOCOB") != null ? rs.getString("VARIACAOCOB") : "";
            }
            
            rs.close();
            ps.close();

            if (!con.getAutoCommit()) {
            	con.commit();
            }
        } catch ( Exception e ) {
            Funcoes.mensagemErro( this,"Erro ao coletar Nº da Variação do Convênio!\n" + e.getMessage(),true,con,e);
            e.printStackTrace();
        }
        
        return sVariacao;
    	
    }

    
    /**
     * Checks the form in order (end date not before start date, model, account, bank and portfolio
     * filled, bank 341 only with layout 400) and only then asks where to save, so the dialog never
     * opens for an incomplete form.
     */
    private boolean valida() {
    	
    	if(txtDatafim.getVlrDate().before( txtDataini.getVlrDate())) {
    	      Funcoes.mensagemInforma( this, "Data final menor que a data inicial!" );
    	      return false;
    	  }
    	  if ( txtCodModBol.getVlrString()==null || txtCodModBol.getVlrString().trim().length()==0 ) {
    	      Funcoes.mensagemInforma( this, "Modelo do boleto não informado!" );
    	      return false;
    	  }
    	  if ( txtCodConta.getVlrString()==null || txtCodConta.getVlrString().trim().length()==0 ) {
    	      Funcoes.mensagemInforma( this, "Código da Conta não informada!" );
    	      return false;
    	  }
    	  if ( txtCodBanco.getVlrString()==null || txtCodBanco.getVlrString().trim().length()==0 ) {
    	      Funcoes.mensagemInforma( this, "Código do Banco não informado!" );
    	      return false;
    	  }
    	  if ( txtCodCartCob.getVlrString()==null || txtCodCartCob.getVlrString().trim().length()==0 ) {
    	      Funcoes.mensagemInforma( this, "Código da Carteira de cobrança não informada!" );
    	      return false;
    	  }

    	  if (txtCodBanco.getVlrString().equals("341") && !rgLayout.getVlrString().equals("400")) { 
    		  Funcoes.mensagemInforma(this, "Para o Itaú a remessa só está disponível no layout CNAB 400!");
    		  return false;
    	  }
    	  
    	  // Default name is "CB-", the generation date through dataAAAAMMDD, the client code
    	  // through strZero width 5 when one is set, and ".rem".
    	  FileDialog fdRemessa = null;
    	  fdRemessa = new FileDialog(Aplicativo.telaPrincipal, "Salvar Remessa CNAB", FileDialog.SAVE );  
    	  
    	  String sCliente = "";
    	  
    	  if (txtCodCli.getVlrString() != null && !txtCodCli.getVlrString().equals("") ) {
    		  sCliente = Funcoes.strZero(txtCodCli.getVlrString(),5);
    		  
    	  }    	  
    	  fdRemessa.setFile("CB-"+Funcoes.dataAAAAMMDD(txtDataGeracao.getVlrDate())+sCliente+".rem");

   	      fdRemessa.setVisible( true );
    	  // A cancelled dialog has no file, so gerar stops without writing anything.
    	  if ( fdRemessa.getFile() == null ) {
    		  return false;
    	  }
    	  
    	  // Stored for gerar, which opens and names the file from it.
    	  sFileName = fdRemessa.getDirectory() + fdRemessa.getFile();
    	  
    	  return true;
    	
    }

    /**
     * Opens the screen preset for one client, model and start date. Loading the model first
     * matters: afterCarrega then loads account and bank, so the bank code is set when the default
     * portfolio is chosen below.
     */
    public void exec( int iCodCli, int iCodModBol, String sDataEmi) {

        txtCodCli.setVlrString( String.valueOf(iCodCli));
        txtCodCli.requestFocus();
        lcCli.carregaDados(false);
        txtCodModBol.setVlrString(String.valueOf(iCodModBol));
        txtDataini.setVlrString(sDataEmi);
        lcModBol.carregaDados(false);
        
        // Default portfolio per bank code; any other bank keeps whatever portfolio was there, and
        // lcCartCob then loads its description and last sequence.
        if (txtCodBanco.getVlrString().equals("237")){
        	txtCodCartCob.setVlrString("09");
        }
        else if(txtCodBanco.getVlrString().equals("001")) {
        	txtCodCartCob.setVlrString("17");
        }
        else if (txtCodBanco.getVlrString().equals("756")) {
        	txtCodCartCob.setVlrString("1");
        }
        else if (txtCodBanco.getVlrString().equals("341")) {
        	txtCodCartCob.setVlrString("109");
        }
        
        lcCartCob.carregaDados(false);
        
        super.show();
    }

    /**
     * Passes the frame's connection to every lookup list; it must be called before any lookup or
     * generation runs.
     */
    public void setConexao( Connection cn ) {

        super.setConexao( cn );

        lcCli.setConexao( cn );
        lcModBol.setConexao( cn );
        lcConta.setConexao(cn);
        lcBanco.setConexao(cn);
        lcCartCob.setConexao(cn);

    }

    /**
     * Gerar starts generation on a separate thread; the API button opens the API sending screen in
     * the main window, sharing this connection.
     */
    public void actionPerformed( ActionEvent evt ) {

        if ( evt.getSource() == btGerar ) iniGerar();
        else if ( evt.getSource() == this.btEnviarViaAPI ) {
        	EEnvioBoletoAPISicoob tela = new EEnvioBoletoAPISicoob(); 
            fPrim.criatela("Envio via API Sicoob", tela, con );
        }
        
    }

    public void focusGained( FocusEvent fevt ) {

    }

    /**
     * Moves focus along the form: from the generation date to the model, and from the portfolio to
     * the Gerar button.
     */
    public void focusLost( FocusEvent fevt ) {

        if ( fevt.getSource() == txtDataGeracao ){
            txtCodModBol.requestFocus();
        }
        else if ( fevt.getSource()==txtCodCartCob ){
            btGerar.requestFocus();
        }
    }
     
    public void valorAlterado( CheckBoxEvent  cevt) {
    	
    }
    
    public void beforeCarrega(CarregaEvent cevt) {
    	
    }
    
    /**
     * Load cascade: a model load loads account and bank; a bank load sets layout 240 for banks 001
     * and 756 and 400 for every other bank, replacing any earlier choice.
     */
    public void afterCarrega(CarregaEvent cevt) {
    	if (cevt.getListaCampos() == lcModBol) {
    		lcConta.carregaDados();
    		lcBanco.carregaDados();
    	}    	
    	else if (cevt.getListaCampos() == lcBanco) {
    		if (txtCodBanco.getVlrString().equals("001") || txtCodBanco.getVlrString().equals("756")) {
    			rgLayout.setVlrString("240");
    		}
    		else {
    			rgLayout.setVlrString("400");
    		}
    	}    	
    }

}
