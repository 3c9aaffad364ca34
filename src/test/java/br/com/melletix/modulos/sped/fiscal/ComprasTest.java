/*
 * Runs against the test database the purchase maintenance screen and the purchase summary report.
 * prepara resets the connection and the vigia through inicia, clears purchase 9101, then inserts a
 * supplier, line, product and purchase 9101 with one item of 3 x 100 = 300. The tests share the
 * static connection, and termina deletes the purchase rows again. The supplier, line and product
 * rows are left in place for later runs.
 */
package br.com.melletix.modulos.sped.fiscal;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;

import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Purchases entered for a supplier of their own (9101): edited in the maintenance grid and summed in the purchase summary. */
class ComprasTest {

	static Connection con;

	/**
	 * The first three are upserts so a rerun finds them already present; the purchase and its item
	 * are plain inserts, so limpa has to run before them.
	 */
	static final String[] DADOS = {
			"UPDATE OR INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, CNPJFOR, UFFOR) VALUES (1, 1, 9101, 'FORNECEDOR TESTE COMPRAS', '11222333000181', 'SP')",
			"UPDATE OR INSERT INTO EQLINHAPROD (CODEMP, CODFILIAL, CODLINHA, DESCLINHA) VALUES (1, 1, 9101, 'LINHA TESTE COMPRAS')",
			"UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, CODEMPLP, CODFILIALLP, CODLINHAPROD) VALUES (1, 1, 9104, 'INSUMO TESTE COMPRAS', 'P', 1, 1, 9101)",
			"INSERT INTO CPCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, CODFOR, CODDOCFISC, SERIE, DOCCOMPRA, DTEMITCOMPRA, DTENTCOMPRA, STATUSCOMPRA, STATUSNFE, CODSITDOC, "
					+ "VLRPRODCOMPRA, VLRCOMPRA, VLRLIQCOMPRA, VLRFRETECOMPRA, VLRDESCCOMPRA, VLRBASEICMSCOMPRA, VLRICMSCOMPRA) "
					+ "VALUES (1, 1, 9101, 9101, '01', '1', 555, CURRENT_DATE, CURRENT_DATE, 'C2', 'N', '00', 300, 300, 300, 0, 0, 0, 0)",
			"INSERT INTO CPITCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, CODITCOMPRA, CODEMPPD, CODFILIALPD, CODPROD, QTDITCOMPRA, PRECOITCOMPRA, VLRLIQITCOMPRA) VALUES (1, 1, 9101, 1, 1, 1, 9104, 3, 100, 300)" };

	@BeforeAll
	static void prepara() throws Exception {
		con = inicia();
		// Clears any purchase 9101 left by an earlier run before the plain inserts.
		limpa();
		for ( String s : DADOS ) {
			exec( con, s );
		}
	}

	@AfterAll
	static void termina() throws Exception {
		limpa();
	}

	static void limpa() throws Exception {
		// The items go first, ahead of the purchase they belong to.
		exec( con, "DELETE FROM CPITCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=9101" );
		exec( con, "DELETE FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=9101" );
	}

	@Test
	void edicaoDaCompraGravaOsValoresDaGrade() throws Exception {
		EEdtCompra tela = abre( EEdtCompra::new );
		poe( tela, "txtCodFor", 9101 );
		clica( tela, "btCarregaGridManut" );
		Tabela tab = campo( tela, "tabManut" );
		// the purchases of the supplier (the grid joins the supplier by its code alone)
		assertTrue( tab.getNumLinhas() >= 1, "" + mensagens );
		// Column 3 holds the supplier code of the loaded purchase.
		assertEquals( 9101, tab.getValor( 0, 3 ) );
		// Cells change on the event thread: column 13 takes the document number, column 30 the
		// freight as text with a decimal comma, and column 0 the row's mark.
		edt( () -> {
			tab.setValor( 556, 0, 13 );
			tab.setValor( "12,50", 0, 30 );
			tab.setValor( Boolean.TRUE, 0, 0 );
		} );
		clica( tela, "btSalvar" );
		// Checks that the saved values reach the purchase itself: document 556 and freight 12.50.
		assertEquals( 556, valor( con, "SELECT DOCCOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=9101" ), "" + mensagens );
		assertEquals( 0, new BigDecimal( "12.50" ).compareTo( (BigDecimal) valor( con, "SELECT VLRFRETECOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=9101" ) ) );
		// the other cells go back as they were
		assertEquals( "1", valor( con, "SELECT SERIE FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=9101" ) );
		// The net value stays at 300 even with 12.50 of freight.
		assertEquals( 0, new BigDecimal( "300" ).compareTo( (BigDecimal) valor( con, "SELECT VLRLIQCOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=9101" ) ) );
		assertEquals( 556, tab.getValor( 0, 13 ) );
		// the save loads the grid again: the footer holds the total of the rows shown, not that total added onto the first load's
		BigDecimal bdLiq = BigDecimal.ZERO;
		for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
			// The net values in column 29 are text, read with strToBd and summed over every row
			// now shown.
			bdLiq = bdLiq.add( erp.funcoes.Funcoes.strToBd( tab.getValor( i, 29 ) ) );
		}
		assertEquals( 0, bdLiq.compareTo( txt( tela, "txtVlrTotLiqCompra" ).getVlrBigDecimal() ), bdLiq + " <> " + txt( tela, "txtVlrTotLiqCompra" ).getVlrBigDecimal() );
		fecha( tela );
	}

	@Test
	void relatorioSinteticoSomaAsComprasDaLinha() throws Exception {
		ERSintCompras r = abre( ERSintCompras::new );
		poe( r, "txtDtIni", new Date(), "txtDtFim", new Date(), "txtCodFilial", 1 );
		clica( r, "btPrevimp" );
		assertNotNull( relatorio(), "relatório gráfico; mensagens: " + mensagens );
		assertTrue( mensagens.isEmpty(), "" + mensagens );
		// text mode on the printer: with no printer here the text goes to the print folder
		poe( r, "rgTipo", "T" );
		clica( r, "btImp" );
		String sMsg = mensagens.stream().filter( m -> m.contains( "Impressão gravada em: " ) ).findFirst().orElse( null );
		assertNotNull( sMsg, "impressão em texto; mensagens: " + mensagens );
		// The path starts after "gravada em: ", which is 12 characters long.
		String sTxt = java.nio.file.Files.readString( new java.io.File( sMsg.substring( sMsg.indexOf( "gravada em: " ) + 12 ).trim() ).toPath() );
		// The text must carry the line's description and its total 300 with a decimal comma.
		assertTrue( sTxt.contains( "LINHA TESTE COMPRAS" ) && sTxt.contains( "300,00" ), sTxt );
		fecha( r );
	}
}
