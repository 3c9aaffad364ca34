package br.com.torsalio.modulos.pad;
import erp.base.EVD;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.util.Vector;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTabbedPanePad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;

/**
 * The form registers itself as the listener for every event type it implements, so one handler
 * method per interface serves all sources. Handlers must tell sources apart by the event's source.
 */
public class EOrdServico extends EVD implements PostListener, CarregaListener, FocusListener, ActionListener, InsertListener, DeleteListener, JComboBoxListener {

	
	/**
	 * This is fixed at 1, so older serialized forms stay readable across class changes. Raise it
	 * only when the serialized fields stop being compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private JTabbedPanePad tpnCab = new JTabbedPanePad();

	private JPanelPad pinCab = new JPanelPad();

	private JPanelPad pinCabOS = new JPanelPad();

	private JPanelPad pinCabTransp = new JPanelPad();

	/**
	 * These panels use BorderLayout. An add with no constraint goes to CENTER, and a second add to
	 * the same region replaces the first component rather than stacking it.
	 */
	private JPanelPad pinCabVendas = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pinCabStatus = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pinCabCliente = new JPanelPad(0, 80);

	private JPanelPad pinCabServico = new JPanelPad(0, 80);

	private JPanelPad pinCabVeiculo = new JPanelPad();

	private JPanelPad pinCabOculos = new JPanelPad();

	private JPanelPad pinCabTotais = new JPanelPad();

	private JPanelPad pinCabAparelho = new JPanelPad();

	private JPanelPad pinCabFotos = new JPanelPad();

	private JPanelPad pinCabOutros = new JPanelPad();

	private JPanelPad pinDet = new JPanelPad();

	private JPanelPad pinItensDet = new JPanelPad(650, 100);

	private JPanelPad pinComplDet = new JPanelPad(650, 100);

	private JPanelPad pinCabOSVinc = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pinTot = new JPanelPad(200, 200);

	/**
	 * With GridLayout(1, 1) the single child fills the whole panel. Because the row count is
	 * nonzero, the column count is derived from the number of children. Adding a second child
	 * therefore gives 1 row of 2 equal columns, each half the width, instead of rejecting it.
	 */
	private JPanelPad pnItensDet = new JPanelPad(JPanelPad.TP_JPANEL, new GridLayout(1, 1));

	private JPanelPad pnComplDet = new JPanelPad(JPanelPad.TP_JPANEL, new GridLayout(1, 1));

	private JPanelPad pnCabCliente = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pnCabAparelho = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pnCabVeiculo = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pnCabOculos = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pnCabFotos = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	/**
	 * This is the same single-cell GridLayout as the detail panels, so the totals content must be
	 * added as one component to keep the full area.
	 */
	private JPanelPad pnTot = new JPanelPad(JPanelPad.TP_JPANEL, new GridLayout(1, 1));

	private JPanelPad pnCenter = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JTextFieldPad txtCodOS = new JTextFieldPad(4, 10, 0);

	private JTextFieldFK txtTipoOS = new JTextFieldFK(0, 1, 0);

	private JTextFieldFK txtDtOS = new JTextFieldFK(1, 10, 0);

	private JTextFieldPad txtDtVencOS = new JTextFieldPad(1, 10, 0);

	private JTextFieldFK txtDataFecham = new JTextFieldFK(1, 10, 0);

	private JTextFieldFK txtDataFechamOS = new JTextFieldFK(1, 10, 0);

	private JTextFieldFK txtHoraFecham = new JTextFieldFK(0, 10, 0);

	private JTextFieldFK txtIdUsuFecham = new JTextFieldFK(0, 8, 0);

	private JTextFieldFK txtDataPagtoFatOS = new JTextFieldFK(1, 10, 0);

	private JTextFieldFK txtDataPagtoFat = new JTextFieldFK(1, 10, 0);

	private JTextFieldFK txtHoraPagtoFat = new JTextFieldFK(0, 10, 0);

	private JTextFieldFK txtIdUsuPagtoFat = new JTextFieldFK(0, 8, 0);

	private JTextFieldFK txtDtReaberta = new JTextFieldFK(1, 10, 0);

	private JTextFieldFK txtHrReaberta = new JTextFieldFK(0, 10, 0);

	private JTextFieldFK txtIdUsuReaberta = new JTextFieldFK(0, 8, 0);

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodFormaPag = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescFormaPag = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodVend = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeVend = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtCodClComiss = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescClComiss = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtPrazoEntOS = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodConv = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodTpConv = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescTipoConv = new JTextFieldFK(0, 40, 0);

	private JTextFieldFK txtDescConv = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtCodEnc = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeEnc = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtEstCli = new JTextFieldPad(0, 2, 0);

	private JTextFieldPad txtCodTran = new JTextFieldPad(4, 5, 0);

