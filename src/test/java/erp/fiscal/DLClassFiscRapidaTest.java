package erp.fiscal;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;

import org.elsatia.componentes.JComboBoxPad;
import org.junit.jupiter.api.Test;

/** Quick fiscal classification of an NCM: the dialog opens on the code and saves the CSTs chosen in its lists. */
class DLClassFiscRapidaTest {

	@Test
	void abreEGravaOsCodigosEscolhidos() throws Exception {
		Connection con = inicia();
		sql( "DELETE FROM CLFISCAL WHERE CODEMP=1 AND CODFISC='94036000'" );
		DLClassFiscRapida dl = edt( () -> new DLClassFiscRapida( "94036000", con ) );
		poe( dl, "txtDescFisc", "MOVEIS DE MADEIRA" );
		JComboBoxPad cbCSOSN = campo( dl, "cbCSOSN" );
		edt( () -> cbCSOSN.setVlrString( "102" ) );
		clica( dl, "btOK" );
		assertTrue( dl.OK, "" + mensagens );
		assertEquals( "0|00|50|01|102", valor( "SELECT ORIGMERCAD||'|'||CSTICMS||'|'||CSTPISENT||'|'||CSTPISSAI||'|'||CSOSN FROM CLFISCAL "
				+ "WHERE CODEMP=1 AND CODFISC='94036000'" ) );
	}
}
