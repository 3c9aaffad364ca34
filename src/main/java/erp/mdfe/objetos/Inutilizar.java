/*
 * Voids a range of NF-e or NFC-e numbers with the SEFAZ web service, picking settings by model
 * code "55" or "65". inutiliza builds the TInutNFe request and writes it to a file under
 * Aplicativo.pastaXmlInut. It calls assinarXML to sign that file, then validarXML to check it
 * against the XSD, and only then reads the signed file back and sends it. The three paths are
 * instance fields that inutiliza fills and the other two methods read, so those methods depend on
 * inutiliza having set them. The reply is saved beside the request, and its status code decides
 * the result.
 */
package erp.mdfe.objetos;

import br.com.swconsultoria.nfe.schema_4.inutNFe.TInutNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TRetInutNFe;
import br.com.swconsultoria.nfe.wsdl.NFeInutilizacao.NFeInutilizacao4Stub;

import erp.funcoes.CertificadoDigital;
import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;
import erp.nfe.utilV400.UrlWebServices;
import erp.nfe.utilV400.XmlUtil;
import erp.telas.Aplicativo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;

public class Inutilizar {
	/**
	 * Paths of the request, reply and validation-error files; empty until inutiliza sets them.
	 */
	public String arquivoXmlInut = "";
	public String arquivoRetXmlInut = "";
	public String arquivoErrosValid = "";

