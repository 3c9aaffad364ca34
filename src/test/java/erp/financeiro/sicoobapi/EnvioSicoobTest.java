/*
 * Sends a Sicoob title through EEnvioBoletoAPISicoob to a local HTTPS server started by
 * SicoobStandIn, and checks both sides. prepara starts the server with a new PKCS12 keystore and
 * points Aplicativo.urlSicoob and the JVM trust store at it. It also writes the API settings and
 * creates title 9131 due 2031-03-10. The test sends the March 2031 window and compares the result
 * text, the stored status, protocol and digitable line with what the server kept, and looks for
 * one successful log row. encerra stops the server and clears the global URL and trust-store
 * properties.
 */
package erp.financeiro.sicoobapi;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.financeiro.PagamentoParcelaTest;
import erp.telas.Aplicativo;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JTextArea;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsServer;

import sicoob.SicoobStandIn;

/** Sending a Sicoob title through the bank API (the stand-in on localhost, reached through urlSicoob). */
public class EnvioSicoobTest {

	private static HttpsServer srv;

	private static Connection con;

	@BeforeAll
	static void prepara() throws Exception {
		File ks = new File( "target/sicoob-standin.p12" );
		// Removing an old keystore keeps a previous run's file from sitting at this path.
		ks.delete();
		con = inicia();
		// Port 0 lets the system pick a free port; the real one is read back from getAddress.
		srv = SicoobStandIn.inicia( 0, ks.getPath(), "segredo" );
		Aplicativo.urlSicoob = "https://localhost:" + srv.getAddress().getPort();
		// These properties make the default SSL setup trust the server's certificate from the same
		// file. They must be set before the first HTTPS connection of the JVM.
		System.setProperty( "javax.net.ssl.trustStore", ks.getAbsolutePath() );
		System.setProperty( "javax.net.ssl.trustStorePassword", "segredo" );
		System.setProperty( "javax.net.ssl.trustStoreType", "PKCS12" );
		// The parameter gives ARQCERTPFX the same keystore path, with the same password.
		sql( "UPDATE OR INSERT INTO FNSICOOBAPICFG (CODEMP, CODFILIAL, ATIVOAPISICOOB, CLIENTID, ARQCERTPFX, SENHACERTPFX, AMBIENTESICOOB, "
				+ "CODMODALIDADESICOOB, NUMEROCONTRATOSICOOB, NUMEROCONTACORRENTESICOOB) VALUES (1, 1, 'S', 'cliente-erp', ?, 'segredo', 'P', 1, 25546, 12345) "
				+ "MATCHING (CODEMP, CODFILIAL)", ks.getAbsolutePath() );
		// Marks earlier 756 installments that were never sent as REGISTRADO, so the send below
		// finds only the new title and reports exactly one accepted.
		sql( "UPDATE FNITRECEBER SET SICOOBAPISTATUS='REGISTRADO' WHERE CODBANCO='756' AND SICOOBAPISTATUS IS NULL" );
		// Clears this title's old log rows, so the count of one success below belongs to this run.
		sql( "DELETE FROM FNSICOOBAPILOG WHERE CODEMP=1 AND CODREC=9131" );
		PagamentoParcelaTest.titulo( 9131, "52998224725", 1, "150.00", "2031-03-10", "756", "1" );
	}

	@AfterAll
	static void encerra() {
		srv.stop( 0 );
		Aplicativo.urlSicoob = "";
		for ( String p : new String[] { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" } ) {
			System.clearProperty( p );
		}
	}

	@Test
	void envioRegistraBoletoEGuardaNossoNumero() throws Exception {
		EEnvioBoletoAPISicoob tela = new EEnvioBoletoAPISicoob();
		tela.setConexao( con );
		poe( tela, "txtDataini", "01/03/2031", "txtDatafim", "31/03/2031" );
		( (JButton) campo( tela, "btEnviar" ) ).doClick();
		String sRes = ( (JTextArea) campo( tela, "txaResultado" ) ).getText();
		assertTrue( sRes.contains( "ACEITO   - CodRec 9131/1" ) && sRes.contains( "1 aceito(s), 0 rejeitado(s)" ), sRes );
		assertEquals( "REGISTRADO", valor( "SELECT SICOOBAPISTATUS FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9131 AND NPARCITREC=1" ) );
		String sNosso = (String) valor( "SELECT SICOOBAPIPROTOCOLO FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9131 AND NPARCITREC=1" );
		// The protocol column holds the number the server uses as the key of its boletos map.
		JSONObject b = SicoobStandIn.boletos.get( Long.valueOf( sNosso ) );
		assertEquals( 0, new BigDecimal( "150.00" ).compareTo( b.getBigDecimal( "valor" ) ) );
		assertEquals( "2031-03-10", b.getString( "dataVencimento" ) );
		assertEquals( "52998224725", b.getJSONObject( "pagador" ).getString( "numeroCpfCnpj" ) );
		assertEquals( b.getString( "linhaDigitavel" ),
				valor( "SELECT LINHADIGBOLETO FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=9131 AND NPARCITREC=1" ) );
		assertEquals( 1, ( (Number) valor( "SELECT COUNT(*) FROM FNSICOOBAPILOG WHERE CODREC=9131 AND SUCESSO='S' AND HTTPSTATUS=200" ) ).intValue() );
		assertEquals( java.util.Collections.emptyList(), avisos() );
	}
}
