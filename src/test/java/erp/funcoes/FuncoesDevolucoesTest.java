/*
 * Tests two return-document functions against the test database, each undoing its change in a
 * finally block. getLayoutDevolucao("T") must return the layout stored in CLASSDEVOL of company 1,
 * branch 1. informacoesFormasPagto must build its text from the VDMEIOSPAG rows of return 9361.
 */
package erp.funcoes;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/** Return documents: the print layout read from the preferences, the text of the payment forms. */
class FuncoesDevolucoesTest {

	@Test
	void layoutDaDevolucaoTipoT() throws Exception {
		Connection con = inicia();
		// The previous value, possibly null, is written back in the finally block.
		Object antes = valor( con, "SELECT CLASSDEVOL FROM SGPREFERE1 WHERE CODEMP=1 AND CODFILIAL=1" );
		exec( con, "UPDATE SGPREFERE1 SET CLASSDEVOL='DEVM02.jasper' WHERE CODEMP=1 AND CODFILIAL=1" );
		try {
			assertEquals( "DEVM02.jasper", FuncoesDevolucoes.getLayoutDevolucao( "T" ), "" + mensagens );
		}
		finally {
			exec( con, "UPDATE SGPREFERE1 SET CLASSDEVOL=? WHERE CODEMP=1 AND CODFILIAL=1", antes );
		}
	}

	@Test
	void formasDePagamentoDaDevolucao() throws Exception {
		Connection con = inicia();
		// Payment form 1 is DINHEIRO in the test database. The value 15 is printed with two
		// decimals, and each form ends with " | ".
		exec( con, "INSERT INTO VDMEIOSPAG (CODEMP, CODFILIAL, CODDEV, CODFORMAPAG, VLRACUM) VALUES (1, 1, 9361, 1, 15)" );
		try {
			assertEquals( "Formas de pagamento: Forma:DINHEIRO Vlr:15.00 | ", FuncoesDevolucoes.informacoesFormasPagto( 9361 ), "" + mensagens );
		}
		finally {
			exec( con, "DELETE FROM VDMEIOSPAG WHERE CODEMP=1 AND CODDEV=9361" );
		}
	}
}
