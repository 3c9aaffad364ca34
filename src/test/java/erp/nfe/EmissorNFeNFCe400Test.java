/*
 * Drives NF-e and NFC-e emission end to end against a local SEFAZ HTTP server. sefaz(), also used
 * by the MDF-e tests, does its setup only while pasta is null: it picks a free port, starts the
 * server, points Aplicativo's XML folders and certificate at a temporary folder, creates a PKCS12
 * certificate with keytool and writes a small lot schema. Later calls reuse all of it. dados()
 * writes a fiscal class, a product, two clients and three sales with every tax zeroed. The ordered
 * tests emit them through emite() or through the sale, quote and monitor screens, and check the
 * status, key, protocol and nfeProc XML. Order matters: test 2 resends the sale test 1 authorised,
 * and test 4 hides the schema file and puts it back in finally.
 */
package erp.nfe;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.base.DLFechaVenda;
import erp.base.EVendaNFeNFCe;
import br.com.torsalio.modulos.pad.EOrcamento;
import br.com.torsalio.modulos.pad.EOrcamentoTest;
import erp.base.ECliente;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.objetosV400.ConsultarSitNFe;
import erp.telas.Aplicativo;

import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.util.List;

import org.elsatia.componentes.ListaCampos;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** NF-e of a sale as the sale screens emit it (EmissorNFeNFCe400), authorised or refused by the SEFAZ stand-in. */
@TestMethodOrder(OrderAnnotation.class)
public class EmissorNFeNFCe400Test {

	/**
	 * VENDA, CLI and PROD share 990901 but live in different tables; VENDA_SEM_XSD is emitted with
	 * the schema hidden and VENDA_RJ goes to the RJ consumer.
	 */
	private static final int VENDA = 990901, VENDA_SEM_XSD = 990902, VENDA_RJ = 990903, CLI = 990901, CLI_RJ = 990903, PROD = 990901, PLANO = 1, TIPOMOV = 1;

	/** Taxes and totals of the closed sale (simples nacional, CSOSN 102: none). */
	private static final String ZERADOS = "VLRBASEICMS,VLRICMS,VLRBASEICMSST,VLRICMSST,VLRIPI,VLRPIS,VLRCOFINS,VLRADIC,VLRAPROXIMP,VLRBASEIBS,VLRIBS,VLRCBS,VLRBASEIS,VLRIS";

	private static final String ZERADOS_IT = ZERADOS + ",PERCICMS,PERCREDICMS,MARGEMVLAGR,PERCIPI,VLRBASEIPI,ALIQPIS,VLRBASEPIS,ALIQCOFINS,VLRBASECOFINS,VLRFRETE,PERCIBS,"
			+ "PERCCBS,VLRBASECBS,PERCIS";

	private static Connection con;

	/**
	 * Path of the NF-e schema that test 4 renames away and back.
	 */
	private static File xsd;

	/** Folder of the XMLs, DANFEs and certificate of the fiscal documents' tests. */
	public static File pasta;

