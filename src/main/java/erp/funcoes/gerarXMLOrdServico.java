/*
 * Serializes an OrdemServico to XML with XStream's DOM driver and writes it to the given file when
 * constructed.
 */
package erp.funcoes;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

public class gerarXMLOrdServico {

	
	public gerarXMLOrdServico(OrdemServico ordemServico, String sNomeArquivo) {

	    //serializa a O.S. em XML com XStream
	    XStream xstream = new XStream(new DomDriver());
	    String xml = xstream.toXML(ordemServico);
	    
	    Funcoes.gravaArq(sNomeArquivo, xml);
	}	
}