	private JTextFieldFK txtRazTran = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtCodTipoCob = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodBanco = new JTextFieldPad(0, 3, 0);

	private JTextFieldPad txtCodCartCob = new JTextFieldPad(0, 2, 0);

	private JTextFieldPad txtPercDescOS = new JTextFieldPad(8, 6, 2);

	private JTextFieldPad txtVlrDescOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtPercAdicOS = new JTextFieldPad(8, 6, 2);

	private JTextFieldPad txtVlrAdicOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtVlrLiqOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtVlrProdOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtVlrAVistaProd = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtVlrAPrazoProd = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtVlrAVistaServ = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtVlrAPrazoServ = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtPercDescProd = new JTextFieldPad(7, 7, 5);

	private JTextFieldPad txtVlrDescProd = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtPercDescServ = new JTextFieldPad(7, 7, 5);

	private JTextFieldPad txtVlrDescServ = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtStatusOS = new JTextFieldPad(0, 2, 0);

	private JTextFieldPad txtStatusFin = new JTextFieldPad(0, 1, 0);

	private JTextFieldFK txtGerarRec = new JTextFieldFK(0,1,0);

	/**
	 * All combo boxes in this class start as null and are built later. Any listener or load step
	 * that reaches one before it is assigned throws NullPointerException, so assignment must come
	 * before listeners can fire.
	 */
	private JComboBoxPad cbTipoExec = null;

	private JComboBoxPad cbStatusExe = null;

	private JTextFieldFK txtIdUsuIns = new JTextFieldFK(0, 10, 0);

	private JTextFieldFK txtDtIns = new JTextFieldFK(1, 10, 0);

	private JTextFieldFK txtHIns = new JTextFieldFK(0, 10, 0);

	private JTextFieldFK txtIdUsuAlt = new JTextFieldFK(0, 10, 0);

	private JTextFieldFK txtDtAlt = new JTextFieldFK(1, 10, 0);

	private JTextFieldFK txtHAlt = new JTextFieldFK(0, 10, 0);

	private JTextFieldPad txtCodAtend = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeAtend = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodTecn = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeTecnico = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodReq = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeRequerente = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodExec = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtNomeExecutor = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodItOS = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtQtdItOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtPrecoItOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtPrecoComp = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtPercDescItOS = new JTextFieldPad(8, 6, 2);

	private JTextFieldPad txtVlrDescItOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtVlrLiqItOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtVlrEdDescOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtVlrEdAdicOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtVlrProdItOS = new JTextFieldPad(8, 15, 2);

	private JTextFieldPad txtStrDescItOS = new JTextFieldPad(0, 500, 0);

	private JTextFieldPad txtQtdHsItOS = new JTextFieldPad(8, 6, 2);

	private JTextFieldPad txtQtdHsPintItOS = new JTextFieldPad(8, 6, 2);

	private JTextFieldPad txtStatusItOS = new JTextFieldPad(0, 2, 0);

	private JTextFieldPad txtCancItOS = new JTextFieldPad(0, 1, 0);

	private JTextFieldPad txtCodAlmoxItOS = new JTextFieldPad(4, 5, 0);

	private JTextFieldFK txtDescAlmoxItOS = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodEmpLG = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodFilialLG = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodLog = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtTxt01 = new JTextFieldPad(0, 20, 0);

	private JTextFieldPad txtCodLote = new JTextFieldPad(0, 20, 0);

	private JTextFieldFK txtDescLote = new JTextFieldFK(1, 10, 0);

	private JTextAreaPad txaObsItOS = new JTextAreaPad(5000);

	// Dados do Cliente

	
	private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtRazCli = new JTextFieldFK(0, 50, 0);

	private JTextFieldFK txtNomeCli = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtCodTpCli = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescTipoCli = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodVendCli = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodPlanoPagCli = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtAtivoCli = new JTextFieldPad(0, 1, 0);

	private JTextFieldPad txtNegatCli = new JTextFieldPad(0, 1, 0);

	private JTextFieldPad txtCnpjCli = new JTextFieldPad(0, 14, 0);

	private JTextFieldPad txtEndCli = new JTextFieldPad(0, 50, 0);

	private JTextFieldPad txtNumCli = new JTextFieldPad(0, 8, 0);

	private JTextFieldPad txtDDDCli = new JTextFieldPad(0, 4, 0);

	private JTextFieldFK txtFoneCli = new JTextFieldFK(0, 12, 0);

	private JTextFieldPad txtRamalCli = new JTextFieldPad(0, 6, 0);

	private JTextFieldPad txtDDDFaxCli = new JTextFieldPad(0, 4, 0);

	private JTextFieldPad txtFaxCli = new JTextFieldPad(0, 8, 0);

	private JTextFieldPad txtDDDCelCli = new JTextFieldPad(0, 4, 0);

