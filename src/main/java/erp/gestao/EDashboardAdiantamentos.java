/*
 * Builds a Swing dashboard of supplier advances from the advance, supplier, payable-item,
 * compensation and return tables. Its figures cover the balance still awaiting an invoice today
 * (value paid minus compensated minus returned) and the movement of a chosen period against the
 * equivalent previous period. The constructor assembles the screen and starts atualizar, which
 * runs carrega on a SwingWorker thread to fill a Dados holder. done() then hands that holder to
 * mostra on the event thread, which fills the KPI cards and charts and then calls atualizarLista
 * for the 50-row table. The carregando flag is shared by all of these: it blocks reentrant loads,
 * blocks printing and mutes the list combo while it is rebuilt.
 */
package erp.gestao;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesAdiantFor;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Dashboard de adiantamentos a fornecedores: o que já foi pago e ainda não
 * tem nota que o compense, e o movimento do período escolhido.
 */
public class EDashboardAdiantamentos extends EFilho {

	private static final long serialVersionUID = 1L;

	/** Setas de alta e de queda. */
	private static final String SETA_ALTA = String.valueOf('\u25B2');
	private static final String SETA_QUEDA = String.valueOf('\u25BC');

	// Adiantamento, fornecedor e a parcela 1 do título a pagar.
	private static final String BASE =
		" FROM FNADIANTFOR A"
		+ " JOIN CPFORNECED F ON F.CODEMP=A.CODEMPFR AND F.CODFILIAL=A.CODFILIALFR AND F.CODFOR=A.CODFOR"
		+ " LEFT JOIN FNITPAGAR I ON I.CODEMP=A.CODEMPPG AND I.CODFILIAL=A.CODFILIALPG"
		+ " AND I.CODPAG=A.CODPAG AND I.NPARCPAG=1"
		+ " WHERE A.CODEMP=? ";

	/**
	 * The same balance formula that carrega and atualizarLista compute in Java; it is used here
	 * only to sort list mode 4 by balance.
	 */
	private static final String SALDO =
		"( A.VLRADIANT - A.VLRCOMPADIANT - A.VLRDEVOLADIANT )";

	/**
	 * Position i is the age bucket index fi computed in carrega (0 = up to 30 days, 4 = over 180),
	 * and it must stay aligned with corIdade in mostra.
	 */
	private static final String[] FAIXAS_IDADE = {
		"até 30 dias", "31 a 60 dias", "61 a 90 dias",
		"91 a 180 dias", "mais de 180 dias" };

	/**
	 * Position i is the deadline bucket index fp computed in carrega; index 4 collects balances
	 * whose limit date is null.
	 */
	private static final String[] FAIXAS_PRAZO = {
		"prazo vencido", "vence em até 7 dias",
		"vence em 8 a 30 dias", "vence depois de 30 dias", "sem prazo informado" };

	/*---[ TELA ]---------------------------------------------------------*/

	private final JComboBox<String> cbPeriodo = new JComboBox<>(new String[] {
		"Hoje", "Mês atual", "Últimos 30 dias", "Últimos 90 dias",
		"Ano atual", "Últimos 12 meses", "Todo o histórico" });
	/**
	 * Starts empty and is filled only by mostra; its selected index (0..4) is the list mode read
	 * by atualizarLista.
	 */
	private final JComboBox<String> cbLista = new JComboBox<>();
	private final JButton btAtualizar = new JButton("Atualizar");
	private final JButton btImprimir = new JButton("Imprimir");

	/**
	 * The scrollable body built in montaTela, kept so imprimir can print it without the header.
	 */
	private JPanel corpoImp;
	private final JLabel lbAtualizado = new JLabel(" ");
	/**
	 * Header line that states the rule behind the numbers; imprimir copies its text into the
	 * printout.
	 */
	private final JLabel lbRegra = new JLabel(" ");

	// KPIs: estado atual e movimento do período.
	private final DashUI.Kpi kSaldo = new DashUI.Kpi("Adiantado e sem nota", DashUI.AZUL);
	private final DashUI.Kpi kAguarda = new DashUI.Kpi("Aguardando pagamento", DashUI.CINZA);
	private final DashUI.Kpi kVencido = new DashUI.Kpi("Vencido sem nota", DashUI.VERMELHO);
	private final DashUI.Kpi kSemana = new DashUI.Kpi("Prazo vence em 7 dias", DashUI.AMARELO);
	private final DashUI.Kpi kPago = new DashUI.Kpi("Adiantado (pago)", DashUI.VERDE);
	private final DashUI.Kpi kComp = new DashUI.Kpi("Compensado com nota", DashUI.ROXO);
	private final DashUI.Kpi kDev = new DashUI.Kpi("Devolvido pelo fornecedor", DashUI.LARANJA);
	/**
	 * Average days from paying an advance to compensating it, computed from somaPrazo / nPrazo in
	 * mostra.
	 */
	private final DashUI.Kpi kPrazo = new DashUI.Kpi("Tempo médio até a nota", DashUI.AZUL);
	private final DashUI.Kpi kMaior = new DashUI.Kpi("Maior saldo individual", DashUI.CINZA);
	private final DashUI.Kpi kSemPrazo = new DashUI.Kpi("Saldo sem prazo informado", DashUI.CINZA);

	private final DashUI.Barras bIdade = new DashUI.Barras(
		"Idade do saldo (dias desde o pagamento)");
	private final DashUI.Barras bPrazo = new DashUI.Barras(
		"Prazo para comprovar com nota");
	private final DashUI.Barras bForn = new DashUI.Barras(
		"Maiores saldos a compensar por fornecedor");
	private final DashUI.Barras bSituacao =
		new DashUI.Barras("Situação dos adiantamentos do período");
	/**
	 * Monthly chart: mesPago feeds the columns and mesComp the line, over the same fixed 12-month
	 * window that carrega builds.
	 */
	private final DashUI.Colunas cMes = new DashUI.Colunas(
		"Adiantado (colunas) e compensado (linha) por mês - últimos 12 meses")
		.comoMoeda().porUnidade("mês")
		.comLinha("Adiantado", "Compensado", DashUI.ROXO);

	// Tabela de trabalho: 50 adiantamentos, troca com o combo.
	private final DefaultTableModel modeloLista = new DefaultTableModel(
		new Object[] { "Adiant.", "Pago em", "Fornecedor", "Valor pago",
			"Compensado", "Devolvido", "A compensar", "Limite p/ nota",
			"Situação", "Dias" }, 0) {
		private static final long serialVersionUID = 1L;
		// Makes the table read-only in every cell.
		@Override public boolean isCellEditable(int r, int c) { return false; }
	};
	private final JTable tabLista = new JTable(modeloLista);
	private final JLabel lbTituloLista = new JLabel(" ");

	/**
	 * True while a background load runs and while mostra rebuilds cbLista. atualizar returns at
	 * once when it is set, the cbLista listener ignores events, and imprimir refuses to print.
	 */
	private boolean carregando = false;

	/**
	 * Start of the period from the last load; list mode 3 binds it as the lower bound. It is today
	 * until the first mostra runs.
	 */
	private LocalDate iniAtual = LocalDate.now();
	/**
	 * Period label from the last load; it stays empty until the first mostra and is used in the
	 * list mode 3 title.
	 */
	private String periodoAtual = "";

	/** {@inheritDoc} Dashboard gerencial - sem permissão, não abre. */
	@Override
	public void setConexao( Connection cn ) {
		// When DashUI.negaSeNaoGerente returns true, the connection is never handed to the
		// superclass.
		if ( DashUI.negaSeNaoGerente( this ) ) return;

		super.setConexao( cn );
	}

