/*
 * Shows the identity and validity of the certificate loaded for model code "58". XmlUtil pairs
 * that code with the MDF-e password. The code walks every alias in the shared keystore and gathers
 * each certificate's subject, issuer and validity dates into one information dialog.
 */
package erp.nfe.objetosV400;

import erp.funcoes.CertificadoDigital;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

/** Mostra os dados do certificado digital em uso no MDF-e: titular, emissor e validade. */
public class InfoCertificado {

	public void infoCert() throws Exception {
		// This must run before the loop, which reads Aplicativo.ks.
		CertificadoDigital.Conectar("58");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		StringBuilder info = new StringBuilder();
		for (Enumeration<String> al = Aplicativo.ks.aliases(); al.hasMoreElements();) {
			String alias = al.nextElement();
			X509Certificate cert = (X509Certificate) Aplicativo.ks.getCertificate(alias);
			if (cert != null) {
				info.append("Alias: ").append(alias).append("\nTitular: ").append(cert.getSubjectX500Principal().getName()).append("\nEmissor: ")
						.append(cert.getIssuerX500Principal().getName()).append("\nVálido de ").append(sdf.format(cert.getNotBefore())).append(" até ")
						.append(sdf.format(cert.getNotAfter())).append("\n\n");
			}
		}
		Funcoes.mensagemInforma(null, info.length() == 0 ? "Nenhum certificado encontrado!" : info.toString().trim());
	}
}

