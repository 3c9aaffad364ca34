// Stand-in for the MDFeRecepcaoEvento web-service stub of the swconsultoria MDF-e library: posts the XML to the given URL.
package br.com.swconsultoria.mdfe.wsdl.MDFeRecepcaoEvento;

import br.com.swconsultoria.mdfe.wsdl.MdfeStub;

public class MDFeRecepcaoEventoStub extends MdfeStub {

	public MDFeRecepcaoEventoStub(String url) {
		super(url);
	}

	public MdfeRecepcaoEventoResult mdfeRecepcaoEvento(MdfeDadosMsg dados, MdfeCabecMsgE cabec) throws Exception {
		return enviar(new MdfeRecepcaoEventoResult(), "MDFeRecepcaoEvento", "mdfeRecepcaoEvento", dados, cabec);
	}

	public static class MdfeRecepcaoEventoResult extends MdfeResult {
	}
}
