/*
 * Maintains the cClassTrib classification codes in LFCLASSTRIB: each code has a long description,
 * a legal basis, IBS and CBS reduction percentages, a validity range and an optional default CST.
 * The default CST is a foreign key checked against a read-only lookup list that also supplies its
 * description, and that list is reloaded whenever the main list loads a record. The print buttons
 * query all codes in order and write an 80-column text report that is previewed or printed.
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
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Gerenciamento dos códigos cClassTrib para IBS e CBS.
 *
 */
public class EClassTrib extends EDados implements ActionListener, CarregaListener {

  private static final long serialVersionUID = 1L;

  // Painel de Consulta
  private JTextFieldPad txtCodigo = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );
  private JTextAreaPad txaDescricao = new JTextAreaPad( 800 );
  private JTextAreaPad txaFundamento = new JTextAreaPad( 1000 );
  /**
   * Seven digits with four after the point, so a reduction such as 60.0000 fits, up to 999.9999.
   */
  private JTextFieldPad txtPercRedIBS = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 4 );
  private JTextFieldPad txtPercRedCBS = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 7, 4 );
  private JTextFieldPad txtCstPadrao = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );
  private JTextFieldPad txtDtInicio = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
  private JTextFieldPad txtDtFim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

  /**
   * Holds the CST description from the lookup, separate from txaDescricao, which holds the
   * classification's own text.
   */
  private JTextFieldFK txtDescricao = new JTextFieldFK( JTextFieldPad.TP_STRING, 200, 0 );

  private ListaCampos lcCSTIBSCBS = new ListaCampos( this );

  public EClassTrib() {

    setTitulo( "Cadastro de Classificação Tributária (cClassTrib)" );
    setAtribos( 10, 10, 800, 450 );

    lcCSTIBSCBS.setUsaME( false );
    // In this lookup the key column is named Codigo and is fed by txtCstPadrao.
    lcCSTIBSCBS.add( new GuardaCampo( txtCstPadrao, "Codigo", "CST IBS/CBS", ListaCampos.DB_PK, false ) );
    lcCSTIBSCBS.add( new GuardaCampo( txtDescricao, "Descricao", "Descrição do CST do IBS/CBS", ListaCampos.DB_SI, false ) );
    lcCSTIBSCBS.montaSql( false, "CSTIBSCBS", "LF" );
    lcCSTIBSCBS.setQueryCommit( false );
    lcCSTIBSCBS.setReadOnly( true );
    txtCstPadrao.setTabelaExterna( lcCSTIBSCBS );
    txtDescricao.setListaCampos( lcCSTIBSCBS );
    txtCstPadrao.setName( "CSTIBSCBS" );
    lcCSTIBSCBS.setConexao( Aplicativo.con );

    lcCampos.setUsaME( false );
    // CODIGO alone identifies a classification.
    adicCampo( txtCodigo, 7, 20, 90, 20, "CODIGO", "Código", ListaCampos.DB_PK, null, true );
    // Stored as CSTPADRAO and marked DB_FK but not required, so a classification may have no
    // default CST; txtDescricao shows the looked-up text.
    adicCampo( txtCstPadrao, 100, 20, 75, 20, "CSTPADRAO", "CST IBS/CBS", ListaCampos.DB_FK, txtDescricao, false );
    adicDescFK( txtDescricao, 178, 20, 567, 20, "Descricao", "Descrição CST do IBS/CBS" );
    adicDB( txaDescricao, 7, 60, 740, 80, "DESCRICAO", "Descrição da Classificação", false );
    adicDB( txaFundamento, 7, 160, 740, 100, "FUNDAMENTO", "Fundamento Legal (Lei/Artigo)", false );
    adicCampo( txtPercRedIBS, 7, 280, 100, 20, "PERCREDIBS", "% Red. IBS", ListaCampos.DB_SI, null, false );
    adicCampo( txtPercRedCBS, 110, 280, 100, 20, "PERCREDCBS", "% Red. CBS", ListaCampos.DB_SI, null, false );
    adicCampo( txtDtInicio, 213, 280, 100, 20, "DTINICIO", "Data Início", ListaCampos.DB_SI, null, false );
    adicCampo( txtDtFim, 316, 280, 100, 20, "DTFIM", "Data Fim", ListaCampos.DB_SI, null, false );

    setListaCampos( false, "CLASSTRIB", "LF" );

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
	// Every event also goes to the base class after the print cases.
	super.actionPerformed( evt );
  }

  private void imprimir( boolean bVisualizar ) {
	PreparedStatement ps = null;
	ResultSet rs = null;
	String sSQL = null;

	try {
		// Lists every classification by code, with only its description and the two percentages.
		sSQL = "SELECT CODIGO, DESCRICAO, PERCREDIBS, PERCREDCBS FROM LFCLASSTRIB ORDER BY CODIGO";
		ps = con.prepareStatement( sSQL );
		rs = ps.executeQuery();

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
		imp.setTitulo( "Relatório de Classificação Tributária" );

		try {
			imp.limpaPags();
			while ( rs.next() ) {
				// At row zero, that is a new page, the header line and an 80-dash rule come before
				// the first detail row.
				if ( imp.pRow() == 0 ) {
			    	 imp.impCab( 80, false );
					 imp.say( imp.pRow() + 0, 0, "" + imp.normal() );
					 imp.say( imp.pRow() + 0, 2, "Código    Descrição                                     % IBS   % CBS" );
					 imp.say( imp.pRow() + 1, 0, Funcoes.replicate( "-", 80 ) );
				}
				imp.say( imp.pRow() + 1, 2, rs.getString( "CODIGO" ) );
				// The description is padded to 45 characters from column 12, so one of up to 45
				// characters fills columns 12 to 56 and ends before the percentages at 60 and 70.
				imp.say( imp.pRow() + 0, 12, Funcoes.adicEspacosDireita(rs.getString( "DESCRICAO" ), 45) );
				// Percentages are shown with 2 decimal places, although the field keeps 4.
				imp.say( imp.pRow() + 0, 60, Funcoes.transValor(rs.getString( "PERCREDIBS" ),2,false) );
				imp.say( imp.pRow() + 0, 70, Funcoes.transValor(rs.getString( "PERCREDCBS" ),2,false) );
			}

			imp.fechaGravacao();
			if ( bVisualizar ) imp.preview(this); else imp.print();

		} 
		catch ( Exception err ) {
			// Report failures stop here with a stack trace; the dialog in imprimir only covers the
			// query.
			err.printStackTrace();
		}
    }

	/**
	 * Left empty; only the after-load hook is used.
	 */
	public void beforeCarrega( CarregaEvent cevt ) {
	}

	public void afterCarrega( CarregaEvent cevt ) {
		// After a classification loads, the lookup is reloaded so txtDescricao matches its
		// CSTPADRAO.
		if ( cevt.getListaCampos() == lcCampos ) {
		  lcCSTIBSCBS.carregaDados( false );
		}
	}
}
