/*
 * Asks the tax authority's web service to void a range of document numbers for one series, then
 * reports whether the reply accepts the request. inutiliza builds the request object, writes its
 * XML to a file, has assinarXML sign that file in place and validarXML check it against the XSD,
 * then reads the file back and sends it through the SOAP stub. The three path fields are shared
 * state: inutiliza sets them, and both helper methods read them, so the helpers only work after
 * inutiliza has filled them in. The raw reply is saved, and the status read from it decides the
 * result.
 */
package erp.nfe.objetosV400;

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

/**
 * <p>
 * Inutilização da NF-e
 *
 */

public class Inutilizar {
	
 /**
  * Path of the request XML. It is set by inutiliza, overwritten in place when signed, and read
  * again for validation and sending; it stays empty until inutiliza runs.
  */
 public String arquivoXmlInut = "";
 public String arquivoRetXmlInut = "";
 /**
  * Validation error report. validarXML empties it before each check and deletes it when validation
  * passes.
  */
 public String arquivoErrosValid = "";

	
 /**
  * Returns true only when the reply status is accepted. Any exception is shown to the user and
  * leaves the result false, because bRetorno is assigned only after the reply is read.
  */
 public boolean inutiliza(String sCodDocFisc,String sSerie,String sNumIni,String sNumFin,String sMotivo, boolean valida){
		
		TRetInutNFe retornoSEFAZ = new TRetInutNFe();
		boolean bRetorno = false;
		
		try {
			
			String ambiente = "",sVersao = "";
			sVersao = "4.00";
			URL url = null;
			String CertDigEmUso="",
					caminhoDoCertificado="",
					senhaDoCertificado="",
					arquivoCacerts="",
					dispositivoCertA3="";
			// Model "55" takes the NFe endpoint and environment and "65" the NFCe ones, each with
			// its own certificate settings from Aplicativo.
			if(sCodDocFisc.equals("55")){
				url = UrlWebServices.NFeInutilizacao();
				ambiente = Aplicativo.AmbienteNFe;				
				CertDigEmUso = Aplicativo.CertDigEmUso;
				caminhoDoCertificado = Aplicativo.caminhoDoCertificado;
				senhaDoCertificado = Aplicativo.senhaDoCertificado;
				arquivoCacerts = Aplicativo.arquivoCacerts;
				dispositivoCertA3 = Aplicativo.dispositivoCertA3;
			} else if(sCodDocFisc.equals("65")){
				url = UrlWebServices.NFCeInutilizacao();
				ambiente = Aplicativo.AmbienteNFCe;				
				CertDigEmUso = Aplicativo.CertDigEmUsoNFCe;
				caminhoDoCertificado = Aplicativo.caminhoDoCertificadoNFCe;
				senhaDoCertificado = Aplicativo.senhaDoCertificadoNFCe;
				arquivoCacerts = Aplicativo.arquivoCacertsNFCe;
				dispositivoCertA3 = Aplicativo.dispositivoCertA3NFCe;
			}
			CertificadoDigital.Conectar(sCodDocFisc);
			String codigoDoEstado = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con)) +""; // Código do Estado de quem vai Faturar
			String sCNPJ = Funcoes.getCNPJFilialSemForm(Aplicativo.con);
			SimpleDateFormat sdf = new SimpleDateFormat("yy");
			// Integer.valueOf drops any leading zero of the two-digit "yy" year, so the value goes
			// through strZero with width 2 before use in the ID and the request.
			int iAno = Integer.valueOf(sdf.format(new Date()));
			String sAno = Funcoes.strZero(iAno +"",2);
			// The ID joins the state code, year, CNPJ, model, series at width 3, and the start and
			// end numbers at width 9 each.
			String sID = "ID"+codigoDoEstado+sAno+sCNPJ+sCodDocFisc+
					Funcoes.strZero(sSerie,3)+Funcoes.strZero(sNumIni,9)+Funcoes.strZero(sNumFin,9);
			TInutNFe inutNFe = new TInutNFe();
			inutNFe.setVersao(sVersao);
			TInutNFe.InfInut infInut = new TInutNFe.InfInut();
			
			infInut.setId(sID);
			infInut.setTpAmb(ambiente);
			infInut.setXServ("INUTILIZAR");
			infInut.setCUF(codigoDoEstado);
			infInut.setAno(sAno);
			infInut.setCNPJ(sCNPJ);
			infInut.setMod(sCodDocFisc);
			infInut.setSerie(sSerie);
			infInut.setNNFIni(sNumIni);
			infInut.setNNFFin(sNumFin);			
			infInut.setXJust(sMotivo);
			
			inutNFe.setInfInut(infInut);
			
