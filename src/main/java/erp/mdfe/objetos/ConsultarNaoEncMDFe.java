/*
 * Asks the MDF-e web service for the issuer's documents that are still open, identified by the
 * branch's CNPJ and state code. The single method reads the MDF-e environment, endpoint and
 * certificate settings from static fields of Aplicativo and opens the certificate key store. It
 * then registers a client-certificate socket factory for https before any call goes out. Finally
 * it marshals a TConsMDFeNaoEnc request, wraps it in the stub's header and data messages, and
 * returns the service's reply as raw XML text.
 */
package erp.mdfe.objetos;

import br.com.swconsultoria.mdfe.schema_300.consMDFeNaoEnc.TConsMDFeNaoEnc;
import br.com.swconsultoria.mdfe.util.XmlMdfeUtil;
import br.com.swconsultoria.mdfe.wsdl.MDFeConsNaoEnc.MDFeConsNaoEncStub;

import erp.funcoes.CertificadoDigital;
import erp.funcoes.Funcoes;
import erp.mdfe.util.UrlWebServices;
import erp.telas.Aplicativo;

import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class ConsultarNaoEncMDFe {
	
	// porta SSL do Servidor
	private static final int SSL_PORT = 443;
	
	/**
	 * Returns the reply XML, or an empty string when any step throws, after the error has been
	 * shown through Funcoes.mensagemErro; callers must treat an empty result as failure.
	 */
	@SuppressWarnings("deprecation")
	public String consultaNaoEncMDFe( String chaveAcesso, String sCodDocFisc ) {
		String sRetorno = "";
		try {
			// Codigo do Estado
			String codigoDoEstado = Funcoes.getCodUFIBGE( Funcoes.getUFFilial( Aplicativo.con ) )+"";
			
			// indicando o tipo de ambiente
			// 1 - Produção
			// 2 - Homologação
			String ambiente ="";
			
			// String com a versão do documento fiscal
			String sVersao = "3.00";
			
			// CNPJ da empresa
			String sCNPJ = Funcoes.getCNPJFilialSemForm( Aplicativo.con );
			
			// URL do serviço
			URL url = null;
			
			String CertDigEmUso = "";
			String caminhoDoCertificado = "";
			String senhaDoCertificado = "";
			String arquivoCacerts = "";
			String dispositivoCertA3 = "";
			
			url = UrlWebServices.MDFeConsNaoEnc();
			ambiente = Aplicativo.AmbienteMDFe;
			CertDigEmUso = Aplicativo.CertDigEmUsoMDFe;
			caminhoDoCertificado = Aplicativo.caminhoDoCertificadoMDFe;
			senhaDoCertificado = Aplicativo.senhaDoCertificadoMDFe;
			arquivoCacerts = Aplicativo.arquivoCacertsMDFe;
			dispositivoCertA3 = Aplicativo.dispositivoCertA3MDFe;
			
			// Called before Aplicativo.ks is read below; the alias, certificate and key all come
			// from that shared key store.
			CertificadoDigital.Conectar( sCodDocFisc );
			
			String alias;
			X509Certificate certificate;
			PrivateKey privateKey;
			
			// Takes the first alias only; an empty key store makes nextElement throw, which lands
			// in the catch and yields an empty result. The key is unlocked with the MDF-e
			// certificate password.
			alias = Aplicativo.ks.aliases().nextElement();
			certificate = (X509Certificate) Aplicativo.ks.getCertificate( alias );
			privateKey = (PrivateKey) Aplicativo.ks.getKey( alias, senhaDoCertificado.toCharArray() );

			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico( certificate,privateKey );
			socketFactoryDinamico.setFileCacerts( arquivoCacerts );
			Protocol protocol = new Protocol( "https",socketFactoryDinamico,SSL_PORT );
			// The registration is process-wide for commons-httpclient, so it replaces the https
			// handler for every later connection made through that library, not only this call.
			Protocol.registerProtocol( "https", protocol );
			
			TConsMDFeNaoEnc consMDFeNaoEnc = new TConsMDFeNaoEnc();
			consMDFeNaoEnc.setTpAmb( ambiente );
			consMDFeNaoEnc.setVersao( sVersao );
			consMDFeNaoEnc.setCNPJ( sCNPJ );
			// The version "3.00" set on the body is the same sVersao sent in the SOAP header
			// below, so body and header agree.
			consMDFeNaoEnc.setXServ("CONSULTAR NAO ENCERRADOS");			

			String xml = XmlMdfeUtil.objectMdfeToXml( consMDFeNaoEnc );
			
			OMElement ome = AXIOMUtil.stringToOM( xml );
			MDFeConsNaoEncStub.MdfeCabecMsg cabec = new MDFeConsNaoEncStub.MdfeCabecMsg();
			cabec.setCUF( codigoDoEstado );
			cabec.setVersaoDados( sVersao );
						
			MDFeConsNaoEncStub.MdfeCabecMsgE cabecEnv = new MDFeConsNaoEncStub.MdfeCabecMsgE();
			cabecEnv.setMdfeCabecMsg( cabec );			
			
			MDFeConsNaoEncStub.MdfeDadosMsg dadosMsg = new MDFeConsNaoEncStub.MdfeDadosMsg();
			dadosMsg.setExtraElement( ome );			

			// If UrlWebServices.MDFeConsNaoEnc() returned null, toString throws here and the
			// method returns an empty string.
			MDFeConsNaoEncStub stub = new MDFeConsNaoEncStub( url.toString() );
			MDFeConsNaoEncStub.MdfeConsNaoEncResult resultConsulta = stub.mdfeConsNaoEnc( dadosMsg , cabecEnv); 

			// The reply is not parsed here; the caller receives the result element as an XML
			// string.
			sRetorno = resultConsulta.getExtraElement().toString(); 
			
		} catch (Exception e) {
			Funcoes.mensagemErro( null, "Erro - Consultando MDF-e não encerrados!\n"+e.toString(), true, Aplicativo.con, e );  
			e.printStackTrace();
		}
		
		
		
		System.gc();
		return sRetorno;
	}
}
