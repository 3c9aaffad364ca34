/*
 * Builds an MDF-e manifest (document model 58) from database rows, turns it into XML, signs it,
 * sends it, stores the authorized copy and prints the DAMDFE report. It also creates, signs and
 * sends events such as cancellation and closure. Every field is static, so all instances share one
 * emission state, and only one manifest should be handled at a time. For a normal emission the
 * caller runs setParametrosMDFe, then setRsdoMDFe, then processaMDFe. processaMDFe runs
 * gerarXMLEnvMDFe (key, file paths, XML, signature), then enviarXMLEnvMDFe, then gerarMDFeProc,
 * then a DAMDFE print method. Each step reads the files and flags left by the step before it.
 */
package erp.mdfe;

import br.com.swconsultoria.mdfe.schema_300.evCancMDFe.EvCancMDFe;
import br.com.swconsultoria.mdfe.schema_300.evCancMDFe.TEvento;
import br.com.swconsultoria.mdfe.schema_300.evEncMDFe.EvEncMDFe;
import br.com.swconsultoria.mdfe.schema_300.mdfe.ObjectFactory;
import br.com.swconsultoria.mdfe.schema_300.mdfe.TEndeEmi;
import br.com.swconsultoria.mdfe.schema_300.mdfe.TEnviMDFe;
import br.com.swconsultoria.mdfe.schema_300.mdfe.TMDFe;
import br.com.swconsultoria.mdfe.schema_300.mdfe.TUf;
import br.com.swconsultoria.mdfe.schema_300.mdfeModalRodoviario.Rodo;
import br.com.swconsultoria.mdfe.util.ObjetoMdfeUtil;
import br.com.swconsultoria.mdfe.util.XmlMdfeUtil;

import erp.funcoes.Funcoes;
import erp.mdfe.objetos.AssinarXml;
import erp.mdfe.objetos.EnviarXml;
import erp.mdfe.objetos.EnviarXmlEvento;
import erp.mdfe.objetos.GerarMDFeProc;
import erp.mdfe.objetos.ValidarXml;
import erp.mdfe.util.UrlWebServices;
import erp.nfe.FuncoesNFe400;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JInternalFrame;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.SendMail;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds all state in static fields that the generation, transmission, printing and event methods
 * read and write in turn, so calling a later step before the steps that fill its fields gives
 * empty paths or stale data.
 */
public class EmissorMDFe300 {

	/**
	 * Company and branch codes are copied from Aplicativo by setParametrosAplic and used in
	 * Aplicativo.IDarqXml; NivelMensagens decides whether dialogs appear (0 shows none, above 1
	 * also shows success notices).
	 */
	private static int iCodEmp, iCodFilial = 0, NivelMensagens = 0;
	/**
	 * Progress flags for the current manifest, cleared by setParametrosMDFe; being static, they
	 * carry over between manifests unless that reset runs first.
	 */
	private static boolean bChaveGerada, bGerada, bAssinada, bValidada, bAutPrim, bAutorizada, bNaoAutorizada, bCadastrada,
												 bDAMDFEEmit, bEnviada, bProcessada, bEmProcessamento, bGeradoMDFeProc, bEmailEnviado = false;
	
	/**
	 * Defaults used by processaMDFe: print the DAMDFE after authorization, without the preview
	 * window.
	 */
	private static boolean bEmitirDAMDFe = true;
	private static boolean bVisualizarDAMDFe = false; 

	/**
	 * Each flag records whether the matching ResultSet had at least one row when setRsdoMDFe first
	 * advanced it; builders check these before reading optional groups.
	 */
	private static boolean bInfoEmp, bMDFe, bCTeMDFe, bLacresMDFe, bLocCarrMDFe, bMunDescMDFe, bNFeMDFe,
												 bUFPercurMDFe, bVeicTracMDFe, bPropVeicTracMDFe, bCondVeicTracMDFe, bInfPagMDFe,
												 bInfPagCompMDFe, bInfPagPrazoMDFe, bProdPredMDFe = false;
	
	/**
	 * Shared connection; the first constructor and setParametrosAplic replace it with
	 * Aplicativo.con, so a connection passed to the second constructor or to setCon is lost after
	 * either call.
	 */
	public static Connection con = null;
	/**
	 * Query results for the manifest and its child tables, opened in setRsdoMDFe and left on their
	 * first row; several builders read that first row directly, and the loops rewind with
	 * beforeFirst, which needs scrollable result sets.
	 */
	private static ResultSet rsInfoEmp,
													 rsMDFe,
													 rsCTeMDFe,
													 rsLacresMDFe, 
													 rsLocCarrMDFe, 
													 rsMunDescMDFe,
													 rsNFeMDFe,
													 rsUFPercurMDFe, 
													 rsVeicTracMDFe,
													 rsPropVeicTracMDFe,
													 rsCondVeicTracMDFe,
													 rsInfPagMDFe,
													 rsInfPagCompMDFe,
													 rsInfPagPrazoMDFe,
													 rsProdPredMDFe = null;
	/**
	 * chaveMDFe is the 44-character access key; codigoMDFe (its 8-digit random part) and CDV (its
	 * last digit) are copied into the ide group; CodDocFisc is forced to "58" during key
	 * generation.
	 */
	private static String chaveMDFe = "", codigoMDFe = "", CDV = "", CodDocFisc = "";
	/**
	 * Event state written by gerarXmlEnvEvento and gerarXmlEnvCCe and read by the inforRegEvento
	 * and dadosEvento builders; sTipoEmitente is overwritten by dadosDeIdentificacao and then
	 * picks which fragments gerarXMLEnvMDFe inserts.
	 */
	public static String codEvento = "", emitCUF = "",
												emitCNPJ ="",  DescEvento = "", nProt = "", xJust ="", sTipoEmitente = "2";
	private static Integer iCodVenda = 0;
	/**
	 * Buffer for generation errors; gerarXMLEnvMDFe writes it to the error file and clears it, but
	 * only when messages are enabled.
	 */
	private static StringBuffer sErros = new StringBuffer();
	private static String CR = "\r\n";
		
	/**
	 * Full file paths for each stage of the current manifest, all set together by montaCaminhosMes
	 * from the emission date and either Aplicativo.IDarqXml or the access key.
	 */
	private static String arquivoXmlEnvMDFe = "";
	private static String arquivoXmlEnvMDFeAssin = "";
	private static String arquivoXmlRetEnvMDFe = "";
	private static String arquivoXmlConsResEnvMDFe = "";
	private static String arquivoXmlConsMDFe = "";
	private static String arquivoXmlMDFeProc = "";
	private static String arquivoXmlMDFeRepos = "";
	private static String arquivoErrosGerac = "";
	private static String arquivoErrosValid = "";
	private static String nomeArqXmlMDFeProc = "";
	private static String nomeArqDAMDFe = "";
	/**
	 * Emission date of the current manifest; montaCaminhosMes and pastaDAMDFeMes need it set
	 * before they run.
	 */
	private static java.util.Date dtEmissaoMDFe = null;
	
	private static PrivateKey privateKey;
  private static KeyInfo keyInfo;
  
	/**
	 * Parent component for dialogs; emitirDAMDFE and emitirDAMDFE1 cast it to JInternalFrame, so a
	 * null or other component there throws and ends in their catch block.
	 */
	private static Component emissor = null;
	private static final int SSL_PORT = 443;
	
	/**
	 * Screen-side constructor: stores the document type and parent component and copies the
	 * message level and connection from Aplicativo into the shared static fields.
	 */
	public EmissorMDFe300(Object comp, String coddocfisc) {				
		CodDocFisc = coddocfisc;
		emissor = (Component)comp;
		NivelMensagens = Aplicativo.NivelMensagens;
		con = Aplicativo.con;
	}
	
	/**
	 * Sets only the shared static connection, leaving CodDocFisc, emissor and the message level as
	 * they were.
	 */
	public EmissorMDFe300(Connection con) {
		this.con = con;
	}
		
	/**
	 * Processar MDFe
	 * 
	 * @param bverificaAutorizacao true para verificar se ainda não foi autorizada sem enviar.
	 * @param bcompleto false para apenas gerar o xml, sem enviar.
	 * @return true se o xml MDFeProc foi gerado, ou se bcompleto == false e o xml foi gerado
	 */
	public boolean processaMDFe(boolean bverificaAutorizacao, boolean bcompleto) {
		
		// Runs one full emission and returns true only when the authorized proc XML was written,
		// or, with bcompleto false, as soon as the signed XML exists. verificaAutorizacao always
		// returns false, so the generate-send-archive block always runs. The DAMDFE result does
		// not change the return value.
		boolean bRetorno = false;
		
		try {
			
			if (! verificaAutorizacao(bverificaAutorizacao)) {
				
				// Generation comes before the connectivity check, so the key, the database key
				// column and the signed file are produced even offline; without a connection the
				// method then stops with false.
				bGerada = gerarXMLEnvMDFe();
				
				if (! Aplicativo.conexaointernet) {
					return false;
				}
				
				if (! bGerada) {
					return false;
				}
				else {
					// bValidada is set straight from a successful generation; the XSD check in
					// validarXMLEnvMDFe is not run on this path.
					bValidada = true;					
				}
				
				if (! bcompleto) {
					return true;
				}
				
				if (! bValidada) {
					return false;
				}
				
				// Transmission is tried once, then again when Aplicativo.QtdTentatTransmNFCe is
				// above 1, and a third time when it is above 2; with a value of 3, a manifest
				// failing twice gets a third try.
				bEnviada = enviarXMLEnvMDFe();
								
				if ( ( Aplicativo.QtdTentatTransmNFCe > 1 ) && ( ! bEnviada ) ) {
					bEnviada = enviarXMLEnvMDFe();
				}

				if ( ( Aplicativo.QtdTentatTransmNFCe > 2 ) && ( ! bEnviada ) ) {
					bEnviada = enviarXMLEnvMDFe();
				}
				
				// bAutorizada is set inside enviarXMLEnvMDFe from the response analysis, so a
				// rejected or still-processing manifest stops here before any proc file is
				// written.
				if (! bAutorizada) {
					return false;
				}
	
				// Gerando o arquivo xml procMDFe					
				bGeradoMDFeProc = gerarMDFeProc(rsMDFe.getInt("CODMDFE"));
			
				bRetorno = true;
				
			}
			
			// Emitindo o DAMDFe
			if (! bGeradoMDFeProc) {
				return false;
			}
			
			// The preview path needs a parent component; otherwise emitirDAMDFeExt fills and
			// exports the report without a window and is retried up to three times until it
			// returns true.
			if ( bEmitirDAMDFe ) {
				if ( bVisualizarDAMDFe && emissor != null ) {
					bDAMDFEEmit = emitirDAMDFE( bVisualizarDAMDFe, arquivoXmlMDFeProc, "", rsMDFe.getInt("CODMDFE") );
				}
				else {
					bDAMDFEEmit = emitirDAMDFeExt();
					if ( ! bDAMDFEEmit ) {
						bDAMDFEEmit = emitirDAMDFeExt();
					}
					if ( ! bDAMDFEEmit ) {
						bDAMDFEEmit = emitirDAMDFeExt();
					}
				}
			}
			
			bRetorno = bGeradoMDFeProc;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bRetorno;
	}
	
	// Verificar se a MDFe já está totalmente autorizada - sempre retorna false
	public boolean verificaAutorizacao(boolean bverificaAutorizacao) {
		
		// Always reports "not yet authorized", which makes processaMDFe take the full emission
		// path every time.
		boolean bRetorno = false;
		
		return bRetorno;
	}
	
	// Passar parâmetros necessários
	public boolean setParametros(Vector<Object> vParamMDFe) {
		// Refreshes connection, company and branch from Aplicativo; the vector argument is not
		// read.
		boolean bRetorno = false;
		try {			
			
			setParametrosAplic();
			
			bRetorno = true;
						
		} catch (Exception e) {
			mensagem(emissor, "Erro - Passando Parâmetros!\n"+e.toString(),"",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	// Zerar status da pesquisa
	public boolean setParametrosMDFe() {
		// Prepares the shared state for a new manifest by clearing every progress flag and the
		// key. It must run before processaMDFe, or flags such as bAutorizada and bGeradoMDFeProc
		// left by an earlier manifest would let later steps act on old results.
		boolean bRetorno = false;
		try {	
	
			chaveMDFe = "";
			bChaveGerada = false;
			bGerada = false;
			bAssinada = false;
			bValidada = false;
			bAutPrim = false;
			bAutorizada = false;
			bNaoAutorizada = false;
			bCadastrada = false;
			bDAMDFEEmit = false;
			bEnviada = false;
			bProcessada = false;
			bEmProcessamento = false;
			bGeradoMDFeProc = false;
			bEmailEnviado = false;
			
			getPreferenciasMDFe();
			
			setParametrosAplic();
			
			bRetorno = true;
			
		} catch (Exception e) {
			mensagem(emissor, "Erro - Passando Parâmetros!\n"+e.toString(),"",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}

	// Setar parâmetros da aplicação
	public void setParametrosAplic() {	
		
		// Reloads the connection and the company/branch codes, which later appear in
		// Aplicativo.IDarqXml and so in every file name.
		try {			
			// Conexão com o Banco
			con = Aplicativo.con; 			
			// Verifica o Empresa/Filial
			iCodEmp = Aplicativo.iCodEmp;
			iCodFilial = Aplicativo.iCodFilial;
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"",true,e);
			e.printStackTrace();
		}
	}
	
	// Setar nível mensagens
	public void setNivelMensagens(int nivel) {
		NivelMensagens = nivel;
	}
	
	// Setar Código de Documento Fiscal
	public void setCodDocFisc(String sCodDocFisc) {
		CodDocFisc = sCodDocFisc;
	}
	
	// Setar Conexão
	public void setCon(Connection cn) {
		con = cn;
	}
	
	/**
	 * Queries the freight table preference for the current company and the master branch of
	 * SGPREFERE1. The row is fetched but no column is read, and errors are shown only when
	 * messages are enabled.
	 */
	private void getPreferenciasMDFe() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		
		try {
			sSQL.append( "SELECT P.TABFRETEVD " );
			sSQL.append( "FROM SGPREFERE1 P ");
			sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? " );

			ps = Aplicativo.con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();
			rs.next();

			rs.close();
			ps.close();

			ps = null;
			rs = null;
			sSQL = null;
		} catch ( SQLException e ) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro(emissor, "Erro de SQL ao buscar Preferências!\n" + e.toString(),true, con, e );
			}
			e.printStackTrace();
			ps = null;
			rs = null;
			sSQL = null;
		} catch ( Exception e ) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro(emissor, "Erro ao buscar Preferências!\n" + e.toString(),true, con, e );
			}
			e.printStackTrace();
			ps = null;
			rs = null;
			sSQL = null;
		} finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
	}	
	
