/*
 * A small child window whose buttons each open a web page in the system's default browser. The
 * constructor stacks the buttons at fixed positions in one panel, choosing one of two vendor
 * buttons by Aplicativo.iCodSis, and registers the window as the listener of every button. On a
 * click, actionPerformed matches the source button by identity to a fixed address, or to the
 * configured Aplicativo.urlAtendimento, and passes it to Desktop.browse. Any failure along that
 * path is shown to the user in an error message.
 */
package erp.funcoes;

import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JButtonPad;
import org.elsatia.componentes.JPanelPad;

public class ConsultasWeb extends EFilho implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Absolute-positioned panel, 260 by 530, that holds every button; it sits in the north region
	 * of the content pane.
	 */
	private JPanelPad pinJanela = new JPanelPad( 260, 530 );

	/**
	 * Two-row grid panel placed in the center region; nothing is added to it in this class.
	 */
	private JPanelPad pnGrid = new JPanelPad( JPanelPad.TP_JPANEL, new GridLayout( 2, 1 ) );

	/**
	 * Shown only when Aplicativo.iCodSis is not 1; it shares the first slot with btDatasystem.
	 */
	private final JButtonPad btNewgrid = new JButtonPad( "ALFASOFT", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btDatasystem = new JButtonPad( "Betasoft", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btGoogle = new JButtonPad( "Google", Icone.novo( "btZoom100.gif" ) );

	/**
	 * Its address is read from Aplicativo.urlAtendimento on each click, not when the window is
	 * built.
	 */
	private final JButtonPad btChatGPT = new JButtonPad( "Robô Atendimento", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btRecFederal = new JButtonPad( "Receita Federal", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btSefazBA = new JButtonPad( "SEFAZ BA", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btSefazMG = new JButtonPad( "SEFAZ MG", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btSubsTrib = new JButtonPad( "Subst.Tributária", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btDonwloadXmlPortal = new JButtonPad( "Download xml portal NFe", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btDonwloadXmlFsist = new JButtonPad( "Download xml fsist", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btSintegra = new JButtonPad( "Sintegra", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btSPED = new JButtonPad( "SPED", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btInfoplex = new JButtonPad( "Infoplex", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btDanfeonline = new JButtonPad( "DANFe online", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btConsultaNFe = new JButtonPad( "Consulta NFe", Icone.novo( "btZoom100.gif" ) );

	private final JButtonPad btManifestadorNFe = new JButtonPad( "Manifestador NFe", Icone.novo( "btZoom100.gif" ) );

	public ConsultasWeb() {

		super( false );
		setTitulo( "Consultas na Web" );
		setAtribos( 5, 5, 260, 630 );

		Container c = getContentPane();

		c.setLayout( new BorderLayout() );

		// Adds the inherited exit button; actionPerformed skips btSair, so clicking it never opens
		// the browser.
		adicBotaoSair();

		c.add( pinJanela, BorderLayout.NORTH );
		c.add( pnGrid, BorderLayout.CENTER );

		// Running y offset for the absolute layout: the first button sits at 5 and each later one
		// at +35 (30 high plus 5 gap), so the fifteenth lands at 5 + 14 * 35 = 495 and ends at
		// 525, just inside the 530-high panel.
		int iLin = 5;

		// Exactly one of the two vendor buttons is placed at y = 5; the other is never added to
		// the panel.
		if ( Aplicativo.iCodSis == 1 ) {
			pinJanela.adic( btDatasystem, 7, iLin, 230, 30 );
		}
		else {
			pinJanela.adic( btNewgrid, 7, iLin, 230, 30 );

		}

		// The compound assignment runs before the call and passes the updated value, so Google
		// lands at 5 + 35 = 40.
		pinJanela.adic( btGoogle, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btChatGPT, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btConsultaNFe, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btManifestadorNFe, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btRecFederal, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btSefazBA, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btSefazMG, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btSubsTrib, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btDonwloadXmlPortal, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btDonwloadXmlFsist, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btSintegra, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btSPED, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btInfoplex, 7, iLin += 35, 230, 30 );

		pinJanela.adic( btDanfeonline, 7, iLin += 35, 230, 30 );

		// Both vendor buttons get the listener, but only the one placed in the panel can be
		// clicked.
		btDatasystem.addActionListener( this );
		btNewgrid.addActionListener( this );
		btGoogle.addActionListener( this );
		btConsultaNFe.addActionListener( this );
		btManifestadorNFe.addActionListener( this );
		btChatGPT.addActionListener( this );
		btRecFederal.addActionListener( this );
		btSefazBA.addActionListener( this );
		btSefazMG.addActionListener( this );
		btSubsTrib.addActionListener( this );
		btDonwloadXmlPortal.addActionListener( this );
		btDonwloadXmlFsist.addActionListener( this );
		btSintegra.addActionListener( this );
		btSPED.addActionListener( this );
		btInfoplex.addActionListener( this );
		btDanfeonline.addActionListener( this );

	}

	/**
	 * Compares the event source by reference against each button in turn; only the first match
	 * sets the address.
	 */
	public synchronized void actionPerformed( ActionEvent evt ) {

		try {

			// Stays empty when the source matches none of the buttons below.
			String sUrl = "";

			if ( evt.getSource() == btNewgrid ) {
				sUrl = "http://www.alfasoft.example";
			}
			else if ( evt.getSource() == btDatasystem ) {
				sUrl = "http://www.betasoft.example";
			}
			else if ( evt.getSource() == btGoogle ) {
				sUrl = "http://www.google.com.br";
			}
			else if ( evt.getSource() == btChatGPT ) {
				// If this field is null, new URI throws a NullPointerException, which the catch
				// below reports like any other failure.
				sUrl = Aplicativo.urlAtendimento;
			}
			else if ( evt.getSource() == btConsultaNFe ) {
				// The query values are passed exactly as written, because URI(String) parses
				// without re-encoding; an edit must keep the string valid URI syntax or the
				// constructor throws URISyntaxException.
				sUrl = "https://www.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo&tipoConteudo=7PhJ+gAVw2g%3d";
			}
			else if ( evt.getSource() == btManifestadorNFe ) {
				sUrl = "https://www.nfe.fazenda.gov.br/portal/manifestacaoDestinatario.aspx?tipoConteudo=o9MkXc+hmKs=";
			}
			else if ( evt.getSource() == btRecFederal ) {
				sUrl = "http://www.receita.fazenda.gov.br";
			}
			else if ( evt.getSource() == btSefazBA ) {
				sUrl = "http://www.sefaz.ba.gov.br";
			}
			else if ( evt.getSource() == btSefazMG ) {
				sUrl = "http://www.fazenda.mg.gov.br";
			}
			else if ( evt.getSource() == btSubsTrib ) {
				sUrl = "http://www.substituicaotributaria.com/SST/substituicao-tributaria/";
			}
			else if ( evt.getSource() == btDonwloadXmlPortal ) {
				sUrl = "http://www.nfe.fazenda.gov.br/portal/consulta.aspx?tipoConsulta=completa&tipoConteudo=XbSeqxE8pl8=";
			}
			else if ( evt.getSource() == btDonwloadXmlFsist ) {
				sUrl = "http://www.fsist.com.br/";
			}
			else if ( evt.getSource() == btSintegra ) {
				sUrl = "http://www.sintegra.gov.br/";
			}
			else if ( evt.getSource() == btSPED ) {
				sUrl = "http://www1.receita.fazenda.gov.br/Sped/";
			}
			else if ( evt.getSource() == btInfoplex ) {
				sUrl = "https://www.infoplex.com.br/";
			}
			else if ( evt.getSource() == btDanfeonline ) {
				sUrl = "https://danfeonline.com.br/";
			}

			if ( evt.getSource() != btSair ) {
				// Desktop.getDesktop throws UnsupportedOperationException where no desktop is
				// supported, and browse throws IOException if no browser can be launched; both
				// reach the catch.
				Desktop.getDesktop().browse( new URI( sUrl ) );
			}

		} catch ( Exception err ) {
			// Puts the exception text into the message so the user sees the cause; the stack trace
			// also goes to standard error.
			Funcoes.mensagemErro( this, "Erro ao carregar o Navegador WEB\n" + err );
			err.printStackTrace();
		}
	}

}
