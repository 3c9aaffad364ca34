/*
 * Uses a PKCS#11 token: registers a SunPKCS11 provider from a config path, loads the token's key
 * store with a PIN, finds a certificate alias and points JVM-wide SSL properties at the token.
 * inicializarToken runs these steps in order and returns the loaded store, or null if the provider
 * or store fails. Instance state links the other methods: setSenha must come before any key-store
 * load, and the alias used for key lookups comes from getAlias or setAlias. Each getter reloads
 * the key store rather than keeping one.
 */
package erp.nfe.objetosV400;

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
    /* senha para acessar o certificado */
    private char[] senha;

    /* alias do certificado no token */
    private String alias = null;

    /**
     * configure returns a new provider built from the config file, and addProvider places it last
     * in the JVM's provider list. Returns false after showing the error.
     */
    public boolean configurarProvider() {
        String configName = Aplicativo.caminhoDoCertificadoA3;
        try {
            Provider p = Security.getProvider("SunPKCS11").configure(configName);
            Security.addProvider(p);
            return true;
        } catch (Exception ex) {
            Funcoes.mensagemErro(null, "Erro ao estanciar o Provider! - "+ex.toString());
            ex.printStackTrace();
            return false;
        }
    }

    public void setSenha(String senha) {
         // A null argument throws NullPointerException here.
         this.senha = senha.toCharArray();
    }

    public void ativarDebugSSL() {
        System.setProperty("javax.net.debug", "ssl");
    }

    /**
     * System properties apply to the whole JVM, so every later SSL connection uses this truststore
     * file and token key store. A null alias clears the alias property instead of keeping an old
     * one. The PIN comes from Aplicativo, not from the senha field.
     */
    public void configurarSSL(String alias) {
    	System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        System.setProperty("javax.net.ssl.trustStore", Aplicativo.pastaSistema+"/nfe/certificado/nfe.jks" );
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS11");
        System.setProperty("javax.net.ssl.keyStore", "NONE");
        System.setProperty("javax.net.ssl.keyStoreProvider", "SunPKCS11-FeitianPKCS");
        if (alias != null) {
            System.setProperty("javax.net.ssl.keyStoreAlias", alias); // alias do certificado
        } else {
            System.clearProperty("javax.net.ssl.keyStoreAlias");
        }
        System.setProperty("javax.net.ssl.keyStorePassword", Aplicativo.senhaDoCertificadoA3); // pin do token
    }

    /**
     * Names are listed in the JVM's current provider order.
     */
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
            // The "pkcs11" type is served by the provider registered in configurarProvider, and
            // the PIN is the senha field. Returns null on failure, so callers must check.
            KeyStore ks = KeyStore.getInstance("pkcs11");
            ks.load(null, senha);
            return ks;
        } catch (Exception ex) {
            Funcoes.mensagemErro(null, "Erro ao buscar KeyStroke! - "+ex.toString());
            return null;
        }
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
    /**
     * Clears alias, then walks every alias and shows each one. It keeps the last one, so with
     * several aliases the last enumerated wins and with none it returns null. A null key store
     * fails inside the try, and null is returned.
     */
    public String getAlias() {
        alias = null;
        KeyStore ks = getKeyStore();
        int i=0;
        try {
            for ( Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
            	i++;
            	alias = (String) e.nextElement();
				Funcoes.mensagemTemp("Alias encontrado("+i+"): ["+alias+"]" ,"Emissor NFe",2);            	
            }
        } catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro extraindo aliases do token - "+e.toString());
			e.printStackTrace();
        }
        
        return alias;
    }

    /**
     * Looks up the certificate by the current alias field. Any failure, including a missing
     * certificate, returns null after a message.
     */
    public PublicKey getPublicKeyFromToken() {
        try {
            KeyStore ks = getKeyStore();
            Certificate c = ks.getCertificate(alias);
            PublicKey p = c.getPublicKey();
            Funcoes.mensagemTemp("Chave pública ok." ,"Emissor NFe",2);
            return p;
        } catch (Exception ex) {
            Funcoes.mensagemErro(null, "Erro getPublicKeyFromToken() - "+ex.toString());
            return null;
        }
    }

    public PrivateKey getPrivateKeyFromToken() {
        try {

            KeyStore ks = getKeyStore();
            // The PIN also unlocks the private key. A non-private or null key returns null.
            Key pkey = ks.getKey(alias, senha);
            if (pkey instanceof PrivateKey) {
                return (PrivateKey) pkey;
            } else {
				Funcoes.mensagemTemp(alias+"--> "+senha.toString() ,"Emissor NFe",2);            	
				if ( pkey == null) Funcoes.mensagemErro(null, "Key retornou nulo!");
                return null;
            }
        } catch ( KeyStoreException ke) {
			Funcoes.mensagemErro(null, "Erro criando o KeyStore: "+ke.getMessage());
			ke.printStackTrace();
        	return null;
        }
        catch ( Exception e ) {
			Funcoes.mensagemErro(null, "Erro extraindo privateKey do token: "+e.getMessage());
			e.printStackTrace();
        	return null;
        }
    }

    /**
     * Order matters: the provider must exist before the key store loads, and the alias must be
     * known before SSL is configured.
     */
    public static KeyStore inicializarToken(String senha) {
		Token token = new Token();
		if (!token.configurarProvider()) {
			Funcoes.mensagemTemp("Erro ao carregar a library", "Emissor NFe", 6);
			return null;
		}
		token.setSenha(senha);
		
		KeyStore ks = token.getKeyStore();
		if ( ks == null ) {
			Funcoes.mensagemTemp("Erro ao carregar o KeyStore!", "Emissor NFe", 6);
			return null;
		}
		String alias = token.getAlias();
		token.configurarSSL(alias);

		return ks;
	}

}
