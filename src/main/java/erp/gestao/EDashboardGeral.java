/*
 * Builds a Swing dashboard that loads sales, orders, quotes, service orders, receipts, payments,
 * open receivables and payables, taxes, client and user counts, and account balances in one
 * background pass, then fills KPI cards, charts and a balance panel. The constructor builds
 * nothing unless Aplicativo.bPermicoesGeren is set; otherwise it calls montaTela and then
 * atualizar. atualizar runs carrega in a SwingWorker on Aplicativo.con and hands the resulting
 * Dados to mostra on the event thread. Per-day figures are kept as maps from date to Dia, and
 * mostra sums them over today, yesterday, month-to-date and the matching slice of the previous
 * month. The ocupados counter blocks a second refresh and printing while a load is running, and an
 * optional Swing Timer repeats atualizar.
 */
package erp.gestao;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesClientes;
import erp.funcoes.FuncoesFinanceiro;
import erp.funcoes.FuncoesUsuarios;
import erp.funcoes.FuncoesVendas;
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
import java.time.format.TextStyle;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.elsatia.componentes.ListaCampos;

/**
 * Tela de gestao "visao geral da empresa".
 *
 * As consultas sao feitas em segundo plano e as quantidades aparecem entre
 * parenteses nos cartoes.
 */
public class EDashboardGeral extends EFilho {

    private static final long serialVersionUID = 1L;

    /**
     * Arrow characters that variacao puts before a rising or falling percentage.
     */
    private static final String SETA_ALTA = String.valueOf((char) 9650);
    private static final String SETA_QUEDA = String.valueOf((char) 9660);

    /**
     * Brazilian Portuguese locale, used only to name the weekday in mostra.
     */
    private static final Locale PT = new Locale("pt", "BR");

    /**
     * Labels and minute intervals must stay index-aligned, because configuraRelogio uses the
     * combo's selected index into AUTO_MIN; index 0 (zero minutes) means no timer.
     */
    private static final String[] AUTO = { "Manual", "A cada 5 min", "A cada 15 min", "A cada 30 min" };
    private static final int[] AUTO_MIN = { 0, 5, 15, 30 };

    /**
     * Shared FROM/WHERE tail for the three sales queries in carrega; its four placeholders are
     * company, branch, start and end date, in the order dias binds them. A null sale status
     * becomes a blank and is kept, statuses starting with 'C' are dropped, and the movement type
     * must be 'VD'. Callers append more AND conditions and a GROUP BY, which is why the string
     * ends with a space.
     */
    private static final String VENDAS = " FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V' AND V.DTEMITVENDA BETWEEN ? AND ? AND SUBSTR(COALESCE(V.STATUSVENDA,' '),1,1)<>'C' AND COALESCE(V.STATUSNFE,' ') NOT IN ('C','L') "
            + " AND EXISTS (SELECT 1 FROM EQTIPOMOV T WHERE T.CODEMP=V.CODEMPTM AND T.CODFILIAL=V.CODFILIALTM AND T.CODTIPOMOV=V.CODTIPOMOV AND T.TIPOMOV='VD') ";

    private final JButton btAtualizar = new JButton( "Atualizar" );

    private final JButton btImprimir = new JButton( "Imprimir" );

    private final JComboBox<String> cbAuto = new JComboBox<String>( AUTO );

    private final JLabel lbDia = new JLabel( " " );

    private final JLabel lbAtualizado = new JLabel( " " );

    /**
     * Cards for the "today" row; mostra compares each one against yesterday.
     */
    private final DashUI.Kpi kVendasDia = new DashUI.Kpi( "Vendas", DashUI.AZUL );

    private final DashUI.Kpi kPedidosDia = new DashUI.Kpi( "Pedidos", DashUI.VERDE );

    private final DashUI.Kpi kOrcDia = new DashUI.Kpi( "Orçamentos", DashUI.CINZA );

    private final DashUI.Kpi kOsDia = new DashUI.Kpi( "Ordens de serviço", DashUI.ROXO );

    private final DashUI.Kpi kRecDia = new DashUI.Kpi( "Recebido", DashUI.VERDE );

    private final DashUI.Kpi kPagDia = new DashUI.Kpi( "Pago", DashUI.LARANJA );

    /**
     * Month-to-date cards, compared against the same number of days at the start of the previous
     * month.
     */
    private final DashUI.Kpi kVendasMes = new DashUI.Kpi( "Vendas", DashUI.AZUL );

    private final DashUI.Kpi kPedidosMes = new DashUI.Kpi( "Pedidos", DashUI.VERDE );

    private final DashUI.Kpi kOrcMes = new DashUI.Kpi( "Orçamentos", DashUI.CINZA );

    private final DashUI.Kpi kOsMes = new DashUI.Kpi( "Ordens de serviço", DashUI.ROXO );

    private final DashUI.Kpi kRecMes = new DashUI.Kpi( "Recebido", DashUI.VERDE );

    private final DashUI.Kpi kPagMes = new DashUI.Kpi( "Pago", DashUI.LARANJA );

    /**
     * Open installments due in the current month; the subtitle shows the amount overdue up to
     * yesterday.
     */
    private final DashUI.Kpi kAReceber = new DashUI.Kpi( "A receber no mês", DashUI.VERDE );

