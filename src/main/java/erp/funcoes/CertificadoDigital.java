/*
 * Loads the certificate store for a document model from the settings held in Aplicativo and puts
 * it in Aplicativo.ks, replacing the store of any earlier call.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/** Carrega o certificado digital (A1 em arquivo PFX/PKCS12 ou A3 em token PKCS11) em Aplicativo.ks. */
public class CertificadoDigital {

	/** Usa o certificado configurado para o modelo: "65" NFC-e, "58" MDF-e, os demais NF-e. */
	public static void Conectar( String sCodDocFisc ) throws Exception {
		String sTipo = Aplicativo.CertDigEmUso;
		String sCaminho = Aplicativo.caminhoDoCertificado;
		String sSenha = Aplicativo.senhaDoCertificado;
		String sDispositivo = Aplicativo.dispositivoCertA3;
		// Only "65" and "58" select other settings; any other code, null included, keeps the
		// default ones.
		if ( "65".equals( sCodDocFisc ) ) {
			sTipo = Aplicativo.CertDigEmUsoNFCe;
			sCaminho = Aplicativo.caminhoDoCertificadoNFCe;
			sSenha = Aplicativo.senhaDoCertificadoNFCe;
			sDispositivo = Aplicativo.dispositivoCertA3NFCe;
		}
		else if ( "58".equals( sCodDocFisc ) ) {
			sTipo = Aplicativo.CertDigEmUsoMDFe;
			sCaminho = Aplicativo.caminhoDoCertificadoMDFe;
			sSenha = Aplicativo.senhaDoCertificadoMDFe;
			sDispositivo = Aplicativo.dispositivoCertA3MDFe;
		}
		// A null password becomes an empty one.
		char[] senha = ( sSenha == null ? "" : sSenha ).toCharArray();
		KeyStore ks;
		// Any type other than "A3", in any letter case and including null, is read as a PKCS12
		// file from sCaminho.
		if ( "A3".equalsIgnoreCase( sTipo ) ) {
			// The PKCS11 provider is configured with sDispositivo and registered before the store
			// is built on it. load gets no stream, only the PIN.
			Provider p = Security.getProvider( "SunPKCS11" ).configure( sDispositivo );
			Security.addProvider( p );
			ks = KeyStore.getInstance( "PKCS11", p );
			ks.load( null, senha );
		}
		else {
			ks = KeyStore.getInstance( "PKCS12" );
			try ( FileInputStream fis = new FileInputStream( sCaminho ) ) {
				ks.load( fis, senha );
			}
		}
		Aplicativo.ks = ks;
	}
}
