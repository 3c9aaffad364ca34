package erp.nfe.objetosV400;

import erp.funcoes.Funcoes;
import erp.nfe.utilV400.UrlWebServices;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

/** Consulta o cadastro de contribuinte do ICMS (ConsCad) do destinatário. */
public class ConsultarCadastro {

	/** sCodUF é o código IBGE da UF, sUF a sigla. Devolve o retConsCad, ou vazio se a consulta falhou. */
	public String consultar(String sCodUF, String sUF, String sCNPJ) {
		try {
			// Non-digits are stripped, so "12.345.678/0001-90" is sent as "12345678000190". A null
			// CNPJ throws into the catch and returns empty.
			String xml = "<ConsCad versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infCons><xServ>CONS-CAD</xServ><UF>" + sUF + "</UF><CNPJ>"
					+ sCNPJ.replaceAll("\\D", "") + "</CNPJ></infCons></ConsCad>";
			// sCodUF must parse as an integer. A non-numeric code also ends in the catch with an
			// empty result.
			return XmlUtil.enviar(UrlWebServices.NFeConsultaCadastro(Integer.parseInt(sCodUF)), "55", "CadConsultaCadastro4", "consultaCadastro", xml);
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro - Consultando o cadastro na SEFAZ!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
			return "";
		}
	}
}