	/**
	 * Returns true only for a status code accepted below; failed signing, failed validation or any
	 * exception returns false after a message is shown.
	 */
	@SuppressWarnings({ "removal" })
	public boolean inutiliza( String sCodDocFisc, String sSerie, String sNumIni, String sNumFin, String sMotivo, boolean valida ) {
		
		TRetInutNFe retornoSEFAZ = new TRetInutNFe();
				
		boolean bRetorno = false;
							
		try {
			String ambiente = "";
			String sVersao = "";
			sVersao = "4.00";
			URL url = null;
			
			String CertDigEmUso = "";
			String caminhoDoCertificado = "";
			String senhaDoCertificado = "";
			String arquivoCacerts = "";
			String dispositivoCertA3 = "";

			// A model other than "55" or "65" leaves url null and ambiente and the certificate
			// password empty; the stub below then falls back to the NF-e endpoint.
			if( sCodDocFisc.equals("55") ) {
				url = UrlWebServices.NFeInutilizacao();
				ambiente = Aplicativo.AmbienteNFe;
				CertDigEmUso = Aplicativo.CertDigEmUso;
				caminhoDoCertificado = Aplicativo.caminhoDoCertificado;
				senhaDoCertificado = Aplicativo.senhaDoCertificado;
				arquivoCacerts = Aplicativo.arquivoCacerts;
				dispositivoCertA3 = Aplicativo.dispositivoCertA3;
			}
			else if( sCodDocFisc.equals("65") ) {
				url = UrlWebServices.NFCeInutilizacao();
				ambiente = Aplicativo.AmbienteNFCe;
				CertDigEmUso = Aplicativo.CertDigEmUsoNFCe;
				caminhoDoCertificado = Aplicativo.caminhoDoCertificadoNFCe;
				senhaDoCertificado = Aplicativo.senhaDoCertificadoNFCe;
				arquivoCacerts = Aplicativo.arquivoCacertsNFCe;
				dispositivoCertA3 = Aplicativo.dispositivoCertA3NFCe;
			}
			
			CertificadoDigital.Conectar( sCodDocFisc );
			
			String codigoDoEstado = Funcoes.getCodUFIBGE( Funcoes.getUFFilial( Aplicativo.con ) ) + "";

			String sCNPJ = Funcoes.getCNPJFilialSemForm( Aplicativo.con );
			
			SimpleDateFormat sdf = new SimpleDateFormat( "yy" );
			// "yy" yields two characters, but converting through int drops a leading zero, e.g.
			// "05" becomes 5, so strZero with width 2 is applied to the result.
			int iAno = Integer.valueOf( sdf.format( new Date() ) );
			String sAno = Funcoes.strZero( iAno + "", 2 );
			
			//Identificador da TAG a ser assinada, a regra de formação do ID é:
			//“ID” + [Código da UF do Emitente do Documento Fiscal] + [Ano da inutilização] + [CNPJ do Emitente] +
			//[modelo do Documento Fiscal] + [Série do Documento Fiscal] + [Número Inicial] + [Número Final]
			//Com 41 caracteres.
			String sID = "ID" + codigoDoEstado + sAno + sCNPJ + sCodDocFisc + Funcoes.strZero( sSerie, 3 ) + 
					     Funcoes.strZero( sNumIni, 9 ) + Funcoes.strZero( sNumFin, 9 );			
			
	   		TInutNFe inutNFe = new TInutNFe();
			inutNFe.setVersao( sVersao );
			
			TInutNFe.InfInut infInut = new TInutNFe.InfInut();
			infInut.setId( sID );
			infInut.setTpAmb( ambiente );
			infInut.setXServ( "INUTILIZAR" );
			infInut.setCUF( codigoDoEstado );
			infInut.setAno( sAno );
			infInut.setCNPJ( sCNPJ );
			infInut.setMod( sCodDocFisc );
			infInut.setSerie( sSerie );
			infInut.setNNFIni( sNumIni );
			infInut.setNNFFin( sNumFin );
			infInut.setXJust( sMotivo );
			
			inutNFe.setInfInut( infInut );
			
			String xml = XmlUtil.objectToXml( inutNFe );
			// Strips the literal xmldsig namespace declaration with prefix ns2 from the marshalled
			// text before it is written and signed; the match includes the leading space, so a
			// declaration written any other way stays.
			xml = xml.replaceAll( " xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"","" );
    		// File names pad the numbers to 8 digits while the ID pads them to 9, and the series
    		// is part of the name, so equal ranges in different series write to separate files.
    		arquivoXmlInut = Aplicativo.pastaXmlInut+"/xml_InutNFeSerie"+Funcoes.strZero( sSerie, 3 )+"DocIni"+Funcoes.strZero( sNumIni, 8 )+
    				                  "DocFin"+Funcoes.strZero( sNumFin, 8 )+".xml";
    		arquivoRetXmlInut = Aplicativo.pastaXmlInut+"/xmlRet_InutNFeSerie"+Funcoes.strZero( sSerie, 3 )+"DocIni"+Funcoes.strZero( sNumIni, 8 )+
    				                     "DocFin"+Funcoes.strZero( sNumFin, 8 )+".xml";
    		arquivoErrosValid = Aplicativo.pastaXmlInut+"/errosValid_InutNFeSerie"+Funcoes.strZero( sSerie, 3 )+"DocIni"+Funcoes.strZero( sNumIni, 8 )+
    				                     "DocFin"+Funcoes.strZero( sNumFin, 8 )+".xml";
    		
    		// This file is the input and output of signing and is validated and sent from disk, so
    		// every later step works on the signed version.
    		Funcoes.gravaArq( arquivoXmlInut, xml.toString() );			

    		boolean bAssinado = assinarXML( sCodDocFisc );
    		
    		if(!bAssinado) {
    			Funcoes.mensagemErro( null,"XML não foi assinado!" );
    			return false;
    		}

    		// Validation runs after signing because it reads the same file, which by now holds the
    		// signature.
    		boolean bValidado = validarXML( sCodDocFisc );

    		if(!bValidado) {
    			Funcoes.mensagemErro( null,"XML não foi validado!" );
    			return false;			
    		}
    		
			StringBuilder xmlAssin = new StringBuilder();
			
			String linha = null;
			
			// The signed file is read as ISO-8859-1 and joined without line breaks, since readLine
			// drops the separators and nothing is appended between lines.
			BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( arquivoXmlInut ), "ISO-8859-1" ) );
			
			while( ( linha = in.readLine()) != null) {
				xmlAssin.append( linha );
			}						

			in.close();		    		
    		
			OMElement ome = AXIOMUtil.stringToOM( xmlAssin.toString() );
			NFeInutilizacao4Stub.NfeDadosMsg dadosMsg = new NFeInutilizacao4Stub.NfeDadosMsg();
			dadosMsg.setExtraElement( ome );			

			// With a null url the NF-e inutilization endpoint is used instead.
			NFeInutilizacao4Stub stub = new NFeInutilizacao4Stub( XmlUtil.endereco( url != null ? url.toString() : UrlWebServices.NFeInutilizacao().toString() ) );
			NFeInutilizacao4Stub.NfeResultMsg result = stub.nfeInutilizacaoNF( dadosMsg ); 
		
            // If parsing the reply into TRetInutNFe throws, control goes to the catch before the
            // reply file is written, and the method returns false.
            retornoSEFAZ = FuncoesNFe400.xmlToObject( result.getExtraElement().toString(),TRetInutNFe.class );
			
			// Gero um arquivo xml para ratreio do retonro enviado pela SEFAZ
			String xmlRetorno = result.getExtraElement().toString();
    		Funcoes.gravaArq( arquivoRetXmlInut, xmlRetorno.toString() );			

            // The status and reason read just below come from FuncoesNFe400 after obtemRetorno has
            // processed this reply, so this call must come first.
            FuncoesNFe400.obtemRetorno( xmlRetorno );
						
			String cStat = FuncoesNFe400.getcStat();			

			Funcoes.mensagemInforma( null, "Retorno SEFAZ:\n\n"+"Código: "+cStat+"\nMotivo: "+ FuncoesNFe400.getMotivo() );

			// "102" always counts as success; "256" counts only for a one-number range, compared
			// as text, so "15" with "15" passes while "15" with "015" does not; any other code
			// gives false.
			if(cStat.equals( "102" )) {
				bRetorno = true;
			}	
			else if(cStat.equals( "256" )) {
				if(sNumIni.equals( sNumFin )) {
					bRetorno = true;					
				}
				else
					bRetorno = false;					
			}
			else {
				bRetorno = false;					
			}
						
		} catch (Exception e) {
			Funcoes.mensagemErro( null, "Erro - Inutilizando uma Faixa de numeração da NF-e!\n"+e.toString(), true, Aplicativo.con, e );  
			e.printStackTrace();
		}
		
