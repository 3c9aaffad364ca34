/*
 * Shows service-order figures to managers as a Swing dashboard: a header with a start date, a
 * period combo and three day thresholds, then rows of indicator cards, horizontal bar charts, a
 * 30-day column chart and a detail table. atualizar reads the controls on the event thread and
 * runs carrega in a SwingWorker, which fills one Dados object through a series of SQL queries on
 * Aplicativo.con. mostra then copies that object into the cards and charts and reloads the table
 * through atualizarLista. The carregando flag blocks a second load, printing and combo-driven list
 * reloads while a load is running.
 */
package erp.gestao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.elsatia.componentes.ListaCampos;

/**
 * Dashboard gerencial de Ordens de Servico.
 *
 * Mostra totais do dia e do mes, variacao contra o periodo anterior,
 * ticket medio, OS em aberto por tempo parado, OS sem itens e uma lista
 * detalhada das OS problematicas.
 *
 * O periodo e escolhido numa combo (Hoje / Mes atual / Ano atual / Desde a
 * data inicial). As faixas de atraso "mais de X / Y / Z dias" sao digitaveis
 * na tela e propagadas para os cards, graficos e listas.
 *
 * Os graficos sao desenhados direto em Java2D.
 */
public class EDashboardOS extends EFilho {

	private static final long serialVersionUID = 1L;

	/**
	 * Palette shared by the cards and charts. VERDE and VERMELHO mark favourable and unfavourable
	 * changes through corVar. Kpi.set checks for the CINZA constant by reference to decide that a
	 * value is neutral.
	 */
	private static final Color FUNDO        = new Color(0xF0F3F9);
	private static final Color AZUL         = new Color(0x2163D6);
	private static final Color AZUL_ESCURO  = new Color(0x12346E);
	private static final Color VERDE        = new Color(0x16A362);
	private static final Color AMARELO      = new Color(0xEAB308);
	private static final Color LARANJA      = new Color(0xEA7814);
	private static final Color VERMELHO     = new Color(0xD63031);
	private static final Color ROXO         = new Color(0x7C4DFF);
	private static final Color CINZA        = new Color(0x6B7280);
	private static final Color TEXTO        = new Color(0x1F2937);

	/**
	 * Card fonts: title line, large value and the small supporting line under it.
	 */
	private static final Font  F_TITULO     = new Font("Segoe UI", Font.BOLD, 12);
	private static final Font  F_VALOR      = new Font("Segoe UI", Font.BOLD, 26);
	private static final Font  F_SUB        = new Font("Segoe UI", Font.PLAIN, 11);

	/**
	 * Brazilian currency and integer formats. They are used only from mostra and atualizarLista,
	 * and both run on the event thread.
	 */
	private static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
	private static final NumberFormat INTEIRO = NumberFormat.getIntegerInstance(new Locale("pt", "BR"));
	/**
	 * Up and down arrows that variacao puts in front of a positive or negative change.
	 */
	private static final String SETA_ALTA   = String.valueOf('\u25B2');
	private static final String SETA_QUEDA  = String.valueOf('\u25BC');

	/**
	 * Comparison suffixes that variacao appends after the percentage.
	 */
	private static final String CMP_DIA     = "vs dia anterior";
	private static final String CMP_MES     = "vs m\u00eas anterior";

	/**
	 * @brief Condicao reutilizavel: OS ainda "em aberto".
	 * Nao fechadas, nao canceladas e sem status financeiro de garantia.
	 */
	private static final String ABERTA =
			" AND COALESCE(O.STATUSOS,'*') NOT IN ('OF','CA') AND COALESCE(NULLIF(TRIM(O.STATUSFIN),''),'A') <> 'G' ";

	/** Condicao reutilizavel: OS que nunca tiveram um item. */
	private static final String SEM_ITENS =
			" AND NOT EXISTS (SELECT 1 FROM VDITORDSERVICO I WHERE I.CODEMP=O.CODEMP AND I.CODFILIAL=O.CODFILIAL AND I.CODOS=O.CODOS) ";

	/* ================= configuracoes de tela ================= */

	private final JSpinner spX1 = new JSpinner(new SpinnerNumberModel(5, 1, 999, 1));
	/**
	 * Day thresholds for the aging cards and range chart, with defaults 5, 15 and 30 and a range
	 * of 1 to 999. mostra tests x1, then x2, then x3 in that order when it puts an open order into
	 * a range.
	 */
	private final JSpinner spX2 = new JSpinner(new SpinnerNumberModel(15, 1, 999, 1));
	private final JSpinner spX3 = new JSpinner(new SpinnerNumberModel(30, 1, 999, 1));
	/**
	 * The selected index is the per value in carrega and atualizarLista. Index 0 starts today, 1
	 * the first of the month, 2 the first of the year and 3 the start date. Both methods, and the
	 * r.periodo labels, rely on this order.
	 */
	private final JComboBox<String> cbPeriodo = new JComboBox<>(new String[] {
			"Hoje", "M\u00eas atual", "Ano atual", "Desde a data inicial" });
	/**
	 * The index becomes modo in atualizarLista and picks both the table title and the SQL filter.
	 */
	private final JComboBox<String> cbLista = new JComboBox<>(new String[] {
			"Abertas h\u00e1 mais tempo", "Abertas sem itens", "Fechadas sem itens (per\u00edodo)" });

	/** Data inicial do dashboard, configuravel na propria tela. */
	private final JSpinner spDataIni = DashUI.spinnerDataInicial();

	/** Snapshot da data inicial usada na ultima atualizacao, consumido pela lista. */
	private LocalDate dtIniAtual = null;

	/* ================= controles ================= */

	private final JButton btAtualizar = new JButton("Atualizar");
	/**
	 * atualizar disables both buttons while a load runs, and the worker's done() enables them
	 * again.
	 */
	private final JButton btImprimir  = new JButton("Imprimir");

	/** Corpo do dashboard, capturado como imagem na impressao. */
	private JPanel corpoImp;
	/**
	 * Shows "Carregando...", then the finish time or the error message. imprimir also uses it as
	 * the first information line on the printout.
	 */
	private final JLabel lbAtualizado = new JLabel(" ");

	/* ================= cards de totais ================= */

	private final Kpi kOsDia        = new Kpi("O.S. de hoje", AZUL);
	/**
	 * First-row cards. mostra gives each one a value, a variation text and a colour, and the
	 * colour also tints the large value unless it is CINZA.
	 */
	private final Kpi kValorDia     = new Kpi("Valor das O.S. de hoje", VERDE);
	private final Kpi kOsMes        = new Kpi("O.S. no m\u00eas", AZUL);
	private final Kpi kValorMes     = new Kpi("Valor das O.S. no m\u00eas", VERDE);
	private final Kpi kTicket       = new Kpi("Ticket m\u00e9dio (m\u00eas)", ROXO);
	private final Kpi kAbertas      = new Kpi("O.S. em aberto", LARANJA);
	/**
	 * Declared with the totals but placed in the "sem itens" row by montaTela.
	 */
	private final Kpi kSemItensMes  = new Kpi("O.S. sem itens (m\u00eas)", VERMELHO);

	/* ================= cards de aging ================= */

	private final Kpi kAging1 = new Kpi("", AMARELO);
	/**
	 * The aging titles stay empty until mostra writes "Abertas há mais de X dias" using the
	 * thresholds from the last load.
	 */
	private final Kpi kAging2 = new Kpi("", LARANJA);
	private final Kpi kAging3 = new Kpi("", VERMELHO);
	private final Kpi kSemItensAbertas   = new Kpi("Abertas sem itens", VERMELHO);
	private final Kpi kSemItensFechadas  = new Kpi("Fechadas sem itens (per\u00edodo)", LARANJA);
	/**
	 * Shows the largest day count among open orders and the mean days they have been open.
	 */
	private final Kpi kMaisAntiga        = new Kpi("O.S. aberta mais antiga", CINZA);

	/* ================= graficos ================= */

	private final Barras  bFaixas = new Barras("Em aberto por tempo parado");
	/**
	 * Full-size bar charts; mostra fills them through Barras.set.
	 */
	private final Barras  bStatus = new Barras("Por status da O.S.");
	private final Barras  bFin    = new Barras("Por status financeiro");
	/**
	 * montaTela switches these two into compact mode so they fit the 140 px "sem itens" row.
	 */
	private final Barras  bClientes = new Barras("Clientes com mais O.S.");
	private final Barras  bSetores  = new Barras("O.S. por setor");
	/**
	 * Fed with the 30 counts from Dados.evolucao; its last column is today.
	 */
	private final Colunas cEvolucao = new Colunas("O.S. por dia (\u00faltimos 30 dias)");

