/*
 * Sets up one MDF-e row, builds its 44-character key and a small signed MDF-e, and sends it to the
 * local SEFAZ server started by EmissorNFeNFCe400Test.sefaz(); autoriza() requires that return to
 * be accepted before any test runs. The tests share the static connection, key and folder it
 * leaves. One sends the same closing event twice through eventoAssinado and checks the statuses
 * and the not-closed query between the sends. Another loads the row into an emitter and expects
 * the e-mail send to fail. The last copies the manifest on ECopiaMDFe and reads the seal and CT-e
 * rows back under the copy's code.
 */
package erp.mdfe;

import static erp.BancoTeste.abre;
import static erp.BancoTeste.clica;
import static erp.BancoTeste.exec;
import static erp.BancoTeste.fecha;
import static erp.BancoTeste.mensagens;
import static erp.BancoTeste.nao;
import static erp.BancoTeste.poe;
import static erp.BancoTeste.txt;
import static erp.BancoTeste.valor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.swconsultoria.mdfe.schema_300.evEncMDFe.EvEncMDFe;
import br.com.swconsultoria.mdfe.schema_300.evEncMDFe.TEvento;
import br.com.swconsultoria.mdfe.schema_300.mdfe.TMDFe;
import br.com.swconsultoria.mdfe.util.ObjetoMdfeUtil;
import br.com.swconsultoria.mdfe.util.XmlMdfeUtil;

import erp.funcoes.Funcoes;
import erp.mdfe.objetos.ConsultarNaoEncMDFe;
import erp.mdfe.objetos.EnviarXml;
import erp.nfe.EmissorNFeNFCe400Test;
import erp.nfe.objetosV400.AssinarXml;
import erp.telas.Aplicativo;

import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Closing event (110112) of an MDF-e authorised by the SEFAZ stand-in. EmissorMDFe300's own builders of the MDF-e and of
 * the event (gerarXMLEnvMDFe, gerarXmlEnvEvento) are blocked by their emptied strings, so the test builds both with the MDF-e
 * library types as those builders do and then uses the steps that work: signing, sending, reading the return and the
 * statuses (as EMDFe.encerrar does), and the query of MDF-e not closed.
 */
class EncerramentoMDFeTest {

	/**
	 * Code of the test manifest, used both as CODMDFE and as its number (NUMERO, nMDF), so the
	 * key's number field is this value padded to 9 digits.
	 */
	private static final int MDFE = 990901;

	private static Connection con;

	/**
	 * Both are set once in autoriza and read by every test: chave is the 44-character key, pasta
	 * the MDF-e folder under the shared fiscal folder.
	 */
	private static String chave, pasta;

	@BeforeAll
	static void autoriza() throws Exception {
		con = EmissorNFeNFCe400Test.sefaz();
		// Deleting first lets the insert below run again on a database left by an earlier run.
		exec(con, "DELETE FROM SPMDFE WHERE CODEMP=1 AND CODFILIAL=1 AND CODMDFE=?", MDFE);
		exec(con, "INSERT INTO SPMDFE (CODEMP, CODFILIAL, CODMDFE, CODDOCFISC, SERIE, NUMERO, DTEMISSAO, UFDESCARR, VLRTOTMERCCARGA, PESOBRUTOTOT) "
				+ "VALUES (1, 1, ?, '58', '1', ?, ?, 'SP', 200, 10)", MDFE, MDFE, new Date(System.currentTimeMillis()));
		// Fields in order: 2 + 4 (yyMM of today) + 14 (CNPJ) + 5 ("58001") + 9 (000990901) + 1 + 8
		// = 43 digits; the mod-11 digit appended next makes 44.
		StringBuilder sb = new StringBuilder("35").append(new SimpleDateFormat("yyMM").format(new java.util.Date())).append("11222333000181").append("58001")
				.append(FuncoesMDFe300.lpadTo("" + MDFE, 9, '0')).append("1").append("12345678");
		// toString is evaluated as the argument before append runs, so modulo11 sees only the 43
		// digits.
		chave = sb.append(FuncoesMDFe300.modulo11(sb.toString())).toString();
		FuncoesMDFe300.setChaveMDFe(con, MDFE, chave);
		TMDFe mdfe = new TMDFe();
		TMDFe.InfMDFe inf = new TMDFe.InfMDFe();
		inf.setId("MDFe" + chave);
		inf.setVersao("3.00");
		TMDFe.InfMDFe.Ide ide = new TMDFe.InfMDFe.Ide();
		ide.setCUF("35");
		ide.setTpAmb(Aplicativo.AmbienteMDFe);
		ide.setMod("58");
		ide.setSerie("1");
		ide.setNMDF("" + MDFE);
		ide.setCMDF("12345678");
		// cDV is the key's last character, the check digit at index 43.
		ide.setCDV(chave.substring(43));
		ide.setDhEmi(FuncoesMDFe300.formatarDataEvento());
		inf.setIde(ide);
		TMDFe.InfMDFe.Emit emit = new TMDFe.InfMDFe.Emit();
		emit.setCNPJ(Funcoes.getCNPJFilialSemForm(con));
		emit.setXNome("EMPRESA PADRAO LTDA");
		inf.setEmit(emit);
		mdfe.setInfMDFe(inf);
		pasta = EmissorNFeNFCe400Test.pasta.getPath() + "/mdfe/";
		new File(pasta).mkdirs();
		// gravaArq reports whether the write worked; the signing step reads this file, so a failed
		// write stops here.
		assertTrue(Funcoes.gravaArq(pasta + "MDFe.xml", XmlMdfeUtil.objectMdfeToXml(mdfe)));
		// The signed copy goes to a separate file, and that file is the one transmitted.
		assertTrue(new AssinarXml().assinar(pasta + "MDFe.xml", pasta + "MDFe_Ass.xml", "1", "58"));
		String ret = new EnviarXml().transmitir(pasta + "MDFe_Ass.xml", "58");
		// The first element of the returned array must be true; ret is the message, so a failing
		// run shows the server's answer.
		assertTrue(FuncoesMDFe300.analisarRetornoMDFe(ret, MDFE, "1", 0)[0], ret);
	}

