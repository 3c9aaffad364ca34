/*
 * Prints a purchase summary by branch, by branch and product line, or by branch and accounting
 * class as paged Java2D output. On the first print call, carrega runs the query passed in
 * parameter 4 and buffers each row as three display strings: branch, group and value. It then
 * appends a grand-total row. Later print calls reuse that buffer. Each page draws a title, a
 * period and filter line and a rule, then the slice of rows that fits the printable height.
 */
package br.com.melletix.modulos.sped.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.elsatia.layout.componentes.LeiauteGR;

/**
 * Leiaute gráfico do relatório sintético de compras (ERSintCompras): total comprado por filial, por filial/linha ou por
 * filial/classificação contábil. Parâmetros: 0 data inicial, 1 data final, 2 filial, 3 modelo (F, L ou C), 4 a consulta
 * da tela, 5 e 6 os filtros.
 */
public class ERGSintCompras extends LeiauteGR {

	private static final long serialVersionUID = 1L;

	/**
	 * Height in points of one printed line; it also sets how many rows fit on a page.
	 */
	private static final int ALT_LINHA = 14;

	/**
	 * Null means the query has not run yet; print uses this as its lazy-load flag, so the query
	 * runs once per report object.
	 */
	private List<String[]> linhas = null;

	private BigDecimal bdTotal = BigDecimal.ZERO;

	/** Linhas do relatório: filial, descrição do grupo (linha ou classificação) e valor. */
	private void carrega() throws Exception {
		linhas = new ArrayList<String[]>();
		String sModelo = (String) vParam.elementAt( 3 );
		PreparedStatement ps = con.prepareStatement( (String) vParam.elementAt( 4 ) );
		// Placeholders are bound in order: company first, then the branch only if parameter 2 is
		// not blank, then start and end dates only if parameter 0 is not blank. The query in
		// parameter 4 must carry the matching number of question marks.
		int iParam = 1;
		ps.setInt( iParam++, Aplicativo.iCodEmp );
		if ( ( (String) vParam.elementAt( 2 ) ).trim().length() > 0 ) {
			ps.setInt( iParam++, Integer.parseInt( ( (String) vParam.elementAt( 2 ) ).trim() ) );
		}
		if ( ( (String) vParam.elementAt( 0 ) ).trim().length() > 0 ) {
			ps.setDate( iParam++, Funcoes.dateToSQLDate( Funcoes.strDateToDate( (String) vParam.elementAt( 0 ) ) ) );
			ps.setDate( iParam++, Funcoes.dateToSQLDate( Funcoes.strDateToDate( (String) vParam.elementAt( 1 ) ) ) );
		}
		ResultSet rs = ps.executeQuery();
		while ( rs.next() ) {
			// Only model L or C fills the group column; model F, or any other value, leaves it
			// empty.
			String sGrupo = "L".equals( sModelo ) ? rs.getString( "CODLINHA" ) + " - " + rs.getString( "DESCLINHA" )
					: "C".equals( sModelo ) ? rs.getString( "CLASSCONTAB" ) + " - " + rs.getString( "DESCCLASSCONTAB" ) : "";
			// A null value counts as zero, so it adds nothing to the total and still formats as a
			// number.
			BigDecimal bdVlr = rs.getBigDecimal( "VLRCOMPRA" ) == null ? BigDecimal.ZERO : rs.getBigDecimal( "VLRCOMPRA" );
			bdTotal = bdTotal.add( bdVlr );
			linhas.add( new String[] { Funcoes.strZero( rs.getString( "CODFILIAL" ), 3 ) + " - " + rs.getString( "RAZFILIAL" ).trim() + " - "
					+ rs.getString( "CIDFILIAL" ).trim() + "/" + rs.getString( "UFFILIAL" ).trim(), sGrupo.trim(), Funcoes.bdToStr( bdVlr ) } );
		}
		rs.close();
		ps.close();
		// The total row is appended after every data row, so it always prints on the last page.
		linhas.add( new String[] { "TOTAL GERAL", "", Funcoes.bdToStr( bdTotal ) } );
	}

	public int print( Graphics g, PageFormat pf, int iPag ) {
		try {
			if ( linhas == null ) {
				carrega();
			}
		}
		catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao consultar as compras!\n" + err.getMessage() );
			// After a failure the list becomes empty rather than null, so the query is not retried
			// on the next page call and one header-only page still prints.
			linhas = new ArrayList<String[]>();
		}
		// Six lines are reserved for the header. For example, a 720-point printable height gives
		// 720 / 14 = 51 lines, minus 6, which is 45 rows per page.
		int iPorPag = (int) ( pf.getImageableHeight() / ALT_LINHA ) - 6;
		// Math.max with 1 keeps page 0 printable even when the list is empty; any page whose first
		// row index is past the end stops printing.
		if ( iPag * iPorPag >= Math.max( linhas.size(), 1 ) ) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g;
		int x = (int) pf.getImageableX(), y = (int) pf.getImageableY() + ALT_LINHA, iLarg = (int) pf.getImageableWidth();
		g2.setFont( new Font( Font.SANS_SERIF, Font.BOLD, 11 ) );
		g2.drawString( "Relatório de Compras - Totais por " + ( "F".equals( vParam.elementAt( 3 ) ) ? "Filial" : "L".equals( vParam.elementAt( 3 ) ) ? "Filial/Linha"
				: "Filial/Class.Contábil" ) + "   Página " + ( iPag + 1 ), x, y );
		g2.setFont( new Font( Font.SANS_SERIF, Font.PLAIN, 8 ) );
		g2.drawString( "Período: " + vParam.elementAt( 0 ) + " a " + vParam.elementAt( 1 ) + "   " + vParam.elementAt( 5 ) + vParam.elementAt( 6 ), x, y += ALT_LINHA );
		g2.drawLine( x, y += 4, x + iLarg, y );
		// Draws rows from this page's first index up to the next page's first index. For example,
		// page 1 at 45 rows per page draws indexes 45 to 89.
		for ( int i = iPag * iPorPag; i < linhas.size() && i < ( iPag + 1 ) * iPorPag; i++ ) {
			String[] sLin = linhas.get( i );
			y += ALT_LINHA;
			g2.drawString( sLin[ 0 ], x, y );
			g2.drawString( sLin[ 1 ], x + iLarg / 2, y );
			// The value is right-aligned by starting it at the right margin minus its rendered
			// width in the current font.
			g2.drawString( sLin[ 2 ], x + iLarg - g2.getFontMetrics().stringWidth( sLin[ 2 ] ), y );
		}
		return PAGE_EXISTS;
	}

}
