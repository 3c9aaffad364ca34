/*
 * Builds a Swing dashboard for accounts receivable. It has two parts: open installments measured
 * against today, and payments received in a chosen period. The constructor builds the layout and
 * calls atualizar. atualizar runs carrega on a SwingWorker to fill a Dados object from several SQL
 * queries, then mostra copies those numbers into the KPI cards and charts on the event thread and
 * reloads the detail-list combo, which ends in atualizarLista. The carregando flag is shared by
 * these steps: it blocks overlapping loads and printing, and it silences the list combo's listener
 * while its items are rebuilt. iniAtual and periodoAtual are set by mostra and read by
 * atualizarLista, so the paid lists follow the last completed load.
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
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.elsatia.componentes.ListaCampos;

/**
 * Dashboard de Contas a Receber. Consulta as tabelas
 * {@code FNRECEBER} (receitas) e {@code FNITRECEBER} (parcelas).
 *
 * <ul>
 *   <li>Carteira = soma do <b>valor principal</b> das parcelas em aberto
 *       ({@code STATUSITREC IN ('R1','RL')}), isto &eacute;,
 *       {@code VLRAPAGITREC - (juros + multa)}. Juros e multa calculados ficam
 *       &agrave; parte, no KPI "Juros calculados".</li>
 *   <li>Atraso dos recebimentos = data de pagamento ({@code DTPAGOITREC}) menos o
 *       vencimento. S&oacute; entram as parcelas com {@code STATUSITREC <> 'CR'}.</li>
 *   <li>Recebido = soma de {@code VLRPAGOITREC} com {@code DTPAGOITREC} no per&iacute;odo.
 *       Parciais entram pelo valor efetivamente pago.</li>
 * </ul>
 *
 * <p>Toda consulta roda em segundo plano ({@link SwingWorker}).</p>
 */
public class EDashboardReceber extends EFilho {

	private static final long serialVersionUID = 1L;

	// =====================================================================
	// Setas de varia&ccedil;&atilde;o e filtros SQL padr&atilde;o
	private static final String SETA_ALTA = String.valueOf( '▲' );
	/**
	 * Prefixes used by variacao for a rise or a fall; a change of exactly zero gets "=" instead of
	 * an arrow.
	 */
	private static final String SETA_QUEDA = String.valueOf( '▼' );

	/** Parcelas em aberto: saldo acima de zero. {@code R1} cobre as integrais,
	 *  {@code RL} as parciais. */
	private static final String ABERTAS = " FROM FNITRECEBER I, FNRECEBER R"
			+ " WHERE R.CODEMP=I.CODEMP AND R.CODFILIAL=I.CODFILIAL AND R.CODREC=I.CODREC"
			+ " AND I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITREC IN ('R1','RL') AND I.VLRAPAGITREC>0 ";

	/** Pagamentos: parcelas n&atilde;o canceladas com {@code DTPAGOITREC} no per&iacute;odo. */
	private static final String PAGAS = " FROM FNITRECEBER I, FNRECEBER R"
			+ " WHERE R.CODEMP=I.CODEMP AND R.CODFILIAL=I.CODFILIAL AND R.CODREC=I.CODREC"
			+ " AND I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITREC<>'CR'"
			+ " AND I.VLRPAGOITREC>0 AND I.DTPAGOITREC BETWEEN ? AND ? ";

	/** Juros e multa do t&iacute;tulo (calculados), n&atilde;o fazem parte da carteira acima. */
	private static final String JUROS = "COALESCE(I.VLRJUROSITREC,0) + COALESCE(I.VLRMULTAITREC,0)";

	/** Principal da parcela: {@code VLRAPAGITREC} menos juros e multa; se o resultado
	 *  n&atilde;o for positivo, usa o pr&oacute;prio {@code VLRAPAGITREC}. */
	private static final String PRINCIPAL =
			"CASE WHEN I.VLRAPAGITREC - ( " + JUROS + " ) > 0"
			+ " THEN I.VLRAPAGITREC - ( " + JUROS + " ) ELSE I.VLRAPAGITREC END";

	/**
	 * Bucket labels for the overdue-age chart. The index order must match the bucket number f
	 * computed in carrega (up to 30, 60, 90, 180, 365 days, then more), and also idadeQtd,
	 * idadeVlr and corFaixa in mostra.
	 */
	private static final String[] FAIXAS = { "1 a 30 dias", "31 a 60 dias", "61 a 90 dias",
		"91 a 180 dias", "181 a 365 dias", "mais de 1 ano" };

	// =====================================================================
	/** Per&iacute;odo dos recebimentos. */
	private final JComboBox< String > cbPeriodo = new JComboBox<>( new String[] {
		"Hoje", "Mês atual", "Últimos 30 dias", "Últimos 90 dias",
		"Ano atual", "Últimos 12 meses", "Todo o histórico" } );
	/** Seletor da lista de detalhes. */
	private final JComboBox< String > cbLista = new JComboBox<>();
	private final JButton btAtualizar = new JButton( "Atualizar" );
	private final JButton btImprimir = new JButton( "Imprimir" );
	/** Corpo que a impress&atilde;o captura; n&atilde;o inclui a barra de filtros. */
	private JPanel corpoImp;
	/**
	 * Shows "Carregando..." during a load, then either the completion timestamp or the error text
	 * from the worker's done method.
	 */
	private final JLabel lbAtualizado = new JLabel( " " );
	/** Regra que define a carteira, sempre &agrave; vista do usu&aacute;rio. */
	private final JLabel lbRegra = new JLabel( " " );

	// KPIs: a receber agora
	private final DashUI.Kpi kCarteira = new DashUI.Kpi( "Carteira a receber", DashUI.AZUL );
	private final DashUI.Kpi kVencido = new DashUI.Kpi( "Vencido", DashUI.VERMELHO );
	private final DashUI.Kpi kHoje = new DashUI.Kpi( "Vence hoje", DashUI.LARANJA );
	private final DashUI.Kpi kSemana = new DashUI.Kpi( "Vence em 7 dias", DashUI.AMARELO );
	private final DashUI.Kpi kPrevisao = new DashUI.Kpi( "Recebimento previsto (30 dias)", DashUI.AZUL );
	private final DashUI.Kpi kJurosCalc = new DashUI.Kpi( "Juros calculados sobre o vencido", DashUI.LARANJA );
	// KPIs: o que foi recebido
	private final DashUI.Kpi kRecebido = new DashUI.Kpi( "Recebido no período", DashUI.VERDE );
	private final DashUI.Kpi kPontual = new DashUI.Kpi( "Recebimentos em dia", DashUI.ROXO );
	private final DashUI.Kpi kJurosRec = new DashUI.Kpi( "Juros e multas recebidos", DashUI.LARANJA );
	private final DashUI.Kpi kDesc = new DashUI.Kpi( "Descontos concedidos", DashUI.CINZA );
	private final DashUI.Kpi kQtd = new DashUI.Kpi( "Parcelas recebidas", DashUI.AZUL );
	private final DashUI.Kpi kPrazo = new DashUI.Kpi( "Prazo médio de recebimento", DashUI.CINZA );

	// Gr&aacute;ficos
	private final DashUI.Barras bIdade = new DashUI.Barras( "Idade do vencido" );
	private final DashUI.Barras bDevedores = new DashUI.Barras( "Maiores devedores" );
	private final DashUI.Barras bCobranca = new DashUI.Barras( "Recebido por tipo de cobrança" );
	private final DashUI.Barras bClientes = new DashUI.Barras( "Recebido por cliente" );
	/**
	 * Receives the nine values of Dados.semana: index 0 is everything overdue, and indexes 1 to 8
	 * are the coming weeks starting today.
	 */
	private final DashUI.Colunas cSemana = new DashUI.Colunas(
		"A receber por semana (vencido e próximas 8 semanas)" ).comoMoeda().porUnidade( "semana" ).semDestaque();
	/**
	 * Receives the twelve monthly totals of Dados.mesRec, oldest month first.
	 */
	private final DashUI.Colunas cMes = new DashUI.Colunas(
		"Recebido por mês (últimos 12 meses)" ).comoMoeda().porUnidade( "mês" );