    private final DashUI.Kpi kAPagar = new DashUI.Kpi( "A pagar no mês", DashUI.VERMELHO );

    private final DashUI.Kpi kNfe = new DashUI.Kpi( "NF-e emitidas", DashUI.AZUL );

    private final DashUI.Kpi kNfce = new DashUI.Kpi( "NFC-e emitidas", DashUI.AZUL );

    private final DashUI.Kpi kImpostos = new DashUI.Kpi( "Impostos nas notas", DashUI.AMARELO );

    private final DashUI.Kpi kComissoes = new DashUI.Kpi( "Comissões", DashUI.AMARELO );

    private final DashUI.Kpi kClientes = new DashUI.Kpi( "Clientes ativos", DashUI.AZUL );

    private final DashUI.Kpi kUsuarios = new DashUI.Kpi( "Usuários ativos", DashUI.CINZA );

    /**
     * Both 30-day charts take their values from serie and their labels from rotulos30, so index i
     * is the same day in both.
     */
    private final DashUI.Colunas cVendas = new DashUI.Colunas( "Vendas dos últimos 30 dias" ).comoMoeda();

    private final DashUI.Colunas cFluxo = new DashUI.Colunas( "Recebido e pago nos últimos 30 dias" )
            .comoMoeda().comLinha( "recebido", "pago", DashUI.LARANJA );

    private final DashUI.Barras bFunil = new DashUI.Barras( "Funil comercial do mês" );

    private final PainelSaldosContas painelSaldos = new PainelSaldosContas();

    /**
     * Number of loads in flight, changed only by atualizar and its done callback; any value above
     * zero rejects a new refresh and printing.
     */
    private int ocupados = 0;

    /**
     * Auto-refresh timer; null while "Manual" is selected, and stopped when the frame closes.
     */
    private javax.swing.Timer relogio = null;

    /**
     * When DashUI.negaSeNaoGerente returns true, the connection is not passed to the parent; the
     * dashboard's own queries use Aplicativo.con regardless.
     */
    @Override
    public void setConexao( java.sql.Connection cn ) {

        if ( DashUI.negaSeNaoGerente( this ) ) {
            return;
        }

        super.setConexao( cn );

    }

    /**
     * Sizes the frame from the main window minus fixed margins; for example, a 1366x768 window
     * gives d = 1357x759 and setAtribos(0, 0, 1346, 634). The first load starts at once, before
     * the user presses anything.
     */
    public EDashboardGeral() {

        super( true );

        if ( !Aplicativo.bPermicoesGeren ) {
            return;
        }

        setTitulo( "Dashboard Geral" );

        Dimension d = Aplicativo.telaPrincipal.getSize();
        d.height = d.height - 9;
        d.width = d.width - 9;
        setAtribos( 0, 0, d.width - 11, d.height - 125 );

        montaTela();
        atualizar();

    }

    /**
     * Row heights are fixed per row: 104 px for cards, 230 px for the two charts and 190 px for
     * the funnel row. The body panel is kept in corpoImp so printing covers the cards and charts
     * but not the gradient header.
     */
    private void montaTela() {

        JPanel raiz = new JPanel( new BorderLayout( 0, 10 ) );
        raiz.setBackground( DashUI.FUNDO );
        raiz.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );

        raiz.add( cabecalho(), BorderLayout.NORTH );
        JPanel corpo = new JPanel();
		corpoImp = corpo;
        corpo.setLayout( new BoxLayout( corpo, BoxLayout.Y_AXIS ) );
        corpo.setBackground( DashUI.FUNDO );
        corpo.setBorder( BorderFactory.createEmptyBorder( 0, 12, 0, 12 ) );

        corpo.add( titulo( "Hoje (comparado com ontem)" ) );
        corpo.add( linha( 6, 104, kVendasDia, kPedidosDia, kOrcDia, kOsDia,
                kRecDia, kPagDia ) );

        corpo.add( espaco() );
        corpo.add( titulo( "No mês até hoje (comparado com o mesmo período do mês anterior)" ) );
        corpo.add( linha( 6, 104, kVendasMes, kPedidosMes, kOrcMes, kOsMes,
                kRecMes, kPagMes ) );

        corpo.add( espaco() );
        corpo.add( linha( 6, 104, kAReceber, kAPagar, kNfe, kNfce, kImpostos, kComissoes ) );

        corpo.add( espaco() );
        corpo.add( linha( 2, 230, cVendas, cFluxo ) );

        corpo.add( espaco() );
        corpo.add( linha( 3, 190, bFunil, kClientes, kUsuarios ) );