	/** The closing event as EmissorMDFe300.inforRegEventoEncerra builds it, signed by the emitter into the name without ".xml". */
	private static String eventoAssinado(String sNome) throws Exception {
		EvEncMDFe enc = new EvEncMDFe();
		enc.setDescEvento("Encerramento");
		// Reads the protocol recorded for MDFE, so this helper only works after autoriza's
		// authorisation.
		enc.setNProt(FuncoesMDFe300.getNumProtMDFe(con, MDFE));
		enc.setCMun("35" + Funcoes.getCodMunicFilial(con));
		enc.setCUF("35");
		enc.setDtEnc(Funcoes.dataAAAAMMDDcomTraco(new java.util.Date()));
		TEvento.InfEvento.DetEvento det = new TEvento.InfEvento.DetEvento();
		det.setVersaoEvento("3.00");
		// The closing detail becomes a DOM element placed in detEvento's open content.
		det.setAny(ObjetoMdfeUtil.objectToElement(enc, EvEncMDFe.class, ""));
		TEvento.InfEvento inf = new TEvento.InfEvento();
		// "ID" + type 110112 + 44-digit key + "01"; with nSeqEvento "1" below, every call sends
		// the same event, so the second one repeats the first.
		inf.setId("ID110112" + chave + "01");
		inf.setCOrgao("35");
		inf.setTpAmb(Aplicativo.AmbienteMDFe);
		inf.setCNPJ(Funcoes.getCNPJFilialSemForm(con));
		inf.setChMDFe(chave);
		inf.setDhEvento(FuncoesMDFe300.formatarDataEvento());
		inf.setTpEvento("110112");
		inf.setNSeqEvento("1");
		inf.setDetEvento(det);
		TEvento ev = new TEvento();
		ev.setVersao("3.00");
		ev.setInfEvento(inf);
		Funcoes.gravaArq(pasta + sNome + ".xml", XmlMdfeUtil.objectMdfeToXml(ev));
		EmissorMDFe300 emissor = new EmissorMDFe300(null, "58");
		emissor.setParametrosAplic();
		emissor.setNivelMensagens(0);
		// Signing takes the path with ".xml", while the send below takes the name without it and
		// writes the return to sNome_Ret.xml.
		assertTrue(emissor.assinarXMLEnvEvento(pasta + sNome + ".xml"));
		// Clears the rejection kept by FuncoesMDFe300 so getOrientacaoRejeicao after the send
		// reflects this event only.
		FuncoesMDFe300.limpaRejeicao();
		// Expected true for both sends in the test below, the refused one included, so refusal is
		// read from getcStat rather than from this result.
		assertTrue(emissor.enviarXMLEnvEvento(pasta + sNome, pasta + sNome + "_Ret.xml", "110112", ""));
		return FuncoesMDFe300.arqXmlToString(pasta + sNome + "_Ret.xml");
	}

