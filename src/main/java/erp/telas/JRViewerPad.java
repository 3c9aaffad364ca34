package erp.telas;

import java.util.Locale;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.swing.JRViewer;

/** Visualizador de um relatório preenchido (JasperPrint), com a barra de ferramentas do JasperReports. */
public class JRViewerPad extends JRViewer {

	private static final long serialVersionUID = 1L;

	public JRViewerPad( JasperPrint relatorio, Locale locale ) {
		// A null locale falls back to the JVM default locale.
		super( relatorio, locale == null ? Locale.getDefault() : locale );
	}

}
