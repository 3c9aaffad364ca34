package erp.mdfe.objetos;

import erp.funcoes.Funcoes;
import erp.mdfe.FuncoesMDFe300;
import erp.nfe.objetosV400.GerarNFeProc;
import erp.telas.Aplicativo;

/** Monta o XML de distribuição (mdfeProc): o MDF-e assinado com o protocolo de autorização da SEFAZ. */
public class GerarMDFeProc {

	/** Devolve o mdfeProc, ou vazio se o retorno não traz a autorização deste MDF-e. */
	public String gerarXmlMDFeProc(String arqXmlAssinado, String arqXmlRetorno, String sCodDocFisc) {
		try {
			// Reuses the NF-e proc builder with the MDF-e root name, layout 3.00 and the MDF-e
			// namespace.
			return GerarNFeProc.gerarXmlProc(FuncoesMDFe300.arqXmlToString(arqXmlAssinado), FuncoesMDFe300.arqXmlToString(arqXmlRetorno), "MDFe", "3.00",
					"http://www.portalfiscal.inf.br/mdfe", false);
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro - Gerando o XML de distribuição do MDF-e!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
			// Any error, such as an unreadable file, shows a message and returns empty.
			return "";
		}
	}
}
