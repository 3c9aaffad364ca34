/*
 * Builds a manager-only Swing dashboard of sales orders. Each refresh reads the header controls on
 * the event thread, then runs a batch of count, sum and grouped queries on a SwingWorker. Those
 * results are collected into a Dados snapshot, which mostra pushes into KPI cards, bar charts, a
 * 30-day column chart and a detail table. The carregando flag stops a second refresh from starting
 * while one is running, and it also mutes the list combo while mostra refills it. The start date
 * and delivery-control flag of the last load are kept in fields. This lets the detail table, which
 * is queried directly on the event thread, use the same filters as the numbers above it.
 */
package erp.gestao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.util.List;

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
 * Internal frame that holds every widget as a field, so a load can update them in place instead of
 * rebuilding the screen.
 */
public class EDashboardPedidos extends EFilho {

	private static final long serialVersionUID = 1L;

	/**
	 * Prefixed by variacao when the current value is above the previous one.
	 */
	private static final String SETA_ALTA = String.valueOf('\u25B2');

	/**
	 * Prefixed by variacao when the current value is below the previous one.
	 */
	private static final String SETA_QUEDA = String.valueOf('\u25BC');

	/**
	 * Suffix that variacao appends to the day-over-day comparisons.
	 */
	private static final String CMP_DIA = "vs dia anterior";

	private static final String CMP_MES = "vs mês anterior";

	// Filtros de status: não cancelado/não autorizado, financeiro ainda
	// pendente e pedido em aberto
	private static final String NC = " AND COALESCE(P.STATUSPED,'A') NOT IN ('C','N') ";

	/**
	 * A blank or whitespace-only STATUSFIN is treated as 'A', so orders with no financial status
	 * still count as pending. Codes P, F, G and N (labelled by nomeFin) and E and D are excluded.
	 */
	private static final String FIN_PENDENTE = " AND COALESCE(NULLIF(TRIM(P.STATUSFIN),''),'A') NOT IN ('P','F','N','G','E','D') ";

	/**
	 * Like NC, but also drops 'F', which nomeStatus shows as Fechado, so only orders still open
	 * remain.
	 */
	private static final String ABERTO = " AND COALESCE(P.STATUSPED,'A') NOT IN ('F','C','N') ";

	// Pedido ligado a uma venda / ligado a uma venda com nota autorizada
	private static final String VINCULO = " EXISTS (SELECT 1 FROM VDVENDAPED X"
			+ " WHERE X.CODEMPPE=P.CODEMP AND X.CODFILIALPE=P.CODFILIAL AND X.CODPED=P.CODPED) ";

	/**
	 * X's own CODEMP, CODFILIAL, TIPOVENDA and CODVENDA identify the sale, while CODEMPPE,
	 * CODFILIALPE and CODPED point back at the order. Both EXISTS fragments refer to alias P, so
	 * any query using them must read VDPEDIDO as P.
	 */
	private static final String COM_NOTA = " EXISTS (SELECT 1 FROM VDVENDAPED X, VDVENDA V"
			+ " WHERE X.CODEMPPE=P.CODEMP AND X.CODFILIALPE=P.CODFILIAL AND X.CODPED=P.CODPED"
			+ " AND V.CODEMP=X.CODEMP AND V.CODFILIAL=X.CODFILIAL AND V.TIPOVENDA=X.TIPOVENDA"
			+ " AND V.CODVENDA=X.CODVENDA AND V.STATUSNFE='N') ";

	/**
	 * First of three aging limits in days, allowed range 1 to 999, default 5. mostra reads the
	 * three as ascending upper limits when it builds the bucket chart.
	 */
	private final JSpinner spX1 = new JSpinner(new SpinnerNumberModel(5, 1, 999, 1));

	private final JSpinner spX2 = new JSpinner(new SpinnerNumberModel(15, 1, 999, 1));

	private final JSpinner spX3 = new JSpinner(new SpinnerNumberModel(30, 1, 999, 1));

	/**
	 * The selected index (0 to 3) is used directly by inicioPeriodo and by the label array in
	 * carrega, so the order of these items must stay in step with both.
	 */
	private final JComboBox<String> cbPeriodo = new JComboBox<String>(new String[] { "Hoje", "Mês atual", "Ano atual", "Desde a data inicial" });

	/**
	 * Filled by mostra after each load; its selected index picks the query mode in atualizarLista.
	 */
	private final JComboBox<String> cbLista = new JComboBox<String>();

	/**
	 * Lower bound on emission date for the pending figures and the detail list. It is read through
	 * DashUI.dataInicial.
	 */
	private final JSpinner spDataIni = DashUI.spinnerDataInicial();

	/**
	 * Start date of the last completed load, null until the first mostra. atualizarLista prefers
	 * it, so moving the spinner without refreshing does not change the list's filter.
	 */
	private LocalDate dtIniAtual = null;

	private final JButton btAtualizar = new JButton("Atualizar");

	private final JButton btImprimir = new JButton("Imprimir");

	/**
	 * Same panel as the scrolling body, kept so printing captures the dashboard without the
	 * header.
	 */
	private JPanel corpoImp;

	private final JLabel lbAtualizado = new JLabel(" ");

	private final JLabel lbModelo = new JLabel(" ");

	// Faixa 1: pedidos
	private final DashUI.Kpi kDia = new DashUI.Kpi("Pedidos de hoje", DashUI.AZUL);

	private final DashUI.Kpi kValorDia = new DashUI.Kpi("Valor dos pedidos de hoje", DashUI.VERDE);

	private final DashUI.Kpi kMes = new DashUI.Kpi("Pedidos no mês", DashUI.AZUL);

	private final DashUI.Kpi kValorMes = new DashUI.Kpi("Valor dos pedidos no mês", DashUI.VERDE);

	private final DashUI.Kpi kTicket = new DashUI.Kpi("Ticket médio (mês)", DashUI.ROXO);

	private final DashUI.Kpi kAbertos = new DashUI.Kpi("Pedidos pendentes", DashUI.LARANJA);

	// Faixa 2: aging dos pendentes
	private final DashUI.Kpi kAging1 = new DashUI.Kpi("", DashUI.AMARELO);

	private final DashUI.Kpi kAging2 = new DashUI.Kpi("", DashUI.LARANJA);

	private final DashUI.Kpi kAging3 = new DashUI.Kpi("", DashUI.VERMELHO);

	private final DashUI.Kpi kMaisAntigo = new DashUI.Kpi("Pedido pendente mais antigo", DashUI.CINZA);

	private final DashUI.Barras bFaixas = new DashUI.Barras("Pendentes por tempo parado");

	private final DashUI.Barras bStatus = new DashUI.Barras("Por status do pedido");

	private final DashUI.Barras bFin = new DashUI.Barras("Por status financeiro");

	// Faixa 3: faturamento
	private final DashUI.Kpi kF1 = new DashUI.Kpi("", DashUI.AZUL);

	private final DashUI.Kpi kF2 = new DashUI.Kpi("", DashUI.VERDE);

	private final DashUI.Kpi kF3 = new DashUI.Kpi("", DashUI.ROXO);

	private final DashUI.Kpi kF4 = new DashUI.Kpi("", DashUI.LARANJA);

	private final DashUI.Barras bVend = new DashUI.Barras("Vendedores com mais pedidos");

	private final DashUI.Barras bCli = new DashUI.Barras("Clientes com mais pedidos");

	private final DashUI.Barras bProd = new DashUI.Barras("Produtos mais vendidos (valor)");

	// Faixa 4: envio e entrega (só modelo com controle)
	private final DashUI.Kpi kE1 = new DashUI.Kpi("Pedidos a enviar", DashUI.AMARELO);

	private final DashUI.Kpi kE2 = new DashUI.Kpi("Enviados, ainda não entregues", DashUI.AZUL);

	/**
	 * Title is set in mostra from the second threshold.
	 */
	private final DashUI.Kpi kE3 = new DashUI.Kpi("", DashUI.VERMELHO);

