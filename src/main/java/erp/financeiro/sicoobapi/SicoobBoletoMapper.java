/*
 * Turns one receivable installment from the ERP into a Sicoob boleto registration and records the
 * result. carregaTitulo reads the installment and its customer into a DadosTitulo, and
 * montaJsonInclusao builds the registration JSON from that object plus the contract settings in
 * SicoobApiCfg. After the API call, aplicaRetornoInclusao stores the returned barcode, digitable
 * line and nossoNumero with status REGISTRADO, while aplicaStatusRejeitado only sets REJEITADO.
 * Both update methods call commit on the connection they receive, which JDBC rejects under
 * auto-commit and which also commits any other pending work on that connection.
 */
package erp.financeiro.sicoobapi;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SicoobBoletoMapper {

    /**
     * Formats both dataEmissao and dataVencimento as yyyy-MM-dd.
     */
    private static final SimpleDateFormat FMT_DATA = new SimpleDateFormat("yyyy-MM-dd");

    // ---------------------------------------------------------------------
    //  Dados de uma parcela de recebimento, carregados do ERP.
    // ---------------------------------------------------------------------
    public static class DadosTitulo {
        /**
         * The four key fields repeat the carregaTitulo arguments so that the update methods can
         * target the same FNITRECEBER row.
         */
        public int    iCodEmp;
        public int    iCodFilial;
        public int    iCodRec;
        public int    iNParcItRec;
        public BigDecimal bVlrAPagar;
        public java.sql.Date dtVencimento;
        public String sDocLanca;
        // dados do cliente
        public String sNomeCli;
        /**
         * Holds the CNPJ when PESSOACLI is "J" and the CPF otherwise, exactly as stored;
         * formatting is removed only when the JSON is built.
         */
        public String sCpfCnpjCli;
        public String sPessoaCli;
        /**
         * Street and number are already joined here, e.g. "Rua A " and " 12" become "Rua A, 12".
         */
        public String sEndCli;
        public String sBaircli;
        public String sCidCli;
        public String sUfCli;
        public String sCepCli;
        public String sEmailCli;
    }

    // ---------------------------------------------------------------------
    //  carregaTitulo: busca a parcela e os dados do cliente no banco.
    // ---------------------------------------------------------------------
    public static DadosTitulo carregaTitulo(Connection con, int iCodEmp, int iCodFilial, int iCodRec, int iNParcItRec) throws Exception {

        // The query joins installment to receivable to customer, and the customer is found through
        // the receivable's CODEMPCL, CODFILIALCL and CODCLI; only the first row returned is read.
        final String sSQL =
            "SELECT ITR.VLRAPAGITREC, ITR.DTVENCITREC, ITR.DOCLANCAITREC, "
            +"C.NOMECLI, C.RAZCLI, C.CPFCLI, C.CNPJCLI, C.PESSOACLI, "
            +"C.ENDCLI, C.NUMCLI, C.BAIRCLI, C.CIDCLI, C.UFCLI, C.CEPCLI, C.EMAILCLI "
            +"FROM FNITRECEBER ITR, FNRECEBER R, VDCLIENTE C "
            +"WHERE ITR.CODEMP=? AND ITR.CODFILIAL=? AND ITR.CODREC=? AND ITR.NPARCITREC=? "
            +"AND R.CODEMP=ITR.CODEMP AND R.CODFILIAL=ITR.CODFILIAL AND R.CODREC=ITR.CODREC "
            +"AND C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL AND C.CODCLI=R.CODCLI";

        PreparedStatement ps = con.prepareStatement(sSQL);
        try {
            ps.setInt(1,iCodEmp);
            ps.setInt(2,iCodFilial);
            ps.setInt(3,iCodRec);
            ps.setInt(4,iNParcItRec);
            ResultSet rs = ps.executeQuery();
            try {
                if (!rs.next()) {
                    throw new Exception("Titulo nao encontrado (CodRec="+iCodRec+", Parcela="+iNParcItRec+")");
                }
                DadosTitulo d = new DadosTitulo();
                d.iCodEmp = iCodEmp;
                d.iCodFilial = iCodFilial;
                d.iCodRec = iCodRec;
                d.iNParcItRec = iNParcItRec;
                d.bVlrAPagar = rs.getBigDecimal("VLRAPAGITREC");
                d.dtVencimento = rs.getDate("DTVENCITREC");
                d.sDocLanca = rs.getString("DOCLANCAITREC");

                d.sPessoaCli = rs.getString("PESSOACLI");
                // Any PESSOACLI other than "J", null included, takes the NOMECLI and CPFCLI
                // columns.
                boolean bJuridica = "J".equals(d.sPessoaCli);
                d.sNomeCli = bJuridica?rs.getString("RAZCLI"):rs.getString("NOMECLI");
                d.sCpfCnpjCli = bJuridica?rs.getString("CNPJCLI"):rs.getString("CPFCLI");

                String sEnd = rs.getString("ENDCLI");
                String sNum = rs.getString("NUMCLI");
                // A blank or null number drops the ", n" suffix, and a null street becomes "", so
                // only the number might remain, e.g. null and "12" give ", 12".
                d.sEndCli = (sEnd!=null?sEnd.trim():"")+(sNum!=null&&sNum.trim().length()>0?", "+sNum.trim():"");

                d.sBaircli = rs.getString("BAIRCLI");
                d.sCidCli = rs.getString("CIDCLI");
                d.sUfCli = rs.getString("UFCLI");
                d.sCepCli = rs.getString("CEPCLI");
                d.sEmailCli = rs.getString("EMAILCLI");
                return d;
            }
            finally {
                rs.close();
            }
        }
        finally {
            ps.close();
        }
    }

    // ---------------------------------------------------------------------
    //  montaJsonInclusao: monta o JSON do boleto para a inclusao na API.
    // ---------------------------------------------------------------------
    public static JSONObject montaJsonInclusao(SicoobApiCfg cfg, DadosTitulo d) {

        JSONObject boleto = new JSONObject();
        boleto.put("numeroCliente",cfg.iNumeroContrato);
        boleto.put("codigoModalidade",cfg.iCodModalidade);
        boleto.put("numeroContaCorrente",cfg.iNumeroContaCorrente);
        boleto.put("codigoEspecieDocumento","DM");
        // The emission date is today's date from the local clock, not a value taken from the
        // database.
        boleto.put("dataEmissao",FMT_DATA.format(new Date()));

        // seuNumero: referencia interna do ERP (documento ou codigo+parcela).
        String sSeuNumero = d.sDocLanca!=null?soDigitos(d.sDocLanca,18):(""+d.iCodRec+String.format("%03d",d.iNParcItRec));
        boleto.put("seuNumero",sSeuNumero);

        boleto.put("identificacaoEmissaoBoleto",1);
        boleto.put("identificacaoDistribuicaoBoleto",1);
        boleto.put("valor",d.bVlrAPagar);
        boleto.put("dataVencimento",FMT_DATA.format(d.dtVencimento));
        // An installment number of 0 or below is sent as 1.
        boleto.put("numeroParcela",d.iNParcItRec>0?d.iNParcItRec:1);
        boleto.put("aceite",false);

        JSONObject pagador = new JSONObject();
        // CPF/CNPJ is reduced to its last 14 digits and the CEP to its last 8, e.g. "01.234-567"
        // becomes "01234567"; null values become "".
        pagador.put("numeroCpfCnpj",soDigitos(d.sCpfCnpjCli,14));
        pagador.put("nome",d.sNomeCli!=null?d.sNomeCli.trim():"");
        pagador.put("endereco",d.sEndCli);
        pagador.put("bairro",d.sBaircli!=null?d.sBaircli.trim():"");
        pagador.put("cidade",d.sCidCli!=null?d.sCidCli.trim():"");
        pagador.put("cep",soDigitos(d.sCepCli,8));
        pagador.put("uf",d.sUfCli!=null?d.sUfCli.trim():"");
        // Email is sent only when it is not blank, and any other null text field is sent as "".
        if (d.sEmailCli!=null && d.sEmailCli.trim().length()>0) {
            pagador.put("email",d.sEmailCli.trim());
        }
        boleto.put("pagador",pagador);

        return boleto;
    }

    // ---------------------------------------------------------------------
    //  aplicaRetornoInclusao: grava o codigo de barras, a linha digitavel e o
    //  status REGISTRADO que foram devolvidos pela API na tabela FNITRECEBER.
    // ---------------------------------------------------------------------
    public static void aplicaRetornoInclusao(Connection con, DadosTitulo d, JSONObject resposta) throws Exception {

        // Without "resultado" nothing is written and the exception goes up to the caller.
        JSONObject resultado = resposta.optJSONObject("resultado");
        if (resultado==null) {
            throw new Exception("Resposta da API Sicoob sem o campo 'resultado'");
        }

        // A field missing from resultado is written as SQL NULL, which overwrites any earlier
        // barcode; fields that are present keep only their last 50 digits.
        String sCodBarras = resultado.has("codigoBarras")?soDigitos(resultado.optString("codigoBarras",""),50):null;
        String sLinhaDig = resultado.has("linhaDigitavel")?soDigitos(resultado.optString("linhaDigitavel",""),50):null;

        final String sSQL =
            "UPDATE FNITRECEBER SET CODBARBOLETO=?, LINHADIGBOLETO=?, SICOOBAPISTATUS=?, SICOOBAPIPROTOCOLO=? "
            +"WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND NPARCITREC=?";

        PreparedStatement ps = con.prepareStatement(sSQL);
        try {
            ps.setString(1,sCodBarras);
            ps.setString(2,sLinhaDig);
            ps.setString(3,"REGISTRADO");
            // nossoNumero is stored in the protocol column, or "" when the API leaves it out.
            ps.setString(4,resultado.optString("nossoNumero",""));
            ps.setInt(5,d.iCodEmp);
            ps.setInt(6,d.iCodFilial);
            ps.setInt(7,d.iCodRec);
            ps.setInt(8,d.iNParcItRec);
            ps.executeUpdate();
            // Commits on the caller's connection, including any earlier uncommitted work on it.
            con.commit();
        }
        finally {
            ps.close();
        }
    }

    // ---------------------------------------------------------------------
    //  aplicaStatusRejeitado: marca a parcela como REJEITADO quando a inclusao
    //  falha.
    // ---------------------------------------------------------------------
    public static void aplicaStatusRejeitado(Connection con, DadosTitulo d) throws Exception {

        final String sSQL =
            "UPDATE FNITRECEBER SET SICOOBAPISTATUS=? "
            +"WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND NPARCITREC=?";

        PreparedStatement ps = con.prepareStatement(sSQL);
        try {
            // Only the status changes; any barcode and protocol already stored stay as they were.
            ps.setString(1,"REJEITADO");
            ps.setInt(2,d.iCodEmp);
            ps.setInt(3,d.iCodFilial);
            ps.setInt(4,d.iCodRec);
            ps.setInt(5,d.iNParcItRec);
            ps.executeUpdate();
            con.commit();
        }
        finally {
            ps.close();
        }
    }

    // ---------------------------------------------------------------------
    //  So digitos, limitando ao tamanho maximo (mantem os ultimos digitos).
    // ---------------------------------------------------------------------
    private static String soDigitos(String s, int iMax) {
        // Null gives "". Example: "123.456.789-01" with iMax 14 gives "12345678901", and a
        // 20-digit value with iMax 18 drops its first two digits.
        if (s==null) return "";
        String r = s.replaceAll("[^0-9]","");
        return r.length()>iMax?r.substring(r.length()-iMax):r;
    }
}