		return bRetorno;		
	}

	/**
	 * Signs arquivoXmlInut, passing the same path as source and destination. Returns false when
	 * the file is missing, signing reports failure, or an exception occurs. Progress messages
	 * appear only when Aplicativo.NivelMensagens is above 0, and the success note only above 1.
	 */
	@SuppressWarnings("removal")
	public boolean assinarXML( String sCodDocFisc ) {
		boolean bRetorno = false;
		try {
			if( Aplicativo.NivelMensagens > 0 )
				Funcoes.mensagemTemp( "Assinando o XML - Aguarde...", "Emissor NFe", 2 );			

			AssinarXml assinarXml = new AssinarXml();
			
			File fArq1 = new File(  arquivoXmlInut );
			if(!fArq1.exists()) {
				Funcoes.mensagemErro( null, "Erro - Arquivo XML: "+arquivoXmlInut+" não encontrado!" );  
				return false;					
			}			
			
			bRetorno = assinarXml.assinar( arquivoXmlInut, arquivoXmlInut, "3",sCodDocFisc );
			if( bRetorno ) {
				if( Aplicativo.NivelMensagens > 1 )
					Funcoes.mensagemTemp( "XML InutNFe "+arquivoXmlInut+" Assinado com sucesso!", "Emissor NFe", 2 );			
			}
			else
				Funcoes.mensagemInforma( null, "Erro - xml não assinado!" );  
			
		} catch (Exception e) {
			Funcoes.mensagemErro( null, "Erro - Assinando XML!\n"+e.toString(), true, Aplicativo.con, e );  
			e.printStackTrace();
		}

		return bRetorno;
	}
	
	/**
	 * Checks the request against inutNFe_v4.00.xsd under pastaSistema, in the nfce folder for "65"
	 * and the nfe folder for any other code; a missing XSD or XML file returns false with a
	 * message.
	 */
	@SuppressWarnings("removal")
	public boolean validarXML( String sCodDocFisc ) {
		boolean bRetorno = false;
		try {
			if( Aplicativo.NivelMensagens > 0 )
			Funcoes.mensagemTemp( "Validando o XML - Aguarde...", "Emissor NFe", 2 );			
			
			String xsd = Aplicativo.pastaSistema;
			if(sCodDocFisc.equals( "65" ))
				xsd = xsd+"/nfce";
			else
				xsd = xsd+"/nfe";

			xsd = xsd+"/xsd/V400/inutNFe_v4.00.xsd";				
			File fArq1 = new File(  xsd );
			if(!fArq1.exists()) {
				Funcoes.mensagemErro( null, "Erro - Arquivo XSD: "+xsd+" não encontrado!" );  
				return false;					
			}			
			
			fArq1 = new File( arquivoXmlInut );
			if(!fArq1.exists()) {
				Funcoes.mensagemErro( null, "Erro - Arquivo XML: "+arquivoXmlInut+" não encontrado!" );  
				return false;					
			}
			
    		// The error file is deleted and recreated empty before each run so messages from an
    		// earlier attempt are not shown. arqAnt still points at it, so a passing validation
    		// deletes it again and only a failure leaves a file, which is then displayed.
    		File arqAnt = new File( arquivoErrosValid );
    		arqAnt.delete();	    		

    		Funcoes.gravaArq( arquivoErrosValid, "" );			
			
			ValidarXml validarXml = null;

			validarXml = new ValidarXml();
			bRetorno = validarXml.validate( arquivoXmlInut, xsd, arquivoErrosValid );
			if( bRetorno ) {
	    		arqAnt.delete();	    			
				if( Aplicativo.NivelMensagens > 1 )
					Funcoes.mensagemTemp( "XML InutNFe "+arquivoXmlInut+" validado com sucesso!", "Emissor NFe", 2 );			
			}
			else
				Funcoes.mostraArq( arquivoErrosValid, "Visualização dos Erros de Validação do XML" );					
		} catch (Exception e) {
			Funcoes.mensagemErro( null, "Erro - Validando XML!\n"+e.toString(), true, Aplicativo.con, e );  
			e.printStackTrace();
		}

		return bRetorno;
	}
}
