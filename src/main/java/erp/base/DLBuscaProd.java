/*
 * Searches products by a fragment of description, reference or barcode and returns one column of
 * the chosen row. setVisible remembers the text field that has focus before the dialog opens.
 * busca() refills the table each time Enter is pressed in the search box. After confirmation the
 * selected row's value is written into the remembered field, whose lookup list is then reloaded.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.FFDialogo;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.swing.JScrollPane;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Busca de produto por parte da descrição, referência ou código de barras (F8 no campo). O valor da coluna pedida
 * (CODPROD, REFPROD ou CODBARPROD) do produto escolhido vai para o campo que tinha o foco, que carrega o produto.
 */
public class DLBuscaProd extends FFDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Selected columns in table order; iColRet indexes this array, and busca reads the result set
	 * in the same order.
	 */
	private static final String[] COLUNAS = { "CODPROD", "REFPROD", "CODBARPROD", "DESCPROD", "PRECOBASEPROD" };

	private final int iColRet;

	private final String sWhereAdic;

	private JTextFieldPad txtBusca = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

	private Tabela tab = new Tabela();

	private JTextFieldPad txtDestino = null;

	public DLBuscaProd( Connection cn, String sCampo, String sWhereAdic ) {
		setConexao( cn );
		// The column name is matched after trim and upper case. An unknown name gives -1, which
		// falls back to 0 (CODPROD); "codbarprod" gives column 2.
		this.iColRet = Math.max( 0, Arrays.asList( COLUNAS ).indexOf( sCampo.trim().toUpperCase() ) );
		// Extra condition from the caller, ANDed into the query when not empty.
		this.sWhereAdic = sWhereAdic == null ? "" : sWhereAdic.trim();
		setTitulo( "Busca de produtos" );
		setAtribos( 640, 420 );
		JPanelPad pin = new JPanelPad( 620, 350 );
		c.add( pin );
		setPainel( pin );
		adic( new JLabelPad( "Descrição, referência ou código de barras (Enter busca)" ), 7, 0, 500, 20 );
		adic( txtBusca, 7, 20, 600, 20 );
		String[] rotulos = { "Cód.prod.", "Referência", "Cód.barras", "Descrição", "Preço" };
		int[] tams = { 70, 90, 110, 250, 70 };
		for ( int i = 0; i < rotulos.length; i++ ) {
			tab.adicColuna( rotulos[ i ] );
			tab.setTamColuna( tams[ i ], i );
		}
		adic( new JScrollPane( tab ), 7, 50, 600, 290 );
		txtBusca.addActionListener( this );
		tab.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				if ( mevt.getClickCount() == 2 && tab.getLinhaSel() >= 0 ) ok();
			}
		} );
		setPrimeiroFoco( txtBusca );
	}

	/** Busca os produtos (ativos pelo filtro de quem chamou) cujo texto contém o digitado. */
	public void busca( String sTexto ) {
		tab.limpa();
		String sWhere = sWhereAdic.length() > 0 ? " AND " + sWhereAdic : "";
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT " + String.join( ", ", COLUNAS ) + " FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? "
					+ "AND (UPPER(DESCPROD) LIKE ? OR UPPER(REFPROD) LIKE ? OR CODBARPROD LIKE ?)" + sWhere + " ORDER BY DESCPROD" );
			// The text is upper-cased and wrapped in %, so it matches anywhere: "para" becomes
			// "%PARA%". Description and reference are upper-cased in SQL; the barcode is compared
			// as stored.
			String sLike = "%" + ( sTexto == null ? "" : sTexto.trim().toUpperCase() ) + "%";
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setString( 3, sLike );
			ps.setString( 4, sLike );
			ps.setString( 5, sLike );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				Object[] lin = new Object[ COLUNAS.length ];
				for ( int i = 0; i < COLUNAS.length; i++ ) {
					// Column 4, the price, is formatted with bdToStr; the others are trimmed, with
					// null shown as empty.
					lin[ i ] = i == 4 ? Funcoes.bdToStr( rs.getBigDecimal( i + 1 ) ) : rs.getString( i + 1 ) == null ? "" : rs.getString( i + 1 ).trim();
				}
				tab.adicLinha( lin );
			}
			rs.close();
			ps.close();
			// Selects the first result, so ok() without a click returns the first product.
			if ( tab.getNumLinhas() > 0 ) tab.setLinhaSel( 0 );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar produtos!\n" + err.getMessage(), true, con, err );
		}
	}

	/** Valor da coluna pedida do produto escolhido; vazio se nada foi escolhido. */
	public String getValor() {
		int iLin = tab.getLinhaSel();
		return OK && iLin >= 0 ? String.valueOf( tab.getValor( iLin, iColRet ) ) : "";
	}

	public void setVisible( boolean b ) {
		if ( b ) {
			// The focus owner is taken before the dialog shows, since once shown the dialog takes
			// the focus for the search box.
			Component foco = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			txtDestino = foco instanceof JTextFieldPad ? (JTextFieldPad) foco : null;
			OK = false;
		}
		super.setVisible( b );
		// Writes back only after a confirmed, non-empty choice, and only when focus had been on a
		// JTextFieldPad.
		if ( b && OK && txtDestino != null && getValor().length() > 0 ) {
			txtDestino.setVlrString( getValor() );
			if ( txtDestino.getTabelaExterna() != null ) txtDestino.getTabelaExterna().carregaDados();
		}
	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == txtBusca ) busca( txtBusca.getVlrString() );
		else super.actionPerformed( evt );
	}
}
