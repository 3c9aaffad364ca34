// Stand-in for the government sites that publish the fiscal tables: the Siscomex NCM download, the CFOP page of the Portal da NF-e and the open-data API of the Receita's consumption-tax calculator.
package tabelas;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Publica as tabelas guardadas numa pasta: ncm.json (download do NCM), as planilhas .xlsx da página de CFOP (data de
 * publicação = data do arquivo) e os JSON dos dados abertos (caminho da API + ".json", ex.: situacoes-tributarias/cbs-ibs.json).
 */
public class TabelasOficiaisStandIn implements HttpHandler {

	private final File pasta;

	public TabelasOficiaisStandIn( File pasta ) {
		this.pasta = pasta;
	}

	/** java tabelas.TabelasOficiaisStandIn PORTA PASTA */
	public static void main( String[] args ) throws IOException {
		inicia( Integer.parseInt( args[ 0 ] ), new File( args[ 1 ] ) );
	}

	public static HttpServer inicia( int iPorta, File pasta ) throws IOException {
		HttpServer servidor = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), iPorta ), 0 );
		servidor.createContext( "/", new TabelasOficiaisStandIn( pasta ) );
		servidor.start();
		return servidor;
	}

	public void handle( HttpExchange ex ) throws IOException {
		String sCaminho = ex.getRequestURI().getPath();
		String sQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		byte[] corpo = null;
		String sTipo = "application/json; charset=UTF-8";
		if ( sCaminho.endsWith( "/nomenclatura/download/json" ) ) {
			corpo = le( new File( pasta, "ncm.json" ) );
		}
		else if ( sCaminho.endsWith( "/listaConteudo.aspx" ) ) {
			corpo = paginaCFOP().getBytes( UTF_8 );
			sTipo = "text/html; charset=UTF-8";
		}
		else if ( sCaminho.endsWith( "/exibirArquivo.aspx" ) && sQuery.startsWith( "arquivo=" ) ) {
			corpo = le( new File( pasta, new File( URLDecoder.decode( sQuery.substring( 8 ), "UTF-8" ) ).getName() ) );
			sTipo = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		}
		else if ( sCaminho.contains( "/dados-abertos/" ) && !sCaminho.contains( ".." ) ) {
			corpo = le( new File( pasta, sCaminho.substring( sCaminho.indexOf( "/dados-abertos/" ) + 15 ) + ".json" ) );
		}
		ex.getResponseHeaders().set( "Content-Type", sTipo );
		ex.sendResponseHeaders( corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length );
		try ( OutputStream os = ex.getResponseBody() ) {
			if ( corpo != null ) {
				os.write( corpo );
			}
		}
	}

	private static byte[] le( File f ) throws IOException {
		return f.isFile() ? Files.readAllBytes( f.toPath() ) : null;
	}

	/** Página "Diversos" com um link por planilha .xlsx da pasta. */
	private String paginaCFOP() {
		// The page holds only the list of links, without the rest of the Portal da NF-e page
		// around it. A parser should look only for the exibirArquivo.aspx links and their
		// "Publicada em" dates.
		StringBuilder sb = new StringBuilder( "<html><body><ul>" );
		File[] planilhas = pasta.listFiles( ( d, s ) -> s.toLowerCase().endsWith( ".xlsx" ) );
		for ( File f : planilhas == null ? new File[ 0 ] : planilhas ) {
			sb.append( "<li><a href=\"exibirArquivo.aspx?arquivo=" ).append( f.getName().replace( " ", "%20" ) ).append( "\">Tabela de CFOP - Publicada em " )
					.append( new SimpleDateFormat( "dd/MM/yyyy" ).format( new Date( f.lastModified() ) ) ).append( "</a></li>" );
		}
		return sb.append( "</ul></body></html>" ).toString();
	}

}
