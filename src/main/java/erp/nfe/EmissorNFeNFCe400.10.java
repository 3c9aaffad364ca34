package erp.nfe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.ObjectFactory;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.funcoes.MsgSimplesNacional;
import erp.nfe.objetosV400.AssinarXml;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class EmissorNFeNFCe400 {

    private static int NivelMensagens = 0;
    private static boolean bAtualizaDatasNFe = true;
    public static Connection con = null;
    private static ResultSet rsInfoEmp; //Informações da filial emitente.
    private static ResultSet rsDocto;
    private static ResultSet rsRec;
    private static ResultSet rsPag;
    private static ResultSet rsMeiosPag;
    private static String tpNF = "";
    private static String CRT = ""; //Regime tributário da filial emitente.
    private static String CodDocFisc = "";
    private static String EspNF = "";
    private static boolean bGeraCredICMS;
    private static String sMenDescItem = "";
    public static String arquivoXmlEnvNFe = "";
    public static String arquivoXmlEnvNFeAssin = "";
    private static String sDescFormaPag = "outros";
    private static float fTotVlrCredICMS = 0;
    private static Component emissor = null;
    private static BigDecimal bSomaMeiosPag = new BigDecimal(0);

    /**
     * Builds one NFC-e payment entry from the current row of rsMeiosPag (column 1 is the payment
     * code, column 2 the amount). The caller positions the cursor, and this method adds the amount
     * to bSomaMeiosPag, so calling it twice for the same row counts the value twice.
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
                // Maps the internal payment code to tPag and indPag. Codes 5 and 6 both become
                // "05", and any unlisted code, including 1 and 0, falls to cash "01" paid on the
                // spot.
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

            // Running total of every payment entry. It is static and is never reset here, so it
            // keeps growing across documents unless it is cleared elsewhere.
            bSomaMeiosPag = bSomaMeiosPag.add(rsMeiosPag.getBigDecimal(2));

            //Tipo de Integração para pagamento.
            //1=Integrado com TEF;
            //2=Não integrado com TEF.
            String sTpIntegra = "2";
            sTpIntegra = Aplicativo.bUsaTEF ? "1" : "2";

            // tpIntegra is always filled in from the TEF flag, even when no card data is found,
            // because the <card> group goes out for every credit or debit payment.
            TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();
            card.setTpIntegra(sTpIntegra);

            if (sTpag.equals("03") || sTpag.equals("04")) {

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

            // vPag comes from the row value trimmed and formatted with 2 decimals, for example
            // "150.5" becomes "150.50".
            detpag.setVPag(Funcoes.transValor(rsMeiosPag.getString(2).trim(), 2, false));

        } catch (Exception e) {
            mensagem(emissor, "Erro - Geração das Informações do Faturamento da " + EspNF + "!\n" + e.toString(), "E", true, e);
            e.printStackTrace();
        }
        return detpag;
    }

    /**
     * Builds the NF-e payment entry from the document header and the current rsRec installment.
     */
    private TNFe.InfNFe.Pag.DetPag dadosDoFaturamentoNFe() {

        TNFe.InfNFe.Pag.DetPag detpag = new TNFe.InfNFe.Pag.DetPag();

        try {
            String sIpag = rsDocto.getString("INDFORMAPAG");
            // A stored indicator of "2" is written to the XML as "1", and any other value passes
            // through unchanged.
            if ("2".equals(sIpag)) {// indFormPag 2 é gravado como 1
                sIpag = "1";
            }
            String sTpag = rsDocto.getString("FORMAPAG");
            bSomaMeiosPag = bSomaMeiosPag.add(rsRec.getBigDecimal("VLRPARCITREC"));

            detpag.setIndPag(sIpag);

            detpag.setTPag(sTpag);

            // The payment value is capped at the document net value. For example, an installment
            // of 120.00 on a document of 100.00 sends vPag 100.00.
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
     * Single cash payment of the full net document value.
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
     * tPag "90" means no payment, so vPag is fixed at "0.00" and bSomaMeiosPag is not touched.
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
     * Builds the <cobr> group from rsPag. The first row fills <fat>, then every row, including the
     * first, becomes one <dup>. With no rows, fat holds empty strings and no dup is added.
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

            // A formatted net value of zero falls back to the original value. As both are read
            // from VLRPARCPAG, they are normally equal.
            if (vLiq.equals("0.00")) {
                vLiq = vOrig;
            }

            fat.setNFat(nFat);

            // vDesc is set only when the discount is greater than zero and campoValido accepts it.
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

            // The cursor is rewound because the <fat> step above has already moved it past the
            // first row.
            rsPag.beforeFirst();
            while (rsPag.next()) {

                // When DOCPAG is null, nDup keeps the previous row's number (or "" on the first
                // row). The number is zero-padded to 3 digits, so installment 2 becomes "002".
                if (rsPag.getString("DOCPAG") != null) {
                    nDup = Funcoes.strZero(rsPag.getString("NPARCPAG").trim(), 3);
                }

                // The date text is read by position as dd/MM/yyyy and rearranged into ISO form,
                // for example 05/03/2024 becomes 2024-03-05. Any other format will break these
                // substrings.
                String sData = Funcoes.sqlDateToStrDate(rsPag.getDate("DTVENCITPAG"));
                String sDia = sData.toString().substring(0, 2);
                String sMes = sData.toString().substring(3, 5);
                sAno = sData.toString().substring(6, 10);
                dVenc = sAno + "-" + sMes + "-" + sDia;

                // When VLRPARCITPAG is null, vDup keeps the previous row's value.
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
     * Same as informacoesCobrancaCompra, but for sales, reading the receivables in rsRec. This
     * moves the rsRec cursor, which dadosDoFaturamentoNFe also reads from.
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
     * Builds <infAdic>. "##" inside the text marks line breaks, which quebraLinhaParaMarca turns
     * into the schema's line marker. Empty results are left out.
     */
    private TNFe.InfNFe.InfAdic informacoesAdicionais() {

        TNFe.InfNFe.InfAdic infAdic = new TNFe.InfNFe.InfAdic();

        try {

            String infAdFisco = (rsDocto.getString("INFADICINTFISCO") != null ? rsDocto.getString("INFADICINTFISCO").trim() : "");
            String infCpl = (rsDocto.getString("INFCOMPLINTCONTRIB") != null ? rsDocto.getString("INFCOMPLINTCONTRIB").trim() : "");

            // The ICMS credit notice is added only for a Simples Nacional issuer (CRT 1) when
            // bGeraCredICMS is set and the recipient is not Simples. A null SIMPLESDEST throws and
            // ends the whole method through the catch.
            if (CRT.equals("1") && (!rsDocto.getString("SIMPLESDEST").equals("S")) && bGeraCredICMS) {
                // The float total is rounded half-up to 2 decimals, for example 12.345 becomes
                // 12.35.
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
            // The approximate tax line is skipped for imported documents only when import mode is
            // on, and it is added only when the value is positive.
            if ((!Aplicativo.ImportacaoNFe.equals("S") || rsDocto.getString("DOCIMPORT") == null) && rsDocto.getString("VLRAPROXIMPDOCTO") != null && rsDocto.getDouble("VLRAPROXIMPDOCTO") > 0) {
                vVlrAproxImp = Funcoes.transValor(rsDocto.getString("VLRAPROXIMPDOCTO").trim(), 2, false);
                if (infCpl.length() > 0) {
                    infCpl += " - ";
                }
                infCpl += "##Valor total aproximado de tributos: " + vVlrAproxImp;
            }

            // The Simples Nacional message is ensured only for NF-e of type 1, and only when the
            // message is mandatory.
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
     * Marshals the envelope as an XML fragment with no declaration and no indentation, ready for
     * AssinarXml.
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
        // The signature namespace declaration that JAXB puts on the root is stripped, and the
        // default NFe namespace is placed on <NFe>, so the element names serialize with no prefix
        // and no extra namespace attributes.
        xml = xml.replace("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");
        xml = xml.replace("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

        // All line breaks and the &#13; entity are removed so the marshalled XML is one single
        // line with no stray carriage returns before it is signed.
        xml = xml.replaceAll("\r\n", "");
        xml = xml.replaceAll("\n", "");
        xml = xml.replaceAll(System.lineSeparator(), "");
        xml = xml.replaceAll("&#13;", "");
        // These replacements turn doubly encoded accented sequences (UTF-8 bytes read as another
        // charset) into plain ASCII. The longer "N...O", "CR..." and "...O" patterns must run
        // before the shorter "...O" one, or the shorter pattern would consume part of them first.
        xml = xml.replace("N\u00c3\u0192O", "NAO");
        xml = xml.replace("CR\u00c3\u2030", "CRE");
        xml = xml.replace("\u00c3\u2021\u00c3\u0192O", "CAO");
        xml = xml.replace("\u00c3\u0192O", "AO");
        xml = xml.replace("N\u00c2\u00ba", "No.");

        return xml;
    }

    /**
     * Signs arquivoXmlEnvNFe into arquivoXmlEnvNFeAssin. On success, when bAtualizaDatasNFe is
     * set, the document status is changed to "A". Returns false if the file is missing or signing
     * fails.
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
            bRetorno = assinarXml.assinar(arquivoXmlEnvNFe, arquivoXmlEnvNFeAssin, "1", CodDocFisc);

            // With bAtualizaDatasNFe off, even a successful signature goes to the error branch,
            // yet true is still returned.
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

}
