package erp.base;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import org.elsatia.bmps.Icone;

/** Compra com os dados da NF-e de entrada (chave e protocolo) e a importação do XML da nota. */
public class ECompraNFe extends ECompra {

	private static final long serialVersionUID = 1L;

	private JButton btImpXML = new JButton( "Importar XML", Icone.novo( "btPesquisa.gif" ) );

	public ECompraNFe() {
		super( true );
		adic( btImpXML, 380, 135, 180, 30 );
		btImpXML.addActionListener( this );
	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btImpXML ) {
			DLAdicXML dl = new DLAdicXML( this );
			// The dialog is given this screen's connection before it is shown.
			dl.setConexao( con );
			dl.setVisible( true );
		}
		// Runs for every event, the import button included, so the base purchase screen still
		// handles the click.
		super.actionPerformed( evt );
	}
}