	/**
	 * Without manager permission the constructor stops right after super, so no title, size,
	 * content or load is set up.
	 */
	public EDashboardAdiantamentos() {
		super( true );

		if ( !Aplicativo.bPermicoesGeren ) {
			return;
		}

		setTitulo( "Dashboard Adiantamentos a Fornecedores" );

		// Takes the main window size and shrinks it by fixed margins, so the child frame fits
		// inside it.
		Dimension size = Aplicativo.telaPrincipal.getSize();
		size.height -= 9;
		size.width -= 9;
		setAtribos( 0, 0, size.width - 11, size.height - 125 );

		// The screen has to exist before the period is selected, because selecting it fires the
		// cbPeriodo listener that loads data.
		montaTela();

		// Padrão: mês atual.
		cbPeriodo.setSelectedIndex( 1 );
		// Changing the selection from index 0 to 1 already fired the listener and started a load,
		// so this call normally stops at the carregando guard.
		atualizar();
	}

	private void montaTela() {
		// Vertical stack: gradient header on top, and below it the scrollable body with sections
		// in reading order.
		JPanel raiz = new JPanel( new BorderLayout( 0, 10 ) );
		raiz.setBackground( DashUI.FUNDO );
		raiz.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );

		raiz.add( cabecalho(), BorderLayout.NORTH );

		JPanel corpo = new JPanel();
		corpoImp = corpo;
		corpo.setLayout( new BoxLayout( corpo, BoxLayout.Y_AXIS ) );
		corpo.setBackground( DashUI.FUNDO );
		corpo.setBorder( BorderFactory.createEmptyBorder( 0, 12, 0, 12 ) );

		// Quanto está pago e sem nota, hoje.
		corpo.add( titulo( "Adiantado e ainda sem nota (hoje)" ) );
		// Fixed-height row of four equal-width KPI cards; linha fixes the height so BoxLayout
		// cannot stretch it.
		corpo.add( linha( 4, 104, kSaldo, kAguarda, kVencido, kSemana ) );
		corpo.add( espaco() );

		// Prazos, idade do saldo e fornecedores com saldo.
		corpo.add( linha( 2, 220, bPrazo, bIdade ) );
		corpo.add( espaco() );
		corpo.add( linha( 2, 250, bForn, painelMaior() ) );
		corpo.add( espaco() );

		// O período escolhido.
		corpo.add( titulo( "O que aconteceu no período" ) );
		corpo.add( linha( 4, 104, kPago, kComp, kDev, kPrazo ) );
		corpo.add( espaco() );

		corpo.add( linha( 2, 220, cMes, bSituacao ) );
		corpo.add( espaco() );

		// The table card goes last, below the period section it depends on.
		corpo.add( painelLista() );

		JScrollPane sp = new JScrollPane( corpo );
		sp.setBorder( BorderFactory.createEmptyBorder() );
		// Faster wheel scrolling for a long body; the default step per notch is small.
		sp.getVerticalScrollBar().setUnitIncrement( 18 );
		sp.getViewport().setBackground( DashUI.FUNDO );
		raiz.add( sp, BorderLayout.CENTER );

		// pnCliente is the content panel inherited from EFilho.
		pnCliente.add( raiz );

