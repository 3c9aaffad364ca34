// Stand-in for ObjetoMdfeUtil of the swconsultoria MDF-e library: JAXB object to DOM element.
package br.com.swconsultoria.mdfe.util;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjetoMdfeUtil {

	/** Marshals the object into a new DOM document; a non-empty qName names the root element. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> Element objectToElement(Object objeto, Class<T> classe, String qName) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Object raiz = qName == null || qName.isEmpty() ? objeto : new JAXBElement(new QName(XmlMdfeUtil.NS, qName), classe, objeto);
		JAXBContext.newInstance(classe).createMarshaller().marshal(raiz, doc);
		return doc.getDocumentElement();
	}
}
