// Stand-in for TMDFe (MDF-e 3.00 document) of the swconsultoria MDF-e library: the fields the ERP fills.
package br.com.swconsultoria.mdfe.schema_300.mdfe;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;

import org.w3c.dom.Element;

public class TMDFe {

	protected InfMDFe infMDFe;

	public InfMDFe getInfMDFe() { return infMDFe; }
	public void setInfMDFe(InfMDFe v) { infMDFe = v; }

	public static class InfMDFe {
		protected Ide ide;
		protected Emit emit;
		protected InfModal infModal;
		protected InfDoc infDoc;
		protected Tot tot;
		protected List<Lacres> lacres;
		protected List<AutXML> autXML;
		protected InfAdic infAdic;
		@XmlAttribute protected String versao;
		@XmlAttribute(name = "Id") protected String id;

		public Ide getIde() { return ide; }
		public void setIde(Ide v) { ide = v; }
		public Emit getEmit() { return emit; }
		public void setEmit(Emit v) { emit = v; }
		public void setInfModal(InfModal v) { infModal = v; }
		public void setInfDoc(InfDoc v) { infDoc = v; }
		public void setTot(Tot v) { tot = v; }
		public List<Lacres> getLacres() { return lacres == null ? lacres = new ArrayList<Lacres>() : lacres; }
		public List<AutXML> getAutXML() { return autXML == null ? autXML = new ArrayList<AutXML>() : autXML; }
		public void setInfAdic(InfAdic v) { infAdic = v; }
		public void setVersao(String v) { versao = v; }
		public String getId() { return id; }
		public void setId(String v) { id = v; }

		public static class Ide {
			protected String cUF, tpAmb, tpEmit, tpTransp, mod, serie, nMDF, cMDF, cDV, modal, dhEmi, tpEmis, procEmi, verProc;
			protected TUf UFIni, UFFim;
			protected List<InfMunCarrega> infMunCarrega;
			protected List<InfPercurso> infPercurso;
			protected String dhIniViagem;

			public String getCUF() { return cUF; }
			public void setCUF(String v) { cUF = v; }
			public void setTpAmb(String v) { tpAmb = v; }
			public void setTpEmit(String v) { tpEmit = v; }
			public void setTpTransp(String v) { tpTransp = v; }
			public void setMod(String v) { mod = v; }
			public void setSerie(String v) { serie = v; }
			public void setNMDF(String v) { nMDF = v; }
			public String getCMDF() { return cMDF; }
			public void setCMDF(String v) { cMDF = v; }
			public void setCDV(String v) { cDV = v; }
			public void setModal(String v) { modal = v; }
			public void setDhEmi(String v) { dhEmi = v; }
			public void setTpEmis(String v) { tpEmis = v; }
			public void setProcEmi(String v) { procEmi = v; }
			public void setVerProc(String v) { verProc = v; }
			public void setUFIni(TUf v) { UFIni = v; }
			public void setUFFim(TUf v) { UFFim = v; }
			public List<InfMunCarrega> getInfMunCarrega() { return infMunCarrega == null ? infMunCarrega = new ArrayList<InfMunCarrega>() : infMunCarrega; }
			public List<InfPercurso> getInfPercurso() { return infPercurso == null ? infPercurso = new ArrayList<InfPercurso>() : infPercurso; }
			public void setDhIniViagem(String v) { dhIniViagem = v; }

			public static class InfMunCarrega {
				protected String cMunCarrega, xMunCarrega;
				public void setCMunCarrega(String v) { cMunCarrega = v; }
				public void setXMunCarrega(String v) { xMunCarrega = v; }
			}

			public static class InfPercurso {
				protected TUf UFPer;
				public void setUFPer(TUf v) { UFPer = v; }
			}
		}

		public static class Emit {
			protected String CNPJ, IE, xNome, xFant;
			protected TEndeEmi enderEmit;
			public String getCNPJ() { return CNPJ; }
			public void setCNPJ(String v) { CNPJ = v; }
			public void setIE(String v) { IE = v; }
			public void setXNome(String v) { xNome = v; }
			public void setXFant(String v) { xFant = v; }
			public void setEnderEmit(TEndeEmi v) { enderEmit = v; }
		}

		public static class InfModal {
			@XmlAnyElement protected Element any;
			@XmlAttribute protected String versaoModal;
			public void setAny(Element v) { any = v; }
			public void setVersaoModal(String v) { versaoModal = v; }
		}

		public static class InfDoc {
			protected List<InfMunDescarga> infMunDescarga;
			public List<InfMunDescarga> getInfMunDescarga() { return infMunDescarga == null ? infMunDescarga = new ArrayList<InfMunDescarga>() : infMunDescarga; }

			public static class InfMunDescarga {
				protected String cMunDescarga, xMunDescarga;
				protected List<InfCTe> infCTe;
				protected List<InfNFe> infNFe;
				public void setCMunDescarga(String v) { cMunDescarga = v; }
				public void setXMunDescarga(String v) { xMunDescarga = v; }
				public List<InfCTe> getInfCTe() { return infCTe == null ? infCTe = new ArrayList<InfCTe>() : infCTe; }
				public List<InfNFe> getInfNFe() { return infNFe == null ? infNFe = new ArrayList<InfNFe>() : infNFe; }

				public static class InfCTe {
					protected String chCTe;
					public void setChCTe(String v) { chCTe = v; }
				}

				public static class InfNFe {
					protected String chNFe;
					public void setChNFe(String v) { chNFe = v; }
				}
			}
		}

		public static class Seg {
			protected InfSeg infSeg;

			public static class InfSeg {
				protected String xSeg, CNPJ;
				public void setXSeg(String v) { xSeg = v; }
				public void setCNPJ(String v) { CNPJ = v; }
			}
		}

		public static class Tot {
			protected String qCTe, qNFe, vCarga, cUnid, qCarga;
			public void setQCTe(String v) { qCTe = v; }
			public void setQNFe(String v) { qNFe = v; }
			public void setVCarga(String v) { vCarga = v; }
			public void setCUnid(String v) { cUnid = v; }
			public void setQCarga(String v) { qCarga = v; }
		}

		public static class Lacres {
			protected String nLacre;
			public void setNLacre(String v) { nLacre = v; }
		}

		public static class AutXML {
			protected String CNPJ;
			public void setCNPJ(String v) { CNPJ = v; }
		}

		public static class InfAdic {
			protected String infAdFisco, infCpl;
			public void setInfAdFisco(String v) { infAdFisco = v; }
			public void setInfCpl(String v) { infCpl = v; }
		}
	}
}