	// Setar dados do banco
	public boolean setRsdoMDFe(int iCodMDFe) {
		// Loads the company row and every child table of the manifest, then advances each one to
		// its first row and records whether a row existed. Generation relies on these cursors
		// being left on the first row. Missing branch fields are collected into one warning, but
		// the method still returns true unless an exception happens. If the company query returns
		// nothing, the following getString calls normally throw, and the catch block returns
		// false.
		boolean bRetorno = false;
		try {
			
			boolean bErroInfFil = false;
			boolean bErroInfPais = false;
			StringBuffer sCamposErroFil = new StringBuffer();
						
			StringBuffer txt1 = new StringBuffer();
			
			rsInfoEmp = Funcoes.getRsInfoEmp();
			
			rsMDFe = FuncoesMDFe300.getRsMDFe(iCodMDFe);
			rsCTeMDFe = FuncoesMDFe300.getRsCTeMDFe(iCodMDFe);
			rsLacresMDFe = FuncoesMDFe300.getRsLacresMDFe(iCodMDFe);
			rsLocCarrMDFe = FuncoesMDFe300.getRsLocCarrMDFe(iCodMDFe);
			rsMunDescMDFe = FuncoesMDFe300.getRsMunDescMDFe(iCodMDFe);
			rsNFeMDFe = FuncoesMDFe300.getRsNFeMDFe(iCodMDFe);
			rsUFPercurMDFe = FuncoesMDFe300.getRsUFPercurMDFe(iCodMDFe);
			rsVeicTracMDFe = FuncoesMDFe300.getRsVeicTracMDFe(iCodMDFe);
			rsPropVeicTracMDFe = FuncoesMDFe300.getRsPropVeicTracMDFe(iCodMDFe);
			rsCondVeicTracMDFe = FuncoesMDFe300.getRsCondVeicTracMDFe(iCodMDFe);
			rsInfPagMDFe = FuncoesMDFe300.getRsInfPagMDFe(iCodMDFe);
			rsInfPagCompMDFe = FuncoesMDFe300.getRsInfPagCompMDFe(iCodMDFe);
			rsInfPagPrazoMDFe = FuncoesMDFe300.getRsInfPagPrazoMDFe(iCodMDFe);
			rsProdPredMDFe = FuncoesMDFe300.getRsProdPredMDFe(iCodMDFe);
		
      // Calling next here both records presence and positions each cursor; builders that read
      // without looping, such as the vehicle, owner, driver, payment and product readers, see this
      // first row.
      bInfoEmp = rsInfoEmp.next();
      bMDFe = rsMDFe.next();
      bCTeMDFe = rsCTeMDFe.next();
      bLacresMDFe = rsLacresMDFe.next();
      bLocCarrMDFe = rsLocCarrMDFe.next();
      bMunDescMDFe = rsMunDescMDFe.next();
      bNFeMDFe = rsNFeMDFe.next();
      bUFPercurMDFe = rsUFPercurMDFe.next();
      bVeicTracMDFe = rsVeicTracMDFe.next();
      bPropVeicTracMDFe = rsPropVeicTracMDFe.next();
      bCondVeicTracMDFe = rsCondVeicTracMDFe.next();
      bInfPagMDFe = rsInfPagMDFe.next();
      bInfPagCompMDFe = rsInfPagCompMDFe.next();
      bInfPagPrazoMDFe = rsInfPagPrazoMDFe.next();
      bProdPredMDFe = rsProdPredMDFe.next();

      if ( ! bInfoEmp ) {
      	mensagem(null,"Não houve resultado da pesquisa da Empresa(rsInfoEmp)!\nContacte a assistencia!","", false );
			}
      if ( ! bMDFe ) {
      	mensagem(null,"Não houve resultado da pesquisa do MDFe(rsMDFe)!\nContacte a assistencia!","", false );
			}
			
		  if ( rsInfoEmp.getString( "" ) == null ) {
		  	sCamposErroFil.append( "" );
				bErroInfFil = true;
			}
		  if ( rsInfoEmp.getString( "NOMEFILIAL" ) == null ) {
		  	sCamposErroFil.append( "Nome Fantasia," );
				bErroInfFil = true;
			}
		  if ( rsInfoEmp.getString( "INSCFILIAL" ) == null ) {
		  	sCamposErroFil.append( "Insc.Estadual," );
				bErroInfFil = true;
			}
		  if ( rsInfoEmp.getString( "ENDFILIAL" ) == null ) {
		  	sCamposErroFil.append( "Endereço," );
				bErroInfFil = true;
			}
		  if ( rsInfoEmp.getString( "NUMFILIAL" ) == null ) {
		  	sCamposErroFil.append( "Número," );
				bErroInfFil = true;
			}
		  if ( rsInfoEmp.getString( "BAIRFILIAL" ) == null ) {
		  	sCamposErroFil.append( "Bairro," );
				bErroInfFil = true;
			}
		  if ( rsInfoEmp.getString( "CODMUNIC" ) == null ) {
		  	sCamposErroFil.append( "Cód.Município," );
				bErroInfFil = true;
			}
		  if ( rsInfoEmp.getString( "CIDFILIAL" ) == null ) {
		  	sCamposErroFil.append( "Cidade," );
				bErroInfFil = true;
			}
			if ( rsInfoEmp.getString( 15 ) == null ) {
		  	sCamposErroFil.append( "" );
				bErroInfFil = true;
			}
		  if ( rsInfoEmp.getString( "CEPFILIAL" ) == null ) {
		  	sCamposErroFil.append( "" );
				bErroInfFil = true;
			}
		  if ( rsInfoEmp.getString( "FONEFILIAL" ) == null ) {
		  	sCamposErroFil.append( "Telefone," );
				bErroInfFil = true;
			}
		  
		  // The warning lists the missing field labels and is also written to the occurrence log;
		  // it does not stop generation.
		  if ( bErroInfFil ) {
		  	mensagem(null,"Atenção: Faltando informações importantes da Empresa/Filial!\nObs: Preencher os campos: \n" + sCamposErroFil.toString() + " no cadastro.\nGeração da MDF-e abortada!","", false );
		  	Aplicativo.setOcorr( "Atenção: Faltando informações importantes da Empresa/Filial!\nObs: Preencher os campos: \n" + sCamposErroFil.toString() + " no cadastro.\nGeração da MDF-e abortada!" );
			}
				  
			bRetorno = true;
			
		} catch (Exception e) {
			mensagem(emissor,"Erro - setando RS do MDFe!\n"+e.toString(),"",true,e);
			e.printStackTrace();
		}
		
		return bRetorno;
		
	}
	
	// Gerar chave de acesso do MDFe
	private boolean ChaveAcessoMDFe() {
		// Builds or reuses the 44-character access key, then computes every file name for the
		// manifest. An existing key is kept when it is exactly 44 characters and
		// FuncoesMDFe300.validaChaveMDFe accepts it for the series, number and year-month.
		// Otherwise a new key is built and the old one is replaced in the database by the caller.
		boolean bRetorno = false;
		try {
			
			chaveMDFe = "";
			boolean bGeraChave = true;
			String serie = rsMDFe.getString("SERIE").trim();
			String nMDFe = rsMDFe.getString("NUMERO").trim(); 		
			String sDtEmis = Funcoes.sqlDateToStrDate(rsMDFe.getDate("DTEMISSAO"));									
			// For a date string in dd/MM/yyyy form, characters 3–4 are the month and 8–9 the last
			// two year digits, so dataAAMM is four digits, year first.
			String sMes = sDtEmis.toString().substring(3,5);
			String sAno = sDtEmis.toString().substring(8,10);
			String dataAAMM = sAno + sMes;		
			String sChave = "";

			// Verifica se já está gerada e valida a chave MDFe
			sChave = rsMDFe.getString( "CHAVEMDFE" ); 
			// Forçando o tipo de documento fiscal
			if (! CodDocFisc.equals("58") ) {
				CodDocFisc = "58";
			}
			
			if (sChave!=null) {
				if ( sChave.trim().length() == 44) {
		      bGeraChave = false;
		      if (!FuncoesMDFe300.validaChaveMDFe(rsInfoEmp.getString(""), serie, Integer.parseInt(nMDFe), sChave, dataAAMM, false) ) {
		        bGeraChave = true;
		      }
		    }
			}
						
			if (! bGeraChave) {
				
				// Se já existe não gera nova chave	
				chaveMDFe = rsMDFe.getString( "CHAVEMDFE" ).trim();					
				// When the key is reused, the check digit (position 43) and the random code
				// (positions 35 to 42) are recovered from it, so the ide group gets the same
				// values as the stored key.
				CDV = chaveMDFe.substring(43);
				codigoMDFe = chaveMDFe.substring(35,43);
        if ( NivelMensagens > 0 ) {
        	Funcoes.mensagemTemp( "Chave de Acesso Já gerada anteriormente!", "Emissor MDFe", 2 );
        }
				
			} else {
				
				// Se a chave não existe, gera uma nova!
        String cUF = rsInfoEmp.getString("CODUF").trim();
        String cnpjCpf = rsInfoEmp.getString("").trim();
        String tpEmis = Aplicativo.TipoEmissaoMDFe;
				String cMDFe = aleatorioChaveMDFe();				
				StringBuilder chave = new StringBuilder();
        
        // Fields are padded to fixed widths: 2 for UF, 4 for year-month, 14 for the tax id, 2 for
        // model, 3 for series, 9 for number, 1 for emission type, 8 for the random code. That is
        // 43 characters; the modulo-11 digit makes 44. Series "1" becomes "001" and number 25
        // becomes "000000025".
        chave.append(FuncoesMDFe300.lpadTo(cUF,2,'0'));
        chave.append(FuncoesMDFe300.lpadTo(dataAAMM,4,'0'));
        chave.append(FuncoesMDFe300.lpadTo(cnpjCpf.replaceAll( "", "" ),14,'0'));
        chave.append(FuncoesMDFe300.lpadTo(CodDocFisc,2,'0'));
        chave.append(FuncoesMDFe300.lpadTo(serie,3,'0'));
        chave.append(FuncoesMDFe300.lpadTo(String.valueOf(nMDFe),9,'0'));
        chave.append(FuncoesMDFe300.lpadTo(tpEmis,1,'0'));
        chave.append(FuncoesMDFe300.lpadTo(cMDFe,8,'0'));                
        CDV =  FuncoesMDFe300.modulo11(chave.toString()) + "";
      	chave.append(CDV);
      	
    		codigoMDFe = cMDFe;			
    		chaveMDFe = chave.toString();
				
			}
							
			// File paths depend on the key just set, so they are recomputed after every key
			// decision.
			geraNomesArquivos();

			bRetorno = true;
			
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro(emissor, "Erro - Gerando a chave de acesso do MDF-e!\n"+e.toString(),true, con, e );
			}
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	// Gerar nomes dos arquivos - Base para todas as rotinas para busca e criação de arquivos
	public boolean geraNomesArquivos() {	
		// Builds Aplicativo.IDarqXml from the 3-digit company and branch codes, the 3-digit series
		// and the 9-digit number. It then sets every stage path and the DAMDFE PDF name. When
		// chaveMDFe is empty it falls back to the key stored in the database, so the proc and
		// repository names still follow the key.
		boolean bRetorno = false;
		try {
			
			String serie = rsMDFe.getString("SERIE").trim();
			String nMDFe = rsMDFe.getString("NUMERO").trim();		
	
			if (chaveMDFe == null || chaveMDFe.equals("")) {
				chaveMDFe = (rsMDFe.getString( "CHAVEMDFE" ) != null ? rsMDFe.getString( "CHAVEMDFE" ).trim() : ""); 
			}
						
			// Gera o ID do arquivo xml de envio da MDFe
			Aplicativo.IDarqXml = "" 
													+ Funcoes.strZero( iCodEmp + "" , 3 ) 
													+ "" 
													+ Funcoes.strZero( iCodFilial + "" , 3 ) 
													+ "" 
													+ FuncoesMDFe300.lpadTo(serie,3,'0')
													+ "" 
													+ FuncoesMDFe300.lpadTo(String.valueOf(nMDFe),9,'0');
				
			// Busca a data de emissão do MDF-e
			dtEmissaoMDFe = rsMDFe.getDate("DTEMISSAO");
      // dtEmissaoMDFe is assigned just above because montaCaminhosMes reads it to choose the dated
      // folder for each path.
      montaCaminhosMes(chaveMDFe);
			
			nomeArqXmlMDFeProc = chaveMDFe+"";			
			// Slashes in the formatted emission date become dashes, and any remaining slash,
			// double quote or ampersand is removed, so the PDF name has none of these characters.
			nomeArqDAMDFe = "DAMDFE - Série "+Funcoes.strZero(serie,3)+""+Funcoes.strZero(String.valueOf(nMDFe),9)+" - "+ Funcoes.dateToStrDate( rsMDFe.getDate("DTEMISSAO") ).replace("/", "-") +".pdf";
      
			nomeArqDAMDFe  = nomeArqDAMDFe.replace("/", "");
			nomeArqDAMDFe  = nomeArqDAMDFe.replace("\"", "");
			nomeArqDAMDFe  = nomeArqDAMDFe.replace("&", "");
			
			bRetorno = true;
			
			Aplicativo.setOcorr( "Gerando a EnviMDFe ID: "+Aplicativo.IDarqXml+" na pasta: "+Aplicativo.pastaXmlEnvMDFe );

		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro(emissor, "Erro - Gerando nomes dos arquivos!\n"+e.toString(),true, con, e );
			}
			e.printStackTrace();
		}
		
		return bRetorno;
	}
	
