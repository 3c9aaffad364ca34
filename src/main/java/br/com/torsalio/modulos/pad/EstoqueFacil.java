package br.com.torsalio.modulos.pad;

//import erp.base.EAlmox;
//import erp.base.EAlteraCusto;
//import erp.base.EBloqCompra;
//import erp.base.EBloqVenda;
//import erp.base.ECFOP;
import erp.base.ECLFiscal;
//import erp.base.ECancCompra;
//import erp.base.ECancVenda;
//import erp.base.ECancVendaOrc;
//import erp.base.EClassifCliente;
import erp.base.ECliente;
//import erp.base.EComissionado;
//import erp.base.ECompraM1;
//import erp.base.EConsEstoque;
//import erp.base.EConsPreco;
//import erp.base.EConsProd;
//import erp.base.EConsVenda;
//import erp.base.EEmpresa;
//import erp.base.EEstacao;
//import erp.base.EExpImpEstoq;
//import erp.base.EFornecedor;
//import erp.base.EGrupo;
//import erp.base.EImpressora;
//import erp.base.EKardex;
import erp.base.EMarca;
//import erp.base.EModEtiqueta;
//import erp.base.EMoeda;
//import erp.base.EMunicipio;
//import erp.base.EPapel;
//import erp.base.EPlanoPagto;
//import erp.base.EPrefereGeral;
//import erp.base.EProcessaEstoq;
import erp.base.EProduto;
//import erp.base.ERCodbarProd;
//import erp.base.ERCodficProd;
//import erp.base.ERConfEstoq;
//import erp.base.ERDemanda;
//import erp.base.ERDesempComiss;
//import erp.base.EREntradasFor;
//import erp.base.EREntradasGeral;
//import erp.base.EREntradasItemM1;
//import erp.base.EREstoqueLiquido;
//import erp.base.EREstoqueMin;
//import erp.base.EREtiqueta;
//import erp.base.ERFechaDiario;
//import erp.base.ERGerContas;
//import erp.base.ERInventario;
//import erp.base.ERMediaItem;
//import erp.base.ERMovProd;
//import erp.base.ERMovProdCont;
//import erp.base.ERPrecosProdM01;
//import erp.base.ERPrecosProdM03;
//import erp.base.ERResumoDiarioVendas;
//import erp.base.ERSaldoLote;
//import erp.base.ERUltComprasProd;
//import erp.base.ERUltimaVendaM1;
//import erp.base.ERVencLote;
//import erp.base.ERVendasCFOP;
//import erp.base.ERVendasCanc;
//import erp.base.ERVendasComissM2;
//import erp.base.ERVendasDet;
//import erp.base.ERVendasFisico;
//import erp.base.ERVendasGeral;
//import erp.base.ERVendasItem;
//import erp.base.ERVendasPorCliente;
//import erp.base.ERegraComiss;
//import erp.base.ESerie;
import erp.base.ESetor;
//import erp.base.ETipoCliente;
//import erp.base.ETipoMov;
//import erp.base.ETransfEstoque;
//import erp.base.ETransp;
//import erp.base.EUF;
//import erp.base.EUnidade;
//import erp.base.EVenda;
//import erp.base.EVendaConsig;
//import erp.base.FCLComis;
//import erp.base.FCpProd;
//import erp.base.FManutPreco;
//import erp.base.FModNota;
//import erp.base.FRCpTipoMov;
//import erp.base.FRDevolucao;
//import erp.base.FREvoluVendas;
//import erp.base.FRVendaSetor;
//import erp.base.FRVendasCliProd;
//import erp.base.FRVendasPlanoPag;
//import erp.base.FStatusItOrc;
//import erp.base.FTabPreco;
//import erp.base.FTipoFiscCli;
//import erp.base.FTipoFor;
//import erp.base.FTipoVend;
//import erp.base.FTratTrib;
//import erp.base.FTrocaDoc;
//import erp.config.EPais;
import erp.funcoes.Funcoes;
//import erp.pessoal.EFuncao;
import erp.telas.Aplicativo;
import erp.telas.AplicativoPD;
import erp.telas.EPrincipalPD;
import erp.telas.LoginPD;

