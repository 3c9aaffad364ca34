/*
 * A modal dialog whose combo box values "1" and "2" choose how the sale's customer is identified.
 * setCliente preselects an option before the dialog is shown, and getCliente reads the chosen
 * value afterwards. getCliente does not look at OK, so it returns the selection even after
 * Cancelar; only the OK flag tells the two cases apart.
 */
package erp.pdv;

import erp.telas.FFDialogo;

import java.util.Vector;

import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;

/** Pergunta como identificar o cliente da venda: "1" só o CPF/CNPJ na nota, "2" trocar pelo cliente cadastrado. */
public class DLVendaCliente extends FFDialogo {

	private static final long serialVersionUID = 1L;

	private JComboBoxPad cbCliente = null;

	public DLVendaCliente() {
		setTitulo( "Cliente da venda" );
		setAtribos( 360, 150 );
		Vector<String> vLabs = new Vector<String>();
		// The values are strings matched to the labels by index, so setCliente takes "1" or "2".
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "1 - Informar CPF/CNPJ na nota" );
		vVals.addElement( "1" );
		vLabs.addElement( "2 - Trocar o cliente da venda" );
		vVals.addElement( "2" );
		cbCliente = new JComboBoxPad( vLabs, vVals, JComboBoxPad.TP_STRING, 1, 0 );
		JPanelPad pin = new JPanelPad( 340, 80 );
		c.add( pin );
		setPainel( pin );
		adic( new JLabelPad( "Cliente:" ), 7, 0, 320, 20 );
		pin.adic( cbCliente, 7, 20, 320, 25 );
	}

	public void setCliente( String sOpcao ) {
		cbCliente.setVlrString( sOpcao );
	}

	public String getCliente() {
		return cbCliente.getVlrString();
	}
}
