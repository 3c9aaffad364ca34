/*
 * Checks the month's delivery to the accounting office against the test database. @BeforeAll opens
 * the connection, loads the sales and purchases shared with RelatoriosContabeisTest, and points
 * the accounting-folder preference at target/contab. Each test writes small XML files through xml,
 * runs a screen or a FuncoesEntregaDocsCont function, and then reads the zips back with conteudo
 * or lists the output folders. compactaXMLsDoPDV leaves caixa 9 active, so @AfterAll switches it
 * off again.
 */
package erp.fiscal;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import erp.telas.Aplicativo;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The delivery to the accounting office: zips of the month's XMLs and the spreadsheets and PDFs of the period. */
class EntregaContabilTest {

	static Connection con;

	/**
	 * Root under which the delivery writes its output. Its absolute path goes into PASTAARQCONTAB,
	 * and every expected zip and report is looked up beneath it.
	 */
	static File contab = new File( "target/contab" ).getAbsoluteFile();

	@BeforeAll
	static void dados() throws Exception {
		con = inicia();
		// Sales 990101 (March) and 990102 (April) come from here, along with their NF-e keys. The
		// spreadsheet check below relies on them.
		RelatoriosContabeisTest.documentos( con );
		exec( con, "UPDATE SGPREFERE12 SET PASTAARQCONTAB=? WHERE CODEMP=1 AND CODFILIAL=1", contab.getPath() );
	}

	@AfterAll
	static void fim() throws Exception {
		// Undoes the ATIVOCAIXA='S' written by compactaXMLsDoPDV. The caixa row itself is kept.
		exec( con, "UPDATE PVCAIXA SET ATIVOCAIXA='N' WHERE CODEMP=1 AND CODFILIAL=1 AND CODCAIXA=9" );
	}

	/**
	 * Creates the missing folders first and uses the file name as the XML content. Each zip
	 * entry's content therefore names the file it came from, e.g. A-nfce.xml holds
	 * <nfeProc><chave>A-nfce.xml</chave></nfeProc>.
	 */
	private static File xml( String sPasta, String sNome ) throws Exception {
		File f = new File( sPasta, sNome );
		f.getParentFile().mkdirs();
		Files.write( f.toPath(), ( "<nfeProc><chave>" + sNome + "</chave></nfeProc>" ).getBytes() );
		return f;
	}

	/** Names and contents of a zip: "name=content" per entry. */
	private static List<String> conteudo( File zip ) throws Exception {
		List<String> l = new ArrayList<String>();
		try ( ZipFile z = new ZipFile( zip ) ) {
			// Only the last path component of each entry is kept, so folders inside the zip do not
			// affect the comparison. The list follows the zip's entry order and is empty for a zip
			// with no entries.
			for ( ZipEntry e : java.util.Collections.list( z.entries() ) ) {
				l.add( new File( e.getName() ).getName() + "=" + new String( z.getInputStream( e ).readAllBytes() ) );
			}
		}
		return l;
	}

	@Test
	void compactaXMLsDoPDV() throws Exception {
		String sPdv = new File( "target/pdv91/nfce" ).getAbsolutePath();
		// UPDATE OR INSERT ... MATCHING keeps the test re-runnable. Caixa 9 is registered with its
		// authorized-XML folder and marked active.
		exec( con, "UPDATE OR INSERT INTO PVCAIXA (CODEMP, CODFILIAL, CODCAIXA, DESCCAIXA, ENDPASTAXMLAUT, ATIVOCAIXA, ECFCAIXA) VALUES (1, 1, 9, 'PDV TESTE', ?, 'S', 'S') MATCHING (CODEMP, CODFILIAL, CODCAIXA)", sPdv );
		// One XML in March, one in April that must be left out, and one March NF-e in the sibling
		// folder.
		xml( sPdv + "/032020", "A-nfce.xml" );
		xml( sPdv + "/042020", "B-nfce.xml" );
		xml( sPdv.replace( "nfce", "nfe" ) + "/032020", "C-nfe.xml" );
		ECompactaXMLsPDVs tela = edt( ECompactaXMLsPDVs::new );
		poe( tela, "txtMesAnoRef", "032020", "txtCodCaixa", "9" );
		clica( tela, "btProcessar" );
		// Both zips land in contab/032020/NFCE9: one for the NFC-e folder and one for the NF-e
		// folder. Each holds only its March file.
		assertEquals( List.of( "A-nfce.xml=<nfeProc><chave>A-nfce.xml</chave></nfeProc>" ), conteudo( new File( contab, "032020/NFCE9/032020-nfce.zip" ) ) );
		assertEquals( List.of( "C-nfe.xml=<nfeProc><chave>C-nfe.xml</chave></nfeProc>" ), conteudo( new File( contab, "032020/NFCE9/032020-nfe.zip" ) ) );
	}