	/* ================= lista detalhada ================= */

	private final DefaultTableModel modeloLista = new DefaultTableModel(
			new Object[] { "O.S.", "Data", "Dias", "Cliente", "Status", "Financeiro", "Itens", "Valor" }, 0) {
		private static final long serialVersionUID = 1L;
		// Cells are read-only; the table only displays query results.
		@Override public boolean isCellEditable(int r, int c) { return false; }
	};
	private final JTable tabLista = new JTable(modeloLista);
	/**
	 * atualizarLista replaces this text with the title for the chosen list mode.
	 */
	private final JLabel lbTituloLista = new JLabel("O.S. em aberto h\u00e1 mais tempo");

	/**
	 * Set by atualizar and cleared in the worker's done() on the event thread. It stops a second
	 * load, printing and list reloads from cbLista while data is being fetched.
	 */
	private boolean carregando = false;

	/**
	 * When DashUI.negaSeNaoGerente returns true, the method returns before super.setConexao, so
	 * the form never gets the connection.
	 */
	@Override
	public void setConexao(Connection cn) {
		// So gerentes podem usar esse programa
		if (DashUI.negaSeNaoGerente(this))
			return;
		super.setConexao(cn);
	}

	/**
	 * Without Aplicativo.bPermicoesGeren the constructor returns after super(true): it builds no
	 * layout and starts no load.
	 */
	public EDashboardOS() {
		super(true);

		if (!Aplicativo.bPermicoesGeren) {
			return;
		}

		setTitulo("Dashboard O.S.");
		// Fits the form inside the main window. The width loses 9 then 11 px (20 in all) and the
		// height loses 9 then 125 px (134 in all).
		Dimension size = Aplicativo.telaPrincipal.getSize();
		size.height -= 9;
		size.width -= 9;
		setAtribos(0, 0, size.width - 11, size.height - 125);
		montaTela();
		// montaTela has already registered the period listener, so moving the selection from 0 to
		// 1 fires it and starts a load.
		cbPeriodo.setSelectedIndex(1); // Mes atual comeca marcado

		// The selection change above already set carregando, so this call returns at once and only
		// one batch of queries runs.
		atualizar();
	}

