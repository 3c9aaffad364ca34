package erp.nfe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.utilV400.UrlWebServices;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

public class EmissorNFeNFCe400 {

  private static int NivelMensagens = 0;

  private static boolean bChaveGerada = false;
  private static boolean bAssinada = false;

  private static boolean bRec = false;
  private static boolean bAtualizaDatasNFe = true;


  public static Connection con = null;
  private static ResultSet rsDocto;
  private static ResultSet rsRec;
  private static ResultSet rsMeiosPag;

  private static String chaveNFe = "";
  private static String tpNF = "";
  private static String TipoMov = "";
  private static String CodDocFisc = "";
  private static String EspNF = "";
  private static String sMenDescItem = "";
  private static StringBuffer sErros = new StringBuffer();

  public static String arquivoXmlEnvNFe = "";
  public static String arquivoXmlEnvNFeAssin = "";
  public static String arquivoErrosGerac = "";
  private static String sDescFormaPag = "outros";



  private static float fTotVlrCredICMS = (float)0.0;

  private static double dVICMSDeson = 0;
  private static double dVTFCPUFDest = 0;
  private static double dVTFCPUFRemet = 0;
  private static double dVTFCPSTUFRemet = 0;
  private static double dVTICMSUFDest = 0;
  private static double dVTICMSUFRemet = 0;
  private static double dVTFCPSTUF = 0;

  private static Component emissor = null;

  private static BigDecimal bSomaMeiosPag = new BigDecimal(0);
  private static int iCodVenda = 0;

  /**
   * Generates the lot XML for NF-e (model 55) or NFC-e (model 65) from rsDocto, with the cursor on
   * the document. It writes the XML, signs it, and for NFC-e adds the QR code. Returns true only
   * when every step completes. Errors are caught and return false.
   */
  public boolean gerarXMLEnvNFe() {

    boolean bRetorno = false;

    // Static totals are reset because they hold state between calls.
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

      // The error file from a previous run is removed so that a stale file is not shown for this
      // run.
      File arqAnt = new File(arquivoErrosGerac); //Apaga um arquivo de erro anterior se existir.
      arqAnt.delete();

      if (NivelMensagens > 0) {
        Funcoes.mensagemTemp("Gerando a " + EspNF + " - Aguarde...",
                "Emissor " + EspNF, 2);
      }

      ajustaDataHoraNFCe();

      // *** Gera a chave de acesso da Nota fiscal.

      bChaveGerada = ChaveAcessoNFe();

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
        bChaveGerada = ChaveAcessoNFeExp();
      }

      // Only a message is shown here. Execution goes on, and the substring calls below fail on an
      // empty key.
      if (chaveNFe == null || chaveNFe.trim().equals("")) {
        Funcoes.mensagemErro(emissor, "Chave da " + EspNF + " não foi gerada!!\nVerifique o problema e tente gerar novamente.");
      }