	/**
	 * The SEFAZ stand-in on a free port (setting urlSefaz), a test certificate made with keytool, the XML folders in a temporary
	 * folder (with the test's NF-e schema), set after erp.ini is read; the watcher records the emitter's non-modal messages too.
	 */
	public static Connection sefaz() throws Exception {
		// Opened on every call, while the server, folders and certificate below are set up only on
		// the first call.
		Connection con = inicia();
		// erp.ini is read first so the assignments below override what it sets.
		Aplicativo.carregaIni("erp.ini");
		if (pasta == null) {
			int porta;
			// Port 0 lets the system pick a free port; the socket is closed before the server
			// binds it, so the port is only very likely still free.
			try (ServerSocket s = new ServerSocket(0)) {
				porta = s.getLocalPort();
			}
			sefaz.SefazStandIn.main(new String[] { "" + porta });
			System.clearProperty("erp.urlSefaz");
			Aplicativo.urlSefaz = "http://localhost:" + porta;
			pasta = Files.createTempDirectory("fiscal").toFile();
			// Pairs of an Aplicativo field name and a subfolder of pasta; the loop below steps by
			// 2.
			String[] pastas = { "pastaXmlEnv", "nfe/xml-env", "pastaXmlProc", "nfe/xml-proc", "pastaXmlCons", "nfe/xml-cons", "pastaXmlEvento", "nfe/xml-evento",
					"pastaXmlInut", "nfe/xml-inut", "pastaXmlRepos", "nfe/xml-repos", "pastaXmlProcNuvem", "nfe/xml-proc-nuvem", "pastaXmlEnvNFCe", "nfce/xml-env",
					"pastaXmlProcNFCe", "nfce/xml-proc", "pastaXmlConsNFCe", "nfce/xml-cons", "pastaXmlEventoNFCe", "nfce/xml-evento", "pastaXmlReposNFCe",
					"nfce/xml-repos", "pastaXmlProcNuvemNFCe", "nfce/xml-proc-nuvem", "pastaDANFCe", "nfce/danfce", "pastaXmlEnvMDFe", "mdfe/xml-env", "pastaXmlProcMDFe",
					"mdfe/xml-proc", "pastaXmlConsMDFe", "mdfe/xml-cons", "pastaXmlEventoMDFe", "mdfe/xml-evento", "pastaXmlReposMDFe", "mdfe/xml-repos", "pastaDAMDFe",
					"mdfe/damdfe" };
			for (int i = 0; i < pastas.length; i += 2) {
				// getField finds only public fields, and set(null, …) only works on static ones; a
				// misspelt name throws NoSuchFieldException.
				Aplicativo.class.getField(pastas[i]).set(null, pasta.getPath() + "/" + pastas[i + 1]);
			}
			File cert = new File(pasta, "teste.pfx");
			// keytool from the running JDK makes a 2048-bit RSA key valid 30 days; store and key
			// password match the senha fields set below, and a non-zero exit fails the setup.
			Process pr = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "teste", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "30", "-dname", "CN=EMPRESA PADRAO LTDA:11222333000181", "-storetype", "PKCS12", "-keystore", cert.getPath(), "-storepass", "teste123",
					"-keypass", "teste123").inheritIO().start();
			assertEquals(0, pr.waitFor());
			// NF-e, NFC-e and MDF-e all use the same A1 file and password.
			Aplicativo.CertDigEmUso = Aplicativo.CertDigEmUsoNFCe = Aplicativo.CertDigEmUsoMDFe = "A1";
			Aplicativo.caminhoDoCertificado = Aplicativo.caminhoDoCertificadoNFCe = Aplicativo.caminhoDoCertificadoMDFe = cert.getPath();
			Aplicativo.senhaDoCertificado = Aplicativo.senhaDoCertificadoNFCe = Aplicativo.senhaDoCertificadoMDFe = "teste123";
			Aplicativo.AmbienteNFe = Aplicativo.AmbienteNFCe = Aplicativo.AmbienteMDFe = "2";
			// Schema of the test: the official NF-e 4.00 schemas are not shipped; this one checks the envelope of the lot.
			File xsd = new File(pasta, "nfe/xsd/V400/enviNFe_v4.00.xsd");
			xsd.getParentFile().mkdirs();
			// Accepts enviNFe with idLote, indSinc and 1 to 50 NFe, each holding 2 or 3 unchecked
			// elements of any namespace; versao is required.
			Files.write(xsd.toPath(), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"http://www.portalfiscal.inf.br/nfe\" "
					+ "xmlns=\"http://www.portalfiscal.inf.br/nfe\" elementFormDefault=\"qualified\"><xs:element name=\"enviNFe\"><xs:complexType><xs:sequence>"
					+ "<xs:element name=\"idLote\" type=\"xs:string\"/><xs:element name=\"indSinc\" type=\"xs:string\"/><xs:element name=\"NFe\" maxOccurs=\"50\">"
					+ "<xs:complexType><xs:sequence><xs:any processContents=\"skip\" minOccurs=\"2\" maxOccurs=\"3\" namespace=\"##any\"/></xs:sequence></xs:complexType>"
					+ "</xs:element></xs:sequence><xs:attribute name=\"versao\" type=\"xs:string\" use=\"required\"/></xs:complexType></xs:element></xs:schema>")
					.getBytes(StandardCharsets.UTF_8));
			// the NFC-e's schema is read from the nfce folder
			new File(pasta, "nfce/xsd/V400").mkdirs();
			// Runs only on the first call, so the target does not exist yet and Files.copy does
			// not fail.
			Files.copy(xsd.toPath(), new File(pasta, "nfce/xsd/V400/enviNFe_v4.00.xsd").toPath());
		}
		// Set on every call, after erp.ini may have changed it.
		Aplicativo.pastaSistema = pasta.getPath();
		naoModais = true;
		return con;
	}

	/** A client entered on ECliente as the user does (new, or iCod opened and edited; fields filled, saved); returns its code. */
	public static int clienteNaTela(Integer iCod, Object... campoValor) throws Exception {
		ECliente c = abre(ECliente::new);
		// With null a new client gets defaults for person type, active flag and name; otherwise
		// iCod is opened and put in edit mode.
		if (iCod == null) {
			clica(c, "nav.btNovo");
			poe(c, "cbPessoaCli", "J", "cbAtivoCli", "S", "txtNomeCli", "CLIENTE DA TELA");
		} else {
			edt(() -> c.exec(iCod));
			clica(c, "nav.btEditar");
		}
		// Applied after the defaults, so the caller's pairs override them.
		poe(c, campoValor);
		clica(c, "nav.btSalvar");
		// The field list returns to LCS_SELECT only if the save went through.
		assertEquals(ListaCampos.LCS_SELECT, ((ListaCampos) campo(c, "lcCampos")).getStatus(), "cliente gravado; mensagens: " + mensagens);
		fecha(c);
		// The code field still holds the saved value after the screen is closed.
		return txt(c, "txtCodCli").getVlrInteger();
	}

	@BeforeAll
	static void dados() throws Exception {
		con = sefaz();
		xsd = new File(pasta, "nfe/xsd/V400/enviNFe_v4.00.xsd");
		// UPDATE OR INSERT keeps the fixtures idempotent across runs.
		exec(con, "UPDATE OR INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, CODNCM, ORIGFISC, CODTRATTRIB, CSOSN, CSTPISSAI, CSTCOFINSSAI, "
				+ "ATIVOFISC, INCIDEFCP) VALUES (1, 1, '84713012', 'MICROCOMPUTADORES', '84713012', '0', '41', '102', '49', '49', 'S', 'S') MATCHING (CODEMP, CODFILIAL, CODFISC)");
		exec(con, "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODUNID, CODFISC, CODEMPFC, CODFILIALFC, ATIVOPROD, TIPOPROD, "
				+ "PRECOBASEPROD) VALUES (1, 1, ?, 'NOTEBOOK DE TESTE', 'UN', '84713012', 1, 1, 'S', 'P', 100) MATCHING (CODEMP, CODFILIAL, CODPROD)", PROD);
		exec(con, "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CNPJCLI, INSCCLI, ENDCLI, NUMCLI, BAIRCLI, "
				+ "CIDCLI, SIGLAUF, UFCLI, CEPCLI, CODMUNIC, CODPAIS, ATIVOCLI) VALUES (1, 1, ?, 'CLIENTE DA NFE LTDA', 'CLIENTE NFE', 'J', '11444777000161', "
				+ "'110042490114', 'RUA DAS FLORES', '10', 'CENTRO', 'SAO PAULO', 'SP', 'SP', '01002000', '50308', 1, 'S') MATCHING (CODEMP, CODFILIAL, CODCLI)", CLI);
		exec(con, "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CPFCLI, ENDCLI, NUMCLI, BAIRCLI, CIDCLI, "
				+ "SIGLAUF, UFCLI, CEPCLI, CODMUNIC, CODPAIS, CONSUMFINAL, ATIVOCLI) VALUES (1, 1, ?, 'CONSUMIDOR DO RIO', 'CONSUMIDOR RJ', 'F', '52998224725', "
				+ "'RUA DO OUVIDOR', '50', 'CENTRO', 'RIO DE JANEIRO', 'RJ', 'RJ', '20040030', '04557', 1, 'S', 'S') MATCHING (CODEMP, CODFILIAL, CODCLI)", CLI_RJ);
		// Each pair is a sale code and its client.
		for (int[] v : new int[][] { { VENDA, CLI }, { VENDA_SEM_XSD, CLI }, { VENDA_RJ, CLI_RJ } }) {
			int iVenda = v[0];
			// Items are deleted before the header they belong to.
			exec(con, "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iVenda);
			exec(con, "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iVenda);
			exec(con, "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, DOCVENDA, SERIE, CODDOCFISC, CODEMPCL, CODFILIALCL, CODCLI, "
					+ "CODEMPPG, CODFILIALPG, CODPLANOPAG, CODEMPTM, CODFILIALTM, CODTIPOMOV, DTEMITVENDA, HREMITVENDA, DTSAIDAVENDA, HRSAIDAVENDA, "
					+ "VLRPRODVENDA, VLRDESCVENDA, VLRDESCITVENDA, VLRLIQVENDA, VLRFRETEVENDA, STATUSVENDA) VALUES (1, 1, 'V', ?, ?, '1', '55', 1, 1, ?, 1, 1, ?, "
					+ "1, 1, ?, ?, ?, ?, ?, 200, 0, 0, 200, 0, 'V1')", iVenda, iVenda, v[1], PLANO, TIPOMOV, new Date(System.currentTimeMillis()),
					new Time(System.currentTimeMillis()), new Date(System.currentTimeMillis()), new Time(System.currentTimeMillis()));
			exec(con, "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPD, CODFILIALPD, CODPROD, CODNAT, QTDITVENDA, "
					+ "PRECOITVENDA, VLRPRODITVENDA, VLRDESCITVENDA, VLRLIQITVENDA, CSOSNITVENDA) VALUES (1, 1, 'V', ?, 1, 1, 1, ?, '5102', 2, 100, 200, 0, 200, '102')",
					iVenda, PROD);
			// Zeroes every tax column of the item; the CSOSN 102 class leaves these sales without
			// tax.
			exec(con, "UPDATE VDITVENDA SET " + ZERADOS_IT.replace(",", "ITVENDA=0, ") + "ITVENDA=0 WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?",
					iVenda);
			// the header totals from the items, as the sale procedures leave them
			exec(con, "EXECUTE PROCEDURE VDTOTVENDASP(1, 1, 'V', ?)", iVenda);
		}
	}

	/** Emits as EmissorNFeOrcSis does after closing the sale. */
	private static boolean emite(int iVenda) {
		// The global message level is set before the emitter exists; its own level is lowered only
		// after the sale loads.
		Aplicativo.setNivelMensagens(1);
		EmissorNFeNFCe400 emissor = new EmissorNFeNFCe400(null, "55", "V", "VD");
		emissor.setParametrosOrc();
		emissor.setImprimeDANFeAposAutoriz(false);
		// Clears the previous rejection so getOrientacaoRejeicao reflects this emission.
		FuncoesNFe400.limpaRejeicao();
		boolean b = false;
		// If the sale does not load, nothing is processed and false is returned.
		if (emissor.setRsdaVenda(iVenda)) {
			emissor.setNivelMensagens(0);
			b = emissor.processaNFeNFCe(false);
		}
		return b;
	}

	@Test
	@Order(1)
	void nfeDaVendaAutorizadaComNfeProcESituacao() throws Exception {
		edt(() -> Aplicativo.ocorrencias.clear());
		assertTrue(emite(VENDA), () -> "NF-e não processada: " + mensagens + Aplicativo.ocorrencias);
		avisos();
		// An occurrence containing "não foi gerada" would mean a step of the emission failed even
		// though processaNFeNFCe returned true.
		assertFalse(Aplicativo.ocorrencias.toString().contains("não foi gerada"), Aplicativo.ocorrencias.toString());
		String chave = FuncoesVendas.getChaveVenda(con, VENDA);
		assertEquals(44, chave.length());
		assertEquals("N", FuncoesVendas.getStatusNFe(con, VENDA).trim());
		String nProt = FuncoesVendas.getNumProtNFe(con, VENDA).trim();
		// The protocol is kept as 15 characters.
		assertEquals(15, nProt.length());
		File proc = new File(EmissorNFeNFCe400.getArquivoXmlNFeProc());
		assertTrue(proc.getName().equals(chave + "-nfe.xml") && proc.isFile());
		String xml = FuncoesNFe400.arqXmlToString(proc.getPath());
		assertTrue(xml.contains("<nfeProc") && xml.contains("Id=\"NFe" + chave + "\"") && xml.contains("<Signature"));
		assertTrue(xml.contains("<chNFe>" + chave + "</chNFe>") && xml.contains("<nProt>" + nProt + "</nProt>") && xml.contains("<cStat>100</cStat>"));
		// All tax totals are 0.00 and 2 × 100.00 gives vProd and vNF of 200.00.
		assertTrue(xml.contains("<ICMSTot><vBC>0.00</vBC><vICMS>0.00</vICMS>") && xml.contains("<vBCST>0.00</vBCST>") && xml.contains("<vProd>200.00</vProd>")
				&& xml.contains("<vNF>200.00</vNF></ICMSTot>"), xml);
		// The DANFE is saved under nfe/danfe/<month-year of the emission date>/.
		File danfe = new File(pasta, "nfe/danfe/" + Funcoes.dataMMAAAA(FuncoesVendas.getDtEmitVenda(con, VENDA)) + "/" + EmissorNFeNFCe400.getNomeArqDANFe());
		assertTrue(danfe.isFile() && danfe.length() > 0, "DANFE não gravado: " + danfe);
	}

	@Test
	@Order(2)
	void segundoEnvioDoMesmoNumeroRecusadoComOrientacao() throws Exception {
		// Cleared so the warnings checked below come from this emission only.
		mensagens.clear();
		String nProt = FuncoesVendas.getNumProtNFe(con, VENDA).trim();
		// The same sale, already authorised in test 1, is sent again and must fail with code 204.
		assertFalse(emite(VENDA));
		OrientacaoRejeicao rej = FuncoesNFe400.getOrientacaoRejeicao();
		assertNotNull(rej);
		assertEquals("204", rej.getCodigo());
		assertTrue(rej.getMotivoSefaz().contains("Duplicidade"));
		List<String> l = avisos();
		assertTrue(l.stream().anyMatch(m -> m.contains("Código: 204") && m.contains(rej.getOrientacao())), "" + l);
		// The refusal leaves the stored protocol and the nfeProc file of test 1 unchanged.
		assertEquals(nProt, FuncoesVendas.getNumProtNFe(con, VENDA).trim());
		assertTrue(FuncoesNFe400.arqXmlToString(EmissorNFeNFCe400.getArquivoXmlNFeProc()).contains("<nProt>" + nProt + "</nProt>"));
	}

	@Test
	@Order(3)
	void digitoVerificadorDaChave() throws Exception {
		// Lets this test run on its own when test 1 has not emitted the sale.
		if (FuncoesVendas.getChaveVenda(con, VENDA).isEmpty()) {
			emite(VENDA);
		}
		String chave = FuncoesVendas.getChaveVenda(con, VENDA);
		int soma = 0;
		// Weights 2 to 9 cycle from the rightmost of the 43 digits (index 42) leftward.
		for (int i = 42, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
			soma += (chave.charAt(i) - '0') * peso;
		}
		// A remainder of 0 or 1 gives digit 0, otherwise 11 − remainder; a sum of 100 has
		// remainder 1 and gives 0, a sum of 101 gives 11 − 2 = 9.
		int dv = soma % 11 < 2 ? 0 : 11 - soma % 11;
		assertEquals(dv, chave.charAt(43) - '0');
		assertEquals(dv, FuncoesNFe400.modulo11(chave.substring(0, 43)));
		// Indexes 6–19 hold the CNPJ and 20–21 the model "55", the same slice test 6 reads for the
		// model.
		assertTrue(chave.startsWith("35") && chave.substring(6, 22).equals("1122233300018155"));
		String aamm = Funcoes.sqlDateToStrDate(FuncoesVendas.getDtEmitVenda(con, VENDA));
		// Rebuilds the key's yyMM from the emission date string: characters 8–9, then 3–4.
		aamm = aamm.substring(8, 10) + aamm.substring(3, 5);
		assertTrue(Funcoes.validaChaveNFe("11222333000181", "1", VENDA, chave, aamm, false));
		// (dv + 1) % 10 always differs from dv, so the key with that digit must be rejected.
		assertFalse(Funcoes.validaChaveNFe("11222333000181", "1", VENDA, chave.substring(0, 43) + (dv + 1) % 10, aamm, false));
		// Remainders 0 and 1 give digit 0: "1" weighs 2 (remainder 2 -> 9), "6" weighs 2 (12 % 11 = 1 -> 0)
		assertEquals(9, FuncoesNFe400.modulo11("1"));
		assertEquals(0, FuncoesNFe400.modulo11("6"));
	}

	@Test
	@Order(4)
	void semOEsquemaAEmissaoParaAntesDoEnvio() throws Exception {
		File fora = new File(xsd.getPath() + ".fora");
		// The rename is undone in finally, so later tests find the schema even if this one fails.
		assertTrue(xsd.renameTo(fora));
		try {
			assertFalse(emite(VENDA_SEM_XSD));
		} finally {
			fora.renameTo(xsd);
		}
		String chave = FuncoesVendas.getChaveVenda(con, VENDA_SEM_XSD);
		// Status "A" and a signed envelope on disk show emission stopped after signing; the
		// server's status query for the key then answers 217.
		assertEquals("A", FuncoesVendas.getStatusNFe(con, VENDA_SEM_XSD).trim());
		assertTrue(new File(EmissorNFeNFCe400.getArquivoXmlEnvNFeAssin()).isFile());
		String ret = new ConsultarSitNFe().consultaSitNFe(chave, "55", null);
		assertTrue(ret.contains("<cStat>217</cStat>"), ret);
	}

	@Test
	@Order(5)
	void vendaAConsumidorDoRJComAliquotaEFCPDaUF() throws Exception {
		assertTrue(emite(VENDA_RJ), () -> "NF-e não processada: " + mensagens + Aplicativo.ocorrencias);
		String xml = FuncoesNFe400.arqXmlToString(EmissorNFeNFCe400.getArquivoXmlNFeProc());
		// sharing of the ICMS of a final consumer in another state: RJ's internal rate (20 %) and FCP (2 % of 200.00) from SGUF
		for (String s : new String[] { "<idDest>2</idDest>", "<pFCPUFDest>2.00</pFCPUFDest>", "<pICMSUFDest>20.00</pICMSUFDest>", "<pICMSInter>12.00</pICMSInter>",
				"<vFCPUFDest>4.00</vFCPUFDest>", "<vICMSUFDest>16.00</vICMSUFDest>" }) {
			// FCP 2 % of 200.00 = 4.00 and the RJ share (20 % − 12 %) of 200.00 = 16.00.
			assertTrue(xml.contains(s), s + " em " + xml);
		}
	}

	/** Item entered on the sale screen as on the quote's: product (its base price), quantity and % discount. */
	private static void item(EVendaNFeNFCe tela, String sQtd, String sPercDesc) throws Exception {
		ListaCampos lcDet = campo(tela, "lcDet");
		// Starts a new detail row; loading the product fills its base price before quantity and
		// discount are typed.
		lcDet.insert(true);
		txt(tela, "txtCodProd").setVlrInteger(PROD);
		((ListaCampos) campo(tela, "lcProd")).carregaDados();
		txt(tela, "txtQtdItVenda").setVlrString(sQtd);
		txt(tela, "txtPercDescItVenda").setVlrString(sPercDesc);
		assertTrue(lcDet.post(), "item gravado; mensagens: " + mensagens);
	}

	/**
	 * A new sale on Saída > Venda com NF-e/NFC-e, two items, closed and emitted by its Emitir button: NF-e (type 1) to the company or NFC-e
	 * (type 2) to the consumer.
	 */
	@ParameterizedTest
	@ValueSource(ints = { 1, 2 })
	@Order(6)
	void vendaDaTelaComDoisItensAutorizada(int iTipoMov) throws Exception {
		EVendaNFeNFCe tela = abre(EVendaNFeNFCe::new);
		int iVenda = edt(() -> {
			ListaCampos lc = campo(tela, "lcCampos");
			lc.insert(true);
			// Type 1 sells to the company client, type 2 to the RJ consumer.
			txt(tela, "txtCodCli").setVlrInteger(iTipoMov == 1 ? CLI : CLI_RJ);
			txt(tela, "txtCodTipoMov").setVlrInteger(iTipoMov);
			txt(tela, "txtCodPlanoPag").setVlrInteger(PLANO);
			assertTrue(lc.post(), "cabeçalho gravado; mensagens: " + mensagens);
			item(tela, "2", "");
			item(tela, "1", "10");
			return txt(tela, "txtCodVenda").getVlrInteger();
		});
		// 2 × 100.00 + 1 × 100.00 less 10 % = 200.00 + 90.00 = 290.00.
		assertEquals(0, new BigDecimal("290").compareTo(txt(tela, "txtVlrLiqVenda").getVlrBigDecimal()));
		acao(DLFechaVenda.class, d -> {
			for (int i = 0; i < 3; i++) {
				((DLFechaVenda) d).btOK.doClick();
			}
		});
		// This instance is not kept; the call is made for the print setting it leaves for the
		// emitter the Emitir button creates.
		new EmissorNFeNFCe400(null, "55", "V", "VD").setImprimeDANFeAposAutoriz(false);
		clica(tela, "btEmitir");
		fecha(tela);
		assertEquals("N", FuncoesVendas.getStatusNFe(con, iVenda).trim(), () -> "" + mensagens + Aplicativo.ocorrencias);
		String sMod = iTipoMov == 1 ? "55" : "65", chave = FuncoesVendas.getChaveVenda(con, iVenda);
		// Characters 20–21 of the key are the model: 55 for NF-e, 65 for NFC-e.
		assertEquals(sMod, chave.substring(20, 22));
		String xml = FuncoesNFe400.arqXmlToString(EmissorNFeNFCe400.getArquivoXmlNFeProc());
		assertTrue(xml.contains("<mod>" + sMod + "</mod>") && xml.contains("<chNFe>" + chave + "</chNFe>") && xml.contains("<cStat>100</cStat>")
				&& xml.contains("<vNF>290.00</vNF>"), xml);
	}

	@Test
	@Order(7)
	void orcamentoDoClienteDaTelaViraNFeNoMonitor() throws Exception {
		// The municipality typed as 04557 must come out in the XML as cMun 3304557.
		int iCli = clienteNaTela(null, "txtRazCli", "CLIENTE DO RIO LTDA", "txtCnpjCli", "11444777000161", "txtInscCli", "81234567", "txtEndCli", "RUA DO OUVIDOR",
				"txtNumCli", 50, "txtBairCli", "CENTRO", "txtCidCli", "RIO DE JANEIRO", "txtUfCli", "RJ", "txtCepCli", "20040030", "txtCodMunic", "04557", "txtCodPais", 1);
		// a quote of the shipped seller (1), released (status OL) on its screen, made a sale and an NF-e by the monitor
		EOrcamento orc = abre(EOrcamento::new);
		int iOrc = edt(() -> {
			ListaCampos lc = campo(orc, "lcCampos");
			lc.insert(true);
			txt(orc, "txtCodCli").setVlrInteger(iCli);
			txt(orc, "txtCodPlanoPag").setVlrInteger(1);
			txt(orc, "txtCodVend").setVlrInteger(1);
			txt(orc, "txtStatusOrc").setVlrString("OL");
			assertTrue(lc.post(), "orçamento gravado; mensagens: " + mensagens);
			// 2 x 100,00 with 10 % off: the monitor hands the percentage, not the value (20,00), to the sale
			EOrcamentoTest.item(orc, PROD, "2", "10");
			return txt(orc, "txtCodOrc").getVlrInteger();
		});
		fecha(orc);
		new EmissorNFeNFCe400(null, "55", "V", "VD").setImprimeDANFeAposAutoriz(false);
		EmissorNFeOrcSis mon = abre(EmissorNFeOrcSis::new);
		edt(() -> {
			txt(mon, "txtCodTipoMov").setVlrInteger(TIPOMOV);
			((ListaCampos) campo(mon, "lcTipoMov")).carregaDados();
			txt(mon, "txtCodOrc").setVlrInteger(iOrc);
			((ListaCampos) campo(mon, "lcOrc")).carregaDados();
		});
		nao = "Deseja abrir a Venda";
		// The first button makes the sale and shows its code; the second emits its NF-e.
		clica(mon, "btGerarVendaSel");
		int iVenda = txt(mon, "txtCodVenda").getVlrInteger();
		clica(mon, "btGerarVendaAut");
		fecha(mon);
		assertEquals("N", FuncoesVendas.getStatusNFe(con, iVenda).trim(), "" + mensagens);
		String xml = FuncoesNFe400.arqXmlToString(EmissorNFeNFCe400.getArquivoXmlNFeProc());
		assertTrue(xml.contains("<cStat>100</cStat>") && xml.contains("<cMun>3304557</cMun><xMun>RIO DE JANEIRO</xMun><UF>RJ</UF>"), xml);
		// The quote's net value must carry over to the sale unchanged.
		BigDecimal liq = (BigDecimal) valor(con, "SELECT VLRLIQORC FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=?", iOrc);
		assertEquals(0, liq.compareTo((BigDecimal) valor(con, "SELECT VLRLIQVENDA FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", iVenda)));
		BigDecimal desc = (BigDecimal) valor(con, "SELECT VLRDESCITORC FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=?", iOrc);
		// The quote's item discount (2 × 100.00 × 10 % = 20.00) and net value are matched as text,
		// so the database values must print with two decimals to be found.
		assertTrue(xml.contains("<vDesc>" + desc + "</vDesc><vII>") && xml.contains("<vNF>" + liq + "</vNF>"), xml);
	}

	/** Two quotes asking for an NF-e (SOLICITANFE 'S', as the mobile import writes them), made sales by one pass of the monitor's service: each gets its NF-e. */
	@Test
	@Order(8)
	void monitorEmiteANFeDeCadaOrcamentoDaPassada() throws Exception {
		int[] orcs = new int[2];
		for (int i = 0; i < orcs.length; i++) {
			EOrcamento orc = abre(EOrcamento::new);
			orcs[i] = edt(() -> {
				ListaCampos lc = campo(orc, "lcCampos");
				lc.insert(true);
				txt(orc, "txtCodCli").setVlrInteger(CLI);
				txt(orc, "txtCodPlanoPag").setVlrInteger(1);
				txt(orc, "txtCodVend").setVlrInteger(1);
				assertTrue(lc.post(), "orçamento gravado; mensagens: " + mensagens);
				EOrcamentoTest.item(orc, PROD, "1", "");
				return txt(orc, "txtCodOrc").getVlrInteger();
			});
			fecha(orc);
			// SOLICITANFE is set by SQL after each save, which the screen does not do.
			exec(con, "UPDATE VDORCAMENTO SET SOLICITANFE='S' WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=?", orcs[i]);
		}
		new EmissorNFeNFCe400(null, "55", "V", "VD").setImprimeDANFeAposAutoriz(false);
		EmissorNFeOrcSis mon = abre(EmissorNFeOrcSis::new);
		// MAX over the sales linked to the quote becomes "N" once its sale is authorised.
		String sql = "SELECT MAX(V.STATUSNFE) FROM VDVENDA V JOIN VDVENDAORC O ON O.CODEMP=V.CODEMP AND O.CODFILIAL=V.CODFILIAL AND O.TIPOVENDA=V.TIPOVENDA "
				+ "AND O.CODVENDA=V.CODVENDA WHERE O.CODEMP=1 AND O.CODFILIAL=1 AND O.CODORC=?";
		// The waiting condition reads through its own connection, apart from con and the screens.
		try (Connection c2 = DriverManager.getConnection(URL, Aplicativo.propsBanco())) {
			espera(() -> {
				try {
					return "N".equals(valor(c2, sql, orcs[0])) && "N".equals(valor(c2, sql, orcs[1]));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}, "NF-e autorizada para as vendas dos dois orçamentos");
		} finally {
			// In finally, so the monitor's service is clicked again and the screen closed even
			// when the wait fails.
			clica(mon, "btGerarVendaAut");
			fecha(mon);
		}
	}
}
