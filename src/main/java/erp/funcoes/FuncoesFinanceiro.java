/*
 * Computes financial totals and balances for the current company and its master filial, and seeds
 * the payment-form and collection-type tables, all through static JDBC calls on a Connection the
 * caller supplies. The four period totals sum receivable or payable installments by due or paid
 * date and status. The cash and account methods add up the latest stored balance per active cash
 * register or account. Every query filters by Aplicativo.iCodEmp and by the filial that
 * ListaCampos.getMasterFilial returns for the table being read. The setters check whether a code
 * exists and then run an UPDATE or an INSERT, and nomearFormasPagamentoPadrao calls them for a
 * fixed list of codes.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elsatia.componentes.ListaCampos;

/**
 * Holds only static methods and no fields, so calls share no state beyond the Connection passed in
 * and the application-wide company code.
 */
public class FuncoesFinanceiro {

    /**
     * Sums VLRAPAGITREC over receivable installments whose due date falls between dIni and dFim,
     * with both ends included by BETWEEN, and whose status is R1 or RL. Header and item rows are
     * joined on CODREC and on matching company and filial.
     */
    public static BigDecimal getTotalAReceber(Connection con, Date dIni, Date dFim) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        BigDecimal bRetorno = BigDecimal.ZERO;

        try {
            StringBuilder sSQL = new StringBuilder();

            sSQL.append("SELECT SUM(IT.VLRAPAGITREC) FROM FNRECEBER R, FNITRECEBER IT ");
            sSQL.append("WHERE R.CODEMP=? AND R.CODFILIAL=? ");
            sSQL.append("AND R.CODREC=IT.CODREC AND IT.CODEMP=R.CODEMP AND IT.CODFILIAL=R.CODFILIAL ");
            sSQL.append("AND IT.DTVENCITREC BETWEEN ? AND ? ");
            sSQL.append("AND IT.STATUSITREC IN ( 'R1', 'RL' )");

            ps = con.prepareStatement(sSQL.toString());

            ps.setInt(1, Aplicativo.iCodEmp);
            // The filial is resolved for the header table FNRECEBER, and the join condition then
            // forces the items onto that same filial.
            ps.setInt(2, ListaCampos.getMasterFilial("FNRECEBER"));
            ps.setDate(3, Funcoes.dateToSQLDate(dIni));
            ps.setDate(4, Funcoes.dateToSQLDate(dFim));

            rs = ps.executeQuery();

            // SUM over zero matching rows still returns one row holding NULL, so this null check
            // is what keeps the result at zero instead of null.
            if (rs.next()) {
                if (rs.getBigDecimal(1) != null) {
                    bRetorno = rs.getBigDecimal(1);
                }
            }

            rs.close();
            ps.close();

        } catch (SQLException err) {
            // On a SQL error the stack trace is printed and the method returns zero, so a caller
            // sees the same value for a failed query as for an empty period.
            err.printStackTrace();
        }

