// Stand-in for the MDFeRecepcaoEvento web-service stub of the swconsultoria MDF-e library: posts the XML to the given URL.
package br.com.swconsultoria.mdfe.wsdl.MDFeRecepcaoEvento;

import org.apache.axiom.om.OMElement;

import br.com.swconsultoria.mdfe.util.XmlMdfeUtil;

public class MDFeRecepcaoEventoStub {

	private final String url;

	public MDFeRecepcaoEventoStub(String url) {
		this.url = url;
	}

	public MdfeRecepcaoEventoResult mdfeRecepcaoEvento(MdfeDadosMsg dados, MdfeCabecMsgE cabec) throws Exception {
		MdfeRecepcaoEventoResult r = new MdfeRecepcaoEventoResult();
		MdfeCabecMsg c = cabec.mdfeCabecMsg;
		r.extraElement = XmlMdfeUtil.enviar(url, "MDFeRecepcaoEvento", "mdfeRecepcaoEvento", c.cUF, c.versaoDados, dados.extraElement);
		return r;
	}

	public static class MdfeCabecMsg {
		private String cUF, versaoDados;
		public void setCUF(String v) { cUF = v; }
		public void setVersaoDados(String v) { versaoDados = v; }
	}

	public static class MdfeCabecMsgE {
		private MdfeCabecMsg mdfeCabecMsg;
		public void setMdfeCabecMsg(MdfeCabecMsg v) { mdfeCabecMsg = v; }
	}

	public static class MdfeDadosMsg {
		private OMElement extraElement;
		public void setExtraElement(OMElement v) { extraElement = v; }
	}

	public static class MdfeRecepcaoEventoResult {
		private OMElement extraElement;
		public OMElement getExtraElement() { return extraElement; }
	}
}
