/*
 * A dialog with five buttons, each of which hands a fixed address to Funcoes.executeURL, together
 * with the configured Aplicativo.strOS and Aplicativo.strBrowser, and then closes. The inherited
 * OK and Cancel buttons only close it. Unlike ConsultasWeb, it leaves launching the browser to
 * Funcoes.executeURL instead of calling Desktop itself.
 */
package erp.funcoes;

import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JButtonPad;

public class DLConsWeb extends EDialogo {

	private static final long serialVersionUID = 1L;

	private final JButtonPad btNewgrid = new JButtonPad( "ALFASOFT", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btRecFederal = new JButtonPad( "Receita Federal", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btSefazBA = new JButtonPad( "SEFAZ BA", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btSefazMG = new JButtonPad( "SEFAZ MG", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btSubsTrib = new JButtonPad( "Subst.Tributária", Icone.novo( "btZoom100.gif" ) );

	public DLConsWeb( Component cOrig ) {

		setTitulo( "Consultas na Web" );

		setAtribos( 260, 563 );
		// The buttons are stacked 35 pixels apart (30 high plus a 5 gap), at y = 5, 40, 75, 110
		// and 145.
		adic( btNewgrid, 7, 5, 230, 30 );
		adic( btRecFederal, 7, 40, 230, 30 );
		adic( btSefazBA, 7, 75, 230, 30 );
		adic( btSefazMG, 7, 110, 230, 30 );
		adic( btSubsTrib, 7, 145, 230, 30 );

		btNewgrid.addActionListener( this );
		btRecFederal.addActionListener( this );
		btSefazBA.addActionListener( this );
		btSefazMG.addActionListener( this );
		btSubsTrib.addActionListener( this );

		// Key events on the buttons are routed to the dialog's inherited key handling, so keyboard
		// shortcuts still work while a button has focus.
		btNewgrid.addKeyListener( this );
		btRecFederal.addKeyListener( this );
		btSefazBA.addKeyListener( this );
		btSefazMG.addKeyListener( this );
		btSubsTrib.addKeyListener( this );

	}

	public synchronized void actionPerformed( ActionEvent evt ) {

		// btOK and btCancel come from the parent dialog; either one simply closes the dialog
		// without opening anything.
		if ( evt.getSource() == btOK ) {
			dispose();
		}
		else if ( evt.getSource() == btCancel ) {
			dispose();
		}
		else if ( evt.getSource() == btNewgrid ) {
			// Each link button opens its page and then disposes, so one click both launches the
			// page and closes the dialog.
			Funcoes.executeURL( Aplicativo.strOS, Aplicativo.strBrowser, "www.alfasoft.example" );
			dispose();
		}
		else if ( evt.getSource() == btRecFederal ) {
			Funcoes.executeURL( Aplicativo.strOS, Aplicativo.strBrowser, "www.receitafederal.gov.br" );
			dispose();
		}
		else if ( evt.getSource() == btSefazBA ) {
			Funcoes.executeURL( Aplicativo.strOS, Aplicativo.strBrowser, "www.sefaz.ba.gov.br" );
			dispose();
		}
		else if ( evt.getSource() == btSefazMG ) {
			Funcoes.executeURL( Aplicativo.strOS, Aplicativo.strBrowser, "www.sefaz.mg.gov.br" );
			dispose();
		}
		else if ( evt.getSource() == btSubsTrib ) {
			// This is the only address here that carries a scheme; the other four are passed
			// without one.
			Funcoes.executeURL( Aplicativo.strOS, Aplicativo.strBrowser, "http://www.substituicaotributaria.com/SST/substituicao-tributaria/" );
			dispose();
		}

	}
}