	private JTextFieldPad txtCelCli = new JTextFieldPad(0, 8, 0);

	private JTextFieldPad txtContCli = new JTextFieldPad(0, 40, 0);

	private JTextFieldPad txtCidCli = new JTextFieldPad(0, 30, 0);

	private JTextFieldPad txtTpInscCli = new JTextFieldPad(0, 2, 0);

	

	
	private JTextFieldPad txtPercPadDescProd = new JTextFieldPad(8, 5, 2);

	private JTextFieldPad txtPercPadDescServ = new JTextFieldPad(8, 5, 2);

	private JTextFieldPad txtCodProd = new JTextFieldPad(0, 13, 0);

	private JTextFieldFK txtDescProd = new JTextFieldFK(0, 50, 0);

	private JTextFieldFK txtTipoProd = new JTextFieldFK(0, 1, 0);

	private JTextFieldPad txtRefProd = new JTextFieldPad(0, 16, 0);

	private JTextFieldPad txtCodBarras = new JTextFieldPad(0, 13, 0);

	private JTextFieldPad txtLocalProd = new JTextFieldPad(0, 15, 0);

	private JTextFieldPad txtCLoteProd = new JTextFieldPad(0, 1, 0);

	/**
	 * casasDecFin is not declared here, so it comes from EVD. Field initializers run only after
	 * the EVD constructor returns, so these price fields take whatever value it holds at that
	 * moment. A later change to casasDecFin does not reach fields that already exist.
	 */
	private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtPrecoAtacado = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtPrecoPromoc = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtPrecoAux01 = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtPrecoAux02 = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtPrecoAux03 = new JTextFieldPad(8, 10, casasDecFin);

	private JTextFieldPad txtPrecoAux04 = new JTextFieldPad(8, 10, casasDecFin);

	/**
	 * The balance and cost fields take their decimals from casasDec, not casasDecFin. Like the
	 * price fields, they freeze the value present at construction time.
	 */
	private JTextFieldFK txtSldLiqProd = new JTextFieldFK(8, 15, casasDec);

	private JTextFieldPad txtCustoPEPSProd = new JTextFieldPad(8, 15, casasDec);

	private JTextFieldPad txtCustoMPMProd = new JTextFieldPad(8, 15, casasDec);

	private JTextFieldFK txtDescProdAux = new JTextFieldFK(0, 50, 0);

	// Dados do Cliente da OS

	private JTextFieldPad txtNomeCliOS = new JTextFieldPad(0, 50, 0);

	private JTextFieldPad txtCnpjCliOS = new JTextFieldPad(0, 14, 0);

	private JTextFieldPad txtInscCliOS = new JTextFieldPad(0, 15, 0);

	private JTextFieldPad txtCpfCliOS = new JTextFieldPad(0, 11, 0);

	private JTextFieldPad txtRgCliOS = new JTextFieldPad(0, 10, 0);

	private JTextFieldPad txtEndCliOS = new JTextFieldPad(0, 50, 0);

	private JTextFieldPad txtNumCliOS = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtComplCliOS = new JTextFieldPad(0, 20, 0);

	private JTextFieldPad txtBairCliOS = new JTextFieldPad(0, 30, 0);

	private JTextFieldPad txtCidCliOS = new JTextFieldPad(0, 30, 0);

	private JTextFieldPad txtUFCliOS = new JTextFieldPad(0, 2, 0);

	private JTextFieldPad txtCepCliOS = new JTextFieldPad(0, 8, 0);

	private JTextFieldPad txtDDDCliOS = new JTextFieldPad(0, 4, 0);

	private JTextFieldPad txtFoneCliOS = new JTextFieldPad(0, 12, 0);

	// Variáveis do select com a tabela de veículos
	
	private JTextFieldPad txtCodVeic = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescVeic = new JTextFieldFK(0, 50, 0);

	private JTextFieldFK txtCorVeic = new JTextFieldFK(0, 1, 0);

	private JTextFieldFK txtCodMarca = new JTextFieldFK(0, 6, 0);

	private JTextFieldFK txtMarcaVeic = new JTextFieldFK(0, 20, 0);

	/**
	 * The vehicle colour is declared both as this combo and as txtCorVeic. The two are separate
	 * objects, so setting one leaves the other unchanged.
	 */
	private JComboBoxPad cbCorVeic = null;

	private JTextFieldFK txtRenavamVeic = new JTextFieldFK(0, 10, 0);

	private JTextFieldFK txtPlacaVeic = new JTextFieldFK(0, 10, 0);

	// Variável do início das informações de veículo que ficam registradas na própria OS
	
	private JTextFieldPad txtPlacaVeicOS = new JTextFieldPad(0, 10, 0);

	// Variável do campo que preenche a informação de placa de veículo na tela 
	