		// Impressão colorida em folha paisagem.
		btImprimir.setToolTipText( "Imprime o dashboard em folha paisagem, colorido" );
		btImprimir.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				imprimir();
			}
		} );

		btAtualizar.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				atualizar();
			}
		} );

		// Trocar o período recarrega tudo; trocar a lista recarrega só a
		// tabela.
		cbPeriodo.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				atualizar();
			}
		} );
		// mostra rebuilds this combo with removeAllItems and addItem, which fire action events.
		// The carregando check stops a list reload for each added item, and the item count check
		// skips events from an empty combo.
		cbLista.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				if ( !carregando && cbLista.getItemCount() > 0 ) {
					atualizarLista();
				}
			}
		} );

		adicBotaoSair();
	}

	/** Os dois números que não cabem em faixa de barra nem em KPI. */
	private JPanel painelMaior() {
		// Stacks the largest-balance and no-deadline KPIs in one grid cell beside the supplier
		// chart.
		JPanel p = new JPanel( new GridLayout( 2, 1, 0, 10 ) );
		p.setOpaque( false );
		p.add( kMaior );
		p.add( kSemPrazo );
		return p;
	}

	/** Imprime o dashboard colorido, em folha paisagem. */
	private void imprimir() {
		// Printing during a load would capture widgets that are only partly updated.
		if ( carregando ) {
			Funcoes.mensagemInforma( this,
				"Aguarde o carregamento terminar para imprimir." );
			return;
		}

		// Header lines for the printout: last update time, selected period and the rule text.
		String[] info = {
			lbAtualizado.getText(),
			"Movimento no período: " + cbPeriodo.getSelectedItem(),
			lbRegra.getText() };

		// The two colours are the same gradient endpoints that cabecalho paints, so the printout
		// matches the screen header.
		DashImpressao.imprimir( this, corpoImp,
			"Dashboard de Adiantamentos a Fornecedores", info,
			new Color( 6, 95, 70 ), new Color( 30, 64, 175 ), DashUI.FUNDO );
	}

	/*---[ MONTAGEM ]-----------------------------------------------------*/

	private JPanel cabecalho() {
		// The header paints its own horizontal gradient, green on the left to blue on the right,
		// over its full area; the child panels are non-opaque so the gradient shows through.
		JPanel p = new JPanel( new BorderLayout( 12, 0 ) ) {
			private static final long serialVersionUID = 1L;
			@Override
			protected void paintComponent( Graphics g ) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setPaint( new GradientPaint( 0, 0, new Color( 6, 95, 70 ),
					getWidth(), 0, new Color( 30, 64, 175 ) ) );
				g2.fillRect( 0, 0, getWidth(), getHeight() );
				g2.dispose();
			}
		};
		p.setOpaque( false );
		p.setBorder( BorderFactory.createEmptyBorder( 10, 16, 10, 16 ) );

		JLabel t = new JLabel( "Dashboard de Adiantamentos a Fornecedores" );
		t.setFont( new Font( "Segoe UI", Font.BOLD, 22 ) );
		t.setForeground( Color.WHITE );

		lbAtualizado.setFont( DashUI.F_SUB );
		lbAtualizado.setForeground( new Color( 215, 235, 225 ) );

		// A regra que define os números - fica clara no próprio painel.
		lbRegra.setFont( DashUI.F_SUB );
		lbRegra.setForeground( new Color( 255, 236, 170 ) );
		lbRegra.setText( "Saldo = adiantamento pago menos compensado e devolvido, hoje;"
			+ " adiantado, compensado e devolvido = movimento dentro do período escolhido" );

		// Three stacked lines on the left: title, rule text and update status.
		JPanel esq = new JPanel( new GridLayout( 3, 1 ) );
		esq.setOpaque( false );
		esq.add( t );
		esq.add( lbRegra );
		esq.add( lbAtualizado );
		p.add( esq, BorderLayout.WEST );

		// Right-aligned controls: period label, period combo, print and refresh.
		JPanel dir = new JPanel( new FlowLayout( FlowLayout.RIGHT, 8, 6 ) );
		dir.setOpaque( false );
		dir.add( rotulo( "Movimento no período:" ) );
		dir.add( cbPeriodo );
		dir.add( btImprimir );
		dir.add( btAtualizar );
		p.add( dir, BorderLayout.EAST );

		return p;
	}

	/**
	 * White bold label for the dark header background.
	 */
	private JLabel rotulo( String s ) {
		JLabel l = new JLabel( s );
		l.setForeground( Color.WHITE );
		l.setFont( DashUI.F_TITULO );
		return l;
	}

	/**
	 * Section heading, left-aligned so BoxLayout lines it up with the rows built by linha.
	 */
	private JLabel titulo( String s ) {
		JLabel l = new JLabel( s );
		l.setFont( new Font( "Segoe UI", Font.BOLD, 15 ) );
		l.setForeground( DashUI.AZUL_ESCURO );
		l.setAlignmentX( Component.LEFT_ALIGNMENT );
		l.setBorder( BorderFactory.createEmptyBorder( 0, 2, 6, 0 ) );
		return l;
	}

	/**
	 * 12-pixel gap between rows; its maximum height is capped so BoxLayout cannot grow it
	 * vertically.
	 */
	private JPanel espaco() {
		JPanel p = new JPanel();
		p.setOpaque( false );
		p.setPreferredSize( new Dimension( 1, 12 ) );
		p.setMaximumSize( new Dimension( Integer.MAX_VALUE, 12 ) );
		return p;
	}

	/** Fileira de itens de altura fixa, alongável na horizontal. */
	private JPanel linha( int colunas, int altura, JPanel... itens ) {
		// GridLayout gives every item the same width, with colunas cells in a single row. Setting
		// the preferred and maximum heights pins the row to altura pixels inside the vertical
		// BoxLayout.
		JPanel p = new JPanel( new GridLayout( 1, colunas, 10, 0 ) );
		p.setOpaque( false );
		for ( JPanel item : itens ) p.add( item );
		p.setPreferredSize( new Dimension( 100, altura ) );
		p.setMaximumSize( new Dimension( Integer.MAX_VALUE, altura ) );
		p.setAlignmentX( Component.LEFT_ALIGNMENT );
		return p;
	}

	/** Até 50 adiantamentos, no critério escolhido no combo da lista. */
	private JPanel painelLista() {
		// Card holding a title and mode combo above a scrollable 10-column table.
		JPanel p = new DashUI.Cartao( new BorderLayout( 0, 6 ), DashUI.AZUL );

		JPanel topo = new JPanel( new BorderLayout( 10, 0 ) );
		topo.setOpaque( false );
		lbTituloLista.setFont( new Font( "Segoe UI", Font.BOLD, 14 ) );
		lbTituloLista.setForeground( DashUI.AZUL_ESCURO );
		topo.add( lbTituloLista, BorderLayout.WEST );
		topo.add( cbLista, BorderLayout.EAST );
		p.add( topo, BorderLayout.NORTH );

		tabLista.setRowHeight( 22 );
		tabLista.setFont( new Font( "Segoe UI", Font.PLAIN, 12 ) );
		tabLista.getTableHeader().setFont( DashUI.F_TITULO );
		tabLista.setShowGrid( false );
		tabLista.setIntercellSpacing( new Dimension( 0, 1 ) );

		// One preferred width per model column, in header order (10 entries for 10 columns).
		int[] larg = { 60, 90, 300, 100, 100, 100, 110, 100, 150, 55 };
		for ( int i = 0; i < larg.length; i++ )
			tabLista.getColumnModel().getColumn( i ).setPreferredWidth( larg[ i ] );

		// The parent renderer resets the border on every call, so the extra right padding must be
		// set after calling super.
		DefaultTableCellRenderer dirR = new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getTableCellRendererComponent( JTable t, Object val,
					boolean sel, boolean foco, int row, int col ) {
				Component c = super.getTableCellRendererComponent(
					t, val, sel, foco, row, col );
				setBorder( BorderFactory.createEmptyBorder( 0, 4, 0, 14 ) );
				return c;
			}
		};
		dirR.setHorizontalAlignment( SwingConstants.RIGHT );
		// Columns 3 to 6 are the money columns, aligned right.
		for ( int c = 3; c <= 6; c++ )
			tabLista.getColumnModel().getColumn( c ).setCellRenderer( dirR );
		// The "Dias" column uses DashUI.RenderDias, with the same padding trick applied after
		// super.
		tabLista.getColumnModel().getColumn( 9 ).setCellRenderer( new DashUI.RenderDias() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getTableCellRendererComponent( JTable t, Object val,
					boolean sel, boolean foco, int row, int col ) {
				Component c = super.getTableCellRendererComponent(
					t, val, sel, foco, row, col );
				setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 14 ) );
				return c;
			}
		} );

		JScrollPane sp = new JScrollPane( tabLista );
		sp.setBorder( BorderFactory.createLineBorder( new Color( 225, 229, 238 ) ) );
		sp.setPreferredSize( new Dimension( 100, 270 ) );
		p.add( sp, BorderLayout.CENTER );

		// Fixed card height: 270 for the table viewport plus room for the title row.
		p.setPreferredSize( new Dimension( 100, 330 ) );
		p.setMaximumSize( new Dimension( Integer.MAX_VALUE, 330 ) );
		p.setAlignmentX( Component.LEFT_ALIGNMENT );
		return p;
	}

	/*---[ DADOS ]------------------------------------------------------*/

	/** Números calculados fora da EDT. */
	private static class Dados {
		/**
		 * Set when the advance structure is missing; every other field then keeps its default and
		 * mostra is not called.
		 */
		boolean semModulo = false;
		/**
		 * Whether the return table exists; when false, the return query is skipped and the return
		 * KPI shows a dash.
		 */
		boolean temDev = false;

		// --- Agora ---
		int nSaldo, nAguarda, nVencido, nSemana, nFornSaldo, nSemPrazo;
		/**
		 * Sum of positive A2 balances only; A1 rows are not included here.
		 */
		BigDecimal vSaldo = BigDecimal.ZERO;
		BigDecimal vAguarda = BigDecimal.ZERO, vVencido = BigDecimal.ZERO;
		BigDecimal vSemana = BigDecimal.ZERO, vSemPrazo = BigDecimal.ZERO;
		BigDecimal maiorSaldo = BigDecimal.ZERO;
		/**
		 * Days overdue of the most late limit date; it stays -1 when nothing is overdue, and
		 * mostra shows it only when nVencido > 0.
		 */
		int vencidoMaisAntigo = -1;
		/**
		 * Count and value per age bucket, indexed like FAIXAS_IDADE.
		 */
		int[] idadeQtd = new int[ 5 ];
		BigDecimal[] idadeVlr = { BigDecimal.ZERO, BigDecimal.ZERO,
			BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
		/**
		 * Count and value per deadline bucket, indexed like FAIXAS_PRAZO.
		 */
		int[] prazoQtd = new int[ 5 ];
		BigDecimal[] prazoVlr = { BigDecimal.ZERO, BigDecimal.ZERO,
			BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
		/**
		 * Each entry is {supplier name, advance count, balance, overdue balance}, ordered by
		 * balance and trimmed to the top 8.
		 */
		List<Object[]> fornSaldo = new ArrayList<>();

		// --- Período escolhido ---
		int nPago, nPagoAnt, nComp, nCompAnt, nDev, nDevAnt, nPrazo;
		BigDecimal pago = BigDecimal.ZERO, pagoAnt = BigDecimal.ZERO;
		BigDecimal comp = BigDecimal.ZERO, compAnt = BigDecimal.ZERO;
		BigDecimal dev = BigDecimal.ZERO, devAnt = BigDecimal.ZERO;
		/**
		 * Sum of days from payment to compensation over the nPrazo compensations in the period
		 * that have a payment date.
		 */
		double somaPrazo;
		/**
		 * False only for the full-history option, which has no previous range to compare with.
		 */
		boolean temAnterior = true;
		/**
		 * Index 0 is the month 11 months before the current one, and index 11 is the current month
		 * (see indiceMes).
		 */
		double[] mesPago = new double[ 12 ];
		double[] mesComp = new double[ 12 ];
		String[] mesRotulo = new String[ 12 ];
		int[] sitQtd = new int[ 5 ];
		BigDecimal[] sitVlr = { BigDecimal.ZERO, BigDecimal.ZERO,
			BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
		/**
		 * Period text taken from the label array in carrega, in the same order as the cbPeriodo
		 * items.
		 */
		String periodo;
		LocalDate ini;
	}

	/**
	 * Treats null amounts from the database as zero, so the sums never hit null.
	 */
	private static BigDecimal bd( BigDecimal v ) {
		return v == null ? BigDecimal.ZERO : v;
	}

	/**
	 * Converts to java.sql.Date for binding and formatting; callers pass non-null dates.
	 */
	private static java.sql.Date d( LocalDate l ) {
		return java.sql.Date.valueOf( l );
	}

	/** Maior valor primeiro. */
	private static void ordenaPorValor( List<Object[]> l ) {
		// Sorts descending by the BigDecimal at index 2. Collections.sort is stable, so equal
		// balances keep their map insertion order, which is query order.
		Collections.sort( l, new Comparator<Object[]>() {
			@Override
			public int compare( Object[] a, Object[] b ) {
				return ( (BigDecimal) b[ 2 ] ).compareTo( (BigDecimal) a[ 2 ] );
			}
		} );
	}

	/**
	 * {início atual, início anterior, fim anterior} do período escolhido.
	 * {@code null} no início anterior = sem base.
	 */
	private static LocalDate[] intervalos( int per, LocalDate hoje ) {
		// Example for case 2: ini = today-29 covers 30 days inclusive, the previous range ends at
		// today-30 and starts at today-59. For case 1 on day 31 after a 28-day month, fimAnt is
		// clamped to that month's last day. For case 4, the previous year's range has the same
		// number of days since January 1. The default case returns a fixed early start date and
		// null bounds.
		LocalDate ini, fimAnt, iniAnt;
		switch ( per ) {
			case 0: // hoje
				ini = hoje;
				fimAnt = hoje.minusDays( 1 );
				iniAnt = fimAnt;
				break;
			case 1: { // mês atual x mesmo período do mês passado
				ini = hoje.withDayOfMonth( 1 );
				LocalDate mesAnt = ini.minusMonths( 1 );
				iniAnt = mesAnt;
				fimAnt = mesAnt.plusDays(
					Math.min( hoje.getDayOfMonth(), mesAnt.lengthOfMonth() ) - 1 );
				break;
			}
			case 2: // últimos 30 dias x 30 dias anteriores
				ini = hoje.minusDays( 29 );
				fimAnt = ini.minusDays( 1 );
				iniAnt = fimAnt.minusDays( 29 );
				break;
			case 3: // últimos 90 dias x 90 dias anteriores
				ini = hoje.minusDays( 89 );
				fimAnt = ini.minusDays( 1 );
				iniAnt = fimAnt.minusDays( 89 );
				break;
			case 4: { // ano atual x mesmo período do ano passado
				ini = hoje.withDayOfYear( 1 );
				LocalDate anoAnt = ini.minusYears( 1 );
				iniAnt = anoAnt;
				fimAnt = anoAnt.plusDays(
					java.time.temporal.ChronoUnit.DAYS.between( ini, hoje ) );
				break;
			}
			case 5: // últimos 12 meses x 12 anteriores
				ini = hoje.minusMonths( 12 ).plusDays( 1 );
				fimAnt = ini.minusDays( 1 );
				iniAnt = fimAnt.minusMonths( 12 ).plusDays( 1 );
				break;
			default: // todo o histórico: sem base anterior
				return new LocalDate[] { LocalDate.of( 2000, 1, 1 ), null, null };
		}
		return new LocalDate[] { ini, iniAnt, fimAnt };
	}

	private static boolean entre( LocalDate x, LocalDate a, LocalDate b ) {
		// Inclusive at both ends and false when any date is null. Rows with a null date therefore
		// count in no period, and the previous range is skipped entirely when iv[1] is null.
		return x != null && a != null && b != null
			&& !x.isBefore( a ) && !x.isAfter( b );
	}

	/** Que coluna do gráfico de meses o evento cai (0..11, sendo 11 o atual). */
	private static int indiceMes( LocalDate x, LocalDate mes0 ) {
		// Counts whole months from mes0 to the first day of x's month. With mes0 set 11 months
		// before the current month, an event this month gives 11, and anything earlier than mes0
		// gives a negative value that is turned into -1.
		if ( x == null ) return -1;
		int i = (int) java.time.temporal.ChronoUnit.MONTHS.between(
			mes0, x.withDayOfMonth( 1 ) );
		return ( i < 0 || i >= 12 ) ? -1 : i;
	}

	/*---[ CARGA FORA DA EDT ]----------------------------------------*/

	/** Lê o saldo atual e o movimento do período. */
	Dados carrega( Connection con, int per ) throws SQLException {
		// Runs off the event thread on the shared connection. Current open balances are read
		// without a date filter. Payments, compensations and returns are read from a common cutoff
		// date and split in Java into current period, previous period and monthly chart. The
		// status query then counts advances issued in the period.
		Dados r = new Dados();

		// Without the advance structure, returns early with semModulo set so done() shows a
		// message instead of the dashboard.
		if ( !FuncoesAdiantFor.existeEstrutura( con ) ) {
			r.semModulo = true;
			return r;
		}
		r.temDev = FuncoesAdiantFor.existeDevolucao( con );

		// Company code bound as parameter 1 of every query.
		int emp = Aplicativo.iCodEmp;
		LocalDate hoje = LocalDate.now();

		LocalDate[] iv = intervalos( per, hoje );
		r.ini = iv[ 0 ];
		r.temAnterior = iv[ 1 ] != null;
		// Indexed by the period combo position, so the 7 labels must stay in the same order as
		// cbPeriodo's items.
		r.periodo = new String[] { "hoje", "mês atual", "últimos 30 dias",
			"últimos 90 dias", "ano atual", "últimos 12 meses",
			"todo o histórico" }[ per ];

		// Janela fixa dos últimos 12 meses - o mês atual por último.
		LocalDate mes0 = hoje.withDayOfMonth( 1 ).minusMonths( 11 );
		// Chart labels as month/two-digit year, one per slot, from mes0 forward.
		SimpleDateFormat my = new SimpleDateFormat( "MM/yy" );
		for ( int i = 0; i < 12; i++ ) {
			r.mesRotulo[ i ] = my.format( d ( mes0.plusMonths( i ) ) );
		}

		// O corte cobre os 12 meses do gráfico, o período e o período anterior.
		LocalDate corte = mes0;
		// The cutoff is the earliest of chart start, period start and previous-period start, so a
		// single read serves all three. For "last 12 months", ini falls in the month before mes0
		// and iniAnt is a year earlier still, so corte becomes iniAnt.
		if ( r.ini.isBefore( corte ) ) corte = r.ini;
		if ( iv[ 1 ] != null && iv[ 1 ].isBefore( corte ) ) corte = iv[ 1 ];

		/*-------------------------------------------------------------*/

		Map<String, Object[]> mFor = new LinkedHashMap<>();
		// Current state: every advance in status A1 or A2, of any age, with supplier name,
		// amounts, limit date and payment date.
		PreparedStatement ps = con.prepareStatement(
			"SELECT F.RAZFOR, A.STATUSADIANT, A.VLRADIANT, A.VLRCOMPADIANT,"
			+ " A.VLRDEVOLADIANT, A.DTLIMCOMPADIANT, I.DTPAGOITPAG"
			+ BASE
			+ "AND A.STATUSADIANT IN ('A1','A2')" );
		ps.setInt( 1, emp );
		ResultSet rs = ps.executeQuery();
		while ( rs.next() ) {
			// Status is trimmed, and a null status becomes "", so it matches neither "A1" nor A2
			// handling below... it falls through to the balance path.
			String st = rs.getString( 2 ) == null ? "" : rs.getString( 2 ).trim();
			BigDecimal valor = bd( rs.getBigDecimal( 3 ) );

			// A1 rows count at full value in the awaiting-payment KPI and enter no bucket,
			// supplier total or balance.
			if ( "A1".equals( st ) ) {
				r.nAguarda++;
				r.vAguarda = r.vAguarda.add( valor );
				continue;
			}

			// A2 com saldo: a parte que ainda espera nota.
			BigDecimal saldo = valor
				.subtract( bd( rs.getBigDecimal( 4 ) ) )
				.subtract( bd( rs.getBigDecimal( 5 ) ) );
			// Fully compensated or returned rows (balance zero or negative) are left out of every
			// balance figure.
			if ( saldo.signum() <= 0 ) continue; // sem saldo a compensar

			String nome = rs.getString( 1 ) == null ? "(sem nome)" : rs.getString( 1 ).trim();
			LocalDate lim = rs.getDate( 6 ) == null ? null : rs.getDate( 6 ).toLocalDate();
			LocalDate pago = rs.getDate( 7 ) == null ? null : rs.getDate( 7 ).toLocalDate();

			r.nSaldo++;
			r.vSaldo = r.vSaldo.add( saldo );
			// maiorSaldo starts at zero, and every balance reaching this point is positive.
			if ( saldo.compareTo( r.maiorSaldo ) > 0 ) r.maiorSaldo = saldo;

			// Idade do saldo: dias desde o pagamento.
			long idade = ( pago == null )
				? 0
				: Math.max( 0, java.time.temporal.ChronoUnit.DAYS.between( pago, hoje ) );
			// Example: paid 45 days ago goes to bucket 1, and 181 days goes to bucket 4. A null
			// payment date gives age 0 and lands in bucket 0.
			int fi = idade <= 30 ? 0 : idade <= 60 ? 1 : idade <= 90 ? 2
				: idade <= 180 ? 3 : 4;
			r.idadeQtd[ fi ]++;
			r.idadeVlr[ fi ] = r.idadeVlr[ fi ].add( saldo );

			// Prazo: pela data limite para a nota.
			boolean vencido = false;
			int fp;
			// A null limit date goes to the "no deadline" bucket and is counted in the no-deadline
			// KPI.
			if ( lim == null ) {
				fp = 4;
				r.nSemPrazo++;
				r.vSemPrazo = r.vSemPrazo.add( saldo );
			} else {
				// dias runs from today to the limit, so a negative value means overdue. A limit 3
				// days ago gives -3, bucket 0, and raises vencidoMaisAntigo to at least 3. 0 to 7
				// days (due today included) goes to bucket 1, 8 to 30 to bucket 2, and over 30 to
				// bucket 3.
				long dias = java.time.temporal.ChronoUnit.DAYS.between( hoje, lim );
				if ( dias < 0 ) {
					fp = 0;
					vencido = true;
					r.nVencido++;
					r.vVencido = r.vVencido.add( saldo );
					r.vencidoMaisAntigo = (int) Math.max( r.vencidoMaisAntigo, -dias );
				} else if ( dias <= 7 ) {
					fp = 1;
					r.nSemana++;
					r.vSemana = r.vSemana.add( saldo );
				} else {
					fp = dias <= 30 ? 2 : 3;
				}
			}
			r.prazoQtd[ fp ]++;
			r.prazoVlr[ fp ] = r.prazoVlr[ fp ].add( saldo );

			// Groups by trimmed supplier name, so suppliers with identical names share one entry.
			Object[] o = mFor.get( nome );
			if ( o == null ) {
				o = new Object[] { nome, 0, BigDecimal.ZERO, BigDecimal.ZERO };
				mFor.put( nome, o );
			}
			// The count is stored as a boxed Integer, and the cast unboxes it before adding.
			o[ 1 ] = (int) o[ 1 ] + 1;
			o[ 2 ] = ( (BigDecimal) o[ 2 ] ).add( saldo );
			if ( vencido ) o[ 3 ] = ( (BigDecimal) o[ 3 ] ).add( saldo );
		}
		rs.close();
		ps.close();

		// The supplier count is taken before trimming, so the balance KPI reports every supplier
		// with a balance, not just the 8 shown.
		r.nFornSaldo = mFor.size();
		r.fornSaldo.addAll( mFor.values() );
		ordenaPorValor( r.fornSaldo );
		// Only the 8 largest balances go to the supplier chart.
		if ( r.fornSaldo.size() > 8 )
			r.fornSaldo = new ArrayList<>( r.fornSaldo.subList( 0, 8 ) );

		/*-------------------------------------------------------------*/

		// Adiantamentos pagos no período: pela data de pagamento (DTPAGO).
		ps = con.prepareStatement(
			"SELECT I.DTPAGOITPAG, A.VLRADIANT" + BASE
			+ "AND A.STATUSADIANT IN ('A2','A3','A4')"
			+ " AND I.DTPAGOITPAG>=?" );
		// Paid statuses only (A2, A3, A4), from the cutoff. One row can count in the current
		// period, the previous one and the chart, because the ranges are tested independently.
		ps.setInt( 1, emp );
		ps.setDate( 2, d ( corte ) );
		rs = ps.executeQuery();
		while ( rs.next() ) {
			LocalDate dt = rs.getDate( 1 ) == null ? null : rs.getDate( 1 ).toLocalDate();
			BigDecimal v = bd( rs.getBigDecimal( 2 ) );

			// The current period runs from ini to today inclusive, by payment date.
			if ( entre( dt, r.ini, hoje ) ) {
				r.nPago++;
				r.pago = r.pago.add( v );
			}
			if ( r.temAnterior && entre( dt, iv[ 1 ], iv[ 2 ] ) ) {
				r.nPagoAnt++;
				r.pagoAnt = r.pagoAnt.add( v );
			}
			int m = indiceMes( dt, mes0 );
			// Chart values become double; month slots outside the 12-month window are dropped by
			// indiceMes.
			if ( m >= 0 ) r.mesPago[ m ] += v.doubleValue();
		}
		rs.close();
		ps.close();

		// Compensações no período: pela data de lançamento (DTCOMP). O prazo
		// do pagamento até a nota sai da mesma leitura.
		ps = con.prepareStatement(
			"SELECT C.DTCOMP, C.VLRCOMP, I.DTPAGOITPAG"
			+ " FROM FNCOMPADIANT C"
			+ " JOIN FNADIANTFOR A ON A.CODEMP=C.CODEMP AND A.CODFILIAL=C.CODFILIAL AND A.CODADIANT=C.CODADIANT"
			+ " LEFT JOIN FNITPAGAR I ON I.CODEMP=A.CODEMPPG AND I.CODFILIAL=A.CODFILIALPG"
			+ " AND I.CODPAG=A.CODPAG AND I.NPARCPAG=1"
			+ " WHERE C.CODEMP=? AND C.STATUSCOMP='A' AND C.DTCOMP>=?" );
		// Active compensations (STATUSCOMP 'A') from the cutoff, joined back to their advance's
		// first installment to get the payment date.
		ps.setInt( 1, emp );
		ps.setDate( 2, d ( corte ) );
		rs = ps.executeQuery();
		while ( rs.next() ) {
			LocalDate dt = rs.getDate( 1 ) == null ? null : rs.getDate( 1 ).toLocalDate();
			LocalDate pg = rs.getDate( 3 ) == null ? null : rs.getDate( 3 ).toLocalDate();
			BigDecimal v = bd( rs.getBigDecimal( 2 ) );

			if ( entre( dt, r.ini, hoje ) ) {
				r.nComp++;
				r.comp = r.comp.add( v );
				// Days from payment to compensation, clamped at 0. Example: paid on the 10th and
				// compensated on the 25th adds 15. Only compensations inside the current period
				// feed the average.
				if ( pg != null ) {
					r.nPrazo++;
					r.somaPrazo += Math.max( 0,
						java.time.temporal.ChronoUnit.DAYS.between( pg, dt ) );
				}
			}
			if ( r.temAnterior && entre( dt, iv[ 1 ], iv[ 2 ] ) ) {
				r.nCompAnt++;
				r.compAnt = r.compAnt.add( v );
			}
			int m = indiceMes( dt, mes0 );
			if ( m >= 0 ) r.mesComp[ m ] += v.doubleValue();
		}
		rs.close();
		ps.close();

		// Returns are read only when their table exists; they feed the current and previous totals
		// but not the monthly chart.
		if ( r.temDev ) {
			ps = con.prepareStatement(
				"SELECT D.DTDEV, D.VLRDEV"
				+ " FROM FNDEVADIANT D"
				+ " WHERE D.CODEMP=? AND D.STATUSDEV='A' AND D.DTDEV>=?" );
			ps.setInt( 1, emp );
			ps.setDate( 2, d ( corte ) );
			rs = ps.executeQuery();
			while ( rs.next() ) {
				LocalDate dt = rs.getDate( 1 ) == null ? null : rs.getDate( 1 ).toLocalDate();
				BigDecimal v = bd( rs.getBigDecimal( 2 ) );
				if ( entre( dt, r.ini, hoje ) ) {
					r.nDev++;
					r.dev = r.dev.add( v );
				}
				if ( r.temAnterior && entre( dt, iv[ 1 ], iv[ 2 ] ) ) {
					r.nDevAnt++;
					r.devAnt = r.devAnt.add( v );
				}
			}
			rs.close();
			ps.close();
		}

		/*-------------------------------------------------------------*/

		// Situação dos lançados no período: cada adiantamento é de um estado.
		ps = con.prepareStatement(
			"SELECT A.STATUSADIANT, COUNT(*), SUM(A.VLRADIANT)"
			+ " FROM FNADIANTFOR A"
			+ " WHERE A.CODEMP=? AND A.DTADIANT BETWEEN ? AND ?"
			+ " GROUP BY A.STATUSADIANT" );
		// Groups advances issued (DTADIANT) from ini to today by status; this query does not use
		// the cutoff or the payment date.
		ps.setInt( 1, emp );
		ps.setDate( 2, d ( r.ini ) );
		ps.setDate( 3, d ( hoje ) );
		rs = ps.executeQuery();
		while ( rs.next() ) {
			String st = rs.getString( 1 ) == null ? "" : rs.getString( 1 ).trim();
			// A1 to A4 map to slots 0 to 3, and any other status, such as cancelled, maps to -1
			// and is dropped.
			int idx = "A1".equals( st ) ? 0 : "A2".equals( st ) ? 1
				: "A3".equals( st ) ? 2 : "A4".equals( st ) ? 3 : -1;
			if ( idx >= 0 ) {
				r.sitQtd[ idx ] = rs.getInt( 2 );
				r.sitVlr[ idx ] = bd( rs.getBigDecimal( 3 ) );
			}
		}
		rs.close();
		ps.close();

		// Commits when auto-commit is off, so the reads do not leave a transaction open on the
		// shared connection.
		if ( !con.getAutoCommit() ) con.commit();
		return r;
	}

	/*---[ TEXTO ]-----------------------------------------------------*/

	/** Fatia em relação ao total, em porcentagem. */
	private static String pct( double parte, double total ) {
		// Example: 250 of 1000 gives "25,0%", with a comma decimal separator. A zero total gives
		// "0%" and avoids dividing by zero.
		return total == 0 ? "0%"
			: new BigDecimal( parte * 100 / total ).setScale( 1,
				RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + "%";
	}

	/** "▲ 12,5% vs período anterior"; quando não há base, "novo". */
	private static String variacao( double atual, double ant, String cmp ) {
		// With no previous value, no percentage can be computed: the text reads "novo, ..." when
		// there is current movement, or just the comparison text when both are zero. Example: 1125
		// against 1000 gives 12.5, shown as "▲ 12,5% vs período anterior".
		if ( ant == 0 ) return ( atual == 0 ? cmp : "novo, " + cmp );
		double v = ( atual - ant ) / Math.abs( ant ) * 100;
		return ( v > 0 ? SETA_ALTA + " " : v < 0 ? SETA_QUEDA + " " : "= " )
			+ new BigDecimal( Math.abs( v ) ).setScale( 1, RoundingMode.HALF_UP )
				.toString().replace( '.', ',' ) + "% " + cmp;
	}

	/** "12 adiantamentos" / "1 adiantamento". */
	private static String adiant( int n ) {
		// Pluralises on count, with DashUI.INTEIRO formatting the number.
		return DashUI.INTEIRO.format( n ) + ( n == 1 ? " adiantamento" : " adiantamentos" );
	}

	/** Valor curto para cabeça de KPI: a partir de R$ 10 mil vira "R$ 12,3 mil". */
	private static String moedaCurta( double v ) {
		// Examples: 12345 becomes "R$ 12,3 mil" and 2500000 becomes "R$ 2,50 mi". Anything below
		// 10000 uses the full DashUI.MOEDA format, and the sign is kept in front.
		double a = Math.abs( v );
		String sinal = v < 0 ? "-" : "";
		if ( a >= 1_000_000 )
			return sinal + "R$ " + new BigDecimal( a / 1_000_000 )
				.setScale( 2, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + " mi";
		if ( a >= 10_000 )
			return sinal + "R$ " + new BigDecimal( a / 1_000 )
				.setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + " mil";
		return DashUI.MOEDA.format( v );
	}

	/*---[ EXIBICAO ]--------------------------------------------------*/

	private void mostra( Dados r ) {
		// Runs on the event thread from done(). It stores the period start and label first,
		// because atualizarLista mode 3 filters and titles by them.
		iniAtual = r.ini;
		periodoAtual = r.periodo;
		double saldo = r.vSaldo.doubleValue();

		// --- Agora ---
		kSaldo.set( moedaCurta( saldo ),
			r.nSaldo == 0 ? "nenhum adiantamento com saldo"
				: adiant( r.nSaldo ) + "  |  "
					+ DashUI.INTEIRO.format( r.nFornSaldo )
					+ ( r.nFornSaldo == 1 ? " fornecedor" : " fornecedores" ),
			DashUI.CINZA );

		kAguarda.set( moedaCurta( r.vAguarda.doubleValue() ),
			r.nAguarda == 0 ? "nada aguardando pagamento"
				: adiant( r.nAguarda ) + "  |  ainda não saiu do banco",
			DashUI.CINZA );

		// The accent turns red as soon as any balance is overdue, and green when none is.
		kVencido.setAcento( r.nVencido == 0 ? DashUI.VERDE : DashUI.VERMELHO );
		kVencido.set( moedaCurta( r.vVencido.doubleValue() ),
			r.nVencido == 0 ? "nenhum prazo vencido"
				: adiant( r.nVencido ) + "  |  "
					+ pct( r.vVencido.doubleValue(), saldo ) + " do saldo"
					+ "  |  há até " + r.vencidoMaisAntigo + " dias",
			r.nVencido == 0 ? DashUI.VERDE : DashUI.VERMELHO );

		kSemana.setAcento( r.nSemana == 0 ? DashUI.CINZA : DashUI.AMARELO );
		kSemana.set( moedaCurta( r.vSemana.doubleValue() ),
			r.nSemana == 0 ? "nenhum prazo vence na semana"
				: adiant( r.nSemana ) + " com prazo até 7 dias",
			DashUI.CINZA );

		kMaior.set( moedaCurta( r.maiorSaldo.doubleValue() ),
			"maior saldo de um único adiantamento", DashUI.CINZA );
		kSemPrazo.set( moedaCurta( r.vSemPrazo.doubleValue() ),
			r.nSemPrazo == 0 ? "todos os saldos têm prazo informado"
				: adiant( r.nSemPrazo ) + " sem data limite para a nota",
			r.nSemPrazo == 0 ? DashUI.VERDE : DashUI.CINZA );

		// --- Período escolhido ---
		kPago.setTitulo( "Adiantado - pago (" + r.periodo + ")" );
		// With a previous range, the subtitle shows the change; for full history it shows the
		// count instead. It is highlighted blue only when the two totals differ.
		kPago.set( moedaCurta( r.pago.doubleValue() ),
			r.temAnterior
				? variacao( r.pago.doubleValue(), r.pagoAnt.doubleValue(), "vs período anterior" )
				: adiant( r.nPago ),
			r.temAnterior && r.pago.doubleValue() != r.pagoAnt.doubleValue()
				? DashUI.AZUL : DashUI.CINZA );
		// Passes the 12 monthly payment totals to the card along with its colour.
		kPago.setSerie( r.mesPago, DashUI.VERDE );

		kComp.setTitulo( "Compensado com nota (" + r.periodo + ")" );
		kComp.set( moedaCurta( r.comp.doubleValue() ),
			r.temAnterior
				? variacao( r.comp.doubleValue(), r.compAnt.doubleValue(), "vs período anterior" )
				: DashUI.INTEIRO.format( r.nComp ) + " compensações",
			r.temAnterior && r.comp.doubleValue() != r.compAnt.doubleValue()
				? DashUI.AZUL : DashUI.CINZA );
		kComp.setSerie( r.mesComp, DashUI.ROXO );

		kDev.setTitulo( "Devolvido (" + r.periodo + ")" );
		// Without the return table the card shows a dash and a note, not a zero that would look
		// like real data.
		if ( !r.temDev ) {
			kDev.set( "-", "devolução de saldo indisponível neste banco (script 03)",
				DashUI.CINZA );
		} else {
			kDev.set( moedaCurta( r.dev.doubleValue() ),
				r.nDev == 0 ? "nenhuma devolução no período"
					: DashUI.INTEIRO.format( r.nDev )
						+ ( r.nDev == 1 ? " devolução" : " devoluções" )
						+ ( r.temAnterior && r.devAnt.signum() != 0
							? "  |  " + variacao( r.dev.doubleValue(), r.devAnt.doubleValue(), "vs anterior" )
							: "" ),
				r.dev.signum() > 0 ? DashUI.LARANJA : DashUI.CINZA );
		}

		// Zero compensations with a payment date would divide by zero, so a dash is shown.
		if ( r.nPrazo == 0 ) {
			kPrazo.set( "-", "nenhuma compensação no período", DashUI.CINZA );
		} else {
			// Above 60 days the average is red, above 30 orange, otherwise blue.
			double med = r.somaPrazo / r.nPrazo;
			kPrazo.setAcento( med > 60 ? DashUI.VERMELHO : med > 30 ? DashUI.LARANJA : DashUI.AZUL );
			kPrazo.set( new BigDecimal( med ).setScale( 1, RoundingMode.HALF_UP )
				.toString().replace( '.', ',' ) + " dias",
				"do pagamento do adiantamento até a compensação ("
					+ DashUI.INTEIRO.format( r.nPrazo ) + " compensações)",
				med > 60 ? DashUI.VERMELHO : DashUI.CINZA );
		}

		// --- Barras ---
		List<DashUI.Barras.Item> itens = new ArrayList<>();
		Color[] corIdade = { DashUI.VERDE, DashUI.AMARELO, DashUI.LARANJA,
			DashUI.LARANJA, DashUI.VERMELHO };
		for ( int i = 0; i < 5; i++ ) {
			// intValue drops the cents for the bar length, while the text keeps the full formatted
			// value.
			itens.add( new DashUI.Barras.Item( FAIXAS_IDADE[ i ], r.idadeVlr[ i ].intValue(),
				adiant( r.idadeQtd[ i ] ) + "  |  " + DashUI.MOEDA.format( r.idadeVlr[ i ] ),
				corIdade[ i ] ) );
		}
		bIdade.set( itens, r.nSaldo == 0 ? "nenhum saldo a compensar"
			: "saldo a compensar, por tempo desde o pagamento" );

		itens = new ArrayList<>();
		Color[] corPrazo = { DashUI.VERMELHO, DashUI.LARANJA, DashUI.AMARELO,
			DashUI.VERDE, DashUI.CINZA };
		for ( int i = 0; i < 5; i++ ) {
			itens.add( new DashUI.Barras.Item( FAIXAS_PRAZO[ i ], r.prazoVlr[ i ].intValue(),
				adiant( r.prazoQtd[ i ] ) + "  |  " + DashUI.MOEDA.format( r.prazoVlr[ i ] ),
				corPrazo[ i ] ) );
		}
		bPrazo.set( itens, r.nSaldo == 0 ? "nenhum saldo a compensar"
			: "saldo a compensar, pela data limite para a nota" );

		Color[] paleta = { DashUI.AZUL, DashUI.ROXO, DashUI.VERDE,
			DashUI.LARANJA, new Color( 13, 148, 136 ), DashUI.CINZA };
		itens = new ArrayList<>();
		int n = 0;
		// Suppliers with overdue balance are orange. The others take palette colours in turn, and
		// n advances only for them so their colours stay consecutive.
		for ( Object[] o : r.fornSaldo ) {
			BigDecimal venc = (BigDecimal) o[ 3 ];
			int q = (int) o[ 1 ];
			itens.add( new DashUI.Barras.Item( (String) o[ 0 ], ( (BigDecimal) o[ 2 ] ).intValue(),
				DashUI.MOEDA.format( o[ 2 ] ) + "  |  " + adiant( q )
					+ ( venc.signum() > 0 ? "  |  vencido " + DashUI.MOEDA.format( venc ) : "" ),
				venc.signum() > 0 ? DashUI.LARANJA : paleta[ n++ % paleta.length ] ) );
		}
		bForn.set( itens, "Saldo a compensar (em laranja, o fornecedor tem prazo vencido)" );

		itens = new ArrayList<>();
		String[] nomeSit = { "Aguardando pagamento", "Pagos com saldo",
			"Compensados", "Devolvidos" };
		Color[] corSit = { DashUI.CINZA, DashUI.AZUL, DashUI.VERDE, DashUI.LARANJA };
		// Four situations for statuses A1 to A4, read from sitQtd and sitVlr slots 0 to 3.
		for ( int i = 0; i < 4; i++ ) {
			itens.add( new DashUI.Barras.Item( nomeSit[ i ], r.sitVlr[ i ].intValue(),
				adiant( r.sitQtd[ i ] ) + "  |  " + DashUI.MOEDA.format( r.sitVlr[ i ] ),
				corSit[ i ] ) );
		}
		bSituacao.set( itens, "Lançados em " + r.periodo + " (cancelados de fora)" );

		// Feeds the monthly chart with paid columns, compensated line and month labels.
		cMes.set( r.mesPago, r.mesComp, r.mesRotulo );

		// O combo da lista é refeito sem disparar a recarga da tabela.
		boolean antes = carregando;
		carregando = true;
		cbLista.removeAllItems();
		cbLista.addItem( "Saldo a compensar (os mais antigos primeiro)" );
		cbLista.addItem( "Prazo vencido (os mais atrasados primeiro)" );
		cbLista.addItem( "Aguardando pagamento" );
		cbLista.addItem( "Pagos no período" );
		cbLista.addItem( "Maiores saldos a compensar" );
		carregando = antes;

		// Called explicitly because the listener was muted during the rebuild; removeAllItems and
		// addItem leave the first item selected, so the list starts in mode 0.
		atualizarLista();
	}

	/*---[ LISTA ]------------------------------------------------------*/

	/** Até 50 linhas, no critério escolhido no combo. */
	private void atualizarLista() {
		// getSelectedIndex returns -1 on an empty combo, and that is turned into mode 0.
		int modo = Math.max( 0, cbLista.getSelectedIndex() );
		LocalDate hoje = LocalDate.now();

		// Rows are cleared before the query, so after an error the table stays empty and the title
		// shows the error.
		modeloLista.setRowCount( 0 );
		// Titles are indexed by mode, in the same order as the items added to cbLista in mostra.
		lbTituloLista.setText( new String[] {
			"Adiantamentos com saldo a compensar, os pagos há mais tempo primeiro"
				+ " (50) - Dias: desde o pagamento",
			"Adiantamentos com o prazo para a nota vencido, os mais atrasados primeiro"
				+ " (50) - Dias: de atraso",
			"Adiantamentos aguardando pagamento, pela data prevista"
				+ " (50) - Dias: de atraso do pagamento",
			"Adiantamentos pagos em " + periodoAtual + ", os mais recentes"
				+ " (50) - Dias: desde o pagamento",
			"Maiores saldos a compensar"
				+ " (50) - Dias: desde o pagamento" }[ modo ] );

		try {
			// Runs synchronously on the event thread with the shared connection, unlike the main
			// load.
			Connection con = Aplicativo.con;

			// FIRST 50 caps every mode at 50 rows; each mode then appends its own filter and ORDER
			// BY to BASE.
			String sql = "SELECT FIRST 50 A.CODADIANT, I.DTPAGOITPAG, F.RAZFOR,"
				+ " A.VLRADIANT, A.VLRCOMPADIANT, A.VLRDEVOLADIANT, A.STATUSADIANT,"
				+ " A.DTLIMCOMPADIANT, A.DTADIANT"
				+ BASE;

			// Open A2 advances with a positive balance, the same rule that carrega applies in
			// Java.
			String com = " AND A.STATUSADIANT='A2' AND ( A.VLRADIANT - A.VLRCOMPADIANT - A.VLRDEVOLADIANT )>0 ";

			if ( modo == 0 ) {
				sql += com + "ORDER BY I.DTPAGOITPAG, A.CODADIANT";
			}
			else if ( modo == 1 ) {
				// The database's current date decides "overdue" here, while the Dias column is
				// computed from the Java date.
				sql += com + "AND A.DTLIMCOMPADIANT < CURRENT_DATE"
					+ " ORDER BY A.DTLIMCOMPADIANT, A.CODADIANT";
			}
			else if ( modo == 2 ) {
				// Awaiting payment ignores balance, and is ordered by the advance date so the
				// oldest expected payments come first.
				sql += "AND A.STATUSADIANT='A1' ORDER BY A.DTADIANT, A.CODADIANT";
			}
			else if ( modo == 3 ) {
				// The only mode with extra parameters: the payment date from iniAtual to today,
				// bound as 2 and 3.
				sql += "AND A.STATUSADIANT IN ('A2','A3','A4')"
					+ " AND I.DTPAGOITPAG BETWEEN ? AND ?"
					+ " ORDER BY I.DTPAGOITPAG DESC, A.CODADIANT DESC";
			}
			else {
				sql += com + "ORDER BY " + SALDO + " DESC, A.CODADIANT";
			}

			PreparedStatement ps = con.prepareStatement( sql );
			ps.setInt( 1, Aplicativo.iCodEmp );
			if ( modo == 3 ) {
				ps.setDate( 2, d ( iniAtual ) );
				ps.setDate( 3, d ( hoje ) );
			}

			ResultSet rs = ps.executeQuery();
			SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy" );
			while ( rs.next() ) {
				String st = rs.getString( 7 ) == null ? "" : rs.getString( 7 ).trim();
				BigDecimal valor = bd( rs.getBigDecimal( 4 ) );
				BigDecimal comp = bd( rs.getBigDecimal( 5 ) );
				BigDecimal dev = bd( rs.getBigDecimal( 6 ) );
				// Only A2 rows have a meaningful balance; other statuses show zero in "A
				// compensar".
				BigDecimal saldo = "A2".equals( st ) ? valor.subtract( comp ).subtract( dev )
					: BigDecimal.ZERO;

				LocalDate pago = rs.getDate( 2 ) == null ? null : rs.getDate( 2 ).toLocalDate();
				LocalDate lim = rs.getDate( 8 ) == null ? null : rs.getDate( 8 ).toLocalDate();
				LocalDate prev = rs.getDate( 9 ) == null ? null : rs.getDate( 9 ).toLocalDate();

				long dias;
				// The reference date depends on the mode: days since the limit (mode 1), since the
				// advance date (mode 2) or since payment (others). A future date gives a negative
				// value, clamped to 0 when the row is added.
				if ( modo == 1 ) dias = lim == null ? 0
					: java.time.temporal.ChronoUnit.DAYS.between( lim, hoje );
				else if ( modo == 2 ) dias = prev == null ? 0
					: java.time.temporal.ChronoUnit.DAYS.between( prev, hoje );
				else dias = pago == null ? 0
					: java.time.temporal.ChronoUnit.DAYS.between( pago, hoje );

				String situacao = FuncoesAdiantFor.descStatus( st );
				// An A2 row past its limit shows "Prazo vencido" instead of the generic status
				// text.
				if ( "A2".equals( st ) && lim != null && lim.isBefore( hoje ) ) {
					situacao = "Prazo vencido";
				}

				// Values follow the model's column order: code, payment date, supplier, paid,
				// compensated, returned, balance, limit, situation, days.
				modeloLista.addRow( new Object[] {
					rs.getInt( 1 ),
					pago == null ? "" : df.format( rs.getDate( 2 ) ),
					rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim(),
					DashUI.MOEDA.format( valor ),
					DashUI.MOEDA.format( comp ),
					DashUI.MOEDA.format( dev ),
					DashUI.MOEDA.format( saldo ),
					lim == null ? "" : df.format( rs.getDate( 8 ) ),
					situacao,
					(int) Math.max( dias, 0 ) } );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) con.commit();
		}
		catch ( SQLException err ) {
			// Errors stay inside the card: the title shows the message and the rest of the
			// dashboard is unaffected.
			err.printStackTrace();
			lbTituloLista.setText(
				"Erro ao carregar a lista: " + err.getMessage() );
		}
	}

	/*---[ CARREGAR DADOS ]------------------------------------------------*/

	private void atualizar() {
		// Sets the flag and disables refresh and print until done() clears them, so a second click
		// or period change during a load is ignored.
		if ( carregando ) return;
		carregando = true;
		btAtualizar.setEnabled( false );
		btImprimir.setEnabled( false );
		lbAtualizado.setText( "Carregando..." );

		// The period is read on the event thread before the worker starts, so the worker never
		// touches the combo.
		final int per = cbPeriodo.getSelectedIndex();

		new SwingWorker<Dados, Void>() {

			@Override
			protected Dados doInBackground() throws Exception {
				// Exceptions thrown here reach done() through get().
				return carrega( Aplicativo.con, per );
			}

			@Override
			protected void done() {
				try {
					// get() wraps worker failures in an exception whose cause carries the SQL
					// message, so the catch prefers the cause's text.
					Dados r = get();

					// A missing module only changes the status line; the widgets keep their
					// previous contents.
					if ( r.semModulo ) {
						lbAtualizado.setText( "O módulo de adiantamento a fornecedor "
							+ "não está instalado neste banco de dados (script 01)." );
					} else {
						mostra( r );
						lbAtualizado.setText( "Atualizado em " + new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format( new Date() ) );
					}
				}
				catch ( Exception err ) {
					err.printStackTrace();
					lbAtualizado.setText( "Erro ao carregar: "
						+ ( err.getCause() != null
							? err.getCause().getMessage()
							: err.getMessage() ) );
				}
				// Runs after both success and failure, so a failed load does not leave the screen
				// locked.
				carregando = false;
				btAtualizar.setEnabled( true );
				btImprimir.setEnabled( true );
			}
		}.execute();
	}
}
