package erp.nfe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesVendas;
import erp.nfe.objetosV400.AssinarXml1;
import erp.nfe.objetosV400.ConsultarResEnvNFe;
import erp.nfe.objetosV400.ConsultarSitNFe;
import erp.nfe.objetosV400.EnviarXml;
import erp.nfe.objetosV400.GerarNFeProc;
import erp.nfe.objetosV400.ValidarXml;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Every field is static, so all instances share one document context and the flags from its last
 * send or query. The methods read tpNF, CodDocFisc, EspNF, rsDocto and the file paths as they
 * stand, and expect them to be set for the current document first.
 */
public class EmissorNFeNFCe400 {
        
    /**
     * At 0 only errors are shown; above 0 progress messages appear; above 1 success details and
     * SEFAZ replies are shown as well.
     */
    private static int NivelMensagens = 0;

    /**
     * These four flags hold the outcome of the last call to analisarRetornoNFe. They stay set
     * between calls until a later send or query overwrites them.
     */
    private static boolean bAutPrim = false;
    private static boolean bAutorizada = false;
    private static boolean bNaoAutorizada = false;
    private static boolean bEmProcessamento = false;
    
    public static Connection con = null;
    
    private static ResultSet rsDocto = null;
    private static String tpNF = "";
    private static String CodDocFisc = "";
    private static String EspNF = "";
    
    public static String arquivoXmlEnvNFeAssin = "";
    public static String arquivoXmlRetEnvNFe = "";
    public static String arquivoXmlConsSitNFe = "";
    public static String arquivoXmlConsResEnvNFe = "";
    public static String arquivoXmlConsNFe = "";
    public static String arquivoXmlNFeProc = "";
    public static String arquivoXmlNFeRepos = "";
    public static String arquivoErrosValid = "";

    private static String EVENTO = "";
        
    private static Component emissor = null;
    


