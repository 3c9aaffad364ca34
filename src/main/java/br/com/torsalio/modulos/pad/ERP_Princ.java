package br.com.torsalio.modulos.pad;

//import br.com.torsalio.modulos.crm.EAtividade;
//import br.com.torsalio.modulos.crm.EContato;
//import br.com.torsalio.modulos.crm.EOrigContato;
//import br.com.torsalio.modulos.gms.ERValorEstoque;
//import br.com.torsalio.modulos.gms.ESolicitacaoCompra;
//import br.com.torsalio.modulos.gms.FConsCompra;
//import br.com.torsalio.modulos.gms.FConsSol;
//import br.com.torsalio.modulos.gms.FConsSolItem;
//import br.com.torsalio.modulos.gms.FCotacaoItens;
//import br.com.torsalio.modulos.gms.FCotacaoPrecos;
//import br.com.melletix.modulos.sped.fiscal.ECSTCOFINS;
//import br.com.melletix.modulos.sped.fiscal.ECSTPIS;
//import br.com.melletix.modulos.sped.fiscal.EContabilista;
import br.com.melletix.modulos.sped.fiscal.EEdtCompra;
import br.com.melletix.modulos.sped.fiscal.ERSintCompras;

import erp.atendimento.EAtendente;
//import erp.atendimento.ETipoAgenda;
//import erp.atendimento.ETipoAtend;
//import erp.base.EAbreOS;
//import erp.base.EAbreOSFinanc;
//import erp.base.EAbrePedido;
//import erp.base.EAbrePedidoFinanc;
//import erp.base.EAjustarCodProdutos;
//import erp.base.EAlmox;
//import erp.base.EAltCFOPCompra;
//import erp.base.EAltCFOPVenda;
//import erp.base.EAltPrecosProd;
//import erp.base.EAlteraCliVenda;
//import erp.base.EAlteraComiVenda;
//import erp.base.EAlteraCusto;
//import erp.base.EAlteraForCompra;
//import erp.base.EAlteraRecibo;
//import erp.base.EAnalisePreco;
//import erp.base.EAtDoctoXmlNFe;
//import erp.base.EBalanco;
//import erp.base.EBanco;
//import erp.base.EBloqCompra;
//import erp.base.EBloqVenda;
//import erp.base.ECEST;
//import erp.base.ECESTNCM;
//import erp.base.ECESTSegMerc;
//import erp.base.ECFOP;
import erp.base.ECLFiscal;
//import erp.base.ECadServidor;
//import erp.base.ECalcJurosRec;
//import erp.base.ECancCompra;
//import erp.base.ECancVenda;
//import erp.base.ECancVendaOrc;
//import erp.base.ECaptChaveCompras;
//import erp.base.ECartaCorrecaoCompra;
//import erp.base.ECartaCorrecaoVenda;
//import erp.base.ECentroCusto;
//import erp.base.EClassifCliente;
import erp.base.ECliente;
import erp.base.EClienteSimp;
//import erp.base.EClienteTemp;
//import erp.base.ECodDocFisc;
//import erp.base.EComissionado;
import erp.base.ECompra;
//import erp.base.ECompraM1;
import erp.base.ECompraNFe;
import erp.base.ECompraNFeM01;
//import erp.base.ECompraNFeNova;
//import erp.base.EConhecFrete;
//import erp.base.EConsClienteInativo;
//import erp.base.EConsClienteInativoM1;
//import erp.base.EConsCompra;
//import erp.base.EConsEstoque;
//import erp.base.EConsPreco;
//import erp.base.EConsProd;
//import erp.base.EConsSaldoComer;
//import erp.base.EConsSaldoFabric;
//import erp.base.EConsSaldoMatPrim;
//import erp.base.EConsVenda;
//import erp.base.EConta;
//import erp.base.EConvPedEmVenda;
//import erp.base.EConvQtdCompra;
//import erp.base.ECopiaCompra;
//import erp.base.ECopiaOS;
//import erp.base.ECopiaOrcamento;
//import erp.base.ECopiaPedido;
//import erp.base.ECopiaVenda;
//import erp.base.ECorrigeXml;
//import erp.base.ECredComplCliente;
//import erp.base.EDelInventario;
//import erp.base.EDescancCompra;
//import erp.base.EDescancVenda;
import erp.base.EDetCli;
//import erp.base.EDevolucaoSimpl;
//import erp.base.EDocFiscNaoEmit;
//import erp.base.EEdtCESTNCM;
//import erp.base.EEdtClassFiscal;
//import erp.base.EEdtCliente;
//import erp.base.EEdtFormaPag;
//import erp.base.EEdtInventario;
//import erp.base.EEdtItensOS;
//import erp.base.EEdtProd;
//import erp.base.EEdtVenda;
//import erp.base.EEmitBoletos;
//import erp.base.EEmpresa;
//import erp.base.EEstacao;
//import erp.base.EExcCompra;
//import erp.base.EExcOS;
//import erp.base.EExcPedido;
//import erp.base.EExcTransfEstoque;
//import erp.base.EExcVenda;
//import erp.base.EExcXmlInvalido;
//import erp.base.EExpBalanca;
//import erp.base.EExpImpEstoq;
//import erp.base.EExpXmlCont;
//import erp.base.EExpXmlFiltro;
//import erp.base.EFechaOSFinanc;
//import erp.base.EFechaPedidoFinanc;
//import erp.base.EFornecedor;
//import erp.base.EFornecedorM01;
//import erp.base.EFrete;
//import erp.base.EGeraDevCompra;
//import erp.base.EGeraDevVenda;
//import erp.base.EGeraInventario;
//import erp.base.EGrupo;
//import erp.base.EImpXmlCompras;
//import erp.base.EImpXmlVendas;
//import erp.base.EImpressora;
//import erp.base.EInutNumerNFeSeq;
//import erp.base.EInutilizarNFe;
//import erp.base.EInventario;
//import erp.base.EKardex;
//import erp.base.ELancaCaixa;
//import erp.base.ELiberaCredito;
//import erp.base.ELinhaProd;
//import erp.base.EManutPagar;
//import erp.base.EManutReceber;
import erp.base.EMarca;
//import erp.base.EMensagem;
//import erp.base.EMensagemFiscal;
//import erp.base.EMesclarProduto;
//import erp.base.EMigrarOSparaVendas;
//import erp.base.EMigrarPedidosParaVendas;
//import erp.base.EModBoleto;
//import erp.base.EModEtiqueta;
//import erp.base.EMoeda;
//import erp.base.EMunicipio;
//import erp.base.ENBM;
//import erp.base.ENCM;
//import erp.base.EOrcamentoCompra;
import erp.base.EOrganizarXMLCompra;
//import erp.base.EPagamentoLote;
//import erp.base.EPapel;
//import erp.base.EPedidoSimpl;
//import erp.base.EPesquisaOSM02;
//import erp.base.EPesquisaOSM03;
//import erp.base.EPesquisaPed;
//import erp.base.EPlanejamento;
//import erp.base.EPlanoPagto;
//import erp.base.EPrefereGeral;
//import erp.base.EProcessaBalanco;
//import erp.base.EProcessaEstoq;
//import erp.base.EProdEtiquetas;
import erp.base.EProduto;
//import erp.base.EProdutoTemp;
//import erp.base.EProduto_Ant;
//import erp.base.ERAdiantFor;
//import erp.base.ERAnaliticoICMS;
//import erp.base.ERCliente;
//import erp.base.ERCodficProd;
//import erp.base.ERComissoesEstim;
//import erp.base.ERComissoesReceb;
//import erp.base.ERComissoesVenda;
//import erp.base.ERConfEstoq;
//import erp.base.ERContaEstoque;
//import erp.base.ERContasPagar;
//import erp.base.ERContasReceber;
//import erp.base.ERDemanda;
//import erp.base.ERDesempComiss;
//import erp.base.EREndEnvelopeCli;
//import erp.base.EREntradaProt;
//import erp.base.EREntradasCFOPM1;
//import erp.base.EREntradasCFOPM2;
//import erp.base.EREntradasFor;
//import erp.base.EREntradasGeral;
//import erp.base.EREntradasItemM1;
//import erp.base.EREntradasItemM2;
//import erp.base.EREstoqueLiquido;
//import erp.base.EREstoqueMin;
//import erp.base.EREtiqueta;
//import erp.base.EREtiquetaCliente;
//import erp.base.EREtiquetaProd;
//import erp.base.ERExtrato;
//import erp.base.ERFechaDiario;
//import erp.base.ERFinancCentroCusto;
//import erp.base.ERFluxoCaixa;
//import erp.base.ERGerContas;
//import erp.base.ERGiroFisico;
//import erp.base.ERInadimplentes;
//import erp.base.ERInventario;
//import erp.base.ERItensMaisVendidos;
//import erp.base.ERItensMaisVendidosPedOS;
//import erp.base.ERItensNaoVendidosPedOS;
//import erp.base.ERLancPlanejamento;
//import erp.base.ERLancamentos;
//import erp.base.ERLivroCaixa;
//import erp.base.ERMovDiario;
//import erp.base.ERMovProd;
//import erp.base.ERMovProdCont;
//import erp.base.ERNFsXmlFaltando;
//import erp.base.EROSsItemCanc;
//import erp.base.EROSsItemExc;
//import erp.base.ERPedidosCidades;
//import erp.base.ERPedidosDet;
//import erp.base.ERPedidosItemCanc;
//import erp.base.ERPedidosItemExc;
//import erp.base.ERPedidosItemM1;
//import erp.base.ERPedidosItemM2;
//import erp.base.ERPedidosLucro;
//import erp.base.ERPedidosOSsVendasItem;
//import erp.base.ERPedidosPorCliente;
//import erp.base.ERPedidosPorVendedor;
//import erp.base.ERPrecosProdM01;
//import erp.base.ERPrecosProdM02;
//import erp.base.ERPrecosProdM03;
//import erp.base.ERPrecosProdM04;
//import erp.base.ERPrecosProdM05;
//import erp.base.ERProdGrup;
//import erp.base.ERProdNCM;
//import erp.base.ERResDiarioOrcOS;
//import erp.base.ERResDiarioPedOS;
//import erp.base.ERResDiarioVenPed;
//import erp.base.ERResumoDiarioPedidos;
//import erp.base.ERResumoDiarioVendas;
//import erp.base.ERSaldoLote;
//import erp.base.ERSinteticoICMS;
//import erp.base.ERSugestaoCompra;
//import erp.base.ERTransfEstoque;
//import erp.base.ERUltComprasProd;
//import erp.base.ERUltimaVendaM1;
//import erp.base.ERUltimaVendaM2;
//import erp.base.ERVencLote;
//import erp.base.ERVendasCFOP;
import erp.base.ERVendasCFOPM1;
//import erp.base.ERVendasCanc;
//import erp.base.ERVendasCidades;
//import erp.base.ERVendasComissM1;
//import erp.base.ERVendasComissM2;
//import erp.base.ERVendasDet;
//import erp.base.ERVendasDetLucro;
//import erp.base.ERVendasDetM01;
//import erp.base.ERVendasGeral;
//import erp.base.ERVendasItem;
//import erp.base.ERVendasItemExc;
//import erp.base.ERVendasPorCliente;
//import erp.base.ERVendasRotas;
//import erp.base.ERecalcCompra;
//import erp.base.ERecalcVenda;
//import erp.base.EReciboLivre;
//import erp.base.EReclasProduto;
//import erp.base.ERecuperaChaveVenda;
//import erp.base.ERecuperarXmlNFsAut;
//import erp.base.EReemissaoVendasSai;
//import erp.base.ERegraComiss;
//import erp.base.ERegraFiscal;
//import erp.base.ERestrCliente;
//import erp.base.ERomaneio;
//import erp.base.ERotaMunicipio;
//import erp.base.ESerie;
import erp.base.ESetor;
//import erp.base.ESimilar;
//import erp.base.ESincronizaPDVs;
//import erp.base.ESintegra;
//import erp.base.ESugestaoCompra;
//import erp.base.ETipoCliente;
//import erp.base.ETipoCobranca;
//import erp.base.ETipoCredito;
//import erp.base.ETipoMov;
//import erp.base.ETransfEstoque;
//import erp.base.ETransp;
//import erp.base.ETranspAnt;
//import erp.base.ETrocaAlmox;
//import erp.base.EUF;
//import erp.base.EUnidade;
import erp.base.EVeiculo;
//import erp.base.EVeiculoAnt;
//import erp.base.EVenda;
//import erp.base.EVendaConsig;
import erp.base.EVendaNFeNFCe;
//import erp.base.EVerifDupClientes;
//import erp.base.EVerifDupProdutos;
//import erp.base.EVincularPedidoVenda;
//import erp.base.EZeraChaveCompra;
//import erp.base.EZeraChaveVenda;
//import erp.base.FCLComis;
//import erp.base.FCLFiscal2;
//import erp.base.FCpProd;
//import erp.base.FEliminaOrc;
//import erp.base.FExpAlterdata;
//import erp.base.FExporta;
//import erp.base.FGrade;
//import erp.base.FImpTabFor;
//import erp.base.FManutComis;
//import erp.base.FManutConFrete;
//import erp.base.FManutPreco;
//import erp.base.FModGrade;
//import erp.base.FNegativaCliente;
//import erp.base.FPrazoEnt;
//import erp.base.FProcessaSL;
//import erp.base.FRBalancete;
//import erp.base.FRBalanceteGrafico;
//import erp.base.FRBoleto;
//import erp.base.FRBordero;
//import erp.base.FRComissoes;
//import erp.base.FRComprasVendasICMS;
//import erp.base.FRCorteVendas;
//import erp.base.FRDevolucao;
//import erp.base.FREvoluVendas;
//import erp.base.FRExtratoForn;
//import erp.base.FRGraficoCC;
//import erp.base.FRICMSporDia;
//import erp.base.FRImpServ;
//import erp.base.FRInvFiliais;
//import erp.base.FRPisCofins;
//import erp.base.FRPontoEqui;
//import erp.base.FRRazCli;
//import erp.base.FRRazFor;
//import erp.base.FRRazaoFin;
//import erp.base.FRReceberMes;
//import erp.base.FRReceberSetor;
//import erp.base.FRRestricao;
//import erp.base.FRTransfer;
//import erp.base.FRTributProd;
//import erp.base.FRVendaSetor;
//import erp.base.FRVendasCliItem;
//import erp.base.FRVendasCliProd;
//import erp.base.FRVendasForaEst;
//import erp.base.FRVendasPlanoPag;
//import erp.base.FRegTabPreco;
//import erp.base.FRegraComissFor;
//import erp.base.FRomaneioOrc;
//import erp.base.FSVV;
//import erp.base.FStatusItOrc;
//import erp.base.FStatusOS;
//import erp.base.FSubTabPreco;
//import erp.base.FTabICMS;
//import erp.base.FTabJuros;
//import erp.base.FTabPreco;
//import erp.base.FTipoFiscCli;
//import erp.base.FTipoFor;
//import erp.base.FTipoRestr;
//import erp.base.FTipoVend;
//import erp.base.FTransfCompra;
//import erp.base.FTransfVenda;
//import erp.base.FTratTrib;
//import erp.base.FTrocaDoc;
//import erp.base.FVariantes;
//import erp.config.EFeriados;
//import erp.config.EPais;
import erp.contabil.EREstoqueContabil;
//import erp.estoque.EInsereInventario;
import erp.estoque.EProdAcabado;
//import erp.financeiro.EAbreCaixaLanca;
//import erp.financeiro.ECartCob;
//import erp.financeiro.ECheque;
//import erp.financeiro.EChequeRec;
//import erp.financeiro.EEdtChequesRec;
//import erp.financeiro.EEdtPagar;
//import erp.financeiro.EEdtPlanejamento;
//import erp.financeiro.EEdtReceber;
import erp.financeiro.EEnvioBoletoEmMassa;
//import erp.financeiro.EFechamCaixa;
import erp.financeiro.EGeraBoletos;
import erp.financeiro.EGeraBoletosPix;
//import erp.financeiro.EGeraRecebimentos;
import erp.financeiro.EGeraRecibos;
//import erp.financeiro.EHistPadrao;
import erp.financeiro.EImpRetBancario;
//import erp.financeiro.EInstFinanc;
import erp.financeiro.EPagRetSanCaixaLanca;
//import erp.financeiro.ERCartaCobranca;
//import erp.financeiro.ERCobranca;
//import erp.financeiro.ERExtratoPrevisto;
//import erp.financeiro.ERFluxoCaixaPeriodoM2;
//import erp.financeiro.ERFluxoCaixaRes;
import erp.financeiro.ERecebimento;
import erp.financeiro.ERemessaCNAB;
//import erp.financeiro.ETalaoCheq;
import erp.financeiro.sicoobapi.ECfgSicoobAPI;
import erp.fiscal.EAliquotaIVA;
import erp.fiscal.EAtualizacaoCEST;
import erp.fiscal.EAtualizacaoCFOP;
import erp.fiscal.EAtualizacaoCSTIBSCBS;
import erp.fiscal.EAtualizacaoCSTIS;
import erp.fiscal.EAtualizacaoClassTrib;
import erp.fiscal.EAtualizacaoNCMs;
//import erp.fiscal.ECSTIBSCBS;
import erp.fiscal.ECSTIS;
import erp.fiscal.ECSTRegra;
import erp.fiscal.EClassTrib;
import erp.fiscal.ECompactaXMLsPDVs;
import erp.fiscal.EConsultaNFeSefaz;
import erp.fiscal.EEntregaDocsCont;
//import erp.fiscal.EEventosCompra;
//import erp.fiscal.EEventosVenda;
//import erp.fiscal.EGeraLivroFiscal;
import erp.fiscal.EGeraNFeEmSubstNFCe;
import erp.fiscal.ENCMTrib;
import erp.fiscal.EProcessaNFeNFCeCont;
import erp.fiscal.ERComprasCont;
import erp.fiscal.EREntradasCont;
import erp.fiscal.ERVendasCanceladas;
import erp.fiscal.ERVendasCont;
import erp.fiscal.ERVendasNFsPendent;
import erp.fiscal.EReemissaoDANFesEnt;
import erp.fiscal.EReemissaoDANFesSai;
import erp.fiscal.EReemissaoXMLsEnt;
import erp.fiscal.EReemissaoXMLsSai;
import erp.fiscal.ETotaisVendasPDVseServ;
//import erp.funcoes.AtualizacoesWeb;
import erp.funcoes.ConsultasWeb;
import erp.funcoes.Funcoes;
import erp.gestao.EConsAuditoria;
import erp.gestao.EConsAuditoriaOS;
import erp.gestao.EDashboardAdiantamentos;
import erp.gestao.EDashboardCompras;
import erp.gestao.EDashboardFinanceiro;
import erp.gestao.EDashboardGeral;
import erp.gestao.EDashboardGerencialM01;
import erp.gestao.EDashboardGerencialM02;
import erp.gestao.EDashboardMovDiario;
import erp.gestao.EDashboardOS;
import erp.gestao.EDashboardPagar;
import erp.gestao.EDashboardPedidos;
import erp.gestao.EDashboardReceber;
import erp.gestao.EDashboardVendas;
import erp.mdfe.ECancMDFe;
import erp.mdfe.ECopiaMDFe;
import erp.mdfe.EMDFe;
import erp.nfe.EDownloadNFe;
import erp.nfe.EGeraDANFeAvulso;
import erp.nfe.EmissorNFeOrcSis;
//import erp.pdv.ECaixa;
import erp.pdv.ERFechaCaixa;
//import erp.pdv.ERMovCaixa;
//import erp.pessoal.EFuncao;
//import erp.producao.EGerarNotaCompraMatPrima;
import erp.telas.Aplicativo;
import erp.telas.AplicativoPD;
import erp.telas.EOcorrencias;
import erp.telas.EPrincipalPD;
import erp.telas.LoginPD;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JButtonPad;

