/*
 * Runs the payment dialog for one installment of a receivable. The operator splits the amount due
 * across payment methods, and each confirmed entry is written at once as a FNITRECMEIOSPAG row,
 * added to the on-screen table and added to the running total bVlrPago. calculaValoresFechamento
 * turns that total into the paid and change fields. Card entries go through cTef, either by a
 * request/response file exchange (operator code 0) or by an interactive session on a background
 * ProcessoSec. On OK the installment row of FNITRECEBER is updated, change is booked against one
 * payment row, and pending card receipts are printed when TEF is configured.
 */
package erp.financeiro;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.AplicativoPDV;
import erp.telas.EPasswordM1;
import erp.telas.FFDialogo;
import erp.telas.TEFDial;
import erp.telas.TEFMessage;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.Processo;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTabbedPanePad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ObjetoHistorico;
import org.elsatia.componentes.ProcessoSec;
import org.elsatia.componentes.Tabela;

/**
 * Acts as listener for its own buttons, keys, the focus of the discount and value fields, and the
 * seller lookup's load events. The mouse, focusGained and load callbacks are empty, so only
 * actions, keys and focusLost drive the dialog.
 */
public class DLPagtoItReceber extends FFDialogo implements CarregaListener, MouseListener, FocusListener {
	
	private static final long serialVersionUID = 1L;
	
	private static final int CASAS_DEC = Aplicativo.casasDec;
	
	/**
	 * Decimal places for every money field below, read once from the application setting when the
	 * class loads.
	 */
	private static final int CASAS_DEC_FIN = Aplicativo.casasDecFin;
	
