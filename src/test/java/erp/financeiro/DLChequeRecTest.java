/*
 * Opens DLChequeRec on the test connection, fills the cheque fields, picks the last status in
 * cbStatus and saves. It then checks the stored STATUS under the cheque code the dialog showed.
 */
package erp.financeiro;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;

import org.elsatia.componentes.JComboBoxPad;
import org.junit.jupiter.api.Test;

/** Cheques received: the dialog saves the cheque with the status chosen in its list. */
public class DLChequeRecTest {

	@Test
	void chequeQuitadoGravaStatusQ() throws Exception {
		Connection con = inicia();
		DLChequeRec dl = edt( () -> new DLChequeRec( null, con ) );
		// The code the dialog assigns is read before saving, because it is the key used by the
		// final query.
		int iCodCheque = txt( dl, "txtCodCheque" ).getVlrInteger();
		poe( dl, "txtCodBanco", "001", "txtAgencia", "1234", "txtConta", "5678", "txtNumCheque", 1001, "txtCodCli", 1,
				"txtDtEmissao", new Date(), "txtDtVencto", new Date(), "txtVlrCheque", new BigDecimal( "150.00" ) );
		JComboBoxPad cb = campo( dl, "cbStatus" );
		// The last item is picked by position and then checked against "Quitado", so a reordered
		// list fails here instead of saving a different status.
		edt( () -> cb.setSelectedIndex( cb.getItemCount() - 1 ) );
		assertEquals( "Quitado", cb.getText().trim() );
		clica( dl, "btSalvar" );
		assertEquals( "Q", valor( "SELECT STATUS FROM FNCHEQUE WHERE CODEMP=1 AND CODFILIAL=1 AND CODCHEQUE=?", iCodCheque ) );
		fecha( dl );
	}
}
