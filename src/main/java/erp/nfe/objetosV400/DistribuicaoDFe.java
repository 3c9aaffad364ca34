package erp.nfe.objetosV400;

import erp.funcoes.Funcoes;
import erp.nfe.utilV400.UrlWebServices;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/** Distribuição de DF-e de interesse do destinatário (Ambiente Nacional): por último NSU ou por chave de acesso. */
public class DistribuicaoDFe {

	private static final String NS = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe";

	/** sNSUouChave com 44 dígitos consulta a chave; senão pede os documentos após esse NSU. Devolve o retDistDFeInt. */
	public static String consultarSefaz(String sCNPJ, String sNSUouChave) throws Exception {
		String sConsulta = sNSUouChave == null ? "" : sNSUouChave.trim();
		// Length alone decides: 44 characters after trim is a key, anything else is an NSU. Null
		// or empty becomes "0" before strZero with width 15.
		sConsulta = sConsulta.length() == 44 ? "<consChNFe><chNFe>" + sConsulta + "</chNFe></consChNFe>"
				: "<distNSU><ultNSU>" + Funcoes.strZero(sConsulta.isEmpty() ? "0" : sConsulta, 15) + "</ultNSU></distNSU>";
		// tpAmb always comes from the NF-e environment, and cUFAutor from the branch's UF.
		String xml = "<distDFeInt versao=\"1.01\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><tpAmb>" + Aplicativo.AmbienteNFe + "</tpAmb><cUFAutor>"
				+ Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con)) + "</cUFAutor><CNPJ>" + sCNPJ + "</CNPJ>" + sConsulta + "</distDFeInt>";
		// The SOAP action is the namespace plus "/nfeDistDFeInteresse", and no header element is
		// sent.
		return XmlUtil.enviarSoap(UrlWebServices.distribuicaoDFe().toString(), "55", NS + "/nfeDistDFeInteresse", null,
				"<nfeDistDFeInteresse xmlns=\"" + NS + "\"><nfeDadosMsg>" + xml + "</nfeDadosMsg></nfeDistDFeInteresse>");
	}

	/** Conteúdo de um docZip: Base64 de um XML compactado com GZip. */
	public static String lerDocZip(String sBase64) throws Exception {
		// The MIME decoder tolerates line breaks inside the Base64. Invalid Base64 or non-GZip
		// content throws to the caller.
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(sBase64.trim())))) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
