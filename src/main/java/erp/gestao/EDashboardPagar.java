/*
 * Builds a manager-only, read-only accounts payable dashboard with KPI cards, bar and column
 * charts and a detail table. `atualizar` runs `carrega` on a `SwingWorker` thread, which reads
 * `FNITPAGAR`/`FNPAGAR` into a `Dados` snapshot. Back on the EDT, `mostra` formats every card and
 * chart, rebuilds the list combo and calls `atualizarLista`. The open-balance section ignores the
 * period; paid figures, the prior-period comparison and list modes 3 and 4 use the window from
 * `intervalos`. The `carregando` flag blocks overlapping loads and silences the list combo while
 * it is rebuilt. `iniAtual` and `periodoAtual` carry the last loaded period from `mostra` to
 * `atualizarLista`.
 */
package erp.gestao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Font;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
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
import javax.swing.SwingWorker;

import org.elsatia.componentes.ListaCampos;

/**
 * Dashboard gerencial de contas a pagar, em modo somente leitura.
 *
 * A "fotografia" (o que esta a pagar AGORA) nao depende de periodo: sale
 * sempre do saldo da FNITPAGAR. O "o que foi pago" migra conforme o periodo
 * escolhido na barra. So leitura: nenhum insert, delete, update.
 */
public class EDashboardPagar extends EFilho {

	private static final long serialVersionUID = 1L;

	// setas U+25B2 e U+25BC
	private static final String SETA_ALTA = String.valueOf( (char) 0x25B2 );
	private static final String SETA_QUEDA = String.valueOf( (char) 0x25BC );

	/**
	 * FROM/WHERE tail for list modes 0 to 2: open parcels with status P1 or PL and a positive
	 * remaining balance. Its only placeholders are company and branch, so callers append
	 * conditions starting with AND and bind only indexes 1 and 2.
	 */
	private static final String ABERTAS = " FROM FNITPAGAR I, FNPAGAR P WHERE " + "P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND " + "P.CODPAG=I.CODPAG AND "
		+ "I.CODEMP=? AND I.CODFILIAL=? AND " + "I.STATUSITPAG IN ('P1','PL') AND I.VLRAPAGITPAG>0 ";

	/**
	 * Tail for list modes 3 and 4: excludes status CP and needs a positive paid value. The payment
	 * date must fall within placeholders 3 and 4, which `atualizarLista` binds to `iniAtual` and
	 * today.
	 */
	private static final String PAGAS = " FROM FNITPAGAR I, FNPAGAR P WHERE " + "P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND "
		+ "P.CODPAG=I.CODPAG AND "
		+ "I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG<>'CP' AND I.VLRPAGOITPAG>0 "
		+ "AND I.DTPAGOITPAG BETWEEN ? AND ? ";

	// multa/juros pagos na linha: o que o pagamento passou ALEM da parcela,
	// descontado o desconto que a baixa concedeu.
	private static final String ACRESCIMO =
		"CASE WHEN I.VLRPAGOITPAG > I.VLRPARCITPAG - COALESCE(I.VLRDESCITPAG,0) THEN " +
		"I.VLRPAGOITPAG - ( I.VLRPARCITPAG - COALESCE(I.VLRDESCITPAG,0) ) ELSE 0 END";

	// faixas de idade do titulo vencido
	private static final String[] FAIXAS = { "1 a 7 dias", "8 a 15 dias", "16 a 30 dias", "31 a 60 dias", "61 a 90 dias",
		"mais de 90 dias" };

	/**
	 * The selected index is the per value passed to `intervalos` and used to index the period-name
	 * array in `carrega`, so reordering or adding entries must be mirrored there. Index 6 takes
	 * the full-history branch.
	 */
	private final JComboBox<String> cbPeriodo = new JComboBox<>( new String[] {
		"Hoje",
		"Mês atual",
		"Últimos 30 dias",
		"Últimos 90 dias",
		"Ano atual",
		"Últimos 12 meses",
		"Todo o histórico" } );

	/**
	 * Filled only by `mostra`, with five options whose indexes are the modo values of
	 * `atualizarLista`. Before the first load it is empty and its selected index is -1.
	 */
	private final JComboBox<String> cbLista = new JComboBox<>();
	private final JButton btAtualizar = new JButton( "Atualizar" );
	private final JButton btImprimir = new JButton( "Imprimir" );

	private javax.swing.JPanel corpoImp; // corpo inteiro do scroll, imprimido como esta na tela

	/**
	 * Shows "Carregando...", the load timestamp or the load error. Its text is also copied into
	 * the printed header.
	 */
	private final JLabel lbAtualizado = new JLabel( " " );
	private final JLabel lbRegra = new JLabel( " " );

	// fotografia
	private final DashUI.Kpi kSaldo = new DashUI.Kpi( "Saldo a pagar", DashUI.AZUL );
	private final DashUI.Kpi kVencido = new DashUI.Kpi( "Vencido", DashUI.VERMELHO );
	private final DashUI.Kpi kHoje = new DashUI.Kpi( "Vence hoje", DashUI.LARANJA );
	private final DashUI.Kpi kSemana = new DashUI.Kpi( "Vence em 7 dias", DashUI.AMARELO );

	// pagamentos
	private final DashUI.Kpi kPago = new DashUI.Kpi( "Pago no período", DashUI.VERDE );
	private final DashUI.Kpi kPontual = new DashUI.Kpi( "Pagamentos em dia", DashUI.ROXO );
	private final DashUI.Kpi kPrevisao = new DashUI.Kpi( "Desembolso previsto (30 dias)", DashUI.AZUL );
	private final DashUI.Kpi kAcresc = new DashUI.Kpi( "Juros e multas pagos", DashUI.LARANJA );
	private final DashUI.Kpi kDesc = new DashUI.Kpi( "Descontos obtidos", DashUI.VERDE );
	private final DashUI.Kpi kAtraso = new DashUI.Kpi( "Atraso médio nos pagamentos", DashUI.CINZA );

	private final DashUI.Barras bIdade = new DashUI.Barras( "Idade do vencido" );
	private final DashUI.Barras bFornAberto = new DashUI.Barras( "Maiores fornecedores a pagar" );
	private final DashUI.Barras bCategoria = new DashUI.Barras( "Pago por categoria (plano de contas)" );
	private final DashUI.Barras bFornPago = new DashUI.Barras( "Pago por fornecedor" );

	/**
	 * Nine columns fed by `Dados.semana`: the overdue total first, then eight weekly buckets
	 * starting today.
	 */
	private final DashUI.Colunas cSemana = new DashUI.Colunas( "A pagar por semana (vencido e próximas 8 semanas)" ).comoMoeda()
		.porUnidade( "semana" ).semDestaque();

	/**
	 * Twelve monthly columns fed by `mesPago`, oldest month first, ending with the current month.
	 */
	private final DashUI.Colunas cMes = new DashUI.Colunas( "Pago por mês (últimos 12 meses)" ).comoMoeda().porUnidade( "mês" );

	/**
	 * Read-only model whose seven columns must match the seven-element rows added by
	 * `atualizarLista` and the seven widths set in `painelLista`.
	 */
	private final javax.swing.table.DefaultTableModel modeloLista =
		new javax.swing.table.DefaultTableModel( new Object[] {
			"Documento",
			"Vencimento",
			"Dias",
			"Fornecedor",
			"Categoria",
			"Situação",
			"Valor" }, 0 ) {

			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable( int r, int c ) {

				return false;
			}
		};

	private final JTable tabLista = new JTable( modeloLista );
	private final JLabel lbTituloLista = new JLabel( " " );

