// Shared part of the MDF-e web-service stub stand-ins (MDFeConsNaoEncStub, MDFeRecepcaoEventoStub): header, data and the SOAP call.
package br.com.swconsultoria.mdfe.wsdl;

import org.apache.axiom.om.OMElement;

import br.com.swconsultoria.mdfe.util.XmlMdfeUtil;

public abstract class MdfeStub {

	private final String url;

	protected MdfeStub(String url) {
		this.url = url;
	}

	/** Posts the data with the header to the service servico (operation operacao) and puts the answer element in r. */
	protected <R extends MdfeResult> R enviar(R r, String servico, String operacao, MdfeDadosMsg dados, MdfeCabecMsgE cabec) throws Exception {
		MdfeCabecMsg c = cabec.mdfeCabecMsg;
		((MdfeResult) r).extraElement = XmlMdfeUtil.enviar(url, servico, operacao, c.cUF, c.versaoDados, dados.extraElement);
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

	public static class MdfeResult {
		private OMElement extraElement;
		public OMElement getExtraElement() { return extraElement; }
	}
}
