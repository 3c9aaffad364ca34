package erp.nfe.objetosV400;

import erp.funcoes.Funcoes;
import erp.mdfe.objetos.ErrorHandler;
import erp.nfe.ErroValidacaoXml;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * <p>
 * Classe de validação da NF-e
 *
 */

public class ValidarXml {
	
	/**
	 * <p>
	 * Método Responsável por validar o XML gerado com o Esquema correspondente (XSD).
	 * 
	 * @param arqParaValidar - Arquivo XML gerado e assinado.
	 * @param SchemaXSDPadrao - Caminho do Schema que será utilizado para a validação
	 * @param arqErrosValid - Arquivo de "gravação" dos erros porventura gerados na validação.
	 * 
	 * @return retorna verdadeiro ou falso. 
	 */
	public boolean validate(String arqParaValidar, String SchemaXSDPadrao, String arqErrosValid) {
		
		// Returns true only when DOM-based schema validation throws nothing. Missing files return
		// false right away.
		boolean bRetorno = false;
		StringBuffer sErros = new StringBuffer();
		
		String CR = (char)13 + "" + (char)10 + "";		

		try {			
			
			// Define o arquivo de validação
	        File fArq1 = new File(arqParaValidar);
	        
	        // se o arquivo não for encontrado.
	    	if (!fArq1.exists()){
				Funcoes.mensagemErro(null,
						   "Erro - Arquivo XML: "+arqParaValidar+" não encontrado!");
			    return false;		
	    	}
	    	
	        // Define o arquivo de validação
	        fArq1 = new File(SchemaXSDPadrao);
	        
	        // se o arquivo não for encontrado.
	    	if (!fArq1.exists()){
				Funcoes.mensagemErro(null,
						   "Erro - Arquivo XSD: "+SchemaXSDPadrao+" não encontrado!");
				return false;		
	    	}
	        
	        // Define o arquivo de erros de validação
	        File fArq2 = new File(arqErrosValid);

	        // This deletes only when the file does not exist, so in practice it never removes
	        // anything.
	        if (!fArq2.exists()) fArq2.delete();

	        // Faz a verificação do XML com o Schema
	      //DocumentBuilderFactory é uma fábrica de analisadores capazes de produzir objetos que analisam documentos com base no analisador XML.
	        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        
	        // Obtém uma nova instância deste DocumentBuilderFactoryobjeto e define NamespaceAwaremo recurso.
	        documentBuilderFactory.setNamespaceAware(true);
	        
	        // Especifique para validar o documento.
	        documentBuilderFactory.setValidating(true);
	        
	        // tipo de schema
	        documentBuilderFactory.setAttribute(
	                "http://java.sun.com/xml/jaxp/properties/schemaLanguage",
	                "http://www.w3.org/2001/XMLSchema"
	                );  
	                
	        // A sintaxe para fornecer um schema 
	        documentBuilderFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", SchemaXSDPadrao); 

	        //Cria um novo documento DocumentBuilder usando a configuração atual.
	        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

	        ErrorHandler errorHandler=null;
			errorHandler = new ErrorHandler();
			errorHandler.inicializar();
			
			// O errorHandler será responsável por gravar os erros de validação.
	        documentBuilder.setErrorHandler(errorHandler); 

	        Document document = null;
	        try {
	        	// Validando por um parse no schema realizando a tentativa de ler um arquivo xml.
	        	// Caso tenha erros será gerada uma exceção do tipo SAXException, e o manipulador de 
	        	// dos de errors podem ser obtidos.
				document = documentBuilder.parse(arqParaValidar);
			} catch (SAXException e) {
				Funcoes.mensagemErro(null,
						   "Erro - Validando Primeiro parse: "+e.toString());
				e.printStackTrace();
				Funcoes.gravaArq(arqErrosValid,e.getMessage());
				return false;
			}
	        
	        //  SchemaFactory é uma abstração das classes do analisador de esquema. 
	        // Desta forma, a implementação não depende da implementação do esquema subjacente.
	        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

	        Source schemaFile = new StreamSource(new File(SchemaXSDPadrao));
	        
	        /*
	         * Schema: uma API Java para processamento de XML
	           O JAXP usa o XML Schema language, ou XSD para descrever e validar a estrutura e o conteúdo de um documento XML.
	         */
	        Schema schema = schemaFactory.newSchema(schemaFile);
	        
	        /* Um objeto que pode ser usado para validar documentos XML em relação a este asquema.
	         * Um objeto Validatoré uma cola lógica entre o validador de esquema da fábrica e o protocolo (SAX, DOM, etc.).
	         * Na tradução, efetua a validação de referencia.
	         */
	        Validator validator = schema.newValidator();
	        
	        try {
	        	/*
	        	 * Valida o documento DOM carregado acima contra o Schema previamente carregado.
	        	 */
	        	validator.validate(new DOMSource(document));  
				bRetorno = true;
			} catch (Exception e) {
				e.printStackTrace();
				/*
				 * Se houver ocorrencias e o documento não está de acordo com o Schema então disparará a excessão e será obtido os 
				 * erros preenchidos na lista.
				 */			
				if (!ErrorHandler.handlerList.isEmpty()){ 
					sErros.append( ErroValidacaoXml.traduzir(new ArrayList<>(ErrorHandler.handlerList),arqParaValidar) );
				}
				Funcoes.gravaArq(arqErrosValid,sErros.toString());				
				bRetorno = false;
			}
 
		}  catch (Exception e) {
			Funcoes.mensagemTemp("Erro - Validando XML!\n"+e.toString(),"Emissor NFe",5);
			e.printStackTrace();
		}
		System.gc(); // Chamando Garbage Collector
		return bRetorno;
	}

}