	@Test
	void encerramentoRegistradoESegundoRecusado() throws Exception {
		// The 15-digit protocol and status "N" come from autoriza's authorisation.
		assertEquals(15, FuncoesMDFe300.getNumProtMDFe(con, MDFE).trim().length());
		assertEquals("N", ((String) valor(con, "SELECT STATUSMDFE FROM SPMDFE WHERE CODEMP=1 AND CODFILIAL=1 AND CODMDFE=" + MDFE)).trim());
		// Before closing, the server's list of not-closed manifests must include the key.
		String abertos = new ConsultarNaoEncMDFe().consultaNaoEncMDFe(chave, "58");
		assertTrue(abertos.contains("<chMDFe>" + chave + "</chMDFe>"), abertos);

		String ret = eventoAssinado("EncMDFe1");
		assertEquals("135", FuncoesMDFe300.getcStat(), ret);
		assertTrue(ret.contains("<tpEvento>110112</tpEvento>") && ret.contains("<nProt>"));
		// Marking the row closed ("E") is a separate call after the accepted event; the send
		// itself is not expected to do it.
		assertTrue(FuncoesMDFe300.setStatusEncer(MDFE, "E"));
		assertEquals("E", ((String) valor(con, "SELECT STATUSENCER FROM SPMDFE WHERE CODEMP=1 AND CODFILIAL=1 AND CODMDFE=" + MDFE)).trim());
		// Once closed, the key is no longer listed.
		assertFalse(new ConsultarNaoEncMDFe().consultaNaoEncMDFe(chave, "58").contains(chave));

		// The same event again; its return is ignored and the refusal is checked as cStat 573, as
		// the guidance code, and by its text.
		eventoAssinado("EncMDFe2");
		assertEquals("573", FuncoesMDFe300.getcStat());
		assertEquals("573", FuncoesMDFe300.getOrientacaoRejeicao().getCodigo());
		assertTrue(FuncoesMDFe300.getOrientacaoRejeicao().getOrientacao().contains("já foi registrado"));
	}

	/** E-mail of the manifest before its DAMDFe is saved: the send fails and is not reported as done. */
	@Test
	void emailSemDAMDFeNaoEnviado() throws Exception {
		EmissorMDFe300 emissor = new EmissorMDFe300(null, "58");
		emissor.setParametrosAplic();
		emissor.setNivelMensagens(0);
		// The row made in autoriza; rs.next() positions on it before getResultSet reads it.
		ResultSet rs = FuncoesMDFe300.getRsMDFe(MDFE);
		rs.next();
		emissor.getResultSet(Funcoes.getRsInfoEmp(), rs);
		// File names come from the loaded row, so this follows getResultSet.
		emissor.geraNomesArquivos();
		String sUsu = Aplicativo.usuarioEMail;
		// The global sender address is swapped for the call and restored in finally, so later
		// tests see the old value even if the assertion fails.
		Aplicativo.usuarioEMail = "mdfe@teste.local";
		try {
			// No DAMDFe has been saved in this class, so the send must return false.
			assertFalse(emissor.enviarEmails("J", "CLIENTE", "cliente@teste.local", MDFE, MDFE, chave));
		} finally {
			Aplicativo.usuarioEMail = sUsu;
		}
	}

	@Test
	void copiaLevaLacresECTes() throws Exception {
		String sChaveCTe = "35240111222333000181570010000000011000000011";
		// UPDATE OR INSERT … MATCHING rewrites the same seal and CT-e rows on a rerun instead of
		// failing on duplicate keys.
		exec(con, "UPDATE OR INSERT INTO SPMDFELACRES (CODEMP, CODFILIAL, CODMDFE, CODITLACRE, LACRE) VALUES (1, 1, ?, 1, 'LACRE 0001') "
				+ "MATCHING (CODEMP, CODFILIAL, CODMDFE, CODITLACRE)", MDFE);
		exec(con, "UPDATE OR INSERT INTO SPMDFECTE (CODEMP, CODFILIAL, CODMDFE, CODITCTE, CHAVECTE, SIGLAUF) VALUES (1, 1, ?, 1, ?, 'SP') "
				+ "MATCHING (CODEMP, CODFILIAL, CODMDFE, CODITCTE)", MDFE, sChaveCTe);
		// Copiar MDF-e: the copy keeps the seal and the CT-e of the manifest
		ECopiaMDFe tela = abre(ECopiaMDFe::new);
		poe(tela, "txtCodMDFe", MDFE);
		nao = "Deseja carregar";
		clica(tela, "btCopiar");
		// The copy's code is read before the screen is closed and checked after; 0 means nothing
		// was copied.
		int iCopia = txt(tela, "txtCodMDFeDest").getVlrInteger();
		fecha(tela);
		assertTrue(iCopia > 0, "" + mensagens);
		// Reading by the copy's code shows the rows were duplicated onto the new manifest, not
		// just left on the source.
		assertEquals("LACRE 0001", valor(con, "SELECT LACRE FROM SPMDFELACRES WHERE CODEMP=1 AND CODFILIAL=1 AND CODMDFE=?", iCopia), "" + mensagens);
		assertEquals(sChaveCTe, valor(con, "SELECT CHAVECTE FROM SPMDFECTE WHERE CODEMP=1 AND CODFILIAL=1 AND CODMDFE=?", iCopia), "" + mensagens);
	}
}
