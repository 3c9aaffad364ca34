package erp.nfe.utilV400;

import br.com.swconsultoria.nfe.schema_4.inutNFe.ObjectFactory;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TInutNFe;

import erp.funcoes.CertificadoDigital;
import erp.mdfe.objetos.SocketFactoryDinamico;
import erp.telas.Aplicativo;

import java.io.StringWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;

/** Conversão dos objetos do leiaute em XML e envio SOAP 1.2 dos XMLs aos web services da SEFAZ. */
public class XmlUtil {

	public static String objectToXml(TInutNFe inutNFe) throws Exception {
		return objectToXml(new ObjectFactory().createInutNFe(inutNFe));
	}

	/** XML numa linha, com a declaração e sem o prefixo da assinatura que o JAXB declara. */
	public static String objectToXml(JAXBElement<?> elemento) throws Exception {
		// A new JAXBContext is built on every call, for the element's declared type. JAXB_FRAGMENT
		// stops the marshaller from writing its own declaration, so the one added below is the
		// only one.
		Marshaller marshaller = JAXBContext.newInstance(elemento.getDeclaredType()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		StringWriter sw = new StringWriter();
		marshaller.marshal(elemento, sw);
		// Only this exact text, the xmldsig namespace bound to the ns2 prefix, is removed. If JAXB
		// picks another prefix, that declaration stays in the XML.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sw.toString().replace(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");
	}

	/** Chave privada e certificado do primeiro alias do certificado digital do modelo (55, 65 ou 58). */
	public static KeyStore.PrivateKeyEntry certificado(String sCodDocFisc) throws Exception {
		CertificadoDigital.Conectar(sCodDocFisc);
		// Model "65" uses the NFC-e password and "58" the MDF-e one. Any other value, "55"
		// included, uses the NF-e password.
		String senha = "65".equals(sCodDocFisc) ? Aplicativo.senhaDoCertificadoNFCe : "58".equals(sCodDocFisc) ? Aplicativo.senhaDoCertificadoMDFe : Aplicativo.senhaDoCertificado;
		// Only the first alias of Aplicativo.ks is used. An empty keystore makes nextElement throw
		// NoSuchElementException.
		String alias = Aplicativo.ks.aliases().nextElement();
		return new KeyStore.PrivateKeyEntry((PrivateKey) Aplicativo.ks.getKey(alias, senha.toCharArray()), Aplicativo.ks.getCertificateChain(alias));
	}

	/** As conexões https seguintes apresentam este certificado e confiam na cadeia do arquivo cacerts. */
	public static void registraCertificado(KeyStore.PrivateKeyEntry certificado, String arquivoCacerts) {
		SocketFactoryDinamico socketFactory = new SocketFactoryDinamico((X509Certificate) certificado.getCertificate(), certificado.getPrivateKey());
		socketFactory.setFileCacerts(arquivoCacerts);
		// This replaces the "https" scheme globally in commons-httpclient. It affects every later
		// https request made through HttpClient in this JVM, not only this one.
		Protocol.registerProtocol("https", new Protocol("https", socketFactory, 443));
	}

	/**
	 * Endereço do serviço: com a propriedade de sistema erp.urlSefaz, ou senão a configuração urlSefaz do erp.ini (ex.:
	 * http://localhost:8089), o pedido vai a esse servidor, mantendo o caminho do serviço da SEFAZ.
	 */
	public static String endereco(String url) {
		String base = System.getProperty("erp.urlSefaz", Aplicativo.urlSefaz == null ? "" : Aplicativo.urlSefaz.trim());
		return base.isEmpty() ? url : base.replaceAll("/+$", "") + url.trim().replaceFirst("^[A-Za-z]+://[^/]+", "");
	}

	/** Envia o XML a um serviço NF-e 4.00 (nfeDadosMsg, sem cabeçalho) e devolve o retorno da SEFAZ. */
	public static String enviar(URL url, String sCodDocFisc, String sServico, String sAcao, String sXml) throws Exception {
		String ns = "http://www.portalfiscal.inf.br/nfe/wsdl/" + sServico;
		return enviarSoap(url.toString(), sCodDocFisc, ns + "/" + sAcao, null, "<nfeDadosMsg xmlns=\"" + ns + "\">" + semDeclaracao(sXml) + "</nfeDadosMsg>");
	}

	/**
	 * Envelope SOAP 1.2 com o cabeçalho e o corpo dados; devolve o primeiro elemento do leiaute da SEFAZ no corpo da
	 * resposta. Com sCodDocFisc o certificado desse modelo é registrado para o https.
	 */
	public static String enviarSoap(String url, String sCodDocFisc, String sAcao, String sCabec, String sCorpo) throws Exception {
		String sUrl = endereco(url);
		// No client certificate is registered when there is no model or when the redirected
		// address is plain http.
		if (sCodDocFisc != null && sUrl.startsWith("https")) {
			registraCertificado(certificado(sCodDocFisc), "65".equals(sCodDocFisc) ? Aplicativo.arquivoCacertsNFCe : "58".equals(sCodDocFisc) ? Aplicativo.arquivoCacertsMDFe : Aplicativo.arquivoCacerts);
		}
		String envelope = "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" + (sCabec == null ? "" : "<soap12:Header>" + sCabec + "</soap12:Header>")
				+ "<soap12:Body>" + sCorpo + "</soap12:Body></soap12:Envelope>";
		PostMethod post = new PostMethod(sUrl);
		try {
			post.setRequestEntity(new StringRequestEntity(envelope, "application/soap+xml; charset=utf-8; action=\"" + sAcao + "\"", "UTF-8"));
			HttpClient cliente = new HttpClient();
			// Allows 30 s to connect and 60 s between reads of the response.
			cliente.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
			cliente.getHttpConnectionManager().getParams().setSoTimeout(60000);
			int status = cliente.executeMethod(post);
			// The body is read before the status check so that the error text of a non-200 reply
			// goes into the exception.
			String resposta = new String(post.getResponseBody(), "UTF-8");
			if (status != 200) {
				throw new Exception("HTTP " + status + " - " + sUrl + "\n" + resposta);
			}
			OMElement envResp = AXIOMUtil.stringToOM(resposta);
			// Body is looked up in the envelope's own namespace, so both SOAP 1.1 and 1.2 replies
			// are accepted. A reply without a Body throws NullPointerException here.
			OMElement el = envResp.getFirstChildWithName(new QName(envResp.getNamespace().getNamespaceURI(), "Body")).getFirstElement();
			// Steps through wrapper elements whose namespace contains "/wsdl/" until it reaches
			// the first element of the leiaute. An empty body returns "".
			while (el != null && el.getNamespace() != null && el.getNamespace().getNamespaceURI().contains("/wsdl/")) {
				el = el.getFirstElement();
			}
			return el == null ? "" : el.toString();
		} finally {
			post.releaseConnection();
		}
	}

	public static String semDeclaracao(String xml) {
		// Removes only a declaration at the very start, which may follow whitespace. Declarations
		// anywhere else stay.
		return xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").trim();
	}
}