   /**
    * Fills all stage paths by passing a base folder, the emission date and a file name to
    * FuncoesMDFe300.arquivoMes. Send, sign, return and error files use Aplicativo.IDarqXml; the
    * proc and repository copies use the access key. Callers must set dtEmissaoMDFe and IDarqXml
    * first.
    */
   private void montaCaminhosMes(String chave) throws Exception {
    arquivoXmlEnvMDFe = FuncoesMDFe300.arquivoMes(Aplicativo.pastaXmlEnvMDFe, dtEmissaoMDFe, "xml_EnvMDFe" + Aplicativo.IDarqXml + ".xml");
    arquivoXmlEnvMDFeAssin = FuncoesMDFe300.arquivoMes(Aplicativo.pastaXmlEnvMDFe, dtEmissaoMDFe, "xml_EnvMDFe" + Aplicativo.IDarqXml + "");
    arquivoXmlRetEnvMDFe = FuncoesMDFe300.arquivoMes(Aplicativo.pastaXmlEnvMDFe, dtEmissaoMDFe,  "" + Aplicativo.IDarqXml + ".xml");
    arquivoXmlConsResEnvMDFe = FuncoesMDFe300.arquivoMes(Aplicativo.pastaXmlConsMDFe, dtEmissaoMDFe, "xml-ConsResEnvMDFe" + Aplicativo.IDarqXml + "");
    arquivoXmlConsMDFe = FuncoesMDFe300.arquivoMes(Aplicativo.pastaXmlConsMDFe, dtEmissaoMDFe, "xml-ConsultaMDFe" + Aplicativo.IDarqXml + "");
    arquivoXmlMDFeProc = FuncoesMDFe300.arquivoMes(Aplicativo.pastaXmlProcMDFe, dtEmissaoMDFe, chave + "");
    arquivoXmlMDFeRepos = FuncoesMDFe300.arquivoMes(Aplicativo.pastaXmlReposMDFe, dtEmissaoMDFe, chave + "");
    arquivoErrosValid = FuncoesMDFe300.arquivoMes(Aplicativo.pastaXmlEnvMDFe, dtEmissaoMDFe, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt");
    arquivoErrosGerac = FuncoesMDFe300.arquivoMes(Aplicativo.pastaXmlEnvMDFe, dtEmissaoMDFe, "ArqErrosGeracao" + Aplicativo.IDarqXml + ".txt");
  }
	
	/**
	 * Picks the DAMDFE output folder. A nonzero code looks up the emission date in the database; a
	 * zero code or a missing date falls back to dtEmissaoMDFe. The folder is built by removing
	 * "xml-proc" from the proc folder path and appending "damdfe".
	 */
	private String pastaDAMDFeMes(int iCodMDFe) {
		Date dt = iCodMDFe != 0 ? FuncoesMDFe300.getDtEmissao(con,iCodMDFe) : null;
		if (dt == null) dt = dtEmissaoMDFe;
		return FuncoesMDFe300.pastaMes((Aplicativo.pastaXmlProcMDFe.replace("xml-proc", "") + "damdfe"), dt);
	}
	
	// Gerar nomes dos arquivos - Base para todas as rotinas para busca e criação de arquivos
	public void montaParamMDFe(String IDarqXmlEnv, int iCodMDFe) {	
		// Rebuilds the stage paths and DAMDFE name for a manifest that already exists, taking the
		// key from the database instead of generating one. IDarqXmlEnv is not read, and
		// Aplicativo.IDarqXml is left unchanged, so paths that use it follow its current value.
		// rsMDFe must already be on the manifest's row.
		try {
			String serie = "";
			String nMDFe = "";

			serie = rsMDFe.getString("SERIE").trim();
			nMDFe = rsMDFe.getString("NUMERO").trim();		

			// Busca a data de emissão do MDF-e
			dtEmissaoMDFe = rsMDFe.getDate("DTEMISSAO");
	    montaCaminhosMes(FuncoesMDFe300.getChaveMDFe(con, iCodMDFe));
						
			nomeArqXmlMDFeProc = FuncoesMDFe300.getChaveMDFe(con, iCodMDFe)+"";
			
			nomeArqDAMDFe = "DAMDFE - Série "+Funcoes.strZero(serie,3)+""+Funcoes.strZero(String.valueOf(nMDFe),9)+" - "+ Funcoes.dateToStrDate( rsMDFe.getDate("DTEMISSAO") ).replace("/", "-") +".pdf";
			nomeArqDAMDFe  = nomeArqDAMDFe.replace("/", "");
			nomeArqDAMDFe  = nomeArqDAMDFe.replace("\"", "");
			nomeArqDAMDFe  = nomeArqDAMDFe.replace("&", "");
			
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro(emissor, "Erro - Gerando nomes dos arquivos auxiliares do MDF-e!\n"+e.toString(),true, con, e );
			}
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns eight random digits, each from 1 to 9, because 1 + Math.random() * 9 is cast down to
	 * an int between 1 and 9. Zero never appears, and the key builder pads the result to width 8.
	 */
	private String aleatorioChaveMDFe() {
		
		String conc1 = "";
		
		for (int i = 0; i < 8; i++) {
			int a = (int) (1 + Math.random() * 9);
			String conc = String.valueOf(a);
			if (conc1.equals("")) conc1 = conc;
			else conc1 = conc1 + conc;
		}
		
		return conc1;
		
	}	
	
	// Gerar xml da MDFe e colocar na pasta EnvMDFe
	public boolean gerarXMLEnvMDFe() {
		
		// Creates the signed send XML for the current manifest. It generates or reuses the key and
		// saves it to the database, which enviarXMLEnvMDFe later reads back. It fills the JAXB
		// tree from the result sets and marshals it to text. It adds fragments by string
		// replacement, writes and signs the file, then rewrites the signed file with the QR code.
		// The result is whether signing succeeded.
		boolean bRetorno = false;
		String sMenDescItem = null;
		chaveMDFe = "";
		
		try {
			
			File arqAnt = new File( arquivoErrosGerac );
			arqAnt.delete();
			
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Gerando a MDFe - Aguarde...", "Emissor MDF-e", 2 );
			}
			
			// Gerar chave de acesso da MDFe
			bChaveGerada = ChaveAcessoMDFe();
			
			if (! bChaveGerada) {
				if ( NivelMensagens > 0 ) {
					Funcoes.mensagemErro(emissor, "Chave do MDF-e não foi gerada!!\nVerifique o problema e tente gerar novamente.");
				}
				return false;
			}
			
			// Gravar a chave gerada
			if ((chaveMDFe!=null) && (!chaveMDFe.equals(""))) {			
				FuncoesMDFe300.setChaveMDFe(con, rsMDFe.getInt("CODMDFE"), chaveMDFe);				
			}
			
			// The ide builder runs first among the group builders and sets sTipoEmitente, which
			// the payment and insurance branches below check afterwards.
			TMDFe tMDFe = new TMDFe();
            TEnviMDFe tEnviMDFe = new TEnviMDFe();

            //*********************  Inserir Informações MDFe *******************************
            TMDFe.InfMDFe infMDFe = new TMDFe.InfMDFe();
            infMDFe.setVersao("3.00");
            infMDFe.setId("" + chaveMDFe );
            
            TMDFe.InfMDFe.AutXML autxml = new TMDFe.InfMDFe.AutXML();
            autxml.setCNPJ("");
            
            Funcoes.getCPFContabSemForm(con);
            Funcoes.getCNPJContabSemForm(con);
            
            infMDFe.getAutXML().add(autxml);
            infMDFe.setIde( dadosDeIdentificacao() );
            infMDFe.setEmit( dadosDoEmitente() );
            infMDFe.setInfAdic( dadosAdicionais() );
            infMDFe.setInfDoc( dadosDoDocumento() );
            infMDFe.setInfModal( dadosModal() );
            infMDFe.setTot( dadosTotais() );
            
            // The lacre cursor is rewound because setRsdoMDFe left it on its first row; dadosLacre
            // reads the current row, so each seal row adds one Lacres element.
            rsLacresMDFe.beforeFirst();
            while(rsLacresMDFe.next()) {
            	infMDFe.getLacres().add( dadosLacre() );
            }
            
            if ( (sErros.toString().length()>0) && (NivelMensagens>0) ) {
	           Funcoes.gravaArq( arquivoErrosGerac, sErros.toString());
	           Funcoes.mostraArq( arquivoErrosGerac,"Erros de Geração do XML" );
	           sErros.delete(0,sErros.length());
            }
                        
            //*********************** Inserir Informações no TEnviMDFe **********************************
            tMDFe.setInfMDFe(infMDFe);
            tEnviMDFe.setVersao("3.00");
            tEnviMDFe.setIdLote("1");
            tEnviMDFe.setMDFe(tMDFe);
			
			StringBuilder xml = new StringBuilder();
            String XMLBK = "";
			
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");				
			// Marshalling the MDFe element without an XML declaration lets the declaration
			// appended just above stay the only one in the file.
			String LoteEnv = strValueOf(tMDFe);
            
			// Inclui a tag infContratante com o CNPJ da filial
            StringBuilder xmlCont = new StringBuilder();            
            
            xmlCont.append("<infANTT>" );
        	   xmlCont.append("<infContratante>");
        		   xmlCont.append(""+Funcoes.getCNPJFilialSemForm(con)+"");
        	   xmlCont.append("</infContratante>");
        	xmlCont.append("</infANTT>" );
        	
        	xmlCont.append("<veicTracao>" );
            
            // The marshalled rodo element contains a veicTracao tag, so replacing that tag with
            // the infANTT block followed by the tag itself puts infANTT, carrying the branch tax
            // id, just before the vehicle group.
            LoteEnv = LoteEnv.replace("<veicTracao>", xmlCont.toString());
                        
            // Informações de pagamento do frete
            if ( sTipoEmitente.equals("2") && (rsMDFe.getString("TPTRANSP").equals("1") || rsMDFe.getString("TPTRANSP").equals("2")) && bInfPagMDFe) { 
            	
	            StringBuilder xmlInfPag = new StringBuilder();		            	
	            xmlInfPag.append("" );
	            
		            if ( FuncoesMDFe300.campoValido(rsInfPagMDFe.getString( "NOMERAZAO") ) ) {
		            	xmlInfPag.append("<xNome>"+rsInfPagMDFe.getString( "NOMERAZAO" ).trim()+"</xNome>");
		            }
		            
	            	if (rsInfPagMDFe.getString( "PESSOACRED" ).equals("") ) {
	            		if ( FuncoesMDFe300.campoValido(rsInfPagMDFe.getString( "" ) ) ) {
	            			xmlInfPag.append(""+rsInfPagMDFe.getString( "" )+"");
	            		}
	            	} else {
	            		if ( FuncoesMDFe300.campoValido(rsInfPagMDFe.getString( "" ) ) ) {
	            			xmlInfPag.append(""+rsInfPagMDFe.getString( "" )+"");
	            		}
				    }
	            	
		            // Inclui a tag Comp
		            if ( bInfPagCompMDFe ) {		                
		                
		                xmlInfPag.append("<Comp>");
		                
			                // Tipo de componente
			        		if ( FuncoesMDFe300.campoValido(rsInfPagCompMDFe.getString( "TPCOMP" ) ) ) {
			        			xmlInfPag.append("<tpComp>"+rsInfPagCompMDFe.getString( "TPCOMP" )+"</tpComp>");
			        		}
			        		
			        		// Valor do componente
			        		if ( FuncoesMDFe300.campoValido(rsInfPagCompMDFe.getString( "VCOMP" ) ) ) {
			        			String vComp = Funcoes.transValor(rsInfPagCompMDFe.getString( "VCOMP" ).trim(),2,false);
			        			xmlInfPag.append("<vComp>"+vComp+"</vComp>");
			        		}
			        		
			        		// Descrição do Componente
			        		if ( FuncoesMDFe300.campoValido(rsInfPagCompMDFe.getString( "XCOMP" ) ) ) {
			        			xmlInfPag.append("<xComp>"+rsInfPagCompMDFe.getString( "XCOMP" )+"</xComp>");
			        		}
		        		
		                xmlInfPag.append("</Comp>");
		                
		            }
		            
		            // Valor do Contrato
		            if ( FuncoesMDFe300.campoValido(rsInfPagMDFe.getString( "VCONTRATO" ) ) ) {
		            	String vContrato = Funcoes.transValor(rsInfPagMDFe.getString( "VCONTRATO" ).trim(),2,false);
		            	xmlInfPag.append("<vContrato>"+vContrato+"</vContrato>");
	        		}
		            
		            if ( rsInfPagMDFe.getString( "INDPAG" ) != null ) {
		            	xmlInfPag.append("" + rsInfPagMDFe.getString("INDPAG") + "" );	            		
		            } else {
		            	xmlInfPag.append("");
		            }
		            
		            xmlInfPag.append("");
		            	// Número do Banco
		        		if ( FuncoesMDFe300.campoValido(rsInfPagMDFe.getString( "CODBANCO" ) ) ) {
		        			xmlInfPag.append("<codBanco>"+rsInfPagMDFe.getString( "CODBANCO" ).trim()+"</codBanco>");
		        		}
		        		
		        		// Número da Agência
		        		if ( FuncoesMDFe300.campoValido(rsInfPagMDFe.getString( "CODAGENCIA" ) ) ) {
		        			xmlInfPag.append("<codAgencia>"+rsInfPagMDFe.getString( "CODAGENCIA" ).trim()+"</codAgencia>");
		        		}
		        		
		        		if ( FuncoesMDFe300.campoValido(rsInfPagMDFe.getString( "" ) ) ) {
		        			xmlInfPag.append(""+rsInfPagMDFe.getString( "" ).trim()+"");
		        		}
		            xmlInfPag.append("");
		            
	            xmlInfPag.append("");
	            
	            xmlInfPag.append("");
	            
	            LoteEnv = LoteEnv.replace("", xmlInfPag.toString());
	            
            }
            
            // Dados de seguro quando o emitente for do tipo 1
            if ( sTipoEmitente.equals("1") ) {
            	
            	StringBuilder xmlSeguro = new StringBuilder();
            	
            	xmlSeguro.append("" );
            		xmlSeguro.append("" );
            		    xmlSeguro.append("");
            		xmlSeguro.append("" );
            		
            		xmlSeguro.append("" );
            			xmlSeguro.append("" );
            			xmlSeguro.append("" );
            		xmlSeguro.append("" );
            		
            		// Número da apólice
            		xmlSeguro.append("<nApol>PR-000772517</nApol>");
            			
            		// Número da averbação
            		xmlSeguro.append("<nAver>1234567890</nAver>");
            	
            	xmlSeguro.append("" );	            	
            	
	            LoteEnv = LoteEnv.replace("", xmlSeguro.toString());	            
							            
            }
            
            // Informações do produto predominante
            if ( rsMDFe.getInt("") > 0 ) {
            	if ( bProdPredMDFe ) {	            
		           	StringBuilder xmlProd = new StringBuilder();
		            	xmlProd.append("<prodPred>" );
			            	xmlProd.append("<tpCarga>"+rsProdPredMDFe.getString( "TPCARGA" ).trim() + "</tpCarga>");
			            	xmlProd.append("<xProd>"+rsProdPredMDFe.getString( "XPROD" ).trim() + "</xProd>");
			            	xmlProd.append(""+rsProdPredMDFe.getString( "" ).trim() + "");
			            	xmlProd.append("<infLotacao>" );
				            	xmlProd.append("<infLocalCarrega>" );
				            		xmlProd.append(""+rsProdPredMDFe.getString( "CEPCARREG" ).trim() +"");
				            	xmlProd.append("</infLocalCarrega>" );
				            	xmlProd.append("<infLocalDescarrega>" );
				            		xmlProd.append(""+rsProdPredMDFe.getString( "CEPDESCAR" ).trim() +"");
				            	xmlProd.append("</infLocalDescarrega>" );
			            	xmlProd.append("</infLotacao>" );
		            	xmlProd.append("</prodPred>");
		            xmlProd.append("");
		            LoteEnv = LoteEnv.replace("", xmlProd.toString());
	            } else {
	            	// A missing predominant-product row only shows an error; the XML is still
	            	// written without that group.
	            	Funcoes.mensagemErro( emissor, "Produto predominante não informado no MDF-e!!!" );
	            }
            }	            	            

            xml.append(LoteEnv);
			
			// The unsigned file must be on disk because assinarXMLEnvMDFe reads it by path and
			// writes the signed copy to arquivoXmlEnvMDFeAssin.
			Funcoes.gravaArq( arquivoXmlEnvMDFe, xml.toString());
			 
			XMLBK =xml.toString();
            			       
            FuncoesMDFe300.setStatusMDFe( rsMDFe.getInt("CODMDFE"), "" );
             
			if ( NivelMensagens > 1 ) {
				Funcoes.mensagemTemp( "Gerado XML EnviMDFe: "+arquivoXmlEnvMDFe, "Emissor MDFe", 4 );
			}
						
			bAssinada = assinarXMLEnvMDFe();			
			// Signing is tried a second time when the first attempt fails.
			if (! bAssinada) bAssinada = assinarXMLEnvMDFe();
			
			if (bAssinada) {	    
				
				// Gerando o qr code
				
				xml = new StringBuilder();
				
				// Ler o xml assinado da pasta EnvMDFe
				xml.append( FuncoesMDFe300.arqXmlToString( arquivoXmlEnvMDFeAssin ) );				
				// The signed file is read back and parsed into TEnviMDFe, so malformed signed
				// output throws here and the method returns false from the catch block.
				tEnviMDFe = FuncoesMDFe300.xmlToObject( xml.toString(), TEnviMDFe.class );
				
				String qrCode = ""; 
				
				// Geração da tag qr code
				qrCode = FuncoesMDFe300.getCodeQRCode(infMDFe.getId().substring(4), Aplicativo.AmbienteMDFe, UrlWebServices.consultaQrCode().toString());
								
				//Ler o xml novamente
				xml = new StringBuilder();
				StringBuilder xmlQRCode = new StringBuilder();
				xmlQRCode.append("" );
	            	xmlQRCode.append(qrCode);
				xmlQRCode.append("" );
				LoteEnv = FuncoesMDFe300.arqXmlToString( arquivoXmlEnvMDFeAssin );
				
				LoteEnv = LoteEnv.replace("", "");
				
				// Garante o namespace padrão na tag Signature
				LoteEnv = LoteEnv.replace("<Signature>", "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">");

	            LoteEnv = LoteEnv.replace("", xmlQRCode.toString());
				
	            xml.append( LoteEnv );
				
				// The QR code is put into the already-signed file, and the same text string is
				// later passed to FuncoesMDFe300.gerarImagemQRCode to make the image for the
				// manifest.
				Funcoes.gravaArq( arquivoXmlEnvMDFeAssin, xml.toString());
				
				FuncoesMDFe300.gerarImagemQRCode(qrCode, rsMDFe.getInt("CODMDFE"));
				
			}
			
			bRetorno = bAssinada;
		
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro(emissor, "Erro - Geração do XML do MDF-e!\n"+e.toString(),true, con, e );
			}
			e.printStackTrace();
		}
		
		return bRetorno;
		
	}
	
	// Gerar as Informações de Identificação do MDFe - IDE
	private TMDFe.InfMDFe.Ide dadosDeIdentificacao(){
		
		// Fills the ide group from the manifest and company rows and from the values left by key
		// generation. It must run after ChaveAcessoMDFe, which sets codigoMDFe, CDV and
		// CodDocFisc. Any exception, for example an unknown state code, is reported and the group
		// is returned partly filled.
		TMDFe.InfMDFe.Ide ide = new TMDFe.InfMDFe.Ide();
		
		try {
			
			ide.setCUF(rsInfoEmp.getString("CODUF").trim());
	        ide.setCMDF(codigoMDFe);
	        ide.setCDV(CDV);
	        ide.setMod(CodDocFisc);
	        ide.setSerie(rsMDFe.getString("SERIE").trim());
	        ide.setNMDF(rsMDFe.getString("NUMERO").trim());
	        
	        String hrEmit = (rsMDFe.getString("HREMISSAO")!=null ? rsMDFe.getString("HREMISSAO") : "");
	        String hrIniViag = (rsMDFe.getString("HRINIVIAGEM")!=null ? rsMDFe.getString("HRINIVIAGEM") : "");
	        
	        java.util.Date dDtEmis = Funcoes.sqlDateToDate(rsMDFe.getDate("DTEMISSAO"));
	        // The emission date-time combines the stored date with the stored hour text, or an
	        // empty hour when none is stored, through FuncoesMDFe300.formatarDataMDFe.
	        ide.setDhEmi( FuncoesMDFe300.formatarDataMDFe(dDtEmis, hrEmit) );
	        // A data de inicio da viagem só é informada quando preenchida
	        if ( (rsMDFe.getString("DTINIVIAGEM")!=null) && (! rsMDFe.getString("DTINIVIAGEM").equals("") ) ) {
	        	java.util.Date dDtIniViag = Funcoes.sqlDateToDate(rsMDFe.getDate("DTINIVIAGEM"));	        	
	        	ide.setDhIniViagem( FuncoesMDFe300.formatarDataMDFe(dDtIniViag, hrIniViag) );
	        }
	        
	        String tpEmis = Aplicativo.TipoEmissaoMDFe;
	        ide.setTpEmis(tpEmis);
	        ide.setTpAmb(Aplicativo.AmbienteMDFe);
	        ide.setProcEmi("0");
	        ide.setVerProc(Aplicativo.VerProcMDFe);

	        // Identifica o tipo do emitente
	        sTipoEmitente = FuncoesMDFe300.getTipoEmitenteMDFe( con ); 
	        ide.setTpEmit( sTipoEmitente );
	        
            // The transport type is left out when it is blank or "4".
            if ( FuncoesMDFe300.campoValido(rsMDFe.getString( "TPTRANSP" ) ) && !(rsMDFe.getString("TPTRANSP").equals("4")) ) { // Tipo transportador diferente de "outros"
            	ide.setTpTransp(rsMDFe.getString( "TPTRANSP" ));
            }
            
            ide.setModal("1"); // Modal rodoviário
                        		
            // The starting state comes from the loading row on which setRsdoMDFe left the cursor;
            // it has to be read before the rewind and loop below move past the last row.
            // TUf.valueOf throws for a sigla that is not one of its constants.
            ide.setUFIni(TUf.valueOf( rsLocCarrMDFe.getString("SIGLAUF")));
            ide.setUFFim(TUf.valueOf( rsMDFe.getString("UFDESCARR")) );
            
        	rsLocCarrMDFe.beforeFirst();
            while(rsLocCarrMDFe.next()) {
            	ide.getInfMunCarrega().add( dadosInfMunCarrega() );
            }
        	
        	rsUFPercurMDFe.beforeFirst();
            while( rsUFPercurMDFe.next()) {
            	ide.getInfPercurso().add( dadosInfPercurso() );
            }
            
	        return ide;
		
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor, "Erro - Geração da Identificação do MDF-e!\n"+ e.toString(), true, con, e );
			}
			e.printStackTrace();
		}
		
