/*
 * Tests the finished product screen for product 9103. The test saves a header and two raw-material
 * items, then checks the sequence, the stored header and item values, and the screen total. It
 * also checks the printed production order, and that deleting an item lowers the total. limpa runs
 * before the test and again after all tests, using the shared connection.
 */
package erp.estoque;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;

import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.ListaCampos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Finished product maintenance from the menu: header, items with their values, the product total and the production order. */
class EProdAcabadoTest {

	/**
	 * Set by the test. termina reuses it, so termina depends on the test having run first.
	 */
	static Connection con;

	/**
	 * Deletes items before their header, only for product 9103.
	 */
	static void limpa() throws Exception {
		exec( con, "DELETE FROM EQITPRODACABADO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9103" );
		exec( con, "DELETE FROM EQPRODACABADO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9103" );
	}

	@AfterAll
	static void termina() throws Exception {
		limpa();
	}

	/** One item of raw material: product, unit calculation, quantity (leaving the field tells its focus listeners), saved. */
	static void item( EProdAcabado tela, int iCodProd, int iQtd ) throws Exception {
		ListaCampos lcDet = campo( tela, "lcDet" );
		lcDet.insert( true );
		txt( tela, "txtCodProdItem" ).setVlrInteger( iCodProd );
		( (ListaCampos) campo( tela, "lcProdItem" ) ).carregaDados();
		( (JComboBoxPad) campo( tela, "cbTipoCalc" ) ).setVlrString( "4" );
		txt( tela, "txtQtdIt" ).setVlrInteger( iQtd );
		for ( FocusListener fl : txt( tela, "txtQtdIt" ).getFocusListeners() ) {
			fl.focusLost( new FocusEvent( txt( tela, "txtQtdIt" ), FocusEvent.FOCUS_LOST ) );
		}
		assertTrue( lcDet.post(), "item gravado; mensagens: " + mensagens );
	}

	@Test
	void produtoAcabadoComItensSomaOValorEImprimeAOrdem() throws Exception {
		con = inicia();
		br.com.torsalio.modulos.pad.EOrdServicoTest.dados( con );
		// The finished product the header refers to. Its data comes from this upsert, and the
		// components come from EOrdServicoTest.dados.
		exec( con, "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, PRECOBASEPROD, ATIVOPROD, CLOTEPROD) VALUES (1, 1, 9103, 'MOVEL ACABADO TESTE', 'F', 500, 'S', 'N')" );
		// Clears earlier runs after the product exists, so the new header is given sequence 1.
		limpa();
		EProdAcabado tela = abre( EProdAcabado::new );
		edt( () -> {
			ListaCampos lc = campo( tela, "lcCampos" );
			lc.insert( true );
			txt( tela, "txtCodProdAcab" ).setVlrInteger( 9103 );
			( (ListaCampos) campo( tela, "lcProdAcab" ) ).carregaDados();
			txt( tela, "txtDtEntrega" ).setVlrDate( new Date() );
			assertEquals( "MOVEL ACABADO TESTE", txt( tela, "txtDescProdAcabado" ).getVlrString().trim() );
			assertTrue( lc.post(), "cabeçalho gravado; mensagens: " + mensagens );
			item( tela, 9101, 2 );
			item( tela, 9102, 4 );
		} );
		// With the product's rows cleared, this first header has sequence 1.
		assertEquals( 1, txt( tela, "txtSeqProdAcab" ).getVlrInteger() );
		// The header value is 300 for the two items together, checked both in the table and on the
		// screen.
		assertEquals( 0, new BigDecimal( "300" ).compareTo( (BigDecimal) valor( con, "SELECT VALOR FROM EQPRODACABADO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9103 AND SEQPROD=1" ) ) );
		assertEquals( 0, new BigDecimal( "300" ).compareTo( txt( tela, "txtValor" ).getVlrBigDecimal() ) );
		// The 9102 item, quantity 4, makes up 100 of the 300.
		assertEquals( 0, new BigDecimal( "100" ).compareTo( (BigDecimal) valor( con, "SELECT VALORIT FROM EQITPRODACABADO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9103 AND CODPRODPD=9102" ) ) );
		clica( tela, "btPrevimp" );
		String s = relatorio();
		assertNotNull( s, "ordem de produção; mensagens: " + mensagens );
		// The order must list the names of both components that EOrdServicoTest.dados prepared.
		assertTrue( s.contains( "SERVICO TESTE OS" ) && s.contains( "PECA TESTE OS" ), s );
		// removing an item brings the total down
		edt( () -> ( (ListaCampos) campo( tela, "lcDet" ) ).delete() );
		assertEquals( 1, ( (Number) valor( con, "SELECT COUNT(*) FROM EQITPRODACABADO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9103" ) ).intValue() );
		// With one item gone, the stored header value must now be below 300.
		assertTrue( new BigDecimal( "300" ).compareTo( (BigDecimal) valor( con, "SELECT VALOR FROM EQPRODACABADO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9103 AND SEQPROD=1" ) ) > 0 );
		fecha( tela );
	}
}
