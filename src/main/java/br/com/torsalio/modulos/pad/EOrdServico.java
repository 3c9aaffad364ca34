/*
 * Builds and runs the service-order (OS) screen. Each OS is a header row in VDORDSERVICO with item
 * rows in VDITORDSERVICO, plus one equipment detail (aparelho, veículo or óculos) chosen by the
 * TIPOOS preference and an optional walk-in client detail. The constructor loads preferences into
 * oPrefs first, because sTipoOS and most layout branches depend on them. setConexao then builds
 * the lookup lists, the header tabs and the item grid, in that order. Listener callbacks
 * (beforePost, afterPost, afterCarrega, afterInsert, focusLost) keep totals, status labels and the
 * equipment detail in step with the header. The action handlers close, pay, reopen, cancel, print
 * or invoice the order through direct SQL updates, each followed by a reload of the header.
 */
package br.com.torsalio.modulos.pad;

import erp.atendimento.EAtendente;
import erp.base.DLAdicOrcOS;
import erp.base.DLAdicStatus;
import erp.base.DLAlterarSituacaoOS;
import erp.base.DLAparelho;
import erp.base.DLBuscaEstoq;
import erp.base.DLBuscaProd;
import erp.base.DLCodProd;
import erp.base.DLCopiaOS;
import erp.base.DLFechaOS;
import erp.base.DLFechaOSFormaPag;
import erp.base.DLMarca;
import erp.base.DLModelo;
import erp.base.DLOSVinc;
import erp.base.DLOculos;
import erp.base.DLPrescricaoOculos;
import erp.base.DLRecebimentoOS;
import erp.base.EAparelho;
import erp.base.EClienteSimp;
import erp.base.EConsultaProd;
import erp.base.EMarca;
import erp.base.EModelo;
import erp.base.EProduto;
import erp.base.ESetor;
import erp.base.EVD;
import erp.base.EVeiculo;
import erp.base.EVendaNFeNFCe;
import erp.base.PainelFotos;
import erp.funcoes.EmailBean;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrdServicos;
import erp.funcoes.FuncoesProdutos;
import erp.pdv.DLEmiteNFCe;
import erp.pdv.DLEmiteNFe;
import erp.telas.Aplicativo;
import erp.telas.EPasswordM1;
import erp.telas.EPrinterJob;
import erp.telas.FotosImpressao;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrintManager;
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
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JButtonPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTabbedPanePad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Navegador;
import org.elsatia.componentes.Tabela;

/**
 * The class registers itself as the listener for posts, loads, focus changes, button actions,
 * inserts, deletes and combo changes. Every callback below therefore works out which ListaCampos
 * or component fired the event by comparing the event source, and one handler serves many
 * unrelated fields. A new field that needs event handling must be registered in the constructor or
 * in montaOrdemServico and then matched by source in the matching callback.
 */
@SuppressWarnings("deprecation")
public class EOrdServico extends EVD implements PostListener, CarregaListener, FocusListener, ActionListener, InsertListener, DeleteListener, JComboBoxListener {

	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Tab pane that montaOrdemServico places in the header area. Tabs are added in a fixed order:
	 * the OS tab, then the single equipment tab chosen by sTipoOS, then Serviço, Fotos, Vendas, OS
	 * Vinculada, Outras inf., and Cliente Avulso only when EXIBEABACLIAVULSOOS is on.
	 */
	private JTabbedPanePad tpnCab = new JTabbedPanePad();

	private JPanelPad pinCab = new JPanelPad();

	private JPanelPad pinCabOS = new JPanelPad();

	private JPanelPad pinCabTransp = new JPanelPad();

	/**
	 * Holds the scroll pane of tabVendas in its centre. carregaVendas fills that grid with the
	 * sales linked to this OS each time the header loads.
	 */
	private JPanelPad pinCabVendas = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pinCabStatus = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	/**
	 * Panel for the walk-in client fields. montaOrdemServico wraps it in pnCabCliente together
	 * with its own navigator, and the panel is only shown as a tab when the EXIBEABACLIAVULSOOS
	 * preference is on.
	 */
	private JPanelPad pinCabCliente = new JPanelPad(0, 80);

	private JPanelPad pinCabServico = new JPanelPad(0, 80);

	private JPanelPad pinCabVeiculo = new JPanelPad();

	private JPanelPad pinCabOculos = new JPanelPad();

	private JPanelPad pinCabTotais = new JPanelPad();

	private JPanelPad pinCabAparelho = new JPanelPad();

	/**
	 * Passed to PainelFotos in the constructor as the parent panel of the photo area.
	 * pnlFotos.monta() fills it later, during montaOrdemServico.
	 */
	private JPanelPad pinCabFotos = new JPanelPad();

	private JPanelPad pinCabOutros = new JPanelPad();

	// Painéis
	private JPanelPad pinDet = new JPanelPad();

	/**
	 * Panel of the "Itens" detail tab. montaDetalhe puts the product entry, quantity, price,
	 * requester, executor, discount and net value fields here.
	 */
	private JPanelPad pinItensDet = new JPanelPad(650, 100);

	/**
	 * Panel of the "Complemento" detail tab, holding the warehouse, balance, hours and observation
	 * fields of the current item.
	 */
	private JPanelPad pinComplDet = new JPanelPad(650, 100);

	private JPanelPad pinCabOSVinc = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	/**
	 * Right-hand totals column beside the item grid. montaDetalhe stacks products, services, the
	 * two discount totals, the additional value and the general total in 18-pixel steps.
	 */
	private JPanelPad pinTot = new JPanelPad(200, 200);

	private JPanelPad pnItensDet = new JPanelPad(JPanelPad.TP_JPANEL, new GridLayout(1, 1));

	private JPanelPad pnComplDet = new JPanelPad(JPanelPad.TP_JPANEL, new GridLayout(1, 1));

	private JPanelPad pnCabCliente = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pnCabAparelho = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pnCabVeiculo = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pnCabOculos = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pnCabFotos = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JPanelPad pnTot = new JPanelPad(JPanelPad.TP_JPANEL, new GridLayout(1, 1));

	private JPanelPad pnCenter = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	// Caixas de texto
	// Ordem de servico
	private JTextFieldPad txtCodOS = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 10, 0);

	/**
	 * Type of the OS. beforePost sets it to "O" at the end of every save, which matches the
	 * TIPOOS='O' filter set on lcCampos, so rows saved here are the only ones the header list will
	 * browse.
	 */
	private JTextFieldFK txtTipoOS = new JTextFieldFK(JTextFieldPad.TP_STRING, 1, 0);

	/**
	 * Opening date. iniOS sets it to today for every new OS.
	 */
	private JTextFieldFK txtDtOS = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	/**
	 * Delivery date. iniOS fills it from getVencimento, which is today plus the DIASVENCORC
	 * preference, or leaves it null when no preference row exists.
	 */
	private JTextFieldPad txtDtVencOS = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);

	/**
	 * Closing date bound to DataFecham on the Outros tab. afterCarrega copies it into
	 * txtDataFechamOS for display on the first tab.
	 */
	private JTextFieldFK txtDataFecham = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	/**
	 * Display-only copy of the closing date on the first tab. It is not bound to a column;
	 * afterCarrega fills it from txtDataFecham and iniOS blanks it.
	 */
	private JTextFieldFK txtDataFechamOS = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldFK txtHoraFecham = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldFK txtIdUsuFecham = new JTextFieldFK(JTextFieldPad.TP_STRING, 8, 0);

	/**
	 * Display-only copy of the payment or invoicing date on the first tab, filled by afterCarrega
	 * from txtDataPagtoFat and blanked by iniOS.
	 */
	private JTextFieldFK txtDataPagtoFatOS = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldFK txtDataPagtoFat = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldFK txtHoraPagtoFat = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldFK txtIdUsuPagtoFat = new JTextFieldFK(JTextFieldPad.TP_STRING, 8, 0);

	private JTextFieldFK txtDtReaberta = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldFK txtHrReaberta = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldFK txtIdUsuReaberta = new JTextFieldFK(JTextFieldPad.TP_STRING, 8, 0);

	/**
	 * Payment plan of the OS. The lookup accepts only active plans with CVPLANOPAG V or A. iniOS
	 * sets plan 1, and beforePost refuses the consumer client (code 1) with any plan above 1.
	 */
	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

	/**
	 * Payment form code. Its lookup is configured but the field is not placed on any panel in this
	 * class.
	 */
	private JTextFieldPad txtCodFormaPag = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtDescFormaPag = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

	/**
	 * Commissioner of the OS. beforePost uses it to look up the commission class stored in
	 * txtCodClComiss; iniOS sets the session commissioner, or 1 when the session has none.
	 */
	private JTextFieldPad txtCodVend = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtNomeVend = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	/**
	 * Commission class, saved as a hidden column. beforePost overwrites it on every header save
	 * with getClComiss of the current commissioner, so a value typed elsewhere does not survive a
	 * save.
	 */
	private JTextFieldPad txtCodClComiss = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtDescClComiss = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

	// Prazo de entrega
	private JTextFieldPad txtPrazoEntOS = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodConv = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodTpConv = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtDescTipoConv = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

	private JTextFieldFK txtDescConv = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldPad txtCodEnc = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtNomeEnc = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldPad txtEstCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);

	private JTextFieldPad txtCodTran = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);

	private JTextFieldFK txtRazTran = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldPad txtCodTipoCob = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodBanco = new JTextFieldPad(JTextFieldPad.TP_STRING, 3, 0);

	private JTextFieldPad txtCodCartCob = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);

	/**
	 * Percent and value of the general discount and of the additional charge. They are hidden
	 * header columns; fechaOS writes them back from DLFechaOS results at indices 0 to 3.
	 */
	private JTextFieldPad txtPercDescOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 6, 2);

	private JTextFieldPad txtVlrDescOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	private JTextFieldPad txtPercAdicOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 6, 2);

	private JTextFieldPad txtVlrAdicOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	// Valor Líquido.
	private JTextFieldPad txtVlrLiqOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	/**
	 * Products total of the OS. lcOS2 reloads it after item saves and deletes, and it is shown
	 * read-only in the totals column.
	 */
	private JTextFieldPad txtVlrProdOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	/**
	 * Cash and term splits of products and services. Hidden header columns written by fechaOS from
	 * DLFechaOS results at indices 15 to 18.
	 */
	private JTextFieldPad txtVlrAVistaProd = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtVlrAPrazoProd = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtVlrAVistaServ = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtVlrAPrazoServ = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	/**
	 * Product discount percent with five decimals. fechaOS copies the client's default percent
	 * here when both percent and value are still zero.
	 */
	private JTextFieldPad txtPercDescProd = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 7, 5);

	/**
	 * Product discount value. Shown in the totals column and written by fechaOS or
	 * fechaOSComFormaPag from their dialogs.
	 */
	private JTextFieldPad txtVlrDescProd = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	/**
	 * Service discount percent with five decimals, defaulted from the client's PercPadDescServ by
	 * the same rule as products.
	 */
	private JTextFieldPad txtPercDescServ = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 7, 5);

	private JTextFieldPad txtVlrDescServ = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	/**
	 * Two-letter OS status. carregaStatusOS reads "*", OA, OC, OF, CA, GA, NA and SS; fecharOS
	 * writes OF, and iniOS and beforePost write OA for a new OS.
	 */
	private JTextFieldPad txtStatusOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);

	/**
	 * One-letter financial status. statusFin shows P, I, F, R, B, C, N, G, E and D with their own
	 * labels and everything else, including A and blank, as EM ABERTO. The pay, invoice, archive
	 * and loss actions each write one of these codes.
	 */
	private JTextFieldPad txtStatusFin = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);

	/**
	 * Flag for generating receivables, a hidden header column written back from DLFechaOS result
	 * index 11.
	 */
	private JTextFieldFK txtGerarRec = new JTextFieldFK(JTextFieldPad.TP_STRING,1,0);

	/**
	 * Execution type, P own or T third party, created in montaOrdemServico. imprimeTexto reads it
	 * to print supplier data on a services printout of a third-party job.
	 */
	private JComboBoxPad cbTipoExec = null;

	/**
	 * Execution status combo. Its empty "<Selecione>" value blocks closing in fechaOS and
	 * fecharOSSemPagamento; iniOS resets it to "0".
	 */
	private JComboBoxPad cbStatusExe = null;

	private JTextFieldFK txtIdUsuIns = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldFK txtDtIns = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldFK txtHIns = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldFK txtIdUsuAlt = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldFK txtDtAlt = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldFK txtHAlt = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	/**
	 * Attendant of the OS, limited by its lookup to active attendants. fechaOS replaces it with a
	 * positive attendant returned by DLFechaOS.
	 */
	private JTextFieldPad txtCodAtend = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtNomeAtend = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

	/**
	 * Responsible technician. Its lookup accepts only active attendants with ATUACOMOTECNICO='S'.
	 */
	private JTextFieldPad txtCodTecn = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtNomeTecnico = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

	/**
	 * Requester of the current item. Leaving this field posts the item when item discounts are
	 * disabled and the product is not a service (see focusLost).
	 */
	private JTextFieldPad txtCodReq = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtNomeRequerente = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

	/**
	 * Executor of the current item. afterCarrega enables it only for service products, and leaving
	 * it posts the item when item discounts are disabled.
	 */
	private JTextFieldPad txtCodExec = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtNomeExecutor = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

	/**
	 * Item number. beforePost fills it from FuncoesOrdServicos.getProxCodItem when blank and falls
	 * back to 1; iniItem proposes 1 for the first item.
	 */
	private JTextFieldPad txtCodItOS = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	/**
	 * Item quantity. beforePost refuses zero or negative values, and leaving the field recomputes
	 * gross and net values.
	 */
	private JTextFieldPad txtQtdItOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	// Preco do item
	private JTextFieldPad txtPrecoItOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	/**
	 * Floor price of the current item. ajustaPrecoOS copies the chosen product price here, and
	 * focusLost refuses a typed price below it when BLOQDIMINPRCVEN is on.
	 */
	private JTextFieldPad txtPrecoComp = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	/**
	 * Item discount percent and value. They are visible only when PERMDESCITEMOS is on; otherwise
	 * they stay bound as hidden columns so saved values still round-trip.
	 */
	private JTextFieldPad txtPercDescItOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 6, 2);

	private JTextFieldPad txtVlrDescItOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	/**
	 * Item net value, always read-only. calcTot fills it from gross minus discount.
	 */
	private JTextFieldPad txtVlrLiqItOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	/**
	 * Edit copies of the general discount and additional values; in this class they are only
	 * cleared by iniOS and toggled by bloqueioItOS.
	 */
	private JTextFieldPad txtVlrEdDescOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	private JTextFieldPad txtVlrEdAdicOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	/**
	 * Item gross value, saved as a hidden column. calcVlrProd fills it from price and quantity,
	 * and calcDescIt derives a percentage discount from it.
	 */
	private JTextFieldPad txtVlrProdItOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);

	/**
	 * Complementary description of the item, a hidden column that is also the first entry of
	 * getParansDesconto.
	 */
	private JTextFieldPad txtStrDescItOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 500, 0);

	private JTextFieldPad txtQtdHsItOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 6, 2);

	private JTextFieldPad txtQtdHsPintItOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 6, 2);

	/**
	 * Item status and cancel flag. cancelaItem writes CA and S; carregaStatusIt turns them into
	 * the item label.
	 */
	private JTextFieldPad txtStatusItOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);

	private JTextFieldPad txtCancItOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);

	private JTextFieldPad txtCodAlmoxItOS = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);

	private JTextFieldFK txtDescAlmoxItOS = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

	/**
	 * Hidden log key columns of the item. setLog writes all three from a string array and
	 * setEmpresaFilial refreshes empresa and filial on every insert.
	 */
	private JTextFieldPad txtCodEmpLG = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodFilialLG = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodLog = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtTxt01 = new JTextFieldPad(JTextFieldPad.TP_STRING, 20, 0);

	/**
	 * Lot of the item, added only when USALOTEOS is on. getLote proposes a lot when the loaded
	 * product is lot-controlled, and the lot lookup is filtered by the product in txtCodProd.
	 */
	private JTextFieldPad txtCodLote = new JTextFieldPad(JTextFieldPad.TP_STRING, 20, 0);

	private JTextFieldFK txtDescLote = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	/**
	 * Free-text item observation. A double-click on the product description hands it to
	 * mostraTelaDescricao for editing.
	 */
	private JTextAreaPad txaObsItOS = new JTextAreaPad(5000);

	// Dados do Cliente

	
	// Cliente
	private JTextFieldPad txtCodCli = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	/**
	 * Client name fields filled by the client lookup. txtRazCli is the visible description next to
	 * the client code on the first tab.
	 */
	private JTextFieldFK txtRazCli = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldFK txtNomeCli = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldPad txtCodTpCli = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtDescTipoCli = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);

	private JTextFieldPad txtCodVendCli = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodPlanoPagCli = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	/**
	 * Active and negative flags of the loaded client. afterCarrega refuses inactive or negative
	 * clients while the header is in insert.
	 */
	private JTextFieldPad txtAtivoCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);

	private JTextFieldPad txtNegatCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);

	private JTextFieldPad txtCnpjCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 14, 0);

	private JTextFieldPad txtEndCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldPad txtNumCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

	private JTextFieldPad txtDDDCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 4, 0);

	/**
	 * Client phone shown on the first tab, filled by the client lookup.
	 */
	private JTextFieldFK txtFoneCli = new JTextFieldFK(JTextFieldPad.TP_STRING, 12, 0);

	private JTextFieldPad txtRamalCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 6, 0);

	private JTextFieldPad txtDDDFaxCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 4, 0);

	private JTextFieldPad txtFaxCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

	private JTextFieldPad txtDDDCelCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 4, 0);

	private JTextFieldPad txtCelCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

	private JTextFieldPad txtContCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 40, 0);

	private JTextFieldPad txtCidCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 30, 0);

	private JTextFieldPad txtTpInscCli = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);

	

	
	/**
	 * Client default discount percents for products and services. fechaOS applies them only when
	 * the OS has no discount of that kind yet.
	 */
	private JTextFieldPad txtPercPadDescProd = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 5, 2);

	private JTextFieldPad txtPercPadDescServ = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 5, 2);

	/**
	 * Product code field used by the code lookup. getParansPreco and several queries read it as an
	 * integer.
	 */
	private JTextFieldPad txtCodProd = new JTextFieldPad(JTextFieldPad.TP_STRING, 13, 0);

	/**
	 * Product description, filled by whichever of the three product lookups ran. A double-click on
	 * it opens the complementary description editor.
	 */
	private JTextFieldFK txtDescProd = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	/**
	 * Product type. afterCarrega enables the executor only for "S", and focusLost uses it to
	 * decide whether leaving the requester posts the item.
	 */
	private JTextFieldFK txtTipoProd = new JTextFieldFK(JTextFieldPad.TP_STRING, 1, 0);

	private JTextFieldPad txtRefProd = new JTextFieldPad(JTextFieldPad.TP_STRING, 16, 0);

	// Código de barras
	private JTextFieldPad txtCodBarras = new JTextFieldPad(JTextFieldPad.TP_STRING, 13, 0);

	private JTextFieldPad txtLocalProd = new JTextFieldPad(JTextFieldPad.TP_STRING, 15, 0);

	private JTextFieldPad txtCLoteProd = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);

	/**
	 * Product prices in casasDecFin places. ajustaPrecoOS picks one of them for the item according
	 * to cbClassifOS.
	 */
	private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);

	private JTextFieldPad txtPrecoAtacado = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);

	private JTextFieldPad txtPrecoPromoc = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);

	private JTextFieldPad txtPrecoAux01 = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);

	private JTextFieldPad txtPrecoAux02 = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);

	private JTextFieldPad txtPrecoAux03 = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);

	private JTextFieldPad txtPrecoAux04 = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 10, casasDecFin);

	/**
	 * Product balance. Lookups map it only on filial 1, and afterCarrega overwrites it for every
	 * product load with FuncoesProdutos.getSldLiqProd.
	 */
	private JTextFieldFK txtSldLiqProd = new JTextFieldFK(JTextFieldPad.TP_DECIMAL, 15, casasDec);

	private JTextFieldPad txtCustoPEPSProd = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDec);

	private JTextFieldPad txtCustoMPMProd = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDec);

	private JTextFieldFK txtDescProdAux = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	// Dados do Cliente da OS

	private JTextFieldPad txtNomeCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 50, 0);

	/**
	 * Walk-in client fields stored in ORDSERVICOCLI through lcCliAvulso; bloqueioOS toggles them
	 * with the rest of the header.
	 */
	private JTextFieldPad txtCnpjCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 14, 0);

	private JTextFieldPad txtInscCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 15, 0);

	private JTextFieldPad txtCpfCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 11, 0);

	private JTextFieldPad txtRgCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldPad txtEndCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldPad txtNumCliOS = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtComplCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 20, 0);

	private JTextFieldPad txtBairCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 30, 0);

	private JTextFieldPad txtCidCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 30, 0);

	private JTextFieldPad txtUFCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);

	private JTextFieldPad txtCepCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

	private JTextFieldPad txtDDDCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 4, 0);

	private JTextFieldPad txtFoneCliOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 12, 0);

	// Variáveis do select com a tabela de veículos
	
	// Veículo
	private JTextFieldPad txtCodVeic = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	/**
	 * Vehicle data filled by the vehicle lookup. On a vehicle OS the descriptive ones are shown as
	 * read-only descriptions beside the vehicle code.
	 */
	private JTextFieldFK txtDescVeic = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldFK txtCorVeic = new JTextFieldFK(JTextFieldPad.TP_STRING, 1, 0);

	private JTextFieldFK txtCodMarca = new JTextFieldFK(JTextFieldPad.TP_STRING, 6, 0);

	private JTextFieldFK txtMarcaVeic = new JTextFieldFK(JTextFieldPad.TP_STRING, 20, 0);

	private JComboBoxPad cbCorVeic = null;

	private JTextFieldFK txtRenavamVeic = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	/**
	 * Plate from the vehicle record. afterCarrega copies it into txtPlacaVeicOS when the vehicle
	 * lookup loads.
	 */
	private JTextFieldFK txtPlacaVeic = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	// Variável do início das informações de veículo que ficam registradas na própria OS
	
	private JTextFieldPad txtPlacaVeicOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 10, 0);

	// Variável do campo que preenche a informação de placa de veículo na tela 
	
	private JTextFieldFK txtPlacaVeicTela = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldFK txtChassiVeic = new JTextFieldFK(JTextFieldPad.TP_STRING, 20, 0);

	private JTextFieldFK txtMotorVeic = new JTextFieldFK(JTextFieldPad.TP_STRING, 20, 0);

	private JTextFieldFK txtKmVeic = new JTextFieldFK(JTextFieldPad.TP_STRING, 8, 0);

	private JTextFieldPad txtMotorisVeic = new JTextFieldPad(JTextFieldPad.TP_STRING, 30, 0);

	/**
	 * Vehicle code of the OS as a string; in this class it is only declared.
	 */
	private JTextFieldPad txtCodVeicOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 8, 0);

	private JComboBoxPad cbGaranVeic = null;

	private JTextFieldPad txtNumNFVeic = new JTextFieldPad(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldPad txtAcessorVeic = new JTextFieldPad(JTextFieldPad.TP_STRING, 50, 0);

	// Dados do servico
	private JTextFieldPad txtDescServOS = new JTextFieldPad(JTextFieldPad.TP_STRING, 500, 0);

	private JComboBoxPad cbGaranServOS = null;

	private JTextFieldPad txtPrevConcServOS = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);

	/**
	 * Parallel vectors for setor codes and descriptions: index i of one matches index i of the
	 * other. carregaSetor rebuilds both and passes them to cbSetor.
	 */
	private Vector<Integer> vCodSetor = new Vector<Integer>();

	private Vector<String> vDescSetor = new Vector<String>();

	private JComboBoxPad cbSetor = null;

	/**
	 * Parallel vectors for aparelho codes and names, rebuilt by carregaAparelho after the add
	 * dialog.
	 */
	private Vector<Integer> vCodApar = new Vector<Integer>();

	private Vector<String> vDescApar = new Vector<String>();

	// APARELHO
	private JComboBoxPad cbAparelho = null;

	private JTextFieldPad txtCodEmpMC = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodFilialMC = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	/**
	 * Parallel vectors for marca codes (strings, trimmed) and descriptions, rebuilt by
	 * carregaMarca.
	 */
	private Vector<String> vCodMarca = new Vector<String>();

	private Vector<String> vDescMarca = new Vector<String>();

	private JComboBoxPad cbMarca = null;

	/**
	 * Parallel vectors for modelo codes and descriptions, rebuilt by carregaModelo.
	 */
	private Vector<Integer> vCodMod = new Vector<Integer>();

	private Vector<String> vDescMod = new Vector<String>();

	private JTextFieldPad txtCodEmpMO = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodFilialMO = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JComboBoxPad cbModelo = null;

	private JComboBoxPad cbCorApar = null;

	private JComboBoxPad cbGaranApar = null;

	private JComboBoxPad cbVoltagApar = null;

	/**
	 * Appliance invoice number and serial. The serial is also used by existeOSDuplicada to spot an
	 * OS opened today for the same appliance.
	 */
	private JTextFieldPad txtNumNFApar = new JTextFieldPad(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldPad txtNumSerieApar = new JTextFieldPad(JTextFieldPad.TP_STRING, 30, 0);

	// end aparelho
	private JTextFieldPad txtDefeitoReclam = new JTextFieldPad(JTextFieldPad.TP_STRING, 100, 0);

	/**
	 * Constated defect. It is shared by all three equipment tabs, each binding it to its own
	 * column, and afterInsert presets it to ORÇAMENTO for a new equipment detail.
	 */
	private JTextFieldPad txtDefeitoConst = new JTextFieldPad(JTextFieldPad.TP_STRING, 100, 0);

	/**
	 * Appliance accessories; afterInsert presets "SEM ACESSORIOS." for a new appliance detail.
	 */
	private JTextFieldPad txtAcessorApar = new JTextFieldPad(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldPad txtCodEmpOC = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodFilialOC = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	/**
	 * Parallel vectors for óculos codes and descriptions, rebuilt by carregaOculos.
	 */
	private Vector<Integer> vCodOcul = new Vector<Integer>();

	private Vector<String> vDescOcul = new Vector<String>();

	private JComboBoxPad cbOculos = null;

	private JTextFieldPad txtCodOcul = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtDescOcul = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	private JComboBoxPad cbGaranOcul = null;

	private JTextFieldPad txtNumNFOcul = new JTextFieldPad(JTextFieldPad.TP_STRING, 10, 0);

	/**
	 * Maximum item discount percent, loaded by prefs from PERMAXDESC with COALESCE to 0. A zero
	 * maximum makes validarPercItDesc accept any percent.
	 */
	private JTextFieldPad txtPercMaxDesc = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 9, 5);

	private JTextFieldPad txtCodEmpPR = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodFilialPR = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	/**
	 * Parallel vectors for prescription codes and their dates as strings, rebuilt by
	 * carregaPrescrOculos for the current client.
	 */
	private Vector<Integer> vCodPrescr = new Vector<Integer>();

	private Vector<String> vDataPrescr = new Vector<String>();

	private JComboBoxPad cbPrescrOculos = null;

	private JTextFieldPad txtPrcTotFunilOS = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtHsTotFunilOS = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtVlrTotFunilOS = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtPrcTotPintOS = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtHsTotPintOS = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtVlrTotPintOS = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtPrcTotMecanOS = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtHsTotMecanOS = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtVlrTotMecanOS = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);
	
	/**
	 * Preferencias do modulo de Ordem de Servico.
	 */
	// Posições das preferências no array devolvido por prefs()
	private static enum PrefOS {

		/**
		 * The array returned by prefs has one slot per constant, indexed by ordinal(). Adding a
		 * constant grows the array, but its slot stays null until prefs sets it, and the many
		 * (Boolean) casts read as boolean would then throw on unboxing. CODTIPOMOV2 is the only
		 * slot holding an Integer.
		 */
		USAREFPROD, USALIQREL, TIPOPRECOCUSTO, CODTIPOMOV2, DESCCOMPPED, USAOSSEQ, OBSCLIVEND, RECALCPCOS, BUSCACODPRODGEN, USALOTEOS, CONTESTOQ, VENDAMATPRIM, USABARRPROD, USACLASSIFVEN, INSERIROS, BLOQDIMINPRCVEN, BLOQOSSEMSERV, EXIBEABACLIAVULSOOS, PERMDESCITEMOS, BLOQOSSEMEQUIP, EXIGECLICADASTRADOOS, HABILITAFORMPAGOS, USATEFCAPPTA

	}
	
	private JTextFieldPad txtPrcTotEletOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtHsTotEletOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );
	
	private JTextFieldPad txtVlrTotEletOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtPrcTotTapecOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtHsTotTapecOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );
	
	private JTextFieldPad txtVlrTotTapecOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtPrcTotTercOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtHsTotTercOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );
	
	private JTextFieldPad txtVlrTotTercOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtHsTotMaoObrOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );
	
	private JTextFieldPad txtVlrTotMaoObrOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtVlrTotPecConOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtVlrTotPecSDescOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );
	
	private JTextFieldPad txtVlrBrutPecOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtVlrTotDescOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtVlrTotLiqPecOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtVlrTotAvalOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );
	
	private JTextFieldPad txtVlrTotFranqOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );
	
	private JTextFieldPad txtVlrTotNCobPSegOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtVlrTotPecFornOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtVlrTotAvarOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );
	
	private JTextFieldPad txtVlrTotLiqOS = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );
	
	private JComboBoxPad cbClassifOS = null;

	/**
	 * Photo panel created in the constructor and built by montaOrdemServico through
	 * pnlFotos.monta(); setConexao also hands it the connection.
	 */
	private PainelFotos pnlFotos = null;

	/**
	 * Toolbar buttons. montaOrdemServico places most of them in pnGImp in a fixed order, and the
	 * constructor routes their clicks to actionPerformed.
	 */
	private JButton btObs = new JButton( Icone.novo( "btObs.gif" ) );

	private JButton btOS = new JButton( Icone.novo( "btImprimeOrc.gif" ) );

	private JButton btOSTst2 = new JButton( Icone.novo( "btEmprestimo.gif" ) );

	private JButton btFechaOS = new JButton( Icone.novo( "btOk.gif" ) );

	private JButton btRecOS = new JButton( Icone.novo( "btContaReceber.gif" ) );

	/**
	 * Opens the quotation import window through abreAdicOrc.
	 */
	private JButton btImportaOrc = new JButton( "Orçamento", Icone.novo( "btVenda2.gif" ) );

	/**
	 * Copies the current OS through the VDCOPIAORCSP procedure (see exportar).
	 */
	private JButton btExp = new JButton( Icone.novo( "btExportar.gif" ) );

    private JButton btAdicOSTxt = new JButton( "Imp.TXT", Icone.novo( "btOrcVenda.gif" ) );
    
    /**
     * Buttons for adding, editing and deleting entries of the OS status history held in tabStatus.
     */
    private JButton btNovoStatus = new JButton( Icone.novo( "btNovo.gif" ) );

	private JButton btEditarStatus = new JButton( Icone.novo( "btEditar.gif" ) );
	
	private JButton btExcluirStatus = new JButton( Icone.novo( "btExcluir.gif" ) );
	
	/**
	 * Small "+" buttons that open the client, attendant, technician, setor, equipment, marca and
	 * modelo registers; after the modal add dialogs the matching combo is reloaded.
	 */
	private JButtonPad btAdicCli = new JButtonPad( Icone.novo( "btAdic2.gif" ) );

	private JButtonPad btAdicAtend = new JButtonPad( Icone.novo( "btAdic2.gif" ) );

	private JButtonPad btAdicSetor = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicTec = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicApar = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicMarca = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicMod = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicVeic = new JButtonPad( Icone.novo( "btAdic2.gif" ) );

	private JButtonPad btAdicOcul = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicPrescOcul = new JButtonPad( Icone.novo( "btAdic2.gif" ) );

	private JButtonPad btEditProd = new JButtonPad( Icone.novo( "btProduto.gif" ) );

	/**
	 * Reopen and change-situation buttons; both end in lcCampos.carregaDados so the status labels
	 * follow the database.
	 */
	private JButton btReabrirOS = new JButton( Icone.novo( "btGerar.gif" ) );

	private JButton btAlterarSituacaoOS = new JButton( Icone.novo( "btCQ.gif" ) );

	/**
	 * Buttons that create an NFC-e or NF-e sale from a closed OS. Both refuse an invoiced OS or
	 * one that already has a linked sale.
	 */
	private JButtonPad btEmitirNFCe = new JButtonPad( Icone.novo( "btGerarNFCe01.png" ) );
	
	private JButtonPad btEmitirNFe = new JButtonPad( Icone.novo( "btGerarNFe03.png" ) );

	/**
	 * Status labels. carregaStatusOS, carregaStatusIt and statusFin set their text and background
	 * colour.
	 */
	private JLabelPad lbStatusOS = new JLabelPad();

	private JLabelPad lbStatusIt = new JLabelPad();

	private JLabelPad lbStatusFin = new JLabelPad();
	
	private JLabelPad lbTitStatusFin = new JLabelPad( "Status Financeiro" );
	
	/**
	 * Grid of sales generated from the OS. Columns follow the OSVenda enum, so ordinal() of each
	 * constant is the column index.
	 */
	private Tabela tabVendas = new Tabela();
	
	private JScrollPane spVendas = new JScrollPane( tabVendas );

	/**
	 * Grid of the OS status history. Column 0 holds CODSTATUS as an Integer, which the edit and
	 * delete handlers cast back.
	 */
	private Tabela tabStatus = new Tabela();

	private JScrollPane spStatus = new JScrollPane( tabStatus );
	
	private JPanelPad pinBtStatus = new JPanelPad( 40, 110 );
	
	/**
	 * Grid of linked OS, filled by carregaOSVinc with seven fixed columns.
	 */
	private Tabela tabOSVinc = new Tabela();
	
	private JScrollPane spOSVinc = new JScrollPane( tabOSVinc );

	/**
	 * Client lookup list; its load event is routed to afterCarrega, which checks the active and
	 * negative flags.
	 */
	private ListaCampos lcCli = new ListaCampos( this, "CL" );
	
	private ListaCampos lcEnc = new ListaCampos( this, "EC" );

	// Listas de campos para os itens de detalhe
	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	/**
	 * Product lookup keyed by reference. It maps the same product fields as lcProd, so any of the
	 * three product lookups leaves the item fields in the same state.
	 */
	private ListaCampos lcProd2 = new ListaCampos( this, "PD" );
	
	private ListaCampos lcProd3 = new ListaCampos( this, "PD" );

	/**
	 * Second, read-only view of ORDSERVICO keyed by txtCodOS. Reloading it refreshes discount,
	 * additional, net, products and labour totals after item changes without touching the header's
	 * edit state.
	 */
	private ListaCampos lcOS2 = new ListaCampos( this );
	
	private ListaCampos lcOSAnt = new ListaCampos( this );

	/**
	 * Payment plan and form lookups; a plan load may request price recalculation when RECALCPCOS
	 * is on.
	 */
	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcFormaPag = new ListaCampos( this, "FP" );

	private ListaCampos lcVend = new ListaCampos( this, "VD" );

	private ListaCampos lcConv = new ListaCampos( this, "CV" );

	private ListaCampos lcTipoConv = new ListaCampos( this, "TC" );

	// tipos
	private ListaCampos lcTipoCli = new ListaCampos( this, "TC" );
	
	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );

	private ListaCampos lcClComiss = new ListaCampos( this, "CM" );

	private ListaCampos lcLote = new ListaCampos( this, "LE" );

	private ListaCampos lcAtend = new ListaCampos( this, "AE" );
	
	private ListaCampos lcAtendTecn = new ListaCampos( this, "TR" );

	private ListaCampos lcAtendReq = new ListaCampos( this, "RE" );

	private ListaCampos lcAtendExec = new ListaCampos( this, "EX" );
	
	/**
	 * Walk-in client detail list. The constructor makes it a detail of lcCampos only when
	 * EXIBEABACLIAVULSOOS is on, and beforePost posts it when the header is saved.
	 */
	private ListaCampos lcCliAvulso = new ListaCampos( this );
	
	// de
	// clientes
	private ListaCampos lcOrdServicoApar = new ListaCampos( this );
	
	/**
	 * Vehicle and óculos detail lists. Only the one matching sTipoOS is attached to the header and
	 * given listeners.
	 */
	private ListaCampos lcOrdServicoVeic = new ListaCampos( this );
	
	private ListaCampos lcOrdServicoOcul = new ListaCampos( this );

	/**
	 * Vehicle lookup, defined in montaListaCampos only for vehicle OS; its load copies the plate
	 * into txtPlacaVeicOS.
	 */
	private ListaCampos lcVeiculo = new ListaCampos( this, "VE" );
	
	private ListaCampos lcOculos = new ListaCampos( this, "OC" );
	
	/**
	 * Carrier lookup; its code field is only toggled by bloqueioOS here.
	 */
	private final ListaCampos lcTran = new ListaCampos( this, "TN" );
	
	/**
	 * Navigators of the walk-in client and equipment tabs. montaOrdemServico disables most of
	 * their buttons by index.
	 */
	private Navegador navCliAvulso = new Navegador( true );
	
	private Navegador navAparelho = new Navegador( true );
	
	private Navegador navVeiculo = new Navegador( true );
	
	private Navegador navOculos = new Navegador( true );
	
	private Vector<Object> vParamOS = new Vector<Object>();

	/**
	 * Print ordering read from the OrdNota preference and passed to DLROrdServico as the initial
	 * choice.
	 */
	public static String sOrdemOS = "";

	// 1 via Retrato
	public static String sLayoutOS1ViaRet = "";

	// 2 vias por Pai
	public static String sLayoutOS2ViasPai = "";

	// Sem item
	public static String sLayoutOSSemItem = "";

	// 1 via por Pai
	public static String sLayoutOS1ViaPai = "";

	// Bobina
	public static String sLayoutOSBobina = "";

	// Planilha
	public static String sLayoutOSPlanilha = "";

	/**
	 * Default print layout choice from LAYOUTOSPAD, "1" when null, passed to DLROrdServico.
	 */
	public static String sLayoutOSPad = "";

	/**
	 * OS status captured just before calling fecharOS. fecharOS refuses to close when this value
	 * is already OF, so every caller must set it first.
	 */
	private String oldStatusOS = null;
	
	/**
	 * Equipment type, "A", "V" or "O", set by prefs from TIPOOS with "A" as default. It is empty
	 * until prefs runs, so the constructor calls prefs before any branch that reads it.
	 */
	private String sTipoOS = "";

	/**
	 * True while afterCarrega reloads the appliance detail. valorAlterado checks it so combo
	 * changes caused by the load do not put lcOrdServicoApar into edit.
	 */
	private boolean bCarregandoApar = false;

	/**
	 * True between beforePost and afterPost of the header. afterCarrega skips reloading the
	 * appliance detail while the header is saving and the appliance is in edit, so that pending
	 * edit is not cleared.
	 */
	private boolean bGravandoCab = false;

	/**
	 * Report titles from preferences. imprimeGrafico uses the pre-close title for OS not yet
	 * closed and falls back to the normal title when it is empty.
	 */
	public static String sTituloOrdServico = "";
	
	public static String sTituloOSAntesFech = "";

	/**
	 * Pricing mode for items. It is not reassigned in this class, so ajustaPrecoOS always takes
	 * its classification branch.
	 */
	private String sSelecPrecoOS = "C";	// Variável que guarda o critério de seleção escolhido entre custo/tabela/orçamento para as OS's.

	// Outros preços
	private String sTitPrecoAux01;	//Variavel auxiliar que guarda o titulo do preço/custo atual do item;

	private String sTitPrecoAux02;	//Variavel auxiliar que guarda o titulo do preço/custo atual do item;

	private String sTitPrecoAux03;	//Variavel auxiliar que guarda o titulo do preço do item considerando un.venda x un.estoque;

	/**
	 * Title of the fourth auxiliary price, used as a label of cbClassifOS.
	 */
	private String sTitPrecoAux04 = "";

	/**
	 * Discount value last computed by calcDescIt, compared by focusLost when the value field loses
	 * focus.
	 */
	private BigDecimal bdVlrDescItAnt;

	private EPrinterJob dl = null;

	// Outros objetos
	/**
	 * Stays null until preferences are loaded. bloqueiaPorFaltaEquip checks for that before
	 * indexing.
	 */
	// PREFERENCIAS CARREGADAS
	private Object[] oPrefs = null;

	/**
	 * Modifier key state. keyPressed sets the Ctrl flag and keyReleased clears it, so Ctrl+F and
	 * Ctrl+O work only while Ctrl is held.
	 */
	private boolean bCtrl = false;

	private boolean bShift = false;

	/**
	 * Last client whose observations were shown. afterCarrega compares it with the loaded client
	 * so the observation popup appears once per change of client.
	 */
	private int iCodCliAnt = 0;
	
	/**
	 * Message codes set to 1 and 2 by prefs. getDadosOS binds the second when the copies choice is
	 * "6" and the first otherwise.
	 */
	private int iCodMens = 0;

	private int iCodMensPlan = 0;

	/**
	 * Carrier tab preference and DAV print mode read in prefs.
	 */
	private String abaTransp = "N";

	private String tipoimp = "T";

	/**
	 * Bank supplier preference read by prefs and kept as trimmed text, empty when null.
	 */
	private String sBancoFornecServico = "";
	
	/**
	 * Static texts passed as the EMITENTENOMEEMPOS and NOMEEMPRESAOS parameters of the graphic
	 * report; the static imprimeGrafico reads them.
	 */
	private static String sEmitenteNomeEmpOS = "";
	
	private static String sNomeEmpresaOS = "";

	/**
	 * Colunas da grade de vendas geradas pela OS
	 */
	private enum OSVenda {
		/**
		 * Order must match the adicColuna calls in montaOrdemServico, because ordinal() is used as
		 * the column index by setTamColuna and setValor.
		 */
		CODVENDA, 
		DOCVENDA, SERIE, 
		CODCLI, RAZCLI, 
		DTEMISSAO, DTSAIDA, 
		CODPLANOPAG, DESCPLANOPAG, 
		CODITVENDA, QTDITVENDA, PRECOITVENDA, VLRLIQITVENDA
	}
	
	/**
	 * Sizes the frame from the main window, then loads preferences before anything else, because
	 * which detail lists are attached and which listeners are registered depend on sTipoOS and
	 * EXIBEABACLIAVULSOOS. Field lists and layouts are not built here; setConexao does that once a
	 * connection exists.
	 */
	public EOrdServico() {
		setTitulo( "Ordem de Serviço" );

		// Frame size is the main window size minus 9, then minus 11 in width and 125 in height: a
		// 1280×800 window gives a 1260×666 frame.
		Dimension size = Aplicativo.telaPrincipal.getSize();
		
		size.height -= 9;
		size.width -= 9;
		
		setAtribos( 0, 0, size.width - 11, size.height - 125 );

		// prefs also sets sTipoOS, layout names and titles as side effects, so it must run before
		// the sTipoOS branches below.
		oPrefs = prefs();
		
		// Walk-in client rows become a detail of the header, loaded together with it.
		if ( (Boolean) oPrefs[ PrefOS.EXIBEABACLIAVULSOOS.ordinal() ] ) {
			lcCliAvulso.setMaster( lcCampos );
			lcCampos.adicDetalhe( lcCliAvulso );
		}
		
		// Only one equipment list is tied to the header; the other two stay detached for the
		// lifetime of this screen.
		if ( sTipoOS.equals( "A" ) ) {
			lcOrdServicoApar.setMaster( lcCampos );
			lcCampos.adicDetalhe( lcOrdServicoApar );
		}
		else if ( sTipoOS.equals( "V" ) ) {
			lcOrdServicoVeic.setMaster( lcCampos );
			lcCampos.adicDetalhe( lcOrdServicoVeic );
		}
		else if ( sTipoOS.equals( "O" ) ) {
			lcOrdServicoOcul.setMaster( lcCampos );
			lcCampos.adicDetalhe( lcOrdServicoOcul );
		}
		
		// Photo panel stored in ORDSERVICOFOTO under key prefix OS. The Fonte callbacks tell it
		// whether the OS exists, what key identifies it and what title to show.
		pnlFotos = new PainelFotos(
				this,			// Janela pai
				lcCampos,			// lista de campos do pai
				pinCabFotos,			// Painel do Pai
				"VD",
				"ORDSERVICOFOTO",
				"OS",
				new PainelFotos.Fonte() {
					
					@Override
					public boolean documentoSalvo() {
					
						boolean retono = false;
						
						// Photos can be attached only to a saved OS: the header must be in select
						// state with a positive code, so a new, unsaved OS returns false.
						if ( lcCampos.getStatus() == ListaCampos.LCS_SELECT 
								&& txtCodOS.getVlrInteger() != null 
								&& txtCodOS.getVlrInteger().intValue() > 0 ) { 
							
							retono = true;
						}
						
						return retono;
					}
					
					@Override
					public LinkedHashMap<String, Object> getChave() {
						
						// Key built fresh on each call, so it follows whatever OS is loaded at the
						// time the photo panel asks.
						LinkedHashMap<String, Object> chave = new LinkedHashMap<String, Object>();

						chave.put( "CODEMP", Aplicativo.iCodEmp );
						chave.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
						chave.put( "CODOS", txtCodOS.getVlrInteger() );
						return chave;
					}
					
					@Override
					public String getTituloDoc() {
					
						return "Ordem de Serviço "+txtCodOS.getVlrString().trim();
					}
				} );

		// Deleting the OS from the main navigator is turned off; its cancel-item button is instead
		// routed to cancelarOS for the whole OS (see actionPerformed).
		nav.setExcluir(false);
		
        nav.setCancelaItem( true );

		txtDescProd.setToolTipText("Clique aqui duas vezes para alterar a descrição complementar.");
		
		// A double-click on the product description opens the complementary description editor for
		// the current item.
		txtDescProd.addMouseListener( new MouseAdapter() {
			public void mouseClicked(MouseEvent mevt) {
				if(mevt.getClickCount()==2) {					
					mostraTelaDescricao( txaObsItOS, txtCodProd.getVlrInteger() , txtDescProd.getVlrString() );
				}
			}
		});

		btImportaOrc.setToolTipText( "Importar Orçamento" );

		btFechaOS.setToolTipText( "Fechar a OS (F4)" );

		btRecOS.setToolTipText( "Recebimento da OS: gerar o contas a receber (boleto/Pix) sem emitir nota" );

		btObs.setToolTipText( "Observações (Ctrl + O)" );

		nav.btCancItem.setToolTipText( "Cancela OS" );

		navRod.btCancItem.setToolTipText( "Cancela ítem da OS" );

		btAdicCli.setToolTipText( "Adicionar Clientes" );

		btAdicAtend.setToolTipText( "Adicionar Atendentes" );

		btAdicTec.setToolTipText( "Adicionar Tecnicos" );

		btAdicSetor.setToolTipText( "Adicionar Setor" );
		
		btAdicApar.setToolTipText( "Adicionar Aparelhos" );

		btAdicVeic.setToolTipText( "Adicionar Veículos" );
		
		btAdicOcul.setToolTipText( "Adicionar Óculos" );
		
		btAdicPrescOcul.setToolTipText( "Adicionar a Prescrição do óculos" );

		btAdicMarca.setToolTipText( "Adicionar Marcas" );

		btAdicMod.setToolTipText( "Adicionar Modelos" );

		btEditProd.setToolTipText( "Adicionar Produtos" );

		btReabrirOS.setToolTipText( "Reabrir OS" );

		btAlterarSituacaoOS.setToolTipText( "Alterar Situação da OS" );

		btEmitirNFCe.setToolTipText( "Emitir NFCe a partir da OS" );
		
		btEmitirNFe.setToolTipText( "Emitir NFe a partir da OS" );
		
		// Totals are computed, never typed, so their fields start locked.
		txtVlrDescOS.setAtivo( false );

		txtVlrAdicOS.setAtivo( false );

		txtVlrLiqOS.setAtivo( false );
		
		// Item status label style; carregaStatusIt only changes text and background later.
		lbStatusIt.setForeground( Color.WHITE );
		
		lbStatusIt.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		
		lbStatusIt.setOpaque( true );

		lbStatusIt.setHorizontalAlignment( SwingConstants.CENTER );

		lbStatusIt.setVisible( true );

		// Every button below reports to actionPerformed, which tells them apart by source.
		btFechaOS.addActionListener( this );

		btRecOS.addActionListener( this );

		btObs.addActionListener( this );

		btImportaOrc.addActionListener( this );

		btExp.addActionListener( this );

		btImp.addActionListener( this );

		btPrevimp.addActionListener( this );
		
		btNovoStatus.addActionListener( this );
		
		btEditarStatus.addActionListener( this );
		
		btExcluirStatus.addActionListener( this );

		btAdicCli.addActionListener( this );

		btAdicAtend.addActionListener( this );

		btAdicTec.addActionListener( this );
		
		btAdicSetor.addActionListener( this );		

		btAdicMarca.addActionListener( this );

		btAdicMod.addActionListener( this );
		
		btEditProd.addActionListener( this );

		btReabrirOS.addActionListener( this );

		btAlterarSituacaoOS.addActionListener( this );

		btEmitirNFCe.addActionListener( this );

		btEmitirNFe.addActionListener( this );

		nav.btCancItem.addActionListener( this );

		navRod.btCancItem.addActionListener( this );

		// Key listener on the reference field; montaDetalhe removes it again when references are
		// the entry mode, so keyPressed then no longer sees that field.
		txtRefProd.addKeyListener( this );

		// focusLost on these fields recalculates discount, gross and net values and, for the
		// discount value, posts the item.
		txtPercDescItOS.addFocusListener( this );

		txtVlrDescItOS.addFocusListener( this );

		txtQtdItOS.addFocusListener( this );

		txtPrecoItOS.addFocusListener( this );

		// Requester and executor focus changes can post the item when item discounts are disabled.
		txtCodReq.addFocusListener( this );
		
		txtCodExec.addFocusListener( this );
		
		// Load events of these lists all arrive in afterCarrega, which branches on the list that
		// fired.
		lcCampos.addCarregaListener( this );

		lcCli.addCarregaListener( this );

		lcProd.addCarregaListener( this );
		
		lcProd2.addCarregaListener( this );
		
		lcProd3.addCarregaListener( this );

		lcDet.addCarregaListener( this );

		lcPlanoPag.addCarregaListener( this );

		lcFormaPag.addCarregaListener( this );
		
		lcCliAvulso.addCarregaListener( this );

		pnlFotos.getListaCampos().addCarregaListener( this );
		
		// Insert events arrive in beforeInsert and afterInsert; post events in beforePost and
		// afterPost; item deletes in beforeDelete and afterDelete.
		lcCampos.addInsertListener( this );

		lcDet.addInsertListener( this );
		
		lcCliAvulso.addInsertListener( this );

		lcDet.addPostListener( this );

		lcCampos.addPostListener( this );
		
		lcCliAvulso.addPostListener( this );

		lcDet.addDeleteListener( this );
		
		// Equipment listeners match the single equipment list attached above. The equipment combos
		// get their listeners in montaOrdemServico.
		if ( sTipoOS.equals( "A" ) ) {
			
			btAdicApar.addActionListener( this );
			
			lcOrdServicoApar.addCarregaListener( this );
			
			lcOrdServicoApar.addInsertListener( this );
			
			lcOrdServicoApar.addPostListener( this );			
		}
		else if ( sTipoOS.equals( "V" ) ) {
			
			btAdicVeic.addActionListener( this );
			
			lcOrdServicoVeic.addCarregaListener( this );
			
			lcOrdServicoVeic.addInsertListener( this );
			
			lcOrdServicoVeic.addPostListener( this );			
		}
		else if ( sTipoOS.equals( "O" ) ) {
			
			btAdicOcul.addActionListener( this );

			btAdicPrescOcul.addActionListener( this );
			
			lcOrdServicoOcul.addCarregaListener( this );

			lcOculos.addCarregaListener( this );

			lcOrdServicoOcul.addInsertListener( this );
			
			lcOrdServicoOcul.addPostListener( this );			
		}

		// Enables the print buttons handled by imprimir.
		setImprimir( true );
		
	}

	/**
	 * Defines the lookup lists for every foreign key on the screen: each adds GuardaCampo
	 * mappings, optional filters, the table, and is made read-only without its own commit.
	 * setConexao calls it before montaOrdemServico and montaDetalhe, which rely on these lists
	 * when adding FK fields.
	 */
	private void montaListaCampos() {

		lcTipoCli.add( new GuardaCampo( txtCodTpCli, "CodTipoCli", "Cód.Cliente", ListaCampos.DB_PK, false) );
		lcTipoCli.add( new GuardaCampo( txtDescTipoCli, "DescTipoCli", "Razão Social do Cliente", ListaCampos.DB_SI, false) );
		txtCodTpCli.setTabelaExterna(lcTipoCli);
		txtDescTipoCli.setListaCampos(lcTipoCli);
		lcTipoCli.montaSql( false, "TIPOCli", "VD" );
		lcTipoCli.setQueryCommit( false );
		lcTipoCli.setReadOnly( true );

		// Plan lookup limited to active plans whose CVPLANOPAG is V or A.
		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", ListaCampos.DB_PK, false) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", ListaCampos.DB_SI, false) );
		lcPlanoPag.setWhereAdic( "ATIVOPLANOPAG='S' AND CVPLANOPAG IN ('V','A')");
		txtCodPlanoPag.setTabelaExterna(lcPlanoPag);
		txtDescPlanoPag.setListaCampos(lcPlanoPag);
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setQueryCommit( false );
		lcPlanoPag.setReadOnly( true );

		lcFormaPag.add( new GuardaCampo( txtCodFormaPag, "CodFormaPag", "Cód.F.pag.", ListaCampos.DB_PK, false) );
		lcFormaPag.add( new GuardaCampo( txtDescFormaPag, "DescFormaPag", "Descrição Forma de pagamento", ListaCampos.DB_SI, false) );
		lcFormaPag.montaSql( false, "FORMAPAG", "FN" );
		lcFormaPag.setQueryCommit( false );
		lcFormaPag.setReadOnly( true );
		txtCodFormaPag.setTabelaExterna(lcFormaPag);

		// Commissioner lookup limited to active commissioners.
		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comiss.", ListaCampos.DB_PK, false) );
		lcVend.add( new GuardaCampo( txtNomeVend, "NomeVend", "Nome do Comissionado", ListaCampos.DB_SI, false) );
		lcVend.setWhereAdic( "ATIVOCOMIS='S' "); 
		txtCodVend.setTabelaExterna(lcVend);
		txtNomeVend.setListaCampos(lcVend);
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		lcVend.setQueryCommit( false );
		lcVend.setReadOnly( true );

		lcClComiss.add( new GuardaCampo( txtCodClComiss, "CodClComis", "Cód.Cl.comiss.", ListaCampos.DB_PK, false) );
		lcClComiss.add( new GuardaCampo( txtDescClComiss, "DescClComis", "Descrição da Class. da comissão", ListaCampos.DB_SI, false) );
		lcClComiss.montaSql( false, "CLCOMIS", "VD" );
		lcClComiss.setQueryCommit( false );
		lcClComiss.setReadOnly( true );
		txtCodClComiss.setTabelaExterna(lcClComiss);

		// Encaminhador lookup; its code field is also filled through lcConv below.
		lcEnc.add( new GuardaCampo( txtCodEnc, "CodEnc", "Cód.Enc.", ListaCampos.DB_PK, false) );
		lcEnc.add( new GuardaCampo( txtNomeEnc, "NomeEnc", "Descrição do Encaminhador", ListaCampos.DB_SI, false) );
		txtCodEnc.setTabelaExterna( lcEnc );
		txtNomeEnc.setListaCampos( lcEnc );
		txtCodEnc.setNomeCampo( "CodEnc" );
		lcEnc.montaSql( false, "ENCAMINHADOR", "AT" );		
		lcEnc.setQueryCommit( false );
		lcEnc.setReadOnly( true );		

		// txtCodTpConv is mapped both here and as the key of lcTipoConv, so loading a conveniado
		// also sets the type code.
		lcConv.add( new GuardaCampo( txtCodConv, "CodConv", "Cód.Conv.", ListaCampos.DB_PK, false) );
		lcConv.add( new GuardaCampo( txtDescConv, "NomeConv", "Nome do Coveniado", ListaCampos.DB_SI, false) );
		lcConv.add( new GuardaCampo( txtCodTpConv, "CodTpConv", "Tipo de Conveniado", ListaCampos.DB_SI, false) );
		// txtCodEnc is both a field of lcConv and the code field of lcEnc, so loading a conveniado
		// sets the encaminhador code as well. It is the only field here added with ListaCampos.DB_FK
		// instead of DB_SI; keep that value if this line is moved.
		lcConv.add( new GuardaCampo( txtCodEnc, "CodEnc", "Encaminhador", ListaCampos.DB_FK, false) );
		lcConv.montaSql( false, "CONVENIADO", "AT" );
		lcConv.setQueryCommit( false );
		lcConv.setReadOnly( true );
		txtCodConv.setTabelaExterna( lcConv );

		// Conveniado type lookup keyed by the same field lcConv fills.
		lcTipoConv.add( new GuardaCampo( txtCodTpConv, "CodTpConv", "Cód.Tp.conv.", ListaCampos.DB_PK, false) );
		lcTipoConv.add( new GuardaCampo( txtDescTipoConv, "DescTpConv", "Descrição do Tipo de conveniado", ListaCampos.DB_SI, false) );
		txtCodTpConv.setTabelaExterna(lcTipoConv);
		txtDescTipoConv.setListaCampos(lcTipoConv);
		lcTipoConv.montaSql( false, "TIPOCONV", "AT" );
		lcTipoConv.setQueryCommit( false );
		lcTipoConv.setReadOnly( true );

		// Lot lookup whose description is the expiry date and which also returns the lot balance
		// into txtSldLiqProd.
		lcLote.add( new GuardaCampo( txtCodLote, "CodLote", "Lote", ListaCampos.DB_PK, txtDescLote, false) );
		lcLote.add( new GuardaCampo( txtDescLote, "VenctoLote", "Dt.vencto", ListaCampos.DB_SI, false) );
		lcLote.add( new GuardaCampo( txtSldLiqProd, "SldLiqLote", "Saldo", ListaCampos.DB_SI, false) );
		// Lots are limited to the product currently in txtCodProd.
		lcLote.setDinWhereAdic( "CODPROD=#N ", txtCodProd);
		lcLote.montaSql( false, "LOTE", "EQ" );
		lcLote.setQueryCommit( false );
		lcLote.setReadOnly( true );
		txtCodLote.setTabelaExterna( lcLote );
		txtDescLote.setListaCampos( lcLote );	
		txtDescLote.setNomeCampo( "VenctoLote" );
		txtDescLote.setLabel( "Vencimento" );

		// Client lookup returning address, phones, default plan and commissioner, active and
		// negative flags and the default product and service discounts that fechaOS applies.
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_PK, false) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtEndCli, "EndCli", "Endereço", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtNumCli, "NumCli", "Número", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli", "DDD", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli", "Telefone", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtDDDFaxCli, "DDDFaxCli", "DDD", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtFaxCli, "FaxCli", "Fax", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtDDDCelCli, "DDDCelCli", "DDD", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtCelCli, "CelCli", "Celular", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtCidCli, "CidCli", "Cidade", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtContCli, "ContCli", "Contato", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtCodPlanoPagCli, "CodPlanoPag", "Cód.P.pag.", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtCodVendCli, "CodVend", "Cód.Comiss.", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtEstCli, "UfCli", "UF", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtTpInscCli, "TpInscCli", "Tp.Insc.", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtAtivoCli, "AtivoCli", "Ativo", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtNegatCli, "NegatCli", "Negativado", ListaCampos.DB_SI, false) );
		lcCli.add( new GuardaCampo( txtPercPadDescProd, "PercPadDescProd", "% Pad.Desc.Prod.", ListaCampos.DB_SI, false) );		
		lcCli.add( new GuardaCampo( txtPercPadDescServ, "PercPadDescServ", "% Pad.Desc.Serv.", ListaCampos.DB_SI, false) );
		
		// Preferred sizes for the client fields.
		txtCodCli.setSize(60, 20);
		txtRazCli.setSize(280, 20);
		txtNomeCli.setSize(280, 20);
		txtCnpjCli.setSize(130, 20);
		txtEndCli.setSize(280, 20);
		txtNumCli.setSize(60, 20);
		txtCidCli.setSize(220, 20);
		txtContCli.setSize(180, 20);
		txtDDDCli.setSize(40, 20);
		txtDDDFaxCli.setSize(40, 20);
		txtDDDCelCli.setSize(40, 20);
		txtEstCli.setSize(35, 20);

		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );

		// Attendant lookup: any active attendant.
		lcAtend.add( new GuardaCampo( txtCodAtend, "CodAtend", "Cód.Atend.", ListaCampos.DB_PK, false) );
		lcAtend.add( new GuardaCampo( txtNomeAtend, "NomeAtend", "Nome do Atendente", ListaCampos.DB_SI, false) );
		lcAtend.setWhereAdic("ATIVOATEND='S' "); 
		txtCodAtend.setTabelaExterna(lcAtend);
		txtNomeAtend.setListaCampos(lcAtend);
		lcAtend.montaSql( false, "ATENDENTE", "AT" );
		lcAtend.setQueryCommit( false );
		lcAtend.setReadOnly( true );

		// Technician and executor use the same ATENDENTE table but accept only active people
		// marked ATUACOMOTECNICO='S'; requester and attendant only need to be active.
		lcAtendTecn.add( new GuardaCampo( txtCodTecn, "CodAtend", "Cód.Atend.", ListaCampos.DB_PK, false) );
		lcAtendTecn.add( new GuardaCampo( txtNomeTecnico, "NomeAtend", "Nome do Técnico responsável", ListaCampos.DB_SI, false) );
		lcAtendTecn.setWhereAdic("ATIVOATEND='S' AND ATUACOMOTECNICO='S' "); 
		txtCodTecn.setTabelaExterna(lcAtendTecn);
		txtNomeTecnico.setListaCampos(lcAtendTecn);
		lcAtendTecn.montaSql( false, "ATENDENTE", "AT" );
		lcAtendTecn.setQueryCommit( false );
		lcAtendTecn.setReadOnly( true );

		lcAtendReq.add( new GuardaCampo( txtCodReq, "CodAtend", "Cód.Req.", ListaCampos.DB_PK, false) );
		lcAtendReq.add( new GuardaCampo( txtNomeRequerente, "NomeAtend", "Nome do Requerente", ListaCampos.DB_SI, false) );
		lcAtendReq.setWhereAdic("ATIVOATEND='S' "); 
		txtCodReq.setTabelaExterna(lcAtendReq);
		txtNomeRequerente.setListaCampos(lcAtendReq);
		lcAtendReq.montaSql( false, "ATENDENTE", "AT" );
		lcAtendReq.setQueryCommit( false );
		lcAtendReq.setReadOnly( true );

		lcAtendExec.add( new GuardaCampo( txtCodExec, "CodAtend", "Cód.Exec.", ListaCampos.DB_PK, false) );
		lcAtendExec.add( new GuardaCampo( txtNomeExecutor, "NomeAtend", "Nome do Executor", ListaCampos.DB_SI, false) );
		lcAtendExec.setWhereAdic("ATIVOATEND='S' AND ATUACOMOTECNICO='S' "); 
		txtCodExec.setTabelaExterna(lcAtendExec);
		txtNomeExecutor.setListaCampos(lcAtendExec);
		lcAtendExec.montaSql( false, "ATENDENTE", "AT" );
		lcAtendExec.setQueryCommit( false );
		lcAtendExec.setReadOnly( true );

		// Warehouse lookup. The product lookups also fill txtCodAlmoxItOS, and afterCarrega
		// reloads this list after each product load.
		lcAlmox.add( new GuardaCampo( txtCodAlmoxItOS, "codalmox", "Cod.Almox.", ListaCampos.DB_PK, false) );
		lcAlmox.add( new GuardaCampo( txtDescAlmoxItOS, "DescAlmox", "Descrição do Almoxarifado", ListaCampos.DB_SI, false) );
		lcAlmox.montaSql( false, "ALMOX", "EQ" );
		lcAlmox.setQueryCommit( false );
		lcAlmox.setReadOnly( true );
		txtCodAlmoxItOS.setTabelaExterna(lcAlmox);
		
		
		// With USABARRPROD on, the same three fields are added in a different order: description
		// and barcode come before the code. CodProd stays the field marked ListaCampos.DB_PK in both
		// branches.
		if ((Boolean) oPrefs[PrefOS.USABARRPROD.ordinal()]) {
			// With USABARRPROD on, description and barcode are added before the code; CodProd
			// stays the key in both branches.
			lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produtos", ListaCampos.DB_SI, false) );
			lcProd.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Código de barras", ListaCampos.DB_SI, false) );
			lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, false) );
			
		}
		else {
			lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, false) );
			lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produtos", ListaCampos.DB_SI, false) );
			lcProd.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Código de barras", ListaCampos.DB_SI, false) );
			
		}
		// Remaining product fields are identical for both orders.
		lcProd.add( new GuardaCampo( txtRefProd, "RefProd", "Referência", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtTipoProd, "TipoProd", "Tipo", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", ListaCampos.DB_SI, false) );
		
		// Balance is mapped only when the session filial is 1; for every product load afterCarrega
		// overwrites the balance through FuncoesProdutos anyway.
		if (Aplicativo.iCodFilial==1) {
			lcProd.add( new GuardaCampo( txtSldLiqProd, "SldLiqProd", "Saldo", ListaCampos.DB_SI, false) );
		}
		
		lcProd.add( new GuardaCampo( txtPrecoAtacado, "PrecoAtacado", "Preço Atacado", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtPrecoPromoc, "PrecoPromoc", "Prc.Promocional", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtPrecoAux01, "PrecoAux01", "Prc.Auxiliar 01", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtPrecoAux02, "PrecoAux02", "Prc.Auxiliar 02", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtPrecoAux03, "PrecoAux03", "Prc.Auxiliar 03", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtPrecoAux04, "PrecoAux04", "Prc.Auxiliar 04", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtLocalProd, "LocalProd", "Local armaz.", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtCustoMPMProd, "CustoMPMProd", "Custo MPM", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtDescProdAux, "DescAuxProd", "Descrição auxiliar do produtos", ListaCampos.DB_SI, false) );
		lcProd.add( new GuardaCampo( txtCodAlmoxItOS, "CodAlmox", "Cód.almox.", ListaCampos.DB_SI, txtDescAlmoxItOS, false) );
		lcProd.add( new GuardaCampo( txtCLoteProd, "CLoteProd", "C/Lote", ListaCampos.DB_SI, false) );
		
		// Allowed product types P, S and F, plus M when VENDAMATPRIM is on; with it on, the filter
		// ends TIPOPROD IN ('P','S','F','M'). The same filter is shared by all three lookups and
		// by the DLBuscaProd searches in montaDetalhe.
		String sWhereAdicProd = "ATIVOPROD='S' AND TIPOPROD IN ('P','S','F'"+(((Boolean) oPrefs[PrefOS.VENDAMATPRIM.ordinal()]) ? ",'M'" : "")+")";

		lcProd.setWhereAdic( sWhereAdicProd );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );
		lcProd.setReadOnly( true );
		// The code field drives the code lookup; its search dialog is set in montaDetalhe.
		txtCodProd.setTabelaExterna(lcProd);
		lcProd.setBounds(15,15,900,600);
		lcProd.setLocation(15,15);

		// Product lookup keyed by reference with the description shown beside it.
		lcProd2.add( new GuardaCampo( txtRefProd, "RefProd", "Referência", ListaCampos.DB_PK, txtDescProd, false) );
		lcProd2.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Código de barras", ListaCampos.DB_SI, false ) );
		lcProd2.add( new GuardaCampo( txtTipoProd, "TipoProd", "Tipo", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtLocalProd, "LocalProd", "Local armaz.", ListaCampos.DB_SI, false) );
		
		if (Aplicativo.iCodFilial==1) {
			lcProd2.add( new GuardaCampo( txtSldLiqProd, "SldLiqProd", "Saldo", ListaCampos.DB_SI, false) );
		}
		
		lcProd2.add( new GuardaCampo( txtPrecoAtacado, "PrecoAtacado", "Preço Atacado", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtPrecoPromoc, "PrecoPromoc", "Prc.Promocional", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtPrecoAux01, "PrecoAux01", "Prc.Auxiliar 01", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtPrecoAux02, "PrecoAux02", "Prc.Auxiliar 02", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtPrecoAux03, "PrecoAux03", "Prc.Auxiliar 03", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtPrecoAux04, "PrecoAux04", "Prc.Auxiliar 04", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtCustoMPMProd, "CustoMPMProd", "Custo MPM", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtDescProdAux, "DescAuxProd", "Descrição auxiliar do produtos", ListaCampos.DB_SI, false) );
		lcProd2.add( new GuardaCampo( txtCodAlmoxItOS, "CodAlmox", "Cód.almox.", ListaCampos.DB_SI, txtDescAlmoxItOS, false) );
		lcProd2.add( new GuardaCampo( txtCLoteProd, "CLoteProd", "C/Lote", ListaCampos.DB_SI, false) );
		// The reference field is bound to lcDet as RefProd, so the reference typed is saved with
		// the item.
		txtRefProd.setNomeCampo( "RefProd" );
		txtRefProd.setListaCampos( lcDet );
		lcProd2.setWhereAdic( sWhereAdicProd );
		lcProd2.montaSql( false, "PRODUTO", "EQ" );
		lcProd2.setQueryCommit( false );
		lcProd2.setReadOnly( true );
		txtRefProd.setTabelaExterna( lcProd2 );

		// Product lookup keyed by barcode, bound to lcDet as CodBarProd.
		lcProd3.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Cód.barras", ListaCampos.DB_PK, false) );
		lcProd3.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtRefProd, "RefProd", "Referência", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtTipoProd, "TipoProd", "Tipo", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", ListaCampos.DB_SI, false) );
		
		if (Aplicativo.iCodFilial==1) {
			lcProd3.add( new GuardaCampo( txtSldLiqProd, "SldLiqProd", "Saldo", ListaCampos.DB_SI, false) );
		}
		
		lcProd3.add( new GuardaCampo( txtPrecoAtacado, "PrecoAtacado", "Preço Atacado", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtPrecoPromoc, "PrecoPromoc", "Prc.Promocional", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtPrecoAux01, "PrecoAux01", "Prc.Auxiliar 01", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtPrecoAux02, "PrecoAux02", "Prc.Auxiliar 02", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtPrecoAux03, "PrecoAux03", "Prc.Auxiliar 03", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtPrecoAux04, "PrecoAux04", "Prc.Auxiliar 04", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtDescProdAux, "DescAuxProd", "Descrição auxiliar do produtos", ListaCampos.DB_SI, false) );
		lcProd3.add( new GuardaCampo( txtCLoteProd, "CLoteProd", "C/Lote", ListaCampos.DB_SI, false) );
		txtCodBarras.setNomeCampo( "CodBarProd" );
		txtCodBarras.setListaCampos( lcDet );
		lcProd3.setWhereAdic( sWhereAdicProd );
		lcProd3.montaSql( false, "PRODUTO", "EQ" );
		lcProd3.setQueryCommit( false );
		lcProd3.setReadOnly( true );
		txtCodBarras.setTabelaExterna( lcProd3 );
		
		txtCodBarras.setSize(200, 20);
		txtDescProd.setSize(360, 20);
		txtCodBarras.setSize(150, 20);
		txtRefProd.setSize(150, 20);
		txtDescProdAux.setSize(250, 20);
		

		// Totals view of ORDSERVICO. It shares txtCodOS as key, so lcOS2.carregaDados reads the
		// totals of whatever OS code is in that field.
		lcOS2.add( new GuardaCampo( txtCodOS, "CodOS", "Cód OS", ListaCampos.DB_PK, false) );
		lcOS2.add( new GuardaCampo( txtPercDescOS, "PercDescOS", "% desc.", ListaCampos.DB_SI, false) );
		lcOS2.add( new GuardaCampo( txtVlrDescOS, "VlrDescOS", "Vlr.desc.", ListaCampos.DB_SI, false) );
		lcOS2.add( new GuardaCampo( txtPercAdicOS, "PercAdicOS", "% adic.", ListaCampos.DB_SI, false) );
		lcOS2.add( new GuardaCampo( txtVlrAdicOS, "VlrAdicOS", "Vlr.adic.", ListaCampos.DB_SI, false) );
		lcOS2.add( new GuardaCampo( txtVlrLiqOS, "VlrLiqOS", "Vlr.total", ListaCampos.DB_SI, false) );
		lcOS2.add( new GuardaCampo( txtVlrProdOS, "VlrProdOS", "Vlr.parcial", ListaCampos.DB_SI, false) );
		lcOS2.add( new GuardaCampo( txtVlrTotMaoObrOS, "VlrTotMaoObrOS", "Vlr.Mão de Obra", ListaCampos.DB_SI, false ) );
		lcOS2.montaSql( false, "ORDSERVICO", "VD" );
		lcOS2.setQueryCommit( false );
		lcOS2.setReadOnly( true );

		// Carrier lookup.
		lcTran.add( new GuardaCampo( txtCodTran, "CodTran", "Cód.transp.", ListaCampos.DB_PK, false) );
		lcTran.add( new GuardaCampo( txtRazTran, "RazTran", "Razão Social da Transportadora", ListaCampos.DB_SI, false) );
		lcTran.montaSql( false, "TRANSP", "VD" );
		lcTran.setQueryCommit( false );
		lcTran.setReadOnly( true );
		txtCodTran.setTabelaExterna( lcTran );

		// Only vehicle OS get a lookup list here; appliance and glasses OS use combos built in
		// montaOrdemServico.
		if (sTipoOS.equals( "A" )) { // Só para autorizadas

		} 
		else if (sTipoOS.equals( "V" )) { // Só para veículos

			// Vehicle lookup returning description, renavam, plate, colour, chassis, engine, marca
			// and mileage.
			lcVeiculo.add( new GuardaCampo( txtCodVeic, "CodVeic", "Cod.Veíc.", ListaCampos.DB_PK, false) );
			lcVeiculo.add( new GuardaCampo( txtDescVeic, "DescVeic", "Descrição do Veículo", ListaCampos.DB_SI, false) );
			lcVeiculo.add( new GuardaCampo( txtRenavamVeic, "RenavamVeic", "Renavam", ListaCampos.DB_SI, false) );
			lcVeiculo.add( new GuardaCampo( txtPlacaVeic, "PlacaVeic", "Placa", ListaCampos.DB_SI, false) );
			lcVeiculo.add( new GuardaCampo( txtCorVeic, "CorVeic", "Cor", ListaCampos.DB_SI, false) );
			lcVeiculo.add( new GuardaCampo( txtChassiVeic, "ChassiVeic", "Nº Chassi", ListaCampos.DB_SI, false) );
			lcVeiculo.add( new GuardaCampo( txtMotorVeic, "MotorVeic", "Nº Motor", ListaCampos.DB_SI, false) );
			lcVeiculo.add( new GuardaCampo( txtCodMarca, "CodMarca", "Cód.Marca", ListaCampos.DB_SI, false) );
			lcVeiculo.add( new GuardaCampo( txtKmVeic, "KmVeic", "Kilometragem", ListaCampos.DB_SI, false) );
			lcVeiculo.montaSql( false, "VEICULO", "VD" );
			lcVeiculo.setQueryCommit( false );
			lcVeiculo.setReadOnly( true );
			txtCodVeic.setTabelaExterna( lcVeiculo );

		} 
		else if (sTipoOS.equals( "O" )) { // Só para outros
		}
	}

  
	/**
	 * Lays out the header: tab pane, button bar, totals panel, then the fields of each header tab
	 * bound to lcCampos, the walk-in tab bound to lcCliAvulso and the equipment tab bound to its
	 * own list. Each setPainel and setListaCampos pair redirects the following adicCampo calls, so
	 * fields land on the panel and list set most recently; moving a block across these calls
	 * changes where it is stored.
	 */
	private void montaOrdemServico() {
		pnCliCab.add( tpnCab );
		pnMaster.remove( 2 );

		// Rebuilds the print button group with the OS actions in this order: preview, print,
		// close, change situation, reopen, receipt, observations, NFC-e and NF-e.
		pnGImp.removeAll();
		pnGImp.setLayout( new GridLayout( 1, 5 ) );
		pnGImp.setPreferredSize( new Dimension( 340, 32 ) );
		pnGImp.add( btPrevimp );
		pnGImp.add( btImp );
		pnGImp.add( btFechaOS );
		pnGImp.add( btAlterarSituacaoOS );
		pnGImp.add( btReabrirOS );
		pnGImp.add( btRecOS );
		pnGImp.add( btObs );
		pnGImp.add( btEmitirNFCe );
		pnGImp.add( btEmitirNFe );

		// Totals column on the right of the item grid.
		pnTot.setPreferredSize( new Dimension( 120, 200 ) );
		pnTot.add( pinTot );

		pnCenter.add( pnTot, BorderLayout.EAST );
		pnCenter.add( spTab, BorderLayout.CENTER );

		JPanelPad pnLab = new JPanelPad( JPanelPad.TP_JPANEL, new GridLayout( 1, 1) );
		pnLab.add( new JLabelPad( " Totais:" ) );

		pnMaster.add( pnCenter, BorderLayout.CENTER );
		
		// Tab order: OS, the one equipment tab for sTipoOS, Serviço, Fotos, Vendas, OS Vinculada,
		// Outras inf., then Cliente Avulso when enabled.
		tpnCab.addTab( "Ordem de Serviço", pinCabOS );
		if( sTipoOS.equals("A")) {
			tpnCab.addTab( "Aparelho", pnCabAparelho );
		}
		else if( sTipoOS.equals("V")) {
			tpnCab.addTab( "Veículo", pnCabVeiculo );
		}
		else if (sTipoOS.equals("O")) {
			tpnCab.addTab( "Óculos", pnCabOculos );
		}
		tpnCab.addTab( "Serviço", pinCabServico );
		tpnCab.addTab( "Fotos", pinCabFotos );
		tpnCab.addTab( "Vendas", pinCabVendas );
		tpnCab.addTab( "OS Vinculada", pinCabOSVinc );
		tpnCab.addTab( "Outras inf.", pinCabOutros );
		
		if ((Boolean) oPrefs[ PrefOS.EXIBEABACLIAVULSOOS.ordinal() ]) {
		     tpnCab.addTab( "Cliente Avulso", pnCabCliente );
		}
		
		pinCab = new JPanelPad();
		
		// Fields added from here on belong to lcCampos on the OS tab.
		setListaCampos(lcCampos);
	      setPainel( pinCabOS );
		
		// Header area height in pixels.
		setAltCab(200);
		// Cabecalho
		adicCampo( txtCodOS, 7, 20, 90, 20, "CodOS", "Nº OS", ListaCampos.DB_PK, true);
		
		// Client code with the company name as its description.
		adicCampo( txtCodCli, 100, 20, 87, 20, "CodCli", "Cód.Cliente", ListaCampos.DB_FK, txtRazCli, true );
		
		adicDescFK( txtRazCli, 190, 20, 247, 20, "RazCli", "Razão Social do Cliente" );
	    
		// Opens the client register for the current client code.
		adic(btAdicCli, 440, 20, 20, 20);
		
		adicCampo( txtDtOS, 463, 20, 87, 20, "DtOS", "Dt.Abertura", ListaCampos.DB_SI, false );
		
		// Closing and payment dates on this tab are display copies, not bound fields; afterCarrega
		// fills them from the Outros tab.
		adic( new JLabelPad( "Dt.Fechamento" ), 553, 0, 87, 20 );
		
		adic( txtDataFechamOS, 553, 20, 87, 20 );
		
	    adic( new JLabelPad( "Dt.Pagto/Fat." ), 643, 0, 87, 20 );
	    
	    adic( txtDataPagtoFatOS, 643, 20, 87, 20);
	      
		// Tipo execução
	    Vector<String> vLabsCtb5 = new Vector<String>();
	    Vector<String> vValsCtb5 = new Vector<String>();
	    vLabsCtb5.addElement( "Própria   " );
	    vLabsCtb5.addElement( "Terceiros " );
	    vValsCtb5.addElement( "P" );
	    vValsCtb5.addElement( "T" );
	    // Execution type: P own execution, T third party; new OS start with P.
	    cbTipoExec = new JComboBoxPad( vLabsCtb5, vValsCtb5, JComboBoxPad.TP_STRING, 1, 0 ); 
	    cbTipoExec.setVlrString( "P" );
	    adicDB( cbTipoExec, 736, 20, 110, 20, "TipoExec", "Tipo Execução",false );
	    
	    //Status da OS		
	    Vector<String> vLabsCtb6 = new Vector<String>();
        Vector<String> vValsCtb6 = new Vector<String>();
        vLabsCtb6.addElement( "<Selecione>" );
        vLabsCtb6.addElement( "Em espera  " );
        vLabsCtb6.addElement( "Em execução" );
        vLabsCtb6.addElement( "Finalizado " );
        vLabsCtb6.addElement( "Garantia   " );
        vValsCtb6.addElement( "" );
        vValsCtb6.addElement( "0" );
        vValsCtb6.addElement( "1" );
        vValsCtb6.addElement( "2" );
        vValsCtb6.addElement( "3" );
        // Execution status values "" (select), 0 to 3; the empty value blocks closing and new OS
        // start at "0".
        cbStatusExe = new JComboBoxPad( vLabsCtb6, vValsCtb6, JComboBoxPad.TP_STRING, 1, 0 ); 
        cbStatusExe.setVlrString( "0" ); 
        adicDB( cbStatusExe, 736, 60, 110, 20, "StatusExe", "Status Execução",false );
       
        
        
        // Bordered frame behind the OS and financial status labels.
        JLabelPad lbStatus = new JLabelPad();
        lbStatus.setBorder(BorderFactory.createEtchedBorder());
        adic( lbStatus, 851, 0, 120, 80 );
		
        adic( new JLabelPad("Status OS"), 861, 0, 100, 18); 
        adic( lbStatusOS,861, 18, 100, 18);
		adic(lbTitStatusFin,861, 36, 100, 18);
		adic(lbStatusFin,861, 54, 100, 18);
		
        // 2a linha
        adicCampo( txtCodVend, 7, 60, 90, 20, "CodVend", "Cód.Comiss.", ListaCampos.DB_FK, txtNomeVend, true);    
		// Descriptions of commissioner, client type and plan, filled by their lookups.
		adicDescFK(txtNomeVend, 100, 60, 167, 20, "NomeVend", "Nome do Comissionado");
		adicDescFK(txtDescTipoCli, 270, 60, 167, 20, "DescTipoCli", "Descrição do Tipo de cliente");
		// Plan code; Enter on this field during a header insert saves the header (see keyPressed).
		adicCampo(txtCodPlanoPag, 440, 60, 77, 20, "CodPlanoPag", "Cód.Pl.pag.", ListaCampos.DB_FK, txtDescPlanoPag, true);
		adicDescFK(txtDescPlanoPag, 520, 60, 211, 20, "DescPlanoPag", "Descrição do Plano de pagamento");
			   	
		
		// 3a. linha
		adicCampo( txtCodAtend, 7, 100, 90, 20, "CodAtend", "Cód.Atendente", ListaCampos.DB_FK, txtNomeVend, true);
		
		// Attendant name beside the attendant code.
		adicDescFK(txtNomeAtend, 100, 100, 167, 20, "NomeAtend", "Nome do Atendente");
	    
		adic(btAdicAtend, 270, 100, 20, 20);
		
		// Setor combo bound to CodSetor. ajustaSetorAutomatico selects the only real sector when
		// exactly one exists.
		cbSetor = ESetor.montaComboSetor( con );
		
		adicDB( cbSetor, 293, 100, 150, 20, "CodSetor", "Setor", ListaCampos.DB_SI, false );
		
		ajustaSetorAutomatico();
		
		adic(btAdicSetor, 446, 100, 20, 20);
		
		// Client phone and vehicle plate are display fields on the first tab, not bound to the OS.
		adic(new JLabelPad("Telefone Cliente"), 469, 80, 110, 20);
				
		adic(txtFoneCli, 469, 100, 110, 20);
									
		adic(new JLabelPad("Placa do Veículo"), 582, 80, 110, 20);
		
		adic(txtPlacaVeicTela, 582, 100, 110, 20);
									
	// Classificação da OS		
	    Vector<String> vLabsCtb2 = new Vector<String>();
        Vector<String> vValsCtb2 = new Vector<String>();
        vLabsCtb2.addElement( "Varejo  " );
        vLabsCtb2.addElement( "Atacado " );
        vLabsCtb2.addElement( "Promocional");
        vLabsCtb2.addElement( sTitPrecoAux01);
        vLabsCtb2.addElement( sTitPrecoAux02);
        vLabsCtb2.addElement( sTitPrecoAux03);
        vLabsCtb2.addElement( sTitPrecoAux04);

        vValsCtb2.addElement( "V" );
        vValsCtb2.addElement( "A" );
        vValsCtb2.addElement( "P" );
        vValsCtb2.addElement( "1" );
        vValsCtb2.addElement( "2" );
        vValsCtb2.addElement( "3" );
        vValsCtb2.addElement( "4" );
        
        // Price classification: V, A, P, or 1 to 4 for the auxiliary prices whose titles come from
        // preferences. ajustaPrecoOS maps the value to a product price. It is only placed on
        // screen when USACLASSIFVEN is on, though bloqueioOS and ajustaPrecoOS read it either way.
        cbClassifOS = new JComboBoxPad( vLabsCtb2, vValsCtb2, JComboBoxPad.TP_STRING, 1, 0 ); 
        if ( (Boolean) oPrefs[ PrefOS.USACLASSIFVEN.ordinal() ] ) {
            adicDB( cbClassifOS, 736, 100, 110, 20, "ClassifOS", "Classif.OS",false );
        }

        // Campos invisíveis
        
        adicCampoInvisivel( txtCodClComiss, "CodClComis", "Cód.Cl.comiss.", ListaCampos.DB_FK, txtDescClComiss, false );
		
		// Hidden but bound columns: saved with the header though not shown. fechaOS and
		// fechaOSComFormaPag read and write them.
		adicCampoInvisivel( txtPercDescOS, "PercDescOS", "% desc.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtVlrDescOS, "VlrDescOS", "Vlr.desc.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtPercAdicOS, "PercAdicOS", "% adic.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtVlrAdicOS, "VlrAdicOS", "Vlr.adic.", ListaCampos.DB_SI, false );
		
		// Billing fields returned by DLFechaOS at indices 8 to 10; a cobrança type of 0 is stored
		// blank.
		adicCampoInvisivel( txtCodTipoCob, "CodTipoCob", "Cod.Tipo Cob.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtCodBanco, "CodBanco", "Cod.Banco", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtCodCartCob, "CodCartCob", "Cod.Cart.Cob.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtGerarRec, "GerarRec", "Gerar Recebimento", ListaCampos.DB_SI, false);
		
		// Status fields are hidden columns; carregaStatusOS and statusFin turn them into the
		// coloured labels.
		adicCampoInvisivel( txtStatusOS, "StatusOS", "Status da OS", ListaCampos.DB_SI, false);	
		
		adicCampoInvisivel( txtStatusFin, "StatusFin", "Status Financ.", ListaCampos.DB_SI, false);	
		
		// Labour total, saved as a hidden column and also shown in the totals column.
		adicCampoInvisivel( txtVlrTotMaoObrOS, "VlrTotMaoObrOS", "Vlr.Mão de Obra", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtVlrAVistaProd, "VlrAVistaProd", "Vlr.A Vista Prod.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtVlrAPrazoProd, "VlrAPrazoProd", "Vlr.A Prazo Prod.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtVlrAVistaServ, "VlrAVistaServ", "Vlr.A Vista Serv.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtVlrAPrazoServ, "VlrAPrazoServ", "Vlr.A Prazo Serv.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtPercDescProd, "PercDescProd", "Perc.Desc.Prod.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtVlrDescProd, "VlrDescProd", "Vlr.Desc.Prod.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtPercDescServ, "PercDescServ", "Perc.Desc.Serv.", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtVlrDescServ, "VlrDescServ", "Vlr.Desc.Serv.", ListaCampos.DB_SI, false );
		

		// Status label styles; text and background are set when the OS loads.
		lbStatusOS.setForeground( Color.WHITE );
		lbStatusOS.setFont( new Font( "Arial", Font.BOLD, 13) );
		lbStatusOS.setOpaque( true );
		lbStatusOS.setVisible( true );

		lbStatusFin.setForeground( Color.WHITE );
		lbStatusFin.setFont( new Font( "Arial", Font.BOLD, 13) );
		lbStatusFin.setOpaque( true );
		lbTitStatusFin.setVisible( true );
		lbStatusFin.setVisible( true );

		// Quotation import and copy buttons placed at the right of the header navigator.
		JPanelPad navEast = new JPanelPad();
		navEast.setPreferredSize( new Dimension( 622, 0 ) );
		navEast.adic( btImportaOrc, 2, 1, 140, 24 );
		navEast.adic( btExp ,219 , 0, 28, 25 );
		navEast.tiraBorda();
		pnNavCab.add( navEast, BorderLayout.EAST );


		// Item net value is never typed, so it is neither editable nor focusable.
		txtVlrLiqItOS.setAtivo( false );
		txtVlrLiqItOS.setFocusable( false );
	
		// Leaving the delivery days field reaches focusLost, which has no branch for it.
		txtPrazoEntOS.addFocusListener( this );
		
		// Fields from here go to the Serviço tab, still bound to lcCampos.
		setListaCampos(lcCampos);
		setPainel( pinCabServico );
		
		Vector<String> vLabsCtb = new Vector<String>();
		Vector<String> vValsCtb = new Vector<String>();
		vLabsCtb.addElement( "<-----Selecione----->");
		vLabsCtb.addElement( "Não é Garantia       ");
		vLabsCtb.addElement( "Garantia - Loja      ");
		vLabsCtb.addElement( "Garantia - Fab.      ");
		vLabsCtb.addElement( "Reparo Pré-Autorizado");
		vLabsCtb.addElement( "Fazer Orçamento      ");
		vLabsCtb.addElement( "Orçamento na Fábrica ");
		vLabsCtb.addElement( "Urgente              ");
		vValsCtb.addElement( " " );
		vValsCtb.addElement( "0" );
		vValsCtb.addElement( "1" );
		vValsCtb.addElement( "2" );
		vValsCtb.addElement( "3" );
		vValsCtb.addElement( "4" );
		vValsCtb.addElement( "5" );
		vValsCtb.addElement( "6" );
		// Guarantee definition values " " and 0 to 6; getDadosOS translates 0 to 6 into text for
		// the reports.
		cbGaranServOS = new JComboBoxPad( vLabsCtb,vValsCtb, JComboBoxPad.TP_STRING, 1, 0 );
		
		// Service or defect description; iniOS proposes ORÇAMENTO for new OS.
		adicCampo(txtDescServOS, 7, 20, 700, 20, "DescServOS", "Descrição do Serviço/Defeito", ListaCampos.DB_SI, false);

		adicDB(cbGaranServOS, 7, 60, 160, 20, "GaranServOS", "Definição Garantia", false);

		// Technician code with its name beside it and an add button.
		adicCampo(txtCodTecn, 175, 60, 80, 20, "CodTecn", "Cód.Tecn.", ListaCampos.DB_FK, txtNomeVend, true);
		
		adicDescFK(txtNomeTecnico, 258, 60, 200, 20, "NomeAtend", "Nome do Técnico Responsável");
		
		adic(btAdicTec, 461, 60, 20, 20);
		
		// Fields from here go to the Outros tab: audit boxes for insertion, change, closing,
		// payment and reopening, each with date, time and user.
		setListaCampos( lcCampos );
		setPainel( pinCabOutros );
			
		JLabelPad lbInsercao = new JLabelPad();
		lbInsercao.setBorder(BorderFactory.createEtchedBorder());
		adic( lbInsercao, 5, 2, 106, 126 );
		adicCampo( txtDtIns, 10, 20, 100, 20, "DtIns", "Data inclusão", ListaCampos.DB_SI, null, false );
		adicCampo( txtHIns, 10, 60, 100, 20, "HIns", "Hora inclusão", ListaCampos.DB_SI, null, false );
		adicCampo( txtIdUsuIns, 10, 100, 100, 20, "IdUsuIns", "Usuário", ListaCampos.DB_SI, null, false );

		JLabelPad lbAlteracao = new JLabelPad();
		lbAlteracao.setBorder(BorderFactory.createEtchedBorder());
		adic( lbAlteracao, 116, 2, 106, 126 );
		adicCampo( txtDtAlt, 119, 20, 100, 20, "DtAlt", "Data alteração", ListaCampos.DB_SI, null, false );
		adicCampo( txtHAlt, 119, 60, 100, 20, "HAlt", "Hora alteração", ListaCampos.DB_SI, null, false );
		adicCampo( txtIdUsuAlt, 119, 100, 100, 20, "IdUsuAlt", "Usuário", ListaCampos.DB_SI, null, false );

		JLabelPad lbFechamento = new JLabelPad();
		lbFechamento.setBorder(BorderFactory.createEtchedBorder());
		adic( lbFechamento, 225, 2, 106, 126 );
		// Closing stamps written by fecharOS.
		adicCampo( txtDataFecham, 228, 20, 100, 20, "DataFecham", "Dt.Fechamento", ListaCampos.DB_SI, null, false );
		adicCampo( txtHoraFecham, 228, 60, 100, 20, "HoraFecham", "Hr.Fechamento", ListaCampos.DB_SI, null, false );
		adicCampo( txtIdUsuFecham, 228, 100, 100, 20, "IdUsuFecham", "Usuário", ListaCampos.DB_SI, null, false );

		JLabelPad lbPagto = new JLabelPad();
		lbPagto.setBorder(BorderFactory.createEtchedBorder());
		adic( lbPagto, 334, 2, 106, 126 );
		// Payment or invoice stamps written by pagarOS, pagamentoParcialOS and fecharOS when it
		// marks the OS paid.
		adicCampo( txtDataPagtoFat, 337, 20, 100, 20, "DataPagtoFat", "Dt.Pagto/Faturam.", ListaCampos.DB_SI, null, false );
		adicCampo( txtHoraPagtoFat, 337, 60, 100, 20, "HoraPagtoFat", "Hr.Pagto/Faturam.", ListaCampos.DB_SI, null, false );
		adicCampo( txtIdUsuPagtoFat, 337, 100, 100, 20, "IdUsuPagtoFat", "Usuário", ListaCampos.DB_SI, null, false );

		JLabelPad lbReabertura = new JLabelPad();
		lbReabertura.setBorder(BorderFactory.createEtchedBorder());
		adic( lbReabertura, 440, 2, 106, 126 );
		// Reopening stamps written by reabrirOS.
		adicCampo( txtDtReaberta, 443, 20, 100, 20, "DtReaberta", "Dt.Reabertura", ListaCampos.DB_SI, null, false );
		adicCampo( txtHrReaberta, 443, 60, 100, 20, "HrReaberta", "Hr.Reabertura", ListaCampos.DB_SI, null, false );
		adicCampo( txtIdUsuReaberta, 443, 100, 100, 20, "IdUsuReaberta", "Usuário", ListaCampos.DB_SI, null, false );
		
		// Delivery days and date; iniOS fills both from preferences.
		adicCampo(txtPrazoEntOS, 553, 15, 90, 20, "PrazoEntOS", "Dias p/entrega", ListaCampos.DB_SI,false);
		
		adicCampo(txtDtVencOS, 553, 55, 87, 20, "DtVencOS", "Dt.Entrega", ListaCampos.DB_SI, false );
	     
		// The header list shows only rows with TIPOOS='O', both when browsing and when finding the
		// highest code; beforePost sets txtTipoOS to "O" so new rows match.
		lcCampos.setWhereAdic("TIPOOS='O'");
		lcCampos.setWhereAdicMax("TIPOOS='O'");
	  
		// Binds lcCampos to VDORDSERVICO; every adicCampo call since the last
		// setListaCampos(lcCampos) becomes one of its columns.
		setListaCampos(true, "ORDSERVICO", "VD");

		// Browsing order by OS code.
		lcCampos.setOrdem("CodOS ");
		
		// Walk-in client tab bound to lcCliAvulso with its own navigator; most navigator buttons
		// are disabled because beforePost saves the walk-in row along with the header.
		setPainel( pinCabCliente, pnCabCliente );
		setListaCampos(lcCliAvulso);
		navCliAvulso.setAtivo(6, false);
		setNavegador(navCliAvulso);
		pnCabCliente.add(pinCabCliente, BorderLayout.CENTER);
		pinCabCliente.adic(navCliAvulso, 0, 85, 270, 25);
		navCliAvulso.setAtivo(0, false);
		navCliAvulso.setAtivo(1, false);
		navCliAvulso.setAtivo(2, false);
		navCliAvulso.setAtivo(3, false);
		navCliAvulso.setAtivo(4, false);
		navCliAvulso.setAtivo(8, true);
		
		// Walk-in client name, documents and address, stored per OS in ORDSERVICOCLI.
		adicCampo( txtNomeCliOS, 7, 20, 347, 20, "NomeCliOS", "Nome/Razão Social do Cliente", ListaCampos.DB_SI, false);
		
		adicCampo( txtCpfCliOS, 357, 20, 130, 20, "CpfCliOS", "CPF", ListaCampos.DB_SI, false);
		
		adicCampo( txtCnpjCliOS, 490, 20, 150, 20, "CnpjCliOS", "CNPJ", ListaCampos.DB_SI, false);
		
		adicCampo( txtInscCliOS, 643, 20, 147, 20, "InscCliOS", "Inscrição Estadual", ListaCampos.DB_SI, false);
		
		adicCampo( txtEndCliOS, 7, 60, 257, 20, "EndCliOS", "Endereço", ListaCampos.DB_SI, false);
		
		adicCampo( txtNumCliOS, 267, 60, 57, 20, "NumCliOS", "Num.", ListaCampos.DB_SI, false);
		
		adicCampo( txtComplCliOS, 327, 60, 89, 20, "ComplCliOS", "Compl.", ListaCampos.DB_SI, false);
		
		adicCampo( txtBairCliOS, 419, 60, 160, 20, "BairCliOS", "Bairro", ListaCampos.DB_SI, false);
		
		adicCampo( txtCidCliOS, 582, 60, 174, 20, "CidCliOS", "Cidade", ListaCampos.DB_SI, false);
		
		adicCampo( txtUFCliOS, 759, 60, 30, 20, "UFCliOS", "UF", ListaCampos.DB_SI, false);
		
		txtCpfCliOS.setMascara(114);
		
		txtCnpjCliOS.setMascara(112);
		
		txtCepCliOS.setMascara(113);
		
		// Binds the walk-in fields to VDORDSERVICOCLI.
		setListaCampos(true, "ORDSERVICOCLI", "VD");
		
		// The walk-in list gets the connection directly and does not commit on its own.
		lcCliAvulso.setConexao(con);
		lcCliAvulso.setQueryInsert(false);
		lcCliAvulso.setQueryCommit(false);
	
		// Appliance branch: combos for aparelho, marca and modelo loaded from the database, plus
		// colour, voltage and guarantee combos.
		if( sTipoOS.equals("A"))
		{
		cbAparelho = EAparelho.montaComboAparelho( con );

		cbMarca = EMarca.montaComboMarca( con );
		
		cbModelo = EModelo.montaComboModelo( con );
		
		// Appliance tab bound to lcOrdServicoApar with its own navigator.
		setPainel( pinCabAparelho, pnCabAparelho );
		setListaCampos(lcOrdServicoApar);
		navAparelho.setAtivo(6, false);
		setNavegador(navAparelho);
		pnCabAparelho.add(pinCabAparelho, BorderLayout.CENTER);
		pinCabAparelho.adic(navAparelho, 0, 85, 270, 25);
		navAparelho.setAtivo(0, false);
		navAparelho.setAtivo(1, false);
		navAparelho.setAtivo(2, false);
		navAparelho.setAtivo(3, false);
		navAparelho.setAtivo(4, true);
		navAparelho.setAtivo(8, true);
		
		Vector<String> vLabsCtb1 = new Vector<String>();
		Vector<String> vValsCtb1 = new Vector<String>();
		vLabsCtb1.addElement( "<Selecione>");
		vLabsCtb1.addElement( "Amarelo    ");
		vLabsCtb1.addElement( "Azul       ");
		vLabsCtb1.addElement( "Branco     ");
		vLabsCtb1.addElement( "Cinza      ");
		vLabsCtb1.addElement( "Marrom     ");
		vLabsCtb1.addElement( "Preto      ");
		vLabsCtb1.addElement( "Roxo       ");
		vLabsCtb1.addElement( "Rosa       ");
		vLabsCtb1.addElement( "Verde      ");
		vLabsCtb1.addElement( "Vermelho   ");
		vLabsCtb1.addElement( "Prata      ");
		vValsCtb1.addElement( " " );
		vValsCtb1.addElement( "A" );
		vValsCtb1.addElement( "B" );
		vValsCtb1.addElement( "C" );
		vValsCtb1.addElement( "D" );
		vValsCtb1.addElement( "E" );
		vValsCtb1.addElement( "F" );
		vValsCtb1.addElement( "G" );
		vValsCtb1.addElement( "H" );
		vValsCtb1.addElement( "I" );
		vValsCtb1.addElement( "J" );
		vValsCtb1.addElement( "L" );
		// Appliance colour codes " " and A to L; getDadosOS translates A to J back into names for
		// the reports.
		cbCorApar = new JComboBoxPad( vLabsCtb1,vValsCtb1, JComboBoxPad.TP_STRING, 1, 0 );
		
		Vector<String> vLabsCtb3 = new Vector<String>();
		Vector<String> vValsCtb3 = new Vector<String>();
		vLabsCtb3.addElement( "<-----Selecione----->");
		vLabsCtb3.addElement( "Não é Garantia       ");
		vLabsCtb3.addElement( "Garantia - Loja      ");
		vLabsCtb3.addElement( "Garantia - Fab.      ");
		vLabsCtb3.addElement( "Reparo Pré-Autorizado");
		vLabsCtb3.addElement( "Fazer Orçamento      ");
		vLabsCtb3.addElement( "Orçamento na Fábrica ");
		vLabsCtb3.addElement( "Urgente              ");
		vValsCtb3.addElement( " " );
		vValsCtb3.addElement( "0" );
		vValsCtb3.addElement( "1" );
		vValsCtb3.addElement( "2" );
		vValsCtb3.addElement( "3" );
		vValsCtb3.addElement( "4" );
		vValsCtb3.addElement( "5" );
		vValsCtb3.addElement( "6" );
		// Appliance guarantee values, same codes as the service guarantee combo.
		cbGaranApar= new JComboBoxPad( vLabsCtb3,vValsCtb3, JComboBoxPad.TP_STRING, 1, 0 );
		
		Vector<String> vLabsCtb4 = new Vector<String>();
		Vector<String> vValsCtb4 = new Vector<String>();
		vLabsCtb4.addElement( "Selec.");
		vLabsCtb4.addElement( "Bi-Volt");
		vLabsCtb4.addElement( "110    ");
		vLabsCtb4.addElement( "220    ");
		vLabsCtb4.addElement( "Fonte  ");
		vLabsCtb4.addElement( "Bateria");
		vValsCtb4.addElement( " " );
		vValsCtb4.addElement( "B" );
		vValsCtb4.addElement( "1" );
		vValsCtb4.addElement( "2" );
		vValsCtb4.addElement( "F" );
		vValsCtb4.addElement( "3" );
		// Voltage codes " ", B, 1, 2, F and 3; getDadosOS translates each into text.
		cbVoltagApar = new JComboBoxPad( vLabsCtb4,vValsCtb4, JComboBoxPad.TP_STRING, 1, 0 );
		
		cbCorApar.addComboBoxListener(this);
		cbGaranApar.addComboBoxListener(this);
		cbGaranServOS.addComboBoxListener(this);
		cbVoltagApar.addComboBoxListener(this);
		
		cbAparelho.addComboBoxListener( this );
		cbMarca.addComboBoxListener( this );
		cbModelo.addComboBoxListener( this );
		
		// Serial number, also used by existeOSDuplicada.
		adicCampo( txtNumSerieApar, 7, 20, 140, 20, "NumSerieApar", "Nº de Série", ListaCampos.DB_SI, false);
		
		// Aparelho, marca and modelo combos bound to their code columns, each with an add button
		// that reloads the combo.
		adicDB( cbAparelho, 150, 20, 120, 20, "CodApar", "Aparelho", ListaCampos.DB_SI, false );
		
		adic(btAdicApar, 273, 20, 20, 20);

		adicDB( cbMarca, 296, 20, 110, 20, "CodMarca", "Marca", ListaCampos.DB_SI, false );
        
		adic(btAdicMarca, 409, 20, 20, 20);
		
		adicDB( cbModelo, 432, 20, 313, 20, "CodMod", "Modelo", ListaCampos.DB_SI, false );
        
        adic(btAdicMod, 748, 20, 20, 20);
		
		adicDB( cbCorApar, 771, 20, 99, 20, "CorApar", "Cor" ,false);
		
		adicDB( cbVoltagApar, 870, 20, 73, 20, "VoltagApar", "Voltagem", false );
		
		adicDB(cbGaranApar, 946, 20, 160, 20, "GaranApar", "Garantia", false);
		
		adicCampo( txtNumNFApar, 7, 60, 100, 20, "NumNFApar", "Nota Fiscal", ListaCampos.DB_SI, false);
		
		adicCampo( txtAcessorApar, 110, 60, 270, 20, "AcessorApar", "Acessórios", ListaCampos.DB_SI, false);
		
		adicCampo(txtDefeitoReclam, 383, 60, 360, 20, "DefeitoReclam", "Defeito Reclamado", ListaCampos.DB_SI, false);
		
		adicCampo( txtDefeitoConst,  746, 60, 360, 20, "DefeitoConst","Defeito Constatado", ListaCampos.DB_SI, false);
		
		// Hidden empresa and filial of marca and modelo; setEmpresaFilial fills them after each
		// insert.
		adicCampoInvisivel( txtCodEmpMC, "CodEmpMC", "Emp.Marca", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtCodFilialMC, "CodFilialMC", "Filial Marca", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtCodEmpMO, "CodEmpMO", "Emp.Modelo", ListaCampos.DB_SI, false );
		
		adicCampoInvisivel( txtCodFilialMO, "CodFilialMO", "Filial Modelo", ListaCampos.DB_SI, false );
		
		// Binds the appliance fields to VDORDSERVICOAPAR.
		setListaCampos( true, "ORDSERVICOAPAR", "VD" );
		lcOrdServicoApar.setConexao( con );
		lcOrdServicoApar.setQueryInsert( false );
		lcOrdServicoApar.setQueryCommit( false );
		
		cbAparelho.addComboBoxListener( this );
		cbMarca.addComboBoxListener( this );
		cbModelo.addComboBoxListener( this );
        cbCorApar.addComboBoxListener( this );
        cbGaranApar.addComboBoxListener( this );
        cbVoltagApar.addComboBoxListener( this );
		
		}
		else if( sTipoOS.equals("V"))
		{		
		// Vehicle tab bound to lcOrdServicoVeic with its own navigator.
		setPainel( pinCabVeiculo, pnCabVeiculo );
		setListaCampos(lcOrdServicoVeic);
		navVeiculo.setAtivo(6, false);
		setNavegador(navVeiculo);
		pnCabVeiculo.add(pinCabVeiculo, BorderLayout.CENTER);
		pinCabVeiculo.adic(navVeiculo, 0, 85, 270, 25);
		navVeiculo.setAtivo(0, false);
		navVeiculo.setAtivo(1, false);
		navVeiculo.setAtivo(2, false);
		navVeiculo.setAtivo(3, false);
		navVeiculo.setAtivo(4, true);
		navVeiculo.setAtivo(8, true);
		
		// Vehicle code as FK; the vehicle lookup fills the descriptions beside it.
		adicCampo( txtCodVeic, 7, 20, 90, 20, "CodVeic", "Cód.Veículo", ListaCampos.DB_FK, true);
		
		adicDescFK( txtDescVeic, 100, 20, 220, 20, "DescVeic", "Descrição do Veículo" );
	    
		adic(btAdicVeic, 323, 20, 20, 20);
		
		// Plate stored in the OS itself; the vehicle lookup copies the registered plate here, and
		// equipamentoInformado requires it for vehicle OS.
		adicCampo( txtPlacaVeicOS, 346, 20, 77, 20, "PlacaVeicOS", "Placa", ListaCampos.DB_SI, false);
		
	    // Renavam, chassis, engine and mileage shown as descriptions from the vehicle record.
	    adicDescFK( txtRenavamVeic, 426, 20, 100, 20, "RenavamVeic", "Renavam");
		
		adicDescFK( txtChassiVeic, 532, 20, 171, 20, "ChassiVeic", "Nº Chassi");
		
		adicDescFK(txtMotorVeic, 706, 20, 164, 20, "MotorVeic", "Nº Motor");
		
		adicDescFK(txtKmVeic, 873, 20, 70, 20, "KmVeic", "Km");
		
		
		Vector<String> vLabsCtb1 = new Vector<String>();
		Vector<String> vValsCtb1 = new Vector<String>();
		vLabsCtb1.addElement( "<Selecione>");
		vLabsCtb1.addElement( "Amarelo    ");
		vLabsCtb1.addElement( "Azul       ");
		vLabsCtb1.addElement( "Branco     ");
		vLabsCtb1.addElement( "Cinza      ");
		vLabsCtb1.addElement( "Marrom     ");
		vLabsCtb1.addElement( "Preto      ");
		vLabsCtb1.addElement( "Rocho      ");
		vLabsCtb1.addElement( "Rosa       ");
		vLabsCtb1.addElement( "Verde      ");
		vLabsCtb1.addElement( "Vermelho   ");
		vLabsCtb1.addElement( "Outras     ");
		vValsCtb1.addElement( " " );
		vValsCtb1.addElement( "A" );
		vValsCtb1.addElement( "B" );
		vValsCtb1.addElement( "C" );
		vValsCtb1.addElement( "D" );
		vValsCtb1.addElement( "E" );
		vValsCtb1.addElement( "F" );
		vValsCtb1.addElement( "G" );
		vValsCtb1.addElement( "H" );
		vValsCtb1.addElement( "I" );
		vValsCtb1.addElement( "J" );
		vValsCtb1.addElement( "O" );
		cbCorVeic = new JComboBoxPad( vLabsCtb1,vValsCtb1, JComboBoxPad.TP_STRING, 1, 0 );
		
		Vector<String> vLabsCtb3 = new Vector<String>();
		Vector<String> vValsCtb3 = new Vector<String>();
		vLabsCtb3.addElement( "<-----Selecione----->");
		vLabsCtb3.addElement( "Não é Garantia       ");
		vLabsCtb3.addElement( "Garantia - Loja      ");
		vLabsCtb3.addElement( "Garantia - Fab.      ");
		vLabsCtb3.addElement( "Reparo Pré-Autorizado");
		vLabsCtb3.addElement( "Fazer Orçamento      ");
		vLabsCtb3.addElement( "Orçamento na Fábrica ");
		vLabsCtb3.addElement( "Urgente              ");
		vValsCtb3.addElement( " " );
		vValsCtb3.addElement( "0" );
		vValsCtb3.addElement( "1" );
		vValsCtb3.addElement( "2" );
		vValsCtb3.addElement( "3" );
		vValsCtb3.addElement( "4" );
		vValsCtb3.addElement( "5" );
		vValsCtb3.addElement( "6" );
		cbGaranVeic= new JComboBoxPad( vLabsCtb3,vValsCtb3, JComboBoxPad.TP_STRING, 1, 0 );
		
		// Vehicle guarantee combo with the same codes as the other guarantee combos.
		adicDB(cbGaranVeic, 946, 20, 160, 20, "GaranVeic", "Garantia", false);
		
		adicCampo( txtNumNFVeic, 7, 60, 100, 20, "NumNFVeic", "Nota Fiscal", ListaCampos.DB_SI, false);
		
		adicCampo( txtAcessorVeic, 110, 60, 270, 20, "AcessorVeic", "Acessórios", ListaCampos.DB_SI, false);
		
		// The shared defect fields are bound here under vehicle-specific column names;
		// equipamentoInformado requires the claimed defect for vehicle OS.
		adicCampo(txtDefeitoReclam, 383, 60, 360, 20, "DefeitoReclamVeic", "Defeito Reclamado", ListaCampos.DB_SI, false);
		
		adicCampo( txtDefeitoConst, 746, 60, 360, 20, "DefeitoConstVeic", "Defeito Constatado", ListaCampos.DB_SI, false);
		
		// Binds the vehicle fields to VDORDSERVICOVEIC.
		setListaCampos( true, "ORDSERVICOVEIC", "VD" );
		lcOrdServicoVeic.setConexao( con );
		lcOrdServicoVeic.setQueryInsert( false );
		lcOrdServicoVeic.setQueryCommit( false );
		
		txtCodVeic.setFK(true);
				
		cbCorVeic.addComboBoxListener(this);
		cbGaranVeic.addComboBoxListener(this);
		
		}
		else if (sTipoOS.equals("O")) {
		     // Glasses branch: óculos, marca, modelo and prescription combos loaded from the
		     // database.
		     cbOculos = DLOculos.montaComboOculos( con );
		     
		     cbMarca = EMarca.montaComboMarca( con );
		     
		     cbModelo = EModelo.montaComboModelo( con );
		     
		     // Prescription combo built for the client in txtCodCli at the time this runs.
		     cbPrescrOculos = DLPrescricaoOculos.montaComboPrescrOculos( con, txtCodCli.getVlrInteger() );  
		        
		     setPainel( pinCabOculos, pnCabOculos );
		     setListaCampos(lcOrdServicoOcul);
		     navOculos.setAtivo(6, false);
		     setNavegador(navOculos);
		     pnCabOculos.add(pinCabOculos, BorderLayout.CENTER);
		     pinCabOculos.adic(navOculos, 0, 85, 270, 25);
		     navOculos.setAtivo(0, false);
		     navOculos.setAtivo(1, false);
		     navOculos.setAtivo(2, false);
		     navOculos.setAtivo(3, false);
		     navOculos.setAtivo(4, true);
		     navOculos.setAtivo(8, true);
		      
		     adicCampo( txtNumNFOcul, 7, 20, 100, 20, "NumNFOcul", "Nota Fiscal", ListaCampos.DB_SI, false); 
		     
		     // Glasses, marca, modelo and prescription combos bound to their code columns, each
		     // with an add button.
		     adicDB( cbOculos, 110, 20, 220, 20, "CodOcul", "Óculos", ListaCampos.DB_SI, false );
		     
		     adic(btAdicOcul, 333, 20, 20, 20);
		     
		     adicDB( cbMarca, 356, 20, 110, 20, "CodMarca", "Marca", ListaCampos.DB_SI, false );
		        
		     adic(btAdicMarca, 469, 20, 20, 20);
		        
		     adicDB( cbModelo, 492, 20, 313, 20, "CodMod", "Modelo", ListaCampos.DB_SI, false );
		     
		     adic(btAdicMod, 808, 20, 20, 20);
		              
		     adicDB(cbPrescrOculos, 831, 20, 120, 20, "CodPrescr", "Prescrição", ListaCampos.DB_SI, false);
		     
		     adic(btAdicPrescOcul, 954, 20, 20, 20);
		     
		     Vector<String> vLabsCtb3 = new Vector<String>();
		     Vector<String> vValsCtb3 = new Vector<String>();
		     vLabsCtb3.addElement( "<-----Selecione----->");
		     vLabsCtb3.addElement( "Não é Garantia       ");
		     vLabsCtb3.addElement( "Garantia - Loja      ");
		     vLabsCtb3.addElement( "Garantia - Fab.      ");
		     vLabsCtb3.addElement( "Reparo Pré-Autorizado");
		     vLabsCtb3.addElement( "Fazer Orçamento      ");
		     vLabsCtb3.addElement( "Orçamento na Fábrica ");
		     vLabsCtb3.addElement( "Urgente              ");
		     vValsCtb3.addElement( " " );
		     vValsCtb3.addElement( "0" );
		     vValsCtb3.addElement( "1" );
		     vValsCtb3.addElement( "2" );
		     vValsCtb3.addElement( "3" );
		     vValsCtb3.addElement( "4" );
		     vValsCtb3.addElement( "5" );
		     vValsCtb3.addElement( "6" );
		     cbGaranOcul = new JComboBoxPad( vLabsCtb3,vValsCtb3, JComboBoxPad.TP_STRING, 1, 0 );
		        
		     cbGaranOcul.addComboBoxListener(this);
		        
		     adicDB(cbGaranOcul, 7, 60, 160, 20, "GaranOcul", "Garantia", false);
		        
		     adicCampo(txtDefeitoReclam, 170, 60, 360, 20, "DefeitoReclam", "Defeito Reclamado", ListaCampos.DB_SI, false);
		        
		     adicCampo( txtDefeitoConst,  533, 60, 360, 20, "DefeitoConst","Defeito Constatado", ListaCampos.DB_SI, false);
		        
		     // Hidden empresa and filial of marca, modelo, óculos and prescription;
		     // setEmpresaFilial fills them after each insert.
		     adicCampoInvisivel( txtCodEmpMC, "CodEmpMC", "Emp.Marca", ListaCampos.DB_SI, false );
		        
		     adicCampoInvisivel( txtCodFilialMC, "CodFilialMC", "Filial Marca", ListaCampos.DB_SI, false );
		        
		     adicCampoInvisivel( txtCodEmpMO, "CodEmpMO", "Emp.Modelo", ListaCampos.DB_SI, false );
		        
		     adicCampoInvisivel( txtCodFilialMO, "CodFilialMO", "Filial Modelo", ListaCampos.DB_SI, false );
		     
		     adicCampoInvisivel( txtCodEmpOC, "CodEmpOC", "Emp.Óculos", ListaCampos.DB_SI, false );
		        
		     adicCampoInvisivel( txtCodFilialOC, "CodFilialOC", "Filial Óculos", ListaCampos.DB_SI, false );
		     
		     adicCampoInvisivel( txtCodEmpPR, "CodEmpPR", "Emp.Prescrição", ListaCampos.DB_SI, false );
		        
		     adicCampoInvisivel( txtCodFilialPR, "CodFilialPR", "Filial Prescrição", ListaCampos.DB_SI, false );
		        
		     // Binds the glasses fields to VDORDSERVICOOCUL.
		     setListaCampos( true, "ORDSERVICOOCUL", "VD" );
		     lcOrdServicoOcul.setConexao( con );
		     lcOrdServicoOcul.setQueryInsert( false );
		     lcOrdServicoOcul.setQueryCommit( false );
	        
		     cbMarca.addComboBoxListener( this );
		     cbModelo.addComboBoxListener( this );
		     cbOculos.addComboBoxListener( this );
		     cbPrescrOculos.addComboBoxListener( this );
		   }
		
		// Builds the photo panel inside pinCabFotos.
		pnlFotos.monta();
		
		// Aba de vendas
		pinCabVendas.add( spVendas, BorderLayout.CENTER );
		// Sales grid columns in the same order as the OSVenda constants.
		tabVendas.adicColuna( "Cód.Venda" );
		tabVendas.adicColuna( "Documento" );
		tabVendas.adicColuna( "Série" );
		tabVendas.adicColuna( "Cód.Cliente" );
		tabVendas.adicColuna( "Razão Social do Cliente" );
		tabVendas.adicColuna( "Emissão" );
		tabVendas.adicColuna( "Saída" );
		tabVendas.adicColuna( "Cód.P.pag." );
		tabVendas.adicColuna( "Descrição do Plano de pagamento" );
		tabVendas.adicColuna( "Item" );
		tabVendas.adicColuna( "Quantidade" );
		tabVendas.adicColuna( "Preço" );
		tabVendas.adicColuna( "Vlr.líquido" );
		tabVendas.setTamColuna( 80, OSVenda.CODVENDA.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.DOCVENDA.ordinal() );
		tabVendas.setTamColuna( 50, OSVenda.SERIE.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.CODCLI.ordinal() );
		tabVendas.setTamColuna( 200, OSVenda.RAZCLI.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.DTEMISSAO.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.DTSAIDA.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.CODPLANOPAG.ordinal() );
		tabVendas.setTamColuna( 220, OSVenda.DESCPLANOPAG.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.CODITVENDA.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.QTDITVENDA.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.PRECOITVENDA.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.VLRLIQITVENDA.ordinal() );
		// O duplo clique ainda não dispara nenhuma ação
		tabVendas.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent e ) {
				if ( e.getClickCount() == 2 ) {
					e.getSource();
				}
			}
		} );
		
		// Aba de OS vinculadas
		pinCabOSVinc.add( spOSVinc, BorderLayout.CENTER );
		// Linked OS grid with seven columns filled by carregaOSVinc in this order.
		tabOSVinc.adicColuna( "OS Vinculada" );
		tabOSVinc.adicColuna( "Data OS" );
		tabOSVinc.adicColuna( "Cód.Cliente" );
		tabOSVinc.adicColuna( "Nome do Cliente" );
		tabOSVinc.adicColuna( "Valor Total" );
		tabOSVinc.adicColuna( "Status" );
		tabOSVinc.adicColuna( "Tipo Vínculo" );
		tabOSVinc.setTamColuna( 80, 0 );
		tabOSVinc.setTamColuna( 90, 1 );
		tabOSVinc.setTamColuna( 80, 2 );
		tabOSVinc.setTamColuna( 250, 3 );
		tabOSVinc.setTamColuna( 100, 4 );
		tabOSVinc.setTamColuna( 100, 5 );
		tabOSVinc.setTamColuna( 100, 6 );
	}

  /**
   * Builds the item detail: Itens and Complemento tabs bound to lcDet, the product entry field
   * chosen by preference, item values, the totals column and the grid column widths. The widths
   * are set by position, so they must follow the column order the adicCampo calls produced,
   * including the optional reference, barcode and discount columns.
   */
  private void montaDetalhe() {

    // Detail area height in pixels.
    setAltDet( 100 );
    pinDet = new JPanelPad( 740, 100 );
    // Itens tab, bound to lcDet with the footer navigator.
    setPainel( pinItensDet, pnItensDet );
    adicTabDet( "Itens", pnItensDet );

    setListaCampos( lcDet );
    setNavegador( navRod );

    // Item number is the detail key.
    adicCampo( txtCodItOS, 7, 20, 30, 20, "CodItOS", "Ítem", ListaCampos.DB_PK, true );

    // Product entry mode: reference when USAREFPROD, else barcode when USABARRPROD, else plain
    // code. Only one visible entry field is created, and CodProd stays the FK column in all three
    // modes.
    if ( (Boolean) oPrefs[ PrefOS.USAREFPROD.ordinal() ] ) {
      // Usando referência no produto

      txtRefProd.setBuscaAdic( new DLBuscaProd( con, "REFPROD", lcProd2.getWhereAdic() ) );
      // Reference stored as a hidden column, then shown manually at x 40.
      adicCampoInvisivel( txtRefProd, "RefProd", "Referência", ListaCampos.DB_SI, true );

      adicCampoInvisivel( txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_FK, txtDescProd, false );

      adic( new JLabelPad( "Referência" ), 40, 0, 100, 20 );
      adic( txtRefProd, 40, 20, 100, 20 );

      // Treated as FK so its lookup lcProd2 runs on entry.
      txtRefProd.setFK( true );
      // Removes the listener added in the constructor, so typing in the reference no longer
      // reaches the lcDet.edit() call in keyPressed.
      txtRefProd.removeKeyListener( this );

      // Description width 154 instead of 244 leaves room for the lot field at x 300 when USALOTEOS
      // is on.
      adicDescFK( txtDescProd, 143, 20, ( (Boolean) oPrefs[ PrefOS.USALOTEOS.ordinal() ] ? 154 : 244 ), 20, "DescProd", "Descrição do Produto" );

    }
    else if ( (Boolean) oPrefs[ PrefOS.USABARRPROD.ordinal() ] ) {
      // Usando código de barras no produto

      txtCodBarras.setBuscaAdic( new DLBuscaProd( con, "CODBARPROD", lcProd3.getWhereAdic() ) );

      // Product code kept as the hidden FK; the visible entry is the barcode.
      adicCampoInvisivel( txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_FK, txtDescProd, false );
      adicCampoInvisivel( txtCodBarras, "CodBarProd", "Cód.Barras", ListaCampos.DB_SI, true );

      adic( new JLabelPad( "Cód.Barras" ), 40, 0, 100, 20 );
      adic( txtCodBarras, 40, 20, 100, 20 );

      // Barcode acts as FK so its lookup lcProd3 runs on entry.
      txtCodBarras.setFK( true );
      txtCodBarras.removeKeyListener( this );

      adicDescFK( txtDescProd, 143, 20, ( (Boolean) oPrefs[ PrefOS.USALOTEOS.ordinal() ] ? 154 : 244 ), 20, "DescProd", "Descrição do Produto" );

    }
    else {
      // Utilizando normalmente o código

      adicCampo( txtCodProd, 40, 20, 67, 20, "CodProd", "Cód.Prod.", ListaCampos.DB_FK, txtDescProd, true );

      // Search dialog limited by the same product filter as lcProd.
      txtCodProd.setBuscaAdic( new DLBuscaProd( con, "CODPROD", lcProd.getWhereAdic() ) );
      // With lots, 110 + 187 = 297 ends before the lot at 300; without, 110 + 277 = 387 ends
      // before the type at 391.
      adicDescFK( txtDescProd, 110, 20, ( (Boolean) oPrefs[ PrefOS.USALOTEOS.ordinal() ] ? 187 : 277 ), 20, "DescProd", "Descrição do Produto" );

    }

    // The quantity field gets a stock search over lcDet, lcAlmox and lcProd.
    txtQtdItOS.setBuscaAdic( new DLBuscaEstoq( lcDet, lcAlmox, lcProd, con, "qtditvenda" ) );

    // Warehouse comes from the product lookup, so it is not typed here.
    txtCodAlmoxItOS.setAtivo( false );

    // Lot field only when USALOTEOS is on; afterCarrega enables it only for lot-controlled
    // products.
    if ( (Boolean) oPrefs[ PrefOS.USALOTEOS.ordinal() ] ) {
      adicCampo( txtCodLote, 300, 20, 88, 20, "CodLote", "Lote", ListaCampos.DB_FK, txtDescLote, false );
    }

    // Product type shown but not bound, filled by the product lookups.
    adic( new JLabelPad( "Tipo" ), 391, 0, 30, 20 );
    adic( txtTipoProd, 391, 20, 30, 20 );

    // Quantity and price are required fields of the item.
    adicCampo( txtQtdItOS, 424, 20, 60, 20, "QtdItOS", "Qtd.", ListaCampos.DB_SI, true );
    adicCampo( txtPrecoItOS, 487, 20, 80, 20, "PrecoItOS", "Preço", ListaCampos.DB_SI, true );
    // Requester and executor are optional FKs with their names shown.
    adicCampo( txtCodReq, 570, 20, 80, 20, "CodReq", "Cód.Req.", ListaCampos.DB_FK, txtNomeRequerente, false );
    adicDescFK( txtNomeRequerente, 653, 20, 190, 20, "NomeAtend", "Requerente" );
    adicCampo( txtCodExec, 846, 20, 80, 20, "CodExec", "Cód.Exec.", ListaCampos.DB_FK, txtNomeExecutor, false );
    adicDescFK( txtNomeExecutor, 929, 20, 190, 20, "NomeAtend", "Executor Serviço" );

    // PERMDESCITEMOS decides whether the discount fields are visible. They stay bound either way,
    // so saved values round-trip.
    final boolean bPermiteDescItem = (Boolean) oPrefs[ PrefOS.PERMDESCITEMOS.ordinal() ];
    if ( bPermiteDescItem ) {
      adicCampo( txtPercDescItOS, 1122, 20, 47, 20, "PercDescItOS", "% desc.", ListaCampos.DB_SI, false );
      adicCampo( txtVlrDescItOS, 1172, 20, 70, 20, "VlrDescItOS", "Valor desc.", ListaCampos.DB_SI, false );
    }
    else {
      adicCampoInvisivel( txtPercDescItOS, "PercDescItOS", "% desc.", ListaCampos.DB_SI, false );
      adicCampoInvisivel( txtVlrDescItOS, "VlrDescItOS", "Valor desc.", ListaCampos.DB_SI, false );
    }
    // Gross value is saved hidden; calcVlrProd fills it.
    adicCampoInvisivel( txtVlrProdItOS, "VlrProdItOS", "Valor bruto", ListaCampos.DB_SI, false );

    // Net value slides left when discounts are hidden: x 1122 instead of 1245 (1172 + 70 + 3).
    final int iXVlrLiqItOS = bPermiteDescItem ? 1245 : 1122;
    adicCampo( txtVlrLiqItOS, iXVlrLiqItOS, 20, 80, 20, "VlrLiqItOS", "Valor item", ListaCampos.DB_SI, false );

    // Complementary description saved hidden with the item.
    adicCampoInvisivel( txtStrDescItOS, "StrDescItOS", "Descrição complementar", ListaCampos.DB_SI, false );

    // Complemento tab, still bound to lcDet.
    setPainel( pinComplDet, pnComplDet );
    adicTabDet( "Complemento", pnComplDet );

    setListaCampos( lcDet );
    setNavegador( navRod );

    // Warehouse of the item with its description.
    adicCampo( txtCodAlmoxItOS, 7, 20, 65, 20, "CodAlmox", "Cód.Almox.", ListaCampos.DB_FK, txtDescAlmoxItOS, false );
    adicDescFK( txtDescAlmoxItOS, 75, 20, 222, 20, "DescAlmox", "Descrição do Almoxarifado" );

    // Balance display only.
    adicDescFK( txtSldLiqProd, 300, 20, 88, 20, "SldLiqProd", "Saldo" );

    // Hours and complementary hours of the item.
    adicCampo( txtQtdHsItOS, 391, 20, 70, 20, "QtdHs", "Qtd.Horas", ListaCampos.DB_SI, false );
    adicCampo( txtQtdHsPintItOS, 464, 20, 90, 20, "QtdHsPint", "Qtd.Hs.Compl.", ListaCampos.DB_SI, false );

    // Observation bound as a free-size area.
    adicDBLiv( txaObsItOS, "ObsItOS", "Observação", false );

    // Hidden log key, item status and cancel flag columns.
    adicCampoInvisivel( txtCodEmpLG, "CodEmpLG", "Emp.log.", ListaCampos.DB_SI, false );
    adicCampoInvisivel( txtCodFilialLG, "CodFilialLG", "Filial log.", ListaCampos.DB_SI, false );
    adicCampoInvisivel( txtCodLog, "CodLog", "Cód.log.", ListaCampos.DB_SI, false );
    adicCampoInvisivel( txtStatusItOS, "StatusItOS", "Status", ListaCampos.DB_SI, false );
    adicCampoInvisivel( txtCancItOS, "CancItOS", "Cancelado", ListaCampos.DB_SI, false );

    // Totals column: products, services, product and service discounts, additional value and
    // general total.
    pinTot.adic( new JLabelPad( "Tot.Produtos" ), 7, 0, 90, 20 );
    pinTot.adic( txtVlrProdOS, 7, 18, 100, 20 );
    pinTot.adic( new JLabelPad( "Tot.Serviços" ), 7, 36, 90, 20 );
    pinTot.adic( txtVlrTotMaoObrOS, 7, 54, 100, 20 );
    pinTot.adic( new JLabelPad( "Tot.desc.Prod." ), 7, 72, 90, 20 );
    pinTot.adic( txtVlrDescProd, 7, 90, 100, 20 );
    pinTot.adic( new JLabelPad( "Tot.desc.Serv." ), 7, 108, 90, 20 );
    pinTot.adic( txtVlrDescServ, 7, 126, 100, 20 );
    pinTot.adic( new JLabelPad( "Total adicional" ), 7, 144, 90, 20 );
    pinTot.adic( txtVlrAdicOS, 7, 162, 100, 20 );
    pinTot.adic( new JLabelPad( "Total geral" ), 7, 180, 90, 20 );
    pinTot.adic( txtVlrLiqOS, 7, 198, 100, 20 );

    txtVlrProdOS.setAtivo( false );
    txtVlrTotMaoObrOS.setAtivo( false );
    txtVlrDescOS.setAtivo( false );
    txtVlrAdicOS.setAtivo( false );
    txtVlrAdicOS.setAtivo( false );
    txtVlrLiqOS.setAtivo( false );

    // Binds the item fields to VDITORDSERVICO.
    setListaCampos( true, "ITORDSERVICO", "VD" );

    // Items sorted by item number.
    lcDet.setOrdem( "CodItOS" );

    montaTab();
    tab.setAutoRol( true );

    // Column widths by position: iInd advances one per column, and optional columns count only
    // when their preference is on.
    int iInd = 0;
    tab.setTamColuna( 40, iInd++ ); // Codigo

    // Reference column counted only when USAREFPROD is on.
    if ( (Boolean) oPrefs[ PrefOS.USAREFPROD.ordinal() ] ) {
      // Usando referência
      tab.setTamColuna( 110, iInd++ ); // Referência
    }

    tab.setTamColuna( 80, iInd++ ); // Produto
    tab.setTamColuna( 300, iInd++ ); // Descrição

    // Barcode column counted only when USABARRPROD is on.
    if ( (Boolean) oPrefs[ PrefOS.USABARRPROD.ordinal() ] ) {
      tab.setTamColuna( 110, iInd++ ); // Cod.Barras
    }

    tab.setTamColuna( 80, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 190, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 190, iInd++ );

    // The two discount columns always exist, so they are either sized or hidden; either way iInd
    // advances by two and the later widths stay aligned.
    if ( bPermiteDescItem ) {
      tab.setTamColuna( 60, iInd++ ); // Desc.
      tab.setTamColuna( 70, iInd++ ); // Vlr do Desc.
    }
    else {
      tab.setColunaInvisivel( iInd++ ); // Desc.
      tab.setColunaInvisivel( iInd++ ); // Vlr do Desc.
    }

    tab.setTamColuna( 80, iInd++ );
    tab.setTamColuna( 80, iInd++ );
    tab.setTamColuna( 190, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 190, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 70, iInd++ );
    tab.setTamColuna( 250, iInd++ );
  }

  /**
   * Stores a three-part log key (empresa, filial, code) in the item's hidden log columns; a null
   * array leaves them unchanged.
   */
  @Override
  public void setLog( final String[] sValores ) {

    if ( sValores != null ) {

      txtCodEmpLG.setVlrString( sValores[ 0 ] );
      txtCodFilialLG.setVlrString( sValores[ 1 ] );
      txtCodLog.setVlrString( sValores[ 2 ] );
    }
  }

  /**
   * Writes a computed price into the item price field; ajustaPrecoOS also calls it with the base
   * price.
   */
  @Override
  public void setParansPreco( BigDecimal bdPreco ) {

    txtPrecoItOS.setVlrBigDecimal( bdPreco );
  }

  /**
   * Fields for the discount dialog, in positional order: description, price, discount value,
   * quantity.
   */
  @Override
  public Vector<JTextFieldPad> getParansDesconto() {

    final Vector<JTextFieldPad> param = new Vector<JTextFieldPad>();

    param.addElement( txtStrDescItOS );
    param.addElement( txtPrecoItOS );
    param.addElement( txtVlrDescItOS );
    param.addElement( txtQtdItOS );

    return param;
  }

  /**
   * Five strings describing the current item for approval: a fixed label, OS code, item, product
   * and gross value. validarPercItDesc passes them to aprovarDescontoSePermitido.
   */
  @Override
  public String[] getParansPass() {

    final String[] sRetorno = new String[ 5 ];

    sRetorno[ 0 ] = "Ord.Serviço";
    sRetorno[ 1 ] = txtCodOS.getVlrString().trim();
    sRetorno[ 2 ] = txtCodItOS.getVlrString().trim();
    sRetorno[ 3 ] = txtCodProd.getVlrString().trim();
    sRetorno[ 4 ] = txtVlrProdItOS.getVlrString().trim();

    return sRetorno;
  }

  /**
   * Traduz mensagens técnicas de erro do banco (chave duplicada, FK violada,
   * registro não encontrado) em um texto amigável para o usuário.
   */
  private String humanizaErroBanco( final Exception e ) {

    // A null exception or message becomes an empty string, which falls through to the generic
    // text.
    final String sMsgTec = ( e == null || e.getMessage() == null ) ? "" : e.getMessage();
    final String sMsgMin = sMsgTec.toLowerCase();

    String sAmigavel;

    // Matching works on lowercased text and the first group that matches wins, so a message
    // holding both a duplicate-key and a foreign-key phrase is reported as a duplicate.
    if ( sMsgMin.contains( "violation of primary" ) || sMsgMin.contains( "violation of unique" )
        || sMsgMin.contains( "duplicate key" ) || sMsgMin.contains( "chave primária" ) ) {
      sAmigavel = "⚠ Já existe um registro com esses dados! Verifique e tente novamente.";
    }
    else if ( sMsgMin.contains( "violation of foreign key" ) || sMsgMin.contains( "foreign key constraint" ) ) {
      sAmigavel = "⚠ Não é possível salvar: há um vínculo com outro dado que não existe ou precisa ser cadastrado antes.";
    }
    else if ( sMsgMin.contains( "no rows" ) || sMsgMin.contains( "not found" ) || sMsgMin.contains( "constraint violation" )
        || sMsgMin.contains( "registro não encontrado" ) ) {
      sAmigavel = "⚠ Dado não encontrado ou não pode ser alterado no momento. Atualize a tela e tente de novo.";
    }
    else {
      // Generic text for any other error, including an empty message.
      sAmigavel = "⚠ Não foi possível concluir a operação. Verifique se todos os campos foram preenchidos corretamente.\n"
          + "Se o problema persistir, entre em contato com o suporte.";
    }

    return sAmigavel;
  }

  /** Pega o código da class. de comissão do vendedor. */

  private int getClComiss( int iCodVend ) {

    int iRet = 0;
    try {

      // Commission class of the given commissioner, looked up under the client table's master
      // filial.
      final PreparedStatement ps = con.prepareStatement( "SELECT CODCLCOMIS FROM VDVENDEDOR WHERE CODEMP=? AND CODFILIAL=? AND CODVEND=?" );
      ps.setInt( 1, Aplicativo.iCodEmp );
      ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
      ps.setInt( 3, iCodVend );

      final ResultSet rs = ps.executeQuery();

      // Returns 0 when the commissioner is not found; beforePost stores that 0 in txtCodClComiss.
      if ( rs.next() ) {
        iRet = rs.getInt( "CODCLCOMIS" );
      }
      else {
        if ( !con.getAutoCommit() ) {
          con.commit();
        }
      }
    } catch ( SQLException err ) {
      Funcoes.mensagemErro( this, "Erro ao buscar a Class. da comissão." + humanizaErroBanco( err ), true, con, err );
      err.printStackTrace();
    }

    return iRet;
  }

  /** Pega o codigo de cliente nas preferencias. */

  private int getCodCli() {

    int iRet = 0;
    try {

      // Default client from SGPREFERE4 for the session filial; 0 when no row. iniOS puts it in a
      // new OS.
      final PreparedStatement ps = con.prepareStatement( "SELECT CODCLI FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?" );
      ps.setInt( 1, Aplicativo.iCodEmp );
      ps.setInt( 2, Aplicativo.iCodFilial );

      final ResultSet rs = ps.executeQuery();

      if ( rs.next() ) {
        iRet = rs.getInt( "CODCLI" );
      }

      rs.close();
      ps.close();

      if ( !con.getAutoCommit() ) {
        con.commit();
      }
    } catch ( SQLException err ) {
      Funcoes.mensagemErro( this, "Erro ao buscar o código do Cliente.\n" + "Provavelmente não foram gravadas corretamente as Preferências!\n" + humanizaErroBanco( err ), true, con, err );
      err.printStackTrace();
    }

    return iRet;
  }

  /** Pega o codigo do tipo de cliente baseado no código de cliente. */

  private int getCodTipoCli() {

    int iRet = 0;
    try {

      // Type of the client in txtCodCli; 0 when not found. iniOS and each client load call it.
      final PreparedStatement ps = con.prepareStatement( "SELECT CODTIPOCLI FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?" );

      ps.setInt( 1, Aplicativo.iCodEmp );
      ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
      ps.setInt( 3, txtCodCli.getVlrInteger().intValue() );

      final ResultSet rs = ps.executeQuery();

      if ( rs.next() ) {
        iRet = rs.getInt( "CODTIPOCLI" );
      }

      rs.close();
      ps.close();

      if ( !con.getAutoCommit() ) {
        con.commit();
      }
    } catch ( SQLException err ) {
      Funcoes.mensagemErro( this, "Erro ao buscar o código do Tipo de cliente.\n" + humanizaErroBanco( err ), true, con, err );
      err.printStackTrace();
    }

    return iRet;
  }

  /**
   * Fills the lot with the one getLote proposes for the current product, honouring CONTESTOQ, then
   * loads that lot's expiry and balance.
   */
  private void getLote() {

    txtCodLote.setVlrString( getLote( txtCodProd.getVlrInteger().intValue(), ( (Boolean) oPrefs[ PrefOS.CONTESTOQ.ordinal() ] ).booleanValue() ) );
    lcLote.carregaDados();
  }

  /**
   * Fifteen ints in fixed positions: product; client with empresa and filial; plan with empresa
   * and filial; movement type from CODTIPOMOV2 with empresa and filial; session empresa and
   * filial; OS with empresa and filial. They are read by index, so the order must not change.
   */
  @Override
  public int[] getParansPreco() {

    // Parâmetros para o preço

    final int[] iRetorno = new int[ 15 ];

    iRetorno[ 0 ] = txtCodProd.getVlrInteger().intValue();
    iRetorno[ 1 ] = txtCodCli.getVlrInteger().intValue();
    iRetorno[ 2 ] = Aplicativo.iCodEmp;
    iRetorno[ 3 ] = ListaCampos.getMasterFilial( "VDCLIENTE" );
    iRetorno[ 4 ] = txtCodPlanoPag.getVlrInteger().intValue();
    iRetorno[ 5 ] = Aplicativo.iCodEmp;
    iRetorno[ 6 ] = ListaCampos.getMasterFilial( "FNPLANOPAG" );
    iRetorno[ 7 ] = (Integer) oPrefs[ PrefOS.CODTIPOMOV2.ordinal() ];
    iRetorno[ 8 ] = Aplicativo.iCodEmp;
    iRetorno[ 9 ] = ListaCampos.getMasterFilial( "EQTIPOMOV" );
    iRetorno[ 10 ] = Aplicativo.iCodEmp;
    iRetorno[ 11 ] = Aplicativo.iCodFilial;
    iRetorno[ 12 ] = txtCodOS.getVlrInteger().intValue();
    iRetorno[ 13 ] = Aplicativo.iCodEmp;
    iRetorno[ 14 ] = ListaCampos.getMasterFilial( "VDORDSERVICO" );

    return iRetorno;
  }

	/**
	 * Default plan from SGPREFERE4 for the session filial; 0 when the row is absent or on error
	 * after a message.
	 */
	private int getPlanoPag() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		int iRet = 0;
		try {
			sSQL = "SELECT CODPLANOPAG FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if ( rs.next() )
				iRet = rs.getInt( "CODPLANOPAG" );
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o Plano de pagamento." + "\nProvavelmente n\u00e3o foram gravadas corretamente as Prefer\u00eancias!\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}
		return iRet;
	}

	/**
	 * Delivery days from SGPREFERE1 for the session filial; iniOS puts them in txtPrazoEntOS, 0
	 * without a row.
	 */
	private int getPrazo() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		int iRet = 0;
		try {
			sSQL = "SELECT PRAZO FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if ( rs.next() )
				iRet = rs.getInt( "Prazo" );
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o prazo." + "\nProvavelmente n\u00e3o foram gravadas corretamente as Prefer\u00eancias!\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}
		return iRet;
	}

	/**
	 * Delivery date as today plus DIASVENCORC days, so 10 days gives the date ten days ahead.
	 * Returns null when no preference row exists, which leaves the date blank in iniOS.
	 */
	private Date getVencimento() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		Date dtRet = null;
		GregorianCalendar clVenc = null;
		try {
			sSQL = "SELECT DIASVENCORC FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				clVenc = new GregorianCalendar();
				clVenc.add( Calendar.DATE, rs.getInt( "DIASVENCORC" ) );
				dtRet = clVenc.getTime();
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar a data de vencimento.\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}
		return dtRet;
	}

	/**
	 * Commissioner of the current client; when the client has no row, the commissioner tied to the
	 * logged user's attendant record; 0 when neither exists.
	 */
	private int getVendedor() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		int iRet = 0;
		try {
			sSQL = "SELECT CODVEND FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, txtCodCli.getVlrInteger() );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				iRet = rs.getInt( "CODVEND" );
				return iRet;
			}
			// Sem comissionado no cliente: usa o do atendente do usuário
			sSQL = "SELECT CODVEND FROM ATATENDENTE WHERE IDUSU=? AND CODEMPUS=? AND CODFILIALUS=?";
			ps = con.prepareStatement( sSQL );
			ps.setString( 1, Aplicativo.strUsuario );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, Aplicativo.iCodFilialPad );
			rs = ps.executeQuery();
			if ( rs.next() )
				iRet = rs.getInt( "CODVEND" );
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o Comissionado." + "\nO Usu\u00e1rio '" + Aplicativo.strUsuario + "' \u00e9 um Comissionado?\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}
		return iRet;
	}

	/**
	 * Percent wins over value: gross 200.00 with 10% gives a value of 20.00, rounded to
	 * casasDecFin places. With no percent and value 0 the percent is cleared. With no percent and
	 * a typed value nothing changes, so the typed value is kept.
	 */
	private void calcDescIt() {
		if (txtPercDescItOS.floatValue()>0) {
			txtVlrDescItOS.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( ( txtVlrProdItOS.floatValue() * txtPercDescItOS.floatValue() / 100 ), casasDecFin ) ) );
			bdVlrDescItAnt = txtVlrDescItOS.getVlrBigDecimal();
		}
		else if (txtVlrDescItOS.floatValue()==0) {
			txtPercDescItOS.setVlrString( "" );
			bdVlrDescItAnt = txtVlrDescItOS.getVlrBigDecimal();
		}
	}

	/**
	 * Net value from gross and discount through calcVlrTotalProd; call it after calcVlrProd so
	 * gross is current.
	 */
	private void calcTot() {
		txtVlrLiqItOS.setVlrBigDecimal( calcVlrTotalProd( txtVlrProdItOS.getVlrBigDecimal(), txtVlrDescItOS.getVlrBigDecimal() ) ); 
	}

	/**
	 * Gross value from price and quantity through calcVlrProd.
	 */
	private void calcVlrProd() {
		txtVlrProdItOS.setVlrBigDecimal( calcVlrProd( txtPrecoItOS.getVlrBigDecimal(), txtQtdItOS.getVlrBigDecimal() ) );
	}
	/**
	 * Profit check on product, warehouse and price.
	 */
	private boolean testaLucro() {
		return super.testaLucro( new Object[] { txtCodProd.getVlrInteger(), txtCodAlmoxItOS.getVlrInteger(), txtPrecoItOS.getVlrBigDecimal() } );		
	}
	/**
	 * True only when the lot exists for the product and has a positive balance. A zero or negative
	 * balance shows "LOTE SEM SALDO!"; a missing lot returns false without a message.
	 */
	private boolean testaCodLote() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean bValido = false;
		String sSQL = "SELECT SLDLIQLOTE FROM EQLOTE WHERE CODLOTE=? AND CODPROD=? AND CODEMP=? AND CODFILIAL=?";
		try {
			ps = con.prepareStatement( sSQL );
			ps.setString( 1, txtCodLote.getVlrString().trim() );
			ps.setInt( 2, txtCodProd.getVlrInteger() );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "EQLOTE" ) );
			rs = ps.executeQuery();
			if (rs.next()) {
				if ( rs.getFloat( 1 ) > 0 ) {
					bValido = true;
				}
				else {
					Funcoes.mensagemInforma( this, "LOTE SEM SALDO!" );
				}
			}
			rs.close();
			ps.close();
			if ( ! con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao consultar a tabela EQLOTE!\n" + humanizaErroBanco( err ), true, con, err );
		}
		return bValido;		
	}
	
	/**
	 * Clears both discount fields and recomputes before opening the discount dialog, then
	 * recomputes again so the item totals reflect what the dialog set.
	 */
	private void mostraTelaDescont() {

		// Só em inserção (2) ou edição (1) do item
		if ( lcDet.getStatus() == ListaCampos.LCS_INSERT || lcDet.getStatus() == ListaCampos.LCS_EDIT ) {
			txtPercDescItOS.setVlrString( "" );
			txtVlrDescItOS.setVlrString( "" );
			calcVlrProd();
			calcTot();
			mostraTelaDesconto();
			calcVlrProd();
			calcTot();
			txtVlrDescItOS.requestFocus( true );			
		}
	}
	
	/**
	 * Sets the OS status label and locks editing for final states. It first enables header and
	 * item fields and item navigation; OC, OF, CA, NA and SS then lock them again, while "*", OA,
	 * GA and unknown codes stay editable.
	 */
	private void carregaStatusOS() {
	  
	  // bloqueioOS and bloqueioItOS pass their flag straight to setAtivo, so true here enables the
	  // fields.
	  bloqueioOS(true);
	  bloqueioItOS(true);
	  
	  //Libera os botões de navegação; os status finais voltam a bloqueá-los abaixo...
	  
	  navRod.btNovo.setEnabled(true);
    navRod.btEditar.setEnabled(true);
	  navRod.btSalvar.setEnabled(true);
	  navRod.btExcluir.setEnabled(true);
	  
      if(("*".equals(txtStatusOS.getVlrString())) || ("OA".equals(txtStatusOS.getVlrString()))){
        lbStatusOS.setText(" ABERTA    ");
        lbStatusOS.setBackground(Color.ORANGE);
        lbStatusOS.setVisible(true);
      }else if("OC".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText(" COMPLETA  ");
        lbStatusOS.setBackground(Color.BLUE);
        lbStatusOS.setVisible(true);
        bloqueioOS(false);
        bloqueioItOS(false);
       	navRod.btNovo.setEnabled(false);
      	navRod.btEditar.setEnabled(false);
      	navRod.btSalvar.setEnabled(false);
      	navRod.btExcluir.setEnabled(false);
      }else if("OF".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText(" FECHADA  ");
        lbStatusOS.setBackground(Color.GREEN);
        lbStatusOS.setVisible(true);
        bloqueioOS(false);
        bloqueioItOS(false);
       	navRod.btNovo.setEnabled(false);
      	navRod.btEditar.setEnabled(false);
      	navRod.btSalvar.setEnabled(false);
      	navRod.btExcluir.setEnabled(false);
      }else if("CA".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText(" CANCELADA ");
        lbStatusOS.setBackground(Color.RED);
        lbStatusOS.setVisible(true);
        bloqueioOS(false);
        bloqueioItOS(false);
       	navRod.btNovo.setEnabled(false);
      	navRod.btEditar.setEnabled(false);
      	navRod.btSalvar.setEnabled(false);
      	navRod.btExcluir.setEnabled(false);
      }else if("GA".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText(" GARANTIA");
        lbStatusOS.setBackground(new Color(139,69,19));
        lbStatusOS.setVisible(true);
      }else if("NA".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText(" NÃO AUTORIZ.");
        lbStatusOS.setBackground(new Color(139,69,19));
        lbStatusOS.setVisible(true);
        bloqueioOS(false);
        bloqueioItOS(false);
       	navRod.btNovo.setEnabled(false);
      	navRod.btEditar.setEnabled(false);
      	navRod.btSalvar.setEnabled(false);
      	navRod.btExcluir.setEnabled(false);
      }else if("SS".equals(txtStatusOS.getVlrString())){
        lbStatusOS.setText("SEM SOLUÇÃO");
        lbStatusOS.setBackground(Color.RED);
        lbStatusOS.setVisible(true);
        bloqueioOS(false);
        bloqueioItOS(false);
       	navRod.btNovo.setEnabled(false);
      	navRod.btEditar.setEnabled(false);
      	navRod.btSalvar.setEnabled(false);
      	navRod.btExcluir.setEnabled(false);
      }else{
        lbStatusOS.setText(" ABERTA    ");
        lbStatusOS.setBackground(Color.ORANGE);
        lbStatusOS.setVisible(true);
      } 
	}
	
	/**
	 * Item label: ABERTO for "*" or OA, COMPLETA for OC, CANCELADO when CANCITOS is S or status is
	 * CA. OC is tested before the cancel flag, so an OC item flagged S shows COMPLETA.
	 */
	private void carregaStatusIt() {
	  
	  if(("*".equals(txtStatusItOS.getVlrString())) || ("OA".equals(txtStatusItOS.getVlrString()))){
	        lbStatusIt.setText("ABERTO");
	        lbStatusIt.setBackground(Color.ORANGE);
	        lbStatusIt.setVisible(true);
	      }else if("OC".equals(txtStatusItOS.getVlrString())){
	        lbStatusIt.setText("COMPLETA");
	        lbStatusIt.setBackground(Color.BLUE);
	        lbStatusIt.setVisible(true);
	      }else if("S".equals(txtCancItOS.getVlrString())){
	        lbStatusIt.setText("CANCELADO");
	        lbStatusIt.setBackground(Color.RED);
	        lbStatusIt.setVisible(true);
	      }else if("CA".equals(txtStatusItOS.getVlrString())){
	        lbStatusIt.setText("CANCELADO");
	        lbStatusIt.setBackground(Color.RED);
	        lbStatusIt.setVisible(true);
	      }else{
	        lbStatusIt.setText("ABERTO");
	        lbStatusIt.setBackground(Color.ORANGE);
	        lbStatusIt.setVisible(true);
	      }
	}
	
	public void statusFin(){
		  if (txtStatusFin.getVlrString().trim().equals("P")){
			  lbStatusFin.setText(" PAGO");
			  lbStatusFin.setBackground(Color.GREEN);
			  lbStatusFin.setVisible(true);
		  } else if (txtStatusFin.getVlrString().trim().equals("I")) {
			  lbStatusFin.setText(" PAGO PARCIAL");
			  lbStatusFin.setBackground(Color.BLUE);
			  lbStatusFin.setVisible(true);
		  } else if (txtStatusFin.getVlrString().trim().equals("F")) {
			  lbStatusFin.setText(" FATURADO");
			  lbStatusFin.setBackground(Color.GREEN);
			  lbStatusFin.setVisible(true);
  		  } else if (txtStatusFin.getVlrString().trim().equals("R")) {
			  lbStatusFin.setText(" FAT.PARCIAL");
			  lbStatusFin.setBackground(Color.ORANGE);
			  lbStatusFin.setVisible(true);
  		  } else if (txtStatusFin.getVlrString().trim().equals("B")) {
			  lbStatusFin.setText(" A FATURAR");
			  lbStatusFin.setBackground(Color.BLUE);
			  lbStatusFin.setVisible(true);
  		  } else if (txtStatusFin.getVlrString().trim().equals("C")) {
			  lbStatusFin.setText(" EM CARTEIRA");
			  lbStatusFin.setBackground(Color.BLUE);
			  lbStatusFin.setVisible(true);
  		  } else if (txtStatusFin.getVlrString().trim().equals("N")) {
			  lbStatusFin.setText(" CANCELADA");
			  lbStatusFin.setBackground(Color.RED);
			  lbStatusFin.setVisible(true);
  		  }  else if (txtStatusFin.getVlrString().trim().equals("G")) {
			  lbStatusFin.setText(" GARANTIA");
			  lbStatusFin.setBackground(new Color( 139,69,19));
			  lbStatusFin.setVisible(true);
	  	  }  else if (txtStatusFin.getVlrString().trim().equals("E")) {
			  lbStatusFin.setText(" PREJUÍZO");
			  lbStatusFin.setBackground(Color.RED);
			  lbStatusFin.setVisible(true);
	  	  }  else if (txtStatusFin.getVlrString().trim().equals("D")) {
			  lbStatusFin.setText(" ARQUIVO");
			  lbStatusFin.setBackground(new Color( 139,69,19));
			  lbStatusFin.setVisible(true);
		  } else if (txtStatusFin.getVlrString() != null
				  && !txtStatusFin.getVlrString().trim().equals("")
				  && !txtStatusFin.getVlrString().trim().equals("A")) {
			  lbStatusFin.setText(" EM ABERTO");
			  lbStatusFin.setBackground(Color.BLUE);
			  lbStatusFin.setVisible(true);
		  } else {
			  lbStatusFin.setText(" EM ABERTO");
			  lbStatusFin.setBackground(Color.BLUE);
			  lbStatusFin.setVisible(true);
		  }
	}
	
	/**
	 * Fills the Vendas tab with each sale item linked to this OS through VDVENDAOS, one grid row
	 * per link. The NFC-e and NF-e handlers use the resulting row count to refuse a second
	 * invoice.
	 */
	private void carregaVendas() {

		tabVendas.limpa();
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sSQL = new StringBuilder();
		try {
			sSQL.append("SELECT V.CODVENDA, V.DOCVENDA, V.SERIE, V.CODCLI, V.DTEMITVENDA, V.DTSAIDAVENDA, V.CODPLANOPAG, C.RAZCLI, ");
			sSQL.append("C.RAZCLI, ");
			sSQL.append("IT.CODITVENDA, IT.QTDITVENDA, IT.PRECOITVENDA, IT.VLRLIQITVENDA, ");
			sSQL.append("P.DESCPLANOPAG ");
			sSQL.append("FROM VDVENDAOS VO ");
			// Inner joins drop links whose sale, client or plan row is missing. The item join is
			// LEFT, so a link without an item still shows, with 0 in the integer item column and
			// null in the value columns.
			sSQL.append("INNER JOIN VDVENDA V ON V.CODVENDA = VO.CODVENDA AND V.TIPOVENDA = VO.TIPOVENDA AND V.CODFILIAL = VO.CODFILIAL AND V.CODEMP = VO.CODEMP ");
			sSQL.append("INNER JOIN VDCLIENTE C ON C.CODCLI = V.CODCLI AND C.CODFILIAL = V.CODFILIALCL AND C.CODEMP = V.CODEMPCL ");
			sSQL.append("INNER JOIN FNPLANOPAG P ON P.CODPLANOPAG = V.CODPLANOPAG AND P.CODFILIAL = V.CODFILIALPG AND P.CODEMP = V.CODEMPPG ");
     	 	sSQL.append("LEFT JOIN VDITVENDA IT ON IT.CODITVENDA = VO.CODITVENDA AND IT.CODVENDA = VO.CODVENDA AND IT.TIPOVENDA = VO.TIPOVENDA AND IT.CODFILIAL = VO.CODFILIAL AND IT.CODEMP = VO.CODEMP ");
			sSQL.append("WHERE VO.CODOS = ? AND VO.CODFILIALOS = ? AND VO.CODEMPOS = ? ");
			sSQL.append("ORDER BY VO.CODVENDA, VO.CODITVENDA");
			
			
			ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, txtCodOS.getVlrInteger());
			// Filial of the header list, not the master filial lookup used elsewhere.
			ps.setInt(2, lcCampos.getCodFilial());
			ps.setInt(3, Aplicativo.iCodEmp);

			rs = ps.executeQuery();
			// row tracks adicLinha so each setValor writes into the row just added.
			int row = 0;
			while (rs.next()) {

				tabVendas.adicLinha();
				tabVendas.setValor(rs.getInt("CODVENDA"), row, OSVenda.CODVENDA.ordinal());
				tabVendas.setValor(rs.getString("DOCVENDA"), row, OSVenda.DOCVENDA.ordinal());
				tabVendas.setValor(rs.getString("SERIE"), row, OSVenda.SERIE.ordinal());
				tabVendas.setValor(rs.getInt("CODCLI"), row, OSVenda.CODCLI.ordinal());
				tabVendas.setValor(rs.getString("RAZCLI"), row, OSVenda.RAZCLI.ordinal());
				tabVendas.setValor(Funcoes.sqlDateToDate(rs.getDate("dtemitvenda")), row, OSVenda.DTEMISSAO.ordinal());
				tabVendas.setValor(Funcoes.sqlDateToDate(rs.getDate("dtsaidavenda")), row, OSVenda.DTSAIDA.ordinal());
				tabVendas.setValor(rs.getInt("CODPLANOPAG"), row, OSVenda.CODPLANOPAG.ordinal());
				tabVendas.setValor(rs.getString("DESCPLANOPAG"), row, OSVenda.DESCPLANOPAG.ordinal());
				tabVendas.setValor(rs.getInt("CODITVENDA"), row, OSVenda.CODITVENDA.ordinal());
				tabVendas.setValor(rs.getBigDecimal("QTDITVENDA"), row, OSVenda.QTDITVENDA.ordinal());
				tabVendas.setValor(rs.getBigDecimal("PRECOITVENDA"), row, OSVenda.PRECOITVENDA.ordinal());
				tabVendas.setValor(rs.getBigDecimal("VLRLIQITVENDA"), row, OSVenda.VLRLIQITVENDA.ordinal());
				row++;
			}
			rs.close();
			ps.close();
			if (! con.getAutoCommit())
				con.commit();
		} catch (SQLException err) {
			Funcoes.mensagemErro(this, "Erro ao consultar Vendas!\n" + humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		}
	}

	/**
	 * Lists OS linked to this one in VDORDSERVICOOS (garantiaOS writes these), joined to the
	 * linked OS and its client.
	 */
	private void carregaOSVinc() {
		tabOSVinc.limpa();
		try {
			StringBuilder sSQL = new StringBuilder();
			sSQL.append("SELECT VO.CODOSVINC, O.DTOS, O.CODCLI, C.RAZCLI, O.VLRLIQOS, O.STATUSOS, VO.TIPOVINC ");
			sSQL.append("FROM VDORDSERVICOOS VO ");
			sSQL.append("INNER JOIN VDORDSERVICO O ON O.CODOS = VO.CODOSVINC AND O.CODFILIAL = VO.CODFILIALOS AND O.CODEMP = VO.CODEMPOS ");
			sSQL.append("INNER JOIN VDCLIENTE C ON C.CODCLI = O.CODCLI AND C.CODFILIAL = O.CODFILIALCL AND C.CODEMP = O.CODEMPCL ");
			sSQL.append("WHERE VO.CODOS = ? AND VO.CODFILIAL = ? AND VO.CODEMP = ? ");
			sSQL.append("ORDER BY VO.CODOSVINC");
			PreparedStatement ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, txtCodOS.getVlrInteger());
			ps.setInt(2, lcCampos.getCodFilial());
			ps.setInt(3, Aplicativo.iCodEmp);

			ResultSet rs = ps.executeQuery();
			int row = 0;
			while (rs.next()) {
				tabOSVinc.adicLinha();
				tabOSVinc.setValor(rs.getInt("CODOSVINC"), row, 0);
				tabOSVinc.setValor(Funcoes.sqlDateToDate(rs.getDate("DTOS")),
						row, 1);
				tabOSVinc.setValor(rs.getInt("CODCLI"), row, 2);
				tabOSVinc.setValor(rs.getString("RAZCLI"), row, 3);
				tabOSVinc.setValor(rs.getBigDecimal("VLRLIQOS"), row, 4);
				// Only OF, OA and CA are translated; other codes such as GA show as stored.
				String status = rs.getString("STATUSOS");
				if ("OF".equals(status)) {
					status = "FECHADA";
				} else if ("OA".equals(status)) {
					status = "ABERTA";
				} else if ("CA".equals(status)) {
					status = "CANCELADA";
				}
				tabOSVinc.setValor(status, row, 5);
				// TIPOVINC G shows GARANTIA and anything else OUTRO; the value is trimmed, so the
				// column must not be null.
				tabOSVinc.setValor(
						"G".equals(rs.getString("TIPOVINC").trim()) ? "GARANTIA"
								: "OUTRO", row, 6);
				++row;
			}
			rs.close();
			ps.close();

			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException err) {
			Funcoes.mensagemErro(this, "Erro ao consultar OS Vinculadas!\n"
					+ humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		}
	}

	/**
	 * Status history of the OS, newest first by date then time, with nulls shown as empty strings.
	 */
	private void carregaTabStatus() {
		tabStatus.limpa();
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT OS.CODSTATUS, SO.DESCSTATUS, OS.DATASTATUS, OS.HORASTATUS, OS.OBSSTATUS, ");
			sql.append("OS.IDUSUINS, OS.IDUSUALT ");
			sql.append("FROM VDOSSTATUS OS ");
			sql.append("INNER JOIN VDSTATUSOS SO ON SO.CODEMP=OS.CODEMPST ");
			sql.append("AND SO.CODFILIAL=OS.CODFILIALST AND SO.CODSTATUS=OS.CODSTATUS ");
			sql.append("WHERE OS.CODEMP=? ");
			sql.append("AND OS.CODFILIAL=? ");
			sql.append("AND OS.CODOS=? ");
			sql.append("ORDER BY OS.DATASTATUS DESC, OS.HORASTATUS DESC ");

			PreparedStatement ps = con.prepareStatement(sql.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, lcCampos.getCodFilial());
			ps.setInt(3, txtCodOS.getVlrInteger());
			ResultSet rs = ps.executeQuery();
			int row = 0;
			while (rs.next()) {
				tabStatus.adicLinha();
				// Column 0 keeps CODSTATUS as an Integer for the edit and delete handlers.
				tabStatus.setValor(rs.getInt("CODSTATUS"), row, 0);
				tabStatus.setValor(rs.getString("DESCSTATUS"), row, 1);
				tabStatus.setValor(
						rs.getString("DATASTATUS") == null ? "" : Funcoes
								.sqlDateToStrDate(rs.getDate("DATASTATUS")),
						row, 2);
				tabStatus
						.setValor(
								rs.getString("HORASTATUS") == null ? "" : rs
										.getString("HORASTATUS"), row, 3);
				tabStatus
						.setValor(
								rs.getString("OBSSTATUS") == null ? "" : rs
										.getString("OBSSTATUS"), row, 4);
				tabStatus.setValor(
						rs.getString("IDUSUINS") == null ? "" : rs
								.getString("IDUSUINS"), row, 5);
				tabStatus.setValor(
						rs.getString("IDUSUALT") == null ? "" : rs
								.getString("IDUSUALT"), row, 6);
				++row;
			}
			rs.close();
			ps.close();

			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException err) {
			Funcoes.mensagemErro(this, "Erro ao consultar Outros Status!\n"
					+ humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao consultar Outros Status!\n"
					+ humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		}
	}

	/**
	 * Reads HABILITAFORMPAGOS from the database on each call instead of the cached oPrefs slot;
	 * any failure counts as off.
	 */
	private boolean habilitaFormPagOS() {
		try {
			PreparedStatement ps = con
					.prepareStatement("SELECT HABILITAFORMPAGOS FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE4"));
			ResultSet rs = ps.executeQuery();
			boolean bRetorno = rs.next()
					&& ("S".equals(rs.getString("HABILITAFORMPAGOS")));
			rs.close();
			ps.close();
			return bRetorno;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads USATEFCAPPTA from the database on each call; any failure counts as off. The result is
	 * passed to DLFechaOSFormaPag.
	 */
	private boolean usaTefCappta() {
		try {
			PreparedStatement ps = con
					.prepareStatement("SELECT USATEFCAPPTA FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE4"));
			ResultSet rs = ps.executeQuery();
			boolean bRetorno = rs.next()
					&& ("S".equals(rs.getString("USATEFCAPPTA")));
			rs.close();
			ps.close();
			return bRetorno;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Close path used when payment forms are enabled. It checks items, status, services and
	 * equipment, lets DLFechaOSFormaPag choose plan, discounts, TEF-only payment and CPF/CNPJ,
	 * saves those on the header, closes the OS and stores the CPF/CNPJ. Cancelling the dialog
	 * leaves the OS untouched.
	 */
	private void fechaOSComFormaPag() {
		// tab is the item grid, so an OS without rows cannot be closed.
		if (tab.getRowCount() <= 0) {
			Funcoes.mensagemErro(this,
					"N\u00e3o ha nenhum \u00EDtem na OS!\nOS não será fechada!");
			return;
		}

		if (txtStatusOS.getVlrString().trim().equals("OF")) {
			Funcoes.mensagemErro(this,
					"Ordem de Servi\u00e7o j\u00e1 foi fechada anteriormente!");
			return;
		}

		// With BLOQOSSEMSERV on, at least one service item is required.
		if ((Boolean) oPrefs[PrefOS.BLOQOSSEMSERV.ordinal()]
				&& !existeServico(con, txtCodOS.getVlrInteger())) {
			Funcoes.mensagemErro(this,
					"N\u00e3o ha nenhum \u00EDtem de Servi\u00E7o na OS!\nOS não será fechada!");
			return;
		}

		if (bloqueiaPorFaltaEquip()) {
			Funcoes.mensagemErro(this, msgEquipObrigatorioOS());
			return;
		}

		DLFechaOSFormaPag dlFp = new DLFechaOSFormaPag(this,
				txtCodOS.getVlrInteger(), txtVlrLiqOS.getVlrBigDecimal(),
				txtCodCli.getVlrInteger(), usaTefCappta(),
				txtCodPlanoPag.getVlrInteger(), txtVlrProdOS.getVlrBigDecimal(),
				txtVlrTotMaoObrOS.getVlrBigDecimal(),
				txtPercDescProd.getVlrBigDecimal(),
				txtVlrDescProd.getVlrBigDecimal(),
				txtPercDescServ.getVlrBigDecimal(),
				txtVlrDescServ.getVlrBigDecimal());
		dlFp.setConexao(con);
		dlFp.setVisible(true);

		if (!dlFp.OK) {
			dlFp.dispose();
			return;
		}

		// Every result is read before dispose, so nothing below depends on the closed dialog.
		Integer iCodPlanoEscolhido = dlFp.getCodPlanoPagEscolhido();
		BigDecimal bPercDescProdNovo = dlFp.getPercDescProdEscolhido();
		BigDecimal bVlrDescProdNovo = dlFp.getVlrDescProdEscolhido();
		BigDecimal bPercDescServNovo = dlFp.getPercDescServEscolhido();
		BigDecimal bVlrDescServNovo = dlFp.getVlrDescServEscolhido();
		boolean bPagamentoTef = dlFp.isPagamentoSomenteTef();
		String sCpfCnpjEscolhido = dlFp.getCpfCnpjEscolhido();
		dlFp.dispose();

		// The header is edited and posted first, so the chosen plan and discounts are saved before
		// fecharOS changes the status.
		lcCampos.edit();
		// A null or non-positive plan keeps the current plan.
		if (iCodPlanoEscolhido != null && iCodPlanoEscolhido > 0) {
			txtCodPlanoPag.setVlrInteger(iCodPlanoEscolhido);
		}
		txtPercDescProd.setVlrBigDecimal(bPercDescProdNovo);
		txtVlrDescProd.setVlrBigDecimal(bVlrDescProdNovo);
		txtPercDescServ.setVlrBigDecimal(bPercDescServNovo);
		txtVlrDescServ.setVlrBigDecimal(bVlrDescServNovo);
		lcCampos.post();

		// fecharOS refuses when oldStatusOS is already OF, so the status is captured after the
		// post and just before closing.
		oldStatusOS = txtStatusOS.getVlrString().trim();
		// A TEF-only payment closes the OS as paid.
		fecharOS(bPagamentoTef);
		// CPF/CNPJ is saved after closing; the reload then shows the new status.
		salvarCpfCnpjNFCe(sCpfCnpjEscolhido);
		lcCampos.carregaDados(false);
	}

	/**
	 * Blank or null input is ignored; otherwise the trimmed value is written to CPFCNPJNFCE of the
	 * current OS.
	 */
	private void salvarCpfCnpjNFCe(final String sCpfCnpj) {
		if (sCpfCnpj == null || sCpfCnpj.trim().length() == 0) {
			return;
		}

		try {
			final String sSQL = "UPDATE VDORDSERVICO SET CPFCNPJNFCE=? WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
			final PreparedStatement ps = con.prepareStatement(sSQL);
			ps.setString(1, sCpfCnpj.trim());
			ps.setInt(2, Aplicativo.iCodEmp);
			ps.setInt(3, ListaCampos.getMasterFilial("VDORDSERVICO"));
			ps.setInt(4, txtCodOS.getVlrInteger());
			ps.execute();
			if (!con.getAutoCommit()) {
				con.commit();
			}
			ps.close();
		} catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao gravar CPF/CNPJ da OS!\n"
					+ humanizaErroBanco(err), true, con, err);
		}
	}

	/**
	 * Lets the user pick a new situation in DLAlterarSituacaoOS and, after confirmation,
	 * dispatches to the matching action. Codes 0 to 9 index sLabels and "A" means partial payment.
	 * Each action runs its own permission and state checks; the header is reloaded at the end.
	 */
	private void alterarSituacaoOS() {
		// Only a saved, selected OS can change situation.
		if (txtCodOS.getVlrInteger() == null
				|| txtCodOS.getVlrInteger() == 0
				|| lcCampos.getStatus() != ListaCampos.LCS_SELECT) {
			Funcoes.mensagemInforma(this,
					"Selecione uma Ordem de Servi\u00e7o cadastrada antes!");
			return;
		}

		DLAlterarSituacaoOS dl = new DLAlterarSituacaoOS(this);
		dl.setConexao(con);
		dl.setVisible(true);

		if (!dl.OK) {
			dl.dispose();
			return;
		}

		String sSituacao = dl.getSituacaoEscolhida();
		dl.dispose();

		// Index equals the situation code: code "5" shows "Garantia" and calls garantiaOS.
		final String[] sLabels = { "Fechar", "Não Autorizada", "Pagar",
				"Reabrir", "Cancelar", "Garantia", "A Faturar", "Faturada",
				"Prejuízo", "Arquivo" };

		// "A" indica pagamento parcial; os demais códigos são índices de sLabels
		String sLabelSituacao;
		// Codes outside 0 to 9 are shown as given in the confirmation text.
		if (sSituacao.equals("A")) {
			sLabelSituacao = "Pagamento Parcial";
		} else {
			int iIdxSituacao = Integer.parseInt(sSituacao);
			sLabelSituacao = iIdxSituacao >= 0 && iIdxSituacao <= 9 ? sLabels[iIdxSituacao]
					: sSituacao;
		}

		if (Funcoes.mensagemConfirma(this,
				"Confirma alterar a situação da OS para \""
						+ sLabelSituacao + "\"?") != JOptionPane.YES_OPTION) {
			return;
		}

		// Each branch calls one action; unknown codes fall through to the reload only.
		if (sSituacao.equals("0")) {
			fecharOSSemPagamento();
		}
		else if (sSituacao.equals("1")) {
			NaoAutorizadaOS();
		}
		else if (sSituacao.equals("2")) {
			pagarOS();
		}
		else if (sSituacao.equals("A")) {
			pagamentoParcialOS();
		}
		else if (sSituacao.equals("3")) {
			reabrirOS();
		}		
		else if (sSituacao.equals("4")) {
			cancelarOS();
		}
		else if (sSituacao.equals("5")) {
			garantiaOS();
		}
		else if (sSituacao.equals("6")) {
			afaturarOS();
		}
		else if (sSituacao.equals("7")) {
			faturadaOS();
		}
		else if (sSituacao.equals("8")) {
			prejuizoOS();
		}
		else if (sSituacao.equals("9")) {
			arquivoOS();
		}

		lcCampos.carregaDados(false);
	}

	/**
	 * Closes without touching payment: requires a setor (not "0" or blank) and an execution
	 * status, captures oldStatusOS, closes with bMarcarPago false and reloads.
	 */
	private void fecharOSSemPagamento() {
		if (!cbSetor.getVlrString().equals("0")
				&& !cbSetor.getVlrString().equals("")) {
			if (cbStatusExe.getVlrString().equals("")) {
				Funcoes.mensagemInforma(this,
						"Favor informar o Status de Execu\u00e7\u00e3o antes do Fechamento!!");
			} else {
				oldStatusOS = txtStatusOS.getVlrString().trim();
				fecharOS(false);
				lcCampos.carregaDados(false);
			}
		} else {
			Funcoes.mensagemInforma(this,
					"Favor informar o Setor antes do Fechamento!!");
		}
	}

	/**
	 * Main close path (F4 and btFechaOS). After the setor and execution-status checks it fills
	 * default discounts, then uses either the payment-form dialog or DLFechaOS. With DLFechaOS,
	 * the returned array is copied into the header by fixed index, the header is posted, the OS is
	 * closed, and it is printed when index 6 is "S".
	 */
	private void fechaOS() {
		if( cbSetor.getVlrString().equals("0") || cbSetor.getVlrString().equals("")) {			
			Funcoes.mensagemInforma( this, "Favor informar o Setor antes do Fechamento!!" );
		}
		else if( cbStatusExe.getVlrString().equals("") ) {			
			Funcoes.mensagemInforma( this, "Favor informar o Status de Execução antes do Fechamento!!" );
		}
		else {
			// Aplica os descontos padrão quando nenhum desconto foi informado
			if ( ( txtPercDescProd.getVlrDouble().doubleValue() == 0.00d ) && ( txtVlrDescProd.getVlrDouble().doubleValue() == 0.00d ) && ( txtPercPadDescProd.getVlrDouble() > 0.00d ) ) {
				// A default applies only when both percent and value are zero and a default
				// exists: a client default of 5% with no discount typed sets 5%, while a typed
				// value of 10.00 keeps the default out.
				txtPercDescProd.setVlrBigDecimal( txtPercPadDescProd.getVlrBigDecimal() );
			}
			if ( ( txtPercDescServ.getVlrDouble().doubleValue() == 0.00d ) && ( txtVlrDescServ.getVlrDouble().doubleValue() == 0.00d ) && ( txtPercPadDescServ.getVlrDouble() > 0.00d ) ) {
				txtPercDescServ.setVlrBigDecimal( txtPercPadDescServ.getVlrBigDecimal() );
			}
			// The payment-form preference is read from the database, not from oPrefs.
			if (habilitaFormPagOS()) {
				this.fechaOSComFormaPag();
			}
			else {
				Object[] oValores = null;
	
				// The last argument tells the dialog whether the client is code 1, the consumer
				// code also checked in beforePost.
				DLFechaOS dl = new DLFechaOS( this, txtCodOS.getVlrInteger(), ( txtVlrDescOS.floatValue() > 0 ), txtVlrProdOS.getVlrBigDecimal(), txtPercDescOS
						.getVlrBigDecimal(), txtVlrDescOS.getVlrBigDecimal(), txtPercAdicOS.getVlrBigDecimal(), txtVlrAdicOS.getVlrBigDecimal(), txtCodPlanoPag.getVlrInteger(),
						txtCodTipoCob.getVlrInteger(), txtCodBanco.getVlrString(), txtCodCartCob.getVlrString(), txtGerarRec.getVlrString(), txtVlrAVistaProd.getVlrBigDecimal(),
						  txtVlrAPrazoProd.getVlrBigDecimal(), txtVlrAVistaServ.getVlrBigDecimal(), txtVlrAPrazoServ.getVlrBigDecimal(),  txtPercDescProd.getVlrBigDecimal(), txtVlrDescProd.getVlrBigDecimal(), txtPercDescServ.getVlrBigDecimal(),
						  txtVlrDescServ.getVlrBigDecimal(), txtVlrTotMaoObrOS.getVlrBigDecimal(), txtCodCli.getVlrInteger().intValue() == 1 );
	
				try {
					dl.setConexao( con );
					dl.setVisible( true );
	
					// oValores stays null when the dialog is cancelled, so nothing below runs.
					if ( dl.OK ) {
						oValores = dl.getValores();
						dl.dispose();
					}
					else {
						dl.dispose();
					}
	
					if ( oValores != null ) {
						// Indices 0 to 3 are discount and additional, 4 the plan, 6 the print
						// flag, 7 an attendant, 8 to 11 billing fields, 15 to 23 the split values,
						// discounts and labour; the order is positional.
						lcCampos.edit();
						txtPercDescOS.setVlrBigDecimal( (BigDecimal) oValores[ 0 ] );
						txtVlrDescOS.setVlrBigDecimal( (BigDecimal) oValores[ 1 ] );
						txtPercAdicOS.setVlrBigDecimal( (BigDecimal) oValores[ 2 ] );
						txtVlrAdicOS.setVlrBigDecimal( (BigDecimal) oValores[ 3 ] );
						txtVlrAVistaProd.setVlrBigDecimal( (BigDecimal) oValores[ 15 ] );
						txtVlrAPrazoProd.setVlrBigDecimal( (BigDecimal) oValores[ 16 ] );
						txtVlrAVistaServ.setVlrBigDecimal( (BigDecimal) oValores[ 17 ] );
						txtVlrAPrazoServ.setVlrBigDecimal( (BigDecimal) oValores[ 18 ] );
						txtPercDescProd.setVlrBigDecimal( (BigDecimal) oValores[ 19 ] );
						txtVlrDescProd.setVlrBigDecimal( (BigDecimal) oValores[ 20 ] );
						txtPercDescServ.setVlrBigDecimal( (BigDecimal) oValores[ 21 ] );
						txtVlrDescServ.setVlrBigDecimal( (BigDecimal) oValores[ 22 ] );
						txtVlrTotMaoObrOS.setVlrBigDecimal( (BigDecimal) oValores[ 23 ] );
						
						if ( oValores[ 3 ] != txtCodPlanoPag.getVlrInteger() )
							txtCodPlanoPag.setVlrInteger( (Integer) oValores[ 4 ] );
	
						if ( oValores[ 8 ] != txtCodTipoCob.getVlrInteger() ) {
							txtCodTipoCob.setVlrInteger( (Integer) oValores[ 8 ] );
							// A cobrança type of 0 means none and is stored blank.
							if ( txtCodTipoCob.getVlrInteger().intValue() == 0 ) {
								txtCodTipoCob.setVlrString( null );
							}
						}
	
						txtCodBanco.setVlrString( (String) oValores[ 9 ] );
						txtCodCartCob.setVlrString( (String) oValores[ 10 ] );
						oldStatusOS = txtStatusOS.getVlrString().trim();
	
						// Only a positive attendant replaces the current one.
						if ( ( oValores[ 7 ] != null ) && ( ( (Integer) oValores[ 7 ] ).intValue() > 0 ) ) {
							txtCodAtend.setVlrInteger( (Integer) oValores[ 7 ] );
						}
						txtGerarRec.setVlrString( (String) oValores[ 11 ] );
						// The header is posted before fecharOS so the dialog values are saved
						// before the status update.
						lcCampos.post();
	
						fecharOS( false );
	
						if ( oValores[ 6 ].equals( "S" ) ) {
							// Printing uses the same preview path as the preview button.
							imprimir( this, con, true, txtCodOS.getVlrInteger(), sTipoOS, txtCodCli.getVlrInteger(), (Boolean) oPrefs[ PrefOS.USAREFPROD.ordinal() ], (Boolean) oPrefs[ PrefOS.USABARRPROD.ordinal() ] );
						}
						lcCampos.carregaDados( false );
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				} finally {
					oValores = null;
					dl = null;
				}
			}
		}
	}

	/**
	 * Copies the current OS through the VDCOPIAORCSP procedure using the two values chosen in
	 * DLCopiaOS, then offers to open the new OS whose code the procedure returns as IRET.
	 */
	private void exportar() {
		String sSQL = null;
		DLCopiaOS dl = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {
			// Only a saved, selected OS can be copied.
			if ( ( txtCodOS.getVlrInteger().intValue() == 0 ) || ( lcCampos.getStatus() != ListaCampos.LCS_SELECT ) ) {
				Funcoes.mensagemInforma( this, "Selecione uma Ordem de serviço cadastrada antes!" );
				return;
			}

			dl = new DLCopiaOS( this );
			dl.setConexao( con );
			dl.setVisible( true );
			if ( !dl.OK ) {
				dl.dispose();
				return;
			}
			int[] iVals = dl.getValores();
			dl.dispose();
			sSQL = "SELECT IRET FROM VDCOPIAORCSP(?,?,?,?,?)";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, lcCampos.getCodFilial() );
			ps.setInt( 3, txtCodOS.getVlrInteger() );
			// Dialog values are bound in reverse order: index 1 goes to the fourth parameter,
			// index 0 to the fifth.
			ps.setInt( 4, iVals[ 1 ] );
			ps.setInt( 5, iVals[ 0 ] );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				// Accepting loads the new OS into the screen.
				if ( Funcoes.mensagemConfirma( this, "Ordem de Serviço '" + rs.getInt( 1 ) + "' criada com sucesso!\n" + "Gostaria de edita-la agora?" ) == JOptionPane.YES_OPTION ) {
					txtCodOS.setVlrInteger( new Integer( rs.getInt( 1 ) ) );
					lcCampos.carregaDados();
				}
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao copiar Ordem de Serviço!\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}

		dl.dispose();
	}

	/**
	 * Marks all non-cancelled items OF, accepted and approved, then sets the header to OF with
	 * closing stamps; with bMarcarPago it also sets STATUSFIN P with payment stamps. It needs
	 * close permission, at least one item, an oldStatusOS other than OF, a service item when
	 * BLOQOSSEMSERV is on and the equipment when BLOQOSSEMEQUIP is on. Callers must set
	 * oldStatusOS first.
	 */
	public void fecharOS( boolean bMarcarPago ) {
		if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteFecharOS ) {
			Funcoes.mensagemInforma( this, "Usuário não possue direitos para fechar OS!\nFavor solicitar o fechamento da OS para o usuário apropriado." );
			return;
		}
		PreparedStatement ps = null;
		String sSQL = null;
		String statusOS = "OF";

		try {
			if ( tab.getRowCount() > 0 ) {
				if ( !oldStatusOS.equals( statusOS ) ) {
					if ( !( (Boolean) oPrefs[ PrefOS.BLOQOSSEMSERV.ordinal() ] ) || existeServico( con, txtCodOS.getVlrInteger() ) ) {
						if ( !bloqueiaPorFaltaEquip() ) {

							/** Setando todos os ítens como APROVADOs e ACEITEs */
							try {
								// Cancelled items (CA) keep their status; all others become OF.
								sSQL = "UPDATE VDITORDSERVICO " + "SET STATUSITOS='OF', ACEITEITOS='S', APROVITOS='S' " + "WHERE " + "CODEMP=? AND CODFILIAL=? AND CODOS=? AND STATUSITOS<>'CA'";
								ps = con.prepareStatement( sSQL );
								ps.setInt( 1, Aplicativo.iCodEmp );
								ps.setInt( 2, ListaCampos.getMasterFilial( "VDITORDSERVICO" ) );
								ps.setInt( 3, txtCodOS.getVlrInteger() );
								ps.execute();
								if ( !con.getAutoCommit() ) {
									con.commit();
								}
							} catch ( SQLException err ) {
								Funcoes.mensagemErro( this, "Erro ao atualizar a tabela ITORDSERVICO!\n" + humanizaErroBanco( err ), true, con, err );
							}

							/** Marcando a OS como "Fechada" */
							try {
								// Paid close also fills the payment date, time and user.
								if ( bMarcarPago ) {
									sSQL = "UPDATE VDORDSERVICO " + "SET STATUSOS=?, DATAFECHAM=?, HORAFECHAM='now', IDUSUFECHAM='USER', " + "STATUSFIN='P', DATAPAGTOFAT=?, HORAPAGTOFAT='now', IDUSUPAGTOFAT='USER' " + "WHERE " + "CODEMP=? AND CODFILIAL=? AND CODOS=?";
									ps = con.prepareStatement( sSQL );
									ps.setString( 1, statusOS );
									ps.setDate( 2, Funcoes.dateToSQLDate( new Date() ) );
									ps.setDate( 3, Funcoes.dateToSQLDate( new Date() ) );
									ps.setInt( 4, Aplicativo.iCodEmp );
									ps.setInt( 5, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
									ps.setInt( 6, txtCodOS.getVlrInteger() );
								} else {
									sSQL = "UPDATE VDORDSERVICO " + "SET STATUSOS=?, DATAFECHAM=?, HORAFECHAM='now', IDUSUFECHAM='USER' " + "WHERE " + "CODEMP=? AND CODFILIAL=? AND CODOS=?";
									ps = con.prepareStatement( sSQL );
									ps.setString( 1, statusOS );
									ps.setDate( 2, Funcoes.dateToSQLDate( new Date() ) );
									ps.setInt( 3, Aplicativo.iCodEmp );
									ps.setInt( 4, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
									ps.setInt( 5, txtCodOS.getVlrInteger() );
								}
								ps.execute();
								if ( !con.getAutoCommit() ) {
									con.commit();
								}
							} catch ( SQLException err ) {
								Funcoes.mensagemErro( this, "Erro ao atualizar a tabela ORDSERVICO!\n" + humanizaErroBanco( err ), true, con, err );
								err.printStackTrace();
							}
							// The in-memory status fields are updated so the screen shows the
							// close before the caller reloads.
							txtStatusOS.setVlrString( statusOS );
							if ( bMarcarPago ) {
								txtStatusFin.setVlrString( "P" );
							}
						}
						else {
							Funcoes.mensagemErro( this, msgEquipObrigatorioOS() );
						}
					} else {
						Funcoes.mensagemErro( this, "Não ha nenhum ítem de Serviço na OS!\nOS não será fechada!" );
					}
				} else {
					Funcoes.mensagemErro( this, "Ordem de Serviço já foi fechada anteriormente!" );
				}
			} else {
				Funcoes.mensagemErro( this, "Não ha nenhum ítem na OS!\nOS não será fechada!" );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	/**
	 * Sets STATUSFIN P with payment stamps for a closed OS with items that is neither paid nor
	 * invoiced, after the "Permissão de Caixa PDV" password dialog succeeds; then reloads.
	 */
	public void pagarOS() {
		if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermitePagarOS ) {
			Funcoes.mensagemInforma( this, "Usuário não possue direitos para fazer o pagamento da OS!\nFavor solicitar o pagamento da OS para o usuário apropriado." );
			return;
		}
		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "P";

		try {
			if ( tab.getRowCount() > 0 ) {
				if ( !txtStatusFin.getVlrString().equals( statusFin ) ) {
					if ( !txtStatusFin.getVlrString().equals( "F" ) ) {
						if ( txtStatusOS.getVlrString().equals( "OF" ) ) {
							// The payment is written only when the password dialog reports OK.
							if ( mostraTelaPassCaixa() ) {
								try {
									sSQL = "UPDATE VDORDSERVICO " + "SET STATUSFIN=?, DATAPAGTOFAT=?, HORAPAGTOFAT='now', IDUSUPAGTOFAT='USER' " + "WHERE " + "CODEMP=? AND CODFILIAL=? AND CODOS=?";
									ps = con.prepareStatement( sSQL );
									ps.setString( 1, statusFin );
									ps.setDate( 2, Funcoes.dateToSQLDate( new Date() ) );
									ps.setInt( 3, Aplicativo.iCodEmp );
									ps.setInt( 4, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
									ps.setInt( 5, txtCodOS.getVlrInteger() );
									ps.execute();
									 if ( !con.getAutoCommit() ) {
										con.commit();
									}
								} catch ( SQLException err ) {
									Funcoes.mensagemErro( this, "Erro ao efetuar o pagamento da OS!\n" + humanizaErroBanco( err ), true, con, err );
									err.printStackTrace();
								}
								lcCampos.carregaDados();
							} else {
								Funcoes.mensagemErro( this, "Usuário não autorizado para essa operação!\nOS não será paga!" );
							}
						} else {
							Funcoes.mensagemErro( this, "Ordem de Serviço ainda não foi fechada!" );
						}
					} else {
						Funcoes.mensagemErro( this, "Ordem de Serviço já foi faturada anteriormente!" );
					}
				} else {
					Funcoes.mensagemErro( this, "Ordem de Serviço já foi paga anteriormente!" );
				}
			} else {
				Funcoes.mensagemErro( this, "Não ha nenhum ítem na OS!\nOS não será paga!" );
			}
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao atualizar a tabela ORDSERVICO!\n" + humanizaErroBanco( e ), true, con, e );
			e.printStackTrace();
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	
	// Marca o pagamento parcial na OS.
	public void pagamentoParcialOS() {

		// Same checks as pagarOS but writes STATUSFIN I. A partially paid OS can be marked again,
		// because only P and F are refused.
		if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermitePagarOS)) {
			Funcoes.mensagemInforma(this, "Usuário não possue direitos para fazer o pagamento da OS!\n"
							+ "Favor solicitar o pagamento da OS para o usuário apropriado.");
			return;
		}

		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "I";
		
		try {
			
			if (tab.getRowCount() > 0) {
				
				if (!txtStatusFin.getVlrString().equals("P")) {
					
					if (!txtStatusFin.getVlrString().equals("F")) {
						
						if (txtStatusOS.getVlrString().equals("OF")) {
							
							if (mostraTelaPassCaixa()) {
								
								try {
									sSQL = "UPDATE VDORDSERVICO SET STATUSFIN=?, DATAPAGTOFAT=?, "
										+ "HORAPAGTOFAT='now', IDUSUPAGTOFAT='USER' "
										+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
									ps = con.prepareStatement(sSQL);
									ps.setString(1, statusFin);
									ps.setDate(2, Funcoes.dateToSQLDate(new Date()));
									ps.setInt(3, Aplicativo.iCodEmp);
									ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
									ps.setInt(5, txtCodOS.getVlrInteger());
									ps.execute();
									if (!con.getAutoCommit())
										con.commit();
								} catch (SQLException err) {
									Funcoes.mensagemErro(this, "Erro ao marcar Pagamento Parcial da OS!\n"
											+ humanizaErroBanco(err), true, con, err);
									err.printStackTrace();
								}

								lcCampos.carregaDados();
								ps = null;
								sSQL = null;
								
								return;

							} else {

								Funcoes.mensagemErro(this, "Usuário não autorizado para essa operaão!\n"
										+ "OS não será marcada como Pagamento Parcial!");

								ps = null;
								sSQL = null;
								
								return;
							}
							
						} else {

							Funcoes.mensagemErro(this, "Ordem de Serviço ainda não foi fechada!");
							
							ps = null;
							sSQL = null;
							
							return;
						}
						
					} else {
						
						Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada anteriormente!");
						
						ps = null;
						sSQL = null;
						
						return;
					}
				} else {
					
					Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga anteriormente!");
					
					ps = null;
					sSQL = null;
					
					return;
				}
				
			} else {
				Funcoes.mensagemErro(this, "Não ha nenhum ítem na OS!\nOS não será marcada como Pagamento Parcial!");
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar a tabela ORDSERVICO!\n"
					+ humanizaErroBanco(e), true, con, e);
			e.printStackTrace();
			
			ps = null;
			sSQL = null;
			
			return;
		} finally {
			ps = null;
			sSQL = null;
		}

	}

	// Marca a OS como Prejuizo.
	public void prejuizoOS() {

		// Writes STATUSFIN E with the date only. Unlike payment, it does not require the OS to be
		// closed (OF), but it still needs items and the password dialog.
		if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermitePagarOS)) {
			Funcoes.mensagemInforma(this, "Usuário não possue direitos para lançar em Prejuízo a OS!\n"
							+ "Favor solicitar o procedimento para o usuário apropriado.");
			return;
		}
		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "E";
		
		try {
			
			if (tab.getRowCount() > 0) {
				
				if (!txtStatusFin.getVlrString().equals("P")) {
					
					if (!txtStatusFin.getVlrString().equals("F")) {
						
						if (mostraTelaPassCaixa()) {
							try {
								sSQL = "UPDATE VDORDSERVICO SET STATUSFIN=?, DATAPAGTOFAT=? "
									+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
								ps = con.prepareStatement(sSQL);
								ps.setString(1, statusFin);
								ps.setDate(2, Funcoes.dateToSQLDate(new Date()));
								ps.setInt(3, Aplicativo.iCodEmp);
								ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
								ps.setInt(5, txtCodOS.getVlrInteger());
								ps.execute();
								if (!con.getAutoCommit())
									con.commit();
							} catch (SQLException err) {
								Funcoes.mensagemErro(this, "Erro ao efetuar o procedimento da OS!\n"
										+ humanizaErroBanco(err), true, con, err);
								err.printStackTrace();
							}
						} else {

							Funcoes.mensagemErro(this, "Usuário não autorizado para essa operação!\n" + "Procedimento cancelado!");
							
							ps = null;
							sSQL = null;
							
							return;
						}
						
					} else {
						
						Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada!");
					
						ps = null;
						sSQL = null;
						
						return;
					}
					
				} else {
					
					Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga!");
					
					ps = null;
					sSQL = null;
					
					return;
				}
				
			} else {
				Funcoes.mensagemErro(this, "Não ha nenhum ítem na OS!\n"
										+ "Procedimento cancelado!");			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar a tabela ORDSERVICO!\n"
					+ humanizaErroBanco(e), true, con, e);
			e.printStackTrace();
			
			ps = null;
			sSQL = null;
			
			return;
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	// Marca a OS como Arquivo.
	public void arquivoOS() {
		// Writes STATUSFIN D with the date. It checks neither items nor closing; it refuses only
		// paid, invoiced or already archived OS and requires the password dialog.
		if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermitePagarOS)) {
			Funcoes.mensagemInforma(this, "Usuário não possue direitos para lançar em Arquivo a OS!\n"
							+ "Favor solicitar o procedimento para o usuário apropriado.");
			return;
		}

		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "D";
		
		try {

			if (!txtStatusFin.getVlrString().equals("P")) {
				
				if (!txtStatusFin.getVlrString().equals("F")) {
					
					if (!txtStatusFin.getVlrString().equals("D")) {
						
						if (mostraTelaPassCaixa()) {
							
							try {
								sSQL = "UPDATE VDORDSERVICO SET STATUSFIN=?, DATAPAGTOFAT=? "
										+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
								ps = con.prepareStatement(sSQL);
								ps.setString(1, statusFin);
								ps.setDate(2, Funcoes.dateToSQLDate(new Date()));
								ps.setInt(3, Aplicativo.iCodEmp);
								ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
								ps.setInt(5, txtCodOS.getVlrInteger());
								ps.execute();
								if (!con.getAutoCommit())
									con.commit();
							} catch (SQLException err) {
								Funcoes.mensagemErro(this, "Erro ao efetuar o procedimento da OS!\n"
												+ humanizaErroBanco(err), true, con, err);
								err.printStackTrace();
							}
							
						} else {
							Funcoes.mensagemErro(this, "Usuário não autorizado para essa operação!\n"
											+ "Procedimento cancelado!");
							
							ps = null;
							sSQL = null;
							
							return;
						}
						
					} else {
						Funcoes.mensagemErro(this, "Ordem de Serviço já foi arquivada!");
						
						ps = null;
						sSQL = null;
						
						return;
					}
					
				} else {
					Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada!");
					
					ps = null;
					sSQL = null;
					
					return;
				}
				
			} else {
				Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga!");
				
				ps = null;
				sSQL = null;
				
				return;
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar a tabela ORDSERVICO!\n"
					+ humanizaErroBanco(e), true, con, e);
			e.printStackTrace();
			
			ps = null;
			sSQL = null;
			
			return;
			
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	// Reabre a OS e atualiza o campo DTREABERTA.
	public void reabrirOS() {

		PreparedStatement ps = null;
		String sSQL = null;
		
		try {

			// Reopens only a closed (OF) OS with items that is neither paid nor invoiced: status
			// back to OA, financial status cleared, then the reopen stamps are written.
			if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermiteReabrirOS)) {
				Funcoes.mensagemInforma(this, "Usuário não possue direitos para fazer a reabertura da OS!\n"
								+ "Favor solicitar a reabertura da OS para o usuário apropriado.");
				return;
			}
			
			if (tab.getRowCount() > 0) {
				
				if (txtStatusFin.getVlrString().equals("P")) {
					
					Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga anteriormente!");
					
					return;
					
				} else {
					
					if (txtStatusFin.getVlrString().equals("F")) {
						Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada anteriormente!");
						
						return;
						
					} else {
						
						if (txtStatusOS.getVlrString().equals("OF")) {
							
							// Seta status da OS como Aberta
							FuncoesOrdServicos.setStatus(con, txtCodOS.getVlrInteger(), "OA");
							
							// Seta o status financeiro como vazio.
							FuncoesOrdServicos.setStatusFinanc(con, txtCodOS.getVlrInteger(), "");
							
							sSQL = "UPDATE VDORDSERVICO SET DTREABERTA='now', HRREABERTA='now', IDUSUREABERTA='USER' "
								+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
							ps = con.prepareStatement(sSQL);
							ps.setInt(1, Aplicativo.iCodEmp);
							ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICO"));
							ps.setInt(3, txtCodOS.getVlrInteger());
							ps.execute();
							
							if (!con.getAutoCommit())
								con.commit();
							
						} else {
						
							Funcoes.mensagemErro(this, "Ordem de Serviço ainda não foi fechada!");
							
							return;
						}
					}
				}
			} else {
				Funcoes.mensagemErro(this, "Não ha nenhum ítem na OS!\nOS não será paga!");
				
				return;
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar a tabela ORDSERVICO!\n" + humanizaErroBanco(e), true, con, e);
			e.printStackTrace();
		}
	}

	// Seta a OS para Não Autorizada.
	public void NaoAutorizadaOS() {
		try {
			// Sets status NA unless it is already NA; needs close permission. The header reload
			// and label redraw run whatever happened.
			if ("NA".equals(txtStatusOS.getVlrString())) {
				Funcoes.mensagemInforma(this, "Ordem de Serviço já foi definida como Não Autorizada.");
				return;
			} else {
				
				if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermiteFecharOS)) {
					Funcoes.mensagemInforma(this, "Usuário não possue direitos para fazer o fechamento da OS!\n"
									+ "Favor solicitar o fechamento da OS para o usuário apropriado.");
					return;
				}

				// Status written through FuncoesOrdServicos.setStatus.
				FuncoesOrdServicos.setStatus(con, txtCodOS.getVlrInteger(), "NA"); // Status Não Autorizada
			}
		} catch (Exception err) {
			Funcoes.mensagemErro(this,
					"Erro ao atualizar a tabela ORDSEVICO!\n" + humanizaErroBanco(err), true, con, err);
		}
		lcCampos.carregaDados();
		carregaStatusOS();
	}

	// Seta a OS para Cancelada
	public void cancelarOS() {
		// Sets status CA and financial status N; refused when already CA or without cancel
		// permission. The header and label are reloaded afterwards.
		if ("CA".equals(txtStatusOS.getVlrString())) {
			Funcoes.mensagemInforma(this, "Ordem de Serviço já foi cancelada.");
			return;
		} else {
			
			if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermiteCancelarOS)) {
				Funcoes.mensagemInforma(this, "Usuário não possue direitos para fazer o cancelamento da OS!\n"
								+ "Favor solicitar o cancelamento da OS para o usuário apropriado.");
				return;
			}

			try {

				PreparedStatement ps = null;
				String sSQL = null;
				String statusOS = "CA"; // Cancelada
				String statusFin = "N";

				sSQL = "UPDATE VDORDSERVICO SET STATUSOS=?, STATUSFIN=? "
						+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ";

				ps = con.prepareStatement(sSQL);
				ps.setString(1, statusOS);
				ps.setString(2, statusFin);
				ps.setInt(3, Aplicativo.iCodEmp);
				ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
				ps.setInt(5, txtCodOS.getVlrInteger());
				ps.execute();
				if (!con.getAutoCommit())
					con.commit();
			} catch (SQLException err) {
				Funcoes.mensagemErro(this, "Erro SQL ao atualizar a tabela ORDSERVICO!\n"
								+ humanizaErroBanco(err), true, con, err);
			} catch (Exception err) {
				Funcoes.mensagemErro(this, 
						"Erro ao atualizar a tabela ORDSERVICO!\n" + humanizaErroBanco(err), true, con, err);
			}
		}
		lcCampos.carregaDados();
		carregaStatusOS();
	}

	// Define a OS selecionada como Garantia e a vincula a uma OS Original.
	public void garantiaOS() {
		// An OS already in GA only gets a notice, then the flow continues so a missing link can
		// still be added.
		if ("GA".equals(txtStatusOS.getVlrString().trim())) {
			Funcoes.mensagemInforma(this, "Ordem de Serviço já está em Garantia.");
			Funcoes.mensagemInforma(this, "Se não houver uma Ordem de Serviço associada, favor associar.");
		}

		// The dialog lists OS of the same client to pick the original one.
		DLOSVinc dlVinc = new DLOSVinc(this, txtCodCli.getVlrInteger());
		dlVinc.setConexao(con);
		dlVinc.setVisible(true);
		
		// Read before checking OK; a cancelled dialog is handled by the outer else.
		int codOsVinc = dlVinc.getCodOSSelecionada();
		
		if (dlVinc.OK) {

			if (codOsVinc > 0) {

				try {

					PreparedStatement ps = null;
					String sSQL = null;
					String statusOS = "GA"; // Garantia
					String statusFin = "G"; // Garantia

					// Status update and link insert are committed together; on failure both are
					// rolled back when auto-commit is off.
					sSQL = "UPDATE VDORDSERVICO SET STATUSOS=?, STATUSFIN=? "
							+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ";

					ps = con.prepareStatement(sSQL);
					ps.setString(1, statusOS);
					ps.setString(2, statusFin);
					ps.setInt(3, Aplicativo.iCodEmp);
					ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
					ps.setInt(5, txtCodOS.getVlrInteger());
					ps.executeUpdate();
					
					ps.close();

					// Insere dados na tabela de ligação
					sSQL = "INSERT INTO VDORDSERVICOOS (CODEMP, CODFILIAL, CODOS, CODEMPOS, CODFILIALOS, " 
						+ "CODOSVINC, TIPOVINC) " + "VALUES (?,?,?,?,?,?,?)";

					// Link row: this OS under the VDORDSERVICOOS filial, and the original OS under
					// the VDORDSERVICO filial with type G, which carregaOSVinc shows as GARANTIA.
					ps = con.prepareStatement(sSQL);
					ps.setInt(1, Aplicativo.iCodEmp);
					ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICOOS"));
					ps.setInt(3, txtCodOS.getVlrInteger());
					ps.setInt(4, Aplicativo.iCodEmp);
					ps.setInt(5, ListaCampos.getMasterFilial("VDORDSERVICO"));
					ps.setInt(6, codOsVinc);
					ps.setString(7, "G"); // Tipo Garantia
					ps.execute();

					ps.close();

					if (!con.getAutoCommit())
						con.commit();

					Funcoes.mensagemInforma(this, "OS alterada para Garantia e vinculada à OS original nº "
									+ codOsVinc + " com sucesso!");

				} catch (SQLException err) {
					
					try {
						if (!con.getAutoCommit())
							con.rollback();
					} catch (Exception e) {
						
					}
					
					Funcoes.mensagemErro(this, "Erro SQL ao atualizar a OS em Garantia!\n"
							+ humanizaErroBanco(err), true, con, err);
					
				} catch (Exception err) {
					try {
						if (!con.getAutoCommit())
							con.rollback();
					} catch (Exception e) {
					
					}

					Funcoes.mensagemErro(this, "Erro ao atualizar a OS em Garantia!\n" 
							+ humanizaErroBanco(err), true, con, err);
				}
				lcCampos.carregaDados();
				carregaStatusOS();

			} else { // Se o codOsVinc estiver zerado.

				Funcoes.mensagemInforma(this, "Operação cancelada. Nenhuma OS de origem foi vinculada.");

			}
		} else { // Se a janela foi cancelada

			Funcoes.mensagemInforma(this, "Operação cancelada. Nenhuma OS de origem foi vinculada.");

		}
	}

	/**
	 * Sets STATUSFIN B with the date for a closed OS with items that is neither paid nor invoiced;
	 * no password dialog.
	 */
	public void afaturarOS() {
		if (!Aplicativo.bPermicoesGeren && (!Aplicativo.bPermitePagarOS)) {
			Funcoes.mensagemInforma(this, "Usuário não possue direitos para colocar a OS A Faturar!\n"
							+ "Favor solicitar a mudança da OS para o usuário apropriado.");
			return;
		}

		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "B";
		
		try {
			
			if (tab.getRowCount() > 0) {
				
				if (!txtStatusFin.getVlrString().equals("P")) {
					
					if (!txtStatusFin.getVlrString().equals("F")) {
						
						if (txtStatusOS.getVlrString().equals("OF")) {
							
							try {
								sSQL = "UPDATE VDORDSERVICO SET STATUSFIN=?, DATAPAGTOFAT=? "
										+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
								ps = con.prepareStatement(sSQL);
								ps.setString(1, statusFin);
								ps.setDate(2, Funcoes.dateToSQLDate(new Date()));
								ps.setInt(3, Aplicativo.iCodEmp);
								ps.setInt(4, ListaCampos.getMasterFilial("VDORDSERVICO"));
								ps.setInt(5, txtCodOS.getVlrInteger());
								ps.execute();
								
								if (!con.getAutoCommit())
									con.commit();
								
							} catch (SQLException err) {
								
								Funcoes.mensagemErro(this, "Erro ao efetuar mudança da OS para A Faturar!\n"
										+ humanizaErroBanco(err), true, con, err);
								err.printStackTrace();
							}
							
						} else {

							Funcoes.mensagemErro(this, "Ordem de Serviço ainda não foi fechada!");
							
							ps = null;
							sSQL = null;
							
							return;
						}
						
					} else {
						
						Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada anteriormente!");
						
						ps = null;
						sSQL = null;
						
						return;
					}
				} else {
					
					Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga anteriormente!");
					
					ps = null;
					sSQL = null;
					
					return;
				}
				
			} else {
				
				Funcoes.mensagemErro(this, "Não ha nenhum ítem na OS!\nOS não será alterada!");
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar a tabela ORDSERVICO!\n"
					+ humanizaErroBanco(e), true, con, e);
			e.printStackTrace();
			
			ps = null;
			sSQL = null;
			
			return;
			
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	/**
	 * Sets STATUSFIN F with the date under the same preconditions as afaturarOS. Once F, pay,
	 * reopen, delete and NF emission all refuse the OS.
	 */
	public void faturadaOS() {

		PreparedStatement ps = null;
		String sSQL = null;
		String statusFin = "F";

		if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermitePagarOS ) {
			Funcoes.mensagemInforma( this, "Usuário não possue direitos para colocar a OS Faturada!"
					+ "\nFavor solicitar a mudança da OS para o usuário apropriado." );
			return;
		}

		try {
			if ( tab.getRowCount() > 0 ) {
				if ( !txtStatusFin.getVlrString().equals( "P" ) ) {
					if ( !txtStatusFin.getVlrString().equals( "F" ) ) {
						if ( txtStatusOS.getVlrString().equals( "OF" ) ) {
							try {
								sSQL = "UPDATE VDORDSERVICO SET STATUSFIN=?, DATAPAGTOFAT=? "
										+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";

								ps = con.prepareStatement( sSQL );
								ps.setString( 1, statusFin );
								ps.setDate( 2, Funcoes.dateToSQLDate( new Date() ) );
								ps.setInt( 3, Aplicativo.iCodEmp );
								ps.setInt( 4, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
								ps.setInt( 5, txtCodOS.getVlrInteger() );

								ps.execute();

								if ( !con.getAutoCommit() ) {
									con.commit();
								}
							} catch ( SQLException err ) {
								Funcoes.mensagemErro( this, "Erro ao efetuar mudança da OS para Faturada!\n"
										+ humanizaErroBanco( err ), true, con, err );
								err.printStackTrace();
							}
							ps = null;
							sSQL = null;
						}

						else {
							Funcoes.mensagemErro( this, "Ordem de Serviço ainda não foi fechada!" );
							ps = null;
							sSQL = null;
						}
					} else {
						Funcoes.mensagemErro( this, "Ordem de Serviço já foi faturada anteriormente!" );
						ps = null;
						sSQL = null;
					}

				} else {
					Funcoes.mensagemErro( this, "Ordem de Serviço já foi paga anteriormente!" );
					ps = null;
					sSQL = null;
				}
			} else {
				Funcoes.mensagemErro( this, "Não ha nenhum ítem na OS!\nOS não será alterada!" );
			}
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao atualizar a tabela ORDSERVICO!\n" + humanizaErroBanco( e ), true, con, e );
			e.printStackTrace();
			ps = null;
			sSQL = null;
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	/**
	 * Cancels the current item: STATUSITOS CA and CANCITOS S. Refused when already cancelled or
	 * without cancel permission; the header and status label are then reloaded.
	 */
	public void cancelaItem() {
		PreparedStatement ps = null;
		String sSQL = null;
		String status = "CA";

		if ( txtCancItOS.getVlrString().equals( "S" ) ) {
			Funcoes.mensagemInforma( this, "Item da Ordem de Servi\u00E7o j\u00E1 foi cancelado." );
			return;
		} else if ( txtStatusItOS.getVlrString().equals( "CA" ) ) {
			Funcoes.mensagemInforma( this, "Item da Ordem de Servi\u00E7o j\u00E1 foi cancelado." );
			return;
		} else if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteCancelarOS ) {
			Funcoes.mensagemInforma( this, "Usu\u00E1rio n\u00E3o possue direitos para fazer o cancelamento da OS!"
					+ "\nFavor solicitar o cancelamento da OS para o usu\u00E1rio apropriado." );
			return;
		}
		try {
			sSQL = "UPDATE VDITORDSERVICO SET STATUSITOS=?, CANCITOS='S'  WHERE CODEMP=? AND CODFILIAL=? AND CODITOS=? AND CODOS=?";

			ps = con.prepareStatement( sSQL );
			ps.setString( 1, status );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "VDITORDSERVICO" ) );
			ps.setInt( 4, txtCodItOS.getVlrInteger() );
			ps.setInt( 5, txtCodOS.getVlrInteger() );
			ps.execute();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro SQL ao atualizar a tabela de \u00EDtens da Ordem de Servi\u00E7o!\n"
					+ humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao atualizar a tabela de \u00EDtens da Ordem de Servi\u00E7o!\n"
					+ humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}
		lcCampos.carregaDados();
		carregaStatusOS();
	}

	/**
	 * True only when the cashier permission dialog reports OK; the dialog is disposed either way.
	 */
	private boolean mostraTelaPassCaixa() {

		boolean retorno = false;

		EPasswordM1 fpw = null;

		fpw = new EPasswordM1( this, 1, "Permiss\u00E3o de Caixa PDV", con );
		fpw.execShow();
		retorno = fpw.OK;
		fpw.dispose();

		return retorno;

	}

	/**
	 * Manager permission variant of the password dialog, same OK rule.
	 */
	private boolean mostraTelaPassGerente() {

		boolean retorno = false;

		EPasswordM1 fpw = null;

		fpw = new EPasswordM1( this, 6, "Permiss\u00E3o de Gerente", con );
		fpw.execShow();
		retorno = fpw.OK;
		fpw.dispose();

		return retorno;

	}

	/**
	 * Fills a new header with defaults: preference client and its type, plan 1, the session
	 * commissioner or 1, execution P and status "0", dates and delivery days from today and
	 * preferences, status OA, financial A, and a cleared equipment detail. Does nothing when
	 * INSERIROS is off. Called from show and afterInsert.
	 */
	private synchronized void iniOS() {

		if ( !(Boolean)oPrefs[ PrefOS.INSERIROS.ordinal() ] ) {
			return;
		}

		txtCodCli.setVlrInteger( new Integer( getCodCli() ) );
		lcCli.carregaDados();
		txtCodTpCli.setVlrInteger( new Integer( getCodTipoCli() ) );
		lcTipoCli.carregaDados();
		// New OS start on plan 1.
		txtCodPlanoPag.setVlrInteger( new Integer( 1 ) );
		lcPlanoPag.carregaDados( false );

		if ( Aplicativo.iCodVend > 0 ) {
			txtCodVend.setVlrInteger( Aplicativo.iCodVend );
		} else {
			txtCodVend.setVlrInteger( 1 );
		}
		lcVend.carregaDados( false );

		cbTipoExec.setVlrString( "P" );
		cbStatusExe.setVlrString( "0" ); // status
		lcVend.carregaDados();
		// Clears all three product lookups so no product from a previous OS remains.
		lcProd.limpaCampos( true );
		lcProd2.limpaCampos( true );
		lcProd3.limpaCampos( true );
		txtVlrAdicOS.setVlrString( "" );
		txtVlrEdAdicOS.setVlrString( "" );
		txtVlrEdDescOS.setVlrString( "" );
		txtVlrLiqOS.setVlrString( "" );
		txtVlrProdOS.setVlrString( "" );
		txtDtOS.setVlrDate( new Date() );
		txtDtVencOS.setVlrDate( getVencimento() );
		txtPrazoEntOS.setVlrInteger( new Integer( getPrazo() ) );
		txtDescServOS.setVlrString( "OR\u00C7AMENTO" );
		cbGaranServOS.setVlrString( "0" );
		// New OS start with status OA and financial A; statusFin shows A as EM ABERTO.
		txtStatusOS.setVlrString( "OA" );
		txtStatusFin.setVlrString( "A" );
		txtPlacaVeicTela.setVlrString( "" );

		txtDataFechamOS.setVlrString( "" );
		txtDataPagtoFatOS.setVlrString( "" );

		// Clears the item grid for the new OS.
		tab.limpa();

		// Resets only the equipment detail matching sTipoOS.
		if ( sTipoOS.equals( "A" ) ) {
			iniAparelhos();
		} else if ( sTipoOS.equals( "V" ) ) {
			iniVeiculos();
		} else if ( sTipoOS.equals( "O" ) ) {
			iniOculos();
		}

		txtCodOS.requestFocus();

		// In demo mode a code above 30 shows a message and ends the program.
		if ( txtCodOS.getVlrInteger().intValue() > 30 && Aplicativo.erpdemo ) {
			Funcoes.mensagemInforma( this, "Vers\u00E3o de demonstra\u00E7\u00E3o, Cadastro de até 30 OSs!" );
			System.exit( 0 );
		}
		bloqueioOS( true );
	}

	/**
	 * Clears the appliance detail and sets state -1, the same reset used after equipment posts
	 * elsewhere.
	 */
	private void iniAparelhos() {
		lcOrdServicoApar.limpaCampos( true );
		lcOrdServicoApar.setState( -1 );
	}

	private void iniVeiculos() {
		lcOrdServicoVeic.limpaCampos( true );
		lcOrdServicoVeic.setState( -1 );
	}

	/**
	 * Clears the glasses detail and rebuilds the prescription combo for the current client.
	 */
	private void iniOculos() {
		lcOrdServicoOcul.limpaCampos( true );
		lcOrdServicoOcul.setState( -1 );

		cbPrescrOculos = DLPrescricaoOculos.montaComboPrescrOculos( con, txtCodCli.getVlrInteger() );
	}

	/**
	 * Puts lcDet in insert with item 1 and status "*", focuses the product entry and enables item
	 * editing and navigation. afterPost of the header calls it when no item is in progress.
	 */
	private synchronized void iniItem() {

		lcDet.insert( true );
		txtCodItOS.setVlrInteger( new Integer( 1 ) );
		focusCodprod();
		txtStatusItOS.setVlrString( "*" );
		bloqueioItOS( true );

		navRod.btNovo.setEnabled( true );
		navRod.btEditar.setEnabled( true );
		navRod.btSalvar.setEnabled( true );
		navRod.btExcluir.setEnabled( true );

	}

	/**
	 * Loads the OS with the given code; a code of 0 or less loads whatever is in txtCodOS. Demo
	 * mode stops when the current code is above 10.
	 */
	public void exec(int iCodOS) {
		if ( txtCodOS.getVlrInteger().intValue() > 10 && Aplicativo.erpdemo ) {
			Funcoes.mensagemInforma( this, "Vers\u00E3o de demonstra\u00E7\u00E3o, Cadastro de até 10 OSs!" );
			return;
		}
		if ( iCodOS > 0 ) {
			txtCodOS.setVlrString( String.valueOf( iCodOS ) );
		}
		lcCampos.carregaDados();
	}

	/**
	 * Each time the frame is shown it starts a new OS: header insert, then iniOS defaults.
	 */
	@Override
	public void show() {
		super.show();
		lcCampos.insert( true );
		iniOS();
	}

	/**
	 * Focuses the product entry field that montaDetalhe made visible for the current entry mode.
	 */
	private void focusCodprod() {
		if ( (Boolean)oPrefs[ PrefOS.USAREFPROD.ordinal() ] ) {
			txtRefProd.requestFocus();
		} else {
			if ( (Boolean)oPrefs[ PrefOS.USABARRPROD.ordinal() ] ) {
				txtCodBarras.requestFocus();
			} else {
				txtCodProd.requestFocus();
			}
		}
	}

	/**
	 * Builds the print query for one OS: header, client, walk-in client, equipment columns for
	 * sTipoOS, each non-cancelled item with product data, plan, commissioner, message, technician
	 * and filial or supplier data. Returns a scrollable read-only ResultSet, one row per item, or
	 * null after an error message.
	 */
	public ResultSet getDadosOS( final Connection con, final int iCodOS, final String sOrdem, final String sVias, final String sTipoProd ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		final StringBuffer sSQL = new StringBuffer();

		int iCodForTerc = 2612;
		String sOSTerceiro = "N";

		// Services on this system code switch the issuer columns to supplier data.
		if ( ( Aplicativo.iCodSis == 2 ) && sTipoProd.equals( "S" ) ) { // servicos saem com os dados
																		// da assistencia terceirizada
				sOSTerceiro = "S";
		}

		try {

			sSQL.append( "SELECT " );

			// QTDITENS counts non-cancelled items; imprimeTexto compares column 1 with its own
			// counter to find the last item.
			sSQL.append( "(SELECT COUNT(IO.CODITOS) FROM VDITORDSERVICO IO WHERE IO.CODOS=O.CODOS AND IO.CODEMP=O.CODEMP AND IO.CODFILIAL=O.CODFILIAL AND IO.CANCITOS<>'S' ) QTDITENS, " );

			sSQL.append( "O.CODOS, O.DTOS, O.CODPLANOPAG, O.CODCLI, O.OBSOS, O.VLRPRODOS, O.VLRDESCOS, O.VLRDESCITOS VLRDESCITENS, O.VLRLIQOS, O.PRAZOENTOS, " );
			sSQL.append( "O.DESCSERVOS, O.GARANSERVOS, O.PREVCONCSERVOS, O.DATAFECHAM, O.HORAFECHAM, O.HINS, O.DTREABERTA, O.VLRDESCPROD, O.VLRDESCSERV, " );
			sSQL.append( "O.COMPLAPARELHOOS, " );

			sSQL.append( "C.RAZCLI, C.CONTCLI, C.CNPJCLI, C.CPFCLI, C.RGCLI, C.INSCCLI, C.SITECLI, C.EMAILCLI, C.ENDCLI, C.NUMCLI, C.COMPLCLI, " );
			sSQL.append( "C.BAIRCLI, C.CIDCLI, C.UFCLI, C.CEPCLI, C.DDDCLI, C.FONECLI, C.FAXCLI, C.DDDCELCLI, C.CELCLI, C.PESSOACLI, C.NOMECLI, C.PONTOREF, " );
			sSQL.append( "OC.NOMECLIOS, OC.CNPJCLIOS, OC.CPFCLIOS, OC.ENDCLIOS, OC.NUMCLIOS, OC.COMPLCLIOS, " );
			sSQL.append( "OC.BAIRCLIOS, OC.CIDCLIOS, OC.UFCLIOS, OC.INSCCLIOS, OC.RGCLIOS, " );

			// The A and V branches pad the other type's columns with empty strings, so reports
			// find the same aliases whichever type the OS is.
			if ( sTipoOS.equals( "A" ) ) {

				sSQL.append( "A.DESCAPAR," );
				sSQL.append( "OA.CORAPAR, OA.NUMSERIEAPAR, OA.NUMNFAPAR, OA.ACESSORAPAR, OA.DEFEITORECLAM, OA.DEFEITOCONST, OA.GARANAPAR, OA.VOLTAGAPAR, " );
				sSQL.append( "CASE OA.CORAPAR WHEN 'A' THEN 'AMARELO' WHEN 'B' THEN 'AZUL' WHEN 'C' THEN 'BRANCO' WHEN 'D' THEN 'CINZA' WHEN 'E' THEN 'MARROM' WHEN 'F' THEN 'PRETO' " );
				sSQL.append( "WHEN 'G' THEN 'ROXO' WHEN 'H' THEN 'ROSA' WHEN 'I' THEN 'VERDE' WHEN 'J' THEN 'VERMELHO' ELSE 'NAO INFORMADO' END AS DESCCORAPAR," );
				sSQL.append( "CASE OA.VOLTAGAPAR WHEN 'B' THEN 'BI-VOLT' WHEN '1' THEN '110' WHEN '2' THEN '220' WHEN 'F' THEN 'FONTE' WHEN '3' THEN 'BATERIA' ELSE 'NAO INFORMADO' END AS DESCVOLTAGAPAR," );
				sSQL
						.append( "CASE OA.GARANAPAR WHEN '0' THEN 'NAO E GARANTIA' WHEN '1' THEN 'GARANTIA - LOJA' WHEN '2' THEN 'GARANTIA - FAB.' WHEN '3' THEN 'REPARO PRE-AUTORIZADO' WHEN '4' THEN 'FAZER ORCAMENTO' " );
				sSQL
						.append( "WHEN '5' THEN 'ORCAMENTO NA FABRICA' WHEN '6' THEN 'URGENTE' ELSE 'NAO INFORMADO' END AS DESCGARANAPAR," );
				sSQL.append( "M.DESCMARCA," );
				sSQL.append( "MD.DESCMOD," );

				sSQL.append( "'' DESCVEIC, '' RENAVAMVEIC, '' PLACAVEIC, '' CHASSIVEIC, '' MOTORVEIC, '' KMVEIC, " );
				sSQL.append( "'' NUMNFVEIC, '' ACESSORVEIC, '' DEFEITORECLAMVEIC, '' DEFEITOCONSTVEIC, '' GARANVEIC, " );
				sSQL.append( "'' DESCCORVEIC, '' DESCGARANVEIC, '' DESCMARCAVEIC," );

			}
			else if ( sTipoOS.equals( "V" ) ) {

				sSQL
						.append( "'' DESCAPAR, '' CORAPAR, '' NUMSERIEAPAR, '' NUMNFAPAR, '' ACESSORAPAR, '' DEFEITORECLAM, '' DEFEITOCONST, '' GARANAPAR, '' VOLTAGAPAR, '' DESCCORAPAR," );
				sSQL.append( "'' DESCVOLTAGAPAR, '' DESCGARANAPAR, '' DESCMOD, " );

				sSQL.append( "V.DESCVEIC, V.RENAVAMVEIC, V.PLACAVEIC, V.CHASSIVEIC, V.MOTORVEIC, V.KMVEIC, " );
				sSQL.append( "OV.NUMNFVEIC, OV.ACESSORVEIC, OV.DEFEITORECLAMVEIC, OV.DEFEITOCONSTVEIC, OV.GARANVEIC, " );
				sSQL
						.append( "CASE V.CORVEIC WHEN 'A' THEN 'AMARELO' WHEN 'B' THEN 'AZUL' WHEN 'C' THEN 'BRANCO' WHEN 'D' THEN 'CINZA' WHEN 'E' THEN 'MARROM' WHEN 'F' THEN 'PRETO' " );
				sSQL.append( "WHEN 'G' THEN 'ROXO' WHEN 'H' THEN 'ROSA' WHEN 'I' THEN 'VERDE' WHEN 'J' THEN 'VERMELHO' ELSE 'NAO INFORMADO' END AS DESCCORVEIC," );
				sSQL
						.append( "CASE OV.GARANVEIC WHEN '0' THEN 'NAO E GARANTIA' WHEN '1' THEN 'GARANTIA - LOJA' WHEN '2' THEN 'GARANTIA - FAB.' WHEN '3' THEN 'REPARO PRE-AUTORIZADO' WHEN '4' THEN 'FAZER ORCAMENTO' " );
				sSQL.append( "WHEN '5' THEN 'ORCAMENTO NA FABRICA' WHEN '6' THEN 'URGENTE' ELSE 'NAO INFORMADO' END AS DESCGARANVEIC," );
				sSQL.append( "MV.DESCMARCA DESCMARCAVEIC," );
				sSQL.append( "MV.DESCMARCA," );

			}
			else if ( sTipoOS.equals( "O" ) ) {

				sSQL
						.append( "OO.CODOCUL, OO.CODMARCA, OO.CODMOD, OO.CODPRESCR, OO.NUMNFOCUL, OO.DEFEITORECLAM, OO.DEFEITOCONST, OO.GARANOCUL, " );
				sSQL
						.append( "OCL.CODOCUL, OCL.DESCOCUL, OCL.TIPOLENTE, OCL.PONTEARMACAO, OCL.ALTURAMONTAGEM, OCL.ALTURAVISAO, OCL.PUPILALENTE, OCL.CURVATURALENTE, " );
				sSQL
						.append( "PO.ODESFERICO, PO.ODCILINDRICO, PO.ODEIXO, PO.ODADICAO, PO.OEESFERICO, PO.OECILINDRICO, PO.OEEIXO, PO.OEADICAO, PO.DATAPRESCR, " );
				sSQL.append( "M.DESCMARCA," );
				sSQL.append( "MD.DESCMOD," );

			}

			// Service guarantee code translated to text for the reports.
			sSQL.append( "CASE O.GARANSERVOS WHEN '0' THEN 'NAO E GARANTIA' WHEN '1' THEN 'GARANTIA - LOJA' WHEN '2' THEN 'GARANTIA - FAB.' WHEN '3' THEN 'REPARO PRE-AUTORIZADO' WHEN '4' THEN 'FAZER ORCAMENTO' " );
			sSQL
					.append( "WHEN '5' THEN 'ORCAMENTO NA FABRICA' WHEN '6' THEN 'URGENTE' ELSE 'NAO INFORMADO' END AS DESCGARANSERVOS," );
			sSQL
					.append( "I.CODITOS, I.CODPROD, I.QTDITOS, I.PRECOITOS, I.VLRPRODITOS, I.VLRLIQITOS, I.VLRDESCITOS, I.STATUSITOS, I.CANCITOS, " );
			sSQL.append( "P.TIPOPROD, P.CODBARPROD, P.REFPROD, P.DESCPROD, P.CODUNID, P.LOCALPROD, " );
			sSQL.append( "PG.DESCPLANOPAG, I.OBSITOS, VEND.NOMEVEND, VEND.EMAILVEND, " );
			sSQL
					.append( "(SELECT FN.DESCFUNC FROM RHFUNCAO FN WHERE FN.CODEMP=VEND.CODEMPFU AND FN.CODFILIAL=VEND.CODFILIALFU AND FN.CODFUNC=VEND.CODFUNC) DESCFUNC, " );

			sSQL.append( "ME.MENS," );

			sSQL.append( "T.NOMEATEND NOMETECN," );

			// TESTE PARA OS DADOS DO FORNECEDOR (ASSISTENCIA TERCEIRA OU
			// INTERNA)

			if ( sOSTerceiro.equals( "N" ) ) {

				// Issuer data from the OS filial.
				sSQL
						.append( "F.RAZFILIAL, F.NOMEFILIAL, F.CNPJFILIAL, F.INSCFILIAL, F.ENDFILIAL, F.NUMFILIAL, F.BAIRFILIAL, F.CIDFILIAL, F.CEPFILIAL, F.COMPLFILIAL, F.FONEFILIAL, F.FAXFILIAL, F.CELFILIAL, F.WHATSVENDASFILIAL, F.WHATSSERVICOSFILIAL, F.EMAILFILIAL, F.SIGLAUF " );

			}
			else { // assistencia terceirizada

				// Supplier data aliased with the same names as the filial columns, so layouts read
				// either source the same way.
				sSQL
						.append( "FO.RAZFOR RAZFILIAL, FO.FONEFOR FONEFILIAL, FO.FAXFOR FAXFILIAL, FO.CELFOR CELFILIAL, '' WHATSVENDASFILIAL, '' WHATSSERVICOSFILIAL, FO.EMAILFOR EMAILFILIAL, FO.SITEFOR SITEFILIAL, FO.NOMEFOR NOMEFILIAL, FO.ENDFOR ENDFILIAL, " );
				sSQL
						.append( "FO.NUMFOR NUMFILIAL, FO.COMPLFOR COMPLFILIAL, FO.BAIRFOR BAIRFILIAL, FO.CNPJFOR CNPJFILIAL, FO.INSCFOR INSCFILIAL, FO.CIDFOR CIDFILIAL, FO.CEPFOR CEPFILIAL, FO.SIGLAUF " );

			}

			// Client, plan and commissioner are joined in WHERE, so an OS missing any of them
			// returns no rows.
			sSQL.append( "FROM VDCLIENTE C, FNPLANOPAG PG, VDVENDEDOR VEND, VDORDSERVICO O " );
			sSQL
					.append( "INNER JOIN SGFILIAL F ON (F.CODEMP=O.CODEMP AND F.CODFILIAL=O.CODFILIAL) " );
			sSQL
					.append( "LEFT JOIN VDORDSERVICOCLI OC ON (OC.CODOS=O.CODOS AND OC.CODFILIAL=O.CODFILIAL AND OC.CODEMP=O.CODEMP) " );

			if ( sTipoOS.equals( "A" ) ) {

				sSQL
						.append( "LEFT JOIN VDORDSERVICOAPAR OA ON (OA.CODOS=O.CODOS AND OA.CODFILIAL=O.CODFILIAL AND OA.CODEMP=O.CODEMP) " );
				sSQL
						.append( "LEFT JOIN EQAPARELHO A ON (A.CODAPAR=OA.CODAPAR AND A.CODFILIAL=OA.CODFILIALAP AND A.CODEMP=OA.CODEMPAP) " );
				sSQL
						.append( "LEFT JOIN EQMARCA M ON (M.CODMARCA=OA.CODMARCA AND M.CODFILIAL=OA.CODFILIALMC AND M.CODEMP=OA.CODEMPMC) " );
				sSQL
						.append( "LEFT JOIN EQMODELO MD ON (MD.CODMOD=OA.CODMOD AND MD.CODFILIAL=OA.CODFILIALMO AND MD.CODEMP=OA.CODEMPMO) " );

			}
			else if ( sTipoOS.equals( "V" ) ) {

				sSQL
						.append( "LEFT JOIN VDORDSERVICOVEIC OV ON (OV.CODOS=O.CODOS AND OV.CODFILIAL=O.CODFILIAL AND OV.CODEMP=O.CODEMP) " );
				sSQL
						.append( "LEFT JOIN VDVEICULO V ON (V.CODVEIC=OV.CODVEIC AND V.CODFILIAL=OV.CODFILIALVE AND V.CODEMP=OV.CODEMPVE) " );
				sSQL
						.append( "LEFT JOIN EQMARCA MV ON (MV.CODMARCA=V.CODMARCA AND MV.CODFILIAL=V.CODFILIALMC AND MV.CODEMP=V.CODEMPMC) " );

			}
			else if ( sTipoOS.equals( "O" ) ) {

				sSQL
						.append( "LEFT JOIN VDORDSERVICOOCUL OO ON (OO.CODOS=O.CODOS AND OO.CODFILIAL=O.CODFILIAL AND OO.CODEMP=O.CODEMP) " );
				sSQL
						.append( "LEFT JOIN EQOCULOS OCL ON (OCL.CODOCUL=OO.CODOCUL AND OCL.CODFILIAL=OO.CODFILIALOC AND OCL.CODEMP=OO.CODEMPOC) " );
				sSQL
						.append( "LEFT JOIN VDPRESCROCULOS PO ON (PO.CODPRESCR=OO.CODPRESCR AND PO.CODFILIAL=OO.CODFILIALPR AND PO.CODEMP=OO.CODEMPPR) " );
				sSQL
						.append( "LEFT JOIN EQMARCA M ON (M.CODMARCA=OO.CODMARCA AND M.CODFILIAL=OO.CODFILIALMC AND M.CODEMP=OO.CODEMPMC) " );
				sSQL
						.append( "LEFT JOIN EQMODELO MD ON (MD.CODMOD=OO.CODMOD AND MD.CODFILIAL=OO.CODFILIALMO AND MD.CODEMP=OO.CODEMPMO) " );

			}

			// First parameter: the message code, bound below according to sVias.
			sSQL.append( "LEFT JOIN SGMENSAGEM ME ON (ME.CODMENS=?) " );

			// Cancelled items are excluded; an OS without items still returns one row with null
			// item columns.
			sSQL
					.append( "LEFT JOIN VDITORDSERVICO I ON (I.CODEMP=O.CODEMP AND I.CODFILIAL=O.CODFILIAL AND I.CODOS=O.CODOS AND I.TIPOOS=O.TIPOOS AND I.CANCITOS <> 'S') " );
			sSQL
					.append( "LEFT JOIN EQPRODUTO P ON (P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD ) " );
			sSQL
					.append( "LEFT JOIN ATATENDENTE T ON (T.CODEMP=O.CODEMPTR AND T.CODFILIAL=O.CODFILIALTR AND T.CODATEND=O.CODTECN ) " );
			// Supplier join parameter, bound second.
			sSQL
					.append( "LEFT JOIN CPFORNECED FO ON (FO.CODFOR=? AND FO.CODFILIAL=F.CODFILIAL AND FO.CODEMP=F.CODEMP ) " );

			sSQL.append( "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODOS=? " );
			sSQL.append( "AND C.CODEMP=O.CODEMPCL AND C.CODFILIAL=O.CODFILIALCL AND C.CODCLI=O.CODCLI " );
			sSQL
					.append( "AND PG.CODEMP=O.CODEMPPG AND PG.CODFILIAL=O.CODFILIALPG AND PG.CODPLANOPAG=O.CODPLANOPAG " );
			sSQL.append( "AND VEND.CODEMP=O.CODEMPVD AND VEND.CODFILIAL=O.CODFILIALVD AND VEND.CODVEND=O.CODVEND " );

			// "A" means all product types; any other value adds a TIPOPROD filter and one more
			// bound parameter.
			if ( !sTipoProd.equals( "A" ) ) { // "A" traz todos os tipos de produto
				sSQL.append( "AND P.TIPOPROD=? " );
			}

			// sOrdem is placed into ORDER BY as text, so it must be a valid column expression.
			sSQL.append( "ORDER BY P.TIPOPROD, " + sOrdem + ", P.DESCPROD " );

			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			// Parameters bound in placeholder order: message, supplier, empresa, filial, OS, then
			// the optional product type. sVias "6" binds iCodMensPlan (2), any other value
			// iCodMens (1).
			int iInd = 1;

			if ( sVias.equals( "6" ) ) {
				ps.setInt( iInd++, iCodMensPlan );
			}
			else {
				ps.setInt( iInd++, iCodMens );
			}

			ps.setInt( iInd++, iCodForTerc );
			ps.setInt( iInd++, Aplicativo.iCodEmp );
			ps.setInt( iInd++, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( iInd++, iCodOS );

			if ( !sTipoProd.equals( "A" ) ) { // "A" traz todos os tipos de produto
				ps.setString( iInd++, sTipoProd );
			}

			rs = ps.executeQuery();

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Não foi possível carregar o layout de Ordem de Serviço!\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
		}

		return rs;

	}



  /**
   * Asks DLROrdServico for ordering, copies and type, fetches data with getDadosOS, and prints
   * graphically (mode G) or as text (mode T). In graphic mode type 1 prints everything, 2
   * everything with layout OSM14, 3 products only and 4 services only. In text mode type 2 prints
   * products and then services from the same result set.
   */
  public void imprimir( JInternalFrame comp, Connection con, boolean bVisualizar, int iCodOS, 
			  String sTipoOS, int iCodCli,  Boolean bUsaRef, Boolean bUsaCodBarras) {
  	
  	String sOrdem = "";
  	String sVias = "";
  	String sTipo = "";
  	PreparedStatement ps = null;
  	ResultSet rs = null;
  	ResultSet rs1 = null;
  	StringBuffer sRetorno = new StringBuffer();
  	
  	boolean bUsaRefProd = (Boolean) oPrefs[PrefOS.USAREFPROD.ordinal()];
  	boolean bUsaBarrProd = (Boolean) oPrefs[PrefOS.USABARRPROD.ordinal()];

	  try {
	  	DLROrdServico dlo = null;
	  	
	  	
	  	dlo = new DLROrdServico(sOrdemOS, Funcoes.getTipoImpressao(), sLayoutOSPad);
	  	
	  	dlo.setVisible( true );
	  	
	  	// Cancelling the print dialog ends here without querying.
	  	if(!dlo.OK) {
	  		dlo.dispose();
	  		return;
	  	}
	  	
	  	sOrdem = dlo.getOrdem();
	  	sVias = dlo.getVias();
	  	sTipo = dlo.getTipo();
	  	
	  	rs = getDadosOS(con, iCodOS, sOrdem, sVias,"A");
	  	
	  	// An empty result stops with a message; otherwise the cursor is rewound so the printers
	  	// start before the first row.
	  	boolean bReg = rs.next();          
	    
	    if(!bReg) {
        Funcoes.mensagemInforma( null, "Não houve resultado da pesquisa para a Ordem de Serviço!" );
        return;
	    }
	    
	    rs.beforeFirst();
	    
	    if(dlo.getModo().equals("G")) {
	    	
	    	if(sTipo.equals("1")) {
	    		
	    		imprimeGrafico( comp , con, bVisualizar, rs, sVias, iCodOS,
	    	  			  sTipoOS, iCodCli, sTipo , txtStatusOS.getVlrString(),"A", bUsaRefProd, bUsaBarrProd);
	    		
	    		rs.close();

	    	}	
	    	else if(sTipo.equals("2")) {
	    		
	    		// Type 2 closes rs and runs the query again before printing.
	    		rs.close();
	    	
	    		rs = getDadosOS(con, iCodOS, sOrdem, sVias,"A");
	    		
	    		imprimeGrafico( comp , con, bVisualizar, rs, sVias, iCodOS,
	  	  			  sTipoOS, iCodCli, sTipo , txtStatusOS.getVlrString(),"A", bUsaRefProd, bUsaBarrProd);
	    		
	    		rs.close();
	    		
	    	}	
	    	else if(sTipo.equals("3")) {
	    		
	    		rs.close();
	    		
	    		// Products-only query ("P") printed with product filter "C".
	    		rs = getDadosOS(con, iCodOS, sOrdem, sVias, "P");
	    		
	    		imprimeGrafico( comp , con, bVisualizar, rs, sVias, iCodOS,
	  			  sTipoOS, iCodCli, sTipo , txtStatusOS.getVlrString(),"C", bUsaRefProd, bUsaBarrProd);
	    		
	    	}
	    	else if(sTipo.equals("4")) {
	    			    		
	    		rs.close();
	    		
	    		// Services-only query printed with filter "S".
	    		rs = getDadosOS(con, iCodOS, sOrdem, sVias,"S");
	    		
	    		imprimeGrafico( comp , con, bVisualizar, rs, sVias, iCodOS,
	  	  			  sTipoOS, iCodCli, sTipo , txtStatusOS.getVlrString(),"S", bUsaRefProd, bUsaBarrProd);
	    		
	    		
	    	}
	    	
	    }
	    else if(dlo.getModo().equals("T")) {
	    	
	    	if(sTipo.equals("1")) {
	    		
	    		// Text mode reuses rs; the filter argument picks which rows imprimeTexto prints.
	    		imprimeTexto(con, bVisualizar, rs, sVias, iCodOS, sTipoOS, iCodCli, bUsaRef, bUsaCodBarras, txtStatusOS.getVlrString(),"A");
			  	
	    	}
	    	else if (sTipo.equals("2")) {
	    		
	    		imprimeTexto(con, bVisualizar, rs, sVias, iCodOS, sTipoOS, iCodCli, bUsaRef, bUsaCodBarras, txtStatusOS.getVlrString(),"C");
			  	
	    		// Rewind between the two text passes so the services pass sees every row again.
	    		rs.beforeFirst();
			  	
	    		imprimeTexto(con, bVisualizar, rs, sVias, iCodOS, sTipoOS, iCodCli, bUsaRef, bUsaCodBarras,txtStatusOS.getVlrString(),"S");
	    	
	    	}
	    	else if (sTipo.equals("3")) {
	    		
	    		imprimeTexto(con, bVisualizar, rs, sVias, iCodOS, sTipoOS, iCodCli, bUsaRef, bUsaCodBarras,txtStatusOS.getVlrString(),"C");
	    		
	    	}	
	    	else if (sTipo.equals("4")) {
	    		
	    		imprimeTexto(con, bVisualizar, rs, sVias, iCodOS, sTipoOS, iCodCli, bUsaRef, bUsaCodBarras,txtStatusOS.getVlrString(),"S");
	    		
	    	}
	    	
	    }
	    

	  }
	  catch(Exception err) {
	    Funcoes.mensagemErro( 
	        comp, 
	        "Não foi possível carregar o layout de Ordem de Serviço!\n" + humanizaErroBanco(err), true, con, err );
	    err.printStackTrace();
	  }
	  	
	}
	
	/**
	 * Static graphic print: picks a title, makes sure the os/<month-year> folder exists under the
	 * system folder, chooses the layout by sTipo and sVias, previews or prints, then saves a PDF
	 * named after the OS and client, optionally also in the automatic print folder.
	 */
	public static void imprimeGrafico( JInternalFrame comp, Connection con, boolean bVisualizar, ResultSet rs, String sVias, int iCodOS, 
			String sTipoOS, int iCodCli, String sTipo, String Status, String sTipoProd, boolean bUsaRefProd, boolean bUsaBarrProd )  {
		try {

			String sTitulo = "";
			
			// Before closing, the pre-close title is used when configured; an OS in OA with an
			// empty pre-close title falls back to sTituloOrdServico.
			if(!Status.equals("OF")) {
				sTitulo = sTituloOSAntesFech.equals("") ? sTituloOrdServico : sTituloOSAntesFech;
			}
			else
				sTitulo = sTituloOrdServico;
			
			String sOSTerceiro = "N";
			
			int iCodForTerc = 0; 

			if( (Aplicativo.iCodSis == 2) && (sTipoProd.equals( "S" )) ) {
				iCodForTerc = 2612;
				sOSTerceiro = "N";
			}
			
			// The first row supplies the date and names for the PDF path; the cursor is rewound
			// afterwards so the report reads from the start.
			rs.next();
			String sMesAno = Funcoes.dataMMAAAA( rs.getDate( "DTOS" ) );
	
			// PDFs ficam em <pasta do sistema>/os/<mês e ano da OS>
			String sPastaOS = Aplicativo.pastaSistema + "/os";
			// mkdir creates one level, so os is created before os/<month-year>.
			File fPasta = new File( sPastaOS );
			if ( !fPasta.exists() ) {
					fPasta.mkdir();
			}
	
			sPastaOS = Aplicativo.pastaSistema + "/os/" + sMesAno;
			fPasta = new File( sPastaOS );
			if ( !fPasta.exists() ) {
					fPasta.mkdir();
			}
	
			// PDF name uses the OS code padded to eight digits and the trimmed client name.
			String ArqPDF = sPastaOS + "/Ordem de Serviço Nº " + Funcoes.strZero( rs.getString( "CODOS" ), 8 ) + " - "
					+ rs.getString( "NOMECLI" ).trim() + ".pdf";
	
			rs.beforeFirst();
	
			// Report parameters: keys, filiais, city and date text, type and product filter,
			// preference flags, company texts, subreport folder and connection.
			HashMap<String, Object> hParam = new HashMap<String, Object>();
			hParam.put( "CODOS", iCodOS );
			hParam.put( "CODEMP", Aplicativo.iCodEmp );
			hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			hParam.put( "CODFILIALPF", ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			hParam.put( "CIDADEDIAMESANO", Funcoes.getCidadeDiaMesAnoExtenso(Funcoes.getCidadeFilial( con ),new Date() ) );
			hParam.put( "TIPOOS", sTipoOS );
			hParam.put( "TIPOPROD", sTipoProd );
			hParam.put( "OSTERCEIRO", sTipoProd );
			hParam.put( "CODFORTERC", iCodForTerc );
			hParam.put( "USAREFPROD", bUsaRefProd );
			hParam.put( "USABARRPROD", bUsaBarrProd );
			hParam.put( "EMITENTENOMEEMPOS", sEmitenteNomeEmpOS );
			hParam.put( "NOMEEMPRESAOS", sNomeEmpresaOS );
			hParam.put( "SUBREPORT_DIR", "erp/layout/os/" );
			hParam.put( "REPORT_CONNECTION", con );
			
			LinkedHashMap<String, Object> chaveFotos = null;
			chaveFotos = new LinkedHashMap<String, Object>();
			chaveFotos.put( "CODEMP", Aplicativo.iCodEmp);
			chaveFotos.put( "CODFILIAL", ListaCampos.getMasterFilial("VDORDSERVICO"));
			chaveFotos.put( "CODOS", iCodOS);
			
			// Adds the OS photos to the parameters according to the IMPFOTOSOS preference.
			FotosImpressao.prepara(hParam, con, "SGPREFERE4", "IMPFOTOSOS", "VDORDSERVICOFOTO", "OS", chaveFotos);
			
		  EmailBean mail = Aplicativo.getEmailBean();
			
	    // Email recipient is the client's address, for sending from the report window.
	    mail.setPara( EmailBean.getEmailCli( iCodCli, con ) );
	    EPrinterJob dlGr = null;	    
			// Type 2 uses layout OSM14 with the connection, so that report runs its own query; the
			// others feed rs to the layout chosen by sVias 1 to 6.
			if (sTipo.equals("2")) {
				dlGr = new EPrinterJob( "/erp/layout/os/OSM14.jasper", sTitulo , "", comp, hParam, con, mail );
			}
			else if(sVias.equals("1")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOS1ViaRet, sTitulo , "", rs, hParam, comp );
			}
			else if(sVias.equals("2")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOS2ViasPai, sTitulo , "", rs, hParam, comp );
			}
			else if(sVias.equals("3")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOSSemItem, sTitulo , "", rs, hParam, comp );
			}
			else if(sVias.equals("4")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOS1ViaPai, sTitulo , "", rs, hParam, comp );
			}
			else if(sVias.equals("5")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOSBobina, sTitulo , "", rs, hParam, comp );
			}
			else if(sVias.equals("6")) {
				dlGr = new EPrinterJob( "/erp/layout/os/" + sLayoutOSPlanilha, sTitulo , "", rs, hParam, comp );
			}
			
			// Preview shows the window; otherwise the report goes to the printer with a print
			// dialog.
			if ( bVisualizar ) {
				dlGr.setVisible( true );
			}
			else {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}

			// The PDF is exported from the same filled report whether it was previewed or printed.
			byte[] pdf = JasperExportManager.exportReportToPdf( dlGr.getRelatorio() );
			
			FileOutputStream fos = new FileOutputStream( ArqPDF );
			fos.write( pdf );
			
			// With a print folder configured and the user agreeing, a second copy is written
			// there.
			if( (Aplicativo.sPastaImpressao != null) && (!Aplicativo.sPastaImpressao.equals("") )){
				
				if(Funcoes.mensagemConfirma( null, "Deseja encaminhar OS para a Pasta de Impressão automática?" ) == JOptionPane.YES_OPTION){
					
					ArqPDF = Aplicativo.sPastaImpressao.trim() + "/Ordem de Serviço Nº " + Funcoes.strZero( rs.getString( "CODOS" ), 8 ) + " - "
					+ rs.getString( "NOMECLI" ).trim() + ".pdf";
					
					fos.close();
					fos = new FileOutputStream( ArqPDF );
					fos.write( pdf );
					
				}
				
			}
			
			fos.close();
			fos = null;

		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( null,
					"Não foi possível carregar o layout de Ordem de Serviço!\n" + err.getMessage(), true, Aplicativo.con, err );
			err.printStackTrace();
		}
	}

	public void imprimeTexto(Connection con, boolean bVisualizar,
			ResultSet rs, String sVias, int iCodOS, String sTipoOS,
			int iCodCli, boolean bUsaRef, boolean bUsaCodBarras,
			String Status, String sTipoProd) {

		// Many counters and values declared here are only assigned, not read, in the code below.
		String sLinhaComp = Funcoes.replicate("-", 135);
		Vector<?> vDesc = null;
		Vector<?> vObs = null;
		ImprimeOS imp = new ImprimeOS("", con);
		boolean bImpOK = false;
		int linPag = imp.verifLinPag() - 1;
		boolean bRec = false;
		boolean bImpSoma = false;
		boolean bImpCab = true;
		boolean bprimPesq = true;
		boolean bUsarDescOS = false;
		boolean bAbriueNaoFechou = false;
		int casaDecFin = Aplicativo.casasDecFin;
		int maxLine = 56;
		int maxLinep = 23;
		int iLinha = 0;
		int contItem = 0;
		int iQtdItem = 0;
		float fPrcTotal = 0;
		float fDescTotal = 0;
		double dSubTotal = 0;
		BigDecimal bdTotalItem = new BigDecimal(0);
		BigDecimal bdTotProdutos = new BigDecimal(0);
		BigDecimal bdTotServico = new BigDecimal(0);
		BigDecimal bdSubTotal = new BigDecimal(0);
		// Guarda o total do produto que esta sendo dividido em series
		BigDecimal bdSomaProducao = new BigDecimal(0);
		// Variavel para guardar a hora.
		String sHora = "";
		// Caso seja produtos (caracteristicas).
		String sCaracProd = null;
		// Hora atual impressa no cabecalho
		Calendar cHora = Calendar.getInstance();
		// Title chosen from the Status argument.
		String sTitulo = "";

		if (!Status.equals("F")) {
			sTitulo = "CONFERÊNCIA DA OS";
		} else {
			sTitulo = "ORDEM DE SERVIÇO";
		}

		try {

			// Starts a new print job with the fixed title.
			imp.limpaPags();

			imp.setTitulo("ORDEM DE SERVICO");
			
			// Company header values by index: 0 name, 1 phone, 2 fax, 6 street, 7 number, 9 city,
			// 10 CNPJ, 11 state registration, as used below.
			String[] sVal = imp.getValCab();

			// Current time as HH:MM:SS with zero padding for the header.
			sHora = 
					Funcoes.strZero(String.valueOf(cHora.get(Calendar.HOUR_OF_DAY)),2) + ":" +
					Funcoes.strZero(String.valueOf(cHora.get(Calendar.MINUTE)),2) + ":" +
					Funcoes.strZero(String.valueOf(cHora.get(Calendar.SECOND)),2);

			while (rs.next()) {
				
				// C skips service rows, S skips non-service rows, other values keep every row. The
				// conditional operator binds looser than &&, so for values other than C the test
				// is sTipoProd equals S and the row type is not S.
				if (sTipoProd.equals("C") ? rs.getString("TIPOPROD").equals(
						"S") : sTipoProd.equals("S")
						&& !rs.getString("TIPOPROD").equals("S")) {
					continue;
				}

				// Row 0 means a fresh page, so the full header block is printed.
				if (imp.pRow() == 0) {
					bAbriueNaoFechou = true;
					imp.sexto();
					imp.montaCab();
					// A third-party job on a services printout replaces the issuer header with
					// supplier data, and the header values are read again.
					if ((Aplicativo.iCodSis == 2) && (cbTipoExec.getVlrString().equals("T"))&&(sTipoProd.equals("S"))){
						imp.montaCabFornec(2612);
						sVal = imp.getValCab();	
					}
				    imp.say(1, imp.normal());
					imp.say(0, "+" + Funcoes.replicate("-",78) + "+");
					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(60, "Código OS: " + rs.getString("CODOS"));
					imp.say(80, "|");

					imp.say(2,
							imp.expandido() + sTitulo
									+ imp.retiraExpandido());

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "Emitente: "+sVal[0].trim());
					imp.say(72, "PÁG: " + Funcoes.alinhaDir(imp.getPagAtual()+1,2));
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "Fone:" + sVal[1]);
					imp.say(24, "Fax:" + sVal[2]);
					imp.say(48, "Dt.Emissão: "+ Funcoes.dateToStrDate(new Date()));
					imp.say(71, sHora);	
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "End.: "+sVal[6].trim()+" No.:"+sVal[7].trim()+" - "+sVal[9].trim());
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "CNPJ: "+sVal[10].trim()+"   Insc.Est.:"+sVal[11].trim());
					imp.say(62, "ID.USU.: "+ Aplicativo.strUsuario.toUpperCase());
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");					
					imp.say(3, "Abert.: "+ Funcoes.sqlDateToStrDate(rs.getDate("DTOS")) + "-" + rs.getTime("HINS"));
					imp.say(31, "Fecham.: "+ Funcoes.sqlDateToStrDate(rs.getDate("DATAFECHAM")) + "-" + (rs.getString("HORAFECHAM")!=null?rs.getTime("HORAFECHAM"):""));
					imp.say(60, "Reaber.: "+ Funcoes.sqlDateToStrDate(rs.getDate("DTREABERTA")) );
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "+" + Funcoes.replicate("-",78) + "+");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "Cliente: "+( (rs.getString("RAZCLI")!=null)?rs.getString("RAZCLI").trim()+"-"+rs.getInt("CODCLI"):"" ) );
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "Endereço:"+
							( (rs.getString("ENDCLI")!=null)?rs.getString("ENDCLI").trim()+
									((rs.getString("NUMCLI")!=null)? " , "+rs.getString("NUMCLI").trim():"") +
									((rs.getString("BAIRCLI")!=null)?" - "+rs.getString("BAIRCLI").trim():"") +
									((rs.getString("CIDCLI")!=null)?" / "+rs.getString("CIDCLI").trim():"") +
									((rs.getString("UFCLI")!=null)?" - "+rs.getString("UFCLI").trim():""):"" ) );
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, "Fone/Fax:"+
							(rs.getString("FONECLI")!=null?Funcoes.setMascara(rs.getString("FONECLI").trim(),"####-####"):"")+
							" / "+
							(rs.getString("FAXCLI")!=null?Funcoes.setMascara(rs.getString("FAXCLI").trim(),"####-####"):""));
					imp.say(43, "Cont:"+
								(rs.getString("ContCli")!=null?rs.getString("ContCli").trim():""));
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0, "|");
					imp.say(3, (	(rs.getString("CpfCli")!=null)?"CPF:"+Funcoes.setMascara(rs.getString("CpfCli"),"###.###.###-##"):
							"CNPJ:"+Funcoes.setMascara(rs.getString("CnpjCli"),"##.###.###/####-##") ));
					imp.say(43, (	(rs.getString("RgCli")!=null)?"RG: "+rs.getString("RgCli") :
                        "I.E.:"+(rs.getString("InscCli")!=null?rs.getString("InscCli"):"") ) );
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"+" + Funcoes.replicate("-",78) + "+");
					imp.pulaLinha(1, imp.normal());
					imp.say(1, "|");
					imp.say(3, "Serviço: "+(	(rs.getString("DESCSERVOS")!=null)?rs.getString("DESCSERVOS").trim():""	));
					imp.say(80, " |");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(1, "|");
					imp.say(3, "Garantia: "+(	("2".equals(rs.getString("GARANSERVOS")))?"SIM":"NÃO" ));
					imp.say(17, "Técnico/Mecânico: ");
					imp.say(53, "Prev.conclusão: "+Funcoes.sqlDateToStrDate(rs.getDate("PREVCONCSERVOS")));
					imp.say(80, " |");

					imp.pulaLinha(1, imp.normal());
					// Appliance and vehicle OS add their own equipment block; glasses OS print
					// none here.
					if (sTipoOS.equals("A")){
					  imp.say(0,"+" + Funcoes.replicate("-",78) + "+");
					  imp.pulaLinha(1, imp.normal());
					  imp.say(1, "|");					
					  imp.say(3, "Aparelho: "+(	(rs.getString("DESCAPAR")!=null)?rs.getString("DESCAPAR").trim():""	));
					  imp.say(36,"Marca: "+(	(rs.getString("DESCMARCA")!=null)?rs.getString("DESCMARCA").trim():""	));
					  imp.say(55,"Modelo: "+(	(rs.getString("DESCMOD")!=null)?rs.getString("DESCMOD").trim():""	));
					  imp.say(80, " |");
					
					  imp.pulaLinha(1, imp.normal());
					  imp.say(1, "|");
					  imp.say(3, "Voltagem: "+( (rs.getString("VOLTAGAPAR")!=null)?rs.getString("VOLTAGAPAR").trim():"") );
					  imp.say(17,"No.Serie: "+( (rs.getString("NUMSERIEAPAR")!=null)?rs.getString("NUMSERIEAPAR").trim():"") );
					  imp.say(80, " |");
					  imp.pulaLinha(1, imp.normal());
				    } else if (sTipoOS.equals("V")) {
					  imp.say(0,"+" + Funcoes.replicate("-",78) + "+");
					  imp.pulaLinha(1, imp.normal());
					  imp.say(1, "|");					
					  imp.say(3, "Veículo:"+(	(rs.getString("DESCVEIC")!=null)?rs.getString("DESCVEIC").trim():""	));
					  imp.say(40,"Cor:"+(	(rs.getString("DESCCORVEIC")!=null)?rs.getString("DESCCORVEIC").trim():""	));
					  imp.say(65,"Placa:"+(	(rs.getString("PLACAVEIC")!=null)?rs.getString("PLACAVEIC").trim():""	));
					  imp.say(80, " |");
					
					  imp.pulaLinha(1, imp.normal());
					  imp.say(1, "|");
					  imp.say(3, "Chassi: "+( (rs.getString("CHASSIVEIC")!=null)?rs.getString("CHASSIVEIC").trim():"") );
					  imp.say(42,"No.Motor: "+( (rs.getString("MOTORVEIC")!=null)?rs.getString("MOTORVEIC").trim():"") );
					  imp.say(80, " |");
					  imp.pulaLinha(1, imp.normal());

					  imp.say(1, "|");
					  imp.say(3, "Kilometragem: "+( (rs.getString("KMVEIC")!=null)?rs.getString("KMVEIC").trim():"") );
					  imp.say(42,"Motorista: ");
					  imp.say(80, " |");
					  imp.pulaLinha(1, imp.normal());
				    }
					// Column frame of the item table, repeated after the column titles.
					imp.say(0,"|" + Funcoes.replicate("-",7) + "+");
					imp.say(10,Funcoes.replicate("-",3) + "+");
					imp.say(14,Funcoes.replicate("-",1) + "+");
					imp.say(16,Funcoes.replicate("-",41) + "+");
					imp.say(58,Funcoes.replicate("-",10) + "+");
					imp.say(69,Funcoes.replicate("-",11) + "+");

					imp.pulaLinha(1, imp.normal());
					imp.say(0,"|");
					imp.say(3," QTD");
					imp.say(9,"|UN");
					if (sTipoProd.equals("C")) {
						imp.say(13,"|T|Descrição Produtos");
					} else if (sTipoProd.equals("S")) {
						imp.say(13,"|T|Descrição Serviços");
					} else {
						imp.say(13,"|T|Descrição Produtos/Serviços");
					}
					if (bUsaRef) {
						imp.say(52, "Ref. |");
					} else if (bUsaCodBarras) {
						imp.say(49, "Cod.Bar.|");
					} else {
						imp.say(52, "Cod. |");
					}
					imp.say(58," Unitario |");
					imp.say(72,"Total");					
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0,"|" + Funcoes.replicate("-",7) + "+");
					imp.say(10,Funcoes.replicate("-",3) + "+");
					imp.say(14,Funcoes.replicate("-",1) + "+");
					imp.say(16,Funcoes.replicate("-",41) + "+");
					imp.say(58,Funcoes.replicate("-",10) + "+");
					imp.say(69,Funcoes.replicate("-",11) + "+");
				}

				// Quantity sum is kept in an int, so each addition is truncated: quantities 1.5
				// then 2.5 give 1 then 3.
				iQtdItem += rs.getFloat("QTDITOS");
				// Line total as quantity times price in float.
				fPrcTotal = rs.getFloat("QTDITOS") * rs.getFloat("PRECOITOS");
				fDescTotal += rs.getFloat("PRECOITOS") - rs.getFloat("VLRLIQITOS");

				// Cancelled items add to bdTotalItem; per-type totals below take every printed
				// row.
				if ((rs.getString("STATUSITOS")!=null && rs.getString("STATUSITOS").equals("CA")) || (rs.getString("CANCITOS")!=null && rs.getString("CANCITOS").equals("S"))) {
					bdTotalItem = bdTotalItem.add(new BigDecimal(fPrcTotal)
							.divide(new BigDecimal(1), casaDecFin, 4));
				}
				// Service and product totals feed the footer for the C and S printouts.
				if (rs.getString("TIPOPROD").equals("S")) {
					 bdTotServico = bdTotServico.add(new BigDecimal(fPrcTotal).divide(new BigDecimal(1),casaDecFin, 4));
				} else {
					 bdTotProdutos = bdTotProdutos.add(new BigDecimal(fPrcTotal).divide(new BigDecimal(1),casaDecFin, 4));
				}

				imp.pulaLinha(1, imp.normal());
				imp.say(0,"| " + String.valueOf(rs.getFloat("QTDITOS")));
				imp.say(9,"|" +(rs.getString("CODUNID")!=null?rs.getString("CODUNID").trim():""));
				imp.say(13,"|" + rs.getString("TIPOPROD"));

				// The description is cut to 29, 27 or 35 characters to leave room for the
				// reference, barcode or code column.
				if (bUsaRef) {
					imp.say(15, "|" + ( (rs.getString("DESCPROD")!=null)?(rs.getString("DESCPROD").length() > 29)?
								rs.getString("DESCPROD").substring(0,29).trim():rs.getString("DESCPROD").trim() : "" ));
					imp.say(44, rs.getString("REFPROD").trim());
				} else if (bUsaCodBarras) {
					imp.say(15, "|" + ( (rs.getString("DESCPROD")!=null)?(rs.getString("DESCPROD").length() > 27)?
							rs.getString("DESCPROD").substring(0, 27).trim() : rs.getString("DESCPROD").trim() : "" ));
					imp.say(44,rs.getString("CODBARPROD").trim());
				} else {
					imp.say(15, "|" + ( (rs.getString("DESCPROD")!=null)?(rs.getString("DESCPROD").length() > 35)?
								rs.getString("DESCPROD").substring(0,35).trim() : rs.getString("DESCPROD").trim() : "" ));
					imp.say(49, Funcoes.alinhaDir(rs.getInt("CODPROD"),7));
				}
						
				imp.say(57,"|" + Funcoes.strDecimalToStrCurrency(9,casaDecFin, (rs.getString("PRECOITOS")!=null?rs.getString("PRECOITOS").trim():"") ));

				// Cancelled rows print CANCELADO instead of a value and stay out of dSubTotal.
				if ((rs.getString("STATUSITOS")!=null && rs.getString("STATUSITOS").equals("CA")) || (rs.getString("CANCITOS")!=null && rs.getString("CANCITOS").equals("S"))) {
					imp.say(68,"|");
					imp.say(70,"CANCELADO");
					imp.say(70,"CANCELADO");
				} else {
					imp.say(68,"|" + Funcoes.strDecimalToStrCurrency(11,2,(rs.getString("VLRLIQITOS")!=null?rs.getString("VLRLIQITOS").trim():"")));
					bdSubTotal.add(rs.getBigDecimal("VLRLIQITOS"));
					// Running net sum of non-cancelled items, used as the partial total on full
					// pages.
					dSubTotal += rs.getDouble("VLRLIQITOS");
				}

				imp.say(80, "|");

				contItem++;

				if ((rs.getInt(1) == contItem) || (imp.pRow() == maxLine)) {

					iLinha = imp.pRow();

					// Último item a ser impresso.
					if (rs.getInt(1) == contItem) {

						if (bImpSoma) {
							bImpSoma = false;
							iLinha = imp.pRow();
							imp.pulaLinha(1, imp.normal());
							imp.say(0, "|");
							imp.say(9, "| ");
							imp.say(13,"|");
							imp.say(15, "| TOTAL DO PRODUTO");
							imp.say(57, "| ");
							imp.say(68, "|");
							imp.say(69, Funcoes.strDecimalToStrCurrency(11, casaDecFin, bdSomaProducao.toString()));
							bdSomaProducao = new BigDecimal(0);
							imp.say(80, "|");
						}

						// A general or item discount on the OS adds a discount line; the general
						// discount takes precedence.
						if (rs.getFloat("VLRDESCOS") > 0
								|| rs.getFloat("VLRDESCITOS") > 0) {
							bUsarDescOS = true;
						}

						if (bUsarDescOS) {

							if (rs.getFloat("VLRDESCOS") > 0) {

								imp.pulaLinha(1, imp.normal());
								imp.say(0, "|");
								imp.say(9, "| ");
								imp.say(13,"|");
								imp.say(15, "| DESCONTO (-)");
								imp.say(57, "| ");
								imp.say(68, "|");
								imp.say(69,Funcoes.strDecimalToStrCurrency(11,casaDecFin, (rs.getString("VLRDESCOS")!=null?rs.getString("VLRDESCOS").trim():"") ));
								imp.say(80, "|");

							} else if (rs.getFloat("VLRDESCITENS") > 0) {

								iLinha = imp.pRow();
								imp.pulaLinha(1, imp.normal());
								imp.say(0, "|");
								imp.say(9, "| ");
								imp.say(13,"|");
								imp.say(15, "| DESCONTO NOS ITENS (-)");
								imp.say(57, "| ");
								imp.say(68, "|");
								imp.say(69,Funcoes.strDecimalToStrCurrency(11,casaDecFin, (rs.getString("VLRDESCITENS")!=null?rs.getString("VLRDESCITENS").trim():"") ));
								imp.say(80, "|");
							}							
							
						}

						iLinha = imp.pRow();
						
						for (int y = 0; y < (23-iLinha); y++) {
								imp.pulaLinha(1, imp.normal());
								imp.say(0,"|");
								imp.say(9,"|");
								imp.say(13,"|");
								imp.say(15,"|");
								imp.say(57,"| ");
								imp.say(68,"|");
								imp.say(80,"|");
						}

					}
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"+" + Funcoes.replicate("-",7) + "+");
					imp.say(10,Funcoes.replicate("-",3) + "+");
					imp.say(14,Funcoes.replicate("-",1) + "+");
					imp.say(16,Funcoes.replicate("-",41) + "+");
					imp.say(58,Funcoes.replicate("-",10) + "+");	
					imp.say(69,Funcoes.replicate("-",11) + "+");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(1, "|" + Funcoes.alinhaDir(iQtdItem, 7));
					imp.say(9, "|---|");
					imp.say(15, "Vend.:"+
							( (rs.getString("NomeVend")!=null)?(rs.getString("NomeVend").length() > 10)?
							rs.getString("NomeVend").substring(0,10) : rs.getString("NomeVend").trim() : "" ) );
					imp.say(32, "|Pg.:"+
								 ( (rs.getString("DESCPLANOPAG")!=null)?(rs.getString("DESCPLANOPAG").length() > 35)?
								 rs.getString("DESCPLANOPAG").substring(0,15):rs.getString("DESCPLANOPAG").trim() : "" ) );

					// On a page that stopped at maxLine the label reads Parc. instead of Total.
					if (sTipoProd.equals("C")) {
						if (iLinha == maxLine) {
							imp.say(58, "|Parc.:");
						} else {
							imp.say(58, "|Total:");
						}
						imp.say(68, Funcoes.strDecimalToStrCurrency(13,2, bdTotProdutos.toString()));
					} else if (sTipoProd.equals("S")) {
						if (iLinha == maxLine) {
							imp.say(58, "|Parc.:");
						} else {
							imp.say(58, "|Total:");
						}
						imp.say(68, Funcoes.strDecimalToStrCurrency(13,2, bdTotServico.toString()));
					} else {
						// Printout of all types: partial pages show the running net sum, the final
						// page the OS net value.
						if (iLinha == maxLine) {
							imp.say(58, "|Parc.:");
							imp.say(68,	Funcoes.strDecimalToStrCurrency(13,2, String.valueOf(dSubTotal)));
						} else {
							imp.say(58, "|Total:");
							imp.say(68,	Funcoes.strDecimalToStrCurrency(13,2, (rs.getString("VLRLIQOS")!=null?rs.getString("VLRLIQOS").trim():"")));
						}
					}
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"+" + Funcoes.replicate("-",7) + "+");
					imp.say(10,Funcoes.replicate("-",3) + "+");
					imp.say(14,Funcoes.replicate("-",43) + "+");
					imp.say(58,Funcoes.replicate("-",22) + "+");	
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"|");
					if (sTipoProd.equals("A")){
						imp.say(2, "Total Serviços:");
						imp.say(18,Funcoes.strDecimalToStrCurrency(11,2, bdTotServico.toString()));
					}
					// Signature area; the all-types printout also shows the services total here.
					imp.say(50, "| Ass.: ");
					imp.say(80, "|");
					
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"+" + Funcoes.replicate("-",48) + "+");
					imp.say(50,Funcoes.replicate("-",29) + "+");
					imp.pulaLinha(1, imp.normal());
					imp.say(0,"|OBS.: "+ ( (rs.getString("OBSOS")!=null && !rs.getString("OBSOS").trim().equals(""))?
									( (rs.getString("OBSOS").length() > 72)?
									rs.getString("OBSOS").substring(0,72):rs.getString("OBSOS") ).replaceAll("\n\t", " "):"" )    );
					imp.say(80, "|");

					imp.pulaLinha(1, imp.normal());
					imp.say(0,"+" + Funcoes.replicate("-",78) + "+");

					imp.pulaLinha(1, imp.normal());
					imp.say(2, "Acme Sistemas - www.acmesistemas.example");
					imp.pulaLinha(1, imp.normal());
					
					// Resets the row counter and counts a page, so the next row starts a new
					// header.
					imp.setPrc(0, 0);
					imp.incPags();
					bAbriueNaoFechou = false;					
				}
			}

			// Fecha a ultima pagina caso tenha ficado aberta
			if (bAbriueNaoFechou) {
				// Reads the first row again for the commissioner, plan and observation fields of
				// the footer.
				rs.beforeFirst();
				rs.next();

				imp.pulaLinha(1, imp.normal());
				imp.say(0,"+" + Funcoes.replicate("-",7) + "+");
				imp.say(10,Funcoes.replicate("-",3) + "+");
				imp.say(14,Funcoes.replicate("-",1) + "+");
				imp.say(16,Funcoes.replicate("-",41) + "+");
				imp.say(58,Funcoes.replicate("-",10) + "+");	
				imp.say(69,Funcoes.replicate("-",11) + "+");	

				imp.pulaLinha(1, imp.normal());
				imp.say(1, "|" + Funcoes.alinhaDir(iQtdItem, 7));
				imp.say(9, "|---|");
				imp.say(15, "Vend.:"+
						( (rs.getString("NomeVend")!=null)?(rs.getString("NomeVend").length() > 10)?
						rs.getString("NomeVend").substring(0,10) : rs.getString("NomeVend").trim() : "" ) );
				imp.say(32, "|Pg.:"+
							 ( (rs.getString("DESCPLANOPAG")!=null)?(rs.getString("DESCPLANOPAG").length() > 35)?
							 rs.getString("DESCPLANOPAG").substring(0,15):rs.getString("DESCPLANOPAG").trim() : "" ));
					
				if (sTipoProd.equals("C")) {
					if (iLinha == maxLine) {
						imp.say(58, "|Parc.:");
					} else {
						imp.say(58, "|Total:");
					}
					imp.say(68, Funcoes.strDecimalToStrCurrency(13,2, bdTotProdutos.toString())  );
				} else if (sTipoProd.equals("S")) {
					if (iLinha == maxLine) {
						imp.say(58, "|Parc.:");
					} else {
						imp.say(58, "|Total:");
					}
					imp.say(68, Funcoes.strDecimalToStrCurrency(13,2, bdTotServico.toString())  );
				} else {
					if (iLinha == maxLine) {
						imp.say(58, "|Parc.:");
						imp.say(68,	Funcoes.strDecimalToStrCurrency(13,2, String.valueOf(dSubTotal))  );
					} else {
						imp.say(58, "|Total:");
						imp.say(68,	Funcoes.strDecimalToStrCurrency(13,2, (rs.getString("VLRLIQOS")!=null?rs.getString("VLRLIQOS").trim():"")  ));
					}				
				}				
				
				imp.say(80, "|");
				
				imp.pulaLinha(1, imp.normal());
				imp.say(0,"+" + Funcoes.replicate("-",7) + "+");
				imp.say(10,Funcoes.replicate("-",3) + "+");
				imp.say(14,Funcoes.replicate("-",43) + "+");
				imp.say(58,Funcoes.replicate("-",22) + "+");	
				
				imp.pulaLinha(1, imp.normal());
				imp.say(0,"|");
				if (sTipoProd.equals("A")){
					imp.say(2, "Total Serviços:");
					imp.say(18,Funcoes.strDecimalToStrCurrency(11,2, bdTotServico.toString()));
				}
				imp.say(50, "| Ass.: ");
				imp.say(80, "|");

				imp.pulaLinha(1, imp.normal());
				imp.say(0,"+" + Funcoes.replicate("-",48) + "+");
				imp.say(50,Funcoes.replicate("-",29) + "+");
				imp.pulaLinha(1, imp.normal());
				imp.say(0,"|OBS.: "+( (rs.getString("OBSOS")!=null && !rs.getString("OBSOS").trim().equals(""))?
								( (rs.getString("OBSOS").length() > 72)?
								rs.getString("OBSOS").substring(0,72):rs.getString("OBSOS") ).replaceAll("\n\t", " "):"" ) );
				imp.say(80, "|");

				imp.pulaLinha(1, imp.normal());
				imp.say(0,"+" + Funcoes.replicate("-",78) + "+");

				imp.pulaLinha(1, imp.normal());
				imp.say(2, "Acme Sistemas - www.acmesistemas.example");
				imp.pulaLinha(1, imp.normal());
				imp.setPrc(0, 0);
				imp.incPags();
				bAbriueNaoFechou = false;
			}
			// Ends recording, then commits when auto-commit is off.
			imp.fechaGravacao();
			if (!con.getAutoCommit()) {
				con.commit();
			}

		} catch (SQLException err) {
			Funcoes.mensagemErro(null,
					"Erro SQL ao consultar a tabela de Ord.de Serviço(OS)!"
							+ humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		} catch (Exception err) {
			Funcoes.mensagemErro(null, "Erro ao gerar Ord.de Serviço(OS)!"
					+ humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		} finally {
			vDesc = null;
			vObs = null;
		}

		// Preview opens the on-screen view; otherwise the job is printed directly.
		if (bVisualizar) {
			imp.preview(this);
		} else {
			imp.print();
		}
	}

	/**
	 * Reads SGPREFERE1 joined with SGPREFERE4 for the session master filial and returns one slot
	 * per PrefOS constant, while setting the static layout names and titles and instance settings
	 * such as sTipoOS. With no row every slot stays null; on errors a message is shown and the
	 * partly filled array is returned.
	 */
	private Object[] prefs() {
		
		// Falls back to the application connection, since the constructor calls this before
		// setConexao supplies one.
		if(con == null) {
			con = Aplicativo.con;
		}
		
		final Object[] oRetorno = new Object[ PrefOS.values().length ];
		StringBuffer sSQL = new StringBuffer(); 
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			sSQL.append( "SELECT P1.USAREFPROD, P1.USALIQREL, P1.TIPOPRECOCUSTO, P1.CODTIPOMOV2, P1.USALOTEOS, P1.CONTESTOQ, " );
			sSQL.append( "P1.ORDNOTA, P1.DESCCOMPPED, P1.OBSCLIVEND, P1.BUSCACODPRODGEN, P1.VENDAMATPRIM, P1.TABTRANSPOS, " );
			sSQL.append( "P1.USABARRPROD, P1.USARCLASSIFVEN, P1.TITPRECOAUX01, P1.TITPRECOAUX02, P1.TITPRECOAUX03, " );
			sSQL.append( "P1.TITPRECOAUX04, COALESCE(P1.PERMAXDESC,0) PERMAXDESC, P1.BLOQDIMINPRCVEN, " );
			sSQL.append( "P4.USAOSSEQ, P4.TIPOOS, P4.TITULOORDSERVICO, P4.TITULOOSANTESFECH, P4.RECALCPCOS, P4.MODOIMPDAV,  ");
			sSQL.append( "COALESCE(P4.INSERIROS, 'S') INSERIROS, P4.BANCOFORNECSERVICO, P4.LAYOUTOS1VIARET, P4.LAYOUTOS2VIASPAI, ");
			sSQL.append( "P4.LAYOUTOSSEMITEM, P4.LAYOUTOSBOBINA, P4.LAYOUTOSPLANILHA, P4.LAYOUTOS1VIAPAI, P4.LAYOUTOSPAD, P4.BLOQOSSEMSERV, ");
			sSQL.append( "P4.EMITENTENOMEEMPOS, P4.NOMEEMPRESAOS, P4.EXIBEABACLIAVULSOOS, P4.PERMDESCITEMOS, P4.BLOQOSSEMEQUIP, P4.EXIGECLICADASTRADOOS, P4.HABILITAFORMPAGOS, P4.USATEFCAPPTA ");
			sSQL.append( "FROM SGPREFERE1 P1 " );
			// LEFT JOIN, so a missing SGPREFERE4 row still returns the SGPREFERE1 values with
			// nulls for the P4 columns.
			sSQL.append( "LEFT JOIN SGPREFERE4 P4 ON P4.CODFILIAL=P1.CODFILIAL AND P4.CODEMP=P1.CODEMP " );	
			sSQL.append( "WHERE P1.CODEMP=? AND P1.CODFILIAL=? " );
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();
			
			if(rs.next()) {

				// UsaRefProd is trimmed without a null check, so the column must be filled.
				oRetorno[ PrefOS.USAREFPROD.ordinal() ] = new Boolean( rs.getString( "UsaRefProd" ).trim().equals( "S" ) );
				
				// A null UsaLiqRel becomes false and asks the user to fill the preference.
				if( rs.getString( "UsaLiqRel" ) == null ) {
					oRetorno[ PrefOS.USALIQREL.ordinal() ] = new Boolean( false );
					Funcoes.mensagemInforma( this, "Preencha opção de desconto em Preferências!" );
				}
				else {
					oRetorno[ PrefOS.USALIQREL.ordinal() ] = new Boolean( rs.getString( "UsaLiqRel" ).trim().equals( "S" ) );
				}
				
				// TipoPrecoCusto M (médio) gives true.
				oRetorno[ PrefOS.TIPOPRECOCUSTO.ordinal() ] = new Boolean( rs.getString( "TipoPrecoCusto" ).equals( "M" ) );    // M=Médio
				
				// A null movement type becomes 0.
				if(rs.getString( "CODTIPOMOV2" ) != null) {
					oRetorno[ PrefOS.CODTIPOMOV2.ordinal() ] = new Integer( rs.getInt( "CODTIPOMOV2" ) );
				}
				else {
					oRetorno[ PrefOS.CODTIPOMOV2.ordinal() ] = new Integer( 0 );
				}
				
				// These null-safe reads default to false.
				oRetorno[ PrefOS.DESCCOMPPED.ordinal() ] = rs.getString( "DescCompPed" ) != null ? new Boolean( rs.getString( "DescCompPed" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.USAOSSEQ.ordinal() ] = rs.getString( "UsaOSSeq" ) != null ? new Boolean( rs.getString( "UsaOSSeq" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.OBSCLIVEND.ordinal() ] = rs.getString( "ObsCliVend" ) != null ? new Boolean( rs.getString( "ObsCliVend" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.RECALCPCOS.ordinal() ] = rs.getString( "ReCalcPCOS" ) != null ? new Boolean( rs.getString( "ReCalcPCOS" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.BUSCACODPRODGEN.ordinal() ] = rs.getString( "BUSCACODPRODGEN" ) != null ? new Boolean( rs.getString( "BUSCACODPRODGEN" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.USALOTEOS.ordinal() ] = rs.getString( "USALOTEOS" ) != null ? new Boolean( rs.getString( "USALOTEOS" ).equals( "S" ) ) : false;
				oRetorno[ PrefOS.CONTESTOQ.ordinal() ] = rs.getString( "CONTESTOQ" ) != null ? new Boolean( rs.getString( "CONTESTOQ" ).equals( "S" ) ) : false;
				// The "S".equals form treats null as false.
				oRetorno[ PrefOS.VENDAMATPRIM.ordinal() ] = "S".equals( rs.getString( "VendaMatPrim" ) );
				oRetorno[ PrefOS.USABARRPROD.ordinal() ] = "S".equals( rs.getString( "USABARRPROD" ) );
				oRetorno[ PrefOS.USACLASSIFVEN.ordinal() ] = "S".equals( rs.getString( "USARCLASSIFVEN" ) );
				// INSERIROS is COALESCEd to "S" in the query, so a missing SGPREFERE4 row still
				// allows inserts.
				oRetorno[ PrefOS.INSERIROS.ordinal() ] = "S".equals( rs.getString( "INSERIROS" ) );
				oRetorno[ PrefOS.BLOQDIMINPRCVEN.ordinal() ] = "S".equals( rs.getString( "BLOQDIMINPRCVEN" ) );
				oRetorno[ PrefOS.BLOQOSSEMSERV.ordinal() ] = "S".equals( rs.getString( "BLOQOSSEMSERV" ) );
				oRetorno[ PrefOS.EXIBEABACLIAVULSOOS.ordinal() ] = "S".equals( rs.getString( "EXIBEABACLIAVULSOOS" ) );
				oRetorno[ PrefOS.PERMDESCITEMOS.ordinal() ] = "S".equals( rs.getString( "PERMDESCITEMOS" ) );
				oRetorno[ PrefOS.BLOQOSSEMEQUIP.ordinal() ] = "S".equals( rs.getString( "BLOQOSSEMEQUIP" ) );
				oRetorno[ PrefOS.EXIGECLICADASTRADOOS.ordinal() ] = "S".equals( rs.getString( "EXIGECLICADASTRADOOS" ) );
				oRetorno[ PrefOS.HABILITAFORMPAGOS.ordinal() ] = "S".equals( rs.getString( "HABILITAFORMPAGOS" ) );
				oRetorno[ PrefOS.USATEFCAPPTA.ordinal() ] = "S".equals( rs.getString( "USATEFCAPPTA" ) );
				// Carrier tab preference and print ordering taken as stored, null included.
				abaTransp = rs.getString( "TABTRANSPOS" );
				sOrdemOS = rs.getString( "OrdNota" );
				sTituloOrdServico = rs.getString( "TITULOORDSERVICO" ) != null ? rs.getString( "TITULOORDSERVICO" ).trim() : "ORDEM DE SERVIÇO";
				sTituloOSAntesFech = rs.getString( "TITULOOSANTESFECH" ) != null ? rs.getString( "TITULOOSANTESFECH" ).trim() : "";
				// Layout file names default to OSM01, OSM02, OSM03, OSM05, OSM06 and OSM16 .jasper
				// files when unset.
				sLayoutOS1ViaRet = rs.getString( "LAYOUTOS1VIARET" ) != null ? rs.getString( "LAYOUTOS1VIARET" ).trim() : "OSM01.jasper";
				sLayoutOS2ViasPai = rs.getString( "LAYOUTOS2VIASPAI" ) != null ? rs.getString( "LAYOUTOS2VIASPAI" ).trim() : "OSM02.jasper";
				sLayoutOSSemItem = rs.getString( "LAYOUTOSSEMITEM" ) != null ? rs.getString( "LAYOUTOSSEMITEM" ).trim() : "OSM03.jasper";
				sLayoutOS1ViaPai = rs.getString( "LAYOUTOS1VIAPAI" ) != null ? rs.getString( "LAYOUTOS1VIAPAI" ).trim() : "OSM05.jasper";
				sLayoutOSBobina = rs.getString( "LAYOUTOSBOBINA" ) != null ? rs.getString( "LAYOUTOSBOBINA" ).trim() : "OSM06.jasper";
				sLayoutOSPlanilha = rs.getString( "LAYOUTOSPLANILHA" ) != null ? rs.getString( "LAYOUTOSPLANILHA" ).trim() : "OSM16.jasper";
				sLayoutOSPad = rs.getString( "LAYOUTOSPAD" ) != null ? rs.getString( "LAYOUTOSPAD" ).trim() : "1";
				// TIPOOS defaults to "A" when null, which includes a missing SGPREFERE4 row.
				sTipoOS = rs.getString( "TIPOOS" ) != null ? rs.getString( "TIPOOS" ).trim() : "A";
				tipoimp = rs.getString( "ModoImpDAV" ) != null ? rs.getString( "ModoImpDAV" ) : "G";
				// Auxiliary price titles default to "Preço Auxiliar 01" to "04"; montaOrdemServico
				// uses them as classification labels.
				sTitPrecoAux01 = rs.getString( "TITPRECOAUX01" ) != null ? rs.getString( "TITPRECOAUX01" ) : "Preço Auxiliar 01";
				sTitPrecoAux02 = rs.getString( "TITPRECOAUX02" ) != null ? rs.getString( "TITPRECOAUX02" ) : "Preço Auxiliar 02";
				sTitPrecoAux03 = rs.getString( "TITPRECOAUX03" ) != null ? rs.getString( "TITPRECOAUX03" ) : "Preço Auxiliar 03";
				sTitPrecoAux04 = rs.getString( "TITPRECOAUX04" ) != null ? rs.getString( "TITPRECOAUX04" ) : "Preço Auxiliar 04";
				sBancoFornecServico = rs.getString( "BANCOFORNECSERVICO" ) != null ? rs.getString( "BANCOFORNECSERVICO" ).trim() : "";	
				// PERMAXDESC is COALESCEd to 0, which turns off the maximum discount check.
				txtPercMaxDesc.setVlrBigDecimal( rs.getBigDecimal("PERMAXDESC") );
				sEmitenteNomeEmpOS = rs.getString( "EMITENTENOMEEMPOS" ) != null ? rs.getString( "EMITENTENOMEEMPOS" ).trim() : "N";
				sNomeEmpresaOS = rs.getString( "NOMEEMPRESAOS" ) != null ? rs.getString( "NOMEEMPRESAOS" ).trim() : "";
				// Message codes are fixed here; getDadosOS binds one of them.
				iCodMens = 1;
				iCodMensPlan = 2;				
				
			}
			
		    rs.close();
			ps.close();

			if( ! con.getAutoCommit() )
				con.commit();

		} catch(final SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro SQL ao carregar a tabela SGPREFERE1!\n" + humanizaErroBanco( err ), true, con, err );
			return oRetorno;
		} catch(final Exception err) {
			Funcoes.mensagemErro( this, "Erro ao carregar a tabela SGPREFERE1!\n" + humanizaErroBanco( err ), true, con, err );
			err.printStackTrace();
			return oRetorno;
		}
		finally {
			sSQL = null;
			ps = null;
			rs = null;
		}
				
		return oRetorno;
		
	}
	
	/**
	 * Sets the item price from the product price matching cbClassifOS (A wholesale, P promotional,
	 * 1 to 4 auxiliary, anything else base) and copies it to txtPrecoComp, the floor focusLost
	 * enforces when BLOQDIMINPRCVEN is on. Only the base price branch also calls setParansPreco.
	 */
	private void ajustaPrecoOS() {

		if( sSelecPrecoOS.equals( "C" ) ) {

			if( cbClassifOS.getVlrString().equals( "A" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoAtacado.getVlrString() );
			} else if( cbClassifOS.getVlrString().equals( "P" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoPromoc.getVlrString() );
			} else if( cbClassifOS.getVlrString().equals( "1" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoAux01.getVlrString() );
			} else if( cbClassifOS.getVlrString().equals( "2" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoAux02.getVlrString() );
			} else if( cbClassifOS.getVlrString().equals( "3" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoAux03.getVlrString() );
			} else if( cbClassifOS.getVlrString().equals( "4" ) ) {
				txtPrecoItOS.setVlrString( txtPrecoAux04.getVlrString() );
			} else {					
				txtPrecoItOS.setVlrString( txtPrecoBaseProd.getVlrString() );
				setParansPreco( txtPrecoBaseProd.getVlrBigDecimal() );
			}

		} else {
			// Any other pricing mode only hands the base price to setParansPreco.
			setParansPreco( txtPrecoBaseProd.getVlrBigDecimal() );
		}
		
		txtPrecoComp.setVlrString( txtPrecoItOS.getVlrString() );
		
	}
	
	
	
	/**
	 * Deletes the VDOSSTATUS row matching the OS and status code under their master filiais; the
	 * caller reloads the header afterwards.
	 */
	private void excluiStatus(final Integer iCodOS, final Integer iCodStatus) {
		
		try {
			final StringBuilder sql = new StringBuilder();
			sql.append( "DELETE FROM VDOSSTATUS ");
			sql.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ");
			sql.append( "AND CODEMPST=? AND CODFILIALST=? AND CODSTATUS=? ");
			PreparedStatement ps = con.prepareStatement( sql.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 3, iCodOS.intValue() );
			ps.setInt( 4, Aplicativo.iCodEmp );
			ps.setInt( 5, ListaCampos.getMasterFilial( "VDOSSTATUS" ) );
			ps.setInt( 6, iCodStatus.intValue() );
			ps.execute();
			ps.close();
		} 
		catch (SQLException e) {
			Funcoes.mensagemErro( this, "Erro ao excluir Status!\n" + humanizaErroBanco( e ), true, con, e );
			e.printStackTrace();			
		} catch (Exception e) {
			Funcoes.mensagemErro( this, "Erro ao excluir Status!\n" + humanizaErroBanco( e ), true, con, e );
			e.printStackTrace();			
		}
		
	}

	/**
	 * Opens the status dialog in mode 2, the edit mode btEditarStatus also uses, for the selected
	 * row's code, and reloads on OK. It reads row 0 column data without checking that a row is
	 * selected.
	 */
	private void abreEditStatus() {
		
		int iLinhaSel = tabStatus.getLinhaSel();
		int iCodStatus = ( (Integer) tabStatus.getValor( iLinhaSel, 0 ) ).intValue();
		
		final DLAdicStatus d = new DLAdicStatus( this, 
				txtCodOS.getVlrInteger(), iCodStatus, 2 );
		d.setConexao( con );
		d.setVisible( true );		
		if ( d.OK )
			lcCampos.carregaDados();
		
	}
	
	/**
	 * The combo's first entry is a placeholder, so one item means no setor was registered and two
	 * items mean exactly one setor, which is selected automatically.
	 */
	private void ajustaSetorAutomatico() {
		if(cbSetor.getItemCount() <= 1) {
			Funcoes.mensagemInforma( this, "Nenhum setor cadastrado! Cadastre primeiro em Configurações → Setores." );
		}
		else if(cbSetor.getItemCount() == 2) {
			cbSetor.setSelectedIndex( 1 );
		}
		
	}
	
	/**
	 * Rebuilds cbSetor with the placeholder "Selecione um Setor" (code 0) followed by the setores
	 * of the session filial, sorted by description.
	 */
	private void carregaSetor() {
		
		try {
			vCodSetor.clear();
			vDescSetor.clear();
			vCodSetor.addElement( 0 );
			vDescSetor.addElement( "Selecione um Setor" );
			
			final String sSQL = "SELECT S.CODSETOR, S.DESCSETOR " 
					+ "FROM VDSETOR S WHERE S.CODEMP=? AND S.CODFILIAL=? "
					+ "ORDER BY 2";
			
			final PreparedStatement ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				vCodSetor.addElement( rs.getInt( "CODSETOR" ) );
				vDescSetor.addElement( rs.getString( "DESCSETOR" ) );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
			if ( vDescSetor.size() <= 0 )
				Funcoes.mensagemInforma( this, "Nenhum Setor foi encontrado!" );
			
			cbSetor.setItens( vDescSetor, vCodSetor );
			
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Setores!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads the aparelho combo from EQAPARELHO for the session filial, sorted by description;
	 * the add-appliance handler calls it after its dialog.
	 */
	private void carregaAparelho() {
		
		try {
			vCodApar.clear();
			vDescApar.clear();
			
			final String sSQL = "SELECT A.CODAPAR, A.DESCAPAR " 
					+ "FROM EQAPARELHO A WHERE A.CODEMP=? AND A.CODFILIAL=? "
					+ "ORDER BY 2";
			
			final PreparedStatement ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				vCodApar.addElement( rs.getInt( "CODAPAR" ) );
				vDescApar.addElement( rs.getString( "DESCAPAR" ) );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
			if ( vDescApar.size() <= 0 )
				Funcoes.mensagemInforma( this, "Nenhum Aparelho foi encontrado!" );
			
			cbAparelho.setItens( vDescApar, vCodApar );
			
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Aparelho!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}

	// Métodos de carregamento de lista

	private void carregaOculos() {

		// Reloads the óculos combo from EQOCULOS, sorted by description.
		try {
			vCodOcul.clear();
			vDescOcul.clear();

			String sSQL = "SELECT O.CODOCUL, O.DESCOCUL FROM EQOCULOS O" + " WHERE O.CODEMP=? AND O.CODFILIAL=?"
					+ " ORDER BY 2";
			PreparedStatement ps = con.prepareStatement( sSQL );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				vCodOcul.addElement( rs.getInt( "CODOCUL" ) );
				vDescOcul.addElement( rs.getString( "DESCOCUL" ) );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			if ( vDescOcul.size() <= 0 ) {
				Funcoes.mensagemInforma( this, "Nenhum óculos foi encontrado!" );
			}

			cbOculos.setItens( vDescOcul, vCodOcul );
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar óculos!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}

	private void carregaPrescrOculos() {

		// Reloads the prescription combo with the dates of the current client's prescriptions as
		// labels and their codes as values.
		try {
			vCodPrescr.clear();
			vDataPrescr.clear();

			String sSQL = "SELECT P.CODPRESCR, P.DATAPRESCR FROM VDPRESCROCULOS P"
					+ " WHERE P.CODCLI=? AND P.CODFILIAL=?"
					+ " AND P.CODEMP=? ORDER BY 2";

			PreparedStatement ps = con.prepareStatement( sSQL );

			ps.setInt( 1, txtCodCli.getVlrInteger() );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setInt( 3, Aplicativo.iCodEmp );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				Funcoes.mensagemInforma( this, "Achei as Prescrições do Cliente..." );
				vCodPrescr.addElement( rs.getInt( "CODPRESCR" ) );
				vDataPrescr.addElement( Funcoes.sqlDateToStrDate( rs.getDate( "DATAPRESCR" ) ) );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			if ( vDataPrescr.size() <= 0 ) {
				Funcoes.mensagemInforma( this, "Nenhuma Prescrição de óculos foi encontrado!" );
			}

			cbPrescrOculos.setItens( vDataPrescr, vCodPrescr );
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Prescrição de óculos!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}

	private void carregaMarca() {

		// Reloads the marca combo; marca codes are strings and are trimmed.
		try {
			vCodMarca.clear();
			vDescMarca.clear();

			String sSQL = "SELECT M.CODMARCA, M.DESCMARCA FROM EQMARCA M"
					+ " WHERE M.CODEMP=? AND M.CODFILIAL=?"
					+ " ORDER BY 2 ";

			PreparedStatement ps = con.prepareStatement( sSQL );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				vCodMarca.addElement( rs.getString( "CODMARCA" ).trim() );
				vDescMarca.addElement( rs.getString( "DESCMARCA" ).trim() );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			if ( vDescMarca.size() <= 0 ) {
				Funcoes.mensagemInforma( this, "Nenhuma Marca foi encontrada!" );
			}

			cbMarca.setItens( vDescMarca, vCodMarca );
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Marca!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}

	private void carregaModelo() {

		// Reloads the modelo combo, sorted by description.
		try {
			vCodMod.clear();
			vDescMod.clear();

			String sSQL = "SELECT M.CODMOD, M.DESCMOD FROM EQMODELO M"
					+ " WHERE M.CODEMP=? AND M.CODFILIAL=?"
					+ " ORDER BY 2 ";

			PreparedStatement ps = con.prepareStatement( sSQL );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				vCodMod.addElement( rs.getInt( "CODMOD" ) );
				vDescMod.addElement( rs.getString( "DESCMOD" ).trim() );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			if ( vDescMod.size() <= 0 ) {
				Funcoes.mensagemInforma( this, "Nenhum Modelo foi encontrado!" );
			}

			cbModelo.setItens( vDescMod, vCodMod );
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Modelo!\n" + humanizaErroBanco( e ) );
			e.printStackTrace();
		}
	}

	/**
	 * Puts the saved appliance code and serial of the OS into the combo and field after the detail
	 * load; a null code selects -1.
	 */
	private void buscaAparelho( Connection con, int iCodOS ) {

		PreparedStatement ps = null;
		ResultSet rs = null;

		String sSQL = "SELECT OA.CODAPAR, OA.NUMSERIEAPAR FROM VDORDSERVICOAPAR OA "
						+ "WHERE OA.CODEMP=? AND OA.CODFILIAL=? AND OA.CODOS=? ";

		try {

			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICOAPAR" ) );
			ps.setInt( 3, iCodOS );

			rs = ps.executeQuery();

			if ( rs.next() ) {

				this.cbAparelho
						.setVlrInteger( rs.getString( 1 ) != null ? rs.getInt( 1 ) : -1 );
				this.txtNumSerieApar.setVlrString( rs.getString( 2 ) != null ? rs.getString( 2 ).trim() : "" );

			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null,
				"Erro ao carregar o Aparelho da OS!\n" + humanizaErroBanco( err ),
				true,
				con,
				err );
			err.printStackTrace();
		} finally {
			ps = null;
			rs = null;
		}
	}

	/**
	 * True when the OS has at least one item whose product type is S; the query does not look at
	 * the cancel flag.
	 */
	private boolean existeServico( Connection con, int iCodOS ) {

		PreparedStatement ps = null;
		ResultSet rs = null;

		boolean bRetorno = false;

		String sSQL = "SELECT IT.CODITOS FROM VDITORDSERVICO IT, EQPRODUTO P "
				+ "WHERE IT.CODOS=? AND IT.CODFILIAL=? AND IT.CODEMP=? "
				+ "AND P.CODPROD=IT.CODPROD AND P.CODFILIAL=IT.CODFILIALPD "
				+ "AND P.CODEMP=IT.CODEMPPD AND P.TIPOPROD='S'";

		try {

			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, iCodOS );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				bRetorno = true;
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null,
				"Erro ao carregar o ítens da OS!\n" + humanizaErroBanco( err ),
				true,
				con,
				err );
			err.printStackTrace();
		} finally {
			ps = null;
			rs = null;
		}

		return bRetorno;
	}

	/**
	 * Indica se o equipamento da OS está preenchido, conforme o tipo
	 * da OS (V=Veículo, A=Aparelho ou O=Óculos).
	 *
	 * Um "Veículo" é considerado preenchido quando código, placa e defeito
	 * reclamado estão preenchidos.
	 * Para os outros equipamentos, é verificado se o aparelho ou os óculos
	 * foram selecionados.
	 */
	private boolean equipamentoInformado() {

		if ( sTipoOS.equals( "V" ) ) {
			// Vehicle OS need all three: code 12 with a plate but an empty claimed defect gives
			// false.
			if ( (txtCodVeic.getVlrInteger() > 0)
				&& (txtPlacaVeicOS.getVlrString() != null)
				&& (txtPlacaVeicOS.getVlrString().trim().length() > 0)
				&& (txtDefeitoReclam.getVlrString() != null)
				&& (txtDefeitoReclam.getVlrString().trim().length() > 0) ) {
				return true;
			}
			return false;
		} else if ( sTipoOS.equals( "A" ) ) {
			// Appliance and glasses need a positive code in their combo.
			Integer iCodApar = cbAparelho.getVlrInteger();
			if ( (iCodApar != null) && (iCodApar > 0) ) {
				return true;
			}
			return false;
		} else if ( sTipoOS.equals( "O" ) ) {
			Integer iCodOcul = cbOculos.getVlrInteger();
			if ( (iCodOcul != null) && (iCodOcul > 0) ) {
				return true;
			}
			return false;
		}
		// Tipo de OS desconhecido: não bloqueia.
		return true;
	}

	/** Nome do equipamento da OS de acordo com o tipo (para mensagens). */
	private String descTipoEquipOS() {

		if ( sTipoOS.equals( "V" ) ) {
			return "Veículo";
		} else if ( sTipoOS.equals( "A" ) ) {
			return "Aparelho";
		} else if ( sTipoOS.equals( "O" ) ) {
			return "Óculos";
		}
		return "equipamento";
	}

	/**
	 * Mensagem exibida quando a configuração do equipamento bloqueia o
	 * lançamento de itens ou o fechamento da OS por falta do equipamento.
	 */
	private String msgEquipObrigatorioOS() {

		if ( sTipoOS.equals( "V" ) ) {
			return "Conforme configuração, para Veículo é necessário informar:\n"
				+ "- Código do veículo\n- Placa\n- Defeito reclamado pelo cliente\n"
				+ "antes de lançar itens ou fechar a Ordem de Serviço.";
		}
		return "Conforme configuração, é necessário informar o " + descTipoEquipOS()
			+ " antes de lançar itens ou fechar a Ordem de Serviço.";
	}

	/**
	 * Indica se, pela preferência BLOQOSSEMEQUIP, a OS deve ser bloqueada
	 * porque o equipamento ainda não foi informado.
	 */
	private boolean bloqueiaPorFaltaEquip() {

		// The oPrefs null check lets this run before preferences load; until then it never blocks.
		if ( (oPrefs != null)
				&& (Boolean) oPrefs[ PrefOS.BLOQOSSEMEQUIP.ordinal() ] ) {
			return !equipamentoInformado();
		}
		return false;
	}

	/**
	 * Despite the name, the flag is passed to setAtivo: true makes the header fields editable,
	 * false locks them. Equipment fields follow sTipoOS, so the combos of other types, which stay
	 * null, are never touched.
	 */
	public void bloqueioOS( boolean bBloq ) {

		txtTipoOS.setAtivo( bBloq );
		txtDtOS.setAtivo( bBloq );
		txtDtVencOS.setAtivo( bBloq );
		txtDataFecham.setAtivo( bBloq );
		txtCodPlanoPag.setAtivo( bBloq );
		txtCodCli.setAtivo( bBloq );
		txtCodVend.setAtivo( bBloq );
		txtCodClComiss.setAtivo( bBloq );
		txtPrazoEntOS.setAtivo( bBloq );
		txtCodConv.setAtivo( bBloq );
		txtCodEnc.setAtivo( bBloq );
		txtCodTecn.setAtivo( bBloq );
		txtCodAtend.setAtivo( bBloq );
		txtCodReq.setAtivo( bBloq );
		txtCodExec.setAtivo( bBloq );
		txtCodTran.setAtivo( bBloq );
		txtCodTipoCob.setAtivo( bBloq );
		txtCodBanco.setAtivo( bBloq );
		txtCodCartCob.setAtivo( bBloq );
		txtGerarRec.setAtivo( bBloq );
		txtPercDescOS.setAtivo( bBloq );
		txtVlrDescOS.setAtivo( bBloq );
		txtPercAdicOS.setAtivo( bBloq );
		txtVlrAdicOS.setAtivo( bBloq );
		txtVlrLiqOS.setAtivo( bBloq );
		txtVlrProdOS.setAtivo( bBloq );

		txtNomeCliOS.setAtivo( bBloq );
		txtCnpjCliOS.setAtivo( bBloq );
		txtInscCliOS.setAtivo( bBloq );
		txtCpfCliOS.setAtivo( bBloq );
		txtRgCliOS.setAtivo( bBloq );
		txtEndCliOS.setAtivo( bBloq );
		txtNumCliOS.setAtivo( bBloq );
		txtComplCliOS.setAtivo( bBloq );
		txtBairCliOS.setAtivo( bBloq );
		txtCidCliOS.setAtivo( bBloq );
		txtUFCliOS.setAtivo( bBloq );
		txtCepCliOS.setAtivo( bBloq );
		txtDDDCliOS.setAtivo( bBloq );
		txtFoneCliOS.setAtivo( bBloq );
		txtDescServOS.setAtivo( bBloq );
		cbGaranServOS.setAtivo( bBloq );
		txtPrevConcServOS.setAtivo( bBloq );

		txtDefeitoReclam.setAtivo( bBloq );
		txtDefeitoConst.setAtivo( bBloq );

		if ( sTipoOS.equals( "A" ) ) {
			cbAparelho.setAtivo( bBloq );
			cbMarca.setAtivo( bBloq );
			cbModelo.setAtivo( bBloq );
			cbCorApar.setAtivo( bBloq );
			cbGaranApar.setAtivo( bBloq );
			cbVoltagApar.setAtivo( bBloq );
			txtNumNFApar.setAtivo( bBloq );
			txtNumSerieApar.setAtivo( bBloq );
			txtAcessorApar.setAtivo( bBloq );
		} else if ( sTipoOS.equals( "V" ) ) {
			txtCodVeic.setAtivo( bBloq );
			txtMotorisVeic.setAtivo( bBloq );
			txtNumNFVeic.setAtivo( bBloq );
			txtAcessorVeic.setAtivo( bBloq );
			txtPlacaVeic.setAtivo( bBloq );
			cbGaranVeic.setAtivo( bBloq );
		} else if ( sTipoOS.equals( "O" ) ) {
			cbMarca.setAtivo( bBloq );
			cbModelo.setAtivo( bBloq );
			cbOculos.setAtivo( bBloq );
			cbPrescrOculos.setAtivo( bBloq );
		}

		txtPrcTotFunilOS.setAtivo( bBloq );
		txtHsTotFunilOS.setAtivo( bBloq );
		txtVlrTotFunilOS.setAtivo( bBloq );
		txtPrcTotPintOS.setAtivo( bBloq );
		txtHsTotPintOS.setAtivo( bBloq );
		txtVlrTotPintOS.setAtivo( bBloq );
		txtPrcTotMecanOS.setAtivo( bBloq );
		txtHsTotMecanOS.setAtivo( bBloq );
		txtVlrTotMecanOS.setAtivo( bBloq );
		txtPrcTotEletOS.setAtivo( bBloq );
		txtHsTotEletOS.setAtivo( bBloq );
		txtVlrTotEletOS.setAtivo( bBloq );
		txtPrcTotTapecOS.setAtivo( bBloq );
		txtHsTotTapecOS.setAtivo( bBloq );
		txtVlrTotTapecOS.setAtivo( bBloq );
		txtPrcTotTercOS.setAtivo( bBloq );
		txtHsTotTercOS.setAtivo( bBloq );
		txtVlrTotTercOS.setAtivo( bBloq );
		txtHsTotMaoObrOS.setAtivo( bBloq );
		txtVlrTotMaoObrOS.setAtivo( bBloq );
		txtVlrTotPecConOS.setAtivo( bBloq );
		txtVlrTotPecSDescOS.setAtivo( bBloq );
		txtVlrBrutPecOS.setAtivo( bBloq );
		txtVlrTotDescOS.setAtivo( bBloq );
		txtVlrTotLiqPecOS.setAtivo( bBloq );
		txtVlrTotAvalOS.setAtivo( bBloq );
		txtVlrTotFranqOS.setAtivo( bBloq );
		txtVlrTotNCobPSegOS.setAtivo( bBloq );
		txtVlrTotPecFornOS.setAtivo( bBloq );
		txtVlrTotAvarOS.setAtivo( bBloq );
		txtVlrTotLiqOS.setAtivo( bBloq );
		cbClassifOS.setAtivo( bBloq );
		cbSetor.setAtivo( bBloq );
		cbTipoExec.setAtivo( bBloq );
		cbStatusExe.setAtivo( bBloq );

	}

    /**
     * Same convention for item fields: true enables them.
     */
    public void bloqueioItOS( boolean bBloq  ) {
        
        txtCodItOS.setAtivo(bBloq);
        txtCodProd.setAtivo(bBloq);
        txtRefProd.setAtivo(bBloq);
        txtCodBarras.setAtivo(bBloq);
        txtQtdItOS.setAtivo(bBloq);
        txtPrecoItOS.setAtivo(bBloq);
        
        // Discount fields are editable only when enabling and PERMDESCITEMOS is on; the net value
        // is always locked.
        boolean bDescItem = bBloq && oPrefs != null && (Boolean)oPrefs[ PrefOS.PERMDESCITEMOS.ordinal()]; 
        
        txtPercDescItOS.setAtivo(bDescItem);
        txtVlrDescItOS.setAtivo(bDescItem);
        txtVlrLiqItOS.setAtivo(false);
        txtVlrEdDescOS.setAtivo(bBloq);
        txtVlrEdAdicOS.setAtivo(bBloq);
        txtVlrProdItOS.setAtivo(bBloq);
        txtStrDescItOS.setAtivo(bBloq);
        txtQtdHsItOS.setAtivo(bBloq);
        txtQtdHsPintItOS.setAtivo(bBloq);
    }

    /**
     * Opens the quotation import window unless a window named "Busca Orçamento" is already open.
     */
    private void abreAdicOrc() {

        if ( ! Aplicativo.telaPrincipal.temTela( "Busca Orçamento" ) ) {
            DLAdicOrcOS tela = new DLAdicOrcOS ( this  );
            Aplicativo.telaPrincipal.criatela( "Orçamento", tela, con);
        }
    }

    /**
     * Nothing happens on focus gain; all work is done on focus loss.
     */
    public void focusGained( FocusEvent fevt ) {}

    /**
     * Drives item entry by focus. Leaving the price checks the floor price; leaving a discount
     * field recomputes and, for the value, posts the item; leaving quantity or price recomputes;
     * leaving requester or executor posts the item when discounts are disabled. In insert, a post
     * is followed by clearing and editing a fresh row so entry continues; in edit, focus returns
     * to the item code.
     */
    public void focusLost( FocusEvent fevt ) {
         
        // Only when BLOQDIMINPRCVEN is on and the price is not blank: a floor of 50.00 and a typed
        // 45.00 resets the price from the product, shows the error and refocuses the price.
        if ( fevt.getSource() == txtPrecoItOS && ( txtPrecoItOS.getText().trim().length() >= 1 ) && (boolean) oPrefs[ PrefOS.BLOQDIMINPRCVEN.ordinal() ]) {  

            if(txtPrecoItOS.getVlrBigDecimal().floatValue()< txtPrecoComp.getVlrBigDecimal().floatValue() ){
            
                ajustaPrecoOS();
                
                Funcoes.mensagemErro( this, "Preço do item não pode ser menor que o preço cadastrado!\nFavor informar um preço compatível." );
                txtPrecoItOS.requestFocus();
                
            }
        }

        if ( fevt.getSource() == txtPercDescItOS ) {
            // Length > 1 means at least two characters, so a single digit such as "5" does not
            // recompute here.
            if ( txtPercDescItOS.getText().trim().length() > 1 ) {
                calcDescIt();
                calcVlrProd();
                calcTot();
            }
        }
        else if ( fevt.getSource() == txtVlrDescItOS ) {
            if ( ( bdVlrDescItAnt != txtVlrDescItOS.getVlrBigDecimal() ) && ( txtPercDescItOS.getText().trim().length() < 1 ) ) {
                txtPercDescItOS.setVlrString( "" );
            }
            // Any non-negative value recomputes discount, gross and net before the item is saved.
            if ( txtVlrDescItOS.getVlrBigDecimal().floatValue() >= 0 ) {
                calcDescIt();
                calcVlrProd();
                calcTot();
            }
            // Leaving the value discount is the last step of item entry when discounts are
            // enabled.
            if ( lcDet.getStatus() == ListaCampos.LCS_INSERT ) {
                lcDet.post();
                lcDet.limpaCampos( true );
                lcDet.setState( -1 );
                lcDet.edit();
                focusCodprod();
            }
            else if (lcDet.getStatus() == ListaCampos.LCS_EDIT) {
                lcDet.post();
                txtCodItOS.requestFocus();
            }
        }
        else if ( ( fevt.getSource() == txtQtdItOS ) || ( fevt.getSource() == txtPrecoItOS ) ) {
            // Quantity or price change recomputes gross and net.
            calcVlrProd();
            calcTot();
        }
        else if ( ( fevt.getSource() == txtCodReq ) && ( ! (Boolean)oPrefs[ PrefOS.PERMDESCITEMOS.ordinal()] ) && ( ! txtTipoProd.getVlrString().trim().equals("S") ) ) {
            // The requester closes the item only for non-service products; services continue to
            // the executor field.
            if ( lcDet.getStatus() == ListaCampos.LCS_INSERT ) {
                lcDet.post();
                lcDet.limpaCampos( true );
                lcDet.setState( -1 );
                lcDet.edit();
                focusCodprod();
            }
            else if (lcDet.getStatus() == ListaCampos.LCS_EDIT) {
                lcDet.post();
                txtCodItOS.requestFocus();
            }
        }
        else if ( ( fevt.getSource() == txtCodExec ) && ( ! (Boolean)oPrefs[ PrefOS.PERMDESCITEMOS.ordinal()] ) )  {
            
            // The executor closes the item when discounts are disabled.
            if ( lcDet.getStatus() == ListaCampos.LCS_INSERT ) {
                lcDet.post();
                lcDet.limpaCampos( true );
                lcDet.setState( -1 );
                lcDet.edit();
                focusCodprod();
            }
            else if (lcDet.getStatus() == ListaCampos.LCS_EDIT) {
                lcDet.post();
                txtCodItOS.requestFocus();
            }
            
        }
    }

    /**
     * Ctrl+F opens product search, Ctrl+O observations, F4 closes the OS, F3 on a discount field
     * opens the discount dialog, and Enter moves focus or saves the header. The superclass then
     * handles the key too.
     */
    public void keyPressed( KeyEvent kevt ) {
        
        switch ( kevt.getKeyCode() ) { 
               
            case KeyEvent.VK_SHIFT: 
                
                bShift = true; 
            
                break; 
            
            case KeyEvent.VK_CONTROL: 
                
                bCtrl = true; 
            
                break; 
            
            case KeyEvent.VK_F: 
                
                // The Ctrl flag is cleared after Ctrl+F, so a second F needs Ctrl pressed again.
                if ( bCtrl ) { 
                
                    EConsultaProd tela = new EConsultaProd(); 
                    
                    tela.setConexao( con );                    
                    tela.setVisible( true );
                }
                
                bCtrl = false;                
            
                break; 
                
            case KeyEvent.VK_O:
          
                if(bCtrl) {
                    
                    btObs.doClick(); 
                    
                }                
                
                break;
                
                default : 
        }
        
        if ( kevt.getKeyCode() == KeyEvent.VK_CONTROL ) {
            
            bCtrl = true;
            
        }
        else if ( kevt.getKeyCode() == KeyEvent.VK_F4 ) {
            // F4 triggers the same path as the close button.
            btFechaOS.doClick();
        }
        else if ( kevt.getKeyCode() == KeyEvent.VK_F3 ) {
            if ( ( kevt.getSource() == txtPercDescItOS ) || ( kevt.getSource() == txtVlrDescItOS ) ) {
                mostraTelaDescont();
            }
        }
        else if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
            if ( cbClassifOS.hasFocus() ) {
                txtCodVend.requestFocus();
            }
            if ( btAdicCli.hasFocus() ) {
                txtDtOS.requestFocus();
            }
            // Enter on the plan field during a header insert saves the header.
            if ( ( kevt.getSource() == txtCodPlanoPag ) && ( lcCampos.getStatus() == ListaCampos.LCS_INSERT ) ) {
                lcCampos.post();
            }
        }
        
        // Typing in the reference puts the item into edit.
        if ( kevt.getSource() == txtRefProd ) {
            lcDet.edit();
        }

    
        super.keyPressed( kevt );
    }

    /**
     * Releasing Ctrl clears the flag so later F or O keys are plain keys.
     */
    public void keyReleased( KeyEvent kevt ) {
        
            if(kevt.getKeyCode() == KeyEvent.VK_CONTROL){ bCtrl = false; }         

        super.keyReleased( kevt );
        
    }

    /**
     * Receivables for a saved OS through DLRecebimentoOS with type "O"; the header reloads only
     * when something was generated.
     */
    private void recebimentoOS() {
   
        if( lcCampos.getStatus()==ListaCampos.LCS_SELECT && txtCodOS.getVlrInteger() != null && txtCodOS.getVlrInteger().intValue() > 0 ) {

                DLRecebimentoOS dl = new DLRecebimentoOS( this, con, txtCodOS.getVlrInteger(), "O" );
                dl.setVisible( true );
                boolean bGerou = dl.getGerou();
                dl.dispose();
                
                if ( bGerou ) {
                     lcCampos.carregaDados();
                }
                
        } else {
            Funcoes.mensagemInforma( this, "Selecione uma OS gravada para gerar o recebimento!" );
        }
        
    }
    
    /**
     * Dispatches every button by source; most branches end by reloading the header. The superclass
     * also receives the event at the end, except where an NF branch returns early.
     */
    public void actionPerformed( ActionEvent evt ) {
        
        // Closing reloads afterwards so labels show the new status.
        if ( evt.getSource() == btFechaOS ) {   
            fechaOS();
            lcCampos.carregaDados();
            
        }
        else if ( evt.getSource() == btRecOS ) {   
           recebimentoOS();
            
        }
        else if( evt.getSource() == btAlterarSituacaoOS){               
           alterarSituacaoOS();
            
        }
        else if ( evt.getSource() == btPrevimp ) {         
            // Preview and print share imprimir and differ only in the preview flag.
            imprimir( this, con, true, txtCodOS.getVlrInteger(), sTipoOS, txtCodCli.getVlrInteger(), (Boolean)oPrefs[PrefOS.USAREFPROD.ordinal()], (Boolean)oPrefs[PrefOS.USABARRPROD.ordinal()] );
    
        }
        else if ( evt.getSource() == btImp ) {
            imprimir( this, con, false, txtCodOS.getVlrInteger(), sTipoOS, txtCodCli.getVlrInteger(), (Boolean)oPrefs[PrefOS.USAREFPROD.ordinal()], (Boolean)oPrefs[PrefOS.USABARRPROD.ordinal()] );
    
        }    
        else if ( evt.getSource() == btObs ) {
            
            mostraObs( "VDORDSERVICO", txtCodOS.getVlrInteger());
            
        }  
            
        else if ( evt.getSource() == btImportaOrc ) {
            
             abreAdicOrc();
             
        }
        else if ( evt.getSource() == btExp ) {
            exportar();
            
        }
        else if ( evt.getSource() == nav.btCancItem ) {
            // The main navigator's cancel-item button cancels the whole OS after confirmation.
            if ( Funcoes.mensagemConfirma(this, "Confirma o cancelamento da OS?" ) == JOptionPane.YES_OPTION ) {
                cancelarOS();
            }
        }
        else if ( evt.getSource() == navRod.btCancItem ) {
            // The footer navigator's cancel-item button cancels the current item.
            if ( Funcoes.mensagemConfirma(this, "Confirma o cancelamento do item?" ) == JOptionPane.YES_OPTION ) {
                cancelaItem();
            }
        }
 
        else if ( evt.getSource() == btNovoStatus ) {         
            
            // New status entry: mode 1 with no status code.
            DLAdicStatus d = new DLAdicStatus( this, txtCodOS.getVlrInteger(), null, 1 );
            d.setConexao( con );
            d.setVisible( true );
            
            if ( d.OK ) {
                lcCampos.carregaDados();
            }
            
        }
        else if ( evt.getSource() == btEditarStatus ) {         
            // Edit and delete need a selected row; column 0 holds CODSTATUS.
            int iLinhaSel = tabStatus.getLinhaSel();
            if ( iLinhaSel >= 0 ) {
                int iCodStatus = (Integer) tabStatus.getValor( iLinhaSel, 0 );
                
                DLAdicStatus d = new DLAdicStatus( this, txtCodOS.getVlrInteger(), iCodStatus, 2 );
                d.setConexao( con );
                d.setVisible( true );
                
                if ( d.OK ) {
                    lcCampos.carregaDados();
                }
            } else {
                Funcoes.mensagemErro( this, "Selecione uma linha na tabela!" );
            }
        }
        else if ( evt.getSource() == btExcluirStatus ) {         
            int iLinhaSel = tabStatus.getLinhaSel();
            if ( iLinhaSel >= 0 ) {
                // Deletion asks for confirmation first.
                if ( Funcoes.mensagemConfirma( null, "Tem certeza que deseja excluir o status selecionado?" ) != JOptionPane.YES_OPTION ) {
                    return;
                }
                int iCodStatus = (Integer) tabStatus.getValor( iLinhaSel, 0 );
                excluiStatus( txtCodOS.getVlrInteger(), iCodStatus );
                lcCampos.carregaDados();
            } else {
                Funcoes.mensagemErro( this, "Selecione uma linha na tabela!" );
            }
        }
        else if ( evt.getSource() == btAdicCli ) {
            
            // Opens the client register positioned on the current client.
            EClienteSimp tela = new EClienteSimp();
            Aplicativo.telaPrincipal.criatela( "Cliente", tela, con );
            tela.exec( txtCodCli.getVlrInteger(), con );
            
        }
        else if ( evt.getSource() == btAdicAtend ) {
            EAtendente tela = new EAtendente();
            Aplicativo.telaPrincipal.criatela( "Atendente", tela, con );
            tela.exec( txtCodAtend.getVlrInteger() );
        }
        else if ( evt.getSource() == btAdicTec ) {
            EAtendente tela = new EAtendente();
            Aplicativo.telaPrincipal.criatela( "Tecnico", tela, con );
            tela.exec( txtCodAtend.getVlrInteger() );
        }
     else if ( evt.getSource() == btAdicSetor ) {
            
        ESetor tela = new ESetor();
        Aplicativo.telaPrincipal.criatela( "Setor", tela, con );
        tela.exec(  cbSetor.getVlrInteger() );          
                    
                } 
            
            else if ( evt.getSource() == btAdicVeic ) {
            
            EVeiculo tela = new EVeiculo();
            Aplicativo.telaPrincipal.criatela( "Veículo", tela, con );
            tela.exec( txtCodVeic.getVlrInteger() );
                    
                } else if ( evt.getSource() == btAdicApar ) {
            
            
                    // After the add dialog the matching combo is reloaded so a new entry can be
                    // picked.
                    DLAparelho aparelho = new DLAparelho();
                    aparelho.setConexao(con);
                    aparelho.setVisible(true);
                    aparelho.toFront();
                    carregaAparelho();
                    
                }else if ( evt.getSource() == btAdicOcul ) {
            
            
                    DLOculos oculos = new DLOculos();
                    oculos.setConexao(con);
                    oculos.setVisible( true );
                    oculos.toFront();
                    carregaOculos();            
                    
                }else if ( evt.getSource() == btAdicPrescOcul ) {
            
            
                    DLPrescricaoOculos precroculos = new DLPrescricaoOculos();
                    precroculos.setConexao(con);
                    precroculos.setCliente(txtCodCli.getVlrInteger());
                    precroculos.setVisible( true );
                    precroculos.toFront();
                    carregaPrescrOculos();

                }else if ( evt.getSource() == btAdicMarca ) {
                      DLMarca marca = new DLMarca();
                      marca.setConexao(con);
                      marca.setVisible( true );
                      marca.toFront(); 
                      carregaMarca();
            
                }else if ( evt.getSource() == btAdicMod ) {
                      DLModelo modelo = new DLModelo();
                      modelo.setConexao(con);
                      modelo.setVisible( true );
                      modelo.toFront();
                      carregaModelo();
            
                } else if ( evt.getSource() == btEditProd ) {      
              
                     EProduto tela = new EProduto();
                     Aplicativo.telaPrincipal.criatela( "Produto", tela, con );
                     tela.exec( txtCodProd.getVlrInteger() );
            
                }
                else if ( evt.getSource() == btReabrirOS ) {  
            
                 reabrirOS();    
                 lcCampos.carregaDados();
                 
        } else if ( evt.getSource() == btEmitirNFCe ) {  
            
            // NFC-e: refused when invoiced, when not closed, or when a sale is already linked;
            // carregaVendas refills the grid to check.
            if ( txtStatusFin.getVlrString().equals("F") ){
                Funcoes.mensagemInforma(this, "Ordem de Serviço já foi Faturada!");
                return;
            }
            if ( ! txtStatusOS.getVlrString().equals("OF")){
                Funcoes.mensagemErro(this, "Ordem de Serviço ainda não foi fechada!");
                return;
            }
            
            carregaVendas();
            
            if ( tabVendas.getNumLinhas() > 0 ){  
                Funcoes.mensagemErro(this, "Já existe uma Venda/Nota Fiscal vinculada a esta Ordem de Serviço!");
                return;
            }
            
            // emitir NFCe
            DLEmiteNFCe emitenfce = new DLEmiteNFCe( txtCodCli.getVlrInteger(), txtRazCli.getVlrString(), txtCodPlanoPag.getVlrInteger(), "3", txtCodOS.getVlrInteger(), txtVlrProdOS.getVlrBigDecimal() );
            // NFC-e receives the products total; the NF-e branch passes the net total.
            emitenfce.setConexao( con );
            emitenfce.setVisible( true );
            
            int iCodVenda = emitenfce.getCodVenda();
            
            // A positive sale code means the sale was created: payment forms are copied from the
            // OS and the sale window opens.
            if ( iCodVenda > 0 ){

                try {
                    FuncoesOrdServicos.transporFormasPagamentoParaVenda( con, txtCodOS.getVlrInteger(), iCodVenda );
                } catch (Exception e) {
                    e.printStackTrace();
                    Funcoes.mensagemErro( this, "Erro ao transpor Formas de pagamento da OS para a Venda!\n" + e.toString(), true, con, e );    
                }
            
                // Carrega venda
                EVendaNFeNFCe tela = new EVendaNFeNFCe();
                Aplicativo.telaPrincipal.criatela( "Venda", tela, con );
                tela.exec( iCodVenda, true, false );
            
            }
            else {
                
                Funcoes.mensagemInforma(this, "Venda não foi gerada!!!");
                
            }

        } else if ( evt.getSource() == btEmitirNFe ) {  
            
            if ( txtStatusFin.getVlrString().equals("F") ){
                Funcoes.mensagemInforma(this, "Ordem de Serviço já foi Faturada!");
                return;
            }
            if ( ! txtStatusOS.getVlrString().equals("OF")){
                Funcoes.mensagemErro(this, "Ordem de Serviço ainda não foi fechada!");
                return;
            }
            
            // NF-e also refuses client 1, the consumer client.
            if(txtCodCli.getVlrInteger().intValue() == 1){ // Cliente Padrão: 1 - Consumidor
                Funcoes.mensagemInforma(this, "O Cliente é Consumidor - Favor informar um Cliente válido!");
                return;
            }
            
            carregaVendas();
            
            if ( tabVendas.getNumLinhas() > 0 ){  
                Funcoes.mensagemErro(this, "Já existe uma Venda/Nota Fiscal vinculada a esta Ordem de Serviço!");
                return;
            }
            
            // emitir NFe
            DLEmiteNFe emitenfe = new DLEmiteNFe( txtCodCli.getVlrInteger(), txtRazCli.getVlrString(), txtCodPlanoPag.getVlrInteger(), "3", txtCodOS.getVlrInteger(), txtVlrLiqOS.getVlrBigDecimal() );
            emitenfe.setConexao( con );
            emitenfe.setVisible( true );
            
            int iCodVenda = emitenfe.getCodVenda();
            
            if ( iCodVenda > 0 ){
                
                try {
                    FuncoesOrdServicos.transporFormasPagamentoParaVenda( con, txtCodOS.getVlrInteger(), iCodVenda );
                } catch (Exception e) {
                    e.printStackTrace();
                    Funcoes.mensagemErro( this, "Erro ao transpor Formas de pagamento da OS para a Venda!\n" + e.toString(), true, con, e );    
                }
                
                // Carrega venda
                
                EVendaNFeNFCe tela = new EVendaNFeNFCe();
                Aplicativo.telaPrincipal.criatela( "Venda", tela, con );
                // The sale window opens with the last flag set for NF-e.
                tela.exec( iCodVenda, true, true );
            }
            else {
                Funcoes.mensagemInforma(this, "Venda não foi gerada!!!");
            }
        }
            
        super.actionPerformed( evt );
    }

    /**
     * Checks the item discount percent against txtPercMaxDesc. A zero maximum accepts anything.
     * Above the maximum it asks aprovarDescontoSePermitido; approval recomputes and locks the
     * value field, refusal zeroes the percent. The three flags record in-progress, validated and
     * checked for beforePost.
     */
    public void validarPercItDesc() {
        // Guard against re-entry: a call made while a check is running returns at once.
        if (bDescItemEmVerificacao) {
            return;
        }
        if (txtPercMaxDesc.getVlrDouble() == 0.0) {
            bDescItemEmVerificacao = false;
            bDescItemValidado = true;
            bDescItemVerificado = true;
            return;
        }

        bDescItemEmVerificacao = true;
        bDescItemValidado = false;
        bDescItemVerificado = false;

        // A maximum of 10 with 12 typed needs approval; exactly 10 passes.
        if (txtPercDescItOS.getVlrDouble() > txtPercMaxDesc.getVlrDouble()) {
            Funcoes.mensagemTemp("O percentual de desconto excede ao máximo permitido!!!",
                    "Sistema",
                    3);

            bDescItemValidado =
                    aprovarDescontoSePermitido(this, txtPercDescItOS.getVlrBigDecimal(), getParansPass(), con);

            if (bDescItemValidado) {
                calcDescIt();
                calcVlrProd();
                txtVlrDescItOS.setAtivo(false);
            } else {
                Funcoes.mensagemTemp("Aprovação negada (Usuário não gerente/perfil/teto insuficiente ou cancelado).",
                        "Sistema",
                        5);
                txtPercDescItOS.setVlrBigDecimal(BigDecimal.ZERO);
                txtVlrDescItOS.requestFocus();
            }
        } else {
            bDescItemValidado = true;
            calcDescIt();
            calcVlrProd();
        }

        bDescItemVerificado = true;
        bDescItemEmVerificacao = false;
    }

    /**
     * Fills hidden empresa and filial columns of the log, marca, modelo, óculos and prescription
     * references; afterInsert calls it for every insert so new rows carry them.
     */
    public void setEmpresaFilial() {
        txtCodEmpLG.setVlrInteger(Aplicativo.iCodEmp);
        txtCodFilialLG.setVlrInteger(Aplicativo.iCodFilial);
        //Marcas
        txtCodEmpMC.setVlrInteger(Aplicativo.iCodEmp);
        txtCodFilialMC.setVlrInteger(ListaCampos.getMasterFilial("EQMARCA"));
        //Modelos
        txtCodEmpMO.setVlrInteger(Aplicativo.iCodEmp);
        txtCodFilialMO.setVlrInteger(ListaCampos.getMasterFilial("EQMODELO"));
        //Oculos
        txtCodEmpOC.setVlrInteger(Aplicativo.iCodEmp);
        txtCodFilialOC.setVlrInteger(ListaCampos.getMasterFilial("EQOCULOS"));
        //Prescrições
        txtCodEmpPR.setVlrInteger(Aplicativo.iCodEmp);
        txtCodFilialPR.setVlrInteger(ListaCampos.getMasterFilial("VDPRESCOCULOS"));
    }

    /**
     * When the reference lookup is about to load, lcProd is put into edit.
     */
    @Override
    public void beforeCarrega(CarregaEvent cevt) {
        if (cevt.getListaCampos() == lcProd2)
            lcProd.edit();
    }

    /**
     * Post-load hub. Item loads refresh header totals through lcOS2 and the item label. Product
     * loads from any of the three lookups set lot, price, warehouse, executor and balance. A
     * header load refreshes dates, labels, sales, history and links, reloads the walk-in and
     * equipment details while keeping txtCodOS, and reapplies locks. Client loads refuse inactive
     * or negative clients during inserts.
     */
    @Override
    public void afterCarrega(CarregaEvent cevt) {
        if (cevt.getListaCampos() == lcDet) {
            // Item changes alter the header totals, so lcOS2 reloads them.
            lcOS2.carregaDados();
            txtVlrProdOS.setAtivo(false);
            txtVlrTotMaoObrOS.setAtivo(false);
            txtVlrDescOS.setAtivo(false);
            txtVlrAdicOS.setAtivo(false);
            txtVlrAdicOS.setAtivo(false);
            txtVlrLiqOS.setAtivo(false);
            carregaStatusIt();
        } else if (cevt.getListaCampos() == lcProd ||
                cevt.getListaCampos() == lcProd2 ||
                cevt.getListaCampos() == lcProd3) {

            // Lot and price defaults only for a new item; an existing item keeps its saved price.
            if (lcDet.getStatus() == ListaCampos.LCS_INSERT) {
                // Lot field only for lot-controlled products when USALOTEOS is on.
                if(((Boolean) oPrefs[PrefOS.USALOTEOS.ordinal()]) && txtCLoteProd.getVlrString().equals("S")) {
                    getLote();
                    txtCodLote.setAtivo(true);
                } else {
                    txtCodLote.setAtivo(false);
                }

                // Price from calcVlrItem first, then ajustaPrecoOS applies the classification
                // price and the floor.
                calcVlrItem(null, false);
                ajustaPrecoOS();
            }
            lcAlmox.carregaDados();
            // Executor only for services.
            if ((txtTipoProd.getVlrString().trim().equals("S")))
                txtCodExec.setAtivo(true);
            else
                txtCodExec.setAtivo(false);

            // Balance read from FuncoesProdutos for every product load.
            txtSldLiqProd.setVlrBigDecimal(FuncoesProdutos.getSldLiqProd(con, txtCodProd.getVlrInteger(), 1));
        } else if (cevt.getListaCampos() == lcCampos) {
            // Cleared here; the vehicle detail load below refills it for vehicle OS.
            txtPlacaVeicTela.setVlrString("");
            txtDataFechamOS.setVlrString(txtDataFecham.getVlrString());
            txtDataPagtoFatOS.setVlrString(txtDataPagtoFat.getVlrString());
            // Labels and grids follow the loaded header.
            carregaStatusOS();
            carregaVendas();
            carregaTabStatus();
            carregaOSVinc();
            //Forçando preservar o codigo da OS
            String s = txtCodOS.getVlrString();

            // Walk-in client reloaded for the current OS.
            lcCliAvulso.limpaCampos(true);
            lcCliAvulso.carregaDados(false);
            if (sTipoOS.equals("A")) {
                // Skip reloading the appliance while the header is saving with the appliance in
                // edit, so that pending edit is not cleared.
                if (!bGravandoCab || lcOrdServicoApar.getStatus() != ListaCampos.LCS_EDIT) {
                    // The flag stops valorAlterado from putting the appliance into edit during
                    // this load.
                    bCarregandoApar = true;
                    try {
                        lcOrdServicoApar.limpaCampos(true);
                        lcOrdServicoApar.carregaDados(false);
                        buscaAparelho(con, lcCampos.getCampo("CodOS").getVlrInteger());
                    } finally {
                        bCarregandoApar = false;
                    }
                    if (lcOrdServicoApar.getStatus() == ListaCampos.LCS_EDIT)
                        lcOrdServicoApar.setState(0);
                }
            } else if (sTipoOS.equals("V")) {
                // Vehicle and glasses details left in edit by the load are posted and reset.
                lcOrdServicoVeic.carregaDados(false);
                if (lcOrdServicoVeic.getStatus() == ListaCampos.LCS_EDIT) {
                    lcOrdServicoVeic.post();
                    lcOrdServicoVeic.setState(-1);

                }
            } else if (sTipoOS.equals("O")) {
                lcOrdServicoOcul.carregaDados(false);
                if (lcOrdServicoOcul.getStatus() == ListaCampos.LCS_EDIT) {
                    lcOrdServicoOcul.post();
                    lcOrdServicoOcul.setState(-1);

                }
                Funcoes.mensagemConfirma(this, "Cheguei aqui e vou procurar as Prescrições...");
                cbPrescrOculos = DLPrescricaoOculos.montaComboPrescrOculos(con, txtCodCli.getVlrInteger());

            }
            // Walk-in client left in edit is posted and reset.
            if (lcCliAvulso.getStatus() == ListaCampos.LCS_EDIT) {
                lcCliAvulso.post();
                lcCliAvulso.setState(-1);
            }

            //restaurando o codigo da OS
            lcOS2.carregaDados();
            txtCodOS.setVlrString(s);
            s = null;

            // Locks reapplied after all detail loads, then status labels redrawn.
            bloqueioOS(true);
            bloqueioItOS(true);
            carregaStatusOS();
            statusFin();
        } else {
            if (cevt.getListaCampos() == lcCli) {
                // An inactive client blocks only during insert; a negative client always shows an
                // error but blocks only during insert.
                if ((txtAtivoCli.getVlrString() != null) && !(txtAtivoCli.getVlrString().equals("S"))) {
                    if (lcCampos.getStatus() == ListaCampos.LCS_INSERT) {
                        Funcoes.mensagemInforma(this, "Cliente não Ativo!");
                        txtCodCli.setVlrString("");
                        txtCodCli.requestFocus();
                        cevt.cancela();
                        return;
                    }
                }
                if ((txtNegatCli.getVlrString() != null) && txtNegatCli.getVlrString().equals("S")) {
                    Funcoes.mensagemErro(this, "Cliente negativado!");
                    if (lcCampos.getStatus() == ListaCampos.LCS_INSERT) {
                        txtCodCli.setVlrString("");
                        txtCodCli.requestFocus();
                        cevt.cancela();
                        return;
                    }
                }

                //caso o parametro para exibir obs. do cliente estiver ativo, consultar as obs. do cliente
                if ((Boolean) oPrefs[PrefOS.OBSCLIVEND.ordinal()] &&
                        (iCodCliAnt != txtCodCli.getVlrInteger())) {
                    // Observations shown once per change of client.
                    iCodCliAnt = txtCodCli.getVlrInteger();
                    mostraObsCli(iCodCliAnt,
                            new Point(getX(), getY() + pinCab.getHeight() + pnCab.getHeight() + 10),
                            new Dimension(spTab.getWidth(), 150));

                }
                // With RECALCPCOS on, a client change asks for price recalculation on the next
                // save.
                if ((Boolean) oPrefs[PrefOS.RECALCPCOS.ordinal()]) {
                    setReCalcPreco(true);
                }

                // Client type reloaded from the database for the new client.
                txtCodTpCli.setVlrInteger(getCodTipoCli());
                lcTipoCli.carregaDados();
            } else if (cevt.getListaCampos() == lcPlanoPag) {
                if ((Boolean) oPrefs[PrefOS.RECALCPCOS.ordinal()]) {
                    setReCalcPreco(true);
                }
            } else if (cevt.getListaCampos() == lcVeiculo) {
                // The vehicle lookup copies its plate into the OS plate.
                txtPlacaVeicOS.setVlrString(txtPlacaVeic.getVlrString());
            } else if (cevt.getListaCampos() == lcOrdServicoVeic) {
                // The OS plate is mirrored into the first-tab display field.
                txtPlacaVeicTela.setVlrString(txtPlacaVeicOS.getVlrString());
            }
        }
    }
    
    /**
     * Looks for a non-cancelled OS opened today in this filial for the same client (except client
     * 1), plate or appliance serial; when one exists it asks whether to continue. Returns true
     * only when the user declines; any error returns false so saving proceeds.
     */
    private boolean existeOSDuplicada() {
        try {
            String sPlaca = (sTipoOS.equals("V") && txtPlacaVeicOS.getVlrString() != null
                    && txtPlacaVeicOS.getVlrString().trim().length() > 0)
                    ? txtPlacaVeicOS.getVlrString().trim()
                    : null;

            String sSerieApar = (sTipoOS.equals("A") && txtNumSerieApar.getVlrString() != null
                    && txtNumSerieApar.getVlrString().trim().length() > 0)
                    ? txtNumSerieApar.getVlrString().trim()
                    : null;

            // FIRST 1 returns at most one match. Null parameters make their comparisons unknown,
            // so only the keys actually provided can match.
            String sSQL = "SELECT FIRST 1 O.CODOS, O.CODCLI, COALESCE(C.RAZCLI, C.NOMECLI, O.NOMECLI) NOMECLI, "
                    + "O.DTOS, V.PLACAVEICOS, A.NUMSERIEAPAR "
                    + "FROM VDORDSERVICO O "
                    + "LEFT JOIN VDORDSERVICOVEIC V ON ( V.CODEMP=O.CODEMP AND V.CODFILIAL=O.CODFILIAL AND V.CODOS=O.CODOS AND V.TIPOOS=O.TIPOOS ) "
                    + "LEFT JOIN VDORDSERVICOAPAR A ON ( A.CODEMP=O.CODEMP AND A.CODFILIAL=O.CODFILIAL AND A.CODOS=O.CODOS AND A.TIPOOS=O.TIPOOS ) "
                    + "LEFT JOIN VDCLIENTE C ON ( C.CODEMP=O.CODEMPCL AND C.CODFILIAL=O.CODFILIALCL AND C.CODCLI=O.CODCLI ) "
                    + "WHERE O.CODEMP=? AND O.CODFILIAL=? "
                    + "AND O.DTOS=CURRENT_DATE AND O.STATUSOS<>'CA' "
                    + "AND ( O.CODCLI=? OR V.PLACAVEICOS=? OR A.NUMSERIEAPAR=? )";

            Integer iCodCliAtual = txtCodCli.getVlrInteger();
            // Client 1 is excluded, so consumer OS never count as duplicates by client.
            Integer iCliCheck = (iCodCliAtual != null && iCodCliAtual != 1) ? iCodCliAtual : null;

            PreparedStatement ps = con.prepareStatement(sSQL);
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, Aplicativo.iCodFilial);

            if (iCliCheck != null)
                ps.setInt(3, iCliCheck);
            else
                ps.setNull(3, java.sql.Types.INTEGER);

            if (sPlaca != null)
                ps.setString(4, sPlaca);
            else
                ps.setNull(4, java.sql.Types.VARCHAR);

            if (sSerieApar != null)
                ps.setString(5, sSerieApar);
            else
                ps.setNull(5, java.sql.Types.VARCHAR);

            ResultSet rs = ps.executeQuery();
            String sMsg = null;

            // The message names the match's OS, client, date, and the plate or serial being
            // checked.
            if (rs.next()) {
                StringBuilder sb = new StringBuilder();
                sb.append("⚠ ATENÇÃO — Possível Duplicidade Detectada!\n\n");
                sb.append("Já existe uma Ordem de Serviço cadastrada com os mesmos dados:\n");
                sb.append("• Número da OS: ").append(rs.getInt("CODOS")).append("\n");
                sb.append("• Cliente: ").append(rs.getInt("CODCLI")).append(" - ")
                  .append(rs.getString("NOMECLI") != null ? rs.getString("NOMECLI").trim() : "").append("\n");
                sb.append("• Data de abertura: ").append(Funcoes.sqlDateToStrDate(rs.getDate("DTOS"))).append("\n");
                if (sPlaca != null)
                    sb.append("• Veículo: ").append(sPlaca).append("\n");
                else if (sSerieApar != null)
                    sb.append("• Aparelho (Nº Série): ").append(sSerieApar).append("\n");
                sb.append("\nPode ser que essa OS já tenha sido iniciada anteriormente.\n");
                sb.append("Verifique antes de continuar!\n\n");
                sb.append("Deseja realmente criar uma nova Ordem de Serviço?");
                sMsg = sb.toString();
            }

            rs.close();
            ps.close();

            if (sMsg != null) {
                if (Funcoes.mensagemConfirma(this, sMsg) != JOptionPane.YES_OPTION)
                    return true; // abortou
            }

            return false; // livre

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Validation and preparation before any list saves. For the header: consumer rules, code
     * assignment when USAOSSEQ is off, equipment requirement, duplicate check on insert, price
     * recalculation, commission class and the walk-in client post. Equipment details force the
     * header to be saved first. Items need a saved header, a code, valid quantity and price, and
     * cost and discount checks. Early returns skip the final two lines.
     */
    @Override
    public void beforePost(PostEvent evt) {

        // Cleared in afterPost, even when the save fails.
        if (evt.getListaCampos() == lcCampos)
            bGravandoCab = true;

        // 🔒 BLOQUEIO: Cliente Consumidor ao inserir nova OS (cód 1)
        if (evt.getListaCampos() == lcCampos
                && lcCampos.getStatus() == ListaCampos.LCS_INSERT) {
            // With EXIGECLICADASTRADOOS on, a new OS cannot use client 1.
            if ((Boolean) oPrefs[PrefOS.EXIGECLICADASTRADOOS.ordinal()]
                    && txtCodCli.getVlrString().equals("1")) {
                Funcoes.mensagemInforma(this,
                        "⚠ Atenção! Nesta configuração é obrigatório informar um Cliente cadastrado.\n"
                        + "O uso de \"Consumidor\" não está permitido. Selecione um cliente da lista.");
                txtCodCli.setVlrString("");
                txtRazCli.setVlrString("");
                txtCodCli.requestFocus();
                evt.cancela();
                return;
            }
        }

        // Runs whenever the header is in insert, even for detail events: when the proposed code is
        // taken, the next free one is used, so with 41 and 42 existing, 41 becomes 43.
        if (!((Boolean) oPrefs[PrefOS.USAOSSEQ.ordinal()])) {
            if (lcCampos.getStatus() == ListaCampos.LCS_INSERT) {
                Integer iCodOS = txtCodOS.getVlrInteger();
                if (iCodOS == null || iCodOS.intValue() == 0)
                    iCodOS = FuncoesOrdServicos.getProxCodOS(con);
                while (FuncoesOrdServicos.existeOS(con, iCodOS)) {
                    iCodOS = iCodOS + 1;
                }
                txtCodOS.setVlrInteger(iCodOS);
            }
        }

        // Demo mode ends the program above 30.
        if (txtCodOS.getVlrInteger() > 30) {
            if (Aplicativo.erpdemo) {
                Funcoes
                        .mensagemInforma(this,
                                "Versão de demonstração, Cadastro de até 30 Ordens de Serviços!");
                System.exit(0);
            }
        }
        // Regras específicas para o cabeçalho da OS
        if (evt.getListaCampos() == lcCampos) {
            // 🔒 BLOQUEIO: OS sem equipamento no cadastro do cliente
            if (bloqueiaPorFaltaEquip()) {
                // Missing equipment blocks the header save when BLOQOSSEMEQUIP is on.
                Funcoes.mensagemInforma(this, msgEquipObrigatorioOS());
                evt.cancela();
                return;
            }
            // Client 1 with a plan code above 1 is refused; plan 1 is the only plan accepted for
            // the consumer client.
            if ((txtCodCli.getVlrString().equals("1")) &&
                    txtCodPlanoPag.getVlrInteger() > 1) {
                Funcoes
                        .mensagemInforma(this,
                                "Cliente Consumidor não permitido para Venda a Prazo!");
                txtCodCli.setVlrString("");
                txtCodCli.requestFocus();
                evt.cancela();
                return;
            }
            if (lcCampos.getStatus() == ListaCampos.LCS_INSERT) {

                // New OS are saved as OA.
                txtStatusOS.setVlrString("OA");
                ajustaSetorAutomatico();
                // 🔒 BLOQUEIO: OS duplicada
                if (existeOSDuplicada()) {
                    // Declining at the duplicate question cancels the save.
                    evt.cancela();
                    return;
                }
            }

            // Recalculates item prices when a client or plan change requested it.
            if (podeReCalcPreco()) {
                calcVlrItem("VDORDSERVICO", true);
            }
            // Commission class refreshed from the commissioner on every header save.
            txtCodClComiss.setVlrInteger(new Integer(
                    getClComiss(txtCodVend.getVlrInteger().intValue())));
        }

        // The walk-in client is saved together with the header.
        if ((evt.getListaCampos() == lcCampos)
                && ((lcCampos.getStatus() == ListaCampos.LCS_INSERT) || (lcCampos
                        .getStatus() == ListaCampos.LCS_EDIT))
                && ((lcCliAvulso.getStatus() == ListaCampos.LCS_INSERT) || (lcCliAvulso
                        .getStatus() == ListaCampos.LCS_EDIT))) {

            lcCliAvulso.post();
            lcCliAvulso.setState(-1);

        }

        if ((evt.getListaCampos() == lcOrdServicoVeic) || (evt.getListaCampos() == lcOrdServicoApar) || (evt.getListaCampos() == lcOrdServicoOcul)) {

            // Bloqueando o dado adicional até o cabeçalho da OS ter sido salvo
            Integer iCodOSAtual = txtCodOS.getVlrInteger();
            // The equipment detail can only be saved for an OS that already exists.
            boolean bOSJaExiste = (iCodOSAtual != null && iCodOSAtual > 0
                    && FuncoesOrdServicos.existeOS(con, iCodOSAtual));

            // Bloqueando a inserção de dados de aparelho/veículo/óculos sem ter salvo o cabeçalho da OS
            if (!bOSJaExiste) {
                // Faz post do cabeçalho (lcCampos) e cancela para interceptar
                lcCampos.post();
                // The header is posted instead and this post cancelled; afterPost of the header
                // then posts the pending detail.
                evt.cancela();
                return;
            }

        }

        // Regras específicas para os itens da OS
        if (evt.getListaCampos() == lcDet) {

            // Bloqueando a inserção de itens sem ter salvo o cabeçalho da OS
            if (lcCampos.getStatus() == ListaCampos.LCS_INSERT) {
                // A header still in insert blocks items until it is saved.
                Funcoes
                        .mensagemErro(
                                this,
                                "⚠ Atenção! O cabeçalho da Ordem de Serviço precisa ser salvo primeiro!\n"
                                        +
                                        "Preencha os dados acima e clique em Salvar antes de incluir serviços ou produtos.");
                evt.cancela();
                return;
            }

            // A header in edit is saved before the item.
            if ((lcCampos.getStatus() == ListaCampos.LCS_INSERT) ||
                    (lcCampos.getStatus() == ListaCampos.LCS_EDIT)) {

                lcCampos.post();
                lcCampos.setState(-1);

            }

            // Blank item code takes the next code from FuncoesOrdServicos.
            if (txtCodItOS.getText().trim().length() < 1) {
                txtCodItOS.setVlrInteger(FuncoesOrdServicos.getProxCodItem(
                        con, txtCodOS.getVlrInteger()));
            }
            // Proteção caso o cálculo acima não forneça um código de item
            if (txtCodItOS.getText().trim().length() < 1) {
                txtCodItOS.setVlrInteger(1);
            }

            if ((lcDet.getStatus() == ListaCampos.LCS_INSERT)
                    || (lcDet.getStatus() == ListaCampos.LCS_EDIT)) {
                // 🔒 BLOQUEIO: Equipamento obrigatório ao inserir itens na OS
                if (bloqueiaPorFaltaEquip()) {
                    // Missing equipment blocks items when BLOQOSSEMEQUIP is on.
                    Funcoes.mensagemInforma(this, msgEquipObrigatorioOS());
                    evt.cancela();
                    return;
                }
                // Quantity and price must both be positive.
                if (txtQtdItOS.getVlrBigDecimal().floatValue() <= 0) {
                    Funcoes.mensagemInforma(this, "Quantidade inválida!");
                    evt.cancela();
                    return;
                }
                if (txtPrecoItOS.getVlrBigDecimal().floatValue() <= 0) {
                    Funcoes.mensagemInforma(this, "Preço inválido!");
                    evt.cancela();
                    return;
                }

                // Bloqueio de venda abaixo do custo
                if (Aplicativo.bBloqVendaPrcCusto) {
                    // With the below-cost block on, a refused sale keeps the item unsaved and
                    // returns to the price.
                    boolean vendaAprovada = FuncoesProdutos
                            .validarVendaAbaixoCusto(this, con, txtCodProd
                                    .getVlrInteger(), txtCodAlmoxItOS
                                    .getVlrInteger(), txtDescProd
                                    .getVlrString(), txtVlrLiqItOS
                                    .getVlrBigDecimal(), txtQtdItOS
                                    .getVlrBigDecimal());
                    if (!vendaAprovada) {

                        evt.cancela();
                        txtPrecoItOS.requestFocus();
                        return;
                    }
                }

                // The discount percent is checked once per item; later saves rely on the stored
                // flags.
                if ((!bDescItemVerificado)
                        && (txtPercDescItOS.getVlrDouble() > 0.0)) {

                    validarPercItDesc();
                    if (!bDescItemValidado) {

                        evt.cancela();

                    }
                }
            }

            // A refused check keeps cancelling until afterInsert resets the flags for a new item.
            if (bDescItemVerificado && !bDescItemValidado) {
                evt.cancela();
            }
        }

        // Every completed path stamps type "O" and clears the recalculation request.
        txtTipoOS.setVlrString("O");
        setReCalcPreco(false);
    }

    @Override
    public void afterPost(PostEvent pevt) {

        if (pevt.getListaCampos() == lcCampos)
            bGravandoCab = false;

        // Nothing more after a failed save.
        if (!pevt.ok) {
            return;
        }

        // Totals refreshed after any successful save.
        lcOS2.carregaDados();
        if (pevt.getListaCampos() == this.lcCampos) {

            // SALVANDO O APARELHO
            if ((sTipoOS.equals("A"))) {

                // A pending equipment detail is saved right after its header.
                if ((lcOrdServicoApar.getStatus() == ListaCampos.LCS_INSERT)
                        || (lcOrdServicoApar.getStatus() == ListaCampos.LCS_EDIT)) {

                    lcOrdServicoApar.post();
                    lcOrdServicoApar.setState(-1);

                }
                // SALVANDO O VEICULO
            } else if ((sTipoOS.equals("V"))) {

                if ((lcOrdServicoVeic.getStatus() == ListaCampos.LCS_INSERT)
                        || (lcOrdServicoVeic.getStatus() == ListaCampos.LCS_EDIT)) {

                    lcOrdServicoVeic.post();
                    lcOrdServicoVeic.setState(-1);

                }
                // SALVANDO O OCULOS
            } else if ((sTipoOS.equals("O"))) {

                if ((lcOrdServicoOcul.getStatus() == ListaCampos.LCS_INSERT)
                        || (lcOrdServicoOcul.getStatus() == ListaCampos.LCS_EDIT)) {

                    lcOrdServicoOcul.post();
                    lcOrdServicoOcul.setState(-1);

                }

            }

            // 📢 AVISO NÃO-BLOQUEANTE: OS salva mas sem equipamento
            if (bloqueiaPorFaltaEquip()) {
                // Warning only here; the save itself already happened.
                Funcoes.mensagemInforma(this, msgEquipObrigatorioOS());
            }

            // A new item opens when none is in progress.
            if (lcDet.getStatus() == ListaCampos.LCS_NONE) {
                iniItem();
            }
        }
    }

    @Override
    public void beforeDelete(DeleteEvent devt) {

        // Invoiced or paid OS cannot be deleted; these checks apply to every delete, items
        // included.
        if (txtStatusFin.getVlrString().equals("F")) {

            Funcoes.mensagemInforma(this, "OS já foi Faturada!");
            devt.cancela();
            return;
        }

        if (txtStatusFin.getVlrString().equals("P")) {
            Funcoes.mensagemInforma(this, "OS já foi Paga!");
            devt.cancela();
            return;
        }

        // Verificar se o usuário possue privilegios de Gerência
        if (!Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteExcluirOS) {
            // Without manager rights, delete permission is required.
            Funcoes
                    .mensagemInforma(
                            this,
                            "Usuário não possue direitos para deletar a OS!\n"
                                    +
                                    "Favor solicitar a deleção da OS para o usuário apropriado.");
            devt.cancela();
            return;

        }
    }

    @Override
    public void afterDelete(DeleteEvent devt) {

        // Item deletes change the header totals, so lcOS2 reloads them.
        if (devt.getListaCampos() == lcDet) {
            lcOS2.carregaDados();
        }
    }

    @Override
    public void beforeInsert(InsertEvent evt) {

        // INSERIROS off cancels every insert.
        if (!((Boolean) oPrefs[PrefOS.INSERIROS.ordinal()])) {
            Funcoes.mensagemInforma(this,
                    "O Sistema está configurado para não inserir Ordens de Serviço!");
            evt.cancela();
        }

        // A new header clears the sales and status grids.
        if (evt.getListaCampos() == lcCampos) {
            tabVendas.limpa();
            tabStatus.limpa();
        }
    }

    @Override
    public void afterInsert(InsertEvent e) {

        // Same preference checked again after the insert.
        if (!((Boolean) oPrefs[PrefOS.INSERIROS.ordinal()])) {
            e.cancela();
            return;
        }

        if (e.getListaCampos() == lcCampos) {

            // Defaults for the new header, setor selection, locked item area and disabled item
            // navigation until the header is saved.
            iniOS();
            ajustaSetorAutomatico();
            bloqueioItOS(false);

            // 🔒 Bloqueio: desabilita os botões de navegação durante a inclusão do cabeçalho
            navRod.btNovo.setEnabled(false);
            navRod.btEditar.setEnabled(false);
            navRod.btSalvar.setEnabled(false);
            navRod.btExcluir.setEnabled(false);

            if (((Boolean) oPrefs[PrefOS.USAOSSEQ.ordinal()])) {
                // With USAOSSEQ on, the code is proposed by testaCodPK.
                txtCodOS.setVlrInteger(testaCodPK("VDORDSERVICO"));
            }

        } else if (e.getListaCampos() == lcDet) {
            // A new item resets the discount check flags and focuses the product entry.
            carregaStatusIt();
            bDescItemVerificado = false;
            bDescItemEmVerificacao = false;
            bDescItemValidado = false;

            // Apos inserir um novo Item coloca o foco no código do produto
            focusCodprod();
        }

        // NOVO APARELHO
        if ((sTipoOS.equals("A"))) {

            if (e.getListaCampos() == lcOrdServicoApar) {

                // A new equipment detail gets guarantee "0", default accessories where the type
                // has them, and ORÇAMENTO as the constated defect.
                cbGaranApar.setVlrString("0");
                txtAcessorApar.setVlrString("SEM ACESSORIOS.");
                txtDefeitoConst.setVlrString("ORÇAMENTO");
            }

            // NOVO VEICULO
        } else if ((sTipoOS.equals("V"))) {

            if (e.getListaCampos() == lcOrdServicoVeic) {

                txtCodVeic.requestFocus();

                cbGaranVeic.setVlrString("0");
                txtAcessorVeic.setVlrString("SEM ACESSORIOS.");
                txtDefeitoConst.setVlrString("ORÇAMENTO");
            }

            // NOVO OCULOS
        } else if ((sTipoOS.equals("O"))) {

            if (e.getListaCampos() == lcOrdServicoOcul) {

                cbGaranOcul.setVlrString("0");
                txtDefeitoConst.setVlrString("ORÇAMENTO");
            }

        }

        setEmpresaFilial();
    }

    /**
     * Combo changes on the equipment tab put its list into edit so afterPost of the header saves
     * it. Changes during an appliance load and during insert are ignored.
     */
    @Override
    public void valorAlterado(JComboBoxEvent evt) {

        if (sTipoOS.equals("A")) {

            // Only the appliance combos count for appliance OS.
            if (evt.getComboBoxPad() == cbAparelho || evt.getComboBoxPad() == cbMarca || evt.getComboBoxPad() == cbModelo ||
                    evt.getComboBoxPad() == cbCorApar || evt.getComboBoxPad() == cbGaranApar ||
                    evt.getComboBoxPad() == cbVoltagApar) {

                if (!bCarregandoApar) {
                    if (lcOrdServicoApar.getStatus() != ListaCampos.LCS_INSERT) {

                        lcOrdServicoApar.edit();

                    }
                }
            }
        } else if (sTipoOS.equals("V")) {

        } else if (sTipoOS.equals("O")) {
            // Glasses OS react to the óculos, marca, modelo and guarantee combos.
            if (evt.getComboBoxPad() == cbOculos || evt.getComboBoxPad() == cbMarca
                    || evt.getComboBoxPad() == cbModelo || evt.getComboBoxPad() == cbGaranOcul) {

                if (lcOrdServicoOcul.getStatus() != ListaCampos.LCS_INSERT) {

                    lcOrdServicoOcul.edit();
                }
            }

        }

    }

    /**
     * Entry point after construction: gives the connection to every lookup and detail list, then
     * builds field lists, header and detail in that required order, and finally installs the
     * generic product search when BUSCACODPRODGEN is on.
     */
    @Override
    public void setConexao(Connection cn) {
        super.setConexao(cn);
        lcProd.setConexao(cn);
        lcProd2.setConexao(cn);
        lcProd3.setConexao(cn);
        lcLote.setConexao(cn);
        lcOS2.setConexao(cn);
        lcCli.setConexao(cn);
        lcPlanoPag.setConexao(cn);
        lcFormaPag.setConexao(cn);
        lcVend.setConexao(cn);
        lcTipoCli.setConexao(cn);
        lcAlmox.setConexao(cn);
        lcClComiss.setConexao(cn);
        lcConv.setConexao(cn);
        lcTipoConv.setConexao(cn);
        lcEnc.setConexao(cn);
        lcAtend.setConexao(cn);
        lcTran.setConexao(cn);
        lcCliAvulso.setConexao(cn);
        lcAtendTecn.setConexao(cn);
        lcAtendReq.setConexao(cn);
        lcAtendExec.setConexao(cn);
        pnlFotos.setConexao(cn);

        // Only the equipment lists of the active type receive the connection.
        if ((sTipoOS.equals("A"))) {

            lcOrdServicoApar.setConexao(cn);

        } else if ((sTipoOS.equals("V"))) {

            lcOrdServicoVeic.setConexao(cn);
            lcVeiculo.setConexao(cn);
        } else if ((sTipoOS.equals("O"))) {
            lcOrdServicoOcul.setConexao(cn);
            lcOculos.setConexao(cn);

        }
        // montaOrdemServico and montaDetalhe use the lists montaListaCampos defines, so this order
        // must be kept.
        montaListaCampos();
        montaOrdemServico();
        montaDetalhe();
        if (Aplicativo.erpdemo) {
            Funcoes.mensagemInforma(this,
                    "Versão de demonstração, Cadastro de até 30 OSs!");
        }

        // The generic search goes on the reference field when references are used, otherwise on
        // the code field.
        if ((Boolean) oPrefs[PrefOS.BUSCACODPRODGEN.ordinal()]) {
            if ((Boolean) oPrefs[PrefOS.USAREFPROD.ordinal()]) {
                txtRefProd.setBuscaGenProd(new DLCodProd(cn, null));
            } else {
                txtCodProd.setBuscaGenProd(new DLCodProd(cn, null));
            }
        }

    }


}
