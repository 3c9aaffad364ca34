// Stand-in for the MDF-e 3.00 schema package evCancMDFe of the swconsultoria MDF-e library (not on Maven Central).
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/mdfe", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(prefix = "", namespaceURI = "http://www.portalfiscal.inf.br/mdfe"))
@XmlAccessorType(XmlAccessType.FIELD)
package br.com.swconsultoria.mdfe.schema_300.evCancMDFe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
