package erp.nfe.objetosV400;

import erp.funcoes.Funcoes;
import erp.nfe.utilV400.UrlWebServices;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

/** Consulta o resultado do processamento de um lote pelo número do recibo (consReciNFe). */
public class ConsultarResEnvNFe {

	/** Devolve o retConsReciNFe, ou vazio se a consulta falhou. */
	public String consultaResEnvNFe(String sRecibo, String sCodDocFisc) {
		try {
			// Only "65" selects NFC-e, for both tpAmb and the service. Any other code, null
			// included, is NF-e with the NF-e environment and emission type.
			boolean nfce = "65".equals(sCodDocFisc);
			String xml = "<consReciNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><tpAmb>" + (nfce ? Aplicativo.AmbienteNFCe : Aplicativo.AmbienteNFe)
					+ "</tpAmb><nRec>" + sRecibo.trim() + "</nRec></consReciNFe>";
			return XmlUtil.enviar(nfce ? UrlWebServices.NFCeRetAutorizacao() : UrlWebServices.NFeRetAutorizacao(Aplicativo.TipoEmissaoNFe),
					sCodDocFisc, "NFeRetAutorizacao4", "nfeRetAutorizacaoLote", xml);
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro - Consultando o recibo na SEFAZ!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
			return "";
		}
	}
}
