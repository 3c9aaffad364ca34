/*
 * Offers the eleven service-order situations as radio buttons and returns the code of the chosen
 * one.
 */
package erp.base;

import erp.telas.EEDialogo;

import java.awt.Component;
import java.util.Arrays;
import java.util.Vector;

import org.elsatia.componentes.JRadioGroup;

/** Escolha da nova situação de uma ordem de serviço: "0" a "9" ou "A" (pagamento parcial). */
public class DLAlterarSituacaoOS extends EEDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Labels and codes pair by position, so "Pagamento Parcial" maps to "A" although it sits
	 * between "2" and "3"; both lists must keep the same length and order.
	 */
	private JRadioGroup<String, String> rgSituacao = new JRadioGroup<String, String>( 6, 2,
			new Vector<String>( Arrays.asList( "Fechar", "Não Autorizada", "Pagar", "Pagamento Parcial", "Reabrir", "Cancelar", "Garantia", "A Faturar",
					"Faturada", "Prejuízo", "Arquivo" ) ),
			new Vector<String>( Arrays.asList( "0", "1", "2", "A", "3", "4", "5", "6", "7", "8", "9" ) ) );

	public DLAlterarSituacaoOS( Component cOrig ) {
		super( cOrig );
		setTitulo( "Alterar situação da OS" );
		setAtribos( 360, 250 );
		adic( rgSituacao, 7, 7, 330, 160 );
	}

	public String getSituacaoEscolhida() {
		return rgSituacao.getVlrString();
	}
}
