/*
 * Builds a manager-only Swing dashboard for one chosen day and fills it from the ERP database. The
 * user picks a day in the header; atualizar reads it and starts a SwingWorker, whose carrega runs
 * every summary query on a background thread and fills one Dados object. On the event thread, done
 * hands that object to mostra, which fills the cards, the 30-day charts, the account balances and
 * the bar charts, then rebuilds the detail combo and calls atualizarLista. atualizarLista runs its
 * own capped query for the selected detail and fills the table. The carregando flag is shared by
 * all of these: it blocks a second load while one runs and keeps the combo from reloading the list
 * while it is being repopulated.
 */
package erp.gestao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.elsatia.componentes.ListaCampos;

/**
 * Dashboard do Movimento do Dia - visão do que aconteceu em UM dia (por padrão, hoje).
 *
 * Fontes de dados:
 *   VDVENDA (vendas; TIPOVENDA='V'), CPCOMPRA (entradas de compra),
 *   VDPEDIDO (pedidos de venda), VDORDSERVICO (OS), FNITRECEBER/FNITPAGAR (recebimentos e
 *   pagamentos efetivos via DTPAGOITREC/DTPAGOITPAG, vencimentos por DTVENCITREC/DTVENCITPAG e
 *   títulos lançados por DTITREC/DTITPAG), FNSUBLANCA (movimento de cada conta por plano de contas),
 *   FNSALDOLANCA (saldo das contas) e FNCHEQUE (cheques emitidos no dia / cheques que vencem no dia).
 *
 * Cada card mostra o valor do dia comparado ao mesmo dia da semana anterior e, quando há,
 * a série dos 30 dias até o dia. A lista abaixo mostra o detalhe escolhido na combo.
 */
@SuppressWarnings("serial")
public class EDashboardMovDiario extends EFilho {

	private static final long serialVersionUID = 1L;

	/**
	 * Prefix that variacao puts before a positive change against the previous week; SETA_QUEDA
	 * marks a negative one.
	 */
	private static final String SETA_ALTA = String.valueOf('▲');
	private static final String SETA_QUEDA = String.valueOf('▼');

	/**
	 * Locale used by mostra to spell weekday names, both in the day label and in the comparison
	 * text.
	 */
	private static final Locale PT = new Locale("pt", "BR");

	// Trechos de SQL comuns: filtro de cada movimento pelo dia/periodo
	private static final String TIPO_VD = " AND EXISTS (SELECT 1 FROM EQTIPOMOV T WHERE T.CODEMP=V.CODEMPTM AND T.CODFILIAL=V.CODFILIALTM AND T.CODTIPOMOV=V.CODTIPOMOV AND T.TIPOMOV='VD') ";
	/**
	 * Shared FROM/WHERE fragment with four placeholders in param4 order (company, branch, start
	 * date, end date); a null STATUSPED counts as 'A', so only 'C' and 'N' are left out.
	 */
	private static final String PEDIDOS = " FROM VDPEDIDO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.DTEMITPED BETWEEN ? AND ? AND COALESCE(P.STATUSPED,'A') NOT IN ('C','N') ";
	/**
	 * Same four-placeholder layout as PEDIDOS; a null STATUSOS becomes '*', so only orders with
	 * status 'CA' are dropped.
	 */
	private static final String ORDENS = " FROM VDORDSERVICO O WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.DTOS BETWEEN ? AND ? AND COALESCE(O.STATUSOS,'*')<>'CA' ";
	/**
	 * Needs the alias V, because the appended TIPO_VD correlates on it; null STATUSVENDA/STATUSNFE
	 * become a space and so pass both exclusions.
	 */
	private static final String VENDAS = " FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V' AND V.DTEMITVENDA BETWEEN ? AND ? AND SUBSTR(COALESCE(V.STATUSVENDA,' '),1,1)<>'C' AND COALESCE(V.STATUSNFE,' ') NOT IN ('C','L') "
			+ TIPO_VD;
	/**
	 * Four placeholders like the others, alias C; the EXISTS keeps only purchases whose movement
	 * type is 'CP', as TIPO_VD does with 'VD' for sales.
	 */
	private static final String COMPRAS = " FROM CPCOMPRA C WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.DTENTCOMPRA BETWEEN ? AND ? AND SUBSTR(C.STATUSCOMPRA,1,1) NOT IN ('X','C','D') AND C.STATUSCOMPRA<>'P1' "
			+ " AND EXISTS (SELECT 1 FROM EQTIPOMOV T WHERE T.CODEMP=C.CODEMPTM AND T.CODFILIAL=C.CODFILIALTM AND T.CODTIPOMOV=C.CODTIPOMOV AND T.TIPOMOV='CP') ";
	/**
	 * Interest plus fine per receivable row, each null counted as zero, so that SUM over it adds
	 * both amounts; written for the alias I.
	 */
	private static final String JUROS_REC = "COALESCE(I.VLRJUROSITREC,0) + COALESCE(I.VLRMULTAITREC,0)";

	/**
	 * Read only through leDia, which parses it strictly and puts the last valid day back when the
	 * text is invalid.
	 */
	private final JTextField txtDia = new JTextField(10); // dd/MM/yyyy - a data de movimento escolhida
	private final JButton btAnterior = new JButton("◄");
	private final JButton btProximo = new JButton("►");
	private final JButton btHoje = new JButton("Hoje");
	private final JButton btAtualizar = new JButton("Atualizar");
	private final JButton btImprimir = new JButton("Imprimir");
	/**
	 * The scrolling body built in montaTela; imprimir passes it to DashImpressao, so the print
	 * holds the cards and lists but not the gradient header.
	 */
	private JPanel corpoImp;

	/**
	 * Its position is not the query mode: ORDEM_LISTA maps each position to the mode that
	 * atualizarLista uses.
	 */
	private final JComboBox<String> cbLista = new JComboBox<>();
	private final JLabel lbDia = new JLabel(" ");          // dia da semana e data
	private final JLabel lbAtualizado = new JLabel(" "); // hora da ultima carga

	// Cards do dia
	private final DashUI.Kpi kPedidos = new DashUI.Kpi("Pedidos do dia", new Color(13, 148, 136));
	private final DashUI.Kpi kOS = new DashUI.Kpi("O.S. do dia", DashUI.AMARELO);
	private final DashUI.Kpi kVendas = new DashUI.Kpi("Vendas do dia", DashUI.AZUL);
	private final DashUI.Kpi kCompras = new DashUI.Kpi("Entradas de compra", DashUI.ROXO);
	private final DashUI.Kpi kRecebido = new DashUI.Kpi("Recebido no dia", DashUI.VERDE);
	private final DashUI.Kpi kPago = new DashUI.Kpi("Pago no dia", DashUI.LARANJA);

	private final PainelSaldosContas painelSaldos = new PainelSaldosContas();

	private final DashUI.Kpi kVencReceber = new DashUI.Kpi("Vencem a receber", DashUI.VERDE);
	private final DashUI.Kpi kVencPagar = new DashUI.Kpi("Vencem a pagar", DashUI.VERMELHO);
	private final DashUI.Kpi kLancados = new DashUI.Kpi("Títulos lançados", DashUI.CINZA);
	private final DashUI.Kpi kCheques = new DashUI.Kpi("Cheques", DashUI.AMARELO);

	// Graficos dos 30 dias ate o dia
	private final DashUI.Colunas cVendas = new DashUI.Colunas("Vendas dos 30 dias até o dia").comoMoeda();
	/**
	 * Takes serieRec and seriePag together in mostra, sharing the same 30 day labels.
	 */
	private final DashUI.Colunas cFluxo = new DashUI.Colunas("Recebido e pago nos 30 dias até o dia").comoMoeda()
			.comLinha("recebido", "pago", DashUI.LARANJA);
	/**
	 * One bar per active account; in mostra the bar length is entries plus the absolute value of
	 * outflows for the day.
	 */
	private final DashUI.Barras bContas = new DashUI.Barras("Movimento do dia em cada conta e caixa");

	/**
	 * Holds at most six bars, because carrega keeps only the six largest payment plans.
	 */
	private final DashUI.Barras bPlanos = new DashUI.Barras("Vendas do dia por plano de pagamento");

