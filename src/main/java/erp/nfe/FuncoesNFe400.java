package erp.nfe;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import erp.funcoes.Funcoes;
import erp.mdfe.FuncoesMDFe300;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBContext;
import javax.xml.transform.stream.StreamSource;

import org.elsatia.componentes.ListaCampos;

/** Funções da NF-e/NFC-e 4.00: leitura dos retornos da SEFAZ, situação dos documentos, formatos e QR Code. */
public class FuncoesNFe400 {

	/**
	 * Shared static state: each obtemRetorno, obtemRetDownload or obtemDadosNFe call overwrites
	 * it, and the getters return the last call's values.
	 */
	private static String tpAmb = "", verAplic = "", dhRecbto = "", nRec = "", cStat = "", xMotivo = "", nProt = "", chNFe = "", cStat2 = "", xMotivo2 = "";
	private static String qrCode = "", qrCodeCD = "", xml1 = "", xml2 = "";

	/** Última rejeição registrada (código e motivo da SEFAZ), ou vazio. */
	private static String rejCod = "", rejMotivo = "";

	/**
	 * These delegate to FuncoesMDFe300, so NF-e and MDF-e share one implementation.
	 */
	public static boolean campoValido(String campo) {
		return FuncoesMDFe300.campoValido(campo);
	}

	public static String trataCaracEsp(String texto) {
		return FuncoesMDFe300.trataCaracEsp(texto);
	}

	public static String lpadTo(String input, int width, char ch) {
		return FuncoesMDFe300.lpadTo(input, width, ch);
	}

	public static int modulo11(String chave) {
		return FuncoesMDFe300.modulo11(chave);
	}

	public static String tratamentoRetValidacao(String message) {
		return FuncoesMDFe300.tratamentoRetValidacao(message);
	}

	public static String arqXmlToString(String arquivo) throws Exception {
		return FuncoesMDFe300.arqXmlToString(arquivo);
	}

	public static <T> T xmlToObject(String xml, Class<T> classe) throws Exception {
		return FuncoesMDFe300.xmlToObject(xml, classe);
	}

	/** Data e hora no formato da NF-e (AAAA-MM-DDThh:mm:ss-03:00); hora vazia usa a hora atual. */
	public static String formatarDataNFe310(Date data, String sHora) {
		return FuncoesMDFe300.formatarDataMDFe(data, sHora);
	}

	/** Data e hora atuais de Brasília no formato dos eventos (AAAA-MM-DDThh:mm:ss-03:00). */
	public static String formatarDataEvento() {
		// The offset comes from the zone's rules rather than a fixed -03:00; Locale.US keeps ASCII
		// digits.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
		return sdf.format(new Date());
	}

	/** Troca as quebras de linha e a marca "##" pelo ";" que marca a quebra de linha nas informações complementares. */
	public static String quebraLinhaParaMarca(String texto) {
		// Null gives "". Example: "a \n b##c\n" gives "a;b;c"; blank lines and the spaces around a
		// break collapse into one ";".
		return texto == null ? "" : texto.replaceAll("\\s*(\r\n|\r|\n|##)\\s*", ";").replaceAll("^;+|;+$", "").trim();
	}

	/** GTIN (EAN-8, 12, 13 ou 14) com dígito verificador válido, ou "SEM GTIN". */
	public static String trataGTIN(String cEAN) {
		String gtin = cEAN == null ? "" : cEAN.trim();
		// Only 8, 12, 13 or 14 digits; 9 to 11 digits, blanks or letters give "SEM GTIN".
		if (!gtin.matches("\\d{8}|\\d{12,14}")) {
			return "SEM GTIN";
		}
		int soma = 0;
		// Weights run 3, 1, 3, 1… leftwards from the digit before the check digit. For 96385074
		// the sum is 86, so the check digit is (10 - 6) % 10 = 4.
		for (int i = gtin.length() - 2, peso = 3; i >= 0; i--, peso = 4 - peso) {
			soma += (gtin.charAt(i) - '0') * peso;
		}
		// The outer % 10 turns a sum ending in 0 into check digit 0 instead of 10.
		return (10 - soma % 10) % 10 == gtin.charAt(gtin.length() - 1) - '0' ? gtin : "SEM GTIN";
	}