		return ide;
		
	}
	
	// Localidade onde foi efetuado o carregamento
    private TMDFe.InfMDFe.Ide.InfMunCarrega dadosInfMunCarrega() {
    	
    	// Builds one loading municipality from the current rsLocCarrMDFe row. The code is the
    	// state's numeric IBGE code followed by the CODMUNIC text, so a code of 12 and CODMUNIC
    	// "34567" give "1234567"; an int code below 10 would give one digit fewer.
    	TMDFe.InfMDFe.Ide.InfMunCarrega  infMunCarrega = new TMDFe.InfMDFe.Ide.InfMunCarrega();
    	
    	int iCodEstado = 0;
    	
    	try {
    		
    		// Código municipio carregado
    		iCodEstado = Funcoes.getCodUFIBGE(rsLocCarrMDFe.getString("SIGLAUF"));
    		infMunCarrega.setCMunCarrega( iCodEstado + rsLocCarrMDFe.getString( "CODMUNIC" ) );
    		
	        // Descrição Municipio carregado
    		infMunCarrega.setXMunCarrega( Funcoes.tirarCaracEsp( rsLocCarrMDFe.getString( "NOMEUF" ) ) );
	        
    	} catch (Exception e) {
    		mensagem(emissor, "Erro - Geração das Informações dos Municípios de Carregamento do MDF-e!\n"+ e.toString(),"",true,e);
    		e.printStackTrace();
    	}
    	
    	return infMunCarrega;
    }
    
    // Percurso do veículo - UF
    private TMDFe.InfMDFe.Ide.InfPercurso dadosInfPercurso() {
    	
    	// Builds one route state from the current rsUFPercurMDFe row; an empty sigla leaves UFPer
    	// unset.
    	TMDFe.InfMDFe.Ide.InfPercurso  infPercurso = new TMDFe.InfMDFe.Ide.InfPercurso();
    	
    	try {
    		
    		if ( FuncoesMDFe300.campoValido(rsUFPercurMDFe.getString( "SIGLAUF" ) ) ) {
    			infPercurso.setUFPer(TUf.valueOf(rsUFPercurMDFe.getString("SIGLAUF")));
	        }
	        
    	} catch (Exception e) {
    		mensagem(emissor, "Erro - Geração das Informações do Percurso do MDF-e!\n"+ e.toString(),"",true,e);
    		e.printStackTrace();
    	}
    	
    	return infPercurso;
    }
    
    // Informações Adicionais
    private TMDFe.InfMDFe.InfAdic dadosAdicionais() {
    	
    	// Removes carriage returns, tabs and line feeds from both notes, then sets each one only
    	// when FuncoesMDFe300.campoValido accepts the cleaned text; two blank notes give an empty
    	// InfAdic.
    	TMDFe.InfMDFe.InfAdic infAdic = new TMDFe.InfMDFe.InfAdic();
    	
    	try {
    		
    		String infAdFisco = (rsMDFe.getString("INFADICINTFISCO")!=null ? rsMDFe.getString("INFADICINTFISCO").trim() : "");
    		String infCpl = (rsMDFe.getString("INFCOMPLINTCONTRIB")!=null  ? rsMDFe.getString("INFCOMPLINTCONTRIB").trim() : "");
    		
    		infCpl = infCpl.replace("\r", "").replace("\t", "").replace("\n", "");
    		infAdFisco = infAdFisco.replace("\r", "").replace("\t", "").replace("\n", "");

    		if ( FuncoesMDFe300.campoValido(infAdFisco ) ) {
	        	infAdic.setInfAdFisco( infAdFisco );
    		}
    		
	        if ( FuncoesMDFe300.campoValido(infCpl ) ) {
	        	infAdic.setInfCpl( infCpl );
	        }
    		        
    	} catch (Exception e) {
    		mensagem(emissor, "Erro - Geração das Informações Adicionais do MDF-e!\n"+ e.toString(),"",true,e);
    		e.printStackTrace();
    	}
    	
    	return infAdic;
    	
    }
	
	// Gerar as Informações do Emitente do MDFe - EMIT
	private TMDFe.InfMDFe.Emit dadosDoEmitente() {
		
		// Fills the emitter group from the company row. Names and address parts are cleaned by
		// Funcoes.tirarCaracEsp and then by FuncoesMDFe300.trataCaracEsp. The municipality code is
		// CODUF followed by CODMUNIC, and the state comes from column 16. A null required column
		// throws on trim, which ends in the catch block and returns the group as filled so far.
		TMDFe.InfMDFe.Emit emit = new TMDFe.InfMDFe.Emit();
		
		try {
			
		  emit.setCNPJ(rsInfoEmp.getString("").trim());
	      
		  if (FuncoesMDFe300.campoValido(rsInfoEmp.getString( "INSCFILIAL" ))) {
			  emit.setIE(rsInfoEmp.getString("INSCFILIAL").trim());
		  }
			
	      String xNome = FuncoesMDFe300.trataCaracEsp( Funcoes.tirarCaracEsp( rsInfoEmp.getString("RAZFILIAL").trim() ) );
	      emit.setXNome(xNome);
	      
	      String xFant = FuncoesMDFe300.trataCaracEsp( Funcoes.tirarCaracEsp( rsInfoEmp.getString("NOMEFILIAL").trim() ) );
          emit.setXFant(xFant);
	      
	      TEndeEmi tendeEmit = new TEndeEmi();
	      
	      String xLgr = FuncoesMDFe300.trataCaracEsp( Funcoes.tirarCaracEsp( rsInfoEmp.getString("ENDFILIAL").trim() ) );	      
	      tendeEmit.setXLgr(xLgr);
	      tendeEmit.setNro(rsInfoEmp.getString("NUMFILIAL").trim());
	      tendeEmit.setXBairro(FuncoesMDFe300.trataCaracEsp( Funcoes.tirarCaracEsp( rsInfoEmp.getString("BAIRFILIAL").trim() ) ));
	      
	      if ( FuncoesMDFe300.campoValido(rsInfoEmp.getString( "COMPLFILIAL" ))) {
	      	tendeEmit.setXCpl(FuncoesMDFe300.trataCaracEsp( Funcoes.tirarCaracEsp( rsInfoEmp.getString( "COMPLFILIAL" ).trim() ) ));
	      }
	      
	      tendeEmit.setCMun(rsInfoEmp.getString("CODUF").trim()+rsInfoEmp.getString("CODMUNIC").trim());
	      tendeEmit.setXMun( FuncoesMDFe300.trataCaracEsp( Funcoes.tirarCaracEsp( rsInfoEmp.getString("CIDFILIAL").trim() )));
	      tendeEmit.setUF(TUf.valueOf( rsInfoEmp.getString(16).trim()) );
	      tendeEmit.setCEP(rsInfoEmp.getString("CEPFILIAL").trim());
	      tendeEmit.setFone(rsInfoEmp.getString("FONEFILIAL").trim());
	      
	      if ( FuncoesMDFe300.campoValido(rsInfoEmp.getString( "EMAILFILIAL" ))) {
	      	tendeEmit.setEmail(rsInfoEmp.getString("EMAILFILIAL").trim());
	      }
	      
          emit.setEnderEmit(tendeEmit);
					      
		 } catch (Exception e) {
			 if ( NivelMensagens > 0 ) {
				 Funcoes.mensagemErro( emissor, "Erro - Geração Identificação do Emitente do MDF-e!\n"+ e.toString(), true, con, e );
			 }
			 e.printStackTrace();
		 }
		
		return emit;
		
	}
	
	/**
	 * Adds one InfMunDescarga per unloading row, each built from the current row of rsMunDescMDFe,
	 * which dadosMunicipiosDeDescarga also uses to match CT-e and NF-e rows.
	 */
	private TMDFe.InfMDFe.InfDoc dadosDoDocumento(){
		
		TMDFe.InfMDFe.InfDoc infDoc = new TMDFe.InfMDFe.InfDoc();
		
		try {
			
	        rsMunDescMDFe.beforeFirst();
	        while(rsMunDescMDFe.next()) {
	        	infDoc.getInfMunDescarga().add( dadosMunicipiosDeDescarga() );
	        }
	            
            return infDoc;
            
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				mensagem( emissor, "Erro - Geração das Informações dos Municípios de Descarregamento do MDF-e!\n"+e.toString(),"",true,e);
			}
			e.printStackTrace();
		}
		
		return infDoc;
		
	}
	
	/**
	 * Marshals the road data (Rodo) into a new DOM document and stores its root element as the
	 * free-content element of infModal. This is why the marshalled manifest text contains the
	 * veicTracao tag that gerarXMLEnvMDFe later searches for.
	 */
	private TMDFe.InfMDFe.InfModal dadosModal() {
		
		TMDFe.InfMDFe.InfModal infModal = new TMDFe.InfMDFe.InfModal();
		
		try {
			
			infModal.setVersaoModal("3.00");
			
			JAXBContext context = JAXBContext.newInstance(Rodo.class);

			Marshaller marshaller = context.createMarshaller();

			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();

			Document document = docBuilder.newDocument();

			marshaller.marshal(dadosRodoviarios(), document);

			Element element = document.getDocumentElement();
			
			infModal.setAny(element);
						
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor,"Erro - Geração das Informações do modal do MDF-e!\n"+e.toString(),true,con , e );
			}
			e.printStackTrace();
		}
		
		return infModal;
	}
	
	// Gerar os dados Rodoviários
	public Rodo dadosRodoviarios() {
		
		// Returns a Rodo holding only the traction vehicle; infANTT is added later by text
		// replacement in gerarXMLEnvMDFe. The insurance objects made here are not attached to
		// rodo.
		Rodo rodo = new Rodo();
		
		try {
		
			// Informações veículo de tração
			rodo.setVeicTracao(dadosVeicPrincipal());
			
			// Dados da seguradora - ainda não incluídos no modal
			new TMDFe.InfMDFe.Seg();
			TMDFe.InfMDFe.Seg.InfSeg infSeg = new TMDFe.InfMDFe.Seg.InfSeg();
			infSeg.setXSeg("Seguradora XYZ");
			infSeg.setCNPJ("");
						
		} catch (Exception e) {
			if ( Aplicativo.NivelMensagens > 0 ) {
				Funcoes.mensagemErro( null, "Erro - Geração dos dados Rodoviários do MDF-e!\n"+e.toString(), true, Aplicativo.con, e );
			}
			e.printStackTrace();
		}
		
		return rodo;
		
	}
	
    /**
     * Builds the traction vehicle from the first vehicle row, setting each optional field only
     * when it passes campoValido. The licensing state and owner group are read only when an owner
     * row exists. The owner group itself also depends on the PROPNAOEMIT value.
     */
    private Rodo.VeicTracao dadosVeicPrincipal() {
    	
    	Rodo.VeicTracao veicTracao = new Rodo.VeicTracao();
    	
    	try {
    		
    		// Código Interno - Item Opcional
    		if ( FuncoesMDFe300.campoValido(rsVeicTracMDFe.getString( "CODINTER" ) ) ) {
    			veicTracao.setCInt(rsVeicTracMDFe.getString( "CODINTER" ));
    		}
    		
    		// Capacidade em Kg - Item Opcional
    		if ( FuncoesMDFe300.campoValido(rsVeicTracMDFe.getString( "CAPACIDKG" ) ) ) {
    			veicTracao.setCapKG(rsVeicTracMDFe.getString( "CAPACIDKG" ));
    		}
    		
    		// Capacidade em M3 - Item Opcional
    		if ( FuncoesMDFe300.campoValido(rsVeicTracMDFe.getString( "CAPACIDM3" ) ) ) {
    			veicTracao.setCapM3(rsVeicTracMDFe.getString( "CAPACIDM3" ));
    		}
    		    	    		
    		// placa do veículo
    		if ( FuncoesMDFe300.campoValido(rsVeicTracMDFe.getString( "PLACA" ) ) ) {
    			veicTracao.setPlaca(rsVeicTracMDFe.getString( "PLACA"));
    		}
    		
    		// Tara - Item Opcional
    		if ( FuncoesMDFe300.campoValido(rsVeicTracMDFe.getString( "TARA" ) ) ) {
    			veicTracao.setTara(rsVeicTracMDFe.getString( "TARA" ));
    		}
    		    		
    		// Tipo de rodado
    		if ( FuncoesMDFe300.campoValido(rsVeicTracMDFe.getString( "TIPORODADO" ) ) ) {
    			veicTracao.setTpRod(rsVeicTracMDFe.getString( "TIPORODADO" ));
    		}
    		
    		// Tipo de carroceria
    		if ( FuncoesMDFe300.campoValido(rsVeicTracMDFe.getString( "TIPOCARROC" ) ) ) {
    			veicTracao.setTpCar(rsVeicTracMDFe.getString( "TIPOCARROC" ));
    		}
    		    		
    		// UF do Licenciamento do veículo
    		if ( bPropVeicTracMDFe ) {
    			if ( FuncoesMDFe300.campoValido(rsPropVeicTracMDFe.getString( "SIGLAUF" ) ) ) {
    				veicTracao.setUF(br.com.swconsultoria.mdfe.schema_300.mdfeModalRodoviario.TUf.valueOf(rsPropVeicTracMDFe.getString( "SIGLAUF" ) ) );
    			}
    			
	    		// Grupo de dados do proprietário do veículo, conforme PROPNAOEMIT
	            if ( rsPropVeicTracMDFe.getString( "PROPNAOEMIT" ) != null ) {
	            	if ( rsPropVeicTracMDFe.getString( "PROPNAOEMIT" ).equals("") ) {
	            		veicTracao.setProp(dadosVeicTracaoProp());
	            	}
	            }
    		}
    		
            // Grupo de Condutores(motoristas)
    		veicTracao.getCondutor().add(dadosVeicTracaoCondutor());
			            
    	} catch (Exception e) {
    		if ( Aplicativo.NivelMensagens > 0 ) {
    			Funcoes.mensagemErro(null,"" + e.toString(),true,Aplicativo.con,e);
    		}
    		e.printStackTrace();
    	}
    	
    	return veicTracao;
    }
    
    // Preenchimento condicional
    private Rodo.VeicTracao.Prop dadosVeicTracaoProp() {
    	
    	// Fills the owner group from the first owner row. An RNTRC shorter than 8 characters is
    	// passed through Funcoes.strZero with width 8. A blank state registration becomes
    	// "ISENTO". A null NOMERAZAO throws on trim, so the name is left out and the error is
    	// shown only when messages are enabled.
    	Rodo.VeicTracao.Prop prop = new Rodo.VeicTracao.Prop();
    	
    	try {    		
    		
    		if ( FuncoesMDFe300.campoValido(rsPropVeicTracMDFe.getString( "" ) ) ) {
    			String sRNTRC = rsPropVeicTracMDFe.getString( "" ).trim();
    			if (sRNTRC.length() < 8) sRNTRC = Funcoes.strZero(sRNTRC, 8); 
    			prop.setRNTRC(sRNTRC);
			}    		
    		
    		if ( FuncoesMDFe300.campoValido(rsPropVeicTracMDFe.getString( "" ) ) ) {
    			prop.setCNPJ(Funcoes.ajustaParam( rsPropVeicTracMDFe.getString( "" ) ) );
			}

    		if ( FuncoesMDFe300.campoValido(rsPropVeicTracMDFe.getString( "" ) ) ) {
    			prop.setCPF(Funcoes.ajustaParam( rsPropVeicTracMDFe.getString( "" ) ) );
			}    		
    		
    		// Inscrição estadual ou ISENTO
    		if ( FuncoesMDFe300.campoValido(rsPropVeicTracMDFe.getString( "INSCEST" ) ) ) {
    			prop.setIE(Funcoes.ajustaParam( rsPropVeicTracMDFe.getString( "INSCEST" ) ) );  
    		} else {
    			prop.setIE("ISENTO");
    		}
    		
    		// Tipo do proprietário do veículo
    		if ( (rsPropVeicTracMDFe.getString( "TIPOPROP" ) != null)) {
    			prop.setTpProp(rsPropVeicTracMDFe.getString( "TIPOPROP" ));    			
    		}
    		
    		if ( FuncoesMDFe300.campoValido(rsPropVeicTracMDFe.getString( "SIGLAUF" ) ) ) { 
    			prop.setUF(br.com.swconsultoria.mdfe.schema_300.mdfeModalRodoviario.TUf.valueOf( rsPropVeicTracMDFe.getString( "SIGLAUF" ) ) );
    		}
    		    		
    		// Nome, razão social, xNome
    		String xNome = FuncoesMDFe300.trataCaracEsp( Funcoes.tirarCaracEsp( rsPropVeicTracMDFe.getString( "NOMERAZAO" ).trim() ) );
    		if ( FuncoesMDFe300.campoValido(xNome ) ) {
    			prop.setXNome(xNome);
    		}
    		
    	} catch (Exception e) {
    		if ( Aplicativo.NivelMensagens > 0 ) {
    			Funcoes.mensagemErro(null,"" + e.toString(),true,Aplicativo.con,e);    			
    		}
    		e.printStackTrace();
    	}
    	
    	return prop;
    }
    
    /**
     * Builds one driver from the current driver row; a null NOME throws on trim before the name is
     * set, and the driver is returned without it.
     */
    private Rodo.VeicTracao.Condutor dadosVeicTracaoCondutor() {
    	
    	Rodo.VeicTracao.Condutor condutor = new Rodo.VeicTracao.Condutor();
    	
    	try {
    		
    		if ( FuncoesMDFe300.campoValido(rsCondVeicTracMDFe.getString( "" ) ) ) {
    			condutor.setCPF(Funcoes.ajustaParam( rsCondVeicTracMDFe.getString( "" ) ) );    			
    		}
    		    		
    		String xNome = FuncoesMDFe300.trataCaracEsp( Funcoes.tirarCaracEsp( rsCondVeicTracMDFe.getString( "NOME" ).trim() ) );
    		if ( FuncoesMDFe300.campoValido(xNome ) ) {
    			condutor.setXNome(xNome);
    		}    		
    		
    	} catch (Exception e) {
    		if ( Aplicativo.NivelMensagens > 0 ) {
    			Funcoes.mensagemErro(null,"Erro - Geração dos Condutores do MDF-e!\n" + e.toString(),true,Aplicativo.con,e);    			
    		}
    		e.printStackTrace();
    	}
    	
    	return condutor;
    }
	
    /**
     * Returns a trailer with every field set to null, except an owner whose RNTRC is also null.
     */
    private Rodo.VeicReboque dadosVeicReboque() {
    	
    	Rodo.VeicReboque veicReboque = new Rodo.VeicReboque();
    	
    	try {
    		
    		veicReboque.setCInt(null);
    		veicReboque.setCapKG(null);
    		veicReboque.setCapM3(null);
    		veicReboque.setPlaca(null);
    		veicReboque.setTara(null);
    		veicReboque.setProp(dadosVeiculoReboqueProp());
			
		} catch (Exception e) {
			if ( Aplicativo.NivelMensagens > 0 ) {
				Funcoes.mensagemErro(null,"Erro - Geração dos Reboques do MDF-e!\n" + e.toString(),true,Aplicativo.con,e);
			}
            e.printStackTrace();
		}
    	
    	return veicReboque;
    	
    }
    
    private Rodo.VeicReboque.Prop dadosVeiculoReboqueProp() {
    	
    	Rodo.VeicReboque.Prop prop = new Rodo.VeicReboque.Prop();
    	
    	try {    		
    		
    		prop.setRNTRC(null);
    		
    	} catch (Exception e) {
    		if ( Aplicativo.NivelMensagens > 0 ) {
    			Funcoes.mensagemErro(null,"Erro - Geração dos Reboques do MDF-e!\n" + e.toString(),true,Aplicativo.con,e);
    		}
    		e.printStackTrace();
    	}
    	
    	return prop;
    }
    
    /**
     * Returns a toll voucher group containing one device entry from dadosValePedDisp.
     */
    private Rodo.InfANTT.ValePed dadosValePed() {
    	
    	Rodo.InfANTT.ValePed valePed = new Rodo.InfANTT.ValePed();    	
        
    	try { 
    	    
	    	valePed.getDisp().add(dadosValePedDisp());
    		
    	} catch (Exception e) {
			if ( Aplicativo.NivelMensagens > 0 ) {
				Funcoes.mensagemErro(null,"Erro - Geração dos Pedágios do MDF-e!\n" + e.toString(),true,Aplicativo.con,e);
			}
			e.printStackTrace();
		}
    	
    	return valePed;
    	
    }
    
    /**
     * Uses the branch tax id, without formatting, as the device supplier's CNPJ.
     */
    private Rodo.InfANTT.ValePed.Disp dadosValePedDisp() {
    	
    	Rodo.InfANTT.ValePed.Disp disp = new Rodo.InfANTT.ValePed.Disp();    	
    	    	
    	try {
    		
    		disp.setCNPJForn(Funcoes.getCNPJFilialSemForm(con));
	        
		} catch (Exception e) {
			if ( Aplicativo.NivelMensagens > 0 ) {
				Funcoes.mensagemErro(null,"Erro - Geração dos Pedágios do MDF-e!\n" + e.toString(),true,Aplicativo.con,e);
			}
			e.printStackTrace();
		}
    	
    	return disp;
    	
    }
	
	/**
	 * Fills the totals group. The unit is always "01"; gross weight is formatted with 4 decimals
	 * and goods value with 2. When either column is null an error dialog appears, but the group is
	 * still returned without that field.
	 */
	private TMDFe.InfMDFe.Tot dadosTotais() {
		
		TMDFe.InfMDFe.Tot total = new TMDFe.InfMDFe.Tot();
		
		try {
			
	        // Unidade de medida - FIXA
	        // 01 - Kg
	        // 02 - Toneladas	       
	        total.setCUnid("01");
	        
	        // Peso Bruto total das mercadorias transportadas
	        if ( rsMDFe.getString("PESOBRUTOTOT") != null ) {
	        	String vQCarga = Funcoes.transValor(rsMDFe.getString("PESOBRUTOTOT").trim(),4,false);
	        	total.setQCarga(vQCarga);
	        } else {
	        	Funcoes.mensagemErro( emissor, "Erro - Peso Bruto total das mercadorias não informado!" );
	        }
						
			// Número total de NFe
			if ( rsMDFe.getString( "" ) != null ) {
				total.setQNFe(rsMDFe.getString( "" ));
			}
			
			// Número total de CTe
			if ( rsMDFe.getString( "" ) != null ) {
				total.setQCTe(rsMDFe.getString( "" ));
			}
			
	        // Valor total da mercadoria transportada.
			if ( rsMDFe.getString("VLRTOTMERCCARGA") != null ) {
				String vCarga = Funcoes.transValor(rsMDFe.getString("VLRTOTMERCCARGA").trim(),2,false);
	        	total.setVCarga(vCarga);
	        } else {
	        	Funcoes.mensagemErro( emissor, "Erro - Valor total das mercadorias não informado!" );
	        }
	        
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor, "Erro - Geração dos Totais do MDF-e!\n"+e.toString(), true, con, e );
			}
			e.printStackTrace();
		}
		
		return total;
	}

	/**
	 * Static because it reads only the static seal cursor; it returns one Lacres element for the
	 * current row, with no number when the LACRE column fails campoValido.
	 */
	private static TMDFe.InfMDFe.Lacres dadosLacre() {
		
		TMDFe.InfMDFe.Lacres lacres = new TMDFe.InfMDFe.Lacres();
		
		try {
			
			if ( FuncoesMDFe300.campoValido(rsLacresMDFe.getString("LACRE") ) ) { 
				lacres.setNLacre( rsLacresMDFe.getString("LACRE"));
			}
			
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor, "Erro - Geração dos dados dos Lacres do MDF-e!\n"+ e.toString(), true, con, e );
			}
			e.printStackTrace();
		}
		
		return lacres;
	}
	
	/**
	 * Builds one unloading municipality from the current rsMunDescMDFe row and attaches the CT-e
	 * and NF-e rows whose CODMUNIC matches it. Both document cursors are rewound and fully scanned
	 * again for every municipality. A null CODMUNIC in a document row throws, and the remaining
	 * documents for that municipality are skipped.
	 */
	private TMDFe.InfMDFe.InfDoc.InfMunDescarga dadosMunicipiosDeDescarga() {
		
		TMDFe.InfMDFe.InfDoc.InfMunDescarga infMunDescarga = new TMDFe.InfMDFe.InfDoc.InfMunDescarga();
		
		int iCodEstado = 0;
		
		try {
			
			if (bMunDescMDFe) {
								
				// Código do município informante
				if ( FuncoesMDFe300.campoValido(rsMunDescMDFe.getString( "CODMUNIC" ) ) ) {
					// The municipality code is the state's IBGE number followed by CODMUNIC, as
					// for loading municipalities.
					iCodEstado = Funcoes.getCodUFIBGE(rsMunDescMDFe.getString("SIGLAUF"));
					infMunDescarga.setCMunDescarga(iCodEstado + rsMunDescMDFe.getString( "CODMUNIC") );
				} else {
					Funcoes.mensagemErro( emissor, "Erro - Município de Descarregamento do MDF-e não informado!" );
				}
				
				// Nome do Município de Descarga
				if ( FuncoesMDFe300.campoValido(rsMunDescMDFe.getString( "NOMEMUNIC" ) ) ) {
					infMunDescarga.setXMunDescarga( Funcoes.tirarCaracEsp( rsMunDescMDFe.getString( "NOMEMUNIC" ) ) );
				}
				
			}
			
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor, "Erro - Geração do Município de Descarregamento do MDF-e!\n"+ e.toString(), true, con, e );
			}
			e.printStackTrace();
		}

		// A separate try block means a failure while matching documents does not lose the code and
		// name already set above.
		try {
						
			rsCTeMDFe.beforeFirst();
            while(rsCTeMDFe.next()) {
            	// Só incluir os CT-e do município de descarga atual
            	if ( ! rsCTeMDFe.getString( "CODMUNIC" ).equals( rsMunDescMDFe.getString("CODMUNIC"))) {
            		continue;
            	}
            	infMunDescarga.getInfCTe().add( dadosInfCTe() );
            }
            
            rsNFeMDFe.beforeFirst();
            while( rsNFeMDFe.next()) {
            	// Só incluir as NF do município de descarga atual
            	if ( ! rsNFeMDFe.getString( "CODMUNIC" ).equals( rsMunDescMDFe.getString("CODMUNIC"))) {
            		continue;
            	}
            	infMunDescarga.getInfNFe().add( dadosInfNFe() );
            }
            
			
		} catch (Exception e ) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor, "" + e.toString(), true, con, e );
			}
			e.printStackTrace();
		}
		
		return infMunDescarga;
	}
	
	// Identificação dos CTe dos documentos de transporte
	private TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfCTe dadosInfCTe() {
		
		// Returns one CT-e reference for the current CT-e row; an invalid key leaves it empty.
		TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfCTe infCTe = new TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfCTe();
		
		try {			
			if ( FuncoesMDFe300.campoValido(rsCTeMDFe.getString( "CHAVECTE" ) ) ) {
				infCTe.setChCTe( rsCTeMDFe.getString( "CHAVECTE" ));
    		}			
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor, ""+ e.toString(), true, con, e );
			}
			e.printStackTrace();
		}
		
		return infCTe;
	}
	
	/**
	 * Returns one NF-e reference for the current row and records its sale code in iCodVenda, so
	 * after the loop iCodVenda holds the sale of the last matching row with a valid key.
	 */
	private TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfNFe dadosInfNFe() {
		
		TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfNFe infNFe = new TMDFe.InfMDFe.InfDoc.InfMunDescarga.InfNFe();
		
		try {
			
			if ( FuncoesMDFe300.campoValido(rsNFeMDFe.getString( "CHAVENFE" ) ) ) {
				infNFe.setChNFe( rsNFeMDFe.getString( "CHAVENFE" ));
				iCodVenda = rsNFeMDFe.getInt( "CODVENDA" );
    		}
			
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor, ""+e.toString(), true, con, e );
			}
			e.printStackTrace();
		}
		
		return infNFe;
	}
	
	/**
	 * Marshals the manifest as its root element without indentation and without an XML
	 * declaration, because JAXB_FRAGMENT is true. It then strips line breaks and encoded carriage
	 * returns so the text can be searched and patched by exact tag strings.
	 */
	private String strValueOf(TMDFe MDFe) throws JAXBException {
		
		String xml;
			
		JAXBContext context = JAXBContext.newInstance(TMDFe.class);
		Marshaller marshaller = context.createMarshaller();
		
		JAXBElement<TMDFe> element = new ObjectFactory().createMDFe(MDFe);
		
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
		marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);		
		StringWriter sw = new StringWriter();
		marshaller.marshal(element, sw);
				
		xml = sw.toString();
		
		xml = xml.replaceAll("", "");
		xml = xml.replaceAll("", "");
		xml = xml.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll(System.lineSeparator(), "");
		xml = xml.replaceAll("&#13;", ""); // retira caracter invisivel &#13;
		xml = xml.replace("", "");
		xml = xml.replace("", "");
		xml = xml.replace("", "");
		xml = xml.replace("", "");
		xml = xml.replace("", "");
		
		
		return xml;
	}
	
	// Assinar xml da MDFe
	public boolean assinarXMLEnvMDFe() {		
		
		// Signs the unsigned send file into arquivoXmlEnvMDFeAssin through AssinarXml and updates
		// the manifest status on success. It returns false without signing when the unsigned file
		// is missing. The paths must already be set by key generation.
		boolean bRetorno = false;
		
		try {	
					
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Assinando a MDF-e - Aguarde...", "Emissor MDFe", 2 );
			}
			
			// Verifica se o xml do EnviMDFe existe na pasta EnvMDFe
			File fArq1 = new File( arquivoXmlEnvMDFe );
			if (! fArq1.exists()) {			
				mensagem(null,"Erro - Arquivo XML: "+arquivoXmlEnvMDFe+" não encontrado!","",false);
				return false;		
			}
						
			// Assinar MDFe
			AssinarXml assinarXml = new AssinarXml();
			
			bRetorno = assinarXml.assinar( arquivoXmlEnvMDFe,  arquivoXmlEnvMDFeAssin, "1", CodDocFisc);
			
			if (bRetorno) {
				FuncoesMDFe300.setStatusMDFe( rsMDFe.getInt("CODMDFE"), "" );
				if ( NivelMensagens > 1 ) {
					Funcoes.mensagemTemp( "XML EnviMDFe "+arquivoXmlEnvMDFe+" Assinado com sucesso!", "Emissor MDFe", 4 );
				}
			}
			else {
				mensagem( null,"Erro - xml não assinado!","", false );
			}
			
		} catch (Exception e) {
			mensagem( null,"Erro - Assinando XML do MDF-e!\n"+e.toString(),"", true, e );
			e.printStackTrace();
		}
		
		return bRetorno;
		
	}
	
	/**
	 * Checks the signed send file against an XSD below Aplicativo.pastaSistema. It returns false
	 * when either file is missing. Validator errors go to arquivoErrosValid, which is deleted
	 * first so an old list is not shown, and the list is opened only when messages are enabled.
	 */
	public boolean validarXMLEnvMDFe() {
		
		boolean bRetorno = false;
		
		try {			
			
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Validando a MDF-e - Aguarde...", "Emissor MDFe", 2 );
			}
										
			String xsd = Aplicativo.pastaSistema;
			xsd = xsd + "";
			xsd = xsd + ""; // xsd com o nome do arquivo
			File fArq1 = new File(xsd);
			if (! fArq1.exists()) {			
				mensagem(null,"Erro - Arquivo XSD: "+xsd+" não encontrado!","",false);
				return false;		
			}
						
			fArq1 = new File( arquivoXmlEnvMDFeAssin );
			if (! fArq1.exists()) {			
				mensagem(null,"Erro - Arquivo XML: "+arquivoXmlEnvMDFeAssin+" não encontrado!","",false);
				return false;		
			}
			
			File arqAnt = new File( arquivoErrosValid );
			arqAnt.delete();
			ValidarXml validarXml = new ValidarXml();
			
			bRetorno = validarXml.validate( arquivoXmlEnvMDFeAssin,  xsd, arquivoErrosValid);
									
			if (bRetorno) {				
				if ( NivelMensagens > 1 ) {
					Funcoes.mensagemTemp( "XML EnviMDFe "+arquivoXmlEnvMDFeAssin+" Validado com Sucesso!", "Emissor MDFe", 2 );
				}
				FuncoesMDFe300.setStatusMDFe( rsMDFe.getInt("CODMDFE"), "" );
			}
			else {
				if ( NivelMensagens > 0 ) {
					Funcoes.mostraArq( arquivoErrosValid,"Visualização dos Erros de Validação do XML" );
				}
			}
			
		} catch (Exception e) {
			mensagem( emissor,"Erro - Chamando validação do XML: "+e.toString(),"", true, e );
			e.printStackTrace();
		}
		
		return bRetorno;
	}
	
	/**
	 * Sends the signed file and records the response. The key is read back from the database, so
	 * gerarXMLEnvMDFe must have stored it. The response is saved to arquivoXmlRetEnvMDFe, which
	 * gerarMDFeProc needs, and analysed into the four status flags. The result is true only when
	 * authorized; an empty response returns false and leaves the flags unchanged.
	 */
	public boolean enviarXMLEnvMDFe() {
		
		boolean bRetorno=false;
		
		try {			
			
			String sChaveMDFe = "";
									
			sChaveMDFe = FuncoesMDFe300.getChaveMDFe(con,rsMDFe.getInt("CODMDFE"));
			
			if (sChaveMDFe == null || sChaveMDFe.equals("")) {
				Funcoes.mensagemTemp( "MDF-e sem Chave de acesso! - Não será enviada!", "Emissor MDFe", 3 );
				return false;
			}
			
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Enviando a MDF-e - Aguarde...", "Emissor MDFe", 2 );
			}
			
			EnviarXml enviarXml = new EnviarXml( );
			
			File fArq1 = new File( arquivoXmlEnvMDFeAssin );
			if (! fArq1.exists()) {			
				mensagem(null,"Erro - Arquivo XML: "+arquivoXmlEnvMDFeAssin+" não encontrado!","",false);
				return false;		
			}
			
			int nivel = Aplicativo.NivelMensagens; 
			// The application-wide message level is set to this emitter's level for the
			// transmission and restored right after it.
			Aplicativo.setNivelMensagens( NivelMensagens );
			
			String xmlEnviMDFeRetorno = enviarXml.transmitir(arquivoXmlEnvMDFeAssin, CodDocFisc);
			
			Aplicativo.setNivelMensagens( nivel );
			
            if (xmlEnviMDFeRetorno == null || xmlEnviMDFeRetorno.equals("")  ) {
                return false;
            }
            
            // Obtem o retorno da solicitação da MDFe
            FuncoesMDFe300.obtemRetorno( xmlEnviMDFeRetorno );
            
            // Mensagem sobre o retorno solicitado
            if ( NivelMensagens > 1 ) {
            	Funcoes.mensagemInforma(null, "Retorno SEFAZ:" + "\n" + 
                		 			 "Código: " + FuncoesMDFe300.getcStat() + "\n" + 
                		 			 "Motivo: " + FuncoesMDFe300.getMotivo());
            }
			
			Funcoes.gravaArq( arquivoXmlRetEnvMDFe, xmlEnviMDFeRetorno );
			
			int iCodMDFe = rsMDFe.getInt("CODMDFE");
			
			// The returned array is read in a fixed order: authorized, not authorized,
			// authorized-first flag, still processing.
			boolean[] abRetorno = FuncoesMDFe300.analisarRetornoMDFe( xmlEnviMDFeRetorno, iCodMDFe,"2", NivelMensagens );

			bAutorizada = abRetorno[0];
			bNaoAutorizada = abRetorno[1];
			bAutPrim = abRetorno[2];
			bEmProcessamento = abRetorno[3];
			bRetorno = abRetorno[0];
			
		} catch (Exception e) {
			mensagem( emissor,"Erro - Enviando Lote do MDF-e!\n"+e.toString(),"", true, e );
			e.printStackTrace();
		}
		
		return bRetorno;
	}
	
	/**
	 * Repeats the response analysis on the saved response file without sending again, setting the
	 * same four flags.
	 */
	public boolean analizarRetEnvMDFe(int iCodMDFe) {
		
		boolean bRetorno = false;
			
		try {			
			
			File fArq1 = new File( arquivoXmlRetEnvMDFe );
			if (! fArq1.exists()) {			
				mensagem(null,"Erro - Arquivo XML: "+arquivoXmlRetEnvMDFe+" não encontrado!","",false);
				return false;		
			}

			String xmlRet = FuncoesMDFe300.arqXmlToString( arquivoXmlRetEnvMDFe );

			boolean[] abRetorno = FuncoesMDFe300.analisarRetornoMDFe( xmlRet, iCodMDFe,"2", NivelMensagens );
			
			bAutorizada = abRetorno[0];
			bNaoAutorizada = abRetorno[1];
			bAutPrim = abRetorno[2];
			bEmProcessamento = abRetorno[3];
			bRetorno = abRetorno[0];
			
		} catch (Exception e) {
			mensagem( emissor,"Erro - Enviando Lote do MDF-e!\n"+e.toString(),"", true, e );
			e.printStackTrace();
		}
		
		return bRetorno;
	}
	
	public boolean getAutorizada() {
		return bAutorizada;
	}
	
	public boolean getNaoAutorizada() {
		return bNaoAutorizada;
	}
		
	/**
	 * Combines the signed send file and the saved response into the distribution (proc) XML and
	 * writes it to the proc path and to the repository path. An empty result from GerarMDFeProc,
	 * or either input file missing, returns false.
	 */
	public boolean gerarMDFeProc(int iCodMDFe) {
		
		boolean bRetorno = false;
		
		try {
		
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Gerando a MDF-e de distribuição - Aguarde...", "Emissor MDFe", 2 );
			}
						
			File fArq1 = new File( arquivoXmlEnvMDFeAssin );
			if (! fArq1.exists()) {	
				Funcoes.mensagemTemp( "Erro - Arquivo do xml de envio: "+arquivoXmlEnvMDFeAssin+" não encontrado!", "Emissor MDFe", 4 );
				return false;
			}
			
			GerarMDFeProc gerarMDFeProc = new GerarMDFeProc(); 
			String xmlMDFeProc = "";
			
			// Gerar xml xmlMDFeProc à partir do xml de resposta e do xml de envio
			fArq1 = new File( arquivoXmlRetEnvMDFe );
			if (! fArq1.exists()) {			
				Funcoes.mensagemTemp( "Erro - Arquivo do xml do retorno de envio: "+arquivoXmlRetEnvMDFe+" não encontrado!", "Emissor MDFe", 4 );
				return false;
			}

			xmlMDFeProc = gerarMDFeProc.gerarXmlMDFeProc( arquivoXmlEnvMDFeAssin, arquivoXmlRetEnvMDFe, CodDocFisc);
			
			if (xmlMDFeProc.equals("")) { 
				Funcoes.mensagemTemp( "Erro - Arquivo do xml Processado não foi gerado!", "Emissor MDFe", 4 );
				return false;
			}
			
			// Grava xml MDFe já Processado			
			Funcoes.gravaArq( arquivoXmlMDFeProc, xmlMDFeProc );
			Funcoes.gravaArq( arquivoXmlMDFeRepos, xmlMDFeProc ); // grava uma cópia na pasta de repositório
			
			// Copiando o arquivo para a pasta do repositorio
			String sPasta = arquivoXmlMDFeProc;
			
			//Grava o xml MDFeProc na pasta do repositório
	        if ( ! arquivoXmlMDFeProc.substring( 0, 1 ).equals( arquivoXmlMDFeRepos.substring( 0, 1) ) ) {
	            new File(sPasta.replace("xml-proc", "xml-repos")).getParentFile().mkdirs();
	            Funcoes.gravaArq( sPasta.replace("xml-proc", "xml-repos"), xmlMDFeProc);
	        }
						
			if ( NivelMensagens > 1 ) {
				Funcoes.mensagemTemp( "MDF-e de distribuição gerada em:\n"+arquivoXmlMDFeProc, "Emissor MDFe", 3 );
			}
			
			bRetorno = true;
					
		} catch (Exception e) {
			mensagem( emissor,"Erro - Gerando MDFeProc!\n"+e.toString(),"", true, e );
			e.printStackTrace();
		}
		
		return bRetorno;
	}
	
