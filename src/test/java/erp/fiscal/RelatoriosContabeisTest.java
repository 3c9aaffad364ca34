/*
 * Checks the accounting reports of March 2020 against a fixed data set. documentos, also used by
 * EntregaContabilTest, upserts movement types, a customer, a supplier and the 9901xx sales and
 * purchases. Most tests open a report screen through texto, preview it, and use confere to check
 * which document numbers appear between "|" delimiters. estoqueContabil instead reads the last
 * spreadsheet written, reaching a private field by reflection, and emTexto checks whole lines of
 * the text output.
 */
package erp.fiscal;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import erp.base.ERVendasCFOPM1;
import erp.contabil.EREstoqueContabil;
import erp.funcoes.Funcoes;
import erp.telas.ERelatorio;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The accounting reports: filled with the documents of the period, and not with those outside it. */
class RelatoriosContabeisTest {

	static Connection con;

	/** Sales and purchases 9901xx of March 2020 (one of April), with their movement types, customer and supplier, on the shipped payment plan; each sale has an item of CFOP 5102. */
	static void documentos( Connection con ) throws Exception {
		// Movement type 9901 (VD) is used by the sales and 9902 (CP) by the purchases, both model
		// 55, series 991.
		exec( con, "UPDATE OR INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV, CODDOCFISC, SERIE) VALUES (1, 1, 9901, 'VENDA TESTE', 'VD', '55', '991') MATCHING (CODEMP, CODFILIAL, CODTIPOMOV)" );
		exec( con, "UPDATE OR INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV, CODDOCFISC, SERIE) VALUES (1, 1, 9902, 'COMPRA TESTE', 'CP', '55', '991') MATCHING (CODEMP, CODFILIAL, CODTIPOMOV)" );
		exec( con, "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, PESSOACLI) VALUES (1, 1, 9901, 'CLIENTE CONTABIL', 'CLIENTE CONTABIL', 'S', 'J') MATCHING (CODEMP, CODFILIAL, CODCLI)" );
		exec( con, "UPDATE OR INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR) VALUES (1, 1, 9901, 'FORNECEDOR CONTABIL', 'FORNECEDOR CONTABIL') MATCHING (CODEMP, CODFILIAL, CODFOR)" );
		// Each row holds code, date, STATUSVENDA, STATUSNFE and NPROTNFE. The reports are expected
		// to split them as follows: 990101 authorized, 990102 outside the period, 990103 cancelled
		// (with a protocol), and 990104 pending.
		Object[][] vendas = { { 990101, "2020-03-10", "V1", "N", null }, { 990102, "2020-04-02", "V1", "N", null }, { 990103, "2020-03-12", "CV", "C", "135200000000003" },
				{ 990104, "2020-03-13", "V1", "E", null } };
		for ( Object[] v : vendas ) {
			// The code serves as both CODVENDA and DOCVENDA, and the date as both emission and
			// exit date. The key embeds the code, e.g. 990101 gives 3520031122233300018155991000
			// 990101 1000000001 without spaces.
			exec( con, "UPDATE OR INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, DOCVENDA, SERIE, CODDOCFISC, CODEMPTM, CODFILIALTM, CODTIPOMOV, CODEMPCL, CODFILIALCL, CODCLI,"
					+ " CODEMPPG, CODFILIALPG, CODPLANOPAG, DTEMITVENDA, DTSAIDAVENDA, STATUSVENDA, STATUSNFE, NPROTNFE, CODSITDOC, VLRPRODVENDA, VLRLIQVENDA, CHAVENFECTE)"
					+ " VALUES (1, 1, 'V', ?, ?, '991', '55', 1, 1, 9901, 1, 1, 9901, 1, 1, 1, CAST(? AS DATE), CAST(? AS DATE), ?, ?, ?, '00', 100, 100, ?)"
					+ " MATCHING (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA)", v[ 0 ], v[ 0 ], v[ 1 ], v[ 1 ], v[ 2 ], v[ 3 ], v[ 4 ], "3520031122233300018155991000" + v[ 0 ] + "1000000001" );
			// A single item of 100 with no discount on CFOP 5102. vendasPorCFOP expects one
			// document with 100.00 / 0.00 / 100.00 on that CFOP.
			exec( con, "UPDATE OR INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPNT, CODFILIALNT, CODNAT, VLRPRODITVENDA, VLRDESCITVENDA,"
					+ " VLRLIQITVENDA) VALUES (1, 1, 'V', ?, 1, 1, 1, '5102', 100, 0, 100) MATCHING (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA)", v[ 0 ] );
		}
		// Each row holds code, date and INDEMITCOMPRA. ERComprasCont should list only 990101. The
		// entry reports must show 990103 and leave out the April 990102.
		Object[][] compras = { { 990101, "2020-03-10", 0 }, { 990102, "2020-04-05", 1 }, { 990103, "2020-03-20", 1 } };
		for ( Object[] c : compras ) {
			exec( con, "UPDATE OR INSERT INTO CPCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, DOCCOMPRA, SERIE, CODDOCFISC, CODEMPTM, CODFILIALTM, CODTIPOMOV, CODEMPFR, CODFILIALFR, CODFOR,"
					+ " CODEMPPG, CODFILIALPG, CODPLANOPAG, DTEMITCOMPRA, DTENTCOMPRA, STATUSCOMPRA, STATUSNFE, INDEMITCOMPRA, VLRPRODCOMPRA, VLRLIQCOMPRA)"
					+ " VALUES (1, 1, ?, ?, '991', '55', 1, 1, 9902, 1, 1, 9901, 1, 1, 1, CAST(? AS DATE), CAST(? AS DATE), 'P1', 'N', ?, 50, 50) MATCHING (CODEMP, CODFILIAL, CODCOMPRA)",
					c[ 0 ], c[ 0 ], c[ 1 ], c[ 1 ], c[ 2 ] );
		}
	}

