/*
 * Tests the import of an NF-e XML into a purchase. The first test prepares a supplier, a fiscal
 * classification and a product linked to the supplier's reference. It writes the XML from xml() to
 * a file and clicks the import button. It then drives DLAdicXML, which it captures when the dialog
 * opens. Finally it checks the stored purchase and item, the purchase screen, and the purchase
 * summary report. The second test reuses the same XML with its key, number, reference and barcode
 * swapped. There the item is matched only by barcode, and the dialog itself is the thing being
 * checked.
 */
package erp.base;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.melletix.modulos.sped.fiscal.ERSintCompras;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.elsatia.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Importing an NF-e XML from the purchase screen: the button of ECompraNFe, DLAdicXML, the purchase and its items taxed by the product's classification, shown on the screen, then in the purchase summary. */
public class ImportaXMLCompraTest {

	/**
	 * The same code serves as supplier, product, fiscal classification, document number and nNF.
	 * This lets the cleanup and the assertions find every row by one value.
	 */
	private static final int COD = 91901;

	/**
	 * Used in both the Id attribute and chNFe of xml(). The import must store it unchanged in
	 * CHAVENFECTE.
	 */
	private static final String CHAVE = "35250119190190000119550010000919011000000010";

	@Test
	void importaItensDoXMLNaCompra() throws Exception {
		Connection con = inicia();
		// Removes purchases left by earlier runs. Items go first, found through their header's
		// supplier, then the headers themselves.
		exec( con, "DELETE FROM CPITCOMPRA I WHERE EXISTS (SELECT 1 FROM CPCOMPRA C WHERE C.CODEMP=I.CODEMP AND C.CODFILIAL=I.CODFILIAL AND C.CODCOMPRA=I.CODCOMPRA AND C.CODFOR=?)", COD );
		exec( con, "DELETE FROM CPCOMPRA WHERE CODFOR=?", COD );
		// The CNPJ matches the one in the XML's emit block. The upsert keeps the step repeatable
		// across runs.
		exec( con, "UPDATE OR INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR, CNPJFOR, SIGLAUF, UFFOR) VALUES (1, 1, ?, 'FORNECEDOR XML', 'FORNECEDOR XML', '19190190000119', 'SP', 'SP')", COD );
		// the product's fiscal classification, entered through its screen
		exec( con, "DELETE FROM LFCLFISCAL WHERE CODEMP=1 AND CODFILIAL=1 AND CODFISC=?", "" + COD );
		// The classification is saved through ECLFiscal's navigator instead of a plain insert.
		// CODFISC is a string column, so the code is passed as "" + COD.
		ECLFiscal cl = abre( ECLFiscal::new );
		clica( cl, "nav.btNovo" );
		poe( cl, "txtCodFisc", "" + COD, "txtDescFisc", "PARAFUSOS", "txtOrigFisc", "0", "txtCodTratTrib", "00", "txtAliqFisc", new BigDecimal( "18" ) );
		clica( cl, "nav.btSalvar" );
		fecha( cl );
		// The product points to the classification just saved, through CODFISC.
		exec( con, "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODUNID, PRECOBASEPROD, CODALMOX, CODEMPAX, CODFILIALAX, ATIVOPROD, CODEMPFC, CODFILIALFC, "
				+ "CODFISC) VALUES (1, 1, ?, 'PARAFUSO XML', 'UN', 15, 1, 1, 1, 'S', 1, 1, ?)", COD, "" + COD );
		// Links the supplier's reference PXML-1, the cProd of the XML item, to the product. This
		// is how the first test's item is identified.
		exec( con, "UPDATE OR INSERT INTO CPPRODFOR (CODEMP, CODFILIAL, CODPROD, CODFOR, REFPRODFOR) VALUES (1, 1, ?, ?, 'PXML-1')", COD, COD );
		// the XML folder of the preferences (the dialog makes it when missing)
		exec( con, "UPDATE SGPREFERE12 SET PASTAXMLCOMPRAS=? WHERE CODEMP=1 AND CODFILIAL=1", new File( "target/compras-xml" ).getAbsolutePath() );
		// a folder of a long path (the last XML chosen is kept in the preferences)
		arquivo = new File( Files.createTempDirectory( "xml-das-notas-de-compra-recebidas-dos-fornecedores" ).toFile(), "nfe.xml" );
		// The file gets its contents before the screen opens.
		Files.writeString( arquivo.toPath(), xml() );

		ECompraNFe tela = abre( ECompraNFe::new );
		AtomicReference<DLAdicXML> ref = new AtomicReference<DLAdicXML>();
		// Registers a callback for when a DLAdicXML appears, keeping the instance so the test can
		// drive the dialog.
		acao( DLAdicXML.class, d -> ref.set( (DLAdicXML) d ) );
		AbstractButton bt = campo( tela, "btImpXML" );
		// The click is queued on the event thread rather than made here. This leaves the test
		// thread free to wait for the dialog with espera.
		SwingUtilities.invokeLater( bt::doClick );
		espera( () -> ref.get() != null, "diálogo de importação não aberto" );
		DLAdicXML dl = ref.get();
		clica( dl, "btBuscaXML" );
		// The XML has one det, so exactly one row means its item was matched to a product.
		assertEquals( 1, ( (Tabela) campo( dl, "tabProd" ) ).getNumLinhas(), "item não identificado; mensagens: " + mensagens );
		clica( dl, "btGerarCompra" );
		// The dialog closing is taken as the sign that the purchase was generated.
		espera( () -> !dl.isShowing(), "compra não gerada" );

		// The join gives one row per item of the supplier's purchase. Earlier purchases were
		// deleted, so only the imported one can appear.
		try ( PreparedStatement ps = con.prepareStatement( "SELECT C.CODCOMPRA, C.DOCCOMPRA, C.CHAVENFECTE, C.VLRPRODCOMPRA, C.VLRDESCITCOMPRA, C.VLRLIQCOMPRA, I.CODPROD, I.QTDITCOMPRA, I.PRECOITCOMPRA, I.VLRPRODITCOMPRA, I.CODALMOX, I.CODNAT, "
				+ "I.TIPOFISC FROM CPCOMPRA C JOIN CPITCOMPRA I ON I.CODEMP=C.CODEMP AND I.CODFILIAL=C.CODFILIAL AND I.CODCOMPRA=C.CODCOMPRA WHERE C.CODEMP=1 AND C.CODFOR=?" ) ) {
			ps.setInt( 1, COD );
			ResultSet rs = ps.executeQuery();
			assertTrue( rs.next(), "item da nota não gravado; mensagens: " + mensagens );
			assertEquals( COD, rs.getInt( "DOCCOMPRA" ) );
			assertEquals( CHAVE, rs.getString( "CHAVENFECTE" ) );
			// the header totals follow the items, the net value is the note's
			assertEquals( "20.00|0.00|20.00000", rs.getBigDecimal( "VLRPRODCOMPRA" ) + "|" + rs.getBigDecimal( "VLRDESCITCOMPRA" ) + "|" + rs.getBigDecimal( "VLRLIQCOMPRA" ) );
			assertEquals( COD, rs.getInt( "CODPROD" ) );
			assertEquals( 0, rs.getBigDecimal( "QTDITCOMPRA" ).compareTo( new BigDecimal( "2" ) ) );
			assertEquals( 0, rs.getBigDecimal( "PRECOITCOMPRA" ).compareTo( new BigDecimal( "10" ) ) );
			assertEquals( 0, rs.getBigDecimal( "VLRPRODITCOMPRA" ).compareTo( new BigDecimal( "20" ) ) );
			assertEquals( 1, rs.getInt( "CODALMOX" ) );
			assertEquals( "1102", rs.getString( "CODNAT" ) );
			assertEquals( "TT", rs.getString( "TIPOFISC" ) );
			int iCodCompra = rs.getInt( "CODCOMPRA" );
			// A second row would mean the item was added twice.
			assertTrue( !rs.next(), "um só item" );
			// the purchase screen shows the purchase made from the XML
			assertEquals( iCodCompra, edt( () -> txt( tela, "txtCodCompra" ).getVlrInteger() ) );
			assertEquals( 1, edt( () -> ( (Tabela) campo( tela, "tab" ) ).getNumLinhas() ), "a tela lista o item da nota" );
		}
		// The rows written through con are committed before the report screen is opened.
		con.commit();
		fecha( tela );
		// the purchase summary of the note's emission day lists the imported purchase
		ERSintCompras r = abre( ERSintCompras::new );
		// The start and end dates both equal the emission day in the dhEmi of xml(), so the range
		// covers only that day.
		poe( r, "rgFiltro", "E", "txtDtIni", "20/01/2025", "txtDtFim", "20/01/2025", "txtCodFilial", 1, "rgModelo", "F", "rgTipo", "T" );
		clica( r, "btPrevimp" );
		String sRel = relatorio();
		// The note total, 20.00, appears in the report with a comma as the decimal mark.
		assertTrue( sRel != null && sRel.contains( "20,00" ), sRel + mensagens );
		fecha( r );
	}

