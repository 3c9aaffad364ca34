// Stand-in for the licence/access server that RegistraAcesso calls: no licence is issued here, so it refuses every copy.
package licenca;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicencaStandIn {

	public static HttpServer inicia( int porta ) throws Exception {
		HttpServer srv = HttpServer.create( new InetSocketAddress( "localhost", porta ), 0 );
		srv.createContext( "/api/v1/auth/", ex -> {
			ex.getRequestBody().readAllBytes();
			byte[] resp = "{\"mensagem\": \"Licença não encontrada para esta cópia.\", \"bloqueio_administrativo\": \"true\"}"
					.getBytes( StandardCharsets.UTF_8 );
			ex.getResponseHeaders().set( "Content-Type", "application/json; charset=utf-8" );
			ex.sendResponseHeaders( 403, resp.length );
			try ( OutputStream os = ex.getResponseBody() ) {
				os.write( resp );
			}
		} );
		srv.start();
		return srv;
	}

	public static void main( String[] args ) throws Exception {
		inicia( args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 8000 );
		System.out.println( "Licence stand-in: http://localhost:" + ( args.length > 0 ? args[ 0 ] : "8000" ) + "/api/v1/auth/" );
	}
}
