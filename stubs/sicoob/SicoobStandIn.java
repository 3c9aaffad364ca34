// Stand-in for the Sicoob bank API on localhost (HTTPS): the OAuth client-credentials token and the boleto registration (cobranca-bancaria v3).
package sicoob;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import erp.funcoes.Funcoes;
import erp.funcoes.boleto.FuncoesBoletos;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SicoobStandIn {

	private static final String COOPERATIVA = "3069";

	/** Boletos registered, by nosso número. */
	public static final Map<Long, JSONObject> boletos = new ConcurrentHashMap<Long, JSONObject>();

	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private static final AtomicLong nossoNumero = new AtomicLong( 1000 );

	/** args: port [keystore.p12 [password]]; the PKCS12 key store is made with keytool (CN=localhost) when missing. */
	public static void main( String[] args ) throws Exception {
		int iPorta = args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 8443;
		inicia( iPorta, args.length > 1 ? args[ 1 ] : "sicoob-standin.p12", args.length > 2 ? args[ 2 ] : "changeit" );
		System.out.println( "Sicoob stand-in on https://localhost:" + iPorta );
	}

	public static HttpsServer inicia( int iPorta, String sKeyStore, String sSenha ) throws Exception {
		File f = new File( sKeyStore );
		if ( !f.isFile() ) {
			Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-alias", "sicoob", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", f.getPath(), "-storepass", sSenha, "-keypass", sSenha ).inheritIO().start();
			if ( p.waitFor() != 0 ) {
				throw new Exception( "keytool failed" );
			}
		}
		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		try ( InputStream in = new FileInputStream( f ) ) {
			ks.load( in, sSenha.toCharArray() );
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( ks, sSenha.toCharArray() );
		SSLContext ctx = SSLContext.getInstance( "TLS" );
		ctx.init( kmf.getKeyManagers(), null, null );
		HttpsServer srv = HttpsServer.create( new InetSocketAddress( "localhost", iPorta ), 0 );
		srv.setHttpsConfigurator( new HttpsConfigurator( ctx ) );
		srv.createContext( "/", SicoobStandIn::atende );
		srv.start();
		return srv;
	}

	private static void atende( HttpExchange ex ) {
		try {
			String sPath = ex.getRequestURI().getPath();
			String sCorpo = new String( ex.getRequestBody().readAllBytes(), UTF_8 );
			if ( sPath.endsWith( "/protocol/openid-connect/token" ) && "POST".equals( ex.getRequestMethod() ) ) {
				Map<String, String> form = form( sCorpo );
				// Any request with grant_type client_credentials and a non-empty client_id gets a
				// token, with no secret or registered client checked, unlike a real OAuth
				// client-credentials server, which refuses unknown or unauthenticated clients.
				if ( !"client_credentials".equals( form.get( "grant_type" ) ) || form.get( "client_id" ) == null || form.get( "client_id" ).isEmpty() ) {
					responde( ex, 401, new JSONObject().put( "error", "invalid_client" ) );
					return;
				}
				String sToken = UUID.randomUUID().toString();
				// Tokens stay valid for as long as this process runs, although the reply gives
				// expires_in 300, whereas a real token server stops accepting a token once
				// expires_in has passed.
				tokens.add( sToken );
				responde( ex, 200, new JSONObject().put( "access_token", sToken ).put( "token_type", "Bearer" ).put( "expires_in", 300 ) );
			}
			else if ( sPath.endsWith( "/cobranca-bancaria/v3/boletos" ) && "POST".equals( ex.getRequestMethod() ) ) {
				String sAuth = ex.getRequestHeaders().getFirst( "Authorization" );
				if ( sAuth == null || !tokens.contains( sAuth.replaceFirst( "^Bearer ", "" ) ) ) {
					responde( ex, 401, erro( "Token de acesso inválido." ) );
					return;
				}
				responde( ex, 200, inclui( new JSONObject( sCorpo ) ) );
			}
			else {
				responde( ex, 404, erro( "Recurso não encontrado." ) );
			}
		}
		catch ( Exception e ) {
			try {
				responde( ex, 400, erro( String.valueOf( e.getMessage() ) ) );
			}
			catch ( Exception e2 ) {
				ex.close();
			}
		}
	}

	/** Registers the boleto: nosso número, bar code (campo livre: carteira, cooperativa, modalidade, cliente, nosso número, parcela) and digitable line. */
	private static JSONObject inclui( JSONObject b ) throws Exception {
		BigDecimal bdValor = b.getBigDecimal( "valor" );
		LocalDate dtVenc = LocalDate.parse( b.getString( "dataVencimento" ) );
		String sCpfCnpj = b.getJSONObject( "pagador" ).optString( "numeroCpfCnpj", "" );
		if ( bdValor.signum() <= 0 || ( sCpfCnpj.length() != 11 && sCpfCnpj.length() != 14 ) ) {
			throw new Exception( "Valor ou CPF/CNPJ do pagador inválido." );
		}
		long lNosso = nossoNumero.incrementAndGet();
		String sNosso = Funcoes.strZero( String.valueOf( lNosso ), 7 );
		sNosso += FuncoesBoletos.modulo11( sNosso, 9, false );
		String sLivre = "1" + COOPERATIVA + Funcoes.strZero( String.valueOf( b.getInt( "codigoModalidade" ) ), 2 )
				+ Funcoes.strZero( String.valueOf( b.getInt( "numeroCliente" ) ), 7 ) + sNosso + Funcoes.strZero( String.valueOf( b.getInt( "numeroParcela" ) ), 3 );
		String sCodBar = FuncoesBoletos.codBarras( "756", "9", ChronoUnit.DAYS.between( LocalDate.of( 1997, 10, 7 ), dtVenc ), bdValor, sLivre );
		JSONObject r = new JSONObject( b.toString() ).put( "nossoNumero", lNosso ).put( "codigoBarras", sCodBar )
				.put( "linhaDigitavel", FuncoesBoletos.linhaDigitavel( sCodBar ).replaceAll( "\\D", "" ) );
		boletos.put( lNosso, r );
		return new JSONObject().put( "resultado", r );
	}

	private static JSONObject erro( String sMens ) {
		return new JSONObject().put( "mensagens", new org.json.JSONArray().put( new JSONObject().put( "mensagem", sMens ) ) );
	}

	private static Map<String, String> form( String s ) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		for ( String par : s.split( "&" ) ) {
			int i = par.indexOf( '=' );
			if ( i > 0 ) {
				m.put( URLDecoder.decode( par.substring( 0, i ), "UTF-8" ), URLDecoder.decode( par.substring( i + 1 ), "UTF-8" ) );
			}
		}
		return m;
	}

	private static void responde( HttpExchange ex, int iStatus, JSONObject json ) throws Exception {
		byte[] b = json.toString().getBytes( UTF_8 );
		ex.getResponseHeaders().set( "Content-Type", "application/json" );
		ex.sendResponseHeaders( iStatus, b.length );
		ex.getResponseBody().write( b );
		ex.close();
	}
}
