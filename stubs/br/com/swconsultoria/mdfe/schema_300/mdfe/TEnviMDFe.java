// Stand-in for TEnviMDFe (MDF-e batch) of the swconsultoria MDF-e library.
package br.com.swconsultoria.mdfe.schema_300.mdfe;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class TEnviMDFe {

	protected String idLote;
	@XmlElement(name = "MDFe") protected TMDFe mdfe;
	@XmlAttribute protected String versao;

	public void setIdLote(String v) { idLote = v; }
	public void setMDFe(TMDFe v) { mdfe = v; }
	public void setVersao(String v) { versao = v; }
}