	@Test
	void entregaOsXMLsEAsPlanilhasDoMes() throws Exception {
		// Same key formula as CHAVENFECTE in RelatoriosContabeisTest.documentos, here for sale
		// 990101.
		String sChave = "3520031122233300018155991000" + 990101 + "1000000001";
		xml( Aplicativo.pastaXmlProc + "/032020", sChave + "-nfe.xml" );
		// April file with sale 990102's key. It must stay out of the March zip.
		xml( Aplicativo.pastaXmlProc + "/042020", "35200411222333000181559910009901021000000001-nfe.xml" );
		File mes = new File( contab, "032020" );
		// The marker is removed first, so espera waits for this run's marker and not one left by
		// an earlier run.
		new File( mes, "entregaDocsCont.txt" ).delete();
		EEntregaDocsCont tela = edt( EEntregaDocsCont::new );
		poe( tela, "txtMesAnoRef", "032020", "txtDataIni", "01/03/2020", "txtDataFin", "31/03/2020", "cbOrigemXML", "L" );
		clica( tela, "btProcessar" );
		// btProcessar finishes without waiting for the delivery. espera polls until the marker
		// file exists, failing with the given message.
		espera( new File( mes, "entregaDocsCont.txt" )::exists, "entrega não concluída" );
		assertEquals( List.of( sChave + "-nfe.xml=<nfeProc><chave>" + sChave + "-nfe.xml</chave></nfeProc>" ), conteudo( new File( mes, "XMLs/NFE/XML-NFE032020.zip" ) ) );
		String sRaz = razao();
		// An xlsx is a zip. Joining the contents of all its entries lets the check search the cell
		// XML for the sale numbers.
		String sVendas = String.join( "", conteudo( new File( mes, "RELATORIO (" + sRaz + ") - Vendas_032020.xlsx" ) ) );
		assertTrue( sVendas.contains( "<v>990101</v>" ) && !sVendas.contains( "<v>990102</v>" ), sVendas );
		assertTrue( new File( mes, "RELATORIO (" + sRaz + ") - Vendas_032020.pdf" ).length() > 0 );
		assertTrue( new File( mes, "RELATORIO (" + sRaz + ") - Entradas_032020.pdf" ).length() > 0 );
		assertTrue( new File( mes, "RELATORIO (" + sRaz + ") - Vendas por CFOP_032020.pdf" ).length() > 0 );
	}

	/** Cancellation events of the period's sale (03/2020) and the inutilizations of 03/2020 go to the package; those of other months stay out. */
	@Test
	void eventosEInutilizacoesSoDoPeriodo() throws Exception {
		// Cancellation event named with sale 990103's key, which documents inserts as cancelled on
		// 12/03/2020. The other event uses April sale 990102.
		String sCanc = "EnvEventoNFe110111" + "3520031122233300018155991000" + 990103 + "1000000001.xml";
		String sOutroMes = "EnvEventoNFe110111" + "3520031122233300018155991000" + 990102 + "1000000001.xml";
		xml( Aplicativo.pastaXmlEvento + "/032020", sCanc );
		xml( Aplicativo.pastaXmlEvento + "/042020", sOutroMes );
		xml( Aplicativo.pastaXmlInut + "/032020", "xml_InutNFeSerie991DocIni00000010DocFin00000011.xml" );
		xml( Aplicativo.pastaXmlInut + "/012020", "xml_InutNFeSerie991DocIni00000001DocFin00000002.xml" );
		// A fresh temporary folder, so only what copiarEventosFiscais writes is listed.
		File dest = Files.createTempDirectory( "canc" ).toFile();
		erp.funcoes.FuncoesEntregaDocsCont.copiarEventosFiscais( con, dest.getPath(), "01/03/2020", "31/03/2020" );
		assertEquals( List.of( sCanc ), List.of( new File( dest, "Canceladas/Eventos" ).list() ) );
		List<String> inut = List.of( new File( dest, "Inutilizacao" ).list() );
		assertTrue( inut.contains( "xml_InutNFeSerie991DocIni00000010DocFin00000011.xml" ) && !inut.contains( "xml_InutNFeSerie991DocIni00000001DocFin00000002.xml" ), inut.toString() );
	}

	/** Three purchase XMLs of 03/2020, one of which cannot be copied (its place in the package is taken by a folder): the other two are copied, and the log names the failure and counts two. */
	@Test
	void xmlDeCompraQueNaoCopia() throws Exception {
		File compras = Files.createTempDirectory( "compras" ).toFile();
		for ( String s : List.of( "a.xml", "b.xml", "c.xml" ) ) xml( compras + "/032020", s );
		File saida = Files.createTempDirectory( "saida" ).toFile();
		// A non-empty folder takes the place b.xml would be copied to, so copying that one file
		// fails while a.xml and c.xml go through.
		new File( saida, "NFE COMPRA/XML/b.xml/x" ).mkdirs();
		String sLog = erp.funcoes.FuncoesEntregaDocsCont.processarXmlCompras( compras.getPath(), "032020", saida.getPath(), true );
		assertTrue( new File( saida, "NFE COMPRA/XML/a.xml" ).isFile() && new File( saida, "NFE COMPRA/XML/c.xml" ).isFile() );
		assertTrue( sLog.contains( "b.xml" ) && sLog.contains( "Copiado XMLs de Compras: 2" ), sLog );
	}

	/** The same with the month's NF-e XMLs copied into the package: the others are copied and the failure comes back for the log. */
	@Test
	void xmlLocalQueNaoCopia() throws Exception {
		File xmls = Files.createTempDirectory( "nfe" ).toFile();
		for ( String s : List.of( "a.xml", "b.xml", "c.xml" ) ) xml( xmls.getPath(), s );
		File saida = Files.createTempDirectory( "saida" ).toFile();
		// Same blocking folder, here directly in the destination that copiarArquivosLocais writes
		// to.
		new File( saida, "b.xml/x" ).mkdirs();
		String sLog = erp.funcoes.FuncoesEntregaDocsCont.copiarArquivosLocais( xmls.getPath(), saida.getPath() );
		assertTrue( new File( saida, "a.xml" ).isFile() && new File( saida, "c.xml" ).isFile() );
		assertTrue( sLog.contains( "b.xml" ), sLog );
	}

	private static String razao() {
		// Characters that cannot appear in Windows file names (\ / : * ? " < > |) become "-". For
		// example, a company name "A/B LTDA" gives "RELATORIO (A-B LTDA) - ...".
		return erp.funcoes.Funcoes.getRazFilial( con ).trim().replaceAll( "[\\\\/:*?\"<>|]", "-" );
	}
}
