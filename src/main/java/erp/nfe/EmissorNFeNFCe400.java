package erp.nfe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.math.BigDecimal;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.ResultSet;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

public class EmissorNFeNFCe400  {                              

	/**
	 * All state is static, so every instance and every call shares the same document, result sets
	 * and flags. Only one note can be processed at a time.
	 */
	private static int iCodEmp = 0;
        private static int iCodFilial = 0;
        private static int NivelMensagens = 0;
	private static boolean bChaveGerada=false, bGerada=false, bAssinada=false, bValidada=false;
        private static boolean bAutPrim=false, bAutorizada=false,bNaoAutorizada=false, bDANFEEmit=false;
        private static boolean bEnviada=false, bProcessada=false,bEmProcessamento=false;
        private static boolean bGeradaNFeProc=false,bEmailEnviado=false,bFrete=false;
        private static boolean bRec=false,bPag=false,bEmitFat=false;
        private static boolean bDoctoCompraRef=false;
        private static boolean bEmitirDANFe=true,bVisualizarDANFe=false,bImprimeDANFeAposAutoriz=true,bAtualizaDatasNFe=true;
	public static Connection con=null;
	private static ResultSet rsInfoEmp=null,rsDocto=null,rsItLote=null,rsRec=null,rsPag=null;
	private static ResultSet rsInfoAdic=null,rsFrete=null,rsMunic=null, rsMeiosPag=null;
	private static ResultSet rsDoctoVendaRef=null, rsDoctoCompraRef=null;
  /**
   * chaveNFe is reset per construction. The remaining strings and totals keep values from the
   * previous document until generation rewrites them.
   */
  private static String chaveNFe="",codigoNFe="",tpNF="";
  private static String CDV="",usarfretenfe="",CRT="",TipoMov="";
  private static String CodDocFisc="",EspNF="";
  private static boolean bIncFrete=false,bMensTrabTrib60=false,bMensTrabTrib20=false;
  private static boolean bMensTrabTrib30=false,bMensTrabTrib41=false,bGeraCredICMS=false,bMensDescIt=false;
  public static String codEvento ="", emitCUF="", emitCNPJ ="", DescEvento="";
  public static String  nProt="",xJust="";
  private static String sMenDescItem="";

	private static StringBuffer sErros = new StringBuffer();
        private static String CR="\r\n";
	public static String arquivoXmlEnvNFe="";
	public static String arquivoXmlEnvNFeAssin="";
  public static String arquivoXmlRetEnvNFe="";
	public static String arquivoXmlConsSitNFe="";
	public static String arquivoXmlConsResEnvNFe="";
	public static String arquivoXmlConsNFe="";
	public static String arquivoXmlNFeProc="";
  	public static String arquivoXmlNFeRepos="";
    	public static String arquivoXmlNFeProcNuvem="";
        public static String arquivoErrosGerac="";
        public static String arquivoErrosValid="";
        public static String nomeArqXmlNFeProc ="";
	public static String nomeArqDANFe ="";
	public static String driveServidor;
        public static String driveServidor1;
    private static String nomeQrCodeGerado="qr_code";
    private static String formatoQrCodeGerado="png";
    private static String sIndFinal="";
    private static String sIdDest="";
    private static String sIndIEDest="";
    private static String sDescFormaPag="outros";
    private static float fTotVlrCredICMS=0;
    private static double dVICMSDeson=0.00;
    private static double dVTFCPUFDest=0.00;
    private static double dVTISSQN=0.00;
    private static double dVTFCPUFRemet=0.00;
    private static double dVTFCPSTUFRemet=0.00;
    private static double dVTICMSUFDest=0.00;
    private static double dVTICMSUFRemet=0.00;
    private static double dVTFCPSTUF=0.00;
    private static String  sPFCPUFDest="2.00";
    private static String sVlrRecebido="";
    private static String sVlrTroco="";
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
	private static BigDecimal bSomaMeiosPag = new BigDecimal(0);
       private static int iCodCompra=0;
       private static int iCodVenda=0;
       private static final long TOLERANCIA_ATRASO_MS = 120000L;
       private static final long TOLERANCIA_ADIANTO_MS = 60000L;

