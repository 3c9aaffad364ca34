// Stand-in for the ObjectFactory of package procMDFe of the swconsultoria MDF-e library.
package br.com.swconsultoria.mdfe.schema_300.procMDFe;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public TMDFe createTMDFe() { return new TMDFe(); }
}
