// Stand-in for the SEFAZ NF-e/NFC-e/MDF-e web services of the homologation environment (SOAP 1.2 on plain HTTP, localhost).
package sefaz;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** SEFAZ de homologação em memória: autorização, eventos, inutilização, consultas, distribuição DF-e e download. */
public class SefazStandIn implements HttpHandler {

	private static final String NFE = "http://www.portalfiscal.inf.br/nfe", MDFE = "http://www.portalfiscal.inf.br/mdfe", VER = "SEFAZ-STANDIN";
	private static final String REJ297 = "297 Rejeicao: Assinatura difere do calculado", REJ236 = "236 Rejeicao: Chave de Acesso com digito verificador invalido",
			REJ217 = "217 Rejeicao: NF-e nao consta na base de dados da SEFAZ", REJ640 = "640 Rejeicao: CNPJ/CPF do interessado nao possui permissao para consultar DF-e";

	/** Documento autorizado (NF-e, NFC-e ou MDF-e), guardado pela chave de acesso. */
	private static class Doc {
		String chave, xml, prot, nProt, emit, dest, numero;
		long nsu;
		boolean cancelado, encerrado;
		List<String> eventos = new ArrayList<>();
		Set<String> manifestantes = new HashSet<>();
	}

	private final Map<String, Doc> docs = new LinkedHashMap<>();
	private final Map<String, String> numeros = new HashMap<>(); // CNPJ|mod|série|número -> chave
	private final Map<String, String[]> lotes = new HashMap<>(); // nRec -> {cUF, protNFe do lote}
	private final Map<String, List<long[]>> inutilizadas = new HashMap<>(); // CNPJ|mod|série -> faixas
	private final Map<String, String> cadastros = new HashMap<>(); // CNPJ|UF -> infCad
	private final Set<String> eventos = new HashSet<>();
	private long seqProt, seqRec, seqNsu;

