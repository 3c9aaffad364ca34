/*
 * Builds a Swing management screen that summarises financial planning results for a chosen period,
 * a twelve-month series of receipts and expenses, open receivables and payables, and a selectable
 * table of detail lists. atualizar runs carrega on a SwingWorker against Aplicativo.con, which
 * fills a Dados snapshot from the planning, sub-entry and installment tables. The worker's done()
 * then hands that snapshot to mostra on the event thread, which sets every indicator and chart.
 * mostra stores the snapshot in dadosAtuais and rebuilds the list combo, then calls
 * atualizarLista, whose worker runs monta; mostraLista loads the result into the table. The
 * ocupados counter spans both workers and keeps refresh, print and both combos disabled until each
 * has finished.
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
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.elsatia.componentes.ListaCampos;

/**
 * Dashboard financeiro gerencial: resultado do período por planejamento,
 * séries dos últimos 12 meses, contas a receber e a pagar em aberto e listas
 * de conferência.
 */
public class EDashboardFinanceiro extends EFilho {

  private static final long serialVersionUID = 1L;

  /**
   * Arrows that variacao puts in front of the percentage to show whether a value rose or fell
   * against the comparison period.
   */
  private static final String SETA_ALTA  = "▲";
  private static final String SETA_QUEDA = "▼";

  /**
   * Brazilian Portuguese locale, used only to format the abbreviated month labels of the
   * twelve-month series.
   */
  private static final Locale PT = new Locale("pt","BR");

  /**
   * The combo index is what periodo switches on, so the order here must match its cases; mostra
   * also indexes this array to build the header label.
   */
  private static final String[] PERIODOS = {
     "Mês atual","Mês anterior","Últimos 3 meses fechados",
     "Últimos 6 meses fechados","Últimos 12 meses fechados","Ano atual","Ano anterior"
  };

  /**
   * Maps a plan's two-letter purpose code to a label; finalidade shows an empty label for codes
   * that are not listed here.
   */
  private static final Map<String,String> FINALIDADES = new HashMap<String,String>();
  static {
    FINALIDADES.put("RV","Receita sobre vendas"); FINALIDADES.put("OR","Outras receitas");
    FINALIDADES.put("ER","Estorno de receitas");  FINALIDADES.put("CF","Custo fixo");
    FINALIDADES.put("CV","Custo variável");       FINALIDADES.put("II","Investimentos");
    FINALIDADES.put("RF","Receita financeira");   FINALIDADES.put("DF","Despesa financeira");
    FINALIDADES.put("CS","Contribuição social");  FINALIDADES.put("IR","Imposto de renda");
    FINALIDADES.put("OO","Outros");
  }

  // ------------------------------------------------------------- controles
  private final JComboBox<String> cbPeriodo   = new JComboBox<String>(PERIODOS);
  private final JButton   btAtualizar = new JButton("Atualizar");
  private final JButton   btImprimir  = new JButton("Imprimir");
  /**
   * The scrolling body that holds all indicators, charts and the list card; montaTela sets it, and
   * imprimir hands it to DashImpressao.
   */
  private JPanel   corpoImp;  // painel impresso

  /**
   * Chooses which detail list monta builds; its items are added only in mostra, so the combo stays
   * empty until the first load finishes.
   */
  private final JComboBox<String> cbLista     = new JComboBox<String>();
  /**
   * Header line set in mostra with the chosen period's dates and the comparison interval; it is
   * also copied into the printout header.
   */
  private final JLabel    lbPeriodo   = new JLabel(" ");
  /**
   * Shows "Carregando...", the time of the last successful load, or the load error message.
   */
  private final JLabel    lbAtualizado= new JLabel(" ");

  // ----------------------------------------------------------- indicadores
  private final DashUI.Kpi kReceitas = new DashUI.Kpi("Receitas",                               DashUI.VERDE);
  private final DashUI.Kpi kDespesas = new DashUI.Kpi("Despesas",                               DashUI.LARANJA);
  private final DashUI.Kpi kResultado= new DashUI.Kpi("Resultado",                              DashUI.AZUL);
  private final DashUI.Kpi kMargem   = new DashUI.Kpi("Margem do resultado",                    DashUI.ROXO);
  /**
   * These four cards come from the open-installment totals, which are measured from today and not
   * from the chosen period, so they do not change with the period combo.
   */
  private final DashUI.Kpi kRecVenc  = new DashUI.Kpi("A receber vencido",                      DashUI.VERMELHO);
  private final DashUI.Kpi kRecProx  = new DashUI.Kpi("A receber nos próximos 30 dias",         DashUI.VERDE);
  private final DashUI.Kpi kPagVenc  = new DashUI.Kpi("A pagar vencido",                        DashUI.VERMELHO);
  private final DashUI.Kpi kPagProx  = new DashUI.Kpi("A pagar nos próximos 30 dias",           DashUI.LARANJA);


  /**
   * Monthly receipts and expenses over the twelve months ending in the month of the period end,
   * fed from Dados.serieRec, serieDes and rotulos.
   */
  private final DashUI.Colunas cMeses    = new DashUI.Colunas("Receitas e despesas nos últimos 12 meses")
     .comoMoeda().porUnidade("mês").comLinha("receitas","despesas",DashUI.LARANJA);
  /**
   * One bar per month with receipts minus expenses; bar length uses the absolute value, and colour
   * and text carry the sign.
   */
  private final DashUI.Barras  bResultado  = new DashUI.Barras("Resultado de cada mês").comoLinhaFixa();
  /**
   * Top plans by realised amount in the current period, built by topPlanos for type R here and
   * type D below.
   */
  private final DashUI.Barras  bReceitas   = new DashUI.Barras("Receitas por planejamento");
  private final DashUI.Barras  bDespesas   = new DashUI.Barras("Despesas por planejamento");

  // --------------------------------------------------------------- listas
  private final DefaultTableModel modeloLista = new DefaultTableModel() {
     private static final long serialVersionUID = 1L;
     // Every cell refuses editing, so the detail lists are view-only.
     public boolean isCellEditable(int r,int c){return false;}
  };
  private final JTable    tabLista  = new JTable(modeloLista);
  private final JLabel    lbTituloLista = new JLabel(" ");

  // --------------------------------------------------------------- estado
  private int   ocupados = 0;
  /**
   * True while mostra rebuilds cbLista, so the listener ignores the selection events that
   * removeAllItems, addItem and setSelectedIndex fire during the rebuild.
   */
  private boolean montandoCombo = false;

  /** Últimos dados carregados, usados pelas listas. */
  private Dados      dadosAtuais  = null;

  public EDashboardFinanceiro() {
    super(true);
    // Without management permission the constructor returns before the screen is built or any data
    // is loaded, leaving an empty window.
    if (!Aplicativo.bPermicoesGeren)
       return;

    setTitulo("Dashboard Financeiro");
    Dimension tel = Aplicativo.telaPrincipal.getSize();
    // The size follows the main window, less fixed margins.
    tel.height -= 9;
    tel.width  -= 9;
    setAtribos( 0, 0, tel.width-11, tel.height-125);

    // montaTela must run first, because atualizar reads the combos and labels it wires up and
    // fills the panels it places.
    montaTela();
    atualizar();
  }