        return bRetorno;
    }

    /**
     * Same shape as getTotalAReceber, but it sums the paid amount VLRPAGOITREC, filters on the
     * payment date DTPAGOITREC rather than the due date, and keeps only status RP.
     */
    public static BigDecimal getTotalRecebido(Connection con, Date dIni, Date dFim) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        BigDecimal bRetorno = BigDecimal.ZERO;

        try {
            StringBuilder sSQL = new StringBuilder();

            sSQL.append("SELECT SUM(IT.VLRPAGOITREC) FROM FNRECEBER R, FNITRECEBER IT ");
            sSQL.append("WHERE R.CODEMP=? AND R.CODFILIAL=? ");
            sSQL.append("AND R.CODREC=IT.CODREC AND IT.CODEMP=R.CODEMP AND IT.CODFILIAL=R.CODFILIAL ");
            sSQL.append("AND IT.DTPAGOITREC BETWEEN ? AND ? ");
            sSQL.append("AND IT.STATUSITREC = 'RP'");

            ps = con.prepareStatement(sSQL.toString());

            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("FNRECEBER"));
            ps.setDate(3, Funcoes.dateToSQLDate(dIni));
            ps.setDate(4, Funcoes.dateToSQLDate(dFim));

            rs = ps.executeQuery();

            if (rs.next()) {
                if (rs.getBigDecimal(1) != null) {
                    bRetorno = rs.getBigDecimal(1);
                }
            }

            rs.close();
            ps.close();

        } catch (SQLException err) {
            err.printStackTrace();
        }

        return bRetorno;
    }

    /**
     * Payable counterpart of getTotalAReceber. It sums VLRAPAGITPAG over FNPAGAR items due within
     * the inclusive range with status P1 or PL, using the filial resolved for FNPAGAR.
     */
    public static BigDecimal getTotalAPagar(Connection con, Date dIni, Date dFim) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        BigDecimal bRetorno = BigDecimal.ZERO;

        try {
            StringBuilder sSQL = new StringBuilder();

            sSQL.append("SELECT SUM(IT.VLRAPAGITPAG) FROM FNPAGAR P, FNITPAGAR IT ");
            sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? ");
            sSQL.append("AND P.CODPAG=IT.CODPAG AND IT.CODEMP=P.CODEMP AND IT.CODFILIAL=P.CODFILIAL ");
            sSQL.append("AND IT.DTVENCITPAG BETWEEN ? AND ? ");
            sSQL.append("AND IT.STATUSITPAG IN ( 'P1', 'PL' )");

            ps = con.prepareStatement(sSQL.toString());

            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("FNPAGAR"));
            ps.setDate(3, Funcoes.dateToSQLDate(dIni));
            ps.setDate(4, Funcoes.dateToSQLDate(dFim));

            rs = ps.executeQuery();

            if (rs.next()) {
                if (rs.getBigDecimal(1) != null) {
                    bRetorno = rs.getBigDecimal(1);
                }
            }

            rs.close();
            ps.close();

        } catch (SQLException err) {
            err.printStackTrace();
        }

        return bRetorno;
    }

    /**
     * Sums VLRPAGOITPAG over payable items paid within the inclusive range with status PP. As with
     * the other totals, no matching rows or a SQL error both yield zero.
     */
    public static BigDecimal getTotalPago(Connection con, Date dIni, Date dFim) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        BigDecimal bRetorno = BigDecimal.ZERO;

        try {
            StringBuilder sSQL = new StringBuilder();

            sSQL.append("SELECT SUM(IT.VLRPAGOITPAG) FROM FNPAGAR P, FNITPAGAR IT ");
            sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? ");
            sSQL.append("AND P.CODPAG=IT.CODPAG AND IT.CODEMP=P.CODEMP AND IT.CODFILIAL=P.CODFILIAL ");
            sSQL.append("AND IT.DTPAGOITPAG BETWEEN ? AND ? ");
            sSQL.append("AND IT.STATUSITPAG = 'PP'");

            ps = con.prepareStatement(sSQL.toString());

            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("FNPAGAR"));
            ps.setDate(3, Funcoes.dateToSQLDate(dIni));
            ps.setDate(4, Funcoes.dateToSQLDate(dFim));

            rs = ps.executeQuery();

            if (rs.next()) {
                if (rs.getBigDecimal(1) != null) {
                    bRetorno = rs.getBigDecimal(1);
                }
            }

            rs.close();
            ps.close();

        } catch (SQLException err) {
            err.printStackTrace();
        }

        return bRetorno;
    }

    /**
     * Adds up, across every active cash register of the filial, the balance left by that
     * register's last movement on exactly dData.
     */
    public static BigDecimal getSaldoCaixaPDV(Connection con, Date dData) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        BigDecimal bRetorno = BigDecimal.ZERO;

        try {
            StringBuilder sSQL = new StringBuilder();

            sSQL.append("SELECT C.CODCAIXA, ");
            // The correlated subquery picks the first row, ordered by highest NROMOV, among
            // movements dated dData. That gives the balance after the day's last movement, and it
            // is NULL for a register that has no movement that day.
            sSQL.append("( SELECT FIRST 1 M.VLRSLDMOV FROM PVMOVCAIXA M ");
            sSQL.append("  WHERE M.CODEMP=C.CODEMP AND M.CODFILIAL=C.CODFILIAL AND M.CODCAIXA=C.CODCAIXA AND M.DTAMOV=? ");
            sSQL.append("  ORDER BY M.DTAMOV DESC, M.NROMOV DESC ) VLRSLDMOV ");
            sSQL.append("FROM PVCAIXA C ");
            sSQL.append("WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.ATIVOCAIXA='S'");

            ps = con.prepareStatement(sSQL.toString());

            // The date is parameter 1 because its placeholder sits inside the subquery, which
            // comes before the outer WHERE in the SQL text.
            ps.setDate(1, Funcoes.dateToSQLDate(dData));
            ps.setInt(2, Aplicativo.iCodEmp);
            ps.setInt(3, ListaCampos.getMasterFilial("PVCAIXA"));

            rs = ps.executeQuery();

            while (rs.next()) {
                BigDecimal bSaldoCaixa = rs.getBigDecimal("VLRSLDMOV"); 
                // Registers with no movement on the date contribute nothing rather than failing
                // the sum. If none moved, the result stays zero.
                if (bSaldoCaixa!=null) {
                    bRetorno = bRetorno.add(bSaldoCaixa);
                }
            }

            rs.close();
            ps.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }

        return bRetorno;
    }

    /**
     * Builds one row per active account, holding {description, type, balance}, ordered by type and
     * then description. Each balance is the latest FNSALDOLANCA value on or before dData for the
     * account's CODPLAN.
     */
    public static List<Object[]> getSaldosContasFinanceiras(Connection con, Date dData) {
        List<Object[]> lista = new ArrayList<Object[]>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            int iFilialPn = ListaCampos.getMasterFilial("FNPLANEJAMENTO");
            java.sql.Date dtFim = Funcoes.dateToSQLDate(dData);
            // The look-back window is 400 days. In milliseconds that is 400 × 24 × 3,600,000 =
            // 34,560,000,000, which exceeds the int range, so the long literals keep the product
            // from overflowing.
            java.sql.Date dtIni = new java.sql.Date(dtFim.getTime() - (400L * 24 * 3600000L));

            // Dados comuns para consulta de saldo
            Map<String, Object[]> saldos = new HashMap<String, Object[]>();
            // A single query loads every balance inside the window, so most accounts avoid a
            // per-account lookup later.
            ps = con.prepareStatement("SELECT S.CODPLAN, S.DATASL, S.SALDOSL FROM FNSALDOLANCA S WHERE S.CODEMPPN=? AND S.CODFILIALPN=? AND S.DATASL BETWEEN ? AND ?");
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, iFilialPn);
            ps.setDate(3, dtIni);
            ps.setDate(4, dtFim);
            rs = ps.executeQuery();
            while (rs.next()) {
                String sPlano = rs.getString(1).trim();
                java.sql.Date dt = rs.getDate(2);
                Object[] atual = saldos.get(sPlano);
                // The map ends up holding, for each trimmed plan code, the row with the most
                // recent date. When two rows share a date, before() is false and the row seen
                // first is kept.
                if (atual == null || ((java.sql.Date) atual[0]).before(dt)) {
                    saldos.put(sPlano, new Object[] { dt, rs.getBigDecimal(3) });
                }
            }
            rs.close();
            ps.close();

            ps = con.prepareStatement("SELECT C.DESCCONTA, C.TIPOCONTA, C.CODPLAN FROM FNCONTA C WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.ATIVACONTA='S' ORDER BY C.TIPOCONTA, C.DESCCONTA");
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("FNCONTA"));
            rs = ps.executeQuery();
            List<String[]> contas = new ArrayList<String[]>();
            while (rs.next()) {
                // Null columns become defaults: an empty description, type "C" and an empty plan
                // code. Values are trimmed so that the plan code matches the trimmed map keys.
                contas.add(new String[] { rs.getString(1) == null ? "" : rs.getString(1).trim(), rs.getString(2) == null ? "C" : rs.getString(2).trim(), rs.getString(3) == null ? "" : rs.getString(3).trim() });
            }
            rs.close();
            ps.close();

            for (String[] c : contas) {
                BigDecimal bSaldo;
                // A plan that has a balance inside the window takes it straight from the map.
                if (saldos.containsKey(c[2])) {
                    bSaldo = (BigDecimal) saldos.get(c[2])[1];
                } else {
                    // A plan with no balance in the last 400 days falls back to a single-row query
                    // for its newest balance on or before dtFim. If it has none at all, bSaldo
                    // stays null.
                    ps = con.prepareStatement("SELECT FIRST 1 SALDOSL FROM FNSALDOLANCA WHERE CODEMPPN=? AND CODFILIALPN=? AND CODPLAN=? AND DATASL<=? ORDER BY DATASL DESC");
                    ps.setInt(1, Aplicativo.iCodEmp);
                    ps.setInt(2, iFilialPn);
                    ps.setString(3, c[2]);
                    ps.setDate(4, dtFim);
                    rs = ps.executeQuery();
                    bSaldo = rs.next() ? rs.getBigDecimal(1) : null;
                    rs.close();
                    ps.close();
                }
                // A missing balance is reported as zero, so every active account appears in the
                // result even if it has never had a balance.
                lista.add(new Object[] { c[0], c[1], bSaldo == null ? BigDecimal.ZERO : bSaldo });
            }
        } catch (SQLException err) {
            // Rows already added before an error stay in the returned list, so the result can be
            // partial.
            err.printStackTrace();
        }
        return lista;
    }

    /**
     * Returns one total: the sum, over active accounts of the filial, of each account's balance on
     * the latest FNSALDOLANCA date that is not after dData. Accounts with no such balance add
     * nothing.
     */
    public static BigDecimal getSaldoContasFinanceiras(Connection con, Date dData) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        BigDecimal bRetorno = BigDecimal.ZERO;

        try {
            StringBuilder sSQL = new StringBuilder();

            sSQL.append("SELECT C.NUMCONTA, ");
            sSQL.append("( SELECT S.SALDOSL FROM FNSALDOLANCA S ");
            sSQL.append("  WHERE S.CODEMP=C.CODEMPPN AND S.CODFILIAL=C.CODFILIALPN AND S.CODPLAN=C.CODPLAN ");
            // The inner MAX picks the newest balance date on or before the given date for the same
            // plan, company and filial. The middle query then fetches the balance stored on that
            // date.
            sSQL.append("  AND S.DATASL = ( SELECT MAX(S1.DATASL) FROM FNSALDOLANCA S1 ");
            sSQL.append("                   WHERE S1.DATASL<=? AND S1.CODPLAN=S.CODPLAN AND S1.CODEMP=S.CODEMP AND S1.CODFILIAL=S.CODFILIAL ) ) SALDOSL ");
            sSQL.append("FROM FNCONTA C ");
            sSQL.append("WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.ATIVACONTA='S'");

            ps = con.prepareStatement(sSQL.toString());

            // The date is bound first because its placeholder appears in the nested subquery,
            // ahead of the outer WHERE placeholders.
            ps.setDate(1, Funcoes.dateToSQLDate(dData));
            ps.setInt(2, Aplicativo.iCodEmp);
            ps.setInt(3, ListaCampos.getMasterFilial("FNCONTA"));

            rs = ps.executeQuery();

            while (rs.next()) {
                BigDecimal bSaldoConta = rs.getBigDecimal("SALDOSL");
                if (bSaldoConta!=null) {
                    bRetorno = bRetorno.add(bSaldoConta);
                }
            }

            rs.close();
            ps.close();
        } catch (SQLException err) {
            err.printStackTrace();
        }

        return bRetorno;
    }

    /**
     * Writes a payment form for the given code: it updates the description if the code already
     * exists for the company and filial, and inserts it otherwise. The ECF flag is always set to
     * "S". It returns true once the write runs without error.
     */
    public static boolean setFormaPag(Connection con, int iCodFormaPag, String sDescFormaPag) {
        if (con != null && sDescFormaPag != null) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            StringBuilder sSQL = new StringBuilder();

            try {
                int iCodEmp = Aplicativo.iCodEmp;
                int iCodFilial = ListaCampos.getMasterFilial("FNFORMAPAG");
                String sEcf = "S";

                sSQL.append("SELECT 'S' FROM FNFORMAPAG WHERE CODEMP=? AND CODFILIAL=? AND CODFORMAPAG=?");

                ps = con.prepareStatement(sSQL.toString());
                ps.setInt(1, iCodEmp);
                ps.setInt(2, iCodFilial);
                ps.setInt(3, iCodFormaPag);

                rs = ps.executeQuery();

                // Any row returned means the code exists, so the write becomes an UPDATE. An empty
                // result leads to an INSERT.
                boolean bAltera = rs.next();

                rs.close();
                ps.close();

                // Clears the builder so the same StringBuilder can hold the UPDATE or INSERT text.
                sSQL.setLength(0);

                if (bAltera) {
                    sSQL.append("UPDATE FNFORMAPAG SET DESCFORMAPAG=?, ECFFORMAPAG=? WHERE CODEMP=? AND CODFILIAL=? AND CODFORMAPAG=?");

                    ps = con.prepareStatement(sSQL.toString());
                    ps.setString(1, sDescFormaPag);
                    ps.setString(2, sEcf);
                    ps.setInt(3, iCodEmp);
                    ps.setInt(4, iCodFilial);
                    ps.setInt(5, iCodFormaPag);
                } else {
                    sSQL.append("INSERT INTO FNFORMAPAG ( CODEMP, CODFILIAL, CODFORMAPAG, DESCFORMAPAG, ECFFORMAPAG ) VALUES ( ?, ?, ?, ?, ? )");

                    ps = con.prepareStatement(sSQL.toString());
                    ps.setInt(1, iCodEmp);
                    ps.setInt(2, iCodFilial);
                    ps.setInt(3, iCodFormaPag);
                    ps.setString(4, sDescFormaPag);
                    ps.setString(5, sEcf);
                }

                ps.executeUpdate();
                ps.close();

                return true;
            } catch (Exception err) {
                // Any exception, including a SQL error from the existence check or from the write,
                // is printed and reported as false.
                err.printStackTrace();
                return false;
            }
        } else {
            // A null connection or a null description returns false without touching the database.
            return false;
        }
    }

    /**
     * Same existence check followed by UPDATE or INSERT as setFormaPag, applied to FNTIPOCOB. It
     * always stores TIPOFEBRABAN as "00" along with the given description.
     */
    public static boolean setTipoCob(Connection con, int iCodTipoCob, String sDescTipoCob) {
        if (con != null && sDescTipoCob != null) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            StringBuilder sSQL = new StringBuilder();

            try {
                int iCodEmp = Aplicativo.iCodEmp;
                int iCodFilial = ListaCampos.getMasterFilial("FNTIPOCOB");
                String sTipoFebraban = "00";

                sSQL.append("SELECT 'S' FROM FNTIPOCOB WHERE CODEMP=? AND CODFILIAL=? AND CODTIPOCOB=?");

                ps = con.prepareStatement(sSQL.toString());
                ps.setInt(1, iCodEmp);
                ps.setInt(2, iCodFilial);
                ps.setInt(3, iCodTipoCob);

                rs = ps.executeQuery();

                boolean bAltera = rs.next();

                rs.close();
                ps.close();

                sSQL.setLength(0);

                if (bAltera) {
                    sSQL.append("UPDATE FNTIPOCOB SET DESCTIPOCOB=?, TIPOFEBRABAN=? WHERE CODEMP=? AND CODFILIAL=? AND CODTIPOCOB=?");

                    ps = con.prepareStatement(sSQL.toString());
                    ps.setString(1, sDescTipoCob);
                    ps.setString(2, sTipoFebraban);
                    ps.setInt(3, iCodEmp);
                    ps.setInt(4, iCodFilial);
                    ps.setInt(5, iCodTipoCob);
                } else {
                    sSQL.append("INSERT INTO FNTIPOCOB ( CODEMP, CODFILIAL, CODTIPOCOB, DESCTIPOCOB, TIPOFEBRABAN ) VALUES ( ?, ?, ?, ?, ? )");

                    ps = con.prepareStatement(sSQL.toString());
                    ps.setInt(1, iCodEmp);
                    ps.setInt(2, iCodFilial);
                    ps.setInt(3, iCodTipoCob);
                    ps.setString(4, sDescTipoCob);
                    ps.setString(5, sTipoFebraban);
                }

                ps.executeUpdate();
                ps.close();

                return true;
            } catch (Exception err) {
                err.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes fifteen default payment forms with codes 1 to 15, then seventeen collection types
     * with codes 1 to 17. Existing descriptions for those codes are overwritten, so running it
     * again is harmless. Return values are ignored, so one failed write does not stop the others.
     */
    public static void nomearFormasPagamentoPadrao(Connection con) {
        FuncoesFinanceiro.setFormaPag(con, 1, "DINHEIRO");
        FuncoesFinanceiro.setFormaPag(con, 2, "CHEQUE");
        FuncoesFinanceiro.setFormaPag(con, 3, "CARTAO CREDITO");
        FuncoesFinanceiro.setFormaPag(con, 4, "CARTAO DEBITO");
        FuncoesFinanceiro.setFormaPag(con, 5, "TEF");
        FuncoesFinanceiro.setFormaPag(con, 6, "CREDITO LOJA");
        FuncoesFinanceiro.setFormaPag(con, 7, "VALE ALIMENTACAO");
        FuncoesFinanceiro.setFormaPag(con, 8, "VALE REFEICAO");
        FuncoesFinanceiro.setFormaPag(con, 9, "VALE PRESENTE");
        FuncoesFinanceiro.setFormaPag(con, 10, "VALE COMBUSTIVEL");
        FuncoesFinanceiro.setFormaPag(con, 11, "BOLETO");
        FuncoesFinanceiro.setFormaPag(con, 12, "OUTROS");
        FuncoesFinanceiro.setFormaPag(con, 13, "PIX");
        FuncoesFinanceiro.setFormaPag(con, 14, "GRATUIDADE");
        FuncoesFinanceiro.setFormaPag(con, 15, "PAGTO HIBRIDO");

        // Codes 1 to 15 use the same names as the payment forms. Codes 16 and 17 exist only as
        // collection types.
        FuncoesFinanceiro.setTipoCob(con, 1, "DINHEIRO");
        FuncoesFinanceiro.setTipoCob(con, 2, "CHEQUE");
        FuncoesFinanceiro.setTipoCob(con, 3, "CARTAO CREDITO");
        FuncoesFinanceiro.setTipoCob(con, 4, "CARTAO DEBITO");
        FuncoesFinanceiro.setTipoCob(con, 5, "TEF");
        FuncoesFinanceiro.setTipoCob(con, 6, "CREDITO LOJA");
        FuncoesFinanceiro.setTipoCob(con, 7, "VALE ALIMENTACAO");
        FuncoesFinanceiro.setTipoCob(con, 8, "VALE REFEICAO");
        FuncoesFinanceiro.setTipoCob(con, 9, "VALE PRESENTE");
        FuncoesFinanceiro.setTipoCob(con, 10, "VALE COMBUSTIVEL");
        FuncoesFinanceiro.setTipoCob(con, 11, "BOLETO");
        FuncoesFinanceiro.setTipoCob(con, 12, "OUTROS");
        FuncoesFinanceiro.setTipoCob(con, 13, "PIX");
        FuncoesFinanceiro.setTipoCob(con, 14, "GRATUIDADE");
        FuncoesFinanceiro.setTipoCob(con, 15, "PAGTO HIBRIDO");
        FuncoesFinanceiro.setTipoCob(con, 16, "RECIBO");
        FuncoesFinanceiro.setTipoCob(con, 17, "BOLETO PIX");
    }

}