			String xml = XmlUtil.objectToXml(inutNFe);
			// Removes the exact text that declares the xmldsig namespace under prefix ns2 from the
			// marshalled XML; any other text is left unchanged.
			xml = xml.replaceAll(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");

			// The three file names share one suffix built from the series and both range ends,
			// here padded to width 8. This ties the request, reply and error files of one range
			// together in the folder given by arquivoMes.
			arquivoXmlInut = Funcoes.arquivoMes(Aplicativo.pastaXmlInut, null, "xml_InutNFeSerie"+Funcoes.strZero(sSerie,3)+"DocIni"+Funcoes.strZero(sNumIni,8)+"DocFin" + Funcoes.strZero(sNumFin,8)+ ".xml");						
			arquivoRetXmlInut = Funcoes.arquivoMes(Aplicativo.pastaXmlInut, null, "xmlRet_InutNFeSerie"+Funcoes.strZero(sSerie,3)+"DocIni"+Funcoes.strZero(sNumIni,8)+"DocFin" + Funcoes.strZero(sNumFin,8)+ ".xml");						
			arquivoErrosValid = Funcoes.arquivoMes(Aplicativo.pastaXmlInut, null, "errosValid_InutNFeSerie"+Funcoes.strZero(sSerie,3)+"DocIni"+Funcoes.strZero(sNumIni,8)+"DocFin" + Funcoes.strZero(sNumFin,8)+  ".xml");						
			
			// The file must exist before signing and validation, since both work on arquivoXmlInut
			// and not on the string.
			Funcoes.gravaArq(arquivoXmlInut, xml.toString());
			
			// Assina o XML
			boolean bAssinado = assinarXML(sCodDocFisc);
			// Signing runs before validation, so the XSD check sees the signed document that is
			// later sent.
			if(bAssinado==false){
				Funcoes.mensagemErro(null,"XML não foi assinado!");
				return false;
			} else {
				// Valida o XML
				boolean bValidado = validarXML(sCodDocFisc);
				if(bValidado==false){
					Funcoes.mensagemErro(null,"XML não foi validado!");
					return false;
				}
				StringBuilder xmlAssin = new StringBuilder();
				String linha = null;
				// Rereads the signed file as ISO-8859-1; readLine strips line breaks, so the lines
				// are joined with no separator before AXIOM parses them.
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(arquivoXmlInut), "ISO-8859-1"));
				while ((linha = in.readLine()) != null) {                                 
					xmlAssin.append(linha);
				}
				in.close();
				
				OMElement ome = AXIOMUtil.stringToOM(xmlAssin.toString());
				NFeInutilizacao4Stub.NfeDadosMsg dadosMsg = new NFeInutilizacao4Stub.NfeDadosMsg();
				dadosMsg.setExtraElement(ome);
				
				// The stub's endpoint comes from the URL chosen by model above, passed through
				// XmlUtil.endereco.
				NFeInutilizacao4Stub stub = new NFeInutilizacao4Stub(XmlUtil.endereco(url.toString())); 
				NFeInutilizacao4Stub.NfeResultMsg result = stub.nfeInutilizacaoNF(dadosMsg);

				retornoSEFAZ = FuncoesNFe400.xmlToObject(result.getExtraElement().toString(), TRetInutNFe.class);
				
				String xmlRetorno = result.getExtraElement().toString();
				
				// The raw reply text is saved next to the request for later inspection.
				Funcoes.gravaArq(arquivoRetXmlInut, xmlRetorno);
								
				// obtemRetorno must run first, because getcStat and getMotivo read the state it
				// fills from this reply.
				FuncoesNFe400.obtemRetorno(xmlRetorno);					
				FuncoesNFe400.registraRejeicaoDoRetornoAtual("1");
				String cStat = FuncoesNFe400.getcStat();
				if ( Aplicativo.NivelMensagens > 1){
					Funcoes.mensagemInforma(null,"Retorno SEFAZ:\n\nCódigo: "+cStat+"\nMotivo: "+FuncoesNFe400.getMotivo());
				}
								
