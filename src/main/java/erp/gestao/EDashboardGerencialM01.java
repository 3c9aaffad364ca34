/*
 * Builds a manager dashboard window that shows counts and money totals for customers, users,
 * receivables, payables, sales, orders, quotes, service orders and fiscal notes as a grid of
 * cards, plus a panel of account balances. The constructor lays out the screen and then starts a
 * refresh. The Atualizar button also starts one. Each refresh puts the cards into a loading state
 * and runs a SwingWorker that queries the database on a background thread into a key-to-value map.
 * When the worker finishes, done() runs on the Swing event thread, restores the card fonts and
 * writes each formatted value, using zero for any key whose query group failed.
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
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;

public class EDashboardGerencialM01 extends EFilho {
	
	/**
	 * When DashUI.negaSeNaoGerente returns true, the superclass never receives the connection. The
	 * background queries read Aplicativo.con instead, not the connection passed here.
	 */
	@Override
	public void setConexao(Connection cn) {
		if (DashUI.negaSeNaoGerente(this))
            return;
		super.setConexao(cn);
	}

	private static final long serialVersionUID = 1L;
	
	/**
	 * The worker loads every figure in doInBackground and hands the map to done(). Progress type
	 * is Void because nothing is published midway. A SwingWorker runs only once, so atualizarDados
	 * builds a new one for each refresh.
	 */
	private class CarregadorDashboard extends SwingWorker<Map<String, Object>, Void> {

        /**
         * Uses the JVM default locale, so the currency symbol and separators follow that locale.
         * It is only used in done(), on the event thread.
         */
        private final NumberFormat nf = NumberFormat.getCurrencyInstance();
        /**
         * Captured when the worker is constructed, so every query in one refresh uses the same day
         * even if midnight passes while the queries run.
         */
        private final LocalDate hoje = LocalDate.now();
        /**
         * Start of the current month. If today is the 17th, month figures cover the 1st through
         * the 17th, which is month-to-date rather than the whole month.
         */
        private final LocalDate inicioDoMes = hoje.withDayOfMonth( 1 );

        @Override
        protected Map<String, Object> doInBackground( ) throws Exception {

            Map<String, Object> resultados = new HashMap<>( );
            final Connection con = Aplicativo.con;
            // Conversion yields midnight of each day. Day figures pass dHoje as both start and
            // end; month figures pass dIniMes to dHoje.
            final Date dHoje = java.sql.Date.valueOf( hoje );
            final Date dIniMes = java.sql.Date.valueOf( inicioDoMes );

            // --- 1. Dados Gerais ---
            try {
                resultados.put( "clientesCad", FuncoesClientes.getQtdTotalClientes( con ) );
                resultados.put( "clientesAtivos", FuncoesClientes.getQtdClientesAtivos( con ) );
                resultados.put( "usuariosCad", FuncoesUsuarios.getQtdTotalUsuarios( con ) );
                resultados.put( "usuariosAtivos", FuncoesUsuarios.getQtdUsuariosAtivos( con ) );
            }
            catch (Exception e) {
                // Only the message goes to stderr. The cards of a failed group later show their
                // zero defaults, with no sign of the error in the window.
                System.err.println( "Erro ao buscar dados gerais: " + e.getMessage( ) );
            }
            // --- 2. Dados Financeiros ---
            try {
                // The same query runs twice, once for the month-to-date range and once for today
                // alone. Each pair in this group follows that pattern.
                resultados.put( "contasReceber", FuncoesFinanceiro.getTotalAReceber( con, dIniMes, dHoje ) );
                resultados.put( "contasReceberDia", FuncoesFinanceiro.getTotalAReceber( con, dHoje, dHoje ) );
                resultados.put( "contasRecebidas", FuncoesFinanceiro.getTotalRecebido( con, dIniMes, dHoje ) );
                resultados.put( "contasRecebidasDia", FuncoesFinanceiro.getTotalRecebido( con, dHoje, dHoje ) );
                resultados.put( "contasPagar", FuncoesFinanceiro.getTotalAPagar( con, dIniMes, dHoje ) );
                resultados.put( "contasPagarDia", FuncoesFinanceiro.getTotalAPagar( con, dHoje, dHoje ) );                
                resultados.put( "contasPagas", FuncoesFinanceiro.getTotalPago( con, dIniMes, dHoje ) );
                resultados.put( "contasPagasDia", FuncoesFinanceiro.getTotalPago( con, dHoje, dHoje ) );
                // Saldos
                resultados.put( "saldoCaixaPDV", FuncoesFinanceiro.getSaldoCaixaPDV( con, dHoje ) );
                // Holds a list of Object[] rows that done() passes to painelSaldos. If this group
                // fails before this line, the key is absent and the panel receives null.
                resultados.put( "saldosContas", FuncoesFinanceiro.getSaldosContasFinanceiras( con, dHoje ) );
            }
            catch (Exception e) {
                System.err.println( "Erro ao buscar dados financeiros: " + e.getMessage( ) );
            }
            // --- 3. Dados Operacionais ---
            try {
                // Vendas
                resultados.put( "vendasDiaQtd", FuncoesVendas.getQtdVendas( con, dHoje, dHoje ) );
                // Counts and values come from separate calls, so a failure in a value query leaves
                // its count in the map but drops everything after it in the group.
                resultados.put( "vendasDiaVlr", FuncoesVendas.getTotalVendas( con, dHoje, dHoje ) );
                resultados.put( "vendasMesQtd", FuncoesVendas.getQtdVendas( con, dIniMes, dHoje ) );
                resultados.put( "vendasMesVlr", FuncoesVendas.getTotalVendas( con, dIniMes, dHoje ) );
                // Pedidos
                resultados.put( "pedidosDiaQtd", FuncoesPedidos.getQtdPedidos( con, dHoje, dHoje ) );
                resultados.put( "pedidosDiaVlr", FuncoesPedidos.getTotalPedidos( con, dHoje, dHoje ) );
                resultados.put( "pedidosMesQtd", FuncoesPedidos.getQtdPedidos( con, dIniMes, dHoje ) );
                resultados.put( "pedidosMesVlr", FuncoesPedidos.getTotalPedidos( con, dIniMes, dHoje ) );
            }
            catch (Exception e) {
                // Sales and orders share this block. If one of their queries fails, neither
                // group's later keys are filled in, but quotes and service orders below are still
                // fetched.
                System.err.println( "Erro ao buscar dados operacionais do dia: " + e.getMessage( ) );
            }
            // Quotes and service orders get their own try block, so a failure in the sales or
            // orders queries does not blank these eight cards.
            try {
                // Orçamentos
                resultados.put( "orcamentosDiaQtd", FuncoesOrcamentos.getQtdOrcamentos( con, dHoje, dHoje ) );
                resultados.put( "orcamentosDiaVlr", FuncoesOrcamentos.getTotalOrcamentos( con, dHoje, dHoje ) );
                resultados.put( "orcamentosMesQtd", FuncoesOrcamentos.getQtdOrcamentos( con, dIniMes, dHoje ) );
                resultados.put( "orcamentosMesVlr", FuncoesOrcamentos.getTotalOrcamentos( con, dIniMes, dHoje ) );
                // O.S.
                resultados.put( "osDiaQtd", FuncoesOrdServicos.getQtdOS( con, dHoje, dHoje ) );
                // As with sales, each service order figure is queried for today and for
                // month-to-date.
                resultados.put( "osDiaVlr", FuncoesOrdServicos.getTotalOS( con, dHoje, dHoje ) );
                resultados.put( "osMesQtd", FuncoesOrdServicos.getQtdOS( con, dIniMes, dHoje ) );
                resultados.put( "osMesVlr", FuncoesOrdServicos.getTotalOS( con, dIniMes, dHoje ) );
            }
            catch (Exception e) {
                System.err.println( "Erro ao buscar dados operacionais do mes: " + e.getMessage( ) );
            }
            // --- 4. Dados Fiscais ---
            try {
                // NF-e has counts only. NFC-e also has a day value. Taxes and commissions below
                // are month-to-date only.
                resultados.put( "nfeEmitidasDia", FuncoesVendas.getQtdNFeEmitidas( con, dHoje, dHoje ) );
                resultados.put( "nfeEmitidas", FuncoesVendas.getQtdNFeEmitidas( con, dIniMes, dHoje ) );
                resultados.put( "nfceEmitidasDia", FuncoesVendas.getQtdNFCeEmitidas( con, dHoje, dHoje ) );
                resultados.put( "nfceVlrDia", FuncoesVendas.getTotalNFCeEmitidas( con, dHoje, dHoje ) );
                resultados.put( "nfceEmitidas", FuncoesVendas.getQtdNFCeEmitidas( con, dIniMes, dHoje ) );
                resultados.put( "impostos", FuncoesVendas.getTotalImpostos( con, dIniMes, dHoje ) );
                resultados.put( "comissoes", FuncoesVendas.getTotalComissoes( con, dIniMes, dHoje ) );
            }
            catch (Exception e) {
                System.err.println( "Erro ao buscar dados fiscais: " + e.getMessage( ) );
            }

            // The map is never null but may be partial or even empty. done() fills the gaps with
            // defaults.
            return resultados;
        }

        /**
         * Runs on the event thread after doInBackground returns. Every Swing update for the
         * refresh happens here.
         */
        @Override
        protected void done( ) {

            // If get() throws, or any setValor line below throws, the catch prints the trace. The
            // remaining cards keep their loading state or earlier text, since each step after the
            // failure is skipped.
            try {
                Map<String, Object> r = get( );
                // Fonts are restored before values are written, undoing the loading appearance set
                // by atualizarDados for each CardDashboard in the grid.
                for (Component comp : pnlCards.getComponents( )) {
                    if (comp instanceof CardDashboard) {
                        ((CardDashboard) comp).restauraFonteValor( );
                    }
                }
                // The lower panel is scanned the same way. Only components that are CardDashboard
                // instances are touched there.
                for (Component comp : pnlCardsGrandes.getComponents( )) {
                    if (comp instanceof CardDashboard) {
                        ((CardDashboard) comp).restauraFonteValor( );
                    }
                }

                // Preencher WIDGETS
                cardClientesCad.setValor( String.format( "%,d", r.getOrDefault( "clientesCad", 0 ) ) );
                cardClientesAtivos.setValor( String.format( "%,d", r.getOrDefault( "clientesAtivos", 0 ) ) );
                cardUsuariosCad.setValor( String.format( "%,d", r.getOrDefault( "usuariosCad", 0 ) ) );
                // String.valueOf applies no grouping, so 1234 active users shows as 1234, unlike
                // the three cards above.
                cardUsuariosAtivos.setValor( String.valueOf( r.getOrDefault( "usuariosAtivos", 0 ) ) );
                // A missing key defaults to BigDecimal.ZERO, which formats as zero in the locale's
                // currency. In a Brazilian Portuguese locale, 1234.5 becomes R$ 1.234,50. A
                // non-numeric value would make format throw and end the updates.
                cardContasReceber.setValor( nf.format( r.getOrDefault( "contasReceber", BigDecimal.ZERO ) ) );
                cardContasReceberDia.setValor( nf.format( r.getOrDefault( "contasReceberDia", BigDecimal.ZERO ) ) );
                cardContasRecebidas.setValor( nf.format( r.getOrDefault( "contasRecebidas", BigDecimal.ZERO ) ) );
                cardContasRecebidasDia.setValor( nf.format( r.getOrDefault( "contasRecebidasDia", BigDecimal.ZERO ) ) );
                cardContasPagar.setValor( nf.format( r.getOrDefault( "contasPagar", BigDecimal.ZERO ) ) );
                cardContasPagarDia.setValor( nf.format( r.getOrDefault( "contasPagarDia", BigDecimal.ZERO ) ) );
                cardContasPagas.setValor( nf.format( r.getOrDefault( "contasPagas", BigDecimal.ZERO ) ) );
                cardContasPagasDia.setValor( nf.format( r.getOrDefault( "contasPagasDia", BigDecimal.ZERO ) ) );
                cardSaldoCaixaPDV.setValor( nf.format( r.getOrDefault( "saldoCaixaPDV", BigDecimal.ZERO ) ) );

                // The cast is unchecked. It relies on doInBackground storing a List<Object[]>
                // under saldosContas. A missing key yields null here rather than a default.
                @SuppressWarnings("unchecked")
                List<Object[]> listaSaldos = (List<Object[]>) r.get( "saldosContas" );
                painelSaldos.setContas( listaSaldos, null );
                // Quantity cards from here on use String.valueOf, so large counts appear without
                // thousands separators.
                cardVendasDiaQtd.setValor( String.valueOf( r.getOrDefault( "vendasDiaQtd", 0 ) ) );
                cardVendasDiaVlr.setValor( nf.format( r.getOrDefault( "vendasDiaVlr", BigDecimal.ZERO ) ) );
                cardVendasMesQtd.setValor( String.valueOf( r.getOrDefault( "vendasMesQtd", 0 ) ) );
                cardVendasMesVlr.setValor( nf.format( r.getOrDefault( "vendasMesVlr", BigDecimal.ZERO ) ) );
                cardPedidosDiaQtd.setValor( String.valueOf( r.getOrDefault( "pedidosDiaQtd", 0 ) ) );
                cardPedidosDiaVlr.setValor( nf.format( r.getOrDefault( "pedidosDiaVlr", BigDecimal.ZERO ) ) );
                cardPedidosMesQtd.setValor( String.valueOf( r.getOrDefault( "pedidosMesQtd", 0 ) ) );
                cardPedidosMesVlr.setValor( nf.format( r.getOrDefault( "pedidosMesVlr", BigDecimal.ZERO ) ) );
                cardOrcamentosDiaQtd.setValor( String.valueOf( r.getOrDefault( "orcamentosDiaQtd", 0 ) ) );
                cardOrcamentosDiaVlr.setValor( nf.format( r.getOrDefault( "orcamentosDiaVlr", BigDecimal.ZERO ) ) );
                cardOrcamentosMesQtd.setValor( String.valueOf( r.getOrDefault( "orcamentosMesQtd", 0 ) ) );
                cardOrcamentosMesVlr.setValor( nf.format( r.getOrDefault( "orcamentosMesVlr", BigDecimal.ZERO ) ) );
                cardOsDiaQtd.setValor( String.valueOf( r.getOrDefault( "osDiaQtd", 0 ) ) );
                cardOsDiaVlr.setValor( nf.format( r.getOrDefault( "osDiaVlr", BigDecimal.ZERO ) ) );
                cardOsMesQtd.setValor( String.valueOf( r.getOrDefault( "osMesQtd", 0 ) ) );
                cardOsMesVlr.setValor( nf.format( r.getOrDefault( "osMesVlr", BigDecimal.ZERO ) ) );
                cardNfeEmitidasDia.setValor( String.valueOf( r.getOrDefault( "nfeEmitidasDia", 0 ) ) );
                cardNfeEmitidas.setValor( String.valueOf( r.getOrDefault( "nfeEmitidas", 0 ) ) );
                cardNfceVlrDia.setValor( nf.format( r.getOrDefault( "nfceVlrDia", BigDecimal.ZERO ) ) );
                cardNfceEmitidasDia.setValor( String.valueOf( r.getOrDefault( "nfceEmitidasDia", 0 ) ) );
                cardNfceEmitidas.setValor( String.valueOf( r.getOrDefault( "nfceEmitidas", 0 ) ) );
                cardImpostos.setValor( nf.format( r.getOrDefault( "impostos", BigDecimal.ZERO ) ) );
                cardComissoes.setValor( nf.format( r.getOrDefault( "comissoes", BigDecimal.ZERO ) ) );
            }
            catch (Exception e) {
                e.printStackTrace( );
            }

        }
    }
	
	// --- Cores ---
    // Verde (Bom): Recebimentos, Pedidos
    private static final Color COR_FUNDO_BOM = new Color( 220, 255, 220 ); // Verde claro
    /**
     * Each category pairs a light background with a dark value colour of the same hue, passed to
     * CardDashboard as its second and third arguments.
     */
    private static final Color COR_VALOR_BOM = new Color( 0, 128, 0 );    // Verde escuro
    // Vermelho (Ruim): Pagamentos, Impostos
    private static final Color COR_FUNDO_RUIM = new Color( 255, 220, 220 ); // Vermelho claro
    private static final Color COR_VALOR_RUIM = new Color( 178, 34, 34 );   // Vermelho escuro (FireBrick)
    // Azul (Neutro): Saldos, Vendas, O.S., Notas
    private static final Color COR_FUNDO_NEUTRO = new Color( 225, 235, 255 ); // Azul claro
    private static final Color COR_VALOR_NEUTRO = new Color( 0, 0, 139 );   // Azul escuro
    // Padrão (Info): Cadastros, Orçamentos
    private static final Color COR_FUNDO_INFO = new Color( 240, 240, 240 ); // Cinza padrão
    private static final Color COR_VALOR_INFO = Color.BLACK;
    
    // --- Variáveis da Tela ---
	private JLabelPad lbTitulo = new JLabelPad("Visão Geral da Empresa", SwingConstants.CENTER);
	
	/**
	 * The cards are created during field initialization, before the constructor body. They exist
	 * even when the constructor returns early for users without manager permission.
	 */
	private CardDashboard cardClientesCad    = new CardDashboard("Clientes Cadastrados", COR_FUNDO_INFO, COR_VALOR_INFO);
    private CardDashboard cardClientesAtivos = new CardDashboard("Clientes Ativos", COR_FUNDO_BOM, COR_VALOR_BOM);
    private CardDashboard cardUsuariosCad    = new CardDashboard("Usuários Cadastrados", COR_FUNDO_INFO, COR_VALOR_INFO);
    private CardDashboard cardUsuariosAtivos = new CardDashboard("Usuários Ativos", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO);
	
    private CardDashboard cardContasReceber      = new CardDashboard( "A Receber (Mês)", COR_FUNDO_BOM, COR_VALOR_BOM );
    private CardDashboard cardContasReceberDia   = new CardDashboard( "A Receber (Dia)", COR_FUNDO_BOM, COR_VALOR_BOM );
    private CardDashboard cardContasRecebidas    = new CardDashboard( "Recebido (Mês)", COR_FUNDO_BOM, COR_VALOR_BOM );
    private CardDashboard cardContasRecebidasDia = new CardDashboard( "Recebido (Dia)", COR_FUNDO_BOM, COR_VALOR_BOM );
    private CardDashboard cardContasPagar        = new CardDashboard( "A Pagar (Mês)", COR_FUNDO_RUIM, COR_VALOR_RUIM );
    private CardDashboard cardContasPagarDia     = new CardDashboard( "A Pagar (Dia)", COR_FUNDO_RUIM, COR_VALOR_RUIM );
    private CardDashboard cardContasPagas        = new CardDashboard( "Pago (Mês)", COR_FUNDO_RUIM, COR_VALOR_RUIM );
    private CardDashboard cardContasPagasDia     = new CardDashboard( "Pago (Dia)", COR_FUNDO_RUIM, COR_VALOR_RUIM );
    private CardDashboard cardSaldoCaixaPDV      = new CardDashboard( "Saldo Caixa PDV", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    /**
     * Declared with the financial cards and placed in the grid right after the PDV balance card,
     * so it sits in the third row beside it rather than with the other NFC-e cards.
     */
    private CardDashboard cardNfceVlrDia	     = new CardDashboard( "NFC-e (R$ Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );

    /**
     * It is the only child of pnlCardsGrandes and is not in pnlCards. That is why atualizarDados
     * sets its loading state separately.
     */
    private PainelSaldosContas painelSaldos = new PainelSaldosContas( );
    
    private CardDashboard cardVendasDiaQtd   = new CardDashboard( "Vendas (Qtd Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardVendasDiaVlr   = new CardDashboard( "Vendas (R$ Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardVendasMesQtd   = new CardDashboard( "Vendas (Qtd Mês)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardVendasMesVlr   = new CardDashboard( "Vendas (R$ Mês)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardPedidosDiaQtd  = new CardDashboard( "Pedidos (Qtd Dia)", COR_FUNDO_BOM, COR_VALOR_BOM );
    private CardDashboard cardPedidosDiaVlr  = new CardDashboard( "Pedidos (R$ Dia)", COR_FUNDO_BOM, COR_VALOR_BOM );
    private CardDashboard cardPedidosMesQtd  = new CardDashboard( "Pedidos (Qtd Mês)", COR_FUNDO_BOM, COR_VALOR_BOM );

    private CardDashboard cardPedidosMesVlr      = new CardDashboard( "Pedidos (R$ Mês)", COR_FUNDO_BOM, COR_VALOR_BOM );
    private CardDashboard cardOrcamentosDiaQtd   = new CardDashboard( "Orçamentos (Qtd Dia)", COR_FUNDO_INFO, COR_VALOR_INFO );
    private CardDashboard cardOrcamentosDiaVlr   = new CardDashboard( "Orçamentos (R$ Dia)", COR_FUNDO_INFO, COR_VALOR_INFO );
    private CardDashboard cardOrcamentosMesQtd   = new CardDashboard( "Orçamentos (Qtd Mês)", COR_FUNDO_INFO, COR_VALOR_INFO );
    private CardDashboard cardOrcamentosMesVlr   = new CardDashboard( "Orçamentos (R$ Mês)", COR_FUNDO_INFO, COR_VALOR_INFO );
    private CardDashboard cardOsDiaQtd           = new CardDashboard( "O.S. (Qtd Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardOsDiaVlr           = new CardDashboard( "O.S. (R$ Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardOsMesQtd           = new CardDashboard( "O.S. (Qtd Mês)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardOsMesVlr           = new CardDashboard( "O.S. (R$ Mês)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );

    private CardDashboard cardNfeEmitidasDia   = new CardDashboard( "NF-e Emitidas (Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardNfeEmitidas      = new CardDashboard( "NF-e Emitidas (Mês)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardNfceEmitidasDia  = new CardDashboard( "NFC-e Emitidas (Dia)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardNfceEmitidas     = new CardDashboard( "NFC-e Emitidas (Mês)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    private CardDashboard cardImpostos         = new CardDashboard( "Impostos (Mês)", COR_FUNDO_RUIM, COR_VALOR_RUIM );
    private CardDashboard cardComissoes        = new CardDashboard( "Comissões (Mês)", COR_FUNDO_NEUTRO, COR_VALOR_NEUTRO );
    
    private JButton btAtualizar = new JButton( "Atualizar", Icone.novo( "btReset.gif" ) );

    /**
     * Both panels are assigned only in montaTela, and atualizarDados and done() iterate over them.
     * montaTela must therefore run before any refresh.
     */
    private JPanelPad pnlCards;
    private JPanelPad pnlCardsGrandes;
    
    public EDashboardGerencialM01() {

        super( true );
        // Without manager permission the constructor stops here. The window gets no title, size or
        // content, the panels stay null and no refresh starts.
        if(!Aplicativo.bPermicoesGeren)
        	return;
        setTitulo( "Dashboard Gerencial" );
        // Sizes the window from the main window. For a 1024x768 main window, tam becomes 1015x759,
        // and setAtribos receives a width of 1004 and a height of 634.
        Dimension tam = Aplicativo.telaPrincipal.getSize( );
        tam.height = tam.height - 9;
        tam.width = tam.width - 9;
        setAtribos( 0, 0, tam.width - 11, tam.height - 125 );
        montaTela( );
        atualizarDados( );
    }

    private void montaTela( ) {

    	JPanelPad pnlPrincipal = new JPanelPad( new BorderLayout( 10, 10 ) );
        pnlPrincipal.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        // --- Topo (Título e Atualizar) ---
        JPanelPad pnlCabecalho = new JPanelPad( new BorderLayout( 10, 0 ) );
        // The larger bold font sets the title apart from the card labels. BorderLayout.CENTER lets
        // the title take all width not used by the button on the east.
        lbTitulo.setFont( new Font( "Arial", Font.BOLD, 20 ) );
        pnlCabecalho.add( lbTitulo, BorderLayout.CENTER );        
        pnlCabecalho.add( btAtualizar, BorderLayout.EAST );
        pnlPrincipal.add( pnlCabecalho, BorderLayout.NORTH );

        // Painel dos Cards
        pnlCards = new JPanelPad( new GridLayout( 0, 6, 10, 10 ) );
        // A single cell makes the balances panel span the full width below the card grid.
        pnlCardsGrandes = new JPanelPad( new GridLayout( 1, 1, 10, 10 ) );
        JPanelPad pnlRolagem = new JPanelPad( new BorderLayout( 10, 10 ) );
        
        // Placing pnlCards in NORTH and the big panel in NORTH of pnlBaixo keeps both at their
        // preferred heights instead of stretching to fill the viewport. The scroll pane scrolls
        // only when their combined height exceeds the window.
        pnlRolagem.add( pnlCards, BorderLayout.NORTH );
        JPanelPad pnlBaixo = new JPanelPad(new BorderLayout());
        pnlBaixo.add(pnlCardsGrandes, BorderLayout.NORTH);
        pnlRolagem.add( pnlBaixo, BorderLayout.CENTER );
        
        JScrollPane spnCards = new JScrollPane( pnlRolagem );
        spnCards.setBorder( BorderFactory.createEmptyBorder( ) );
        // Sets each arrow or wheel step to 16 pixels so the tall card area scrolls at a usable
        // speed.
        spnCards.getVerticalScrollBar( ).setUnitIncrement( 16 );
        pnlPrincipal.add( spnCards, BorderLayout.CENTER );
        
        // Adiciona os Cards
        pnlCards.add( cardClientesCad );
        // Insertion order fixes the grid positions row by row. Moving or adding a card shifts
        // every card after it.
        pnlCards.add( cardClientesAtivos );
        pnlCards.add( cardUsuariosCad );
        pnlCards.add( cardUsuariosAtivos );
        pnlCards.add( cardContasReceberDia );
        pnlCards.add( cardContasReceber );
        pnlCards.add( cardContasRecebidasDia );
        pnlCards.add( cardContasRecebidas );
        pnlCards.add( cardContasPagarDia );
        pnlCards.add( cardContasPagar );
        pnlCards.add( cardContasPagasDia );
        pnlCards.add( cardContasPagas );
        pnlCards.add( cardSaldoCaixaPDV );
        pnlCards.add( cardNfceVlrDia );
        
        pnlCards.add( cardVendasDiaQtd );
        pnlCards.add( cardVendasDiaVlr );
        pnlCards.add( cardVendasMesQtd );
        pnlCards.add( cardVendasMesVlr );
        pnlCards.add( cardPedidosDiaQtd );
        pnlCards.add( cardPedidosDiaVlr );
        pnlCards.add( cardPedidosMesQtd );
        pnlCards.add( cardPedidosMesVlr );
        pnlCards.add( cardOrcamentosDiaQtd );
        pnlCards.add( cardOrcamentosDiaVlr );
        pnlCards.add( cardOrcamentosMesQtd );
        pnlCards.add( cardOrcamentosMesVlr );
        pnlCards.add( cardOsDiaQtd );
        pnlCards.add( cardOsDiaVlr );
        pnlCards.add( cardOsMesQtd );
        pnlCards.add( cardOsMesVlr );
        pnlCards.add( cardNfeEmitidasDia );
        pnlCards.add( cardNfeEmitidas );
        pnlCards.add( cardNfceEmitidasDia );
        pnlCards.add( cardNfceEmitidas );
        pnlCards.add( cardImpostos );
        pnlCards.add( cardComissoes );

        pnlCardsGrandes.add(painelSaldos);

        // pnCliente is the client container inherited from EFilho.
        pnCliente.add( pnlPrincipal );
        
        // This frame is the listener, and actionPerformed decides what to do by comparing the
        // event source.
        btAtualizar.addActionListener( this );
        adicBotaoSair( );
    }

    /**
     * Only btSair and btAtualizar are handled, and other sources are ignored. Each Atualizar click
     * starts a new worker without cancelling earlier ones, so with overlapping refreshes the last
     * worker to finish decides what the cards show.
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
     * Must run on the event thread because it changes components. Both callers, the constructor
     * and actionPerformed, run there.
     */
    private void atualizarDados( ) {

        // Only CardDashboard children get the loading state. Each one keeps it until done()
        // restores its font.
        for (Component comp : pnlCards.getComponents( )) {
            if (comp instanceof CardDashboard) {
                ((CardDashboard) comp).setCarregando( );
            }
        }
        painelSaldos.setCarregando();
        // Creating the worker here fixes hoje and inicioDoMes for this refresh. execute() returns
        // at once and the queries run on a background thread.
        CarregadorDashboard worker = new CarregadorDashboard( );
        worker.execute( );
    }
}
