/*
 * Gives access to the certificate on a PKCS#11 hardware token and points the JVM's TLS settings at
 * it. inicializarToken runs the steps in the order they depend on. First it registers a provider
 * built from the configuration path in Aplicativo. Then it stores the PIN and opens the token key
 * store. Last, it picks an alias and writes the javax.net.ssl system properties. The key getters
 * reuse the shared senha and alias fields, so setSenha and either getAlias or setAlias must run
 * before them.
 */
package erp.mdfe.objetos;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;


public class Token {

	private char[] senha;

	private String alias = null;

	/**
	 * Returns false, after showing the error, when the provider cannot be built or registered, for
	 * example because the configuration file is missing.
	 */
	public boolean configurarProvider() {

		String configName = Aplicativo.caminhoDoCertificadoA3;
		try {
			// configure returns a new provider bound to the configuration file. It has to be added
			// to Security before KeyStore.getInstance("pkcs11") can find it.
			Provider p = Security.getProvider("SunPKCS11").configure(configName);
			Security.addProvider(p);
			return true;
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro ao estanciar o Provider! - "+e.toString());
			e.printStackTrace();
			return false;
		}
	}

	public void setSenha(String senha) {
		this.senha = senha.toCharArray();
	}

	public void ativarDebugSSL() {
	     System.setProperty("javax.net.debug", "ssl");
	}

	/**
	 * Sets JVM-wide properties, so they affect every later TLS connection in the process. The key
	 * store is "NONE" because PKCS#11 keys have no file. A null alias clears any alias left by an
	 * earlier call.
	 */
	public void configurarSSL(String alias) {

	     System.setProperty("javax.net.ssl.trustStoreType", "JKS");
	     System.setProperty("javax.net.ssl.trustStore", Aplicativo.pastaSistema+"/nfe/certificado/nfe.jks");


	     System.setProperty("javax.net.ssl.keyStoreType", "PKCS11");
	     System.setProperty("javax.net.ssl.keyStore", "NONE");
	     System.setProperty("javax.net.ssl.keyStoreProvider", "SunPKCS11-FeitianPKCS");
	     if (alias != null) {
	         System.setProperty("javax.net.ssl.keyStoreAlias", alias);
	     } else {
	         System.clearProperty("javax.net.ssl.keyStoreAlias");
	     }
	     // The key store password comes from Aplicativo, not from the senha field.
	     System.setProperty("javax.net.ssl.keyStorePassword", Aplicativo.senhaDoCertificadoA3);
	}

	public String[] listarProviders() {
		Provider[] providers = Security.getProviders();
		if (providers == null) {
			return null;
		}
		String[] r = new String[providers.length];
		for (int i = 0; i < providers.length; i++) {
			r[i] = providers[i].getName();
		}
		return r;
	}

	public KeyStore getKeyStore() {
		try {
			KeyStore ks = KeyStore.getInstance("pkcs11");
			// The null stream makes the provider read from the token itself, with senha as the
			// PIN. It returns null, after a message, if the provider is not registered or the PIN
			// is rejected.
			ks.load(null, senha);
			return ks;
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro ao buscar KeyStroke! - "+e.toString());
		    return null;
		}
	}
 
	public void setAlias(String alias) {
		this.alias = alias;
	}
 
	/**
	 * Resets alias and walks every entry, so the field ends up holding the last alias found. With
	 * two aliases the second wins; with none, or if the key store failed to load (the exception is
	 * caught), it returns null.
	 */
	public String getAlias() {
		alias = null;
		KeyStore ks = getKeyStore();
		int i = 0;

		  try {
		      Enumeration<String> e = ks.aliases();
		      while(e.hasMoreElements()) {
		        i++;
		        alias = e.nextElement();
				Funcoes.mensagemTemp("Alias encontrado(" + i + "): [" + alias + "]", "Emissor NFe", 2); 
		      }
		  } catch(Exception e) {
			Funcoes.mensagemErro(null, "Erro extraindo aliases do token - " + e.toString());
			e.printStackTrace();
		  }
		  return alias;
	}
 
	public PublicKey getPublicKeyFromToken() {
		try {
			KeyStore ks = this.getKeyStore();
			// Uses whatever alias was last set. A missing certificate raises an exception, which
			// is caught, and the method returns null.
			Certificate c = ks.getCertificate(this.alias);
			PublicKey p = c.getPublicKey();
			Funcoes.mensagemTemp("Chave pública ok.", "Emissor NFe", 2);
			return p;
		} catch(Exception e) {
			Funcoes.mensagemErro(null, "Erro getPublicKeyFromToken() - " + e.toString());
		    return null;
		}
	}
 
	public PrivateKey getPrivateKeyFromToken() {
		try {
			KeyStore ks = this.getKeyStore();
			// The PIN also serves as the key password. A certificate-only entry or an absent key
			// gives a non-PrivateKey or null, so the method returns null.
			Key pkey = ks.getKey(this.alias, this.senha);
			if(pkey instanceof PrivateKey) {
				return (PrivateKey) pkey;
			} else {
				Funcoes.mensagemTemp("" + this.alias + "--> " + this.senha.toString(), "Emissor NFe", 2);
				if(pkey == null) {
					Funcoes.mensagemErro(null, "Key retornou nulo!");
				}
				return null;
			}
		} catch(KeyStoreException ke) {
			Funcoes.mensagemErro(null, "Erro criando o KeyStore: " + ke.getMessage());
			ke.printStackTrace();
		    return null;
		} catch(Exception e) {
			Funcoes.mensagemErro(null, "Erro extraindo privateKey do token: " + e.getMessage());
			e.printStackTrace();
		    return null;
		}
	}

	
	public static KeyStore inicializarToken(final String senha) {

		Token token = null;
		token = new Token();

		if(!token.configurarProvider()) {
			Funcoes.mensagemTemp("Erro ao carregar a library", "Emissor NFe", 6);
		    return null;
		}
		token.setSenha(senha);
		KeyStore ks = token.getKeyStore();

		if(ks==null) {
			Funcoes.mensagemTemp("Erro ao carregar o KeyStore!", "Emissor NFe", 6);
		    return null;
		}

		// May be null when the token has no entries, in which case configurarSSL clears the alias
		// property.
		final String alias = token.getAlias();

		// Configura o SSL para ser utilizado no webService
		token.configurarSSL(alias);
		
		return ks;
		
	}


}
