package erp.mdfe.objetos;

import erp.mdfe.util.UrlWebServices;
import erp.nfe.utilV400.XmlUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

/** Consulta o status do serviço do MDF-e (consStatServMDFe). */
public class ConsStatusServico {

	/** Com certificado A1 usa o arquivo e a senha dados; com A3, o certificado do MDF-e. Devolve o retConsStatServMDFe. */
	public String consultar(String ambiente, String certDigEmUso, String caminhoCertificado, String senhaCertificado, String arquivoCacerts) throws Exception {
		String sCodDocFisc = "58";
		if ("A1".equals(certDigEmUso)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(caminhoCertificado)) {
				ks.load(in, senhaCertificado.toCharArray());
			}
			// Uses the first alias in the PKCS12 file; a file with no entries throws
			// NoSuchElementException.
			String alias = ks.aliases().nextElement();
			XmlUtil.registraCertificado(new KeyStore.PrivateKeyEntry((PrivateKey) ks.getKey(alias, senhaCertificado.toCharArray()), ks.getCertificateChain(alias)), arquivoCacerts);
			// After the A1 key is registered the document code is cleared to null; with any other
			// certificate type "58" stays.
			sCodDocFisc = null;
		}
		return EnviarXml.enviarMDFe(UrlWebServices.MDFeStatusServico(), "MDFeStatusServico", "mdfeStatusServicoMDF", "<consStatServMDFe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/mdfe\"><tpAmb>"
				+ ambiente + "</tpAmb><xServ>STATUS</xServ></consStatServMDFe>", sCodDocFisc);
	}
}