import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Entry class for the "Estoque Fácil" module. The constructor builds the whole main menu and
 * toolbar as a tree of numbered options, and main runs the start-up checks before the window is
 * created.
 */
public class EstoqueFacil extends AplicativoPD {

    /**
     * Static and not final because main appends " Demo" to it. The constructor reads it into the
     * window title, so any change has to happen before the constructor runs.
     */
    private static String versao = "4.6 2016 02.11";  

    /**
     * Registers every menu option and toolbar button, then calls ajustaMenu. The order of the
     * calls is the order the entries appear in their group.
     */
    public EstoqueFacil() {
        super( "iconstd.png", "splashSTD.jpg", 
                 JOptionPane.INFORMATION_MESSAGE,
                 "Datasystem",
                 JOptionPane.INFORMATION_MESSAGE,
                 "Estoque Fácil - Versão "+versao,
                 null,
				 new EPrincipalPD( null, "bgFreedom2.jpg" ),
				 LoginPD.class );

		// Top-level groups use -1 as parent and level 0. Each option's code carries its place in
		// the tree, and the level argument equals its depth. For example, "Tipo de cliente" is
		// 100101010 at level 3, under 100101000 (level 2), under 100100000 (level 1), under
		// 100000000 (level 0).
		addOpcao( -1, 0, "Manutenção", "", 'M', 100000000, 0, false, null ); // Grupo "Manutenção"

		// Entries with type 0 are submenus: empty title, false flag and null class. Later calls
		// use their code as the parent. A submenu has to be added before any entry that names it
		// as parent.
		addOpcao( 100000000, 0, "Tabelas", "", 'T', 100100000, 1, false, null );
		addOpcao( 100100000, 0, "Cliente", "", 'C', 100101000, 2, false, null );
		// Entries with type 1 are leaves that open a screen. They pass the window title, true and
		// the class to instantiate. The class is passed rather than an instance, so nothing is
		// built until the option is chosen.
		//addOpcao( 100101000, 1, "Tipo de cliente", "TipoCli", 'T', 100101010, 3, true, ETipoCliente.class );
		//addOpcao( 100101000, 1, "Classificação de cliente", "Classifição de Clientes", 'f', 100101020, 3, true, EClassifCliente.class );
		addOpcao( 100101000, 1, "Cliente", "Clientes", 'C', 100101030, 3, true, ECliente.class );

		//addOpcao( 100101000, 1, "Tipo fiscal de cliente", "Tipo Fiscal de Cliente", 'p', 100101040, 3, true, FTipoFiscCli.class );
		
		addOpcao( 100100000, 0, "Comissionado", "", 'C', 100102000, 2, false, null );
		addOpcao( 100102000, 1, "Setor", "Setor", 'S', 100102010, 3, true, ESetor.class );
		//addOpcao( 100102000, 1, "Comissionado", "Comissionado", 'i', 100102020, 3, true, EComissionado.class );
		//addOpcao( 100102000, 1, "Classif. de Comissões", "Classificação de Comissões", 'P', 100102030, 3, true, FCLComis.class );
		//addOpcao( 100102000, 1, "Funções", "Funções", 'F', 100102040, 3, true, EFuncao.class );
		//addOpcao( 100102000, 1, "Tipo de Comissionado", "Tipo de Comissionado", 'F', 100102050, 3, true, FTipoVend.class );
		//addOpcao( 100102000, 1, "Regras de Comissionamento", "Regras de Comissionamento", 'R', 100102060, 3, true, ERegraComiss.class );

		// addSeparador takes only the group code, so its position comes from where the call sits
		// among that group's addOpcao calls.
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "Moeda", "Moeda", 'M', 100112000, 2, true, EMoeda.class );

