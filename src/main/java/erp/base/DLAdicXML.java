package erp.base;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.io.File;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;
import org.w3c.dom.Document;

/**
 * Dialog state holder. Many fields below are public static, so their values are shared by every
 * instance and persist after a dialog closes. Reset them before reuse or data from an earlier run
 * will leak into the next one.
 */
public class DLAdicXML extends EDialogo implements ActionListener, RadioGroupListener, CarregaListener, MouseListener,
        FocusListener, CheckBoxListener {
    // precisão a ser usada em valores
    private int casasDec = Aplicativo.casasDec;
    /**
     * Must stay declared before the monetary text fields that pass it as their decimal places.
     * Java rejects a forward reference to an instance field in an initializer, and initializers
     * run in declaration order.
     */
    private int casasDecFin = Aplicativo.casasDecFin;
    /**
     * Static, so any code that changes it changes it for all instances of the dialog.
     */
    public static String sdigito1 = "";
    public static String srestante = "";
    public static String scfopatt = "";
    // quantidade de produtos e linha da tabela
    public static Integer qtdprod = 0;
    /**
     * Boxed Integer shared across instances. Compare with equals or intValue, not ==, because
     * values outside the small cached range are distinct objects.
     */
    public static Integer ilinhatab = 0;
    // informações do fornecedor
    public static boolean bfoundfor = false;
    /**
     * Per-instance, unlike bfoundfor above, so each new dialog starts with false.
     */
    private boolean bfoundipi = false;
    /**
     * Supplier data fields are static and begin as empty strings, not null, so empty means not
     * filled in.
     */
    public static String sNomeForCad = "";
    public static String sEndForCad = "";
    public static String sNumForCad = "";
    public static String sComplForCad = "";
    public static String sBairroForCad = "";
    public static String sCEPForCad = "";
    public static String sCNPJForCad = "";
    public static String sCPFForCad = "";
    public static String sIEForCad = "";
    public static String sCidForCad = "";
    public static String sUFForCad = "";
    public static String sDDDForCad = "";
    public static String sFoneForCad = "";
    public static String sCodMunForCad = "";
    public static String sProdFAT = "";
    // chave da NFe
    public static String chavenfe = "";
    // informações da compra
    Date ddataentcompra = null;
    String sDescCompra = "";
    String sCodCompra = "";
    // Arrays de produtos da compra
    String[] sCodProd = new String[600];
    String[] sCodProdFor = new String[600];
    String[] sCodBarrProdFor = new String[600];
    String[] sQtdeTribProd = new String[600];
    String[] sQtdeProd = new String[600];
    String[] sPrecoProd = new String[600];
    String[] sDescProd = new String[600];
    String[] sCodAlmoxProd = new String[600];
    String[] sNCMProd = new String[600];
    String[] sCustoProd = new String[600];
    String[] sCFOPProd = new String[600];
    /**
     * Kept next to sCFOPProd so a slot can hold both the value read for an item and the one from
     * the register.
     */
    String[] sCFOPCad = new String[600];
    String[] sCSTIPIProd = new String[600];
    String[] sBASEIPIProd = new String[600];
    String[] sPERCIPIProd = new String[600];
    String[] sVLRIPIProd = new String[600];
    String[] sBASEICMSProd = new String[600];
    String[] sBASEICMSSTProd = new String[600];
    String[] sVLRICMSSTProd = new String[600];
    String[] sPERCFCPProd = new String[600];
    String[] sVLRFCPProd = new String[600];
    String[] sVLRFCPSTProd = new String[600];
    String[] sVLROUTRASProd = new String[600];
    String[] sOrigProd = new String[600];
    String[] sCSTICMSProd = new String[600];
    String[] sCSOSNProd = new String[600];
    String[] sPERCICMSProd = new String[600];
    String[] sPERCREDICMSProd = new String[600];
    String[] sVLRICMSProd = new String[600];
    String[] sVLRProd = new String[600];
    String[] sVLRFrete = new String[600];
    String[] sVLRAdic = new String[600];
    String[] sVLRDescProd = new String[600];
    String[] sUNProd = new String[600];
    String[] sFatorConv = new String[600];
    /**
     * Fixed so the serialized form of this Swing dialog keeps the same version id.
     */
    private static final long serialVersionUID = 1L;
    // TABELA PARA ITENS DA NF-E
    private Tabela tab = new Tabela();
    /**
     * Wraps tab, so tab must be declared above it; otherwise the scroll pane would get a null
     * view.
     */
    private JScrollPane spnTab = new JScrollPane(tab);
    // TABELA PARA ITENS DA COMPRA
    private Tabela tabProd = new Tabela();
    // indice de itens da NF e tabela produto da compra
    private Map<Integer, Integer> mapIndiceItemTabProd = new HashMap<Integer, Integer>();
    // objeto de ROLAGEM DA TABELA para itens da compra
    private JScrollPane spntabProd = new JScrollPane(tabProd);
    // PAINEIS DO DIALOG
    private JPanelPad pinCab = new JPanelPad(0, 160);
    private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
    private JPanelPad pnSubRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
    private JPanelPad pinRod = new JPanelPad(480, 55);
    private JPanelPad pinSair = new JPanelPad(120, 45);
    private JPanelPad pinBtSel = new JPanelPad(40, 110);
    private JPanelPad pinBtSelOrc = new JPanelPad(40, 110);
    private JPanelPad pnCli = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
    private JPanelPad pntabProd = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
    private JPanelPad pnCliTab = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
    // Campo com a versão do XML
    private JTextFieldFK txtVersaoXML = new JTextFieldFK(0, 6, 0);
    // Campo com o arquivo XML
    private JTextFieldFK txtArquivoXML = new JTextFieldFK(0, 100, 0);
    private JTextFieldPad txtCodTipoMov = new JTextFieldPad(4, 8, 0);
    private JTextFieldFK txtDescTipoMov = new JTextFieldFK(0, 40, 0);
    private JTextFieldPad txtTipoMov = new JTextFieldPad(0, 2, 0);
    private JTextFieldFK txtCodDocFisc = new JTextFieldFK(0, 2, 0);
    private JTextFieldFK txtSerieCompra = new JTextFieldFK(0, 6, 0);
    private JTextFieldFK txtDocCompra = new JTextFieldFK(0, 10, 0);
    private JTextFieldFK txtDtEmit = new JTextFieldFK(1, 10, 0);
    private JTextFieldFK txtDtEnt = new JTextFieldFK(1, 10, 0);
    /**
     * Money fields take casasDecFin as their decimal places, so changing Aplicativo.casasDecFin
     * changes their precision.
     */
    private JTextFieldPad txtVlrProdCompra = new JTextFieldPad(8, 15, casasDecFin);
    private JTextFieldPad txtVlrDescCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad(8, 15, casasDecFin);
    private JTextFieldPad txtVlrBaseICMSCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrICMSCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrICMSSTCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrIPICompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrFCPCompra = new JTextFieldPad(8, 9, casasDecFin);
    private JTextFieldPad txtVlrFCPSTCompra = new JTextFieldPad(8, 9, casasDecFin);
    private JTextFieldPad txtVlrOutrasCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrFreteCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrAdicCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrProdCalc = new JTextFieldPad(8, 15, casasDecFin);
    private JTextFieldPad txtVlrIPICalc = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrOutrasCalc = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrLiqCalc = new JTextFieldPad(8, 15, casasDecFin);
    private JTextFieldPad txtVlrDifCalc = new JTextFieldPad(8, 10, casasDecFin);
    // Campo do cadastro de produto
    private JTextFieldPad txtCodProd = new JTextFieldPad(0, 10, 0);
    private JTextFieldFK txtCodProdFor = new JTextFieldFK(0, 30, 0);
    private JTextFieldFK txtDescProd = new JTextFieldFK(0, 30, 0);
    private JTextFieldFK txtRefProd = new JTextFieldFK(0, 10, 0);
    private JTextFieldFK txtCodBarProd = new JTextFieldFK(0, 19, 0);
    private JTextFieldFK txtCodFabProd = new JTextFieldFK(0, 30, 0);
    private JTextFieldPad txtCodAlmoxProd = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad(8, 15, casasDecFin);
    private JTextFieldFK txtCodUnid = new JTextFieldFK(0, 14, 0);
    private JTextFieldFK txtEstFor = new JTextFieldFK(0, 2, 0);
    private JTextFieldFK txtEmailFor = new JTextFieldFK(0, 80, 0);
    private JTextFieldPad txtCodPlanoPag = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtCodTran = new JTextFieldPad(4, 5, 0);
    private JTextFieldFK txtCNPJ = new JTextFieldFK(0, 20, 0);
    private JTextFieldFK txtInscEst = new JTextFieldFK(0, 20, 0);
    // Campos do IPI
    private JTextFieldPad txtBaseIPI = new JTextFieldPad(7, 15, casasDecFin);
    /**
     * A percentage that also uses the financial precision, the same as the values beside it.
     */
    private JTextFieldPad txtPercIPI = new JTextFieldPad(7, 5, casasDecFin);
    private JTextFieldPad txtVlrIPI = new JTextFieldPad(7, 15, casasDecFin);
    // Campos do item da compra
    private JTextFieldPad txtVlrProdItCompra = new JTextFieldPad(8, 15, casasDecFin);
    private JTextFieldPad txtVlrDescItCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrFreteItCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrAdicItCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrIPIItCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrOutrasItCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtPercICMSItCompra = new JTextFieldPad(7, 7, casasDecFin);
    private JTextFieldPad txtVlrBaseICMSItCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrICMSItCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrFCPItCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrFCPSTItCompra = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtVlrLiqItCompra = new JTextFieldPad(8, 15, casasDecFin);
    private JTextFieldPad txtPerc = new JTextFieldPad(7, 7, casasDecFin);
    // Campo do cadastro de Fornecedores
    private JTextFieldPad txtCodFor = new JTextFieldPad(4, 8, 0);
    private JTextFieldFK txtRazFor = new JTextFieldFK(0, 70, 0);
    private JTextFieldFK txtNomeFor = new JTextFieldFK(0, 70, 0);
    // Campo do cadastro de Convenio
    private JTextFieldPad txtCodConv = new JTextFieldPad(4, 8, 0);
    // Campo do cadastro de Convenio
    private JTextFieldFK txtNomeConv = new JTextFieldFK(0, 50, 0);
    // Campos do total da compra
    private JTextFieldPad txtVlrProd = new JTextFieldPad(7, 15, casasDecFin);
    private JTextFieldPad txtVlrDesc = new JTextFieldPad(7, 15, casasDecFin);
    private JTextFieldPad txtVlrLiq = new JTextFieldPad(7, 15, casasDecFin);
    /**
     * Unlike the typed fields, the check boxes carry "S" and "N" as their two values.
     */
    private JCheckBoxPad cbSeqNfTipoMov = new JCheckBoxPad("Aloc.NF", "S", "N");
    // Campos do codigo do almoxarifado
    private JTextFieldPad txtCodAlmox = new JTextFieldPad(4, 8, 0);
    private JTextFieldFK txtDescAlmox = new JTextFieldFK(0, 40, 0);
    // Campos do preço unitario
    private JTextFieldPad txtPrecoUnico = new JTextFieldPad(7, 15, casasDecFin);
    /**
     * Uses a literal 5 decimal places, so it does not follow casasDecFin.
     */
    private JTextFieldPad txtPercCalcPreco = new JTextFieldPad(7, 9, 5);
    // Campos do item no XML
    private JTextFieldFK txtCodUnidXML = new JTextFieldFK(0, 6, 0);
    private JTextFieldFK txtCodBarProdXML = new JTextFieldFK(0, 19, 0);
    private JTextFieldPad txtQtdeTribXML = new JTextFieldPad(8, 10, casasDecFin);
    private JTextFieldPad txtQtdeComXML = new JTextFieldPad(8, 10, casasDecFin);
    /**
     * Uses a literal 3 decimal places, independent of the application precision settings.
     */
    private JTextFieldPad txtFatConvXML = new JTextFieldPad(7, 9, 3);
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
    /**
     * Starts empty and is never null, so callers can test size() directly.
     */
    private Vector<Object> vValidos = new Vector<Object>();
    /**
     * Null until assigned, so guard uses made before that point.
     */
    private ECompraNFe CompraNFe = null;
    private ECompraNFeM01 CompraNFeM01 = null;
    // Classe
    private String sClasse = "";
    /**
     * All three start as false until set.
     */
    private boolean bAtivComercial = false;
    private boolean bAtivIndustrial = false;
    private boolean bAtivServico = false;
    private boolean bAdicFCPaoICMS = false;   // se descontar o FCP junto ao ICMS normal
    private boolean bPedidoCompra = false;    // se usar pedido de compra
    private int iQtdCarCodBar = 0;            // guarda o tamanho do campo que recebe o codigo de barras
    /**
     * Null, unlike vValidos, so check it before iterating.
     */
    private Vector<Object> vItens = null;
    private File filename;
    /**
     * Must be declared before file and fileSelected, which read from it during initialization.
     */
    JFileChooser fc = new JFileChooser();
    /**
     * Building a File does not require the folder to exist or be reachable. Test exists() before
     * relying on it.
     */
    File diretorio = new File("C:\\Compras-XML");
    /**
     * A new JFileChooser has no selection yet, so this starts as null. It must be reassigned after
     * the chooser is shown.
     */
    File file = fc.getSelectedFile();
    /**
     * Null for the same reason as file. The two fields are separate references and do not track
     * later selections.
     */
    File fileSelected = fc.getSelectedFile();
    /**
     * Static, so the last parsed document remains visible to every instance until replaced.
     */
    public static Document doc = null;
    // endereço do ultimo arquivo aberto
    private String sArquivoAnterior = "";
    // tamanho da tela principal do aplicativo
    private Dimension size = Aplicativo.telaPrincipal.getSize();

}
