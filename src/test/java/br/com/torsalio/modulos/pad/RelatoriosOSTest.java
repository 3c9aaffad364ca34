/*
 * Enters two OSs through the OS screen once for the class: the first for client 9101 with two
 * items, the second for 9102 closed through btFechaOS. Each test opens EROrdServico or
 * EROrdServicoLucro, previews a report and checks its page text for clients, values or OS codes.
 * The static con, iAberta and iFechada are shared by all tests. cancelada briefly marks the first
 * OS as cancelled and restores its statuses in finally, and limpaOS removes the OS data after the
 * last test.
 */
package br.com.torsalio.modulos.pad;

import static br.com.torsalio.modulos.pad.EOrdServicoTest.*;
import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import erp.base.DLFechaOS;

import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The OS reports of the menu, filled from two OSs entered through the OS screen (one of them closed). */
class RelatoriosOSTest {

	static Connection con;

	static int iAberta, iFechada;

	@BeforeAll
	static void prepara() throws Exception {
		con = inicia();
		dados( con );
		EOrdServico os = criaOS( 9101, new int[] { 9101, 2, 10 }, new int[] { 9102, 4, 0 } );
		iAberta = codOS( os );
		fecha( os );
		os = criaOS( 9102, new int[] { 9102, 2, 0 } );
		iFechada = codOS( os );
		// Called before btFechaOS is clicked, so it is in place when the close step opens
		// DLFechaOS.
		ok( DLFechaOS.class );
		clica( os, "btFechaOS" );
		fecha( os );
	}

	@AfterAll
	static void termina() throws Exception {
		limpaOS( con );
	}

	/** Previews the report of the screen, open OSs with open payment included, and returns the text of its pages. */
	static String texto( Object tela, String sTipo ) throws Exception {
		// Ticks the open-OS and open-payment boxes in name/value pairs; a null report fails here,
		// so callers always get text.
		poe( tela, "cbStsOSAberta", "S", "cbStsFinEmAberto", "S" );
		// A null sTipo leaves rgTipo as the screen sets it; the profit report test passes null.
		if ( sTipo != null ) {
			poe( tela, "rgTipo", sTipo );
		}
		clica( tela, "btPrevimp" );
		String s = relatorio();
		assertNotNull( s, "relatório; mensagens: " + mensagens );
		return s;
	}

	/** Previews the report with the cancelled OS and financial status boxes also ticked, the open OS cancelled meanwhile as the OS screen cancels it. */
	static String cancelada( Object tela ) throws Exception {
		String sOS = "FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=?";
		// Saves both statuses so finally can put them back whatever the preview does.
		Object sStatusOS = valor( con, "SELECT STATUSOS " + sOS, iAberta ), sStatusFin = valor( con, "SELECT STATUSFIN " + sOS, iAberta );
		exec( con, "UPDATE VDORDSERVICO SET STATUSOS='CA', STATUSFIN='N' WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=?", iAberta );
		try {
			poe( tela, "cbStsOSCancelada", "S", "cbStsFinCancelada", "S" );
			clica( tela, "btPrevimp" );
			return relatorio();
		}
		finally {
			// Restores the OS and closes the screen, so callers of cancelada must not close it
			// again.
			exec( con, "UPDATE VDORDSERVICO SET STATUSOS=?, STATUSFIN=? WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS=?", sStatusOS, sStatusFin, iAberta );
			fecha( tela );
		}
	}

	@Test
	void relatorioDeOrdensDeServicoTrazAsCanceladas() throws Exception {
		String s = cancelada( abre( EROrdServico::new ) );
		assertTrue( s != null && s.contains( "CLIENTE TESTE OS" ), s + mensagens );
	}

	@Test
	void analiseDeLucroTrazAsCanceladas() throws Exception {
		String s = cancelada( abre( EROrdServicoLucro::new ) );
		assertTrue( s != null && s.contains( "CLIENTE TESTE OS" ), s + mensagens );
	}

	@Test
	void relatorioDeOrdensDeServicoTrazAsOSsDoPeriodo() throws Exception {
		EROrdServico r = abre( EROrdServico::new );
		String s = texto( r, "R" );
		// [.,] accepts either decimal separator, and (?s) lets .* span the report's lines.
		assertTrue( s.contains( "CLIENTE TESTE OS" ) && s.contains( "OUTRO CLIENTE OS" ) && s.matches( "(?s).*\\|100[.,]00\\|200[.,]00\\|280[.,]00\\|.*" ), s );
		s = texto( r, "P" );
		// The "P" layout must list both OS codes between column bars.
		assertTrue( s.contains( "|" + iAberta + "|" ) && s.contains( "|" + iFechada + "|" ), s );
		fecha( r );
	}

	@Test
	void analiseDeLucroTrazOsItensComOCusto() throws Exception {
		exec( con, "UPDATE EQPRODUTO SET CUSTOMPMPROD=10 WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9102" );
		EROrdServicoLucro r = abre( EROrdServicoLucro::new );
		String s = texto( r, null );
		assertTrue( s.contains( "SERVICO TESTE OS" ) && s.contains( "PECA TESTE OS" ) && s.matches( "(?s).*\\|40[.,]00\\|.*" ), s );
		fecha( r );
	}
}
