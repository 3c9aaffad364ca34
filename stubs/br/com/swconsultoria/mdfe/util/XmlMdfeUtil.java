// Stand-in for XmlMdfeUtil of the swconsultoria MDF-e library: JAXB object to XML text and the SOAP 1.2 call of its stubs.
package br.com.swconsultoria.mdfe.util;

import java.io.StringWriter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

import br.com.swconsultoria.mdfe.schema_300.consMDFeNaoEnc.TConsMDFeNaoEnc;
import br.com.swconsultoria.mdfe.schema_300.eventoMDFe.TEvento;
import br.com.swconsultoria.mdfe.schema_300.mdfe.TEnviMDFe;

public class XmlMdfeUtil {

	public static final String NS = "http://www.portalfiscal.inf.br/mdfe";

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String objectMdfeToXml(Object obj) throws Exception {
		Object raiz = obj;
		if (!obj.getClass().isAnnotationPresent(XmlRootElement.class)) {
			String nome = obj instanceof TConsMDFeNaoEnc ? "consMDFeNaoEnc" : obj instanceof TEvento ? "eventoMDFe" : obj instanceof TEnviMDFe ? "enviMDFe" : "MDFe";
			raiz = new JAXBElement(new QName(NS, nome), obj.getClass(), obj);
		}
		Marshaller m = JAXBContext.newInstance(obj.getClass()).createMarshaller();
		m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		StringWriter sw = new StringWriter();
		m.marshal(raiz, sw);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sw;
	}

	/** Posts mdfeDadosMsg with the mdfeCabecMsg header to the service and returns the SEFAZ answer element. */
	public static OMElement enviar(String url, String servico, String operacao, String cUF, String versaoDados, OMElement dados) throws Exception {
		String ns = NS + "/wsdl/" + servico;
		String envelope = "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Header><mdfeCabecMsg xmlns=\"" + ns
				+ "\"><cUF>" + cUF + "</cUF><versaoDados>" + versaoDados + "</versaoDados></mdfeCabecMsg></soap12:Header><soap12:Body><mdfeDadosMsg xmlns=\""
				+ ns + "\">" + dados + "</mdfeDadosMsg></soap12:Body></soap12:Envelope>";
		PostMethod post = new PostMethod(url);
		try {
			post.setRequestEntity(new StringRequestEntity(envelope, "application/soap+xml; charset=utf-8; action=\"" + ns + "/" + operacao + "\"", "UTF-8"));
			int status = new HttpClient().executeMethod(post);
			String resp = new String(post.getResponseBody(), "UTF-8");
			if (status != 200) {
				throw new Exception("HTTP " + status + " de " + url + ": " + resp);
			}
			OMElement env = AXIOMUtil.stringToOM(resp);
			// Body, then down the wsdl wrappers to the first element of the SEFAZ layout: the answer.
			OMElement el = env.getFirstChildWithName(new QName(env.getNamespace().getNamespaceURI(), "Body")).getFirstElement();
			while (el != null && el.getNamespace() != null && el.getNamespace().getNamespaceURI().contains("/wsdl/")) {
				el = el.getFirstElement();
			}
			return el;
		} finally {
			post.releaseConnection();
		}
	}
}
