/*
 * A commons-httpclient socket factory for TLS connections that present the emitter's certificate.
 * contexto builds one SSLContext on first use, from the certificate, the private key and an
 * optional cacerts file, and caches it; every createSocket goes through it. setFileCacerts must be
 * called before the first socket, because a later change does not reach the cached context.
 */
package erp.mdfe.objetos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/** Fábrica de sockets TLS que apresenta o certificado digital do emitente e confia na cadeia do arquivo cacerts. */
public class SocketFactoryDinamico implements ProtocolSocketFactory {

	private final X509Certificate certificate;
	private final PrivateKey privateKey;
	private String fileCacerts;
	/**
	 * Built once by contexto and then reused for every socket.
	 */
	private SSLContext ssl;

	public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	public void setFileCacerts(String fileCacerts) {
		this.fileCacerts = fileCacerts;
	}

	private SSLContext contexto() throws IOException {
		try {
			if (ssl == null) {
				char[] senha = "changeit".toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// An empty in-memory PKCS12 store that exists only to hand the key and certificate
				// to the KeyManagerFactory.
				ks.load(null, null);
				// The entry password must match the one given to kmf.init below, or the key cannot
				// be recovered.
				ks.setKeyEntry("certificado", privateKey, senha, new Certificate[] { certificate });
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, senha);
				TrustManagerFactory tmf = null;
				// Sem arquivo cacerts valem as autoridades confiáveis do Java.
				if (fileCacerts != null && new File(fileCacerts).isFile()) {
					KeyStore ts = KeyStore.getInstance("JKS");
					try (InputStream in = new FileInputStream(fileCacerts)) {
						ts.load(in, senha);
					}
					tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(ts);
				}
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
				ssl = ctx;
			}
			return ssl;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		Socket socket = new Socket();
		// Binds the requested local address and port before connecting.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		// Without params the timeout is 0, meaning connect waits with no limit.
		socket.connect(new InetSocketAddress(host, port), params == null ? 0 : params.getConnectionTimeout());
		// Wraps the connected plain socket in TLS; autoClose true closes the plain socket along
		// with it.
		return contexto().getSocketFactory().createSocket(socket, host, port, true);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return contexto().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return contexto().getSocketFactory().createSocket(host, port);
	}
}
