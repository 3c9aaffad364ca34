/*
 * Parses SEFAZ return XML for MDF-e documents, saves the resulting receipt, protocol and status in
 * table SPMDFE, and records any rejection so the user can be shown guidance. Parsing uses plain
 * substring search, not an XML parser. obtemRetorno, obtemRetDownload, obtemDadosMDFe and
 * obtemVersao each call inicializaCampos first and then fill the static fields, so the getters
 * only reflect the most recent parse. analisarRetornoMDFe runs obtemRetorno, picks an action by
 * cStat, writes the results through the setters, and ends with registraRejeicao. Other helpers
 * validate access keys, convert between JAXB objects and XML, draw QR code images, query SPMDFE
 * and its child tables, and copy an MDF-e within one database or between two connections.
 */
package erp.mdfe;

import br.com.swconsultoria.mdfe.schema_300.mdfeModalRodoviario.Rodo;
import br.com.swconsultoria.mdfe.schema_300.procMDFe.TMDFe;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import erp.funcoes.Funcoes;
import erp.funcoes.MakerSQL;
import erp.mdfe.objetos.BuildAllCacerts;
import erp.mdfe.objetos.ConsStatusServico;
import erp.nfe.OrientacaoRejeicao;
import erp.nfe.objetosV400.InfoCertificado;
import erp.telas.Aplicativo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.elsatia.componentes.ListaCampos;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The class holds no per-instance data; the static fields below act as one shared buffer that
 * every parse overwrites, so a getter must be read before the next parse call from any caller.
 */
public class FuncoesMDFe300 {

    private static String linha = "";
    private static String tpAmb;
    private static String verAplic;
    private static String dhRecbto;
    /**
     * Receipt number from the first nRec element; analisarRetornoMDFe reads it through getnRec
     * when the status is 103 and stores it with setReciboEnv.
     */
    private static String nRec = "";
    /**
     * Taken from the first nProt element anywhere in the text, so in a response holding a protocol
     * block it is that protocol's number; analisarRetornoMDFe saves it with setNumProtMDFe on
     * status 100.
     */
    private static String nProt;
    // Status do MDF-e consultado, envio, cancelamento ou inutilização
    private static String cStat;
    private static String xMotivo;
    // Status do protocolo/evento (infProt, infEvento ou retMDFe)
    private static String cStat2;
    private static String xMotivo2;
    // Dados extraídos do XML do MDF-e
    private static String coddocfisc;
    private static String serie;
    private static String nNF;
    private static String tpNF;
    /**
     * Set by obtemDadosMDFe, and by obtemRetDownload only when the response contains a retMDFe
     * block.
     */
    private static String chMDFe;
    // Dados do retorno da consulta cadastro (retConsCad)
    private static String UF;
    private static String IE;
    private static String CNPJ;
    private static String cSit;
    private static String indCredMDFe;
    private static String indCredCTe;
    private static String xNome;
    /**
     * Value of the versao attribute of an nfeProc root with its quotes stripped; only obtemVersao
     * fills it.
     */
    private static String versao;
    /**
     * Day/month/year form of the issue date-time, built from fixed positions of dhEmi; hEmi holds
     * the HH:mm:ss part and dhEmi the raw element text.
     */
    private static String dEmi;
    private static String hEmi;
    private static String dhEmi;
    /**
     * Same split as dEmi/hEmi, but taken from the dhSaiEnt element; no raw copy is kept.
     */
    private static String dSaiEnt;
    private static String hSaiEnt;
    /**
     * Reset to empty by inicializaCampos; the getDigestValue(String) overload returns its result
     * directly and does not store it here.
     */
    private static String DigestValue = "";
    /**
     * Positions of the opening and closing qrCode tags in the last XML passed to obtemDadosMDFe;
     * -1 when a tag is absent, 0 after inicializaCampos.
     */
    private static int indInicQRCode;
    private static int indFinalQRCode = 0;
    /**
     * QR code content with any CDATA wrapper kept; qrCode holds the same content with the wrapper
     * removed. Neither is reset by inicializaCampos.
     */
    private static String qrCodeCD;
    private static String qrCode;
    private static String xml1;
    private static String xml2;
    private static String cHashQRCode;

    // Constante para identificar o objeto Rodo
    private static final String RODO = "Rodo";

    /** Código da última rejeição registrada, ou vazio se não houve rejeição. */
    private static String rejCod = "";
    /** Mensagem original da rejeição, para exibir junto da orientação. */
    private static String rejMotivo = "";

    /**
     * Clears the recorded rejection. registraRejeicao only replaces an existing code when sTipoArq
     * is "1", so without this call an older rejection would survive into the next send or query.
     */
    public static void limpaRejeicao() {
        rejCod = "";
        rejMotivo = "";
    }

    /** Orientação correspondente à última rejeição registrada, ou null se não houver. */
    public static OrientacaoRejeicao getOrientacaoRejeicao() {
        // An empty code means nothing was recorded; the guidance object is built on demand from
        // the stored code and message each time.
        if (rejCod.length() == 0) {
            return null;
        }
        return OrientacaoRejeicao.deMdfe(rejCod, rejMotivo);
    }

    /**
     * Registra a rejeição (se houver) a partir dos campos do último retorno lido.
     */
    public static void registraRejeicaoDoRetornoAtual(String sTipoArq) {
        // Public entry for callers that parsed a return themselves, for example with obtemRetorno,
        // instead of going through analisarRetornoMDFe, which already calls registraRejeicao at
        // its end.
        registraRejeicao(sTipoArq);
    }

    /**
     * Registra a rejeição (se houver) extraída do retorno da SEFAZ. Usa
     * cStat/xMotivo do envio; quando este está vazio ou é 103, 104 ou 128 e o
     * protocolo/evento trouxe status (cStat2/xMotivo2), usa o do protocolo.
     * Só sobrescreve uma rejeição já registrada quando sTipoArq for "1".
     */
    private static void registraRejeicao(String sTipoArq) {
        // Starts from the request-level status. Example: cStat "104" with an infProt cStat2 of
        // "204" yields code 204 and xMotivo2 as the message, while cStat "217" with any cStat2
        // keeps 217 and xMotivo.
        String sCod = cStat;
        String sMot = xMotivo;

        // 103, 104 and 128 are the only request statuses that give way to the protocol or event
        // status, as does a blank cStat; a blank or null cStat2 never replaces anything.
        if (cStat2 != null && cStat2.trim().length() > 0
                && (sCod == null || sCod.trim().length() == 0 || sCod.trim().equals("103")
                        || sCod.trim().equals("104") || sCod.trim().equals("128"))) {
            sCod = cStat2;
            sMot = xMotivo2;
        }

        // Only codes that ehRejeicao accepts are recorded; any other code leaves the stored
        // rejection untouched, so a later success does not erase an earlier rejection.
        if (OrientacaoRejeicao.ehRejeicao(sCod)) {
            // The first rejection of a cycle is kept, except that a call with sTipoArq "1" always
            // overwrites. The code is trimmed, and a null message becomes empty so
            // getOrientacaoRejeicao never passes null.
            if (rejCod.length() == 0 || "1".equals(sTipoArq)) {
                rejCod = sCod.trim();
                rejMotivo = sMot == null ? "" : sMot;
            }
        }
    }

    //Método para inicializar as variaveis com valores vazios
    public static void inicializaCampos() {
        // Every parse method calls this first, so values from an earlier return never leak into
        // the next one. qrCodeCD, qrCode, xml1 and xml2 are not reset here and keep the values
        // from the last XML that had a qrCode element.
        tpAmb = "";
        verAplic = "";
        dhRecbto = "";
        nRec = "";

        nProt = "";

        cStat = "";
        xMotivo = "";

        cStat2 = "";
        xMotivo2 = "";

        coddocfisc = "";
        serie = "";
        nNF = "";
        tpNF = "";
        chMDFe = "";

        UF = "";
        IE = "";
        CNPJ = "";
        cSit = "";
        indCredMDFe = "";
        indCredCTe = "";
        xNome = "";

        versao = "";
        dEmi = "";
        hEmi = "";
        dhEmi = "";
        dSaiEnt = "";
        hSaiEnt = "";
        DigestValue = "";
        indInicQRCode = 0;
        indFinalQRCode = 0;
    }

    //Método para validar campos numericos em objetos da JAXB
    public static boolean campoValido(String campo) {
        // Returns false for null, for a blank string, and for the exact zero spellings listed
        // after trimming; anything else counts as valid. Example: " 0,00 " trims to "0,00" and is
        // invalid, while "0.000" or "0,5" are valid because only these exact strings are tested.
        boolean bRetorno = false;
        if (campo == null) {
            bRetorno = false;
        } else {
            if (campo.trim().equals("") || campo.trim().equals("0") || campo.trim().equals("00") || campo.trim().equals("0.00") || campo.trim().equals("0,00") || campo.trim().equals("-0.00") || campo.trim().equals("-0,00")) {
                bRetorno = false;
            } else {
                bRetorno = true;
            }
        }
        return bRetorno;
    }

    //Método para pegar o valor do digito verificador (cDV ou cdv)
    public static int modulo11(String chave) {
        // Weights run 2 to 9 starting from the rightmost character and wrap back to 2; the
        // weighted sum modulo 11 gives the remainder, and remainders 0 and 1 both map to digit 0.
        // Example: "123" gives 3·2 + 2·3 + 1·4 = 16, 16 % 11 = 5, digit 11 − 5 = 6. Characters are
        // not checked: each one is weighted by its code minus 48.
        int total = 0;
        int peso = 2;
        int resto;
        for (int i = 0; i < chave.length(); i++) {
            total = total + ((chave.charAt(chave.length() - 1 - i) - 48) * peso);
            peso++;
            if (peso == 10) {
                peso = 2;
            }
        }
        resto = total % 11;
        if (resto == 0 || resto == 1) {
            return 0;
        } else {
            return 11 - resto;
        }
    }

    //Método para lpad de um determinado campo
    public static String lpadTo(String input, int width, char ch) {
        // Trims, prepends ch until width is reached, then cuts to width keeping the leftmost
        // characters. Examples: ("  42", 5, '0') gives "00042"; ("123456", 4, '0') gives "1234". A
        // null input throws NullPointerException at trim.
        String strPad = "";
        StringBuffer sb = new StringBuffer(input.trim());
        while (sb.length() < width) {
            sb.insert(0, ch);
        }
        strPad = sb.toString();
        if (strPad.length() > width) {
            strPad = strPad.substring(0, width);
        }
        return strPad;
    }

    //Método para validar a chave MDFe
    public static boolean validaChaveMDFe(String sCnpjEmit, String sSerie, int iNumDoc, String sChaveMDFe, String dataAAMM, boolean bMens) {
        // A null or blank key fails with the "required" message. Checks then run in a fixed order
        // (length, digits only, check digit, CNPJ, number, series, optional year/month), and the
        // first failure returns false. Messages are shown only when bMens is true.
        sChaveMDFe = sChaveMDFe != null ? sChaveMDFe.trim() : null;
        if ((sChaveMDFe != null) && (!sChaveMDFe.equals(""))) {
            if (sChaveMDFe.length() != 44) {
                if (bMens) {
                    Funcoes.mensagemErro(null, "Tamanho inválido! A Chave deve ser composta de 44 caracteres!");
                }
                return false;
            }
            // Each character is parsed on its own; Integer.parseInt accepts only 0-9 for a single
            // character, so a letter, space or sign ends the check here.
            for (int i = 0; i < sChaveMDFe.length(); i++) {
                try {
                    Integer.parseInt(String.valueOf(sChaveMDFe.charAt(i)));
                } catch (Exception e) {
                    if (bMens) {
                        Funcoes.mensagemErro(null, "Chave MDFe inválida! A mesma deve ser composta somente de caracteres numéricos!");
                    }
                    return false;
                }
            }
            // The check digit uses the same rule as modulo11: weights 2 to 9 from the right over
            // the first 43 digits, compared with digit 44.
            String sChave = sChaveMDFe.substring(0, 43);
            int iSomaPonderacoes = 0;
            int iIndice = 2; //indíce(peso)
            for (int i = sChave.length() - 1; i >= 0; i--) {
                iSomaPonderacoes = iSomaPonderacoes + (Integer.parseInt(String.valueOf(sChave.charAt(i))) * iIndice++);
                if (iIndice > 9) {
                    iIndice = 2;
                }
            }
            // Example: a weighted sum of 100 gives 100 % 11 = 1, so the expected digit is 0; a sum
            // of 101 gives remainder 2 and expected digit 9.
            int iDV = iSomaPonderacoes % 11;
            if ((iDV != 0) && (iDV != 1)) {
                iDV = 11 - iDV;
            } else {
                iDV = 0;
            }
            if (iDV != Integer.parseInt(sChaveMDFe.substring(43, 44))) {
                if (bMens) {
                    Funcoes.mensagemErro(null, "Chave MDFe inválida! Digite novamente.");
                }
                return false;
            }
            // Substrings are 0-based and end-exclusive: characters 6-19 must equal the trimmed
            // sCnpjEmit exactly, so a CNPJ passed with dots or slashes fails here.
            if (!sChaveMDFe.substring(6, 20).equals(sCnpjEmit.trim())) {
                if (bMens) {
                    Funcoes.mensagemErro(null, "Chave MDFe inválida para o CNPJ do emitente informado!\nVerifique se a chave MDFe está correta.\nVerifique se o CNPJ do emitente é o mesmo informado na MDFe.");
                }
                return false;
            }
            // Number and series are compared as integers, so leading zeros do not matter: key
            // digits "000000123" match iNumDoc 123, and "001" matches sSerie " 1". A non-numeric
            // sSerie throws NumberFormatException out of the method, since only the digit loop is
            // inside a try.
            if (Integer.parseInt(sChaveMDFe.substring(25, 34)) != iNumDoc) {
                if (bMens) {
                    Funcoes.mensagemErro(null, "Chave MDFe inválida para o número do documento informado!\nVerifique se a chave MDFe está correta.\nVerifique se o número do documento é o mesmo informado na MDFe.");
                }
                return false;
            }
            if (Integer.parseInt(sChaveMDFe.substring(22, 25)) != Integer.parseInt(sSerie.trim())) {
                if (bMens) {
                    Funcoes.mensagemErro(null, "Chave MDFe inválida para a Série informada!\nVerifique se a chave MDFe está correta.\nVerifique se a Série é a mesma informada na MDFe.");
                }
                return false;
            }
            // A null dataAAMM skips this check; otherwise characters 2-5 of the key must equal the
            // trimmed value exactly.
            if (dataAAMM != null) {
                if (!sChaveMDFe.substring(2, 6).equals(dataAAMM.trim())) {
                    if (bMens) {
                        Funcoes.mensagemErro(null, "Chave MDFe inválida para a data informada!\nVerifique se a chave MDFe está correta.\nVerifique a data informada está correta.");
                    }
                    return false;
                }
            }
            return true;
        } else {
            if (bMens) {
                Funcoes.mensagemErro(null, "O campo 'Chave MDFe' é requerido!");
            }
            return false;
        }
    }

    // Método para converter de XML para Objeto
    public static <T> T xmlToObject(String xml, Class<T> classe) throws JAXBException {
        // Creates a new JAXBContext on every call. Unmarshalling with the declared class means the
        // root element name does not need to be mapped to it.
        JAXBContext context = JAXBContext.newInstance(classe);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return unmarshaller.unmarshal(new StreamSource(new StringReader(xml)), classe).getValue();
    }

    // Método para converter de Objeto para XML
    public static <T> String objectToXml(Object obj) throws Exception {
        JAXBContext context = null;
        JAXBElement<?> element = null;

        // Only objects whose simple class name is Rodo are supported; any other type throws before
        // anything is marshalled.
        String sNomeObj = obj.getClass().getSimpleName();
        if (sNomeObj.equals(RODO)) {
            context = JAXBContext.newInstance(Rodo.class);
        } else {
            throw new Exception("Objeto não mapeado no FuncoesMDFe:" + obj.getClass().getSimpleName());
        }

        // Output is unformatted, and JAXB_FRAGMENT stops the marshaller from writing its own
        // declaration, so the single UTF-8 header added below is the only one.
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        StringWriter sw = new StringWriter();
        // element is never assigned above, so the object itself is marshalled.
        marshaller.marshal(obj, sw);
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(sw.toString());

        return xml.toString();
    }

