/*
 * Gets an OAuth client-credentials access token from the Sicoob token endpoint, using the SSL
 * socket factory the caller supplies, and caches it in the instance until shortly before it
 * expires. getToken is synchronized, so threads sharing one instance reuse one cached token and
 * run at most one refresh at a time. leStream is a package-level helper that reads a whole
 * response body as UTF-8 text.
 */
package erp.financeiro.sicoobapi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class SicoobAuthenticator {

    private static final String URL_TOKEN = "https://auth.sicoob.com.br/auth/realms/cooperado/protocol/openid-connect/token";
    /**
     * The scopes are separated by spaces and URL-encoded into the form body, where URLEncoder
     * turns each space into '+'.
     */
    private static final String SCOPE = "cobranca_boletos_incluir cobranca_boletos_consultar cobranca_boletos_baixa cobranca_boletos_segunda_via";

    private final String sClientId;
    private final SSLSocketFactory sslSocketFactory;

    /**
     * The cached token and its expiry time in epoch milliseconds; starting at 0 makes the first
     * getToken call fetch a token.
     */
    private String sToken = null;
    private long   lExpiraEm = 0L;

    public SicoobAuthenticator(String sClientId, SSLSocketFactory sslSocketFactory) {
        this.sClientId = sClientId;
        this.sslSocketFactory = sslSocketFactory;
    }

    // ---------------------------------------------------------------------
    //  getToken: obtem (ou reaproveita) o token de acesso do SICOOB.
    //  Guarda o token em cache ate ~30s antes do vencimento para nao precisar
    //  reautenticar a cada requisicao.
    // ---------------------------------------------------------------------
    public synchronized String getToken() throws Exception {

        if (sToken!=null && System.currentTimeMillis()<lExpiraEm) {
            return sToken;
        }

        String sBody = "client_id="+URLEncoder.encode(sClientId,"UTF-8")
                +"&grant_type=client_credentials"
                +"&scope="+URLEncoder.encode(SCOPE,"UTF-8");

        URL url = new URL(SicoobApiCfg.url(URL_TOKEN));
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setSSLSocketFactory(sslSocketFactory);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);

        OutputStream os = con.getOutputStream();
        try {
            os.write(sBody.getBytes("UTF-8"));
        } finally {
            os.close();
        }

        int iStatus = con.getResponseCode();
        // For status 400 and above the body is read from the error stream, because getInputStream
        // throws on those codes; leStream returns "" if no error stream exists.
        String sResposta = leStream(iStatus>=400?con.getErrorStream():con.getInputStream());

        if (iStatus!=200) {
            throw new Exception("Falha ao gerar token de acesso Sicoob (HTTP "+iStatus+"): "+sResposta);
        }

        JSONObject json = new JSONObject(sResposta);
        sToken = json.getString("access_token");
        // expires_in defaults to 300 seconds when the response omits it.
        int iExpiresIn = json.optInt("expires_in",300);
        // Expires 30 s early, e.g. expires_in 300 gives 270 s of reuse; an expires_in of 30 or
        // less puts the expiry at or before now, so the next call fetches again.
        lExpiraEm = System.currentTimeMillis()+((long)(iExpiresIn-30))*1000L;

        return sToken;
    }

    public String getClientId() {
        return sClientId;
    }

    // ---------------------------------------------------------------------
    //  Utilitario para ler o corpo (sucesso ou erro) da resposta HTTP.
    // ---------------------------------------------------------------------
    static String leStream(InputStream in) throws Exception {
        // A null stream yields "", so callers can still build their error message.
        if (in==null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n=in.read(buf))!=-1) {
            baos.write(buf,0,n);
        }
        // The stream is closed only after a full read; if a read throws, it is left open.
        in.close();
        return new String(baos.toByteArray(),"UTF-8");
    }
}