        corpo.add( espaco() );
        corpo.add( painelSaldos );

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
        cbAuto.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                configuraRelogio();
            }
        } );

        // Without this stop, a running timer would keep calling atualizar after the frame is
        // closed.
        addInternalFrameListener( new javax.swing.event.InternalFrameAdapter() {
            public void internalFrameClosed( javax.swing.event.InternalFrameEvent e ) {
                if ( relogio != null ) {
                    relogio.stop();
                }
            }
        } );

        adicBotaoSair();

    }

    /**
     * Stopping the previous timer first means a new selection never leaves two timers running.
     * Math.max guards against index -1 when nothing is selected. For example, "A cada 15 min" is
     * index 2, so the timer gets 15 * 60 * 1000 = 900000 ms and repeats.
     */
    private void configuraRelogio() {

        if ( relogio != null ) {
            relogio.stop();
            relogio = null;
        }

        int min = AUTO_MIN[ Math.max( 0, cbAuto.getSelectedIndex() ) ];

        if ( min > 0 ) {

            relogio = new Timer( min * 60 * 1000, new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    atualizar();
                }
            } );
            relogio.setRepeats( true );
            relogio.start();

        }

    }

    /**
     * Printing is refused while a load runs, so the page never shows cards that are only half
     * updated. The two header label texts go along as the page info, with the same navy and blue
     * colours used in cabecalho.
     */
    private void imprimir() {

		if ( ocupados > 0 ) {
			Funcoes.mensagemInforma( this, "Aguarde o carregamento terminar para imprimir." );
			return;
		}

		String[] info = { lbAtualizado.getText(), lbDia.getText() };
		DashImpressao.imprimir( this, corpoImp, "Dashboard Geral", info,
				new Color( 17, 24, 67 ), new Color( 33, 99, 214 ), DashUI.FUNDO );

	}


    /**
     * Header panel that paints its own horizontal gradient from dark navy to blue. On the left it
     * stacks the title, the date label and the "updated" label; on the right it holds the refresh
     * combo and the buttons.
     */
    private JPanel cabecalho() {

        JPanel p = new JPanel( new BorderLayout( 12, 0 ) ) {
            private static final long serialVersionUID = 1L;
            protected void paintComponent( Graphics g ) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setPaint( new GradientPaint( 0, 0, new Color( 17, 24, 67 ),
                        getWidth(), 0, new Color( 33, 99, 214 ) ) );
                g2.fillRect( 0, 0, getWidth(), getHeight() );
                g2.dispose();
            }
        };
        p.setOpaque( false );
        p.setBorder( BorderFactory.createEmptyBorder( 10, 16, 10, 16 ) );

        JLabel t = new JLabel( "Dashboard Geral" );
        t.setFont( new Font( "Segoe UI", Font.BOLD, 22 ) );
        t.setForeground( Color.WHITE );

        lbDia.setFont( new Font( "Segoe UI", Font.BOLD, 14 ) );
        lbDia.setForeground( new Color( 255, 236, 170 ) );
        lbAtualizado.setFont( DashUI.F_SUB );
        lbAtualizado.setForeground( new Color( 205, 220, 245 ) );
        JPanel esq = new JPanel( new GridLayout( 3, 1 ) );
        esq.setOpaque( false );
        esq.add( t );
        esq.add( lbDia );
        esq.add( lbAtualizado );
        p.add( esq, BorderLayout.WEST );

        JPanel dir = new JPanel( new FlowLayout( FlowLayout.RIGHT, 8, 6 ) );
        dir.setOpaque( false );
        JLabel l = new JLabel( "Atualização:" );
        l.setForeground( Color.WHITE );
        l.setFont( DashUI.F_TITULO );
        dir.add( l );
        dir.add( cbAuto );
        dir.add( btImprimir );
        dir.add( btAtualizar );
        p.add( dir, BorderLayout.EAST );

        return p;

    }

    private JLabel titulo( String s ) {

        JLabel l = new JLabel( s );
        l.setFont( new Font( "Segoe UI", Font.BOLD, 15 ) );
        l.setForeground( DashUI.AZUL_ESCURO );
        l.setAlignmentX( Component.LEFT_ALIGNMENT );
        l.setBorder( BorderFactory.createEmptyBorder( 0, 2, 6, 0 ) );

        return l;

    }

    private JPanel espaco() {

        JPanel p = new JPanel();
        p.setOpaque( false );
        p.setPreferredSize( new Dimension( 1, 12 ) );
        p.setMaximumSize( new Dimension( Integer.MAX_VALUE, 12 ) );

        return p;

    }

    /**
     * A 1 x colunas grid gives every item the same width. Equal preferred and maximum heights stop
     * BoxLayout from stretching the row vertically, and the unbounded maximum width lets it fill
     * the body.
     */
    private JPanel linha( int colunas, int altura, JPanel... itens ) {

        JPanel p = new JPanel( new GridLayout( 1, colunas, 10, 0 ) );
        p.setOpaque( false );

        for ( JPanel item : itens ) {
            p.add( item );
        }

        p.setPreferredSize( new Dimension( 100, altura ) );
        p.setMaximumSize( new Dimension( Integer.MAX_VALUE, altura ) );
        p.setAlignmentX( Component.LEFT_ALIGNMENT );

        return p;

    }

    /**
     * Both buttons are disabled until done runs. get() rethrows a worker failure wrapped in an
     * exception, which is why the message is taken from the cause when one exists. The counter is
     * decremented and the buttons re-enabled whether the load succeeded or failed; an exception
     * thrown inside mostra also lands in the catch.
     */
    private void atualizar() {

        if ( ocupados > 0 ) {
            return;
        }

        ocupados++;
        btAtualizar.setEnabled( false );
        btImprimir.setEnabled( false );
        lbAtualizado.setText( "Carregando..." );

        new SwingWorker<Dados, Void>() {

            protected Dados doInBackground() throws Exception {
                return carrega( Aplicativo.con );
            }

            protected void done() {

                try {

                    mostra( get() );
                    lbAtualizado.setText( "Atualizado em "
                            + new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format( new Date() ) );

                } catch ( Exception err ) {

                    err.printStackTrace();
                    lbAtualizado.setText( "Erro ao carregar: "
                            + ( err.getCause() != null ? err.getCause().getMessage() : err.getMessage() ) );

                }

                ocupados--;
                btAtualizar.setEnabled( true );
                btImprimir.setEnabled( true );

            }

        }.execute();

    }

    /**
     * Turns a SQL NULL sum (no matching rows) into zero, so the later add calls never receive
     * null.
     */
    private static BigDecimal bd( BigDecimal v ) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static java.sql.Date d( LocalDate l ) {
        return java.sql.Date.valueOf( l );
    }

    /**
     * Expects the columns date, count and value, plus an optional second value in column 4; only
     * the sales query selects that fourth column, the commission. Rows with a null date are
     * skipped, and rows sharing a date are added together. For example, (day 5, 2, 100.00) and
     * (day 5, 1, 50.00) give n=3, v=150.00.
     */
    private static Map<LocalDate, Dia> dias( Connection con, String sql, int emp, int fil,
            LocalDate ini, LocalDate fim ) throws SQLException {

        Map<LocalDate, Dia> m = new HashMap<LocalDate, Dia>();
        PreparedStatement ps = con.prepareStatement( sql );
        ps.setInt( 1, emp );
        ps.setInt( 2, fil );
        ps.setDate( 3, d( ini ) );
        ps.setDate( 4, d( fim ) );
        ResultSet rs = ps.executeQuery();
        boolean dois = rs.getMetaData().getColumnCount() >= 4;

        while ( rs.next() ) {

            if ( rs.getDate( 1 ) == null ) {
                continue;
            }

            LocalDate dt = rs.getDate( 1 ).toLocalDate();
            Dia x = m.get( dt );

            if ( x == null ) {
                x = new Dia();
                m.put( dt, x );
            }

            x.n += rs.getInt( 2 );
            x.v = x.v.add( bd( rs.getBigDecimal( 3 ) ) );

            if ( dois ) {
                x.v2 = x.v2.add( bd( rs.getBigDecimal( 4 ) ) );
            }

        }

        rs.close();
        ps.close();

        return m;

    }

    /**
     * Adds every day from ini to fim, both ends included; days with no entry add nothing. If ini
     * is after fim, the result is a zeroed Dia.
     */
    private static Dia soma( Map<LocalDate, Dia> m, LocalDate ini, LocalDate fim ) {

        Dia t = new Dia();

        for ( LocalDate dt = ini; !dt.isAfter( fim ); dt = dt.plusDays( 1 ) ) {

            Dia x = m.get( dt );

            if ( x != null ) {
                t.n += x.n;
                t.v = t.v.add( x.v );
                t.v2 = t.v2.add( x.v2 );
            }

        }

        return t;

    }

    /**
     * Returns the sum and count of open installments due in the range. For receivables the sum
     * subtracts interest and penalty from the amount due. An aggregate with no GROUP BY always
     * yields one row, so the single next() finds it; over no rows the sum comes back as NULL and
     * becomes zero, and the count is 0. The branch is looked up per table rather than taken from a
     * parameter.
     */
    private static Object[] aberto( Connection con, boolean receber, int emp,
            LocalDate ini, LocalDate fim ) throws SQLException {

        String sql;

        if ( receber ) {

            sql = "SELECT SUM(COALESCE(I.VLRAPAGITREC,0)-COALESCE(I.VLRJUROSITREC,0)-COALESCE(I.VLRMULTAITREC,0)), COUNT(*) "
                    + "FROM FNITRECEBER I WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITREC IN ('R1','RL') AND I.VLRAPAGITREC>0 "
                    + "AND I.DTVENCITREC BETWEEN ? AND ?";

        } else {

            sql = "SELECT SUM(I.VLRAPAGITPAG), COUNT(*) "
                    + "FROM FNITPAGAR I WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG IN ('P1','PL') AND I.VLRAPAGITPAG>0 "
                    + "AND I.DTVENCITPAG BETWEEN ? AND ?";

        }

        PreparedStatement ps = con.prepareStatement( sql );
        ps.setInt( 1, emp );
        ps.setInt( 2, ListaCampos.getMasterFilial( receber ? "FNRECEBER" : "FNPAGAR" ) );
        ps.setDate( 3, d( ini ) );
        ps.setDate( 4, d( fim ) );

        ResultSet rs = ps.executeQuery();
        rs.next();
        Object[] o = new Object[] { bd( rs.getBigDecimal( 1 ) ), Integer.valueOf( rs.getInt( 2 ) ) };
        rs.close();
        ps.close();

        return o;

    }

    /**
     * The count goes in the title, while the main figure, the percentage and the colour all come
     * from the money values, not the counts.
     */
    private static void cartao( DashUI.Kpi k, String nome, Dia atual, Dia ant,
            String ref, boolean subirEBom ) {

        k.setTitulo( nome + " (" + atual.n + ")" );
        k.setNeutro( moedaCurta( atual.v.doubleValue() ),
                variacao( atual.v.doubleValue(), ant.v.doubleValue(), ref ),
                cor( atual.v.doubleValue(), ant.v.doubleValue(), subirEBom ) );

    }

    /**
     * A zero base returns text instead of dividing by zero. Math.abs(ant) keeps the arrow pointing
     * with the real direction of change even when the base is negative. For example, atual 150 and
     * ant 120 give v = 25, shown as an up arrow with "25,0% vs ontem"; anything beyond 999% in
     * either direction is written as "mais de 999".
     */
    private static String variacao( double atual, double ant, String ref ) {

        if ( ant == 0 ) {
            return atual == 0 ? "sem movimento" : "novo, " + ref + " sem movimento";
        }

        double v = ( atual - ant ) / Math.abs( ant ) * 100D;
        String num = Math.abs( v ) > 999 ? "mais de 999"
                : new BigDecimal( Math.abs( v ) ).setScale( 1, RoundingMode.HALF_UP )
                        .toString().replace( '.', ',' );

        return ( v > 0 ? SETA_ALTA + " " : v < 0 ? SETA_QUEDA + " " : "= " ) + num + "% vs " + ref;

    }

    /**
     * Grey when there is no base or no change. Green when the direction of change matches
     * subirEBom, red otherwise. Payments, taxes and commissions pass false, so a rise in those
     * shows red.
     */
    private static Color cor( double atual, double ant, boolean subirEBom ) {

        if ( ant == 0 || atual == ant ) {
            return DashUI.CINZA;
        }

        boolean subiu = atual > ant;
        return subiu == subirEBom ? DashUI.VERDE : DashUI.VERMELHO;

    }

    /**
     * From one million up, shows two decimals in millions: 1234567 becomes "R$ 1,23 mi". From ten
     * thousand up, shows one decimal in thousands: 15432 becomes "R$ 15,4 mil". Smaller values,
     * including their sign, go to DashUI.MOEDA.
     */
    private static String moedaCurta( double v ) {

        double a = Math.abs( v );
        String sinal = v < 0 ? "-" : "";

        if ( a >= 1000000 ) {
            return sinal + "R$ "
                    + new BigDecimal( a / 1000000D ).setScale( 2, RoundingMode.HALF_UP )
                            .toString().replace( '.', ',' ) + " mi";
        }

        if ( a >= 10000 ) {
            return sinal + "R$ "
                    + new BigDecimal( a / 1000D ).setScale( 1, RoundingMode.HALF_UP )
                            .toString().replace( '.', ',' ) + " mil";
        }

        return DashUI.MOEDA.format( v );

    }

    private static String formata( LocalDate l ) {
        return new SimpleDateFormat( "dd/MM/yyyy" ).format( java.sql.Date.valueOf( l ) );
    }

    /**
     * The singular form is used only for exactly 1, so 0 takes the plural.
     */
    private static String qtd( int n, String singular, String plural ) {
        return DashUI.INTEIRO.format( n ) + " " + ( n == 1 ? singular : plural );
    }

    /**
     * Runs on the event thread from done. The weekday name's first letter is capitalised before it
     * is joined to the dates.
     */
    private void mostra( Dados r ) {

        String semana = r.hoje.getDayOfWeek().getDisplayName( TextStyle.FULL, PT );
        lbDia.setText( semana.substring( 0, 1 ).toUpperCase() + semana.substring( 1 )
                + ", " + formata( r.hoje )
                + "   |   mês: " + formata( r.iniMes ) + " a " + formata( r.hoje )
                + " contra " + formata( r.iniMesAnt ) + " a " + formata( r.fimMesAnt ) );

        // Each day card compares a one-day sum for today with one for yesterday; only payments
        // count a rise as bad.
        cartao( kVendasDia, "Vendas", soma( r.vendas, r.hoje, r.hoje ),
                soma( r.vendas, r.ontem, r.ontem ), "ontem", true );
        cartao( kPedidosDia, "Pedidos", soma( r.pedidos, r.hoje, r.hoje ),
                soma( r.pedidos, r.ontem, r.ontem ), "ontem", true );
        cartao( kOrcDia, "Orçamentos", soma( r.orcs, r.hoje, r.hoje ),
                soma( r.orcs, r.ontem, r.ontem ), "ontem", true );
        cartao( kOsDia, "Ordens de serviço", soma( r.oss, r.hoje, r.hoje ),
                soma( r.oss, r.ontem, r.ontem ), "ontem", true );
        cartao( kRecDia, "Recebido", soma( r.rec, r.hoje, r.hoje ),
                soma( r.rec, r.ontem, r.ontem ), "ontem", true );
        cartao( kPagDia, "Pago", soma( r.pag, r.hoje, r.hoje ),
                soma( r.pag, r.ontem, r.ontem ), "ontem", false );

        // The previous-month ranges end at fimMesAnt, which carrega clips to the same day count as
        // the current month.
        Dia vMes = soma( r.vendas, r.iniMes, r.hoje );
        Dia vAnt = soma( r.vendas, r.iniMesAnt, r.fimMesAnt );
        Dia pMes = soma( r.pedidos, r.iniMes, r.hoje );
        Dia pAnt = soma( r.pedidos, r.iniMesAnt, r.fimMesAnt );
        Dia oMes = soma( r.orcs, r.iniMes, r.hoje );
        Dia oAnt = soma( r.orcs, r.iniMesAnt, r.fimMesAnt );
        Dia sMes = soma( r.oss, r.iniMes, r.hoje );
        Dia sAnt = soma( r.oss, r.iniMesAnt, r.fimMesAnt );
        Dia rMes = soma( r.rec, r.iniMes, r.hoje );
        Dia rAnt = soma( r.rec, r.iniMesAnt, r.fimMesAnt );
        Dia gMes = soma( r.pag, r.iniMes, r.hoje );
        Dia gAnt = soma( r.pag, r.iniMesAnt, r.fimMesAnt );
        String ref = "mês anterior";

        cartao( kVendasMes, "Vendas", vMes, vAnt, ref, true );
        // Small trend lines for three cards, using the same 30-day window as the charts.
        kVendasMes.setSerie( serie( r.vendas, r.ini30 ), DashUI.AZUL );
        cartao( kPedidosMes, "Pedidos", pMes, pAnt, ref, true );
        cartao( kOrcMes, "Orçamentos", oMes, oAnt, ref, true );
        cartao( kOsMes, "Ordens de serviço", sMes, sAnt, ref, true );
        cartao( kRecMes, "Recebido", rMes, rAnt, ref, true );
        kRecMes.setSerie( serie( r.rec, r.ini30 ), DashUI.VERDE );
        cartao( kPagMes, "Pago", gMes, gAnt, ref, false );
        kPagMes.setSerie( serie( r.pag, r.ini30 ), DashUI.LARANJA );

        kAReceber.setTitulo( "A receber no mês (" + r.nAReceber + ")" );
        // The subtitle turns red only when something is overdue; a zero or negative total shows
        // "nada vencido" in grey.
        kAReceber.setNeutro( moedaCurta( r.aReceber.doubleValue() ),
                r.recVencido.signum() > 0 ? "vencido até ontem: " + moedaCurta( r.recVencido.doubleValue() ) : "nada vencido",
                r.recVencido.signum() > 0 ? DashUI.VERMELHO : DashUI.CINZA );
        kAPagar.setTitulo( "A pagar no mês (" + r.nAPagar + ")" );
        kAPagar.setNeutro( moedaCurta( r.aPagar.doubleValue() ),
                r.pagVencido.signum() > 0 ? "vencido até ontem: " + moedaCurta( r.pagVencido.doubleValue() ) : "nada vencido",
                r.pagVencido.signum() > 0 ? DashUI.VERMELHO : DashUI.CINZA );

        Dia nfeMes = soma( r.nfe, r.iniMes, r.hoje );
        Dia nfeAnt = soma( r.nfe, r.iniMesAnt, r.fimMesAnt );
        Dia nfceMes = soma( r.nfce, r.iniMes, r.hoje );
        Dia nfceAnt = soma( r.nfce, r.iniMesAnt, r.fimMesAnt );
        // Unlike cartao, these cards show the money total in the title and use the invoice counts
        // for the main figure, the percentage and the colour.
        kNfe.setTitulo( "NF-e emitidas (" + moedaCurta( nfeMes.v.doubleValue() ) + ")" );
        kNfe.setNeutro( DashUI.INTEIRO.format( nfeMes.n ),
                variacao( nfeMes.n, nfeAnt.n, ref ), cor( nfeMes.n, nfeAnt.n, true ) );
        kNfce.setTitulo( "NFC-e emitidas (" + moedaCurta( nfceMes.v.doubleValue() ) + ")" );
        kNfce.setNeutro( DashUI.INTEIRO.format( nfceMes.n ),
                variacao( nfceMes.n, nfceAnt.n, ref ), cor( nfceMes.n, nfceAnt.n, true ) );
        // Tax totals come from FuncoesVendas rather than the daily maps, and a rise shows red.
        kImpostos.setNeutro( moedaCurta( r.impostos.doubleValue() ),
                variacao( r.impostos.doubleValue(), r.impostosAnt.doubleValue(), ref ),
                cor( r.impostos.doubleValue(), r.impostosAnt.doubleValue(), false ) );
        // Commission is the v2 total, which only the sales query fills.
        kComissoes.setNeutro( moedaCurta( vMes.v2.doubleValue() ),
                variacao( vMes.v2.doubleValue(), vAnt.v2.doubleValue(), ref ),
                cor( vMes.v2.doubleValue(), vAnt.v2.doubleValue(), false ) );

        cVendas.set( serie( r.vendas, r.ini30 ), rotulos30( r.ini30 ) );
        cFluxo.set( serie( r.rec, r.ini30 ), serie( r.pag, r.ini30 ), rotulos30( r.ini30 ) );

        // Bar lengths use intValue, so cents are dropped; the labels show the abbreviated money
        // text. The bars are added in the order quotes, orders, sales, service orders.
        java.util.List<DashUI.Barras.Item> itens = new java.util.ArrayList<DashUI.Barras.Item>();
        itens.add( new DashUI.Barras.Item( "Orçamentos (" + oMes.n + ")", oMes.v.intValue(), moedaCurta( oMes.v.doubleValue() ), DashUI.CINZA ) );
        itens.add( new DashUI.Barras.Item( "Pedidos (" + pMes.n + ")", pMes.v.intValue(), moedaCurta( pMes.v.doubleValue() ), DashUI.VERDE ) );
        itens.add( new DashUI.Barras.Item( "Vendas (" + vMes.n + ")", vMes.v.intValue(), moedaCurta( vMes.v.doubleValue() ), DashUI.AZUL ) );
        itens.add( new DashUI.Barras.Item( "Ordens de serviço (" + sMes.n + ")", sMes.v.intValue(), moedaCurta( sMes.v.doubleValue() ), DashUI.ROXO ) );
        bFunil.set( itens, "Valor de cada etapa no mês até hoje" );

        // Active and total counts come directly from the helper functions, with no comparison
        // period.
        kClientes.setNeutro( DashUI.INTEIRO.format( r.clientesAtivos ),
                "de " + DashUI.INTEIRO.format( r.clientes ) + " cadastrados", DashUI.CINZA );
        kUsuarios.setNeutro( DashUI.INTEIRO.format( r.usuariosAtivos ),
                "de " + DashUI.INTEIRO.format( r.usuarios ) + " cadastrados", DashUI.CINZA );

        // Balances for today and yesterday are passed together so the panel can compare them.
        painelSaldos.setContas( r.saldos, r.saldosAnt );

    }

    /**
     * Thirty "dd/MM" labels, where label i is ini plus i days, matching the index used by serie.
     */
    private static String[] rotulos30( LocalDate ini ) {

        String[] s = new String[30];
        SimpleDateFormat dm = new SimpleDateFormat( "dd/MM" );

        for ( int i = 0; i < 30; i++ ) {
            s[ i ] = dm.format( d( ini.plusDays( i ) ) );
        }

        return s;

    }

    /**
     * Entry i is the value on ini plus i days, and days with no entry get 0. Because ini30 is
     * today minus 29, entry 29 is today.
     */
    private static double[] serie( Map<LocalDate, Dia> m, LocalDate ini ) {

        double[] s = new double[30];

        for ( int i = 0; i < 30; i++ ) {

            Dia x = m.get( ini.plusDays( i ) );
            s[ i ] = x == null ? 0D : x.v.doubleValue();

        }

        return s;

    }

    /**
     * Daily accumulator: n is a count, v a money total, and v2 a second total (commission for
     * sales). Both totals start at zero so sums can add to them directly.
     */
    private static class Dia {
        int n;
        BigDecimal v = BigDecimal.ZERO;
        BigDecimal v2 = BigDecimal.ZERO;
    }

    /**
     * Result of one load, handed from the worker thread to mostra. Every map covers the same
     * range, built from carrega's ini up to today.
     */
    private static class Dados {
        LocalDate hoje, ontem, iniMes, iniMesAnt, fimMesAnt, ini30;
        Map<LocalDate, Dia> vendas, pedidos, orcs, oss, rec, pag, nfe, nfce;
        BigDecimal aReceber = BigDecimal.ZERO, aPagar = BigDecimal.ZERO;
        BigDecimal recVencido = BigDecimal.ZERO, pagVencido = BigDecimal.ZERO;
        int nAReceber, nAPagar;
        BigDecimal impostos = BigDecimal.ZERO, impostosAnt = BigDecimal.ZERO;
        int clientes, clientesAtivos, usuarios, usuariosAtivos;
        java.util.List<Object[]> saldos, saldosAnt;
    }

    /**
     * The previous-month comparison ends on the same day number as today, or on its last day if
     * that month is shorter. For example, on day 31 after a 30-day month, min(31, 30) - 1 = 29, so
     * the range runs from day 1 to day 30; on day 10 it covers days 1 to 10.
     */
    Dados carrega( Connection con ) throws SQLException {

        Dados r = new Dados();
        LocalDate hoje = LocalDate.now();
        r.hoje = hoje;
        r.ontem = hoje.minusDays( 1 );
        r.iniMes = hoje.withDayOfMonth( 1 );
        r.iniMesAnt = r.iniMes.minusMonths( 1 );
        r.fimMesAnt = r.iniMesAnt.plusDays( Math.min( hoje.getDayOfMonth(), r.iniMesAnt.lengthOfMonth() ) - 1 );
        r.ini30 = hoje.minusDays( 29 );

        // One query per source covers the day cards, the month comparison and the 30-day charts,
        // so it starts at whichever date is earlier. Usually that is the first of the previous
        // month, but on day 1 after a 28-day month, today minus 29 days falls one day earlier.
        LocalDate ini = r.iniMesAnt.isBefore( r.ini30 ) ? r.iniMesAnt : r.ini30;
        int emp = Aplicativo.iCodEmp;
        int fVd = ListaCampos.getMasterFilial( "VDVENDA" );

        // Only this query selects a fourth column, which dias stores in v2 as the commission.
        r.vendas = dias( con, "SELECT V.DTEMITVENDA, COUNT(*), SUM(V.VLRLIQVENDA), SUM(V.VLRCOMISVENDA) " + VENDAS
                + " GROUP BY V.DTEMITVENDA", emp, fVd, ini, hoje );
        // NF-e and NF-c-e reuse the sales filter, narrowed by fiscal document code and NF-e
        // status.
        r.nfe = dias( con, "SELECT V.DTEMITVENDA, COUNT(*), SUM(V.VLRLIQVENDA) " + VENDAS
                + " AND V.CODDOCFISC='55' AND V.STATUSNFE IN ('N','O') GROUP BY V.DTEMITVENDA", emp, fVd, ini, hoje );
        r.nfce = dias( con, "SELECT V.DTEMITVENDA, COUNT(*), SUM(V.VLRLIQVENDA) " + VENDAS
                + " AND V.CODDOCFISC='65' AND V.STATUSNFE IN ('N','O') GROUP BY V.DTEMITVENDA", emp, fVd, ini, hoje );
        // A null order status is read as 'A', so it stays in; statuses 'C' and 'N' are excluded.
        r.pedidos = dias( con, "SELECT P.DTEMITPED, COUNT(*), SUM(P.VLRLIQPED) FROM VDPEDIDO P WHERE P.CODEMP=? AND P.CODFILIAL=? "
                + "AND P.DTEMITPED BETWEEN ? AND ? AND COALESCE(P.STATUSPED,'A') NOT IN ('C','N') GROUP BY P.DTEMITPED", emp, ListaCampos.getMasterFilial( "VDPEDIDO" ), ini, hoje );
        r.orcs = dias( con, "SELECT O.DTORC, COUNT(*), SUM(O.VLRLIQORC) FROM VDORCAMENTO O WHERE O.CODEMP=? AND O.CODFILIAL=? "
                + "AND O.DTORC BETWEEN ? AND ? GROUP BY O.DTORC", emp, ListaCampos.getMasterFilial( "VDORCAMENTO" ), ini, hoje );
        // A null service-order status is read as '*', so only 'CA' is excluded.
        r.oss = dias( con, "SELECT O.DTOS, COUNT(*), SUM(O.VLRLIQOS) FROM VDORDSERVICO O WHERE O.CODEMP=? AND O.CODFILIAL=? "
                + "AND O.DTOS BETWEEN ? AND ? AND COALESCE(O.STATUSOS,'*')<>'CA' GROUP BY O.DTOS", emp, ListaCampos.getMasterFilial( "VDORDSERVICO" ), ini, hoje );
        // Receipts and payments are grouped by payment date and count only positive paid amounts.
        r.rec = dias( con, "SELECT I.DTPAGOITREC, COUNT(*), SUM(I.VLRPAGOITREC) FROM FNITRECEBER I WHERE I.CODEMP=? AND I.CODFILIAL=? "
                + "AND I.STATUSITREC<>'CR' AND I.VLRPAGOITREC>0 AND I.DTPAGOITREC BETWEEN ? AND ? GROUP BY I.DTPAGOITREC", emp, ListaCampos.getMasterFilial( "FNRECEBER" ), ini, hoje );
        r.pag = dias( con, "SELECT I.DTPAGOITPAG, COUNT(*), SUM(I.VLRPAGOITPAG) FROM FNITPAGAR I WHERE I.CODEMP=? AND I.CODFILIAL=? "
                + "AND I.STATUSITPAG<>'CP' AND I.VLRPAGOITPAG>0 AND I.DTPAGOITPAG BETWEEN ? AND ? GROUP BY I.DTPAGOITPAG", emp, ListaCampos.getMasterFilial( "FNPAGAR" ), ini, hoje );

        LocalDate fimMes = r.iniMes.withDayOfMonth( r.iniMes.lengthOfMonth() );
        // Fixed early lower bound, so the overdue totals include everything still open and due up
        // to yesterday.
        LocalDate muitoAntes = LocalDate.of( 2000, 1, 1 );
        Object[] o = aberto( con, true, emp, r.iniMes, fimMes );
        r.aReceber = (BigDecimal) o[ 0 ];
        r.nAReceber = ( (Integer) o[ 1 ] ).intValue();
        // For the overdue amounts only the sum is used; the count is discarded.
        r.recVencido = (BigDecimal) aberto( con, true, emp, muitoAntes, hoje.minusDays( 1 ) )[ 0 ];
        o = aberto( con, false, emp, r.iniMes, fimMes );
        r.aPagar = (BigDecimal) o[ 0 ];
        r.nAPagar = ( (Integer) o[ 1 ] ).intValue();
        r.pagVencido = (BigDecimal) aberto( con, false, emp, muitoAntes, hoje.minusDays( 1 ) )[ 0 ];

        Date dHoje = d( hoje );
        r.impostos = FuncoesVendas.getTotalImpostos( con, d( r.iniMes ), dHoje );
        r.impostosAnt = FuncoesVendas.getTotalImpostos( con, d( r.iniMesAnt ), d( r.fimMesAnt ) );
        r.clientes = FuncoesClientes.getQtdTotalClientes( con );
        r.clientesAtivos = FuncoesClientes.getQtdClientesAtivos( con );
        r.usuarios = FuncoesUsuarios.getQtdTotalUsuarios( con );
        r.usuariosAtivos = FuncoesUsuarios.getQtdUsuariosAtivos( con );
        // Balances are taken at today and at yesterday for the panel's comparison.
        r.saldos = FuncoesFinanceiro.getSaldosContasFinanceiras( con, dHoje );
        r.saldosAnt = FuncoesFinanceiro.getSaldosContasFinanceiras( con, d( r.ontem ) );

        // Ends the read transaction these queries opened when the shared connection is not in
        // auto-commit mode.
        if ( !con.getAutoCommit() ) {
            con.commit();
        }

        return r;

    }


		/**
		 * Body panel assigned in montaTela and handed to DashImpressao by imprimir.
		 */
		private JPanel corpoImp;


}