    //Método para analisar o retorno do MDFe da SEFAZ e gerar parecer referente ao mesmo, analise em array de boolean
    public static boolean[] analisarRetornoMDFe(String xmlRetorno, int iCodDocto, String sTipoArq, int NivelMensagens) {
        // Result indices: 0 authorized, 1 schema failure (215), 2 authorized on a call with
        // sTipoArq "1", 3 still processing (105), 4 step succeeded (receipt stored on 103, or
        // protocol stored on 100). NivelMensagens 1 shows mensagemTemp notices and values above 1
        // show mensagemInforma dialogs; lower values only log through setOcorr, except that an
        // unknown status that is not a rejection always opens a dialog.
        boolean bAutorizada = false; // Para identificar se o retorno é referente a MDFe já Aprovada pela SEFAZ
        boolean bNaoAutorizada = false;
        boolean bAutPrim = false; // Para identificar se a MDFe foi autorizada com sTipoArq = "1"
        boolean bEmProcessamento = false; // Para identificar se a MDFe está em processamento pela SEFAZ
        boolean bRetorno = false; // Para identificar se teve algum erro no processo de geração do retorno do MDFe da SEFAZ
        String sNumRec;
        String sNumProt;
        boolean[] abRetorno = new boolean[5];
        try {
            // Fills the static fields. The local cStat declared next shadows the field, so the 104
            // substitution below does not change what registraRejeicao reads later.
            obtemRetorno(xmlRetorno);
            String cStat = getcStat();
            // A 104 status is decided by the protocol's cStat2 when present; for example, cStat
            // 104 with an infProt cStat of 100 is handled by the authorized branch below.
            if (cStat.equals("104") && getcStat2() != null && getcStat2().trim().length() > 0) {
                cStat = getcStat2().trim();
            }
            sNumRec = getnRec();
            // 103 means a receipt was issued; the receipt is stored and status E recorded so a
            // later query can use it.
            if (cStat.equals("103")) {       // Lote recebido com sucesso
                if (NivelMensagens > 1) {
                    Funcoes.mensagemInforma(null, "Retorno SEFAZ:\nNúmero Protocolo do Recibo: " + sNumRec);
                }
                Aplicativo.setOcorr("Processado a Entrega do MDF-e ID: " + Aplicativo.IDarqXml + " Nº do Protocolo de Recebimento: " + sNumRec);
                // An empty receipt number stores nothing and leaves bRetorno false, even though
                // the status was 103.
                if ((sNumRec != null) && (!sNumRec.equals(""))) {
                    setReciboEnv(Aplicativo.con, iCodDocto, sNumRec);
                    setStatusMDFe(iCodDocto, "E");
                    bRetorno = true;
                } else {
                    bRetorno = false;
                }
            } else if (cStat.equals("100")) { // Autorizado o uso do MDF-e
                sNumProt = getnProt();
                if (NivelMensagens == 1) {
                    Funcoes.mensagemTemp("MDF-e Autorizada!", "Emissor MDF-e", 3);
                }
                if (NivelMensagens > 1) {        //Verifica o nivel das mensagens.
                    Funcoes.mensagemInforma(null, "MDF-e Autorizada!\nNº Protocolo: " + sNumProt);
                }
                Aplicativo.setOcorr("MDF-e Autorizada! ID: " + Aplicativo.IDarqXml + " - Nº Protocolo: " + sNumProt);
                // The protocol is written before status N because setStatusMDFe refuses N when no
                // protocol is stored; swapping these two calls would leave the status unchanged.
                if ((sNumProt != null) && (!sNumProt.equals(""))) {
                    setNumProtMDFe(Aplicativo.con, iCodDocto, sNumProt);
                    setStatusMDFe(iCodDocto, "N");
                    bAutorizada = true;
                    if (sTipoArq.equals("1")) {
                        bAutPrim = true;
                    }
                    bRetorno = true;

                } else {
                    bRetorno = false;
                }
            } else if (cStat.equals("105")) {    //Em Processamento
                if (NivelMensagens == 1) {
                    Funcoes.mensagemTemp("MDF-e em Processamento!\nAguardar um pouco e consultar novamente.", "Emissor MDF-e", 3);
                }
                if (NivelMensagens > 1) {          //Verifica o nivel das mensagens.
                    Funcoes.mensagemInforma(null, "MDF-e em Processamento!\nAguardar um pouco e consultar novamente.");
                }
                Aplicativo.setOcorr("MDF-e em Processamento! - ID: " + Aplicativo.IDarqXml);
                bEmProcessamento = true;
                bRetorno = false;
            } else if (cStat.equals("110")) {       //cStat 110 Denegada 
                if (NivelMensagens == 1) {
                    Funcoes.mensagemTemp("MDF-e Denegada!\nCódigo: " + cStat + "\nMotivo: " + getMotivo(), "Emissor MDF-e", 3);
                }
                if (NivelMensagens > 1) {
                    Funcoes.mensagemInforma(null, "MDF-e Denegada!\nCódigo: " + cStat + "\nMotivo: " + getMotivo());
                }
                Aplicativo.setOcorr("MDF-e Denegada! - ID: " + Aplicativo.IDarqXml + "\nCódigo: " + cStat + "\nMotivo: " + getMotivo());

                // A denied document gets status U and does not set abRetorno[1]; that flag is only
                // raised for the schema failure below.
                setStatusMDFe(iCodDocto, "U");
                bEmProcessamento = false;
                bRetorno = false;

            } else if (cStat.equals("215")) {       //cStat 215 Schema XML Errado 
                if (NivelMensagens == 1) {
                    Funcoes.mensagemTemp("MDF-e com Falha no schema XML!", "Emissor MDF-e", 3);
                }
                if (NivelMensagens > 1) {
                    Funcoes.mensagemInforma(null, "MDF-e com Falha no schema XML!");
                }
                Aplicativo.setOcorr("MDF-e com Falha no schema XML! - ID: " + Aplicativo.IDarqXml);
                // 215 is the only branch that sets the not-authorized flag; the database is not
                // touched.
                bNaoAutorizada = true;
                bEmProcessamento = false;
                bRetorno = false;

            } else {
                // Rejeições conhecidas não exibem mensagem aqui; a orientação é registrada em registraRejeicao.
                if (!OrientacaoRejeicao.ehRejeicao(cStat)) {
                    Funcoes.mensagemInforma(null, "MDF-e Não Processada!\nCódigo: " + cStat + "\nMotivo: " + getMotivo());
                }
                Aplicativo.setOcorr("MDF-e Não Processada! - ID: " + Aplicativo.IDarqXml + "\nCódigo: " + cStat + "\nMotivo: " + getMotivo());
                bEmProcessamento = false;
                bRetorno = false;
            }
        } catch (Exception e) {
            // Any exception, including a null xmlRetorno, ends up here with every flag still
            // false. registraRejeicao still runs afterwards with whatever fields obtemRetorno
            // managed to set before failing.
            if (NivelMensagens == 1) {
                Funcoes.mensagemTemp("Erro - Analisando o retorno do MDF-e!\n" + e.toString(), "Emissor MDF-e", 3);
            }
            if (NivelMensagens > 1) {
                Funcoes.mensagemErro(null, "Erro - Analisando o retorno do MDF-e!\n" + e.toString(), true, Aplicativo.con, e);
            }
            Aplicativo.setOcorr("Erro - Analisando o retorno do MDF-e na SEFAZ ID: " + Aplicativo.IDarqXml);
            e.printStackTrace();
        }
        //Captura o código e a mensagem de rejeição para mostrar orientação ao usuário.
        registraRejeicao(sTipoArq);
        // Preenche o array de retorno
        abRetorno[0] = bAutorizada;
        abRetorno[1] = bNaoAutorizada;
        abRetorno[2] = bAutPrim;
        abRetorno[3] = bEmProcessamento;
        abRetorno[4] = bRetorno;
        return abRetorno;
    }

    // Método para converter Document para String
    public static String DocumentToString(Document doc) throws TransformerException {

        // Uses a default identity Transformer; os.toString decodes the bytes with the platform
        // default charset.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();

        trans.transform(new DOMSource(doc), new StreamResult(os));
        String xml = os.toString();
        // Only CRLF pairs and the standalone="no" attribute are removed; lone LF line breaks are
        // kept.
        if (xml != null && !"".equals(xml)) {
            //remove quebras de linha geradas pelo transform
            xml = xml.replaceAll("\\r\\n", "");
            xml = xml.replaceAll(" standalone=\"no\"", "");
        }
        return xml;
    }

    // Método para converter String para Document
    public static Document StringToDocument(String xml) throws SAXException, IOException, ParserConfigurationException {

        // Parsing ignores namespaces, so element names keep any prefix as written. A document with
        // a DOCTYPE makes parse throw SAXException because of the feature set next.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setXIncludeAware(false);
        // Bloqueia DOCTYPE para evitar entidades externas
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // getBytes uses the platform default charset, which must agree with how the parser reads
        // the declared encoding for non-ASCII text to survive.
        Document document = builder.parse(new ByteArrayInputStream(xml.getBytes()));
        return document;
    }

    /**
     * Método que devolve uma data formata no estilo <code>yyyy-MM-dd'T'HH:mm:ssXXX</code> com a data atual.
     * @return String
     */
    public static String formatarDataEvento() {
        // Uses the current time and the default locale; the JVM default time zone decides the
        // offset.
        return formatarDataEvento(new Date(), Locale.getDefault());
    }

    /**
     * Método que devolve uma data formata no estilo <code>yyyy-MM-dd'T'HH:mm:ssXXX</code>.
     * @param data
     * @return String
     */
    public static String formatarDataEvento(Date data) {
        return formatarDataEvento(data, Locale.getDefault());
    }

    /**
     * Método que devolve uma data formata no estilo <code>yyyy-MM-dd'T'HH:mm:ssXXX</code>.
     * @param data
     * @param locale
     * @return
     */
    public static String formatarDataEvento(Date data, Locale locale) {
        String sRetorno = "";
        // XXX renders the zone offset with a colon, for example -03:00, and renders "Z" when the
        // offset is zero.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", locale);
        // A null date returns null rather than an empty string.
        sRetorno = (data != null && locale != null) ? sdf.format(data) : null;
        return sRetorno;
    }

    /**
     * The date comes from data as yyyy-MM-dd via java.sql.Date in the default zone. The time is
     * sHora, or the current HH:mm:ss when sHora is empty, and the offset is always the fixed text
     * -03:00. Example: sHora "08:30:00" gives yyyy-MM-ddT08:30:00-03:00.
     */
    public static String formatarDataMDFe(Date data, String sHora) {
        Date date = new Date();
        java.sql.Date dataMDFe = new java.sql.Date(data.getTime());
        Time horaMDFe = new Time(date.getTime());
        if (sHora.equals("")) {
            sHora = horaMDFe.toString();
        }
        String sRet = dataMDFe.toString() + "T" + sHora + "-03:00";
        return sRet;
    }

    /**
     * Decodes the base64 gzip into a fixed temporary file, asks where to save the extracted XML
     * (suggesting key + "-procMDFe.xml"), extracts it there, and deletes the temporary file.
     */
    private void salvarArquivo(String chaveAcessoNF, String gZipBase64) {
        String gZipDestino = "C:/XML_Recuparado.gz";
        FileOutputStream fs;

        try {
            // The MIME decoder ignores line separators and other characters outside the base64
            // alphabet in the encoded text.
            byte[] decodeBuffer = java.util.Base64.getMimeDecoder().decode(gZipBase64);
            fs = new FileOutputStream(gZipDestino);
            fs.write(decodeBuffer);
            fs.flush();
            fs.close();
        } catch (IOException ex) {
            Funcoes.mensagemInforma(null, "Erro ao abrir xml!\n" + ex.getMessage());
            ex.printStackTrace();
        }

        JFileChooser jf = new JFileChooser();
        jf.setCurrentDirectory(new File("C:/Unit/arquivoss/"));
        jf.setSelectedFile(new File(chaveAcessoNF + "-procMDFe.xml"));
        File salvarArquivoEscolhido;
        int opcao;
        // The save dialog repeats while the chosen file exists and the user does not confirm the
        // overwrite; cancelling the dialog itself returns at once.
        do {
            int resultado = jf.showSaveDialog(null);
            if (resultado != JFileChooser.APPROVE_OPTION) {
                return;
            }

            salvarArquivoEscolhido = jf.getSelectedFile();
            opcao = JOptionPane.YES_OPTION;
            if (!salvarArquivoEscolhido.exists()) {
                break;
            }
            opcao = JOptionPane.showConfirmDialog(null, "Este arquivo já existe. Deseja substituir?");
        } while (opcao != JOptionPane.YES_OPTION);

        if (opcao == JOptionPane.YES_OPTION) {
            System.out.println(salvarArquivoEscolhido.getAbsolutePath());
            extrairGzip(gZipDestino, salvarArquivoEscolhido.getAbsolutePath());
        }

        File deletarGzip = new File(gZipDestino);
        deletarGzip.delete();
    }

