/*
 * Builds a sales dashboard window that shows note counts, values, rankings and charts, plus a
 * table of recent or problem notes. Building the screen selects the current-month period, and the
 * combo's listener then calls atualizar. atualizar disables the buttons and starts a SwingWorker
 * whose background thread runs carrega, which does every query and fills one Dados object. done()
 * then passes that object to mostra on the EDT, which formats the cards and charts, refills the
 * list combo and calls atualizarLista to reload the table. The carregando flag is the shared state
 * that keeps loads from overlapping and silences the list combo while mostra refills it. Every
 * query on VDVENDA binds company, branch, start date and end date in that order, because BASE
 * supplies the first two placeholders and DATA the last two.
 */
package erp.gestao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.Color;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.elsatia.componentes.ListaCampos;

/**
 * Painel de vendas (NF-e e NFC-e).
 *
 * Carregamento em duas fases:
 * <ol>
 *   <li><b>Coleta</b> (em segundo plano, no worker): o {@link #carrega(Connection,int,int)}
 *       faz todas as consultas e monta o resultado em {@link Dados};</li>
 *   <li><b>Exibição</b> (EDT): o {@link #mostra(Dados)} distribui o resultado
 *       entre os cartões e gráficos.</li>
 * </ol>
 *
 * Regras:
 * <ul>
 *   <li><b>Vendas</b> = notas autorizadas ('N' e 'O') de tipo de movimento
 *       venda ({@code EQTIPOMOV.TIPOMOV='VD'}) — devolução, remessa e
 *       canceladas ficam de fora;</li>
 *   <li>notas "com problema" olham a janela escolhida no spinner (1–365 dias):
 *       não autorizadas, sem retorno da SEFAZ e em contingência;</li>
 *   <li>o período afeta NF-e/NFC-e, situação, tipos de movimento, canceladas,
 *       pagamentos, vendedores, clientes, produtos e vendas por hora:
 *       hoje, mês atual, ano atual ou histórico;</li>
 *   <li>a evolução é sempre dos últimos 30 dias (é gráfico de tendência).</li>
 * </ul>
 */
public class EDashboardVendas extends EFilho {

    private static final long serialVersionUID = 1L;

    /** Setas da variação (alta e queda). */
    private static final String SETA_ALTA = String.valueOf((char) 9650);
    /**
     * Both arrows are prefixed to the percentage text built by variacao, which picks one by the
     * sign of the change.
     */
    private static final String SETA_QUEDA = String.valueOf((char) 9660);

    /**
     * Suffixes for the KPI subtitles: the day cards compare with yesterday, and the month and
     * ticket cards compare with the same span of the previous month.
     */
    private static final String CMP_DIA = "vs dia anterior";
    private static final String CMP_MES = "vs mês anterior";

    // Filtros comuns das consultas de notas de venda.
    private static final String BASE =
            " FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? "
            + "AND V.TIPOVENDA='V' AND V.CODDOCFISC IN ('55','65') ";
    /**
     * Keeps only statuses 'N' and 'O', which nomeSituacao names as authorized and contingency. It
     * also drops CODSITDOC 02–05, which SITUACAO turns into cancelled, denied or voided. COALESCE
     * lets a null CODSITDOC count as '00', so such notes pass.
     */
    private static final String VALIDA =
            " AND V.STATUSNFE IN ('N','O') "
            + "AND COALESCE(V.CODSITDOC,'00') NOT IN ('02','03','04','05') ";
    /**
     * Correlated check that the note's own movement type, looked up through its
     * CODEMPTM/CODFILIALTM keys, is 'VD'. It adds no placeholders.
     */
    private static final String E_VENDA =
            " AND EXISTS (SELECT 1 FROM EQTIPOMOV T WHERE T.CODEMP=V.CODEMPTM "
            + "AND T.CODFILIAL=V.CODFILIALTM AND T.CODTIPOMOV=V.CODTIPOMOV AND T.TIPOMOV='VD') ";
    /**
     * Adds placeholders 3 and 4 and must come after BASE to keep that numbering. BETWEEN includes
     * both ends, so a range ending today counts today's notes.
     */
    private static final String DATA = " AND V.DTEMITVENDA BETWEEN ? AND ? ";

    /**
     * The order of the WHEN branches decides ties. A note with STATUSNFE 'N' but CODSITDOC '02'
     * becomes 'C', because the cancellation test comes first. STATUSNFE 'P' becomes 'U', and any
     * unmatched combination becomes 'X'.
     */
    private static final String SITUACAO = "CASE WHEN V.STATUSNFE='C' OR V.CODSITDOC IN ('02','03') THEN 'C' "
            + "WHEN V.CODSITDOC='04' THEN 'D' "
            + "WHEN V.STATUSNFE='L' OR V.CODSITDOC='05' THEN 'L' "
            + "WHEN V.STATUSNFE='N' THEN 'N' WHEN V.STATUSNFE='O' THEN 'O' "
            + "WHEN V.STATUSNFE IN ('U','P') THEN 'U' "
            + "WHEN V.STATUSNFE IN ('A','V','E','G','T') THEN 'E' ELSE 'X' END";

    /**
     * Default 30, range 1–365, step 1. No listener is attached, so a new value only takes effect
     * on the next Atualizar, period change or automatic load.
     */
    private final JSpinner spDias = new JSpinner(new SpinnerNumberModel(30, 1, 365, 1));
    /** Período aplicado aos cartões, gráficos e rankings do período. */
    private final JComboBox<String> cbPeriodo = new JComboBox<String>(new String[] {
        "Hoje", "Mês atual", "Ano atual", "Todo o histórico"
    });
    /** Escolha da lista de notas exibida no rodapé. */
    private final JComboBox<String> cbLista = new JComboBox<String>();
    private final JButton btAtualizar = new JButton("Atualizar");
    private final JButton btImprimir = new JButton("Imprimir");
    /** Área rolável do dashboard (o alvo da impressão). */
    private JPanel corpoImp;
    /**
     * Shows "Carregando...", the completion timestamp or the error text, and its current text is
     * copied into the printed header.
     */
    private final JLabel lbAtualizado = new JLabel(" ");
    /** Linha discreta com a regra do painel (o que entra e o que fica de fora). */
    private final JLabel lbRegra = new JLabel(" ");