/**
 * Main window of the principal module. The constructor registers the whole menu tree and the
 * toolbar. main() checks the expiry date and credentials before any window is built.
 */
public class ERP_Princ extends AplicativoPD {
	
	protected JButtonPad btVenda = null;
	
	protected JButtonPad btMonitorVenda = null;
	
	/**
	 * Not final because main() appends " Demo" to it. The constructor reads it into the window
	 * title, so the append must happen before the constructor runs.
	 */
	private static String versao = "6.7 2026 11.05A";

	public ERP_Princ() {

		// The title string is built from versao once, here. Changing versao after construction
		// does not change the title of a window that already exists.
		super("iconsis.png", "login1.jpg", 1, "Datasystem", 22, "ERP - Módulo Principal - Versão " + versao, null, new EPrincipalPD(null, "fundo03.jpg", "btAgente1.jpg", "lgNFe1.jpg"), LoginPD.class);

		// Top-level menus pass -1 as their parent and use codes in steps of 100000000. Every other
		// call names its parent by the code (sixth argument) of an earlier call. In this file a
		// parent is always added before its children.
		addOpcao( -1, 0, "Manutenção", "", 'M', 100000000, 0, false, null );
		// In every call here, the second argument is 0 together with a null class and false for
		// entries that only group others. It is 1 together with a class and true for entries that
		// open a window.
		addOpcao( 100000000, 0, "Tabelas", "", 'T', 100100000, 1, false, null );
		// Child codes usually extend the parent's leading digits. For example, the "Cliente" group
		// 100101000 holds 100101010 through 100101100 in steps of 10.
		addOpcao( 100100000, 0, "Cliente", "", 'C', 100101000, 2, false, null );
		//addOpcao( 100101000, 1, "Tipo de cliente", "Tipos de cliente", 'i', 100101010, 3, true, ETipoCliente.class );
		//addOpcao( 100101000, 1, "Classificação de cliente", "Classificações de cliente", 'f', 100101020, 3, true, EClassifCliente.class );
		addOpcao( 100101000, 1, "Cliente", "Clientes", 'C', 100101030, 3, true, ECliente.class );
		//addOpcao( 100101000, 1, "Tipo fiscal de cliente", "Tipos fiscal de cliente", 'p', 100101040, 3, true, FTipoFiscCli.class );
		//addOpcao( 100101000, 1, "Crédito e dados complementares do Cliente", "Créditos e dados complementares do Cliente", 'r', 100101050, 3, true, ECredComplCliente.class );
		//addOpcao( 100101000, 1, "Rota", "Rotas", 'o', 100101060, 3, true, ERotaMunicipio.class );
		//addOpcao( 100101000, 1, "Edição de Clientes", "Edição de Clientes", 'E', 100101070, 3, true, EEdtCliente.class );
		addOpcao( 100101000, 1, "Cliente (cad.simplificado)", "Clientes (cad.simplificado)", 's', 100101080, 3, true, EClienteSimp.class );
		//addOpcao( 100101000, 1, "Cliente temporário(Consulta)", "Clientes temporários(Consulta)", 't', 100101090, 3, true, EClienteTemp.class );
		//addOpcao( 100101000, 1, "Relatório de Clientes", "Relatório de Clientes", 'E', 100101100, 3, true, ERCliente.class );
		// 100101500 sits between the 100101000 and 100102000 blocks. A new group can be wedged in
		// this way without renumbering its neighbours.
		addOpcao( 100100000, 0, "Contato", "", 'C', 100101500, 2, false, null );
		//addOpcao( 100101500, 1, "Origem do Contato", "Origens dos Contatos", 'O', 100101510, 3, true, EOrigContato.class );
		//addOpcao( 100101500, 1, "Atividade", "Atividades", 'A', 100101520, 3, true, EAtividade.class );
		//addOpcao( 100101500, 1, "Contato", "Contatos", 'C', 100101530, 3, true, EContato.class );
		addOpcao( 100100000, 0, "Comissionado", "", 'C', 100102000, 2, false, null );
		addOpcao( 100102000, 1, "Setor", "Setores", 'S', 100102010, 3, true, ESetor.class );
		// 100102025 breaks the step of 10 used by its siblings, so codes under one parent do not
		// have to be evenly spaced.
		//addOpcao( 100102000, 1, "Comissionado", "Comissionados", 'm', 100102025, 3, true, EComissionado.class );
		//addOpcao( 100102000, 1, "Classificação de Comissões", "Classificações de Comissões", 'l', 100102030, 3, true, FCLComis.class );
		//addOpcao( 100102000, 1, "Função", "Funções", 'F', 100102040, 3, true, EFuncao.class );
		//addOpcao( 100102000, 1, "Tipo de comissionado", "Tipos de comissionado", 'T', 100102050, 3, true, FTipoVend.class );
		//addOpcao( 100102000, 1, "Regra de comissionamento", "Regras de comissionamento", 'R', 100102060, 3, true, ERegraComiss.class );
		//addOpcao( 100102000, 1, "Regra de comissionamento por Fornecedor", "Regras de comissionamento por Fornecedor", 'F', 100102070, 3, true, FRegraComissFor.class );
		addOpcao( 100100000, 0, "Atendente", "", 'A', 100103000, 2, false, null );
		addOpcao( 100103000, 1, "Atendente", "Atendentes", 'e', 100103010, 3, true, EAtendente.class );
		//addOpcao( 100103000, 1, "Tipo de atendente", "Tipos de atendente", 'e', 100103020, 4, true, ETipoAtend.class );
		// A separator names only its parent and has no position argument. Where it falls depends
		// on its place in this call sequence.
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "Moeda", "Moedas", 'M', 100112000, 2, true, EMoeda.class );
		//addOpcao( 100100000, 1, "Banco", "Bancos", 'B', 100113000, 2, true, EBanco.class );
		//addOpcao( 100100000, 1, "Tipo de cobrança", "Tipos de cobrança", 'o', 100114000, 2, true, ETipoCobranca.class );
		//addOpcao( 100100000, 1, "Plano de pagamento", "Planos de pagamento", 'P', 100115000, 2, true, EPlanoPagto.class );
		//addOpcao( 100100000, 1, "Prazo de entrega", "Prazos de entrega", 'r', 100116000, 2, true, FPrazoEnt.class );
		//addOpcao( 100100000, 1, "Feriado", "Feriados", 'e', 100117000, 2, true, EFeriados.class );
		//addOpcao( 100100000, 1, "Mensagem", "Mensagens", 'M', 100118000, 2, true, EMensagem.class );
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "Transportadora", "Transportadoras", 'T', 100119000, 2, true, ETransp.class );
		//addOpcao( 100100000, 1, "Transportadora(Anterior)", "Transportadoras(Anterior)", 'A', 100119500, 2, true, ETranspAnt.class );
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "Tipo de fornecedor", "Tipos de fornecedor", 'i', 100120000, 2, true, FTipoFor.class );
		//addOpcao( 100100000, 1, "Fornecedor", "Fornecedores", 'F', 100121000, 2, true, EFornecedor.class );
		//addOpcao( 100100000, 1, "Fornecedor M01", "Fornecedores M01", 'o', 100121500, 2, true, EFornecedorM01.class );
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "Natureza de operação(CFOP)", "Naturezas de operação(CFOP)", 'N', 100122000, 2, true, ECFOP.class );
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "País", "Países", 'P', 100123000, 2, true, EPais.class );
		//addOpcao( 100100000, 1, "UF", "UFs", 'U', 100124000, 2, true, EUF.class );
		//addOpcao( 100100000, 1, "Município", "Municípios", 'M', 100125000, 2, true, EMunicipio.class );
		addSeparador( 100100000 );
		// The "Produto" group is a child of 100100000 with its own subtree under 100130000. The
		// separator after its last child is again registered on 100100000.
		addOpcao( 100100000, 0, "Produto", "", 'u', 100130000, 2, false, null );
		//addOpcao( 100130000, 1, "Tratamento tributário", "Tratamentos tributário", 't', 100130010, 3, true, FTratTrib.class );
		addOpcao( 100130000, 1, "Classificação fiscal", "Classificações fiscal", 'l', 100130020, 3, true, ECLFiscal.class );
		//addOpcao( 100130000, 1, "Almoxarifado", "Almoxarifados", 'x', 100130030, 3, true, EAlmox.class );
		//addOpcao( 100130000, 1, "Grupo", "Grupos", 'r', 100130040, 3, true, EGrupo.class );
		addOpcao( 100130000, 1, "Marca", "Marcas", 'c', 100130050, 3, true, EMarca.class );
		//addOpcao( 100130000, 1, "Unidade", "Unidades", 'U', 100130060, 3, true, EUnidade.class );
		addOpcao( 100130000, 1, "Produto", "Produtos", 'P', 100130070, 3, true, EProduto.class );
		//addOpcao( 100130000, 1, "Produto(Anterior)", "Produtos(Anterior)", '1', 100130071, 3, true, EProduto_Ant.class );
		//addOpcao( 100130000, 1, "Produto Temporário", "Produtos Temporários", 'T', 100130075, 3, true, EProdutoTemp.class );
		addSeparador( 100130000 );
		//addOpcao( 100130000, 1, "Similaridade", "Similaridades", 'S', 100130080, 3, true, ESimilar.class );
		// A third nesting level: 100130090 is a group inside 100130000, and its entries 100130091
		// to 100130093 hang from it.
		addOpcao( 100130000, 0, "Grade de Produtos", "", 'G', 100130090, 3, false, null );
		//addOpcao( 100130090, 1, "Variante", "Variantes", 'V', 100130091, 4, true, FVariantes.class );
		//addOpcao( 100130090, 1, "Modelo de Grade", "Modelos de Grade", 'M', 100130092, 4, true, FModGrade.class );
		//addOpcao( 100130090, 1, "Grade", "Grades", 'r', 100130093, 4, true, FGrade.class );
		//addOpcao( 100130000, 1, "Edição de Produtos", "Edição de Produtos", 'E', 100130100, 3, true, EEdtProd.class );
		//addOpcao( 100130000, 1, "Análise de Preços de Produtos", "Análise de Preços de Produtos", 'A', 100130110, 3, true, EAnalisePreco.class );
		//addOpcao( 100130000, 1, "Alteração de preços de Produtos", "Alteração de preços de Produtos", 'l', 100130120, 3, true, EAltPrecosProd.class );
		//addOpcao( 100130000, 1, "Linha de produtos", "Linhas de produtos", 'L', 100130130, 3, true, ELinhaProd.class );
		//addOpcao( 100130000, 1, "Exportar/Importar ítens de Balança", "Exportar/Importar ítens de Balança", 'x', 100130140, 3, true, EExpBalanca.class );
		//addOpcao( 100130000, 1, "Exportar Produtos p/prog.Etiquetas", "Exportar Produtos p/prog.Etiquetas", 'E', 100130150, 3, true, EProdEtiquetas.class );
		addOpcao( 100130000, 1, "Produto acabado", "Produtos acabados", 'a', 100130160, 3, true, EProdAcabado.class );
		//addOpcao( 100130000, 1, "Sugestão de Compra de Produtos", "Sugestão de Compra de Produtos", 'S', 100130170, 3, true, ESugestaoCompra.class );
		//addOpcao( 100130000, 1, "Reclassificação de Produtos", "Reclassificação de Produtos", 'R', 100130180, 3, true, EReclasProduto.class );
		// Registered on 100100000, not 100130000, even though it follows the Produto entries. It
		// separates the Produto group from the Preço group at the Tabelas level.
		addSeparador( 100100000 );
		// Mnemonics may be non-ASCII letters such as 'ç'.
		addOpcao( 100100000, 0, "Preço", "", 'ç', 100140000, 2, false, null );
		//addOpcao( 100140000, 1, "Manutenção de Preços", "Manutenção de Preços", 'M', 100140010, 3, true, FManutPreco.class );
		//addOpcao( 100140000, 1, "Copia preço", "Copia Precos", 'i', 100140020, 3, true, FCpProd.class );
		//addOpcao( 100140000, 1, "Tabela de preços", "Tabelas de Preços", 'a', 100140030, 3, true, FTabPreco.class );
		//addOpcao( 100140000, 1, "Regras para Tabelas de preços", "Regras para Tabelas de Preços", 'R', 100140040, 3, true, FRegTabPreco.class );
		//addOpcao( 100140000, 1, "Subtabela de preços", "Subtabelas de preços", 'S', 100140045, 3, true, FSubTabPreco.class );
		//addOpcao( 100140000, 1, "Lista de preços M01", "Lista de Preços M01", 'l', 100140050, 3, true, ERPrecosProdM01.class );
		//addOpcao( 100140000, 1, "Lista de preços M02", "Lista de preços M02", '2', 100140060, 2, true, ERPrecosProdM02.class );
		//addOpcao( 100140000, 1, "Lista de preços M03", "Lista de preços M03", 'P', 100140070, 2, true, ERPrecosProdM03.class );
		//addOpcao( 100140000, 1, "Lista de preços M04", "Lista de preços M04", 'r', 100140080, 2, true, ERPrecosProdM04.class );
		//addOpcao( 100140000, 1, "Lista de preços M05(80 col.)", "Lista de preços M05(80 col.)", 'r', 100140090, 2, true, ERPrecosProdM05.class );
		addSeparador( 100100000 );
		addOpcao( 100100000, 1, "Veículo", "Veículos", 'V', 100150000, 2, true, EVeiculo.class );
		//addOpcao( 100100000, 1, "Veículo(Anterior)", "Veículos(Anterior)", 'A', 100155000, 2, true, EVeiculoAnt.class );
		// ESetor is also registered at 100102010. The same window class can be reached from more
		// than one code.
		addOpcao( 100100000, 1, "Setor", "Setores", 'S', 100160000, 2, true, ESetor.class );
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "Instituição financeira", "Instituições financeiras", 'I', 100170000, 2, true, EInstFinanc.class );
		addOpcao( 100000000, 0, "Ferramentas", "", 'F', 100200000, 1, false, null );
		// "Clientes" (100202000) is added before "Fornecedores" (100201000). The numeric codes do
		// not follow the order in which entries are listed.
		addOpcao( 100200000, 0, "Clientes", "Clientes", 'C', 100202000, 2, false, null );
		//addOpcao( 100202000, 1, "Negativar Cliente", "Negativar Cliente", 'N', 100202100, 2, true, FNegativaCliente.class );
		//addOpcao( 100202000, 1, "Verificar duplicidade de Clientes", "Verificar duplicidade de Clientes", 'V', 100202200, 2, true, EVerifDupClientes.class );
		addOpcao( 100200000, 0, "Fornecedores", "Fornecedores", 'F', 100201000, 2, false, null );
		//addOpcao( 100201000, 1, "Imp. tabelas de Fornecedores", "Imp. tabelas de Fornecedores", 'I', 100201100, 2, true, FImpTabFor.class );
		addOpcao( 100200000, 0, "Produtos", "Produtos", 'P', 100203000, 2, false, null );
		//addOpcao( 100203000, 1, "Alteração de preços do Produto", "Alteração de preços do Produto", 'A', 100203100, 2, true, EAlteraCusto.class );
		//addOpcao( 100203000, 1, "Verificar duplicidade de Produtos", "Verificar duplicidade de Produtos", 'V', 100203200, 2, true, EVerifDupProdutos.class );
		//addOpcao( 100203000, 1, "Mesclar Produto", "Mesclar Produto", 'M', 100203300, 2, true, EMesclarProduto.class );
		//addOpcao( 100203000, 1, "Ajustar codificação alta de Produtos", "Ajustar codificação alta de Produtos", 'j', 100203400, 2, true, EAjustarCodProdutos.class );
		addOpcao( 100200000, 0, "Entradas/Compras", "Entradas/Compras", 'E', 100204000, 2, false, null );
		//addOpcao( 100204000, 1, "Bloqueio e desbloqueio de Compras", "Bloqueio e desbloqueio de Compras", 'C', 100204100, 3, true, EBloqCompra.class );
		//addOpcao( 100204000, 1, "Consultar Compras", "Consultar Compras", 'x', 100204200, 2, true, EConsCompra.class );
		//addOpcao( 100204000, 1, "Recalcular Compras", "Recalcular Compras", 'x', 100204300, 2, true, ERecalcCompra.class );
		//addOpcao( 100204000, 1, "Excluir Compras", "Excluir Compras", 'n', 100204400, 2, true, EExcCompra.class );
		//addOpcao( 100204000, 1, "Descancelar Compras", "Descancelar Compras", 'D', 100204450, 2, true, EDescancCompra.class );
		//addOpcao( 100204000, 1, "Converter quantidades da Compra", "Converter quantidades da Compra", 'o', 100204500, 2, true, EConvQtdCompra.class );
		//addOpcao( 100204000, 1, "Transferência de Compras", "Transferência de Compras", 'T', 100204600, 2, true, FTransfCompra.class );
		//addOpcao( 100204000, 1, "Cópia de Compras", "Cópia de Compras", 'T', 100204700, 2, true, ECopiaCompra.class );
		//addOpcao( 100204000, 1, "Alteração Fornecedor da Compra", "Alteração Fornecedor da Compra", 'F', 100204800, 2, true, EAlteraForCompra.class );
		//addOpcao( 100204000, 1, "Alteração CFOP dos itens da Compra", "Alteração CFOP dos itens da Compra", 'i', 100204900, 2, true, EAltCFOPCompra.class );
		//addOpcao( 100204000, 1, "Modo edição e zerar Chave de Acesso", "Colocar em modo edição e zerar Chave de Acesso", 'Z', 100204950, 2, true, EZeraChaveCompra.class );
		addOpcao( 100204000, 1, "Organizar XMLs de Compra em pastas por Data", "Organizar XMLs de Compra em pastas por Data", 'O', 100204960, 2, true, EOrganizarXMLCompra.class );
		// The Ferramentas groups are added as 100206000, 100260000, 100270000 and then 100205000.
		// The call order differs from the code order.
		addOpcao( 100200000, 0, "Orçamentos", "Orçamentos", 'O', 100206000, 2, false, null );
		//addOpcao( 100206000, 1, "Ajuste do ítem do Orçamento", "Ajuste do ítem do Orçamento", 'A', 100206100, 2, true, FStatusItOrc.class );
		//addOpcao( 100206000, 1, "Canc. de vínc. Venda x Orçamento", "Canc. de vínc. Venda x Orçamento", 'v', 100206200, 2, true, ECancVendaOrc.class );
		//addOpcao( 100206000, 1, "Excluir Orçamentos", "Excluir Orçamentos", 'E', 100206300, 2, true, FEliminaOrc.class );
		//addOpcao( 100206000, 1, "Cópia de Orçamentos", "Cópia de Orçamentos", 'C', 100206400, 2, true, ECopiaOrcamento.class );
		addOpcao( 100200000, 0, "Pedidos", "Pedidos", 'P', 100260000, 2, false, null );
		//addOpcao( 100260000, 1, "Abrir Pedidos", "Abrir Pedidos", 'b', 100260100, 3, true, EAbrePedido.class );
		//addOpcao( 100260000, 1, "Abrir Pedidos financeiramente", "Abrir Pedidos financeiramente", 'A', 100260200, 3, true, EAbrePedidoFinanc.class );
		//addOpcao( 100260000, 1, "Fechar Pedidos financeiramente", "Fechar Pedidos financeiramente", 'A', 100260300, 3, true, EFechaPedidoFinanc.class );
		//addOpcao( 100260000, 1, "Migrar Pedidos para Vendas NFC-e", "Migrar Pedidos para Vendas NFC-e", 'M', 100260400, 3, true, EMigrarPedidosParaVendas.class );
		//addOpcao( 100260000, 1, "Cópia de Pedidos", "Cópia de Pedidos", 'T', 100260500, 2, true, ECopiaPedido.class );
		//addOpcao( 100260000, 1, "Excluir Pedidos", "Excluir Pedidos", 'E', 100260600, 2, true, EExcPedido.class );
		addOpcao( 100200000, 0, "Ordens de Serviço", "Ordens de Serviço", 'O', 100270000, 2, false, null );
		//addOpcao( 100270000, 1, "Abrir OSs", "Abrir OSs", 'b', 100270100, 3, true, EAbreOS.class );
		//addOpcao( 100270000, 1, "Abrir OSs financeiramente", "Abrir OSs financeiramente", 'A', 100270200, 3, true, EAbreOSFinanc.class );
		//addOpcao( 100270000, 1, "Fechar OSs financeiramente", "Fechar OSs financeiramente", 'F', 100270300, 3, true, EFechaOSFinanc.class );
		//addOpcao( 100270000, 1, "Migrar OSs para Vendas NFC-e", "Migrar OSs para Vendas NFC-e", 'M', 100270400, 3, true, EMigrarOSparaVendas.class );
		//addOpcao( 100270000, 1, "Cópia de OSs", "Cópia de OSs", 'C', 100270500, 2, true, ECopiaOS.class );
		//addOpcao( 100270000, 1, "Excluir OSs", "Excluir OSs", 'E', 100270600, 2, true, EExcOS.class );
		addOpcao( 100200000, 0, "Saídas/Vendas", "Saídas/Vendas", 'S', 100205000, 2, false, null );
		//addOpcao( 100205000, 1, "Bloqueio e desbloqueio de Vendas", "Bloqueio e desbloqueio de Vendas", 'V', 100205100, 3, true, EBloqVenda.class );
		//addOpcao( 100205000, 1, "Excluir Vendas", "Excluir Vendas", 'x', 100205200, 2, true, EExcVenda.class );
		//addOpcao( 100205000, 1, "Recalcular Vendas", "Recalcular Vendas", 'x', 100205300, 2, true, ERecalcVenda.class );
		//addOpcao( 100205000, 1, "Descancelar Vendas", "Descancelar Vendas", 'D', 100205400, 2, true, EDescancVenda.class );
		//addOpcao( 100205000, 1, "Transferência de Vendas", "Transferência de Vendas", 'T', 100205500, 2, true, FTransfVenda.class );
		//addOpcao( 100205000, 1, "Cópia de Vendas", "Cópia de Vendas", 'T', 100205600, 2, true, ECopiaVenda.class );
		//addOpcao( 100205000, 1, "Alteração Cliente da Venda", "Alteração Cliente da Venda", 'R', 100205700, 2, true, EAlteraCliVenda.class );
		//addOpcao( 100205000, 1, "Alteração Comissionado da Venda", "Alteração Comissionado da Venda", 'R', 100205800, 2, true, EAlteraComiVenda.class );
		//addOpcao( 100205000, 1, "Alteração CFOP dos itens da Venda", "Alteração CFOP dos itens da Venda", 'i', 100205900, 2, true, EAltCFOPVenda.class );
		//addOpcao( 100205000, 1, "Modo edição e zerar Chave de Acesso", "Colocar em modo edição e zerar Chave de Acesso", 'e', 100205950, 2, true, EZeraChaveVenda.class );
		//addOpcao( 100205000, 1, "Recuperar Chave de Acesso", "Recuperar Chave de Acesso", 'Z', 100205960, 2, true, ERecuperaChaveVenda.class );
		//addOpcao( 100205000, 1, "Recuperar xmls NF´s Autorizadas", "Recuperar xmls NF´s Autorizadas", 'e', 100205970, 2, true, ERecuperarXmlNFsAut.class );
		//addOpcao( 100205000, 1, "Vincular Pedido a Venda", "Vincular Pedido a Venda", 'V', 100205980, 2, true, EVincularPedidoVenda.class );
		addOpcao( 100200000, 0, "Recebimentos", "Recebimentos", 'R', 100207000, 2, false, null );
		//addOpcao( 100207000, 1, "Alteração de número do recibo", "Alteração do número do recibo", 'P', 100207100, 2, true, EAlteraRecibo.class );
		addOpcao( 100200000, 0, "Exportar", "Exportar", 'E', 100208000, 2, false, null );
		//addOpcao( 100208000, 1, "Contabil/Livros Fiscais", "Contabil/Livros Fiscais", 'C', 100208100, 3, true, FExporta.class );
		//addOpcao( 100208000, 1, "SVV", "SVV", 'S', 100208200, 3, true, FSVV.class );
		//addOpcao( 100208000, 1, "Alterdata", "Alterdata", 'S', 100208300, 3, true, FExpAlterdata.class );
		addOpcao( 100200000, 0, "Etiquetas", "", 't', 100209000, 2, false, null );
		//addOpcao( 100209000, 1, "Modelo", "Modelo de etiquetas", 'M', 100209100, 3, true, EModEtiqueta.class );
		//addOpcao( 100209000, 1, "Imprimir", "Imprimir etiquetas", 'I', 100209200, 3, true, EREtiqueta.class );
		// Leaf entries can sit directly under 100200000 next to its subgroups. A parent may mix
		// groups and windows.
		//addOpcao( 100200000, 1, "Alteração de número de documento", "Alteração de documento", 'A', 100210000, 2, true, FTrocaDoc.class );
		addOpcao( 100200000, 1, "Últimas ocorrências", "Últimas ocorrências", 'U', 100230000, 2, true, EOcorrencias.class );
		addOpcao( 100200000, 1, "Consultas na WEB", "Consultas na WEB", 'W', 100240000, 2, true, ConsultasWeb.class );
		//addOpcao( 100200000, 1, "Atualizar", "Atualizar", 'A', 100250000, 2, true, AtualizacoesWeb.class );
		addOpcao( 100000000, 0, "Preferências", "", 'P', 100300000, 1, false, null );
		//addOpcao( 100300000, 1, "Preferências gerais", "Preferências gerais", 'g', 100310000, 2, true, EPrefereGeral.class );
		addOpcao( 100000000, 0, "Configurações", "", 'C', 100400000, 1, false, null );
		//addOpcao( 100400000, 1, "Impressora", "Impressoras", 'I', 100420000, 2, true, EImpressora.class );
		//addOpcao( 100400000, 1, "Papel", "Papeis", 'P', 100430000, 2, true, EPapel.class );
		//addOpcao( 100400000, 1, "Estação de trabalho", "Estações de trabalho", 'E', 100440000, 2, true, EEstacao.class );
		//addOpcao( 100400000, 1, "PDV", "PDVs", 'C', 100450000, 2, true, ECaixa.class );
		// 100465000 is added before 100460000. The relative order of calls under one parent is
		// what is kept here, not ascending codes.
		//addOpcao( 100400000, 1, "Tipo de agendamento", "Tipo de agendamento", 'g', 100465000, 2, true, ETipoAgenda.class );
		//addOpcao( 100400000, 1, "Contabilista", "Contabilistas", 'C', 100460000, 2, true, EContabilista.class );
		//addOpcao( 100400000, 1, "Servidor", "Servidores", 'S', 100470000, 2, true, ECadServidor.class );
		addSeparador( 100400000 );
		//addOpcao( 100400000, 1, "Empresa/Filial", "Empresa/Filial", 'E', 100480000, 2, true, EEmpresa.class );
		// The second top-level menu starts at 200000000. Each top-level block owns one leading
		// digit, 1 through 9.
		addOpcao( -1, 0, "Entrada", "", 'E', 200000000, 0, false, null );
		addOpcao( 200000000, 0, "Entradas/Compras", "", 'E', 200010000, 1, false, null );
		addOpcao( 200010000, 1, "Compra", "Compras/Devoluções/Transferências", 'C', 200010100, 1, true, ECompraNFe.class );
		// The mnemonic '1' is a digit, not a letter of the label.
		addOpcao( 200010000, 1, "Compra - Versão anterior", "Compras/Devoluções/Transferências", '1', 200010110, 1, true, ECompraNFeM01.class );
		//addOpcao( 200010000, 1, "Compra Importação", "Compras/Devoluções/Transferências(Importação)", 'C', 200010150, 1, true, ECompraNFeNova.class );
		// 200010250 is added before 200010210 within the same parent.
		addOpcao( 200010000, 1, "Compra Simplificada", "Compras/Devoluções/Transferências", 'C', 200010200, 1, true, ECompra.class );
		//addOpcao( 200010000, 1, "Compra Simplificada M1", "Compras/Devoluções/Transferências M1", 'C', 200010250, 1, true, ECompraM1.class );
		//addOpcao( 200010000, 1, "Geração de NF's Compra de Matéria-prima", "Geração de NF's Compra de Matéria-prima", 'G', 200010210, 1, true, EGerarNotaCompraMatPrima.class );
		addOpcao( 200010000, 1, "Consulta e Manifestação de NF's Entrada", "Consulta e Manifestação de NF's Entrada", 'E', 200010220, 1, true, EConsultaNFeSefaz.class );
		addOpcao( 200010000, 1, "Edição de NF's Entrada", "Edição de NF's Entrada", 'E', 200010230, 1, true, EEdtCompra.class );
		//addOpcao( 200010000, 1, "Cancela Compra", "Cancela Compra", 'C', 200010300, 1, true, ECancCompra.class );
		//addOpcao( 200010000, 1, "Devolução/Estorno de Venda", "Devolução/Estorno de Venda", 'D', 200010400, 1, true, EGeraDevVenda.class );
		//addOpcao( 200010000, 1, "Orçamento de Compra", "Orçamento de Compra", 'O', 200010500, 1, true, EOrcamentoCompra.class );
		//addOpcao( 200010000, 1, "Conhecimento de Frete", "Conhecimento de Frete", 'F', 200010600, 1, true, EConhecFrete.class );
		// A group nested among leaf entries of 200010000. Its children use codes 200010701 and up,
		// inside the parent's range.
		addOpcao( 200010000, 0, "Relatórios", "", 'L', 200010700, 1, false, null );
		//addOpcao( 200010700, 1, "NF´s Entrada geral", "NF´s Entrada geral", 'g', 200010701, 2, true, EREntradasGeral.class );
		//addOpcao( 200010700, 1, "NF´s Entrada por Fornecedor", "NF´s Entrada por Fornecedor", 'f', 200010702, 2, true, EREntradasFor.class );
		//addOpcao( 200010700, 1, "NF´s Entrada por ítem ", "NF´s Entrada por ítem", 'e', 200010703, 2, true, EREntradasItemM1.class );
		// 200010707 is listed between 200010703 and 200010704, so it sits next to its M1
		// counterpart.
		//addOpcao( 200010700, 1, "NF´s Entrada por ítem M2", "NF´s Entrada por ítem M2", 'e', 200010707,2, true, EREntradasItemM2.class );
		addOpcao( 200010700, 1, "Relatório sintético de Compras", "Relatório sintético de Compras", 'C', 200010704, 2, true, ERSintCompras.class );
		//addOpcao( 200010700, 1, "NF´s Entrada por CFOP - Analítico", "NF´s Entrada por CFOP - Analítico", 'N', 200010705, 2, true, EREntradasCFOPM1.class );
		//addOpcao( 200010700, 1, "NF´s Entrada por CFOP - Sintético", "NF´s Entrada por CFOP - Sintético", 'C', 200010706, 2, true, EREntradasCFOPM2.class );
		addSeparador( 200000000 );
		addOpcao( 200000000, 0, "Solicitações/Cotações", "", 'S', 200020000, 1, false, null );
		//addOpcao( 200020000, 1, "Solicitação de Compra", "Solicitação de Compra", 'S', 200020100, 1, true, ESolicitacaoCompra.class );
		//addOpcao( 200020000, 1, "Pesquisa Solicitações de Compra", "Pesquisa Solicitações de Compra", 'P', 200020200, 1, true, FConsSol.class );
		//addOpcao( 200020000, 1, "Pesquisa Compra", "Pesquisa Compra", 'P', 200020300, 1, true, FConsCompra.class );
		addSeparador( 200020000 );
		//addOpcao( 200020000, 1, "Sumário de Solicitações de Compra", "Sumário de Solicitações de Compra", 'M', 200020400, 1, true, FConsSolItem.class );
		//addOpcao( 200020000, 1, "Cotação Sumarizada de Preços", "Cotação Sumarizada de Preços", 'Z', 200020500, 1, true, FCotacaoItens.class );
		addSeparador( 200020000 );
		//addOpcao( 200020000, 1, "Cotação de Preços", "Cotação de Preços", 'T', 200020600, 1, true, FCotacaoPrecos.class );
		addOpcao( -1, 0, "Saída", "", 'S', 300000000, 0, false, null );
		addOpcao( 300000000, 0, "Saídas/Vendas", "", 'S', 300010000, 1, false, null );
		addOpcao( 300010000, 1, "Venda com NFe/NFCe", "Venda com NFe/NFCe", 'V', 300010100, 1, true, EVendaNFeNFCe.class );
		//addOpcao( 300010000, 1, "Venda PL", "Venda PL", 'P', 300010110, 1, true, EVenda.class );
		// Classes named without an import, such as EVendaSimpl here, resolve from this class's own
		// package.
		//addOpcao( 300010000, 1, "Venda simplificada", "Venda simplificada", 'S', 300010120, 1, true, EVendaSimpl.class );
		//addOpcao( 300010000, 1, "Cancelamento de Venda", "Cancelamento de Venda", 'C', 300010200, 1, true, ECancVenda.class );
		addOpcao( 300010000, 1, "Monitor do Emissor de NFe Mobile", "Monitor do Emissor de NFe Mobile", 'M', 300010300, 1, true, EmissorNFeOrcSis.class );
		//addOpcao( 300010000, 1, "Vendas Consignadas", "Vendas Consignadas", 'V', 300010400, 1, true, EVendaConsig.class );
		//addOpcao( 300010000, 1, "Lançamento de Frete", "Lançamento de Frete", 'L', 300010500, 1, true, EFrete.class );
		//addOpcao( 300010000, 1, "Pesquisa Saídas/Vendas", "Pesquisa Saídas/Vendas", 'P', 300010600, 1, true, EConsVenda.class );
		//addOpcao( 300010000, 1, "Edição de Saídas/Vendas", "Edição de Saídas/Vendas", 'E', 300010650, 1, true, EEdtVenda.class );
		//addOpcao( 300010000, 1, "Edição Formas de pagamento", "Edição Formas de pagamento", 'F', 300010660, 1, true, EEdtFormaPag.class );
		//addOpcao( 300010000, 1, "Devolução/Estorno de Compra", "Devolução/Estorno de Compra", 'D', 300010700, 1, true, EGeraDevCompra.class );
		addOpcao( 300010000, 1, "Gerar NFe em Substituição a NFCe", "Gerar NFe em Substituição a NFCe", 'G', 300010710, 1, true, EGeraNFeEmSubstNFCe.class );
		//addOpcao( 300010000, 1, "Conversão de Pedidos em Vendas", "Conversão de Pedidos em Vendas", 'E', 300010750, 1, true, EConvPedEmVenda.class );
		//addOpcao( 300010000, 1, "Romaneio", "Romaneio", 'R', 300010800, 1, true, ERomaneio.class );
		// Reports for sales start at 300011000, a separate thousand-block from the 300010xxx
		// window entries of the same parent.
		addOpcao( 300010000, 0, "Relatórios", "", 's', 300011000, 1, false, null );
		addOpcao( 300011000, 0, "Vendas", "", 'V', 300011100, 1, false, null );
		//addOpcao( 300011100, 1, "Resumo Diário de Vendas", "Resumo Diário de Vendas", 'R', 300011101, 2, true, ERResumoDiarioVendas.class );
		//addOpcao( 300011100, 1, "Vendas Geral", "Vendas Geral", 'V', 300011102, 2, true, ERVendasGeral.class );
		//addOpcao( 300011100, 1, "Vendas detalhadas", "Vendas detalhadas", 'n', 300011103, 2, true, ERVendasDet.class );
		// 300011118 is listed third among codes that otherwise run 300011101 upward.
		//addOpcao( 300011100, 1, "Análise de Lucro por Venda", "Análise de Lucro por Venda", 'L', 300011118, 2, true, ERVendasDetLucro.class );
		//addOpcao( 300011100, 1, "Vendas por Cliente", "Vendas por Cliente", 'C', 300011104, 2, true, ERVendasPorCliente.class );
		//addOpcao( 300011100, 1, "Vendas por Setor", "Vendas por Setor", 't', 300011105, 2, true, FRVendaSetor.class );
		//addOpcao( 300011100, 1, "Vendas por Cidades", "Vendas por Cidades", 'd', 300011106, 2, true, ERVendasCidades.class );
		//addOpcao( 300011100, 1, "Vendas por Rotas", "Vendas por Rotas", 'd', 300011107, 2, true, ERVendasRotas.class );
		//addOpcao( 300011100, 1, "Últimas Vendas por Cliente M1", "Últimas Vendas por Cliente M1", 'U', 300011108, 2, true, ERUltimaVendaM1.class );
		//addOpcao( 300011100, 1, "Últimas Vendas por Cliente M2", "Últimas Vendas por Cliente M2", 'l', 300011109, 2, true, ERUltimaVendaM2.class );
		//addOpcao( 300011100, 1, "Últimas Vendas por Cliente/Produto", "Últimas Vendas por Cliente/Produto", 'd', 300011110, 2, true, FRVendasCliProd.class );
		//addOpcao( 300011100, 1, "Últimas Vendas por Plano de Pagamento", "Últimas Vendas por Plano de pagamento", 'd', 300011111, 2, true, FRVendasPlanoPag.class );
		//addOpcao( 300011100, 1, "Vendas por CFOP - Analítico", "Vendas por CFOP - Analítico", 'F', 300011112, 2, true, ERVendasCFOP.class );
		addOpcao( 300011100, 1, "Vendas por CFOP - Sintético", "Vendas por CFOP - Sintético", 'F', 300011113, 2, true, ERVendasCFOPM1.class );
		//addOpcao( 300011100, 1, "Reemissão de Vendas de Saídas", "Reemissão de Vendas de Saídas", 'S', 300011114, 2, true, EReemissaoVendasSai.class );
		addOpcao( 300011100, 1, "Fechamento de Caixa PDV", "Fechamento de Caixa PDV", 'F', 300011115, 2, true, ERFechaCaixa.class );
		//addOpcao( 300011100, 1, "Movimento de Caixa PDV", "Movimento de Caixa PDV", 'M', 300011116, 2, true, ERMovCaixa.class );
		//addOpcao( 300011100, 1, "Vendas detalhadas M01", "Vendas detalhadas M01", '1', 300011117, 2, true, ERVendasDetM01.class );
		addOpcao( 300011000, 0, "Vendas por ítem", "", 'I', 300011200, 1, false, null );
		//addOpcao( 300011200, 1, "Vendas por ítem", "Vendas por ítem", 'V', 300011201, 2, true, ERVendasItem.class );
		//addOpcao( 300011200, 1, "Ítens mais vendidos", "Ítens mais vendidos", 'I', 300011202, 2, true, ERItensMaisVendidos.class );
		//addOpcao( 300011200, 1, "Vendas por Cliente/Item", "Vendas por Cliente/Item", 'C', 300011203, 2, true, FRVendasCliItem.class );
		//addOpcao( 300011200, 1, "Ítens excluidos", "Ítem excluidos", 'x', 300011204, 2, true, ERVendasItemExc.class );
		addOpcao( 300011000, 0, "Comissões sobre Vendas", "", 'C', 300011300, 1, false, null );
		//addOpcao( 300011300, 1, "Vendas por Comissionado M1", "Vendas por Comissionado M1", '1', 300011301, 2, true, ERVendasComissM1.class );
		//addOpcao( 300011300, 1, "Vendas por Comissionado M2", "Vendas por Comissionado M2", '2', 300011302, 2, true, ERVendasComissM2.class );
		//addOpcao( 300011300, 1, "Desempenho por Comissionado", "Desempenho por Comissionado", 'v', 300011303, 2, true, ERDesempComiss.class );
		//addOpcao( 300011300, 1, "Comissões sobre Vendas", "Comissões sobre Vendas", 'm', 300011304, 2, true, ERComissoesVenda.class );
		addOpcao( 300011000, 0, "Outros", "", 'O', 300011400, 1, false, null );
		//addOpcao( 300011400, 1, "Gerenciamento de contas", "Gerenciamento de contas", 'i', 300011401, 2, true, ERGerContas.class );
		//addOpcao( 300011400, 1, "Fechamento diário", "Fechamento diário", 'i', 300011402, 2, true, ERFechaDiario.class );
		//addOpcao( 300011400, 1, "Relatório de devolução", "Relatório de devolução", 'd', 300011403, 2, true, FRDevolucao.class );
		//addOpcao( 300011400, 1, "Vendas canceladas", "Vendas canceladas", 'v', 300011404, 2, true, ERVendasCanc.class );
		//addOpcao( 300011400, 1, "Vendas fora do Estado", "Vendas fora do Estado", 'f', 300011405, 2, true, FRVendasForaEst.class );
		//addOpcao( 300011400, 1, "Transferências", "Transferências", 'T', 300011406, 2, true, FRTransfer.class );
		//addOpcao( 300011400, 1, "Corte de Vendas no Mobile", "Corte de Vendas no Mobile", 'o', 300011407, 2, true, FRCorteVendas.class );
		// Separators on 300000000 fall between the Saída subgroups because each comes after a
		// whole group's calls.
		addSeparador( 300000000 );
		addOpcao( 300000000, 0, "Orçamentos", "", 'O', 300020000, 1, false, null );
		addOpcao( 300020000, 1, "Orçamento", "Orçamentos", 'O', 300020200, 1, true, EOrcamento.class );
		addOpcao( 300020000, 1, "Orçamento simplificado", "Orçamentos simplificados", 's', 300020250, 1, true, EOrcamentoSimpl.class );
		//addOpcao( 300020000, 1, "Pesquisa Orçamento", "Pesquisa Orçamento", 'P', 300020300, 1, true, EPesquisaOrc.class );
		//addOpcao( 300020000, 1, "Aprova Orçamento", "Aprova Orçamento", 'A', 300020400, 1, true, EAprovaOrc.class );
		//addOpcao( 300020000, 1, "Romaneio", "Romaneio", 'R', 300020500, 1, true, FRomaneioOrc.class );
		addOpcao( 300020000, 0, "Relatórios", "", 's', 300020600, 1, false, null );
		//addOpcao( 300020600, 1, "Orçamentos", "Orçamentos", 'O', 300020601, 2, true, EROrcamento.class );
		//addOpcao( 300020600, 1, "Orçamentos por ítem", "Orçamentos por ítem", 'r', 300020602, 2, true, EROrcamentosItem.class );
		//addOpcao( 300020600, 1, "Resumo Diário Orçamentos/OS", "Resumo Diário Orçamentos/OS", 'D', 300020603, 2, true, ERResDiarioOrcOS.class );
		//addOpcao( 300020600, 1, "Comissões estimadas", "Comissões estimadas", 'e', 300020604, 2, true, ERComissoesEstim.class );
		addSeparador( 300000000 );
		// Mirror group: three windows plus a nested report group 300030400.
		addOpcao( 300000000, 0, "Espelho Mobile", "", 'E', 300030000, 1, false, null );
		//addOpcao( 300030000, 1, "Orçamentos do Espelho Mobile", "Orçamentos do Espelho Mobile", 'O', 300030100, 1, true, EOrcEspelho.class );
		addOpcao( 300030000, 1, "Excluir Orç.do Espelho Mobile", "Excluir Orç.do Espelho Mobile", 'E', 300030200, 1, true, EExcOrcEspMob.class );
		addOpcao( 300030000, 1, "Enviar Orç.Espelho para Orçamentos", "Enviar Orç.Espelho para Orçamentos", 'n', 300030300, 1, true, ECopiaOrcEspPOrc.class );
		addOpcao( 300030000, 0, "Relatórios", "", 's', 300030400, 1, false, null );
		addOpcao( 300030400, 1, "Orçamentos do Espelho Mobile", "Orçamentos do Espelho Mobile", 'E', 300030401, 2, true, EROrcamentoEsp.class );
		addSeparador( 300000000 );
		addOpcao( 300000000, 0, "Pedido", "", 'S', 300040000, 1, false, null );
		//addOpcao( 300040000, 1, "Pedido", "Pedido", 'P', 300040100, 1, true, EPedidoSimpl.class );
		//addOpcao( 300040000, 1, "Pesquisa Pedido", "Pesquisa Pedido", 'e', 300040200, 1, true, EPesquisaPed.class );
		//addOpcao( 300040000, 1, "Devolucão de Pedido", "Devolucão de Pedido", 'D', 300040300, 1, true, EDevolucaoSimpl.class );
		addOpcao( 300040000, 0, "Relatórios", "", 'R', 300040600, 1, false, null );
		//addOpcao( 300040600, 1, "Resumo Diário", "Resumo Diário", 'R', 300040601, 2, true, ERResumoDiarioPedidos.class );
		//addOpcao( 300040600, 1, "Pedidos Detalhados", "Pedidos Detalhados", 'P',300040602, 2, true, ERPedidosDet.class );
		//addOpcao( 300040600, 1, "Resumo Diário Pedido/Venda", "Resumo Diário Pedido/Venda", 'V', 300040603, 2, true, ERResDiarioVenPed.class );
		//addOpcao( 300040600, 1, "Resumo Diário Pedido/OS", "Resumo Diário Pedido/OS", 'D', 300040604, 2, true, ERResDiarioPedOS.class );
		//addOpcao( 300040600, 1, "Pedidos por Cliente", "Pedidos por Cliente", 'C', 300040605, 2, true, ERPedidosPorCliente.class );
		//addOpcao( 300040600, 1, "Pedidos por Cidade", "Pedidos por Cidade", 'i', 300040606, 2, true, ERPedidosCidades.class );
		//addOpcao( 300040600, 1, "Pedidos por Vendedor", "Pedidos por Vendedor", 'R', 300040607, 2, true, ERPedidosPorVendedor.class );
		//addOpcao( 300040600, 1, "Pedidos por ítem M1", "Pedidos por ítem M1", 'I', 300040608, 2, true, ERPedidosItemM1.class );
		//addOpcao( 300040600, 1, "Pedidos por ítem M2", "Pedidos por ítem M2", 'I', 300040609, 2, true, ERPedidosItemM2.class );
		//addOpcao( 300040600, 1, "Pedidos/OSs/Vendas por Ítem", "Pedidos/OSs/Vendas por Ítem", 'e', 300040610, 2, true, ERPedidosOSsVendasItem.class );
		//addOpcao( 300040600, 1, "Ítens mais vendidos(Pedidos/OS)", "Ítens mais vendidos(Pedidos/OS)", 't', 300040611, 2, true, ERItensMaisVendidosPedOS.class );
		//addOpcao( 300040600, 1, "Ítens não vendidos(Pedidos/OS)", "Ítens não vendidos(Pedidos/OS)", 'N', 300040612, 2, true, ERItensNaoVendidosPedOS.class );
		//addOpcao( 300040600, 1, "Ítens cancelados", "Ítem cancelados", 'c', 300040613, 2, true, ERPedidosItemCanc.class );
		//addOpcao( 300040600, 1, "Ítens excluidos", "Ítem excluidos", 'x', 300040614, 2, true, ERPedidosItemExc.class );
		//addOpcao( 300040600, 1, "Análise de Lucro por Pedido", "Análise de Lucro por Pedido", 'L', 300040617, 2, true, ERPedidosLucro.class );
		addSeparador( 300000000 );
		addOpcao( 300000000, 0, "Ordem de Serviço", "", 'S', 300050000, 1, false, null );
		addOpcao( 300050000, 1, "Ordem de Serviço", "Ordem de Serviço", 'O', 300050100, 1, true, EOrdServico.class );
		addOpcao( 300050000, 1, "Pesquisa Ordens de Serviço", "Pesquisa Ordens de Serviço", 'P', 300050200, 1, true, EPesquisaOS.class );
		// 300050270 is listed before 300050260, and both come before 300050240. The order is by
		// call, not code.
		//addOpcao( 300050000, 1, "Análise da Situação dos Veículos", "Análise da Situação dos Veículos", 'V', 300050270, 1, true, EAnaliseVeiculos.class );
		//addOpcao( 300050000, 1, "Análise da Situação das Ordens de Serviço", "Análise da Situação das Ordens de Serviço", 'A', 300050260, 1, true, EAnaliseOrdemServico.class );
		//addOpcao( 300050000, 1, "Pesquisa Ordens de Serviço M2", "Pesquisa Ordens de Serviço M2", 'P', 300050240, 1, true, EPesquisaOSM02.class );
		//addOpcao( 300050000, 1, "Pesquisa Ordens de Serviço M3", "Pesquisa Ordens de Serviço M3", 'P', 300050250, 1, true, EPesquisaOSM03.class );
		//addOpcao( 300050000, 1, "Editar Itens das Ordens de Serviço", "Editar Itens das Ordens de Serviço", 'E', 300050300, 1, true, EEdtItensOS.class );
		addOpcao( 300050000, 1, "Controle por Cliente", "Controle por Cliente", 'C', 300050400, 2, true, EDetCli.class );
		//addOpcao( 300050000, 1, "Observações dos Clientes", "Observações dos Clientes", 'b', 300050500, 2, true, EPesquisaObsCli.class );
		//addOpcao( 300050000, 1, "Outros Status das OSs", "Outros Status das OSs", 'u', 300050550, 2, true, FStatusOS.class );
		addOpcao( 300050000, 0, "Relatórios", "", 's', 300050600, 1, false, null );
		addOpcao( 300050600, 1, "Ordens de Serviço", "Ordens de Serviço", 'O', 300050601, 2, true, EROrdServico.class );
		addOpcao( 300050600, 1, "Análise de Lucro por OS", "Análise de Lucro por OS", 'L', 300050606, 2, true, EROrdServicoLucro.class );
		//addOpcao( 300050600, 1, "Ordens de Serviço por ítem", "Ordens de Serviço por ítem", 'r', 300050602, 2, true, EROrdServicoItem.class );
		//addOpcao( 300050600, 1, "Resumo Diário", "Resumo Diário", 'R', 300050603, 2, true, ERResDiarioOS.class );
		//addOpcao( 300050600, 1, "Ítens cancelados", "Ítem cancelados", 'x', 300050604, 2, true, EROSsItemCanc.class );
		//addOpcao( 300050600, 1, "Ítens excluidos", "Ítem excluidos", 'x', 300050605, 2, true, EROSsItemExc.class );
		addSeparador( 300000000 );
		addOpcao( 300000000, 0, "Gráficos", "", 'G', 300060000, 1, false, null );
		//addOpcao( 300060000, 1, "Evolução de Vendas", "Evolução de Vendas", 'E', 300060100, 2, true, FREvoluVendas.class );
		addSeparador( 300000000 );
		addOpcao( 300000000, 0, "Consultas", "", 'n', 300070000, 1, false, null );
		//addOpcao( 300070000, 1, "Preços", "Consulta de preços", 'P', 300070100, 2, true, EConsPreco.class );
		//addOpcao( 300070000, 1, "Clientes inativos", "Clientes inativos", 'C', 300070200, 2, true, EConsClienteInativo.class );
		//addOpcao( 300070000, 1, "Clientes inativos M1", "Clientes inativos M1", '1', 300070300, 2, true, EConsClienteInativoM1.class );
		addSeparador( 300000000 );
		addOpcao( 300000000, 0, "MDF-e", "", 'M', 300080000, 1, false, null );
		addOpcao( 300080000, 1, "Emissão MDF-e", "Emissão MDF-e", 'M', 300080100, 2, true, EMDFe.class );
		addOpcao( 300080000, 1, "Copiar MDF-e", "Copiar MDF-e", 'C', 300080200, 1, true, ECopiaMDFe.class );
		addOpcao( 300080000, 1, "Cancelamento de MDF-e", "Cancelamento de MDF-e", 'a', 300080300, 1, true, ECancMDFe.class );
		// The Pagar menu puts leaf entries directly under the top-level code 400000000, without an
		// intermediate group.
		addOpcao( -1, 0, "Pagar", "", 'P', 400000000, 0, false, null );
		//addOpcao( 400000000, 1, "Comissão", "Comissão", 'C', 400100000, 1, true, FManutComis.class );
		//addOpcao( 400000000, 1, "Conhecimento de Frete", "Conhecimento de Frete", 'F', 400200000, 1, true, FManutConFrete.class );
		//addOpcao( 400000000, 1, "Manutenção", "Manutenção de Contas a pagar", 'M', 400300000, 1, true, EManutPagar.class );
		//addOpcao( 400000000, 1, "Pagamentos em lote (baixa)", "Pagamentos em lote (baixa)", 'L', 400320000, 1, true, EPagamentoLote.class );
		//addOpcao( 400000000, 1, "Edição de Contas a pagar", "Edição de Contas a pagar", 'E', 400350000, 1, true, EEdtPagar.class );
		addOpcao( 400000000, 0, "Relatórios", "", 's', 400400000, 1, false, null );
		//addOpcao( 400400000, 1, "Pagar/Pagas", "Pagar/Pagas", 'P', 400401000, 2, true, ERContasPagar.class );
		//addOpcao( 400400000, 1, "Comissões", "Comissão", 'C', 400402000, 2, true, FRComissoes.class );
		//addOpcao( 400400000, 1, "Razão", "Razão", 'R', 400403000, 2, true, FRRazFor.class );
		//addOpcao( 400400000, 1, "Controle de adiantamentos a fornecedores", "Controle de adiantamentos a fornecedores", 'A', 400404000, 2, true, ERAdiantFor.class );
		// The same layout applies to Receber: leaf entries hang directly from 500000000.
		addOpcao( -1, 0, "Receber", "", 'R', 500000000, 0, false, null );
		addOpcao( 500000000, 1, "Recebimento", "Recebimentos", 'R', 500100000, 1, true, ERecebimento.class );
		//addOpcao( 500000000, 1, "Manutenção", "Manutenção de Contas a receber", 'M', 500110000, 1, true, EManutReceber.class );
		//addOpcao( 500000000, 1, "Edição de Contas a receber", "Edição de Contas a receber", 'E', 500150000, 2, true, EEdtReceber.class );
		//addOpcao( 500000000, 1, "Gerar Recebimentos", "Gerar Recebimentos", 'G', 500160000, 1, true, EGeraRecebimentos.class );
		addOpcao( 500000000, 1, "Gerar Boletos", "Gerar Boletos por período", 'G', 500170000, 1, true, EGeraBoletos.class );
		addOpcao( 500000000, 1, "Enviar Boletos", "Enviar Boletos por período", 'G', 500180000, 1, true, EEnvioBoletoEmMassa.class );
		addOpcao( 500000000, 1, "Gerar Recibos", "Gerar Recibos por período", 'G', 500190000, 1, true, EGeraRecibos.class );
		addOpcao( 500000000, 1, "Gerar Boletos Pix", "Gerar Boletos Pix por período", 'x', 500195000, 1, true, EGeraBoletosPix.class );
		// Two-level group: 500200000 holds 500202000, which holds the remessa and retorno entries.
		addOpcao( 500000000, 0, "FEBRABAN", "", 'b', 500200000, 1, false, null );
		addOpcao( 500200000, 0, "CNAB", "CNAB", 'C', 500202000, 2, false, null );
		addOpcao( 500202000, 1, "Remessa", "Remessa CNAB", 'R', 500202010, 2, true, ERemessaCNAB.class );
		addOpcao( 500202000, 1, "Retorno", "Retorno CNAB", 'e', 500202020, 2, true, EImpRetBancario.class );
		// Added after the FEBRABAN group, so it follows that group under 500000000 despite its
		// higher code.
		//addOpcao( 500000000, 1, "Calcular juros", "Calcular juros", 'C', 500250000, 2, true, ECalcJurosRec.class );
		addOpcao( 500000000, 0, "Relatórios", "", 's', 500300000, 1, false, null );
		//addOpcao( 500300000, 1, "Receber/Recebidas", "Receber/Recebidas", 'R', 500301000, 2, true, ERContasReceber.class );
		//addOpcao( 500300000, 1, "Inadimplentes", "Inadimplentes", 'I', 500302000, 2, true, ERInadimplentes.class );
		//addOpcao( 500300000, 1, "Bordero de cobrança", "Bordero de cobrança", 'B', 500303000, 2, true, FRBordero.class );
		//addOpcao( 500300000, 1, "Descontos por setor", "Descontos por setor", 'D', 500304000, 2, true, FRReceberSetor.class );
		//addOpcao( 500300000, 1, "Razão", "Razão", 'R', 500305000, 2, true, FRRazCli.class );
		//addOpcao( 500300000, 1, "Recebimentos por Mês", "Recebimentos por Mês", 'M', 500306000, 2, true, FRReceberMes.class );
		//addOpcao( 500300000, 1, "Comissões sobre recebimentos", "Comissões sobre recebimentos", 'C', 500307000, 2, true, ERComissoesReceb.class );
		//addOpcao( 500300000, 1, "Relatório de cobrança", "Relatório de cobrança", 'o', 500308000, 2, true, ERCobranca.class );
		//addOpcao( 500300000, 1, "Carta de cobrança", "Carta de cobrança", 'C', 500309000, 2, true, ERCartaCobranca.class );
		//addOpcao( 500300000, 1, "Emissão de boletos", "Emissão de boletos", 'E', 500310000, 2, true, EEmitBoletos.class );
		//addOpcao( 500300000, 1, "Endereçar envelopes", "Endereçar envelopes", 'd', 500311000, 2, true, EREndEnvelopeCli.class );
		//addOpcao( 500300000, 1, "Endereçar envelopes M2", "Endereçar envelopes M2", '2', 500312000, 2, true, EREtiquetaCliente.class );
		// Financeiro mixes leaf entries, groups and separators under 600000000.
		addOpcao( -1, 0, "Financeiro", "", 'F', 600000000, 0, false, null );
		addOpcao( 600000000, 0, "Boleto/Recibo", "", 'B', 600100000, 1, false, null );
		//addOpcao( 600100000, 1, "Modelo", "Modelo de boleto/recibo", 'M', 600101000, 2, true, EModBoleto.class );
		//addOpcao( 600100000, 1, "Imprimir", "Boleto/Recibo", 'I', 600102000, 2, true, FRBoleto.class );
		// EBanco is also registered at 100113000.
		//addOpcao( 600000000, 1, "Banco", "Banco", 'a', 600200000, 1, true, EBanco.class );
		addOpcao( 600000000, 0, "Cheques", "", 'h', 600250000, 1, false, null );
		//addOpcao( 600250000, 1, "Cheques recebidos", "Cheques recebidos", 'C', 600251000, 2, true, EChequeRec.class );
		// 600212000 and, below, 602103000 and 602104000 hang from 600250000 although they do not
		// share its leading digits. The parent link comes only from the first argument.
		//addOpcao( 600250000, 1, "Manutenção de Cheques recebidos", "Manutenção de Cheques recebidos", 'M', 600212000, 2, true, EEdtChequesRec.class );
		//addOpcao( 600250000, 1, "Talonário de cheques", "Talonário de cheques", 'h', 602103000, 1, true, ETalaoCheq.class );
		//addOpcao( 600250000, 1, "Cheques", "Cheques", 'h', 602104000, 2, true, ECheque.class );
		//addOpcao( 600000000, 1, "Carteira de cobrança", "Carteira de cobrança", 'n', 600300000, 1, true, ECartCob.class );
		addOpcao( 600000000, 1, "Configuração API Sicoob", "Configuração da integração com a API do Sicoob", 'S', 600350000, 1, true, ECfgSicoobAPI.class );
		//addOpcao( 600000000, 1, "Planejamento", "Planejamento", 'P', 600400000, 1, true, EPlanejamento.class );
		//addOpcao( 600000000, 1, "Edição Planejamento", "Edição Planejamento", 'E', 600400100, 1, true, EEdtPlanejamento.class );
		//addOpcao( 600000000, 1, "Centro de custo", "Centro de Custos", 'C', 600500000, 1, true, ECentroCusto.class );
		//addOpcao( 600000000, 1, "Contas", "Contas", 'o', 600600000, 1, true, EConta.class );
		//addOpcao( 600000000, 1, "Histórico", "Histórico", 't', 600700000, 1, true, EHistPadrao.class );
		//addOpcao( 600000000, 1, "Abertura de Caixa", "Abertura de Caixa", 'A', 600750000, 1, true, EAbreCaixaLanca.class );
		//addOpcao( 600000000, 1, "Fechamento de Doctos de Caixa", "Fechamento de Doctos de Caixa", 'F', 600800000, 1, true, EFechamCaixa.class );
		//addOpcao( 600000000, 1, "Lançamentos Caixa/Banco", "Lançamentos Caixa/Banco", 'L', 600850000, 1, true, ELancaCaixa.class );
		addOpcao( 600000000, 1, "Pagamentos/Retirada/Sangria no Caixa", "Pagamentos/Retirada/Sangria no Caixa", 'P', 600860000, 1, true, EPagRetSanCaixaLanca.class );
		//addOpcao( 600000000, 1, "Recibo livre", "Recibo livre", 'e', 600870000, 1, true, EReciboLivre.class );
		addSeparador( 600000000 );
		//addOpcao( 600000000, 1, "Tipo de crédito", "Tipo de crédito", 'L', 600900000, 1, true, ETipoCredito.class );
		//addOpcao( 600000000, 1, "Liberação de crédito", "Liberação de crédito", 'i', 601000000, 1, true, ELiberaCredito.class );
		//addOpcao( 600000000, 1, "Tipo de restrição", "Tipo de restrição", 's', 601100000, 1, true, FTipoRestr.class );
		//addOpcao( 600000000, 1, "Restrição de Clientes", "Restrição de Clientes", 'r', 601200000, 1, true, ERestrCliente.class );
		addSeparador( 600000000 );
		//addOpcao( 600000000, 1, "Tabela de juros", "Tabelas de juros", 'T', 601250000, 1, true, FTabJuros.class );
		addSeparador( 600000000 );
		//addOpcao( 600000000, 1, "Reprocessa saldo", "Reprocessamento de saldos", 'R', 601300000, 1, true, FProcessaSL.class );
		addSeparador( 600000000 );
		addOpcao( 600000000, 0, "Relatórios", "", 'L', 601400000, 1, false, null );
		//addOpcao( 601400000, 1, "Lançamentos da Conta", "Lançamentos da Conta", 'L', 601401000, 2, true, ERLancamentos.class );
		//addOpcao( 601400000, 1, "Extrato", "Extrato", 'E', 601401100, 2, true, ERExtrato.class );
		//addOpcao( 601400000, 1, "Livro Caixa", "Livro Caixa", 'L', 601401500, 2, true, ERLivroCaixa.class );
		//addOpcao( 601400000, 1, "Extrato Previsionado", "Extrato Previsionado", 'P', 601402000, 2, true, ERExtratoPrevisto.class );
		//addOpcao( 601400000, 1, "Movimento Diário", "Movimento Diário", 'D', 601403000, 2, true, ERMovDiario.class );
		//addOpcao( 601400000, 1, "Balancete", "Balancete", 'B', 601404000, 2, true, FRBalancete.class );
		//addOpcao( 601400000, 1, "Relatório financeiro por C.C.", "Relatorio Financeiro por C.C.", 'R', 601405000, 2, true, ERFinancCentroCusto.class );
		//addOpcao( 601400000, 1, "Razão financeiro", "Razão financeiro", 'z', 601406000, 2, true, FRRazaoFin.class );
		// A leaf entry with an empty title. Empty titles are not limited to group entries.
		//addOpcao( 601400000, 1, "Fluxo de caixa", "", 'F', 601407000, 2, true, ERFluxoCaixa.class );
		//addOpcao( 601400000, 1, "Fluxo de caixa resumido", "Fluxo de caixa resumido", 'F', 601408000, 2, true, ERFluxoCaixaRes.class );
		//addOpcao( 601400000, 1, "Fluxo de caixa por período", "Fluxo de caixa por período", 'p', 601409000, 2, true, ERFluxoCaixaPeriodoM2.class );
		//addOpcao( 601400000, 1, "Ponto de equilíbrio", "Ponto de equilíbrio", 'q', 601410000, 2, true, FRPontoEqui.class );
		//addOpcao( 601400000, 1, "Lançamentos por Planejamento", "Lançamentos por Planejamento", 'q', 601411000, 2, true, ERLancPlanejamento.class );
		//addOpcao( 601400000, 1, "Restrição/clientes", "Restrição/clientes", 'C', 601412000, 1, true, FRRestricao.class );
		// A group entry with a non-empty title. The title text does not mark an entry as a group;
		// the 0, null and false arguments do.
		addOpcao( 600000000, 0, "Gráficos", "Fluxo de caixa", 'G', 601500000, 1, false, null );
		//addOpcao( 601500000, 1, "Balancete Gráfico", "Balancete Gráfico", 'G', 601501000, 2, true, FRBalanceteGrafico.class );
		//addOpcao( 601500000, 1, "Gráfico financeiro por C.C.", "Gráfico Financeiro por C.C.", 'f', 601502000, 2, true, FRGraficoCC.class );
		// Stock menu under 700000000. Its subgroups go two levels deep for inventories (700200000,
		// then 700201000 and 700202000).
		addOpcao( -1, 0, "Estoque", "", 'E', 700000000, 0, false, null );
		//addOpcao( 700000000, 1, "Kardex", "Kardex", 'K', 700100000, 1, true, EKardex.class );
		//addOpcao( 700000000, 1, "Saldos Comércio", "Consulta de saldos dos Produtos de Comércio", 'S', 700100600, 2, true, EConsSaldoComer.class );
		//addOpcao( 700000000, 1, "Saldos Fabricação", "Consulta de saldos dos Produtos de Fabricação", 'F', 700100700, 2, true, EConsSaldoFabric.class );
		//addOpcao( 700000000, 1, "Saldos Matéria Prima/Embalagens", "Consulta de saldos dos Produtos de Matéria Prima/Embalagens", 'M', 700100800, 2, true, EConsSaldoMatPrim.class );
		addOpcao( 700000000, 0, "Inventários", "", 'I', 700200000, 1, false, null );
		addOpcao( 700200000, 0, "Inventários gerados", "", 'g', 700201000, 1, false, null );
		//addOpcao( 700201000, 1, "Manutenção/emissão de Inventários", "Manutenção/emissão de Inventários", 'M', 700201100, 1, true, EInventario.class );
		//addOpcao( 700201000, 1, "Geração de Inventários", "Geração de Inventários", 'G', 700201200, 1, true, EGeraInventario.class );
		//addOpcao( 700201000, 1, "Deleção de Inventários", "Deleção de Inventários", 'D', 700201300, 1, true, EDelInventario.class );
		//addOpcao( 700201000, 1, "Inserção de Inventários no Movto", "Inserção de Inventários no Movto", 'I', 700201400, 1, true, EInsereInventario.class );
		//addOpcao( 700201000, 1, "Edição de Inventários", "Edição de Inventários", 'E', 700201500, 1, true, EEdtInventario.class );
		//addOpcao( 700201000, 1, "Relatório de totais por filial", "Relatório de totais por filial", 'R', 700201600, 1, true, FRInvFiliais.class );
		addOpcao( 700200000, 0, "Inventários pelo movimento", "", 'm', 700202000, 1, false, null );
		//addOpcao( 700202000, 1, "Registro de Inventário", "Registro de Inventário", 'R', 700202100, 2, true, ERInventario.class );
		addOpcao( 700000000, 0, "Balanços", "", 'B', 700250000, 1, false, null );
		//addOpcao( 700250000, 1, "Manutenção de Balanços", "Manutenção de Balanços", 'M', 700250100, 1, true, EBalanco.class );
		//addOpcao( 700250000, 1, "Processar Balanços", "Processar Balanços", 'P', 700250200, 1, true, EProcessaBalanco.class );
		addSeparador( 700000000 );
		//addOpcao( 700000000, 1, "Consulta Estoque", "Consulta Estoque", 'C', 700300000, 1, true, EConsEstoque.class );
		//addOpcao( 700000000, 1, "Consulta Produto", "Consulta Produto", 'P', 700400000, 1, true, EConsProd.class );
		//addOpcao( 700000000, 1, "Tipos de movimento", "Tipos de movimento", 'M', 700500000, 1, true, ETipoMov.class );
		addSeparador( 700000000 );
		//addOpcao( 700000000, 1, "Reprocessa Estoque", "Reprocessa Estoque", 'R', 700600000, 1, true, EProcessaEstoq.class );
		// 701100000 is added ahead of 700700000 and the later 7008xxxxx to 7011xxxxx codes.
		//addOpcao( 700000000, 1, "Sincronizar com terminais de PDV", "Sincronizar com terminais de PDV", 'S', 701100000, 1, true, ESincronizaPDVs.class );
		addSeparador( 700000000 );
		addOpcao( 700000000, 0, "Relatórios", "", 'L', 700700000, 1, false, null );
		//addOpcao( 700700000, 1, "Estoque mínimo", "Estoque mínimo", 's', 700700100, 2, true, EREstoqueMin.class );
		//addOpcao( 700700000, 1, "Produtos/Movimentos", "Produtos/Movimentos", 'P', 700700200, 2, true, ERMovProd.class );
		//addOpcao( 700700000, 1, "Vencimentos de lote", "Vencimento Lote", 'V', 700700300, 2, true, ERVencLote.class );
		//addOpcao( 700700000, 1, "Saldos de lote", "Saldos de Lote", 'l', 700700400, 2, true, ERSaldoLote.class );
		//addOpcao( 700700000, 1, "Demanda", "Demanda", 'D', 700700500, 2, true, ERDemanda.class );
		//addOpcao( 700700000, 1, "Conferência de Estoque", "Conferência de Estoque", 'C', 700700600, 2, true, ERConfEstoq.class );
		//addOpcao( 700700000, 1, "Codificação de Produto", "Codificação de Produto", 'P', 700700800, 2, true, ERCodficProd.class );
		//addOpcao( 700700000, 1, "Etiquetas de Produtos", "Etiquetas de Produtos", 'E', 700700950, 2, true, EREtiquetaProd.class );
		//addOpcao( 700700000, 1, "Últimas Compras/Produto", "Últimas Compras/Produto", 'E', 700701000, 2, true, ERUltComprasProd.class );
		//addOpcao( 700700000, 1, "Movimentação de Produto Controlado", "Movimentação de Produto Controlado", 'M', 700702000, 2, true, ERMovProdCont.class );
		//addOpcao( 700700000, 1, "Estoque liquido", "Estoque liquido", 'L', 700703000, 2, true, EREstoqueLiquido.class );
		//addOpcao( 700700000, 1, "Produtos por Grupo", "Produtos por Grupo", 'G', 700704000, 2, true, ERProdGrup.class );
		//addOpcao( 700700000, 1, "Giro de Estoque", "Giro de Estoque", 'i', 700705000, 2, true, ERGiroFisico.class );
		//addOpcao( 700700000, 1, "Contagem de Estoque", "Contagem de Estoque", 's', 700706000, 2, true, ERContaEstoque.class );
		//addOpcao( 700700000, 1, "Valor em Estoque", "Valor em Estoque", 'v', 700707000, 2, true, ERValorEstoque.class );
		// ERPrecosProdM03 is also registered at 100140070, under the price group.
		//addOpcao( 700700000, 1, "Lista de preços", "Lista de preços", 'P', 700708000, 2, true, ERPrecosProdM03.class );
		// ERPrecosProdM05 is also registered at 100140090.
		//addOpcao( 700700000, 1, "Lista de preços (80 col.)", "Lista de preços (80 col.)", 'r', 700709000, 2, true, ERPrecosProdM05.class );
		//addOpcao( 700700000, 1, "Produtos com NCM", "Produtos com NCM", 'r', 700710000, 2, true, ERProdNCM.class );
		// 700701100 and 700701200 come last in this group, after 700710000.
		//addOpcao( 700700000, 1, "Sugestão de Compra(Cliente)", "Sugestão de Compra(Cliente)", 'u', 700701100, 2, true, ERSugestaoCompra.class );
		// EREstoqueMin is registered again here under a different label and code. Both entries
		// open the same class.
		//addOpcao( 700700000, 1, "Sugestão de Compra(Vendas)", "Sugestão de Compra(Vendas)", 'g', 700701200, 2, true, EREstoqueMin.class );
		addSeparador( 700000000 );
		//addOpcao( 700000000, 1, "Troca de Almoxarifado", "Troca de Almoxarifado", 'A', 700800000, 1, true, ETrocaAlmox.class );
		//addOpcao( 700000000, 1, "Transferência de Produtos", "Tranferência de Produtos/Almoxarifados", 'T', 700900000, 1, true, ETransfEstoque.class );
		//addOpcao( 700000000, 1, "Excluir Transferência de Produtos", "Excluir Transferência de Produtos/Almoxarifados", 'X', 700950000, 1, true, EExcTransfEstoque.class );
		//addOpcao( 700000000, 1, "Relatório Transferência de Produtos", "Relatório Tranferência de Produtos/Almoxarifados", 'T', 701000000, 1, true, ERTransfEstoque.class );
		//addOpcao( 700000000, 1, "Exportar/Importar Saldo", "Exportar/Importar Saldo", 'x', 701150000, 1, true, EExpImpEstoq.class );
		// Fiscal menu under 800000000. Its table entries (8004xxxxx) are added after the NF-e
		// group (8005xxxxx).
		addOpcao( -1, 0, "Fiscal", "", 'F', 800000000, 0, false, null );
		//addOpcao( 800000000, 1, "Gerar Livro Fiscal", "Gerar Livro Fiscal", 'G', 800100000, 1, true, EGeraLivroFiscal.class );
		//addOpcao( 800000000, 1, "Regras CFOP", "Regras CFOP", 'R', 800200000, 1, true, ERegraFiscal.class );
		//addOpcao( 800000000, 1, "Sintegra", "Gera Arquivo Sintegra", 'S', 800300000, 1, true, ESintegra.class );
		addSeparador( 800000000 );
		// NF-e group. Its entries run from 800500100 to 800502000 in steps that are not uniform,
		// for example 800500150 and 800500210.
		addOpcao( 800000000, 0, "NF-e", "", 'L', 800500000, 1, false, null );
		//addOpcao( 800500000, 1, "Inutilização numérica", "Inutilização numérica", 'I', 800500100, 1, true, EInutilizarNFe.class );
		//addOpcao( 800500000, 1, "Carta de Correção eletrônica(CCe) - Entradas", "Carta de Correção eletrônica(CCe) - Entradas", 'C', 800500150, 1, true, ECartaCorrecaoCompra.class );
		//addOpcao( 800500000, 1, "Carta de Correção eletrônica(CCe) - Saídas", "Carta de Correção eletrônica(CCe) - Saídas", 'a', 800500200, 1, true, ECartaCorrecaoVenda.class );
		//addOpcao( 800500000, 1, "Eventos NF´s Entrada", "Eventos NF´s Entrada", 'E', 800500210, 1, true, EEventosCompra.class );
		//addOpcao( 800500000, 1, "Eventos NF´s Saídas", "Eventos NF´s Saídas", 'S', 800500220, 1, true, EEventosVenda.class );
		addOpcao( 800500000, 1, "Download do xml da NF-e", "Download do xml da NF-e", 'D', 800500300, 1, true, EDownloadNFe.class );
		//addOpcao( 800500000, 1, "Atualizar Docto a partir do xml da NF-e", "Atualizar Docto a partir do xml da NF-e", 'A', 800500400, 1, true, EAtDoctoXmlNFe.class );
		addOpcao( 800500000, 1, "Reemissão de DANFes de Entradas", "Reemissão de DANFes de Entradas", 'R', 800500500, 1, true, EReemissaoDANFesEnt.class );
		addOpcao( 800500000, 1, "Reemissão de DANFes de Saídas", "Reemissão de DANFes de Saídas", 'S', 800500600, 1, true, EReemissaoDANFesSai.class );
		addOpcao( 800500000, 1, "Gerar DANFe a partir de XML", "Gerar DANFe a partir de XML", 'G', 800500650, 1, true, EGeraDANFeAvulso.class );
		addOpcao( 800500000, 1, "Reemissão de XMLs de Entradas", "Reemissão de XMLs de Entradas", 'E', 800500700, 1, true, EReemissaoXMLsEnt.class );
		addOpcao( 800500000, 1, "Reemissão de XMLs de Saídas", "Reemissão de XMLs de Saídas", 'S', 800500800, 1, true, EReemissaoXMLsSai.class );
		//addOpcao( 800500000, 1, "Capturar chaves das NFe´s de Compra", "Capturar chaves das NFe´s de Compra", 'P', 800500900, 1, true, ECaptChaveCompras.class );
		//addOpcao( 800500000, 1, "Importar xmls das NFe´s de Compra", "Importar xmls das NFe´s de Compra", 'm', 800501000, 1, true, EImpXmlCompras.class );
		//addOpcao( 800500000, 1, "Importar xmls das NFes/NFCes de Venda", "Importar xmls das NFes/NFCes de Venda", 'v', 800501100, 1, true, EImpXmlVendas.class );
		addOpcao( 800500000, 1, "Reprocessar NFes/NFCes de Venda", "Reprocessar NFes/NFCes de Venda", 'R', 800501200, 1, true, EProcessaNFeNFCeCont.class );
		//addOpcao( 800500000, 1, "Exportação dos XMLs por período", "Exportação dos XMLs por período", 'E', 800501300, 1, true, EExpXmlCont.class );
		//addOpcao( 800500000, 1, "Exportação de XMLs usando filtro", "Exportação de XMLs usando filtro", 'E', 800501400, 1, true, EExpXmlFiltro.class );
		addOpcao( 800500000, 1, "Compactação de XMLs dos PDVs", "Compactação de XMLs dos PDVs", 'C', 800501500, 1, true, ECompactaXMLsPDVs.class );
		addOpcao( 800500000, 1, "Entrega de Documentos para Contabilidade", "Entrega de Documentos para Contabilidade", '1', 800501600, 1, true, EEntregaDocsCont.class );
		//addOpcao( 800500000, 1, "Corrigir XMLs de Venda", "Corrigir XMLs de Venda", 'E', 800501700, 1, true, ECorrigeXml.class );
		//addOpcao( 800500000, 1, "Excluir XMLs de Venda inválidos", "Excluir XMLs de Venda inválidos", 'E', 800501800, 1, true, EExcXmlInvalido.class );
		//addOpcao( 800500000, 1, "Documentos fiscais não emitidos", "Documentos fiscais não emitidos", 'o', 800501900, 1, true, EDocFiscNaoEmit.class );
		//addOpcao( 800500000, 1, "Inutilização de faixa numérica sequencial", "Inutilização de faixa numérica sequencial", 'n', 800502000, 1, true, EInutNumerNFeSeq.class );
		addSeparador( 800000000 );
		// 800400000 is added after the 8005xxxxx group, so it appears below it under 800000000.
		//addOpcao( 800000000, 1, "Tabela de Alíquotas", "Tabela de alíquotas", 'T', 800400000, 1, true, FTabICMS.class );
		//addOpcao( 800000000, 1, "Tabela de Documentos fiscais", "Tabela de Documentos fiscais", 'D', 800400400, 1, true, ECodDocFisc.class );
		//addOpcao( 800000000, 1, "Séries de Documentos fiscais", "Séries de Documentos fiscais", 'S', 800400500, 1, true, ESerie.class );
		//addOpcao( 800000000, 1, "Mensagens", "Mensagens", 'M', 800400600, 1, true, EMensagemFiscal.class );
		addSeparador( 800000000 );
		addOpcao( 800000000, 0, "Relatórios", "", 'L', 800600000, 1, false, null );
		addOpcao( 800600000, 1, "Consulta totais de Vendas PDV x Servidor", "Consulta totais de Vendas PDV x Servidor", 'C', 800600400, 2, true, ETotaisVendasPDVseServ.class );
		addOpcao( 800600000, 1, "Vendas - NFs para Contabilidade", "Vendas - NFs para Contabilidade", 'V', 800600500, 2, true, ERVendasCont.class );
		addOpcao( 800600000, 1, "Compras/Dev./Trans.emitidas - NFs para Contabilidade", "Compras/Dev./Trans.emitidas - NFs para Contabilidade", 'V', 800600600, 2, true, ERComprasCont.class );
		addOpcao( 800600000, 1, "Entradas - NFs para Contabilidade", "Entradas - NFs para Contabilidade", 'V', 800600700, 2, true, EREntradasCont.class );
		addOpcao( 800600000, 1, "Vendas - NFs pendentes", "Vendas - NFs pendentes", 'P', 800600800, 2, true, ERVendasNFsPendent.class );
		addOpcao( 800600000, 1, "Vendas - NFs canceladas", "Vendas - NFs canceladas", 'C', 800600900, 2, true, ERVendasCanceladas.class );
		//addOpcao( 800600000, 1, "Sintético de ICMS sobre Vendas", "Sintético de ICMS sobre ICMS sobre Vendas", 'S', 800601000, 2, true, ERSinteticoICMS.class );
		//addOpcao( 800600000, 1, "Analítico de ICMS sobre Vendas", "Analítico de ICMS sobre ICMS sobre Vendas", 'S', 800602000, 2, true, ERAnaliticoICMS.class );
		//addOpcao( 800600000, 1, "ICMS sobre Compras e Vendas", "ICMS sobre Compras e Vendas", 'I', 800603000, 2, true, FRComprasVendasICMS.class );
		//addOpcao( 800600000, 1, "Impostos sobre serviços", "Impostos sobre serviços", 's', 800604000, 2, true, FRImpServ.class );
		//addOpcao( 800600000, 1, "PIS e COFINS", "PIS e COFINS", 'P', 800605000, 2, true, FRPisCofins.class );
		//addOpcao( 800600000, 1, "Resumo de ICMS por Data/CFOP/Aliq.ICMS", "Resumo de ICMS por CFOP/Aliq.ICMS", 'R', 800606000, 2, true, FRICMSporDia.class );
		//addOpcao( 800600000, 1, "Relatório de Entradas - Protocolo", "Relatório de Entradas - Protocolo", 'E', 800607000, 2, true, EREntradaProt.class );
		//addOpcao( 800600000, 1, "Tributação dos Produtos", "Tributação dos Produtos", 'T', 800608000, 2, true, FRTributProd.class );
		//addOpcao( 800600000, 1, "Extrato de Fornecedores", "Extrato de Fornecedores", 'x', 800609000, 2, true, FRExtratoForn.class );
		//addOpcao( 800600000, 1, "NF´s com Xml faltando", "NF´s com Xml faltando", 'E', 800610000, 2, true, ERNFsXmlFaltando.class );
		addOpcao( 800600000, 1, "Estoque Crédito Produtos ST", "Estoque Crédito Produtos ST", 'E', 800611000, 2, true, EREstoqueContabil.class );
		addSeparador( 800000000 );
		//addOpcao( 800000000, 1, "Tabela NCM", "Tabela NCM", 'N', 800700000, 2, true, ENCM.class );
		//addOpcao( 800000000, 1, "Tabela NBM", "Tabela NBM", 'B', 800800000, 2, true, ENBM.class );
		//addOpcao( 800000000, 1, "Tabela Segmentos de Mercadorias - CEST", "Tabela Segmentos de Mercadorias e Bens do CEST", 'S', 800900000, 2, true, ECESTSegMerc.class );
		//addOpcao( 800000000, 1, "Tabela CEST", "Tabela CEST", 'C', 801000000, 2, true, ECEST.class );
		//addOpcao( 800000000, 1, "Tabela CESTxNCM", "Tabela CESTxNCM", 'T', 801100000, 2, true, ECESTNCM.class );
		//addOpcao( 800000000, 1, "Edição CESTxNCM", "Edição CESTxNCM", 'E', 801200000, 2, true, EEdtCESTNCM.class );
		//addOpcao( 800000000, 1, "Tabela CST PIS", "Tabela CST PIS", 'P', 801300000, 2, true, ECSTPIS.class );
		//addOpcao( 800000000, 1, "Tabela CST COFINS", "Tabela CST COFINS", 'O', 801400000, 2, true, ECSTCOFINS.class );
		//addOpcao( 800000000, 1, "Edição Classificação fiscal", "Edição Classificações fiscais", 'l', 801500000, 2, true, EEdtClassFiscal.class );
		// ECLFiscal is also registered at 100130020.
		addOpcao( 800000000, 1, "Classificação fiscal", "Classificações fiscal", 'a', 801600000, 3, true, ECLFiscal.class );
		//addOpcao( 800000000, 1, "Classificação fiscal(Exceções)", "Classificações fiscais(Exceções)", 's', 801700000, 3, true, FCLFiscal2.class );
		addOpcao( 800000000, 1, "Atualização dos NCMs a partir da SEFAZ", "Atualização dos NCMs a partir da SEFAZ", 'A', 801800000, 3, true, EAtualizacaoNCMs.class );
		addOpcao( 800000000, 1, "Atualização dos CESTs a partir da SEFAZ", "Atualização dos CESTs a partir da SEFAZ", 'A', 801805000, 3, true, EAtualizacaoCEST.class );
		addOpcao( 800000000, 1, "Atualização dos CST IBS/CBS a partir da Receita", "Atualização dos CST IBS/CBS a partir da Receita", 'A', 801810000, 3, true, EAtualizacaoCSTIBSCBS.class );
		addOpcao( 800000000, 1, "Atualização dos CST IS a partir da Receita", "Atualização dos CST IS a partir da Receita", 'A', 801815000, 3, true, EAtualizacaoCSTIS.class );
		addOpcao( 800000000, 1, "Atualização do cClassTrib (Classificação Tributária) a partir da Receita", "Atualização do cClassTrib (Classificação Tributária) a partir da Receita", 'A', 801820000, 3, true, EAtualizacaoClassTrib.class );
		addOpcao( 800000000, 1, "Atualização dos CFOPs a partir da SEFAZ", "Atualização dos CFOPs a partir da SEFAZ", 'A', 801825000, 3, true, EAtualizacaoCFOP.class );
		addSeparador( 800000000 );
		//addOpcao( 800000000, 1, "Tabela CST IBS/CBS", "Tabela CST IBS/CBS", 'I', 801900000, 2, true, ECSTIBSCBS.class );
		addOpcao( 800000000, 1, "Tabela CST IS", "Tabela CST IS", 'C', 802000000, 2, true, ECSTIS.class );
		addOpcao( 800000000, 1, "Tabela CST Regra", "Tabela CST Regra", 'R', 802100000, 2, true, ECSTRegra.class );
		addOpcao( 800000000, 1, "Tabela Classificação Tributária (cClassTrib)", "Tabela Classificação Tributária (cClassTrib)", 'P', 802200000, 2, true, EClassTrib.class );
		addOpcao( 800000000, 1, "Tabela NCM x Classif.Tributária (Contab.)", "Tabela NCM x Classif.Tributária (Contab.)", 'N', 802300000, 2, true, ENCMTrib.class );
		addOpcao( 800000000, 1, "Tabela Alíquota IVA", "Tabela Alíquota IVA", 'N', 802400000, 2, true, EAliquotaIVA.class );
		// Gestão is the last top-level menu, at 900000000.
		addOpcao( -1, 0, "Gestão", "", 'G', 900000000, 0, false, null );
		addOpcao( 900000000, 1, "Auditoria", "Auditoria", 'A', 900100000, 1, true, EConsAuditoria.class );
		addOpcao( 900000000, 1, "Auditoria de O.S.", "Auditoria de Ordem de Serviço (exclusões e alterações de O.S., itens e clientes)", 'S', 900100500, 1, true, EConsAuditoriaOS.class );
		addOpcao( 900000000, 1, "Dashboard Geral", "Dashboard Geral", 'G', 900200050, 1, true, EDashboardGeral.class );
		addOpcao( 900000000, 1, "Dashboard M01", "Dashboard M01", '2', 900200100, 1, true, EDashboardGerencialM01.class );
		addOpcao( 900000000, 1, "Dashboard M02", "Dashboard M02", '3', 900200200, 1, true, EDashboardGerencialM02.class );
		addOpcao( 900000000, 1, "Dashboard O.S.", "Dashboard de Ordens de Serviço", '4', 900200300, 1, true, EDashboardOS.class );
		addOpcao( 900000000, 1, "Dashboard Pedidos", "Dashboard de Pedidos", '5', 900200400, 1, true, EDashboardPedidos.class );
		addOpcao( 900000000, 1, "Dashboard Vendas", "Dashboard de Vendas (NF-e e NFC-e)", '6', 900200500, 1, true, EDashboardVendas.class );
		addOpcao( 900000000, 1, "Dashboard Compras", "Dashboard de Compras", '7', 900200600, 1, true, EDashboardCompras.class );
		addOpcao( 900000000, 1, "Dashboard Contas a Pagar", "Dashboard de Contas a Pagar", '8', 900200700, 1, true, EDashboardPagar.class );
		addOpcao( 900000000, 1, "Dashboard Contas a Receber", "Dashboard de Contas a Receber", '9', 900200800, 1, true, EDashboardReceber.class );
		addOpcao( 900000000, 1, "Dashboard Movimento Diário", "Dashboard do Movimento Diário", 'M', 900200900, 1, true, EDashboardMovDiario.class );
		addOpcao( 900000000, 1, "Dashboard Financeiro", "Dashboard Financeiro", 'F', 900201000, 1, true, EDashboardFinanceiro.class );
		addOpcao( 900000000, 1, "Dashboard Adiantamentos a Fornecedores", "Dashboard de Adiantamentos a Fornecedores", 'D', 900201100, 1, true, EDashboardAdiantamentos.class );
		addSeparador( 900000000 );
		// A group with no children registered in this constructor.
		addOpcao( 900000000, 0, "Relatórios", "", 'R', 900600000, 1, false, null );
		// Toolbar buttons come after all menu entries. Each passes an option code and the window
		// class to open.
		//addBotao( "btPrefere.png", "Preferências gerais", "Preferências gerais", 100310000, EPrefereGeral.class );
		// The code and class here match the menu entry at 100101030.
		addBotao( "btCliente.gif", "Cliente", "Clientes", 100101030, ECliente.class );
		addBotao( "btOrcamento2.gif", "Orçamento", "Orçamento", 300020200, EOrcamento.class );
		//addBotao( "btPedido.png", "Pedido simplificado", "Pedido simplificado", 300040100, EPedidoSimpl.class );
		addBotao( "btOS.png", "Ordem de Serviço", "Ordem de Serviço", 300050100, EOrdServico.class );
		addBotao( "btPesquisa.gif", "Pesquisa OS", "Pesquisa Ordens de Serviço", 300050200, EPesquisaOS.class );
		addBotao( "btPDV.png", "Venda com NF-e/NFC-e", "Venda com NF-e/NFC-e", 300010100, EVendaNFeNFCe.class );
		//addBotao( "btPesquisa.gif", "Pesquisa Venda", "Pesquisa Venda", 300010600, EConsVenda.class );
		//addBotao( "btForneced.gif", "Fornecedor", "Fornecedor", 100121000, EFornecedor.class );
		addBotao( "btCompras.png", "Entradas/Compras", "Entradas/Compras/Devoluções/Transferências", 200010100, ECompraNFe.class );
		//addBotao( "btCancelar.gif", "Bloquear/Desbloquear Entrada", "Bloquear/Desbloquear Compras/Devoluções/Transferências", 100204100, EBloqCompra.class );
		//addBotao( "btExcluir.gif", "Excluir Entrada", "Excluir Compras/Devoluções/Transferências", 100204400, EExcCompra.class );
		//addBotao( "btContaPagar.gif", "Contas a Pagar", "Manutenção de Contas a Pagar", 400200000, EManutPagar.class );
		//addBotao( "btContaReceber.gif", "Contas a receber", "Manutenção de Contas a receber", 500100000, EManutReceber.class );
		//addBotao( "btLancamentoFin.gif", "Lançamentos financeiros", "Lançamentos", 600600000, ELancaCaixa.class );
		//addBotao( "btEstoque.gif", "Consulta estoque", "Consulta Estoque", 700300000, EConsEstoque.class );
		addBotao( "btProduto.gif", "Cadastro de Produtos", "Produtos", 100130070, EProduto.class );
		addBotao( "btProdAcab.png", "Produto acabado", "Produto acabado", 100130140, EProdAcabado.class );
		//addBotao( "btEstProduto.gif", "Consulta Produto", "Consulta Produto", 700400000, EConsProd.class );
		//addBotao( "btMedida.gif", "Edição de Produtos", "Edição de Produtos", 100130100, EEdtProd.class );
		//addBotao( "btSimilar.gif", "Reclassificação de Produtos", "Reclassificação de Produtos", 100130170, EReclasProduto.class );
		// Both this button and the one for EProdAcabado pass 100130140. In the menu, that code is
		// registered for EExpBalanca.
		//addBotao( "btCodBar.gif", "Emissão de Etiquetas", "Emissão de Etiquetas", 100130140, EProdEtiquetas.class );
		//addBotao( "btListaPrecos.png", "Lista de Preços", "Lista de Preços", 300070100, EConsPreco.class );
		//addBotao( "btConsInativos.png", "Clientes inativos", "Clientes inativos", 300070200, EConsClienteInativo.class );
		addBotao( "btMapa.png", "Consultas na Web", "Consultas na Web", 100240000, ConsultasWeb.class );
		// Not on the toolbar: main() clicks it to open the monitor of 300010300 when mobile sales are monitored.
		btMonitorVenda = new JButtonPad( Icone.novo( "btSaida.png" ) );
		btMonitorVenda.addActionListener( e -> abreTela( "Monitor do Emissor de NFe Mobile", EmissorNFeOrcSis.class ) );
		// Called once, after every addOpcao, addSeparador and addBotao call in this constructor.
		ajustaMenu();
		// Inherited fields set after the menu is finished.
		sNomeModulo = "Principal";
		sNomeSis = "Datasystem";
		sEmpSis = "Empresa Exemplo S/A";
		sMailSuporte = "suporte@empresa.example";
		// Free-text credit lines appended to an inherited list, in the order given.
		vEquipeSis.add( "Carlos Mendes - Supervisão / Analise / Programação" );
		vEquipeSis.add( "Rafael Souza - Programação" );
		vEquipeSis.add( "Bruno Teixeira - Analise / Programação" );
		vEquipeSis.add( "Marcos Vieira - Arte gráfica" );
		vEquipeSis.add( "Carlos Mendes Filho - Testes / Suporte" );
		vEquipeSis.add( "Pedro Almeida - Suporte" );
		vEquipeSis.add( "Gustavo Ramos - Suporte" );
		vEquipeSis.add( "Felipe Moura - Suporte" );

	}

	/**
	 * Startup gate. First the expiry check, which can exit. Then the near-expiry warning, then the
	 * credential check, which can exit. Then the demo notice, and only then is the main window
	 * built.
	 */
	public static void main( String[] sParams ) {

		// Stays false unless the date block runs to the blocking branch. Any exception in that
		// block leaves startup unblocked.
		boolean bloq = false;

		try {

			// Parsing "dd/MM/yyyy" yields midnight at the start of that day in the default time
			// zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat( "dd/MM/yyyy" );
			// Because the parsed instant is midnight, the limit day itself counts as past from its
			// first moment.
			Date dataLimite = dateFormat.parse( "30/06/2027" );

			// Bloqueia o uso quando a data limite da cópia já passou
			if (!dataLimite.after( new Date() )) {
				// Blocks only when the limit is strictly earlier than now. If the two instants are
				// equal, neither condition holds and bloq stays false.
				if (dataLimite.before( new Date() )) {
					bloq = true;
				}
			}

			// Computed on every start, blocked or not, before either warning dialog reads
			// Aplicativo's message fields.
			Aplicativo.iQtdDiasExp = Funcoes.dataDiff( new Date(), dataLimite );
			Aplicativo.geraMenExpirado();

		} catch (Throwable e) {
			// Catches any Throwable, including a parse failure. It shows an error screen, prints
			// the trace, and lets startup continue. If the failure occurs before this assignment,
			// iQtdDiasExp keeps whatever value it held.
			Funcoes.criaTelaErro( "Erro de controle de data!" );
			e.printStackTrace();
		}

		// A blocked start shows the warning and exits with status 0 before any window is created
		// or credentials are checked.
		if (bloq) {
			JOptionPane
					.showMessageDialog( null, Aplicativo.MenValida, "Atenção - Controle de Cópias Legais - Datasystem", JOptionPane.WARNING_MESSAGE );
			System.exit( 0 );
		}
		else if (Aplicativo.iQtdDiasExp < 10) {
			// Reached only when not blocked. Any count below 10, zero and negatives included,
			// triggers the warning; 10 or more does not.
			JOptionPane.showMessageDialog( null,
					Aplicativo.MenExpirando,
					"Atenção - Controle de Cópias Legais - Datasystem",
					JOptionPane.WARNING_MESSAGE );
		}
		// Checked after the expiry gate, so a blocked copy never reaches it. A false result exits
		// with status 0 before the main window is built.
		if (!Funcoes.getCred()) {
			JOptionPane.showMessageDialog( null,
					Aplicativo.MenCreden,
					"Atenção - Controle de Cópias Legais - Datasystem",
					JOptionPane.WARNING_MESSAGE );
			System.exit( 0 );
		}
		// The suffix is appended here, before the constructor below reads versao into the window
		// title.
		if (erpdemo) {
			versao += " Demo";
			JOptionPane.showMessageDialog( null,
					sTxtDemo,
					"Atenção - Versão de Demonstração",
					JOptionPane.WARNING_MESSAGE );
		}
		try {
			// Both settings are applied before the main window is constructed.
			Aplicativo.setEmitNFe( true );
			Aplicativo.setLookAndFeel( "erp.ini" );
			// Builds the full menu tree and toolbar. Any failure inside, such as a window class
			// that cannot be loaded, falls to the catch below.
			ERP_Princ erp_princ = new ERP_Princ();
			erp_princ.show();
			// Checked only after the window has been shown.
			if (monitorarVendasMobile()) {
				erp_princ.btMonitorVenda.doClick();
			}
		} catch (Throwable e) {
			// Catches any Throwable from building or showing the window. It reports it in two ways
			// and prints the trace; main then returns without exiting explicitly.
			Funcoes.criaTelaErro( "Erro de execução" );
			Funcoes.mensagemErro( null, "Erro executando sistema! - " + e.getMessage() );
			e.printStackTrace();
		}
	}
}