	public static void main(String[] port) throws Exception {
		// Serves plain HTTP on the loopback address with no TLS, whereas the real SEFAZ endpoints
		// need HTTPS with an ICP-Brasil client certificate.
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port.length > 0 ? Integer.parseInt(port[0]) : 8089), 0);
		servidor.createContext("/", new SefazStandIn());
		servidor.start();
		System.out.println("SEFAZ stand-in: http://localhost:" + servidor.getAddress().getPort());
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String corpo;
		try {
			// Requests are not validated against the XSD schemas, so a malformed document that the
			// real SEFAZ would reject with cStat 215 or 225 goes on as far as the field reads
			// allow. All state is kept in memory and is lost when the process stops.
			Element env = parse(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getDocumentElement();
			Element dados = primeiro(filho(env, "Body")), el = dados;
			String ns = dados.getNamespaceURI(), ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			while (primeiro(el) != null && el.getNamespaceURI().contains("/wsdl/")) {
				el = primeiro(el);
			}
			Document doc;
			if (el.getNamespaceURI().contains("/wsdl/")) { // MDFeRecepcaoSinc: o MDF-e compactado com GZip em Base64
				doc = parse(new String(new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(el.getTextContent().trim()))).readAllBytes(), UTF_8));
			} else {
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				doc.appendChild(doc.importNode(el, true));
			}
			Matcher m = Pattern.compile("action=\"?([^\";]+)").matcher(ct);
			String op = m.find() ? m.group(1).replaceFirst(".*/", "") : "", w = ns.endsWith("4") || op.isEmpty() ? "nfeResultMsg" : op + "Result";
			corpo = "<" + w + " xmlns=\"" + ns + "\">" + atender(doc.getDocumentElement(), filho(env, "Header")) + "</" + w + ">";
			if (ns.endsWith("NFeDistribuicaoDFe")) {
				corpo = "<" + op + "Response xmlns=\"" + ns + "\">" + corpo + "</" + op + "Response>";
			}
		} catch (Exception e) {
			status = 500;
			corpo = "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"pt\">" + esc(String.valueOf(e))
					+ "</soap:Text></soap:Reason></soap:Fault>";
		}
		byte[] resp = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>" + corpo
				+ "</soap:Body></soap:Envelope>").getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		ex.sendResponseHeaders(status, resp.length);
		ex.getResponseBody().write(resp);
		ex.close();
	}

	/** Resposta da SEFAZ ao elemento recebido, pelo seu nome. */
	private String atender(Element r, Element cabec) throws Exception {
		switch (r.getLocalName()) {
		case "enviNFe":
			return autorizacaoNFe(r);
		case "consReciNFe":
			// A stored recibo is answered 104 with its protocols at once, while the real service
			// may first answer 105 (lote em processamento).
			String[] lote = lotes.get(v(r, "nRec"));
			return "<retConsReciNFe versao=\"4.00\" xmlns=\"" + NFE + "\"><tpAmb>" + v(r, "tpAmb") + "</tpAmb><verAplic>" + VER + "</verAplic><nRec>" + v(r, "nRec") + "</nRec>"
					+ (lote == null ? "<cStat>106</cStat><xMotivo>Lote nao localizado</xMotivo><cUF>" + v(r, "nRec").substring(0, 2) + "</cUF><dhRecbto>" + agora() + "</dhRecbto>"
							: "<cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>" + lote[0] + "</cUF><dhRecbto>" + agora() + "</dhRecbto>" + lote[1])
					+ "</retConsReciNFe>";
		case "consSitNFe":
			return consultaNFe(r);
		case "envEvento":
			StringBuilder rets = new StringBuilder();
			for (Element ev : filhos(r, "evento")) {
				rets.append(evento(ev, "NFe", NFE, "1.00"));
			}
			return "<retEnvEvento versao=\"1.00\" xmlns=\"" + NFE + "\"><idLote>" + v(r, "idLote") + "</idLote><tpAmb>" + v(r, "tpAmb") + "</tpAmb><verAplic>" + VER
					+ "</verAplic><cOrgao>" + v(r, "cOrgao") + "</cOrgao><cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo>" + rets + "</retEnvEvento>";
		case "inutNFe":
			return inutilizacao(r);
		case "consStatServ":
			return status("retConsStatServ", "4.00", NFE, r, v(r, "cUF"));
		case "ConsCad":
			// Only emitters and recipients with an IE taken from documents authorised here are
			// known, unlike the real ConsCad, which reads the state's register of contributors.
			String cad = cadastros.get(v(r, "CNPJ") + "|" + v(r, "UF"));
			return "<retConsCad versao=\"2.00\" xmlns=\"" + NFE + "\"><infCons><verAplic>" + VER + "</verAplic>"
					+ (cad == null ? "<cStat>259</cStat><xMotivo>Rejeicao: CNPJ da consulta nao cadastrado como contribuinte na UF</xMotivo>"
							: "<cStat>111</cStat><xMotivo>Consulta cadastro com uma ocorrencia</xMotivo>")
					+ "<UF>" + v(r, "UF") + "</UF><CNPJ>" + v(r, "CNPJ") + "</CNPJ><dhCons>" + agora() + "</dhCons><cUF>" + uf(v(r, "UF")) + "</cUF>" + (cad == null ? "" : cad)
					+ "</infCons></retConsCad>";
		case "distDFeInt":
			return distribuicao(r);
		case "downloadNFe":
			return download(r);
		case "MDFe":
		case "enviMDFe":
			String[] a = autoriza("MDFe".equals(r.getLocalName()) ? r : el(r, "MDFe"), "MDFe", "3.00");
			return "<retMDFe versao=\"3.00\" xmlns=\"" + MDFE + "\"><tpAmb>" + v(r, "tpAmb") + "</tpAmb><cUF>" + v(r, "cUF") + "</cUF><verAplic>" + VER + "</verAplic><cStat>" + a[0]
					+ "</cStat><xMotivo>" + a[1] + "</xMotivo>" + a[2] + "</retMDFe>";
		case "eventoMDFe":
			return evento(r, "MDFe", MDFE, "3.00");
		case "consMDFeNaoEnc":
			StringBuilder abertos = new StringBuilder();
			for (Doc d : docs.values()) {
				if (d.chave.startsWith("58", 20) && d.emit.equals(v(r, "CNPJ")) && !d.cancelado && !d.encerrado) {
					abertos.append("<infMDFe><chMDFe>" + d.chave + "</chMDFe><nProt>" + d.nProt + "</nProt></infMDFe>");
				}
			}
			return "<retConsMDFeNaoEnc versao=\"3.00\" xmlns=\"" + MDFE + "\"><tpAmb>" + v(r, "tpAmb") + "</tpAmb><verAplic>" + VER + "</verAplic>"
					+ (abertos.length() > 0 ? "<cStat>111</cStat><xMotivo>Consulta de Nao Encerrados localizou MDF-e</xMotivo>"
							: "<cStat>112</cStat><xMotivo>Consulta de Nao Encerrados nao localizou MDF-e</xMotivo>")
					+ "<cUF>" + v(cabec, "cUF") + "</cUF>" + abertos + "</retConsMDFeNaoEnc>";
		case "consStatServMDFe":
			return status("retConsStatServMDFe", "3.00", MDFE, r, v(cabec, "cUF"));
		default:
			throw new IllegalArgumentException("Servico nao atendido: " + r.getLocalName());
		}
	}

	/** Lote de NF-e: síncrono (indSinc 1) devolve os protocolos; assíncrono guarda-os sob um recibo. */
	private String autorizacaoNFe(Element envi) throws Exception {
		StringBuilder prots = new StringBuilder();
		for (Element nfe : filhos(envi, "NFe")) {
			prots.append(autoriza(nfe, "NFe", "4.00")[2]);
		}
		String cUF = v(envi, "cUF"), tpAmb = v(envi, "tpAmb"), ret = "<retEnviNFe versao=\"4.00\" xmlns=\"" + NFE + "\"><tpAmb>" + tpAmb + "</tpAmb><verAplic>" + VER + "</verAplic>";
		if ("1".equals(v(envi, "indSinc"))) {
			return ret + "<cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>" + cUF + "</cUF><dhRecbto>" + agora() + "</dhRecbto>" + prots + "</retEnviNFe>";
		}
		String nRec = cUF + String.format("%013d", ++seqRec);
		lotes.put(nRec, new String[] { cUF, prots.toString() });
		return ret + "<cStat>103</cStat><xMotivo>Lote recebido com sucesso</xMotivo><cUF>" + cUF + "</cUF><dhRecbto>" + agora() + "</dhRecbto><infRec><nRec>" + nRec
				+ "</nRec><tMed>1</tMed></infRec></retEnviNFe>";
	}

	/** Autoriza ou rejeita um NFe/MDFe; devolve {cStat, xMotivo, protNFe/protMDFe}. */
	private String[] autoriza(Element d, String tipo, String versao) throws Exception {
		boolean mdfe = "MDFe".equals(tipo);
		String nome = mdfe ? "MDF-e" : "NF-e", chave = el(d, "inf" + tipo).getAttribute("Id").replaceAll("\\D", ""), dh = agora(), cUF = v(d, "cUF"), nProt = "";
		Element emit = el(d, "emit");
		String cnpj = v(emit, "CNPJ") + v(emit, "CPF"), base = cnpj + "|" + v(d, "mod") + "|" + Integer.parseInt(v(d, "serie"));
		long num = Long.parseLong(v(d, mdfe ? "nMDF" : "nNF"));
		Doc ant = docs.get(chave);
		String outra = numeros.get(base + "|" + num);
		// Only the signature, the check digit, duplicity and inutilização are tested, in that
		// order. The real authoriser also checks the schema, the issue date, the emitter's IE and
		// credential, and many other rules.
		String res = !assinado(d) ? REJ297 : !dvOk(chave) ? REJ236 : ant != null ? "204 Rejeicao: Duplicidade de " + nome + " [nProt:" + ant.nProt + "]"
				: outra != null ? "539 Rejeicao: Duplicidade de " + nome + ", com diferenca na Chave de Acesso [ch" + tipo + ":" + outra + "][nProt:" + docs.get(outra).nProt + "]"
				: inutilizada(base, num, num) ? "206 Rejeicao: " + nome + " ja esta inutilizada na Base de dados da SEFAZ" : "100 Autorizado o uso " + (mdfe ? "do " : "da ") + nome;
		String cStat = res.substring(0, 3), motivo = res.substring(4);
		if (cStat.equals("100")) {
			nProt = protocolo(cUF);
		}
		String prot = "<prot" + tipo + " versao=\"" + versao + "\"><infProt><tpAmb>" + v(d, "tpAmb") + "</tpAmb><verAplic>" + VER + "</verAplic><ch" + tipo + ">" + chave + "</ch" + tipo
				+ "><dhRecbto>" + dh + "</dhRecbto>" + (nProt.isEmpty() ? "" : "<nProt>" + nProt + "</nProt><digVal>" + v(d, "DigestValue") + "</digVal>") + "<cStat>" + cStat
				+ "</cStat><xMotivo>" + motivo + "</xMotivo></infProt></prot" + tipo + ">";
		if (!nProt.isEmpty()) {
			Doc n = new Doc();
			n.chave = chave;
			n.xml = xml(d);
			n.prot = prot;
			n.nProt = nProt;
			n.emit = cnpj;
			n.dest = v(el(d, "dest"), "CNPJ");
			n.numero = base + "|" + num;
			n.nsu = ++seqNsu;
			docs.put(chave, n);
			numeros.put(n.numero, chave);
			cadastra(emit, "enderEmit");
			cadastra(el(d, "dest"), "enderDest");
		}
		return new String[] { cStat, motivo, prot };
	}

	private String consultaNFe(Element r) throws Exception {
		String chave = v(r, "chNFe");
		Doc d = docs.get(chave);
		String res = !dvOk(chave) ? REJ236 : d == null ? REJ217 : d.cancelado ? "101 Cancelamento de NF-e homologado" : "100 Autorizado o uso da NF-e";
		String cStat = res.substring(0, 3), motivo = res.substring(4);
		return "<retConsSitNFe versao=\"4.00\" xmlns=\"" + NFE + "\"><tpAmb>" + v(r, "tpAmb") + "</tpAmb><verAplic>" + VER + "</verAplic><cStat>" + cStat + "</cStat><xMotivo>" + motivo
				+ "</xMotivo><cUF>" + (chave.length() > 1 ? chave.substring(0, 2) : "") + "</cUF><dhRecbto>" + agora() + "</dhRecbto><chNFe>" + chave + "</chNFe>"
				+ (d == null ? "" : d.prot + String.join("", d.eventos)) + "</retConsSitNFe>";
	}

	/** Evento da NF-e (retEvento) ou do MDF-e (retEventoMDFe): cancelamento, carta de correção, encerramento, manifestação. */
	private String evento(Element ev, String tipo, String ns, String versao) throws Exception {
		String chave = v(ev, "ch" + tipo), tp = v(ev, "tpEvento"), seq = v(ev, "nSeqEvento"), nome = "MDFe".equals(tipo) ? "MDF-e" : "NF-e", nProt = "";
		Doc d = docs.get(chave);
		// No deadline is applied to cancellation events, and the event's author is not matched
		// against the signing certificate, unlike the real service, which rejects late
		// cancellations and foreign authors.
		String res = !assinado(ev) ? REJ297 : !dvOk(chave) ? REJ236 : d == null ? REJ217.replace("NF-e", nome) : eventos.contains(chave + tp + seq) ? "573 Rejeicao: Duplicidade de Evento"
				: d.cancelado && !tp.startsWith("2102") ? "218 Rejeicao: " + nome + " ja esta cancelada na base de dados da SEFAZ"
				: tp.matches("11011[12]") && !d.nProt.equals(v(ev, "nProt")) ? "222 Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado"
				: "135 Evento registrado e vinculado a " + nome;
		String cStat = res.substring(0, 3), motivo = res.substring(4);
		if (cStat.equals("135")) {
			nProt = protocolo(v(ev, "cOrgao"));
			eventos.add(chave + tp + seq);
			d.cancelado |= "110111".equals(tp);
			d.encerrado |= "110112".equals(tp);
			if (tp.startsWith("2102")) {
				d.manifestantes.add(v(ev, "CNPJ") + v(ev, "CPF"));
			}
		}
		String ret = "<infEvento><tpAmb>" + v(ev, "tpAmb") + "</tpAmb><verAplic>" + VER + "</verAplic><cOrgao>" + v(ev, "cOrgao") + "</cOrgao><cStat>" + cStat + "</cStat><xMotivo>" + motivo
				+ "</xMotivo><ch" + tipo + ">" + chave + "</ch" + tipo + "><tpEvento>" + tp + "</tpEvento><xEvento>" + esc(v(ev, "descEvento")) + "</xEvento><nSeqEvento>" + seq
				+ "</nSeqEvento><dhRegEvento>" + agora() + "</dhRegEvento>" + (nProt.isEmpty() ? "" : "<nProt>" + nProt + "</nProt>") + "</infEvento>";
		ret = "MDFe".equals(tipo) ? "<retEventoMDFe versao=\"3.00\" xmlns=\"" + MDFE + "\">" + ret + "</retEventoMDFe>" : "<retEvento versao=\"1.00\">" + ret + "</retEvento>";
		if (!nProt.isEmpty()) {
			d.eventos.add("<procEvento" + tipo + " versao=\"" + versao + "\" xmlns=\"" + ns + "\">" + xml(ev) + ret + "</procEvento" + tipo + ">");
		}
		return ret;
	}

	private String inutilizacao(Element r) throws Exception {
		String base = v(r, "CNPJ") + "|" + v(r, "mod") + "|" + Integer.parseInt(v(r, "serie")), nProt = "";
		long ini = Long.parseLong(v(r, "nNFIni")), fim = Long.parseLong(v(r, "nNFFin"));
		boolean usado = false;
		for (String n : numeros.keySet()) {
			long num = Long.parseLong(n.substring(n.lastIndexOf('|') + 1));
			usado |= n.startsWith(base + "|") && num >= ini && num <= fim;
		}
		String res = !assinado(r) ? REJ297 : usado ? "241 Rejeicao: Um numero da faixa ja foi utilizado"
				: inutilizada(base, ini, fim) ? "256 Rejeicao: Uma NF-e da faixa ja esta inutilizada na Base de dados da SEFAZ" : "102 Inutilizacao de numero homologado";
		String cStat = res.substring(0, 3), motivo = res.substring(4);
		if (cStat.equals("102")) {
			nProt = protocolo(v(r, "cUF"));
			inutilizadas.computeIfAbsent(base, k -> new ArrayList<>()).add(new long[] { ini, fim });
		}
		StringBuilder s = new StringBuilder("<retInutNFe versao=\"4.00\" xmlns=\"" + NFE + "\"><infInut><tpAmb>" + v(r, "tpAmb") + "</tpAmb><verAplic>" + VER + "</verAplic><cStat>"
				+ cStat + "</cStat><xMotivo>" + motivo + "</xMotivo>");
		for (String c : new String[] { "cUF", "ano", "CNPJ", "mod", "serie", "nNFIni", "nNFFin" }) {
			s.append("<" + c + ">" + v(r, c) + "</" + c + ">");
		}
		return s + "<dhRecbto>" + agora() + "</dhRecbto>" + (nProt.isEmpty() ? "" : "<nProt>" + nProt + "</nProt>") + "</infInut></retInutNFe>";
	}

	/** Distribuição DF-e (Ambiente Nacional): as NF-e em que o CNPJ é destinatário, por NSU, ou uma pela chave. */
	private String distribuicao(Element r) throws Exception {
		String cnpj = v(r, "CNPJ"), chave = v(r, "chNFe"), cStat = "137", motivo = "Nenhum documento localizado";
		long ult = chave.isEmpty() ? Long.parseLong(v(r, "ultNSU")) : Long.MAX_VALUE, max = 0, ultLote = -1;
		StringBuilder lote = new StringBuilder();
		int n = 0;
		for (Doc d : docs.values()) {
			if (d.chave.startsWith("55", 20) && cnpj.equals(d.dest)) {
				max = Math.max(max, d.nsu);
				if (d.nsu > ult && n++ < 50) {
					lote.append(docZip(d, cnpj));
					ultLote = d.nsu;
				}
			}
		}
		Doc d = docs.get(chave);
		if (d != null && (cnpj.equals(d.emit) || cnpj.equals(d.dest))) {
			lote.append(docZip(d, cnpj));
		} else if (d != null) {
			cStat = REJ640.substring(0, 3);
			motivo = REJ640.substring(4);
		}
		ult = ultLote < 0 ? max : ultLote;
		if (lote.length() > 0) {
			cStat = "138";
			motivo = "Documento localizado";
		}
		return "<retDistDFeInt versao=\"1.01\" xmlns=\"" + NFE + "\"><tpAmb>" + v(r, "tpAmb") + "</tpAmb><verAplic>" + VER + "</verAplic><cStat>" + cStat + "</cStat><xMotivo>" + motivo
				+ "</xMotivo><dhResp>" + agora() + "</dhResp><ultNSU>" + String.format("%015d", ult) + "</ultNSU><maxNSU>" + String.format("%015d", max) + "</maxNSU>"
				+ (lote.length() > 0 ? "<loteDistDFeInt>" + lote + "</loteDistDFeInt>" : "") + "</retDistDFeInt>";
	}

	/** nfeProc para o emitente ou o destinatário que manifestou; senão o resumo (resNFe). */
	private String docZip(Doc d, String cnpj) throws Exception {
		boolean completo = liberado(d, cnpj);
		String xml = completo ? proc(d) : resumo(d);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(xml.getBytes(UTF_8));
		}
		return "<docZip NSU=\"" + String.format("%015d", d.nsu) + "\" schema=\"" + (completo ? "procNFe_v4.00.xsd" : "resNFe_v1.01.xsd") + "\">"
				+ Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</docZip>";
	}

	private String resumo(Doc d) throws Exception {
		Element nfe = parse(d.xml).getDocumentElement(), emit = el(nfe, "emit");
		return "<resNFe versao=\"1.01\" xmlns=\"" + NFE + "\"><chNFe>" + d.chave + "</chNFe><CNPJ>" + d.emit + "</CNPJ><xNome>" + esc(v(emit, "xNome")) + "</xNome><IE>" + v(emit, "IE")
				+ "</IE><dhEmi>" + v(nfe, "dhEmi") + "</dhEmi><tpNF>" + v(nfe, "tpNF") + "</tpNF><vNF>" + v(nfe, "vNF") + "</vNF><digVal>" + v(nfe, "DigestValue") + "</digVal><dhRecbto>"
				+ v(parse(d.prot).getDocumentElement(), "dhRecbto") + "</dhRecbto><nProt>" + d.nProt + "</nProt><cSitNFe>" + (d.cancelado ? "3" : "1") + "</cSitNFe></resNFe>";
	}

	private String download(Element r) {
		String chave = v(r, "chNFe"), cnpj = v(r, "CNPJ");
		Doc d = docs.get(chave);
		String res = d == null ? REJ217 : !cnpj.equals(d.emit) && !cnpj.equals(d.dest) ? REJ640
				: !liberado(d, cnpj) ? "633 Rejeicao: NF-e indisponivel para download devido a ausencia de Manifestacao do Destinatario" : "140 Download disponibilizado";
		String cStat = res.substring(0, 3), motivo = res.substring(4), proc = cStat.equals("140") ? "<procNFe schema=\"procNFe_v4.00.xsd\">" + proc(d) + "</procNFe>" : "";
		return "<retDownloadNFe versao=\"1.00\" xmlns=\"" + NFE + "\"><tpAmb>" + v(r, "tpAmb") + "</tpAmb><verAplic>" + VER
				+ "</verAplic><cStat>139</cStat><xMotivo>Pedido de Download processado</xMotivo><dhResp>" + agora() + "</dhResp><retNFe><chNFe>" + chave + "</chNFe><cStat>" + cStat
				+ "</cStat><xMotivo>" + motivo + "</xMotivo>" + proc + "</retNFe></retDownloadNFe>";
	}

	private static boolean liberado(Doc d, String cnpj) {
		return cnpj.equals(d.emit) || cnpj.equals(d.dest) && d.manifestantes.contains(cnpj);
	}

	private static String proc(Doc d) {
		return "<nfeProc versao=\"4.00\" xmlns=\"" + NFE + "\">" + d.xml + d.prot + "</nfeProc>";
	}

	private String status(String raiz, String versao, String ns, Element r, String cUF) {
		// Always reports 107, service in operation, whereas real servers can report the service as
		// stopped or unavailable.
		return "<" + raiz + " versao=\"" + versao + "\" xmlns=\"" + ns + "\"><tpAmb>" + v(r, "tpAmb") + "</tpAmb><verAplic>" + VER + "</verAplic><cStat>107</cStat><xMotivo>Servico em Operacao</xMotivo><cUF>"
				+ cUF + "</cUF><dhRecbto>" + agora() + "</dhRecbto><tMed>1</tMed></" + raiz + ">";
	}

	/** Guarda o emitente ou destinatário contribuinte (com IE) para a consulta de cadastro. */
	private void cadastra(Element p, String ender) {
		Element e = el(p, ender);
		if (v(p, "CNPJ").isEmpty() || v(p, "IE").isEmpty()) {
			return;
		}
		StringBuilder s = new StringBuilder("<infCad><IE>" + v(p, "IE") + "</IE><CNPJ>" + v(p, "CNPJ") + "</CNPJ><UF>" + v(e, "UF") + "</UF><cSit>1</cSit><indCredNFe>4</indCredNFe>"
				+ "<indCredCTe>4</indCredCTe><xNome>" + esc(v(p, "xNome")) + "</xNome><ender>");
		for (String c : new String[] { "xLgr", "nro", "xBairro", "cMun", "xMun", "CEP" }) {
			s.append(v(e, c).isEmpty() ? "" : "<" + c + ">" + esc(v(e, c)) + "</" + c + ">");
		}
		cadastros.put(v(p, "CNPJ") + "|" + v(e, "UF"), s + "</ender></infCad>");
	}

	private boolean inutilizada(String base, long ini, long fim) {
		for (long[] f : inutilizadas.getOrDefault(base, List.of())) {
			if (ini <= f[1] && fim >= f[0]) {
				return true;
			}
		}
		return false;
	}

	/** Protocolo de 15 dígitos: 1, UF, ano e sequência. */
	private String protocolo(String cUF) {
		return "1" + String.format("%2s", cUF).replace(' ', '0') + OffsetDateTime.now().getYear() % 100 + String.format("%010d", ++seqProt);
	}

	/** Dígito verificador (módulo 11, pesos 2 a 9 da direita) sobre os 43 primeiros dígitos da chave. */
	static boolean dvOk(String chave) {
		if (!chave.matches("\\d{44}")) {
			return false;
		}
		int soma = 0;
		for (int i = 42, p = 2; i >= 0; i--, p = p == 9 ? 2 : p + 1) {
			soma += (chave.charAt(i) - '0') * p;
		}
		int dv = 11 - soma % 11;
		return (dv >= 10 ? 0 : dv) == chave.charAt(43) - '0';
	}

	/** Todas as assinaturas XML-DSig (RSA-SHA1, certificado no KeyInfo) dentro de e conferem, e há ao menos uma. */
	private static boolean assinado(Element e) {
		// Checks each signature only against the public key of the certificate in its own KeyInfo,
		// with secure validation turned off. The real SEFAZ also checks the certificate chain, its
		// validity and that it belongs to the emitter's CNPJ.
		try {
			NodeList todos = e.getOwnerDocument().getElementsByTagName("*");
			for (int i = 0; i < todos.getLength(); i++) {
				if (((Element) todos.item(i)).hasAttribute("Id")) {
					((Element) todos.item(i)).setIdAttribute("Id", true);
				}
			}
			NodeList sigs = e.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			for (int i = 0; i < sigs.getLength(); i++) {
				DOMValidateContext ctx = new DOMValidateContext(CERTIFICADO, sigs.item(i));
				ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
				if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx)) {
					return false;
				}
			}
			return sigs.getLength() > 0;
		} catch (Exception ex) {
			return false;
		}
	}

	private static final KeySelector CERTIFICADO = new KeySelector() {
		public KeySelectorResult select(KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c) throws KeySelectorException {
			for (Object o : ki == null ? List.of() : ki.getContent()) {
				for (Object x : o instanceof X509Data ? ((X509Data) o).getContent() : List.of()) {
					if (x instanceof X509Certificate) {
						PublicKey chave = ((X509Certificate) x).getPublicKey();
						return () -> chave;
					}
				}
			}
			throw new KeySelectorException("Assinatura sem certificado X509");
		}
	};

	// ---------------------------------------------------------------- XML

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
	}

	private static String xml(Node n) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(sw));
		return sw.toString();
	}

	private static Element primeiro(Element e) {
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Element filho(Element e, String nome) {
		for (Element f : filhos(e, nome)) {
			return f;
		}
		return null;
	}

	private static List<Element> filhos(Element e, String nome) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && nome.equals(n.getLocalName())) {
				l.add((Element) n);
			}
		}
		return l;
	}

	/** Primeiro descendente com este nome local, ou null. */
	private static Element el(Element e, String nome) {
		return e == null ? null : (Element) e.getElementsByTagNameNS("*", nome).item(0);
	}

	/** Texto do primeiro descendente com este nome local, ou vazio. */
	private static String v(Element e, String nome) {
		Element f = el(e, nome);
		return f == null ? "" : f.getTextContent().trim();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String uf(String sigla) {
		int i = "RO AC AM RR PA AP TO MA PI CE RN PB PE AL SE BA MG ES RJ SP PR SC RS MS MT GO DF".indexOf(sigla);
		return sigla.length() != 2 || i < 0 || i % 3 != 0 ? "" : "11 12 13 14 15 16 17 21 22 23 24 25 26 27 28 29 31 32 33 35 41 42 43 50 51 52 53".substring(i, i + 2);
	}

	private static String agora() {
		return OffsetDateTime.now(ZoneOffset.ofHours(-3)).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}
}
