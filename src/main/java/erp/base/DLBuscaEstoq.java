/*
 * Shows the product's description and net balance above a list of all warehouses, with the item's
 * current warehouse preselected. Each showing reloads this data through carrega(). When the dialog
 * is confirmed with a row selected, the chosen warehouse code goes into the warehouse field, that
 * lookup is reloaded, and focus moves to the quantity field of the detail list. A double click on
 * a row confirms like ok().
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.FFDialogo;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JScrollPane;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Consulta de estoque do produto do item (F8 na quantidade): mostra o saldo do produto e os almoxarifados; o
 * almoxarifado escolhido vai para o item e o foco volta para a quantidade.
 */
public class DLBuscaEstoq extends FFDialogo {

	private static final long serialVersionUID = 1L;

	private final ListaCampos lcDet;

	private final ListaCampos lcAlmox;

	private final ListaCampos lcProd;

	/**
	 * Name of the quantity column in lcDet that receives focus after a choice.
	 */
	private final String sCampoQtd;

	private JLabelPad lbProd = new JLabelPad( "" );

	private Tabela tab = new Tabela();

	public DLBuscaEstoq( ListaCampos lcDet, ListaCampos lcAlmox, ListaCampos lcProd, Connection cn, String sCampoQtd ) {
		this.lcDet = lcDet;
		this.lcAlmox = lcAlmox;
		this.lcProd = lcProd;
		this.sCampoQtd = sCampoQtd;
		setConexao( cn );
		setTitulo( "Estoque do produto" );
		setAtribos( 460, 360 );
		JPanelPad pin = new JPanelPad( 440, 290 );
		c.add( pin );
		setPainel( pin );
		adic( lbProd, 7, 0, 420, 20 );
		tab.adicColuna( "Cód.almox." );
		tab.adicColuna( "Almoxarifado" );
		tab.setTamColuna( 80, 0 );
		tab.setTamColuna( 320, 1 );
		adic( new JScrollPane( tab ), 7, 25, 420, 255 );
		tab.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				if ( mevt.getClickCount() == 2 && tab.getLinhaSel() >= 0 ) ok();
			}
		} );
	}

	/**
	 * Reads an integer column from a field list; a missing list or column yields 0.
	 */
	private static Integer valor( ListaCampos lc, String sCampo ) {
		GuardaCampo gc = lc == null ? null : lc.getCampo( sCampo );
		return gc == null ? 0 : gc.getVlrInteger();
	}

	private void carrega() {
		tab.limpa();
		int iCodProd = valor( lcProd, "CodProd" );
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT DESCPROD, SLDLIQPROD FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 3, iCodProd );
			ResultSet rs = ps.executeQuery();
			// When no product row matches, the label shows that no product was informed instead of
			// a balance.
			lbProd.setText( rs.next() ? iCodProd + " - " + rs.getString( 1 ).trim() + "   Saldo: " + Funcoes.bdToStr( rs.getBigDecimal( 2 ) ) : "Produto não informado" );
			rs.close();
			ps.close();
			ps = con.prepareStatement( "SELECT CODALMOX, DESCALMOX FROM EQALMOX WHERE CODEMP=? AND CODFILIAL=? ORDER BY CODALMOX" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQALMOX" ) );
			rs = ps.executeQuery();
			while ( rs.next() ) {
				tab.adicLinha( new Object[] { rs.getInt( 1 ), rs.getString( 2 ).trim() } );
			}
			rs.close();
			ps.close();
			// Preselects the warehouse already on the item by searching column 0 for its code as
			// text; code 2 searches "2", and with no match nothing is selected.
			int iLin = tab.pesqLinha( 0, String.valueOf( valor( lcAlmox, "CodAlmox" ) ) );
			if ( iLin >= 0 ) tab.setLinhaSel( iLin );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar o estoque!\n" + err.getMessage(), true, con, err );
		}
	}

	public void setVisible( boolean b ) {
		if ( b ) {
			// OK is cleared before showing, so a confirmation from an earlier showing is not
			// reused.
			OK = false;
			carrega();
		}
		super.setVisible( b );
		if ( b && OK && tab.getLinhaSel() >= 0 ) {
			GuardaCampo gcAlmox = lcAlmox.getCampo( "CodAlmox" );
			// The code is written only if the field exists and is a text field; carregaDados then
			// reloads that warehouse's data.
			if ( gcAlmox != null && gcAlmox.getComponente() instanceof JTextFieldPad ) {
				( (JTextFieldPad) gcAlmox.getComponente() ).setVlrString( String.valueOf( tab.getValor( tab.getLinhaSel(), 0 ) ) );
				lcAlmox.carregaDados();
			}
			GuardaCampo gcQtd = lcDet.getCampo( sCampoQtd );
			Component cQtd = gcQtd == null ? null : gcQtd.getComponente();
			if ( cQtd != null ) cQtd.requestFocus();
		}
	}
}
