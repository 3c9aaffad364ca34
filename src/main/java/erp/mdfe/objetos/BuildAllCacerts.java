/*
 * Opens a TLS connection to host:port only to capture the certificate chain sent in the handshake.
 * It then adds each certificate of that chain to the JKS file at Aplicativo.arquivoCacerts,
 * creating the file or extending it, and returns that file, or null when no chain was seen.
 */
package erp.mdfe.objetos;

import erp.telas.Aplicativo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Gera o arquivo cacerts (Aplicativo.arquivoCacerts) com a cadeia de certificados que o servidor apresenta. */
public class BuildAllCacerts {

	public File gerarCacerts(String host, int port) throws Exception {
		// A one-element array lets the anonymous trust manager pass the chain out of the callback.
		final X509Certificate[][] cadeia = new X509Certificate[1][];
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			public void checkClientTrusted(X509Certificate[] chain, String authType) { }
			// Records the chain without checking it, so the handshake goes on and the chain is
			// kept.
			public void checkServerTrusted(X509Certificate[] chain, String authType) { cadeia[0] = chain; }
		} }, null);
		try (SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(host, port)) {
			socket.setSoTimeout(10000);
			try {
				socket.startHandshake();
			} catch (IOException e) {
				// A handshake error after the chain was captured is ignored, since only the chain
				// is needed.
				if (cadeia[0] == null) {
					throw e;
				}
			}
		}
		if (cadeia[0] == null) {
			return null;
		}
		char[] senha = "changeit".toCharArray();
		File arquivo = new File(Aplicativo.arquivoCacerts);
		KeyStore ks = KeyStore.getInstance("JKS");
		// An existing file is loaded first, so earlier entries are kept.
		if (arquivo.isFile()) {
			try (InputStream in = new FileInputStream(arquivo)) {
				ks.load(in, senha);
			}
		} else {
			ks.load(null, senha);
		}
		for (int i = 0; i < cadeia[0].length; i++) {
			// Aliases are host-1, host-2 and so on; running again for the same host overwrites
			// those entries.
			ks.setCertificateEntry(host + "-" + (i + 1), cadeia[0][i]);
		}
		if (arquivo.getAbsoluteFile().getParentFile() != null) {
			arquivo.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(arquivo)) {
			ks.store(out, senha);
		}
		return arquivo;
	}
}
