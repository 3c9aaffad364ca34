/*
 * Non-modal preview window for reports. The JasperReports constructors load a layout, fill it from
 * a ResultSet or through a connection, and place a JRViewerPad in the window. The LeiauteGR
 * constructor renders each page to an image and adds a print button. A failure is shown as a
 * message and leaves bMontado false, so setVisible will not show the window.
 */
package erp.telas;

import erp.funcoes.Funcoes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.elsatia.layout.componentes.LeiauteGR;

/**
 * Janela (não modal) que mostra um relatório JasperReports preenchido. O leiaute (.jasper, ou o .jrxml de mesmo
 * nome, compilado na hora) vem do classpath, relativo à classe da tela que chama, ou do disco; os dados vêm do
 * ResultSet ou da conexão. TITULO e FILTROS entram nos parâmetros quando quem chama não os passou.
 */
public class EPrinterJob extends JDialog {

	private static final long serialVersionUID = 1L;

	private JasperPrint relatorio = null;

	/**
	 * Set only after the content was built without error; setVisible checks it.
	 */
	private boolean bMontado = false;

	private EPrinterJob( Component cOwner, String sTitulo ) {
		// The owner is the window that contains cOwner, or none when cOwner is null, in which case
		// the dialog is centered on screen.
		super( cOwner == null ? null : SwingUtilities.getWindowAncestor( cOwner ), sTitulo );
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		setSize( 950, 720 );
		setLocationRelativeTo( cOwner );
	}

	/** Preenche o leiaute com as linhas de rs. */
	public EPrinterJob( String sLayout, String sTitulo, String sFiltros, ResultSet rs, HashMap<String, Object> hParam, Component cOwner ) {
		this( cOwner, sTitulo );
		monta( sLayout, sTitulo, sFiltros, hParam, cOwner, rs, null );
	}

	/** Preenche o leiaute pela consulta do próprio leiaute, na conexão con. */
	public EPrinterJob( String sLayout, String sTitulo, String sFiltros, Component cOwner, HashMap<String, Object> hParam, Connection con ) {
		this( cOwner, sTitulo );
		monta( sLayout, sTitulo, sFiltros, hParam, cOwner, null, con );
	}

	/** oEmail: dados de e-mail do documento (não usados pelo visualizador). */
	public EPrinterJob( String sLayout, String sTitulo, String sFiltros, Component cOwner, HashMap<String, Object> hParam, Connection con,
			Object oEmail ) {
		this( sLayout, sTitulo, sFiltros, cOwner, hParam, con );
	}

	public EPrinterJob( String sLayout, String sTitulo, String sFiltros, Component cOwner, HashMap<String, Object> hParam, Connection con,
			Object oEmail, boolean bEmail ) {
		// oEmail and bEmail are ignored; the report is built as by the connection constructor.
		this( sLayout, sTitulo, sFiltros, cOwner, hParam, con );
	}

	/** Mostra as páginas de um leiaute gráfico, com botão para imprimi-lo. */
	public EPrinterJob( final LeiauteGR leiaute, Component cOwner ) {
		this( cOwner, "Relatório" );
		// A default PageFormat fixes the image size, so each page is drawn at one pixel per point
		// onto a white background.
		PageFormat pf = new PageFormat();
		JPanel pnPags = new JPanel();
		pnPags.setLayout( new BoxLayout( pnPags, BoxLayout.Y_AXIS ) );
		try {
			// The page count is not known in advance. Pages are requested in order until print
			// returns NO_SUCH_PAGE, and the image drawn for that call is dropped.
			for ( int i = 0;; i++ ) {
				BufferedImage img = new BufferedImage( (int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB );
				Graphics2D g = img.createGraphics();
				g.setColor( Color.WHITE );
				g.fillRect( 0, 0, img.getWidth(), img.getHeight() );
				g.setColor( Color.BLACK );
				int iRet = leiaute.print( g, pf, i );
				g.dispose();
				if ( iRet == Printable.NO_SUCH_PAGE ) {
					break;
				}
				JLabel lbPag = new JLabel( new ImageIcon( img ) );
				lbPag.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
				pnPags.add( lbPag );
			}
			bMontado = true;
		}
		catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( cOwner, "Erro ao montar o relatório!\n" + err.getMessage() );
		}
		JButton btImp = new JButton( "Imprimir" );
		btImp.addActionListener( evt -> leiaute.imprimir( true ) );
		JPanel pnRod = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		pnRod.add( btImp );
		getContentPane().add( new JScrollPane( pnPags ), BorderLayout.CENTER );
		getContentPane().add( pnRod, BorderLayout.SOUTH );
	}