	/**
	 * ICMS desonerado do item nas CST 30, 40, 41 e 50: o ICMS do item, limitado ao valor da operação (quantidade x preço -
	 * desconto).
	 */
	public static String getICMSDesonerado(String sQtd, String sPreco, String sDesc, String sCST, String sICMS) {
		double dDeson = 0;
		if ("30".equals(sCST) || "40".equals(sCST) || "41".equals(sCST) || "50".equals(sCST)) {
			// Example: qty 2, price 10.00, discount 1.50 gives 18.50; ICMS 20.00 is capped to
			// 18.50, ICMS 3.60 stays 3.60, and a negative result becomes 0. Other CSTs give
			// "0.00".
			double dOperacao = numero(sQtd) * numero(sPreco) - numero(sDesc);
			dDeson = Math.max(0, Math.min(numero(sICMS), dOperacao));
		}
		// Locale.US forces a dot as decimal separator.
		return String.format(Locale.US, "%.2f", dDeson);
	}

	private static double numero(String s) {
		// Null or blank is 0 and a comma is read as the decimal point; "1.234,56" becomes
		// "1.234.56" and throws NumberFormatException.
		return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim().replace(",", "."));
	}

	// ---------------------------------------------------------------- retornos da SEFAZ

	/** Conteúdo do primeiro elemento nome (sem atributos), ou vazio. */
	private static String tag(String xml, String nome) {
		// Only the first opening tag without attributes counts. tag("<a><cStat>100</cStat></a>",
		// "cStat") gives "100".
		int i = xml.indexOf("<" + nome + ">"), f = xml.indexOf("</" + nome + ">");
		return i >= 0 && f > i ? xml.substring(i + nome.length() + 2, f) : "";
	}

	/** Trecho do primeiro elemento nome (com atributos), da marca de abertura até a de fechamento, ou vazio. */
	private static String bloco(String xml, String nome) {
		// The result stops before the closing tag; any longer name with the same prefix also
		// matches the opening.
		int i = xml.indexOf("<" + nome), f = xml.indexOf("</" + nome + ">", Math.max(i, 0));
		return i >= 0 && f > i ? xml.substring(i, f) : "";
	}

	/**
	 * Lê o retorno da SEFAZ: cStat/xMotivo do próprio retorno e cStat2/xMotivo2 do protocolo (infProt) ou do evento
	 * (infEvento), além de recibo, protocolo e chave.
	 */
	public static void obtemRetorno(String retorno) {
		// Null counts as empty, leaving every field empty.
		String ret = retorno == null ? "" : retorno;
		tpAmb = tag(ret, "tpAmb");
		verAplic = tag(ret, "verAplic");
		dhRecbto = tag(ret, "dhRecbto");
		nRec = tag(ret, "nRec");
		// The return's own cStat appears before the protocol's in the document, so the first match
		// is the outer status.
		cStat = tag(ret, "cStat");
		xMotivo = tag(ret, "xMotivo");
		nProt = tag(ret, "nProt");
		chNFe = tag(ret, "chNFe");
		String prot = bloco(ret, "infProt");
		cStat2 = tag(prot, "cStat");
		xMotivo2 = tag(prot, "xMotivo");
		String evento = bloco(ret, "retEvento");
		// An event status, when present, replaces the protocol status.
		if (tag(evento, "cStat").length() > 0) {
			cStat2 = tag(evento, "cStat");
			xMotivo2 = tag(evento, "xMotivo");
		}
	}

	/** Lê o retorno do download: cStat/xMotivo do pedido e cStat2/xMotivo2, chave e protocolo da nota (retNFe). */
	public static void obtemRetDownload(String retorno) {
		String ret = retorno == null ? "" : retorno;
		cStat = tag(ret, "cStat");
		xMotivo = tag(ret, "xMotivo");
		String nota = bloco(ret, "retNFe");
		cStat2 = tag(nota, "cStat");
		xMotivo2 = tag(nota, "xMotivo");
		chNFe = tag(nota, "chNFe");
		nProt = tag(nota, "nProt");
	}

	/** Lê a chave e o protocolo da NF-e e separa o XML em volta do QR Code (getXml1 + getQrCodeCD + getXml2). */
	public static void obtemDadosNFe(String xml) {
		chNFe = tag(xml, "chNFe");
		int i = xml.indexOf("Id=\"NFe");
		// Without chNFe, the 44 characters after 'Id="NFe' (7 chars) are the key; a shorter XML
		// throws.
		if (chNFe.isEmpty() && i >= 0) {
			chNFe = xml.substring(i + 7, i + 51);
		}
		nProt = tag(xml, "nProt");
		int ini = xml.indexOf("<qrCode>"), fim = xml.indexOf("</qrCode>");
		if (ini >= 0 && fim > ini) {
			// &amp; is unescaped; qrCodeCD keeps any CDATA markers, qrCode drops them.
			qrCodeCD = xml.substring(ini + 8, fim).replace("&amp;", "&");
			qrCode = qrCodeCD.replace("<![CDATA[", "").replace("]]>", "");
			// xml1 ends with "<qrCode>" and xml2 starts at "</qrCode>", so xml1 + content + xml2
			// rebuilds the document.
			xml1 = xml.substring(0, ini + 8);
			xml2 = xml.substring(fim);
		} else {
			qrCode = qrCodeCD = xml2 = "";
			// With no qrCode the whole XML is in xml1 and xml2 is empty.
			xml1 = xml;
		}
	}

	/** O nfeProc contido no retorno do download, ou vazio. */
	public static String getNFe(String retorno) {
		String proc = bloco(retorno, "nfeProc");
		// bloco leaves off the closing tag, so it is added back here.
		return proc.isEmpty() ? "" : proc + "</nfeProc>";
	}

	public static String getDigestValue(String xml) {
		return tag(xml, "DigestValue");
	}

	public static String getcStat() {
		return cStat;
	}

	public static String getMotivo() {
		return xMotivo;
	}

	public static String getcStat2() {
		return cStat2;
	}

	public static String getMotivo2() {
		return xMotivo2;
	}

	public static String getchNFe() {
		return chNFe;
	}

	public static String getnProt() {
		return nProt;
	}

	public static String getQrCodeCD() {
		return qrCodeCD;
	}

	public static String getXml1() {
		return xml1;
	}

	public static String getXml2() {
		return xml2;
	}

	/** Retorno de lote processado (retConsReciNFe) montado com o recibo e o protocolo guardados, para refazer o nfeProc. */
	public static String GerarXmlRetorno(String sRecibo, String sCodUF, String sDhRecbto, String sProt, String sChave, String sDigVal) {
		// Status 104 and 100 are fixed here; the return is rebuilt from stored data, not received.
		String amb = "<tpAmb>" + Aplicativo.AmbienteNFe + "</tpAmb><verAplic>ERP</verAplic>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><retConsReciNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + amb + "<nRec>" + sRecibo
				+ "</nRec><cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>" + sCodUF + "</cUF><dhRecbto>" + sDhRecbto + "</dhRecbto><protNFe versao=\"4.00\"><infProt>"
				+ amb + "<chNFe>" + sChave + "</chNFe><dhRecbto>" + sDhRecbto + "</dhRecbto><nProt>" + sProt + "</nProt><digVal>" + sDigVal
				+ "</digVal><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo></infProt></protNFe></retConsReciNFe>";
	}

	/**
	 * Analisa o retorno de envio ou consulta e atualiza o documento (recibo, protocolo e situação). Devolve {autorizada,
	 * não autorizada, autorizada no envio (sTipoArq "1"), em processamento, retorno tratado}.
	 */
	public static boolean[] analisarRetornoNFe(String xmlRetorno, String EspNF, int iCodDocto, String tpNF, String sTipoArq, int NivelMensagens) {
		boolean[] ab = new boolean[5];
		try {
			obtemRetorno(xmlRetorno);
			// No lote processado (104) vale a situação do protocolo da nota.
			boolean bProt = cStat.equals("104") && cStat2.length() > 0;
			String sit = bProt ? cStat2 : cStat;
			String mot = bProt ? xMotivo2 : xMotivo;
			String sMens;
			// Checked on the top-level status, whatever sit holds.
			if (cStat.equals("103")) {
				sMens = EspNF + " recebida pela SEFAZ!\nNº do Recibo: " + nRec;
				// Without a receipt number nothing is written and ab[4] stays false.
				if (nRec.length() > 0) {
					gravaCampo(iCodDocto, tpNF, "RECIBOENVNFE", nRec);
					setStatusNFe(iCodDocto, "E", tpNF);
					ab[4] = true;
				}
			} else if (sit.equals("100") || sit.equals("150")) {
				sMens = EspNF + " Autorizada!\nNº Protocolo: " + nProt;
				// Without a protocol number nothing is written and ab[0], ab[2] and ab[4] stay
				// false.
				if (nProt.length() > 0) {
					gravaCampo(iCodDocto, tpNF, "NPROTNFE", nProt);
					setStatusNFe(iCodDocto, "N", tpNF);
					ab[0] = true;
					ab[2] = "1".equals(sTipoArq);
					ab[4] = true;
				}
			} else if (sit.equals("105")) {
				sMens = EspNF + " em Processamento!\nAguardar um pouco e consultar novamente.";
				ab[3] = true;
			} else if (sit.equals("110") || sit.equals("301") || sit.equals("302") || sit.equals("303")) {
				sMens = EspNF + " Denegada!\nCódigo: " + sit + "\nMotivo: " + mot;
				setStatusNFe(iCodDocto, "U", tpNF);
				ab[1] = true;
			} else {
				// Any other code counts as not authorised only when ehRejeicao accepts it;
				// otherwise it is just reported.
				ab[1] = OrientacaoRejeicao.ehRejeicao(sit);
				sMens = EspNF + (ab[1] ? " Rejeitada!" : " Não Processada!") + "\nCódigo: " + sit + "\nMotivo: " + mot;
			}
			// Logged for every outcome.
			Aplicativo.setOcorr(sMens.replace("\n", " ") + " - ID: " + Aplicativo.IDarqXml);
			if (OrientacaoRejeicao.ehRejeicao(sit)) {
				sMens += "\n\n" + OrientacaoRejeicao.de(sit, mot).getOrientacao();
			}
			// Level 0 or below shows nothing, 1 a temporary message, above 1 a modal one.
			if (NivelMensagens == 1) {
				Funcoes.mensagemTemp(sMens, "Emissor " + EspNF, 3);
			} else if (NivelMensagens > 1) {
				Funcoes.mensagemInforma(null, sMens);
			}
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro - Analisando o retorno da " + EspNF + "!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
		}
		// Runs even after an exception above.
		registraRejeicaoDoRetornoAtual(sTipoArq);
		return ab;
	}

	// ---------------------------------------------------------------- rejeições

	public static void limpaRejeicao() {
		rejCod = "";
		rejMotivo = "";
	}

	/**
	 * Registra a rejeição do último retorno lido: o cStat, ou o do protocolo/evento quando o retorno é de lote (103, 104
	 * ou 128). Uma rejeição já registrada só é trocada com sTipoArq "1".
	 */
	public static void registraRejeicaoDoRetornoAtual(String sTipoArq) {
		// An empty cStat is also treated as a lote return.
		boolean bLote = cStat.isEmpty() || cStat.equals("103") || cStat.equals("104") || cStat.equals("128");
		String sCod = bLote && cStat2.length() > 0 ? cStat2 : cStat;
		// The first rejection stays until limpaRejeicao; with sTipoArq "1" a later one replaces
		// it.
		if (OrientacaoRejeicao.ehRejeicao(sCod) && (rejCod.isEmpty() || "1".equals(sTipoArq))) {
			rejCod = sCod.trim();
			rejMotivo = bLote && cStat2.length() > 0 ? xMotivo2 : xMotivo;
		}
	}

	/** Orientação da última rejeição registrada, ou null. */
	public static OrientacaoRejeicao getOrientacaoRejeicao() {
		// Callers must handle null when nothing is registered.
		return rejCod.isEmpty() ? null : OrientacaoRejeicao.de(rejCod, rejMotivo);
	}

	// ---------------------------------------------------------------- situação do documento (tpNF "0" compra, senão venda)

	public static void setStatusNFe(int iCodDocto, String sStatus, String tpNF) {
		gravaCampo(iCodDocto, tpNF, "STATUSNFE", sStatus);
	}

	public static void setStatusDANFe(int iCodDocto, String sStatus, String tpNF) {
		gravaCampo(iCodDocto, tpNF, "STATUSDANFE", sStatus);
	}

	public static void setEnvXmlToDest(int iCodDocto, String sStatus, String tpNF) {
		gravaCampo(iCodDocto, tpNF, "ENVXMLNFE", sStatus);
	}

	private static void gravaCampo(int iCodDocto, String tpNF, String sCampo, String sValor) {
		// Code 0 means no document, so nothing is written.
		if (iCodDocto == 0) {
			return;
		}
		boolean compra = "0".equals(tpNF);
		String sTabela = compra ? "CPCOMPRA" : "VDVENDA";
		// Sales rows only match TIPOVENDA 'V'.
		String sSQL = "UPDATE " + sTabela + " SET " + sCampo + "=? WHERE CODEMP=? AND CODFILIAL=? AND " + (compra ? "CODCOMPRA=?" : "CODVENDA=? AND TIPOVENDA='V'");
		try (PreparedStatement ps = Aplicativo.con.prepareStatement(sSQL)) {
			ps.setString(1, sValor);
			ps.setInt(2, Aplicativo.iCodEmp);
			ps.setInt(3, ListaCampos.getMasterFilial(sTabela));
			ps.setInt(4, iCodDocto);
			ps.executeUpdate();
			// Each field is committed on its own.
			if (!Aplicativo.con.getAutoCommit()) {
				Aplicativo.con.commit();
			}
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro gravando " + sCampo + " do documento " + iCodDocto + "!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- XML

	/** Lê o arquivo nfeProc; null se não for possível. */
	public static TNfeProc xmlToTNfeProc400(String arqXmlNFeProc) {
		try {
			return JAXBContext.newInstance(TNfeProc.class).createUnmarshaller().unmarshal(new StreamSource(new File(arqXmlNFeProc)), TNfeProc.class).getValue();
		} catch (Exception e) {
			Funcoes.mensagemTemp("Erro convertendo arquivo NFeProc para o objeto TNfeProc!\n" + e.toString(), "Emissor NFe", 5);
			e.printStackTrace();
			return null;
		}
	}

	public static String TEnvEventoToString400(br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEnvEvento envEvento) throws Exception {
		return XmlUtil.objectToXml(new br.com.swconsultoria.nfe.schema.envEventoCancNFe.ObjectFactory().createEnvEvento(envEvento));
	}

	public static String TEnvEventoCCeToString(br.com.swconsultoria.nfe.schema.envcce.TEnvEvento envEvento) throws Exception {
		return XmlUtil.objectToXml(new br.com.swconsultoria.nfe.schema.envcce.ObjectFactory().createEnvEvento(envEvento));
	}

	// ---------------------------------------------------------------- QR Code da NFC-e

	/** URL do QR Code da NFC-e (versão 2, emissão normal): chave|2|ambiente|id do CSC|SHA-1 do texto com o CSC. */
	public static String getCodeQRCode(String sChave, String sAmbiente, String sIdToken, String sCSC, String sUrlConsulta) throws Exception {
		// Leading zeros of the token id are dropped but one digit always stays: "000001" gives
		// "1", "0000" gives "0".
		String p = sChave + "|2|" + sAmbiente + "|" + sIdToken.trim().replaceFirst("^0+(?=.)", "");
		StringBuilder hash = new StringBuilder();
		// The CSC enters only the hash, never the URL; the hash is 40 uppercase hex characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest((p + sCSC.trim()).getBytes("UTF-8"))) {
			hash.append(String.format("%02X", b));
		}
		return sUrlConsulta + "?p=" + p + "|" + hash;
	}

	/** Grava a imagem do QR Code do documento (qr_codeV<código>.png na pasta qrcode, ao lado da pasta danfce). */
	public static void gerarImagemQRCode(String textoQrCode, int iCodDocto) {
		try {
			File arquivo = arquivoQRCode(iCodDocto);
			// The path always contains "/", so the parent is never null.
			arquivo.getParentFile().mkdirs();
			// 300 x 300 pixels, black modules on white.
			BitMatrix matriz = new QRCodeWriter().encode(textoQrCode, BarcodeFormat.QR_CODE, 300, 300);
			BufferedImage imagem = new BufferedImage(matriz.getWidth(), matriz.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < matriz.getWidth(); x++) {
				for (int y = 0; y < matriz.getHeight(); y++) {
					imagem.setRGB(x, y, matriz.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			ImageIO.write(imagem, "png", arquivo);
		} catch (Exception e) {
			// Errors are only printed, leaving no image file.
			e.printStackTrace();
		}
	}

	/** Gera a imagem do QR Code a partir do XML da NFC-e quando ela ainda não existe. */
	public static void garanteImagemQRCode(String sArqXml, int iCodDocto) {
		try {
			// An existing image is kept even if the XML has changed.
			if (!arquivoQRCode(iCodDocto).exists()) {
				// Overwrites the shared static key and QR Code fields.
				obtemDadosNFe(arqXmlToString(sArqXml));
				if (qrCode.length() > 0) {
					gerarImagemQRCode(qrCode, iCodDocto);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File arquivoQRCode(int iCodDocto) {
		// Every "danfce" in pastaDANFCe is replaced, not only the last folder name.
		return new File(Aplicativo.pastaDANFCe.replace("danfce", "qrcode") + "/qr_codeV" + Funcoes.strZero(iCodDocto + "", 8) + ".png");
	}
}