	private JTextFieldFK txtPlacaVeicTela = new JTextFieldFK(0, 10, 0);

	private JTextFieldFK txtChassiVeic = new JTextFieldFK(0, 20, 0);

	private JTextFieldFK txtMotorVeic = new JTextFieldFK(0, 20, 0);

	private JTextFieldFK txtKmVeic = new JTextFieldFK(0, 8, 0);

	private JTextFieldPad txtMotorisVeic = new JTextFieldPad(0, 30, 0);

	private JTextFieldPad txtCodVeicOS = new JTextFieldPad(0, 8, 0);

	private JComboBoxPad cbGaranVeic = null;

	private JTextFieldPad txtNumNFVeic = new JTextFieldPad(0, 10, 0);

	private JTextFieldPad txtAcessorVeic = new JTextFieldPad(0, 50, 0);

	// Dados do servico
	private JTextFieldPad txtDescServOS = new JTextFieldPad(0, 500, 0);

	private JComboBoxPad cbGaranServOS = null;

	private JTextFieldPad txtPrevConcServOS = new JTextFieldPad(1, 10, 0);

	/**
	 * Codes and descriptions are held in separate vectors. Anything that fills or clears one of
	 * these pairs must do the same to its partner, or a code read by index will belong to a
	 * different description.
	 */
	private Vector<Integer> vCodSetor = new Vector<Integer>();

	private Vector<String> vDescSetor = new Vector<String>();

	private JComboBoxPad cbSetor = null;

	private Vector<Integer> vCodApar = new Vector<Integer>();

	private Vector<String> vDescApar = new Vector<String>();

	private JComboBoxPad cbAparelho = null;

	private JTextFieldPad txtCodEmpMC = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodFilialMC = new JTextFieldPad(4, 8, 0);

	/**
	 * Brand codes are stored as String, while sector, device, model, glasses and prescription
	 * codes are Integer. Look up brand codes with equals on strings, and never compare them as
	 * numbers or against an Integer vector.
	 */
	private Vector<String> vCodMarca = new Vector<String>();

	private Vector<String> vDescMarca = new Vector<String>();

	private JComboBoxPad cbMarca = null;

	private Vector<Integer> vCodMod = new Vector<Integer>();

	private Vector<String> vDescMod = new Vector<String>();

	private JTextFieldPad txtCodEmpMO = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodFilialMO = new JTextFieldPad(4, 8, 0);

	private JComboBoxPad cbModelo = null;

	private JComboBoxPad cbCorApar = null;

	private JComboBoxPad cbGaranApar = null;

	private JComboBoxPad cbVoltagApar = null;

	private JTextFieldPad txtNumNFApar = new JTextFieldPad(0, 10, 0);

	private JTextFieldPad txtNumSerieApar = new JTextFieldPad(0, 30, 0);

	private JTextFieldPad txtDefeitoReclam = new JTextFieldPad(0, 100, 0);

	private JTextFieldPad txtDefeitoConst = new JTextFieldPad(0, 100, 0);

	private JTextFieldPad txtAcessorApar = new JTextFieldPad(0, 50, 0);

	private JTextFieldPad txtCodEmpOC = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodFilialOC = new JTextFieldPad(4, 8, 0);

	private Vector<Integer> vCodOcul = new Vector<Integer>();

	private Vector<String> vDescOcul = new Vector<String>();

	private JComboBoxPad cbOculos = null;

	private JTextFieldPad txtCodOcul = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDescOcul = new JTextFieldFK(0, 50, 0);

	private JComboBoxPad cbGaranOcul = null;

	private JTextFieldPad txtNumNFOcul = new JTextFieldPad(0, 10, 0);

	private JTextFieldPad txtPercMaxDesc = new JTextFieldPad(8, 9, 5);

	private JTextFieldPad txtCodEmpPR = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtCodFilialPR = new JTextFieldPad(4, 8, 0);

	/**
	 * Prescriptions pair an Integer code with a date kept as String. Any ordering or comparison on
	 * vDataPrescr is by text, not by calendar.
	 */
	private Vector<Integer> vCodPrescr = new Vector<Integer>();

	private Vector<String> vDataPrescr = new Vector<String>();

	private JComboBoxPad cbPrescrOculos = null;

	/**
	 * Bodywork, painting and mechanics each have three totals declared together: price, hours and
	 * value. If a fourth trade is added it needs the same three fields to match.
	 */
	private JTextFieldPad txtPrcTotFunilOS = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtHsTotFunilOS = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtVlrTotFunilOS = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtPrcTotPintOS = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtHsTotPintOS = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtVlrTotPintOS = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtPrcTotMecanOS = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtHsTotMecanOS = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtVlrTotMecanOS = new JTextFieldPad(7, 15, 2);


}
