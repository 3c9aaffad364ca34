/*
 * Imports a supplier's electronic invoice XML as a purchase. The user picks a file and the dialog
 * parses it with DOM. It matches the issuer to a registered supplier by CNPJ, and each item to a
 * registered product by the supplier's reference or by barcode. It then writes the purchase header
 * and its items in a single transaction. AbrirXML fills the header fields and a set of parallel
 * per-item string arrays, then calls carregaGridManut, which splits the items between tabProd
 * (matched items, with fiscal data and prorated values) and tab (items with no match). Most
 * actions that change the database (associating, registering products or the supplier, supplying
 * conversion factors) end by calling AbrirXML again, so both grids and the consistency status are
 * rebuilt from the file. mapIndiceItemTabProd links XML item positions to tabProd rows and must be
 * adjusted whenever a row is removed.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesProdutos;
import erp.funcoes.ImpostosXml;
import erp.funcoes.PlanoPagXml;
import erp.nfe.EDownloadNFe;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxEvent;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupEvent;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every registered listener points at this one instance: the buttons, the two grids, the supplier
 * lookup and the almoxarifado checkbox. So actionPerformed, keyPressed, mouseClicked, afterCarrega
 * and valorAlterado are where the user's actions are dispatched. Item data lives in arrays indexed
 * by the position of the prod element in the file. The grids hold display copies, and gerarCompra
 * reads those copies back by column number, so the values it saves are the grid values, including
 * any edits.
 */
