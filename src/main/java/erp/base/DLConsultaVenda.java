/*
 * Builds a read-only view of one sale in the constructor. A header query fills three labels with
 * client, document and totals, and an items query fills the table. The sale type read from the
 * header is reused for the items query, since items are selected by both sale code and type.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.FFDialogo;

import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JScrollPane;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/** Consulta (só leitura) de uma venda: cabeçalho e itens. */
public class DLConsultaVenda extends FFDialogo {

	private static final long serialVersionUID = 1L;

	private Tabela tabItens = new Tabela();

	/** sTipoVenda nulo consulta a venda pelo código, de qualquer tipo. */
	public DLConsultaVenda( Component cOrig, Connection cn, int iCodVenda, String sTipoVenda ) {
		setConexao( cn );
		setTitulo( "Consulta da venda " + iCodVenda );
		setAtribos( 640, 420 );
		setLocationRelativeTo( cOrig );
		JPanelPad pin = new JPanelPad( 620, 350 );
		c.add( pin );
		setPainel( pin );
		String[] rotulos = { "Item", "Cód.prod.", "Descrição", "Qtd.", "Preço", "Desconto", "Vlr.líquido" };
		int[] tams = { 40, 70, 220, 60, 70, 70, 80 };
		for ( int i = 0; i < rotulos.length; i++ ) {
			tabItens.adicColuna( rotulos[ i ] );
			tabItens.setTamColuna( tams[ i ], i );
		}
		// When a type is given, the extra condition adds parameter 4; without it, only the sale
		// code filters the header.
		String sTipo = sTipoVenda == null ? "" : "AND V.TIPOVENDA=? ";
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT V.TIPOVENDA, V.DOCVENDA, V.SERIE, V.DTEMITVENDA, V.STATUSVENDA, V.VLRPRODVENDA, "
					+ "V.VLRDESCVENDA, V.VLRLIQVENDA, C.CODCLI, C.RAZCLI FROM VDVENDA V LEFT JOIN VDCLIENTE C ON C.CODEMP=V.CODEMPCL "
					+ "AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.CODVENDA=? " + sTipo );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setInt( 3, iCodVenda );
			if ( sTipoVenda != null ) ps.setString( 4, sTipoVenda );
			ResultSet rs = ps.executeQuery();
			// Starts as the requested type and is replaced by the type stored in the header when
			// one is found.
			String sTipoLido = sTipoVenda;
			// The labels are added only when the header exists; a missing sale shows just an empty
			// item table.
			if ( rs.next() ) {
				sTipoLido = rs.getString( "TIPOVENDA" );
				// The LEFT JOIN keeps the sale when the client row is missing; getInt then reads
				// the null code as 0, and the null name shows empty.
				adic( new JLabelPad( "Cliente: " + rs.getInt( "CODCLI" ) + " - " + ( rs.getString( "RAZCLI" ) == null ? "" : rs.getString( "RAZCLI" ).trim() ) ), 7, 0, 600, 20 );
				adic( new JLabelPad( "Doc.: " + rs.getInt( "DOCVENDA" ) + "  Série: " + ( rs.getString( "SERIE" ) == null ? "" : rs.getString( "SERIE" ).trim() )
						+ "  Emissão: " + ( rs.getDate( "DTEMITVENDA" ) == null ? "" : Funcoes.dateToStrDate( rs.getDate( "DTEMITVENDA" ) ) )
						+ "  Status: " + ( rs.getString( "STATUSVENDA" ) == null ? "" : rs.getString( "STATUSVENDA" ).trim() ) ), 7, 20, 600, 20 );
				adic( new JLabelPad( "Produtos: " + Funcoes.bdToStr( rs.getBigDecimal( "VLRPRODVENDA" ) ) + "   Desconto: "
						+ Funcoes.bdToStr( rs.getBigDecimal( "VLRDESCVENDA" ) ) + "   Líquido: " + Funcoes.bdToStr( rs.getBigDecimal( "VLRLIQVENDA" ) ) ), 7, 40, 600, 20 );
			}
			rs.close();
			ps.close();
			ps = con.prepareStatement( "SELECT I.CODITVENDA, I.CODPROD, P.DESCPROD, I.QTDITVENDA, I.PRECOITVENDA, I.VLRDESCITVENDA, I.VLRLIQITVENDA "
					+ "FROM VDITVENDA I LEFT JOIN EQPRODUTO P ON P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD "
					+ "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.CODVENDA=? AND I.TIPOVENDA=? ORDER BY I.CODITVENDA" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDITVENDA" ) );
			ps.setInt( 3, iCodVenda );
			// With no header and no requested type, the items are looked up as type "V".
			ps.setString( 4, sTipoLido == null ? "V" : sTipoLido );
			rs = ps.executeQuery();
			while ( rs.next() ) {
				// Descriptions come from a LEFT JOIN, so an item whose product is missing still
				// shows, with an empty description; amounts are formatted by bdToStr.
				tabItens.adicLinha( new Object[] { rs.getInt( 1 ), rs.getInt( 2 ), rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim(),
						Funcoes.bdToStr( rs.getBigDecimal( 4 ) ), Funcoes.bdToStr( rs.getBigDecimal( 5 ) ), Funcoes.bdToStr( rs.getBigDecimal( 6 ) ),
						Funcoes.bdToStr( rs.getBigDecimal( 7 ) ) } );
			}
			rs.close();
			ps.close();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar a venda!\n" + err.getMessage(), true, con, err );
		}
		// Added after the try, so the table appears even when a query fails.
		adic( new JScrollPane( tabItens ), 7, 65, 600, 275 );
	}
}