    private void extrairGzip(String entrada, String saida) {
        try {
            // Copies one byte at a time through buffered streams; errors are printed and not
            // rethrown.
            BufferedInputStream in = new BufferedInputStream(new GZIPInputStream(new FileInputStream(entrada)));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(saida));
            int c;

            while ((c = in.read()) != -1) {
                out.write(c);
            }

            in.close();
            out.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public static void gerarArqCacerts() {
        try {
            // AmbienteMDFe "1" selects the first host name and any other value selects the second
            // one.
            String enderecoWebService = "nfe.sefaz.ba.gov.br";
            if (Aplicativo.AmbienteMDFe.equals("1")) {
                enderecoWebService = "nfe.sefaz.ba.gov.br";
            } else {
                enderecoWebService = "hnfe.sefaz.ba.gov.br";
            }
            BuildAllCacerts buildCacerts = new BuildAllCacerts();
            Funcoes.mensagemInforma(null, "Verifique as mensagens do processo para analisar se gerou corretamente!");
            File arqAnt = new File(Aplicativo.arquivoCacerts);
            // The old cacerts file is deleted before gerarCacerts runs on port 443, so if
            // generation returns null or throws, no cacerts file remains at that path.
            arqAnt.delete();
            Funcoes.mensagemTemp("Gerando arquivo Cacerts - Aguarde...", "Emissor MDFe", 3);
            File cacertsFile = buildCacerts.gerarCacerts(enderecoWebService, 443);
            if (cacertsFile != null) {
                Funcoes.mensagemInforma(null, "Cacerts gerado em: " + cacertsFile.getAbsolutePath());
            } else {
                Funcoes.mensagemErro(null, "Erro - Não foi possível gerar o arquivo Cacerts!\n");
            }
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro - Gerando Cacerts!\n" + e);
            e.printStackTrace();
        }
    }

    /**
     * Errors from InfoCertificado are shown and printed, never propagated to the caller.
     */
    public static void consultarInfoCertificado() {
        try {
            Funcoes.mensagemTemp("Iniciando consulta das informações do Certificado...", "Emissor MDFe", 2);
            InfoCertificado infocertificado = new InfoCertificado();
            infocertificado.infoCert();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro - Consultando informações do Certificado!\n" + e);
            e.printStackTrace();
        }
    }

    public static void consultarStatusServico() {
        try {
            String senhaDoCertificado = "";
            String sRetorno = "";
            String arqXmlConsStatusServ = Aplicativo.pastaXmlCons + "/xml_ConsStatusServico.xml";
            Funcoes.mensagemTemp("Iniciando consulta do Status do Serviço...", "Emissor MDFe", 2);
            String caminhoDoCertificado;
            // CertDigEmUso "A1" takes path and password from the A1 settings; any other value uses
            // the A3 settings.
            if (Aplicativo.CertDigEmUso.equals("A1")) {
                caminhoDoCertificado = Aplicativo.caminhoDoCertificadoA1;
                senhaDoCertificado = Aplicativo.senhaDoCertificadoA1;
            } else {
                caminhoDoCertificado = Aplicativo.caminhoDoCertificadoA3;
                senhaDoCertificado = Aplicativo.senhaDoCertificadoA3;
            }
            ConsStatusServico consStatusServico = new ConsStatusServico();
            sRetorno = consStatusServico.consultar(Aplicativo.AmbienteMDFe, Aplicativo.CertDigEmUso,
                    caminhoDoCertificado, senhaDoCertificado, Aplicativo.arquivoCacerts);
            // The raw response is shown first and then written to xml_ConsStatusServico.xml under
            // pastaXmlCons, replacing the previous query's file.
            Funcoes.mensagemInforma(null, "Retorno SEFAZ:\n" + sRetorno + "\nArquivo de consulta será gravado em:\n" + arqXmlConsStatusServ);
            Funcoes.gravaArq(arqXmlConsStatusServ, sRetorno);
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro - Consultando Status do Serviço!\n" + e);
            e.printStackTrace();
        }
    }

    // Substitui caracteres especiais por entidades e remove acentos
    public static String trataCaracEsp(String passa) {
        // A null input returns empty. Line breaks become spaces, markup characters become
        // entities, accents are removed, and anything non-ASCII that is left is dropped before the
        // final trim.
        if (passa == null) {
            return "";
        }
        passa = passa.replace("\n", " ");
        passa = passa.replace("\r\n", " ");
        // The ampersand must be replaced before the other characters; otherwise the & inside &lt;,
        // &gt; and the numeric entities would be escaped a second time.
        passa = passa.replace("&", "&amp;");
        passa = passa.replace("<", "&lt;");
        passa = passa.replace(">", "&gt;");
        passa = passa.replace("\"", "&quot;");
        passa = passa.replace("'", "&#39;");
        passa = passa.replace("\u00a2", "&#162;");
        passa = passa.replace("\u00a3", "&#163;");
        passa = passa.replace("\u00a7", "&#167;");
        passa = passa.replace("\u00aa", "&#170;");
        passa = passa.replace("\u00af", "&#175;");
        passa = passa.replace("\u00b0", "&#176;");
        passa = passa.replace("\u00ba", "&#186;");
        passa = passa.replace("/", "&#247;");
        passa = Funcoes.tiraAcentos(passa);
        // Drops up to two leading spaces; the trim at the end also removes any further leading or
        // trailing whitespace.
        if (passa.length() > 0) {
            if (passa.substring(0, 1).equals(" ")) {
                passa = passa.substring(1);
            }
            if (passa.length() > 0 && passa.substring(0, 1).equals(" ")) {
                passa = passa.substring(1);
            }
        }
        // NFD splits accented letters into a base letter plus combining marks, and the ASCII
        // filter deletes the marks, so "ç" becomes "c"; characters with no ASCII base, such as the
        // euro sign, disappear entirely.
        passa = Normalizer.normalize(passa, Normalizer.Form.NFD);
        passa = passa.replaceAll("[^\\p{ASCII}]", "");
        return passa.trim();
    }

    // Extrai os campos do XML de retorno da SEFAZ
    public static void obtemRetorno(String retorno) {
        // Tags are found by indexOf on their literal text, not by parsing. For each tag the first
        // occurrence in the whole string wins, and the text between the opening and closing tag is
        // kept with the opening tag removed. Example: "<r><cStat>104</cStat>" gives inic 3 and fim
        // 13, substring "<cStat>104", then "104". A missing tag leaves the empty value from
        // inicializaCampos, and a null retorno throws NullPointerException after the reset.
        inicializaCampos();
        int inic = retorno.indexOf("<tpAmb>");
        int fim = retorno.indexOf("</tpAmb>");
        // The tests use > 0, so a tag at index 0 counts as absent; an element with attributes,
        // such as <cStat x="1">, is not matched because the search includes the closing '>'.
        if (inic > 0 && fim > 0) {
            tpAmb = retorno.substring(inic, fim);
            tpAmb = tpAmb.replace("<tpAmb>", "");
        }
        inic = retorno.indexOf("<verAplic>");
        fim = retorno.indexOf("</verAplic>");
        if (inic > 0 && fim > 0) {
            verAplic = retorno.substring(inic, fim);
            verAplic = verAplic.replace("<verAplic>", "");
        }
        inic = retorno.indexOf("<dhRecbto>");
        fim = retorno.indexOf("</dhRecbto>");
        if (inic > 0 && fim > 0) {
            dhRecbto = retorno.substring(inic, fim);
            dhRecbto = dhRecbto.replace("<dhRecbto>", "");
        }
        inic = retorno.indexOf("<nRec>");
        fim = retorno.indexOf("</nRec>");
        if (inic > 0 && fim > 0) {
            nRec = retorno.substring(inic, fim);
            nRec = nRec.replace("<nRec>", "");
        }
        inic = retorno.indexOf("<cStat>");
        fim = retorno.indexOf("</cStat>");
        if (inic > 0 && fim > 0) {
            cStat = retorno.substring(inic, fim);
            cStat = cStat.replace("<cStat>", "");
        }
        inic = retorno.indexOf("<xMotivo>");
        fim = retorno.indexOf("</xMotivo>");
        if (inic > 0 && fim > 0) {
            xMotivo = retorno.substring(inic, fim);
            xMotivo = xMotivo.replace("<xMotivo>", "");
        }
        inic = retorno.indexOf("<nProt>");
        fim = retorno.indexOf("</nProt>");
        if (inic > 0 && fim > 0) {
            nProt = retorno.substring(inic, fim);
            nProt = nProt.replace("<nProt>", "");
        }
        // infProt is searched without its closing '>' so a tag with an Id attribute is found;
        // cStat and xMotivo inside the first infProt block go to cStat2 and xMotivo2.
        inic = retorno.indexOf("<infProt");
        fim = retorno.indexOf("</infProt>");
        if (inic > 0 && fim > 0) {
            String retorno2 = retorno.substring(inic, fim);
            inic = retorno2.indexOf("<cStat>");
            fim = retorno2.indexOf("</cStat>");
            if (inic > 0 && fim > 0) {
                cStat2 = retorno2.substring(inic, fim);
                cStat2 = cStat2.replace("<cStat>", "");
            }
            inic = retorno2.indexOf("<xMotivo>");
            fim = retorno2.indexOf("</xMotivo>");
            if (inic > 0 && fim > 0) {
                xMotivo2 = retorno2.substring(inic, fim);
                xMotivo2 = xMotivo2.replace("<xMotivo>", "");
            }
        }
        // An infEvento block is read the same way. Because it is read after infProt, its values
        // overwrite cStat2 and xMotivo2 when both blocks exist.
        inic = retorno.indexOf("<infEvento");
        fim = retorno.indexOf("</infEvento>");
        if (inic > 0 && fim > 0) {
            String retorno2 = retorno.substring(inic, fim);
            inic = retorno2.indexOf("<cStat>");
            fim = retorno2.indexOf("</cStat>");
            if (inic > 0 && fim > 0) {
                cStat2 = retorno2.substring(inic, fim);
                cStat2 = cStat2.replace("<cStat>", "");
            }
            inic = retorno2.indexOf("<xMotivo>");
            fim = retorno2.indexOf("</xMotivo>");
            if (inic > 0 && fim > 0) {
                xMotivo2 = retorno2.substring(inic, fim);
                xMotivo2 = xMotivo2.replace("<xMotivo>", "");
            }
        }
        // retConsCad is searched without '<', so it also matches inside the opening tag or a
        // prefixed name. The string is then cut to that block before the UF, IE, CNPJ and other
        // fields are read.
        inic = retorno.indexOf("retConsCad");
        fim = retorno.indexOf("</retConsCad>");
        if (inic > 0 && fim > 0) {
            // Reassigning retorno works only because this is the last block read; anything parsed
            // after this point would see just the retConsCad fragment.
            retorno = retorno.substring(inic, fim);
            inic = retorno.indexOf("<UF>");
            fim = retorno.indexOf("</UF>");
            if (inic > 0 && fim > 0) {
                UF = retorno.substring(inic, fim);
                UF = UF.replace("<UF>", "");
            }
            inic = retorno.indexOf("<IE>");
            fim = retorno.indexOf("</IE>");
            if (inic > 0 && fim > 0) {
                IE = retorno.substring(inic, fim);
                IE = IE.replace("<IE>", "");
            }
            inic = retorno.indexOf("<CNPJ>");
            fim = retorno.indexOf("</CNPJ>");
            if (inic > 0 && fim > 0) {
                CNPJ = retorno.substring(inic, fim);
                CNPJ = CNPJ.replace("<CNPJ>", "");
            }
            inic = retorno.indexOf("<cSit>");
            fim = retorno.indexOf("</cSit>");
            if (inic > 0 && fim > 0) {
                cSit = retorno.substring(inic, fim);
                cSit = cSit.replace("<cSit>", "");
            }
            inic = retorno.indexOf("<indCredMDFe>");
            fim = retorno.indexOf("</indCredMDFe>");
            if (inic > 0 && fim > 0) {
                indCredMDFe = retorno.substring(inic, fim);
                indCredMDFe = indCredMDFe.replace("<indCredMDFe>", "");
            }
            inic = retorno.indexOf("<indCredCTe>");
            fim = retorno.indexOf("</indCredCTe>");
            if (inic > 0 && fim > 0) {
                indCredCTe = retorno.substring(inic, fim);
                indCredCTe = indCredCTe.replace("<indCredCTe>", "");
            }
            inic = retorno.indexOf("<xNome>");
            fim = retorno.indexOf("</xNome>");
            if (inic > 0 && fim > 0) {
                xNome = retorno.substring(inic, fim);
                xNome = xNome.replace("<xNome>", "");
            }
        }
    }

    // Extrai os campos do retorno de download do MDF-e
    public static void obtemRetDownload(String retorno) {
        // cStat and xMotivo come from the first occurrences in the whole response, which normally
        // belong to the envelope rather than the inner retMDFe.
        inicializaCampos();
        int inic = retorno.indexOf("<cStat>");
        int fim = retorno.indexOf("</cStat>");
        if (inic > 0 && fim > 0) {
            cStat = retorno.substring(inic, fim);
            cStat = cStat.replace("<cStat>", "");
        }
        inic = retorno.indexOf("<xMotivo>");
        fim = retorno.indexOf("</xMotivo>");
        if (inic > 0 && fim > 0) {
            xMotivo = retorno.substring(inic, fim);
            xMotivo = xMotivo.replace("<xMotivo>", "");
        }
        // Inside a retMDFe block, cStat2 and xMotivo2 come from that block, while chMDFe and nProt
        // are still searched in the whole response, not just the block.
        inic = retorno.indexOf("<retMDFe");
        fim = retorno.indexOf("</retMDFe>");
        if (inic > 0 && fim > 0) {
            String retorno2 = retorno.substring(inic, fim);
            inic = retorno2.indexOf("<cStat>");
            fim = retorno2.indexOf("</cStat>");
            if (inic > 0 && fim > 0) {
                cStat2 = retorno2.substring(inic, fim);
                cStat2 = cStat2.replace("<cStat>", "");
            }
            inic = retorno2.indexOf("<xMotivo>");
            fim = retorno2.indexOf("</xMotivo>");
            if (inic > 0 && fim > 0) {
                xMotivo2 = retorno2.substring(inic, fim);
                xMotivo2 = xMotivo2.replace("<xMotivo>", "");
            }
            inic = retorno.indexOf("<chMDFe>");
            fim = retorno.indexOf("</chMDFe>");
            if (inic > 0 && fim > 0) {
                chMDFe = retorno.substring(inic, fim);
                chMDFe = chMDFe.replace("<chMDFe>", "");
            }
            inic = retorno.indexOf("<nProt>");
            fim = retorno.indexOf("</nProt>");
            if (inic > 0 && fim > 0) {
                nProt = retorno.substring(inic, fim);
                nProt = nProt.replace("<nProt>", "");
            }
        }
    }

    // Extrai os dados do XML do MDF-e, incluindo o QR Code
    public static void obtemDadosMDFe(String xml) {
        // Reads header fields of an MDF-e XML with the same first-occurrence substring rule as
        // obtemRetorno, including the tests that ignore index 0.
        inicializaCampos();
        int inic = xml.indexOf("<mod>");
        int fim = xml.indexOf("</mod>");
        if (inic > 0 && fim > 0) {
            coddocfisc = xml.substring(inic, fim);
            coddocfisc = coddocfisc.replace("<mod>", "");
        }
        inic = xml.indexOf("<serie>");
        fim = xml.indexOf("</serie>");
        if (inic > 0 && fim > 0) {
            serie = xml.substring(inic, fim);
            serie = serie.replace("<serie>", "");
        }
        inic = xml.indexOf("<nNF>");
        fim = xml.indexOf("</nNF>");
        if (inic > 0 && fim > 0) {
            nNF = xml.substring(inic, fim);
            nNF = nNF.replace("<nNF>", "");
        }
        inic = xml.indexOf("<tpNF>");
        fim = xml.indexOf("</tpNF>");
        if (inic > 0 && fim > 0) {
            tpNF = xml.substring(inic, fim);
            tpNF = tpNF.replace("<tpNF>", "");
        }
        inic = xml.indexOf("<chMDFe>");
        fim = xml.indexOf("</chMDFe>");
        if (inic > 0 && fim > 0) {
            chMDFe = xml.substring(inic, fim);
            chMDFe = chMDFe.replace("<chMDFe>", "");
        }
        inic = xml.indexOf("<nProt>");
        fim = xml.indexOf("</nProt>");
        if (inic > 0 && fim > 0) {
            nProt = xml.substring(inic, fim);
            nProt = nProt.replace("<nProt>", "");
        }
        // A nested nProt or chMDFe from a protocol section also matches, since the first
        // occurrence anywhere in the document is used.
        inic = xml.indexOf("<dhEmi>");
        fim = xml.indexOf("</dhEmi>");
        if (inic > 0 && fim > 0) {
            String sDado = xml.substring(inic, fim).replace("<dhEmi>", "");
            // Positions are fixed: 0-3 year, 5-6 month, 8-9 day, 11-18 time. A value shaped
            // yyyy-MM-ddTHH:mm:ss-03:00 gives dd/MM/yyyy and HH:mm:ss; a value shorter than 19
            // characters throws StringIndexOutOfBoundsException.
            dEmi = sDado.substring(8, 10) + "/" + sDado.substring(5, 7) + "/" + sDado.substring(0, 4);
            hEmi = sDado.substring(11, 19);
            dhEmi = sDado;
        }
        inic = xml.indexOf("<dhSaiEnt>");
        fim = xml.indexOf("</dhSaiEnt>");
        if (inic > 0 && fim > 0) {
            String sDado = xml.substring(inic, fim).replace("<dhSaiEnt>", "");
            dSaiEnt = sDado.substring(8, 10) + "/" + sDado.substring(5, 7) + "/" + sDado.substring(0, 4);
            hSaiEnt = sDado.substring(11, 19);
        }
        // The positions are kept in fields so callers can splice in a new QR code; qrCodeCD,
        // qrCode, xml1 and xml2 change only when both tags are found.
        indInicQRCode = xml.indexOf("<qrCode>");
        indFinalQRCode = xml.indexOf("</qrCode>");
        if (indInicQRCode > 0 && indFinalQRCode > 0) {
            qrCodeCD = xml.substring(indInicQRCode, indFinalQRCode);
            qrCodeCD = qrCodeCD.replace("<qrCode>", "");
            // qrCodeCD keeps the CDATA wrapper and qrCode drops it; both have "&amp;" turned back
            // into "&".
            qrCodeCD = qrCodeCD.replace("&amp;", "&");
            qrCode = qrCodeCD;
            qrCode = qrCode.replace("<![CDATA[", "");
            qrCode = qrCode.replace("]]>", "");
            // xml1 ends with the re-added opening tag and xml2 begins at the closing tag, so xml1
            // + new content + xml2 rebuilds the document with only the QR content replaced.
            xml1 = xml.substring(0, indInicQRCode) + "<qrCode>";
            xml2 = xml.substring(indFinalQRCode, xml.length());
        }
    }

    /**
     * Takes the text between "<nfeProc versao=" and the first " xmlns=" in the string, then
     * removes quotes. Example: <nfeProc versao="4.00" xmlns=...> gives 4.00. The attribute must
     * come directly before xmlns for the cut to be clean.
     */
    public static void obtemVersao(String sXml) {
        inicializaCampos();
        int inic = sXml.indexOf("<nfeProc versao=");
        int fim = sXml.indexOf(" xmlns=");
        if (inic > 0 && fim > 0) {
            versao = sXml.substring(inic, fim);
            versao = versao.replace("<nfeProc versao=", "");
            versao = versao.replace(" xmlns=", "");
            versao = versao.replace("\"", "");
        }
    }

    /**
     * Returns the mdfeProc element with its closing tag re-added, or "" when not found or when it
     * starts at index 0.
     */
    public static String getMDFe(String retorno) {
        // Also resets every parsed field through inicializaCampos as a side effect, so getters
        // read before this call lose their values.
        inicializaCampos();
        String sRetorno = "";
        int inic = retorno.indexOf("<mdfeProc");
        int fim = retorno.indexOf("</mdfeProc>");
        if (inic > 0 && fim > 0) {
            sRetorno = retorno.substring(inic, fim);
            sRetorno = sRetorno + "</mdfeProc>";
        }
        return sRetorno;
    }

    /**
     * "<DigestValue" is searched without '>' so a tag with attributes is found, but only the plain
     * "<DigestValue>" form is then stripped; the result is returned and not stored in the
     * DigestValue field.
     */
    public static String getDigestValue(String retorno) {
        String sRetorno = "";
        int inic = retorno.indexOf("<DigestValue");
        int fim = retorno.indexOf("</DigestValue>");
        if (inic > 0 && fim > 0) {
            sRetorno = retorno.substring(inic, fim);
            sRetorno = sRetorno.replace("<DigestValue>", "");
            sRetorno = sRetorno.replace("</DigestValue>", "");
        }
        return sRetorno;
    }

    /**
     * The getters below return values from the most recent parse call only; any parse in between,
     * from any caller, replaces them.
     */
    public static String getcStat() {
        return cStat;
    }

    public static String getMotivo() {
        return xMotivo;
    }

    public static String getnRec() {
        return nRec;
    }

    public static String getserie() {
        return serie;
    }

    public static String getcoddocfisc() {
        return coddocfisc;
    }

    public static String getnNF() {
        return nNF;
    }

    public static String gettpNF() {
        return tpNF;
    }

    public static String getchMDFe() {
        return chMDFe;
    }

    public static String getnProt() {
        return nProt;
    }

    public static String getdEmi() {
        return dEmi;
    }

    public static String getdhEmi() {
        return dhEmi;
    }

    public static String gethEmi() {
        return hEmi;
    }

    public static String getdSaiEnt() {
        return dSaiEnt;
    }

    public static String gethSaiEnt() {
        return hSaiEnt;
    }

    public static String getcStat2() {
        return cStat2;
    }

    public static String getMotivo2() {
        return xMotivo2;
    }

    public static String getIE() {
        return IE;
    }

    public static String getCNPJ() {
        return CNPJ;
    }

    public static String getcSit() {
        return cSit;
    }

    public static String getindCredMDFe() {
        return indCredMDFe;
    }

    public static String getindCredCTe() {
        return indCredCTe;
    }

    public static String getxNome() {
        return xNome;
    }

    public static String getVersaoXml() {
        return versao;
    }

    public static String getQrCodeCD() {
        return qrCodeCD;
    }

    public static String getQrCode() {
        return qrCode;
    }

    public static String getXml1() {
        return xml1;
    }

    public static String getXml2() {
        return xml2;
    }

    public static int getIndInicQRCode() {
        return indInicQRCode;
    }

    public static int getIndFinalQRCode() {
        return indFinalQRCode;
    }

    public static String getdhRecbto() {
        return dhRecbto;
    }

    public static String getDigestValue() {
        return DigestValue;
    }

    public static String getCodeQRCode(String chave, String ambiente, String urlConsulta) {
        // Concatenates urlConsulta + "?chMDFe=" + chave + "&tpAmb=" + ambiente with no URL
        // encoding; for ambiente "2" the text ends with "&tpAmb=2". The ampersand is raw, so
        // placing this in XML needs escaping or CDATA, as obtemDadosMDFe expects when reading it
        // back.
        StringBuilder value = new StringBuilder();
        value.append(urlConsulta);
        value.append("?chMDFe=").append(chave);
        value.append("&tpAmb=").append(ambiente);

        StringBuilder ret = new StringBuilder();
        ret.append(value);

        return ret.toString();
    }

    private static byte[] getHash(String valor, String algoritmo) {
        try {
            // An unknown algorithm name returns null instead of throwing; the text bytes use the
            // platform default charset.
            MessageDigest md = MessageDigest.getInstance(algoritmo);
            md.update(valor.getBytes());
            byte[] digest = md.digest();
            return digest;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String getHexa(String valor) {
        return getHexa(valor.getBytes());
    }

    private static String getHexa(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Keeps the high nibble in place as ((b >> 4) & 0xf) << 4 and ORs in the low nibble,
            // giving 0-255 even for negative bytes; a zero high nibble needs the explicit '0'.
            // Examples: byte -1 gives 240 | 15 = 255, so "ff"; byte 10 gives "0" + "a" = "0a".
            int parteAlta = ((bytes[i] >> 4) & 0xf) << 4;
            int parteBaixa = bytes[i] & 0xf;
            if (parteAlta == 0) {
                s.append('0');
            }
            s.append(Integer.toHexString(parteAlta | parteBaixa));
        }
        return s.toString();
    }

    public static void gerarImagemQRCode(String textoQrCode, int iCodMDFe) {
        String nomeQrCodeGerado = "qr_code";
        String formatoQrCodeGerado = "png";

        try {
            // The folder is pastaDAMDFe with "damdfe" replaced by "qrcode", and the file name is
            // qr_codeV plus Funcoes.strZero of the code to 8 places plus ".png"; an existing file
            // with that name is overwritten.
            File myFile = new File(Aplicativo.pastaDAMDFe.replace("damdfe", "qrcode") + "/" + nomeQrCodeGerado + "V" + Funcoes.strZero(String.valueOf(iCodMDFe), 8) + "." + formatoQrCodeGerado);

            Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
            // Uses the lowest error-correction level, which keeps the module count small for long
            // texts.
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // 300x300 is requested, but the image uses the matrix's own width, which ZXing makes
            // larger when the code does not fit; the square shape assumes width equals height.
            BitMatrix byteMatrix = qrCodeWriter.encode(textoQrCode, BarcodeFormat.QR_CODE, 300, 300, hintMap);
            int CrunchifyWidth = byteMatrix.getWidth();
            BufferedImage image = new BufferedImage(CrunchifyWidth, CrunchifyWidth,
                    BufferedImage.TYPE_INT_RGB);
            image.createGraphics();

            Graphics2D graphics = (Graphics2D) image.getGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, CrunchifyWidth, CrunchifyWidth);
            graphics.setColor(Color.BLACK);

            // Each set module becomes one black pixel on the white background; i is the x
            // coordinate and j the y coordinate. Errors anywhere in the method are printed and not
            // rethrown.
            for (int i = 0; i < CrunchifyWidth; i++) {
                for (int j = 0; j < CrunchifyWidth; j++) {
                    if (byteMatrix.get(i, j)) {
                        graphics.fillRect(i, j, 1, 1);
                    }
                }
            }

            ImageIO.write(image, formatoQrCodeGerado, myFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void lerXmlRetEnvMDFe(String arquivoXml) {
        try {
            // Armazenar o conteudo do arquivo XML em String
            String xmlRetorno = arqXmlToString(arquivoXml);
            // Reads a saved return file and shows its status. Unlike analisarRetornoMDFe, it
            // writes nothing to the database and records no rejection.
            obtemRetorno(xmlRetorno);
            String cStat = FuncoesMDFe300.getcStat();
            Funcoes.mensagemInforma(null, "Retorno SEFAZ:\nCódigo: " + cStat + "\nMotivo: " + FuncoesMDFe300.getMotivo());
            // For 104 the protocol status cStat2 and xMotivo2 are shown as a second message; every
            // status other than 104 and 105 gets the "not processed" message.
            if (cStat.equals("104")) {
                Funcoes.mensagemInforma(null, "NF-e Processada!\nCódigo: " + FuncoesMDFe300.getcStat2() + "\nMotivo: " + FuncoesMDFe300.getMotivo2());
            } else if (cStat.equals("105")) {
                Funcoes.mensagemInforma(null, "NF-e em Processamento!\nAguardar um pouco e consultar novamente.");
            } else {
                Funcoes.mensagemInforma(null, "NF-e Não Processada!\nCódigo: " + cStat + "\nMotivo: " + FuncoesMDFe300.getMotivo());
            }
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro - Consultando o resultado do envio da NF-e: " + arquivoXml + "!\n" + e.toString());
            e.printStackTrace();
        }
    }

    public static TMDFe xmlToTMDFeProc(String arqXmlMDFeProc) {
        TMDFe mdfeProc = null;
        try {
            File notaFile = new File(arqXmlMDFeProc);
            // The context is built from the procMDFe package name and the file is unmarshalled
            // with TMDFe as the declared type; any failure shows a message and returns null.
            JAXBContext context = JAXBContext.newInstance("br.com.swconsultoria.mdfe.schema_300.procMDFe");
            Unmarshaller unmarshaller = context.createUnmarshaller();
            mdfeProc = unmarshaller.unmarshal(new StreamSource(notaFile), TMDFe.class).getValue();
        } catch (Exception e) {
            Funcoes.mensagemTemp("Erro convertendo arquivo NFEProc para o objeto TNfeProc!\n" + e.toString(), "Emissor NFe", 5);
            e.printStackTrace();
        }
        return mdfeProc;
    }

    public static String arqXmlToString(String fileXML) throws Exception {
        // A missing file shows an error and returns "" instead of throwing.
        File fArq1 = new File(fileXML);
        if (!fArq1.exists()) {
            Funcoes.mensagemErro(null, "Erro - Arquivo XML: " + fileXML + " não encontrado!");
            return "";
        }
        String linha = "";
        StringBuilder xml = new StringBuilder();

        // Lines are read as UTF-8 and joined without separators, so line breaks disappear: "<a>x"
        // and " y</a>" become "<a>x y</a>". The local linha shadows the static field of the same
        // name.
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileXML), "UTF-8"));
        while ((linha = in.readLine()) != null) {
            xml.append(linha);
        }
        in.close();
        return xml.toString();
    }

    public static String fileToString(File file) throws Exception {
        // Uses the same joining rule as arqXmlToString but without the existence check, so a
        // missing file throws FileNotFoundException to the caller.
        String linha = "";
        StringBuilder xml = new StringBuilder();

        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        while ((linha = in.readLine()) != null) {
            xml.append(linha);
        }

        in.close();
        return xml.toString();
    }

    public static boolean solicitarServicoDownload() {
        boolean bRetorno = false;

        return bRetorno;
    }

    public static String tratamentoRetValidacao(String message) {
        // Each step is a literal substring replace on the running result, so line order matters:
        // validator codes are removed first, English phrases are translated next, and field names
        // are expanded with labels last.
        message = message.replace("cvc-type.3.1.3:", "");
        message = message.replace("cvc-complex-type.2.4.a:", "");
        message = message.replace("cvc-complex-type.2.4.b:", "");
        message = message.replace("The value", "O valor");
        message = message.replace("The content", "O conteudo");
        message = message.replace("is not complete", "nao esta completo");
        message = message.replace("of element", "do campo");
        message = message.replace("is not valid", "nao e valido");
        message = message.replace("Invalid content was found starting with element", "conteudo invalido foi encontrado comecando com o elemento");
        message = message.replace("One of", "Campo(s)");
        message = message.replace("is expected", "eh obrigatorio");
        message = message.replace("\\{", "");
        message = message.replace("\\}", "");
        // Double quotes are removed before single quotes become double quotes, so any quote left
        // in the output came from a single quote in the original message.
        message = message.replace("\"", "");
        message = message.replace("http://www.portalfiscal.inf.br/nfe:", "");
        message = message.replace("'", "\"");
        message = message.replace("cvc-enumeration-valid:", "");
        message = message.replace("cvc-pattern-valid:", "");
        message = message.replace("cvc-attribute.3:", "");
        // Field names are matched anywhere in the text, so each label is inserted wherever that
        // exact name appears, including inside longer words.
        message = message.replace("cUF", "Codigo da UF do emitente(cUF)");
        message = message.replace("natOp", "Descricao do CFOP(natOp)");
        message = message.replace("IndPag", "Forma de pagamento(IndPag)");
        message = message.replace("nNF", "Numero da Nota Fiscal(nNF)");
        message = message.replace("dEmi", "Data de Emissao da Nota Fiscal Eletronica(dEmi)");
        message = message.replace("dSaiEnt", "Data da Nota Fiscal(dSaiEnt)");
        message = message.replace("tpNF", "Tipo da Operacao(tpNF)");
        message = message.replace("cMunFG", "Codigo do Municipio do emitente(cMunFG)");
        message = message.replace("tpImp", "Formato de impressão do DANFE(tpImp)");
        message = message.replace("tpEmis", "Tipo de Emissao da Nota Fiscal Eletronica(tpEmis)");
        message = message.replace("finMDFe", "Finalidade da emissao da Nota Fiscal Eletronica(finMDFe)");
        message = message.replace("xNome", "Razao Social(xNome)");
        message = message.replace("xFant", "Nome Fantasia(xFant)");
        message = message.replace("xLgr", "Logradouro(xLgr)");
        message = message.replace("nro", "Numero(nro)");
        message = message.replace("xCpl", "Complemento(xCpl)");
        message = message.replace("xBairro", "Bairro(xBairro)");
        message = message.replace("cMun", "Codigo do Municipio(cMun)");
        message = message.replace("xMun", "Nome do Municipio(xMun)");
        message = message.replace("cPais", "Codigo do Pais(cPais)");
        message = message.replace("xPais", "Nome do Pais(xPais)");
        message = message.replace("IE", "Inscricao Estadual(IE)");
        message = message.replace("CRT", "Codigo de Regime Tributario(CRT)");
        message = message.replace("nItem", "Numero de Itens(nItem)");
        message = message.replace("cProd", "Codigo do Produto(cProd)");
        message = message.replace("xProd", "Descricao do Produto(xProd)");
        message = message.replace("NCM", "Classificacao Fiscal(NCM)");
        message = message.replace("uCom", "Unidade(uCom)");
        message = message.replace("qCom", "Quantidade(qCom)");
        message = message.replace("vUnCom", "Valor Unitario(vUnCom)");
        message = message.replace("vProd", "Valor Total dos Produtos(vProd)");
        message = message.replace("uTrib", "Unidade(uTrib)");
        message = message.replace("qTrib", "Quantidade(qTrib)");
        message = message.replace("vUnTrib", "Valor Unitario(vUnTrib)");
        message = message.replace("pCredSN", "Perc.ICMS(pCredSN)");
        message = message.replace("vCredICMSSN", "Valor de Credito do ICMS(vCredICMSSN)");
        message = message.replace("vNF", "Valor Total da Nota(vNF)");

        message = message.replace("refMDFe", "Documento de referencia(refMDFe)");
        message = message.replace("vBC", "Valor da Base de calculo(vBC)");
        return message.trim();
    }

    /**
     * Armazena o status do MDFE
     *
     * @param iCodMDFe
     * @param sStatus
     * @return
     */
    public static boolean setStatusMDFe(int iCodMDFe, String sStatus) {

        // A code of 0 returns true without touching the database. Status N returns false with no
        // update unless getNumProtMDFe finds a stored protocol. The row is located by code, the
        // master branch for SPMDFE and the company, and a commit is issued only when autocommit is
        // off.
        boolean bRetorno = false;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        String sNumProt = "";
        try {
            if (iCodMDFe != 0) {
                //Testa se o protocolo está gravado antes de alterar o status para "Autorizada"
                if (sStatus.equals("N")) {
                    // A null or empty protocol blocks status N, which is why analisarRetornoMDFe
                    // saves the protocol before calling this method.
                    sNumProt = getNumProtMDFe(Aplicativo.con, iCodMDFe);
                    if ((sNumProt == null) || (sNumProt.equals(""))) {
                        return false;
                    }
                }
                sSQL.append("UPDATE SPMDFE M SET M.STATUSMDFE=? ");
                sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
                ps = Aplicativo.con.prepareStatement(sSQL.toString());
                ps.setString(1, sStatus);
                ps.setInt(2, iCodMDFe);
                ps.setInt(3, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(4, Aplicativo.iCodEmp);
                ps.executeUpdate();
                ps.close();
                if (!Aplicativo.con.getAutoCommit()) {
                    Aplicativo.con.commit();
                }
            }
            bRetorno = true;
        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL atualizando Status do MDF-e!\n" + err.toString(), true, null, err);
            err.printStackTrace();
            bRetorno = false;
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro atualizando Status do MDF-e!\n" + err.toString(), true, null, err);
            err.printStackTrace();
            bRetorno = false;
        }
        return bRetorno;
    }

    /**
     * Armazena o status do DAMDFE do MDFE
     *
     * @param iCodMDFe
     * @param sStatus
     * @return
     */
    public static boolean setStatusDAMDFe(int iCodMDFe, String sStatus) {

        boolean bRetorno = false;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        String sTipoVenda = null;
        try {
            if (iCodMDFe != 0) {
                // Same update pattern as setStatusMDFe, but for STATUSDAMDFE and without the
                // protocol check.
                sSQL.append("UPDATE SPMDFE M SET M.STATUSDAMDFE=? ");
                sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
                ps = Aplicativo.con.prepareStatement(sSQL.toString());
                ps.setString(1, sStatus);
                ps.setInt(2, iCodMDFe);
                ps.setInt(3, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(4, Aplicativo.iCodEmp);
                ps.executeUpdate();
                ps.close();
                if (!Aplicativo.con.getAutoCommit()) {
                    Aplicativo.con.commit();
                }
            }
            bRetorno = true;
        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL atualizando status do DAMDFe no MDF-e!\n" + err.toString(), true, null, err);
            err.printStackTrace();
            bRetorno = false;
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro atualizando status do DAMDFe no MDF-e!\n" + err.toString(), true, null, err);
            err.printStackTrace();
            bRetorno = false;
        }
        return bRetorno;
    }

    public static boolean setStatusEncer(int iCodMDFe, String sStatus) {

        boolean bRetorno = false;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        String sNumProt = "";
        try {
            if (iCodMDFe != 0) {
                //Testa se o protocolo está gravado antes de alterar o status para "Autorizada"
                if (sStatus.equals("N")) {
                    sNumProt = getNumProtMDFe(Aplicativo.con, iCodMDFe);
                    if ((sNumProt == null) || (sNumProt.equals(""))) {
                        return false;
                    }
                }
                // Like setStatusMDFe, including the protocol check for status N, but the value
                // goes to STATUSENCER.
                sSQL.append("UPDATE SPMDFE M SET M.STATUSENCER=? ");
                sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
                ps = Aplicativo.con.prepareStatement(sSQL.toString());
                ps.setString(1, sStatus);
                ps.setInt(2, iCodMDFe);
                ps.setInt(3, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(4, Aplicativo.iCodEmp);
                ps.executeUpdate();
                ps.close();
                if (!Aplicativo.con.getAutoCommit()) {
                    Aplicativo.con.commit();
                }
            }
            bRetorno = true;
        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL atualizando Status do Encerramento do MDF-e!\n" + err.toString(), true, null, err);
            err.printStackTrace();
            bRetorno = false;
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro atualizando Status do Encerramento do MDF-e!\n" + err.toString(), true, null, err);
            err.printStackTrace();
            bRetorno = false;
        }
        return bRetorno;
    }

    public static void setReciboEnv(Connection con, int iCodMDFe, String sNumRec) {
        // Two updates: the current receipt is always overwritten, while the backup column is
        // written only while it is still null or empty, so it keeps the first receipt ever stored.
        // Example: receipts R1 and then R2 leave RECIBOENVMDFE = R2 and RECIBOENVMDFEBK = R1.
        // Errors are reported and not returned.
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        String sTipoVenda = null;
        try {
            if (iCodMDFe != 0) {
                sSQL.append("UPDATE SPMDFE M SET M.RECIBOENVMDFE=? ");
                sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
                ps = Aplicativo.con.prepareStatement(sSQL.toString());
                ps.setString(1, sNumRec);
                ps.setInt(2, iCodMDFe);
                ps.setInt(3, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(4, Aplicativo.iCodEmp);
                ps.executeUpdate();

                // Faz backup do número do recibo de envio na coluna RECIBOENVMDFEBK, se ainda vazia
                sSQL.delete(0, sSQL.length());
                sSQL.append("UPDATE SPMDFE M SET M.RECIBOENVMDFEBK=? ");
                sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
                sSQL.append("AND ( M.RECIBOENVMDFEBK IS NULL OR M.RECIBOENVMDFEBK='' ) ");
                ps = con.prepareStatement(sSQL.toString());
                ps.setString(1, sNumRec);
                ps.setInt(2, iCodMDFe);
                ps.setInt(3, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(4, Aplicativo.iCodEmp);
                ps.executeUpdate();

                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL gravando número do recibo de envio do MDF-e!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro gravando número do recibo de envio do MDF-e!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }
    }

    public static void setNumProtMDFe(Connection con, int iCodMDFe, String sNumProt) {
        // Uses the same scheme as setReciboEnv: NPROTMDFE always takes the new protocol, and
        // NPROTMDFEBK keeps the first non-empty one.
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            if (iCodMDFe != 0) {
                sSQL.append("UPDATE SPMDFE M SET M.NPROTMDFE=? ");
                sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
                ps = Aplicativo.con.prepareStatement(sSQL.toString());
                ps.setString(1, sNumProt);
                ps.setInt(2, iCodMDFe);
                ps.setInt(3, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(4, Aplicativo.iCodEmp);
                ps.executeUpdate();

                // Faz backup do número do protocolo na coluna NPROTMDFEBK, se ainda vazia
                sSQL.delete(0, sSQL.length());
                sSQL.append("UPDATE SPMDFE M SET M.NPROTMDFEBK=? ");
                sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
                sSQL.append("AND ( M.NPROTMDFEBK IS NULL OR M.NPROTMDFEBK='' ) ");
                ps = con.prepareStatement(sSQL.toString());
                ps.setString(1, sNumProt);
                ps.setInt(2, iCodMDFe);
                ps.setInt(3, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(4, Aplicativo.iCodEmp);
                ps.executeUpdate();

                ps.close();
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL gravando número do Protocolo do MDF-e!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro gravando número do Protocolo do MDF-e!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }
    }

    /**
     * Coleta o número do protocolo de autorização do MDFe
     *
     * @param con Conexão com o BD
     * @param iCodMDFe Código do MDFe
     * @return Uma String com o número do protocolo ou um String em branco se
     * este não está definido no BD
     */
    public static String getNumProtMDFe(Connection con, int iCodMDFe) {
        // Returns "" for code 0, when no row exists, or on error; a row whose protocol column is
        // NULL returns null, which setStatusMDFe treats the same as empty.
        String sRetorno = "";
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            if (iCodMDFe != 0) {
                sSQL.append("SELECT NPROTMDFE FROM SPMDFE WHERE CODMDFE=? AND CODFILIAL=? AND CODEMP=? ");
                ps = con.prepareStatement(sSQL.toString());
                ps.setInt(1, iCodMDFe);
                ps.setInt(2, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(3, Aplicativo.iCodEmp);
                rs = ps.executeQuery();
                if (rs.next()) {
                    sRetorno = rs.getString(1);
                }
                rs.close();
                ps.close();
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL coletando o número do Protocolo do MDF-e!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro coletando o número do Protocolo do MDF-e!\n" + err.getMessage(), true, con, err);
        } finally {
            rs = null;
            ps = null;
            sSQL = null;
        }
        return sRetorno;
    }

    /**
     * Coleta o tipo de emitente do MDFe
     *
     * @param con Conexão com o BD
     * @return Uma String com o tipo de emitente ou um String em branco se
     * não houver preferência cadastrada
     */
    public static String getTipoEmitenteMDFe(Connection con) {
        String sRetorno = "";
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            // COALESCE makes a null preference read as "2"; when there is no preference row at
            // all, the method returns "".
            sSQL.append("SELECT COALESCE (TIPOEMITENTEMDFE,'2') FROM SGPREFERE13 WHERE CODFILIAL=? AND CODEMP=? ");
            ps = con.prepareStatement(sSQL.toString());
            ps.setInt(1, ListaCampos.getMasterFilial("SGPREFERE13"));
            ps.setInt(2, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
            if (rs.next()) {
                sRetorno = rs.getString(1);
            }
            rs.close();
            ps.close();
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL coletando o Tipo de Emitente do MDF-e!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro coletando o Tipo de Emitente do MDF-e!\n" + err.getMessage(), true, con, err);
        } finally {
            rs = null;
            ps = null;
            sSQL = null;
        }
        return sRetorno;
    }

    /**
     * Define bloqueio do MDFe
     *
     * @param con Conexão com o BD
     * @param sBloqueio Bloquear ou liberar = "S" ou "N"
     * @param iCodMDFe Código do MDFe
     */
    public static void bloqueioMDFe(Connection con, String sBloqueio, int iCodMDFe) {
        // Writes BLOQMDFE for one MDF-e; code 0 does nothing and errors are only reported.
        String sRetorno = "";
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            if (iCodMDFe != 0) {
                sSQL.append("UPDATE SPMDFE M SET M.BLOQMDFE=? ");
                sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
                ps = Aplicativo.con.prepareStatement(sSQL.toString());
                ps.setString(1, sBloqueio);
                ps.setInt(2, iCodMDFe);
                ps.setInt(3, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(4, Aplicativo.iCodEmp);
                ps.executeUpdate();
                ps.close();
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL definindo bloqueio do MDF-e!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro definindo bloqueio do MDF-e!\n" + err.getMessage(), true, con, err);
        } finally {
            ps = null;
            sSQL = null;
        }
    }

    /**
     * Coleta o número do recibo de envio do MDF-e
     *
     * @param con Conexão com o BD
     * @param iCodMDFe Código do MDF-e
     * @return Uma String com o número do recibo de envio ou um String em branco
     * se este não está definido no BD
     */
    public static String getReciboEnv(Connection con, int iCodMDFe) {
        // Returns the stored receipt; "" for code 0, a missing row or an error, and null when the
        // column itself is NULL.
        String sRetorno = "";
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            if (iCodMDFe != 0) {
                sSQL.append("SELECT RECIBOENVMDFE FROM SPMDFE WHERE CODMDFE=? AND CODFILIAL=? AND CODEMP=? ");
                ps = con.prepareStatement(sSQL.toString());
                ps.setInt(1, iCodMDFe);
                ps.setInt(2, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(3, Aplicativo.iCodEmp);
                rs = ps.executeQuery();
                if (rs.next()) {
                    sRetorno = rs.getString(1);
                }
                rs.close();
                ps.close();
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL coletando o número do recibo de envio do MDF-e!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro coletando o número do recibo de envio do MDF-e!\n" + err.getMessage(), true, con, err);
        } finally {
            rs = null;
            ps = null;
            sSQL = null;
        }
        return sRetorno;
    }

    public static void setChaveMDFe(Connection con, int iCodMDFe, String sChave) {
        // CHAVEMDFE always takes the new key; CHAVEMDFEBK gets it only while still empty, so the
        // backup keeps the first key saved for the record.
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            if (iCodMDFe != 0) {
                sSQL.delete(0, sSQL.length());
                sSQL.append("UPDATE SPMDFE M SET M.CHAVEMDFE=? ");
                sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
                ps = con.prepareStatement(sSQL.toString());
                ps.setString(1, sChave);
                ps.setInt(2, iCodMDFe);
                ps.setInt(3, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(4, Aplicativo.iCodEmp);
                ps.executeUpdate();

                // Faz backup da chave de acesso do MDF-e na coluna CHAVEMDFEBK, se ainda vazia
                sSQL.delete(0, sSQL.length());
                sSQL.append("UPDATE SPMDFE M SET M.CHAVEMDFEBK=? ");
                sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
                sSQL.append("AND ( M.CHAVEMDFEBK IS NULL OR M.CHAVEMDFEBK='' ) ");
                ps = con.prepareStatement(sSQL.toString());
                ps.setString(1, sChave);
                ps.setInt(2, iCodMDFe);
                ps.setInt(3, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(4, Aplicativo.iCodEmp);
                ps.executeUpdate();

                ps.close();
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL gravando a Chave da MDF-e!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro gravando a Chave da MDF-e!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }
    }

    /**
     * Coleta a chave de acesso da MDF-e
     *
     * @param con Conexão com o BD
     * @param iCodMDFe Código da MDF-e
     * @return Uma String com a chave de acesso ou um String em branco se a
     * chave de acesso não está definida no BD
     */
    public static String getChaveMDFe(Connection con, int iCodMDFe) {
        String sRetorno = "";
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            if (iCodMDFe != 0) {
                sSQL.append("SELECT CHAVEMDFE FROM SPMDFE WHERE CODMDFE=? AND CODFILIAL=? AND CODEMP=? ");
                ps = con.prepareStatement(sSQL.toString());
                ps.setInt(1, iCodMDFe);
                ps.setInt(2, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(3, Aplicativo.iCodEmp);
                rs = ps.executeQuery();
                if (rs.next()) {
                    // Unlike the protocol and receipt readers, this one trims the key and maps
                    // NULL to "".
                    sRetorno = rs.getString(1) != null ? rs.getString(1).trim() : "";
                }
                rs.close();
                ps.close();
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL coletando a chave da MDF-e!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro coletando a chave da MDF-e!\n" + err.getMessage(), true, con, err);
        } finally {
            rs = null;
            ps = null;
            sSQL = null;
        }
        return sRetorno;
    }

    /**
     * Define a pasta do MDFe baseado na data de emissão
     *
     * @param pastaBase Pasta base do MDFe
     * @param dtEmissao Data de emissão
     * @return Caminho da pasta do MDFe
     */
    public static String pastaMes(String pastaBase, Date dtEmissao) {

        return Funcoes.pastaMes(pastaBase, dtEmissao);
    }

    /**
     * Define o caminho completo do MDFe baseado na data de emissão
     *
     * @param pastaBase Pasta Base do MDFe
     * @param dtEmissao Data de emissão
     * @param nomeArq Nome do arquivo
     * @return Caminho completo do MDF_e (incluindo nome do arquivo)
     */
    public static String arquivoMes(String pastaBase, Date dtEmissao, String nomeArq) {

        return Funcoes.arquivoMes(pastaBase, dtEmissao, nomeArq);
    }

    /**
     * Coleta a data de emissão do MDFe
     *
     * @param con Conexão com o BD
     * @param iCodMDFe Código do MDFe
     * @return Data de emissão do MDFe
     */
    public static Date getDtEmissao(Connection con, int iCodMDFe) {

        // Returns null when the code is 0, no row exists, the column is NULL, or the query fails;
        // the NULL test reads the column as a string before converting the SQL date.
        Date dRetorno = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            if (iCodMDFe != 0) {
                sSQL.append("SELECT DTEMISSAO FROM SPMDFE WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=?");
                ps = con.prepareStatement(sSQL.toString());
                ps.setInt(1, Aplicativo.iCodEmp);
                ps.setInt(2, ListaCampos.getMasterFilial("SPMDFE"));
                ps.setInt(3, iCodMDFe);
                rs = ps.executeQuery();
                if (rs.next()) {
                    dRetorno = (rs.getString(1) != null ? Funcoes.sqlDateToDate(rs.getDate(1)) : null);
                }
                rs.close();
                ps.close();
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL coletando a Data de Emissão da MDF-e!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro coletando a Data de Emissão da MDF-e!\n" + err.getMessage(), true, con, err);
        } finally {
            rs = null;
            ps = null;
            sSQL = null;
        }
        return dRetorno;
    }

    /**
     * Coleta os dados do MDFe
     *
     * @param iCodMDFe Código do MDFe
     * @return ResultSet com os dados do MDFe
     */
    public static ResultSet getRsMDFe(int iCodMDFe) {

        // Returns an open ResultSet for the header row, or null on error; the caller owns it. It
        // is scrollable and read-only, so callers can move back or count rows.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {

            sSQL.append("SELECT M.CODMDFE, M.CODDOCFISC, M.SERIE, M.NUMERO, M.DTEMISSAO, M.HREMISSAO, ");
            sSQL.append("M.DTINIVIAGEM, M.HRINIVIAGEM, M.INFCODNUMERICO, M.CODNUMERICO, M.DVCODNUMERICO, ");
            sSQL.append("M.SIGLAUF, M.MODALIDADE, M.FORMAEMISS, M.UFDESCARR, M.QTDTOTCTE, M.QTDTOTNFE, ");
            sSQL.append("M.QTDTOTNF, M.VLRTOTMERCCARGA, M.UNIDMEDPESOB, M.PESOBRUTOTOT, M.INFADICINTFISCO, ");
            sSQL.append("M.INFCOMPLINTCONTRIB, M.STATUSMDFE, M.STATUSDAMDFE, M.ENVXMLMDFE, M.CHAVEMDFE, M.TPTRANSP ");
            sSQL.append("FROM SPMDFE M ");
            sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFE"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    public static ResultSet getRsCTeMDFe(int iCodMDFe) {

        // Rows come in CODITCTE order; the branch comes from the SPMDFECTE master branch, not the
        // header's.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {

            sSQL.append("SELECT C.SIGLAUF, C.CODMUNIC, C.CHAVECTE, C.QTDUNIDTRANSP ");
            sSQL.append("FROM SPMDFECTE C ");
            sSQL.append("WHERE C.CODMDFE=? AND C.CODFILIAL=? AND C.CODEMP=? ");
            sSQL.append("ORDER BY C.CODITCTE");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFECTE"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados dos CT-es do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    public static ResultSet getRsLacresMDFe(int iCodMDFe) {

        // Seal rows in CODITLACRE order; returns null on error.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {

            sSQL.append("SELECT L.LACRE ");
            sSQL.append("FROM SPMDFELACRES L ");
            sSQL.append("WHERE L.CODMDFE=? AND L.CODFILIAL=? AND L.CODEMP=? ");
            sSQL.append("ORDER BY L.CODITLACRE");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFELACRES"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados dos Lacres do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    public static ResultSet getRsLocCarrMDFe(int iCodMDFe) {

        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {

            sSQL.append("SELECT L.SIGLAUF, L.CODMUNIC, U.NOMEUF ");
            sSQL.append("FROM SPMDFELOCCARR L ");
            // The inner join to SGUF drops any loading place whose state and country pair has no
            // SGUF row.
            sSQL.append("INNER JOIN SGUF U ON U.SIGLAUF=L.SIGLAUF AND U.CODPAIS=L.CODPAIS ");
            sSQL.append("WHERE L.CODMDFE=? AND L.CODFILIAL=? AND L.CODEMP=? ");
            sSQL.append("ORDER BY L.CODITLOC");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFELOCCARR"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados dos Locais de Carregamento do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    public static ResultSet getRsMunDescMDFe(int iCodMDFe) {

        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {

            sSQL.append("SELECT M.SIGLAUF, M.CODMUNIC, MU.NOMEMUNIC ");
            sSQL.append("FROM SPMDFEMUNDESC M ");
            // The inner join on municipality, state and country drops any unloading row with no
            // matching SGMUNICIPIO entry.
            sSQL.append("INNER JOIN SGMUNICIPIO MU ON MU.CODMUNIC=M.CODMUNIC AND MU.SIGLAUF=M.SIGLAUF AND MU.CODPAIS=M.CODPAIS ");
            sSQL.append("WHERE M.CODMDFE=? AND M.CODFILIAL=? AND M.CODEMP=? ");
            sSQL.append("ORDER BY M.CODITMUN");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEMUNDESC"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados dos Municípios de Descarga do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    public static ResultSet getRsNFeMDFe(int iCodMDFe) {

        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {

            // SIGLAUF and CODMUNIC are unqualified; they resolve to SPMDFENFE because it is the
            // only table in the query.
            sSQL.append("SELECT N.CHAVENFE, N.QTDUNIDTRANSP, N.CODVENDA, SIGLAUF, CODMUNIC ");
            sSQL.append("FROM SPMDFENFE N ");
            sSQL.append("WHERE N.CODMDFE=? AND N.CODFILIAL=? AND N.CODEMP=? ");
            sSQL.append("ORDER BY N.CODITNFE");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFENFE"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados das NF-es do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    /**
     * Retorna resultados de SIGLAUF da tabela SPMDFEUFPERCUR
     *
     * @param iCodMDFe
     * @return
     */
    public static ResultSet getRsUFPercurMDFe(int iCodMDFe) {

        // States in CODITUF item order; getPrimUFPercurMDFe and getUltUFPercurMDFe pick the ends
        // of this same sequence.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {

            sSQL.append("SELECT U.SIGLAUF ");
            sSQL.append("FROM SPMDFEUFPERCUR U ");
            sSQL.append("WHERE U.CODMDFE=? AND U.CODFILIAL=? AND U.CODEMP=? ");
            sSQL.append("ORDER BY U.CODITUF");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEUFPERCUR"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados das UFs de Percurso do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    public static ResultSet getRsVeicTracMDFe(int iCodMDFe) {

        // There is no ORDER BY, so when several vehicle rows exist their order is not fixed.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {

            sSQL.append("SELECT V.CODINTER, V.PLACA, V.RENAVAM, V.TARA, V.CAPACIDKG, ");
            sSQL.append("V.CAPACIDM3, V.TIPORODADO, V.TIPOCARROC, V.UFLICENC ");
            sSQL.append("FROM SPMDFEVEICTRAC V ");
            sSQL.append("WHERE V.CODMDFE=? AND V.CODFILIAL=? AND V.CODEMP=? ");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEVEICTRAC"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados do Veículo de Tração do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    public static ResultSet getRsPropVeicTracMDFe(int iCodMDFe) {

        // There is no ORDER BY; with several owner rows, the order is whatever the database
        // returns.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {

            sSQL.append("SELECT P.RNTRC, P.PROPNAOEMIT, P.PESSOAPROP, P.SIGLAUF, P.TIPOPROP, ");
            sSQL.append("P.CNPJ, P.CPF, P.NOMERAZAO, P.INSCEST ");
            sSQL.append("FROM SPMDFEVEICTRACPROP P ");
            sSQL.append("WHERE P.CODMDFE=? AND P.CODFILIAL=? AND P.CODEMP=? ");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEVEICTRACPROP"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados do Proprietário do Veículo de Tração do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    public static ResultSet getRsCondVeicTracMDFe(int iCodMDFe) {

        // Drivers in CODITCOND order.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {

            sSQL.append("SELECT C.CPF, C.NOME ");
            sSQL.append("FROM SPMDFEVEICTRACCOND C ");
            sSQL.append("WHERE C.CODMDFE=? AND C.CODFILIAL=? AND C.CODEMP=? ");
            sSQL.append("ORDER BY C.CODITCOND");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEVEICTRACCOND"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados dos Condutores do Veículo de Tração do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    /**
     * Retorno Result Set com as informações de pagamento infPag
     *
     * @param iCodMDFe Código de identificação de MDFe
     * @return ResultSet RS com o conteúdo da tabela SPMDFEINFPAG
     */
    public static ResultSet getRsInfPagMDFe(int iCodMDFe) {

        // Payment header rows for the MDF-e, with no ORDER BY; the component and instalment rows
        // come from the two methods that follow.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            sSQL.append("SELECT ");
            sSQL.append("P.CODEMPTR, P.CODFILIALTR, P.CODTRAN, ");
            sSQL.append("P.PESSOACRED, P.NOMERAZAO, P.CPF, P.CNPJ, P.IDESTR, ");
            sSQL.append("P.VCONTRATO, P.INDPAG, P.PIX, P.CODBANCO, ");
            sSQL.append("P.CODAGENCIA, P.CNPJIPEF, P.CODITPROP ");
            sSQL.append("FROM SPMDFEINFPAG P ");
            sSQL.append("WHERE P.CODMDFE=? AND P.CODFILIAL=? AND P.CODEMP=? ");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEINFPAG"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisar dados de Pagamento (infPag) do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    /**
     * Retorno Result Set com as informações de pagamento infPag/Comp
     *
     * @param iCodMDFe Código de identificação de MDFe
     * @return ResultSet RS com o conteúdo da tabela SPMDFEINFPAGCOMP
     */
    public static ResultSet getRsInfPagCompMDFe(int iCodMDFe) {

        // Components in CODITCOMP order; returns null on error.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            sSQL.append("SELECT C.CODITCOMP, C.TPCOMP, C.VCOMP, C.XCOMP ");
            sSQL.append("FROM SPMDFEINFPAGCOMP C ");
            sSQL.append("WHERE C.CODMDFE=? AND C.CODFILIAL=? AND C.CODEMP=? ");
            sSQL.append("ORDER BY C.CODITCOMP ");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEINFPAGCOMP"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisar componentes do Pagamento (infPag/Comp) do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    /**
     * Retorno Result Set com as parcelas (infPrazo)
     *
     * @param iCodMDFe Código de identificação de MDFe
     * @return ResultSet RS com o conteúdo da tabela SPMDFEINFPAGPRAZO
     */
    public static ResultSet getRsInfPagPrazoMDFe(int iCodMDFe) {

        // Instalments in NPARCELA order.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            sSQL.append("SELECT P.NPARCELA, P.DVENC, P.VPARCELA ");
            sSQL.append("FROM SPMDFEINFPAGPRAZO P ");
            sSQL.append("WHERE P.CODMDFE=? AND P.CODFILIAL=? AND P.CODEMP=? ");
            sSQL.append("ORDER BY P.NPARCELA ");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEINFPAGPRAZO"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisar parcelas (infPrazo) do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    /**
     * Retorno Result Set com as informações do produto predominante
     * (infProdPred)
     *
     * @param iCodMDFe Código de identificação de MDFe
     * @return ResultSet RS com o conteúdo da tabela SPMDFEPRODPRED
     */
    public static ResultSet getRsProdPredMDFe(int iCodMDFe) {

        // Columns are unqualified in a single-table query; returns null on error.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            sSQL.append("SELECT TPCARGA, XPROD, NCM, LOTACAO, CEPCARREG, CEPDESCAR ");
            sSQL.append("FROM SPMDFEPRODPRED ");
            sSQL.append("WHERE CODMDFE=? AND CODFILIAL=? AND CODEMP=? ");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEPRODPRED"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisar Produto Predominante do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    public static String getPrimUFPercurMDFe(int iCodMDFe) {

        // Returns "" when the MDF-e has no route states or the query fails.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        String sRetorno = "";
        try {
            // Grouping by item and UF returns a row per item, and the first row in CODITUF
            // order is taken as the first UF.
            sSQL.append("SELECT MIN(U.CODITUF), U.SIGLAUF ");
            sSQL.append("FROM SPMDFEUFPERCUR U ");
            sSQL.append("WHERE U.CODMDFE=? AND U.CODFILIAL=? AND U.CODEMP=? ");
            sSQL.append("GROUP BY U.CODITUF, U.SIGLAUF ");
            sSQL.append("ORDER BY U.CODITUF");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEUFPERCUR"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
            if (rs.next()) {
                sRetorno = rs.getString("SIGLAUF");
            }
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados das UFs de Percurso do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
            return sRetorno;
        } finally {
            ps = null;
        }
        return sRetorno;
    }

    public static String getUltUFPercurMDFe(int iCodMDFe) {

        // ORDER BY 1 DESC sorts the per-item groups by item number descending, so the first row is
        // the highest CODITUF. Example: items 1:SP, 2:MG, 3:BA give BA. Returns "" when there are
        // no rows.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        String sRetorno = "";
        try {
            sSQL.append("SELECT MAX(U.CODITUF), U.SIGLAUF ");
            sSQL.append("FROM SPMDFEUFPERCUR U ");
            sSQL.append("WHERE U.CODMDFE=? AND U.CODFILIAL=? AND U.CODEMP=? ");
            sSQL.append("GROUP BY U.CODITUF, U.SIGLAUF ");
            sSQL.append("ORDER BY 1 DESC");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodMDFe);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFEUFPERCUR"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
            if (rs.next()) {
                sRetorno = rs.getString("SIGLAUF");
            }
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados das UFs de Percurso do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
            return sRetorno;
        } finally {
            ps = null;
        }
        return sRetorno;
    }

    /**
     * Retorno dos produtos da venda que originou a NF no item da MDFe
     *
     * @param iCodVenda Vendas que originou o item da NFe na MDF-e
     * @return ResultSet rs
     */
    public static ResultSet getInfProd(int iCodVenda) {

        // One row per sale item in item order, with the product description, fiscal class and the
        // client and branch postal codes. The inner joins drop items whose product, client or
        // branch is missing.
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        try {
            sSQL.append("SELECT I.CODITVENDA, P.DESCPROD, P.CODFISC, C.CEPCLI, F.CEPFILIAL ");
            sSQL.append("FROM VDVENDA V ");
            sSQL.append("INNER JOIN VDCLIENTE C ON (C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI) ");
            sSQL.append("INNER JOIN VDITVENDA I ON (I.CODEMP=V.CODEMP AND I.CODFILIAL=V.CODFILIAL AND I.TIPOVENDA=V.TIPOVENDA AND I.CODVENDA=V.CODVENDA) ");
            sSQL.append("INNER JOIN EQPRODUTO P ON (P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD) ");
            sSQL.append("INNER JOIN SGFILIAL F ON (F.CODEMP=V.CODEMP AND F.CODFILIAL=V.CODFILIAL) ");
            sSQL.append("WHERE V.CODVENDA=? AND V.CODFILIAL=? AND V.CODEMP=? ");
            sSQL.append("ORDER BY I.CODITVENDA");
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodVenda);
            ps.setInt(2, ListaCampos.getMasterFilial("VDVENDA"));
            ps.setInt(3, Aplicativo.iCodEmp);
            rs = ps.executeQuery();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados do Produto do MDF-e!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
        } finally {
            ps = null;
        }
        return rs;
    }

    public static String[] getProdutoPredominante(Connection con, int iCodMDFe) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Index order: 0 product code, 1 description, 2 NCM digits or fiscal class, 3 sale code, 4
        // client CEP, 5 branch CEP.
        String[] sRetorno = new String[6];
        try {
            StringBuffer sSQL = new StringBuffer(512);
            // FIRST 1 with ORDER BY VLRLIQITVENDA DESC picks the single sale item with the highest
            // net value among all sales linked to this MDF-e. Items whose fiscal class or NCM row
            // is missing are left out by the inner joins.
            sSQL.append("SELECT FIRST 1 P.CODPROD, P.DESCPROD, P.CODFISC, NCM.CODNCM, NFE.CODVENDA, C.CEPCLI, F.CEPFILIAL ");
            sSQL.append("FROM SPMDFENFE NFE ");
            sSQL.append("INNER JOIN VDVENDA V ON (V.CODEMP=NFE.CODEMPVA AND V.CODFILIAL=NFE.CODFILIALVA AND V.CODVENDA=NFE.CODVENDA AND V.TIPOVENDA=NFE.TIPOVENDA) ");
            sSQL.append("INNER JOIN VDCLIENTE C ON (C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI) ");
            sSQL.append("INNER JOIN SGFILIAL F ON (F.CODEMP=V.CODEMP AND F.CODFILIAL=V.CODFILIAL) ");
            sSQL.append("INNER JOIN VDITVENDA IT ON (IT.CODEMP=V.CODEMP AND IT.CODFILIAL=V.CODFILIAL AND IT.CODVENDA=V.CODVENDA AND IT.TIPOVENDA=V.TIPOVENDA) ");
            sSQL.append("INNER JOIN EQPRODUTO P ON (P.CODEMP=IT.CODEMPPD AND P.CODFILIAL=IT.CODFILIALPD AND P.CODPROD=IT.CODPROD) ");
            sSQL.append("INNER JOIN LFCLFISCAL CF ON (CF.CODEMP=P.CODEMPFC AND CF.CODFILIAL=P.CODFILIALFC AND CF.CODFISC=P.CODFISC) ");
            sSQL.append("INNER JOIN LFNCM NCM ON (NCM.CODNCM=CF.CODNCM) ");
            sSQL.append("WHERE NFE.CODEMP=? AND NFE.CODFILIAL=? AND NFE.CODMDFE=? ");
            sSQL.append("ORDER BY IT.VLRLIQITVENDA DESC ");

            ps = con.prepareStatement(sSQL.toString());

            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("SPMDFE"));
            ps.setInt(3, iCodMDFe);

            rs = ps.executeQuery();

            if (rs.next()) {
                String sCodProd = rs.getString("CODPROD");
                String sDescProd = rs.getString("DESCPROD");
                String sCodNcm = rs.getString("CODNCM");
                // The NCM keeps digits only, so "1234.56.78" becomes "12345678"; if nothing is
                // left, CODFISC is used instead.
                if (sCodNcm != null) {
                    sCodNcm = sCodNcm.replaceAll("\\D", ""); // remove não dígitos
                }
                if (sCodNcm == null || sCodNcm.equals("")) {
                    sCodNcm = rs.getString("CODFISC");
                }
                String sCodVenda = rs.getString("CODVENDA");
                String sCEPCli = rs.getString("CEPCLI");
                String sCEPFilial = rs.getString("CEPFILIAL");

                sRetorno[0] = sCodProd;
                sRetorno[1] = sDescProd;
                sRetorno[2] = sCodNcm;
                sRetorno[3] = sCodVenda;
                sRetorno[4] = sCEPCli;
                sRetorno[5] = sCEPFilial;

            } else {
                sRetorno[0] = "";
                sRetorno[1] = "";
                sRetorno[2] = "";
                sRetorno[3] = "";
                sRetorno[4] = "";
                sRetorno[5] = "";
            }
        } catch (Exception err) {
            // On error the array keeps null entries, unlike the no-row case, which fills it with
            // empty strings.
            Funcoes.mensagemErro(null, "Erro ao buscar o Produto predominante na MDFe!\n" + err.toString(), true, con, err);
            err.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException err) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException err) {
                }
            }
        }
        return sRetorno;
    }

    // ===================== Sincronização de MDFe Origem → Destino =====================
    /**
     * Sincroniza um MDFe da base de origem para o destino, copiando o
     * cabeçalho (SPMDFE) e as tabelas filhas SPMDFE*.
     *
     * @param connOrigem Conexão com o banco de origem
     * @param connDestino Conexão com o banco de destino
     * @param iCodMDFe Código do MDFe a ser sincronizado
     * @param bAlteraMDFe Não utilizado
     * @param bNovoDocMDFe Gera novo número de documento no destino
     * @return código do MDFe gerado no destino, ou 0 se não encontrado na origem
     */
    public static int sincronizaMDFe(Connection connOrigem, Connection connDestino,
            int iCodMDFe, boolean bAlteraMDFe, boolean bNovoDocMDFe) {

        // Copies one MDF-e header from connOrigem to connDestino under a code from getProxCodMDFe,
        // then copies every child table and sets EMMANUT to N on the copy. Returns the new code, 0
        // when the source row is missing, and the code already assigned if a later step throws.
        // bAlteraMDFe has no effect.
        int iiCodMDFeNovo = 0;

        try {

            // Próximo NUMERO do MDFe no destino, considerando a série
            int iNumeroNovo = 0;

            StringBuilder sSQL = new StringBuilder();
            // Selects by CODMDFE alone, so the source row is not filtered by company or branch.
            sSQL.append("SELECT * FROM SPMDFE WHERE CODMDFE = " + iCodMDFe);
            MakerSQL mdfeOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);
            mdfeOrigem.montaStatement();
            mdfeOrigem.executaStatement();
            ResultSet rsMDFe = mdfeOrigem.getRS();
            String sSQLInsert = "";

            if (rsMDFe.next()) {

                // MDFe existe, obter próximo código e clonar / ajustar
                iiCodMDFeNovo = getProxCodMDFe(connDestino);

                // With bNovoDocMDFe, the columns listed below are left out of the INSERT and
                // NUMERO is renumbered; without it, every column is copied as it is.
                if (bNovoDocMDFe) {

                    // Excluded so the new record starts without the source's lock flag, key,
                    // receipt, protocol, statuses, XML-sent flag or insert and change audit data.
                    Set<String> camposIgnorados = new HashSet<>();
                    camposIgnorados.add("BLOQMDFE");
                    camposIgnorados.add("CHAVEMDFE");
                    camposIgnorados.add("CHAVEMDFEBK");
                    camposIgnorados.add("RECIBOENVMDFE");
                    camposIgnorados.add("RECIBOENVMDFEBK");
                    camposIgnorados.add("NPROTMDFE");
                    camposIgnorados.add("NPROTMDFEBK");
                    camposIgnorados.add("STATUSMDFE");
                    camposIgnorados.add("STATUSDAMDFE");
                    camposIgnorados.add("STATUSENCER");
                    camposIgnorados.add("ENVXMLMDFE");
                    camposIgnorados.add("DTINS");
                    camposIgnorados.add("HINS");
                    camposIgnorados.add("IDUSUINS");
                    camposIgnorados.add("DTALT");
                    camposIgnorados.add("HALT");
                    camposIgnorados.add("IDUSUALT");

                    sSQLInsert = mdfeOrigem.gerarInsert("SPMDFE", rsMDFe, camposIgnorados);

                    // Gera número/série novo no destino
                    iNumeroNovo = Funcoes.getUltDoctoSerie(connDestino, rsMDFe.getString("CODDOCFISC"), rsMDFe.getString("SERIE")) + 1;
                    // NUMERO becomes getUltDoctoSerie + 1 for the source's document type and
                    // series in the destination; for example, a result of 57 gives 58, which
                    // gravaUltDoctoSerie saves after the insert.
                    sSQLInsert = mdfeOrigem.ajustaCampo(sSQLInsert, "NUMERO", String.valueOf(iNumeroNovo));
                } else {
                    // Copia todos os campos do MDFe de origem
                    sSQLInsert = mdfeOrigem.gerarInsert("SPMDFE", rsMDFe);
                }

                // CODMDFE is replaced in both branches, so the copy takes the code from
                // getProxCodMDFe rather than the source's.
                sSQLInsert = mdfeOrigem.ajustaCampo(sSQLInsert, "CODMDFE", String.valueOf(iiCodMDFeNovo));

                // Copiar registro
                MakerSQL mdfeDestino = new MakerSQL(connDestino, sSQLInsert, 6);
                // The header is inserted before any child row, because every child row is
                // re-pointed to iiCodMDFeNovo.
                mdfeDestino.montaStatement();
                mdfeDestino.executaStatement();

                if (bNovoDocMDFe) {
                    // Atualiza último número e série no destino
                    Funcoes.gravaUltDoctoSerie(connDestino, rsMDFe.getString("CODDOCFISC"), rsMDFe.getString("SERIE"), iNumeroNovo);
                }
            } else {
                // MDFe não encontrado na origem
                Funcoes.mensagemInforma(null, "MDFe não encontrado na origem: " + iCodMDFe);
                return 0;
            }

            // Each copier catches and reports its own errors, so a failure in one child table does
            // not stop the others, and the header remains even if some children failed.
            mdfeOrigem.encerraStatement();

            // 2) Copia TODAS as filhas relacionadas, independente do bAlteraMDFe
            copiarLocaisCarregamento(connOrigem, connDestino, iCodMDFe, iiCodMDFeNovo);
            // Tables with more than a CODMDFE change are handled by dedicated copiers; those
            // needing only CODMDFE adjusted go through copiarTabelaFilha.
            copiarUFsPercurso(connOrigem, connDestino, iCodMDFe, iiCodMDFeNovo);
            copiarMunicipiosDescarga(connOrigem, connDestino, iCodMDFe, iiCodMDFeNovo);
            copiarNFes(connOrigem, connDestino, iCodMDFe, iiCodMDFeNovo);
            copiarVeiculoTracao(connOrigem, connDestino, iCodMDFe, iiCodMDFeNovo);
            copiarCondutores(connOrigem, connDestino, iCodMDFe, iiCodMDFeNovo);
            copiarProprietarioVeiculo(connOrigem, connDestino, iCodMDFe, iiCodMDFeNovo);
            copiarTabelaFilha(connOrigem, connDestino, "SPMDFECTE", iCodMDFe, iiCodMDFeNovo);
            copiarTabelaFilha(connOrigem, connDestino, "SPMDFELACRES", iCodMDFe, iiCodMDFeNovo);
            copiarTabelaFilha(connOrigem, connDestino, "SPMDFEINFPAG", iCodMDFe, iiCodMDFeNovo);
            copiarTabelaFilha(connOrigem, connDestino, "SPMDFEINFPAGCOMP", iCodMDFe, iiCodMDFeNovo);
            copiarTabelaFilha(connOrigem, connDestino, "SPMDFEINFPAGPRAZO", iCodMDFe, iiCodMDFeNovo);
            copiarTabelaFilha(connOrigem, connDestino, "SPMDFEPRODPRED", iCodMDFe, iiCodMDFeNovo);

            // Marca como NÃO EM MANUTENÇÃO
            alteraEmManut(connDestino, iiCodMDFeNovo, "N");

            // The success message appears only for plain synchronization, not when a new document
            // number was generated.
            if (!bNovoDocMDFe) {
                Funcoes.mensagemInforma(null, "MDFe " + iCodMDFe + " sincronizado com sucesso.");
            }

        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao sincronizar/copiar MDFe!\n" + err.toString(), true, connOrigem, err);
            err.printStackTrace();
        }

        return iiCodMDFeNovo;
    }

    /**
     * Retorna o próximo código disponível de MDFe no banco informado. Essa
     * informação deve ser utilizada para gera um novo MDFe (nas tabelas SPMDFE
     * e correlatas)
     *
     * @param conn
     * @return
     */
    private static int getProxCodMDFe(Connection conn) {
        // Computes MAX(CODMDFE)+1 for the company and master branch. An empty table gives NULL,
        // which getInt reads as 0 and is then turned into 1. Errors return 0.
        int proxCod = 0;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT MAX(CODMDFE) + 1" + " FROM SPMDFE WHERE CODEMP=? AND CODFILIAL=?");
            MakerSQL maker = new MakerSQL(conn, sql.toString(), 9);
            maker.addCampoWhere("iCodEmp", Aplicativo.iCodEmp);
            maker.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("SPMDFE"));
            maker.montaStatement();
            maker.executaStatement();
            ResultSet rs = maker.getRS();
            if (rs.next()) {
                proxCod = rs.getInt(1);
                if (proxCod == 0) {
                    proxCod = 1;
                }
            }
            maker.encerraStatement();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao obter próximo código de MDFe!\n" + e.toString());
            e.printStackTrace();
        }

        return proxCod;
    }

    /**
     * Altera a flag EMMANUT do MDFe
     *
     * @param conn Conexão com destino
     * @param iCodMDFe Código do MDFe
     * @param sEmmanut "S" ou "N"
     */
    private static void alteraEmManut(Connection conn, int iCodMDFe, String sEmmanut) {
        // Values are added in the same order as the placeholders in the UPDATE: EMMANUT, CODMDFE,
        // CODEMP, CODFILIAL.
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE SPMDFE SET EMMANUT=? WHERE CODMDFE=? AND CODEMP=? AND CODFILIAL=?");
            MakerSQL maker = new MakerSQL(conn, sql.toString(), 7);
            maker.addCampoWhere("EMMANUT", sEmmanut);
            maker.addCampoWhere("CODMDFE", iCodMDFe);
            maker.addCampoWhere("CODEMP", Aplicativo.iCodEmp);
            maker.addCampoWhere("CODFILIAL", ListaCampos.getMasterFilial("SPMDFE"));
            maker.montaStatement();
            maker.executaStatement();
            maker.encerraStatement();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao alterar status de manutenção do MDFe!\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copia todos os locais de carregamento do MDFe
     */
    private static void copiarLocaisCarregamento(Connection connOrigem, Connection connDestino, int iCodMDFeOrig, int iCodMDFeDest) {
        try {
            // 1. Obter todos os locais de carregamento da origem utilizando MakerSQL
            StringBuilder sSQL = new StringBuilder();
            // Each source row with this CODMDFE gets its own INSERT on the destination, with
            // CODMDFE set to the destination code and every other column kept.
            sSQL.append("SELECT * FROM SPMDFELOCCARR WHERE CODMDFE = " + iCodMDFeOrig);
            MakerSQL locOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);
            locOrigem.montaStatement();
            locOrigem.executaStatement();
            ResultSet rsLoc = locOrigem.getRS();

            String sSQLInsert = "";
            // 2. Inserir todos os locais no destino utilizando múltiplos MakerSQL
            while (rsLoc.next()) {
                // Gera o insert para cada local de carregamento
                sSQLInsert = locOrigem.gerarInsert("SPMDFELOCCARR", rsLoc);
                sSQLInsert = locOrigem.ajustaCampo(sSQLInsert, "CODMDFE", String.valueOf(iCodMDFeDest));
                // Cria um novo MakerSQL para o destino
                MakerSQL locDestino = new MakerSQL(connDestino, sSQLInsert, 6);
                locDestino.montaStatement();
                locDestino.executaStatement();
            }
            // Fecha o MakerSQL da origem ao final
            locOrigem.encerraStatement();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao copiar locais de carregamento do MDFe!\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copia todas as UFs de percurso do MDFe
     *
     * @param connOrigem
     * @param connDestino
     * @param iCodMDFeOrig
     * @param iCodMDFeDest
     */
    private static void copiarUFsPercurso(Connection connOrigem, Connection connDestino,
            int iCodMDFeOrig, int iCodMDFeDest) {
        try {
            StringBuilder sSQL = new StringBuilder();
            // Same row-by-row copy as copiarLocaisCarregamento, for the route states; item numbers
            // are kept, so the route order carries over.
            sSQL.append("SELECT * FROM SPMDFEUFPERCUR WHERE CODMDFE = " + iCodMDFeOrig);
            MakerSQL ufOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);
            ufOrigem.montaStatement();
            ufOrigem.executaStatement();
            ResultSet rsUF = ufOrigem.getRS();

            String sSQLInsert = "";

            while (rsUF.next()) {
                sSQLInsert = ufOrigem.gerarInsert("SPMDFEUFPERCUR", rsUF);
                sSQLInsert = ufOrigem.ajustaCampo(sSQLInsert, "CODMDFE", String.valueOf(iCodMDFeDest));

                MakerSQL ufDestino = new MakerSQL(connDestino, sSQLInsert, 6);
                ufDestino.montaStatement();
                ufDestino.executaStatement();
            }

            ufOrigem.encerraStatement();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao copiar UFs de percurso do MDFe!\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copia todos os municípios de descarga do MDFe
     */
    private static void copiarMunicipiosDescarga(Connection connOrigem, Connection connDestino,
            int iCodMDFeOrig, int iCodMDFeDest) {
        try {
            StringBuilder sSQL = new StringBuilder();
            // Same row-by-row copy, for the unloading municipalities.
            sSQL.append("SELECT * FROM SPMDFEMUNDESC WHERE CODMDFE = " + iCodMDFeOrig);
            MakerSQL munOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);
            munOrigem.montaStatement();
            munOrigem.executaStatement();
            ResultSet rsMun = munOrigem.getRS();

            String sSQLInsert = "";

            while (rsMun.next()) {
                sSQLInsert = munOrigem.gerarInsert("SPMDFEMUNDESC", rsMun);
                sSQLInsert = munOrigem.ajustaCampo(sSQLInsert, "CODMDFE", String.valueOf(iCodMDFeDest));

                MakerSQL munDestino = new MakerSQL(connDestino, sSQLInsert, 6);
                munDestino.montaStatement();
                munDestino.executaStatement();
            }

            munOrigem.encerraStatement();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao copiar municípios de descarga do MDFe!\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copia todas as NFes do MDFe
     */
    private static void copiarNFes(Connection connOrigem, Connection connDestino,
            int iCodMDFeOrig, int iCodMDFeDest) {
        try {
            StringBuilder sSQL = new StringBuilder();
            // Same row-by-row copy for the linked NF-e rows, including their sale references.
            sSQL.append("SELECT * FROM SPMDFENFE WHERE CODMDFE = " + iCodMDFeOrig);
            MakerSQL nfeOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);
            nfeOrigem.montaStatement();
            nfeOrigem.executaStatement();
            ResultSet rsNFe = nfeOrigem.getRS();

            String sSQLInsert = "";

            while (rsNFe.next()) {
                sSQLInsert = nfeOrigem.gerarInsert("SPMDFENFE", rsNFe);
                sSQLInsert = nfeOrigem.ajustaCampo(sSQLInsert, "CODMDFE", String.valueOf(iCodMDFeDest));

                MakerSQL nfeDestino = new MakerSQL(connDestino, sSQLInsert, 6);
                nfeDestino.montaStatement();
                nfeDestino.executaStatement();
            }

            nfeOrigem.encerraStatement();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao copiar NFes do MDFe!\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copia o veículo de tração do MDFe
     */
    private static void copiarVeiculoTracao(Connection connOrigem, Connection connDestino,
            int iCodMDFeOrig, int iCodMDFeDest) {
        try {
            StringBuilder sSQL = new StringBuilder();
            sSQL.append("SELECT * FROM SPMDFEVEICTRAC WHERE CODMDFE = " + iCodMDFeOrig);
            MakerSQL veicOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);
            veicOrigem.montaStatement();
            veicOrigem.executaStatement();
            ResultSet rsVeic = veicOrigem.getRS();

            String sSQLInsert = "";

            // Uses if instead of while, so only the first vehicle row returned is copied.
            if (rsVeic.next()) {
                sSQLInsert = veicOrigem.gerarInsert("SPMDFEVEICTRAC", rsVeic);
                sSQLInsert = veicOrigem.ajustaCampo(sSQLInsert, "CODMDFE", String.valueOf(iCodMDFeDest));

                MakerSQL veicDestino = new MakerSQL(connDestino, sSQLInsert, 6);
                veicDestino.montaStatement();
                veicDestino.executaStatement();
            }

            veicOrigem.encerraStatement();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao copiar veículo de tração do MDFe!\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copia os condutores do veículo de tração do MDFe
     */
    private static void copiarCondutores(Connection connOrigem, Connection connDestino,
            int iCodMDFeOrig, int iCodMDFeDest) {
        try {
            StringBuilder sSQL = new StringBuilder();
            // Every driver row is copied, each with CODMDFE changed to the destination code.
            sSQL.append("SELECT * FROM SPMDFEVEICTRACCOND WHERE CODMDFE = " + iCodMDFeOrig);
            MakerSQL condOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);
            condOrigem.montaStatement();
            condOrigem.executaStatement();
            ResultSet rsCond = condOrigem.getRS();

            String sSQLInsert = "";

            while (rsCond.next()) {
                sSQLInsert = condOrigem.gerarInsert("SPMDFEVEICTRACCOND", rsCond);
                sSQLInsert = condOrigem.ajustaCampo(sSQLInsert, "CODMDFE", String.valueOf(iCodMDFeDest));

                MakerSQL condDestino = new MakerSQL(connDestino, sSQLInsert, 6);
                condDestino.montaStatement();
                condDestino.executaStatement();
            }

            condOrigem.encerraStatement();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao copiar condutores do veículo do MDFe!\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copia o proprietário do veículo de tração do MDFe
     */
    private static void copiarProprietarioVeiculo(Connection connOrigem, Connection connDestino,
            int iCodMDFeOrig, int iCodMDFeDest) {
        try {
            StringBuilder sSQL = new StringBuilder();
            sSQL.append("SELECT * FROM SPMDFEVEICTRACPROP WHERE CODMDFE = " + iCodMDFeOrig);
            MakerSQL propOrigem = new MakerSQL(connOrigem, sSQL.toString(), 9);
            propOrigem.montaStatement();
            propOrigem.executaStatement();
            ResultSet rsProp = propOrigem.getRS();

            String sSQLInsert = "";

            // Uses if instead of while, so only the first owner row returned is copied.
            if (rsProp.next()) {
                sSQLInsert = propOrigem.gerarInsert("SPMDFEVEICTRACPROP", rsProp);
                sSQLInsert = propOrigem.ajustaCampo(sSQLInsert, "CODMDFE", String.valueOf(iCodMDFeDest));

                MakerSQL propDestino = new MakerSQL(connDestino, sSQLInsert, 6);
                propDestino.montaStatement();
                propDestino.executaStatement();
            }

            propOrigem.encerraStatement();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao copiar proprietário do veículo do MDFe!\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copia todos os registros de uma tabela filha do MDFe
     */
    private static void copiarTabelaFilha(Connection connOrigem, Connection connDestino, String sTabela,
            int iCodMDFeOrig, int iCodMDFeDest) {
        try {
            // Generic form of the copiers above. The table name is concatenated into the SQL and
            // the code is bound as a parameter; every row is copied with only CODMDFE changed.
            MakerSQL filhaOrigem = new MakerSQL(connOrigem, "SELECT * FROM " + sTabela + " WHERE CODMDFE = ?", 9);
            filhaOrigem.addCampoWhere("CODMDFE", iCodMDFeOrig);
            filhaOrigem.montaStatement();
            filhaOrigem.executaStatement();
            ResultSet rsFilha = filhaOrigem.getRS();
            while (rsFilha.next()) {
                String sSQLInsert = filhaOrigem.gerarInsert(sTabela, rsFilha);
                sSQLInsert = filhaOrigem.ajustaCampo(sSQLInsert, "CODMDFE", String.valueOf(iCodMDFeDest));
                MakerSQL filhaDestino = new MakerSQL(connDestino, sSQLInsert, 6);
                filhaDestino.montaStatement();
                filhaDestino.executaStatement();
            }
            filhaOrigem.encerraStatement();
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao copiar " + sTabela + " do MDFe!\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copia um MDFe existente para um novo, zerando números e dados de
     * autorização.
     *
     * @param con Conexão com o BD.
     * @param iCodMDFeOrig Código do MDFe original.
     * @return Código do novo MDFe gerado, ou -1 em caso de erro.
     */
    public static int copiarMDFe(Connection con, int iCodMDFeOrig) {
        // Duplicates an MDF-e inside one database in a single transaction. The copy gets a new
        // code from MAX+1, NUMERO 0, null CODNUMERICO and DVCODNUMERICO, and cleared transmission
        // data, and every child table is copied with INSERT ... SELECT. Any exception rolls
        // everything back and returns -1; finally restores the caller's autocommit in every case.
        PreparedStatement ps = null;
        ResultSet rs = null;
        int iCodEmp = Aplicativo.iCodEmp;
        int iCodFil = Aplicativo.iCodFilial;

        boolean prevAuto = true;
        try {
            // preserva autocommit e começa transação
            prevAuto = con.getAutoCommit();
            // The earlier autocommit value was saved first so finally can restore it; with
            // autocommit off, the single commit at the end makes all inserts visible together.
            con.setAutoCommit(false);

            // 1) gera novo CODMDFE
            int iCodMDFeNovo = 0;
            StringBuffer sSQL = new StringBuffer(128);
            // COALESCE gives code 1 to the first MDF-e of a company and branch.
            sSQL.append("SELECT COALESCE(MAX(CODMDFE),0)+1 ");
            sSQL.append("FROM SPMDFE ");
            sSQL.append("WHERE CODEMP=? AND CODFILIAL=? ");
            ps = con.prepareStatement(sSQL.toString());
            ps.setInt(1, iCodEmp);
            ps.setInt(2, iCodFil);
            rs = ps.executeQuery();
            if (rs.next()) {
                iCodMDFeNovo = rs.getInt(1);
            }
            rs.close();
            ps.close();

            // 2) insere cabeçalho na SPMDFE copiando da original (NUMERO = 0, CODNUMERICO e DVCODNUMERICO = NULL)
            StringBuffer sSQL1 = new StringBuffer(1024);
            // The explicit column list leaves out the status, key, receipt, protocol and audit
            // columns, so the copy starts with their table defaults before the UPDATE that
            // follows.
            sSQL1.append("INSERT INTO SPMDFE ( ");
            sSQL1.append("  CODEMP, CODFILIAL, CODMDFE, CODEMPSE, CODFILIALSE, CODDOCFISC, ");
            sSQL1.append("  SERIE, NUMERO, DTEMISSAO, HREMISSAO, DTINIVIAGEM, HRINIVIAGEM, ");
            sSQL1.append("  INFCODNUMERICO, CODNUMERICO, DVCODNUMERICO, CODPAIS, SIGLAUF, ");
            sSQL1.append("  MODALIDADE, FORMAEMISS, TPTRANSP, UFDESCARR, QTDTOTCTE, QTDTOTNFE, ");
            sSQL1.append("  QTDTOTNF, VLRTOTMERCCARGA, UNIDMEDPESOB, PESOBRUTOTOT, ");
            sSQL1.append("  INFADICINTFISCO, INFCOMPLINTCONTRIB, BLOQMDFE, EMMANUT ");
            sSQL1.append(") ");
            sSQL1.append("SELECT ");
            sSQL1.append("  CODEMP, CODFILIAL, ?, CODEMPSE, CODFILIALSE, CODDOCFISC, ");
            sSQL1.append("  SERIE, 0 /*NUMERO*/, DTEMISSAO, HREMISSAO, DTINIVIAGEM, HRINIVIAGEM, ");
            sSQL1.append("  INFCODNUMERICO, NULL /*CODNUMERICO*/, NULL /*DVCODNUMERICO*/, CODPAIS, SIGLAUF, ");
            sSQL1.append("  MODALIDADE, FORMAEMISS, TPTRANSP, UFDESCARR, QTDTOTCTE, QTDTOTNFE, ");
            sSQL1.append("  QTDTOTNF, VLRTOTMERCCARGA, UNIDMEDPESOB, PESOBRUTOTOT, ");
            sSQL1.append("  INFADICINTFISCO, INFCOMPLINTCONTRIB, BLOQMDFE, EMMANUT ");
            sSQL1.append("FROM SPMDFE ");
            sSQL1.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");

            ps = con.prepareStatement(sSQL1.toString());
            // Parameter order follows the SQL: the new code in the SELECT list first, then
            // company, branch and source code in the WHERE clause.
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 2.b) limpa status de transmissão, chave e protocolos
            sSQL1.setLength(0);
            // Sets the cleared columns explicitly, marks the XML as not sent with 'N', and stamps
            // the change audit fields with the current time and the database user.
            sSQL1.append("UPDATE SPMDFE SET ");
            sSQL1.append("  STATUSMDFE=NULL, STATUSDAMDFE=NULL, STATUSENCER=NULL, ENVXMLMDFE='N', ");
            sSQL1.append("  CHAVEMDFE=NULL, CHAVEMDFEBK=NULL, RECIBOENVMDFE=NULL, RECIBOENVMDFEBK=NULL, ");
            sSQL1.append("  NPROTMDFE=NULL, NPROTMDFEBK=NULL, ");
            sSQL1.append("  DTALT='now', HALT='now', IDUSUALT=USER ");
            sSQL1.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL1.toString());
            ps.setInt(1, iCodEmp);
            ps.setInt(2, iCodFil);
            ps.setInt(3, iCodMDFeNovo);
            ps.executeUpdate();
            ps.close();

            // 3) copiar tabelas filhas
            // 3.1 SPMDFELOCCARR
            StringBuffer sSQL2 = new StringBuffer(512);
            // Child item numbers such as CODITLOC are copied unchanged, so the copy keeps the same
            // item order and keys under the new CODMDFE.
            sSQL2.append("INSERT INTO SPMDFELOCCARR ( ");
            sSQL2.append("  CODEMP, CODFILIAL, CODMDFE, CODITLOC, CODPAIS, SIGLAUF, CODMUNIC ");
            sSQL2.append(") SELECT ");
            sSQL2.append("  CODEMP, CODFILIAL, ?, CODITLOC, CODPAIS, SIGLAUF, CODMUNIC ");
            sSQL2.append("FROM SPMDFELOCCARR ");
            sSQL2.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL2.toString());
            // Every child insert binds the same four values in this order; a child table with no
            // rows for the source simply inserts nothing.
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.2 SPMDFEUFPERCUR
            StringBuffer sSQL3 = new StringBuffer(384);
            sSQL3.append("INSERT INTO SPMDFEUFPERCUR ( ");
            sSQL3.append("  CODEMP, CODFILIAL, CODMDFE, CODITUF, CODPAIS, SIGLAUF ");
            sSQL3.append(") SELECT ");
            sSQL3.append("  CODEMP, CODFILIAL, ?, CODITUF, CODPAIS, SIGLAUF ");
            sSQL3.append("FROM SPMDFEUFPERCUR ");
            sSQL3.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL3.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.3 SPMDFEMUNDESC
            StringBuffer sSQL4 = new StringBuffer(512);
            sSQL4.append("INSERT INTO SPMDFEMUNDESC ( ");
            sSQL4.append("  CODEMP, CODFILIAL, CODMDFE, CODITMUN, CODPAIS, SIGLAUF, CODMUNIC ");
            sSQL4.append(") SELECT ");
            sSQL4.append("  CODEMP, CODFILIAL, ?, CODITMUN, CODPAIS, SIGLAUF, CODMUNIC ");
            sSQL4.append("FROM SPMDFEMUNDESC ");
            sSQL4.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL4.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.4 SPMDFEVEICTRAC
            StringBuffer sSQL5 = new StringBuffer(640);
            sSQL5.append("INSERT INTO SPMDFEVEICTRAC ( ");
            sSQL5.append("  CODEMP, CODFILIAL, CODMDFE, CODITVEIC, CODINTER, PLACA, RENAVAM, TARA, ");
            sSQL5.append("  CAPACIDKG, CAPACIDM3, TIPORODADO, TIPOCARROC, CODPAIS, UFLICENC, ");
            sSQL5.append("  CODEMPVE, CODFILIALVE, CODVEIC ");
            sSQL5.append(") SELECT ");
            sSQL5.append("  CODEMP, CODFILIAL, ?, CODITVEIC, CODINTER, PLACA, RENAVAM, TARA, ");
            sSQL5.append("  CAPACIDKG, CAPACIDM3, TIPORODADO, TIPOCARROC, CODPAIS, UFLICENC, ");
            sSQL5.append("  CODEMPVE, CODFILIALVE, CODVEIC ");
            sSQL5.append("FROM SPMDFEVEICTRAC ");
            sSQL5.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL5.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.5 SPMDFEVEICTRACPROP
            StringBuffer sSQL6 = new StringBuffer(768);
            sSQL6.append("INSERT INTO SPMDFEVEICTRACPROP ( ");
            sSQL6.append("  CODEMP, CODFILIAL, CODMDFE, CODITPROP, RNTRC, PROPNAOEMIT, PESSOAPROP, ");
            sSQL6.append("  CODPAIS, SIGLAUF, TIPOPROP, CNPJ, CPF, NOMERAZAO, INSCEST, CPFCNPJ, ");
            sSQL6.append("  CODEMPPR, CODFILIALPR, CODPROP ");
            sSQL6.append(") SELECT ");
            sSQL6.append("  CODEMP, CODFILIAL, ?, CODITPROP, RNTRC, PROPNAOEMIT, PESSOAPROP, ");
            sSQL6.append("  CODPAIS, SIGLAUF, TIPOPROP, CNPJ, CPF, NOMERAZAO, INSCEST, CPFCNPJ, ");
            sSQL6.append("  CODEMPPR, CODFILIALPR, CODPROP ");
            sSQL6.append("FROM SPMDFEVEICTRACPROP ");
            sSQL6.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL6.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.6 SPMDFEVEICTRACCOND
            StringBuffer sSQL7 = new StringBuffer(512);
            sSQL7.append("INSERT INTO SPMDFEVEICTRACCOND ( ");
            sSQL7.append("  CODEMP, CODFILIAL, CODMDFE, CODITCOND, CPF, NOME, CODEMPCO, CODFILIALCO, CODCOND ");
            sSQL7.append(") SELECT ");
            sSQL7.append("  CODEMP, CODFILIAL, ?, CODITCOND, CPF, NOME, CODEMPCO, CODFILIALCO, CODCOND ");
            sSQL7.append("FROM SPMDFEVEICTRACCOND ");
            sSQL7.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL7.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.7 SPMDFELACRES
            StringBuffer sSQL8 = new StringBuffer(384);
            sSQL8.append("INSERT INTO SPMDFELACRES ( ");
            sSQL8.append("  CODEMP, CODFILIAL, CODMDFE, CODITLACRE, LACRE ");
            sSQL8.append(") SELECT ");
            sSQL8.append("  CODEMP, CODFILIAL, ?, CODITLACRE, LACRE ");
            sSQL8.append("FROM SPMDFELACRES ");
            sSQL8.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL8.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.8 SPMDFEPRODPRED
            StringBuffer sSQL9 = new StringBuffer(384);
            sSQL9.append("INSERT INTO SPMDFEPRODPRED ( ");
            sSQL9.append("  CODEMP, CODFILIAL, CODMDFE, TPCARGA, XPROD, NCM, LOTACAO, CEPCARREG, CEPDESCAR ");
            sSQL9.append(") SELECT ");
            sSQL9.append("  CODEMP, CODFILIAL, ?, TPCARGA, XPROD, NCM, LOTACAO, CEPCARREG, CEPDESCAR ");
            sSQL9.append("FROM SPMDFEPRODPRED ");
            sSQL9.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL9.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.9 SPMDFENFE (mantém os vínculos com VDVENDA)
            StringBuffer sSQL10 = new StringBuffer(640);
            // CODVENDA and its company and branch are kept, so getProdutoPredominante on the copy
            // finds the same sales.
            sSQL10.append("INSERT INTO SPMDFENFE ( ");
            sSQL10.append("  CODEMP, CODFILIAL, CODMDFE, CODITNFE, CHAVENFE, QTDUNIDTRANSP, ");
            sSQL10.append("  CODEMPVA, CODFILIALVA, TIPOVENDA, CODVENDA, SIGLAUF, CODMUNIC ");
            sSQL10.append(") SELECT ");
            sSQL10.append("  CODEMP, CODFILIAL, ?, CODITNFE, CHAVENFE, QTDUNIDTRANSP, ");
            sSQL10.append("  CODEMPVA, CODFILIALVA, TIPOVENDA, CODVENDA, SIGLAUF, CODMUNIC ");
            sSQL10.append("FROM SPMDFENFE ");
            sSQL10.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL10.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.10 SPMDFECTE
            StringBuffer sSQL11 = new StringBuffer(640);
            sSQL11.append("INSERT INTO SPMDFECTE ( ");
            sSQL11.append("  CODEMP, CODFILIAL, CODMDFE, CODITCTE, SIGLAUF, CODMUNIC, CHAVECTE, QTDUNIDTRANSP ");
            sSQL11.append(") SELECT ");
            sSQL11.append("  CODEMP, CODFILIAL, ?, CODITCTE, SIGLAUF, CODMUNIC, CHAVECTE, QTDUNIDTRANSP ");
            sSQL11.append("FROM SPMDFECTE ");
            sSQL11.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL11.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.11 SPMDFEINFPAG (cabeçalho) - listar colunas explicitamente (evita '*')
            StringBuffer sSQL12 = new StringBuffer(768);
            // The same buffer is reused for the two payment child tables after setLength(0), since
            // all three statements share the same binding pattern.
            sSQL12.append("INSERT INTO SPMDFEINFPAG ( ");
            sSQL12.append("  CODEMP, CODFILIAL, CODMDFE, CODEMPTR, CODFILIALTR, CODTRAN, ");
            sSQL12.append("  PESSOACRED, NOMERAZAO, CPF, CNPJ, IDESTR, VCONTRATO, INDPAG, ");
            sSQL12.append("  PIX, CODBANCO, CODAGENCIA, CNPJIPEF, CODITPROP ");
            sSQL12.append(") SELECT ");
            sSQL12.append("  CODEMP, CODFILIAL, ?, CODEMPTR, CODFILIALTR, CODTRAN, ");
            sSQL12.append("  PESSOACRED, NOMERAZAO, CPF, CNPJ, IDESTR, VCONTRATO, INDPAG, ");
            sSQL12.append("  PIX, CODBANCO, CODAGENCIA, CNPJIPEF, CODITPROP ");
            sSQL12.append("FROM SPMDFEINFPAG ");
            sSQL12.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL12.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.12 SPMDFEINFPAGCOMP (componentes)
            sSQL12.setLength(0);
            sSQL12.append("INSERT INTO SPMDFEINFPAGCOMP ( ");
            sSQL12.append("  CODEMP, CODFILIAL, CODMDFE, CODITCOMP, TPCOMP, VCOMP, XCOMP ");
            sSQL12.append(") SELECT ");
            sSQL12.append("  CODEMP, CODFILIAL, ?, CODITCOMP, TPCOMP, VCOMP, XCOMP ");
            sSQL12.append("FROM SPMDFEINFPAGCOMP ");
            sSQL12.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL12.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // 3.13 SPMDFEINFPAGPRAZO (parcelas)
            sSQL12.setLength(0);
            sSQL12.append("INSERT INTO SPMDFEINFPAGPRAZO ( ");
            sSQL12.append("  CODEMP, CODFILIAL, CODMDFE, NPARCELA, DVENC, VPARCELA ");
            sSQL12.append(") SELECT ");
            sSQL12.append("  CODEMP, CODFILIAL, ?, NPARCELA, DVENC, VPARCELA ");
            sSQL12.append("FROM SPMDFEINFPAGPRAZO ");
            sSQL12.append("WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=? ");
            ps = con.prepareStatement(sSQL12.toString());
            ps.setInt(1, iCodMDFeNovo);
            ps.setInt(2, iCodEmp);
            ps.setInt(3, iCodFil);
            ps.setInt(4, iCodMDFeOrig);
            ps.executeUpdate();
            ps.close();

            // commit final
            con.commit();
            // restaura autocommit
            con.setAutoCommit(prevAuto);

            // Returning inside try still runs finally, which closes the resources and sets
            // autocommit back again.
            return iCodMDFeNovo;
        } catch (Exception e) {
            // tenta rollback, ignorando falhas
            try {
                // Rollback failures are swallowed, so the error message and the -1 result still
                // follow.
                con.rollback();
            } catch (Exception ex) { /* ignora */ }
            Funcoes.mensagemErro(null,
                    "Erro ao copiar MDF-e.\n" + "MDFe de Origem: " + iCodMDFeOrig + "\n" + "Erro: " + e.getMessage(), true, con, e);
            return -1;
        } finally {
            // fecha recursos e restaura autocommit
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ignore) {
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ignore) {
            }
            try {
                // Restores the autocommit mode the caller had, whether the copy succeeded or
                // failed.
                con.setAutoCommit(prevAuto);
            } catch (Exception ignore) {
            }
        }
    }

} //fim da classe
