/*
 * Shows a manager dashboard of KPI cards: counts of clients and users, financial totals, sales,
 * orders, quotes, service orders, fiscal documents, taxes and commissions. The constructor builds
 * the layout and then calls atualizarDados, but only when Aplicativo.bPermicoesGeren is set. The
 * Atualizar button calls atualizarDados again. atualizarDados puts every card into its loading
 * state and starts a fresh SwingWorker. The worker queries today, yesterday, month-to-date and the
 * matching stretch of the previous month into one map keyed by string, then its done step writes
 * those values and comparison pairs into the card fields and the account balance panel.
 */
package erp.gestao;

import erp.funcoes.FuncoesClientes;
import erp.funcoes.FuncoesFinanceiro;
import erp.funcoes.FuncoesOrcamentos;
import erp.funcoes.FuncoesOrdServicos;
import erp.funcoes.FuncoesPedidos;
import erp.funcoes.FuncoesUsuarios;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;

/**
 * The cards are instance fields created when the object is built, and montaTela places them into
 * pnlCards. The nested worker reads those fields directly, so a card added here has to be wired in
 * four places: field, montaTela, the worker's query block and done.
 */
public class EDashboardGerencialM02 extends EFilho {

	private static final long serialVersionUID = 1L;

	/**
	 * doInBackground runs off the event thread and done runs on it, so every Swing update is kept
	 * in done. Every date field is fixed when the worker is constructed, and atualizarDados builds
	 * a new worker on each refresh, so the periods move forward after midnight or at a month
	 * boundary.
	 */
	private class CarregadorDashboardM02 extends SwingWorker<Map<String, BigDecimal>, Void> {

        /**
         * Currency formatter for the default locale, used only in done to format the monetary
         * cards.
         */
        private final NumberFormat nf = NumberFormat.getCurrencyInstance();
		/**
		 * Today's account balances, assigned in doInBackground and read in done. It stays null if
		 * the financial block throws before reaching it.
		 */
		private List<Object[]> saldosContas;
        /**
         * Yesterday's account balances, under the same rule as saldosContas. It is fetched after
         * saldosContas, so a failure in the first call leaves both unset.
         */
        private List<Object[]> saldosContasAnt;
        // DATAS DE REFERÊNCIA
        private final LocalDate hoje = LocalDate.now();
        /**
         * First day of the current month, the start of every month-to-date range (dIniMes..dHoje).
         */
        private final LocalDate inicioDoMes = hoje.withDayOfMonth(1);
        /**
         * On the first day of a month, yesterday belongs to the previous month. The day
         * comparisons therefore cross a month boundary while the month ones do not.
         */
        private final LocalDate ontem = hoje.minusDays(1);
        // DATAS DO MÊS ANTERIOR (BASE PARA COMPARAÇÃO COMPARÁVEL)
        private final LocalDate inicioMesAnterior = inicioDoMes.minusMonths(1);
        // Pega a mesma data, limitando ao último dia se houver diferença de tamanho
        private final LocalDate fimMesAnteriorComparavel = inicioMesAnterior
                .plusDays(Math.min(hoje.getDayOfMonth(), inicioMesAnterior.lengthOfMonth()) - 1);