/**
 * Prints or previews the DAMDFE through EPrinterJob and always also exports a PDF into the DAMDFE
 * folder. When the given XML is missing, the repository copy is written to that path first.
 */
public boolean emitirDAMDFE(boolean bVisualizar, String sArqXml, String sStatus, int iCodMDFe) {
		
		boolean bRetorno = false;
		String sDocto = "";
		String sArqXmlRepos = arquivoXmlMDFeRepos;
		String sNomeQrCode = "";
		
		try {			
			
			File fArq1 = new File( sArqXml );
			if (! fArq1.exists()) {
				
				File fArq2 = new File( sArqXmlRepos );
				if (fArq2.exists()) {
					Funcoes.mensagemTemp( "Buscando MDF-e de distribuição no Repositório - Aguarde...", "Emissor MDFe", 3 );
					String sXmlMDFeProc = FuncoesMDFe300.arqXmlToString( arquivoXmlMDFeRepos );
					Funcoes.gravaArq( sArqXml, sXmlMDFeProc );
				}
		        
			}
			
			// File.exists checks the disk again, so a copy just restored from the repository
			// passes this check.
			if (! fArq1.exists()) {			
				mensagem(emissor,"Erro - Arquivo XML: "+sArqXml+" não encontrado!","",false);
				return false;		
			}
			
			String sBaseXml = ""; 
			if ( sStatus.equals("") ) {
				sBaseXml = "";
				sDocto = "";
			}
			else {
				sBaseXml = "";
				sDocto = "";
			}
			
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Emitindo "+sDocto+" - Aguarde...", "Emissor MDFe", 2 );
				Aplicativo.setOcorr( "Emitindo "+sDocto+""+Aplicativo.IDarqXml );
			}
			
			org.w3c.dom.Document document = null;
			document = JRXmlUtils.parse( JRLoader.getLocationInputStream( sArqXml ) );
			
			EPrinterJob dlGr = null;
										
	        HashMap<String, Object> hParam = new HashMap<String, Object>();
	        
	        hParam.put("XML_DATA_DOCUMENT", document);
	        hParam.put("XML_FILE", sArqXml);
	        hParam.put("BASEXML", sBaseXml);
	        hParam.put( "SITEDESEN", Aplicativo.sSiteDesen );
	        
	        hParam.put("Logotipo", Aplicativo.pastaSistema + "/erp/imagens/logoemp.jpg");
	        hParam.put("SUBREPORT_DIR", "");
	        
	        String sLayout = "";
	        String ArqPDF = "";
	        
			ArqPDF = pastaDAMDFeMes(iCodMDFe) + "/" + nomeArqDAMDFe;
	        String sTituloRel = "DAMDFE";
			
			if ( Aplicativo.FormatoDAMDFe.equals("2") ) {
				if ( sStatus.equals("") ) {
					sLayout = "";							
				}
				else {
					sLayout = "";
				}
				sTituloRel = sDocto+" - Paisagem";
			}
			else {
				if ( sStatus.equals("") ) {
					sLayout = "";  
				}
				else {
					sLayout = "";  
				}
				sTituloRel = sDocto+" - Retrato";
			}
			
	        String sFiltros = "";
	        
		    dlGr = new EPrinterJob( sLayout, sTituloRel, sFiltros, (JInternalFrame)emissor, hParam, con );
					
			if ( bVisualizar ) {
				dlGr.setVisible( true );
			}
			else {
				// Printing without preview uses JasperPrintManager with the print dialog shown.
				JasperPrintManager.printReport(dlGr.getRelatorio(),true);
			}
			
			byte[] pdf = JasperExportManager .exportReportToPdf(dlGr.getRelatorio());				
			// The dated DAMDFE folder is created before the PDF is written.
			new File(ArqPDF).getParentFile().mkdirs();
			
			FileOutputStream fos = new FileOutputStream(ArqPDF);			
			fos.write(pdf);
			fos.close();
			fos = null;
	        				
			if ( sStatus.equals("") ) {
				FuncoesMDFe300.setStatusDAMDFe( iCodMDFe,"" );
			}
			
		} catch (Exception e) {
			mensagem( emissor,"Erro - Emitindo "+sDocto+"!\n"+e.toString(),"", true, e );
			e.printStackTrace();
		}
		
		return bRetorno;
	}
	
