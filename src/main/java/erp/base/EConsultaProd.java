/*
 * Lists the products of the current company and branch whose description, reference or barcode
 * contains the typed text. Pressing Enter in the search field fires actionPerformed, which clears
 * the table, runs one parameterized query on EQPRODUTO and adds one row per product, ordered by
 * description. Every other event goes to the parent dialog.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JScrollPane;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/** Consulta de produtos (Ctrl+F na OS): código, referência, descrição, preço e saldo dos que contêm o texto digitado. */
public class EConsultaProd extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtBusca = new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );

	private Tabela tabProd = new Tabela();

	public EConsultaProd() {
		setTitulo( "Consulta de produtos" );
		setAtribos( 640, 420 );
		adic( new JLabelPad( "Descrição, referência ou código de barras (Enter consulta)" ), 7, 0, 500, 20 );
		adic( txtBusca, 7, 20, 608, 20 );
		// Titles and widths are parallel arrays: entry i of iTams is the width of column i.
		String[] sCols = { "Cód.prod.", "Referência", "Descrição", "Preço", "Saldo" };
		int[] iTams = { 70, 100, 270, 80, 80 };
		for ( int i = 0; i < sCols.length; i++ ) {
			tabProd.adicColuna( sCols[ i ] );
			tabProd.setTamColuna( iTams[ i ], i );
		}
		adic( new JScrollPane( tabProd ), 7, 50, 608, 280 );
		// Enter in the search field fires an ActionEvent to this dialog, which is what starts a
		// search.
		txtBusca.addActionListener( this );
		adicBotaoSair();
		setPrimeiroFoco( txtBusca );
	}

	public void actionPerformed( ActionEvent evt ) {
		// Events from other sources, such as the exit button, are left to the parent dialog.
		if ( evt.getSource() != txtBusca ) {
			super.actionPerformed( evt );
			return;
		}
		// The table is cleared first, so a search with no match or an error shows no rows from the
		// previous search.
		tabProd.limpa();
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODPROD, REFPROD, DESCPROD, PRECOBASEPROD, SLDLIQPROD FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? "
					+ "AND (UPPER(DESCPROD) LIKE ? OR UPPER(REFPROD) LIKE ? OR CODBARPROD LIKE ?) ORDER BY DESCPROD" );
			// The trimmed text is uppercased and wrapped in %, so "cabo" becomes "%CABO%" and
			// matches any case in description or reference. The barcode column is not uppercased,
			// so it matches only text in the same case. Empty text gives "%%", which lists every
			// product of the branch.
			String sLike = "%" + txtBusca.getVlrString().trim().toUpperCase() + "%";
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setString( 3, sLike );
			ps.setString( 4, sLike );
			ps.setString( 5, sLike );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				tabProd.adicLinha( new Object[] { rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ), Funcoes.bdToStr( rs.getBigDecimal( 4 ) ),
						Funcoes.bdToStr( rs.getBigDecimal( 5 ) ) } );
			}
			rs.close();
			ps.close();
			// With autocommit off, the commit ends the read transaction the query opened.
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar produtos!\n" + err.getMessage(), true, con, err );
		}
	}
}
