/*
 * A Swing dialog that synchronizes associates and their charges between the local database held in
 * the inherited con connection and a MySQL database in the cloud reached through conexaoMySQL. The
 * Executar button starts a background process: processarTudo first copies cloud wusuario rows into
 * local VDCLIENTE, then turns cloud cobranca rows into local FNRECEBER and FNITRECEBER records,
 * and the flag bOcorreuErros tells the final status line which message to show. Static helpers let
 * other screens push one associate or a set of local receivables to the cloud, remove cloud rows
 * by id, and read the next cloud sequence numbers. Private helpers read local codes, the planning
 * account for a receivable and whether an associate exists. Each helper that opens its own MySQL
 * connection closes it in a finally block through fecharConexao.
 */
package erp.associados;

import erp.funcoes.Funcoes;
import erp.funcoes.MakerSQL;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.elsatia.acao.Processo;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ProcessoSec;

/**
 * Dialog and listener in one class: the button's action runs on a background process and writes
 * progress into lbStatus through state. The local connection comes from the inherited con field.
 */
public class ESincroniza extends EEDialogo implements ActionListener {

  private static final long serialVersionUID = 1L;
  private JPanelPad pin = new JPanelPad();
  private JButton btProcessar = new JButton("Executar agora!", Icone.novo("btExecuta.gif"));
  private JTextFieldPad txtDatainiAssoc = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
  private JTextFieldPad txtDatafinAssoc = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
  private JTextFieldPad txtDatalimAssoc = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
  private JTextFieldPad txtDatainiReceb = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
  private JTextFieldPad txtDatafinReceb = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
  private JTextFieldPad txtDatalimReceb = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
  /**
   * The two date fields below are never placed on the panel; the associates loop uses them only to
   * hold the cloud and local change dates before comparing them.
   */
  private JTextFieldPad txtDataAtualNuvem = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
  private JTextFieldPad txtDataAtualLocal = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
  /**
   * Its string value is read once per run to decide whether associates are matched by insertion
   * moment only, or by insertion or change moment.
   */
  private JCheckBoxPad cbAtualizaTodos = new JCheckBoxPad("Atualizar todos?", "N", "S");
  private JLabelPad lbStatus = new JLabelPad();
  boolean bRunProcesso = false;
  /**
   * When false, associates that already exist locally only get their voting flags refreshed. When
   * true, every cloud row in the range gets a full write. Reset from the checkbox on every run.
   */
  boolean atualizaCli = false;
  boolean processaCli = true;
  /**
   * No shown code changes this flag or processaRec, so the receivables phase always runs and
   * always skips cloud charges that already have a local item.
   */
  boolean atualizaRec = false;
  boolean processaRec = true;
  /**
   * Cleared at the start of each sync method and set by any catch block during the run. It is read
   * after processarTudo to pick the final status text.
   */
  boolean bOcorreuErros = false;
  
  public static final String DRIVER = "com.mysql.jdbc.Driver";
  /**
   * Being static final, the URL and credentials are read from Aplicativo once, when the class is
   * initialized; later changes to those Aplicativo fields do not reach these constants.
   */
  public static final String URL = "jdbc:mysql://" + Aplicativo.strBancoNuvem + ":3306/abh_dados";
  public static final String USER = Aplicativo.strUsuarioNuvem;
  public static final String PASSWORD = Aplicativo.strSenhaNuvem;  

  /**
   * Builds the absolute-positioned form: one date range for associates, the update-all checkbox,
   * one date range for receivables, the run button and a status label. It then fills both ranges
   * with default dates.
   */
  public ESincroniza() {
    super();
    setTitulo("Sincroniza Bancos de Dados");
    setAtribos(100, 100, 350, 300);
    Container c = getContentPane();
    c.setLayout(new BorderLayout());
    c.add(pin, BorderLayout.CENTER);
    
    JLabelPad lbLinha = new JLabelPad();
    lbLinha.setBorder(BorderFactory.createEtchedBorder());
    JLabelPad lbPeriodo = new JLabelPad("Período para pesquisa de Associados:", SwingConstants.LEFT);
    lbPeriodo.setOpaque(true);
    pin.adic(lbPeriodo, 7, 10, 220, 20);
    pin.adic(lbLinha, 5, 20, 300, 40);
    pin.adic(new JLabelPad("De:"), 10, 30, 30, 20);
    pin.adic(txtDatainiAssoc, 40, 30, 97, 20);
    pin.adic(new JLabelPad("Até:"), 152, 30, 37, 20);
    pin.adic(txtDatafinAssoc, 190, 30, 100, 20);
    pin.adic(cbAtualizaTodos, 7, 65, 300, 20);
    // The checkbox starts unchecked, so by default only associates registered in the range are
    // considered.
    cbAtualizaTodos.setVlrString("N");

    JLabelPad lbLinha1 = new JLabelPad();
    lbLinha1.setBorder(BorderFactory.createEtchedBorder());
    JLabelPad lbPeriodo1 = new JLabelPad("Período para pesquisa de Recebimentos:", SwingConstants.LEFT);
    lbPeriodo1.setOpaque(true);
    pin.adic(lbPeriodo1, 7, 100, 240, 20);
    pin.adic(lbLinha1, 5, 110, 300, 40);
    pin.adic(new JLabelPad("De:"), 10, 120, 30, 20);
    pin.adic(txtDatainiReceb, 40, 120, 97, 20);
    pin.adic(new JLabelPad("Até:"), 152, 120, 37, 20);
    pin.adic(txtDatafinReceb, 190, 120, 100, 20);
    pin.adic(btProcessar, 10, 160, 180, 30);
    
    lbStatus.setForeground(Color.blue);
    pin.adic(lbStatus, 10, 200, 400, 20);
    
    adicBotaoSair();
    
    // Both ranges default to the last four days up to today: if today is day 10 of a month, the
    // initial date becomes day 6 and the final date day 10.
    GregorianCalendar cDataIni = new GregorianCalendar();
    cDataIni.add(Calendar.DATE, -4);
    txtDatainiAssoc.setVlrDate(cDataIni.getTime());
    txtDatafinAssoc.setVlrDate(new Date());
    txtDatalimAssoc.setVlrString("01/12/2022");

    txtDatainiReceb.setVlrDate(cDataIni.getTime());
    txtDatafinReceb.setVlrDate(new Date());
    btProcessar.addActionListener(this);
    state("Aguardando...");
  }
  