    /**
     * Checks the signed envio XML against the 4.00 schema. Only a valid file moves the document to
     * status "V"; a missing XSD or XML returns false without touching the status.
     */
    public boolean validarXMLEnvNFe() {
        
        boolean bRetorno = false;
        
        try {
            if (NivelMensagens>0) Funcoes.mensagemTemp("Validando a " + EspNF + " - Aguarde...","Emissor " + EspNF, 2);
            
            String xsd = Aplicativo.pastaSistema;
            // Model 65 takes its schema from the nfce folder, and every other model from the nfe
            // folder, under the same relative path.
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
            // Old errors are removed first, so that mostraArq never shows errors from an earlier
            // validation when this one fails.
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
     * Signs the inutilização XML read from pastaXmlInut. It returns true only when signing
     * finishes without an exception; the signed text is shown but not written to disk.
     */
    public boolean assinarXMLInitNFe() {
        
        boolean bRetorno = false;
        String xmlInutNFeAssinado;
        
        try {
            AssinarXml1 assinarXml = new AssinarXml1();

            // EVENTO is set before signing; signing and EVENTO share this class's static state.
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
     * Sends the signed envio XML. It gives up quietly on a missing access key, no internet or an
     * empty reply. On success it locks the purchase or sale and sets status "E".
     */
    public boolean enviarXMLEnvNFe() {
        
        boolean bRetorno = false;
        
        try {
            String sChaveNFe = "";
            // tpNF "0" means a purchase document, so the key comes from FuncoesCompras; any other
            // value reads it from FuncoesVendas. The same split is used for lock, receipt and
            // situation lookups.
            if (tpNF.equals("0")) {
                sChaveNFe = FuncoesCompras.getChaveCompra(con,rsDocto.getInt("CODDOCTO"));          
            } else {
                sChaveNFe = FuncoesVendas.getChaveVenda(con,rsDocto.getInt("CODDOCTO"));
            }
            if (sChaveNFe==null || sChaveNFe.equals("")) {
                Funcoes.mensagemTemp("NF sem Chave de acesso! - Não será enviada!", "Emissor " + EspNF,3);
                return (bRetorno);
            }
            
            // A cached true skips the connectivity check; only a cached false triggers
            // verificaInternet, and a successful check updates the cache.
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
            // The message level of this emitter is passed through the global Aplicativo level for
            // the transmit call, then the previous global value is put back.
            Aplicativo.setNivelMensagens(NivelMensagens);

            String xmlEnviNFeRetorno = enviarXml.transmitir(arquivoXmlEnvNFeAssin, CodDocFisc);
            // Restaura o nivel de mensagens original
            Aplicativo.setNivelMensagens(nivel);

            // An empty reply means nothing came back, so no reply file is written and no flags
            // change.
            if (xmlEnviNFeRetorno == null || xmlEnviNFeRetorno.equals("")) return (bRetorno);
            
            Funcoes.gravaArq(arquivoXmlRetEnvNFe, xmlEnviNFeRetorno);
            gravaCopiasArquivos(arquivoXmlRetEnvNFe, xmlEnviNFeRetorno );
            
            // obtemRetorno fills the cStat and motivo that getcStat and getMotivo return in the
            // failure message below.
            FuncoesNFe400.obtemRetorno(xmlEnviNFeRetorno);

            boolean[] abRetorno = FuncoesNFe400.analisarRetornoNFe(xmlEnviNFeRetorno, EspNF, rsDocto.getInt("CODDOCTO"), tpNF,"1",Aplicativo.NivelMensagens);

            // Array order from analisarRetornoNFe: 0 authorized, 1 not authorized, 2 authorized on
            // the first send, 3 in processing, 4 call succeeded.
            bAutorizada = abRetorno[0];
            bNaoAutorizada = abRetorno[1];
            bAutPrim =  abRetorno[2];
            bEmProcessamento = abRetorno[3];
            bRetorno = abRetorno[4];
            
            if (bRetorno) {
                if (tpNF.equals("0")) {
                    // The purchase or sale is locked ("S") as soon as the batch is accepted,
                    // whatever the authorization outcome.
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
     * Asks SEFAZ for the situation by access key. Here the return value is the authorized flag
     * (index 0), not the success flag that the send and receipt queries return.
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
            // The first query passes a null iCodEstado. Only when its reply is null or empty is
            // the query repeated with 99; a second empty reply returns false.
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
            // The declaration is prepended before saving, so the file on disk starts with a UTF-8
            // header; the receipt query saves its reply without one.
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            xml.append(xmlRetorno);

            Funcoes.gravaArq(arquivoXmlConsSitNFe, xml.toString());
            // arquivoXmlConsNFe always holds the latest reply, from either query, and gerarNFeProc
            // reads it from there.
            Funcoes.gravaArq(arquivoXmlConsNFe, xml.toString());
            gravaCopiasArquivos(arquivoXmlConsSitNFe, xml.toString() );

            // Cleared before analysis, so a reply that leaves these flags unset does not keep
            // values from an earlier call.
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
     * Queries the batch result by the stored receipt number. A blank receipt or an empty reply
     * returns false before any file is written or any flag changes.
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
     * Builds the distribution XML from the signed envio and the latest query reply, then writes it
     * to the proc and repository paths. Model 65 may proceed without the reply file.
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
                // For model 65 a missing reply file is not an error here; generation proceeds with
                // only the signed envio.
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
            
            if (xmlNFeProc.equals("")) {
                Funcoes.mensagemTemp("Erro - Arquivo do xml Processado não foi gerado!","Emissor " + EspNF, 4);
                return (bRetorno);
            }
                        
            if (CodDocFisc.equals("65")) {
                // With offline NFC-e on, the file goes only to the xml-offline folders, made by
                // swapping the folder name inside the proc and repository paths.
                if(Aplicativo.OfflineNFCe.equals("S")) {
                    String sPasta = arquivoXmlNFeProc;
                    Funcoes.gravaArq(sPasta.replace("xml-proc", "xml-offline"), xmlNFeProc);
                    gravaCopiasArquivos(sPasta.replace("xml-proc", "xml-offline"), xmlNFeProc );
                    
                    // Compares only the first character of each path. An empty path throws here,
                    // the catch reports it, and the method returns false.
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

        // Uses the given XML path, a null argument and printing enabled.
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
        
        // Prints from the distribution XML written by gerarNFeProc.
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
        
        // Status "P" marks a preview from the signed envio XML, before any authorization.
        boolean bRetorno = emitirDANFE(bVisualizar, arquivoXmlEnvNFeAssin, "P", iCodDocto, null, bImprime);
        
        return (bRetorno);        
    }

    
}