	/** An XML item unknown by the supplier's reference but found by its barcode is linked to the supplier and listed once, with the note's total. */
	@Test
	void itemAchadoPeloCodigoDeBarras() throws Exception {
		Connection con = inicia();
		// A second product, so the barcode match cannot fall back on the first test's product.
		int iCod = COD + 1;
		// Changes the key so this note does not repeat the first test's key.
		String sChave = CHAVE.replace( "0919011", "0919021" );
		// Removes any link to PXML-2, so the reference is unknown when the dialog reads the XML.
		exec( con, "DELETE FROM CPPRODFOR WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR=? AND REFPRODFOR='PXML-2'", COD );
		exec( con, "UPDATE OR INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR, CNPJFOR, SIGLAUF, UFFOR) VALUES (1, 1, ?, 'FORNECEDOR XML', 'FORNECEDOR XML', '19190190000119', 'SP', 'SP')", COD );
		// This product has no CPPRODFOR row. It can only be found through CODBARPROD, which is the
		// barcode written into the XML.
		exec( con, "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODUNID, PRECOBASEPROD, CODALMOX, CODEMPAX, CODFILIALAX, ATIVOPROD, CODBARPROD) "
				+ "VALUES (1, 1, ?, 'PARAFUSO GTIN', 'UN', 15, 1, 1, 1, 'S', '7890000919021')", iCod );
		exec( con, "UPDATE SGPREFERE12 SET PASTAXMLCOMPRAS=? WHERE CODEMP=1 AND CODFILIAL=1", new File( "target/compras-xml" ).getAbsolutePath() );
		arquivo = new File( Files.createTempDirectory( "xml-gtin" ).toFile(), "nfe.xml" );
		// String.replace changes every occurrence. The key changes in both Id and chNFe, and the
		// barcode goes into both cEAN and cEANTrib.
		Files.writeString( arquivo.toPath(), xml().replace( CHAVE, sChave ).replace( "<nNF>" + COD, "<nNF>" + iCod ).replace( "PXML-1", "PXML-2" ).replace( "SEM GTIN",
				"7890000919021" ) );

		ECompraNFe tela = abre( ECompraNFe::new );
		AtomicReference<DLAdicXML> ref = new AtomicReference<DLAdicXML>();
		acao( DLAdicXML.class, d -> ref.set( (DLAdicXML) d ) );
		AbstractButton bt = campo( tela, "btImpXML" );
		SwingUtilities.invokeLater( bt::doClick );
		espera( () -> ref.get() != null, "diálogo de importação não aberto" );
		DLAdicXML dl = ref.get();
		try {
			clica( dl, "btBuscaXML" );
			Tabela tabProd = campo( dl, "tabProd" );
			// One row only: the item must not be listed twice even though it is matched by
			// barcode.
			assertEquals( 1, tabProd.getNumLinhas(), "item listado uma vez; mensagens: " + mensagens );
			// Column 0 holds the product code the dialog found.
			assertEquals( "" + iCod, tabProd.getValor( 0, 0 ).toString().trim() );
			// The 20 is the sum of the listed items, 2 × 10.00, and it must equal vProd of the
			// note.
			assertEquals( 0, new BigDecimal( "20" ).compareTo( txt( dl, "txtVlrProdCalc" ).getVlrBigDecimal() ), "total dos itens igual ao da nota" );
			// The dialog has linked PXML-2 to the product found by barcode, so later imports can
			// match it by reference.
			assertEquals( iCod, valor( con, "SELECT CODPROD FROM CPPRODFOR WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR=? AND REFPRODFOR='PXML-2'", COD ) );
		}
		finally {
			fecha( dl );
			fecha( tela );
		}
	}

