/*
 * Builds a manager-only purchasing dashboard: it reads closed purchases, purchase returns, item
 * prices, documents still being keyed in, received NF-e without an entry and open payables from
 * the database, and paints them as KPI cards, bar lists, column charts and a drill-down table. The
 * header's period and age controls trigger atualizar, which runs carrega off the Swing event
 * thread and hands the filled Dados object to mostra on that thread. mostra stores the period
 * start in iniAtual, rebuilds the list combo and calls atualizarLista, which reads iniAtual and
 * runs its own query for the chosen list. The carregando flag is shared state that blocks
 * overlapping loads, blocks printing and silences the list combo while it is being rebuilt.
 */
package erp.gestao;

import erp.base.ECompra;
import erp.base.ECompraNFe;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.elsatia.componentes.ListaCampos;

/**
 * Dashboard gerencial de Compras.
 *
 * Compras = entradas de tipo de movimento 'CP' ja fechadas; devolucao, cancelada,
 * excluida e compras em digitacao (STATUSCOMPRA='P1') ficam de fora.
 * A idade a partir da qual uma pendencia e considerada antiga e informada na tela (padrao 7 dias).
 */
public class EDashboardCompras extends EFilho {

   private static final long serialVersionUID = 1L;
   /**
    * Prefixes that variacao puts before a rising or a falling percentage.
    */
   private static final String SETA_ALTA = String.valueOf( (char) 0x25B2 );
   private static final String SETA_QUEDA = String.valueOf( (char) 0x25BC );
   /**
    * Bar colours for ABC classes A, B and C in the supplier chart.
    */
   private static final Color COR_A = new Color( 22, 163, 98 );
   private static final Color COR_B = new Color( 234, 179, 8 );
   private static final Color COR_C = new Color( 148, 163, 184 );

   // Situacao da compra: X ou C = cancelada, D = excluida, P1 = em digitacao.
   private static final String BASE =
      " FROM CPCOMPRA C WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.DTEMITCOMPRA BETWEEN ? AND ? ";
   /**
    * BASE carries exactly four placeholders, bound in every query as company, branch, start date,
    * end date. FECHADA, TIPO_CP and TIPO_DV add none, so they can be appended freely. FECHADA
    * drops any status whose first character is X, C or D, and also the exact status P1.
    */
   private static final String FECHADA =
      " AND SUBSTR(C.STATUSCOMPRA,1,1) NOT IN ('X','C','D') AND C.STATUSCOMPRA<>'P1' ";
   // "Compra" e a natureza do TIPOMOV. A devolucao sai pela mesma chave : TIPOMOV='DV'.
   private static final String TIPO_CP =
      " AND EXISTS (SELECT 1 FROM EQTIPOMOV T WHERE T.CODEMP=C.CODEMPTM AND T.CODFILIAL=C.CODFILIALTM"
      + " AND T.CODTIPOMOV=C.CODTIPOMOV AND T.TIPOMOV='CP') ";
   /**
    * Same correlated check as TIPO_CP, but it keeps only movement types marked 'DV'. It is used
    * for the returns KPI and for list mode 3.
    */
   private static final String TIPO_DV =
      " AND EXISTS (SELECT 1 FROM EQTIPOMOV T WHERE T.CODEMP=C.CODEMPTM AND T.CODFILIAL=C.CODFILIALTM"
      + " AND T.CODTIPOMOV=C.CODTIPOMOV AND T.TIPOMOV='DV') ";

   /** Acima disso considera-se que o produto mudou de unidade de medida, nao o preco negociado. */
   private static final double LIMITE_VARIACAO_PRECO = 5d;

   // Idade, em dias, a partir da qual uma pendencia e considerada antiga.
   private final JSpinner spDias = new JSpinner( new SpinnerNumberModel( 7, 1, 365, 1 ) );
   /**
    * The index order here must match the cases in intervalos and the r.periodo names array in
    * carrega. Index 6 falls to the default case.
    */
   private final JComboBox<String> cbPeriodo = new JComboBox<>( new String[] { "Hoje", "M\u00eas atual", "\u00daltimos 30 dias", "\u00daltimos 90 dias", "Ano atual", "\u00daltimos 12 meses", "Todo o hist\u00f3rico" } );
   /**
    * Its items are rebuilt by mostra on every load. The "NF-e" entry is present only when that
    * query worked, so index 4 exists only then.
    */
   private final JComboBox<String> cbLista = new JComboBox<>();
   private final JButton btAtualizar = new JButton( "Atualizar" );
   private final JButton btImprimir = new JButton( "Imprimir" );
   /**
    * The scrollable body panel, kept so imprimir can print the cards without the header.
    */
   private JPanel corpoImp;
   private final JLabel lbAtualizado = new JLabel( " " );
   private final JLabel lbRegra = new JLabel( " " );

   /**
    * Each card is later filled by mostra with a main value, a caption and a caption colour. Some
    * cards also get a twelve-month series or an accent colour.
    */
   private final DashUI.Kpi kCompras = new DashUI.Kpi( "Compras", DashUI.AZUL );
   private final DashUI.Kpi kNotas = new DashUI.Kpi( "Notas de entrada", DashUI.ROXO );
   private final DashUI.Kpi kTicket = new DashUI.Kpi( "Valor m\u00e9dio por nota", DashUI.VERDE );
   private final DashUI.Kpi kFornec = new DashUI.Kpi( "Fornecedores ativos", DashUI.AZUL );
   private final DashUI.Kpi kPreco = new DashUI.Kpi( "Efeito dos pre\u00e7os", DashUI.LARANJA );
   private final DashUI.Kpi kVencidas = new DashUI.Kpi( "Contas a pagar vencidas", DashUI.VERMELHO );

   private final DashUI.Kpi kTop1 = new DashUI.Kpi( "Maior fornecedor", DashUI.AZUL );
   private final DashUI.Kpi kTop5 = new DashUI.Kpi( "Concentra\u00e7\u00e3o nos 5 maiores", DashUI.ROXO );
   private final DashUI.Kpi kClasseA = new DashUI.Kpi( "Fornecedores classe A", DashUI.VERDE );
   private final DashUI.Kpi kDevol = new DashUI.Kpi( "Devolu\u00e7\u00f5es de compra", DashUI.LARANJA );

   private final DashUI.Kpi kPendDig = new DashUI.Kpi( "Compras em digita\u00e7\u00e3o", DashUI.AMARELO );
   private final DashUI.Kpi kNfeSem = new DashUI.Kpi( "NF-e de fornecedores sem entrada", DashUI.VERMELHO );
   private final DashUI.Kpi kAtraso = new DashUI.Kpi( "Prazo para lan\u00e7ar a nota", DashUI.CINZA );

   /**
    * Payables buckets: due from today up to seven days ahead, then 8 to 30 days ahead. The third
    * card holds every open title.
    */
   private final DashUI.Kpi kP1 = new DashUI.Kpi( "Vence em at\u00e9 7 dias", DashUI.LARANJA );
   private final DashUI.Kpi kP2 = new DashUI.Kpi( "Vence em 8 a 30 dias", DashUI.AZUL );
   private final DashUI.Kpi kP3 = new DashUI.Kpi( "Total a pagar", DashUI.CINZA );

   private final DashUI.Barras bFornec = new DashUI.Barras( "Fornecedores (curva ABC)" );
   private final DashUI.Barras bGrupo = new DashUI.Barras( "Compras por grupo de produto" );
   private final DashUI.Barras bAlta = new DashUI.Barras( "Maior impacto de aumento de pre\u00e7o" );
   private final DashUI.Barras bQueda = new DashUI.Barras( "Maior economia por queda de pre\u00e7o" );
   private final DashUI.Barras bAPagar = new DashUI.Barras( "Maiores saldos a pagar" ).comoLinhaFixa();

   /**
    * Both charts take raw double arrays plus labels. They always show the last twelve months and
    * the last thirty days, whatever period is chosen.
    */
   private final DashUI.Colunas cMes = new DashUI.Colunas( "Compras por m\u00eas (\u00faltimos 12 meses)" ).comoMoeda().porUnidade( "m\u00eas" );
   private final DashUI.Colunas cDia = new DashUI.Colunas( "Compras por dia (\u00faltimos 30 dias)" ).comoMoeda();

   /**
    * Read-only model for the drill-down table. Rows line up one to one with codsLista.
    */
   private final DefaultTableModel modeloLista = new DefaultTableModel( new Object[] { "Nota", "Data", "Dias", "Fornecedor", "Tipo de movimento", "Situa\u00e7\u00e3o", "Valor" }, 0 ) {

      private static final long serialVersionUID = 1L;

      @Override
      public boolean isCellEditable( int r, int c ) {

         return false;

      }

   };
   private final JTable tabLista = new JTable( modeloLista );
   private final JLabel lbTituloLista = new JLabel( " " );
   /**
    * Purchase code for each table row, in row order. Zero marks a row with no purchase to open,
    * such as an NF-e row, so the double-click handler ignores it.
    */
   private final java.util.List<Integer> codsLista = new java.util.ArrayList<>();

   /**
    * True from the moment atualizar starts until done finishes. mostra also sets it briefly while
    * refilling cbLista so that the combo's action events do not trigger list queries.
    */
   private boolean carregando = false;
   private int diasAtual = 7;
   /**
    * Start of the period from the last finished load. atualizarLista uses it for the period-based
    * lists (modes 1 and 3).
    */
   private java.time.LocalDate iniAtual = java.time.LocalDate.now();

   /**
    * When DashUI.negaSeNaoGerente returns true, the connection is never passed to the superclass.
    */
   @Override
   public void setConexao( final Connection cn ) {
      if ( DashUI.negaSeNaoGerente( this ) ) return;
      super.setConexao( cn );
   }

   /**
    * Without manager permission the constructor returns before any layout. The screen then has no
    * title, size or content.
    */
   public EDashboardCompras() {

      super( true );
      if ( !Aplicativo.bPermicoesGeren ) return; // sem permissao de gerente a tela nao e montada
      setTitulo( "Dashboard Compras" );
      setAtribos( 0, 0, Aplicativo.telaPrincipal.getSize().width - 9 - 11, Aplicativo.telaPrincipal.getSize().height - 9 - 125 );
      montaTela();
      // The combo listener is already registered by montaTela. Selecting index 1 ("current month")
      // therefore fires atualizar and starts the first load.
      cbPeriodo.setSelectedIndex( 1 );
      // While the load started by the combo is running, carregando is true, so this call returns
      // at once.
      atualizar();

   }

