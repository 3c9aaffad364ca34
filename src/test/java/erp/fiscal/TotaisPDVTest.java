package erp.fiscal;

import static erp.BancoTeste.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import erp.BancoTeste;
import erp.telas.Aplicativo;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elsatia.componentes.ListaCampos;
import org.firebirdsql.management.FBManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Sales totals of a PDV database (a Firebird database on this machine, named in PVCAIXA) against the server. */
class TotaisPDVTest {

	/** PDV database of this run, dropped at the end. */
	private static String sArq;

	/** Creates the PDV database with the server's VDVENDA table. */
	private static String criaBancoPDV() throws Exception {
		// Host, port and file path are taken out of the server's JDBC URL. Any query string after
		// "?" is left out of the path.
		Matcher m = Pattern.compile( "//([^:/]+):(\\d+)/(.*?)(\\?.*)?$" ).matcher( BancoTeste.URL );
		assertTrue( m.find() );
		// The new database goes next to the server's file. The timestamp gives each run its own
		// name.
		sArq = new File( new File( m.group( 3 ) ).getParentFile(), "pdv9teste" + System.currentTimeMillis() + ".fdb" ).getPath();
		try ( FBManager fb = new FBManager() ) {
			fb.setServer( m.group( 1 ) );
			fb.setPort( Integer.parseInt( m.group( 2 ) ) );
			fb.setForceCreate( true );
			fb.setDefaultCharacterSet( "WIN1252" );
			fb.start();
			fb.createDatabase( sArq, "SYSDBA", "masterkey" );
		}
		String sUrl = "jdbc:firebirdsql://" + m.group( 1 ) + ":" + m.group( 2 ) + "/" + sArq;
		String sSql = new String( TotaisPDVTest.class.getResourceAsStream( "/db/erp.sql" ).readAllBytes(), UTF_8 );
		// The PDV table is built from the same schema script as the server, so both have the same
		// columns. The trailing ";" is removed because execute takes a single statement without a
		// terminator.
		Matcher t = Pattern.compile( "CREATE TABLE VDVENDA \\(.*?\\);", Pattern.DOTALL ).matcher( sSql );
		assertTrue( t.find() );
		try ( Connection pdv = DriverManager.getConnection( sUrl, "SYSDBA", "masterkey" ) ) {
			pdv.createStatement().execute( t.group().replaceAll( ";$", "" ) );
			String sIns = "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, DOCVENDA, SERIE, CODDOCFISC, CODCAIXA, DTEMITVENDA, STATUSNFE, VLRLIQVENDA) VALUES (1, ?, 'V', ?, ?, '9', '65', 9, ?, 'N', ?)";
			// PDV totals: 100 + 60 + 30 = 190. The server gets 100 and 50 (150). So 990201
			// matches, 990202 differs (60 vs 50), and 990203 exists only on the PDV.
			Object[][] vendas = { { 990201, "2020-03-10", 100 }, { 990202, "2020-03-11", 60 }, { 990203, "2020-03-11", 30 } };
			for ( Object[] v : vendas ) {
				exec( pdv, sIns, ListaCampos.getMasterFilial( "VDVENDA" ), v[ 0 ], v[ 0 ], java.sql.Date.valueOf( (String) v[ 1 ] ), v[ 2 ] );
			}
		}
		return sUrl;
	}

	@AfterAll
	static void fim() throws Exception {
		// Caixa 9 points at a database dropped just below. It is deactivated so it is not used
		// after this class.
		exec( Aplicativo.con, "UPDATE PVCAIXA SET ATIVOCAIXA='N' WHERE CODEMP=1 AND CODFILIAL=1 AND CODCAIXA=9" );
		if ( sArq != null ) {
			try ( FBManager fb = new FBManager() ) {
				fb.start();
				fb.dropDatabase( sArq, "SYSDBA", "masterkey" );
			}
		}
	}

	@Test
	void comparaTotaisDoPDVComServidor() throws Exception {
		Connection con = inicia();
		String sUrlPdv = criaBancoPDV();
		// ENDBANCOCAIXA holds the URL of the PDV database the screen compares against.
		exec( con, "UPDATE OR INSERT INTO PVCAIXA (CODEMP, CODFILIAL, CODCAIXA, DESCCAIXA, ENDBANCOCAIXA, ATIVOCAIXA, ECFCAIXA) VALUES (1, 1, 9, 'PDV TESTE', ?, 'S', 'S') MATCHING (CODEMP, CODFILIAL, CODCAIXA)", sUrlPdv );
		// The inserts below are plain INSERTs, so rows from an earlier run are removed first.
		exec( con, "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 990201 AND 990203" );
		for ( Object[] v : new Object[][] { { 990201, "2020-03-10", 100 }, { 990202, "2020-03-11", 50 } } ) {
			exec( con, "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, DOCVENDA, SERIE, CODDOCFISC, CODCAIXA, DTEMITVENDA, STATUSNFE, VLRLIQVENDA) VALUES (1, 1, 'V', ?, ?, '9', '65', 9, ?, 'N', ?)",
					v[ 0 ], v[ 0 ], java.sql.Date.valueOf( (String) v[ 1 ] ), v[ 2 ] );
		}
		File rel = new File( Aplicativo.pastaSistema, "consultaTotaisVendasPDV.txt" );
		// An old file would satisfy the wait below before this run has written its own.
		rel.delete();
		ETotaisVendasPDVseServ tela = edt( ETotaisVendasPDVseServ::new );
		edt( () -> tela.setConexao( con ) );
		poe( tela, "txtDataini", "01/03/2020", "txtDatafin", "31/03/2020", "txtCodCaixa", "9" );
		ListaCampos lc = campo( tela, "lcCaixa" );
		// Loading the caixa brings its data onto the screen before processing.
		edt( () -> lc.carregaDados() );
		clica( tela, "btProcessar" );
		espera( rel::exists, "consulta não gravada" );
		String s = new String( Files.readAllBytes( rel.toPath() ), UTF_8 );
		assertTrue( s.contains( "Total das Vendas no Servidor: 150,00" ) && s.contains( "Total das Vendas no PDV___: 190,00" ), s );
		assertTrue( s.contains( "Docto: 990202 está com valor divergente" ) && s.contains( "Número do documento: 990203" ), s );
		assertFalse( s.contains( "Docto: 990201" ), s );
		( (Connection) campo( tela, "conTerm" ) ).close();
	}
}