	/**
	 * True while a background load runs, and briefly while `mostra` rebuilds `cbLista`. While set,
	 * it makes `atualizar` return early, stops printing and keeps the list combo listener from
	 * reloading. It is read and written only on the EDT.
	 */
	private boolean carregando = false;
	/**
	 * Lower bound of the last loaded payment period, copied from `Dados` in `mostra`. List modes 3
	 * and 4 bind it as the earliest payment date.
	 */
	private LocalDate iniAtual = LocalDate.now();
	/**
	 * Lowercase period name from the last load, used in list titles; it is empty until the first
	 * load finishes.
	 */
	private String periodoAtual = "";

	/**
	 * For users who fail the manager check, returns before `super.setConexao`, so the window never
	 * receives the connection.
	 */
	@Override
	public void setConexao( Connection cn ) {

		// nega o acesso a quem nao tem permissao de gerente
		if ( DashUI.negaSeNaoGerente( this ) )
			return;
		super.setConexao( cn );
	}

	/**
	 * When `Aplicativo.bPermicoesGeren` is false, returns right after `super`, leaving the window
	 * without title, size or content. Otherwise it sizes itself from the main frame minus fixed
	 * margins.
	 */
	public EDashboardPagar() {

		super( true );
		if ( !Aplicativo.bPermicoesGeren )
			return;

		setTitulo( "Dashboard Contas a Pagar" );
		java.awt.Dimension size = Aplicativo.telaPrincipal.getSize();
		size.height -= 9;
		size.width -= 9;
		setAtribos( 0, 0, size.width - 11, size.height - 125 );

		montaTela();

		// Changing the selection fires the period listener already registered by `montaTela`, and
		// that listener starts the first load.
		cbPeriodo.setSelectedIndex( 1 ); // mes atual
		// If the listener has already started a load, this call returns at once because
		// `carregando` is set.
		atualizar();
	}

	/**
	 * Puts the gradient header north and a vertical `BoxLayout` body inside a scroll pane in the
	 * center. Rows in the body have fixed heights set by `linha`. Also wires the buttons and both
	 * combos.
	 */
	private void montaTela() {

		JPanel raiz = new JPanel( new BorderLayout( 0, 10 ) );
		raiz.setBackground( DashUI.FUNDO );
		raiz.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
		raiz.add( cabecalho(), BorderLayout.NORTH );

		JPanel corpo = new JPanel();
		this.corpoImp = corpo;
		corpo.setLayout( new BoxLayout( corpo, BoxLayout.Y_AXIS ) );
		corpo.setBackground( DashUI.FUNDO );
		corpo.setBorder( BorderFactory.createEmptyBorder( 0, 12, 0, 12 ) );

		// ---------- A pagar agora (fotografia, nao depende de periodo) ----------
		corpo.add( titulo( "A pagar agora" ) );
		// Four KPI cards share one row 104 px high with equal widths.
		corpo.add( linha( 4, 104, kSaldo, kVencido, kHoje, kSemana ) );
		corpo.add( espaco() );
		corpo.add( linha( 2, 220, cSemana, bIdade ) );
		corpo.add( espaco() );
		// Right halves of some rows are two-KPI stacks, so they line up with the chart beside
		// them.
		corpo.add( linha( 2, 250, bFornAberto, kPrevisaoPainel() ) );

		// ---------- O que foi pago (muda com o periodo) ----------
		corpo.add( espaco() );
		corpo.add( titulo( "O que foi pago" ) );
		corpo.add( linha( 4, 104, kPago, kPontual, kAcresc, kDesc ) );
		corpo.add( espaco() );
		corpo.add( linha( 2, 220, cMes, kAtrasoPainel() ) );
		corpo.add( espaco() );
		corpo.add( linha( 2, 250, bCategoria, bFornPago ) );

		// ---------- Lista, conforme a opcao escolhida ----------
		corpo.add( espaco() );
		corpo.add( painelLista() );

		// The unit increment of 18 makes each mouse wheel step scroll a noticeable distance
		// through the tall body.
		JScrollPane sp = new JScrollPane( corpo );
		sp.setBorder( BorderFactory.createEmptyBorder() );
		sp.getVerticalScrollBar().setUnitIncrement( 18 );
		sp.getViewport().setBackground( DashUI.FUNDO );
		raiz.add( sp, BorderLayout.CENTER );

		// `pnCliente` comes from `EFilho`; the whole dashboard lives in it.
		pnCliente.add( raiz );

		btImprimir.setToolTipText( "Imprime o dashboard em folha paisagem, colorido" );
		btImprimir.addActionListener( new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed( java.awt.event.ActionEvent e ) {

				imprimir();
			}
		} );

