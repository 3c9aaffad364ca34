package erp.financeiro.sicoobapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/** Monta o socket factory TLS que apresenta o certificado do cliente (.pfx) nas chamadas da API Sicoob. */
public class SicoobCertUtil {

	/**
	 * The same password opens the PKCS12 file and its private key. A null password throws before
	 * the file is read.
	 */
	public static SSLSocketFactory montaSocketFactory( String sArqPfx, String sSenha ) throws Exception {
		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		try ( InputStream in = new FileInputStream( sArqPfx ) ) {
			ks.load( in, sSenha.toCharArray() );
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( ks, sSenha.toCharArray() );
		SSLContext ctx = SSLContext.getInstance( "TLS" );
		// Null trust managers make the context use the platform's default trust store to check the
		// server.
		ctx.init( kmf.getKeyManagers(), null, null );
		return ctx.getSocketFactory();
	}
}
