/*
 * Rebuilds missing distribution XML files for incoming purchase invoices. imprimir selects the
 * current company and branch's purchases in a date range, with STATUSNFE='N' and
 * INDEMITCOMPRA='0', optionally narrowed by movement type, supplier and payment plan. For each
 * purchase it either finds the file in the monthly processed folder, optionally copying it to an
 * alternative folder, or rebuilds it. Rebuilding runs geraNomesArquivos, creates the signed send
 * XML with EmissorNFeNFCe400 if it is absent, writes a return XML from the stored receipt and
 * protocol, and calls gerarNFeProc to merge them. The file names and flags live in static fields,
 * so geraNomesArquivos must run before gerarNFeProc reads them, and every outcome is appended to a
 * text report that Escreve saves and shows.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.FuncoesNFe400;
import erp.nfe.objetosV400.GerarNFeProc;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Reemissao de XMLs de Entradas
 */

public class EReemissaoXMLsEnt extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Period bounds; the constructor fills them with the previous calendar month, and focusLost
	 * moves the end date to the end of the start date's month.
	 */
	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtCodFor = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );
	private JTextFieldFK txtRazFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );
	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	/**
	 * These four fields are never placed on the form; imprimir uses them to hold one row's
	 * emission date, time, receipt and protocol and to hand them on in the types the NFe helpers
	 * take.
	 */
	private JTextFieldPad txtDtEmitCompra = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtHrEmitCompra = new JTextFieldPad( JTextFieldPad.TP_TIME, 8, 0 );
	private JTextFieldPad txtReciboEnvNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	private JTextFieldPad txtNProtNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );


	/**
	 * Labels and values pair by index: "Emissão"→E, "Entrada"→R and "Digitação"→D select the date
	 * column that imprimir filters on.
	 */
	private Vector<String> vLabsFiltro = new Vector<String>();
	private Vector<String> vValsFiltro = new Vector<String>();
	private JRadioGroup<String, String> rgFiltro = null;

	private ListaCampos lcFor = new ListaCampos( this );
	private ListaCampos lcPlanoPag = new ListaCampos( this );
	private ListaCampos lcMov = new ListaCampos( this, "TM" );//FK Movimentos/Entrada
	
	private JTextFieldPad txtPastaAlt = new JTextFieldPad( JTextFieldPad.TP_STRING, 200, 0 );
	private JButton btEscolherPasta = new JButton( Icone.novo( "btAbrir.gif" ) );
	private JButton btLimparPasta = new JButton( Icone.novo( "btExcluir.gif" ) );

	//Gerar e Enviar NF-e
	private EmissorNFeNFCe400 emissorNFe400 = null;
	/**
	 * These are static, so every instance of this screen shares them. geraNomesArquivos sets the
	 * paths for the current document, imprimir sets arquivoXmlNFeProc and the flags, and
	 * gerarNFeProc reads the paths.
	 */
	private static String arquivoXmlEnvNFe = "";//Nome canonico gerado 'xml_EnvNFe<ID>.xml'
	private static String arquivoXmlEnvNFeAssin = "";//XML de envio assinado 'xml_EnvNFe<ID>_Ass.xml'.
	private static String arquivoXmlRetEnvNFe = "";
	private static String arquivoXmlConsResEnvNFe = "";
	private static String arquivoXmlConsNFe = "";
	private static String arquivoXmlNFeProc = "";
	private static String arquivoXmlNFeRepos = "";//Repositorio - NFeProc gerada.
	private static String arquivoErrosValid = ""; //Arquivo de erros de validacao do XML
	private static String nomeArqXmlNFeProc = "";
	private static String nomeArqDANFe = "";
	private static String EspNF = ""; //Guarda NFe ou NFCe para mostrar os alertas e mensagens. Preenchido em imprimir e geraNomesArquivos
	private static String tpNF = ""; //Tipo de operacao da NFe: 0-Entrada / 1-Saida
	private static boolean bConsultaCad = false;
	private static boolean bGerada = false;
	private static boolean bAssinada = false;
	private static boolean bValidada = false;
	private static boolean bAutorizada = false;
	private static boolean bAutPrim = false;
	private static boolean bNaoAutorizada = false;
	private static boolean bEmProcessamento = false;
	private static boolean bCadastrada = false;
	private static boolean bDANFEEmit = false;
	private static boolean bEnviada = false;
	private static boolean bProcessada = false;
	private static boolean bGeradaNFeProc = false;
	private static boolean bEmailEnviado = false;

	private String CR = "\r\n";
	/**
	 * Report buffer that imprimir appends to for each purchase. imprimir never resets it, so a
	 * second run on the same instance adds its lines after the first run's.
	 */
	private String sObsImp = "Relatorio de Inconsistencias"+CR;

	public EReemissaoXMLsEnt() {

		setTitulo( "Reemissão de XMLs de Entradas" );
		setAtribos( 50, 50, 380, 350 );

		lcMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Céd.Tp.mov.", ListaCampos.DB_PK, false ) );
		lcMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );
		// The three lookups are read-only. Each fills its description field from the code typed
		// into the FK field, and imprimir reads only the code values.
		lcMov.montaSql( false, "TIPOMOV", "EQ" );
		lcMov.setQueryCommit( false );
		lcMov.setReadOnly( true );

		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setTabelaExterna( lcMov );

		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Céd.Fornecedor", ListaCampos.DB_PK, false ) );
		lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão Social do Fornecedor", ListaCampos.DB_SI, false ) );
		txtCodFor.setTabelaExterna( lcFor );
		txtCodFor.setNomeCampo( "CODFOR" );
		txtCodFor.setFK( true );
		lcFor.setReadOnly( true );
		lcFor.montaSql( false, "FORNECED", "CP" );

		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Céd.Pl.pag.", ListaCampos.DB_PK, false ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", ListaCampos.DB_SI, false ) );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );
		txtCodPlanoPag.setFK( true );
		lcPlanoPag.setReadOnly( true );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );

		vLabsFiltro.addElement( "Emissão" );
		vLabsFiltro.addElement( "Entrada" );
		vLabsFiltro.addElement( "Digitação" );
		
		vValsFiltro.addElement( "E" );
		vValsFiltro.addElement( "R" );
		vValsFiltro.addElement( "D" );
		
		rgFiltro = new JRadioGroup<String, String>( 1, 3, vLabsFiltro, vValsFiltro );
		// Defaults the filter to R, so the entry date (DTENTCOMPRA) is used unless the user picks
		// another option.
		rgFiltro.setVlrString( "R" );
		 
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		JLabelPad lbPeriodo = new JLabelPad( "Período:", 0 );
		lbPeriodo.setOpaque( true );

		adic( rgFiltro, 5, 4, 330, 30, "Filtrar por: " );
		adic( lbPeriodo, 7, 30, 80, 20 );
		adic( lbLinha, 5, 40, 330, 40 );
		adic( new JLabelPad( "De:" ), 10, 50, 30, 20 );
		adic( txtDataini, 40, 50, 97, 20 );
		adic( new JLabelPad( "Até:" ), 152, 50, 37, 20 );
		adic( txtDatafim, 190, 50, 100, 20 );
		adic( new JLabelPad( "Céd.Tp.mov." ), 7, 80, 80, 20 );
		adic( txtCodTipoMov, 7, 100, 80, 20 );
		adic( new JLabelPad( "Descrição do Tipo de movimento" ), 90, 80, 215, 20 );
		adic( txtDescTipoMov, 90, 100, 245, 20 );
		adic( new JLabelPad( "Céd.Fornec." ), 7, 120, 80, 20 );
		adic( txtCodFor, 7, 140, 80, 20 );
		adic( new JLabelPad( "Razão Social do Fornecedor" ), 90, 120, 200, 20 );
		adic( txtRazFor, 90, 140, 245, 20 );
		adic( new JLabelPad( "Céd.Pl.pag." ), 7, 160, 80, 20 );
		adic( txtCodPlanoPag, 7, 180, 80, 20 );
		adic( new JLabelPad( "Descrição do Plano de pagamento" ), 90, 160, 200, 20 );
		adic( txtDescPlanoPag, 90, 180, 245, 20 );

		adic( new JLabelPad( "Pasta alternativa (opcional -- em branco usa a pasta padrão):" ), 7, 210, 340, 20 );
		// The alternative folder is filled in by the chooser button and emptied by the clear
		// button. An empty value means the standard folders are used.
		txtPastaAlt.setAtivo( false );
		adic( txtPastaAlt, 7, 230, 260, 20 );
		adic( btEscolherPasta, 270, 230, 30, 30 );
		adic( btLimparPasta, 303, 230, 30, 30 );
		btEscolherPasta.setToolTipText( "Escolher pasta alternativa" );
		btLimparPasta.setToolTipText( "Limpar pasta alternativa (volta a usar a pasta padrão)" );
		btEscolherPasta.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				JFileChooser fc = new JFileChooser();
				// Only directories can be picked, and the chooser opens in the system folder. The
				// chosen path replaces the field's value only when the dialog is approved.
				fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
				fc.setCurrentDirectory( new File( Aplicativo.pastaSistema ) );
				if ( fc.showOpenDialog( EReemissaoXMLsEnt.this ) == JFileChooser.APPROVE_OPTION ) {
					txtPastaAlt.setVlrString( fc.getSelectedFile().getPath() );
				}
			}
		} );
		btLimparPasta.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt ) {
				txtPastaAlt.setVlrString( "" );
			}
		} );

		// Default period is the whole previous month. For example, on 15 March both calendars step
		// back to February, the start is set to day 1 and the end to February's last day (28 or
		// 29).
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		cDataIni.add( GregorianCalendar.MONTH, -1 );
		cDataIni.set( GregorianCalendar.DAY_OF_MONTH, cDataFim.getActualMinimum( GregorianCalendar.DAY_OF_MONTH ) );
		cDataFim.add( GregorianCalendar.MONTH, -1 );
		cDataFim.set( GregorianCalendar.DAY_OF_MONTH, cDataFim.getActualMaximum( GregorianCalendar.DAY_OF_MONTH ) );

		txtDataini.setVlrDate( cDataIni.getTime() );
		txtDatafim.setVlrDate( cDataFim.getTime() );

		// Only the start date is watched; see focusLost.
		txtDataini.addFocusListener( this );

	}
	/**
	 * Runs the whole recovery when the report action fires; bVisualizar is not read. A start date
	 * equal to the end date is accepted, and only an end date before the start date stops the run
	 * here.
	 */
	public void imprimir( boolean bVisualizar ) {
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
			return;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sSQL = new StringBuilder();
		StringBuilder sWhere = new StringBuilder();
		// IBGE numeric code of the branch's state, turned into a string and later passed to
		// GerarXmlRetorno.
		String codigoDoEstado = "" + Funcoes.getCodUFIBGE( Funcoes.getUFFilial( Aplicativo.con ) );

		String sPastaAlt = txtPastaAlt.getVlrString().trim();
		// A blank or all-space folder counts as no alternative folder. When one is given, mkdirs
		// creates the whole chain up front so later copies and writes have a target.
		boolean bTemPastaAlt = !sPastaAlt.isEmpty();
		if ( bTemPastaAlt ) {
			new File( sPastaAlt ).mkdirs();
		}

		int iparam = 1;
		try {
			//Montando filtra tipo de movimento
			if ( txtCodTipoMov.getVlrInteger() > 0 ) {
				sWhere.append( " AND C.CODTIPOMOV=" + txtCodTipoMov.getVlrInteger() );
			}
			//Montando filtra fornecedor
			if ( txtCodFor.getVlrInteger() > 0 ) {
				sWhere.append( " AND C.CODFOR = " + txtCodFor.getVlrInteger() );
			}
			//Montando filtro plano de pagamento
			if ( txtCodPlanoPag.getVlrInteger() > 0 ) {
				sWhere.append( " AND C.CODPLANOPAG = " + txtCodPlanoPag.getVlrInteger() );
			}

			sSQL.append( "SELECT C.CODCOMPRA, C.CODTIPOMOV, C.SERIE, C.CODDOCFISC, C.DOCCOMPRA, C.CHAVENFECTE, " );
			sSQL.append( "C.DTEMITCOMPRA, C.HREMITCOMPRA, C.RECIBOENVNFE, C.NPROTNFE " );
			sSQL.append( "FROM CPCOMPRA C " );
			
			sSQL.append( "INNER JOIN CPFORNECED F ON (F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR) "  );
			sSQL.append( "INNER JOIN FNPLANOPAG PG ON (PG.CODEMP=C.CODEMPPG AND PG.CODFILIAL=C.CODFILIALPG AND PG.CODPLANOPAG=C.CODPLANOPAG) " );	
			sSQL.append( "INNER JOIN EQTIPOMOV TM ON (TM.CODTIPOMOV=C.CODTIPOMOV AND TM.CODFILIAL=C.CODFILIALTM AND TM.CODEMP=C.CODEMPTM) " );	

			// Parameter order is fixed: 1 is CODEMP, 2 is CODFILIAL, and 3 and 4 are the period
			// bounds. Any date column chosen below must keep its two placeholders in that
			// position.
			sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? " );
			
			if ( rgFiltro.getVlrString().equals( "E" ) ) {
				sSQL.append( "AND C.DTEMITCOMPRA BETWEEN ? AND ? " );
			}
			else if ( rgFiltro.getVlrString().equals( "R" ) ) {
				sSQL.append( "AND C.DTENTCOMPRA BETWEEN ? AND ? " );
			}
			else if ( rgFiltro.getVlrString().equals( "D" ) ) {
				sSQL.append( "AND C.DTINS BETWEEN ? AND ? " );
			}

			sSQL.append( "AND C.STATUSNFE='N' " );
			sSQL.append( "AND C.INDEMITCOMPRA='0' " );
			sSQL.append( sWhere );
			sSQL.append( " ORDER BY C.CODCOMPRA " );

			// Read-only, scroll-insensitive cursor; each row is read once, in ascending CODCOMPRA
			// order.
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, ListaCampos.getMasterFilial( "CPCOMPRA" ) );

			ps.setDate( iparam++, Funcoes.strDateToSqlDate( txtDataini.getVlrString() ) );
			ps.setDate( iparam++, Funcoes.strDateToSqlDate( txtDatafim.getVlrString() ) );
			
			rs = ps.executeQuery();
			while ( rs.next() ) {
				int iCodCompra = rs.getInt( "CODCOMPRA" );
				String sCodDocFisc = rs.getString( "CODDOCFISC" );

				// The key for the monthly path comes from FuncoesCompras.getChaveCompra and the
				// month from the emission date. Document code 55 selects the NFe processed folder
				// with a -nfe.xml suffix, and 65 selects the NFCe folder with -nfce.xml.
				String chaveNFe = FuncoesCompras.getChaveCompra( con, iCodCompra );
				String sMesAno = Funcoes.dataMMAAAA( rs.getDate( "DTEMITCOMPRA" ) );
				if ( sCodDocFisc.equals( "55" ) ) {
					EspNF = "NFe";
					arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
				}
				else if ( sCodDocFisc.equals( "65" ) ) {
					EspNF = "NFCe";
					arquivoXmlNFeProc = Aplicativo.pastaXmlProcNFCe + "/" + sMesAno + "/" + chaveNFe + "-nfce.xml";
				}
				// The standard monthly path is kept here because geraNomesArquivos overwrites
				// arquivoXmlNFeProc a few lines below.
				String sArquivoPadrao = arquivoXmlNFeProc;
				// 1) O xml ja existe na pasta padrao?
				File fArq1 = new File( sArquivoPadrao );
				// An existing file is only logged, and copied when an alternative folder is set,
				// before continue skips any rebuild. REPLACE_EXISTING overwrites an earlier copy,
				// and a copy failure is logged without stopping the loop.
				if ( fArq1.exists() ) {
					sObsImp+="xml da Compra "+iCodCompra+" já existe: "+sArquivoPadrao+CR;
					if ( bTemPastaAlt ) {// copia pra pasta alternativa
						String sDestinoCopia = sPastaAlt + "/" + fArq1.getName();
						try {
							Files.copy( Paths.get( sArquivoPadrao ), Paths.get( sDestinoCopia ), StandardCopyOption.REPLACE_EXISTING );
							sObsImp+="  copiado para: "+sDestinoCopia+CR;
						} catch ( Exception erroCopia ) {
							sObsImp+="  ERRO ao copiar para "+sDestinoCopia+": "+erroCopia.getMessage()+CR;
						}
					}
					continue;
				}
				// Reconstruir o XMl a partir da consulta.
				Aplicativo.IDarqXml = "E"+Funcoes.strZero( Aplicativo.iCodEmp + "", 3 )+"F"+Funcoes.strZero( Aplicativo.iCodFilial + "", 3 ) + "S"+Funcoes.strZero( rs.getString( "SERIE" ), 3 ) + "D"+Funcoes.strZero( rs.getString( "DOCCOMPRA" ), 9 );
				// Names are built from the CHAVENFECTE column, whereas the monthly path above used
				// the key from getChaveCompra. geraNomesArquivos also recomputes
				// Aplicativo.IDarqXml.
				geraNomesArquivos( rs.getString( "SERIE" ), rs.getString( "CODDOCFISC" ), rs.getString( "DOCCOMPRA" ), rs.getString( "CHAVENFECTE" ) );
				// O destino primario do XML reconstruido e a pasta alternativa, se informada.
				// Must come after geraNomesArquivos, which resets arquivoXmlNFeProc to the processed
				// folder without the month. gerarNFeProc still writes the repository copy either way.
				arquivoXmlNFeProc = bTemPastaAlt ? sPastaAlt + "/" + nomeArqXmlNFeProc : sArquivoPadrao;
				// 2) gera o XML de Envio e assina a nota!
				File fArq0 = new File( arquivoXmlEnvNFeAssin );
				// An existing signed send XML is reused as is. Otherwise the emitter is set up as
				// an entry (tpNF "0") for a purchase ("C"), without updating dates, without DANFE
				// and with messages silenced, and then writes the signed file.
				if ( fArq0.exists() ) {
					sObsImp+="xml de envio da Compra "+iCodCompra+" já existe: "+arquivoXmlEnvNFeAssin+CR;
				}
				else {
					emissorNFe400 = null;
					emissorNFe400 = new EmissorNFeNFCe400( this, rs.getString( "CODDOCFISC" ), "C", rs.getString( "CODTIPOMOV" ) );
					emissorNFe400.setCon( con );
					emissorNFe400.setTpNF( "0" );
					emissorNFe400.setAtualizaDatas( false );
					emissorNFe400.setParametrosAplic();

					// These calls run in this sequence: the purchase is loaded first, then the
					// parameters are built from the file ID, and only then is gerarXMLEnvNFe
					// called.
					emissorNFe400.setRsdaCompra( rs.getInt( "CODCOMPRA" ) );
					emissorNFe400.montaParamNFe( Aplicativo.IDarqXml, rs.getInt( "CODCOMPRA" ) );
					emissorNFe400.setEmitirDANFe( false );
					emissorNFe400.setNivelMensagens( 0 );
					emissorNFe400.gerarXMLEnvNFe();
				}
				emissorNFe400 = null;
				nomeArqXmlNFeProc = FuncoesCompras.getChaveCompra( con, rs.getInt( "CODCOMPRA" ) ) + "-nfe.xml";
				tpNF = "0"; //Tipo de operacao da NFe: 0-Entrada / 1-Saida
				txtDtEmitCompra.setVlrDate( rs.getDate( "DTEMITCOMPRA" ) );
				txtHrEmitCompra.setVlrTime( rs.getTime( "HREMITCOMPRA" ) );
				txtReciboEnvNFe.setVlrString( rs.getString( "RECIBOENVNFE" ) );
				txtNProtNFe.setVlrString( rs.getString( "NPROTNFE" ) );

				String xmlNFe = "";
				try {
					// Reads the signed send XML, expected at arquivoXmlEnvNFeAssin from the step
					// above. If it is missing, the catch below reports the error for this purchase
					// only.
					xmlNFe = FuncoesNFe400.arqXmlToString( arquivoXmlEnvNFeAssin );
					
					FuncoesNFe400.obtemDadosNFe( xmlNFe );

					FuncoesNFe400.getchNFe();// Pega a chave de acesso.

					// Rebuilds the authorization return from stored data: the receipt, the state
					// code, the emission date and time as the receive date, the protocol, the key
					// and the digest taken from the signed XML. It is written to
					// arquivoXmlConsResEnvNFe, which gerarNFeProc then reads.
					String dataReceb = FuncoesNFe400.formatarDataNFe310( txtDtEmitCompra.getVlrDate(), txtHrEmitCompra.getVlrString() );// Data de recebimento
					String digestValue = FuncoesNFe400.getDigestValue( xmlNFe );
					String xml = FuncoesNFe400.GerarXmlRetorno( txtReciboEnvNFe.getVlrString(), codigoDoEstado, dataReceb, txtNProtNFe.getVlrString(), rs.getString( "CHAVENFECTE" ), digestValue );
					Funcoes.gravaArq( arquivoXmlConsResEnvNFe, xml );
					// These flags are set before gerarNFeProc runs, which reads bAutPrim.
					bAutorizada = true;
					bAutPrim = true;
					// On failure the purchase is logged and the loop moves on, so the success line
					// is written only when the merge worked.
					if ( !gerarNFeProc( iCodCompra, rs.getString( "CODDOCFISC" ) ) ) {
						sObsImp+="ERRO ao reconstruir xml da Compra "+iCodCompra+": "+arquivoXmlNFeProc+CR;
						continue;
					}
					sObsImp+="xml da Compra "+iCodCompra+" reconstruido: "+arquivoXmlNFeProc+CR;

				}
				catch ( Exception erro ) {
					// Errors in one purchase show a dialog and the loop continues with the next
					// row.
					Funcoes.mensagemErro( this, "Erro gerando XML!\n" + erro.getMessage(), true, con, erro );
					erro.printStackTrace();
				}

			}
			// Runs after the last row. The report always holds at least its header line, so
			// Escreve saves and shows it.
			Funcoes.mensagemInforma( this, "Processo de recuperação concluído!!" );
			if(!sObsImp.equals( "" )){
				Escreve( sObsImp );
			}
		}
		catch ( Exception err ) {
			// A failure while building or running the query, or any exception that escapes the
			// per-row handling, ends the run here without writing the report.
			Funcoes.mensagemErro( this, "Erro na consulta da tabela de Compras!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Sets the static file names for one document from its series, number, document code and key.
	 * The send, signed, return, consult and error files come from Funcoes.arquivoMes, while the
	 * processed and repository paths are plain folder/key names. A missing key only shows an error
	 * and the names are still built, and a document code other than 55 or 65 leaves the previous
	 * names in place.
	 */
	public void geraNomesArquivos( final String serie, final String sCodDocFisc, final String nNF, final String chaveNFe ) {

		try {
			if ( chaveNFe == null || chaveNFe.equals( "" ) ) {
				Funcoes.mensagemErro( this, "Documento não possui Chave de acesso!" );
			}

			// Worked layout: company 1, branch 2, series "1" and number "123", padded to widths 3,
			// 3, 3 and 9, give E001F002S001D000000123.
			Aplicativo.IDarqXml = "E" + Funcoes.strZero( Aplicativo.iCodEmp + "", 3 ) + "F" + Funcoes.strZero( Aplicativo.iCodFilial + "", 3 ) + "S" + FuncoesNFe400.lpadTo( serie, 3, '0' ) + "D" + FuncoesNFe400.lpadTo( String.valueOf( nNF ), 9, '0' );

			// NF-e
			if ( sCodDocFisc.equals( "55" ) ) {
				// NFe uses the NFe folders and the -nfe.xml suffix. The NFCe branch below mirrors
				// it with the NFCe folders and -nfce.xml.
				EspNF = "NFe";
				arquivoXmlEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, null, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlEnvNFeAssin = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, null, "xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml" );
				arquivoXmlRetEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, null, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlConsResEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlCons, null, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfe.xml" );
				arquivoXmlConsNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlCons, null, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfe.xml" );
				arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + chaveNFe + "-nfe.xml";//Repositorio local de notas autorizadas.
				arquivoXmlNFeRepos = Aplicativo.pastaXmlRepos + "/" + chaveNFe + "-nfe.xml";//Repositorio local de notas autorizadas.
				arquivoErrosValid = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, null, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt" );
				nomeArqXmlNFeProc = chaveNFe + "-nfe.xml";
			}
			// NFC-e
			else if ( sCodDocFisc.equals( "65" ) ) {
				EspNF = "NFCe";
				arquivoXmlEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, null, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlEnvNFeAssin = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, null, "xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml" );
				arquivoXmlRetEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, null, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlConsResEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlConsNFCe, null, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfce.xml" );
				arquivoXmlConsNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlConsNFCe, null, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfce.xml" );

				arquivoXmlNFeProc = Aplicativo.pastaXmlProcNFCe + "/" + chaveNFe + "-nfce.xml";
				arquivoXmlNFeRepos = Aplicativo.pastaXmlReposNFCe + "/" + chaveNFe + "-nfce.xml";
				arquivoErrosValid = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, null, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt" );
				nomeArqXmlNFeProc = chaveNFe + "-nfce.xml";
			}
			nomeArqDANFe = nomeArqDANFe.replace( "/", "" );
			nomeArqDANFe = nomeArqDANFe.replace( "\"", "" );
			nomeArqDANFe = nomeArqDANFe.replace( "&", "" );

			Aplicativo.setOcorr( "Gerando a EnviNFe ID: " + Aplicativo.IDarqXml + " na pasta: " + Aplicativo.pastaXmlEnv );
		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro - Gerando nomes dos arquivos!\n" + e.toString(), true, con, e );
			e.printStackTrace();
		}
	}
	/**
	 * Merges the signed send XML and the return XML into a distribution XML with GerarNFeProc. An
	 * empty result returns false without writing anything. Otherwise the XML is written to
	 * arquivoXmlNFeProc and then to arquivoXmlNFeRepos, and true is returned only after both
	 * writes succeed.
	 */
	private boolean gerarNFeProc( int iCodCompra, String sCodDocFisc ) {

		boolean bRetorno = false;
		try {
			// Message level above 0 shows a brief wait notice, and above 1 also shows the written
			// path.
			if ( Aplicativo.NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Gerando a " + EspNF + " de distribuição - Aguarde...", "Emissor " + EspNF, 2 );
			}
			Aplicativo.setOcorr( "Gerando a " + EspNF + " de distribuição ID: " + Aplicativo.IDarqXml );
			GerarNFeProc gerarNFeProc = new GerarNFeProc();

			String xmlNFeProc = "";
			if ( bAutPrim ) {
				xmlNFeProc = gerarNFeProc.gerarXmlNFeProc( arquivoXmlEnvNFeAssin, arquivoXmlConsResEnvNFe, sCodDocFisc );
			}
			else {
				xmlNFeProc = gerarNFeProc.gerarXmlNFeProc( arquivoXmlEnvNFeAssin, arquivoXmlConsResEnvNFe, sCodDocFisc );
			}
			if ( xmlNFeProc.equals( "" ) ) {
				return false;
			}
			Funcoes.gravaArq( arquivoXmlNFeProc, xmlNFeProc ); //Destino primario: pasta alternativa se informada.
			Funcoes.gravaArq( arquivoXmlNFeRepos, xmlNFeProc ); //Preservado sempre no repositorio padrao.

			if ( Aplicativo.NivelMensagens > 1 ) {
				Funcoes.mensagemTemp( EspNF + " de distribuição gerada em:\n" + arquivoXmlNFeProc, "Emissor " + EspNF, 2 );
			}
			bRetorno = true;
		}
		catch ( Exception e ) {
			// Any exception, including a failed write, is shown and logged, and the method returns
			// false.
			Funcoes.mensagemErro( null, "Erro - Gerando NFeProc da " + EspNF + ": " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(), true, con, e );
			Aplicativo.setOcorr( "Erro - Gerando a " + EspNF + " de distribuição ID: " + Aplicativo.IDarqXml );
			e.printStackTrace();
		}

		return bRetorno;
	}

	/**
	 * Overwrites export.txt in the system folder with the report. It first tells the user, then
	 * opens the file for viewing, and exceptions are only printed.
	 */
	public static void Escreve( String cont ) {

		try {
			String arquivo = Aplicativo.pastaSistema+"/export.txt";
			Funcoes.mensagemInforma( null, "A Exportação fez algumas observações importantes e gravou no arquivo:\n"+arquivo+" e será visualizado a seguir." );
			Funcoes.gravaArq( arquivo, cont );
			Funcoes.mostraArq( arquivo, "Visualização das observações" );
		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}


	/**
	 * The three lookups get the same connection as the screen so they can fetch descriptions.
	 * Focus then goes to the start date, which makes focusLost run when the user leaves it.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcFor.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcMov.setConexao( cn );
		txtDataini.requestFocus();
	}
	public void focusGained( FocusEvent fevt ) {

	}
	public void focusLost( FocusEvent fevt ) {

		// Leaving the start date sets the end date to the last day of the start date's month; for
		// example, 10 April gives 30 April. An empty start date leaves the end date as it is.
		if ( fevt.getSource() == txtDataini && txtDataini.getVlrDate() != null ) {
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime( txtDataini.getVlrDate() );
			cDataFim.set( GregorianCalendar.DAY_OF_MONTH, cDataFim.getActualMaximum( GregorianCalendar.DAY_OF_MONTH ) );
			txtDatafim.setVlrDate( cDataFim.getTime() );
		}
	}
}
