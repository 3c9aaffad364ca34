package erp.nfe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesEntregaDocsCont;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.io.File;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

public class EmissorNFeNFCe400 {

    public static String arquivoXmlEnvNFe = "";
    public static String arquivoXmlEnvNFeAssin = "";
    public static String arquivoXmlRetEnvNFe = "";
    public static String arquivoXmlConsSitNFe = "";
    public static String arquivoXmlConsResEnvNFe = "";
    public static String arquivoXmlConsNFe = "";
    public static String arquivoXmlNFeProc = "";
    public static String arquivoXmlNFeRepos = "";
    public static String arquivoXmlNFeProcNuvem = "";
    public static String arquivoErrosGerac = "";
    public static String nomeArqXmlNFeProc = "";
    public static String nomeArqDANFe = "";
    public static String driveServidor;
    public static String driveServidor1;
    public static String arquivoErrosValid = "";

    private static int iCodEmp = 0;
    private static int iCodFilial = 0;
    private static int NivelMensagens = 0;
    public static Connection con = null;
    private static ResultSet rsDocto = null;
    private static String chaveNFe = "";
    private static String tpNF = "";
    private static String CodDocFisc = "";
    private static String EspNF = "";
    private static Component emissor = null;
    private static int iCodVenda = 0;

    /**
     * Builds an 8-digit string where each digit is 1 to 9, so it never contains a zero. For
     * example, it might return "58213974".
     */
    private String aleatorioChaveNFe() {
        // "SEM" only marks that no digit has been added yet. The first pass replaces it and later
        // passes append to it.
        String temp = "SEM";
        for (int i = 0; i < 8; i++) {
            // Math.random() is in [0,1), so 1 + r*9 is in [1,10) and the int cast gives 1 to 9.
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
     * Derives every file path and the DANFe name for the current document from rsDocto, CodDocFisc
     * and the folders in Aplicativo. Returns true once the names are built, even when CodDocFisc
     * is neither "55" nor "65". In that case the path fields keep whatever values they had before.
     * Any exception returns false.
     */
    public boolean geraNomesArquivos() {
        boolean retorno = false;
        try {

            // A zero company or branch means none was set, so the application-wide values are
            // used.
            if ((iCodEmp == 0) || (iCodFilial == 0)) {
                iCodEmp = Aplicativo.iCodEmp;
                iCodFilial = Aplicativo.iCodFilial;
            }

            String sMesAno = Funcoes.dataMMAAAA(rsDocto.getDate("DTEMISSAO"));
            String serie = rsDocto.getString("SERIE").trim();
            String nNF = rsDocto.getString("DOCDOCTO").trim();
            // A key that already has the full 44 characters is kept. Otherwise it is reloaded from
            // CHAVENFECTE, and a null column becomes "", which gives file names like "-nfe.xml".
            if (chaveNFe.length() != 44) {
                chaveNFe = rsDocto.getString("CHAVENFECTE") != null ? rsDocto.getString("CHAVENFECTE").trim() : "";
            }

            // ID = 'E' + empresa(3) + 'F' + filial(3) + 'S' + serie(3) + 'D' + documento(9)
            Aplicativo.IDarqXml = new StringBuilder("E").append(Funcoes.strZero(iCodEmp + "", 3))
                    .append("F").append(Funcoes.strZero(iCodFilial + "", 3))
                    .append("S").append(FuncoesNFe400.lpadTo(serie, 3, '0'))
                    .append("D").append(FuncoesNFe400.lpadTo(String.valueOf(nNF),9, '0'))
                    .toString();

            // Model 55 (NF-e) uses the NF-e folders. The month folders must exist before the paths
            // below are written to.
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
                // The DANFe folder is the proc folder with "xml-proc" swapped for "danfe". If the
                // configured path lacks "xml-proc", this is the proc folder itself.
                sPasta = Aplicativo.pastaXmlProc.replace("xml-proc", "danfe") + "/" + sMesAno;
                fArq1 = new File(sPasta);
                if (!fArq1.exists()) {
                    fArq1.mkdirs();
                }

                arquivoXmlEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml");
                arquivoXmlEnvNFeAssin = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml");
                arquivoXmlRetEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml");
                arquivoXmlConsSitNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsSitNFe" + Aplicativo.IDarqXml + "-nfe.xml");
                arquivoXmlConsResEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfe.xml");
                arquivoXmlConsNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfe.xml");
                // Processed and repository XML are named by access key, not by IDarqXml, so one
                // key always maps to one file per month.
                arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
                arquivoXmlNFeRepos = Aplicativo.pastaXmlRepos + "/" + sMesAno + "/" + chaveNFe + "-nfe.xml";
                arquivoXmlNFeProcNuvem = Aplicativo.pastaXmlProcNuvem + "/" + chaveNFe + "-nfe.xml";
                driveServidor = Aplicativo.driveServidor;
                driveServidor1 = Aplicativo.driveServidor1;
                arquivoErrosValid = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt");
                arquivoErrosGerac = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "ArqErrosGeracao" + Aplicativo.IDarqXml + ".txt");
                nomeArqXmlNFeProc = chaveNFe + "-nfe.xml";
                // "0" in tpNF selects the entry label and anything else selects the exit label.
                String sTipoDoc = " " + FuncoesEntregaDocsCont.getRotuloTipoDoc(con, rsDocto.getString("CODTIPOMOV"), "0".equals(tpNF)) + " "; // Tipo Documento ENTRADA OU SAIDA
                nomeArqDANFe = "DA" + EspNF
                        + " - S\u00e9rie " + Funcoes.strZero(serie, 3)
                        + " - " + EspNF + " " + Funcoes.strZero(nNF + "", 9)
                        + " - " + sTipoDoc + " - "
                        + rsDocto.getString("RAZDEST").trim().toUpperCase() + " - "
                        + Funcoes.dateToStrDate(rsDocto.getDate("DTEMISSAO")).replace("/", "-") + ".pdf";

            } else if (CodDocFisc.equals("65")) {

                // Model 65 (NFC-e) has its own folder set, plus an "xml-offline" folder derived
                // from the proc path.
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
                nomeArqXmlNFeProc = chaveNFe + "-nfce.xml";
                // Unlike the NF-e name, the NFC-e DANFe name carries no entry/exit label.
                nomeArqDANFe = "DA" + EspNF
                        + " - S\u00e9rie " + Funcoes.strZero(serie, 3)
                        + " - " + EspNF + " " + Funcoes.strZero(nNF + "", 9) + " - "
                        + rsDocto.getString("RAZDEST").trim().toUpperCase() + " - "
                        + Funcoes.dateToStrDate(rsDocto.getDate("DTEMISSAO")).replace("/", "-") + ".pdf";

            }
            // These characters are removed because the name becomes a file name. A "/" would
            // otherwise split it into a path, for example from a date or a recipient name.
            nomeArqDANFe = nomeArqDANFe.replace("/", "");
            nomeArqDANFe = nomeArqDANFe.replace("\"", "");
            nomeArqDANFe = nomeArqDANFe.replace("&", "");

            retorno = true;

            Aplicativo.setOcorr("Gerando a EnviNFe" + " ID: " + Aplicativo.IDarqXml + " na pasta: " + Aplicativo.pastaXmlEnv);
        } catch (Exception e) {
            // Errors are shown only when NivelMensagens is above zero. NFC-e uses a timed message
            // and NF-e the error dialog. The stack trace is always printed.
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
     * Rebuilds the file names using only the NF-e folders, whatever the model. iCodDocto is looked
     * up as a purchase when tpNF is "0" and as a sale otherwise. IDarqXmlEnv is not read;
     * Aplicativo.IDarqXml is used instead.
     */
    public void montaParamNFe(String IDarqXmlEnv, int iCodDocto) {
        String sMesAno = "";
        String serie = "";
        String nNF = "";

        try {

            sMesAno = Funcoes.dataMMAAAA(rsDocto.getDate("DTEMISSAO"));

            // Both values start empty, so this branch always runs and always reads SERIE and
            // DOCDOCTO.
            if (serie.equals("") || nNF.equals("")) {
                serie = rsDocto.getString("SERIE").trim();
                nNF = rsDocto.getString("DOCDOCTO").trim();
            }

            arquivoXmlEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml");
            arquivoXmlEnvNFeAssin = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml");
            arquivoXmlRetEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlEnv, sMesAno, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml");
            arquivoXmlConsSitNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsSitNFe" + Aplicativo.IDarqXml + "-nfe.xml");
            arquivoXmlConsResEnvNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfe.xml");
            arquivoXmlConsNFe = Funcoes.arquivoMes(Aplicativo.pastaXmlCons, sMesAno, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfe.xml");
            // The access key is looked up again for each path, so each line makes its own database
            // call.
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
        // Only an NFC-e tied to a sale with a loaded record can be adjusted.
        if ((!"65".equals(CodDocFisc))
                || (iCodVenda == 0)
                || (rsDocto == null)) {
            return false;
        }

        // In offline mode or without internet, the recorded time is left as is.
        if (("S".equals(Aplicativo.OfflineNFCe))
                || (!Aplicativo.conexaointernet)) {
            return false;
        }

        try {

            Date dtEmit = rsDocto.getDate("DTEMISSAO");
            String sHrEmit = rsDocto.getString("HREMITDOCTO");
            // A missing date, missing time, or time shorter than "HH:mm:ss" forces the update.
            boolean bAjusta = (dtEmit == null) ||
                    (sHrEmit == null) ||
                    (sHrEmit.trim().length() < 8);

            if (!bAjusta) {
                // Only the first 8 characters of the time are used, so a fractional part is
                // ignored.
                java.util.Date dhEmit = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dtEmit.toString() + " " + sHrEmit.trim().substring(0, 8));
                // A positive lDif means the emission is in the past. For example, an emission 3
                // minutes ago gives lDif = 180000, which is above 120000, so it is updated. One 30
                // seconds ahead gives -30000, which is within the window, so it is kept.
                long lDif = System.currentTimeMillis() - dhEmit.getTime();
                bAjusta = (lDif > (1000 * 120))
                        || (lDif < (1000 * -60));
            }

            if (!bAjusta) {
                return false;
            }

            // The sale's date and time are set first, then the record is reloaded so rsDocto
            // reflects the new values.
            FuncoesVendas.setDataHoraAtual(con, iCodVenda);
            setRsdaVenda(iCodVenda);
            return true;

        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }
}
