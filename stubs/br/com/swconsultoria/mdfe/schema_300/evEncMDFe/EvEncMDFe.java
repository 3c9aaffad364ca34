// Stand-in for EvEncMDFe (closing event detail) of the swconsultoria MDF-e library.
package br.com.swconsultoria.mdfe.schema_300.evEncMDFe;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "evEncMDFe")
public class EvEncMDFe {

	protected String descEvento, nProt, dtEnc, cUF, cMun;

	public void setDescEvento(String v) { descEvento = v; }
	public void setNProt(String v) { nProt = v; }
	public void setDtEnc(String v) { dtEnc = v; }
	public void setCUF(String v) { cUF = v; }
	public void setCMun(String v) { cMun = v; }
}