	/**
	 * Never placed on screen; setConexao fills it with the receivable code so that getParansPass
	 * can hand it to the manager password dialog.
	 */
	private final JTextFieldPad txtCodRec = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private final JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private final JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private final JTextFieldPad txtCodVend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private final JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private final JTextFieldFK txtNomeVend = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private final JTextFieldPad txtNumConta = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	private final JTextFieldFK txtDescConta = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private final JTextFieldPad txtCodPlanConta = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );

	private final JTextFieldPad txtCodPlan = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );

	private final JTextFieldFK txtDescPlan = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Discount by value and discount by percentage exclude each other: focusLost zeroes the
	 * percentage when a value is typed, and calculaDescontos only applies one of them while the
	 * other is zero.
	 */
	private final JTextFieldPad txtVlrDescItRec = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 12, DLPagtoItReceber.CASAS_DEC_FIN );

	private final JTextFieldPad txtPercDescItRec = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 12, DLPagtoItReceber.CASAS_DEC_FIN );

	/**
	 * Net amount still due after discount. Suggested amounts, the paid-in-full checks and
	 * gravaRecebimento all compare against this field, not against bdVlrAPagItRec.
	 */
	private final JTextFieldFK txtVlrAPagItRec = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 12, DLPagtoItReceber.CASAS_DEC_FIN );

	private final JTextFieldFK txtVlrPago = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 12, DLPagtoItReceber.CASAS_DEC_FIN );

	/**
	 * Paid minus net due, so it stays negative while money is still owed and turns positive when
	 * change must be returned; keyPressed uses its negation as the ceiling for card entries.
	 */
	private final JTextFieldFK txtVlrTroco = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 12, DLPagtoItReceber.CASAS_DEC_FIN );

	/**
	 * Caption of the payment method chosen by the last function-key button; its text becomes the
	 * table description of the next entry.
	 */
	private final JTextFieldFK txtMeioPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 20, 0 );

	/**
	 * Amount the operator types for the chosen method; Enter in this field confirms the entry
	 * through confirmaMeioPag.
	 */
	private final JTextFieldPad txtVlrMeioPag = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 12, DLPagtoItReceber.CASAS_DEC_FIN );

	private JButton btF2 = new JButton( "Dinheiro (F2)" );

	private JButton btF3 = new JButton( "Cheque (F3)" );

	private JButton btF4 = new JButton( "Crédito (F4)" );

	private JButton btF5 = new JButton( "Débito (F5)" );

	private JButton btF6 = new JButton( "Vale Al.(F6)" );

	private JButton btF7 = new JButton( "Vale Re.(F7)" );

	private JButton btF8 = new JButton( "Vale Pr.(F8)" );

	private JButton btF9 = new JButton( "Vale Co.(F9)" );

	private JButton btF10 = new JButton( "Cr.Loja(F10)" );

	private JButton btF11 = new JButton( "Outros(F11)" );

	private JButton btDesc = new JButton( "Desc.(Ct+D)" );

	private JButton btComis = new JButton( "Comiss.(Ct+C)" );

	private JButton btPlPag = new JButton( "Pl.Pag.(Ct+P)" );

	/**
	 * Placed on screen only in the generic layout; in the other layout F5 clicks the debit button
	 * instead.
	 */
	private JButton btTEF = new JButton( "TEF (F5)" );

	private JButton btExcluir = new JButton( "Excluir" );

	private final Vector<String> vVals = new Vector<String>();

	private final Vector<String> vLabs = new Vector<String>();

	private final JTabbedPanePad tpn = new JTabbedPanePad();

	private final JPanelPad pnRec = new JPanelPad( 400, 300 );

	/**
	 * Each of the four ListaCampos backs one lookup field and fills its description from the table
	 * named in montaListaCampos.
	 */
	private final ListaCampos lcVendedor = new ListaCampos( this, "VD" );

	private final ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private final ListaCampos lcConta = new ListaCampos( this );

	private final ListaCampos lcPlan = new ListaCampos( this );

	/**
	 * Set when Control goes down and cleared by the next D, P or C key, which gives the Ctrl+D,
	 * Ctrl+P and Ctrl+C shortcuts in keyPressed.
	 */
	private boolean CTRL = false;

	private boolean SHIFT = false;

	/**
	 * Receivable code and installment number together select the single FNITRECEBER row and its
	 * FNITRECMEIOSPAG rows in every query of this class.
	 */
	private int iCodRec = 0;

	private int iNParcItRec = 0;

	/**
	 * Parsed from the document string in param 3, or 0 when that string is empty; it is sent with
	 * each TEF request and is the prefix of the TEF request number.
	 */
	private int iNumCupom = 0;

	/**
	 * Cash register code written into each payment row.
	 */
	private int iCodCaixa = 0;

	/**
	 * When non-zero, gravaRecebimento builds its history object from this code instead of from
	 * HISTORICO_PADRAO.
	 */
	private Integer iCodHist = 0;

	/**
	 * Prefix of the note written on the installment; gravaRecebimento appends a fixed suffix to
	 * it.
	 */
	private String sObsItRec = "";

	/**
	 * Templates with placeholder tokens in angle brackets; gravaRecebimento uses the first one
	 * when no history code was passed.
	 */
	private static final String HISTORICO_PADRAO = "REC.REF.AO SÉRIE/DOCTO: <SERIE>/<DOCUMENTO>";
	
	private static final String HISTORICO_PADRAO1 = "REC.REF.A OS Nº: <OS>";
	
	private boolean trocouCli = false;

	/**
	 * Argument array of the constructor, kept because montaListaCampos reads index 11 after the
	 * constructor has finished with the rest.
	 */
	private Object[] param;
	
	/**
	 * Receipt text of all TEF transactions of this installment. Lines are separated by '#' and
	 * receipts by five <BR> tags plus '#'. carregaMeiosPagItRec and the interactive TEF loop fill
	 * it; emiteCCDTef prints it.
	 */
	private StringBuilder comprovanteTEF = new StringBuilder();

	/**
	 * Set before pagaRecebimento runs, so a second OK press, even after a failed save, takes the
	 * error branch of actionPerformed and cancels the dialog instead of writing the installment
	 * again.
	 */
	private boolean recebFechado = false;

	/**
	 * Amount due as passed in, before discount. calculaDescontos recomputes the net from this base
	 * on every call, so discounts entered one after another never compound.
	 */
	private BigDecimal bdVlrAPagItRec = null;

	/**
	 * Maximum discount percentage from preferences; null means no limit, and a stored value of 100
	 * or more is also turned into null by getPreferencias.
	 */
	private BigDecimal bPerMaxDesc;
	
	/**
	 * Column 0 holds the item code, column 1 the payment form code, column 2 the description and
	 * column 3 the amount as text with a decimal comma; excluiMeioPagSelecionado reads the columns
	 * back in that layout.
	 */
	private final Tabela tabMeiosPag = new Tabela();
	
	/**
	 * Payment form code of the method chosen last: 1 cash, 2 check, 3 credit, 4 debit, 5 TEF, 6
	 * store credit, 7 to 10 vouchers, 12 others. Codes 3, 4 and 5 take the TEF path.
	 */
	private int iCodMeioPag = 0;
	
	/**
	 * Running sum of the amounts of the payment rows on screen; it is changed in step with every
	 * table row added or removed and copied into txtVlrPago by calculaValoresFechamento.
	 */
	private BigDecimal bVlrPago = new BigDecimal( 0 );

	/**
	 * Counter behind getNumSeqSolicitacaoTef; it starts at 0 for each dialog, so the first request
	 * number ends in 1.
	 */
	private int iNumSeqSolicitacao = 0;

	/**
	 * Paths of the request file and the two response files of the file-based TEF exchange, read
	 * only when codOperadoraTEF is 0.
	 */
	private String sEndArqReq001Tef = null;

	private String sEndArqRespStsTef = null;

	private String sEndArqResp001Tef = null;

	private String sNomeCli;

	private String sCnpjOuCpfCli;

	private String sEndCli;

	/**
	 * Number of copies of each card receipt that emiteCCDTef prints; it stays 1 when the
	 * preference is null or no preference row is found.
	 */
	private Integer iNumViasCCD = 1;

	/**
	 * Message that the TEF printing thread leaves for pagaRecebimento, which shows it on its own
	 * thread and then clears it.
	 */
	private String txtMensagemOperador = null;

	/**
	 * Set by the background process of geraCCDTef once emiteCCDTef returns; pagaRecebimento waits
	 * in a loop on this flag.
	 */
	private boolean emitiuComprovante = false;

	/**
	 * Date and time fixed at construction and sent with every TEF request of this dialog, so all
	 * of its transactions share one timestamp.
	 */
	private Date dataItRec;

	private Time horaItRec;
	
	/**
	 * Operator code from param 20. -1 means no TEF: the TEF button is disabled, cTef stays null,
	 * and card methods are saved like any other method. 0 selects the file exchange; any other
	 * value selects the interactive session.
	 */
	private Integer codOperadoraTEF;
	
	/**
	 * Read from preferences with a database default of 0.
	 */
	private BigDecimal bVlrCpfCupom = new BigDecimal( 0 );
	
	/**
	 * Status line for TEF progress; state writes to it from both the dialog and the background
	 * thread.
	 */
	private JLabelPad lbStatus = new JLabelPad();

	//Configurações TEF Cappta
	private boolean bUsaTefCappta = false;

	//Configurações TEF SiTef
	private boolean bUsaTefSiTef = false;
	
	/**
	 * Address, store code, terminal and operator passed to cTef to open each interactive TEF
	 * session.
	 */
	private String sIpSiTef = null;
	
	private String sCodigoLoja = null;
	
	private String sNumTerminal = null;
	
	private String sOperador = null;
	
	/**
	 * Chooses the compact layout with only cash, check and TEF in the top row. It is true when the
	 * preference is null or 'S', or when the interactive TEF flag is off, but it is always false
	 * when codOperadoraTEF is -1.
	 */
	private boolean bPagGenerico = false;

	/**
	 * Compared with the text the interactive session collects for field type 500; the default
	 * empty string is kept when the preference is null.
	 */
	private String sSenhaSupervisor = "";

	private TEFDial cTef = null;

	private String[] sValores = null;

	/**
	 * Kind of document the sale came from, compared against the AplicativoPDV constants by
	 * getDescontoVinculado; 0 means none.
	 */
	private int iRelacao;
	
	/**
	 * True when the preference asks for a manager password before a discount is applied.
	 */
	private boolean bPermGerencia = false;

	/**
	 * Set once the manager password has been accepted, so senhaGerente does not ask again during
	 * this dialog.
	 */
	private boolean bPermitiuGerencia = false;

	private boolean bIncluiuCaixa = false;

	private boolean bFechaRec = false;
	
	private final boolean bMovCaixa;

	/**
	 * Expects args in a fixed layout: 0 receivable code, 1 installment, 2 amount due, 3 document
	 * number as text, 4 payment plan, 5 connection, 6 array with the client code first, 7
	 * client-changed flag, 9 history code, 10 note, 11 seller-lock flag, 12 seller, 13 relation
	 * type, 14 to 16 client tax id, name and address, 17 cash register, 18 account, 19 planning
	 * code, 20 TEF operator.
	 */
	public DLPagtoItReceber( Object[] args, boolean bMovCaixa ) {

		setTitulo( "Pagamento do Recebimento" );
		setAtribos( 600, 580 );
		
		this.bMovCaixa = bMovCaixa;

		param = args;

		iCodRec = (Integer) param[ 0 ];
		iNParcItRec = (Integer) param[ 1 ];
		txtVlrAPagItRec.setVlrBigDecimal( (BigDecimal) param[ 2 ] );
		// Kept apart from the field so that later discounts always start from the full amount.
		bdVlrAPagItRec = (BigDecimal) param[ 2 ];
		String sDocVenda = (String) param[ 3 ];
		// Only the empty string is turned into 0; any other text that is not a number makes
		// parseInt throw and the dialog is not built.
		iNumCupom = sDocVenda.equals( "" ) ? 0 : Integer.parseInt( (String) param[ 3 ] );
		txtCodPlanoPag.setVlrInteger( (Integer) param[ 4 ] );
		txtCodCli.setVlrString( ( (String[]) param[ 6 ] )[ 0 ] );
		trocouCli = (Boolean) param[ 7 ];
		iCodHist = (Integer) param[ 9 ];
		sObsItRec = (String) param[ 10 ];
		txtCodVend.setVlrInteger( (Integer) param[ 12 ] );
		iRelacao = (Integer) param[ 13 ];
		sCnpjOuCpfCli = (String) param[ 14 ];
		sNomeCli = (String) param[ 15 ];
		sEndCli = (String) param[ 16 ];
		iCodCaixa =(Integer) param[ 17 ];
		txtNumConta.setVlrString( (String) param[ 18 ] );
		txtCodPlan.setVlrString( (String) param[ 19 ] );
		dataItRec = new Date( System.currentTimeMillis() );
		horaItRec = new Time( System.currentTimeMillis() );
		// Must be read before getPreferencias, which uses it to force the generic layout off when
		// there is no TEF.
		codOperadoraTEF = (Integer) param[ 20 ];
		
		if ( codOperadoraTEF == -1 ) {
			btTEF.setEnabled( false );
		} else {
			cTef = new TEFDial();
		}
		
		// File-based exchange only: the three file paths come from the application.
		if ( codOperadoraTEF == 0 ) {
			sEndArqReq001Tef = AplicativoPDV.getEndArqReq001Tef();
			sEndArqRespStsTef = AplicativoPDV.getEndArqRespStsTef();
			sEndArqResp001Tef = AplicativoPDV.getEndArqResp001Tef();
		}

		// Preferences are loaded before montaTela because bPagGenerico decides the button layout
		// there.
		getPreferencias( (Connection) param[ 5 ] );

		// The lookup bindings must exist before setConexao loads their data.
		montaListaCampos();
		montaTela();

		// setConexao also sets con, which carregaMeiosPagItRec needs a few lines below.
		setConexao( (Connection) param[ 5 ] );

		// Keeps the payment plan lookup from committing on its own while the operator changes the
		// plan here.
		lcPlanoPag.setPodeCommit( false );

		txtVlrDescItRec.addFocusListener( this );
		txtPercDescItRec.addFocusListener( this );

		lcVendedor.addCarregaListener( this );
		
		// Rebuilds the table and bVlrPago from the rows already saved for this installment. A
		// reopened dialog therefore starts with earlier payments not yet confirmed by OK counted.
		carregaMeiosPagItRec();

		// Opens with the focus on the amount field, so the operator can type a value and press
		// Enter at once.
		setPrimeiroFoco( txtVlrMeioPag );

		// Selects cash as the starting method and, through the action handler, fills the amount
		// field with what is still owed.
		btF2.doClick();

	}
	
	/**
	 * Binds each lookup field to its table: the code field is the key column and the description
	 * field is filled when a code is loaded. All four lookups are read-only. The planning lookup
	 * also adds a fixed filter on plan type and level, so only planning codes that match it can be
	 * chosen.
	 */
	private void montaListaCampos() {

		//Tabela Plano de Pagamento
		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", ListaCampos.DB_PK, true ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", ListaCampos.DB_SI, false ) );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setReadOnly( true );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );
		txtCodPlanoPag.setFK( true );

		//Tabela comissionado
		lcVendedor.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comis.", ListaCampos.DB_PK, false ) );
		lcVendedor.add( new GuardaCampo( txtNomeVend, "NomeVend", "Nome do Comissionado", ListaCampos.DB_SI, false ) );
		lcVendedor.montaSql( false, "VENDEDOR", "VD" );
		lcVendedor.setReadOnly( true );
		txtCodVend.setTabelaExterna( lcVendedor );
		txtCodVend.setFK( true );
		txtCodVend.setNomeCampo( "CodVend" );
		// Param 11 true makes the seller field read-only, so a seller fixed by the caller cannot
		// be changed.
		txtCodVend.setAtivo( !(Boolean)param[ 11 ] );

		//Tabela Conta
		lcConta.add( new GuardaCampo( txtNumConta, "NumConta", "Nº Conta", ListaCampos.DB_PK, true ) );
		lcConta.add( new GuardaCampo( txtDescConta, "DescConta", "Descrição da Conta", ListaCampos.DB_SI, false ) );
		lcConta.add( new GuardaCampo( txtCodPlanConta, "CodPlan", "Cód.Planejamento da Conta", ListaCampos.DB_SI, false ) );
		lcConta.montaSql( false, "CONTA", "FN" );
		lcConta.setReadOnly( true );
		txtNumConta.setTabelaExterna( lcConta );
		txtNumConta.setFK( true );
		txtNumConta.setNomeCampo( "NumConta" );

		//Tabela Plano de planejamento
		lcPlan.add( new GuardaCampo( txtCodPlan, "CodPlan", "Cód.Plan.", ListaCampos.DB_PK, true ) );
		lcPlan.add( new GuardaCampo( txtDescPlan, "DescPlan", "Descrição do Planejamento", ListaCampos.DB_SI, false ) );
		lcPlan.setWhereAdic( "TIPOPLAN = 'R' AND NIVELPLAN = 6" );
		lcPlan.montaSql( false, "PLANEJAMENTO", "FN" );
		lcPlan.setReadOnly( true );
		txtCodPlan.setTabelaExterna( lcPlan );
		txtCodPlan.setFK( true );
		txtCodPlan.setNomeCampo( "CodPlan" );

	}

	/**
	 * Places the widgets with absolute coordinates on a single tab. The top row depends on
	 * bPagGenerico: two methods plus TEF in larger buttons, or four card and cash methods; both
	 * layouts share the voucher, store credit, others and shortcut rows below. All buttons report
	 * to actionPerformed, and the amount field reports focus changes to focusLost.
	 */
	private void montaTela() {

		c.add( tpn );

		tpn.add( "Pagamento", pnRec );

		setPainel( pnRec );
		
		// Column order matches the rows built in confirmaMeioPag and carregaMeiosPagItRec: item
		// code, form code, description, amount.
		tabMeiosPag.adicColuna("I");
		tabMeiosPag.adicColuna("F");
		tabMeiosPag.adicColuna("Descrição");
		tabMeiosPag.adicColuna("Valor");
		tabMeiosPag.setTamColuna(20, 0);
		tabMeiosPag.setTamColuna(25, 1);
		tabMeiosPag.setTamColuna(160, 2);
		tabMeiosPag.setTamColuna(78, 3);
		
		Font font = new Font( null, Font.BOLD, 16 );
		tabMeiosPag.setFont( font );
		
		// Only the generic layout places btTEF; in the other layout btF4 and btF5 take its place
		// and F5 goes to debit.
		if( bPagGenerico ) {
			adic( btF2, 7, 3, 160, 40 );
			adic( btF3, 170, 3, 160, 40 );
			adic( btTEF, 333, 3, 160, 40 );
			
			font = new Font( null, Font.BOLD, 19 );
			btF2.setFont( font );
			btF3.setFont( font );
			btTEF.setFont( font );
		}
		else {
			adic( btF2, 7, 3, 140, 40 );
			adic( btF3, 150, 3, 140, 40 );
			adic( btF4, 293, 3, 140, 40 );
			adic( btF5, 436, 3, 140, 40 );
			
			font = new Font( null, Font.BOLD, 15 );
			btF2.setFont( font );
			btF3.setFont( font );
			btF4.setFont( font );
			btF5.setFont( font );
		}
		adic( btF6, 7, 43, 111, 30 );
		adic( btF7, 121, 43, 111, 30 );
		adic( btF8, 235, 43, 111, 30 );
		adic( btF9, 349, 43, 111, 30 );
		adic( btF10, 463, 43, 112, 30 );
		adic( btF11, 7, 73, 111, 30 );
		adic( btDesc, 121, 73, 111, 30 );
		adic( btComis, 235, 73, 111, 30 );
		adic( btPlPag, 349, 73, 111, 30 );
		adic( btExcluir, 463, 73, 112, 30 );
		
		adic( new JLabelPad( "Cód.Comis." ), 7, 100, 80, 20 );		
		adic( txtCodVend, 7, 120, 80, 20 );
		adic( new JLabelPad( "Nome do Comissionado" ), 90, 100, 190, 20 );
		adic( txtNomeVend, 90, 120, 190, 20 );
		
		adic( new JLabelPad( "Núm.Conta" ), 7, 140, 80, 20 );
		adic( txtNumConta, 7, 160, 80, 20 );
		adic( new JLabelPad( "Descrição Conta" ), 90, 140, 190, 20 );
		adic( txtDescConta, 90, 160, 190, 20 );
		
		adic( new JLabelPad( "C.Planejamento" ), 7, 180, 100, 20 );
		adic( txtCodPlan, 7, 200, 100, 20 );
		adic( new JLabelPad( "Descrição Planejamento" ), 110, 180, 170, 20 );
		adic( txtDescPlan, 110, 200, 170, 20 );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		adic( lbLinha, 7, 230, 278, 2 );

		adic( new JLabelPad( "Valor do Desconto: " ), 7, 240, 150, 20 );
		adic( txtVlrDescItRec, 160, 240, 110, 20 );
		adic( new JLabelPad( "Percentual de Desconto: " ), 7, 260, 150, 20 );
		adic( txtPercDescItRec, 160, 260, 110, 20 );

		adic( new JScrollPane( tabMeiosPag ), 285, 103, 290, 183 );
		
		JLabelPad lbLinha2 = new JLabelPad();
		lbLinha2.setBorder( BorderFactory.createEtchedBorder() );
		adic( lbLinha2, 7, 290, 575, 2 );
		
		adic( txtMeioPag, 7, 300, 315, 50 );
		adic( txtVlrMeioPag, 325, 300, 245, 50 );
		
		adic( new JLabelPad( "Valor liquido a receber " ), 7, 345, 150, 20 );
		adic( txtVlrAPagItRec, 7, 365, 190, 50 );
		adic( new JLabelPad( "Valor pago " ), 200, 345, 150, 20 );
		adic( txtVlrPago, 200, 365, 190, 50 );
		adic( new JLabelPad( "Valor troco " ), 393, 345, 150, 20 );
		adic( txtVlrTroco, 393, 365, 177, 50 );
		
		lbStatus.setForeground( Color.BLUE );
		lbStatus.setFont( new Font( null, Font.BOLD, 19 ) );
		
		adic( lbStatus, 7, 415, 400, 30 );

		txtVlrDescItRec.setFont( new Font( null, Font.BOLD, 19 ) );
		txtPercDescItRec.setFont( new Font( null, Font.BOLD, 19 ) );
		txtVlrAPagItRec.setFont( new Font( null, Font.BOLD, 34 ) );
		txtVlrPago.setFont( new Font( null, Font.BOLD, 34 ) );
		txtVlrTroco.setFont( new Font( null, Font.BOLD, 34 ) );
		txtVlrMeioPag.setFont( new Font( null, Font.BOLD, 36 ) );
		txtMeioPag.setFont( new Font( null, Font.BOLD, 39 ) );
		txtMeioPag.setHorizontalAlignment( JTextField.CENTER );

		btF2.setToolTipText( "Pagamento em Dinheiro" );
		btF3.setToolTipText( "Pagamento em Cheque" );
		btF4.setToolTipText( "Pagamento por Cartão de Crédito" );
		btF5.setToolTipText( "Pagamento por Cartão de Débito" );
		btF6.setToolTipText( "Pagamento por Vale Alimentação" );
		btF7.setToolTipText( "Pagamento por Vale Refeição" );
		btF8.setToolTipText( "Pagamento por Vale Presente" );
		btF9.setToolTipText( "Pagamento por Vale Combustível" );
		btF10.setToolTipText( "Pagamento por Crédito da Loja" );
		btF11.setToolTipText( "Pagamento por outras formas" );
		btDesc.setToolTipText( "Informar desconto" );
		btComis.setToolTipText( "Informar Comissionado" );
		btPlPag.setToolTipText( "Informar Plano de pagamento" );

		btF2.addActionListener( this );
		btF3.addActionListener( this );
		btF4.addActionListener( this );
		btF5.addActionListener( this );
		btF6.addActionListener( this );
		btF7.addActionListener( this );
		btF8.addActionListener( this );
		btF9.addActionListener( this );
		btF10.addActionListener( this );
		btF11.addActionListener( this );
		btDesc.addActionListener( this );
		btComis.addActionListener( this );
		btPlPag.addActionListener( this );
		btExcluir.addActionListener( this );

		txtVlrMeioPag.addFocusListener( this );

		btTEF.addActionListener( this );

		// Lets the Delete key handling in keyPressed also run while the remove button has the
		// focus.
		btExcluir.addKeyListener( this );

	}

	/**
	 * Dispatches on the source of the event. OK first validates account and planning, then saves
	 * through pagaRecebimento and only closes the dialog when that succeeds. Each payment-method
	 * button sets the caption and iCodMeioPag and proposes the amount still owed. The shortcut
	 * buttons open lookups or move the focus, and remove asks for confirmation before deleting the
	 * selected row.
	 */
	public void actionPerformed( ActionEvent evt ) {

		boolean bRet = false;
		
		if ( evt.getSource() == btOK && !recebFechado ) {

			if ( validaPagamento() ) {
				// Set before saving, so a failure inside pagaRecebimento leaves the dialog unable
				// to save again; the next OK cancels instead.
				recebFechado = true;
				if ( pagaRecebimento() ) {
					// Passing OK to the superclass closes the dialog with OK only after a
					// successful save.
					super.actionPerformed(evt);
				}
			}
			
		}
		else if ( evt.getSource() == btOK && recebFechado ) {

			Funcoes.mensagemErro( this, "Ocorreu um erro ao pagar o Recebimento.\nAbra a tela de pagamento novamente." );
			
			btCancel.doClick();
			
		}
		else if ( evt.getSource() == btF2 || evt.getSource() == btF3 || evt.getSource() == btF4
			|| evt.getSource() == btF5 || evt.getSource() == btF6 || evt.getSource() == btF7
			|| evt.getSource() == btF8 || evt.getSource() == btF9 || evt.getSource() == btF10
			|| evt.getSource() == btF11 || evt.getSource() == btTEF ) {
			
			if ( evt.getSource() == btF2 ) {
				txtMeioPag.setVlrString( "DINHEIRO" );
				iCodMeioPag = 1;
			}
			else if ( evt.getSource() == btF3 ) {
				txtMeioPag.setVlrString( "CHEQUE" );
				iCodMeioPag = 2;
			}
			else if ( evt.getSource() == btF4 ) {
				txtMeioPag.setVlrString( "CRÉDITO" );
				iCodMeioPag = 3;
			}
			else if ( evt.getSource() == btF5 ) {
				txtMeioPag.setVlrString( "DÉBITO" );
				iCodMeioPag = 4;
			}
			else if ( evt.getSource() == btTEF ) {
				txtMeioPag.setVlrString( "TEF" );
				iCodMeioPag = 5;
			}
			else if ( evt.getSource() == btF6 ) {
				txtMeioPag.setVlrString( "VALE ALIMENTAÇÃO" );
				iCodMeioPag = 7;
			}
			else if ( evt.getSource() == btF7 ) {
				txtMeioPag.setVlrString( "VALE REFEIÇÃO" );
				iCodMeioPag = 8;
			}
			else if ( evt.getSource() == btF8 ) {
				txtMeioPag.setVlrString( "VALE PRESENTE" );
				iCodMeioPag = 9;
			}
			else if ( evt.getSource() == btF9 ) {
				txtMeioPag.setVlrString( "VALE COMBUSTÍVEL" );
				iCodMeioPag = 10;
			}
			else if ( evt.getSource() == btF10 ) {
				txtMeioPag.setVlrString( "CREDIDO LOJA" );
				iCodMeioPag = 6;
				txtCodPlanoPag.mostraDLF2FK();
			}
			else if ( evt.getSource() == btF11 ) {
				txtMeioPag.setVlrString( "OUTROS" );
				iCodMeioPag = 12;
				txtCodPlanoPag.mostraDLF2FK();
			}
			
			// Suggested amount is net due minus paid, with a paid value of zero taken as a literal
			// zero. For example, due 100.00 and paid 30.00 suggests 70.00; paid 120.00 gives
			// -20.00, which the next step turns into 0.
			BigDecimal bVlrSugeridoMeioPag = txtVlrAPagItRec.getVlrBigDecimal().subtract( txtVlrPago.getVlrDouble() == 0.00 ? new BigDecimal( 0 ) : txtVlrPago.getVlrBigDecimal() );

			if ( bVlrSugeridoMeioPag.doubleValue() <= 0 ) {
				bVlrSugeridoMeioPag = new BigDecimal( 0 );
			}
			
			this.txtVlrMeioPag.setVlrBigDecimal( bVlrSugeridoMeioPag );
			
			txtVlrMeioPag.requestFocus();
			txtVlrMeioPag.grabFocus();
		
		}
		else if ( evt.getSource() == btDesc ) {
			txtVlrDescItRec.requestFocus();
		}
		else if ( evt.getSource() == btComis ) {
			txtCodVend.mostraDLF2FK();
		}
		else if ( evt.getSource() == btPlPag ) {
			txtCodPlanoPag.mostraDLF2FK();
		}
		else if ( evt.getSource() == btExcluir ) {

			// Removal needs a selected row and a Yes answer; excluiMeioPagSelecionado checks the
			// selection again.
			if ( tabMeiosPag.getLinhaSel() > -1 && ( Funcoes.mensagemConfirma( null, "Tem certeza que deseja excluir o Meio de pagamento selecionado?" ) == JOptionPane.YES_OPTION ) ) {
				excluiMeioPagSelecionado();
			}
			
		}
		else {			
			super.actionPerformed( evt );
		}

	}

	/**
	 * Maps keys to the buttons, so the keyboard and the mouse share one code path. F2 only works
	 * while the amount field has the focus, but F3 to F11 work from anywhere. Enter in the amount
	 * field confirms the entry after two checks: the card limit and the text length.
	 */
	public void keyPressed( KeyEvent kevt ) {

		if ( kevt.getKeyCode() == KeyEvent.VK_CONTROL ) {
			CTRL = true;
		}
		else if ( kevt.getSource() == btOK && txtVlrPago.getVlrDouble() >= txtVlrAPagItRec.getVlrDouble() ) {
			btOK.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_F2 && txtVlrMeioPag.hasFocus() ) {
			btF2.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_F3 ) {
			btF3.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_F4 ) {
			// btF4 is not on screen in the generic layout, so F4 does nothing there.
			if( !bPagGenerico ) {
				btF4.doClick();
			}
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_F5 ) {
			
			if( bPagGenerico ) {				
				btTEF.doClick();
			}
			else {
				btF5.doClick();
			}
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_F6 ) {
			btF6.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_F7 ) {
			btF7.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_F8 ) {
			btF8.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_F9 ) {
			btF9.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_F10 ) {
			btF10.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_F11 ) {
			btF11.doClick();
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_D ) {

			if ( CTRL ) {
				btDesc.doClick();
			}

			CTRL = false;

		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_P ) {

			if ( CTRL ) {
				btPlPag.doClick();
			}

			CTRL = false;

		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_C ) {

			if ( CTRL ) {
				btComis.doClick();
			}

			CTRL = false;

		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_ENTER && txtVlrMeioPag.hasFocus() ) {

			// Card and TEF entries may not exceed what is still owed, the negated change field.
			// For example, due 100.00 and paid 30.00 gives change -70.00, so 70.00 is accepted and
			// 70.01 is refused.
			if ( ( iCodMeioPag == 3 || iCodMeioPag == 4 || iCodMeioPag == 5 ) 
					   && txtVlrMeioPag.getVlrDouble() > ( txtVlrTroco.getVlrDouble()*-1 ) ) {
				   Funcoes.mensagemErro( this, "Valor não permitido para transações TEF!" );
				   txtVlrMeioPag.setVlrString( "" );
				   txtVlrMeioPag.requestFocus();
			}
			else {			
				// Amount text longer than seven characters is cleared and not confirmed.
				if ( txtVlrMeioPag.getVlrString().length() > 7 ) {
					txtVlrMeioPag.setVlrString( "" );
					txtVlrMeioPag.requestFocus();
				}
				else {
					// The field is cleared here as well as inside confirmaMeioPag, so it is empty
					// whatever path that method takes.
					confirmaMeioPag( iCodMeioPag, txtMeioPag.getVlrString(), txtVlrMeioPag.getVlrBigDecimal() );
					txtVlrMeioPag.setVlrString( "" );	
				}
			}							
		}
		else if ( kevt.getKeyCode() == KeyEvent.VK_DELETE ) {
			if( tabMeiosPag.hasFocus() ) {
				btExcluir.doClick();
			}
		}
		else {
			super.keyPressed( kevt );
		}

	}

	/**
	 * Strips any minus sign from the discount and amount fields as soon as the key is released, so
	 * none of the three fields can hold a negative number.
	 */
	public void keyReleased( KeyEvent kevt ) {

		if ( kevt.getKeyChar() == '-' ) {

			if ( txtPercDescItRec.hasFocus() ) {
				txtPercDescItRec.setVlrString( txtPercDescItRec.getVlrString().replace( "-", "" ) );
			}

			if ( txtVlrDescItRec.hasFocus() ) {
				txtVlrDescItRec.setVlrString( txtVlrDescItRec.getVlrString().replace( "-", "" ) );
			}

			if ( txtVlrMeioPag.hasFocus() ) {
				txtVlrMeioPag.setVlrString( txtVlrMeioPag.getVlrString().replace( "-", "" ) );
			}
		}

	}

	public void mouseClicked( MouseEvent e ) {}

	public void mouseEntered( MouseEvent e ) {}

	public void mouseExited( MouseEvent e ) {}

	public void mousePressed( MouseEvent e ) {}
	
	public void mouseReleased( MouseEvent e ) {}

	public void focusGained( FocusEvent arg0 ) {}
	
	/**
	 * Keeps the two discount fields exclusive and recomputes the net when one of them loses the
	 * focus. A non-zero value clears the percentage and recalculates. A percentage alone
	 * recalculates. With both zero the net goes back to the original amount. Afterwards the amount
	 * field is refilled with net due minus paid.
	 */
	public void focusLost( FocusEvent fevt ) {

		if ( fevt.getSource() == txtVlrDescItRec && txtVlrDescItRec.getVlrDouble() != 0 ) {
			txtPercDescItRec.setVlrBigDecimal( new BigDecimal( 0 ) );
			calculaDescontos();
		}
		
		if ( fevt.getSource() == txtPercDescItRec && txtVlrDescItRec.getVlrDouble() == 0 && txtPercDescItRec.getVlrDouble() != 0 ) {
			calculaDescontos();
		}
		else if ( fevt.getSource() == txtPercDescItRec && txtVlrDescItRec.getVlrDouble() == 0 && txtVlrDescItRec.getVlrDouble() == 0 ) {
			txtVlrAPagItRec.setVlrBigDecimal( bdVlrAPagItRec );
		}
		else if ( fevt.getSource() == txtPercDescItRec && txtVlrDescItRec.getVlrDouble() > 0 ) {
			txtPercDescItRec.setVlrBigDecimal( new BigDecimal( 0 ) );
		}
		
		if ( fevt.getSource() == txtPercDescItRec || fevt.getSource() == txtVlrDescItRec ) {	
			this.txtVlrMeioPag.setVlrBigDecimal( txtVlrAPagItRec.getVlrBigDecimal().subtract( txtVlrPago.getVlrDouble() == 0.00 ? new BigDecimal( 0 ) : txtVlrPago.getVlrBigDecimal() ) );
		}

	}

	public void beforeCarrega( CarregaEvent e ) {}
	
	public void afterCarrega( CarregaEvent e ) {}

	/**
	 * Runs the save on the event thread: it updates the installment through fechamento and, when
	 * TEF is configured, starts receipt printing in the background. It then polls every 10 ms
	 * until the printing thread sets emitiuComprovante, showing any message that thread leaves for
	 * 3000 ms. The dialog therefore stays blocked until printing returns.
	 */
	private synchronized boolean pagaRecebimento() {
		
		state( "Aguarde..." );
		
		Funcoes.TimerTela();
		
		boolean pagaRecebimento = false;

		// Reloads the seller lookup before saving so its fields show the current code.
		lcVendedor.carregaDados();
		
		if ( fechamento() ) {
					
			pagaRecebimento = true;
			
			if ( codOperadoraTEF != -1  ) {
				
				geraCCDTef();
				
				// The loop ends only when the background process sets the flag after emiteCCDTef
				// returns.
				while( ! emitiuComprovante ) {
					
					if ( txtMensagemOperador != null ) {		
						cTef.mensagemOperador( 3000, txtMensagemOperador );	
						txtMensagemOperador = null;
					}
					
					cTef.sleep( 10 );
					
				}
								
			}
			
		}
		
		return pagaRecebimento;
		
	}
	
	/**
	 * Account and planning are the only required fields; on the first empty one it informs the
	 * operator, focuses that field and returns false.
	 */
	private boolean validaPagamento() {
		
		if ( txtNumConta.getVlrString().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Digite o Número da Conta!" );
			txtNumConta.requestFocus();
			return false;
		}

		if ( txtCodPlan.getVlrString().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Digite o código do Planejamento!" );
			txtCodPlan.requestFocus();
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * The result depends only on gravaRecebimento; change is booked after the installment has been
	 * saved.
	 */
	private boolean fechamento() {

		if ( !gravaRecebimento() ) {
			return false;
		}

		gravaTroco();

		return true;
		
	}

	/**
	 * Writes the payment onto the installment row. The paid column grows by the net due when there
	 * is change, otherwise by what was paid. The discount column gets original minus net, the
	 * status code depends on whether the net due was covered, and the cost-center columns are set
	 * to null. It commits when auto-commit is off and returns false after showing the error when
	 * the update throws.
	 */
	private boolean gravaRecebimento() {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		ObjetoHistorico historico = null;
		
		// The suffix is appended only once: an empty note, or a note already equal to the suffix,
		// becomes just the suffix.
		if ( ! sObsItRec.equals( "" ) && ! sObsItRec.equals( "RECEBIMENTO POR MEIOS DE PAGAMENTO" ) ) {
			sObsItRec = sObsItRec + " - RECEBIMENTO POR MEIOS DE PAGAMENTO";
		}
		else {
			sObsItRec = "RECEBIMENTO POR MEIOS DE PAGAMENTO";
		}
				
		String sStatusItRec = "RP";
		
		// Status is downgraded only when paid is below net due; an exact or overpaid installment
		// keeps the first code.
		if ( txtVlrPago.getVlrDouble() < txtVlrAPagItRec.getVlrDouble() ) {
			sStatusItRec = "RL";
		}

		try {
			
			// A non-zero history code loads the stored history; otherwise the default template is
			// used.
			if ( this.iCodHist != 0 ) {
				historico = new ObjetoHistorico( this.iCodHist, con );
			}
			else {
				historico = new ObjetoHistorico();
				historico.setHistoricocodificado( HISTORICO_PADRAO );
			}

			sSQL.append( "UPDATE FNITRECEBER SET NUMCONTA=?, CODEMPCA=?, CODFILIALCA=?, CODPLAN=?, CODEMPPN=?, CODFILIALPN=?," );
			sSQL.append( "DTPAGOITREC=?, VLRPAGOITREC=VLRPAGOITREC+?, VLRDESCITREC=?, ANOCC=?," );
			sSQL.append( "CODCC=?, CODEMPCC=?, CODFILIALCC=?, OBSITREC=?, STATUSITREC=? " );
			sSQL.append( "WHERE CODREC=? AND NPARCITREC=? AND CODEMP=? AND CODFILIAL=?" );

			int ind = 1;

			ps = con.prepareStatement( sSQL.toString() );
			ps.setString( ind++, txtNumConta.getVlrString() );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNCONTA" ) );
			ps.setString( ind++, txtCodPlan.getVlrString() );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNPLANEJAMENTO" ) );
			ps.setDate( ind++, new Date( System.currentTimeMillis() ) );
			// Example: net due 100.00 and paid 120.00 leaves change 20.00, so 100.00 is added;
			// paid 80.00 leaves change -20.00, so 80.00 is added.
			ps.setBigDecimal( ind++, txtVlrTroco.getVlrDouble() > 0 ? txtVlrAPagItRec.getVlrBigDecimal() : txtVlrPago.getVlrBigDecimal() );
			// Example: original 250.00 with net 240.00 stores a discount of 10.00; without
			// discount it stores 0.
			ps.setBigDecimal( ind++, bdVlrAPagItRec.subtract( txtVlrAPagItRec.getVlrBigDecimal() ) );
			ps.setNull( ind++, Types.INTEGER );
			ps.setNull( ind++, Types.CHAR );
			ps.setNull( ind++, Types.INTEGER );
			ps.setNull( ind++, Types.INTEGER );
			ps.setString( ind++, sObsItRec );
			ps.setString( ind++, sStatusItRec );
			ps.setInt( ind++, iCodRec );
			ps.setInt( ind++, iNParcItRec );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNRECEBER" ) );

			ps.executeUpdate();

			ps.close();

			// With auto-commit on, the update is already committed and no extra commit is issued.
			if ( !con.getAutoCommit() )
				con.commit();

			return true;

		} catch ( SQLException err ) {

			err.printStackTrace();

			Funcoes.mensagemErro( null, "Erro ao gravar a Baixa!\n" + err.getMessage(), true, con, err );

			return false;

		}

	}

	private boolean finalizaRecebimento() {
		return true;
	}
	
	/**
	 * Only acts when change is positive: it takes the payment row that sorts first by form code
	 * and then by item code, and lowers its accumulated amount by the change. For example, a cash
	 * row of 120.00 for a net due of 100.00 becomes 100.00. With no change it returns true at
	 * once; when it did act, it returns false whether a row was found or not.
	 */
	private boolean gravaTroco() {

		if ( txtVlrTroco.floatValue() > 0 ) {

			StringBuilder sql = new StringBuilder();

			try {

				sql.delete( 0, sql.length() );
				sql.append( "SELECT FIRST 1 CODFORMAPAG, CODITFORMAPAG " );
				sql.append( "FROM FNITRECMEIOSPAG " );
				sql.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND NPARCITREC = ? AND CODREC = ? ");
				sql.append( "ORDER BY CODFORMAPAG, CODITFORMAPAG " );

				PreparedStatement ps = con.prepareStatement( sql.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "FNITRECMEIOSPAG" ) );
				
				ps.setInt( 3, iNParcItRec );
				ps.setInt( 4, iCodRec );

				ResultSet rs = ps.executeQuery();

				if ( rs.next() ) {

					int iCodFormaPag = rs.getInt( 1 );
					int iCodItFormaPag = rs.getInt( 2 );

					sql.delete( 0, sql.length() );

					sql.append( "UPDATE FNITRECMEIOSPAG SET " );
					sql.append( "VLRACUM = VLRACUM - ? " );

					sql.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND CODREC = ? AND CODFORMAPAG = ? AND CODITFORMAPAG = ? " );

					PreparedStatement ps2 = con.prepareStatement( sql.toString() );
					ps2.setBigDecimal( 1, txtVlrTroco.getVlrBigDecimal() );
					ps2.setInt( 2, Aplicativo.iCodEmp );
					ps2.setInt( 3, ListaCampos.getMasterFilial( "FNITRECMEIOSPAG" ) );
					ps2.setInt( 4, iCodRec );
					ps2.setInt( 5, iCodFormaPag );
					ps2.setInt( 6, iCodItFormaPag );
					ps2.execute();
					ps2.close();

				}

				rs.close();
				ps.close();

				return false;

			} catch ( SQLException err ) {

				err.printStackTrace();

				Funcoes.mensagemErro( this, "Erro ao executar o troco!\n" + err.getMessage(), true, con, err );

				return false;

			}

		}

		return true;

	}

	private boolean tef() {
		
		boolean btef = true;
		
		return btef;
	}
	
	/**
	 * Copies the running total into the paid field and derives change as paid minus net due; for
	 * example, paid 30.00 and net 100.00 gives -70.00. Once anything is paid, both discount fields
	 * are locked for users other than sysdba without manager permissions. With nothing paid they
	 * are unlocked again.
	 */
	private void calculaValoresFechamento() {

		txtVlrPago.setVlrBigDecimal( bVlrPago );
		txtVlrTroco.setVlrBigDecimal( txtVlrPago.getVlrBigDecimal().subtract( txtVlrAPagItRec.getVlrBigDecimal() ) );
		
		if ( txtVlrPago.getVlrDouble() > 0 ) { 
			
			if ( ! Aplicativo.strUsuario.equals( "sysdba" ) && ! Aplicativo.bPermicoesGeren ) {				
				txtPercDescItRec.setAtivo(false);
				txtVlrDescItRec.setAtivo(false);
			}
		}
		else {
			txtPercDescItRec.setAtivo(true);
			txtVlrDescItRec.setAtivo(true);
		}
	}
	
	/**
	 * Checks and applies the discount in order. A manager password is asked for when that
	 * preference is on. With a configured maximum, the percentage and then the value are checked
	 * against it. Without a maximum, only values below the original amount and percentages below
	 * 100 are allowed. On any refusal the net goes back to the original, the offending field is
	 * zeroed and focused.
	 */
	private void calculaDescontos() {

		if ( ( txtVlrDescItRec.getVlrDouble() > 0 || txtPercDescItRec.getVlrDouble() > 0 ) && bPermGerencia ) {
			// A refused or cancelled password clears both discount fields, but the net due keeps
			// its last value.
			if ( ! senhaGerente( getParansPass() ) ) {
				txtVlrDescItRec.setVlrString( "" );
				txtPercDescItRec.setVlrString( "" );
				return;
			}
		}
		
		if(bPerMaxDesc != null) {
						
			if(txtPercDescItRec.getVlrDouble() > bPerMaxDesc.doubleValue()) {
				
				Funcoes.mensagemErro( null, "Percentual de desconto não permitido!" );
				txtVlrAPagItRec.setVlrBigDecimal( bdVlrAPagItRec );
				txtPercDescItRec.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtPercDescItRec.requestFocus();

				return;
			}
			
			// Maximum discount as money: for example, a 10% maximum on 250.00 allows at most
			// 25.00.
			BigDecimal bdVlrMaxDescCupom = bPerMaxDesc.multiply( bdVlrAPagItRec ).divide( new BigDecimal( 100 ) );
			
			if(txtVlrDescItRec.getVlrDouble() > bdVlrMaxDescCupom.doubleValue()) {
				Funcoes.mensagemErro( null, "Valor de desconto não permitido!" );
				txtVlrAPagItRec.setVlrBigDecimal( bdVlrAPagItRec );
				txtVlrDescItRec.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrDescItRec.requestFocus();

				return;
			}
		}
		
		// These limits apply only when no maximum is configured; with a maximum, the checks above
		// replace them.
		if ( bPerMaxDesc == null && ( txtVlrDescItRec.getVlrDouble() >= bdVlrAPagItRec.doubleValue()
			|| txtVlrDescItRec.getVlrDouble() < 0 ) ) {
			Funcoes.mensagemErro( null, "Valor de desconto não permitido!" );
			txtVlrAPagItRec.setVlrBigDecimal( bdVlrAPagItRec );
			txtVlrDescItRec.setVlrBigDecimal( new BigDecimal( 0 ) );
			txtVlrDescItRec.requestFocus();

			return;
		}
		else if ( bPerMaxDesc == null && ( txtPercDescItRec.getVlrDouble() >= 100 || txtPercDescItRec.getVlrDouble() < 0 ) ) {
			Funcoes.mensagemErro( null, "Percentual de desconto não permitido!" );
			txtVlrAPagItRec.setVlrBigDecimal( bdVlrAPagItRec );
			txtPercDescItRec.setVlrBigDecimal( new BigDecimal( 0 ) );
			txtPercDescItRec.requestFocus();

			return;
		}

		// Only one kind of discount is applied; when both fields are non-zero, neither branch runs
		// and the net stays as it was.
		if ( txtVlrDescItRec.getVlrDouble() > 0 && txtPercDescItRec.getVlrDouble() == 0 ) {
			txtVlrAPagItRec.setVlrBigDecimal( bdVlrAPagItRec.subtract( txtVlrDescItRec.getVlrBigDecimal() ) );
		}
		else if ( txtVlrDescItRec.getVlrDouble() == 0 && txtPercDescItRec.getVlrDouble() > 0 ) {
			BigDecimal bdVlrDescItRec = txtPercDescItRec.getVlrBigDecimal().multiply( bdVlrAPagItRec );
			// Dividing by 100 always gives an exact decimal, so a divide without a scale cannot
			// throw here; for example, 4% of 250.00 is 10.00 and the net becomes 240.00.
			bdVlrDescItRec = bdVlrDescItRec.divide( new BigDecimal( 100 ) );

			txtVlrAPagItRec.setVlrBigDecimal( bdVlrAPagItRec.subtract( bdVlrDescItRec ) );
		}

	}

	/**
	 * Inserts one FNITRECMEIOSPAG row for this installment with today's date and the current
	 * register. A null or zero amount inserts nothing and returns false. A null item code is
	 * stored as SQL null. There is no commit here, so with auto-commit off the row is committed by
	 * a later commit on the same connection.
	 */
	public boolean insereMeioPag( Integer iCodFormaPag, Integer iCodItFormaPag, BigDecimal bdVlrAcum ) {

		if ( bdVlrAcum == null || bdVlrAcum.doubleValue() == 0 ) {
			return false;
		}
		
		StringBuffer sSQL = new StringBuffer();

		try {

			sSQL.delete( 0, sSQL.length() );

			sSQL.append( "INSERT INTO FNITRECMEIOSPAG (CODEMP, CODFILIAL, CODREC, NPARCITREC, CODEMPFP, CODFILIALFP, ");
			sSQL.append( "CODFORMAPAG, CODITFORMAPAG, CODEMPCX, CODFILIALCX, CODCAIXA, VLRACUM, DATAREF ) " );
			sSQL.append( "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );

			int ind = 1;

			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setInt( ind++, iCodRec );
			ps.setInt( ind++, iNParcItRec );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNFORMAPAG" ) );
			ps.setInt( ind++, iCodFormaPag );
			if( iCodItFormaPag == null ) {
				ps.setNull( ind++, java.sql.Types.INTEGER );
			}
			else {
				ps.setInt( ind++, iCodItFormaPag );
			}
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "PVCAIXA" ) );
			ps.setInt( ind++, iCodCaixa );
			ps.setBigDecimal( ind++, bdVlrAcum );
			ps.setDate( ind++, new Date( System.currentTimeMillis() ) );

			ps.execute();

			ps.close();

			return true;
		}
		catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao tentar inserir Meios de pagamento. " + err.toString(), true, con, err );
			return false;
		}
		catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao tentar inserir Meios de pagamento! " + err.toString(), true, con, err );
			return false;
		}
	}

	/**
	 * Records one payment entry and returns whether it was accepted. Non-positive amounts, and any
	 * entry once the payment already covers the net due, are dropped. Card codes go to the TEF
	 * exchange when an operator is configured. Every other entry gets the next item code, is
	 * inserted, and is then added to the total and the table. The amount field is cleared on each
	 * path that returns a value.
	 */
	private boolean confirmaMeioPag( int iCodFormaPag, String sDescFormaPag, BigDecimal bVlrFormaPag ) {

		if ( bVlrFormaPag.doubleValue() <= 0 ) {
			this.txtVlrMeioPag.setVlrString( "" );
			return false;
		}

		if ( txtVlrPago.getVlrDouble() >= txtVlrAPagItRec.getVlrDouble() ) {
			this.txtVlrMeioPag.setVlrString( "" );
			return false;
		}

		try {

			// Codes 5, 4 and 3 are TEF, debit and credit; only these go through the card exchange,
			// and only when an operator is configured.
			if ( codOperadoraTEF != -1 && ( iCodFormaPag == 5 || iCodFormaPag == 4 || iCodFormaPag == 3 ) ) {
			
				if ( codOperadoraTEF == 0 ) {
					
					// Stale response files are removed first, so the waits below can only see
					// answers to the new request.
					cTef.excluiArquivo( sEndArqRespStsTef );
					cTef.excluiArquivo( sEndArqResp001Tef );

					// Each request gets a new number, and the waits below match the response
					// against it.
					Integer iNumSolicitacao = getNumSeqSolicitacaoTef( true );

					if ( cTef.vendaPadraoTEFCartao( codOperadoraTEF, sEndArqReq001Tef, iNumSolicitacao, iNumCupom, bVlrFormaPag, Funcoes.sqlDateToStrDate( dataItRec ), Funcoes.sqlTimeToStrTime( horaItRec ) ) ) {
						
						// The status file must answer within the limit of 7 passed to cTef;
						// without it, the request file is removed and the entry is refused.
						if ( ! cTef.confirmaSolicitacaoTEF( sEndArqRespStsTef, iNumSolicitacao, 7 ) ) {
							Funcoes.mensagemInforma( this, "TEF não está ativo!" );
							
							cTef.excluiArquivo( sEndArqReq001Tef );
							
							this.txtVlrMeioPag.setVlrString( "" );

							return false;
						}
						
						cTef.excluiArquivo( sEndArqRespStsTef );
						
						// Waits with a limit of 500 for the full response to the same request
						// number.
						if ( cTef.confirmaSolicitacaoTEF( sEndArqResp001Tef, iNumSolicitacao, 500 ) ) {

							String sStatus = cTef.getInfoCampo( sEndArqResp001Tef, "009-000" );

							// Any status other than "0" is taken as a refusal. The operator text
							// is shown only when the response carries no receipt lines, and no
							// payment is recorded.
							if ( ! sStatus.trim().equals( "0" ) ) {

								String sTextoEspOperador = cTef.getInfoCampo( sEndArqResp001Tef, "030-000" ).equals( "" ) ? null : cTef.getInfoCampo( sEndArqResp001Tef, "030-000" );
								
								if ( sTextoEspOperador != null ) {

									Integer iNumLinhasComprovante = cTef.getInfoCampo( sEndArqResp001Tef, "028-000" ).equals( "" ) ? 0 : Integer.parseInt( cTef.getInfoCampo( sEndArqResp001Tef, "028-000" ) );
									
									if ( iNumLinhasComprovante == 0 ) {
										Funcoes.mensagemInforma( this, sTextoEspOperador );
									}
									
								}
								
								this.txtVlrMeioPag.setVlrString( "" );

								return false;
								
							}
							else {
								
								String sNomeRede = cTef.getInfoCampo( sEndArqResp001Tef, "010-000" ).equals( "" ) ? null : cTef.getInfoCampo( sEndArqResp001Tef, "010-000" );
								String sNumTransNSU = cTef.getInfoCampo( sEndArqResp001Tef, "012-000" ).equals( "" ) ? null : cTef.getInfoCampo( sEndArqResp001Tef, "012-000" );
								String sFinalizacao = cTef.getInfoCampo( sEndArqResp001Tef, "027-000" ).equals( "" ) ? null : cTef.getInfoCampo( sEndArqResp001Tef, "027-000" );
								
								// The approved transaction is saved by
								// AplicativoPDV.lancaMeioPagTEF under a new item code, and only if
								// that save succeeds is it added to the total and the table.
								Integer iCodItFormaPag = this.novoCodItFormaPag( iCodFormaPag);
								
								// Inserindo meio de pagamento TEF
								
								boolean inseriuNoBanco = AplicativoPDV.lancaMeioPagTEF( codOperadoraTEF, "", this.iCodRec, iCodFormaPag, iCodItFormaPag, sEndArqResp001Tef, con, cTef, false, iCodCaixa );
					
								if ( ! inseriuNoBanco ) {
							
									this.txtVlrMeioPag.setVlrString( "" );
									
									return false;

								}
								else {
									
									bVlrPago = bVlrPago.add( bVlrFormaPag );


									tabMeiosPag.adicLinha( new Object[] { iCodItFormaPag
																		, iCodFormaPag
																		, sDescFormaPag
																		, bVlrFormaPag.setScale( 2, RoundingMode.HALF_UP ).toString().replace( ".", "," ) } );
									
									calculaValoresFechamento();

									// The approval is confirmed to the TEF side only after the row
									// is saved and shown, and the row is then marked with header
									// CNF and as not yet printed.
									cTef.confirmacaoPadraoVendaTEFCartao( codOperadoraTEF, sEndArqReq001Tef, iNumSolicitacao, iNumCupom, sNomeRede, sNumTransNSU, sFinalizacao );
	
									this.setHeaderImpMeioPag( iCodFormaPag, iCodItFormaPag, "CNF", false );
	
									// Closes the payment by itself only when paid equals net due
									// exactly.
									if ( txtVlrPago.getVlrBigDecimal().doubleValue() == txtVlrAPagItRec.getVlrBigDecimal().doubleValue() ) {								
										btOK.doClick();								
									}
									
								}
								
							}
							
						}
						
						this.txtVlrMeioPag.setVlrString( "" );

						return true;
						
					}
					
					this.txtVlrMeioPag.setVlrString( "" );
					
					return false;
					
				}
				
				// Interactive TEF runs off the event thread. The first process refreshes the
				// status label and the second runs the session, so the dialog stays responsive
				// while the card terminal talks to the operator. confirmaMeioPag returns true as
				// soon as the process starts; the total and the table are updated later from the
				// background thread.
				ProcessoSec pSec = new ProcessoSec( 100, new Processo() {
					
					public void run() {
						lbStatus.updateUI();
					}
				}, new Processo() {
					
					public void run() {					

						state( "Aguarde..." );
						
						// OK, cancel and the amount field are disabled for the whole session, so
						// no second entry or close can start while a card transaction is open;
						// they are re-enabled after the try block whatever happens.
						btOK.setEnabled( false );					
						btCancel.setEnabled( false );			
						txtVlrMeioPag.setEnabled( false );
						
						cTef.setEmExecucao( true );

						try {

							boolean continua = cTef.configuraIntSiTefInterativo( sIpSiTef, sCodigoLoja, sNumTerminal );

							int iFuncao = 0;

							// The generic layout sends function 0. Otherwise credit sends 3 and
							// debit or TEF sends 2.
							if( ! bPagGenerico ) {
								iFuncao = ( iCodFormaPag == 3 ) ? 3 : 2;
							}

							if ( continua && cTef.iniciaFuncaoSiTefInterativo( iFuncao, bVlrFormaPag, iNumCupom, dataItRec, horaItRec, sOperador, "" ) ) {

								cTef.setBufferSiTef( "" );
								cTef.setContinuaNavegacaoSiTef( 0 );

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
								// The item code is reserved before the session starts and used for
								// the row saved when it ends.
								Integer iCodItFormaPag = novoCodItFormaPag( iCodFormaPag );
								BigDecimal bVlrBuffer = new BigDecimal( 0 );
								
								// Each pass asks cTef for the next command and answers it. A false
								// answer ends the loop, and the status then decides whether the
								// transaction is saved. Answers are given by writing the buffer
								// and setting navigation to 0 (continue), 1 (back) or -1 (cancel).
								while ( continua ) {

									continua = cTef.continuaFuncaoSiTefInterativo();

									if ( continua ) {

										switch( cTef.getProxComandoSiTef() ) {

											case 0:
											{
												switch( cTef.getTipoCampoSiTef() ) {

													//Imagem do comprovante
													case 121:
														// Receipts are joined with five <BR> tags plus '#',
														// and carriage returns, tabs and line feeds become
														// '#'. emiteCCDTef splits on '#' for lines and on
														// the five tags for separate printouts.
														sImagemComprovante += ( sImagemComprovante.equals( "" ) ? "" : "<BR><BR><BR><BR><BR>#" );
														sImagemComprovante += cTef.getBufferSiTef().trim().replace( "\r", "#" ).replace( "\t", "#" ).replace( "\n", "#" );
														break;

													//Imagem do comprovante, precedida do meio de pagamento
													case 122:
														sImagemComprovante += ( sImagemComprovante.equals( "" ) ? "" : "<BR><BR><BR><BR><BR>#" );
														sImagemComprovante += txtMeioPag.getVlrString() + "<BR><BR>";
														sImagemComprovante += cTef.getBufferSiTef().trim().replace( "\r", "#" ).replace( "\t", "#" ).replace( "\n", "#" );
														break;

													//Data/hora da transação no host (Buffer SiTef)
													case 105:				
														sTimestampTransHost = cTef.getBufferSiTef();				
														break;

													//Nome da Rede (Buffer SiTef)
													case 156:				
														sNomeRede = cTef.getBufferSiTef();
														break;

													//Número de Transação
													case 133:
														iNumSolicitacao = Integer.parseInt( cTef.getBufferSiTef().trim() );
														break;

													//NSU Host
													case 134:
														iNumTransNSU = Long.parseLong( cTef.getBufferSiTef().trim() );
														break;
														
													//Código de Autorização
													case 135:
														iCodAutTrans = Integer.parseInt( cTef.getBufferSiTef().trim() );
														sNomeRede = cTef.getBufferSiTef();
														break;
													
													//Modalidade de Pagamento
													case 100:
														
														String sModalPagamento = cTef.getBufferSiTef();
													
														// Only the text after the first two characters is
														// compared: for example, "0002" gives 0 and "0003"
														// gives 1; anything else leaves the type null.
														if ( sModalPagamento.substring( 2 ).equals( "02" ) ) {
															iTipoParcelamento = 0;
														}
														else if ( sModalPagamento.substring( 2 ).equals( "03" ) ) {
															iTipoParcelamento = 1;
														}
													
														break;
														
													//Valor adicional somado ao da transação (Buffer SiTef)
													case 130:
														// The buffer amount uses a decimal comma, so it is
														// converted before parsing; for example, "1,50"
														// becomes 1.50. It is later added both to the stored
														// value and to the total.
														bVlrBuffer = new BigDecimal( cTef.getBufferSiTef().replace( ",", "." ) );									
														break;

													//Senha do supervisor
													case 500:
														
														if( ! sSenhaSupervisor.equals( cTef.getBufferSiTef() ) ) {
															Funcoes.mensagemTemp( "Senha do supervisor incorreta!", "ACME TEF", 5 );
															cTef.setContinuaNavegacaoSiTef( 0 );
														}
														break;
															
													//CNPJ da Credenciadora (apenas os dígitos)
													case 1107:
														
														String sTemp = cTef.getBufferSiTef();
														
														// Keeps only the digit characters: each character is
														// parsed on its own, and the ones that fail are
														// skipped, so "12.345/0001-67" becomes
														// "12345000167".
														for( int i = 0; i < sTemp.length(); i++ ) {
															
															try {
																
																int iNum = Integer.parseInt( String.valueOf( sTemp.charAt( i ) ) );  
																
																sCnpjCredenciadora = ( sCnpjCredenciadora == null ? "" : sCnpjCredenciadora )  + String.valueOf( iNum );
															}
															catch ( Exception e ) {}
														}
														break;	
													
													//Valor total do desconto
													case 4029:
														// The discount from the session is added to any
														// discount already typed, and the net is then
														// recomputed with the usual checks.
														txtVlrDescItRec.setVlrBigDecimal( txtVlrDescItRec.getVlrString().trim().equals( "" ) ? new BigDecimal( cTef.getBufferSiTef().replace( ",", "." ) ) : txtVlrDescItRec.getVlrBigDecimal().add( new BigDecimal( cTef.getBufferSiTef().replace( ",", "." ) ) ) );												
														calculaDescontos();
													
													default:
														break;
														
												}
												
												break;
												
											}
											case 1: //State
											{						

												state( cTef.getBufferSiTef() );
												break;
												
											}
											case 3: //Log
											{						

												state( cTef.getBufferSiTef() );
												break;
												
											}
											case 11: //Fim da operação SiTef
											{						

												state( "" );
												break;
											
											}
											case 13: //Fim da operação SiTef
											{						

												state( "" );
												break;
											
											}
											case 14: //Fim da operação SiTef
											{						

												state( "" );
												break;
											
											}
											case 4: //Buffer
											{
												
												// The last buffer is kept as the title of the next
												// options menu.
												sBuffer = cTef.getBufferSiTef();
												break;
												
											}
											case 20: //Confirmação
											{
												
												// The operator's answer code is sent back as text.
												cTef.setBufferSiTef( String.valueOf( Funcoes.mensagemConfirma( null, cTef.getBufferSiTef(), "S" ) ) );
												cTef.setContinuaNavegacaoSiTef( 0 );
												break;
												
											}
											case 21: //Menu de opções
											{
												
												// Options arrive separated by semicolons and are
												// shown under the title kept by command 4, which is
												// then cleared.
												String[] opcoes = cTef.getBufferSiTef().split( ";" );
												
												TEFMessage mTef = new TEFMessage( sBuffer, opcoes, cTef.getTamanhoMinimoSiTef(), cTef.getTamanhoMaximoSiTef() );
												
												sBuffer = "";
												
												if( mTef.getStatus() == mTef.STATUS_CANCELAR ) {
													cTef.setContinuaNavegacaoSiTef( -1 );
													
													break;
												}
												else if( mTef.getStatus() == mTef.STATUS_VOLTAR ) {
													cTef.setContinuaNavegacaoSiTef( 1 );
													
													break;
												}
												
												cTef.setBufferSiTef( mTef.getBuffer() );
												cTef.setContinuaNavegacaoSiTef( 0 );
												break;
												
											}
											case 22: //Mensagem
											{
												
												Funcoes.mensagemTemp( cTef.getBufferSiTef() , "ACME TEF", 10 );
												break;
												
											}
											case 30: //Seletor de dados - Setup
											{

												// Field type 500 is checked against the supervisor
												// password from preferences; a mismatch cancels the
												// whole transaction.
												if ( cTef.getTipoCampoSiTef() == 500 ) {													
																										
													TEFMessage mTef = new TEFMessage( cTef.getBufferSiTef(), cTef.getTamanhoMinimoSiTef(), cTef.getTamanhoMaximoSiTef() );
													
													if( mTef.getStatus() == mTef.STATUS_CANCELAR ) {
														cTef.setContinuaNavegacaoSiTef( -1 );
														
														break;
													}
													else if( mTef.getStatus() == mTef.STATUS_VOLTAR ) {
														cTef.setContinuaNavegacaoSiTef( 1 );
														
														break;
													}
													
													if( ! sSenhaSupervisor.equals( mTef.getBuffer() ) ) {
														
														Funcoes.mensagemTemp( "Senha do supervisor incorreta!", "ACME TEF", 5 );
														cTef.setContinuaNavegacaoSiTef( -1 );		
														break;								
													}
																										
													cTef.setBufferSiTef( mTef.getBuffer() );	
													cTef.setContinuaNavegacaoSiTef( 0 );
												}
												else {
													
													TEFMessage mTef = new TEFMessage( cTef.getBufferSiTef(), 0, cTef.getTamanhoMinimoSiTef(), cTef.getTamanhoMaximoSiTef() );
													
													if( mTef.getStatus() == mTef.STATUS_CANCELAR ) {
														cTef.setContinuaNavegacaoSiTef( -1 );
														break;
													}
													else if( mTef.getStatus() == mTef.STATUS_VOLTAR ) {
														cTef.setContinuaNavegacaoSiTef( 1 );
														
														break;
													}
														
													cTef.setBufferSiTef( mTef.getBuffer() );
													cTef.setContinuaNavegacaoSiTef( 0 );
												}
												break;
												
											}
											case 34: //Seletor de dados - Valor
											{

												TEFMessage mTef = new TEFMessage( cTef.getBufferSiTef(), 7, cTef.getTamanhoMinimoSiTef(), cTef.getTamanhoMaximoSiTef() );
												
												if( mTef.getStatus() == mTef.STATUS_CANCELAR ) {
													cTef.setContinuaNavegacaoSiTef( -1 );
													
													break;
												}
												else if( mTef.getStatus() == mTef.STATUS_VOLTAR ) {
													cTef.setContinuaNavegacaoSiTef( 1 );
													
													break;
												}
													
												cTef.setBufferSiTef( mTef.getBuffer() );	
												cTef.setContinuaNavegacaoSiTef( 0 );					
												break;
												
											}
											// Text, card, date, currency and password selectors
											// leave the buffer and navigation unchanged.
											case 29: //Seletor de dados - Texto
											{
												
												break;
												
											}
											case 31: //Seletor de dados - Cartão
											{
												
												break;
												
											}
											case 35: //Seletor de dados - Data
											{
												
												break;
												
											}
											case 41: //Seletor de dados - Cheque
											{
												
												TEFMessage mTef = new TEFMessage( cTef.getBufferSiTef(), cTef.getTamanhoMinimoSiTef(), cTef.getTamanhoMaximoSiTef() );
												
												if( mTef.getStatus() == mTef.STATUS_CANCELAR ) {
													cTef.setContinuaNavegacaoSiTef( -1 );
													
													break;
												}
												else if( mTef.getStatus() == mTef.STATUS_VOLTAR ) {
													cTef.setContinuaNavegacaoSiTef( 1 );
													
													break;
												}
													
												cTef.setBufferSiTef( mTef.getBuffer() );
												cTef.setContinuaNavegacaoSiTef( 0 );												
												break;
												
											}
											case 42: //Seletor de dados - Moeda
											{
												
												break;
												
											}
											
											case 23: //Seletor de dados - Senha
											{
												
												break;
												
											}

											default: //Mensagem
											{

												state( cTef.getBufferSiTef() );
												break;
												
											}
										} //Fim switch	
										
									}
									else if ( cTef.getStatusSiTef() == 0 ) {
										
										cTef.finalizaFuncaoSiTefInterativo( 1, iNumCupom, dataItRec, horaItRec, null, false );
										
										if ( sImagemComprovante != null && ! sImagemComprovante.equals( "" ) ) {
											
											if ( comprovanteTEF.toString().length() > 0 ) {
												comprovanteTEF.append( "<BR><BR><BR><BR><BR>#" );
											}
																						
											comprovanteTEF.append( sImagemComprovante );

										}
										
										StringBuilder sSQL = new StringBuilder();

										sSQL.delete( 0, sSQL.length() );
									
										// The upsert matches on company, branch, receivable, form
										// and item code. Running it again for the same item code
										// updates the same row instead of adding another.
										sSQL.append( "UPDATE OR INSERT INTO FNITRECMEIOSPAG (CODEMP, CODFILIAL, CODREC, NPARCITREC, CODEMPFP, CODFILIALFP, CODFORMAPAG, CODITFORMAPAG, " );
										sSQL.append( "CODEMPCX, CODFILIALCX, CODCAIXA, VLRACUM, DATAREF, " );
										sSQL.append( "NUMSOLICTEF, STATUSTRANS, NOMEREDE, TIPOTRANS, NUMTRANSNSU, CODAUTTRANS, " );
										sSQL.append( "TIMESTAMPTRANSHOST, TIMESTAMPTRANSLOCAL, TIPOPARCELAMENTO, NUMPARC, " );
										sSQL.append( "NUMTRANSCANCELNSU, TIMESTAMPTRANSCANCEL, FINALIZACAO, NUMLINHASCOMPROVANTE, " );
										sSQL.append( "IMAGEMCOMPROVANTE, TEXTOESPOPERADOR, TEXTOESPCLIENTE, ESPELHOINTPOS, HEADER, " );
										sSQL.append( "DATATRANSCOMPROVANTE, HORATRANSCOMPROVANTE, IMPCCD, CNPJCREDENCIADORA) " );
										sSQL.append( "VALUES (?, ?, ?, ?, ?, ?, ?, ?, " );
										sSQL.append( "?, ?, ?, ?, ?, " );
										sSQL.append( "?, ?, ?, ?, ?, ?, " );
										sSQL.append( "?, ?, ?, ?, " );
										sSQL.append( "?, ?, ?, ?, " );
										sSQL.append( "?, ?, ?, ?, ?, " );
										sSQL.append( "?, ?, ?, ?) " ); 
										sSQL.append( "MATCHING (CODEMP, CODFILIAL, CODREC, CODEMPFP, CODFILIALFP, CODFORMAPAG, CODITFORMAPAG)" );
										
										int ind = 1;
										
										PreparedStatement ps = con.prepareStatement( sSQL.toString() );
										ps.setInt( ind++, Aplicativo.iCodEmp );
										ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
										ps.setInt( ind++, iCodRec );
										ps.setInt( ind++, iNParcItRec );
										ps.setInt( ind++, Aplicativo.iCodEmp );
										ps.setInt( ind++, ListaCampos.getMasterFilial( "FNFORMAPAG" ) );
										ps.setInt( ind++, iCodFormaPag );
										ps.setInt( ind++, iCodItFormaPag );
										ps.setInt( ind++, Aplicativo.iCodEmp );
										ps.setInt( ind++, ListaCampos.getMasterFilial( "PVCAIXA" ) );
										ps.setInt( ind++, iCodCaixa );
										// Stored amount and added total both include the extra
										// amount from field 130, so a 100.00 payment with a 1.50
										// addition counts as 101.50.
										ps.setBigDecimal( ind++, bVlrFormaPag.add( bVlrBuffer ) );
										ps.setDate( ind++, new Date( System.currentTimeMillis() ) );
										
										if ( iNumSolicitacao != null ) {
											ps.setInt( ind++, iNumSolicitacao );
										}
										else {
											ps.setNull( ind++, Types.INTEGER );
										}
										
										if ( sStatusTrans != null ) {
											ps.setString( ind++, sStatusTrans );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										if ( sNomeRede != null ) {
											ps.setString( ind++, sNomeRede );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										if ( iTipoTrans != null ) {
											ps.setInt( ind++, iTipoTrans );
										}
										else {
											ps.setNull( ind++, Types.INTEGER );
										}
										
										// An NSU of 0 is stored as null, since 0 also means none
										// was received.
										if ( iNumTransNSU != 0 ) {
											ps.setLong( ind++, iNumTransNSU );
										}
										else {
											ps.setNull( ind++, Types.INTEGER );
										}
										
										if ( iCodAutTrans != null ) {
											ps.setInt( ind++, iCodAutTrans );
										}
										else {
											ps.setNull( ind++, Types.INTEGER );
										}
										
										if ( sTimestampTransHost != null ) {
											ps.setString( ind++, sTimestampTransHost );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										if ( sTimestampTransLocal != null ) {
											ps.setString( ind++, sTimestampTransLocal );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										if ( iTipoParcelamento != null ) {
											ps.setInt( ind++, iTipoParcelamento );
										}
										else {
											ps.setNull( ind++, Types.INTEGER );
										}
										
										if ( iNumParc != null ) {
											ps.setInt( ind++, iNumParc );
										}
										else {
											ps.setNull( ind++, Types.INTEGER );
										}
										
										if ( iNumTransCancelNSU != null ) {
											ps.setInt( ind++, iNumTransCancelNSU );
										}
										else {
											ps.setNull( ind++, Types.INTEGER );
										}
										
										if ( sTimestampTransCancel != null ) {
											ps.setString( ind++, sTimestampTransCancel );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										if ( sFinalizacao != null ) {
											ps.setString( ind++, sFinalizacao );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										if ( iNumLinhasComprovante != null ) {
											ps.setInt( ind++, iNumLinhasComprovante );
										}
										else {
											ps.setNull( ind++, Types.INTEGER );
										}
										
										if ( sImagemComprovante != null ) {
											ps.setString( ind++, sImagemComprovante );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										if ( sTextoEspOperador != null ) {
											ps.setString( ind++, sTextoEspOperador );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										if ( sTextoEspCliente != null ) {
											ps.setString( ind++, sTextoEspCliente );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										if ( sEspelhoIntPos != null ) {
											ps.setString( ind++, sEspelhoIntPos );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										ps.setString( ind++, sHeader );
										
										if ( sDataTransComprovante != null ) {
											ps.setString( ind++, sDataTransComprovante );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										if ( sHoraTransComprovante != null ) {
											ps.setString( ind++, sHoraTransComprovante );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}
										
										// Saved as not printed, so emiteCCDTef picks the row up
										// when the payment is closed.
										ps.setString( ind++, "N" );
										
										if ( sCnpjCredenciadora != null ) {
											ps.setString( ind++, sCnpjCredenciadora );
										}
										else {
											ps.setNull( ind++, Types.CHAR );
										}

										ps.execute();

										ps.close();

										if ( ! con.getAutoCommit() ) {
											con.commit();
										}
										
										bVlrPago = bVlrPago.add( bVlrFormaPag.add( bVlrBuffer ) );
										
										tabMeiosPag.adicLinha( new Object[] { iCodItFormaPag
												, iCodFormaPag
												, sDescFormaPag
												, bVlrFormaPag.add( bVlrBuffer ).setScale( 2, RoundingMode.HALF_UP ).toString().replace( ".", "," ) } );
									
										calculaValoresFechamento();
										
									}
									else {
										
										// Non-zero end status: nothing is saved or added for this
										// transaction.
										System.out.println( "Caiu aqui! " + cTef.getStatusSiTef() );
										
									}
									
								} //Fim while							
								
							} //IF iniciaFuncaoSiTefInterativo

						}
						catch ( Exception err ) {

							Funcoes.mensagemTemp( "Erro ao processar SiTef!\n" + err.toString(), "ACME TEF", 10 );
							
							err.printStackTrace();

							txtVlrMeioPag.setVlrString( "" );

						}

						state( "" );
						
						btOK.setEnabled( true );		    			
						btCancel.setEnabled( true );
						
						cTef.setEmExecucao( false );

						txtVlrMeioPag.setVlrString( "" );
						txtVlrMeioPag.setEnabled( true );
						
						// Reaching the net due, or more, after the session closes the payment by
						// itself; otherwise the focus goes back to the amount field for the next
						// entry.
						if ( txtVlrPago.getVlrDouble() >= txtVlrAPagItRec.getVlrDouble() ) {
							
							btOK.doClick();								
						}
						else {
							txtVlrMeioPag.requestFocus();
						}
						
					}
				} );
				
				pSec.iniciar();
				
				return true;
				
			}
			else {
				
				// Non-card methods, and card methods without TEF, are saved directly with the next
				// free item code.
				Integer iCodItFormaPag = this.novoCodItFormaPag( iCodFormaPag );

				if ( this.insereMeioPag( iCodFormaPag, iCodItFormaPag, bVlrFormaPag ) ) {

					bVlrPago = bVlrPago.add( bVlrFormaPag );
					
					tabMeiosPag.adicLinha( new Object[] { iCodItFormaPag
														, iCodFormaPag
														, sDescFormaPag
														, bVlrFormaPag.setScale( 2, RoundingMode.HALF_UP ).toString().replace( ".", "," ) } );
					
					calculaValoresFechamento();
					
					this.txtVlrMeioPag.setVlrString( "" );
					
					return true;
				}
				else {
					
					this.txtVlrMeioPag.setVlrString( "" );
					
					return false;
				}
				
			}

		}
		catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}

	}
	
	/**
	 * Returns one more than the highest item code stored for this receivable and payment form, or
	 * 1 when none exists; for example, rows 1 and 2 for cash give 3. The count spans all
	 * installments of the receivable. Any exception returns null, which insereMeioPag stores as
	 * SQL null.
	 */
	private Integer novoCodItFormaPag( int iCodFormaPag ) {

		Integer iRetorno = null;

		StringBuilder sSql = new StringBuilder();

		try {

			sSql.delete( 0, sSql.length() );

			sSql.append( "SELECT MAX (CODITFORMAPAG) " );
			sSql.append( "FROM FNITRECMEIOSPAG " );
			sSql.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND CODREC = ? ");
			sSql.append( "AND CODEMPFP = ? AND CODFILIALFP = ? AND CODFORMAPAG = ? " );

			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNITRECMEIOSPAG" ) );
			ps.setInt( 3, iCodRec );
			ps.setInt( 4, Aplicativo.iCodEmp );
			ps.setInt( 5, ListaCampos.getMasterFilial( "FNFORMAPAG" ) );
			ps.setInt( 6, iCodFormaPag );

			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				iRetorno = rs.getString( 1 ) == null ? 1 : rs.getInt( 1 ) + 1;
			}

			ps.close();

			return iRetorno;
		}
		catch ( Exception e ) {
			return iRetorno;
		}
	}

	/**
	 * Removes the selected entry: it reads the form code, item code and amount back from the
	 * table, deletes the row unless it is a TEF card entry, then drops the row from the table and
	 * its amount from the total. For example, the text "70,00" becomes 70.00 and a total of 100.00
	 * becomes 30.00.
	 */
	private boolean excluiMeioPagSelecionado() {

		StringBuilder sSql = new StringBuilder();
		
		BigDecimal bVlrMeioPag = new BigDecimal( 0 );
		
		if ( tabMeiosPag.getLinhaSel() > -1 ) {

			int iCodFormaPag = (Integer) tabMeiosPag.getValor( tabMeiosPag.getLinhaSel() , 1);
			int iCodItFormaPag = (Integer) tabMeiosPag.getValor( tabMeiosPag.getLinhaSel() , 0);
			bVlrMeioPag = new BigDecimal( ( (String) tabMeiosPag.getValor( tabMeiosPag.getLinhaSel() , 3 ) ).replace( ",", "." ) );

			try {
				
				// With TEF in use, rows with codes 3, 4 and 5 stay in the database because the card
				// transaction already happened. Only the screen total drops.
				if ( codOperadoraTEF != -1 && ( iCodFormaPag == 5 || iCodFormaPag == 4 || iCodFormaPag == 3 ) ) {
					 //Meios TEF: apenas desfaz o meio de pagamento na tela, sem excluí-lo da tabela.
				}
				else {
					
					sSql.delete( 0, sSql.length() );
					
					sSql.append( "DELETE FROM FNITRECMEIOSPAG " );
					sSql.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND CODREC = ? AND NPARCITREC = ? " );
					sSql.append( "AND CODEMPFP = ? AND CODFILIALFP = ? AND CODFORMAPAG = ? AND CODITFORMAPAG = ? " );
					
					PreparedStatement ps = con.prepareStatement( sSql.toString() );
					
					ps.setInt( 1, Aplicativo.iCodEmp );
					ps.setInt( 2, ListaCampos.getMasterFilial( "FNITRECMEIOSPAG" ) );
					ps.setInt( 3, iCodRec );
					ps.setInt( 4, iNParcItRec );
					ps.setInt( 5, Aplicativo.iCodEmp );
					ps.setInt( 6, ListaCampos.getMasterFilial( "FNFORMAPAG" ) );
					ps.setInt( 7, iCodFormaPag );
					ps.setInt( 8, iCodItFormaPag );
					
					ps.execute();
					
					ps.close();
					
					if ( ! con.getAutoCommit() ) {
						con.commit();
					}
					
				}
				
				// Table, total and paid fields change only after the database step succeeded; an
				// exception leaves all three as they were.
				tabMeiosPag.delLinha( tabMeiosPag.getLinhaSel() );

				bVlrPago = bVlrPago.subtract( bVlrMeioPag );
				
				calculaValoresFechamento();
				
				return true;
				
			} catch (Exception e) {
				
				Funcoes.mensagemErro( this, "Erro ao excluir Meio de pagamento! " + e.toString(), true, con, e );

				e.printStackTrace();
				
				return false;
				
			}
			
		}
		else {
			
			Funcoes.mensagemErro( this, "Nenhuma linha foi selecionada!" );
			
			return false;
			
		}
		
	}
	
	/**
	 * Deletes every payment row of this installment and commits when auto-commit is off; errors
	 * are shown but not passed on.
	 */
	private void deletarMeioPagto( Connection con ) {

		StringBuffer sSQL = new StringBuffer();
		
		try {
			
			sSQL.delete( 0, sSQL.length() );
			
			sSQL.append( "DELETE FROM FNITRECMEIOSPAG " );
			sSQL.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND NPARCITREC = ? AND CODREC = ? " );
			
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNITRECMEIOSPAG" ) );
			ps.setInt( 3, iNParcItRec );
			ps.setInt( 4, iCodRec );
			
			ps.execute();
			
			ps.close();
			
			if ( ! con.getAutoCommit() ) {
				con.commit();
			}
			
		} catch ( SQLException err ) {

			err.printStackTrace();
			
			Funcoes.mensagemErro( this, "Erro ao deletar Meios de pagamento.", true, con, err );
			
		} catch ( Exception err ) {
			
			err.printStackTrace();
			
			Funcoes.mensagemErro( this, "Erro ao deletar Meios de pagamento", true, con, err );
			
		}
		
	}

	/**
	 * Rebuilds the table, the running total and comprovanteTEF from the rows stored for this
	 * installment, skipping rows whose header is NCN or CNC. Each row's amount goes into the
	 * total, and each non-empty receipt image is appended with the five-<BR> separator. The change
	 * and paid fields are then recomputed.
	 */
	private void carregaMeiosPagItRec() {

		tabMeiosPag.limpa();
		
		bVlrPago = new BigDecimal( 0 );
		
		StringBuilder sSql = new StringBuilder();
		
		try {
			
			sSql.delete( 0, sSql.length() );
			
			sSql.append( "SELECT M.CODFORMAPAG, M.CODITFORMAPAG, M.VLRACUM, F.DESCFORMAPAG, COALESCE(M.IMAGEMCOMPROVANTE,'') IMAGEMCOMPROVANTE " );
			sSql.append( "FROM FNITRECMEIOSPAG M, FNFORMAPAG F " );
			sSql.append( "WHERE M.CODEMPFP = F.CODEMP AND M.CODFILIALFP = F.CODFILIAL AND M.CODFORMAPAG = F.CODFORMAPAG " );
			sSql.append( "AND M.CODEMP = ? AND M.CODFILIAL = ? AND M.CODREC = ? AND M.NPARCITREC = ? " );
			sSql.append( "AND ( M.HEADER IS NULL OR M.HEADER NOT IN ('NCN', 'CNC') ) " );
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setInt( 3, iCodRec );
			ps.setInt( 4, iNParcItRec );
			
			ResultSet rs = ps.executeQuery();
			
			while ( rs.next() ) {

				int iCodFormaPag = rs.getInt( 1 );
				int iCodItFormaPag = rs.getInt( 2 );
				BigDecimal bVlrAcum = rs.getBigDecimal( 3 );
				// trim() needs a description; the join to FNFORMAPAG supplies it for every row
				// read.
				String sDescFormaPag = rs.getString( 4 ).trim();
				
				bVlrPago = bVlrPago.add( bVlrAcum );

				tabMeiosPag.adicLinha( new Object[] { iCodItFormaPag, iCodFormaPag, sDescFormaPag, bVlrAcum.setScale( 2, RoundingMode.HALF_UP ).toString().replace( ".", "," ) } );
				
				if(rs.getString( 5 ).length() > 0) {
					
					if(comprovanteTEF.toString().length() > 0){
						comprovanteTEF.append("<BR><BR><BR><BR><BR>#");			
					}
					
					comprovanteTEF.append(rs.getString( 5 ));
				}
				
			}
			
			rs.close();
			ps.close();
			
			// Rows already written onto the installment by an earlier OK are out of the amount due
			// passed in, so only the rows saved without OK count as paid here.
			ps = con.prepareStatement( "SELECT VLRPAGOITREC FROM FNITRECEBER WHERE CODEMP = ? AND CODFILIAL = ? AND CODREC = ? AND NPARCITREC = ?" );
			
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setInt( 3, iCodRec );
			ps.setInt( 4, iNParcItRec );
			
			rs = ps.executeQuery();
			
			if ( rs.next() && rs.getBigDecimal( 1 ) != null ) {
				// Clamped between 0 and the current total. For example, rows summing 150.00 with
				// 100.00 already on the installment leave 50.00, while 200.00 on the installment
				// leaves 0.
				bVlrPago = bVlrPago.subtract( rs.getBigDecimal( 1 ).min( bVlrPago ).max( new BigDecimal( 0 ) ) );
			}
			
			rs.close();
			ps.close();
			
			calculaValoresFechamento();
			
		} catch (Exception e) {	 
			
			Funcoes.mensagemErro( this, "Erro ao excluir Meio de pagamento! " + e.toString(), true, con, e );

			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * Sets the header code and the printed flag ('S' or 'N') on one payment row, found by the same
	 * key columns used to insert it. It returns false after showing the error when the update
	 * fails.
	 */
	private boolean setHeaderImpMeioPag( int iCodFormaPag, int iCodItFormaPag, String sHeader, boolean bImpCCD ) {

		StringBuilder sSql = new StringBuilder();
		
		try {
			
			sSql.delete( 0, sSql.length() );
			sSql.append( "UPDATE FNITRECMEIOSPAG SET " );
			sSql.append( "HEADER = ?, IMPCCD = ? " );
			sSql.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND CODREC = ? AND NPARCITREC = ? " );
			sSql.append( "AND CODEMPFP = ? AND CODFILIALFP = ? AND CODFORMAPAG = ? AND CODITFORMAPAG = ? " );
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			
			ps.setString( 1, sHeader );
			ps.setString( 2, ( bImpCCD ? "S" : "N" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setInt( 5, iCodRec );
			ps.setInt( 6, iNParcItRec );
			ps.setInt( 7, Aplicativo.iCodEmp );
			ps.setInt( 8, ListaCampos.getMasterFilial( "FNFORMAPAG" ) );
			ps.setInt( 9, iCodFormaPag );
			ps.setInt( 10, iCodItFormaPag );
			
			ps.execute();
			
			ps.close();

			return true;
			
		} catch ( Exception err ) {
			
			err.printStackTrace();
			
			Funcoes.mensagemErro( this, "Erro ao confirmar transação no banco de dados! " + err.toString(), true, con, err );
			
			return false;
			
		}
		
	}

	/**
	 * Builds the request number by writing the coupon number and the counter side by side as text.
	 * For example, coupon 123 and counter 4 give 1234, and coupon 0 gives "04", so 4. A result
	 * beyond the int range makes parseInt throw.
	 */
	private Integer getNumSeqSolicitacaoTef( boolean bNovoNumero ) {

		if ( bNovoNumero ) {
			iNumSeqSolicitacao++;
		}
		
		Integer iRetorno = Integer.parseInt( iNumCupom + "" + iNumSeqSolicitacao );

		return iRetorno;
	}

	/**
	 * Carrega as preferências de PDV, TEF e desconto máximo.
	 */
	private void getPreferencias( Connection con ) {

		// One query joins the two preference tables for the current company and branch; when no
		// row exists, every field keeps its initial value.
		StringBuilder sql = new StringBuilder();
		
		sql.append( "SELECT S4.ADICPDV, S4.HABRECEBER, S4.NUMVIASCCD, COALESCE(S4.VLRCPFCUPOM, 0), S4.USATEFCAPPTA, " );
		sql.append( "S4.USATEFSITEF, S4.IPSITEF, S4.CODIGOLOJA, S4.NUMTERMINAL, S4.OPERADOR, " );
		sql.append( "S4.PAGGENERICO, S4.SENHASUPERVISOR, S4.PERMGERENCIA, " );
		sql.append( "S1.VERIFALTPARCVENDA, S1.PERMAXDESC " );		
		sql.append( "FROM SGPREFERE4 S4 " );
		sql.append( "INNER JOIN SGPREFERE1 S1 ON S1.CODFILIAL=S4.CODFILIAL AND S1.CODEMP=S4.CODEMP " );
		sql.append( "WHERE S4.CODEMP = ? " );
		sql.append( "AND S4.CODFILIAL = ?" );
		
		try {
			
			PreparedStatement ps = con.prepareStatement( sql.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE4" ) );
			
			ResultSet rs = ps.executeQuery();
			
			if ( rs.next() ) {
				//Verificando o numero de vias para impressão do CCD
				this.iNumViasCCD = rs.getString( "NUMVIASCCD" ) == null ? 1 : rs.getInt( "NUMVIASCCD" );
				
				//Recuperando o valor mínimo do cupom para inclusão do CPF
				this.bVlrCpfCupom = rs.getBigDecimal( 4 );//O COALESCE da consulta garante 0 quando nulo
				
				bPerMaxDesc =  rs.getString( "PERMAXDESC" ) != null ? rs.getBigDecimal( "PERMAXDESC" ) : null;
				
				// A maximum of 100% or more is dropped to null, so calculaDescontos falls back to
				// its checks without a limit.
				bPerMaxDesc = bPerMaxDesc != null && bPerMaxDesc.doubleValue() >= 100 ? null : bPerMaxDesc;

				//Verificando se será usado o TEF através do CAPPTA
				this.bUsaTefCappta = ( rs.getString( "USATEFCAPPTA" ) != null && ! rs.getString( "USATEFCAPPTA" ).trim().equals( "N" ) );
				
				this.bUsaTefSiTef = ( rs.getString( "USATEFSITEF" ) != null && ! rs.getString( "USATEFSITEF" ).trim().equals( "N" ) );
				
				this.sIpSiTef = rs.getString( "IPSITEF" ) == null ? null : rs.getString( "IPSITEF" ).trim();
				
				this.sCodigoLoja = rs.getString( "CODIGOLOJA" ) == null ? null : rs.getString( "CODIGOLOJA" ).trim();
				
				this.sNumTerminal = rs.getString( "NUMTERMINAL" ) == null ? null : rs.getString( "NUMTERMINAL" ).trim();
				
				this.sOperador = rs.getString( "OPERADOR" ) == null ? null : rs.getString( "OPERADOR" ).trim();
				
				// Three steps in this order: null or 'S' gives true; the interactive TEF flag off
				// forces true; no TEF operator forces false. For example, flag 'N' with operator 2
				// ends true, and operator -1 always ends false.
				this.bPagGenerico = rs.getString( "PAGGENERICO" ) == null || rs.getString( "PAGGENERICO" ).trim().equals( "S" );
				
				this.bPagGenerico = bUsaTefSiTef ? bPagGenerico : true;
				
				this.bPagGenerico = codOperadoraTEF != -1 ? bPagGenerico : false;
				
				this.sSenhaSupervisor = rs.getString( "SENHASUPERVISOR" ) == null ? "" : rs.getString( "SENHASUPERVISOR" ).trim();
				
				this.bPermGerencia =  ( rs.getString( "PERMGERENCIA" ) != null && ! rs.getString( "PERMGERENCIA" ).trim().equals( "N" ) );
				
			}
			
			rs.close();
			ps.close();

			if ( ! con.getAutoCommit() ) {
				con.commit();
			}

		} catch ( SQLException err ) {
			
			err.printStackTrace();

			Funcoes.mensagemErro( this, "Erro ao carregar Preferências!\n" + err.getMessage(), true, con, err );
		
		}
		
	}

	/**
	 * Returns paid and change as the text of their fields, for the caller to read after the dialog
	 * closes.
	 */
	public String[] getValores() {
		
		String[] sRetorno = new String[ 2 ];
		
		sRetorno[ 0 ] = txtVlrPago.getVlrString();
		sRetorno[ 1 ] = txtVlrTroco.getVlrString();
		
		return sRetorno;
		
	}
	
	public void state( String sStatus ) {
		lbStatus.setText( sStatus );
	}
	
	/**
	 * Starts printing in a background ProcessoSec whose first process does nothing. The flag is
	 * set right after emiteCCDTef returns, which ends the wait in pagaRecebimento. The method
	 * returns true once the process has started, before anything is printed.
	 */
	private boolean geraCCDTef() {
		
		try {
	
			ProcessoSec pSec = new ProcessoSec( 100, new Processo() {
				
				public void run() {
				}
			}, new Processo() {
				
				public void run() {
					emiteCCDTef();
					emitiuComprovante = true;
				}
			} );
			
			pSec.iniciar();
			
			return true;
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			
			return false;
			
		}
		
	}
	
	/**
	 * Builds the receipt text and prints it. When comprovanteTEF holds text it is the only source.
	 * Otherwise unprinted TEF, credit and debit rows are read from the database, and with none it
	 * returns before printing or marking. Each receipt is repeated iNumViasCCD times. At the end
	 * every row of the installment is marked as printed.
	 */
	private void emiteCCDTef() {

		StringBuilder sSql = new StringBuilder();
		StringBuilder sBuffer = new StringBuilder();
		boolean maisDeUmaTransacao = false;
		
		try {
			
			//Caso tenha um comprovanteTEF concatenado compreendendo os comprovantes de todas as transações, usar apenas ele!
			if ( comprovanteTEF.toString().length() > 0 ) {
				String[] sImagemComprovante = comprovanteTEF.toString().split( "#" );
			
				txtMensagemOperador = "AGUARDE! \n\nImprimindo Comprovante TEF...";
			
				// Example with two copies and lines A, B: "A<BR>B<BR>" plus five extra <BR> tags,
				// then "A<BR>B<BR>". The extra tags are the point where the buffer is split below
				// into two printouts.
				for ( int j = 1; j <= iNumViasCCD; j++ ) {
					for ( int i = 0; i < sImagemComprovante.length; i++ ) {
						String sLinha = sImagemComprovante[ i ];
						// Blank lines are kept as a spacer, so the printed receipt keeps its
						// vertical layout.
						if ( sLinha.trim().equals( "" ) ) {
							    sLinha = " <BR>";
						}
						if (this.iNumViasCCD > 1 && j < this.iNumViasCCD && i+1 == sImagemComprovante.length ) {
							sLinha += "<BR><BR><BR><BR><BR>";
						}
						sBuffer.append( sLinha ).append( "<BR>" );
					}
				}
			}
			else {

				ArrayList<String> aImagemComprovante = new ArrayList<String>();
				ArrayList<Integer> aCodFormaPag = new ArrayList<Integer>();
				ArrayList<Integer> aCodItFormaPag = new ArrayList<Integer>();
				
				sSql.delete( 0, sSql.length() );
				sSql.append( "SELECT IMAGEMCOMPROVANTE, CODFORMAPAG, CODITFORMAPAG " );
				sSql.append( "FROM FNITRECMEIOSPAG " );
				sSql.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND CODREC = ? AND NPARCITREC = ? " );
				sSql.append( "AND CODEMPFP = ? AND CODFILIALFP = ? AND CODFORMAPAG IN (?,?,?) " );
				sSql.append( "AND IMPCCD = ? " );
	
				PreparedStatement ps = con.prepareStatement( sSql.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "FNRECEBER" ) );
				ps.setInt( 3, iCodRec );
				ps.setInt( 4, iNParcItRec );
				ps.setInt( 5, Aplicativo.iCodEmp );
				ps.setInt( 6, ListaCampos.getMasterFilial( "FNFORMAPAG" ) );
				ps.setInt( 7, 5 );
				ps.setInt( 8, 3 );
				ps.setInt( 9, 4 );
				ps.setString( 10, "N" );
	
				ResultSet rs = ps.executeQuery();
	
				while ( rs.next() ) {
					aImagemComprovante.add( rs.getString( "IMAGEMCOMPROVANTE" ) );
					aCodFormaPag.add( rs.getInt( "CODFORMAPAG" ) );
					aCodItFormaPag.add( rs.getInt( "CODITFORMAPAG" ) );

				}
	
				ps.close();
				
				if ( aImagemComprovante.size() == 0) {
					return;
				}
				
				txtMensagemOperador = "AGUARDE! \n\nImprimindo Comprovante TEF...";
				
				sBuffer.append( "<HTML>" );
					
				if ( aImagemComprovante.size() > 1 ) {					
					maisDeUmaTransacao = true;
				}
				
				for ( int l = 0; l < aImagemComprovante.size(); l++ ) {
					
					if ( aImagemComprovante.get( l ) != null ) {
						
						boolean ultimoComprovante = l == aImagemComprovante.size()-1;
						
						String[] sImagemComprovante = aImagemComprovante.get( l ).split( "#" );
					
						for ( int j = 1; j <= iNumViasCCD; j++ ) {
							for ( int i = 0; i < sImagemComprovante.length; i++ ) {
								String sLinha = sImagemComprovante[ i ];
								if ( sLinha.trim().equals( "" ) ) {
									    sLinha = " <BR>";
								}
								if (this.iNumViasCCD > 1 && j < this.iNumViasCCD && i+1 == sImagemComprovante.length ) {
									sLinha += "<BR><BR><BR><BR><BR>";
								}
								else if ( aImagemComprovante.size() > 1 && j == this.iNumViasCCD && i+1 == sImagemComprovante.length ) {
									sLinha += "<BR><BR><BR><BR><BR>";
								}
								sBuffer.append( sLinha ).append( "<BR>" );
							}
						}
					}
				}
				
			}
		
		}
		catch ( Exception e ) {

			Funcoes.mensagemTemp( "Erro ao emitir CCD!\n" + e.toString(), "ACME TEF", 10 );

			sBuffer.delete( 0, sBuffer.length() );
			
			e.printStackTrace();
			
			return;
		}
		
		// Pieces of 15 characters or less, such as the remains between adjacent separators, are
		// not printed; each larger piece is wrapped in its own HTML tags.
		if ( sBuffer.length() > 10 ) {

			String[] sComprovantes = sBuffer.toString().split( "<BR><BR><BR><BR><BR>" );
			
			for ( int i = 0; i < sComprovantes.length; i++ ) {
				if ( sComprovantes[ i ].length() > 15 ) {
					sComprovantes[ i ] = "<HTML>" + sComprovantes[ i ] + "</HTML>";				
					Funcoes.imprimirComprovante( ( sComprovantes[ i ] ) );
				}
			}
		
		}

		// The printed flag is set on all rows of the installment, not only on those just printed;
		// this step is skipped when the method returned early.
		try {
		
			sSql.delete( 0, sSql.length() );
			sSql.append( "UPDATE FNITRECMEIOSPAG SET " );
			sSql.append( "IMPCCD = ? " );
			sSql.append( "WHERE CODEMP = ? AND CODFILIAL = ? AND CODREC = ? AND NPARCITREC = ? " );
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			
			ps.setString( 1, "S" );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setInt( 4, iCodRec );
			ps.setInt( 5, iNParcItRec );
			
			ps.execute();
			
			ps.close();
		
		}
		catch ( Exception e ) {

			Funcoes.mensagemTemp( "Erro ao alterar status dos comprovantes TEF!\n" + e.toString(), "ACME TEF", 10 );
			
			e.printStackTrace();
			
		}
		
	}
	 
	/**
	 * Passes the connection to the superclass and the four lookups, then loads payment plan,
	 * planning and seller. The account lookup is not loaded here.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		
		lcPlanoPag.setConexao( cn );
		lcVendedor.setConexao( cn );
		lcConta.setConexao( cn );
		lcPlan.setConexao( cn );

		txtCodRec.setVlrInteger( new Integer( iCodRec ) );

		lcPlanoPag.carregaDados();
		lcPlan.carregaDados();
		lcVendedor.carregaDados();
		
	}

	/**
	 * Returns at once when the sale has no related document. Otherwise it reads the first discount
	 * of the document linked to the sale: a value discount greater than zero wins over the
	 * percentage. The result then goes through calculaDescontos with its usual checks.
	 */
	private void getDescontoVinculado( Connection con ) {

		if ( iRelacao == 0 ) {
			return;
		}
		
		String sRetorno = "";
		String sDoc = "";
		
		try {
			
			boolean Relacao = false;
			StringBuffer sSQL = new StringBuffer();

			if ( iRelacao == AplicativoPDV.DAV ) {
				sSQL.append( "SELECT FIRST 1 O.PERCDESCORC, O.VLRDESCORC " );
				sSQL.append( "FROM VDORCAMENTO O " );
				sSQL.append( "INNER JOIN VDVENDAORC VO ON VO.CODORC=O.CODORC AND VO.TIPOORC=O.TIPOORC AND VO.CODFILIALOR=O.CODFILIAL AND VO.CODEMPOR=O.CODEMP " );
				sSQL.append( "AND VO.CODEMP = ? AND VO.CODFILIAL = ? AND VO.TIPOVENDA = ? AND VO.CODVENDA = ? " );
				sSQL.append( "WHERE O.PERCDESCORC > 0 OR O.VLRDESCORC > 0 " );
			}
			else if ( iRelacao == AplicativoPDV.DAVOS ) {
				sSQL.append( "SELECT FIRST 1 O.PERCDESCOS, O.VLRDESCOS " );
				sSQL.append( "FROM VDORDSERVICO O " );
				sSQL.append( "INNER JOIN VDVENDAOS VO ON VO.CODOS=O.CODOS AND VO.CODFILIALOS=O.CODFILIAL AND VO.CODEMPOS=O.CODEMP " );
				sSQL.append( "AND VO.CODEMP = ? AND VO.CODFILIAL = ? AND VO.TIPOVENDA = ? AND VO.CODVENDA = ? " );
				sSQL.append( "WHERE O.PERCDESCOS > 0 OR O.VLRDESCOS > 0 " );
			}
			else if ( iRelacao == AplicativoPDV.PREVENDA ) {
				sSQL.append( "SELECT FIRST 1 O.PERCDESCPV, O.VLRDESCPV " );
				sSQL.append( "FROM VDPREVENDA O " );
				sSQL.append( "INNER JOIN VDVENDAPV VO ON VO.CODPV=O.CODPV AND VO.CODFILIALPV=O.CODFILIAL AND VO.CODEMPPV=O.CODEMP " );
				sSQL.append( "AND VO.CODEMP = ? AND VO.CODFILIAL = ? AND VO.TIPOVENDA = ? AND VO.CODVENDA = ? " );
				sSQL.append( "WHERE O.PERCDESCPV > 0 OR O.VLRDESCPV > 0 " );
			}
			
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );			
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setInt( 3, iCodRec );
	
			ResultSet rs = ps.executeQuery();
			
			if ( rs.next() ) {
				
				if ( rs.getDouble( 2 ) > 0 ) {
					txtVlrDescItRec.setVlrBigDecimal( rs.getBigDecimal( 2 ) );
				}
				else {
					txtPercDescItRec.setVlrBigDecimal( rs.getBigDecimal( 1 ) );
				}
				calculaDescontos();
				
			}
			
			ps.close();
			
		}
		catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao inserir Formas de pagamento.", true, con, err );
		}
		catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao inserir Formas de pagamento.", true, con, err );
		}
		
	}
	
	/**
	 * Asks once per dialog: after the first accepted password every later call returns true
	 * without a prompt. A cancelled or wrong password returns false, and the prompt is shown again
	 * next time.
	 */
	protected boolean senhaGerente( String[] args ) {
			
		if (bPermitiuGerencia)
			return true;
	
		boolean retorno = false;
		EPasswordM1 fpw = new EPasswordM1( this, 6, args, null, con );
	
		fpw.execShow();
	
		if ( fpw.OK ) {
			bPermitiuGerencia = true;
			retorno = true;
		}
		
		fpw.dispose();
	
		return retorno;
	}
	
	/**
	 * Fixed arguments for the password dialog: a context label, the receivable code, two constant
	 * "1" values and the current net amount due.
	 */
	public String[] getParansPass () {
		String[] paran = { "Recebimento",
				txtCodRec.getVlrString().trim(),
				String.valueOf( 1 ),
				String.valueOf( 1 ),
				txtVlrAPagItRec.getVlrString().trim()
		};
		return paran;
	}

}
