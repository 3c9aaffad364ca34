package erp.mdfe.objetos;

import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;

import java.io.File;

import javax.xml.XMLConstants;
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
 * Validates an XML file against an XSD and writes the errors found to a log file.
 */
public class ValidarXml {

	
	/*
	   Método para validar um arquivo contra o respectivo XSD
	   Propósito: Verificar se arquivos XML contém
	              erros de sintax
	   Parâmetros:
	   arqParaValidar = Arquivo XML
	   SchemaXSDPadrao = Arquivo de Schema onde estão setadas as regras do XML
	   arqErrosValid = Arquivo de LOG onde ficam armazenados os resultados da 
	               validação.
	                			   
	   Valor de retorno: Booleano 
	   true = Arquivo validou e está correto
	   false = Arquivo não validou e possui erros. Nesse caso, o arquivo será 
	           Gerado com as especificações do erros encontrados.
	*/
	public boolean validate(final String arqParaValidar,
	                        final String SchemaXSDPadrao,
	                		final String arqErrosValid) {

		DocumentBuilderFactory documentBuilderFactory = null;
		DocumentBuilder documentBuilder = null;
		// This is the project's own ErrorHandler class from this package, not the SAX interface,
		// which is why it can be built and has inicializar.
		ErrorHandler errorHandler = null;
		Document document = null;
		SchemaFactory schemaFactory = null; 
		Schema schema = null;
		Validator validator = null;
		Source schemaFile = null;
		File fArq1 = null;
		File fArq2 = null;
		StringBuffer sErros = new StringBuffer();
		String CR = "\r\n";
		boolean bRetorno = false;
		
		
		try {

			
		    // Verifica se arquivos realmente existem
		    
		    fArq1  = new File(arqParaValidar);
		   
		    if (!fArq1.exists()){

		    	Funcoes.mensagemErro(null, "Erro - Arquivo XML: " +arqParaValidar + " não encontrado!");

		        return false;
		      
		    }
		    
		    fArq1  = new File(SchemaXSDPadrao);
		   
		    // fArq1 is reused for the schema path; the XML check above has already returned false
		    // if that file was missing.
		    if (!fArq1.exists()){

		      Funcoes.mensagemErro(null, "Erro - Arquivo XSD: " +SchemaXSDPadrao +" não encontrado!");

		      return false;

		    }

		    
		    // Apaga o arquivo de log para gravar novo resultado
			fArq2 = new File (arqErrosValid);
		    
		    // The old log is removed up front so that after a successful run no earlier errors are
		    // left in the file.
		    if (fArq2.exists()) {
		    	fArq2.delete();
		    }
		     
			
						
			/*
			 * DocumentBuilderFactory
			 * API que permite que uma aplicação obtenha um parser que produz
			 * Objetos DOM de documentos XML a partir de entrada de XML
			 * */
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			
			/*
			 * preparando DocumentBuilderFactory para produzir
			 * parsers com validação de espaços para nomes XML
			 * */
			documentBuilderFactory.setNamespaceAware(true);
			
			/*
			 * especifica que o parser produzido por este criador tem
			 * que validar documentos XML se ele estiver definido
			 * */
			documentBuilderFactory.setValidating(true);

			/*
			 * impede DOCTYPE e entidades externas no documento lido
			 * */
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			
			/*
			 * especifica a propriedade que será conhecida por este parser
			 * */
		    documentBuilderFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema"); 
			
			/*
			 * ponto de partida para o esquema checar se o documento necessita de validação
			 * */
			documentBuilderFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", SchemaXSDPadrao);

			
			/*
			 * DocumentBuilder
			 * define a API para obter instâncias Document
			 * de um documento XML através de um parser XML
			 * */			
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
						
			
			/*
			 * handler de erros DI
			 * */
			errorHandler = null;
			
			/*
			 * DI para ser usado pelo parser
			 * */
			errorHandler = new ErrorHandler();
			// inicializar runs before parsing, so errors from an earlier call are not carried into
			// handlerList for this file.
			errorHandler.inicializar();
			
			/*
			 * parser usa errorHandler para reportar erros em um documento XML 
			 * */
			documentBuilder.setErrorHandler(errorHandler);
			
			/*
			 * Document
			 * representa uma interface principal de um documento XML
			 * */
			document = null;
			
			/*
			 * usado para ir para o documento XML
			 * */
			try {

				// A SAXException means the document could not be parsed; the error is written to
				// the log and the method returns false without validating.
				document = documentBuilder.parse(arqParaValidar);
				
			} catch (SAXException e) {
				
				e.printStackTrace();
				sErros.append(e.getMessage()+CR);
				Funcoes.gravaArq(arqErrosValid, sErros.toString());
				return false;
				
			}

			/*
			 * SchemaFactory
			 * Um SchemaFactory é capaz de analisar o esquemas e produzir objetos Esquema
			 * Todas as implementações de SchemaFactory sao são necessárias para reconhecer a esquema do W3C
			 * Qualquer implementação que implementa o esquema esta notificacao XML devem reconhecer a linguagem URI
			 * */
			schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

			/*
			 * Source
			 * Um objeto que essa interface pode conter como entrada é de streaming XML e objetos SAX objetos, DOM e equivalentes
			 * O parâmetro deste método é geralmente uma instância de Java
			 * O objeto Source pode ser um dos seguintes objetos: SAXSource, DOMSource e StreamSource
			 * o ponto aqui esta sendo usado o StreamSource
			 * */
			schemaFile = new StreamSource(new File(SchemaXSDPadrao));
			
			/*
			 * Schema
			 * Representa uma gramática específica em que um documento XML pode ser validado
			 * Essas gramáticas pode ser especificadas usando XML schema pode ser usado por um validador ou Filtro
			 * */
			schema = schemaFactory.newSchema(schemaFile);
			
			/*
			 * Validator
			 * Processa um documento XML e o verifica contra o esquema
			 * */
			validator = schema.newValidator();
			
			/*
			 * tenta validar o source
			 * */
			try {

				// This second pass checks the parsed DOM against a schema built from the same XSD,
				// separately from the validation the parser did while parsing.
				validator.validate(new DOMSource(document));
				bRetorno = true;
				
			} catch (Exception e) {
				
				e.printStackTrace();
				
				/*
				 * verifica se a lista de callback do handler nao esta vazia
				 * */
				if (ErrorHandler.handlerList.size() > 0)
				{

					/*
					 * tratar cada erro na lista do callback
					 * */
					for (String error : ErrorHandler.handlerList)
					{

						/*
						 * pass the string at the end oh the static
						 * string from           FuncoesNFe400 tratamentoRetValidacao onze sera
						 * realizado todos os tratamentos necessiarios     
						 * */
						/*
						 * NAO REMOVA O TRATAMENTO!
						 * Ele e unico para conseguir achar a string correta para resolver o erro
						 * da ACENTUACAO
						 * 
						 * */
						sErros.append(FuncoesNFe400.tratamentoRetValidacao(error)+CR);
					}
					
				}

				/*
				 * grava os erros encontrados no arquivo de log
				 * */				
				Funcoes.gravaArq(arqErrosValid, sErros.toString());

				// Errors thrown by the outer try, such as an unreadable schema, leave bRetorno
				// false but write no log file.
				bRetorno = false;
				
			}

		} catch (Exception e) {
			
			Funcoes.mensagemTemp("Erro - Validando XML!\n"+e.toString(), "Emissor MDFe", 5);
			e.printStackTrace();
			
		} 
		
		System.gc();

		return bRetorno;
	}
	


	
}