/**
 * Same flow as emitirDAMDFE but with the damdfeV1 layout for every format and a different
 * parameter set. It does not create the PDF folder, so the folder must already exist.
 */
public boolean emitirDAMDFE1(boolean bVisualizar, String sArqXml, String sStatus, int iCodMDFe) {
	
	boolean bRetorno = false;
	String sDocto = "";
	String sArqXmlRepos = arquivoXmlMDFeRepos;
	String sNomeQrCode = "";
	
	try {			
		
		File fArq1 = new File( sArqXml );
		if (! fArq1.exists()) {
			
			File fArq2 = new File( sArqXmlRepos );
			if (fArq2.exists()) {
				Funcoes.mensagemTemp( "Buscando MDF-e de distribuição no Repositório - Aguarde...", "Emissor MDFe", 3 );
				String sXmlMDFeProc = FuncoesMDFe300.arqXmlToString( arquivoXmlMDFeRepos );
				Funcoes.gravaArq( sArqXml, sXmlMDFeProc );
			}
	        
		}
		
		if (! fArq1.exists()) {			
			mensagem(emissor,"Erro - Arquivo XML: "+sArqXml+" não encontrado!","",false);
			return false;		
		}
		
		String sBaseXml = ""; 
		if ( sStatus.equals("") ) {
			sBaseXml = "";
			sDocto = "";
		}
		else {
			sBaseXml = "";
			sDocto = "";
		}
		
		if ( NivelMensagens > 0 ) {
			Funcoes.mensagemTemp( "Emitindo "+sDocto+" - Aguarde...", "Emissor MDFe", 2 );
			Aplicativo.setOcorr( "Emitindo "+sDocto+""+Aplicativo.IDarqXml );
		}
		
		org.w3c.dom.Document document = null;
		document = JRXmlUtils.parse( JRLoader.getLocationInputStream( sArqXml ) );
					
        String sFiltros = "";        
        String sLayout = "";
        String sSTS = "";
        
		String sTituloRel = "DAMDFE";
		if ( Aplicativo.FormatoDAMDFe.equals("2") ) {
			if ( sStatus.equals("") ) {
				sLayout = "/erp/mdfe/damdfe/damdfeV1.jasper";
			}
			else {
				sLayout = "/erp/mdfe/damdfe/damdfeV1.jasper";
			}
			sTituloRel = sDocto+" - Paisagem";
		}
		else {
			if ( sStatus.equals("") ) {
				sLayout ="/erp/mdfe/damdfe/damdfeV1.jasper";
			}
			else {
				sLayout ="/erp/mdfe/damdfe/damdfeV1.jasper";
			}
			sTituloRel = sDocto+" - Retrato";
		}
		
		EPrinterJob dlGr = null;

		HashMap<String, Object> hParam = new HashMap<String, Object>();
	
		hParam.put( "XML_DATA_DOCUMENT", document );
		hParam.put( "titulo", sTituloRel );
        hParam.put( "infogeral", "" );
        hParam.put( "filtro", sFiltros );
        hParam.put( "logo", Aplicativo.pastaSistema+"/erp/imagens/logoemp.jpg" );
        hParam.put( "diretoriorel", "" );
        hParam.put( "status", "2" );
        hParam.put( "BASEXML", sBaseXml );
        hParam.put( "SITEDESEN", Aplicativo.sSiteDesen );
        hParam.put("REPORT_LOCATE", "");
        hParam.put("SUBREPORT_DIR", "");
        
		String ArqPDF = "";
		ArqPDF = pastaDAMDFeMes(iCodMDFe) + "/" + nomeArqDAMDFe; 

		dlGr = new EPrinterJob( sLayout, sTituloRel, sFiltros, (JInternalFrame)emissor, hParam, con );
				
		if ( bVisualizar ) {
			dlGr.setVisible( true );
		}
		else {
			JasperPrintManager.printReport(dlGr.getRelatorio(),true);
		}
		
		byte[] pdf = JasperExportManager .exportReportToPdf(dlGr.getRelatorio());	
		
		FileOutputStream fos = new FileOutputStream(ArqPDF);
		
		fos.write(pdf);
		
		fos.close();
		fos = null;
        				
		if ( sStatus.equals("") ) {
			FuncoesMDFe300.setStatusDAMDFe( iCodMDFe,"" );
		}
		
	} catch (Exception e) {
		mensagem( emissor,"Erro - Emitindo "+sDocto+"!\n"+e.toString(),"", true, e );
		e.printStackTrace();
	}
	
	return bRetorno;
}

	/**
	 * Fills the DAMDFE directly with JasperReports, with no window: company parameters come from
	 * Aplicativo.empresa and rows from the proc XML. It falls back to the repository copy when the
	 * proc file is missing. It prints without a dialog when bEmitirDAMDFe is set, writes the PDF
	 * and updates the status. It returns true only after the PDF is written; on failure an error
	 * note goes to a folder derived from Aplicativo.pastaXmlProc.
	 */
	public boolean emitirDAMDFeExt() {

		boolean bRetorno = false;
		String sArqXml = arquivoXmlMDFeProc;

		try {

			File fArq1 = new File(sArqXml);
			if (!fArq1.exists()) {
				sArqXml = arquivoXmlMDFeRepos;
			}

			org.w3c.dom.Document document = null;
			document = JRXmlUtils.parse(
					JRLoader.getLocationInputStream(sArqXml));

			EPrinterJob dlGr = null;

			HashMap<String, Object> hParam = Aplicativo.empresa.getAll();

			hParam.put("XML_DATA_DOCUMENT", document);
			hParam.put("SITEDESEN", Aplicativo.sSiteDesen);

			hParam.put("Logotipo",
					Aplicativo.pastaSistema + "/erp/imagens/logoemp.jpg");
			hParam.put("SUBREPORT_DIR", "");

			String sLayout = "";
			String ArqPDF = "";

			ArqPDF = pastaDAMDFeMes(rsMDFe.getInt("CODMDFE")) + "/"
					+ nomeArqDAMDFe.replace("/", "");

			if (Aplicativo.FormatoDAMDFe.equals("2")) {
				sLayout = "/erp/mdfe/damdfe/DAMDFE.jasper";
			} else if (Aplicativo.FormatoDAMDFe.equals("3")) {
				sLayout = "/erp/mdfe/damdfe/DAMDFE.jasper";
			} else {
				sLayout = "/erp/mdfe/damdfe/DAMDFE.jasper";
			}

			boolean externo = false;

			JRXmlDataSource xml = new JRXmlDataSource(sArqXml, "");

			// With externo false the layout is always loaded as a classpath resource relative to
			// EPrinterJob, not from the file system.
			JasperPrint relJasper = JasperFillManager.fillReport(
					externo ? new FileInputStream(sLayout)
							: EPrinterJob.class.getResourceAsStream(sLayout),
					hParam, xml);

			if (bEmitirDAMDFe) {
				JasperPrintManager.printReport(relJasper, false);
			}

			byte[] pdf = JasperExportManager.exportReportToPdf(relJasper);

			FileOutputStream fos = new FileOutputStream(ArqPDF);

			fos.write(pdf);

			fos.close();
			fos = null;

			bRetorno = true;

			FuncoesMDFe300.setStatusDAMDFe(rsMDFe.getInt("CODMDFE"), "");

		} catch (Exception e) {
			Aplicativo.setOcorr("Erro - Emitindo DAMDFe ID: "+Aplicativo.IDarqXml);
			Funcoes.gravaArq(Aplicativo.pastaXmlProc.replace("xml-proc", "")+"danfe/erro-"+Aplicativo.IDarqXml, ""+Aplicativo.IDarqXml +" - Erro: " + e.getMessage());
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	// Enviar por email XML e PDF do MDF-e
	public boolean enviarEmails(String sPessoa, String sNome, String sEmail, int iCodMDFe, int iDocto, String ArqXmlMDFeProc) {
		
		// Sends the proc XML and the DAMDFE PDF to one address. Returns false without trying when
		// the address, SMTP host, port or user is empty. The subject uses the shared chaveMDFe, so
		// a key from the last generated or event-handled manifest appears unless the caller set
		// it. A null sPessoa throws, is reported, and returns false.
		boolean bRetorno = false;
		
		try {
			
			if ( (sEmail==null) || (sEmail.equals("")) ) {	
	          return false;
			}
			else if ((Aplicativo.smtpEMail==null) || (Aplicativo.smtpEMail.equals(""))) {
				return false;
			}
			else if ((Aplicativo.portaEmail==null) || (Aplicativo.portaEmail.equals(""))) {
				return false;
			}
			else if ((Aplicativo.usuarioEMail==null) || (Aplicativo.usuarioEMail.equals(""))) {
				return false;
			}

			sEmail = sEmail.toLowerCase();
			if ( NivelMensagens > 0 ) {
	        Funcoes.mensagemTemp( "Enviar Email:"+"\n"+
	           					 		 	"SMTP: "+Aplicativo.smtpEMail+" Porta: "+Aplicativo.portaEmail+"\n"+
	           					 		 	"Usuário: "+Aplicativo.usuarioEMail  , "Emissor MDFe" ,5 );
			}
          
	        String sAssunto = ""+ Funcoes.strZero( iDocto + "", 9) +" com Chave de Acesso: "+chaveMDFe+" Emitida por: "+ Funcoes.getNomeFilial( con );        
	        String sTexto = (sPessoa.equals("") ? "" : "Ao Setor de Compras da empresa ")+ sNome + " Segue em anexo o XML do MDF-e e o DAMDFe da mesma, referência sua compra em nossa empresa. Agradecemos a preferência." ;
	        SendMail sm = new SendMail( Aplicativo.smtpEMail, Aplicativo.portaEmail, Aplicativo.smtpAutMail, Aplicativo.smtpSSLMail, con);
	      	
	      	bRetorno = sm.sendMail( Aplicativo.usuarioEMail, sEmail, sAssunto, sTexto, ArqXmlMDFeProc, Aplicativo.senhaEmail,
	      			         FuncoesMDFe300.pastaMes( Aplicativo.pastaXmlProcMDFe, FuncoesMDFe300.getDtEmissao( con, iCodMDFe ) ), nomeArqDAMDFe, pastaDAMDFeMes(iCodMDFe),"");

			if ( bRetorno && NivelMensagens > 1 ) {
	        Funcoes.mensagemTemp( "Email enviado para:"+"\n" + sNome + "\n" + sEmail, "Emissor MDFe" ,4 );
			}
	        
		} catch (Exception e) {
			Aplicativo.setOcorr( "Erro - Enviando Email do MDF-e para o Cliente da MDFe ID: "+Aplicativo.IDarqXml );
			mensagem( emissor,"Erro - Enviando Email da MDFe para o Cliente!\n"+e.toString(),"", true, e );
			e.printStackTrace();
		}
		
		return bRetorno;
	}
	
	public void setEmitirDAMDFe(boolean opcao) {
		// Writes the shared static flag, so the choice applies to every instance.
		this.bEmitirDAMDFe = opcao;
	}
	
	public void setVisualizarDAMDFe(boolean opcao) {
		this.bVisualizarDAMDFe = opcao;
	}
	
	// Passar como parâmetro a rsInfoEmp e a rsMDFe para não precisar abrir as mesmas novamente
	public void getResultSet(ResultSet rsInfoEmp0, ResultSet rs) {                
		
		// Injects company and manifest result sets that are already open so they are not queried
		// again; the caller must leave them on the row to read, because no next() is called here.
		try {
			
			rsInfoEmp = rsInfoEmp0;
			rsMDFe = rs;
					        
		} catch (Exception e) {
			mensagem( emissor,"Erro - Recebendo dados do MDF-e!\n"+e.toString(),"", true, e );
			e.printStackTrace();
		}
		
	}
	
	// Gera XML de evento do MDF-e (cancelamento, encerramento ou inclusão de condutor)
	public String gerarXmlEnvEvento( int iCodMDFe, String sCodEvento, String sTexto, String sChaveMDFe, String sCodDocFisc ) {
		
		// Writes the event XML file and returns its path, or null when no key is found, a required
		// file or protocol is missing, or writing fails. codEvento and chaveMDFe are stored in
		// shared fields because the event builders read them. The emitter's state code and tax id
		// come from the branch record. The event type picks a cancellation or closure object; the
		// condutor branch sets only the description.
		String sRetorno = null;
		String arqMDFeProc = "";
		String arqEnvEvento = "";
		
		try {
			
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Gerando XML EnvEvento da MDF-e - Aguarde...", "Emissor MDF-e", 3 );
			}
			
			codEvento = sCodEvento;
			chaveMDFe = sChaveMDFe;
			
			if (chaveMDFe==null || chaveMDFe.equals("")) chaveMDFe = FuncoesMDFe300.getChaveMDFe(con,iCodMDFe);
			if (chaveMDFe==null || chaveMDFe.equals("")) {
				Funcoes.mensagemErro( emissor, "Erro - Chave de acesso não informada!" );
				return null;
			}
			
			emitCUF = Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con)) + "";
			emitCNPJ = Funcoes.getCNPJFilialSemForm( con );
					
			if ( ( ! codEvento.equals("") ) && ( ! codEvento.equals("") ) ) {
				// In this branch the proc file must exist; when it is missing, the repository copy
				// is restored before the check.
				arqMDFeProc = FuncoesMDFe300.arquivoMes( Aplicativo.pastaXmlProcMDFe, FuncoesMDFe300.getDtEmissao( con, iCodMDFe ), chaveMDFe + "" );
				File fArq1 = new File( arqMDFeProc );
				if (! fArq1.exists()) {
					
					File fArq2 = new File( arquivoXmlMDFeRepos );
					if (fArq2.exists()) {
						Funcoes.mensagemTemp( "Buscando MDF-e de distribuição no Repositório - Aguarde...", "Emissor MDF-e", 3 );
						String sXmlMDFeProc = FuncoesMDFe300.arqXmlToString( arquivoXmlMDFeRepos );
						Funcoes.gravaArq( arquivoXmlMDFeProc, sXmlMDFeProc );
					}
					
				}			
	
				if (! fArq1.exists()) {			
					Funcoes.mensagemErro( null, "Erro - Arquivo XML: "+arqMDFeProc+" não encontrado!" );
					return null;		
				}
			} else {
				// In the other branch the manifest must have an authorization protocol stored,
				// since the events carry that number.
				String sNumProtEnc = FuncoesMDFe300.getNumProtMDFe( con, iCodMDFe );
				if (sNumProtEnc == null || sNumProtEnc.trim().equals("")) {
					Funcoes.mensagemErro( emissor, "Erro - Protocolo de autorização do MDF-e não encontrado no manifesto!\n"
					                             + "O MDF-e precisa estar autorizado para ser encerrado ou cancelado." );
					return null;
				}
			}
			
			// The justification is trimmed and cleaned by both character filters before going into
			// the event body.
			xJust = FuncoesMDFe300.trataCaracEsp( Funcoes.tirarCaracEsp( sTexto.trim() ) );
			
			String xmlEvento = "";
			
			String sVersao = "3.00";
			
			if ( (codEvento.equals("")) ) {
				
				DescEvento = "Cancelamento";
				br.com.swconsultoria.mdfe.schema_300.evCancMDFe.TEvento evento = new br.com.swconsultoria.mdfe.schema_300.evCancMDFe.TEvento();
		        evento.setVersao(sVersao);
		        evento.setInfEvento(inforRegEventoCancel( iCodMDFe ));
		                		        						
				xmlEvento = XmlMdfeUtil.objectMdfeToXml(evento);			
				arqEnvEvento = FuncoesMDFe300.arquivoMes( Aplicativo.pastaXmlEventoMDFe, FuncoesMDFe300.getDtEmissao( con, iCodMDFe ), "EnvEventoCanMDFe" + codEvento + chaveMDFe + ".xml" );
								
			}
			else if ( (codEvento.equals("")) ) {
	
				DescEvento = "Encerramento";
				br.com.swconsultoria.mdfe.schema_300.evEncMDFe.TEvento evento = new br.com.swconsultoria.mdfe.schema_300.evEncMDFe.TEvento();				
		        evento.setVersao(sVersao);
		        evento.setInfEvento(inforRegEventoEncerra( iCodMDFe ));
		                		        						
				xmlEvento = XmlMdfeUtil.objectMdfeToXml(evento);	
				arqEnvEvento = FuncoesMDFe300.arquivoMes( Aplicativo.pastaXmlEventoMDFe, FuncoesMDFe300.getDtEmissao( con, iCodMDFe ), "" + codEvento + chaveMDFe + ".xml" );
				
			}
			else if ( (codEvento.equals("")) ) {
				DescEvento = "Inclusao Condutor";				
			}
			
			StringBuilder xml = new StringBuilder();	
             		
				xml.append( xmlEvento );
				
			// The path is returned only when Funcoes.gravaArq reports that the file was written.
			if ( Funcoes.gravaArq( arqEnvEvento, xml.toString() ) ) {
				
				if ( NivelMensagens > 1 ) {
					Funcoes.mensagemTemp( "XML envEvento gerado com sucesso!", "Emissor MDF-e", 4 );
				}
		
				sRetorno = arqEnvEvento;
				
			}
			else {
				Funcoes.mensagemErro( emissor, "Xml processado, porem não foi possível grava-lo na pasta!" );
			}					
		}
		catch (Exception e) {
			mensagem( emissor,"Erro - Gerando XML envEvento:\n" + e.toString(), "", true, e );
			e.printStackTrace();
		}
		return sRetorno;
	}
	
	// Gera XML de Evento de Carta de Correção
	public String gerarXmlEnvCCe( int iCodMDFe, String sCodEvento, String sTexto, String sChaveMDFe, String sIDLote, String sSeqEvento ) {
	
		// Builds a correction-letter event from the authorized proc file. The emitter's state and
		// tax id are taken from that file instead of the branch record. The method returns the
		// written event path, or null when the key or proc file is missing or an error occurs. A
		// mismatch between the key and the proc file's ide code only warns and does not stop.
		String sRetorno = null;
		String arqMDFeProc = "";
		String arqMDFeRepos = "";
		String arqEnvEvento = "";
		
		try {

			String sMesAno = Funcoes.dataMMAAAA( new Date() );
			sMesAno = Funcoes.dataMMAAAA( FuncoesMDFe300.getDtEmissao( con, iCodMDFe ) );
						
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Gerando XML EnvEvento CCe da MDFe - Aguarde...", "Emissor CCe", 3 );
			}
			
			codEvento = sCodEvento;
			chaveMDFe = sChaveMDFe;
			
			if (chaveMDFe==null || chaveMDFe.equals("")) chaveMDFe = FuncoesMDFe300.getChaveMDFe(con,iCodMDFe);
			if (chaveMDFe==null || chaveMDFe.equals("")) {
				Funcoes.mensagemErro( emissor, "Erro - Chave de acesso não informada!" );
				return null;
			}
						
			arqMDFeProc = FuncoesMDFe300.arquivoMes( Aplicativo.pastaXmlProcMDFe, FuncoesMDFe300.getDtEmissao( con, iCodMDFe ), chaveMDFe + "" );
			arqEnvEvento = FuncoesMDFe300.arquivoMes( Aplicativo.pastaXmlEventoMDFe, FuncoesMDFe300.getDtEmissao( con, iCodMDFe ), "EnvEventoMDFe" + codEvento + chaveMDFe + ".xml" );
			
			File fArq1 = new File( arqMDFeProc );
			if (! fArq1.exists()) {
				
				Funcoes.mensagemTemp( "XML da MDF-e não encontradO!", "Emissor CCe", 3 );
				
				File fArq2 = new File( arquivoXmlMDFeRepos );
				if (fArq2.exists()) {
					Funcoes.mensagemTemp( "Buscando MDF-e de distribuição no Repositório - Aguarde...", "Emissor MDF-e", 3 );
					String sXmlMDFeProc = FuncoesMDFe300.arqXmlToString( arquivoXmlMDFeRepos );
					Funcoes.gravaArq( arquivoXmlMDFeProc, sXmlMDFeProc );
				}
				
			}			
		
			if (! fArq1.exists()) {			
				Funcoes.mensagemErro( null, "Erro - Arquivo XML: "+arqMDFeProc+" não encontrado!" );
				return null;		
			}
							
			String sVersao = "3.00";
			// Parsing the proc file throws when it is not a valid proc MDF-e, which ends in the
			// catch block with a null result.
			br.com.swconsultoria.mdfe.schema_300.procMDFe.TMDFe MDFeProc = FuncoesMDFe300.xmlToTMDFeProc( arqMDFeProc );	
			
			if (! chaveMDFe.equals( MDFeProc.getInfMDFe().getIde().getCMDF() ) ) {
				mensagem(null,"Chave de acesso do MDFe diverge da chave de acesso no arquivo MDFeProc!" +"\n"+
	                        "Chave do MDFe: "+chaveMDFe +"\n"+
	                        "Chave no arquivo NFeProc: "+MDFeProc.getInfMDFe().getIde().getCMDF(),"",false);
			}
			
			emitCUF = MDFeProc.getInfMDFe().getIde().getCUF(); 			
			emitCNPJ = MDFeProc.getInfMDFe().getEmit().getCNPJ(); 
			
			XmlMdfeUtil.objectMdfeToXml(MDFeProc); 
			
			xJust = FuncoesNFe400.trataCaracEsp( Funcoes.tirarCaracEsp( sTexto.trim() ) );
						
			if ( (codEvento.equals("")) ) {
				DescEvento = "Carta de Correcao";
			}	
	
			
			br.com.swconsultoria.mdfe.schema_300.eventoMDFe.TEvento.InfEvento.DetEvento detEvento = new br.com.swconsultoria.mdfe.schema_300.eventoMDFe.TEvento.InfEvento.DetEvento();			
			detEvento.setVersaoEvento(sVersao);	
			
			br.com.swconsultoria.mdfe.schema_300.eventoMDFe.TEvento.InfEvento infEvento = new br.com.swconsultoria.mdfe.schema_300.eventoMDFe.TEvento.InfEvento();
			infEvento.setChMDFe(chaveMDFe);
			infEvento.setCNPJ(emitCNPJ);
			infEvento.setDetEvento(detEvento);			
			infEvento.setCOrgao("");
			infEvento.setNSeqEvento(sSeqEvento);
			infEvento.setTpAmb("");
			infEvento.setTpEvento("");
			
			br.com.swconsultoria.mdfe.schema_300.eventoMDFe.TEvento envEvento = new br.com.swconsultoria.mdfe.schema_300.eventoMDFe.TEvento();
			// The event envelope version is "1.00", while the detail version set above is "3.00".
			envEvento.setVersao("1.00");
			envEvento.setInfEvento(infEvento);
			
			String xmlEvento = XmlMdfeUtil.objectMdfeToXml(envEvento);
			
			StringBuilder xml = new StringBuilder();	
                		
			xml.append( xmlEvento );
		
		if ( Funcoes.gravaArq( arqEnvEvento, xml.toString() ) ) {
		
			if ( NivelMensagens > 1 ) {
				Funcoes.mensagemTemp( "XML envEvento CCe gerado com sucesso!", "Emissor MDF-e", 4 );
			}
	
				sRetorno = arqEnvEvento;
								
			}
			else {
				mensagem( emissor,"Xml processado, porem não foi possível grava-lo na pasta!","",false);
			}						
		}
		catch (Exception e) {
			mensagem( emissor,"Erro - Gerando XML envCCe:\n" + e.toString(), "", true, e );
			e.printStackTrace();
		}
			
		return sRetorno;
	}
	
	/**
	 * Builds the cancellation event header from the shared codEvento, chaveMDFe, emitCUF and
	 * emitCNPJ, which gerarXmlEnvEvento sets first. The Id joins the event code, key and suffix
	 * "01", matching sequence number "1", so only a first cancellation event is numbered.
	 */
	private TEvento.InfEvento inforRegEventoCancel( int iCodMDFe ) {
		
		TEvento.InfEvento infEvento = new TEvento.InfEvento();
		
		try {
			
			infEvento.setId("" + codEvento + chaveMDFe + "01");
			infEvento.setCOrgao(emitCUF);
			infEvento.setTpAmb(Aplicativo.AmbienteMDFe);
			infEvento.setCNPJ(emitCNPJ);	
			infEvento.setChMDFe(chaveMDFe);
			infEvento.setDhEvento(FuncoesMDFe300.formatarDataEvento());
			infEvento.setTpEvento(codEvento);
			infEvento.setNSeqEvento("1");
			infEvento.setDetEvento(dadosEventoCancel( iCodMDFe ));
			
		}
		catch (Exception e) {
			mensagem( emissor,"Erro - Gerando informações Registro Evento Cancelamento!\n" + e.toString(), "", true, e );
			e.printStackTrace();
		}
		
		return infEvento;
	}
	
	/**
	 * Wraps the description, the authorization protocol read from the database and the cleaned
	 * justification into an EvCancMDFe and stores it as an element in detEvento.
	 */
	private TEvento.InfEvento.DetEvento dadosEventoCancel( int iCodMDFe ) {
		
		TEvento.InfEvento.DetEvento detEvento = new TEvento.InfEvento.DetEvento();
		
		try {			
			
			detEvento.setVersaoEvento("3.00");
			EvCancMDFe evCancMDFe = new EvCancMDFe();
			evCancMDFe.setDescEvento(DescEvento);
			evCancMDFe.setNProt(FuncoesMDFe300.getNumProtMDFe(con, iCodMDFe));
			evCancMDFe.setXJust(xJust);
			detEvento.setAny(ObjetoMdfeUtil.objectToElement(evCancMDFe, EvCancMDFe.class, ""));
			
		}
		catch (Exception e) {
			mensagem( emissor,"Erro - Gerando informações Registro Evento Cancelamento!\n" + e.toString(), "", true, e );
			e.printStackTrace();
		}
		
		return detEvento;		
	}
	
	/**
	 * Builds the closure event header the same way as the cancellation one, with the same Id
	 * layout and sequence number "1".
	 */
	private br.com.swconsultoria.mdfe.schema_300.evEncMDFe.TEvento.InfEvento inforRegEventoEncerra( int iCodMDFe ) {
		
		br.com.swconsultoria.mdfe.schema_300.evEncMDFe.TEvento.InfEvento infEvento = new br.com.swconsultoria.mdfe.schema_300.evEncMDFe.TEvento.InfEvento();
		
		try {
			
	 		infEvento.setId("" + codEvento + chaveMDFe + "01");
			infEvento.setCOrgao(emitCUF);
			infEvento.setTpAmb(Aplicativo.AmbienteMDFe);
			infEvento.setCNPJ(emitCNPJ);	
			infEvento.setChMDFe(chaveMDFe);
			infEvento.setDhEvento(FuncoesMDFe300.formatarDataEvento());
			infEvento.setTpEvento(codEvento);
			infEvento.setNSeqEvento("1");
			infEvento.setDetEvento(dadosEventoEncerra( iCodMDFe ));
			
		}
		catch (Exception e) {
			mensagem( emissor,"Erro - Gerando informações Registro Evento Encerramento!\n" + e.toString(), "", true, e );
			e.printStackTrace();
		}
		
		return infEvento;
	}
	
	/**
	 * The closure municipality is the emitter's state code followed by the branch's municipality
	 * code, and the closure date is the current date formatted by Funcoes.dataAAAAMMDDcomTraco.
	 */
	private br.com.swconsultoria.mdfe.schema_300.evEncMDFe.TEvento.InfEvento.DetEvento dadosEventoEncerra( int iCodMDFe ) {
		
		br.com.swconsultoria.mdfe.schema_300.evEncMDFe.TEvento.InfEvento.DetEvento detEvento = new br.com.swconsultoria.mdfe.schema_300.evEncMDFe.TEvento.InfEvento.DetEvento();
		
		try {			
			
			detEvento.setVersaoEvento("3.00");
			EvEncMDFe evEncMDFe = new EvEncMDFe();
			evEncMDFe.setDescEvento(DescEvento);
			evEncMDFe.setNProt(FuncoesMDFe300.getNumProtMDFe(con, iCodMDFe));
			evEncMDFe.setCMun(emitCUF + "" + Funcoes.getCodMunicFilial(con) );
			evEncMDFe.setCUF(emitCUF);
			evEncMDFe.setDtEnc(Funcoes.dataAAAAMMDDcomTraco(new Date()));
			
			detEvento.setAny(ObjetoMdfeUtil.objectToElement(evEncMDFe, EvEncMDFe.class, ""));
			
		}
		catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor,"Erro - Assinando XML de Evento do MDF-e!\n" + e.toString(), true, con, e );
			}
			mensagem( emissor,"Erro - Assinando XML de Evento do MDF-e!\n" + e.toString(), "", true, e );
			e.printStackTrace();
		}
		
		return detEvento;
	}
	
	/**
	 * Signs an event file into a copy whose name is the input path with ".xml" removed. It returns
	 * false when the input file is missing. An empty document type is set to "58" first, because
	 * signing uses it.
	 */
	public boolean assinarXMLEnvEvento(String arqEnvEvento) {		
		
		boolean bRetorno = false;
		
		try {	
			
			Funcoes.mensagemTemp( "Assinando XML EnvEvento do MDF-e - Aguarde...", "Emissor MDF-e", 2 );
			
			// Assinar Evento
			AssinarXml assinarXml = new AssinarXml();
			
			File fArq1 = new File( arqEnvEvento );
			if (! fArq1.exists()) {			
				Funcoes.mensagemErro( null, "Erro - Arquivo XML: "+arqEnvEvento+" não encontrado!" );
				return false;		
			}
			
			String arqEnvEventoAss = arqEnvEvento;
			arqEnvEventoAss = arqEnvEventoAss.replace(".xml", "");
			
			// Forçando o tipo de documento fiscal
			if (CodDocFisc == null || CodDocFisc.equals("")) {
				CodDocFisc = "58";
			}
			
			bRetorno = assinarXml.assinar( arqEnvEvento,  arqEnvEventoAss, "4", CodDocFisc );
			
			if (bRetorno) {
				Funcoes.mensagemTemp( "XML EnviEvento:\n"+arqEnvEvento+"\nAssinado com sucesso!", "Emissor MDF-e", 2 );
			}
			else {
				Funcoes.mensagemInforma( null,"Erro - xml não assinado!" );
			}
			
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor,"Erro - Assinando XML de Evento do MDF-e!\n" + e.toString(), true, con, e );
			}
			mensagem( emissor,"Erro - Assinando XML de Evento do MDF-e!\n" + e.toString(), "", true, e );
			e.printStackTrace();
		}
		
		return bRetorno;
	}
	
	/**
	 * Sends a signed event file and saves the response to arqRetEnvEvento. It returns true
	 * whenever any response arrives, so true means "answered", not "accepted"; the caller must
	 * check the saved response or the status. sEvento and WebService are not read.
	 */
	public boolean enviarXMLEnvEvento( String arqEnvEvento, String arqRetEnvEvento, String sEvento, String WebService) {
		
		boolean bRetorno=false;
		
		try {
			
			Funcoes.mensagemTemp( "Enviando o xml do Evento - Aguarde...", "Emissor MDF-e", 4 );
			
			EnviarXmlEvento enviarXmlEvento = new EnviarXmlEvento( );
			
			File fArq1 = new File( arqEnvEvento );
			if (! fArq1.exists()) {			
				Funcoes.mensagemErro( null, "Erro - Arquivo XML: "+arqEnvEvento+" não encontrado!" );
				return false;		
			}
			
			String xmlRetEnvEvento = enviarXmlEvento.enviarEventoMDFe( arqEnvEvento, CodDocFisc );
						
			if (xmlRetEnvEvento == null || xmlRetEnvEvento.equals("")  ) {
				if ( NivelMensagens > 0 ) {
					Funcoes.mensagemErro( emissor, "Não obteve retorno para o envio do Evento do MDF-e!" );
				}
                return false;
            }
                        
			FuncoesMDFe300.obtemRetorno( xmlRetEnvEvento );
			
			// The response status is read by FuncoesMDFe300.obtemRetorno just above, and
			// registraRejeicaoDoRetornoAtual then uses that stored status.
			FuncoesMDFe300.registraRejeicaoDoRetornoAtual( "1" );
			
			Funcoes.mensagemTemp( "Retorno SEFAZ:" + "\n" + 
           						  "Código: " + FuncoesMDFe300.getcStat() + "\n" + 
           						  "Motivo: " + FuncoesMDFe300.getMotivo(), "Emissor MDF-e", 2 );
			
			Funcoes.gravaArq( arqRetEnvEvento, xmlRetEnvEvento );
			
			bRetorno = true;
 
		} catch (Exception e) {
			if ( NivelMensagens > 0 ) {
				Funcoes.mensagemErro( emissor,"Erro - Enviando Evento do MDF-e!\n" + e.toString(), true, con, e );
			}			
			e.printStackTrace();
		}
		
		return bRetorno;
	}
	
	public static void mensagemRetorno( int num ) {
	}
	
	/**
	 * Sends every message in this class through one place and does nothing when NivelMensagens is
	 * 0. Document type "65" gets a temporary notice. Otherwise sTipo picks an error dialog (with
	 * details and the exception when bDetalhe) or an informative one.
	 */
	private void mensagem(Component cComponente, String sMensagem,String sTipo, boolean bDetalhe, Exception erro) {
		
		if ( NivelMensagens > 0 ) {			
			if ( CodDocFisc.equals("65") ) {
				Funcoes.mensagemTemp( sMensagem, "Emissor MDFe", 3 );
			}
			else if (sTipo.equals("")) {
				if ( bDetalhe ) { 
					Funcoes.mensagemErro( cComponente, sMensagem, true, con, erro );
				}
				else {
					Funcoes.mensagemErro( cComponente, sMensagem );
				}
			}
			else { 
				Funcoes.mensagemInforma( cComponente, sMensagem );
			}
		}
		
	}
	
	/**
	 * Same routing as the version above, for callers that have no exception; detailed errors pass
	 * a null exception.
	 */
	private void mensagem(Component cComponente, String sMensagem,String sTipo, boolean bDetalhe) {
		
		if ( NivelMensagens > 0 ) {			
			if ( CodDocFisc.equals("65") ) {
				Funcoes.mensagemTemp( sMensagem, "Emissor MDFe", 3 );
			}
			else if (sTipo.equals("")) {
				if ( bDetalhe ) { 
					Funcoes.mensagemErro( cComponente, sMensagem, true, con, null );
				}
				else {
					Funcoes.mensagemErro( cComponente, sMensagem );
				}
			}
			else { 
				Funcoes.mensagemInforma( cComponente, sMensagem );
			}
		}
		
	}
	
	/**
	 * Reports whether the last gerarXMLEnvMDFe call signed the send XML.
	 */
	public boolean assinada() {
		return bAssinada;
	}
	
}
