package erp.mdfe.util;

import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

import java.net.MalformedURLException;
import java.net.URL;

/** Endereços dos web services do MDF-e (SVRS, autorizador de todas as UFs) conforme o ambiente do MDF-e. */
public class UrlWebServices {

	public static URL MDFeRecepcaoSinc() throws MalformedURLException {
		return servico("MDFeRecepcaoSinc");
	}

	public static URL MDFeRecepcaoEvento() throws MalformedURLException {
		return servico("MDFeRecepcaoEvento");
	}

	public static URL MDFeConsNaoEnc() throws MalformedURLException {
		return servico("MDFeConsNaoEnc");
	}

	public static URL MDFeStatusServico() throws MalformedURLException {
		return servico("MDFeStatusServico");
	}

	/** Página de consulta pública do QR Code do DAMDFE. */
	public static URL consultaQrCode() throws MalformedURLException {
		// Fixed address, the same for both environments.
		return new URL("https://dfe-portal.svrs.rs.gov.br/mdfe/qrCode");
	}

	private static URL servico(String sServico) throws MalformedURLException {
		// Ambiente "2" adds -homologacao to the host, any other value keeps the production host;
		// the path repeats the service name before .asmx.
		return new URL(XmlUtil.endereco("https://mdfe" + ("2".equals(Aplicativo.AmbienteMDFe) ? "-homologacao" : "") + ".svrs.rs.gov.br/ws/" + sServico + "/" + sServico + ".asmx"));
	}
}
