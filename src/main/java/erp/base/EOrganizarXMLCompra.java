/*
 * Copies NF-e XML files from a source folder into month subfolders of a destination folder.
 * organizar lists the source's .xml files, reads each as UTF-8 text and takes the year and month
 * of the first dhEmi or dEmi tag. It then copies the file to destino/AAAAMM, replacing any file of
 * the same name there. Files without that tag are counted and skipped. Callers can set the source
 * with setPastaOrigem before calling organizar, as the button does.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;

/** Copia os XMLs de NF-e de compra de uma pasta para subpastas AAAAMM (data de emissão) da pasta de destino. */
public class EOrganizarXMLCompra extends EFilho {

	private static final long serialVersionUID = 1L;

	/**
	 * Accepts an optional namespace prefix such as "nfe:". Group 1 is the four-digit year and
	 * group 2 the two-digit month, so their concatenation is a six-character folder name.
	 */
	private static final Pattern DATA = Pattern.compile( "<(?:\\w+:)?(?:dhEmi|dEmi)>(\\d{4})-(\\d{2})" );

	private JTextFieldPad txtPastaOrigem = new JTextFieldPad( JTextFieldPad.TP_STRING, 250, 0 );

	private JTextFieldPad txtPastaDestino = new JTextFieldPad( JTextFieldPad.TP_STRING, 250, 0 );

	private JButton btOrganizar = new JButton( "Organizar" );

	private JLabelPad lbStatus = new JLabelPad( "" );

	public EOrganizarXMLCompra() {
		super( false );
		setTitulo( "Organizar XMLs de Compra por Data" );
		setAtribos( 50, 50, 560, 220 );
		JPanelPad pin = new JPanelPad( 540, 150 );
		pin.adic( new JLabelPad( "Pasta de origem dos XMLs" ), 7, 0, 500, 20 );
		pin.adic( txtPastaOrigem, 7, 20, 520, 20 );
		pin.adic( new JLabelPad( "Pasta de destino (subpastas AAAAMM da emissão)" ), 7, 40, 500, 20 );
		pin.adic( txtPastaDestino, 7, 60, 520, 20 );
		pin.adic( btOrganizar, 7, 90, 120, 25 );
		pin.adic( lbStatus, 130, 90, 400, 25 );
		pnCliente.add( pin, BorderLayout.CENTER );
		adicBotaoSair();
		// Default folders sit under the system folder: nfe/recebidas for the source and
		// nfe/compras for the destination.
		txtPastaOrigem.setVlrString( new File( Aplicativo.pastaSistema + "/nfe/recebidas" ).getPath() );
		txtPastaDestino.setVlrString( new File( Aplicativo.pastaSistema + "/nfe/compras" ).getPath() );
		btOrganizar.addActionListener( this );
	}

	public void setPastaOrigem( String sPasta ) {
		txtPastaOrigem.setVlrString( sPasta );
	}

	/** Copia cada XML da origem para destino/AAAAMM; devolve quantos foram copiados. */
	public int organizar() {
		// The filter ignores case, so ".XML" files are included. listFiles returns null when the
		// path does not exist or is not a directory, which the next check turns into a message.
		File[] arqs = new File( txtPastaOrigem.getVlrString().trim() ).listFiles( ( d, n ) -> n.toLowerCase().endsWith( ".xml" ) );
		int iCopiados = 0, iSemData = 0;
		if ( arqs == null ) {
			Funcoes.mensagemInforma( this, "Pasta de origem não encontrada!" );
			return 0;
		}
		try {
			for ( File f : arqs ) {
				// The whole file is read, and only the first date tag found decides the folder.
				Matcher m = DATA.matcher( new String( Files.readAllBytes( f.toPath() ), "UTF-8" ) );
				if ( !m.find() ) {
					iSemData++;
					continue;
				}
				File dir = new File( txtPastaDestino.getVlrString().trim(), m.group( 1 ) + m.group( 2 ) );
				// mkdirs creates the destination and month folders when missing and does nothing
				// when they already exist.
				dir.mkdirs();
				// REPLACE_EXISTING lets a rerun overwrite earlier copies instead of failing. The
				// source file is left in place.
				Files.copy( f.toPath(), new File( dir, f.getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );
				iCopiados++;
			}
		} catch ( Exception err ) {
			// The first failing file stops the loop. Files copied before it stay copied and
			// counted, and the status line below is still updated.
			Funcoes.mensagemErro( this, "Erro ao organizar os XMLs!\n" + err.getMessage(), true, con, err );
		}
		// For example, 5 copied and 2 without a date shows "5 XML(s) organizado(s), 2 sem data de
		// emissão". With no undated files the second part is left out.
		lbStatus.setText( iCopiados + " XML(s) organizado(s)" + ( iSemData > 0 ? ", " + iSemData + " sem data de emissão" : "" ) );
		return iCopiados;
	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btOrganizar ) organizar();
	}
}
