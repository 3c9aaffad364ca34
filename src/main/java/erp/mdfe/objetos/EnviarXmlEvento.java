/*
 * Sends an already prepared MDF-e event XML file to the event reception web service and returns
 * the reply as XML text. It first reads the MDF-e settings from Aplicativo and opens the key store
 * for the document code. It then registers a client-certificate https socket factory and builds a
 * header with the state code and version "3.00". The body is the file's content. No signing or
 * validation happens here, so the file goes out exactly as read.
 */
package erp.mdfe.objetos;

import br.com.swconsultoria.mdfe.wsdl.MDFeRecepcaoEvento.MDFeRecepcaoEventoStub;

import erp.funcoes.CertificadoDigital;
import erp.funcoes.Funcoes;
import erp.mdfe.FuncoesMDFe300;
import erp.mdfe.util.UrlWebServices;
import erp.telas.Aplicativo;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class EnviarXmlEvento {

	// porta SSL do Servidor
	private static final int SSL_PORT = 443;

	/**
	 * arqEnvEvento is the path of the event XML file. On any exception the error is shown, with a
	 * message that speaks of closing an MDF-e, and an empty string is returned.
	 */
	@SuppressWarnings("deprecation")
	public String enviarEventoMDFe( String arqEnvEvento, String sCodDocFisc ) {

		String sRetorno = "";
		
		try {
			// Codigo do Estado
			String codigoDoEstado = Funcoes.getCodUFIBGE( Funcoes.getUFFilial( Aplicativo.con ) ) + "";

			// indicando o tipo de ambiente
			// 1 - Produção
			// 2 - Homologação
			String ambiente = "";

			// String com a versão do documento fiscal
			String sVersao = "3.00";

			// URL do serviço de recepção de eventos
			URL url = null;
			
			String CertDigEmUso = "";
			String caminhoDoCertificado = "";
			String senhaDoCertificado = "";
			String arquivoCacerts = "";
			String dispositivoCertA3 = "";
			
			url = UrlWebServices.MDFeRecepcaoEvento();
			ambiente = Aplicativo.AmbienteMDFe;
			CertDigEmUso = Aplicativo.CertDigEmUsoMDFe;
			caminhoDoCertificado = Aplicativo.caminhoDoCertificadoMDFe;
			senhaDoCertificado = Aplicativo.senhaDoCertificadoMDFe;
			arquivoCacerts = Aplicativo.arquivoCacertsMDFe;
			dispositivoCertA3 = Aplicativo.dispositivoCertA3MDFe;
			
			// Called before Aplicativo.ks is read below; the certificate and key are taken from
			// that shared key store.
			CertificadoDigital.Conectar( sCodDocFisc );
			
			String alias;
			X509Certificate certificate;
			PrivateKey privateKey;
			
			// Only the first alias is used; an empty key store throws from nextElement and ends in
			// the catch.
			alias = Aplicativo.ks.aliases().nextElement();
			certificate = (X509Certificate) Aplicativo.ks.getCertificate( alias );
			privateKey = (PrivateKey) Aplicativo.ks.getKey( alias, senhaDoCertificado.toCharArray() );

			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico( certificate,privateKey );
			socketFactoryDinamico.setFileCacerts( arquivoCacerts );
			Protocol protocol = new Protocol( "https",socketFactoryDinamico,SSL_PORT );
			// Process-wide registration: every later https connection through commons-httpclient
			// uses this certificate's socket factory.
			Protocol.registerProtocol( "https", protocol );
			
    		String xmlEvento = FuncoesMDFe300.arqXmlToString( arqEnvEvento );

			// The file text must be one well-formed XML element; otherwise stringToOM throws and
			// the method returns an empty string.
			OMElement ome = AXIOMUtil.stringToOM( xmlEvento );
			MDFeRecepcaoEventoStub.MdfeCabecMsg cabec = new MDFeRecepcaoEventoStub.MdfeCabecMsg();
			cabec.setCUF( codigoDoEstado );
			cabec.setVersaoDados( sVersao );
						
			MDFeRecepcaoEventoStub.MdfeCabecMsgE cabecEnv = new MDFeRecepcaoEventoStub.MdfeCabecMsgE();
			cabecEnv.setMdfeCabecMsg( cabec );			
			
			MDFeRecepcaoEventoStub.MdfeDadosMsg dadosMsg = new MDFeRecepcaoEventoStub.MdfeDadosMsg();
			dadosMsg.setExtraElement( ome );			

			MDFeRecepcaoEventoStub stub = new MDFeRecepcaoEventoStub( url.toString() );
			MDFeRecepcaoEventoStub.MdfeRecepcaoEventoResult result = stub.mdfeRecepcaoEvento( dadosMsg , cabecEnv); 

			// The reply is returned unparsed, as the XML string of the result element.
			sRetorno = result.getExtraElement().toString();
			
		} catch (Exception e) {
			Funcoes.mensagemErro( null, "Erro - Encerrando MDF-e!\n"+e.toString(), true, Aplicativo.con, e );  
			e.printStackTrace();
		}
				
		
		
		System.gc();
		return sRetorno;
	}
}
