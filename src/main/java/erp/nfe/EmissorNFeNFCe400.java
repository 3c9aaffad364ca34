/*
 * Builds, signs, validates and transmits Brazilian electronic invoices, model 55 (NF-e) and model
 * 65 (NFC-e), for sales and purchases. It then assembles the authorized distribution XML
 * (nfeProc), prints the DANFe and, for model 55, emails it to the recipient. Every field is
 * static, so all instances share one set of loaded result sets, file paths, access key, totals and
 * stage flags; loading a second document replaces the first one's state. A caller sets parameters
 * (setParametros*), loads the document with setRsdaVenda or setRsdaCompra, then runs
 * processaNFeNFCe, processaNFCe or processaNFeCompra, which chain gerarXMLEnvNFe,
 * validarXMLEnvNFe, enviarXMLEnvNFe, the SEFAZ queries, gerarNFeProc and emitirDANFeExt, each
 * reading the file the step before wrote at the paths set by geraNomesArquivos. Cancellation,
 * recipient manifestation and correction-letter events are built by gerarXmlEnvEvento or
 * gerarXmlEnvCCe and then passed to assinarXMLEnvEvento and enviarXMLEnvEvento.
 */
package erp.nfe;

import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEnvEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEvento;
import br.com.swconsultoria.nfe.schema_4.enviNFe.ObjectFactory;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnderEmi;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEndereco;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TIS;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TIpi;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TTribNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUf;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUfEmi;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TVeiculo;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNfeProc;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesClientes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesDiagnosticoFiscal;
import erp.funcoes.FuncoesEntregaDocsCont;
import erp.funcoes.FuncoesProdutos;
import erp.funcoes.FuncoesVendas;
import erp.funcoes.MsgSimplesNacional;
import erp.nfe.objetosV400.AssinarXml1;
import erp.nfe.objetosV400.AssinarXml;
import erp.nfe.objetosV400.ConsultarCadastro;
import erp.nfe.objetosV400.ConsultarResEnvNFe;
import erp.nfe.objetosV400.ConsultarSitNFe;
import erp.nfe.objetosV400.EnviarXml;
import erp.nfe.objetosV400.EnviarXmlEvento;
import erp.nfe.objetosV400.GerarNFeProc;
import erp.nfe.objetosV400.ValidarXml;
import erp.nfe.utilV400.UrlWebServices;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.SendMail;

/**
 * All state below is static but is changed through instance methods, so constructing a new emitter
 * does not clear the previous document's flags, totals or paths; only the setParametros* methods
 * and the start of gerarXMLEnvNFe reset the parts they name explicitly.
 */
public class EmissorNFeNFCe400  {                              

	/**
	 * Company and branch codes embedded in the file ID; zero means not yet set, and
	 * geraNomesArquivos then copies both from Aplicativo before building any name.
	 */
	private static int iCodEmp = 0;
        private static int iCodFilial = 0;
        /**
         * 0 suppresses every error message; only the stack trace is printed.
         */
        // Nível de exibição de mensagens (0: sem informações)
        private static int NivelMensagens = 0;
	/**
	 * Stage flags for the current document, each set from the return value of its step and read by
	 * later steps; setParametrosNFCe and setParametrosNFeCompra clear them before a new document
	 * is processed.
	 */
	private static boolean bChaveGerada=false, bGerada=false, bAssinada=false, bValidada=false;
        /**
         * bAutorizada, bNaoAutorizada, bAutPrim and bEmProcessamento are overwritten from the
         * boolean array returned by FuncoesNFe400.analisarRetornoNFe after every send or query, so
         * they always describe the latest SEFAZ answer.
         */
        private static boolean bAutPrim=false, bAutorizada=false,bNaoAutorizada=false, bDANFEEmit=false;
        /**
         * bEmProcessamento drives the polling loops in processaNFCe and processaNFeCompra, which
         * keep querying the situation while SEFAZ reports the batch as still being processed.
         */
        private static boolean bEnviada=false, bProcessada=false,bEmProcessamento=false;
        /**
         * bFrete records whether the freight result set had a first row; dadosDoTransporte fills
         * carrier and volume data only when it is true.
         */
        private static boolean bGeradaNFeProc=false,bEmailEnviado=false,bFrete=false;
        /**
         * bRec and bPag record whether the receivables (sales) or payables (purchases) result set
         * had at least one row; bRec also gates the billing group in gerarXMLEnvNFe.
         */
        private static boolean bRec=false,bPag=false,bEmitFat=false;
        private static boolean bDoctoCompraRef=false;
        // bImprimeDANFeAposAutoriz: Imprime DANFe após autorização na SEFAZ.
        private static boolean bEmitirDANFe=true,bVisualizarDANFe=false,bImprimeDANFeAposAutoriz=true,bAtualizaDatasNFe=true;
	// Conexão
	public static Connection con=null;
	// rsInfoEmp: Rs da Filial/Empresa
	// rsDocto: Rs do documento fiscal
	// rsInfoEmp: Informações da filial emitente.
	// rsDocto: ResultSet pras vendas
	private static ResultSet rsInfoEmp=null,rsDocto=null,rsItLote=null,rsRec=null,rsPag=null;
	/**
	 * rsMeiosPag holds one row per NFC-e payment means: column 1 is the internal means code and
	 * column 2 its amount, as read by dadosDoFaturamentoNFCe.
	 */
	private static ResultSet rsInfoAdic=null,rsFrete=null,rsMunic=null, rsMeiosPag=null;
	/**
	 * Referenced documents: sale and purchase rows whose access keys go into NFref for returns,
	 * complements, shipments and similar movements.
	 */
	private static ResultSet rsDoctoVendaRef=null, rsDoctoCompraRef=null;
  /**
   * chaveNFe is the 44-digit access key of the current document, codigoNFe its 8-digit random cNF
   * part, and tpNF is "0" for entry (purchase) or "1" for exit (sale).
   */
  private static String chaveNFe="",codigoNFe="",tpNF="";
  // CRT: Regime tributário da filial emitente.
  // TipoMov: Tipo de movimento: NF de saída ou de Venda(VD)
  private static String CDV="",usarfretenfe="",CRT="",TipoMov="";
  // CodDocFisc: 55=NF-e; 65=NFC-e
  // EspNF: Espécie da NFe para exibição
  private static String CodDocFisc="",EspNF="";
  /**
   * The bMensTrabTrib* flags are set to true by dadosDoProduto when an item falls in ICMS CST 20,
   * 30, 40/41/50 or 60.
   */
  private static boolean bIncFrete=false,bMensTrabTrib60=false,bMensTrabTrib20=false;
  private static boolean bMensTrabTrib30=false,bMensTrabTrib41=false,bGeraCredICMS=false,bMensDescIt=false;
  /**
   * Event data shared between gerarXmlEnvEvento/gerarXmlEnvCCe and
   * informacoesRegistroEvento/informacoesRegistroCCe: event code, issuer UF code (91 for
   * manifestation events), issuer CNPJ and the event description.
   */
  public static String codEvento ="", emitCUF="", emitCNPJ ="", DescEvento="";
  /**
   * nProt is the authorization protocol read from the NFeProc or from the stored record; xJust is
   * the cleaned justification or correction text used in events.
   */
  public static String  nProt="",xJust="";
  /**
   * Accumulates lot and discount notes for all items of the current document; cleared at the start
   * of gerarXMLEnvNFe and written into the sale's observation after every item by dadosDoProduto.
   */
  private static String sMenDescItem="";

	/**
	 * Collects per-item generation errors, one line each ending in CR; gerarXMLEnvNFe writes them
	 * to the generation-error file and clears the buffer only when NivelMensagens is above 0.
	 */
	private static StringBuffer sErros = new StringBuffer();
        private static String CR="\r\n";
	/**
	 * Paths of the current document's files, all recomputed by geraNomesArquivos from the emission
	 * month and Aplicativo.IDarqXml; other classes read them through the static getters at the end
	 * of the class.
	 */
	public static String arquivoXmlEnvNFe="";
	// Arquivo da NFe XML: Enviada e Assinada
	public static String arquivoXmlEnvNFeAssin="";
  /**
   * Raw response of the batch submission, written by enviarXMLEnvNFe before the response is
   * analysed.
   */
  public static String arquivoXmlRetEnvNFe="";
	/**
	 * Situation-query response; consultarSitNFe writes the same text here and to
	 * arquivoXmlConsNFe.
	 */
	public static String arquivoXmlConsSitNFe="";
	public static String arquivoXmlConsResEnvNFe="";
	/**
	 * arquivoXmlConsNFe always holds whichever query response came last (situation or receipt),
	 * and it is the file gerarNFeProc merges with the signed XML.
	 */
	public static String arquivoXmlConsNFe="";
	// Arquivo da NFe XML: Protocolada
	public static String arquivoXmlNFeProc="";
  	// Arquivo da NFe XML: Cópia do XML da Venda Reposto
  	public static String arquivoXmlNFeRepos="";
    	/**
    	 * Path in the cloud-sync folder, built from the key only, without a month subfolder.
    	 */
    	public static String arquivoXmlNFeProcNuvem="";
        /**
         * Text files for generation and validation errors; each is deleted before its step runs so
         * an old error list is never shown for a new attempt.
         */
        public static String arquivoErrosGerac="";
        public static String arquivoErrosValid="";
        /**
         * Bare file name of the distribution XML, passed as the email attachment name.
         */
        public static String nomeArqXmlNFeProc ="";
	// Nome do arquivo PDF - DANFe
	public static String nomeArqDANFe ="";
	/**
	 * Drive letters for the mirror copies written by gravaCopiasArquivos; a null or empty value
	 * disables that copy.
	 */
	public static String driveServidor;
        public static String driveServidor1;
    /**
     * Base name and extension of the QR code image; the DANFe methods build its path as name + "V"
     * + eight-digit document code + "." + extension and delete the image after printing.
     */
    private static String nomeQrCodeGerado="qr_code";
    private static String formatoQrCodeGerado="png";
    /**
     * sIndFinal, sIdDest and sIndIEDest are computed while building ide and dest and then read by
     * every dadosDoProduto call, so identification and recipient must be built before the items.
     */
    private static String sIndFinal="";
    private static String sIdDest="";
    private static String sIndIEDest="";
    /**
     * Description of the last NFC-e payment means processed; inserted as xPag after each tPag 99
     * in the marshalled XML, and "outros" until the first means is read.
     */
    private static String sDescFormaPag="outros";
    /**
     * Per-document accumulators summed over the dadosDoProduto calls and written by totaisDaNFe;
     * gerarXMLEnvNFe zeroes most of them first because static values survive between documents.
     */
    private static float fTotVlrCredICMS=0;
    private static double dVICMSDeson=0.00;
    private static double dVTFCPUFDest=0.00;
    private static double dVTISSQN=0.00;
    private static double dVTFCPUFRemet=0.00;
    private static double dVTFCPSTUFRemet=0.00;
    private static double dVTICMSUFDest=0.00;
    private static double dVTICMSUFRemet=0.00;
    private static double dVTFCPSTUF=0.00;
    /**
     * Destination-state FCP rate for the current item, "2.00" or "0.00", decided in dadosDoProduto
     * and reused in the interstate ICMS sharing group.
     */
    private static String  sPFCPUFDest="2.00";
    /**
     * Cash received and change for the NFC-e DANFe, set by setValores; when empty the DANFe uses
     * the net value and "0.00" instead.
     */
    private static String sVlrRecebido="";
    private static String sVlrTroco="";
  	/**
  	 * Element names related to signing; EVENTO is set to "infInut" by assinarXMLInitNFe.
  	 */
  	private static final String INFINUT="infInut";
  	private static final String INFCANC="infCanc";
      private static final String INFEVENTO="infNFe";
      private static final String NFE="NFe";
      private static String EVENTO="";
  	private static final String ENVEVENTO="NFe";
      private static PrivateKey privateKey; 
      private static KeyInfo keyInfo;
      private static Component emissor=null;
   	private static final int SSL_PORT = 443;
	/**
	 * Running sum of the payment amounts for the current document, restarted before payment
	 * entries are built and compared with the net value to detect a shortfall or change.
	 */
	private static BigDecimal bSomaMeiosPag = new BigDecimal(0);
       /**
        * Purchase and sale codes of the current document; iCodVenda also drives the lot,
        * observation and payment-means queries, so it has to match the loaded sale.
        */
       private static int iCodCompra=0;
       private static int iCodVenda=0;
       /**
        * Tolerance window in milliseconds, two minutes late and one minute early, the same window
        * ajustaDataHoraNFCe spells out inline as 120 s and -60 s.
        */
       private static final long TOLERANCIA_ATRASO_MS = 120000L;
       private static final long TOLERANCIA_ADIANTO_MS = 60000L;

    /**
     * Takes the owning UI component, the document model ("55" or "65"), the direction ("C" for a
     * purchase entry, anything else for an exit) and the movement type code such as VD, DV or CO;
     * a model other than 55 or 65 leaves EspNF unchanged.
     */
    public EmissorNFeNFCe400(Object comp,String coddocfisc,String tipo,String sTipoMov) {
            emissor=((Component)comp);
            CodDocFisc=coddocfisc;
            if (CodDocFisc.equals("55")) EspNF="NFe";
            else if (CodDocFisc.equals("65")) EspNF="NFCe";
            String tp="";
            // tpNF follows the NF-e tpNF field, "0" entry and "1" exit; the local tp text only
            // feeds the status message.
            if (tipo.equals("C")) {tpNF="0"; tp="Entrada";}
            else {tpNF="1"; tp="Saída";}
            TipoMov=sTipoMov;
            // The message level is copied from the application here and can be overridden
            // afterwards with setNivelMensagens.
            NivelMensagens=Aplicativo.NivelMensagens;
        // Clearing the key makes ChaveAcessoNFe and geraNomesArquivos rebuild or reread it from
        // the stored record instead of reusing a previous document's key.
        chaveNFe="";
        if (NivelMensagens>1) Funcoes.mensagemTemp("Tipo de "+EspNF+": "+tipo+"-"+tp,"Emissor "+EspNF,2);
        con=Aplicativo.con;
    }
    /**
     * Connection-only constructor: model, direction and message level keep whatever static values
     * they had.
     */
    public EmissorNFeNFCe400(Connection con){
    	EmissorNFeNFCe400.con=con;
    }
    
    /**
     * When false, gerarXMLEnvNFe and assinarXMLEnvNFe skip status updates and processaNFCe skips
     * refreshing the sale's date and time before regenerating.
     */
    public void setAtualizaDatas(boolean bAtualiza){
    	bAtualizaDatasNFe=bAtualiza;  
    }

  /**
   * Full cycle for a document already loaded into rsDocto: skip to distribution if SEFAZ already
   * authorized it, otherwise generate, sign, validate, send, query and build the distribution XML;
   * then print the DANFe and, for model 55, email it. Returns true only when the distribution XML
   * was built.
   */
  public boolean processaNFeNFCe(boolean bverificaAutorizacao) {  
       
      boolean bRetorno=false;
    try {
      // With the flag on, a document already authorized at SEFAZ skips generation and sending and
      // goes straight to printing and email, using the NFeProc that verificaAutorizacao built
      // during its check.
      if (!verificaAutorizacao(bverificaAutorizacao)) {
          
        // gerarXMLEnvNFe signs internally and sets bAssinada, which is why the signature flag is
        // tested together with the generation result.
        bGerada = gerarXMLEnvNFe();
        if ((!bGerada)||(!bAssinada)) {
          if (NivelMensagens == 1) Funcoes.mensagemTemp(EspNF+" não foi gerada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
          if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, EspNF+" não foi gerada!!\nVerifique o problema e tente gerar novamente.");
          Aplicativo.setOcorr("Atenção: NFe não foi gerada!!");
          return false;
        }
        bAssinada = assinarXMLEnvNFe();
        if ((!bAssinada)&&(!bGerada)) {
          if (NivelMensagens == 1) Funcoes.mensagemTemp(EspNF+" não foi assinada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
          if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, EspNF+" não foi assinada!!\nVerifique o problema e tente assinar novamente.");
          Aplicativo.setOcorr("Atenção: "+EspNF+" não foi assinada!!");
          return false;
        }
        bValidada = validarXMLEnvNFe();
        if (!bValidada) {
          if (NivelMensagens == 1) Funcoes.mensagemTemp(EspNF+" não foi validada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
          if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, EspNF+" não foi validada!!\nVerifique o problema e tente validar novamente.");
          Aplicativo.setOcorr("Atenção: "+EspNF+" não foi validada!!");
          return false;
        }
        // For an NFC-e in offline contingency the send result is not checked; the branch below
        // finishes the note locally.
        bEnviada = enviarXMLEnvNFe();
        // NFC-e em contingência offline: gera a nota de distribuição sem aguardar autorização
        if ((CodDocFisc.equals("65")) && (Aplicativo.OfflineNFCe.equals("S"))) {
          // Status "O" marks the note as issued in offline contingency; it is written both before
          // and after building the distribution XML and DANFe.
          FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "O",tpNF);
          bGeradaNFeProc = gerarNFeProc(rsDocto.getInt("CODDOCTO"));
          if (bGeradaNFeProc) {
            bDANFEEmit = emitirDANFeExt();
          }
          FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "O",tpNF);
          // Offline result depends only on whether the distribution XML was written to the
          // xml-offline folder.
          return bGeradaNFeProc;
        }
        else {
          if (!bEnviada) {
            if (NivelMensagens == 1) Funcoes.mensagemTemp(EspNF+" não foi enviada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
            if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, EspNF+" não foi enviada!!\nVerifique o problema e tente enviar novamente.");
            Aplicativo.setOcorr("Atenção: "+EspNF+" não foi enviada!!");
            return false;
          }
          bAutPrim = false;
          bAutorizada = false;
          // A one-unit pause through Funcoes.Timer gives SEFAZ time to process the batch before
          // the first situation query.
          Funcoes.Timer(1);
          bProcessada = consultarSitNFe(rsDocto.getInt("CODDOCTO"));
          // When the model is not configured for synchronous sending (TipoEnvio "1") and the
          // situation query did not confirm authorization, the receipt query is tried; a final
          // situation query follows if still not authorized.
          if ((!(CodDocFisc.equals("55") && Aplicativo.TipoEnvioNFe.equals("1"))) && (!(CodDocFisc.equals("65") && Aplicativo.TipoEnvioNFCe.equals("1"))) && !bProcessada) {
            bProcessada = consultarResEnvNFe(rsDocto.getInt("CODDOCTO"));
          }
          if (!bAutorizada) bProcessada = consultarSitNFe(rsDocto.getInt("CODDOCTO"));
          if (!bAutorizada) {
            if (NivelMensagens == 1) Funcoes.mensagemTemp(EspNF+" não foi autorizada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
            if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, EspNF+" não foi autorizada!!\nVerifique o problema e execute a consulta da "+EspNF+".");
            Aplicativo.setOcorr("Atenção: "+EspNF+" não foi autorizada!!");
            return false;
          }
          // Only reached after authorization; the NFeProc joins the signed XML with the latest
          // query response.
          bGeradaNFeProc = gerarNFeProc(rsDocto.getInt("CODDOCTO"));
          bRetorno = true;
        }
      }
      // Reached from both the fresh-authorization path and the already-authorized path of
      // verificaAutorizacao, so the distribution flag is tested once for both.
      if (!bGeradaNFeProc) {
        if (NivelMensagens == 1) Funcoes.mensagemTemp(EspNF+" de distribuição não foi gerada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
        if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, EspNF+" de distribuição não foi gerada!!\nVerifique o problema e tente gerar novamente.");
        Aplicativo.setOcorr("Atenção: "+EspNF+" de distribuição não foi gerada!!");
        return false;
      }
      bDANFEEmit = emitirDANFeExt();
      // Email goes only for model 55, to the recipient address stored with the document, with the
      // NFeProc attached by its bare file name.
      if (CodDocFisc.equals("55")) {
        bEmailEnviado = enviarEmails(rsDocto.getString("PESSOADEST"),rsDocto.getString("NOMEDEST"),rsDocto.getString("EMAILDEST"),
                rsDocto.getInt("CODDOCTO"),rsDocto.getInt("DOCDOCTO"),nomeArqXmlNFeProc);
      }
      // DANFe and email failures are reported below but do not change the result, which depends
      // only on the distribution XML.
      bRetorno = bGeradaNFeProc;
      if (!bDANFEEmit) {
        if (NivelMensagens == 1) Funcoes.mensagemTemp("DA"+EspNF+" não foi gerada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
        if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, "DA"+EspNF+" não foi gerada!!\nVerifique o problema e tente gerar novamente.");
        Aplicativo.setOcorr("Atenção: DAN"+EspNF+" não foi gerada!!");
      }
      if (!bEmailEnviado) {
        if (NivelMensagens == 1) Funcoes.mensagemTemp("Email com a "+EspNF+" e DA"+EspNF+" não foi enviado!!","Emissor "+EspNF,3);
        if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, "Email com a "+EspNF+" e DA"+EspNF+" não foi enviado!!");
        Aplicativo.setOcorr("Atenção: Email com a "+EspNF+" e DA"+EspNF+" não foi enviado!!");
      }
    } catch (Exception e) {
      // Any exception, including a failing result-set read, ends the run with false; level 1 shows
      // a timed message and higher levels a detailed dialog with the exception.
      if (NivelMensagens == 1) Funcoes.mensagemTemp("Erro - Processando "+EspNF+"!\n"+e.toString(),"Emissor "+EspNF,5);
      if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, "Erro - Processando "+EspNF+"! - EmissorNFe.processaNFeNFCe()\n",true,con,e);
      Aplicativo.setOcorr("Erro: Processando "+EspNF+"! - EmissorNFeNFCe310.processaNFeNFCe()\n"+e.toString());
       e.printStackTrace();
    }
    return bRetorno;
  }
  /**
   * NFC-e cycle with retries: bcompleto=false stops after generation and validation and returns
   * true whatever validation said; bcompleto=true sends up to QtdTentatTransmNFCe times (at most
   * three) and polls while SEFAZ reports processing. Returns true when the distribution XML
   * exists.
   */
  public boolean processaNFCe(boolean bverificaAutorizacao,boolean bcompleto) {
      boolean bRetorno=false;
      try {        
          if (!verificaAutorizacao(bverificaAutorizacao)) {
              	// A note already sent ("E") or issued offline ("O") is regenerated with fresh
              	// data: its CFOP is corrected, its date and time refreshed when allowed, and the
              	// sale reloaded so the XML uses the new values.
              	if ((rsDocto.getString("STATUSNFE")!=null)&&(rsDocto.getString("STATUSNFE").equals("E")||(rsDocto.getString("STATUSNFE").equals("O")))) {
              		if(CodDocFisc.equals("65")){
        				FuncoesVendas.corrigirCFOPNFCe(con, iCodVenda);
        			}
        			if ((bAtualizaDatasNFe)&&(CodDocFisc.equals("65"))) {
        				FuncoesVendas.setDataHoraAtual(con, iCodVenda);
              		}
              		setRsdaVenda(iCodVenda);
              	}

        	 bGerada = gerarXMLEnvNFe();
        	 // In offline contingency or without internet, the XML is generated and signed but
        	 // nothing is sent, and the method returns false.
        	 if ((Aplicativo.OfflineNFCe.equals("S")) || (!Aplicativo.conexaointernet)) return false;
        	 if (!bGerada)  return false;
                 bValidada = validarXMLEnvNFe();
        	 // Partial mode returns before the validation result is checked, so a caller using it
        	 // must read bValidada itself.
        	 if (!bcompleto) return true;
                 if (!bValidada) return false;
                 bEnviada = enviarXMLEnvNFe();
                 // Second and third send attempts depend on QtdTentatTransmNFCe: 3 allows three
                 // sends, 2 allows two, 1 or less only the first.
                 if((Aplicativo.QtdTentatTransmNFCe>1)&&(!bEnviada)){
                	bEnviada= enviarXMLEnvNFe();
                 }
                 if((Aplicativo.QtdTentatTransmNFCe>2)&&(!bEnviada)){
                     bEnviada= enviarXMLEnvNFe();
                 }
                 if (!bEnviada)  return false;
        	 bAutPrim=false;
        	 bAutorizada = false;
        	 Funcoes.Timer(1);
                 bProcessada = consultarSitNFe(rsDocto.getInt("CODDOCTO"));   
                
                 // Repete a consulta enquanto o lote estiver em processamento
                 if (( bEmProcessamento)&&(Aplicativo.QtdTentatTransmNFCe>1)) {
                	 for (int iQtd=1;iQtd<Aplicativo.QtdTentatTransmNFCe;iQtd++) {
                        	if(!bEmProcessamento)break;
                        	Funcoes.Timer(1);
                                bProcessada = consultarSitNFe(rsDocto.getInt("CODDOCTO"));
                                if (bAutorizada) break;}
                 }
                 if (!bAutorizada) return false;
        	 bGeradaNFeProc = gerarNFeProc(rsDocto.getInt("CODDOCTO"));
        	 bRetorno = true;
        }
        if (!bGeradaNFeProc) return false;

        // DANFe printing: without preview, or with no UI component, emitirDANFeExt is tried up to
        // three times; otherwise the preview path emitirDANFE runs once with status "N".
        if (bEmitirDANFe) {
            if (!(bVisualizarDANFe) || (emissor == null)) {
                bDANFEEmit = emitirDANFeExt();
                if (!bDANFEEmit) bDANFEEmit = emitirDANFeExt();
                if (!bDANFEEmit) bDANFEEmit = emitirDANFeExt();                   
            }
            else {
                bDANFEEmit = emitirDANFE(bVisualizarDANFe,Aplicativo.IDarqXml,"N",rsDocto.getInt("CODDOCTO")); 
            }
        }
        // The result depends only on the distribution XML, not on the DANFe.
        bRetorno = bGeradaNFeProc;
      } catch (Exception e) {e.printStackTrace();}
      return bRetorno;
  }   
  /**
   * Purchase-entry cycle: before regenerating a note already sent or offline, the purchase's
   * discount, total, ICMS and PIS/COFINS values are recomputed and the purchase reloaded; then
   * generate, validate, send up to three times and query up to three times.
   */
  public boolean processaNFeCompra(boolean bverificaAutorizacao,boolean bcompleto) {
      boolean bRetorno=false;
      try {        
          if (!verificaAutorizacao(bverificaAutorizacao)) {
            if ((rsDocto.getString("STATUSNFE")!=null)&&(rsDocto.getString("STATUSNFE").equals("E")||(rsDocto.getString("STATUSNFE").equals("O")))) {
                FuncoesCompras.corrigirDescCompra(con, iCodCompra);
                FuncoesCompras.corrigirVlrTotCompra(con, iCodCompra);
                FuncoesCompras.corrigirVlrTotICMSCompra( con, iCodCompra);
                FuncoesCompras.corrigirVlrTotPISCOFINSCompra(con, iCodCompra); //Corrige os dados da compra antes de gerar o xml.
                setRsdaCompra(iCodCompra);
            }
            bGerada = gerarXMLEnvNFe();
            if (!bGerada)  return false;            
            bValidada = validarXMLEnvNFe();
            // Partial mode returns true right after validation without sending, even when
            // validation failed.
            if (!bcompleto) return true;
            if (!bValidada) return false;            
            bEnviada = enviarXMLEnvNFe();
            // Two fixed resend attempts, independent of the NFC-e retry setting.
            if (!bEnviada) bEnviada= enviarXMLEnvNFe();
            if (!bEnviada) bEnviada= enviarXMLEnvNFe();
            if (!bEnviada)  return false;
            bAutPrim=false;
            bAutorizada = false;
            Funcoes.Timer(1);
            bProcessada = consultarSitNFe(rsDocto.getInt("CODDOCTO"));
            if (bEmProcessamento) {
                // Fixed at two extra polls with a one-unit pause each, unlike the NFC-e loop
                // driven by QtdTentatTransmNFCe.
                for (int iQtd=1;iQtd<3;iQtd++) {
                    if(!bEmProcessamento)break;                        	
                    Funcoes.Timer(1);
                    bProcessada = consultarSitNFe(rsDocto.getInt("CODDOCTO"));
                    if (bAutorizada) break;    
                    }
            }
            if (!bAutorizada) return false;            
                bGeradaNFeProc = gerarNFeProc(rsDocto.getInt("CODDOCTO"));
            bRetorno = true;
        }
        if (!bGeradaNFeProc) return false;

        if (bEmitirDANFe) {
            if (!(bVisualizarDANFe) || (emissor == null)) {
                bDANFEEmit = emitirDANFeExt(); //de Compra.
            }
            else {
                // Preview uses status "D"; only "P" selects the pre-DANFe layouts, so this prints
                // from the nfeProc data path.
                bDANFEEmit = emitirDANFE(bVisualizarDANFe,Aplicativo.IDarqXml,"D",rsDocto.getInt("CODDOCTO"));                
            }
        }
        bRetorno = bGeradaNFeProc;
      } catch (Exception e) {e.printStackTrace();}
      return bRetorno;
  }

	/**
	 * Asks SEFAZ whether the loaded document is already authorized, but only when the flag is set,
	 * internet is available and NFC-e offline mode is off. On authorization it also builds the
	 * NFeProc; it returns bAutorizada, and any exception yields false.
	 */
	public boolean verificaAutorizacao(boolean bverificaAutorizacao) {
		boolean bRetorno=false;
		if (bverificaAutorizacao) {
			if (Aplicativo.conexaointernet) {
				if (!Aplicativo.OfflineNFCe.equals("S")) {
					try {
						// Clearing the key makes geraNomesArquivos read CHAVENFECTE from rsDocto,
						// because an empty key is not 44 characters long.
						chaveNFe = "";
						geraNomesArquivos();
						// Reset before the query so a true left by a previous document cannot
						// report this one as authorized.
						bAutPrim=false; bAutorizada=false;
						bProcessada=consultarSitNFe(rsDocto.getInt("CODDOCTO"));
						if (bAutorizada) {
							bGeradaNFeProc = gerarNFeProc(rsDocto.getInt("CODDOCTO"));
						}
						bRetorno=bAutorizada;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}     
			}
		} 
		return bRetorno;		
	}
	
	/**
	 * Completes an NFC-e in offline contingency: marks status "O", builds the distribution XML
	 * into the xml-offline folder if this document was generated earlier (bGerada), prints the
	 * DANFe, and marks "O" again. It relies on gerarXMLEnvNFe having run for this same document.
	 */
	public boolean processaNFCeOffLine() {
		boolean bRetorno=false;
		try {
			FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "O", tpNF);
			if (bGerada) {
				bGeradaNFeProc = gerarNFeProc(rsDocto.getInt("CODDOCTO"));
			}
			if (bGeradaNFeProc) {
				bDANFEEmit=emitirDANFeExt(); // Emissão gráfica da NFe no formato DANFE 
			}
			FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "O", tpNF); 
			bRetorno=bGeradaNFeProc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	/**
	 * Expects a vector in fixed order: 0 tpNF ("0" purchase, "1" sale), 1 freight-table flag, 2
	 * freight Boolean, 3 receivables Boolean; a short vector or wrong type throws and the method
	 * returns false.
	 */
	public boolean setParametros(Vector <Object> vParamNFe) {
		boolean bRetorno=false;
		try {
			tpNF=vParamNFe.elementAt(0).toString(); // tpNF = 0=Compra/1=Venda
			usarfretenfe=vParamNFe.elementAt(1).toString();
			bFrete=(Boolean) vParamNFe.elementAt(2);
			bRec=(Boolean) vParamNFe.elementAt(3);
			setParametrosAplic();
			bRetorno=true;			
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	/**
	 * Quote setup: forces exit direction and reloads the freight-table preference, leaving every
	 * stage flag as it was.
	 */
	public boolean setParametrosOrc() {
		boolean bRetorno=false;
		try {
			tpNF="1"; // tpNF = 0=Compra/1=Venda
			getPreferenciasNFe();
			setParametrosAplic();
			bRetorno=true;			
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	/**
	 * Purchase setup: entry direction, clears the key and every stage flag so a previous
	 * document's state cannot leak into this one, then copies connection and company codes.
	 */
	public boolean setParametrosNFeCompra() {
		boolean bRetorno=false;
		try {
			tpNF="0"; // tpNF = 0=Compra/1=Venda
			chaveNFe="";
			bChaveGerada = false;
			bGerada = false;
			bAssinada = false;
			bValidada = false;
			bAutPrim = false;
			bAutorizada = false;
			bNaoAutorizada = false;
			bDANFEEmit = false;
			bEnviada = false;
			bProcessada = false;
			bEmProcessamento = false;
			bGeradaNFeProc = false;
			bEmailEnviado = false;
			bFrete = false;
			bRec = false;
			bPag = false;
			bEmitFat = false;
			setParametrosAplic();
			bRetorno=true;
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}
	
	/**
	 * NFC-e setup: exit direction, clears the key and stage flags, reloads the freight-table
	 * preference, then copies connection and company codes.
	 */
	public boolean setParametrosNFCe() {
		boolean bRetorno=false;
		try {
			tpNF="1"; // tpNF = 0=Compra/1=Venda
			chaveNFe="";
			bChaveGerada = false;
			bGerada = false;
			bAssinada = false;
			bValidada = false;
			bAutPrim = false;
			bAutorizada = false;
			bNaoAutorizada = false;
			bDANFEEmit = false;
			bEnviada = false;
			bProcessada = false;
			bEmProcessamento = false;
			bGeradaNFeProc = false;
			bEmailEnviado = false;
			bFrete = false;
			bRec = false;
			bEmitFat = false;
			getPreferenciasNFe();
			setParametrosAplic();
			bRetorno=true;
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}
	/**
	 * The this. prefix still writes the shared static fields, so every instance sees the new
	 * connection and codes.
	 */
	public void setParametrosAplic() {
		try {
			con = Aplicativo.con;
			this.iCodEmp = Aplicativo.iCodEmp;
			this.iCodFilial = Aplicativo.iCodFilial;
		} catch (Exception e) {
			mensagem(emissor,"Erro - Passando Parâmetros!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
	}
	
	public void setNivelMensagens(int nivel) {
		this.NivelMensagens = nivel;
	}
	
	
	/**
	 * Index 0 is the cash received and index 1 the change; the array needs at least two elements,
	 * and both values reach the NFC-e DANFe with commas turned into dots.
	 */
	public void setValores(String [] sValores) {
		sVlrRecebido = sValores[0];
		sVlrTroco = sValores[1];		
	}
	
	public void setCodCompra(int iCod) {
		this.iCodCompra = iCod;
	}
	
	public int getCodCompra() {
		return iCodCompra;
	}
	
	public void setCodVenda(int iCod) {
		this.iCodVenda = iCod;
	}
	
	public int getCodVenda() {
		return iCodVenda;
	}
	
	/**
	 * The model decides which validations setRsdaVenda applies and which folders geraNomesArquivos
	 * uses, so it must be set before loading a sale.
	 */
	public void setCodDocFisc(String sCodDocFisc) {
		CodDocFisc = sCodDocFisc;
	}
	
	public void setCon(Connection cn) {
		this.con = cn;
	}
	
	public void setTpNF(String sTpNF) {
		this.tpNF = sTpNF;
	}
	
	/**
	 * Loads every result set for a sale and checks the branch, country and customer data the XML
	 * needs. Returns true only when nothing is missing and, for model 55/65 movements other than
	 * AJ, every item passes the NCM/CEST check. Missing fields are listed in a message; after a
	 * successful load rsDocto sits on its first row.
	 */
	@SuppressWarnings("unused")
	public boolean setRsdaVenda(int iCodVenda) {
		boolean bRetorno=false;
		try {
			boolean bErroInfCli=false, bErroInfFil=false, bErroInfPais=false;
			StringBuffer sCamposErroCli = new StringBuffer(), sCamposErroFil = new StringBuffer(), sCamposErroPais = new StringBuffer();
        	rsInfoEmp = Funcoes.getRsInfoEmp();
			rsDocto = FuncoesVendas.getRsVendaNF(iCodVenda);
			rsInfoAdic = FuncoesVendas.getRsInfoAdic(iCodVenda);
			rsFrete = FuncoesVendas.getRsFrete(iCodVenda);
			rsRec = FuncoesVendas.getRsRec(iCodVenda);
			rsMeiosPag = FuncoesVendas.getRsMeiosPag(iCodVenda);
			rsDoctoVendaRef = FuncoesVendas.getRsVendaRef(iCodVenda);
			rsDoctoCompraRef = FuncoesVendas.getRsCompraRef(iCodVenda);
			setCodVenda(iCodVenda); // Setando o Cod.Venda para o EmissorNFe
			// Each set is moved onto its first row here; bRec and bFrete keep whether receivables
			// and freight exist, while the additional-info result is not kept.
			boolean bInfoEmp=rsInfoEmp.next();
			bRec=rsRec.next();
			rsInfoAdic.next();
			bFrete=rsFrete.next();
			boolean bVenda=rsDocto.next();
			if (!bInfoEmp) {
				mensagem(null,"Não houve resultado da pesquisa da Empresa(rsInfoEmp)!\n"+"Contacte a assistencia!","I",false);
			}
			if (!bVenda) {
				mensagem(null,"Não houve resultado da pesquisa da Venda(rsDocto)!\n"+"Contacte a assistencia!","I",false);
			}
			// When the freight-table preference is "S" and the primary freight query is empty, a
			// second freight query is tried.
			if (usarfretenfe.equals("S") && !bFrete) {
				rsFrete = FuncoesVendas.getRsFrete1(iCodVenda);
				bFrete=rsFrete.next();
				if (!bFrete && !CodDocFisc.equals("65")) {
				}				
			}

			// Branch checks: each missing or blank field is appended to the list and flags a
			// branch error; number, UF and CRT are only checked for null.
			if (!(rsInfoEmp.getString("CNPJFILIAL")!=null && !rsInfoEmp.getString("CNPJFILIAL").trim().equals(""))) {
				sCamposErroFil.append("CNPJ,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("NOMEFILIAL")!=null && !rsInfoEmp.getString("NOMEFILIAL").trim().equals(""))) {
				sCamposErroFil.append("Nome Fantasia,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("INSCFILIAL")!=null && !rsInfoEmp.getString("INSCFILIAL").trim().equals(""))) {
				sCamposErroFil.append("Insc.Estadual,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("ENDFILIAL")!=null && !rsInfoEmp.getString("ENDFILIAL").trim().equals(""))) {
				sCamposErroFil.append("Endereço,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("NUMFILIAL")!=null)) {
				sCamposErroFil.append("Número,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("BAIRFILIAL")!=null && !rsInfoEmp.getString("BAIRFILIAL").trim().equals(""))) {
				sCamposErroFil.append("Bairro,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("CODMUNIC")!=null && !rsInfoEmp.getString("CODMUNIC").trim().equals(""))) {
				sCamposErroFil.append("Cód.Município,"); bErroInfFil = true;
			}
			// UF is read by column index 15 rather than by name.
			if (!(rsInfoEmp.getString(15)!=null)) {
				sCamposErroFil.append("UF,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("CEPFILIAL")!=null && !rsInfoEmp.getString("CEPFILIAL").trim().equals(""))) {
				sCamposErroFil.append("CEP,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("FONEFILIAL")!=null && !rsInfoEmp.getString("FONEFILIAL").trim().equals(""))) {
				sCamposErroFil.append("Telefone,"); bErroInfFil = true;
			}
			if (!(rsInfoEmp.getString("CRTFILIAL")!=null)) {
				sCamposErroFil.append("CRT-Código de Regime Tributário"); bErroInfFil = true;
			}
			if (bErroInfFil) {
				mensagem(null,"Atenção: Faltando informações importantes da Empresa/Filial!\nObs: Preencher os campos: \n"+sCamposErroFil.toString()+" no cadastro.\nGeração da "+EspNF+" abortada!","I",false);
				Aplicativo.setOcorr("Atenção: Faltando informações importantes da Empresa/Filial!\nObs: Preencher os campos: \n"+sCamposErroFil.toString()+" no cadastro.\nGeração da "+EspNF+" abortada!");
			}
			// The country BACEN code must be present for the branch.
			if (!(rsInfoEmp.getString("CODBACENPAIS")!=null)) {
				sCamposErroPais.append("Código BACEN(Brasil=1058)"); bErroInfPais = true;
			}
			if (bErroInfPais) {
				mensagem(null,"Atenção: Faltando informações importantes do País!\nObs: Preencher os campos: \n"+sCamposErroPais.toString()+" no cadastro.\nGeração da "+EspNF+" abortada!","I",false);
				Aplicativo.setOcorr("Atenção: Faltando informações importantes do País!\nObs: Preencher os campos: \n"+sCamposErroPais.toString()+" no cadastro.\nGeração da "+EspNF+" abortada!");
			}
			// Customer checks apply to every model 55 note, and to NFC-e only when the customer is
			// identified (code above 1) and the service type is "4".
			if (CodDocFisc.equals("55") || (rsDocto.getInt("CODDEST") > 1 && CodDocFisc.equals("65") && rsDocto.getString("TIPOATENDIMENTO").equals("4"))) {
				if (rsDocto.getString("PESSOADEST").trim().equals("F")) {
					// An all-zero CPF is rejected as well as any CPF failing ValidaCPF.
					if ((rsDocto.getString("CPFDEST") != null && rsDocto.getString("CPFDEST").equals("00000000000")) || !Funcoes.ValidaCPF(rsDocto.getString("CPFDEST"))) {
						sCamposErroCli.append("CPF,"); bErroInfCli = true;
					}
					// A physical-person customer not flagged as final consumer is flagged here,
					// but generation still stops so the user re-runs with the updated record.
					if (!FuncoesClientes.getConsFinal(con, rsDocto.getInt("CODDEST")) && rsDocto.getInt("CODDEST") > 1) {
						FuncoesClientes.setConsFinal(con, rsDocto.getInt("CODDEST"));
						sCamposErroCli.append("O Cliente não estava configurado como Consumidor final, mas já corrigimos, só pedir a emissão novamente,"); bErroInfCli = true;
					}
					
				} else {
					if (!Funcoes.ValidaCNPJ(rsDocto.getString("CNPJDEST"))) {
						sCamposErroCli.append("CNPJ,"); bErroInfCli = true;
					}
					if (!(rsDocto.getString("INSCDEST")!=null && !rsDocto.getString("INSCDEST").equals(""))) {
						sCamposErroCli.append("Insc.Estadual,"); bErroInfCli = true;
					}	
				}
				if (!(rsDocto.getString("ENDDEST")!=null)) {
					sCamposErroCli.append("Endereço,"); bErroInfCli = true;
				}
				if (!(rsDocto.getString("BAIRDEST")!=null && !rsDocto.getString("BAIRDEST").equals(""))) {
					sCamposErroCli.append("Bairro,"); bErroInfCli = true;
				}
				if (!(rsDocto.getString("CODMUNIC")!=null && !rsDocto.getString("CODMUNIC").equals(""))) {
					sCamposErroCli.append("Cód.Município,"); bErroInfCli = true;
				}
				if (!(rsDocto.getString("UFDEST")!=null)) {
					sCamposErroCli.append("UF,"); bErroInfCli = true;
				}
				if (!(rsDocto.getString("CEPDEST")!=null)) {
					sCamposErroCli.append("CEP,"); bErroInfCli = true;
				}
				if (!(rsDocto.getString("CODPAIS")!=null)) {
					sCamposErroCli.append("Cód.País,"); bErroInfCli = true;
				}
				// An NFC-e above 500 for an identified customer requires a CPF/CNPJ typed in
				// CPFNFCE.
				if (CodDocFisc.equals("65") && rsDocto.getDouble("VLRLIQVENDA") > 500 && rsDocto.getInt("CODCLI") > 1 && (rsDocto.getString("CPFNFCE")==null || rsDocto.getString("CPFNFCE").trim().equals(""))) {
					sCamposErroCli.append("CPF/CPNJ não informado!!!"); bErroInfCli = true;
				}
				if (bErroInfCli) {
					mensagem(null,"Atenção: Inválidas ou Faltando informações importantes do Cliente!\nObs: Preencher os campos: \n"+sCamposErroCli.toString()+" no cadastro.\nGeração da "+EspNF+" abortada!","I",false);
				}
				if (!(bErroInfCli || bErroInfFil || bErroInfPais)) {
					// Precedence makes this (neither 55 nor 65) or movement type AJ; those skip
					// the item check, every other case validates NCM/CEST.
					if (!CodDocFisc.equals("55") && !CodDocFisc.equals("65") || TipoMov.trim().equals("AJ")) {
						bRetorno = true;
					} else {
						// Validação de NCM/CEST antes de gerar o XML
						boolean bItensValidos = validarItens(iCodVenda);
						// validarItens replaced rsDocto with a fresh query and left it before the
						// first row; this puts it back on the first row, where the header fields
						// are read.
						rsDocto.beforeFirst();
						bVenda = rsDocto.next();
						if (bItensValidos) {
							bRetorno = true;
						} else {
							bRetorno = false;
							Aplicativo.setOcorr("Geração da nota abortada por inconsistência no NCM/CEST dos produtos.");
						}
					}
				}
			} else {
				// Anonymous NFC-e: only branch and country data must be complete.
				if (!(bErroInfFil || bErroInfPais)) {
					bRetorno = true;
				}
			}
		} catch (Exception e) {
			// Any exception leaves the result false and is reported with its details.
			mensagem(emissor,"Erro - setando RS da Venda!\n"+e.toString(),"E",true,e);
			e.printStackTrace();
		}
		return bRetorno;
	}

	/**
	 * Valida NCM e CEST de cada item da venda antes da geração do XML.
	 * Se houver inconsistência, abre a tela de atualização para o analista corrigir.
	 * @return true se todos os itens estão válidos ou se a verificação foi ignorada, false se houve problema e não conseguiu corrigir.
	 */
	private boolean validarItens(int iCodVenda) throws Exception {
		// bReinicia reruns the full item scan after the user corrects a product, so the corrected
		// NCM/CEST is read back from the database.
		boolean bTodosValidos = true;
		boolean bReinicia = true;
		
		while (bReinicia) {
			bReinicia = false;
			bTodosValidos = true;
			
			// Requeried on every pass; each row is one item joined with the sale header, the same
			// shape the XML builders read.
			rsDocto = FuncoesVendas.getRsVendaNF(iCodVenda);
			while (rsDocto.next()) {
				int iCodItDocto = rsDocto.getInt("CODITDOCTO");
				int iCodProd = rsDocto.getInt("CODPROD");
				String sDescProd = rsDocto.getString("DESCPROD") != null ? rsDocto.getString("DESCPROD").trim() : "Produto " + iCodProd;
				String sCodFisc = rsDocto.getString("CODFISC") != null ? rsDocto.getString("CODFISC").trim() : "";
				String sCodRegra = rsDocto.getString("CODREGRA") != null ? rsDocto.getString("CODREGRA").trim() : "";
				String sCest = rsDocto.getString("CEST") != null ? rsDocto.getString("CEST").trim() : "";
				String sCst = rsDocto.getString("CODTRATTRIB") != null ? rsDocto.getString("CODTRATTRIB").trim() : "";
				String sCsosn = rsDocto.getString("CSOSNITVENDA") != null ? rsDocto.getString("CSOSNITVENDA").trim() : "";
				
				// A non-null motive means the item's NCM, CEST and CST/CSOSN combination is
				// inconsistent.
				String sMotivo = FuncoesDiagnosticoFiscal.validarNcmCestItem(sCodFisc, sCest, sCst, sCsosn);
				
				if (sMotivo != null) {
					bTodosValidos = false;
					mensagem(emissor, "Inconsistencia no item "+Funcoes.strZero(""+iCodItDocto, 3)+":\n"+sDescProd+"\nMotivo: "+sMotivo,"I", false);
					
					// Opens an NCM lookup for the product description before the correction dialog
					// appears.
					Funcoes.pesquisarNCM(sDescProd);
					
					// The dialog is modal here; its result flags are read right after setVisible
					// returns.
					DLAtualizaNCMCEST tela = new DLAtualizaNCMCEST(emissor, con, iCodVenda, iCodProd, sDescProd, sCodFisc, sCest, sCodRegra);
					tela.setVisible(true);
					
					// Choosing to ignore the check accepts the whole sale immediately, skipping
					// the remaining items.
					if (tela.isIgnorarVerificacao()) {
						return true;
					}
					
					// After a correction the scan restarts from the first item; closing the dialog
					// without changes leaves this item invalid and moves on to the next.
					if (tela.isAtualizou()) {
						bReinicia = true;
						break;
					}
				}
			}
		}
		
		// Leaves the cursor before the first row; setRsdaVenda advances it again.
		rsDocto.beforeFirst();
		return bTodosValidos;
	}

	
	/**
	 * Loads the purchase, branch, carrier and payables result sets and null-checks the branch and
	 * supplier fields the XML needs. Returns false at once when the branch or purchase query is
	 * empty; otherwise true only when no field is missing.
	 */
	public boolean setRsdaCompra(int iCodCompra) {
		boolean bRetorno = false;
		try {
			boolean bInfoEmp = false;
			boolean bCompra = false;
			boolean bErroInfFor = false;
			boolean bErroInfFil = false;

			StringBuffer sCamposErroFor = new StringBuffer();
			StringBuffer sCamposErroFil = new StringBuffer();
			// Pega os dados da Empresa e Filial
			rsInfoEmp = Funcoes.getRsInfoEmp();
			// Pega os dados da Compra/NF
			rsDocto = FuncoesCompras.getRsCompraNF(iCodCompra);

			rsFrete = FuncoesCompras.getRsTransp(iCodCompra);
			
			rsPag = FuncoesCompras.getRsPag(iCodCompra);

			setCodCompra(iCodCompra);

			// Vai pro primeiro registro
			bInfoEmp = rsInfoEmp.next();

			// bPag and bFrete keep whether payables and carrier rows exist; each set now sits on
			// its first row.
			bPag = rsPag.next();
			
			bFrete = rsFrete.next();

			bCompra = rsDocto.next();

			if (!bInfoEmp) {
				Funcoes
						.mensagemInforma(
								null,
								"Não houve resultado da pesquisa da Empresa(rsInfoEmp)!\nContacte a assistencia!");
				return false;
			}

			if (!bCompra) {
				Funcoes
						.mensagemInforma(
								null,
								"Não houve resultado da pesquisa da Compra(rs)!\nContacte a assistencia!");
				return false;
			}

			// A carrier with neither a usable CNPJ nor CPF only raises a warning; generation is
			// not stopped here.
			if (bFrete && (rsFrete.getString("CNPJTRAN")==null || rsFrete.getString("CNPJTRAN").equals("00000000000000")) && (rsFrete.getString("CPFTRAN")==null || rsFrete.getString("CPFTRAN").equals("00000000000")))  {

				Funcoes
				.mensagemInforma(
						null,
						"O CNPJ/CPF do Transportador é inválido ou nulo!\nCorrija o problema, e gere a NF-e novamente!");
			}
			// Dados da Empresa
			if (rsInfoEmp.getString("NOMEFILIAL") == null) {
				sCamposErroFil.append("Nome Fantasia,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("CNPJFILIAL") == null) {
				sCamposErroFil.append("CNPJ,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("INSCFILIAL") == null) {
				sCamposErroFil.append("Insc.Estadual,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("ENDFILIAL") == null) {
				sCamposErroFil.append("Endereço,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("NUMFILIAL") == null) {
				sCamposErroFil.append("Número,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("BAIRFILIAL") == null) {
				sCamposErroFil.append("Bairro,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("CODMUNIC") == null) {
				sCamposErroFil.append("Cód.Município,");
				bErroInfFil = true;
			}
			// UF da filial (coluna 15)
			if (rsInfoEmp.getString(15) == null) {
				sCamposErroFil.append("UF,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("CEPFILIAL") == null) {
				sCamposErroFil.append("CEP,");
				bErroInfFil = true;
			}
			if (rsInfoEmp.getString("FONEFILIAL") == null) {
				sCamposErroFil.append("Telefone");
				bErroInfFil = true;
			}
			// Unlike the sale path, these checks test null only, so blank text passes.
			if (bErroInfFil) {
				Funcoes
						.mensagemInforma(
								null,
								"Atenção: Faltando informações importantes da Empresa/Filial!\nObs: Preencher os campos: \n"
										+ sCamposErroFil.toString()
										+ " no cadastro.\nExportação abortada!");
				bRetorno = false;
			}
			// dados do fornecedor
			if (rsDocto.getString("PESSOADEST").trim().equals("F")) { // Pessoa física

				// An all-zero or invalid CPF marks the supplier's CPF as wrong.
				if ((rsDocto.getString("CPFDEST") != null && rsDocto.getString(
						"CPFDEST").equals("00000000000"))
						|| (!Funcoes.ValidaCPF(rsDocto.getString("CPFDEST")))) {
					sCamposErroFor.append("CPF,");
					bErroInfFor = true;
				}
			} else {
				// Foreign suppliers on an import (ImportacaoNFe "S" with a DI number) skip the
				// CNPJ, IE, CEP and phone checks.
				if(Aplicativo.ImportacaoNFe.equals("S") && (rsDocto.getString("DOCIMPORT") != null)) {
				} else {
					if (!Funcoes.ValidaCNPJ(rsDocto.getString("CNPJDEST"))) {
						sCamposErroFor.append("CNPJ,");
						bErroInfFor = true;
					}
					if (rsDocto.getString("INSCDEST") == null
							|| rsDocto.getString("INSCDEST").equals("")) {
						sCamposErroFor.append("Insc.Estadual,");
						bErroInfFor = true;
					}
					if (rsDocto.getString("CEPDEST") == null) {
						sCamposErroFor.append("CEP,");
						bErroInfFor = true;
					}
					if (rsDocto.getString("FONEDEST") == null) {
						sCamposErroFor.append("Telefone,");
						bErroInfFor = true;
					}
					
				}
			}
			if (rsDocto.getString("ENDDEST") == null) {
				sCamposErroFor.append("Endereço,");
				bErroInfFor = true;
			}
			if (rsDocto.getString("BAIRDEST") == null) {
				sCamposErroFor.append("Bairro,");
				bErroInfFor = true;
			}
			if (rsDocto.getString("CODMUNIC") == null) {
				sCamposErroFor.append("Cód.Município,");
				bErroInfFor = true;
			}
			if (rsDocto.getString("UFDEST") == null) {
				sCamposErroFor.append("UF,");
				bErroInfFor = true;
			}
			if (rsDocto.getString("CODPAIS") == null) {
				sCamposErroFor.append("Cód.País,");
				bErroInfFor = true;
			}
			if (rsDocto.getString("DDDDEST") == null) {
				sCamposErroFor.append("DDD,");
				bErroInfFor = true;
			}
			if (bErroInfFor) {
				Funcoes
						.mensagemInforma(
								null,
								"Atenção: Faltando informações importantes do Fornecedor!\nObs: Preencher os campos: \n"
										+ sCamposErroFor.toString()
										+ " no cadastro.\nExportação abortada!");
				bRetorno = false;
			}

			// Success requires both lists empty; a single branch field missing already forces
			// false.
			if (!bErroInfFor && !bErroInfFil)
				bRetorno = true;

		} catch (Exception e) {
			// At level 0 an exception is only printed, and the method returns false.
			if (NivelMensagens > 0) {
				Funcoes.mensagemErro(emissor,
						"Erro - setando RS da Compra!\n" + e.toString(), true,
						con, e);
			}
			e.printStackTrace();
		}
		return bRetorno;
	}

	/**
	 * Reads the freight-table preference TABFRETEVD for the current company and the master branch
	 * of SGPREFERE1 into usarfretenfe, trimmed; with no row the value is left unchanged. Errors
	 * are reported by level and swallowed.
	 */
	private void getPreferenciasNFe() {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL =  new StringBuffer();
		try {
			/**
			* SGPREFERE1: busca a tabela de frete.
			*/
			sSQL.append("SELECT P.TABFRETEVD ");
			sSQL.append("FROM SGPREFERE1 P WHERE P.CODEMP=? AND P.CODFILIAL=? ");
			
			ps = Aplicativo.con.prepareStatement(sSQL.toString());
			
			ps.setInt(1, Aplicativo.iCodEmp);
			// The branch comes from ListaCampos.getMasterFilial for the preference table, not from
			// iCodFilial.
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));

			rs = ps.executeQuery();
			if (rs.next()) {
				usarfretenfe = (rs.getString("TABFRETEVD") != null) ? rs
						.getString("TABFRETEVD").trim() : "";
			}

			rs.close();
			ps.close();
			rs = null;
			ps = null;
			sSQL = null;
		} catch (SQLException e) {
			if (NivelMensagens > 0) {
				if (CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro de SQL ao buscar Preferências!\n"
							+ e.toString(), "Emissor " + EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor,
							"Erro de SQL ao buscar Preferências!\n"
									+ e.toString(), true, con, e);
				}
			}
			e.printStackTrace();
			rs = null;
			ps = null;
			sSQL = null;
		} catch (Exception e) {
			if (NivelMensagens > 0) {
				if (CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro ao buscar Preferências!\n"
							+ e.toString(), "Emissor " + EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor,
							"Erro ao buscar Preferências!\n" + e.toString(),
							true, con, e);
				}
			}
			e.printStackTrace();
			rs = null;
			ps = null;
			sSQL =  null;
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
		}

	}
	
	/**
	 * Produces the 44-digit access key: reuses the stored key when it is 44 characters and matches
	 * the branch CNPJ, series, number and year-month, otherwise builds a new key and stores it.
	 * File names are rebuilt afterwards. Returns true on success and false on any exception.
	 */
	private boolean ChaveAcessoNFe() {
		boolean bRetorno = false;
		try {

			chaveNFe = "";
			boolean bGeraChave = true;
			String serie = rsDocto.getString("SERIE").trim();
			String nNF = rsDocto.getString("DOCDOCTO").trim();
			String sDtEmis = Funcoes.sqlDateToStrDate(rsDocto
					.getDate("DTEMISSAO"));
			// sqlDateToStrDate yields DD/MM/YYYY, so characters 3-4 are the month and 8-9 the last
			// two digits of the year, joined as the YYMM part of the key.
			String sMes = sDtEmis.toString().substring(3, 5);
			String sAno = sDtEmis.toString().substring(8, 10);
			String dataAAMM = sAno + sMes;
			String sChave = "";
			
			// Purchases and sales keep their keys in different tables, chosen by tpNF.
			if (tpNF.equals("0")) {
				sChave = FuncoesCompras.getChaveCompra(con, rsDocto.getInt("CODDOCTO"));
			} else {
				sChave = FuncoesVendas.getChaveVenda(con, rsDocto.getInt("CODDOCTO"));
			}
			if ((sChave != null) && !sChave.trim().equals("")
					&& (sChave.trim().length() == 44)) {

				bGeraChave = false;
				// A stored key that fails validation is discarded and replaced by a newly
				// generated one.
				if (!Funcoes.validaChaveNFe(rsInfoEmp
						.getString("CNPJFILIAL"), serie, Integer
						.parseInt(nNF), sChave, dataAAMM, false)) {
					bGeraChave = true;
					sChave = null;
				}
			}
			// Null, empty or short stored keys always lead to generation.
			if ((sChave == null) || sChave.trim().equals("")
					|| (sChave.trim().length() < 44)) {
				bGeraChave = true;
			}

			if (!bGeraChave) {
				// Reuse reads CHAVENFECTE from rsDocto; character 43 is the check digit and
				// characters 35-42 the random cNF code.
				chaveNFe = rsDocto.getString("CHAVENFECTE").trim();
				CDV = chaveNFe.substring(43);
				codigoNFe = chaveNFe.substring(35,43);
				if (NivelMensagens > 0) {
					Funcoes.mensagemTemp("Chave de Acesso já gerada anteriormente!","Emissor " + EspNF,2);
				}

			} else {
				String cUF = rsInfoEmp.getString("CODUF").trim();
				String cnpjCpf = rsInfoEmp.getString("CNPJFILIAL").trim(); // CNPJ
				// ou
				// CPF do
				// emitente
				String tpEmis = CodDocFisc.equals("55") ? Aplicativo.TipoEmissaoNFe
						: Aplicativo.TipoEmissaoNFCe; // Tipo de emissão

				// cNF is eight random digits from aleatorioChaveNFe.
				String cNF = aleatorioChaveNFe();
				// Key layout before the check digit, 43 digits: cUF 2, YYMM 4, CNPJ 14 (non-digits
				// stripped), model 2, series 3, number 9, emission type 1, cNF 8. For example
				// series "1" becomes "001" and number 123 becomes "000000123".
				StringBuilder chave = new StringBuilder();
				chave.append(FuncoesNFe400.lpadTo(cUF, 2, '0'));
				chave.append(FuncoesNFe400.lpadTo(dataAAMM, 4, '0'));
				chave.append(FuncoesNFe400.lpadTo(cnpjCpf.replaceAll("\\D", ""), 14, '0'));
				chave.append(FuncoesNFe400.lpadTo(CodDocFisc, 2, '0'));
				chave.append(FuncoesNFe400.lpadTo(serie, 3, '0'));
				chave.append(FuncoesNFe400.lpadTo(String.valueOf(nNF), 9, '0')); // 9
				// dígitos
				chave.append(FuncoesNFe400.lpadTo(tpEmis, 1, '0'));
				chave.append(FuncoesNFe400.lpadTo(cNF, 8, '0'));
				// The modulo-11 check digit over those 43 digits completes the 44-character key.
				CDV = FuncoesNFe400.modulo11(chave.toString()) + "";
				chave.append(CDV);
				codigoNFe = cNF;
				chaveNFe = chave.toString();
				bRetorno = true;
				// The new key is saved on the purchase or sale so later runs, queries and events
				// reuse it.
				if(tpNF.equals("0")) {
					FuncoesCompras.setChaveNFe(con,rsDocto.getInt("CODDOCTO"),chaveNFe);
				} else {
					FuncoesVendas.setChaveNFe(con,rsDocto.getInt("CODDOCTO"),chaveNFe);
				}
			}
			// File names embed the key, so they are rebuilt after every key decision.
			geraNomesArquivos();

			bRetorno = true;
		} catch (Exception e) {
			if (NivelMensagens > 0) {
				if (CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro - Gerando a chave de acesso da NF-e!\n"
							+ e.toString(), "Emissor " + EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor,
							"Erro - Gerando a chave de acesso da NF-e!\n"
									+ e.toString(), true, con, e);
				}
			}
			e.printStackTrace();
		}
		return bRetorno;
	}

	/**
	 * Always generates and stores a fresh key with the same layout as ChaveAcessoNFe, without
	 * looking at any stored key; gerarXMLEnvNFe calls it when the normal path left the key empty.
	 */
	private boolean ChaveAcessoNFeExp() {
		boolean bRetorno = false;
		try {
			chaveNFe = "";
			String serie = rsDocto.getString("SERIE").trim();
			String nNF = rsDocto.getString("DOCDOCTO").trim();
			String sDtEmis = Funcoes.sqlDateToStrDate(rsDocto.getDate("DTEMISSAO"));
			String sMes = sDtEmis.toString().substring(3,5);
			String sAno = sDtEmis.toString().substring(8,10);
			String dataAAMM = sAno+sMes;
			String sChave="";

			String cUF = rsInfoEmp.getString("CODUF").trim();
			String cnpjCpf = rsInfoEmp.getString("CNPJFILIAL").trim(); // CNPJ ou CPF do emitente 
			// Emission type is read per model, NF-e or NFC-e setting.
			String tpEmis = CodDocFisc.equals("55") ? Aplicativo.TipoEmissaoNFe : Aplicativo.TipoEmissaoNFCe; // Tipo de emissão
			String cNF = aleatorioChaveNFe();
			StringBuilder chave = new StringBuilder();
			chave.append(FuncoesNFe400.lpadTo(cUF, 2, '0'));
			chave.append(FuncoesNFe400.lpadTo(dataAAMM, 4, '0'));
			chave.append(FuncoesNFe400.lpadTo(cnpjCpf.replaceAll("\\D",""), 14, '0'));
			chave.append(FuncoesNFe400.lpadTo(CodDocFisc, 2, '0'));
			chave.append(FuncoesNFe400.lpadTo(serie, 3, '0'));
			chave.append(FuncoesNFe400.lpadTo(String.valueOf(nNF), 9, '0')); // 9 dígitos
			chave.append(FuncoesNFe400.lpadTo(tpEmis, 1, '0'));
			chave.append(FuncoesNFe400.lpadTo(cNF, 8, '0'));
			CDV = FuncoesNFe400.modulo11(chave.toString()) + "";
			chave.append(CDV);
			codigoNFe = cNF;
			chaveNFe = chave.toString(); 
			if(tpNF.equals("0")) {
				FuncoesCompras.setChaveNFe(con,rsDocto.getInt("CODDOCTO"),chaveNFe);
			} else {
				FuncoesVendas.setChaveNFe(con,rsDocto.getInt("CODDOCTO"),chaveNFe);
			}
			// The new key changes every key-based path, so file names are rebuilt here as well.
			geraNomesArquivos();
			bRetorno = true;
		} catch(Exception e) {
			if(NivelMensagens>0) {
				if(CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro - Gerando a chave de acesso da NF-e!\n" + e.toString(),"Emissor " +EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor, "Erro - Gerando a chave de acesso da NF-e!\n" + e.toString(), true, con, e);
				}
			}
			e.printStackTrace();
		}
		return bRetorno;
	}

    /**
     * Returns eight digits, each from 1 to 9, so the code never contains 0; "SEM" is only a
     * placeholder replaced by the first digit.
     */
    private String aleatorioChaveNFe() {
        String temp = "SEM";
        for (int i = 0; i < 8; i++) {
            // Math.random() lies in [0,1); times 9 plus 1 and truncated, it gives an integer from
            // 1 to 9.
            int aleatorio = (int) (1 + (Math.random() * 9));
            String add = String.valueOf(aleatorio);
            if (temp.equals("SEM")) {
                temp = add;
            } else {
                temp = temp + add;
            }
        }
        return temp;
    }

    /**
     * Computes Aplicativo.IDarqXml and every file path for the current document from its emission
     * month, series, number and key, creating month folders along the way. Models 55 and 65 use
     * separate folder roots and suffixes (-nfe.xml, -nfce.xml). Returns false on any exception,
     * leaving earlier paths in place.
     */
    public boolean geraNomesArquivos() {
        boolean retorno = false;
        try {

            // Either code still at zero makes both be taken from the application.
            if ((iCodEmp == 0) || (iCodFilial == 0)) {
                iCodEmp = Aplicativo.iCodEmp;
                iCodFilial = Aplicativo.iCodFilial;
            }

            // Month folders are named MMAAAA from the emission date.
            String sMesAno = Funcoes.dataMMAAAA(rsDocto.getDate("DTEMISSAO"));
            String serie = rsDocto.getString("SERIE").trim();
            String nNF = rsDocto.getString("DOCDOCTO").trim();
            // A key that is not 44 characters, for example just cleared, is taken from the stored
            // CHAVENFECTE, or left empty when that is null.
            if (chaveNFe.length() != 44) {
                chaveNFe = rsDocto.getString("CHAVENFECTE") != null ? rsDocto.getString("CHAVENFECTE").trim() : "";
            }

            // ID = 'E' + empresa(3) + 'F' + filial(3) + 'S' + serie(3) + 'D' + documento(9)
            Aplicativo.IDarqXml = new StringBuilder("E").append(Funcoes.strZero(iCodEmp + "", 3))
                    .append("F").append(Funcoes.strZero(iCodFilial + "", 3))
                    .append("S").append(FuncoesNFe400.lpadTo(serie, 3, '0'))
                    .append("D").append(FuncoesNFe400.lpadTo(String.valueOf(nNF),9, '0'))
                    .toString();

            // Example ID: company 1, branch 2, series "1", number 123 give E001F002S001D000000123;
            // the envio, return, query and error files all carry this ID.
            if (CodDocFisc.equals("55")) {
                String sPasta = Aplicativo.pastaXmlProc + "/" + sMesAno;
                File fArq1 = new File(sPasta);
                if (!fArq1.exists()) {
                    fArq1.mkdirs();
                }
                sPasta = Aplicativo.pastaXmlRepos + "/" + sMesAno;
                fArq1 = new File(sPasta);
                if (!fArq1.exists()) {
                    fArq1.mkdirs();
                }
                // DANFe PDFs live beside the processed XML folder, in a danfe folder obtained by
                // replacing the xml-proc segment.
                sPasta = Aplicativo.pastaXmlProc.replace("xml-proc", "danfe") + "/" + sMesAno;
                fArq1 = new File(sPasta);
                if (!fArq1.exists()) {
                    fArq1.mkdirs();
                }

                // Envio, return and query files are named by ID inside monthly folders resolved
                // through Funcoes.arquivoMes.
                arquivoXmlEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml");
                arquivoXmlEnvNFeAssin = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml");
                arquivoXmlRetEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml");
                arquivoXmlConsSitNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsSitNFe" + Aplicativo.IDarqXml + "-nfe.xml");
                arquivoXmlConsResEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfe.xml");
                arquivoXmlConsNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfe.xml");
                // The distribution XML is named by the access key alone, so it can be found from
                // the key later, as gerarXmlEnvEvento does.
                arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
                arquivoXmlNFeRepos = Aplicativo.pastaXmlRepos + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
                arquivoXmlNFeProcNuvem = Aplicativo.pastaXmlProcNuvem + "/" + chaveNFe + "-nfe.xml";
                // Mirror drives for NF-e; the NFC-e branch uses its own drive settings.
                driveServidor = Aplicativo.driveServidor;
                driveServidor1 = Aplicativo.driveServidor1;
                arquivoErrosValid = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt");
                arquivoErrosGerac = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "ArqErrosGeracao" + Aplicativo.IDarqXml + ".txt");
                nomeArqXmlNFeProc = chaveNFe + "-nfe.xml";
                // The DANFe name includes the entry/exit label, recipient name and emission date
                // with slashes turned into dashes.
                String sTipoDoc = " " + FuncoesEntregaDocsCont.getRotuloTipoDoc(con, rsDocto.getString("CODTIPOMOV"), "0".equals(tpNF)) + " "; // Tipo Documento ENTRADA OU SAIDA
                nomeArqDANFe = "DA" + EspNF
                        + " - S\u00e9rie " + Funcoes.strZero(serie, 3)
                        + " - " + EspNF + " " + Funcoes.strZero(nNF + "", 9)
                        + " - " + sTipoDoc + " - "
                        + rsDocto.getString("RAZDEST").trim().toUpperCase() + " - "
                        + Funcoes.dateToStrDate(rsDocto.getDate("DTEMISSAO")).replace("/", "-") + ".pdf";

            } else if (CodDocFisc.equals("65")) {

                String sPasta = Aplicativo.pastaXmlProcNFCe + "/" + sMesAno;
                File fArq1 = new File(sPasta);
                if (!fArq1.exists()) {
                    fArq1.mkdirs();
                }
                sPasta = Aplicativo.pastaXmlReposNFCe + "/" + sMesAno;
                fArq1 = new File(sPasta);
                if (!fArq1.exists()) {
                    fArq1.mkdirs();
                }
                sPasta = Aplicativo.pastaDANFCe + "/" + sMesAno;
                fArq1 = new File(sPasta);
                if (!fArq1.exists()) {
                    fArq1.mkdirs();
                }
                // NFC-e also gets an xml-offline month folder, used for distribution XMLs built in
                // offline contingency.
                sPasta = Aplicativo.pastaXmlProcNFCe.replace("xml-proc", "xml-offline") + "/" + sMesAno;
                fArq1 = new File(sPasta);
                if (!fArq1.exists()) {
                    fArq1.mkdirs();
                }

                arquivoXmlEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlEnvNFCe, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml");
                arquivoXmlEnvNFeAssin = Funcoes.arquivoMes(Aplicativo.pastaXmlEnvNFCe, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml");
                arquivoXmlRetEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlEnvNFCe, sMesAno, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml");
                arquivoXmlConsSitNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlConsNFCe, sMesAno, "xml-ConsSitNFe" + Aplicativo.IDarqXml + "-nfce.xml");
                arquivoXmlConsResEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlConsNFCe, sMesAno, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfce.xml");
                arquivoXmlConsNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlConsNFCe, sMesAno, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfce.xml");
                arquivoXmlNFeProc = Aplicativo.pastaXmlProcNFCe + "/" + sMesAno + "/" + chaveNFe + "-nfce.xml";
                arquivoXmlNFeRepos = Aplicativo.pastaXmlReposNFCe + "/" + sMesAno + "/" + chaveNFe + "-nfce.xml";
                arquivoXmlNFeProcNuvem = Aplicativo.pastaXmlProcNuvemNFCe + "/" + chaveNFe + "-nfce.xml";
                driveServidor = Aplicativo.driveServidorNFCe;
                driveServidor1 = Aplicativo.driveServidor1NFCe;
                arquivoErrosValid = Funcoes.arquivoMes(Aplicativo.pastaXmlEnvNFCe, sMesAno, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt");
                arquivoErrosGerac = Funcoes.arquivoMes(Aplicativo.pastaXmlEnvNFCe, sMesAno, "ArqErrosGeracao" + Aplicativo.IDarqXml + ".txt");
                // NFC-e names use the -nfce.xml suffix and omit the entry/exit label from the
                // DANFe name.
                nomeArqXmlNFeProc = chaveNFe + "-nfce.xml";
                nomeArqDANFe = "DA" + EspNF
                        + " - S\u00e9rie " + Funcoes.strZero(serie, 3)
                        + " - " + EspNF + " " + Funcoes.strZero(nNF + "", 9) + " - "
                        + rsDocto.getString("RAZDEST").trim().toUpperCase() + " - "
                        + Funcoes.dateToStrDate(rsDocto.getDate("DTEMISSAO")).replace("/", "-") + ".pdf";

            }
            // Characters that break file names are removed; the date already had its slashes
            // replaced, so only slashes inside the recipient name disappear.
            nomeArqDANFe = nomeArqDANFe.replace("/", "");
            nomeArqDANFe = nomeArqDANFe.replace("\"", "");
            nomeArqDANFe = nomeArqDANFe.replace("&", "");

            retorno = true;

            // The logged folder is the NF-e envio folder even for NFC-e.
            Aplicativo.setOcorr("Gerando a EnviNFe" + " ID: " + Aplicativo.IDarqXml + " na pasta: " + Aplicativo.pastaXmlEnv);
        } catch (Exception e) {
            if (NivelMensagens > 0) {
                if (CodDocFisc.equals("65")) {
                    Funcoes.mensagemTemp("Erro - Gerando nomes dos arquivos!\n" + e.toString(), "Emissor " + EspNF, 3);
                } else {
                    Funcoes.mensagemErro(emissor, "Erro - Gerando nomes dos arquivos!\n" + e.toString(), true, con, e);
                }
            }
            e.printStackTrace();
        }
        return retorno;
    }

    /**
     * Rebuilds the model-55 file paths from the already set Aplicativo.IDarqXml and the stored key
     * of the given document, without creating any folders.
     */
    public void montaParamNFe(String IDarqXmlEnv, int iCodDocto) {
        String sMesAno = "";
        String serie = "";
        String nNF = "";

        try {

            // Month folder from the loaded document's emission date.
            sMesAno = Funcoes.dataMMAAAA(rsDocto.getDate("DTEMISSAO"));

            if (serie.equals("") || nNF.equals("")) {
                serie = rsDocto.getString("SERIE").trim();
                nNF = rsDocto.getString("DOCDOCTO").trim();
            }

            // Envio, query and error paths reuse the current Aplicativo.IDarqXml, so
            // geraNomesArquivos must have run for the same document.
            arquivoXmlEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml");
            arquivoXmlEnvNFeAssin = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml");
            arquivoXmlRetEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml");
            arquivoXmlConsSitNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsSitNFe" + Aplicativo.IDarqXml + "-nfe.xml");
            arquivoXmlConsResEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfe.xml");
            arquivoXmlConsNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfe.xml");
            // Processed and repository XML paths use the purchase or sale key according to tpNF.
            if (tpNF.equals("0")) { //Entrada
                arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + FuncoesCompras.getChaveCompra(con, iCodDocto) + "-nfe.xml";
                arquivoXmlNFeRepos = Aplicativo.pastaXmlRepos + "/" + sMesAno + "/" + FuncoesCompras.getChaveCompra(con, iCodDocto) + "-nfe.xml";
            } else { // Saida
                arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + FuncoesVendas.getChaveVenda(con, iCodDocto) + "-nfe.xml";
                arquivoXmlNFeRepos = Aplicativo.pastaXmlRepos + "/" + sMesAno + "/" + FuncoesVendas.getChaveVenda(con, iCodDocto) + "-nfe.xml";
            }
            arquivoErrosValid = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt");
            arquivoErrosGerac = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "ArqErrosGeracao" + Aplicativo.IDarqXml + ".txt");
            nomeArqXmlNFeProc = FuncoesVendas.getChaveVenda(con, iCodDocto) + "-nfe.xml";
            // The recipient name is cleaned of special characters and slashes before joining the
            // DANFe name.
            String sTipoDoc = " " + FuncoesEntregaDocsCont.getRotuloTipoDoc(con, rsDocto.getString("CODTIPOMOV"), tpNF.equals("0")) + " "; // Tipo Documento ENTRADA OU SAIDA
            nomeArqDANFe = "DA" + EspNF
                    + " - S\u00e9rie " + Funcoes.strZero(serie, 3)
                    + " - " + EspNF + " " + Funcoes.strZero(nNF + "", 9) + " - " + sTipoDoc + " - "
                    + Funcoes.tirarCaracEsp(rsDocto.getString("RAZDEST").trim().toUpperCase().replace("/", "-")) + " - "
                    + Funcoes.dateToStrDate(rsDocto.getDate("DTEMISSAO")).replace("/", "-") + ".pdf";
            nomeArqDANFe = nomeArqDANFe.replace("/", "");
            nomeArqDANFe = nomeArqDANFe.replace("\"", "");
            nomeArqDANFe = nomeArqDANFe.replace("&", "");
        } catch (Exception e) {
            if (NivelMensagens > 0) {
                if (CodDocFisc.equals("65")) {
                    Funcoes.mensagemTemp("Erro - Gerando a chave de acesso da " + EspNF + "!\n" + e.toString(), "Emissor " + EspNF, 3);
                } else {
                    Funcoes.mensagemErro(emissor, "Erro - Gerando a chave de acesso da " + EspNF + "!\n" + e.toString(), true, con, e);
                }
            }
            e.printStackTrace();
        }
    }

    // Atualiza a data/hora da venda NFC-e quando a emissao gravada esta fora da janela aceita (-60s a +120s).
    private boolean ajustaDataHoraNFCe() {
        // Only an NFC-e with a loaded sale qualifies; every other case returns false untouched.
        if ((!"65".equals(CodDocFisc))
                || (iCodVenda == 0)
                || (rsDocto == null)) {
            return false;
        }

        // No refresh in offline mode or without internet, where the stored time is kept.
        if (("S".equals(Aplicativo.OfflineNFCe))
                || (!Aplicativo.conexaointernet)) {
            return false;
        }

        try {

            Date dtEmit = rsDocto.getDate("DTEMISSAO");
            String sHrEmit = rsDocto.getString("HREMITDOCTO");
            // A missing date, missing time or time shorter than HH:mm:ss forces a refresh.
            boolean bAjusta = (dtEmit == null) ||
                    (sHrEmit == null) ||
                    (sHrEmit.trim().length() < 8);

            if (!bAjusta) {
                // Date and the first eight characters of the time are parsed together as local
                // time.
                java.util.Date dhEmit = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dtEmit.toString() + " " + sHrEmit.trim().substring(0, 8));
                // Example: a note stamped 3 minutes ago gives lDif = 180000 ms, above 120000, so
                // it is refreshed; one stamped 30 s in the future gives -30000, inside the window,
                // so it is kept.
                long lDif = System.currentTimeMillis() - dhEmit.getTime();
                bAjusta = (lDif > (1000 * 120))
                        || (lDif < (1000 * -60));
            }

            if (!bAjusta) {
                return false;
            }

            // Writes the current date and time to the sale and reloads all result sets so dhEmi
            // and the key's year-month reflect them.
            FuncoesVendas.setDataHoraAtual(con, iCodVenda);
            setRsdaVenda(iCodVenda);
            return true;

        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }

  /**
   * Builds the whole NF-e/NFC-e XML for the document in rsDocto: key, identification, issuer,
   * recipient, items, totals, transport, payment, additional info and billing. It marshals the
   * batch, writes the unsigned file, signs it and, for NFC-e, adds the QR code block to the signed
   * file. Returns true once that point is reached; bAssinada holds the signature result.
   */
  public boolean gerarXMLEnvNFe() {

    boolean bRetorno = false;

    // Per-document accumulators are zeroed here; each item adds into them and totaisDaNFe reads
    // the sums.
    sMenDescItem = "";
    chaveNFe = "";
    dVICMSDeson = 0;
    dVTFCPUFDest = 0;
    dVTICMSUFDest = 0;
    dVTICMSUFRemet = 0;
    dVTFCPUFRemet = 0;
    dVTFCPSTUFRemet = 0;
    dVTFCPSTUF = 0;
    fTotVlrCredICMS = 0;

    try {

      // An old generation-error file is deleted so the viewer never shows errors from a previous
      // attempt.
      File arqAnt = new File(arquivoErrosGerac); //Apaga um arquivo de erro anterior se existir.
      arqAnt.delete();

      if (NivelMensagens > 0) {
        Funcoes.mensagemTemp("Gerando a " + EspNF + " - Aguarde...",
                "Emissor " + EspNF, 2);
      }

      // NFC-e emission time is refreshed before the key is built, so the key's year-month and
      // dhEmi match the current time.
      ajustaDataHoraNFCe();

      // *** Gera a chave de acesso da Nota fiscal.

      bChaveGerada = ChaveAcessoNFe();

      // Without a key nothing else can be built, so generation stops.
      if (!bChaveGerada) {

        if (NivelMensagens > 0) {
          if (CodDocFisc.equals("65")) {
            Funcoes.mensagemTemp("Chave da " + EspNF + " não foi gerada!!\nVerifique o problema e tente gerar novamente.",
                "Emissor " + EspNF, 3);
          } else {
            Funcoes.mensagemErro(emissor, "Chave da " + EspNF + " não foi gerada!!\nVerifique o problema e tente gerar novamente.");
          }
        }

        return false;

      }

      // Se a chave estiver vazia, tenta gerá-la novamente com ChaveAcessoNFeExp.

      if (chaveNFe == null || chaveNFe.trim().equals("")) {
        // An empty key after ChaveAcessoNFe triggers unconditional regeneration.
        bChaveGerada = ChaveAcessoNFeExp();
      }

      if (chaveNFe == null || chaveNFe.trim().equals("")) {
        Funcoes.mensagemErro(emissor, "Chave da " + EspNF + " não foi gerada!!\nVerifique o problema e tente gerar novamente.");
      }

      // Consistency check: the record's model and the model inside the key (characters 20-21) must
      // equal CodDocFisc, and the key's series (22-24) and number (25-33) must numerically equal
      // the record's, so "001" and "1" match.
      if (CodDocFisc.equals(rsDocto.getString("CODDOCFISC")) && CodDocFisc.equals(chaveNFe.substring(20, 22))) { //inconsistencia do doc.fiscal

        if (Integer.parseInt(rsDocto.getString("SERIE").trim()) != Integer.parseInt(chaveNFe.substring(22, 25).trim())) {
          Funcoes.mensagemErro(emissor, "Série do Documento fiscal da " + EspNF + " inconsistente!!\n"
                  + "Verifique o problema e tente gerar novamente.");
          return false;
        } else if (Integer.parseInt(rsDocto.getString("DOCDOCTO").trim()) != Integer.parseInt(chaveNFe.substring(25, 34).trim())) {
          Funcoes.mensagemErro(emissor, "Número do Documento fiscal da " + EspNF + " inconsistente!!\n"
                  + "Verifique o problema e tente gerar novamente.");
          return false;
        } else { //Dados ok

          TNFe nFe = new TNFe();
          TNFe.InfNFe infNFe = new TNFe.InfNFe();

          // Id attribute is "NFe" followed by the 44-digit key, and the layout version is 4.00.
          infNFe.setId("NFe" + chaveNFe);
          infNFe.setVersao("4.00");

          // Autorizados a obter o XML

          TNFe.InfNFe.AutXML autXML = new TNFe.InfNFe.AutXML();
          // A fixed CNPJ is always listed first as authorized to download the XML.
          autXML.setCNPJ("13937073000156");
          infNFe.getAutXML().add(autXML);

          TNFe.InfNFe.AutXML autXMLCont = new TNFe.InfNFe.AutXML();

          // The accountant entry is added only when at least one enabled CNPJ/CPF value is valid;
          // with both enabled it carries both.
          boolean temInfCont = false;

          String sCFPCont     = Funcoes.getCPFContabSemForm(EmissorNFeNFCe400.con);
          String sCNPJCont    = Funcoes.getCNPJContabSemForm(EmissorNFeNFCe400.con);

          // NF-e and NFC-e have separate switches for sending the accountant's CNPJ and CPF.
          if(CodDocFisc.equals("55")){

             if(Aplicativo.InformCNPJContNFe!=null && Aplicativo.InformCNPJContNFe.equals("S")) {

               if(FuncoesNFe400.campoValido(sCNPJCont)) {

                 autXMLCont.setCNPJ(sCNPJCont);
                 temInfCont = true;
 
               }


             }

             if(Aplicativo.InformCPFContNFe!=null && Aplicativo.InformCPFContNFe.equals("S")) {

               if(FuncoesNFe400.campoValido(sCFPCont)) {

                 autXMLCont.setCPF(sCFPCont);
                 temInfCont = true;

               }

             }

          }
          else if(CodDocFisc.equals("65")){

             if(Aplicativo.InformCNPJContNFCe!=null && Aplicativo.InformCNPJContNFCe.equals("S")) {

               if(FuncoesNFe400.campoValido(sCNPJCont)) {

                 autXMLCont.setCNPJ(sCNPJCont);
                 temInfCont = true;
 
               }


             }

             if(Aplicativo.InformCPFContNFCe!=null && Aplicativo.InformCPFContNFCe.equals("S")) {

               if(FuncoesNFe400.campoValido(sCFPCont)) {

                 autXMLCont.setCPF(sCFPCont);
                 temInfCont = true;

               }

             }

          }

          if(temInfCont) {

             infNFe.getAutXML().add(autXMLCont);

          }


          // A customer-designated CNPJ (CNPJAUT) adds another authorized reader.
          if(FuncoesNFe400.campoValido(rsDocto.getString("CNPJAUT"))) {

            TNFe.InfNFe.AutXML autXMLCli = new TNFe.InfNFe.AutXML();

            autXMLCli.setCNPJ(rsDocto.getString("CNPJAUT"));

            infNFe.getAutXML().add(autXMLCli);
  
          }


          // Identification must come before recipient and items: it sets sIdDest and sIndFinal,
          // the recipient sets sIndIEDest, and dadosDoProduto reads all three.
          infNFe.setIde(dadosDeIdentificacao());

          infNFe.setEmit(dadosDoEmitente());

          int iCodDest = rsDocto.getInt("CODDEST");

          // Model 55 and identified NFC-e customers get the full recipient group; an anonymous
          // NFC-e gets one only when a CPF/CNPJ was typed at the sale.
          if (CodDocFisc.equals("55") ||
               (CodDocFisc.equals("65") && iCodDest>1 )) {

            infNFe.setDest(dadosDoDestinatario());
          } else {
            if (FuncoesNFe400.campoValido(rsDocto.getString("CPFNFCE"))) {
              infNFe.setDest(CPFCNPJnaNFCe());
            }
          }


          //*** Processa itens do documento.

          rsDocto.beforeFirst();
          // One det per result-set row; dadosDoProduto reads the current row and uses its row
          // number as nItem.
          while(rsDocto.next()){

              infNFe.getDet().add(dadosDoProduto());

          }

          // Header fields read below come from the first row.
          rsDocto.first();  // Retorna o cursor para o primeiro item.


          //*** Dados Totais
          infNFe.setTotal(totaisDaNFe());

          //*** Dados de transporte
          infNFe.setTransp(dadosDoTransporte());


          //*** Dados do pagamento da nota
          //--------------------------------
          bSomaMeiosPag = new BigDecimal(0);
          // bSomaMeiosPag restarts at zero; each payment builder adds its amount.
          TNFe.InfNFe.Pag pag = new TNFe.InfNFe.Pag();

          String sFormaPag = rsDocto.getString("FORMAPAG");
          String sIndFormaPag = rsDocto.getString("INDFORMAPAG");

          if (CodDocFisc.equals("65")) {
              // NFC-e payments come from the sale's payment means, queried again here.
              rsMeiosPag = FuncoesVendas.getRsMeiosPag(iCodVenda);

              boolean bMeiosPag = rsMeiosPag.next();
              // Peeked to test emptiness, then rewound so the loop sees every row.
              rsMeiosPag.beforeFirst();

              if (bMeiosPag) {
                  while (rsMeiosPag.next()) {
                      pag.getDetPag().add(dadosDoFaturamentoNFCe());
                  }

                  BigDecimal vlrLiqDocto = rsDocto.getBigDecimal("VLRLIQDOCTO");

                  // Paid less than the net value: the code tries to set the first payment entry of
                  // infNFe to the net value; if that throws, it appends a no-payment entry for DV,
                  // RE and CO movements or a cash entry for the net value otherwise.
                  if(bSomaMeiosPag!=null && vlrLiqDocto!=null && bSomaMeiosPag.doubleValue() < vlrLiqDocto.doubleValue()){
                      try {
                          infNFe.getPag().getDetPag().get(0).setVPag(Funcoes.transValor(rsDocto.getString("VLRLIQDOCTO").trim(), 2, false));
                      } catch (Exception errr) {
                          if (TipoMov.trim().equals("DV") || TipoMov.trim().equals("RE") || TipoMov.trim().equals("CO")) { //TROCAS E DEVOLUCOES NAO HA PAGAMENTO
                              pag.getDetPag().add(dadosDoFaturamentoSemPagto());
                          } else {
                              pag.getDetPag().add(dadosDoFaturamentoAVista());
                          }
                      }
                  }

                  // Paid more than the net value: the excess becomes vTroco. Example: means
                  // totalling 50.00 on a net 42.30 give change 7.70.
                  if(bSomaMeiosPag!=null && vlrLiqDocto!=null && bSomaMeiosPag.doubleValue() > vlrLiqDocto.doubleValue() ){

                      try {
                        BigDecimal bdVlrTroco = (bSomaMeiosPag.subtract( rsDocto.getBigDecimal("VLRLIQDOCTO")));
                        pag.setVTroco( Funcoes.transValor( bdVlrTroco+"", 2, false ) );
                      } catch (Exception errr) {
                          //Nao usamos a tag vTroco
                      }

                  }



              } else {

                  // No payment means recorded: a single cash entry for the full net value.
                  pag.getDetPag().add(dadosDoFaturamentoAVista());
              }
          } else {


            // NF-e needs the payment form and indicator from the payment plan; either one missing
            // aborts generation.
            if(rsDocto.getString("FORMAPAG") == null){
                Funcoes.mensagemErro(emissor, "A Forma de Pagamento no cadastro do Plano de Pagamento não foi definida!!!");
                return false;
            }

            if(rsDocto.getString("INDFORMAPAG") == null){
                Funcoes.mensagemErro(emissor, "O Indicador da Forma de Pagamento no cadastro do Plano de Pagamento não foi definida!!!");
                return false;
            }

            // Returns, shipments and complements (DV, RE, CO) or form 90 get a no-payment entry;
            // indicator 0 gets one cash entry; otherwise one entry per receivable installment, or
            // cash when there is no receivables set.
            if (TipoMov.trim().equals("DV") || TipoMov.trim().equals("RE") || TipoMov.trim().equals("CO") || "90".equals(sFormaPag)) {
                pag.getDetPag().add(dadosDoFaturamentoSemPagto());
            } else if ("0".equals(sIndFormaPag)) {
                pag.getDetPag().add(dadosDoFaturamentoAVista());
            } else {
                if (rsRec != null) {
                    rsRec.beforeFirst();
                    while (rsRec.next()) {
                        pag.getDetPag().add(dadosDoFaturamentoNFe());
                    }
                 }
                 else{
                     pag.getDetPag().add(dadosDoFaturamentoAVista());
                 }

            }





          }

        // The payment group is attached to infNFe only here, after all entries were added.
        infNFe.setPag(pag);

        //*** Dados adicionais da nota
          infNFe.setInfAdic(informacoesAdicionais());

          // Billing goes only into model 55 notes with receivables and an indicator of 1 or 2,
          // when invoice emission is enabled, the plan code is above 1 and not 999, and the form
          // is not 90.
          if( CodDocFisc.equals("55") &&
              (bRec &&
              ( ("1".equals(sIndFormaPag) || ("2".equals(sIndFormaPag))) ) ) ){

              if (Aplicativo.EmitFatNFE.equals("S")){ //Emitir cobrança da NFE?
                  if (rsDocto.getInt("CODPLANOPAG") > 1 &&
                     (rsDocto.getInt("CODPLANOPAG") != 999) &&
                     (rsDocto.getString("FORMAPAG")!=null) &&
                     (!rsDocto.getString("FORMAPAG").equals("90"))) {
                      // Purchases take installments from rsPag, sales from rsRec.
                      if (tpNF.equals("0")) {
                          infNFe.setCobr(informacoesCobrancaCompra());  // Compras
                      } else {
                          infNFe.setCobr(informacoesCobrancaVenda());   // Vendas
                      }
                  }
              }
          }

          // Accumulated item errors are written and shown, then cleared, only when messages are
          // enabled; generation carries on either way.
          if (sErros.toString().length() > 0) {
            if (NivelMensagens > 0) {
              Funcoes.gravaArq(arquivoErrosGerac, sErros.toString());
              Funcoes.mostraArq(arquivoErrosGerac, "Erros de Geração do XML");
              sErros.delete(0, sErros.length());
            }
          }

          nFe.setInfNFe(infNFe);

            // The batch always has ID 1 and a single note; indSinc takes the model's configured
            // send mode.
            TEnviNFe enviNFe = new TEnviNFe();
            enviNFe.setVersao("4.00");
            enviNFe.setIdLote("1");
            enviNFe.setIndSinc(CodDocFisc.equals("65") ? Aplicativo.TipoEnvioNFCe : Aplicativo.TipoEnvioNFe);
            enviNFe.getNFe().add(nFe);

            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // The marshalled text follows the XML declaration written just above.
            String LoteEnv = strValueOf(enviNFe);
            // An xPag element with the cleaned description of the last payment means is inserted
            // after each tPag of 99 in the marshalled text.
            LoteEnv = LoteEnv.replace("<tPag>99</tPag>", "<tPag>99</tPag><xPag>" + FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(sDescFormaPag.trim())) + "</xPag>");
            xml.append(LoteEnv);

            // The unsigned file is the input for assinarXMLEnvNFe; copies go to the mirror drives
            // as well.
            Funcoes.gravaArq(arquivoXmlEnvNFe, xml.toString());
            gravaCopiasArquivos(arquivoXmlEnvNFe, xml.toString());

            if(bAtualizaDatasNFe){

               // Status "G" marks the XML as generated.
               FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "G", tpNF);

            }

          if (NivelMensagens > 1) {
            Funcoes.mensagemTemp("Gerado XML EnviNFe: " + arquivoXmlEnvNFe,
                    "Emissor " + EspNF, 4);
          }



          // Assina XML
          bAssinada = assinarXMLEnvNFe();

          // Signing writes arquivoXmlEnvNFeAssin; outside NFC-e offline mode up to three attempts
          // are made.
          if (!Aplicativo.OfflineNFCe.equals("S")) { //se não é OfflineNFCe->Assinando XML 3 vezes

            if(!bAssinada) bAssinada = assinarXMLEnvNFe();
            if(!bAssinada) bAssinada = assinarXMLEnvNFe();

          }

          // NFC-e: the QR code depends on the key and CSC, so the signed file is parsed back into
          // objects, infNFeSupl with the QR code and URL is added, and the text is written again.
          if(bAssinada && CodDocFisc.equals("65")){

            xml = new StringBuilder();
            xml.append(FuncoesNFe400.arqXmlToString(arquivoXmlEnvNFeAssin));

            enviNFe = FuncoesNFe400.xmlToObject(xml.toString(), TEnviNFe.class);

            TNFe.InfNFeSupl infNFeSupl = new TNFe.InfNFeSupl();
            String qrCode = "";
            // Environment "2" uses the homologation CSC ID and token, any other value the
            // production ones; the ID is zero-padded to six digits.
            String sIdToken = Funcoes.strZero(Aplicativo.AmbienteNFCe.equals("2")?Aplicativo.IDCSCHomologacaoNFCe:Aplicativo.IDCSCProcucaoNFCe, 6);

            // The QR code uses the key without the "NFe" prefix.
            qrCode = FuncoesNFe400.getCodeQRCode(infNFe.getId().substring(3), Aplicativo.AmbienteNFCe, sIdToken, Aplicativo.AmbienteNFCe.equals("2")?Aplicativo.CSCHomologacaoNFCe:Aplicativo.CSCProcucaoNFCe, UrlWebServices.consultaQrCode().toString());

            infNFeSupl.setQrCode(qrCode);
            infNFeSupl.setUrlChave(UrlWebServices.getUrlChave().toString());

            enviNFe.getNFe().get(0).setInfNFeSupl(infNFeSupl);

            xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            String LoteEnvNfce = strValueOf(enviNFe);

            //**-**************************************************************************

              LoteEnvNfce = LoteEnvNfce.replace("ns2:", "");

              // Remarshalling drops the signature's namespace, so the xmldsig namespace is put
              // back on Signature, and the QR code is wrapped in CDATA.
              LoteEnvNfce = LoteEnvNfce.replace("<Signature>", "<Signature xmlns="+'"'+"http://www.w3.org/2000/09/xmldsig#"+'"'+">");

              LoteEnvNfce = LoteEnvNfce.replace("<qrCode>", "<qrCode><![CDATA[");
              LoteEnvNfce = LoteEnvNfce.replace("</qrCode>", "]]></qrCode>");

              // *** lote Nfce Assinado...

              FuncoesNFe400.obtemDadosNFe(LoteEnvNfce);

              // FuncoesNFe400 splits the text around the QR code and the pieces are rejoined in
              // this order.
              LoteEnvNfce = FuncoesNFe400.getXml1() + FuncoesNFe400.getQrCodeCD() + FuncoesNFe400.getXml2();


            //**-**************************************************************************

            xml.append(LoteEnvNfce);
            // The signed file is overwritten with the QR-enriched version that enviarXMLEnvNFe
            // will send.
            Funcoes.gravaArq(arquivoXmlEnvNFeAssin, xml.toString());
            gravaCopiasArquivos(arquivoXmlEnvNFeAssin, xml.toString());

            // A QR image is created per document code for the DANFCe layout.
            FuncoesNFe400.gerarImagemQRCode(qrCode, rsDocto.getInt("CODDOCTO"));

          }


          bRetorno = true;

        }

      } else { //inconsistencia do doc.fiscal

        // Reached when the record's model or the key's model differs from CodDocFisc.
        Funcoes.mensagemErro(emissor, "Código do Documento fiscal da " + EspNF + " inconsistente!!\n"
                + "Verifique o problema e tente gerar novamente.");

        return false;

      }



    } catch (Exception e) {
      if (NivelMensagens > 0) {
        if(CodDocFisc.equals("65")){
            Funcoes.mensagemTemp("Erro - Geração do XML da " + EspNF + "!\n" + e.toString(), "Emissor " + EspNF, 3);
        }
        else{
            Funcoes.mensagemErro(emissor, "Erro - Geração do XML da " + EspNF + "!\n" + e.toString(),true,con,e);
        }
      }
      e.printStackTrace();
    }

    return bRetorno;
  }

	/**
	 * <p>
	 * <b>TAG: Identificação da NF-e </b>
	 * </p>
	 * 
	 * <p>
	 * <b>ID: B01 </b>
	 * </p>
	 */
	private TNFe.InfNFe.Ide dadosDeIdentificacao() {

		// ide is returned even after an exception, holding whatever was set before it.
		TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();

		try {

			// cUF comes from the branch UF code.
			ide.setCUF(rsInfoEmp.getString("CODUF").trim()); // ID no XML

			// cNF is the random code set by ChaveAcessoNFe, so the key must exist before this
			// group.
			ide.setCNF(codigoNFe); // ID no XML

			// natOp is DESCNATOPER when present, otherwise the CFOP description with dashes and
			// commas turned into spaces, special characters cleaned, padded to 59 characters and
			// then trimmed.
			String sDescCFOP = Funcoes.getDescCFOP(con, rsDocto.getString("CODNAT").trim());
			sDescCFOP = sDescCFOP.replace("-", " ");
			sDescCFOP = sDescCFOP.replace(",", " ");
			sDescCFOP = Funcoes.adicionaEspacos(FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(sDescCFOP)), 59);
			ide.setNatOp(rsDocto.getString("DESCNATOPER") != null ? rsDocto.getString("DESCNATOPER") : sDescCFOP.trim()); // ID no XML
					
			ide.setMod(CodDocFisc); // ID no XML

			ide.setSerie(rsDocto.getString("SERIE").trim()); // ID no XML

			ide.setNNF(rsDocto.getString("DOCDOCTO").trim()); // ID no XML

			// Null times become empty strings before dhEmi and dhSaiEnt are formatted.
			String hrEmit = rsDocto.getString("HREMITDOCTO") != null ? rsDocto.getString("HREMITDOCTO") : "";
			String hrSaida = rsDocto.getString("HRSAIDADOCTO") != null ? rsDocto.getString("HRSAIDADOCTO") : "";
			
			java.util.Date dDtEmis = Funcoes.sqlDateToDate(rsDocto.getDate("DTEMISSAO"));
			ide.setDhEmi(FuncoesNFe400.formatarDataNFe310(dDtEmis, hrEmit)); // ID no XML

			// dhSaiEnt only for model 55 with a non-empty exit date.
			if ((rsDocto.getString("DTSAIDA") != null) && (!rsDocto.getString("DTSAIDA").equals(""))) {
				java.util.Date dDtSaiEnt = Funcoes.sqlDateToDate(rsDocto.getDate("DTSAIDA"));
				if (CodDocFisc.equals("55")) {
					ide.setDhSaiEnt(FuncoesNFe400.formatarDataNFe310(dDtSaiEnt, hrSaida)); // ID no XML
				}
			}
			
			ide.setTpNF(tpNF); // ID no XML

			// cMunFG joins the branch UF code and municipality code.
			ide.setCMunFG(rsInfoEmp.getString("CODUF").trim() + rsInfoEmp.getString("CODMUNIC").trim());
			
			// tpImp, tpEmis and tpAmb come from separate settings per model.
			ide.setTpImp(CodDocFisc.equals("55") ? Aplicativo.FormatoDANFE : Aplicativo.FormatoDANFCe); // ID no XML
			
			String tpEmis = CodDocFisc.equals("55") ? Aplicativo.TipoEmissaoNFe : Aplicativo.TipoEmissaoNFCe;
			ide.setTpEmis(tpEmis); // ID no XML

			ide.setCDV(CDV); // ID no XML

			ide.setTpAmb(CodDocFisc.equals("55") ? Aplicativo.AmbienteNFe : Aplicativo.AmbienteNFCe); // ID no XML

			if (TipoMov.trim().equals("ES")) {
				ide.setFinNFe("3");
			}

			// finNFe mapping: RE gives 3, DV 4, CO 2 and all other movements 1; referenced keys
			// are then added for entries (sales referenced) and for exits with DV (purchases), CO
			// and SU (sales).
			if ((!TipoMov.trim().equals("RE")) && (!TipoMov.trim().equals("DV")) && (!TipoMov.trim().equals("SU")) && (!TipoMov.trim().equals("CO"))) {
				if (TipoMov.trim().equals("CO")) {
					ide.setFinNFe("2");
				} else {
					ide.setFinNFe("1");
				}
			} else {
				if (TipoMov.trim().equals("RE")) {
					ide.setFinNFe("3");
				} else if (TipoMov.trim().equals("DV")) {
					ide.setFinNFe("4");
				} else if (TipoMov.trim().equals("CO")) {
					ide.setFinNFe("2");
				} else {
					ide.setFinNFe("1");
				}
			
				// Entry notes with these movement types reference every sale listed in
				// rsDoctoVendaRef; a null set only shows a message.
				if (tpNF.equals("0")) {
								
					if (rsDoctoVendaRef != null) {
						rsDoctoVendaRef.beforeFirst();
						while (rsDoctoVendaRef.next()) {
							TNFe.InfNFe.Ide.NFref novaRef = new TNFe.InfNFe.Ide.NFref();
							novaRef.setRefNFe(FuncoesVendas.getChaveVenda(con, rsDoctoVendaRef.getInt("CODVENDAREF")));
							ide.getNFref().add(novaRef);
						}
						
					} else {
						mensagem(emissor, EspNF + " Complementar.\nCódigo da Venda Referenciada não informado, favor corrigir!", "E", false);
					}
				} else {										
					if (TipoMov.trim().equals("RE")) {												
						ide.setFinNFe("3");					
					} else if (TipoMov.trim().equals("DV")) {
						ide.setFinNFe("4");
						if (rsDoctoCompraRef != null) {
							rsDoctoCompraRef.beforeFirst();
							while (rsDoctoCompraRef.next()) {
								TNFe.InfNFe.Ide.NFref novaRef = new TNFe.InfNFe.Ide.NFref();
								novaRef.setRefNFe(FuncoesCompras.getChaveCompra(con, rsDoctoCompraRef.getInt("CODCOMPRA")));
								ide.getNFref().add(novaRef);
							}
						} else {
							mensagem(emissor, EspNF + " de Devolução.\nCódigo da Compra Referenciada não informado, favor corrigir!", "E", false);
						}
					} else if (TipoMov.trim().equals("CO")) {
						ide.setFinNFe("2");
						if (rsDoctoVendaRef != null) {
							rsDoctoVendaRef.beforeFirst();
							while (rsDoctoVendaRef.next()) {
								TNFe.InfNFe.Ide.NFref novaRef = new TNFe.InfNFe.Ide.NFref();
								novaRef.setRefNFe(FuncoesVendas.getChaveVenda(con, rsDoctoVendaRef.getInt("CODVENDAREF")));
								ide.getNFref().add(novaRef);
							}
						} else {
							mensagem(emissor, EspNF + " Complementar.\nCódigo da Venda Referenciada não informado, favor corrigir!", "E", false);
						}
					} else if (TipoMov.trim().equals("SU")) {
						if (rsDoctoVendaRef != null) {
							rsDoctoVendaRef.beforeFirst();
							while (rsDoctoVendaRef.next()) {
								TNFe.InfNFe.Ide.NFref novaRef = new TNFe.InfNFe.Ide.NFref();
								novaRef.setRefNFe(FuncoesVendas.getChaveVenda(con, rsDoctoVendaRef.getInt("CODVENDAREF")));
								ide.getNFref().add(novaRef);
							}
						} else {
							mensagem(emissor, EspNF + " Complementar.\nCódigo da Venda Referenciada não informado, favor corrigir!", "E", false);
						}
					} else {
						ide.setFinNFe("1");
					}
				}
			}

			// CFOP 1603 forces finNFe 3, overriding the mapping above.
			if (rsDocto.getString("CODNAT").trim().equals("1603")) {
				ide.setFinNFe("3");
			}
			
			// procEmi 0: issued by the taxpayer's own application.
			ide.setProcEmi("0"); // ID no XML

			ide.setVerProc(CodDocFisc.equals("55") ? Aplicativo.VerProcNFE : Aplicativo.VerProcNFCe); // ID no XML

			// idDest is 1 when the document UF equals the branch UF, 3 for an import entry, 2
			// otherwise.
			if (rsDocto.getString("SIGLAUF").trim().equals(Funcoes.getUFFilial(Aplicativo.con))) {
				sIdDest = "1";
			} else {
				if ((tpNF.equals("0")) && (Aplicativo.ImportacaoNFe.equals("S") && (rsDocto.getString("DOCIMPORT") != null))) {
					sIdDest = "3";
				} else {
					sIdDest = "2";
				}
			}
			
			ide.setIdDest(sIdDest);
			
			// indFinal is 1 for any NFC-e or when the customer is flagged as final consumer.
			String sConsumFinal = rsDocto.getString("CONSUMFINAL")!=null ? rsDocto.getString("CONSUMFINAL") : "N";			
			if (sConsumFinal.equals("S") || CodDocFisc.equals("65")) {
				sIndFinal = "1";				
			} else {
				sIndFinal = "0";	
			}
		
			ide.setIndFinal(sIndFinal);
			
			// indPres comes from the sale's service type, defaulting to 9.
			ide.setIndPres(rsDocto.getString("TIPOATENDIMENTO")!=null ? rsDocto.getString("TIPOATENDIMENTO") : "9");			
		} catch (Exception e) {
			if (NivelMensagens > 0) {
				if (CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro - Geração da Identificação da " + EspNF + "!\n" + e.toString(), "Emissor " + EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor, "Erro - Geração da Identificação da " + EspNF + "!\n" + e.toString(), true, con, e);
				}
			}
			e.printStackTrace();
		}
		
		return ide;
	}

	/**
	 * <p>
	 * <b>TAG: Dados do Emitente </b>
	 * </p>
	 */
	private TNFe.InfNFe.Emit dadosDoEmitente() {

		// emit is returned even after an exception, holding whatever was set before it.
		TNFe.InfNFe.Emit emit = new TNFe.InfNFe.Emit();

		try {

			emit.setCNPJ(rsInfoEmp.getString("CNPJFILIAL").trim()); // ID no XML

			// Names and address texts pass through tirarCaracEsp and trataCaracEsp before going
			// into the XML.
			String xNome = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsInfoEmp.getString("RAZFILIAL").trim()));
			emit.setXNome(xNome); // ID no XML

			String xFant = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsInfoEmp.getString("NOMEFILIAL").trim()));
			emit.setXFant(xFant);

			TEnderEmi enderEmit = new TEnderEmi();

			String xLgr = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsInfoEmp.getString("ENDFILIAL").trim()));
			enderEmit.setXLgr(xLgr); // ID no XML
			enderEmit.setNro(rsInfoEmp.getString("NUMFILIAL").trim()); // ID no XML
			enderEmit.setXBairro(FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsInfoEmp.getString("BAIRFILIAL").trim()))); // ID no XML
			enderEmit.setCMun(rsInfoEmp.getString("CODUF").trim() + rsInfoEmp.getString("CODMUNIC").trim()); // ID no XML
			enderEmit.setXMun(FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsInfoEmp.getString("CIDFILIAL").trim()))); // ID no XML
			// The issuer UF is read by column index 16 and must be a TUfEmi constant.
			enderEmit.setUF(TUfEmi.valueOf(rsInfoEmp.getString(16).trim())); // ID no XML
			enderEmit.setCEP((rsInfoEmp.getString("CEPFILIAL").trim())); // ID no XML
			enderEmit.setCPais(rsInfoEmp.getString("CODBACENPAIS").trim()); // ID no XML
			enderEmit.setXPais(rsInfoEmp.getString("NOMEPAIS").trim()); // ID no XML
			enderEmit.setFone(Funcoes.tirarCaracEsp(rsInfoEmp.getString("FONEFILIAL").trim()));

			emit.setEnderEmit(enderEmit); // ID no XML

			// IE is reduced to digits only.
			emit.setIE(rsInfoEmp.getString("INSCFILIAL").trim().replaceAll("[^0-9]", "")); // ID no XML

			// The municipal registration is optional and added only when valid.
			if (FuncoesNFe400.campoValido(rsInfoEmp.getString("INSCMUNFILIAL"))) {
				emit.setIM(Funcoes.limpaString(rsInfoEmp.getString("INSCMUNFILIAL").trim()));
			}

			// CRT comes from the branch; the item builders read it again from rsInfoEmp.
			emit.setCRT(rsInfoEmp.getString("CRTFILIAL").trim()); // ID no XML
			
		} catch (Exception e) {
			if (NivelMensagens > 0) {
				if (CodDocFisc.equals("65")) {
					Funcoes.mensagemTemp("Erro - Geração Identificação do Emitente da " + EspNF + "!\n" + e.toString(), "Emissor " + EspNF, 3);
				} else {
					Funcoes.mensagemErro(emissor, "Erro - Geração Identificação do Emitente da " + EspNF + "!\n" + e.toString(), true, con, e);
				}
			}
			e.printStackTrace();
		}
		return emit;
	}

	/**
	 * Builds dest for model 55 and for identified NFC-e customers (code above 1): normalizes the
	 * IE, chooses CNPJ, CPF or foreign ID, derives indIEDest and fills address, phone and email.
	 * Returns null for an NFC-e to a legal entity after a fixed cut-off date; on an exception it
	 * returns what was filled so far.
	 */
	private static TNFe.InfNFe.Dest dadosDoDestinatario(){
        
		TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
		int iCodDest = 1;
		try {

            iCodDest = rsDocto.getInt("CODDEST");
            if (CodDocFisc.equals("55") || (CodDocFisc.equals("65") && iCodDest > 1)) {
	            String IE = "" ;

	            if(rsDocto.getString("INSCDEST")!=null) {
	                IE = Funcoes.limpaString(rsDocto.getString("INSCDEST").trim());
	            }
	            else {
	                IE = "";
	            }

	            // Legal entities with a blank IE or one of the listed misspellings of the
	            // exemption word get "ISENTO"; on exits the customer record is updated and flagged
	            // final consumer.
	            if(rsDocto.getString("PESSOADEST").equals("J")) {
	                if (IE.trim().toUpperCase().equals("ISENTA")  || IE.trim().toUpperCase().equals("ISETA") ||
	                    IE.trim().toUpperCase().equals("INSENTA") || IE.trim().toUpperCase().equals("ISETO") ||
	                    IE.trim().toUpperCase().equals("INSENTO") || IE.trim().equals("") ||
	                    IE == null || IE.trim().equals("")) {
	                    IE = "ISENTO";
	                    if (!tpNF.equals("0")) {
		                    FuncoesClientes.setInscEstadual(con,rsDocto.getInt("CODDEST"),IE);
	                    	if(!FuncoesClientes.getConsFinal(con,rsDocto.getInt("CODDEST"))) {
	                    		if (rsDocto.getInt("CODDEST")>1) {
	        	                    FuncoesClientes.setConsFinal(con,rsDocto.getInt("CODDEST"));
	                    		}
	                    	}	                    	
	                    }
	                }
	                else {
	                    // Any other IE keeps only its digits.
	                    IE = IE.replaceAll("[^0-9]","");
	                }
	            }
	            // Import entries identify the foreign supplier by idEstrangeiro taken from the IE
	            // column instead of CNPJ or CPF.
	            if (tpNF.equals("0") && 
	            	Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT")!=null) {
	    			dest.setIdEstrangeiro(rsDocto.getString("INSCDEST").trim());            	
	            }
	            else {
		            if(rsDocto.getString("PESSOADEST").equals("J")) {
		                if(FuncoesNFe400.campoValido(rsDocto.getString("CNPJDEST"))) {
		                    dest.setCNPJ(rsDocto.getString("CNPJDEST").trim());
		                }
		            } else {
		                if(FuncoesNFe400.campoValido(rsDocto.getString("CPFDEST"))) {
		                    dest.setCPF(rsDocto.getString("CPFDEST").trim());
		                }
		            }
	            }
	            if(rsDocto.getString("PESSOADEST").equals("J")) {

					// NFC-e to legal entities is refused after a fixed cut-off date, with an error
					// message.
					LocalDate dataLimite = LocalDate.of(2025, 11, 2);
					LocalDate hoje = LocalDate.now();

					if (CodDocFisc.equals("65")) {
						if (hoje.isAfter(dataLimite)) {
							Funcoes.mensagemErro(emissor, "NFC-e não pode ser mais emitida para Destinatário Pessoa Juridica!!!");
							return null;
						}
					}

	                // indIEDest for legal entities: 9 when exempt or blank, 1 when the IE is valid
	                // (IE written except on imports); an invalid IE only shows a message.
	                if(IE.equals("ISENTO")) {
	                    sIndIEDest = "9";
	                } else if (IE.equals("")) {
	                    sIndIEDest = "9";
	                } else if (FuncoesNFe400.campoValido(IE)) {
	                    sIndIEDest = "1";
	        		    if (tpNF.equals("0") && Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT")!=null) {
	        		    	// imported documents carry no IE
	        		    }
	        		    else {
	        		    	dest.setIE(IE);
	        		    }
	                }
	                else {
		                if (NivelMensagens>0) {
		                	if (CodDocFisc.equals("65")) {		                    		
			                    Funcoes.mensagemTemp("Atenção:\nInscrição Estadual do destinatário inválida!\n"+
			                            "Corrija a informação e tente novamente.","Emissor "+EspNF,3);
		                	}
		                	else {
			                    Funcoes.mensagemErro(emissor,"Atenção:\nInscrição Estadual do destinatário inválida!\n"+
			                            "Corrija a informação e tente novamente.");
		                	}
		                }
	                }	

	            } else {
	                // Individuals default to 9, or 2 when NAOCONTRIB is "N"; an IE is still sent
	                // when present.
	                sIndIEDest = "9";
	                if (rsDocto.getString("NAOCONTRIB")!=null) {
		                if (rsDocto.getString("NAOCONTRIB").equals("N")) {
		                    sIndIEDest = "2";
		                }	                	
	                }	                
	                if (FuncoesNFe400.campoValido(IE)) {
	                    dest.setIE(IE);
	                }
	            }
	            // NAOCONTRIB "S" and import entries always end as 9, overriding the choices above.
	            if (rsDocto.getString("NAOCONTRIB") != null) {
					if (rsDocto.getString("NAOCONTRIB").equals("S")) {
						sIndIEDest = "9";
					}
				}
	    		if (tpNF.equals("0") && Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT")!=null) {
	    			sIndIEDest = "9";
	    		}
	            dest.setIndIEDest(sIndIEDest);

	            String xNome = "";
		    	// Outside production (AmbienteNFe not "1") the recipient name is replaced by the
		    	// fixed homologation text.
		    	if (Aplicativo.AmbienteNFe.equals("1"))
		    		xNome = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("RAZDEST").trim())) ;
		    	else
		    		xNome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			    
	            dest.setXNome(xNome);

		        TEndereco enderDest = new TEndereco();
		        
		        String xLgr = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("ENDDEST").trim().toUpperCase()));        
		        enderDest.setXLgr(xLgr);
		        
		        // A missing street number becomes "SN".
		        if(FuncoesNFe400.campoValido(rsDocto.getString("NUMDEST"))) {
		            enderDest.setNro(rsDocto.getString("NUMDEST").trim());
		        } else {
		            enderDest.setNro("SN");
		        }

				String xBairro = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("BAIRDEST")!=null ? rsDocto.getString("BAIRDEST").trim().toUpperCase() : ""));

		        enderDest.setXBairro(xBairro);

		        // cMun joins the recipient's UF code and municipality code.
		        enderDest.setCMun(rsDocto.getString("CODUFDEST").trim()+rsDocto.getString("CODMUNIC").trim());
		        enderDest.setXMun(FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("CIDDEST").trim().toUpperCase())));

		        // UFDEST must match a TUf constant, otherwise valueOf throws and the catch below
		        // takes over.
		        enderDest.setUF(TUf.valueOf(rsDocto.getString("UFDEST").trim()));

		        // CEP padding: null becomes eight zeros, a 7-character value gets one trailing 0
		        // and a 6-character value two.
		        String CEP = rsDocto.getString("CEPDEST");
		        if (CEP==null) { 
		        	CEP = "00000000";
		        }
		        else {
		        	if (CEP.trim().length()==7) {
		        		CEP = CEP+"0";
		        	}
		        	else if (CEP.trim().length()==6) {
		        		CEP = CEP+"00";
		        	}
		        }
	    		// Import entries send no CEP.
	    		if (tpNF.equals("0") && Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT")!=null) {
	    			// imported documents carry no CEP
	    		}
	    		else {
			        enderDest.setCEP(CEP);
	    		}

	            // Country code 1 maps to BACEN 1058 and "Brasil"; other countries use their stored
	            // BACEN code and name.
	            enderDest.setCPais(rsDocto.getInt("CODPAIS") == 1 ? "1058" : rsDocto.getString("CODBACENPAIS").trim());        

		        enderDest.setXPais(rsDocto.getInt("CODPAIS")==1 ? "Brasil" : rsDocto.getString("NOMEPAIS").trim());

		        // Phone: DDD padded to 2 and number to 8 digits, then non-digits removed.
		        String ddd = Funcoes.strZero(rsDocto.getString("DDDDEST")!=null ? rsDocto.getString("DDDDEST").trim() : "",2);
		        String fonecli = Funcoes.strZero(rsDocto.getString("FONEDEST")!=null ? rsDocto.getString("FONEDEST").trim() : "",8);				
		        String fone = ddd.trim() + fonecli.trim();
	            if(FuncoesNFe400.campoValido(fone)) {
		            enderDest.setFone(fone.replaceAll("[^0-9]",""));
		        }	            

		        dest.setEnderDest(enderDest);
		        
		        String Email = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("EMAILDEST")!=null ? rsDocto.getString("EMAILDEST").trim() : ""));

		        if (FuncoesNFe400.campoValido(Email)) {
		            dest.setEmail(Email);
		        }
            }
	        return dest;

		}
		catch (Exception e) {
              // Error dialogs appear only for documents that need a recipient.
              if (NivelMensagens>0 && 
            	 (CodDocFisc.equals("55") || (CodDocFisc.equals("65") && iCodDest > 1))) {
            	  Funcoes.mensagemErro(emissor,"Erro - Geração da Identificação do Destinatário da "+EspNF+"!\n"+e.toString(),true,con,e);
              }
              e.printStackTrace();			
		}
        return dest;
    }		
	  
	/**
	 * For an anonymous NFC-e with a typed document: 14 characters means CNPJ, anything else CPF,
	 * and indIEDest is always 9.
	 */
	private static TNFe.InfNFe.Dest CPFCNPJnaNFCe(){
        
		TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
		try {
	        if (FuncoesNFe400.campoValido(rsDocto.getString("CPFNFCE"))) {
		        String sDocDest = rsDocto.getString("CPFNFCE").trim();
		        if (sDocDest.length()==14) {
		            dest.setCNPJ(sDocDest);
		        }
		        else {
		            dest.setCPF(sDocDest);
		        }
                sIndIEDest = "9";
                dest.setIndIEDest(sIndIEDest);
            }
            
		}
		catch (Exception e) {
            if (NivelMensagens>0) {
                if (CodDocFisc.equals("65")) {
                	Funcoes.mensagemTemp("Erro - Geração da Identificação do CPF/CNPJ do Destinatário da "+EspNF+"!\n"+e.toString(),"Emissor "+EspNF,3);
                }
                else {
                	Funcoes.mensagemErro(emissor,"Erro - Geração da Identificação do CPF/CNPJ do Destinatário da "+EspNF+"!\n"+e.toString(),true,con,e);
                }
            }
            e.printStackTrace();			
		}
        return dest;
    }		

	
	/**
	 * Builds one det from the current rsDocto row: product data, lots, import DI, ICMS by regime
	 * and CST, IPI, PIS, COFINS, interstate sharing, IBS/CBS and IS. Item errors go to sErros,
	 * totals accumulate in the static doubles, and the lot/discount note is written to the sale.
	 * On an exception the partly filled det is returned.
	 */
	private static br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe.InfNFe.Det dadosDoProduto(){
	    
	    TNFe.InfNFe.Det det = new TNFe.InfNFe.Det();
	    
	    try{

	    	// nItem is the 1-based row number, so the caller must iterate rsDocto from the first
	    	// row.
	    	det.setNItem(String.valueOf(rsDocto.getRow()));

	    	TNFe.InfNFe.Det.Prod prod = new TNFe.InfNFe.Det.Prod();
	    	
	    	String vOutro = "";
	   	 
	    	String cProd = rsDocto.getString("CODPROD").trim();
	    	String cEAN = "";
	    	
	    	if(rsDocto.getString("CODBARPROD")!=null) 
	    		  cEAN = rsDocto.getString("CODBARPROD").trim();
	    	else cEAN = "";
	    	// trataGTIN decides the GTIN text used for both cEAN and cEANTrib.
	    	String GTINFinal = FuncoesNFe400.trataGTIN(cEAN);

	    	String xProd = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("DESCPROD").trim()));
	    	
	    	prod.setCProd(cProd);
	        prod.setCEAN(GTINFinal);
	        prod.setCEANTrib(GTINFinal);
	        // NFC-e in homologation: item 1's description is replaced by the fixed homologation
	        // text.
	        if(CodDocFisc.equals("65") && Aplicativo.AmbienteNFCe.equals("2") && rsDocto.getInt("CODITDOCTO")==1){
	            xProd = "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
	        }
	        // A description over 120 characters is logged as an error but still written.
	        if(xProd.length() > 120 && NivelMensagens>0){
	            Funcoes.mensagemTemp("Descrição do ítem inválida! Maior que 120 caracteres.",
	            		                                                  "Emissor"+EspNF, 4);
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: " +
	            		"Descrição do ítem inválida! Maior que 120 caracteres." + CR);
	        }
	        prod.setXProd(xProd);
	        
	        String NCM = "";
	        // NCM keeps digits only; a code of one character or less is treated as missing.
	        if(rsDocto.getString("CODFISC")!= null && rsDocto.getString("CODFISC").trim().length() > 1)
	            NCM = rsDocto.getString("CODFISC").trim().replaceAll("[^0-9]", "");
	    
	        prod.setNCM(NCM);
	        String CEST = "";
	        // CEST is only sent for ICMS CST 10 and 60; an empty one is logged.
	        if (rsDocto.getString("CODTRATTRIB").trim().equals("10") || rsDocto.getString("CODTRATTRIB").trim().equals("60")) {
	        	if(rsDocto.getString("CEST")!= null)
	                CEST = rsDocto.getString("CEST").trim().replaceAll("[^0-9]", "");
	        	prod.setCEST(CEST);
		        if ((CEST.equals("")) || (CEST == null)) {
		            Funcoes.mensagemTemp("CEST Inválido!\nCEST: " + CEST + "\nCód.Produto: " + cProd, "Emissor"+EspNF, 4);
		            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: CEST Inválido! - CEST: " + CEST + CR);
		        }
        	}
	        if(CodDocFisc.equals("65") && CEST.equals("") && (rsDocto.getString("CODTRATTRIB").trim().equals("10") ||
	        		                                                  rsDocto.getString("CODTRATTRIB").trim().equals("60"))){
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: CEST não " +
	            		"informado! - NCM: " + NCM + CR);
	        }
	        
	        // An NCM marked inactive is logged but still sent.
	        if(rsDocto.getString("ATIVOFISC")!= null && rsDocto.getString("ATIVOFISC").trim().equals("N")){
	            Funcoes.mensagemTemp("NCM Inativo!\nNCM: " + NCM + "\nCód.Produto: " + cProd, "Emissor"+EspNF, 4);
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: " +
	            		"NCM Inativo! - NCM: " + NCM + CR);
	        }
	        
	        // NCM must be exactly 8 digits and not 99999999; otherwise the item is logged.
	        if (NCM.equals("") || (NCM.equals("99999999")) || (NCM.length() != 8)) {
	            Funcoes.mensagemTemp("NCM Inválido!\nNCM: " + NCM + "\nCód.Produto: " + cProd, "Emissor"+EspNF, 4);
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: " +
	            		"NCM Inválido! - NCM: " + NCM + CR);
	        }
	        // A zero, negative or missing product value is an error except for complement (CO)
	        // movements.
	        if ((rsDocto.getString("VLRPRODITDOCTO") == null || rsDocto.getDouble("VLRPRODITDOCTO")==0 || rsDocto.getDouble("VLRPRODITDOCTO")<0) && !TipoMov.equals("CO")){
	            if(NivelMensagens>0){
	            	if(CodDocFisc.equals("65")){
	            		Funcoes.mensagemTemp("Valor do ítem " + rsDocto.getString("CODITDOCTO").trim() + 
		                                                     " inválido!\nFavor Corrigir!!",
		                                                     "Emissor "+EspNF, 3);
	            	}
	            	else{
	            		Funcoes.mensagemErro(emissor, "Valor do ítem " + rsDocto.getString("CODITDOCTO").trim() + 
		                                                     " inválido!\nFavor Corrigir!!");
	            	}
	            }
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + 
	            		" - Erro: Valor do ítem inválido!" + CR);
	        }    
	                
	        prod.setCFOP(rsDocto.getString("CODNAT").trim());
	        
	        // Fuel CFOPs 5656/6656 and 5660-5662/6660-6662 get a comb group with a fixed product
	        // code, UF and temperature quantity.
	        if (rsDocto.getString("CODNAT").trim().equals("5656") || rsDocto.getString("CODNAT").trim().equals("6656")) {
	        	TNFe.InfNFe.Det.Prod.Comb comb = new TNFe.InfNFe.Det.Prod.Comb();
	        	comb.setCProdANP("210203001");
	        	comb.setUFCons(TUf.valueOf("BA"));
	        	comb.setQTemp("1");
	        	prod.setComb(comb);
	        }
	
	        if (rsDocto.getString("CODNAT").trim().equals("5660") || rsDocto.getString("CODNAT").trim().equals("5661") || rsDocto.getString("CODNAT").trim().equals("5662") ||
	        	rsDocto.getString("CODNAT").trim().equals("6660") || rsDocto.getString("CODNAT").trim().equals("6661") || rsDocto.getString("CODNAT").trim().equals("6662")) {
	        	TNFe.InfNFe.Det.Prod.Comb comb = new TNFe.InfNFe.Det.Prod.Comb(); 
	        	comb.setCProdANP("620101001");
	        	comb.setDescANP("HIDRAULICO");
	        	comb.setUFCons(TUf.valueOf("BA"));
	        	comb.setQTemp("1");
	        	prod.setComb(comb);
	        }
	        
	        prod.setUCom(FuncoesNFe400.trataCaracEsp(rsDocto.getString("CODUNID").trim()));
	        // Commercial and tax units, quantities and prices are identical: quantities and unit
	        // prices at 4 decimals, value at 2.
	        prod.setQCom(String.valueOf(Funcoes.transValor(rsDocto.getString("QTDITDOCTO").trim(), 4, false)));
	        prod.setVUnCom(String.valueOf(Funcoes.transValor(rsDocto.getString("PRECOITDOCTO").trim(), 4, false)));
	        prod.setVProd(String.valueOf(Funcoes.transValor(rsDocto.getString("VLRPRODITDOCTO").trim(), 2, false)));
	        prod.setUTrib(FuncoesNFe400.trataCaracEsp(rsDocto.getString("CODUNID").trim()));
            prod.setQTrib(String.valueOf(Funcoes.transValor(rsDocto.getString("QTDITDOCTO").trim(), 4, false)));
            prod.setVUnTrib(String.valueOf(Funcoes.transValor(rsDocto.getString("PRECOITDOCTO").trim(), 4, false)));
            // indTot 1: the item value counts toward the note total.
            prod.setIndTot("1");
            // Order number and item are sent only when valid; an item number without an order
            // number is skipped.
            if(FuncoesNFe400.campoValido(rsDocto.getString("NUMPEDIDOITDOCTO"))){
            	prod.setXPed(rsDocto.getString("NUMPEDIDOITDOCTO"));
                if(FuncoesNFe400.campoValido(rsDocto.getString("ITEMPEDIDOITDOCTO")))
                	prod.setNItemPed(rsDocto.getString("ITEMPEDIDOITDOCTO"));
            }
            
            // Lot rows for the item; each becomes a rastro entry and a text note appended to
            // sMenDescItem.
            rsItLote = FuncoesVendas.getRsItLote(iCodVenda, rsDocto.getInt("CODITDOCTO"));
            boolean bInfoItLote = rsItLote.next();
            if(bInfoItLote){
                java.util.Date dDtFab = null;
                String sDtFab = "";
                java.util.Date dDtVen = null;
                String sDtVen = "";
                rsItLote.beforeFirst();
                StringBuffer sMens = new StringBuffer();
                while(rsItLote.next()){
                    TNFe.InfNFe.Det.Prod.Rastro rastro = new TNFe.InfNFe.Det.Prod.Rastro();
                    rastro.setNLote(rsItLote.getString("NUMLOTEITDOCTO"));
                    sMens.append("{Lote:" + rsItLote.getString("NUMLOTEITDOCTO"));
                    // Lot quantities use 3 decimals; manufacture and expiry dates are formatted
                    // YYYY-MM-DD.
                    rastro.setQLote(String.valueOf(Funcoes.transValor(rsItLote.getString("QTDLOTEITDOCTO").trim(), 3, false)));
                    sMens.append(" Qtd:" + Funcoes.transValor(rsItLote.getString("QTDLOTEITDOCTO").trim(), 3, false));
                    dDtFab = Funcoes.sqlDateToDate(rsItLote.getDate("DTFABLOTEITDOCTO"));
                    sDtFab = Funcoes.dataAAAAMMDDcomTraco(dDtFab);
                    rastro.setDFab(sDtFab);
                    sMens.append(" Dt.Fab:" + Funcoes.sqlDateToStrDate(rsItLote.getDate("DTFABLOTEITDOCTO")));
                    dDtVen = Funcoes.sqlDateToDate(rsItLote.getDate("DTVENLOTEITDOCTO"));
                    sDtVen = Funcoes.dataAAAAMMDDcomTraco(dDtVen);
                    sMens.append(" Dt.Ven:" + Funcoes.sqlDateToStrDate(rsItLote.getDate("DTVENLOTEITDOCTO")) + "}");
                    rastro.setDVal(sDtVen);
                    
                    if(FuncoesNFe400.campoValido(rsItLote.getString("CODAGRLOTEITDOCTO")))
                        rastro.setCAgreg(rsItLote.getString("CODAGRLOTEITDOCTO"));
                    prod.getRastro().add(rastro);
                }
                sMenDescItem += sMens;
            }
            
            String vDesc = "";
            // A discount is sent only when positive; with bMensDescIt the percentage or amount is
            // also appended to the description and to the note.
            if((rsDocto.getString("VLRDESCITDOCTO") != null) && (rsDocto.getFloat("VLRDESCITDOCTO") > 0)){
                vDesc = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRDESCITDOCTO").trim(), 2, false));
                if(bMensDescIt){
                	if(sMenDescItem == null) sMenDescItem = "Desconto nos itens: ";
                	else sMenDescItem += " / ";
                	sMenDescItem += "Cód.:" + cProd + " Desc.:";
                    if(rsDocto.getFloat("PERCDESCITDOCTO") > 0){
                    	sMenDescItem += String.valueOf(Funcoes.transValor(rsDocto.getString("PERCDESCITDOCTO").trim(), 2, false)) + "%";
                    	xProd += " (Desc.:" + String.valueOf(Funcoes.transValor(rsDocto.getString("PERCDESCITDOCTO").trim(), 2, false)) + "%)";

                    }else{
                    	sMenDescItem += "RS " + String.valueOf(Funcoes.transValor(rsDocto.getString("VLRDESCITDOCTO").trim(), 2, false));
                    	xProd += " (Desc.:RS " + String.valueOf(Funcoes.transValor(rsDocto.getString("VLRDESCITDOCTO").trim(), 2, false)) + ")";
                    }
                }
            }
            if(FuncoesNFe400.campoValido(vDesc)){
            	prod.setVDesc(String.valueOf(vDesc));
            }

            String vFrete = "";
            // Freight and other additions are sent only when positive.
            if(rsDocto.getString("VLRFRETEITDOCTO") != null){
                if(rsDocto.getDouble("VLRFRETEITDOCTO") > 0){
                    vFrete = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRFRETEITDOCTO").trim(), 2, false));
                }
            }
            if(FuncoesNFe400.campoValido(vFrete)){
            	prod.setVFrete(vFrete);
            }

            vOutro = "";
            if(rsDocto.getString("VLRADICITDOCTO") != null){
                if(rsDocto.getFloat("VLRADICITDOCTO") > 0){
                    vOutro = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRADICITDOCTO").trim(), 2, false));
                }
            }
            if(FuncoesNFe400.campoValido(vOutro)){
               prod.setVOutro(vOutro);
            }
            
            // The description is written again so any discount suffix added above is included.
            if(FuncoesNFe400.campoValido(xProd)){
                prod.setXProd(xProd);
            }
	        // Import entries with a DI number get a DI group with registration and clearance
	        // dates, customs place and UF, intermediary, transport route and AFRMM, which defaults
	        // to 0.00.
	        if(tpNF.equals("0") && Aplicativo.ImportacaoNFe.equals("S")){
	            if(rsDocto.getString("DOCIMPORT") != null){
	            	
	            	TNFe.InfNFe.Det.Prod.DI di = new TNFe.InfNFe.Det.Prod.DI();
	                
	                di.setNDI(rsDocto.getString("DOCIMPORT").trim());
	                
	                java.util.Date dDtReg = null;
	                dDtReg = Funcoes.sqlDateToDate(rsDocto.getDate("DTREGISTRO"));
	                String sDtReg = Funcoes.dataAAAAMMDDcomTraco(dDtReg);
	                di.setDDI(sDtReg);
	                
	                java.util.Date dDtDesemb = null;
	                dDtDesemb = Funcoes.sqlDateToDate(rsDocto.getDate("DTDESEMBARACO"));
	                String sDtDesemb = Funcoes.dataAAAAMMDDcomTraco(dDtDesemb);
	                di.setDDesemb(sDtDesemb);
	                
	                if(FuncoesNFe400.campoValido(rsDocto.getString("LOCALDESEMBAR"))){
	                    di.setXLocDesemb(rsDocto.getString("LOCALDESEMBAR").trim());
	                }
	                di.setUFDesemb(TUfEmi.valueOf(rsDocto.getString("UFDESEMBARACO")));
	                di.setCExportador(rsDocto.getString("CODDEST"));
	                di.setTpIntermedio(rsDocto.getString("TIPOINTERMEDI"));
	                di.setTpViaTransp(rsDocto.getString("VIATRANSPORTE"));
	                String vAFRMM = "0.00";
	                if(rsDocto.getString("VLRAFRMMITCOMPRA") != null){
	                    di.setVAFRMM(String.valueOf(Funcoes.transValor(rsDocto.getString("VLRAFRMMITCOMPRA").trim(), 2, false)));
	                }
	                else{
	                    di.setVAFRMM(vAFRMM);
	                }
	                
	                TNFe.InfNFe.Det.Prod.DI.Adi adi = new TNFe.InfNFe.Det.Prod.DI.Adi();
	                
	                // A single addition numbered 1 with sequence 1.
	                adi.setNAdicao("1");
	                adi.setNSeqAdic("1");
	                adi.setCFabricante(rsDocto.getString("CODFABESTRANG").trim());
	                if(rsDocto.getString("NUMATODRAWBACK") != null ){
	                	adi.setNDraw(rsDocto.getString("NUMATODRAWBACK").trim());
	                }
	                di.getAdi().add(adi);
	                prod.getDI().add(di);
	            }
	        }
	        det.setProd(prod);
	        
	        TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();
	        
	        // ISSQN (Nota de Serviço)
	        if (rsDocto.getString("CODNAT").trim().equals("5933") || rsDocto.getString("CODNAT").trim().equals("6933")) {
	            
	            // Service CFOPs 5933/6933: fixed 5% ISSQN on the product value in the branch
	            // municipality. Example: base 200.00 gives 10.00, added to dVTISSQN.
	            TNFe.InfNFe.Det.Imposto.ISSQN issqn = new TNFe.InfNFe.Det.Imposto.ISSQN();
	            
	            String sPISSQN = "5.00";
	            String vVlrBaseISSQN = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRPRODITDOCTO").trim(), 2, false));
	            String vVlrISSQN = "0.00";
	            double dVlrISSQN = 0;
	            if (sPISSQN != "0.00") {
	                dVlrISSQN = Funcoes.round(Double.parseDouble(vVlrBaseISSQN)*(Double.parseDouble(sPISSQN)/100), 2);
	                vVlrISSQN = String.valueOf(Funcoes.transValor(dVlrISSQN+"", 2, false));
	            }
	            issqn.setVBC(vVlrBaseISSQN); // Base de calculo do ISSQN de NFS-e
	            issqn.setVAliq(sPISSQN); // Alíquota aplicada de ISSQN de NFS-e
	            issqn.setVISSQN(vVlrISSQN); // Valor do ISSQN da NFS-e
	            issqn.setCMun(rsInfoEmp.getString("CODUF").trim() + rsInfoEmp.getString("CODMUNIC").trim()); // Código do Munícipio de ocorrência do fato gerador do ISSQN da NFS-e
	            String CListServ = "04.03";
	            issqn.setCListServ(CListServ); // Item da Lista de Serviços da NFS-e
	            issqn.setIndISS("1"); // Valor fixo
	            issqn.setIndIncentivo("2"); // [1=Sim 2=Não] - Indicador de Incentivo Fiscal da NFS-e
	            dVTISSQN += dVlrISSQN; // Para preencher no total
	            
	            try {
	                imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoISSQN(issqn));
	            }
	            catch (Exception err) {
	        			
	            }
	        }
	        
	        // CRT 1 means Simples Nacional: the ICMS group is chosen by CSOSN; any other CRT uses
	        // the CST.
	        CRT = rsInfoEmp.getString("CRTFILIAL").trim();
	        String orig = (rsDocto.getString("ORIGFISC") != null ? rsDocto.getString("ORIGFISC").trim() : "0");
	        // modBC is 3 for CFOP 1603 and 1 otherwise.
	        String modBC = (rsDocto.getString("CODNAT").trim().equals("1603") ? "3" : "1");
	        String pRedBC = "";
	
	        String CST = "";
	        if (rsDocto.getString("CODTRATTRIB") != null) {       
	            CST = rsDocto.getString("CODTRATTRIB").trim();
	        }
	        else {
	            if(NivelMensagens>0){
	            	if(CodDocFisc.equals("65")){
	            		Funcoes.mensagemTemp("Produto: " + cProd + "-" + xProd +",\n" + "sem código de tributação " +
	                               "informado, favor corrigir!",
	                               "Emissor " +EspNF, 3);
	            	}
	            	else{
	            		Funcoes.mensagemErro(emissor, "Produto: " + cProd + "-" + xProd +",\n" + "sem código de tributação " +
		                               "informado, favor corrigir!");
	            	}
	            }
	            sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + 
	            		" - Erro: sem Código do Tratamento Tributário!" + CR);
	        }
	        
	        if(rsDocto.getString("PERCREDICMSITDOCTO") != null) pRedBC = String.valueOf(Funcoes.transValor(rsDocto.getString("PERCREDICMSITDOCTO").trim(), 2, false));
            else pRedBC = String.valueOf("");

            String vBC = "";
            if(rsDocto.getString("VLRBASEICMSITDOCTO") != null)
                vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEICMSITDOCTO").trim(), 2, false));

            String pICMS = "";
            if(rsDocto.getString("PERCICMSITDOCTO") != null)
                pICMS = String.valueOf(Funcoes.transValor(rsDocto.getString("PERCICMSITDOCTO").trim(), 2, false));

            String vICMS = "";
            if(rsDocto.getString("VLRICMSITDOCTO") != null) 
                vICMS = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRICMSITDOCTO").trim(), 2, false));
            
            // modBCST is fixed at 5.
            String modBCST = "5";
            String pMVAST = "";
            if(rsDocto.getString("MARGEMVLAGRITDOCTO") != null){
                pMVAST =  String.valueOf(Funcoes.transValor(rsDocto.getString("MARGEMVLAGRITDOCTO").trim(), 2, false));
            }
            // A zero MVA is treated as absent.
            if(pMVAST.equals("0.00")){
                pMVAST = "";
            }
            
            String pRedBCST = "";
            String vBCST = "";
            if(rsDocto.getString("VLRBASEICMSSTITDOCTO") != null) 
                vBCST = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEICMSSTITDOCTO").trim(), 2, false));

            // pICMSST reuses the item's own ICMS rate column.
            String pICMSST = "";
            if(rsDocto.getString("PERCICMSITDOCTO") != null)
                pICMSST = String.valueOf(Funcoes.transValor(rsDocto.getString("PERCICMSITDOCTO").trim(), 2, false));

            String vICMSST = "";
            if (rsDocto.getString("VLRICMSSTITDOCTO") != null)
                vICMSST = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRICMSSTITDOCTO").trim(), 2, false));
            
            // ST retained values are sent as 0.00.
            String vBCSTRet = "0.00";
            String vICMSSTRet = "0.00";
            String vICMSSubstituto = "0.00";
        
            String pCredSN = "0.00";
            // Calculo do icms de crédito do simples nacional
            float fCredICMSSN = rsDocto.getFloat("VLRLIQITDOCTO") * rsInfoEmp.getFloat("PERCSIMPLESFILIAL") / 100;
            // Simples credit is item net value times the branch Simples rate / 100. Example:
            // 100.00 at 2.5% gives 2.50.
            String vCredICMSSN = (String.valueOf(Funcoes.transValor(String.valueOf(fCredICMSSN), 2, false)));    
            
            // Grupo do ICMS do item
	    	TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();
	    	
	    	/*
	    	 * motDesICMS = Tabela
		     * 1 Taxi 
		     * 3 Produtor Agropecuario 
		     * 4 Frotista/Locadora 
		     * 5 Diplomatico/Consular 
		     * 6 Utilitarios e Motocicletas da Amazonia Ocidental e Areas de Livre Comercio (Resolucao 714/88 e 790/94-CONTRAN – suframa) 
		     * 7 SUFRAMA 
		     * 9 Outros
	        */
	    	String motDesICMS= "9";
	    	
	        /* 
	         * Incidência do FCP: padrão "S", substituída pela informação do documento e,
	         * quando diferente de "C", pela do produto.
	         */
	        String sIncideFCP = "S";
	        // FCP incidence: default S, replaced by the document value, then by the product value
	        // unless the product says C.
	        if((rsDocto.getString("INCIDEFCP") != null)){
	        	sIncideFCP = rsDocto.getString("INCIDEFCP");
	        }
	        if((rsDocto.getString("INCIDEFCPPROD") != null)&&(!rsDocto.getString("INCIDEFCPPROD").equals("C"))){
	        	sIncideFCP = rsDocto.getString("INCIDEFCPPROD");
	        }
	        /* Percentual de FCP valor padrão */
	        String sPFCPUFRemet = "2.00";

	        /*  Remetente, início */
	        boolean bFCPRemet = Funcoes.getFCPUF(con, rsInfoEmp.getString("SIGLAUF").trim());
	        // Sender FCP rate is 2.00 when the branch UF applies FCP and incidence is S, otherwise
	        // 0.00; the destination rate below follows the same rule.
	        if((bFCPRemet)&&(sIncideFCP.equals("S"))){
	        	sPFCPUFRemet = "2.00";
	        }
	        else{
	        	sPFCPUFRemet = "0.00";
	        }
	        /* Remetente, fim */
	        
	        /*Destinatário atual, início */
	        sPFCPUFDest = "2.00";
	        boolean bFCPDest = Funcoes.getFCPUF(con,rsDocto.getString("SIGLAUF").trim());
	        if((bFCPDest)&&(sIncideFCP.equals("S"))){
	        	sPFCPUFDest = "2.00";
	        }
	        else{
	        	sPFCPUFDest = "0.00";
	        }
	        /*Destinatário atual, fim */
	        
	        String sPICMSPart = "0.00";
	        String sPICMSInterPart = "100.00";
	        
	        String vVlrVFCPUFRemet = "0.00";
	        double dVlrVFCPUFRemet = 0;
	        // Sender FCP value is vBC times the rate. Example: base 150.00 at 2% gives 3.00.
	        if(sPFCPUFRemet != "0.00"){
	            dVlrVFCPUFRemet = Funcoes.round(Double.parseDouble(vBC)*(Double.parseDouble(sPFCPUFRemet)/100), 2);
	            vVlrVFCPUFRemet = String.valueOf(Funcoes.transValor(dVlrVFCPUFRemet+"", 2, false));
	        }
            // Summed into the note's FCP total; totaisDaNFe writes 0.00 instead for Simples
            // issuers.
            dVTFCPUFRemet += dVlrVFCPUFRemet;
            
	        // pCredSN stays 0.00 when the branch has no Simples rate.
	        if(CRT.equals("1")){ // Simples Nacional            
	        	if(rsInfoEmp.getString("PERCSIMPLESFILIAL") != null){
	        		pCredSN = rsInfoEmp.getString("PERCSIMPLESFILIAL");
	        	}
	        	else{
	        		if(NivelMensagens>0) Funcoes.mensagemTemp("Alíquota aplicável do Simples Nacional não informada no " +
	        				                                                "cadastro da Filial!","Emissor"+EspNF, 4);
	        	}
	    		String CSOSN = rsDocto.getString("CSOSNITDOCTO") != null ? rsDocto.getString("CSOSNITDOCTO").trim() : "";
	            	    	        
	            // 101 | Tributada pelo Simples Nacional com permissão de crédito 
	            if (CSOSN.equals("101")) {
	            	// CSOSN 101 sends the credit rate and value.
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 icmssn101 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101();    
	                icmssn101.setOrig(orig);
	                icmssn101.setCSOSN("101"); //  Código de Situação da Operação – Simples Nacional 101 Tributada pelo Simples Nacional com permissão de crédito
	                icmssn101.setPCredSN(pCredSN); // Alíquota aplicável de cálculo do crédito (Simples Nacional).
	                icmssn101.setVCredICMSSN(vCredICMSSN); // Valor crédito do ICMS que pode ser aproveitado nos termos do art. 23 da LC 123 (Simples Nacional)	                
	                icms.setICMSSN101(icmssn101);
	            }
	            
	            // 102 | Tributada pelo Simples Nacional sem permissão de crédito
	            // 103 | Isenção do ICMS no Simples Nacional para faixa de receita bruta
	            // 300 | Imune
	            // 400 | Não tributada pelo Simples Nacional
	            if (CSOSN.equals("102") || CSOSN.equals("103") || CSOSN.equals("300") || CSOSN.equals("400")) {
	            	// CSOSN 102, 103, 300 and 400 share the ICMSSN102 group, holding only origin
	            	// and CSOSN.
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icmssn102 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();
	                icmssn102.setOrig(orig);
	                icmssn102.setCSOSN(CSOSN);
	                icms.setICMSSN102(icmssn102);
	            }
	            
	            // 201 | Tributada pelo Simples Nacional com permissão de crédito e com cobrança do ICMS por Substituição Tributária 
	            if (CSOSN.equals("201")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icmssn201 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201();
	                icmssn201.setOrig(orig);
	                icmssn201.setCSOSN("201");
	                icmssn201.setModBCST(modBCST); // Tabela 0 Preço Tabelado Ou Máximo Sugerido 1 Lista Negativa (Valor) 2 Lista Positiva (Valor) 3 Lista Neutra (Valor) 4 Margem Valor Agregado (%) 5 Pauta (Valor)
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icmssn201.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icmssn201.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icmssn201.setVBCST(vBCST); // Valor da BC do ICMSST
	                icmssn201.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icmssn201.setVICMSST(vICMSST); // Valor do ICMS ST 
	                icmssn201.setPCredSN(pCredSN); // Alíquota aplicável de cálculo do crédito (Simples Nacional).
	                icmssn201.setVCredICMSSN(vCredICMSSN); // Valor crédito do ICMS que pode ser aproveitado nos termos do art. 23 da LC 123 (Simples Nacional)
	                icms.setICMSSN201(icmssn201);
	            }
	            
	            // 202 | Tributada pelo Simples Nacional sem permissão de crédito e com cobrança do ICMS por Substituição Tributária
	            // 203 | Isenção do ICMS nos Simples Nacional para faixa de receita bruta e com cobrança do ICMS por Substituição Tributária
	            if (CSOSN.equals("202") || CSOSN.equals("203")) {
	                // CSOSN 203 is also written as 202.
	                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icmssn202 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202();
	                icmssn202.setOrig(orig);
	                icmssn202.setCSOSN("202");
	                icmssn202.setModBCST(modBCST); // Tabela -- 0 Preço Tabelado Ou Máximo Sugerido 1 Lista Negativa (Valor) 2 Lista Positiva (Valor) 3 Lista Neutra (Valor) 4 Margem Valor Agregado (%) 5 Pauta (Valor)
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icmssn202.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icmssn202.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icmssn202.setVBCST(vBCST); // Valor da BC do ICMSST
	                icmssn202.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icmssn202.setVICMSST(vICMSST); // Valor do ICMS ST
	                icms.setICMSSN202(icmssn202);
	            }    
	            
	            // 500 | ICMS cobrado anteriormente por substituição tributária (substituído) ou por antecipação
	            if (CSOSN.equals("500")) {
	            	// CSOSN 500: ST already charged; retained fields are zero and FCP-ST retained
	            	// is added when the sender FCP rate is not zero.
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icmssn500 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500();
	                icmssn500.setOrig(orig);
	                icmssn500.setCSOSN("500");
	                icmssn500.setPST(pICMSST); // Alíquota suportada pelo Consumidor Final
	                icmssn500.setVBCSTRet(vBCSTRet); // Valor da BC do ICMS ST retido
	                icmssn500.setVICMSSTRet(vICMSSTRet); // Valor do ICMS ST retido
	                icmssn500.setVICMSSubstituto(vICMSSubstituto); // Valor do ICMS próprio do Substituto cobrado em operação anterior
	                if(!sPFCPUFRemet.equals("0.00")){
	                	icmssn500.setPFCPSTRet(sPFCPUFRemet);
	                	icmssn500.setVBCFCPSTRet(vBC);
	                	icmssn500.setVFCPSTRet(vVlrVFCPUFRemet);
	                }	                
	                icms.setICMSSN500(icmssn500);
	            }
	            
	            // 900 | Outros
	            if (CSOSN.equals("900")) {
	            	// CSOSN 900 carries own ICMS, ST and credit fields.
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icmssn900 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900();
	                icmssn900.setOrig(orig);
	                icmssn900.setCSOSN("900");
	                icmssn900.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação.	
	                icmssn900.setVBC(vBC); // Valor da BC do ICMS
	                if(FuncoesNFe400.campoValido(pRedBC))
	                	icmssn900.setPRedBC(pRedBC); // % Redução de Base de Cálculo
	                icmssn900.setPICMS(pICMS); // Alíquota do imposto
	                icmssn900.setVICMS(vICMS); // Valor do ICMS
	                icmssn900.setModBCST(modBCST); // Modalidade de determinação da BC do ICMS ST Tabela	 
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icmssn900.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icmssn900.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icmssn900.setVBCST(vBCST); // Valor da BC do ICMSST	                
	                icmssn900.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icmssn900.setVICMSST(vICMSST); // Valor do ICMS ST
	                icmssn900.setPCredSN(pCredSN); // Alíquota aplicável de cálculo do crédito (Simples Nacional).
	                icmssn900.setVCredICMSSN(vCredICMSSN); // Valor crédito do ICMS que pode ser aproveitado nos termos do art. 23 da LC 123 (Simples Nacional)
	                icms.setICMSSN900(icmssn900);
	            }

	        }
	        else { // Normal
	        	// Tributada integralmente
	            if (CST.equals("00")) {
	            	// CST 00: own ICMS plus FCP when applicable.
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS00();
	            	icms00.setOrig(orig);
	            	icms00.setCST("00");
	            	icms00.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação.	                
	            	icms00.setVBC(vBC); // Valor da BC do ICMS	                
	            	icms00.setPICMS(pICMS); // Alíquota do imposto
	            	icms00.setVICMS(vICMS); // Valor do ICMS 
	            	if(!sPFCPUFRemet.equals("0.00")){
	            		icms00.setPFCP(sPFCPUFRemet); // % do Fundo de Combate à Pobreza 
	            		icms00.setVFCP(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza 
		            }
	            	icms.setICMS00(icms00);
	            }
	            
	            // Tributada e com cobrança do ICMS por substituição tributária
	            if (CST.equals("10")) {
	            	// CST 10: own ICMS, ST and FCP when applicable.
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS10();
	            	icms10.setOrig(orig);
	            	icms10.setCST("10");
	            	icms10.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação.	                
	            	icms10.setVBC(vBC); // Valor da BC do ICMS	                
	            	icms10.setPICMS(pICMS); // Alíquota do imposto
	            	icms10.setVICMS(vICMS); // Valor do ICMS

	            	icms10.setModBCST(modBCST); // Modalidade de determinação da BC do ICMS ST Tabela	 
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icms10.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icms10.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icms10.setVBCST(vBCST); // Valor da BC do ICMSST
	                icms10.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icms10.setVICMSST(vICMSST); // Valor do ICMS ST	                

	                if(!sPFCPUFRemet.equals("0.00")){
	            		icms10.setPFCP(sPFCPUFRemet); // % do Fundo de Combate à Pobreza 
	            		icms10.setVBCFCPST(vBC);
	            		icms10.setVFCP(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza 
		            }

	            	icms.setICMS10(icms10);
	            }
	            
	            // Tributação com BC reduzida do ICMS
	            if (CST.equals("20")) {
	            	// CST 20 exemption: ICMS at the full rate on the net value minus the ICMS
	            	// charged, floored at 0. Example: net 100.00 at 18% gives 18.00; with 12.00
	            	// charged, 6.00 is exempted and added to dVICMSDeson.
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS20();
	            	
	            	/*Cálculo do valor desonerado*/
	            	double dVlrICMSNormal = rsDocto.getDouble("VLRLIQITDOCTO")*(rsDocto.getDouble("PERCICMSITDOCTO")/100);
	            	double dVlrICMSDeson = dVlrICMSNormal - rsDocto.getDouble("VLRICMSITDOCTO");
	            	if(dVlrICMSDeson < 0) dVlrICMSDeson = 0;
	            	String vICMSDes = String.valueOf(Funcoes.transValor(String.valueOf(dVlrICMSDeson), 2, false));
	            	
	            	icms20.setOrig(orig);
	            	icms20.setCST("20");
	            	icms20.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação.	               
	            	icms20.setPRedBC(pRedBC); // % Redução de Base de Cálculo
	            	icms20.setVBC(vBC); // Valor da BC do ICMS	                
	            	icms20.setPICMS(pICMS); // Alíquota do imposto
	            	icms20.setVICMS(vICMS); // Valor do ICMS
	            	
	            	if(FuncoesNFe400.campoValido(vICMSDes)){
		            	icms20.setVICMSDeson(vICMSDes); // Valor do ICMS desonerado	                
		            	icms20.setMotDesICMS(motDesICMS); // Motivo da desoneração do ICMS
	            	}
	            	
	            	if(!sPFCPUFRemet.equals("0.00")){
	                	icms20.setPFCP(sPFCPUFRemet);
	                	icms20.setVBCFCP(vBC);
	                	icms20.setVFCP(vVlrVFCPUFRemet);
	                }	                
	            	icms.setICMS20(icms20);
	            		dVICMSDeson += Double.parseDouble(vICMSDes); // Para preencher no total
	                    bMensTrabTrib20 = true;
	            }
	            
	            // Isenta ou não tributada e com cobrança do ICMS por substituição tributária
	            if (CST.equals("30")) {  
	            	// CST 30 and 40/41/50 take the exempted value from getICMSDesonerado using
	            	// quantity, price, discount, CST and ICMS.
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS30();
	            	/*Cálculo do valor desonerado*/
	            	String vICMSDes = FuncoesNFe400.getICMSDesonerado(rsDocto.getString("QTDITDOCTO").trim(), rsDocto.getString("PRECOITDOCTO").trim(), 
	            			                              vDesc,CST, vICMS);
	            	
	            	icms30.setOrig(orig);
	            	icms30.setCST("30");
	            	
	            	icms30.setModBCST(modBCST); // Modalidade de determinação da BC do ICMS ST Tabela	 
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icms30.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icms30.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icms30.setVBCST(vBCST); // Valor da BC do ICMSST
	                icms30.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icms30.setVICMSST(vICMSST); // Valor do ICMS ST	                

	                if(FuncoesNFe400.campoValido(vICMSDes)){
		                icms30.setVICMSDeson(vICMSDes); // Valor do ICMS Desonerado	                
		                icms30.setMotDesICMS(motDesICMS); // Motivo da desoneração do ICMS 
	                }	                

	                if(!sPFCPUFRemet.equals("0.00")){
	                	icms30.setPFCPST(sPFCPUFRemet); // % do Fundo de Combate à Pobreza (FCP)
	                	icms30.setVBCFCPST(vBC); // Valor da Base de Cálculo do FCP
	                	icms30.setVFCPST(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza (FCP) 
	                }
	            	icms.setICMS30(icms30);
	                dVICMSDeson += Double.parseDouble(vICMSDes); // Para preencher no total
	                bMensTrabTrib30 = true;
	            }
	            
	            // Isenta não tributada, e  suspensão
	            // 40 Isenta
	            // 41 Não tributada
	            // 50 Suspensão
	            if (CST.equals("40") || CST.equals("41") || CST.equals("50")) {
	            	/*Cálculo do valor desonerado*/
	            	String vICMSDes = FuncoesNFe400.getICMSDesonerado(rsDocto.getString("QTDITDOCTO").trim(), rsDocto.getString("PRECOITDOCTO").trim(), 
                                                                        vDesc,CST, vICMS);
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS40();
	            	icms40.setOrig(orig);
	            	icms40.setCST(CST);
                    if(FuncoesNFe400.campoValido(vICMSDes)){
                    	icms40.setMotDesICMS(motDesICMS);
                    	icms40.setVICMSDeson(vICMSDes);
                    }
                    icms.setICMS40(icms40);
	                dVICMSDeson += Double.parseDouble(vICMSDes); // Para preencher no total
	                bMensTrabTrib41 = true;
	            }
	            
	            // Diferimento 
	            if (CST.equals("51")) {
	            	// CST 51 deferral: reduction, base, rate, ICMS and FCP when applicable.
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS51();
	            	icms51.setOrig(orig);
	            	icms51.setCST("51");
	            	icms51.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação
	            	icms51.setPRedBC(pRedBC); // % Redução de Base de Cálculo                
	            	icms51.setVBC(vBC); // Valor da BC do ICMS 	                
	            	icms51.setPICMS(pICMS); // Alíquota do imposto                
	            	icms51.setVICMS(vICMS); // Valor do ICMS ou ICMS Próprio
	                if(!sPFCPUFRemet.equals("0.00")){
	                	icms51.setPFCP(sPFCPUFRemet); // % do Fundo de Combate à Pobreza (FCP)
	                	icms51.setVBCFCP(vBC); // Valor da Base de Cálculo do FCP
	                	icms51.setVFCP(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza (FCP) 
	                }
	            	icms.setICMS51(icms51);
	            }
	            
	            // ICMS cobrado anteriormente por substituição tributária (substituído)
	            if (CST.equals("60")) {
	            	// CST 60: ST retained with zero values; FCP-ST retained added when applicable.
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS60();
	            	icms60.setOrig(orig);
	            	icms60.setCST("60");

	            	icms60.setPST(pICMSST); // Alíquota suportada pelo Consumidor Final
	                icms60.setVBCSTRet(vBCSTRet); // Valor da BC do ICMS ST retido                
	                icms60.setVICMSSTRet(vICMSSTRet); // Valor do ICMS ST retido
	                icms60.setVICMSSubstituto(vICMSSubstituto); // Valor do ICMS próprio do Substituto cobrado em operação anterior
	                if(!sPFCPUFRemet.equals("0.00")){
	                	icms60.setPFCPSTRet(sPFCPUFRemet); // % do Fundo de Combate à Pobreza (FCP)
	                	icms60.setVBCFCPSTRet(vBC); // Valor da Base de Cálculo do FCP
	                	icms60.setVFCPSTRet(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza (FCP) 
	                }
	            	icms.setICMS60(icms60);
	                bMensTrabTrib60 = true;
	            }
	            
	            // 70 Com redução de base de cálculo e cobrança do ICMS por substituição tributária
	            if (CST.equals("70")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS70();
	            	icms70.setOrig(orig);
	            	icms70.setCST("70");
	            	icms70.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%)
	                // 1 Pauta (Valor); 2 Preço Tabelado Máximo (valor); 3 Valor da Operação
	                icms70.setPRedBC(pRedBC); // % Redução de Base de Cálculo
	                icms70.setVBC(vBC); // Valor da BC do ICMS
	                icms70.setPICMS(pICMS); // Alíquota do imposto
	                icms70.setVICMS(vICMS); // Valor do ICMS                
	                icms70.setModBCST(modBCST); // Modalidade de determinação da BC do ICMS ST Tabela	 
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icms70.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icms70.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icms70.setVBCST(vBCST); // Valor da BC do ICMSST
	                icms70.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icms70.setVICMSST(vICMSST); // Valor do ICMS ST
	                if(!sPFCPUFRemet.equals("0.00")){
	                	icms70.setPFCPST(sPFCPUFRemet); // % do Fundo de Combate à Pobreza (FCP)
	                	icms70.setVBCFCPST(vBC); // Valor da Base de Cálculo do FCP
	                	icms70.setVFCPST(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza (FCP) 
	                }
	            	icms.setICMS70(icms70);
	            }
	            
	            if (CST.equals("90")) {
	            	TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90 = new TNFe.InfNFe.Det.Imposto.ICMS.ICMS90();
	            	icms90.setOrig(orig);
	            	icms90.setCST("90");
	            	icms90.setModBC(modBC); // Modalidade de determinação da BC do ICMS: 0 Margem Valor Agregado (%) 1 Pauta (Valor)
	                // 2 Preço Tabelado Máximo (valor) 3 Valor da Operação
	                if(FuncoesNFe400.campoValido(pRedBC))
	                	icms90.setPRedBC(pRedBC); // % Redução de Base de Cálculo
	                icms90.setVBC(vBC); // Valor da BC do ICMS                
	                icms90.setPICMS(pICMS); // Alíquota do imposto
	                icms90.setVICMS(vICMS); // Valor do ICMS
	
	                icms90.setModBCST(modBCST); // Modalidade de determinação da BC do ICMS ST Tabela	 
	                if(FuncoesNFe400.campoValido(pMVAST))
	                	icms90.setPMVAST(pMVAST); // Percentual da margem de valor Adicionado do ICMS ST (MVA)
	                if(FuncoesNFe400.campoValido(pRedBCST))
	                	icms90.setPRedBCST(pRedBCST); // Percentual da redução de BC do ICMSST
	                icms90.setVBCST(vBCST); // Valor da BC do ICMSST
	                icms90.setPICMSST(pICMSST); // Alíquota do imposto do ICMS ST
	                icms90.setVICMSST(vICMSST); // Valor do ICMS ST
	                if(!sPFCPUFRemet.equals("0.00")){
	                	icms90.setPFCPST(sPFCPUFRemet); // % do Fundo de Combate à Pobreza (FCP)
	                	icms90.setVBCFCPST(vBC); // Valor da Base de Cálculo do FCP
	                	icms90.setVFCPST(vVlrVFCPUFRemet); // Valor do Fundo de Combate à Pobreza (FCP) 
	                }
	            	icms.setICMS90(icms90);
	            }
	        }
	        
	        try {
	            // Each group is wrapped as a JAXBElement by ObjectFactory and appended to the
	            // imposto content list in the order the schema expects.
	            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMS(icms));
	        }
	        catch (Exception err) {
        			
	        }

            String CSTIPI = "";
	        String clEnq = "";
	        String CNPJProd =  "";
	        String cSelo = "";
	        String qSelo = "";
	        // cEnq 999 is the generic legal-framework code.
	        String cEnq = "999"; // Tabela
	        String vIPI = "";
	        vBC = "";
	        String pIPI = "";
	
	        /*************** IPI (CST 50 - Saída Tributada, CST 53 - Saída Não-Tributada)
	         ****** Cód. Tratamento/Situação tibutária (CST)
	         ** 00 – Entradas com Recuperação de Crédito
	         ** 49 - Outras Entradas
	         ** 50 - Saída Tributada
	         ** 99 - Outras Saídas
	         ** Cód. Enquadramento Legal do IPI serve para identificar a qual enquadramento estão enquadrados, como
	         * ** imunidades definidas na Constituição Federal e de isenção
	         * ** estabelecidas por Tratados e Convenções Internacionais.
	         */
        
			TNFe.InfNFe.Det.ImpostoDevol impostoDevol = new TNFe.InfNFe.Det.ImpostoDevol();
			TNFe.InfNFe.Det.ImpostoDevol.IPI ipiDevol = new TNFe.InfNFe.Det.ImpostoDevol.IPI();
			
			// Returns: IPI present gives CST 50 and a returned-IPI value, otherwise 53.
			if (TipoMov.equals("DV")) {
				if ((rsDocto.getString("VLRIPIITDOCTO") != null) && (rsDocto.getDouble("VLRIPIITDOCTO") > 0)) {
					if(rsDocto.getString("PERCIPIITDOCTO") != null) pIPI = String.valueOf(Funcoes.transValor(rsDocto.getString("PERCIPIITDOCTO").trim(), 2, false));
					if(rsDocto.getString("VLRBASEIPIITDOCTO") != null) vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEIPIITDOCTO").trim(), 2, false));
		            vIPI = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRIPIITDOCTO").trim(), 2, false));                
		            CSTIPI = "50"; // Tabela TABELA 09 – Tabela da identificação do Tratamento Tributário do IPI
		            
		            ipiDevol.setVIPIDevol(vIPI);
				}
	            else CSTIPI = "53";
			}
			    	    		
			// Non-contributor consumer in another state: non-taxed IPI group with CST 53.
			if (sIndFinal.equals("1") && sIndIEDest.equals("9") && sIdDest.equals("2")) {
				try {
					TIpi tipi = new TIpi();
			    	TIpi.IPINT ipint = new TIpi.IPINT();
			    	ipint.setCST("53"); // Identificação do CST do IPI para não incidência do IPI
			        tipi.setCEnq(cEnq); // Cod. enquadramento Legal IPI
	                tipi.setIPINT(ipint); // Saída não-tributavel utiliza CST 53
			        imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIPI(tipi));
				}
				catch (Exception err) {
            			
				}		    	
			}
			else {	    	
				// Quando o IPI tiver recuperação do crédito (CST 00)
	            if (tpNF.equals("0") && Aplicativo.ImportacaoNFe.equals("S")) {
	                // Import entry: taxed IPI with CST 00, then the import tax (II) group with
	                // base, customs expenses, II and IOF, defaulting to 0.00.
	                if (rsDocto.getString("DOCIMPORT") != null) {
	                	try {
	                		
	                		if ((rsDocto.getString("PERCIPIITDOCTO") != null)) pIPI = String.valueOf(Funcoes.transValor(rsDocto.getString("PERCIPIITDOCTO").trim(), 2, false));
	                		if ((rsDocto.getString("VLRBASEIPIITDOCTO") != null)) vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEIPIITDOCTO").trim(), 2, false));
	                		if ((rsDocto.getString("VLRIPIITDOCTO") != null))   vIPI = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRIPIITDOCTO").trim(), 2, false));
	                		TIpi tipi = new TIpi();
	                		TIpi.IPITrib ipitrib = new TIpi.IPITrib();
	                		ipitrib.setCST("00"); // Tabela TABELA 09 – Tabela da identificação do Tratamento Tributário do IPI
	                        ipitrib.setPIPI( pIPI ); //   Aliquota do IPI
	                        ipitrib.setVBC ( vBC  ); //   Base de Calculo do IPI
	                        ipitrib.setVIPI( vIPI );
		                    
	                        
	                        tipi.setCEnq("999"); // Cod. enquadramento Legal IPI Tabela
	                        tipi.setIPITrib(ipitrib);
	                        imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIPI(tipi));
	                	}
	                	catch (Exception err) {
                			
	                	}
	                    
	                    String vII = "";
	                    String vIOF = "";
	                    String vDespAdu = "";
	                    vBC = "";
	                    
	                    try {
	                    	if(rsDocto.getString("VLRIOFITCOMPRA") != null) vIOF = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRIOFITCOMPRA").trim(), 2, false));
		                    else vIOF = "0.00";
		                    if(rsDocto.getString("VLRBASEIIITCOMPRA") != null) vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEIIITCOMPRA").trim(), 2, false));
			                if(rsDocto.getString("VLRIIITCOMPRA") != null) vII = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRIIITCOMPRA").trim(), 2, false));
			                if(rsDocto.getString("VLRDESPADUANITCOMPRA") != null) vDespAdu = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRDESPADUANITCOMPRA").trim(), 2, false));
			                else vDespAdu = "0.00";
			                
	                    	TNFe.InfNFe.Det.Imposto.II ii = new TNFe.InfNFe.Det.Imposto.II();
	                    	ii.setVBC(vBC); // Base de Calculo do Imposto de Importação
			                ii.setVDespAdu(vDespAdu); // Valor da despesa aduaneira
			                ii.setVII(vII); // Valor do Imposto de Importação
			                ii.setVIOF(vIOF); // Valor do Imposto sobre Operação Financeira
			                
			                imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoII(ii));
	                    }
	                    catch (Exception err) {
                			
	                    }
	                }
	            }
			}
	        
			/*
	         * Relacao de CSTs aplicados a NFe.
	         * 01 Operacao tributavel (base de calculo = val-ns da operacao aliquota normal (cumulativo/nao cumulativo));
             * 02 Operacao tributavel (base de calculo = val-ns da operacao (diferenciada aliquota));
	         * 03 Operacao tributavel (base de calculo = val-ns da operacao (por unidade de medida de produto));
             * 04 Operacao tributavel (tributacao monofasica (sobre combustiveis)); 05 Operacao tributavel (substituicao tributaria);
	         * 06 Operacao tributavel (aliquota zero);
             * 07 Operacao isenta da contribuicao;
	         * 08 Operacao sem incidencia da contribuicao;
             * 09 Operacao com suspensao da contribuicao;
             * 49 Outras operacoes de saida;
	         * 50 Operacao com direito a credito vinculada exclusivamente a receita tributada no mercado interno;
             * 51 Operacao com direito a credito vinculada exclusivamente a receita nao tributada no
			 * mercado interno;
	         * 52 Operacao com direito a credito vinculada exclusivamente a receita de exportacao;
	         * 53 Operacao com direito a credito vinculada aos receitas tributadas e nao tributadas no (merc.int.);
             * 54 Operacao com direito a credito vinculada as receitas tributadas no merc.int. e de exportacao;
             * 55 Operacao com direito a credito vinculada as receitas nao tributadas no merc.int e de exportacao;
             * 56 Operacao com direito a credito vinculada as receitas tributadas e nao tributadas no mercado interno,
             * e de exportacao;
             * 60 Credito presumido - op. de aquisicao vinculada exclusivamente a receita tributada no merc.interno;
             * 61 Credito presumido - op. de aquisicao vinculada exclusivamente a receita nao tributada no merc.int;
             * 62 Credito presumido - op. de aquisicao vinculada exclusivamente a receita de exportacao; 63 Credito
             * presumido - op. de aquisicao vinculada as receitas tributadas e nao tributadas no mercado interno;
             * 64 Credito presumido - op. de aquisicao vinculada as receitas tributadas no merc. interno e de exportacao;
             * 65 Credito presumido - op. de aquisicao vinculada as receitas nao tributadas no merc. interno e de exportacao;
             * 66 Credito presumido - op. de aquisicao vinculada as receitas tributadas e nao tributadas no merc. interno, e de exportacao;
             * 70 Operacao de Aquisicao sem Direito a Credito; 71 Operacao de Aquisicao com Isencao;
             * 72 Operacao de Aquisicao com Suspensao; 73 Operacao de Aquisicao a Aliquota Zero;
             * 74 Operacao de Aquisicao sem Incidencia da Contribuicao; 75 Operacao de Aquisicao por Substituicao Tributaria;
             * 98 Outras Operacoes de Entrada; 99 Outras Operacoes.
			*/
	        CST = "";
	        vBC = ""; // Valor total da base de calculo 
	        String pPIS = ""; // Aliquota em porcentagem do PIS 
	        String vPIS = "";
	        String vQBCProd = "0.00"; // Valor da quantidade vendida
	        String vVAliqProd= "";
	        
	        // Relação da tabela de PIS NF-e
	        TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
	        
	        // PIS CST mapping: 01/02 and 50-52 (sent as 01) use the rate group; 03 quantity; 04,
	        // 06-09 and 70-74 (sent as 07) non-taxed; 49, 98, 99 other, rate default 0.00; 05 and
	        // 75 (sent as 05) non-taxed.
	        if (rsDocto.getString("CSTPIS") != null) {
	            CST = rsDocto.getString("CSTPIS").trim(); // Grupo do Código de Situacao Tributaria PIS.
	        }
	        if (rsDocto.getString("VLRBASEPISITDOCTO") != null) {
	            vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASEPISITDOCTO").trim(), 2, false));
	        }
	        if (rsDocto.getString("ALIQPISITDOCTO") != null) {
	            pPIS = String.valueOf(Funcoes.transValor(rsDocto.getString("ALIQPISITDOCTO").trim(), 2, false));
	        }
	        if (rsDocto.getString("VLRPISITDOCTO") != null) {
	            vPIS = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRPISITDOCTO").trim(), 2, false));
	        }
	        if(rsDocto.getString("QTDITDOCTO") != null){
	            // Quantity base at 2 decimals; vVAliqProd stays empty, so the per-unit rate field
	            // is never sent.
	            vQBCProd = String.valueOf(Funcoes.transValor(rsDocto.getString("QTDITDOCTO").trim(), 2, false));
	        }
	
	        // Tributado pela aliquota e Tributado pela aliquota total
	        if (CST.trim().equals("01") || CST.trim().equals("02") ||
	            CST.trim().equals("50") || CST.trim().equals("51") || CST.trim().equals("52")) {
	        	
	        	if (CST.trim().equals("50") || CST.trim().equals("51") || CST.trim().equals("52")) CST = "01";
	        	
	            TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisaliq = new TNFe.InfNFe.Det.Imposto.PIS.PISAliq();
	            pisaliq.setCST(CST); // -=[R]=- Tipo do Codigo de Situacao Tributaria do PIS Tabela
	            pisaliq.setPPIS(pPIS); // Aliquota do PIS em percentual
	            pisaliq.setVBC(vBC); // Base de calculo do PIS
	            pisaliq.setVPIS(vPIS); // Valor do PIS (Aliquota * BaseCalculo)
	            pis.setPISAliq(pisaliq);
	        }
	        // Tributada por quantidade
	        else if (CST.trim().equals("03")) {
	            TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisqtde = new TNFe.InfNFe.Det.Imposto.PIS.PISQtde();
	            pisqtde.setCST(CST); // Tipo do Codigo de Situacao Tributaria (CST) do PIS
	            if(FuncoesNFe400.campoValido(vQBCProd))
	            	pisqtde.setQBCProd(vQBCProd); // Valor da quantidade vendida
	            if(FuncoesNFe400.campoValido(vVAliqProd))
	            	pisqtde.setVAliqProd(vVAliqProd); // Valor da aliquota do PIS (em reais)
	            pisqtde.setVPIS(vPIS); // Valor do PIS (Base de calculo * aliquota em reais)
	            pis.setPISQtde(pisqtde);
	        }
	        // Isencao ou nao-tributacao ou suspensao do pagamento
	        // 70 Operacao de aquisicao sem direito a credito,
	        // 71 Operacao de aquisicao com isencao, 72 Operacao de aquisicao com suspensao,
	        // 73 Operacao de aquisicao a aliquota zero, 74 Operacao de aquisicao sem incidencia da contribuicao
	        else if (CST.trim().equals("04") || CST.trim().equals("06") || CST.trim().equals("07") || CST.trim().equals("08") || CST.trim().equals("09")
	        		|| CST.trim().equals("70") || CST.trim().equals("71") || CST.trim().equals("72") || CST.trim().equals("73") || CST.trim().equals("74")) {
	        
	        	if (CST.equals("70") || CST.equals("71") || CST.equals("72") || CST.equals("73") || CST.equals("74")) CST = "07";

	        	TNFe.InfNFe.Det.Imposto.PIS.PISNT pisnt = new TNFe.InfNFe.Det.Imposto.PIS.PISNT();
	            pisnt.setCST(CST); // o codigo de situacao tributaria do PIS NaoTributado
	            pis.setPISNT(pisnt);
	        }
	        // Operacoes com aliquota
	        // Outras operacoes de saida, Outras operacoes
	        else if (CST.trim().equals("49") || CST.trim().equals("99") || CST.trim().equals("98")) {
	            TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisoutr = new TNFe.InfNFe.Det.Imposto.PIS.PISOutr();
	            pisoutr.setCST(CST); // Tipo do Codigo de Situacao Tributaria do PIS
	            if (pPIS.equals("")) pPIS = "0.00";
	            pisoutr.setPPIS(pPIS); // Aliquota do PIS em percentual
	            pisoutr.setVPIS(vPIS); // Valor do PIS (Base de calculo * aliquota)
	            pisoutr.setVBC(vBC); // Valor total da base de calculo
	            pis.setPISOutr(pisoutr);
	        }
	        // Substituicao tributaria (75 informado como 05)
	        if (CST.trim().equals("05") || CST.trim().equals("75")) {
	        	if (CST.trim().equals("75")) CST = "05";
		        TNFe.InfNFe.Det.Imposto.PIS.PISNT pisnt = new TNFe.InfNFe.Det.Imposto.PIS.PISNT();
		        pisnt.setCST(CST); // Tipo do Codigo de Situacao Tributaria do PIS
		        pis.setPISNT(pisnt);
	        }
	           
	        TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();

	        CST = "";
	        vBC = ""; // Valor total da base de calculo
	        String pCOFINS = ""; // Aliquota em porcentagem do COFINS
	        String vCOFINS = "";
	        vVAliqProd= "";
	        
	        // COFINS follows the same CST mapping as PIS.
	        if (rsDocto.getString("CSTCOFINS") != null) {
	            CST = rsDocto.getString("CSTCOFINS").trim(); // Tipo do Codigo de Situacao Tributaria do COFINS
	        }
	        if (rsDocto.getString("VLRBASECOFINSITDOCTO") != null) {
	            vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRBASECOFINSITDOCTO").trim(), 2, false));
	        }
	        if (rsDocto.getString("ALIQCOFINSITDOCTO") != null) {
	            pCOFINS = String.valueOf(Funcoes.transValor(rsDocto.getString("ALIQCOFINSITDOCTO").trim(), 2, false));
	        }
	        if (rsDocto.getString("VLRCOFINSITDOCTO") != null) {
	            vCOFINS = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRCOFINSITDOCTO").trim(), 2, false));
	        }
	
	        // Tributado pela aliquota e Tributado pela aliquota total
	        if (CST.trim().equals("01") || CST.trim().equals("02") ||
	            CST.trim().equals("50") || CST.trim().equals("51") || CST.trim().equals("52")) {
	
	        	if (CST.trim().equals("50") || CST.trim().equals("51") || CST.trim().equals("52")) CST = "01";
	        	
	            TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsaliq = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq();
	            cofinsaliq.setCST(CST); // -=[R]=- Tipo do Codigo de Situacao Tributaria do COFINS
	            cofinsaliq.setPCOFINS(pCOFINS); // Aliquota do COFINS em percentual
	            cofinsaliq.setVBC(vBC); // Valor total da base de calculo
	            cofinsaliq.setVCOFINS(vCOFINS); // Valor do COFINS (Base de calculo * aliquota)
	            cofins.setCOFINSAliq(cofinsaliq);
	        } 
	        else if (CST.trim().equals("03")) { // Tributada por quantidade
	            TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsqtde = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde();
	            cofinsqtde.setCST(CST); // Tipo do Codigo de Situacao Tributaria do COFINS
	            if (FuncoesNFe400.campoValido(vQBCProd))
	            	cofinsqtde.setQBCProd(vQBCProd); // Valor da quantidade vendida
	            if (FuncoesNFe400.campoValido(vVAliqProd))
	            	cofinsqtde.setVAliqProd(vVAliqProd); // Valor da aliquota do COFINS (em reais)
	            cofinsqtde.setVCOFINS(vCOFINS); // Valor do COFINS (Base de calculo * aliquota em reais)
	            cofins.setCOFINSQtde(cofinsqtde);
	        }
	        // Isencao ou nao-tributacao ou suspensao do pagamento
	        // 70 Operacao de aquisicao sem direito a credito, 71 Operacao de aquisicao com isencao,
	        // 72 Operacao de aquisicao com suspensao, 73 Operacao de aquisicao a aliquota zero, 74 Operacao de aquisicao sem incidencia da contribuicao
	        else if (CST.trim().equals("04") || CST.trim().equals("06") || CST.trim().equals("07") || CST.trim().equals("08") || CST.trim().equals("09")
	        		|| CST.trim().equals("70") || CST.trim().equals("71") || CST.trim().equals("72") || CST.trim().equals("73") || CST.trim().equals("74")) {
	        	
	        	if (CST.equals("70") || CST.equals("71") || CST.equals("72") || CST.equals("73") || CST.equals("74")) CST = "07";
	        
	        	TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsnt = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT();
	            cofinsnt.setCST(CST); // o Codigo de Situacao Tributaria do COFINS NaoTributado
	            cofins.setCOFINSNT(cofinsnt);
	
	        }
	        // Operacoes com aliquota
	        // Outras operacoes de saida, Outras operacoes
	        else if (CST.trim().equals("49") || CST.trim().equals("99") || CST.trim().equals("98")) {
	        	
	            TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsoutr = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr();
	            cofinsoutr.setCST(CST); // Tipo do Codigo de Situacao Tributaria do COFINS
	            if (pCOFINS.equals("")) pCOFINS = "0.00";
	            cofinsoutr.setPCOFINS(pCOFINS); // Aliquota do COFINS em percentual
	            cofinsoutr.setVCOFINS(vCOFINS); // Valor do COFINS (Base de calculo * aliquota)
	            cofinsoutr.setVBC(vBC); // Valor total da base de calculo
	            if (FuncoesNFe400.campoValido(vVAliqProd))
	            	cofinsoutr.setVAliqProd(vVAliqProd); // Valor da aliquota do COFINS (em reais)
	            cofins.setCOFINSOutr(cofinsoutr);
	        }
	        // Substituicao tributaria (75 informado como 05)
	        if (CST.trim().equals("05") || CST.trim().equals("75")) {
	        	if (CST.trim().equals("75")) CST = "05";
		        TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsnt = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT();
		        cofinsnt.setCST(CST); // Tipo do Codigo de Situacao Tributaria do COFINS
		        cofins.setCOFINSNT(cofinsnt);
	        }
	            
	    	// Returned IPI with devolution percentage 100.00.
	    	if (TipoMov.equals("DV")) {
				try {
					if ((rsDocto.getString("VLRIPIITDOCTO") != null) && (rsDocto.getDouble("VLRIPIITDOCTO") > 0)) {
				    	impostoDevol.setIPI(ipiDevol);
			            impostoDevol.setPDevol("100.00"); // Total de Devolução do Imposto IPI
					}
				}
				catch (Exception err) {	
            			
				}
			}
	    	
	    	try {
	            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoPIS(pis));
	        }
	        catch (Exception err) {
		        			
		    }
	        
	    	try {
	            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoCOFINS(cofins));
	        }
	        catch (Exception err) {
		        			
		    }

	        // Approximate tax per item is read here; the document-level value is what reaches
	        // infAdic.
	        String vVlrAproxImp = "0.00";
	        if(rsDocto.getString("VLRAPROXIMPITDOCTO") != null){
	        	if(rsDocto.getDouble("VLRAPROXIMPITDOCTO") > 0){
		            vVlrAproxImp = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRAPROXIMPITDOCTO").trim(), 2, false));
	        	}
	        }

		    // Consumidor final não contribuinte em operação interestadual: partilha do ICMS
		    if(sIndFinal.equals("1") && sIndIEDest.equals("9") && sIdDest.equals("2")){
		    	// ICMS sharing for a non-contributor consumer in another state; a zero ICMS base
		    	// is replaced by the item net value.
		    	if(rsDocto.getBigDecimal("VLRBASEICMSITDOCTO").doubleValue()==0 && rsDocto.getString("VLRLIQITDOCTO") != null) {
		    		vBC = String.valueOf(Funcoes.transValor(rsDocto.getString("VLRLIQITDOCTO").trim(), 2, false));    
		    	}
		    	// Interstate rate is fixed at 12%. Example: base 1000.00 with destination rate
		    	// 18%: origin 120.00, difference 60.00; with 100% to destination, ICMSUFDest
		    	// 60.00, ICMSUFRemet 0.00, and FCP at 2% adds 20.00.
		    	String sPICMSInter = "12.00";		    	
		    	String sPICMSUFDest = String.valueOf(Funcoes.transValor(Funcoes.getPercICMSUF(con, rsDocto.getString("SIGLAUF").trim())+"",2,false));
		    	/*Cálculo do diferencial de alíquota de ICMS*/
		    	double dVlrICMSOrig = Funcoes.round(Double.parseDouble(vBC)*(Double.parseDouble(sPICMSInter)/100), 2);
		    	double dVlrICMSDest = Funcoes.round((Double.parseDouble(vBC)*(Double.parseDouble(sPICMSUFDest) / 100)) - dVlrICMSOrig, 2);
		    	
		    	double dVICMSUFDest = 0;

		    	String vVlrVFCPUFDest = "0.00";
		    	double dVlrVFCPUFDest = 0;
		        if(sPFCPUFDest != "0.00"){
                   dVlrVFCPUFDest = Funcoes.round(Double.parseDouble(vBC)*(Double.parseDouble(sPFCPUFDest)/100), 2);
		        }
		        vVlrVFCPUFDest = String.valueOf(Funcoes.transValor(dVlrVFCPUFDest+"", 2, false));
    	    
		    	// Negative differences, when the destination rate is below 12%, are floored to 0.
		    	dVICMSUFDest = Funcoes.round(dVlrICMSDest * (Double.parseDouble(sPICMSInterPart) / 100), 2);
		    	if(dVICMSUFDest < 0) dVICMSUFDest = 0;
		    	
        	    double dVICMSUFRemet = Funcoes.round(dVlrICMSDest * (Double.parseDouble(sPICMSPart) / 100), 2);
            	if(dVICMSUFRemet < 0) dVICMSUFRemet = 0;
            
		    	String vVICMSUFDest = String.valueOf(Funcoes.transValor(dVICMSUFDest+"",2,false));
		    	String vVICMSUFRemet = String.valueOf(Funcoes.transValor(dVICMSUFRemet+"",2,false));
		    	if (CRT.equals("1")) {
		    		TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsufdest = new TNFe.InfNFe.Det.Imposto.ICMSUFDest();
		    		icmsufdest.setPFCPUFDest(sPFCPUFDest);
		    		icmsufdest.setPICMSInter(sPICMSInter);
		    		icmsufdest.setPICMSInterPart(sPICMSInterPart);
		    		icmsufdest.setPICMSUFDest(sPICMSUFDest);
		    		icmsufdest.setVBCUFDest(vBC);
		    		icmsufdest.setVBCFCPUFDest(vBC);
		    		icmsufdest.setVFCPUFDest(vVlrVFCPUFDest);
		    		icmsufdest.setVICMSUFDest(vVICMSUFDest);
		    		icmsufdest.setVICMSUFRemet(vVICMSUFRemet);
		    	    try {
			            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMSUFDest(icmsufdest));
			        }
			        catch (Exception err) {
				        			
			        }		    		
		    	}
		    	else {
		    		TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsufdest = new TNFe.InfNFe.Det.Imposto.ICMSUFDest();
		    		icmsufdest.setPFCPUFDest(sPFCPUFDest);
		    		icmsufdest.setPICMSInter(sPICMSInter);
		    		icmsufdest.setPICMSInterPart(sPICMSInterPart);
		    		icmsufdest.setPICMSUFDest(sPICMSUFDest);
		    		icmsufdest.setVBCUFDest(vBC);
		    		icmsufdest.setVBCFCPUFDest(vBC);
		    		icmsufdest.setVFCPUFDest(vVlrVFCPUFDest);
		    		icmsufdest.setVICMSUFDest(vVICMSUFDest);
		    		icmsufdest.setVICMSUFRemet(vVICMSUFRemet);
		    	    try {
			            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoICMSUFDest(icmsufdest));
			        }
			        catch (Exception err) {
				        			
			        }		    			    			    		
		    	}
		    	/*Para preencher nos totais*/
		    	dVTFCPUFDest += dVlrVFCPUFDest;
		    	// Per-item values summed for ICMSTot.
		    	dVTICMSUFDest += dVICMSUFDest;
		    	dVTICMSUFRemet += dVICMSUFRemet;
		    }

		    /*Reforma Tributária (Grupo IBSCBS)*/
		    TTribNFe tTrib = new TTribNFe();
		    
		    // Regime other than 3 (normal): the IBS/CBS group carries only CST 410 and class
		    // 410999.
		    if(!Aplicativo.CRT.equals("3")){
		    	/* Regime diferente do normal: CST 410 fixo */
		    	tTrib.setCST("410");
		    	tTrib.setCClassTrib("410999");
		        try {
		            imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIBSCBS(tTrib));
		        }
		        catch (Exception err) {
		                    
		        }
		    }
		    else {
		    	String cstIbsCbs = rsDocto.getString("CSTIBSCBS");        
                if (cstIbsCbs != null) {
                    cstIbsCbs = cstIbsCbs.trim();
                    // CST normalization: "01"/"1" to 000, "20"/"02" to 200, "41" to 410; other
                    // two-character codes get a trailing 0 ("51" becomes "510"), and the result is
                    // zero-padded to 3.
                    if (cstIbsCbs.equals("01") || cstIbsCbs.equals("1")) cstIbsCbs = "000";
                    else if (cstIbsCbs.equals("20") || cstIbsCbs.equals("02")) cstIbsCbs = "200";
                    else if (cstIbsCbs.equals("41")) cstIbsCbs = "410";
                    if (cstIbsCbs.length() == 2) cstIbsCbs += "0";
                    cstIbsCbs = Funcoes.strZero(cstIbsCbs, 3);
                }
               
                if (cstIbsCbs != null && !cstIbsCbs.trim().equals("")) {

                    // Class code defaults to 000001.
                    String cClassTrib = rsDocto.getString("CODCLASSTRIB") != null 
                        ? rsDocto.getString("CODCLASSTRIB").trim() : "000001";

                    java.math.BigDecimal vBcIbs = rsDocto.getBigDecimal("VLRBASEIBSITDOCTO");
                    java.math.BigDecimal pIbsTot = rsDocto.getBigDecimal("PERCIBSITDOCTO");
                    java.math.BigDecimal vIbsTot = rsDocto.getBigDecimal("VLRIBSITDOCTO");
                    java.math.BigDecimal vBcCbs = rsDocto.getBigDecimal("VLRBASECBSITDOCTO");
                    java.math.BigDecimal pCbs = rsDocto.getBigDecimal("PERCCBSITDOCTO");
                    java.math.BigDecimal vCbs = rsDocto.getBigDecimal("VLRCBSITDOCTO");

                    // The whole item IBS goes to the state share; the municipal share is sent as
                    // zero.
                    java.math.BigDecimal pIbsUF = pIbsTot;
                    java.math.BigDecimal vIbsUF = vIbsTot;

                    // IBS municipal informado zerado
                    String pIbsMunStr = "0.0000";
                    String vIbsMunStr = "0.00";

                    // Only CST 200 carries reduction groups.
                    boolean cstComReducao = (cstIbsCbs.equals("200"));

                    // CAMPOS NOMINAIS
                    java.math.BigDecimal aliqNominalCBS = new java.math.BigDecimal("0.9000");
                    String pCbsXml = "0.9000";   // Alíquota nominal padrão da CBS
                    String pIbsUfXml = "0.1000"; // Alíquota nominal padrão do IBS UF

                    // GRUPO DE REDUÇÃO
                    String pReducaoStr = "0.0000";    // percentual de redução aplicado
                    String pAliqEfetCBS = "0.0000";   // alíquota efetiva CBS após redução
                    String pAliqEfetIbsUF = "0.0000"; // alíquota efetiva IBS UF após redução

                    if (cstComReducao) {
                        
                        pCbsXml = "0.9000";
                        pIbsUfXml = "0.1000";
                        // Calcula o percentual real de redução (CST 200)
                        if (pCbs != null && aliqNominalCBS.compareTo(java.math.BigDecimal.ZERO) > 0) {
                            // Reduction % = (1 - pCbs / 0.9000) × 100, the division at 4 decimals
                            // half-up. Example: pCbs 0.3600 gives 0.4000, so 60.0000% reduction
                            // with effective CBS 0.3600. Null pCbs means 100% reduction and zero
                            // effective rates.
                            java.math.BigDecimal reducao = java.math.BigDecimal.ONE.subtract(pCbs.divide(aliqNominalCBS, 4, java.math.BigDecimal.ROUND_HALF_UP)).multiply(new java.math.BigDecimal(100));
                            pReducaoStr = Funcoes.transValor(reducao + "", 4, false);
                            pAliqEfetCBS = Funcoes.transValor(pCbs + "", 4, false);
                            pAliqEfetIbsUF = Funcoes.transValor(pIbsUF + "", 4, false);
                        } else {
                            pReducaoStr = "100.0000";
                            pAliqEfetCBS = "0.0000";
                            pAliqEfetIbsUF = "0.0000";
                        }
                    } else {
                        // Sem redução: alíquotas informadas no item
                        if (pCbs != null) pCbsXml = Funcoes.transValor(pCbs + "", 4, false);
                        // Without reduction, the item's own rates replace the defaults when
                        // present.
                        if (pIbsUF != null) pIbsUfXml = Funcoes.transValor(pIbsUF + "", 4, false);
                    }

                    // Grupo GCBS
                    br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GCBS gCbs = new br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GCBS();
                    // gCBS and gIBSUF carry nominal rate and value and, under CST 200, the same
                    // reduction percentage with their own effective rate.
                    gCbs.setPCBS(pCbsXml);
                    if (vCbs != null) {
                        gCbs.setVCBS(Funcoes.transValor(vCbs + "", 2, false));
                    }
                    if (cstComReducao) {
                        try {
                            br.com.swconsultoria.nfe.schema_4.enviNFe.TRed tRedCBS = new br.com.swconsultoria.nfe.schema_4.enviNFe.TRed();
                            tRedCBS.setPRedAliq(pReducaoStr);
                            tRedCBS.setPAliqEfet(pAliqEfetCBS);
                            gCbs.setGRed(tRedCBS);
                        } catch (Exception errRedCBS) {
                        }
                    }

                    // Grupo GIBSUF
                    br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GIBSUF gIbsUf = new br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GIBSUF();
                    gIbsUf.setPIBSUF(pIbsUfXml);
                    if (vIbsUF != null) {
                        gIbsUf.setVIBSUF(Funcoes.transValor(vIbsUF + "", 2, false));
                    }
                    if (cstComReducao) {
                        try {
                            br.com.swconsultoria.nfe.schema_4.enviNFe.TRed tRedUF = new br.com.swconsultoria.nfe.schema_4.enviNFe.TRed();
                            tRedUF.setPRedAliq(pReducaoStr);
                            tRedUF.setPAliqEfet(pAliqEfetIbsUF);
                            gIbsUf.setGRed(tRedUF);
                        } catch (Exception errRedUF) {
                        }
                    }

                    // Grupo GIBSMun
                    br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GIBSMun gIbsMun = new br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS.GIBSMun();
                    // Municipal IBS fixed at zero, with effective rate 0.0000 under CST 200.
                    gIbsMun.setPIBSMun(pIbsMunStr);
                    gIbsMun.setVIBSMun(vIbsMunStr);
                    if (cstComReducao) {
                        try {
                            br.com.swconsultoria.nfe.schema_4.enviNFe.TRed tRedMun = new br.com.swconsultoria.nfe.schema_4.enviNFe.TRed();
                            tRedMun.setPRedAliq(pReducaoStr);
                            tRedMun.setPAliqEfet("0.0000");
                            gIbsMun.setGRed(tRedMun);
                        } catch (Exception errRedMun) {
                        }
                    }

                    // Grupo gIBSCBS
                    br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS gCalculo = new br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS();
                    
                    // A missing IBS base sends 0.00.
                    if (vBcIbs != null) {
                        gCalculo.setVBC(Funcoes.transValor(vBcIbs + "", 2, false));
                    } else {
                        // Sem base informada
                        gCalculo.setVBC("0.00");
                    }
                    
                    if (vIbsTot != null) {
                        gCalculo.setVIBS(Funcoes.transValor(vIbsTot + "", 2, false));
                    }
                    gCalculo.setGCBS(gCbs);
                    gCalculo.setGIBSUF(gIbsUf);
                    gCalculo.setGIBSMun(gIbsMun);

                    // Grupo IBSCBS para o item
                    tTrib.setCST(cstIbsCbs);
                    tTrib.setCClassTrib(cClassTrib);
                    
                    // Grupo gIBSCBS informado somente para os CSTs 000, 200, 510, 515 e 550
                    if (cstIbsCbs.equals("000") || cstIbsCbs.equals("200") || cstIbsCbs.equals("510") || cstIbsCbs.equals("515") || cstIbsCbs.equals("550")) {
                        // gIBSCBS only for CSTs 000, 200, 510, 515 and 550; other CSTs send CST
                        // and class only.
                        tTrib.setGIBSCBS(gCalculo);
                    }

                    try {
                        imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIBSCBS(tTrib));
                    }
                    catch (Exception err) {
                        err.printStackTrace();
                    }
                }
		    }

		    /*Reforma Tributária (Grupo de IS)*/
		    String cstIs = rsDocto.getString("CSTIS");

		    // IS group: CST converted to the official code; base, rate and value sent only when
		    // positive, and the group itself only when the IS value is positive.
		    if(cstIs != null && !cstIs.trim().equals("")) {
		    	
		    	cstIs = FuncoesProdutos.cstISOficial(cstIs);
		        	    	
		        TIS tIs = new TIS();
		        
		        String cClassTribIS = rsDocto.getString("CODCLASSTRIB");
        		
        		tIs.setCClassTribIS(cClassTribIS != null ? cClassTribIS.trim() : "000001");		        
		        
		        tIs.setCSTIS(cstIs.trim());		        
		        
		        if (rsDocto.getBigDecimal("VLRBASEISITDOCTO") != null && rsDocto.getDouble("VLRBASEISITDOCTO") > 0) {
		            tIs.setVBCIS(Funcoes.transValor(rsDocto.getString("VLRBASEISITDOCTO"), 2, false));
		        }
		        if (rsDocto.getBigDecimal("PERCISITDOCTO") != null && rsDocto.getDouble("PERCISITDOCTO") > 0) {
		            tIs.setPIS(Funcoes.transValor(rsDocto.getString("PERCISITDOCTO"), 4, false));
		        }

		        if (rsDocto.getBigDecimal("VLRISITDOCTO") != null && rsDocto.getDouble("VLRISITDOCTO") > 0) {
		            tIs.setVIS(Funcoes.transValor(rsDocto.getString("VLRISITDOCTO"), 2, false));
		        }
		         
		        if (rsDocto.getBigDecimal("VLRISITDOCTO") != null && rsDocto.getDouble("VLRISITDOCTO") > 0) {
		            try {
		                imposto.getContent().add(new ObjectFactory().createTNFeInfNFeDetImpostoIS(tIs));
		            } catch (Exception err) {
		                err.printStackTrace();
		            }	
		        }
		    }

	        det.setImposto(imposto);

	        // impostoDevol only for returns with IPI.
	        if (TipoMov.equals("DV") && rsDocto.getString("VLRIPIITDOCTO") != null && rsDocto.getDouble("VLRIPIITDOCTO") > 0) {
	        	det.setImpostoDevol(impostoDevol);
	        }
            
	        // The accumulated lot/discount note is written to the sale after every item, so the
	        // sale ends with the note for all items.
	        FuncoesVendas.setObsVenda(con, iCodVenda, sMenDescItem);
	        
	        String sInfAdProd= "";
            if(rsDocto.getString("OBSITDOCTO")!=null && !rsDocto.getString("OBSITDOCTO").equals("")){
            	sInfAdProd = FuncoesNFe400.trataCaracEsp(rsDocto.getString("OBSITDOCTO"));
            }
            // infAdProd over 500 characters is logged but still sent.
            if(sInfAdProd.length() > 500 && NivelMensagens>0){
                Funcoes.mensagemTemp("Informações adicionais do Produto inválida! Maior que 500 caracteres.",
                                                                      "Emissor"+EspNF, 4);
                sErros.append("Item: " + rsDocto.getString("CODITDOCTO").trim() + " - Produto: " + cProd + " - Erro: " +
                		      "Informações adicionais do Produto inválida! Maior que 500 caracteres." + CR);
            }
	        if(FuncoesNFe400.campoValido(sInfAdProd)){
	            det.setInfAdProd(sInfAdProd);
	        }	        
	    }
	    catch (Exception err) {
	        if(NivelMensagens>0){
	        	if(CodDocFisc.equals("65")){
	        		Funcoes.mensagemTemp("Erro - Geração do Detalhamento de Produtos e Serviços da " + EspNF + "!\n"+ err.toString(), "Emissor "+EspNF, 3);
	        	}
	        	else{	        		
	        		Funcoes.mensagemErro(emissor, "Erro - Geração do Detalhamento de Produtos e Serviços da " + EspNF + "!\n" + err.toString(), true, con, err);
	        	}
	        }
	        err.printStackTrace();
	    }
	    
	    return det;
    }

    /**
     * Builds ICMSTot from the document-level columns and the per-item accumulators, then the
     * IBS/CBS totals in a separate try so an error there still returns the ICMS totals. Null
     * columns default to 0.00, except the ST base and product value.
     */
    private static TNFe.InfNFe.Total totaisDaNFe() {
        TNFe.InfNFe.Total total = new TNFe.InfNFe.Total();
        TNFe.InfNFe.Total.ICMSTot icmstot = new TNFe.InfNFe.Total.ICMSTot();
        try {
            // Totais dos ICMS
            icmstot.setVBC(Funcoes.transValor((rsDocto.getString("VLRBASEICMSDOCTO") != null ? rsDocto.getString("VLRBASEICMSDOCTO").trim() : "0.00"), 2, false));
            icmstot.setVICMS(Funcoes.transValor((rsDocto.getString("VLRICMSDOCTO") != null ? rsDocto.getString("VLRICMSDOCTO").trim() : "0.00"), 2, false));
            icmstot.setVBCST(Funcoes.transValor(rsDocto.getString("VLRBASEICMSSTDOCTO").trim(), 2, false));
            String vST = Funcoes.transValor((rsDocto.getString("VLRICMSSTDOCTO") != null ? rsDocto.getString("VLRICMSSTDOCTO").trim() : "0.00"), 2, false);
            icmstot.setVST(vST);
            String vProd = Funcoes.transValor(rsDocto.getString("VLRPRODDOCTO").trim(), 2, false);
            icmstot.setVProd(vProd);
            String vFrete = Funcoes.transValor((rsDocto.getString("VLRFRETEDOCTO") != null ? rsDocto.getString("VLRFRETEDOCTO").trim() : "0.00"), 2, false);
            icmstot.setVFrete(vFrete);
            // vICMSDeson is the sum computed item by item.
            icmstot.setVICMSDeson(Funcoes.transValor(String.valueOf(Funcoes.arredDouble(dVICMSDeson, 2)), 2, false));
            String vOutro = Funcoes.transValor((rsDocto.getString("VLRADICDOCTO") != null ? rsDocto.getString("VLRADICDOCTO").trim() : "0.00"), 2, false);
            icmstot.setVOutro(vOutro);
            String vIPI = Funcoes.transValor((rsDocto.getString("VLRIPIDOCTO") != null ? rsDocto.getString("VLRIPIDOCTO").trim() : "0.00"), 2, false);
            String vIPIDevol = vIPI;
            // Returns move the IPI into vIPIDevol and report vIPI as 0.00; other movements do the
            // opposite.
            if (TipoMov.equals("DV")) {
                vIPI = "0.00";
                icmstot.setVIPI(vIPI);
                icmstot.setVIPIDevol(vIPIDevol);
            } else {
                vIPIDevol = "0.00";
                icmstot.setVIPI(vIPI);
                icmstot.setVIPIDevol(vIPIDevol);
            }
            String vSeg = "0.00";
            icmstot.setVSeg(vSeg);
            // Discount: the document discount when positive, else the summed item discount column.
            String vDesc = "";
            if (rsDocto.getString("VLRDESCDOCTO") != null) {
                if (rsDocto.getFloat("VLRDESCDOCTO") > 0) {
                    vDesc = Funcoes.transValor(rsDocto.getString("VLRDESCDOCTO").trim(), 2, false);
                } else {
                    if (rsDocto.getString("VLRDESCITEM") != null) {
                        vDesc = Funcoes.transValor(rsDocto.getString("VLRDESCITEM").trim(), 2, false);
                    }
                }
            } else {
                if (rsDocto.getString("VLRDESCITEM") != null) {
                    vDesc = Funcoes.transValor(rsDocto.getString("VLRDESCITEM").trim(), 2, false);
                }
            }
            icmstot.setVDesc(vDesc);
            // The II total only for imports.
            if (Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT") != null) {
                icmstot.setVII(Funcoes.transValor((rsDocto.getString("VLRIICOMPRA") != null ? rsDocto.getString("VLRIICOMPRA").trim() : "0.00"), 2, false));
            } else {
                icmstot.setVII("0.00");
            }
            icmstot.setVPIS(Funcoes.transValor((rsDocto.getString("VLRPISDOCTO") != null ? rsDocto.getString("VLRPISDOCTO").trim() : "0.00"), 2, false));
            icmstot.setVCOFINS(Funcoes.transValor((rsDocto.getString("VLRCOFINSDOCTO") != null ? rsDocto.getString("VLRCOFINSDOCTO").trim() : "0.00"), 2, false));

            //Valores do Fundo de Combate a Pobreza
            if (CRT.equals("1")) {
                // Simples issuers report FCP 0.00; others the summed sender FCP.
                icmstot.setVFCP("0.00");
            } else {
                if (dVTFCPUFRemet > 0) {
                    icmstot.setVFCP(Funcoes.transValor(String.valueOf(Funcoes.round(dVTFCPUFRemet, 2)), 2, false, "."));
                } else {
                    icmstot.setVFCP("0.00");
                }
            }
            icmstot.setVFCPST(Funcoes.transValor(String.valueOf(Funcoes.round(dVTFCPSTUF, 2)), 2, false, "."));
            icmstot.setVFCPSTRet(Funcoes.transValor(String.valueOf(Funcoes.round(dVTFCPSTUFRemet, 2)), 2, false, "."));


            String vServ = "0.00";
            //Totais de FCP e ICMS da UF de destino e do remetente (somatórios dos itens)
            icmstot.setVFCPUFDest(Funcoes.transValor(String.valueOf(Funcoes.round(dVTFCPUFDest, 2)), 2, false, "."));
            icmstot.setVICMSUFDest(Funcoes.transValor(String.valueOf(Funcoes.round(dVTICMSUFDest, 2)), 2, false, "."));
            icmstot.setVICMSUFRemet(Funcoes.transValor(String.valueOf(Funcoes.round(dVTICMSUFRemet, 2)), 2, false, "."));
            if (sIndFinal.equals("1") && sIndIEDest.equals("9")) {
                sIdDest.equals("2");
            }

            //Total da Nota
            icmstot.setVNF(Funcoes.transValor(rsDocto.getString("VLRLIQDOCTO").trim(), 2, false));
            // ICMSTot is attached even if the IBS/CBS block below fails.
            total.setICMSTot(icmstot);
        } catch (Exception e) {
            if (NivelMensagens > 0) {
                if (CodDocFisc.equals("65")) {
                    Funcoes.mensagemTemp("Erro - Geração dos totais da " + EspNF + "!\n" + e.toString(), "Emissor " + EspNF, 3);
                } else {
                    Funcoes.mensagemErro(emissor, "Erro - Geração dos totais da " + EspNF + "!\n" + e.toString(), true, con, e);
                }
            }
            e.printStackTrace();
        }
        try {
        // TOTAIS IBS/CBS/IS
        br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot ibsTot = new br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot();
        
        // IBS/CBS totals: base, IBS and CBS from the document, IBS entirely in the UF share,
        // municipal and credit fields zero.
        BigDecimal totBC = rsDocto.getString("VLRBASEIBSDOCTO") != null ? rsDocto.getBigDecimal("VLRBASEIBSDOCTO") : BigDecimal.ZERO;
        ibsTot.setVBCIBSCBS(Funcoes.transValor(totBC + "", 2, false));
        
        // IBS
        br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS gIbs = new br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS();
        BigDecimal totIBS = rsDocto.getString("VLRIBSDOCTO") != null ? rsDocto.getBigDecimal("VLRIBSDOCTO") : BigDecimal.ZERO;
        gIbs.setVIBS(Funcoes.transValor(totIBS + "", 2, false));
        gIbs.setVCredPres("0.00");
        gIbs.setVCredPresCondSus("0.00");
        
        // IBS UF
        br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS.GIBSUF gIbsUf = new br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS.GIBSUF();
        gIbsUf.setVIBSUF(Funcoes.transValor(totIBS + "", 2, false));
        gIbsUf.setVDif("0.00");
        gIbsUf.setVDevTrib("0.00");
        gIbs.setGIBSUF(gIbsUf);
        
        // IBS Mun
        br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS.GIBSMun gIbsMun = new br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GIBS.GIBSMun();
        gIbsMun.setVIBSMun("0.00");
        gIbsMun.setVDif("0.00");
        gIbsMun.setVDevTrib("0.00");
        gIbs.setGIBSMun(gIbsMun);
        
        ibsTot.setGIBS(gIbs);
        
        // CBS
        br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GCBS gCbs = new br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot.GCBS();
        BigDecimal totCBS = rsDocto.getString("VLRCBSDOCTO") != null ? rsDocto.getBigDecimal("VLRCBSDOCTO") : BigDecimal.ZERO;
        gCbs.setVCBS(Funcoes.transValor(totCBS + "", 2, false));
        gCbs.setVCredPres("0.00");
        gCbs.setVCredPresCondSus("0.00");
        gCbs.setVDif("0.00");
        gCbs.setVDevTrib("0.00");
        ibsTot.setGCBS(gCbs);
        
        total.setIBSCBSTot(ibsTot);
        
        // IS (se houver valor)
        BigDecimal totIS = rsDocto.getString("VLRISDOCTO") != null ? 
            rsDocto.getBigDecimal("VLRISDOCTO") : BigDecimal.ZERO;
        BigDecimal totBaseIS = rsDocto.getString("VLRBASEISDOCTO") != null ?
            rsDocto.getBigDecimal("VLRBASEISDOCTO") : BigDecimal.ZERO;
        
        // ISTot only when the document IS total is positive.
        if (totIS.doubleValue() > 0) {
            br.com.swconsultoria.nfe.schema_4.enviNFe.TISTot isTot = new br.com.swconsultoria.nfe.schema_4.enviNFe.TISTot();
            isTot.setVIS(Funcoes.transValor(totIS + "", 2, false));
            total.setISTot(isTot);
        }
        
    } catch (Exception e) {
        e.printStackTrace();
        System.out.println("Erro ao gerar totais IBS/CBS: " + e.getMessage());
    }


        
        return total;
    }  
    
    
    private static TNFe.InfNFe.Transp dadosDoTransporte() {
        // transp is returned even after an exception, with whatever was filled.
        TNFe.InfNFe.Transp transp = new TNFe.InfNFe.Transp();
        try {
            String UF = "";
            String CPF = "";
            String modFrete = "9";
            String sTipoFrete = "";
            // An NFC-e not delivered (service type other than "4") gets modFrete 9 only.
            if (CodDocFisc.equals("65") && !rsDocto.getString("TIPOATENDIMENTO").equals("4")) {
                transp.setModFrete(modFrete);
                return transp;
            }

            if (bFrete) {
                // Entries map the freight type C/F/T to 0/1/2 and anything else to 9.
                if (tpNF.equals("0")) {
                    sTipoFrete = rsDocto.getString("TIPOFRETEDOCTO");
                    if (sTipoFrete.equals("C")) {
                        modFrete = "0"; 
                    } else if (sTipoFrete.equals("F")) {
                        modFrete = "1";
                    } else if (sTipoFrete.equals("T")){
                        modFrete = "2";
                    } else {
                        modFrete = "9";
                    }
                } else { 
                    // Exits map C to 0 and anything else to 1; own transport then forces 9.
                    sTipoFrete = rsFrete.getString("TIPOFRETEVD");
                    if (sTipoFrete.equals("C")) {
                        modFrete = "0"; 
                    } else {
                        modFrete = "1";
                    }

                    if (rsFrete.getString("TRANSPOPROPRIO").trim().equals("S")) {
                        modFrete = "9";
                    }
                }                

                transp.setModFrete(modFrete);                

                //Apenas se tiver transportadora
                if (bFrete && !(modFrete.equals("9"))) {
                    transp.setModFrete(modFrete);
                    
                    // Carrier data is added only when modFrete is not 9.
                    TNFe.InfNFe.Transp.Transporta transporta = new TNFe.InfNFe.Transp.Transporta();
                    String xNome = "";
                    String IE = "";
                    String xEnder = "";
                    UF = "";
                    String xMun = "";
                    String CNPJ = "";

                    // Entry carrier data comes from the purchase's carrier set; exit carrier data
                    // only when not own transport.
                    if (tpNF.equals("0")) {
                        if (rsFrete.getString("RAZTRAN") != null) {
                            xNome = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsFrete.getString("RAZTRAN").trim()));
                        }
                        if (rsFrete.getString("INSCTRAN") != null) {
                            IE = Funcoes.tirarCaracEsp(rsFrete.getString("INSCTRAN").trim());
                        }
                        if (rsFrete.getString("ENDTRAN") != null) {
                            xEnder = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsFrete.getString("ENDTRAN").trim()));
                        }
                        if (rsFrete.getString("UFTRAN") != null) {
                            UF = rsFrete.getString("UFTRAN").trim();
                        }
                        if (rsFrete.getString("CIDTRAN") != null) {
                            xMun = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsFrete.getString("CIDTRAN").trim()));
                        }
                        // A blank or all-zero CNPJ is skipped; CPF is taken as stored.
                        if (rsFrete.getString("CNPJTRAN") != null && (!rsFrete.getString("CNPJTRAN").equals("")) && (!rsFrete.getString("CNPJTRAN").equals("00000000000000"))) {
                            CNPJ = rsFrete.getString("CNPJTRAN").trim();
                        }

                        if (rsFrete.getString("CPFTRAN") != null) {
                            CPF = rsFrete.getString("CPFTRAN").trim();
                        }

                    } else {
                        if (!rsFrete.getString("TRANSPOPROPRIO").trim().equals("S")) {
                            if (rsFrete.getString("RAZTRAN") != null) {
                                xNome = Funcoes.tirarCaracEsp(rsFrete.getString("RAZTRAN").trim());
                            }
                            if (rsFrete.getString("INSCTRAN") != null) {
                                IE = Funcoes.tirarCaracEsp(rsFrete.getString("INSCTRAN").trim());
                            }
                            if (rsFrete.getString("ENDTRAN") != null) {
                                xEnder = Funcoes.tirarCaracEsp(rsFrete.getString("ENDTRAN").trim());
                            }
                            if (rsFrete.getString("UFTRAN") != null) {
                                UF = rsFrete.getString("UFTRAN").trim();
                            }
                            if (rsFrete.getString("CIDTRAN") != null) {
                                xMun = Funcoes.tirarCaracEsp(rsFrete.getString("CIDTRAN").trim());
                            }
                            if (rsFrete.getString("CNPJTRAN") != null && (!rsFrete.getString("CNPJTRAN").equals("")) && (!rsFrete.getString("CNPJTRAN").equals("00000000000000"))) {
                                CNPJ = rsFrete.getString("CNPJTRAN").trim();
                            }
                            if (rsFrete.getString("CPFTRAN") != null) {
                                CPF = rsFrete.getString("CPFTRAN").trim();
                            }
                        }
                    }

                    if (FuncoesNFe400.campoValido(CNPJ)) {
                        transporta.setCNPJ(CNPJ);                    
                    }
                    if (FuncoesNFe400.campoValido(CPF)) {                    
                        transporta.setCPF(CPF);                    
                    }
                    if (FuncoesNFe400.campoValido(xNome)) {                    
                        transporta.setXNome(xNome);
                    }

                    //IE apenas com dígitos, ou ISENTO
                    if (IE.equals("ISENTA") || IE.equals("ISETO") || IE.equals("INSENTO") || IE.equals("iseto") || IE.equals("insento") || IE.equals("isento")) {
                        // Exemption spellings become ISENTO; any other IE keeps only digits.
                        IE = "ISENTO";
                    } else {
                        IE = IE.replaceAll("[^0-9]", "");
                    }
                    if (FuncoesNFe400.campoValido(IE)) {
                        transporta.setIE(IE);
                    }
                    if (FuncoesNFe400.campoValido(xEnder)) {
                        transporta.setXEnder(xEnder);
                    }
                    if (FuncoesNFe400.campoValido(xMun)) {
                        transporta.setXMun(xMun);
                    }
                    if (FuncoesNFe400.campoValido(UF)) {
                        transporta.setUF(TUf.valueOf(UF));
                    }

                    transp.setTransporta(transporta);
                }

                int qVol = 0;
                String pesoB = "";
                String esp = "";
                String marca = "";
                String nVol = "";
                String pesoL = "";
                pesoB = "";
                String placa = "";
                String RNTC = "";                
                
                // Volume data: entries read the document, exits the freight set.
                if (tpNF.equals("0")) {
                    //Entrada
                    if (rsDocto.getString("QTDFRETEDOCTO") != null) {
                        qVol = rsDocto.getInt("QTDFRETEDOCTO");
                    }
                    if (rsDocto.getString("ESPFRETEDOCTO") != null) {
                        esp = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("ESPFRETEDOCTO").trim()));
                    }
                    if (rsDocto.getString("MARCAFRETEDOCTO") != null) {
                        marca = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsDocto.getString("MARCAFRETEDOCTO").trim()));
                    }
                    if (rsDocto.getString("PESOLIQDOCTO") != null) {
                        pesoL = Funcoes.transValor(rsDocto.getString("PESOLIQDOCTO").trim(), 3, false);
                    }
                    if (rsDocto.getString("PESOBRUTODOCTO") != null) {
                        pesoB = Funcoes.transValor(rsDocto.getString("PESOBRUTODOCTO").trim(), 3, false);
                    }
                    if (rsDocto.getString("PLACAVEICTRAN") != null) {                        
                        placa = FuncoesNFe400.trataCaracEsp(rsDocto.getString("PLACAVEICTRAN").trim());
                    }

                } else {
                    //Saída
                    if (bFrete) {
                        if (rsFrete.getString("QTDFRETEVD") != null) {                    
                            qVol = rsFrete.getInt("QTDFRETEVD");
                        }
                        if (rsFrete.getString("ESPFRETEVD") != null) {
                            esp = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsFrete.getString("ESPFRETEVD").trim()));
                        }
                        if (rsFrete.getString("MARCAFRETEVD") != null) {
                            marca = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(rsFrete.getString("MARCAFRETEVD").trim()));
                        }
                        if (rsFrete.getString("PESOLIQVD") != null) {
                            pesoL = Funcoes.transValor(rsFrete.getString("PESOLIQVD").trim(), 3, false);
                        }
                        if (rsFrete.getString("PESOBRUTVD") != null) {
                            pesoB = Funcoes.transValor(rsFrete.getString("PESOBRUTVD").trim(), 3, false);
                        }
                        if (rsFrete.getString("PLACAFRETEVD") != null) {                            
                            placa = Funcoes.tiraString(rsFrete.getString("PLACAFRETEVD").trim(),"-");
                        }                     
                    }
                }// se saída

                // Empty fields are omitted from vol, which is added whenever freight data exists.
                TNFe.InfNFe.Transp.Vol vol = new TNFe.InfNFe.Transp.Vol();
                if (FuncoesNFe400.campoValido("" + qVol)) {
                    vol.setQVol("" + qVol);
                }
                if (FuncoesNFe400.campoValido(nVol)) {
                    vol.setNVol(nVol);
                }
                if (FuncoesNFe400.campoValido(esp)) {
                    vol.setEsp(esp);
                }
                if (FuncoesNFe400.campoValido(marca)) {
                    vol.setMarca(marca);
                }
                if (FuncoesNFe400.campoValido(pesoL)) {
                    vol.setPesoL(pesoL);
                }
                if (FuncoesNFe400.campoValido(pesoB)) {
                    vol.setPesoB(pesoB);
                }
                transp.getVol().add(vol);

                TVeiculo tveiculo = new TVeiculo();
                if (FuncoesNFe400.campoValido(placa)) {
                    tveiculo.setPlaca(Funcoes.tirarCaracEsp(placa.replace("-", "")));
                }
                if (FuncoesNFe400.campoValido(UF)) {
                    tveiculo.setUF(TUf.valueOf(UF));
                }
                if (FuncoesNFe400.campoValido(RNTC)) {
                    tveiculo.setRNTC(RNTC);
                }
                FuncoesNFe400.campoValido(placa);

            } else {
                transp.setModFrete(modFrete);    
            }
        } catch (Exception e) {
            if (NivelMensagens > 0) {
                if (CodDocFisc.equals("65")) {
                    Funcoes.mensagemTemp("Erro - Geração das Informações do Transporte da " + EspNF + "!\n" + e.toString(), "Emissor " + EspNF, 3);
                } else {
                    Funcoes.mensagemErro(emissor, "Erro - Geração das Informações do Transporte da " + EspNF + "!\n" + e.toString(), true, con, e);
                }
            }
            e.printStackTrace();
        }
        return transp;
    }

    /**
     * Builds one detPag from the current rsMeiosPag row: column 1 is the internal means code
     * mapped to tPag and indPag, column 2 the amount. It also stores the means description for
     * xPag and adds the amount to bSomaMeiosPag. Unknown codes become cash (01, indPag 0).
     */
    private TNFe.InfNFe.Pag.DetPag dadosDoFaturamentoNFCe() {
        TNFe.InfNFe.Pag.DetPag detpag = new TNFe.InfNFe.Pag.DetPag();

        String sTpag = "", sIpag = "";

        try {

            //Recupera a descrição da forma de pagamento.
            sDescFormaPag = FuncoesVendas.getDescFormaPag(rsMeiosPag.getInt(1));

            //Indicador da Forma de Pagamento:
            // 0- pagamento à vista;
            // 1- pagamento à prazo;
            // 2- outros.
            switch (rsMeiosPag.getInt(1)) {
                // Mapping: 2→02, 3→03 credit, 4→04 debit (indPag 0), 5 and 6→05 cheque, 7→10,
                // 8→11, 9→12, 10→13, 11→15, 12→99; all but debit and cash have indPag 1.
                case 2:
                    sTpag = "02";
                    sIpag = "1";
                    break; //A prazo
                case 3:
                    sTpag = "03";
                    sIpag = "1";
                    break; //Cartão de crédito
                case 4:
                    sTpag = "04";
                    sIpag = "0";
                    break; //Cartão de débito
                case 5:
                    sTpag = "05";
                    sIpag = "1";
                    break; //CHEQUE
                case 6:
                    sTpag = "05";
                    sIpag = "1";
                    break; //CHEQUE PRE
                case 7:
                    sTpag = "10";
                    sIpag = "1";
                    break; //VALE ALIMENTACAO
                case 8:
                    sTpag = "11";
                    sIpag = "1";
                    break; //VALE REFEICAO
                case 9:
                    sTpag = "12";
                    sIpag = "1";
                    break; //VALE PRESENTE
                case 10:
                    sTpag = "13";
                    sIpag = "1";
                    break; //VALE COMBUSTIVEL
                case 11:
                    sTpag = "15";
                    sIpag = "1";
                    break; //BOLETO
                case 12:
                    sTpag = "99";
                    sIpag = "1";
                    break; //Outros
                default:
                    sTpag = "01";
                    sIpag = "0";
                    break; //Dinheiro
            }

            // The amount is added before the card group is built, so a failure later still counts
            // it.
            bSomaMeiosPag = bSomaMeiosPag.add(rsMeiosPag.getBigDecimal(2));

            //Tipo de Integração para pagamento.
            //1=Integrado com TEF;
            //2=Não integrado com TEF.
            String sTpIntegra = "2";
            // tpIntegra is 1 when TEF is in use, otherwise 2.
            sTpIntegra = Aplicativo.bUsaTEF ? "1" : "2";

            TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();
            card.setTpIntegra(sTpIntegra);

            // Card group only for credit and debit; filled from the sale's means info when
            // authorization, network name and acquirer CNPJ are all present, otherwise sent with
            // tpIntegra alone.
            if (sTpag.equals("03") || sTpag.equals("04")) {

                // The brand code comes from matching the network name against fixed names, codes
                // 01 to 04, or 99 when none matches.
                ResultSet rsInfo = FuncoesVendas.getRsInfoMeioPag(getCodVenda(), rsMeiosPag.getInt(1));

                //Verifica se resultset não está vazio e construi nó <card> do grupo YA centralizando todas as
                //informações necessárias dos cartões de débito/crédito que são utilizados.
                if (rsInfo.next() && rsInfo.getString(1) != null && rsInfo.getString(2) != null && rsInfo.getString(3) != null) {

                    //Número de autorização do cartão.
                    card.setCAut(rsInfo.getString(1));

                    //CNPJ da credenciadora.
                    card.setCNPJ(rsInfo.getString(3));

                    //Bandeira da operadora.
                    if (FuncoesVendas.comparaNomeRede("VISA", rsInfo.getString(2))) {
                        //Visa;
                        card.setTBand("01");
                    } else if (FuncoesVendas.comparaNomeRede("MASTER", rsInfo.getString(2)) || FuncoesVendas.comparaNomeRede("MAESTRO", rsInfo.getString(2))) {
                        //Mastercard.
                        card.setTBand("02");
                    } else if (FuncoesVendas.comparaNomeRede("AMERICAN", rsInfo.getString(2))) {
                        card.setTBand("03");
                    } else if (FuncoesVendas.comparaNomeRede("SOROCRED", rsInfo.getString(2))) {
                        card.setTBand("04");
                    } else {
                        card.setTBand("99");
                    }

                    detpag.setCard(card);
                } else {
                    detpag.setCard(card);
                }

            }

            detpag.setIndPag(sIpag);

            detpag.setTPag(sTpag);

            // vPag is the means amount at 2 decimals.
            detpag.setVPag(Funcoes.transValor(rsMeiosPag.getString(2).trim(), 2, false));

        } catch (Exception e) {
            mensagem(emissor, "Erro - Geração das Informações do Faturamento da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }
        return detpag;
    }

    /**
     * One detPag per receivable installment: indicator from the payment plan (2 sent as 1), form
     * code FORMAPAG, value capped at the note's net value. Example: installment 600.00 on a 500.00
     * note gives vPag 500.00.
     */
    private TNFe.InfNFe.Pag.DetPag dadosDoFaturamentoNFe() {

        TNFe.InfNFe.Pag.DetPag detpag = new TNFe.InfNFe.Pag.DetPag();

        try {
            String sIpag = rsDocto.getString("INDFORMAPAG");
            if ("2".equals(sIpag)) {// indFormPag 2 é gravado como 1
                sIpag = "1";
            }
            String sTpag = rsDocto.getString("FORMAPAG");
            bSomaMeiosPag = bSomaMeiosPag.add(rsRec.getBigDecimal("VLRPARCITREC"));

            detpag.setIndPag(sIpag);

            detpag.setTPag(sTpag);

            if (rsRec.getDouble("VLRPARCITREC") > rsDocto.getDouble("VLRLIQDOCTO")) {
                detpag.setVPag(Funcoes.transValor(rsDocto.getString("VLRLIQDOCTO").trim(), 2, false));
            } else {
                detpag.setVPag(Funcoes.transValor(rsRec.getString("VLRPARCITREC").trim(), 2, false));
            }

        } catch (Exception e) {
            mensagem(emissor, "Erro - Geração das Informações do Faturamento da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }

        return detpag;
    }

    /**
     * Single cash entry for the net value, indPag 0.
     */
    private TNFe.InfNFe.Pag.DetPag dadosDoFaturamentoAVista() {

        TNFe.InfNFe.Pag.DetPag detpag = new TNFe.InfNFe.Pag.DetPag();

        try {
            String sTpag = "01"; //Dinheiro

            detpag.setIndPag("0");

            detpag.setTPag(sTpag);

            detpag.setVPag(Funcoes.transValor(rsDocto.getString("VLRLIQDOCTO").trim(), 2, false));

        } catch (Exception e) {
            mensagem(emissor, "Erro - Geração das Informações do Faturamento da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }

        return detpag;
    }

    /**
     * tPag 90, no payment: value 0.00 with indPag 1.
     */
    private TNFe.InfNFe.Pag.DetPag dadosDoFaturamentoSemPagto() {

        TNFe.InfNFe.Pag.DetPag detpag = new TNFe.InfNFe.Pag.DetPag();

        try {

            String sTpag = "90"; //Sem pagamento

            detpag.setIndPag("1");

            detpag.setTPag(sTpag);

            detpag.setVPag("0.00");

        } catch (Exception e) {
            mensagem(emissor, "Erro - Geração das Informações do Faturamento da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }

        return detpag;
    }

    /**
     * Produces the same output as dadosDoFaturamentoAVista.
     */
    private TNFe.InfNFe.Pag.DetPag dadosDoFaturamentoDinheiro() {

        TNFe.InfNFe.Pag.DetPag detpag = new TNFe.InfNFe.Pag.DetPag();

        try {

            String sTpag = "01"; //Dinheiro

            detpag.setIndPag("0");

            detpag.setTPag(sTpag);

            detpag.setVPag(Funcoes.transValor(rsDocto.getString("VLRLIQDOCTO").trim(), 2, false));

        } catch (Exception e) {
            mensagem(emissor, "Erro - Geração das Informações do Faturamento da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }

        return detpag;
    }

    /**
     * Builds cobr for purchases from rsPag: fat from the first row, then one dup per row with its
     * due date converted from DD/MM/YYYY to YYYY-MM-DD and a zero-padded 3-digit number.
     */
    private TNFe.InfNFe.Cobr informacoesCobrancaCompra() {

        TNFe.InfNFe.Cobr cobr = new TNFe.InfNFe.Cobr();

        try {

            rsPag.beforeFirst();

            TNFe.InfNFe.Cobr.Fat fat = new TNFe.InfNFe.Cobr.Fat();

            String nFat = "";
            String vOrig = "";
            String vDesc = "";
            String vLiq = "";

            if (rsPag.next()) {

                if (rsPag.getString("DOCPAG") != null) {
                    nFat = rsPag.getString("DOCPAG").trim();
                }

                if (rsPag.getString("VLRPARCPAG") != null) {
                    vOrig = Funcoes.transValor(rsPag.getString("VLRPARCPAG").trim(), 2, false);
                }

                if (rsPag.getString("VLRDESCPAG") != null && rsPag.getFloat("VLRDESCPAG") > 0) {
                    vDesc = Funcoes.transValor(rsPag.getString("VLRDESCPAG").trim(), 2, false);
                }

                if (rsPag.getString("VLRPARCPAG") != null) {
                    vLiq = Funcoes.transValor(rsPag.getString("VLRPARCPAG").trim(), 2, false);
                }
            }

            // A zero liquid value falls back to the original value.
            if (vLiq.equals("0.00")) {
                vLiq = vOrig;
            }

            fat.setNFat(nFat);

            if (FuncoesNFe400.campoValido(vDesc)) {
                fat.setVDesc(vDesc);
            }

            fat.setVLiq(vLiq);

            fat.setVOrig(vOrig);

            cobr.setFat(fat);

            String nDup = "";
            String dVenc = "";
            String vDup = "";
            String sAno = "";

            rsPag.beforeFirst();
            while (rsPag.next()) {

                if (rsPag.getString("DOCPAG") != null) {
                    // nDup changes only when DOCPAG is present; otherwise the previous row's
                    // number repeats.
                    nDup = Funcoes.strZero(rsPag.getString("NPARCPAG").trim(), 3);
                }

                String sData = Funcoes.sqlDateToStrDate(rsPag.getDate("DTVENCITPAG"));
                // DD/MM/YYYY splits into day at 0-1, month at 3-4 and year at 6-9, rejoined as
                // YYYY-MM-DD.
                String sDia = sData.toString().substring(0, 2);
                String sMes = sData.toString().substring(3, 5);
                sAno = sData.toString().substring(6, 10);
                dVenc = sAno + "-" + sMes + "-" + sDia;

                if (rsPag.getString("VLRPARCITPAG") != null) {
                    vDup = Funcoes.transValor(rsPag.getString("VLRPARCITPAG").trim(), 2, false);
                }

                TNFe.InfNFe.Cobr.Dup dup = new TNFe.InfNFe.Cobr.Dup();

                dup.setNDup(nDup);
                dup.setDVenc(dVenc);
                dup.setVDup(vDup);

                cobr.getDup().add(dup);
            }

        } catch (Exception e) {
            mensagem(emissor, "Erro - Geração das Informações da Cobrança da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }

        return cobr;
    }

    /**
     * Sales version of the billing group, reading rsRec with the same rules.
     */
    private TNFe.InfNFe.Cobr informacoesCobrancaVenda() {

        TNFe.InfNFe.Cobr cobr = new TNFe.InfNFe.Cobr();

        try {

            rsRec.beforeFirst();

            TNFe.InfNFe.Cobr.Fat fat = new TNFe.InfNFe.Cobr.Fat();

            String nFat = "";
            String vOrig = "";
            String vDesc = "";
            String vLiq = "";

            if (rsRec.next()) {

                if (rsRec.getString("DOCREC") != null) {
                    nFat = rsRec.getString("DOCREC").trim();
                }

                if (rsRec.getString("VLRPARCREC") != null) {
                    vOrig = Funcoes.transValor(rsRec.getString("VLRPARCREC").trim(), 2, false);
                }

                if (rsRec.getString("VLRDESCREC") != null && rsRec.getFloat("VLRDESCREC") > 0) {
                    vDesc = Funcoes.transValor(rsRec.getString("VLRDESCREC").trim(), 2, false);
                }

                if (rsRec.getString("VLRPARCREC") != null) {
                    vLiq = Funcoes.transValor(rsRec.getString("VLRPARCREC").trim(), 2, false);
                }
            }

            if (vLiq.equals("0.00")) {
                vLiq = vOrig;
            }

            fat.setNFat(nFat);

            if (FuncoesNFe400.campoValido(vDesc)) {
                fat.setVDesc(vDesc);
            }

            fat.setVLiq(vLiq);

            fat.setVOrig(vOrig);

            cobr.setFat(fat);

            String nDup = "";
            String dVenc = "";
            String vDup = "";
            String sAno = "";

            rsRec.beforeFirst();
            while (rsRec.next()) {

                if (rsRec.getString("DOCREC") != null) {
                    nDup = Funcoes.strZero(rsRec.getString("NPARCITREC").trim(), 3);
                }

                String sData = Funcoes.sqlDateToStrDate(rsRec.getDate("DTVENCITREC"));
                String sDia = sData.toString().substring(0, 2);
                String sMes = sData.toString().substring(3, 5);
                sAno = sData.toString().substring(6, 10);
                dVenc = sAno + "-" + sMes + "-" + sDia;

                if (rsRec.getString("VLRPARCITREC") != null) {
                    vDup = Funcoes.transValor(rsRec.getString("VLRPARCITREC").trim(), 2, false);
                }

                TNFe.InfNFe.Cobr.Dup dup = new TNFe.InfNFe.Cobr.Dup();

                dup.setNDup(nDup);
                dup.setDVenc(dVenc);
                dup.setVDup(vDup);

                cobr.getDup().add(dup);

            }
        } catch (Exception e) {
            mensagem(emissor, "Erro - Geração das Informações da Cobrança da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }

        return cobr;
    }

    /**
     * Builds infAdic: fisco and taxpayer notes from the document, plus the Simples credit message,
     * the approximate-tax sentence and, for sale NF-e of a Simples issuer when required, the
     * mandatory Simples message. The ## markers are converted by quebraLinhaParaMarca.
     */
    private TNFe.InfNFe.InfAdic informacoesAdicionais() {

        TNFe.InfNFe.InfAdic infAdic = new TNFe.InfNFe.InfAdic();

        try {

            String infAdFisco = (rsDocto.getString("INFADICINTFISCO") != null ? rsDocto.getString("INFADICINTFISCO").trim() : "");
            String infCpl = (rsDocto.getString("INFCOMPLINTCONTRIB") != null ? rsDocto.getString("INFCOMPLINTCONTRIB").trim() : "");

            // The credit message applies only to Simples issuers sending to non-Simples recipients
            // with bGeraCredICMS set; the amount is fTotVlrCredICMS rounded half-up to 2 decimals.
            if (CRT.equals("1") && (!rsDocto.getString("SIMPLESDEST").equals("S")) && bGeraCredICMS) {
                BigDecimal bdCredICMS = Funcoes.strDecimalToBigDecimal(10, String.valueOf(fTotVlrCredICMS)).setScale(2, BigDecimal.ROUND_HALF_UP);
                infCpl += "##* PERMITE APROVEITAMENTO DO CREDITO DE ICMS NO VALOR DE R$ "
                        + Funcoes.transValor(bdCredICMS.toString().trim(), 2, false) + " CORRESPONDENTE A ALIQUOTA DE "
                        + rsInfoEmp.getString("PERCSIMPLESFILIAL") + "% NOS TERMOS DO ART. 23 DA LC 123/2006."
                        + "                                       ";
            }
            boolean infDesc = false;
            if (infDesc) {
                if (rsDocto.getString("VLRTROCADOCTO") != null) {
                    infCpl += "##Desconto especial referente troca de mercadoria no valor de: R$"
                            + Funcoes.transValor(rsDocto.getString("VLRTROCADOCTO").trim(), 2, false) + "  ";
                }
                if (sMenDescItem != null) {
                    infCpl += sMenDescItem;
                }
            }

            String vVlrAproxImp = "";
            // Approximate tax sentence for non-import notes with a positive value, separated by "
            // - " when text already exists.
            if ((!Aplicativo.ImportacaoNFe.equals("S") || rsDocto.getString("DOCIMPORT") == null) && rsDocto.getString("VLRAPROXIMPDOCTO") != null && rsDocto.getDouble("VLRAPROXIMPDOCTO") > 0) {
                vVlrAproxImp = Funcoes.transValor(rsDocto.getString("VLRAPROXIMPDOCTO").trim(), 2, false);
                if (infCpl.length() > 0) {
                    infCpl += " - ";
                }
                infCpl += "##Valor total aproximado de tributos: " + vVlrAproxImp;
            }

            // The Simples message is guaranteed only for NF-e exits when the application runs in
            // Simples mode and the message is mandatory.
            if ("NFe".equals(EspNF) && "1".equals(tpNF) && Aplicativo.simples && MsgSimplesNacional.obrigatoria(con)) {
                infCpl = MsgSimplesNacional.garante(infCpl, "##");
            }

            infCpl = FuncoesNFe400.quebraLinhaParaMarca(infCpl);

            infAdFisco = FuncoesNFe400.quebraLinhaParaMarca(infAdFisco);

            if (FuncoesNFe400.campoValido(infCpl)) {
                infAdic.setInfCpl(infCpl);
            }

            if (FuncoesNFe400.campoValido(infAdFisco)) {
                infAdic.setInfAdFisco(infAdFisco);
            }

        } catch (Exception e) {
            mensagem(emissor, "Erro - Geração das Informações Adicionais da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }

        return infAdic;
    }

    /**
     * Marshals the batch with JAXB as an unformatted fragment without an XML declaration, then
     * edits the text: drops the xmldsig prefix declaration, puts the NF-e namespace on NFe, strips
     * all line breaks and &#13; entities, and replaces a few fixed character sequences with ASCII.
     */
    private String strValueOf(TEnviNFe enviNFe) throws JAXBException {

        JAXBContext context = JAXBContext.newInstance(TEnviNFe.class);
        Marshaller marshaller = context.createMarshaller();
        JAXBElement<TEnviNFe> element = new ObjectFactory().createEnviNFe(enviNFe);
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        StringWriter sw = new StringWriter();
        marshaller.marshal(element, sw);
        String xml = sw.toString();
        // The signature namespace declaration is removed here and put back on Signature later for
        // NFC-e.
        xml = xml.replace("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");
        xml = xml.replace("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

        // All line breaks and the &#13; entity are removed so the marshalled XML is one single
        // line with no stray carriage returns before it is signed.
        xml = xml.replaceAll("\r\n", "");
        // Each line-break form is removed separately, including the platform separator.
        xml = xml.replaceAll("\n", "");
        xml = xml.replaceAll(System.lineSeparator(), "");
        xml = xml.replaceAll("&#13;", "");
        // Fixed replacements of specific character sequences with plain ASCII text.
        xml = xml.replace("N\u00c3\u0192O", "NAO");
        xml = xml.replace("CR\u00c3\u2030", "CRE");
        xml = xml.replace("\u00c3\u2021\u00c3\u0192O", "CAO");
        xml = xml.replace("\u00c3\u0192O", "AO");
        xml = xml.replace("N\u00c2\u00ba", "No.");

        return xml;
    }

    /**
     * Signs the unsigned XML into arquivoXmlEnvNFeAssin through AssinarXml with document type "1"
     * and the model; the unsigned file must exist. Status "A" is written on success when date
     * updates are enabled.
     */
    public boolean assinarXMLEnvNFe() {

        boolean bRetorno = false;

        try {

            if (NivelMensagens > 0) {
                Funcoes.mensagemTemp("Assinando a " + EspNF + " - Aguarde...", "Emissor " + EspNF, 2);
            }

            File fArq1 = new File(arquivoXmlEnvNFe);

            if (!fArq1.exists()) {
                mensagem(null, "Erro - Arquivo XML: " + arquivoXmlEnvNFe + " não encontrado!", "E", false);
                return false;
            }

            AssinarXml assinarXml = new AssinarXml();
            // The signer reads the unsigned path and writes the signed path; the model selects the
            // certificate settings inside AssinarXml.
            bRetorno = assinarXml.assinar(arquivoXmlEnvNFe, arquivoXmlEnvNFeAssin, "1", CodDocFisc);

            if (bRetorno && bAtualizaDatasNFe) {
                FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "A", tpNF);

                if (NivelMensagens > 1) {
                    Funcoes.mensagemTemp("XML EnviNFe " + arquivoXmlEnvNFe + " Assinado com sucesso!", "Emissor " + EspNF, 4);
                }
            } else {
                mensagem(null, "Erro - xml não assinado!", "E", false);
            }

        } catch (Exception e) {
            mensagem(null, "Erro - Assinando XML da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }

        return bRetorno;
    }

    


    /**
     * Validates the signed XML against enviNFe_v4.00.xsd under the system folder (nfce or nfe
     * subfolder); on failure the error file is shown. Status "V" on success.
     */
    public boolean validarXMLEnvNFe() {
        
        boolean bRetorno = false;
        
        try {
            if (NivelMensagens>0) Funcoes.mensagemTemp("Validando a " + EspNF + " - Aguarde...","Emissor " + EspNF, 2);
            
            String xsd = Aplicativo.pastaSistema;
            if (CodDocFisc.equals("65")) {
                xsd += "/nfce";
            } else {
                xsd += "/nfe";
            }
            xsd += "/xsd/V400/enviNFe_v4.00.xsd";
            
            File fArq1 = new File(xsd);
            if (!fArq1.exists()) {
                mensagem(null, "Erro - Arquivo XSD: " + xsd + " não encontrado!", "E", false);
                return bRetorno;
            }
            
            fArq1 = new File(arquivoXmlEnvNFeAssin);
            if (!fArq1.exists()) {
                mensagem(null, "Erro - Arquivo XML: " + arquivoXmlEnvNFeAssin + " não encontrado!", "E", false);
                return bRetorno;
            }

            // Limpar erros gravados anteriormente
            File arqAnt = new File(arquivoErrosValid);
            // Old validation errors are deleted first so the viewer shows only this run.
            arqAnt.delete();
            ValidarXml validarXml = new ValidarXml();
            bRetorno = validarXml.validate(arquivoXmlEnvNFeAssin, xsd, arquivoErrosValid);
            if (bRetorno) {
                if (NivelMensagens>1) Funcoes.mensagemTemp("XML EnviNFe " + arquivoXmlEnvNFeAssin + " Validado com Sucesso!","Emissor " + EspNF, 2);
                FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"),"V",tpNF);
            } else {
                if (NivelMensagens>0) Funcoes.mostraArq(arquivoErrosValid,"Visualização dos Erros de Validação do XML");
            }
        } catch (Exception e) {
            mensagem(emissor,"Erro - Chamando validação do XML: " + e.toString(),"E",true,e);
            e.printStackTrace();
        }
        return (bRetorno);        
    }
    
    /**
     * Signs the fixed inutilização file xmlInutNFe.xml from the inutilização folder and shows the
     * signed text; returns true once signing ran without an exception.
     */
    public boolean assinarXMLInitNFe() {
        
        boolean bRetorno = false;
        String xmlInutNFeAssinado;
        
        try {
            AssinarXml1 assinarXml = new AssinarXml1();

            EVENTO = "infInut";
            
            String fileInutNFe = Aplicativo.pastaXmlInut + "/xmlInutNFe.xml";
            String xmlInutNFe = AssinarXml1.lerXML(fileInutNFe);
            xmlInutNFeAssinado = assinarXml.assinaEnvEvento(xmlInutNFe);
                        
            Funcoes.mensagemInforma(emissor, "XML InutNFe Assinado: " + xmlInutNFeAssinado);
            bRetorno = true;
        } catch (Exception e) {
            mensagem(emissor, "Erro - Assinando XML da " + EspNF + "!\n" + e.toString(), "E", true,e);
            e.printStackTrace();
        }
        return (bRetorno);        
    }
    
    /**
     * Transmits the signed XML, saves the response and interprets it with analisarRetornoNFe (type
     * "1"). Requires a stored key and internet. On acceptance the purchase or sale is locked and
     * status "E" set; otherwise cStat and motive are shown.
     */
    public boolean enviarXMLEnvNFe() {
        
        boolean bRetorno = false;
        
        try {
            String sChaveNFe = "";
            if (tpNF.equals("0")) {
                sChaveNFe = FuncoesCompras.getChaveCompra(con,rsDocto.getInt("CODDOCTO"));          
            } else {
                sChaveNFe = FuncoesVendas.getChaveVenda(con,rsDocto.getInt("CODDOCTO"));
            }
            // A document without a stored key is never sent.
            if (sChaveNFe==null || sChaveNFe.equals("")) {
                Funcoes.mensagemTemp("NF sem Chave de acesso! - Não será enviada!", "Emissor " + EspNF,3);
                return (bRetorno);
            }
            
            // The cached connection flag is rechecked only when it is false.
            if (!Aplicativo.conexaointernet) {
                Aplicativo.conexaointernet = Funcoes.verificaInternet();            
                if (!Aplicativo.conexaointernet) {
                    if (NivelMensagens>0) Funcoes.mensagemTemp("Sem conexão com a internet...", "Emissor " + EspNF,2);
                    return (bRetorno);
                }
            }
            if (NivelMensagens>0) Funcoes.mensagemTemp("Enviando a " + EspNF + " - Aguarde...","Emissor " + EspNF, 2);
            EnviarXml enviarXml = new EnviarXml();
            
            File fArq1 = new File(arquivoXmlEnvNFeAssin);
            if (!fArq1.exists()) {
                mensagem(null, "Erro - Arquivo XML: " + arquivoXmlEnvNFeAssin + " não encontrado!", "E", false);
                return bRetorno;
            }
            // Passa o nivel de mensagens desejado para a próxima chamada
            int nivel = Aplicativo.NivelMensagens;
            // The application message level is set to this emitter's level for the transmission
            // and restored right after.
            Aplicativo.setNivelMensagens(NivelMensagens);

            String xmlEnviNFeRetorno = enviarXml.transmitir(arquivoXmlEnvNFeAssin, CodDocFisc);
            // Restaura o nivel de mensagens original
            Aplicativo.setNivelMensagens(nivel);

            // A null or empty response returns false without touching the flags.
            if (xmlEnviNFeRetorno == null || xmlEnviNFeRetorno.equals("")) return (bRetorno);
            
            Funcoes.gravaArq(arquivoXmlRetEnvNFe, xmlEnviNFeRetorno);
            gravaCopiasArquivos(arquivoXmlRetEnvNFe, xmlEnviNFeRetorno );
            
            FuncoesNFe400.obtemRetorno(xmlEnviNFeRetorno);

            // Result array: [0] authorized, [1] not authorized, [2] first authorization, [3] in
            // processing, [4] batch accepted.
            boolean[] abRetorno = FuncoesNFe400.analisarRetornoNFe(xmlEnviNFeRetorno, EspNF, rsDocto.getInt("CODDOCTO"), tpNF,"1",Aplicativo.NivelMensagens);

            bAutorizada = abRetorno[0];
            bNaoAutorizada = abRetorno[1];
            bAutPrim =  abRetorno[2];
            bEmProcessamento = abRetorno[3];
            bRetorno = abRetorno[4];
            
            if (bRetorno) {
                if (tpNF.equals("0")) {
                    // Locking stops edits to a document already submitted.
                    FuncoesCompras.bloqueioCompra(con,"S", rsDocto.getInt("CODDOCTO"));
                } else {
                    FuncoesVendas.bloqueioVenda(con,"S", rsDocto.getInt("CODDOCTO"));
                }

                FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"),"E",tpNF);
            } else {
                mensagem(emissor, "Lote de " + EspNF + " não enviado!\n" + "Código: " + FuncoesNFe400.getcStat() + "\nMotivo: " + FuncoesNFe400.getMotivo() + "\nArquivo de retorno gravado em:\n" + arquivoXmlRetEnvNFe, "E", false);
            }
        } catch (Exception e) {
            mensagem(emissor,"Erro - Enviando Lote da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }
        return (bRetorno);        
    }
    
    /**
     * Queries SEFAZ for the note situation by key. A null or empty answer is retried with state
     * code 99; the response is saved to both query files, and the flags come from
     * analisarRetornoNFe type "2". Returns true only when authorized.
     */
    public boolean consultarSitNFe(int iCodDocto) {
        
        boolean bRetorno = false;
        
        try {
            if (!Aplicativo.conexaointernet) {
                Aplicativo.conexaointernet = Funcoes.verificaInternet();            
                if (!Aplicativo.conexaointernet) {
                    if (NivelMensagens>0) Funcoes.mensagemTemp("Sem conexão com a internet...", "Emissor " + EspNF,2);
                    return (bRetorno);
                }
            }
            if (NivelMensagens>0) Funcoes.mensagemTemp("Consultando a situação da " + EspNF + " - Aguarde...","Emissor " + EspNF, 2);
            
            Aplicativo.setOcorr("Consultando a situação da " + EspNF + " ID: " + Aplicativo.IDarqXml);
            
            ConsultarSitNFe consultarSitNFe = new ConsultarSitNFe();
            String xmlRetorno = "";
            Integer iCodEstado = null;
            if (tpNF.equals("0")) {
                xmlRetorno = consultarSitNFe.consultaSitNFe(FuncoesCompras.getChaveCompra(con,iCodDocto),CodDocFisc,iCodEstado);
            } else {
                xmlRetorno = consultarSitNFe.consultaSitNFe(FuncoesVendas.getChaveVenda(con,iCodDocto),CodDocFisc,iCodEstado);
            }
            if (xmlRetorno == null || xmlRetorno.equals("")) {
                iCodEstado = 99;
                if (tpNF.equals("0")) {
                    xmlRetorno = consultarSitNFe.consultaSitNFe(FuncoesCompras.getChaveCompra(con,iCodDocto),CodDocFisc,iCodEstado);
                } else {
                    xmlRetorno = consultarSitNFe.consultaSitNFe(FuncoesVendas.getChaveVenda(con,iCodDocto),CodDocFisc,iCodEstado);
                }
                if (xmlRetorno == null || xmlRetorno.equals("")) return (bRetorno);
            }

            FuncoesNFe400.obtemRetorno(xmlRetorno);
            String cStat = FuncoesNFe400.getcStat();

            if (NivelMensagens>1) Funcoes.mensagemInforma(null, "Retorno SEFAZ:\n" +"Código: " + cStat + "\nMotivo: " + FuncoesNFe400.getMotivo());

            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xml.append(xmlRetorno);

            Funcoes.gravaArq(arquivoXmlConsSitNFe, xml.toString());
            Funcoes.gravaArq(arquivoXmlConsNFe, xml.toString());
            gravaCopiasArquivos(arquivoXmlConsSitNFe, xml.toString() );

            // Cleared first so a failed analysis cannot leave an old processing or rejection flag.
            bNaoAutorizada = false;
            bEmProcessamento = false;
            boolean[] abRetorno = FuncoesNFe400.analisarRetornoNFe(xmlRetorno, EspNF, iCodDocto, tpNF, "2",NivelMensagens);
            bAutorizada = abRetorno[0];
            bNaoAutorizada = abRetorno[1];
            bAutPrim = abRetorno[2];
            bEmProcessamento = abRetorno[3];
            bRetorno = abRetorno[0];
        } catch (Exception e) {
            mensagem(emissor,"Erro - Consultando " + EspNF + ": " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }
        return (bRetorno);        
    }
    
    /**
     * Queries the batch result by the stored receipt number; an empty receipt stops with a
     * message. Returns element 4 of the analysis (type "3") and updates the other flags.
     */
    public boolean consultarResEnvNFe(int iCodDocto) {
        
        boolean bRetorno = false;
        
        try {
            if (NivelMensagens>0) Funcoes.mensagemTemp("Consultando o resultado do envio da " + EspNF + " - Aguarde...","Emissor " + EspNF, 2);
            
            ConsultarResEnvNFe consultarResEnv = new ConsultarResEnvNFe();
            String xmlRetorno = "";
            
            String sReciboEnv = "";
            if (tpNF.equals("0")) {
                sReciboEnv = FuncoesCompras.getReciboEnv(con,iCodDocto);
            } else {
                sReciboEnv = FuncoesVendas.getReciboEnv(con,iCodDocto);
            }
            if (sReciboEnv.equals("")) {
                Funcoes.mensagemInforma(null,"O Número do Recibo está em branco!!!");
                return (bRetorno);
            }
            
            xmlRetorno = consultarResEnv.consultaResEnvNFe(sReciboEnv,CodDocFisc);
            if (xmlRetorno.equals("")) return (bRetorno);

            FuncoesNFe400.obtemRetorno(xmlRetorno);
            String cStat = FuncoesNFe400.getcStat();
            
            if (NivelMensagens>1) Funcoes.mensagemInforma(null,"Retorno SEFAZ:\n" +"Código: " + cStat + "\nMotivo: " + FuncoesNFe400.getMotivo());

            StringBuilder xml = new StringBuilder();
            xml.append(xmlRetorno);
            
            // The response overwrites arquivoXmlConsNFe, so gerarNFeProc merges this one.
            Funcoes.gravaArq(arquivoXmlConsResEnvNFe, xml.toString());
            Funcoes.gravaArq(arquivoXmlConsNFe, xml.toString());
            gravaCopiasArquivos(arquivoXmlConsResEnvNFe, xml.toString() );

            bNaoAutorizada = false;
            bEmProcessamento = false;
            boolean[] abRetorno = FuncoesNFe400.analisarRetornoNFe(xmlRetorno, EspNF, iCodDocto, tpNF, "3", NivelMensagens);
            bAutorizada = abRetorno[0];
            bNaoAutorizada = abRetorno[1];
            bAutPrim = abRetorno[2];
            bEmProcessamento = abRetorno[3];
            bRetorno = abRetorno[4];
            
        } catch (Exception e) {
            mensagem(emissor,"Erro - Consultando " + EspNF + ": " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }
        return (bRetorno);        
    }
    
    public boolean getAutorizada() {
        return bAutorizada;
    }
    public boolean getNaoAutorizada() {
        return bNaoAutorizada;
    }
    /**
     * Combines the signed XML with the latest query response into the nfeProc distribution XML and
     * writes it to the processed and repository paths, or to the xml-offline folders for an
     * offline NFC-e. Model 55 requires the query file; NFC-e tolerates its absence.
     */
    public boolean gerarNFeProc(int iCodDocto) {
        
        File fArq1;
        boolean bRetorno = false;
        try {
            if (NivelMensagens>0) Funcoes.mensagemTemp("Gerando a " + EspNF + " de distribuição - Aguarde...","Emissor " + EspNF, 2);

            fArq1 = new File(arquivoXmlEnvNFeAssin);
            if (!fArq1.exists()) {
                Funcoes.mensagemTemp("Erro - Arquivo do xml de envio: " + arquivoXmlEnvNFeAssin + " não encontrado!","Emissor " + EspNF, 4);
                return (bRetorno);
            }
            
            GerarNFeProc gerarNFeProc = new GerarNFeProc();
            String xmlNFeProc = "";
            if (bAutPrim) {
                fArq1 = new File(arquivoXmlConsNFe);
                if (!fArq1.exists() && !CodDocFisc.equals("65")) {
                    Funcoes.mensagemTemp("Erro - Arquivo do xml do retorno de envio: " + arquivoXmlConsNFe + " não encontrado!","Emissor " + EspNF, 4);
                    return (bRetorno);
                }
                
                xmlNFeProc = gerarNFeProc.gerarXmlNFeProc(arquivoXmlEnvNFeAssin, arquivoXmlConsNFe, CodDocFisc);
            } else {
                fArq1 = new File(arquivoXmlConsNFe);
                if (!fArq1.exists() && !CodDocFisc.equals("65")) {
                    Funcoes.mensagemTemp("Erro - Arquivo do xml do retorno de envio: " + arquivoXmlConsResEnvNFe + " não encontrado!","Emissor " + EspNF, 4);
                    return (bRetorno);
                }
                xmlNFeProc = gerarNFeProc.gerarXmlNFeProc(arquivoXmlEnvNFeAssin, arquivoXmlConsNFe, CodDocFisc);
            }
            
            // An empty result means the merge failed and nothing is written.
            if (xmlNFeProc.equals("")) {
                Funcoes.mensagemTemp("Erro - Arquivo do xml Processado não foi gerado!","Emissor " + EspNF, 4);
                return (bRetorno);
            }
                        
            if (CodDocFisc.equals("65")) {
                if(Aplicativo.OfflineNFCe.equals("S")) {
                    String sPasta = arquivoXmlNFeProc;
                    Funcoes.gravaArq(sPasta.replace("xml-proc", "xml-offline"), xmlNFeProc);
                    gravaCopiasArquivos(sPasta.replace("xml-proc", "xml-offline"), xmlNFeProc );
                    
                    // The offline repository copy is written only when the processed and
                    // repository paths start with different drive letters.
                    if(!arquivoXmlNFeProc.substring(0,1).equals(arquivoXmlNFeRepos.substring(0,1))) {
                        sPasta = arquivoXmlNFeRepos;
                        Funcoes.gravaArq(sPasta.replace("xml-repos", "xml-offline"), xmlNFeProc);
                        gravaCopiasArquivos(sPasta.replace("xml-repos", "xml-offline"), xmlNFeProc );
                    }
                } else {
                    Funcoes.gravaArq(arquivoXmlNFeProc, xmlNFeProc);
                    gravaCopiasArquivos(arquivoXmlNFeProc, xmlNFeProc );
                    Funcoes.gravaArq(arquivoXmlNFeRepos, xmlNFeProc);
                    gravaCopiasArquivos(arquivoXmlNFeRepos, xmlNFeProc );
                }
            } else {
                Funcoes.gravaArq(arquivoXmlNFeProc, xmlNFeProc);
                gravaCopiasArquivos(arquivoXmlNFeProc, xmlNFeProc );
                Funcoes.gravaArq(arquivoXmlNFeRepos, xmlNFeProc);
                gravaCopiasArquivos(arquivoXmlNFeRepos, xmlNFeProc );
            }
            
            // After the main writes, an extra repository copy is made when the two paths start
            // with different characters.
            String sPasta = arquivoXmlNFeProc; 
            
            // Grava cópia na pasta de repositório quando as pastas começam com letras diferentes ...
            if(!arquivoXmlNFeProc.substring(0,1).equals(arquivoXmlNFeRepos.substring(0,1))) {
                Funcoes.gravaArq(sPasta.replace("xml-proc", "xml-repos"), xmlNFeProc);
                gravaCopiasArquivos(sPasta.replace("xml-proc", "xml-repos"), xmlNFeProc );
            }
            
            if (NivelMensagens>1) Funcoes.mensagemTemp(EspNF + " de distribuição gerada em:\n" + arquivoXmlNFeProc,"Emissor " + EspNF, 3);

            bRetorno = true;
        } catch (Exception e) {
            mensagem(emissor, "Erro - Gerando NFeProc!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }
        return (bRetorno);        
    }
    
    /**
     * Emitir DANFE ... 
     *  
     * @param bVisualizar Indica se deve visualizar o danfe
     * @param sArqXml Path do XML
     * @param sStatus Status do DANFE
     * @param iCodDocto Código do Documento
     * @return boolean
     */
    public boolean emitirDANFE(boolean bVisualizar, String sArqXml, String sStatus, int iCodDocto) {

        // Delegates with the default destination folder and printing enabled.
        boolean bRetorno = emitirDANFE(bVisualizar, sArqXml, sStatus, iCodDocto, null, true);
        
        return (bRetorno);        
    }
    
    /**
     * Emitir DANFE a partir do XML de distribuição ... 
     *  
     * @param bVisualizar Indica se deve visualizar o danfe
     * @param sStatus Status do DANFE
     * @param iCodDocto Código do Documento
     * @return boolean
     */
    public boolean emitirDANFE(boolean bVisualizar, String sStatus, int iCodDocto, boolean bImprime) {
        
        // Uses the distribution XML path of the current document.
        boolean bRetorno = emitirDANFE(bVisualizar, arquivoXmlNFeProc, sStatus, iCodDocto, null, bImprime);
        
        return (bRetorno);        
    }
    
    /**
     * Emitir Pre-DANFE a partir do XML de envio assinado ... 
     *  
     * @param bVisualizar Indica se deve visualizar o danfe
     * @param iCodDocto Código do Documento
     * @return boolean
     */
    public boolean emitirPreDANFE(boolean bVisualizar, int iCodDocto, boolean bImprime) {
        
        // A pre-DANFe is always status "P", built from the signed envio file.
        boolean bRetorno = emitirDANFE(bVisualizar, arquivoXmlEnvNFeAssin, "P", iCodDocto, null, bImprime);
        
        return (bRetorno);        
    }
	
	// Mesmo método para emitir tanto DANFe(Definitiva) quanto Pre-DANFe(Provisoria)
	// Tem como finalidade visualizar antes de imprimir
	public boolean emitirDANFE(boolean bVisualizar, // true=Visualiza;false=Imprime 
			                   String sArqXml, // Caminho/Nome do Arquivo completo: nfeProc ou PreNFe
		                       String sStatus, // N=nfeproc (Definitiva);P=Pré-nfe(Provisoria)
		                       int iCodDocto,
		                       String sPastaDestino,  // Caminho Pasta/ onde será gravado a DANFE. null para a pasta padrão.   
		                       boolean bImprime) { // true=Imprime;false=Não imprime
		// Fills a Jasper report from the XML (nfeProc for status N, enviNFe for P), previews or
		// prints it, exports it to PDF in the DANFe folder and optionally to the print folder,
		// then prints the order report when enabled. The QR image is deleted afterwards.
		boolean bRetorno = false;
		String sDocto = "DANFe";
		String sArqXmlRepos = arquivoXmlNFeRepos;
		String sNomeQrCode = "";
		String sPastaDANFe = "";
			
		try {
			String sMesAno   = Funcoes.dataMMAAAA(rsDocto.getDate("DTEMISSAO"));

		   // Destination folder: the caller's, else danfe/MMAAAA beside the NF-e XML root, else
		   // danfce/MMAAAA beside the NFC-e root.
		   if (sPastaDestino!=null) sPastaDANFe = sPastaDestino + "/";
		   else if ( CodDocFisc.equals("55") )   sPastaDANFe = Aplicativo.pastaXmlProc.replace("xml-proc","")		  + "danfe/" + sMesAno + "/";
		   else                                  sPastaDANFe = Aplicativo.pastaXmlProcNFCe.replace("xml-proc","") + "danfce/" + sMesAno + "/";
		  
		  File fPasta = new File(sPastaDANFe);
		  // mkdir creates only the last level, so the parent folder must already exist.
		  if (!fPasta.exists() ) fPasta.mkdir();
		  if ( CodDocFisc.equals("65")) {
			  // Caminho da imagem do QR Code em sNomeQrCode
			  sNomeQrCode = Aplicativo.pastaDANFCe.replace("danfce","qrcode") + "/" + nomeQrCodeGerado + "V" + 
			                Funcoes.strZero(""+rsDocto.getInt("CODDOCTO"),8) +  "." + formatoQrCodeGerado;
			  // An offline NFC-e reads from xml-offline instead of xml-proc and xml-repos.
			  if ( Aplicativo.OfflineNFCe.equals("S")) {
				  // Arquivo em xml-offline ao invés de xml-proc ou xml-repos 
				  sArqXml       = sArqXml.replace("xml-proc","xml-offline");
		          sArqXmlRepos  = sArqXmlRepos.replace("xml-repos","xml-offline");
			  }
		  }		  
		 
		  // Garante que xml-proc ou xml-offline exista, buscando no xml-repos quando faltar
		  File fArq1 = new File(sArqXml);
		  // A missing XML is restored from the repository copy before printing.
		  if (!fArq1.exists()) {
			  File fArq2 = new File(sArqXmlRepos);
			  if ( fArq2.exists()) {						  
      			Funcoes.mensagemTemp( "Buscando "+EspNF+" de distribuição no Repositório - Aguarde...",  "Emissor "+EspNF, 3);
      			String sXmlNFeProc = FuncoesNFe400.arqXmlToString( arquivoXmlNFeRepos);
      			Funcoes.gravaArq( sArqXml, sXmlNFeProc);
      			
      			gravaCopiasArquivos( sArqXml, sXmlNFeProc);
			  }
		  }			
		  			  
          if (!fArq1.exists()) {
		      mensagem(emissor,"Erro - Arquivo XML: "+sArqXml+" não encontrado!","E",false);
		      return false;
          }      		  
		  
		  // The QR image is recreated from the XML when needed.
		  if ( CodDocFisc.equals("65")) FuncoesNFe400.garanteImagemQRCode( sArqXml, rsDocto.getInt("CODDOCTO"));  // Garante que exista imagem QR Code do caminho sNomeQrCode  
		  
		  // Detalhes de lotes dos itens

			rsItLote = FuncoesVendas.getRsItLote( iCodVenda, rsDocto.getInt("CODITDOCTO"));
			boolean bInfoItLote = rsItLote.next();
			if ( bInfoItLote ) {				
				rsItLote.beforeFirst();
				StringBuffer sLotes = new StringBuffer();
				while (rsItLote.next()) {	
					
					sLotes.append("{Lote:"+rsItLote.getString("NUMLOTEITDOCTO")); 					
								
					sLotes.append( " Qtd:" +  Funcoes.transValor( rsItLote.getString("QTDLOTEITDOCTO").trim(), 3, false ) );
					
					java.util.Date dDtFab = Funcoes.sqlDateToDate( rsItLote.getDate("DTFABLOTEITDOCTO"));
					Funcoes.dataAAAAMMDDcomTraco( dDtFab);						
					sLotes.append( " Dt.Fab:"+ Funcoes.sqlDateToStrDate( rsItLote.getDate("DTFABLOTEITDOCTO")) );

					java.util.Date dDtVen = Funcoes.sqlDateToDate( rsItLote.getDate("DTVENLOTEITDOCTO"));
					Funcoes.dataAAAAMMDDcomTraco( dDtVen);
					sLotes.append( " Dt.Ven:"+ Funcoes.sqlDateToStrDate( rsItLote.getDate("DTVENLOTEITDOCTO")) );
					
					sLotes.append("}");
	           } // while	
			
				
			}
			
          // Caminho base das tags conforme o documento:
          //     Emissor:  /nfeProc/NFe/infNFe/det
          //     Pre-nfe   /enviNFe/NFe/infNFe/det					
			   
     	  String sBaseXml = "/nfeProc/NFe/infNFe/det";
					
		  // Status P switches the data path to enviNFe and the title to pre-DANFe.
		  if (sStatus.equals("P")) { // Pre-NF-e provisoria
		    sBaseXml = "/enviNFe/NFe/infNFe/det"; 
			sDocto = "Pré-DANFe";
		  }
		  else {
			sBaseXml = "/nfeProc/NFe/infNFe/det"; 
		    sDocto = "DANFe";
		  }
		  
		  //--------------------------------------------
		  //        Emitir DANFe e PreDANFe	
		  //--------------------------------------------
		  
		  if ( NivelMensagens > 0) {
			  Funcoes.mensagemTemp(  "Emitindo "+sDocto+" - Aguarde...",  "Emissor "+EspNF,2);
			  Aplicativo.setOcorr("Emitindo "+sDocto+" da NFe ID: " + Aplicativo.IDarqXml);
		  }
			  
		  EPrinterJob dlGr = null;		 
		  HashMap<String, Object> hParam = new HashMap<String, Object>();		
		  hParam.put("XMLNFE",   sArqXml);					
		  hParam.put("BASEXML", sBaseXml);		
		  // Cash register and approximate-tax parameters only for exits; the register defaults to
		  // 1, padded to 3.
		  if ( !tpNF.equals("0")) { // Não usa quando é entrada ou notas de entrada
		     hParam.put("CODCAIXA", Funcoes.strZero((rsDocto.getString("CODCAIXA")!=null ? rsDocto.getString("CODCAIXA"):"1"),3)); // cod.da caixa
		     hParam.put("VLRAPROXIMP", rsDocto.getString("VLRAPROXIMPDOCTO")!=null ? rsDocto.getString("VLRAPROXIMPDOCTO").trim():"0.00");			     
		  }			  			  			  
		  hParam.put("SITEDESEN", Aplicativo.sSiteDesen);		
		  if ( CodDocFisc.equals("55")) { // DANFe			  
			  hParam.put("SUBREPORT_DIR", "/erp/nfe/danfe/"+sMesAno+"/");
			  // Installment text for model 55 when invoice emission is enabled, the plan is not
			  // 999 and the form is not 90; imports show only the plan description.
			  if ( Aplicativo.EmitFatNFE.equals("S")  && rsDocto.getInt("CODPLANOPAG")!=999 && 
			      rsDocto.getString("FORMAPAG")!=null && !rsDocto.getString("FORMAPAG").equals("90")) {
				  if ( tpNF.equals("0") ) { // Entrada
					    if ( Aplicativo.ImportacaoNFe.equals("S") && rsDocto.getString("DOCIMPORT")!=null )
						 hParam.put("INFPARCELAS", rsDocto.getString("DESCPLANOPAG").trim());
					    else
						 hParam.put("INFPARCELAS", "Plano Pagto: "+rsDocto.getString("DESCPLANOPAG").trim()+" - "+FuncoesCompras.informacoesParcelas( rsDocto.getInt("CODDOCTO")));										  
				  }
				  else {
					hParam.put("INFPARCELAS", "Plano Pagto: "+rsDocto.getString("DESCPLANOPAG").trim()+" - "+FuncoesVendas.informacoesParcelas(rsDocto.getInt("CODDOCTO")));			          				      
				  }	
			  }
			  else {
				hParam.put("INFPARCELAS", "");
			  }			  						  
			  
			  // Sales (VD) add the inspection seal image.
			  if ( TipoMov.trim().equals("VD") ) {
			    hParam.put("SIF", Aplicativo.pastaSistema+"/erp/imagens/sif.jpg");
			  }
		  }	  		  
		  else { // DANFe C (Cupom)
			  hParam.put("SUBREPORT_DIR", "/erp/nfe/danfce/"+sMesAno+"/");
			  hParam.put("OFFLINE",  	  Aplicativo.OfflineNFCe); 
		      hParam.put("CHAVEACESSO",   chaveNFe);
			  hParam.put("qrCode",        sNomeQrCode);
			  // Without setValores, the received value is the net value and the change 0.00.
			  if (sVlrRecebido==null || sVlrRecebido.equals("")) sVlrRecebido = rsDocto.getString("VLRLIQDOCTO").trim();
			  if (sVlrTroco==null || sVlrTroco.equals("")) sVlrTroco = "0.00";
			  hParam.put("VLRRECEBIDO",  sVlrRecebido.replace(",","."));  
		      hParam.put("VLRTROCO",     sVlrTroco.replace(",",".")); 
			  hParam.put("INFPARCELAS",  "Plano Pagto: "+rsDocto.getString("DESCPLANOPAG").trim()+" - "+FuncoesVendas.informacoesParcelas( rsDocto.getInt("CODDOCTO")));			  								  
			  hParam.put("ENDERLOGO",     Aplicativo.pastaSistema+"/erp/imagens/logonfce.jpg");
		  }
		  
		  hParam.put("CORPONOTA",   FuncoesVendas.getObsVenda(con, iCodVenda));
		  
		  String sLayout="";
		  String ArqPDF = "";
		  String ArqPedido = "";
		  // The temporary order copy under pedidos is what gets sent to the printer.
		  String ArqCopia = Aplicativo.pastaSistema+"/pedidos/Pedido"+Aplicativo.IDarqXml+".pdf";
		  
		  // The order PDF name replaces DANFe or DANFCe in the DANFe name with Pedido.
		  if ( CodDocFisc.equals("55") ) { // NOTA FISCAL ELETRONICA (NF-e - modelo 55)
			 ArqPDF = sPastaDANFe + nomeArqDANFe;
			 ArqPedido = ArqPDF.replace("DANFe","Pedido");
		  }
		  else {
			 ArqPDF = sPastaDANFe + nomeArqDANFe;
			 ArqPedido = ArqPDF.replace("DANFCe","Pedido");
		  }		 
		  
		  String sTituloRel = "DANFE";
		  
		  // Layout: FormatoDANFE 2 landscape, 3 forty columns, otherwise portrait, with pre-DANFe
		  // variants for status P except forty columns. NFC-e picks by VersaoDANFCe 1-9 and A-C,
		  // falling back to version 1.
		  if ( CodDocFisc.equals("55") ) {
			 if ( Aplicativo.FormatoDANFE.equals("2")) { // paisagem						         
			   if ( sStatus.equals("P")) sLayout = "/erp/nfe/danfe/predanfeP1V01.jasper";  // Provisoria
			   else                      sLayout = "/erp/nfe/danfe/danfeP1V01.jasper";     // Definitiva
			   sTituloRel =  sDocto + " - Paisagem";
			 }
			 else if (  Aplicativo.FormatoDANFE.equals("3")) { // 40 colunas
			   sLayout = "/erp/nfe/danfe/danfe40col.jasper";
			 }
			 else { // retrato
			   if ( sStatus.equals("P")) sLayout = "/erp/nfe/danfe/predanfeR1V01.jasper";  // Provisoria
			   else                      sLayout = "/erp/nfe/danfe/danfeR1V01.jasper";     // Definitiva
			   sTituloRel =  sDocto + " - Retrato";
			 }
		  }
		  else {
			 if (Aplicativo.VersaoDANFCe.equals("1")) sLayout = "/erp/nfe/danfce/danfeNFCeV1.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("2")) sLayout = "/erp/nfe/danfce/danfeNFCeV2.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("3")) sLayout = "/erp/nfe/danfce/danfeNFCeV3.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("4")) sLayout = "/erp/nfe/danfce/danfeNFCeV4.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("5")) sLayout = "/erp/nfe/danfce/danfeNFCeV5.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("6")) sLayout = "/erp/nfe/danfce/danfeNFCeV6.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("7")) sLayout = "/erp/nfe/danfce/danfeNFCeV7.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("8")) sLayout = "/erp/nfe/danfce/danfeNFCeV8.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("9")) sLayout = "/erp/nfe/danfce/danfeNFCeV9.jasper";
			 else if (Aplicativo.VersaoDANFCe.equals("A")) sLayout = "/erp/nfe/danfce/danfeNFCeV10.jasper";
 		     else if (Aplicativo.VersaoDANFCe.equals("B")) sLayout = "/erp/nfe/danfce/danfeNFCeV11.jasper";
		     else if (Aplicativo.VersaoDANFCe.equals("C")) sLayout = "/erp/nfe/danfce/danfeNFCeV12.jasper";
			 else sLayout = "/erp/nfe/danfce/danfeNFCeV1.jasper";
		   								   	 
		  }
		  String sFiltros = "";
		  dlGr = new EPrinterJob(sLayout, sTituloRel, sFiltros, (JInternalFrame) emissor, hParam, con);
										
		  // bImprime false skips both preview and printing, but the PDF is still written.
		  if (bImprime) { // true=Imprime false=Nao Imprime
			  if (bVisualizar) { 
			      dlGr.setVisible(true);   
			  } else {  
			      Funcoes.imprimirJasper(emissor, dlGr.getRelatorio(), (CodDocFisc.equals("55") ? "NF":"NC"),true);
			  }				
		  } 
			  
		  // Atualiza Status para emitido
		  if ( sStatus.equals("N")) FuncoesNFe400.setStatusDANFe( iCodDocto, "E", tpNF);
			  
		  // The PDF is exported from the same filled report; status E was written just before,
		  // only for status N.
		  byte[] pdf = JasperExportManager.exportReportToPdf(dlGr.getRelatorio());
		  FileOutputStream fos = new FileOutputStream(ArqPDF);
		  fos.write(pdf);		  
		  
		  // Grava também uma cópia na pasta de impressão automática, se confirmado
		  if (Aplicativo.sPastaImpressao!=null && !Aplicativo.sPastaImpressao.equals("") && 
			  Funcoes.mensagemConfirma(null, "Deseja encaminhar DANFe para a Pasta de Impressão automática?")==JOptionPane.YES_OPTION) {
			  // After confirmation a second copy goes to the automatic print folder under the same
			  // file name.
			  fos.close();
			  ArqPDF = Aplicativo.sPastaImpressao.trim()+"/"+ nomeArqDANFe;
			  fos = new FileOutputStream(ArqPDF);
			  fos.write(pdf);
		  }
		  
		  fos.close();
		  fos = null;
		  
		  // Order report for the sale, printed with a dialog, saved as PDF next to the DANFe and
		  // to the temporary copy, which is then sent to the PD printer.
		  if ( bImprime && Aplicativo.bEmitirPedido ) {
			  dlGr = null;
			  	
				hParam = Aplicativo.empresa.getAll();

				hParam.put("CODEMP", Aplicativo.iCodEmp);
				hParam.put("CODFILIAL", Aplicativo.iCodFilial);
				hParam.put("CODVENDA", rsDocto.getInt("CODDOCTO"));
				hParam.put("TIPOVENDA", "V");
			
				hParam.put("REPORT_CONNECTION", con);
				hParam.put("SUBREPORT_DIR","erp/layout/ven/");
				hParam.put("VLRRECEBIDO", sVlrRecebido.replace(",",".")); 
				hParam.put("VLRTROCO", sVlrTroco.replace(",",".")); 
				
				sLayout = "/erp/layout/ven/VENM19.jasper";
				
				String sImpressora = Funcoes.getImpressora("PD");
				
				
				dlGr = new EPrinterJob(sLayout, "PEDIDO", "", FuncoesVendas.getRsVenda(iCodVenda, "DESCPROD",false), hParam, (JInternalFrame) emissor);

				JasperPrintManager.printReport(dlGr.getRelatorio(), true);
			
				pdf = JasperExportManager.exportReportToPdf(dlGr.getRelatorio());
				fos = new FileOutputStream(ArqPedido);
				fos.write(pdf);
				fos.close();
				pdf = JasperExportManager.exportReportToPdf(dlGr.getRelatorio());
				fos = new FileOutputStream(ArqCopia);//Cria uma copia do caminho provisorio, para poder excluir após emitir.
				fos.write(pdf);				
				fos.close();
				fos = null;
				Funcoes.imprimePDF(ArqCopia.trim(),sImpressora.trim());//imprime o recibo no caminho provisorio para depois excluir.
		  }
		  
		} catch (Exception e) {
		  mensagem(emissor,"Erro - Emitindo "+sDocto+"!\n"+e.toString(),"E",true,e);
		  e.printStackTrace();
	      return bRetorno;
		} finally {  
		  // The QR image is temporary and removed whatever the outcome.
		  if ( CodDocFisc.equals("65") && sNomeQrCode!=null && sNomeQrCode.length()>0) {
			  File fQrCode = new File( sNomeQrCode);
			  fQrCode.delete(); // Apaga a imagem do QR Code
		  }	  
	   }
			
		return bRetorno;
	}
	
	// Emissão de DANFe a partir do arquivo XML processado
	public boolean emitirDANFeExt( ) {
		// Prints the authorized DANFe of the current sale from the distribution XML.
		boolean bRetorno = emitirDANFeExt( arquivoXmlNFeProc, "N", iCodVenda, null,true );
		return bRetorno;
	}
	
	// Emissão de Pre-DANFe a partir do arquivo XML assinado
	public boolean emitirPreDANFeExt( ) {
		// Pre-DANFe from the signed envio XML.
		boolean bRetorno = emitirDANFeExt( arquivoXmlEnvNFeAssin, "P", iCodVenda, null,true);
		return bRetorno;		
	}	
	
	/**
	 * Headless DANFe: fills the layout directly with JasperFillManager from the XML, prints
	 * without a dialog when bImprimeDANFeAposAutoriz is set, writes the PDF and sets DANFe status
	 * E. Returns true after the PDF is written; on error it writes an erro-ID file in the DANFe
	 * folder.
	 */
	public boolean emitirDANFeExt(String sArqXml, String sStatus, int iCodDocto, String sPastaDestino, boolean bImprime) {
		
		boolean bRetorno = false;
		String sQrApagar = "";
		
		try {
			
			String sMesAno = Funcoes.dataMMAAAA(rsDocto.getDate("DTEMISSAO"));
			File fArq1 = new File(sArqXml);
			// A missing file: NFC-e tries xml-offline, NF-e the repository path.
			if (!fArq1.exists()) {
				if (CodDocFisc.equals("65")) {
					sArqXml = sArqXml.replace("xml-proc", "xml-offline");
				}
				else {
					sArqXml = arquivoXmlNFeRepos;	
				}
			}
			// Offline NFC-e always reads from xml-offline.
			if ((CodDocFisc.equals("65")) && (Aplicativo.OfflineNFCe.equals("S"))) {
				sArqXml = sArqXml.replace("xml-proc", "xml-offline");
			}
			
			String sNomeQrCode = Aplicativo.pastaDANFCe.replace("danfce", "qrcode") + "/" + nomeQrCodeGerado + "V"+ Funcoes.strZero(rsDocto.getInt("CODDOCTO")+"",8) + "." + formatoQrCodeGerado;
			if (CodDocFisc.equals("65")) {
				sQrApagar = sNomeQrCode;
				FuncoesNFe400.garanteImagemQRCode(sArqXml, rsDocto.getInt("CODDOCTO"));
			}
			EPrinterJob dlGr = null;
		    // Parameters start from the company data map.
		    HashMap<String, Object> hParam = Aplicativo.empresa.getAll();
			if (!tpNF.equals("0")) {
			    hParam.put("CODCAIXA", Funcoes.strZero(rsDocto.getString("CODCAIXA"),3));
			    hParam.put("VLRAPROXIMP", rsDocto.getString("VLRAPROXIMPDOCTO") != null ? rsDocto.getString("VLRAPROXIMPDOCTO").trim() : "0.00");
			}
			hParam.put("SITEDESEN", Aplicativo.sSiteDesen);
		    // INFPARCELAS defaults empty and is overwritten per model below.
		    hParam.put("INFPARCELAS", "");
		   
		    if (CodDocFisc.equals("55")) {
		    	hParam.put("SUBREPORT_DIR", "/erp/nfe/danfe/" + sMesAno + "/");
		    	if (	(Aplicativo.EmitFatNFE.equals("S")) 
			    	&& (rsDocto.getInt("CODPLANOPAG") != 999) 
			    	&& (rsDocto.getString("FORMAPAG")!=null)
			    	&& (!rsDocto.getString("FORMAPAG").equals("90"))) {
				    if (tpNF.equals("0")) {
				    	if ((Aplicativo.ImportacaoNFe.equals("S")) && (rsDocto.getString("DOCIMPORT")!=null)) {
				    		hParam.put("INFPARCELAS", rsDocto.getString("DESCPLANOPAG").trim());
				    	}
				    	else {
						    hParam.put("INFPARCELAS", "Plano Pagto: " + rsDocto.getString("DESCPLANOPAG").trim() + " - " + FuncoesCompras.informacoesParcelas(rsDocto.getInt("CODDOCTO")));
				    	}
				    }
				    else {
					    hParam.put("INFPARCELAS", "Plano Pagto: " + rsDocto.getString("DESCPLANOPAG").trim() + " - " + FuncoesVendas.informacoesParcelas(rsDocto.getInt("CODDOCTO")));
				}
			    }
			    else {
				    hParam.put("INFPARCELAS", "");				    	
				}
		    }
		    else {
				hParam.put("SUBREPORT_DIR", "/erp/nfe/danfce/" + sMesAno + "/");				
				hParam.put("OFFLINE", Aplicativo.OfflineNFCe);
				hParam.put("CHAVEACESSO", chaveNFe);
				hParam.put("qrCode", sNomeQrCode);	
				if ((sVlrRecebido == null) || (sVlrRecebido.equals(""))) {
					sVlrRecebido = rsDocto.getString("VLRLIQDOCTO").trim();
				}
				if ((sVlrTroco == null) || (sVlrTroco.equals(""))) {
					sVlrTroco = "0.00";
				}
				hParam.put("VLRRECEBIDO", sVlrRecebido.replace(",","."));
				hParam.put("VLRTROCO", sVlrTroco.replace(",","."));
			    hParam.put("INFPARCELAS", "Plano Pagto: " + rsDocto.getString("DESCPLANOPAG").trim() + " - " + FuncoesVendas.informacoesParcelas(rsDocto.getInt("CODDOCTO")));

				hParam.put("ENDERLOGO", Aplicativo.pastaSistema + "/erp/imagens/logonfce.jpg");
		    }
		    // The note body comes from the observation of the given document code.
		    hParam.put("CORPONOTA", FuncoesVendas.getObsVenda(con, iCodDocto));
		    // 1. Tratativas para a Impressão do DANFe
		    String sBaseXml = "/nfeProc/NFe/infNFe/det";
		    if (sStatus.equals("P")) {
		    	sBaseXml = "/enviNFe/NFe/infNFe/det";
		    }
			else {
				sBaseXml = "/nfeProc/NFe/infNFe/det";
			}
			
	        String sLayout = "";
	        String ArqPDF = "";
	        String ArqPedido = "";
	        String ArqCopia = Aplicativo.pastaSistema + "/pedidos/Pedido" + Aplicativo.IDarqXml + ".pdf";
	        
	        // The PDF path is built from the model's XML root, the danfe or danfce folder and the
	        // emission month.
	        if (CodDocFisc.equals("55")) {
	        	// Salva o arquivo (full path) do PDF - DANFe
		        ArqPDF = Aplicativo.pastaXmlProc.replace("xml-proc", "") + "danfe/" + sMesAno + "/" + nomeArqDANFe.replace("/", "");
				ArqPedido = ArqPDF.replace("DANFe","Pedido");
		    }
		    else {
		        ArqPDF = Aplicativo.pastaXmlProcNFCe.replace("xml-proc", "") + "danfce/" + sMesAno + "/" + nomeArqDANFe.replace("/", "");
				ArqPedido = ArqPDF.replace("DANFCe","Pedido");
		    }

	        if (CodDocFisc.equals("55")) {
			    if (Aplicativo.FormatoDANFE.equals("2")) {
		    		if (sStatus.equals("P")) {
		    			sLayout = "/erp/nfe/danfe/predanfeP1V01.jasper";
		    		}
		    		else {
			            sLayout = "/erp/nfe/danfe/danfeP1V01.jasper";
		    		}
			    }
			    else if (Aplicativo.FormatoDANFE.equals("3")) {
		            sLayout = "/erp/nfe/danfe/danfe40col.jasper";
			    }
		    	else {
		    		if (sStatus.equals("P")) {
			            sLayout = "/erp/nfe/danfe/predanfeR1V01.jasper";
		    		}
		    		else {
			            sLayout = "/erp/nfe/danfe/danfeR1V01.jasper";
		    		}
			    }
		    }
		    else {
			    if (Aplicativo.VersaoDANFCe.equals("1")) {
		    		sLayout = "/erp/nfe/danfce/danfeNFCeV1.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("2")) {
		    		sLayout = "/erp/nfe/danfce/danfeNFCeV2.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("3")) {
		    		sLayout = "/erp/nfe/danfce/danfeNFCeV3.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("4")) {
		    		sLayout = "/erp/nfe/danfce/danfeNFCeV4.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("5")) {
		    		sLayout = "/erp/nfe/danfce/danfeNFCeV5.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("6")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV6.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("7")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV7.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("8")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV8.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("9")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV9.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("A")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV10.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("B")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV11.jasper";
			    }
			    else if (Aplicativo.VersaoDANFCe.equals("C")) {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV12.jasper";
			    }
			    else {
			    	sLayout = "/erp/nfe/danfce/danfeNFCeV1.jasper";
			    }
		            
		    }
		    boolean externo = false;
		    // JRXmlDataSource walks the det nodes under sBaseXml, one report row per item.
		    JRXmlDataSource xml = new JRXmlDataSource(sArqXml, sBaseXml);
		    JasperPrint relJasper = JasperFillManager.fillReport(externo ? new FileInputStream( sLayout ) : EPrinterJob.class.getResourceAsStream( sLayout ), hParam, xml);

	    	// Printing goes straight to the default printer without a dialog.
	    	if (bImprimeDANFeAposAutoriz) {
		        JasperPrintManager.printReport( relJasper, false );  // Envia para a impressora sem diálogo
	    	}
		
		    // 2. Tratativas para a Geração do Arquivo PDF da Nota Fiscal Eletrônica
			byte[] pdf = JasperExportManager.exportReportToPdf(relJasper);
		    FileOutputStream fos = new FileOutputStream( ArqPDF );
		    fos.write( pdf );
		    fos.close();
		    fos = null;
			bRetorno = true;
			// DANFe status E is set from the loaded document's code.
			FuncoesNFe400.setStatusDANFe(rsDocto.getInt("CODDOCTO"),"E",tpNF);

			// Order report filled from the sale result set, printed under the same flag, saved and
			// sent to the PD printer.
			if (Aplicativo.bEmitirPedido) {
				// Tratativas genéricas para emitir o Pedido 
			    hParam = Aplicativo.empresa.getAll();
			    hParam.put("CODEMP", Aplicativo.iCodEmp);
			    hParam.put("CODFILIAL",Aplicativo.iCodFilial);
			    hParam.put("CODVENDA", rsDocto.getInt("CODDOCTO"));
			    hParam.put("TIPOVENDA", "V");
			    hParam.put("REPORT_CONNECTION", con);
			    hParam.put("SUBREPORT_DIR", "erp/layout/ven/");
				hParam.put("VLRRECEBIDO", sVlrRecebido.replace(",","."));
				hParam.put("VLRTROCO", sVlrTroco.replace(",","."));

			    sLayout = "/erp/layout/ven/VENM19.jasper";
			    String sImpressora = Funcoes.getImpressora("PD");  // Retorno a impressora correta
			    JRResultSetDataSource jrRS = new JRResultSetDataSource(FuncoesVendas.getRsVenda(iCodVenda,"DESCPROD",false));			    
			    relJasper = JasperFillManager.fillReport(EPrinterJob.class.getResourceAsStream(sLayout), hParam, jrRS);
		    	if (bImprimeDANFeAposAutoriz) {
			        JasperPrintManager.printReport( relJasper, false );  // Envia para a impressora sem diálogo
		    	}
			    pdf = JasperExportManager.exportReportToPdf(relJasper);
			    fos = new FileOutputStream( ArqPedido );
			    fos.write( pdf );
			    fos.close();
				pdf = JasperExportManager.exportReportToPdf(relJasper);
			    fos = new FileOutputStream( ArqCopia );
			    fos.write( pdf );
			    fos.close();
			    fos = null;
			    
				Funcoes.imprimePDF(ArqCopia.trim(), sImpressora.trim());
			}
		} 
		catch (Exception e) {
			// Errors are logged and written to an erro-ID file; the method then returns false.
			Aplicativo.setOcorr("Erro - Emitindo DANFe ID: "+Aplicativo.IDarqXml);
			if (CodDocFisc.equals("55")) {
	        	Funcoes.gravaArq(Aplicativo.pastaXmlProc.replace("xml-proc", "") + "danfe/" + "erro-"+Aplicativo.IDarqXml, "Erro - Emitindo DANFe da NFe ID: "+Aplicativo.IDarqXml+" - Erro: "+e.getMessage());
			}
			else {
	        	Funcoes.gravaArq(Aplicativo.pastaXmlProcNFCe.replace("xml-proc", "") + "danfce/" + "erro-"+Aplicativo.IDarqXml, "Erro - Emitindo DANFe da NFCe ID: "+Aplicativo.IDarqXml+" - Erro: "+e.getMessage());
			}
			e.printStackTrace();
		}
		finally {
			// Apaga imagem do QrCode gerado na Impressão
			if (sQrApagar.length()>0) {
				// The QR image is deleted in every case.
				new File(sQrApagar).delete();
			}
		}
		return bRetorno;
	}

	/**
	 * Queries the recipient's registration at SEFAZ by UF code, UF and CNPJ, shows cStat and
	 * motive, and saves the response in the query folder. Returns true when no exception occurred.
	 */
	public boolean consultarCadastro() {
		
		boolean bRetorno = false;
		
		try {

			if (NivelMensagens > 0) {
				Funcoes.mensagemTemp("Consultando Cadastro do Destinatário - Aguarde...","Emissor " + EspNF,2);
			}

			ConsultarCadastro consultarCad = new ConsultarCadastro();
			String xmlRetorno = consultarCad.consultar(""+Funcoes.getCodUFIBGE(rsDocto.getString("SIGLAUF").trim()),rsDocto.getString("SIGLAUF").trim(),rsDocto.getString("CNPJDEST").trim());

			// Obter dados do retorno
			FuncoesNFe400.obtemRetorno(xmlRetorno);

			Funcoes.mensagemInforma(null,"Retorno SEFAZ:\nCódigo: " + FuncoesNFe400.getcStat() + "\nMotivo: " + FuncoesNFe400.getMotivo());
			// Salva o XML de retorno da consulta na pasta do mês
			Funcoes.gravaArq(Funcoes.arquivoMes(Aplicativo.pastaXmlCons, null, "xml-RetConsultaCad"+rsDocto.getString("CNPJDEST").trim()+".xml"), xmlRetorno);
			bRetorno = true;
		} 
		catch (Exception e) {
			mensagem(emissor,"Erro - Consultando Cadastro do Destinatário da " + EspNF + ": " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(),"E",true, e);
			e.printStackTrace();
		}
		return bRetorno;		
	}
	
	/**
	 * Emails the distribution XML and DANFe PDF to the recipient. Returns false when the address
	 * or SMTP settings are missing or the XML file does not exist; otherwise true once the send
	 * call returns, and the document is flagged as sent only when the mail was accepted.
	 */
	public boolean enviarEmails (String sPessoa, String sNome, String sEmail, int iCodDocto, int iDocto, String ArqXmlNFeProc) {
		
		boolean bRetorno = false;
		
		try {
			
			if ((sEmail == null) || (sEmail.equals("")) || 
				(Aplicativo.smtpEMail == null) || (Aplicativo.smtpEMail.equals("")) || 
				(Aplicativo.portaEmail == null) || (Aplicativo.portaEmail.equals("")) || 
				(Aplicativo.usuarioEMail == null) || (Aplicativo.usuarioEMail.equals(""))) {
				return false;
			}

			sEmail = sEmail.toLowerCase();

			if (NivelMensagens > 0) {
				Funcoes.mensagemTemp("Enviar Email:\nSMTP: " + Aplicativo.smtpEMail + " Porta: " + Aplicativo.portaEmail + "\nUsuário: " + Aplicativo.usuarioEMail,"Emissor " + EspNF,5);
			}

			// An empty argument falls back to the current distribution XML path.
			if ((ArqXmlNFeProc == null) || (ArqXmlNFeProc.equals(""))) {
				ArqXmlNFeProc = arquivoXmlNFeProc;
			}
			File arquivoXml = new File(ArqXmlNFeProc);
			if (!arquivoXml.exists()) {
				Funcoes.mensagemErro(null,"Arquivo XML não encontrado: "+ArqXmlNFeProc,false,con,null);
				return false;
			}
			String sNomeArquivoXml = new File(ArqXmlNFeProc).getName();
			String sCaminhoPastaXml = new File(ArqXmlNFeProc).getParent();

			String sMesAno = Funcoes.dataMMAAAA(rsDocto.getDate("DTEMISSAO"));
			// The DANFe is attached from the nfe/danfe/MMAAAA folder under the system folder.
			String sPastaDANFe = Aplicativo.pastaSistema + "/nfe/danfe/" + sMesAno;

			String sAssunto = EspNF  + " Nº:" + Funcoes.strZero(iDocto+"",9) + " com Chave de Acesso: " + chaveNFe + " Emitida por: " + Funcoes.getNomeFilial(con);
			
			// The greeting depends on the person type: an individual, or a company's purchasing
			// department.
			String sTexto = (sPessoa.equals("F") ? "Sr.(ª): " : "Ao Setor de Compras da empresa ") + sNome
					+ " Segue em anexo o XML da " + EspNF + " e o DANFe da mesma, referência sua compra em nossa empresa. Agradecemos a preferência.";
			
			SendMail sm = new SendMail(Aplicativo.smtpEMail, Aplicativo.portaEmail, Aplicativo.smtpAutMail, Aplicativo.smtpSSLMail, con);
			boolean bEmailEnv = sm.sendMail(Aplicativo.usuarioEMail, sEmail, sAssunto, sTexto, sNomeArquivoXml, Aplicativo.senhaEmail, sCaminhoPastaXml, nomeArqDANFe, sPastaDANFe, "");
			if (bEmailEnv) {
				FuncoesNFe400.setEnvXmlToDest(iCodDocto, "S", tpNF);
			}
			bRetorno = true;

			if (NivelMensagens > 1) {
				Funcoes.mensagemTemp("Email enviado para:\n" + sNome + "\n" + sEmail,"Emissor " + EspNF,4);
			}
		}
		catch (Exception e) {
			Aplicativo.setOcorr("Erro - Enviando Email da " + EspNF + " para o Cliente da NFe ID: " + Aplicativo.IDarqXml);
			mensagem(emissor,"Erro - Enviando Email da NFe para o Cliente!\n"+e.toString(),"E",true, e);
			e.printStackTrace();
		}
		return bRetorno;
	}

	
	/**
	 * Builds envEvento for cancellation (110111) or a recipient manifestation (210200, 210210,
	 * 210220, 210240). Manifestations use cUF 91, the branch CNPJ and no protocol; cancellation
	 * reads key, UF, CNPJ and protocol from the stored NFeProc, the repository, or the stored
	 * record. Writes the file and returns its path, or null on error.
	 */
	public String gerarXmlEnvEvento(int iCodDocto, String sCodEvento, String sTexto, String sChaveNFe, String tpNF, String sCodDocFisc, boolean bBuscaData) {
		
		String sRetorno = null;
		String arqNFeProc = "";
		String arqEnvEvento = "";
		
		try {
			String sMesAno = Funcoes.dataMMAAAA(new java.util.Date());
			// With bBuscaData the folder month is the document's emission month instead of the
			// current one.
			if (bBuscaData) {
				if (tpNF.equals("0")) {
					sMesAno = Funcoes.dataMMAAAA(FuncoesCompras.getDtEmitCompra(con, iCodDocto));
				} else {
					sMesAno = Funcoes.dataMMAAAA(FuncoesVendas.getDtEmitVenda(con, iCodDocto));
				}
			}
			
			if (NivelMensagens>0) Funcoes.mensagemTemp("Gerando XML EnvEvento da "+EspNF+" - Aguarde...", "Emissor "+EspNF, 3);
						
			codEvento = sCodEvento;
			// Manifestation events act on a received key passed in, so nothing is read from local
			// files.
			if (codEvento.equals("210200") || codEvento.equals("210210") || codEvento.equals("210220") || codEvento.equals("210240")) {
				emitCUF = "91"; // Código para eventos de manifestação
				emitCNPJ = Funcoes.getCNPJFilialSemForm(con);
				chaveNFe = sChaveNFe;
				nProt = "";

				if (sCodDocFisc.equals("65")) {
					arqEnvEvento = Funcoes.arquivoMes(Aplicativo.pastaXmlEventoNFCe, sMesAno, "EnvEventoNFe" + codEvento + chaveNFe + ".xml");
				} else {
					arqEnvEvento = Funcoes.arquivoMes(Aplicativo.pastaXmlEvento, sMesAno, "EnvEventoNFe" + codEvento + chaveNFe + ".xml");
				}
			} else {
				if (tpNF.equals("0")) {
					chaveNFe = FuncoesCompras.getChaveCompra(con, iCodDocto);
				} else {
					chaveNFe = FuncoesVendas.getChaveVenda(con, iCodDocto);
				}
				
				if (sCodDocFisc.equals("65")) {
					arqNFeProc = Aplicativo.pastaXmlProcNFCe + "/" + sMesAno + "/" + chaveNFe + "-nfce.xml";
					arqEnvEvento = Funcoes.arquivoMes(Aplicativo.pastaXmlEventoNFCe, sMesAno, "EnvEventoNFe" + codEvento + chaveNFe + ".xml");
				} else {
					arqNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
					arqEnvEvento = Funcoes.arquivoMes(Aplicativo.pastaXmlEvento, sMesAno, "EnvEventoNFe" + codEvento + chaveNFe + ".xml");
				}
				
				// NFeProc lookup for the note's own key in the processed folder.
				File fArq1 = new File(arqNFeProc);

				// Se o arquivo NFeProc não existe no computador, Buscar no Repositório de XML
				if (!fArq1.exists()) {
					// The repository copy is restored into the current distribution path when
					// found.
					File fArq2 = new File(arquivoXmlNFeRepos);
					if (fArq2.exists()) {
						Funcoes.mensagemTemp("Buscando NF-e de distribuição no Repositório - Aguarde...", "Emissor "+EspNF, 3);
						String sXmlNFeProc = FuncoesNFe400.arqXmlToString(arquivoXmlNFeRepos);
						Funcoes.gravaArq(arquivoXmlNFeProc, sXmlNFeProc);
						
						// Gravando copias do Xml
						gravaCopiasArquivos(arquivoXmlNFeProc, sXmlNFeProc);		
					}
				}
				
				// No XML anywhere: key, UF, CNPJ and protocol come from the stored record, and a
				// missing protocol aborts.
				if (!fArq1.exists()) {
					// Não encontrou o XML da NF local nem no repositório. Então pegar os
					// dados direto do cadastro, se possível (os seguintes campos: chave, protocolo, emitCNPJ, emitCUF).
					if (!dadosEventoDoCadastro(iCodDocto, tpNF, true, arqNFeProc)) {
						return(null);
					}
				} else {
					// Encontrado XML da Nota. Ler conteúdo do NFeProc utilizando o JaxB
					TNfeProc nfeProc = FuncoesNFe400.xmlToTNfeProc400(arqNFeProc);
					String chaveNFeProc = nfeProc.getProtNFe().getInfProt().getChNFe(); 
					
					// Atualiza Variáveis Globais com dados do NFeProc
					// ====================================================================================
					if (chaveNFeProc == null) {
						Funcoes.mensagemErro(emissor, "Chave de acesso inexistente no arquivo NfeProc!\n" + "Arquivo XML: " + arqNFeProc);
						return(null);						
					}
					// The key in the file must match the document key, otherwise null is returned.
					if (!chaveNFe.equals(chaveNFeProc)) {
						Funcoes.mensagemErro(emissor, "Chave de acesso da Venda diverge da chave de acesso no arquivo NfeProc!\n" + "Chave da Venda: " + chaveNFe +"\nChave no arquivo NFeProc: "+nfeProc.getProtNFe().getInfProt().getChNFe());
						return(null); // Erro - Chave de acesso diverge da chave no arquivo NFeProc
					}
					
					emitCUF = nfeProc.getNFe().getInfNFe().getIde().getCUF();
					emitCNPJ = nfeProc.getNFe().getInfNFe().getEmit().getCNPJ();
					nProt = nfeProc.getProtNFe().getInfProt().getNProt();
				}
			}
			
			xJust = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(sTexto.trim()));
			
			// Atualizada descrição do Evento
			if (codEvento.equals("110111")) {
				DescEvento = "Cancelamento";
			} else if (codEvento.equals("210200")) {
				DescEvento = "Confirmacao da Operacao";
			} else if (codEvento.equals("210210")) {
				DescEvento = "Ciencia da Operacao";
			} else if (codEvento.equals("210220")) {
				DescEvento = "Desconhecimento da Operacao";
			} else if (codEvento.equals("210240")) {
				DescEvento = "Operacao nao Realizada";
			}
			
			// Any 2102xx event forces cUF 91.
			if (codEvento.startsWith("2102")) emitCUF = "91"; // Eventos 210200, 210210, 210220 e 210240 - cUF para 91;
			
			String sVersaoEvento = "1.00";
			// ================================================================================================
			
			// Preenche o objeto Evento
			TEvento evento = new TEvento();
			evento.setVersao(sVersaoEvento);
			evento.setInfEvento(informacoesRegistroEvento());
			
			// Preenche o objeto Envio do Evento
			TEnvEvento envEvento = new TEnvEvento();
			envEvento.setVersao(sVersaoEvento);
			envEvento.setIdLote("1");
			envEvento.getEvento().add(evento);
			
			// Converte objeto Envio do evento em string
			String xmlEvento = FuncoesNFe400.TEnvEventoToString400(envEvento);

			// No cancelamento, nProt e xJust são inseridos manualmente dentro de detEvento
			if (codEvento.equals("110111")) {
				// Cancellation: the marshalled closing tags are cut, nProt and xJust are appended
				// inside detEvento, and the tags are restored.
				xmlEvento = xmlEvento.replace("</detEvento></infEvento></evento></envEvento>","");

				StringBuilder xml = new StringBuilder();
				xml.append(xmlEvento);
				if (FuncoesNFe400.campoValido(nProt)) {
					xml.append("<nProt>" + nProt + "</nProt>");
				}
				if (FuncoesNFe400.campoValido(xJust)) {
					xml.append("<xJust>" + xJust + "</xJust>");
				}
				xml.append("</detEvento></infEvento></evento></envEvento>");
				
				// The file path is returned only when the write succeeds.
				if (Funcoes.gravaArq(arqEnvEvento, xml.toString())) {
					if (NivelMensagens > 1) {
						Funcoes.mensagemTemp("XML envEvento gerado com sucesso!", "Emissor " + EspNF, 4);
					}

					// Gravando copias do Xml
					gravaCopiasArquivos(arqEnvEvento, xml.toString());
					sRetorno = arqEnvEvento;
				} else {
					Funcoes.mensagemErro(emissor, "Xml processado, porem não foi possível grava-lo na pasta!");
				}
				
			} else {
				if (Funcoes.gravaArq(arqEnvEvento, xmlEvento)) {
					if (NivelMensagens > 1) {
						Funcoes.mensagemTemp("XML envEvento gerado com sucesso!", "Emissor " + EspNF, 4);
					}

					// Gravando copias do Xml
					gravaCopiasArquivos(arqEnvEvento, xmlEvento);
					sRetorno = arqEnvEvento;
				} else {
					Funcoes.mensagemErro(emissor, "Xml processado, porem não foi possível grava-lo na pasta!");
				}
			}
			// ================================================================================================
		} catch (Exception e) {
			mensagem(emissor, "Erro - Gerando XML envEvento:\n" + e.toString(), "E", true, e);
			e.printStackTrace();
		}
		
		return(sRetorno);
	}
	
	public void setEmitirDANFe(boolean opcao) {
		bEmitirDANFe = opcao;
	}

	public void setVisualizarDANFe(boolean opcao) {
		bVisualizarDANFe = opcao;
	}

	public void setImprimeDANFeAposAutoriz(boolean opcao) {
		bImprimeDANFeAposAutoriz = opcao;
	}

	public static String getArquivoXmlEnvNFe() {
		return arquivoXmlEnvNFe;
	}

	public static String getArquivoXmlEnvNFeAssin() {
		return arquivoXmlEnvNFeAssin;
	}

	public static String getArquivoXmlRetEnvNFe() {
		return arquivoXmlRetEnvNFe;
	}

	public static String getArquivoXmlConsSitNFe() {
		return arquivoXmlConsSitNFe;
	}

	public static String getArquivoXmlConsResEnvNFe() {
		return arquivoXmlConsResEnvNFe;
	}

	public static String getArquivoXmlConsNFe() {
		return arquivoXmlConsNFe;
	}

	public static String getArquivoXmlNFeProc() {
		return arquivoXmlNFeProc;
	}

	public static String getArquivoXmlNFeRepos() {
		return arquivoXmlNFeRepos;
	}

	public static String getArquivoXmlNFeProcNuvem() {
		return arquivoXmlNFeProcNuvem;
	}

	public static String getArquivoErrosGerac() {
		return arquivoErrosGerac;
	}

	public static String getArquivoErrosValid() {
		return arquivoErrosValid;
	}

	public static String getNomeArqXmlNFeProc() {
		return nomeArqXmlNFeProc;
	}

	public static String getNomeArqDANFe() {
		return nomeArqDANFe;
	}

	public static String getDriveServidor() {
		return driveServidor;
	}

	public static String getDriveServidor1() {
		return driveServidor1;
	}

	/**
	 * Event Id is "ID" + 6-digit code + 44-digit key + "01" (sequence 1), 54 characters; the
	 * environment comes from AmbienteNFe.
	 */
	private TEvento.InfEvento informacoesRegistroEvento() {
		TEvento.InfEvento infEvento = new TEvento.InfEvento();
		try {
			infEvento.setId("ID" + codEvento + chaveNFe + "01");
			infEvento.setCOrgao(emitCUF);
			infEvento.setTpAmb(Aplicativo.AmbienteNFe);
			boolean CNPJ = true;
			if (CNPJ) {
				infEvento.setCNPJ(emitCNPJ);
			} else {
				infEvento.setCPF("00000000000");
			}
			infEvento.setChNFe(chaveNFe);
			infEvento.setDhEvento(FuncoesNFe400.formatarDataEvento());
			infEvento.setTpEvento(codEvento);
			infEvento.setNSeqEvento("1");
			infEvento.setVerEvento("1.00"); // versão do leiaute específico
			infEvento.setDetEvento(dadosEvento());
		} catch (Exception e) {
			mensagem(emissor, "Erro - Gerando informações Registro Evento!\n"+e.toString(), "E", true, e);
			e.printStackTrace();
		}
		
		return infEvento;
	}

	/**
	 * detEvento carries only version and description; cancellation fields are added as text later.
	 */
	private TEvento.InfEvento.DetEvento dadosEvento() {
		TEvento.InfEvento.DetEvento detEvento = new TEvento.InfEvento.DetEvento();
		detEvento.setVersao("1.00");
		detEvento.setDescEvento(DescEvento);
		return detEvento;
	}

	/**
	 * Fills emitCUF, emitCNPJ and nProt from a 44-digit stored key: UF from characters 0-1 and
	 * CNPJ from 6-19. With bExigeProtocolo an empty protocol fails with a message.
	 */
	private boolean dadosEventoDoCadastro(int iCodDocto, String tpNF, boolean bExigeProtocolo, String arqNFeProc) {
		String sChave = chaveNFe == null ? "" : chaveNFe.trim();

		if (sChave.matches("\\d{44}")) {
			String sProt = "0".equals(tpNF) ? FuncoesCompras.getNumProtNFe(con, iCodDocto)
					: FuncoesVendas.getNumProtNFe(con, iCodDocto);
			sProt = sProt == null ? "" : sProt.trim();
			if (bExigeProtocolo && sProt.length() == 0) {
				mensagem(emissor, "Erro - Arquivo XML: " + arqNFeProc + " não encontrado neste terminal e a nota não tem o protocolo de autorização gravado!"
						+ "\nConsulte a nota na SEFAZ para atualizar o protocolo ou use o terminal que a emitiu.","E", false);
				return false; // Arquivo XMl NFeProc não encontrado e nota sem protocolo gravado
			}

			// Popula as variáveis globais
			emitCUF = sChave.substring(0, 2); // Código de estado do UF IBGE
			emitCNPJ = sChave.substring(6, 20); // CNPJ
			nProt = sProt;
			return true;

		} else {
			mensagem(emissor, "Erro - Arquivo XML: " + arqNFeProc + " não encontrado e a chave de acesso gravada na nota é inválida!"
					+ "\nChave: " + sChave,"E", false);
			return false; // Arquivo XMl NFeProc não encontrado e chave de acesso inválida
		}
	}

	/**
	 * Builds a correction-letter (CCe) envEvento for a model 55 note; paths always use the NF-e
	 * folders. Key, UF, CNPJ and protocol come from the NFeProc, its repository copy, or the
	 * stored record. A key mismatch is only reported. Writes the file and returns its path, or
	 * null.
	 */
	public String gerarXmlEnvCCe(int iCodDocto, String sCodEvento, String sTexto, String sChaveNFe, String tpNF, String sIDLote, String sSeqEvento) {
		String sRetorno = null;
		String arqNFeProc = "";
		String arqNFeRepos = "";
		String arqEnvEvento = "";
		
		try {
			String sMesAno = Funcoes.dataMMAAAA(new java.util.Date());
			// The folder month is always the document's emission month.
			if (tpNF.equals("0")) {
				sMesAno = Funcoes.dataMMAAAA(FuncoesCompras.getDtEmitCompra(con, iCodDocto));
			} else {
				sMesAno = Funcoes.dataMMAAAA(FuncoesVendas.getDtEmitVenda(con, iCodDocto));
			}
			
			if (NivelMensagens>0) Funcoes.mensagemTemp("Gerando XML EnvEvento CCe da "+EspNF+" - Aguarde...", "Emissor CCe", 3);
						
			codEvento = sCodEvento;
			if (tpNF.equals("0")) {
				chaveNFe = FuncoesCompras.getChaveCompra(con, iCodDocto);
			} else {
				chaveNFe = FuncoesVendas.getChaveVenda(con, iCodDocto);
			}
			
			arqNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
			arqNFeRepos = Aplicativo.pastaXmlRepos + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
			arqEnvEvento = Funcoes.arquivoMes(Aplicativo.pastaXmlEvento, sMesAno,"EnvEventoNFe" + codEvento + chaveNFe + ".xml");
				
			File fArq1 = new File(arqNFeProc);

			// Se o arquivo xml da NF não existe no computador, e existe no repositório de xml, então buscar...
			if (!fArq1.exists()) {
				Funcoes.mensagemTemp("XML da " + EspNF + " não encontrada!", "Emissor CCe", 3);
				File fArq2 = new File(arqNFeRepos);
				// The repository copy is restored into the processed folder when found.
				if (fArq2.exists()) {
					Funcoes.mensagemTemp("Buscando NF-e de distribuição no Repositório - Aguarde...", "Emissor CCe", 3);
					String sXmlNFeProc = FuncoesNFe400.arqXmlToString(arqNFeRepos);
					Funcoes.gravaArq(arqNFeProc, sXmlNFeProc);
			}
		}
			
		// No XML: stored record data, with the protocol not required.
		if (!fArq1.exists()) {
				// Não encontrou o XML da NF local nem no repositório. Então pegar os
				// dados direto do cadastro, se possível (os seguintes campos: chave, protocolo, emitCNPJ, emitCUF).
				if (!dadosEventoDoCadastro(iCodDocto, tpNF, false, arqNFeProc)) {
					return (null);
				}
			} else {
				// Encontrado XML da Nota. Ler conteúdo do NFeProc utilizando o JaxB
				TNfeProc nfeProc = FuncoesNFe400.xmlToTNfeProc400(arqNFeProc);
				// Atualiza Variáveis Globais com dados do NFeProc
				// ====================================================================================
			if (!chaveNFe.equals(nfeProc.getProtNFe().getInfProt().getChNFe())) {
				mensagem(null, "Chave de acesso da Venda diverge da chave de acesso no arquivo NfeProc!\n" + "Chave da Venda: " + chaveNFe +"\nChave no arquivo NFeProc: "+nfeProc.getProtNFe().getInfProt().getChNFe(),"E", false);
				}
			
			emitCUF = nfeProc.getNFe().getInfNFe().getIde().getCUF();
			emitCNPJ = nfeProc.getNFe().getInfNFe().getEmit().getCNPJ();
			nProt = nfeProc.getProtNFe().getInfProt().getNProt();
		}
			
		xJust = FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(sTexto.trim()));
			
			// Atualizada descrição do Evento
			if (codEvento.equals("110110")) DescEvento = "Carta de Correcao";

		// Preenche o objeto Evento
			br.com.swconsultoria.nfe.schema.envcce.TEvento evento = new br.com.swconsultoria.nfe.schema.envcce.TEvento();
		evento.setVersao("1.00");
			evento.setInfEvento(informacoesRegistroCCe(sSeqEvento));
		
		// Preenche o objeto Envio do Evento
			br.com.swconsultoria.nfe.schema.envcce.TEnvEvento envEvento = new br.com.swconsultoria.nfe.schema.envcce.TEnvEvento();
		envEvento.setVersao("1.00");
			// The batch id comes from the caller.
			envEvento.setIdLote(sIDLote);
		envEvento.getEvento().add(evento);
			
			// Converte objeto Envio do evento em string
		String xmlEvento = FuncoesNFe400.TEnvEventoCCeToString(envEvento);

			StringBuilder xml = new StringBuilder();
			xml.append(xmlEvento);
			if (Funcoes.gravaArq(arqEnvEvento, xml.toString())) {
				if (NivelMensagens > 1) {
				Funcoes.mensagemTemp("XML envEvento CCe gerado com sucesso!", "Emissor "+EspNF, 4);
				}
				
				// Gravando copias do Xml
				gravaCopiasArquivos(arqEnvEvento, xml.toString());
				sRetorno = arqEnvEvento;
			} else {
				mensagem(emissor, "Xml processado, porem não foi possível grava-lo na pasta!","E", false);
			}
			
		} catch (Exception e) {
			mensagem(emissor, "Erro - Gerando XML envCCe:\n" + e.toString(), "E", true, e);
			e.printStackTrace();
		}
		
		return (sRetorno);
	}
	
	/**
	 * Id is "ID" + code + key + two-digit sequence, default 01; the same sequence goes into
	 * nSeqEvento.
	 */
	private br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento informacoesRegistroCCe(String sSeqEvento) {
		br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento infEvento = new br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento();
		try {
			if (sSeqEvento == null || sSeqEvento.equals("")) sSeqEvento = "01";
			
			String sIDEvento = "ID" + codEvento + chaveNFe + Funcoes.strZero(sSeqEvento, 2);
			
			infEvento.setId(sIDEvento);
			infEvento.setCOrgao(emitCUF);
			infEvento.setTpAmb(Aplicativo.AmbienteNFe);

			boolean CNPJ = true;
			if (CNPJ) {
				infEvento.setCNPJ(emitCNPJ);
			} else {
				infEvento.setCPF("00000000000");
			}
			infEvento.setChNFe(chaveNFe);
			infEvento.setDhEvento(FuncoesNFe400.formatarDataEvento());
			infEvento.setTpEvento(codEvento);
			infEvento.setNSeqEvento(sSeqEvento);
			infEvento.setVerEvento("1.00"); // versão do leiaute específico
			infEvento.setDetEvento(dadosCCe());
			
		} catch (Exception e) {
			mensagem(emissor, "Erro - Gerando informações Registro Evento CCe!\n"+e.toString(), "E", true, e);
			e.printStackTrace();
		}
		
		return infEvento;
	}


    private br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento.DetEvento dadosCCe() {

        br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento.DetEvento detEvento = new br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento.DetEvento();
        detEvento.setVersao("1.00");
        detEvento.setDescEvento(DescEvento);
        detEvento.setXCorrecao( xJust );
        // xCondUso must carry this fixed legal text.
        detEvento.setXCondUso("A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.");

        return detEvento;
    }

    /**
     * Signs an event file into a copy with the _Ass.xml suffix using document type "4"; the model
     * defaults to 55 when unset.
     */
    public boolean assinarXMLEnvEvento( String arqEnvEvento ) {
        boolean bRetorno = false;
        try {

            Funcoes.mensagemTemp("Assinando XML EnvEvento CCe da " + EspNF + " - Aguarde...", "Emissor " + EspNF, 2);

            AssinarXml assinarXml = new AssinarXml();

            File fArq1 = new File( arqEnvEvento );
            if ( ! fArq1.exists() ) {
                Funcoes.mensagemErro(null, "Erro - Arquivo XML: " + arqEnvEvento + " não encontrado!");
                return false;
            }

            String arqEnvEventoAss = arqEnvEvento;
            arqEnvEventoAss = arqEnvEventoAss.replace(".xml","_Ass.xml");

            if ( ( CodDocFisc == null ) || CodDocFisc.equals("") )
                CodDocFisc = "55";

            bRetorno = assinarXml.assinar( arqEnvEvento, arqEnvEventoAss, "4", CodDocFisc );
            if ( bRetorno ) {
                Funcoes.mensagemTemp("XML EnviEvento:\n" + arqEnvEvento + "\nAssinado com sucesso!","Emissor " + EspNF,2);
            }
            else {
                Funcoes.mensagemInforma(null,"Erro - xml não assinado!");
            }

        } catch (Exception e) {
            if ( NivelMensagens > 0 ) {
                if ( CodDocFisc.equals("65") ) {
                    Funcoes.mensagemTemp("Erro - Assinando XML de Evento da " + EspNF + "!\n" + e.toString(),"Emissor " + EspNF,3);
                }
                else {
                    Funcoes.mensagemErro(emissor,"Erro - Assinando XML de Evento da " + EspNF + "!\n" + e.toString(), true, con, e );
                }
            }
            e.printStackTrace();
        }
        return bRetorno;
    }

    /**
     * Sends an event file to the given web service, records any rejection, shows cStat and motive
     * and saves the response. Returns true whenever a non-empty response arrived, accepted or not.
     */
    public boolean enviarXMLEnvEvento( String arqEnvEvento, String arqRetEnvEvento, String sEvento, String WebService ) {
        boolean bRetorno = false;
        try {
            Funcoes.mensagemTemp("Enviando o xml do Evento - Aguarde...", "Emissor " + EspNF, 4);

            EnviarXmlEvento enviarXmlEvento = new EnviarXmlEvento();
            File fArq1 = new File( arqEnvEvento );
            if ( ! fArq1.exists() ) {
                Funcoes.mensagemErro(null, "Erro - Arquivo XML: " + arqEnvEvento + " não encontrado!");
                return false;
            }

            String xmlRetEnvEvento = enviarXmlEvento.enviarXmlEnvEvento( arqEnvEvento, CodDocFisc, sEvento, WebService );
            if ( ( xmlRetEnvEvento == null ) || xmlRetEnvEvento.equals("") ) {
                if ( NivelMensagens > 0 ) {
                    if ( CodDocFisc.equals("65") ) {
                        Funcoes.mensagemTemp("Não obteve retorno para o envio do Evento da NF-e!", "Emissor " + EspNF, 3);
                    }
                    else {
                        Funcoes.mensagemErro(emissor, "Não obteve retorno para o envio do Evento da NF-e!" );
                    }
                }
                return false;
            }

            FuncoesNFe400.obtemRetorno( xmlRetEnvEvento );
            FuncoesNFe400.registraRejeicaoDoRetornoAtual("1");
            Funcoes.mensagemTemp("Retorno SEFAZ:"
                                    + "\nCódigo: " + FuncoesNFe400.getcStat()
                                    + "\nMotivo: " + FuncoesNFe400.getMotivo(), "Emissor " + EspNF, 2);

            Funcoes.gravaArq(arqRetEnvEvento, xmlRetEnvEvento ) ;
            bRetorno = true;
        } catch (Exception e) {
            if ( NivelMensagens > 0 ) {
                if ( CodDocFisc.equals("65") ) {
                    Funcoes.mensagemTemp("Erro - Enviando Evento da " + EspNF + "!\n" + e.toString(),"Emissor " + EspNF,3);
                }
                else {
                    Funcoes.mensagemErro(emissor,"Erro - Enviando Evento da " + EspNF + "!\n" + e.toString(), true, con, e );
                }
            }
            e.printStackTrace();
        }
        return bRetorno;
    }

    /**
     * Injects externally built result sets instead of setRsdaVenda; payment means are queried by
     * the document code. The sets are stored as given, so the caller positions their cursors.
     */
    public void getResultSet(ResultSet rsInfoEmp0, ResultSet rs, ResultSet rsRec0, ResultSet rsInfoAdic0, ResultSet rsFrete0, ResultSet rsMunic0 ) {
    	try {
            rsInfoEmp   = rsInfoEmp0;
            rsDocto     = rs;
            rsRec       = rsRec0;
            rsInfoAdic  = rsInfoAdic0;
            rsFrete     = rsFrete0;
            rsMunic     = rsMunic0;
            rsMeiosPag  = FuncoesVendas.getRsMeiosPag( rsDocto.getInt("CODDOCTO") );
		} catch ( Exception e ) {
            mensagem( emissor, "Erro - Recebendo dados da " + EspNF + "!\n"+ e.toString(), "E", true, e );
			e.printStackTrace();
		}
    }

    /**
     * Mirrors a written file onto up to two extra drives: a path with a drive letter at index 1
     * gets that letter replaced, otherwise the drive is prefixed, and a system-specific folder
     * segment is removed. A first drive whose root is missing returns at once, skipping the second
     * copy too.
     */
    public void gravaCopiasArquivos( String arquivo, String conteudo ) {

        if ( ( driveServidor != null ) && ! driveServidor.equals("")) {
            // primeira cópia
            File fArq1 = new File( driveServidor + ":" );
            if ( ! fArq1.exists() )
                return;

            String arqServidor = "";
            if ( arquivo.substring(1,2).equals(":") ) {
                arqServidor = driveServidor+arquivo.substring(1);
            }
            else {
                arqServidor = driveServidor+":"+arquivo;
            }
            // The folder segment removed depends on Aplicativo.iCodSis.
            if ( Aplicativo.iCodSis==1 ) {
                arqServidor = arqServidor.replace("/Datasystem","");
                arqServidor = arqServidor.replace("\\Datasystem","");
            }
            else {
                arqServidor = arqServidor.replace("/Newgrid","");
                arqServidor = arqServidor.replace("\\Newgrid","");
            }
            if ( ! arqServidor.equals("") ) {
                Funcoes.gravaArq( arqServidor, conteudo );
            }
        }

        if ( ( driveServidor1 != null ) && ! driveServidor1.equals("")) {
            // segunda cópia
            File fArq1 = new File( driveServidor1 + ":" );
            if ( ! fArq1.exists() )
                return;

            String arqServidor = "";
            if ( arquivo.substring(1,2).equals(":") ) {
                arqServidor = driveServidor1+arquivo.substring(1);
            }
            else {
                arqServidor = driveServidor1+":"+arquivo;
            }
            if ( Aplicativo.iCodSis==1 ) {
                arqServidor = arqServidor.replace("/Datasystem","");
                arqServidor = arqServidor.replace("\\Datasystem","");
            }
            else {
                arqServidor = arqServidor.replace("/Newgrid","");
                arqServidor = arqServidor.replace("\\Newgrid","");
            }
            if ( ! arqServidor.equals("") ) {
                Funcoes.gravaArq( arqServidor, conteudo );
            }
        }
    }

    public static void mensagemRetorno( int num ) {
	}

    /**
     * Routes messages by level and model: nothing at level 0, a timed message for NFC-e, an error
     * dialog (with details when asked) for type E, an information dialog otherwise.
     */
    private void mensagem( Component cComponente, String sMensagem, String sTipo, boolean bDetalhe, Exception erro ) {
		if ( NivelMensagens>0 ) {
            if ( CodDocFisc.equals("65") ) {
				Funcoes.mensagemTemp( sMensagem, "Emissor "+EspNF, 3);
            }
			else if ( sTipo.equals("E") ) {
                if ( bDetalhe )
                    Funcoes.mensagemErro( cComponente, sMensagem, true, con, erro );
                else
                    Funcoes.mensagemErro( cComponente, sMensagem );
            }
			else {
				Funcoes.mensagemInforma( cComponente, sMensagem );
			}
		}
    }
    /**
     * Same routing, with no exception passed to the detail dialog.
     */
    private void mensagem( Component cComponente, String sMensagem, String sTipo, boolean bDetalhe ) {
		if ( NivelMensagens>0 ) {
            if ( CodDocFisc.equals("65") ) {
				Funcoes.mensagemTemp( sMensagem, "Emissor "+EspNF, 3 );
            }
			else if ( sTipo.equals("E") ) {
                if ( bDetalhe )
                    Funcoes.mensagemErro( cComponente, sMensagem, true, con, null );
                else
                    Funcoes.mensagemErro( cComponente, sMensagem );
            }
			else {
				Funcoes.mensagemInforma( cComponente, sMensagem );
			}
		}
    }

    /**
     * Exposes the last signature result.
     */
    public boolean assinada() {
		return bAssinada;
    }
  
  
  
}