  /**
   * Only the Executar button is handled. After confirmation, the sync runs inside a ProcessoSec so
   * that the dialog can keep refreshing lbStatus while rows are processed.
   */
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == btProcessar) {
      // Any answer other than Yes leaves the button enabled and nothing runs.
      if (Funcoes.mensagemConfirma(null, "ATENÇÃO!!!\nEsta operação executará a atualização dos bancos de dados locais e da rede.\n Deseja continuar?") != JOptionPane.YES_OPTION)
        return;
      // The first Processo only repaints the status label. The second does the whole job: open the
      // cloud connection, sync, close it and report.
      final ProcessoSec pSec = new ProcessoSec(100, new Processo() {

        public void run() {
          lbStatus.updateUI();
        }
      }, new Processo() {

        public void run() {
          Connection Con0, Con1;
          // The local side reuses the dialog's inherited connection, which is not closed here. The
          // cloud connection is opened per run and closed after processarTudo returns.
          Con0 = con;
          Con1 = conexaoMySQL();
          processaCli = true;
          // Read inside the task, so the checkbox state at the moment the process runs decides the
          // matching mode.
          atualizaCli = cbAtualizaTodos.getVlrString().equals("S");
          processarTudo(Con0, Con1);
          fecharConexao(Con1);
          if (bOcorreuErros)
            state("Atualização finalizada com erros!");
          else
            state("Atualização finalizada com sucesso!");
          // The button is disabled below before the process starts and is re-enabled only at the
          // end of the task, which prevents a second run overlapping the first.
          btProcessar.setEnabled(true);
        }
      });
      bRunProcesso = true;
      btProcessar.setEnabled(false);
      pSec.iniciar();
    }
  }
  
  /**
   * Single place that writes progress text; the sync loops call it once per row with the id and
   * name being handled.
   */
  public void state(String sStatus) {
    lbStatus.setText(sStatus);
  }
  
  /**
   * Passes the connection straight to EEDialogo, which stores the con field that every local query
   * in this class uses.
   */
  public void setConexao(Connection cn) {

    super.setConexao(cn);

  }
  
  /**
   * Loads the MySQL JDBC driver by name and opens a connection with the class constants. On any
   * failure it shows an error dialog and returns null, so callers must handle a null connection.
   */
  public static Connection conexaoMySQL() {
    Connection con = null;
    try {
        Class.forName(DRIVER);
        DriverManager.setLoginTimeout(60000);
        con = DriverManager.getConnection(URL, USER, PASSWORD);
    } catch (Exception e) {
        Funcoes.mensagemErro(null,"Erro ao criar conexão com os bancos de dados! " + e.toString());
        e.printStackTrace();
    }
    return con;
  }
  
  /**
   * Null-tolerant close; a failed close is printed and not rethrown, so it can sit in finally
   * blocks without hiding the original exception.
   */
  private static void fecharConexao(Connection conexao) {
    if (conexao == null)
      return;
    try {
      conexao.close();
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Runs two independent phases, associates then receivables, each inside its own try block. A
   * failure in the first phase sets bOcorreuErros and shows an error, but does not stop the second
   * phase. It returns early, without touching any data, on an inverted date range or a missing
   * connection.
   */
  private void processarTudo(Connection Con0, Connection Con1) {
    // Checks both ranges before any query, so an invalid receivables range also blocks the
    // associates phase.
    if ( txtDatafinAssoc.getVlrDate().before(txtDatainiAssoc.getVlrDate()) ) {
      Funcoes.mensagemInforma(this,"Data final anterior a data inicial!");
      txtDatainiAssoc.requestFocus();
      return;
    }
    if ( txtDatafinReceb.getVlrDate().before(txtDatainiReceb.getVlrDate()) ) {
      Funcoes.mensagemInforma(this,"Data final anterior a data inicial!");
      txtDatainiReceb.requestFocus();
      return;
    }
    // conexaoMySQL returns null after its own error dialog, so a failed cloud login ends the run
    // here.
    if (Con0 == null || Con1 == null) {
      Funcoes.mensagemErro(this, "Erro ao processar!\nErro ao conectar com banco de dados. Operação abortada.");
      return;
    }
    StringBuffer      sSQL0 = new StringBuffer();
    StringBuffer      sSQL1 = new StringBuffer();
    boolean           alteraCli = true;
    boolean           bReg = false;
    // Cleared here rather than in the caller, so the flag only reflects errors of this run.
    bOcorreuErros = false;
    
    if (processaCli) {
      try {
        // The bounds are widened to whole days: the final date is set to 23:59:59 and the initial
        // date to 00:00:00. With both fields on the same day, that whole day is covered.
        Calendar dataFinal = Calendar.getInstance();
        dataFinal.setTime(txtDatafinAssoc.getVlrDate());
        dataFinal.set(Calendar.HOUR_OF_DAY, 23);
        dataFinal.set(Calendar.MINUTE, 59);
        dataFinal.set(Calendar.SECOND,59);
        
        Calendar dataInicial = Calendar.getInstance();
        dataInicial.setTime(txtDatainiAssoc.getVlrDate());
        dataInicial.set(Calendar.HOUR_OF_DAY, 0);
        dataInicial.set(Calendar.MINUTE, 0);
        dataInicial.set(Calendar.SECOND,0);
        
        sSQL1.delete(0,sSQL1.length());
        sSQL1.append("SELECT * FROM wusuario ");
        // Without update-all, only rows registered inside the range (CNSCADMOM) are read. With it,
        // rows changed inside the range (CNSALTMOM) are also read, so edits made in the cloud are
        // picked up.
        if (! atualizaCli ) {
          sSQL1.append("WHERE CNSCADMOM BETWEEN ? AND ? ");
        }
        else {
          sSQL1.append("WHERE ( ( CNSCADMOM BETWEEN ? AND ? ) ");
          sSQL1.append("OR ( CNSALTMOM BETWEEN ? AND ? ) ) ");
        }
        sSQL1.append("ORDER BY IDUSUARIO ASC ");
        MakerSQL s1 = new MakerSQL(Con1, sSQL1.toString(), 9);
        // The values are bound in the same order as the question marks in the text above, start
        // before end, CNSCADMOM before CNSALTMOM; changing the SQL requires changing this list to
        // match.
        if (! atualizaCli ) {
          s1.addCampoWhere("CNSCADMOM", new Timestamp(dataInicial.getTimeInMillis()).toString());
          s1.addCampoWhere("CNSCADMOM", new Timestamp(dataFinal.getTimeInMillis()).toString());
        }
        else {
          s1.addCampoWhere("CNSCADMOM", new Timestamp(dataInicial.getTimeInMillis()).toString());
          s1.addCampoWhere("CNSCADMOM", new Timestamp(dataFinal.getTimeInMillis()).toString());
          s1.addCampoWhere("CNSALTMOM", new Timestamp(dataInicial.getTimeInMillis()).toString());
          s1.addCampoWhere("CNSALTMOM", new Timestamp(dataFinal.getTimeInMillis()).toString());
        }
        s1.montaStatement();
        s1.executaStatement();
        MakerSQL s0;
        
        while (s1.getRS().next()) {
          // Company and branch come from the application and from the master branch of VDCLIENTE,
          // so every local lookup and write in this loop uses the same keys.
          Integer   icodemp = Aplicativo.iCodEmp;
          Integer icodfilial = ListaCampos.getMasterFilial("VDCLIENTE");
          Integer   icodcli = s1.getInt("IDUSUARIO", 0);
          // A cloud row without IDUSUARIO (read as the default 0) has no local code to map to and
          // is skipped.
          if (icodcli == 0)
            continue;
          // Looks up the local associate with the same code. Only when it exists does the loop
          // take the short path of refreshing voting flags; otherwise it falls through to the full
          // write.
          if (!atualizaCli) {
            s0 = new MakerSQL(Con0, 9, "VDCLIENTE");
            s0.addCampoWhere("CODEMP", icodemp);
            s0.addCampoWhere("CODFILIAL", icodfilial);
            s0.addCampoWhere("CODCLI", icodcli);
            s0.montaStatement();
            s0.executaStatement();
            bReg = s0.getRS().next();
            if (bReg) {
              // When both change dates are present and the cloud date is before the local date,
              // the local record is newer and is left untouched. If either date is missing, the
              // flags are always refreshed.
              Date dtNuvem = s1.getDate("CNSALTMOM", null);
              Date dtLocal = s0.getDate("DTALT", null);
              if (dtNuvem != null && dtLocal != null) {
                txtDataAtualNuvem.setVlrDate(dtNuvem);
                txtDataAtualLocal.setVlrDate(dtLocal);
                if (txtDataAtualNuvem.getVlrDate().before(txtDataAtualLocal.getVlrDate())) {
                  s0.encerraStatement();
                  continue;
                }
              }
              state("Atualizando Assoc.: "+icodcli+" - "+
              (s1.getString("FNAME", "")+" "+s1.getString("LNAME", "")).trim());
              // Only HABVOTAR, VOTOU and EMAILENVIADO are copied for an existing associate; all
              // other local fields stay as they are.
              atualizaAssocVotacao(s1, s0, Con0);
              s0.encerraStatement();
              continue;
            }
          }
          // Reached for associates with no local row, and for every row when update-all is
          // checked.
          state("Assoc.: "+icodcli+" - "+
                (s1.getString("FNAME", "")+" "+s1.getString("LNAME", "")).trim());

          // The associate counts as active only when the cloud USERNAME is present and not empty.
          String    sAtivo = "N";
          if (s1.getString("USERNAME", null) != null && !s1.getString("USERNAME", null).equals(""))
            sAtivo = "S";
          else
            sAtivo = "N";
            
          // Spaces, parentheses and hyphens are stripped so the length test below works on digits
          // only.
          String sFone = s1.getString("FONE", "").replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
          String sFax  = s1.getString("FAX", "").replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
          String sDDD;
          // Telefone com 10 ou mais digitos traz o DDD nos dois primeiros
          if (sFone.length() >= 10) {
            // Example: "(11) 3456-7890" becomes "1134567890", ten digits, so sDDD is "11" and
            // sFone is "34567890". A shorter number keeps the cloud DDD column, and an empty
            // number becomes null.
            sDDD = sFone.substring(0,2);
            sFone = sFone.substring(2);
          }
          else {
            sDDD = s1.getString("DDD", null);
            sFone = sFone.equals("") ? null : sFone;
          }
          if (sFax.length() >= 10) {
            // The fax drops its first two digits the same way, but the DDD written for the fax
            // columns is always the one taken from the phone.
            sFax = sFax.substring(2);
          }
          else {
            sFax = sFax.equals("") ? null : sFax;
          }
              
          // The full record is written with CODCLI, CODFILIAL and CODEMP registered as matching
          // fields below. The same address, phone and fax values fill the main, billing and
          // delivery column groups.
          MakerSQL sGravCli = new MakerSQL(Con0, 8, "VDCLIENTE");
          sGravCli.addCampo("CODEMP", icodemp);
          sGravCli.addCampo("CODFILIAL", icodfilial);
          sGravCli.addCampo("CODCLI", icodcli);
          sGravCli.addCampo("RAZCLI", s1.getString("FNAME", "", 12, 30)+" "+s1.getString("LNAME", "", 12, 30));
          sGravCli.addCampo("NOMECLI", s1.getString("FNAME", "", 12, 30)+" "+s1.getString("LNAME", "", 12, 30));
          sGravCli.addCampo("PRIMEIRONOME", s1.getString("FNAME", null, 12, 30));
          sGravCli.addCampo("SOBRENOME", s1.getString("LNAME", null, 12, 30));
          sGravCli.addCampo("CODEMPCC", icodemp);
          sGravCli.addCampo("CODFILIALCC", icodfilial);
          sGravCli.addCampo("CODCLASCLI", 1);
          sGravCli.addCampo("CODEMPTI", icodemp);
          sGravCli.addCampo("CODFILIALTI", icodfilial);
          sGravCli.addCampo("CODTIPOCLI", 1);
          // The cloud timestamp text looks like "yyyy-mm-dd hh:mm:ss", and splitting on the first
          // space keeps only the date part. When the column is missing, the current moment is used
          // instead.
          sGravCli.addCampo("DATACLI", s1.getString("CNSCADMOM", new Timestamp(System.currentTimeMillis()).toString()).split(" ")[0]);
          sGravCli.addCampo("PESSOACLI", "F");
          sGravCli.addCampo("ATIVOCLI", sAtivo);
          sGravCli.addCampo("CPFCLI", s1.getString("CPF", null));
          sGravCli.addCampo("RGCLI", s1.getString("RG", null));
          sGravCli.addCampo("ENDCLI", s1.getString("ENDERECO", null, 12, 60));
          sGravCli.addCampo("COMPLCLI", s1.getString("COMPLEMENTO", null, 12, 80));
          sGravCli.addCampo("BAIRCLI", s1.getString("BAIRRO", null, 12, 40));
          sGravCli.addCampo("CIDCLI", s1.getString("CIDADE", null, 12, 30));
          sGravCli.addCampo("UFCLI", s1.getString("ESTADO", null, 12, 2));
          sGravCli.addCampo("CODPAIS", 1);
          // The postal code is stored as digits only: "01310-100" becomes "01310100".
          sGravCli.addCampo("CEPCLI", s1.getString("CEP", "").replace("-", "").replace(".", ""));
          sGravCli.addCampo("DDDCLI", sDDD);
          sGravCli.addCampo("FONECLI", sFone);
          sGravCli.addCampo("DDDFAXCLI", sDDD);
          sGravCli.addCampo("FAXCLI", sFax);
          sGravCli.addCampo("EMAILCLI", s1.getString("EMAIL", null, 13, 60));
          sGravCli.addCampo("ENDCOB", s1.getString("ENDERECO", null, 12, 60));
          sGravCli.addCampo("COMPLCOB", s1.getString("COMPLEMENTO", null, 12, 80));
          sGravCli.addCampo("BAIRCOB", s1.getString("BAIRRO", null, 12, 40));
          sGravCli.addCampo("CIDCOB", s1.getString("CIDADE", null, 12, 30));
          sGravCli.addCampo("UFCOB", s1.getString("ESTADO", null, 12, 2));
          sGravCli.addCampo("CODPAISCOB", 1);
          sGravCli.addCampo("CEPCOB", s1.getString("CEP", "").replace("-", "").replace(".", ""));
          sGravCli.addCampo("DDDFONECOB", sDDD);
          sGravCli.addCampo("FONECOB", sFone);
          sGravCli.addCampo("DDDFAXCOB", sDDD);
          sGravCli.addCampo("FAXCOB", sFax);
          sGravCli.addCampo("ENDENT", s1.getString("ENDERECO", null, 12, 60));
          sGravCli.addCampo("COMPLENT", s1.getString("COMPLEMENTO", null, 12, 80));
          sGravCli.addCampo("BAIRENT", s1.getString("BAIRRO", null, 12, 40));
          sGravCli.addCampo("CIDENT", s1.getString("CIDADE", null, 12, 30));
          sGravCli.addCampo("UFENT", s1.getString("ESTADO", null, 12, 2));
          sGravCli.addCampo("CODPAISENT", 1);
          sGravCli.addCampo("CEPENT", s1.getString("CEP", "").replace("-", "").replace(".", ""));
          sGravCli.addCampo("DDDFONEENT", sDDD);
          sGravCli.addCampo("FONEENT", sFone);
          sGravCli.addCampo("DDDFAXENT", sDDD);
          sGravCli.addCampo("FAXENT", sFax);
          try {
            // The all-zero birth date text maps to null. If reading the date throws, addCampo is
            // never reached and the record is written without DTNASC.
            sGravCli.addCampo("DTNASC", s1.getString("NASCIMENTO", "0000-00-00").equals("0000-00-00") ? null : s1.getDate("NASCIMENTO", null));
          }
          catch(Exception e) {}
          sGravCli.addCampo("USERNAME", s1.getString("USERNAME", null, 11, 20));
          sGravCli.addCampo("SENHA", s1.getString("SENHA", null, 11, 20));
          sGravCli.addCampo("DTINS", s1.getString("CNSCADMOM",new Timestamp(System.currentTimeMillis()).toString() ).split(" ")[0]);
          sGravCli.addCampo("HABVOTAR", s1.getString("HABVOTAR", null, 12, 1));
          sGravCli.addCampo("VOTOU", s1.getString("VOTOU", null, 12, 1));
          sGravCli.addCampo("EMAILENVIADO", s1.getString("EMAILENVIADO", null, 12, 1));
          sGravCli.addCampoMatching("CODCLI");
          sGravCli.addCampoMatching("CODFILIAL");
          sGravCli.addCampoMatching("CODEMP");
          sGravCli.montaStatement();
          sGravCli.executaStatement();
          sGravCli.encerraStatement();
          // Committing after each associate keeps rows already written when a later row fails.
          if ( ! Con0.getAutoCommit() )
            Con0.commit();          
        }
        s1.encerraStatement();
        if ( ! Con1.getAutoCommit() )
          Con1.commit();
      }
      catch (Exception ex) {
        bOcorreuErros = true;
        Funcoes.mensagemErro(this, "Erro sincronizando Associados!\n" + ex.toString(), true, con, ex);
        ex.printStackTrace();
      }
    }
    
    // Imports cloud charges that have no CODREC yet, in the receivables date range, as new local
    // receivables. Only charges whose SACADOID is a known local associate are imported.
    if (processaRec) {
      try {
        Calendar dataFinal = Calendar.getInstance();
        dataFinal.setTime(txtDatafinReceb.getVlrDate());
        dataFinal.set(Calendar.HOUR_OF_DAY, 23);
        dataFinal.set(Calendar.MINUTE, 59);
        dataFinal.set(Calendar.SECOND,59);
        
        Calendar dataInicial = Calendar.getInstance();
        dataInicial.setTime(txtDatainiReceb.getVlrDate());
        dataInicial.set(Calendar.HOUR_OF_DAY, 0);
        dataInicial.set(Calendar.MINUTE, 0);
        dataInicial.set(Calendar.SECOND,0);
        
        sSQL1.delete(0,sSQL1.length());
        sSQL1.append("SELECT * FROM cobranca ");
        sSQL1.append("WHERE ( ( CNSCADMOM BETWEEN ? AND ? ) ");
        sSQL1.append("OR ( CNSALTMOM BETWEEN ? AND ? ) ) ");
        // Because of this filter, icodrec below is always null for these rows, so existing local
        // items are found through IDCOBRA.
        sSQL1.append("AND CODREC IS NULL ");
        sSQL1.append("ORDER BY IDCOBRA ASC ");
        MakerSQL s1 = new MakerSQL(Con1, sSQL1.toString(), 9);
        s1.addCampoWhere("CNSCADMOM", new Timestamp(dataInicial.getTimeInMillis()).toString());
        s1.addCampoWhere("CNSCADMOM", new Timestamp(dataFinal.getTimeInMillis()).toString());
        s1.addCampoWhere("CNSALTMOM", new Timestamp(dataInicial.getTimeInMillis()).toString());
        s1.addCampoWhere("CNSALTMOM", new Timestamp(dataFinal.getTimeInMillis()).toString());
        s1.montaStatement();
        s1.executaStatement();
        MakerSQL sGravRec;
        String sPlanejamento = "";
        String sDescricao = "";
        BigDecimal bdVlrAPag;
        Integer iCodAssoc;
        while (s1.getRS().next()) {
          Integer   icodemp = Aplicativo.iCodEmp;
          Integer icodfilial = ListaCampos.getMasterFilial("FNRECEBER");
          Integer   icodrec = s1.getInt("CODREC", null);
          Integer inparcitrec = s1.getInt("NPARCITREC", null);
          Integer iidcobra = s1.getInt("IDCOBRA", null);
          // With atualizaRec false, a charge that already has a local item is skipped. The item is
          // looked up by IDCOBRA when present, otherwise by CODREC and parcel. When neither key
          // exists, the lookup filters only by company and branch.
          if (!atualizaRec) {
            MakerSQL s0 = new MakerSQL(Con0, 9, "FNITRECEBER");
            s0.addCampoWhere("CODEMP", icodemp);
            s0.addCampoWhere("CODFILIAL", icodfilial);
            if (iidcobra != null)
              s0.addCampoWhere("IDCOBRA", iidcobra);
            else if (icodrec != null && inparcitrec != null) {
              s0.addCampoWhere("CODREC", icodrec);
              s0.addCampoWhere("NPARCITREC", inparcitrec);
            }
            s0.montaStatement();
            s0.executaStatement();
            bReg = s0.getRS().next();
            s0.encerraStatement();
            if (bReg)
              continue;
          }
          // The cloud payer id is the local associate code; charges for associates not found
          // locally are passed over without any write.
          iCodAssoc = s1.getInt("SACADOID", null);
          if ( existeAssoc(iCodAssoc) ) {
            // Each imported charge gets a fresh local code from the local SPGERANUM sequence and
            // is always stored as a single parcel, number 1.
            icodrec = getProxCodRec();
            inparcitrec = 1;

            // Descricao iniciada por "Fi" usa o plano de pagamento 3
            Integer icodplanopag = 2;
            sDescricao = s1.getString("DESCRICAO", "");
            // The description must be longer than two characters to be tested: "Fiel" gives plan
            // 3, "Mensal" gives plan 2, and "Fi" alone keeps the default 2.
            if (sDescricao.length() > 2) {
              if (sDescricao.substring(0,2).equals("Fi"))
                icodplanopag = 3;
              else
                icodplanopag = 2;
            }
            // Shows the cloud IDCOBRA when there is one, otherwise the code/parcel pair, followed
            // by the payer name.
            state("Rec.: "+(iidcobra != null ? iidcobra : (icodrec+"/"+inparcitrec))+" - "+s1.getString("RAZ_SOCIAL", "").trim());
            sGravRec = new MakerSQL(Con0, 6, "FNRECEBER");
            sGravRec.addCampo("CODEMP", icodemp);
            sGravRec.addCampo("CODFILIAL", icodfilial);
            sGravRec.addCampo("CODREC", icodrec);
            // The new header and item are written with EMMANUT set to "S". The two statements
            // after the loop change every "S" back to "N", so that flag stays "S" only while the
            // loop is running.
            sGravRec.addCampo("EMMANUT", "S");
            sGravRec.addCampo("CODTIPOCOB", 2);
            sGravRec.addCampo("CODEMPTC", icodemp);
            sGravRec.addCampo("CODFILIALTC", icodfilial);
            sGravRec.addCampo("CODPLANOPAG", icodplanopag);
            sGravRec.addCampo("CODEMPPG", icodemp);
            sGravRec.addCampo("CODFILIALPG", icodfilial);
            sGravRec.addCampo("CODCLI", s1.getInt("SACADOID", null));
            sGravRec.addCampo("CODEMPCL", icodemp);
            sGravRec.addCampo("CODFILIALCL", icodfilial);
            sGravRec.addCampo("VLRREC", s1.getBigDecimal("VALOR", new BigDecimal(0)));
            sGravRec.addCampo("VLRDESCREC", s1.getBigDecimal("DESCONTO", new BigDecimal(0)));
            sGravRec.addCampo("VLRMULTAREC", s1.getBigDecimal("MULTA", new BigDecimal(0)));
            sGravRec.addCampo("VLRJUROSREC", s1.getBigDecimal("JUROS", new BigDecimal(0)));
            sGravRec.addCampo("VLRPARCREC", s1.getBigDecimal("VALORTOT", new BigDecimal(0)));
            sGravRec.addCampo("VLRPAGOREC", s1.getBigDecimal("BAIXAVALOR", new BigDecimal(0)));
            // The amount still due is total minus paid: VALORTOT 150.00 and BAIXAVALOR 100.00 give
            // 50.00. Missing values count as zero.
            bdVlrAPag = s1.getBigDecimal("VALORTOT", new BigDecimal(0)).subtract(
                        s1.getBigDecimal("BAIXAVALOR", new BigDecimal(0)));
            sGravRec.addCampo("VLRAPAGREC", bdVlrAPag);
            // The emission moment gives the receivable date, with the registration moment used
            // when there is no emission moment; both keep only the date part.
            if (s1.getString("EMISSMOM", null) == null)
              sGravRec.addCampo("DATAREC", s1.getString("CNSCADMOM", new Timestamp(System.currentTimeMillis()).toString() ).split(" ")[0]);
            else
              sGravRec.addCampo("DATAREC", s1.getString("EMISSMOM", new Timestamp(System.currentTimeMillis()).toString() ).split(" ")[0]);
            // A cloud payment date marks the charge as "RP"; otherwise it is "R1". The same status
            // goes to both header and item.
            String sStatusRec = "R1";
            if (s1.getString("BAIXADATA", null) != null)
              sStatusRec = "RP";
            sGravRec.addCampo("STATUSREC", sStatusRec);
            sGravRec.addCampo("VLRCOMIREC", s1.getBigDecimal("COMISSAO", new BigDecimal(0)));
            sGravRec.addCampo("DOCREC", s1.getString("SEQUENCIA", null));
            sGravRec.addCampo("CODBANCO", "001");
            sGravRec.addCampo("CODEMPBO", icodemp);
            sGravRec.addCampo("CODFILIALBO", icodfilial);
            sGravRec.addCampo("CODCARTCOB", "18");
            sGravRec.addCampo("CODEMPCB", icodemp);
            sGravRec.addCampo("CODFILIALCB", icodfilial);
            sGravRec.addCampo("DTINS", s1.getString("CNSCADMOM",new Timestamp(System.currentTimeMillis()).toString() ).split(" ")[0]);
            sGravRec.addCampoMatching("CODREC");
            sGravRec.addCampoMatching("CODFILIAL");
            sGravRec.addCampoMatching("CODEMP");
            sGravRec.montaStatement();
            sGravRec.executaStatement();
            sGravRec.encerraStatement();
            
            // This must run after the header is written, because getPlanejamento joins FNRECEBER
            // on this CODREC to find the plan's account.
            sPlanejamento = getPlanejamento(icodrec);
            
            MakerSQL sGravItRec = new MakerSQL(Con0, 6, "FNITRECEBER");
            sGravItRec.addCampo("CODEMP", icodemp);
            sGravItRec.addCampo("CODFILIAL", icodfilial);
            sGravItRec.addCampo("CODREC", icodrec);
            sGravItRec.addCampo("NPARCITREC", inparcitrec);
            sGravItRec.addCampo("EMMANUT", "S");
            sGravItRec.addCampo("VLRITREC", s1.getBigDecimal("VALOR", new BigDecimal(0)));
            sGravItRec.addCampo("VLRDESCITREC", s1.getBigDecimal("DESCONTO", new BigDecimal(0)));
            sGravItRec.addCampo("VLRMULTAITREC", s1.getBigDecimal("MULTA", new BigDecimal(0)));
            sGravItRec.addCampo("VLRJUROSITREC", s1.getBigDecimal("JUROS", new BigDecimal(0)));
            sGravItRec.addCampo("VLRPARCITREC", s1.getBigDecimal("VALORTOT", new BigDecimal(0)));
            sGravItRec.addCampo("VLRPAGOITREC", s1.getBigDecimal("BAIXAVALOR", new BigDecimal(0)));
            sGravItRec.addCampo("VLRAPAGITREC", bdVlrAPag);
            sGravItRec.addCampo("DESCPONT", "N");
            if (s1.getString("EMISSMOM", null) == null)
              sGravItRec.addCampo("DTITREC", s1.getString("CNSCADMOM", new Timestamp(System.currentTimeMillis()).toString() ).split(" ")[0]);
            else
              sGravItRec.addCampo("DTITREC", s1.getString("EMISSMOM", new Timestamp(System.currentTimeMillis()).toString() ).split(" ")[0]);
            sGravItRec.addCampo("DTVENCITREC", s1.getString("VENCIMENTO", null));
            sGravItRec.addCampo("DTPAGOITREC", s1.getString("BAIXADATA", null));
            sGravItRec.addCampo("STATUSITREC", sStatusRec);
            // The planning columns are sent only when a code was found; getPlanejamento returns an
            // empty string on error.
            if ( sPlanejamento != null && !sPlanejamento.equals("") ) {
              sGravItRec.addCampo("CODEMPPN", icodemp);
              sGravItRec.addCampo("CODFILIALPN", icodfilial);
              sGravItRec.addCampo("CODPLAN", sPlanejamento);
            }
            sGravItRec.addCampo("OBSITREC", s1.getString("DESCRICAO", null));
            sGravItRec.addCampo("CODBANCO", "001");
            sGravItRec.addCampo("CODEMPBO", icodemp);
            sGravItRec.addCampo("CODFILIALBO", icodfilial);
            sGravItRec.addCampo("CODTIPOCOB", 2);
            sGravItRec.addCampo("CODEMPTC", icodemp);
            sGravItRec.addCampo("CODFILIALTC", icodfilial);
            sGravItRec.addCampo("CODCARTCOB", "18");
            sGravItRec.addCampo("CODEMPCB", icodemp);
            sGravItRec.addCampo("CODFILIALCB", icodfilial);
            sGravItRec.addCampo("CODBARBOLETO", s1.getString("CODBARBOLETO", null));
            // The typed line is reduced to digits: "12345.67890 12345-6" becomes
            // "1234567890123456".
            String sLinhaDigitavel = s1.getString("LINHADIGBOLETO", "");
            sLinhaDigitavel = sLinhaDigitavel.replace(".","");
            sLinhaDigitavel = sLinhaDigitavel.replace("-","");
            sLinhaDigitavel = sLinhaDigitavel.replace(" ","");
            sGravItRec.addCampo("LINHADIGBOLETO", sLinhaDigitavel);
            sGravItRec.addCampo("DOCBOLETO", s1.getString("DOCUMENTO", null));
            sGravItRec.addCampo("NUMBOLETOITREC", s1.getString("DOCUMENTO", null));
            // Storing the cloud IDCOBRA on the item lets later runs find this charge through the
            // IDCOBRA lookup and skip it.
            sGravItRec.addCampo("IDCOBRA", iidcobra);
            sGravItRec.addCampo("DTINS", s1.getString("CNSCADMOM",new Timestamp(System.currentTimeMillis()).toString() ).split(" ")[0]);
            sGravItRec.addCampoMatching("NPARCITREC");
            sGravItRec.addCampoMatching("CODREC");
            sGravItRec.addCampoMatching("CODFILIAL");
            sGravItRec.addCampoMatching("CODEMP");
            sGravItRec.montaStatement();
            sGravItRec.executaStatement();
            sGravItRec.encerraStatement();
            // Header and item are committed together after the item, so one charge is committed as
            // a pair.
            if ( ! Con0.getAutoCommit() )
              Con0.commit();
          }
        }
        s1.encerraStatement();
        // These statements pass EMMANUT "N" as a value and EMMANUT "S" as a filter, over the whole
        // table and not just the rows of this run.
        sGravRec = new MakerSQL(Con0, 7, "FNRECEBER");
        sGravRec.addCampo("EMMANUT", "N");
        sGravRec.addCampoWhere("EMMANUT", "S");
        sGravRec.montaStatement();
        sGravRec.executaStatement();
        sGravRec.encerraStatement();

        MakerSQL sGravItRec = new MakerSQL(Con0, 7, "FNITRECEBER");
        sGravItRec.addCampo("EMMANUT", "N");
        sGravItRec.addCampoWhere("EMMANUT", "S");
        sGravItRec.montaStatement();
        sGravItRec.executaStatement();
        sGravItRec.encerraStatement();

        // The cloud side is only read in this phase; the commit only closes its transaction when
        // autocommit is off.
        if ( ! Con1.getAutoCommit() )
          Con1.commit();

      } catch (Exception ex) {
        bOcorreuErros = true;
        Funcoes.mensagemErro(this, "Problemas na conexao com a fonte de dados na nuvem!\n" + ex.toString(), true, con, ex);
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Writes the cloud voting flags onto the local associate. The keys come from the local row s0
   * and the values from the cloud row s1. Errors are reported and flagged but do not stop the
   * caller's loop.
   */
  private void atualizaAssocVotacao(MakerSQL s1, MakerSQL s0, Connection Con0) {
    try {
      MakerSQL sGravCli = new MakerSQL(Con0, 7, "VDCLIENTE");
      sGravCli.addCampoWhere("CODCLI", s0.getInt("CODCLI", null));
      sGravCli.addCampoWhere("CODFILIAL", s0.getInt("CODFILIAL", null));
      sGravCli.addCampoWhere("CODEMP", s0.getInt("CODEMP", null));
      sGravCli.addCampo("HABVOTAR", s1.getString("HABVOTAR", null, 12, 1));
      sGravCli.addCampo("VOTOU", s1.getString("VOTOU", null, 12, 1));
      sGravCli.addCampo("EMAILENVIADO", s1.getString("EMAILENVIADO", null, 12, 1));
      sGravCli.montaStatement();
      sGravCli.executaStatement();
      sGravCli.encerraStatement();
      if  ( ! Con0.getAutoCommit() )
        Con0.commit();
    } catch (Exception ex) {
      bOcorreuErros = true;
      Funcoes.mensagemErro(this, "Erro atualizando Associado no banco local!\n" + ex.toString(), true, con, ex);
      ex.printStackTrace();
    }

  }

  // Conecta na nuvem e exclui da nuvem associados que foram excluidos localmente
  private void excluirAssociadosNovem(Connection Con0, Connection Con1) {
    // Walks every cloud wusuario row, whatever its dates. A row whose IDUSUARIO has no local
    // VDCLIENTE record has its cloud charges and then its cloud user handled by the static exclude
    // helpers.
    if (Con0 == null || Con1 == null) {
      Funcoes.mensagemErro(this, "Erro ao processar!\nErro ao conectar com banco de dados. Operação abortada.");
      return;
    }
    StringBuffer      sSQL0 = new StringBuffer();
    StringBuffer      sSQL1 = new StringBuffer();
    boolean           alteraCli = true;
    boolean           bReg = false;
    // Clears the error flag for this run, as processarTudo does.
    bOcorreuErros = false;
    try {
      sSQL1.delete(0,sSQL1.length());
      sSQL1.append("SELECT * FROM wusuario ");
      sSQL1.append("ORDER BY IDUSUARIO ASC ");
      MakerSQL s1 = new MakerSQL(Con1, sSQL1.toString(), 9);
      s1.montaStatement();
      s1.executaStatement();
      MakerSQL s0;
      while (s1.getRS().next()) {
        Integer   icodemp = Aplicativo.iCodEmp;
        Integer icodfilial = ListaCampos.getMasterFilial("VDCLIENTE");
        Integer   icodcli = s1.getInt("IDUSUARIO", 0);
        // Rows with no IDUSUARIO, read as the default 0, are ignored.
        if (icodcli == 0)
          continue;
        s0 = new MakerSQL(Con0, 9, "VDCLIENTE");
        s0.addCampoWhere("CODEMP", icodemp);
        s0.addCampoWhere("CODFILIAL", icodfilial);
        s0.addCampoWhere("CODCLI", icodcli);
        s0.montaStatement();
        s0.executaStatement();
        bReg = s0.getRS().next();
        s0.encerraStatement();
        // Associates that still exist locally are left alone in the cloud.
        if (bReg)
          continue;
        state("Assoc.: "+icodcli+" - "+
        (s1.getString("FNAME", "")+" "+s1.getString("LNAME", "")).trim());
        // Charges are handled before the user row, by SACADOID and then by IDUSUARIO. Each helper
        // opens and closes its own MySQL connection instead of reusing Con1.
        exclueCobrancaAssocNuvem(icodcli);
        exclueAssocNuvem(icodcli);
        if ( ! Con0.getAutoCommit() )
          Con0.commit();
      }
      s1.encerraStatement();
      if ( ! Con1.getAutoCommit() )
        Con1.commit();
    }
    catch (Exception ex) {
      bOcorreuErros = true;
      Funcoes.mensagemErro(this, "Erro sincronizando Associados!\n" + ex.toString(), true, con, ex);
      ex.printStackTrace();
    }
  }
  
  /**
   * Builds a mode-10 statement on cloud wusuario filtered by IDUSUARIO, on a connection opened
   * just for this call and closed in finally.
   */
  public static void exclueAssocNuvem(int iCodCli) {
    Connection conMySQL = null;
    try {
      conMySQL = conexaoMySQL();
      MakerSQL s1 = new MakerSQL(conMySQL, 10, "wusuario");
      s1.addCampoWhere("IDUSUARIO", iCodCli);
      s1.montaStatement();
      s1.executaStatement();
      s1.encerraStatement();
    } catch (SQLException ex) {
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados de Associados!\n" + ex.toString(), true, Aplicativo.con, ex);
      ex.printStackTrace();
    } catch (NullPointerException ex) {
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados de Associados!\n" + ex.toString(), true, Aplicativo.con, ex);
      ex.printStackTrace();
    } finally {
      fecharConexao(conMySQL);
    }
  } 

  /**
   * Same pattern as exclueAssocNuvem, on cloud cobranca filtered by SACADOID, so it covers every
   * charge of that payer.
   */
  public static void exclueCobrancaAssocNuvem(int iCodCli) {
    Connection conMySQL = null;
    try {
      conMySQL = conexaoMySQL();
      MakerSQL s1 = new MakerSQL(conMySQL, 10, "cobranca");
      s1.addCampoWhere("SACADOID", iCodCli);
      s1.montaStatement();
      s1.executaStatement();
      s1.encerraStatement();
    } catch (SQLException ex) {
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados de Cobrança!\n" + ex.toString(), true, Aplicativo.con, ex);
      ex.printStackTrace();
    } catch (Exception ex) {
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados de Cobrança!\n" + ex.toString(), true, Aplicativo.con, ex);
      ex.printStackTrace();
    } finally {
      fecharConexao(conMySQL);
    }
  }

  /**
   * Same pattern on cloud cobranca, filtered by a single IDCOBRA.
   */
  public static void exclueCobrancaNuvem(int iIDCobra) {
    Connection conMySQL = null;
    try {
      conMySQL = conexaoMySQL();
      MakerSQL s1 = new MakerSQL(conMySQL, 10, "cobranca");
      s1.addCampoWhere("IDCOBRA", iIDCobra);
      s1.montaStatement();
      s1.executaStatement();
      s1.encerraStatement();
    } catch (SQLException ex) {
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados de Cobrança!\n" + ex.toString(), true, Aplicativo.con, ex);
      ex.printStackTrace();
    } catch (Exception ex) {
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados de Cobrança!\n" + ex.toString(), true, Aplicativo.con, ex);
      ex.printStackTrace();
    } finally {
      fecharConexao(conMySQL);
    }
  }

  // Grava na nuvem os dados do associado a partir do banco local
  public static void atualizarAssociadosNovem(int iCodCli) {
    // Pushes one local associate to cloud wusuario. The local VDCLIENTE row is read through
    // Aplicativo.con. If the cloud already has the id, it gets a mode-7 statement filtered by
    // IDUSUARIO; otherwise it gets a mode-6 statement that also carries the id, the registration
    // moment, USERNAME and SENHA. The contact and address fields are added in both cases.
    StringBuffer sSQL0 = new StringBuffer();
    boolean bReg = false;
    Connection conMySQL = null;
    MakerSQL s0 = null;
    try {
      conMySQL = conexaoMySQL();
      sSQL0.delete(0,sSQL0.length());
      sSQL0.append("SELECT * FROM VDCLIENTE ");
      sSQL0.append("WHERE CODCLI=? ");
      // Filters by CODCLI only, without company or branch.
      s0 = new MakerSQL(Aplicativo.con, sSQL0.toString(), 9);
      s0.addCampoWhere("CODCLI", iCodCli);
      s0.montaStatement();
      s0.executaStatement();      
      if ( s0.getRS().next() ) {
        boolean bExists = false;
        Integer icodcli = s0.getInt("CODCLI", 0);
        // Both local dates are cut to midnight before being sent, so the cloud moments carry the
        // day only.
        Calendar dataAlt = Calendar.getInstance();
        dataAlt.setTime(s0.getDate("DTALT", null));
        dataAlt.set(Calendar.HOUR_OF_DAY, 0);
        dataAlt.set(Calendar.MINUTE, 0);
        dataAlt.set(Calendar.SECOND,0);
        Calendar dataIns = Calendar.getInstance();
        dataIns.setTime(s0.getDate("DTINS", null));
        dataIns.set(Calendar.HOUR_OF_DAY, 0);
        dataIns.set(Calendar.MINUTE, 0);
        dataIns.set(Calendar.SECOND,0);
        MakerSQL s1 = new MakerSQL(conMySQL, 9, "wusuario");
        s1.addCampoWhere("IDUSUARIO", icodcli);
        s1.montaStatement();
        s1.executaStatement();
        MakerSQL sGravCli;
        if (s1.getRS().next())
          bExists = true;
        s1.encerraStatement();
        // Login and registration moment are sent only for a new cloud row; an existing row keeps
        // its cloud USERNAME, SENHA and CNSCADMOM.
        if (bExists) {
          sGravCli = new MakerSQL(conMySQL, 7, "wusuario");
          sGravCli.addCampoWhere("IDUSUARIO", icodcli);
          sGravCli.addCampo("CNSALTMOM", new Timestamp(dataAlt.getTimeInMillis()));
        }
        else {
          sGravCli = new MakerSQL(conMySQL, 6, "wusuario");
          sGravCli.addCampo("IDUSUARIO", icodcli);
          sGravCli.addCampo("CNSCADMOM", new Timestamp(dataIns.getTimeInMillis()));
          sGravCli.addCampo("CNSALTMOM", new Timestamp(dataAlt.getTimeInMillis()));
          sGravCli.addCampo("USERNAME", s0.getString("USERNAME", "", 11, 20));
          sGravCli.addCampo("SENHA", s0.getString("SENHA", "", 11, 20));
        }
        sGravCli.addCampo("FNAME", s0.getString("PRIMEIRONOME", "", 11, 30));
        sGravCli.addCampo("LNAME", s0.getString("SOBRENOME", "", 11, 30));
        sGravCli.addCampo("EMAIL", s0.getString("EMAILCLI", null, 11, 60));
        sGravCli.addCampo("RG", s0.getString("RGCLI", null, 11, 10));
        sGravCli.addCampo("ORGEMISSOR", s0.getString("SSPCLI", null, 11, 10));
        sGravCli.addCampo("CPF", s0.getString("CPFCLI", null, 11, 11));
        sGravCli.addCampo("CNPJ", s0.getString("CNPJCLI", null, 11, 14));
        sGravCli.addCampo("INSCEST", s0.getString("INSCCLI", null, 11, 20));
        // The all-zero date text is sent as null instead of an invalid date.
        sGravCli.addCampo("NASCIMENTO", s0.getString("DTNASC","0000-00-00").equals("0000-00-00") ? null : s0.getDate("DTNASC",null));
        sGravCli.addCampo("DDD", s0.getString("DDDCLI", null, 11, 3));
        sGravCli.addCampo("FONE", s0.getString("FONECLI", null));
        sGravCli.addCampo("FAX", s0.getString("FAXCLI", null, 11, 10));
        sGravCli.addCampo("ENDERECO", s0.getString("ENDCLI", null, 11, 40));
        sGravCli.addCampo("COMPLEMENTO", s0.getString("COMPLCLI", null, 11, 40));
        sGravCli.addCampo("BAIRRO", s0.getString("BAIRCLI", null, 11, 30));
        sGravCli.addCampo("CIDADE", s0.getString("CIDCLI", null, 11, 30));
        sGravCli.addCampo("ESTADO", s0.getString("UFCLI", null, 11, 2));
        sGravCli.addCampo("CNSCADUSU", s0.getString("IDUSUINS", null, 11, 10));
        sGravCli.addCampo("CNSALTUSU", s0.getString("IDUSUALT", null, 11, 10));
        // The cloud expects a hyphenated postal code: "01310100" becomes "01310-100". Any other
        // length leaves the CEP column out.
        String sCEP = s0.getString("CEPCLI", "");
        if (sCEP.length() == 8 )
          sGravCli.addCampo("CEP", sCEP.substring(0, 5)+"-"+sCEP.substring(5));
        sGravCli.montaStatement();
        sGravCli.executaStatement();
        sGravCli.encerraStatement();
        if ( ! conMySQL.getAutoCommit() )
          conMySQL.commit();
      }
      // The confirmation is shown once the statements complete, and the local statement is closed
      // afterwards.
      Funcoes.mensagemTemp("Informações atualizadas!", "Atualização de informações na nuvem", 3);
      s0.encerraStatement();
      if ( ! Aplicativo.con.getAutoCommit() )
        Aplicativo.con.commit();
    } catch (Exception ex) {
      if (s0 != null) {
        try {
          s0.encerraStatement();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      Funcoes.mensagemErro(null, "Erro sincronizando Associados!\n" + ex.toString(), true, Aplicativo.con, ex);
      ex.printStackTrace();
    } finally {
      fecharConexao(conMySQL);
    }
  } 

  /**
   * Batch form of atualizarAssociadosNovem over every local VDCLIENTE row, ordered by CODCLI,
   * using the caller's connections. It also sends PESSOA and a fixed country, and it commits the
   * cloud side after each associate.
   */
  private void atualizarTodosAssociadosNovem(Connection Con0, Connection Con1) {
    if (Con0 == null || Con1 == null) {
      Funcoes.mensagemErro(this, "Erro ao processar!\nErro ao conectar com banco de dados. Operação abortada.");
      return;
    }
    StringBuffer sSQL0 = new StringBuffer();
    boolean bReg = false;
    bOcorreuErros = false;
    try {
      sSQL0.delete(0,sSQL0.length());
      sSQL0.append("SELECT * FROM VDCLIENTE ");
      sSQL0.append("ORDER BY CODCLI ASC ");
      MakerSQL s0 = new MakerSQL(Con0, sSQL0.toString(), 9);
      s0.montaStatement();
      s0.executaStatement();
      // Each row shows its code and local name in the status line before it is written.
      while (s0.getRS().next()) {
        boolean bExists = false;
        Integer icodcli = s0.getInt("CODCLI", 0);
        this.state("Assoc.: "+icodcli+" - "+s0.getString("RAZCLI", "").trim());        
        Calendar dataAlt = Calendar.getInstance();
        dataAlt.setTime(s0.getDate("DTALT", null));
        dataAlt.set(Calendar.HOUR_OF_DAY, 0);
        dataAlt.set(Calendar.MINUTE, 0);
        dataAlt.set(Calendar.SECOND,0);
        Calendar dataIns = Calendar.getInstance();
        dataIns.setTime(s0.getDate("DTINS", null));
        dataIns.set(Calendar.HOUR_OF_DAY, 0);
        dataIns.set(Calendar.MINUTE, 0);
        dataIns.set(Calendar.SECOND,0);
        MakerSQL s1 = new MakerSQL(Con1, 9, "wusuario");
        s1.addCampoWhere("IDUSUARIO", icodcli);
        s1.montaStatement();
        s1.executaStatement();
        MakerSQL sGravCli;
        if (s1.getRS().next())
          bExists = true;
        if (bExists) {
          sGravCli = new MakerSQL(Con1, 7, "wusuario");
          sGravCli.addCampoWhere("IDUSUARIO", icodcli);
          sGravCli.addCampo("CNSALTMOM", new Timestamp(dataAlt.getTimeInMillis()));
        }
        else {
          sGravCli = new MakerSQL(Con1, 6, "wusuario");
          sGravCli.addCampo("IDUSUARIO", icodcli);
          sGravCli.addCampo("CNSCADMOM", new Timestamp(dataIns.getTimeInMillis()));
          sGravCli.addCampo("CNSALTMOM", new Timestamp(dataAlt.getTimeInMillis()));
          sGravCli.addCampo("USERNAME", s0.getString("USERNAME", "", 11, 20));
          sGravCli.addCampo("SENHA", s0.getString("SENHA", "", 11, 20));
        }
        sGravCli.addCampo("FNAME", s0.getString("PRIMEIRONOME", "", 11, 30));
        sGravCli.addCampo("LNAME", s0.getString("SOBRENOME", "", 11, 30));
        sGravCli.addCampo("EMAIL", s0.getString("EMAILCLI", null, 11, 60));
        // Unlike the single-associate version, the person type is copied here.
        sGravCli.addCampo("PESSOA", s0.getString("PESSOACLI", null, 11, 1));
        sGravCli.addCampo("RG", s0.getString("RGCLI", null, 11, 10));
        sGravCli.addCampo("ORGEMISSOR", s0.getString("SSPCLI", null, 11, 10));
        sGravCli.addCampo("CPF", s0.getString("CPFCLI", null, 11, 11));
        sGravCli.addCampo("CNPJ", s0.getString("CNPJCLI", null, 11, 14));
        sGravCli.addCampo("INSCEST", s0.getString("INSCCLI", null, 11, 20));
        sGravCli.addCampo("NASCIMENTO", s0.getString("DTNASC","0000-00-00").equals("0000-00-00") ? null : s0.getDate("DTNASC",null));
        sGravCli.addCampo("DDD", s0.getString("DDDCLI", null, 11, 3));
        sGravCli.addCampo("FONE", s0.getString("FONECLI", null));
        sGravCli.addCampo("FAX", s0.getString("FAXCLI", null, 11, 10));
        sGravCli.addCampo("ENDERECO", s0.getString("ENDCLI", null, 11, 40));
        sGravCli.addCampo("COMPLEMENTO", s0.getString("COMPLCLI", null, 11, 40));
        sGravCli.addCampo("BAIRRO", s0.getString("BAIRCLI", null, 11, 30));
        sGravCli.addCampo("CIDADE", s0.getString("CIDCLI", null, 11, 30));
        sGravCli.addCampo("ESTADO", s0.getString("UFCLI", null, 11, 2));
        sGravCli.addCampo("PAIS", "Brasil");
        sGravCli.addCampo("CNSCADUSU", s0.getString("IDUSUINS", null, 11, 10));
        sGravCli.addCampo("CNSALTUSU", s0.getString("IDUSUALT", null, 11, 10));
        String sCEP = s0.getString("CEPCLI", "");
        if (sCEP.length() == 8 )
          sGravCli.addCampo("CEP", sCEP.substring(0, 5)+"-"+sCEP.substring(5));
        sGravCli.montaStatement();
        sGravCli.executaStatement();
        sGravCli.encerraStatement();
        if ( ! Con1.getAutoCommit() )
          Con1.commit();
      }
      Funcoes.mensagemTemp("Informações atualizadas!", "Atualização de informações na nuvem", 3);
      s0.encerraStatement();
      if ( ! Con0.getAutoCommit() )
        Con0.commit();
    } catch (Exception ex) {
      bOcorreuErros = true;
      Funcoes.mensagemErro(this, "Erro sincronizando Associados!\n" + ex.toString(), true, con, ex);
      ex.printStackTrace();
    }
  }

  /**
   * Returns CODCONT from local VDCLICOMPL for the given associate, in the application's company
   * and the master branch of that table. Returns null when there is no row or the query fails,
   * after showing an error.
   */
  public static Integer getCodCont(Connection con, int iCodCli) {
    Integer iRetorno = null;
    try {
      MakerSQL s = new MakerSQL(con, 9, "VDCLICOMPL");
      s.addCampoWhere("CODEMP", Aplicativo.iCodEmp);
      s.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("VDCLICOMPL"));
      s.addCampoWhere("CODCLI", iCodCli);
      s.montaStatement();
      s.executaStatement();
      if (s.getRS().next()) {
        iRetorno = s.getInt("CODCONT", null);
        s.encerraStatement();
      }
      else 
        s.encerraStatement();
    } catch (SQLException ex) {
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados de Associados!\n" + ex.toString(), true, con, ex);
      ex.printStackTrace();
    } catch (Exception ex) {
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados de Associados!\n" + ex.toString(), true, con, ex);
      ex.printStackTrace();
    }
    return iRetorno;
  } 

  /**
   * Copies boleto and payment data from paid cloud charges onto existing local items, in two
   * passes. The first pass covers charges that carry CODREC and are matched by code and parcel.
   * The second covers charges without CODREC and is matched by IDCOBRA. A field is written only
   * when it is new or differs, and a row gets a write only when at least one field was added.
   */
  private void ajustarDadosBoletoLocal(Connection Con0, Connection Con1) {
    if (Con0 == null || Con1 == null) {
      Funcoes.mensagemErro(this, "Erro ao processar!\nErro ao conectar com banco de dados. Operação abortada.");
      return;
    }
    StringBuffer      sSQL0 = new StringBuffer();
    StringBuffer      sSQL1 = new StringBuffer();
    boolean           bReg = false;
    bOcorreuErros = false;
    try {  
      sSQL1.delete(0,sSQL1.length());
      // Pass one: only paid charges (BAIXADATA present) that already point to a local receivable
      // with a positive CODREC.
      sSQL1.append("SELECT IDCOBRA, RAZ_SOCIAL, CODREC, NPARCITREC, CODBARBOLETO, LINHADIGBOLETO, DOCBOLETO, NUMBOLETOITREC, BAIXAMOM, BAIXADATA, BAIXAVALOR, OBSERVACAO ");
      sSQL1.append("FROM cobranca ");
      sSQL1.append("WHERE BAIXADATA IS NOT NULL AND CODREC IS NOT NULL AND CODREC>0 ");
      sSQL1.append("ORDER BY IDCOBRA ASC ");
      MakerSQL s1 = new MakerSQL(Con1, sSQL1.toString(), 9);
      s1.montaStatement();
      s1.executaStatement();
      MakerSQL s0;
      Integer icodemp = Aplicativo.iCodEmp;
      Integer icodfilial = ListaCampos.getMasterFilial("FNITRECEBER");
      // Shared by both passes and reset after every row, so a change found on one row never
      // triggers a write on the next.
      boolean bAdicionou = false;

      while (s1.getRS().next()) { 
        Integer icodrec = s1.getInt("CODREC",0);
        Integer inparcitrec = s1.getInt("NPARCITREC", null);
        Integer iidcobra = s1.getInt("IDCOBRA", null);
        // A missing CODREC is read as the default 0 and skipped.
        if (icodrec == 0)
          continue;
        s0 = new MakerSQL(Con0, 9, "FNITRECEBER");
        s0.addCampoWhere("CODEMP", icodemp);
        s0.addCampoWhere("CODFILIAL", icodfilial);
        s0.addCampoWhere("CODREC", icodrec);
        s0.addCampoWhere("NPARCITREC", inparcitrec);
        s0.montaStatement();
        s0.executaStatement();
        bReg = s0.getRS().next();
        // Charges with no matching local item are skipped; this pass never creates items.
        if (!bReg)
          continue;
        state("Rec.: "+icodrec+"/"+inparcitrec+" - "+s1.getString("RAZ_SOCIAL", "").trim());
        MakerSQL sGravItRec = new MakerSQL(Con0, 7, "FNITRECEBER");
        // Boleto fields follow one rule: copy the cloud value when it is present and differs from
        // the local one, and leave the local value when the cloud value is null.
        if (s1.getString("CODBARBOLETO", null) != null && !s1.getString("CODBARBOLETO", null).equals(s0.getString("CODBARBOLETO", null))) {
          sGravItRec.addCampo("CODBARBOLETO", s1.getString("CODBARBOLETO", null));
          bAdicionou = true;
        }
        String sLinhaDigitavel = s1.getString("LINHADIGBOLETO", "");
        sLinhaDigitavel = sLinhaDigitavel.replace(".","");
        sLinhaDigitavel = sLinhaDigitavel.replace("-","");
        sLinhaDigitavel = sLinhaDigitavel.replace(" ","");
        // The typed line is compared after removing dots, hyphens and spaces, the same form the
        // import stores, so a formatting difference alone does not cause a write.
        if (!sLinhaDigitavel.equals("") && !sLinhaDigitavel.equals(s0.getString("LINHADIGBOLETO", null))) {
          sGravItRec.addCampo("LINHADIGBOLETO", sLinhaDigitavel);
          bAdicionou = true;
        }
        if (s1.getString("DOCBOLETO", null) != null && !s1.getString("DOCBOLETO", null).equals(s0.getString("DOCBOLETO", null))) {
          sGravItRec.addCampo("DOCBOLETO", s1.getString("DOCBOLETO", null));
          bAdicionou = true;
        }
        if (s1.getString("NUMBOLETOITREC", null) != null && !s1.getString("NUMBOLETOITREC", null).equals(s0.getString("NUMBOLETOITREC", null))) {
          sGravItRec.addCampo("NUMBOLETOITREC", s1.getString("NUMBOLETOITREC", null));
          bAdicionou = true;
        }
        // The observation only fills an empty local OBSITREC and never overwrites it.
        if (s1.getString("OBSERVACAO", null) != null && s0.getString("OBSITREC", null) == null) {
          sGravItRec.addCampo("OBSITREC", s1.getString("OBSERVACAO", null));
          bAdicionou = true;
        }
        // A payment is recorded only once, when the local item has no payment date yet; it sets
        // the date, the amount paid and status "RP".
        if (s1.getString("BAIXADATA", null) != null && s0.getString("DTPAGOITREC", null) == null) {
          // An item without a planning code also gets the fixed account, the plan looked up from
          // its receivable and the fixed year, so the payment has an account and plan.
          if (s0.getString("CODPLAN", null) == null) {
            sGravItRec.addCampo("CODEMPCA", icodemp);
            sGravItRec.addCampo("CODFILIALCA", icodfilial);
            sGravItRec.addCampo("NUMCONTA", "12551-2");
            sGravItRec.addCampo("CODEMPPN", icodemp);
            sGravItRec.addCampo("CODFILIALPN", icodfilial);
            sGravItRec.addCampo("CODPLAN", getPlanejamento(icodrec));
            sGravItRec.addCampo("ANOCC", "2022");
          }
          sGravItRec.addCampo("DTPAGOITREC", s1.getString("BAIXADATA", null));
          sGravItRec.addCampo("VLRPAGOITREC", s1.getBigDecimal("BAIXAVALOR", new BigDecimal(0)));
          sGravItRec.addCampo("STATUSITREC", "RP");
          bAdicionou = true;
        }
        // Links the local item to the cloud charge when that link is missing.
        if (s0.getString("IDCOBRA", null) == null) {
          sGravItRec.addCampo("IDCOBRA", iidcobra);
          bAdicionou = true;
        }
        if (bAdicionou) {
          sGravItRec.addCampoWhere("CODEMP", icodemp);
          sGravItRec.addCampoWhere("CODFILIAL", icodfilial);
          sGravItRec.addCampoWhere("CODREC", icodrec);
          sGravItRec.addCampoWhere("NPARCITREC", inparcitrec);
          sGravItRec.montaStatement();
          sGravItRec.executaStatement();
          sGravItRec.encerraStatement();
        }
        // Cleared whether or not a write happened, before the next row.
        bAdicionou = false;
        s0.encerraStatement();
        if ( ! Con0.getAutoCommit() )
          Con0.commit();
      }

      s1.encerraStatement();
      if ( ! Con1.getAutoCommit() )
        Con1.commit();

      // Pass two: paid charges with no usable CODREC, which can only be matched through the
      // IDCOBRA stored on the local item at import.
      sSQL1.delete(0,sSQL1.length());
      sSQL1.append("SELECT IDCOBRA, RAZ_SOCIAL, CODREC, NPARCITREC, CODBARBOLETO, LINHADIGBOLETO, DOCBOLETO, NUMBOLETOITREC, BAIXAMOM, BAIXADATA, BAIXAVALOR, OBSERVACAO ");
      sSQL1.append("FROM cobranca ");
      sSQL1.append("WHERE BAIXADATA IS NOT NULL AND ( CODREC IS NULL OR CODREC = 0 ) ");
      sSQL1.append("ORDER BY IDCOBRA ASC ");
      s1 = new MakerSQL(Con1, sSQL1.toString(), 9);
      s1.montaStatement();
      s1.executaStatement();
      while (s1.getRS().next()) { 
        Integer iidcobra = s1.getInt("IDCOBRA", null);
        if (iidcobra == 0)
          continue;
        s0 = new MakerSQL(Con0, 9, "FNITRECEBER");
        s0.addCampoWhere("CODEMP", icodemp);
        s0.addCampoWhere("CODFILIAL", icodfilial);
        // The lookup uses IDCOBRA alone within company and branch.
        s0.addCampoWhere("IDCOBRA", iidcobra);
        s0.montaStatement();
        s0.executaStatement();
        bReg = s0.getRS().next();
        if (!bReg)
          continue;
        state("ID Cobra.: "+iidcobra+" - "+s1.getString("RAZ_SOCIAL", "").trim());
        MakerSQL sGravItRec = new MakerSQL(Con0, 7, "FNITRECEBER");
        if (s1.getString("CODBARBOLETO", null) != null && !s1.getString("CODBARBOLETO", null).equals(s0.getString("CODBARBOLETO", null))) {
          sGravItRec.addCampo("CODBARBOLETO", s1.getString("CODBARBOLETO", null));
          bAdicionou = true;
        }
        String sLinhaDigitavel = s1.getString("LINHADIGBOLETO", "");
        sLinhaDigitavel = sLinhaDigitavel.replace(".","");
        sLinhaDigitavel = sLinhaDigitavel.replace("-","");
        sLinhaDigitavel = sLinhaDigitavel.replace(" ","");
        if (!sLinhaDigitavel.equals("") && !sLinhaDigitavel.equals(s0.getString("LINHADIGBOLETO", null))) {
          sGravItRec.addCampo("LINHADIGBOLETO", sLinhaDigitavel);
          bAdicionou = true;
        }
        if (s1.getString("DOCBOLETO", null) != null && !s1.getString("DOCBOLETO", null).equals(s0.getString("DOCBOLETO", null))) {
          sGravItRec.addCampo("DOCBOLETO", s1.getString("DOCBOLETO", null));
          bAdicionou = true;
        }
        if (s1.getString("NUMBOLETOITREC", null) != null && !s1.getString("NUMBOLETOITREC", null).equals(s0.getString("NUMBOLETOITREC", null))) {
          sGravItRec.addCampo("NUMBOLETOITREC", s1.getString("NUMBOLETOITREC", null));
          bAdicionou = true;
        }
        if (s1.getString("OBSERVACAO", null) != null && s0.getString("OBSITREC", null) == null) {
          sGravItRec.addCampo("OBSITREC", s1.getString("OBSERVACAO", null));
          bAdicionou = true;
        }
        if (s1.getString("BAIXADATA", null) != null && s0.getString("DTPAGOITREC", null)==null) {
          // Here the plan counts as missing when either the planning company or the plan code is
          // null, a wider test than in pass one.
          if (s0.getString("CODEMPPN", null) == null || s0.getString("CODPLAN", null) == null) {
            sGravItRec.addCampo("CODEMPCA", icodemp);
            sGravItRec.addCampo("CODFILIALCA", icodfilial);
            sGravItRec.addCampo("NUMCONTA", "12551-2");
            sGravItRec.addCampo("CODEMPPN", icodemp);
            sGravItRec.addCampo("CODFILIALPN", icodfilial);
            sGravItRec.addCampo("CODPLAN", getPlanejamento(s0.getInt("CODREC", null)));
            sGravItRec.addCampo("ANOCC", "2022");
          }
          sGravItRec.addCampo("DTPAGOITREC", s1.getString("BAIXADATA", null));
          sGravItRec.addCampo("VLRPAGOITREC", s1.getBigDecimal("BAIXAVALOR", new BigDecimal(0)));
          sGravItRec.addCampo("STATUSITREC", "RP");
          bAdicionou = true;
        }
        else if (s0.getString("CODEMPPN", null) == null || s0.getString("CODPLAN", null) == null) {
            sGravItRec.addCampo("CODEMPPN", icodemp);
            sGravItRec.addCampo("CODFILIALPN", icodfilial);
            sGravItRec.addCampo("CODPLAN", getPlanejamento(s0.getInt("CODREC", null)));
            bAdicionou = true;
        }
        if (bAdicionou) {
          sGravItRec.addCampoWhere("CODEMP", icodemp);
          sGravItRec.addCampoWhere("CODFILIAL", icodfilial);
          // The cloud charge has no CODREC, so the write is keyed by the code and parcel read from
          // the local item found above.
          sGravItRec.addCampoWhere("CODREC", s0.getInt("CODREC", null));
          sGravItRec.addCampoWhere("NPARCITREC", s0.getInt("NPARCITREC", null));
          sGravItRec.montaStatement();
          sGravItRec.executaStatement();
          sGravItRec.encerraStatement();
        }
        bAdicionou = false;
        s0.encerraStatement();
        if ( ! Con0.getAutoCommit() )
          Con0.commit();
      }

      s1.encerraStatement();
      if ( ! Con1.getAutoCommit() )
        Con1.commit();
    }
    catch (Exception ex) {
      bOcorreuErros = true;
      Funcoes.mensagemErro(this, "Erro sincronizando Recebimentos dos Associados!\n"+ex.toString(), true, con, ex);
      ex.printStackTrace();
    }
  }

  /**
   * Asks the local stored procedure SPGERANUM for the next receivable number, for the
   * application's company and the master branch of FNRECEBER. It returns 0 when there is no row or
   * the call fails, after showing an error.
   */
  private int getProxCodRec() {
    int       iRetorno = 0;
    StringBuilder    sSql = new StringBuilder();
    try {
      sSql.delete(0, sSql.length());
      sSql.append("SELECT ISEQ FROM SPGERANUM(?,?,'RC')");
      PreparedStatement ps = con.prepareStatement(sSql.toString());
      ps.setInt(1, Aplicativo.iCodEmp);
      ps.setInt(2, ListaCampos.getMasterFilial("FNRECEBER"));
      ResultSet rs = ps.executeQuery();
      if (rs.next())
        iRetorno = rs.getInt(1);
      ps.close();
      // Commits the local transaction after the call when autocommit is off.
      if (!con.getAutoCommit())
        con.commit();
    }
    catch (Exception err) {
      Funcoes.mensagemErro(null,"Erro ao consultar próximo código de Recebimento!\n" + sSql.toString() + "\n" + err.getMessage(),true,con,err);
      err.printStackTrace();
    }
    return iRetorno;
  }
  
  /**
   * Tells whether a local VDCLIENTE row exists for the code. The branch comes from the FNRECEBER
   * master, not from VDCLIENTE. A failed query returns false, so the caller treats it as unknown
   * and skips the charge.
   */
  private boolean existeAssoc(int iCodAssoc) {
    boolean bRetorno = false;
    try {
      MakerSQL s0 = new MakerSQL(con, 9, "VDCLIENTE");
      s0.addCampoWhere("CODEMP", Aplicativo.iCodEmp);
      s0.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("FNRECEBER"));
      s0.addCampoWhere("CODCLI", iCodAssoc);
      s0.montaStatement();
      s0.executaStatement();
      if (s0.getRS().next())
        bRetorno = true;
      s0.encerraStatement();
    }
    catch (Exception e) {
      Funcoes.mensagemErro(null,"Erro ao consultar próximo código de Recebimento!\n" + e.getMessage(),true,con,e);
      e.printStackTrace();
    }
    return bRetorno;
  }
  
  /**
   * Finds the planning code linked to a receivable's payment plan by joining FNRECEBER with
   * FNPLANOPAG on plan, branch and company. It returns a fixed default code when there is no
   * match, and an empty string when the query fails.
   */
  private String getPlanejamento(int iCodRec) {
    String sRetorno = "";
    StringBuffer sSql = new StringBuffer();
    try {
      sSql.append("SELECT PG.CODPLAN ");
      sSql.append("FROM FNRECEBER R ");
      sSql.append("INNER JOIN FNPLANOPAG PG ON PG.CODPLANOPAG=R.CODPLANOPAG AND PG.CODFILIAL=R.CODFILIALPG AND PG.CODEMP=R.CODEMPPG ");
      sSql.append("WHERE ");
      sSql.append("R.CODREC=? AND R.CODFILIAL=? AND R.CODEMP=? ");
      PreparedStatement ps = con.prepareStatement(sSql.toString());
      ps.setInt(1,iCodRec);
      // The receivable is filtered by Aplicativo.iCodFilial, while the import writes it with the
      // FNRECEBER master branch.
      ps.setInt(2,Aplicativo.iCodFilial);
      ps.setInt(3,Aplicativo.iCodEmp);
      ResultSet rs = ps.executeQuery();
      // Only the first matching row is read.
      if (rs.next())
        sRetorno = rs.getString("CODPLAN");
      else
        sRetorno = "3010000000001";
      rs.close();
      ps.close();
      if (!con.getAutoCommit())
        con.commit();
    } catch (Exception e) {
      Funcoes.mensagemErro(this,"Erro ao procurar o Planejamento!\n" + e.getMessage(), true, con, e);
      e.printStackTrace();
    }
    return sRetorno;
  }

  /**
   * Sends each row of a caller-supplied result set, which must carry the local receivable, item
   * and client columns named below, to cloud cobranca as a new charge. The result set is consumed
   * and closed here, on success and on error.
   */
  public static void eviarCobrancaNuvem(ResultSet rs, String sMens) {
    Connection conMySQL = null;
    try {
      conMySQL = conexaoMySQL();
      while (rs.next()) {
        Funcoes.mensagemInforma(null, "Enviando um Boleto...");
        boolean bExists = false;
        int iSequencia = 0;
        int iIDCobra = 0;
        // Both numbers are read as MAX plus one on the same connection just before the row is
        // added, one charge at a time.
        iSequencia = getProxSeqNuvem(conMySQL);
        iIDCobra = getProxIDCobraNuvem(conMySQL);
        MakerSQL sGravTit = new MakerSQL(conMySQL, 6, "cobranca");
        sGravTit.addCampo("IDCOBRA", iIDCobra);
        sGravTit.addCampo("CODREC", rs.getString("CODREC"));
        sGravTit.addCampo("NPARCITREC", rs.getString("NPARCITREC"));
        sGravTit.addCampo("EMPRESA", "SECVC");
        sGravTit.addCampo("ORIGEM", "SGA");
        sGravTit.addCampo("CATEGORIA", "DESKTOP");
        sGravTit.addCampo("CONVENIO", "BB2");
        sGravTit.addCampo("SEQUENCIA", iSequencia);
        sGravTit.addCampo("SACADOTAB", "WUSUARIO");
        sGravTit.addCampo("SACADOID", rs.getInt("CODCLI"));
        sGravTit.addCampo("DOCUMENTO", rs.getString("DOCBOLETO"));
        sGravTit.addCampo("NUMBOLETOITREC", rs.getString("NUMBOLETOITREC"));
        sGravTit.addCampo("CODBARBOLETO", rs.getString("CODBARBOLETO"));
        sGravTit.addCampo("LINHADIGBOLETO", rs.getString("LINHADIGBOLETO"));
        sGravTit.addCampo("DOCBOLETO", rs.getString("DOCBOLETO"));
        sGravTit.addCampo("DESCRICAO", "BOLETO");
        // OBSERVACAO is added twice: first with the caller's message, then with the item's
        // OBSITREC.
        sGravTit.addCampo("OBSERVACAO", sMens);
        sGravTit.addCampo("PARCELA", rs.getInt("NPARCITREC"));
        sGravTit.addCampo("PARCTOT", rs.getInt("NROPARCREC"));
        sGravTit.addCampo("OBSERVACAO", rs.getString("OBSITREC"));
        sGravTit.addCampo("VENCIMENTO", rs.getString("DTVENCITREC"));
        sGravTit.addCampo("VALOR", rs.getString("VLRITREC"));
        sGravTit.addCampo("DESCONTO", rs.getString("VLRDESCITREC"));
        sGravTit.addCampo("OUTROS", "0.00");
        sGravTit.addCampo("JUROS", rs.getString("VLRJUROSITREC"));
        sGravTit.addCampo("MULTA", rs.getString("VLRMULTAITREC"));
        sGravTit.addCampo("VALORTOT", rs.getString("VLRPARCITREC"));
        sGravTit.addCampo("EMISSMOM", rs.getString("DTITREC"));
        sGravTit.addCampo("JUROSCALC", "0.00");
        sGravTit.addCampo("COMISSAO", "0.00");
        sGravTit.addCampo("QTD", "1.0000");
        sGravTit.addCampo("VALORUNIT", rs.getString("VLRPARCITREC"));
        // The reference is the due date formatted as a two-digit month and two-digit year
        // separated by a slash.
        sGravTit.addCampo("REFERENCIA", new SimpleDateFormat("MM/yy").format(rs.getDate("DTVENCITREC")));
        sGravTit.addCampo("RAZ_SOCIAL", rs.getString("RAZCLI"));
        // Individuals ("F") send CPF and RG; any other person type sends CNPJ and the state
        // registration.
        if (rs.getString("PESSOACLI").equals("F")) {
          sGravTit.addCampo("CNPJ_CPF", rs.getString("CPFCLI"));
          // The RG is trimmed and followed by the issuing body when there is one: "1234567 " with
          // "SSP " gives "1234567 - SSP". A missing RG gives an empty text.
          sGravTit.addCampo("IE_RG", rs.getString("RGCLI") != null ? rs.getString("RGCLI").trim() + (rs.getString("SSPCLI") != null ? " - " + rs.getString("SSPCLI").trim() : "") : "");
        }
        else {
          sGravTit.addCampo("CNPJ_CPF", rs.getString("CNPJCLI"));
          sGravTit.addCampo("IE_RG", rs.getString("INSCCLI"));
        }
        sGravTit.addCampo("CEP", rs.getString("CEPCLI"));
        sGravTit.addCampo("ENDERECO", rs.getString("ENDCLI"));
        sGravTit.addCampo("NUMERO", rs.getString("NUMCLI"));
        sGravTit.addCampo("COMPLEMENT", rs.getString("COMPLCLI"));
        sGravTit.addCampo("BAIRRO", rs.getString("BAIRCLI"));
        sGravTit.addCampo("CIDADE", rs.getString("CIDCLI"));
        sGravTit.addCampo("ESTADO", rs.getString("UFCLI"));
        sGravTit.addCampo("PAIS", "Brasil");
        sGravTit.addCampo("CNSCADMOM", new Timestamp(System.currentTimeMillis()));
        sGravTit.montaStatement();
        sGravTit.executaStatement();
        sGravTit.encerraStatement();
        if ( ! conMySQL.getAutoCommit() )
          conMySQL.commit();
      }
      // The confirmation appears only after every row has been sent.
      rs.close();
      Funcoes.mensagemTemp("Boleto sincronizado!", "Sincronização na nuvem", 3);
    } catch (Exception ex) {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados de Cobrança!\n" + ex.toString(), true, Aplicativo.con, ex);
      ex.printStackTrace();
    } finally {
      fecharConexao(conMySQL);
    }
  }

  /**
   * Reads MAX(SEQUENCIA) from cloud cobranca and returns it plus one. When the maximum comes back
   * as the default 0, the result is 1. It returns 0 when no row is returned or the query fails.
   */
  public static Integer getProxSeqNuvem(Connection conMySQL) {
    int iretorno = 0;
    try {
      MakerSQL s = new MakerSQL(conMySQL, 9, "cobranca");
      // The expression is passed as a field with the SEQUENCIA alias, so getInt can read it by
      // that name.
      s.addCampo("MAX(SEQUENCIA) AS SEQUENCIA","SEQUENCIA");
      s.montaStatement();
      s.executaStatement();
      if (s.getRS().next()) {
        iretorno = s.getInt("SEQUENCIA", 0)+1;
      } else {
        Funcoes.mensagemErro(null, "Não foi possível definir Sequencia da Cobrança!");
      }
      s.encerraStatement();
    }
    catch (Exception ex) {
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados da Cobrança!\n"+ex.toString(), true, conMySQL, ex);
      ex.printStackTrace();
    }
    return iretorno;
  }
  
  /**
   * Same as getProxSeqNuvem for IDCOBRA: MAX plus one, 1 when the maximum reads as 0, and 0 on
   * failure.
   */
  public static Integer getProxIDCobraNuvem(Connection conMySQL) {
    int iretorno = 0;
    try {
      MakerSQL s = new MakerSQL(conMySQL, 9, "cobranca");
      s.addCampo("MAX(IDCOBRA) AS IDCOBRA","IDCOBRA");
      s.montaStatement();
      s.executaStatement();
      if (s.getRS().next()) {
        iretorno = s.getInt("IDCOBRA", 0)+1;
      } else {
        Funcoes.mensagemErro(null, "Não foi possível definir ID da Cobrança!");
      }
      s.encerraStatement();
    }
    catch (Exception ex) {
      Funcoes.mensagemErro(null, "Problemas na conexao com a fonte de dados da Cobrança!\n"+ex.toString(), true, conMySQL, ex);
      ex.printStackTrace();
    }
    return iretorno;
  }
}
