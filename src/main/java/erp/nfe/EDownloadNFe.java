/*
 * Shows a form that loads one purchase or one sale carrying a 44-character NFe access key and
 * fetches that invoice's XML from the national web service, or opens a browser at a consultation
 * page so the user can fetch it by hand. Two read-only ListaCampos lookups, over COMPRA and VENDA,
 * fill the fields. afterCarrega empties the other side and copies the loaded key into the shared
 * txtChaveNFe, which is the only key download reads. exec must be called first: it wires the
 * connection into both lookups and loads purchase data. Button clicks reach download, navegador or
 * dispose through actionPerformed.
 */
package erp.nfe;

import erp.base.DLOrientacaoRejeicao;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.objetosV400.DownloadNFe;
import erp.nfe.utilV400.UrlWebServices;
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
 * Acts as its own listener for buttons and for lookup loads, so each handler tells its sources
 * apart by comparing references.
 */
public class EDownloadNFe extends EFilho implements ActionListener, ChangeListener, CarregaListener {

	
	private static final long serialVersionUID = 1L; 
	
	/**
	 * Main panel; its children are placed by absolute x, y, width and height through adic.
	 */
	private JPanelPad pinTela = new JPanelPad( 350, 100 );
	
	/**
	 * Footer strip that holds only the Sair button, on its east side.
	 */
	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	
	// Compras
	private JTextFieldPad txtCodCompra = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldPad txtCodTipoMovCompra = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodDocFiscCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtSerieCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	
	private JTextFieldPad txtDocCompra = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldPad txtDtEmitCompra = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDtEntCompra = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDec );

	private JTextFieldPad txtBloqCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	
	private JTextFieldPad txtStatusCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtStatusNFeCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	
	private JTextFieldPad txtChaveNFeCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 44, 0 );
	
	private JTextFieldPad txtReciboEnvNFeCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	
	private JTextFieldPad txtNProtNFeCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	
	// Vendas

	private JTextFieldPad txtCodVenda = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtTipoVenda = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	
	private JTextFieldPad txtCodTipoMovVenda = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDocVenda = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtSerie = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	
	private JTextFieldPad txtDtEmitVenda = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtVlrLiqVenda = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );

	private JTextFieldPad txtStatusVenda = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtStatusNFeVenda = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	
	private JTextFieldPad txtBloqVenda = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	
	/**
	 * Shared key field. Both lookups bind it to ChaveNFeCTe and afterCarrega overwrites it, so it
	 * holds the key of whichever record loaded last; download uses only this value.
	 */
	private JTextFieldPad txtChaveNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 44, 0 );

	private JTextFieldPad txtChaveNFeVenda = new JTextFieldPad( JTextFieldPad.TP_STRING, 44, 0 );
	
	private JTextFieldPad txtReciboEnvNFeVenda = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	
	private JTextFieldPad txtNProtNFeVenda = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );

	/**
	 * Sized in the constructor and compared in download, but bound to no lookup.
	 */
	private JTextFieldPad txtNProtNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	
	private JButton btNavSEFAZ = new JButton( "SEFAZ", Icone.novo("firefox.gif") );

	private JButton btNavFsist = new JButton( "fsist", Icone.novo("firefox.gif") );

	private JButton btDownload = new JButton( "Download", Icone.novo( "btOP.gif") );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif") );
	
	/**
	 * Lookup over COMPRA, keyed by CodCompra; configured in the constructor and made read-only
	 * there.
	 */
	private ListaCampos lcCompra = new ListaCampos( this );

	/**
	 * Lookup over VENDA, keyed by CodVenda; set up the same way as lcCompra, with an extra filter
	 * on the sale type.
	 */
	private ListaCampos lcVenda = new ListaCampos( this );

	public EDownloadNFe() {

		// Passes false to the EFilho constructor.
		super( false );
		
		setTitulo( "Download do xml da NFe" );
		
		setAtribos( 50, 50, 470, 500 );

		// Fields that only show lookup results are made non-editable; the codes and dates stay
		// editable.
		txtSerieCompra.setAtivo( false );
		txtDocCompra.setAtivo( false );
		txtVlrLiqCompra.setAtivo( false );
		txtBloqCompra.setAtivo( false );
		txtStatusCompra.setAtivo( false );
		
		txtDocVenda.setAtivo( false );
		txtSerie.setAtivo( false );
		txtVlrLiqVenda.setAtivo( false );
		txtBloqVenda.setAtivo( false );
		txtStatusVenda.setAtivo( false );
		
		// Compra
		
		lcCompra.add( new GuardaCampo( txtCodCompra, "CodCompra", "Cód.Compra", ListaCampos.DB_PK, null, false ) );
		// Each GuardaCampo maps a field to a column of the lookup's table; DB_PK marks the key the
		// user types, DB_SI a value shown after the load.
		lcCompra.add( new GuardaCampo( txtCodTipoMovCompra, "CodTipoMov", "Tp.Mov.", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtCodDocFiscCompra, "CodDocFisc", "Cód.Doc.fisc.", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtSerieCompra, "Serie", "Série", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtDocCompra, "DocCompra", "NºDocto", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtDtEmitCompra, "DtEmitCompra", "Dt.Emissão", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtDtEntCompra, "DtEntCompra", "Dt.Entrada", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtVlrLiqCompra, "VlrLiqCompra", "Vlr.Liquido", ListaCampos.DB_SI, null, false ) );
		lcCompra.add( new GuardaCampo( txtBloqCompra, "BloqCompra", "Bloq.", ListaCampos.DB_SI, false ) );
		lcCompra.add( new GuardaCampo( txtStatusCompra, "StatusCompra", "Status", ListaCampos.DB_SI, false ) );
		lcCompra.add( new GuardaCampo( txtStatusNFeCompra, "StatusNFe", "Sts NFe", ListaCampos.DB_SI, false ) );
		lcCompra.add( new GuardaCampo( txtChaveNFeCompra, "ChaveNFeCTe", "Chave de Acesso da NFe", ListaCampos.DB_SI, false ) );
		// The same ChaveNFeCTe column fills both the purchase's own key field and the shared key
		// field.
		lcCompra.add( new GuardaCampo( txtChaveNFe, "ChaveNFeCTe", "Chave de Acesso da NFe", ListaCampos.DB_SI, false ) );
		lcCompra.add( new GuardaCampo( txtReciboEnvNFeCompra, "ReciboEnvNFe", "Recibo Env.da NFe", ListaCampos.DB_SI, false ) );
		lcCompra.add( new GuardaCampo( txtNProtNFeCompra, "ChaveNFeCTe", "Nº Prot.da NFe", ListaCampos.DB_SI, false ) );

		// Only purchases with a stored access key can be found, so a code without a key loads
		// nothing and leaves the key field unchanged.
		lcCompra.setWhereAdic( "CHAVENFECTE IS NOT NULL " );
		// Builds the lookup query from the fields added above and the extra WHERE, so both must be
		// set before this call.
		lcCompra.montaSql( false, "COMPRA", "CP" );
		lcCompra.setReadOnly( true );
		// Links the code field to its lookup, so a code entered there loads that record and fires
		// afterCarrega.
		txtCodCompra.setTabelaExterna( lcCompra );
		txtCodCompra.setFK( true );
		txtCodCompra.setNomeCampo( "CodCompra" );
		
		// Explicit sizes for fields that are not placed on the panel through adic below.
		txtCodTipoMovCompra.setSize( 55, 20 );
		txtBloqCompra.setSize( 45, 20 );
		txtStatusNFeCompra.setSize( 60, 20 );
		txtChaveNFeCompra.setSize( 330, 20 );
		
		// Venda

		lcVenda.add( new GuardaCampo( txtCodVenda, "CodVenda", "Cód.Venda", ListaCampos.DB_PK, null, false ) );
		lcVenda.add( new GuardaCampo( txtCodTipoMovVenda, "CodTipoMov", "Tp.Mov.", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.fisc.", ListaCampos.DB_SI, null, false ) );
		lcVenda.add( new GuardaCampo( txtSerie, "Serie", "Série", ListaCampos.DB_SI, null, false ) );
		lcVenda.add( new GuardaCampo( txtDocVenda, "DocVenda", "NºDocto", ListaCampos.DB_SI, null, false ) );
		lcVenda.add( new GuardaCampo( txtDtEmitVenda, "DtEmitVenda", "Dt.Emissão", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "Vlr.Liquido", ListaCampos.DB_SI, null, false ) );
		lcVenda.add( new GuardaCampo( txtBloqVenda, "BloqVenda", "Bloq.", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtStatusVenda, "StatusVenda", "Status", ListaCampos.DB_SI, null, false ) );
		lcVenda.add( new GuardaCampo( txtStatusNFeVenda, "StatusNFe", "Sts NFe", ListaCampos.DB_SI, null, false ) );
		lcVenda.add( new GuardaCampo( txtChaveNFeVenda, "ChaveNFeCTe", "Chave de Acesso da NFe", ListaCampos.DB_SI, null, false ) );
		lcVenda.add( new GuardaCampo( txtChaveNFe, "ChaveNFeCTe", "Chave de Acesso da NFe", ListaCampos.DB_SI, null, false ) );
		lcVenda.add( new GuardaCampo( txtReciboEnvNFeVenda, "ReciboEnvNFe", "Recibo Env.da NFe", ListaCampos.DB_SI, false ) );
		lcVenda.add( new GuardaCampo( txtNProtNFeVenda, "NProtNFe", "NºProtocolo NFe", ListaCampos.DB_SI, null, false ) );

		// Limits the lookup to rows with TIPOVENDA 'V' that also have an access key.
		lcVenda.setWhereAdic( "TIPOVENDA='V' AND CHAVENFECTE IS NOT NULL " );
		lcVenda.montaSql( false, "VENDA", "VD" );
		lcVenda.setReadOnly( true );
		txtCodVenda.setTabelaExterna( lcVenda );
		txtCodVenda.setFK( true );
		txtCodVenda.setNomeCampo( "CodVenda" );
		
		txtCodTipoMovVenda.setSize( 55, 20 );
		txtBloqVenda.setSize( 45, 20 );
		txtStatusNFeVenda.setSize( 60, 20 );
		txtChaveNFeVenda.setSize( 330, 20 );
		txtNProtNFe.setSize( 130, 20 );

		// Footer goes SOUTH and the field panel fills CENTER of a BorderLayout.
		Container c = this.getContentPane();
		
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );

		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		
		pnRod.add( btSair, BorderLayout.EAST );
		
		c.add( pnRod, BorderLayout.SOUTH );

		c.add( pinTela, BorderLayout.CENTER );
		
		// Botões
		btDownload.setToolTipText("Download do xml da NFe");
		btNavSEFAZ.setToolTipText("Navegador web com página da SEFAZ");
		btNavFsist.setToolTipText("Navegador web com página do fsist");

		// The shared key sits on top, then the purchase block at y 40 to 160 and the sale block at
		// y 180 to 300, each in rows of label plus field 20 px apart.
		pinTela.adic(new JLabelPad("Chave de Acesso da NFe"), 7, 0, 300, 20 );
		pinTela.adic(txtChaveNFe, 7, 20, 363, 20 );
	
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
		
		// An empty label with an etched border, 2 px tall, draws the line between the purchase and
		// sale blocks.
		JLabelPad separacao0 = new JLabelPad();
		separacao0.setBorder( BorderFactory.createEtchedBorder() );
		pinTela.adic( separacao0, 5, 170, 480, 2 );

		pinTela.adic( new JLabelPad( "Nº Venda" ), 7, 180, 80, 20 );
		pinTela.adic( txtCodVenda, 7, 200, 80, 20 );

		pinTela.adic( new JLabelPad( "Cód.Doc.fisc." ), 90, 180, 73, 20 );
		pinTela.adic( txtCodDocFisc, 90, 200, 73, 20 );
		
		pinTela.adic( new JLabelPad( "Série" ), 166, 180, 57, 20 );
		pinTela.adic( txtSerie, 166, 200, 57, 20 );
		pinTela.adic( new JLabelPad( "Nº Docto" ), 226, 180, 67, 20 );
		pinTela.adic( txtDocVenda, 226, 200, 67, 20 );

		pinTela.adic( new JLabelPad( "Vlr.liq.Venda" ), 296, 180, 97, 20 );
		pinTela.adic( txtVlrLiqVenda, 296, 200, 97, 20 );
		pinTela.adic( new JLabelPad( "Status" ), 396, 180, 45, 20 );
		pinTela.adic( txtStatusVenda, 396, 200, 45, 20 );
		
		pinTela.adic( new JLabelPad( "Recibo Env.NFe" ), 7, 220, 145, 20 );
		pinTela.adic( txtReciboEnvNFeVenda, 7, 240, 145, 20 );
		pinTela.adic( new JLabelPad( "Nº Prot.NFe" ), 155, 220, 145, 20 );
		pinTela.adic( txtNProtNFeVenda, 155, 240, 145, 20 );
		
		pinTela.adic( new JLabelPad( "Chave NFe" ), 7, 260, 350, 20 );
		pinTela.adic( txtChaveNFeVenda, 7, 280, 399, 20 );
		
		// Action buttons sit below both blocks; all three and Sair share one ActionListener.
		pinTela.adic( btDownload, 7, 340, 120, 30 );
		pinTela.adic( btNavSEFAZ, 130, 340, 97, 30 );
		pinTela.adic( btNavFsist, 230, 340, 97, 30 );
		
		btSair.addActionListener( this );
		btDownload.addActionListener( this );
		btNavSEFAZ.addActionListener( this );
		btNavFsist.addActionListener( this );
	
		// Both lookups report to afterCarrega, which keeps only one record shown at a time.
		lcCompra.addCarregaListener( this );
		lcVenda.addCarregaListener( this );
	}	
	
	/**
	* Método que baixa o xml da NFe - Compras e Vendas.
	*/
	public boolean download() {

	    // Every return is false, either as a literal or through this flag, which is never set to
	    // true, so results reach the user only through dialogs. In order the method checks for a
	    // sale, validates the key, asks for confirmation, sends the manifestation event,
	    // downloads, then writes the NFe XML.
	    boolean bRet=false;
	    
	    // A loaded sale stops the process before any network call: the method shows a message,
	    // clears the sale fields and the shared key, moves focus to the purchase code and returns
	    // false.
	    if ( txtCodVenda.getVlrString().length() > 0 ) {
	   
	    	Funcoes.mensagemInforma( null,"Ainda não efetua download da NFe emissão própria!" );
	    	
	    	txtCodVenda.setVlrString( "" );
			txtDocVenda.setVlrString( "" );
			txtSerie.setVlrString("");
			txtVlrLiqVenda.setVlrString("");
			txtBloqVenda.setVlrString("");
			txtStatusVenda.setVlrString("");
			txtChaveNFe.setVlrString("");
			txtReciboEnvNFeVenda.setVlrString("");
			txtNProtNFeVenda.setVlrString("");
			txtChaveNFeVenda.setVlrString("");
			txtCodCompra.requestFocus();
			
			return false;
	    }

	    // Internos
		boolean bGerarXmlEnv = false;
		boolean bAssinarXmlEnv = false;
		boolean bEnviarXmlEnv = false;
		boolean bManifestada = false;
	
		// Download
	    boolean bDownloadNFe = false;
	    
		String arqEnvEvento = "";
		String arqEnvEventoAss = "";
		String arqRetEnvEventoAss = "";
		String arqRetDownload = "";
		String sWebService = "";
		
		// Retorno do Download
		String xmlRetEnvDown = "";
		
		try {
				
			// The key must be exactly 44 characters long, measured untrimmed. For example a
			// 43-character value goes to the else branch, which shows "inválida" and returns
			// false.
			if ( txtChaveNFe.getVlrString() != null && txtChaveNFe.getVlrString().length() == 44 ) {
				
			    // Declining the confirmation returns bRet, which is false.
			    if ( Funcoes.mensagemConfirma( null,"Deseja realmente fazer o download da NFe?" ) == JOptionPane.OK_OPTION ) {

			    	if ( txtCodVenda.getVlrString().equals( "" ) ) {
	
				    	/* Manifestando NFe emissão de terceiros */
						if ( txtCodDocFiscCompra.getVlrString().equals( "55" ) ) {
						    if ( Aplicativo.AmbienteNFe.equals( "1" ) ) {
						    	sWebService = "https://www.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";
						    } else {
						    	sWebService = "https://hom.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";
						    }
						} else {
						    sWebService = UrlWebServices.NFCeRecepcaoEvento().toString();
						}
						
						// The emitter uses the frame's connection, and its parameters are loaded
						// before the fiscal document code is set, ahead of generating the event
						// XML.
						EmissorNFeNFCe400 emissorNFe = new EmissorNFeNFCe400( con );
						emissorNFe.setParametrosAplic();
						emissorNFe.setCodDocFisc( txtCodDocFiscCompra.getVlrString() );
		
						// Returns the path of the generated event file, or null; the lot id is 0
						// and the event code is "210200".
						arqEnvEvento = emissorNFe.gerarXmlEnvEvento( 
								0, 									// IdLote
								"210200", 							// CodEvento
								"",									// DescEvento
								txtChaveNFe.getVlrString().trim(), 	// ChaveAcesso
								"",									// SiglaEvento
								txtCodDocFiscCompra.getVlrString(), 		// CodDocFisc
								false );							// Separar Arquivos
							
						// A null path skips signing and sending, so bManifestada stays false and
						// no download is tried.
						if ( arqEnvEvento == null ) {
							bGerarXmlEnv = false;
						} else {
							bGerarXmlEnv = true;
						}
						
						if ( bGerarXmlEnv ) {
							bAssinarXmlEnv = emissorNFe.assinarXMLEnvEvento( arqEnvEvento );
						}
						
						if ( bAssinarXmlEnv ) {
							arqEnvEventoAss = arqEnvEvento.replace( ".xml", "_Ass.xml" );
							arqRetEnvEventoAss = arqEnvEvento.replace( "/EnvEventoNFe", "/RetEnvEventoNFe" );
							
							FuncoesNFe400.limpaRejeicao();
							
							// Sends the signed file and writes the reply to the derived path; the
							// call passes event code "110111" and the endpoint chosen above.
							bEnviarXmlEnv = emissorNFe.enviarXMLEnvEvento( arqEnvEventoAss, 
																			arqRetEnvEventoAss,
																			"110111", 		// Código do Evento
																			sWebService );
							
						}
				
						/* Tratando o retorno da Manifestação */
						
						if ( bEnviarXmlEnv ) {	
							
							// Only an outer status of "128" with an inner status of "135"
							// (success) or "573" (already manifested) counts as manifested. Any
							// other inner code opens the rejection guidance dialog.
							if ( FuncoesNFe400.getcStat().equals( "128" ) ) {
								
								/* Manifestada com sucesso */ 
						        if ( FuncoesNFe400.getcStat2().equals( "135" ) ) {
						         			        	
						            Funcoes.mensagemTemp( "NF-e Manifestada com sucesso!!", "Emissor NFe", 4 );
						            
						            bManifestada = true;
	
						        }
						        
								/* Já manifestada anteriormente */ 
						        if ( FuncoesNFe400.getcStat2().equals( "573" ) ) {					         	
						        	
						        	Funcoes.mensagemTemp( "NF-e Já Manifestada anteriormente!!", "Emissor NFe", 4 );
						        	
						        	bManifestada = true;
						        	
						        }
						        
						        if ( ! bManifestada ) {
						        	
									// The dialog's boolean result is ignored here, unlike the else
									// branch below.
									DLOrientacaoRejeicao.mostra( this, con, "a manifestação" );		
	
						        }
						        
							} else {
								
								// Rejeição: NF-e não manifestada
								if ( ! DLOrientacaoRejeicao.mostra( this, con, "a manifestação" ) ) {
									
									// Shown only when the guidance dialog returns false, and
									// points the user to the saved reply file.
									Funcoes.mensagemErro(null, "NFe não Manifestada!\nArquivo de retorno gravado em:\n"+ arqRetEnvEventoAss);
									
								}
								
								bManifestada = false;
							}
				
						}
						
			    	} else {
				    	bManifestada = true;
			    	}
	
			    	/* ** Fazendo o download do xml ** */
			    	
				    if ( bManifestada ) {
		  
						// Faz o download da NFe disponibilizada
						
						// Obtendo diretório para gravar o arquivo de retorno do Download da NF-e			
						
						arqRetDownload = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, (String) null, "RetDownloadNFe"+txtChaveNFe.getVlrString().trim()+ ".xml");
						
						DownloadNFe downloadNFe = new DownloadNFe();
						
						// Passes the branch CNPJ without formatting, the key as typed and
						// untrimmed, and the purchase's fiscal document code; the result is the
						// raw reply XML.
						xmlRetEnvDown = downloadNFe.download(Funcoes.getCNPJFilialSemForm( con ), txtChaveNFe.getVlrString(), txtCodDocFiscCompra.getVlrString() );
						
						// A null or empty reply returns false before anything is written to disk.
						if ( xmlRetEnvDown == null || xmlRetEnvDown.equals( "" ) ) {	            
	                        Funcoes.mensagemErro( this, "Não obteve retorno para o envio do Evento da NF-e!" );	                     
	    				    return false;
				        }
						
						// The raw reply is saved before it is parsed, so the file exists even when
						// the download is rejected; the message at 486 points to it.
						Funcoes.gravaArq(arqRetDownload, xmlRetEnvDown);
						
						// Parsing fills the values read back by getcStat, getcStat2, getMotivo2,
						// getchNFe and getnProt. Parse, reset and register run in that order so
						// the guidance dialog sees this reply.
						FuncoesNFe400.obtemRetDownload( xmlRetEnvDown );
						
						FuncoesNFe400.limpaRejeicao();
			
						FuncoesNFe400.registraRejeicaoDoRetornoAtual( "2" );
				            
						// Download da NF-e disponibilizado com sucesso
						if ( FuncoesNFe400.getcStat().equals( "139" ) ) {
			                
			                if ( FuncoesNFe400.getcStat2().equals( "140" ) ) {
			                    
			                	Funcoes.mensagemTemp( "Download da NF-e disponibilizado com sucesso!!", "Emissor NFe", 3 );
			                   	
			                    bDownloadNFe = true;
			                    
			                }
			                
			                if ( ! bDownloadNFe ) {
			                	
			    				DLOrientacaoRejeicao.mostra( this, con, "o download da nota" );
			                	
			                }
			            
			            } else {
			            
			            	// Rejeição: Download da NF-e não processado
							if ( ! DLOrientacaoRejeicao.mostra( this, con, "o download da nota" ) ) {
							
								// Inner code and reason are shown only when the guidance dialog
								// returns false, followed by the path of the saved reply.
								Funcoes.mensagemInforma( null,"Retorno SEFAZ:\nCódigo: "+ FuncoesNFe400.getcStat2() +
										"\nMotivo: "+ FuncoesNFe400.getMotivo2() ); 
								
								Funcoes.mensagemErro(null, "Download da NF-e não processado!\nArquivo de retorno gravado em:\n"+ arqRetDownload);
							
							}
							
							bDownloadNFe = false;
							
			            }
								
				    }
				    
	              	/* ** Após Manifestação e Download ** */
	                
	              	if ( bDownloadNFe ) {	            			

	              		// The output file is a UTF-8 XML declaration followed by the NFe element
	              		// that getNFe pulls from the download reply.
	              		StringBuilder xml = new StringBuilder();
	              		xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
	              		xml.append( FuncoesNFe400.getNFe( xmlRetEnvDown ) );
	              		
	          			// Fixed path, separate from pastaXmlCons and built from the untrimmed key;
	          			// the navegador instructions name the same Download-XML folder.
	          			String arquivoXmlNFe = "/Download-XML/"+ txtChaveNFe.getVlrString() +"-nfe.xml";
	          			
	          			Funcoes.gravaArq( arquivoXmlNFe, xml.toString() );
	          			
	          			Funcoes.mensagemInforma( null,"Download realizado com sucesso!\nXml gravado em: "+ arquivoXmlNFe );

	          			if ( txtCodVenda.getVlrString().length() > 0 ) {
		                   	if ( txtChaveNFeVenda.getVlrString() != FuncoesNFe400.getchNFe() ) {
		                   		if ( Funcoes.mensagemConfirma( this,"Chave de Acesso divergente, deseja corrigir com a chave da NFe baixada?", "N" ) == JOptionPane.OK_OPTION ) {
		                   			FuncoesVendas.setChaveNFe( con, txtCodVenda.getVlrInteger(), FuncoesNFe400.getchNFe() );
		                   		}
		                   	}
		                   	if ( txtNProtNFe.getVlrString() != FuncoesNFe400.getnProt() ) {
		                   		if ( Funcoes.mensagemConfirma( this,"Nº do Protocolo divergente, deseja corrigir com o Nº do Protocolo da NFe baixada?", "N" ) == JOptionPane.OK_OPTION ) {
				    					FuncoesVendas.setNumProtNFe( con, txtCodVenda.getVlrInteger(), FuncoesNFe400.getnProt() );	    					
		    						}
		                   	}
		                }
	
	              	}     		
	                		
			    	
				} else {
					return bRet;
				}
				
		    } else {
		    	
		    	// Chave de acesso da NFe com tamanho inválido!
		    	Funcoes.mensagemInforma( null,"Chave de Acesso da NFe inválida!" );
		    	txtCodVenda.requestFocus();
		    	
		    	return false;
		    }
			
		} catch ( Exception e ) {

			// Any exception from generating, signing, sending, downloading or writing is reported
			// with Aplicativo.con and its stack trace is printed; control then falls through to
			// return false.
			Funcoes.mensagemErro( null, "Erro - Processando o Download do xml da NFe!\n" + e.toString(), true, Aplicativo.con, e );

			e.printStackTrace();

		}
		
		return bRet;

	}
	
	/**
	 * Método que inicia navegadores web com paginas do fsist e do SEFAZ.
	 */
	public void navegador( String sOpcao ) {
		
		// The outer try reports failures from the steps before the browser launch; the inner try
		// reports launch errors with their own message.
		try {
			
			String sMensagem = "";
			
			// Option "1" gives the SEFAZ instructions; any other value, including "2", gives the
			// fsist instructions.
			if ( sOpcao.equals( "1" ) ) {
				sMensagem = "Na janela a seguir, informe a chave da NFe e o código de verificação.\nAssim que a nota for aberta, vá até o final da página, clique em"+
				"\nDownload do Documento e insira a senha PIN do Certificado Digital.\nOBS: o arquivo deve ser salvo na pasta C:/Download-XML.";
			} else {
				sMensagem = "Na janela a seguir, informe a chave da NFe e o código de verificação.\nClique no botão CONSULTAR NOTA, após efetuar o carregamento, clique no botão DOWNLOAD XML SEM CERTIFICADO"+
				"\nou DOWNLOAD XML COM CERTIFICADO, neste caso a senha PIN do Certificado Digital será solicitada.\nOBS: o arquivo deve ser salvo na pasta C:/Download-XML.";
			}
			
			// Initial value; both branches below replace it.
			String sUrl = "http://www.nfe.fazenda.gov.br/portal/consulta.aspx?tipoConsulta=completa&tipoConteudo=XbSeqxE8pl8=";
			
			// Option "1" picks the production or homologation consultation page from AmbienteNFe,
			// the same test used for the event endpoint; any other option opens fsist.
			if( sOpcao.equals( "1" ) ) {
				if ( Aplicativo.AmbienteNFe.equals( "1" ) ) {
					sUrl = "http://www.nfe.fazenda.gov.br/portal/consulta.aspx?tipoConsulta=completa&tipoConteudo=XbSeqxE8pl8=";
				} else {
					sUrl = "http://hom.nfe.fazenda.gov.br/portal/consulta.aspx?tipoConsulta=completa&tipoConteudo=XbSeqxE8pl8=";
				}
			} else {
				sUrl = "https://www.fsist.com.br";
			}
			
			// Instructions are shown before the browser opens.
			Funcoes.mensagemInforma( this,sMensagem );
			
			try {
			    // Verifica primeiro se a plataforma suporta abertura de navegador
			    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			        Desktop.getDesktop().browse(new URI(sUrl));
			    } else {
			        // Em distribuições Linux ou SOs que não têm 
			        // a classe Desktop utilizada acima.
			        String os = System.getProperty("os.name").toLowerCase();
			        if (os.contains("win")) {
			        	// Windows
			            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler "+ sUrl);
			        } else {
			        	// Distribuições Linux, MacOS, etc.
			            Funcoes.mensagemErro( this,"Abertura de navegador não suportada pelo Sistema Operacional." );
			        }
			    }
			} catch (Exception e) {
				// Catches URI syntax and I/O errors from launching and shows their message.
				Funcoes.mensagemErro( this,"Erro ao tentar abrir o navegador padrão: "+ e.getMessage() );
				e.printStackTrace();
			}
			
		} catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro - iniciando navegador web!\n" + e.toString(), true, Aplicativo.con, e );
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Entry point. setConexao, overridden below, must run first so both lookups have the
	 * connection; then purchase data is loaded.
	 */
	public void exec(Connection con) { 
		setConexao(con); 
		lcCompra.carregaDados();		
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {
		
		// Dispatch by source: Sair closes the frame, Download runs download, and the two browser
		// buttons pass "1" for SEFAZ and "2" for fsist.
		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btDownload ) {
			download();
		}
		else if ( evt.getSource() == btNavSEFAZ ) {
			navegador("1");
		}
		else if ( evt.getSource() == btNavFsist ) {
			navegador("2");
		}		
	}
	/**
	 * Required by ChangeListener and left empty.
	 */
	@Override
	public void stateChanged( ChangeEvent cevt ) {
		
	}	

	/**
	 * Required by CarregaListener and left empty.
	 */
	@Override
	public void beforeCarrega( CarregaEvent cevt ) {
		
	}

	@Override
	public void afterCarrega( CarregaEvent cevt ) {

		// Loading a purchase clears the sale code and its display fields and copies the purchase
		// key into the shared field. download relies on this, since an empty txtCodVenda is what
		// lets it take the purchase path.
		if ( cevt.getListaCampos() == lcCompra ) {
		
			txtCodVenda.setVlrString("");
			txtDocVenda.setVlrString("");
			txtSerie.setVlrString("");
			txtVlrLiqVenda.setVlrString("");
			txtBloqVenda.setVlrString("");
			txtStatusVenda.setVlrString("");
			txtChaveNFe.setVlrString( txtChaveNFeCompra.getVlrString() );
			
		}
		
		// The mirror case for a loaded sale: purchase fields are cleared and the sale's key goes
		// to the shared field.
		if ( cevt.getListaCampos() == lcVenda ) {
			
			txtCodCompra.setVlrString("");
			txtSerieCompra.setVlrString("");
			txtDocCompra.setVlrString("");
			txtVlrLiqCompra.setVlrString("");
			txtBloqCompra.setVlrString("");
			txtStatusCompra.setVlrString("");
			txtChaveNFe.setVlrString( txtChaveNFeVenda.getVlrString() );
			
		}
	}
	
	/**
	 * Passes the connection to the superclass and to both lookups, which need it before
	 * carregaDados or any code lookup can run.
	 */
	@Override 
	public void setConexao(Connection cn) {         
		super.setConexao(cn); 
		lcCompra.setConexao(cn);
		lcVenda.setConexao(cn);
	}  
}
