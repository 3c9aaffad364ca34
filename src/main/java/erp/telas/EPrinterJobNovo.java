package erp.telas;

import java.awt.Component;
import java.sql.ResultSet;
import java.util.HashMap;

/** EPrinterJob dos boletos: mostra o leiaute preenchido com as linhas de rs. */
public class EPrinterJobNovo extends EPrinterJob {

	private static final long serialVersionUID = 1L;

	/**
	 * Same as the ResultSet constructor of EPrinterJob, with nothing added.
	 */
	public EPrinterJobNovo( String sLayout, String sTitulo, String sFiltros, ResultSet rs, HashMap<String, Object> hParam, Component cOwner ) {
		super( sLayout, sTitulo, sFiltros, rs, hParam, cOwner );
	}

}