    /**
     * First-row cards, fed by Bloco A of carrega, compare today with yesterday and month-to-date
     * with the same day span of the previous month.
     */
    private final DashUI.Kpi kDia = new DashUI.Kpi("Notas de venda hoje", DashUI.AZUL);
    private final DashUI.Kpi kValorDia = new DashUI.Kpi("Vendas de hoje", DashUI.VERDE);
    private final DashUI.Kpi kMes = new DashUI.Kpi("Notas de venda no mês", DashUI.AZUL);
    private final DashUI.Kpi kValorMes = new DashUI.Kpi("Vendas no mês", DashUI.VERDE);
    private final DashUI.Kpi kTicket = new DashUI.Kpi("Ticket médio (mês)", DashUI.ROXO);
    /**
     * Counts the not-authorized, no-reply and contingency notes found in the spinner's day window,
     * not in the chosen period.
     */
    private final DashUI.Kpi kAtencao = new DashUI.Kpi("Notas com problema", DashUI.LARANJA);
    /** Seção 2: separação NF-e/NFC-e no período escolhido. */
    private final DashUI.Kpi kF1 = new DashUI.Kpi("NF-e", DashUI.AZUL);
    private final DashUI.Kpi kF2 = new DashUI.Kpi("NFC-e", DashUI.ROXO);
    private final DashUI.Kpi kF3 = new DashUI.Kpi("Ticket médio NF-e", DashUI.AZUL);
    private final DashUI.Kpi kF4 = new DashUI.Kpi("Ticket médio NFC-e", DashUI.ROXO);
    /** Seção 3: notas que pedem ação. */
    private final DashUI.Kpi kA1 = new DashUI.Kpi("Canceladas no período", DashUI.CINZA);
    private final DashUI.Kpi kA2 = new DashUI.Kpi("Não autorizadas pela SEFAZ", DashUI.VERMELHO);
    private final DashUI.Kpi kA3 = new DashUI.Kpi("Sem retorno da SEFAZ", DashUI.AMARELO);
    private final DashUI.Kpi kA4 = new DashUI.Kpi("Em contingência (a transmitir)", DashUI.LARANJA);
    /**
     * Each bar chart receives rows of {label, count, value} that mostra turns into
     * DashUI.Barras.Item objects.
     */
    private final DashUI.Barras bSituacao = new DashUI.Barras("Notas por situação");
    private final DashUI.Barras bTipo = new DashUI.Barras("Notas válidas por tipo de movimento");
    private final DashUI.Barras bPagto = new DashUI.Barras("Formas de pagamento (NFC-e)");
    private final DashUI.Barras bVend = new DashUI.Barras("Vendedores que mais venderam");
    private final DashUI.Barras bCli = new DashUI.Barras("Clientes que mais compraram");
    private final DashUI.Barras bProd = new DashUI.Barras("Produtos mais vendidos (valor)");
    /**
     * The number of hour columns varies; carrega decides it from the hours that actually had
     * sales.
     */
    private final DashUI.Colunas cHora = new DashUI.Colunas("Vendas por hora do dia").comoMoeda()
            .porUnidade("hora").semDestaque();
    /**
     * Always 30 columns, oldest day first, with today in the last position.
     */
    private final DashUI.Colunas cEvolucao = new DashUI.Colunas("Vendas por dia (últimos 30 dias)")
            .comoMoeda();
    /**
     * Eight fixed columns, whose order must match the rows built in atualizarLista and the width
     * array in painelLista.
     */
    private final javax.swing.table.DefaultTableModel modeloLista = new javax.swing.table.DefaultTableModel(
            new Object[]{"Nota", "Modelo", "Data", "Cliente", "Vendedor",
                    "Tipo de movimento", "Situação", "Valor"}, 0) {
        private static final long serialVersionUID = 1L;
        @Override
        public boolean isCellEditable(int r, int c) {
            // The table only displays data, so every cell is read-only.
            return false;
        }
    };
    private final javax.swing.JTable tabLista = new javax.swing.JTable(modeloLista);
    private final JLabel lbTituloLista = new JLabel(" ");
    /**
     * True while the background load runs and while mostra refills cbLista. It blocks new loads,
     * printing and the list combo listener.
     */
    private boolean carregando = false;
    /** Janela de dias do último carregamento, usada na lista de notas com problema. */
    private int diasAtual = 30;

    /**
     * When DashUI.negaSeNaoGerente returns true, the connection is not passed on to the parent
     * class.
     */
    @Override
    public void setConexao(Connection cn) {
        if (DashUI.negaSeNaoGerente(this)) {
            return;
        }
        super.setConexao(cn);
    }

    /**
     * Without Aplicativo.bPermicoesGeren the constructor returns before building anything, so no
     * screen is laid out and no load starts.
     */
    public EDashboardVendas() {
        super(true);
        if (!Aplicativo.bPermicoesGeren) {
            return;
        }
        setTitulo("Dashboard Vendas");
        Dimension size = Aplicativo.telaPrincipal.getSize();
        size.height -= 9;
        size.width -= 9;
        // The size comes from the main window minus 9 on each axis, then minus 11 wide and 125
        // high. A 1366×768 main window gives 1346×634.
        setAtribos(0, 0, size.width - 11, size.height - 125);
        montaTela();
        // Período padrão: mês atual.
        cbPeriodo.setSelectedIndex(1);
        // Selecting index 1 above already fires the period listener, which starts a load. This
        // call then normally stops at the carregando check and only starts a load if no event was
        // fired.
        atualizar();
    }