   /**
    * Builds the body as a vertical stack of fixed-height rows inside a scroll pane and wires the
    * buttons, combos and table. The controls come from cabecalho and the listener wiring runs
    * after the body exists.
    */
   private void montaTela() {

      JPanel raiz = new JPanel( new BorderLayout( 0, 10 ) );
      raiz.setBackground( DashUI.FUNDO );
      raiz.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
      raiz.add( cabecalho(), BorderLayout.NORTH );

      // The same panel is handed to the print routine later.
      JPanel corpo = new JPanel(); corpoImp = corpo;
      corpo.setLayout( new BoxLayout( corpo, BoxLayout.Y_AXIS ) );
      corpo.setBackground( DashUI.FUNDO );
      corpo.setBorder( BorderFactory.createEmptyBorder( 0, 12, 0, 12 ) );

      // linha's first argument is the column count of its one-row grid. It matches the number of
      // items passed, so each card gets an equal share of the width.
      corpo.add( linha( 6, 104, kCompras, kNotas, kTicket, kFornec, kPreco, kVencidas ) );
      corpo.add( espaco() );
      corpo.add( linha( 2, 220, cMes, cDia ) );

      corpo.add( espaco() );
      corpo.add( titulo( "Fornecedores: onde est\u00e1 o dinheiro" ) );
      corpo.add( linha( 4, 104, kTop1, kTop5, kClasseA, kDevol ) );
      corpo.add( espaco() );
      corpo.add( linha( 2, 270, bFornec, bGrupo ) );

      corpo.add( espaco() );
      corpo.add( titulo( "Pre\u00e7os: o que mudou em rela\u00e7\u00e3o ao per\u00edodo anterior" ) );
      corpo.add( linha( 2, 190, bAlta, bQueda ) );

      corpo.add( espaco() );
      corpo.add( titulo( "Contas a pagar" ) );
      corpo.add( linha( 4, 124, kP1, kP2, kP3, bAPagar ) );

      corpo.add( espaco() );
      corpo.add( titulo( "Pend\u00eancias da \u00e1rea de compras" ) );
      corpo.add( linha( 3, 104, kPendDig, kNfeSem, kAtraso ) );

      corpo.add( espaco() );
      corpo.add( painelLista() );

      // Only the body scrolls. The gradient header stays fixed in the NORTH slot of raiz.
      JScrollPane sp = new JScrollPane( corpo );
      sp.setBorder( BorderFactory.createEmptyBorder() );
      sp.getVerticalScrollBar().setUnitIncrement( 18 );
      sp.getViewport().setBackground( DashUI.FUNDO );
      raiz.add( sp, BorderLayout.CENTER );

      pnCliente.add( raiz );

      btImprimir.setToolTipText( "Imprime o dashboard em folha paisagem, colorido" );
      btImprimir.addActionListener( new ActionListener() {

         public void actionPerformed( ActionEvent e ) {

            imprimir();

         }

      } );
      btAtualizar.addActionListener( new ActionListener() {

         public void actionPerformed( ActionEvent e ) {

            atualizar();

         }

      } );
      cbPeriodo.addActionListener( new ActionListener() {

         public void actionPerformed( ActionEvent e ) {

            atualizar();

         }

      } );
      // This is the guard that lets mostra rebuild the combo without firing queries. The
      // item-count check skips events raised while the combo is empty after removeAllItems.
      cbLista.addActionListener( new ActionListener() {

         public void actionPerformed( ActionEvent e ) {

            if ( !carregando && cbLista.getItemCount() > 0 ) atualizarLista();

         }

      } );
      tabLista.addMouseListener( new java.awt.event.MouseAdapter() {

         public void mouseClicked( java.awt.event.MouseEvent e ) {

            if ( e.getClickCount() == 2 ) {

               int l = tabLista.getSelectedRow();
               // The bounds check keeps the click index within codsLista. Zero codes, from NF-e
               // rows, never open a screen.
               if ( l >= 0 && l < codsLista.size() && codsLista.get( l ) > 0 ) abrirCompra( codsLista.get( l ) );

            }

         }

      } );
      adicBotaoSair();

   }

   /**
    * Builds the header: the title, the rule text and the last-update label on the left, and the
    * period, age, print and refresh controls on the right.
    */
   private JPanel cabecalho() {

      JPanel p = new JPanel( new BorderLayout( 12, 0 ) ) {

         private static final long serialVersionUID = 1L;

         // The panel is non-opaque and paints its own horizontal gradient across its full width.
         // The transparent child panels then show it through.
         @Override
         protected void paintComponent( Graphics g ) {

            Graphics2D g2 = (Graphics2D) g.create();
            g2.setPaint( new GradientPaint( 0, 0, new Color( 15, 52, 96 ), getWidth(), 0, new Color( 13, 148, 136 ) ) );
            g2.fillRect( 0, 0, getWidth(), getHeight() );
            g2.dispose();

         }

      };
      p.setOpaque( false );
      p.setBorder( BorderFactory.createEmptyBorder( 10, 16, 10, 16 ) );

      JLabel t = new JLabel( "Dashboard de Compras" );
      t.setFont( new Font( "Segoe UI", Font.BOLD, 22 ) );
      t.setForeground( Color.WHITE );

      lbAtualizado.setFont( DashUI.F_SUB );
      lbAtualizado.setForeground( new Color( 205, 240, 235 ) );
      lbRegra.setFont( DashUI.F_SUB );
      lbRegra.setForeground( new Color( 255, 236, 170 ) );
      lbRegra.setText( "Compras = entradas de tipo 'compra' j\u00e1 fechadas; devolu\u00e7\u00e3o, cancelada e em digita\u00e7\u00e3o ficam de fora" );

      JPanel esq = new JPanel( new GridLayout( 3, 1 ) );
      esq.setOpaque( false );
      esq.add( t ); esq.add( lbRegra ); esq.add( lbAtualizado );
      p.add( esq, BorderLayout.WEST );

      JPanel dir = new JPanel( new FlowLayout( FlowLayout.RIGHT, 8, 6 ) );
      dir.setOpaque( false );
      dir.add( rotulo( "Período:" ) ); dir.add( cbPeriodo );
      dir.add( rotulo( "Pendência é antiga a partir de" ) );
      spDias.setPreferredSize( new Dimension( 56, 24 ) );
      dir.add( spDias ); dir.add( rotulo( "dias" ) );
      dir.add( btImprimir ); dir.add( btAtualizar );
      p.add( dir, BorderLayout.EAST );

      return p;

   }

   /**
    * Printing waits for a finished load, so the printed cards never show the "Carregando..."
    * state. The three info lines passed along repeat the update time, the chosen period and age,
    * and the rule text.
    */
   private void imprimir() {

      if ( carregando ) {

         Funcoes.mensagemInforma( this, "Aguarde o carregamento terminar para imprimir." );
         return;

      }
      String[] info = { lbAtualizado.getText(),
         "Período: " + cbPeriodo.getSelectedItem() + "   |   Pendência antiga a partir de " + spDias.getValue() + " dias", lbRegra.getText() };
      DashImpressao.imprimir( this, corpoImp, "Dashboard de Compras", info,
         new Color( 15, 52, 96 ), new Color( 13, 148, 136 ), DashUI.FUNDO );

   }

   private JLabel rotulo( String s ) {

      JLabel l = new JLabel( s );
      l.setForeground( Color.WHITE );
      l.setFont( DashUI.F_TITULO );
      return l;

   }

   private JLabel titulo( String s ) {

      JLabel l = new JLabel( s );
      l.setFont( new Font( "Segoe UI", Font.BOLD, 15 ) );
      l.setForeground( DashUI.AZUL_ESCURO );
      l.setAlignmentX( Component.LEFT_ALIGNMENT );
      l.setBorder( BorderFactory.createEmptyBorder( 0, 2, 6, 0 ) );
      return l;

   }

   /**
    * A 12-pixel vertical gap between strips. Its maximum height is pinned so BoxLayout cannot grow
    * it.
    */
   private JPanel espaco() {

      JPanel p = new JPanel();
      p.setOpaque( false );
      p.setPreferredSize( new Dimension( 1, 12 ) );
      p.setMaximumSize( new Dimension( Integer.MAX_VALUE, 12 ) );
      return p;

   }

   /**
    * One horizontal strip of cards. Setting both the preferred and the maximum height keeps
    * BoxLayout from stretching the strip vertically, while the width still follows the window.
    */
   private JPanel linha( int colunas, int altura, JPanel... itens ) {

      JPanel p = new JPanel( new GridLayout( 1, colunas, 10, 0 ) );
      p.setOpaque( false );
      for ( JPanel i : itens ) p.add( i );
      p.setPreferredSize( new Dimension( 100, altura ) );
      p.setMaximumSize( new Dimension( Integer.MAX_VALUE, altura ) );
      p.setAlignmentX( Component.LEFT_ALIGNMENT );
      return p;

   }