    /**
     * Model "55" selects NFe and "65" selects NFCe. Any other code leaves EspNF as it was. Type
     * "C" is an entry (tpNF 0) and anything else is an exit (tpNF 1). The connection comes from
     * Aplicativo, and chaveNFe is cleared so the key is built anew.
     */
    public EmissorNFeNFCe400(Object comp,String coddocfisc,String tipo,String sTipoMov) {
            emissor=((Component)comp);
            CodDocFisc=coddocfisc;
            if (CodDocFisc.equals("55")) EspNF="NFe";
            else if (CodDocFisc.equals("65")) EspNF="NFCe";
            String tp="";
            if (tipo.equals("C")) {tpNF="0"; tp="Entrada";}
            else {tpNF="1"; tp="Saída";}
            TipoMov=sTipoMov;
            NivelMensagens=Aplicativo.NivelMensagens;
        chaveNFe="";
        if (NivelMensagens>1) Funcoes.mensagemTemp("Tipo de "+EspNF+": "+tipo+"-"+tp,"Emissor "+EspNF,2);
        con=Aplicativo.con;
    }
    /**
     * Only replaces the shared connection. The document type and window stay as set by an earlier
     * construction.
     */
    public EmissorNFeNFCe400(Connection con){
    	EmissorNFeNFCe400.con=con;
    }
    
    /**
     * When false, NFC-e reprocessing keeps the sale's original date and time instead of stamping
     * the current one.
     */
    public void setAtualizaDatas(boolean bAtualiza){
    	bAtualizaDatasNFe=bAtualiza;  
    }

