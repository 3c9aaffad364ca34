/*
 * Enters a quote for client 9101 through the screen's field lists and checks the totals on screen
 * and in VDORCAMENTO. A second screen then opens it by code through exec and must list both items.
 * The client and products come from EOrdServicoTest.dados. The finally block closes the screen and
 * deletes items and header by the generated code, even when an assertion fails.
 */
package br.com.torsalio.modulos.pad;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;

import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** A quote entered on its screen: two items total on the header, and a caller opening it with exec() lists them. */
public class EOrcamentoTest {

	/**
	 * Posts one item: a new detail row, the product code, the product loaded, then quantity and
	 * discount percent; a failed post shows the collected messages.
	 */
	public static void item( EOrcamento tela, int iCodProd, String sQtd, String sPercDesc ) throws Exception {
		ListaCampos lcDet = campo( tela, "lcDet" );
		lcDet.insert( true );
		txt( tela, "txtCodProd" ).setVlrInteger( iCodProd );
		( (ListaCampos) campo( tela, "lcProd" ) ).carregaDados();
		txt( tela, "txtQtdItOrc" ).setVlrString( sQtd );
		txt( tela, "txtPercDescItOrc" ).setVlrString( sPercDesc );
		assertTrue( lcDet.post(), "item gravado; mensagens: " + mensagens );
	}

	@Test
	void orcamentoComDoisItensTotalizaNoCabecalho() throws Exception {
		Connection con = inicia();
		EOrdServicoTest.dados( con );
		EOrcamento tela = abre( EOrcamento::new );
		// Header and items are posted on the event thread, which returns the generated quote code.
		int iCodOrc = edt( () -> {
			ListaCampos lc = campo( tela, "lcCampos" );
			lc.insert( true );
			txt( tela, "txtCodCli" ).setVlrInteger( 9101 );
			txt( tela, "txtCodPlanoPag" ).setVlrInteger( 1 );
			assertTrue( lc.post(), "cabeçalho gravado; mensagens: " + mensagens );
			// 2 x 100,00 with 10 % off, 4 x 25,00: the prices come from the products
			item( tela, 9101, "2", "10" );
			item( tela, 9102, "4", "" );
			return txt( tela, "txtCodOrc" ).getVlrInteger();
		} );
		try {
			// Net total: 2 x 100 = 200 less 10 % gives 180, plus 4 x 25 = 100, so 280.
			assertEquals( 0, new BigDecimal( "280" ).compareTo( txt( tela, "txtVlrLiqOrc" ).getVlrBigDecimal() ) );
			String sTot = "SELECT VLRPRODORC || '/' || VLRDESCITORC || '/' || VLRLIQORC FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=?";
			// Joining with '/' checks products 300, discount 20 and net 280 in one query.
			assertEquals( "300.00/20.00/280.00", valor( con, sTot, iCodOrc ) );
			EOrcamentoSimpl outra = abre( EOrcamentoSimpl::new );
			edt( () -> outra.exec( iCodOrc ) );
			assertEquals( 2, ( (Tabela) campo( outra, "tab" ) ).getNumLinhas() );
			fecha( outra );
		}
		finally {
			fecha( tela );
			exec( con, "DELETE FROM VDITORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=?", iCodOrc );
			exec( con, "DELETE FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=?", iCodOrc );
		}
	}
}
