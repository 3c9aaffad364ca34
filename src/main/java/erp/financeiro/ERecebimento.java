/*
 * Swing data-entry screen for a receivable: one RECEBER header row, its ITRECEBER parcels in a
 * grid, RECEBERPED and RECEBEROS rows that link orders and service orders, and a free-text
 * observations tab. The constructor links the three detail lists to the header list lcCampos,
 * builds every lookup list in montaListaCampos, lays out the tabs in montaTela and then registers
 * the instance as listener. setConexao must come next, so that each list has a connection, default
 * codes are loaded and preferences are read. Saving goes through beforePost, which numbers a new
 * header through SPGERANUM and posts pending details, and afterPost, which reloads and schedules
 * the post-insert notice from VinculoRecebimento. Each header load ends in afterCarrega, which
 * refreshes the status label, the sale lookup and the extra grid columns, while the side buttons
 * act on the parcel selected in tabItRec.
 */
package erp.financeiro;

import erp.base.DLEditaRec;
import erp.base.DLFechaParcela;
import erp.base.DLImpBoletoRec;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesRecebimentos;
import erp.funcoes.VinculoRecebimento;
import erp.telas.Aplicativo;
import erp.telas.ETabDados;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteEvent;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxEvent;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;
import org.elsatia.acao.RadioGroupEvent;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Navegador;
import org.elsatia.componentes.ObjetoHistorico;
import org.elsatia.componentes.Tabela;

/**
 * One instance is the listener for its own lists, fields and buttons. Each handler tells sources
 * apart by comparing the event's ListaCampos or source object against these fields, so a list or
 * button that is not matched in a handler falls through with no effect.
 */