	private final DashUI.Kpi kE4 = new DashUI.Kpi("Tempo médio envio até entrega", DashUI.VERDE);

	private final DashUI.Barras bEnviadoPor = new DashUI.Barras("Enviados por").comoLinhaFixa();

	// Faixa 5: evolução
	private final DashUI.Colunas cEvolucao = new DashUI.Colunas("Pedidos por dia (últimos 30 dias)");

	/**
	 * Column order here must match the row arrays built in atualizarLista and the width array in
	 * painelLista. Cells are read-only because isCellEditable always returns false.
	 */
	private final DefaultTableModel modeloLista = new DefaultTableModel(
			new Object[] { "Pedido", "Data", "Dias", "Cliente", "Vendedor", "Status", "Financeiro", "Entrega", "Valor" }, 0) {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int r, int c) {
			return false;
		}
	};

	private final JTable tabLista = new JTable(modeloLista);

	private final JLabel lbTituloLista = new JLabel(" ");

	/**
	 * Hidden or shown by mostra depending on whether delivery control is on.
	 */
	private JPanel secaoEntrega;

	private JPanel linhaEntrega;

	/**
	 * True while a background load runs and while mostra refills the combo. It blocks new
	 * refreshes, printing, and list reloads triggered by the combo.
	 */
	private boolean carregando = false;

	private boolean baseAtual = false;

	/**
	 * Delivery-control flag from the last load. atualizarLista uses it to decide whether to select
	 * STATUSENTREGAPED.
	 */
	private boolean ctrlAtual = false;

	@Override
	public void setConexao(Connection cn) {

		// When negaSeNaoGerente returns true, the connection is never handed to the superclass.
		if (DashUI.negaSeNaoGerente(this)) {
			return;
		}

		super.setConexao(cn);
	}

	public EDashboardPedidos() {

		super(true);

		// Without manager permission the constructor returns early. No controls, listeners or load
		// are created in that case.
		if (!Aplicativo.bPermicoesGeren) {
			return;
		}

		setTitulo("Dashboard Pedidos");
		Dimension dm = Aplicativo.telaPrincipal.getSize();
		dm.height = dm.height - 9;
		dm.width = dm.width - 9;
		// Example: a 1280x800 main window gives dm 1271x791, so the frame is 1260x666.
		setAtribos(0, 0, dm.width - 11, dm.height - 125);
		montaTela();
		// The period listener is already attached, so this change from index 0 to 1 fires it and
		// starts the first load. The call on the next line then hits the carregando guard and
		// returns.
		cbPeriodo.setSelectedIndex(1);
		atualizar();
	}

	/**
	 * Builds the layout top-down. The order of corpo.add calls is the order on screen and in
	 * print.
	 */
	private void montaTela() {

		JPanel raiz = new JPanel(new BorderLayout(0, 10));
		raiz.setBackground(DashUI.FUNDO);
		raiz.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		raiz.add(cabecalho(), BorderLayout.NORTH);

		JPanel corpo = new JPanel();
		// The printing code receives this panel, not raiz, so the gradient header and filters are
		// not part of the printed body.
		corpoImp = corpo;
		corpo.setLayout(new BoxLayout(corpo, BoxLayout.Y_AXIS));
		corpo.setBackground(DashUI.FUNDO);
		corpo.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));

		// Six equal cards in one row, each 100 pixels high.
		corpo.add(linha(6, 100, kDia, kValorDia, kMes, kValorMes, kTicket, kAbertos));
		corpo.add(espaco());

		corpo.add(titulo("Pedidos pendentes: tempo parado"));
		corpo.add(linha(4, 118, kAging1, kAging2, kAging3, kMaisAntigo));
		corpo.add(espaco());
		corpo.add(linha(3, 250, bFaixas, bStatus, bFin));
		corpo.add(espaco());

		corpo.add(titulo("Faturamento e nota fiscal"));
		corpo.add(linha(4, 118, kF1, kF2, kF3, kF4));
		corpo.add(espaco());
		corpo.add(linha(3, 290, bVend, bCli, bProd));
		corpo.add(espaco());

		// Só aparece com o controle de envio e entrega ligado
		secaoEntrega = new JPanel();
		secaoEntrega.setLayout(new BoxLayout(secaoEntrega, BoxLayout.Y_AXIS));
		secaoEntrega.setOpaque(false);
		secaoEntrega.setAlignmentX(Component.LEFT_ALIGNMENT);
		secaoEntrega.add(titulo("Envio e entrega"));
		linhaEntrega = linha(5, 118, kE1, kE2, kE3, kE4, bEnviadoPor);
		secaoEntrega.add(linhaEntrega);
		secaoEntrega.add(espaco());
		corpo.add(secaoEntrega);

		corpo.add(linha(1, 220, cEvolucao));
		corpo.add(espaco());
		corpo.add(painelLista());

		JScrollPane sp = new JScrollPane(corpo);
		sp.setBorder(BorderFactory.createEmptyBorder());
		// Scroll step in pixels per mouse-wheel notch or arrow click, so the long body scrolls at
		// a usable speed.
		sp.getVerticalScrollBar().setUnitIncrement(18);
		sp.getViewport().setBackground(DashUI.FUNDO);
		raiz.add(sp, BorderLayout.CENTER);

		// pnCliente comes from EFilho and is the frame's content area.
		pnCliente.add(raiz);

		btImprimir.setToolTipText("Imprime o dashboard em folha paisagem, colorido");
		btImprimir.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				imprimir();
			}
		});

		btAtualizar.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				atualizar();
			}
		});

		// Changing the period reloads everything, because all period-based figures come from
		// carrega.
		cbPeriodo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				atualizar();
			}
		});

		cbLista.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// mostra sets carregando while it clears and refills this combo, and those changes
				// fire action events. This guard keeps them from running atualizarLista several
				// times. The item-count check skips events fired while the combo is empty.
				if (!carregando && cbLista.getItemCount() > 0) {
					atualizarLista();
				}
			}
		});

		adicBotaoSair();
	}

	private JPanel cabecalho() {

		// Stays transparent (setOpaque false) and paints its own gradient, so the child panels,
		// also transparent, show it through.
		JPanel p = new JPanel(new BorderLayout(12, 0)) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				// Horizontal gradient from a fixed purple RGB on the left to DashUI.AZUL at the
				// right edge. The same two colours are passed to the print routine.
				g2.setPaint(new GradientPaint(0, 0, new Color(76, 29, 149), getWidth(), 0, DashUI.AZUL));
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.dispose();
			}
		};

		p.setOpaque(false);
		p.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));

		JLabel t = new JLabel("Dashboard de Pedidos");
		t.setFont(new Font("Segoe UI", Font.BOLD, 22));
		t.setForeground(Color.WHITE);

		lbAtualizado.setFont(DashUI.F_SUB);
		lbAtualizado.setForeground(new Color(215, 205, 245));

		lbModelo.setFont(DashUI.F_SUB);
		lbModelo.setForeground(new Color(255, 236, 170));

		// Three stacked rows: title, model description and last-update time.
		JPanel esq = new JPanel(new GridLayout(3, 1));
		esq.setOpaque(false);
		esq.add(t);
		esq.add(lbModelo);
		esq.add(lbAtualizado);
		p.add(esq, BorderLayout.WEST);

		JPanel dir = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
		dir.setOpaque(false);
		dir.add(rotulo("Data inicial:"));
		dir.add(spDataIni);
		dir.add(rotulo("Período:"));
		dir.add(cbPeriodo);
		dir.add(rotulo("Pendentes há mais de"));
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

	private void imprimir() {

		// Backs up the disabled print button during a load. It prevents printing while the header
		// still reads "Carregando...".
		if (carregando) {
			Funcoes.mensagemInforma(this, "Aguarde o carregamento terminar para imprimir.");
			return;
		}

		String[] info = new String[2];
		// First print header line: update time, plus the model text when there is one. The second
		// line restates the filters used.
		info[0] = lbAtualizado.getText()
				+ (lbModelo.getText().trim().length() > 0 ? "   |   " + lbModelo.getText().trim() : "");
		info[1] = "Data inicial: " + new SimpleDateFormat("dd/MM/yyyy").format(spDataIni.getValue())
				+ "   |   Período: " + cbPeriodo.getSelectedItem()
				+ "   |   Pendentes há mais de " + spX1.getValue() + ", " + spX2.getValue() + " e " + spX3.getValue() + " dias";

		// Passes the body panel, title, the two info lines and the header gradient colours, so the
		// printout matches the screen.
		DashImpressao.imprimir(this, corpoImp, "Dashboard de Pedidos", info, new Color(76, 29, 149), DashUI.AZUL, DashUI.FUNDO);
	}

	private JLabel rotulo(String s) {

		JLabel l = new JLabel(s);
		l.setForeground(Color.WHITE);
		l.setFont(DashUI.F_TITULO);
		return l;
	}

	private JLabel titulo(String s) {

		JLabel l = new JLabel(s);
		l.setFont(new Font("Segoe UI", Font.BOLD, 15));
		l.setForeground(DashUI.AZUL_ESCURO);
		l.setAlignmentX(Component.LEFT_ALIGNMENT);
		l.setBorder(BorderFactory.createEmptyBorder(0, 2, 6, 0));
		return l;
	}

	private JPanel espaco() {

		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setPreferredSize(new Dimension(1, 12));
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
		return p;
	}

	/**
	 * One-row grid with equal column widths and 10-pixel gaps. The maximum height keeps the
	 * vertical BoxLayout from stretching the row. The preferred width of 100 is a floor, since the
	 * row fills the available width.
	 */
	private JPanel linha(int colunas, int altura, JPanel... itens) {

		JPanel p = new JPanel(new GridLayout(1, colunas, 10, 0));
		p.setOpaque(false);
		for (JPanel k : itens) {
			p.add(k);
		}
		p.setPreferredSize(new Dimension(100, altura));
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, altura));
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		return p;
	}

	private JPanel painelLista() {

		JPanel p = new DashUI.Cartao(new BorderLayout(0, 6), DashUI.AZUL);

		JPanel topo = new JPanel(new BorderLayout(10, 0));
		topo.setOpaque(false);
		lbTituloLista.setFont(new Font("Segoe UI", Font.BOLD, 14));
		lbTituloLista.setForeground(DashUI.AZUL_ESCURO);
		topo.add(lbTituloLista, BorderLayout.WEST);
		topo.add(cbLista, BorderLayout.EAST);
		p.add(topo, BorderLayout.NORTH);

		tabLista.setRowHeight(22);
		tabLista.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		tabLista.getTableHeader().setFont(DashUI.F_TITULO);
		tabLista.setShowGrid(false);
		tabLista.setIntercellSpacing(new Dimension(0, 1));
		// Preferred widths in the same column order as modeloLista: order number through value.
		int[] larg = { 70, 85, 55, 280, 160, 90, 90, 90, 110 };
		for (int i = 0; i < larg.length; i++) {
			tabLista.getColumnModel().getColumn(i).setPreferredWidth(larg[i]);
		}
		DefaultTableCellRenderer dir = new DefaultTableCellRenderer();
		dir.setHorizontalAlignment(SwingConstants.RIGHT);
		// Column 2 (days) uses DashUI.RenderDias. Column 8 already holds a formatted money string
		// and is only right-aligned.
		tabLista.getColumnModel().getColumn(2).setCellRenderer(new DashUI.RenderDias());
		tabLista.getColumnModel().getColumn(8).setCellRenderer(dir);

		JScrollPane sp = new JScrollPane(tabLista);
		sp.setBorder(BorderFactory.createLineBorder(new Color(225, 229, 238)));
		sp.setPreferredSize(new Dimension(100, 270));
		p.add(sp, BorderLayout.CENTER);

		p.setPreferredSize(new Dimension(100, 330));
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 330));
		p.setAlignmentX(Component.LEFT_ALIGNMENT);
		return p;
	}

	// ===================================================================
	// Coleta dos números (thread de fundo)
	// ===================================================================

	private static class Dados {

		/**
		 * Start date used by this load, copied to dtIniAtual by mostra.
		 */
		LocalDate dtIni;

		boolean base;

		boolean ctrl;

		/**
		 * Set to false only when the preferences query throws. In that case base and ctrl stay
		 * false.
		 */
		boolean prefOk = true;

		// faixa 1: pedidos
		int pedDia;

		/**
		 * Yesterday's count, compared against pedDia.
		 */
		int pedDiaAnt;

		int pedMes;

		/**
		 * Previous month up to the same day number as today. See fimMesAnt in carrega.
		 */
		int pedMesAnt;

		int pendentes;

		int perTotal;

		int perFechados;

		int perFaturados;

		int perComNota;

		/**
		 * Derived as perTotal minus perComNota rather than queried.
		 */
		int perSemNota;

		BigDecimal valDia = BigDecimal.ZERO;

		BigDecimal valDiaAnt = BigDecimal.ZERO;

		BigDecimal valMes = BigDecimal.ZERO;

		BigDecimal valMesAnt = BigDecimal.ZERO;

		BigDecimal valPendentes = BigDecimal.ZERO;

		BigDecimal valPerTotal = BigDecimal.ZERO;

		BigDecimal valComNota = BigDecimal.ZERO;

		BigDecimal valSemNota = BigDecimal.ZERO;

		BigDecimal valFaturados = BigDecimal.ZERO;

		BigDecimal valFechados = BigDecimal.ZERO;

		/**
		 * One entry per age: {days since emission Integer, count Integer, value BigDecimal}, in
		 * ascending order of days.
		 */
		List<Object[]> pendentesPorDias = new ArrayList<Object[]>();

		/**
		 * Entries from grupo: {status code String, count Integer, value BigDecimal}.
		 */
		List<Object[]> porStatus = new ArrayList<Object[]>();

		List<Object[]> porFin = new ArrayList<Object[]>();

		List<Object[]> vendedores = new ArrayList<Object[]>();

		List<Object[]> clientes = new ArrayList<Object[]>();

		/**
		 * Shaped differently from the other lists: {description String, quantity BigDecimal, value
		 * BigDecimal}.
		 */
		List<Object[]> produtos = new ArrayList<Object[]>();

		// faixa 4 (só modelo com controle)
		List<Object[]> enviadoPor = new ArrayList<Object[]>();

		int aEnviar;

		int transito;

		int entreguesPeriodo;

		int atrasadas;

		BigDecimal valAEnviar = BigDecimal.ZERO;

		BigDecimal valTransito = BigDecimal.ZERO;

		List<Object[]> transitoPorDias = new ArrayList<Object[]>();

		/**
		 * Null when no delivered order in the period has a ship date, so the card shows "-"
		 * instead of zero.
		 */
		Double tempoMedioEntrega;

		// faixa 5
		int[] evolucao = new int[30];

		String[] diasEvolucao = new String[30];

		int x1;

		int x2;

		int x3;

		/**
		 * Lowercase period label used in card titles and chart subtitles.
		 */
		String periodo;
	}

	/**
	 * Reads every control on the event thread and hands plain values to the worker, so the
	 * background query code never reads Swing components.
	 */
	private void atualizar() {

		if (carregando) {
			return;
		}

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

			@Override
			protected Dados doInBackground() throws Exception {
				// Runs carrega off the event thread, on the shared application connection.
				return carrega(Aplicativo.con, x1, x2, x3, per, dtIni);
			}

			@Override
			protected void done() {
				try {
					// get() rethrows any failure from carrega wrapped in an ExecutionException.
					// That is why the label prefers the cause's message.
					mostra(get());
					lbAtualizado.setText("Atualizado em " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
				} catch (Exception err) {
					err.printStackTrace();
					lbAtualizado.setText("Erro ao carregar: " + (err.getCause() != null ? err.getCause().getMessage() : err.getMessage()));
				}
				// Reached whether mostra succeeded or failed, so a failed load never leaves the
				// buttons disabled or the flag stuck.
				carregando = false;
				btAtualizar.setEnabled(true);
				btImprimir.setEnabled(true);
			}
		}.execute();
	}

	// ===================================================================
	// Consultas
	// ===================================================================

	private static void param(PreparedStatement ps, Object[] p) throws SQLException {
		// Binds values 1-based in array order. Callers must pass them in the order of the ? marks,
		// usually company, branch, start date, end date.
		for (int i = 0; i < p.length; i++) {
			ps.setObject(i + 1, p[i]);
		}
	}

	/**
	 * Returns the first column of the first row, or 0 if there is no row.
	 */
	private static int qtd(Connection con, String sql, Object... p) throws SQLException {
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
	 * SUM over no matching rows returns NULL, which bd turns into zero.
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
	 * Expects three columns per row: a label (null becomes "", otherwise trimmed), an integer
	 * count and a decimal value (null becomes zero).
	 */
	private static List<Object[]> grupo(Connection con, String sql, Object... p) throws SQLException {
		List<Object[]> l = new ArrayList<Object[]>();
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			param(ps, p);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				l.add(new Object[] { rs.getString(1) == null ? "" : rs.getString(1).trim(), rs.getInt(2), bd(rs.getBigDecimal(3)) });
			}
			rs.close();
			return l;
		} finally {
			ps.close();
		}
	}

	private static BigDecimal bd(BigDecimal v) {
		return v == null ? BigDecimal.ZERO : v;
	}

	/**
	 * Converts to java.sql.Date for binding and for SimpleDateFormat, which takes a
	 * java.util.Date.
	 */
	private static java.sql.Date d(LocalDate l) {
		return java.sql.Date.valueOf(l);
	}

	// Início do período escolhido no topo
	private static LocalDate inicioPeriodo(int per, LocalDate hoje, LocalDate dtIni) {
		// Period 0 is today only, 1 is the first of the month, 2 is the first of the year, and any
		// other index uses the chosen start date.
		return per == 0 ? hoje : per == 1 ? hoje.withDayOfMonth(1) : per == 2 ? hoje.withDayOfYear(1) : dtIni;
	}

	// Pendente: não cancelado nem não autorizado, financeiro ainda em aberto
	// e emitido a partir da data inicial
	private static String pendencia(LocalDate dtIni) {
		// The date is written into the SQL as its ISO yyyy-MM-dd text, not bound, so this fragment
		// adds no parameters.
		return NC + FIN_PENDENTE + " AND P.DTEMITPED >= '" + dtIni + "' ";
	}

	// ===================================================================
	// Coleta dos números (thread de fundo)
	// ===================================================================

	Dados carrega(Connection con, int x1, int x2, int x3, int per, LocalDate dtIni) throws SQLException {

		// Runs on the worker thread. It reads the preference flags first, because ctrl decides
		// whether band 4 is queried at all, then fills the bands in order. It commits at the end
		// when auto-commit is off.
		Dados r = new Dados();
		r.dtIni = dtIni;
		r.x1 = x1;
		r.x2 = x2;
		r.x3 = x3;

		int emp = Aplicativo.iCodEmp;
		// Branch code for the order table from ListaCampos. Every order query binds it as the
		// second parameter.
		int fil = ListaCampos.getMasterFilial("VDPEDIDO");

		try {
			PreparedStatement ps = con.prepareStatement("SELECT PEDIDOBASEVENDA, CTRLENVIOPED FROM SGPREFERE10"
					+ " WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, emp);
			// The preferences row is keyed by its own branch lookup, separate from the order
			// table's.
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE10"));
			ResultSet rs = ps.executeQuery();
			// When no row exists, base and ctrl stay false and prefOk stays true.
			if (rs.next()) {
				r.base = "S".equals(rs.getString(1));
				r.ctrl = "S".equals(rs.getString(2));
			}
			rs.close();
			ps.close();
		} catch (SQLException err) {
			// Preferências ausentes: segue com o modelo padrão
			r.prefOk = false;
			// Rolls back after the failed select so the queries that follow run in a fresh
			// transaction.
			if (!con.getAutoCommit()) {
				con.rollback();
			}
		}

		LocalDate hoje = LocalDate.now();
		LocalDate iniMes = hoje.withDayOfMonth(1);
		LocalDate iniMesAnt = iniMes.minusMonths(1);
		// Cuts the previous month at today's day number so month-to-date compares like with like.
		// On day 10, iniMesAnt plus 9 is day 10 of last month. On day 31, when last month has 30
		// days, min(31, 30) - 1 = 29 gives its last day.
		LocalDate fimMesAnt = iniMesAnt.plusDays(Math.min(hoje.getDayOfMonth(), iniMesAnt.lengthOfMonth()) - 1);
		LocalDate iniPer = inicioPeriodo(per, hoje, dtIni);

		// per must be 0 to 3, matching the cbPeriodo items.
		r.periodo = new String[] { "hoje", "mês atual", "ano atual", "desde a data inicial" }[per];

		// The first two ? marks are always company and branch. pdata adds two more for the date
		// range, inclusive at both ends.
		String base = "FROM VDPEDIDO P WHERE P.CODEMP=? AND P.CODFILIAL=? ";
		String pdata = " AND P.DTEMITPED BETWEEN ? AND ? ";

		// Faixa 1
		r.pedDia = qtd(con, "SELECT COUNT(*) " + base + NC + pdata, emp, fil, d(hoje), d(hoje));
		r.pedDiaAnt = qtd(con, "SELECT COUNT(*) " + base + NC + pdata, emp, fil, d(hoje.minusDays(1)), d(hoje.minusDays(1)));
		r.valDia = valor(con, "SELECT SUM(P.VLRLIQPED) " + base + NC + pdata, emp, fil, d(hoje), d(hoje));
		r.valDiaAnt = valor(con, "SELECT SUM(P.VLRLIQPED) " + base + NC + pdata, emp, fil, d(hoje.minusDays(1)), d(hoje.minusDays(1)));
		r.pedMes = qtd(con, "SELECT COUNT(*) " + base + NC + pdata, emp, fil, d(iniMes), d(hoje));
		r.pedMesAnt = qtd(con, "SELECT COUNT(*) " + base + NC + pdata, emp, fil, d(iniMesAnt), d(fimMesAnt));
		r.valMes = valor(con, "SELECT SUM(P.VLRLIQPED) " + base + NC + pdata, emp, fil, d(iniMes), d(hoje));
		r.valMesAnt = valor(con, "SELECT SUM(P.VLRLIQPED) " + base + NC + pdata, emp, fil, d(iniMesAnt), d(fimMesAnt));

		// The database computes each pending order's age in days and groups by it. This query
		// ignores the period selector and is bounded only by the start date inside pendencia, so
		// it binds just two parameters.
		PreparedStatement ps = con.prepareStatement(
				"SELECT T.DIAS, COUNT(*), SUM(T.V) FROM (SELECT CAST(CURRENT_DATE - P.DTEMITPED AS INTEGER) DIAS, P.VLRLIQPED V "
						+ base + pendencia(dtIni) + ") T GROUP BY T.DIAS ORDER BY T.DIAS");
		ps.setInt(1, emp);
		ps.setInt(2, fil);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			r.pendentesPorDias.add(new Object[] { rs.getInt(1), rs.getInt(2), bd(rs.getBigDecimal(3)) });
			// Totals are summed from the grouped rows, so pendentes always equals the sum of the
			// counts in pendentesPorDias.
			r.pendentes += rs.getInt(2);
			r.valPendentes = r.valPendentes.add(bd(rs.getBigDecimal(3)));
		}
		rs.close();
		ps.close();

		// Faixa 3 (pedidos emitidos no período)
		r.perTotal = qtd(con, "SELECT COUNT(*) " + base + NC + pdata, emp, fil, d(iniPer), d(hoje));
		r.valPerTotal = valor(con, "SELECT SUM(P.VLRLIQPED) " + base + NC + pdata, emp, fil, d(iniPer), d(hoje));

		// No NC filter here: STATUSPED='F' already rules out C and N.
		r.perFechados = qtd(con, "SELECT COUNT(*) " + base + pdata + " AND P.STATUSPED='F' ", emp, fil, d(iniPer), d(hoje));
		r.valFechados = valor(con, "SELECT SUM(P.VLRLIQPED) " + base + pdata + " AND P.STATUSPED='F' ", emp, fil, d(iniPer), d(hoje));

		// Pedidos ligados a uma venda e pedidos com nota autorizada
		r.perFaturados = qtd(con, "SELECT COUNT(*) " + base + NC + pdata + " AND " + VINCULO, emp, fil, d(iniPer), d(hoje));
		r.valFaturados = valor(con, "SELECT SUM(P.VLRLIQPED) " + base + NC + pdata + " AND " + VINCULO, emp, fil, d(iniPer), d(hoje));
		r.perComNota = qtd(con, "SELECT COUNT(*) " + base + NC + pdata + " AND " + COM_NOTA, emp, fil, d(iniPer), d(hoje));
		r.valComNota = valor(con, "SELECT SUM(P.VLRLIQPED) " + base + NC + pdata + " AND " + COM_NOTA, emp, fil, d(iniPer), d(hoje));
		// COM_NOTA rows are a subset of the same NC-filtered period rows as perTotal, so the
		// difference counts orders without an authorised invoice.
		r.perSemNota = r.perTotal - r.perComNota;
		r.valSemNota = r.valPerTotal.subtract(r.valComNota);

		// Null, blank and '*' are folded into 'A' so they group together. porStatus has no NC, so
		// cancelled and unauthorised orders show up, unlike porFin.
		String colStatus = "CASE WHEN COALESCE(TRIM(P.STATUSPED),'') IN ('','*') THEN 'A' ELSE TRIM(P.STATUSPED) END";
		r.porStatus = grupo(con,
				"SELECT T.S, COUNT(*), SUM(T.V) FROM (SELECT " + colStatus + " S, P.VLRLIQPED V " + base + pdata
						+ ") T GROUP BY T.S ORDER BY 2 DESC",
				emp, fil, d(iniPer), d(hoje));
		r.porFin = grupo(con,
				"SELECT T.S, COUNT(*), SUM(T.V) FROM (SELECT COALESCE(NULLIF(TRIM(P.STATUSFIN),''),'A') S, P.VLRLIQPED V " + base + NC + pdata + ") T GROUP BY T.S ORDER BY 2 DESC",
				emp, fil, d(iniPer), d(hoje));

		// Aggregates by seller key first, then LEFT JOINs the name. Orders whose seller has no
		// record still count, under "(sem vendedor)". Top 6 by count, ties broken by value.
		r.vendedores = grupo(con,
				"SELECT FIRST 6 COALESCE(V.NOMEVEND, '(sem vendedor)'), T.QTD, T.VLR FROM (SELECT P.CODEMPVD, P.CODFILIALVD, "
						+ "P.CODVEND, COUNT(*) QTD, SUM(P.VLRLIQPED) VLR " + base + NC + pdata
						+ " GROUP BY 1,2,3) T LEFT JOIN VDVENDEDOR V ON V.CODEMP=T.CODEMPVD AND V.CODFILIAL="
						+ "T.CODFILIALVD AND V.CODVEND=T.CODVEND ORDER BY T.QTD DESC, T.VLR DESC",
				emp, fil, d(iniPer), d(hoje));

		r.clientes = grupo(con,
				"SELECT FIRST 6 COALESCE(C.RAZCLI, '(sem cliente)'), T.QTD, T.VLR FROM (SELECT P.CODEMPCL, P.CODFILIALCL, "
						+ "P.CODCLI, COUNT(*) QTD, SUM(P.VLRLIQPED) VLR " + base + NC + pdata
						+ " GROUP BY 1,2,3) T LEFT JOIN VDCLIENTE C ON C.CODEMP=T.CODEMPCL AND C.CODFILIAL="
						+ "T.CODFILIALCL AND C.CODCLI=T.CODCLI ORDER BY T.QTD DESC, T.VLR DESC",
				emp, fil, d(iniPer), d(hoje));

		// Reads item rows joined to their orders and skips items with CANCITPED='S'. Ranks by
		// value, not quantity. It is read by hand because grupo would read the decimal quantity as
		// an int.
		ps = con.prepareStatement("SELECT FIRST 6 COALESCE(PR.DESCPROD, '(produto)'), T.QTD, T.VLR FROM (SELECT I.CODEMPPD, "
				+ "I.CODFILIALPD, I.CODPROD, SUM(I.QTDITPED) QTD, SUM(I.VLRLIQITPED) VLR FROM VDITPEDIDO I, VDPEDIDO P "
				+ "WHERE P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND P.CODPED=I.CODPED AND P.CODEMP=? AND "
				+ "P.CODFILIAL=? " + NC + pdata + " AND COALESCE(I.CANCITPED,'N')<>'S' GROUP BY 1,2,3) T LEFT JOIN EQPRODUTO PR ON "
				+ "PR.CODEMP=T.CODEMPPD AND PR.CODFILIAL=T.CODFILIALPD AND PR.CODPROD=T.CODPROD ORDER BY T.VLR DESC");
		ps.setInt(1, emp);
		ps.setInt(2, fil);
		ps.setDate(3, d(iniPer));
		ps.setDate(4, d(hoje));
		rs = ps.executeQuery();
		while (rs.next()) {
			// COALESCE in the query keeps column 1 non-null, so trim is called on a value.
			r.produtos.add(new Object[] { rs.getString(1).trim(), bd(rs.getBigDecimal(2)), bd(rs.getBigDecimal(3)) });
		}
		rs.close();
		ps.close();

		// Faixa 4, só com o controle de envio e entrega ligado
		if (r.ctrl) {
			// Closed orders with no delivery status, counted regardless of date, period or start
			// date.
			r.aEnviar = qtd(con, "SELECT COUNT(*) " + base + " AND P.STATUSPED='F' AND P.STATUSENTREGAPED IS NULL", emp, fil);
			r.valAEnviar = valor(con, "SELECT SUM(P.VLRLIQPED) " + base + " AND P.STATUSPED='F' AND " + "P.STATUSENTREGAPED IS NULL", emp, fil);

			// Transit age counts from the ship date, falling back to the emission date when none
			// was recorded.
			ps = con.prepareStatement("SELECT T.DIAS, COUNT(*), SUM(T.V) FROM (SELECT CAST(CURRENT_DATE - "
					+ "COALESCE(P.DTENVIOPED, P.DTEMITPED) AS INTEGER) DIAS, P.VLRLIQPED V " + base + " AND P.STATUSENTREGAPED='V') T "
					+ "GROUP BY T.DIAS ORDER BY T.DIAS");
			ps.setInt(1, emp);
			ps.setInt(2, fil);
			rs = ps.executeQuery();
			while (rs.next()) {
				r.transitoPorDias.add(new Object[] { rs.getInt(1), rs.getInt(2), bd(rs.getBigDecimal(3)) });
				r.transito += rs.getInt(2);
				r.valTransito = r.valTransito.add(bd(rs.getBigDecimal(3)));
			}
			rs.close();
			ps.close();

			// Entregues no período pela data de confirmação; atrasada é a
			// confirmada depois da data de entrega prevista
			String ent = " AND P.STATUSENTREGAPED='E' AND P.DTCONFENTREGAPED BETWEEN ? AND ? ";
			r.entreguesPeriodo = qtd(con, "SELECT COUNT(*) " + base + ent, emp, fil, d(iniPer), d(hoje));
			r.atrasadas = qtd(con, "SELECT COUNT(*) " + base + ent + " AND P.DTENTREGAPED IS NOT NULL AND "
					+ "P.DTCONFENTREGAPED > P.DTENTREGAPED", emp, fil, d(iniPer), d(hoje));

			// Average difference in days between confirmation and ship date, as a double. Orders
			// with no ship date are left out.
			ps = con.prepareStatement("SELECT AVG(CAST(P.DTCONFENTREGAPED - P.DTENVIOPED AS DOUBLE PRECISION)) " + base + ent
					+ " AND P.DTENVIOPED IS NOT NULL");
			ps.setInt(1, emp);
			ps.setInt(2, fil);
			ps.setDate(3, d(iniPer));
			ps.setDate(4, d(hoje));
			rs = ps.executeQuery();
			if (rs.next()) {
				double v = rs.getDouble(1);
				// AVG over no rows returns NULL. wasNull tells that apart from a real 0.0 average.
				r.tempoMedioEntrega = rs.wasNull() ? null : v;
			}
			rs.close();
			ps.close();

			// Top 4 senders by count among orders shipped in the period, whether delivered or
			// still in transit.
			r.enviadoPor = grupo(con,
					"SELECT FIRST 4 COALESCE(NULLIF(TRIM(T.QUEM),''), '(não informado)'), COUNT(*), SUM(T.V) FROM ("
							+ "SELECT P.ENVIADOPOR QUEM, P.VLRLIQPED V " + base
							+ " AND P.STATUSENTREGAPED IN ('V','E') AND P.DTENVIOPED BETWEEN ? AND ?"
							+ ") T GROUP BY T.QUEM ORDER BY 2 DESC",
					emp, fil, d(iniPer), d(hoje));
		}

		// Faixa 5, últimos 30 dias com zero nos dias sem pedido
		SimpleDateFormat dm = new SimpleDateFormat("dd/MM");
		// Labels run from 29 days ago at index 0 to today at index 29.
		for (int i = 0; i < 30; i++) {
			r.diasEvolucao[i] = dm.format(d(hoje.minusDays(29 - i)));
		}
		// CURRENT_DATE - 29 through today is a 30-day window. Days without orders produce no row
		// and stay zero in evolucao.
		ps = con.prepareStatement("SELECT T.DIAS, COUNT(*) FROM (SELECT CAST(CURRENT_DATE - P.DTEMITPED AS INTEGER) DIAS " + base
				+ NC + " AND P.DTEMITPED >= CURRENT_DATE - 29) T GROUP BY T.DIAS");
		ps.setInt(1, emp);
		ps.setInt(2, fil);
		rs = ps.executeQuery();
		while (rs.next()) {
			int dias = rs.getInt(1);
			// Maps age to slot as 29 - dias: today (0) goes to slot 29 and 29 days ago to slot 0.
			// Negative ages from future-dated orders are dropped.
			if (dias >= 0 && dias < 30) {
				r.evolucao[29 - dias] = rs.getInt(2);
			}
		}
		rs.close();
		ps.close();

		// Ends the read transaction when auto-commit is off.
		if (!con.getAutoCommit()) {
			con.commit();
		}
		return r;
	}

	// ===================================================================
	// Apresentação
	// ===================================================================

	private static String nomeStatus(String s) {
		if ("A".equals(s) || "*".equals(s)) {
			return "Aberto";
		}
		if ("F".equals(s)) {
			return "Fechado";
		}
		if ("C".equals(s)) {
			return "Cancelado";
		}
		if ("N".equals(s)) {
			return "Não autorizado";
		}
		return s;
	}

	/**
	 * Any code other than F, C or N, including open, is shown in orange.
	 */
	private static Color corStatus(String s) {
		if ("F".equals(s)) {
			return DashUI.VERDE;
		}
		if ("C".equals(s)) {
			return DashUI.CINZA;
		}
		if ("N".equals(s)) {
			return DashUI.VERMELHO;
		}
		return DashUI.LARANJA;
	}

	private static String nomeFin(String s) {
		if ("P".equals(s)) {
			return "Pago";
		}
		if ("F".equals(s)) {
			return "Faturado";
		}
		if ("A".equals(s)) {
			return "A receber";
		}
		if ("G".equals(s)) {
			return "Garantia";
		}
		if ("N".equals(s)) {
			return "Sem cobrança";
		}
		return s;
	}

	/**
	 * Codes without a branch, N among them, are shown in grey.
	 */
	private static Color corFin(String s) {
		if ("P".equals(s)) {
			return DashUI.VERDE;
		}
		if ("F".equals(s)) {
			return DashUI.AZUL;
		}
		if ("A".equals(s)) {
			return DashUI.LARANJA;
		}
		if ("G".equals(s)) {
			return DashUI.AMARELO;
		}
		return DashUI.CINZA;
	}

	/**
	 * Anything other than E or V, including the empty string when control is off, shows as blank.
	 */
	private static String nomeEntrega(String s) {
		if ("E".equals(s)) {
			return "Entregue";
		}
		if ("V".equals(s)) {
			return "Enviado";
		}
		return "";
	}

	private static String pct(int parte, int total) {
		// Example: parte 3, total 8 gives 37.5, shown as "37,5%". The comma replaces the dot for
		// display. A total of 0 returns "0%" and avoids dividing by zero.
		return total == 0 ? "0%" : new BigDecimal(parte * 100.0 / total).setScale(1, java.math.RoundingMode.HALF_UP).toString().replace('.', ',') + "%";
	}

	private static String variacao(double atual, double ant, String cmp) {
		// With no previous value there is no percentage. It shows only the comparison text,
		// prefixed by "novo, " when the current value is non-zero.
		if (ant == 0) {
			return atual == 0 ? cmp : "novo, " + cmp;
		}
		// Example: atual 12, ant 10 gives +20.0, shown as SETA_ALTA followed by "20,0% vs dia
		// anterior". Dividing by the absolute value keeps the sign right when ant is negative.
		double v = (atual - ant) / Math.abs(ant) * 100.0;
		return (v > 0 ? SETA_ALTA + " " : v < 0 ? SETA_QUEDA + " " : "= ")
				+ new BigDecimal(Math.abs(v)).setScale(1, java.math.RoundingMode.HALF_UP).toString().replace('.', ',') + "% " + cmp;
	}

	/**
	 * Green for up, red for down, grey for equal. The same rule applies to counts and money.
	 */
	private static Color corVar(double atual, double ant) {
		if (atual == ant) {
			return DashUI.CINZA;
		}
		return atual > ant ? DashUI.VERDE : DashUI.VERMELHO;
	}

	/**
	 * Runs on the event thread inside done. It stores the filters of this load first so the
	 * atualizarLista call at the end uses them.
	 */
	private void mostra(Dados r) {

		dtIniAtual = r.dtIni;
		baseAtual = r.base;
		ctrlAtual = r.ctrl;

		lbModelo.setText(r.prefOk
				? (r.base ? "Modelo: o pedido é a base do controle de vendas" : "Modelo: o pedido é uma etapa antes da venda (funil)")
						+ "  |  Controle de envio e entrega: " + (r.ctrl ? "ligado" : "desligado")
						+ "  |  Pendente = em aberto ou a receber (pago e faturado não contam)"
				: "Preferências de pedido não encontradas (rode o Script_PedidoBaseEnvio.sql); usando o modelo padrão");

		secaoEntrega.setVisible(r.ctrl);

		// KPIs
		BigDecimal tk = r.pedMes > 0 ? r.valMes.divide(new BigDecimal(r.pedMes), 2, java.math.RoundingMode.HALF_UP) : BigDecimal.ZERO;
		BigDecimal tkAnt = r.pedMesAnt > 0 ? r.valMesAnt.divide(new BigDecimal(r.pedMesAnt), 2, java.math.RoundingMode.HALF_UP)
				: BigDecimal.ZERO;

		kDia.set(DashUI.INTEIRO.format(r.pedDia), variacao(r.pedDia, r.pedDiaAnt, CMP_DIA), corVar(r.pedDia, r.pedDiaAnt));
		kValorDia.set(DashUI.MOEDA.format(r.valDia), variacao(r.valDia.doubleValue(), r.valDiaAnt.doubleValue(), CMP_DIA),
				corVar(r.valDia.doubleValue(), r.valDiaAnt.doubleValue()));
		kMes.set(DashUI.INTEIRO.format(r.pedMes), variacao(r.pedMes, r.pedMesAnt, CMP_MES), corVar(r.pedMes, r.pedMesAnt));
		kValorMes.set(DashUI.MOEDA.format(r.valMes), variacao(r.valMes.doubleValue(), r.valMesAnt.doubleValue(), CMP_MES),
				corVar(r.valMes.doubleValue(), r.valMesAnt.doubleValue()));
		kTicket.set(DashUI.MOEDA.format(tk), variacao(tk.doubleValue(), tkAnt.doubleValue(), CMP_MES),
				corVar(tk.doubleValue(), tkAnt.doubleValue()));
		kAbertos.setTitulo("Pedidos pendentes");
		kAbertos.set(DashUI.INTEIRO.format(r.pendentes), DashUI.MOEDA.format(r.valPendentes) + " pendentes", DashUI.CINZA);

		// Faixa 3: títulos e números conforme o modelo (pedido base ou funil)
		if (r.base) {
			kF1.setTitulo("Pedidos no período (" + r.periodo + ")");
			kF1.set(DashUI.INTEIRO.format(r.perTotal), DashUI.MOEDA.format(r.valPerTotal), DashUI.CINZA);
			kF2.setTitulo("Pedidos com nota fiscal");
			kF2.set(DashUI.INTEIRO.format(r.perComNota),
					DashUI.MOEDA.format(r.valComNota) + "  |  " + pct(r.perComNota, r.perTotal), DashUI.VERDE);
			kF3.setTitulo("Pedidos sem nota fiscal");
			kF3.set(DashUI.INTEIRO.format(r.perSemNota),
					DashUI.MOEDA.format(r.valSemNota) + "  |  " + pct(r.perSemNota, r.perTotal), DashUI.LARANJA);
			kF4.setTitulo("Pedidos ligados a uma venda");
			kF4.set(DashUI.INTEIRO.format(r.perFaturados),
					DashUI.MOEDA.format(r.valFaturados) + "  |  " + pct(r.perFaturados, r.perTotal), DashUI.CINZA);
		} else {
			kF1.setTitulo("Pedidos (" + r.periodo + ")");
			kF1.set(DashUI.INTEIRO.format(r.perTotal), DashUI.MOEDA.format(r.valPerTotal), DashUI.CINZA);
			kF2.setTitulo("Fechados");
			kF2.set(DashUI.INTEIRO.format(r.perFechados), DashUI.MOEDA.format(r.valFechados)
					+ "  |  " + pct(r.perFechados, r.perTotal), DashUI.AZUL);
			kF3.setTitulo("Viraram venda");
			kF3.set(DashUI.INTEIRO.format(r.perFaturados), DashUI.MOEDA.format(r.valFaturados) + "  |  " + pct(r.perFaturados, r.perTotal),
					DashUI.VERDE);
			kF4.setTitulo("Com nota fiscal autorizada");
			kF4.set(DashUI.INTEIRO.format(r.perComNota), DashUI.MOEDA.format(r.valComNota) + "  |  " + pct(r.perComNota, r.perTotal),
					DashUI.ROXO);
		}

		int[] x = { r.x1, r.x2, r.x3 };
		DashUI.Kpi[] k = { kAging1, kAging2, kAging3 };
		Color[] cores = { DashUI.AMARELO, DashUI.LARANJA, DashUI.VERMELHO };
		// Each card counts orders strictly older than its limit, so the counts overlap. Ages 3 (2
		// orders), 20 (1) and 40 (1) with limits 5/15/30 give 2, 2 and 1.
		for (int i = 0; i < 3; i++) {
			int q = 0;
			BigDecimal v = BigDecimal.ZERO;
			for (Object[] o : r.pendentesPorDias) {
				if (((Integer) o[0]) > x[i]) {
					q += (Integer) o[1];
					v = v.add((BigDecimal) o[2]);
				}
			}
			k[i].setTitulo("Pendentes há mais de " + x[i] + " dias");
			k[i].setAcento(q == 0 ? DashUI.VERDE : cores[i]);
			k[i].set(DashUI.INTEIRO.format(q),
					DashUI.MOEDA.format(v) + (r.pendentes > 0 ? "  |  " + pct(q, r.pendentes) + " dos pendentes" : ""),
					q == 0 ? DashUI.VERDE : cores[i]);
		}

		// -1 means there are no pending orders and shows "-". The mean age is weighted by count:
		// with the example above, (6 + 20 + 40) / 4 = 16.5 days.
		int maisAntigo = -1;
		double soma = 0;
		for (Object[] o : r.pendentesPorDias) {
			maisAntigo = Math.max(maisAntigo, (Integer) o[0]);
			soma += ((Integer) o[0]) * (Integer) o[1];
		}
		kMaisAntigo.set(maisAntigo < 0 ? "-" : maisAntigo + " dias", r.pendentes > 0
				? "tempo médio parado: " + new BigDecimal(soma / r.pendentes).setScale(1, java.math.RoundingMode.HALF_UP) + " dias"
				: "nenhum pendente", DashUI.CINZA);

		// Faixas de aging
		int[] faixa = new int[4];
		BigDecimal[] fv = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
		for (Object[] o : r.pendentesPorDias) {
			int dias = (Integer) o[0];
			// Each order falls into exactly one bucket, with upper limits inclusive. With the
			// defaults, age 5 goes to bucket 0, ages 6 to 15 to bucket 1, ages 16 to 30 to bucket
			// 2, and 31 or more to bucket 3.
			int f = dias <= r.x1 ? 0 : dias <= r.x2 ? 1 : dias <= r.x3 ? 2 : 3;
			faixa[f] += (Integer) o[1];
			fv[f] = fv[f].add((BigDecimal) o[2]);
		}
		String[] nomes = { "até " + r.x1 + " dias", (r.x1 + 1) + " a " + r.x2 + " dias", (r.x2 + 1) + " a " + r.x3 + " dias",
				"mais de " + r.x3 + " dias" };
		Color[] cf = { DashUI.VERDE, DashUI.AMARELO, DashUI.LARANJA, DashUI.VERMELHO };
		List<DashUI.Barras.Item> itens = new ArrayList<DashUI.Barras.Item>();
		for (int i = 0; i < 4; i++) {
			itens.add(new DashUI.Barras.Item(nomes[i], faixa[i],
					DashUI.INTEIRO.format(faixa[i]) + "  |  " + DashUI.MOEDA.format(fv[i]), cf[i]));
		}
		bFaixas.set(itens, "pedidos pendentes agora");

		itens = new ArrayList<DashUI.Barras.Item>();
		for (Object[] o : r.porStatus) {
			itens.add(new DashUI.Barras.Item(nomeStatus((String) o[0]), (Integer) o[1],
					DashUI.INTEIRO.format(o[1]) + "  |  " + DashUI.MOEDA.format(o[2]), corStatus((String) o[0])));
		}
		bStatus.set(itens, "Período: " + r.periodo);

		itens = new ArrayList<DashUI.Barras.Item>();
		for (Object[] o : r.porFin) {
			itens.add(new DashUI.Barras.Item(nomeFin((String) o[0]), (Integer) o[1],
					DashUI.INTEIRO.format(o[1]) + "  |  " + DashUI.MOEDA.format(o[2]), corFin((String) o[0])));
		}
		bFin.set(itens, "Período: " + r.periodo + " (sem cancelados)");

		// The three top-6 charts start at offsets 0, 1 and 2 in this palette, so their first bars
		// differ in colour.
		Color[] paleta = { DashUI.AZUL, DashUI.ROXO, DashUI.VERDE, DashUI.LARANJA };
		itens = new ArrayList<DashUI.Barras.Item>();
		int n = 0;
		for (Object[] o : r.vendedores) {
			itens.add(new DashUI.Barras.Item((String) o[0], (Integer) o[1],
					DashUI.INTEIRO.format(o[1]) + "  |  " + DashUI.MOEDA.format(o[2]), paleta[n++ % paleta.length]));
		}
		bVend.set(itens, "Período: " + r.periodo);

		itens = new ArrayList<DashUI.Barras.Item>();
		n = 1;
		for (Object[] o : r.clientes) {
			itens.add(new DashUI.Barras.Item((String) o[0], (Integer) o[1],
					DashUI.INTEIRO.format(o[1]) + "  |  " + DashUI.MOEDA.format(o[2]), paleta[n++ % paleta.length]));
		}
		bCli.set(itens, "Período: " + r.periodo);

		itens = new ArrayList<DashUI.Barras.Item>();
		n = 2;
		for (Object[] o : r.produtos) {
			// Bar length is the value truncated to int. The label shows the quantity rounded to
			// whole units.
			itens.add(new DashUI.Barras.Item((String) o[0], ((BigDecimal) o[2]).intValue(),
					((BigDecimal) o[1]).setScale(0, java.math.RoundingMode.HALF_UP) + " un  |  " + DashUI.MOEDA.format(o[2]),
					paleta[n++ % paleta.length]));
		}
		bProd.set(itens, "Período: " + r.periodo);

		// Faixa 4
		if (r.ctrl) {
			kE1.set(DashUI.INTEIRO.format(r.aEnviar), DashUI.MOEDA.format(r.valAEnviar) + " fechados sem envio",
					r.aEnviar == 0 ? DashUI.VERDE : DashUI.LARANJA);
			kE2.set(DashUI.INTEIRO.format(r.transito), DashUI.MOEDA.format(r.valTransito) + " em trânsito", DashUI.CINZA);
			int q = 0;
			for (Object[] o : r.transitoPorDias) {
				// Transit is counted as overdue beyond the second aging limit, the same number
				// shown in kE3's title.
				if (((Integer) o[0]) > r.x2) {
					q += (Integer) o[1];
				}
			}
			kE3.setTitulo("Em trânsito há mais de " + r.x2 + " dias");
			kE3.set(DashUI.INTEIRO.format(q), r.transito > 0 ? pct(q, r.transito) + " dos enviados" : " ",
					q == 0 ? DashUI.VERDE : DashUI.VERMELHO);
			kE4.set(r.tempoMedioEntrega == null ? "-"
					: new BigDecimal(r.tempoMedioEntrega).setScale(1, java.math.RoundingMode.HALF_UP) + " dias",
					DashUI.INTEIRO.format(r.entreguesPeriodo) + " entregues (" + r.periodo + "), " + DashUI.INTEIRO.format(r.atrasadas)
							+ " com atraso", DashUI.CINZA);
			itens = new ArrayList<DashUI.Barras.Item>();
			n = 0;
			for (Object[] o : r.enviadoPor) {
				itens.add(new DashUI.Barras.Item((String) o[0], (Integer) o[1], DashUI.INTEIRO.format(o[1]),
						paleta[n++ % paleta.length]));
			}
			bEnviadoPor.set(itens, "Período: " + r.periodo);
		}

		cEvolucao.set(r.evolucao, r.diasEvolucao);

		// When called from done, carregando is already true and stays true until done clears it
		// after mostra returns. Either way, the combo's events during removal and re-adding are
		// ignored.
		boolean carregandoAntes = carregando;
		carregando = true;
		// Emptying and refilling the combo leaves the first item selected, so every load resets
		// the list to the pending mode.
		cbLista.removeAllItems();
		cbLista.addItem("Pendentes há mais tempo (em aberto ou a receber)");
		cbLista.addItem("Fechados sem venda ligada");
		if (r.ctrl) {
			cbLista.addItem("Enviados e não entregues");
		}
		carregando = carregandoAntes;

		// Called directly because the muted combo events did not trigger a reload.
		atualizarLista();
	}

	/**
	 * Runs synchronously on the event thread, both at the end of mostra and on each combo change.
	 */
	private void atualizarLista() {

		// Sem item selecionado (índice -1) vale o item 0
		int modo = Math.max(0, cbLista.getSelectedIndex());
		lbTituloLista.setText(new String[] { "Pedidos pendentes há mais tempo (50 primeiros)",
				"Pedidos fechados sem venda ligada (50 mais antigos)", "Pedidos enviados e não entregues (50 mais antigos)" }[modo]);

		// Usa a data inicial da última carga, se já houver uma
		final LocalDate dtIni = dtIniAtual != null ? dtIniAtual : DashUI.dataInicial(spDataIni);
		String filtroData = " AND P.DTEMITPED >= '" + dtIni + "' ";
		// Mode 0 uses the pending filter, which already carries the start date. Mode 1 is closed
		// orders with no linked sale, and mode 2 is shipped but not delivered; both add the date
		// filter themselves.
		String where = modo == 0 ? pendencia(dtIni)
				: modo == 1 ? " AND P.STATUSPED='F' AND NOT " + VINCULO + filtroData
						: " AND P.STATUSENTREGAPED='V' " + filtroData;
		// In mode 2 the age and the sort count from the ship date, falling back to emission, so
		// the longest in transit come first.
		String dtBase = modo == 2 ? "COALESCE(P.DTENVIOPED, P.DTEMITPED)" : "P.DTEMITPED";

		// Returns the 50 oldest rows, sorted by dtBase then order number. Names come from scalar
		// subqueries wrapped in COALESCE, so every string column is non-null before trim. Column 8
		// is an empty literal when delivery control was off.
		String sql = "SELECT FIRST 50 P.CODPED, P.DTEMITPED, CAST(CURRENT_DATE - " + dtBase + " AS INTEGER), COALESCE((SELECT C.RAZCLI FROM VDCLIENTE C "
				+ "WHERE C.CODEMP=P.CODEMPCL AND C.CODFILIAL=P.CODFILIALCL AND C.CODCLI=P.CODCLI), ''), "
				+ "COALESCE((SELECT V.NOMEVEND FROM VDVENDEDOR V WHERE V.CODEMP=P.CODEMPVD AND V.CODFILIAL="
				+ "P.CODFILIALVD AND V.CODVEND=P.CODVEND), ''), "
				+ "CASE WHEN COALESCE(TRIM(P.STATUSPED),'') IN ('','*') THEN 'A' ELSE TRIM(P.STATUSPED) END"
				+ ", COALESCE(NULLIF(TRIM(P.STATUSFIN),''),'A'), "
				+ (ctrlAtual ? "COALESCE(P.STATUSENTREGAPED,'')" : "''") + ", P.VLRLIQPED FROM VDPEDIDO P WHERE "
				+ "P.CODEMP=? AND P.CODFILIAL=? " + where + " ORDER BY " + dtBase + ", P.CODPED";

		try {
			Connection con = Aplicativo.con;
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDPEDIDO"));
			ResultSet rs = ps.executeQuery();
			// Rows are cleared only after the query has run. On an SQLException the previous rows
			// stay and the error is only printed.
			modeloLista.setRowCount(0);
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			while (rs.next()) {
				// Values follow the modeloLista column order, with status codes turned into labels
				// and the value formatted as money.
				modeloLista.addRow(new Object[] { rs.getInt(1), df.format(rs.getDate(2)), rs.getInt(3), rs.getString(4).trim(),
						rs.getString(5).trim(), nomeStatus(rs.getString(6).trim()), nomeFin(rs.getString(7).trim()),
						nomeEntrega(rs.getString(8).trim()), DashUI.MOEDA.format(bd(rs.getBigDecimal(9))) });
			}
			rs.close();
			ps.close();
			// Ends the read transaction when auto-commit is off, as carrega does.
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException err) {
			err.printStackTrace();
		}
	}

}
