// Stand-in for the ObjectFactory of the swconsultoria MDF-e library, package mdfe.
package br.com.swconsultoria.mdfe.schema_300.mdfe;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

	@XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/mdfe", name = "MDFe")
	public JAXBElement<TMDFe> createMDFe(TMDFe v) {
		return new JAXBElement<TMDFe>(new QName("http://www.portalfiscal.inf.br/mdfe", "MDFe"), TMDFe.class, v);
	}
}
