/*
 * A modal dialog that picks how a PIX payment is received, using a two-entry combo box that maps
 * labels to integer codes. getSelecao reads the combo only when the dialog was left through OK.
 */
package erp.pdv;

import erp.telas.FFDialogo;

import java.util.Vector;

import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;

/** Escolha de como receber o PIX: 1 pelo terminal TEF, 2 direto (sem TEF); 0 se cancelado. */
public class DLSelTipoPix extends FFDialogo {

	private static final long serialVersionUID = 1L;

	private JComboBoxPad cbTipo = null;

	/**
	 * dlOrig is used only to centre the dialog over the sale-closing window.
	 */
	public DLSelTipoPix( DLFechaVendaTEF dlOrig ) {
		setTitulo( "Pagamento PIX" );
		setAtribos( 360, 150 );
		setLocationRelativeTo( dlOrig );
		Vector<String> vLabs = new Vector<String>();
		// vLabs and vVals are parallel: the label at each index is shown, and the value at the
		// same index is what getVlrInteger returns.
		Vector<Integer> vVals = new Vector<Integer>();
		vLabs.addElement( "PIX pelo terminal (TEF)" );
		vVals.addElement( 1 );
		vLabs.addElement( "PIX direto (QR Code / chave)" );
		vVals.addElement( 2 );
		cbTipo = new JComboBoxPad( vLabs, vVals, JTextFieldPad.TP_INTEGER, 1, 0 );
		JPanelPad pin = new JPanelPad( 340, 80 );
		c.add( pin );
		setPainel( pin );
		adic( new JLabelPad( "Receber o PIX:" ), 7, 0, 320, 20 );
		pin.adic( cbTipo, 7, 20, 320, 25 );
	}

	public int getSelecao() {
		// Leaving by Cancelar gives 0 whatever entry is selected, so callers can read 0 as "no
		// choice".
		return OK ? cbTipo.getVlrInteger() : 0;
	}
}