   /**
    * Builds the drill-down card: a title and the list selector on top, the table below. The whole
    * card is fixed at 330 pixels high.
    */
   private JPanel painelLista() {

      JPanel p = new DashUI.Cartao( new BorderLayout( 0, 6 ), DashUI.AZUL );
      JPanel topo = new JPanel( new BorderLayout( 10, 0 ) );
      topo.setOpaque( false );
      lbTituloLista.setFont( new Font( "Segoe UI", Font.BOLD, 14 ) );
      lbTituloLista.setForeground( DashUI.AZUL_ESCURO );
      topo.add( lbTituloLista, BorderLayout.WEST );

      JLabel dica = new JLabel( "duplo clique abre a compra   " );
      dica.setFont( DashUI.F_SUB );
      dica.setForeground( DashUI.CINZA );
      JPanel dir = new JPanel( new BorderLayout( 8, 0 ) );
      dir.setOpaque( false );
      dir.add( dica, BorderLayout.WEST );
      dir.add( cbLista, BorderLayout.EAST );
      topo.add( dir, BorderLayout.EAST );
      p.add( topo, BorderLayout.NORTH );

      tabLista.setRowHeight( 22 );
      tabLista.setFont( new Font( "Segoe UI", Font.PLAIN, 12 ) );
      tabLista.getTableHeader().setFont( DashUI.F_TITULO );
      tabLista.setShowGrid( false );
      tabLista.setIntercellSpacing( new Dimension( 0, 1 ) );
      // Preferred widths for the seven model columns, in model order: note, date, days, supplier,
      // movement type, status, value.
      int[] larg = { 80, 95, 55, 330, 220, 140, 120 };
      for ( int i = 0; i < larg.length; i++ ) tabLista.getColumnModel().getColumn( i ).setPreferredWidth( larg[i] );
      DefaultTableCellRenderer dirR = new DefaultTableCellRenderer();
      dirR.setHorizontalAlignment( SwingConstants.RIGHT );
      // The days column uses DashUI.RenderDias with an extra 14-pixel right margin. The value
      // column is simply right-aligned.
      tabLista.getColumnModel().getColumn( 2 ).setCellRenderer( new DashUI.RenderDias() {

         private static final long serialVersionUID = 1L;

         @Override
         public Component getTableCellRendererComponent( JTable t, Object val, boolean sel, boolean foco, int row, int col ) {

            Component c = super.getTableCellRendererComponent( t, val, sel, foco, row, col );
            setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 14 ) ); // margem a direita para o numero nao colar na borda
            return c;

         }

      } );
      tabLista.getColumnModel().getColumn( 6 ).setCellRenderer( dirR );

      JScrollPane sp = new JScrollPane( tabLista );
      sp.setBorder( BorderFactory.createLineBorder( new Color( 225, 229, 238 ) ) );
      sp.setPreferredSize( new Dimension( 100, 270 ) );
      p.add( sp, BorderLayout.CENTER );
      p.setPreferredSize( new Dimension( 100, 330 ) );
      p.setMaximumSize( new Dimension( Integer.MAX_VALUE, 330 ) );
      p.setAlignmentX( Component.LEFT_ALIGNMENT );
      return p;

   }

   /**
    * Opens the purchase screen for a code, choosing the NF-e-capable screen when
    * Aplicativo.bEmitNFe is set. It does nothing when a screen registered as "Compra" is already
    * open, so that screen is not moved to the clicked purchase.
    */
   private void abrirCompra( int iCodCompra ) {

      if ( !Aplicativo.telaPrincipal.temTela( "Compra" ) ) {

         if ( Aplicativo.bEmitNFe ) {

            ECompraNFe tela = new ECompraNFe();
            Aplicativo.telaPrincipal.criatela( "Compra", tela, Aplicativo.con );
            tela.exec( iCodCompra );

         }
         else {

            ECompra tela = new ECompra();
            Aplicativo.telaPrincipal.criatela( "Compra", tela, Aplicativo.con );
            tela.exec( iCodCompra );

         }

      }

   }

   /** Tudo que o fundo le do banco, pronto para pintar. fornec : {nome, notas, valor, classe, % acumulado}. */
   private static class Dados {

      /**
       * Counts and totals for the chosen period. The *Ant fields hold the comparison period and
       * stay zero when temAnterior is false.
       */
      int notas, notasAnt, fornecedores, fornecedoresAnt;
      BigDecimal compras = BigDecimal.ZERO, comprasAnt = BigDecimal.ZERO;
      boolean temAnterior = true;
      /**
       * Only the top 8 suppliers by value are kept here. The classe counters and valClasseA still
       * cover every supplier in the period.
       */
      List<Object[]> fornec = new ArrayList<Object[]>();
      int classeA, classeB, classeC;
      BigDecimal valClasseA = BigDecimal.ZERO; // soma dos fornecedores classe A
      /**
       * grupos rows are {name, number of products, net value}. altas and quedas rows are {name,
       * price impact, % change, previous average price, current average price}.
       */
      List<Object[]> grupos = new ArrayList<Object[]>();
      List<Object[]> altas = new ArrayList<Object[]>(), quedas = new ArrayList<Object[]>();
      BigDecimal efeitoPreco = BigDecimal.ZERO;
      int produtosComparados;
      int devolNotas; BigDecimal devolValor = BigDecimal.ZERO;
      /**
       * The "mais antiga" fields start at -1, meaning no rows. A real age is zero or more, so
       * Math.max replaces the sentinel on the first row.
       */
      int digitacao, digitacaoAntigas; BigDecimal digitacaoValor = BigDecimal.ZERO; int digitacaoMaisAntiga = -1;
      /**
       * Set to false when the NF-e query throws. The card then shows "unavailable" and the list
       * combo gets no NF-e entry.
       */
      boolean nfeDisponivel = true;
      int nfeSem, nfeSemAntigas; int nfeMaisAntiga = -1; BigDecimal nfeSemValor = BigDecimal.ZERO;
      /**
       * Average days from issue to entry. It stays null when the database returns no value, which
       * happens when no purchase qualifies.
       */
      Double prazoLancamento;
      /**
       * Payables counters: vencidas are due before today, semana are due today through today+7,
       * and mes are due after that up to today+30. pagTotal counts every open item, including
       * those due later.
       */
      int pagVencidas, pagSemana, pagMes, pagTotal;
      BigDecimal valVencidas = BigDecimal.ZERO, valSemana = BigDecimal.ZERO, valMes = BigDecimal.ZERO, valTotal = BigDecimal.ZERO;
      int pagVencidaMaisAntiga = -1;
      List<Object[]> aPagar = new ArrayList<Object[]>();
      /**
       * Index 0 is the month eleven months back and index 11 is the current month. mesTicket is
       * derived afterwards as value divided by notes.
       */
      double[] mesValor = new double[ 12 ], mesNotas = new double[ 12 ], mesTicket = new double[ 12 ], mesFornec = new double[ 12 ];
      String[] mesRotulo = new String[ 12 ];
      /**
       * Index 29 is today and index 0 is 29 days ago.
       */
      double[] dia = new double[ 30 ]; String[] diaRotulo = new String[ 30 ];
      int dias; String periodo; java.time.LocalDate ini; // inicio do periodo escolhido

   }

   /**
    * Starts a background load unless one is already running. The buttons are disabled and
    * carregando is set before the worker starts, and done restores them whether the load worked or
    * failed.
    */
   private void atualizar() {

      if ( carregando ) return;
      carregando = true;
      btAtualizar.setEnabled( false );
      btImprimir.setEnabled( false );
      lbAtualizado.setText( "Carregando..." );
      // The spinner and combo are read here, on the event thread, and passed in as finals. The
      // background thread never touches Swing components.
      final int dias = (Integer) spDias.getValue();
      final int per = cbPeriodo.getSelectedIndex();
      new javax.swing.SwingWorker<Dados, Void>() {

         @Override
         protected Dados doInBackground() throws Exception {

            return carrega( Aplicativo.con, dias, per );

         }

         @Override
         protected void done() {

            try {

               // get() rethrows any failure from carrega wrapped in an ExecutionException. That is
               // why the catch block prefers the cause's message when it builds the error text.
               mostra( get() );
               lbAtualizado.setText( "Atualizado em " + new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format( new java.util.Date() ) );

            }
            catch ( Exception err ) {

               err.printStackTrace();
               lbAtualizado.setText( "Erro ao carregar: " + ( err.getCause() != null ? err.getCause().getMessage() : err.getMessage() ) );

            }
            // Reset after both success and failure, so a failed load still allows a new refresh.
            carregando = false;
            btAtualizar.setEnabled( true );
            btImprimir.setEnabled( true );

         }

      }.execute();

   }

   /**
    * Turns a SQL NULL sum or value into zero. For example, SUM over no rows arrives as null and
    * becomes BigDecimal.ZERO.
    */
   private static BigDecimal bd( BigDecimal v ) {

      return v == null ? BigDecimal.ZERO : v;

   }

   /**
    * Converts a LocalDate for binding as a JDBC date parameter.
    */
   private static java.sql.Date d( java.time.LocalDate l ) {

      return java.sql.Date.valueOf( l );

   }

   /** Soma quantidade e valor na linha {chave, qtd, valor} do mapa, criando-a se preciso. */
   private static <K> void acumula( Map<K, Object[]> m, K chave, int qtd, BigDecimal valor ) {

      // Used by three maps: suppliers (notes and value), groups (products and value) and payables
      // (titles and balance).
      Object[] o = m.get( chave );
      if ( o == null ) { o = new Object[] { chave, 0, BigDecimal.ZERO }; m.put( chave, o ); }
      o[ 1 ] = ( (Integer) o[ 1 ] ) + qtd;
      o[ 2 ] = ( (BigDecimal) o[ 2 ] ).add( valor );

   }

   /**
    * Sorts rows of shape {key, count, value} by value, largest first. The same shape comes out of
    * acumula.
    */
   private static void ordenaPorValor( List<Object[]> l ) {

      Collections.sort( l, new Comparator<Object[]>() {

         public int compare( Object[] x, Object[] y ) {

            return ( (BigDecimal) y[ 2 ] ).compareTo( (BigDecimal) x[ 2 ] );

         }

      } );

   }

   /**
    * Looks up one descriptive column by company, master branch of the named table and code. It
    * returns the trimmed text, or the semNome fallback when there is no row or the value is null
    * or blank.
    */
   private static String nome( Connection con, String sql, int emp, String tabela, Object cod, String semNome ) throws SQLException {

      PreparedStatement ps = con.prepareStatement( sql );
      try {

         ps.setInt( 1, emp ); ps.setInt( 2, ListaCampos.getMasterFilial( tabela ) ); ps.setObject( 3, cod );
         ResultSet rs = ps.executeQuery();
         String n = semNome;
         if ( rs.next() && rs.getString( 1 ) != null && rs.getString( 1 ).trim().length() > 0 ) n = rs.getString( 1 ).trim();
         rs.close(); return n;

      }
      finally { ps.close(); }

   }

   /**
    * Returns {start of chosen period, start of previous period, end of previous period}; the
    * chosen period always ends today. For example, with "last 30 days", ini is today-29, the
    * previous period ends at today-30 and starts at today-59, so both windows have 30 days.
    */
   private static java.time.LocalDate[] intervalos( int per, java.time.LocalDate hoje ) {

      java.time.LocalDate ini, ant1, ant2;
      switch ( per ) { // {inicio do periodo, inicio e fim do periodo anterior de mesmo tamanho}
         // "Today" is compared with yesterday alone.
         case 0 : ini = hoje; ant1 = hoje.minusDays( 1 ); ant2 = ant1; break;
         // The current month runs from day 1 to today. The previous window runs from day 1 of last
         // month for as many days as have passed, capped at that month's length. For example, on
         // day 31 after a 30-day month, ant2 is day 30.
         case 1 : ini = hoje.withDayOfMonth( 1 ); ant1 = ini.minusMonths( 1 ); ant2 = ant1.plusDays( Math.min( hoje.getDayOfMonth(), ant1.lengthOfMonth() ) - 1 ); break;
         case 2 : ini = hoje.minusDays( 29 ); ant2 = ini.minusDays( 1 ); ant1 = ant2.minusDays( 29 ); break;
         case 3 : ini = hoje.minusDays( 89 ); ant2 = ini.minusDays( 1 ); ant1 = ant2.minusDays( 89 ); break;
         // The current year runs from 1 January to today. The previous window starts on 1 January
         // last year and spans the same number of days. For example, 44 days after 1 January this
         // year gives 44 days after 1 January last year.
         case 4 : ini = hoje.withDayOfYear( 1 ); ant1 = ini.minusYears( 1 ); ant2 = ant1.plusDays( java.time.temporal.ChronoUnit.DAYS.between( ini, hoje ) ); break;
         // A rolling 12-month window ending today, and the 12 months just before it, ending on the
         // day before ini.
         case 5 : ini = hoje.minusMonths( 12 ).plusDays( 1 ); ant2 = ini.minusDays( 1 ); ant1 = ant2.minusMonths( 12 ).plusDays( 1 ); break;
         // "All history" uses a fixed early start and null comparison dates. carrega reads those
         // nulls as "no previous period".
         default : return new java.time.LocalDate[] { java.time.LocalDate.of( 2000, 1, 1 ), null, null }; // todo o historico: sem periodo anterior
      }
      return new java.time.LocalDate[] { ini, ant1, ant2 };

   }

   /**
    * Runs every dashboard query in sequence on the given connection and returns the filled Dados.
    * The order is: supplier totals and ABC classes, the previous-period totals, monthly and daily
    * series, entry delay, returns, groups and price changes, documents in entry, NF-e without
    * entry, and payables. It ends with a commit when auto-commit is off. Any SQLException other
    * than the NF-e one escapes to the worker.
    */
   Dados carrega( Connection con, int dias, int per ) throws SQLException {

      Dados r = new Dados();
      r.dias = dias;
      // Purchases are filtered by the CPCOMPRA master branch. Products, groups, suppliers, NF-e
      // and payables each use their own table's master branch.
      final int emp = Aplicativo.iCodEmp, fil = ListaCampos.getMasterFilial( "CPCOMPRA" );
      final java.time.LocalDate hoje = java.time.LocalDate.now();
      java.time.LocalDate[] iv = intervalos( per, hoje );
      java.time.LocalDate ini = iv[ 0 ]; r.ini = ini;
      // The period name is indexed by the same position as the combo entries.
      r.periodo = new String[] { "hoje", "mês atual", "últimos 30 dias", "últimos 90 dias", "ano atual", "últimos 12 meses", "todo o histórico" }[ per ];
      // Only the "all history" choice has no previous period. Skipping the comparison query and
      // the price analysis depends on this flag.
      r.temAnterior = iv[ 1 ] != null;
      final String compras = BASE + FECHADA + TIPO_CP;
      PreparedStatement ps;
      ResultSet rs;

      // fornecedores do periodo, com notas e valor de cada um
      Map<Integer, Object[]> mFor = new HashMap<>();
      // One row per supplier with its note count and net value. The inner select lets the
      // BASE/FECHADA/TIPO_CP fragment keep its alias C while grouping on a plain column.
      ps = con.prepareStatement( "SELECT X.CF, COUNT(*), SUM(X.V) FROM (" +
         "SELECT C.CODFOR CF, C.VLRLIQCOMPRA V " + compras + ") X GROUP BY X.CF" );
      ps.setInt( 1, emp ); ps.setInt( 2, fil ); ps.setDate( 3, d( ini ) ); ps.setDate( 4, d( hoje ) );
      rs = ps.executeQuery();
      while ( rs.next() ) {

         int q = rs.getInt( 2 ); BigDecimal v = bd( rs.getBigDecimal( 3 ) );
         acumula( mFor, rs.getInt( 1 ), q, v );
         r.notas += q; r.compras = r.compras.add( v );

      }
      rs.close(); ps.close();
      // The supplier count is the number of distinct suppliers with at least one closed purchase
      // in the period.
      r.fornecedores = mFor.size();
      List<Object[]> lf = new ArrayList<>( mFor.values() );
      ordenaPorValor( lf );
      // curva ABC pela parcela acumulada do gasto antes de cada fornecedor:
      // A = ate 80%; B = ate 95%; C = o restante.
      BigDecimal acum = BigDecimal.ZERO;
      // A class is chosen by the share of spend held by the larger suppliers before this one. With
      // totals 50, 30, 15 and 5 out of 100, the shares before are 0, 0.5, 0.8 and 0.95, which
      // gives A, A, B and C. The top supplier is therefore always A.
      for ( int i = 0; i < lf.size(); i++ ) {

         Object[] o = lf.get( i );
         BigDecimal antes = acum; acum = acum.add( (BigDecimal) o[ 2 ] );
         // A zero total gives every supplier a share of 0, so all are A and nothing is divided by
         // zero.
         double pctAntes = r.compras.signum() == 0 ? 0d : antes.doubleValue() / r.compras.doubleValue();
         String classe = pctAntes < 0.80d ? "A" : pctAntes < 0.95d ? "B" : "C";
         if ( "A".equals( classe ) ) { r.classeA++; r.valClasseA = r.valClasseA.add( (BigDecimal) o[ 2 ] ); } else if ( "B".equals( classe ) ) r.classeB++; else r.classeC++;
         // Only the first eight suppliers get a name lookup and a chart row, which keeps the extra
         // queries to at most eight.
         if ( i < 8 ) {

            String nm = nome( con, "SELECT COALESCE(RAZFOR, NOMEFOR) FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?", emp, "CPFORNECED", o[ 0 ], "(fornecedor " + o[ 0 ] + ")" );
            // The last element is the cumulative share including this supplier, as a fraction.
            // mostra shows it through pct(x, 1).
            r.fornec.add( new Object[] { nm, o[ 1 ], o[ 2 ], classe, r.compras.signum() == 0 ? 0d : acum.doubleValue() / r.compras.doubleValue() } );

         }

      }

      // periodo anterior de mesmo tamanho, para as setas
      if ( r.temAnterior ) {

         // Totals for the previous window, bound to iv[1] and iv[2]. COUNT(DISTINCT) gives the
         // supplier count used for the trend arrow.
         ps = con.prepareStatement( "SELECT COUNT(*), SUM(X.V), COUNT(DISTINCT X.CF) FROM (" +
            "SELECT C.CODFOR CF, C.VLRLIQCOMPRA V " + compras + ") X" );
         ps.setInt( 1, emp ); ps.setInt( 2, fil ); ps.setDate( 3, d( iv[ 1 ] ) ); ps.setDate( 4, d( iv[ 2 ] ) );
         rs = ps.executeQuery();
         // An aggregate without GROUP BY always returns one row. Only SUM can be null here, and bd
         // covers it.
         if ( rs.next() ) { r.notasAnt = rs.getInt( 1 ); r.comprasAnt = bd( rs.getBigDecimal( 2 ) );
            r.fornecedoresAnt = rs.getInt( 3 ); }
         rs.close(); ps.close();

      }

      // ultimos 12 meses, do primeiro dia do mes de 11 meses atras ate hoje
      java.time.LocalDate iniMes12 = hoje.withDayOfMonth( 1 ).minusMonths( 11 );
      // Groups purchases by year and month from the first day of the month 11 months back until
      // today. Months with no purchases get no row and keep zero in the arrays.
      ps = con.prepareStatement( "SELECT X.A, X.M, COUNT(*), SUM(X.V), COUNT(DISTINCT X.CF) FROM (" +
         "SELECT EXTRACT(YEAR FROM C.DTEMITCOMPRA) A, EXTRACT(MONTH FROM C.DTEMITCOMPRA) M, C.CODFOR CF, C.VLRLIQCOMPRA V " +
         compras + ") X GROUP BY X.A, X.M" );
      ps.setInt( 1, emp ); ps.setInt( 2, fil ); ps.setDate( 3, d( iniMes12 ) ); ps.setDate( 4, d( hoje ) );
      rs = ps.executeQuery();
      while ( rs.next() ) {

         // Maps each year/month to an array slot. For example, the current month is 11 months
         // after iniMes12 and lands in index 11. The range check guards any row outside the
         // window.
         long idx = java.time.temporal.ChronoUnit.MONTHS.between( iniMes12, java.time.LocalDate.of( rs.getInt( 1 ), rs.getInt( 2 ), 1 ) );
         if ( idx >= 0 && idx < 12 ) { r.mesNotas[ (int)idx ] = rs.getInt( 3 ); r.mesValor[ (int)idx ] = bd( rs.getBigDecimal( 4 ) ).doubleValue(); r.mesFornec[ (int)idx ] = rs.getInt( 5 ); }

      }
      rs.close(); ps.close();
      String[] nomesMes = { "jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez" };
      for ( int i = 0; i < 12; i++ ) {

         java.time.LocalDate m = iniMes12.plusMonths( i );
         r.mesRotulo[ i ] = nomesMes[ m.getMonthValue() - 1 ];
         // The ticket is value per note for each month, and 0 when a month has no notes.
         r.mesTicket[ i ] = r.mesNotas[ i ] > 0 ? r.mesValor[ i ] / r.mesNotas[ i ] : 0d;

      }

      // dia a dia, sempre os ultimos 30 dias, qualquer que seja o periodo escolhido
      SimpleDateFormat dm = new SimpleDateFormat( "dd/MM" );
      // The labels run from 29 days ago (index 0) to today (index 29), matching the slot
      // calculation below.
      for ( int i = 0; i < 30; i++ ) r.diaRotulo[ i ] = dm.format( d( hoje.minusDays( 29 - i ) ) );
      // This is the daily query. It is the same filter as compras, but grouped by emission date.
      ps = con.prepareStatement( "SELECT C.DTEMITCOMPRA, SUM(C.VLRLIQCOMPRA) " + BASE + FECHADA + TIPO_CP + " GROUP BY C.DTEMITCOMPRA" );
      ps.setInt( 1, emp ); ps.setInt( 2, fil ); ps.setDate( 3, d( hoje.minusDays( 29 ) ) ); ps.setDate( 4, d( hoje ) );
      rs = ps.executeQuery();
      while ( rs.next() ) {

         // A row from today has atras 0 and goes to index 29. A row from 29 days ago goes to index
         // 0.
         long atras = java.time.temporal.ChronoUnit.DAYS.between( rs.getDate( 1 ).toLocalDate(), hoje );
         if ( atras >= 0 && atras < 30 ) r.dia[ (int) ( 29 - atras ) ] = bd( rs.getBigDecimal( 2 ) ).doubleValue();

      }
      rs.close(); ps.close();

      // tempo medio entre emissao da nota e sua entrada no sistema, ignorando diferencas acima de 120 dias
      ps = con.prepareStatement( "SELECT AVG(CAST(C.DTENTCOMPRA - C.DTEMITCOMPRA AS DOUBLE PRECISION)) " + compras +
         " AND C.DTENTCOMPRA IS NOT NULL AND C.DTENTCOMPRA>=C.DTEMITCOMPRA AND C.DTENTCOMPRA-C.DTEMITCOMPRA<=120" );
      // The average covers only purchases whose entry date is on or after issue and at most 120
      // days later, so stray dates do not skew it.
      ps.setInt( 1, emp ); ps.setInt( 2, fil ); ps.setDate( 3, d( ini ) ); ps.setDate( 4, d( hoje ) );
      rs = ps.executeQuery();
      // getDouble returns 0 for NULL, so wasNull is what separates "no qualifying purchases"
      // (null, shown as "-") from a real average of zero days.
      if ( rs.next() ) { double v = rs.getDouble( 1 ); r.prazoLancamento = rs.wasNull() ? null : v; }
      rs.close(); ps.close();

      // devolucoes do periodo, pela data de emissao
      ps = con.prepareStatement("SELECT COUNT(*), SUM(C.VLRLIQCOMPRA) " + BASE + FECHADA + TIPO_DV);

      // Returns are bound to the chosen period, from ini to today, by emission date.
      ps.setInt( 1, emp ); ps.setInt( 2, fil ); ps.setDate( 3, d( ini ) ); ps.setDate( 4, d( hoje ) );
      rs = ps.executeQuery();
      if ( rs.next() ) { r.devolNotas = rs.getInt( 1 ); r.devolValor = bd( rs.getBigDecimal( 2 ) ); }
      rs.close(); ps.close();

      // ---- grupos e precos, por item ----
      Map<Integer, BigDecimal[]> atual = itensPorProduto( con, emp, fil, ini, hoje );
      // grupo de cada produto, numa consulta so
      Map<Integer, String> grupoDoProduto = new HashMap<>();
      // Loads the group of every product in one query rather than looking up each purchased
      // product. A null group becomes the empty string.
      ps = con.prepareStatement( "SELECT CODPROD, CODGRUP FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=?" );
      ps.setInt( 1, emp ); ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
      rs = ps.executeQuery();
      while ( rs.next() ) grupoDoProduto.put( rs.getInt( 1 ), rs.getString( 2 ) == null ? "" : rs.getString( 2 ).trim() );
      rs.close(); ps.close();

      // Each purchased product adds 1 to its group's count and its net item value to the group's
      // total. The count is therefore distinct products, not notes or units.
      Map<String, Object[]> mGrp = new HashMap<>();
      for ( Map.Entry<Integer, BigDecimal[]> e : atual.entrySet() ) {

         String g = grupoDoProduto.get( e.getKey() );
         acumula( mGrp, g == null ? "" : g, 1, e.getValue()[ 2 ] );

      }
      List<Object[]> lg = new ArrayList<>( mGrp.values() );
      ordenaPorValor( lg );
      // The top six groups by value are kept. The empty key is labelled "product without group"
      // instead of being looked up.
      for ( int i = 0; i < lg.size() && i < 6; i++ ) {

         String cod = (String) lg.get( i )[ 0 ];
         String nm = cod.length() == 0 ? "(produto sem grupo)" : nome( con, "SELECT DESCGRUP FROM EQGRUPO WHERE CODEMP=? AND CODFILIAL=? AND CODGRUP=?", emp, "EQGRUPO", cod, "(grupo " + cod + ")" );
         r.grupos.add( new Object[] { nm, lg.get( i )[ 1 ], lg.get( i )[ 2 ] } );

      }

      // preco medio ponderado por quantidade em cada periodo.
      // Razao fora do limite indica unidade diferente e o produto e ignorado.
      if ( r.temAnterior ) {

         // Item totals for the previous window, compared product by product with the current ones.
         Map<Integer, BigDecimal[]> anterior = itensPorProduto( con, emp, fil, iv[ 1 ], iv[ 2 ] );
         List<Object[]> alt = new ArrayList<>();
         for ( Map.Entry<Integer, BigDecimal[]> e : atual.entrySet() ) {

            BigDecimal[] atualItem = e.getValue(), antItem = anterior.get( e.getKey() );
            // A product is compared only when both periods have a positive quantity.
            if ( antItem == null || atualItem[ 0 ].signum() <= 0 || antItem[ 0 ].signum() <= 0 ) continue; // item novo nao tem preco para comparar
            if ( antItem[ 1 ].signum() <= 0 || atualItem[ 1 ].signum() <= 0 ) continue; // sem valor nao ha preco para comparar
            // Average unit price is product value minus discount, divided by quantity. For
            // example, 1200 over 100 units gives 12 now, and 1000 over 100 gave 10 before, so the
            // ratio is 1.2.
            double pAtual = atualItem[ 1 ].doubleValue() / atualItem[ 0 ].doubleValue();
            double pAnt = antItem[ 1 ].doubleValue() / antItem[ 0 ].doubleValue();
            double razao = pAtual / pAnt;
            // Ratios above 5 or below 0.2 (changes over +400% or under -80%) are skipped, in line
            // with LIMITE_VARIACAO_PRECO.
            if ( razao > LIMITE_VARIACAO_PRECO || razao < 1d / LIMITE_VARIACAO_PRECO ) continue;
            // impacto em R$ : quanto a mais (ou de menos) este item pesou no periodo
            BigDecimal impacto = new BigDecimal( ( pAtual - pAnt ) * atualItem[ 0 ].doubleValue() ).setScale( 2, RoundingMode.HALF_UP );
            // The impact is the price difference times the current quantity, rounded to cents. In
            // the example, (12 - 10) × 100 gives 200.00, and the stored percentage is 20.
            r.efeitoPreco = r.efeitoPreco.add( impacto );
            r.produtosComparados++;
            alt.add( new Object[] { e.getKey(), impacto, Double.valueOf( ( razao - 1d ) * 100d ), Double.valueOf( pAnt ), Double.valueOf( pAtual ) } );

         }
         // Sorts by impact, largest increase first, so the biggest savings sit at the end of the
         // list.
         Collections.sort( alt, new Comparator<Object[]>() { public int compare( Object[] x, Object[] y ) { return ( ( BigDecimal ) y[ 1 ] ).compareTo( (BigDecimal) x[ 1 ] ); } } );
         // Takes from the top only while the impact is positive. It can add fewer than four when
         // fewer products rose in price.
         for ( int i = 0; i < alt.size() && i < 4; i++ ) if ( ((BigDecimal) alt.get( i )[ 1 ]).signum() > 0 ) r.altas.add( comNomeProduto( con, emp, alt.get( i ) ) );
         // Walks from the end, where the most negative impacts are, and keeps up to four negative
         // entries.
         for ( int i = alt.size() - 1; i >= 0 && r.quedas.size() < 4; i-- ) if ( ((BigDecimal) alt.get( i )[ 1 ]).signum() < 0 ) r.quedas.add( comNomeProduto( con, emp, alt.get( i ) ) );

      }

      // ---- pendencias ----
      // compras em digitacao (P1) do ultimo ano
      ps = con.prepareStatement( "SELECT C.DTEMITCOMPRA, C.VLRLIQCOMPRA FROM CPCOMPRA C WHERE C.CODEMP=? AND C.CODFILIAL=? " +
         "AND C.STATUSCOMPRA='P1' AND C.DTEMITCOMPRA BETWEEN ? AND ?" );
      // Purchases still being entered (status P1) are counted over the last 365 days, whatever
      // period is chosen.
      ps.setInt( 1, emp ); ps.setInt( 2, fil ); ps.setDate( 3, d( hoje.minusDays( 365 ) ) ); ps.setDate( 4, d( hoje ) );
      rs = ps.executeQuery();
      while ( rs.next() ) {

         // The age is whole days from emission to today.
         int idade = (int) java.time.temporal.ChronoUnit.DAYS.between( rs.getDate( 1 ).toLocalDate(), hoje );
         r.digitacao++; r.digitacaoValor = r.digitacaoValor.add( bd( rs.getBigDecimal( 2 ) ) );
         r.digitacaoMaisAntiga = Math.max( r.digitacaoMaisAntiga, idade );
         // "Old" is strictly greater than the spinner value. With 7, an item exactly 7 days old is
         // not counted and one 8 days old is.
         if ( idade > dias ) r.digitacaoAntigas++;

      }
      rs.close(); ps.close();

      // NF-e baixada da SEFAZ e ainda sem compra vinculada. Se a consulta falhar, o indicador fica indisponivel.
      try {

         // Downloaded NF-e not yet linked to a purchase. Situation and import flag default to '1'
         // and 'N' when null, so rows without those values are counted.
         ps = con.prepareStatement( "SELECT D.DTEEMIS, D.VLRTOTAL FROM CPNFEDEST D WHERE D.CODEMP=? AND D.CODFILIAL=? AND D.CODCOMPRA IS NULL " +
            "AND COALESCE(D.SITUACAO,'1')='1' AND COALESCE(D.IMPORT,'N')<>'S'" );
         ps.setInt( 1, emp ); ps.setInt( 2, ListaCampos.getMasterFilial( "CPNFEDEST" ) );
         rs = ps.executeQuery();
         while ( rs.next() ) {

            // An NF-e with no emission date counts with age 0, so it never counts as old.
            int idade = rs.getDate( 1 ) == null ? 0 : (int) java.time.temporal.ChronoUnit.DAYS.between( rs.getDate( 1 ).toLocalDate(), hoje );
            r.nfeSem++; r.nfeSemValor = r.nfeSemValor.add( bd( rs.getBigDecimal( 2 ) ) );
            r.nfeMaisAntiga = Math.max( r.nfeMaisAntiga, idade );
            if ( idade > dias ) r.nfeSemAntigas++;

         }
         rs.close(); ps.close();

      }
      catch ( SQLException err ) {

         // On failure the card is marked unavailable. When auto-commit is off, the open
         // transaction is rolled back before the payables query runs.
         r.nfeDisponivel = false; if ( !con.getAutoCommit() ) con.rollback();

      }

      // contas a pagar em aberto, por fornecedor
      Map<Integer, Object[]> mPag = new HashMap<>();
      // Open payable items (status P1 or PL with a positive amount to pay), joined to their header
      // for the supplier code. This query is not limited by the chosen period.
      ps = con.prepareStatement( "SELECT P.CODFOR, I.DTVENCITPAG, I.VLRAPAGITPAG " +
         "FROM FNITPAGAR I, FNPAGAR P " +
         "WHERE P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND P.CODPAG=I.CODPAG " +
         "AND I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG IN ('P1','PL') AND I.VLRAPAGITPAG>0" );
      // Payables use the FNPAGAR master branch for the items table as well.
      ps.setInt( 1, emp ); ps.setInt( 2, ListaCampos.getMasterFilial( "FNPAGAR" ) );
      rs = ps.executeQuery();
      while ( rs.next() ) {

         BigDecimal v = bd( rs.getBigDecimal( 3 ) );
         // A missing due date is treated as today, so the item goes into the seven-day bucket and
         // not into overdue.
         java.time.LocalDate venc = rs.getDate( 2 ) == null ? hoje : rs.getDate( 2 ).toLocalDate();
         r.pagTotal++; r.valTotal = r.valTotal.add( v );
         // The buckets do not overlap: before today is overdue, today through today+7 is "semana",
         // and today+8 through today+30 is "mes". Items due later add only to the totals.
         if ( venc.isBefore( hoje ) ) { r.pagVencidas++; r.valVencidas = r.valVencidas.add( v ); r.pagVencidaMaisAntiga = Math.max( r.pagVencidaMaisAntiga, (int) java.time.temporal.ChronoUnit.DAYS.between( venc, hoje ) ); }
         else if ( !venc.isAfter( hoje.plusDays( 7 ) ) ) { r.pagSemana++; r.valSemana = r.valSemana.add( v ); }
         else if ( !venc.isAfter( hoje.plusDays( 30 ) ) ) { r.pagMes++; r.valMes = r.valMes.add( v ); }
         // Every open item is grouped by supplier for the "largest balances" chart, overdue or
         // not.
         acumula( mPag, rs.getInt( 1 ), 1, v );

      }
      rs.close(); ps.close();
      List<Object[]> lp = new ArrayList<>( mPag.values() );
      ordenaPorValor( lp );
      // The top four suppliers by open balance are named, using the same fallback pattern as the
      // supplier chart.
      for ( int i = 0; i < lp.size() && i < 4; i++ ) {

         String nm = nome( con, "SELECT COALESCE(RAZFOR, NOMEFOR) FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?", emp, "CPFORNECED", lp.get( i )[ 0 ], "(fornecedor " + lp.get( i )[ 0 ] + ")" );
         r.aPagar.add( new Object[] { nm, lp.get( i )[ 1 ], lp.get( i )[ 2 ] } );

      }

      // Ends the read transaction when the connection is not in auto-commit mode.
      if ( !con.getAutoCommit() ) con.commit();
      return r;

   }

   /** Itens de compras de um periodo, somados por produto: {quantidade, valor dos produtos menos desconto, valor liquido}.
    *  Busca primeiro os CODCOMPRA do periodo e depois os itens, em lotes. */
   private static Map<Integer, BigDecimal[]> itensPorProduto( Connection con, int emp, int fil, java.time.LocalDate ini, java.time.LocalDate fim ) throws SQLException {

      // First phase: the codes of the closed purchases in the window, using the same filter as the
      // dashboard totals.
      List<Integer> cods = new ArrayList<>();
      PreparedStatement ps = con.prepareStatement( "SELECT C.CODCOMPRA " + BASE + FECHADA + TIPO_CP );
      try {

         ps.setInt( 1, emp ); ps.setInt( 2, fil ); ps.setDate( 3, d( ini ) ); ps.setDate( 4, d( fim ) );
         ResultSet rs = ps.executeQuery();
         while ( rs.next() ) cods.add( rs.getInt( 1 ) );
         rs.close();

      }
      finally { ps.close(); }

      Map<Integer, BigDecimal[]> m = new HashMap<>();
      // Splits the codes into IN lists of at most 250 placeholders. For example, 600 codes run as
      // 250, 250 and 100.
      final int LOTE = 250; // codigos de compra por consulta IN
      for ( int i = 0; i < cods.size(); i += LOTE ) {

         // A view over cods, used only for binding within this pass.
         List<Integer> parte = cods.subList( i, Math.min( cods.size(), i + LOTE ) );
         StringBuilder in = new StringBuilder();
         // Builds "?,?,...". With no codes the loop never runs and the method returns an empty
         // map.
         for ( int k = 0; k < parte.size(); k++ ) in.append( k == 0 ? "?" : ",?" );
         ps = con.prepareStatement( "SELECT I.CODPROD, I.QTDITCOMPRA, " +
            "COALESCE(I.VLRPRODITCOMPRA,0) - COALESCE(I.VLRDESCITCOMPRA,0), COALESCE(I.VLRLIQITCOMPRA,0) " +
            "FROM CPITCOMPRA I WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.CODCOMPRA IN (" + in + ") AND I.QTDITCOMPRA>0" );
         try {

            ps.setInt( 1, emp ); ps.setInt( 2, fil );
            // Codes are bound from position 3, after company and branch.
            for ( int k = 0; k < parte.size(); k++ ) ps.setInt( 3 + k, parte.get( k ) );
            ResultSet rs = ps.executeQuery();
            while ( rs.next() ) {

               // Each product's array holds quantity, product value minus discount, and net item
               // value, summed over every item row from the batches.
               Integer cp = rs.getInt( 1 ); BigDecimal[] t = m.get( cp );
               if ( t == null ) { t = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO }; m.put( cp, t ); }
               t[ 0 ] = t[ 0 ].add( bd( rs.getBigDecimal( 2 ) ) );
               t[ 1 ] = t[ 1 ].add( bd( rs.getBigDecimal( 3 ) ) );
               t[ 2 ] = t[ 2 ].add( bd( rs.getBigDecimal( 4 ) ) );

            }
            rs.close();

         }
         finally { ps.close(); }

      }
      // Keyed by product code. Products whose items all have zero or negative quantity are absent,
      // because the query keeps only positive quantities.
      return m;

   }

   /** Troca o codigo do produto pelo nome, no formato que o pintor de barras espera. */
   private static Object[] comNomeProduto( Connection con, int emp, Object[] alt ) throws SQLException {

      // Keeps impact, percentage and both prices in place and swaps only the product code for its
      // description.
      String nm = nome( con, "SELECT DESCPROD FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=?", emp, "EQPRODUTO", alt[ 0 ], "(produto " + alt[ 0 ] + ")" );
      return new Object[] { nm, alt[ 1 ], alt[ 2 ], alt[ 3 ], alt[ 4 ] };

   }

   private static String pct( double parte, double total ) {

      // Formats a share with one decimal and a comma separator. For example, pct(1, 3) gives
      // "33,3%". A zero total gives "0%".
      return total == 0 ? "0%" : new BigDecimal( parte * 100d / total ).setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + "%";

   }

   private static String variacao( double atual, double ant, String cmp ) {

      // With a zero previous value there is no percentage. A nonzero current value is labelled
      // new, and both zero show only the comparison text.
      if ( ant == 0 ) return atual == 0 ? cmp : "novo, " + cmp;
      // Dividing by the absolute previous value keeps the sign meaningful. For example, 120
      // against 100 gives +20, shown as an up arrow and "20,0%".
      double v = ( atual - ant ) / Math.abs( ant ) * 100d;
      return ( v > 0 ? SETA_ALTA + " " : v < 0 ? SETA_QUEDA + " " : "= " ) + new BigDecimal( Math.abs( v ) ).setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + "% " + cmp;

   }

   /** Variacao de compras nao e boa nem ruim : azul quando mudou, cinza quando ficou igual. */
   private static Color corNeutra( double atual, double ant ) {

      // Grey only when the two values are exactly equal.
      return atual == ant ? DashUI.CINZA : DashUI.AZUL;

   }

   private static BigDecimal media( BigDecimal valor, int qtd ) {

      // Average with two decimals. Zero notes give zero instead of a division error.
      return qtd > 0 ? valor.divide( new BigDecimal( qtd ), 2, RoundingMode.HALF_UP ) : BigDecimal.ZERO;

   }

   private static String notas( int n ) {

      // Uses the singular only for exactly 1.
      return DashUI.INTEIRO.format( n ) + ( n == 1 ? " nota" : " notas" );

   }

   /** Compacto para numero grande caber no card. R$ 812.140,23 -> R$ 812,1 mil */
   private static String moedaCurta( double v ) {

      // The magnitude picks the unit and the sign is prefixed separately. For example, -2,500,000
      // becomes "-R$ 2,50 mi".
      double absV = Math.abs( v );
      String sinal = v < 0 ? "-" : "";
      // Millions get two decimals and values from ten thousand up get one decimal in thousands.
      // Below ten thousand the full currency format is used.
      if ( absV >= 1000000d ) return sinal + "R$ " + new BigDecimal( absV / 1000000d ).setScale( 2, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + " mi";
      if ( absV >= 10000d ) return sinal + "R$ " + new BigDecimal( absV / 1000d ).setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + " mil";
      return DashUI.MOEDA.format( v );

   }

   private void mostra( Dados r ) {

      // iniAtual must be set before atualizarLista at the end, because the period-based lists read
      // it.
      diasAtual = r.dias;
      iniAtual = r.ini;
      String cmp = "vs per\u00edodo anterior";
      
      // Average note value in both periods, which feeds the ticket card and its arrow.
      BigDecimal tk = media( r.compras, r.notas ), tkAnt = media( r.comprasAnt, r.notasAnt );
      kCompras.setTitulo( "Compras no per\u00edodo" );
      // Without a previous period the caption shows the full value, since no comparison exists.
      // With one, it shows the percentage change in a neutral colour.
      kCompras.set( moedaCurta( r.compras.doubleValue() ), r.temAnterior ? variacao( r.compras.doubleValue(), r.comprasAnt.doubleValue(), cmp ) : DashUI.MOEDA.format( r.compras ), r.temAnterior ? corNeutra( r.compras.doubleValue(), r.comprasAnt.doubleValue() ) : DashUI.CINZA );
      kCompras.setSerie( r.mesValor, DashUI.AZUL );
      kNotas.setTitulo( "Notas de entrada" );
      kNotas.set( DashUI.INTEIRO.format( r.notas ), r.temAnterior ? variacao( r.notas, r.notasAnt, cmp ) : r.periodo, r.temAnterior ? corNeutra( r.notas, r.notasAnt ) : DashUI.CINZA );
      kNotas.setSerie( r.mesNotas, DashUI.ROXO );
      // The ticket trend compares the rounded averages, not raw totals.
      kTicket.set( DashUI.MOEDA.format( tk ), r.temAnterior ? variacao( tk.doubleValue(), tkAnt.doubleValue(), cmp ) : "por nota fechada", r.temAnterior ? corNeutra( tk.doubleValue(), tkAnt.doubleValue() ) : DashUI.CINZA );
      kTicket.setSerie( r.mesTicket, DashUI.VERDE );
      // fornecedores com compra no periodo
      kFornec.set( DashUI.INTEIRO.format( r.fornecedores ), r.temAnterior ? variacao( r.fornecedores, r.fornecedoresAnt, cmp ) : "com compras no per\u00edodo", r.temAnterior ? corNeutra( r.fornecedores, r.fornecedoresAnt ) : DashUI.CINZA );
      kFornec.setSerie( r.mesFornec, DashUI.AZUL );
      // efeito dos precos em R$ : aumento pesa contra, queda e economia
      if ( !r.temAnterior ) kPreco.set("-", "sem per\u00edodo anterior para comparar", DashUI.CINZA );
      else { double e = r.efeitoPreco.doubleValue();
             // A positive total impact means higher prices cost money, so it is shown in red.
             // Savings are shown in green.
             kPreco.setAcento( e > 0 ? DashUI.VERMELHO : e < 0 ? DashUI.VERDE : DashUI.CINZA );
             kPreco.set( moedaCurta( e ), e > 0 ? "a mais pelo aumento de pre\u00e7os" : e < 0 ? "economia pela queda de pre\u00e7os" : "pre\u00e7os est\u00e1veis", e > 0 ? DashUI.VERMELHO : e < 0 ? DashUI.VERDE : DashUI.CINZA ); }
      // Any overdue title makes the card red and names the age in days of the oldest one.
      kVencidas.setAcento( r.pagVencidas == 0 ? DashUI.VERDE : DashUI.VERMELHO );
      kVencidas.set( moedaCurta( r.valVencidas.doubleValue() ),
         r.pagVencidas == 0 ? "nenhum t\u00edtulo vencido" : DashUI.INTEIRO.format( r.pagVencidas ) + " t\u00edtulos (h\u00e1 at\u00e9 " + r.pagVencidaMaisAntiga + " dias)",
         r.pagVencidas == 0 ? DashUI.VERDE : DashUI.VERMELHO );

      // fornec is empty exactly when the period has no purchases. Otherwise its first row is the
      // largest supplier.
      if ( !r.fornec.isEmpty() ) {

         Object[] f1 = r.fornec.get( 0 );
         kTop1.set( pct( ((BigDecimal)f1[2]).doubleValue(), r.compras.doubleValue() ), String.valueOf( f1[ 0 ] ), DashUI.CINZA );
         // Adds the five largest suppliers' values, or fewer when there are fewer. The share
         // divides by the full period total.
         double top5 = 0; for ( int i = 0; i < Math.min( 5, r.fornec.size() ); i++ ) top5 += ((BigDecimal)r.fornec.get( i )[2]).doubleValue();
         double share = r.compras.signum() == 0 ? 0d : top5 / r.compras.doubleValue();
         // com poucos fornecedores a concentracao e natural e nao gera alerta
         boolean poucos = r.fornecedores < 8;
         // With 8 or more suppliers, a top-five share above 80% is red and above 60% is orange.
         Color cc = poucos ? DashUI.CINZA : ( share > 0.80d ? DashUI.VERMELHO : share > 0.60d ? DashUI.LARANJA : DashUI.CINZA );
         // The accent falls back to purple when the caption colour is grey.
         kTop5.setAcento( cc == DashUI.CINZA ? DashUI.ROXO : cc );
         kTop5.set( pct( top5, r.compras.doubleValue() ), poucos ? "poucos fornecedores no per\u00edodo" : ( share > 0.80d ? "depend\u00eancia alta de poucos fornecedores" : share > 0.60d ? "aten\u00e7\u00e3o: compra concentrada" : "compra bem distribu\u00edda" ), cc );

      }
      else { kTop1.set( "-", "sem compras no per\u00edodo", DashUI.CINZA ); kTop5.set( "-", " ", DashUI.CINZA ); }
      // The percentage of suppliers that are class A, such as 3 of 20 giving "15,0%".
      kClasseA.set( DashUI.INTEIRO.format( r.classeA ), r.fornecedores == 0 ? " " : "de " + DashUI.INTEIRO.format( r.fornecedores ) + " fornecedores (" + pct( r.classeA, r.fornecedores ) + ") somam 80% do gasto", DashUI.CINZA );
      // Shares of returns are taken against purchases in the same period.
      kDevol.set( moedaCurta( r.devolValor.doubleValue() ),
         r.devolNotas == 0 ? "nenhuma devolu\u00e7\u00e3o" : notas( r.devolNotas ) + "  |  " + pct( r.devolValor.doubleValue(), r.compras.doubleValue() ) + " das compras",
         r.devolNotas == 0 ? DashUI.VERDE : DashUI.CINZA );

      List<DashUI.Barras.Item> itens = new ArrayList<>();
      for ( Object[] o : r.fornec ) {

         String classe = (String) o[ 3 ];
         Color cor = "A".equals( classe ) ? COR_A : "B".equals( classe ) ? COR_B : COR_C;
         // The bar length uses the integer part of the value, while the text shows the exact
         // amount, its share of the period and the cumulative share.
         itens.add( new DashUI.Barras.Item( classe + "  " + o[ 0 ], ((BigDecimal)o[2]).intValue(),
            DashUI.MOEDA.format( o[ 2 ] ) + "  |  " + pct( ((BigDecimal)o[2]).doubleValue(), r.compras.doubleValue() ) + "  |  acum. " + pct( ((Double)o[4]).doubleValue(), 1d ), cor ) );

      }
      // The caption repeats the class counts for every supplier, not just the eight listed.
      bFornec.set( itens, "Per\u00edodo: " + r.periodo + "  |  A at\u00e9 80% do gasto, B at\u00e9 95%, C o restante (A: " + r.classeA + ", B: " + r.classeB + ", C: " + r.classeC + ")" );

      // Group bars cycle through six colours in order. The payables bars start one position later
      // (n = 1).
      Color[] paleta = { DashUI.AZUL, DashUI.ROXO, DashUI.VERDE, DashUI.LARANJA, new Color( 13, 148, 136 ), DashUI.CINZA };
      itens = new ArrayList<>();
      int n = 0;
      // The group share divides item values by the note totals, so the two bases can differ.
      for ( Object[] o : r.grupos ) itens.add( new DashUI.Barras.Item( (String) o[ 0 ], ((BigDecimal)o[2]).intValue(), DashUI.MOEDA.format( o[ 2 ] ) + "  |  " + pct( ((BigDecimal)o[2]).doubleValue(), r.compras.doubleValue() ), paleta[ n++ % paleta.length ] ) );
      bGrupo.set( itens, "Per\u00edodo: " + r.periodo + " (valor dos itens)" );

      itens = new ArrayList<>();
      // Price-rise bars are always red and are sized by the positive impact in currency.
      for ( Object[] o : r.altas ) itens.add( new DashUI.Barras.Item( (String) o[ 0 ], ((BigDecimal)o[1]).intValue(), "+" + DashUI.MOEDA.format( o[ 1 ] ) + "  |  " + new BigDecimal( ((Double)o[2]).doubleValue() ).setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + "%", DashUI.VERMELHO ) );
      bAlta.set( itens, r.temAnterior ? "Pre\u00e7o m\u00e9dio pago vs per\u00edodo anterior (" + r.produtosComparados + " produtos comparados)" : "Escolha um per\u00edodo para comparar" );
      itens = new ArrayList<>();
      // Savings are stored as negative impacts, so the absolute value sizes the bar and labels it.
      // The percentage keeps its minus sign.
      for ( Object[] o : r.quedas ) itens.add( new DashUI.Barras.Item( (String) o[ 0 ], ((BigDecimal)o[1]).abs().intValue(), DashUI.MOEDA.format( ((BigDecimal)o[1]).abs() ) + "  |  " + new BigDecimal( ((Double)o[2]).doubleValue() ).setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + "%", DashUI.VERDE ) );
      // The 400% in the caption is the +400% change that matches LIMITE_VARIACAO_PRECO = 5.
      bQueda.set( itens, r.temAnterior ? "Varia\u00e7\u00f5es acima de 400% s\u00e3o tratadas como unidade diferente e ignoradas" : "Escolha um per\u00edodo para comparar" );

      // o que vence hoje entra na semana
      kP1.set( moedaCurta( r.valSemana.doubleValue() ), DashUI.INTEIRO.format( r.pagSemana ) + " t\u00edtulos", r.pagSemana == 0 ? DashUI.VERDE : DashUI.LARANJA );
      // The 8-to-30-day bucket is always grey. The week bucket turns orange when it holds any
      // title.
      kP2.set( moedaCurta( r.valMes.doubleValue() ), DashUI.INTEIRO.format( r.pagMes ) + " t\u00edtulos", DashUI.CINZA );
      kP3.set( moedaCurta( r.valTotal.doubleValue() ), DashUI.INTEIRO.format( r.pagTotal ) + " t\u00edtulos em aberto, " + moedaCurta( r.valVencidas.doubleValue() ) + " vencidos", DashUI.CINZA );
      itens = new ArrayList<>();
      // Offsets the palette so the first payables bar takes the second colour.
      n = 1;
      for ( Object[] o : r.aPagar ) itens.add( new DashUI.Barras.Item( (String) o[ 0 ], ((BigDecimal)o[2]).intValue(), DashUI.MOEDA.format( o[ 2 ] ), paleta[ n++ % paleta.length ] ) );
      bAPagar.set( itens, "Saldo em aberto" );

      // Yellow accent and orange caption appear only when some item in entry is older than the
      // spinner limit.
      kPendDig.setAcento( r.digitacaoAntigas == 0 ? DashUI.VERDE : DashUI.AMARELO );
      kPendDig.set( DashUI.INTEIRO.format( r.digitacao ),
         r.digitacao == 0 ? "nenhuma compra em digita\u00e7\u00e3o" : DashUI.MOEDA.format( r.digitacaoValor ) + "  |  " + r.digitacaoAntigas + " h\u00e1 mais de " + r.dias + " dias (a mais antiga: " + r.digitacaoMaisAntiga + " dias)",
         r.digitacaoAntigas == 0 ? DashUI.VERDE : DashUI.LARANJA );
      // With the query unavailable, the card shows "-". The list combo also omits the NF-e entry
      // below.
      if ( !r.nfeDisponivel ) kNfeSem.set( "-", "consulta de NF-e da SEFAZ indispon\u00edvel neste banco", DashUI.CINZA );
      else {

         kNfeSem.setAcento( r.nfeSemAntigas == 0 ? DashUI.VERDE : DashUI.VERMELHO );
         kNfeSem.set( DashUI.INTEIRO.format( r.nfeSem ),
            r.nfeSem == 0 ? "todas as notas baixadas j\u00e1 t\u00eam entrada" : DashUI.MOEDA.format( r.nfeSemValor ) + "  |  " + r.nfeSemAntigas + " h\u00e1 mais de " + r.dias + " dias (a mais antiga: " + r.nfeMaisAntiga + " dias)",
            r.nfeSemAntigas == 0 ? DashUI.CINZA : DashUI.VERMELHO );

      }
      // A null average means no purchase qualified, so a dash is shown instead of "0,0 dias".
      if ( r.prazoLancamento == null ) kAtraso.set( "-", "emiss\u00e3o da nota at\u00e9 a entrada no sistema", DashUI.CINZA );
      else {

         double dd = r.prazoLancamento;
         // An average above 15 days is flagged in orange.
         kAtraso.setAcento( dd > 15 ? DashUI.LARANJA : DashUI.VERDE );
         kAtraso.set( new BigDecimal( dd ).setScale( 1, RoundingMode.HALF_UP ).toString().replace( '.', ',' ) + " dias", "m\u00e9dia entre a emiss\u00e3o da nota e a entrada no sistema", dd > 15 ? DashUI.LARANJA : DashUI.CINZA );

      }

      // Each series array and its label array have the same length, 12 or 30.
      cMes.set( r.mesValor, r.mesRotulo );
      cDia.set( r.dia, r.diaRotulo );

      // Keeps the previous flag value. During a normal load it is already true, and only calls
      // from elsewhere need it set and restored. Adding the first item to an empty combo selects
      // it and fires an action event, which this suppresses.
      boolean antes = carregando; carregando = true;
      cbLista.removeAllItems();
      cbLista.addItem( "\u00daltimas compras lan\u00e7adas" );
      cbLista.addItem( "Maiores compras do per\u00edodo" );
      cbLista.addItem( "Compras em digita\u00e7\u00e3o" );
      cbLista.addItem( "Devolu\u00e7\u00f5es de compra do per\u00edodo" );
      if ( r.nfeDisponivel ) cbLista.addItem( "NF-e de fornecedores sem entrada" );
      carregando = antes;
      // Resets the table to the first list, since rebuilding the combo selected its first item.
      atualizarLista();

   }

   /**
    * Follows the same status rules as FECHADA: a first character of X or C is cancelled, D is
    * deleted, exact P1 is in entry, anything else is closed.
    */
   private static String nomeSituacao( String s ) {

      if ( s == null ) return "";
      String t = s.trim();
      if ( t.startsWith( "X" ) || t.startsWith( "C" ) ) return "Cancelada";
      if ( t.startsWith( "D" ) ) return "Excluída";
      if ( "P1".equals( t ) ) return "Em digitação";
      return "Fechada";

   }

   private void atualizarLista() {

      // A missing selection (-1) is treated as mode 0. The mode indexes the title array below and
      // picks the query.
      final int modo = Math.max( 0, cbLista.getSelectedIndex() );
      final java.time.LocalDate hoje = java.time.LocalDate.now(), ini = iniAtual;
      codsLista.clear(); modeloLista.setRowCount( 0 );
      // The title order must match the combo items added in mostra.
      lbTituloLista.setText( new String[] {
         "\u00daltimas compras lan\u00e7adas, em qualquer situa\u00e7\u00e3o (50 mais recentes)",
         "Maiores compras do per\u00edodo (50 maiores)",
         "Compras em digita\u00e7\u00e3o, as mais antigas primeiro (50)",
         "Devolu\u00e7\u00f5es de compra do per\u00edodo (50 mais recentes)",
         "NF-e de fornecedores baixadas da SEFAZ ainda sem entrada (50 mais antigas)" }[ modo ] );
      try {

         Connection con = Aplicativo.con; int emp = Aplicativo.iCodEmp;
         SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy" );
         PreparedStatement ps; ResultSet rs;

         // Mode 4 lists NF-e without entry, oldest first. Every row stores code 0 in codsLista
         // because no purchase exists to open.
         if ( modo == 4 ) {

            // The note column takes nine characters of the access key starting at position 26. The
            // next line strips its leading zeros while keeping a lone "0".
            ps = con.prepareStatement( "SELECT FIRST 50 SUBSTRING(D.CHAVENFE FROM 26 FOR 9), D.DTEEMIS, D.RAZAOEMIT, D.VLRTOTAL " +
               "FROM CPNFEDEST D WHERE D.CODEMP=? AND D.CODFILIAL=? AND D.CODCOMPRA IS NULL " +
               "AND COALESCE(D.SITUACAO,'1')='1' AND COALESCE(D.IMPORT,'N')<>'S' ORDER BY D.DTEEMIS, D.NSU" );
            ps.setInt( 1, emp ); ps.setInt( 2, ListaCampos.getMasterFilial( "CPNFEDEST" ) );
            rs = ps.executeQuery();
            while ( rs.next() ) {

               String nf = rs.getString( 1 ) == null ? "" : rs.getString( 1 ).replaceFirst( "^0+(?!$)", "" );
               int idade = rs.getDate( 2 ) == null ? 0 : (int) java.time.temporal.ChronoUnit.DAYS.between( rs.getDate( 2 ).toLocalDate(), hoje );
               modeloLista.addRow( new Object[] { nf, rs.getDate( 2 ) == null ? "" : df.format( rs.getDate( 2 ) ), idade, rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim(), "NF-e destinada (SEFAZ)", "Sem entrada", DashUI.MOEDA.format( bd( rs.getBigDecimal( 4 ) ) ) } );
               codsLista.add( 0 );

            }
            rs.close(); ps.close();

         }
         else {

            // Modes 0 and 2 cover the last 365 days whatever period is chosen. Modes 1 and 3 use
            // the loaded period from iniAtual to today.
            java.time.LocalDate dtIni = ini, dtFim = hoje;
            String where, ordem;
            if ( modo == 0 ) { where = ""; ordem = "C.DTEMITCOMPRA DESC, C.CODCOMPRA DESC"; dtIni = hoje.minusDays( 365 ); }
            else if ( modo == 1 ) { where = FECHADA + TIPO_CP; ordem = "C.VLRLIQCOMPRA DESC, C.CODCOMPRA DESC"; }
            else if ( modo == 2 ) { where = " AND C.STATUSCOMPRA='P1' "; ordem = "C.DTEMITCOMPRA, C.CODCOMPRA"; dtIni = hoje.minusDays( 365 ); }
            else { where = FECHADA + TIPO_DV; ordem = "C.DTEMITCOMPRA DESC, C.CODCOMPRA DESC"; }
            // Supplier and movement-type names come from correlated subqueries wrapped in
            // COALESCE, so the trim calls below never see null. FIRST 50 caps the rows.
            ps = con.prepareStatement( "SELECT FIRST 50 C.CODCOMPRA, C.DOCCOMPRA, C.DTEMITCOMPRA, " +
               "COALESCE((SELECT F.RAZFOR FROM CPFORNECED F WHERE F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR),''), " +
               "COALESCE((SELECT TM.DESCTIPOMOV FROM EQTIPOMOV TM WHERE TM.CODEMP=C.CODEMPTM AND TM.CODFILIAL=C.CODFILIALTM AND TM.CODTIPOMOV=C.CODTIPOMOV),''), " +
               "C.STATUSCOMPRA, C.VLRLIQCOMPRA " + BASE + where + " ORDER BY " + ordem );
            // The four BASE placeholders are bound in the standard order. The extra where
            // fragments add none.
            ps.setInt( 1, emp ); ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) ); ps.setDate( 3, d( dtIni ) ); ps.setDate( 4, d( dtFim ) );
            rs = ps.executeQuery();
            while ( rs.next() ) {

               // Age in days from emission to today, drawn by the days column renderer.
               int idade = (int) java.time.temporal.ChronoUnit.DAYS.between( rs.getDate( 3 ).toLocalDate(), hoje );
               modeloLista.addRow( new Object[] { rs.getInt( 2 ), df.format( rs.getDate( 3 ) ), idade, rs.getString( 4 ).trim(), rs.getString( 5 ).trim(), nomeSituacao( rs.getString( 6 ) ), DashUI.MOEDA.format( bd( rs.getBigDecimal( 7 ) ) ) } );
               // Added in the same order as addRow, so the table row index finds the purchase code
               // on double-click.
               codsLista.add( rs.getInt( 1 ) );

            }
            rs.close(); ps.close();

         }
         // Ends the read transaction when auto-commit is off. SQL errors are only printed, which
         // leaves the table partly or fully empty.
         if ( !con.getAutoCommit() ) con.commit();

      }
      catch ( SQLException err ) { err.printStackTrace(); }

   }

}
