/*
 * Tests the screens over the mobile mirror tables: report, copy into ordinary quotes, and
 * deletion. Before each test espelho calls limpa and inserts mirror quote 9101 for today, worth
 * 150, with items of 1 x 100 and 2 x 25. limpa, run again after each test, also deletes the
 * copies, found by CODORCMOBILE 9101, and empties mensagens and acoes. The tests share the static
 * connection opened once in prepara.
 */
package br.com.torsalio.modulos.pad;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Quotes of the mobile mirror (MOORCAMENTO, as the mobile app leaves them): report, copy to quotes of the program's company
 * and deletion.
 */
class OrcEspMobTest {

	static Connection con;

	@BeforeAll
	static void prepara() throws Exception {
		con = inicia();
		// Supplies the client and products the mirror rows point to.
		EOrdServicoTest.dados( con );
	}

	@BeforeEach
	void espelho() throws Exception {
		limpa();
		// ENVIOPALM 'N' leaves the quote not yet sent, which the copy later sets to 'S'.
		exec( con, "INSERT INTO MOORCAMENTO (CODEMP, CODFILIAL, CODORC, CODEMPCL, CODFILIALCL, CODCLI, CODEMPVD, CODFILIALVD, CODVEND, CODPLANOPAG, DTORC, DTVENCORC, "
				+ "CODORCMOBILE, STATUSORC, STATUSVENDA, BLOQVENDA, ENVIOPALM, VLRPRODORC, VLRTROCAORC, VLRLIQORC) "
				+ "VALUES (1, 1, 9101, 1, 1, 9101, 1, 1, 1, 1, CURRENT_DATE, CURRENT_DATE + 10, 9101, 'OA', 'VA', 'S', 'N', 150, 0, 150)" );
		// The two item net values, 100 and 50, add up to the header's 150.
		exec( con, "INSERT INTO MOITORCAMENTO (CODEMP, CODFILIAL, CODORC, CODITORC, CODPROD, QTDITORC, PRECOITORC, PERCDESCITORC, VLRDESCITORC, VLRPRODITORC, VLRLIQITORC) "
				+ "VALUES (1, 1, 9101, 1, 9101, 1, 100, 0, 0, 100, 100)" );
		exec( con, "INSERT INTO MOITORCAMENTO (CODEMP, CODFILIAL, CODORC, CODITORC, CODPROD, QTDITORC, PRECOITORC, PERCDESCITORC, VLRDESCITORC, VLRPRODITORC, VLRLIQITORC) "
				+ "VALUES (1, 1, 9101, 2, 9102, 2, 25, 0, 0, 50, 50)" );
	}

	@AfterEach
	void limpa() throws Exception {
		// Copies are found by CODORCMOBILE because their own code is generated.
		String sOrc = "SELECT CODORC FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORCMOBILE=9101";
		// Items are deleted while their header still exists, since the subquery reads VDORCAMENTO.
		exec( con, "DELETE FROM VDITORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC IN (" + sOrc + ")" );
		exec( con, "DELETE FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORCMOBILE=9101" );
		exec( con, "DELETE FROM MOITORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=9101" );
		exec( con, "DELETE FROM MOORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=9101" );
		// Clears the queues so one test's messages and unused answers don't reach the next.
		mensagens.clear();
		acoes.clear();
	}

	static void filtra( Object tela ) throws Exception {
		// Limits the screens to today and mirror quote 9101.
		poe( tela, "txtDtIni", new Date(), "txtDtFim", new Date(), "txtCodOrc", 9101 );
	}

	@Test
	void copiaOEspelhoParaOrcamentosUmaVez() throws Exception {
		ECopiaOrcEspPOrc tela = abre( ECopiaOrcEspPOrc::new );
		filtra( tela );
		// Answers are queued in order: the first question gets "Sim", the second "Não".
		responde( true );
		responde( false );
		clica( tela, "btExecutar" );
		assertTrue( mensagens.contains( "Cópia concluida!" ), "" + mensagens );
		Object iCodOrc = valor( con, "SELECT CODORC FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORCMOBILE=9101" );
		assertNotNull( iCodOrc );
		assertEquals( 0, new BigDecimal( "150" ).compareTo( (BigDecimal) valor( con, "SELECT VLRLIQORC FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=?", iCodOrc ) ) );
		// The copy is marked with SOLICITANFE 'N'.
		assertEquals( "N", valor( con, "SELECT SOLICITANFE FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=?", iCodOrc ) );
		assertEquals( 0, new BigDecimal( "150" ).compareTo( (BigDecimal) valor( con, "SELECT SUM(VLRLIQITORC) FROM VDITORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=?", iCodOrc ) ) );
		// The mirror is marked as sent, and that is what keeps a second run from copying it again.
		assertEquals( "S", valor( con, "SELECT ENVIOPALM FROM MOORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=9101" ) );
		// sent once: a second run copies nothing more
		clica( tela, "btExecutar" );
		// Still exactly one copy after the second run.
		assertEquals( 1, ( (Number) valor( con, "SELECT COUNT(*) FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORCMOBILE=9101" ) ).intValue() );
		fecha( tela );
	}

	@Test
	void excluiOEspelhoComOsItens() throws Exception {
		EExcOrcEspMob tela = abre( EExcOrcEspMob::new );
		filtra( tela );
		clica( tela, "btExecutar" );
		assertTrue( mensagens.contains( "Exclusão concluida!" ), "" + mensagens );
		// valor gives null when no row is left, so both mirror tables must be empty for 9101.
		assertNull( valor( con, "SELECT CODORC FROM MOORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=9101" ) );
		assertNull( valor( con, "SELECT CODITORC FROM MOITORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=9101" ) );
		fecha( tela );
	}

	@Test
	void relatorioDoEspelhoTrazOOrcamento() throws Exception {
		EROrcamentoEsp r = abre( EROrcamentoEsp::new );
		clica( r, "btPrevimp" );
		String s = relatorio();
		assertNotNull( s, "relatório; mensagens: " + mensagens );
		// Each report text ends with '|', so "|9101|" matches a whole cell; the pattern spans
		// lines and accepts 150 with either decimal separator.
		assertTrue( s.contains( "|9101|" ) && s.contains( "CLIENTE TESTE OS" ) && s.matches( "(?s).*\\|150[.,]00\\|.*" ), s );
		fecha( r );
	}
}
