package erp.fiscal;

import static erp.BancoTeste.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import erp.funcoes.Funcoes;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.EmissorNFeNFCe400Test;
import erp.telas.Aplicativo;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reissue of the exits' XMLs and DANFEs: an NF-e authorised by the SEFAZ stand-in, its nfeProc lost and rebuilt. */
class ReemissaoTest {

	static final int VENDA = 990401;

	static Connection con;

	static String sProc;

	static File proc;

	/** A sale of today to customer 990401 (simples nacional, no taxes), not yet transmitted. */
	static void criaVenda( int iVenda, String sCodDocFisc ) throws Exception {
		exec( con, "UPDATE OR INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, CODNCM, ORIGFISC, CODTRATTRIB, CSOSN, CSTPISSAI, CSTCOFINSSAI, ATIVOFISC)"
				+ " VALUES (1, 1, '84713012', 'MICROCOMPUTADORES', '84713012', '0', '41', '102', '49', '49', 'S') MATCHING (CODEMP, CODFILIAL, CODFISC)" );
		exec( con, "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODUNID, CODFISC, CODEMPFC, CODFILIALFC, ATIVOPROD, TIPOPROD, PRECOBASEPROD)"
				+ " VALUES (1, 1, 990401, 'PRODUTO REEMISSAO', 'UN', '84713012', 1, 1, 'S', 'P', 100) MATCHING (CODEMP, CODFILIAL, CODPROD)" );
		exec( con, "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CNPJCLI, INSCCLI, ENDCLI, NUMCLI, BAIRCLI, CIDCLI, SIGLAUF, UFCLI,"
				+ " CEPCLI, CODMUNIC, CODPAIS, ATIVOCLI) VALUES (1, 1, 990401, 'CLIENTE REEMISSAO LTDA', 'CLIENTE REEMISSAO', 'J', '11444777000161', '110042490114', 'RUA DAS FLORES',"
				+ " '10', 'CENTRO', 'SAO PAULO', 'SP', 'SP', '01002000', '50308', 1, 'S') MATCHING (CODEMP, CODFILIAL, CODCLI)" );
		exec( con, "UPDATE OR INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV, CODDOCFISC, SERIE, ESTIPOMOV) VALUES (1, 1, 990401, 'VENDA REEMISSAO',"
				+ " 'VD', ?, '4', 'S') MATCHING (CODEMP, CODFILIAL, CODTIPOMOV)", sCodDocFisc );
		// Items are deleted before their sale, so no item is left without its parent.
		exec( con, "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iVenda );
		exec( con, "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iVenda );
		// One instant for all four date and time columns, so emission and exit match.
		long lAgora = System.currentTimeMillis();
		exec( con, "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, DOCVENDA, SERIE, CODDOCFISC, CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG,"
				+ " CODEMPTM, CODFILIALTM, CODTIPOMOV, DTEMITVENDA, HREMITVENDA, DTSAIDAVENDA, HRSAIDAVENDA, VLRPRODVENDA, VLRDESCVENDA, VLRDESCITVENDA, VLRLIQVENDA, VLRFRETEVENDA,"
				+ " STATUSVENDA) VALUES (1, 1, 'V', ?, ?, '4', ?, 1, 1, 990401, 1, 1, 1, 1, 1, 990401, ?, ?, ?, ?, 200, 0, 0, 200, 0, 'V1')", iVenda, iVenda, sCodDocFisc,
				new Date( lAgora ), new Time( lAgora ), new Date( lAgora ), new Time( lAgora ) );
		exec( con, "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPD, CODFILIALPD, CODPROD, CODNAT, QTDITVENDA, PRECOITVENDA, VLRPRODITVENDA,"
				+ " VLRDESCITVENDA, VLRLIQITVENDA, CSOSNITVENDA) VALUES (1, 1, 'V', ?, 1, 1, 1, 990401, '5102', 2, 100, 200, 0, 200, '102')", iVenda );
		String sZero = "VLRBASEICMS,VLRICMS,VLRBASEICMSST,VLRICMSST,VLRIPI,VLRPIS,VLRCOFINS,VLRADIC,VLRAPROXIMP,VLRBASEIBS,VLRIBS,VLRCBS,VLRBASEIS,VLRIS";
		// Each name gets the suffix, e.g. "VLRBASEICMS,VLRICMS" becomes "VLRBASEICMSVENDA=0,
		// VLRICMSVENDA=0"; the last name gets it from the trailing "VENDA=0".
		exec( con, "UPDATE VDVENDA SET " + sZero.replace( ",", "VENDA=0, " ) + "VENDA=0 WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iVenda );
		// The item table has further tax columns, zeroed with the suffix ITVENDA.
		sZero += ",PERCICMS,PERCREDICMS,MARGEMVLAGR,PERCIPI,VLRBASEIPI,ALIQPIS,VLRBASEPIS,ALIQCOFINS,VLRBASECOFINS,VLRFRETE,PERCIBS,PERCCBS,VLRBASECBS,PERCIS";
		exec( con, "UPDATE VDITVENDA SET " + sZero.replace( ",", "ITVENDA=0, " ) + "ITVENDA=0 WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iVenda );
	}

	/** The sale emitted as the sales screens do, and authorised by the SEFAZ stand-in. */
	static void emiteVenda( int iVenda, String sCodDocFisc ) throws Exception {
		criaVenda( iVenda, sCodDocFisc );
		EmissorNFeNFCe400 emissor = new EmissorNFeNFCe400( null, sCodDocFisc, "V", "VD" );
		emissor.setParametrosOrc();
		emissor.setImprimeDANFeAposAutoriz( false );
		// False here means the sale could not be loaded for emission.
		assertTrue( emissor.setRsdaVenda( iVenda ) );
		emissor.setNivelMensagens( 0 );
		assertTrue( emissor.processaNFeNFCe( false ), () -> "NF-e não autorizada: " + mensagens );
	}

	/** The SEFAZ stand-in, test certificate and XML folders of the NF-e tests, with the envelope schema of the lot (the official schemas are not shipped). */
	static Connection preparaNFe() throws Exception {
		con = EmissorNFeNFCe400Test.sefaz();
		for ( String s : new String[] { "nfe", "nfce" } ) {
			// The envelope schema accepts any content (processContents skip), so only the enviNFe
			// element and its versao attribute are checked.
			File xsd = new File( Aplicativo.pastaSistema, s + "/xsd/V400/enviNFe_v4.00.xsd" );
			xsd.getParentFile().mkdirs();
			Files.write( xsd.toPath(), ( "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"http://www.portalfiscal.inf.br/nfe\" elementFormDefault=\"qualified\">"
					+ "<xs:element name=\"enviNFe\"><xs:complexType><xs:sequence><xs:any processContents=\"skip\" maxOccurs=\"unbounded\"/></xs:sequence>"
					+ "<xs:attribute name=\"versao\" type=\"xs:string\" use=\"required\"/></xs:complexType></xs:element></xs:schema>" ).getBytes( UTF_8 ) );
		}
		return con;
	}

	@BeforeAll
	static void emite() throws Exception {
		preparaNFe();
		emiteVenda( VENDA, "55" );
		// The nfeProc of the last emission, kept as the reference the rebuilt files are compared
		// with.
		proc = new File( EmissorNFeNFCe400.getArquivoXmlNFeProc() );
		sProc = new String( Files.readAllBytes( proc.toPath() ), UTF_8 );
	}

	private static String elem( String sXml, String sTag ) {
		// "[ >]" keeps a longer tag name with the same prefix from matching. The greedy .* with
		// DOTALL spans from the first opening tag to the last closing one.
		Matcher m = Pattern.compile( "<" + sTag + "[ >].*</" + sTag + ">", Pattern.DOTALL ).matcher( sXml );
		return m.find() ? m.group() : "";
	}

	/** Runs the reissue screen over today's documents of the customer. */
	private static void reemite( java.util.concurrent.Callable<erp.telas.ERelatorio> cria, String sPessoa ) throws Exception {
		erp.telas.ERelatorio tela = abre( cria );
		poe( tela, "txtDataini", new java.util.Date(), "txtDatafim", new java.util.Date(), sPessoa, 990401 );
		clica( tela, "btImp" );
		fecha( tela );
	}

	@Test
	void xmlReemitidoIgualAoGuardado() throws Exception {
		// The assertion proves the file existed, so only the reissue can have recreated it.
		assertTrue( proc.delete() );
		reemite( EReemissaoXMLsSai::new, "txtCodCli" );
		confereProc();
		assertEquals( "S", valor( con, "SELECT EAD FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", VENDA ) );
	}

	/** The rebuilt nfeProc holds the signed NF-e and the authorisation (key, protocol, digest, status) of the stored one. */
	private static void confereProc() throws Exception {
		assertTrue( proc.isFile(), "nfeProc não refeito em " + proc + "; " + mensagens );
		String sNovo = new String( Files.readAllBytes( proc.toPath() ), UTF_8 );
		// The signed NFe element must come back character for character, or the signature would no
		// longer match.
		assertEquals( elem( sProc, "NFe" ), elem( sNovo, "NFe" ) );
		for ( String s : new String[] { "chNFe", "nProt", "digVal", "cStat" } ) {
			assertEquals( elem( elem( sProc, "protNFe" ), s ), elem( elem( sNovo, "protNFe" ), s ) );
		}
	}

	/** An entry of own emission (INDEMITCOMPRA 0) carrying the same document: its nfeProc is rebuilt from the signed XML kept. */
	@Test
	void xmlDeEntradaReemitido() throws Exception {
		exec( con, "UPDATE OR INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR) VALUES (1, 1, 990401, 'FORNECEDOR REEMISSAO', 'FORNECEDOR') MATCHING (CODEMP, CODFILIAL, CODFOR)" );
		exec( con, "DELETE FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=990401" );
		// The purchase copies number, key, protocol and receipt from the authorised sale.
		// INDEMITCOMPRA 0 marks it as own emission.
		exec( con, "INSERT INTO CPCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, DOCCOMPRA, SERIE, CODDOCFISC, CODEMPTM, CODFILIALTM, CODTIPOMOV, CODEMPFR, CODFILIALFR, CODFOR,"
				+ " CODEMPPG, CODFILIALPG, CODPLANOPAG, DTEMITCOMPRA, HREMITCOMPRA, DTENTCOMPRA, STATUSNFE, INDEMITCOMPRA, CHAVENFECTE, NPROTNFE, RECIBOENVNFE)"
				+ " SELECT 1, 1, 990401, DOCVENDA, SERIE, CODDOCFISC, 1, 1, 990401, 1, 1, 990401, 1, 1, 1, DTEMITVENDA, HREMITVENDA, DTEMITVENDA, 'N', 0, CHAVENFECTE, NPROTNFE,"
				+ " RECIBOENVNFE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", VENDA );
		// Not asserted: an earlier test may already have deleted the file.
		proc.delete();
		reemite( EReemissaoXMLsEnt::new, "txtCodFor" );
		confereProc();
	}

	@Test
	void danfeReemitidoNaPastaEscolhida() throws Exception {
		// Points the output folder at target/danfes; reset in finally so later tests do not write
		// there.
		arquivo = new File( "target/danfes" ).getAbsoluteFile();
		arquivo.mkdirs();
		// Emptied first, so exactly one PDF is counted below.
		for ( File f : arquivo.listFiles() ) {
			f.delete();
		}
		try {
			reemite( EReemissaoDANFesSai::new, "txtCodCli" );
		}
		finally {
			arquivo = null;
		}
		// The file name holds the sale number padded to nine digits: 990401 becomes 000990401.
		File[] pdfs = new File( "target/danfes" ).listFiles( ( d, s ) -> s.contains( Funcoes.strZero( "" + VENDA, 9 ) ) && s.endsWith( ".pdf" ) );
		assertEquals( 1, pdfs.length, mensagens.toString() );
		// ISO-8859-1 maps every byte to one character, so the binary file reads without errors
		// before the %PDF header is checked.
		assertTrue( new String( Files.readAllBytes( pdfs[ 0 ].toPath() ), "ISO-8859-1" ).startsWith( "%PDF" ) );
	}
}
