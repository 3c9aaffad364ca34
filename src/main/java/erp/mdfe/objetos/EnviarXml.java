package erp.mdfe.objetos;

import erp.funcoes.Funcoes;
import erp.mdfe.FuncoesMDFe300;
import erp.mdfe.util.UrlWebServices;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/** Transmite o MDF-e assinado à recepção síncrona (MDFeRecepcaoSinc): o XML vai compactado com GZip em Base64. */
public class EnviarXml {

	/** Devolve o retorno da SEFAZ (retMDFe), ou vazio se a transmissão falhou. */
	public String transmitir(String arqXmlAssinado, String sCodDocFisc) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
				// The XML declaration is removed, and the text is encoded as UTF-8 before
				// compressing.
				gz.write(XmlUtil.semDeclaracao(FuncoesMDFe300.arqXmlToString(arqXmlAssinado)).getBytes("UTF-8"));
			}
			// The Base64 text of the GZip bytes goes straight inside mdfeDadosMsg.
			return enviarMDFe(UrlWebServices.MDFeRecepcaoSinc(), "MDFeRecepcaoSinc", "mdfeRecepcao", Base64.getEncoder().encodeToString(bytes.toByteArray()), sCodDocFisc);
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro - Transmitindo o MDF-e à SEFAZ!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
			// Any failure returns an empty string, not null.
			return "";
		}
	}

	/** Envelope do MDF-e 3.00: cabeçalho mdfeCabecMsg com a UF da filial e corpo mdfeDadosMsg. */
	static String enviarMDFe(URL url, String sServico, String sAcao, String sDados, String sCodDocFisc) throws Exception {
		// The namespace comes from the service name; the SOAP action appends the operation, as in
		// …/wsdl/MDFeRecepcaoSinc/mdfeRecepcao.
		String ns = "http://www.portalfiscal.inf.br/mdfe/wsdl/" + sServico;
		// cUF is the IBGE code of the filial's UF, read through Aplicativo.con on every call.
		return XmlUtil.enviarSoap(url.toString(), sCodDocFisc, ns + "/" + sAcao, "<mdfeCabecMsg xmlns=\"" + ns + "\"><cUF>" + Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con))
				+ "</cUF><versaoDados>3.00</versaoDados></mdfeCabecMsg>", "<mdfeDadosMsg xmlns=\"" + ns + "\">" + sDados + "</mdfeDadosMsg>");
	}
}
