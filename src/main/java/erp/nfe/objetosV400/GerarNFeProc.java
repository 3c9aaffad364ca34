package erp.nfe.objetosV400;

import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;
import erp.telas.Aplicativo;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Monta o XML de distribuição (nfeProc): a NF-e assinada com o protocolo de autorização da SEFAZ. */
public class GerarNFeProc {

	/** Devolve o nfeProc, ou vazio se o retorno não traz a autorização desta nota (a NFC-e em contingência dispensa o protocolo). */
	public String gerarXmlNFeProc(String arqXmlAssinado, String arqXmlRetorno, String sCodDocFisc) {
		try {
			// A missing return file counts as no protocol, which only NFC-e accepts.
			String ret = new File(arqXmlRetorno).exists() ? FuncoesNFe400.arqXmlToString(arqXmlRetorno) : "";
			return gerarXmlProc(FuncoesNFe400.arqXmlToString(arqXmlAssinado), ret, "NFe", "4.00", "http://www.portalfiscal.inf.br/nfe", "65".equals(sCodDocFisc));
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro - Gerando o XML de distribuição!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
			return "";
		}
	}

	/** sDoc é NFe ou MDFe; o protocolo (protNFe/protMDFe) precisa ser de autorização (100 ou 150) e da mesma chave. */
	public static String gerarXmlProc(String xmlDoc, String xmlRet, String sDoc, String sVersao, String sNs, boolean bSemProtocolo) {
		String doc = elemento(xmlDoc, sDoc);
		String prot = elemento(xmlRet, "prot" + sDoc);
		int i = doc.indexOf("Id=\"");
		// The key is the first Id attribute with its non-digits removed, so Id="NFe35..." gives
		// "35...".
		String chave = i < 0 ? "" : doc.substring(i + 4, doc.indexOf('"', i + 4)).replaceAll("\\D", "");
		boolean autorizado = prot.contains("<cStat>100</cStat>") || prot.contains("<cStat>150</cStat>");
		// An empty protocol passes only when bSemProtocolo is set. A protocol that is present must
		// be an authorization and contain the key, even for NFC-e.
		if (doc.isEmpty() || (prot.isEmpty() ? !bSemProtocolo : !autorizado || !prot.contains(chave))) {
			return "";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + sDoc.toLowerCase() + "Proc versao=\"" + sVersao + "\" xmlns=\"" + sNs + "\">" + doc + prot + "</"
				+ sDoc.toLowerCase() + "Proc>";
	}

	/** Primeiro elemento nome do texto, com as suas marcas, ou vazio. */
	private static String elemento(String xml, String nome) {
		// "[ >]" after the name keeps longer names that share the prefix from matching.
		Matcher m = Pattern.compile("<" + nome + "[ >]").matcher(xml);
		int fim = xml.indexOf("</" + nome + ">");
		// The end is the first closing tag after the start; the extra 3 covers "</" and ">".
		// Anything else gives empty.
		return m.find() && fim > m.start() ? xml.substring(m.start(), fim + nome.length() + 3) : "";
	}
}