  public void setConexao(Connection cn) {
    // When DashUI.negaSeNaoGerente returns true, the connection is never passed on to EFilho.
    if (DashUI.negaSeNaoGerente(this))
       return;
    super.setConexao(cn);
  }

  // ============================================================ montagem

  private void montaTela() {
    JPanel raiz = new JPanel(new BorderLayout(0,10));
    raiz.setBackground(DashUI.FUNDO);
    raiz.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
    raiz.add(cabecalho(), BorderLayout.NORTH);

    JPanel corpo = new JPanel();
    corpoImp = corpo;  // referenciado na impressão
    corpo.setLayout(new BoxLayout(corpo, BoxLayout.Y_AXIS));
    corpo.setBackground(DashUI.FUNDO);
    corpo.setBorder(BorderFactory.createEmptyBorder(0,12,0,12));

    // The body stacks sections in a vertical BoxLayout; the maximum heights set by linha, espaco
    // and painelLista keep rows from stretching to fill the scroll view.
    corpo.add(titulo("Resultado do período"));
    corpo.add(linha(4,104, kReceitas,kDespesas,kResultado,kMargem));
    corpo.add(espaco());
    corpo.add(linha(2,330, cMeses,bResultado));
    corpo.add(espaco());
    corpo.add(titulo("De onde vem e para onde vai"));
    corpo.add(linha(2,300, bReceitas,bDespesas));
    corpo.add(espaco());
    corpo.add(titulo("Contas a receber e a pagar"));
    corpo.add(linha(4,104, kRecVenc,kRecProx,kPagVenc,kPagProx));
    corpo.add(espaco());
    corpo.add(painelLista());

    // Only the body scrolls; the header in the north stays fixed above it.
    javax.swing.JScrollPane sp = new javax.swing.JScrollPane(corpo);
    sp.setBorder(BorderFactory.createEmptyBorder());
    sp.getVerticalScrollBar().setUnitIncrement(18);
    sp.getViewport().setBackground(DashUI.FUNDO);
    raiz.add(sp, BorderLayout.CENTER);

    pnCliente.add(raiz);

    btImprimir.setToolTipText("Imprime o dashboard em folha paisagem, colorido");
    btImprimir.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e){ imprimir(); }
    });

    btAtualizar.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e){ atualizar(); }
    });
    // Changing the period reloads immediately; during a load the combo is disabled, and atualizar
    // also returns early while ocupados is positive.
    cbPeriodo.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e){ atualizar(); }
    });
    cbLista.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e){
          // durante a remontagem do combo a seleção muda (remove/insere itens)
          // e dispararia cargas intermediárias desnecessárias
          if (!montandoCombo && cbLista.getItemCount()>0)
             atualizarLista();
       }
    });

    adicBotaoSair();
  }

  private void imprimir() {
    // Printing is refused while either worker is running, so a half-loaded screen is never
    // printed; ocupados counts both the main load and the list load.
    if (ocupados>0){
       Funcoes.mensagemInforma(this,"Aguarde o carregamento terminar para imprimir.");
       return;
    }
    // Header lines for the printout: last update, selected period name and the period date label.
    String[] info = new String[]{ lbAtualizado.getText(),
       "Período: " + cbPeriodo.getSelectedItem(),
       lbPeriodo.getText() };
    DashImpressao.imprimir(this, corpoImp, "Dashboard Financeiro", info,
       new Color(15,76,92), new Color(22,163,98), DashUI.FUNDO);
  }

  private javax.swing.JPanel cabecalho() {
    javax.swing.JPanel p = new javax.swing.JPanel(new BorderLayout(12,0)){
       private static final long serialVersionUID = 1L;
       // Fills the whole header with a left-to-right gradient between the same two colours that
       // imprimir passes to the printout.
       protected void paintComponent(Graphics g){
          // Paints on a copy of the graphics context and disposes of it afterwards, so the paint
          // change does not carry over to the child labels and controls.
          Graphics2D g2=(Graphics2D)g.create();
          g2.setPaint(new GradientPaint(0,0,new Color(15,76,92),getWidth(),0,new Color(22,163,98)));
          g2.fillRect(0,0,getWidth(),getHeight());
          g2.dispose();
       }
    };
    p.setOpaque(false);
    p.setBorder(BorderFactory.createEmptyBorder(10,16,10,16));

    JLabel t = new JLabel("Dashboard Financeiro");
    t.setFont(new Font("Segoe UI",Font.BOLD,22));
    t.setForeground(Color.WHITE);
    lbPeriodo.setFont(new Font("Segoe UI",Font.BOLD,14));
    lbPeriodo.setForeground(new Color(255,236,170));
    lbAtualizado.setFont(DashUI.F_SUB);
    lbAtualizado.setForeground(new Color(205,240,235));
    // Title, period label and update label sit in three equal rows on the left, while the controls
    // flow to the right.
    javax.swing.JPanel esq = new javax.swing.JPanel(new GridLayout(3,1));
    esq.setOpaque(false);
    esq.add(t); esq.add(lbPeriodo); esq.add(lbAtualizado);
    p.add(esq, BorderLayout.WEST);

    javax.swing.JPanel dir = new javax.swing.JPanel(new FlowLayout(FlowLayout.RIGHT,8,6));
    dir.setOpaque(false);
    JLabel l = new JLabel("Período:");
    l.setForeground(Color.WHITE);
    l.setFont(DashUI.F_TITULO);
    dir.add(l);
    dir.add(cbPeriodo);
    dir.add(btImprimir);
    dir.add(btAtualizar);
    p.add(dir, BorderLayout.EAST);
    return p;
  }

  private JLabel titulo(String s) {
    JLabel l = new JLabel(s);
    l.setFont(new Font("Segoe UI",Font.BOLD,15));
    l.setForeground(DashUI.AZUL_ESCURO);
    l.setAlignmentX(Component.LEFT_ALIGNMENT);
    l.setBorder(BorderFactory.createEmptyBorder(0,2,6,0));
    return l;
  }

  private JPanel espaco(){
    JPanel p=new JPanel();
    p.setOpaque(false);
    // A fixed 12-pixel vertical gap; its maximum size stops BoxLayout from growing it.
    p.setPreferredSize(new Dimension(1,12));
    p.setMaximumSize(new Dimension(Integer.MAX_VALUE,12));
    return p;
  }

  private JPanel linha(int colunas,int altura,JPanel... itens){
    // With one fixed row, GridLayout derives the column count from the number of items added,
    // giving equal-width cells with 10-pixel gaps.
    JPanel p=new JPanel(new GridLayout(1,colunas,10,0));
    p.setOpaque(false);
    for (JPanel i: itens)
       p.add(i);
    // The preferred width is nominal; the unbounded maximum width lets the row span the body while
    // the height stays fixed at altura.
    p.setPreferredSize(new Dimension(100,altura));
    p.setMaximumSize(new Dimension(Integer.MAX_VALUE,altura));
    p.setAlignmentX(Component.LEFT_ALIGNMENT);
    return p;
  }

  private JPanel painelLista(){
    // The list card holds the title and list chooser on top and the scrolling table below, and is
    // held at 330 pixels high inside the body.
    JPanel p=new DashUI.Cartao(new BorderLayout(0,6),DashUI.AZUL);
    JPanel topo=new JPanel(new BorderLayout(10,0));
    topo.setOpaque(false);
    lbTituloLista.setFont(new Font("Segoe UI",Font.BOLD,14));
    lbTituloLista.setForeground(DashUI.AZUL_ESCURO);
    topo.add(lbTituloLista,BorderLayout.WEST);
    topo.add(cbLista,BorderLayout.EAST);
    p.add(topo,BorderLayout.NORTH);
    tabLista.setRowHeight(22);
    tabLista.setFont(new Font("Segoe UI",Font.PLAIN,12));
    tabLista.getTableHeader().setFont(DashUI.F_TITULO);
    tabLista.setShowGrid(false);
    tabLista.setIntercellSpacing(new Dimension(0,1));
    javax.swing.JScrollPane sp=new javax.swing.JScrollPane(tabLista);
    sp.setBorder(BorderFactory.createLineBorder(new Color(225,229,238)));
    sp.setPreferredSize(new Dimension(100,270));
    p.add(sp,BorderLayout.CENTER);
    p.setPreferredSize(new Dimension(100,330));
    p.setMaximumSize(new Dimension(Integer.MAX_VALUE,330));
    p.setAlignmentX(Component.LEFT_ALIGNMENT);
    return p;
  }

  // =================================================================
  // ---------------------------------------------------------- carga

  /** Planejamento, com a descrição do pai resolvida. */
  private static class Plano {
     /**
      * Codes are trimmed on load so that cod and pai match as map keys; descPai is empty when the
      * parent code is blank or not found. tipo is compared with R and D to split receipts from
      * expenses, and nivel is read by the dormant-plan list.
      */
     String cod, desc, tipo, fin, pai, descPai;
     int    nivel;
  }

  /** Tudo que a carga produz; calculado fora da EDT e aplicado na EDT. */
  private static class Dados {
     /**
      * ini..fim is the chosen period and antIni..antFim the comparison period, both inclusive and
      * set by periodo. atual and ant use the same trimmed keys as planos. The series arrays hold
      * twelve months, with index 0 the oldest and receipt values sign-flipped.
      */
     LocalDate ini, fim, antIni, antFim;
     Map<String,Plano> planos = new HashMap<String,Plano>();
     /** planejamento -> {nLanc Integer, soma BigDecimal} no período atual / anterior. */
     Map<String,Object[]> atual = new HashMap<String,Object[]>();
     Map<String,Object[]> ant   = new HashMap<String,Object[]>();
     double[]   serieRec = new double[12], serieDes = new double[12];
     String[]   rotulos  = new String[12];
     /** Em aberto: soma e quantidade vencidas e a vencer em 30 dias, a receber e a pagar. */
     BigDecimal recVenc=BigDecimal.ZERO, recProx=BigDecimal.ZERO,
                pagVenc=BigDecimal.ZERO, pagProx=BigDecimal.ZERO;
     int         nRecVenc,nRecProx,nPagVenc,nPagProx;
  }

  /** Período atual e o imediatamente anterior, usado na comparação. */
  private static void periodo(int idx, LocalDate hoje, Dados r){
     // All ranges are inclusive, to match BETWEEN in the queries; options based on closed months
     // end on the day before the first of the current month.
     LocalDate mesAtual = hoje.withDayOfMonth(1);
     switch (idx){
        case 0:  // Mês atual: do dia 1 até hoje; compara com o mesmo trecho do mês passado
           r.ini = mesAtual; r.fim = hoje;
           r.antIni = mesAtual.minusMonths(1);
           // Caps the comparison at the length of the previous month: on day 31 after a 28-day
           // month, 1 plus min(31,28)-1 = 27 days gives day 28, so antFim never spills into the
           // current month.
           r.antFim = r.antIni.plusDays( Math.min(hoje.getDayOfMonth(), r.antIni.lengthOfMonth())-1 );
           return;
        case 1:  // Mês anterior fechado; compara com o retrasado
           r.ini = mesAtual.minusMonths(1); r.fim = mesAtual.minusDays(1);
           r.antIni = mesAtual.minusMonths(2); r.antFim = r.ini.minusDays(1);
           return;
        case 2: case 3: case 4:  // Últimos 3/6/12 meses fechados
           // For example, with n = 3 and today in May, ini is the first of February and fim the
           // last day of April; antIni is the first of the previous November and antFim the last
           // day of January.
           int n = idx==2 ? 3 : idx==3 ? 6 : 12;
           r.ini = mesAtual.minusMonths(n); r.fim = mesAtual.minusDays(1);
           r.antIni = mesAtual.minusMonths(2L*n); r.antFim = r.ini.minusDays(1);
           return;
        case 5:  // Ano atual
           r.ini = hoje.withDayOfYear(1); r.fim = hoje;
           r.antIni = r.ini.minusYears(1);
           // Year to date is compared with the same span one year earlier; minusYears turns 29
           // February into 28 February.
           r.antFim = hoje.minusYears(1);
           return;
        default:  // Ano anterior
           // The previous full calendar year, compared with the year before it.
           r.ini = hoje.withDayOfYear(1).minusYears(1);
           r.fim = hoje.withDayOfYear(1).minusDays(1);
           r.antIni = r.ini.minusYears(1); r.antFim = r.ini.minusDays(1);
           return;
     }
  }

  private void atualizar(){
     // A second refresh is ignored while any worker is running; the disabled controls normally
     // prevent it as well.
     if (ocupados>0)
        return;
     // The index is read on the event thread and captured, so the worker never touches the combo;
     // -1 falls back to the first period.
     final int idx = Math.max(0,cbPeriodo.getSelectedIndex());
     ocupa(true);
     lbAtualizado.setText("Carregando...");
     new SwingWorker<Dados,Void>(){
        protected Dados doInBackground() throws Exception {
           // Runs off the event thread on the shared static connection.
           return carrega(Aplicativo.con,idx);
        }
        // done runs on the event thread, so mostra may update components directly; get() wraps a
        // worker failure, which is why the cause's message is preferred.
        protected void done(){
           try{
              mostra(get());
              lbAtualizado.setText("Atualizado em "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
           }catch (Exception err){
              err.printStackTrace();
              lbAtualizado.setText("Erro ao carregar: "+(err.getCause()!=null ? err.getCause().getMessage() : err.getMessage()));
           }
           // Reached even after an error, so the controls are released. When mostra succeeded, the
           // list worker it started has already raised ocupados again, so the controls stay
           // disabled until the list loads as well.
           ocupa(false);
        }
     }.execute();
  }

  private void ocupa(boolean entra){
     // ocupados is a counter rather than a flag because the two loads overlap: it goes to 1 on
     // refresh, to 2 when mostra starts the list, back to 1 when the refresh finishes, and to 0
     // after the list does.
     ocupados += entra ? 1 : -1;
     boolean livre = ocupados<=0;
     btAtualizar.setEnabled(livre);
     btImprimir.setEnabled(livre);
     cbPeriodo.setEnabled(livre);
     cbLista.setEnabled(livre);
  }

  private static BigDecimal bd(BigDecimal v){
     // SUM yields NULL when no rows match; such sums become zero here.
     return v==null ? BigDecimal.ZERO : v;
  }

  private static java.sql.Date d(LocalDate l){
     return java.sql.Date.valueOf(l);
  }

  /** CHAR PAD vem espaçado à direita ("RV  "); normaliza na saída. */
  private static String txt(String s){
     return s==null ? "" : s.trim();
  }

  /**
   * Realizado por planejamento em um intervalo: quantidade e soma dos
   * sublançamentos de planejamento (CODSUBLANCA>0).
   */
  private static Map<String,Object[]> porPlano(Connection con,int emp,int fil,LocalDate ini,LocalDate fim)
     throws SQLException {
     // Returns one entry per trimmed plan code: the sub-entry count as an Integer at index 0 and
     // the sum as a BigDecimal at index 1, zero when NULL. An interval with no rows gives an empty
     // map.
     Map<String,Object[]> m = new HashMap<String,Object[]>();
     PreparedStatement ps = con.prepareStatement(
        "SELECT S.CODPLAN, COUNT(*), SUM(S.VLRSUBLANCA) "+
        "FROM FNSUBLANCA S "+
        "WHERE S.CODEMP=? AND S.CODFILIAL=? AND S.CODSUBLANCA>0 AND S.DATASUBLANCA BETWEEN ? AND ? "+
        "GROUP BY S.CODPLAN");
     ps.setInt(1,emp);
     ps.setInt(2,fil);
     ps.setDate(3,d(ini));
     ps.setDate(4,d(fim));
     ResultSet rs = ps.executeQuery();
     while (rs.next())
        m.put(txt(rs.getString(1)), new Object[]{ rs.getInt(2), bd(rs.getBigDecimal(3)) });
     rs.close(); ps.close();
     return m;
  }

  /**
   * Títulos em aberto com vencimento no intervalo: {soma, quantidade}.
   * No receber, juros e multa são descontados do valor a pagar.
   */
  private static Object[] aberto(Connection con,boolean receber,int emp,LocalDate ini,LocalDate fim)
     throws SQLException {
     // Receivables use statuses R1/RL and payables P1/PL; both require a positive amount still due
     // and a due date inside the interval. Each side takes the master branch code of its own table
     // from ListaCampos.
     String sql = receber
        ? "SELECT SUM(COALESCE(I.VLRAPAGITREC,0)-COALESCE(I.VLRJUROSITREC,0)-COALESCE(I.VLRMULTAITREC,0)), COUNT(*) "+
          "FROM FNITRECEBER I "+
          "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITREC IN ('R1','RL') AND I.VLRAPAGITREC>0 "+
          "AND I.DTVENCITREC BETWEEN ? AND ?"
        : "SELECT SUM(I.VLRAPAGITPAG), COUNT(*) "+
          "FROM FNITPAGAR I "+
          "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.STATUSITPAG IN ('P1','PL') AND I.VLRAPAGITPAG>0 "+
          "AND I.DTVENCITPAG BETWEEN ? AND ?";
     PreparedStatement ps = con.prepareStatement(sql);
     ps.setInt(1,emp);
     ps.setInt(2,ListaCampos.getMasterFilial(receber?"FNRECEBER":"FNPAGAR"));
     ps.setDate(3,d(ini));
     ps.setDate(4,d(fim));
     ResultSet rs = ps.executeQuery();
     // An aggregate query without GROUP BY returns exactly one row, so next() is not tested; with
     // no matches the sum is NULL and becomes zero, and COUNT gives 0.
     rs.next();
     Object[] o = new Object[]{ bd(rs.getBigDecimal(1)), rs.getInt(2) };
     rs.close(); ps.close();
     return o;
  }

  /**
   * Runs on the worker thread and touches no Swing component. It fills a fresh Dados in this
   * order: period ranges, all plans, the realised amount per plan for both periods, the
   * twelve-month series, then four open-account totals. Plans must load before the series loop,
   * because that loop skips rows whose plan is unknown.
   */
  Dados carrega(Connection con,int idx) throws SQLException {
     Dados r = new Dados();
     LocalDate hoje = LocalDate.now();
     periodo(idx,hoje,r);
     int emp = Aplicativo.iCodEmp;
     // Sub-entries, plans and installments each use the master branch that ListaCampos gives for
     // their own table.
     int fil = ListaCampos.getMasterFilial("FNSUBLANCA");

     // planejamento inteiro em memória; os códigos vêm com espaços à direita,
     // normaliza na chave e no pai para a descrição do pai ser encontrada
     PreparedStatement ps = con.prepareStatement(
        "SELECT CODPLAN, DESCPLAN, NIVELPLAN, TIPOPLAN, FINPLAN, CODSUBPLAN "+
        "FROM FNPLANEJAMENTO WHERE CODEMP=? AND CODFILIAL=?");
     ps.setInt(1,emp);
     ps.setInt(2,ListaCampos.getMasterFilial("FNPLANEJAMENTO"));
     ResultSet rs = ps.executeQuery();
     while (rs.next()){
        Plano p = new Plano();
        p.cod   = txt(rs.getString(1));
        p.desc  = txt(rs.getString(2));
        p.nivel = rs.getInt(3);
        p.tipo  = txt(rs.getString(4));
        p.fin   = txt(rs.getString(5));
        p.pai   = txt(rs.getString(6));
        r.planos.put(p.cod,p);
     }
     rs.close(); ps.close();
     // Parent descriptions are resolved only after every plan is in the map, so the order in which
     // the database returns rows does not matter.
     for (Plano p : r.planos.values()){
        Plano pai = r.planos.get(p.pai);
        p.descPai = pai==null ? "" : pai.desc;
     }

     // Both periods use the same query; the comparison map feeds the variation subtitles and the
     // Período anterior column.
     r.atual = porPlano(con,emp,fil,r.ini,r.fim);
     r.ant   = porPlano(con,emp,fil,r.antIni,r.antFim);

     // série dos 12 meses que terminam no mês do fim do período
     LocalDate mesFim = r.fim.withDayOfMonth(1);
     // Twelve month starts ending at the month of r.fim: the current month for Mês atual and Ano
     // atual, and the last closed month for the closed options.
     LocalDate mesIni = mesFim.minusMonths(11);
     DateTimeFormatter fm = DateTimeFormatter.ofPattern("MMM/yy",PT);
     for (int i=0;i<12;i++)
        r.rotulos[i] = mesIni.plusMonths(i).format(fm).replace(".","");
     ps = con.prepareStatement(
        "SELECT X.YM, X.CODPLAN, SUM(X.V) FROM ( "+
        "  SELECT EXTRACT(YEAR FROM S.DATASUBLANCA)*100+EXTRACT(MONTH FROM S.DATASUBLANCA) YM, "+
        "  S.CODPLAN CODPLAN, S.VLRSUBLANCA V "+
        "  FROM FNSUBLANCA S "+
        "  WHERE S.CODEMP=? AND S.CODFILIAL=? AND S.CODSUBLANCA>0 AND S.DATASUBLANCA BETWEEN ? AND ? "+
        ") X GROUP BY X.YM, X.CODPLAN");
     ps.setInt(1,emp);
     ps.setInt(2,fil);
     // The series range runs from mesIni to r.fim, so it can be wider or narrower than the chosen
     // period; for the twelve-closed-months option the two ranges match exactly.
     ps.setDate(3,d(mesIni));
     ps.setDate(4,d(r.fim));
     rs = ps.executeQuery();
     while (rs.next()){
        int ym = rs.getInt(1);
        // Maps year*100+month back to a slot from 0 to 11: with mesIni in month 11 of year Y, a
        // row for month 2 of Y+1 gives 1*12 + (2-11) = 3.
        int pos = (ym/100 - mesIni.getYear())*12 + (ym%100 - mesIni.getMonthValue());
        Plano p = r.planos.get(txt(rs.getString(2)));
        // Rows outside the window, or whose plan is not in planos, are dropped; plans of any type
        // other than R or D add nothing below.
        if (pos<0 || pos>11 || p==null)
           continue;
        double v = bd(rs.getBigDecimal(3)).doubleValue();
        if ("R".equals(p.tipo)) r.serieRec[pos] -= v;   // negativo: volta positivo
        else if ("D".equals(p.tipo)) r.serieDes[pos] += v;
     }
     rs.close(); ps.close();

     // A fixed lower bound for overdue installments; anything due before it is not counted.
     LocalDate muitoAntes = LocalDate.of(2000,1,1);
     Object[] o;
     // vencidos até ontem e a vencer nos próximos 30 dias
     o = aberto(con,true,emp,muitoAntes,hoje.minusDays(1));
     r.recVenc=(BigDecimal)o[0]; r.nRecVenc=((Integer)o[1]).intValue();
     // The upcoming window runs from today through 30 days ahead, 31 days in all; the overdue
     // window ends yesterday, so no installment is counted in both.
     o = aberto(con,true,emp,hoje,hoje.plusDays(30));
     r.recProx=(BigDecimal)o[0]; r.nRecProx=((Integer)o[1]).intValue();
     o = aberto(con,false,emp,muitoAntes,hoje.minusDays(1));
     r.pagVenc=(BigDecimal)o[0]; r.nPagVenc=((Integer)o[1]).intValue();
     o = aberto(con,false,emp,hoje,hoje.plusDays(30));
     r.pagProx=(BigDecimal)o[0]; r.nPagProx=((Integer)o[1]).intValue();

     // Commits when auto-commit is off, closing the transaction these reads ran in on the shared
     // connection.
     if (!con.getAutoCommit())
        con.commit();
     return r;
  }

  // ============================================================ tela

  private static String variacao(double atual,double ant,String ref){
     // A zero previous value avoids the division: the result is "sem movimento" when both values
     // are zero, and otherwise the reference followed by "sem movimento".
     if (ant==0)
        return atual==0 ? "sem movimento" : ref+" sem movimento";
     // Dividing by the absolute previous value makes the arrow follow the direction of change even
     // for negative results: going from -50 to -25 gives +50, an up arrow.
     double v = (atual-ant)/Math.abs(ant)*100;
     // Changes larger than 999% are written as text; others get one decimal with a comma, so 110
     // against 100 gives "▲ 10,0% vs período anterior".
     String num = Math.abs(v)>999 ? "mais de 999"
        : new BigDecimal(Math.abs(v)).setScale(1,RoundingMode.HALF_UP).toString().replace('.',',');
     return (v>0 ? SETA_ALTA+" "
            : v<0 ? SETA_QUEDA+" "
            : "= ")+num+"% vs "+ref;
  }

  private static String pct(double v){
     // new BigDecimal(double) takes the exact binary value before rounding half up to one decimal,
     // and the decimal point becomes a comma.
     return new BigDecimal(v).setScale(1,RoundingMode.HALF_UP).toString().replace('.',',')+"%";
  }

  private static String moedaCurta(double v){
     // Compact money: 1,234,567 gives "R$ 1,23 mi" and 15,400 gives "R$ 15,4 mil", with any minus
     // sign placed in front. Amounts under 10,000 in size are formatted in full by DashUI.MOEDA.
     double a=Math.abs(v);
     String sinal = v<0 ? "-" : "";
     if (a>=1000000) return sinal+"R$ "+new BigDecimal(a/1000000).setScale(2,RoundingMode.HALF_UP).toString().replace('.',',')+" mi";
     if (a>=10000)   return sinal+"R$ "+new BigDecimal(a/1000).setScale(1,RoundingMode.HALF_UP).toString().replace('.',',')+" mil";
     return DashUI.MOEDA.format(v);
  }

  private static String qtd(int n,String singular,String plural){
     // Uses the singular only for exactly 1; 0 takes the plural.
     return DashUI.INTEIRO.format(n)+" "+(n==1?singular:plural);
  }

  private static String formata(LocalDate l){
     return new SimpleDateFormat("dd/MM/yyyy").format(java.sql.Date.valueOf(l));
  }

  /** Realizado de um plano no map, se for do tipo pedido; receitas vêm
   *  negativas e voltam positivas. */
  private static double valor(Map<String,Plano> planos,Map<String,Object[]> m,
                              String cod,String tipo){
     // Returns 0 when the plan is unknown, has no entry in m, or is of another type, so callers
     // can sum over any key set without checks.
     Plano p=planos.get(cod); Object[] o=m.get(cod);
     if (p==null || o==null || !tipo.equals(p.tipo))
        return 0;
     double v=((BigDecimal)o[1]).doubleValue();
     return "R".equals(tipo) ? -v : v;
  }

  /**
   * Sums valor over every key of m, so unknown codes and plans of other types add 0; the receipt
   * total comes out positive.
   */
  private static double total(Map<String,Plano> planos,Map<String,Object[]> m,String tipo){
     double t=0;
     for (String cod : m.keySet())
        t+=valor(planos,m,cod,tipo);
     return t;
  }

  private void mostra(Dados r){
     // The snapshot is stored first, so the atualizarLista call at the end, and any later list
     // change, work from this data.
     dadosAtuais = r;
     double rec = total(r.planos,r.atual,"R");
     double des = total(r.planos,r.atual,"D");
     double recAnt = total(r.planos,r.ant,"R");
     double desAnt = total(r.planos,r.ant,"D");
     // The result of each period is receipts minus expenses, both positive from total.
     double res = rec-des, resAnt=recAnt-desAnt;

     String ref = "período anterior";
     lbPeriodo.setText(PERIODOS[Math.max(0,cbPeriodo.getSelectedIndex())]+": "+
        formata(r.ini)+" a "+formata(r.fim)+"   (comparado com "+formata(r.antIni)+
        " a "+formata(r.antFim)+")");

     kReceitas.set(moedaCurta(rec), variacao(rec,recAnt,ref), DashUI.CINZA);
     kReceitas.setSerie(r.serieRec, DashUI.VERDE);
     kDespesas.set(moedaCurta(des), variacao(des,desAnt,ref), DashUI.CINZA);
     kDespesas.setSerie(r.serieDes, DashUI.LARANJA);
     // A negative result turns the result card's accent, subtitle and sparkline red.
     kResultado.setAcento(res<0 ? DashUI.VERMELHO : DashUI.AZUL);
     kResultado.set(moedaCurta(res), variacao(res,resAnt,ref), res<0 ? DashUI.VERMELHO : DashUI.CINZA);
     double[] serieRes = new double[12];
     // The monthly result series, reused below for the per-month bars.
     for (int i=0;i<12;i++) serieRes[i] = r.serieRec[i]-r.serieDes[i];
     kResultado.setSerie(serieRes, res<0 ? DashUI.VERMELHO : DashUI.AZUL);

     // margem: mostra a do período anterior, não uma variação percentual
     double margem = rec==0 ? 0 : res/rec*100;
     double margemAnt = recAnt==0 ? 0 : resAnt/recAnt*100;
     kMargem.set(rec==0 ? "-" : pct(margem),
        rec==0 ? "sem receitas no período" : "período anterior: "+(recAnt==0 ? "-" : pct(margemAnt)),
        DashUI.CINZA);

     // contas em aberto; no receber, só o principal
     kRecVenc.set(moedaCurta(r.recVenc.doubleValue()),
        r.nRecVenc==0 ? "nada vencido" : qtd(r.nRecVenc,"parcela","parcelas")+
        " (só o principal)", DashUI.CINZA);
     kRecProx.set(moedaCurta(r.recProx.doubleValue()),
        r.nRecProx==0 ? "nenhum vencimento" : qtd(r.nRecProx,"parcela","parcelas"), DashUI.CINZA);
     kPagVenc.set(moedaCurta(r.pagVenc.doubleValue()),
        r.nPagVenc==0 ? "nada vencido" : qtd(r.nPagVenc,"parcela","parcelas"), DashUI.CINZA);
     kPagProx.set(moedaCurta(r.pagProx.doubleValue()),
        r.nPagProx==0 ? "nenhum vencimento" : qtd(r.nPagProx,"parcela","parcelas"), DashUI.CINZA);

     cMeses.set(r.serieRec, r.serieDes, r.rotulos);

     List<DashUI.Barras.Item> itens = new ArrayList<DashUI.Barras.Item>();
     for (int i=0;i<12;i++){
        double v = serieRes[i];
        // margem do mês ao lado do valor
        double m = r.serieRec[i]==0 ? 0 : v/r.serieRec[i]*100;
        // Bar length is the absolute monthly result truncated to int and capped at
        // Integer.MAX_VALUE; the sign shows only in the colour and the text.
        itens.add(new DashUI.Barras.Item(r.rotulos[i],
           (int)Math.min(Integer.MAX_VALUE,Math.abs(v)),
           moedaCurta(v) + (r.serieRec[i]==0 ? "" : "  |  margem "+pct(m)),
           v<0 ? DashUI.VERMELHO : DashUI.VERDE));
     }
     bResultado.set(itens,"Receitas - despesas; verde: sobrou, vermelho: faltou");

     bReceitas.set( topPlanos(r,"R",rec, new Color[]{
           DashUI.VERDE,new Color(13,148,136),DashUI.AZUL,DashUI.ROXO,
           new Color(100,160,90),DashUI.CINZA}),
        "Total do período: "+DashUI.MOEDA.format(rec));
     bDespesas.set( topPlanos(r,"D",des, new Color[]{
           DashUI.LARANJA,DashUI.VERMELHO,new Color(190,100,30),DashUI.ROXO,
           new Color(160,100,140),DashUI.CINZA}),
        "Total do período: "+DashUI.MOEDA.format(des));

     // combo: mantém a seleção durante a remontagem
     final int sel = cbLista.getSelectedIndex();
     // sel was read before removeAllItems clears the combo; on the first load it is -1, so the
     // first list is chosen.
     montandoCombo = true;
     cbLista.removeAllItems();
     cbLista.addItem("Receitas por planejamento");
     cbLista.addItem("Despesas por planejamento");
     cbLista.addItem("Últimos lançamentos de planejamento");
     cbLista.addItem("Datas suspeitas nos lançamentos (conferir)");
     cbLista.addItem("Planejamentos sem uso há mais de 12 meses");
     // Selecting while montandoCombo is still true keeps the listener from loading; the single
     // explicit atualizarLista call below does the load instead.
     cbLista.setSelectedIndex(sel>=0 ? sel : 0);
     montandoCombo = false;
     atualizarLista();
  }

  /** Os 8 maiores planejamentos de um tipo no período; o restante vai para "Demais". */
  private List<DashUI.Barras.Item> topPlanos(Dados r,String tipo,double totalTipo,Color[] paleta){
     // Collects the non-zero realised values of the given type from the current period, each with
     // its plan description.
     List<Object[]> lista = new ArrayList<Object[]>();
     for (String cod : r.atual.keySet()){
        double v = valor(r.planos,r.atual,cod,tipo);
        if (v!=0)
           lista.add(new Object[]{ r.planos.get(cod).desc, Double.valueOf(v) });
     }
     Collections.sort(lista,new Comparator<Object[]>(){
        public int compare(Object[] a,Object[] b){
           // Sorts in descending order of value, so any negative values end up last.
           return ((Double)b[1]).compareTo((Double)a[1]);
        }
     });
     List<DashUI.Barras.Item> itens = new ArrayList<DashUI.Barras.Item>();
     double resto=0; int n=0;
     for (Object[] o : lista){
        double v = ((Double)o[1]).doubleValue();
        // The first eight entries get their own bars, with lengths clamped to
        // 0..Integer.MAX_VALUE, so negative values draw no bar. Ranks 0 to 4 take their own
        // palette colour, ranks 5 to 7 share the colour at length-2, and the last colour is kept
        // for Demais.
        if (n<8)
           itens.add(new DashUI.Barras.Item((String)o[0],
              (int)Math.min(Integer.MAX_VALUE,Math.max(0,v)),
              moedaCurta(v)+(totalTipo>0 ? "  |  "+pct(v/totalTipo*100) : ""),
              paleta[Math.min(n,paleta.length-2)]));
        else
           resto += v;
        n++;
     }
     // Everything past the eighth entry is summed into one Demais bar that carries the count; for
     // example, 11 plans give "Demais (3)".
     if (n>8)
        itens.add(new DashUI.Barras.Item("Demais ("+(n-8)+")",
           (int)Math.min(Integer.MAX_VALUE,Math.max(0,resto)),
           moedaCurta(resto)+(totalTipo>0 ? "  |  "+pct(resto/totalTipo*100) : ""),
           paleta[paleta.length-1]));
     return itens;
  }

  // ================================================================ listas

  private static class Lista {
     /**
      * Holds everything mostraLista needs: the title for the label, column names, preferred widths
      * by column, the indexes of right-aligned columns, and rows of display values.
      */
     String titulo;
     String[] colunas;
     int[]    larguras, direita;
     List<Object[]> linhas = new ArrayList<Object[]>();
  }

  private void atualizarLista(){
     // Works from the last loaded snapshot; until the first load completes there is nothing to
     // list.
     final Dados r = dadosAtuais;
     if (r==null) return;
     // The mode is read on the event thread; values 0 to 4 follow the order in which mostra adds
     // the cbLista items.
     final int modo = Math.max(0,cbLista.getSelectedIndex());
     lbTituloLista.setText("Carregando...");
     // Counted as a worker, so printing and refresh wait for it.
     ocupa(true);
     new SwingWorker<Lista,Void>(){
        protected Lista doInBackground() throws Exception {
           return monta(Aplicativo.con,r,modo);
        }
        protected void done(){
           try{
              mostraLista(get());
           }catch (Exception err){
              err.printStackTrace();
              // On error the table keeps its previous rows, and only the title reports the
              // failure.
              lbTituloLista.setText("Erro ao consultar a lista");
           }
           ocupa(false);
        }
     }.execute();
  }

  private void mostraLista(Lista l){
     lbTituloLista.setText(l.titulo);
     // setDataVector rebuilds the table columns, which drops the widths and renderers set for a
     // previous list, so they are applied again below.
     modeloLista.setDataVector(new Object[0][0], l.colunas);
     for (Object[] o : l.linhas)
        modeloLista.addRow(o);
     // Bounded by both the widths array and the column count, so neither index runs past the
     // other.
     for (int i=0;i<l.larguras.length && i<tabLista.getColumnCount();i++)
        tabLista.getColumnModel().getColumn(i).setPreferredWidth(l.larguras[i]);
     DefaultTableCellRenderer dirR = new DefaultTableCellRenderer();
     dirR.setHorizontalAlignment(SwingConstants.RIGHT);
     for (int c : l.direita)
        tabLista.getColumnModel().getColumn(c).setCellRenderer(dirR);
  }

  private static String finalidade(String f){
     // An empty code gives an empty cell, and an unlisted code keeps the code with an empty label,
     // such as "XX - "; "RV" gives "RV - Receita sobre vendas".
     return (f==null || f.length()==0) ? "" : f+" - "+(FINALIDADES.containsKey(f)?FINALIDADES.get(f):"");
  }

  /** Monta a lista escolhida; roda fora da EDT. */
  private Lista monta(Connection con,final Dados r,int modo) throws SQLException {
     // Runs on the worker thread. Modes 0 and 1 are derived from the snapshot without a query and
     // return early; the other modes prepare one statement each, which the shared code after the
     // switch runs and turns into display rows.
     Lista l = new Lista();
     int emp = Aplicativo.iCodEmp;
     int fil = ListaCampos.getMasterFilial("FNSUBLANCA");
     SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
     PreparedStatement ps; ResultSet rs;
     LocalDate hoje = LocalDate.now();

     switch (modo){
        case 0: case 1: {  // receitas / despesas por planejamento no período
           final String tipo = modo==0 ? "R" : "D";
           // The share column is measured against the same type total that the summary cards use.
           final double totalTipo = total(r.planos,r.atual,tipo);
           l.titulo = (modo==0 ? "Receitas" : "Despesas")+" por planejamento, de "+
              formata(r.ini)+" a "+formata(r.fim);
           l.colunas = new String[]{ "Código","Planejamento","Grupo","Finalidade",
              "Lançamentos","Valor","% do total","Período anterior","Variação" };
           l.larguras = new int[]{ 110,230,170,170,90,120,80,120,90 };
           // The right-aligned columns are the numeric ones, from Lançamentos onward.
           l.direita = new int[]{ 4,5,6,7,8 };
           final String tipoOrd=tipo;
           List<String> cods = new ArrayList<String>();
           for (String cod : r.atual.keySet())
              if (valor(r.planos,r.atual,cod,tipo)!=0)
                 cods.add(cod);
           // planos com realizado só no período anterior também entram
           for (String cod : r.ant.keySet())
              if (!cods.contains(cod) && valor(r.planos,r.ant,cod,tipo)!=0)
                 cods.add(cod);
           // Sorted by current value in descending order; plans found only in the previous period
           // have a current value of 0 and sort after the positive ones.
           Collections.sort(cods,new Comparator<String>(){
              public int compare(String a,String b){
                 return Double.compare(valor(r.planos,r.atual,b,tipoOrd),
                                       valor(r.planos,r.atual,a,tipoOrd));
              }
           });
           for (String cod : cods){
              Plano p=r.planos.get(cod);
              double v=valor(r.planos,r.atual,cod,tipo), a=valor(r.planos,r.ant,cod,tipo);
              // The count comes from the current period only, so plans present only in the
              // comparison period show 0.
              Object[] q=r.atual.get(cod);
              // The variation cell shows "novo" when there was no previous value but there is a
              // current one, and is empty when both are zero. Otherwise it shows the direction and
              // size of the change: 80 after 100 gives "-20,0%".
              l.linhas.add(new Object[]{ p.cod, p.desc, p.descPai, finalidade(p.fin),
                 q==null ? "0" : String.valueOf(q[0]),
                 DashUI.MOEDA.format(v),
                 totalTipo>0 ? pct(v/totalTipo*100) : "",
                 DashUI.MOEDA.format(a),
                 a==0 ? (v==0 ? "" : "novo") : (v>=a?"+":"-")+pct(Math.abs((v-a)/a*100)) });
           }
           return l;
        }
        case 2: {  // últimos lançamentos de planejamento no período
           l.titulo = "Últimos lançamentos de planejamento, de "+formata(r.ini)+
              " a "+formata(r.fim)+" (até 100)";
           l.colunas = new String[]{ "Documento","Data","Histórico","Planejamento","Tipo","Valor" };
           l.larguras = new int[]{ 110,90,380,230,100,120 };
           l.direita = new int[]{ 5 };
           // Joins the header entry for the document and history, and the plan for its description
           // and type; rows come newest first, at most 100.
           ps = con.prepareStatement(
              "SELECT FIRST 100 L.DOCLANCA, S.DATASUBLANCA, COALESCE(L.HISTBLANCA,''), "+
              "P.DESCPLAN, P.TIPOPLAN, S.VLRSUBLANCA "+
              "FROM FNSUBLANCA S, FNLANCA L, FNPLANEJAMENTO P "+
              "WHERE L.CODEMP=S.CODEMP AND L.CODFILIAL=S.CODFILIAL AND L.CODLANCA=S.CODLANCA "+
              "AND P.CODEMP=S.CODEMPPN AND P.CODFILIAL=S.CODFILIALPN AND P.CODPLAN=S.CODPLAN "+
              "AND S.CODEMP=? AND S.CODFILIAL=? AND S.CODSUBLANCA>0 AND S.DATASUBLANCA BETWEEN ? AND ? "+
              "ORDER BY S.DATASUBLANCA DESC, S.CODLANCA DESC");
           ps.setInt(1,emp); ps.setInt(2,fil); ps.setDate(3,d(r.ini)); ps.setDate(4,d(r.fim));
           break;
        }
        case 3: {  // lançamentos de conta com data antes de 2000 ou mais de um ano à frente
           l.titulo = "Lançamentos com data suspeita (antes de 2000 ou mais de 1 ano à frente): "+
              "corrija a data, senão o saldo da conta fica errado (até 100)";
           l.colunas = new String[]{ "Documento","Data","Histórico","Conta","Tipo","Valor" };
           l.larguras = new int[]{ 110,90,380,230,100,120 };
           l.direita = new int[]{ 5 };
           // Uses CODSUBLANCA=0 rows joined to FNCONTA, unlike the plan rows with CODSUBLANCA>0
           // used elsewhere. It lists entries dated before 2000 or more than a year ahead, oldest
           // first, marking positive values as Entrada and all others as Saída.
           ps = con.prepareStatement(
              "SELECT FIRST 100 L.DOCLANCA, S.DATASUBLANCA, COALESCE(L.HISTBLANCA,''), "+
              "COALESCE(C.DESCCONTA,''), CASE WHEN S.VLRSUBLANCA>0 THEN 'Entrada' ELSE 'Saída' END, "+
              "S.VLRSUBLANCA "+
              "FROM FNSUBLANCA S, FNLANCA L, FNCONTA C "+
              "WHERE L.CODEMP=S.CODEMP AND L.CODFILIAL=S.CODFILIAL AND L.CODLANCA=S.CODLANCA "+
              "AND C.CODEMP=S.CODEMPPN AND C.CODFILIAL=S.CODFILIALPN AND C.CODPLAN=S.CODPLAN "+
              "AND S.CODEMP=? AND S.CODFILIAL=? AND S.CODSUBLANCA=0 "+
              "AND ( S.DATASUBLANCA < ? OR S.DATASUBLANCA > ? ) "+
              "ORDER BY S.DATASUBLANCA, S.CODLANCA");
           ps.setInt(1,emp); ps.setInt(2,fil);
           ps.setDate(3,d(LocalDate.of(2000,1,1))); ps.setDate(4,d(hoje.plusYears(1)));
           break;
        }
        default: {  // planejamentos analíticos sem uso há mais de 12 meses
           l.titulo = "Planejamentos analíticos de receita e despesa sem lançamento há mais de "+
              "12 meses (candidatos a inativar ou juntar)";
           l.colunas = new String[]{ "Código","Planejamento","Grupo","Finalidade","Último lançamento","Lançamentos" };
           l.larguras = new int[]{ 110,260,190,190,120,100 };
           l.direita = new int[]{ 5 };
           // Fetches the last date and the count per plan from 2000 up to today; the selection of
           // dormant plans happens in Java after the query.
           ps = con.prepareStatement(
              "SELECT S.CODPLAN, MAX(S.DATASUBLANCA), COUNT(*) "+
              "FROM FNSUBLANCA S WHERE S.CODEMP=? AND S.CODFILIAL=? AND S.CODSUBLANCA>0 "+
              "AND S.DATASUBLANCA BETWEEN ? AND ? GROUP BY S.CODPLAN");
           ps.setInt(1,emp); ps.setInt(2,fil); ps.setDate(3,d(LocalDate.of(2000,1,1))); ps.setDate(4,d(hoje));
           break;
        }
     }

     rs = ps.executeQuery();
     // In mode 4 the rows are keyed by plan and checked against every plan in the snapshot, so
     // plans never used appear too; the other modes map the six result columns one to one.
     if (modo==4){
        Map<String,Object[]> ult = new HashMap<String,Object[]>();
        while (rs.next())
           ult.put(txt(rs.getString(1)), new Object[]{ rs.getDate(2), rs.getInt(3) });
        List<Plano> dormentes = new ArrayList<Plano>();
        // The cutoff is twelve months before today; a plan qualifies at level 6 with type R or D
        // when it has no rows at all or its last date falls strictly before the cutoff.
        final java.sql.Date corte=d(hoje.minusMonths(12));
        for (Plano p : r.planos.values())
           if (p.nivel==6 && ("R".equals(p.tipo)||"D".equals(p.tipo))
              && (ult.get(p.cod)==null || ((java.sql.Date)ult.get(p.cod)[0]).before(corte)))
              dormentes.add(p);
        final Map<String,Object[]> ultF=ult;
        // Ordered by plain string comparison of the trimmed codes.
        Collections.sort(dormentes,new Comparator<Plano>(){
           public int compare(Plano a,Plano b){  return a.cod.compareTo(b.cod); }
        });
        for (Plano p : dormentes){
           Object[] u=ultF.get(p.cod);
           l.linhas.add(new Object[]{ p.cod,p.desc,p.descPai,finalidade(p.fin),
              u==null ? "nunca usado" : df.format((java.sql.Date)u[0]),
              u==null ? "0" : String.valueOf(u[1]) });
        }
     } else {
        while (rs.next())
           l.linhas.add(new Object[]{ txt(rs.getString(1)),
              rs.getDate(2)==null ? "" : df.format(rs.getDate(2)),
              txt(rs.getString(3)), txt(rs.getString(4)),
              // no modo 2 traduz o R/D do plano
              (modo==2) ? ("R".equals(txt(rs.getString(5))) ? "Receita" : "Despesa") : txt(rs.getString(5)),
              DashUI.MOEDA.format(bd(rs.getBigDecimal(6))) });
     }
     rs.close(); ps.close();
     // The same commit as in carrega, closing the read transaction on the shared connection.
     if (!con.getAutoCommit())
        con.commit();
     return l;
  }

}
