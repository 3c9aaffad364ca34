// Stand-in for EvCancMDFe (cancellation event detail) of the swconsultoria MDF-e library.
package br.com.swconsultoria.mdfe.schema_300.evCancMDFe;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "evCancMDFe")
public class EvCancMDFe {

	protected String descEvento, nProt, xJust;

	public void setDescEvento(String v) { descEvento = v; }
	public void setNProt(String v) { nProt = v; }
	public void setXJust(String v) { xJust = v; }
}
