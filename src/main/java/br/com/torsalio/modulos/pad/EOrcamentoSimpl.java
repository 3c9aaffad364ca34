package br.com.torsalio.modulos.pad;

/** Orçamento aberto a partir de outras telas (mesmo cadastro de EOrcamento). */
public class EOrcamentoSimpl extends EOrcamento {

	private static final long serialVersionUID = 1L;

	public EOrcamentoSimpl() {
		super();
		// Only the title differs. Fields, lookups and calculations come from EOrcamento.
		setTitulo( "Orçamento simplificado" );
	}
}
