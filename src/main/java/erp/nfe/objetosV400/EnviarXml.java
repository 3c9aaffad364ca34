package erp.nfe.objetosV400;

import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;
import erp.nfe.utilV400.UrlWebServices;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

/** Transmite o lote (enviNFe) assinado ao serviço de autorização da NF-e ou NFC-e. */
public class EnviarXml {

	/** Devolve o retorno da SEFAZ (retEnviNFe), ou vazio se a transmissão falhou. */
	public String transmitir(String arqXmlAssinado, String sCodDocFisc) {
		try {
			String xml = FuncoesNFe400.arqXmlToString(arqXmlAssinado);
			// "65" goes to NFC-e authorization. Any other code, null included, goes to NF-e with
			// the current emission type. A read failure returns empty.
			return XmlUtil.enviar("65".equals(sCodDocFisc) ? UrlWebServices.NFCeAutorizacao() : UrlWebServices.NFeAutorizacao(Aplicativo.TipoEmissaoNFe),
					sCodDocFisc, "NFeAutorizacao4", "nfeAutorizacaoLote", xml);
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro - Transmitindo o XML à SEFAZ!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
			return "";
		}
	}
}