public class ERecebimento extends ETabDados implements RadioGroupListener, PostListener, CarregaListener, FocusListener, ActionListener, InsertListener, DeleteListener, JComboBoxListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Column indexes of tabItRec, used through ordinal(). The first sixteen constants follow the
	 * order in which fields are added to lcItReceber, with each foreign key's description right
	 * after its code, so STATUS is index 15 and NPARCITREC is index 0. Reordering either this enum
	 * or those add calls shifts the widths set in montaTela and the cells read in editar and
	 * impBoleto.
	 */
	private enum EColTabItRec {
		NPARCITREC, VLRPARC, DTVENC, VLRDESC, CODTIPOCOB, DESCTIPOCOB, CODBANCO, NOMEBANCO, CODCARTCOB, DESCCARTCOB, NUMBOLETO, VLRMULTA, VLRJUROS, VLRPAGO, DTPAGTO, STATUS, DTINS, HINS, IDUSUINS, DTALT, HALT, IDUSUALT
	};

	/**
	 * Three tab panels of equal size; montaTela picks the target of the following adic calls with
	 * setPainel, so fields land on whichever panel was set last.
	 */
	private JPanelPad painelReceb = new JPanelPad( 1020, 600 );

	private JPanelPad painelPedidosOSs = new JPanelPad( 1020, 600 );

	private JPanelPad painelObs = new JPanelPad( 1020, 600 );

	/**
	 * Read from Aplicativo when the instance is built. It is declared before txtVlrLiqVenda, and
	 * field initializers run in declaration order, so that field gets the financial decimal places
	 * as its scale.
	 */
	private int casasDecFin = Aplicativo.casasDecFin;

	/**
	 * Primary key of the RECEBER row. beforePost fills it through getCodRec on insert, exec sets
	 * it to load a given receivable, and getVlrPed and impBoleto read it as the receivable code.
	 */
	private final JTextFieldPad txtCodRec = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private final JTextFieldPad txtDataRec = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Bound by montaListaCampos to NParcItRec, the key of lcItReceber, so it holds the number of
	 * the parcel currently loaded in the detail list; baixar passes it as the parcel to pay.
	 */
	private final JTextFieldPad txtNParcRec = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Total value typed on the header; it is also overwritten from the sale's net value when
	 * txtCodVenda loses focus.
	 */
	private final JTextFieldPad txtVlrRec = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	/**
	 * Hidden column, together with txtVlrAPagRec below. On a header insert beforePost copies
	 * txtVlrRec into both, so a new receivable starts with its parcel total and its amount to
	 * receive equal to the typed value.
	 */
	private final JTextFieldPad txtVlrParcRec = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private final JTextFieldPad txtVlrAPagRec = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	/**
	 * Not added to any list; setConexao only sets it to the current date.
	 */
	private final JTextFieldPad txtDtEmisRec = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Filled from the sale's document number in focusLost, and stored as DocRec of the header.
	 */
	private final JTextFieldPad txtDocRec = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );

	private final JTextFieldPad txtObs = new JTextFieldPad( JTextFieldPad.TP_STRING, 250, 0 );

	/**
	 * Two-letter receivable status kept in a hidden column. afterInsert and beforePost set R1 on a
	 * new header, and statusRec turns the stored code into the coloured label.
	 */
	private final JTextFieldPad txtStatusRec = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	/**
	 * The cost centre key is the pair CodCC and AnoCC; both are primary keys of lcCC, so a lookup
	 * matches code and base year together.
	 */
	private final JTextFieldPad txtCodCC = new JTextFieldPad( JTextFieldPad.TP_STRING, 19, 0 );

	private final JTextFieldPad txtAnoCC = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );

	private final JTextFieldFK txtSiglaCC = new JTextFieldFK( JTextFieldPad.TP_STRING, 10, 0 );

	private final JTextFieldFK txtDescCC = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private final JTextFieldPad txtCodTipoCob = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private final JTextFieldFK txtDescTipoCob = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	/**
	 * Loaded from ObrigCartCob by lcTipoCob; it is not placed on any panel.
	 */
	private final JTextFieldPad txtObrigCart = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private final JTextFieldPad txtCodBanco = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );

	private final JTextFieldFK txtDescBanco = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private final JTextFieldPad txtCodCartCob = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private final JTextFieldFK txtDescCartCob = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	// *************Vendedor*************

	private final JTextFieldPad txtCodVend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * txtCodVend above belongs to two lists: lcCli fills it with the client's CodVend, and as the
	 * key of lcVend it fills this name.
	 */
	private final JTextFieldFK txtNomeVend = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	// ***********Rota*******************

	private final JTextFieldPad txtCodRota = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private final JTextFieldFK txtDescRota = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	// **************ItReceber*********************

	private final JTextFieldPad txtCodTipoCobItRec = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Parcel-level lookup fields. The code fields are foreign keys of lcItReceber and also keys of
	 * their own lookup lists, whose descriptions appear both here and as grid columns.
	 */
	private final JTextFieldFK txtDescTipoCobItRec = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private final JTextFieldPad txtCodBancoItRec = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );

	private final JTextFieldFK txtDescBancoItRec = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private final JTextFieldPad txtCodCartCobItRec = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );

	private final JTextFieldFK txtDescCartCobItRec = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	/**
	 * Nine-character field; montaListaCampos also sets a numeric mask on it.
	 */
	private final JTextFieldPad txtNumBoletoItRec = new JTextFieldPad( JTextFieldPad.TP_STRING, 9, 0 );

	private final JTextFieldPad txtVlrParcItRec = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private final JTextFieldPad txtVlrDescItRec = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private final JTextFieldPad txtVlrMultaItRec = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private final JTextFieldPad txtVlrJurosItRec = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private final JTextFieldPad txtDtVencItRec = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private final JTextFieldPad txtCodCCItRec = new JTextFieldPad( JTextFieldPad.TP_STRING, 19, 0 );

	/**
	 * Paid date and paid amount of the loaded parcel, filled by lcItReceber; baixar subtracts the
	 * paid amount from what is still due.
	 */
	private JTextFieldPad txtDtPagoItRec = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtVlrPagoItRec = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private final JTextFieldPad txtStatusItRec = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	/**
	 * Built in montaTela with its label and value lists and bound to IdentParcelas of RECEBER.
	 */
	private JComboBoxPad cbIdentParcelas = null;

	// ************Cliente**************

	private final JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Client lookup fields, all filled by lcCli from the key txtCodCli. That key is also the
	 * dynamic filter of lcVenda, lcPedido and lcOS, so sales, orders and service orders can only
	 * be picked for the current client.
	 */
	private final JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private final JTextFieldFK txtNomeCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private final JTextFieldFK txtAtivoCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );

	private final JTextFieldFK txtNegatCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );

	private final JTextFieldFK txtCnpjCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 14, 0 );

	private final JTextFieldFK txtEndCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private final JTextFieldFK txtNumCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 8, 0 );

	private final JTextFieldFK txtDDDCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 4, 0 );

	private final JTextFieldFK txtFoneCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 12, 0 );

	private final JTextFieldFK txtRamalCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 6, 0 );

	private final JTextFieldFK txtDDDFaxCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 4, 0 );

	private final JTextFieldFK txtFaxCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 8, 0 );

	private final JTextFieldFK txtDDDCelCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 4, 0 );

	private final JTextFieldFK txtCelCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 8, 0 );

	private final JTextFieldFK txtContCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private final JTextFieldFK txtCidCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 30, 0 );

	private final JTextFieldFK txtEstCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );

	private final JTextFieldFK txtEmailCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private final JTextFieldFK txtTpInscCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );

	private final JTextFieldFK txtCodClasCli = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );

	private final JTextFieldFK txtPessoaCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );

	private final JTextFieldFK txtSiglaUF = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );

	// *********Plano Pag*****************

	private final JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Plan description and form of payment, filled by lcPlanoPag from txtCodPlanoPag.
	 */
	private final JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private final JTextFieldFK txtFormaPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );

	// **************Planejamento*********************

	private final JTextFieldPad txtCodPlan = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );

	/**
	 * Planning description filled by lcPlan; the code is limited there to type R at level 6.
	 */
	private final JTextFieldFK txtDescPlan = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	// *****************Obs*************************

	private JTextAreaPad txaObsRec = new JTextAreaPad();

	/**
	 * Scroll pane around txaObsRec, which montaTela binds to the ObsRec column with adicDBLiv on
	 * the observations tab.
	 */
	private JScrollPane spnObsRec = new JScrollPane( txaObsRec );

	// *****************VENDA*************************

	private JTextFieldPad txtCodEmpVA = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

	/**
	 * txtCodEmpVA and this field are filled in beforePost when a new header is linked to a sale
	 * with a positive code; neither is added to a list in this class.
	 */
	private JTextFieldPad txtCodFilialVA = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 4, 0 );

	private JTextFieldPad txtCodVenda = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Sale fields filled by lcVenda. Series, document and net value are placed on the panel with
	 * plain adic, so they only show what the lookup loaded.
	 */
	private JTextFieldFK txtDocVenda = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtSerieVenda = new JTextFieldFK( JTextFieldPad.TP_STRING, 6, 0 );

	private JTextFieldFK txtTipoVenda = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldFK txtCodCaixa = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtCodCliVenda = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDtEmitVenda = new JTextFieldFK( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldFK txtVlrLiqVenda = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldFK txtChaveNFeCTe = new JTextFieldFK( JTextFieldPad.TP_STRING, 44, 0 );

	private JTextFieldFK txtStatusVenda = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );

	// *****************Loteamento*************************

	private JTextFieldPad txtCodLoteam = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Loteamento, quadra and lote fields are wired only when Aplicativo.iCodSis is 2 and iCodModu
	 * is 24; montaTela places none of them on a panel.
	 */
	private JTextFieldFK txtDescLoteam = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldFK txtPercJurosLoteam = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 9, 3 );

	// **************Quadra**************************

	private JTextFieldPad txtCodQuadra = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	private JTextFieldFK txtDescQuadra = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	// **************lote***************************

	private JTextFieldPad txtCodLote = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescLote = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldFK txtPrecoLote = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 10, 2 );

	private JTextFieldFK txtAreaTotalLote = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 10, 2 );

	private JTextFieldFK txtMetFrenteLote = new JTextFieldFK( JTextFieldPad.TP_STRING, 15, 0 );

	private JTextFieldFK txtMetFundoLote = new JTextFieldFK( JTextFieldPad.TP_STRING, 15, 0 );

	private JTextFieldFK txtMetLatEsqLote = new JTextFieldFK( JTextFieldPad.TP_STRING, 15, 0 );

	private JTextFieldFK txtMetLatDirLote = new JTextFieldFK( JTextFieldPad.TP_STRING, 15, 0 );

	// *****************PEDIDO************************

	private JTextFieldPad txtCodPed = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Order fields filled by lcPedido; carregaDadosPedidos copies date, net value and both
	 * statuses from them into extra grid columns.
	 */
	private JTextFieldFK txtDtEmitPed = new JTextFieldFK( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldFK txtCodCliPed = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtVlrProdPed = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldFK txtVlrDescPed = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldFK txtVlrDescItPed = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldFK txtVlrLiqPed = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldFK txtStatusPed = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldFK txtStatusFinPed = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );

	// *****************ORDSERVICO************************

	private JTextFieldPad txtCodOS = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Service-order fields filled by lcOS; carregaDadosOSs copies them into the extra OS grid
	 * columns the same way.
	 */
	private JTextFieldFK txtDtOS = new JTextFieldFK( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldFK txtCodCliOS = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDtVencOS = new JTextFieldFK( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldFK txtVlrProdOS = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldFK txtVlrDescOS = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldFK txtVlrLiqOS = new JTextFieldFK( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldFK txtStatusOS = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldFK txtStatusFinOS = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );

	// *****************RecPed************************

	private final JTextFieldPad txtCodRecPed = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Item number of a RECEBERPED row; carregaDadosPedidos writes it from grid column 0 before
	 * loading each order.
	 */
	private final JTextFieldPad txtCodItRecPed = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodPedPed = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	// *****************RecOS************************

	private final JTextFieldPad txtCodRecOS = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Item number of a RECEBEROS row; carregaDadosOSs writes it from grid column 0 before loading
	 * each service order.
	 */
	private final JTextFieldPad txtCodItRecOS = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodOSOS = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private ImageIcon imgVencido = Icone.novo( "clVencido.gif" );

	private ImageIcon imgPago = Icone.novo( "clPago.gif" );

	private ImageIcon imgPagoParcial = Icone.novo( "clPagoParcial.gif" );

	private ImageIcon imgNaoVencido = Icone.novo( "clNaoVencido.gif" );

	private ImageIcon imgCancelado = Icone.novo( "clCancelado.gif" );

	private ImageIcon imgProtestado = Icone.novo( "btRecusado.gif" );

	/**
	 * Status badge. It stays hidden from construction until statusRec finds one of the five known
	 * status codes.
	 */
	private JLabelPad lbStatus = new JLabelPad();

	public JButton btCancel = new JButton( "Cancelar", Icone.novo( "btCancelar.gif" ) );

	private JButton btEdita = new JButton( Icone.novo( "btEditar.gif" ) );

	private JButton btBaixa = new JButton( Icone.novo( "btOk.gif" ) );

	private JButton btExclui = new JButton( Icone.novo( "btExcluir.gif" ) );

	private JButton btEstorno = new JButton( Icone.novo( "btCancelar.gif" ) );

	private JButton btCancela = new JButton( Icone.novo( "btCancItem.png" ) );

	private JButton btImpBol = new JButton( Icone.novo( "btCodBar.gif" ) );

	private JButton btRecibo = new JButton( Icone.novo( "btImprime.gif" ) );

	private JButton btProtestar = new JButton( Icone.novo( "btRetorno.gif" ) );

	/**
	 * Parcel grid, bound to lcItReceber in the constructor. Its selected row drives baixar,
	 * editar, impBoleto and the double-click edit.
	 */
	private final Tabela tabItRec = new Tabela();

	/**
	 * Set in beforePost when a header is inserted and cleared in afterPost, so the post-insert
	 * notice is scheduled once for each new receivable.
	 */
	private boolean bRecNovo = false;

	private final Tabela tabPed = new Tabela();

	private final Tabela tabOS = new Tabela();

	private final JScrollPane spnTab = new JScrollPane( tabItRec );

	private final JScrollPane spnTabPed = new JScrollPane( tabPed );

	private final JScrollPane spnTabOS = new JScrollPane( tabOS );

	/**
	 * Detail lists for parcels, linked orders and linked service orders. The constructor gives
	 * each lcCampos as master and binds it to its grid and navigator.
	 */
	private final ListaCampos lcItReceber = new ListaCampos( this );

	private final ListaCampos lcItRecPed = new ListaCampos( this );

	private final ListaCampos lcItRecOS = new ListaCampos( this );

	/**
	 * Lookup lists built in montaListaCampos. Header and parcel each have their own tipo cob, bank
	 * and carteira lists, so loading one does not overwrite the other's fields.
	 */
	private final ListaCampos lcCli = new ListaCampos( this, "CL" );

	private final ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private final ListaCampos lcPlan = new ListaCampos( this, "PN" );

	private final ListaCampos lcTipoCob = new ListaCampos( this, "TC" );

	private final ListaCampos lcBanco = new ListaCampos( this, "BO" );

	private final ListaCampos lcCartCob = new ListaCampos( this, "CB" );

	private final ListaCampos lcBancoItRec = new ListaCampos( this, "BO" );

	private final ListaCampos lcCartCobItRec = new ListaCampos( this, "CB" );

	private final ListaCampos lcTipoCobItRec = new ListaCampos( this, "TC" );

	private final ListaCampos lcVenda = new ListaCampos( this, "VA" );

	private final ListaCampos lcPedido = new ListaCampos( this, "PE" );

	private final ListaCampos lcOS = new ListaCampos( this, "OS" );

	private ListaCampos lcCC = new ListaCampos( this, "CC" );

	private ListaCampos lcVend = new ListaCampos( this, "VD" );

	private ListaCampos lcRota = new ListaCampos( this, "RO" );

	private ListaCampos lcLoteam = new ListaCampos( this );

	private ListaCampos lcQuadra = new ListaCampos( this );

	private ListaCampos lcLote = new ListaCampos( this, "LT" );

	/**
	 * One navigator for each detail list; montaTela places the order and OS navigators on their
	 * tab, and setNavegador picks which one the following fields use.
	 */
	private final Navegador navItRec = new Navegador( false );

	private final Navegador navPed = new Navegador( false );

	private final Navegador navOS = new Navegador( false );

	/**
	 * Filled by getPrefere at the end of setConexao; keys are the SGPREFERE1 column names, and a
	 * value can be null when the column is null.
	 */
	private Map<String, String> prefere = null;

	@SuppressWarnings("unused")
	private Component owner = null;

	/**
	 * Replaced with Associado and Assoc. in the constructor when iCodSis is 2 and iCodModu is 25.
	 * montaListaCampos and montaTela read them into labels, so the change must happen before those
	 * calls.
	 */
	private String sLegendaCliente = "Cliente";

	private String sLegRedCliente = "Cliente";

	private boolean bExcluiu = false;

	/**
	 * Set to true by getPrefere when PREENCHERRECEB is S; nothing in this class sets it back to
	 * false.
	 */
	private boolean bPreencherReceb = false;

	/**
	 * Default codes for setConexao: the numeric ones are loaded when greater than zero, the string
	 * ones when not empty; they start at zero and empty.
	 */
	private int iCodCli = 0;

	private int iCodPlanoPag = 0;

	private int iCodTipoCob = 0;

	private int iCodCartCob = 0;

	private String sCodBanco = "";

	private String sCodPlan = "";

	/**
	 * Main window size, read at construction; the constructor shrinks it and uses it for this
	 * frame's bounds.
	 */
	private Dimension size = Aplicativo.telaPrincipal.getSize();

	/**
	 * Builds the whole screen. The detail lists are linked first, then the lookups are built and
	 * the tabs laid out, and the listeners are added last. montaListaCampos and montaTela need the
	 * legends set just above and the navigators attached to the detail lists.
	 */
	public ERecebimento() {

		super();
		setTitulo( "Recebimentos" );
		// Example: a main window of 1024 by 768 becomes 1015 by 759, and setAtribos below then
		// gets a width of 1004 and a height of 634.
		size.height -= 9;
		size.width -= 9;
		setAtribos( 0, 0, size.width - 11, size.height - 125 );

		if ( ( Aplicativo.iCodSis == 2 ) && ( Aplicativo.iCodModu == 25 ) ) {
			sLegendaCliente = "Associado";
			sLegRedCliente = "Assoc.";
		}

		// Each detail list gets lcCampos as master, is added to lcCampos's details and is bound to
		// its own grid; the same three steps repeat for orders and service orders.
		lcItReceber.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcItReceber );
		lcItReceber.setTabela( tabItRec );

		lcItRecPed.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcItRecPed );
		lcItRecPed.setTabela( tabPed );

		lcItRecOS.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcItRecOS );
		lcItRecOS.setTabela( tabOS );

		// The navigator names distinguish the three detail navigators, each attached to its list
		// just after.
		navItRec.setName( "ItReceber" );
		lcItReceber.setNavegador( navItRec );

		navPed.setName( "Pedido" );
		lcItRecPed.setNavegador( navPed );

		navOS.setName( "OS" );
		lcItRecOS.setNavegador( navOS );

		montaListaCampos();
		montaTela();

		// This instance handles insert, load, delete and post events of the header, the parcels
		// and the order and service-order lookups. The handlers below compare the event's list to
		// decide what to do.
		lcCampos.addInsertListener( this );
		lcCampos.addCarregaListener( this );
		lcCampos.addDeleteListener( this );
		lcCampos.addPostListener( this );

		lcItReceber.addInsertListener( this );
		lcItReceber.addCarregaListener( this );
		lcItReceber.addDeleteListener( this );
		lcItReceber.addPostListener( this );

		lcPedido.addInsertListener( this );
		lcPedido.addCarregaListener( this );
		lcPedido.addDeleteListener( this );
		lcPedido.addPostListener( this );

		lcOS.addInsertListener( this );
		lcOS.addCarregaListener( this );
		lcOS.addDeleteListener( this );
		lcOS.addPostListener( this );

		// All side buttons, plus btCancel and btSair, route to actionPerformed, which then passes
		// every event on to the base class.
		btCancel.addActionListener( this );
		btSair.addActionListener( this );
		btBaixa.addActionListener( this );
		btImpBol.addActionListener( this );
		btRecibo.addActionListener( this );
		btProtestar.addActionListener( this );
		btEdita.addActionListener( this );
		btExclui.addActionListener( this );
		btEstorno.addActionListener( this );
		btCancela.addActionListener( this );

		btCancel.addKeyListener( this );
		btSair.addKeyListener( this );

		btBaixa.setToolTipText( "Baixar parcela" );
		btImpBol.setToolTipText( "Imprimir boleto" );
		btRecibo.setToolTipText( "Impressão do Recibo" );
		btProtestar.setToolTipText( "Protestar parcela" );
		btEdita.setToolTipText( "Editar parcela" );
		btExclui.setToolTipText( "Excluir parcela" );
		btEstorno.setToolTipText( "Estorno da parcela" );
		btCancela.setToolTipText( "Cancela parcela" );

		// Of these three fields, focusLost has a branch only for txtCodVenda; focus changes on the
		// other two do nothing here.
		txtCodTipoCob.addFocusListener( this );
		txtCodCC.addFocusListener( this );
		txtCodVenda.addFocusListener( this );

		// White bold text on an opaque label, so the background colour chosen in statusRec shows
		// as a badge.
		lbStatus.setForeground( Color.WHITE );
		lbStatus.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		lbStatus.setOpaque( true );
		lbStatus.setVisible( false );

	}

	/**
	 * Configures every lookup list in the same way: fields are added as GuardaCampo, optional
	 * filters are set, montaSql builds the query from table and prefix, and the key text field is
	 * pointed at the list with setTabelaExterna and setFK. Every list built here except
	 * lcItReceber is made read-only, so lcItReceber is the only one that writes parcel rows.
	 */
	private void montaListaCampos() {

		// --------------------Cliente----------------------------

		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód." + sLegRedCliente, ListaCampos.DB_PK, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do " + sLegendaCliente, ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", ListaCampos.DB_SI, false ) );
		txtNomeCli.setSize( 197, 20 );
		lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtEndCli, "EndCli", "Endereço", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtNumCli, "NumCli", "Número", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli", "DDD", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli", "Telefone", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDFaxCli, "DDDFaxCli", "DDD", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtFaxCli, "FaxCli", "Fax", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDCelCli, "DDDCelCli", "DDD", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCelCli, "CelCli", "Celular", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCidCli, "CidCli", "Cidade", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtEstCli, "UfCli", "UF", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtContCli, "ContCli", "Contato", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtEmailCli, "EmailCli", "Email", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comis.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtTpInscCli, "TpInscCli", "Tp.Insc.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCodClasCli, "CodClasCli", "Clas.Cli.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtSiglaUF, "SiglaUF", "Sigla UF.", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtPessoaCli, "PessoaCli", "Pessoa", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtAtivoCli, "AtivoCli", "Ativo", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtNegatCli, "NegatCli", "Negativado", ListaCampos.DB_SI, false ) );

		txtCodCli.setSize( 60, 20 );
		txtRazCli.setSize( 280, 20 );
		// This width replaces the 197 set earlier, so the client name field ends up 280 wide.
		txtNomeCli.setSize( 280, 20 );
		txtCnpjCli.setSize( 130, 20 );
		txtEndCli.setSize( 280, 20 );
		txtNumCli.setSize( 60, 20 );
		txtCidCli.setSize( 220, 20 );
		txtContCli.setSize( 180, 20 );
		txtDDDCli.setSize( 40, 20 );
		txtDDDFaxCli.setSize( 40, 20 );
		txtDDDCelCli.setSize( 40, 20 );
		txtEstCli.setSize( 35, 20 );
		// Only clients with ATIVOCLI S and NEGATCLI null or N can be found, by typing a code or in
		// a lookup.
		lcCli.setWhereAdic( "ATIVOCLI='S' AND ( NEGATCLI IS NULL OR NEGATCLI = 'N' ) " );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		// txtCodCli is also a foreign key of the header (see montaTela). Loading a client fills
		// txtCodPlanoPag and txtCodVend too, and those are the keys of lcPlanoPag and lcVend.
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setFK( true );
		txtCodCli.setNomeCampo( "CodCli" );

		// *********************Plano de pagamento***********************************

		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", ListaCampos.DB_PK, false ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", ListaCampos.DB_SI, false ) );
		lcPlanoPag.add( new GuardaCampo( txtFormaPag, "FormaPag", "Forma Pag.", ListaCampos.DB_SI, false ) );
		// Only active plans whose CVPLANOPAG is V or A are offered.
		lcPlanoPag.setWhereAdic( "ATIVOPLANOPAG='S' AND CVPLANOPAG IN ( 'V', 'A' ) " );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setQueryCommit( false );
		lcPlanoPag.setReadOnly( true );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setFK( true );
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );

		// ********************TipoCob************************************

		lcTipoCob.add( new GuardaCampo( txtCodTipoCob, "CodTipoCob", "Cód.Tip.cob.", ListaCampos.DB_PK, false ) );
		lcTipoCob.add( new GuardaCampo( txtDescTipoCob, "DescTipoCob", "Descrição do Tipo de cobrança", ListaCampos.DB_SI, false ) );
		lcTipoCob.add( new GuardaCampo( txtObrigCart, "ObrigCartCob", "Obriga Cart.cob.", ListaCampos.DB_SI, false ) );
		lcTipoCob.montaSql( false, "TIPOCOB", "FN" );
		lcTipoCob.setQueryCommit( false );
		lcTipoCob.setReadOnly( true );
		txtCodTipoCob.setTabelaExterna( lcTipoCob );
		txtCodTipoCob.setFK( true );
		txtCodTipoCob.setNomeCampo( "CodTipoCob" );

		// *****************CartCob********************************************

		lcCartCob.add( new GuardaCampo( txtCodCartCob, "CodCartCob", "Cód.Cart.cob.", ListaCampos.DB_PK, false ) );
		lcCartCob.add( new GuardaCampo( txtDescCartCob, "DescCartCob", "Descrição da Carteira de cobrança", ListaCampos.DB_SI, false ) );
		lcCartCob.montaSql( false, "CARTCOB", "FN" );
		lcCartCob.setQueryCommit( false );
		lcCartCob.setReadOnly( true );
		txtCodCartCob.setTabelaExterna( lcCartCob );
		txtCodCartCob.setFK( true );
		txtCodCartCob.setNomeCampo( "CodCartCob" );

		// ********************Banco**********************************************

		lcBanco.add( new GuardaCampo( txtCodBanco, "CodBanco", "Cód.Banco", ListaCampos.DB_PK, false ) );
		lcBanco.add( new GuardaCampo( txtDescBanco, "NomeBanco", "Nome do Banco", ListaCampos.DB_SI, false ) );
		lcBanco.montaSql( false, "BANCO", "FN" );
		lcBanco.setQueryCommit( false );
		lcBanco.setReadOnly( true );
		txtCodBanco.setTabelaExterna( lcBanco );
		txtCodBanco.setFK( true );
		txtCodBanco.setNomeCampo( "CodBanco" );

		// *******************Planejamento***********************************************

		lcPlan.add( new GuardaCampo( txtCodPlan, "CodPlan", "Planejamento", ListaCampos.DB_PK, false ) );
		lcPlan.add( new GuardaCampo( txtDescPlan, "DescPlan", "Descrição do Planejamento", ListaCampos.DB_SI, false ) );
		// Only planning rows of type R at level 6 are accepted.
		lcPlan.setWhereAdic( "TIPOPLAN = 'R' AND NIVELPLAN = 6" );
		lcPlan.montaSql( false, "PLANEJAMENTO", "FN" );
		lcPlan.setReadOnly( true );
		txtCodPlan.setTabelaExterna( lcPlan );
		txtCodPlan.setFK( true );
		txtCodPlan.setNomeCampo( "CodPlan" );

		// ***************Centro de Custo********************************************

		lcCC.add( new GuardaCampo( txtCodCC, "CodCC", "Centro de custo", ListaCampos.DB_PK, false ) );
		lcCC.add( new GuardaCampo( txtSiglaCC, "SiglaCC", "Sigla", ListaCampos.DB_SI, false ) );
		lcCC.add( new GuardaCampo( txtDescCC, "DescCC", "Descrição do Centro de custo", ListaCampos.DB_SI, false ) );
		// Second primary key, so the cost centre lookup needs code and year; both text fields
		// below point at lcCC.
		lcCC.add( new GuardaCampo( txtAnoCC, "AnoCC", "Ano-Base", ListaCampos.DB_PK, false ) );
		lcCC.setReadOnly( true );
		lcCC.setQueryCommit( false );
		// Only cost centres at level 10 are offered.
		lcCC.setWhereAdic( "NIVELCC=10" );
		lcCC.montaSql( false, "CC", "FN" );
		txtCodCC.setTabelaExterna( lcCC );
		txtCodCC.setFK( true );
		txtCodCC.setNomeCampo( "CodCC" );
		txtAnoCC.setTabelaExterna( lcCC );
		txtAnoCC.setFK( true );
		txtAnoCC.setNomeCampo( "AnoCC" );

		// *******************Comissionado***********************************************

		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comiss.", ListaCampos.DB_PK, false ) );
		lcVend.add( new GuardaCampo( txtNomeVend, "NomeVend", "Nome do Comissionado", ListaCampos.DB_SI, false ) );
		// Only comissionados with ATIVOCOMIS S are offered.
		lcVend.setWhereAdic( "ATIVOCOMIS='S' " );
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		lcVend.setQueryCommit( false );
		lcVend.setReadOnly( true );
		txtCodVend.setNomeCampo( "CodVend" );
		txtCodVend.setFK( true );
		txtCodVend.setTabelaExterna( lcVend );

		// *************************Rota****************************************

		lcRota.add( new GuardaCampo( txtCodRota, "CodRota", "Cód.Rota", ListaCampos.DB_PK, false ) );
		lcRota.add( new GuardaCampo( txtDescRota, "DescRota", "Descrição da Rota", ListaCampos.DB_SI, false ) );
		lcRota.montaSql( false, "ROTA", "VD" );
		lcRota.setQueryCommit( false );
		lcRota.setReadOnly( true );
		txtCodRota.setNomeCampo( "CodRota" );
		txtCodRota.setFK( true );
		txtCodRota.setTabelaExterna( lcRota );

		// ***********************ItReceber*********************************

		lcTipoCobItRec.add( new GuardaCampo( txtCodTipoCobItRec, "CodTipoCob", "Cód.Tip.cob.", ListaCampos.DB_PK, false ) );
		lcTipoCobItRec.add( new GuardaCampo( txtDescTipoCobItRec, "DescTipoCob", "Descrição Tipo de cobrança", ListaCampos.DB_SI, false ) );
		lcTipoCobItRec.montaSql( false, "TIPOCOB", "FN" );
		lcTipoCobItRec.setQueryCommit( false );
		lcTipoCobItRec.setReadOnly( true );
		txtCodTipoCobItRec.setTabelaExterna( lcTipoCobItRec );
		txtCodTipoCobItRec.setFK( true );
		txtCodTipoCobItRec.setNomeCampo( "CodTipoCob" );

		txtDescTipoCobItRec.setTabelaExterna( lcTipoCobItRec );
		txtDescTipoCobItRec.setLabel( "Descrição do Tipo de Cobrança" );

		txtCodCartCobItRec.setNomeCampo( "CodCartCob" );

		lcCartCobItRec.add( new GuardaCampo( txtCodCartCobItRec, "CodCartCob", "Cód.Cart.cob.", ListaCampos.DB_PK, false ) );
		lcCartCobItRec.add( new GuardaCampo( txtDescCartCobItRec, "DescCartCob", "Descrição da Carteira de cobrança", ListaCampos.DB_SI, false ) );
		// Adds a CODBANCO condition against master to the carteira sub-select, so carteiras are
		// narrowed by bank rather than offered for all banks.
		lcCartCobItRec.setWhereAdicSubSel( "CODBANCO=master.CODBANCO" );
		lcCartCobItRec.montaSql( false, "CARTCOB", "FN" );
		lcCartCobItRec.setQueryCommit( false );
		lcCartCobItRec.setReadOnly( true );
		txtCodCartCobItRec.setTabelaExterna( lcCartCobItRec );
		txtCodCartCobItRec.setListaCampos( lcCartCobItRec );
		txtDescCartCobItRec.setListaCampos( lcCartCobItRec );
		txtDescCartCobItRec.setLabel( "Descrição da Carteira de Cobrança" );
		txtCodCartCobItRec.setFK( true );

		lcBancoItRec.add( new GuardaCampo( txtCodBancoItRec, "CodBanco", "Cód.Tp.cob.", ListaCampos.DB_PK, false ) );
		lcBancoItRec.add( new GuardaCampo( txtDescBancoItRec, "NomeBanco", "Descrição Tipo de cobrança", ListaCampos.DB_SI, false ) );
		lcBancoItRec.montaSql( false, "BANCO", "FN" );
		lcBancoItRec.setQueryCommit( false );
		lcBancoItRec.setReadOnly( true );
		txtCodBancoItRec.setTabelaExterna( lcBancoItRec );
		txtCodBancoItRec.setFK( true );
		txtCodBancoItRec.setNomeCampo( "CodBanco" );

		txtDescBancoItRec.setTabelaExterna( lcBancoItRec );
		txtDescBancoItRec.setLabel( "Descrição do Banco" );

		txtNParcRec.setNomeCampo( "NParcRec" );

		// The parcel number is the detail key; montaTela sorts the grid by it with setOrdem.
		lcItReceber.add( new GuardaCampo( txtNParcRec, "NParcItRec", "Nº Parc.", ListaCampos.DB_PK, false ) );
		lcItReceber.add( new GuardaCampo( txtVlrParcItRec, "VlrParcItRec", "Vlr total", ListaCampos.DB_SI, false ) );
		lcItReceber.add( new GuardaCampo( txtDtVencItRec, "DtVencItRec", "Dt.vencto.", ListaCampos.DB_SI, false ) );
		lcItReceber.add( new GuardaCampo( txtVlrDescItRec, "VlrDescItRec", "Vlr desc.", ListaCampos.DB_SI, false ) );
		// These foreign keys carry their description fields, which gives the code and description
		// column pairs counted in EColTabItRec.
		lcItReceber.add( new GuardaCampo( txtCodTipoCobItRec, "CodTipoCob", "Cód.Tp.cob.", ListaCampos.DB_FK, txtDescTipoCobItRec, false ) );
		lcItReceber.add( new GuardaCampo( txtCodBancoItRec, "CodBanco", "Cód.Banco", ListaCampos.DB_FK, txtDescBancoItRec, false ) );
		lcItReceber.add( new GuardaCampo( txtCodCartCobItRec, "CodCartCob", "Cód.Cart.cob.", ListaCampos.DB_FK, txtDescCartCobItRec, false ) );
		lcItReceber.add( new GuardaCampo( txtNumBoletoItRec, "NumBoletoItRec", "Nº Boleto", ListaCampos.DB_SI, false ) );
		lcItReceber.add( new GuardaCampo( txtVlrMultaItRec, "VlrMultaItRec", "Valor multa", ListaCampos.DB_SI, false ) );
		lcItReceber.add( new GuardaCampo( txtVlrJurosItRec, "VlrJurosItRec", "Valor juros", ListaCampos.DB_SI, false ) );
		lcItReceber.add( new GuardaCampo( txtVlrPagoItRec, "VlrPagoItRec", "Valor pago", ListaCampos.DB_SI, false ) );
		lcItReceber.add( new GuardaCampo( txtDtPagoItRec, "DtPagoItRec", "Dt.pagto.", ListaCampos.DB_SI, false ) );
		lcItReceber.add( new GuardaCampo( txtStatusItRec, "StatusItRec", "Status", ListaCampos.DB_SI, false ) );
		// Builds the ITRECEBER query; montaTela later finishes this list on the same table and
		// builds its grid.
		lcItReceber.montaSql( false, "ITRECEBER", "FN" );
		lcItReceber.setQueryCommit( false );
		txtNParcRec.setListaCampos( lcItReceber );
		txtVlrParcItRec.setListaCampos( lcItReceber );
		txtVlrDescItRec.setListaCampos( lcItReceber );
		txtDtVencItRec.setListaCampos( lcItReceber );
		txtCodTipoCobItRec.setListaCampos( lcItReceber );
		txtCodBancoItRec.setListaCampos( lcItReceber );
		txtCodCartCobItRec.setListaCampos( lcItReceber );
		txtNumBoletoItRec.setListaCampos( lcItReceber );
		txtNumBoletoItRec.setMascara( 119 );

		// **********Venda******************************-

		lcVenda.add( new GuardaCampo( txtTipoVenda, "TipoVenda", "Tp.Venda", ListaCampos.DB_PF, false ) );
		lcVenda.add( new GuardaCampo( txtCodVenda, "CodVenda", "Cód.Venda", ListaCampos.DB_PK, false ) );
		lcVenda.add( new GuardaCampo( txtDocVenda, "DocVenda", "Documento", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtSerieVenda, "Serie", "Série", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtCodCaixa, "CodCaixa", "Cód.Caixa", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtCodCliVenda, "CodCli", "Cód.Cliente", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtDtEmitVenda, "DtEmitVenda", "Dt.Emissão", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "Vlr.Liquido", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtChaveNFeCTe, "ChaveNFeCTe", "Chave NFe/CTe", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtStatusVenda, "StatusVenda", "Status", ListaCampos.DB_SI, false ) );

		// The #S marker is bound to txtCodCli, so the sale lookup only matches sales of the client
		// on the header; lcPedido and lcOS use the same filter.
		lcVenda.setDinWhereAdic( "CODCLI= #S", txtCodCli );
		lcVenda.montaSql( false, "VENDA", "VD" );
		lcVenda.setReadOnly( true );
		// Loads of lcVenda reach afterCarrega, which acts only for lcCampos, so they cause no
		// further work.
		lcVenda.addCarregaListener( this );
		txtCodVenda.setTabelaExterna( lcVenda );
		txtCodVenda.setFK( true );
		txtCodVenda.setNomeCampo( "CodVenda" );

		// ***************Pedido*************************

		lcPedido.add( new GuardaCampo( txtCodPed, "CodPed", "Nº Pedido", ListaCampos.DB_PK, null, false ) );
		lcPedido.add( new GuardaCampo( txtCodCliPed, "CodCli", "Cód.Cliente", ListaCampos.DB_SI, null, false ) );
		lcPedido.add( new GuardaCampo( txtDtEmitPed, "DtEmitPed", "Dt.Emissão", ListaCampos.DB_SI, null, false ) );
		lcPedido.add( new GuardaCampo( txtVlrDescPed, "VlrDescPed", "Vlr.Desc.", ListaCampos.DB_SI, null, false ) );
		lcPedido.add( new GuardaCampo( txtVlrDescItPed, "VlrDescItPed", "Vlr.Desc.Item", ListaCampos.DB_SI, null, false ) );
		lcPedido.add( new GuardaCampo( txtVlrLiqPed, "VlrLiqPed", "Vlr.liquido", ListaCampos.DB_SI, null, false ) );
		lcPedido.add( new GuardaCampo( txtStatusPed, "StatusPed", "Status Ped.", ListaCampos.DB_SI, null, false ) );
		lcPedido.add( new GuardaCampo( txtStatusFinPed, "StatusFin", "Status Fin.", ListaCampos.DB_SI, null, false ) );
		lcPedido.setDinWhereAdic( "CODCLI= #S", txtCodCli );
		lcPedido.montaSql( false, "PEDIDO", "VD" );
		lcPedido.setQueryCommit( false );
		lcPedido.setReadOnly( true );
		txtCodPed.setTabelaExterna( lcPedido );
		txtCodPed.setNomeCampo( "CodPed" );
		txtCodPed.setListaCampos( lcPedido );
		// The order code is marked required on the order tab.
		txtCodPed.setRequerido( true );
		txtCodPed.setFK( true );

		// ***************OrdServ*************************

		lcOS.add( new GuardaCampo( txtCodOS, "CodOS", "Nº OS", ListaCampos.DB_PK, null, false ) );
		lcOS.add( new GuardaCampo( txtCodCliOS, "CodCli", "Cód.Cliente", ListaCampos.DB_SI, null, false ) );
		lcOS.add( new GuardaCampo( txtDtOS, "DtOS", "Data", ListaCampos.DB_SI, null, false ) );
		lcOS.add( new GuardaCampo( txtDtVencOS, "DtVencOS", "Validade", ListaCampos.DB_SI, null, false ) );
		lcOS.add( new GuardaCampo( txtVlrLiqOS, "VlrLiqOS", "Vlr.liquido", ListaCampos.DB_SI, null, false ) );
		lcOS.add( new GuardaCampo( txtStatusOS, "StatusOS", "Status", ListaCampos.DB_SI, null, false ) );
		lcOS.add( new GuardaCampo( txtStatusFinOS, "StatusFin", "Status Fin.", ListaCampos.DB_SI, null, false ) );
		lcOS.setDinWhereAdic( "CODCLI= #S", txtCodCli );
		lcOS.montaSql( false, "ORDSERVICO", "VD" );
		lcOS.setQueryCommit( false );
		lcOS.setReadOnly( true );
		txtCodOS.setTabelaExterna( lcOS );
		txtCodOS.setNomeCampo( "CodOS" );
		txtCodOS.setListaCampos( lcOS );
		txtCodOS.setRequerido( true );
		txtCodOS.setFK( true );

		// ****************Loteamento*************************

		if ( ( Aplicativo.iCodSis == 2 ) && ( Aplicativo.iCodModu == 24 ) ) {

			lcLoteam.setUsaME( false );
			lcLoteam.add( new GuardaCampo( txtCodLoteam, "CodLoteam", "Cód.Loteam.", ListaCampos.DB_PK, false ) );
			lcLoteam.add( new GuardaCampo( txtDescLoteam, "DescLoteam", "Nome do Loteamento", ListaCampos.DB_SI, false ) );
			lcLoteam.add( new GuardaCampo( txtPercJurosLoteam, "PercJurosLoteam", "% Juros", ListaCampos.DB_SI, false ) );
			lcLoteam.montaSql( false, "LOTEAMENTO", "LT" );
			lcLoteam.setQueryCommit( false );
			lcLoteam.setReadOnly( true );
			txtCodLoteam.setTabelaExterna( lcLoteam );
			txtCodLoteam.setFK( true );

			// ***********Quadra************************************

			lcQuadra.setUsaME( false );
			lcQuadra.add( new GuardaCampo( txtCodQuadra, "CodQuadra", "Cód.Quadra", ListaCampos.DB_PK, false ) );
			lcQuadra.add( new GuardaCampo( txtDescQuadra, "DescQuadra", "Nome da Quadra", ListaCampos.DB_SI, false ) );
			lcQuadra.setDinWhereAdic( "CODLOTEAM = #S", txtCodLoteam );
			lcQuadra.montaSql( false, "QUADRA", "LT" );
			lcQuadra.setQueryCommit( false );
			lcQuadra.setReadOnly( true );
			txtCodQuadra.setTabelaExterna( lcQuadra );
			txtCodQuadra.setFK( true );

			// **********Lote**************************************

			lcLote.setUsaME( false );
			lcLote.add( new GuardaCampo( txtCodLote, "CodLote", "Cód.Lote", ListaCampos.DB_PK, false ) );
			lcLote.add( new GuardaCampo( txtDescLote, "DescLote", "Nome do Lote", ListaCampos.DB_SI, false ) );
			lcLote.add( new GuardaCampo( txtPrecoLote, "PrecoLote", "Preço (R$)", ListaCampos.DB_SI, false ) );
			lcLote.add( new GuardaCampo( txtMetFrenteLote, "MetFrenteLote", "Frente (m)", ListaCampos.DB_SI, false ) );
			lcLote.add( new GuardaCampo( txtMetFundoLote, "MetFundoLote", "Fundo (m)", ListaCampos.DB_SI, false ) );
			lcLote.add( new GuardaCampo( txtMetLatEsqLote, "MetLatEsqLote", "Lat.Esq.(m)", ListaCampos.DB_SI, false ) );
			lcLote.add( new GuardaCampo( txtMetLatDirLote, "MetLatDirLote", "Lat.Dir.(m)", ListaCampos.DB_SI, false ) );
			lcLote.add( new GuardaCampo( txtAreaTotalLote, "AreaTotalLote", "Área Total (m\u00b2)", ListaCampos.DB_SI, false ) );
			// Two dynamic filters, so a lot must belong to both the chosen loteamento and the
			// chosen quadra.
			lcLote.setDinWhereAdic( "CODLOTEAM= #S", txtCodLoteam );
			lcLote.setDinWhereAdic( "CODQUADRA= #S", txtCodQuadra );
			// Only lots whose VENDALOTE is null, N or a single blank are offered.
			lcLote.setWhereAdic( "(VENDALOTE IS NULL OR VENDALOTE IN ('N',' '))" );
			lcLote.montaSql( false, "LOTE", "LT" );
			lcLote.setQueryCommit( false );
			lcLote.setReadOnly( true );
			txtCodLote.setTabelaExterna( lcLote );
			txtCodLote.setFK( true );

		}

	}

	/**
	 * Lays out three tabs. Each block calls setListaCampos and setNavegador to choose which list
	 * the following adicCampo calls attach to, then setListaCampos(true, table, prefix) to finish
	 * that list. Switching back to lcCampos and nav at the end lets the observations field join
	 * the header list.
	 */
	private void montaTela() {

		setPainel( painelReceb );
		adicTab( "Recebimento", painelReceb );
		adicTab( "Pedidos/Ordens de Serviço", painelPedidosOSs );
		adicTab( "Observações", painelObs );
		setListaCampos( lcCampos );
		// Header rows sit at y 20, 60, 100 and 140 with labels above; the x positions step by the
		// field width plus 3.
		adicCampo( txtCodRec, 7, 20, 90, 20, "CodRec", "Cód.Rec.", ListaCampos.DB_PK, true );
		adicCampo( txtCodCli, 100, 20, 80, 20, "CodCli", "Cód." + sLegRedCliente, ListaCampos.DB_FK, txtRazCli, true );
		adicDescFK( txtRazCli, 183, 20, 300, 20, "RazCli", "Razão Social do " + sLegendaCliente );
		adicCampo( txtCodPlanoPag, 486, 20, 80, 20, "CodPlanoPag", "Cód.Pl.pag.", ListaCampos.DB_FK, txtDescPlanoPag, true );
		adicDescFK( txtDescPlanoPag, 569, 20, 200, 20, "DescPlanoPag", "Descrição do Plano de pagamento" );
		adicCampo( txtDataRec, 772, 20, 90, 20, "DataRec", "Data", ListaCampos.DB_SI, true );
		adic( new JLabelPad( "Status" ), 865, 0, 95, 20 );
		adic( lbStatus, 865, 20, 110, 20 );
		// Status lives in a hidden column; only lbStatus shows it.
		adicCampoInvisivel( txtStatusRec, "StatusRec", "Sit.Rec.", ListaCampos.DB_SI, false );
		adicCampo( txtCodTipoCob, 7, 60, 80, 20, "CodTipoCob", "Cód.Tipo cob.", ListaCampos.DB_FK, txtDescTipoCob, true );
		adicDescFK( txtDescTipoCob, 90, 60, 200, 20, "DescTipoCob", "Descrição Tipo cobrança" );
		adicCampo( txtCodBanco, 293, 60, 80, 20, "CodBanco", "Cód.Banco", ListaCampos.DB_FK, txtDescBanco, false );
		adicDescFK( txtDescBanco, 376, 60, 200, 20, "DescBanco", "Descrição do Banco" );
		adicCampo( txtCodCartCob, 579, 60, 80, 20, "CodCartCob", "Cód.Cart.cob.", ListaCampos.DB_FK, txtDescCartCob, false );
		adicDescFK( txtDescCartCob, 662, 60, 200, 20, "DescCartCob", "Descrição da Carteira de cobrança" );
		adicCampo( txtCodPlan, 7, 100, 80, 20, "CodPlan", "Planejamento", ListaCampos.DB_FK, txtDescPlan, false );
		adicDescFK( txtDescPlan, 90, 100, 200, 20, "DescPlan", "Descrição do Planejamento" );
		adicCampo( txtCodCC, 293, 100, 80, 20, "CodCC", "Cód.C.custo", ListaCampos.DB_FK, txtDescCC, false );
		adicDescFK( txtDescCC, 376, 100, 200, 20, "DescCC", "Descrição do Centro de custo" );
		adicCampo( txtCodVend, 579, 100, 80, 20, "CodVend", "Cód.Comiss.", ListaCampos.DB_FK, txtNomeVend, false );
		adicDescFK( txtNomeVend, 662, 100, 200, 20, "NomeVend", "Nome do Comissionado" );
		adicCampo( txtCodRota, 7, 140, 80, 20, "CodRota", "Cód.Rota", ListaCampos.DB_FK, txtDescRota, false );
		adicDescFK( txtDescRota, 90, 140, 200, 20, "DescRota", "Descrição da Rota" );
		// The sale code shows the sale's emission date as its description; series, document and
		// net value beside it come from lcVenda.
		adicCampo( txtCodVenda, 290, 140, 80, 20, "CodVenda", "Cód.Venda", ListaCampos.DB_FK, txtDtEmitVenda, false );
		adicDescFK( txtDtEmitVenda, 373, 140, 87, 20, "DtEmitVenda", "Dt.Emissão" );
		adicCampoInvisivel( txtTipoVenda, "TipoVenda", "Tipo Venda", ListaCampos.DB_SI, false );
		adic( new JLabelPad( "Série" ), 463, 120, 55, 20 );
		adic( txtSerieVenda, 463, 140, 55, 20 );
		adic( new JLabelPad( "Nº Docto" ), 521, 120, 80, 20 );
		adic( txtDocVenda, 521, 140, 80, 20 );
		adic( new JLabelPad( "Vlr.Liquido" ), 604, 120, 95, 20 );
		adic( txtVlrLiqVenda, 604, 140, 95, 20 );
		adicCampo( txtVlrRec, 699, 140, 80, 20, "VlrRec", "Valor", ListaCampos.DB_SI, true );

		adicCampoInvisivel( txtVlrParcRec, "VlrParcRec", "Vlr Parcelas", ListaCampos.DB_SI, false );
		adicCampoInvisivel( txtVlrAPagRec, "VlrAPagRec", "Vlr A Receber", ListaCampos.DB_SI, false );
		adicCampo( txtDocRec, 782, 140, 80, 20, "DocRec", "Documento", ListaCampos.DB_SI, true );

		// Labels and values match by index: Parcelas da Entrada stores E, Parcelas do
		// Financiamento stores F, Outro stores O, and Selecione stores a single blank.
		Vector<String> vLabsCtb1 = new Vector<String>();
		Vector<String> vValsCtb1 = new Vector<String>();

		vLabsCtb1.addElement( "Selecione    " );
		vLabsCtb1.addElement( "Parcelas da Entrada      " );
		vLabsCtb1.addElement( "Parcelas do Financiamento" );
		vLabsCtb1.addElement( "Outro                    " );

		vValsCtb1.addElement( " " );
		vValsCtb1.addElement( "E" );
		vValsCtb1.addElement( "F" );
		vValsCtb1.addElement( "O" );

		cbIdentParcelas = new JComboBoxPad( vLabsCtb1, vValsCtb1, JComboBoxPad.TP_STRING, 1, 0 );
		adicDB( cbIdentParcelas, 865, 140, 180, 20, "IdentParcelas", "Identificador das parcelas:", false );

		JLabelPad separacao0 = new JLabelPad();
		separacao0.setBorder( BorderFactory.createEtchedBorder() );
		adic( separacao0, 5, 165, 1165, 2 );

		// First finish of the header on RECEBER; it is done again after the observations field is
		// added, so that field is part of the list too.
		setListaCampos( true, "RECEBER", "FN" );
		lcCampos.setQueryInsert( true );

		// From here the fields and buttons belong to the parcel list and its navigator.
		setListaCampos( lcItReceber );
		setNavegador( navItRec );

		adic( new JLabelPad( "Parcelas do Recebimento:" ), 7, 170, 200, 20 );

		JLabelPad lbLinha1 = new JLabelPad();
		lbLinha1.setBorder( BorderFactory.createEtchedBorder() );
		adic( lbLinha1, 7, 190, 1120, 280 );
		adic( new JScrollPane( tabItRec ), 15, 193, 1104, 274 );

		JLabelPad lbLinha2 = new JLabelPad();
		lbLinha2.setBorder( BorderFactory.createEtchedBorder() );
		adic( lbLinha2, 1132, 190, 37, 280 );

		// Action buttons are stacked at x 1135 in 30-pixel steps, from y 195 for editing down to
		// 405 for protest.
		adic( btEdita, 1135, 195, 30, 30 );
		adic( btBaixa, 1135, 225, 30, 30 );
		adic( btEstorno, 1135, 255, 30, 30 );
		adic( btExclui, 1135, 285, 30, 30 );
		adic( btCancela, 1135, 315, 30, 30 );
		adic( btImpBol, 1135, 345, 30, 30 );
		adic( btRecibo, 1135, 375, 30, 30 );
		adic( btProtestar, 1135, 405, 30, 30 );

		// montaTab builds the grid columns from the list, so the setTamColuna calls that follow
		// depend on it running first.
		setListaCampos( true, "ITRECEBER", "FN" );
		lcItReceber.setQueryInsert( false );
		lcItReceber.setQueryCommit( false );
		lcItReceber.setOrdem( "NParcItRec" );
		lcItReceber.montaTab();

		tabItRec.setTamColuna( 60, EColTabItRec.NPARCITREC.ordinal() );
		tabItRec.setTamColuna( 80, EColTabItRec.VLRPARC.ordinal() );
		tabItRec.setTamColuna( 80, EColTabItRec.DTVENC.ordinal() );
		tabItRec.setTamColuna( 80, EColTabItRec.VLRDESC.ordinal() );
		tabItRec.setTamColuna( 80, EColTabItRec.CODTIPOCOB.ordinal() );
		tabItRec.setTamColuna( 190, EColTabItRec.DESCTIPOCOB.ordinal() );
		tabItRec.setTamColuna( 80, EColTabItRec.CODBANCO.ordinal() );
		tabItRec.setTamColuna( 180, EColTabItRec.NOMEBANCO.ordinal() );
		tabItRec.setTamColuna( 90, EColTabItRec.CODCARTCOB.ordinal() );
		tabItRec.setTamColuna( 200, EColTabItRec.DESCCARTCOB.ordinal() );
		tabItRec.setTamColuna( 130, EColTabItRec.NUMBOLETO.ordinal() );
		tabItRec.setTamColuna( 80, EColTabItRec.VLRMULTA.ordinal() );
		tabItRec.setTamColuna( 80, EColTabItRec.VLRJUROS.ordinal() );
		tabItRec.setTamColuna( 80, EColTabItRec.VLRPAGO.ordinal() );
		tabItRec.setTamColuna( 80, EColTabItRec.DTPAGTO.ordinal() );
		tabItRec.setTamColuna( 70, EColTabItRec.STATUS.ordinal() );

		// A double click on a selected row edits that parcel through alteraRec.
		tabItRec.addMouseListener( new MouseAdapter() {

			@Override
			public void mouseClicked( MouseEvent mevt ) {

				if ( ( mevt.getClickCount() == 2 ) & ( tabItRec.getLinhaSel() >= 0 ) ) {
					alteraRec();
				}
			}
		} );

		// ********************Pedidos**************************

		setPainel( painelPedidosOSs );

		// The order tab works on lcItRecPed and its navigator; the OS block below switches to
		// lcItRecOS.
		setListaCampos( lcItRecPed );
		setNavegador( navPed );

		JLabelPad lbPed = new JLabelPad( "Pedidos", SwingConstants.CENTER );
		lbPed.setOpaque( true );
		JLabelPad lbLinha7 = new JLabelPad();
		lbLinha7.setBorder( BorderFactory.createEtchedBorder() );
		adic( lbPed, 10, 10, 70, 20 );
		adic( lbLinha7, 7, 20, 485, 435 );

		// CodItRec is the key of a RECEBERPED row under the current receivable; CodPed is its
		// foreign key to lcPedido.
		adicCampo( txtCodItRecPed, 17, 395, 40, 20, "CodItRec", "Item", ListaCampos.DB_PK, true );
		adicCampo( txtCodPed, 60, 395, 90, 20, "CodPed", "Cód.Pedido", ListaCampos.DB_FK, true );
		adicDescFK( txtCodCliPed, 153, 395, 80, 20, "CodCli", "Cód.Cliente" );
		adicDescFK( txtDtEmitPed, 236, 395, 87, 20, "DtEmitPed", "Dt.Emissão" );
		adicDescFK( txtVlrLiqPed, 326, 395, 87, 20, "VlrLiqPed", "Vlr.liquido" );
		adicDescFK( txtStatusPed, 415, 395, 30, 20, "StatusPed", "S.P." );
		adicDescFK( txtStatusFinPed, 448, 395, 30, 20, "StatusFin", "S.F." );

		adic( new JScrollPane( tabPed ), 17, 30, 462, 345 );
		adic( navPed, 17, 425, 270, 25 );

		setListaCampos( true, "RECEBERPED", "FN" );
		lcItRecPed.setQueryInsert( false );
		lcItRecPed.setQueryCommit( false );
		lcItRecPed.setOrdem( "CodItRec" );
		lcItRecPed.montaTab();

		// Four columns are appended after the list's own. Together with the widths up to index 6
		// they take indexes 3 to 6, which carregaDadosPedidos fills with date, net value and the
		// two statuses.
		tabPed.adicColuna( "Dt.Emissão" );
		tabPed.adicColuna( "Vlr.liquido" );
		tabPed.adicColuna( "S.P." );
		tabPed.adicColuna( "S.F." );

		tabPed.setNomeColuna( 2, "Cód.Cliente" );

		tabPed.setTamColuna( 40, 0 );
		tabPed.setTamColuna( 90, 1 );
		tabPed.setTamColuna( 80, 2 );
		tabPed.setTamColuna( 87, 3 );
		tabPed.setTamColuna( 87, 4 );
		tabPed.setTamColuna( 32, 5 );
		tabPed.setTamColuna( 32, 6 );

		// ********************Ordens de Serviço**************************

		setListaCampos( lcItRecOS );
		setNavegador( navOS );
		JLabelPad lbOS = new JLabelPad( "Ordens de Serviço", SwingConstants.CENTER );
		lbOS.setOpaque( true );
		JLabelPad lbLinha8 = new JLabelPad();
		lbLinha8.setBorder( BorderFactory.createEtchedBorder() );
		adic( lbOS, 510, 10, 120, 20 );
		adic( lbLinha8, 507, 20, 485, 435 );

		// Same layout as the order block, shifted 500 pixels right, with CodOS as foreign key to
		// lcOS.
		adicCampo( txtCodItRecOS, 517, 395, 40, 20, "CodItRec", "Item", ListaCampos.DB_PK, true );
		adicCampo( txtCodOS, 560, 395, 90, 20, "CodOS", "Cód.OS", ListaCampos.DB_FK, false );
		adicDescFK( txtCodCliOS, 653, 395, 80, 20, "CodCli", "Cód.Cliente" );
		adicDescFK( txtDtOS, 736, 395, 87, 20, "DtOS", "Data" );
		adicDescFK( txtVlrLiqOS, 826, 395, 87, 20, "VlrLiqOS", "Vlr.liquido" );
		adicDescFK( txtStatusOS, 916, 395, 30, 20, "StatusOS", "S.O." );
		adicDescFK( txtStatusFinOS, 949, 395, 30, 20, "StatusFin", "S.F." );

		adic( new JScrollPane( tabOS ), 517, 30, 462, 345 );
		adic( navOS, 517, 425, 270, 25 );

		setListaCampos( true, "RECEBEROS", "FN" );
		lcItRecOS.setQueryInsert( false );
		lcItRecOS.setQueryCommit( false );
		lcItRecOS.setOrdem( "CodItRec" );
		lcItRecOS.montaTab();

		// Extra OS columns at indexes 3 to 6, filled by carregaDadosOSs.
		tabOS.adicColuna( "Data" );
		tabOS.adicColuna( "Vlr.liquido" );
		tabOS.adicColuna( "S.O." );
		tabOS.adicColuna( "S.F." );

		tabOS.setNomeColuna( 2, "Cód.Cliente" );

		tabOS.setTamColuna( 40, 0 );
		tabOS.setTamColuna( 90, 1 );
		tabOS.setTamColuna( 80, 2 );
		tabOS.setTamColuna( 87, 3 );
		tabOS.setTamColuna( 87, 4 );
		tabOS.setTamColuna( 32, 5 );
		tabOS.setTamColuna( 32, 6 );

		// ********************Obs**************************

		setListaCampos( lcCampos );
		setNavegador( nav );
		setPainel( painelObs );
		adicDBLiv( txaObsRec, "ObsRec", "Observações do Recebimento", false );
		adic( new JLabelPad( "Observações do Recebimento" ), 7, 0, 400, 20 );
		adic( spnObsRec, 7, 20, 700, 160 );

		// Second finish of the header list, now including ObsRec.
		setListaCampos( true, "RECEBER", "FN" );
		lcCampos.setQueryInsert( true );

		lcCampos.addPostListener( this );
		// The last call leaves lcCampos's query-insert flag false, replacing the true set twice
		// above.
		lcCampos.setQueryInsert( false );

		// btImp and btPrevimp reach actionPerformed, where their branch does nothing before the
		// call to the base class.
		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		setImprimir( false );

	}

	/**
	 * Edits the selected parcel through DLFechaParcela. It puts lcItReceber in edit, fills the
	 * dialog with the parcel's current values, and on OK writes the returned values back, posts
	 * the parcel and then either posts the header when it is in edit or reloads it. On cancel the
	 * parcel edit is dropped and the header reloaded; any exception cancels both lists after
	 * showing the error.
	 */
	private void alteraRec() {

		lcItReceber.edit();

		DLFechaParcela dl = new DLFechaParcela( this, con );

		// Positional array for the dialog. The values come back from getValores and are read below
		// by DLFechaParcela.EFields ordinals.
		Object[] valores = { txtVlrParcItRec.getVlrBigDecimal(), txtDtVencItRec.getVlrDate(), txtVlrDescItRec.getVlrBigDecimal(), txtCodTipoCobItRec.getVlrInteger(),
				txtCodBancoItRec.getVlrString(), txtCodCartCobItRec.getVlrString(), "", "", txtCodRec.getVlrInteger(), txtCodCli.getVlrInteger(), 0, 0, 0, 0,
				txtDtVencItRec.getVlrDate(), "" };

		try {
			dl.setValores( valores );
			dl.setVisible( true );
			if ( dl.OK ) {
				valores = dl.getValores();
				txtVlrParcItRec.setVlrBigDecimal( (BigDecimal) valores[ DLFechaParcela.EFields.VALOR.ordinal() ] );
				txtDtVencItRec.setVlrDate( (Date) valores[ DLFechaParcela.EFields.DATA.ordinal() ] );
				txtVlrDescItRec.setVlrBigDecimal( (BigDecimal) valores[ DLFechaParcela.EFields.DESCONTO.ordinal() ] );
				txtCodTipoCobItRec.setVlrString( (String) valores[ DLFechaParcela.EFields.TIPOCOB.ordinal() ] );
				txtCodBancoItRec.setVlrString( (String) dl.getValores()[ DLFechaParcela.EFields.BANCO.ordinal() ] );
				txtCodCartCobItRec.setVlrString( (String) dl.getValores()[ DLFechaParcela.EFields.CARTCOB.ordinal() ] );

				// The header is only touched when the parcel post returns true; a failed parcel
				// post leaves both lists as they are.
				if ( lcItReceber.post() ) {
					if ( lcCampos.getStatus() == ListaCampos.LCS_EDIT ) {
						lcCampos.post();
					}
					else {
						lcCampos.carregaDados();
					}
				}
				dl.dispose();
			}
			else {
				// The dialog is disposed before the parcel edit is cancelled and the header
				// reloaded from the database.
				dl.dispose();
				lcItReceber.cancel( true );
				lcCampos.carregaDados();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao atualizar parcelas.\n" + e.getMessage() );
			// Both lists are cancelled so no half-applied dialog values stay in edit.
			lcItReceber.cancel( true );
			lcCampos.cancel( true );
		}

	}

	/**
	 * Loads an existing receivable: sets its code in the key field and asks lcCampos to load it.
	 * afterCarrega then refreshes status, sale, order and OS columns.
	 */
	public void exec( int iCodRec ) {

		txtCodRec.setVlrInteger( iCodRec );
		lcCampos.carregaDados( false );

	}

	/**
	 * Maps the status code to the badge: CR shows CANCELADA on orange, R2 BLOQUEADA on red, RP
	 * PAGO on RGB 45, 190, 60, RL PAGO PARCIAL on blue and R1 EM ABERTA on blue. No branch hides
	 * the label, so for any other code it keeps its previous text and visibility.
	 */
	public void statusRec() {

		if ( ( txtStatusRec.getVlrString().trim().length() > 0 ) && ( txtStatusRec.getVlrString().equals( "CR" ) ) ) {

			lbStatus.setText( "  CANCELADA" );
			lbStatus.setBackground( Color.ORANGE );
			lbStatus.setVisible( true );
		}
		else if ( ( txtStatusRec.getVlrString().trim().length() > 0 ) && ( txtStatusRec.getVlrString().equals( "R2" ) ) ) {

			lbStatus.setText( "  BLOQUEADA" );
			lbStatus.setBackground( Color.RED );
			lbStatus.setVisible( true );
		}
		else if ( ( txtStatusRec.getVlrString().trim().length() > 0 ) && ( txtStatusRec.getVlrString().equals( "RP" ) ) ) {

			lbStatus.setText( "  PAGO" );
			lbStatus.setBackground( new Color( 45, 190, 60 ) );
			lbStatus.setVisible( true );
		}

		else if ( ( txtStatusRec.getVlrString().trim().length() > 0 ) && ( txtStatusRec.getVlrString().equals( "RL" ) ) ) {

			lbStatus.setText( "  PAGO PARCIAL" );
			lbStatus.setBackground( Color.BLUE );
			lbStatus.setVisible( true );
		}
		else if ( ( txtStatusRec.getVlrString().trim().length() > 0 ) && ( txtStatusRec.getVlrString().equals( "R1" ) ) ) {

			lbStatus.setText( "  EM ABERTA" );
			lbStatus.setBackground( Color.BLUE );
			lbStatus.setVisible( true );
		}

	}

	/**
	 * Reads one SGPREFERE1 row for the company and the master filial of SGPREFERE1 into a map
	 * keyed by column name; with no row the map is empty. It also sets bPreencherReceb when
	 * PREENCHERRECEB is S. On SQLException it shows the error and returns whatever had been put so
	 * far.
	 */
	private Map<String, String> getPrefere() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<String, String> retorno = new HashMap<String, String>();
		try {

			ps = con.prepareStatement( "SELECT CODTIPOCOB, CODMODBOL, CODBANCO, CODCARTCOB, "
					+ "CODPLAN, PREENCHERRECEB FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );

			rs = ps.executeQuery();
			if ( rs.next() ) {
				retorno.put( "CODTIPOCOB", rs.getString( "CODTIPOCOB" ) );
				retorno.put( "CODMODBOL", rs.getString( "CODMODBOL" ) );
				retorno.put( "CODBANCO", rs.getString( "CODBANCO" ) );
				retorno.put( "CODCARTCOB", rs.getString( "CODCARTCOB" ) );
				retorno.put( "CODPLAN", rs.getString( "CODPLAN" ) );
				// The null check comes first, because a null PREENCHERRECEB would make equals
				// throw.
				if ( rs.getString( "PREENCHERRECEB" ) != null && rs.getString( "PREENCHERRECEB" ).equals( "S" ) ) {
					bPreencherReceb = true;
				}
			}
			rs.close();
			ps.close();

			// Commits only when auto-commit is off, ending the transaction this read opened.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar as Preferências.\n" + err.getMessage(), true, con, err );
		} finally {
			ps = null;
			rs = null;
		}

		return retorno;
	}

	/**
	 * Sums VLRLIQVENDA of the VDVENDA rows joined to SPMDFENFE rows whose CODMDFE equals
	 * txtCodRec, with the company and the VDVENDA master filial. COALESCE makes the sum 0 when
	 * nothing matches. On an error it shows the message and returns the value held at that point,
	 * which is zero unless a row was already read.
	 */
	public BigDecimal getVlrPed() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		final StringBuffer sSQL = new StringBuffer();
		BigDecimal bdRetorno = new BigDecimal( 0 );
		try {

			// Soma o valor líquido das vendas vinculadas

			sSQL.append( "SELECT COALESCE(SUM(V.VLRLIQVENDA),0) " );
			sSQL.append( "FROM SPMDFENFE N, VDVENDA V " );
			sSQL.append( "WHERE N.CODEMP=? AND N.CODFILIAL=? AND N.CODMDFE=? " );
			sSQL.append( "AND V.CODEMP=N.CODEMP AND V.CODFILIAL=N.CODFILIAL AND V.TIPOVENDA=N.TIPOVENDA AND V.CODVENDA=N.CODVENDA " );

			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setInt( 3, txtCodRec.getVlrInteger() );
			rs = ps.executeQuery();

			// An aggregate without GROUP BY yields exactly one row, so this loop reads a single
			// value.
			while ( rs.next() ) {
				bdRetorno = rs.getBigDecimal( 1 );
			}

			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			return bdRetorno;

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro de SQL ao consultar Pedidos!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar Pedidos!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();
		}

		return bdRetorno;

	}

	/**
	 * For each row of the order grid, it copies item and order code from columns 0 and 1 into the
	 * fields, loads that order through lcPedido, and writes emission date, net value, order status
	 * and financial status as text into columns 3 to 6. Each lcPedido load comes back to
	 * afterCarrega but matches no branch, so there is no recursion. An exception stops the loop,
	 * keeps the rows filled so far and is reported.
	 */
	public void carregaDadosPedidos() {

		try {

			for ( int i = 0; i < tabPed.getNumLinhas(); i++ ) {
				txtCodItRecPed.setVlrString( String.valueOf( tabPed.getValor( i, 0 ) ) );
				txtCodPed.setVlrString( String.valueOf( tabPed.getValor( i, 1 ) ) );
				lcPedido.carregaDados();
				tabPed.setValor( txtDtEmitPed.getVlrString(), i, 3 );
				tabPed.setValor( txtVlrLiqPed.getVlrString(), i, 4 );
				tabPed.setValor( txtStatusPed.getVlrString(), i, 5 );
				tabPed.setValor( txtStatusFinPed.getVlrString(), i, 6 );
			}

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar Tabela de Pedidos!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();
		}

	}

	/**
	 * Same as carregaDadosPedidos for the service-order grid: columns 0 and 1 give item and OS
	 * code, lcOS loads the OS, and columns 3 to 6 get date, net value and both statuses.
	 */
	public void carregaDadosOSs() {

		try {

			for ( int i = 0; i < tabOS.getNumLinhas(); i++ ) {
				txtCodItRecOS.setVlrString( String.valueOf( tabOS.getValor( i, 0 ) ) );
				txtCodOS.setVlrString( String.valueOf( tabOS.getValor( i, 1 ) ) );
				lcOS.carregaDados();
				tabOS.setValor( txtDtOS.getVlrString(), i, 3 );
				tabOS.setValor( txtVlrLiqOS.getVlrString(), i, 4 );
				tabOS.setValor( txtStatusOS.getVlrString(), i, 5 );
				tabOS.setValor( txtStatusFinOS.getVlrString(), i, 6 );
			}

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar Tabela de OSs!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();
		}

	}

	/**
	 * Returns an array with one slot per DLEditaRec.EColEdit constant; every slot is left null
	 * here.
	 */
	private Object[] gettabItRecValores() {

		Object[] sRet = new Object[ DLEditaRec.EColEdit.values().length ];
		ObjetoHistorico historico = null;
		Integer codhistrec = null;
		try {

			tabItRec.getLinhaSel();

		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return sRet;

	}

	/**
	 * Opens the payment dialog for the parcel selected in the grid (loaded into the parcel fields),
	 * due its value, interest and fine less what was paid; the dialog records the payment, and the
	 * receivable is reloaded.
	 */
	public void baixar() {

		if ( tabItRec.getLinhaSel() < 0 ) {
			Funcoes.mensagemInforma( this, "Selecione uma parcela no grid!" );
			return;
		}
		// Amount due is parcel value plus interest plus fine minus what was already paid. Example:
		// 100.00 + 2.50 + 1.00 - 30.00 gives 73.50. The client's address is passed as street and
		// number, trimmed and joined by a comma.
		Object[] args = { txtCodRec.getVlrInteger(), txtNParcRec.getVlrInteger(),
				txtVlrParcItRec.getVlrBigDecimal().add( txtVlrJurosItRec.getVlrBigDecimal() ).add( txtVlrMultaItRec.getVlrBigDecimal() ).subtract( txtVlrPagoItRec.getVlrBigDecimal() ),
				txtDocVenda.getVlrString(), txtCodPlanoPag.getVlrInteger(), con, new String[] { txtCodCli.getVlrString() }, false, null, 0, "", false, txtCodVend.getVlrInteger(), 0,
				txtCnpjCli.getVlrString(), txtRazCli.getVlrString(), txtEndCli.getVlrString().trim() + ", " + txtNumCli.getVlrString().trim(), 0, "", txtCodPlan.getVlrString(), -1 };
		DLPagtoItReceber dl = new DLPagtoItReceber( args, false );
		dl.setVisible( true );
		dl.dispose();
		// The header is reloaded however the dialog was closed, so the grid shows what the dialog
		// stored.
		lcCampos.carregaDados();

	}

	/**
	 * Reads the selected row's status text, its parcel number from column 0 and the receivable
	 * code, gets the array from gettabItRecValores, and passes them all to
	 * FuncoesRecebimentos.editar. Any exception, including a column 0 that does not hold an
	 * Integer, ends in the error message.
	 */
	public void editar() {

		Object[] sVals = new Object[ 24 ];
		Object[] sRets = null;
		DLEditaRec dl = null;
		ImageIcon imgStatusAt = null;
		BigDecimal bdVlrDescAtu = new BigDecimal( 0 );
		String sStatus = "";
		int iCodRec = 0;
		int iNParcItRec = 0;
		try {

			int iLin = tabItRec.getLinhaSel();
			sStatus = String.valueOf( tabItRec.getValor( iLin, EColTabItRec.STATUS.ordinal() ) );
			iCodRec = txtCodRec.getVlrInteger();
			iNParcItRec = (Integer) tabItRec.getValor( iLin, 0 );
			sVals = gettabItRecValores();

			FuncoesRecebimentos.editar( this, con, sStatus, iCodRec, iNParcItRec, sVals );

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao editar Parcela do Recebimentos!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		} finally {
			sVals = new String[ 24 ];
			sRets = null;
			dl = null;
			imgStatusAt = null;
		}

	}

	public void excluir() {

	}

	public void estornar() {

	}

	public void cancelar() {

	}

	public void protestar() {

	}

	public void imprimirRecibo() {

	}

	/**
	 * Returns CODMODBOL from SGPREFERE1 for the company and master filial. It returns 0 when there
	 * is no row, when the column is SQL NULL (getInt gives 0 then), or after an SQL error.
	 * impBoleto treats any value of 0 or less as no model set.
	 */
	private int getCodModBol() {

		int iRet = 0;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODMODBOL FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				iRet = rs.getInt( 1 );
			}
			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar o modelo de boleto das Preferências!\n" + err.getMessage(), true, con, err );
		}

		return iRet;

	}

	/**
	 * Prints the boleto for the selected parcel. The guards run in order: a saved receivable in
	 * select state, a selected row, a parcel not paid, approval by
	 * VinculoRecebimento.liberaBoleto, and a model number above zero. Each failed check stops
	 * here; only the liberaBoleto refusal returns without a message of its own. The dialog prints
	 * only when confirmed, and the header is reloaded afterwards.
	 */
	public void impBoleto() {

		if ( txtCodRec.getVlrInteger() == null || txtCodRec.getVlrInteger() <= 0 || lcCampos.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Selecione um recebimento já gravado!" );
			return;
		}
		int iLin = tabItRec.getLinhaSel();
		if ( iLin < 0 ) {
			Funcoes.mensagemInforma( this, "Selecione uma parcela no grid!" );
			return;
		}

		// String.valueOf of a null cell gives the text null, which is not RP, so a parcel with no
		// status can still be printed.
		if ( "RP".equals( String.valueOf( tabItRec.getValor( iLin, EColTabItRec.STATUS.ordinal() ) ).trim() ) ) {
			Funcoes.mensagemErro( this, "NÃO É POSSIVEL EMITIR.\nA PARCELA JÁ FOI PAGA." );
			return;
		}

		int iCodRec = txtCodRec.getVlrInteger();

		if ( !VinculoRecebimento.liberaBoleto( this, con, iCodRec ) ) {
			return;
		}

		int iCodModBol = getCodModBol();

		if ( iCodModBol <= 0 ) {
			Funcoes.mensagemInforma( this, "Modelo de boleto não definido nas Preferências Gerais (aba Financeiro)!" );
			return;
		}

		// The parcel number is parsed from the cell's text, so an Integer or a numeric String both
		// work; a non-numeric cell throws NumberFormatException, which is not caught in this
		// method.
		int iNParc = Integer.parseInt( String.valueOf( tabItRec.getValor( iLin, EColTabItRec.NPARCITREC.ordinal() ) ).trim() );

		DLImpBoletoRec dl = new DLImpBoletoRec( this, con, iCodRec, iNParc, iCodModBol, "N" );
		dl.setVisible( true );
		if ( dl.OK ) {
			dl.imprimir();
		}
		dl.dispose();

		lcCampos.carregaDados();

	}

	/**
	 * Selects from the procedure SPGERANUM with the company, the master filial of FNRECEBER and
	 * the code RC, and writes the first column of its first row into txtCodRec. With no row the
	 * field keeps its value. beforePost calls it only when the header is being inserted.
	 */
	private void getCodRec() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			ps = con.prepareStatement( "SELECT * FROM SPGERANUM(?,?,?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setString( 3, "RC" );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				txtCodRec.setVlrString( rs.getString( 1 ) );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao confirmar código da Conta a receber!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}

	/**
	 * Passes the connection to the base screen and to every list, the lot lists only for the
	 * system and module pair that built them. Then it applies the default codes, focuses the
	 * client code, sets the emission date and loads preferences. The lists must have the
	 * connection before the carregaDados calls below.
	 */
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcCli.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcItReceber.setConexao( cn );
		lcItRecPed.setConexao( cn );
		lcItRecOS.setConexao( cn );
		lcPedido.setConexao( cn );
		lcVenda.setConexao( cn );
		lcOS.setConexao( cn );
		lcTipoCob.setConexao( cn );
		lcBanco.setConexao( cn );
		lcCartCob.setConexao( cn );
		lcTipoCobItRec.setConexao( cn );
		lcBancoItRec.setConexao( cn );
		lcCartCobItRec.setConexao( cn );
		lcPlan.setConexao( cn );
		lcCC.setConexao( cn );
		lcVend.setConexao( cn );
		lcRota.setConexao( cn );

		if ( ( Aplicativo.iCodSis == 2 ) && ( Aplicativo.iCodModu == 24 ) ) {
			lcLoteam.setConexao( cn );
			lcQuadra.setConexao( cn );
			lcLote.setConexao( cn );
		}

		// In demo mode, a notice about the 30-account limit is shown each time a connection is
		// set.
		if ( Aplicativo.erpdemo ) {
			Funcoes.mensagemInforma( this, "Versão de demonstração, Cadastro de até 30 Contas!" );
		}

		if ( iCodCli > 0 ) {
			txtCodCli.setVlrInteger( iCodCli );
			lcCli.carregaDados( false );
		}

		if ( iCodPlanoPag > 0 ) {
			txtCodPlanoPag.setVlrInteger( iCodPlanoPag );
			lcPlanoPag.carregaDados( false );
		}

		if ( iCodTipoCob > 0 ) {
			txtCodTipoCob.setVlrInteger( iCodTipoCob );
			lcTipoCob.carregaDados( false );
		}

		if ( iCodCartCob > 0 ) {
			txtCodCartCob.setVlrInteger( iCodCartCob );
			lcCartCob.carregaDados( false );
		}

		if ( sCodBanco.length() > 0 ) {
			txtCodBanco.setVlrString( sCodBanco );
			lcBanco.carregaDados( false );
		}

		if ( sCodPlan.length() > 0 ) {
			txtCodPlan.setVlrString( sCodPlan );
			lcPlan.carregaDados( false );
		}

		txtCodCli.requestFocus();
		txtDtEmisRec.setVlrDate( new Date() );
		// Preferences are read last; the same call may also turn on bPreencherReceb.
		prefere = getPrefere();

	}

	/**
	 * Sends each side button to its action method, then always calls the base class. Buttons with
	 * no branch here, such as btSair and btCancel, are handled there.
	 */
	@Override
	public void actionPerformed( ActionEvent evt ) {
		// This empty branch stops the print buttons from reaching the other checks.
		if ( evt.getSource() == btPrevimp || evt.getSource() == btImp ) {
		}
		else if ( evt.getSource() == btBaixa ) {
			baixar();
		}
		else if ( evt.getSource() == btEdita ) {
			editar();
		}
		else if ( evt.getSource() == btExclui ) {
			excluir();
		}
		else if ( evt.getSource() == btEstorno ) {
			estornar();
		}
		else if ( evt.getSource() == btCancela ) {
			cancelar();
		}
		else if ( evt.getSource() == btProtestar ) {
			protestar();
		}
		else if ( evt.getSource() == btRecibo ) {
			imprimirRecibo();
		}
		else if ( evt.getSource() == btImpBol ) {
			impBoleto();
		}

		super.actionPerformed( evt );

	}

	/**
	 * Runs before a registered list posts. For the header on insert, it fetches a code, marks
	 * bRecNovo, fills the sale company and filial when a sale is linked, sets status R1 and copies
	 * the value into the parcel and to-receive totals. It then posts any detail that is in insert
	 * or edit, ignoring their exceptions. When a parcel, order or OS posts while the header is
	 * still being inserted, the header is posted first.
	 */
	@Override
	public void beforePost( PostEvent pevt ) {

		if ( pevt.getListaCampos() == lcCampos ) {
			if ( lcCampos.getStatus() == ListaCampos.LCS_INSERT ) {
				getCodRec();
				bRecNovo = true;

				// Company and filial are set only for a positive sale code; with a code of 0 they
				// stay empty.
				if ( txtCodVenda.getVlrInteger().intValue() > 0 ) {
					txtCodEmpVA.setVlrInteger( Aplicativo.iCodEmp );
					txtCodFilialVA.setVlrInteger( ListaCampos.getMasterFilial( "VDVENDA" ) );
				}
				txtStatusRec.setVlrString( "R1" );
				// Example: a typed value of 1500.00 makes VlrParcRec and VlrAPagRec 1500.00 too.
				txtVlrParcRec.setVlrBigDecimal( txtVlrRec.getVlrBigDecimal() );
				txtVlrAPagRec.setVlrBigDecimal( txtVlrRec.getVlrBigDecimal() );

			}

			// Detail posts happen inside the header's beforePost, so a parcel or link still in
			// edit is written with the header; their failures are swallowed and do not stop the
			// header post.
			if ( lcItReceber.getStatus() == ListaCampos.LCS_INSERT || lcItReceber.getStatus() == ListaCampos.LCS_EDIT ) {
				try {
					lcItReceber.post();
				} catch ( Exception e ) {}
			}

			if ( lcItRecPed.getStatus() == ListaCampos.LCS_INSERT || lcItRecPed.getStatus() == ListaCampos.LCS_EDIT ) {
				try {
					lcItRecPed.post();
				} catch ( Exception e ) {}
			}

			if ( lcItRecOS.getStatus() == ListaCampos.LCS_INSERT || lcItRecOS.getStatus() == ListaCampos.LCS_EDIT ) {
				try {
					lcItRecOS.post();
				} catch ( Exception e ) {}
			}
		}
		else if ( pevt.getListaCampos() == lcItReceber ) {
			if ( lcCampos.getStatus() == ListaCampos.LCS_INSERT ) {
				try {
					lcCampos.post();
				} catch ( Exception e ) {}
			}
		}
		else if ( pevt.getListaCampos() == lcPedido ) {
			if ( lcCampos.getStatus() == ListaCampos.LCS_INSERT ) {
				try {
					lcCampos.post();
				} catch ( Exception e ) {}
			}
		}
		else if ( pevt.getListaCampos() == lcOS ) {
			if ( lcCampos.getStatus() == ListaCampos.LCS_INSERT ) {
				try {
					lcCampos.post();
				} catch ( Exception e ) {}
			}
		}

	}

	/**
	 * After a header post it reloads the header. For a new one it schedules the VinculoRecebimento
	 * notice with invokeLater, which Swing runs after the current event finishes, and then reloads
	 * again. After a post of the order or OS link list, the matching grid's extra columns are
	 * refilled.
	 */
	@Override
	public void afterPost( PostEvent pevt ) {

		if ( pevt.getListaCampos() == lcCampos ) {
			lcCampos.carregaDados( false );
			if ( bRecNovo ) {
				// Cleared before scheduling, so a later header post does not schedule the notice
				// again.
				bRecNovo = false;

				// A null code counts as 0, which skips the notice.
				final int iCodRecNovo = txtCodRec.getVlrInteger() == null ? 0 : txtCodRec.getVlrInteger();

				if ( iCodRecNovo > 0 ) {
					SwingUtilities.invokeLater( new Runnable() {
						@Override
						public void run() {
							VinculoRecebimento.avisaAposInserir( ERecebimento.this, con, iCodRecNovo );
							lcCampos.carregaDados( false );
						}
					} );
				}
			}
		}
		else if ( pevt.getListaCampos() == lcItReceber ) {

		}
		else if ( pevt.getListaCampos() == lcItRecPed ) {
			carregaDadosPedidos();
		}
		else if ( pevt.getListaCampos() == lcItRecOS ) {
			carregaDadosOSs();
		}

	}

	/**
	 * Empty handlers required by DeleteListener and InsertListener; only afterInsert below does
	 * any work.
	 */
	@Override
	public void beforeDelete( DeleteEvent devt ) {

	}

	@Override
	public void afterDelete( DeleteEvent devt ) {

	}

	@Override
	public void beforeInsert( InsertEvent ievt ) {

	}

	@Override
	public void afterInsert( InsertEvent ievt ) {

		// A new header starts with today's date and status R1; beforePost sets R1 again when it is
		// posted.
		if ( ievt.getListaCampos() == lcCampos ) {
			txtDataRec.setVlrDate( new Date() );
			txtStatusRec.setVlrString( "R1" );
		}

	}

	@Override
	public void focusGained( FocusEvent fevt ) {

	}

	/**
	 * Leaving the sale code loads the sale and copies its net value into txtVlrRec and its
	 * document into txtDocRec, replacing anything typed there. It runs on every focus loss,
	 * whether or not the code changed.
	 */
	@Override
	public void focusLost( FocusEvent fevt ) {

		if ( fevt.getSource() == txtCodVenda ) {
			lcVenda.carregaDados( false );
			txtVlrRec.setVlrBigDecimal( txtVlrLiqVenda.getVlrBigDecimal() );
			txtDocRec.setVlrString( txtDocVenda.getVlrString() );
		}

	}

	@Override
	public void beforeCarrega( CarregaEvent cevt ) {

	}

	/**
	 * After the header loads, it refreshes the status badge, the sale lookup and the extra order
	 * and OS columns. Loads of the other lists also arrive here and do nothing.
	 */
	@Override
	public void afterCarrega( CarregaEvent cevt ) {

		if ( cevt.getListaCampos() == lcCampos ) {
			statusRec();
			lcVenda.carregaDados( false );
			carregaDadosPedidos();
			carregaDadosOSs();

		}
	}

	/**
	 * Empty handlers required by JComboBoxListener and RadioGroupListener; this class does not
	 * register itself on cbIdentParcelas.
	 */
	@Override
	public void valorAlterado( JComboBoxEvent evt ) {

	}

	@Override
	public void valorAlterado( RadioGroupEvent evt ) {

	}

}