public class DLAdicXML extends EDialogo implements ActionListener, RadioGroupListener, CarregaListener, MouseListener,
        FocusListener, CheckBoxListener {
    // precisão a ser usada em valores
    private int casasDec = Aplicativo.casasDec;
    private int casasDecFin = Aplicativo.casasDecFin;
    public static String sdigito1 = "";
    public static String srestante = "";
    public static String scfopatt = "";
    // quantidade de produtos e linha da tabela
    public static Integer qtdprod = 0;
    /**
     * Row of tab that was last double-clicked. tratarFatorConversao reads the XML unit and
     * quantities from this row when the unit field is still empty. The field is static, so every
     * open instance of the dialog shares it.
     */
    public static Integer ilinhatab = 0;
    // informações do fornecedor
    public static boolean bfoundfor = false;
    private boolean bfoundipi = false;
    /**
     * Supplier data collected from the emit block when the issuer's CNPJ is not registered;
     * cadastroFor inserts the new supplier from these fields. They are static, so they keep the
     * values from the last file read until AbrirXML sets them again, and AbrirXML sets them to
     * null before collecting.
     */
    public static String sNomeForCad = "";
    public static String sEndForCad = "";
    public static String sNumForCad = "";
    public static String sComplForCad = "";
    public static String sBairroForCad = "";
    public static String sCEPForCad = "";
    /**
     * Issuer CNPJ read from emit. It is the key consultaFor searches by. It is set to empty when
     * emit has no CNPJ tag.
     */
    public static String sCNPJForCad = "";
    public static String sCPFForCad = "";
    public static String sIEForCad = "";
    public static String sCidForCad = "";
    /**
     * Filled from the XML only for an unknown supplier; for a known one, consultaFor overwrites it
     * with the registered UF. carregaGridManut compares it with the branch UF to choose the 1 or 2
     * CFOP prefix, and AbrirXML stops with an error when it is empty for a known supplier.
     */
    public static String sUFForCad = "";
    public static String sDDDForCad = "";
    public static String sFoneForCad = "";
    public static String sCodMunForCad = "";
    /**
     * Report text built by carregaGridManut for matched items whose unit differs from the
     * product's unit and has no conversion factor. Escreve shows it when resolverFatoresConversao
     * blocks generation for that reason.
     */
    public static String sProdFAT = "";
    // chave da NFe
    public static String chavenfe = "";
    // informações da compra
    Date ddataentcompra = null;
    String sDescCompra = "";
    /**
     * Code of a purchase that already has the same document number, series and supplier.
     * consultaDocCompra fills it, and AbrirXML uses it in the duplicate warning and when it
     * records the import.
     */
    String sCodCompra = "";
    // Arrays de produtos da compra
    String[] sCodProd = new String[600];
    /**
     * Per-item arrays hold up to 600 products, indexed by the order of prod elements in the file.
     */
    // Dados dos itens lidos do XML
    // Códigos dos produtos do fornecedor
    String[] sCodProdFor = new String[600];
    // código de barras dos produtos do fornecedor
    String[] sCodBarrProdFor = new String[600];
    // Quantidade do produto tributária
    String[] sQtdeTribProd = new String[600];
    // Quantidade do produto
    String[] sQtdeProd = new String[600];
    // Preço do produto
    String[] sPrecoProd = new String[600];
    // Descrição do produto
    String[] sDescProd = new String[600];
    String[] sCodAlmoxProd = new String[600];
    // NCM do produto
    String[] sNCMProd = new String[600];
    // Custo do produto
    String[] sCustoProd = new String[600];
    // CFOP do produto
    String[] sCFOPProd = new String[600];
    String[] sCFOPCad = new String[600];
    // CST IPI do produto
    String[] sCSTIPIProd = new String[600];
    // Base IPI do produto
    String[] sBASEIPIProd = new String[600];
    // Percentual do IPI do produto
    String[] sPERCIPIProd = new String[600];
    // Valor do IPI do produto
    String[] sVLRIPIProd = new String[600];
    // Base ICMS do produto
    String[] sBASEICMSProd = new String[600];
    // Base cálculo ICMS ST do produto
    String[] sBASEICMSSTProd = new String[600];
    // Valor ICMS ST do produto
    String[] sVLRICMSSTProd = new String[600];
    // Percentual FCP do produto
    String[] sPERCFCPProd = new String[600];
    // Valor FCP do produto
    String[] sVLRFCPProd = new String[600];
    // Valor FCP ST do produto
    String[] sVLRFCPSTProd = new String[600];
    // Valor Despesas acessórias do produto
    String[] sVLROUTRASProd = new String[600];
    // Origem do produto
    String[] sOrigProd = new String[600];
    // CST ICMS do produto
    String[] sCSTICMSProd = new String[600];
    // CST ICMS do produto - Simples nacional
    String[] sCSOSNProd = new String[600];
    // Percentual ICMS do produto
    String[] sPERCICMSProd = new String[600];
    // PERCREDICMS do produto
    String[] sPERCREDICMSProd = new String[600];
    // Valor do ICMS do produto
    String[] sVLRICMSProd = new String[600];
    // Valor do produto
    String[] sVLRProd = new String[600];
    String[] sVLRFrete = new String[600];
    String[] sVLRAdic = new String[600];
    // Valor de desconto do produto
    String[] sVLRDescProd = new String[600];
    // UNIDADE do produto
    String[] sUNProd = new String[600];
    // Fator de conversão do produto
    String[] sFatorConv = new String[600];
    private static final long serialVersionUID = 1L;
    // TABELA PARA ITENS DA NF-E
    private Tabela tab = new Tabela();
    private JScrollPane spnTab = new JScrollPane(tab);
    // TABELA PARA ITENS DA COMPRA
    //Compras
    private Tabela tabProd = new Tabela();
    // indice de itens da NF e tabela produto da compra
    private Map<Integer, Integer> mapIndiceItemTabProd = new HashMap<Integer, Integer>();
    // objeto de ROLAGEM DA TABELA para itens da compra
    private JScrollPane spntabProd = new JScrollPane(tabProd);
    // PAINEIS DO DIALOG
    private JPanelPad pinCab = new JPanelPad(0, 160);
    /**
     * South area: pnSubRod holds the association bar (pinRod) in the centre and the exit button
     * (pinSair) on the east, each at a fixed preferred height of 50.
     */
    private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
    private JPanelPad pnSubRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
    private JPanelPad pinRod = new JPanelPad(480, 55);
    private JPanelPad pinSair = new JPanelPad(120, 45);
    private JPanelPad pinBtSel = new JPanelPad(40, 110);
    private JPanelPad pinBtSelOrc = new JPanelPad(40, 110);
    /**
     * Centre area: tabProd (matched items) sits on top at one third of the screen height, with the
     * unassociate button beside it; tab (unmatched XML items) fills the rest.
     */
    private JPanelPad pnCli = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
    //Compras
    private JPanelPad pntabProd = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
    private JPanelPad pnCliTab = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
    // Campo com a versão do XML
    private JTextFieldFK txtVersaoXML = new JTextFieldFK(JTextFieldPad.TP_STRING, 6, 0);
    // Campo com o arquivo XML
    private JTextFieldFK txtArquivoXML = new JTextFieldFK(JTextFieldPad.TP_STRING, 100, 0);
    // Tipo de movimento de compras
    private JTextFieldPad txtCodTipoMov = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
    private JTextFieldFK txtDescTipoMov = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);
    private JTextFieldPad txtTipoMov = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);
    private JTextFieldFK txtCodDocFisc = new JTextFieldFK(JTextFieldPad.TP_STRING, 2, 0);
    private JTextFieldFK txtSerieCompra = new JTextFieldFK(JTextFieldPad.TP_STRING, 6, 0);
    private JTextFieldFK txtDocCompra = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);
    private JTextFieldFK txtDtEmit = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);
    private JTextFieldFK txtDtEnt = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);
    /**
     * Money fields take casasDecFin as their decimal places, so changing Aplicativo.casasDecFin
     * changes their precision.
     */
    //--Valores do XML
    private JTextFieldPad txtVlrProdCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
    private JTextFieldPad txtVlrDescCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
    private JTextFieldPad txtVlrBaseICMSCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrICMSCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrICMSSTCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrIPICompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrFCPCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 9, casasDecFin);
    private JTextFieldPad txtVlrFCPSTCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 9, casasDecFin);
    private JTextFieldPad txtVlrOutrasCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrFreteCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrAdicCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    /**
     * Totals rebuilt by carregaGridManut from the rows of tabProd, as opposed to the invoice
     * totals read from ICMSTot above. txtVlrDifCalc holds the invoice total minus txtVlrLiqCalc
     * and decides the status label.
     */
    private JTextFieldPad txtVlrProdCalc = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
    private JTextFieldPad txtVlrIPICalc = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrOutrasCalc = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrLiqCalc = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
    private JTextFieldPad txtVlrDifCalc = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    // Campo do cadastro de produto
    private JTextFieldPad txtCodProd = new JTextFieldPad(JTextFieldPad.TP_STRING, 10, 0);
    // Código de produto do fornecedor
    private JTextFieldFK txtCodProdFor = new JTextFieldFK(JTextFieldPad.TP_STRING, 30, 0);
    private JTextFieldFK txtDescProd = new JTextFieldFK(JTextFieldPad.TP_STRING, 30, 0);
    private JTextFieldFK txtRefProd = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);
    private JTextFieldFK txtCodBarProd = new JTextFieldFK(JTextFieldPad.TP_STRING, 19, 0);
    private JTextFieldFK txtCodFabProd = new JTextFieldFK(JTextFieldPad.TP_STRING, 30, 0);
    private JTextFieldPad txtCodAlmoxProd = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
    private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
    private JTextFieldFK txtCodUnid = new JTextFieldFK(JTextFieldPad.TP_STRING, 14, 0);
    private JTextFieldFK txtEstFor = new JTextFieldFK(JTextFieldPad.TP_STRING, 2, 0);
    private JTextFieldFK txtEmailFor = new JTextFieldFK(JTextFieldPad.TP_STRING, 80, 0);
    private JTextFieldPad txtCodPlanoPag = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
    private JTextFieldPad txtCodTran = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);
    private JTextFieldFK txtCNPJ = new JTextFieldFK(JTextFieldPad.TP_STRING, 20, 0);
    private JTextFieldFK txtInscEst = new JTextFieldFK(JTextFieldPad.TP_STRING, 20, 0);
    // Campos do IPI
    private JTextFieldPad txtBaseIPI = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, casasDecFin);
    private JTextFieldPad txtPercIPI = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 5, casasDecFin);
    private JTextFieldPad txtVlrIPI = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, casasDecFin);
    // Campos do item da compra
    private JTextFieldPad txtVlrProdItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
    /**
     * Work fields reused by carregaGridManut for the item being computed. Their values are copied
     * into the tabProd row and added to the running totals before the next item overwrites them,
     * so they mean nothing outside that loop.
     */
    private JTextFieldPad txtVlrDescItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrFreteItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrAdicItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrIPIItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrOutrasItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtPercICMSItCompra = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 7, casasDecFin);
    private JTextFieldPad txtVlrBaseICMSItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrICMSItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    // Campos para processar o FCP
    private JTextFieldPad txtVlrFCPItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrFCPSTItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtVlrLiqItCompra = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);
    private JTextFieldPad txtPerc = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 7, casasDecFin);
    // Campo do cadastro de Fornecedores
    private JTextFieldPad txtCodFor = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
    private JTextFieldFK txtRazFor = new JTextFieldFK(JTextFieldPad.TP_STRING, 70, 0);
    private JTextFieldFK txtNomeFor = new JTextFieldFK(JTextFieldPad.TP_STRING, 70, 0);
    // Campo do cadastro de Convenio
    private JTextFieldPad txtCodConv = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
    // Campo do cadastro de Convenio
    private JTextFieldFK txtNomeConv = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);
    // Campos do total da compra
    private JTextFieldPad txtVlrProd = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, casasDecFin);
    private JTextFieldPad txtVlrDesc = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, casasDecFin);
    private JTextFieldPad txtVlrLiq = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, casasDecFin);
    private JCheckBoxPad cbSeqNfTipoMov = new JCheckBoxPad("Aloc.NF", "S", "N");
    // Campos do codigo do almoxarifado
    private JTextFieldPad txtCodAlmox = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
    private JTextFieldFK txtDescAlmox = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);
    // Campos do preço unitario
    private JTextFieldPad txtPrecoUnico = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, casasDecFin);
    /**
     * Markup percent with five decimals, used only while the single price is zero or empty. A
     * purchase price of 10.00 with 30 here gives 10.00 × (1 + 30/100) = 13.00 as the sale price. A
     * single price above zero takes priority over this percent, both in the matched grid and when
     * products are registered from the XML.
     */
    private JTextFieldPad txtPercCalcPreco = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 9, 5);
    // Campos do item no XML
    private JTextFieldFK txtCodUnidXML = new JTextFieldFK(JTextFieldPad.TP_STRING, 6, 0);
    private JTextFieldFK txtCodBarProdXML = new JTextFieldFK(JTextFieldPad.TP_STRING, 19, 0);
    /**
     * The XML unit and quantities of the item double-clicked in tab are copied into these fields,
     * and tratarFatorConversao derives the suggested factor from them. These fields are not added
     * to any panel, so the user never sees them.
     */
    private JTextFieldPad txtQtdeTribXML = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtQtdeComXML = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);
    private JTextFieldPad txtFatConvXML = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 9, 3);
    // Checkbox para utilizar o almoxarifado do cadastro do produto
    private JCheckBoxPad cbUsarAlmoxCad = new JCheckBoxPad("Usar Almox.do Cadastro", "S", "N");
    // Checkbox para mover o arquivo para a pasta Importados
    private JCheckBoxPad cbMoverPastaImp = new JCheckBoxPad("Mover p/ pasta Importados", "S", "N");
    // Combo do tipo de produto
    private JComboBoxPad cbTipoProd = null;
    // BOTOES e LABELS
    private JButton btImportarXML = new JButton("Importar", Icone.novo("btPesquisa.gif"));
    private JButton btBuscaXML = new JButton("Buscar", Icone.novo("btPesquisa.gif"));
    private JButton btAssocProd = new JButton("Associar Produto", Icone.novo("btExecuta.gif"));
    private JButton btCadasProds = new JButton("Cadastrar Produtos", Icone.novo("btExecuta.gif"));
    private JButton btCadasProd1 = new JButton("Cadastrar Item", Icone.novo("btExecuta.gif"));
    private JButton btGerarCompra = new JButton("Gerar", Icone.novo("btGerar.gif"));
    private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));
    private JButton btCadFornec = new JButton("Cad.Fornecedor", Icone.novo("btForneced.gif"));
    private JButton btDesasTudo = new JButton(Icone.novo("btNada.gif"));
    private JButton btDesasItem = new JButton(Icone.novo("btCancelar.gif"));
    private JLabelPad lbStatus = new JLabelPad();
    // Lista de campos para associacao de clientes
    private ListaCampos lcCli = new ListaCampos(this, "CL");
    // Lista de campos para associacao de convenio
    private ListaCampos lcConv = new ListaCampos(this, "CV");
    // Lista de campos para associacao de orçamento
    private ListaCampos lcOrc = new ListaCampos(this, "OC");
    // Lista de campos para associação de produto
    private ListaCampos lcProd = new ListaCampos(this);
    // Lista de campos para associação do cadastro de Fornecedor
    private ListaCampos lcFor = new ListaCampos(this);
    // Lista de campos para associacao do tipo de movimento
    private ListaCampos lcTipoMov = new ListaCampos(this, "TM");
    // Lista de campos para associacao do almoxarifado
    private ListaCampos lcAlmox = new ListaCampos(this, "AX");
    private Vector<Object> vValidos = new Vector<Object>();
    /**
     * Only one of these two holds the caller; the constructor chooses by class name. After a
     * successful commit, gerarCompra calls exec on it with the new purchase code.
     */
    private ECompraNFe CompraNFe = null;
    private ECompraNFeM01 CompraNFeM01 = null;
    // Classe
    private String sClasse = "";
    /**
     * getPrefere loads the activity flags, the FCP-into-ICMS option and the barcode width when the
     * connection is set. Before that they keep these defaults.
     */
    private boolean bAtivComercial = false;
    private boolean bAtivIndustrial = false;
    private boolean bAtivServico = false;
    private boolean bAdicFCPaoICMS = false;   // se descontar o FCP junto ao ICMS normal
    private boolean bPedidoCompra = false;    // se usar pedido de compra
    private int iQtdCarCodBar = 0;            // guarda o tamanho do campo que recebe o codigo de barras
    private Vector<Object> vItens = null;
    private File filename;
    /**
     * gerarCompra-independent chooser: the Buscar action replaces it with a new chooser each time.
     * AbrirXML reads its selected file into file.
     */
    JFileChooser fc = new JFileChooser();
    /**
     * Default folder for the chooser. getPrefere replaces it with the configured purchases folder
     * when that is not blank, and setConexao creates the folder if it does not exist.
     */
    File diretorio = new File("C:\\Compras-XML");
    /**
     * The file that every reload works on. The Buscar action sets it, and AbrirXML rereads it from
     * the chooser. It starts as null, because a new chooser has no selection.
     */
    File file = fc.getSelectedFile();
    /**
     * Last chosen file. getPrefere restores it from SGPREFERE1.ULTXMLSELEC, so the next chooser
     * opens in that file's folder with the file preselected.
     */
    File fileSelected = fc.getSelectedFile();
    /**
     * Parsed document of the current file. It is static and is replaced on every read; gerarCompra
     * passes it to PlanoPagXml.decide.
     */
    public static Document doc = null;
    // endereço do ultimo arquivo aberto
    private String sArquivoAnterior = "";
    // tamanho da tela principal do aplicativo
    private Dimension size = Aplicativo.telaPrincipal.getSize();

    // Dialog that imports purchase data from XML files.
    // The constructor builds the screen, links the data lists to the fields, and registers the listeners.
    
    public DLAdicXML( Object cp ){
		// The caller's class name decides which purchase screen is notified after generation. Any
		// caller other than ECompraNFe is cast to ECompraNFeM01, so a caller of a third type fails
		// here with ClassCastException.
		sClasse = cp.getClass().getName();
		if (sClasse.equals("erp.base.ECompraNFe")){
			CompraNFe = (ECompraNFe)cp;
		} else{
			CompraNFeM01 = (ECompraNFeM01)cp;
		}
		
		setTitulo( "Importação de XML de Compra", this.getClass().getName());
		// The main window's size is cut by 9, then by 25 and 60 for the dialog. A 1200×800 window
		// gives a 1166×731 dialog. The reduced size also sets the upper grid's preferred size
		// further down.
		size.height -= 9;
		size.width -= 9;
		setAtribos( size.width - 25, size.height - 60 );
		// Set to 100 while this dialog is open; the Sair button sets it back to 0 before
		// disposing.
		Aplicativo.iDiminuirAltJanF2 = 100;
		c.setLayout( new BorderLayout() );
		//--Adicionando componentes a tela
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pnCli, BorderLayout.CENTER );
		c.add( pinCab, BorderLayout.NORTH );
		
		// Movement-type lookup: typing a code loads its description, movement type, fiscal
		// document code and NF allocation flag into the bound fields.
		lcTipoMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
		lcTipoMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );
		lcTipoMov.add( new GuardaCampo( txtTipoMov, "TipoMov", "Tipo mov.", ListaCampos.DB_SI, false ) );
		lcTipoMov.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.Fisc.", ListaCampos.DB_SI, false ) );
		lcTipoMov.add( new GuardaCampo( cbSeqNfTipoMov, "SeqNfTipomov", "Aloc.NF", ListaCampos.DB_SI, true ) );
		// Only entry movement types (ESTIPOMOV 'E') are offered. Among those, only types open to
		// every user (TUSUTIPOMOV 'S') or linked to the logged user through EQTIPOMOVUSU, for this
		// company and the user's branch, appear.
		lcTipoMov.setWhereAdic("((ESTIPOMOV = 'E') AND ( TUSUTIPOMOV='S' OR"
				+ "\tEXISTS (SELECT * FROM EQTIPOMOVUSU TU WHERE"
				+ " TU.CODEMP=EQTIPOMOV.CODEMP AND"
				+ " TU.CODFILIAL=EQTIPOMOV.CODFILIAL AND"
				+ " TU.CODTIPOMOV=EQTIPOMOV.CODTIPOMOV AND"
				+ " TU.CODEMPUS="+Aplicativo.iCodEmp + " AND"
				+ " TU.CODFILIALUS="+ListaCampos.getMasterFilial("SGUSUARIO") +" AND"
				+ " TU.IDUSU='"+Aplicativo.strUsuario+"') ) )");
	    lcTipoMov.montaSql( false, "TIPOMOV", "EQ" );
	    lcTipoMov.setQueryCommit( false );
	    lcTipoMov.setReadOnly( true );
	    txtCodTipoMov.setTabelaExterna( lcTipoMov );
	    
	    lcProd.add( new GuardaCampo( txtCodProd, "codprod", "Cód.Prod.", ListaCampos.DB_PK, false ) );
	    lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", ListaCampos.DB_SI, false ) );
	    lcProd.add( new GuardaCampo( txtRefProd, "RefProd", "Referência", ListaCampos.DB_SI, false ) );
	    lcProd.add( new GuardaCampo( txtCodBarProd, "CodBarProd", "Cod.Barra", ListaCampos.DB_SI, false ) );
	    lcProd.add( new GuardaCampo( txtCodFabProd, "CodFabProd", "Cod.Fabricante", ListaCampos.DB_SI, false ) );
	    lcProd.add( new GuardaCampo( txtCodAlmoxProd, "CodAlmox", "Cod.Almox.", ListaCampos.DB_SI, false ) );
	    lcProd.add( new GuardaCampo( txtCodUnid, "CodUnid", "Unidade", ListaCampos.DB_SI, false ) );
	    lcProd.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", ListaCampos.DB_SI, false ) );
        // Only active products can be typed into txtCodProd for association. The lookup fills
        // description, reference, barcode, manufacturer code, almoxarifado, unit and base price.
        lcProd.setWhereAdic( "ATIVOPROD='S'" );
        txtCodProd.setTabelaExterna( lcProd );
        txtCodProd.setNomeCampo( "CodProd" );
        txtCodProd.setFK( true );
        lcProd.setReadOnly( true );
	    lcProd.montaSql( false, "PRODUTO", "EQ" );
	    lcProd.setQueryCommit( false );
	    
	    // Supplier lookup behind txtCodFor. It also brings CNPJ, state registration, UF, e-mail,
	    // payment plan and carrier. afterCarrega reacts to its loads.
	    lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", ListaCampos.DB_PK, false ) );
	    lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão Social do Fornecedor", ListaCampos.DB_SI, false ) );
	    lcFor.add( new GuardaCampo( txtNomeFor, "NomeFor", "Nome do Fornecedor", ListaCampos.DB_SI, false ) );
	    lcFor.add( new GuardaCampo( txtCNPJ, "CNPJFor", "CNPJ", ListaCampos.DB_SI, false ) );
	    lcFor.add( new GuardaCampo( txtInscEst, "INSCFor", "Insc.Est.", ListaCampos.DB_SI, false ) );
	    lcFor.add( new GuardaCampo( txtEstFor, "UFFor", "UF", ListaCampos.DB_SI, false ) );
	    lcFor.add( new GuardaCampo( txtEmailFor, "EmailFor", "Email", ListaCampos.DB_SI, false ) );
	    lcFor.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.P.Pag.", ListaCampos.DB_SI, false ) );
	    lcFor.add( new GuardaCampo( txtCodTran, "CodTran", "Cód.Transp.", ListaCampos.DB_SI, false ) );
	    txtCodFor.setTabelaExterna( lcFor );
	    txtCodFor.setNomeCampo( "CodFor" );
	    txtCodFor.setFK( true );
	    lcFor.setReadOnly( true );
	    lcFor.montaSql( false, "FORNECED", "CP" );
	    lcFor.setQueryCommit( false );

	    // Almoxarifado lookup behind the header field. Matched rows use that field when
	    // cbUsarAlmoxCad is unchecked.
	    lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.Almox.", ListaCampos.DB_PK, false ) );
	    lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição do Almoxarifado", ListaCampos.DB_SI, false ) );
	    lcAlmox.montaSql( false, "ALMOX", "EQ" );
	    lcAlmox.setReadOnly( true );
	    lcAlmox.setQueryCommit( false );
	    txtCodAlmox.setTabelaExterna( lcAlmox );
	    txtCodAlmox.setFK( true );
	    
	    Vector<String> vVals = new Vector<String>();
	    vVals.addElement("L");
	    vVals.addElement("O");
	    Vector<String> vLabs = new Vector<String>();
	    vLabs.addElement("Cliente");
	    vLabs.addElement("Conveniado");
	    
	    // Combo Box tipo de produto
	    Vector<String> vTipoLab = new Vector<String>();
	    // Product type options: each value is one letter, paired by position with the label in
	    // vTipoLab (P Comercio, S Servico and so on). The combo's value is passed as the default
	    // product type when one product is registered.
	    Vector<String> vTipoVal = new Vector<String>();
	    vTipoVal.addElement("P");
	    vTipoLab.addElement("Comercio");
	    vTipoVal.addElement("S");
	    vTipoLab.addElement("Servico");
	    vTipoVal.addElement("T");
	    vTipoLab.addElement("Terceiro");
	    vTipoVal.addElement("F");
	    vTipoLab.addElement("Fabricacao");
	    vTipoVal.addElement("M");
	    vTipoLab.addElement("Mat.prima");
	    vTipoVal.addElement("N");
	    vTipoLab.addElement("Mat.prima/Com.");
	    vTipoVal.addElement("E");
	    vTipoLab.addElement("Embalagem");
	    vTipoVal.addElement("O");
	    vTipoLab.addElement("Patrimonio");
	    vTipoVal.addElement("C");
	    vTipoLab.addElement("Consumo");
	    vTipoVal.addElement("V");
	    vTipoLab.addElement("Manut.Veículo");
	    vTipoVal.addElement("Q");
	    vTipoLab.addElement("Manut.Equipamentos");
	    vTipoVal.addElement("I");
	    vTipoLab.addElement("Manut.Imóveis");
	    vTipoVal.addElement("L");
	    vTipoLab.addElement("Mat.Escritório");
	    vTipoVal.addElement("D");
	    vTipoLab.addElement("Desp.Diversas");
	    vTipoVal.addElement("B");
	    vTipoLab.addElement("Bonif./Brinde");
	    vTipoVal.addElement("R");
	    vTipoLab.addElement("Perda");

	    // P (Comercio) is the initial choice.
	    cbTipoProd = new JComboBoxPad( vTipoLab, vTipoVal, JComboBoxPad.TP_STRING, 1, 0 );
	    cbTipoProd.setVlrString("P");
	    
	    // Adicionando componentes no painel
	    pinCab.adic( new JLabelPad( "Cód.Tp.mov."), 7, 0, 70, 20 );
	    // Header row one: movement type, series, document number, issue and entry dates, XML
	    // version and file path. AbrirXML fills all of them except the movement type, which
	    // setConexao preselects.
	    pinCab.adic( txtCodTipoMov, 7, 20, 70, 20 );
	    pinCab.adic( new JLabelPad( "Desc.Tipo movimento"), 77, 0, 130, 20 );
	    pinCab.adic( txtDescTipoMov, 77, 20, 130, 20 );
	    pinCab.adic( new JLabelPad( "Série"), 207, 0, 50, 20 );
	    pinCab.adic( txtSerieCompra, 207, 20, 50, 20 );
	    pinCab.adic( new JLabelPad( "Nº Docto"), 257, 0, 70, 20 );
	    pinCab.adic( txtDocCompra, 257, 20, 70, 20 );
	    pinCab.adic( new JLabelPad( "Dt.emissão"), 327, 0, 77, 20 );
	    pinCab.adic( txtDtEmit, 327, 20, 77, 20 );
	    pinCab.adic( new JLabelPad( "Dt.entrada"), 404, 0, 77, 20 );
	    pinCab.adic( txtDtEnt, 404, 20, 77, 20 );
	    pinCab.adic( new JLabelPad( "Versão"), 481, 0, 40, 20 );
	    pinCab.adic( txtVersaoXML, 481, 20, 40, 20 );
	    pinCab.adic( new JLabelPad( "Arquivo XML"), 521, 0, 570, 20 );
	    pinCab.adic( txtArquivoXML, 521, 20, 570, 20 );
	    	
	    // Row two: supplier, CNPJ, and the invoice totals read from ICMSTot, ending with the
	    // invoice total (vNF).
	    pinCab.adic( new JLabelPad( "Cód.Fornec."), 7, 40, 70, 20 );
	    pinCab.adic( txtCodFor, 7, 60, 70, 20 );        
	    pinCab.adic( new JLabelPad( "Razão Social do Fornecedor" ), 77, 40, 240, 20 );
	    pinCab.adic( txtRazFor, 77, 60, 240, 20 );
	    pinCab.adic( new JLabelPad( "CNPJ" ), 317, 40, 130, 20 );
	    pinCab.adic( txtCNPJ, 317, 60, 130, 20 );
	    txtCNPJ.setMascara(112); 
	    
	    pinCab.adic( new JLabelPad( "Vlr.Produtos" ), 447, 40, 95, 20 );
	    pinCab.adic( txtVlrProdCompra, 447, 60, 95, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.ICMS ST" ), 542, 40, 75, 20 );
	    pinCab.adic( txtVlrICMSSTCompra, 542, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.IPI" ), 617, 40, 75, 20 );
	    pinCab.adic( txtVlrIPICompra, 617, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Outras" ), 692, 40, 75, 20 );
	    pinCab.adic( txtVlrOutrasCompra, 692, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Desconto" ), 767, 40, 75, 20 );
	    pinCab.adic( txtVlrDescCompra, 767, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Frete" ), 842, 40, 75, 20 );
	    pinCab.adic( txtVlrFreteCompra, 842, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Adic." ), 917, 40, 75, 20 );
	    pinCab.adic( txtVlrAdicCompra, 917, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.NFe" ), 992, 40, 100, 20 );
	    pinCab.adic( txtVlrLiqCompra, 992, 60, 100, 20 );
	    
	    // Row three: totals recomputed from the grid, their difference from the invoice, the
	    // status label, the header almoxarifado and the two pricing fields.
	    pinCab.adic( new JLabelPad( "Vlr.Prod.Calc." ), 7, 80, 100, 20 );
	    pinCab.adic( txtVlrProdCalc, 7, 100, 100, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.IPI Calc." ), 107, 80, 75, 20 );
	    pinCab.adic( txtVlrIPICalc, 107, 100, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Out.Calc." ), 182, 80, 75, 20 );
	    pinCab.adic( txtVlrOutrasCalc, 182, 100, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Liq.Calc." ), 257, 80, 100, 20 );
	    pinCab.adic( txtVlrLiqCalc, 257, 100, 100, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Diferença" ), 357, 80, 75, 20 );
	    pinCab.adic( txtVlrDifCalc, 357, 100, 75, 20 );
	    pinCab.adic( new JLabelPad( "Status importação" ), 432, 80, 110, 20 );
	    pinCab.adic( lbStatus, 432, 100, 110, 20 );
	    pinCab.adic( new JLabelPad( "Cód.Almox." ), 545, 80, 70, 20 );
	    pinCab.adic( txtCodAlmox, 545, 100, 70, 20 );
	    pinCab.adic( new JLabelPad( "Descrição do Almoxarifado" ), 618, 80, 268, 20 );
	    pinCab.adic( txtDescAlmox, 618, 100, 268, 20 );
	    pinCab.adic( cbUsarAlmoxCad, 475, 125, 180, 20 );
	    cbUsarAlmoxCad.setVlrString("S");
	    // cbUsarAlmoxCad starts checked, so the header almoxarifado starts disabled; valorAlterado
	    // enables it when the box is unchecked. cbMoverPastaImp also starts checked, so a
	    // generated or duplicate file is moved to importados unless the user unchecks it.
	    txtCodAlmox.setAtivo(false);

	    pinCab.adic( new JLabelPad( "Tipo de Produto:" ), 660, 125, 130, 20 );
	    pinCab.adic( cbTipoProd, 760, 125, 150, 20 );
	    
	    cbMoverPastaImp.setVlrString("S");
	    pinCab.adic( cbMoverPastaImp, 920, 125, 180, 20 );
	    pinCab.adic( new JLabelPad( "Preço Unico" ), 861, 80, 100, 20 );
	    pinCab.adic( txtPrecoUnico, 889, 100, 100, 20 );
	    pinCab.adic( new JLabelPad( "% Calc.Preço" ), 964, 80, 100, 20 );
	    pinCab.adic( txtPercCalcPreco, 992, 100, 100, 20 );
	    
	    
	    // Header buttons: Buscar opens and reads a file, Cad.Fornecedor registers the supplier
	    // collected from the XML, and Gerar writes the purchase.
	    pinCab.adic( btBuscaXML, 7, 125, 145, 30 );
	    pinCab.adic( btCadFornec, 157, 125, 145, 30 );
	    pinCab.adic( btGerarCompra, 307, 125, 145, 30 );
	    
	    pnRod.setPreferredSize( new Dimension( 600, 50 ) );
	    pnSubRod.setPreferredSize( new Dimension( 600, 50 ) );
		pnRod.add( pnSubRod, BorderLayout.SOUTH );
		pinSair.tiraBorda();
	    pinSair.adic( btSair, 10, 10, 100, 30 );
	    btSair.setPreferredSize( new Dimension( 120, 30 ) );
	    pnSubRod.add( pinSair, BorderLayout.EAST );
	    pnSubRod.add( pinRod, BorderLayout.CENTER );
	    pinRod.tiraBorda();
	    
	    // Association bar: a double-click on a tab row fills the supplier reference, the user
	    // types the product code, and Associar links the two. The two register buttons create
	    // products for unmatched rows.
	    pinRod.adic( new JLabelPad( "Cód.Prod." ), 7, 0, 75, 20 );
	    pinRod.adic( txtCodProd, 7, 20, 75, 20 );
	    pinRod.adic( new JLabelPad( "Cód.Prod.For." ), 82, 0, 120, 20 );
	    pinRod.adic( txtCodProdFor, 82, 20, 120, 20 );
	    pinRod.adic( new JLabelPad( "Descrição do Produto" ), 205, 0, 280, 20 );
	    pinRod.adic( txtDescProd, 205, 20, 280, 20 );
	    pinRod.adic( btAssocProd, 490, 10, 170, 30 );
	    pinRod.adic( btCadasProd1, 663, 10, 140, 30 );
	    pinRod.adic( btCadasProds, 806, 10, 160, 30 );
	    

	    // tabProd takes a third of the screen height at most 100 pixels narrower than the screen;
	    // tab fills the rest of the centre area.
	    pntabProd.setPreferredSize( new Dimension( ( size.width - 100 ), ( size.height / 3 ) ) );
	    pntabProd.add( spntabProd, BorderLayout.CENTER );
		pntabProd.add( pinBtSelOrc, BorderLayout.EAST );
		pinBtSelOrc.adic( btDesasItem, 3, 3, 30, 30 );
	    pnCliTab.add( spnTab, BorderLayout.CENTER );
		pnCliTab.add( pinBtSel, BorderLayout.EAST );
		pnCli.add( pntabProd, BorderLayout.NORTH );
		pnCli.add( pnCliTab, BorderLayout.CENTER );
		//Desabilitando componentes
	    txtVlrProd.setAtivo( false );
	    txtVlrDesc.setAtivo( false );
	    txtVlrLiq.setAtivo( false );
	    //Colocando tooltip nos botão
	    btAssocProd.setToolTipText( "Associar Produto do xml ao Produto no sistema." );
	    btCadasProds.setToolTipText( "Cadastrar Produtos do xml não associados no sistema." );
	    btCadasProd1.setToolTipText( "Cadastrar o produto selecionado na grid inferior." );
	    btCadFornec.setToolTipText( "Cadastrar fornecedor com os dados coletados no xml." );
	    btImportarXML.setToolTipText( "Importar xml na pasta \\Compras-XML, ou em outra a ser especificada." );
	    btBuscaXML.setToolTipText( "Buscar xml na pasta \\Compras-XML, ou em outra a ser especificada." );
	    btGerarCompra.setToolTipText( "Gerar a Compra." );
	    btDesasItem.setToolTipText( "Desassociar Produto do xml do Produto no sistema." );
	    
	    //Ajustando tabela de produtos
		tabProd.adicColuna("Cód.prod.");
		// Matched-item grid with 38 columns, 0 to 37. carregaGridManut, resolverFatoresConversao,
		// desassociarItem and gerarCompra all read and write these columns by index. Inserting or
		// reordering a column here means changing every one of those indexes.
		tabProd.adicColuna("Cód.prod.for.");
		tabProd.adicColuna("EAN Trib.XML");
		tabProd.adicColuna("Cód.barras");
		tabProd.adicColuna("Descrição do Produto");
		tabProd.adicColuna("Qtde Trib.XML");
		tabProd.adicColuna("Qtde");
		tabProd.adicColuna("Unid.");
		tabProd.adicColuna("Vlr.Custo");
		tabProd.adicColuna("Desconto");
		tabProd.adicColuna("Preço");
		tabProd.adicColuna("Vlr.Produtos");
		tabProd.adicColuna("CFOP XML"); //12
		tabProd.adicColuna("CFOP Conv."); //13
		tabProd.adicColuna("Vlr.Outras");
		tabProd.adicColuna("CST IPI");
		tabProd.adicColuna("Base IPI");
		tabProd.adicColuna("% IPI");
		tabProd.adicColuna("Vlr.IPI");
		tabProd.adicColuna("Base ICMS"); 
		tabProd.adicColuna("% ICMS"); 
		tabProd.adicColuna("Vlr.ICMS"); 
		tabProd.adicColuna("Vlr.ICMS ST");
		tabProd.adicColuna("Base ICMS ST");
		tabProd.adicColuna("Vlr.Frete");
		tabProd.adicColuna("Vlr.Adic.");
		tabProd.adicColuna("Vlr.Liquido");
		tabProd.adicColuna("Orig.Fisc."); //27
		tabProd.adicColuna("Cód.Trab.Trib."); //28
		//flag tipo tributação
		tabProd.adicColuna("Tipo Fisc.");
		tabProd.adicColuna("Tipo ST");
		tabProd.adicColuna("Red.Fisc.");
		tabProd.adicColuna("Tp.Red.ICMS Fisc.");
		tabProd.adicColuna("% IPI Fisc.");
		//flag fim tributação
		tabProd.adicColuna("Cód.Almox.");
		tabProd.adicColuna("Descrição do Almoxarifado");
		tabProd.adicColuna("FCP");
		tabProd.adicColuna("FCP ST");
		
		// Column widths by index, 0 to 37, in the same order as the headers above.
		tabProd.setTamColuna( 80, 0 );
		tabProd.setTamColuna( 120, 1 );
		tabProd.setTamColuna( 120, 2 );
		tabProd.setTamColuna( 120, 3 );
		tabProd.setTamColuna( 280, 4 );
		tabProd.setTamColuna( 70, 5 );
		tabProd.setTamColuna( 70, 6 );		
		tabProd.setTamColuna( 60, 7 );
		tabProd.setTamColuna( 85, 8 );
		tabProd.setTamColuna( 80, 9 );
		tabProd.setTamColuna( 80, 10 );
		tabProd.setTamColuna( 80, 11 );
		tabProd.setTamColuna( 70, 12 );
		tabProd.setTamColuna( 80, 13 );
		tabProd.setTamColuna( 70, 14 );
		tabProd.setTamColuna( 65, 15 );
		tabProd.setTamColuna( 80, 16 );
		tabProd.setTamColuna( 65, 17 );//% IPI
		tabProd.setTamColuna( 65, 18 );
		tabProd.setTamColuna( 80, 19 );
		tabProd.setTamColuna( 65, 20 );
		tabProd.setTamColuna( 70, 21 );//Vlr.ICMS
		tabProd.setTamColuna( 80, 22 );
		tabProd.setTamColuna( 85, 23 );
		tabProd.setTamColuna( 70, 24 );
		tabProd.setTamColuna( 70, 25 );
		tabProd.setTamColuna( 80, 26 );
		tabProd.setTamColuna( 70, 27 );
		tabProd.setTamColuna( 85, 28 );
		tabProd.setTamColuna( 70, 29 );
		tabProd.setTamColuna( 60, 30 );
		
		tabProd.setTamColuna( 70, 31 );
		tabProd.setTamColuna( 85, 32 );
		tabProd.setTamColuna( 70, 33 );//% IPI Fisc.
		tabProd.setTamColuna( 75, 34 );
		tabProd.setTamColuna( 200, 35 );
		tabProd.setTamColuna( 60, 36 );
		tabProd.setTamColuna( 60, 37 );

		// Editable columns: description, quantity, unit, sale price, converted CFOP, IPI CST and
		// almoxarifado code. gerarCompra reads the edited cells back and updates the product's
		// description, unit and base price when they differ from the register.
		tabProd.setColunaEditavel(  4, true );
		tabProd.setColunaEditavel(  6, true );
		tabProd.setColunaEditavel(  7, true );
		tabProd.setColunaEditavel(  10, true );//Preço
		tabProd.setColunaEditavel(  13, true );//CFOP Conv.
		tabProd.setColunaEditavel(  15, true );//CST IPI
		tabProd.setColunaEditavel(  34, true );
		
		//Ajustando tabela compras		
		
		tab.adicColuna("Cód.Prod.For.");
		// Unmatched-item grid with 20 columns copied straight from the XML arrays.
		// cadastraProdutos, cadastraProdutoUnico, tratarFatorConversao and mouseClicked read its
		// columns by index.
		tab.adicColuna("EAN Trib.");
		tab.adicColuna("Unid.");
		tab.adicColuna("Qtde Trib.");
		tab.adicColuna("Qtde");
		tab.adicColuna("Vlr.Custo");
		tab.adicColuna("Descrição do Produto");
		tab.adicColuna("NCM");
		tab.adicColuna("CFOP XML");
		tab.adicColuna("CST IPI");
		tab.adicColuna("Base IPI");
		tab.adicColuna("% IPI");
		tab.adicColuna("Vlr.IPI");
		tab.adicColuna("Base ICMS"); 
		tab.adicColuna("% ICMS"); 
		tab.adicColuna("Vlr.ICMS"); 
		tab.adicColuna("Vlr.ICMS.ST");
		tab.adicColuna("Base ICMS.ST");
		tab.adicColuna("CST ICMS");
		tab.adicColuna("CSOSN");
		
		tab.setTamColuna( 120, 0 );
		tab.setTamColuna( 120, 1 );
		tab.setTamColuna( 65, 2 );
		tab.setTamColuna( 85, 3 );
		tab.setTamColuna( 65, 4 );
		tab.setTamColuna( 85, 5 );
		tab.setTamColuna( 360, 6 );
		tab.setTamColuna( 80, 7 );
		tab.setTamColuna( 70, 8 );		
		tab.setTamColuna( 60, 9 );
		tab.setTamColuna( 80, 10 );
		tab.setTamColuna( 60, 11);//% IPI
		tab.setTamColuna( 80, 12 );
		tab.setTamColuna( 80, 13 );
		tab.setTamColuna( 80, 14 );
		tab.setTamColuna( 80, 15 ); //Vlr.ICMS
		tab.setTamColuna( 80, 16 ); //Vlr.ICMS.ST
		tab.setTamColuna( 80, 17 ); //Base ICMS.ST
		tab.setTamColuna( 80, 18 ); //CST ICMS
		tab.setTamColuna( 70, 19 ); //CSOSN

		// The status label stays hidden until something makes it visible. It shows white bold text
		// on its own opaque background, centred.
		lbStatus.setForeground( Color.WHITE );
		lbStatus.setFont( new Font("Arial", Font.BOLD, 13 ) );
		lbStatus.setHorizontalAlignment(SwingConstants.CENTER);
		lbStatus.setOpaque( true );
		lbStatus.setVisible( false );
		// The invoice totals and the computed totals are read-only; only AbrirXML and
		// carregaGridManut set them.
		txtVlrProdCompra.setAtivo( false );
		txtVlrICMSSTCompra.setAtivo( false );
		txtVlrIPICompra.setAtivo( false );
		txtVlrOutrasCompra.setAtivo( false );
		txtVlrDescCompra.setAtivo( false );
		txtVlrFreteCompra.setAtivo( false );
		txtVlrAdicCompra.setAtivo( false );
		txtVlrLiqCompra.setAtivo( false );
		txtVlrFCPCompra.setAtivo( false );
		txtVlrFCPSTCompra.setAtivo( false );
		txtVlrProdCalc.setAtivo( false );
		txtVlrIPICalc.setAtivo( false );
		txtVlrOutrasCalc.setAtivo( false );
		txtVlrLiqCalc.setAtivo( false );
		txtVlrDifCalc.setAtivo( false );

		//Atribuindo os listeners
	    tab.addKeyListener( this );
	    // keyPressed handles Enter on the grids and on these buttons.
	    tab.addMouseListener( this );
	    tabProd.addKeyListener( this );
	    btImportarXML.addKeyListener( this );
	    btBuscaXML.addKeyListener( this );
	    btGerarCompra.addKeyListener( this );
	    btDesasItem.addKeyListener( this );
	    txtCodTipoMov.addActionListener( this );
	    btSair.addActionListener( this );
	    btImportarXML.addActionListener( this );
	    btBuscaXML.addActionListener( this );
	    btAssocProd.addActionListener( this );
	    btCadasProds.addActionListener( this );
	    btCadasProd1.addActionListener( this );
	    btGerarCompra.addActionListener( this );
	    btCadFornec.addActionListener( this );
	    btDesasItem.addActionListener( this );
	    txtCodFor.addFocusListener( this );
	    txtCodProd.addFocusListener( this );
	    // afterCarrega runs after every load of the supplier lookup. cbUsarAlmoxCad changes go to
	    // valorAlterado(CheckBoxEvent).
	    lcFor.addCarregaListener( this );
	    cbUsarAlmoxCad.addCheckBoxListener( this );
	    addWindowListener( this );
		
		
	}

    /**
     * Reads an electronic invoice XML file and fills the dialog fields, supplier
     * data and product arrays from it.
     */
    /***
     * Função para abrir o arquivo xml e ler todas as configurações que foi
     * requerida
     * 
     * @param f arquivo xml a ser aberto
     */

    private void AbrirXML( File f ) {

        try {

            String temp = null;

            // Keeps file in step with the chooser's current selection. Reloads started elsewhere
            // pass file, so they read the same path again.
            file = fc.getSelectedFile();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            // Bloqueia DOCTYPE para evitar entidades externas
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );

            DocumentBuilder builder = factory.newDocumentBuilder();

            // A document that contains a DOCTYPE fails to parse because of the feature set above,
            // and ends in the outer catch with an error message.
            doc = builder.parse( f );

            // The item count restarts at zero; the prod loop below counts it again.
            qtdprod = 0;

            String sCaminhoAtual = f.getAbsolutePath();

            // Reading the same path again keeps tabProd and the item-to-row map, so rows already
            // matched are not added a second time. A different file starts from empty grids and an
            // empty map.
            if ( !( sCaminhoAtual.equals( sArquivoAnterior ) ) ) {

                tabProd.limpa();

                tab.limpa();

                mapIndiceItemTabProd.clear();

                sArquivoAnterior = sCaminhoAtual; // Tem que ser após a
                                                  // operação

            }
            else {
                // Only the unmatched grid is cleared; carregaGridManut rebuilds it in full from
                // the arrays.
                tab.limpa();

            }

            // The branch CNPJ has its dashes, slashes and dots removed, so a masked value can
            // compare equal to the bare digits stored in the XML.
            String sCNPJFilial = Funcoes.getCNPJFilial( con );

            sCNPJFilial = sCNPJFilial.replace( "-", "" );
            sCNPJFilial = sCNPJFilial.replace( "/", "" );
            sCNPJFilial = sCNPJFilial.replace( ".", "" );

            String sCNPJXML = "";

            NodeList nfeProc = doc.getElementsByTagName( "nfeProc" );

            // Only the first nfeProc is read. A file without nfeProc has no item 0, so the null
            // element ends the read in the outer catch.
            Element linhav = (Element) nfeProc.item( 0 );

            txtVersaoXML.setVlrString( linhav.getAttribute( "versao" ) );

            NodeList nodes = doc.getElementsByTagName( "dest" );
            sCNPJXML = "";

            // A dest block with no CNPJ tag (for example a recipient identified by CPF) throws
            // inside this try. sCNPJXML then stays empty, and the recipient check below treats it
            // as a different company.
            try {

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );
                    NodeList cnpjemit = elemento.getElementsByTagName( "CNPJ" );
                    Element linha = (Element) cnpjemit.item( 0 );

                    sCNPJXML = linha.getTextContent();

                }

            } catch ( Exception e ) {
            }

            // Access key from the authorisation protocol. With several infProt elements the last
            // one wins; with none, the static chavenfe keeps the value from the previous file.
            nodes = doc.getElementsByTagName( "infProt" );

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );
                NodeList node = elemento.getElementsByTagName( "chNFe" );
                Element linha = (Element) node.item( 0 );

                chavenfe = linha.getTextContent();

            }

            // Reset for each file before the recipient check, so only this file's answer counts.
            bPedidoCompra = false;

            // The recipient differs from the branch. Answering No hides the dialog and stops the
            // read. Answering Yes marks the import as a purchase order: gerarCompra then writes
            // series PC with fiscal document 99, and cadastraProdutos gives the products a fixed
            // fiscal code.
            if ( !sCNPJFilial.equals( sCNPJXML ) ) {

                if ( Funcoes.mensagemConfirma( null, "O XML Selecionado está com Destinatário divergente da empresa atual\n"
                        + "Deseja importar mesmo assim?" ) == JOptionPane.NO_OPTION ) {

                    setVisible( false );

                    return;

                }
                else {

                    bPedidoCompra = true;
                }
            }

            // Document number and series from ide; if several ide elements exist, the last one
            // wins.
            nodes = doc.getElementsByTagName( "ide" );

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "nNF" );

                Element linha = (Element) node.item( 0 );

                txtDocCompra.setText( linha.getTextContent() );

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList serie = elemento.getElementsByTagName( "serie" );

                Element linha = (Element) serie.item( 0 );

                txtSerieCompra.setText( linha.getTextContent() );

            }

            // Layout 2.00 stores the issue date in dEmi, later layouts in dhEmi. Both start with
            // yyyy-MM-dd, and the three substrings rebuild it as dd/MM/yyyy (characters 8–10 day,
            // 5–7 month, 0–4 year), dropping any time part. The entry date starts equal to the
            // issue date.
            if ( txtVersaoXML.getVlrString().trim().equals( "2.00" ) ) {

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList dtemit = elemento.getElementsByTagName( "dEmi" );

                    Element linha = (Element) dtemit.item( 0 );

                    temp = linha.getTextContent();

                    temp = temp.substring( 8, 10 ) + "/" + temp.substring( 5, 7 ) + "/"
                            + temp.substring( 0, 4 );

                    txtDtEmit.setVlrString( temp );

                    txtDtEnt.setVlrString( temp );

                }

            }
            else {

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList dtemit = elemento.getElementsByTagName( "dhEmi" );

                    Element linha = (Element) dtemit.item( 0 );

                    temp = linha.getTextContent();

                    temp = temp.substring( 8, 10 ) + "/" + temp.substring( 5, 7 ) + "/"
                            + temp.substring( 0, 4 );

                    txtDtEmit.setVlrString( temp );

                    txtDtEnt.setVlrString( temp );

                }

            }

            // Issuer document: the CNPJ loop runs first, then the CPF loop. A missing tag throws
            // inside its try and sets that field to empty. When both tags exist, the CPF is what
            // remains in txtCNPJ, while sCNPJForCad keeps the CNPJ that consultaFor searches by.
            nodes = doc.getElementsByTagName( "emit" );

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList uf = elemento.getElementsByTagName( "CNPJ" );

                    Element linha = (Element) uf.item( 0 );

                    sCNPJForCad = linha.getTextContent();

                    txtCNPJ.setVlrString( sCNPJForCad );

                } catch ( Exception e ) {

                    sCNPJForCad = "";

                }

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList uf = elemento.getElementsByTagName( "CPF" );

                    Element linha = (Element) uf.item( 0 );

                    sCPFForCad = linha.getTextContent();

                    txtCNPJ.setVlrString( sCPFForCad );

                } catch ( Exception e ) {

                    sCPFForCad = "";

                }

            }

            nodes = doc.getElementsByTagName( "total" );

            // Total de produtos

            nodes = doc.getElementsByTagName( "ICMSTot" );

            // Invoice totals from ICMSTot. Each tag, vFCP and vFCPST included, is read without a
            // guard, so a file that lacks any of them ends the read in the outer catch before the
            // items are loaded.
            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vProd" );

                Element linha = (Element) node.item( 0 );

                txtVlrProdCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Base de ICMS

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vBC" );

                Element linha = (Element) node.item( 0 );

                txtVlrBaseICMSCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor de ICMS

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vICMS" );

                Element linha = (Element) node.item( 0 );

                txtVlrICMSCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor de ICMS ST

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vST" );

                Element linha = (Element) node.item( 0 );

                txtVlrICMSSTCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor de IPI

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vIPI" );

                Element linha = (Element) node.item( 0 );

                txtVlrIPICompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor Frete

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vFrete" );

                Element linha = (Element) node.item( 0 );

                txtVlrFreteCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor Adicional

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                // The vSeg total fills the Adic. field. carregaGridManut splits it among the items
                // in proportion to each item's products value, the same way it splits freight.
                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vSeg" );

                Element linha = (Element) node.item( 0 );

                txtVlrAdicCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor do DESCONTO

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vDesc" );

                Element linha = (Element) node.item( 0 );

                txtVlrDescCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor do FCP

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vFCP" );

                Element linha = (Element) node.item( 0 );

                txtVlrFCPCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor do FCPST

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vFCPST" );

                Element linha = (Element) node.item( 0 );

                txtVlrFCPSTCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Valor de Outros

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vOutro" );

                Element linha = (Element) node.item( 0 );

                txtVlrOutrasCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Outras Despesas inclui os valores FCP.

            txtVlrOutrasCompra.setVlrBigDecimal( txtVlrOutrasCompra.getVlrBigDecimal().add(
                    txtVlrFCPCompra.getVlrBigDecimal() ) );

            // Example: vOutro 10.00, vFCP 2.00 and vFCPST 3.00 give 15.00 in Vlr.Outras.
            txtVlrOutrasCompra.setVlrBigDecimal( txtVlrOutrasCompra.getVlrBigDecimal().add(
                    txtVlrFCPSTCompra.getVlrBigDecimal() ) );

            // Valor da NF xLiq

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vNF" );

                Element linha = (Element) node.item( 0 );

                // vNF is the invoice total. carregaGridManut compares its computed liquid total
                // against this value to set the status label.
                txtVlrLiqCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ) );

            }

            // Pegando o nome do fornecedor

            if ( !consultaFor( sCNPJForCad ) ) {

                // Unknown supplier. The emit fields are gathered into the static supplier fields
                // and the method returns before reading any item, so both grids stay empty.
                // cadastroFor inserts the supplier from these values and then calls AbrirXML
                // again, which finds it by CNPJ.
                Funcoes.mensagemInforma( this, "Fornecedor não identificado!\n"
                        + "Tentaremos coletar os dados do mesmo no xml para\n"
                        + "efeturar o cadastro.\n"
                        + "Caso apareça uma mensagem informando que foi coletado\n"
                        + "os dados, clique no icone para efetuar o cadastro.\n"
                        + "Com o cadastro do Fornecedor efetuado, tentaremos abrir\n"
                        + "o xml novamente, caso não ocorra, volte a abrir o xml e tentar\n"
                        + "a importação." );

                // Cleared first so that values from a previous file cannot carry over into this
                // supplier. The tags read below without a try end the whole read when missing;
                // nro, xCpl and fone have their own fallbacks.
                sNomeForCad = null;
                sEndForCad = null;
                sNumForCad = null;
                sComplForCad = null;
                sBairroForCad = null;
                sCEPForCad = null;
                sIEForCad = null;
                sCidForCad = null;
                sUFForCad = null;
                sDDDForCad = null;
                sFoneForCad = null;
                sCodMunForCad = null;

                nodes = doc.getElementsByTagName( "emit" );

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "IE" );

                    Element linha = (Element) node.item( 0 );

                    sIEForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "xNome" );

                    Element linha = (Element) node.item( 0 );

                    sNomeForCad = linha.getTextContent();

                    txtRazFor.setVlrString( sNomeForCad );

                }

                nodes = doc.getElementsByTagName( "enderEmit" );

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "xLgr" );

                    Element linha = (Element) node.item( 0 );

                    sEndForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    try {

                        Element elemento = (Element) nodes.item( i );

                        NodeList node = elemento.getElementsByTagName( "nro" );

                        Element linha = (Element) node.item( 0 );

                        sNumForCad = linha.getTextContent();

                    } catch ( Exception e ) {
                        sNumForCad = "";
                    }

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    try {

                        Element elemento = (Element) nodes.item( i );

                        NodeList node = elemento.getElementsByTagName( "xCpl" );

                        Element linha = (Element) node.item( 0 );

                        sComplForCad = linha.getTextContent();

                    } catch ( Exception e ) {
                        sComplForCad = "";
                    }

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "xBairro" );

                    Element linha = (Element) node.item( 0 );

                    sBairroForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "cMun" );

                    Element linha = (Element) node.item( 0 );

                    // Drops the first two characters of cMun, so a seven-digit code keeps its last
                    // five digits. cadastroFor stores this value as CODMUNIC.
                    sCodMunForCad = linha.getTextContent().substring( 2 );

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "xMun" );

                    Element linha = (Element) node.item( 0 );

                    sCidForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "UF" );

                    Element linha = (Element) node.item( 0 );

                    sUFForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "CEP" );

                    Element linha = (Element) node.item( 0 );

                    sCEPForCad = linha.getTextContent();

                }

                for ( int i = 0; i < nodes.getLength(); i++ ) {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "fone" );

                    Element linha = (Element) node.item( 0 );

                    try {

                        // The first two digits of fone become the area code and the rest the
                        // number: 1133334444 gives 11 and 33334444. A missing tag or a value
                        // shorter than two characters leaves both empty.
                        sDDDForCad = linha.getTextContent().substring( 0, 2 );

                        sFoneForCad = linha.getTextContent().substring( 2 );

                    } catch ( Exception e ) {

                        sDDDForCad = "";
                        sFoneForCad = "";

                    }

                }

                Funcoes.mensagemInforma( this, "Informações do Fornecedor coletadas com sucesso!" );

                return;

            }
            else { // existe o Fornecedor

                // Known supplier: its registered UF must be filled, because the CFOP choices
                // compare it with the branch UF.
                if ( ( sUFForCad != null ) && !sUFForCad.equals( "" ) ) {

                    // The same document number, series and supplier already exist. The import is
                    // still recorded against the existing purchase code, the file may be moved,
                    // and no item is loaded.
                    if ( consultaDocCompra( txtDocCompra.getVlrString(),
                            txtSerieCompra.getVlrString(),
                            txtCodFor.getVlrString() ) ) {

                        Funcoes.mensagemInforma( this,
                                "Esta Compra já existe no Sistema, a operação será cancelada!\n"
                                        + "Cód.Compra: " + sCodCompra + " Fornecedor: "
                                        + txtCodFor.getVlrString() + " Série: "
                                        + txtSerieCompra.getVlrString()
                                        + " Nº Documento: " + txtDocCompra.getVlrString() );

                        FuncoesCompras.registraImportacaoNFeDest( con,
                                chavenfe,
                                txtCNPJ.getVlrString().trim(),
                                txtRazFor.getVlrString(),
                                Funcoes.dateToSQLDate( txtDtEmit.getVlrDate() ),
                                txtVlrLiqCompra.getVlrBigDecimal(),
                                Aplicativo.iCodEmp,
                                ListaCampos.getMasterFilial( "CPCOMPRA" ),
                                sCodCompra != null && sCodCompra.trim().length() > 0 ? Integer.parseInt( sCodCompra.trim() ) : 0 );

                        // moverParaImportados returns an empty string only when the checkbox is
                        // off, so once a move is attempted its success or failure message is
                        // shown.
                        if ( cbMoverPastaImp.getVlrString().equalsIgnoreCase( "S" ) ) {

                            String sMsgMover = moverParaImportados( txtArquivoXML.getVlrString() );

                            if ( !sMsgMover.isEmpty() ) {
                                Funcoes.mensagemInforma( this, sMsgMover );
                                return;
                            }
                        }

                        return;

                    }

                }
                else {

                    Funcoes.mensagemErro( this, "Não foi informado a UF no cadastro do Fornecedor!\n" );
                    return;

                }

            }

            // Item data: the i-th prod element fills index i of every array, and qtdprod ends
            // equal to the number of prod elements. cEANTrib, qCom, uCom, vUnCom, qTrib, xProd,
            // NCM, CFOP and vProd are read without a guard, so a missing one ends the read.
            nodes = doc.getElementsByTagName( "prod" );

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );
                NodeList node = elemento.getElementsByTagName( "cProd" );
                Element linha = (Element) node.item( 0 );

                sCodProdFor[ i ] = linha.getTextContent();

                qtdprod++;

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "cEANTrib" );

                Element linha = (Element) node.item( 0 );

                sCodBarrProdFor[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "qCom" );

                Element linha = (Element) node.item( 0 );

                sQtdeProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "uCom" );

                Element linha = (Element) node.item( 0 );

                sUNProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vUnCom" );

                Element linha = (Element) node.item( 0 );

                // vUnCom seeds both the cost and the price. carregaGridManut may later rewrite the
                // cost when a conversion factor applies, while the price stays the XML value.
                sCustoProd[ i ] = linha.getTextContent();

                sPrecoProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "qTrib" );

                Element linha = (Element) node.item( 0 );

                sQtdeTribProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vProd" );

                Element element = (Element) node.item( 0 );

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "xProd" );

                Element linha = (Element) node.item( 0 );

                sDescProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "NCM" );

                Element linha = (Element) node.item( 0 );

                sNCMProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "CFOP" );

                Element linha = (Element) node.item( 0 );

                sCFOPProd[ i ] = linha.getTextContent();

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                Element elemento = (Element) nodes.item( i );

                NodeList node = elemento.getElementsByTagName( "vProd" );

                Element linha = (Element) node.item( 0 );

                sVLRProd[ i ] = linha.getTextContent();

            }

            // Discount and other expenses are optional per item and default to 0.00 when the tag
            // is missing.
            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vDesc" );

                    Element linha = (Element) node.item( 0 );

                    sVLRDescProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLRDescProd[ i ] = "0.00";

                }

            }

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vOutro" );

                    Element linha = (Element) node.item( 0 );

                    sVLROUTRASProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLROUTRASProd[ i ] = "0.00";

                }

            }

            // Every item gets these defaults before the tax groups are read. The IPI values are
            // then replaced item by item from ImpostosXml.ipiPorItem, and the ICMS values by the
            // loops further down.
            for ( int c = 0; c <= qtdprod; c++ ) {

                sFatorConv[ c ] = "N";

                // Inicializando o IPI com CST 49 e valores zerados

                sCSTIPIProd[ c ] = "49";
                sBASEIPIProd[ c ] = "0.00";
                sPERCIPIProd[ c ] = "0.00";
                sVLRIPIProd[ c ] = "0.00";

                sBASEICMSProd[ c ] = "0.00";
                sBASEICMSSTProd[ c ] = "0.00";
                sVLRICMSSTProd[ c ] = "0.00";

                sPERCICMSProd[ c ] = "0.00";
                sVLRICMSProd[ c ] = "0.00";

                sDescCompra = "0.00";

            }

            // IPI por item

            String[][] ipiItens = ImpostosXml.ipiPorItem( doc );
            // Each row of the returned matrix holds CST, base, percent and value, in that order.
            // The bound on the array length stops rows beyond the array size from being copied.
            for (int i = 0; i < ipiItens.length && i < sCSTIPIProd.length; i++) {
                sCSTIPIProd[ i ] = ipiItens[ i ][ 0 ];
                sBASEIPIProd[ i ] = ipiItens[ i ][ 1 ];
                sPERCIPIProd[ i ] = ipiItens[ i ][ 2 ];
                sVLRIPIProd[ i ] = ipiItens[ i ][ 3 ];
            }

            // Informações do ICMS

            nodes = doc.getElementsByTagName( "ICMS" );

            // Base do ICMS

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                // ICMS groups are paired with items by position: the i-th ICMS element is taken as
                // the tax of the i-th prod. Each search takes the first matching tag inside that
                // group. A missing tag falls back in the catch to 0.00, origin 0, an empty CST or
                // CSOSN, or reduction 0.
                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vBC" );

                    Element linha = (Element) node.item( 0 );

                    sBASEICMSProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sBASEICMSProd[ i ] = "0.00";

                }

            }

            // Origem

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "orig" );

                    Element linha = (Element) node.item( 0 );

                    sOrigProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sOrigProd[ i ] = "0";

                }

            }

            // CST do ICMS

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "CST" );

                    Element linha = (Element) node.item( 0 );

                    sCSTICMSProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sCSTICMSProd[ i ] = "";

                }

            }

            // CSOSN Indicativo

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "CSOSN" );

                    Element linha = (Element) node.item( 0 );

                    sCSOSNProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sCSOSNProd[ i ] = "";

                }

            }

            // Percentual de redução da Base

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "pRedBC" );

                    Element linha = (Element) node.item( 0 );

                    // pRedBC is used later only when the item's CST is 20 and the fiscal rule does
                    // not return 60; then it becomes the row's reduction.
                    sPERCREDICMSProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sPERCREDICMSProd[ i ] = "0";

                }

            }

            // Percentual de ICMS

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "pICMS" );

                    Element linha = (Element) node.item( 0 );

                    sPERCICMSProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sPERCICMSProd[ i ] = "0.00";

                }

            }

            // Valor de ICMS Por item

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vICMS" );

                    Element linha = (Element) node.item( 0 );

                    sVLRICMSProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLRICMSProd[ i ] = "0.00";

                }

            }

            // Valor de ICMS ST

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vICMSST" );

                    Element linha = (Element) node.item( 0 );

                    sVLRICMSSTProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLRICMSSTProd[ i ] = "0.00";

                }

            }

            // Base de ICMS ST

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vBCST" );

                    Element linha = (Element) node.item( 0 );

                    sBASEICMSSTProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sBASEICMSSTProd[ i ] = "0.00";

                }

            }

            // Percentual de FCP

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "pFCP" );

                    Element linha = (Element) node.item( 0 );

                    sPERCFCPProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sPERCFCPProd[ i ] = "0.00";

                }

            }

            // Valor do FCP

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vFCP" );

                    Element linha = (Element) node.item( 0 );

                    sVLRFCPProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLRFCPProd[ i ] = "0.00";

                }

            }

            // Valor do FCPST

            for ( int i = 0; i < nodes.getLength(); i++ ) {

                try {

                    Element elemento = (Element) nodes.item( i );

                    NodeList node = elemento.getElementsByTagName( "vFCPST" );

                    Element linha = (Element) node.item( 0 );

                    sVLRFCPSTProd[ i ] = linha.getTextContent();

                } catch ( Exception e ) {

                    sVLRFCPSTProd[ i ] = "0.00";

                }

            }

            // All arrays are now filled, so the grids and totals can be built.
            carregaGridManut();

        } catch ( Exception e ) {

            // Any parse or database error ends the whole read here. Grids already cleared or
            // partly built stay as they are.
            Funcoes.mensagemErro( this, "Erro - Lendo o XML!\n" + e.toString(), true, con, e );

            e.printStackTrace();

        }

    }

	/**
	 * Builds both grids from the item arrays and recomputes the totals. Each XML item is looked up
	 * in CPPRODFOR by supplier and supplier reference, falling back to a barcode match that
	 * creates the link. Matched items get a tabProd row with converted quantities, fiscal data
	 * from LFBUSCAFISCALSP, a converted CFOP and prorated freight and additional values. The other
	 * items go to tab. Quantities and costs are converted in place in the arrays, which works
	 * because AbrirXML refills the arrays before each call.
	 */
	private void carregaGridManut() {

		PreparedStatement ps = null;
		ResultSet rs = null;

		PreparedStatement ps1 = null;
		ResultSet rs1 = null;

		PreparedStatement ps2 = null;
		ResultSet rs2 = null;

		boolean bRetorno = false;
		boolean bPrimVez = true;	
		String sCFOPConv = null;

		StringBuffer sSQL = new StringBuffer();
		StringBuffer sSQL1 = new StringBuffer();
		StringBuffer sSQL2 = new StringBuffer();
		
		String OrigFisc = "";
		String CodTrabTrib = "";
		String TipoFisc = "";
		String TipoST = "";
		String sUnidProd = "";
		String sCodBarProd = "";
		BigDecimal RedFisc = new BigDecimal(0);
		String TpRedIcmsFisc = "";
		BigDecimal AliqIPIFisc = new BigDecimal(0);

		double dPerc = 0.0;

		// The computed totals start at zero and are rebuilt from every item, including rows kept
		// from an earlier read of the same file.
		txtVlrProdCalc.setVlrBigDecimal( new BigDecimal( 0 ) );

		txtVlrIPICalc.setVlrBigDecimal( new BigDecimal( 0 ) );

		txtVlrOutrasCalc.setVlrBigDecimal( new BigDecimal( 0 ) );

		txtVlrLiqCalc.setVlrBigDecimal( new BigDecimal( 0 ) );

		txtVlrDifCalc.setVlrBigDecimal( new BigDecimal( 0 ) );

		try {
			tab.limpa();

			// New rows are appended after any rows kept from an earlier read, so ind starts at the
			// current row count; ind1 counts rows in the freshly cleared tab.
			int ind = tabProd.getNumLinhas();
                        
			int ind1 = 0;
			sProdFAT = "";
			for (int i = 0; i < qtdprod; i++) {
				
				boolean encontrou = false;
				boolean encontrou1 = false;
				bPrimVez = true;
                                
				if (!sSQL.toString().equals(""))
					sSQL.replace(0,sSQL.length(),"");
				
				// The XML IPI CST passes through ImpostosXml.cstIPIEntrada before it is shown in
				// either grid or saved.
				sCSTIPIProd[i] = ImpostosXml.cstIPIEntrada(sCSTIPIProd[i]);
				
				// Runs at most twice. The first pass looks the item up by supplier reference. If
				// that fails and the barcode finds a product, the link is created and the lookup
				// repeats; bPrimVez prevents a third pass, and any other outcome breaks out.
				do {

					if (!sSQL.toString().equals(""))
						sSQL.replace(0,sSQL.length(),"");

					sSQL.append("SELECT CP.CODPROD, P.CODBARPROD, P.PRECOBASEPROD, P.DESCPROD, P.CODUNID, P.CODALMOX, A.DESCALMOX ");
					sSQL.append("FROM CPPRODFOR CP, EQPRODUTO P, EQALMOX A ");
					sSQL.append("WHERE CP.CODEMP=? AND CP.CODFILIAL=? AND CP.CODFOR=? AND CP.REFPRODFOR=? ");
					sSQL.append("AND P.CODPROD=CP.CODPROD AND P.CODFILIAL=CP.CODFILIAL AND P.CODEMP=CP.CODEMP ");
					sSQL.append("AND A.CODALMOX=P.CODALMOX AND A.CODFILIAL=P.CODFILIALAX AND A.CODEMP=P.CODEMPAX ");

					ps = con.prepareStatement(sSQL.toString());
					ps.setInt(1, Aplicativo.iCodEmp);
					ps.setInt(2, ListaCampos.getMasterFilial("CPPRODFOR"));
					ps.setInt(3, txtCodFor.getVlrInteger());

					// References longer than 30 characters are searched by their first 30, so a
					// 35-character XML code matches a stored 30-character prefix.
					String codigoLimitado = sCodProdFor[i];
					if (codigoLimitado != null && codigoLimitado.length() > 30) { codigoLimitado = codigoLimitado.substring(0, 30); } // Limita o código em 30 caracteres
					ps.setString(4, codigoLimitado);

					rs = ps.executeQuery();
					encontrou = rs.next();

					if ((!encontrou) && (bPrimVez)) {
						sCodBarProd = sCodBarrProdFor[i];
						// Barcode normalisation: null, empty or SEM GTIN means no barcode, and a
						// 14-character GTIN drops its first character, so 14 characters become 13.
						if (sCodBarProd == null || sCodBarProd.equals("") || sCodBarProd.equals("SEM GTIN")) { sCodBarProd = ""; }
						if (sCodBarProd.length() == 14) { sCodBarProd = sCodBarProd.substring(1); }
						int iCodProdTest = FuncoesProdutos.getCodProdCodBarras(con, sCodBarProd);
						if (iCodProdTest > 0) { // Se encontrar o produto pelo código de barras, vincula ao código do fornecedor e busca de novo
							txtCodProd.setVlrInteger( iCodProdTest );
							txtCodProdFor.setVlrString(sCodProdFor[i]);
							// N links without reloading. With S, atualizacodprodfor would call
							// AbrirXML, which calls this method again from inside this loop.
							atualizacodprodfor("N");
							txtCodProd.setText( "" );
							txtCodProdFor.setText( "" );
							bPrimVez = false;
						} else {
							break;
						}
					} else {
						break;
					}
					
				} while (true);

				if (encontrou) {

					if (!sSQL1.toString().equals(""))
						sSQL1.replace(0, sSQL1.length(), "");

					sUnidProd = sUNProd[i];
					// The product's unit differs from the XML unit, ignoring case, so the code
					// looks for a factor for this product and the XML unit.
					if (!rs.getString("CODUNID").toUpperCase().equals(sUNProd[i].toUpperCase())) {
						sSQL1.append("SELECT FATCONV FROM EQFATCONV WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? AND CODUNID=?");

						ps1 = con.prepareStatement(sSQL1.toString());
						ps1.setInt(1, Aplicativo.iCodEmp);
						ps1.setInt(2, ListaCampos.getMasterFilial("EQFATCONV"));
						ps1.setInt(3, rs.getInt("CODPROD"));
						ps1.setString(4, sUNProd[i]);

						rs1 = ps1.executeQuery();
						encontrou1 = rs1.next();

						if (encontrou1) {

							String qtde = sQtdeProd[i];
							BigDecimal bqtde = new BigDecimal("0");

							bqtde = new BigDecimal(qtde);

							String custo = sCustoProd[i];
							BigDecimal bcusto = new BigDecimal("0");

							bcusto = new BigDecimal(custo);

							BigDecimal bfat = new BigDecimal("0");

							bfat = rs1.getBigDecimal("FATCONV");

							// Quantity is multiplied and cost divided by the factor, both to three
							// decimals with HALF_EVEN. Ten boxes at 60.00 with factor 12 become
							// 120.000 units at 5.000 each, and the row shows the product's unit
							// instead of the XML unit.
							bqtde = bqtde.multiply(bfat).setScale(3, RoundingMode.HALF_EVEN);
							bcusto = bcusto.divide(bfat, 3, RoundingMode.HALF_EVEN);

							sCustoProd[i] = bcusto + "";
							sQtdeProd[i] = bqtde + "";
							sUnidProd = rs.getString("CODUNID");

							sFatorConv[i] = "S";
						} else {
							// No factor was found. Flag F makes resolverFatoresConversao ask for
							// one before generation, and the item is added to the report text. The
							// row still shows the XML unit and quantity.
							sFatorConv[i] = "F";
							sProdFAT = sProdFAT + "C\u00f3d.Prod: " + rs.getInt("CODPROD") + "  " + "Desc.Prod: "
									+ Tamanho(rs.getString("DESCPROD"), 100) + System.getProperty("line.separator")
									+ "Cod.Und. do Produto: " + rs.getString("CODUNID") + "     "
									+ "Cod.Unid do XML: " + sUNProd[i] + System.getProperty("line.separator")
									+ System.getProperty("line.separator");
						}
						
					}

					if (!sSQL1.toString().equals(""))
						sSQL1.replace(0, sSQL1.length(), "");
					
					// Limpa do map os itens que possam ter sido removidos da tabela.
					if (mapIndiceItemTabProd.containsKey(i)) {			
						
						int linhaMapa = mapIndiceItemTabProd.get(i);
						
						// A kept row is treated as gone when its index is outside the grid or its
						// products-value column (11) is empty.
						if (linhaMapa < 0 || linhaMapa >= tabProd.getNumLinhas() || tabProd.getValor(linhaMapa, 11) == null) {
							mapIndiceItemTabProd.remove(i);
						}						
					}
					
					// Verifica se a linha do produto existe na tabela e apenas soma o valor.
					if (mapIndiceItemTabProd.containsKey(i)) {		
						
						int linhaExistente = mapIndiceItemTabProd.get(i);
						
						// The row is not rebuilt. Its products, IPI, other-expense and liquid
						// columns are added to the totals, and the item ends here; the status
						// update at the bottom of the loop is skipped for it.
						txtVlrProdCalc.setVlrBigDecimal( txtVlrProdCalc.getVlrBigDecimal().add(  Funcoes.strCurrencyToBigDecimal( tabProd.getValor(linhaExistente, 11).toString() ) ) );
						txtVlrIPICalc.setVlrBigDecimal( txtVlrIPICalc.getVlrBigDecimal().add(  Funcoes.strCurrencyToBigDecimal( tabProd.getValor(linhaExistente, 18).toString() ) ) );
						txtVlrOutrasCalc.setVlrBigDecimal( txtVlrOutrasCalc.getVlrBigDecimal().add( Funcoes.strCurrencyToBigDecimal( tabProd.getValor(linhaExistente, 14).toString() ) ) );
						txtVlrLiqCalc.setVlrBigDecimal( txtVlrLiqCalc.getVlrBigDecimal().add(  Funcoes.strCurrencyToBigDecimal( tabProd.getValor(linhaExistente, 26).toString() ) ) );
												
						rs.close();
						ps.close();
						
						if (!con.getAutoCommit()) {
							con.commit();
						}
						continue;
					}
					
					// New matched row. The column indexes below follow the headers added in the
					// constructor.
					tabProd.adicLinha();

					String codprod = rs.getString("CODPROD");
					tabProd.setValor(codprod, ind, 0);
					tabProd.setValor(sCodProdFor[i], ind, 1);
					tabProd.setValor(sCodBarrProdFor[i], ind, 2);
					tabProd.setValor(rs.getString("CODBARPROD"), ind, 3);
					tabProd.setValor(rs.getString("DESCPROD"), ind, 4);

					tabProd.setValor(sQtdeTribProd[i], ind, 5);
					tabProd.setValor(sQtdeProd[i], ind, 6);
					tabProd.setValor(sUnidProd, ind, 7);
					// The purchase cost is shown with four decimals; gerarCompra parses this text
					// back as a currency string.
					tabProd.setValor(Funcoes.strDecimalToStrCurrency(4, sPrecoProd[i]), ind, 8);
                                        
                                        BigDecimal bdVlrCompra = new BigDecimal(sPrecoProd[i]);
                                        BigDecimal bdVlrUltimaCompra = FuncoesProdutos.getVlrUltimaCompra(con, rs.getInt("CODPROD"), rs.getInt("CODALMOX"), "S");
                                        // The cost cell is blue when this invoice's unit price is
                                        // above the last purchase price for the product and its
                                        // almoxarifado, and red otherwise, equal prices included.
                                        if (bdVlrCompra.doubleValue() > bdVlrUltimaCompra.doubleValue()) {
                                            tabProd.setColColor(ind, 8, Color.BLUE, Color.WHITE);
                                        } else {
                                            tabProd.setColColor(ind, 8, Color.RED, Color.WHITE);
                                        }

					tabProd.setValor(sVLRDescProd[i], ind, 9);

					// Sale price: the single price wins when above zero. Otherwise the markup
					// applies to the XML price, so 10.00 with 30 gives 13.00. With neither, the
					// product's current base price is used.
					if (txtPrecoUnico.getVlrDouble() > 0) {

						tabProd.setValor(Funcoes.strDecimalToStrCurrency(2, txtPrecoUnico.getVlrString()), ind, 10);
					} else {
						
						if (txtPercCalcPreco.getVlrDouble() > 0) {
							BigDecimal bdPreco = new BigDecimal(sPrecoProd[i].replace(",", "."));
							
							BigDecimal bdPercAcres = txtPercCalcPreco.getVlrBigDecimal().divide(new BigDecimal(100));
							
							BigDecimal bdFatorMult = BigDecimal.ONE.add(bdPercAcres);
							
							BigDecimal bdPrecoAjustado = bdPreco.multiply(bdFatorMult);
							
							tabProd.setValor(Funcoes.strDecimalToStrCurrency(2, bdPrecoAjustado+""), ind, 10);
						} else {
							tabProd.setValor(rs.getString("PRECOBASEPROD"), ind, 10);
						}
					}
					
					// Almoxarifado columns 34 and 35 come from the product when cbUsarAlmoxCad is
					// checked, and from the header fields otherwise.
					if (cbUsarAlmoxCad.getVlrString().equals("S")) {
						tabProd.setValor(rs.getString("CODALMOX"), ind, 34);
						tabProd.setValor(rs.getString("DESCALMOX"), ind, 35);						
					} else {
						tabProd.setValor(txtCodAlmox.getVlrString(), ind, 34);
						tabProd.setValor(txtDescAlmox.getVlrString(), ind, 35);							
					}

					tabProd.setValor(sVLRFCPProd[i], ind, 36); 
					tabProd.setValor(sVLRFCPSTProd[i], ind, 37); 					
					
					// Converted CFOP: the LFNATOPER conversion when one exists. Otherwise the XML
					// CFOP gets its first digit replaced by 1 when the supplier's UF equals the
					// branch UF, and by 2 otherwise, so 5102 becomes 1102 or 2102.
					sCFOPConv = buscaCFOPConv(sCFOPProd[i]);
					if (sCFOPConv==null) {
						if (sUFForCad.trim().equals(Funcoes.getUFFilial(con))) {
							sCFOPConv = "1" + sCFOPProd[i].substring(1);
						} else {
							sCFOPConv = "2" + sCFOPProd[i].substring(1);
						}
					}

					if (!sSQL2.toString().equals("")) {
						sSQL2.replace(0,sSQL2.length(),"");
					}
					// Fiscal rule for this product, supplier and movement type from the
					// LFBUSCAFISCALSP procedure. When no row comes back, the fiscal columns stay
					// empty and the reduction and IPI rate stay zero.
					sSQL2.append("SELECT ORIGFISC, CODTRATTRIB, REDFISC, TIPOFISC,");
					sSQL2.append("CODMENS, ALIQFISC, ALIQIPIFISC, TPREDICMSFISC, TIPOST, MARGEMVLAGR ");
					sSQL2.append("FROM LFBUSCAFISCALSP(?,?,?,?,?,?,?,?,?,?)");
					ps2 = con.prepareStatement(sSQL2.toString());
					ps2.setInt(1, ListaCampos.getMasterFilial("SGFILIAL"));
					ps2.setInt(2, Aplicativo.iCodEmp);
					ps2.setInt(3, ListaCampos.getMasterFilial("EQPRODUTO"));
					ps2.setInt(4, Integer.parseInt(codprod));
					ps2.setInt(5, Aplicativo.iCodEmp);
					ps2.setInt(6, ListaCampos.getMasterFilial("CPFORNECED"));
					ps2.setInt(7, txtCodFor.getVlrInteger());
					ps2.setInt(8, Aplicativo.iCodEmp);
					ps2.setInt(9, ListaCampos.getMasterFilial("EQTIPOMOV"));
					ps2.setInt(10, txtCodTipoMov.getVlrInteger());
					rs2 = ps2.executeQuery();
					OrigFisc = "";
					CodTrabTrib = "";
					TipoFisc = "";
					TipoST = "";
					RedFisc = new BigDecimal("0");
					TpRedIcmsFisc = "";
					AliqIPIFisc =  new BigDecimal("0");
					if (rs2.next()) {
                                               // CST 20 carrega origem, tributação e redução pelo que veio da nota
                                               if (sCSTICMSProd[i].equals("20") && !rs2.getString("CODTRATTRIB").equals("60")) {
                                                OrigFisc = sOrigProd[i];
                                                CodTrabTrib = sCSTICMSProd[i];
                                                RedFisc = new BigDecimal(sPERCREDICMSProd[i]);
                                               } else {
                                                OrigFisc = rs2.getString("ORIGFISC");
                                                CodTrabTrib = rs2.getString("CODTRATTRIB");
                                                RedFisc = new BigDecimal(rs2.getString("REDFISC")!=null ? rs2.getString("REDFISC") : "0");
                                               }
						TipoFisc =  rs2.getString("TIPOFISC");
						TipoST =  rs2.getString("TIPOST");
						AliqIPIFisc = new BigDecimal(rs2.getString("ALIQIPIFISC")!=null ? rs2.getString("ALIQIPIFISC") : "0");
						TpRedIcmsFisc = rs2.getString("TPREDICMSFISC");
					}
					
					// Commerce CFOPs are chosen unless the branch has only the service activity
					// set.
					boolean bCFOPComercio = true;

					boolean bCFOPIndustria = false;

					if ((bAtivServico) && (!bAtivComercial) && (!bAtivIndustrial)) {
						bCFOPComercio = false;
					}

					if (bAtivIndustrial) {
						bCFOPIndustria = false;
					}

					// Items whose XML CFOP is 5910 or 6910 keep the converted CFOP found above.
					// For the others, when the commerce choice applies, the rule's CST can replace
					// it: 60 gives 1403 or 2403, and 00 or 20 gives 1102 or 2102, with the 1 or 2
					// again set by comparing the UFs.
					if ((!sCFOPProd[i].equals("5910")) && (!sCFOPProd[i].equals("6910"))) {

						if ((CodTrabTrib!=null) && (CodTrabTrib.equals("60"))) {

							if (bCFOPComercio) {
								if (sUFForCad.trim().equals(Funcoes.getUFFilial(con))) {
									sCFOPConv = "1403";
								} else {
									sCFOPConv = "2403";
								}
							}

							if (bCFOPIndustria) {

								if (sUFForCad.trim().equals(Funcoes.getUFFilial(con))) {
									sCFOPConv = "1401";
								} else {
									sCFOPConv = "2401";
								}

							}

						} 

						if ((CodTrabTrib!=null) && ((CodTrabTrib.equals("00")) || (CodTrabTrib.equals("20")))) {

							if (bCFOPComercio) {

								if (sUFForCad.trim().equals(Funcoes.getUFFilial(con))) {
									sCFOPConv = "1102";
								} else {
									sCFOPConv = "2102";
								}

							}

							if (bCFOPIndustria) {

								if (sUFForCad.trim().equals(Funcoes.getUFFilial(con))) {
									sCFOPConv = "1101";
								} else {
									sCFOPConv = "2101";
								}

							}

						}

					}					

					tabProd.setValor(sVLRProd[i], ind, 11);
					tabProd.setValor(sCFOPProd[i], ind, 12);
					tabProd.setValor(sCFOPConv, ind, 13);
					tabProd.setValor(sCSTIPIProd[i], ind, 15);
					tabProd.setValor(sBASEIPIProd[i], ind, 16);
					tabProd.setValor(sPERCIPIProd[i], ind, 17);
					tabProd.setValor(sVLRIPIProd[i], ind, 18);

					// Other expenses for the item start from its vOutro value.
					txtVlrOutrasItCompra.setVlrBigDecimal( new BigDecimal( sVLROUTRASProd[i] ) );

					// CST 60: zera os campos de ICMS e soma o ICMS ST em outras despesas
					if ((CodTrabTrib!=null) && ((CodTrabTrib.equals("60")))) {

						tabProd.setValor("0.00", ind, 19);
						tabProd.setValor("0.00", ind, 20);
						tabProd.setValor("0.00", ind, 21);
						tabProd.setValor("0.00", ind, 22);
						tabProd.setValor("0.00", ind, 23);

						txtVlrOutrasItCompra.setVlrBigDecimal( txtVlrOutrasItCompra.getVlrBigDecimal().add( new BigDecimal( sVLRICMSSTProd[i] ) ) );

					} else {
                                                                                                
                                                BigDecimal bdPercFCPProd = new BigDecimal(sPERCFCPProd[i]);
                                                BigDecimal bdPercICMSProd = new BigDecimal(sPERCICMSProd[i]);
                                                BigDecimal bdVlrICMSProd = new BigDecimal(sVLRICMSProd[i]);
                                                BigDecimal bdVlrFCPProd = new BigDecimal(sVLRFCPProd[i]);                                                
                                                // With ADICFCPAOICMS set and a positive FCP percent,
                                                // FCP is folded into the ICMS rate and value: 18
                                                // plus 2 percent gives 20, and ICMS 180.00 plus FCP
                                                // 20.00 gives 200.00. The arrays are rewritten with
                                                // two decimals and a dot. With that preference set,
                                                // the liquid value below never adds FCP separately.
                                                if (bAdicFCPaoICMS && bdPercFCPProd.doubleValue() > 0) {
                                                    txtVlrBaseICMSItCompra.setVlrBigDecimal( new BigDecimal( sBASEICMSProd[i] ) );                                                    
                                                    txtPercICMSItCompra.setVlrBigDecimal(new BigDecimal(0));
                                                    txtPercICMSItCompra.setVlrBigDecimal( bdPercICMSProd.add(bdPercFCPProd) );                                                    
                                                    txtVlrICMSItCompra.setVlrBigDecimal( bdVlrICMSProd.add(bdVlrFCPProd));
                                                    sPERCICMSProd[i] = Funcoes.transValor(txtPercICMSItCompra.getVlrString(), 2, false, ".");
                                                    sVLRICMSProd[i] = Funcoes.transValor(txtVlrICMSItCompra.getVlrString(), 2, false, ".");
                                                }
                                                
						tabProd.setValor(sBASEICMSProd[i], ind, 19);
						tabProd.setValor(sPERCICMSProd[i], ind, 20);
						tabProd.setValor(sVLRICMSProd[i], ind, 21);
						tabProd.setValor(sVLRICMSSTProd[i], ind, 22);
						tabProd.setValor(sBASEICMSSTProd[i], ind, 23);

					}
				
					// Other expenses are stored with two decimals and a dot separator; gerarCompra
					// parses them back from this column.
					tabProd.setValor(Funcoes.transValor(txtVlrOutrasItCompra.getVlrString(), 2, false, "."), ind, 14);

					tabProd.setValor(OrigFisc, ind, 27);  		// Origem do Produto
					tabProd.setValor(CodTrabTrib, ind, 28);  		// Tributação
					tabProd.setValor(TipoFisc, ind, 29);
					tabProd.setValor(TipoST, ind, 30); 	// Tipo Substituicao
					tabProd.setValor(RedFisc, ind, 31);
					tabProd.setValor(TpRedIcmsFisc, ind, 32);
					tabProd.setValor(AliqIPIFisc, ind, 33);
					                                        
                                        tabProd.setValor(sVLRFCPProd[i], ind, 36); 
                                        tabProd.setValor(sVLRFCPSTProd[i], ind, 37); 
					
					txtVlrProdItCompra.setVlrBigDecimal( new BigDecimal( sVLRProd[i] ) );

					// The item's share of the invoice products total, in percent: 250.00 of
					// 1000.00 gives 25.0. Freight of 40.00 then becomes 10.00 for this row, and
					// the additional value is split the same way.
					dPerc = txtVlrProdItCompra.getVlrBigDecimal().doubleValue()
							/ txtVlrProdCompra.getVlrBigDecimal().doubleValue() * new BigDecimal(100).doubleValue();

					txtVlrIPIItCompra.setVlrBigDecimal( new BigDecimal( sVLRIPIProd[i] ) );

					if (txtVlrFreteCompra.getVlrBigDecimal().doubleValue() > 0) {
						
						txtVlrFreteItCompra.setVlrBigDecimal( txtVlrFreteCompra.getVlrBigDecimal().multiply( new BigDecimal( dPerc ) ).divide(new BigDecimal(100) ) );
						tabProd.setValor((txtVlrFreteItCompra.getVlrString() != null ? txtVlrFreteItCompra.getVlrString() : "0.00"), ind, 24);
					} else {
						txtVlrFreteItCompra.setVlrBigDecimal( new BigDecimal( 0 ) );
						tabProd.setValor("0.00", ind, 24);
					}

					if (txtVlrAdicCompra.getVlrBigDecimal().doubleValue() > 0) {
						txtVlrAdicItCompra.setVlrBigDecimal( txtVlrAdicCompra.getVlrBigDecimal().multiply( new BigDecimal( dPerc ) ).divide( new BigDecimal( 100 ) ) );
						tabProd.setValor((txtVlrAdicItCompra.getVlrString() != null ? txtVlrAdicItCompra.getVlrString() : "0.00"), ind, 25);
					} else {
						txtVlrAdicItCompra.setVlrBigDecimal( new BigDecimal( 0 ) );
						tabProd.setValor("0.00", ind, 25);
					}

					// Liquid item value = products + IPI + other expenses, plus FCP and FCP ST
					// when they are kept apart and FCP is positive, plus freight, plus additional
					// value, minus discount. For example, 250 + 25 + 5 + 10 − 2 = 288.
					txtVlrDescItCompra.setVlrBigDecimal( new BigDecimal( sVLRDescProd[i] ));

                                        // Valores do FCP e FCP-ST
					txtVlrFCPItCompra.setVlrBigDecimal( new BigDecimal( sVLRFCPProd[i] ));
					txtVlrFCPSTItCompra.setVlrBigDecimal( new BigDecimal( sVLRFCPSTProd[i] ));                                        
                                        // Valor líquido do item da compra
					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrProdItCompra.getVlrBigDecimal() );

					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrIPIItCompra.getVlrBigDecimal()) );

					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrOutrasItCompra.getVlrBigDecimal()) );
                                        
                                        if (!bAdicFCPaoICMS && txtVlrFCPItCompra.getVlrBigDecimal().doubleValue() > 0) { // Só soma o FCP fora do ICMS
                                            txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrFCPItCompra.getVlrBigDecimal()) );
                                            txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrFCPSTItCompra.getVlrBigDecimal()) );
                                        }

					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrFreteItCompra.getVlrBigDecimal()) );

					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().add( txtVlrAdicItCompra.getVlrBigDecimal()) );

					txtVlrLiqItCompra.setVlrBigDecimal( txtVlrLiqItCompra.getVlrBigDecimal().subtract( txtVlrDescItCompra.getVlrBigDecimal()) );

					tabProd.setValor( Funcoes.transValor(txtVlrLiqItCompra.getVlrString(), 2, false, "."), ind, 26);                                        

					// Running totals for the computed fields in the header, compared with vNF
					// below.
					txtVlrProdCalc.setVlrBigDecimal( txtVlrProdCalc.getVlrBigDecimal().add( txtVlrProdItCompra.getVlrBigDecimal()) );

					txtVlrIPICalc.setVlrBigDecimal( txtVlrIPICalc.getVlrBigDecimal().add( txtVlrIPIItCompra.getVlrBigDecimal()) );

					txtVlrOutrasCalc.setVlrBigDecimal( txtVlrOutrasCalc.getVlrBigDecimal().add( txtVlrOutrasItCompra.getVlrBigDecimal()) );

					txtVlrLiqCalc.setVlrBigDecimal( txtVlrLiqCalc.getVlrBigDecimal().add( txtVlrLiqItCompra.getVlrBigDecimal()) );
					
					// Guarda a linha do item no map para evitar duplicidades
					mapIndiceItemTabProd.put(i, ind);	
					
					ind++;
				} else {
					// Unmatched item: shown in tab with the raw XML values, where it waits to be
					// associated or registered.
					tab.adicLinha();

					tab.setValor(sCodProdFor[i], ind1, 0);
					tab.setValor(sCodBarrProdFor[i], ind1, 1);
					tab.setValor(sUNProd[i], ind1, 2);
					tab.setValor(sQtdeTribProd[i], ind1, 3);
					tab.setValor(sQtdeProd[i], ind1, 4);
					tab.setValor(sPrecoProd[i], ind1, 5);
					tab.setValor(sDescProd[i], ind1, 6);
					tab.setValor(sNCMProd[i], ind1, 7);
					tab.setValor(sCFOPProd[i], ind1, 8);
					tab.setValor(sCSTIPIProd[i], ind1, 9);
					tab.setValor(sBASEIPIProd[i], ind1, 10);
					tab.setValor(sPERCIPIProd[i], ind1, 11);
					tab.setValor(sVLRIPIProd[i], ind1, 12);
					tab.setValor(sBASEICMSProd[i], ind1, 13);
					tab.setValor(sPERCICMSProd[i], ind1, 14);
					tab.setValor(sVLRICMSProd[i], ind1, 15);
					tab.setValor(sVLRICMSSTProd[i], ind1, 16);
					tab.setValor(sBASEICMSSTProd[i], ind1, 17);
					tab.setValor(sCSTICMSProd[i], ind1, 18);
					tab.setValor(sCSOSNProd[i], ind1, 19);

					ind1++;
				}

				// Evaluated after each new or unmatched item. Exact equality of the computed and
				// invoice totals shows CONSISTENTE and enables Gerar. A difference of exactly 0.01
				// either way also shows CONSISTENTE. Any other difference shows INCONSISTENTE, and
				// the difference is kept in txtVlrDifCalc.
				if (txtVlrLiqCalc.getVlrBigDecimal().doubleValue() == txtVlrLiqCompra.getVlrDouble().doubleValue()) {

					lbStatus.setText("CONSISTENTE");
					lbStatus.setBackground(Color.BLUE);
					lbStatus.setVisible(true);
					txtVlrDifCalc.setVlrBigDecimal( new BigDecimal( 0 ) );
					btGerarCompra.setEnabled(true);

				} else {
					// An invoice total of 1000.00 against a computed 999.99 gives a difference of
					// 0.01.
					txtVlrDifCalc.setVlrBigDecimal( txtVlrLiqCompra.getVlrBigDecimal().subtract(txtVlrLiqCalc.getVlrBigDecimal() ) );

					if ((txtVlrDifCalc.getVlrBigDecimal().doubleValue() == new BigDecimal(0.01).doubleValue()) || (txtVlrDifCalc.getVlrBigDecimal().doubleValue() == new BigDecimal(-0.01).doubleValue())) {
						lbStatus.setText("CONSISTENTE");
						lbStatus.setBackground(Color.BLUE);
					} else {
						lbStatus.setText("INCONSISTENTE");
						lbStatus.setBackground(Color.RED);
					}

					lbStatus.setVisible(true);
				}
				// The lookup is closed for each item, and the commit ends the read transaction
				// when auto-commit is off.
				rs.close();
				ps.close();
				if (!con.getAutoCommit())
					con.commit();
				if (!sSQL.toString().equals(""))
				sSQL.replace(0,sSQL.length(),"");
			}
		} catch (Exception err) {
			// An error stops the loop and leaves the rows built so far in place.
			Funcoes.mensagemErro(this, "Erro ao montar a tabela!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
	}

  /**
   * Asks, one item at a time, the conversion factor of the invoice items whose unit
   * differs from the registered one, then reloads the XML.
   * Returns false while any item is still without a factor.
   */
  private boolean resolverFatoresConversao(){
    // Only matched items (those with a row in the map) that carregaGridManut flagged F are
    // counted; unmatched items never get that flag.
    int iPendentes = 0;
    for(int i = 0;i < qtdprod;i++) {
      if("F".equals(sFatorConv[i]) && mapIndiceItemTabProd.containsKey(i)) iPendentes++;
    }
    if(iPendentes==0) return true;

    String sNomeFor = "";
    try {
      // The supplier name only feeds the factor dialog. A lookup error leaves it empty and does
      // not stop the flow.
      PreparedStatement psFor = con.prepareStatement("SELECT NOMEFOR FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?");
      psFor.setInt(1,Aplicativo.iCodEmp);
      psFor.setInt(2,ListaCampos.getMasterFilial("CPFORNECED"));
      psFor.setInt(3,txtCodFor.getVlrInteger());
      ResultSet rsFor = psFor.executeQuery();
      if(rsFor.next()) sNomeFor = rsFor.getString(1);
      rsFor.close();
      psFor.close();
      if(!con.getAutoCommit()) con.commit();
    } catch(Exception e) { e.printStackTrace(); }

    Funcoes.mensagemInforma(this,
       iPendentes+" item(ns) da nota estão com a unidade diferente da do cadastro e sem fator de conversão.\n"+
       "Será pedido o fator de cada um, um de cada vez.");

    List<Integer> vAjustados = new ArrayList<Integer>();
    // Items are handled in XML order. The first item still without a factor after its dialog
    // closes stops the loop, so later items wait for the next attempt.
    for(int i = 0;i < qtdprod;i++) {
      if("F".equals(sFatorConv[i]) && mapIndiceItemTabProd.containsKey(i)) {
        int iLinha = mapIndiceItemTabProd.get(i);
        int iCodProd = Integer.parseInt(tabProd.getValor(iLinha,0).toString().trim());
        String sCodBar = tabProd.getValor(iLinha,3).toString().trim();
        String sDescProd = tabProd.getValor(iLinha,4).toString().trim();
        String sCodUnidXML = sUNProd[i];
        BigDecimal bdQCom = new BigDecimal(sQtdeProd[i]);
        BigDecimal bdQTrib = new BigDecimal(sQtdeTribProd[i]);
        BigDecimal bdFatSugerido = BigDecimal.ONE;
        // Suggested factor = taxable quantity / commercial quantity, three decimals, HALF_UP:
        // qTrib 24 over qCom 2 gives 12.000. A commercial quantity of zero or less keeps 1.
        if(bdQCom.compareTo(BigDecimal.ZERO) > 0) bdFatSugerido = bdQTrib.divide(bdQCom,3,RoundingMode.HALF_UP);
        FuncoesProdutos.cadastroUnid(con,sCodUnidXML,sCodUnidXML+" (CAD.ALT.)",0);
        DLFatConvFornecedor dlFat = new DLFatConvFornecedor(this,con,iCodProd,txtCodFor.getVlrInteger(),sDescProd,sNomeFor,sCodUnidXML,sCodBar,bdFatSugerido);
        dlFat.setVisible(true);
        // Whether a factor now exists is checked in EQFATCONV by product and unit, not from
        // anything the dialog returns.
        if(!existeFatorConversao(iCodProd,sCodUnidXML)) break;
        vAjustados.add(i);
      }
    }
    // The rows of adjusted items are removed, and the map entries of later rows shift down by one
    // each time: removing row 2 from {0→0, 1→2, 3→4} leaves {0→0, 3→3}. AbrirXML then rebuilds
    // those items as new rows, this time converted.
    if(vAjustados.size() > 0) {
      for(Integer iAjustado : vAjustados) {
        int iLinhaTira = mapIndiceItemTabProd.remove(iAjustado);
        tabProd.tiraLinha(iLinhaTira);
        for(Map.Entry<Integer,Integer> entrada : mapIndiceItemTabProd.entrySet()) {
          if(entrada.getValue() > iLinhaTira) entrada.setValue(entrada.getValue()-1);
        }
      }
      AbrirXML(file);
    }
    // Any item still flagged F shows the report and blocks generation. After the reload, the flags
    // come from the new read.
    for(int i = 0;i < qtdprod;i++) {
      if("F".equals(sFatorConv[i])) {
        Escreve(sProdFAT);
        return false;
      }
    }
    return true;
  }

  /**
   * True when EQFATCONV has a row for this product and unit in the branch, whatever the supplier.
   * Errors are printed and count as false.
   */
  private boolean existeFatorConversao(int iCodProd,String sCodUnid) {
    boolean bRet = false;
    try {
      PreparedStatement ps = con.prepareStatement("SELECT 1 FROM EQFATCONV WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? AND CODUNID=?");
      ps.setInt(1,Aplicativo.iCodEmp);
      ps.setInt(2,ListaCampos.getMasterFilial("EQFATCONV"));
      ps.setInt(3,iCodProd);
      ps.setString(4,sCodUnid);
      ResultSet rs = ps.executeQuery();
      bRet = rs.next();
      rs.close();
      ps.close();
      if(!con.getAutoCommit()) con.commit();
    } catch(Exception e) { e.printStackTrace(); }
    return bRet;
  }

    
  
  /**
   * Writes the purchase header and its items in one transaction on the dialog's connection.
   * Auto-commit is switched off, everything is committed once after the last item, and any failure
   * rolls back; the previous auto-commit mode is restored in finally. Before writing, every
   * conversion factor must be resolved, tab must be empty and tabProd must have rows. After the
   * commit it clears the grids, may move the file, records the import, sets the net value and
   * hands the new code to the calling screen.
   */
  private boolean gerarCompra() {

    boolean bRetorno = false;

    if ( !resolverFatoresConversao() ) {
        return false;
    }

    PreparedStatement ps = null;
    ResultSet rs = null;
    StringBuffer sSQL = new StringBuffer();

    PreparedStatement psSerie = null;
    ResultSet rsSerie = null;
    StringBuffer sSQLSerie = new StringBuffer();

    String sEmManut = "N";

    // The entry date passed to the payment-plan decision is the moment generation starts.
    ddataentcompra = new Date( System.currentTimeMillis() );

    int ind = 1;
    boolean fat = false;
    // The fiscal document code starts as 55 and becomes 99 for an import whose recipient differs
    // from the branch.
    String sCodDocFisc = "55";
    boolean autoCommitOriginal = true;

    try {

      autoCommitOriginal = con.getAutoCommit();
      con.setAutoCommit( false );

      // Any row left in tab is an unmatched item, so generation is refused in the else branch at
      // the end.
      if ( tab.getNumLinhas() < 1 ) {

        if ( tabProd.getNumLinhas() <= 0 ) {
          Funcoes.mensagemErro( this, "Você deve selecionar o XML desejado para que seja feita a identificação dos Produtos." );
          try {
            con.setAutoCommit( autoCommitOriginal );
          } catch ( SQLException ec ) {
          }
          return false;
        }

        try {

          int icodcompra = 1;
          int icoditcompra = 1;

          SimpleDateFormat format = new SimpleDateFormat( "dd/MM/yyyy" );
          // The issue date is parsed back from the header text as dd/MM/yyyy; text that does not
          // parse throws and rolls back.
          Date dataEmit = new Date( format.parse( txtDtEmit.getText() ).getTime() );

          // The decision gets the parsed document, the invoice total, both dates, the document
          // number and the supplier name. Any action other than 1 starts from the default plan,
          // which acao 2 later replaces with the plan it creates.
          PlanoPagXml.Decisao decPlano = PlanoPagXml.decide( this, con, doc,
            txtVlrLiqCompra.getVlrBigDecimal(), dataEmit, ddataentcompra,
            txtDocCompra.getVlrString().trim(), txtRazFor.getVlrString() );

          // acao 1: usa o plano indicado pela decisão; acao 2: cria um novo plano antes de gravar a compra
          int iCodPlanoPag = decPlano.acao == 1 ? decPlano.codPlano : PlanoPagXml.planoPadrao( con );

          if ( sSQLSerie.length() > 0 ) {
            sSQLSerie.setLength( 0 );
          }

          if ( sSQL.length() > 0 ) {
            sSQL.setLength( 0 );
          }

          // Purchase-order imports are written with series PC in the header and in the series
          // check.
          if ( bPedidoCompra ) {
            txtSerieCompra.setVlrString( "PC" );
            sCodDocFisc = "99";
          }

          sSQLSerie.append( "SELECT SERIE FROM LFSERIE WHERE CODEMP=? AND CODFILIAL=? AND CODDOCFISC=? AND SERIE=? " );

          psSerie = con.prepareStatement( sSQLSerie.toString() );
          psSerie.setInt( 1, Aplicativo.iCodEmp );
          psSerie.setInt( 2, ListaCampos.getMasterFilial( "LFSERIE" ) );
          psSerie.setString( 3, sCodDocFisc );
          psSerie.setString( 4, txtSerieCompra.getText() );

          rsSerie = psSerie.executeQuery();

          // A series missing for this fiscal document code is created with DOCSERIE 0 and with
          // ATIVA and ESTOQUE set to N, inside the same transaction.
          if ( !rsSerie.next() ) {

            sSQL.append( "INSERT INTO LFSERIE(SERIE, DOCSERIE, CODDOCFISC, ATIVA, ESTOQUE, CODEMP, CODFILIAL) VALUES(?,?,?,?,?,?,?)" );

            ps = con.prepareStatement( sSQL.toString() );

            ps.setString( 1, txtSerieCompra.getText() );
            ps.setInt( 2, 0 );
            ps.setString( 3, sCodDocFisc );
            ps.setString( 4, "N" );
            ps.setString( 5, "N" );

            ps.setInt( 6, Aplicativo.iCodEmp );
            ps.setInt( 7, ListaCampos.getMasterFilial( "LFSERIE" ) );

            ps.executeUpdate();

          }

          sSQL.setLength( 0 );

          // Next purchase code from SPGERANUM for CP. If that code is already taken, the highest
          // existing code plus one is used instead: 120 taken with a maximum of 130 gives 131.
          sSQL.append( "SELECT ISEQ FROM SPGERANUM (?, ?, ?) " );

          ps = con.prepareStatement( sSQL.toString() );

          ps.setInt( 1, Aplicativo.iCodEmp );
          ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
          ps.setString( 3, "CP" );

          rs = ps.executeQuery();

          if ( rs.next() ) {
            icodcompra = rs.getInt( 1 );
          }
          else {
            icodcompra = 1;
          }

          boolean bJaExiste = false;
          sSQL.setLength( 0 );

          sSQL.append( "SELECT CODCOMPRA FROM CPCOMPRA WHERE CODCOMPRA=? AND CODFILIAL=? AND CODEMP=? " );

          ps = con.prepareStatement( sSQL.toString() );

          ps.setInt( 1, icodcompra );
          ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
          ps.setInt( 3, Aplicativo.iCodEmp );

          rs = ps.executeQuery();

          if ( rs.next() ) {
            bJaExiste = true;
          }

          if ( bJaExiste ) {

            sSQL.setLength( 0 );
            sSQL.append( "SELECT MAX(CODCOMPRA) FROM CPCOMPRA WHERE CODFILIAL=? AND CODEMP=? " );

            ps = con.prepareStatement( sSQL.toString() );

            ps.setInt( 1, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
            ps.setInt( 2, Aplicativo.iCodEmp );

            rs = ps.executeQuery();

            if ( rs.next() ) {
              icodcompra = rs.getInt( 1 ) + 1;
            }

          }

          rs.close();

          // The new plan is created only after the code checks, inside the same transaction, so a
          // later failure rolls it back as well.
          if ( decPlano.acao == 2 ) iCodPlanoPag = PlanoPagXml.cria( con, decPlano );

          sSQL.setLength( 0 );
          sSQL.append( "INSERT INTO CPCOMPRA " );
          sSQL.append( "( CODEMP, CODFILIAL, CODCOMPRA, " );
          sSQL.append( "CODEMPPG, CODFILIALPG, CODPLANOPAG, " );
          sSQL.append( "CODEMPFR, CODFILIALFR, CODFOR, " );
          sSQL.append( "CODEMPTM, CODFILIALTM, CODTIPOMOV, " );
          sSQL.append( "CODEMPSE, CODFILIALSE, CODDOCFISC, SERIE, " );
          sSQL.append( "DOCCOMPRA, STATUSCOMPRA, IMPNOTACOMPRA, BLOQCOMPRA, " );
          sSQL.append( "INDEMITCOMPRA, ADICFRETECOMPRA, ADICADICCOMPRA, VLRFCPCOMPRA, VLRFCPSTCOMPRA, " );
          sSQL.append( "DTEMITCOMPRA, DTENTCOMPRA, CHAVENFECTE, CODSITDOC ) " );
          sSQL.append( "VALUES " );
          sSQL.append( "(?,?,?," );
          sSQL.append( "?,?,?," );
          sSQL.append( "?,?,?," );
          sSQL.append( "?,?,?," );
          sSQL.append( "?,?,?,?," );
          sSQL.append( "?,?,?,?," );
          sSQL.append( "?,?,?,?,?," );
          sSQL.append( "?,?,?,?)" );

          ps = con.prepareStatement( sSQL.toString() );

          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
          ps.setInt( ind++, icodcompra );

          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
          ps.setInt( ind++, iCodPlanoPag );

          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "CPFORNECED" ) );
          ps.setInt( ind++, txtCodFor.getVlrInteger() );

          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
          ps.setInt( ind++, txtCodTipoMov.getVlrInteger() );

          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "LFSERIE" ) );
          ps.setString( ind++, sCodDocFisc );
          ps.setString( ind++, txtSerieCompra.getText() );
          ps.setInt( ind++, txtDocCompra.getVlrInteger() );

          // Fixed values in column order: STATUSCOMPRA '*', IMPNOTACOMPRA 'N', BLOQCOMPRA 'N',
          // INDEMITCOMPRA '1', ADICFRETECOMPRA 'N', ADICADICCOMPRA 'N'. ind advances once per
          // placeholder, so adding a column means adding its setter at the matching position.
          ps.setString( ind++, "*" );

          ps.setString( ind++, "N" );

          ps.setString( ind++, "N" );

          ps.setString( ind++, "1" );

          ps.setString( ind++, "N" );

          ps.setString( ind++, "N" );

          ps.setBigDecimal( ind++, txtVlrFCPCompra.getVlrBigDecimal() );

          ps.setBigDecimal( ind++, txtVlrFCPSTCompra.getVlrBigDecimal() );

          ps.setDate( ind++, dataEmit );

          // DTENTCOMPRA is written as today's date, not the entry date shown in the header.
          ps.setDate( ind++, Funcoes.dateToSQLDate( new java.util.Date( System.currentTimeMillis() ) ) );

          ps.setString( ind++, chavenfe );
          // CODSITDOC is written as 00 for every imported purchase.
          ps.setString( ind++, "00" );

          ps.executeUpdate();

          int iCodProd = 0;
          String sCodUnid = "";
          BigDecimal bdPrecoBaseProd = null;
          BigDecimal bdPrecoProd = null;

          String sVlrCompra = "";

          // One item per tabProd row, in grid order. The description, unit and sale price edited
          // in the grid are written back to the product first.
          for ( int j = 0; j < tabProd.getNumLinhas(); j++ ) {

            iCodProd = Integer.parseInt( tabProd.getValor( j, 0 ).toString() );

            String sDescProd = tabProd.getValor( j, 4 ).toString();

            if ( !FuncoesProdutos.getDescProd( con, iCodProd ).equals( sDescProd ) ) {
              FuncoesProdutos.setDescProd( con, iCodProd, sDescProd );
            }

            sCodUnid = tabProd.getValor( j, 7 ).toString();

            if ( !FuncoesProdutos.getCodUnid( con, iCodProd ).equals( sCodUnid ) ) {
              FuncoesProdutos.setCodUnid( con, iCodProd, sCodUnid );
            }

            try {

              bdPrecoBaseProd = FuncoesProdutos.getPrecoBaseProd( con, iCodProd );

              // The base price follows the grid's sale price column, and a blank cell counts as 0.
              // Any error in this block is ignored so that the item is still written.
              bdPrecoProd = new BigDecimal( tabProd.getValor( j, 10 ) != null && !tabProd.getValor( j, 10 ).toString().trim().isEmpty() ? tabProd.getValor( j, 10 ).toString().replace( ",", "." ) : "0" );

              if ( bdPrecoBaseProd.doubleValue() != bdPrecoProd.doubleValue() ) {
                FuncoesProdutos.setPrecoBaseProd( con, iCodProd, bdPrecoProd );
              }

            } catch ( Exception err ) {
            }


            sSQL.setLength( 0 );
            // Item number = current MAX(CODITCOMPRA) + 1 for this purchase. For the first item MAX
            // is null, getInt returns 0, and the number is 1.
            sSQL.append( "SELECT MAX(CODITCOMPRA) FROM CPITCOMPRA WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?" );

            ps = con.prepareStatement( sSQL.toString() );

            ps.setInt( 1, Aplicativo.iCodEmp );
            ps.setInt( 2, ListaCampos.getMasterFilial( "CPITCOMPRA" ) );
            ps.setInt( 3, icodcompra );

            rs = ps.executeQuery();

            if ( rs.next() ) {
              icoditcompra = rs.getInt( "MAX" ) + 1;
            }
            else {
              icoditcompra = 1;
            }

            rs.close();

            sSQL.setLength( 0 );

            sSQL.append( "INSERT INTO CPITCOMPRA " );
            sSQL.append( "(CODEMP, CODFILIAL, CODCOMPRA, CODITCOMPRA, " );
            sSQL.append( "CODEMPPD, CODFILIALPD, CODPROD, " );
            sSQL.append( "CODEMPNT, CODFILIALNT, CODNAT, " );
            sSQL.append( "CODEMPAX, CODFILIALAX, CODALMOX, " );
            sSQL.append( "CODEMPTT, CODFILIALTT, CODTRATTRIB, " );
            sSQL.append( "ORIGFISC, TIPOFISC, TIPOST, " );
            sSQL.append( "CSTIPI, VLRBASEIPIITCOMPRA, PERCIPIITCOMPRA, VLRIPIITCOMPRA, VLRFCPITCOMPRA, VLRFCPSTITCOMPRA, " );
            sSQL.append( "QTDITCOMPRA, PRECOITCOMPRA, VLRPRODITCOMPRA, VLRLIQITCOMPRA, VLRDESCITCOMPRA, " );
            sSQL.append( "VLRBASEICMSITCOMPRA, PERCICMSITCOMPRA, VLRICMSITCOMPRA, VLRICMSSTITCOMPRA, " );
            sSQL.append( "VLRBASEICMSSTITCOMPRA, VLROUTRASITCOMPRA, VLRFRETEITCOMPRA, VLRADICITCOMPRA, CFOPNF, EMMANUT ) " );
            sSQL.append( "VALUES " );
            sSQL.append( "(?,?,?,?," );
            sSQL.append( "?,?,?," );
            sSQL.append( "?,?,?," );
            sSQL.append( "?,?,?," );
            sSQL.append( "?,?,?," );
            sSQL.append( "?,?,?," );
            sSQL.append( "?,?,?,?,?,?," );
            sSQL.append( "?,?,?,?,?, " );
            sSQL.append( "?,?,?,?," );
            sSQL.append( "?,?,?,?,?,?)" );

            ps = con.prepareStatement( sSQL.toString() );

            int ind1 = 1;

            ps.setInt( ind1++, Aplicativo.iCodEmp );
            ps.setInt( ind1++, ListaCampos.getMasterFilial( "CPITCOMPRA" ) );
            ps.setInt( ind1++, icodcompra );
            ps.setInt( ind1++, icoditcompra );

            ps.setInt( ind1++, Aplicativo.iCodEmp );
            ps.setInt( ind1++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
            ps.setInt( ind1++, iCodProd );

            ps.setInt( ind1++, Aplicativo.iCodEmp );
            ps.setInt( ind1++, ListaCampos.getMasterFilial( "LFNATOPER" ) );
            // CODNAT takes the converted CFOP from column 13, while CFOPNF below keeps the XML
            // CFOP from column 12.
            ps.setString( ind1++, tabProd.getValor( j, 13 ).toString() );

            ps.setInt( ind1++, Aplicativo.iCodEmp );
            ps.setInt( ind1++, ListaCampos.getMasterFilial( "EQALMOX" ) );
            // The almoxarifado code must be numeric; an empty cell fails here and rolls back the
            // whole purchase.
            ps.setInt( ind1++, Integer.parseInt( tabProd.getValor( j, 34 ).toString() ) );

            ps.setInt( ind1++, Aplicativo.iCodEmp );
            ps.setInt( ind1++, ListaCampos.getMasterFilial( "LFTRATTRIB" ) );
            ps.setString( ind1++, tabProd.getValor( j, 28 ).toString() );

            ps.setString( ind1++, tabProd.getValor( j, 27 ).toString() );
            ps.setString( ind1++, tabProd.getValor( j, 29 ).toString() );
            ps.setString( ind1++, tabProd.getValor( j, 30 ).toString() );
            ps.setString( ind1++, tabProd.getValor( j, 15 ).toString() );
            // Grid cells are read as text, with the comma turned into a dot before BigDecimal
            // parsing.
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 16 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 17 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 18 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 36 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 37 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 6 ).toString().replace( ",", "." ) ) );
            try {
              // The cost column holds currency text: dots are dropped as grouping and the comma
              // becomes the decimal point, so 1.234,5000 becomes 1234.5000. A parse failure shows
              // the item and value and is rethrown to roll back.
              sVlrCompra = tabProd.getValor( j, 8 ).toString().trim();
              sVlrCompra = sVlrCompra.replace( ".", "" ).replace( ",", "." );
              ps.setBigDecimal( ind1++, new BigDecimal( sVlrCompra ) );
            } catch ( Exception e ) {
              ps.setBigDecimal( ind1++, BigDecimal.ZERO );
              Funcoes.mensagemErro( this, "Erro no preço do item " + icoditcompra + " - Valor: " + tabProd.getValor( j, 8 ) + "\n" + e.getMessage(), true, con, e );
              throw e;
            }
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 11 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 26 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 9 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 19 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 20 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 21 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 22 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 23 ).toString().replace( ",", "." ) ) );
            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 14 ).toString().replace( ",", "." ) ) );
            // A blank freight cell counts as zero.
            String sVlrFrete = "0";
            if ( tabProd.getValor( j, 24 ) != null && !tabProd.getValor( j, 24 ).toString().trim().isEmpty() ) {
              sVlrFrete = tabProd.getValor( j, 24 ).toString().replace( ",", "." );
            }
            ps.setBigDecimal( ind1++, new BigDecimal( sVlrFrete ) );

            ps.setBigDecimal( ind1++, new BigDecimal( tabProd.getValor( j, 25 ).toString().replace( ",", "." ) ) );

            ps.setString( ind1++, tabProd.getValor( j, 12 ).toString() );

            ps.setString( ind1++, sEmManut );

            ps.executeUpdate();

          }

          // One commit for the series, the plan, the header, the product updates and all items.
          con.commit();

          ps.close();

          // The grids and the map are emptied after the commit, so a second Gerar finds no rows
          // and is refused.
          tabProd.limpa();
          mapIndiceItemTabProd.clear();

          tab.limpa();

          if ( cbMoverPastaImp.getVlrString().equalsIgnoreCase( "S" ) ) {
              String sMsgMover = moverParaImportados( txtArquivoXML.getVlrString() );
              if ( !sMsgMover.isEmpty() ) {
                  Funcoes.mensagemInforma( this, sMsgMover );
              }
          }

          // The import is recorded with the new purchase code, and the purchase's net value is set
          // to the invoice total.
          FuncoesCompras.registraImportacaoNFeDest( con, chavenfe, txtCNPJ.getVlrString().trim(), txtRazFor.getVlrString(),
              dataEmit, txtVlrLiqCompra.getVlrBigDecimal(), Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "CPCOMPRA" ), icodcompra );

          FuncoesCompras.setVlrLiq( con, icodcompra, txtVlrLiqCompra.getVlrBigDecimal() );

          // The calling screen receives the new purchase code through exec.
          if ( sClasse.equals( "erp.base.ECompraNFe" ) ) {
            CompraNFe.exec( icodcompra );
          }
          else {
            CompraNFeM01.exec( icodcompra );
          }

          setVisible( false );

        } catch ( Exception err ) {

          // The rollback undoes everything not yet committed; errors while rolling back are
          // ignored.
          try {
            con.rollback();
          } catch ( SQLException ec ) {
          }
          Funcoes.mensagemErro( this, "Erro ao gerar a Compra!\n" + err.getMessage(), true, con, err );

          err.printStackTrace();

          return false;

        } finally {

          // Auto-commit goes back to what it was before this call, whatever happened above.
          try {
            con.setAutoCommit( autoCommitOriginal );
          } catch ( SQLException ec ) {
          }

          try {
            if ( rs != null ) {
              rs.close();
            }
          } catch ( SQLException ec ) {
          }

          try {
            if ( ps != null ) {
              ps.close();
            }
          } catch ( SQLException ec ) {
          }

          try {
            if ( rsSerie != null ) {
              rsSerie.close();
            }
          } catch ( SQLException ec ) {
          }

          try {
            if ( psSerie != null ) {
              psSerie.close();
            }
          } catch ( SQLException ec ) {
          }

        }

      }
      else {
        Funcoes.mensagemInforma( null, "Você deve identificar todos os Produtos da segunda tabela para que a Compra possa ser gerada." );
        try {
          con.setAutoCommit( autoCommitOriginal );
        } catch ( SQLException ec ) {
        }
        return false;
      }

    } catch ( Exception geral ) {

      // Reached for errors outside the inner try, such as reading or changing the auto-commit
      // mode.
      Funcoes.mensagemErro( this, "Falha geral na transação!\n" + geral.getMessage(), true, con, geral );

      geral.printStackTrace();

    }

    return bRetorno;

  }

	/**
	 * Returns LFNATOPER.CODNATCONV for the given CFOP in this branch. It returns null when there
	 * is no row, and also when the query fails, after showing the error.
	 */
	private String buscaCFOPConv(String sCFOP) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sRetorno = null;
		StringBuffer sSQL = new StringBuffer();

		try {
			sSQL.append( "SELECT CODNATCONV FROM LFNATOPER " );
			sSQL.append( "WHERE CODNAT=? AND CODFILIAL=? AND CODEMP=? " );

			ps = con.prepareStatement( sSQL.toString() );

			ps.setString( 1, sCFOP );
			ps.setInt( 2, ListaCampos.getMasterFilial( "LFNATOPER" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				sRetorno = rs.getString( "CODNATCONV" );
			}

			rs.close();

			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Não foi possível verificar o CFOP Conv.!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Não foi possível verificar o CFOP Conv.!\n" + err.getMessage(), true, con, err );
		}

		return sRetorno;
	}
	
	/**
	 * Links the product in txtCodProd to the supplier reference in txtCodProdFor in CPPRODFOR,
	 * inserting only when that exact link is missing. An empty reference does nothing. With S it
	 * reloads the XML and clears the association fields. carregaGridManut and the registration
	 * methods pass N, because a reload from inside a reload would rebuild the grids twice.
	 */
	private void atualizacodprodfor(String sAtualizaTela) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();

		if ( !"".equals( txtCodProdFor.getText() ) ) {
			try {
				boolean encontrou = false;

				sSQL.append( "SELECT REFPRODFOR FROM CPPRODFOR " );
				sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=? AND CODPROD=? AND REFPRODFOR=? " );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
				ps.setInt( 3, txtCodFor.getVlrInteger() );
				ps.setInt( 4, txtCodProd.getVlrInteger() );
				ps.setString( 5, txtCodProdFor.getVlrString() );

				rs = ps.executeQuery();

				if ( rs.next() ) {
					encontrou = true;
				}

				rs.close();

				if ( !encontrou ) {
					
					sSQL.replace( 0, sSQL.length(), "" );
					sSQL.append( "INSERT INTO CPPRODFOR " );
					sSQL.append( "(CODEMP, CODFILIAL, CODFOR, CODPROD, REFPRODFOR) " );
					sSQL.append( "VALUES " );
					sSQL.append( "(?,?,?,?,?)" );
					
					ps = con.prepareStatement( sSQL.toString() );
					
					ps.setInt( 1, Aplicativo.iCodEmp );
					ps.setInt( 2, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
					ps.setInt( 3, txtCodFor.getVlrInteger() );
					ps.setInt( 4, txtCodProd.getVlrInteger() );
					ps.setString( 5, txtCodProdFor.getVlrString() );
					
					ps.executeUpdate();
					
					ps.close();
				}

				if ( !con.getAutoCommit() )
					con.commit();
				
				if (sAtualizaTela.equals("S")) {
					
					AbrirXML( file );
					txtCodProd.setText( "" );
					txtCodProdFor.setText( "" );
					txtDescProd.setText( "" );
					
				}

			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro ao atualizar o Produto!\n" + err.getMessage() );
				err.printStackTrace();
			}
		}
	}
	
	/**
	 * Registers the supplier collected by AbrirXML when txtCodFor is empty, then reloads the XML,
	 * which now finds the supplier by CNPJ and loads the items. The new code is MAX(CODFOR) + 1
	 * over the whole table, with no company filter.
	 */
	private void cadastroFor() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();

		if ( "".equals( txtCodFor.getText() ) ) {
			try {
				int icodfor = 1;

				sSQL.append( "SELECT MAX(CODFOR) FROM CPFORNECED " );
				ps = con.prepareStatement( sSQL.toString() );
				rs = ps.executeQuery();
				if ( rs.next() ) {
					icodfor = rs.getInt( 1 ) + 1;
				} else {
					icodfor = 1;
				}

				sSQL.replace( 0, sSQL.length(), "" );
				sSQL.append( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODEMPTF, CODFILIALTF, ATIVOFOR, " );
				sSQL.append( "CODTIPOFOR, CODFOR, DATAFOR, NOMEFOR, PESSOAFOR, RAZFOR, ENDFOR, NUMFOR, COMPLFOR, " );
				sSQL.append( "BAIRFOR, CIDFOR, SIGLAUF, CEPFOR, CODPAIS, CODMUNIC, CNPJFOR, INSCFOR, DDDFONEFOR, FONEFOR " );
				sSQL.append( ") VALUES (?,?,?,?,?," );
				sSQL.append( "?,?,?,?,?,?,?,?,?," );
				sSQL.append( "?,?,?,?,?,?,?,?,?,?)" );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, Aplicativo.iCodEmp );

				ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
				ps.setInt( 3, Aplicativo.iCodEmp );
				ps.setInt( 4, ListaCampos.getMasterFilial( "CPTIPOFOR" ) );

				ps.setString( 5, "S" );
				ps.setString( 6, "2" );
				ps.setInt( 7, icodfor );
				ps.setDate( 8, Funcoes.dateToSQLDate( txtDtEnt.getVlrDate() ) );
				// The name is truncated to 50 characters and the company name to 60. A null name,
				// when no emit xNome was collected, fails here and is reported.
				ps.setString( 9, sNomeForCad.length() > 50 ? sNomeForCad.substring( 0, 50 ) : sNomeForCad );
				ps.setString( 10, "J" );
				ps.setString( 11, sNomeForCad.length() > 60 ? sNomeForCad.substring( 0, 60 ) : sNomeForCad );

				ps.setString( 12, sEndForCad );

				// The house number must be an integer; a missing value or text such as S/N is
				// stored as NULL.
				if ( sNumForCad == null ) {
					ps.setNull( 13, Types.INTEGER );
				} else {
					try {
						ps.setInt( 13, Integer.parseInt( sNumForCad ) );
					} catch ( Exception e ) {
						ps.setNull( 13, Types.INTEGER );
					}
				}

				ps.setString( 14, sComplForCad );
				ps.setString( 15, sBairroForCad );
				ps.setString( 16, sCidForCad );
				ps.setString( 17, sUFForCad );
				ps.setString( 18, sCEPForCad );

				// Fornecedor estrangeiro recebe outro código de país
				if ( sUFForCad.equals( "EX" ) ) {
					ps.setString( 19, "1600" );
				} else {
					ps.setString( 19, "1" );
				}

				if ( sCodMunForCad == null ) {
					ps.setNull( 20, Types.CHAR );
				} else {
					ps.setString( 20, sCodMunForCad );
				}

				ps.setString( 21, sCNPJForCad );
				ps.setString( 22, sIEForCad );
				ps.setString( 23, sDDDForCad );
				ps.setString( 24, sFoneForCad );

				ps.executeUpdate();

				ps.close();
				if ( !con.getAutoCommit() ) {
					con.commit();
				}

				AbrirXML( file );

			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro ao cadastrar o fornecedor!\n" + err.getMessage() );
				err.printStackTrace();
			}
		}
	}

	
	/**
	 * Searches the supplier by exact, trimmed CNPJ in this branch. When found, it fills code and
	 * name, takes the UF from SIGLAUF or UFFOR, locks the code field and sets bfoundfor. When not
	 * found, it clears both fields and bfoundfor. Errors show a message and return false.
	 */
	private boolean consultaFor(String sCNPJFOR) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();

		try {
			sSQL.append( "SELECT CODFOR, NOMEFOR, COALESCE(SIGLAUF, UFFOR) UFFOR FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CNPJFOR=? " );

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
			ps.setString( 3, sCNPJFOR.trim() );
			rs = ps.executeQuery();

			if ( rs.next() ) {
				bRetorno = true;
				txtCodFor.setText( rs.getString( "CODFOR" ) );
				txtRazFor.setText( rs.getString( "NOMEFOR" ) );
				sUFForCad = rs.getString( "UFFOR" );
				bfoundfor = true;
				txtCodFor.setEditable( false );

			} else {
				txtCodFor.setVlrString( "" );
				txtRazFor.setVlrString( "" );
				bfoundfor = false;

			}

			rs.close();

			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Não foi possível verificar o Fornecedor!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Não foi possível verificar o Fornecedor!\n" + err.getMessage(), true, con, err );
		}

		return bRetorno;
	}

	/**
	 * True when CPCOMPRA holds the same document number, series and supplier; sCodCompra then
	 * holds that purchase's code. A non-numeric supplier code fails the parse, is reported, and
	 * returns false.
	 */
	private boolean consultaDocCompra(String sDocCompra, String serie, String codfor) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();

		try {
			sSQL.append( "SELECT CODCOMPRA FROM CPCOMPRA " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND DOCCOMPRA=? AND SERIE=? AND CODFOR=? " );

			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setString( 3, sDocCompra.trim() );
			ps.setString( 4, serie );
			ps.setInt( 5, Integer.parseInt( codfor ) );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				sCodCompra = rs.getString( 1 );
				bRetorno = true;
			}
			rs.close();

			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao consultar o nº do documento\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao consultar o nº do documento\n" + err.getMessage(), true, con, err );
		}

		return bRetorno;
	}

	/**
	 * Undoes the association of the selected tabProd row. It deletes the CPPRODFOR link, resets
	 * the product's barcode, and moves the item back to tab directly, without reloading the XML.
	 */
	public void desassociarItem() {

		PreparedStatement ps = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();
		int iCodProd = 0;
		String sCodBarProd = "";

		if ( tabProd.getLinhaSel() > -1 ) {
			if ( Funcoes.perguntaConfirmacao( "Deseja realmente desassociar este Produto?" ) ) {
				try {
					boolean encontrou = false;

					iCodProd = Integer.parseInt( ( (String) tabProd.getValor( tabProd.getLinhaSel(), 0 ) ).trim() );

					sSQL.append( "DELETE FROM CPPRODFOR " );
					sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=? AND CODPROD=? AND REFPRODFOR=? " );

					ps = con.prepareStatement( sSQL.toString() );

					ps.setInt( 1, Aplicativo.iCodEmp );
					ps.setInt( 2, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
					ps.setInt( 3, txtCodFor.getVlrInteger() );
					ps.setInt( 4, iCodProd );
					ps.setString( 5, ( (String) tabProd.getValor( tabProd.getLinhaSel(), 1 ) ).trim() );
					ps.executeUpdate();
					ps.close();

					if ( !con.getAutoCommit() ) {
						con.commit();
					}

					// The product's barcode is rewritten from its code through Funcoes.strZero,
					// using the width configured in preferences (QTDCARPRODCODBAR).
					sCodBarProd = Funcoes.strZero( iCodProd + "", iQtdCarCodBar );
					FuncoesProdutos.setCodBarProd( con, iCodProd, sCodBarProd );
					

                    int iLinSel = tabProd.getLinhaSel();
                    String sCodProdForDes = tabProd.getValor(iLinSel, 1).toString().trim();
                    String sDescrDesc = tabProd.getValor(iLinSel, 2).toString().trim();
                    int iIdxXML = -1;
                    // First guess of the XML index: the first item whose supplier reference equals
                    // the row's column 1.
                    for (int x = 0; x<qtdprod;x++) {
                        if (sCodProdFor[x].trim().equals(sCodProdForDes)) {
                            iIdxXML = x;
                            break;
                        }
                    }

                    // O índice registrado no mapa prevalece sobre a busca pela referência
                    Integer idxMapaDes = null;
                    for (Map.Entry<Integer, Integer> entMapa : mapIndiceItemTabProd.entrySet()) {
                        if (entMapa.getValue().intValue() == iLinSel) {
                            idxMapaDes = entMapa.getKey();
                            break;
                        }
                    }
                    if (idxMapaDes != null) {
                        mapIndiceItemTabProd.remove(idxMapaDes);
                        iIdxXML = idxMapaDes;
                    }
                    // Rows after the removed one move up, so their map entries decrease by one.
                    for (Map.Entry<Integer, Integer> entMapa : mapIndiceItemTabProd.entrySet()) {
                        if (entMapa.getValue().intValue() > iLinSel) {
                            entMapa.setValue(entMapa.getValue().intValue() - 1);
                        }
                    }
                    tabProd.tiraLinha(iLinSel);
                    if (iIdxXML >= 0) {
                        // The item is appended to tab with this read's array values, and its
                        // conversion flag is reset to N so it no longer blocks generation.
                        int iLinNova = tab.getNumLinhas();
                        tab.adicLinha();
                        tab.setValor(sCodProdFor[iIdxXML], iLinNova, 0);
                        tab.setValor(sCodBarrProdFor[iIdxXML], iLinNova, 1);
                        tab.setValor(sUNProd[iIdxXML], iLinNova, 2);
                        tab.setValor(sQtdeTribProd[iIdxXML], iLinNova, 3);
                        tab.setValor(sQtdeProd[iIdxXML], iLinNova, 4);
                        tab.setValor(sPrecoProd[iIdxXML], iLinNova, 5);
                        tab.setValor(sDescProd[iIdxXML], iLinNova, 6);
                        tab.setValor(sNCMProd[iIdxXML], iLinNova, 7);
                        tab.setValor(sCFOPProd[iIdxXML], iLinNova, 8);
                        tab.setValor(sCSTIPIProd[iIdxXML], iLinNova, 9);
                        tab.setValor(sBASEIPIProd[iIdxXML], iLinNova, 10);
                        tab.setValor(sPERCIPIProd[iIdxXML], iLinNova, 11);
                        tab.setValor(sVLRIPIProd[iIdxXML], iLinNova, 12);
                        tab.setValor(sBASEICMSProd[iIdxXML], iLinNova, 13);
                        tab.setValor(sPERCICMSProd[iIdxXML], iLinNova, 14);
                        tab.setValor(sVLRICMSProd[iIdxXML], iLinNova, 15);
                        tab.setValor(sVLRICMSSTProd[iIdxXML], iLinNova, 16);
                        tab.setValor(sBASEICMSSTProd[iIdxXML], iLinNova, 17);
                        tab.setValor(sCSTICMSProd[iIdxXML], iLinNova, 18);
                        tab.setValor(sCSOSNProd[iIdxXML], iLinNova, 19);
                        sFatorConv[iIdxXML] = "N";
                    }
                    Funcoes.mensagemInforma(this, "Produto desassociado com sucesso!");
					return;

				} catch ( Exception err ) {
					Funcoes.mensagemErro( this, "Erro ao desassociar o Produto!\n" + err.getMessage() );
					err.printStackTrace();
				}
			}
		} else {
			Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
		}
	}

	
	// Registers every product of the imported XML table, with its fiscal and pricing data
	private void cadastraProdutos() {

		PreparedStatement ps = null;

		// The statement lists 55 columns, counted in groups by the trailing comments; the setters
		// below must follow the same order, one placeholder each.
		StringBuffer sSQLProd = new StringBuffer();
		
		// ..... EQPRODUTO ..... \\

		sSQLProd.append( "INSERT INTO EQPRODUTO (" );
		sSQLProd.append( "CODEMP, CODFILIAL, CODPROD, DESCPROD, REFPROD, CODEMPAX, CODFILIALAX, " ); // 7
		sSQLProd.append( "CODALMOX, CODEMPMA, CODFILIALMA, CODMOEDA, CODEMPUD, CODFILIALUD, CODUNID, CODEMPFC, CODFILIALFC, " ); // 9
		sSQLProd.append( "CODFISC, CODEMPMC, CODFILIALMC, CODMARCA, DESCAUXPROD, TIPOPROD, CVPROD, CODEMPGP, CODFILIALGP, " ); // 9
		sSQLProd.append( "CODGRUP, CODBARPROD, CLOTEPROD, CODFABPROD, COMISPROD, PESOLIQPROD, PESOBRUTPROD, QTDMINPROD, " ); // 8
		sSQLProd.append( "QTDMAXPROD, PRECOBASEPROD, ATIVOPROD, DESCCOMPPROD, VERIFPROD, RMAPROD, " ); // 6
		sSQLProd.append( "CODEMPPE, CODFILIALPE, CODPE, USARECEITAPROD, USATELAADICPDV, VLRDENSIDADE, " ); // 6
		sSQLProd.append( "VLRCONCENT, COMPRIMENTO, LARGURA, ESPESSURA, GUIATRAFPROD, QTDEMBALAGEM, PERCLUCROVARE, PERCLUCROATAC, PRECOATACADO, CODGENPROD ) " ); // 10

		sSQLProd.append( "VALUES ( ?, ?, ?, ?, ?, ?, ?, " ); // 7
		sSQLProd.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, " ); // 9
		sSQLProd.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, " ); // 9
		sSQLProd.append( "?, ?, ?, ?, ?, ?, ?, ?, " ); // 8
		sSQLProd.append( "?, ?, ?, ?, ?, ?, " ); // 6
		sSQLProd.append( "?, ?, ?, ?, ?, ?, " ); // 6
		sSQLProd.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) " ); // 10

		Integer icodprod;
		String sdescprod;
		String srefprod;
		Integer icodempax;
		Integer icodfilialax;
		Integer icodalmox;
		Integer icodempma;
		Integer icodfilialma;
		String scodmoeda;
		Integer icodempud;
		Integer icodfilialud;
		String scodunid;
		Integer icodempfc;
		Integer icodfilialfc;
		String scodfisc;
		Integer icodempmc;
		Integer icodfilialmc;
		String sdescauxprod;
		String stipoprod;
		String scvprod;
		Integer icodempgp;
		Integer icodfilialgp;
		String scodbarprod;
		String scloteprod;
		String scodfabprod;
		BigDecimal fcomisprod;
		BigDecimal fpesoliqprod;
		BigDecimal fpesobrutprod;
		BigDecimal fqtdminprod;
		BigDecimal fqtdmaxprod;
		BigDecimal fprecobaseprod;
		String sativoprod;
		String sdesccompprod;
		String sverifprod;
		String srmaprod;
		Integer icodemppe;
		Integer icodfilialpe;
		Integer icodpe;
		String susareceitaprod;
		String susatelaadicpdv;
		BigDecimal fvlrdensidade;
		BigDecimal fvlrconcent;
		BigDecimal fcomprimento;
		BigDecimal flargura;
		BigDecimal fespessura;
		String sguiatrafprod;
		BigDecimal fqtdembalagem;
		BigDecimal fperclucrovare;
		BigDecimal fperclucroatac;
		BigDecimal fprecoatacado;
		Integer icodgenprod = null;
		int ultProd = 0;
		boolean bRetorno = false;

		int ind = 1;

		String scodgrup = "0010";
		String scodmarca = "G";
		String sCFOP = "";
		String sTipoFisc = "";
		
		String sCodTratTrib = "";
		String sCSOSN = "";
		
		// FuncoesProdutos.cadastroGrupo and cadastroMarca are called once, with the group 0010 and
		// brand G that every product below receives.
		FuncoesProdutos.cadastroGrupo( con, scodgrup, "DIVERSOS", 1, null, "DIV"  );
		FuncoesProdutos.cadastroMarca( con, scodmarca, "Genérica", "GEN"  );
		
		if ( tab.getNumLinhas() > 0 ) {
			
			for (int j = 0; j < tab.getNumLinhas(); j++) {
			
				try {
		
					ultProd++;
		
					// The code is the lowest free product code reported by FuncoesProdutos. The
					// reference is CP plus that code, for example CP57, cut to 16 characters.
					icodprod = FuncoesProdutos.getMenorCodProdDisp( con );
		
					sdescprod = tab.getValor( j, 6 ).toString().trim().toUpperCase();
					
					if ( sdescprod.length() > 100 ) {
					
						sdescprod = sdescprod.substring( 0, 100 );
						
					}
					
					srefprod = "CP"+icodprod;
		
					if ( srefprod == null || srefprod.equals( "" ) ) {
		
						srefprod = "CP"+icodprod;
		
					}
		
					if ( srefprod.length() > 16 ) {
					
						srefprod = srefprod.substring( 0, 16 );
						
					}
		
					icodempax = Aplicativo.iCodEmp;
					icodfilialax = ListaCampos.getMasterFilial( "EQALMOX" );
					icodalmox = 1;
		
					icodempma = Aplicativo.iCodEmp;
					icodfilialma = ListaCampos.getMasterFilial( "EQMARCA" );
		
					scodmoeda = "9";
		
					icodempud = Aplicativo.iCodEmp;
					icodfilialud = ListaCampos.getMasterFilial( "EQUNIDADE" );
					scodunid = tab.getValor( j, 2 ).toString();
		
					if ( scodunid == null || scodunid.equals("") ) {
		
						scodunid = "UN";
		
					}
		
					FuncoesProdutos.cadastroUnid( con, scodunid, scodunid+" (CAD.ALT.)", 0 );
		
					icodempfc = Aplicativo.iCodEmp;
					icodfilialfc = ListaCampos.getMasterFilial( "LFCLFISCAL" );
					
					// The NCM without dots becomes the fiscal code, and its first two digits
					// become CODGENPROD: 12345678 gives 12. If those two digits are not numeric,
					// the exception is not an SQLException, so it leaves the method.
					scodfisc = tab.getValor( j, 7 ).toString().replace( ".", "" );
					
					icodgenprod = Integer.parseInt( scodfisc.substring( 0, 2 ) );
					
					sCFOP = tab.getValor( j, 8 ).toString().trim();
					sCodTratTrib = tab.getValor( j, 18 ).toString().trim();
					sCSOSN = tab.getValor( j, 19 ).toString().trim();
					sTipoFisc = "";
					
					// The fiscal type comes first from the CFOP's second digit (4 gives FF, 1
					// gives TT). The CST then overrides it when it is 00 (TT), 60 (FF), 40 (II) or
					// 41 (NN). So CFOP 5405 with CST 00 ends as TT.
					if ( ! sCFOP.equals( "" ) ) {
		
						if ( sCFOP.substring( 1, 2 ).equals( "4" )  ) {
		
							sTipoFisc = "FF";
		
						}
						else if ( sCFOP.substring( 1, 2 ).equals( "1" )  ) { 
						
							sTipoFisc = "TT";
							
						}
					
					}			
					
					if ( ! sCodTratTrib.equals( "" ) ) {
						
						if ( sCodTratTrib.equals( "00" ) ) {
							
							sTipoFisc = "TT";
							
						}
						else if ( sCodTratTrib.equals( "60" ) ) {
							
							sTipoFisc = "FF";
							
						}
						else if ( sCodTratTrib.equals( "40" ) ) {
							
							sTipoFisc = "II";
							
						}
						else if ( sCodTratTrib.equals( "41" ) ) {
							
							sTipoFisc = "NN";
							
						}
						
					}			
					 		
					FuncoesProdutos.cadastroClFiscal( con, scodfisc, FuncoesProdutos.getDescNCM( scodfisc ), sTipoFisc, sCodTratTrib, sCSOSN );
					
					susatelaadicpdv = "S";
					
					// For a purchase-order import the product gets the fixed code 00000000 and
					// USATELAADICPDV N. The classification for the XML NCM has already been
					// registered by this point.
					if ( bPedidoCompra ) {
						
						scodfisc = "00000000";
						susatelaadicpdv = "N";
						
					}		
		
					icodempmc = Aplicativo.iCodEmp;
					icodfilialmc = ListaCampos.getMasterFilial( "EQMARCA" );
					sdescauxprod = tab.getValor( j, 6 ).toString().trim().toUpperCase();
					
					// The auxiliary description keeps the first 39 characters when it is longer
					// than 40.
					if ( sdescauxprod.length() > 40 ) {
					
						sdescauxprod = sdescauxprod.substring( 0, 39 );
						
					}
		
					stipoprod = "";
		
					if (stipoprod == null || stipoprod.equals( "" )) {
		
						stipoprod = "P";
		
					}
		
					scvprod = "A";
		
					icodempgp = Aplicativo.iCodEmp;
					icodfilialgp = ListaCampos.getMasterFilial( "EQGRUPO" );
					
					scodbarprod = tab.getValor( j, 1 ).toString().trim();
		
					if ( scodbarprod == null || scodbarprod.equals( "" ) || scodbarprod.equals( "SEM GTIN" ) ) { // Sem codigo de barras do XML, gera o codigo de barras igual ao codigo do item

						scodbarprod = "" + icodprod;
		
					}
					
					// Verificar caso o codigo seja um gtin-14
					
					if ( scodbarprod.length() == 14 ) {
						
						scodbarprod = scodbarprod.substring( 1 );
						
					}
					
					// A barcode already in use shows a message, and continue moves to the next row
					// without inserting or reloading.
					int iCodProdTest = FuncoesProdutos.getCodProdCodBarras( con, scodbarprod );
		
					if ( iCodProdTest > 0 ) {
					
						Funcoes.mensagemErro( null, "Produto " + sdescprod.trim()  + " já existe com o Código de barras: " + scodbarprod + " no Código: " + iCodProdTest );
						continue;
					
					}
					
					scloteprod = "N";
		
					scodfabprod = tab.getValor( j, 0 ).toString().trim();
		
					if (scodfabprod == null || scodfabprod.equals( "" )) {
		
						scodfabprod = "" + icodprod;
		
					}
		
					if ( scodfabprod.length() > 19 ) {
					
						scodfabprod = scodfabprod.substring( 0, 19 );
						
					}
		
					fcomisprod = null;
					fpesoliqprod = null;
					fpesobrutprod = null;
					fqtdminprod = null;
					fqtdmaxprod = null;
					// Base price: the single price if set, otherwise the markup over the XML
					// price, otherwise the XML price itself; a parse error keeps 0. The wholesale
					// price below is always the XML price.
					fprecobaseprod = new BigDecimal( 0 );
		
					try {
						
						if ( txtPrecoUnico.getVlrDouble() > 0d ) {
							
							fprecobaseprod = txtPrecoUnico.getVlrBigDecimal(); // Valor único para custo e venda
						
						}
						else if ( txtPercCalcPreco.getVlrDouble() > 0d ) {
											
							BigDecimal bdPreco = new BigDecimal( tab.getValor( j, 5 ).toString().replace( ",", "." ) );
					
							BigDecimal bdPercAcres = txtPercCalcPreco.getVlrBigDecimal().divide(new BigDecimal( 100 ) );
							BigDecimal bdFatorMult = BigDecimal.ONE.add( bdPercAcres );
					
							fprecobaseprod = bdPreco.multiply( bdFatorMult );
						
						}
						else {
							
							fprecobaseprod = new BigDecimal( tab.getValor( j, 5 ).toString().replace( ",", "." ) );
							
						}
						
					} 
					catch ( Exception e ) { }
		
					fprecoatacado = new BigDecimal( 0 );
					
					try {
						fprecoatacado = new BigDecimal( tab.getValor( j, 5 ).toString().replace( ",", "." ) );
					} 
					catch ( Exception e ) {
						
					}
		
					sativoprod = "S";
				
					sdesccompprod = null;
					sverifprod = "N";
					srmaprod = "S";
					icodemppe = null;
					icodfilialpe = null;
					icodpe = null;
					 
					susareceitaprod = "N";
					
					fvlrdensidade = null;
					
					fvlrconcent = null;
					
					fcomprimento = null;
					
					flargura = null;
					
					fespessura = null;
					
					sguiatrafprod = "N";
		
					fqtdembalagem = new BigDecimal( 0 );
		
					fperclucrovare = null;
					
					fperclucroatac = null;
				
					// A new statement is prepared for each row, and ind restarts at 1. Each value
					// is then bound, or set to a typed NULL, in column order.
					ps = con.prepareStatement( sSQLProd.toString() );
		
					ind = 1;
		
					ps.setInt( ind++, Aplicativo.iCodEmp );
					ps.setInt( ind++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
					
					if ( icodprod != null ) {
						
						ps.setInt( ind++, icodprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( sdescprod != null ) {
						
						ps.setString( ind++, sdescprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( srefprod != null ) {
						
						ps.setString( ind++, srefprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( icodempax != null ) {
						
						ps.setInt( ind++, icodempax );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialax != null ) {
						
						ps.setInt( ind++, icodfilialax );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodalmox != null ) {
						
						ps.setInt( ind++, icodalmox );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}

					if ( icodempma != null ) {
						
						ps.setInt( ind++, icodempma );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialma != null ) {
						
						ps.setInt( ind++, icodfilialma );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( scodmoeda != null ) {
						
						ps.setString( ind++, scodmoeda );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( icodempud != null ) {
						
						ps.setInt( ind++, icodempud );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialud != null ) {
						
						ps.setInt( ind++, icodfilialud );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( scodunid != null ) {
						
						ps.setString( ind++, scodunid );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
		
					if ( icodempfc != null ) {
						
						ps.setInt( ind++, icodempfc );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialfc != null ) {
						
						ps.setInt( ind++, icodfilialfc );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( scodfisc != null ) {
						
						ps.setString( ind++, scodfisc );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
		
					if ( icodempmc != null ) {
						
						ps.setInt( ind++, icodempmc );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialmc != null ) {
						
						ps.setInt( ind++, icodfilialmc );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( scodmarca != null ) {
						
						ps.setString( ind++, scodmarca );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( sdescauxprod != null ) {
						
						ps.setString( ind++, sdescauxprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( stipoprod != null ) {
						
						ps.setString( ind++, stipoprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( scvprod != null ) {
						
						ps.setString( ind++, scvprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( icodempgp != null ) {
						
						ps.setInt( ind++, icodempgp );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( icodfilialgp != null ) {
						
						ps.setInt( ind++, icodfilialgp );
						
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}
					
					if ( scodgrup != null ) {
						
						ps.setString( ind++, scodgrup );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( scodbarprod != null ) {
						
						ps.setString( ind++, scodbarprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( scloteprod != null ) {
						
						ps.setString( ind++, scloteprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( scodfabprod != null ) {
						
						ps.setString( ind++, scodfabprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
							
					}
					
					if ( fcomisprod != null ) {
			
						ps.setBigDecimal( ind++, fcomisprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fpesoliqprod != null ) {
						
						ps.setBigDecimal( ind++, fpesoliqprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fpesobrutprod != null ) {
						
						ps.setBigDecimal( ind++, fpesobrutprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fqtdminprod != null ) {
						
						ps.setBigDecimal( ind++, fqtdminprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}
					
					if ( fqtdmaxprod != null ) {
						
						ps.setBigDecimal( ind++, fqtdmaxprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fprecobaseprod != null ) {
						
						ps.setBigDecimal( ind++, fprecobaseprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					
					}
					
					if( sativoprod != null ) {
						
						ps.setString( ind++, sativoprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( sdesccompprod != null ) {
						
						ps.setString( ind++, sdesccompprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( sverifprod != null ) {
						
						ps.setString( ind++, sverifprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( srmaprod != null ) {
						
						ps.setString( ind++, srmaprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( icodemppe != null ) {
						
						ps.setInt( ind++, icodemppe );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
					}
					
					if ( icodfilialpe != null ) {
						
						ps.setInt( ind++, icodfilialpe );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
					}
					
					if ( icodpe != null ) {
						
						ps.setInt( ind++, icodpe );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
						
					}

					if ( susareceitaprod != null ) {
						
						ps.setString( ind++, susareceitaprod );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
					}

					if ( susatelaadicpdv != null ) {
						
						ps.setString( ind++, susatelaadicpdv );
					}
					else {

						ps.setNull( ind++, java.sql.Types.CHAR );
					}
					
					if ( fvlrdensidade != null ) {
						
						ps.setBigDecimal( ind++, fvlrdensidade );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}

					if ( fvlrconcent != null ) {
						
						ps.setBigDecimal( ind++, fvlrconcent );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}

					if ( fcomprimento != null ) {
						
						ps.setBigDecimal( ind++, fcomprimento );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}

					if ( flargura != null ) {
						
						ps.setBigDecimal( ind++, flargura );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}
					
					if ( fespessura != null ) {
						
						ps.setBigDecimal( ind++, fespessura );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
					}

					if( sguiatrafprod != null ) {
						
						ps.setString( ind++, sguiatrafprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.CHAR );
						
					}
					
					if ( fqtdembalagem != null ) {
						
						ps.setBigDecimal( ind++, fqtdembalagem );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fperclucrovare != null ) {
						
						ps.setBigDecimal( ind++, fperclucrovare );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
					
					if ( fperclucroatac != null ) {
						
						ps.setBigDecimal( ind++, fperclucroatac );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
		
					if ( fprecoatacado != null ) {
						
						ps.setBigDecimal( ind++, fprecoatacado );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.DECIMAL );
						
					}
		
					if ( icodgenprod != null ) {
						
						ps.setInt( ind++, icodgenprod );
					}
					else {
						
						ps.setNull( ind++, java.sql.Types.INTEGER );
					}

					// Fim do insert no produto
		
					ps.executeUpdate();
		
					if( con.getAutoCommit() == false ) {
						
						con.commit();
					}
					
					// The new product is linked to the XML reference without reloading; the reload
					// happens once further down.
					txtCodProd.setVlrInteger( icodprod );
					txtCodProdFor.setVlrString( tab.getValor( j, 0 ).toString().trim() );
					atualizacodprodfor( "N" );
					
				} 
				catch ( SQLException ex ) {
					
					ex.printStackTrace();
					Funcoes.mensagemErro( this, "Erro ao inserir o Produto!\n" + ex.getMessage(), true, con, ex );
					
				}
		
				// This runs after every row that reaches this point, including rows whose insert
				// failed. The loop bound and the next row are then read from the table as it
				// stands after the reopen.
				int iLinhasAntes = tab.getNumLinhas();
				AbrirXML( file );
				if ( tab.getNumLinhas() < iLinhasAntes ) {
					// The matched item leaves tab when the XML is reloaded, so the same index now
					// holds the next unmatched row and is visited again.
					j--;
				}
				
				txtCodProd.setText( "" );
				txtCodProdFor.setText( "" );
				txtDescProd.setText( "" );
				
			} // Fim laço
	
			StringBuffer sTexto = new StringBuffer();
			
			sTexto.append( "ATENÇÃO!!" );
			sTexto.append( "\nO Cadastro dos Produtos foram efetuados com base nos dados captados no xml." );
			sTexto.append( "\nE importante que seja revisado os mesmos antes de efetuar a geração da NF." );
			sTexto.append( "\nRevisando principalmente Descrição, Almoxarifado, Unidade e Fatores de conversão." );
			sTexto.append( "\nEstes cuidados evitarão retrabalho posterior a geração da NF." );
			
			Funcoes.mensagemInforma( null, sTexto.toString() );		
			
		} // Fim if Qtd Linhas
	}
		
	/**
	 * Opens the registration dialog for each unmatched row by index and counts the outcomes for a
	 * summary. A normal return counts as registered. An exception whose message contains
	 * USUARIO_CANCELOU counts as cancelled, and any other exception counts as an error. The XML is
	 * reloaded once at the end.
	 */
	private void cadastraTodosProdutos() {

		int iTotal = tab.getNumLinhas();

		int iCadastrados = 0;
		int iCancelados = 0;
		int iErros = 0;

		if ( iTotal == 0 ) {
			Funcoes.mensagemInforma( this, "Não há produtos para cadastrar!" );
			return;
		}

		// Confirma se deseja cadastrar todos
		if ( Funcoes.mensagemConfirma( this, 
				"Deseja iniciar o cadastro de " + iTotal + " produtos?\n" +
				"Será aberta a tela de revisão para cada item.", "S" ) != JOptionPane.YES_OPTION ) {
			return;
		}

		// Percorre todos e abre a tela de cadastro para cada um
		for ( int j = 0; j < iTotal; j++ ) {
			try {
				cadastraProdutoUnico( j );
				iCadastrados++;
			} catch (Exception e) {
				if ( e.getMessage() != null && e.getMessage().contains( "USUARIO_CANCELOU" ) ) {
					iCancelados++;
				} else {
					iErros++;
					Funcoes.mensagemErro( this, "Erro no produto da linha " + ( j + 1 ) + ":\n" + e.getMessage() );
				}
			}
		}

		// Resumo final
		Funcoes.mostraTexto( 
			"=== RESUMO DO CADASTRO EM LOTE ===\n" +
			"Total de itens: " + iTotal + "\n" +
			"Cadastrados com sucesso: " + iCadastrados + "\n" + 
			"Cancelados pelo usuário: " + iCancelados + "\n" +
			"Com erro: " + iErros + "\n\n" + 
			"Revise os produtos cadastrados antes de gerar a NF!", "Sistema" );

		AbrirXML( file );
		txtCodProd.setText( "" );
		txtCodProdFor.setText( "" );
		txtDescProd.setText( "" );
	}
	
	/**
	 * Registers one tab row through DLCadasProdXML. It prefills the dialog from the XML and the
	 * pricing fields, waits for confirmation, checks the barcode and the fiscal classification,
	 * and inserts into EQPRODUTO. It then links the supplier reference, stores an optional
	 * conversion factor and reloads the XML. Cancelling, or a failed check, returns without
	 * inserting the product.
	 */
	private void cadastraProdutoUnico( int linha ) {

		DLCadasProdXML dl = new DLCadasProdXML();

		// Descrição do XML
		String sDescProdXML = Funcoes.tiraAcentos( tab.getValor( linha, 6 ).toString().trim().toUpperCase() );
		// Accents are removed, the text is upper-cased, and at most 100 characters are kept.
		if ( sDescProdXML.length() > 100 ) {
			sDescProdXML = sDescProdXML.substring( 0, 100 );
		}

		// Código de barras
		String sCodBarXML = tab.getValor( linha, 1 ).toString().trim();

		// Unidade
		String sCodUnidXML = tab.getValor( linha, 2 ).toString().trim();

		// Cadastra a unidade do XML
		FuncoesProdutos.cadastroUnid( con, sCodUnidXML, sCodUnidXML + " (CAD.ALT.)", 0 );

		// Código do fabricante
		String sCodFabXML = tab.getValor( linha, 0 ).toString().trim();

		// NCM
		String sNCMXML = tab.getValor( linha, 7 ).toString().trim().replace( ".", "" );

		// Preço de compra e venda
		BigDecimal bdPrecoCompra = new BigDecimal( 0 );
		BigDecimal bdPrecoVenda = new BigDecimal( 0 );

		// The purchase price is the XML price. The sale price is the single price, or else the
		// markup over the purchase price, and otherwise stays 0.
		try {
			bdPrecoCompra = new BigDecimal( tab.getValor( linha, 5 ).toString().replace( ",", "." ) );

			if ( txtPrecoUnico.getVlrDouble() > 0 ) {
				bdPrecoVenda = txtPrecoUnico.getVlrBigDecimal();
			} else if ( txtPercCalcPreco.getVlrDouble() > 0 ) {
				BigDecimal bdPerc = txtPercCalcPreco.getVlrBigDecimal().divide( new BigDecimal( 100 ) );
				bdPrecoVenda = bdPrecoCompra.multiply( ( BigDecimal.ONE.add( bdPerc ) ) );
			}
		} catch (Exception e) {
			// mantém 0
		}

		// Tratamento do código de barras
		if ( sCodBarXML.isEmpty() || sCodBarXML.equals( "SEM GTIN" ) ) {
			// A blank barcode becomes the product code when the product is inserted.
			sCodBarXML = "";
		} else if ( sCodBarXML.length() == 14 ) {	// remove o primeiro dígito se tiver 14
			sCodBarXML = sCodBarXML.substring( 1 );
		}
		
		// Limitar tamanho do código do fabricante a 19
		if ( sCodFabXML.length() > 19 ) {
			sCodFabXML = sCodFabXML.substring( 0, 19 );
		}
		
		if ( sCodUnidXML.isEmpty() ) {
			sCodUnidXML = "UN";
		}

		// Tratando o código de referência do produto.
		String sRefPadrao = tab.getValor( linha, 0 ).toString().trim();

		// Popula a tela
		dl.setConexao( con );
		// The dialog is prefilled with the description, its first 40 characters as the auxiliary
		// description, the combo's product type, the supplier code as reference, the barcode, NCM,
		// unit, prices and the markup as both profit percents.
		dl.setDescProd( sDescProdXML );
		dl.setDescAuxProd( (sDescProdXML.length() > 40 ? sDescProdXML.substring( 0, 40 ) : sDescProdXML) );
		dl.setTipoProd( cbTipoProd.getVlrString() );
		dl.setRefProd( sRefPadrao );
		dl.setCodBarProd( sCodBarXML );
		dl.setCodFabProd( sCodFabXML );
		dl.setCodFisc( sNCMXML );
		dl.setCodUnid( sCodUnidXML );
		dl.setPrecoCompra( bdPrecoCompra );
		dl.setPrecoProd( bdPrecoVenda );
		dl.setPercLucroVare( txtPercCalcPreco.getVlrBigDecimal() );
		dl.setPercLucroAtac( txtPercCalcPreco.getVlrBigDecimal() );

		// Grupo padrao "DIVERSOS"
		dl.setCodGrup( "0010" );
		FuncoesProdutos.cadastroGrupo( con, "0010", "DIVERSOS", 1, null, "DIV" );

		// Almoxarifado
		dl.setCodAlmox( txtCodAlmox.getVlrInteger() > 0 ? txtCodAlmox.getVlrInteger() : 1 );

		// Marca padrão
		dl.setCodMarca( "G" );
		FuncoesProdutos.cadastroMarca( con, "G", "Generica", "GEN" );

		// CFOP e CST/CSOSN para classificação fiscal
		String sCFOP = tab.getValor( linha, 8 ).toString().trim();
		String sCodTratTrib = tab.getValor( linha, 18 ).toString().trim();
		String sCSOSN = tab.getValor( linha, 19 ).toString().trim();

		// Tipo fiscal da classificação
		String sTipoFisc = "";

		// Same fiscal-type rules as cadastraProdutos: the CFOP's second digit first, then the CST
		// overrides.
		if ( !sCFOP.isEmpty() ) {
			String digCFOP = sCFOP.substring( 1, 2 );
			if ( digCFOP.equals( "4" ) ) {
				sTipoFisc = "FF";
			} else if ( digCFOP.equals( "1" ) ) {
				sTipoFisc = "TT";
			}
		}

		if ( !sCodTratTrib.isEmpty() ) {
			if ( sCodTratTrib.equals( "00" ) ) {
				sTipoFisc = "TT";
			} else if ( sCodTratTrib.equals( "60" ) ) {
				sTipoFisc = "FF";
			} else if ( sCodTratTrib.equals( "40" ) ) {
				sTipoFisc = "II";
			} else if ( sCodTratTrib.equals( "41" ) ) {
				sTipoFisc = "NN";
			}
		}
		
		// Abre tela de cadastro individual
		dl.setVisible( true );
		
		// Se o usuário cancelou, não cadastra
		if ( !dl.OK ) {
			// Cancelled: the method returns normally, after the unit, group and brand calls above
			// have already run.
			return;
		}

		// Verifica se o código de barras já existe
		String sCodBarFinal = dl.getCodBarProd();
		// A confirmed barcode already in use stops the registration with a message.
		if ( !sCodBarFinal.isEmpty() ) {
			int iCodProdTest = FuncoesProdutos.getCodProdCodBarras( con, sCodBarFinal );
			if ( iCodProdTest > 0 ) {
				Funcoes.mensagemErro( null, "Ja existe um produto com o Código de barras: " + sCodBarFinal + " (Código: " + iCodProdTest + ")" );
				return;
			}
		}

		// Cadastra classificacao fiscal
		String sCodFiscFinal = dl.getCodFisc();
		// The fiscal code comes from the dialog, falling back to its XML NCM; if it is still
		// empty, the registration stops with a message.
		if ( sCodFiscFinal == null || sCodFiscFinal.trim().isEmpty() ) {
			// Usa o NCM do XML se vazio
			sCodFiscFinal = dl.getNCMXML();
		}

		if ( sCodFiscFinal == null || sCodFiscFinal.trim().isEmpty() ) {
			Funcoes.mensagemErro( this, "Informe a Classificação Fiscal (NCM) do produto!" );
			return;
		}

		sCodFiscFinal = sCodFiscFinal.trim().replace( ".", "" );

		// Cadastra classificacao fisc
		FuncoesProdutos.cadastroClFiscal( con, sCodFiscFinal, FuncoesProdutos.getDescNCM( sCodFiscFinal ), sTipoFisc, sCodTratTrib, sCSOSN );

		// Verifica se a classificacao fiscal foi cadastrada
		if ( !FuncoesProdutos.existeClassificacaoFiscal( con, sCodFiscFinal ) ) {
			// Checked again after cadastroClFiscal; if the classification is still missing, the
			// product is not inserted.
			Funcoes.mensagemErro( this, "Classificação Fiscal " + sCodFiscFinal + " não foi cadastrada!\nVerifique o NCM e tente novamente." );
			return;
		}

		// Valores finais após confirmação
		String sCodUnidFinal = dl.getCodUnid();
		String sCodGrupFinal = dl.getCodGrup();
		String sCodMarca = dl.getCodMarca();

		try {

			// Gera novo código do produto
			int icodprod = 0;
			// The lowest free code is taken after the dialog closes. The reference is the bare
			// code, cut to 16 characters, and an empty barcode or manufacturer code also becomes
			// the code.
			icodprod = FuncoesProdutos.getMenorCodProdDisp( con );
			String sRefFinal = icodprod + "";
				
			if ( sRefFinal.isEmpty() || sRefFinal.equals( "CP" ) ) {
				sRefFinal = "CP" + icodprod;
			}
			if ( sRefFinal.length() > 16 ) {
				sRefFinal = sRefFinal.substring( 0, 16 );
			}
			if ( sCodBarFinal.isEmpty() ) {
				sCodBarFinal = icodprod + "";
			}

			String sCodFabFinal = dl.getCodFabProd();
			if ( sCodFabFinal.isEmpty() ) {
				sCodFabFinal = icodprod + "";
			}
			if ( sCodFabFinal.length() > 19 ) {
				sCodFabFinal = sCodFabFinal.substring( 0, 19 );
			}

			// Insere na tabela EQPRODUTO
			String sTipoProdFinal = dl.getTipoProd();
			int iCodAlmoxFinal = dl.getCodAlmox();

			// Calculo do genero (CODGENPROD)
			int iCodGenProd = 0;		

			// CODGENPROD = the first two NCM digits, so 12345678 gives 12. A shorter or
			// non-numeric NCM leaves 0.
			try {
				String sNCMFinal = sCodFiscFinal.replace( ".", "" );
				if ( sNCMFinal.length() >= 2 ) {
					iCodGenProd = Integer.parseInt( sNCMFinal.substring( 0, 2 ) );							
				}
			} catch (Exception err) {
			}

			// 39 columns, bound in order through ind.
			String sSQLProd = "INSERT INTO EQPRODUTO " + "(CODEMP, CODFILIAL, CODPROD, "
					+ "DESCPROD, REFPROD, CODEMPAX, CODFILIALAX, CODALMOX, "
					+ "CODEMPMA, CODFILIALMA, CODMOEDA, CODEMPUD, CODFILIALUD, "
					+ "CODUNID, CODEMPFC, CODFILIALFC, CODFISC, CODEMPMC, CODFILIALMC, "
					+ "CODMARCA, DESCAUXPROD, TIPOPROD, CVPROD, CODEMPGP, CODFILIALGP, "
					+ "CODGRUP, CODBARPROD, CLOTEPROD, CODFABPROD, PRECOBASEPROD, "
					+ "ATIVOPROD, VERIFPROD, RMAPROD, USARECEITAPROD, USATELAADICPDV, " 
					+ "GUIATRAFPROD, QTDEMBALAGEM, PRECOATACADO, CODGENPROD )"
					+ " VALUES " 
					+ "( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
					+ " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

			PreparedStatement ps = con.prepareStatement( sSQLProd );
			int ind = 1;

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( ind++, icodprod );
			ps.setString( ind++, dl.getDescProd() );
			ps.setString( ind++, sRefFinal );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQALMOX" ) );
			ps.setInt( ind++, iCodAlmoxFinal );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQMARCA" ) );
			ps.setString( ind++, "9" ); // CODMOEDA

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQUNIDADE" ) );
			ps.setString( ind++, sCodUnidFinal );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
			ps.setString( ind++, sCodFiscFinal );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQMARCA" ) );
			ps.setString( ind++, sCodMarca );

			String sDescAuxFinal = dl.getDescAuxProd();
			if ( sDescAuxFinal.length() > 40 ) {
				sDescAuxFinal = sDescAuxFinal.substring( 0, 40 );
			}
			ps.setString( ind++, sDescAuxFinal );

			ps.setString( ind++, sTipoProdFinal );
			ps.setString( ind++, "A" );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQGRUPO" ) );
			ps.setString( ind++, sCodGrupFinal );

			ps.setString( ind++, sCodBarFinal );
			ps.setString( ind++, "N" );
			ps.setString( ind++, sCodFabFinal );
			ps.setBigDecimal( ind++, dl.getPrecoProd() ); // PRECOBASEPROD
			// Fixed flags in column order: ATIVOPROD S, VERIFPROD N, RMAPROD S, USARECEITAPROD N,
			// USATELAADICPDV S, then GUIATRAFPROD N.
			ps.setString( ind++, "S" );
			ps.setString( ind++, "N" );
			ps.setString( ind++, "S" );
			ps.setString( ind++, "N" );
			ps.setString( ind++, "S" );

			ps.setString( ind++, "N" );

			ps.setBigDecimal( ind++, new BigDecimal( 0 ) ); // QTDEMBALAGEM
			ps.setBigDecimal( ind++, dl.getPrecoProd() ); // PRECOATACADO
			ps.setInt( ind++, iCodGenProd ); // CODGENPROD
			ps.executeUpdate();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			// Processa fatores e finaliza
			txtCodProd.setVlrInteger( icodprod );
			txtCodProdFor.setVlrString( tab.getValor( linha, 0 ).toString().trim() );
			atualizacodprodfor( "N" );
			
			String sUnitFat = dl.getUnidFat();
			BigDecimal bdFatConv = dl.getFatConv();

			// Processa fatores de conversão
			if ( sUnitFat != null && !sUnitFat.equals( "" ) && bdFatConv.doubleValue() > 0 ) {
				// A conversion factor is stored only when the dialog returned a unit and a
				// positive factor; it is tied to the current supplier and the final barcode.
				FuncoesProdutos.inserirFatorConversao( con, icodprod, txtCodFor.getVlrInteger(), sUnitFat, bdFatConv, "N", sCodBarFinal );							
			}

			Funcoes.mensagemInforma( this, "Produto cadastrado com sucesso!\n"
					+ "Codigo: " + icodprod + "\n" + "Descricao: " + dl.getDescProd() + "\n\n"
					+ "Revise a descricao, almoxarifado, unidade e fatores de conversao antes de gerar a NF." );

			// The reload moves the new product's item from tab to tabProd, now that its reference
			// is linked.
			AbrirXML(file);

			txtCodProd.setText( "" );
			txtCodProdFor.setText( "" );
			txtDescProd.setText( "" );
		} catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao cadastrar o Produto!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			return;
		}
	}
	
    /**
     * Walks the component tree depth-first and gives every component a plain 23-point font;
     * components that refuse the font are skipped.
     */
    public void setFileChooserFont(Component[] comp) {
        Font font = new Font( null, Font.PLAIN, 23 );
        for (int x = 0; x < comp.length; x++) {
            if (comp[x] instanceof Container) {
                setFileChooserFont( ( (Container) comp[x] ).getComponents() );
            }
            try {
                comp[x].setFont( font );
            } catch (Exception e) {}
        }
    }
    
    public Vector<Object> getItens() {
		return vItens;
	}
    
  /**
   * Returns s cut to at most tamanho characters; s must not be null.
   */
  public static String Tamanho(String s, int tamanho) {

			if ( s.length() > tamanho ) {
				return s.substring( 0, tamanho );
			} else {
				return s;
			}
	}
    
  /**
   * Shows a message that conversion factors must be registered, writes the report to fatorconv.txt
   * in the system folder, and opens it for viewing. Errors are only printed.
   */
  public static void Escreve(String cont){
      try {
    	  	  String arquivo = Aplicativo.pastaSistema+"/fatorconv.txt";
          Funcoes.mensagemInforma( null,"O Código de Unidade de alguns Produtos diferem do Código de Unidade informado no XML.\n" +
        		  "Cadastre os Fatores de Conversão no Cadastro destes Produtos e gere a Compra novamente.\n"+
        		  "A seguir será exibido o relatório com esses Produtos." );
    	  	  Funcoes.gravaArq(arquivo, cont);
          Funcoes.mostraArq(arquivo, "Visualização dos Produtos sem fatores de conversão");
      } catch (Exception e) {
          e.printStackTrace();
      }
  }
  
	/**
	 * Loads branch preferences: the last chosen XML, the purchases XML folder (only when not
	 * blank), the three activity flags, the FCP-into-ICMS option (N when null) and the barcode
	 * width (0 when null). The LEFT JOINs keep the SGPREFERE1 row even when the other tables have
	 * no row. With no SGPREFERE1 row, every field keeps its default.
	 */
	private void getPrefere() {
		
		StringBuffer sSQL = new StringBuffer();

		try {

			sSQL.append( "SELECT P1.ULTXMLSELEC, P12.PASTAXMLCOMPRAS, " );
			sSQL.append( "P12.ATIVCOMERCIAL, P12.ATIVINDUSTRIAL, P12.ATIVSERVICO, " );
			sSQL.append( "COALESCE(P12.ADICFCPAOICMS, 'N') ADICFCPAOICMS, " );
			sSQL.append( "COALESCE(P4.QTDCARPRODCODBAR, 0) QTDCARPRODCODBAR " );
			sSQL.append( "FROM SGPREFERE1 P1 " );
			sSQL.append( "LEFT JOIN SGPREFERE4 P4 ON (P4.CODEMP=P1.CODEMP AND P4.CODFILIAL=P1.CODFILIAL) " );
			sSQL.append( "LEFT JOIN SGPREFERE12 P12 ON (P12.CODEMP=P1.CODEMP AND P12.CODFILIAL=P1.CODFILIAL) " );
			sSQL.append( "WHERE P1.CODEMP=? AND P1.CODFILIAL=?" );

			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );

			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				if ( rs.getString( "ULTXMLSELEC" ) != null ) {
					fileSelected = new File( rs.getString( "ULTXMLSELEC" ).trim() );
				}
				if ( rs.getString( "PASTAXMLCOMPRAS" ) != null ) {
					if ( !rs.getString( "PASTAXMLCOMPRAS" ).trim().isEmpty() ) {
						diretorio = new File( rs.getString( "PASTAXMLCOMPRAS" ).trim() );
					}
				}
				bAtivComercial = rs.getString( "ATIVCOMERCIAL" ) != null ? 
						rs.getString( "ATIVCOMERCIAL" ).trim().equals( "S" ) : false;
				bAtivIndustrial = rs.getString( "ATIVINDUSTRIAL" ) != null ? 
						rs.getString( "ATIVINDUSTRIAL" ).trim().equals( "S" ) : false;
				bAtivServico = rs.getString( "ATIVSERVICO" ) != null ? 
						rs.getString( "ATIVSERVICO" ).trim().equals( "S" ) : false;
				bAdicFCPaoICMS = rs.getString( "ADICFCPAOICMS" ) != null ? 
						rs.getString( "ADICFCPAOICMS" ).trim().equals( "S" ) : false;
				iQtdCarCodBar = rs.getInt( "QTDCARPRODCODBAR" );
			}

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao carregar a tabela de Preferências!\n" + e.getMessage(), true, con, e );
		} 
	}
	
	/**
	 * Connects the four lookups, preselects movement type 301 and loads it, then reads preferences
	 * and creates the XML folder if it is missing. These steps need the connection, so they run
	 * here rather than in the constructor.
	 */
	@Override
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		
		lcProd.setConexao( cn );
		lcFor.setConexao( cn );
		lcAlmox.setConexao( cn );
		lcTipoMov.setConexao( cn );
		
		txtCodTipoMov.setVlrString( "301" );
		lcTipoMov.carregaDados();
		
		getPrefere();
		
		// Errors from mkdirs are ignored.
		boolean existe = diretorio.exists();  
		if (!existe) {
			try{  
	            diretorio.mkdirs();;  
	        } catch (Exception e) {  
	        }  
		}
				
	}

	/**
	 * Saves the path shown in txtArquivoXML as the branch's last selected XML; getPrefere reads it
	 * back the next time the dialog is opened.
	 */
	public void atualizaXMLSelec() {
				
		PreparedStatement ps = null;
		@SuppressWarnings("unused")
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();

		try {
			sSQL.append( "UPDATE SGPREFERE1 SET ULTXMLSELEC=? " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? " );
			
			ps = con.prepareStatement( sSQL.toString() );
			
			ps.setString( 1, txtArquivoXML.getVlrString().trim() );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ps.executeUpdate();
			
			ps.close();
			
			if ( !con.getAutoCommit() )
				con.commit();
				
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao desassociar o Produto!\n" + err.getMessage() );
			err.printStackTrace();
		}
	}
	
	/**
	 * Before linking a product, compares the unit of the XML item picked in tab with the product's
	 * unit. When they differ, it calls cadastroUnid for the XML unit. If EQFATCONV has no factor
	 * for this product, supplier and unit, it opens DLFatConvFornecedor prefilled with a suggested
	 * factor.
	 */
	private void tratarFatorConversao() {
		
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    
	    try {
	        int iCodProd = txtCodProd.getVlrInteger();
	        int iCodFor = txtCodFor.getVlrInteger();
	        String sCodUnidXML = txtCodUnidXML.getVlrString();
	        
	        // When no double-click filled the unit, the unit and quantities are taken from row
	        // ilinhatab of tab.
	        if ( sCodUnidXML.equals("") ) {
	            txtCodUnidXML.setVlrString( tab.getValor( ilinhatab, 2 ).toString().trim() );
	            txtQtdeTribXML.setVlrString( tab.getValor( ilinhatab, 3 ).toString().trim() );
	            txtQtdeComXML.setVlrString( tab.getValor( ilinhatab, 4 ).toString().trim() );
	            sCodUnidXML = txtCodUnidXML.getVlrString();
	        }
	        
	        String sUnidProd = FuncoesProdutos.getCodUnid( con, iCodProd );
	        
	        // Só verifica fator de conversão se a unidade for diferente da do cadastro
	        if ( !sCodUnidXML.equals( sUnidProd ) ) {
	            
	            FuncoesProdutos.cadastroUnid( con, sCodUnidXML, sCodUnidXML + " (CAD.ALT.)", 0 );
	            
	            // Verifica se já existe fator de conversão cadastrado
	            String sCodBarProdXML = txtCodBarProdXML.getVlrString();
	            
	            FuncoesProdutos.getDescProd( con, iCodProd );
	            String sDescProd = FuncoesProdutos.getDescProd( con, iCodProd );
	            String sNomeFor = "";
	            StringBuffer sBusca = new StringBuffer();
	            sBusca.append( "SELECT NOMEFOR FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?" );
	            ps = con.prepareStatement( sBusca.toString() );
	            ps.setInt( 1, Aplicativo.iCodEmp );
	            ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
	            ps.setInt( 3, iCodFor );
	            rs = ps.executeQuery();
	            if ( rs.next() ) {
	                sNomeFor = rs.getString( 1 );
	            }
	            rs.close();
	            ps.close();
	            
	            StringBuffer sSQL = new StringBuffer();
	            sSQL.append( "SELECT 1 FROM EQFATCONV " );
	            sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? " );
	            sSQL.append( "AND CODPROD=? AND CODFOR=? AND CODUNID=? " );
	            
	            ps = con.prepareStatement( sSQL.toString() );
	            ps.setInt( 1, Aplicativo.iCodEmp );
	            ps.setInt( 2, ListaCampos.getMasterFilial( "EQFATCONV" ) );
	            ps.setInt( 3, iCodProd );
	            ps.setInt( 4, iCodFor );
	            ps.setString( 5, sCodUnidXML );
	            rs = ps.executeQuery();
	            
	            boolean bExiste = rs.next();
	            
	            if ( !bExiste ) {
	                
	                // Abre a tela de cadastro do fator já preenchida com o fator calculado do XML
	                BigDecimal bdQCom = txtQtdeComXML.getVlrString()!=null ? txtQtdeComXML.getVlrBigDecimal() : BigDecimal.ZERO;
	                // Suggested factor = qTrib / qCom to three decimals, HALF_UP, so 24 / 2 gives
	                // 12.000; it stays 1 when the commercial quantity is not positive.
	                BigDecimal bdQTrib = txtQtdeTribXML.getVlrString()!=null ? txtQtdeTribXML.getVlrBigDecimal() : BigDecimal.ZERO;
	                BigDecimal bdFatConvXML = BigDecimal.ONE;
	                if ( bdQCom.compareTo( BigDecimal.ZERO )>0 ) {
	                    bdFatConvXML = bdQTrib.divide( bdQCom, 3, RoundingMode.HALF_UP );
	                }
	                
	                DLFatConvFornecedor dlFat = new DLFatConvFornecedor(this, con, iCodProd, iCodFor, sDescProd, sNomeFor, sCodUnidXML, sCodBarProdXML, bdFatConvXML);
	                dlFat.setVisible( true );
	            }
	        }
	    } catch ( Exception e ) {
	        Funcoes.mensagemInforma( this, "Erro ao verificar fator de conversao: " + e.getMessage() );
	        e.printStackTrace();
	    } finally {
	        try {
	            if ( rs != null )
	                rs.close();
	        } catch ( Exception e ) {}
	        try {
	            if ( ps != null )
	                ps.close();
	        } catch ( Exception e ) {}
	    }
	}
	
	/**
	 * Move o arquivo XML para a pasta "importados" no mesmo diretório do XML original.
	 * @param sCaminhoArquivo Caminho completo do arquivo XML a ser movido.
	 * @return Mensagem de status ou erro.
	 */
	private String moverParaImportados( String sCaminhoArquivo ) {
		
		String sRet = "";
		
		// Returns an empty result when the checkbox is off; callers show any non-empty result.
		if ( !cbMoverPastaImp.getVlrString().trim().equalsIgnoreCase( "S" ) )
			return sRet;
			
		try {
			
			File arqOrigem = new File( sCaminhoArquivo );
			if ( !arqOrigem.exists() ) {
				return "Arquivo não encontrado: " + sCaminhoArquivo;
			}
			
			// The target is the importados subfolder beside the file, created when missing. A file
			// of the same name already there is replaced.
			String sPastaImp = arqOrigem.getParent() + File.separator + "importados";
			File pastaImp = new File( sPastaImp );
			
			if ( !pastaImp.exists() ) {
				pastaImp.mkdirs();
			}
			
			java.nio.file.Path origem = arqOrigem.toPath();
			java.nio.file.Path destino = java.nio.file.Paths.get( sPastaImp, arqOrigem.getName() );
			
			java.nio.file.Files.move( origem, destino, java.nio.file.StandardCopyOption.REPLACE_EXISTING );
			
			sRet = "XML movido para pasta de importados com sucesso.";
			
		} catch ( Exception e ) {
			sRet = "Aviso: Não foi mover o XML: " + e.getMessage();
		}
		
		return sRet;
	}
	
	/**
	 * Enter moves through the steps: on Buscar it clicks it and moves to tabProd; on tabProd it
	 * clicks Associar and moves to tab; on tab it moves focus to Gerar.
	 */
	@Override
	public void keyPressed( KeyEvent kevt ) {

		if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {

			if ( kevt.getSource() == btBuscaXML ) {
				btBuscaXML.doClick();
				tabProd.requestFocus();
			}
			else if ( kevt.getSource() == tabProd ) {
				btAssocProd.doClick();
				tab.requestFocus();
			}
			else if ( kevt.getSource() == tab ) {
				btGerarCompra.requestFocus();
			}
		}
	}

	/**
	 * Routes each source to its action. Associating first offers a conversion factor through
	 * tratarFatorConversao, then links the product and reloads the XML.
	 */
	@Override
	public void actionPerformed( ActionEvent evt ) {
		
		if ( evt.getSource() == btSair ) {
			// Restores the shared height setting before the dialog is disposed.
			Aplicativo.iDiminuirAltJanF2 = 0;
			dispose();
		} 
		else if ( evt.getSource() == btAssocProd ) {
			if ( txtCodProd.getText().equals( "" ) ) {
				Funcoes.mensagemErro( this, "Não foi informado um Produto a se Associado." );
			} else {
			    tratarFatorConversao();
				atualizacodprodfor( "S" );
			}
		} 
		else if ( evt.getSource() == btCadasProds ) {
			// Mass registration inserts every unmatched row directly, without opening the
			// registration dialog for each one.
			if ( Funcoes.mensagemConfirma(null, "Deseja realmente cadastrar todos os Produtos não associados?", "N") == JOptionPane.OK_OPTION) {
				cadastraProdutos();
			}
		} 
		else if ( evt.getSource() == btCadasProd1 ) {
			int linhaSel = tab.getLinhaSel();
			if ( linhaSel < 0 ) {
				Funcoes.mensagemInforma( this, "Selecione um produto na lista inferior." );
			} else {
				cadastraProdutoUnico( linhaSel );
			}
		}
		else if ( evt.getSource() == btDesasItem ) {
			desassociarItem();
		}
		else if ( evt.getSource() == btGerarCompra ) {
			gerarCompra();
		}
		else if ( evt.getSource() == btCadFornec ) {
			cadastroFor();
		}
		else if ( evt.getSource() == txtCodFor ) {
			if (!txtRazFor.getVlrString().equals( "" ) ) {
				AbrirXML(file);
			}
		}
		else if ( evt.getSource() == btImportarXML ) {
			// Opens the download screen in the main window with the same connection.
			EDownloadNFe tela = new EDownloadNFe();
			Aplicativo.telaPrincipal.criatela( "Importar XML de Compra", tela, con );
		}
		else if ( evt.getSource() == btBuscaXML ) {
			
			// Each time, a new, larger chooser with a bigger font. It opens in the folder of the
			// last chosen file when that folder still exists, and otherwise in the configured
			// folder.
			fc = new JFileChooser();
			fc.setPreferredSize( new Dimension( 900, 650 ) );
			setFileChooserFont( fc.getComponents() );
			
			File pastaUltXml = fileSelected != null ? fileSelected.getParentFile() : null;
			
			if ( pastaUltXml != null && pastaUltXml.isDirectory() ) {
				fc.setCurrentDirectory( pastaUltXml );
				fc.setSelectedFile( fileSelected );
			} else {
				fc.setCurrentDirectory( diretorio );
			}
			
			fc.setFocusable( true );
			
			int retorno = fc.showOpenDialog( null );
			
			if (retorno == JFileChooser.APPROVE_OPTION) {

				try {

					// The folder and file are remembered, the path is saved to preferences, and
					// the file is read.
					diretorio = fc.getCurrentDirectory();
					fileSelected = fc.getSelectedFile();
					
					file = fc.getSelectedFile();    
					txtArquivoXML.setVlrString( file.toString() );	

					atualizaXMLSelec();

					AbrirXML(file);
				
				} catch (Exception err) {
					Funcoes.mensagemErro( this, "Erro ao consultar o nº do documento\n" + err.getMessage(), true, con, err );
					err.printStackTrace();
				}
			}

		}		
	
	}

	@Override
	public void beforeCarrega( CarregaEvent e ) {

	}

	/**
	 * Acts only when the supplier was not found by CNPJ and the user then loads one through the
	 * supplier lookup. It offers to store the XML CNPJ on that supplier, then reloads the XML
	 * either way; only when the CNPJ was stored does the reload find the supplier and load the
	 * items.
	 */
	@Override
	public void afterCarrega( CarregaEvent e ) {

		if (bfoundfor == false) {
			if (e.getListaCampos() == lcFor) {
				if (Funcoes.mensagemConfirma( null, "Deseja Vincular O CNPJ ao Fornecedor selecionado? " ) == JOptionPane.OK_OPTION) {
					// Atualizar CNPJ do Fornecedor
					PreparedStatement ps = null;
					StringBuffer sSQL = new StringBuffer();

					try {
						sSQL.append( "UPDATE CPFORNECED SET CNPJFOR=? WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?" );

						ps = con.prepareStatement( sSQL.toString() );
						ps.setString( 1, txtCNPJ.getVlrString().trim() );
						ps.setInt( 2, Aplicativo.iCodEmp);
						ps.setInt( 3, ListaCampos.getMasterFilial( "CPFORNECED" ) );
						ps.setInt( 4, txtCodFor.getVlrInteger());
						ps.execute();
						ps.close();

						if ( !con.getAutoCommit() ) {
							con.commit();
						}
					} catch ( SQLException err ) {
						err.printStackTrace();
						Funcoes.mensagemErro( this, "Não foi possível verificar o Produto!\n" + err.getMessage(), true, con, err);
					} catch ( Exception err ) {
						err.printStackTrace();
						Funcoes.mensagemErro( this, "Não foi possível verificar o Produto!\n" + err.getMessage(), true, con, err);
					}			
				}

				AbrirXML(file);
			}
		}

	}

	@Override
	public void valorAlterado( RadioGroupEvent rgevt ) {

	}

	@Override
	public void firstFocus() {
		txtCodTipoMov.requestFocus();
	}

	/**
	 * A double-click on a tab row copies its supplier reference, description, unit and quantities
	 * into the association fields, remembers the row in ilinhatab, and moves focus to the product
	 * code.
	 */
	@Override
	public void mouseClicked( MouseEvent e ) {
		
	if ( e.getSource() == tab ) {
		if ( tab.getLinhaSel() > -1 ) {
			if ( e.getClickCount() == 2 ) {
				
				ilinhatab = tab.getLinhaSel();
				
				txtCodProdFor.setVlrString( (String) tab.getValor( ilinhatab, 0 ) ); 
				txtDescProd.setVlrString( (String) tab.getValor( ilinhatab, 6 ) );
				txtCodUnidXML.setVlrString( tab.getValor( ilinhatab, 2 ).toString().trim());
				txtQtdeTribXML.setVlrString( tab.getValor( ilinhatab, 3 ).toString().trim());
				txtQtdeComXML.setVlrString( tab.getValor( ilinhatab, 4 ).toString().trim());
				
				txtCodProd.requestFocus();
					
			}
		}
	}

	}

	@Override
	public void mouseEntered( MouseEvent arg0 ) {

	}

	@Override
	public void mouseExited( MouseEvent arg0 ) {

	}

	@Override
	public void mousePressed( MouseEvent arg0 ) {


	}

	@Override
	public void mouseReleased( MouseEvent arg0 ) {


	}

	@Override
	public void focusGained( FocusEvent arg0 ) {


	}

	@Override
	public void focusLost( FocusEvent arg0 ) {


	}

	/**
	 * Checked: the header almoxarifado is cleared, disabled and made optional, and its lookup
	 * reloads empty. Unchecked: it becomes editable, required and focused. Rows already in tabProd
	 * keep their almoxarifado until the grid is rebuilt.
	 */
	@Override
	public void valorAlterado( CheckBoxEvent evt ) {
		if ( cbUsarAlmoxCad.getVlrString().equals( "S" ) ) {
			txtCodAlmox.setAtivo( false );
			txtCodAlmox.setVlrString( "" );
			txtCodAlmox.setRequerido( false );
			lcAlmox.carregaDados( false );
		} else {
			txtCodAlmox.setAtivo( true );
			txtCodAlmox.setRequerido( true );
			txtCodAlmox.requestFocus();
		}
	}

}