      // Positions 20-22 of the access key hold the fiscal model code, so this compares the model
      // read from the document, the configured model and the one inside the key. If either
      // differs, control falls to the final else and generation stops. An empty key makes
      // substring throw here, ending in the catch with false.
      if (CodDocFisc.equals(rsDocto.getString("CODDOCFISC")) && CodDocFisc.equals(chaveNFe.substring(20, 22))) { //inconsistencia do doc.fiscal

        // Positions 22-25 hold the series and 25-34 the document number. Both sides are parsed to
        // int so that padding zeros do not matter, e.g. "001" and "1" both give 1. A non-numeric
        // value throws and ends in the catch.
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

          infNFe.setId("NFe" + chaveNFe);
          infNFe.setVersao("4.00");

          // Autorizados a obter o XML

          TNFe.InfNFe.AutXML autXML = new TNFe.InfNFe.AutXML();
          autXML.setCNPJ("13937073000156");
          infNFe.getAutXML().add(autXML);

          TNFe.InfNFe.AutXML autXMLCont = new TNFe.InfNFe.AutXML();

          boolean temInfCont = false;

          String sCFPCont     = Funcoes.getCPFContabSemForm(EmissorNFeNFCe400.con);
          String sCNPJCont    = Funcoes.getCNPJContabSemForm(EmissorNFeNFCe400.con);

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


          if(FuncoesNFe400.campoValido(rsDocto.getString("CNPJAUT"))) {

            TNFe.InfNFe.AutXML autXMLCli = new TNFe.InfNFe.AutXML();

            autXMLCli.setCNPJ(rsDocto.getString("CNPJAUT"));

            infNFe.getAutXML().add(autXMLCli);
  
          }


          infNFe.setIde(dadosDeIdentificacao());

          infNFe.setEmit(dadosDoEmitente());

          int iCodDest = rsDocto.getInt("CODDEST");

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
          while(rsDocto.next()){

              infNFe.getDet().add(dadosDoProduto());

          }

          // The item loop leaves the cursor after the last row. Header reads further down
          // (FORMAPAG, VLRLIQDOCTO, CODDOCTO) need it back on the first row.
          rsDocto.first();  // Retorna o cursor para o primeiro item.


          //*** Dados Totais
          infNFe.setTotal(totaisDaNFe());

          //*** Dados de transporte
          infNFe.setTransp(dadosDoTransporte());


          //*** Dados do pagamento da nota
          //--------------------------------
          bSomaMeiosPag = new BigDecimal(0);
          TNFe.InfNFe.Pag pag = new TNFe.InfNFe.Pag();

          String sFormaPag = rsDocto.getString("FORMAPAG");
          String sIndFormaPag = rsDocto.getString("INDFORMAPAG");

          if (CodDocFisc.equals("65")) {
              rsMeiosPag = FuncoesVendas.getRsMeiosPag(iCodVenda);

              // The first next() only tests whether there are any payment rows. beforeFirst
              // rewinds so that the loop below also reads the first row.
              boolean bMeiosPag = rsMeiosPag.next();
              rsMeiosPag.beforeFirst();

              if (bMeiosPag) {
                  while (rsMeiosPag.next()) {
                      pag.getDetPag().add(dadosDoFaturamentoNFCe());
                  }

                  BigDecimal vlrLiqDocto = rsDocto.getBigDecimal("VLRLIQDOCTO");

                  // When the payments add up to less than the net value, the first payment entry
                  // is made to carry the full net value. infNFe.getPag() is still unset at this
                  // point, so any exception falls back to adding a no-payment entry (for DV/RE/CO)
                  // or a cash entry.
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

                  // Overpayment becomes the change value, e.g. payments 100.00 on a net of 87.50
                  // give vTroco 12.50. A failure here only leaves out the tag.
                  if(bSomaMeiosPag!=null && vlrLiqDocto!=null && bSomaMeiosPag.doubleValue() > vlrLiqDocto.doubleValue() ){

                      try {
                        BigDecimal bdVlrTroco = (bSomaMeiosPag.subtract( rsDocto.getBigDecimal("VLRLIQDOCTO")));
                        pag.setVTroco( Funcoes.transValor( bdVlrTroco+"", 2, false ) );
                      } catch (Exception errr) {
                          //Nao usamos a tag vTroco
                      }

                  }



              } else {

                  pag.getDetPag().add(dadosDoFaturamentoAVista());
              }
          } else {


            if(rsDocto.getString("FORMAPAG") == null){
                Funcoes.mensagemErro(emissor, "A Forma de Pagamento no cadastro do Plano de Pagamento não foi definida!!!");
                return false;
            }

            if(rsDocto.getString("INDFORMAPAG") == null){
                Funcoes.mensagemErro(emissor, "O Indicador da Forma de Pagamento no cadastro do Plano de Pagamento não foi definida!!!");
                return false;
            }

            // Returns (DV, RE, CO) and form of payment 90 always produce a no-payment entry,
            // whatever the payment indicator says. Indicator 0 means cash. Otherwise there is one
            // entry per receivable row, or a single cash entry when rsRec is null.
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

        infNFe.setPag(pag);

        //*** Dados adicionais da nota
          infNFe.setInfAdic(informacoesAdicionais());

          // Billing data is added only for model 55 with receivables and a payment indicator of 1
          // or 2. Plans 0, 1 and 999, and form 90, are skipped. tpNF "0" selects purchase billing.
          if( CodDocFisc.equals("55") &&
              (bRec &&
              ( ("1".equals(sIndFormaPag) || ("2".equals(sIndFormaPag))) ) ) ){

              if (Aplicativo.EmitFatNFE.equals("S")){ //Emitir cobrança da NFE?
                  if (rsDocto.getInt("CODPLANOPAG") > 1 &&
                     (rsDocto.getInt("CODPLANOPAG") != 999) &&
                     (rsDocto.getString("FORMAPAG")!=null) &&
                     (!rsDocto.getString("FORMAPAG").equals("90"))) {
                      if (tpNF.equals("0")) {
                          infNFe.setCobr(informacoesCobrancaCompra());  // Compras
                      } else {
                          infNFe.setCobr(informacoesCobrancaVenda());   // Vendas
                      }
                  }
              }
          }

          // Accumulated generation errors are written to and shown from the error file only when
          // messages are enabled. The buffer is also cleared only in that case, so with messages
          // off the errors carry over into the next generation.
          if (sErros.toString().length() > 0) {
            if (NivelMensagens > 0) {
              Funcoes.gravaArq(arquivoErrosGerac, sErros.toString());
              Funcoes.mostraArq(arquivoErrosGerac, "Erros de Geração do XML");
              sErros.delete(0, sErros.length());
            }
          }

          nFe.setInfNFe(infNFe);

            TEnviNFe enviNFe = new TEnviNFe();
            enviNFe.setVersao("4.00");
            enviNFe.setIdLote("1");
            enviNFe.setIndSinc(CodDocFisc.equals("65") ? Aplicativo.TipoEnvioNFCe : Aplicativo.TipoEnvioNFe);
            enviNFe.getNFe().add(nFe);

            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            String LoteEnv = strValueOf(enviNFe);
            // After marshalling, payment type 99 gets an xPag element with the description, with
            // special characters stripped and then escaped. This is done by text replacement.
            LoteEnv = LoteEnv.replace("<tPag>99</tPag>", "<tPag>99</tPag><xPag>" + FuncoesNFe400.trataCaracEsp(Funcoes.tirarCaracEsp(sDescFormaPag.trim())) + "</xPag>");
            xml.append(LoteEnv);

            Funcoes.gravaArq(arquivoXmlEnvNFe, xml.toString());
            gravaCopiasArquivos(arquivoXmlEnvNFe, xml.toString());

            // The document is marked with status "G" only after the unsigned XML has been written.
            if(bAtualizaDatasNFe){

               FuncoesNFe400.setStatusNFe(rsDocto.getInt("CODDOCTO"), "G", tpNF);

            }

          if (NivelMensagens > 1) {
            Funcoes.mensagemTemp("Gerado XML EnviNFe: " + arquivoXmlEnvNFe,
                    "Emissor " + EspNF, 4);
          }



          // Assina XML
          bAssinada = assinarXMLEnvNFe();

          // In online mode signing is tried up to three times. Offline NFC-e tries only once.
          if (!Aplicativo.OfflineNFCe.equals("S")) { //se não é OfflineNFCe->Assinando XML 3 vezes

            if(!bAssinada) bAssinada = assinarXMLEnvNFe();
            if(!bAssinada) bAssinada = assinarXMLEnvNFe();

          }

          // For NFC-e the signed file is read back and the QR-code supplement is added to that
          // parsed lot. infNFeSupl is not covered by the signature, so it is added after signing.
          if(bAssinada && CodDocFisc.equals("65")){

            xml = new StringBuilder();
            xml.append(FuncoesNFe400.arqXmlToString(arquivoXmlEnvNFeAssin));

            enviNFe = FuncoesNFe400.xmlToObject(xml.toString(), TEnviNFe.class);

            TNFe.InfNFeSupl infNFeSupl = new TNFe.InfNFeSupl();
            String qrCode = "";
            // The CSC id is zero-padded to 6 digits. Environment "2" selects the homologation id
            // and CSC, and any other value selects production.
            String sIdToken = Funcoes.strZero(Aplicativo.AmbienteNFCe.equals("2")?Aplicativo.IDCSCHomologacaoNFCe:Aplicativo.IDCSCProcucaoNFCe, 6);

            // The Id without its "NFe" prefix is the bare access key used in the QR code.
            qrCode = FuncoesNFe400.getCodeQRCode(infNFe.getId().substring(3), Aplicativo.AmbienteNFCe, sIdToken, Aplicativo.AmbienteNFCe.equals("2")?Aplicativo.CSCHomologacaoNFCe:Aplicativo.CSCProcucaoNFCe, UrlWebServices.consultaQrCode().toString());

            infNFeSupl.setQrCode(qrCode);
            infNFeSupl.setUrlChave(UrlWebServices.getUrlChave().toString());

            ((TNFe) ((TEnviNFe) enviNFe).getNFe().get(0)).setInfNFeSupl(infNFeSupl);

            xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            String LoteEnvNfce = strValueOf(enviNFe);

            //**-**************************************************************************

              LoteEnvNfce = LoteEnvNfce.replace("ns2:", "");

              LoteEnvNfce = LoteEnvNfce.replace("<Signature>", "<Signature xmlns="+'"'+"http://www.w3.org/2000/09/xmldsig#"+'"'+">");

              // The QR code URL contains characters such as "&", so it is wrapped in CDATA.
              LoteEnvNfce = LoteEnvNfce.replace("<qrCode>", "<qrCode><![CDATA[");
              LoteEnvNfce = LoteEnvNfce.replace("</qrCode>", "]]></qrCode>");

              // *** lote Nfce Assinado...

              FuncoesNFe400.obtemDadosNFe(LoteEnvNfce);

              // The lot is rebuilt from parts that obtemDadosNFe extracted, with the QR code
              // section placed between them, and the result overwrites the signed file.
              LoteEnvNfce = FuncoesNFe400.getXml1() + FuncoesNFe400.getQrCodeCD() + FuncoesNFe400.getXml2();


            //**-**************************************************************************

            xml.append(LoteEnvNfce);
            Funcoes.gravaArq(arquivoXmlEnvNFeAssin, xml.toString());
            gravaCopiasArquivos(arquivoXmlEnvNFeAssin, xml.toString());

            FuncoesNFe400.gerarImagemQRCode(qrCode, rsDocto.getInt("CODDOCTO"));

          }


          bRetorno = true;

        }

      } else { //inconsistencia do doc.fiscal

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

}
