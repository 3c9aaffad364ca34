/*
 * Shows a client's contact data and that client's service orders. lcCli is a read-only lookup
 * keyed by txtCodCli. Each time a client loads, whether typed or set by carregaCliente,
 * beforeCarrega empties the orders table and afterCarrega fills it from VDORDSERVICO, newest
 * first. setConexao hands the connection to both the window and lcCli, and the lookup needs it to
 * load.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JScrollPane;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/** Detalhe do cliente: dados de contato e as ordens de serviço dele (VDORDSERVICO). */
public class EDetCli extends EFilho implements CarregaListener {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldFK txtDDDCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 4, 0 );

	private JTextFieldFK txtFoneCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 12, 0 );

	private JTextFieldFK txtCidCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 30, 0 );

	private JTextFieldFK txtUfCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );

	private ListaCampos lcCli = new ListaCampos( this, "CL" );

	private Tabela tabOS = new Tabela();

	public EDetCli() {
		super( false );
		setTitulo( "Ordens de serviço do cliente" );
		setAtribos( 50, 50, 640, 420 );
		// CodCli is the lookup key. The other fields are display-only columns filled when the
		// client loads.
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cli.", ListaCampos.DB_PK, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão social do cliente", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli", "DDD", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli", "Telefone", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtCidCli, "CidCli", "Cidade", ListaCampos.DB_SI, false ) );
		lcCli.add( new GuardaCampo( txtUfCli, "UfCli", "UF", ListaCampos.DB_SI, false ) );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );
		// Registers this window so that beforeCarrega and afterCarrega run around every client
		// load.
		lcCli.addCarregaListener( this );
		JPanelPad pin = new JPanelPad( 620, 90 );
		pin.adic( new JLabelPad( "Cód.Cli." ), 7, 0, 80, 20 );
		pin.adic( txtCodCli, 7, 20, 80, 20 );
		pin.adic( new JLabelPad( "Razão social" ), 90, 0, 510, 20 );
		pin.adic( txtRazCli, 90, 20, 510, 20 );
		pin.adic( new JLabelPad( "DDD" ), 7, 40, 40, 20 );
		pin.adic( txtDDDCli, 7, 60, 40, 20 );
		pin.adic( new JLabelPad( "Telefone" ), 50, 40, 120, 20 );
		pin.adic( txtFoneCli, 50, 60, 120, 20 );
		pin.adic( new JLabelPad( "Cidade" ), 173, 40, 250, 20 );
		pin.adic( txtCidCli, 173, 60, 250, 20 );
		pin.adic( new JLabelPad( "UF" ), 426, 40, 40, 20 );
		pin.adic( txtUfCli, 426, 60, 40, 20 );
		String[] rotulos = { "Nº O.S.", "Data", "Status", "Status fin.", "Vlr.líquido" };
		for ( int i = 0; i < rotulos.length; i++ ) {
			tabOS.adicColuna( rotulos[ i ] );
			// The order number column is 70 wide and every other column is 110.
			tabOS.setTamColuna( i == 0 ? 70 : 110, i );
		}
		pnCliente.add( pin, BorderLayout.NORTH );
		pnCliente.add( new JScrollPane( tabOS ), BorderLayout.CENTER );
		adicBotaoSair();
	}

	/**
	 * Sets the code first because the lookup reads its key from txtCodCli when carregaDados runs.
	 */
	public void carregaCliente( int iCodCli ) {
		txtCodCli.setVlrInteger( iCodCli );
		lcCli.carregaDados();
	}

	public void beforeCarrega( CarregaEvent cevt ) {
		// Clearing before the load keeps orders of the previously shown client from staying on
		// screen.
		tabOS.limpa();
	}

	/** Cliente carregado (digitado ou por carregaCliente): lista as ordens de serviço dele. */
	public void afterCarrega( CarregaEvent cevt ) {
		try {
			// The order is filtered by its own company and branch and by the client's company and
			// branch. Both branch values come from getMasterFilial, for VDORDSERVICO and for
			// VDCLIENTE. Sorting by date and then code descending puts the newest order first.
			PreparedStatement ps = con.prepareStatement( "SELECT CODOS, DTOS, STATUSOS, STATUSFIN, VLRLIQOS FROM VDORDSERVICO "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND CODEMPCL=? AND CODFILIALCL=? AND CODCLI=? ORDER BY DTOS DESC, CODOS DESC" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			// The client code is read from the field the lookup just loaded.
			ps.setInt( 5, txtCodCli.getVlrInteger() );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				// A null date or status is shown as an empty string. Statuses are trimmed of
				// surrounding spaces. The net value goes through Funcoes.bdToStr.
				tabOS.adicLinha( new Object[] { rs.getInt( 1 ), rs.getDate( 2 ) == null ? "" : Funcoes.dateToStrDate( rs.getDate( 2 ) ),
						rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim(), rs.getString( 4 ) == null ? "" : rs.getString( 4 ).trim(),
						Funcoes.bdToStr( rs.getBigDecimal( 5 ) ) } );
			}
			rs.close();
			ps.close();
		} catch ( Exception err ) {
			// Rows added before the error stay in the table.
			Funcoes.mensagemErro( this, "Erro ao buscar as ordens de serviço do cliente!\n" + err.getMessage(), true, con, err );
		}
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcCli.setConexao( cn );
	}
}