				// Status 102 succeeds. Status 256 succeeds only for a single number, checked as
				// exact string equality, so "5".."5" passes while "5".."7" or "05".."5" does not.
				// Every other status returns false.
				if(cStat.equals("102")) {
					bRetorno = true;
					
				} else if (cStat.equals("256") && sNumIni.equals(sNumFin)) {
					bRetorno = true;
					
				}
				else {
					bRetorno = false;
				}
			}
		} catch (Exception e) {
			Funcoes.mensagemErro(null,"Erro - Inutilizando uma Faixa de numeração da NF-e!\n"+e.toString(),true,Aplicativo.con,e);
			e.printStackTrace();
		} 
		return bRetorno;
	 }
	
	
	/**
	 * Signs arquivoXmlInut in place, with the same path as input and output and the extra argument
	 * "3". Returns false when the file is missing, when signing fails, or on an exception.
	 */
	public boolean assinarXML(String sCodDocFisc){
		boolean bRetorno = false;
		try {
			// Progress messages appear at level 1 and above; success messages only above level 1.
			if (Aplicativo.NivelMensagens > 0){
				Funcoes.mensagemTemp("Assinando o XML - Aguarde...","Emissor NFe",2);
			}			
	        // Cria o Objeto
	        AssinarXml assinarXml = new AssinarXml();

				
			// Define o arquivo 1
	        File fArq1 = new File(arquivoXmlInut);
	        
	        // se o arquivo 1 não for encontrado.
	    	if (!fArq1.exists()){
				Funcoes.mensagemErro(null,
						   "Erro - Arquivo XML: "+arquivoXmlInut+" não encontrado!");
			    return false;		
	    	}
	    	// Assina o xml 
			bRetorno = assinarXml.assinar( arquivoXmlInut , arquivoXmlInut , "3" , sCodDocFisc);

    		if (bRetorno){
    			if (Aplicativo.NivelMensagens > 1){
    				Funcoes.mensagemTemp("XML InutNFe "+arquivoXmlInut+" Assinado com sucesso!","Emissor NFe",2);
    			}			
    		} else {
    			// A failed signature is shown here, and inutiliza then shows its own error and
    			// stops.
    			Funcoes.mensagemInforma(null,"Erro - xml não assinado!");
    		}

		}  catch (Exception e) {
			Funcoes.mensagemErro(null,"Erro - Assinando XML!\n"+e.toString(),true,Aplicativo.con,e);
			e.printStackTrace();
		}
    	return bRetorno;
	}

	
	/**
	 * Picks the XSD under pastaSistema by model: "65" uses the nfce folder and any other code the
	 * nfe folder. It requires both the XSD and the request file to exist before validating.
	 */
	public boolean validarXML(String sCodDocFisc){
		boolean bRetorno = false;
		try {
			if (Aplicativo.NivelMensagens > 0){
				Funcoes.mensagemTemp("Validando o XML - Aguarde...","Emissor NFe",2);
			}			

			// Schema Define
			String xsd = Aplicativo.pastaSistema;
			if(sCodDocFisc.equals("65")){
				xsd += "/nfce";
			}else{
				xsd += "/nfe";
			}
			xsd += "/xsd/V400/inutNFe_v4.00.xsd";
	        // Define o arquivo de validação
	        File fArq1 = new File(xsd);
	        
	        // se o arquivo não for encontrado.
	    	if (!fArq1.exists()){
				Funcoes.mensagemErro(null,
						   "Erro - Arquivo XSD: "+xsd+" não encontrado!");
				return false;		
	    	}
	        // Define o arquivo a ser validado
	        fArq1 = new File(arquivoXmlInut);
	        
	        // se o arquivo não for encontrado.
	    	if (!fArq1.exists()){
				Funcoes.mensagemErro(null,
						   "Erro - Arquivo XML: "+arquivoXmlInut+" não encontrado!");
				return false;		
	    	}
	        
	        // Define o arquivo de erro de validação.
	        File arqAnt = new File(arquivoErrosValid);
	        // Deleting and rewriting the report as empty keeps errors from an earlier run from
	        // appearing for this one.
	        arqAnt.delete();
	        Funcoes.gravaArq(arquivoErrosValid,"");
	    	
	        // Cria o Objeto de validar
	        ValidarXml validarXml = null;
	        validarXml = new ValidarXml();
	    	// Valida o XML gerado
	        bRetorno = validarXml.validate(arquivoXmlInut,xsd,arquivoErrosValid);
	    	if (bRetorno){
	    		// Removed on success, so the report file only remains after a failed validation.
	    		arqAnt.delete();
	    		if (Aplicativo.NivelMensagens > 1){
	    			Funcoes.mensagemTemp("XML InutNFe "+arquivoXmlInut+" validado com sucesso!","Emissor NFe",2);
	    		}			
	    	} else {
	    		// The report filled by ValidarXml is shown to the user; the caller still gets
	    		// false.
	    		Funcoes.mostraArq(arquivoErrosValid,"Visualização dos Erros de Validação do XML");
	    	}

		}  catch (Exception e) {
			Funcoes.mensagemErro(null,"Erro - Validando XML!\n"+e.toString(),true,Aplicativo.con,e);
			e.printStackTrace();
		}
    	
		return bRetorno;
	}
	
}