	/**
	 * Puts the gradient header north and a scrolling vertical stack of fixed-height rows in the
	 * centre. The listeners are registered here, before the constructor changes the period
	 * selection.
	 */
	private void montaTela() {

		JPanel raiz = new JPanel(new BorderLayout(0, 10));
		raiz.setBackground(FUNDO);
		raiz.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		raiz.add(cabecalho(), BorderLayout.NORTH);

		JPanel corpo = new JPanel();
		// Kept so imprimir can print the whole stack, not just the part visible in the scroll
		// pane.
		corpoImp = corpo;
		corpo.setLayout(new BoxLayout(corpo, BoxLayout.Y_AXIS));
		corpo.setBackground(FUNDO);
		corpo.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));

		// linha 1: totais gerais
		corpo.add(linha(6, 100, kOsDia, kValorDia, kOsMes, kValorMes, kTicket, kAbertas));
		// espaco adds a 12 px gap between rows.
		corpo.add(espaco());

		// linha 2: aging de OS em aberto
		corpo.add(titulo("OS em aberto: tempo parado"));
		// linha pins each row's height, so BoxLayout stretches rows only in width.
		corpo.add(linha(4, 118, kAging1, kAging2, kAging3, kMaisAntiga));
		corpo.add(espaco());

		// linha 3: graficos de barras (faixas / status / financeiro)
		corpo.add(linha(3, 280, bFaixas, bStatus, bFin));
		corpo.add(espaco());

		// linha 4: OS sem itens + rankings de clientes e setores
		corpo.add(titulo("O.S. sem itens"));
		// Five equal columns at 140 px: three count cards and two compact rankings.
		corpo.add(linha(5, 140, kSemItensMes, kSemItensAbertas, kSemItensFechadas,
				bClientes.comoLinhaFixa(), bSetores.comoLinhaFixa()));
		corpo.add(espaco());

		// linha 5: evolucao diaria
		corpo.add(linha(1, 220, cEvolucao));
		corpo.add(espaco());

		// lista detalhada
		corpo.add(painelLista());

		JScrollPane sp = new JScrollPane(corpo);
		sp.setBorder(BorderFactory.createEmptyBorder());
		// An 18 px unit increment makes the mouse wheel scroll at a usable speed through the tall
		// stack.
		sp.getVerticalScrollBar().setUnitIncrement(18);
		sp.getViewport().setBackground(FUNDO);
		raiz.add(sp, BorderLayout.CENTER);

		// pnCliente is the inherited content panel that receives the whole layout.
		pnCliente.add(raiz);

		btImprimir.setToolTipText("Imprime o dashboard em folha paisagem, colorido");
		btImprimir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { imprimir(); }
		});

		btAtualizar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { atualizar(); }
		});
		// Any period change reloads everything, because cards, charts and the list all depend on
		// it.
		cbPeriodo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { atualizar(); }
		});
		// A list-mode change reloads only the table. It is skipped during a load, since mostra
		// reloads the table when the load ends.
		cbLista.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { if (!carregando) atualizarLista(); }
		});

		adicBotaoSair();
	}

	/** Cabecalho com titulo, controles de periodo e botao atualizar. */
	private JPanel cabecalho() {
		// Paints a horizontal gradient from AZUL_ESCURO at x=0 to AZUL at the right edge. super is
		// not called, so the gradient is the whole background.
		JPanel p = new JPanel(new BorderLayout(12, 0)) {
			private static final long serialVersionUID = 1L;
			@Override protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setPaint(new GradientPaint(0, 0, AZUL_ESCURO, getWidth(), 0, AZUL));
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.dispose();
			}
		};
		p.setOpaque(false);
		p.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));

		JLabel t = new JLabel("Dashboard de Ordens de Servi\u00e7o");
		t.setFont(new Font("Segoe UI", Font.BOLD, 22));
		t.setForeground(Color.WHITE);
		lbAtualizado.setFont(F_SUB);
		lbAtualizado.setForeground(new Color(200, 215, 245));
		// Two rows stack the large title above the last-updated label.
		JPanel esq = new JPanel(new GridLayout(2, 1));
		esq.setOpaque(false);
		esq.add(t);
		esq.add(lbAtualizado);
		p.add(esq, BorderLayout.WEST);

		JPanel dir = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
		dir.setOpaque(false);
		dir.add(rotulo("Data inicial:"));
		dir.add(spDataIni);
		dir.add(rotulo("Per\u00edodo:"));
		dir.add(cbPeriodo);
		dir.add(rotulo("Em aberto h\u00e1 mais de"));
		// Narrows the three threshold spinners to 52×24 px so the header controls fit on one line.
		spX1.setPreferredSize(new Dimension(52, 24));
		spX2.setPreferredSize(new Dimension(52, 24));
		spX3.setPreferredSize(new Dimension(52, 24));
		dir.add(spX1);
		dir.add(spX2);
		dir.add(spX3);
		dir.add(rotulo("dias"));
		dir.add(btImprimir);
		dir.add(btAtualizar);
		p.add(dir, BorderLayout.EAST);
		return p;
	}

	/**
	 * @brief Imprime o corpo do dashboard ({@link #corpoImp}) no padrao grafico.
	 */
	private void imprimir() {
		// The print button is already disabled during a load; this check also covers any other
		// caller and prevents printing half-updated cards.
		if (carregando) {
			Funcoes.mensagemInforma(this, "Aguarde o carregamento terminar para imprimir.");
			return;
		}
		// Two information lines for the printout: the last-updated text and a summary of the start
		// date, period and the three thresholds currently in the controls.
		String[] info = {
				lbAtualizado.getText(),
				"Data inicial: " + new SimpleDateFormat("dd/MM/yyyy").format(spDataIni.getValue())
				+ "   |   Per\u00edodo: " + cbPeriodo.getSelectedItem()
				+ "   |   Em aberto h\u00e1 mais de " + spX1.getValue() + ", " + spX2.getValue() + " e " + spX3.getValue() + " dias" };
		// The header colours and page background are passed along so the printout matches the
		// screen.
		DashImpressao.imprimir(this, corpoImp, "Dashboard de Ordens de Servi\u00e7o", info,
				AZUL_ESCURO, AZUL, FUNDO);
	}

	private JLabel rotulo(String s) {
		JLabel l = new JLabel(s);
		l.setForeground(Color.WHITE);
		l.setFont(F_TITULO);
		return l;
	}

	/**
	 * Left alignment matches the rows, so BoxLayout does not centre the section title.
	 */
	private JLabel titulo(String s) {
		JLabel l = new JLabel(s);
		l.setFont(new Font("Segoe UI", Font.BOLD, 15));
		l.setForeground(AZUL_ESCURO);
		l.setAlignmentX(LEFT_ALIGNMENT);
		l.setBorder(BorderFactory.createEmptyBorder(0, 2, 6, 0));
		return l;
	}

	/**
	 * Width may grow without limit but height is capped at 12 px, so the gap never absorbs spare
	 * vertical space.
	 */
	private JPanel espaco() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setPreferredSize(new Dimension(1, 12));
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
		return p;
	}

	/** Linha com N colunas iguais e altura fixa, dentro do BoxLayout do corpo. */
	private JPanel linha(int colunas, int altura, JPanel... itens) {
		// One row with 10 px column gaps. The preferred width of 100 is only nominal, since
		// BoxLayout widens the row to its maximum. The maximum height of altura keeps every row at
		// its own height.
		JPanel p = new JPanel(new GridLayout(1, colunas, 10, 0));
		p.setOpaque(false);
		for (JPanel item : itens) p.add(item);
		p.setPreferredSize(new Dimension(100, altura));
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, altura));
		p.setAlignmentX(LEFT_ALIGNMENT);
		return p;
	}

	/* ================= lista detalhada de OS ================= */

	private JPanel painelLista() {
		// A card with a blue accent strip; the title and list combo go on top and the table fills
		// the centre.
		JPanel p = new Cartao(new BorderLayout(0, 6), AZUL);
		JPanel topo = new JPanel(new BorderLayout(10, 0));
		topo.setOpaque(false);
		lbTituloLista.setFont(new Font("Segoe UI", Font.BOLD, 14));
		lbTituloLista.setForeground(AZUL_ESCURO);
		topo.add(lbTituloLista, BorderLayout.WEST);
		topo.add(cbLista, BorderLayout.EAST);
		p.add(topo, BorderLayout.NORTH);

		tabLista.setRowHeight(22);
		tabLista.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		tabLista.getTableHeader().setFont(F_TITULO);
		tabLista.setShowGrid(false);
		tabLista.setIntercellSpacing(new Dimension(0, 1));
		// Preferred widths in model column order: O.S., Data, Dias, Cliente, Status, Financeiro,
		// Itens, Valor.
		int[] larg = { 70, 85, 55, 330, 100, 100, 50, 110 };
		for (int i = 0; i < larg.length; i++)
			tabLista.getColumnModel().getColumn(i).setPreferredWidth(larg[i]);
		DefaultTableCellRenderer dir = new DefaultTableCellRenderer();
		dir.setHorizontalAlignment(SwingConstants.RIGHT);
		// Days are coloured by RenderDias, which uses fixed limits of 5, 15 and 30 rather than the
		// spinner values.
		tabLista.getColumnModel().getColumn(2).setCellRenderer(new RenderDias());
		tabLista.getColumnModel().getColumn(6).setCellRenderer(new RenderItens());
		// The value column holds text already formatted as currency, so only its alignment changes
		// here.
		tabLista.getColumnModel().getColumn(7).setCellRenderer(dir);

		JScrollPane sp = new JScrollPane(tabLista);
		sp.setBorder(BorderFactory.createLineBorder(new Color(0xE1E5EE)));
		sp.setPreferredSize(new Dimension(100, 270));
		p.add(sp, BorderLayout.CENTER);

		// A 330 px card height leaves the 270 px table area plus the header strip and padding.
		p.setPreferredSize(new Dimension(100, 330));
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 330));
		p.setAlignmentX(LEFT_ALIGNMENT);
		return p;
	}
	/* ================= carga de dados ================= */

	/** Resultado da carga, depois publicado na interface. */
	private static class Dados {
		/**
		 * Start date used by this load; mostra copies it to dtIniAtual for later list reloads.
		 */
		LocalDate dtIni;
		/**
		 * Counts for the current day and month, each paired with the previous day or the previous
		 * month up to the same day.
		 */
		int osDia, osDiaAnt;
		int osMes, osMesAnt;
		int abertas;

		/**
		 * Counts of orders that have no row in VDITORDSERVICO, by month, still open, and closed in
		 * the period.
		 */
		int semItensMes, semItensMesAnt, semItensAbertas, semItensFechadas;

		/**
		 * Sums start at ZERO, and valor and bd map SQL NULL to ZERO, so mostra never meets a null
		 * amount.
		 */
		BigDecimal valDia = BigDecimal.ZERO, valDiaAnt = BigDecimal.ZERO;
		BigDecimal valMes = BigDecimal.ZERO, valMesAnt = BigDecimal.ZERO;
		BigDecimal valAbertas = BigDecimal.ZERO;

		/**
		 * One entry per distinct day count, in ascending order of days, filled by the aging query
		 * in carrega.
		 */
		List<Object[]> abertasPorDias = new ArrayList<>(); // int dias, int qtd, BigDecimal valor
		List<Object[]> porStatus = new ArrayList<>();      // String status, int qtd, BigDecimal valor
		List<Object[]> porFin    = new ArrayList<>();
		List<Object[]> clientes  = new ArrayList<>();      // String nome, int qtd, BigDecimal valor
		List<Object[]> setores   = new ArrayList<>();      // String nome, int qtd, BigDecimal valor
		/**
		 * Index 29 is today and index 0 is 29 days ago; diasEvolucao holds the matching dd/MM
		 * labels.
		 */
		int[] evolucao = new int[30];
		String[] diasEvolucao = new String[30];

		/**
		 * Threshold values copied at load time, so the cards and range chart match the data even
		 * if the spinners change later.
		 */
		int x1, x2, x3;
		String periodo;
	}

	/**
	 * All Swing controls are read here on the calling thread, and the worker gets only plain
	 * values. carrega therefore never touches components from the background thread.
	 */
	private void atualizar() {
		if (carregando) return;
		carregando = true;
		btAtualizar.setEnabled(false);
		btImprimir.setEnabled(false);
		lbAtualizado.setText("Carregando...");

		final int x1 = (Integer) spX1.getValue();
		final int x2 = (Integer) spX2.getValue();
		final int x3 = (Integer) spX3.getValue();
		final int per = cbPeriodo.getSelectedIndex();
		final LocalDate dtIni = DashUI.dataInicial(spDataIni);

		new SwingWorker<Dados, Void>() {
			@Override protected Dados doInBackground() throws Exception {
				// Runs off the event thread on the shared Aplicativo.con. cbLista reloads, which
				// use the same connection on the event thread, are blocked by carregando in the
				// meantime.
				return carrega(Aplicativo.con, x1, x2, x3, per, dtIni);
			}
			@Override protected void done() {
				try {
					mostra(get());
					lbAtualizado.setText("Atualizado em " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
				} catch (Exception err) {
					err.printStackTrace();
					// get() wraps a failure from doInBackground in an ExecutionException, so the
					// cause's message is the useful one to show.
					lbAtualizado.setText("Erro ao carregar: " + (err.getCause() != null ? err.getCause().getMessage() : err.getMessage()));
				}
				// Reached after both success and failure, so the buttons always come back.
				carregando = false;
				btAtualizar.setEnabled(true);
				btImprimir.setEnabled(true);
			}
		}.execute();
	}

	/* ===== helpers SQL ===== */

	private static int qtd(Connection con, String sql, Object... p) throws SQLException {
		// Returns the first column of the first row as an int, or 0 when there is no row. The
		// statement is closed in finally.
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			param(ps, p);
			ResultSet rs = ps.executeQuery();
			int n = rs.next() ? rs.getInt(1) : 0;
			rs.close();
			return n;
		} finally {
			ps.close();
		}
	}

	/**
	 * Binds the parameters in order from index 1. java.sql.Date extends java.util.Date, so values
	 * from d() also take the first branch and are bound as SQL dates.
	 */
	private static void param(PreparedStatement ps, Object[] p) throws SQLException {
		for (int i = 0; i < p.length; i++) {
			if (p[i] instanceof Date) {
				ps.setDate(i + 1, new java.sql.Date(((Date) p[i]).getTime()));
			} else {
				ps.setObject(i + 1, p[i]);
			}
		}
	}

	/**
	 * SUM over zero rows returns NULL, and this maps it to ZERO.
	 */
	private static BigDecimal bd(BigDecimal v) {
		return v == null ? BigDecimal.ZERO : v;
	}

	private static java.sql.Date d(LocalDate l) {
		return java.sql.Date.valueOf(l);
	}

	/**
	 * Runs every dashboard query in sequence on one connection and returns the filled Dados. It
	 * commits at the end when auto-commit is off. Any SQLException aborts the whole load and
	 * reaches done() through get().
	 */
	Dados carrega(Connection con, int x1, int x2, int x3, int per, LocalDate dtIni) throws SQLException {

		Dados r = new Dados();
		r.dtIni = dtIni;
		r.x1 = x1;
		r.x2 = x2;
		r.x3 = x3;
		int emp = Aplicativo.iCodEmp;
		// Every query filters on this company and branch, bound as the first two parameters.
		int fil = ListaCampos.getMasterFilial("VDORDSERVICO");

		LocalDate hoje = LocalDate.now();
		LocalDate iniMes = hoje.withDayOfMonth(1);
		// Together with fimMesAnt this cuts the previous month at the same day. On 31 March,
		// fimMesAnt = 1 Feb + min(31, 28) − 1 = 28 Feb (non-leap year). On 10 March it is 10 Feb.
		LocalDate iniMesAnt = iniMes.minusMonths(1);
		// mes anterior "ate o mesmo dia" para a comparacao ser justa
		LocalDate fimMesAnt = iniMesAnt.plusDays(Math.min(hoje.getDayOfMonth(), iniMesAnt.lengthOfMonth()) - 1);

		// Period start for the status, financial, client, sector and closed-without-items figures;
		// the day and month cards always use fixed dates.
		LocalDate iniPer = per == 0 ? hoje : per == 1 ? iniMes : per == 2 ? hoje.withDayOfYear(1) : dtIni;
		// Lower-case label, indexed by per the same way as iniPer, used in chart subtitles.
		r.periodo = new String[] { "hoje", "m\u00eas atual", "ano atual", "desde a data inicial" }[per];

		// base binds company and branch, nc excludes cancelled orders, and pdata adds a start and
		// end date in that order.
		String base = "FROM VDORDSERVICO O WHERE O.CODEMP=? AND O.CODFILIAL=? ";
		String nc   = " AND COALESCE(O.STATUSOS,'*')<>'CA' ";
		String pdata = " AND O.DTOS BETWEEN ? AND ? ";

		// abertas = OS pendentes a partir da data inicial configurada
		String aberta = " AND COALESCE(O.STATUSOS,'*') NOT IN ('OF','CA')"
				+ " AND COALESCE(NULLIF(TRIM(O.STATUSFIN),''),'A') <> 'G'"
				+ " AND O.DTOS >= '" + dtIni + "' ";

		// The day counts bind the same date as both BETWEEN limits.
		r.osDia     = qtd(con, "SELECT COUNT(*) " + base + nc + pdata, emp, fil, d(hoje), d(hoje));
		r.osDiaAnt  = qtd(con, "SELECT COUNT(*) " + base + nc + pdata, emp, fil, d(hoje.minusDays(1)), d(hoje.minusDays(1)));
		r.osMes     = qtd(con, "SELECT COUNT(*) " + base + nc + pdata, emp, fil, d(iniMes), d(hoje));
		r.osMesAnt  = qtd(con, "SELECT COUNT(*) " + base + nc + pdata, emp, fil, d(iniMesAnt), d(fimMesAnt));

		// Net-value sums over the same four windows as the counts. valor returns ZERO when nothing
		// matches.
		String sumLiq = "SELECT SUM(O.VLRLIQOS) ";
		r.valMes    = valor(con, sumLiq + base + nc + pdata, emp, fil, d(iniMes), d(hoje));
		r.valMesAnt = valor(con, sumLiq + base + nc + pdata, emp, fil, d(iniMesAnt), d(fimMesAnt));
		r.valDia    = valor(con, sumLiq + base + nc + pdata, emp, fil, d(hoje), d(hoje));
		r.valDiaAnt = valor(con, sumLiq + base + nc + pdata, emp, fil, d(hoje.minusDays(1)), d(hoje.minusDays(1)));

		r.semItensMes    = qtd(con, "SELECT COUNT(*) " + base + nc + pdata + SEM_ITENS, emp, fil, d(iniMes), d(hoje));
		r.semItensMesAnt = qtd(con, "SELECT COUNT(*) " + base + nc + pdata + SEM_ITENS, emp, fil, d(iniMesAnt), d(fimMesAnt));
		// aberta writes the start date into the SQL text and adds no placeholders, so only emp and
		// fil are bound.
		r.semItensAbertas = qtd(con, "SELECT COUNT(*) " + base + aberta + SEM_ITENS, emp, fil);
		r.semItensFechadas = qtd(con, "SELECT COUNT(*) " + base
				+ " AND O.STATUSOS='OF' " + pdata + SEM_ITENS, emp, fil, d(iniPer), d(hoje));

		// aging das abertas (por dia de atraso)
		PreparedStatement ps = con.prepareStatement(
				"SELECT T.DIAS, COUNT(*), SUM(T.V) FROM "
				+ "(SELECT CAST(CURRENT_DATE - O.DTOS AS INTEGER) DIAS, O.VLRLIQOS V " + base	+ aberta  + ") T "
				+ "GROUP BY T.DIAS ORDER BY T.DIAS");
		// The aging query groups open orders by whole days since DTOS in ascending order; aberta
		// again leaves only two placeholders.
		ps.setInt(1, emp);
		ps.setInt(2, fil);
		ResultSet rs = ps.executeQuery();
		// abertas and valAbertas are built from the group rows, so they always equal the total of
		// the groups.
		while (rs.next()) {
			r.abertasPorDias.add(new Object[] { rs.getInt(1), rs.getInt(2), bd(rs.getBigDecimal(3)) });
			r.abertas += rs.getInt(2);
			r.valAbertas = r.valAbertas.add(bd(rs.getBigDecimal(3)));
		}
		rs.close();
		ps.close();

		// OS do periodo por status da O.S.
		r.porStatus = grupo(con, "SELECT T.S, COUNT(*), SUM(T.V) FROM (SELECT CASE WHEN COALESCE(TRIM(O.STATUSOS),'') IN ('','*','OA') THEN 'OA' ELSE TRIM(O.STATUSOS) END S, O.VLRLIQOS V " + base + pdata + ") T GROUP BY T.S ORDER BY 2 DESC", emp, fil, d(iniPer), d(hoje));
		// OS do periodo por status financeiro
		r.porFin = grupo(con, "SELECT T.S, COUNT(*), SUM(T.V) FROM (SELECT COALESCE(NULLIF(TRIM(O.STATUSFIN),''),'A') S, O.VLRLIQOS V " + base + nc + pdata + ") T GROUP BY T.S ORDER BY 2 DESC", emp, fil, d(iniPer), d(hoje));
		// clientes com mais OS no periodo. Somente as 4 maiores
		r.clientes = grupo(con, "SELECT FIRST 4 COALESCE(C.RAZCLI, T.NOMECLI, '(sem cliente)'), T.QTD, T.VLR FROM (SELECT O.CODEMPCL, O.CODFILIALCL, O.CODCLI, COUNT(*) QTD, SUM(O.VLRLIQOS) VLR, MAX(O.NOMECLI) NOMECLI " + base + nc + pdata + " GROUP BY 1,2,3) T LEFT JOIN VDCLIENTE C ON C.CODEMP=T.CODEMPCL AND C.CODFILIAL=T.CODFILIALCL AND C.CODCLI=T.CODCLI ORDER BY T.QTD DESC, T.VLR DESC", emp, fil, d(iniPer), d(hoje));
		// por setor no periodo. Somente os 4 maiores
		r.setores = grupo(con, "SELECT FIRST 4 T.NOME, SUM(T.QTD), SUM(T.VLR) FROM (SELECT COALESCE(S.DESCSETOR, '(sem setor)') NOME, COUNT(*) QTD, SUM(O.VLRLIQOS) VLR FROM VDORDSERVICO O LEFT JOIN VDSETOR S ON S.CODEMP=O.CODEMPSE AND S.CODFILIAL=O.CODFILIALSE AND S.CODSETOR=O.CODSETOR WHERE O.CODEMP=? AND O.CODFILIAL=? " + nc + pdata + " GROUP BY S.DESCSETOR) T GROUP BY T.NOME ORDER BY 2 DESC", emp, fil, d(iniPer), d(hoje));

		// evolucao dos ultimos 30 dias
		SimpleDateFormat dm = new SimpleDateFormat("dd/MM");
		// Labels run from 29 days ago at index 0 to today at index 29.
		for (int i = 0; i < 30; i++)
			r.diasEvolucao[i] = dm.format(d(hoje.minusDays(29 - i)));
		// CURRENT_DATE − 29 covers today plus the 29 previous days, and cancelled orders are
		// excluded.
		ps = con.prepareStatement("SELECT T.DIAS, COUNT(*) FROM (SELECT CAST(CURRENT_DATE - O.DTOS AS INTEGER) DIAS " + base + nc + " AND O.DTOS >= CURRENT_DATE - 29) T GROUP BY T.DIAS");
		ps.setInt(1, emp);
		ps.setInt(2, fil);
		rs = ps.executeQuery();
		while (rs.next()) {
			int dias = rs.getInt(1);
			// Day count 0 (today) goes to index 29 and 3 goes to index 26. Negative counts or
			// counts above 29 are ignored, so the array bounds hold.
			if (dias >= 0 && dias < 30) r.evolucao[29 - dias] = rs.getInt(2);
		}
		rs.close();
		ps.close();

		// Ends the read transaction when the connection is not in auto-commit mode.
		if (!con.getAutoCommit()) con.commit();
		return r;
	}

	/**
	 * Same shape as qtd, but for a single decimal result, with NULL or no row mapped to ZERO.
	 */
	private static BigDecimal valor(Connection con, String sql, Object... p) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			param(ps, p);
			ResultSet rs = ps.executeQuery();
			BigDecimal v = rs.next() ? bd(rs.getBigDecimal(1)) : BigDecimal.ZERO;
			rs.close();
			return v;
		} finally {
			ps.close();
		}
	}

	/**
	 * Each row becomes {name or code trimmed, with null mapped to "", count, sum or ZERO}. The
	 * query's ORDER BY sets the list order.
	 */
	private static List<Object[]> grupo(Connection con, String sql, Object... p) throws SQLException {
		List<Object[]> l = new ArrayList<>();
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			param(ps, p);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				l.add(new Object[] { rs.getString(1) == null ? "" : rs.getString(1).trim(), rs.getInt(2), bd(rs.getBigDecimal(3)) });
			rs.close();
			return l;
		} finally {
			ps.close();
		}
	}

	/** Nomes mais legiveis para os status da O.S. / financeiros mostrados nos graficos. */
	private static String nomeStatus(String s) {
		// Null, "*" and blank codes read as "Aberta", like OA. Any code not listed is returned
		// unchanged.
		if (s == null || "*".equals(s) || "".equals(s.trim())) return "Aberta";
		if ("OA".equals(s)) return "Aberta";
		if ("OC".equals(s)) return "Completa";
		if ("OL".equals(s)) return "Liberada";
		if ("OF".equals(s)) return "Fechada";
		if ("CA".equals(s)) return "Cancelada";
		if ("GA".equals(s)) return "Garantia";
		if ("NA".equals(s)) return "N\u00e3o autorizada";
		if ("SS".equals(s)) return "Sem solu\u00e7\u00e3o";
		return s;
	}

	/** Cor padronizada por status da O.S. */
	private static Color corStatus(String s) {
		// Unknown status codes fall back to LARANJA.
		if ("OF".equals(s)) return VERDE;            // Fechada
		if ("CA".equals(s)) return CINZA;            // Cancelada
		if ("OL".equals(s)) return ROXO;             // Liberada
		if ("GA".equals(s)) return AMARELO;          // Garantia
		if ("OA".equals(s) || "OC".equals(s)) return AZUL; // Aberta / Completa
		if ("NA".equals(s) || "SS".equals(s)) return VERMELHO;
		return LARANJA;
	}

	/**
	 * Codes not listed are shown as they are.
	 */
	private static String nomeFin(String s) {
		if ("A".equals(s)) return "Em aberto";
		if ("P".equals(s)) return "Pago";
		if ("I".equals(s)) return "Pago parcial";
		if ("F".equals(s)) return "Faturado";
		if ("R".equals(s)) return "Fat. parcial";
		if ("B".equals(s)) return "A faturar";
		if ("C".equals(s)) return "Em carteira";
		if ("N".equals(s)) return "Cancelada";
		if ("G".equals(s)) return "Garantia";
		if ("E".equals(s)) return "Preju\u00edzo";
		if ("D".equals(s)) return "Arquivo";
		return s;
	}

	/**
	 * Unlisted financial codes are drawn in CINZA.
	 */
	private static Color corFin(String s) {
		if ("P".equals(s) || "I".equals(s)) return VERDE;
		if ("F".equals(s) || "R".equals(s)) return AZUL;
		if ("A".equals(s)) return LARANJA;
		if ("B".equals(s)) return ROXO;
		if ("C".equals(s)) return AZUL_ESCURO;
		if ("G".equals(s)) return AMARELO;
		if ("E".equals(s)) return VERMELHO;
		return CINZA;
	}
	/* ================= publicacao na interface ================= */

	private void mostra(Dados r) {

		// Keeps the start date of this load, so later list reloads from cbLista use it instead of
		// spinner edits made since.
		dtIniAtual = r.dtIni;
		// Each variation card compares with the previous day or previous month, and every call
		// treats higher as better.
		kOsDia.set(INTEIRO.format(r.osDia), variacao(r.osDia, r.osDiaAnt, CMP_DIA), corVar(r.osDia, r.osDiaAnt, true));
		kValorDia.set(MOEDA.format(r.valDia), variacao(r.valDia, r.valDiaAnt, CMP_DIA), corVar(r.valDia.doubleValue(), r.valDiaAnt.doubleValue(), true));
		kOsMes.set(INTEIRO.format(r.osMes), variacao(r.osMes, r.osMesAnt, CMP_MES), corVar(r.osMes, r.osMesAnt, true));
		kValorMes.set(MOEDA.format(r.valMes), variacao(r.valMes, r.valMesAnt, CMP_MES), corVar(r.valMes.doubleValue(), r.valMesAnt.doubleValue(), true));
		// Mean net value per order with two decimals, rounded half up; for example 1000.00 / 3 =
		// 333.33. ZERO when there are no orders.
		BigDecimal tk = r.osMes > 0 ? r.valMes.divide(new BigDecimal(r.osMes), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
		BigDecimal tkAnt = r.osMesAnt > 0 ? r.valMesAnt.divide(new BigDecimal(r.osMesAnt), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
		kTicket.set(MOEDA.format(tk), variacao(tk, tkAnt, CMP_MES), corVar(tk.doubleValue(), tkAnt.doubleValue(), true));
		// Open orders form a neutral figure, so their colour is always CINZA.
		kAbertas.set(INTEIRO.format(r.abertas), MOEDA.format(r.valAbertas) + " em aberto", CINZA);
		// Shows the percentage of the month's orders plus the change against the previous month,
		// green only when the count is zero.
		kSemItensMes.set(INTEIRO.format(r.semItensMes),
				r.osMes > 0 ? pct(r.semItensMes, r.osMes) + " das O.S. do m\u00eas | " + variacao(r.semItensMes, r.semItensMesAnt, "vs m\u00eas ant.") : "sem O.S. no m\u00eas",
				r.semItensMes == 0 ? VERDE : VERMELHO);

		// aging: abertas acima de cada limite configurado
		int[] x = { r.x1, r.x2, r.x3 };
		Kpi[] k = { kAging1, kAging2, kAging3 };
		Color[] cores = { AMARELO, LARANJA, VERMELHO };
		// Each aging card counts groups strictly above its threshold, so the cards overlap. With
		// groups {3 days: 2, 10: 1, 40: 4} and thresholds 5/15/30 they show 5, 4 and 4.
		for (int i = 0; i < 3; i++) {
			int q = 0;
			BigDecimal v = BigDecimal.ZERO;
			for (Object[] o : r.abertasPorDias)
				if ((Integer) o[0] > x[i]) { q += (Integer) o[1]; v = v.add((BigDecimal) o[2]); }
			k[i].setTitulo("Abertas h\u00e1 mais de " + x[i] + " dias");
			// The accent strip turns green when nothing exceeds the threshold.
			k[i].setAcento(q == 0 ? VERDE : cores[i]);
			k[i].set(INTEIRO.format(q),
					MOEDA.format(v) + (r.abertas > 0 ? "  |  " + pct(q, r.abertas) + " das abertas" : ""),
					q == 0 ? VERDE : cores[i]);
		}
		// The −1 start marks "no open orders" and is shown as "-".
		int maisAntiga = -1;
		for (Object[] o : r.abertasPorDias) maisAntiga = Math.max(maisAntiga, (Integer) o[0]);
		// Weighted mean of days. With the groups above, (3·2 + 10·1 + 40·4) / 7 = 176 / 7 ≈ 25.1
		// days.
		double soma = 0;
		for (Object[] o : r.abertasPorDias) soma += (Integer) o[0] * (Integer) o[1];
		kMaisAntiga.set(maisAntiga < 0 ? "-" : maisAntiga + " dias",
				r.abertas > 0 ? "tempo m\u00e9dio parado: " + new BigDecimal(soma / r.abertas).setScale(1, RoundingMode.HALF_UP) + " dias" : "nenhuma em aberto",
				CINZA);

		// grafico de faixas configuraveis
		int[] faixa = new int[4];
		// Unlike the cards, the ranges do not overlap: each group falls into the first range whose
		// limit it does not exceed. With the groups above: 3 goes to range 0 (2 orders), 10 to
		// range 1 (1), 40 to range 3 (4).
		BigDecimal[] fv = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
		for (Object[] o : r.abertasPorDias) {
			int dias = (Integer) o[0];
			int f = dias <= r.x1 ? 0 : dias <= r.x2 ? 1 : dias <= r.x3 ? 2 : 3;
			faixa[f] += (Integer) o[1];
			fv[f] = fv[f].add((BigDecimal) o[2]);
		}
		// The labels come from the same thresholds, for example "até 5", "6 a 15", "16 a 30",
		// "mais de 30".
		String[] nomes = { "at\u00e9 " + r.x1 + " dias", (r.x1 + 1) + " a " + r.x2 + " dias", (r.x2 + 1) + " a " + r.x3 + " dias", "mais de " + r.x3 + " dias" };
		Color[] cf = { VERDE, AMARELO, LARANJA, VERMELHO };
		List<Barras.Item> itens = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			itens.add(new Barras.Item(nomes[i], faixa[i], (INTEIRO.format(faixa[i])) + "  |  " + MOEDA.format(fv[i]), cf[i]));
		bFaixas.set(itens, "O.S. em aberto agora");

		// Status bars follow the query order, highest count first.
		itens = new ArrayList<>();
		for (Object[] o : r.porStatus)
			itens.add(new Barras.Item(nomeStatus((String) o[0]), (Integer) o[1], (INTEIRO.format(o[1])) + "  |  " + MOEDA.format(o[2]), corStatus((String) o[0])));
		bStatus.set(itens, "Per\u00edodo: " + r.periodo);

		// grafico por status financeiro: B, G, E e C vao ao final, nessa ordem
		itens = new ArrayList<>();
		// Codes outside fixosFin are drawn first in query order, then B, G, E and C are appended
		// in that order when present. mapFin holds each row by code for that second pass.
		final String[] fixosFin = {"B", "G", "E", "C"};
		Map<String,Object[]> mapFin = new HashMap<>();
		for (Object[] o : r.porFin) {
			mapFin.put((String) o[0], o);
			if (!Arrays.asList(fixosFin).contains((String) o[0]))
				itens.add(new Barras.Item(nomeFin((String) o[0]), (Integer) o[1],
						(INTEIRO.format(o[1])) + "  |  " + MOEDA.format(o[2]), corFin((String) o[0])));
		}
		for (String codFin : fixosFin) {
			Object[] o = mapFin.get(codFin);
			if (o != null) {
				int qf = (Integer) o[1];
				BigDecimal vf = (BigDecimal) o[2];
				itens.add(new Barras.Item(nomeFin(codFin), qf,
						INTEIRO.format(qf) + "  |  " + MOEDA.format(vf), corFin(codFin)));
			}
		}
		bFin.set(itens, "Per\u00edodo: " + r.periodo + " (sem canceladas)");

		itens = new ArrayList<>();
		// The colours cycle through six entries; setores start two places later so their first bar
		// is VERDE.
		Color[] paleta = { AZUL, ROXO, VERDE, LARANJA, VERMELHO, CINZA };
		int n = 0;
		for (Object[] o : r.clientes)
			itens.add(new Barras.Item((String) o[0], (Integer) o[1], (INTEIRO.format(o[1])) + "  |  " + MOEDA.format(o[2]), paleta[n++ % paleta.length]));
		bClientes.set(itens, "Per\u00edodo: " + r.periodo);

		itens = new ArrayList<>();
		n = 0;
		for (Object[] o : r.setores)
			itens.add(new Barras.Item((String) o[0], (Integer) o[1], (INTEIRO.format(o[1])) + "  |  " + MOEDA.format(o[2]), paleta[(n++ + 2) % paleta.length]));
		bSetores.set(itens, "Per\u00edodo: " + r.periodo);

		// The percentage uses all open orders as the base and is left blank when there are none.
		kSemItensAbertas.set(INTEIRO.format(r.semItensAbertas),
				r.abertas > 0 ? pct(r.semItensAbertas, r.abertas) + " das abertas" : " ",
				r.semItensAbertas == 0 ? VERDE : VERMELHO);
		kSemItensFechadas.set(INTEIRO.format(r.semItensFechadas),
				"per\u00edodo: " + r.periodo, r.semItensFechadas == 0 ? VERDE : LARANJA);
		// The title carries the period label, since this count depends on the selected period.
		kSemItensFechadas.setTitulo("Fechadas sem itens (" + r.periodo + ")");

		cEvolucao.set(r.evolucao, r.diasEvolucao);

		// The table is reloaded on the event thread as the last step of every successful load.
		atualizarLista(r);
	}

	private int x1Atual = 5;

	/** Atualiza a lista conforme a opcao escolhida (usa os campos atuais de periodo). */
	private void atualizarLista() {
		// The path taken from the list combo; it falls back to the snapshot and current controls.
		atualizarLista(null);
	}

	/**
	 * Queries synchronously on the event thread and returns at most 50 orders, oldest DTOS first
	 * then CODOS. The period comes from the combo as it is now, and the start date from the last
	 * load's snapshot.
	 */
	private void atualizarLista(Dados r) {
		int modo = cbLista.getSelectedIndex(); // 0 abertas, 1 sem itens abertas, 2 fechadas s/itens
		lbTituloLista.setText(new String[] {
				"O.S. em aberto h\u00e1 mais tempo (50 primeiras)",
				"O.S. abertas sem nenhum item (50 mais antigas)",
				"O.S. fechadas sem nenhum item no per\u00edodo (50 mais antigas)" }[modo]);

		int emp = Aplicativo.iCodEmp;
		int fil = ListaCampos.getMasterFilial("VDORDSERVICO");

		LocalDate hoje = LocalDate.now();
		int per = cbPeriodo.getSelectedIndex();
		LocalDate dtIni = dtIniAtual != null ? dtIniAtual : DashUI.dataInicial(spDataIni);
		// Same index-to-start mapping as carrega, recomputed from the current combo.
		LocalDate iniPer = per == 0 ? hoje : per == 1 ? hoje.withDayOfMonth(1) : per == 2 ? hoje.withDayOfYear(1) : dtIni;

		String aberta = " AND COALESCE(O.STATUSOS,'*') NOT IN ('OF','CA')"
				+ " AND COALESCE(NULLIF(TRIM(O.STATUSFIN),''),'A') <> 'G'"
				+ " AND O.DTOS >= '" + dtIni + "' ";
		// Mode 2 is the only one with date placeholders, bound as parameters 3 and 4 below. Modes
		// 0 and 1 bind only company and branch.
		String where =
				modo == 2 ? " AND O.STATUSOS='OF' AND O.DTOS BETWEEN ? AND ? " + SEM_ITENS :
				modo == 1 ? aberta + SEM_ITENS : aberta;

		// Eight columns in table order. Client name, status and financial status are COALESCEd, so
		// the trim calls below never see null.
		String sql = "SELECT FIRST 50 O.CODOS, O.DTOS, CAST(CURRENT_DATE - O.DTOS AS INTEGER), "
				+ "COALESCE((SELECT C.RAZCLI FROM VDCLIENTE C WHERE C.CODEMP=O.CODEMPCL AND C.CODFILIAL=O.CODFILIALCL AND C.CODCLI=O.CODCLI), O.NOMECLI, ''), "
				+ "COALESCE(O.STATUSOS,'*'), COALESCE(O.STATUSFIN,'A'), "
				+ "(SELECT COUNT(*) FROM VDITORDSERVICO I WHERE I.CODEMP=O.CODEMP AND I.CODFILIAL=O.CODFILIAL AND I.CODOS=O.CODOS), O.VLRLIQOS "
				+ "FROM VDORDSERVICO O WHERE O.CODEMP=? AND O.CODFILIAL=? " + where + " ORDER BY O.DTOS, O.CODOS";

		try {
			Connection con = Aplicativo.con;
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, emp);
			ps.setInt(2, fil);
			if (modo == 2) {
				ps.setDate(3, d(iniPer));
				ps.setDate(4, d(hoje));
			}
			ResultSet rs = ps.executeQuery();
			// The table is cleared only once the query has returned, just before the new rows are
			// added.
			modeloLista.setRowCount(0);
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			while (rs.next()) {
				modeloLista.addRow(new Object[] { rs.getInt(1), df.format(rs.getDate(2)), rs.getInt(3),
						rs.getString(4).trim(), nomeStatus(rs.getString(5).trim()),
						nomeFin(rs.getString(6).trim()), rs.getInt(7), MOEDA.format(bd(rs.getBigDecimal(8))) });
			}
			rs.close();
			ps.close();
			// Ends the read transaction when auto-commit is off, as carrega does.
			if (!con.getAutoCommit()) con.commit();
		} catch (SQLException err) {
			// On SQLException the stack trace is printed, and the title set above stays changed.
			err.printStackTrace();
		}
	}

	/* ================= auxiliares de formatacao e variacao ================= */

	private static String pct(int parte, int total) {
		// One decimal, rounded half up, with a comma separator; for example 3 of 8 gives "37,5%".
		// A zero total gives "0%".
		return total == 0 ? "0%" : new BigDecimal(parte * 100.0 / total).setScale(1, RoundingMode.HALF_UP).toString().replace('.', ',') + "%";
	}

	/** Monta o texto da variacao: seta, percentual e comparacao (ex.: "12,5% vs mes anterior"). */
	private static String variacao(double atual, double ant, String cmp) {
		// With no previous value there is no percentage: the text is only the suffix, or "novo, "
		// plus suffix when the current value is not zero. For 12 against 8, v = 50 and the text is
		// "▲ 50,0% …". Math.abs(ant) keeps the sign of v correct when the previous value is
		// negative.
		if (ant == 0) return atual == 0 ? cmp : "novo, " + cmp;
		double v = (atual - ant) / Math.abs(ant) * 100.0;
		return (v > 0 ? SETA_ALTA + " " : v < 0 ? SETA_QUEDA + " " : "= ")
				+ new BigDecimal(Math.abs(v)).setScale(1, RoundingMode.HALF_UP).toString().replace('.', ',') + "% " + cmp;
	}

	/**
	 * BigDecimal amounts are compared through double; this is enough for a one-decimal percentage.
	 */
	private static String variacao(BigDecimal atual, BigDecimal ant, String cmp) {
		return variacao(atual.doubleValue(), ant.doubleValue(), cmp);
	}

	/** Verde quando a variacao e favoravel conforme maiorEMelhor, vermelho quando nao; cinza quando igual. */
	private static Color corVar(double atual, double ant, boolean maiorEMelhor) {
		// Every call in this class passes true, so an increase is green and a decrease is red.
		if (atual == ant) return CINZA;
		return (atual > ant) == maiorEMelhor ? VERDE : VERMELHO;
	}

	/* ================= componentes graficos (Java2D) ================= */

	/** Card com fundo branco arredondado, sombra leve e faixa colorida a esquerda. */
	private static class Cartao extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Not final, so Kpi.setAcento can change the strip colour after construction.
		 */
		Color acento;
		Cartao(LayoutManager lm, Color acento) {
			super(lm);
			this.acento = acento;
			// Non-opaque, so the parent background shows around the rounded corners.
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 12));
		}
		@Override protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Card and shadow are each 3 px smaller than the panel, and the shadow is offset by 3
			// px so both fit.
			int w = getWidth() - 3, h = getHeight() - 3;
			g2.setColor(new Color(0, 0, 0, 18));
			g2.fillRoundRect(3, 3, w, h, 14, 14);
			g2.setColor(Color.WHITE);
			g2.fillRoundRect(0, 0, w, h, 14, 14);
			// faixa colorida arredondada a esquerda
			g2.setColor(acento);
			// The rounded strip is 7 px wide. The rectangle from x=3 to 7 squares off its right
			// edge against the card.
			g2.fillRoundRect(0, 0, 7, h, 7, 7);
			g2.fillRect(3, 0, 4, h);
			// separacao branca entre a faixa e o conteudo
			g2.setColor(Color.WHITE);
			// A 3 px white gap, from x=7 to 10, separates the strip from the content.
			g2.fillRect(7, 0, 3, h);
			g2.dispose();
		}
	}

	/** Card de indicador: titulo, valor grande e linha de apoio (variacao) colorida. */
	private static class Kpi extends Cartao {
		private static final long serialVersionUID = 1L;
		/**
		 * Title, large value and supporting line, placed north, centre and south.
		 */
		private final JLabel lbT = new JLabel();
		private final JLabel lbV = new JLabel("...");
		private final JLabel lbS = new JLabel(" ");
		Kpi(String titulo, Color acento) {
			super(new BorderLayout(0, 2), acento);
			lbT.setText(titulo);
			lbT.setFont(F_TITULO);
			lbT.setForeground(CINZA);
			lbV.setFont(F_VALOR);
			lbV.setForeground(TEXTO);
			lbS.setFont(F_SUB);
			lbS.setForeground(CINZA);
			add(lbT, BorderLayout.NORTH);
			add(lbV, BorderLayout.CENTER);
			add(lbS, BorderLayout.SOUTH);
		}
		void setTitulo(String t) { lbT.setText(t); }
		void setAcento(Color c) { acento = c; repaint(); }
		/**
		 * A neutral colour leaves the large value in TEXTO. The test is by reference, so only the
		 * CINZA constant itself counts as neutral.
		 */
		void set(String valor, String sub, Color corSub) {
			lbV.setText(valor);
			lbV.setForeground(corSub == CINZA ? TEXTO : corSub);
			lbS.setText(sub);
			lbS.setForeground(corSub);
		}
	}

	/** Grafico de barras horizontais. */
	private static class Barras extends Cartao {
		private static final long serialVersionUID = 1L;
		/**
		 * valor sets the bar length; texto is the right-hand label in full mode only.
		 */
		static class Item {
			String rotulo; int valor; String texto; Color cor;
			Item(String rotulo, int valor, String texto, Color cor) {
				this.rotulo = rotulo; this.valor = valor; this.texto = texto; this.cor = cor;
			}
		}
		private final String titulo;
		private String sub = "";
		private java.util.List<Item> itens = new java.util.ArrayList<>();
		/**
		 * Compact mode uses a smaller title, thin 3 px bars, a fixed 20 px step and shows only the
		 * raw count.
		 */
		private boolean fixa = false;
		Barras(String titulo) { super(new BorderLayout(), AZUL); this.titulo = titulo; }
		/** Versao compacta para usar dentro da linha de cards simples. */
		Barras comoLinhaFixa() { fixa = true; return this; }
		/**
		 * Replaces the list reference and repaints; mostra always passes a new list.
		 */
		void set(java.util.List<Item> l, String sub) { this.itens = l; this.sub = sub; repaint(); }
		@Override protected void paintComponent(Graphics g) {
			// super draws the Cartao background; the chart is painted over it.
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int x = 18, w = getWidth() - 34;
			g2.setFont(new Font("Segoe UI", Font.BOLD, fixa ? 12 : 14));
			g2.setColor(AZUL_ESCURO);
			g2.drawString(titulo, x, 22);
			g2.setFont(F_SUB);
			g2.setColor(CINZA);
			g2.drawString(sub, x, 37);
			if (itens.isEmpty()) {
				g2.drawString("sem dados", x, 62);
				g2.dispose();
				return;
			}
			// max starts at 1, so an all-zero list does not divide by zero. The largest item fills
			// the width.
			int max = 1;
			for (Item i : itens) max = Math.max(max, i.valor);
			// For a 280 px panel, disp = 224. With three items, h = min(22, max(8, 224 / 6)) = 22
			// and passo = min(38, 224 / 3) = 38.
			int topo = 46, disp = getHeight() - topo - 10;
			int h = Math.min(fixa ? 12 : 22, Math.max(8, disp / Math.max(1, itens.size() * 2)));
			int passo = Math.min(fixa ? 14 : 38, disp / Math.max(1, itens.size()));
			int y = topo;
			FontMetrics fm = g2.getFontMetrics();
			for (Item i : itens) {
				// rotulo truncado
				g2.setFont(F_SUB);
				g2.setColor(TEXTO);
				// Labels longer than 34 characters keep their first 33 plus an ellipsis.
				String r = i.rotulo.length() > 34 ? i.rotulo.substring(0, 33) + "\u2026" : i.rotulo;
				g2.drawString(r, x, y + fm.getAscent() - 2);
				if (fixa) {
					// barra propria abaixo do rotulo, valor a direita da barra
					g2.setColor(i.cor);
					// The compact bar uses width w − 90, leaving room for the count drawn at the
					// right.
					int bw = (int) ((double) (w - 90) * i.valor / max);
					g2.fillRoundRect(x + 0, y + 13, Math.max(3, bw), 3, 3, 3);
					g2.setColor(CINZA);
					String t = String.valueOf(i.valor);
					g2.drawString(t, getWidth() - 18 - fm.stringWidth(t), y + fm.getAscent() - 2);
					y += 20;
				} else {
					// A grey full-width track is drawn first and the coloured bar over it. The bar
					// is at least h wide so its rounded ends show even for small values.
					int by = y + 14;
					g2.setColor(new Color(0xECEFF5));
					g2.fillRoundRect(x, by, w, h, h, h);
					int bw = (int) ((double) w * i.valor / max);
					g2.setPaint(new GradientPaint(x, by, i.cor.brighter(), x + Math.max(bw, 1), by, i.cor));
					g2.fillRoundRect(x, by, Math.max(h, bw), h, h, h);
					g2.setColor(CINZA);
					// Right-aligned 18 px from the edge, on the label's baseline.
					g2.drawString(i.texto, getWidth() - 18 - fm.stringWidth(i.texto), y + fm.getAscent() - 2);
					y += passo;
				}
			}
			g2.dispose();
		}
	}

	/** Grafico de colunas verticais simples para a evolucao diaria. */
	private static class Colunas extends Cartao {
		private static final long serialVersionUID = 1L;
		private final String titulo;
		/**
		 * Empty by default, so only the title is drawn until set is called.
		 */
		private int[] v = new int[0];
		private String[] rot = new String[0];
		Colunas(String titulo) { super(new BorderLayout(), AZUL); this.titulo = titulo; }
		void set(int[] valores, String[] rotulos) { this.v = valores; this.rot = rotulos; repaint(); }
		@Override protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(new Font("Segoe UI", Font.BOLD, 14));
			g2.setColor(AZUL_ESCURO);
			g2.drawString(titulo, 18, 22);
			if (v.length == 0) { g2.dispose(); return; }
			// max starts at 1 for scaling and grid labels; maior starts at v[0] and reports the
			// true largest day.
			int max = 1, soma = 0, maior = v[0];
			for (int i : v) { max = Math.max(max, i); maior = Math.max(maior, i); soma += i; }
			g2.setFont(F_SUB);
			g2.setColor(CINZA);
			g2.drawString("total no per\u00edodo: " + soma + "  |  m\u00e9dia por dia: "
					+ new BigDecimal((double) soma / v.length).setScale(1, RoundingMode.HALF_UP)
					+ "  |  maior dia: " + maior, 18, 38);
			// Plot area runs from x=40, between y=52 and a baseline 28 px above the bottom.
			int x0 = 40, yb = getHeight() - 28, yt = 52;
			int larg = getWidth() - x0 - 20;
			// Integer width per column. At a 700 px width, larg = 640 and cw = 21, so the value
			// labels appear (cw > 18).
			int cw = larg / v.length;
			// grade
			g2.setColor(new Color(0xE6E9F0));
			g2.setStroke(new BasicStroke(1f));
			// Five grid lines with integer labels max·k/4; for max 10 they read 0, 2, 5, 7, 10.
			for (int k = 0; k <= 4; k++) {
				int yy = yb - (yb - yt) * k / 4;
				g2.drawLine(x0, yy, x0 + larg, yy);
				g2.setColor(CINZA);
				g2.drawString(String.valueOf(max * k / 4), 8, yy + 4);
				g2.setColor(new Color(0xE6E9F0));
			}
			FontMetrics fm = g2.getFontMetrics();
			for (int i = 0; i < v.length; i++) {
				int bh = (int) ((double) (yb - yt) * v[i] / max);
				int bx = x0 + i * cw + 3;
				// The last index is today in the data from carrega.
				Color c = i == v.length - 1 ? VERDE : AZUL; // hoje em verde
				g2.setPaint(new GradientPaint(bx, yb - bh, c.brighter(), bx, yb, c));
				g2.fillRoundRect(bx, yb - bh, Math.max(3, cw - 6), Math.max(bh, 1), 5, 5);
				if (v[i] > 0 && cw > 18) {
					g2.setColor(TEXTO);
					String t = String.valueOf(v[i]);
					g2.drawString(t, bx + (cw - 6 - fm.stringWidth(t)) / 2, yb - bh - 3);
				}
				// A date label under every third column and under the last one, to avoid overlap.
				if (i % 3 == 0 || i == v.length - 1) {
					g2.setColor(CINZA);
					g2.drawString(rot[i], bx - 2, yb + 15);
				}
			}
			g2.dispose();
		}
	}

	/* ================= renderizadores da lista detalhada ================= */

	private static class RenderDias extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		/**
		 * The limits 30, 15 and 5 are fixed here. Selected rows keep the selection colours set by
		 * super. Values that are not Integer count as 0 and show green.
		 */
		@Override public Component getTableCellRendererComponent(JTable t, Object val, boolean sel, boolean foco, int row, int col) {
			Component c = super.getTableCellRendererComponent(t, val, sel, foco, row, col);
			setHorizontalAlignment(SwingConstants.RIGHT);
			int dias = val instanceof Integer ? (Integer) val : 0;
			if (!sel) c.setForeground(dias > 30 ? VERMELHO : dias > 15 ? LARANJA : dias > 5 ? new Color(0xB48200) : VERDE);
			setFont(getFont().deriveFont(Font.BOLD));
			return c;
		}
	}

	private static class RenderItens extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		/**
		 * Orders with zero items are shown in bold red; other counts are plain, and selected rows
		 * keep the selection colours.
		 */
		@Override public Component getTableCellRendererComponent(JTable t, Object val, boolean sel, boolean foco, int row, int col) {
			Component c = super.getTableCellRendererComponent(t, val, sel, foco, row, col);
			setHorizontalAlignment(SwingConstants.CENTER);
			boolean zero = val instanceof Integer && (Integer) val == 0;
			if (!sel) c.setForeground(zero ? VERMELHO : TEXTO);
			setFont(getFont().deriveFont(zero ? Font.BOLD : Font.PLAIN));
			return c;
		}
	}

}
