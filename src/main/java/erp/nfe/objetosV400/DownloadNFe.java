package erp.nfe.objetosV400;

import erp.funcoes.Funcoes;
import erp.nfe.utilV400.UrlWebServices;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

/** Download do XML de uma NF-e destinada à empresa (serviço NfeDownloadNF do Ambiente Nacional). */
public class DownloadNFe {

	private static final String NS = "http://www.portalfiscal.inf.br/nfe/wsdl/NfeDownloadNF";

	/** Devolve o retDownloadNFe, ou vazio se o pedido falhou. */
	public String download(String sCNPJ, String sChave, String sCodDocFisc) {
		try {
			String xml = "<downloadNFe versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><tpAmb>" + Aplicativo.AmbienteNFe
					+ "</tpAmb><xServ>DOWNLOAD NFE</xServ><CNPJ>" + sCNPJ + "</CNPJ><chNFe>" + sChave.trim() + "</chNFe></downloadNFe>";
			// cUF 91 identifies the national environment that serves this download. tpAmb comes
			// from the NF-e environment, whatever sCodDocFisc is. The key is trimmed, the CNPJ is
			// not.
			return XmlUtil.enviarSoap(UrlWebServices.downloadXml().toString(), sCodDocFisc, NS + "/nfeDownloadNF",
					"<nfeCabecMsg xmlns=\"" + NS + "\"><cUF>91</cUF><versaoDados>1.00</versaoDados></nfeCabecMsg>", "<nfeDadosMsg xmlns=\"" + NS + "\">" + xml + "</nfeDadosMsg>");
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro - Fazendo o download da NF-e!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
			return "";
		}
	}
}
