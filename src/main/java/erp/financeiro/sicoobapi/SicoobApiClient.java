package erp.financeiro.sicoobapi;

import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente da API cobranca-bancaria v3 do Sicoob. Monta a chamada HTTPS
 * (com o certificado .pfx, quando configurado, e Bearer token), faz o parse
 * da resposta e grava o JSON de request/response e o status HTTP no log
 * FNSICOOBAPILOG.
 *
 * Em sandbox usa um token fixo e o certificado e opcional. Em
 * producao o Bearer token e obtido via SicoobAuthenticator e o
 * arquivo do certificado (.pfx, configuravel em Configuracao da API Sicoob)
 * e OBRIGATORIO.
 */
public class SicoobApiClient {

	// Token fixo do sandbox do Sicoob.
	private static final String TOKEN_SANDBOX = "<SANDBOX_TOKEN>";

	private static final String BASE_PRODUCAO = "https://api.sicoob.com.br/cobranca-bancaria/v3";
	private static final String BASE_SANDBOX = "https://sandbox.sicoob.com.br/sicoob/sandbox/cobranca-bancaria/v3";

	private final SicoobApiCfg cfg;
	private final SicoobAuthenticator authenticator;
	private final SSLSocketFactory sslSocketFactory;

	/**
	 * In production a missing .pfx file fails here, before any request, so no call is made without
	 * a client certificate.
	 */
	public SicoobApiClient( SicoobApiCfg cfg ) throws Exception {
		this.cfg = cfg;
		boolean bSemCert = cfg.sArqCertPfx == null || cfg.sArqCertPfx.trim().length() == 0;
		if (bSemCert && !cfg.isSandbox()) {
			throw new Exception( "Informe o arquivo do certificado digital (.pfx) na Configuracao da API Sicoob: "
					+ "em Producao ele e obrigatorio." );
		}
		// Sem certificado (permitido apenas em homologacao) as conexoes usam o
		// socket factory padrao; senha nula e tratada como vazia.
		sslSocketFactory = bSemCert ? null
				: SicoobCertUtil.montaSocketFactory( cfg.sArqCertPfx.trim(),
						cfg.sSenhaCertPfx == null ? "" : cfg.sSenhaCertPfx );
		// The same socket factory, possibly null, is shared by the token request and by the API
		// calls.
		authenticator = new SicoobAuthenticator( cfg.sClientId, sslSocketFactory );
	}

	private String baseUrl() {
		return SicoobApiCfg.url( cfg.isSandbox() ? BASE_SANDBOX : BASE_PRODUCAO );
	}

	private String token() throws Exception {
		// In production each call asks the authenticator for a token.
		return cfg.isSandbox() ? TOKEN_SANDBOX : authenticator.getToken();
	}

	/** POST /boletos - inclusao de boleto. Guarda request/response em log. */
	public JSONObject incluirBoleto( Connection con, int iCodRec, int iNParcItRec, JSONObject boleto )
			throws Exception {
		return chamar( con, iCodRec, iNParcItRec, "INCLUIR", "POST", "/boletos", boleto );
	}

	/** GET /boletos - consulta pelo codigo de barras. */
	public JSONObject consultarBoleto( Connection con, int iCodRec, int iNParcItRec, String sCodigoBarras )
			throws Exception {
		// The barcode is appended without URL encoding, so it must contain only URL-safe
		// characters.
		String sPath = "/boletos"
				+ "?numeroCliente=" + cfg.iNumeroContrato
				+ "&codigoModalidade=" + cfg.iCodModalidade
				+ "&codigoBarras=" + sCodigoBarras;
		return chamar( con, iCodRec, iNParcItRec, "CONSULTAR", "GET", sPath, null );
	}

	/** POST /boletos/{nossoNumero}/baixar - baixa do boleto. */
	public JSONObject baixarBoleto( Connection con, int iCodRec, int iNParcItRec, long lNossoNumero ) throws Exception {
		JSONObject corpo = new JSONObject();
		corpo.put( "numeroCliente", cfg.iNumeroContrato );
		corpo.put( "codigoModalidade", cfg.iCodModalidade );
		return chamar( con, iCodRec, iNParcItRec, "BAIXA", "POST",
				"/boletos/" + lNossoNumero + "/baixar", corpo );
	}