	private void monta( String sLayout, String sTitulo, String sFiltros, HashMap<String, Object> hParam, Component cOwner, ResultSet rs,
			Connection con ) {
		try {
			// The caller's map is copied, so the defaults added below do not change it.
			HashMap<String, Object> hPar = hParam == null ? new HashMap<String, Object>() : new HashMap<String, Object>( hParam );
			// putIfAbsent keeps a caller's own TITULO or FILTROS and fills only keys that are
			// absent or null; null filters become an empty string.
			hPar.putIfAbsent( "TITULO", sTitulo );
			hPar.putIfAbsent( "FILTROS", sFiltros == null ? "" : sFiltros );
			JasperReport leiaute = carregaLeiaute( sLayout, cOwner );
			// A non-null rs takes priority and its rows become the data source; otherwise the
			// layout's own query runs on con.
			relatorio = rs != null ? JasperFillManager.fillReport( leiaute, hPar, new JRResultSetDataSource( rs ) )
					: JasperFillManager.fillReport( leiaute, hPar, con );
			getContentPane().add( new JRViewerPad( relatorio, null ), BorderLayout.CENTER );
			bMontado = true;
		}
		catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( cOwner, "Erro ao montar o relatório!\n" + err.getMessage() );
		}
	}

	private static JasperReport carregaLeiaute( String sLayout, Component cOwner ) throws Exception {
		// When nothing is found the stream is null, which try-with-resources accepts, and loading
		// moves on to the next attempt.
		try ( InputStream is = abre( sLayout, cOwner ) ) {
			if ( is != null ) {
				return (JasperReport) JRLoader.loadObject( is );
			}
		}
		// Falls back to the source layout, compiled on every call: 'rel/vendas.jasper' becomes
		// 'rel/vendas.jrxml', and 'vendas' becomes 'vendas.jrxml'.
		try ( InputStream is = abre( sLayout.replaceAll( "\\.jasper$", "" ) + ".jrxml", cOwner ) ) {
			if ( is != null ) {
				return JasperCompileManager.compileReport( is );
			}
		}
		throw new FileNotFoundException( "Leiaute não encontrado: " + sLayout );
	}

	private static InputStream abre( String sLayout, Component cOwner ) throws IOException {
		URL url = null;
		// A relative name is first looked up in the package of the caller's class; a leading slash
		// skips that step.
		if ( !sLayout.startsWith( "/" ) && cOwner != null ) {
			url = cOwner.getClass().getResource( sLayout );
		}
		if ( url == null ) {
			// The class loader expects no leading slash, so '/rel/a.jasper' is looked up as
			// 'rel/a.jasper' from the classpath root.
			url = EPrinterJob.class.getClassLoader().getResource( sLayout.startsWith( "/" ) ? sLayout.substring( 1 ) : sLayout );
		}
		if ( url != null ) {
			return url.openStream();
		}
		// The last attempt is the file system, with relative names taken from the working
		// directory; null means the layout was found nowhere.
		File f = new File( sLayout );
		return f.isFile() ? new FileInputStream( f ) : null;
	}

	public JasperPrint getRelatorio() {
		return relatorio;
	}

	/** Só aparece quando o relatório foi montado. */
	public void setVisible( boolean b ) {
		// A failed build keeps the window hidden even when asked to show it; hiding always works.
		super.setVisible( b && bMontado );
	}

}
