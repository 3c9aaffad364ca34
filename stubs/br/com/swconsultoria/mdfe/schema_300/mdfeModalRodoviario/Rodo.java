// Stand-in for Rodo (road modal of the MDF-e 3.00) of the swconsultoria MDF-e library: the fields the ERP fills.
package br.com.swconsultoria.mdfe.schema_300.mdfeModalRodoviario;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds only veicTracao, so infANTT and veicReboque, though declared below, cannot be attached to
 * the road modal as they can in the real Rodo.
 */
@XmlRootElement(name = "rodo")
public class Rodo {

	protected VeicTracao veicTracao;

	public void setVeicTracao(VeicTracao v) { veicTracao = v; }

	@XmlType(name = "")
	public static class InfANTT {
		protected ValePed valePed;

		@XmlType(name = "")
		public static class ValePed {
			protected List<Disp> disp;
			public List<Disp> getDisp() { return disp == null ? disp = new ArrayList<Disp>() : disp; }

			@XmlType(name = "")
			public static class Disp {
				protected String CNPJForn;
				public void setCNPJForn(String v) { CNPJForn = v; }
			}
		}
	}

	@XmlType(name = "")
	public static class VeicTracao {
		protected String cInt, placa, tara, capKG, capM3;
		protected Prop prop;
		protected List<Condutor> condutor;
		protected String tpRod, tpCar;
		protected TUf UF;

		public void setCInt(String v) { cInt = v; }
		public void setPlaca(String v) { placa = v; }
		public void setTara(String v) { tara = v; }
		public void setCapKG(String v) { capKG = v; }
		public void setCapM3(String v) { capM3 = v; }
		public void setProp(Prop v) { prop = v; }
		public List<Condutor> getCondutor() { return condutor == null ? condutor = new ArrayList<Condutor>() : condutor; }
		public void setTpRod(String v) { tpRod = v; }
		public void setTpCar(String v) { tpCar = v; }
		public void setUF(TUf v) { UF = v; }

		@XmlType(name = "")
		public static class Prop {
			protected String CPF, CNPJ, RNTRC, xNome, IE;
			protected TUf UF;
			protected String tpProp;
			public void setCPF(String v) { CPF = v; }
			public void setCNPJ(String v) { CNPJ = v; }
			public void setRNTRC(String v) { RNTRC = v; }
			public void setXNome(String v) { xNome = v; }
			public void setIE(String v) { IE = v; }
			public void setUF(TUf v) { UF = v; }
			public void setTpProp(String v) { tpProp = v; }
		}

		@XmlType(name = "")
		public static class Condutor {
			protected String xNome, CPF;
			public void setXNome(String v) { xNome = v; }
			public void setCPF(String v) { CPF = v; }
		}
	}

	@XmlType(name = "")
	public static class VeicReboque {
		protected String cInt, placa, tara, capKG, capM3;
		protected Prop prop;

		public void setCInt(String v) { cInt = v; }
		public void setPlaca(String v) { placa = v; }
		public void setTara(String v) { tara = v; }
		public void setCapKG(String v) { capKG = v; }
		public void setCapM3(String v) { capM3 = v; }
		public void setProp(Prop v) { prop = v; }

		@XmlType(name = "")
		public static class Prop {
			protected String RNTRC;
			public void setRNTRC(String v) { RNTRC = v; }
		}
	}
}