	/**
	 * Every call, success or failure, writes exactly one log row in the finally block, and the
	 * original exception is still rethrown.
	 */
	private JSONObject chamar( Connection con, int iCodRec, int iNParcItRec, String sTipoOperacao,
			String sMetodo, String sPath, JSONObject corpo ) throws Exception {
		String sUrl = baseUrl() + sPath;
		// Requests without a body are logged with an empty string.
		String sRequestJson = corpo != null ? corpo.toString() : "";
		int iHttpStatus = 0;
		String sResposta = "";
		boolean bSucesso = false;
		String sMensagemErro = null;
		try {
			URL url = new URL( sUrl );
			HttpsURLConnection httpCon = (HttpsURLConnection)url.openConnection();
			if (sslSocketFactory != null) {
				// Sem certificado configurado, fica o socket factory padrao.
				httpCon.setSSLSocketFactory( sslSocketFactory );
			}
			httpCon.setRequestMethod( sMetodo );
			httpCon.setRequestProperty( "Authorization", "Bearer " + token() );
			httpCon.setRequestProperty( "client_id", cfg.sClientId );
			httpCon.setRequestProperty( "Content-Type", "application/json" );
			httpCon.setRequestProperty( "Accept", "application/json" );
			httpCon.setConnectTimeout( 30000 );
			httpCon.setReadTimeout( 30000 );
			if (corpo != null) {
				httpCon.setDoOutput( true );
				OutputStream os = httpCon.getOutputStream();
				try {
					os.write( sRequestJson.getBytes("UTF-8") );
				} finally {
					os.close();
				}
			}
			// HTTP errors do not throw here: the error body is parsed and returned, so callers
			// must look at the content themselves.
			iHttpStatus = httpCon.getResponseCode();
			// For status 400 and above the body comes from the error stream; reading the input
			// stream would throw instead.
			sResposta = SicoobAuthenticator.leStream( iHttpStatus >= 400 ? httpCon.getErrorStream() : httpCon.getInputStream() );
			bSucesso = iHttpStatus >= 200 && iHttpStatus < 300;
			if (!bSucesso) {
				sMensagemErro = extraiMensagemErro( sResposta );
			}
			// An empty 2xx body becomes an empty JSONObject; a body that is not JSON throws after
			// the status has been saved.
			return sResposta.length() > 0 ? new JSONObject( sResposta ) : new JSONObject();
		} catch (Exception e) {
			sMensagemErro = e.getMessage();
			throw e;
		} finally {
			gravaLog( con, cfg.iCodEmp, cfg.iCodFilial, iCodRec, iNParcItRec, sTipoOperacao,
					sRequestJson, sResposta, iHttpStatus, bSucesso, sMensagemErro );
		}
	}

	/** Formato de erro da API: { "mensagens": [ {"mensagem":...}, ... ] }. */
	private static String extraiMensagemErro( String sResposta ) {
		// Joins the "mensagem" fields with "; ", for example two entries give "a; b"; without that
		// array, or with unparseable text, the raw body is returned.
		try {
			JSONObject json = new JSONObject( sResposta );
			if (json.has("mensagens")) {
				StringBuilder sb = new StringBuilder();
				JSONArray arr = json.getJSONArray("mensagens");
				for (int i=0; i<arr.length(); i++) {
					if (sb.length() > 0) {
						sb.append("; ");
					}
					sb.append( arr.getJSONObject(i).optString("mensagem","") );
				}
				return sb.toString();
			}
			return sResposta;
		} catch (Exception e) {
			return sResposta;
		}
	}

	// Log apenas registra a operacao; nunca deve abortar o fluxo principal.
	private static void gravaLog( Connection con, int iCodEmp, int iCodFilial, int iCodRec,
			int iNParcItRec, String sTipoOperacao, String sRequestJson, String sResponseJson,
			int iHttpStatus, boolean bSucesso, String sMensagemErro ) {
		try {
			String sSQL = "INSERT INTO FNSICOOBAPILOG (CODEMP, CODFILIAL, CODREC, NPARCITREC,"
					+ " TIPOOPERACAO, DTHORA, REQUESTJSON, RESPONSEJSON, HTTPSTATUS, SUCESSO,"
					+ " MENSAGEMERRO) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			PreparedStatement ps = con.prepareStatement( sSQL );
			try {
				ps.setInt( 1, iCodEmp );
				ps.setInt( 2, iCodFilial );
				ps.setInt( 3, iCodRec );
				ps.setInt( 4, iNParcItRec );
				ps.setString( 5, sTipoOperacao );
				ps.setTimestamp( 6, new Timestamp( System.currentTimeMillis() ) );
				ps.setString( 7, sRequestJson );
				ps.setString( 8, sResponseJson );
				ps.setInt( 9, iHttpStatus );
				ps.setString( 10, bSucesso ? "S" : "N" );
				ps.setString( 11, sMensagemErro );
				ps.executeUpdate();
				// The commit also confirms any pending work on the shared connection, such as
				// title updates made earlier in the same transaction.
				con.commit();
			} finally {
				ps.close();
			}
		} catch (Exception e) {
			// The error is only printed, so a log failure never hides the result of the API call.
			System.err.println( "Falha ao gravar log da API Sicoob: " + e.getMessage() );
		}
	}
}
