/*
 * Lists a client's service orders so the user can pick the original one to link to. The table
 * fills only when `setConexao` is called, so it must come after construction. A double-click on a
 * row confirms just like OK. The caller then reads the chosen code from `getCodOSSelecionada`.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JScrollPane;

import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/** Escolha, entre as ordens de serviço do cliente, da OS original a que outra se vincula. */
public class DLOSVinc extends EEDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * A null client is queried as code 0.
	 */
	private final Integer iCodCli;

	private Tabela tabOS = new Tabela();

	public DLOSVinc( Component cOrig, Integer iCodCli ) {
		super( cOrig );
		this.iCodCli = iCodCli;
		setTitulo( "Vincular à OS original" );
		setAtribos( 470, 330 );
		String[] sCols = { "Cód.OS", "Data", "Status", "Valor" };
		for ( int i = 0; i < sCols.length; i++ ) {
			tabOS.adicColuna( sCols[ i ] );
			// The first column (code) is 70 wide and the others are 110.
			tabOS.setTamColuna( i == 0 ? 70 : 110, i );
		}
		adic( new JScrollPane( tabOS ), 7, 7, 440, 240 );
		tabOS.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				// The double-click only confirms when a row is selected, which avoids reading a
				// row index of -1.
				if ( mevt.getClickCount() == 2 && tabOS.getLinhaSel() >= 0 ) ok();
			}
		} );
	}

	/** Com a conexão, lista as ordens de serviço do cliente, da mais nova para a mais antiga. */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		tabOS.limpa();
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODOS, DTOS, STATUSOS, VLRLIQOS FROM VDORDSERVICO WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? ORDER BY CODOS DESC" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 3, iCodCli == null ? 0 : iCodCli );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				tabOS.adicLinha( new Object[] { rs.getInt( 1 ), Funcoes.sqlDateToStrDate( rs.getDate( 2 ) ), rs.getString( 3 ), Funcoes.bdToStr( rs.getBigDecimal( 4 ) ) } );
			}
			rs.close();
			ps.close();
			// Commits after the read to end the transaction when auto-commit is off.
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar as ordens de serviço do cliente!\n" + err.getMessage(), true, con, err );
		}
	}

	/** Código da OS escolhida, ou 0 se nada foi escolhido. */
	public int getCodOSSelecionada() {
		int iLin = tabOS.getLinhaSel();
		// Returns 0 when the dialog was cancelled or no row is selected. The cast works because
		// column 0 was filled from `rs.getInt`, which autoboxes to Integer.
		return OK && iLin >= 0 ? (Integer) tabOS.getValor( iLin, 0 ) : 0;
	}
}