	// Lista detalhada do indicador selecionado - ate 100 linhas
	private final DefaultTableModel modeloLista = new DefaultTableModel(
			new Object[] { "Documento", "Data", "Cliente / fornecedor / histórico", "Tipo", "Situação", "Valor" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int r, int c) {
			return false;
		}
	};
	private final JTable tabLista = new JTable(modeloLista);
	private final JLabel lbTituloLista = new JLabel(" ");

	/**
	 * True while a worker runs, and set briefly inside mostra while the combo is rebuilt; it is
	 * read and written only from Swing event handlers and done, so it needs no synchronization.
	 */
	private boolean carregando = false;
	/**
	 * Last day that loaded or was accepted; leDia falls back to it on bad input, and
	 * atualizarLista always queries this day rather than the text field.
	 */
	private LocalDate diaAtual = LocalDate.now();

	// Posicao na combo -> modo da consulta em atualizarLista()
	private static final int[] ORDEM_LISTA = { 6, 7, 0, 1, 2, 3, 4, 5 };

	/**
	 * DashUI.negaSeNaoGerente decides the refusal; when it refuses, super.setConexao is never
	 * called and the screen gets no connection.
	 */
	@Override
	public void setConexao(Connection cn) {
		if (DashUI.negaSeNaoGerente(this))
			return;
		super.setConexao(cn);
	}

	/**
	 * The screen is built and loaded only when Aplicativo.bPermicoesGeren is set; otherwise the
	 * frame stays empty. Its size follows the main window, e.g. a 1366x768 main window gives
	 * 1346x634 (minus 9 and 11 in width, minus 9 and 125 in height).
	 */
	public EDashboardMovDiario() {
		super(true);
		if (Aplicativo.bPermicoesGeren) {
			setTitulo("Dashboard Movimento Diário");

			Dimension d = Aplicativo.telaPrincipal.getSize();

			d.height -= 9;
			d.width -= 9;

			setAtribos(0, 0, d.width - 11, d.height - 125);

			montaTela();

			// The text must hold a valid date before atualizar runs, because atualizar reads the
			// day through leDia.
			txtDia.setText(formata(LocalDate.now()));

			atualizar();

		}
	}


	/**
	 * A new SimpleDateFormat per call, since the formatter keeps state between uses; the
	 * conversion goes through java.sql.Date to get a java.util.Date.
	 */
	private static String formata(LocalDate d) {
		return new SimpleDateFormat("dd/MM/yyyy").format(java.sql.Date.valueOf(d));
	}

	/** Le a data da tela; data invalida volta para a ultima escolhida (o dia nao some do painel). */
	private LocalDate leDia() {
		// Lenient parsing off, so an impossible date such as 31/02/2024 throws instead of rolling
		// over into March.
		try {
			SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
			f.setLenient(false);
			java.util.Date dt = f.parse(txtDia.getText().trim());
			// The parsed instant is turned back into a calendar date through java.sql.Date, which
			// uses the default time zone, the same one the parser used.
			return new java.sql.Date(dt.getTime()).toLocalDate();
		} catch (Exception err) {
			// Any parse failure puts the last valid day back in the field and returns it, so the
			// arrows and the reload keep working from a known date.
			txtDia.setText(formata(diaAtual));
			return diaAtual;
		}
	}