	/**
	 * Read-only model. The column order here is the order of the row arrays built in
	 * atualizarLista, and painelLista attaches renderers to columns 2, 6 and 7 by index.
	 */
	private final DefaultTableModel modeloLista = new DefaultTableModel( new Object[] {
		"Documento", "Vencimento", "Dias", "Cliente", "Cobrança", "Situação", "Valor", "Com juros" }, 0 ) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable( final int r, final int c ) {
			return false;
		}
	};
	private final JTable tabLista = new JTable( modeloLista );
	private final JLabel lbTituloLista = new JLabel( " " );

	/**
	 * True from the start of atualizar until its worker finishes. It also stays true while mostra
	 * rebuilds cbLista, so the combo's listener does not query mid-rebuild.
	 */
	private boolean carregando = false;
	/** In&iacute;cio do per&iacute;odo aplicado, usado na lista &quot;Recebimentos do per&iacute;odo&quot;. */
	private LocalDate iniAtual = LocalDate.now();
	/**
	 * Caption of the period from the last completed load, used in the titles of the paid lists.
	 */
	private String periodoAtual = "";

	/**
	 * Prefers the company name and falls back to NOMECLI when RAZCLI is null. Parameters are
	 * company, master branch of VDCLIENTE and client code, as bound by nome.
	 */
	private static final String SQL_CLIENTE = "SELECT COALESCE(RAZCLI, NOMECLI)"
			+ " FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?";
	/**
	 * Same parameter order as SQL_CLIENTE, applied to FNTIPOCOB; bound through nome.
	 */
	private static final String SQL_COBRANCA = "SELECT DESCTIPOCOB FROM FNTIPOCOB"
			+ " WHERE CODEMP=? AND CODFILIAL=? AND CODTIPOCOB=?";

	/**
	 * The connection is handed to the parent only when DashUI.negaSeNaoGerente returns false for
	 * this screen.
	 */
	@Override
	public void setConexao( final Connection cn ) {

		if ( !DashUI.negaSeNaoGerente( this ) )
			super.setConexao( cn );

	}

	/**
	 * Without manager permission the constructor stops after super, so no title, layout or load is
	 * set up.
	 */
	public EDashboardReceber() {

		super( true );

		if ( !Aplicativo.bPermicoesGeren )
			return;

		setTitulo( "Dashboard Contas a Receber" );

		Dimension size = Aplicativo.telaPrincipal.getSize();
		size.height = size.height - 9;
		size.width = size.width - 9;
		// The frame gets the main window's size minus 20 pixels of width and 134 of height. For
		// example, 1366 by 768 gives 1346 by 634.
		setAtribos( 0, 0, size.width - 11, size.height - 125 );

		montaTela();
		// montaTela has already registered the listener, so changing the selection here fires
		// atualizar. The explicit call on the next line then sees carregando set and returns, so a
		// single load starts.
		cbPeriodo.setSelectedIndex( 1 ); // M&ecirc;s atual
		atualizar();
	}

	/**
	 * Layout is a fixed header, then a vertical stack in a scroll pane: the open-items section,
	 * the received section and the detail list.
	 */
	private void montaTela() {

		final JPanel raiz = new JPanel( new BorderLayout( 0, 10 ) );
		raiz.setBackground( DashUI.FUNDO );
		raiz.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );

		raiz.add( cabecalho(), BorderLayout.NORTH );

		final JPanel corpo = new JPanel();
		// Kept so imprimir captures only this stacked body, not the header with its filters and
		// buttons.
		corpoImp = corpo;
		corpo.setLayout( new BoxLayout( corpo, BoxLayout.Y_AXIS ) );
		corpo.setBackground( DashUI.FUNDO );
		corpo.setBorder( BorderFactory.createEmptyBorder( 0, 12, 0, 12 ) );

		// ---- O QUE TEM A RECEBER AGORA
		corpo.add( titulo( "A receber agora" ) );
		// Four equal columns, 104 pixels high; linha fixes the height so BoxLayout does not
		// stretch the row.
		corpo.add( linha( 4, 104, kCarteira, kVencido, kHoje, kSemana ) );
		corpo.add( espaco() );
		corpo.add( linha( 2, 220, cSemana, bIdade ) );
		corpo.add( espaco() );
		// The right half stacks two KPI cards, each taking half of the 250-pixel row.
		corpo.add( linha( 2, 250, bDevedores, painel( kPrevisao, kJurosCalc ) ) );

		corpo.add( espaco() );

		// ---- O QUE FOI RECEBIDO
		corpo.add( titulo( "O que foi recebido" ) );
		corpo.add( linha( 4, 104, kRecebido, kPontual, kJurosRec, kDesc ) );
		corpo.add( espaco() );
		corpo.add( linha( 2, 220, cMes, painel( kQtd, kPrazo ) ) );
		corpo.add( espaco() );
		corpo.add( linha( 2, 250, bCobranca, bClientes ) );

		corpo.add( espaco() );
		corpo.add( painelLista() );

		final JScrollPane sp = new JScrollPane( corpo );
		sp.setBorder( BorderFactory.createEmptyBorder() );
		// Scrolls 18 pixels per wheel step instead of the default, which is much slower for a
		// panel this tall.
		sp.getVerticalScrollBar().setUnitIncrement( 18 );
		sp.getViewport().setBackground( DashUI.FUNDO );
		raiz.add( sp, BorderLayout.CENTER );

		// pnCliente is inherited from EFilho and holds the whole screen.
		pnCliente.add( raiz );

		btImprimir.setToolTipText( "Imprime o dashboard em folha paisagem, colorido" );
		btImprimir.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( final ActionEvent e ) {
				imprimir();
			}
		} );
		btAtualizar.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( final ActionEvent e ) {
				atualizar();
			}
		} );
		cbPeriodo.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( final ActionEvent e ) {
				atualizar();
			}
		} );
		// removeAllItems in mostra fires this listener while the combo is empty. The item-count
		// check and the carregando flag keep those events from starting a query.
		cbLista.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( final ActionEvent e ) {
				if ( !carregando && cbLista.getItemCount() > 0 )
					atualizarLista();
			}
		} );
		// Adds the parent's exit button after the content is installed.
		adicBotaoSair();
	}

	/** Empilha dois pain&eacute;is ocupando metade da altura cada. */
	private JPanel painel( final JPanel cima, final JPanel baixo ) {
		// GridLayout gives both panels the same height, with a 10-pixel gap between them.
		final JPanel p = new JPanel( new GridLayout( 2, 1, 0, 10 ) );
		p.setOpaque( false );
		p.add( cima );
		p.add( baixo );
		return p;
	}

	/**
	 * Imprime o dashboard em folha paisagem, colorida.
	 */
	private void imprimir() {

		// Printing mid-load would capture a half-filled screen, and both buttons are already
		// disabled then; this covers calls made while loading.
		if ( carregando ) {
			Funcoes.mensagemInforma( this, "Aguarde o carregamento terminar para imprimir." );
			return;
		}

		// The three caption lines under the printed title: last update, chosen period and the
		// portfolio rule.
		final String[] info = { lbAtualizado.getText(),
				"Recebimentos no período: " + cbPeriodo.getSelectedItem(), lbRegra.getText() };

		// The two colors match the header gradient in cabecalho, so the printout uses the same
		// palette.
		DashImpressao.imprimir( this, corpoImp, "Dashboard de Contas a Receber", info,
				new Color( 6, 78, 59 ), new Color( 30, 64, 175 ), DashUI.FUNDO );
	}

	private JPanel cabecalho() {

		// Paints a horizontal gradient over the full panel width in place of a flat background.
		final JPanel p = new JPanel( new BorderLayout( 12, 0 ) ) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent( final Graphics g ) {
				final Graphics2D g2 = ( Graphics2D ) g.create();
				g2.setPaint( new GradientPaint( 0, 0, new Color( 6, 78, 59 ),
						getWidth(), 0, new Color( 30, 64, 175 ) ) );
				g2.fillRect( 0, 0, getWidth(), getHeight() );
				g2.dispose();
			}
		};
		// Non-opaque so Swing does not clear the area with a plain background; the overridden
		// paintComponent fills it instead.
		p.setOpaque( false );
		p.setBorder( BorderFactory.createEmptyBorder( 10, 16, 10, 16 ) );

		final JLabel t = new JLabel( "Dashboard de Contas a Receber" );
		t.setFont( new Font( "Segoe UI", Font.BOLD, 22 ) );
		t.setForeground( Color.WHITE );

		lbAtualizado.setFont( DashUI.F_SUB );
		lbAtualizado.setForeground( new Color( 205, 240, 225 ) );
		lbRegra.setFont( DashUI.F_SUB );
		lbRegra.setForeground( new Color( 255, 236, 170 ) );
		lbRegra.setText( "Carteira pelo principal (sem juros calculados); a receber = parcelas"
				+ " pendentes ou parcialmente recebidas, hoje; recebido = no período escolhido" );

		// Three equal rows on the left: title, portfolio rule and status line.
		final JPanel esq = new JPanel( new GridLayout( 3, 1 ) );
		esq.setOpaque( false );
		esq.add( t );
		esq.add( lbRegra );
		esq.add( lbAtualizado );
		p.add( esq, BorderLayout.WEST );

		final JPanel dir = new JPanel( new FlowLayout( FlowLayout.RIGHT, 8, 6 ) );
		dir.setOpaque( false );
		dir.add( rotulo( "Recebimentos no período:" ) );
		dir.add( cbPeriodo );
		dir.add( btImprimir );
		dir.add( btAtualizar );
		p.add( dir, BorderLayout.EAST );

		return p;
	}

	/**
	 * White bold-title label for use on the gradient header.
	 */
	private JLabel rotulo( final String s ) {
		final JLabel l = new JLabel( s );
		l.setForeground( Color.WHITE );
		l.setFont( DashUI.F_TITULO );
		return l;
	}

	/**
	 * Section heading; left alignment is needed so BoxLayout lines it up with the rows.
	 */
	private JLabel titulo( final String s ) {
		final JLabel l = new JLabel( s );
		l.setFont( new Font( "Segoe UI", Font.BOLD, 15 ) );
		l.setForeground( DashUI.AZUL_ESCURO );
		l.setAlignmentX( Component.LEFT_ALIGNMENT );
		l.setBorder( BorderFactory.createEmptyBorder( 0, 2, 6, 0 ) );
		return l;
	}

	/**
	 * Fixed 12-pixel vertical gap. The maximum height keeps BoxLayout from growing it when the
	 * window is taller than the content.
	 */
	private JPanel espaco() {

		final JPanel p = new JPanel();
		p.setOpaque( false );
		p.setPreferredSize( new Dimension( 1, 12 ) );
		p.setMaximumSize( new Dimension( Integer.MAX_VALUE, 12 ) );
		return p;
	}

	/** Linha de altura fixa com os itens lado a lado. */
	private JPanel linha( final int colunas, final int altura, final JPanel... itens ) {

		// One row, with each item given the same width; the item count should equal colunas so no
		// cell is left empty.
		final JPanel p = new JPanel( new GridLayout( 1, colunas, 10, 0 ) );
		p.setOpaque( false );
		for ( final JPanel item : itens )
			p.add( item );
		p.setPreferredSize( new Dimension( 100, altura ) );
		p.setMaximumSize( new Dimension( Integer.MAX_VALUE, altura ) );
		p.setAlignmentX( Component.LEFT_ALIGNMENT );
		return p;
	}

	/**
	 * Card holding the list title, the list selector and a fixed-height table.
	 */
	private JPanel painelLista() {

		final JPanel p = new DashUI.Cartao( new BorderLayout( 0, 6 ), DashUI.AZUL );

		final JPanel topo = new JPanel( new BorderLayout( 10, 0 ) );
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

		// Preferred widths follow the column order of modeloLista; the client column gets the
		// widest share.
		final int[] larg = { 110, 95, 55, 330, 170, 140, 110, 110 };
		for ( int i = 0; i < larg.length; i++ )
			tabLista.getColumnModel().getColumn( i ).setPreferredWidth( larg[ i ] );

		final DefaultTableCellRenderer dirR = new DefaultTableCellRenderer();
		dirR.setHorizontalAlignment( SwingConstants.RIGHT );
		// Keeps the day-count renderer's own behavior and adds 14 pixels of right padding.
		tabLista.getColumnModel().getColumn( 2 ).setCellRenderer( new DashUI.RenderDias() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent( final JTable t, final Object val,
					final boolean sel, final boolean foco, final int row, final int col ) {
				final Component c = super.getTableCellRendererComponent( t, val, sel, foco, row, col );
				setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 14 ) );
				return c;
			}
		} );
		// Money columns are formatted strings, so right alignment is set here rather than coming
		// from a numeric type.
		tabLista.getColumnModel().getColumn( 6 ).setCellRenderer( dirR );
		tabLista.getColumnModel().getColumn( 7 ).setCellRenderer( dirR );

		final JScrollPane sp = new JScrollPane( tabLista );
		sp.setBorder( BorderFactory.createLineBorder( new Color( 225, 229, 238 ) ) );
		sp.setPreferredSize( new Dimension( 100, 270 ) );
		p.add( sp, BorderLayout.CENTER );

		// Fixed 330-pixel card; the table scrolls inside it, since the list holds up to 50 rows.
		p.setPreferredSize( new Dimension( 100, 330 ) );
		p.setMaximumSize( new Dimension( Integer.MAX_VALUE, 330 ) );
		p.setAlignmentX( Component.LEFT_ALIGNMENT );
		return p;
	}

	/** Tudo que a consulta devolve, j&aacute; pronto para a tela. */
	private static class Dados {

		// ---------- a receber agora (carteira)
		int nAbertas, nVencidas, nHoje, nSemana, nPrevisao;
		/**
		 * Principal amounts, without interest and fines; jurosCalc holds the interest and fines of
		 * overdue installments separately.
		 */
		BigDecimal vCarteira = BigDecimal.ZERO, vVencido = BigDecimal.ZERO, vHoje = BigDecimal.ZERO,
			vSemana = BigDecimal.ZERO, vPrevisao = BigDecimal.ZERO, jurosCalc = BigDecimal.ZERO;
		/**
		 * Starts at -1 and keeps the largest day count of any overdue installment; mostra shows it
		 * only when nVencidas is above zero.
		 */
		int vencidoMaisAntigo = -1;
		/**
		 * Count and principal per age bucket, indexed like FAIXAS.
		 */
		int[] idadeQtd = new int[ 6 ];
		BigDecimal[] idadeVlr = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
			BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
		/** Principal por semana: [0] o vencido, depois as pr&oacute;ximas 8 semanas. */
		double[] semana = new double[ 9 ];
		/**
		 * Index 0 reads "vencido"; the others hold the dd/MM start day of each week.
		 */
		String[] semanaRotulo = new String[ 9 ];
		/** [nome, qtdParcelas, principal, vencido do cliente]. */
		List< Object[] > devedores = new ArrayList<>();

		// ---------- o que foi recebido (per&iacute;odo)
		int nRec, nEmDia, nAtrasadas;
		/**
		 * The *Ant fields hold the totals of the previous period of the same length and stay zero
		 * when there is none.
		 */
		BigDecimal recebido = BigDecimal.ZERO, recebidoAnt = BigDecimal.ZERO,
			jurosRec = BigDecimal.ZERO, jurosRecAnt = BigDecimal.ZERO, desconto = BigDecimal.ZERO;
		/**
		 * somaAtraso adds up the days late of late payments. The other two give a value-weighted
		 * average term: the sum of term times value, and the sum of value.
		 */
		double somaAtraso, somaPrazoPonderado, somaPesoPrazo;
		/**
		 * Set false for the full-history option, which has no previous period to compare with.
		 */
		boolean temAnterior = true;
		/** [nome, qtd, recebido, juros]. */
		List< Object[] > cobrancas = new ArrayList<>();
		/**
		 * Same [name, count, received, interest] layout as cobrancas, top six by amount received.
		 */
		List< Object[] > clientes = new ArrayList<>();
		/** &Uacute;ltimos 12 meses, cada posi&ccedil;&atilde;o com seu r&oacute;tulo. */
		double[] mesRec = new double[ 12 ];
		/**
		 * Month abbreviations matching mesRec position by position, starting 11 months before the
		 * current one.
		 */
		String[] mesRotulo = new String[ 12 ];
		/** R&oacute;tulo do per&iacute;odo aplicado (usado nos captions). */
		String periodo;
		/** In&iacute;cio do per&iacute;odo aplicado. */
		LocalDate ini;
	}

	/** Carrega em segundo plano e s&oacute; atualiza a tela no final. */
	private void atualizar() {

		// A second request while a load is running is ignored rather than queued.
		if ( carregando )
			return;
		carregando = true;
		btAtualizar.setEnabled( false );
		btImprimir.setEnabled( false );
		lbAtualizado.setText( "Carregando..." );
		// The index follows the cbPeriodo item order, which intervalos and the caption array in
		// carrega rely on. It is read here on the event thread before the worker starts.
		final int per = cbPeriodo.getSelectedIndex();

		new SwingWorker< Dados, Void >() {

			@Override
			protected Dados doInBackground() throws Exception {
				// Runs off the event thread and uses the application's shared connection.
				return carrega( Aplicativo.con, per );
			}

			@Override
			protected void done() {
				try {
					// get rethrows a failure from carrega wrapped in ExecutionException, so the
					// handler below shows the cause's message when one exists.
					mostra( get() );
					lbAtualizado.setText( "Atualizado em "
							+ new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format( new Date() ) );
				} catch ( final Exception err ) {
					err.printStackTrace();
					lbAtualizado.setText( "Erro ao carregar: "
							+ ( err.getCause() != null ? err.getCause().getMessage() : err.getMessage() ) );
				}
				// Reached on success and on failure alike, so the buttons are always re-enabled.
				carregando = false;
				btAtualizar.setEnabled( true );
				btImprimir.setEnabled( true );
			}
		}.execute();
	}

	/**
	 * Turns SQL NULL amounts into zero so the sums never meet a null.
	 */
	private static BigDecimal bd( final BigDecimal v ) {
		return v == null ? BigDecimal.ZERO : v;
	}

	private static java.sql.Date sqlDate( final LocalDate data ) {
		return java.sql.Date.valueOf( data );
	}

	/** Acumula [qtd, valor, extra] numa chave. */
	private static < K > void acumula( final Map< K, Object[] > m, final K chave,
			final int qtd, final BigDecimal valor, final BigDecimal extra ) {
		// Each key keeps [key, count, amount, extra]. Two calls for client 7, with (1, 100, 0) and
		// (1, 50, 50), leave [7, 2, 150, 50].
		Object[] o = m.get( chave );
		if ( o == null ) {
			o = new Object[] { chave, 0, BigDecimal.ZERO, BigDecimal.ZERO };
			m.put( chave, o );
		}
		o[ 1 ] = ( ( Integer ) o[ 1 ] ).intValue() + qtd;
		o[ 2 ] = ( ( BigDecimal ) o[ 2 ] ).add( valor );
		o[ 3 ] = ( ( BigDecimal ) o[ 3 ] ).add( extra );
	}

	/** Maior valor primeiro (ordena {@code [k, qtd, valor, extra]} pela posi&ccedil;&atilde;o 2). */
	private static void ordenaPorValor( final List< Object[] > l ) {
		Collections.sort( l, new Comparator< Object[] >() {
			@Override
			public int compare( final Object[] a, final Object[] b ) {
				// b is compared with a to get descending order of the amount at index 2.
				return ( ( BigDecimal ) b[ 2 ] ).compareTo( ( BigDecimal ) a[ 2 ] );
			}
		} );
	}

	/** Resolve um nome por c&oacute;digo numa tabela mestre; sem nome, devolve {@code semNome}. */
	private static String nome( final Connection con, final String sql, final int emp,
			final String tabela, final Object cod, final String semNome ) throws SQLException {

		// The branch bound is the master branch of the given table, not the one of FNRECEBER. A
		// missing row, a null or a blank name all return semNome.
		final PreparedStatement ps = con.prepareStatement( sql );
		try {
			ps.setInt( 1, emp );
			ps.setInt( 2, ListaCampos.getMasterFilial( tabela ) );
			ps.setObject( 3, cod );
			final ResultSet rs = ps.executeQuery();
			String n = semNome;
			if ( rs.next() && rs.getString( 1 ) != null && rs.getString( 1 ).trim().length() > 0 )
				n = rs.getString( 1 ).trim();
			rs.close();
			return n;
		} finally {
			ps.close();
		}
	}

	/**
	 * Per&iacute;odo de recebimentos e o per&iacute;odo anterior de mesmo tamanho, para
	 * compara&ccedil;&atilde;o.
	 *
	 * @return [in&iacute;cioAtual, in&iacute;cioAnterior, fimAnterior]; em todo o
	 *         hist&oacute;rico, s&oacute; o in&iacute;cio
	 */
	private static LocalDate[] intervalos( final int per, final LocalDate hoje ) {

		// Returns the current start date and the previous range of the same length. For the
		// current month, when today is the 31st and the previous month has 28 days, the previous
		// range runs from its 1st to its 28th (1 + min(31, 28) - 1 days).
		final LocalDate ini, ant1, ant2;
		switch ( per ) {
			case 0: // Hoje
				// Today is compared with yesterday only.
				ini = hoje;
				ant1 = hoje.minusDays( 1 );
				ant2 = ant1;
				break;
			case 1: // M&ecirc;s atual vs m&ecirc;s anterior at&eacute; o dia equivalente
				ini = hoje.withDayOfMonth( 1 );
				ant1 = ini.minusMonths( 1 );
				ant2 = ant1.plusDays( Math.min( hoje.getDayOfMonth(), ant1.lengthOfMonth() ) - 1 );
				break;
			case 2: // &Uacute;ltimos 30 dias vs 30 dias anteriores
				// 30 days including today; the previous range is the 30 days before that, ending
				// the day before ini.
				ini = hoje.minusDays( 29 );
				ant2 = ini.minusDays( 1 );
				ant1 = ant2.minusDays( 29 );
				break;
			case 3: // &Uacute;ltimos 90 dias vs 90 dias anteriores
				ini = hoje.minusDays( 89 );
				ant2 = ini.minusDays( 1 );
				ant1 = ant2.minusDays( 89 );
				break;
			case 4: // Ano atual vs ano anterior at&eacute; o dia equivalente
				ini = hoje.withDayOfYear( 1 );
				ant1 = ini.minusYears( 1 );
				// Adds the same day count elapsed since the start of this year, so day 70 of this
				// year is compared with days 1 to 70 of last year.
				ant2 = ant1.plusDays( ChronoUnit.DAYS.between( ini, hoje ) );
				break;
			case 5: // &Uacute;ltimos 12 meses vs 12 meses anteriores
				// Twelve months ending today, starting the day after the same date a year ago; the
				// previous range is the twelve months before that.
				ini = hoje.minusMonths( 12 ).plusDays( 1 );
				ant2 = ini.minusDays( 1 );
				ant1 = ant2.minusMonths( 12 ).plusDays( 1 );
				break;
			default: // Todo o hist&oacute;rico (sem compara&ccedil;&atilde;o)
				// A fixed early start stands in for the whole history. The null entries make
				// carrega skip the comparison query.
				return new LocalDate[] { LocalDate.of( 2000, 1, 1 ), null, null };
		}
		return new LocalDate[] { ini, ant1, ant2 };
	}

	/** Acesso ao banco, sempre fora da thread de interface. */
	Dados carrega( final Connection con, final int per ) throws SQLException {

		final Dados r = new Dados();
		final int emp = Aplicativo.iCodEmp;
		// Every query below uses this branch for both FNITRECEBER and FNRECEBER through the
		// ABERTAS and PAGAS fragments.
		final int fil = ListaCampos.getMasterFilial( "FNRECEBER" );
		final LocalDate hoje = LocalDate.now();
		final LocalDate[] iv = intervalos( per, hoje );
		r.ini = iv[ 0 ];
		r.temAnterior = iv[ 1 ] != null;
		// Indexed by per, in the same order as the cbPeriodo items.
		r.periodo = new String[] { "hoje", "mês atual", "últimos 30 dias", "últimos 90 dias",
			"ano atual", "últimos 12 meses", "todo o histórico" }[ per ];

		// Semanas da fila de recebimentos: vencido e as pr&oacute;ximas 8
		final SimpleDateFormat dm = new SimpleDateFormat( "dd/MM" );
		// Week label i+1 is today plus 7i days, so the first future week starts today, matching
		// the ate/7 bucketing below.
		r.semanaRotulo[ 0 ] = "vencido";
		for ( int i = 0; i < 8; i++ )
			r.semanaRotulo[ i + 1 ] = dm.format( sqlDate( hoje.plusDays( 7 * i ) ) );

		// =================================================================
		// 1) CARTEIRA (parcelas em aberto) + FILA DE RECEBIMENTOS + DEVEDORES
		final Map< Integer, Object[] > mCli = new HashMap<>();
		// ABERTAS expects only company and branch; the selected columns are client, due date,
		// amount to pay and interest plus fines.
		PreparedStatement ps = con.prepareStatement( "SELECT R.CODCLI, I.DTVENCITREC,"
				+ " I.VLRAPAGITREC, " + JUROS + " " + ABERTAS );
		ps.setInt( 1, emp );
		ps.setInt( 2, fil );
		ResultSet rs = ps.executeQuery();
		while ( rs.next() ) {

			final BigDecimal apag = bd( rs.getBigDecimal( 3 ) );
			final BigDecimal juros = bd( rs.getBigDecimal( 4 ) );
			// Principal is the amount to pay minus interest and fines, unless that is not
			// positive. For example, 1000 with 50 of interest gives 950, while 30 with 40 of
			// interest keeps 30.
			final BigDecimal v = apag.subtract( juros ).signum() > 0 ? apag.subtract( juros ) : apag;
			// A missing due date is treated as today, so the installment counts as due today, not
			// overdue.
			final LocalDate venc = rs.getDate( 2 ) == null ? hoje : rs.getDate( 2 ).toLocalDate();
			// Positive means overdue by that many days; zero means due today; negative means due
			// in the future.
			final long atraso = ChronoUnit.DAYS.between( venc, hoje );

			r.nAbertas++;
			r.vCarteira = r.vCarteira.add( v );

			// Valor vencido deste t&iacute;tulo (entra no total do cliente)
			BigDecimal vencidoDoTitulo = BigDecimal.ZERO;

			if ( atraso > 0 ) {

				r.nVencidas++;
				r.vVencido = r.vVencido.add( v );
				// Adds apag - v, which is the interest and fines when they were subtracted and
				// zero when the fallback kept apag.
				r.jurosCalc = r.jurosCalc.add( apag.subtract( v ) );
				vencidoDoTitulo = v;
				r.vencidoMaisAntigo = ( int ) Math.max( r.vencidoMaisAntigo, atraso );
				// Buckets are inclusive at their upper bound; for example, 45 days late gives f =
				// 1 and 366 gives f = 5.
				final int f = atraso <= 30 ? 0 : atraso <= 60 ? 1 : atraso <= 90 ? 2
						: atraso <= 180 ? 3 : atraso <= 365 ? 4 : 5;
				r.idadeQtd[ f ]++;
				r.idadeVlr[ f ] = r.idadeVlr[ f ].add( v );
				r.semana[ 0 ] += v.doubleValue();

			} else {

				// Days until due. The checks below overlap, so an installment due today counts in
				// vHoje, vSemana and vPrevisao at once.
				final long ate = -atraso;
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
				// Days 0 to 6 go to week 1, 7 to 13 to week 2, up to days 49 to 55 in week 8; from
				// 56 days on, nothing goes into the weekly chart.
				if ( ate < 56 )
					r.semana[ 1 + ( int ) ( ate / 7 ) ] += v.doubleValue();
			}

			// Each client's total keeps the principal at index 2 and the overdue part at index 3;
			// the top list later uses index 3 to color clients with overdue installments.
			acumula( mCli, rs.getInt( 1 ), 1, v, vencidoDoTitulo );
		}
		rs.close();
		ps.close();

		// Maiores devedores (principal em aberto)
		final List< Object[] > lf = new ArrayList<>( mCli.values() );
		ordenaPorValor( lf );
		// Only the six largest clients get a name lookup, one query each; the rest are not shown.
		for ( int i = 0; i < lf.size() && i < 6; i++ ) {
			final String nm = nome( con, SQL_CLIENTE,
					emp, "VDCLIENTE", lf.get( i )[ 0 ], "(cliente " + lf.get( i )[ 0 ] + ")" );
			r.devedores.add( new Object[] { nm, lf.get( i )[ 1 ], lf.get( i )[ 2 ], lf.get( i )[ 3 ] } );
		}

		// =================================================================
		// 2) O QUE FOI RECEBIDO: indicadores, por cliente e por tipo de cobran&ccedil;a
		final Map< Integer, Object[] > mCliRec = new HashMap<>();
		final Map< Integer, Object[] > mCob = new HashMap<>();
		// PAGAS binds company, branch, start and end. The end is today, so future-dated payments
		// are left out.
		ps = con.prepareStatement( "SELECT R.CODCLI, I.CODTIPOCOB, I.DTITREC, I.DTVENCITREC,"
				+ " I.DTPAGOITREC, I.VLRPAGOITREC, " + JUROS + ", COALESCE(I.VLRDESCITREC,0) " + PAGAS );
		ps.setInt( 1, emp );
		ps.setInt( 2, fil );
		ps.setDate( 3, sqlDate( r.ini ) );
		ps.setDate( 4, sqlDate( hoje ) );
		rs = ps.executeQuery();
		while ( rs.next() ) {

			final BigDecimal v = bd( rs.getBigDecimal( 6 ) );
			final BigDecimal jr = bd( rs.getBigDecimal( 7 ) );

			r.nRec++;
			r.recebido = r.recebido.add( v );
			r.jurosRec = r.jurosRec.add( jr );
			r.desconto = r.desconto.add( bd( rs.getBigDecimal( 8 ) ) );

			// On time means paid on or before the due date. Rows missing either date count in nRec
			// but neither in nEmDia nor in nAtrasadas.
			if ( rs.getDate( 4 ) != null && rs.getDate( 5 ) != null ) {
				final long dias = ChronoUnit.DAYS.between( rs.getDate( 4 ).toLocalDate(),
						rs.getDate( 5 ).toLocalDate() );
				if ( dias > 0 ) {
					r.nAtrasadas++;
					r.somaAtraso += dias;
				} else
					r.nEmDia++;
			}
			// Prazo m&eacute;dio de recebimento: emiss&atilde;o at&eacute; a baixa, ponderado
			// pelo valor recebido; prazos negativos ou acima de dois anos ficam fora.
			if ( rs.getDate( 3 ) != null && rs.getDate( 5 ) != null ) {
				final long prazo = ChronoUnit.DAYS.between( rs.getDate( 3 ).toLocalDate(),
						rs.getDate( 5 ).toLocalDate() );
				// Terms outside 0 to 730 days are left out. For example, 10 days on 100 and 40
				// days on 300 give (1000 + 12000) / 400 = 32.5 days.
				if ( prazo >= 0 && prazo <= 730 ) {
					r.somaPrazoPonderado += prazo * v.doubleValue();
					r.somaPesoPrazo += v.doubleValue();
				}
			}

			acumula( mCliRec, rs.getInt( 1 ), 1, v, jr );
			// getInt returns 0 for a NULL CODTIPOCOB, so missing and zero collection types share
			// one entry.
			acumula( mCob, rs.getInt( 2 ), 1, v, jr );
		}
		rs.close();
		ps.close();

		final List< Object[] > lc = new ArrayList<>( mCliRec.values() );
		ordenaPorValor( lc );
		for ( int i = 0; i < lc.size() && i < 6; i++ ) {
			final String nm = nome( con, SQL_CLIENTE,
					emp, "VDCLIENTE", lc.get( i )[ 0 ], "(cliente " + lc.get( i )[ 0 ] + ")" );
			r.clientes.add( new Object[] { nm, lc.get( i )[ 1 ], lc.get( i )[ 2 ], lc.get( i )[ 3 ] } );
		}

		final List< Object[] > lt = new ArrayList<>( mCob.values() );
		ordenaPorValor( lt );
		for ( int i = 0; i < lt.size() && i < 6; i++ ) {
			final Integer cod = ( Integer ) lt.get( i )[ 0 ];
			// Code 0 is labeled without a query, since it stands for rows with no collection type.
			final String nm = cod.intValue() == 0 ? "(sem tipo de cobrança)"
					: nome( con, SQL_COBRANCA,
							emp, "FNTIPOCOB", cod, "(cobrança " + cod + ")" );
			r.cobrancas.add( new Object[] { nm, lt.get( i )[ 1 ], lt.get( i )[ 2 ], lt.get( i )[ 3 ] } );
		}

		// =================================================================
		// 3) PER&Iacute;ODO ANTERIOR, para a varia&ccedil;&atilde;o
		if ( r.temAnterior ) {
			// Same filters as the main payment query, summed over the previous range; with no
			// rows, SUM yields NULL and bd turns it into zero.
			ps = con.prepareStatement( "SELECT SUM(X.V), SUM(X.J) FROM ("
					+ "SELECT I.VLRPAGOITREC V, " + JUROS + " J " + PAGAS + ") X" );
			ps.setInt( 1, emp );
			ps.setInt( 2, fil );
			ps.setDate( 3, sqlDate( iv[ 1 ] ) );
			ps.setDate( 4, sqlDate( iv[ 2 ] ) );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				r.recebidoAnt = bd( rs.getBigDecimal( 1 ) );
				r.jurosRecAnt = bd( rs.getBigDecimal( 2 ) );
			}
			rs.close();
			ps.close();
		}

		// =================================================================
		// 4) RECEBIDO POR M&Ecirc;S, &uacute;ltimos 12 meses
		final LocalDate iniMes12 = hoje.withDayOfMonth( 1 ).minusMonths( 11 );
		final String[] nomesMes = { "jan", "fev", "mar", "abr", "mai", "jun",
			"jul", "ago", "set", "out", "nov", "dez" };
		for ( int i = 0; i < 12; i++ )
			r.mesRotulo[ i ] = nomesMes[ iniMes12.plusMonths( i ).getMonthValue() - 1 ];

		ps = con.prepareStatement( "SELECT X.A, X.M, SUM(X.V) FROM ("
				+ "SELECT EXTRACT(YEAR FROM I.DTPAGOITREC) A, EXTRACT(MONTH FROM I.DTPAGOITREC) M, I.VLRPAGOITREC V "
				+ PAGAS + ") X GROUP BY X.A, X.M" );
		ps.setInt( 1, emp );
		ps.setInt( 2, fil );
		ps.setDate( 3, sqlDate( iniMes12 ) );
		ps.setDate( 4, sqlDate( hoje ) );
		rs = ps.executeQuery();
		while ( rs.next() ) {
			// Position of the row's month counted from iniMes12; months outside 0 to 11 are
			// ignored.
			final long idx = ChronoUnit.MONTHS.between( iniMes12,
					LocalDate.of( rs.getInt( 1 ), rs.getInt( 2 ), 1 ) );
			if ( idx >= 0 && idx < 12 )
				r.mesRec[ ( int ) idx ] = bd( rs.getBigDecimal( 3 ) ).doubleValue();
		}
		rs.close();
		ps.close();

		// Ends the read transaction when the connection is not in auto-commit mode.
		if ( !con.getAutoCommit() )
			con.commit();

		return r;
	}

	// =====================================================================
	// Montagem da tela

	private static String pct( final double parte, final double total ) {
		if ( total == 0 )
			return "0%";
		return new BigDecimal( parte * 100 / total ).setScale( 1, RoundingMode.HALF_UP )
				.toString().replace( '.', ',' ) + "%";
	}

	/**
	 * For a previous value of zero, the text says "novo" when the current value is not zero.
	 * Otherwise 150 against 100 gives an up arrow and "50,0%", and 80 against 100 gives a down
	 * arrow and "20,0%".
	 */
	private static String variacao( final double atual, final double ant, final String cmp ) {

		if ( ant == 0 )
			return atual == 0 ? cmp : "novo, " + cmp;
		final double v = ( atual - ant ) / Math.abs( ant ) * 100;
		return ( v > 0 ? SETA_ALTA + " " : v < 0 ? SETA_QUEDA + " " : "= " )
				+ new BigDecimal( Math.abs( v ) ).setScale( 1, RoundingMode.HALF_UP )
				.toString().replace( '.', ',' ) + "% " + cmp;
	}

	private static String titulos( final int n ) {
		return DashUI.INTEIRO.format( n ) + ( n == 1 ? " parcela" : " parcelas" );
	}

	/**
	 * From 1,000,000 up it shows millions with two decimals (1,234,567 gives "R$ 1,23 mi"); from
	 * 10,000 up, thousands with one (25,400 gives "R$ 25,4 mil"); below that, the full
	 * DashUI.MOEDA format.
	 */
	private static String moedaCurta( final double v ) {
		final double a = Math.abs( v );
		final String sinal = v < 0 ? "-" : "";
		if ( a >= 1000000 )
			return sinal + "R$ " + new BigDecimal( a / 1000000 ).setScale( 2, RoundingMode.HALF_UP )
					.toString().replace( '.', ',' ) + " mi";
		if ( a >= 10000 )
			return sinal + "R$ " + new BigDecimal( a / 1000 ).setScale( 1, RoundingMode.HALF_UP )
					.toString().replace( '.', ',' ) + " mil";
		return DashUI.MOEDA.format( v );
	}

	/** Preenche toda a tela a partir dos n&uacute;meros carregados, na thread de interface. */
	private void mostra( final Dados r ) {

		iniAtual = r.ini;
		periodoAtual = r.periodo;
		final double carteira = r.vCarteira.doubleValue();

		// ---------- a receber agora
		kCarteira.set( moedaCurta( carteira ), titulos( r.nAbertas ) + " em aberto", DashUI.CINZA );

		// Share of the portfolio that is overdue. Above 25% the card turns red, above 10% orange,
		// otherwise yellow; it is green when nothing is overdue.
		final double inad = carteira == 0 ? 0 : r.vVencido.doubleValue() * 100 / carteira;
		final Color cv = r.nVencidas == 0 ? DashUI.VERDE
				: inad > 25 ? DashUI.VERMELHO : inad > 10 ? DashUI.LARANJA : DashUI.AMARELO;
		kVencido.setAcento( cv );
		kVencido.set( moedaCurta( r.vVencido.doubleValue() ),
				r.nVencidas == 0 ? "nada vencido"
						: titulos( r.nVencidas ) + "  |  " + pct( r.vVencido.doubleValue(), carteira )
								+ " da carteira  |  há até " + r.vencidoMaisAntigo + " dias",
				r.nVencidas == 0 ? DashUI.VERDE : DashUI.VERMELHO );

		kHoje.setAcento( r.nHoje == 0 ? DashUI.CINZA : DashUI.LARANJA );
		kHoje.set( moedaCurta( r.vHoje.doubleValue() ),
				r.nHoje == 0 ? "nenhum vencimento hoje" : titulos( r.nHoje ),
				r.nHoje == 0 ? DashUI.CINZA : DashUI.LARANJA );

		kSemana.set( moedaCurta( r.vSemana.doubleValue() ),
				titulos( r.nSemana ) + " (hoje incluído)", DashUI.CINZA );

		kPrevisao.set( moedaCurta( r.vPrevisao.doubleValue() ),
				titulos( r.nPrevisao ) + " vencem de hoje até daqui a 30 dias", DashUI.CINZA );

		kJurosCalc.set( moedaCurta( r.jurosCalc.doubleValue() ),
				r.nVencidas == 0 ? "sem vencidos"
						: "o sistema soma ao saldo vencido (fora da carteira acima)",
				DashUI.CINZA );

		// ---------- o que foi recebido
		kRecebido.setTitulo( "Recebido (" + r.periodo + ")" );
		kRecebido.set( moedaCurta( r.recebido.doubleValue() ),
				r.temAnterior ? variacao( r.recebido.doubleValue(), r.recebidoAnt.doubleValue(),
						"vs período anterior" ) : titulos( r.nRec ),
				r.temAnterior && r.recebido.doubleValue() != r.recebidoAnt.doubleValue()
						? DashUI.AZUL : DashUI.CINZA );
		kRecebido.setSerie( r.mesRec, DashUI.VERDE );

		final int comData = r.nEmDia + r.nAtrasadas;
		// Share paid on time among payments that have both dates; for example, 8 of 10 gives 80%
		// and green.
		final double pontual = comData == 0 ? 0 : r.nEmDia * 100.0 / comData;
		final Color cp = comData == 0 ? DashUI.CINZA
				: pontual >= 80 ? DashUI.VERDE : pontual >= 60 ? DashUI.LARANJA : DashUI.VERMELHO;
		// With no dated payments the accent stays in the card's own purple rather than neutral
		// grey.
		kPontual.setAcento( cp == DashUI.CINZA ? DashUI.ROXO : cp );
		kPontual.set( comData == 0 ? "-" : pct( r.nEmDia, comData ),
				comData == 0 ? "sem recebimentos no período"
						: DashUI.INTEIRO.format( r.nEmDia ) + " em dia, "
								+ DashUI.INTEIRO.format( r.nAtrasadas ) + " com atraso",
				cp );

		kJurosRec.set( moedaCurta( r.jurosRec.doubleValue() ),
				r.recebido.signum() == 0 ? " "
						: pct( r.jurosRec.doubleValue(), r.recebido.doubleValue() ) + " do recebido"
								+ ( r.temAnterior && r.jurosRecAnt.signum() != 0
										? "  |  " + variacao( r.jurosRec.doubleValue(),
												r.jurosRecAnt.doubleValue(), "vs anterior" ) : "" ),
				r.jurosRec.signum() > 0 ? DashUI.LARANJA : DashUI.CINZA );

		kDesc.set( moedaCurta( r.desconto.doubleValue() ),
				r.desconto.signum() == 0 ? "nenhum desconto no período"
						: pct( r.desconto.doubleValue(), r.recebido.doubleValue() ) + " do recebido",
				DashUI.CINZA );

		// The average is computed only when nRec is above zero, which avoids dividing by zero.
		kQtd.set( DashUI.INTEIRO.format( r.nRec ),
				r.nRec == 0 ? "nenhum recebimento no período"
						: "valor médio por parcela: " + DashUI.MOEDA.format(
								r.recebido.divide( new BigDecimal( r.nRec ), 2, RoundingMode.HALF_UP ) ),
				DashUI.CINZA );

		// No weighted term is shown when no payment had a usable issue-to-payment term.
		if ( r.somaPesoPrazo == 0 )
			kPrazo.set( "-", "da emissão ao recebimento", DashUI.CINZA );
		else {
			final double prazo = r.somaPrazoPonderado / r.somaPesoPrazo;
			final String atrasoTxt = r.nAtrasadas == 0 ? "nenhum recebimento em atraso"
					: "atraso médio dos " + DashUI.INTEIRO.format( r.nAtrasadas )
							+ " recebidos depois do vencimento: "
							+ new BigDecimal( r.somaAtraso / r.nAtrasadas ).setScale( 1, RoundingMode.HALF_UP )
									.toString().replace( '.', ',' ) + " dias";
			kPrazo.set( new BigDecimal( prazo ).setScale( 1, RoundingMode.HALF_UP )
					.toString().replace( '.', ',' ) + " dias",
					"da emissão ao recebimento, ponderado pelo valor  |  " + atrasoTxt,
					DashUI.CINZA );
		}

		// ---------- gr&aacute;ficos
		List< DashUI.Barras.Item > itens = new ArrayList<>();
		final Color[] corFaixa = { DashUI.AMARELO, DashUI.AMARELO, DashUI.LARANJA,
				DashUI.LARANJA, DashUI.VERMELHO, DashUI.VERMELHO };
		// Bar lengths use the integer part of the principal; the tooltip text keeps the full
		// formatted value.
		for ( int i = 0; i < 6; i++ )
			itens.add( new DashUI.Barras.Item( FAIXAS[ i ], r.idadeVlr[ i ].intValue(),
					titulos( r.idadeQtd[ i ] ) + "  |  " + DashUI.MOEDA.format( r.idadeVlr[ i ] ),
					corFaixa[ i ] ) );
		bIdade.set( itens, r.nVencidas == 0 ? "nenhuma parcela vencida" : "principal vencido, por tempo de atraso" );

		final Color[] paleta = { DashUI.AZUL, DashUI.ROXO, DashUI.VERDE, DashUI.LARANJA,
				new Color( 13, 148, 136 ), DashUI.CINZA };

		itens = new ArrayList<>();
		int n = 0;
		// Clients with overdue installments are always orange; the palette index advances only for
		// the others.
		for ( final Object[] o : r.devedores ) {
			final BigDecimal venc = ( BigDecimal ) o[ 3 ];
			itens.add( new DashUI.Barras.Item( ( String ) o[ 0 ], ( ( BigDecimal ) o[ 2 ] ).intValue(),
					DashUI.MOEDA.format( o[ 2 ] )
							+ ( venc.signum() > 0 ? "  |  vencido " + DashUI.MOEDA.format( venc ) : "" ),
					venc.signum() > 0 ? DashUI.LARANJA : paleta[ n++ % paleta.length ] ) );
		}
		bDevedores.set( itens, "Principal em aberto (em laranja, o cliente tem parcela vencida)" );

		itens = new ArrayList<>();
		n = 0;
		for ( final Object[] o : r.cobrancas ) {
			itens.add( new DashUI.Barras.Item( ( String ) o[ 0 ], ( ( BigDecimal ) o[ 2 ] ).intValue(),
					DashUI.MOEDA.format( o[ 2 ] ) + "  |  "
							+ pct( ( ( BigDecimal ) o[ 2 ] ).doubleValue(), r.recebido.doubleValue() ),
					paleta[ n++ % paleta.length ] ) );
		}
		bCobranca.set( itens, "Recebido em " + r.periodo );

		itens = new ArrayList<>();
		// Starts one color later than the collection-type chart, so both charts do not open with
		// the same color.
		n = 1;
		for ( final Object[] o : r.clientes ) {
			itens.add( new DashUI.Barras.Item( ( String ) o[ 0 ], ( ( BigDecimal ) o[ 2 ] ).intValue(),
					DashUI.MOEDA.format( o[ 2 ] ) + "  |  "
							+ pct( ( ( BigDecimal ) o[ 2 ] ).doubleValue(), r.recebido.doubleValue() ),
					paleta[ n++ % paleta.length ] ) );
		}
		bClientes.set( itens, "Recebido em " + r.periodo );

		cSemana.set( r.semana, r.semanaRotulo );
		cMes.set( r.mesRec, r.mesRotulo );

		// ---------- lista
		// Recarrega as op&ccedil;&otilde;es sem disparar o listener do combo.
		final boolean antes = carregando;
		carregando = true;
		cbLista.removeAllItems();
		cbLista.addItem( "Vencidas (as mais antigas primeiro)" );
		cbLista.addItem( "Vencem nos próximos 7 dias" );
		cbLista.addItem( "Maiores parcelas em aberto" );
		cbLista.addItem( "Recebimentos do período" );
		cbLista.addItem( "Recebidas com juros ou multa" );
		carregando = antes;
		// Called directly because the combo listener was muted during the rebuild.
		atualizarLista();
	}

	private void atualizarLista() {

		// Guards against -1 when nothing is selected; addItem on an empty combo selects the first
		// item, which gives 0 after a reload.
		final int modo = Math.max( 0, cbLista.getSelectedIndex() );
		final LocalDate hoje = LocalDate.now();
		modeloLista.setRowCount( 0 );
		lbTituloLista.setText( new String[] {
			"Parcelas vencidas, as mais antigas primeiro (50)",
			"Parcelas que vencem nos próximos 7 dias (50)",
			"Maiores parcelas em aberto (50)",
			"Recebimentos de " + periodoAtual + ", os mais recentes (50)",
			"Recebimentos de " + periodoAtual + " com juros ou multa (50 maiores)" }[ modo ] );

		try {

			final Connection con = Aplicativo.con;
			final int emp = Aplicativo.iCodEmp;
			final int fil = ListaCampos.getMasterFilial( "FNRECEBER" );

			// Modes 3 and 4 list payments from the period of the last load; modes 0 to 2 list open
			// installments as of today.
			final boolean pagas = modo >= 3;
			// Nas listas de recebidos a &uacute;ltima coluna mostra juros e multa
			tabLista.getColumnModel().getColumn( 7 )
					.setHeaderValue( pagas ? "Juros e multa" : "Com juros" );
			tabLista.getTableHeader().repaint();

			// Limited to 50 rows. Columns are read by position: document, installment, due date,
			// payment date, client, collection type, status, then two amounts that depend on the
			// mode.
			String sql = "SELECT FIRST 50 R.DOCREC, I.NPARCITREC, I.DTVENCITREC, I.DTPAGOITREC,"
					+ " COALESCE((SELECT C.RAZCLI FROM VDCLIENTE C WHERE C.CODEMP=R.CODEMPCL"
					+ " AND C.CODFILIAL=R.CODFILIALCL AND C.CODCLI=R.CODCLI),'')," + " COALESCE("
					+ "(SELECT TC.DESCTIPOCOB FROM FNTIPOCOB TC WHERE TC.CODEMP=I.CODEMPTC"
					+ " AND TC.CODFILIAL=I.CODFILIALTC AND TC.CODTIPOCOB=I.CODTIPOCOB),'')," + " I.STATUSITREC, "
					+ ( pagas ? "I.VLRPAGOITREC, " + JUROS
							: PRINCIPAL + ", I.VLRAPAGITREC" ) + " ";

			// Modes 0 to 2 add their date or ordering filter to ABERTAS and bind only company and
			// branch; modes 3 and 4 use PAGAS and also need the two dates below.
			if ( modo == 0 )
				sql += ABERTAS + " AND I.DTVENCITREC < CURRENT_DATE ORDER BY I.DTVENCITREC, I.CODREC";
			else if ( modo == 1 )
				sql += ABERTAS + " AND I.DTVENCITREC BETWEEN CURRENT_DATE AND CURRENT_DATE + 7"
						+ " ORDER BY I.DTVENCITREC, I.CODREC";
			else if ( modo == 2 )
				sql += ABERTAS + " ORDER BY " + PRINCIPAL + " DESC, I.CODREC";
			else if ( modo == 3 )
				sql += PAGAS + " ORDER BY I.DTPAGOITREC DESC, I.CODREC";
			else
				sql += PAGAS + " AND ( " + JUROS + " ) > 0 ORDER BY ( " + JUROS + " ) DESC";

			final PreparedStatement psL = con.prepareStatement( sql );
			psL.setInt( 1, emp );
			psL.setInt( 2, fil );
			// The dates are bound only for PAGAS, whose fragment has the two extra placeholders.
			if ( pagas ) {
				psL.setDate( 3, sqlDate( iniAtual ) );
				psL.setDate( 4, sqlDate( hoje ) );
			}
			final ResultSet rsL = psL.executeQuery();
			final SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy" );

			while ( rsL.next() ) {

				// As in carrega, a missing due date counts as today.
				final LocalDate venc = rsL.getDate( 3 ) == null ? hoje : rsL.getDate( 3 ).toLocalDate();
				// Parcelas pagas medem atraso pela baixa; demais, por hoje
				final long dias = pagas && rsL.getDate( 4 ) != null
						? ChronoUnit.DAYS.between( venc, rsL.getDate( 4 ).toLocalDate() )
						: ChronoUnit.DAYS.between( venc, hoje );

				final String st = rsL.getString( 7 ) == null ? "" : rsL.getString( 7 ).trim();
				// Paid rows are judged by their payment date and open rows by today; status RL
				// marks a partially paid open installment.
				String situacao = pagas ? ( dias > 0 ? "Recebida com atraso" : "Recebida em dia" )
						: ( dias > 0 ? "Vencida" : dias == 0 ? "Vence hoje" : "A vencer" );
				if ( !pagas && "RL".equals( st ) )
					situacao += " (parcial)";

				// Document number, followed by " / n" when the installment number is positive.
				final String doc = ( rsL.getString( 1 ) == null ? "" : rsL.getString( 1 ).trim() )
						+ ( rsL.getInt( 2 ) > 0 ? " / " + rsL.getInt( 2 ) : "" );

				// Days are never negative in the table, so installments not yet due show 0.
				modeloLista.addRow( new Object[] {
					doc,
					rsL.getDate( 3 ) == null ? "" : df.format( rsL.getDate( 3 ) ),
					Integer.valueOf( ( int ) Math.max( dias, 0 ) ),
					rsL.getString( 5 ).trim(),
					rsL.getString( 6 ).trim(),
					situacao,
					DashUI.MOEDA.format( bd( rsL.getBigDecimal( 8 ) ) ),
					DashUI.MOEDA.format( bd( rsL.getBigDecimal( 9 ) ) ) } );
			}

			rsL.close();
			psL.close();

			// Ends the read transaction when auto-commit is off, as carrega does.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( final SQLException err ) {
			// On failure the error is only printed; the table keeps whatever rows were added
			// before it.
			err.printStackTrace();
		}
	}
}
