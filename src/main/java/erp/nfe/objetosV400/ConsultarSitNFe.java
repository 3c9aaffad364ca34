package erp.nfe.objetosV400;

import erp.funcoes.Funcoes;
import erp.nfe.utilV400.UrlWebServices;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

/** Consulta a situação da NF-e/NFC-e pela chave de acesso (consSitNFe). */
public class ConsultarSitNFe {

	/** iCodEstado nulo consulta a UF da filial. Devolve o retConsSitNFe, ou vazio se a consulta falhou. */
	public String consultaSitNFe(String chave, String sCodDocFisc, Integer iCodEstado) {
		try {
			// Only "65" selects NFC-e, for both tpAmb and the service. Any other code goes to
			// NF-e.
			boolean nfce = "65".equals(sCodDocFisc);
			String xml = "<consSitNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><tpAmb>" + (nfce ? Aplicativo.AmbienteNFCe : Aplicativo.AmbienteNFe)
					+ "</tpAmb><xServ>CONSULTAR</xServ><chNFe>" + chave + "</chNFe></consSitNFe>";
			// iCodEstado only reaches the NF-e address. NFC-e always uses its own service,
			// whatever the state passed.
			return XmlUtil.enviar(nfce ? UrlWebServices.NFCeConsultaProtocolo() : UrlWebServices.NFeConsultaProtocolo(Aplicativo.TipoEmissaoNFe, iCodEstado),
					sCodDocFisc, "NFeConsultaProtocolo4", "nfeConsultaNF", xml);
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro - Consultando a situação na SEFAZ!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
			return "";
		}
	}
}
