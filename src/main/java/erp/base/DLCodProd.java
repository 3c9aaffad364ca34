/*
 * Resolves what is typed in the focused text field to a product, by exact match on code,
 * reference, barcode or manufacturer code. setVisible runs the search instead of simply showing.
 * One match is applied at once without opening the dialog, several open the list for a choice, and
 * none leaves the field as it was. The applied value is the code, or the reference when the
 * field's column is REFPROD, and the field's lookup list is then reloaded.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JScrollPane;

import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Busca genérica de produto: o texto do campo com o foco é procurado como código, referência, código de barras ou
 * código do fabricante. Achando um produto, o campo recebe o código ou a referência dele (conforme a coluna do
 * campo) e carrega o produto; achando vários, a lista deles é mostrada para a escolha.
 */
public class DLCodProd extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private Tabela tabProd = new Tabela();

	public DLCodProd( Connection cn, Component cOrig ) {
		super( cOrig );
		setConexao( cn );
		setTitulo( "Produtos com o código informado" );
		setAtribos( 560, 300 );
		String[] sCols = { "Cód.prod.", "Referência", "Cód.barras", "Cód.fabricante", "Descrição" };
		for ( int i = 0; i < sCols.length; i++ ) {
			tabProd.adicColuna( sCols[ i ] );
			tabProd.setTamColuna( i == 4 ? 180 : 80, i );
		}
		adic( new JScrollPane( tabProd ), 7, 7, 530, 210 );
		tabProd.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				if ( mevt.getClickCount() == 2 && tabProd.getLinhaSel() >= 0 ) ok();
			}
		} );
	}

	public void setVisible( boolean b ) {
		Component foco = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// Hiding, or a focus owner that is not a JTextFieldPad, falls back to a plain show or hide
		// with no search.
		if ( !b || !( foco instanceof JTextFieldPad ) ) {
			super.setVisible( b );
			return;
		}
		JTextFieldPad txt = (JTextFieldPad) foco;
		busca( txt.getVlrString().trim() );
		// OK is true only for exactly one match; with several it starts false, and only the user's
		// confirmation of the list can set it.
		OK = tabProd.getNumLinhas() == 1;
		if ( OK ) tabProd.setLinhaSel( 0 );
		if ( tabProd.getNumLinhas() > 1 ) {
			tabProd.setLinhaSel( 0 );
			super.setVisible( true );
		}
		if ( OK && tabProd.getLinhaSel() >= 0 ) {
			boolean bRef = "REFPROD".equalsIgnoreCase( String.valueOf( txt.getNomeCampo() ) );
			txt.setVlrString( String.valueOf( tabProd.getValor( tabProd.getLinhaSel(), bRef ? 1 : 0 ) ) );
			if ( txt.getTabelaExterna() != null ) txt.getTabelaExterna().carregaDados();
		}
	}

	private void busca( String sCod ) {
		tabProd.limpa();
		// Empty text clears the table and skips the query, so nothing is found.
		if ( sCod.length() == 0 ) return;
		try {
			// The code is cast to text so the same string can be compared with all four columns;
			// parameters 3 to 6 all get it.
			PreparedStatement ps = con.prepareStatement( "SELECT CODPROD, REFPROD, CODBARPROD, CODFABPROD, DESCPROD FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? "
					+ "AND (CAST(CODPROD AS VARCHAR(20))=? OR REFPROD=? OR CODBARPROD=? OR CODFABPROD=?) ORDER BY CODPROD" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			for ( int i = 3; i <= 6; i++ ) {
				ps.setString( i, sCod );
			}
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				Object[] oLin = new Object[ 5 ];
				for ( int i = 0; i < 5; i++ ) {
					oLin[ i ] = rs.getString( i + 1 ) == null ? "" : rs.getString( i + 1 ).trim();
				}
				tabProd.adicLinha( oLin );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o produto!\n" + err.getMessage(), true, con, err );
		}
	}
}
