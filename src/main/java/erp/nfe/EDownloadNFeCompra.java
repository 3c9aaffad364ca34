/*
 * Swing form that finds a purchase record carrying an NFe access key, records the recipient's
 * manifestation event for that key with the national event web service and then downloads the NFe
 * XML. exec hands over the connection and loads lcCompra, and afterCarrega copies the loaded key
 * into the editable key field. The Download button runs download(), which validates the key, then
 * generates, signs and sends the event XML through EmissorNFeNFCe400, reads the returned status
 * codes from FuncoesNFe400's static getters and, if the note counts as manifested, fetches and
 * saves the XML with DownloadNFe. Two other buttons show instructions and then open a consultation
 * website in the default browser.
 */
package erp.nfe;

import erp.base.DLOrientacaoRejeicao;
import erp.funcoes.Funcoes;
import erp.nfe.objetosV400.DownloadNFe;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.sql.Connection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Of the three listener interfaces, only actionPerformed and afterCarrega do any work;
 * stateChanged and beforeCarrega are empty.
 */
public class EDownloadNFeCompra extends EFilho implements ActionListener, ChangeListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Panel with absolute positioning: each adic call below passes the component, then x, y, width
	 * and height.
	 */
	private JPanelPad pinTela = new JPanelPad( 350, 100 );		

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JTextFieldPad txtCodCompra = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldPad txtCodTipoMovCompra = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldPad txtCodDocFiscCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtSerieCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );

	private JTextFieldPad txtDocCompra = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDec );
	
	private JTextFieldPad txtBloqCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	
	private JTextFieldPad txtStatusCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );
		
	private JTextFieldPad txtStatusNFeCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	/**
	 * Key as read from the database; only txtChaveNFe, which afterCarrega fills from this field,
	 * is read by download() and can also be typed by hand.
	 */
	private JTextFieldPad txtChaveNFeCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 44, 0 );

	private JTextFieldPad txtReciboEnvNFeCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	
	private JTextFieldPad txtNProtNFeCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtSerie = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );

	private JTextFieldPad txtChaveNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 44, 0 );

	private JTextFieldPad txtNProtNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	
	private JButton btNavSEFAZ = new JButton("SEFAZ", Icone.novo( "firefox.gif" ) );

	private JButton btNavFsist = new JButton("fsist", Icone.novo( "firefox.gif" ) );
	
	private JButton btDownload = new JButton( "Download", Icone.novo( "btOP.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	/**
	 * Binds the text fields to columns of the COMPRA table; every field added below is refreshed
	 * on each load.
	 */
	private ListaCampos lcCompra = new ListaCampos( this );
	
	public EDownloadNFeCompra() {

		super( false );
		
		setTitulo( "Download do xml da NFe" );
		setAtribos( 50, 50, 470, 280);

		// These fields only display loaded values and cannot be edited.
		txtSerieCompra.setAtivo( false );
		txtDocCompra.setAtivo( false );
		txtVlrLiqCompra.setAtivo( false );
		txtBloqCompra.setAtivo( false );
		txtStatusCompra.setAtivo( false );
		txtSerie.setAtivo( false );
		
		lcCompra.add( new GuardaCampo( txtCodCompra, "CodCompra", "Cód.Compra", ListaCampos.DB_PK, null, false ) );
		lcCompra.add( new GuardaCampo( txtCodTipoMovCompra, "CodTipoMov", "Tp.Mov.", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtCodDocFiscCompra, "CodDocFisc", "Cód.Doc.fisc.", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtSerieCompra, "Serie", "Série", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtDocCompra, "DocCompra", "NºDocto", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtVlrLiqCompra, "VlrLiqCompra", "Vlr.Liquido", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtBloqCompra, "BloqCompra", "Bloq.", ListaCampos.DB_SI, false ) );
		lcCompra.add( new GuardaCampo( txtStatusCompra, "StatusCompra", "Status", ListaCampos.DB_SI, false ) );
		lcCompra.add( new GuardaCampo( txtStatusNFeCompra, "StatusNFe", "Sts NFe", ListaCampos.DB_SI, false ) );
		lcCompra.add( new GuardaCampo( txtChaveNFeCompra, "ChaveNFeCTe", "Chave de Acesso da NFe", ListaCampos.DB_SI, false ) );	
		lcCompra.add( new GuardaCampo( txtChaveNFe, "ChaveNFeCTe", "Chave de Acesso da NFe", ListaCampos.DB_SI, false ) );	
		lcCompra.add( new GuardaCampo( txtReciboEnvNFeCompra, "ReciboEnvNFe", "Recibo Env.da NFe", ListaCampos.DB_SI, false ) );	
		lcCompra.add( new GuardaCampo( txtNProtNFeCompra, "ChaveNFeCTe", "Nº Prot.da NFe", ListaCampos.DB_SI, false ) );	
		

		// Limits the lookup to purchases whose key column is filled, so a code without a key loads
		// nothing.
		lcCompra.setWhereAdic( "CHAVENFECTE IS NOT NULL "); 
		lcCompra.montaSql( false, "COMPRA", "CP" );
		// The form never writes back to COMPRA; it only reads.
		lcCompra.setReadOnly( true );
		txtCodCompra.setTabelaExterna( lcCompra );
		txtCodCompra.setFK( true );
		txtCodCompra.setNomeCampo( "CodCompra" );

		txtCodTipoMovCompra.setSize( 55, 20 );	
		txtBloqCompra.setSize( 45, 20 );
		txtStatusNFeCompra.setSize( 60, 20 );
		txtChaveNFeCompra.setSize( 330, 20 );
		txtNProtNFe.setSize( 130, 20 );
		
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );

		pnRod.setPreferredSize ( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinTela, BorderLayout.CENTER );

		btDownload.setToolTipText( "Download do xml da NFe" );
		btNavSEFAZ.setToolTipText( "Navegador web com página da SEFAZ" );
		btNavFsist.setToolTipText( "Navegador web com página do fsist" );

		pinTela.adic( new JLabelPad( "Chave de Acesso da NFe" ), 7, 0, 300, 20 );
		pinTela.adic( txtChaveNFe, 7, 20, 363, 20 );
		pinTela.adic( new JLabelPad( "Nº Compra" ), 7, 40, 80, 20 );
		pinTela.adic( txtCodCompra, 7, 60, 80, 20 );
		pinTela.adic( new JLabelPad( "Cód.Doc.fisc." ), 90, 40, 73, 20 );
		pinTela.adic( txtCodDocFiscCompra, 90, 60, 73, 20 );
		pinTela.adic( new JLabelPad( "Série" ), 166, 40, 57, 20 );
		pinTela.adic( txtSerieCompra, 166, 60, 57, 20 );
		pinTela.adic( new JLabelPad( "Nº Docto" ), 226, 40, 67, 20 );
		pinTela.adic( txtDocCompra, 226, 60, 67, 20 );
		pinTela.adic( new JLabelPad( "Vlr.liq.Compra" ), 296, 40, 97, 20 );
		pinTela.adic( txtVlrLiqCompra, 296, 60, 97, 20 );
		pinTela.adic( new JLabelPad( "Status" ), 396, 40, 45, 20 );
		pinTela.adic( txtStatusCompra, 396, 60, 45, 20 );		
		pinTela.adic( new JLabelPad( "Recibo Env.NFe" ), 7, 80, 145, 20 ); 
		pinTela.adic( txtReciboEnvNFeCompra, 7, 100, 145, 20 );
		pinTela.adic( new JLabelPad( "Nº Prot.NFe" ), 155, 80, 145, 20 );
		pinTela.adic( txtNProtNFeCompra, 155, 100, 145, 20 );
		pinTela.adic( new JLabelPad( "Chave NFe" ), 7, 120, 350, 20 ); 
		pinTela.adic( txtChaveNFeCompra, 7, 140, 399, 20 );
		
		// Empty label two pixels high with an etched border, used as a horizontal rule between the
		// data fields and the buttons.
		JLabelPad separacao0 = new JLabelPad();
		separacao0.setBorder( BorderFactory.createEtchedBorder() );
		pinTela.adic( separacao0, 5, 170, 480, 2 );  
		
		pinTela.adic( btDownload, 7, 180, 120, 30 );		
		pinTela.adic( btNavSEFAZ, 130, 180, 97, 30 );
		pinTela.adic( btNavFsist, 230, 180, 97, 30 );
		
		btSair.addActionListener( this );
		btDownload.addActionListener( this );
		btNavSEFAZ.addActionListener( this );
		btNavFsist.addActionListener( this );
		
		// Needed so afterCarrega runs after each lookup and copies the key into txtChaveNFe.
		lcCompra.addCarregaListener( this );

	}

	/**
	 * Runs up to five stages in order: generate, sign and send the manifestation event, then
	 * download and save. Each stage runs only if the flag set by the one before it is true, so a
	 * failure quietly skips the rest after the message it shows.
	 */
	public boolean download() {

		boolean bRet = false;
		boolean bGerarXmlEnv = false;
		boolean bAssinarXmlEnv = false;	
		boolean bEnviarXmlEnv = false;
		boolean bManifestada = false;
		boolean bDownloadNFe = false;
		
		String arqEnvEvento = "";
		String arqEnvEventoAss = "";
		String arqRetEnvEventoAss = "";
		String arqRetDownload = "";
		String sWebService = "";
		String xmlRetEnvDown = "";
		
		try {

			// A blank key or one that is not exactly 44 characters stops here before anything is
			// generated; for example, a 43-character key is rejected.
			if( txtChaveNFe.getVlrString()==null || txtChaveNFe.getVlrString().length() != 44 ) {  
				Funcoes.mensagemInforma( null, "Chave de Acesso da NFe inválida!" );
				return false;
			}

			if( Funcoes.mensagemConfirma( null, "Deseja realmente fazer o download da NFe?" )!=JOptionPane.OK_OPTION ) {
				return false;
			}	
			
			// AmbienteNFe "1" selects the www host; any other value sends the event to the hom
			// host.
			if ( Aplicativo.AmbienteNFe.equals( "1" ) ) {
				sWebService = "https://www.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";
			}
			else {
				sWebService = "https://hom.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";
			}
			
			// Gera arquivo xml de manifestação da NF
			
			EmissorNFeNFCe400 emissorNFe = new EmissorNFeNFCe400( con );
			// Application parameters are loaded before any XML is generated, and the document code
			// is fixed at "55", the same value passed to gerarXmlEnvEvento.
			emissorNFe.setParametrosAplic();
			emissorNFe.setCodDocFisc( "55" );
			
			arqEnvEvento = emissorNFe.gerarXmlEnvEvento( 0, "210200", "", txtChaveNFe.getVlrString().trim(), "", "55", false );		
			
			// A null path means generation failed; bGerarXmlEnv stays false, so signing, sending
			// and downloading are all skipped.
			if( arqEnvEvento==null ) {
				
				bGerarXmlEnv = false;
				Funcoes.mensagemInforma( null,"Não foi possível gerar o xml de Manifestação!" );
				
			}
			else {
				bGerarXmlEnv = true;
			}	
			
			// Assina arquivo xml de manifestação da NF
			
			if ( bGerarXmlEnv ) {
				bAssinarXmlEnv = emissorNFe.assinarXMLEnvEvento( arqEnvEvento );
			}
			
			// Envia arquivo xml de manifestação da NF
			
			if ( bAssinarXmlEnv ) {

				// File names are derived from the generated path. For example,
				// "/x/EnvEventoNFe/ev.xml" gives the signed file "/x/EnvEventoNFe/ev_Ass.xml" and
				// the return file "/x/RetEnvEventoNFe/ev.xml". The return name is built from the
				// unsigned path, so it has no _Ass suffix.
				arqEnvEventoAss = arqEnvEvento.replace( ".xml", "_Ass.xml" );
				arqRetEnvEventoAss = arqEnvEvento.replace( "/EnvEventoNFe", "/RetEnvEventoNFe" );
				
				// Called before the send; the status codes checked afterwards come from
				// FuncoesNFe400's shared static state, not from a return value.
				FuncoesNFe400.limpaRejeicao();	
				
				bEnviarXmlEnv = emissorNFe.enviarXMLEnvEvento( arqEnvEventoAss, arqRetEnvEventoAss, "110111", sWebService );
				
			}
			
			// Lot status 128 with event status 135 or 573 counts as manifested, and any other
			// event status opens the guidance dialog. A different lot status opens the dialog too;
			// if the dialog returns false, the return file path is shown, and the user may still
			// choose to go on.
			if( bEnviarXmlEnv ) {
				//  status lote = 128 - Lote de evento processado
				if( FuncoesNFe400.getcStat().equals( "128" ) ) {
					// status evento = 135 - Evento registrado e vinculado a NF-e
					if( FuncoesNFe400.getcStat2().equals( "135" ) ) {
						Funcoes.mensagemTemp( "NF-e Manifestada com sucesso!!", "Emissor NFe", 4 );	
						bManifestada = true;
					}
					// status evento = 573 - Duplicidade de evento
					if( FuncoesNFe400.getcStat2().equals( "573" ) ) {
						Funcoes.mensagemTemp( "NF-e Já Manifestada anteriormente!!", "Emissor NFe", 4 );
						bManifestada = true;
					}
					if ( !bManifestada ) {
						DLOrientacaoRejeicao.mostra( this, con, "a manifestação" );
					}
				}
				else {
					if ( !DLOrientacaoRejeicao.mostra( this, con, "a manifestação" ) ) {
						Funcoes.mensagemErro( null,"NFe não Manifestada!\nArquivo de retorno gravado em:\n" + arqRetEnvEventoAss );						
					}
					bManifestada = false;
					// Confirming here lets the download be tried even though the manifestation was
					// not accepted.
					if ( Funcoes.mensagemConfirma( null, "Deseja tentar fazer o download da NFe mesmo assim?"  )==JOptionPane.OK_OPTION  ) {
						bManifestada = true;
					}					
				}
			}
			
			if ( bManifestada ) {
				
				// The raw download response goes to a file built by Funcoes.arquivoMes from
				// Aplicativo.pastaXmlCons and a name that carries the trimmed key, for example
				// RetDownloadNFe<key>.xml.
				arqRetDownload = Funcoes.arquivoMes( Aplicativo.pastaXmlCons, null, "RetDownloadNFe" + txtChaveNFe.getVlrString().trim()  + ".xml" );

				DownloadNFe downloadNFe = new DownloadNFe();
								
				// Sends the branch's CNPJ without formatting, the key and the fixed code "55"; the
				// response is kept as a string for saving and parsing.
				xmlRetEnvDown = downloadNFe.download(Funcoes.getCNPJFilialSemForm ( con ), txtChaveNFe.getVlrString(), "55" );
				
				// A null or empty response ends the method with false, and no file is written.
				if ( (xmlRetEnvDown==null) || (xmlRetEnvDown.equals( "" )) ) {
					Funcoes.mensagemErro( this, "Não obteve retorno para o envio do Evento da NF-e!" );
					return false;
				}						
				
				// The raw response is written before it is parsed, so the file path quoted in the
				// error at the failure branch always exists.
				Funcoes.gravaArq( arqRetDownload, xmlRetEnvDown );
				
				// The response must be parsed first so the static status fields hold this return;
				// the rejection state is then cleared and registered again from this current
				// return.
				FuncoesNFe400.obtemRetDownload( xmlRetEnvDown );	
				
				FuncoesNFe400.limpaRejeicao();			
				
				FuncoesNFe400.registraRejeicaoDoRetornoAtual( "2" );
								
				// Success needs both codes: status 139 together with 140. A 139 with any other
				// second code opens the guidance dialog without saving the NFe.
				if( FuncoesNFe400.getcStat().equals( "139" ) ) {
					if( FuncoesNFe400.getcStat2().equals( "140" ) ) {
						Funcoes.mensagemTemp( "Download da NF-e disponibilizado com sucesso!!", "Emissor NFe", 3 );	
						bDownloadNFe = true;
					}					

					if ( !bDownloadNFe ) {
						DLOrientacaoRejeicao.mostra( this, con, "o download da nota" );						
					}
				}
				else {
					if ( !DLOrientacaoRejeicao.mostra( this, con, "o download da nota" ) ) {
						Funcoes.mensagemInforma( null, "Retorno SEFAZ:\nCódigo: " + FuncoesNFe400.getcStat2() + "\nMotivo: " + FuncoesNFe400.getMotivo2() );
						Funcoes.mensagemErro( null,"Download da NF-e não processado!\nArquivo de retorno gravado em:\n" + arqRetDownload );
					}
					bDownloadNFe = false;
				}				

			}
			
			// The saved file is the XML declaration followed by the NFe part that
			// FuncoesNFe400.getNFe extracts from the response, written to the fixed folder
			// /Download-XML under the name <key>-nfe.xml.
			if ( bDownloadNFe ) {
												
				StringBuilder xml = new StringBuilder();
				
				xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");				
				xml.append( FuncoesNFe400.getNFe( xmlRetEnvDown ) );
				
				String arquivoXmlNFe = "/Download-XML/" + txtChaveNFe.getVlrString() + "-nfe.xml";
				
				Funcoes.gravaArq( arquivoXmlNFe, xml.toString() );
								
				Funcoes.mensagemInforma( null, "Download realizado com sucesso!\nXml gravado em: " + arquivoXmlNFe );
				
			}
						
		} catch ( Exception e ) {
			
			// Any exception from any stage ends here with an error message that receives the
			// exception and the application connection; the stack trace is printed too.
			Funcoes.mensagemErro( null, "Erro - Processando o Download do xml da NFe!\n" + e.toString(), true, Aplicativo.con, e );
			
			e.printStackTrace();
			
		}
		
		return bRet;	
		
	}
	
	/**
	 * "1" opens the national portal page (www or hom host, chosen by AmbienteNFe as in download),
	 * and any other value opens the second site. The instruction message for that option is always
	 * shown before the browser opens.
	 */
	public void navegador( String sOpcao ) {
		try {
			String sMensagem = "";
			if ( sOpcao.equals( "1" ) ) {
				sMensagem = "Na janela a seguir, informe a chave da NFe e o código de verificação.\n" +
						"Assim que a nota for aberta, vá até o final da página, clique em\n" +
						"Download do Documento e insira a senha PIN do Certificado Digital.\n" +
						"OBS: o arquivo deve ser salvo na pasta C:/Download-XML.";
		    }
			else {
				sMensagem = "Na janela a seguir, informe a chave da NFe e o código de verificação.\n" +
						"Clique no botão CONSULTAR NOTA, após efetuar o carregamento, clique no botão DOWNLOAD XML SEM CERTIFICADO\n" +
						"ou DOWNLOAD XML COM CERTIFICADO, neste caso a senha PIN do Certificado Digital será solicitada.\n" +
					    "OBS: o arquivo deve ser salvo na pasta C:/Download-XML.";
		    }			
	 
			// This starting value is always replaced by one of the branches below.
			String sUrl = "http://www.nfe.fazenda.gov.br/portal/consulta.aspx?tipoConsulta=completa&tipoConteudo=XbSeqxE8pl8=";
			if ( sOpcao.equals( "1" ) ) {
				if ( Aplicativo.AmbienteNFe.equals( "1" ) ) {
					sUrl = "http://www.nfe.fazenda.gov.br/portal/consulta.aspx?tipoConsulta=completa&tipoConteudo=XbSeqxE8pl8=";
				}
				else {
					sUrl = "http://hom.nfe.fazenda.gov.br/portal/consulta.aspx?tipoConsulta=completa&tipoConteudo=XbSeqxE8pl8=";
				}
			}
			else {
				sUrl = "www.fsist.com.br";
			}
				
			Funcoes.mensagemInforma( this, sMensagem );
			
		    try {		        
		        // The Desktop API is tried first; when it is missing, only Windows is handled,
		        // through rundll32. Other systems get an error message instead of a browser.
		        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {		           			        	
		            Desktop.getDesktop().browse(new URI(sUrl));
		        } else {
		            // Se a API Desktop não for suportada, use o método antigo para Windows
		            String os = System.getProperty("os.name").toLowerCase();
		            if (os.contains("win")) {		               			
		                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + sUrl);
		            } else {
		                Funcoes.mensagemErro(this, "Abertura de navegador não suportada pelo Sistema Operacional.");
		            }
		        }
		    } catch (Exception e) {		        
		        // Errors from opening the browser are caught here, so the outer catch only sees
		        // failures from building the message and URL.
		        Funcoes.mensagemErro(this, "Erro ao tentar abrir o navegador padrão: " + e.getMessage());
		        e.printStackTrace();
		    }

		} catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro - iniciando navegador web!\n" + e.toString(), true, Aplicativo.con, e );
		    e.printStackTrace();
		}
	}
		
	/**
	 * Entry point after construction: the connection must be set before carregaDados so lcCompra
	 * can run its query.
	 */
	public void exec ( Connection con ) {
		
		setConexao( con );
		
		lcCompra.carregaDados();
		
	}
	

	
	/**
	 * The event source decides the action; the two browser buttons differ only in the option
	 * string passed to navegador.
	 */
	public void actionPerformed( ActionEvent evt ) {
		if( evt.getSource() == btSair ) {
			dispose();
		} 
		else if( evt.getSource() == btDownload ) {
			download();
		}
		else if( evt.getSource() == btNavSEFAZ ) {
			navegador("1");			
		}
		else if( evt.getSource() == btNavFsist ) {
			navegador("2");
		}
	}

	public void stateChanged( ChangeEvent cevt ) {}

	public void beforeCarrega( CarregaEvent cevt ) {}

	/**
	 * Runs after any load by lcCompra: it copies the loaded key into the field used by download()
	 * and clears txtSerie. Loads from other lists are ignored.
	 */
	public void afterCarrega( CarregaEvent cevt ) {

		if( cevt.getListaCampos() == lcCompra ) {
			txtSerie.setVlrString("");
			txtChaveNFe.setVlrString( txtChaveNFeCompra.getVlrString() );
		}

	}

	/**
	 * Passes the same connection on to lcCompra, which holds its own reference; super runs first
	 * so the form's own connection is set before the lookup's.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

		lcCompra.setConexao( cn );

	}
}
