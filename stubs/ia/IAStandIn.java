// Stand-in for the AI chat services of the tax assistant: OpenAI chat completions and Google Gemini generateContent.
package ia;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Responde ao pedido de sugestão tributária a partir do próprio prompt: NCM de 8 dígitos citado na descrição ou na dica,
 * CST/CSOSN e PIS/COFINS pelo regime, alíquota modal do ICMS pela UF. Sem chave de acesso responde 401.
 */
public class IAStandIn implements HttpHandler {

	private static final String ALIQ_UF = "AC19 AL19 AM20 AP18 BA20.5 CE20 DF20 ES17 GO19 MA23 MG18 MS17 MT17 PA19 PB20 PE20.5 PI22.5 PR19.5 RJ20 RN20 RO19.5 RR20 RS17 SC17 SE19 SP18 TO20";

	/** java ia.IAStandIn PORTA */
	public static void main( String[] args ) throws IOException {
		inicia( Integer.parseInt( args[ 0 ] ) );
	}

	public static HttpServer inicia( int iPorta ) throws IOException {
		HttpServer servidor = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), iPorta ), 0 );
		servidor.createContext( "/", new IAStandIn() );
		servidor.start();
		return servidor;
	}

	public void handle( HttpExchange ex ) throws IOException {
		JSONObject pedido = new JSONObject( new String( ex.getRequestBody().readAllBytes(), UTF_8 ) );
		boolean bGemini = ex.getRequestURI().getPath().endsWith( ":generateContent" );
		// Any non-empty key is accepted, unlike the real OpenAI and Gemini services, which check
		// it. For Gemini only the key query parameter is read, not the x-goog-api-key header that
		// the real service also takes.
		String sChave = bGemini ? String.valueOf( ex.getRequestURI().getQuery() ).replaceFirst( "^key=", "" ) : String.valueOf( ex.getRequestHeaders().getFirst( "Authorization" ) ).replaceFirst( "^Bearer ", "" );
		String sResp;
		int iStatus = 200;
		if ( sChave.trim().isEmpty() || "null".equals( sChave ) ) {
			iStatus = 401;
			sResp = "{\"error\": {\"message\": \"Chave de acesso ausente\"}}";
		}
		else if ( bGemini ) {
			String sPrompt = pedido.getJSONArray( "contents" ).getJSONObject( 0 ).getJSONArray( "parts" ).getJSONObject( 0 ).getString( "text" );
			// No model runs here: sugestao fills the answer from fixed patterns found in the
			// prompt. The JSON also leaves out fields that the real APIs return, such as usage
			// counts and ids.
			sResp = "{\"candidates\": [{\"content\": {\"role\": \"model\", \"parts\": [{\"text\": " + JSONObject.quote( sugestao( sPrompt ).toString() ) + "}]}}]}";
		}
		else {
			JSONArray msgs = pedido.getJSONArray( "messages" );
			String sPrompt = msgs.getJSONObject( msgs.length() - 1 ).getString( "content" );
			sResp = "{\"object\": \"chat.completion\", \"model\": " + JSONObject.quote( pedido.optString( "model" ) )
					+ ", \"choices\": [{\"index\": 0, \"finish_reason\": \"stop\", \"message\": {\"role\": \"assistant\", \"content\": "
					+ JSONObject.quote( sugestao( sPrompt ).toString() ) + "}}]}";
		}
		byte[] corpo = sResp.getBytes( UTF_8 );
		ex.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
		ex.sendResponseHeaders( iStatus, corpo.length );
		try ( OutputStream os = ex.getResponseBody() ) {
			os.write( corpo );
		}
	}

	private static String entre( String s, String sIni, String sFim ) {
		int i = s.indexOf( sIni );
		return i < 0 ? "" : s.substring( i + sIni.length(), s.indexOf( sFim, i + sIni.length() ) );
	}

	static JSONObject sugestao( String sPrompt ) {
		String sProduto = entre( sPrompt, "para o produto: '", "'" );
		String sRegime = entre( sPrompt, "Empresa/Regime: '", "'" );
		String sUF = entre( sPrompt, "UF da empresa: '", "'" ).trim().toUpperCase();
		String sDica = entre( sPrompt, "PELO USUÁRIO: '", "'" );
		Matcher m = Pattern.compile( "(?<!\\d)(\\d{4})\\.?(\\d{2})\\.?(\\d{2})(?!\\d)" ).matcher( sProduto + " " + sDica );
		String sNCM = m.find() ? m.group( 1 ) + m.group( 2 ) + m.group( 3 ) : "";
		Matcher ma = Pattern.compile( "\\b" + Pattern.quote( sUF ) + "([\\d.]+)" ).matcher( sUF.length() == 2 ? ALIQ_UF : "" );
		boolean bSimples = sRegime.toUpperCase().contains( "SIMPLES" );
		JSONObject r = new JSONObject();
		r.put( "raciocinio_ncm", sNCM.isEmpty() ? "Nenhum NCM citado na descrição" : "NCM citado na descrição do produto" );
		r.put( "ncm", sNCM );
		r.put( "origem", "0" );
		r.put( "cst_icms", bSimples ? "102" : "00" );
		r.put( "cfop_venda_dentro_estado", "5102" );
		r.put( "aliq_icms_interna", ma.find() ? Double.parseDouble( ma.group( 1 ) ) : 0.0 );
		r.put( "tem_fcp", false );
		r.put( "aliq_fcp", 0.0 );
		r.put( "cst_pis", bSimples ? "49" : "01" );
		r.put( "cst_cofins", bSimples ? "49" : "01" );
		r.put( "base_legal", "RICMS/" + sUF );
		r.put( "confianca", sNCM.isEmpty() ? "baixa" : "media" );
		r.put( "observacoes", "Sugestão para '" + sProduto + "' (" + sRegime + ")." );
		return r;
	}

}
