/*
 * Collects SAX validation warnings, errors and fatal errors as readable lines, each prefixed with
 * its severity and the line number the parser reports. The list is static and shared by all
 * instances, and only inicializar empties it, so it has to be called before each validation or
 * earlier messages remain.
 */
package erp.mdfe.objetos;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ErrorHandler implements org.xml.sax.ErrorHandler{

	public static List<String> handlerList = new ArrayList<>();

	@Override
	public void warning( SAXParseException exception ) throws SAXException {

		String warning = "ATENÇÃO: Fase: " + exception.getLineNumber() + " - " + exception.getMessage();
		handlerList.add( warning );

	}

	@Override
	public void error( SAXParseException exception ) throws SAXException {

		String warning = "ERRO: Fase: " + exception.getLineNumber() + " - " + exception.getMessage();
		handlerList.add( warning );

	}

	@Override
	public void fatalError( SAXParseException exception ) throws SAXException {

		String warning = "ERRO FATAL: Fase: " + exception.getLineNumber() + " - " + exception.getMessage();
		handlerList.add( warning );

	}

	public void inicializar() {
		handlerList.clear();
	}

}