	/**
	 * Builds the header, then the body rows from top to bottom in display order, each row with a
	 * fixed height; the body goes into a scroll pane and is also kept in corpoImp for printing.
	 */
	private void montaTela() {
		JPanel raiz = new JPanel(new BorderLayout(0, 10));
		raiz.setBackground(DashUI.FUNDO);
		raiz.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		raiz.add(cabecalho(), BorderLayout.NORTH);

		JPanel corpo = new JPanel();
		corpoImp = corpo;
		corpo.setLayout(new BoxLayout(corpo, BoxLayout.Y_AXIS));
		corpo.setBackground(DashUI.FUNDO);
		corpo.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));

		corpo.add(titulo("O dia em números"));
		corpo.add(linha(4, 104, kPedidos, kOS, kVendas, kCompras));
		corpo.add(espaco());
		corpo.add(linha(4, 104, kRecebido, kPago, kVencReceber, kVencPagar));
		corpo.add(espaco());
		// The two empty panels fill the last two cells, so these two cards keep the same width as
		// the cards in the four-column rows above.
		corpo.add(linha(4, 104, kLancados, kCheques, vazio(), vazio()));
		corpo.add(espaco());
		corpo.add(linha(2, 220, cVendas, cFluxo));
		corpo.add(espaco());
		corpo.add(painelSaldos);
		corpo.add(espaco());
		corpo.add(titulo("Movimento por conta e vendas"));
		corpo.add(linha(2, 270, bContas, bPlanos));
		corpo.add(espaco());
		corpo.add(painelLista());

		JScrollPane sp = new JScrollPane(corpo);
		sp.setBorder(BorderFactory.createEmptyBorder());
		// Larger scroll step, so the mouse wheel moves at a usable speed through the tall body.
		sp.getVerticalScrollBar().setUnitIncrement(18);
		sp.getViewport().setBackground(DashUI.FUNDO);

		raiz.add(sp, BorderLayout.CENTER);

		pnCliente.add(raiz);

		// Eventos
		btImprimir.setToolTipText("Imprime o dashboard em folha paisagem, colorido");
		btImprimir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				imprimir();
			}
		});
		btAtualizar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				atualizar();
			}
		});
		// Pressing Enter in the date field reloads with the typed day.
		txtDia.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				atualizar();
			}
		});
		btAnterior.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// leDia runs first, so invalid text falls back to diaAtual before the step, e.g.
				// 01/03/2024 goes back to 29/02/2024.
				txtDia.setText(formata(leDia().minusDays(1)));
				atualizar();
			}
		});
		btProximo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				txtDia.setText(formata(leDia().plusDays(1)));
				atualizar();
			}
		});
		btHoje.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				txtDia.setText(formata(LocalDate.now()));
				atualizar();
			}
		});
		// removeAllItems, addItem and setSelectedIndex in mostra all fire this listener; the
		// carregando check and the empty-combo check stop those events from running the detail
		// query early or twice.
		cbLista.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!carregando && cbLista.getItemCount() > 0)
					atualizarLista();
			}
		});

		adicBotaoSair();
	}

	private void imprimir() {
		// Printing waits for the load, because the cards would otherwise still show the previous
		// day or the "Carregando..." text.
		if (carregando) {
			Funcoes.mensagemInforma(this, "Aguarde o carregamento terminar para imprimir.");
			return;
		}
		// The two header texts (last update time and day) go to the printout as its information
		// lines.
		String[] info = { lbAtualizado.getText(), lbDia.getText() };
		DashImpressao.imprimir(this, corpoImp, "Dashboard do Movimento Diário", info,
				new Color(49, 46, 129), new Color(13, 148, 136), DashUI.FUNDO);
	}

	private JPanel cabecalho() {
		JPanel p = new JPanel(new BorderLayout(12, 0)) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				// Works on a copy of the Graphics object and disposes it, so the gradient paint
				// never reaches the child components; the panel is non-opaque and its whole area
				// is filled here.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setPaint(new GradientPaint(0, 0, new Color(49, 46, 129), getWidth(), 0, new Color(13, 148, 136)));
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.dispose();
			}
		};
		p.setOpaque(false);
		p.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));

		JLabel t = new JLabel("Dashboard do Movimento Diário");
		t.setFont(new Font("Segoe UI", Font.BOLD, 22));
		t.setForeground(Color.WHITE);
		lbDia.setFont(new Font("Segoe UI", Font.BOLD, 14));
		lbDia.setForeground(new Color(255, 236, 170));
		lbAtualizado.setFont(DashUI.F_SUB);
		lbAtualizado.setForeground(new Color(205, 240, 235));

		// Three stacked rows: screen title, day of the week with the date, and the time of the
		// last load.
		JPanel esq = new JPanel(new GridLayout(3, 1));
		esq.setOpaque(false);
		esq.add(t);
		esq.add(lbDia);
		esq.add(lbAtualizado);
		p.add(esq, BorderLayout.WEST);

		JPanel dir = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
		dir.setOpaque(false);
		dir.add(rotulo("Dia:"));
		dir.add(btAnterior);
		txtDia.setHorizontalAlignment(JTextField.CENTER);
		dir.add(txtDia);
		dir.add(btProximo);
		dir.add(btHoje);
		dir.add(btImprimir);
		dir.add(btAtualizar);
		p.add(dir, BorderLayout.EAST);

		return p;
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
		l.setAlignmentX(LEFT_ALIGNMENT);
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

	private static JPanel vazio() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		return p;
	}

	/**
	 * A single-row grid of equal cells; the height is fixed through the preferred and maximum
	 * sizes, while the maximum width is unbounded so BoxLayout stretches the row only sideways.
	 */
	private JPanel linha(int colunas, int altura, JPanel... itens) {
		JPanel p = new JPanel(new GridLayout(1, colunas, 10, 0));
		p.setOpaque(false);
		for (JPanel item : itens)
			p.add(item);
		p.setPreferredSize(new Dimension(100, altura));
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, altura));
		// Left alignment must match the titles and the other rows, or BoxLayout would offset them
		// against each other.
		p.setAlignmentX(LEFT_ALIGNMENT);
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
		// Preferred widths for the six columns in model order; column 5 is the formatted value and
		// is right-aligned below.
		int[] larg = { 120, 95, 380, 220, 150, 120 };
		for (int i = 0; i < larg.length; i++)
			tabLista.getColumnModel().getColumn(i).setPreferredWidth(larg[i]);
		DefaultTableCellRenderer dirR = new DefaultTableCellRenderer();
		dirR.setHorizontalAlignment(SwingConstants.RIGHT);
		tabLista.getColumnModel().getColumn(5).setCellRenderer(dirR);

		JScrollPane sp = new JScrollPane(tabLista);
		sp.setBorder(BorderFactory.createLineBorder(new Color(225, 229, 238)));
		sp.setPreferredSize(new Dimension(100, 270));
		p.add(sp, BorderLayout.CENTER);

		// Fixed 330-pixel height, so the table scrolls inside the card instead of growing the
		// page.
		p.setPreferredSize(new Dimension(100, 330));
		p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 330));
		p.setAlignmentX(LEFT_ALIGNMENT);
		return p;
	}

	// ---- Carga (worker) ----

	/** Resultado da carga de um dia. */
	private static class Dados {
		LocalDate dia;

		int nPedidos, nOS, nVendas, nCompras, nRec, nPag;

		BigDecimal pedidos = BigDecimal.ZERO, pedidosAnt = BigDecimal.ZERO;
		BigDecimal os = BigDecimal.ZERO, osAnt = BigDecimal.ZERO;
		/**
		 * Each series holds 30 daily values with index 29 for the chosen day (see posicao); days
		 * with no rows stay at 0.
		 */
		double[] seriePedidos = new double[30];
		double[] serieOS = new double[30];
		BigDecimal vendas = BigDecimal.ZERO, vendasAnt = BigDecimal.ZERO;
		BigDecimal compras = BigDecimal.ZERO, comprasAnt = BigDecimal.ZERO;
		BigDecimal recebido = BigDecimal.ZERO, recebidoAnt = BigDecimal.ZERO;
		BigDecimal pago = BigDecimal.ZERO, pagoAnt = BigDecimal.ZERO;
		BigDecimal jurosRec = BigDecimal.ZERO;

		// 30 valores diarios: posicao 29 = dia escolhido
		double[] serieVendas = new double[30];
		double[] serieRec = new double[30];
		double[] seriePag = new double[30];
		/**
		 * dd/MM labels for the same 30 positions as the series, built at the start of carrega.
		 */
		String[] rotulos = new String[30];

		List<Object[]> planos = new ArrayList<>(); // {descricao, qtd, valor}

		List<Object[]> contas = new ArrayList<>(); // {nome, tipo, saldo anterior, entradas, saidas, saldo final}

		// Vencimentos (por DTVENCITREC / DTVENCITPAG) - "o que vence no dia"
		int nVencRec, nVencPag, nVencRecAberto, nVencPagAberto;
		int nLancRec, nLancPag; // titulos lancados (emitidos) no dia - a receber e a pagar
		int nChqRec, nChqVenc; // cheques recebidos no dia / cheques vencendo no dia
		BigDecimal vVencRec = BigDecimal.ZERO, vVencPag = BigDecimal.ZERO;
		BigDecimal vVencRecAberto = BigDecimal.ZERO, vVencPagAberto = BigDecimal.ZERO;
		BigDecimal vLancRec = BigDecimal.ZERO, vLancPag = BigDecimal.ZERO, vChqRec = BigDecimal.ZERO,
				vChqVenc = BigDecimal.ZERO;
		/**
		 * Set to false when the FNCHEQUE query fails; mostra then shows a dash in the cheque card
		 * instead of counts.
		 */
		boolean chequesDisponivel = true;
	}

	/**
	 * Runs on the event thread: it ignores clicks while a load is running, saves the day before
	 * the worker starts, and disables reload and print until done re-enables them.
	 */
	private void atualizar() {
		if (carregando)
			return;

		final LocalDate dia = leDia();
		diaAtual = dia;

		carregando = true;

		btAtualizar.setEnabled(false);
		btImprimir.setEnabled(false);

		lbAtualizado.setText("Carregando...");

		new SwingWorker<Dados, Void>() {
			@Override
			protected Dados doInBackground() throws Exception {
				// Runs off the event thread on the application's shared connection; any
				// SQLException from carrega comes back wrapped when done calls get.
				return carrega(Aplicativo.con, dia);
			}

			@Override
			protected void done() {
				try {
					// get rethrows a failure from doInBackground as an ExecutionException, which
					// lands in the catch; on success mostra fills the screen first and only then
					// the timestamp is written.
					mostra(get());
					lbAtualizado.setText("Atualizado em "
							+ new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date()));
				} catch (Exception err) {
					err.printStackTrace();
					lbAtualizado
							.setText("Erro ao carregar: " + (err.getCause() != null ? err.getCause() : err).getMessage());
				}
				// Reset in both paths, so a failed load does not lock the screen against the next
				// reload.
				carregando = false;
				btAtualizar.setEnabled(true);
				btImprimir.setEnabled(true);
			}
		}.execute();
	}

	/**
	 * SUM over zero rows returns SQL NULL; every amount read from a query goes through here so it
	 * becomes zero instead.
	 */
	private static BigDecimal bd(BigDecimal v) {
		return v == null ? BigDecimal.ZERO : v;
	}

	private static java.sql.Date d(LocalDate l) {
		return java.sql.Date.valueOf(l);
	}

	/** Parametros padrao: empresa, filial, data inicial e data final. */
	private static void param4(PreparedStatement ps, int emp, int fil, LocalDate ini, LocalDate fim) throws SQLException {
		ps.setInt(1, emp);
		ps.setInt(2, fil);
		ps.setDate(3, d(ini));
		ps.setDate(4, d(fim));
	}

	/** Busca a descricao de um codigo; sem descricao devolve semNome. */
	private static String nome(Connection con, String sql, int emp, String tabela, Object cod, String semNome)
			throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			ps.setInt(1, emp);
			ps.setInt(2, ListaCampos.getMasterFilial(tabela));
			ps.setObject(3, cod);
			ResultSet rs = ps.executeQuery();
			String n = semNome;
			if (rs.next() && rs.getString(1) != null && rs.getString(1).trim().length() > 0)
				n = rs.getString(1).trim();
			rs.close();
			return n;
		} finally {
			ps.close();
		}
	}

	/** Posicao da data na serie de 30 dias (29 = o dia); -1 fora da janela. */
	private static int posicao(LocalDate dia, LocalDate d) {
		long atras = ChronoUnit.DAYS.between(d, dia);
		return atras >= 0 && atras < 30 ? (int) (29 - atras) : -1;
	}

	/**
	 * Runs each summary query in turn on one connection, closing each statement before the next. A
	 * SQLException from any query except the cheque one ends the whole load and reaches done; the
	 * final commit closes the read transaction when auto-commit is off.
	 */
	Dados carrega(Connection con, LocalDate dia) throws SQLException {
		Dados r = new Dados();
		r.dia = dia;
		int emp = Aplicativo.iCodEmp;
		int filVd = ListaCampos.getMasterFilial("VDVENDA");
		int filPd = ListaCampos.getMasterFilial("VDPEDIDO");
		int filOs = ListaCampos.getMasterFilial("VDORDSERVICO");
		int filCp = ListaCampos.getMasterFilial("CPCOMPRA");
		int filRc = ListaCampos.getMasterFilial("FNRECEBER");
		int filPg = ListaCampos.getMasterFilial("FNPAGAR");
		// Minus 29 makes an inclusive 30-day window ending on dia; semAnt is the same weekday one
		// week earlier and always falls inside that window.
		LocalDate ini30 = dia.minusDays(29);
		LocalDate semAnt = dia.minusDays(7);

		SimpleDateFormat dm = new SimpleDateFormat("dd/MM");
		for (int i = 0; i < 30; i++)
			r.rotulos[i] = dm.format(d(ini30.plusDays(i)));

		// Vendas dos 30 dias
		PreparedStatement ps = con.prepareStatement(
				"SELECT V.DTEMITVENDA, COUNT(*), SUM(V.VLRLIQVENDA) " + VENDAS + " GROUP BY V.DTEMITVENDA");
		param4(ps, emp, filVd, ini30, dia);
		ResultSet rs = ps.executeQuery();
		// Grouping by date gives one row per day, so the series slot, the day's totals and the
		// previous-week value are each written at most once.
		while (rs.next()) {
			LocalDate dt = rs.getDate(1).toLocalDate();
			BigDecimal v = bd(rs.getBigDecimal(3));
			int pos = posicao(dia, dt);
			if (pos >= 0)
				r.serieVendas[pos] = v.doubleValue();
			// The count comes only from the chosen day's row; a day without sales keeps nVendas at
			// 0 and vendas at zero.
			if (dt.equals(dia)) {
				r.nVendas = rs.getInt(2);
				r.vendas = v;
			}
			if (dt.equals(semAnt))
				r.vendasAnt = v;
		}
		rs.close();
		ps.close();

		// Pedidos dos 30 dias
		ps = con.prepareStatement("SELECT P.DTEMITPED, COUNT(*), SUM(P.VLRLIQPED) " + PEDIDOS + " GROUP BY P.DTEMITPED");
		param4(ps, emp, filPd, ini30, dia);
		rs = ps.executeQuery();
		while (rs.next()) {
			LocalDate dt = rs.getDate(1).toLocalDate();
			BigDecimal v = bd(rs.getBigDecimal(3));
			int pos = posicao(dia, dt);
			if (pos >= 0)
				r.seriePedidos[pos] = v.doubleValue();
			if (dt.equals(dia)) {
				r.nPedidos = rs.getInt(2);
				r.pedidos = v;
			}
			if (dt.equals(semAnt))
				r.pedidosAnt = v;
		}
		rs.close();
		ps.close();

		// Ordens de servico dos 30 dias
		ps = con.prepareStatement("SELECT O.DTOS, COUNT(*), SUM(O.VLRLIQOS) " + ORDENS + " GROUP BY O.DTOS");
		param4(ps, emp, filOs, ini30, dia);
		rs = ps.executeQuery();
		while (rs.next()) {
			LocalDate dt = rs.getDate(1).toLocalDate();
			BigDecimal v = bd(rs.getBigDecimal(3));
			int pos = posicao(dia, dt);
			if (pos >= 0)
				r.serieOS[pos] = v.doubleValue();
			if (dt.equals(dia)) {
				r.nOS = rs.getInt(2);
				r.os = v;
			}
			if (dt.equals(semAnt))
				r.osAnt = v;
		}
		rs.close();
		ps.close();

		// Vendas do dia por plano de pagamento (6 maiores)
		new HashMap<>();
		// Wrapping the VENDAS fragment in a derived table lets the alias V stay valid while
		// grouping by payment plan; start and end are both the chosen day.
		ps = con.prepareStatement("SELECT X.P, COUNT(*), SUM(X.V) FROM (SELECT V.CODPLANOPAG P, V.VLRLIQVENDA V "
				+ VENDAS + ") X GROUP BY X.P");
		param4(ps, emp, filVd, dia, dia);
		rs = ps.executeQuery();
		List<Object[]> lpl = new ArrayList<>();
		while (rs.next())
			lpl.add(new Object[] { Integer.valueOf(rs.getInt(1)), Integer.valueOf(rs.getInt(2)),
					bd(rs.getBigDecimal(3)) });
		rs.close();
		ps.close();
		// Sorted from the largest to the smallest value, so the loop below keeps the six largest
		// plans.
		Collections.sort(lpl, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				return ((BigDecimal) b[2]).compareTo((BigDecimal) a[2]);
			}
		});
		for (int i = 0; i < lpl.size() && i < 6; i++) {
			// Looks up one description per kept plan, at most six queries; a plan with no
			// description shows as "(plano N)".
			String nm = nome(con, "SELECT DESCPLANOPAG FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=?",
					emp, "FNPLANOPAG", lpl.get(i)[0], "(plano " + lpl.get(i)[0] + ")");
			r.planos.add(new Object[] { nm, lpl.get(i)[1], lpl.get(i)[2] });
		}

		// Entradas de compra do dia e do mesmo dia da semana anterior
		ps = con.prepareStatement("SELECT C.DTENTCOMPRA, COUNT(*), SUM(C.VLRLIQCOMPRA) " + COMPRAS
				+ " AND C.DTENTCOMPRA IN (?, ?) GROUP BY C.DTENTCOMPRA");
		param4(ps, emp, filCp, semAnt, dia);
		ps.setDate(5, d(dia));
		ps.setDate(6, d(semAnt));
		rs = ps.executeQuery();
		while (rs.next()) {
			LocalDate dt = rs.getDate(1).toLocalDate();
			if (dt.equals(dia)) {
				r.nCompras = rs.getInt(2);
				r.compras = bd(rs.getBigDecimal(3));
				continue;
			}
			// Any row that is not the chosen day can only be semAnt, because of the IN filter.
			r.comprasAnt = bd(rs.getBigDecimal(3));
		}
		rs.close();
		ps.close();

		// Recebido nos 30 dias
		ps = con.prepareStatement("SELECT I.DTPAGOITREC, COUNT(*), SUM(I.VLRPAGOITREC), SUM(" + JUROS_REC + ")"
				+ " FROM FNITRECEBER I WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITREC<>'CR' AND I.VLRPAGOITREC>0"
				+ " AND I.DTPAGOITREC BETWEEN ? AND ? GROUP BY I.DTPAGOITREC");
		param4(ps, emp, filRc, ini30, dia);
		rs = ps.executeQuery();
		while (rs.next()) {
			LocalDate dt = rs.getDate(1).toLocalDate();
			BigDecimal v = bd(rs.getBigDecimal(3));
			int pos = posicao(dia, dt);
			if (pos >= 0)
				r.serieRec[pos] = v.doubleValue();
			if (dt.equals(dia)) {
				r.nRec = rs.getInt(2);
				r.recebido = v;
				// Interest and fine are kept only for the chosen day, not for the series or the
				// previous week.
				r.jurosRec = bd(rs.getBigDecimal(4));
			}
			if (dt.equals(semAnt))
				r.recebidoAnt = v;
		}
		rs.close();
		ps.close();

		// Pago nos 30 dias
		ps = con.prepareStatement("SELECT I.DTPAGOITPAG, COUNT(*), SUM(I.VLRPAGOITPAG) FROM FNITPAGAR I"
				+ " WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG<>'CP' AND I.VLRPAGOITPAG>0"
				+ " AND I.DTPAGOITPAG BETWEEN ? AND ? GROUP BY I.DTPAGOITPAG");
		param4(ps, emp, filPg, ini30, dia);
		rs = ps.executeQuery();
		while (rs.next()) {
			LocalDate dt = rs.getDate(1).toLocalDate();
			BigDecimal v = bd(rs.getBigDecimal(3));
			int pos = posicao(dia, dt);
			if (pos >= 0)
				r.seriePag[pos] = v.doubleValue();
			if (dt.equals(dia)) {
				r.nPag = rs.getInt(2);
				r.pago = v;
			}
			if (dt.equals(semAnt))
				r.pagoAnt = v;
		}
		rs.close();
		ps.close();

		// Titulos lancados no dia
		ps = con.prepareStatement("SELECT COUNT(*), SUM(I.VLRPARCITREC) FROM FNITRECEBER I"
				+ " WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITREC<>'CR' AND I.DTITREC=?");
		ps.setInt(1, emp);
		ps.setInt(2, filRc);
		ps.setDate(3, d(dia));
		rs = ps.executeQuery();
		if (rs.next()) {
			r.nLancRec = rs.getInt(1);
			r.vLancRec = bd(rs.getBigDecimal(2));
		}
		rs.close();
		ps.close();

		ps = con.prepareStatement("SELECT COUNT(*), SUM(I.VLRPARCITPAG) FROM FNITPAGAR I"
				+ " WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG<>'CP' AND I.DTITPAG=?");
		ps.setInt(1, emp);
		ps.setInt(2, filPg);
		ps.setDate(3, d(dia));
		rs = ps.executeQuery();
		if (rs.next()) {
			r.nLancPag = rs.getInt(1);
			r.vLancPag = bd(rs.getBigDecimal(2));
		}
		rs.close();
		ps.close();

		// Vencimentos do dia (total e ainda em aberto)
		ps = con.prepareStatement("SELECT COUNT(*), SUM(I.VLRPARCITREC),"
				+ " SUM(CASE WHEN I.STATUSITREC IN ('R1','RL') THEN 1 ELSE 0 END),"
				+ " SUM(CASE WHEN I.STATUSITREC IN ('R1','RL') THEN I.VLRAPAGITREC ELSE 0 END)"
				+ " FROM FNITRECEBER I WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITREC<>'CR' AND I.DTVENCITREC=?");
		ps.setInt(1, emp);
		ps.setInt(2, filRc);
		ps.setDate(3, d(dia));
		rs = ps.executeQuery();
		if (rs.next()) {
			r.nVencRec = rs.getInt(1);
			r.vVencRec = bd(rs.getBigDecimal(2));
			r.nVencRecAberto = rs.getInt(3);
			r.vVencRecAberto = bd(rs.getBigDecimal(4));
		}
		rs.close();
		ps.close();

		// Same split for payables, with 'P1' and 'PL' as the open statuses.
		ps = con.prepareStatement("SELECT COUNT(*), SUM(I.VLRPARCITPAG),"
				+ " SUM(CASE WHEN I.STATUSITPAG IN ('P1','PL') THEN 1 ELSE 0 END),"
				+ " SUM(CASE WHEN I.STATUSITPAG IN ('P1','PL') THEN I.VLRAPAGITPAG ELSE 0 END)"
				+ " FROM FNITPAGAR I WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG<>'CP' AND I.DTVENCITPAG=?");
		ps.setInt(1, emp);
		ps.setInt(2, filPg);
		ps.setDate(3, d(dia));
		rs = ps.executeQuery();
		if (rs.next()) {
			r.nVencPag = rs.getInt(1);
			r.vVencPag = bd(rs.getBigDecimal(2));
			r.nVencPagAberto = rs.getInt(3);
			r.vVencPagAberto = bd(rs.getBigDecimal(4));
		}
		rs.close();
		ps.close();

		// Cheques: a tabela pode nao existir em todos os bancos
		try {
			ps = con.prepareStatement("SELECT SUM(CASE WHEN DTEMISSAO=? THEN 1 ELSE 0 END),"
					+ " SUM(CASE WHEN DTEMISSAO=? THEN VLRCHEQUE ELSE 0 END),"
					+ " SUM(CASE WHEN DTVENCTO=? THEN 1 ELSE 0 END),"
					+ " SUM(CASE WHEN DTVENCTO=? THEN VLRCHEQUE ELSE 0 END)"
					+ " FROM FNCHEQUE WHERE CODEMP=? AND CODFILIAL=? AND ( DTEMISSAO=? OR DTVENCTO=? )");
			// Placeholders 1 to 4 are the dates inside the four CASE expressions; 5 and 6 are
			// company and branch, 7 and 8 the date filter.
			for (int i = 1; i <= 4; i++)
				ps.setDate(i, d(dia));
			ps.setInt(5, emp);
			ps.setInt(6, ListaCampos.getMasterFilial("FNCHEQUE"));
			ps.setDate(7, d(dia));
			ps.setDate(8, d(dia));
			rs = ps.executeQuery();
			if (rs.next()) {
				r.nChqRec = rs.getInt(1);
				r.vChqRec = bd(rs.getBigDecimal(2));
				r.nChqVenc = rs.getInt(3);
				r.vChqVenc = bd(rs.getBigDecimal(4));
			}
			rs.close();
			ps.close();
		} catch (SQLException err) {
			r.chequesDisponivel = false;
			// Rolls back when auto-commit is off, so the later queries run in a new transaction
			// rather than the one where the error happened.
			if (!con.getAutoCommit())
				con.rollback();
		}

		// Movimento do dia por plano de contas: {entradas, saidas}
		int filPn = ListaCampos.getMasterFilial("FNPLANEJAMENTO");
		Map<String, BigDecimal[]> mov = new HashMap<>();
		// Per plan, the first sum adds positive postings (entries) and the second adds negative
		// ones, so the outflow total is zero or negative.
		ps = con.prepareStatement("SELECT SL.CODPLAN, SUM(CASE WHEN SL.VLRSUBLANCA>0 THEN SL.VLRSUBLANCA ELSE 0 END),"
				+ " SUM(CASE WHEN SL.VLRSUBLANCA<0 THEN SL.VLRSUBLANCA ELSE 0 END) FROM FNSUBLANCA SL"
				+ " WHERE SL.CODEMP=? AND SL.CODFILIAL=? AND SL.DATASUBLANCA=? GROUP BY SL.CODPLAN");
		ps.setInt(1, emp);
		ps.setInt(2, ListaCampos.getMasterFilial("FNSUBLANCA"));
		ps.setDate(3, d(dia));
		rs = ps.executeQuery();
		while (rs.next())
			mov.put(rs.getString(1).trim(), new BigDecimal[] { bd(rs.getBigDecimal(2)), bd(rs.getBigDecimal(3)) });
		rs.close();
		ps.close();

		// Contas ativas: {descricao, tipo, plano}
		ps = con.prepareStatement("SELECT C.DESCCONTA, C.TIPOCONTA, C.CODPLAN FROM FNCONTA C"
				+ " WHERE C.CODEMP=? AND C.CODFILIAL=? AND COALESCE(C.ATIVACONTA,'S')='S' ORDER BY C.TIPOCONTA DESC, C.DESCCONTA");
		ps.setInt(1, emp);
		ps.setInt(2, ListaCampos.getMasterFilial("FNCONTA"));
		rs = ps.executeQuery();
		List<String[]> contas = new ArrayList<>();
		while (rs.next())
			contas.add(new String[] { rs.getString(1) == null ? "" : rs.getString(1).trim(),
					rs.getString(2) == null ? "" : rs.getString(2).trim(),
					rs.getString(3) == null ? "" : rs.getString(3).trim() });
		rs.close();
		ps.close();

		// Ultimo saldo de cada plano nos 400 dias ate o dia: {data, saldo}
		Map<String, Object[]> saldo = new HashMap<>();
		ps = con.prepareStatement("SELECT S.CODPLAN, S.DATASL, S.SALDOSL FROM FNSALDOLANCA S"
				+ " WHERE S.CODEMPPN=? AND S.CODFILIALPN=? AND S.DATASL BETWEEN ? AND ?");
		ps.setInt(1, emp);
		ps.setInt(2, filPn);
		ps.setDate(3, d(dia.minusDays(400)));
		ps.setDate(4, d(dia));
		rs = ps.executeQuery();
		while (rs.next()) {
			String plano = rs.getString(1).trim();
			LocalDate dt = rs.getDate(2).toLocalDate();
			Object[] atual = saldo.get(plano);
			if (atual != null && !((LocalDate) atual[0]).isBefore(dt))
				continue;
			saldo.put(plano, new Object[] { dt, bd(rs.getBigDecimal(3)) });
		}
		rs.close();
		ps.close();

		// Uses the balance from the 400-day map when present; otherwise one extra query per
		// account fetches the latest older balance, and an account with no balance row gets zero.
		for (String[] c : contas) {
			BigDecimal fim;
			if (saldo.containsKey(c[2]))
				fim = (BigDecimal) saldo.get(c[2])[1];
			else {
				// saldo mais antigo que a janela
				ps = con.prepareStatement("SELECT FIRST 1 SALDOSL FROM FNSALDOLANCA"
						+ " WHERE CODEMPPN=? AND CODFILIALPN=? AND CODPLAN=? AND DATASL<=? ORDER BY DATASL DESC");
				ps.setInt(1, emp);
				ps.setInt(2, filPn);
				ps.setString(3, c[2]);
				ps.setDate(4, d(dia));
				rs = ps.executeQuery();
				fim = rs.next() ? bd(rs.getBigDecimal(1)) : BigDecimal.ZERO;
				rs.close();
				ps.close();
			}
			BigDecimal[] m = mov.get(c[2]);
			BigDecimal ent = m == null ? BigDecimal.ZERO : m[0];
			BigDecimal sai = m == null ? BigDecimal.ZERO : m[1];
			// The opening balance is derived, not read: with a final balance of 1000, entries of
			// 300 and outflows of -200 it gives 1000 - 300 - (-200) = 900, and 900 + 300 - 200 =
			// 1000.
			BigDecimal ant = fim.subtract(ent).subtract(sai);
			r.contas.add(new Object[] { c[0], c[1], ant, ent, sai, fim });
		}

		// Ends the read transaction when auto-commit is off.
		if (!con.getAutoCommit())
			con.commit();
		return r;
	}

	/**
	 * Shortens large amounts: 1,250,000 becomes "R$ 1,25 mi", 12,345 becomes "R$ 12,3 mil", and
	 * anything below 10,000 uses the full DashUI.MOEDA format. A negative value gets a leading
	 * minus in the shortened forms.
	 */
	private static String moedaCurta(double v) {
		double a = Math.abs(v);
		String sinal = v < 0 ? "-" : "";
		if (a >= 1_000_000)
			return sinal + "R$ "
					+ new BigDecimal(a / 1_000_000).setScale(2, RoundingMode.HALF_UP).toString().replace('.', ',')
					+ " mi";
		if (a >= 10_000)
			return sinal + "R$ "
					+ new BigDecimal(a / 1_000).setScale(1, RoundingMode.HALF_UP).toString().replace('.', ',') + " mil";
		return DashUI.MOEDA.format(v);
	}

	/**
	 * Singular only for exactly 1, so 0 takes the plural, e.g. "0 parcelas".
	 */
	private static String qtd(int n, String singular, String plural) {
		return DashUI.INTEIRO.format(n) + " " + (n == 1 ? singular : plural);
	}

	/**
	 * Runs on the event thread from done. It fills every card and chart from the loaded data, then
	 * rebuilds the combo and reloads the detail list for the same day.
	 */
	private void mostra(Dados r) {
		diaAtual = r.dia;

		String semana = r.dia.getDayOfWeek().getDisplayName(TextStyle.FULL, PT);
		// Capitalizes the first letter of the weekday name and adds "(hoje)" when the loaded day
		// is the current date.
		lbDia.setText(semana.substring(0, 1).toUpperCase() + semana.substring(1) + ", " + formata(r.dia)
				+ (r.dia.equals(LocalDate.now()) ? "  (hoje)" : ""));

		// The short name of the weekday seven days before, with any period removed, plus
		// "anterior"; it ends every comparison text on the cards.
		String cmp = r.dia.minusDays(7).getDayOfWeek().getDisplayName(TextStyle.SHORT, PT).replace(".", "")
				+ " anterior";

		kPedidos.setTitulo("Pedidos (" + r.nPedidos + ")");
		kPedidos.set(moedaCurta(r.pedidos.doubleValue()),
				variacao(r.pedidos.doubleValue(), r.pedidosAnt.doubleValue(), cmp), DashUI.CINZA);
		kPedidos.setSerie(r.seriePedidos, new Color(13, 148, 136));

		kOS.setTitulo("O.S. (" + r.nOS + ")");
		kOS.set(moedaCurta(r.os.doubleValue()), variacao(r.os.doubleValue(), r.osAnt.doubleValue(), cmp), DashUI.CINZA);
		kOS.setSerie(r.serieOS, DashUI.AMARELO);

		kVendas.setTitulo("Vendas (" + r.nVendas + ")");
		kVendas.set(moedaCurta(r.vendas.doubleValue()),
				variacao(r.vendas.doubleValue(), r.vendasAnt.doubleValue(), cmp), DashUI.CINZA);
		kVendas.setSerie(r.serieVendas, DashUI.AZUL);

		// The purchases card gets no series, because carrega only reads the chosen day and the
		// previous week for purchases.
		kCompras.setTitulo("Entradas de compra (" + r.nCompras + ")");
		kCompras.set(moedaCurta(r.compras.doubleValue()),
				variacao(r.compras.doubleValue(), r.comprasAnt.doubleValue(), cmp), DashUI.CINZA);

		kRecebido.setTitulo("Recebido (" + r.nRec + ")");
		kRecebido.set(moedaCurta(r.recebido.doubleValue()),
				variacao(r.recebido.doubleValue(), r.recebidoAnt.doubleValue(), cmp), DashUI.CINZA);
		kRecebido.setSerie(r.serieRec, DashUI.VERDE);

		kPago.setTitulo("Pago (" + r.nPag + ")");
		kPago.set(moedaCurta(r.pago.doubleValue()), variacao(r.pago.doubleValue(), r.pagoAnt.doubleValue(), cmp),
				DashUI.CINZA);
		kPago.setSerie(r.seriePag, DashUI.LARANJA);

		// Two lists of {name, type, balance} for the same accounts in the same order: final
		// balance and derived opening balance.
		List<Object[]> saldosFim = new ArrayList<>();
		List<Object[]> saldosAnt = new ArrayList<>();
		for (Object[] o : r.contas) {
			saldosFim.add(new Object[] { o[0], o[1], o[5] });
			saldosAnt.add(new Object[] { o[0], o[1], o[2] });
		}
		painelSaldos.setContas(saldosFim, saldosAnt);

		// With no due installments the subtitle is just "nenhum vencimento"; otherwise it shows
		// the count and the amount still open.
		kVencReceber.set(moedaCurta(r.vVencRec.doubleValue()),
				r.nVencRec == 0 ? "nenhum vencimento"
						: qtd(r.nVencRec, "parcela", "parcelas") + "  |  "
								+ moedaCurta(r.vVencRecAberto.doubleValue()) + " ainda em aberto",
				DashUI.CINZA);
		kVencPagar.set(moedaCurta(r.vVencPag.doubleValue()),
				r.nVencPag == 0 ? "nenhum vencimento"
						: qtd(r.nVencPag, "parcela", "parcelas") + "  |  "
								+ moedaCurta(r.vVencPagAberto.doubleValue()) + " ainda em aberto",
				DashUI.CINZA);
		kLancados.set(moedaCurta(r.vLancRec.doubleValue()), "a receber (" + r.nLancRec + ")  |  a pagar "
				+ moedaCurta(r.vLancPag.doubleValue()) + " (" + r.nLancPag + ")", DashUI.CINZA);
		// When the cheque table could not be read the card shows a dash; otherwise the main figure
		// is the count of cheques due that day.
		if (!r.chequesDisponivel)
			kCheques.set("-", "controle de cheques indisponível neste banco", DashUI.CINZA);
		else
			kCheques.set(DashUI.INTEIRO.format(r.nChqVenc), "vencem " + moedaCurta(r.vChqVenc.doubleValue())
					+ "  |  recebidos " + r.nChqRec + " ("
					+ moedaCurta(r.vChqRec.doubleValue()) + ")", DashUI.CINZA);
		kCheques.setTitulo("Cheques que vencem");

		cVendas.set(r.serieVendas, r.rotulos);
		cFluxo.set(r.serieRec, r.seriePag, r.rotulos);

		List<DashUI.Barras.Item> itens = new ArrayList<>();
		for (Object[] o : r.contas) {
			BigDecimal fim = (BigDecimal) o[5], ent = (BigDecimal) o[3], sai = (BigDecimal) o[4];
			// A negative final balance turns the bar red whatever the account type.
			Color cor = fim.signum() < 0 ? DashUI.VERMELHO
					: ("B".equals(o[1]) ? DashUI.AZUL : DashUI.VERDE); // B = banco; demais = caixa
			String mov = ent.signum() == 0 && sai.signum() == 0 ? "sem movimento"
					: "+ " + moedaCurta(ent.doubleValue()) + "  - " + moedaCurta(sai.abs().doubleValue());
			// The bar length is entries plus absolute outflows, cut to whole units by intValue,
			// e.g. 300.75 in and -200.50 out gives 501.
			itens.add(new DashUI.Barras.Item((String) o[0], ent.add(sai.abs()).intValue(),
					mov + "  |  saldo " + moedaCurta(fim.doubleValue()), cor));
		}
		bContas.set(itens, "Entradas e saídas de " + formata(r.dia)
				+ " em cada conta (azul: banco, verde: caixa, vermelho: saldo negativo)");

		// Colors cycle by index through six entries, and at most six plans are loaded, so each
		// plan bar gets its own color.
		Color[] paleta = { DashUI.AZUL, DashUI.ROXO, DashUI.VERDE, DashUI.LARANJA, new Color(13, 148, 136),
				DashUI.CINZA };
		itens = new ArrayList<>();
		int n = 0;
		for (Object[] o : r.planos)
			itens.add(new DashUI.Barras.Item((String) o[0], ((BigDecimal) o[2]).intValue(),
					qtd(((Integer) o[1]).intValue(), "venda", "vendas") + "  |  " + DashUI.MOEDA.format(o[2]),
					paleta[n++ % paleta.length]));
		bPlanos.set(itens, r.nVendas == 0 ? "nenhuma venda no dia"
				: "Total do dia: " + DashUI.MOEDA.format(r.vendas));

		// Lista: preserva a escolha atual e so recarrega os dados
		int sel = cbLista.getSelectedIndex();
		boolean antes = carregando;
		carregando = true; // evita carregar a lista duas vezes pelo cbLista
		cbLista.removeAllItems();
		cbLista.addItem("Pedidos do dia");
		cbLista.addItem("O.S. do dia");
		cbLista.addItem("Vendas do dia");
		cbLista.addItem("Entradas de compra do dia");
		cbLista.addItem("Recebimentos do dia");
		cbLista.addItem("Pagamentos do dia");
		cbLista.addItem("Lançamentos nas contas (extrato do dia)");
		cbLista.addItem("Cheques do dia");
		cbLista.setSelectedIndex(sel >= 0 ? sel : 0);
		carregando = antes;

		// The single explicit reload of the list, after the combo events were suppressed above.
		atualizarLista();
	}

	/**
	 * Percent change against the previous week, e.g. 150 against 100 gives "▲ 50,0% vs …" and 0
	 * against 100 gives "▼ 100,0% vs …". A zero base avoids division and returns a text instead;
	 * dividing by the absolute base keeps the sign right when the base is negative.
	 */
	private static String variacao(double atual, double ant, String ref) {
		if (ant == 0)
			return atual == 0 ? "sem movimento" : ref + " sem movimento";
		double v = ((atual - ant) / Math.abs(ant)) * 100.0;
		// Changes above 999% in either direction show as text instead of a long number.
		String num = Math.abs(v) > 999 ? "mais de 999"
				: new BigDecimal(Math.abs(v)).setScale(1, RoundingMode.HALF_UP).toString().replace('.', ',');
		return (v > 0 ? SETA_ALTA + " " : (v < 0 ? SETA_QUEDA + " " : "= ")) + num + "% vs " + ref;
	}

	// ---- Lista detalhada (consulta separada, disparada pela combo) ----

	private void atualizarLista() {
		// The combo position is clamped into range before the mapping, so no selection (-1)
		// becomes position 0, which is mode 6.
		int modo = ORDEM_LISTA[Math.min(Math.max(0, cbLista.getSelectedIndex()), ORDEM_LISTA.length - 1)];
		LocalDate dia = diaAtual;
		LocalDate hoje = LocalDate.now();
		modeloLista.setRowCount(0);
		// The title array is indexed by mode, not by combo position, so its order must follow the
		// mode numbers.
		lbTituloLista.setText(new String[] { "Vendas de ", "Entradas de compra de ", "Recebimentos de ", "Pagamentos de ",
			"Lançamentos nas contas em ", "Cheques de ", "Pedidos de ", "O.S. de " }[modo] + formata(dia) + " (até 100)");
		try {
			Connection con = Aplicativo.con;
			int emp = Aplicativo.iCodEmp;
			String sql;
			// Modes 0, 1, 6 and 7 bind four parameters through param4; modes 2, 3 and 4 bind
			// three; mode 5 has its own six-parameter binding below.
			int nParam = 3;
			if (modo == 6) {
				// Same filters as PEDIDOS, written out in full; any status other than 'F' shows as
				// open, and the fourth column is the seller name.
				sql = "SELECT FIRST 100 CAST(P.CODPED AS VARCHAR(20)), P.DTEMITPED, COALESCE((SELECT C.RAZCLI FROM VDCLIENTE C"
						+ " WHERE C.CODEMP=P.CODEMPCL AND C.CODFILIAL=P.CODFILIALCL AND C.CODCLI=P.CODCLI),''), "
						+ "COALESCE((SELECT VD.NOMEVEND FROM VDVENDEDOR VD WHERE VD.CODEMP=P.CODEMPVD AND VD.CODFILIAL=P.CODFILIALVD AND VD.CODVEND=P.CODVEND),''), "
						+ "CASE WHEN P.STATUSPED='F' THEN 'Fechado' ELSE 'Aberto' END, P.VLRLIQPED"
						+ " FROM VDPEDIDO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.DTEMITPED BETWEEN ? AND ?"
						+ " AND COALESCE(P.STATUSPED,'A') NOT IN ('C','N') ORDER BY P.CODPED";
				nParam = 4;
			} else if (modo == 7) {
				// The client name falls back to NOMECLI on the order when there is no registered
				// client; statuses OF, OL and OC get labels and anything else shows as open.
				sql = "SELECT FIRST 100 CAST(O.CODOS AS VARCHAR(20)), O.DTOS, COALESCE((SELECT C.RAZCLI FROM VDCLIENTE C"
						+ " WHERE C.CODEMP=O.CODEMPCL AND C.CODFILIAL=O.CODFILIALCL AND C.CODCLI=O.CODCLI), O.NOMECLI, ''), "
						+ "COALESCE((SELECT S.DESCSETOR FROM VDSETOR S WHERE S.CODEMP=O.CODEMPSE AND S.CODFILIAL=O.CODFILIALSE AND S.CODSETOR=O.CODSETOR),''), "
						+ "CASE O.STATUSOS WHEN 'OF' THEN 'Fechada' WHEN 'OL' THEN 'Liberada' WHEN 'OC' THEN 'Completa' ELSE 'Aberta' END, O.VLRLIQOS"
						+ " FROM VDORDSERVICO O WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.DTOS BETWEEN ? AND ?"
						+ " AND COALESCE(O.STATUSOS,'*')<>'CA' ORDER BY O.CODOS";
				nParam = 4;
			} else if (modo == 0) {
				// Repeats the VENDAS and TIPO_VD filters in full; the status column shows 'N' as
				// an authorized note, models 55 and 65 as a pending note, and anything else as a
				// plain sale.
				sql = "SELECT FIRST 100 V.DOCVENDA, V.DTEMITVENDA, COALESCE((SELECT C.RAZCLI FROM VDCLIENTE C"
						+ " WHERE C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI),''), "
						+ "COALESCE((SELECT PP.DESCPLANOPAG FROM FNPLANOPAG PP WHERE PP.CODEMP=V.CODEMPPG AND PP.CODFILIAL=V.CODFILIALPG AND PP.CODPLANOPAG=V.CODPLANOPAG),''), "
						+ "CASE WHEN V.STATUSNFE='N' THEN 'Nota autorizada' WHEN V.CODDOCFISC IN ('55','65') THEN 'Nota pendente' ELSE 'Venda' END, V.VLRLIQVENDA"
						+ " FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V' AND V.DTEMITVENDA BETWEEN ? AND ?"
						+ " AND SUBSTR(COALESCE(V.STATUSVENDA,' '),1,1)<>'C' AND COALESCE(V.STATUSNFE,' ') NOT IN ('C','L')"
						+ " AND EXISTS (SELECT 1 FROM EQTIPOMOV T WHERE T.CODEMP=V.CODEMPTM AND T.CODFILIAL=V.CODFILIALTM AND T.CODTIPOMOV=V.CODTIPOMOV AND T.TIPOMOV='VD')"
						+ " ORDER BY V.HREMITVENDA, V.CODVENDA";
				nParam = 4;
			} else if (modo == 1) {
				// Repeats the COMPRAS filters; every listed purchase is labeled "Fechada" and the
				// fourth column is the movement type.
				sql = "SELECT FIRST 100 C.DOCCOMPRA, C.DTENTCOMPRA, COALESCE((SELECT F.RAZFOR FROM CPFORNECED F"
						+ " WHERE F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR),''), "
						+ "COALESCE((SELECT TM.DESCTIPOMOV FROM EQTIPOMOV TM WHERE TM.CODEMP=C.CODEMPTM AND TM.CODFILIAL=C.CODFILIALTM AND TM.CODTIPOMOV=C.CODTIPOMOV),''),"
						+ " 'Fechada', C.VLRLIQCOMPRA"
						+ " FROM CPCOMPRA C WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.DTENTCOMPRA BETWEEN ? AND ?"
						+ " AND SUBSTR(C.STATUSCOMPRA,1,1) NOT IN ('X','C','D') AND C.STATUSCOMPRA<>'P1'"
						+ " AND EXISTS (SELECT 1 FROM EQTIPOMOV T WHERE T.CODEMP=C.CODEMPTM AND T.CODFILIAL=C.CODFILIALTM AND T.CODTIPOMOV=C.CODTIPOMOV AND T.TIPOMOV='CP')"
						+ " ORDER BY C.CODCOMPRA";
				nParam = 4;
			} else if (modo == 2) {
				// The document is shown as title number / installment; the row is marked late when
				// the payment date is after the due date, and the largest payments come first.
				sql = "SELECT FIRST 100 R.DOCREC || ' / ' || I.NPARCITREC, I.DTPAGOITREC,"
						+ " COALESCE((SELECT C.RAZCLI FROM VDCLIENTE C WHERE C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL AND C.CODCLI=R.CODCLI),''),"
						+ " COALESCE((SELECT TC.DESCTIPOCOB FROM FNTIPOCOB TC WHERE TC.CODEMP=I.CODEMPTC AND TC.CODFILIAL=I.CODFILIALTC AND TC.CODTIPOCOB=I.CODTIPOCOB),''), "
						+ "CASE WHEN I.DTPAGOITREC>I.DTVENCITREC THEN 'Recebida com atraso' ELSE 'Recebida em dia' END, I.VLRPAGOITREC"
						+ " FROM FNITRECEBER I, FNRECEBER R WHERE R.CODEMP=I.CODEMP AND R.CODFILIAL=I.CODFILIAL"
						+ " AND R.CODREC=I.CODREC AND I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITREC<>'CR'"
						+ " AND I.VLRPAGOITREC>0 "
						+ " AND I.DTPAGOITREC=? ORDER BY I.VLRPAGOITREC DESC";
			} else if (modo == 3) {
				// Mirror of the receipts list for payables; the fourth column is the planning
				// account of the installment.
				sql = "SELECT FIRST 100 P.DOCPAG || ' / ' || I.NPARCPAG, I.DTPAGOITPAG,"
						+ " COALESCE((SELECT F.RAZFOR FROM CPFORNECED F WHERE F.CODEMP=P.CODEMPFR AND F.CODFILIAL=P.CODFILIALFR AND F.CODFOR=P.CODFOR),''),"
						+ " COALESCE((SELECT PL.DESCPLAN FROM FNPLANEJAMENTO PL WHERE PL.CODEMP=I.CODEMPPN AND PL.CODFILIAL=I.CODFILIALPN AND PL.CODPLAN=I.CODPLAN),''), "
						+ "CASE WHEN I.DTPAGOITPAG>I.DTVENCITPAG THEN 'Paga com atraso' ELSE 'Paga em dia' END, I.VLRPAGOITPAG"
						+ " FROM FNITPAGAR I, FNPAGAR P WHERE P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL"
						+ " AND P.CODPAG=I.CODPAG AND I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG<>'CP'"
						+ " AND I.VLRPAGOITPAG>0 "
						+ " AND I.DTPAGOITPAG=? ORDER BY I.VLRPAGOITPAG DESC";
			} else if (modo == 4) {
				// Joins each posting to its entry and to the account with the same plan code; the
				// sign of the value decides whether it shows as an entry or an outflow.
				sql = "SELECT FIRST 100 L.DOCLANCA, SL.DATASUBLANCA, COALESCE(L.HISTBLANCA,''),"
						+ " C.DESCCONTA, CASE WHEN SL.VLRSUBLANCA>0 THEN 'Entrada' ELSE 'Saída' END, SL.VLRSUBLANCA"
						+ " FROM FNSUBLANCA SL, FNLANCA L, FNCONTA C"
						+ " WHERE L.CODEMP=SL.CODEMP AND L.CODFILIAL=SL.CODFILIAL AND L.CODLANCA=SL.CODLANCA"
						+ " AND C.CODEMP=SL.CODEMP AND C.CODPLAN=SL.CODPLAN"
						+ " AND SL.CODEMP=? AND SL.CODFILIAL=? AND SL.DATASUBLANCA=? ORDER BY C.DESCCONTA, SL.CODLANCA";
			} else {
				// The first two placeholders are the day inside the CASE expressions, so a cheque
				// due that day shows its due date and "Vence no dia", and any other shows its
				// issue date.
				sql = "SELECT FIRST 100 CAST(NUMCHEQUE AS VARCHAR(20)), CASE WHEN DTVENCTO=? THEN DTVENCTO ELSE DTEMISSAO END,"
						+ " COALESCE(EMITENTE,''), 'Banco ' || COALESCE(CAST(CODBANCO AS VARCHAR(10)),''),"
						+ " CASE WHEN DTVENCTO=? THEN 'Vence no dia' ELSE 'Recebido no dia' END, VLRCHEQUE"
						+ " FROM FNCHEQUE WHERE CODEMP=? AND CODFILIAL=? AND ( DTEMISSAO=? OR DTVENCTO=? )"
						+ " ORDER BY VLRCHEQUE DESC";
			}
			PreparedStatement ps = con.prepareStatement(sql);
			if (modo == 5) {
				ps.setDate(1, d(dia));
				ps.setDate(2, d(dia));
				ps.setInt(3, emp);
				ps.setInt(4, ListaCampos.getMasterFilial("FNCHEQUE"));
				ps.setDate(5, d(dia));
				ps.setDate(6, d(dia));
			} else if (nParam == 4) {
				// Chooses the master-branch table from the mode so the branch matches the queried
				// table.
				int fil = ListaCampos.getMasterFilial(modo == 0 ? "VDVENDA" : modo == 6 ? "VDPEDIDO" : modo == 7 ? "VDORDSERVICO" : "CPCOMPRA");
				param4(ps, emp, fil, dia, dia);
			} else {
				ps.setInt(1, emp);
				// The three-parameter modes are 2, 3 and 4, so each one's table is chosen here.
				ps.setInt(2, ListaCampos.getMasterFilial(modo == 2 ? "FNRECEBER" : (modo == 3 ? "FNPAGAR" : "FNSUBLANCA")));
				ps.setDate(3, d(dia));
			}
			ResultSet rs = ps.executeQuery();
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			// Each row is trimmed and formatted; the date becomes dd/MM/yyyy and the value goes
			// through DashUI.MOEDA with null as zero.
			while (rs.next())
				modeloLista.addRow(new Object[] {
						rs.getString(1) == null ? "" : rs.getString(1).trim(),
						rs.getDate(2) == null ? "" : df.format(rs.getDate(2)),
						rs.getString(3).trim(),
						rs.getString(4) == null ? "" : rs.getString(4).trim(),
						rs.getString(5) == null ? "" : rs.getString(5).trim(),
						DashUI.MOEDA.format(bd(rs.getBigDecimal(6))) });
			rs.close();
			ps.close();
			// Closes the read transaction when auto-commit is off, as carrega does.
			if (!con.getAutoCommit())
				con.commit();
		} catch (SQLException err) {
			err.printStackTrace();
			// A failed query leaves the table empty; an error note is added to the title only when
			// the shown day is today.
			if (hoje.equals(dia))
				lbTituloLista.setText(lbTituloLista.getText() + " - erro ao consultar");
		}
	}

}