		//addOpcao( 100100000, 1, "Plano de pagamento", "Plano de pagamento", 's', 100115000, 2, true, EPlanoPagto.class );
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "Transportadora", "Transportadora", 'p', 100117000, 2, true, ETransp.class );
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "Tipo de fornecedor", "Tipo de fornecedor", 'e', 100118000, 2, true, FTipoFor.class );
		//addOpcao( 100100000, 1, "Fornecedor", "Fornecedor", 'r', 100119000, 2, true, EFornecedor.class );
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "Natureza de operação", "Naturezas de operação", 'z', 100120000, 2, true, ECFOP.class );
		addSeparador( 100100000 );
		//addOpcao( 100100000, 1, "País", "País", 'z', 100120010, 2, true, EPais.class );
		//addOpcao( 100100000, 1, "UF", "UF", 'z', 100120020, 2, true, EUF.class );
		//addOpcao( 100100000, 1, "Municipio", "Municipio", 'z', 100120030, 2, true, EMunicipio.class );

		addSeparador( 100100000 );

		addOpcao( 100100000, 0, "Produto", "", 'u', 100130000, 2, false, null );
		//addOpcao( 100130000, 1, "Tratamento tributário", "Tratamento Tributário", 't', 100130010, 3, true, FTratTrib.class );
		addOpcao( 100130000, 1, "Classificação fiscal", "Classificações", 'l', 100130020, 3, true, ECLFiscal.class );
		//addOpcao( 100130000, 1, "Almoxarifado", "Almoxarifado", 'x', 100130030, 3, true, EAlmox.class );
		//addOpcao( 100130000, 1, "Grupo", "Grupos", 'r', 100130040, 3, true, EGrupo.class );
		addOpcao( 100130000, 1, "Marca", "Marcas", 'c', 100130050, 3, true, EMarca.class );
		//addOpcao( 100130000, 1, "Unidade", "Unidades", 'U', 100130060, 3, true, EUnidade.class );
		addOpcao( 100130000, 1, "Produto", "Produtos", 'P', 100130070, 3, true, EProduto.class );

		addSeparador( 100100000 );
		addOpcao( 100100000, 0, "Preço", "", 'ç', 100140000, 2, false, null );
		//addOpcao( 100140000, 1, "Manutenção de Preços", "Manutenção de Preços", 'M', 100140010, 3, true, FManutPreco.class );
		//addOpcao( 100140000, 1, "Copia preço", "Copia Precos", 'i', 100140020, 3, true, FCpProd.class );
		//addOpcao( 100140000, 1, "Tabela de preço", "Tabelas de Preços", 'a', 100140030, 3, true, FTabPreco.class );
		//addOpcao( 100140000, 1, "Lista de preço", "Lista de Preços", 'l', 100140040, 3, true, ERPrecosProdM01.class );
		
		addOpcao( 100000000, 0, "Ferramentas", "", 'F', 100200000, 1, false, null );
		//addOpcao( 100200000, 1, "Alteração de número de doc.", "Alteração de doc", 'A', 100210000, 2, true, FTrocaDoc.class );
		//addOpcao( 100200000, 1, "Alteração de Custos do Produto", "Alteração de Custos do Produto", 'C', 100235000, 2, true, EAlteraCusto.class );
		addOpcao( 100200000, 0, "Etiquetas", "", 't', 100250000, 2, false, null );
		//addOpcao( 100250000, 1, "Modelo", "Modelo de etiquetas", 'M', 100250100, 3, true, EModEtiqueta.class );
		//addOpcao( 100250000, 1, "Imprimir", "Etiquetas", 'I', 100250200, 3, true, EREtiqueta.class );

        //addOpcao( 100200000, 1, "Ajuste do item do orçamento", "Ajuste do item do orçamento", 'A', 100270000, 2, true, FStatusItOrc.class );
		addOpcao( 100200000, 0, "Bloqueios e desbloqueios", "", 'B', 100280000, 2, false, null );
		//addOpcao( 100280000, 1, "Compras", "Bloqueio e desbloqueio de compras", 'C', 100280100, 3, true, EBloqCompra.class );
		//addOpcao( 100280000, 1, "Vendas", "Bloqueio e desbloqueio de vendas", 'V', 100280200, 3, true, EBloqVenda.class );
		//addOpcao( 100200000, 1, "Canc. de vínc. venda x orçamento", "Canc. de vínc. venda x orçamento", 'v', 100290000, 2, true, ECancVendaOrc.class );

		addOpcao( 100000000, 0, "Preferências", "", 'P', 100300000, 1, false, null );
		//addOpcao( 100300000, 1, "Preferências gerais", "Preferências Gerais", 'g', 100310000, 2, true, EPrefereGeral.class );
		//addOpcao( 100300000, 1, "Série de NFs", "Série de NFs", 'N', 100320000, 2, true, ESerie.class );
		//addOpcao( 100300000, 1, "Modelo de NFs", "Modelo de NFs", 'M', 100330000, 2, true, FModNota.class );

		addOpcao( 100000000, 0, "Configurações", "", 'C', 100400000, 1, false, null );
		//addOpcao( 100400000, 1, "Impressora", "Impressoras", 'I', 100420000, 2, true, EImpressora.class );
		//addOpcao( 100400000, 1, "Papel", "Papeis", 'P', 100430000, 2, true, EPapel.class );
		//addOpcao( 100400000, 1, "Estação de trabalho", "Estações de trabalho", 'E', 100440000, 2, true, EEstacao.class );
		addSeparador( 100400000 );
		//addOpcao( 100400000, 1, "Empresa/Filial", "Empresa/Filial", 'E', 100450000, 2, true, EEmpresa.class );

		// Stock-entry group. Its option codes start at 200000000, keeping them apart from the
		// 100000000 maintenance tree.
		addOpcao( -1, 0, "Entrada", "", 'E', 200000000, 0, false, null ); // Grupo "Entradas de estoque"
		//addOpcao( 200000000, 1, "Compra", "Compras", 'C', 200100000, 1, true, ECompraM1.class );
		//addOpcao( 200000000, 1, "Cancela Compra", "Cancela Compra", 'C', 200200000, 1, true, ECancCompra.class );
		addOpcao( 200000000, 0, "Listagens", "", 'L', 200400000, 1, false, null );
		//addOpcao( 200400000, 1, "Compras geral", "Compras geral", 'p', 200401000, 2, true, EREntradasGeral.class );
		//addOpcao( 200400000, 1, "Compras por tipo de movimento ", "Compras por tipo de movimento", 'p', 200402000, 2, true, FRCpTipoMov.class );
		//addOpcao( 200400000, 1, "Compras por fornecedor", "Compras por Fornecedor", 'f', 200403000, 2, true, EREntradasFor.class );
		//addOpcao( 200400000, 1, "Compras por ítem ", "Compras por ítem", 'p', 200404000, 2, true, EREntradasItemM1.class );

		addOpcao( -1, 0, "Saída", "", 'S', 300000000, 0, false, null );
		// EVendaSimpl, EAprovaOrc, EOrcamento, EPesquisaOrc, EROrcamento and EROrcamentosItem have
		// no import. They resolve from this class's own package.
		//addOpcao( 300000000, 1, "Venda simplificada", "Venda simplificada", 'N', 300100000, 1, true, EVendaSimpl.class );
		//addOpcao( 300000000, 1, "Venda", "Venda", 'V', 300110000, 1, true, EVenda.class );
		//addOpcao( 300000000, 1, "Cancela venda", "Cancelamento", 'C', 300200000, 1, true, ECancVenda.class );
		//addOpcao( 300000000, 1, "Vendas Consignadas", "Vendas Consignadas", 'D', 300300000, 1, true, EVendaConsig.class );
		//addOpcao( 300000000, 1, "Pesquisa Venda", "Pesquisa Venda", 'P', 300500000, 1, true, EConsVenda.class );
		
		addSeparador( 300000000 );

		//addOpcao( 300000000, 1, "Aprova orçamento", "Aprova Orçamento", 'A', 300500000, 1, true, EAprovaOrc.class );
		addOpcao( 300000000, 1, "Orçamento", "Orçamento", 'O', 300600000, 1, true, EOrcamento.class );
		//addOpcao( 300000000, 1, "Pesquisa Orçamento", "Pesquisa Orçamento", 'P', 300700000, 1, true, EPesquisaOrc.class );

		addSeparador( 300000000 );

		addOpcao( 300000000, 0, "Listagens", "", 's', 301000000, 1, false, null );
		//addOpcao( 301000000, 1, "Resumo diário", "Resumo Diário", 'R', 301000100, 2, true, ERResumoDiarioVendas.class );
		//addOpcao( 301000000, 1, "Vendas geral", "Vendas Geral", 'V', 301000200, 2, true, ERVendasGeral.class );
		//addOpcao( 301000000, 1, "Vendas físico", "Físico de Vendas", 'd', 301000300, 2, true, ERVendasFisico.class );
		//addOpcao( 301000000, 1, "Vendas detalhado", "Vendas Detalhadas", 'n', 301000400, 2, true, ERVendasDet.class );
		//addOpcao( 301000000, 1, "Vendas por ítem", "Vendas por Item", 'e', 301000500, 2, true, ERVendasItem.class );
		//addOpcao( 301000000, 1, "Média de vendas por ítem", "Media de vendas por item", 'o', 301000600, 2, true, ERMediaItem.class );
		//addOpcao( 301000000, 1, "Ultimas Vendas por Cliente", "Ultimas Vendas por Cliente", 'U', 301000700, 2, true, ERUltimaVendaM1.class );
		//addOpcao( 301000000, 1, "Vendas por Cliente", "Vendas por Cliente", 'C', 301000800, 2, true, ERVendasPorCliente.class );
		//addOpcao( 301000000, 1, "Vendas por Setor", "Vendas por Setor", 't', 301000900, 2, true, FRVendaSetor.class );
		//addOpcao( 301000000, 1, "Vendas por CFOP", "Vendas por CFOP", 'F', 301001000, 2, true, ERVendasCFOP.class );
		//addOpcao( 301000000, 1, "Gerenciamento de contas", "Gerenciamento de contas", 'i', 301001100, 2, true, ERGerContas.class );
		//addOpcao( 301000000, 1, "Fechamento diário", "Fechamento diário", 'i', 301001200, 2, true, ERFechaDiario.class );
		//addOpcao( 301000000, 1, "Relatório de devolução", "Relatório de devolução", 'd', 301001300, 2, true, FRDevolucao.class );
		//addOpcao( 301000000, 1, "Ultimas Vendas por Cli/Produto", "Ultimas Vendas por Cliente/Produto", 'd', 301001400, 2, true, FRVendasCliProd.class );
		//addOpcao( 301000000, 1, "Ultimas Vendas por Plano de Pagamento", "Ultimas Vendas por Plano de pagamento", 'd', 301001500, 2, true, FRVendasPlanoPag.class );
		//addOpcao( 301000000, 1, "Desempenho por vendedor", "Desempenho por vendedor", 'v', 301001600, 2, true, ERDesempComiss.class );
		//addOpcao( 301000000, 1, "Vendas por vendedor", "Vendas por vendedor", 'v', 301001700, 2, true, ERVendasComissM2.class );
		//addOpcao( 301000000, 1, "Vendas canceladas", "Vendas canceladas", 'v', 301001800, 2, true, ERVendasCanc.class );
		
		addSeparador( 301000000 );
		//addOpcao( 301000000, 1, "Orçamentos", "Orçamentos", 'O', 301001700, 2, true, EROrcamento.class );
		//addOpcao( 301000000, 1, "Orçamentos por ítem", "Orçamentos por Item", 'r', 301001900, 2, true, EROrcamentosItem.class );
		addOpcao( 300000000, 0, "Gráficos", "", 'G', 301100000, 1, false, null );
		//addOpcao( 301100000, 1, "Evolução de vendas", "Evolução de vendas", 'E', 301110000, 2, true, FREvoluVendas.class );
        addSeparador( 300000000 );
		addOpcao( 300000000, 0, "Consultas", "", 'n', 301200000, 1, false, null );
		//addOpcao( 301200000, 1, "Preços", "Consulta de preços", 'P', 301210000, 2, true, EConsPreco.class );

		addOpcao( -1, 0, "Estoque", "", 'E', 700000000, 0, false, null );
		//addOpcao( 700000000, 1, "Kardex", "Kardex", 'K', 700100000, 1, true, EKardex.class );
		//addOpcao( 700000000, 1, "Consulta estoque", "Consulta", 'C', 700300000, 1, true, EConsEstoque.class );
		//addOpcao( 700000000, 1, "Consulta produto", "Consulta produto", 'P', 700400000, 1, true, EConsProd.class );
		//addOpcao( 700000000, 1, "Tipos de movimentos", "Tipo de Movimento", 'M', 700500000, 1, true, ETipoMov.class );
		addSeparador( 700000000 );
		//addOpcao( 700000000, 1, "Reprocessa estoque", "Reprocessa estoque", 'R', 700600000, 1, true, EProcessaEstoq.class );
		addSeparador( 700000000 );
		addOpcao( 700000000, 0, "Listagens", "", 'L', 700700000, 1, false, null );
		//addOpcao( 700700000, 1, "Estoque mínimo", "Estoque Mínimo", 's', 700700100, 2, true, EREstoqueMin.class );
		//addOpcao( 700700000, 1, "Produtos/Movimentos", "Listagem de Produtos", 'P', 700700200, 2, true, ERMovProd.class  );
		//addOpcao( 700700000, 1, "Vencimentos de lote", "Vencimento Lote", 'V', 700700300, 2, true, ERVencLote.class );
		//addOpcao( 700700000, 1, "Saldos de lote", "Saldos de Lote", 'l', 700700400, 2, true, ERSaldoLote.class );
		//addOpcao( 700700000, 1, "Demanda", "Demanda", 'D', 700705000, 2, true, ERDemanda.class );
		//addOpcao( 700700000, 1, "Conferência", "Conferência de Estoque", 'C', 700700600, 2, true, ERConfEstoq.class );
		//addOpcao( 700700000, 1, "Inventário", "Inventário", 'I', 700700700, 2, true, ERInventario.class );
		//addOpcao( 700700000, 1, "Codificação de produto", "Codificação de produto", 'P', 700700800, 2, true, ERCodficProd.class );
		//addOpcao( 700700000, 1, "Etiquetas de código de barras", "Etiquetas de código de barras", 'E', 700700900, 2, true, ERCodbarProd.class );
		//addOpcao( 700700000, 1, "Ultimas compras/produto", "Ultimas compras/produto", 'E', 700701000, 2, true, ERUltComprasProd.class );
		//addOpcao( 700700000, 1, "Movimentação de Produto Controlado", "Movimentação de Produto Controlado", 'M', 700702000, 2, true, ERMovProdCont.class );		
		//addOpcao( 700700000, 1, "Estoque liquido", "Estoque liquido", 'L', 700703000, 2, true, EREstoqueLiquido.class );
		//addOpcao( 700700000, 1, "Lista de preços", "Lista de preços", 'P', 700704000, 2, true, ERPrecosProdM03.class );

		addSeparador( 700000000 );
		//addOpcao( 700000000, 1, "Transferência de produtos", "Tranferência de produtos/almoxarifados", 'T', 700800000, 1, true, ETransfEstoque.class );
		//addOpcao( 700000000, 1, "Exportar/Importar Saldo", "Exportar/Importar Saldo", 'x', 700900000, 1, true, EExpImpEstoq.class );

		// Each button repeats the code and class of a menu leaf registered above. For example,
		// "Cliente" uses 100101030 and ECliente, the same as the Manutenção > Tabelas > Cliente >
		// Cliente entry. Keep the two in step when a code or class changes.
		//addBotao( "btPrefere.png", "Preferências gerais", "Preferências Gerais", 100310000, EPrefereGeral.class );
		addBotao( "btCliente.gif", "Cliente", "Clientes", 100101030, ECliente.class );
		addBotao( "btOrcamento.gif", "Orçamento", "Orçamento", 300600000, EOrcamento.class );
		//addBotao( "btSaida.png", "Venda", "Venda simplificada", 300100000, EVendaSimpl.class );
		//addBotao( "btPesquisa.gif", "Pesquisa Venda", "Pesquisa Venda", 300500000, EConsVenda.class );
		//addBotao( "btForneced.gif", "Fornecedor", "Fornecedor", 100119000, EFornecedor.class );
		//addBotao( "btEntrada.png", "Compra", "Compras", 200100000, ECompraM1.class );
		//addBotao( "btEstoque.gif", "Consulta estoque", "Consulta", 700300000, EConsEstoque.class );
		addBotao( "btProduto.gif", "Cadastro de produtos", "Produtos", 100130070, EProduto.class  );
		//addBotao( "btEstProduto.gif", "Consulta produto", "Consulta produto", 700400000, EConsProd.class  );

        // Called only after every option and button is registered, so it sees the complete menu.
        ajustaMenu();
	    // Inherited fields read by the application for its identification and support details.
	    // They are set after ajustaMenu, at the end of the constructor.
	    sNomeModulo = "Standard";
	    sNomeSis = "Datasystem";
	    sEmpSis = "Empresa Exemplo Ltda.";
	    sMailSuporte = "suporte@empresa.example";
	    // Credits list shown by the application. Each entry is a single display string in the form
	    // "name - role".
	    vEquipeSis.add( "João Silva - Supervisão / Analise / Programação" );
	    vEquipeSis.add( "Marcos Lima - Programação" );
	    vEquipeSis.add( "Paulo Rocha - Programação" );
	    vEquipeSis.add( "André Costa - Arte gráfica" );
	    vEquipeSis.add( "Rafael Alves - Suporte" );
	    vEquipeSis.add( "Bruno Silva - Suporte" );
  }

  /**
   * Start-up sequence: date check, credential check, demo notice, look and feel, then the main
   * window. Either of the first two checks ends the process before any window exists.
   */
  public static void main( String[] sParams ) {
    // Date.getYear() counts years from 1900 and getMonth() counts from 0 (January). Both methods
    // are deprecated but still work on java.util.Date.
    Date data = new Date();
    boolean bloq = false;
    if( data.getYear() > 111 )
      bloq = true;
    if( (data.getYear() > 110) && (data.getMonth() > 10) )
      bloq = true;
    // System.exit(0) is called right after the modal dialog closes, so the user sees the message
    // before the JVM stops. The exit status is 0 even on this path.
    if( bloq ) {
      JOptionPane.showMessageDialog( null, MenValida, "Atenção - Controle de Cópias Legais - Datasystem", JOptionPane.WARNING_MESSAGE );
      System.exit( 0 );
    }
    // Same dialog-and-exit path as the date check, driven by Funcoes.getCred(). The process
    // continues only when it returns true.
    if( ! Funcoes.getCred() ) {
      JOptionPane.showMessageDialog( null, MenCreden, "Atenção - Controle de Cópias Legais - Datasystem", JOptionPane.WARNING_MESSAGE );
      System.exit( 0 );
    }
    // The suffix must be added here, before new EstoqueFacil(), because the constructor
    // concatenates versao into the title once. Appending later would not change the window.
    if( erpdemo ) {
      versao += " Demo";
      JOptionPane.showMessageDialog( null,
        "Esta é uma versão de demonstração, com cadastros e operações limitadas.\n"+
        "Caso necessite de uma versão completa, solicite nos telefones:\n"+
        " (00) 0000-0000 / (00) 0000-0001 / (00) 0000-0002.\n"+
        "E-Mail: suporte@empresa.example\n"+
        "Esta cópia expirará em 01/08/2009.\n"+
        "Limite de Cadastros:\n"+
        "Clientes: Até 5\n"+
        "Produtos: Até 10\n"+
        "Compras: Até 10\n"+
        "Orçamentos: Até 20\n"+
        "Vendas: Até 30",
        "Atenção - Versão de Demonstração",
        JOptionPane.WARNING_MESSAGE );
    }
    try {
      // The look and feel must be installed before the main window is constructed. Swing picks up
      // UI delegates when components are created, so switching afterwards would leave the existing
      // components with the old look.
      Aplicativo.setLookAndFeel( "erp.ini" );
      // looks and iIndLooks are inherited. The index must be within the bounds of looks, or an
      // ArrayIndexOutOfBoundsException lands in the catch below and the main window never opens.
      UIManager.setLookAndFeel( looks[ iIndLooks ].getClassName() );
      EstoqueFacil est_facil = new EstoqueFacil();
      // show() is the deprecated Window method. It makes the frame visible from the main thread
      // rather than the Swing event thread.
      est_facil.show();
    }
    catch (Throwable e) {
      // The error screen appears first, then the stack trace is printed to standard error. After
      // this, main returns with no window open.
      Funcoes.criaTelaErro( "Erro de execução" );
      e.printStackTrace();
    }
  }
}
