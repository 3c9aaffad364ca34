package erp.nfe.objetosV400;

import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;
import erp.nfe.utilV400.UrlWebServices;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

import java.net.URL;

/** Envia o XML assinado de eventos da NF-e (cancelamento, carta de correção, manifestação) à recepção de eventos. */
public class EnviarXmlEvento {

	/**
	 * sWebService é o endereço do serviço; vazio usa o da UF da filial (ou o nacional, para eventos com cOrgao 91).
	 * Devolve o retEnvEvento, ou vazio se o envio falhou.
	 */
	public String enviarXmlEnvEvento(String arqEnvEvento, String sCodDocFisc, String sEvento, String sWebService) {
		try {
			String xml = FuncoesNFe400.arqXmlToString(arqEnvEvento);
			URL url;
			// A non-blank address always wins over the document model and the cOrgao found in the
			// XML.
			if (sWebService != null && sWebService.trim().length() > 0) {
				url = new URL(sWebService.trim());
			} else if ("65".equals(sCodDocFisc)) {
				url = UrlWebServices.NFCeRecepcaoEvento();
			} else {
				// cOrgao comes from the first "<cOrgao>" by plain text search, 8 being its length.
				// A missing tag passes empty; a missing closing tag throws into the catch.
				int i = xml.indexOf("<cOrgao>");
				url = UrlWebServices.NFeRecepcaoEvento(i < 0 ? "" : xml.substring(i + 8, xml.indexOf("</cOrgao>")));
			}
			return XmlUtil.enviar(url, sCodDocFisc, "NFeRecepcaoEvento4", "nfeRecepcaoEvento", xml);
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro - Enviando o evento " + sEvento + " à SEFAZ!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
			return "";
		}
	}
}
