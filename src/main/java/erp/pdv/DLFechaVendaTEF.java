/*
 * Runs the point-of-sale closing dialog for one sale. The cashier adds payment rows (cash, cheque,
 * card, PIX, vouchers and others) until the paid total reaches the net sale value, then confirms.
 * Each row is stored in PVMEIOSPAG and mirrored in the tabMeiosPag grid, while bVlrPago holds the
 * running total that calculaValoresFechamento turns into the paid and change figures. Card and PIX
 * rows can go through TEF, either by exchanging request and response files or by an interactive
 * session run as a ProcessoSec task. Confirming writes the sale header and posts it to the cash
 * register when bMovCaixa is set. It then either emits an NFC-e and prints pending TEF receipts,
 * or produces a simplified sale document with JasperReports.
 */
package erp.pdv;

import br.com.melletix.pafecf.pdv.DLAdicCliente;

import erp.financeiro.DLAltInstFinanc;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.funcoes.Logger;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.FuncoesNFe400;
import erp.telas.Aplicativo;
import erp.telas.AplicativoPDV;
import erp.telas.EPasswordM1;
import erp.telas.EPrinterJob;
import erp.telas.FFDialogo;
import erp.telas.TEFDial;
import erp.telas.TEFMessage;
import erp.telas.TObservacao;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.Processo;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTabbedPanePad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ProcessoSec;
import org.elsatia.componentes.Tabela;

/**
 * Holds all closing state for a single sale. It receives its own button events, key events from
 * FFDialogo, focus changes on the discount and payment value fields, and load events from
 * lcVendedor.
 */