	@BeforeAll
	static void dados() throws Exception {
		con = inicia();
		documentos( con );
	}

	/** Text of the report shown by Visualizar for March 2020 (with the other fields given). */
	private static String texto( Callable<ERelatorio> cria, Object... campos ) throws Exception {
		// The dates always cover March 2020. The extra fields are set after them.
		ERelatorio tela = abre( cria );
		poe( tela, "txtDataIni", "01/03/2020", "txtDataFin", "31/03/2020" );
		poe( tela, campos );
		clica( tela, "btPrevimp" );
		fecha( tela );
		// relatorio() gives the text of the report last shown. When it is null, the assertion
		// prints the collected messages instead.
		String s = relatorio();
		assertNotNull( s, "relatório não mostrado; mensagens: " + mensagens );
		return s;
	}

	private static void confere( String sTexto, String sCom, String... sSem ) {
		// The delimiters stop a code from matching inside a longer value. Without them, 990101
		// would also be found inside its own NF-e key.
		assertTrue( sTexto.contains( "|" + sCom + "|" ), sTexto );
		for ( String s : sSem ) {
			assertFalse( sTexto.contains( "|" + s + "|" ), s + " em " + sTexto );
		}
	}

	@Test
	void vendasAutorizadas() throws Exception {
		// Both sales reports must show only the authorized March sale.
		confere( texto( ERVendasCont::new ), "990101", "990102", "990103", "990104" );
		confere( texto( ERConfVendasPDVs::new ), "990101", "990102", "990103", "990104" );
	}

	@Test
	void vendasCanceladasEPendentes() throws Exception {
		// The cancelled report shows only 990103, and the pending report only 990104.
		confere( texto( ERVendasCanceladas::new ), "990103", "990101", "990102", "990104" );
		confere( texto( ERVendasNFsPendent::new ), "990104", "990101", "990102", "990103" );
	}

