/*
 * Signs fiscal XML with enveloped XML-DSig using the emitter's certificate. The instance method
 * reads the file, picks the element to sign, delegates to the static method and writes the result.
 * Any failure is shown to the user and returned as false. The static method parses the text
 * namespace-aware, signs every matching element through its Id and appends each Signature to that
 * element's parent. It then serializes the whole document. The static block sets its system
 * property when the class loads, so the property is in place before any signature is built.
 */
package erp.nfe.objetosV400;

import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Assinatura XML-DSig (enveloped, C14N, SHA-1/RSA) dos documentos fiscais com o certificado digital do emitente. */
public class AssinarXml {

	static {
		// Base64 da assinatura numa linha só, sem as quebras que a SEFAZ recusa.
		System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
	}

	/**
	 * Assina arqXml em arqAssinado. sTipo: "1" o documento (infNFe ou infMDFe), "3" a inutilização (infInut), "4"
	 * os eventos (infEvento).
	 */
	public boolean assinar(String arqXml, String arqAssinado, String sTipo, String sCodDocFisc) {
		try {
			String xml = FuncoesNFe400.arqXmlToString(arqXml);
			// Example: sTipo "3" signs infInut and "4" signs infEvento. Any other value signs
			// infMDFe if the text contains "<infMDFe", and infNFe otherwise.
			String tag = "3".equals(sTipo) ? "infInut" : "4".equals(sTipo) ? "infEvento" : xml.contains("<infMDFe") ? "infMDFe" : "infNFe";
			return Funcoes.gravaArq(arqAssinado, assinar(xml, tag, sCodDocFisc));
		} catch (Exception e) {
			// Exceptions from reading, signing or writing all end up here. Callers only see the
			// boolean result.
			Funcoes.mensagemErro(null, "Erro - Assinando XML!\n" + e.toString(), true, Aplicativo.con, e);
			e.printStackTrace();
			return false;
		}
	}

	/** Assina cada elemento tag (pelo seu atributo Id) e põe a Signature no elemento pai. */
	public static String assinar(String xml, String tag, String sCodDocFisc) throws Exception {
		// The certificate is chosen by model code and loaded before the parse, so a certificate
		// failure stops the call before any XML work.
		KeyStore.PrivateKeyEntry certificado = XmlUtil.certificado(sCodDocFisc);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for getElementsByTagNameNS to find the elements, which
		// sit in the portal namespace.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(XmlUtil.semDeclaracao(xml))));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// Both transforms are shared by every Reference. The enveloped transform keeps the
		// Signature element itself out of the digest.
		List<Transform> transformacoes = Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificado.getCertificate()))));
		NodeList elementos = doc.getElementsByTagNameNS("*", tag);
		// Throwing here makes the file-based method report the error and return false instead of
		// writing an unsigned file.
		if (elementos.getLength() == 0) {
			throw new Exception("Elemento " + tag + " não encontrado no XML!");
		}
		// The NodeList is live, but adding Signature elements never adds a tag element, so the
		// length stays fixed throughout the loop.
		for (int i = 0; i < elementos.getLength(); i++) {
			Element el = (Element) elementos.item(i);
			// Declaring Id as an ID attribute lets the "#Id" reference resolve during signing.
			// Without it, dereferencing the URI fails.
			el.setIdAttribute("Id", true);
			Reference ref = fac.newReference("#" + el.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA1, null), transformacoes, null, null);
			SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
			// Passing the parent as the sign context places each Signature as the parent's last
			// child, after the signed element.
			fac.newXMLSignature(si, keyInfo).sign(new DOMSignContext(certificado.getPrivateKey(), el.getParentNode()));
		}
		doc.setXmlStandalone(true);
		StringWriter sw = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}
}