    /**
     * Lays out a fixed header above a scrolling body of fixed-height rows and keeps the body in
     * corpoImp for printing. It then wires the buttons and combos: a period change reloads
     * everything, while a list change reloads only the table.
     */
    private void montaTela() {
        javax.swing.JPanel raiz = new javax.swing.JPanel(new java.awt.BorderLayout(0, 10));
        raiz.setBackground(DashUI.FUNDO);
        raiz.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 10, 0));
        raiz.add(cabecalho(), java.awt.BorderLayout.NORTH);

        // Tudo que sai na impressão está nesta área.
        javax.swing.JPanel corpo = new javax.swing.JPanel();
        corpoImp = corpo;
        corpo.setLayout(new javax.swing.BoxLayout(corpo, javax.swing.BoxLayout.Y_AXIS));
        corpo.setBackground(DashUI.FUNDO);
        corpo.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 12, 0, 12));
        // Seção 1: radiografia de hoje e do mês.
        corpo.add(linha(6, 100, kDia, kValorDia, kMes, kValorMes, kTicket, kAtencao));
        corpo.add(espaco());
        // Seção 2: separação NF-e / NFC-e no período escolhido.
        corpo.add(titulo("NF-e e NFC-e no período"));
        corpo.add(linha(4, 118, kF1, kF2, kF3, kF4));
        corpo.add(espaco());
        // Situation, movement type and payment bars share one 250-pixel row below the NF-e/NFC-e
        // cards.
        corpo.add(linha(3, 250, bSituacao, bTipo, bPagto));
        corpo.add(espaco());
        // Seção 3: o que pede ação.
        corpo.add(titulo("Notas que pedem atenção"));
        corpo.add(linha(4, 118, kA1, kA2, kA3, kA4));
        corpo.add(espaco());
        // Seção 4: ranking de valor — quem e o quê.
        corpo.add(linha(3, 235, bVend, bCli, bProd));
        corpo.add(espaco());
        // Seção 5: evolução dos últimos 30 dias e vendas por hora.
        corpo.add(linha(2, 220, cEvolucao, cHora));
        corpo.add(espaco());
        // Seção 6: notas recentes/problemas/maiores — compacta, sem esticar a página.
        corpo.add(painelLista());

        // The whole body scrolls as one piece, moving 18 pixels per unit step.
        javax.swing.JScrollPane sp = new javax.swing.JScrollPane(corpo);
        sp.setBorder(javax.swing.BorderFactory.createEmptyBorder());
        sp.getVerticalScrollBar().setUnitIncrement(18);
        sp.getViewport().setBackground(DashUI.FUNDO);
        raiz.add(sp, java.awt.BorderLayout.CENTER);
        // The root panel goes into the client area provided by the parent class.
        pnCliente.add(raiz);

        btImprimir.setToolTipText("Imprime o dashboard em folha paisagem, colorido");
        btImprimir.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                imprimir();
            }
        });
        btAtualizar.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                atualizar();
            }
        });
        // Any period change reruns the full background load, including the change made by the
        // constructor.
        cbPeriodo.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                atualizar();
            }
        });
        cbLista.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // mostra sets carregando while calling removeAllItems and addItem, so those events
                // do not run one query per item. The count check skips the moment when the combo
                // is empty.
                if (!carregando && cbLista.getItemCount() > 0) {
                    atualizarLista();
                }
            }
        });
        adicBotaoSair();
    }

    /**
     * Header with a painted gradient. The left column stacks title, rule and timestamp; the right
     * side holds the period combo, the day spinner and the buttons.
     */
    private javax.swing.JPanel cabecalho() {
        javax.swing.JPanel p = new javax.swing.JPanel(new java.awt.BorderLayout(12, 0)) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(java.awt.Graphics g) {
                // Painting on a copy of the Graphics keeps the gradient paint from leaking into
                // the child labels, and dispose releases that copy. The gradient runs left to
                // right across the full width.
                java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
                g2.setPaint(new java.awt.GradientPaint(0, 0, new java.awt.Color(6, 78, 59),
                        getWidth(), 0, DashUI.AZUL));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        // Not opaque, because paintComponent draws the whole background itself and does not call
        // super.
        p.setOpaque(false);
        p.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 16, 10, 16));
        JLabel t = new JLabel("Dashboard de Vendas (NF-e e NFC-e)");
        t.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 22));
        t.setForeground(java.awt.Color.WHITE);
        lbAtualizado.setFont(DashUI.F_SUB);
        lbAtualizado.setForeground(new java.awt.Color(205, 240, 225));
        lbRegra.setFont(DashUI.F_SUB);
        lbRegra.setForeground(new java.awt.Color(255, 236, 170));
        lbRegra.setText("Vendas = notas autorizadas de tipo 'venda' (devolução, remessa e canceladas ficam de fora)");
        // Three equal rows: title, rule text, timestamp.
        javax.swing.JPanel esq = new javax.swing.JPanel(new java.awt.GridLayout(3, 1));
        esq.setOpaque(false);
        esq.add(t);
        esq.add(lbRegra);
        esq.add(lbAtualizado);
        p.add(esq, java.awt.BorderLayout.WEST);

        javax.swing.JPanel dir = new javax.swing.JPanel(
                new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 6));
        dir.setOpaque(false);
        dir.add(rotulo("Período:"));
        dir.add(cbPeriodo);
        dir.add(rotulo("Notas com problema dos últimos"));
        spDias.setPreferredSize(new Dimension(56, 24));
        dir.add(spDias);
        dir.add(rotulo("dias"));
        dir.add(btImprimir);
        dir.add(btAtualizar);
        p.add(dir, java.awt.BorderLayout.EAST);
        return p;
    }

    /** Imprime o dashboard pelo utilitário {@link DashImpressao}. */
    private void imprimir() {
        // While a load runs the cards still hold the previous numbers and the timestamp reads
        // "Carregando...". Printing is refused, even though the button is also disabled then.
        if (carregando) {
            Funcoes.mensagemInforma(this,
                    "Aguarde o carregamento terminar para imprimir.");
            return;
        }
        // Three header lines for the printout: last update time, the period with the problem
        // window, and the rule text.
        String[] info = {
            lbAtualizado.getText(),
            "Período: " + cbPeriodo.getSelectedItem()
                + "   |   Notas com problema dos últimos " + spDias.getValue() + " dias",
            lbRegra.getText()
        };
        DashImpressao.imprimir(this, corpoImp, "Dashboard de Vendas (NF-e e NFC-e)", info,
                new java.awt.Color(6, 78, 59), DashUI.AZUL, DashUI.FUNDO);
    }

    /** Rótulo branco do cabeçalho, para os controles sobre o fundo colorido. */
    private JLabel rotulo(String s) {
        JLabel l = new JLabel(s);
        l.setForeground(java.awt.Color.WHITE);
        l.setFont(DashUI.F_TITULO);
        return l;
    }

    /** Títulozinho da seção (sobre um conjunto de cartões). */
    private JLabel titulo(String s) {
        JLabel l = new JLabel(s);
        l.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 15));
        l.setForeground(DashUI.AZUL_ESCURO);
        l.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);
        l.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 2, 6, 0));
        return l;
    }

    /** Espaçamento vertical entre seções no painel que rola. */
    private JPanel espaco() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setPreferredSize(new Dimension(1, 12));
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
        return p;
    }

    /** Linha de widgets com altura fixa e largura que acompanha a tela. */
    private JPanel linha(int colunas, int altura, JPanel... itens) {
        // Equal-width columns with a 10-pixel gap. Passing fewer items than colunas leaves empty
        // cells on the right.
        JPanel p = new JPanel(new java.awt.GridLayout(1, colunas, 10, 0));
        p.setOpaque(false);
        for (JPanel i : itens) {
            p.add(i);
        }
        // Preferred and maximum height are both altura, so the vertical BoxLayout never stretches
        // the row. LEFT_ALIGNMENT matches every other child, so the rows don't shift sideways.
        p.setPreferredSize(new Dimension(100, altura));
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, altura));
        p.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);
        return p;
    }

    /** Painel com título + lista (recentes / problemas / maiores vendas / canceladas). */
    private JPanel painelLista() {
        // A card with the list title and cbLista on top and the scrolling table below, at a fixed
        // total height.
        JPanel p = new DashUI.Cartao(new java.awt.BorderLayout(0, 6), DashUI.AZUL);
        JPanel topo = new JPanel(new java.awt.BorderLayout(10, 0));
        topo.setOpaque(false);
        lbTituloLista.setFont(new java.awt.Font("Segoe UI", java.awt.Font.BOLD, 14));
        lbTituloLista.setForeground(DashUI.AZUL_ESCURO);
        topo.add(lbTituloLista, java.awt.BorderLayout.WEST);
        topo.add(cbLista, java.awt.BorderLayout.EAST);
        p.add(topo, java.awt.BorderLayout.NORTH);

        tabLista.setRowHeight(22);
        tabLista.setFont(new java.awt.Font("Segoe UI", java.awt.Font.PLAIN, 12));
        tabLista.getTableHeader().setFont(DashUI.F_TITULO);
        tabLista.setShowGrid(false);
        tabLista.setIntercellSpacing(new Dimension(0, 1));
        // Exactly one width per model column; a longer array would make getColumn fail on a
        // nonexistent index.
        int[] larg = {70, 60, 120, 280, 150, 190, 130, 110};
        for (int i = 0; i < larg.length; i++) {
            tabLista.getColumnModel().getColumn(i).setPreferredWidth(larg[i]);
        }
        javax.swing.table.DefaultTableCellRenderer dir =
                new javax.swing.table.DefaultTableCellRenderer();
        dir.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // Column 7 is Valor, which already arrives as a formatted currency string, so only its
        // alignment is changed here.
        tabLista.getColumnModel().getColumn(7).setCellRenderer(dir);

        javax.swing.JScrollPane sp = new javax.swing.JScrollPane(tabLista);
        sp.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(225, 229, 238)));
        // Altura fixa: o painel de listas não cresce nem rouba espaço dos gráficos.
        sp.setPreferredSize(new Dimension(100, 270));
        p.add(sp, java.awt.BorderLayout.CENTER);
        // Preferred and maximum heights of 330 keep the list card from growing inside the
        // BoxLayout.
        p.setPreferredSize(new Dimension(100, 330));
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 330));
        p.setAlignmentX(javax.swing.JComponent.LEFT_ALIGNMENT);
        return p;
    }

    // ----------------------------------------------------------------
    // Resultado do carregamento: montado em segundo plano e exibido na EDT.
    // ----------------------------------------------------------------
    private static class Dados {

        /**
         * Filled by carrega on the worker thread and read only by mostra on the EDT, with
         * SwingWorker.get as the handoff. The *Ant fields hold the comparison baselines:
         * yesterday, and the previous month up to the same day of the month.
         */
        int notaDia, notaDiaAnt, notaMes, notaMesAnt, qtdNfe, qtdNfce;
        BigDecimal valDia = BigDecimal.ZERO, valDiaAnt = BigDecimal.ZERO;
        BigDecimal valMes = BigDecimal.ZERO, valMesAnt = BigDecimal.ZERO;
        BigDecimal valNfe = BigDecimal.ZERO, valNfce = BigDecimal.ZERO;
        /**
         * canc comes from the chosen period, while the other three counts and their values come
         * from the spinner's day window.
         */
        int canc, naoAut, semRetorno, conting;
        BigDecimal valNaoAut = BigDecimal.ZERO, valSemRetorno = BigDecimal.ZERO;
        BigDecimal valConting = BigDecimal.ZERO;
        List<Object[]> porSituacao = new ArrayList<Object[]>();
        List<Object[]> porTipo = new ArrayList<Object[]>();
        /**
         * pagamentos holds up to six NFC-e payment methods by value. Its count is distinct sales
         * per method, so a sale paid two ways counts once under each.
         */
        List<Object[]> pagamentos = new ArrayList<Object[]>();
        List<Object[]> vendedores = new ArrayList<Object[]>();
        List<Object[]> clientes = new ArrayList<Object[]>();
        List<Object[]> produtos = new ArrayList<Object[]>();
        /**
         * Index 29 is today and index 0 is 29 days ago; days without sales stay 0.
         */
        double[] evolucao = new double[30];
        String[] diasEvolucao = new String[30];
        /**
         * Start empty; carrega sizes them to the chosen hour range, which always has at least 8
         * columns.
         */
        double[] porHora = new double[0];
        String[] rotHora = new String[0];
        int dias;
        String periodo;
    }

    // ----------------------------------------------------------------
    // Coleta dos números (em segundo plano)
    // ----------------------------------------------------------------
    private void atualizar() {
        // A second click or period change during a load is ignored rather than queued.
        if (carregando) {
            return;
        }
        carregando = true;
        btAtualizar.setEnabled(false);
        btImprimir.setEnabled(false);
        lbAtualizado.setText("Carregando...");
        // The spinner and combo are read here on the EDT, and the final copies are what the worker
        // thread uses.
        final int dias = ((Integer) spDias.getValue()).intValue();
        final int per = cbPeriodo.getSelectedIndex();
        new javax.swing.SwingWorker<Dados, Void>() {
            @Override
            protected Dados doInBackground() throws Exception {
                return carrega(Aplicativo.con, dias, per);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from carrega wrapped in an ExecutionException,
                    // which is why the error text prefers the cause's message.
                    mostra(get());
                    lbAtualizado.setText("Atualizado em "
                            + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
                } catch (Exception err) {
                    err.printStackTrace();
                    lbAtualizado.setText("Erro ao carregar: "
                            + (err.getCause() != null ? err.getCause().getMessage() : err.getMessage()));
                }
                // Runs after both success and failure, so the screen can always be refreshed
                // again.
                carregando = false;
                btAtualizar.setEnabled(true);
                btImprimir.setEnabled(true);
            }
        }.execute();
    }

    /** Amarra uma lista de parâmetros ao PreparedStatement, na ordem. */
    private static void param(PreparedStatement ps, Object[] p) throws SQLException {
        for (int i = 0; i < p.length; i++) {
            // JDBC placeholders start at 1, so p[0] binds the first '?'; the array order must
            // follow the placeholder order.
            ps.setObject(i + 1, p[i]);
        }
    }

    /** Agrupamento genérico: {rótulo, quantidade, valor} — ordem fica no SQL. */
    private static List<Object[]> grupo(Connection con, String sql, Object... p)
            throws SQLException {
        // Reads three columns per row: a null label becomes "" and a null sum becomes zero. Rows
        // keep the order the SQL returns.
        List<Object[]> l = new ArrayList<Object[]>();
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            param(ps, p);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                l.add(new Object[]{rs.getString(1) == null ? "" : rs.getString(1).trim(),
                    Integer.valueOf(rs.getInt(2)), bd(rs.getBigDecimal(3))});
            }
            rs.close();
            return l;
        } finally {
            ps.close();
        }
    }

    /** Acumula quantidade e valor nos totais de um cliente ou vendedor. */
    private static void acumula(Map<Integer, Object[]> m, Integer chave, int qtd, BigDecimal valor) {
        // The first sight of a key creates {key, 0, 0}, and each call adds to it. Rows (5, 2, 100)
        // and (5, 1, 50) end as {5, 3, 150}. The key is kept in slot 0 so melhores can look up the
        // name later.
        Object[] o = m.get(chave);
        if (o == null) {
            o = new Object[]{chave, Integer.valueOf(0), BigDecimal.ZERO};
            m.put(chave, o);
        }
        o[1] = Integer.valueOf(((Integer) o[1]).intValue() + qtd);
        o[2] = ((BigDecimal) o[2]).add(valor);
    }

    /** Traz os 4 maiores do mapa, na ordem do valor, e resolve o nome no cadastro. */
    private static List<Object[]> melhores(Connection con, Map<Integer, Object[]> m,
            String sqlNome, String tabela, String semNome, int emp) throws SQLException {
        // Sorts the accumulated rows by value, highest first, then resolves names only for the top
        // four, one query each. An empty map gives an empty list.
        List<Object[]> l = new ArrayList<Object[]>(m.values());
        java.util.Collections.sort(l, new java.util.Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                // The comparator reverses the arguments to get descending order. Collections.sort
                // is stable, so ties keep the map's iteration order.
                return ((BigDecimal) b[2]).compareTo((BigDecimal) a[2]);
            }
        });
        List<Object[]> r = new ArrayList<Object[]>();
        for (int i = 0; i < l.size() && i < 4; i++) {
            PreparedStatement ps = con.prepareStatement(sqlNome);
            ps.setInt(1, emp);
            ps.setInt(2, ListaCampos.getMasterFilial(tabela));
            ps.setInt(3, ((Integer) l.get(i)[0]).intValue());
            ResultSet rs = ps.executeQuery();
            // A missing row or a null name falls back to semNome. Code 0, which getInt returns for
            // a null code, is looked up the same way.
            String nome = rs.next() && rs.getString(1) != null ? rs.getString(1).trim() : semNome;
            rs.close();
            ps.close();
            r.add(new Object[]{nome, l.get(i)[1], l.get(i)[2]});
        }
        return r;
    }

    private static BigDecimal bd(BigDecimal v) {
        // SUM over no rows or over only null values returns null, which this turns into zero so
        // the additions elsewhere never meet null.
        return v == null ? BigDecimal.ZERO : v;
    }

    private static java.sql.Date d(LocalDate l) {
        return java.sql.Date.valueOf(l);
    }

    /** Data inicial da janela "período" escolhida no combo. */
    private static LocalDate inicioPeriodo(int per, LocalDate hoje) {
        // Index 0 is today only, 1 is day 1 of the current month, 2 is day 1 of the current year,
        // and any other index is a fixed early date, so that BETWEEN covers the whole history.
        return per == 0 ? hoje
                : per == 1 ? hoje.withDayOfMonth(1)
                : per == 2 ? hoje.withDayOfYear(1) : LocalDate.of(1900, 1, 1);
    }

    /**
     * Runs several queries in a fixed order and collects everything into a new Dados; it never
     * touches Swing components. It commits at the end when auto-commit is off, which ends the read
     * transaction.
     */
    Dados carrega(Connection con, int dias, int per) throws SQLException {
        Dados r = new Dados();
        r.dias = dias;
        int emp = Aplicativo.iCodEmp;
        // The branch code comes from ListaCampos for table VDVENDA, and the name lookups later ask
        // for the branch of their own tables.
        int fil = ListaCampos.getMasterFilial("VDVENDA");
        LocalDate hoje = LocalDate.now();
        LocalDate iniMes = hoje.withDayOfMonth(1);
        LocalDate iniMesAnt = iniMes.minusMonths(1);
        // Ends the previous-month span on the same day of the month, clamped to that month's
        // length. On day 10 it covers days 1–10. On day 31, with a 30-day previous month, min(31,
        // 30) − 1 = 29 days after day 1 gives day 30.
        LocalDate fimMesAnt = iniMesAnt.plusDays(Math.min(hoje.getDayOfMonth(),
                iniMesAnt.lengthOfMonth()) - 1);
        LocalDate iniPer = inicioPeriodo(per, hoje);
        // BETWEEN is inclusive, so a window of 30 days covers 31 calendar days counting today.
        LocalDate iniProblema = hoje.minusDays(dias);
        // Must stay in the same order as the cbPeriodo items, because per indexes this array
        // directly.
        r.periodo = new String[]{"hoje", "mês atual", "ano atual", "todo o histórico"}[per];

        // --- Bloco A: totais do dia, do mês e evolução dos últimos 30 dias ---
        String vendas = BASE + VALIDA + E_VENDA + DATA;
        // Takes the earlier of the previous month's start and 29 days ago, so one query covers
        // yesterday, both month spans and the 30-day trend. On day 1 after a 28-day month the
        // month start is only 28 days back, so 29 days back is used instead.
        LocalDate iniDias = iniMesAnt.isBefore(hoje.minusDays(29)) ? iniMesAnt
                : hoje.minusDays(29);
        PreparedStatement ps = con.prepareStatement(
                "SELECT V.DTEMITVENDA, COUNT(*), SUM(V.VLRLIQVENDA) " + vendas
                + " GROUP BY V.DTEMITVENDA");
        ps.setInt(1, emp);
        ps.setInt(2, fil);
        ps.setDate(3, d(iniDias));
        ps.setDate(4, d(hoje));
        ResultSet rs = ps.executeQuery();
        // One row per emission date, which can feed several buckets at once. Yesterday, for
        // example, also counts in the current month when it falls in it.
        while (rs.next()) {
            LocalDate dia = rs.getDate(1).toLocalDate();
            int q = rs.getInt(2);
            BigDecimal v = bd(rs.getBigDecimal(3));
            if (dia.equals(hoje)) { r.notaDia += q; r.valDia = r.valDia.add(v); }
            if (dia.equals(hoje.minusDays(1))) { r.notaDiaAnt += q; r.valDiaAnt = r.valDiaAnt.add(v); }
            if (!dia.isBefore(iniMes) && !dia.isAfter(hoje)) { r.notaMes += q; r.valMes = r.valMes.add(v); }
            if (!dia.isBefore(iniMesAnt) && !dia.isAfter(fimMesAnt)) { r.notaMesAnt += q; r.valMesAnt = r.valMesAnt.add(v); }
            // atras is 0 for today and 29 for the oldest trend day, and index 29 − atras puts
            // today last. Rows for older dates, kept only for the previous-month totals, are
            // skipped.
            long atras = java.time.temporal.ChronoUnit.DAYS.between(dia, hoje);
            if (atras >= 0 && atras < 30) {
                // A plain assignment is enough because the query groups by date, so each day
                // arrives once.
                r.evolucao[(int) (29 - atras)] = v.doubleValue();
            }
        }
        rs.close();
        ps.close();

        // --- Bloco B: situação, tipo de movimento e NF-e/NFC-e no período escolhido;
        //     notas com problema na janela de dias ---
        ps = con.prepareStatement("SELECT X.S, X.DOC, X.COD, X.TM, COUNT(*), SUM(X.V) FROM (SELECT "
                + SITUACAO + " S, V.CODDOCFISC DOC, V.CODTIPOMOV COD, "
                + "(SELECT T.TIPOMOV FROM EQTIPOMOV T WHERE T.CODEMP=V.CODEMPTM AND "
                + "T.CODFILIAL=V.CODFILIALTM AND T.CODTIPOMOV=V.CODTIPOMOV) TM, "
                + "V.VLRLIQVENDA V " + BASE + DATA + ") X GROUP BY X.S, X.DOC, X.COD, X.TM");
        // Unlike the sales queries, this one has no VALIDA or E_VENDA, so every situation in the
        // period is counted. The movement type comes back in column TM and is filtered in Java.
        ps.setInt(1, emp);
        ps.setInt(2, fil);
        ps.setDate(3, d(iniPer));
        ps.setDate(4, d(hoje));
        rs = ps.executeQuery();
        // The situation map is keyed by SITUACAO's letter and the type map by movement code. Both
        // accumulate across rows that differ only in model or type.
        Map<String, Object[]> sit = new TreeMap<String, Object[]>();
        Map<Integer, Object[]> tipos = new HashMap<Integer, Object[]>();
        while (rs.next()) {
            String s = rs.getString(1);
            // Anything other than "55" after trimming is counted as NFC-e, because BASE only lets
            // models 55 and 65 through.
            String doc = rs.getString(2).trim();
            int codTipo = rs.getInt(3);
            boolean venda = "VD".equals(rs.getString(4));
            int q = rs.getInt(5);
            BigDecimal v = bd(rs.getBigDecimal(6));
            Object[] o = sit.get(s);
            if (o == null) {
                o = new Object[]{s, Integer.valueOf(0), BigDecimal.ZERO};
                sit.put(s, o);
            }
            o[1] = Integer.valueOf(((Integer) o[1]).intValue() + q);
            o[2] = ((BigDecimal) o[2]).add(v);
            // Only rows whose situation is 'C' count as cancelled, within the chosen period.
            if ("C".equals(s)) {
                r.canc += q;
            }
            // Tipos e valores de NF-e/NFC-e contam só as notas autorizadas.
            if ("N".equals(s) || "O".equals(s)) {
                Object[] tp = tipos.get(codTipo);
                if (tp == null) {
                    tp = new Object[]{codTipo, Integer.valueOf(0), BigDecimal.ZERO};
                    tipos.put(codTipo, tp);
                }
                tp[1] = Integer.valueOf(((Integer) tp[1]).intValue() + q);
                tp[2] = ((BigDecimal) tp[2]).add(v);
                // The type chart includes every movement type of authorized notes, but the
                // NF-e/NFC-e totals add only those whose movement type is 'VD'.
                if (venda) {
                    if ("55".equals(doc)) { r.qtdNfe += q; r.valNfe = r.valNfe.add(v); }
                    else { r.qtdNfce += q; r.valNfce = r.valNfce.add(v); }
                }
            }
        }
        rs.close();
        ps.close();
        // Sorted by count, highest first. The TreeMap starts the list in letter order, which the
        // stable sort keeps for ties.
        r.porSituacao = new ArrayList<Object[]>(sit.values());
        java.util.Collections.sort(r.porSituacao, new java.util.Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return ((Integer) b[1]).compareTo((Integer) a[1]);
            }
        });
        // Movement types are ranked by value; only the top six get a description query and enter
        // porTipo.
        List<Object[]> lt = new ArrayList<Object[]>(tipos.values());
        java.util.Collections.sort(lt, new java.util.Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return ((BigDecimal) b[2]).compareTo((BigDecimal) a[2]);
            }
        });
        for (int i = 0; i < lt.size() && i < 6; i++) {
            ps = con.prepareStatement("SELECT DESCTIPOMOV FROM EQTIPOMOV WHERE CODEMP=? "
                    + "AND CODFILIAL=? AND CODTIPOMOV=?");
            ps.setInt(1, emp);
            // Descriptions use the EQTIPOMOV branch from ListaCampos, which can differ from the
            // VDVENDA branch fil.
            ps.setInt(2, ListaCampos.getMasterFilial("EQTIPOMOV"));
            ps.setInt(3, ((Integer) lt.get(i)[0]).intValue());
            rs = ps.executeQuery();
            // A missing or null description shows as "(tipo N)", where N is the movement code.
            String desc = rs.next() && rs.getString(1) != null ? rs.getString(1).trim()
                    : "(tipo " + lt.get(i)[0] + ")";
            rs.close();
            ps.close();
            r.porTipo.add(new Object[]{desc, lt.get(i)[1], lt.get(i)[2]});
        }
        // Problem notes in the spinner window: through SITUACAO, STATUSNFE U or P becomes 'U',
        // A/V/E/G/T becomes 'E', and O stays 'O'. The CODSITDOC exclusion keeps cancelled, denied
        // and voided notes out.
        ps = con.prepareStatement("SELECT X.S, COUNT(*), SUM(X.V) FROM (SELECT "
                + SITUACAO + " S, V.VLRLIQVENDA V " + BASE + DATA
                + " AND V.STATUSNFE IN ('U','P','A','V','E','G','T','O') "
                + "AND COALESCE(V.CODSITDOC,'00') NOT IN ('02','03','04','05')) X GROUP BY X.S");
        ps.setInt(1, emp);
        ps.setInt(2, fil);
        ps.setDate(3, d(iniProblema));
        ps.setDate(4, d(hoje));
        rs = ps.executeQuery();
        while (rs.next()) {
            String s = rs.getString(1);
            int q = rs.getInt(2);
            BigDecimal v = bd(rs.getBigDecimal(3));
            // Each letter arrives at most once because of GROUP BY X.S, so assignment is enough.
            // Any other letter is ignored.
            if ("U".equals(s)) { r.naoAut = q; r.valNaoAut = v; }
            else if ("E".equals(s)) { r.semRetorno = q; r.valSemRetorno = v; }
            else if ("O".equals(s)) { r.conting = q; r.valConting = v; }
        }
        rs.close();
        ps.close();

        // --- Bloco C: pagamentos da NFC-e no período ---
        r.pagamentos = grupo(con, "SELECT FIRST 6 F.DESCFORMAPAG, COUNT(DISTINCT M.CODVENDA), "
                + "SUM(M.VLRACUM) FROM PVMEIOSPAG M, VDVENDA V, FNFORMAPAG F WHERE "
                + "V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V' AND V.CODDOCFISC='65' "
                + VALIDA + E_VENDA + "AND V.DTEMITVENDA BETWEEN ? AND ? "
                + "AND M.CODEMP=V.CODEMP AND M.CODFILIAL=V.CODFILIAL AND "
                + "M.TIPOVENDA=V.TIPOVENDA AND M.CODVENDA=V.CODVENDA AND "
                + "COALESCE(M.CANCMEIOPAG,'N')<>'S' AND F.CODEMP=M.CODEMPFP AND "
                + "F.CODFILIAL=M.CODFILIALFP AND F.CODFORMAPAG=M.CODFORMAPAG "
                + "GROUP BY F.DESCFORMAPAG ORDER BY 3 DESC", emp, fil, d(iniPer), d(hoje));

        // --- Bloco D: ranking e vendas por hora (valor, no período) ---
        double[] hora = new double[24];
        // Vendors and clients are accumulated separately from the same rows, keyed by their codes.
        Map<Integer, Object[]> mVend = new HashMap<Integer, Object[]>();
        Map<Integer, Object[]> mCli = new HashMap<Integer, Object[]>();
        // Valid sales in the period grouped by vendor, client and emission hour, so a vendor with
        // sales at several hours spans several rows.
        ps = con.prepareStatement("SELECT X.CV, X.CC, X.H, COUNT(*), SUM(X.V) FROM "
                + "(SELECT V.CODVEND CV, V.CODCLI CC, EXTRACT(HOUR FROM V.HREMITVENDA) H, "
                + "V.VLRLIQVENDA V " + vendas + ") X GROUP BY X.CV, X.CC, X.H");
        ps.setInt(1, emp);
        ps.setInt(2, fil);
        ps.setDate(3, d(iniPer));
        ps.setDate(4, d(hoje));
        rs = ps.executeQuery();
        // Both start outside 0–23, so the first valid hour sets them.
        int hMin = 24;
        int hMax = -1;
        while (rs.next()) {
            // getInt returns 0 for a null code, so notes without a vendor or client gather under
            // key 0.
            Integer cv = rs.getInt(1);
            Integer cc = rs.getInt(2);
            int h = rs.getInt(3);
            // wasNull must be called right after getInt(3), before any other read, to tell a null
            // hour apart from hour 0.
            boolean semHora = rs.wasNull();
            int q = rs.getInt(4);
            BigDecimal v = bd(rs.getBigDecimal(5));
            acumula(mVend, cv, q, v);
            // Código 1 é o consumidor padrão — não entra no ranking de clientes.
            if (cc.intValue() != 1) {
                acumula(mCli, cc, q, v);
            }
            // Notas sem hora de emissão ficam fora do gráfico por hora.
            if (!semHora && h >= 0 && h < 24) {
                hora[h] += v.doubleValue();
                hMin = Math.min(hMin, h);
                hMax = Math.max(hMax, h);
            }
        }
        rs.close();
        ps.close();
        // Vendor and client names are looked up with the VDVENDEDOR and VDCLIENTE branches, and
        // their placeholders are company, branch and code.
        r.vendedores = melhores(con, mVend, "SELECT NOMEVEND FROM VDVENDEDOR WHERE CODEMP=? "
                + "AND CODFILIAL=? AND CODVEND=?", "VDVENDEDOR", "(sem vendedor)", emp);
        r.clientes = melhores(con, mCli, "SELECT RAZCLI FROM VDCLIENTE WHERE CODEMP=? "
                + "AND CODFILIAL=? AND CODCLI=?", "VDCLIENTE", "(sem cliente)", emp);
        // The top four products by net item value in the period, counting only valid sale notes
        // and skipping items with CANCITVENDA 'S'. The LEFT JOIN keeps products with no registry
        // row, shown as '(produto)'.
        ps = con.prepareStatement("SELECT FIRST 4 COALESCE(PR.DESCPROD, '(produto)'), "
                + "T.QTD, T.VLR FROM (SELECT I.CODEMPPD, I.CODFILIALPD, I.CODPROD, "
                + "SUM(I.QTDITVENDA) QTD, SUM(I.VLRLIQITVENDA) VLR FROM VDITVENDA I, "
                + "VDVENDA V WHERE V.CODEMP=I.CODEMP AND V.CODFILIAL=I.CODFILIAL AND "
                + "V.TIPOVENDA=I.TIPOVENDA AND V.CODVENDA=I.CODVENDA AND V.CODEMP=? AND "
                + "V.CODFILIAL=? AND V.TIPOVENDA='V' AND V.CODDOCFISC IN ('55','65') "
                + VALIDA + E_VENDA + "AND V.DTEMITVENDA BETWEEN ? AND ? "
                + "AND COALESCE(I.CANCITVENDA,'N')<>'S' "
                + "GROUP BY 1,2,3) T LEFT JOIN EQPRODUTO PR ON PR.CODEMP=T.CODEMPPD AND "
                + "PR.CODFILIAL=T.CODFILIALPD AND PR.CODPROD=T.CODPROD ORDER BY T.VLR DESC");
        ps.setInt(1, emp);
        ps.setInt(2, fil);
        ps.setDate(3, d(iniPer));
        ps.setDate(4, d(hoje));
        rs = ps.executeQuery();
        while (rs.next()) {
            // Quantity and value both stay BigDecimal, and mostra rounds the quantity to whole
            // units.
            r.produtos.add(new Object[]{rs.getString(1).trim(), bd(rs.getBigDecimal(2)),
                bd(rs.getBigDecimal(3))});
        }
        rs.close();
        ps.close();

        // --- Gráfico de horas: faixa que contém as vendas, mínimo de 8 colunas ---
        if (hMax < 0) {
            // With no hour data at all, the chart shows the 07h–18h range.
            hMin = 7;
            hMax = 18;
        }
        // Widens the range one hour down and then one up until it spans 8 columns, stopping at 0
        // and 23. With only hour 10 it ends at 06h–13h; with only hour 22 it ends at 16h–23h. The
        // 24-hour day is wider than 8, so the loop always ends.
        while (hMax - hMin + 1 < 8) {
            if (hMin > 0) {
                hMin--;
            }
            if (hMax - hMin + 1 < 8 && hMax < 23) {
                hMax++;
            }
        }
        r.porHora = new double[hMax - hMin + 1];
        r.rotHora = new String[hMax - hMin + 1];
        // Labels are zero-padded below 10, so hour 7 reads "07h".
        for (int h = hMin; h <= hMax; h++) {
            r.porHora[h - hMin] = hora[h];
            r.rotHora[h - hMin] = (h < 10 ? "0" : "") + h + "h";
        }
        SimpleDateFormat dm = new SimpleDateFormat("dd/MM");
        for (int i = 0; i < 30; i++) {
            // Label i is the date 29 − i days before today, which keeps each label on the same
            // index as evolucao.
            r.diasEvolucao[i] = dm.format(d(hoje.minusDays(29 - i)));
        }
        if (!con.getAutoCommit()) {
            con.commit();
        }
        return r;
    }

    // ----------------------------------------------------------------
    // Exibição
    // ----------------------------------------------------------------
    /** Nome legível da situação da nota. */
    private static String nomeSituacao(String s) {
        // Translates SITUACAO's letters; anything unmatched, including 'X', gets the last label.
        if ("N".equals(s)) return "Autorizada";
        if ("O".equals(s)) return "Em contingência";
        if ("C".equals(s)) return "Cancelada";
        if ("D".equals(s)) return "Denegada";
        if ("L".equals(s)) return "Inutilizada";
        if ("U".equals(s)) return "Não autorizada";
        if ("E".equals(s)) return "Sem retorno da SEFAZ";
        return "Em digitação (sem nota)";
    }

    private static Color corSituacao(String s) {
        if ("N".equals(s)) return DashUI.VERDE;
        if ("O".equals(s)) return DashUI.LARANJA;
        if ("U".equals(s)) return DashUI.VERMELHO;
        if ("E".equals(s)) return DashUI.AMARELO;
        if ("D".equals(s)) return DashUI.ROXO;
        return DashUI.CINZA;
    }

    private static String notas(int n) {
        return DashUI.INTEIRO.format(n) + (n == 1 ? " nota" : " notas");
    }

    /** Parte/total em % com uma casa, "0%" sem total. */
    private static String pct(BigDecimal parte, BigDecimal total) {
        // With no total it returns "0%" instead of dividing by zero. 25 of 200 gives 2500 / 200 =
        // 12.5, shown as "12,5%" with a comma.
        return total.signum() == 0 ? "0%"
                : parte.multiply(new BigDecimal(100))
                        .divide(total, 1, RoundingMode.HALF_UP).toString().replace('.', ',') + "%";
    }

    private static String variacao(double atual, double ant, String cmp) {
        if (ant == 0) {
            return atual == 0 ? cmp : "novo, " + cmp;
        }
        // Dividing by the absolute value of the baseline keeps the arrow following the direction
        // of the change even with a negative baseline. 120 against 100 gives +20.0 and shows the
        // up arrow with "20,0% vs dia anterior".
        double v = (atual - ant) / Math.abs(ant) * 100;
        // A zero baseline never reaches this point; it returns just the comparison text, with
        // "novo, " first when the current value is not zero.
        return (v > 0 ? SETA_ALTA + " " : (v < 0 ? SETA_QUEDA + " " : "= "))
                + new BigDecimal(Math.abs(v)).setScale(1, RoundingMode.HALF_UP)
                        .toString().replace('.', ',') + "% " + cmp;
    }

    private static Color corVar(double atual, double ant) {
        if (atual == ant) return DashUI.CINZA;
        return atual > ant ? DashUI.VERDE : DashUI.VERMELHO;
    }

    private static BigDecimal media(BigDecimal valor, int qtd) {
        // Rounded half-up to 2 places, so 1000 over 3 notes gives 333.33. Zero notes give zero.
        return qtd > 0 ? valor.divide(new BigDecimal(qtd), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
    }

    /** Distribui o resultado entre KPIs e gráficos e recarrega a lista. */
    private void mostra(Dados r) {
        // Must run on the EDT. Keeping the loaded window in diasAtual makes the list title and
        // problem list match the cards, even if the spinner changed after the load.
        diasAtual = r.dias;
        // --- Seção 1 ---
        BigDecimal tk = media(r.valMes, r.notaMes);
        // The ticket is the average value per note this month, compared with the same day span of
        // the previous month.
        BigDecimal tkAnt = media(r.valMesAnt, r.notaMesAnt);
        kDia.set(DashUI.INTEIRO.format(r.notaDia), variacao(r.notaDia, r.notaDiaAnt, CMP_DIA),
                corVar(r.notaDia, r.notaDiaAnt));
        kValorDia.set(DashUI.MOEDA.format(r.valDia),
                variacao(r.valDia.doubleValue(), r.valDiaAnt.doubleValue(), CMP_DIA),
                corVar(r.valDia.doubleValue(), r.valDiaAnt.doubleValue()));
        kMes.set(DashUI.INTEIRO.format(r.notaMes), variacao(r.notaMes, r.notaMesAnt, CMP_MES),
                corVar(r.notaMes, r.notaMesAnt));
        kValorMes.set(DashUI.MOEDA.format(r.valMes),
                variacao(r.valMes.doubleValue(), r.valMesAnt.doubleValue(), CMP_MES),
                corVar(r.valMes.doubleValue(), r.valMesAnt.doubleValue()));
        kTicket.set(DashUI.MOEDA.format(tk),
                variacao(tk.doubleValue(), tkAnt.doubleValue(), CMP_MES),
                corVar(tk.doubleValue(), tkAnt.doubleValue()));
        int problemas = r.naoAut + r.semRetorno + r.conting;
        // The accent and subtitle both turn green only when all three problem counts are zero.
        kAtencao.setAcento(problemas == 0 ? DashUI.VERDE : DashUI.LARANJA);
        kAtencao.set(DashUI.INTEIRO.format(problemas),
                problemas == 0 ? "nenhuma nota parada (" + r.dias + " dias)"
                        : "veja a lista de problemas abaixo",
                problemas == 0 ? DashUI.VERDE : DashUI.LARANJA);

        // --- Seção 2 ---
        BigDecimal total = r.valNfe.add(r.valNfce);
        kF1.setTitulo("NF-e (" + r.periodo + ")");
        kF1.set(DashUI.INTEIRO.format(r.qtdNfe),
                DashUI.MOEDA.format(r.valNfe) + "  |  " + pct(r.valNfe, total) + " do valor",
                DashUI.AZUL);
        kF2.setTitulo("NFC-e (" + r.periodo + ")");
        kF2.set(DashUI.INTEIRO.format(r.qtdNfce),
                DashUI.MOEDA.format(r.valNfce) + "  |  " + pct(r.valNfce, total) + " do valor",
                DashUI.ROXO);
        kF3.set(DashUI.MOEDA.format(media(r.valNfe, r.qtdNfe)), "valor médio por NF-e", DashUI.CINZA);
        kF4.set(DashUI.MOEDA.format(media(r.valNfce, r.qtdNfce)), "valor médio por NFC-e", DashUI.CINZA);

        // --- Seção 3 ---
        kA1.setTitulo("Canceladas (" + r.periodo + ")");
        kA1.setAcento(r.canc == 0 ? DashUI.VERDE : DashUI.CINZA);
        // Emitted notes are all situations except 'X' in the period. 3 cancelled out of 60 shows
        // "5,0% das notas emitidas no período"; with none emitted the subtitle is blank.
        int emitidas = 0;
        for (Object[] o : r.porSituacao) {
            if (!"X".equals(o[0])) {
                emitidas += ((Integer) o[1]).intValue();
            }
        }
        kA1.set(DashUI.INTEIRO.format(r.canc),
                emitidas > 0 ? pct(new BigDecimal(r.canc), new BigDecimal(emitidas))
                        + " das notas emitidas no período" : " ",
                r.canc == 0 ? DashUI.VERDE : DashUI.CINZA);
        kA2.setTitulo("Não autorizadas pela SEFAZ (" + r.dias + " dias)");
        kA2.setAcento(r.naoAut == 0 ? DashUI.VERDE : DashUI.VERMELHO);
        kA2.set(DashUI.INTEIRO.format(r.naoAut),
                DashUI.MOEDA.format(r.valNaoAut) + (r.naoAut > 0 ? " a corrigir ou reenviar" : ""),
                r.naoAut == 0 ? DashUI.VERDE : DashUI.VERMELHO);
        kA3.setTitulo("Sem retorno da SEFAZ (" + r.dias + " dias)");
        kA3.setAcento(r.semRetorno == 0 ? DashUI.VERDE : DashUI.AMARELO);
        kA3.set(DashUI.INTEIRO.format(r.semRetorno),
                DashUI.MOEDA.format(r.valSemRetorno) + (r.semRetorno > 0 ? " sem autorização" : ""),
                r.semRetorno == 0 ? DashUI.VERDE : DashUI.AMARELO);
        kA4.setTitulo("Em contingência, a transmitir (" + r.dias + " dias)");
        kA4.setAcento(r.conting == 0 ? DashUI.VERDE : DashUI.LARANJA);
        kA4.set(DashUI.INTEIRO.format(r.conting), DashUI.MOEDA.format(r.valConting),
                r.conting == 0 ? DashUI.VERDE : DashUI.LARANJA);

        // --- Barras ---
        List<DashUI.Barras.Item> itens = new ArrayList<DashUI.Barras.Item>();
        for (Object[] o : r.porSituacao) {
            itens.add(new DashUI.Barras.Item(nomeSituacao((String) o[0]),
                    ((Integer) o[1]).intValue(),
                    DashUI.INTEIRO.format(o[1]) + "  |  " + DashUI.MOEDA.format(o[2]),
                    corSituacao((String) o[0])));
        }
        bSituacao.set(itens, "Período: " + r.periodo + " (NF-e e NFC-e)");
        // Each chart starts at a different offset in this four-color palette, and colors repeat
        // after four bars.
        Color[] paleta = {DashUI.AZUL, DashUI.ROXO, DashUI.VERDE, DashUI.LARANJA};
        itens = new ArrayList<DashUI.Barras.Item>();
        int n = 0;
        for (Object[] o : r.porTipo) {
            // Except for the situation chart, which uses the count, each bar's length is its value
            // truncated to whole units by intValue.
            itens.add(new DashUI.Barras.Item((String) o[0], ((BigDecimal) o[2]).intValue(),
                    DashUI.INTEIRO.format(o[1]) + "  |  " + DashUI.MOEDA.format(o[2]),
                    paleta[n++ % paleta.length]));
        }
        bTipo.set(itens, "Período: " + r.periodo + " (autorizadas)");
        itens = new ArrayList<DashUI.Barras.Item>();
        n = 1;
        for (Object[] o : r.pagamentos) {
            itens.add(new DashUI.Barras.Item((String) o[0], ((BigDecimal) o[2]).intValue(),
                    notas(((Integer) o[1]).intValue()) + "  |  " + DashUI.MOEDA.format(o[2]),
                    paleta[n++ % paleta.length]));
        }
        bPagto.set(itens, "Período: " + r.periodo);
        itens = new ArrayList<DashUI.Barras.Item>();
        n = 0;
        for (Object[] o : r.vendedores) {
            itens.add(new DashUI.Barras.Item((String) o[0], ((BigDecimal) o[2]).intValue(),
                    notas(((Integer) o[1]).intValue()) + "  |  " + DashUI.MOEDA.format(o[2]),
                    paleta[n++ % paleta.length]));
        }
        bVend.set(itens, "Período: " + r.periodo);
        itens = new ArrayList<DashUI.Barras.Item>();
        n = 1;
        for (Object[] o : r.clientes) {
            itens.add(new DashUI.Barras.Item((String) o[0], ((BigDecimal) o[2]).intValue(),
                    notas(((Integer) o[1]).intValue()) + "  |  " + DashUI.MOEDA.format(o[2]),
                    paleta[n++ % paleta.length]));
        }
        bCli.set(itens, "Período: " + r.periodo + " (sem consumidor)");
        itens = new ArrayList<DashUI.Barras.Item>();
        n = 2;
        for (Object[] o : r.produtos) {
            // The product subtitle shows the quantity rounded half-up to whole units, followed by
            // the formatted value.
            itens.add(new DashUI.Barras.Item((String) o[0], ((BigDecimal) o[2]).intValue(),
                    ((BigDecimal) o[1]).setScale(0, RoundingMode.HALF_UP) + " un  |  "
                    + DashUI.MOEDA.format(o[2]), paleta[n++ % paleta.length]));
        }
        bProd.set(itens, "Período: " + r.periodo);

        // --- Gráficos de colunas ---
        cEvolucao.set(r.evolucao, r.diasEvolucao);
        // Both arrays come from carrega, which sizes values and labels alike.
        cHora.set(r.porHora, r.rotHora);

        // --- Lista sob demanda ---
        boolean carregandoAntes = carregando;
        // Refilling the combo fires its listener. carrega is set to true for the refill and
        // restored afterwards (it is already true when called from done()). The explicit call
        // below then loads the first item, which addItem selected.
        carregando = true;
        cbLista.removeAllItems();
        cbLista.addItem("Últimas notas lançadas");
        cbLista.addItem("Notas com problema");
        cbLista.addItem("Maiores vendas do período");
        cbLista.addItem("Canceladas no período");
        carregando = carregandoAntes;
        atualizarLista();
    }

    private void atualizarLista() {
        // With no selection getSelectedIndex is −1, which is clamped to the first mode. The period
        // is read live from the combo, not from the loaded Dados.
        int modo = Math.max(0, cbLista.getSelectedIndex());
        int per = cbPeriodo.getSelectedIndex();
        lbTituloLista.setText(new String[]{
            "Últimas notas lançadas, em qualquer situação (50 mais recentes)",
            "Notas com problema dos últimos " + diasAtual + " dias (50 mais recentes)",
            "Maiores vendas do período (50 maiores)",
            "Notas canceladas no período (50 mais recentes)"
        }[modo]);
        // Runs synchronously on the EDT, so the window waits while the query executes.
        LocalDate hoje = LocalDate.now();
        LocalDate ini = inicioPeriodo(per, hoje);
        String where;
        java.sql.Date dtIni;
        // Newest first is the default order; only the largest-sales mode replaces it.
        String ordem = "V.DTEMITVENDA DESC, V.HREMITVENDA DESC, V.CODVENDA DESC";
        if (modo == 0) {
            // Últimas notas: emitidas nos últimos 30 dias, em qualquer situação.
            where = DATA;
            // The recent-notes list ignores the period and applies no validity filter; it takes
            // the last 30 days plus today.
            dtIni = d(hoje.minusDays(30));
        } else if (modo == 1) {
            where = DATA + "AND COALESCE(V.CODSITDOC,'00') NOT IN ('02','03','04','05') "
                    + "AND V.STATUSNFE IN ('U','P','A','V','E','G','T','O') ";
            // Same filter as the problem cards in carrega, using the window of the last load.
            dtIni = d(hoje.minusDays(diasAtual));
        } else if (modo == 2) {
            where = VALIDA + E_VENDA + DATA;
            dtIni = d(ini);
            // Ordered by net value, with the sale code breaking ties.
            ordem = "V.VLRLIQVENDA DESC, V.CODVENDA DESC";
        } else {
            where = " AND (V.STATUSNFE='C' OR V.CODSITDOC IN ('02','03')) " + DATA;
            // The cancelled list uses the same test as the first SITUACAO branch, within the
            // chosen period.
            dtIni = d(ini);
        }
        // The name subqueries are wrapped in COALESCE with '' so the trims below never meet null.
        // Column 8 is the SITUACAO letter, and FIRST 50 caps the rows.
        String sql = "SELECT FIRST 50 V.DOCVENDA, V.CODDOCFISC, V.DTEMITVENDA, "
                + "V.HREMITVENDA, COALESCE((SELECT C.RAZCLI FROM VDCLIENTE C WHERE "
                + "C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI), ''), "
                + "COALESCE((SELECT VD.NOMEVEND FROM VDVENDEDOR VD WHERE VD.CODEMP=V.CODEMPVD "
                + "AND VD.CODFILIAL=V.CODFILIALVD AND VD.CODVEND=V.CODVEND), ''), "
                + "COALESCE((SELECT TM.DESCTIPOMOV FROM EQTIPOMOV TM WHERE TM.CODEMP=V.CODEMPTM "
                + "AND TM.CODFILIAL=V.CODFILIALTM AND TM.CODTIPOMOV=V.CODTIPOMOV), ''), "
                + SITUACAO + ", V.VLRLIQVENDA " + BASE + where + " ORDER BY " + ordem;
        try {
            Connection con = Aplicativo.con;
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("VDVENDA"));
            ps.setDate(3, dtIni);
            ps.setDate(4, d(hoje));
            ResultSet rs = ps.executeQuery();
            // The old rows are cleared only after the query has run, so a failing query leaves the
            // previous contents in place.
            modeloLista.setRowCount(0);
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat hf = new SimpleDateFormat("HH:mm");
            while (rs.next()) {
                String data = df.format(rs.getDate(3))
                        + (rs.getTime(4) == null ? "" : " " + hf.format(rs.getTime(4)));
                // Model "55" is labelled NF-e and anything else NFC-e. The hour is appended to the
                // date only when HREMITVENDA is not null.
                modeloLista.addRow(new Object[]{
                    Integer.valueOf(rs.getInt(1)),
                    "55".equals(rs.getString(2).trim()) ? "NF-e" : "NFC-e",
                    data, rs.getString(5).trim(), rs.getString(6).trim(),
                    rs.getString(7).trim(), nomeSituacao(rs.getString(8).trim()),
                    DashUI.MOEDA.format(bd(rs.getBigDecimal(9)))});
            }
            rs.close();
            ps.close();
            // With auto-commit off, committing ends the read transaction opened by this query.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } catch (SQLException err) {
            // Errors are only printed, and the table keeps whatever rows had been added before the
            // failure.
            err.printStackTrace();
        }
    }
}