	@Test
	void vendasPorCFOP() throws Exception {
		String s = texto( ERVendasCFOPM1::new );
		// (?s) lets .* cross line breaks. [.,] accepts either decimal separator in the amounts.
		assertTrue( s.matches( "(?s).*\\|5102\\|VENDA DE MERCADORIA ADQUIRIDA OU RECEBIDA DE TERCEIROS\\|1\\|100[.,]00\\|0[.,]00\\|100[.,]00\\|.*" ), s );
	}

	@Test
	void comprasEEntradas() throws Exception {
		confere( texto( ERComprasCont::new ), "990101", "990102", "990103" );
		confere( texto( EREntradasCont::new ), "990103", "990102" );
		confere( texto( EREntradasContM1::new ), "990103", "990102" );
	}

	/** The ST stock spreadsheet of the logged-in company: its product in stock with the purchase of 10/03/2020. */
	@Test
	void estoqueContabil() throws Exception {
		// Fiscal class, product 9901, an inventory of 10 on 31/03/2020, and an item of 5 units for
		// 50 in purchase 990101 (dated 10/03/2020).
		exec( con, "UPDATE OR INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, ATIVOFISC) VALUES (1, 1, '23091000', 'RACAO CONTABIL', 'S') MATCHING (CODEMP, CODFILIAL, CODFISC)" );
		exec( con, "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, CODFISC, CODUNID, ATIVOPROD, CODEMPAX, CODFILIALAX, CODALMOX, CLOTEPROD)"
				+ " VALUES (1, 1, 9901, 'PRODUTO ST CONTABIL', 'P', '23091000', 'UN', 'S', 1, 1, 1, 'N') MATCHING (CODEMP, CODFILIAL, CODPROD)" );
		exec( con, "UPDATE OR INSERT INTO EQINVPROD (CODEMP, CODFILIAL, CODPROD, DATAINVP, CODEMPPD, CODFILIALPD, QTDINVP) VALUES (1, 1, 9901, '2020-03-31', 1, 1, 10) MATCHING (CODEMP, CODFILIAL, CODPROD, DATAINVP)" );
		exec( con, "UPDATE OR INSERT INTO CPITCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, CODITCOMPRA, CODEMPPD, CODFILIALPD, CODPROD, QTDITCOMPRA, VLRLIQITCOMPRA)"
				+ " VALUES (1, 1, 990101, 1, 1, 1, 9901, 5, 50) MATCHING (CODEMP, CODFILIAL, CODCOMPRA, CODITCOMPRA)" );
		ERelatorio tela = abre( EREstoqueContabil::new );
		poe( tela, "txtDataRef", "31/03/2020" );
		clica( tela, "btImp" );
		fecha( tela );
		// Funcoes.ultimaPlanilha is private and holds the file of the last spreadsheet written.
		// Its first sheet's XML must name the product.
		Field f = Funcoes.class.getDeclaredField( "ultimaPlanilha" );
		f.setAccessible( true );
		try ( ZipFile z = new ZipFile( (File) f.get( null ) ) ) {
			String s = new String( z.getInputStream( z.getEntry( "xl/worksheets/sheet1.xml" ) ).readAllBytes(), "UTF-8" );
			assertTrue( s.contains( "PRODUTO ST CONTABIL" ), s + "; mensagens: " + mensagens );
		}
	}

	/** The text output, with the customer or supplier and the date of each document. */
	@Test
	void emTexto() throws Exception {
		// rgTipo "T" selects text output. The expected line is date, series, document, status AUT,
		// customer code and name.
		String s = texto( ERVendasCont::new, "rgTipo", "T", "rgOrdem", "R" );
		assertTrue( s.contains( "|10/03/2020 |991  |990101   |AUT|9901    |CLIENTE CONTABIL" ), s );
		s = texto( ERComprasCont::new, "rgTipo", "T" );
		assertTrue( s.contains( "|10/03/2020 |991  |990101   |AUT|9901    |FORNECEDOR CONTABIL" ), s );
	}
}
