/*
 * Maintains rows of LFCSTREGRA, each keyed by an IBS/CBS CST code plus a tribute code, with S/N
 * flags for how that CST applies and an optional validity range. The constructor wires two field
 * lists: lcCampos, bound to the edited table, and lcCSTIBSCBS, a read-only lookup that fills in
 * the CST description. After lcCampos loads a record, afterCarrega reloads the lookup so the
 * description matches the loaded code. The print and preview buttons run one query over the whole
 * table and pass the result set to a text report that is either previewed or printed.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Mantém matriz de regras fiscais para CST (tabela LFCSTREGRA).
 * Define como cada CST se aplica a IBS e CBS.
 *
 */
public class ECSTRegra extends EDados implements ActionListener, CarregaListener {

  private static final long serialVersionUID = 1L;

  // Painel de Consulta
  private JTextFieldPad txtCSTIBSCBS = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );
  /**
   * Shows the description taken from the lookup list; it is not a column of the edited table.
   */
  private JTextFieldFK txtDescricao = new JTextFieldFK( JTextFieldPad.TP_STRING, 200, 0 );
  
  // Regras
  private JTextFieldPad txtTributo = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 ); // IBS ou CBS
  /**
   * The two extra arguments are the values stored for checked and unchecked, S and N; the other
   * flag boxes below follow the same pattern.
   */
  private JCheckBoxPad cbTributavel = new JCheckBoxPad( "Tributável", "S", "N" );
  private JCheckBoxPad cbIsento = new JCheckBoxPad( "Isento", "S", "N" );
  private JCheckBoxPad cbDiferimento = new JCheckBoxPad( "Diferimento", "S", "N" );
  private JCheckBoxPad cbMonofasico = new JCheckBoxPad( "Monofásico", "S", "N" );
  private JCheckBoxPad cbCredito = new JCheckBoxPad( "Gera Crédito", "S", "N" );
  private JCheckBoxPad cbImunidade = new JCheckBoxPad( "Imunidade", "S", "N" );

  // Validade
  private JTextFieldPad txtDtInicio = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
  private JTextFieldPad txtDtFim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  private ListaCampos lcCSTIBSCBS = new ListaCampos( this );

  public ECSTRegra() {

    setTitulo( "Regras de CST por Tributo (IBS/CBS)" );
    setAtribos( 50, 50, 600, 350 );

    // Configuração da Lista de Campos (Join com LFCSTIBSCBS)
    lcCSTIBSCBS.setUsaME( false );
    // CSTIBSCBS is the lookup's key, so a code typed into txtCSTIBSCBS selects the row whose
    // Descricao is shown.
    lcCSTIBSCBS.add( new GuardaCampo( txtCSTIBSCBS, "CSTIBSCBS", "CST IBS/CBS", ListaCampos.DB_PK, false ) );
    lcCSTIBSCBS.add( new GuardaCampo( txtDescricao, "Descricao", "Descrição do CST do IBS/CBS", ListaCampos.DB_SI, false ) );
    lcCSTIBSCBS.montaSql( false, "CSTIBSCBS", "LF" );
    lcCSTIBSCBS.setQueryCommit( false );
    // Read-only and without commit on query, so this list only reads the CST table.
    lcCSTIBSCBS.setReadOnly( true );
    txtCSTIBSCBS.setTabelaExterna( lcCSTIBSCBS );
    txtDescricao.setListaCampos( lcCSTIBSCBS );
    txtCSTIBSCBS.setName( "CSTIBSCBS" );
    lcCSTIBSCBS.setConexao( Aplicativo.con );

    // Configuração dos Campos da tela
    lcCampos.setUsaME( false );
    // Both the CST code and TRIBUTO are marked DB_PK, so a rule is identified by the pair, and the
    // same CST can have one row for IBS and another for CBS.
    adicCampo( txtCSTIBSCBS, 7, 20, 80, 20, "CSTIBSCBS", "CST IBS/CBS", ListaCampos.DB_PK, txtDescricao, true );
    adicDescFK( txtDescricao, 90, 20, 430, 20, "Descricao", "Descrição CST do IBS/CBS" );
    adicCampo( txtTributo, 7, 60, 60, 20, "TRIBUTO", "Tributo", ListaCampos.DB_PK, null, true );
    adic( new JLabelPad( "(Digite 'IBS' ou 'CBS')" ), 75, 60, 200, 20 );
    
    adicDB( cbTributavel, 7, 110, 120, 20, "TRIBUTAVEL", "Tributável?", true );
    adicDB( cbIsento, 140, 110, 120, 20, "ISENTO", "Isento?", true );
    adicDB( cbCredito, 270, 110, 150, 20, "CREDITO", "Gera Crédito?", true );
    
    adicDB( cbImunidade, 7, 150, 120, 20, "IMUNIDADE", "Imune?", true );
    adicDB( cbDiferimento, 140, 150, 120, 20, "DIFERIMENTO", "Diferido?", true );
    adicDB( cbMonofasico, 270, 150, 150, 20, "MONOFASICO", "Monofásico?", true );

    // Neither validity date is required, so a rule may be left open at either end.
    adicCampo( txtDtInicio, 7, 200, 100, 20, "DTINICIO", "Data Início", ListaCampos.DB_SI, null, false );
    adicCampo( txtDtFim, 110, 200, 100, 20, "DTFIM", "Data Fim", ListaCampos.DB_SI, null, false );

    // Binds lcCampos to table CSTREGRA with prefix LF, the table the report query names
    // LFCSTREGRA.
    setListaCampos( false, "CSTREGRA", "LF" );

    lcCampos.addCarregaListener( this );

    btImp.addActionListener( this );
    btPrevimp.addActionListener( this );

    setImprimir( true );
  }

  public void actionPerformed( ActionEvent evt ) {

    if ( evt.getSource() == btPrevimp ) {
      imprimir( true );
    } 
    else if ( evt.getSource() == btImp ) {
      imprimir( false );
    }
    // Every event, including the two print ones, is also passed to the base class.
    super.actionPerformed( evt );
  }
  
  private void imprimir( boolean bVisualizar ) {
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    String sSQL = null;

	    try {
	    	// Only the code, the tribute and three of the flags are reported; CSTIBSCBS is aliased
	    	// CODIGO, the name imprimirTexto reads.
	    	sSQL = "SELECT CSTIBSCBS CODIGO, TRIBUTO, TRIBUTAVEL, ISENTO, CREDITO FROM LFCSTREGRA ORDER BY CSTIBSCBS, TRIBUTO"; 
	    	ps = con.prepareStatement( sSQL );
	    	rs = ps.executeQuery();

	    	// Impressão em modo texto
	    	imprimirTexto(bVisualizar, rs);
	    	
	    	rs.close();
	    	ps.close();
	    } 
	    catch ( Exception err ) {
	      err.printStackTrace();
	      Funcoes.mensagemErro( this, "Erro ao montar relatorio!", true, con, err );
	    }
	  }

	  private void imprimirTexto(boolean bVisualizar, ResultSet rs) {
	      ImprimeOS imp = new ImprimeOS( "", con );
	      imp.montaCab();
	      imp.setTitulo( "Relatório de Regras CST (IBS/CBS)" );

	      try {
	          imp.limpaPags();
	          while ( rs.next() ) {
	              // Row zero means a fresh page, so the header and an 80-dash rule are written
	              // before the first detail line of each page.
	              if ( imp.pRow() == 0 ) {
	            	 imp.impCab( 80, false );
	                 imp.say( imp.pRow() + 0, 0, "" + imp.normal() );
	                 imp.say( imp.pRow() + 0, 2, "CST   Trib.  Trib?  Isento?  Crédito?" );
	                 imp.say( imp.pRow() + 1, 0, Funcoes.replicate( "-", 80 ) );
	              }
	              // The +1 starts a new line and the following +0 calls stay on it, at columns 8,
	              // 15, 22 and 31, which line up under the header labels.
	              imp.say( imp.pRow() + 1, 2, rs.getString( "CODIGO" ) );
	              imp.say( imp.pRow() + 0, 8, rs.getString( "TRIBUTO" ) );
	              imp.say( imp.pRow() + 0, 15, rs.getString( "TRIBUTAVEL" ) );
	              imp.say( imp.pRow() + 0, 22, rs.getString( "ISENTO" ) );
	              imp.say( imp.pRow() + 0, 31, rs.getString( "CREDITO" ) );
	          }
	          
	          imp.fechaGravacao();
	          // Errors while building or sending the report are caught here, so they only print a
	          // stack trace and do not reach the dialog in imprimir.
	          if ( bVisualizar ) imp.preview(this); else imp.print();

	      } catch ( Exception err ) { err.printStackTrace(); }
	 }


	  /**
	   * Left empty; only the after-load hook is used.
	   */
	  public void beforeCarrega( CarregaEvent cevt ) { }

	  public void afterCarrega( CarregaEvent cevt ) {

	    // Only loads of the main list trigger this; the lookup is then reloaded for the CST code
	    // just loaded.
	    if ( cevt.getListaCampos() == lcCampos ) {
	      lcCSTIBSCBS.carregaDados( false );
	    }
	  }

}