  /**
   * Runs generation, signing, validation, sending, authorization query, the distribution file,
   * DANFE and email in that order. Each step depends on the file produced by the one before it.
   * Returns true only when the distribution file was built. DANFE and email problems are reported
   * but do not change the result.
   */
  public boolean processaNFeNFCe(boolean bverificaAutorizacao) {  
       
      boolean bRetorno=false;
    try {
      if (!verificaAutorizacao(bverificaAutorizacao)) {
          
        bGerada = gerarXMLEnvNFe();
        if ((!bGerada)||(bAssinada)) {
          if (NivelMensagens == 1) Funcoes.mensagemTemp(EspNF+" não foi gerada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
          if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, EspNF+" não foi gerada!!\nVerifique o problema e tente gerar novamente.");
          Aplicativo.setOcorr("Atenção: NFe não foi gerada!!");
          return false;
        }
        // Signing overwrites the generated file's state. The next check stops only when both
        // generation and signing report failure.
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
        bEnviada = enviarXMLEnvNFe();
        // NFC-e em contingência offline: gera a nota de distribuição sem aguardar autorização
        if ((CodDocFisc.equals("65")) && (Aplicativo.OfflineNFCe.equals("S"))) {
          // The status is set to "O" both before and after building the distribution file and
          // DANFE. The document ends in "O" whether or not those steps succeed, so it can be sent
          // later.
          FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "O",tpNF);
          bGeradaNFeProc = gerarNFeProc(rsDocto.getInt("CODDOCTO"));
          if (bGeradaNFeProc) {
            bDANFEEmit = emitirDANFeExt();
          }
          FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "O",tpNF);
          // In offline NFC-e mode a send failure is ignored. Success depends only on whether the
          // distribution file was built.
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
          // Waits one second after sending before the first situation query, so the authority has
          // time to register the batch.
          Funcoes.Timer(1);
          bProcessada = consultarSitNFe(rsDocto.getInt("CODDOCTO"));
          // Queries the batch result only when the send mode for this model is not "1" and the
          // situation query did not already resolve the note. With mode "1", the send is expected
          // to have answered on its own.
          if ((!(CodDocFisc.equals("55") && Aplicativo.TipoEnvioNFe.equals("1"))) && (!(CodDocFisc.equals("65") && Aplicativo.TipoEnvioNFCe.equals("1"))) && !bProcessada) {
            bProcessada = consultarResEnvNFe(rsDocto.getInt("CODDOCTO"));
          }
          // A second situation query is made whenever the note is still not authorized after the
          // result query.
          if (!bAutorizada) bProcessada = consultarSitNFe(rsDocto.getInt("CODDOCTO"));
          if (!bAutorizada) {
            if (NivelMensagens == 1) Funcoes.mensagemTemp(EspNF+" não foi autorizada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
            if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, EspNF+" não foi autorizada!!\nVerifique o problema e execute a consulta da "+EspNF+".");
            Aplicativo.setOcorr("Atenção: "+EspNF+" não foi autorizada!!");
            return false;
          }
          bGeradaNFeProc = gerarNFeProc(rsDocto.getInt("CODDOCTO"));
          bRetorno = true;
        }
      }
      // When verificaAutorizacao reports the note as already authorized, this test reads
      // bGeradaNFeProc as left by an earlier call. All flags are static and shared across
      // instances.
      if (!bGeradaNFeProc) {
        if (NivelMensagens == 1) Funcoes.mensagemTemp(EspNF+" de distribuição não foi gerada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
        if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, EspNF+" de distribuição não foi gerada!!\nVerifique o problema e tente gerar novamente.");
        Aplicativo.setOcorr("Atenção: "+EspNF+" de distribuição não foi gerada!!");
        return false;
      }
      bDANFEEmit = emitirDANFeExt();
      if (CodDocFisc.equals("55")) {
        // The email with the XML and DANFE is only sent for model 55. NFC-e goes to the consumer
        // without it.
        bEmailEnviado = enviarEmails(rsDocto.getString("PESSOADEST"),rsDocto.getString("NOMEDEST"),rsDocto.getString("EMAILDEST"),
                rsDocto.getInt("CODDOCTO"),rsDocto.getInt("DOCDOCTO"),nomeArqXmlNFeProc);
      }
      bRetorno = bGeradaNFeProc;
      if (bDANFEEmit) {
        if (NivelMensagens == 1) Funcoes.mensagemTemp("DA"+EspNF+" não foi gerada!!\nVerifique o problema e tente gerar novamente.","Emissor "+EspNF,3);
        if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, "DA"+EspNF+" não foi gerada!!\nVerifique o problema e tente gerar novamente.");
        Aplicativo.setOcorr("Atenção: DAN"+EspNF+" não foi gerada!!");
      }
      if (bEmailEnviado) {
        if (NivelMensagens == 1) Funcoes.mensagemTemp("Email com a "+EspNF+" e DA"+EspNF+" não foi enviado!!","Emissor "+EspNF,3);
        if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, "Email com a "+EspNF+" e DA"+EspNF+" não foi enviado!!");
        Aplicativo.setOcorr("Atenção: Email com a "+EspNF+" e DA"+EspNF+" não foi enviado!!");
      }
    } catch (Exception e) {
      if (NivelMensagens == 1) Funcoes.mensagemTemp("Erro - Processando "+EspNF+"!\n"+e.toString(),"Emissor "+EspNF,5);
      if (NivelMensagens > 1) Funcoes.mensagemErro(emissor, "Erro - Processando "+EspNF+"! - EmissorNFe.processaNFeNFCe()\n",true,con,e);
      Aplicativo.setOcorr("Erro: Processando "+EspNF+"! - EmissorNFeNFCe310.processaNFeNFCe()\n"+e.toString());
       e.printStackTrace();
    }
    return bRetorno;
  }
  /**
   * An NFC-e variant with no signing step and no email. Failures return false silently, and
   * exceptions are only printed, never shown to the user.
   */
  public boolean processaNFCe(boolean bverificaAutorizacao,boolean bcompleto) {
      boolean bRetorno=false;
      try {        
          if (!verificaAutorizacao(bverificaAutorizacao)) {
              	// A document already marked "E" or "O" is corrected and reloaded before the XML is
              	// rebuilt. For model 65 this means CFOP and, if enabled, the date and time. This
              	// keeps rsDocto consistent with the corrected sale.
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
        	 // Offline or without internet, the XML is generated but neither validated nor sent.
        	 // The method returns false and the note stays pending.
        	 if ((Aplicativo.OfflineNFCe.equals("S")) || (!Aplicativo.conexaointernet)) return false;
        	 if (!bGerada)  return false;
                 bValidada = validarXMLEnvNFe();
        	 // With bcompleto false the method stops after generating and validating, and returns
        	 // true even if validation failed. Callers use this to prepare the XML without
        	 // transmitting it.
        	 if (!bcompleto) return true;
                 if (!bValidada) return false;
                 bEnviada = enviarXMLEnvNFe();
                 // Allows up to three send attempts, limited by QtdTentatTransmNFCe. For example,
                 // 2 gives two attempts and 3 or more gives three.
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
                	 // Adds up to QtdTentatTransmNFCe - 1 extra situation queries, one second
                	 // apart. It stops as soon as the batch leaves processing or the note is
                	 // authorized. A value of 3 gives at most 3 queries in total.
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

        if (bEmitirDANFe) {
            // Without a window to show a preview, or when preview is off, the external DANFE
            // emission is used. For NFC-e it is tried up to three times.
            if (!(bVisualizarDANFe) || (emissor == null)) {
                bDANFEEmit = emitirDANFeExt();
                if (!bDANFEEmit) bDANFEEmit = emitirDANFeExt();
                if (!bDANFEEmit) bDANFEEmit = emitirDANFeExt();                   
            }
            else {
                bDANFEEmit = emitirDANFE(bVisualizarDANFe,Aplicativo.IDarqXml,"N",rsDocto.getInt("CODDOCTO")); 
            }
        }
        bRetorno = bGeradaNFeProc;
      } catch (Exception e) {e.printStackTrace();}
      return bRetorno;
  }   
  /**
   * The purchase counterpart of processaNFCe. Its DANFE uses mode "D" where NFC-e uses "N".
   */
  public boolean processaNFeCompra(boolean bverificaAutorizacao,boolean bcompleto) {
      boolean bRetorno=false;
      try {        
          if (!verificaAutorizacao(bverificaAutorizacao)) {
            // Purchase discount and totals are recalculated in the database before the document is
            // reloaded. The XML totals come from rsDocto, so the reload must follow the
            // corrections.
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
            if (!bcompleto) return true;
            if (!bValidada) return false;            
            bEnviada = enviarXMLEnvNFe();
            // Purchases always get three send attempts, without reading QtdTentatTransmNFCe.
            if (!bEnviada) bEnviada= enviarXMLEnvNFe();
            if (!bEnviada) bEnviada= enviarXMLEnvNFe();
            if (!bEnviada)  return false;
            bAutPrim=false;
            bAutorizada = false;
            Funcoes.Timer(1);
            bProcessada = consultarSitNFe(rsDocto.getInt("CODDOCTO"));
            if (bEmProcessamento) {
                // For purchases the extra queries are fixed at two, so there are at most 3 queries
                // in total.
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
                bDANFEEmit = emitirDANFE(bVisualizarDANFe,Aplicativo.IDarqXml,"D",rsDocto.getInt("CODDOCTO"));                
            }
        }
        bRetorno = bGeradaNFeProc;
      } catch (Exception e) {e.printStackTrace();}
      return bRetorno;
  }
  
  
  
}
