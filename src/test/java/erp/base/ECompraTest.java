/*
 * Tests a purchase entered on the Compra Simplificada screen. The test saves a header, then two
 * items through the item helper, and checks the header totals both on the screen and in CPCOMPRA.
 * The finally block removes the rows it made, so the next run starts clean.
 */
package erp.base;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import br.com.torsalio.modulos.pad.EOrdServicoTest;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;

import org.elsatia.componentes.ListaCampos;
import org.junit.jupiter.api.Test;

/** A purchase entered on the Compra Simplificada screen: two items and their totals on the header. */
class ECompraTest {

	/**
	 * Adds one item to the purchase currently on the screen, using the detail list. sDesc may be
	 * empty when the item has no discount.
	 */
	static void item( ECompra tela, int iCodProd, String sQtd, String sPreco, String sDesc ) throws Exception {
		ListaCampos lcDet = campo( tela, "lcDet" );
		// Puts the detail list into insert mode before the fields are set, so the values form a
		// new item instead of changing the selected one.
		lcDet.insert( true );
		txt( tela, "txtCodProd" ).setVlrInteger( iCodProd );
		( (ListaCampos) campo( tela, "lcProd" ) ).carregaDados();
		txt( tela, "txtQtdItCompra" ).setVlrString( sQtd );
		txt( tela, "txtPrecoItCompra" ).setVlrString( sPreco );
		txt( tela, "txtVlrDescItCompraIt" ).setVlrString( sDesc );
		// Includes the collected messages, so a refused post shows the screen's reason.
		assertTrue( lcDet.post(), "item gravado; mensagens: " + mensagens );
	}

	@Test
	void compraComDoisItensTotalizaNoCabecalho() throws Exception {
		Connection con = inicia();
		EOrdServicoTest.dados( con );
		// The supplier 9101 must exist before the header refers to it through txtCodFor.
		exec( con, "UPDATE OR INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR) VALUES (1, 1, 9101, 'FORNECEDOR TESTE', 'FORNECEDOR TESTE')" );
		ECompra tela = abre( ECompra::new );
		// The lambda's result, the code of the saved purchase, is returned by edt and used later
		// for the query and the cleanup.
		int iCodCompra = edt( () -> {
			ListaCampos lc = campo( tela, "lcCampos" );
			lc.insert( true );
			txt( tela, "txtDocCompra" ).setVlrInteger( 9101 );
			txt( tela, "txtDtEmitCompra" ).setVlrDate( new Date() );
			txt( tela, "txtDtEntCompra" ).setVlrDate( new Date() );
			txt( tela, "txtCodFor" ).setVlrInteger( 9101 );
			txt( tela, "txtCodTipoMov" ).setVlrInteger( 301 );
			txt( tela, "txtCodPlanoPag" ).setVlrInteger( 1 );
			assertTrue( lc.post(), "cabeçalho gravado; mensagens: " + mensagens );
			item( tela, 9101, "3", "12.50", "2.50" );
			item( tela, 9102, "2", "20", "" );
			return txt( tela, "txtCodCompra" ).getVlrInteger();
		} );
		try {
			// Compares with compareTo, so the scale is ignored. Item one gives 3 × 12.50 = 37.50
			// less 2.50; item two gives 2 × 20 = 40. Net: 35 + 40 = 75.
			assertEquals( 0, new BigDecimal( "75" ).compareTo( txt( tela, "txtVlrLiqCompra" ).getVlrBigDecimal() ) );
			String sTot = "SELECT VLRPRODCOMPRA || '/' || VLRDESCITCOMPRA || '/' || VLRLIQCOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=?";
			// The database formats the three columns, so the scales count here. Products are 37.50
			// + 40 = 77.50, the discount is 2.50, and the net value is 77.50 − 2.50, kept with
			// five decimals.
			assertEquals( "77.50/2.50/75.00000", valor( con, sTot, iCodCompra ) );
		}
		finally {
			// Closes the screen first, then deletes the items before the header they belong to.
			fecha( tela );
			exec( con, "DELETE FROM CPITCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=?", iCodCompra );
			exec( con, "DELETE FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=?", iCodCompra );
		}
	}
}
