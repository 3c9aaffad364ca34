package erp.nfe.objetosV400;

import erp.nfe.FuncoesNFe400;

/** Assinatura de XML em texto (inutilização ou evento) com o certificado da NF-e. */
public class AssinarXml1 {

	public static String lerXML(String arquivo) throws Exception {
		return FuncoesNFe400.arqXmlToString(arquivo);
	}

	public String assinaEnvEvento(String xml) throws Exception {
		// The NF-e certificate ("55") is always used. Text containing "<infInut" signs infInut,
		// anything else signs infEvento.
		return AssinarXml.assinar(xml, xml.contains("<infInut") ? "infInut" : "infEvento", "55");
	}
}
