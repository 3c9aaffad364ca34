/*
 * Checks that FuncoesPedidos.informacoesFormasPagto lists the payment forms of order 9361 from
 * VDMEIOSPAG, then deletes the rows it inserted.
 */
package erp.funcoes;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/** Orders: the text of the payment forms. */
class FuncoesPedidosTest {

	@Test
	void formasDePagamentoDoPedido() throws Exception {
		Connection con = inicia();
		String sIns = "INSERT INTO VDMEIOSPAG (CODEMP, CODFILIAL, CODPED, CODFORMAPAG, VLRACUM) VALUES (1, 1, 9361, ?, ?)";
		// Forms 1 (DINHEIRO) and 2 (CHEQUE) appear in that order, each as "Forma:name Vlr:value |
		// ".
		exec( con, sIns, 1, 30 );
		exec( con, sIns, 2, 20 );
		try {
			assertEquals( "Formas de pagamento: Forma:DINHEIRO Vlr:30.00 | Forma:CHEQUE Vlr:20.00 | ", FuncoesPedidos.informacoesFormasPagto( 9361 ), "" + mensagens );
		}
		finally {
			exec( con, "DELETE FROM VDMEIOSPAG WHERE CODEMP=1 AND CODPED=9361" );
		}
	}
}
