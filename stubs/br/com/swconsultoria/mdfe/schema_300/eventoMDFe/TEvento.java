// Stand-in for TEvento (MDF-e event) of the swconsultoria MDF-e library; evCancMDFe and evEncMDFe reuse it.
package br.com.swconsultoria.mdfe.schema_300.eventoMDFe;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

public class TEvento {

	protected InfEvento infEvento;
	@XmlAttribute protected String versao;

	public void setInfEvento(InfEvento v) { infEvento = v; }
	public void setVersao(String v) { versao = v; }

	@XmlType(name = "")
	public static class InfEvento {
		protected String cOrgao, tpAmb, CNPJ, chMDFe, dhEvento, tpEvento, nSeqEvento;
		protected DetEvento detEvento;
		@XmlAttribute(name = "Id") protected String id;

		public void setCOrgao(String v) { cOrgao = v; }
		public void setTpAmb(String v) { tpAmb = v; }
		public void setCNPJ(String v) { CNPJ = v; }
		public void setChMDFe(String v) { chMDFe = v; }
		public void setDhEvento(String v) { dhEvento = v; }
		public void setTpEvento(String v) { tpEvento = v; }
		public void setNSeqEvento(String v) { nSeqEvento = v; }
		public void setDetEvento(DetEvento v) { detEvento = v; }
		public void setId(String v) { id = v; }

		@XmlType(name = "")
		public static class DetEvento {
			@XmlAnyElement protected Element any;
			@XmlAttribute protected String versaoEvento;
			public void setAny(Element v) { any = v; }
			public void setVersaoEvento(String v) { versaoEvento = v; }
		}
	}
}