        /**
         * Each of the five query groups has its own try block. If one query throws, the keys after
         * it in that group are never put, an error line goes to stderr, and the following groups
         * still run. Keys already put before the failure stay in the map. All queries share the
         * static Aplicativo.con, not the connection handed to setConexao.
         */
        @Override
        protected Map<String, BigDecimal> doInBackground() throws Exception {
            // Keys use a base name for the current period and the same name with "_ant" for the
            // comparison period. done reads them by the same literals, so a key renamed on only
            // one side shows as zero through val instead of failing.
            Map<String, BigDecimal> res = new HashMap<>();
            Connection con = Aplicativo.con;

            // java.sql.Date extends java.util.Date, so valueOf turns each LocalDate into a value
            // the Funcoes calls receive through the Date-typed locals.
            Date dHoje = java.sql.Date.valueOf(hoje);
            Date dOntem = java.sql.Date.valueOf(ontem);
            Date dIniMes = java.sql.Date.valueOf(inicioDoMes);
            // Datas para a versão comparável do mês anterior
            Date dIniMesAnt = java.sql.Date.valueOf(inicioMesAnterior);
            // End of the comparable previous-month range. It is the same day-of-month as today,
            // capped at the previous month's length. Today March 15 gives February 1 plus min(15,
            // 28) - 1 = February 15. Today March 31 in a 28-day February gives min(31, 28) = 28,
            // so February 28. In January, inicioMesAnterior is December 1 of the previous year.
            Date dFimMesAnt = java.sql.Date.valueOf(fimMesAnteriorComparavel);

            // General counts have no comparison period and no "_ant" keys. The int results are
            // wrapped by bd so every map value is a BigDecimal.
            try {
                // ==========================================
                // DADOS GERAIS
                // ==========================================
                res.put("clientesCad", bd(FuncoesClientes.getQtdTotalClientes(con)));
                res.put("clientesAtivos", bd(FuncoesClientes.getQtdClientesAtivos(con)));
                res.put("usuariosCad", bd(FuncoesUsuarios.getQtdTotalUsuarios(con)));
                res.put("usuariosAtivos", bd(FuncoesUsuarios.getQtdUsuariosAtivos(con)));
            } catch (Exception e) { System.err.println("Erro ao buscar dados gerais: "+e.getMessage()); }

            // Every month total is paired with the comparable previous-month range, and every day
            // total (same date as start and end) is paired with yesterday. done reads the cards
            // from these pairs.
            try {
                // ==========================================
                // DADOS FINANCEIROS
                // ==========================================
                // MÊS CORRENTE vs MÊS ANTERIOR (Comparação Comparável)
                res.put("contasReceber", FuncoesFinanceiro.getTotalAReceber(con, dIniMes, dHoje));
                res.put("contasReceber_ant", FuncoesFinanceiro.getTotalAReceber(con, dIniMesAnt, dFimMesAnt));
                res.put("contasReceberDia", FuncoesFinanceiro.getTotalAReceber(con, dHoje, dHoje));
                res.put("contasReceberDia_ant", FuncoesFinanceiro.getTotalAReceber(con, dOntem, dOntem));
                res.put("contasRecebidas", FuncoesFinanceiro.getTotalRecebido(con, dIniMes, dHoje));
                res.put("contasRecebidas_ant", FuncoesFinanceiro.getTotalRecebido(con, dIniMesAnt, dFimMesAnt));
                res.put("contasRecebidasDia", FuncoesFinanceiro.getTotalRecebido(con, dHoje, dHoje));
                res.put("contasRecebidasDia_ant", FuncoesFinanceiro.getTotalRecebido(con, dOntem, dOntem));
                res.put("contasPagar", FuncoesFinanceiro.getTotalAPagar(con, dIniMes, dHoje));
                res.put("contasPagar_ant", FuncoesFinanceiro.getTotalAPagar(con, dIniMesAnt, dFimMesAnt));
                res.put("contasPagarDia", FuncoesFinanceiro.getTotalAPagar(con, dHoje, dHoje));
                res.put("contasPagarDia_ant", FuncoesFinanceiro.getTotalAPagar(con, dOntem, dOntem));
                res.put("contasPagas", FuncoesFinanceiro.getTotalPago(con, dIniMes, dHoje));
                res.put("contasPagas_ant", FuncoesFinanceiro.getTotalPago(con, dIniMesAnt, dFimMesAnt));
                res.put("contasPagasDia", FuncoesFinanceiro.getTotalPago(con, dHoje, dHoje));
                res.put("contasPagasDia_ant", FuncoesFinanceiro.getTotalPago(con, dOntem, dOntem));
                // The PDV cash balance takes a single date, and today is compared with yesterday
                // rather than with a month range.
                res.put("saldoCaixaPDV", FuncoesFinanceiro.getSaldoCaixaPDV(con, dHoje));
                res.put("saldoCaixaPDV_ant", FuncoesFinanceiro.getSaldoCaixaPDV(con, dOntem));

                // Preparando a busca dos painéis de saldo
                saldosContas = FuncoesFinanceiro.getSaldosContasFinanceiras(con, dHoje);
                // Both lists go to painelSaldos.setContas in done as today's and yesterday's
                // balances.
                saldosContasAnt = FuncoesFinanceiro.getSaldosContasFinanceiras(con, dOntem);
            } catch (Exception e) { System.err.println("Erro ao buscar dados financeiros: "+e.getMessage()); }

            // Quantity results are ints wrapped by bd, and value results are put unchanged. Both
            // follow the same day-versus-yesterday and month-versus-comparable-month pattern as
            // the financial block.
            try {
                // ==========================================
                // VENDAS E PEDIDOS (DIA E MÊS)
                // ==========================================
                res.put("vendasDiaQtd", bd(FuncoesVendas.getQtdVendas(con, dHoje, dHoje)));
                res.put("vendasDiaQtd_ant", bd(FuncoesVendas.getQtdVendas(con, dOntem, dOntem)));
                res.put("vendasDiaVlr", FuncoesVendas.getTotalVendas(con, dHoje, dHoje));
                res.put("vendasDiaVlr_ant", FuncoesVendas.getTotalVendas(con, dOntem, dOntem));
                res.put("vendasMesQtd", bd(FuncoesVendas.getQtdVendas(con, dIniMes, dHoje)));
                res.put("vendasMesQtd_ant", bd(FuncoesVendas.getQtdVendas(con, dIniMesAnt, dFimMesAnt)));
                res.put("vendasMesVlr", FuncoesVendas.getTotalVendas(con, dIniMes, dHoje));
                res.put("vendasMesVlr_ant", FuncoesVendas.getTotalVendas(con, dIniMesAnt, dFimMesAnt));
                
                res.put("pedidosDiaQtd", bd(FuncoesPedidos.getQtdPedidos(con, dHoje, dHoje)));
                res.put("pedidosDiaQtd_ant", bd(FuncoesPedidos.getQtdPedidos(con, dOntem, dOntem)));
                res.put("pedidosDiaVlr", FuncoesPedidos.getTotalPedidos(con, dHoje, dHoje));
                res.put("pedidosDiaVlr_ant", FuncoesPedidos.getTotalPedidos(con, dOntem, dOntem));
                res.put("pedidosMesQtd", bd(FuncoesPedidos.getQtdPedidos(con, dIniMes, dHoje)));
                res.put("pedidosMesQtd_ant", bd(FuncoesPedidos.getQtdPedidos(con, dIniMesAnt, dFimMesAnt)));
                res.put("pedidosMesVlr", FuncoesPedidos.getTotalPedidos(con, dIniMes, dHoje));
                res.put("pedidosMesVlr_ant", FuncoesPedidos.getTotalPedidos(con, dIniMesAnt, dFimMesAnt));
            } catch (Exception e) { System.err.println("Erro ao buscar dados operacionais do dia: "+e.getMessage()); }

            // Same four-key pattern per entity, for quotes and service orders.
            try {
                // ==========================================
                // ORÇAMENTOS E O.S. (DIA E MÊS)
                // ==========================================
                res.put("orcamentosDiaQtd", bd(FuncoesOrcamentos.getQtdOrcamentos(con, dHoje, dHoje)));
                res.put("orcamentosDiaQtd_ant", bd(FuncoesOrcamentos.getQtdOrcamentos(con, dOntem, dOntem)));
                res.put("orcamentosDiaVlr", FuncoesOrcamentos.getTotalOrcamentos(con, dHoje, dHoje));
                res.put("orcamentosDiaVlr_ant", FuncoesOrcamentos.getTotalOrcamentos(con, dOntem, dOntem));
                res.put("orcamentosMesQtd", bd(FuncoesOrcamentos.getQtdOrcamentos(con, dIniMes, dHoje)));
                res.put("orcamentosMesQtd_ant", bd(FuncoesOrcamentos.getQtdOrcamentos(con, dIniMesAnt, dFimMesAnt)));
                res.put("orcamentosMesVlr", FuncoesOrcamentos.getTotalOrcamentos(con, dIniMes, dHoje));
                res.put("orcamentosMesVlr_ant", FuncoesOrcamentos.getTotalOrcamentos(con, dIniMesAnt, dFimMesAnt));
                
                res.put("osDiaQtd", bd(FuncoesOrdServicos.getQtdOS(con, dHoje, dHoje)));
                res.put("osDiaQtd_ant", bd(FuncoesOrdServicos.getQtdOS(con, dOntem, dOntem)));
                res.put("osDiaVlr", FuncoesOrdServicos.getTotalOS(con, dHoje, dHoje));
                res.put("osDiaVlr_ant", FuncoesOrdServicos.getTotalOS(con, dOntem, dOntem));
                res.put("osMesQtd", bd(FuncoesOrdServicos.getQtdOS(con, dIniMes, dHoje)));
                res.put("osMesQtd_ant", bd(FuncoesOrdServicos.getQtdOS(con, dIniMesAnt, dFimMesAnt)));
                res.put("osMesVlr", FuncoesOrdServicos.getTotalOS(con, dIniMes, dHoje));
                res.put("osMesVlr_ant", FuncoesOrdServicos.getTotalOS(con, dIniMesAnt, dFimMesAnt));
            } catch (Exception e) { System.err.println("Erro ao buscar dados operacionais do mes: "+e.getMessage()); }

            // NF-e and NFC-e counts have day and month pairs. Taxes and commissions are fetched
            // only for the month ranges.
            try {
                // ==========================================
                // DADOS FISCAIS & COMISSÕES
                // ==========================================
                res.put("nfeEmitidasDia", bd(FuncoesVendas.getQtdNFeEmitidas(con, dHoje, dHoje)));
                res.put("nfeEmitidasDia_ant", bd(FuncoesVendas.getQtdNFeEmitidas(con, dOntem, dOntem)));
                res.put("nfeEmitidas", bd(FuncoesVendas.getQtdNFeEmitidas(con, dIniMes, dHoje)));
                res.put("nfeEmitidas_ant", bd(FuncoesVendas.getQtdNFeEmitidas(con, dIniMesAnt, dFimMesAnt)));
                
                res.put("nfceEmitidasDia", bd(FuncoesVendas.getQtdNFCeEmitidas(con, dHoje, dHoje)));
                res.put("nfceEmitidasDia_ant", bd(FuncoesVendas.getQtdNFCeEmitidas(con, dOntem, dOntem)));
                res.put("nfceEmitidas", bd(FuncoesVendas.getQtdNFCeEmitidas(con, dIniMes, dHoje)));
                res.put("nfceEmitidas_ant", bd(FuncoesVendas.getQtdNFCeEmitidas(con, dIniMesAnt, dFimMesAnt)));
                
                res.put("impostos", FuncoesVendas.getTotalImpostos(con, dIniMes, dHoje));
                res.put("impostos_ant", FuncoesVendas.getTotalImpostos(con, dIniMesAnt, dFimMesAnt));
                
                res.put("comissoes", FuncoesVendas.getTotalComissoes(con, dIniMes, dHoje));
                res.put("comissoes_ant", FuncoesVendas.getTotalComissoes(con, dIniMesAnt, dFimMesAnt));
            } catch (Exception e) { System.err.println("Erro ao buscar dados fiscais: "+e.getMessage()); }

            // Every query exception is caught inside its block, so the map is returned even when
            // all groups failed, and then it may be empty.
            return res;
        }

