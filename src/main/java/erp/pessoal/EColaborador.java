/*
 * Builds the tabbed employee form that reads and writes the COLABORADOR table. The Geral and Folha
 * tabs hold the main record, and six detail grids hang from it: salary history, benefits,
 * dependants, leaves, vacations and terminations. Read-only lookups turn typed codes for function,
 * shift, department, bank, union, cost centre and benefit into description fields. The constructor
 * first links each detail list to the master, then montaListaCampos builds the lookups and most
 * combo boxes, then montaTela lays out every tab. setConexao must give every list the connection
 * before data loads. Age is derived from the birth date, and the print buttons produce a summary
 * Jasper report.
 */
package erp.pessoal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ETabDados;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JScrollPane;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JPasswordFieldPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Navegador;
import org.elsatia.componentes.PainelImagem;
import org.elsatia.componentes.Tabela;

/**
 * Extends ETabDados, which supplies lcCampos, con, btImp, btPrevimp and the layout helpers used
 * below. Implements KeyListener to refresh the age when Enter is pressed in the birth-date field,
 * and CarregaListener to refresh it after the main record loads.
 */
public class EColaborador extends ETabDados implements KeyListener, CarregaListener {

  private static final long serialVersionUID = 1L;

  /**
   * Matrícula of the employee, bound as DB_PK to MatColab in montaTela; it identifies the master
   * row that every detail list set up in the constructor depends on.
   */
  private final JTextFieldPad txtCod = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5,0 );

  /**
   * Typed code fields for function, shift and department. Each is linked in montaListaCampos to a
   * read-only lookup that fills the matching description field below.
   */
  private final JTextFieldPad txtCodFuncao = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5,0 );

  private final JTextFieldPad txtCodTurno = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5,0 );

  private final JTextFieldPad txtCodDepto = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

  /**
   * Description fields filled by their lookups rather than typed: txtDescFuncao by lcFuncao,
   * txtDescTurno by lcTurno, txtDescDepto by lcDepto.
   */
  private final JTextFieldFK txtDescFuncao = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

  private final JTextFieldFK txtDescTurno = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

  private final JTextFieldFK txtDescDepto = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

  private final JTextFieldPad txtDesc = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );

  private final JTextFieldPad txtApelido = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

  private final JTextFieldPad txtEndColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 50, 0 );

  private final JTextFieldPad txtDataNasc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  /**
   * Derived age shown beside the birth date. It is placed with adic rather than adicCampo, so it
   * has no column, and only calcIdade fills it, through keyPressed and afterCarrega.
   */
  private final JTextFieldFK txtIdade = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

  private final JTextFieldPad txtNumColab = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 6, 0 );

  private final JTextFieldPad txtCidColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

  private final JTextFieldPad txtBairColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

  private final JTextFieldPad txtCepColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );

  private final JTextFieldPad txtFoneColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 12, 0 );

  private final JTextFieldPad txtDtAdmissao = new JTextFieldPad( JTextFieldPad.TP_DATE, 12, 0 );

  private final JTextFieldPad txtCtps = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

  private final JTextFieldPad txtSerie = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );

  private final JTextFieldPad txtUfCtps = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

  private final JTextFieldPad txtCertifExercito = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

  private final JTextFieldPad txtPisPasep = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

  private final JTextFieldPad txtRg = new JTextFieldPad( JTextFieldPad.TP_STRING, 18, 0 );

  private final JTextFieldPad txtOrgEmiss = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

  private final JTextFieldPad txtUfExpedRg = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

  private final JTextFieldPad txtDtExpRg = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private final JTextFieldPad txtCpfColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 11, 0 );

  private final JTextFieldPad txtTituloEleit = new JTextFieldPad( JTextFieldPad.TP_STRING, 15, 0 );

  private final JTextFieldPad txtZonaEleit = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

  private final JTextFieldPad txtSecaoEleit = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

  private final JTextFieldPad txtCnh = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

  private final JTextFieldPad txtNomeMae = new JTextFieldPad( JTextFieldPad.TP_STRING, 80, 0 );

  private final JTextFieldPad txtNomePai = new JTextFieldPad( JTextFieldPad.TP_STRING, 80, 0 );

  private final JTextFieldPad txtComplemento = new JTextFieldPad( JTextFieldPad.TP_STRING, 40, 0 );

  private final JTextFieldPad txtUfColaborador = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

  private final JTextFieldPad txtDtDemissao = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private final JTextFieldPad txtEmail = new JTextFieldPad( JTextFieldPad.TP_STRING, 40, 0 );
  
  private final JTextFieldPad txtDddColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );
  private final JTextFieldPad txtFoneEmpr2 = new JTextFieldPad( JTextFieldPad.TP_STRING, 12, 0 );
  private final JTextFieldPad txtCelColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 12, 0 );

  /**
   * Salary and hourly cost use the application-wide decimal count Aplicativo.casasDec, unlike the
   * vacation and termination amounts, which have two fixed decimals.
   */
  private final JTextFieldPad txtVlrSalario = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDec );

  private final JTextFieldPad txtCustoHoraTrab = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDec );

  private final JTextFieldPad txtDtVigor = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private JTextFieldPad txtStatusPonto = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

  private JTextAreaPad txaObsSal = new JTextAreaPad();

  private JScrollPane spnTxa = new JScrollPane( txaObsSal );

  /**
   * Hidden sequence key of a salary row, added with adicCampoInvisivel; the dependants, leaves,
   * vacations and terminations tabs use the same kind of field.
   */
  private final JTextFieldPad txtSeqSal = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

  /**
   * Benefit code used in two places: as the key of the lcBenef lookup and as the row key of the
   * benefits grid, where it is added as DB_PF.
   */
  private final JTextFieldPad txtCodBenef = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );
  
  private final JTextFieldFK txtDescBenef = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
  
  private final JTextFieldFK txtCbo = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
  
  /**
   * Holds the ValorBenef column that lcBenef returns; the benefits tab shows it next to the
   * benefit description.
   */
  private final JTextFieldFK txtVlrBenef = new JTextFieldFK( JTextFieldPad.TP_STRING, 15, 2 );

  private final JPanelPad panelColaboradores = new JPanelPad();

  private final JPanelPad panelSalario = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

  private final JPanelPad panelBeneficios = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

  private JPasswordFieldPad txpSenha = new JPasswordFieldPad( 8 );

  private PainelImagem fotoColab = new PainelImagem( 65000 );

  /**
   * Read-only lookups. montaListaCampos gives each one its key and description columns and its
   * table, and setConexao must hand each one the connection.
   */
  private final ListaCampos lcFuncao = new ListaCampos( this, "FO" );

  private final ListaCampos lcTurno = new ListaCampos( this, "TO" );

  private final ListaCampos lcDepto = new ListaCampos( this, "DP" );

  private ListaCampos lcBenef = new ListaCampos( this, "BN" );

  /**
   * Detail lists, built without the second constructor argument that the lookups receive. The
   * constructor makes each a child of lcCampos and binds it to its grid.
   */
  private ListaCampos lcEmpSal = new ListaCampos( this );
  
  private ListaCampos lcEmpBenef = new ListaCampos( this );

  private Tabela tabSal = new Tabela();
  
  private Tabela tabBenef = new Tabela();

  private JScrollPane spnTabSal = new JScrollPane( tabSal );

  /**
   * Navigation bars for the detail tabs; montaTela attaches each one to its tab with setNavegador
   * and places it in that tab's bottom panel.
   */
  private Navegador navSal = new Navegador( true );
  
  private JPanelPad pinSal = new JPanelPad( 0, 220 );  

  private JScrollPane spnTabBenef = new JScrollPane( tabBenef );

  private Navegador navBenef = new Navegador( true );
  
  private JPanelPad pinBen = new JPanelPad( 0, 180 );  
  
  /**
   * The combo boxes start as null. cbStatus and cbSexo are created in montaTela and the rest in
   * montaListaCampos, so nothing may use them earlier in construction.
   */
  private JComboBoxPad cbStatus = null;

  private JComboBoxPad cbSexo = null;

  private final JPanelPad panelFolha = new JPanelPad();

  private final JTextFieldPad txtCodBanco = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );

  private final JTextFieldFK txtNomeBanco = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

  private final JTextFieldPad txtAgenciaColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

  private final JTextFieldPad txtContaColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

  private final JTextFieldPad txtDvContaColab = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

  private final JTextFieldPad txtCodSind = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

  private final JTextFieldFK txtDescSind = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

  private final JTextFieldPad txtCodCC = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

  private final JTextFieldFK txtDescCC = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

  private final JTextFieldPad txtPercPensao = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2 );

  private final JTextFieldPad txtMotivoDem = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

  private final JCheckBoxPad cbOptVT = new JCheckBoxPad( "Optante por vale-transporte", "S", "N" );

  private final JCheckBoxPad cbAdiant = new JCheckBoxPad( "Recebe adiantamento salarial", "S", "N" );

  private final JTextFieldPad txtPercAdiant = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2 );
  
  private JComboBoxPad cbTipoConta = null;
  
  private JComboBoxPad cbRegime = null;
  
  private JComboBoxPad cbTipoPag = null;
  
  private JComboBoxPad cbGrauInsal = null;

  /**
   * Lookups for the Folha tab. Unlike lcFuncao, lcTurno and lcDepto, their key fields are
   * registered as not required, so these links can be left empty.
   */
  private final ListaCampos lcBanco = new ListaCampos( this, "BO" );

  private final ListaCampos lcSind = new ListaCampos( this, "SI" );

  private final ListaCampos lcCC = new ListaCampos( this, "CC" );

  private final JPanelPad panelDep = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
  
  private final JPanelPad pinDep = new JPanelPad( 0, 150 );

  /**
   * Dependants detail list, wired like the other detail lists: master set to lcCampos in the
   * constructor, fields and table set in montaTela.
   */
  private final ListaCampos lcDep = new ListaCampos( this );

  private final Navegador navDep = new Navegador( true );

  private final Tabela tabDep = new Tabela();

  private final JScrollPane spnTabDep = new JScrollPane( tabDep );
  
  private final JTextFieldPad txtSeqDep = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

  private final JTextFieldPad txtNomeDep = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

  private final JTextFieldPad txtDtNascDep = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private final JTextFieldPad txtCpfDep = new JTextFieldPad( JTextFieldPad.TP_STRING, 11, 0 );

  private final JCheckBoxPad cbDepIR = new JCheckBoxPad( "Dependente de IR", "S", "N" );  

  private final JCheckBoxPad cbDepSF = new JCheckBoxPad( "Salário-família", "S", "N" );  
  
  private final JCheckBoxPad cbInvalidoDep = new JCheckBoxPad( "Inválido", "S", "N" );  

  private JComboBoxPad cbParentesco = null;
  
  private final JPanelPad panelAfast = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

  private final JPanelPad pinAfast = new JPanelPad( 0, 150 );

  private final ListaCampos lcAfast = new ListaCampos( this );

  private final Navegador navAfast = new Navegador( true );

  private final Tabela tabAfast = new Tabela();

  private final JScrollPane spnTabAfast = new JScrollPane( tabAfast );
  
  private final JTextFieldPad txtSeqAfast = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

  private final JTextFieldPad txtDtIniAfast = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private final JTextFieldPad txtDtFimAfast = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private final JTextFieldPad txtObsAfast = new JTextFieldPad( JTextFieldPad.TP_STRING, 500, 0 );

  private final JCheckBoxPad cbRemuneradoAfast = new JCheckBoxPad( "Período remunerado", "S", "N" );  
  
  private JComboBoxPad cbTipoAfast = null;
  
  private final JPanelPad panelFerias = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

  private final JPanelPad pinFerias = new JPanelPad( 0, 180 );

  private final ListaCampos lcFerias = new ListaCampos( this );

  private final Navegador navFerias = new Navegador( true );

  private final Tabela tabFerias = new Tabela();

  private final JScrollPane spnTabFerias = new JScrollPane( tabFerias );
  
  private final JTextFieldPad txtSeqFerias = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

  private final JTextFieldPad txtDtIniAquis = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private final JTextFieldPad txtDtFimAquis = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private final JTextFieldPad txtDtIniGozo = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private final JTextFieldPad txtDtFimGozo = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private final JTextFieldPad txtDiasGozo = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 3, 0 );

  private final JTextFieldPad txtDiasAbono = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 3, 0 );

  private final JTextFieldPad txtObsFerias = new JTextFieldPad( JTextFieldPad.TP_STRING, 500, 0 );

  private JComboBoxPad cbSitFerias = null;

  private final JTextFieldPad txtPeriodoPagFerias = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );  
  
  /**
   * Vacation amounts. They are JTextFieldFK like the lookup descriptions, yet montaTela binds them
   * with adicCampo to columns of FERIAS.
   */
  private final JTextFieldFK txtVlrFerias = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );  

  private final JTextFieldFK txtVlrMediaFerias = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

  private final JTextFieldFK txtVlrTercoFerias = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

  private final JTextFieldFK txtVlrAbonoFerias = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

  private final JTextFieldFK txtVlrTercoAbonoFerias = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );  
  
  private final JPanelPad panelResc = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

  private final JPanelPad pinResc = new JPanelPad( 0, 150 );

  private final ListaCampos lcResc = new ListaCampos( this );

  private final Navegador navResc = new Navegador( true );

  private final Tabela tabResc = new Tabela();

  private final JScrollPane spnTabResc = new JScrollPane( tabResc );
  
  private final JTextFieldPad txtSeqResc = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

  private final JTextFieldPad txtDtResc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private final JTextFieldPad txtDiasFerVencResc = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 3, 0 );

  private final JTextFieldPad txtSaldoFgtsResc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

  /**
   * FGTS fine amount, a JTextFieldFK bound with adicCampo to VlrMultaFgtsResc; this class does not
   * derive it from the balance field above.
   */
  private final JTextFieldFK txtVlrMultaFgtsResc = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );  
 
  private final JTextFieldPad txtObsResc = new JTextFieldPad( JTextFieldPad.TP_STRING, 500, 0 );

  private JComboBoxPad cbTipoResc = null;  

  private JComboBoxPad cbAvisoResc = null;
  
  /**
   * Order matters here. Each detail list is linked to lcCampos first. montaListaCampos then
   * creates the lookups and nine combo boxes, and montaTela places them; called in the reverse
   * order, montaTela would add null combos.
   */
  public EColaborador() {

		super();

		setTitulo( "Cadastro de Colaboradores" );

		setAtribos( 50, 50, 530, 700 );

		// Each detail list gets the same three steps: point its master at lcCampos, register it
		// with lcCampos as a detail, and attach the grid that shows its rows.
		lcEmpSal.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcEmpSal );
		lcEmpSal.setTabela( tabSal );
		
		lcEmpBenef.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcEmpBenef );
		lcEmpBenef.setTabela( tabBenef );
		
		
		lcDep.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcDep );
		lcDep.setTabela( tabDep );
		
		lcAfast.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcAfast );
		lcAfast.setTabela( tabAfast );
		
		lcFerias.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcFerias );
		lcFerias.setTabela( tabFerias );
		
		lcResc.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcResc );
		lcResc.setTabela( tabResc );
		
		// Must run before montaTela: cbTipoConta, cbRegime, cbTipoPag, cbGrauInsal, cbParentesco,
		// cbTipoAfast, cbSitFerias, cbTipoResc and cbAvisoResc stay null until it does.
		montaListaCampos();

		montaTela();

		// The two print buttons are routed to actionPerformed, which chooses preview or print; the
		// birth-date key listener feeds keyPressed.
		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		txtDataNasc.addKeyListener( this );

		// Load events of the main list reach afterCarrega, which still checks that the source is
		// lcCampos before touching the age.
		lcCampos.addCarregaListener( this );

		setImprimir( true );

	}

  /**
   * Returns the current year minus the birth year, both read with Funcoes.getAno; month and day
   * are not compared. Example: a birth year 30 below the current year gives 30 whether or not the
   * birthday has passed. A blank birth date gives 0.
   */
  private int calcIdade() {
	  
		int ano = 0;
		int idade = 0;
		
		// The text length is checked so that a blank date field leaves idade at 0 and no date is
		// read from it.
		if ( txtDataNasc.getVlrString().length() > 0 ) {
			ano = Funcoes.getAno( txtDataNasc.getVlrDate() );
			idade = Funcoes.getAno( new Date() ) - ano;
		}
		
		return idade;
	}

  /**
   * Builds the read-only lookups, each with its key, the columns it copies back and its table, and
   * the fixed-choice combo boxes. Ends with the benefit lookup, whose fields the benefits tab
   * reuses.
   */
  private void montaListaCampos() {

    // Steps for each lookup: register the key and description columns, build its SQL for the
    // table, disable query commit, mark it read-only, then link the code field so that a typed
    // code resolves through this lookup.
    lcFuncao.add( new GuardaCampo( txtCodFuncao, "CodFunc", "Cód.Func.", ListaCampos.DB_PK, true ) );
    lcFuncao.add( new GuardaCampo( txtDescFuncao, "DescFunc", "Descrição da Função", ListaCampos.DB_SI, false ) );
    // The function lookup also returns the CBO code into txtCbo, which the Geral tab shows to the
    // right of the function description.
    lcFuncao.add( new GuardaCampo( txtCbo, "CboFunc", "CBO", ListaCampos.DB_SI, false ) );
    lcFuncao.montaSql( false, "FUNCAO", "RH" );
    lcFuncao.setQueryCommit( false );
    lcFuncao.setReadOnly( true );
    txtCodFuncao.setTabelaExterna( lcFuncao );

    lcTurno.add( new GuardaCampo( txtCodTurno, "CodTurno", "Cód.Turno", ListaCampos.DB_PK, true ) );
    lcTurno.add( new GuardaCampo( txtDescTurno, "DescTurno", "Descrição do Turno", ListaCampos.DB_SI, false ) );
    lcTurno.montaSql( false, "TURNO", "RH" );
    lcTurno.setQueryCommit( false );
    lcTurno.setReadOnly( true );
    txtCodTurno.setTabelaExterna( lcTurno );

    lcDepto.add( new GuardaCampo( txtCodDepto, "CodDep", "Cód.Depto.", ListaCampos.DB_PK, true ) );
    lcDepto.add( new GuardaCampo( txtDescDepto, "DescDep", "Descrição do Departamento", ListaCampos.DB_SI, false ) );
    lcDepto.montaSql( false, "DEPTO", "RH" );
    lcDepto.setQueryCommit( false );
    lcDepto.setReadOnly( true );
    txtCodDepto.setTabelaExterna( lcDepto );

    // The bank lookup builds its SQL with FN as the second argument, where every other lookup here
    // uses RH.
    lcBanco.add( new GuardaCampo( txtCodBanco, "CodBanco", "Cód.Banco", ListaCampos.DB_PK, false ) );
    lcBanco.add( new GuardaCampo( txtNomeBanco, "NomeBanco", "Nome do Banco", ListaCampos.DB_SI, false ) );
    lcBanco.montaSql( false, "BANCO", "FN" );
    lcBanco.setQueryCommit( false );
    lcBanco.setReadOnly( true );
    txtCodBanco.setTabelaExterna( lcBanco );

    lcSind.add( new GuardaCampo( txtCodSind, "CodSind", "Cód.Sind.", ListaCampos.DB_PK, false ) );
    lcSind.add( new GuardaCampo( txtDescSind, "DescSind", "Nome do Sindicato", ListaCampos.DB_SI, false ) );
    lcSind.montaSql( false, "SINDICATO", "RH" );
    lcSind.setQueryCommit( false );
    lcSind.setReadOnly( true );
    txtCodSind.setTabelaExterna( lcSind );

    lcCC.add( new GuardaCampo( txtCodCC, "CodCC", "Cód.C.C.", ListaCampos.DB_PK, false ) );
    lcCC.add( new GuardaCampo( txtDescCC, "DescCC", "Centro de Custo", ListaCampos.DB_SI, false ) );
    lcCC.montaSql( false, "CENTROCUSTO", "RH" );
    lcCC.setQueryCommit( false );
    lcCC.setReadOnly( true );
    txtCodCC.setTabelaExterna( lcCC );

    // Combos are built from parallel vectors. The label at index i is displayed and the value at
    // index i is the code kept, so both vectors must stay the same length and in the same order.
    // Example: picking "Conta poupança", index 1, gives P.
    Vector<String> vLabsTc = new Vector<String>();
    Vector<String> vValsTc = new Vector<String>();
    vLabsTc.addElement( "Conta corrente" );
    vLabsTc.addElement( "Conta poupança" );
    vValsTc.addElement( "C" );
    vValsTc.addElement( "P" );
    
    // The size argument matches the longest code in each list built in this method: 1 for C and P,
    // 2 for the regime codes, 3 for termination codes such as SJC.
    cbTipoConta = new JComboBoxPad( vLabsTc, vValsTc, JComboBoxPad.TP_STRING, 1, 0 );

    Vector<String> vLabsRg = new Vector<String>();
    Vector<String> vValsRg = new Vector<String>();
    vLabsRg.addElement( "CLT" );
    vLabsRg.addElement( "Estagiário" );
    vLabsRg.addElement( "Aprendiz" );
    vLabsRg.addElement( "Pró-labore" );
    vLabsRg.addElement( "Autônomo" );
    vLabsRg.addElement( "Outros" );
    vValsRg.addElement( "CL" );
    vValsRg.addElement( "ES" );
    vValsRg.addElement( "AP" );
    vValsRg.addElement( "PL" );
    vValsRg.addElement( "AU" );
    vValsRg.addElement( "OU" );
    
    cbRegime = new JComboBoxPad( vLabsRg, vValsRg, JComboBoxPad.TP_STRING, 2, 0 );
    
    Vector<String> vLabsTp = new Vector<String>();
    Vector<String> vValsTp = new Vector<String>();
    vLabsTp.addElement( "Mensal" );
    vLabsTp.addElement( "Quinzenal" );
    vLabsTp.addElement( "Horista (salário = valor da hora)" );
    vValsTp.addElement( "M" );
    vValsTp.addElement( "Q" );
    vValsTp.addElement( "H" );
    
    cbTipoPag = new JComboBoxPad( vLabsTp, vValsTp, JComboBoxPad.TP_STRING, 1, 0 );

    // Insalubrity grades are kept as the text digits 0 to 3; the percentages appear only in the
    // labels, so any calculation must map the digit itself.
    Vector<String> vLabsIn = new Vector<String>();
    Vector<String> vValsIn = new Vector<String>();
    vLabsIn.addElement( "Nenhuma" );
    vLabsIn.addElement( "Mínima (10%)" );
    vLabsIn.addElement( "Média (20%)" );
    vLabsIn.addElement( "Máxima (40%)" );
    vValsIn.addElement( "0" );
    vValsIn.addElement( "1" );
    vValsIn.addElement( "2" );
    vValsIn.addElement( "3" );
    
    cbGrauInsal = new JComboBoxPad( vLabsIn, vValsIn, JComboBoxPad.TP_STRING, 1, 0 );

    Vector<String> vLabsPa = new Vector<String>();
    Vector<String> vValsPa = new Vector<String>();
    vLabsPa.addElement( "Filho(a)" );
    vLabsPa.addElement( "Cônjuge/companheiro(a)" );
    vLabsPa.addElement( "Pai ou mãe" );
    vLabsPa.addElement( "Enteado(a)" );
    vLabsPa.addElement( "Outros" );
    vValsPa.addElement( "FI" );
    vValsPa.addElement( "CJ" );
    vValsPa.addElement( "PM" );
    vValsPa.addElement( "EN" );
    vValsPa.addElement( "OU" );
    
    cbParentesco = new JComboBoxPad( vLabsPa, vValsPa, JComboBoxPad.TP_STRING, 2, 0 );

    Vector<String> vLabsAf = new Vector<String>();
    Vector<String> vValsAf = new Vector<String>();
    vLabsAf.addElement( "Doença" );
    vLabsAf.addElement( "Acidente de trabalho" );
    vLabsAf.addElement( "Maternidade" );
    vLabsAf.addElement( "Paternidade" );
    vLabsAf.addElement( "Licença prêmio" );
    vLabsAf.addElement( "Licença sem vencimento" );
    vLabsAf.addElement( "Outros" );
    vValsAf.addElement( "DO" );
    vValsAf.addElement( "AC" );
    vValsAf.addElement( "MA" );
    vValsAf.addElement( "PA" );
    vValsAf.addElement( "LP" );
    vValsAf.addElement( "LS" );
    vValsAf.addElement( "OU" );
    
    cbTipoAfast = new JComboBoxPad( vLabsAf, vValsAf, JComboBoxPad.TP_STRING, 2, 0 );
    
    Vector<String> vLabsSf = new Vector<String>();
    Vector<String> vValsSf = new Vector<String>();
    vLabsSf.addElement( "Programadas" );
    vLabsSf.addElement( "Gozadas" );
    vLabsSf.addElement( "Canceladas" );
    vValsSf.addElement( "P" );
    vValsSf.addElement( "G" );
    vValsSf.addElement( "C" );
    
    cbSitFerias = new JComboBoxPad( vLabsSf, vValsSf, JComboBoxPad.TP_STRING, 1, 0 );

    Vector<String> vLabsTr = new Vector<String>();
    Vector<String> vValsTr = new Vector<String>();
    vLabsTr.addElement( "Dispensa sem justa causa" );
    vLabsTr.addElement( "Dispensa por justa causa" );
    vLabsTr.addElement( "Pedido de demissão" );
    vLabsTr.addElement( "Acordo (art. 484-A)" );
    vLabsTr.addElement( "Término de contrato a prazo" );
    vLabsTr.addElement( "Rescisão indireta" );
    vValsTr.addElement( "SJC" );
    vValsTr.addElement( "JC" );
    vValsTr.addElement( "PED" );
    vValsTr.addElement( "ACO" );
    vValsTr.addElement( "TCT" );
    vValsTr.addElement( "RI" );
    
    // Size 3 because the termination codes SJC, PED, ACO and TCT are three characters; JC and RI
    // are shorter.
    cbTipoResc = new JComboBoxPad( vLabsTr, vValsTr, JComboBoxPad.TP_STRING, 3, 0 );

    Vector<String> vLabsAv = new Vector<String>();
    Vector<String> vValsAv = new Vector<String>();
    vLabsAv.addElement( "Indenizado" );
    vLabsAv.addElement( "Trabalhado" );
    vLabsAv.addElement( "Não cumprido/dispensado" );
    vValsAv.addElement( "I" );
    vValsAv.addElement( "T" );
    vValsAv.addElement( "D" );
    
    cbAvisoResc = new JComboBoxPad( vLabsAv, vValsAv, JComboBoxPad.TP_STRING, 1, 0 );

    // The benefit lookup differs from the others. Its key GuardaCampo also receives txtDescBenef,
    // the code field is marked as a foreign key, and all three fields are bound to lcBenef
    // explicitly. These same fields are placed again on the benefits tab in montaTela.
    lcBenef.add( new GuardaCampo( txtCodBenef, "CodBenef", "Cód.Benef.", ListaCampos.DB_PK, txtDescBenef, false ) );
    lcBenef.add( new GuardaCampo( txtDescBenef, "DescBenef", "Descrição do Benefício", ListaCampos.DB_SI, false ) );
    lcBenef.add( new GuardaCampo( txtVlrBenef, "ValorBenef", "Valor do Benefício", ListaCampos.DB_SI, false ) );    
    lcBenef.montaSql( false, "BENEFICIO", "RH" );
    lcBenef.setReadOnly( true );
    lcBenef.setQueryCommit( false );
    txtCodBenef.setTabelaExterna( lcBenef );
    txtCodBenef.setFK( true );
    txtCodBenef.setListaCampos( lcBenef );
    txtDescBenef.setListaCampos( lcBenef );
    txtVlrBenef.setListaCampos( lcBenef );
    
    

	}

  /**
   * Lays out the tabs in sequence. Fields added after setListaCampos(lc) belong to that list, and
   * each block closes with setListaCampos(flag, table, "RH"). Moving a field to another block
   * therefore moves it to another table.
   */
  private void montaTela() {

    // Status codes kept for the employee; each one pairs by index with the label in vLabs below,
    // for example EF with "Em férias".
    Vector<String> vVals = new Vector<String>();
    vVals.addElement( "AD" );
    vVals.addElement( "DE" );
    vVals.addElement( "EF" );
    vVals.addElement( "LM" );
    vVals.addElement( "AI" );
    vVals.addElement( "AP" );

    Vector<String> vLabs = new Vector<String>();
    vLabs.addElement( "Admitido" );
    vLabs.addElement( "Demitido" );
    vLabs.addElement( "Em férias" );
    vLabs.addElement( "Licença maternidade" );
    vLabs.addElement( "Afastamento INSS" );
    vLabs.addElement( "Aposentado" );


    Vector<String> vLabs2 = new Vector<String>();
    Vector<String> vVals2 = new Vector<String>();
    vLabs2.addElement( "Masculino" );
    vLabs2.addElement( "Feminino" );
    vVals2.addElement( "M" );
    vVals2.addElement( "F" );

    Vector<String> vLabs3 = new Vector<String>();
    Vector<String> vVals3 = new Vector<String>();
    vLabs3.addElement( "Masculino" );
    vLabs3.addElement( "Feminino" );
    vLabs3.addElement( "Masculino" );
    vLabs3.addElement( "Feminino" );
    
    vVals3.addElement( "M" );
    vVals3.addElement( "F" );
    vVals3.addElement( "M" );
    vVals3.addElement( "F" );


    // cbStatus and cbSexo are the only combos created in this method; all the others already exist
    // because montaListaCampos ran first.
    cbStatus = new JComboBoxPad( vLabs, vVals, JComboBoxPad.TP_STRING, 2, 0 );
    cbSexo = new JComboBoxPad( vLabs2, vVals2, JComboBoxPad.TP_STRING, 2, 0 );

    // Geral tab: identity, documents, address, contacts, the shift, function and department links,
    // and status. Its fields go to lcCampos because no other list has been made current yet.
    adicTab( "Geral", panelColaboradores );
    setPainel( panelColaboradores );
    // The trailing flag marks a field as required. On this tab it is true only for the matrícula,
    // name, admission date, nickname, sex, shift, function, department and status.
    adicCampo( txtCod, 7, 20, 80, 20, "MatColab", "Matricula", ListaCampos.DB_PK, true );
    adicCampo( txtDesc, 90, 20, 252, 20, "NomeColab", "Nome do Colaborador", ListaCampos.DB_SI, true );
    adicCampo( txtDtAdmissao, 345, 20, 86, 20, "DtAdmissao", "Data admis.", ListaCampos.DB_SI, true );
    adicDB( fotoColab, 434, 20, 100, 133, "FotoColab", "Foto ( 3 x 4 )", false );
    adicCampo( txtApelido, 7, 60, 135, 20, "ApelidoColab", "Apelido", ListaCampos.DB_SI, true );
    adicDB( cbSexo, 145, 60, 130, 20, "SexoColab", "Sexo", true );
    adicCampo( txtDataNasc, 278, 60, 85, 20, "DtNascColab", "Data de nasc.", ListaCampos.DB_SI, false );
    // Label and field for the age are placed with adic, so they have no column; only calcIdade
    // fills them.
    adic( new JLabelPad( "Idade" ), 366, 40, 45, 20 );
    adic( txtIdade, 366, 60, 40, 20 );
    adicCampo( txtCtps, 7, 100, 125, 20, "CtpsColab", "CTPS", ListaCampos.DB_SI, false );
    adicCampo( txtSerie, 135, 100, 95, 20, "SerieCtpsColab", "Série", ListaCampos.DB_SI, false );
    adicCampo( txtUfCtps, 233, 100, 35, 20, "UfCtpsColab", "UF", ListaCampos.DB_SI, false );
    adicCampo( txtCertifExercito, 270, 100, 135, 20, "CertReservColab", "Cert. exército", ListaCampos.DB_SI, false );
    adicCampo( txtPisPasep, 7, 140, 110, 20, "PisPasepColab", "PIS/PASEP", ListaCampos.DB_SI, false );
    adicCampo( txtRg, 120, 140, 100, 20, "RgColab", "RG", ListaCampos.DB_SI, false );
    adicCampo( txtOrgEmiss, 223, 140, 62, 20, "OrgExpRhColab", "Org.Emis.", ListaCampos.DB_SI, false );
    adicCampo( txtUfExpedRg, 287, 140, 30, 20, "UfRgColab", "UF", ListaCampos.DB_SI, false );
    adicCampo( txtDtExpRg, 320, 140, 85, 20, "DtExpRgColab", "Emissão", ListaCampos.DB_SI, false );
    adicCampo( txtCpfColab, 7, 180, 105, 20, "CpfColab", "CPF", ListaCampos.DB_SI, false );
    adicCampo( txtTituloEleit, 117, 180, 115, 20, "TitEleitColab", "Titulo Eleitoral", ListaCampos.DB_SI, false );
    adicCampo( txtZonaEleit, 235, 180, 60, 20, "ZonaEleitColab", "Zona", ListaCampos.DB_SI, false );
    adicCampo( txtSecaoEleit, 298, 180, 60, 20, "SecaoEleitColab", "Seção", ListaCampos.DB_SI, false );
    adicCampo( txtCnh, 361, 180, 150, 20, "CnhColab", "CNH", ListaCampos.DB_SI, false );
    adicCampo( txtNomeMae, 7, 220, 250, 20, "MaeColab", "Nome da mãe", ListaCampos.DB_SI, false );
    adicCampo( txtNomePai, 260, 220, 251, 20, "PaiColab", "Nome do pai", ListaCampos.DB_SI, false );
    adicCampo( txtEndColab, 7, 260, 295, 20, "EndColab", "Endereço", ListaCampos.DB_SI, false );
    adicCampo( txtNumColab, 305, 260, 80, 20, "NumColab", "Número", ListaCampos.DB_SI, false );
    adicCampo( txtComplemento, 388, 260, 125, 20, "ComplEndColab", "Complemento", ListaCampos.DB_SI, false );
    adicCampo( txtBairColab, 7, 300, 190, 20, "BairColab", "Bairro", ListaCampos.DB_SI, false );
    adicCampo( txtCidColab, 200, 300, 180, 20, "CidColab", "Cidade", ListaCampos.DB_SI, false );
    adicCampo( txtUfColaborador, 383, 300, 35, 20, "UfColab", "UF", ListaCampos.DB_SI, false );
    adicCampo( txtCepColab, 421, 300, 92, 20, "CepColab", "CEP", ListaCampos.DB_SI, false );
    adicCampo( txtDddColab, 7, 340, 35, 20, "DddColab", "DDD", ListaCampos.DB_SI, false );
    adicCampo( txtFoneColab, 45, 340, 78, 20, "FoneColab", "Telefone 1", ListaCampos.DB_SI, false );
    adicCampo( txtFoneEmpr2, 126, 340, 78, 20, "Fone2Colab", "Telefone 2", ListaCampos.DB_SI, false );
    adicCampo( txtCelColab, 207, 340, 78, 20, "CelColab", "Celular", ListaCampos.DB_SI, false );
    adicCampo( txtEmail, 288, 340, 225, 20, "EmailColab", "E-mail", ListaCampos.DB_SI, false );
    // Shift, function and department are DB_FK columns of the main record. The adicDescFK entries
    // beside them show the descriptions brought back by lcTurno, lcFuncao and lcDepto.
    adicCampo( txtCodTurno, 7, 380, 60, 20, "CodTurno", "Cód.Turno", ListaCampos.DB_FK, true );
    adicDescFK( txtDescTurno, 71, 380, 440, 20, "DescTurno", "Descrição do turno" );
    adicCampo( txtCodFuncao, 7, 420, 60, 20, "CodFunc", "Cód.Func.", ListaCampos.DB_FK, true );
    adicDescFK( txtDescFuncao, 71, 420, 360, 20, "DescFunc", "Descrição da função" );
    adicDescFK( txtCbo, 435, 420, 78, 20, "CboFunc", "CBO" );
    adicCampo( txtCodDepto, 7, 460, 60, 20, "CodDep", "Cód.Dept.", ListaCampos.DB_FK, true );
    adicDescFK( txtDescDepto, 71, 460, 442, 20, "DescDepto", "Descrição do departamento" );
    adicDB( cbStatus, 7, 500, 150, 20, "StatusColab", "Status", true );
    adicCampo( txtDtDemissao, 160, 500, 90, 20, "DtDemissaoColab", "Data Demissão", ListaCampos.DB_SI, false );
    adicCampo( txpSenha, 253, 500, 100, 20, "SenhaPonto", "Senha do Ponto", ListaCampos.DB_SI, false );
    adicCampo( txtStatusPonto, 356, 500, 40, 20, "StatusPonto", "STP", ListaCampos.DB_SI, false );

    
    // Folha tab: payroll data, still saved in the main record because lcCampos remains the current
    // list until setListaCampos(true, "COLABORADOR", "RH") below.
    adicTab( "Folha", panelFolha );
    setPainel( panelFolha );
    // These adicCampo calls also pass the description field that goes with the code. As in their
    // lookups, the bank, union and cost-centre codes are not required.
    adicCampo( txtCodBanco, 7, 20, 60, 20, "CodBanco", "Banco", ListaCampos.DB_FK, txtNomeBanco, false );
    adicDescFK( txtNomeBanco, 70, 20, 230, 20, "NomeBanco", "Nome do banco" );
    adicCampo( txtAgenciaColab, 303, 20, 75, 20, "AgenciaColab", "Agência", ListaCampos.DB_SI, false );
    adicCampo( txtContaColab, 381, 20, 95, 20, "ContaColab", "Conta", ListaCampos.DB_SI, false );
    adicCampo( txtDvContaColab, 479, 20, 34, 20, "DvContaColab", "Díg.", ListaCampos.DB_SI, false );
    adicDB( cbTipoConta, 7, 60, 150, 20, "TipoContaColab", "Tipo da conta", false );
    adicDB( cbRegime, 160, 60, 150, 20, "RegimeColab", "Regime / vínculo", false );
    adicDB( cbTipoPag, 313, 60, 200, 20, "TipoPagColab", "Pagamento", false );
    
    adicCampo( txtCodSind, 7, 100, 60, 20, "CodSind", "Sindicato", ListaCampos.DB_FK, txtDescSind, false );
    adicDescFK( txtDescSind, 70, 100, 443, 20, "DescSind", "Nome do sindicato" );
    adicCampo( txtCodCC, 7, 140, 60, 20, "CodCC", "Centro de custo", ListaCampos.DB_FK, txtDescCC, false );
    adicDescFK( txtDescCC, 70, 140, 443, 20, "DescCC", "Descrição do centro de custo" );
    // Stores the digit code from cbGrauInsal; the adjacent alimony percentage has two decimals and
    // six digits in all.
    adicDB( cbGrauInsal, 7, 180, 160, 20, "GrauInsalColab", "Insalubridade", false );
    adicCampo( txtPercPensao, 170, 180, 100, 20, "PercPensaoColab", "% Pensão aliment.", ListaCampos.DB_SI, false );
    adicDB( cbOptVT, 285, 180, 228, 20, "OptVTColab", "", false );
    adicCampo( txtMotivoDem, 7, 220, 506, 20, "MotivoDemColab", "Motivo da demissão", ListaCampos.DB_SI, false );
    adicDB( cbAdiant, 7, 260, 250, 20, "AdiantColab", "", false );
    adicCampo( txtPercAdiant, 270, 260, 120, 20, "PercAdiantColab", "% adiantamento", ListaCampos.DB_SI, false );    
    
    // Masks are set after the fields are placed. The CPF mask code 114 is used again for the
    // dependant CPF field txtCpfDep.
    txtCepColab.setMascara( 113 );
    txtFoneColab.setMascara( 111 );
    txtFoneEmpr2.setMascara( 111 );
    txtCelColab.setMascara( 111 );
    txtCpfColab.setMascara( 114 );
    // Closes the main field list. Everything added since the start of this method, on both Geral
    // and Folha, is mapped here to the COLABORADOR table, and query insert is then turned off as
    // it is for each detail list.
    setListaCampos( true, "COLABORADOR", "RH" );
    lcCampos.setQueryInsert( false );

    // ****
    // Salário
    // ****
    setPainel( pinSal, panelSalario );
    // Each detail tab follows one recipe: pick its panel pair, add the tab, make its list current,
    // set its navigator, place the grid in the centre and the edit panel at the bottom, add a
    // hidden sequence key and the fields, close the list with its table, turn off query insert and
    // commit, build the grid and size its columns.
    adicTab( "Salário", panelSalario );
    setListaCampos( lcEmpSal );
    navSal.setAtivo( 4, true );
    setNavegador( navSal );
    panelSalario.add( pinSal, BorderLayout.SOUTH );
    panelSalario.add( spnTabSal, BorderLayout.CENTER );
    adicCampoInvisivel( txtSeqSal, "SeqSal", "Seq.", ListaCampos.DB_PK, false );
    adicCampo( txtVlrSalario, 7, 20, 90, 20, "ValorSal", "Salário", ListaCampos.DB_SI, false );
    adicCampo( txtCustoHoraTrab, 100, 20, 90, 20, "CustoHoraTrab", "Custo h.trab.", ListaCampos.DB_SI, false );
    // Among the salary fields only the effective date is required; value, hourly cost and notes
    // may be left blank.
    adicCampo( txtDtVigor, 193, 20, 77, 20, "DtVigor", "Data.vigor", ListaCampos.DB_SI, true );
    adicDB( txaObsSal, 276, 20, 410, 173, "ObsSal", "Observação", false );
    pinSal.adic( navSal, 0, 70, 270, 25 );
    setListaCampos( true, "COLABORADORSAL", "RH" );
    lcEmpSal.setQueryInsert( false );
    lcEmpSal.setQueryCommit( false );
    // montaTab builds the grid columns, and the widths below are set after it, using zero-based
    // column indexes.
    lcEmpSal.montaTab();
    tabSal.setTamColuna( 30, 0 );
    tabSal.setTamColuna( 70, 1 );
    tabSal.setTamColuna( 70, 2 );
    tabSal.setTamColuna( 70, 3 );
    tabSal.setTamColuna( 245, 4 );

    // ****
    // Benefícios
    // ****
    setPainel( pinBen, panelBeneficios );
    // Benefits tab. Unlike the other detail tabs it has no hidden sequence: the benefit code
    // itself is added as DB_PF, and the list is closed with false as the first argument of
    // setListaCampos.
    adicTab( "Benefícios", panelBeneficios );
    setListaCampos( lcEmpBenef );
    navSal.setAtivo( 4, true );
    setNavegador( navBenef );
    
    panelBeneficios.add( spnTabBenef, BorderLayout.CENTER );
    panelBeneficios.add( pinBen, BorderLayout.SOUTH );
    // The benefit code typed here resolves through lcBenef, which fills the description and value
    // fields set up in montaListaCampos.
    adicCampo( txtCodBenef, 7, 20, 60, 20, "CodBenef", "Cód.Benef", ListaCampos.DB_PF, txtDescBenef, true);
    adicDescFK( txtDescBenef, 70, 20, 250, 20, "DescBenef", "Descrição do benefício" );
    adicDescFK( txtVlrBenef, 325, 20, 80, 20, "ValorBenef", "Valor( R$ )" );
    pinBen.adic( navBenef, 0, 50, 270, 25 );
    setListaCampos( false, "COLABORADORBENEF", "RH" );
    lcEmpBenef.setQueryInsert( false );
    lcEmpBenef.setQueryCommit( false );
    lcEmpBenef.montaTab();
    // Only columns 1 and 2 get a width here; column 0 keeps the size the grid gives it.
    tabBenef.setTamColuna( 335, 1 );
    tabBenef.setTamColuna( 100, 2 );

    // ****
    // Dependentes
    // ****
    setPainel( pinDep, panelDep );
    adicTab( "Dependentes", panelDep );
    setListaCampos( lcDep );
    navDep.setAtivo( 4, true );
    setNavegador( navDep );
    
    panelDep.add( pinDep, BorderLayout.SOUTH );
    panelDep.add( spnTabDep, BorderLayout.CENTER );
    adicCampoInvisivel( txtSeqDep, "SeqDep", "Seq.", ListaCampos.DB_PK, false );
    // On this tab the name, relationship and birth date are required; CPF and the three check
    // boxes are optional.
    adicCampo( txtNomeDep, 7, 20, 300, 20, "NomeDep", "Nome do dependente", ListaCampos.DB_SI, true );
    adicDB( cbParentesco, 310, 20, 200, 20, "ParentescoDep", "Parentesco", true );
    adicCampo( txtDtNascDep, 7, 60, 90, 20, "DtNascDep", "Nascimento", ListaCampos.DB_SI, true );
    adicCampo( txtCpfDep, 100, 60, 110, 20, "CpfDep", "CPF", ListaCampos.DB_SI, false );
    adicDB( cbDepIR, 7, 85, 150, 20, "DepIRDep", "", false );
    adicDB( cbDepSF, 160, 85, 150, 20, "DepSalFamDep", "", false );
    adicDB( cbInvalidoDep, 313, 85, 100, 20, "InvalidoDep", "", false );
    
    pinDep.adic( navDep, 0, 115, 270, 25 );
    txtCpfDep.setMascara( 114 );
    setListaCampos( true, "COLABORADORDEP", "RH" );
    lcDep.setQueryInsert( false );
    lcDep.setQueryCommit( false );
    lcDep.montaTab();
    // Eight widths, indexes 0 to 7, one for each of the eight fields added to lcDep, the hidden
    // sequence included.
    tabDep.setTamColuna( 30, 0 );
    tabDep.setTamColuna( 230, 1 );
    tabDep.setTamColuna( 80, 2 );
    tabDep.setTamColuna( 80, 3 );
    tabDep.setTamColuna( 100, 4 );
    tabDep.setTamColuna( 60, 5 );
    tabDep.setTamColuna( 70, 6 );
    tabDep.setTamColuna( 60, 7 );

    // ****
    // Afastamentos
    // ****
    setPainel( pinAfast, panelAfast );
    adicTab( "Afastamentos", panelAfast );
    setListaCampos( lcAfast );
    navAfast.setAtivo( 4, true );
    setNavegador( navAfast );
    
    panelAfast.add( pinAfast, BorderLayout.SOUTH );
    panelAfast.add( spnTabAfast, BorderLayout.CENTER );
    adicCampoInvisivel( txtSeqAfast, "SeqAfast", "Seq.", ListaCampos.DB_PK, false );
    // Type and start date are required and the end date is not, so a leave can be recorded while
    // it is still open.
    adicDB( cbTipoAfast, 7, 20, 200, 20, "TipoAfast", "Tipo do afastamento", true );
    adicCampo( txtDtIniAfast, 210, 20, 90, 20, "DtIniAfast", "Início", ListaCampos.DB_SI, true );
    adicCampo( txtDtFimAfast, 303, 20, 90, 20, "DtFimAfast", "Término", ListaCampos.DB_SI, false );
    adicDB( cbRemuneradoAfast, 396, 20, 115, 20, "RemuneradoAfast", "", false );
    adicCampo( txtObsAfast, 7, 60, 504, 20, "ObsAfast", "Observação", ListaCampos.DB_SI, false );

    pinAfast.adic( navAfast, 0, 95, 270, 25 );
    setListaCampos( true, "AFASTAMENTO", "RH" );
    lcAfast.setQueryInsert( false );
    lcAfast.setQueryCommit( false );
    lcAfast.montaTab();
    tabAfast.setTamColuna( 30, 0 );
    tabAfast.setTamColuna( 70, 1 );
    tabAfast.setTamColuna( 80, 2 );
    tabAfast.setTamColuna( 80, 3 );
    tabAfast.setTamColuna( 80, 4 );
    tabAfast.setTamColuna( 250, 5 );

    
    // ****
    // Férias
    // ****    
    setPainel( pinFerias, panelFerias );
    adicTab( "Férias", panelFerias );
    setListaCampos( lcFerias );
    navFerias.setAtivo( 4, true );
    setNavegador( navFerias );
    
    panelFerias.add( pinFerias, BorderLayout.SOUTH );
    panelFerias.add( spnTabFerias, BorderLayout.CENTER );
    adicCampoInvisivel( txtSeqFerias, "SeqFerias", "Seq.", ListaCampos.DB_PK, false );
    // Only the two acquisition-period dates and the situation are required; enjoyment dates, day
    // counts and amounts may stay empty.
    adicCampo( txtDtIniAquis, 7, 20, 90, 20, "DtIniAquis", "Aquisitivo - início", ListaCampos.DB_SI, true );
    adicCampo( txtDtFimAquis, 100, 20, 90, 20, "DtFimAquis", "Aquisitivo - fim", ListaCampos.DB_SI, true );
    adicCampo( txtDtIniGozo, 193, 20, 90, 20, "DtIniGozo", "Gozo - início", ListaCampos.DB_SI, false );
    adicCampo( txtDtFimGozo, 286, 20, 90, 20, "DtFimGozo", "Gozo - fim", ListaCampos.DB_SI, false );
    adicCampo( txtDiasGozo, 379, 20, 60, 20, "DiasGozo", "Dias gozo", ListaCampos.DB_SI, false );
    adicCampo( txtDiasAbono, 442, 20, 69, 20, "DiasAbono", "Dias abono", ListaCampos.DB_SI, false );
    adicDB( cbSitFerias, 7, 60, 150, 20, "SitFerias", "Situação", true);
    // Payment period is plain text, six characters wide and labelled MMAAAA; no mask or format
    // check is set on it in this class.
    adicCampo( txtPeriodoPagFerias, 160, 60, 100, 20, "PeriodoPagFerias", "Pagto (MMAAAA)", ListaCampos.DB_SI, false );
    adicCampo( txtObsFerias, 263, 60, 248, 20, "ObsFerias", "Observação", ListaCampos.DB_SI, false );
    adicCampo( txtVlrFerias, 7, 100, 98, 20, "VlrFerias", "Férias", ListaCampos.DB_SI, false );
    adicCampo( txtVlrMediaFerias, 108, 100, 98, 20, "VlrMediaFerias", "Média variáveis", ListaCampos.DB_SI, false );
    adicCampo( txtVlrTercoFerias, 209, 100, 98, 20, "VlrTercoFerias", "1/3 constitucional", ListaCampos.DB_SI, false );
    adicCampo( txtVlrAbonoFerias, 310, 100, 98, 20, "VlrAbonoFerias", "Abono", ListaCampos.DB_SI, false );
    adicCampo( txtVlrTercoAbonoFerias, 411, 100, 100, 20, "VlrTercoAbonoFerias", "1/3 do abono", ListaCampos.DB_SI, false );

    pinFerias.adic( navFerias, 0, 135, 270, 25 );
    setListaCampos( true, "FERIAS", "RH" );
    lcFerias.setQueryInsert( false );
    lcFerias.setQueryCommit( false );
    lcFerias.montaTab();
    // Ten widths, indexes 0 to 9, across the vacation grid; the two narrow 45-pixel columns sit at
    // indexes 5 and 6.
    tabFerias.setTamColuna( 30, 0 );
    tabFerias.setTamColuna( 75, 1 );
    tabFerias.setTamColuna( 75, 2 );
    tabFerias.setTamColuna( 75, 3 );
    tabFerias.setTamColuna( 75, 4 );
    tabFerias.setTamColuna( 45, 5 );
    tabFerias.setTamColuna( 45, 6 );
    tabFerias.setTamColuna( 70, 7 );
    tabFerias.setTamColuna( 80, 8 );
    tabFerias.setTamColuna( 200, 9 );
    
    // ****
    // Rescisão
    // ****    
    setPainel( pinResc, panelResc );
    adicTab( "Rescisão", panelResc );
    setListaCampos( lcResc );
    navResc.setAtivo( 4, true );
    setNavegador( navResc );
    
    panelResc.add( pinResc, BorderLayout.SOUTH );
    panelResc.add( spnTabResc, BorderLayout.CENTER );
    adicCampoInvisivel( txtSeqResc, "SeqResc", "Seq.", ListaCampos.DB_PK, false );
    // Date, termination type and notice type are required; vested vacation days, FGTS balance,
    // fine and notes are optional.
    adicCampo( txtDtResc, 7, 20, 90, 20, "DtResc", "Data da rescisão", ListaCampos.DB_SI, true );
    adicDB( cbTipoResc, 100, 20, 230, 20, "TipoResc", "Tipo", true);
    adicDB( cbAvisoResc, 333, 20, 178, 20, "AvisoResc", "Aviso prévio", true);
    adicCampo( txtDiasFerVencResc, 7, 60, 110, 20, "DiasFerVencResc", "Dias férias vencidas", ListaCampos.DB_SI, false );
    adicCampo( txtSaldoFgtsResc, 120, 60, 120, 20, "SaldoFgtsResc", "Saldo FGTS (multa)", ListaCampos.DB_SI, false );
    adicCampo( txtVlrMultaFgtsResc, 243, 60, 100, 20, "VlrMultaFgtsResc", "Multa FGTS", ListaCampos.DB_SI, false );
    adicCampo( txtObsResc, 346, 60, 165, 20, "ObsResc", "Observação", ListaCampos.DB_SI, false );

    pinResc.adic( navResc, 0, 95, 270, 25 );
    setListaCampos( true, "RESCISAO", "RH" );
    lcResc.setQueryInsert( false );
    lcResc.setQueryCommit( false );
    lcResc.montaTab();
    // Only the first four columns of the termination grid are sized.
    tabResc.setTamColuna( 30, 0 );
    tabResc.setTamColuna( 80, 1 );
    tabResc.setTamColuna( 50, 2 );
    tabResc.setTamColuna( 50, 3 );
    
	}

	/**
	 * Passes the connection to the base form, then to each of the thirteen ListaCampos declared in
	 * this class, lookups and detail lists alike. A list added later needs its own line here, as
	 * every existing one has.
	 */
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcFuncao.setConexao( cn );
		lcTurno.setConexao( cn );
		lcDepto.setConexao( cn );
		lcBanco.setConexao( cn );
		lcSind.setConexao( cn );
		lcCC.setConexao( cn );
		lcDep.setConexao( cn );
		lcAfast.setConexao( cn );
		lcFerias.setConexao( cn );
		lcResc.setConexao( cn );
		lcEmpSal.setConexao( cn );
		lcBenef.setConexao( cn );
		lcEmpBenef.setConexao( cn );

	}

	/**
	 * Base key handling runs first. Then Enter in the birth-date field refreshes the age, so a
	 * date typed without pressing Enter leaves the old age on screen until the next load.
	 */
	@Override
	public void keyPressed( KeyEvent kevt ) {

		super.keyPressed( kevt );

		if ( kevt.getSource() == txtDataNasc ) {
			if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
				txtIdade.setVlrInteger( calcIdade() );
			}
		}

	}


	/**
	 * Handles the two print buttons wired in the constructor, then passes every event, print
	 * clicks included, on to the base class.
	 */
	@Override
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btPrevimp )
			imprimir( true );
		else if ( evt.getSource() == btImp )
			imprimir( false );

		super.actionPerformed( evt );
	}

	/**
	 * Builds the summary report from EmprResumido.jasper and either previews or prints it;
	 * bVisualizar true means preview. Company and filial codes go in as report parameters, and the
	 * form's connection con is used to fill it.
	 */
	private void imprimir( boolean bVisualizar ) {

		EPrinterJob dlGr = null;
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		// CODEMP comes from the running application, and CODFILIAL from
		// ListaCampos.getMasterFilial for RHCOLABORADOR.
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "RHCOLABORADOR" ) );

		dlGr = new EPrinterJob( "/org/elsatia/relatorios/EmprResumido.jasper", "Relatório Resumido", "", this, hParam, con, null, false );

		// Preview shows the EPrinterJob dialog. Printing passes its report to
		// JasperPrintManager.printReport with true, which opens the print dialog before printing.
		if ( bVisualizar )
			dlGr.setVisible( true );
		else {
			try {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}
			catch ( Exception e ) {
				// A failure while printing is logged and then shown to the user with the exception
				// message appended to the error text.
				e.printStackTrace();
				Funcoes.mensagemErro( this, "Erro na geração do relatório!" + e.getMessage(), true, con, e );
			}
		}
	}


	/**
	 * Recalculates the age each time the main record finishes loading, so moving between records
	 * keeps txtIdade in step with the birth date read from COLABORADOR.
	 */
	@Override
	public void afterCarrega( CarregaEvent cevt ) {

		if ( cevt.getListaCampos() == lcCampos ) {
			txtIdade.setVlrInteger( calcIdade() );
		}
	}

	/**
	 * Required by CarregaListener; nothing has to happen before a load.
	 */
	@Override
	public void beforeCarrega( CarregaEvent cevt ) {

	}
}
