/*
 * Creates a second Firebird database on the host and port of the test URL and builds only six
 * tables in it from the project schema script. It seeds that database with a stale client and a
 * sale, then runs the PSincronizaDB dialog on the local connection. The test checks that client,
 * product and quote data reach the network database and the sale comes back to the local one. The
 * static Aplicativo.strBancoRede and conR are set before the dialog runs and reset in finally,
 * where the test rows are also deleted and the network database dropped.
 */
package br.com.torsalio.modulos.pad;

import static erp.BancoTeste.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import erp.telas.Aplicativo;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elsatia.componentes.JLabelPad;
import org.firebirdsql.management.FBManager;
import org.junit.jupiter.api.Test;

/** Synchronization of the local database with the network one (strBancoRede, a second Firebird database on this machine). */
public class PSincronizaDBTest {

	/**
	 * Tables created in the network database, in this order; their constraint statements are never
	 * run, because the pattern in criaBancoRede skips them.
	 */
	static final String[] TABELAS = { "VDCLIENTE", "EQPRODUTO", "VDORCAMENTO", "VDITORCAMENTO", "VDVENDA", "VDITVENDA" };

	/** Network database with the tables of the test, as the schema creates them. */
	public static String criaBancoRede( File fArq ) throws Exception {
		Matcher m = Pattern.compile( "//([^:/]+):(\\d+)/" ).matcher( URL );
		assertTrue( m.find() );
		try ( FBManager fb = new FBManager() ) {
			fb.setServer( m.group( 1 ) );
			fb.setPort( Integer.parseInt( m.group( 2 ) ) );
			// Forced creation replaces a file left by an earlier run at the same path.
			fb.setForceCreate( true );
			fb.setDefaultCharacterSet( "WIN1252" );
			fb.start();
			fb.createDatabase( fArq.getPath(), "SYSDBA", "masterkey" );
		}
		String sUrl = "jdbc:firebirdsql://" + m.group( 1 ) + ":" + m.group( 2 ) + "/" + fArq.getPath();
		String sSql = Files.readString( new File( "src/main/resources/db/erp.sql" ).toPath(), UTF_8 );
		try ( Connection cn = DriverManager.getConnection( sUrl, "SYSDBA", "masterkey" ) ) {
			for ( String t : TABELAS ) {
				// Matches, in the whole script, the CREATE TABLE statement of t up to the first
				// ");" plus each ALTER TABLE t ADD that does not start with CONSTRAINT. The space
				// after the name keeps VDVENDA from matching VDVENDAX, and DOTALL lets a statement
				// span lines. Group 1 drops the semicolon, so "ALTER TABLE VDCLIENTE ADD X
				// INTEGER;" runs as "ALTER TABLE VDCLIENTE ADD X INTEGER".
				Matcher c = Pattern.compile( "(CREATE TABLE " + t + " \\(.*?\\)|ALTER TABLE " + t + " ADD (?!CONSTRAINT)[^;]*);", Pattern.DOTALL ).matcher( sSql );
				while ( c.find() ) {
					cn.createStatement().execute( c.group( 1 ) );
				}
			}
		}
		return sUrl;
	}

	@Test
	void levaCadastrosEDocumentosParaARedeETrazAsVendas() throws Exception {
		Connection con = inicia();
		// Supplies the client and product 9101 rows whose values are later read from the network
		// database.
		EOrdServicoTest.dados( con );
		// A name that differs from the network's 'NOME ANTIGO', so the overwrite is visible.
		exec( con, "UPDATE VDCLIENTE SET RAZCLI='CLIENTE SINCRONIZADO' WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=9101" );
		// UPDATE OR INSERT lets the test run again over a quote left from before.
		exec( con, "UPDATE OR INSERT INTO VDORCAMENTO (CODEMP, CODFILIAL, CODORC, TIPOORC, CODEMPCL, CODFILIALCL, CODCLI, DTORC, VLRLIQORC) VALUES (1, 1, 9101, 'O', 1, 1, 9101, CURRENT_DATE, 75)" );
		// Removes local sale 9101, items before header, so its presence afterwards can only come
		// from the network.
		exec( con, "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=9101" );
		exec( con, "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=9101" );
		File fRede = new File( System.getProperty( "java.io.tmpdir" ), "erp_rede_teste.fdb" );
		String sUrl = criaBancoRede( fRede );
		try ( Connection rede = DriverManager.getConnection( sUrl, "SYSDBA", "masterkey" ) ) {
			rede.setAutoCommit( false );
			exec( rede, "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI) VALUES (1, 1, 9101, 'NOME ANTIGO')" );
			// The sale exists only in the network database: one item of 2 × 25 = 50.
			exec( rede, "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, DTEMITVENDA, VLRLIQVENDA) VALUES (1, 1, 'V', 9101, 1, 1, 9101, CURRENT_DATE, 50)" );
			exec( rede, "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, QTDITVENDA, PRECOITVENDA, VLRLIQITVENDA) VALUES (1, 1, 'V', 9101, 1, 2, 25, 50)" );
			Aplicativo.strBancoRede = sUrl;
			// The sync starts with no connection in conR; finally closes whatever it holds
			// afterwards.
			Aplicativo.conR = null;
			PSincronizaDB dl = edt( () -> {
				PSincronizaDB d = new PSincronizaDB();
				d.setConexao( con );
				return d;
			} );
			clica( dl, "btProcessar" );
			JLabelPad lbStatus = campo( dl, "lbStatus" );
			// The work ends after the click returns, so the test waits for the status prefix, then
			// checks the exact success text with the collected messages as the failure hint.
			espera( () -> lbStatus.getText().startsWith( "Atualização finalizada" ), "sincronização não terminou" );
			assertEquals( "Atualização finalizada com sucesso!", lbStatus.getText(), "" + mensagens );
			assertEquals( "CLIENTE SINCRONIZADO", valor( rede, "SELECT RAZCLI FROM VDCLIENTE WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=9101" ) );
			assertEquals( "SERVICO TESTE OS", valor( rede, "SELECT DESCPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=9101" ) );
			// compareTo ignores scale, so 75 equals 75.00, where BigDecimal.equals would not.
			assertEquals( 0, new BigDecimal( "75" ).compareTo( (BigDecimal) valor( rede, "SELECT VLRLIQORC FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=9101" ) ) );
			// sales come the other way, from the network to the local database
			assertEquals( 0, new BigDecimal( "50" ).compareTo( (BigDecimal) valor( con, "SELECT VLRLIQVENDA FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=9101" ) ) );
			assertEquals( 0, new BigDecimal( "2" ).compareTo( (BigDecimal) valor( con, "SELECT QTDITVENDA FROM VDITVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=9101" ) ) );
			fecha( dl );
		}
		finally {
			if ( Aplicativo.conR != null ) {
				Aplicativo.conR.close();
			}
			Aplicativo.conR = null;
			Aplicativo.strBancoRede = "";
			exec( con, "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=9101" );
			exec( con, "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=9101" );
			exec( con, "DELETE FROM VDORCAMENTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODORC=9101" );
			try ( FBManager fb = new FBManager() ) {
				fb.start();
				fb.dropDatabase( fRede.getPath(), "SYSDBA", "masterkey" );
			}
		}
	}
}
