// Stand-in for the MDFeConsNaoEnc web-service stub of the swconsultoria MDF-e library: posts the XML to the given URL.
package br.com.swconsultoria.mdfe.wsdl.MDFeConsNaoEnc;

import br.com.swconsultoria.mdfe.wsdl.MdfeStub;

public class MDFeConsNaoEncStub extends MdfeStub {

	public MDFeConsNaoEncStub(String url) {
		super(url);
	}

	public MdfeConsNaoEncResult mdfeConsNaoEnc(MdfeDadosMsg dados, MdfeCabecMsgE cabec) throws Exception {
		return enviar(new MdfeConsNaoEncResult(), "MDFeConsNaoEnc", "mdfeConsNaoEnc", dados, cabec);
	}

	public static class MdfeConsNaoEncResult extends MdfeResult {
	}
}