        /**
         * Wraps a count exactly. done converts it back with intValue for display.
         */
        private BigDecimal bd(int iValor) { return new BigDecimal(iValor); }

        /**
         * Called on the event thread once doInBackground has finished. An exception from get() or
         * from any card update is printed, and the cards not yet reached keep whatever
         * atualizarDados left on them.
         */
        @Override
        protected void done() {
            try {
                // get() does not block here because the background step is already complete. It
                // rethrows a background failure wrapped in an ExecutionException.
                Map<String, BigDecimal> r = get();

                // 1. RESTAURA A FONTE DE TODOS OS CARDS
                for (Component comp : pnlCards.getComponents()) {
                    if (comp instanceof CardKpiM02) {
                        ((CardKpiM02) comp).restauraFonteValor();
                    }
                }
                
                // Cards de Clientes e Usuários
                cardClientesCad.setValor(String.format("%,d", val(r, "clientesCad").intValue()));
                cardClientesAtivos.setValor(String.format("%,d", val(r, "clientesAtivos").intValue()));
                cardUsuariosCad.setValor(String.format("%,d", val(r, "usuariosCad").intValue()));
                cardUsuariosAtivos.setValor(String.format("%,d", val(r, "usuariosAtivos").intValue()));

                // Cards Financeiros
                cardContasReceber.setValor(nf.format(val(r, "contasReceber"))); 
                cardContasReceber.setVariacao(val(r, "contasReceber"), val(r, "contasReceber_ant"));
                cardContasReceberDia.setValor(nf.format(val(r, "contasReceberDia"))); 
                cardContasReceberDia.setVariacao(val(r, "contasReceberDia"), val(r, "contasReceberDia_ant"));
                cardContasRecebidas.setValor(nf.format(val(r, "contasRecebidas"))); 
                cardContasRecebidas.setVariacao(val(r, "contasRecebidas"), val(r, "contasRecebidas_ant"));
                cardContasRecebidasDia.setValor(nf.format(val(r, "contasRecebidasDia"))); 
                cardContasRecebidasDia.setVariacao(val(r, "contasRecebidasDia"), val(r, "contasRecebidasDia_ant"));
                cardContasPagar.setValor(nf.format(val(r, "contasPagar"))); 
                cardContasPagar.setVariacao(val(r, "contasPagar"), val(r, "contasPagar_ant"));
                cardContasPagarDia.setValor(nf.format(val(r, "contasPagarDia"))); 
                cardContasPagarDia.setVariacao(val(r, "contasPagarDia"), val(r, "contasPagarDia_ant"));
                cardContasPagas.setValor(nf.format(val(r, "contasPagas"))); 
                cardContasPagas.setVariacao(val(r, "contasPagas"), val(r, "contasPagas_ant"));
                cardContasPagasDia.setValor(nf.format(val(r, "contasPagasDia"))); 
                cardContasPagasDia.setVariacao(val(r, "contasPagasDia"), val(r, "contasPagasDia_ant"));
                cardSaldoCaixaPDV.setValor(nf.format(val(r, "saldoCaixaPDV")));
                cardSaldoCaixaPDV.setVariacao(val(r, "saldoCaixaPDV"), val(r, "saldoCaixaPDV_ant"));

                // Atualiza os cards dinâmicos das contas
                painelSaldos.setContas(saldosContas, saldosContasAnt);

                // Cards Operacionais
                cardVendasDiaQtd.setValor(String.valueOf(val(r, "vendasDiaQtd").intValue())); 
                cardVendasDiaQtd.setVariacao(val(r, "vendasDiaQtd"), val(r, "vendasDiaQtd_ant"));
                cardVendasDiaVlr.setValor(nf.format(val(r, "vendasDiaVlr"))); 
                cardVendasDiaVlr.setVariacao(val(r, "vendasDiaVlr"), val(r, "vendasDiaVlr_ant"));
                cardVendasMesQtd.setValor(String.valueOf(val(r, "vendasMesQtd").intValue())); 
                cardVendasMesQtd.setVariacao(val(r, "vendasMesQtd"), val(r, "vendasMesQtd_ant"));
                cardVendasMesVlr.setValor(nf.format(val(r, "vendasMesVlr"))); 
                cardVendasMesVlr.setVariacao(val(r, "vendasMesVlr"), val(r, "vendasMesVlr_ant"));
                
                cardPedidosDiaQtd.setValor(String.valueOf(val(r, "pedidosDiaQtd").intValue())); 
                cardPedidosDiaQtd.setVariacao(val(r, "pedidosDiaQtd"), val(r, "pedidosDiaQtd_ant"));
                cardPedidosDiaVlr.setValor(nf.format(val(r, "pedidosDiaVlr"))); 
                cardPedidosDiaVlr.setVariacao(val(r, "pedidosDiaVlr"), val(r, "pedidosDiaVlr_ant"));
                cardPedidosMesQtd.setValor(String.valueOf(val(r, "pedidosMesQtd").intValue())); 
                cardPedidosMesQtd.setVariacao(val(r, "pedidosMesQtd"), val(r, "pedidosMesQtd_ant"));
                cardPedidosMesVlr.setValor(nf.format(val(r, "pedidosMesVlr"))); 
                cardPedidosMesVlr.setVariacao(val(r, "pedidosMesVlr"), val(r, "pedidosMesVlr_ant"));
                
                cardOrcamentosDiaQtd.setValor(String.valueOf(val(r, "orcamentosDiaQtd").intValue())); 
                cardOrcamentosDiaQtd.setVariacao(val(r, "orcamentosDiaQtd"), val(r, "orcamentosDiaQtd_ant"));
                cardOrcamentosDiaVlr.setValor(nf.format(val(r, "orcamentosDiaVlr"))); 
                cardOrcamentosDiaVlr.setVariacao(val(r, "orcamentosDiaVlr"), val(r, "orcamentosDiaVlr_ant"));
                cardOrcamentosMesQtd.setValor(String.valueOf(val(r, "orcamentosMesQtd").intValue())); 
                cardOrcamentosMesQtd.setVariacao(val(r, "orcamentosMesQtd"), val(r, "orcamentosMesQtd_ant"));
                cardOrcamentosMesVlr.setValor(nf.format(val(r, "orcamentosMesVlr"))); 
                cardOrcamentosMesVlr.setVariacao(val(r, "orcamentosMesVlr"), val(r, "orcamentosMesVlr_ant"));
                
                cardOsDiaQtd.setValor(String.valueOf(val(r, "osDiaQtd").intValue())); 
                cardOsDiaQtd.setVariacao(val(r, "osDiaQtd"), val(r, "osDiaQtd_ant"));
                cardOsDiaVlr.setValor(nf.format(val(r, "osDiaVlr"))); 
                cardOsDiaVlr.setVariacao(val(r, "osDiaVlr"), val(r, "osDiaVlr_ant"));
                cardOsMesQtd.setValor(String.valueOf(val(r, "osMesQtd").intValue())); 
                cardOsMesQtd.setVariacao(val(r, "osMesQtd"), val(r, "osMesQtd_ant"));
                cardOsMesVlr.setValor(nf.format(val(r, "osMesVlr"))); 
                cardOsMesVlr.setVariacao(val(r, "osMesVlr"), val(r, "osMesVlr_ant"));

                // Cards Fiscais e Comissões
                cardNfeEmitidasDia.setValor(String.valueOf(val(r, "nfeEmitidasDia").intValue())); 
                cardNfeEmitidasDia.setVariacao(val(r, "nfeEmitidasDia"), val(r, "nfeEmitidasDia_ant"));
                cardNfeEmitidas.setValor(String.valueOf(val(r, "nfeEmitidas").intValue())); 
                cardNfeEmitidas.setVariacao(val(r, "nfeEmitidas"), val(r, "nfeEmitidas_ant"));
                cardNfceEmitidasDia.setValor(String.valueOf(val(r, "nfceEmitidasDia").intValue())); 
                cardNfceEmitidasDia.setVariacao(val(r, "nfceEmitidasDia"), val(r, "nfceEmitidasDia_ant"));
                cardNfceEmitidas.setValor(String.valueOf(val(r, "nfceEmitidas").intValue())); 
                cardNfceEmitidas.setVariacao(val(r, "nfceEmitidas"), val(r, "nfceEmitidas_ant"));
                cardImpostos.setValor(nf.format(val(r, "impostos"))); 
                cardImpostos.setVariacao(val(r, "impostos"), val(r, "impostos_ant"));
                cardComissoes.setValor(nf.format(val(r, "comissoes"))); 
                cardComissoes.setVariacao(val(r, "comissoes"), val(r, "comissoes_ant"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * A key that is absent, or that a query filled with null (HashMap accepts null values),
         * reads as zero. This is how a failed query group appears on the cards.
         */
        private BigDecimal val(Map<String, BigDecimal> r, String sChave) {
            BigDecimal b = r.get(sChave);
            return (b != null) ? b : BigDecimal.ZERO;
        }
    }

	// --- DEFINIÇÃO DAS PALETAS DE CORES ---
    private static final Color COR_FUNDO_BOM = new Color(220, 255, 220); 
    private static final Color COR_VALOR_BOM = new Color(0, 128, 0);      
    private static final Color COR_FUNDO_RUIM = new Color(255, 220, 220); 
    private static final Color COR_VALOR_RUIM = new Color(178, 34, 34);   
    private static final Color COR_FUNDO_NEUTRO = new Color(225, 235, 255); 
    private static final Color COR_VALOR_NEUTRO = new Color(0, 0, 139);   
    private static final Color COR_FUNDO_INFO = new Color(240, 240, 240);  
    private static final Color COR_VALOR_INFO = Color.BLACK;              

    // TEXTOS DE COMPARAÇÃO DINÂMICOS
    private static final String CMP_DIA = "vs dia anterior";
    private static final String CMP_MES = "vs mesmo per\u00edodo do m\u00eas anterior";
    private static final String CMP_ONTEM = "vs ontem";

    private JLabelPad lbTitulo = new JLabelPad("Vis\u00e3o Geral da Empresa", JLabelPad.CENTER);
    
	// Gerais
    private CardKpiM02 cardClientesCad = new CardKpiM02("Clientes Cadastrados", COR_FUNDO_INFO, COR_VALOR_INFO);
    private CardKpiM02 cardClientesAtivos = new CardKpiM02("Clientes Ativos", COR_FUNDO_BOM, COR_VALOR_BOM);
    
    private CardKpiM02 cardUsuariosCad = new CardKpiM02("Usu\u00e1rios Cadastrados", COR_FUNDO_INFO, COR_VALOR_INFO);
    private CardKpiM02 cardUsuariosAtivos = new CardKpiM02("Usu\u00e1rios Ativos", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO);

    // Financeiro Geral (Recebíveis/Pagáveis - mês compara com mês anterior, dia com dia anterior)
    private CardKpiM02 cardContasReceber = new CardKpiM02("A Receber (M\u00eas)", COR_FUNDO_BOM, COR_VALOR_BOM, CMP_MES);
    private CardKpiM02 cardContasReceberDia = new CardKpiM02("A Receber (Dia)", COR_FUNDO_BOM, COR_VALOR_BOM, CMP_DIA); 
    
    private CardKpiM02 cardContasRecebidas = new CardKpiM02("Recebido (M\u00eas)", COR_FUNDO_BOM, COR_VALOR_BOM, CMP_MES);
    private CardKpiM02 cardContasRecebidasDia = new CardKpiM02("Recebido (Dia)", COR_FUNDO_BOM, COR_VALOR_BOM, CMP_DIA); 
    
    private CardKpiM02 cardContasPagar = new CardKpiM02("A Pagar (M\u00eas)", COR_FUNDO_RUIM, COR_VALOR_RUIM, CMP_MES); 
    private CardKpiM02 cardContasPagarDia = new CardKpiM02("A Pagar (Dia)", COR_FUNDO_RUIM, COR_VALOR_RUIM, CMP_DIA); 
    
    private CardKpiM02 cardContasPagas = new CardKpiM02("Pago (M\u00eas)", COR_FUNDO_RUIM, COR_VALOR_RUIM, CMP_MES); 
    private CardKpiM02 cardContasPagasDia = new CardKpiM02("Pago (Dia)", COR_FUNDO_RUIM, COR_VALOR_RUIM, CMP_DIA); 
    
    private CardKpiM02 cardSaldoCaixaPDV = new CardKpiM02("Saldo Caixa PDV", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_ONTEM);

    // O Painel de Contas Adaptável
    private PainelSaldosContas painelSaldos = new PainelSaldosContas();

    // Operacional (Dia e Mês)
    private CardKpiM02 cardVendasDiaQtd = new CardKpiM02("Vendas (Qtd Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_DIA);
    private CardKpiM02 cardVendasDiaVlr = new CardKpiM02("Vendas (R$ Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_DIA); 
    private CardKpiM02 cardVendasMesQtd = new CardKpiM02("Vendas (Qtd M\u00eas)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_MES);
    private CardKpiM02 cardVendasMesVlr = new CardKpiM02("Vendas (R$ M\u00eas)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_MES); 
    
    private CardKpiM02 cardPedidosDiaQtd = new CardKpiM02("Pedidos (Qtd Dia)", COR_FUNDO_BOM, COR_VALOR_BOM, CMP_DIA);
    private CardKpiM02 cardPedidosDiaVlr = new CardKpiM02("Pedidos (R$ Dia)", COR_FUNDO_BOM, COR_VALOR_BOM, CMP_DIA); 
    private CardKpiM02 cardPedidosMesQtd = new CardKpiM02("Pedidos (Qtd M\u00eas)", COR_FUNDO_BOM, COR_VALOR_BOM, CMP_MES);
    private CardKpiM02 cardPedidosMesVlr = new CardKpiM02("Pedidos (R$ M\u00eas)", COR_FUNDO_BOM, COR_VALOR_BOM, CMP_MES); 
    
    private CardKpiM02 cardOrcamentosDiaQtd = new CardKpiM02("Or\u00e7amentos (Qtd Dia)", COR_FUNDO_INFO, COR_VALOR_INFO, CMP_DIA);
    private CardKpiM02 cardOrcamentosDiaVlr = new CardKpiM02("Or\u00e7amentos (R$ Dia)", COR_FUNDO_INFO, COR_VALOR_INFO, CMP_DIA); 
    private CardKpiM02 cardOrcamentosMesQtd = new CardKpiM02("Or\u00e7amentos (Qtd M\u00eas)", COR_FUNDO_INFO, COR_VALOR_INFO, CMP_MES);
    private CardKpiM02 cardOrcamentosMesVlr = new CardKpiM02("Or\u00e7amentos (R$ M\u00eas)", COR_FUNDO_INFO, COR_VALOR_INFO, CMP_MES); 
    
    private CardKpiM02 cardOsDiaQtd = new CardKpiM02("O.S. (Qtd Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_DIA);
    private CardKpiM02 cardOsDiaVlr = new CardKpiM02("O.S. (R$ Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_DIA); 
    private CardKpiM02 cardOsMesQtd = new CardKpiM02("O.S. (Qtd M\u00eas)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_MES);
    private CardKpiM02 cardOsMesVlr = new CardKpiM02("O.S. (R$ M\u00eas)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_MES); 

    // Fiscais / Comissões
    private CardKpiM02 cardNfeEmitidasDia = new CardKpiM02("NF-e Emitidas (Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_DIA);
    private CardKpiM02 cardNfeEmitidas = new CardKpiM02("NF-e Emitidas (M\u00eas)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_MES); 
    private CardKpiM02 cardNfceEmitidasDia = new CardKpiM02("NFC-e Emitidas (Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_DIA);
    private CardKpiM02 cardNfceEmitidas = new CardKpiM02("NFC-e Emitidas (M\u00eas)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_MES); 
    private CardKpiM02 cardImpostos = new CardKpiM02("Impostos (M\u00eas)", COR_FUNDO_RUIM, COR_VALOR_RUIM, CMP_MES); 
    private CardKpiM02 cardComissoes = new CardKpiM02("Comiss\u00f5es (M\u00eas)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO, CMP_MES); 

    /**
     * Clicks reach actionPerformed, because montaTela registers this window as the listener.
     */
    private JButton btAtualizar = new JButton("Atualizar", Icone.novo("btReset.gif")); 
	/**
	 * Assigned in montaTela. atualizarDados and done both iterate it, so montaTela must run before
	 * the first refresh, and the constructor keeps that order.
	 */
	private JPanelPad pnlCards;

	/**
	 * When DashUI.negaSeNaoGerente returns true, the parent's setConexao is not called at all. The
	 * dashboard queries still use Aplicativo.con either way.
	 */
	@Override
	public void setConexao(Connection cn) {
		if (DashUI.negaSeNaoGerente(this)) {
			return; 

		} else {
			super.setConexao(cn); 
		}
	}

	/**
	 * Nothing is built unless Aplicativo.bPermicoesGeren is set. The size is the main window's
	 * size minus 9 on each side, then minus 11 in width and 125 in height, so a 1280x800 window
	 * gives 1260x666. setAtribos is called with 0, 0 and that width and height.
	 */
	public EDashboardGerencialM02() {
		super(true);
		if (Aplicativo.bPermicoesGeren) {
			setTitulo("Dashboard Gerencial M02");
			Dimension tamanhoTelaPrincipal = Aplicativo.telaPrincipal.getSize();
			tamanhoTelaPrincipal.height -= 9;
			tamanhoTelaPrincipal.width -= 9;
			setAtribos(0, 0, tamanhoTelaPrincipal.width - 11, tamanhoTelaPrincipal.height - 125);
			montaTela();
			atualizarDados();
		}
	}

	/**
	 * Builds a header with the title and the refresh button, then a scroll area holding the card
	 * grid with the balance panel under it. GridLayout(0, 6) fixes six columns and adds rows as
	 * needed, so the 35 cards fill five full rows and leave five in the sixth.
	 */
	private void montaTela() {
		JPanelPad pnlPrincipal = new JPanelPad(new BorderLayout(10, 10));
		pnlPrincipal.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanelPad pnlCabecalho = new JPanelPad(new BorderLayout(10, 0));
		lbTitulo.setFont(new Font("Arial", Font.BOLD, 20));
		pnlCabecalho.add(lbTitulo, BorderLayout.CENTER);
		pnlCabecalho.add(btAtualizar, BorderLayout.EAST);
		pnlPrincipal.add(pnlCabecalho, BorderLayout.NORTH);
		pnlCards = new JPanelPad(new GridLayout(0, 6, 10, 10));
		
		// Criando um painel de rolagem vertical para acomodar todos os cards e o painel de saldos
        JPanelPad pnlRolagem = new JPanelPad(new BorderLayout(10, 10));
        // In BorderLayout's NORTH slot the grid keeps its preferred height instead of stretching
        // to fill the viewport.
        pnlRolagem.add(pnlCards, BorderLayout.NORTH);
        
        // Adiciona o painel de saldos logo abaixo dos cards
        JPanelPad pnlBaixo = new JPanelPad(new BorderLayout());
        // Putting painelSaldos in the NORTH of an inner wrapper keeps it at its preferred height,
        // however tall the scroll area's center is.
        pnlBaixo.add(painelSaldos, BorderLayout.NORTH);
        pnlRolagem.add(pnlBaixo, BorderLayout.CENTER);

        JScrollPane spnCards = new JScrollPane(pnlRolagem);
        spnCards.setBorder(BorderFactory.createEmptyBorder());
        // One wheel or arrow step scrolls 16 pixels instead of the default small step.
        spnCards.getVerticalScrollBar().setUnitIncrement(16); 
        pnlPrincipal.add(spnCards, BorderLayout.CENTER);

		// Adicionando os CARDS na ordem de exibição
		
		// 1 e 2: Clientes 
		pnlCards.add(cardClientesCad);
		pnlCards.add(cardClientesAtivos);
		// 3 e 4: Usuários
		pnlCards.add(cardUsuariosCad); 
		pnlCards.add(cardUsuariosAtivos);
		// 5 e 6: Financeiro A Receber
		pnlCards.add(cardContasReceberDia); 
		pnlCards.add(cardContasReceber);
		// 7 e 8: Financeiro Recebido
		pnlCards.add(cardContasRecebidasDia);
		pnlCards.add(cardContasRecebidas);
		// 9 e 10: Financeiro A Pagar
		pnlCards.add(cardContasPagarDia);
		pnlCards.add(cardContasPagar);
		// 11 e 12: Financeiro Pago
		pnlCards.add(cardContasPagasDia);
		pnlCards.add(cardContasPagas);
		// 13: Caixa PDV
		pnlCards.add(cardSaldoCaixaPDV);
		// 14 e 15: Vendas Dia
		pnlCards.add(cardVendasDiaQtd); 
		pnlCards.add(cardVendasDiaVlr);
		// 16 e 17: Vendas Mês
		pnlCards.add(cardVendasMesQtd);
		pnlCards.add(cardVendasMesVlr);
		// 18 e 19: Pedidos Dia
		pnlCards.add(cardPedidosDiaQtd);
		pnlCards.add(cardPedidosDiaVlr);
		// 20 e 21: Pedidos Mês
		pnlCards.add(cardPedidosMesQtd);
		pnlCards.add(cardPedidosMesVlr);
		// 22 e 23: Orçamentos Dia
		pnlCards.add(cardOrcamentosDiaQtd);
		pnlCards.add(cardOrcamentosDiaVlr);
		// 24 e 25: Orçamentos Mês
		pnlCards.add(cardOrcamentosMesQtd);
		pnlCards.add(cardOrcamentosMesVlr);
		// 26 e 27: O.S. Dia
		pnlCards.add(cardOsDiaQtd);
		pnlCards.add(cardOsDiaVlr);
		// 28 e 29: O.S. Mês
		pnlCards.add(cardOsMesQtd);
		pnlCards.add(cardOsMesVlr);
		// 30 e 31: NF-e Emitidas
		pnlCards.add(cardNfeEmitidasDia);
		pnlCards.add(cardNfeEmitidas);
		// 32 e 33: NFC-e Emitidas
		pnlCards.add(cardNfceEmitidasDia);
		pnlCards.add(cardNfceEmitidas);
		// 34: Impostos
		pnlCards.add(cardImpostos);
		// 35: Comissões
		pnlCards.add(cardComissoes);

		// pnCliente and btSair come from the parent class. Registering this window as listener
		// routes the refresh button to actionPerformed below.
		pnCliente.add(pnlPrincipal);
		btAtualizar.addActionListener(this);
		adicBotaoSair();
	}

	/**
	 * Any other event source is ignored. Nothing stops a second click from starting another worker
	 * while one is still running, and each done then writes the same cards when it finishes.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == btSair) {
			dispose();
		} else if (evt.getSource() == btAtualizar) {
			atualizarDados();
		}
	}

	/**
	 * Puts every grid card into its loading state on the event thread, then starts the background
	 * load. done later restores the value font and fills in the results.
	 */
	private void atualizarDados() {
		// Antes de mandar o Worker carregar, colocamos os textos no estado "Carregando..."
		for (Component comp : pnlCards.getComponents()) {
			if (comp instanceof CardKpiM02) {
				((CardKpiM02) comp).setCarregando();
			}
		}
		// A new worker is created on every call because a SwingWorker runs only once, and because
		// its reference dates are computed at construction.
		CarregadorDashboardM02 worker = new CarregadorDashboardM02();
		worker.execute();
	}
}