	/**
	 * Builds a processed NF-e with a single item: 2 × 10.00 = 20.00, taxed with ICMS at 18%, which
	 * gives 3.60. The totals block repeats these values, and protNFe carries the same key as the
	 * Id.
	 */
	private static String xml() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe versao=\"4.00\" Id=\"NFe" + CHAVE + "\">"
				+ "<ide><cUF>35</cUF><natOp>VENDA</natOp><mod>55</mod><serie>1</serie><nNF>" + COD + "</nNF><dhEmi>2025-01-20T10:00:00-03:00</dhEmi><tpNF>1</tpNF></ide>"
				+ "<emit><CNPJ>19190190000119</CNPJ><xNome>FORNECEDOR XML</xNome><enderEmit><xLgr>RUA A</xLgr><nro>1</nro><xBairro>CENTRO</xBairro><cMun>3550308</cMun><xMun>SAO PAULO</xMun><UF>SP</UF><CEP>01001000</CEP></enderEmit><IE>123456789</IE></emit>"
				+ "<dest><CNPJ>11222333000181</CNPJ><xNome>EMPRESA PADRAO LTDA</xNome></dest>"
				+ "<det nItem=\"1\"><prod><cProd>PXML-1</cProd><cEAN>SEM GTIN</cEAN><xProd>PARAFUSO XML</xProd><NCM>73181500</NCM><CFOP>5102</CFOP><uCom>UN</uCom><qCom>2.0000</qCom><vUnCom>10.00</vUnCom><vProd>20.00</vProd>"
				+ "<cEANTrib>SEM GTIN</cEANTrib><uTrib>UN</uTrib><qTrib>2.0000</qTrib><vUnTrib>10.00</vUnTrib></prod>"
				+ "<imposto><ICMS><ICMS00><orig>0</orig><CST>00</CST><vBC>20.00</vBC><pICMS>18.00</pICMS><vICMS>3.60</vICMS></ICMS00></ICMS></imposto></det>"
				+ "<total><ICMSTot><vBC>20.00</vBC><vICMS>3.60</vICMS><vFCP>0.00</vFCP><vBCST>0.00</vBCST><vST>0.00</vST><vFCPST>0.00</vFCPST><vProd>20.00</vProd><vFrete>0.00</vFrete><vSeg>0.00</vSeg>"
				+ "<vDesc>0.00</vDesc><vIPI>0.00</vIPI><vOutro>0.00</vOutro><vNF>20.00</vNF></ICMSTot></total></infNFe></NFe>"
				+ "<protNFe versao=\"4.00\"><infProt><chNFe>" + CHAVE + "</chNFe><nProt>135250000000001</nProt><cStat>100</cStat></infProt></protNFe></nfeProc>";
	}
}