public class DLFechaVendaTEF extends FFDialogo implements CarregaListener, MouseListener, FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Decimal places from Aplicativo; monetary fields in this dialog use CASAS_DEC_FIN instead.
	 */
	private static final int CASAS_DEC = Aplicativo.casasDec;

	private static final int CASAS_DEC_FIN = Aplicativo.casasDecFin;

	private final JTextFieldPad txtCodVenda = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private final JTextFieldPad txtTipoVenda = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);

	private final JTextFieldPad txtDtEmitVenda = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldPad txtDtPrevEntrega = new JTextFieldPad( JTextFieldPad.TP_DATE,10,0);

	private JTextFieldPad txtHrPrevEntrega = new JTextFieldPad(JTextFieldPad.TP_TIME, 8, 0 );
	
	private JTextAreaPad txaInfComplIntContrib = new JTextAreaPad();

	private JScrollPane spnInfComplIntContrib = new JScrollPane( txaInfComplIntContrib );

	private JTextAreaPad txaObsVenda = new JTextAreaPad();
	
	private JScrollPane spnObsVenda = new JScrollPane( txaObsVenda );

	private final JTextFieldPad txtCodPlanoPag = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private final JTextFieldFK txtDescPlanoPag = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	private final JTextFieldFK txtFormaPag = new JTextFieldFK(JTextFieldPad.TP_STRING, 2, 0);

	private final JTextFieldFK txtObsPlanoPag = new JTextFieldFK(JTextFieldPad.TP_STRING, 500, 0);

	private final JTextFieldPad txtCodCli = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private final JTextFieldPad txtCodVend = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private final JTextFieldFK txtNomeVend = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	private final JTextFieldFK txtMeioPag = new JTextFieldFK(JTextFieldPad.TP_STRING, 20, 0);

	/**
	 * Amount typed for the payment method currently shown in txtMeioPag. Pressing Enter in
	 * keyPressed hands it to confirmaMeioPag, and the field is cleared after each attempt.
	 */
	private final JTextFieldPad txtVlrMeioPag = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 12,
			DLFechaVendaTEF.CASAS_DEC_FIN);

	private JTextFieldPad txtCodMesa = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 4, 0 );
	
	private JTextFieldFK txtDescMesa = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	
	/**
	 * Discount as an amount. calculaDescontos applies it only when txtPercDescCupom is zero, and
	 * focusLost zeroes the percentage when this field holds a non-zero value.
	 */
	private final JTextFieldPad txtVlrDescCupom = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15,
			DLFechaVendaTEF.CASAS_DEC_FIN);

	/**
	 * Discount as a percentage of bdVlrCupom, applied only while txtVlrDescCupom is zero.
	 */
	private final JTextFieldPad txtPercDescCupom = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15,
			DLFechaVendaTEF.CASAS_DEC_FIN);

	/**
	 * Net sale value. It starts at param[2], and calculaDescontos rewrites it as bdVlrCupom minus
	 * the discount.
	 */
	private final JTextFieldFK txtVlrCupom = new JTextFieldFK(JTextFieldPad.TP_DOUBLE, 15, DLFechaVendaTEF.CASAS_DEC_FIN);

	/**
	 * Paid total shown on screen. It is copied from bVlrPago by calculaValoresFechamento and is
	 * never typed by the user.
	 */
	private final JTextFieldFK txtVlrPago = new JTextFieldFK(JTextFieldPad.TP_DOUBLE, 15, DLFechaVendaTEF.CASAS_DEC_FIN);

	/**
	 * Paid minus net value. It is negative while money is still owed, which keyPressed uses to cap
	 * TEF amounts.
	 */
	private final JTextFieldFK txtVlrTroco = new JTextFieldFK(JTextFieldPad.TP_DOUBLE, 15, DLFechaVendaTEF.CASAS_DEC_FIN);

	private JButton btF2 = new JButton("Dinheiro(F2)");

	private JButton btF3 = new JButton("Cheque(F3)");

	private JButton btF4 = new JButton("Crédito(F4)");

	private JButton btF5 = new JButton("Débito(F5)");
	
	private JButton btF6 = new JButton("PIX(F6)");

	private JButton btF7 = new JButton("Vale Re.(F7)");

	private JButton btF8 = new JButton("Vale Pr.(F8)");

	private JButton btF9 = new JButton("Gratuid.(F9)");

	private JButton btF10 = new JButton("Cr.Loja(F10)");

	private JButton btF11 = new JButton("Vale Al.(F11)");

	private JButton btF12 = new JButton("Outros(F12)");

	private JButton btDesc = new JButton("Desc.(Ct+D)");

	private JButton btComis = new JButton("Comiss.(Ct+C)");

	private JButton btPlPag = new JButton("Pl.Pag.(Ct+P)");
	
	/**
	 * Shown in place of the credit and debit buttons when bPagGenerico is set; in that mode F5
	 * clicks this button instead of btF5.
	 */
	private JButton btTEF = new JButton("TEF (F5)");

	private JButton btExcluir = new JButton( "Excluir" );

	private final Vector<String> vVals = new Vector<String>();

	private final Vector<String> vLabs = new Vector<String>();

	private final JTabbedPanePad tpn = new JTabbedPanePad();

	private final JPanelPad pnVenda = new JPanelPad(400, 300);

	private final JPanelPad pnCompl = new JPanelPad(400, 300);

	private final JPanelPad pinCabInfAdic = new JPanelPad();

	private final ListaCampos lcVendedor = new ListaCampos(this, "VD");

	private final ListaCampos lcPlanoPag = new ListaCampos(this, "PG");
	
	private final ListaCampos lcMesa = new ListaCampos( this, "ME" );
	
	/**
	 * Set when Control is pressed. It is cleared after a D, P, C or B key is handled, so those
	 * letters act as shortcuts only right after Control.
	 */
	private boolean CTRL = false;

	private boolean SHIFT = false;

	/**
	 * Sale code from param[0]. Together with the sale type it keys every VDVENDA and PVMEIOSPAG
	 * statement here.
	 */
	private int iCodVenda = 0;

	/**
	 * Coupon number from param[3]. It is sent with each TEF request and is the prefix of the
	 * file-based request number.
	 */
	private int iNumCupom = 0;

	/**
	 * Register code from param[17]; a zero or negative value is replaced by 1 in the constructor.
	 */
	private int iCodCaixa = 1;

	private boolean trocouCli = false;

	/**
	 * Argument array from the caller. The constructor reads indexes 0 to 4, 6, 7 and 12 to 21, and
	 * montaListaCampos reads index 11; index 5 is the Connection.
	 */
	private Object[] param;

	/**
	 * TEF receipt text for the whole sale. Lines are separated by '#' and receipts by a run of
	 * five <BR> tags. It is filled from saved rows by carregaMeiosPagVenda and from new
	 * interactive transactions, then split and printed by emiteCCDTef.
	 */
	private StringBuilder comprovanteTEF = new StringBuilder();
	
	/**
	 * Becomes true on the first OK that passes validaFechamento. Any later OK takes the error
	 * branch in actionPerformed and closes the dialog.
	 */
	private boolean vendaFechada = false;

	/**
	 * Chooses the simplified sale document over the NFC-e on confirmation. It starts from
	 * Aplicativo.sDocPadEmit, is toggled by Ctrl+B, and is reset to that default after closing.
	 */
	private boolean emiteVendaSimpl = false;

	/**
	 * Gross sale value from param[2]. Discounts change only txtVlrCupom, so every discount
	 * calculation starts again from this figure.
	 */
	private BigDecimal bdVlrCupom = null;

	/**
	 * Maximum discount percentage from SGPREFERE1. getPreferencias leaves it null when the column
	 * is null or its value is 100 or more, and calculaDescontos then uses the uncapped checks.
	 */
	private BigDecimal bPerMaxDesc;

	/**
	 * Payment rows. Columns hold the item code, the form code, the description, the value as text
	 * with a decimal comma, and a hidden institution code.
	 */
	private final Tabela tabMeiosPag = new Tabela();

	/**
	 * Payment form code set by the last method button. Enter passes it to confirmaMeioPag, and
	 * keyPressed uses it to spot TEF methods (3, 4, 5, 13).
	 */
	private int iCodMeioPag = 0;

	/**
	 * Running sum of the payment rows. It is rebuilt by carregaMeiosPagVenda, increased by
	 * confirmaMeioPag and decreased by excluiMeioPagSelecionado.
	 */
	private BigDecimal bVlrPago = new BigDecimal(0);

	/**
	 * Counter appended to the coupon number by getNumSeqSolicitacaoTef; it rises by one for each
	 * file-based TEF request.
	 */
	private int iNumSeqSolicitacao = 0;

	/**
	 * Request and response file paths from AplicativoPDV. They are filled only when
	 * codOperadoraTef is 0.
	 */
	private String sEndArqReq001Tef = null;
	
	private String sEndArqRespStsTef = null;
	
	private String sEndArqResp001Tef = null;

	private String sNomeCli;

	private String sCnpjOuCpfCli;

	private String sEndCli;

	/**
	 * Number of copies emiteCCDTef prints for each TEF receipt. It defaults to 1 when the
	 * preference is null.
	 */
	private Integer iNumViasCCD = 1;
	
	/**
	 * Message set by the receipt printing task. The wait loop in fechaVendaNFCe shows it through
	 * cTef and then clears it.
	 */
	private String txtMensagemOperador = null;
	
	/**
	 * Set by the task in geraCCDTef once emiteCCDTef returns; the wait loop in fechaVendaNFCe ends
	 * when it becomes true.
	 */
	private boolean emitiuComprovante = false;
	
	/**
	 * Date and time taken once at construction and sent with every TEF request and finalization of
	 * this dialog.
	 */
	private Date dataECF;
	
	private Time horaECF;
	
	/**
	 * From param[20]. A value of -1 disables TEF, 0 selects the file exchange, and any other value
	 * selects the interactive session; a value of 2 also calls initSitef on construction.
	 */
	private Integer codOperadoraTef;
	
	/**
	 * Sale value at or above which validaFechamento requires a CPF on the NFC-e. Zero disables the
	 * check.
	 */
	private BigDecimal bVlrCPFCupom = new BigDecimal(0.00);
	
	private JLabelPad lbStatus = new JLabelPad();
	
	private boolean bUsaTefCappta = false;
	
	private boolean bUsaTefSiTef = false;

	private boolean bUsaPixTef = false;
	
	private String sIpSiTef = null;

	private String sCodigoLoja = null;

	private String sNumTerminal = null;

	private String sOperador = null;
	
	/**
	 * Generic TEF mode. It shows one TEF button instead of credit and debit, and sends function 0
	 * instead of a per-card function to the interactive session.
	 */
	private boolean bPagGenerico = false;
	
	/**
	 * Supervisor password from preferences. It is compared with what the operator types when the
	 * interactive session asks for field 500.
	 */
	private String sSenhaSupervisor = "";
	
	/**
	 * TEF helper. It stays null when codOperadoraTef is -1, and the TEF branches in
	 * confirmaMeioPag and fechaVendaNFCe test that same value before using it.
	 */
	private TEFDial cTef = null;
	
	/**
	 * Result of the last NFC-e attempt, including the offline fallback.
	 */
	private boolean bProcessouNFCe = false;

	/**
	 * Whether the NFC-e emitter also prints the DANFe. It is asked before each emission only when
	 * bUsarPergEmiteDANFe is set.
	 */
	boolean bEmiteDANFe = true;

	private String[] sValores = null;

	/**
	 * Kind of document the sale came from (param[13]); getDescontoVinculado compares it with
	 * AplicativoPDV.DAV, DAVOS and PREVENDA, and skips when it is 0.
	 */
	private int iRelacao = 0;

	/**
	 * When set, any non-zero discount requires senhaGerente before calculaDescontos applies it.
	 */
	private boolean bPermGerencia = false;

	private boolean bUsarPergEmiteDANFe = false;
	
	/**
	 * Remembers an accepted manager password, so senhaGerente asks at most once per dialog.
	 */
	private boolean bPermitiuGerencia = false;
	
	/**
	 * Set after PVFECHAVENDASP01 succeeds, so fechamento posts the sale to the register at most
	 * once.
	 */
	private boolean bIncluiuCaixa = false;
	
	private boolean bFechaVenda = false;

	/**
	 * From param[21]; tells validaFechamento whether a CPF was already attached to the sale.
	 */
	private boolean bCPFnaNota = false;
	
	private boolean bInfInst = false;

	/**
	 * Whether the current PIX payment goes through TEF. It defaults to bUsaPixTef and is
	 * overridden by the DLSelTipoPix choice.
	 */
	private boolean bPixTefTransacao = false; 
	
	/**
	 * Whether closing posts the sale value to the cash register, both through PVFECHAVENDASP01 and
	 * through FuncoesVendas.fechamentoCaixa.
	 */
	private final boolean bMovCaixa;
	
	/**
	 * Unpacks the caller's arguments, loads preferences, builds the screen and loads saved
	 * payments. It then preselects cash, so the dialog opens with the amount still owed already in
	 * the value field.
	 */
	public DLFechaVendaTEF(Object[] args, boolean bMovCaixa) {

		setTitulo("Fechamento da Venda");
		setAtribos(600, 580);
		
		this.bMovCaixa = bMovCaixa;
		
		param = args;

		// The casts assume the caller fills each index with the type used here; a missing or
		// wrongly typed entry throws before the dialog is built.
		iCodVenda = (Integer) param[0];
		txtTipoVenda.setVlrString((String) param[1]);
		iNumCupom = (Integer) param[3];
		txtCodPlanoPag.setVlrInteger((Integer) param[4]);
		trocouCli = (Boolean) param[7];
		txtCodVend.setVlrInteger((Integer) param[12]);		
		// A blank commission code falls back to 1, so validaFechamento does not block the sale for
		// a missing commission code.
		if((txtCodVend.getVlrString().length() == 0) || (txtCodVend.getVlrString() == null)){		  
		  txtCodVend.setVlrInteger(1);
		}
		txtCodCli.setVlrString(((String[]) param[6])[0]);
		txtVlrCupom.setVlrBigDecimal((BigDecimal) param[2]);
		bdVlrCupom = (BigDecimal) param[2];
		iRelacao = (Integer) param[13];
		sCnpjOuCpfCli = (String) param[14];
		sNomeCli = (String) param[15];
		sEndCli = (String) param[16];
		iCodCaixa = (Integer) param[17];
		if(iCodCaixa == 0 || iCodCaixa < 0) {
			iCodCaixa = 1;
		}
		txtDtEmitVenda.setVlrString((String)param[18]);
		dataECF = new Date(System.currentTimeMillis());
		horaECF = new Time(System.currentTimeMillis());
		codOperadoraTef = (Integer) param[20];
	  bCPFnaNota = (Boolean) param[21];
		
		// TEF setup depends only on the operator code. With -1 the TEF button is disabled and cTef
		// stays null.
		if(codOperadoraTef == -1) {
			btTEF.setEnabled(false);
		} else {
			cTef = new TEFDial();
			if (codOperadoraTef == 2) {
				cTef.initSitef();
			}
		}
		
		// Only the file exchange needs these paths; the interactive mode gets its connection
		// settings from getPreferencias.
		if (codOperadoraTef == 0) {
			sEndArqReq001Tef = AplicativoPDV.getEndArqReq001Tef();
			sEndArqRespStsTef = AplicativoPDV.getEndArqRespStsTef();
			sEndArqResp001Tef = AplicativoPDV.getEndArqResp001Tef();
		}

		// Must run after codOperadoraTef is set, because bPagGenerico depends on it, and before
		// montaTela, which lays out the buttons from bPagGenerico.
		getPreferencias((Connection)param[5]);
		montaListaCampos();
		montaTela();
		// Comes after montaTela so the lookup lists bound there can load the plan and vendor
		// descriptions. It also copies iCodVenda into txtCodVenda.
		setConexao((Connection)param[5]);

		if (Aplicativo.sDocPadEmit.equals("V")) {
			emiteVendaSimpl = true;

		}

		lcPlanoPag.setPodeCommit(false);

		txtVlrDescCupom.addFocusListener(this);
		txtPercDescCupom.addFocusListener(this);
		lcVendedor.addCarregaListener(this);

		// Loading saved payments before the cash click below lets the suggested amount subtract
		// what was already paid. Example: net 100 with 30 saved gives 70.
		carregaMeiosPagVenda();
		
    // May fill a discount from the linked document and recalculate txtVlrCupom before the first
    // suggestion is made.
    getDescontoVinculado((Connection)param[5]);

		setPrimeiroFoco(txtVlrMeioPag);
		txtVlrMeioPag.setEnabled(true);
		
		// Preselects cash and fills txtVlrMeioPag through the same path as pressing F2.
		btF2.doClick();
		
	}

	/**
	 * Binds the plan, commission and table code fields to read-only lookup lists, so typing a code
	 * fills its description fields.
	 */
	private void montaListaCampos() {

		lcPlanoPag.add(new GuardaCampo(txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", ListaCampos.DB_PK, true));
		lcPlanoPag.add(new GuardaCampo(txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", ListaCampos.DB_SI, false));
		lcPlanoPag.add(new GuardaCampo(txtFormaPag, "FormaPag", "Forma de pagamento", ListaCampos.DB_SI, false));
		lcPlanoPag.add(new GuardaCampo(txtObsPlanoPag, "ObsPlanoPag", "Observação do Plano de pagamento", ListaCampos.DB_SI, false));
		lcPlanoPag.montaSql(false, "PLANOPAG", "FN");
		lcPlanoPag.setReadOnly(true);
		txtCodPlanoPag.setTabelaExterna(lcPlanoPag);
		txtCodPlanoPag.setNomeCampo("CodPlanoPag");
		txtCodPlanoPag.setFK(true);

		lcVendedor.add(new GuardaCampo(txtCodVend, "CodVend", "Cód.Comis.", ListaCampos.DB_PK, false));
		lcVendedor.add(new GuardaCampo(txtNomeVend, "NomeVend", "Nome do Comissionado", ListaCampos.DB_SI, false));
		lcVendedor.montaSql(false, "VENDEDOR", "VD");
		lcVendedor.setReadOnly(true);
		txtCodVend.setTabelaExterna(lcVendedor);
		txtCodVend.setFK(true);
		txtCodVend.setNomeCampo("CodVend");
		// When param[11] is true the commission code cannot be edited.
		txtCodVend.setAtivo(!(Boolean) param[11]);

		lcMesa.add(new GuardaCampo(txtCodMesa, "CodMesa", "Cód.Mesa", ListaCampos.DB_PK, false));
		lcMesa.add(new GuardaCampo(txtDescMesa, "DescMesa", "Descrição da Mesa", ListaCampos.DB_SI, false));
		txtDescMesa.setSize(177,20);
		lcMesa.montaSql(false, "MESA", "VD");
		// Unlike the other two lists, the table list is editable and commits its queries.
		lcMesa.setQueryCommit(true);
		lcMesa.setReadOnly(false);
		lcMesa.setState(0);
		txtCodMesa.setTabelaExterna(lcMesa);
		txtDescMesa.setListaCampos(lcMesa);
		txtCodMesa.setFK(true);
		txtCodMesa.setNomeCampo("CodMesa");
	}

	/**
	 * Lays out the "Fechamento" tab (method buttons, codes, discount, payment grid and totals) and
	 * the additional information tab (notes, table and expected delivery). All adic calls go to
	 * the panel last chosen with setPainel.
	 */
	private void montaTela() {

		c.add(tpn);

		tpn.add("Fechamento", pnVenda);
		
		setPainel(pnVenda);

		// excluiMeioPagSelecionado, atualizaMeioPag and editarInstFinanc read cells by column
		// index, so this column order must not change.
		tabMeiosPag.adicColuna("I");
		tabMeiosPag.adicColuna("F");
		tabMeiosPag.adicColuna("Descrição");
		tabMeiosPag.adicColuna("Valor");
		tabMeiosPag.adicColuna("Inst.financ.");
		tabMeiosPag.setTamColuna(20, 0);
		tabMeiosPag.setTamColuna(30, 1);
		tabMeiosPag.setTamColuna(155, 2);
		tabMeiosPag.setTamColuna(78, 3);
		tabMeiosPag.setTamColuna(78, 4);
		tabMeiosPag.setColunaInvisivel(4);
		tabMeiosPag.setFont(new Font(null, Font.BOLD, 16));

		// In generic mode the top row holds cash, cheque, TEF and PIX with larger fonts; otherwise
		// it holds cash, cheque, credit, debit and PIX.
		if (bPagGenerico) {
			adic(btF2, 7, 3, 150, 40);
			adic(btF3, 160, 3, 140, 40);
			adic(btTEF, 303, 3, 134, 40);
			adic(btF6, 440, 3, 134, 40);
			btF2.setFont(new Font(null, Font.BOLD, 19));
			btF3.setFont(new Font(null, Font.BOLD, 19));
			btTEF.setFont(new Font(null, Font.BOLD, 19));
			btF6.setFont(new Font(null, Font.BOLD, 19));
		} else {
			adic(btF2, 7, 3, 112, 40);
			adic(btF3, 122, 3, 111, 40);
			adic(btF4, 236, 3, 111, 40);
			adic(btF5, 350, 3, 111, 40);
			adic(btF6, 464, 3, 111, 40);
			btF2.setFont(new Font(null, Font.BOLD, 13));
			btF3.setFont(new Font(null, Font.BOLD, 13));
			btF4.setFont(new Font(null, Font.BOLD, 13));
			btF5.setFont(new Font(null, Font.BOLD, 13));
			btF6.setFont(new Font(null, Font.BOLD, 13));
		}
		
		adic(btF11, 7, 43, 112, 30);
		adic(btF7, 122, 43, 111, 30);
		adic(btF8, 236, 43, 111, 30);
		adic(btF9, 350, 43, 111, 30);
		adic(btF10, 464, 43, 111, 30);

		adic(btF12, 7, 73, 112, 30);
		adic(btDesc, 122, 73, 111, 30);
		adic(btComis, 236, 73, 111, 30);
		adic(btPlPag, 350, 73, 111, 30);
		adic(btExcluir, 464, 73, 111, 30);

		adic(new JLabelPad("Cód.Comis."), 7, 110, 80, 15);
		adic(txtCodVend, 7, 125, 80, 30);
		adic(new JLabelPad("Nome do Comissionado"), 90, 110, 180, 15);
		adic(txtNomeVend, 90, 125, 180, 30);

		adic(new JLabelPad("Cód.Pl.pag."), 7, 160, 80, 15);
		adic(txtCodPlanoPag, 7, 175, 80, 30);
		adic(new JLabelPad("Descrição Plano de pagamento"), 90, 160, 180, 15);
		adic(txtDescPlanoPag, 90, 175, 180, 30);

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder(BorderFactory.createEtchedBorder());
		adic(lbLinha, 7, 215, 273, 2);

		adic(new JLabelPad("Valor do Desconto: "), 7, 220, 150, 30);
		adic(txtVlrDescCupom, 160, 220, 110, 30);

		adic(new JLabelPad("Percentual de Desconto: "), 7, 255, 150, 30);
		adic(txtPercDescCupom, 160, 255, 110, 30);

		adic(new JScrollPane(tabMeiosPag), 280, 103, 290, 183);

		JLabelPad lbLinha2 = new JLabelPad();
		lbLinha2.setBorder(BorderFactory.createEtchedBorder());
		adic(lbLinha2, 7, 290, 565, 2);

		adic(txtMeioPag, 7, 300, 315, 50);
		adic(txtVlrMeioPag, 325, 300, 245, 50);

		adic(new JLabelPad("Valor líquido da Venda "), 7, 345, 150, 20);
		adic(txtVlrCupom, 7, 365, 190, 50);

		adic(new JLabelPad("Valor pago "), 200, 345, 150, 20);
		adic(txtVlrPago, 200, 365, 190, 50);

		adic(new JLabelPad("Valor troco "), 393, 345, 150, 20);
		adic(txtVlrTroco, 393, 365, 177, 50);

		lbStatus.setForeground(Color.BLUE);
		lbStatus.setFont(new Font(null, Font.BOLD, 19));
		adic(lbStatus, 7, 415,400,30);
		
		txtCodVend.setFont(new Font(null, Font.BOLD, 19));
		txtNomeVend.setFont(new Font(null, Font.BOLD, 19));
		txtCodPlanoPag.setFont(new Font(null, Font.BOLD, 19));
		txtDescPlanoPag.setFont(new Font(null, Font.BOLD, 19));
		txtVlrDescCupom.setFont(new Font(null, Font.BOLD, 19));
		txtPercDescCupom.setFont(new Font(null, Font.BOLD, 19));
		txtVlrCupom.setFont(new Font(null, Font.BOLD, 34));
		txtVlrPago.setFont(new Font(null, Font.BOLD, 34));
		txtVlrTroco.setFont(new Font(null, Font.BOLD, 34));
		txtVlrMeioPag.setFont(new Font(null, Font.BOLD, 36));
		txtMeioPag.setFont(new Font(null, Font. BOLD, 39));
		txtMeioPag.setHorizontalAlignment( SwingConstants.CENTER );
		
		btF2.setToolTipText("Pagamento em Dinheiro");
		btF3.setToolTipText("Pagamento em Cheque");
		btF4.setToolTipText("Pagamento por Cartão de Crédito");
		btF5.setToolTipText("Pagamento por Cartão de Débito");
		btF6.setToolTipText("Pagamento por PIX");
		btF7.setToolTipText("Pagamento por Vale Refeição");
		btF8.setToolTipText("Pagamento por Vale Presente");
		btF9.setToolTipText("Gratuidade");
		btF10.setToolTipText("Pagamento por Crédito da Loja");
		btF11.setToolTipText("Pagamento por Vale Alimentação");
		btF12.setToolTipText("Pagamento por outras formas");
		btDesc.setToolTipText("Informar desconto");
		btComis.setToolTipText("Informar Comissionado");
		btPlPag.setToolTipText("Informar Plano de pagamento");	

		btF2.addActionListener(this);
		btF3.addActionListener(this);
		btF4.addActionListener(this);
		btF5.addActionListener(this);
		btF6.addActionListener(this);
		btF7.addActionListener(this);
		btF8.addActionListener(this);
		btF9.addActionListener(this);
		btF10.addActionListener(this);
		btF11.addActionListener(this);
		btF12.addActionListener(this);
		btDesc.addActionListener(this);
		btComis.addActionListener(this);
		btPlPag.addActionListener(this);
		btExcluir.addActionListener(this);
		txtVlrMeioPag.addFocusListener(this);
		btTEF.addActionListener(this);
		
		tpn.addTab("Informações adicionais", pinCabInfAdic );
		setPainel( pinCabInfAdic );
		
		adic( new JLabelPad("Informações complementáres de interesse do contribuinte"), 7, 0, 400, 20 );
		adic( spnInfComplIntContrib, 7, 20, 550, 150 );
		adic( new JLabelPad("Observações da Venda"), 7, 170, 400, 20 );
		adic( spnObsVenda, 7, 190, 550, 150 );
	    
		adic(new JLabelPad("Cód.Mesa"), 7, 340, 80, 15);
		adic(txtCodMesa, 7, 360, 80, 30);
		adic(new JLabelPad("Descrição da Mesa"), 90, 340, 180, 15);
		adic(txtDescMesa, 90, 360, 180, 30);
		adic( new JLabelPad( "Dt.Prev.Entrega" ), 273, 340, 100, 15 );
		adic( txtDtPrevEntrega, 273, 360, 100, 30 );
		adic( new JLabelPad( "Hr.Prev.Entrega" ), 376, 340, 100, 15 );
		adic( txtHrPrevEntrega, 376, 360, 100, 30 );
		
		// The expected delivery date starts as today and is saved by gravaVenda.
		txtDtPrevEntrega.setVlrDate( new java.util.Date() );
		
		// A double-click on a payment row opens the financial institution editor for the selected
		// row.
		tabMeiosPag.addMouseListener( new MouseAdapter() {
			
			public void mouseClicked( MouseEvent mevt ) {
				
				if ( mevt.getSource() == tabMeiosPag ) {
					
					if ( mevt.getClickCount() == 2 ) {
						
						bInfInst = true;
						editarInstFinanc();
					}
				}				
			}			
		} );

	}

	/**
	 * Handles OK, the payment method buttons, the shortcut buttons, row deletion and Cancel; any
	 * other source goes to FFDialogo.
	 */
	public void actionPerformed(ActionEvent evt) {

		boolean bRet = false;

		// The vendaFechada flag is set before emission starts, so a second OK while closing cannot
		// start a second emission.
		if ((evt.getSource() == btOK) && (!vendaFechada)) {
			if (validaFechamento()) {
				vendaFechada = true;
				
				if(emiteVendaSimpl) {
					emitirVendaSimpl();
				} else if (!fechaVendaNFCe()) {
					return;
				}
				
				// Undoes any Ctrl+B toggle, restoring the default document type for the next use.
				if (Aplicativo.sDocPadEmit.equals("V")) {
					emiteVendaSimpl = true;
				}
				else {
					emiteVendaSimpl = false;
				}
				// FFDialogo handles the OK after closing has succeeded.
				super.actionPerformed(evt);
			}
		} else if ((evt.getSource() == btOK) && (vendaFechada)) {
			Funcoes.mensagemErro(this, "Ocorreu um erro ao finalizar a Venda.\n" + "Abra a tela de fechamento novamente.");
			dispose();
		} else if (evt.getSource() == btF2 ||
				   evt.getSource() == btF3 ||
				   evt.getSource() == btF4 ||
				   evt.getSource() == btF5 || 
				   evt.getSource() == btF6 || 
				   evt.getSource() == btF7 ||
				   evt.getSource() == btF8 || 
				   evt.getSource() == btF9 || 
				   evt.getSource() == btF10 ||
				   evt.getSource() == btF11 ||
				   evt.getSource() == btF12 ||
		       evt.getSource() == btTEF) {

			// Each button sets the label and a payment form code. Later steps use the code, for
			// example 3, 4, 5 and 13 for the TEF checks and 1 for cash.
			if (evt.getSource() == btF2) {
				txtMeioPag.setVlrString("DINHEIRO");
				iCodMeioPag = 1;
			}
			else if (evt.getSource() == btF3) {
				txtMeioPag.setVlrString("CHEQUE");
				iCodMeioPag = 2;
			}
			else if (evt.getSource() == btF4) {
				txtMeioPag.setVlrString("CRÉDITO");
				iCodMeioPag = 3;
			}
			else if (evt.getSource() == btF5) {
				txtMeioPag.setVlrString("DÉBITO");
				iCodMeioPag = 4;
			} 
			else if (evt.getSource() == btTEF) {
				
			  txtMeioPag.setVlrString("TEF");
				iCodMeioPag = 5;

			} 
			else if (evt.getSource() == btF6) {
				
				// Starts from the preference; the dialog below is shown only when PIX over TEF is
				// enabled and a TEF operator exists.
				bPixTefTransacao = bUsaPixTef;

				if (bUsaPixTef && codOperadoraTef != -1) {
					DLSelTipoPix dlPix = new DLSelTipoPix(this);
					dlPix.setVisible(true);
					int sel = dlPix.getSelecao();
					// A selection of 0 abandons the PIX choice and leaves the previous method in
					// place; 1 sends it through TEF, and anything else records it directly.
					if (sel == 0) {
						return;
					}
					else if (sel == 1) {
						bPixTefTransacao = true;
					}
					else {
						bPixTefTransacao = false;
					}
				}

				txtMeioPag.setVlrString("PIX");
				iCodMeioPag = 13;
				// Looks up the PIX payment plan so the sale is saved with it.
				selecionaPlanoPagPix();
			}
			else if (evt.getSource() == btF7) {
				txtMeioPag.setVlrString("VALE REFEIÇÃO");
				iCodMeioPag = 8;
			}
			else if (evt.getSource() == btF8) {
				txtMeioPag.setVlrString("VALE PRESENTE");
				iCodMeioPag = 9;
			}
			else if (evt.getSource() == btF9) {
				// Gratuity also asks who the customer is, opens the plan lookup and edits the
				// contributor notes before the value is typed.
				txtMeioPag.setVlrString("GRATUIDADE");
				iCodMeioPag = 14;
				definirCliente();
				txtCodPlanoPag.mostraDLF2FK();
				mostraInfContrib();
			}
			else if (evt.getSource() == btF10) {

				// Customer code 1 is the generic consumer. Store credit needs a registered
				// customer, so the dialog closes instead of accepting the method.
				if (txtCodCli.getVlrInteger() == 1) {
					Funcoes.mensagemErro(this, "Essa Forma de pagamento precisa de um Cliente Cadastrado!!!\n" + "Está sendo usado o um Cliente Consumidor.");
					this.dispose();
					return;
				}
				
				txtMeioPag.setVlrString("CRÉDITO LOJA");
				iCodMeioPag = 6;
				txtCodPlanoPag.mostraDLF2FK();
			}
			else if (evt.getSource() == btF11) {
				txtMeioPag.setVlrString("VALE ALIMENTAÇÃO");
				iCodMeioPag = 7;
			}
			else if (evt.getSource() == btF12) {

				// For other methods the same customer check only warns and then continues.
				if (txtCodCli.getVlrInteger() == 1) {
					Funcoes.mensagemInforma(this, "Provavelmente essa Forma de pagamento precisa de um Cliente Cadastrado!!!\n"
							+ "Está sendo usado o um Cliente Consumidor.");
				}
				txtMeioPag.setVlrString("OUTROS");
				iCodMeioPag = 12;
				txtCodPlanoPag.mostraDLF2FK();
			} 
			
			// Suggests whatever is still owed. Example: net 150 and paid 100 give 50; when paid
			// reaches or passes net, the suggestion becomes 0.
			BigDecimal bVlrSugeridoMeioPag = txtVlrCupom.getVlrBigDecimal().subtract((txtVlrPago.getVlrDouble() == 0.00 ? new BigDecimal(0) : txtVlrPago.getVlrBigDecimal()));
			
			if(bVlrSugeridoMeioPag.doubleValue() <= 0) {
				bVlrSugeridoMeioPag = new BigDecimal(0);
			}
			txtVlrMeioPag.setVlrBigDecimal(bVlrSugeridoMeioPag);
			txtVlrMeioPag.requestFocus();
			txtVlrMeioPag.grabFocus();

		} else if (evt.getSource() == btDesc) {

			txtVlrDescCupom.requestFocus();

		} else if (evt.getSource() == btComis) {

			txtCodVend.mostraDLF2FK();

		} else if (evt.getSource() == btPlPag) {

			txtCodPlanoPag.mostraDLF2FK();
		} else if ( evt.getSource() == btExcluir ) {
			
			// Deletion needs a selected row and a confirmation; excluiMeioPagSelecionado updates
			// the grid, the database and the totals.
			if(tabMeiosPag.getLinhaSel() > -1) {
				if (Funcoes.mensagemConfirma(null, "Tem certeza que deseja excluir o Meio de pagamento selecionado?" ) == JOptionPane.OK_OPTION) {
					excluiMeioPagSelecionado();
				}
			}
		} else if (evt.getSource() == btCancel) {

			// On cancel, saved payment rows are offered for deletion only when rows exist and the
			// sale's NFe status is not "N".
			if ((tabMeiosPag.getNumLinhas() > 0) && !FuncoesVendas.getStatusNFe(con, iCodVenda).equals("N")) {
				if(Funcoes.mensagemConfirma(null, "Deseja excluir os Meio de pagamento?") == JOptionPane.OK_OPTION ) {
					deletarMeioPagtoVenda(con);	
				}
			}
			dispose();

		} else
			super.actionPerformed(evt);
	}

	/**
	 * Edits the contributor notes of the sale in a TObservacao window. It loads the stored text,
	 * or the plan's observation when the stored text is null or no row exists, and writes it back
	 * only when the window is confirmed.
	 */
	public void mostraInfContrib() {

		// txtCodVenda is filled by setConexao; a zero code stops here before any query.
		if ( txtCodVenda.getVlrInteger().intValue() == 0 ) {
			Funcoes.mensagemInforma( this, "Venda não selecionada!" );
			return;
		}
		TObservacao obs = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQLselect = null;
		String sSQLupdate = null;
		try {
			sSQLselect = "SELECT INFCOMPLINTCONTRIB FROM VDVENDA WHERE CODVENDA=? AND TIPOVENDA='V' AND CODFILIAL=? AND CODEMP=? ";
			sSQLupdate = "UPDATE VDVENDA SET INFCOMPLINTCONTRIB=? WHERE CODVENDA=? AND TIPOVENDA='V' AND CODFILIAL=? AND CODEMP=? ";
			ps = con.prepareStatement( sSQLselect );
			ps.setInt( 1, txtCodVenda.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			rs = ps.executeQuery();
			
			if ( rs.next() ) {
				obs = new TObservacao( "Informações compl.interesse do contribuinte", rs.getString( 1 ) != null ? rs.getString( 1 ) : txtObsPlanoPag.getVlrString() );
			} else {
				obs = new TObservacao( "Informações compl.interesse do contribuinte", txtObsPlanoPag.getVlrString() );
			}
			
			txaInfComplIntContrib.setVlrString( obs.getTexto() );
			rs.close();
			ps.close();
			
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar as Informações compl.interesse do contribuinte!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		// The window opens only if the load succeeded; after a SQLException obs stays null and
		// nothing is shown or saved.
		if ( obs != null ) {
			obs.setVisible( true );
			if ( obs.OK ) {
				try {
					ps = con.prepareStatement( sSQLupdate );
					txaInfComplIntContrib.setVlrString( obs.getTexto() );
					ps.setString( 1, obs.getTexto() );
					ps.setInt( 2, txtCodVenda.getVlrInteger() );
					ps.setInt( 3, ListaCampos.getMasterFilial( "VDVENDA" ) );
					ps.setInt( 4, Aplicativo.iCodEmp );
					ps.executeUpdate();
					ps.close();
					if ( !con.getAutoCommit() )
						con.commit();
				} catch ( SQLException err ) {
					Funcoes.mensagemErro( this, "Erro ao inserir as Informações compl.interesse do contribuinte!\n" + err.getMessage(), true, con, err );
				}
			}
			obs.dispose();
		}
		ps = null;
		rs = null;
		sSQLselect = null;
		sSQLupdate = null;
	}	

	/**
	 * Closing path for the NFC-e document. fechamento records the sale, finalizaVenda stores the
	 * discount, emitirNFCe issues the note, and then, when TEF is configured, the TEF receipts are
	 * printed. The result reflects fechamento only; a failed NFC-e still returns true.
	 */
	private synchronized boolean fechaVendaNFCe() {
		state("Aguarde...");
		Funcoes.TimerTela();
		boolean fechavenda = false;
		lcVendedor.carregaDados();
		if(fechamento()) {
			fechavenda = true;
			finalizaVenda();	
			emitirNFCe();
			if (codOperadoraTef != -1) {
				geraCCDTef();
				
				// aguarda a impressão do comprovante TEF
				while (true) {
					if(emitiuComprovante) {
						return fechavenda;
					}
					// Messages set by the printing task are shown here with a 3000 argument, while
					// the loop polls every 10 between checks.
					if (txtMensagemOperador != null) {
						cTef.mensagemOperador(3000, txtMensagemOperador);
						txtMensagemOperador = null;
					}
					cTef.sleep(10);
				}		
			}
		}
		return fechavenda;
	}

	/**
	 * Blocks confirmation on a missing commission or plan code, an underpaid sale, or a missing
	 * CPF above the threshold. Example: threshold 200, net 250 and no CPF on the sale are refused.
	 */
	private boolean validaFechamento() {

		if (txtCodVend.getVlrInteger() == 0) {
			Funcoes.mensagemInforma(this, "Digite o código do Comissionado!");
			txtCodVend.requestFocus();

			return false;
		}

		if (txtCodPlanoPag.getVlrInteger() == 0) {
			Funcoes.mensagemInforma(this, "Digite o código da Forma de pagamento!");
			txtCodPlanoPag.requestFocus();

			return false;
		}

		if (txtVlrPago.getVlrDouble() < txtVlrCupom.getVlrDouble()) {
			Funcoes.mensagemInforma(this, "O valor pago está abaixo do valor líquido da Venda!");

			return false;
		}

		if (bVlrCPFCupom.doubleValue() > 0 &&
				txtVlrCupom.getVlrDouble() >= bVlrCPFCupom.doubleValue() &&
				!bCPFnaNota) {
			Funcoes.mensagemInforma(this, "É necessário colocar o CPF na NFC-e para esse valor!\nPara inserir o CPF, saia dessa tela e tecle F9 ou clique no icone Cliente.");
			return false;
		}
		return true;
	}

	/**
	 * Saves the sale header, then posts the sale value to the register through PVFECHAVENDASP01
	 * unless that was already done or bMovCaixa is off. It returns false if either step fails.
	 */
	private boolean fechamento() {

		if(!gravaVenda()) {
			return false;
		}	
		
		if(!bIncluiuCaixa && bMovCaixa) {
			String sSQL = "EXECUTE PROCEDURE PVFECHAVENDASP01(?,?,?,?,?,?,?,?)";
			
			try {
				PreparedStatement ps = con.prepareStatement(sSQL);
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, ListaCampos.getMasterFilial("PVMOVCAIXA"));
				ps.setObject(3, txtVlrCupom.getVlrBigDecimal());
				ps.setInt(4, iCodCaixa);
				ps.setDate(5, Funcoes.dateToSQLDate(new java.util.Date()));
				ps.setString(6, Aplicativo.strUsuario);
				ps.setString(7, txtTipoVenda.getVlrString());
				ps.setInt(8, txtCodVenda.getVlrInteger());
				ps.execute();

				ps.close();

				// Commits only when the connection is not in auto-commit mode; the same pattern
				// follows most writes here.
				if (!con.getAutoCommit()) {
					con.commit();
				}
				bIncluiuCaixa = true;
				return true;
			} 
			catch (Exception err) {
				Funcoes.mensagemErro(this, "Erro ao executar fechamento da Venda no Caixa!\n" + err.getMessage(), true, con, err);
				err.printStackTrace();
				return false;
			}
		} else {
			return true;
		}
		
	}

	/**
	 * Writes the closing data into the VDVENDA row with STATUSVENDA set to 'V2'. The twenty
	 * placeholders are bound strictly in order by iInd, so a new column needs its bind in the
	 * matching position.
	 */
	private boolean gravaVenda() {
		StringBuilder sSQL = new StringBuilder();		

		sSQL.append("UPDATE VDVENDA SET ");
		sSQL.append("BLOQVENDA='N', STATUSVENDA='V2', CODVEND=?, CODEMPVD=?, CODFILIALVD=?, CODCLCOMIS=?, CODEMPCM=?, "); 
		sSQL.append("CODFILIALCM=?, CODPLANOPAG=?, CODEMPPG=?, CODFILIALPG=?, IMPNOTAVENDA='S', INFCOMPLINTCONTRIB=?, ");
		sSQL.append("OBSVENDA=?, CODEMPME=?, CODFILIALME=?, CODMESA=?, DTPREVENTREGA=?, HRPREVENTREGA=? ");
		sSQL.append("WHERE CODVENDA=? AND TIPOVENDA=? AND CODFILIAL=? AND CODEMP=? ");
		
		try {
			int iInd = 1;
			PreparedStatement ps = con.prepareStatement(sSQL.toString());		
			ps.setInt(iInd++, txtCodVend.getVlrInteger());
			ps.setInt(iInd++, lcVendedor.getCodEmp());
			ps.setInt(iInd++, lcVendedor.getCodFilial());
			// The three commission columns are written as NULL on every save.
			ps.setNull(iInd++, Types.INTEGER);
			ps.setNull(iInd++, Types.INTEGER);
			ps.setNull(iInd++, Types.INTEGER);
			ps.setInt(iInd++, txtCodPlanoPag.getVlrInteger());
			ps.setInt(iInd++, lcPlanoPag.getCodEmp());
			ps.setInt(iInd++, lcPlanoPag.getCodFilial());
			ps.setString( iInd++, txaInfComplIntContrib.getVlrString() );
			ps.setString( iInd++, txaObsVenda.getVlrString() );
			// A table code of zero or less stores NULL for all three table columns, so no partial
			// reference is written.
			if ( txtCodMesa.getVlrInteger().intValue() > 0 ) {
				ps.setInt( iInd++, lcMesa.getCodEmp() );
				ps.setInt( iInd++, lcMesa.getCodFilial() );
				ps.setInt( iInd++, txtCodMesa.getVlrInteger() );
			} else {
				ps.setNull( iInd++, Types.INTEGER );
				ps.setNull( iInd++, Types.INTEGER );
				ps.setNull( iInd++, Types.INTEGER );
			}
			ps.setDate( iInd++, Funcoes.dateToSQLDate( txtDtPrevEntrega.getVlrDate() ) );
			// An empty time field stores NULL; otherwise the text is converted by
			// Funcoes.strTimeTosqlTime.
			if ( txtHrPrevEntrega.getVlrString().length() > 0 ) {
				ps.setTime( iInd++, Funcoes.strTimeTosqlTime( txtHrPrevEntrega.getVlrString() ) );
			} else {
				ps.setNull( iInd++, Types.TIME );
			}
			ps.setInt(iInd++, iCodVenda);
			ps.setString(iInd++, txtTipoVenda.getVlrString());
			ps.setInt(iInd++, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setInt(iInd++, Aplicativo.iCodEmp);

			ps.executeUpdate();
			ps.close();

			if (!con.getAutoCommit()) {
				con.commit();
			}
			return true;
		} 
		catch (SQLException err) {
			Funcoes.mensagemErro(null, "Erro ao gravar a Venda!\n" + "Verifique se o código sequencial do contas a receber(CR) está correto.\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
			
			Logger.gravaLogTxt("", Aplicativo.strUsuario, Logger.LGEB_BD, "Erro ao gravar a Venda: " + err.getMessage());
		
			return false;
		}
		
	}

	/**
	 * Saves the header again through gravaVenda, ignoring its result, then stores the discount
	 * amount and moves STATUSVENDA to 'V3'.
	 */
	private boolean finalizaVenda() {
		gravaVenda();

		BigDecimal bdVlrDescCupom = null;
		// A percentage takes priority over the amount field. Example: gross 200 and 10 percent
		// give 200 × 10 = 2000, divided by 100 through a double to 20.
		if (txtPercDescCupom.getVlrDouble() > 0) {
			bdVlrDescCupom = bdVlrCupom.multiply(txtPercDescCupom.getVlrBigDecimal());
			bdVlrDescCupom = new BigDecimal(bdVlrDescCupom.doubleValue() / 100);
		} 
		else {
			bdVlrDescCupom = txtVlrDescCupom.getVlrBigDecimal();
		}
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE VDVENDA ");
		sql.append("SET STATUSVENDA='V3', VLRDESCVENDA = ? ");
		sql.append("WHERE CODVENDA=? AND TIPOVENDA=? AND CODFILIAL=? AND CODEMP=?");
		try {
			PreparedStatement ps = con.prepareStatement(sql.toString());
			ps.setBigDecimal(1, bdVlrDescCupom);
			ps.setInt(2, iCodVenda);
			ps.setString(3, txtTipoVenda.getVlrString());
			ps.setInt(4, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setInt(5, Aplicativo.iCodEmp);
			ps.executeUpdate();

			ps.close();

			if (!con.getAutoCommit()) {
				con.commit();
			}
			return true;
		} 
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro(null, "Não foi possível finalizar a Venda!\n" + err.getMessage(), true, con, err);
			return false;
		}
	}

	/**
	 * Settles change. A positive change is subtracted from the first PVMEIOSPAG row ordered by
	 * form and item code; with no change and bMovCaixa set, PVSANGRIASP is called with the change
	 * value instead.
	 */
	private boolean gravaTroco() {
		if (txtVlrTroco.floatValue() > 0) {
			StringBuilder sql = new StringBuilder();
			try {
				sql.delete(0, sql.length());
				sql.append("SELECT FIRST 1 CODFORMAPAG, CODITFORMAPAG ");
				sql.append("FROM PVMEIOSPAG ");
				sql.append("WHERE CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA = ? AND CODVENDA = ? ");
				sql.append("ORDER BY CODFORMAPAG, CODITFORMAPAG ");
				
				PreparedStatement ps = con.prepareStatement(sql.toString());
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, ListaCampos.getMasterFilial("VDVENDA"));
				ps.setString(3, txtTipoVenda.getVlrString());
				ps.setInt(4, iCodVenda);
				ResultSet rs = ps.executeQuery();
				// With no payment rows nothing is updated, and the method still reaches the false
				// return below.
				if (rs.next()) {
					
					int iCodFormaPag = rs.getInt(1);
					int iCodItFormaPag = rs.getInt(2);
					
					sql.delete(0, sql.length());
					sql.append("UPDATE PVMEIOSPAG SET ");
					sql.append("VLRACUM = VLRACUM - ? ");
					sql.append("WHERE CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA = ? AND CODVENDA = ? ");
					sql.append("AND CODFORMAPAG = ? AND CODITFORMAPAG = ? ");
					
					PreparedStatement ps2 = con.prepareStatement(sql.toString());
					ps2.setBigDecimal(1, txtVlrTroco.getVlrBigDecimal());
					ps2.setInt(2, Aplicativo.iCodEmp);
					ps2.setInt(3, ListaCampos.getMasterFilial("VDVENDA"));
					ps2.setString(4, txtTipoVenda.getVlrString());
					ps2.setInt(5, iCodVenda);
					ps2.setInt(6, iCodFormaPag);
					ps2.setInt(7, iCodItFormaPag);
					ps2.execute();
					ps2.close();
				}
				rs.close();
				ps.close();
				
				return false;
			} 
			catch (SQLException err) {
				err.printStackTrace();
				Funcoes.mensagemErro(this, "Erro ao executar o troco!\n" + err.getMessage(), true, con, err);
				return false;
			}
		} 
		else if (bMovCaixa) {
			StringBuilder sql = new StringBuilder();
			sql.append("EXECUTE PROCEDURE PVSANGRIASP(?,?,?,?,?,?)");

			try {
				PreparedStatement ps = con.prepareStatement(sql.toString());
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, ListaCampos.getMasterFilial("PVMOVCAIXA"));
				ps.setBigDecimal(3, txtVlrTroco.getVlrBigDecimal());
				ps.setInt(4, iCodCaixa);
				ps.setDate(5, Funcoes.dateToSQLDate(new java.util.Date()));
				ps.setString(6, Aplicativo.strUsuario);
				ps.execute();

				ps.close();

				if (!con.getAutoCommit()) {
					con.commit();
				}
			} 
			catch (SQLException err) {
				err.printStackTrace();
				Funcoes.mensagemErro(this, "Erro ao executar o troco!\n" + err.getMessage(), true, con, err);
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true without doing anything else.
	 */
	private boolean tef() {
		
		boolean btef = true;
		
		return btef;
	}

	/**
	 * Refreshes the paid and change fields from bVlrPago. After the first payment the discount
	 * fields lock, except for the "sysdba" user or when Aplicativo.bPermicoesGeren is set.
	 * Example: paid 120 and net 100 give change 20.
	 */
	private void calculaValoresFechamento() {
		
		txtVlrPago.setVlrBigDecimal(bVlrPago);
		txtVlrTroco.setVlrBigDecimal(txtVlrPago.getVlrBigDecimal().subtract(txtVlrCupom.getVlrBigDecimal()));

		if (txtVlrPago.getVlrDouble() > 0) {

		  if (!Aplicativo.strUsuario.equals("sysdba") && !Aplicativo.bPermicoesGeren) {
				txtPercDescCupom.setAtivo(false);
				txtVlrDescCupom.setAtivo(false);
			}	
		} 
		else {
			// With nothing paid, the discount fields can be edited again.
			txtPercDescCupom.setAtivo(true);
			txtVlrDescCupom.setAtivo(true);
		}
	}

	/**
	 * Validates the discount fields and recomputes txtVlrCupom from bdVlrCupom. Every rejection
	 * restores the gross value, zeroes the offending field, focuses it and returns. The range
	 * checks are skipped when Aplicativo.bPDVImportDocto is set.
	 */
	private void calculaDescontos() {
		
		// When manager permission is required, a refused password clears both discount fields
		// before any check runs.
		if ((txtVlrDescCupom.getVlrDouble() > 0 || txtPercDescCupom.getVlrDouble() > 0) && bPermGerencia) {
			if (!senhaGerente(getParansPass())) {
				txtVlrDescCupom.setVlrString("");
				txtPercDescCupom.setVlrString("");
				return;
			}
		}
      
		if (bPerMaxDesc != null) {
			if(!Aplicativo.bPDVImportDocto) {
				if (txtPercDescCupom.getVlrDouble() > bPerMaxDesc.doubleValue()) {
					Funcoes.mensagemErro(null, "Percentual de desconto não permitido!");
					txtVlrCupom.setVlrBigDecimal(bdVlrCupom);
					txtPercDescCupom.setVlrBigDecimal(new BigDecimal(0));
					txtPercDescCupom.requestFocus();
					return;
				}
			}
			// Cap as an amount. Example: cap 15 and gross 200 give 3000 / 100 = 30, so an amount
			// of 31 is refused.
			BigDecimal bdVlrMaxDescCupom = bPerMaxDesc.multiply(bdVlrCupom).divide(new BigDecimal(100)); 
			if(!Aplicativo.bPDVImportDocto) {
				if (txtVlrDescCupom.getVlrDouble() > bdVlrMaxDescCupom.doubleValue()) {
					Funcoes.mensagemErro(null, "Valor de desconto não permitido!");
					txtVlrCupom.setVlrBigDecimal(bdVlrCupom);
					txtVlrDescCupom.setVlrBigDecimal(new BigDecimal(0));
					txtVlrDescCupom.requestFocus();
					return;
				}
			}
		}

		if(!Aplicativo.bPDVImportDocto) {
			// Without a cap the amount must stay from 0 up to below the gross value, and the
			// percentage from 0 up to below 100.
			if (bPerMaxDesc == null && (txtVlrDescCupom.getVlrDouble() >= bdVlrCupom.doubleValue() || txtVlrDescCupom.getVlrDouble() < 0)) {
				Funcoes.mensagemErro(null, "Valor de desconto não permitido!");
				txtVlrCupom.setVlrBigDecimal(bdVlrCupom);
				txtVlrDescCupom.setVlrBigDecimal(new BigDecimal(0));
				txtVlrDescCupom.requestFocus();
				return;
			}
	
			if (bPerMaxDesc == null && (txtPercDescCupom.getVlrDouble() >= 100 || txtPercDescCupom.getVlrDouble() < 0)) {
				Funcoes.mensagemErro(null, "Percentual de desconto não permitido!");
				txtVlrCupom.setVlrBigDecimal(bdVlrCupom);
				txtPercDescCupom.setVlrBigDecimal(new BigDecimal(0));
				txtPercDescCupom.requestFocus();
				return;
			}
		}
		// The discount is applied only when exactly one field is non-zero. Example: gross 200 and
		// 10 percent give 200 − 20 = 180; with both fields set, txtVlrCupom is left unchanged.
		if (txtVlrDescCupom.getVlrDouble() > 0 && txtPercDescCupom.getVlrDouble() == 0){
			txtVlrCupom.setVlrBigDecimal(bdVlrCupom.subtract(txtVlrDescCupom.getVlrBigDecimal()));
		} 
		else if (txtVlrDescCupom.getVlrDouble() == 0 && txtPercDescCupom.getVlrDouble() > 0) {
			BigDecimal bdVlrDescCupom = txtPercDescCupom.getVlrBigDecimal().multiply(bdVlrCupom);
			bdVlrDescCupom = bdVlrDescCupom.divide(new BigDecimal(100));
			txtVlrCupom.setVlrBigDecimal(bdVlrCupom.subtract(bdVlrDescCupom));
		}
	}

	/**
	 * Inserts one plain payment row into PVMEIOSPAG with today's date as DATAREF. A null or zero
	 * value returns false without touching the database, and a null item code is stored as NULL.
	 */
	public boolean insereMeioPag(Integer iCodFormaPag, Integer iCodItFormaPag, BigDecimal bdVlrAcum) {

		if ((bdVlrAcum == null) || (bdVlrAcum.doubleValue() == 0)) {
			return false;

		} else {
			StringBuffer sSQL = new StringBuffer();
			try {

				sSQL.delete(0, sSQL.length());
				sSQL.append("INSERT INTO PVMEIOSPAG (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPFP, CODFILIALFP, ");
				sSQL.append("CODFORMAPAG, CODITFORMAPAG, CODEMPCX, CODFILIALCX, CODCAIXA, VLRACUM, DATAREF ) ");
				sSQL.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				int ind = 1;
				PreparedStatement ps = con.prepareStatement(sSQL.toString());
				ps.setInt(ind++, Aplicativo.iCodEmp);
				ps.setInt(ind++, ListaCampos.getMasterFilial("VDVENDA"));
				ps.setString(ind++, txtTipoVenda.getVlrString());
				ps.setInt(ind++, iCodVenda);
				ps.setInt(ind++, Aplicativo.iCodEmp);
				ps.setInt(ind++, ListaCampos.getMasterFilial("FNFORMAPAG"));
				ps.setInt(ind++, iCodFormaPag);
				if(iCodItFormaPag == null) {
					ps.setNull(ind++, Types.INTEGER);
				} 
				else {
					ps.setInt(ind++, iCodItFormaPag);
				}
				ps.setInt(ind++, Aplicativo.iCodEmp);
				ps.setInt(ind++, ListaCampos.getMasterFilial("PVCAIXA"));
				ps.setInt(ind++, iCodCaixa);
				ps.setBigDecimal(ind++, bdVlrAcum);
				ps.setDate(ind++, new Date(System.currentTimeMillis()));
				ps.execute();

				ps.close();

				return true;
			} 
			catch (SQLException err) {
				err.printStackTrace();
				Funcoes.mensagemErro(this, "Erro ao tentar inserir Formas de pagamento. " + err.toString(), true, con, err);
				return false;
			} 
			catch (Exception err) {
				err.printStackTrace();
				Funcoes.mensagemErro(this, "Erro ao tentar inserir Formas de pagamento! " + err.toString(), true, con, err);
				return false;
			}
		}
	}

	/**
	 * Records one payment of bVlrFormaPag. Card, generic TEF and PIX-over-TEF payments go through
	 * TEF when an operator is configured, either by file exchange (operator 0) or by an
	 * interactive session task; other payments are inserted directly. It returns false and clears
	 * the value field when nothing was recorded.
	 */
	private boolean confirmaMeioPag(int iCodFormaPag, String sDescFormaPag, BigDecimal bVlrFormaPag) {

		// Zero or negative amounts are dropped without a message.
		if (bVlrFormaPag.doubleValue() <= 0) {
			txtVlrMeioPag.setVlrString("");
			
			return false;
		}

		// Once paid reaches the net value, further payments are refused.
		if (txtVlrPago.getVlrDouble() >= txtVlrCupom.getVlrDouble()) {
			txtVlrMeioPag.setVlrString("");
			
			return false;
		}
		
		try {
			
			// transações TEF (cartão, TEF genérico e PIX via TEF)
			if (codOperadoraTef != -1 &&
				 (iCodFormaPag == 5	 || iCodFormaPag == 4  || iCodFormaPag == 3 || (iCodFormaPag == 13 && bPixTefTransacao ))) {
			
				String sStatus = null;
					
				// File exchange: write a request file, wait for the status file, then read the
				// response file; the cTef calls block in turn.
				if (codOperadoraTef == 0) {
					
					// Removes leftover response files so an earlier transaction's answer cannot be
					// read as this one's.
					cTef.excluiArquivo(sEndArqRespStsTef);
					cTef.excluiArquivo(sEndArqResp001Tef);
					
					// Each request gets a new number; the same number is passed to the
					// confirmations that follow.
					Integer iNumSolicitacao = getNumSeqSolicitacaoTef(true);
					
					if (cTef.vendaPadraoTEFCartao(codOperadoraTef, sEndArqReq001Tef, iNumSolicitacao, iNumCupom,  bVlrFormaPag, Funcoes.sqlDateToStrDate(dataECF), Funcoes.sqlTimeToStrTime(horaECF))) {
						// No status answer means TEF is not running; the request file is deleted
						// so it is not processed later.
						if (!cTef.confirmaSolicitacaoTEF(sEndArqRespStsTef, iNumSolicitacao, 7)) {
							Funcoes.mensagemInforma(this, "TEF não está ativo!");
							cTef.excluiArquivo(sEndArqReq001Tef);
							txtVlrMeioPag.setVlrString("");
							
							return false;
						}
						else {
							cTef.excluiArquivo(sEndArqRespStsTef);
							
							if (cTef.confirmaSolicitacaoTEF(sEndArqResp001Tef, iNumSolicitacao, 500)) {

								// The value read into sStatus must be "0" for the transaction to
								// be accepted; any other value abandons the payment.
								sStatus = cTef.getInfoCampo(sEndArqResp001Tef, "009-000");

								if (!sStatus.trim().equals("0")) {

									String sTextoEspOperador = cTef.getInfoCampo(sEndArqResp001Tef, "030-000").equals("")  ? null : cTef.getInfoCampo(sEndArqResp001Tef, "030-000");

									if (sTextoEspOperador != null) {

										// The operator text is shown here only when the response
										// reports no receipt lines.
										Integer iNumLinhasComprovante = cTef.getInfoCampo(sEndArqResp001Tef, "028-000").equals("") ? 0 : 
											                                Integer.parseInt(cTef.getInfoCampo(sEndArqResp001Tef, "028-000"));

										if (iNumLinhasComprovante == 0) {
											Funcoes.mensagemInforma(this, sTextoEspOperador);
										}
									}
									
									txtVlrMeioPag.setVlrString("");
									return false;
								} 
								
								String sNomeRede = cTef.getInfoCampo(sEndArqResp001Tef, "010-000").equals("") ? null : cTef.getInfoCampo(sEndArqResp001Tef, "010-000"); 
								String sNumTransNSU = cTef.getInfoCampo(sEndArqResp001Tef, "012-000").equals("") ? null : cTef.getInfoCampo(sEndArqResp001Tef, "012-000");
								String sFinalizacao = cTef.getInfoCampo(sEndArqResp001Tef, "027-000").equals("") ? null : cTef.getInfoCampo(sEndArqResp001Tef, "027-000");

								// The item number is taken before lancaMeioPagTEF, so the grid row
								// and the database row share the same key.
								Integer iCodItFormaPag = novoCodItFormaPag(iCodFormaPag);
								// Saves the response file contents as a payment row; if that
								// fails, nothing is added to the totals and no confirmation is
								// sent.
								boolean inseriuNoBanco = AplicativoPDV.lancaMeioPagTEF(codOperadoraTef, txtTipoVenda.getVlrString(), iCodVenda, 
										                                                   iCodFormaPag, iCodItFormaPag, sEndArqResp001Tef, 
										                                                   con, cTef, false, iCodCaixa);
								if (!inseriuNoBanco){
									txtVlrMeioPag.setVlrString("");
									return false;
								}								
								else {
									bVlrPago = bVlrPago.add(bVlrFormaPag);

									tabMeiosPag.adicLinha(new Object[]{ iCodItFormaPag, iCodFormaPag, sDescFormaPag, bVlrFormaPag. 
											                                setScale(2, RoundingMode.HALF_UP).toString().replace(".", ","), 0 });
									calculaValoresFechamento();
								}
								
								// The transaction is confirmed only after the row exists in the
								// database, using the rede, NSU and finalization values read from
								// the response.
								cTef.confirmacaoPadraoVendaTEFCartao(codOperadoraTef, 
										                                 sEndArqReq001Tef, 
										                                 iNumSolicitacao, 
										                                 iNumCupom, 
										                                 sNomeRede, 
										                                 sNumTransNSU, 
										                                 sFinalizacao);
								
								// Records the "CNF" header on the row and leaves IMPCCD as "N" so
								// emiteCCDTef can print it later.
								setHeaderImpMeioPag(iCodFormaPag, iCodItFormaPag, "CNF", false);
								
								// The values are compared as doubles; when the TEF payment covers
								// the sale exactly, closing starts at once.
								if (txtVlrPago.getVlrBigDecimal().doubleValue() == txtVlrCupom.getVlrBigDecimal().doubleValue()) {
									btOK.doClick();
								}
							} 
						}
						
						txtVlrMeioPag.setVlrString("");
						
						return true;
					} 
					else {
						txtVlrMeioPag.setVlrString("");
						
						return false;
					}
					
				}
				else {
					
					// Interactive mode. The ProcessoSec is given a status-refresh task and the
					// transaction task, and is started below. The method returns true as soon as
					// it starts; the outcome is handled inside the task, not by this method's
					// return value.
					ProcessoSec pSec = new ProcessoSec(100,
						                                 new Processo() {
							                                   public void run() {
								                                   lbStatus.updateUI();
							                                   }}, 
							                                 new Processo() {
							                                 	 
								                                   public void run() {
								  	                             state("Aguarde...");
								  	                             // OK, Cancel and the value field stay disabled while
								  	                             // the session runs and are enabled again at the end
								  	                             // of the task.
								  	                             btOK.setEnabled(false);
								  	                             btCancel.setEnabled(false);
								  	                             txtVlrMeioPag.setEnabled(false);
		
								  	                             cTef.setEmExecucao(true);
		
								  	                             boolean continua = false;
		
								  	                             try {
								  	                            	 
								  	                            	 continua = cTef.configuraIntSiTefInterativo(sIpSiTef, sCodigoLoja, sNumTerminal);
								  	                            	 
																		   int iFuncao = 0;
																	  
																	     // Generic mode sends function 0; otherwise form
																	     // codes 3, 4 and 13 select functions 3, 2 and 26,
																	     // and any other code sends 0.
																	     if (!bPagGenerico) { 
																	    	  switch (iCodFormaPag) {
																	    	  case 3: iFuncao = 3; break;
																	    	  case 4: iFuncao = 2; break;
																	    	  case 13: iFuncao = 26; break;
																	    	  default: iFuncao = 0;
																	    	  }
																	     }
																	  
																	     if (continua && cTef.iniciaFuncaoSiTefInterativo(iFuncao, bVlrFormaPag,
																	    		                                              iNumCupom, dataECF, horaECF, sOperador, "")) {
																	  	  	
																		     // Clears the shared buffer and continuation flag
																		     // left by any earlier exchange.
																		     cTef.setBufferSiTef("");
																		     cTef.setContinuaNavegacaoSiTef(0); 
															  	         String sBuffer = "";
															  	         String CR = "\r\n";
															  	         String sHeader = null;
															  	         Integer iNumSolicitacao = null;
															  	         String sStatusTrans = null;
															  	         String sNomeRede = null;
															  	         String sCnpjCredenciadora = null;
															  	         Integer iTipoTrans = null;
															  	         long iNumTransNSU = 0;
															  	         Integer iCodAutTrans = null;
															  	         String sTimestampTransHost = null;
															  	         String sTimestampTransLocal = null;
															  	         Integer iTipoParcelamento = null;
															  	         Integer iNumParc = null;
															  	         Integer iNumTransCancelNSU = null;
															  	         String sTimestampTransCancel = null;
															  	         String sFinalizacao = null;
															  	         String sDataTransComprovante = null;
															  	         String sHoraTransComprovante = null;
															  	         Integer iNumLinhasComprovante = 1;
															  	         String sImagemComprovante = "";
															  	         String sTextoEspCliente = null;
															  	         String sTextoEspOperador = null;
															  	         String sEspelhoIntPos = null;
															  	         // The item number is allocated before the session,
															  	         // so the final upsert uses a key that does not exist
															  	         // yet for this form.
															  	         Integer iCodItFormaPag = novoCodItFormaPag(iCodFormaPag);
															  	         BigDecimal bVlrBuffer = new BigDecimal(0);
																		     
																 		     // Each pass asks cTef for the next command and
																 		     // reacts to it. Handlers answer through
																 		     // setBufferSiTef and setContinuaNavegacaoSiTef: 0
																 		     // continues, 1 goes back and -1 cancels.
																 		     while (continua) {
									
																		    	   continua = cTef.continuaFuncaoSiTefInterativo();
																				   
																				   if (continua) {
																					   
																				     switch (cTef.getProxComandoSiTef()) {
																				       
	    																				     case 0: // gb_comando_ContinuarOperacao
	    		    																					     switch (cTef.getTipoCampoSiTef()) {
		    		    																				    
	    	    																					     // A payment type whose text, from position 2 on, is
	    	    																					     // "02" sets iTipoParcelamento to 0, and "03" sets it
	    	    																					     // to 1; any other value leaves it null.
	    	    																					     case 100: String sModalPagamento = cTef.getBufferSiTef();
	    	    																					               if (sModalPagamento.substring(2).equals("02")) {
	    	    																					                   iTipoParcelamento = 0;
	    	    																					               }
	    	    																					               else if (sModalPagamento.substring(2).equals("03")) {
	    	    																					                   iTipoParcelamento = 1;
	    	    																					               }
	    	    																					               break;
	    	    																					     case 133: iNumSolicitacao = Integer.parseInt(cTef.getBufferSiTef().trim());
	    	    																							           break; 
		    	    																					     // An extra amount reported by the session is kept in
		    	    																					     // bVlrBuffer and added to the typed amount when the
		    	    																					     // row is saved; a decimal comma is changed to a
		    	    																					     // point first.
		    	    																					     case 130: bVlrBuffer = new BigDecimal(cTef.getBufferSiTef().replace(",", "."));
	    	    																							           break;
		    	    																					     // Adds the reported amount to the discount field, or
		    	    																					     // sets it when the field is blank, then recalculates
		    	    																					     // the net value. Example: discount 5 and "2,50" give
		    	    																					     // 7.50.
		    	    																					     case 4029: txtVlrDescCupom.setVlrBigDecimal((txtVlrDescCupom.getVlrString().trim().equals("") ? new BigDecimal(cTef.getBufferSiTef().replace(",", ".")) : txtVlrDescCupom.getVlrBigDecimal().add(new BigDecimal(cTef.getBufferSiTef().replace(",", ".")))));
	    	    																	                 calculaDescontos();
	    	    																					               	 break;
	    	    																					     case 105: sTimestampTransHost = cTef.getBufferSiTef();
		    	    																				             break;	
		    	    																					     case 134: iNumTransNSU = Long.parseLong(cTef.getBufferSiTef().trim());
	    	    																	                 break;
	    	    																					     // A wrong supervisor password shows a message but
	    	    																					     // still continues with 0.
	    	    																					     case 500: if (!sSenhaSupervisor.equals(cTef.getBufferSiTef())) {
	    	    																							           Funcoes.mensagemTemp("Senha do supervisor incorreta!", "PDV TEF", 5); 
		    	    																					               cTef.setContinuaNavegacaoSiTef(0); 
	    	    																					     }
	    	    																					         break;
	    	    																					     case 135: iCodAutTrans = Integer.parseInt(cTef.getBufferSiTef().trim());
	    	    																					               // sem break: o buffer também é gravado como nome da rede
	    	    																					     case 156: sNomeRede = cTef.getBufferSiTef();
	    	    																							       break;
	    	    																					     case 1107: String sTemp = cTef.getBufferSiTef();
	    	    																					    	           // mantém apenas os dígitos do CNPJ
	    	    																					    	           for (int i = 0; i < sTemp.length(); i++) {
	    	    																					    		           try {
	    	    																					    			             int iNum = Integer.parseInt(String.valueOf(sTemp.charAt(i)));
	    	    																							               sCnpjCredenciadora = (sCnpjCredenciadora == null ? "" : sCnpjCredenciadora) + String.valueOf(iNum);
	    	    																					    		           } catch (Exception e) {
	    	    																					    			             
	    	    																					    		           };
	    	    																					    	           }
		    	    	                                                       break;     
	    	    																				       // Each receipt's lines are joined with '#' instead
	    	    																				       // of line breaks, and receipts are separated by five
	    	    																				       // <BR> tags plus '#'; emiteCCDTef splits on these
	    	    																				       // markers.
	    	    																				       case 121: sImagemComprovante = sImagemComprovante + (sImagemComprovante.equals("") ? "" : "<BR><BR><BR><BR><BR>#");
	   		    			                                                                          sImagemComprovante = sImagemComprovante + cTef.getBufferSiTef().trim().replace("\r", "#").replace("\t", "#").replace("\n", "#");
	    																					                      break;
	    																					     case 122: sImagemComprovante = sImagemComprovante + (sImagemComprovante.equals("") ? "" : "<BR><BR><BR><BR><BR>#");
	    												                                                    	// This receipt is prefixed with the payment label
	    												                                                    	// shown in txtMeioPag.
	    												                                                    	sImagemComprovante = sImagemComprovante + txtMeioPag.getVlrString() + "<BR><BR>";
	    												                                                        sImagemComprovante = sImagemComprovante + cTef.getBufferSiTef().trim().replace("\r", "#").replace("\t", "#").replace("\n", "#");
	    									                                                           	 break;    	                                                          
				  														  						     }
	    			    																         break;
	    																				     case 1: state(cTef.getBufferSiTef()); 
	    																							         break;
	                                                                                         case 3: state(cTef.getBufferSiTef()); 
	                                                                                                 break;
	    										 											                 // The text is kept as the title for the next option
	    										 											                 // menu (command 21) and cleared there.
	    										 											                 case 4: sBuffer = cTef.getBufferSiTef();
	    										 																	         break;
                                                                                         case 11: state("");
    											                                                             break;
                                                                                         case 13: state("");
									      								                                 break;
                                                                                         case 14: state("");
														                                                     break;
    																				         // The answer from the confirmation dialog is
    																				         // returned as the buffer and the session continues.
    																				         case 20: cTef.setBufferSiTef(String.valueOf(Funcoes.mensagemConfirma(null, cTef.getBufferSiTef(), "S"))); 
    																							                    cTef.setContinuaNavegacaoSiTef(0);
    																							                    break;
    																				         // The menu options come as one ';'-separated string;
    																				         // cancel and back map to -1 and 1.
    																				         case 21: String[] opcoes = cTef.getBufferSiTef().split(";");
    																						                    TEFMessage mTef = new TEFMessage(sBuffer, opcoes, cTef.getTamanhoMinimoSiTef(), cTef.getTamanhoMaximoSiTef());
    																						                    sBuffer = "";
    																						                    if (mTef.getStatus() == mTef.STATUS_CANCELAR) {
    																							                      cTef.setContinuaNavegacaoSiTef(-1);
    																						                    } 
    																						                    else if (mTef.getStatus() == mTef.STATUS_VOLTAR) {
    																							                      cTef.setContinuaNavegacaoSiTef(1);
    																						                    } 
    																						                    else {
    																							                      cTef.setBufferSiTef(mTef.getBuffer());
    																							                      cTef.setContinuaNavegacaoSiTef(0);
    																						                    }
    																						                    break;
    																				         case 22: Funcoes.mensagemTemp(cTef.getBufferSiTef(), "PDV TEF", 10); 
																							                    break;
																				         // When field 500 is requested, the typed value must
																				         // match sSupervisor's password or the session is
																				         // cancelled with -1.
																				         case 30: if (cTef.getTipoCampoSiTef() == 500) {
		     		    	                                                            	TEFMessage mTefa = new TEFMessage(cTef.getBufferSiTef(), cTef.getTamanhoMinimoSiTef(), cTef.getTamanhoMaximoSiTef());
		    	    															                  if (mTefa.getStatus() == mTefa.STATUS_CANCELAR) {
		    	    																			                      cTef.setContinuaNavegacaoSiTef(-1);
		    	    														                	            } 
		    	    															                  else if (mTefa.getStatus() == mTefa.STATUS_VOLTAR) {
		    	    																			                      cTef.setContinuaNavegacaoSiTef(1);
		    	    														                	            } 
		    	    														                	            else if (!sSenhaSupervisor.equals(mTefa.getBuffer())) {
		    	    														                		                    Funcoes.mensagemTemp("Senha do supervisor incorreta!", "PDV TEF", 5); 
		    	    														                	    					        cTef.setContinuaNavegacaoSiTef(-1); 
		    	    														                	            }
		    	    														                	            else {
		    	    														                	            	  cTef.setBufferSiTef(mTefa.getBuffer());
		    	    														                                    cTef.setContinuaNavegacaoSiTef(0);
		    	    														                	            } 
				    		    	                                                     } 
				    		    	                                                     else {
																					          	          
				    		    	                                                     	  // Input for other fields uses a TEFMessage built
				    		    	                                                     	  // with 0 as its second argument; command 34 below
				    		    	                                                     	  // uses 7. Both follow the same cancel, back or
				    		    	                                                     	  // continue mapping.
				    		    	                                                     	  TEFMessage mTefa = new TEFMessage(cTef.getBufferSiTef(), 0, cTef.getTamanhoMinimoSiTef(), cTef.getTamanhoMaximoSiTef());
				    		    	                                                        if (mTefa.getStatus() == mTefa.STATUS_CANCELAR) {
				    		    	                                                            cTef.setContinuaNavegacaoSiTef(-1);
				    		    	                                                        } 
				    		    	                                                        else if (mTefa.getStatus() == mTefa.STATUS_VOLTAR) {
				    		    	                                                    	      cTef.setContinuaNavegacaoSiTef(1);
				    		    	                                                        } 
				    		    	                                                        else {
				    		    	                                                    	      cTef.setBufferSiTef(mTefa.getBuffer());
				    		    	                                                          cTef.setContinuaNavegacaoSiTef(0);
				    		    	                                                        } 
																					             } 
																					             break;
												 										                 case 34: TEFMessage mTef7 = new TEFMessage(cTef.getBufferSiTef(), 7, cTef.getTamanhoMinimoSiTef(), cTef.getTamanhoMaximoSiTef());
	    		    	                                                                      if (mTef7.getStatus() == mTef7.STATUS_CANCELAR) {
	    		    	                                                                          cTef.setContinuaNavegacaoSiTef(-1);
	    		    	                                                                      } 
	    		    	                                                                      else if (mTef7.getStatus() == mTef7.STATUS_VOLTAR) {
	    		    	                                                                    	  cTef.setContinuaNavegacaoSiTef(1);
	    		    	                                                                      } 
	    		    	                                                                      else {
	    		    	                                                                    	  cTef.setBufferSiTef(mTef7.getBuffer());
	    		    	                                                                    	  cTef.setContinuaNavegacaoSiTef(0);
	    		    	                                                                      } 
	    		                                                                              break;
	    						    	                                                 case 41: mTef = new TEFMessage(cTef.getBufferSiTef(), cTef.getTamanhoMinimoSiTef(), cTef.getTamanhoMaximoSiTef());
	    		    	                                                                      if (mTef.getStatus() == mTef.STATUS_CANCELAR) {
	    		    	                                                                          cTef.setContinuaNavegacaoSiTef(-1);
	    		    	                                                                      } 
	    		    	                                                                      else if (mTef.getStatus() == mTef.STATUS_VOLTAR) {
	    		    	                                                                    	  cTef.setContinuaNavegacaoSiTef(1);
	    		    	                                                                      } 
	    		    	                                                                      else {
	    		    	                                                                    	  cTef.setBufferSiTef(mTef.getBuffer());
	    		    	                                                                    	  cTef.setContinuaNavegacaoSiTef(0);
	    		    	                                                                      } 
	    		    					                                                      break;
    										                                         // These commands need no local action.
    										                                         case 23:
    										                                         case 31:
    							                                                     case 35:
    							                                                     case 42:
     	    											                                 case 29: break; 
									                                                 // Unknown commands show their buffer in the status
									                                                 // label.
									                                                 default: state(cTef.getBufferSiTef());                                                 
									                               			  		 }
																		      }
																		      else {

																		    	  // The session ends when
																		    	  // continuaFuncaoSiTefInterativo returns false; a
																		    	  // status of 0 means it succeeded and the payment is
																		    	  // recorded, and any other status only prints to the
																		    	  // console.
																		    	  if (cTef.getStatusSiTef() == 0) {

								  	                                             // The transaction is finalized with 1 before the row
								  	                                             // is written.
								  	                                             cTef.finalizaFuncaoSiTefInterativo(1, iNumCupom, dataECF, horaECF, null, false);

								  	                                             // The new receipt is appended to the sale's receipt
								  	                                             // text, with five <BR> tags plus '#' before it when
								  	                                             // text already exists.
								  	                                             if(sImagemComprovante != null && !sImagemComprovante.equals("")) { 
								  	                                            	 if (comprovanteTEF.toString().length() > 0) {
								  	                                            		 comprovanteTEF.append("<BR><BR><BR><BR><BR>#");
								  	                                            	 }
								  	                                            	 comprovanteTEF.append(sImagemComprovante);
								  	                                             }
									                                             
								  	                                             StringBuilder sSQL = new StringBuilder();
	    											                                     sSQL.delete(0, sSQL.length());
	    											                                     // The statement updates the row that matches the
	    											                                     // eight key columns or inserts a new one; its 36
	    											                                     // placeholders are bound in order by ind.
	    											                                     sSQL.append("UPDATE OR INSERT INTO PVMEIOSPAG (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPFP, CODFILIALFP, CODFORMAPAG, CODITFORMAPAG, ");
	    											                                     sSQL.append("CODEMPCX, CODFILIALCX, CODCAIXA, VLRACUM, DATAREF, ");
	    											                                     sSQL.append("NUMSOLICTEF, STATUSTRANS, NOMEREDE, TIPOTRANS, NUMTRANSNSU, CODAUTTRANS, ");
	    											                                     sSQL.append("TIMESTAMPTRANSHOST, TIMESTAMPTRANSLOCAL, TIPOPARCELAMENTO, NUMPARC, ");
	    											                                     sSQL.append("NUMTRANSCANCELNSU, TIMESTAMPTRANSCANCEL, FINALIZACAO, NUMLINHASCOMPROVANTE, "); 
	    											                                     sSQL.append("IMAGEMCOMPROVANTE, TEXTOESPOPERADOR, TEXTOESPCLIENTE, ESPELHOINTPOS, HEADER, ");
	    											                                     sSQL.append("DATATRANSCOMPROVANTE, HORATRANSCOMPROVANTE, IMPCCD, CNPJCREDENCIADORA) ");
	    											                                     sSQL.append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ");
	    											                                     sSQL.append("?, ?, ?, ?, ?, ");
	    											                                     sSQL.append("?, ?, ?, ?, ?, ?, ");
	    											                                     sSQL.append("?, ?, ?, ?, ");
	    											                                     sSQL.append("?, ?, ?, ?, ");
	    											                                     sSQL.append("?, ?, ?, ?, ?, ");
	    											                                     sSQL.append("?, ?, ?, ?) ");
	    											                                     sSQL.append("MATCHING (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPFP, CODFILIALFP, CODFORMAPAG, CODITFORMAPAG)");
								  	                                             
	    											                                     int ind = 1;
	    											                                     PreparedStatement ps = con.prepareStatement(sSQL.toString());
	    											                                     ps.setInt(ind++, Aplicativo.iCodEmp);
	    											                                     ps.setInt(ind++, ListaCampos.getMasterFilial("VDVENDA"));
	    											                                     ps.setString(ind++, txtTipoVenda.getVlrString());
	    											                                     ps.setInt(ind++, iCodVenda);
	    											                                     ps.setInt(ind++, Aplicativo.iCodEmp);
	    											                                     ps.setInt(ind++, ListaCampos.getMasterFilial("FNFORMAPAG"));
	    											                                     ps.setInt(ind++, iCodFormaPag);
	    											                                     ps.setInt(ind++, iCodItFormaPag);
	    											                                     ps.setInt(ind++, Aplicativo.iCodEmp);
	    											                                     ps.setInt(ind++, ListaCampos.getMasterFilial("PVCAIXA"));
	    											                                     ps.setInt(ind++, iCodCaixa);
	    											                                     // The stored value includes the extra amount from
	    											                                     // the session. Example: typed 100 and session amount
	    											                                     // 10 store 110.
	    											                                     ps.setBigDecimal(ind++, (bVlrFormaPag.add(bVlrBuffer)));
	    	    											                                 ps.setDate(ind++, new Date(System.currentTimeMillis()));
	    	    										                                 // Each optional column is bound as SQL NULL while
	    	    										                                 // its variable is still null; the bind order must
	    	    										                                 // follow the column list above.
	    	    										                                 if (iNumSolicitacao != null) {
	    	    											                                   ps.setInt(ind++, iNumSolicitacao);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.INTEGER);
	    	    											                                 }
	    	    										                                 if (sStatusTrans != null) {
	    	    											                                   ps.setString(ind++, sStatusTrans);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
	    	    										                                 if (sNomeRede != null) {
	    	    											                                   ps.setString(ind++, sNomeRede);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
	    	    										                                 if (iTipoTrans != null) {
	    	    											                                   ps.setInt(ind++, iTipoTrans);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.INTEGER);
	    	    											                                 }
	    	    										                                 if (iNumTransNSU != 0) {
	    	    											                                   ps.setLong(ind++, iNumTransNSU);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.INTEGER);
	    	    											                                 }
	    	    										                                 if (iCodAutTrans != null) {
	    	    											                                   ps.setInt(ind++, iCodAutTrans);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.INTEGER);
	    	    											                                 }
																							                 
	    	    										                                 if (sTimestampTransHost != null) {
	    	    											                                   ps.setString(ind++, sTimestampTransHost);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
																							                 
	    	    										                                 if (sTimestampTransLocal != null) {
	    	    											                                   ps.setString(ind++, sTimestampTransLocal);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
																							                   
	    	    										                                 if (iTipoParcelamento != null) {
	    	    											                                   ps.setInt(ind++, iTipoParcelamento);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.INTEGER);
	    	    											                                 }
																							                   
	    	    										                                 if (iNumParc != null) {
	    	    											                                   ps.setInt(ind++, iNumParc);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.INTEGER);
	    	    											                                 }
	    	    										                                 if (iNumTransCancelNSU != null) {
	    	    											                                   ps.setInt(ind++, iNumTransCancelNSU);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.INTEGER);
	    	    											                                 }
	    	    										                                 if (sTimestampTransCancel != null) {
	    	    											                                   ps.setString(ind++, sTimestampTransCancel);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
	    	    										                                 if (sFinalizacao != null) {
	    	    											                                   ps.setString(ind++, sFinalizacao);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
	    	    										                                 if (iNumLinhasComprovante != null) {
	    	    											                                   ps.setInt(ind++, iNumLinhasComprovante);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.INTEGER);
	    	    											                                 }
	    	    										                                 if (sImagemComprovante != null) {
	    	    											                                   ps.setString(ind++, sImagemComprovante);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
	    	    										                                 if (sTextoEspOperador != null) {
	    	    											                                   ps.setString(ind++, sTextoEspOperador);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
	    	    										                                 if (sTextoEspCliente != null) {
	    	    											                                   ps.setString(ind++, sTextoEspCliente);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
	    	    										                                 if (sEspelhoIntPos != null) {
	    	    											                                   ps.setString(ind++, sEspelhoIntPos);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
	    	    										                                 ps.setString(ind++, sHeader);

	    											                                     if (sDataTransComprovante != null) {
	    	    											                                   ps.setString(ind++, sDataTransComprovante);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
	    											                                     if (sHoraTransComprovante != null) {
	    	    											                                   ps.setString(ind++, sHoraTransComprovante);
	    	    										                                 } 
	    	    											                                 else {
	    	    												                                   ps.setNull(ind++, Types.CHAR);
	    	    											                                 }
	    											                                     // IMPCCD is "N", so emiteCCDTef treats the receipt
	    											                                     // as not yet printed.
	    											                                     ps.setString(ind++, "N");
	    											                                     
	    											                                     if (sCnpjCredenciadora != null) {
	    											                                    	  ps.setString(ind++, sCnpjCredenciadora);
	    											                                     } 
	    											                                     else {
	    											                                    	  ps.setNull(ind++, Types.CHAR);
	    											                                     }
	    											                                     
	    											                                     ps.execute();
	    											                                     ps.close();
	    												                                  if (!con.getAutoCommit()) {
	    												                                    con.commit();
	    											                                     }
	    											                                     // The grid and the total use the same sum as the
	    											                                     // stored row, which keeps bVlrPago equal to the
	    											                                     // saved rows.
	    											                                     bVlrPago = bVlrPago.add(bVlrFormaPag.add(bVlrBuffer));
	    	    											                                 tabMeiosPag.adicLinha(new Object[]{ iCodItFormaPag, iCodFormaPag, sDescFormaPag, bVlrFormaPag. 
	    	    											                                		                                 add(bVlrBuffer).setScale(2, RoundingMode.HALF_UP).toString().replace(".", ","), 0 });
	    											                                     calculaValoresFechamento();

								  	                                        } 
								  	                                        else {
																	  	          	  System.out.println("Caiu aqui! " + cTef.getStatusSiTef());
								  	                                        }
									
	    															           }
	  										                             }
								  	                             }
								  	                             }
								  	                             catch (Exception err) {
									
								  		                           // Any exception in the session shows a temporary
								  		                           // message; the cleanup below still runs.
								  		                           Funcoes.mensagemTemp("Erro ao processar SiTef!\n" + err.toString(), "PDV TEF", 10);
							  		                               err.printStackTrace();
								  	                     	       txtVlrMeioPag.setVlrString("");
								  	                             }
	    														                     // Runs whether the session succeeded, failed or was
	    														                     // cancelled.
	    														                     state(""); 
    														                       btOK.setEnabled(true);
						  							                		       btCancel.setEnabled(true);
		
						   				                               			cTef.setEmExecucao(false);
																				      txtVlrMeioPag.setVlrString("");
																				      txtVlrMeioPag.setEnabled(true);
																				      // When the sale is fully paid, closing starts from
																				      // inside the task; otherwise focus returns to the
																				      // value field for the next payment.
																				      if(txtVlrPago.getVlrDouble() >= txtVlrCupom.getVlrDouble()) {
																					        btOK.doClick();
      			                                                } 
				  				                                    else {
		  					                                          txtVlrMeioPag.requestFocus();
                                                    } }});
					pSec.iniciar();
					
					return true;
					
				}
      }
			else {
				// Plain payments get the next item number for their form and are saved before they
				// are added to the grid and the total.
				Integer iCodItFormaPag = novoCodItFormaPag(iCodFormaPag);
				if(insereMeioPag(iCodFormaPag, iCodItFormaPag, bVlrFormaPag)) {
					bVlrPago = bVlrPago.add(bVlrFormaPag);
					tabMeiosPag.adicLinha(new Object[]{ iCodItFormaPag, iCodFormaPag, sDescFormaPag, bVlrFormaPag.setScale(2, RoundingMode.HALF_UP).toString().replace(".", ","), 0 }); 
					calculaValoresFechamento();
					txtVlrMeioPag.setVlrString("");
					return true;
				}
				else {
					txtVlrMeioPag.setVlrString("");
					return false;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns one more than the highest item number stored for this sale and form, or 1 when none
	 * exist. Example: items 1 and 2 give 3. Any exception is swallowed and null is returned.
	 */
	private Integer novoCodItFormaPag(int iCodFormaPag) {
		
		Integer iRetorno = null;
		StringBuilder sSQL = new StringBuilder();
		try {
			sSQL.delete(0, sSQL.length());
			sSQL.append("SELECT MAX (CODITFORMAPAG) ");
			sSQL.append("FROM PVMEIOSPAG ");
			sSQL.append("WHERE CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA = ? AND CODVENDA = ? ");
			sSQL.append("AND CODEMPFP = ? AND CODFILIALFP = ? AND CODFORMAPAG = ? ");
			PreparedStatement ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setString(3, txtTipoVenda.getVlrString());
			ps.setInt(4, iCodVenda);
			ps.setInt(5, Aplicativo.iCodEmp);
			ps.setInt(6, ListaCampos.getMasterFilial("FNFORMAPAG"));
			ps.setInt(7, iCodFormaPag);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				iRetorno = (rs.getString(1) == null ? 1 :  rs.getInt(1) + 1); 
			}
			
			ps.close();
		}
		catch(Exception e) { }
		
		return iRetorno;
	}
	
	/**
	 * Removes the selected payment from the grid and the running total, and recalculates paid and
	 * change. The value is read back from the comma-formatted text, so "12,50" becomes 12.50.
	 */
	private boolean excluiMeioPagSelecionado() {

		StringBuilder sSQL = new StringBuilder();
		BigDecimal bVlrMeioPag = new BigDecimal(0);
		if (tabMeiosPag.getLinhaSel() > -1) {
			int iCodFormaPag = (Integer) tabMeiosPag.getValor(tabMeiosPag.getLinhaSel(), 1);
			int iCodItFormaPag = (Integer) tabMeiosPag.getValor(tabMeiosPag.getLinhaSel(), 0);
			bVlrMeioPag = new BigDecimal(((String)tabMeiosPag.getValor(tabMeiosPag.getLinhaSel(), 3)).replace(",","."));
			
			try {
				
				// Rows of forms 3, 4 and 5 are taken out of the grid and the total only; their
				// PVMEIOSPAG rows remain.
				if ( (iCodFormaPag != 5) && (iCodFormaPag != 4) && (iCodFormaPag != 3) ) {
					sSQL.delete(0, sSQL.length());
					sSQL.append("DELETE FROM PVMEIOSPAG ");
					sSQL.append("WHERE CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA = ? AND CODVENDA = ? ");
					sSQL.append("AND CODEMPFP = ? AND CODFILIALFP = ? AND CODFORMAPAG = ? AND CODITFORMAPAG = ? ");
					
					PreparedStatement ps = con.prepareStatement(sSQL.toString());
					ps.setInt(1, Aplicativo.iCodEmp);
					ps.setInt(2, ListaCampos.getMasterFilial("VDVENDA"));
					ps.setString(3, txtTipoVenda.getVlrString());
					ps.setInt(4, iCodVenda);
					ps.setInt(5, Aplicativo.iCodEmp);
					ps.setInt(6, ListaCampos.getMasterFilial("FNFORMAPAG"));
					ps.setInt(7, iCodFormaPag);
					ps.setInt(8, iCodItFormaPag);
					
					ps.execute();
					ps.close();
					
					if (!con.getAutoCommit()) {
				    con.commit();
					}
				}
				
				tabMeiosPag.delLinha(tabMeiosPag.getLinhaSel());
				bVlrPago = bVlrPago.subtract(bVlrMeioPag);
				
				calculaValoresFechamento();
				
				return true;
			} 
			catch (Exception e) {
				Funcoes.mensagemErro(this, "Erro ao excluir Meio de pagamento! " + e.toString(), true, con, e);
				e.printStackTrace();
				return false;
			}
		}
		else {
			Funcoes.mensagemErro(this, "Nenhuma linha foi selecionada!");
			return false;
		}
	}

	/**
	 * Stores the chosen financial institution on the PVMEIOSPAG row of the selected grid line,
	 * keyed by the item and form codes in columns 0 and 1.
	 */
	private boolean atualizaMeioPag(int iCodInstFinanc) {

		StringBuilder sSQL = new StringBuilder();
		if (tabMeiosPag.getLinhaSel() > -1) {
			int iCodFormaPag = (Integer) tabMeiosPag.getValor(tabMeiosPag.getLinhaSel(), 1);
			int iCodItFormaPag = (Integer) tabMeiosPag.getValor(tabMeiosPag.getLinhaSel(), 0);
			try {
				
				sSQL.delete(0, sSQL.length());
				sSQL.append("UPDATE PVMEIOSPAG SET CODEMPIF=?, CODFILIALIF=?, CODINST=? ");
				sSQL.append("WHERE CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA = ? AND CODVENDA = ? ");
				sSQL.append("AND CODEMPFP = ? AND CODFILIALFP = ? AND CODFORMAPAG = ? AND CODITFORMAPAG = ? ");
				
				int iInd = 1;
				PreparedStatement ps = con.prepareStatement(sSQL.toString());
				ps.setInt(iInd++, Aplicativo.iCodEmp); 
				ps.setInt(iInd++, ListaCampos.getMasterFilial("PVMEIOSPAG"));
				ps.setInt(iInd++, iCodInstFinanc);
				ps.setInt(iInd++, Aplicativo.iCodEmp);
				ps.setInt(iInd++, ListaCampos.getMasterFilial("VDVENDA"));
				ps.setString(iInd++, txtTipoVenda.getVlrString());
				ps.setInt(iInd++, iCodVenda);
				ps.setInt(iInd++, Aplicativo.iCodEmp);
				ps.setInt(iInd++, ListaCampos.getMasterFilial("FNFORMAPAG"));
				ps.setInt(iInd++, iCodFormaPag);
				ps.setInt(iInd++, iCodItFormaPag);
				
				ps.executeUpdate();
				ps.close();
				
				if (!con.getAutoCommit()) {
			    con.commit();
				}
				
				return true;
			} 
			catch (Exception e) {
				Funcoes.mensagemErro(this, "Erro ao atualizar Meio de pagamento! " + e.toString(), true, con, e);
				e.printStackTrace();
				return false;
			}
		}
		else {
			Funcoes.mensagemErro(this, "Nenhuma linha foi selecionada!");
			return false;
		}
	}	
		
	/**
	 * Rebuilds the grid, bVlrPago and comprovanteTEF from the sale's saved payment rows, then
	 * refreshes paid and change.
	 */
	private void carregaMeiosPagVenda() {
		tabMeiosPag.limpa();
		bVlrPago = new BigDecimal(0);
		StringBuilder sSQL = new StringBuilder();
		try {
			sSQL.delete(0, sSQL.length());
			sSQL.append("SELECT M.CODFORMAPAG, M.CODITFORMAPAG, M.VLRACUM, F.DESCFORMAPAG, COALESCE(M.IMAGEMCOMPROVANTE,'') IMAGEMCOMPROVANTE ");
			sSQL.append("FROM PVMEIOSPAG M, FNFORMAPAG F ");
			sSQL.append("WHERE M.CODEMPFP = F.CODEMP AND M.CODFILIALFP = F.CODFILIAL AND M.CODFORMAPAG = F.CODFORMAPAG ");
			sSQL.append("AND M.CODEMP = ? AND M.CODFILIAL = ? AND M.TIPOVENDA = ? AND M.CODVENDA = ? ");
			// Rows whose header is "NCN" or "CNC" are not shown or counted; rows with a null
			// header are.
			sSQL.append("AND ( M.HEADER IS NULL OR M.HEADER NOT IN ('NCN', 'CNC') ) ");
			
			PreparedStatement ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setString(3, txtTipoVenda.getVlrString());
			ps.setInt(4, iCodVenda);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int iCodFormaPag = rs.getInt(1);
				int iCodItFormaPag = rs.getInt(2);
				BigDecimal bVlrAcum = rs.getBigDecimal(3);
				String sDescFormaPag = rs.getString(4).trim();
				
				bVlrPago = bVlrPago.add(bVlrAcum);
				tabMeiosPag.adicLinha(new Object[]{ iCodItFormaPag, iCodFormaPag, sDescFormaPag, 
					                                    bVlrAcum. 
					                                    setScale(2, RoundingMode.HALF_UP).toString().replace(".", ","), 0 }); 
				
				// Stored receipt images are appended so emiteCCDTef can print them; COALESCE in
				// the query turns a null image into an empty string.
				if(rs.getString(5).length() > 0) {
					if (comprovanteTEF.toString().length() > 0) {
						comprovanteTEF.append("<BR><BR><BR><BR><BR>#");
					}
					comprovanteTEF.append(rs.getString(5));
				}				
			}
			rs.close();
			ps.close();
			
			calculaValoresFechamento();
		} 
		catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao excluir meio de pagamento! " + e.toString(), true, con, e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets HEADER and the IMPCCD flag ("S" when bImpCCD is true, otherwise "N") on one payment
	 * row.
	 */
	private boolean setHeaderImpMeioPag(int iCodFormaPag, int iCodItFormaPag, String sHeader, boolean bImpCCD) {

		StringBuilder sSQL = new StringBuilder();
		try {
			sSQL.delete(0, sSQL.length());
			sSQL.append("UPDATE PVMEIOSPAG SET ");
			sSQL.append("HEADER = ?, IMPCCD = ? ");
			sSQL.append("WHERE CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA = ? AND CODVENDA = ? ");
			sSQL.append("AND CODEMPFP = ? AND CODFILIALFP = ? AND CODFORMAPAG = ? AND CODITFORMAPAG = ? ");

			PreparedStatement ps = con.prepareStatement(sSQL.toString());  
			ps.setString(1, sHeader);		
			ps.setString(2, bImpCCD ? "S" : "N");		
			ps.setInt(3, Aplicativo.iCodEmp);		
			ps.setInt(4, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setString(5, txtTipoVenda.getVlrString());
			ps.setInt(6, iCodVenda);
			ps.setInt(7, Aplicativo.iCodEmp);
			ps.setInt(8, ListaCampos.getMasterFilial("FNFORMAPAG"));
			ps.setInt(9, iCodFormaPag);
			ps.setInt(10, iCodItFormaPag);
			ps.execute();
			ps.close();

			return true;
		} 
		catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao confirmar transação no banco de dados! " + err.toString(), true, con, err);
			return false;
		}
	}
	
	/**
	 * Builds the file-exchange request number by appending the counter to the coupon number as
	 * text. Example: coupon 45 and counter 12 give 4512. A result beyond the int range makes
	 * Integer.parseInt throw.
	 */
	private Integer getNumSeqSolicitacaoTef(boolean bNovoNumero) {
		
		if(bNovoNumero) {
			iNumSeqSolicitacao++;
		}
		Integer iRetorno = Integer.parseInt(String.valueOf(iNumCupom) + iNumSeqSolicitacao);
		return iRetorno;
	}

	/**
	 * Reads the PDV and general preferences for the current company and branch into fields. With
	 * no matching row, every field keeps its initializer.
	 */
	private void getPreferencias(Connection con) {

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT S4.ADICPDV, S4.HABRECEBER, S4.NUMVIASCCD, COALESCE(S4.VLRCPFCUPOM, 0) VLRCPFCUPOM, ");
		sql.append("S4.USATEFCAPPTA, S4.USATEFSITEF, S4.IPSITEF, S4.CODIGOLOJA, S4.NUMTERMINAL, S4.OPERADOR, ");
		sql.append("S4.PAGGENERICO, S4.SENHASUPERVISOR, S4.PERMGERENCIA, S4.USARPERGEMITEDANFE, S4.USAPIXTEF, ");
		sql.append("S1.VERIFALTPARCVENDA, S1.PERMAXDESC ");
		sql.append("FROM SGPREFERE4 S4 ");
		sql.append("INNER JOIN SGPREFERE1 S1 ON S1.CODFILIAL=S4.CODFILIAL AND S1.CODEMP=S4.CODEMP ");
		sql.append("WHERE S4.CODEMP = ? ");
		sql.append("AND S4.CODFILIAL = ?");
		
		try {
			PreparedStatement ps = con.prepareStatement(sql.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE4"));
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {

				iNumViasCCD = (rs.getString("NUMVIASCCD")) == null ? 1 : rs.getInt("NUMVIASCCD");
				bVlrCPFCupom = rs.getBigDecimal("VLRCPFCUPOM");
				// A stored cap of 100 or more is treated like no cap.
				bPerMaxDesc = rs.getString("PERMAXDESC") != null ? rs.getBigDecimal("PERMAXDESC") : null;
				if (bPerMaxDesc != null) {
					if (bPerMaxDesc.doubleValue() >= 100) {
						bPerMaxDesc = null;
					}
				}
				// Flags count as on whenever the column is not null and its trimmed value is
				// anything other than "N".
				bUsaTefCappta = (rs.getString("USATEFCAPPTA") != null) &&
					      		    !rs.getString("USATEFCAPPTA").trim().equals("N");
				bUsaTefSiTef = (rs.getString("USATEFSITEF") != null) &&
      		    		       !rs.getString("USATEFSITEF").trim().equals("N");
				bUsaPixTef = (rs.getString("USAPIXTEF") != null) &&
						!rs.getString("USAPIXTEF").trim().equals("N");
				sIpSiTef = rs.getString("IPSITEF") == null ? null : rs.getString("IPSITEF").trim();
				sCodigoLoja = rs.getString("CODIGOLOJA") == null ? null : rs.getString("CODIGOLOJA").trim();
				sNumTerminal = rs.getString("NUMTERMINAL") == null ? null : rs.getString("NUMTERMINAL").trim();
				sOperador = rs.getString("OPERADOR") == null ? null : rs.getString("OPERADOR").trim();
				// Generic mode is on by default, forced on unless interactive TEF is enabled, and
				// forced off when TEF is disabled (operator -1).
				bPagGenerico = rs.getString("PAGGENERICO") == null ? 
						           true : rs.getString("PAGGENERICO").trim().equals("S");
				bPagGenerico = bUsaTefSiTef ? bPagGenerico: true;
				bPagGenerico = (codOperadoraTef != -1) ? bPagGenerico : false;
				
				sSenhaSupervisor = rs.getString("SENHASUPERVISOR") == null ? "" : rs.getString("SENHASUPERVISOR").trim();
				bPermGerencia = (rs.getString("PERMGERENCIA") != null) &&
					            	!rs.getString("PERMGERENCIA").trim().equals("N");
				bUsarPergEmiteDANFe = (rs.getString("USARPERGEMITEDANFE") != null) &&
				            	        !rs.getString("USARPERGEMITEDANFE").trim().equals("N");
			}

			rs.close();
			ps.close();

			if (!con.getAutoCommit()) {
				con.commit();
			}
		} 
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao carregar Preferências!\n" + err.getMessage(), true, con, err);
		}
	}

	/**
	 * Returns the paid and change texts, in that order; emitirNFCe passes them to the emitter.
	 */
	public String[] getValores() {

		String[] sRetorno = new String[2];

		sRetorno[0] = txtVlrPago.getVlrString();
		sRetorno[1] = txtVlrTroco.getVlrString();

		return sRetorno;
	}
	
	/**
	 * Writes the text to the blue status label under the totals.
	 */
	public void state(String sStatus) {
		lbStatus.setText(sStatus);
	}

	/**
	 * Opens DLAltInstFinanc for the selected row, preloaded with the institution code from hidden
	 * column 4. On OK the new code is saved with atualizaMeioPag and written back to the grid.
	 */
	private boolean editarInstFinanc() {
		
		boolean bRetorno = false;
		
		try {
		  DLAltInstFinanc dl = new DLAltInstFinanc(con);
		  dl.setValores((Integer) tabMeiosPag.getValor(tabMeiosPag.getLinhaSel(), 4));
		  dl.setVisible(true);
		  if (dl.OK) {    
		    atualizaMeioPag(dl.getValores());  
				tabMeiosPag.setValor(dl.getValores(), tabMeiosPag.getLinhaSel(), 4);
			}        
		}
		catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao editar a Instituição financeira!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
		
    return bRetorno;
  }
	
	/**
	 * Runs emiteCCDTef as a ProcessoSec task and sets emitiuComprovante when it returns, including
	 * when it returns early or after an error, so the wait loop in fechaVendaNFCe can finish.
	 */
	private boolean geraCCDTef() {
		try {
			ProcessoSec pSec = new ProcessoSec(100,
         new Processo() {
					  
					  public void run() {
					  }}, 
					  new Processo() {
					    	 
					    	 public void run() {
					    	    emiteCCDTef();
					    	    emitiuComprovante = true;
					    	 }});
		  pSec.iniciar();
		  
		  return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			
			return false;
		}
	}
	
	/**
	 * Prints the TEF receipts and then marks every payment row of the sale as printed (IMPCCD
	 * "S"). The text comes from comprovanteTEF when it has content; otherwise unprinted rows of
	 * forms 5, 3 and 4 are read from the database.
	 */
	private void emiteCCDTef() {

		StringBuilder sSQL = new StringBuilder();
		StringBuilder sBuffer = new StringBuilder();
		boolean maisDeUmaTransacao = false;
		
		try {

			if(comprovanteTEF.toString().length() > 0) {

				// '#' separates receipt lines. An empty line becomes " <BR>", so blank lines still
				// take space on paper.
				String[] sImagemComprovante = comprovanteTEF.toString().split("#");

				txtMensagemOperador = "AGUARDE! \n\nImprimindo Comprovante TEF...";
				
				// Each copy repeats all lines, and five <BR> tags follow the last line of every
				// copy except the last. Example: with 2 copies, the first copy ends in the break
				// run used below to split receipts.
				for(int j=1; j<=iNumViasCCD; j++) {
					for(int i=0; i<sImagemComprovante.length; i++) {
						String sLinha = sImagemComprovante[i];
						if(sLinha.trim().equals("")){
							sLinha = " <BR>";
						}
						
						if(iNumViasCCD > 1 && j < iNumViasCCD && i+1 == sImagemComprovante.length) {
							sLinha += "<BR><BR><BR><BR><BR>";
						}
						sBuffer.append(sLinha).append("<BR>");			
					}
				}
			}
			else {

				ArrayList<String> aImagemComprovante = new ArrayList<String>();
				ArrayList<Integer> aCodFormaPag = new ArrayList<Integer>();
				ArrayList<Integer> aCodItFormaPag = new ArrayList<Integer>();

				sSQL.delete(0, sSQL.length());
				sSQL.append("SELECT IMAGEMCOMPROVANTE, CODFORMAPAG, CODITFORMAPAG ");
				sSQL.append("FROM PVMEIOSPAG ");
				sSQL.append("WHERE CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA = ? AND CODVENDA = ? ");
				sSQL.append("AND CODEMPFP = ? AND CODFILIALFP = ? AND CODFORMAPAG IN (?,?,?) ");
				sSQL.append("AND IMPCCD = ? ");
				
				PreparedStatement ps = con.prepareStatement(sSQL.toString());
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, ListaCampos.getMasterFilial("VDVENDA"));
				ps.setString(3, txtTipoVenda.getVlrString());
				ps.setInt(4, iCodVenda);
				ps.setInt(5, Aplicativo.iCodEmp);
				ps.setInt(6, ListaCampos.getMasterFilial("FNFORMAPAG"));
				ps.setInt(7, 5);
				ps.setInt(8, 3);
				ps.setInt(9, 4);
				ps.setString(10, "N");
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					aImagemComprovante.add(rs.getString("IMAGEMCOMPROVANTE"));
					aCodFormaPag.add(rs.getInt("CODFORMAPAG"));
					aCodItFormaPag.add(rs.getInt("CODITFORMAPAG"));
				}
				
				ps.close();
				
				// With no unprinted TEF rows the method returns without printing or updating any
				// flags.
				if (aImagemComprovante.size() == 0) {
					return;
				}	
								
				txtMensagemOperador = "AGUARDE! \n\nImprimindo Comprovante TEF...";

				sBuffer.append("<HTML>");
				
				if(aImagemComprovante.size() > 1) {
					maisDeUmaTransacao = true;
				}
			
				for(int l = 0; l < aImagemComprovante.size(); l++) {
					
					if(aImagemComprovante.get(l) == null) {
						continue;
					}
					boolean ultimoComprovante = l == aImagemComprovante.size() - 1;

					String[] sImagemComprovante = aImagemComprovante.get(l).split("#");
					for(int j=1; j<=iNumViasCCD; j++) {
						for(int i=0; i<sImagemComprovante.length; i++) {
							String sLinha = sImagemComprovante[i];
							if(sLinha.trim().equals("")){
								sLinha = " <BR>";
							}
							
							if(iNumViasCCD > 1 && j < iNumViasCCD && i+1 == sImagemComprovante.length) {
								sLinha += "<BR><BR><BR><BR><BR>";
							}
							else if (aImagemComprovante.size() > 1 && j == iNumViasCCD && i+1 == sImagemComprovante.length) {
								sLinha += "<BR><BR><BR><BR><BR>";
							}
							
							sBuffer.append(sLinha).append("<BR>");			
						}
					}					
				}
			}
		}
		catch (Exception e) {
			Funcoes.mensagemTemp("Erro ao emitir CCD!\n" + e.toString(), "PDV TEF", 10);
    	sBuffer.delete(0, sBuffer.length());
      e.printStackTrace();
      return;
		}
		
		// Buffers of 10 characters or fewer are not printed. The buffer is split on each run of
		// five <BR> tags, and only pieces longer than 15 characters are wrapped in HTML and
		// printed.
		if(sBuffer.length() > 10) {
			
			String[] sComprovantes = sBuffer.toString().split("<BR><BR><BR><BR><BR>");
			
			for(int i=0; i< sComprovantes.length; i++) {
				if(sComprovantes[i].length() > 15) {
					sComprovantes[i] = "<HTML>" + sComprovantes[i] + "</HTML>";
					Funcoes.imprimirComprovante(sComprovantes[i]);
				}
			}
		}
		// The update marks all rows of the sale, not just the ones printed above.
		try {
			sSQL.delete(0, sSQL.length());
			sSQL.append("UPDATE PVMEIOSPAG SET ");
			sSQL.append("IMPCCD = ? ");
			sSQL.append("WHERE CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA = ? AND CODVENDA = ? ");
			PreparedStatement ps = con.prepareStatement(sSQL.toString());  
			
			ps.setString(1, "S");		
			ps.setInt(2, Aplicativo.iCodEmp);		
			ps.setInt(3, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setString(4, txtTipoVenda.getVlrString());
			ps.setInt(5, iCodVenda);
			ps.execute();
			ps.close();

		} 
		catch (Exception e) {
			Funcoes.mensagemTemp("Erro ao alterar status dos comprovantes TEF!\n" + e.toString(), "PDV TEF", 10);
			e.printStackTrace();
		}
	  	                                        
	}
	
	/**
	 * Asks how the customer is identified for a gratuity: answer "2" opens the customer change,
	 * and any other answer asks for a CPF or CNPJ. Cancelling the first dialog leaves the sale
	 * unchanged.
	 */
	private void definirCliente() {

		try {			
			DLVendaCliente dl = new DLVendaCliente();
			String sDef = "1";
			dl.setCliente(sDef);
			dl.setVisible(true);
			sDef = dl.getCliente();
			if (!dl.OK) {
				dl.dispose();
				return;
			}
			dl.dispose();
			if (sDef.equals("2")) {
				trocaCli();
			}
			else {
				definirCPFCNPJCliente();
			}
		}
		catch (Exception err) {
			Funcoes.mensagemErro(null, "Erro definindo informações do Cliente!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
  }	
	
	/**
	 * Selects the first payment plan with FORMAPAG "17", ordered by description, and loads its
	 * details. Without one, or after an error, it shows a message and opens the plan lookup.
	 */
	private void selecionaPlanoPagPix(){

		try {
		  String sSQL = "SELECT CODPLANOPAG FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? AND FORMAPAG=? ORDER BY DESCPLANOPAG";
	    PreparedStatement ps = con.prepareStatement(sSQL);
	    ps.setInt(1, lcPlanoPag.getCodEmp());  
	    ps.setInt(2, lcPlanoPag.getCodFilial());
	    ps.setString(3, "17");
	    ResultSet rs = ps.executeQuery();
	    if(rs.next()) {
	    	txtCodPlanoPag.setVlrInteger(rs.getInt("CODPLANOPAG"));
	    	lcPlanoPag.carregaDados(false);
	    } else {
	    	Funcoes.mensagemErro(this , "Não foi cadastrado o Plano de Pagamento \"PIX\"!");
	    	txtCodPlanoPag.mostraDLF2FK();
	    }

	    rs.close();
	    ps.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao buscar Plano de Pagamento PIX!\n" + e.toString(), true, con, e);
		  txtCodPlanoPag.mostraDLF2FK();
		}
	}

	/**
	 * Asks for a CPF or CNPJ, preloaded with the one passed in by the caller, and saves it on the
	 * sale only when confirmed.
	 */
	private void definirCPFCNPJCliente() {

		DLCPFCNPJ dl = null;
		String sCPFCNPJ = "";
		try {
			dl = new DLCPFCNPJ();
			if (sCnpjOuCpfCli != null && sCnpjOuCpfCli.trim().length() > 0) {
				dl.setCPFCNPJ(sCnpjOuCpfCli.trim());
			}
			dl.setVisible(true);
			sCPFCNPJ = dl.getCPFCNPJ();
			if (!dl.OK) {
				dl.dispose();
				return;
			}
			dl.dispose();
			FuncoesVendas.setCPFCliente(con, iCodVenda, sCPFCNPJ);
		}
		catch (Exception err) {
			Funcoes.mensagemErro(null, "Erro definindo CPF/CNPJ do Cliente!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
  }
	
	/**
	 * Opens the customer dialog. The sale's customer is updated only when the chosen code differs,
	 * while the screen field and trocouCli are set on any confirmation.
	 */
	private void trocaCli() {

	  DLAdicCliente c = new DLAdicCliente(txtCodCli.getVlrInteger());
	  c.setConexao(con);
	  c.setVisible(true);
	  if (c.OK) {
		  try {
	      Object[] sRet = c.getInfoCli();
	      int iCodCliAnt = txtCodCli.getVlrInteger();
	      int iCodCliNovo = (Integer) sRet[0];
	      if (iCodCliAnt != iCodCliNovo) {
	        FuncoesVendas.setCodCliente(con, iCodVenda, iCodCliNovo);
	      }
	      txtCodCli.setVlrInteger((Integer) sRet[0]);
	      trocouCli = true;

			}  
			catch (Exception e) {
		    Funcoes.mensagemErro(null, "Erro ao informar/trocar Cliente!\n" + e.getMessage(), true, con, e);

		    e.printStackTrace();

			}
	  }
	  else if (c.CAD) {
		  CAD = true;
	    dispose();
	  }
	  
  }
	
	/**
	 * Asks for a CPF and saves it on the sale only when confirmed; a stored document is preloaded
	 * only when it has exactly 11 characters.
	 */
	private void definirCPFCliente() {
		
		DLCPF dl = null;
		String sCPF = "";
		try {
			dl = new DLCPF();
			if (sCnpjOuCpfCli != null && sCnpjOuCpfCli.trim().length() == 11) {
				dl.setCPF(sCnpjOuCpfCli.trim());
			}
			dl.setVisible(true);
			sCPF = dl.getCPF();
			if (!dl.OK) {
				dl.dispose();
				return;
			}
			dl.dispose();
			FuncoesVendas.setCPFCliente(con, iCodVenda, sCPF);
		}
		catch (Exception err) {
			Funcoes.mensagemErro(null, "Erro definindo CPF do Cliente!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
  }	
	
	/**
	 * Deletes every PVMEIOSPAG row of the sale, using the connection passed in.
	 */
	private void deletarMeioPagtoVenda(Connection con) {

		StringBuffer sSQL = new StringBuffer();

		try {
			sSQL.delete(0, sSQL.length());
			sSQL.append("DELETE FROM PVMEIOSPAG ");
			sSQL.append("WHERE CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA = ? AND CODVENDA = ? ");
			
			PreparedStatement ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setString(3, txtTipoVenda.getVlrString());
			ps.setInt(4, iCodVenda);

			ps.execute();
			ps.close();

			if (!con.getAutoCommit()) {
		    con.commit();
			}

		} 
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao deletar Formas de pagamento da Venda.", true, con, err);
		} 
		catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao deletar Formas de pagamento da Venda", true, con, err);
		}
	}
	
	/**
	 * Copies the discount of the document the sale came from (budget, service order or pre-sale,
	 * as chosen by iRelacao) into the discount fields and recalculates. It returns at once for a
	 * sale with no linked document.
	 */
	private void getDescontoVinculado(Connection con) {
		
    if (iRelacao == 0)
    	return;
    
		String sRetorno = "";
		String sDoc = "";
		try {
			
			boolean Relacao = false;
			StringBuffer sSQL = new StringBuffer();
			// Each query takes the first linked document with a positive percentage or amount; the
			// four placeholders bind identically for all three.
			if (iRelacao == AplicativoPDV.DAV) {
		    sSQL.append("SELECT FIRST 1 O.PERCDESCORC, O.VLRDESCORC ");
		    sSQL.append("FROM VDORCAMENTO O ");
		    sSQL.append("INNER JOIN VDVENDAORC VO ON VO.CODORC=O.CODORC AND VO.TIPOORC=O.TIPOORC AND VO.CODFILIALOR=O.CODFILIAL AND VO.CODEMPOR=O.CODEMP ");
		    sSQL.append("AND VO.CODEMP = ? AND VO.CODFILIAL = ? AND VO.TIPOVENDA = ? AND VO.CODVENDA = ? ");
		    sSQL.append("WHERE O.PERCDESCORC > 0 OR O.VLRDESCORC > 0 ");
	    } 
			else if (iRelacao == AplicativoPDV.DAVOS) {
		    sSQL.append("SELECT FIRST 1 O.PERCDESCOS, O.VLRDESCOS ");
		    sSQL.append("FROM VDORDSERVICO O ");
		    sSQL.append("INNER JOIN VDVENDAOS VO ON VO.CODOS=O.CODOS AND VO.CODFILIALOS=O.CODFILIAL AND VO.CODEMPOS=O.CODEMP ");
		    sSQL.append("AND VO.CODEMP = ? AND VO.CODFILIAL = ? AND VO.TIPOVENDA = ? AND VO.CODVENDA = ? ");
		    sSQL.append("WHERE O.PERCDESCOS > 0 OR O.VLRDESCOS > 0 ");
	    } else if (iRelacao == AplicativoPDV.PREVENDA) {
		    sSQL.append("SELECT FIRST 1 O.PERCDESCPV, O.VLRDESCPV ");
		    sSQL.append("FROM VDPREVENDA O ");
		    sSQL.append("INNER JOIN VDVENDAPV VO ON VO.CODPV=O.CODPV AND VO.CODFILIALPV=O.CODFILIAL AND VO.CODEMPPV=O.CODEMP ");
		    sSQL.append("AND VO.CODEMP = ? AND VO.CODFILIAL = ? AND VO.TIPOVENDA = ? AND VO.CODVENDA = ? ");
		    sSQL.append("WHERE O.PERCDESCPV > 0 OR O.VLRDESCPV > 0 ");
	    }
			
			PreparedStatement ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setString(3, txtTipoVenda.getVlrString());
			ps.setInt(4, iCodVenda);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				// An amount above zero wins; otherwise the percentage is used, and
				// calculaDescontos then enforces the cap and the password.
				if(rs.getDouble(2) > 0) {
					txtVlrDescCupom.setVlrBigDecimal(rs.getBigDecimal(2));
				}
				else {
					txtPercDescCupom.setVlrBigDecimal(rs.getBigDecimal(1));
				}
				calculaDescontos();
			}
			ps.close();
		} 
		catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao inserir Formas de pagamento.", true, con, err);
		} 
		catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao inserir Formas de pagamento.", true, con, err);
		}
		
	}

	/**
	 * Shows EPasswordM1 for manager approval. A success is remembered, so later calls return true
	 * without asking again.
	 */
	protected boolean senhaGerente(String[] args) {

		if (bPermitiuGerencia) {
			return true;
		}
		
		boolean retorno = false;

		EPasswordM1 fpw = new EPasswordM1(this, 6, args, null, con);

		fpw.execShow();

		if (fpw.OK) {
			bPermitiuGerencia = true;
			retorno = true;
		}

		fpw.dispose();

		return retorno;
	}

	/**
	 * Password context: document kind, sale code, two values of 1 and the net value, trimmed as
	 * strings.
	 */
	public String[] getParansPass() {

		return (new String[] { "Venda", txtCodVenda.getVlrString().trim(), String.valueOf(1), String.valueOf(1), txtVlrCupom.getVlrString().trim() });
	}
	
	/**
	 * Emits the NFC-e for the sale. It applies CFOP and discount corrections, processes the note,
	 * and on failure falls back to offline emission when any of the three offline conditions
	 * holds. Errors are shown and logged without being rethrown.
	 */
	private void emitirNFCe() {

		EmissorNFeNFCe400 emissorNFCe = null;
		// The arguments "65", "V" and "VD" are passed to the emitter as given.
		emissorNFCe = new EmissorNFeNFCe400(this, "65", "V", "VD");
		emissorNFCe.setParametrosNFCe();
		
		bProcessouNFCe = false;

		try {

			if (bUsarPergEmiteDANFe) {
				if (Funcoes.mensagemConfirma(null, "Deseja imprimir a NFCe?") == JOptionPane.OK_OPTION) {
					bEmiteDANFe = true;
				}
				else {
					bEmiteDANFe = false;
				}
			}
			
			state("Processando NFCe - Aguarde...");
			Funcoes.TimerTela();

			Aplicativo.setNivelMensagens(1);

			sValores = getValores();

			FuncoesVendas.corrigirCFOPNFCe(con, txtCodVenda.getVlrInteger());
			
			// When the discount correction reports true it is applied once more and ICMS is
			// recalculated.
			if(FuncoesVendas.corrigirDescVenda(con, txtCodVenda.getVlrInteger())) {
				FuncoesVendas.corrigirDescVenda(con, txtCodVenda.getVlrInteger());
				FuncoesVendas.recalcularICMS(con, txtCodVenda.getVlrInteger().intValue());
			}
			
			// The emitter processes the note only if it can load the sale; otherwise
			// bProcessouNFCe stays false and the offline check below decides.
			if(emissorNFCe.setRsdaVenda(txtCodVenda.getVlrInteger())) {
				emissorNFCe.setNivelMensagens(0);
				emissorNFCe.setValores(sValores);
				emissorNFCe.setEmitirDANFe(bEmiteDANFe);
				
				bProcessouNFCe = emissorNFCe.processaNFCe(false,  true);
			}
			
			// Falls back to offline when the note was not processed and offline-on-failure is set,
			// offline mode is already on, or there is no internet connection.
			if ( ( (bProcessouNFCe == false) && (Aplicativo.OfflineSeNaoProcNFCe.equals("S")) ) || 
				   ( (bProcessouNFCe == false) && (Aplicativo.OfflineNFCe.equals("S")) ) || 
					 ( (bProcessouNFCe == false) && (Aplicativo.conexaointernet == false) ) ) {
												
					// Forces the global offline flag for the fallback and restores the saved value
					// afterwards, on the paths that reach that line.
					String sOffline = Aplicativo.OfflineNFCe;
					
					Aplicativo.OfflineNFCe = "S";
										
					// A status of "N" counts as already authorized, so nothing is emitted again.
					if (FuncoesVendas.getStatusNFe(con, txtCodVenda.getVlrInteger()).equals("N")) {
						Funcoes.mensagemTemp("NFCe da Venda: " + txtCodVenda.getVlrInteger() + " já foi autorizada!", "Emissor NFCe", 2);
						bProcessouNFCe = true;						
					}
					else {
							
						bProcessouNFCe = emissorNFCe.processaNFCeOffLine();
						
						if(bProcessouNFCe == false) {
							
							Funcoes.mensagemTemp("Não foi possível processar OffLine!", "Emissor", 3);
													
						}
					
					}
					
					Aplicativo.OfflineNFCe = sOffline;
					
			}
			
		}
		catch (Exception err) {
			Funcoes.mensagemErro(null, "Erro ao emitir NFCe!\n" + err.toString(), true, con, err);
			err.printStackTrace();
		}

		state("Processamento finalizado.");
		Funcoes.TimerTela();
	}
	
	/**
	 * Emits the note offline: generates the NFe processing file, prints the external DANFe, sets
	 * the sale lock flag to "N" and records status "O". bProcessouNFCe is set only if the sale
	 * loads.
	 */
	private void emitirNFCeOffline() {
		
		EmissorNFeNFCe400 emissorNFCe = null;
		emissorNFCe = new EmissorNFeNFCe400(this, "65", "V", "VD");
		emissorNFCe.setParametrosNFCe();
		
		emissorNFCe.setEmitirDANFe(bEmiteDANFe);
		
		Aplicativo.setNivelMensagens(1);
		
		if (emissorNFCe.setRsdaVenda(txtCodVenda.getVlrInteger())) {

			emissorNFCe.setNivelMensagens(0);

			emissorNFCe.gerarNFeProc(txtCodVenda.getVlrInteger());
			emissorNFCe.emitirDANFeExt();				  
			FuncoesVendas.bloqueioVenda(con, "N", txtCodVenda.getVlrInteger());
		  FuncoesNFe400.setStatusNFe(txtCodVenda.getVlrInteger(), "O", "1");
		  
			bProcessouNFCe = true;
			   
		}
		
	}
	
	/**
	 * Reissues the note offline with the global offline flag forced on, unless the sale's status
	 * is already "N", and restores the flag afterwards.
	 */
	private void reemitirNFCe() { 
		
		bProcessouNFCe = false;
		
		String sOffline = Aplicativo.OfflineNFCe;
		
		Aplicativo.OfflineNFCe = "S";
		
		if (FuncoesVendas.getStatusNFe(con, txtCodVenda.getVlrInteger()).equals("N")) {
			Funcoes.mensagemTemp("NFCe da Venda: " + txtCodVenda.getVlrInteger() + " já foi autorizada!", "Emissor NFCe", 2);
			bProcessouNFCe = true;						
		}
		else {
			emitirNFCeOffline();
		}
		
		Aplicativo.OfflineNFCe = sOffline;
	
	}
	
	/**
	 * Closing path for the simplified document. It finalizes the sale, gives it the next "99"/"PL"
	 * document number and type 504, posts it to the register when bMovCaixa is set, then prints
	 * the sale and, optionally, an order PDF. The value it returns is false.
	 */
	private synchronized boolean emitirVendaSimpl() {

		boolean fechavenda = false;
		try {
			state("Aguarde...");
			Funcoes.TimerTela();
			lcVendedor.carregaDados();
			finalizaVenda();
			int iCodVenda = txtCodVenda.getVlrInteger();	
			//atualiza tipo de mov. pra emissao simplificada.
			
			String sCodDocFisc = "99"; 
			String sSerie = "PL";
			int iDocSerie = 0;
			
			// Numbering uses the remote connection when Aplicativo provides one, and the local one
			// otherwise.
			Connection conServ = (Aplicativo.getConexaoR() != null) ? Aplicativo.getConexaoR() : Aplicativo.con;
			
			// The next number is the last one plus one, and it is saved right away. Example: last
			// 41 gives 42.
			iDocSerie = Funcoes.getUltDoctoSerie(conServ, sCodDocFisc, sSerie) + 1;
			
			Funcoes.gravaUltDoctoSerie(conServ, sCodDocFisc, sSerie, iDocSerie);
			
			int iCodTipoMovAtual = 0;
			String sCodDocFiscAtual = "";
			String sSerieAtual = "";
			
			// Writes the type, series and document number and reads them back, up to 20 tries,
			// stopping as soon as all three match.
			for (int iQtdTent=0; iQtdTent < 20; iQtdTent++) {
				
		    FuncoesVendas.setTipoMovCDFSerieDocto(con, iCodVenda, 504, sSerie, sCodDocFisc, iDocSerie);

		    iCodTipoMovAtual = FuncoesVendas.getCodTipoMov(con, iCodVenda);
				sCodDocFiscAtual = FuncoesVendas.getCodDocFisc(con, iCodVenda);
				sSerieAtual = FuncoesVendas.getSerie(con, iCodVenda);
				
				if ( iCodTipoMovAtual == 504 && sCodDocFiscAtual.equals("99") && sSerieAtual.equals("PL") ) {
					break;
				}
				
			}
			
			// If the sale still does not show type 504, "99" and "PL", the method stops before the
			// register and the prints.
			if ( (iCodTipoMovAtual != 504) || (!sCodDocFiscAtual.equals("99") ) || (!sSerieAtual.equals("PL") ) ) {
				Funcoes.mensagemErro(null, "Não consegui alterar os dados da Venda!");
				return fechavenda;
			}
			
			
			FuncoesVendas.corrigirCFOPNFe(con, iCodVenda);
	    // The sale's vendor is set to 1 on this path.
	    FuncoesVendas.setCodVendedor(con, iCodVenda, 1);	
	    if (bMovCaixa) {
	    	FuncoesVendas.fechamentoCaixa(con, txtVlrCupom.getVlrBigDecimal(), iCodCaixa, txtTipoVenda.getVlrString(), iCodVenda);
	    }
	    if (Aplicativo.bEmitirVenda) {
				state("Emitindo Venda...");
				Funcoes.TimerTela();

		
				boolean bEmitir = true;
	
				try {
					String sLayout = "";
					JRResultSetDataSource jrRS = null;
					JasperPrint relJasper = null;
					HashMap<String, Object> hParam = null;					
				
					// The print question is asked only when the preference for asking is set;
					// otherwise the sale prints directly.
					if (bUsarPergEmiteDANFe) {
						if (Funcoes.mensagemConfirma(null, "Deseja imprimir a Venda?") == JOptionPane.OK_OPTION) {
							bEmitir = true;
						}
						else {
							bEmitir = false;
						}
					}
					else {
						bEmitir = true;
					}
																							 
					// Starts from the company data map and adds the sale keys, connection,
					// subreport folder and received value; the change is passed as "0.00".
					hParam =  Aplicativo.empresa.getAll();
					hParam.put("CODEMP", Aplicativo.iCodEmp);
					hParam.put("CODFILIAL", Aplicativo.iCodFilial);
					hParam.put("CODVENDA", iCodVenda);
					hParam.put("TIPOVENDA", "V");
					hParam.put("REPORT_CONNECTION", con);
					hParam.put("SUBREPORT_DIR","erp/layout/ven/");
					hParam.put("VLRRECEBIDO",txtVlrPago.getVlrString().replace(",", "."));
					hParam.put("VLRTROCO","0.00");
					hParam.put("USAREFPROD", false);
					hParam.put("USABARRPROD", false);
					
					if (bEmitir) {
						
						sLayout = "/erp/layout/ven/VENM06.jasper";
						
					  jrRS = new JRResultSetDataSource(FuncoesVendas.getRsVenda(iCodVenda, "DESCPROD", false));
						
					  relJasper = JasperFillManager.fillReport(EPrinterJob.class.getResourceAsStream(sLayout), hParam, jrRS);
					  JasperPrintManager.printReport(relJasper, false);	
					}
					
					// The order layout reuses hParam from the sale print. hParam is filled before
					// the sale print prompt, so it is set here even if that print was declined.
					if(Aplicativo.bEmitirPedido) {
						// The order PDF is written under the system folder as Pedido plus the sale
						// code, and printed on the "PD" workstation printer when one is
						// configured.
						String ArqPDF = Aplicativo.pastaSistema + "/pedidos/Pedido" + iCodVenda + ".pdf";
	
						sLayout = "/erp/layout/ven/VENM19.jasper";
						
						String sImpressora = Funcoes.getImpressora("PD");
						
						jrRS = new JRResultSetDataSource(FuncoesVendas.getRsVenda(iCodVenda, "DESCPROD", false));
				  	
			  	  relJasper = JasperFillManager.fillReport(EPrinterJob.class.getResourceAsStream(sLayout), hParam, jrRS);
			  	  JasperPrintManager.printReport(relJasper, false);
			  	  
		  	  	byte[] pdf = JasperExportManager.exportReportToPdf(relJasper);
		  	  	FileOutputStream fos = new FileOutputStream(ArqPDF);
			  	  fos.write(pdf);
		  	  	fos.close();
		  	  	fos = null;
		  	  	
		  	  	if(sImpressora == null) {
		  	  		Funcoes.mensagemInforma(this, "Não existe impressora configurada na Estação de trabalho para Pedidos.");
		  	  	}
		  	  	else {
		  	  		Funcoes.imprimePDF(ArqPDF.trim(), sImpressora.trim());
		  	  	}
					}
				}
				catch ( Exception err ) {
					Funcoes.mensagemErro( null, "Erro Emitindo a Venda!\n" + err.getMessage(), true, con, err );
					err.printStackTrace();
				}
			}
		}
		catch (Exception err) {
			Funcoes.mensagemErro( null, "Erro Emitindo Venda Simplificada!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}	
		
		state("Emissão finalizada.");
		Funcoes.TimerTela();

		return fechavenda;
	}
	
	/**
	 * Passes the connection to the three lookup lists, then loads the plan and vendor descriptions
	 * for the codes set in the constructor.
	 */
	public void setConexao(Connection cn) {

		super.setConexao(cn);
		lcPlanoPag.setConexao(cn);
		lcVendedor.setConexao(cn);
		lcMesa.setConexao( cn );
		txtCodVenda.setVlrInteger(new Integer(iCodVenda));
		lcPlanoPag.carregaDados();
		lcVendedor.carregaDados();
	}

	/**
	 * Keyboard shortcuts: F2 to F12 pick payment methods, Ctrl with D, P or C opens the discount,
	 * plan or commission field, Ctrl+B toggles the simplified document, Enter records the typed
	 * amount and Delete removes the selected row. Other keys go to FFDialogo.
	 */
	public void keyPressed(KeyEvent kevt) {
		
		if (kevt.getKeyCode() == KeyEvent.VK_CONTROL) {
			CTRL = true;
		} 
		else if (kevt.getSource() == btOK && txtVlrPago.getVlrDouble() >= txtVlrCupom.getVlrDouble() ) {
			btOK.doClick();
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F2 && txtVlrMeioPag.hasFocus()) {
			btF2.doClick();
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F3) {
			btF3.doClick();
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F4) {
			// F4 is ignored in generic mode because the credit button is not on screen.
			if(!bPagGenerico) {
			  btF4.doClick();
			}
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F5) {
      if (bPagGenerico) {
				btTEF.doClick();
			}
			else {
				btF5.doClick();
			}
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F6) {
				btF6.doClick();
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F7) {
			btF7.doClick();
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F8) {
			btF8.doClick();
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F9) {
			btF9.doClick();
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F10) {
			btF10.doClick();
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F11) {
			btF11.doClick();
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_F12) {
			btF12.doClick();
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_D) {

			if (CTRL) {
				btDesc.doClick();
			}

			CTRL = false;
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_P) {

			if (CTRL) {
				btPlPag.doClick();
			}

			CTRL = false;
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_C) {

			if (CTRL) {
				btComis.doClick();
			}

			CTRL = false;
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_B) {

			// The status label shows "V" when the simplified document is selected and "N" when it
			// is not.
			if (CTRL) {

				if (!emiteVendaSimpl) {
					emiteVendaSimpl = true;
					state("V");
				}
				else {
					emiteVendaSimpl = false;
					state("N");
				}

			}

			CTRL = false;
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_ENTER && txtVlrMeioPag.hasFocus()) {
			
			// A TEF amount may not exceed what is still owed. Example: net 100 and paid 30 give
			// change -70, so 80 is refused and 70 is accepted.
			if((iCodMeioPag == 3 || 
				  iCodMeioPag == 4 || 
				  iCodMeioPag == 13 || 
				  iCodMeioPag == 5)
					&&
					(txtVlrMeioPag.getVlrDouble() > txtVlrTroco.getVlrDouble() * -1)) {
				Funcoes.mensagemErro(this, "Valor não permitido para transações TEF!");
				txtVlrMeioPag.setVlrString("");
				txtVlrMeioPag.requestFocus();
			}
			else if(txtVlrMeioPag.getVlrString().length() > 7) {
				txtVlrMeioPag.setVlrString("");
				txtVlrMeioPag.requestFocus();
			}
			else {
				confirmaMeioPag(iCodMeioPag, txtMeioPag.getVlrString(), txtVlrMeioPag.getVlrBigDecimal());		
				txtVlrMeioPag.setVlrString("");
			}
		} 
		else if (kevt.getKeyCode() == KeyEvent.VK_DELETE) {
			if (tabMeiosPag.hasFocus()){
				btExcluir.doClick();
			}
		}
		else {
			super.keyPressed(kevt);
		}

	}

	/**
	 * Strips any minus sign typed into the discount or payment value fields, so those values
	 * cannot be entered as negative.
	 */
	public void keyReleased(KeyEvent kevt) {
		
		if (kevt.getKeyChar() == '-') {
			if (txtPercDescCupom.hasFocus()) {
				txtPercDescCupom.setVlrString(txtPercDescCupom.getVlrString().replace("-", ""));
			}
			if (txtVlrDescCupom.hasFocus()) {
				txtVlrDescCupom.setVlrString(txtVlrDescCupom.getVlrString().replace("-", ""));
			}
			if (txtVlrMeioPag.hasFocus()) {
				txtVlrMeioPag.setVlrString(txtVlrMeioPag.getVlrString().replace("-", ""));
			}
		}
	}

	public void mouseClicked(MouseEvent e) {
		
	}

	public void mouseEntered(MouseEvent e) {
		
  }

	public void mouseExited(MouseEvent e) {
		
  }

	public void mousePressed(MouseEvent e) {
		
  }

	public void mouseReleased(MouseEvent e) {
		
  }

	public void focusGained(FocusEvent arg0) {
		
  }

	/**
	 * Keeps the two discount fields exclusive and recalculates the net value when either loses
	 * focus. It then suggests the remaining amount. Example: gross 200, discount 20 and paid 50
	 * give net 180 and a suggestion of 130.
	 */
	public void focusLost(FocusEvent fevt) {
    
		if (fevt.getSource() == txtVlrDescCupom) {

			// A non-zero amount clears the percentage before recalculating, so the amount takes
			// priority.
			if (txtVlrDescCupom.getVlrDouble() != 0) {
				txtPercDescCupom.setVlrBigDecimal(new BigDecimal(0));
				calculaDescontos();
			}
		}
		
		if (fevt.getSource() == txtPercDescCupom && txtVlrDescCupom.getVlrDouble() == 0 && txtPercDescCupom.getVlrDouble() != 0) {
			calculaDescontos();
		}
		else if (fevt.getSource() == txtPercDescCupom && txtVlrDescCupom.getVlrDouble() == 0 && txtVlrDescCupom.getVlrDouble() == 0) {
			txtVlrCupom.setVlrBigDecimal(bdVlrCupom);
		}
		else if (fevt.getSource() == txtPercDescCupom && txtVlrDescCupom.getVlrDouble() > 0) {
			
			txtPercDescCupom.setVlrBigDecimal(new BigDecimal(0));
			
		}

		if(fevt.getSource() == txtPercDescCupom || fevt.getSource() == txtVlrDescCupom) {
			txtVlrMeioPag.setVlrBigDecimal(txtVlrCupom.getVlrBigDecimal().subtract((txtVlrPago.getVlrDouble() == 0.00 ? new BigDecimal(0) : txtVlrPago.getVlrBigDecimal())));
		}
	}

	/**
	 * Required by CarregaListener; lcVendedor loads need no action here.
	 */
	public void beforeCarrega(CarregaEvent e) { }

	public void afterCarrega(CarregaEvent e) { }

}