		btAtualizar.addActionListener( new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed( java.awt.event.ActionEvent e ) {

				atualizar();
			}
		} );

		cbPeriodo.addActionListener( new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed( java.awt.event.ActionEvent e ) {

				atualizar();
			}
		} );

		// `removeAllItems` and `addItem` in `mostra` fire action events. The `carregando` check
		// ignores them, and the empty check covers the first load. Otherwise the list is reloaded
		// synchronously on the EDT.
		cbLista.addActionListener( new java.awt.event.ActionListener() {

			@Override
			public void actionPerformed( java.awt.event.ActionEvent e ) {

				if ( !carregando && cbLista.getItemCount() > 0 )
					atualizarLista();
			}
		} );

		adicBotaoSair();
	}

	/**
	 * Stacks the 30-day disbursement forecast over the largest-open-parcel KPI in a 2x1 grid with
	 * a 10 px gap. It fills the right half of the open-suppliers row.
	 */
	private JPanel kPrevisaoPainel() {

		// dois KPIs alinhados de ponta a ponta com os graficos ao lado
		JPanel p = new JPanel( new java.awt.GridLayout( 2, 1, 0, 10 ) );
		p.setOpaque( false );
		p.add( kPrevisao );
		p.add( kAtrasoAberto );

		return p;
	}

	/**
	 * These instance initializers run before the constructor body, so they are already built when
	 * `montaTela` places them, even though they are declared below the methods that use them.
	 */
	private final DashUI.Kpi kAtrasoAberto = new DashUI.Kpi( "Maior parcela em aberto", DashUI.CINZA );
	private final DashUI.Kpi kPagasQtd = new DashUI.Kpi( "Parcelas pagas", DashUI.AZUL );

	/**
	 * Prefers RAZFOR and falls back to NOMEFOR when it is null. Parameters are company, branch and
	 * supplier code, bound by `nome`.
	 */
	private static final String SQL_FORNECEDOR =
		"SELECT COALESCE(RAZFOR, NOMEFOR) FROM CPFORNECED WHERE " + "CODEMP=? AND CODFILIAL=? AND CODFOR=?";

	/**
	 * Plan description lookup; the plan code is bound as a string by `nome`.
	 */
	private static final String SQL_CATEGORIA =
		"SELECT DESCPLAN FROM FNPLANEJAMENTO WHERE " + "CODEMP=? AND CODFILIAL=? AND CODPLAN=?";

	/**
	 * Stacks the paid-parcel count over the average-delay KPI, beside the monthly chart.
	 */
	private JPanel kAtrasoPainel() {

		JPanel p = new JPanel( new java.awt.GridLayout( 2, 1, 0, 10 ) );
		p.setOpaque( false );
		p.add( kPagasQtd );
		p.add( kAtraso );

		return p;
	}

	/**
	 * Refuses to print during a load so the printed panel never mixes old and new values. The info
	 * lines are the update timestamp, the selected period and the rule text.
	 */
	private void imprimir() {

		if ( carregando ) {

			Funcoes.mensagemInforma( this, "Aguarde o carregamento terminar para imprimir." );
			return;
		}

		String[] info = {
			lbAtualizado.getText(),
			"Pagamentos no período: " + cbPeriodo.getSelectedItem(),
			lbRegra.getText() };

		// mesmas cores do cabecalho da tela
		DashImpressao.imprimir(
			this,
			corpoImp,
			"Dashboard de Contas a Pagar",
			info,
			new java.awt.Color( 0x7F1D1D ),
			new java.awt.Color( 0x1E40AF ),
			DashUI.FUNDO );
	}

	/**
	 * Paints a horizontal gradient across the full panel width using the same two colors passed to
	 * the printer. The left column stacks the title, the rule text and the update label; the right
	 * side holds the period combo and both buttons.
	 */
	private JPanel cabecalho() {

		JPanel p = new JPanel( new BorderLayout( 12, 0 ) ) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent( java.awt.Graphics g ) {

				// Works on a copy of the `Graphics` so the gradient paint does not leak into child
				// painting; the copy is disposed right after.
				java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
				g2.setPaint( new java.awt.GradientPaint( 0, 0,
						new java.awt.Color( 0x7F1D1D ), getWidth(), 0,
						new java.awt.Color( 0x1E40AF ) ) );
				g2.fillRect( 0, 0, getWidth(), getHeight() );
				g2.dispose();
			}
		};

		p.setOpaque( false );
		p.setBorder( BorderFactory.createEmptyBorder( 10, 16, 10, 16 ) );

		JLabel t = new JLabel( "Dashboard de Contas a Pagar" );
		t.setFont( new Font( "Segoe UI", Font.BOLD, 22 ) );
		t.setForeground( java.awt.Color.WHITE );

		lbAtualizado.setFont( DashUI.F_SUB );
		lbAtualizado.setForeground( new java.awt.Color( 235, 215, 215 ) );

		lbRegra.setFont( DashUI.F_SUB );
		lbRegra.setForeground( new java.awt.Color( 255, 236, 170 ) );
		lbRegra.setText( "A pagar = parcelas pendentes ou parcialmente pagas, hoje; "
			+ "pago = parcelas com pagamento dentro do período escolhido" );

		JPanel esq = new JPanel( new java.awt.GridLayout( 3, 1 ) );
		esq.setOpaque( false );
		esq.add( t );
		esq.add( lbRegra );
		esq.add( lbAtualizado );
		p.add( esq, BorderLayout.WEST );

		JPanel dir = new JPanel( new java.awt.FlowLayout( java.awt.FlowLayout.RIGHT, 8, 6 ) );
		dir.setOpaque( false );
		dir.add( rotulo( "Pagamentos no período:" ) );
		dir.add( cbPeriodo );
		dir.add( btImprimir );
		dir.add( btAtualizar );
		p.add( dir, BorderLayout.EAST );

		return p;
	}

	private JLabel rotulo( String s ) {

		JLabel l = new JLabel( s );
		l.setForeground( java.awt.Color.WHITE );
		l.setFont( DashUI.F_TITULO );

		return l;
	}

	/**
	 * Every body child uses `LEFT_ALIGNMENT`, because a vertical `BoxLayout` offsets children
	 * whose X alignments differ.
	 */
	private JLabel titulo( String s ) {

		JLabel l = new JLabel( s );
		l.setFont( new Font( "Segoe UI", Font.BOLD, 15 ) );
		l.setForeground( DashUI.AZUL_ESCURO );
		l.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );
		l.setBorder( BorderFactory.createEmptyBorder( 0, 2, 6, 0 ) );

		return l;
	}

	/**
	 * Fixed 12 px vertical gap; capping the maximum height keeps `BoxLayout` from stretching it.
	 */
	private JPanel espaco() {

		JPanel p = new JPanel();
		p.setOpaque( false );
		p.setPreferredSize( new java.awt.Dimension( 1, 12 ) );
		p.setMaximumSize( new java.awt.Dimension( Integer.MAX_VALUE, 12 ) );

		return p;
	}

	/**
	 * One-row `GridLayout` with equal columns and a 10 px gap. The maximum width is unbounded so
	 * the row stretches horizontally, while the height stays fixed at altura. The preferred width
	 * of 100 is only nominal.
	 */
	private JPanel linha( int colunas, int altura, JPanel... itens ) {

		JPanel p = new JPanel( new java.awt.GridLayout( 1, colunas, 10, 0 ) );
		p.setOpaque( false );

		for ( JPanel item : itens )
			p.add( item );

		p.setPreferredSize( new java.awt.Dimension( 100, altura ) );
		p.setMaximumSize( new java.awt.Dimension( Integer.MAX_VALUE, altura ) );
		p.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );

		return p;
	}

	/**
	 * Card with the list title and mode combo on top and the table below. The widths array follows
	 * the model's column order.
	 */
	private JPanel painelLista() {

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

		// sem grade, so a linha fina entre as linhas
		tabLista.setShowGrid( false );
		// No horizontal spacing and a 1 px vertical gap, which shows as the thin separator between
		// rows.
		tabLista.setIntercellSpacing( new java.awt.Dimension( 0, 1 ) );

		int[] larg = { 120, 95, 55, 330, 220, 140, 120 };

		for ( int i = 0; i < larg.length; i++ )
			tabLista.getColumnModel().getColumn( i ).setPreferredWidth( larg[ i ] );

		javax.swing.table.DefaultTableCellRenderer dirR = new javax.swing.table.DefaultTableCellRenderer();
		dirR.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );

		// The Dias column uses the `DashUI.RenderDias` renderer. The right padding is set on every
		// call, after the superclass has configured the component.
		tabLista.getColumnModel().getColumn( 2 ).setCellRenderer( new DashUI.RenderDias() {

			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getTableCellRendererComponent( JTable t, Object val, boolean sel, boolean foco, int row, int col ) {

				java.awt.Component c = super.getTableCellRendererComponent( t, val, sel, foco, row, col );
				// folga a direita do numero
				setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 14 ) );
				return c;
			}
		} );

		// The Valor column holds preformatted currency strings, so it only needs right alignment.
		tabLista.getColumnModel().getColumn( 6 ).setCellRenderer( dirR );

		JScrollPane sp = new JScrollPane( tabLista );
		sp.setBorder( BorderFactory.createLineBorder( new java.awt.Color( 225, 229, 238 ) ) );
		sp.setPreferredSize( new java.awt.Dimension( 100, 270 ) );
		p.add( sp, BorderLayout.CENTER );

		// The card has a fixed height of 330 px, of which the table scroll pane prefers 270.
		p.setPreferredSize( new java.awt.Dimension( 100, 330 ) );
		p.setMaximumSize( new java.awt.Dimension( Integer.MAX_VALUE, 330 ) );
		p.setAlignmentX( java.awt.Component.LEFT_ALIGNMENT );

		return p;
	}

	// ------------------------------------------------------------------
	// Dados, carregados fora da EDT
	// ------------------------------------------------------------------
	private static class Dados {

		// fotografia, fixa
		int nAbertas;
		int nVencidas;
		int nHoje;
		int nSemana;
		int nPrevisao; // [hoje, hoje+30]
		BigDecimal vAberto = BigDecimal.ZERO;
		BigDecimal vVencido = BigDecimal.ZERO;
		BigDecimal vHoje = BigDecimal.ZERO;
		BigDecimal vSemana = BigDecimal.ZERO;
		BigDecimal vPrevisao = BigDecimal.ZERO;
		BigDecimal maiorTitulo = BigDecimal.ZERO;
		/**
		 * Stays -1 until an overdue parcel is seen, then holds the largest number of days overdue.
		 * It is shown only when `nVencidas` is above zero.
		 */
		int vencidoMaisAntigo = -1;
		/**
		 * `idadeQtd` and `idadeVlr` are indexed by `FAIXAS` bucket, 0 to 5.
		 */
		int[] idadeQtd = new int[ 6 ];
		BigDecimal[] idadeVlr = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
		double[] semana = new double[ 9 ]; // 0 vencido, 8 semanas
		/**
		 * Entry 0 is "vencido"; entries 1 to 8 are the dd/MM start dates of each week.
		 */
		String[] semanaRotulo = new String[ 9 ];
		/**
		 * Rows are {name, count, open value, overdue value} for the six suppliers with the largest
		 * open value, largest first.
		 */
		List<Object[]> fornAberto = new ArrayList<>();

		// pagamentos do periodo
		int nPagas;
		int nPagasAnt;
		/**
		 * `nEmDia` and `nAtrasadas` count only paid rows that have both due and payment dates, so
		 * their sum can be below `nPagas`.
		 */
		int nEmDia;
		int nAtrasadas;
		BigDecimal pago = BigDecimal.ZERO;
		BigDecimal pagoAnt = BigDecimal.ZERO;
		BigDecimal acrescimo = BigDecimal.ZERO; // multa/juros pagos
		BigDecimal acrescimoAnt = BigDecimal.ZERO;
		BigDecimal desconto = BigDecimal.ZERO;
		/**
		 * Sum of days late over the `nAtrasadas` rows only, so dividing by `nAtrasadas` gives the
		 * average delay.
		 */
		double somaAtraso;
		/**
		 * Set false only for the full-history option, whose prior bounds are null.
		 */
		boolean temAnterior = true;

		/**
		 * `categorias` and `fornPago` rows are {name, count, paid, surcharge}, top six by paid
		 * value.
		 */
		List<Object[]> categorias = new ArrayList<>();
		List<Object[]> fornPago = new ArrayList<>();
		/**
		 * Index 0 is the month eleven months before the current one and index 11 is the current
		 * month. Months without payments stay 0.
		 */
		double[] mesPago = new double[ 12 ];
		String[] mesRotulo = new String[ 12 ];

		String periodo;
		LocalDate ini;
	}

	/**
	 * The early return keeps concurrent loads from sharing `Aplicativo.con`. Both buttons stay
	 * disabled until `done` runs, which happens on success and on failure.
	 */
	private void atualizar() {

		if ( carregando )
			return;

		carregando = true;
		btAtualizar.setEnabled( false );
		btImprimir.setEnabled( false );
		lbAtualizado.setText( "Carregando..." );

		// Read here on the EDT, so the background thread never touches Swing state.
		final int per = cbPeriodo.getSelectedIndex();

		new SwingWorker<Dados, Void>() {

			@Override
			protected Dados doInBackground() throws Exception {

				return carrega( Aplicativo.con, per );
			}

			@Override
			protected void done() {

				try {

					// `get()` rethrows a background failure wrapped in an `ExecutionException`,
					// which is why the message below prefers the cause.
					mostra( get() );
					lbAtualizado.setText( "Atualizado em "
						+ new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format( new Date() ) );
				}
				catch ( Exception err ) {

					err.printStackTrace();
					lbAtualizado.setText( "Erro ao carregar: " + ( err.getCause() != null ? err.getCause().getMessage() : err.getMessage() ) );
				}

				carregando = false;
				btAtualizar.setEnabled( true );
				btImprimir.setEnabled( true );
			}
		}.execute();
	}

	/**
	 * Maps SQL NULL to zero, so the sums and comparisons never receive null.
	 */
	private static BigDecimal bd( BigDecimal v ) {

		return v == null ? BigDecimal.ZERO : v;
	}

	/**
	 * `java.sql.Date.valueOf` rejects null, so callers pass prior-period bounds only when
	 * `temAnterior` is true.
	 */
	private static java.sql.Date d( LocalDate l ) {

		return java.sql.Date.valueOf( l );
	}

	/**
	 * Keeps one row {key, count, value, extra} per key, creating it on first use. Example: calls
	 * for key 7 with (1, 100, 0) and then (1, 50, 20) leave {7, 2, 150, 20}.
	 */
	private static <K> void acumula( Map<K, Object[]> m, K chave, int qtd, BigDecimal valor, BigDecimal extra ) {

		Object[] o = m.get( chave );
		if ( o == null ) {

			o = new Object[] { chave, 0, BigDecimal.ZERO, BigDecimal.ZERO };
			m.put( chave, o );
		}

		o[ 1 ] = (int) o[ 1 ] + qtd;
		o[ 2 ] = ( (BigDecimal) o[ 2 ] ).add( valor );
		o[ 3 ] = ( (BigDecimal) o[ 3 ] ).add( extra );
	}

	/**
	 * Sorts descending by index 2, the money value. The rows come from a `HashMap`, so ties end up
	 * in arbitrary order.
	 */
	private static void ordenaPorValor( List<Object[]> l ) {

		Collections.sort( l, new Comparator<Object[]>() {

			@Override
			public int compare( Object[] o1, Object[] o2 ) {

				return ( (BigDecimal) o2[ 2 ] ).compareTo( (BigDecimal) o1[ 2 ] );
			}
		} );
	}

	/**
	 * Returns semNome when no row is found or the name is null or blank. The branch comes from
	 * `getMasterFilial` for the given table. The statement is always closed by `finally`.
	 */
	private static String nome( Connection con, String sql, int emp, String tabela, Object cod, String semNome )
		throws SQLException {

		PreparedStatement ps = con.prepareStatement( sql );
		String n;
		try {

			ps.setInt( 1, emp );
			ps.setInt( 2, ListaCampos.getMasterFilial( tabela ) );
			ps.setObject( 3, cod );

			ResultSet rs = ps.executeQuery();
			n = semNome;
			if ( rs.next() && rs.getString( 1 ) != null && rs.getString( 1 ).trim().length() > 0 )
				n = rs.getString( 1 ).trim();

			rs.close();
			return n;
		}
		finally {

			ps.close();
		}
	}

	/**
	 * {inicio, anteriorIni, anteriorFim}
	 */
	private static LocalDate[] intervalos( int per, LocalDate hoje ) {

		LocalDate ini;
		LocalDate ant1, ant2;

		// Each case returns inclusive bounds used with SQL BETWEEN, and the prior window usually
		// matches the current one in length.
		switch ( per ) {

			case 0: // HOJE
				ini = hoje;
				ant1 = hoje.minusDays( 1 );
				ant2 = ant1;
				break;
			case 1: // MES ATUAL x mesmo trecho do mes anterior
				// Example: today is the 31st and the previous month has 30 days. The prior window
				// runs from the 1st of that month plus min(31, 30) - 1 = 29 days, ending on its
				// 30th, so it never spills into the next month.
				ini = hoje.withDayOfMonth( 1 );
				ant1 = ini.minusMonths( 1 );
				ant2 = ant1.plusDays( Math.min( hoje.getDayOfMonth(), ant1.lengthOfMonth() ) - 1 );
				break;
			case 2: // ULTIMOS 30 dias x 30 anteriores
				// 29 days back plus today gives 30 inclusive days. The prior window ends the day
				// before ini and starts 29 days earlier, also 30 days.
				ini = hoje.minusDays( 29 );
				ant2 = ini.minusDays( 1 );
				ant1 = ant2.minusDays( 29 );
				break;
			case 3: // ULTIMOS 90 dias x 90 anteriores
				ini = hoje.minusDays( 89 );
				ant2 = ini.minusDays( 1 );
				ant1 = ant2.minusDays( 89 );
				break;
			case 4: // ANO ATUAL x mesmo trecho do ano passado
				// The prior end date is the prior year's first day plus the days elapsed this
				// year. On day 60 of this year that is 59 days, so the prior window ends on day 60
				// of last year.
				ini = hoje.withDayOfYear( 1 );
				ant1 = ini.minusYears( 1 );
				ant2 = ant1.plusDays( ChronoUnit.DAYS.between( ini, hoje ) );
				break;
			case 5: // ULTIMOS 12 meses x 12 anteriores
				// Twelve months minus one day, plus today. The prior window ends the day before
				// ini and has the same shape.
				ini = hoje.minusMonths( 12 ).plusDays( 1 );
				ant2 = ini.minusDays( 1 );
				ant1 = ant2.minusMonths( 12 ).plusDays( 1 );
				break;
			default: // TODO O HISTORICO
				// Fixed early start date with null prior bounds, which `carrega` turns into
				// `temAnterior` false.
				return new LocalDate[] { LocalDate.of( 2000, 1, 1 ), null, null };
		}

		return new LocalDate[] { ini, ant1, ant2 };
	}

	/**
	 * Runs on the worker thread in this order: one pass over open parcels, supplier names, one
	 * pass over payments in the period, category names, prior-period totals, the 12-month series,
	 * then a commit. Any `SQLException` reaches `done` through `get()`.
	 */
	Dados carrega( Connection con, int per ) throws SQLException {

		Dados r = new Dados();
		int emp = Aplicativo.iCodEmp;
		int fil = ListaCampos.getMasterFilial( "FNPAGAR" );
		LocalDate hoje = LocalDate.now();

		LocalDate[] iv = intervalos( per, hoje );

		r.ini = iv[ 0 ];
		r.temAnterior = iv[ 1 ] != null;
		// per is a `cbPeriodo` index, 0 to 6, so it matches this array.
		r.periodo = new String[] {
			"hoje",
			"mês atual",
			"últimos 30 dias",
			"últimos 90 dias",
			"ano atual",
			"últimos 12 meses",
			"todo o histórico" }[ per ];

		// semanas: 8 semanas proximas a partir de hoje, com data de inicio
		SimpleDateFormat dm = new SimpleDateFormat( "dd/MM" );
		r.semanaRotulo[ 0 ] = "vencido";
		// The label for week i+1 is today plus 7*i days, i.e. the first day of that bucket.
		for ( int i = 0; i < 8; i++ )
			r.semanaRotulo[ i + 1 ] = dm.format( d( hoje.plusDays( 7L * i ) ) );

		// ---------------- o que esta a pagar agora (1 passada no saldo) ----------------
		Map<Integer, Object[]> mFor = new HashMap<>();

		// Same filter as `ABERTAS`, read in a single pass that fills every open-balance figure.
		PreparedStatement ps = con.prepareStatement(
			"SELECT P.CODFOR, I.DTVENCITPAG, I.VLRAPAGITPAG "
				+ " FROM FNITPAGAR I, FNPAGAR P WHERE "
				+ "P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND "
				+ "P.CODPAG=I.CODPAG AND "
				+ "I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG IN ('P1','PL') AND I.VLRAPAGITPAG>0 " );

		ps.setInt( 1, emp );
		ps.setInt( 2, fil );

		ResultSet rs = ps.executeQuery();
		while ( rs.next() ) {

			BigDecimal v = bd( rs.getBigDecimal( 3 ) );
			// A parcel with no due date counts as due today, so atraso is 0 for it.
			LocalDate venc = rs.getDate( 2 ) == null ? hoje : rs.getDate( 2 ).toLocalDate();
			// Positive means days overdue, zero means due today, negative means days until due.
			long atraso = ChronoUnit.DAYS.between( venc, hoje );

			r.nAbertas++;
			r.vAberto = r.vAberto.add( v );
			if ( v.compareTo( r.maiorTitulo ) > 0 )
				r.maiorTitulo = v;

			BigDecimal vencidoDoTitulo = BigDecimal.ZERO;
			if ( atraso > 0 ) {

				r.nVencidas++;
				r.vVencido = r.vVencido.add( v );
				vencidoDoTitulo = v;
				r.vencidoMaisAntigo = (int) Math.max( r.vencidoMaisAntigo, atraso );

				// Example: atraso 12 falls in bucket 1, "8 a 15 dias", and atraso 91 in bucket 5.
				int f = atraso <= 7 ? 0 :
					atraso <= 15 ? 1 :
						atraso <= 30 ? 2 :
							atraso <= 60 ? 3 :
								atraso <= 90 ? 4 : 5;

				r.idadeQtd[ f ]++;
				r.idadeVlr[ f ] = r.idadeVlr[ f ].add( v );
				r.semana[ 0 ] += v.doubleValue();
			}
			else {

				// The tests below are not exclusive: a parcel due today counts in `nHoje`,
				// `nSemana` and `nPrevisao`. "7 days" covers today through today plus 7, eight
				// calendar days.
				long ate = -atraso;
				if ( ate == 0 ) {

					r.nHoje++;
					r.vHoje = r.vHoje.add( v );
				}
				if ( ate <= 7 ) {

					r.nSemana++;
					r.vSemana = r.vSemana.add( v );
				}
				if ( ate <= 30 ) {

					r.nPrevisao++;
					r.vPrevisao = r.vPrevisao.add( v );
				}
				// ate 0 to 6 goes to column 1, 7 to 13 to column 2, up to 49 to 55 in column 8.
				// Example: ate 10 gives 1 + 10/7 = 2. Parcels due 56 or more days out count in the
				// totals but in no column.
				if ( ate < 56 )
					r.semana[ 1 + (int) ( ate / 7 ) ] += v.doubleValue();
			}

			// Per supplier, the extra column adds only overdue value, which `mostra` uses to color
			// that supplier orange.
			acumula( mFor, rs.getInt( 1 ), 1, v, vencidoDoTitulo );
		}
		rs.close();
		ps.close();

		List<Object[]> lf = new ArrayList<>( mFor.values() );
		ordenaPorValor( lf );

		// Only the six largest suppliers get a name lookup, one query each.
		for ( int i = 0; i < lf.size() && i < 6; i++ ) {

			String nm = nome( con, SQL_FORNECEDOR, emp, "CPFORNECED", lf.get( i )[ 0 ],
				"(fornecedor " + lf.get( i )[ 0 ] + ")" );
			r.fornAberto.add( new Object[] { nm, lf.get( i )[ 1 ], lf.get( i )[ 2 ], lf.get( i )[ 3 ] } );
		}

		// ---------------- o que foi pago no periodo (1 passada nas baixas) ----------------
		Map<Integer, Object[]> mForPago = new HashMap<>();
		Map<String, Object[]> mCat = new HashMap<>();

		// Column 6 is the surcharge from `ACRESCIMO` and column 7 the discount; payment dates run
		// from ini through today inclusive.
		ps = con.prepareStatement(
			"SELECT P.CODFOR, I.CODPLAN, I.DTVENCITPAG, I.DTPAGOITPAG, I.VLRPAGOITPAG, "
				+ ACRESCIMO + ", COALESCE(I.VLRDESCITPAG,0) "
				+ " FROM FNITPAGAR I, FNPAGAR P WHERE "
				+ "P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND "
				+ "P.CODPAG=I.CODPAG AND "
				+ "I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG<>'CP' AND I.VLRPAGOITPAG>0 "
				+ "AND I.DTPAGOITPAG BETWEEN ? AND ? " );

		ps.setInt( 1, emp );
		ps.setInt( 2, fil );
		ps.setDate( 3, d( r.ini ) );
		ps.setDate( 4, d( hoje ) );

		rs = ps.executeQuery();
		while ( rs.next() ) {

			BigDecimal v = bd( rs.getBigDecimal( 5 ) );
			BigDecimal ac = bd( rs.getBigDecimal( 6 ) );

			r.nPagas++;
			r.pago = r.pago.add( v );
			r.acrescimo = r.acrescimo.add( ac );
			r.desconto = r.desconto.add( bd( rs.getBigDecimal( 7 ) ) );

			// Lateness is counted only when both dates exist. Zero or negative days count as paid
			// on time.
			if ( rs.getDate( 3 ) != null && rs.getDate( 4 ) != null ) {

				long dias = ChronoUnit.DAYS.between( rs.getDate( 3 ).toLocalDate(), rs.getDate( 4 ).toLocalDate() );
				if ( dias > 0 ) {

					r.nAtrasadas++;
					r.somaAtraso += dias;
				}
				else
					r.nEmDia++;
			}

			acumula( mForPago, rs.getInt( 1 ), 1, v, ac );
			// A null plan code becomes "", which is grouped together and later shown as "(sem
			// categoria)" without a lookup.
			acumula( mCat, rs.getString( 2 ) == null ? "" : rs.getString( 2 ).trim(), 1, v, ac );
		}
		rs.close();
		ps.close();

		List<Object[]> lp = new ArrayList<>( mForPago.values() );
		ordenaPorValor( lp );

		for ( int i = 0; i < lp.size() && i < 6; i++ ) {

			String nm = nome( con, SQL_FORNECEDOR, emp, "CPFORNECED", lp.get( i )[ 0 ],
				"(fornecedor " + lp.get( i )[ 0 ] + ")" );
			r.fornPago.add( new Object[] { nm, lp.get( i )[ 1 ], lp.get( i )[ 2 ], lp.get( i )[ 3 ] } );
		}

		List<Object[]> lc = new ArrayList<>( mCat.values() );
		ordenaPorValor( lc );

		for ( int i = 0; i < lc.size() && i < 6; i++ ) {

			String cod = (String) lc.get( i )[ 0 ];
			String nm = cod.length() == 0 ? "(sem categoria)" :
				nome( con, SQL_CATEGORIA, emp, "FNPLANEJAMENTO", cod, "(categoria " + cod + ")" );
			r.categorias.add( new Object[] { nm, lc.get( i )[ 1 ], lc.get( i )[ 2 ], lc.get( i )[ 3 ] } );
		}

		// periodo anterior, soma direta: o detalhe nao e desenhado, so o delta
		if ( r.temAnterior ) {

			// The prior totals are summed in SQL because only the deltas are shown. SUM yields
			// NULL when no rows match, which `bd` turns into zero.
			ps = con.prepareStatement(
				"SELECT COUNT(*), SUM(X.V), SUM(X.A) FROM ("
					+ "SELECT I.VLRPAGOITPAG V, " + ACRESCIMO + " A "
					+ " FROM FNITPAGAR I, FNPAGAR P WHERE "
					+ "P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND "
					+ "P.CODPAG=I.CODPAG AND "
					+ "I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG<>'CP' AND I.VLRPAGOITPAG>0 "
					+ "AND I.DTPAGOITPAG BETWEEN ? AND ? ) X" );

			ps.setInt( 1, emp );
			ps.setInt( 2, fil );
			ps.setDate( 3, d( iv[ 1 ] ) );
			ps.setDate( 4, d( iv[ 2 ] ) );

			rs = ps.executeQuery();
			if ( rs.next() ) {

				r.nPagasAnt = rs.getInt( 1 );
				r.pagoAnt = bd( rs.getBigDecimal( 2 ) );
				r.acrescimoAnt = bd( rs.getBigDecimal( 3 ) );
			}
			rs.close();
			ps.close();
		}

		// ---------------- serie de 12 meses (sempre os ultimos 12) ----------------
		LocalDate iniMes12 = hoje.withDayOfMonth( 1 ).minusMonths( 11 );

		// Labels follow the month of `iniMes12` plus i. Example: if the current month is March,
		// `iniMes12` is last April and the labels run abr to mar.
		String[] nomesMes = { "jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez" };
		for ( int i = 0; i < 12; i++ )
			r.mesRotulo[ i ] = nomesMes[ iniMes12.plusMonths( i ).getMonthValue() - 1 ];

		// Payments are grouped by year and month of the payment date, from `iniMes12` through
		// today.
		ps = con.prepareStatement(
			"SELECT X.A, X.M, SUM(X.V) FROM ("
				+ "SELECT EXTRACT(YEAR FROM I.DTPAGOITPAG) A, EXTRACT(MONTH FROM I.DTPAGOITPAG) M, "
				+ "I.VLRPAGOITPAG V "
				+ " FROM FNITPAGAR I, FNPAGAR P WHERE "
				+ "P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND "
				+ "P.CODPAG=I.CODPAG AND "
				+ "I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG<>'CP' AND I.VLRPAGOITPAG>0 "
				+ "AND I.DTPAGOITPAG BETWEEN ? AND ? ) X GROUP BY X.A, X.M" );

		ps.setInt( 1, emp );
		ps.setInt( 2, fil );
		ps.setDate( 3, d( iniMes12 ) );
		ps.setDate( 4, d( hoje ) );

		rs = ps.executeQuery();
		while ( rs.next() ) {

			// Month offset of the row from `iniMes12`. The range guard drops any group outside the
			// twelve slots.
			long idx = java.time.temporal.ChronoUnit.MONTHS.between( iniMes12, LocalDate.of( rs.getInt( 1 ), rs.getInt( 2 ), 1 ) );
			if ( idx >= 0 && idx < 12 )
				r.mesPago[ (int) idx ] = bd( rs.getBigDecimal( 3 ) ).doubleValue();
		}
		rs.close();
		ps.close();

		if ( !con.getAutoCommit() )
			con.commit(); // fim da transacao so de leitura, nao segurar snapshot

		return r;
	}

	// ------------------------------------------------------------------
	// Apresentacao
	// ------------------------------------------------------------------
	private static String pct( double parte, double total ) {

		if ( total == 0 )
			return "0%";

		return new BigDecimal( parte * 100 / total ).setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + "%";
	}

	/**
	 * With a zero base, returns cmp alone, or "novo, " plus cmp when there is now a value.
	 * Example: 150 against 120 is +25, shown as the up arrow, "25,0% " and cmp. Dividing by the
	 * absolute base keeps the arrow true to the direction of change.
	 */
	private static String variacao( double atual, double ant, String cmp ) {

		if ( ant == 0 )
			return ( atual == 0 ? cmp : "novo, " + cmp );

		double v = ( atual - ant ) / Math.abs( ant ) * 100;

		return ( v > 0 ? SETA_ALTA + " " : v < 0 ? SETA_QUEDA + " " : "= " )
			+ new BigDecimal( Math.abs( v ) ).setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' )
			+ "% " + cmp;
	}

	private static String titulos( int n ) {

		return DashUI.INTEIRO.format( n ) + ( n == 1 ? " título" : " títulos" );
	}

	/**
	 * At 1,000,000 or more it shows millions with two decimals, so 1,234,567 becomes "R$ 1,23 mi".
	 * At 10,000 or more it shows thousands with one decimal, so 45,678 becomes "R$ 45,7 mil". The
	 * sign is kept as a prefix.
	 */
	private static String moedaCurta( double v ) {

		double a = Math.abs( v );
		String sinal = v < 0 ? "-" : "";

		if ( a >= 1e6 )
			return sinal + "R$ " + new BigDecimal( a / 1e6 ).setScale( 2, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + " mi";

		if ( a >= 10000 )
			return sinal + "R$ " + new BigDecimal( a / 1000.0 ).setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + " mil";

		return DashUI.MOEDA.format( v );
	}

	/**
	 * Runs on the EDT inside `done`. It first stores the period so that `atualizarLista` queries
	 * the same window that was just loaded.
	 */
	private void mostra( Dados r ) {

		this.iniAtual = r.ini;
		this.periodoAtual = r.periodo;

		// ---------------- a pagar agora ----------------
		double aberto = r.vAberto.doubleValue();
		kSaldo.set( moedaCurta( aberto ), titulos( r.nAbertas ) + " em aberto", DashUI.CINZA );

		// The accent and subtitle turn green when nothing is overdue and red otherwise.
		kVencido.setAcento( r.nVencidas == 0 ? DashUI.VERDE : DashUI.VERMELHO );
		kVencido.set( moedaCurta( r.vVencido.doubleValue() ),
			r.nVencidas == 0 ? "nada vencido" :
				titulos( r.nVencidas ) + "  |  " + pct( r.vVencido.doubleValue(), aberto )
					+ " do saldo  |  há até " + r.vencidoMaisAntigo + " dias",
			r.nVencidas == 0 ? DashUI.VERDE : DashUI.VERMELHO );

		kHoje.setAcento( r.nHoje == 0 ? DashUI.CINZA : DashUI.LARANJA );
		kHoje.set( moedaCurta( r.vHoje.doubleValue() ),
			r.nHoje == 0 ? "nenhum vencimento hoje" : titulos( r.nHoje ),
			r.nHoje == 0 ? DashUI.CINZA : DashUI.LARANJA );

		kSemana.set( moedaCurta( r.vSemana.doubleValue() ), titulos( r.nSemana ) + " (hoje incluído)", DashUI.CINZA );
		kPrevisao.set( moedaCurta( r.vPrevisao.doubleValue() ),
			titulos( r.nPrevisao ) + " vencem de hoje até daqui a 30 dias", DashUI.CINZA );
		kAtrasoAberto.set( moedaCurta( r.maiorTitulo.doubleValue() ), "valor da maior parcela em aberto", DashUI.CINZA );

		// ---------------- o que foi pago ----------------
		kPago.setTitulo( "Pago (" + r.periodo + ")" );
		// With a prior period, the subtitle shows the change and turns blue whenever the totals
		// differ; without one, it shows the parcel count. The card also receives the 12-month
		// series.
		kPago.set( moedaCurta( r.pago.doubleValue() ),
			r.temAnterior ? variacao( r.pago.doubleValue(), r.pagoAnt.doubleValue(), "vs período anterior" ) : titulos( r.nPagas ),
			r.temAnterior && r.pago.doubleValue() != r.pagoAnt.doubleValue() ? DashUI.AZUL : DashUI.CINZA );
		kPago.setSerie( r.mesPago, DashUI.VERDE );

		// Punctuality uses only rows with both dates. Example: 18 on time out of 20 gives 90%,
		// green; 70% or more is orange; anything lower is red.
		int comData = r.nEmDia + r.nAtrasadas;
		double pontual = comData == 0 ? 0 : r.nEmDia * 100.0 / comData;
		java.awt.Color cp = comData == 0 ? DashUI.CINZA :
			pontual >= 90 ? DashUI.VERDE :
				pontual >= 70 ? DashUI.LARANJA : DashUI.VERMELHO;
		// With no dated payments the value color is gray but the accent stays purple.
		kPontual.setAcento( cp == DashUI.CINZA ? DashUI.ROXO : cp );
		kPontual.set( comData == 0 ? "-" : pct( r.nEmDia, comData ),
			comData == 0 ? "sem pagamentos no período" :
				DashUI.INTEIRO.format( r.nEmDia ) + " em dia, " + DashUI.INTEIRO.format( r.nAtrasadas ) + " com atraso",
			cp );

		// The surcharge is shown as a share of the amount paid. The prior-period comparison is
		// added only when the prior surcharge is nonzero.
		kAcresc.set( moedaCurta( r.acrescimo.doubleValue() ),
			r.pago.signum() == 0 ? " " :
				pct( r.acrescimo.doubleValue(), r.pago.doubleValue() ) + " do pago"
					+ ( r.temAnterior && r.acrescimoAnt.signum() != 0 ?
					"  |  " + variacao( r.acrescimo.doubleValue(), r.acrescimoAnt.doubleValue(), "vs anterior" ) : "" ),
			r.acrescimo.signum() > 0 ? DashUI.LARANJA : DashUI.CINZA );

		kDesc.set( moedaCurta( r.desconto.doubleValue() ),
			r.desconto.signum() == 0 ? "nenhum desconto no período" :
				pct( r.desconto.doubleValue(), r.pago.doubleValue() ) + " do pago",
			DashUI.CINZA );

		// The average per parcel is computed only when `nPagas` is above zero, so the division
		// never sees zero.
		kPagasQtd.set( DashUI.INTEIRO.format( r.nPagas ),
			r.nPagas == 0 ? "nenhum pagamento no período" :
				"valor médio por parcela: "
					+ DashUI.MOEDA.format( r.pago.divide( new BigDecimal( r.nPagas ), 2, RoundingMode.HALF_UP ) ),
			DashUI.CINZA );

		if ( r.nAtrasadas == 0 )
			kAtraso.set( "-", "nenhum pagamento em atraso no período", DashUI.CINZA );
		else {

			// Example: 3 late payments totalling 24 days average 8,0 days, an orange accent. More
			// than 15 days is red, more than 5 orange, otherwise yellow.
			double med = r.somaAtraso / r.nAtrasadas;
			kAtraso.setAcento( med > 15 ? DashUI.VERMELHO : med > 5 ? DashUI.LARANJA : DashUI.AMARELO );
			kAtraso.set( new BigDecimal( med ).setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + " dias",
				"média dos " + DashUI.INTEIRO.format( r.nAtrasadas ) + " pagamentos feitos depois do vencimento",
				med > 15 ? DashUI.VERMELHO : DashUI.CINZA );
		}

		// ---------------- graficos ----------------
		List<DashUI.Barras.Item> itens = new ArrayList<>();
		// Older age buckets get warmer colors. Bar lengths come from `intValue`, which drops the
		// cents.
		java.awt.Color[] corFaixa = { DashUI.AMARELO, DashUI.AMARELO, DashUI.LARANJA, DashUI.LARANJA, DashUI.VERMELHO, DashUI.VERMELHO };
		for ( int i = 0; i < 6; i++ )
			itens.add( new DashUI.Barras.Item( FAIXAS[ i ], r.idadeVlr[ i ].intValue(),
				titulos( r.idadeQtd[ i ] ) + "  |  " + DashUI.MOEDA.format( r.idadeVlr[ i ] ), corFaixa[ i ] ) );

		bIdade.set( itens, r.nVencidas == 0 ? "nenhuma parcela vencida" : "parcelas vencidas, por tempo de atraso" );

		// Six colors cycled by index for bars that carry no overdue warning.
		java.awt.Color[] paleta = { DashUI.AZUL, DashUI.ROXO, DashUI.VERDE, DashUI.LARANJA,
			new java.awt.Color( 13, 148, 136 ),
			DashUI.CINZA };

		itens = new ArrayList<>();
		int n = 0;
		// Suppliers with an overdue balance are drawn orange and do not advance the palette index.
		for ( Object[] o : r.fornAberto ) {

			BigDecimal venc = (BigDecimal) o[ 3 ];
			itens.add( new DashUI.Barras.Item( (String) o[ 0 ], ( (BigDecimal) o[ 2 ] ).intValue(),
				DashUI.MOEDA.format( o[ 2 ] ) + ( venc.signum() > 0 ? "  |  vencido " + DashUI.MOEDA.format( venc ) : "" ),
				venc.signum() > 0 ? DashUI.LARANJA : paleta[ n++ % paleta.length ] ) );
		}
		bFornAberto.set( itens, "Saldo em aberto (em laranja, o fornecedor tem parcela vencida)" );

		itens = new ArrayList<>();
		n = 0;
		for ( Object[] o : r.categorias )
			itens.add( new DashUI.Barras.Item( (String) o[ 0 ], ( (BigDecimal) o[ 2 ] ).intValue(),
				DashUI.MOEDA.format( o[ 2 ] ) + "  |  " + pct( ( (BigDecimal) o[ 2 ] ).doubleValue(), r.pago.doubleValue() ),
				paleta[ n++ % paleta.length ] ) );
		bCategoria.set( itens, "Pago em " + r.periodo );

		itens = new ArrayList<>();
		// Starting at 1 shifts the paid-supplier colors one step from the category colors.
		n = 1;
		for ( Object[] o : r.fornPago )
			itens.add( new DashUI.Barras.Item( (String) o[ 0 ], ( (BigDecimal) o[ 2 ] ).intValue(),
				DashUI.MOEDA.format( o[ 2 ] ) + "  |  " + pct( ( (BigDecimal) o[ 2 ] ).doubleValue(), r.pago.doubleValue() ),
				paleta[ n++ % paleta.length ] ) );
		bFornPago.set( itens, "Pago em " + r.periodo );

		cSemana.set( r.semana, r.semanaRotulo );
		cMes.set( r.mesPago, r.mesRotulo );

		// ---------------- lista ----------------
		// recria as opcoes sem disparar o listener
		boolean antes = carregando;
		carregando = true;
		cbLista.removeAllItems();
		cbLista.addItem( "Vencidas (as mais antigas primeiro)" );
		cbLista.addItem( "Vencem nos próximos 7 dias" );
		cbLista.addItem( "Maiores parcelas em aberto" );
		cbLista.addItem( "Pagamentos do período" );
		cbLista.addItem( "Pagas com juros ou multa" );
		carregando = antes;

		// Called directly because the listener is suppressed during the rebuild.
		atualizarLista();
	}

	// ------------------------------------------------------------------
	// Lista conforme a opcao escolhida (50 linhas, sem paginacao)
	// ------------------------------------------------------------------
	private void atualizarLista() {

		// Clamps -1, an empty combo or no selection, to mode 0.
		int modo = Math.max( 0, cbLista.getSelectedIndex() );
		LocalDate hoje = LocalDate.now();

		modeloLista.setRowCount( 0 );
		// The title order matches the modo values and the combo items.
		lbTituloLista.setText( new String[] {
			"Parcelas vencidas, as mais antigas primeiro (50)",
			"Parcelas que vencem nos próximos 7 dias (50)",
			"Maiores parcelas em aberto (50)",
			"Pagamentos de " + periodoAtual + ", os mais recentes (50)",
			"Pagamentos de " + periodoAtual + " feitos com juros ou multa (50 maiores acréscimos)" }[ modo ] );

		try {

			Connection con = Aplicativo.con;
			int emp = Aplicativo.iCodEmp;
			int fil = ListaCampos.getMasterFilial( "FNPAGAR" );

			// Modes 3 and 4 list payments. They show the paid value instead of the remaining
			// balance and bind the two date placeholders of `PAGAS`.
			boolean pagas = modo >= 3;
			// The subqueries resolve names through the header's CODEMPFR and CODFILIALFR and the
			// parcel's CODEMPPN and CODFILIALPN. They return '' when no match exists. FIRST 50
			// limits the result to 50 rows.
			String colunas =
				"SELECT FIRST 50 P.DOCPAG, I.NPARCPAG, I.DTVENCITPAG, I.DTPAGOITPAG, "
					+ "COALESCE((SELECT F.RAZFOR FROM CPFORNECED F WHERE F.CODEMP=P.CODEMPFR AND "
					+ "F.CODFILIAL=P.CODFILIALFR AND F.CODFOR=P.CODFOR),''), "
					+ "COALESCE((SELECT PL.DESCPLAN FROM FNPLANEJAMENTO PL WHERE PL.CODEMP=I.CODEMPPN AND "
					+ "PL.CODFILIAL=I.CODFILIALPN AND PL.CODPLAN=I.CODPLAN),''), "
					+ "I.STATUSITPAG, " + ( pagas ? "I.VLRPAGOITPAG" : "I.VLRAPAGITPAG")
					+ " ";

			String sql;
			// Mode 0 lists parcels due before today, oldest first. Mode 1 lists those due from
			// today through today plus 7. Mode 2 orders by remaining balance.
			if ( modo == 0 )
				sql = colunas + ABERTAS + " AND I.DTVENCITPAG < CURRENT_DATE ORDER BY I.DTVENCITPAG, I.CODPAG";
			else if ( modo == 1 )
				sql = colunas + ABERTAS + " AND I.DTVENCITPAG BETWEEN CURRENT_DATE AND CURRENT_DATE + 7 "
						+ "ORDER BY I.DTVENCITPAG, I.CODPAG";
			else if ( modo == 2 )
				sql = colunas + ABERTAS + " ORDER BY I.VLRAPAGITPAG DESC, I.CODPAG";
			else if ( modo == 3 )
				sql = colunas + PAGAS + " ORDER BY I.DTPAGOITPAG DESC, I.CODPAG";
			else
				sql = colunas + PAGAS + " AND I.VLRPAGOITPAG > I.VLRPARCITPAG - "
						+ "COALESCE(I.VLRDESCITPAG,0) + 0.01 ORDER BY ( I.VLRPAGOITPAG - I.VLRPARCITPAG + "
						+ "COALESCE(I.VLRDESCITPAG,0) ) DESC";

			PreparedStatement ps = con.prepareStatement( sql );
			ps.setInt( 1, emp );
			ps.setInt( 2, fil );
			if ( pagas ) {

				ps.setDate( 3, d( iniAtual ) );
				ps.setDate( 4, d( hoje ) );
			}

			ResultSet rs = ps.executeQuery();
			SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy" );

			while ( rs.next() ) {

				// A missing due date counts as today, as in `carrega`.
				LocalDate venc = rs.getDate( 3 ) == null ? hoje : rs.getDate( 3 ).toLocalDate();
				// For payments, the days run from due date to payment date; for open parcels, from
				// due date to today. Example: due 5 days ago and still open gives 5, shown as
				// "Vencida". The Dias column clamps negatives to 0.
				long dias = pagas && rs.getDate( 4 ) != null ? ChronoUnit.DAYS.between( venc, rs.getDate( 4 ).toLocalDate() )
					: ChronoUnit.DAYS.between( venc, hoje );
				String st = rs.getString( 7 ) == null ? "" : rs.getString( 7 ).trim();

				String situacao = pagas ? ( dias > 0 ? "Paga com atraso" : "Paga em dia" )
					: ( dias > 0 ? "Vencida" : dias == 0 ? "Vence hoje" : "A vencer" );
				if ( !pagas && "PL".equals( st ) )
					situacao += " (parcial)";

				// The parcel number is appended as " / n" only when it is above zero.
				String doc = ( rs.getString( 1 ) == null ? "" : rs.getString( 1 ).trim() )
					+ ( rs.getInt( 2 ) > 0 ? " / " + rs.getInt( 2 ) : "" );

				modeloLista.addRow( new Object[] {
					doc,
					rs.getDate( 3 ) == null ? "" : df.format( rs.getDate( 3 ) ),
					(int) Math.max( dias, 0 ),
					rs.getString( 5 ).trim(),
					rs.getString( 6 ).trim(),
					situacao,
					DashUI.MOEDA.format( bd( rs.getBigDecimal( 8 ) ) ) } );
			}
			rs.close();
			ps.close();
			// Ends the read transaction, as `carrega` does.
			if ( !con.getAutoCommit() )
				con.commit();
		}
		catch ( SQLException err ) {
			// Errors are only printed, so the table keeps whatever rows were added before the
			// failure.
			err.printStackTrace();
		}
	}
}
