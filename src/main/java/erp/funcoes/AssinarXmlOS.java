/*
 * Signs an XML file in place with an enveloped XML signature. It loads the certificate store,
 * takes the first alias that holds a private key and parses the file namespace-aware. It then
 * signs the whole document with SHA-256 and RSA-SHA256 and writes the result back over the same
 * file. The Signature element goes inside the root element and carries the signer's certificate in
 * its KeyInfo.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Assina o XML da Ordem de Serviço (assinatura XML envelopada) com o certificado digital da NF-e. */
public class AssinarXmlOS {

	public void assinar( String sArquivo ) throws Exception {
		// Code "55" matches neither the NFC-e nor the MDF-e branch of Conectar, so the default
		// certificate settings are loaded into Aplicativo.ks.
		CertificadoDigital.Conectar( "55" );
		String sAlias = null;
		// The loop stops at the first key entry; entries that hold only a certificate are skipped.
		for ( Enumeration<String> e = Aplicativo.ks.aliases(); e.hasMoreElements() && sAlias == null; ) {
			String a = e.nextElement();
			if ( Aplicativo.ks.isKeyEntry( a ) ) {
				sAlias = a;
			}
		}
		if ( sAlias == null ) {
			throw new Exception( "Certificado digital sem chave privada." );
		}
		// This is the same password field Conectar uses for this model; null is treated as an
		// empty password.
		String sSenha = Aplicativo.senhaDoCertificado == null ? "" : Aplicativo.senhaDoCertificado;
		PrivateKey chave = (PrivateKey) Aplicativo.ks.getKey( sAlias, sSenha.toCharArray() );
		X509Certificate cert = (X509Certificate) Aplicativo.ks.getCertificate( sAlias );

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware( true );
		File f = new File( sArquivo );
		Document doc = dbf.newDocumentBuilder().parse( f );

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance( "DOM" );
		List<Transform> transf = List.of( fac.newTransform( Transform.ENVELOPED, (TransformParameterSpec) null ),
				fac.newTransform( CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null ) );
		// The empty URI references the whole document, and the enveloped transform leaves the
		// signature itself out of the digest.
		Reference ref = fac.newReference( "", fac.newDigestMethod( DigestMethod.SHA256, null ), transf, null, null );
		SignedInfo si = fac.newSignedInfo( fac.newCanonicalizationMethod( CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null ),
				fac.newSignatureMethod( SignatureMethod.RSA_SHA256, null ), Collections.singletonList( ref ) );
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo( Collections.singletonList( kif.newX509Data( Collections.singletonList( cert ) ) ) );
		// With the root element as parent, the Signature is appended as its last child.
		fac.newXMLSignature( si, ki ).sign( new DOMSignContext( chave, doc.getDocumentElement() ) );

		// The default transformer overwrites the input file with the signed tree.
		TransformerFactory.newInstance().newTransformer().transform( new DOMSource( doc ), new StreamResult( f ) );
	}
}
