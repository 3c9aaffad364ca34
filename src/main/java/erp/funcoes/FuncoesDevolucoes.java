/*
 * Static JDBC helpers that read and change a return record in CPDEVOLUCAO and its items in
 * CPITDEVOLUCAO. They cover status and lock queries, lock and maintenance flags, total and
 * discount fixes, cancelling and deleting, and result sets and text for printing. Rows are keyed
 * by the return code, the company from Aplicativo.iCodEmp and a branch from
 * ListaCampos.getMasterFilial or Aplicativo.iCodFilial. Most methods do nothing for code 0 and
 * commit by themselves when the connection is not in auto-commit. Most errors are shown through
 * Funcoes.mensagemErro instead of thrown, so callers get defaults such as false, 0, "" or null.
 * Deleting a return needs getRecebimentos to fill the shared static vectors before
 * excluirItensReceber reads them.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import org.elsatia.componentes.ListaCampos;

/**
 * Holds no instance state: every member is static and the methods share only the connection passed
 * in, Aplicativo's globals and the two receivable vectors below.
 */
public class FuncoesDevolucoes {

    /**
     * Branch codes of the receivables found by getRecebimentos; position i matches position i of
     * vReceberCod, and excluirItensReceber reads both with the same index.
     */
    public static Vector<Integer> vReceberFil = new Vector();
    /**
     * Receivable codes (CODREC) found by getRecebimentos, kept parallel to vReceberFil so each
     * index names one FNRECEBER row by branch and code.
     */
    public static Vector<Integer> vReceberCod = new Vector();

    public static StringBuffer sCodigosReceber = new StringBuffer();

    /**
     * Nothing to set up here, since all the helpers are static and take the connection as a
     * parameter.
     */
    public FuncoesDevolucoes() {

    }

    /**
     * Método que bloqueia/desbloqueia o Devolução para manutenção.
     * @param con conexão com o banco de dados.
     * @param sTipoBloq tipo do bloqueio. 'S' para bloquear o Devolução e 'N' para desbloqueá-lo.
     * @param iCodPed código do Devolução.
     */
    public static void bloqueioDevolucao(Connection con, String sTipoBloq, int iCodPed) {

        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            // Code 0 means no return is selected, so the method returns without touching the
            // database.
            if (iCodPed!=0) {

                // The header is flagged as in maintenance before the lock procedure runs and
                // unflagged after it at the third statement, so the procedure always runs while
                // EMMANUT is 'S'.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.EMMANUT='S' ");
                sSQL.append("WHERE P.CODDEV=? AND P.CODFILIAL=? AND P.CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, iCodPed);

                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, Aplicativo.iCodEmp);

                ps.executeUpdate();

                sSQL.delete(0, sSQL.length());

                // The procedure takes company, branch, return code and lock type in that order,
                // which differs from the CODDEV, CODFILIAL, CODEMP order of the surrounding UPDATE
                // statements.
                sSQL.append("EXECUTE PROCEDURE VDBLOQDEVOLUCAOSP(?,?,?,?)");
                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);
                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, iCodPed);
                ps.setString(4, sTipoBloq);

                ps.executeUpdate();

                sSQL.delete(0, sSQL.length());

                // This clears the maintenance flag again, so after any lock or unlock the header's
                // EMMANUT is 'N' whatever it was before the call.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.EMMANUT='N' ");
                sSQL.append("WHERE P.CODDEV=? AND P.CODFILIAL=? AND P.CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, iCodPed);
                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, Aplicativo.iCodEmp);

                ps.executeUpdate();

                ps.close();

                // The three statements are committed together only when the caller manages
                // transactions; with auto-commit each one has already been committed on its own.
                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            // Failures are reported to the user and swallowed, so the caller cannot tell whether
            // the lock state changed.
            Funcoes.mensagemErro(null, "Erro de SQL bloqueando o Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro bloqueando o Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }

    }

    /**
     * Método que altera o status da opção EMMANUT.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @param sManut conteúdo a ser setado.
     */
    public static void alteraEmManut(Connection con, int iCodPed, String sManut) {

        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // Bloqueando Devolução

                boolean bBloquear = false;

                // A locked return is first unlocked, and bBloquear records this so the lock can be
                // put back after the updates; an unlocked return is left as it is.
                if (getDevolucaoBloqueado(con, iCodPed)) {
                    bloqueioDevolucao(con, "N", iCodPed);
                    bBloquear = true;
                }

                // Atualizando cabeçalho

                sSQL.append("UPDATE CPDEVOLUCAO P SET P.EMMANUT=? ");
                // Both the header and the item rows get the same EMMANUT value; the items are
                // filtered by the branch of CPDEVOLUCAO as well.
                sSQL.append("WHERE P.CODDEV=? AND P.CODFILIAL=? AND P.CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setString(1, sManut);
                ps.setInt(2, iCodPed);
                ps.setInt(3, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(4, Aplicativo.iCodEmp);

                ps.executeUpdate();

                sSQL.delete(0, sSQL.length());
                
                // Atualizando itens

                sSQL.append("UPDATE CPITDEVOLUCAO IT SET IT.EMMANUT=? ");
                // Item rows are matched only by return, branch and company, so every item of the
                // return is updated and a return without items changes only the header.
                sSQL.append("WHERE IT.CODDEV=? AND IT.CODFILIAL=? AND IT.CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setString(1, sManut);
                ps.setInt(2, iCodPed);
                ps.setInt(3, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(4, Aplicativo.iCodEmp);

                ps.executeUpdate();

                ps.close();

                // The flag changes are committed before relocking, so bloqueioDevolucao runs on
                // already saved rows.
                if (!con.getAutoCommit()) {
                    con.commit();
                }

                // Relocking happens only when the return was locked on entry, which brings back
                // the lock state the caller had.
                if (bBloquear)
                    bloqueioDevolucao(con, "S", iCodPed);

            }

        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL alterando EMMANUT!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro alterando EMMANUT!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }

    }

    /**
     * Método que retorna <code>boolean</code> referente ao status de bloqueio do Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @return true se estiver bloqueado, false se não estiver bloqueado.
     */
    public static boolean getDevolucaoBloqueado(Connection con, int iCodPed) {

        boolean retorno = false;
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // COALESCE turns a NULL BLOQDEV into 'N', so getString never returns null here and
                // the equals call cannot fail on that.
                sSQL.append("SELECT COALESCE(BLOQDEV,'N') FROM CPDEVOLUCAO ");
                sSQL.append("WHERE CODDEV=? AND CODFILIAL=? AND CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, iCodPed);

                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, Aplicativo.iCodEmp);

                rs = ps.executeQuery();

                // A missing return gives no row, and the result stays false, the same as an
                // unlocked return.
                if (rs.next()) {
                    if (rs.getString(1).equals("S"))
                        retorno = true;
                }

                rs.close();
                ps.close();

                // The commit after a plain SELECT ends the read transaction when auto-commit is
                // off.
                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL consultando bloqueio do Devolução!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro consultando bloqueio do Devolução!\n" + err.getMessage(), true, con, err);
        } finally {
            rs = null;
            ps = null;
            sSQL = null;
        }

        return retorno;

    }

    /**
     * Método que retorna <code>boolean</code> referente ao status de fechado do Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @return true se estiver estiver fechado, false se não estiver finalizado.
     */
    public static boolean getDevolucaoFechado(Connection con, int iCodPed) {

        boolean retorno = false;
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // A NULL STATUSDEV is read as 'A', and only 'F' counts as closed; 'A', 'C' or any
                // other value returns false.
                sSQL.append("SELECT COALESCE(STATUSDEV,'A') FROM CPDEVOLUCAO ");
                sSQL.append("WHERE CODDEV=? AND CODFILIAL=? AND CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, iCodPed);

                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, Aplicativo.iCodEmp);

                rs = ps.executeQuery();

                // No matching row leaves the result false.
                if (rs.next()) {
                    if (rs.getString(1).equals("F"))
                        retorno = true;
                }

                rs.close();
                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL consultando fechamento do Devolução!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro consultando fechamento do Devolução!\n" + err.getMessage(), true, con, err);
        } finally {
            rs = null;
            ps = null;
            sSQL = null;
        }

        return retorno;

    }

    /**
     * Método que retorna <code>boolean</code> referente ao status de parcialmente ou total finalizado do setor financeiro.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @return true se estiver estiver parcialmente ou total finalizado do setor financeiro.
     */
    public static boolean getDevolucaoFechadoFin(Connection con, int iCodPed) {

        boolean retorno = false;
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // A NULL STATUSFIN is read as 'A', which is neither 'P' nor 'F' and so reports not
                // closed.
                sSQL.append("SELECT COALESCE(STATUSFIN,'A') FROM CPDEVOLUCAO ");
                sSQL.append("WHERE CODDEV=? AND CODFILIAL=? AND CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, iCodPed);

                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, Aplicativo.iCodEmp);

                rs = ps.executeQuery();

                if (rs.next()) {
                    // Both 'P' and 'F' return true, so a partly settled return is treated like a
                    // fully settled one; 'A' gives false.
                    if ((rs.getString(1).equals("P")) || (rs.getString(1).equals("F")))
                        retorno = true;
                }

                rs.close();
                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL consultando fechamento financeiro do Devolução!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro consultando fechamento financeiro do Devolução!\n" + err.getMessage(), true, con, err);
        } finally {
            rs = null;
            ps = null;
            sSQL = null;
        }

        return retorno;

    }

    /**
     * Método que corrigi o valor dos campos VLRPRODDEV e VLRLIQDEV da tabela CPDEVOLUCAO.<BR>
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     */
    public static void corrigirVlrTotDevolucao(Connection con, int iCodPed) {
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // atualiza valores da tabela CPDEVOLUCAO
                sSQL.delete(0, sSQL.length());

                // VLRPRODDEV becomes the sum of the items' VLRPRODITDEV, with NULL items counted
                // as 0, cast to two decimals; with no items SUM yields NULL, so the header value
                // becomes NULL.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.EMMANUT='S', ");
                sSQL.append("P.VLRPRODDEV=CAST(( SELECT SUM(COALESCE(IT.VLRPRODITDEV,0)) VLRPROD FROM CPITDEVOLUCAO IT WHERE IT.CODEMP=P.CODEMP AND IT.CODFILIAL=P.CODFILIAL AND IT.CODDEV=P.CODDEV ) AS NUMERIC(15,2) ) ");
                sSQL.append("WHERE P.CODDEV=? AND P.CODFILIAL=? AND P.CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, iCodPed);
                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, Aplicativo.iCodEmp);

                ps.executeUpdate();

                sSQL.delete(0, sSQL.length());
                // This must run after the previous UPDATE because it reads the VLRPRODDEV just
                // written; for example product 100, discount 10, extra 5, freight 8 and IPI 2 give
                // VLRLIQDEV = 100 - 10 + 5 + 8 + 2 = 105, with NULL columns counted as 0.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.EMMANUT='S', P.VLRLIQDEV=COALESCE(P.VLRPRODDEV,0) - COALESCE(VLRDESCDEV,0) + COALESCE(P.VLRADICDEV,0) + COALESCE(P.VLRFRETEDEV,0) + COALESCE(P.VLRIPIDEV,0) ");                                
                sSQL.append("WHERE P.CODDEV=? AND P.CODFILIAL=? AND P.CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, iCodPed);
                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, Aplicativo.iCodEmp);

                ps.executeUpdate();

                sSQL.delete(0, sSQL.length());

                // Both recalculations set EMMANUT to 'S', and this last statement returns it to
                // 'N'.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.EMMANUT='N' ");
                sSQL.append("WHERE P.CODDEV=? AND P.CODFILIAL=? AND P.CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, iCodPed);
                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, Aplicativo.iCodEmp);

                ps.executeUpdate();

                ps.close();

                // The three updates are committed as one unit when auto-commit is off.
                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL ajustando o valor total do Devolução!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro ajustando o valor total do Devolução!\n" + err.getMessage(), true, con, err);
        } finally {
            ps = null;
            sSQL = null;
        }

    }

    /**
     * Método que retorna <code>int</code> referente ao código do cliente do Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @return código do cliente.
     */
    public static int getCodClienteDevolucao(Connection con, int iCodPed) {

        int iRetorno = 0;
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // The client is found by the CODCLI stored on the return, while the client table
                // is filtered by its own master branch, which can differ from the return's branch.
                sSQL.append("SELECT CODCLI FROM VDCLIENTE C ");
                sSQL.append("WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODCLI=");
                sSQL.append("( SELECT P.CODCLI FROM CPDEVOLUCAO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODDEV=?) ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);
                ps.setInt(2, ListaCampos.getMasterFilial("VDCLIENTE"));

                ps.setInt(3, Aplicativo.iCodEmp);
                ps.setInt(4, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(5, iCodPed);

                rs = ps.executeQuery();

                // If the return or its client is missing, no row comes back and the result stays
                // 0.
                if (rs.next()) {
                    iRetorno = rs.getInt(1);
                }

                rs.close();
                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL coletando o Código do Cliente do Devolução!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro coletando o Código do Cliente do Devolução!\n" + err.getMessage(), true, con, err);
        } finally {
            rs = null;
            ps = null;
            sSQL = null;
        }

        return iRetorno;

    }

    /**
     * Método que retorna <code>String</code> referente à siglaUF do cliente do Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @return UF.
     */
    public static String getUFClienteDevolucao(Connection con, int iCodPed) {

        String sRetorno = "";
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // The UF stored in SIGLAUF wins, and UFCLI is used only when SIGLAUF is NULL.
                sSQL.append("SELECT COALESCE(C.SIGLAUF,C.UFCLI) SIGLAUF FROM VDCLIENTE C ");
                sSQL.append("WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODCLI=");
                sSQL.append("( SELECT P.CODCLI FROM CPDEVOLUCAO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODDEV=?) ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);
                ps.setInt(2, ListaCampos.getMasterFilial("VDCLIENTE"));

                ps.setInt(3, Aplicativo.iCodEmp);
                ps.setInt(4, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(5, iCodPed);

                rs = ps.executeQuery();

                if (rs.next()) {
                    // The value is trimmed, and a NULL result or a missing row both give the empty
                    // string.
                    sRetorno = rs.getString(1)!=null?rs.getString(1).trim():"";
                }

                rs.close();
                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL coletando a SiglaUF do Cliente do Devolução!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro coletando a SiglaUF do Cliente do Devolução!\n" + err.getMessage(), true, con, err);
        } finally {
            rs = null;
            ps = null;
            sSQL = null;
        }

        return sRetorno;

    }

    /**
     * Método que "zera" o valor do desconto do Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     */
    public static void retirarDescDevolucao(Connection con, int iCodPed) {

        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // Only the header discount is set to 0, while item discounts and VLRLIQDEV keep
                // their values until something recomputes them, such as corrigirVlrTotDevolucao.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.VLRDESCDEV=0 ");
                sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODDEV=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);
                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, iCodPed);

                ps.executeUpdate();

                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL retirando desconto do Devolução!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro retirando desconto do Devolução!\n" + err.getMessage(), true, con, err);
        } finally {
            ps = null;
            sSQL = null;
        }

    }

    /**
     * Método que "zera" o valor do desconto dos itens do Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     */
    public static void retirarDescItDevolucao(Connection con, int iCodPed) {

        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // Despite the item wording, this zeroes the header column VLRDESCITDEV and leaves
                // the discount on each CPITDEVOLUCAO row unchanged.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.VLRDESCITDEV=0 ");
                sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODDEV=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);
                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, iCodPed);

                ps.executeUpdate();

                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL retirando desconto dos ítens do Devolução!\n" + err.getMessage(), true, con, err);
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro retirando desconto do Devolução!\n" + err.getMessage(), true, con, err);
        } finally {
            ps = null;
            sSQL = null;
        }

    }

    /**
     * Método que abre um Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     */
    public static void abrirDevolucao(Connection con, int iCodPed) {

        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // Reopening sets status 'A' and clears the BLOQDEV lock in one statement, while
                // EMMANUT is raised to 'S' for the duration.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.EMMANUT='S', P.STATUSDEV='A', P.BLOQDEV='N' ");
                sSQL.append("WHERE P.CODDEV=? AND P.CODFILIAL=? AND P.CODEMP=?");

                ps = con.prepareStatement(sSQL.toString());
                ps.setInt(1, iCodPed);

                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, Aplicativo.iCodEmp);

                ps.executeUpdate();

                // alteraEmManut clears EMMANUT on the header and on every item; since BLOQDEV was
                // just set to 'N' on this connection, it sees the return as unlocked and does no
                // lock or unlock of its own. It also commits, so the reopening UPDATE above is
                // saved by that call when auto-commit is off.
                alteraEmManut(con, iCodPed, "N");

                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL abrindo o Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro abrindo o Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }

    }

    /**
     * Método que atualiza o status do Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @param sStatus status a ser setado.
     */
    public static void setStatusDevolucao(Connection con, int iCodPed, String sStatus) {

        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // The status parameter is bound at index 1 and the key parameters at 2 to 4, so
                // the optional clause below adds no placeholders and the indexes stay fixed.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.EMMANUT='S', P.STATUSDEV=? ");

                // Only the closed status 'F' stamps the closing date and time, using the
                // database's 'now' literal; other statuses leave DATAFECHAM and HORAFECHAM as they
                // were. A null sStatus throws here and ends in the generic error message.
                if (sStatus.equals("F")) {
                    sSQL.append(", P.DATAFECHAM='now', P.HORAFECHAM='now' ");
                }

                sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODDEV=?");

                ps = con.prepareStatement(sSQL.toString());
                ps.setString(1, sStatus);

                ps.setInt(2, Aplicativo.iCodEmp);
                ps.setInt(3, ListaCampos.getMasterFilial("CPDEVOLUCAO"));

                ps.setInt(4, iCodPed);

                ps.executeUpdate();

                // Clears the maintenance flag on the header and items and commits the status
                // change along with it.
                alteraEmManut(con, iCodPed, "N");

                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL atualizando status do Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro atualizando status do Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }

    }

    /**
     * Método que atualiza o status financeiro do Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @param sStatus status a ser setado.
     */
    public static void setStatusFinanc(Connection con, int iCodPed, String sStatus) {

        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // The key parameters here follow the CODDEV, CODFILIAL, CODEMP order, unlike
                // setStatusDevolucao, so the setInt indexes must follow the WHERE clause of this
                // statement.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.EMMANUT='S', P.STATUSFIN=? ");

                // Statuses 'P' and 'F' both stamp DATAPAGTOFAT with the current date, and other
                // values leave it unchanged.
                if ((sStatus.equals("P")) || (sStatus.equals("F"))) {
                    sSQL.append(", DATAPAGTOFAT='now' ");
                }

                sSQL.append("WHERE P.CODDEV=? AND P.CODFILIAL=? AND P.CODEMP=?");

                ps = con.prepareStatement(sSQL.toString());
                ps.setString(1, sStatus);

                ps.setInt(2, iCodPed);
                ps.setInt(3, ListaCampos.getMasterFilial("CPDEVOLUCAO"));

                ps.setInt(4, Aplicativo.iCodEmp);

                ps.executeUpdate();

                // As in setStatusDevolucao, this resets EMMANUT to 'N' on the header and items and
                // commits the pending update.
                alteraEmManut(con, iCodPed, "N");

                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL atualizando status financeiro do Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro atualizando status financeiro do Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }

    }

    /**
     * Método que cancela um Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @return true se cancelado com sucesso e false se ocorrer algum erro.
     */
    public static boolean cancelarDevolucao(Connection con, int iCodPed) {
        
        boolean bRet = false;
        StringBuffer sSQL = new StringBuffer();

        // A code of 0 is rejected with a message and returns false without opening a statement.
        if (iCodPed==0) {
        	Funcoes.mensagemErro(null, "Nenhum Devolução foi informada para cancelamento!");
            return bRet;
        } else {

            PreparedStatement ps = null;
            
            try {

            	// The lock is removed before any change so the updates below apply to an unlocked
            	// return.
            	bloqueioDevolucao(con, "N", iCodPed);
	            // Cancelar receber...

	            sSQL.append("UPDATE FNITRECEBER IT SET IT.STATUSITREC='R1', IT.DTPAGOITREC=null ");
	            sSQL.append("WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND ");
	            sSQL.append("IT.CODREC=(SELECT FIRST 1 R.CODREC FROM FNRECEBER R WHERE R.CODEMP=IT.CODEMP AND R.CODFILIAL=IT.CODFILIAL AND R.CODDEV=?) ");

	            ps = con.prepareStatement(sSQL.toString());

	            ps.setInt(1, Aplicativo.iCodEmp);
	            ps.setInt(2, ListaCampos.getMasterFilial("FNRECEBER"));
	            ps.setInt(3, iCodPed);

	            ps.executeUpdate();

	            // Cancelar itens...
	            sSQL.delete(0, sSQL.length());
	            // Items are not deleted but marked cancelled with quantity 0, so they still exist
	            // for queries such as getRsDevolucao.
	            sSQL.append("UPDATE CPITDEVOLUCAO SET CANCITDEV='S', QTDITDEV=0 ");
	            sSQL.append("WHERE CODDEV=? AND CODFILIAL=? AND CODEMP=? ");

	            ps = con.prepareStatement(sSQL.toString());

	            ps.setInt(1, iCodPed);

	            ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
	            ps.setInt(3, Aplicativo.iCodEmp);

	            ps.executeUpdate();

	            sSQL.delete(0, sSQL.length());
	            // The header status 'C' is written after its items are cancelled, and all three
	            // updates share one commit when auto-commit is off.
	            sSQL.append("UPDATE CPDEVOLUCAO SET STATUSDEV='C' ");
	            sSQL.append("WHERE CODDEV=? AND CODFILIAL=? AND CODEMP=? ");

	            ps = con.prepareStatement(sSQL.toString());

	            ps.setInt(1, iCodPed);

	            ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
	            ps.setInt(3, Aplicativo.iCodEmp);

	            ps.executeUpdate();

	            ps.close();

	            if (!con.getAutoCommit()) {
	                con.commit();
	            }

	            // Success is set only after the commit point, so any exception in the updates
	            // leaves the result false.
	            bRet = true;
	            
	            // The return is locked again whether or not it was locked before the call, so a
	            // cancelled return always ends locked.
	            bloqueioDevolucao(con, "S", iCodPed);

	            ps = null;

            } catch (Exception err) {
                Funcoes.mensagemErro(null, "Erro ao cancelar o Devolução!\n" + err.getMessage(), true, con, err);
                err.printStackTrace();
                ps = null;
            }

        }

        return bRet;

    }

    /**
     * Método que gera <code>ResultSet</code> com os dados do Devolução.
     * @param iCodDev código do Devolução.
     * @param sOrdem ordem dos produtos na tabela.
     * @return <code>ResultSet</code> com os dados do Devolução.
     */
    public static ResultSet getRsDevolucao(int iCodDev, String sOrdem) {
        
    	ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        
        try {
	        // QTDITENS counts every item of the return and is repeated on each row, since the main
	        // query yields one row per item.
	        sSQL.append("SELECT (SELECT COUNT(IC.CODITDEV) FROM CPITDEVOLUCAO IC WHERE IC.CODDEV=DV.CODDEV AND IC.CODEMP=DV.CODEMP AND IC.CODFILIAL=DV.CODFILIAL) QTDITENS,");
	        sSQL.append("DV.CODDEV,DV.CODCLI,DV.DTEMITDEV,DV.DATAFECHAM,DV.HORAFECHAM,DV.OBSDEV,DV.VLRPRODDEV,DV.VLRDESCDEV,DV.VLRDESCITDEV VLRDESCITENSDEV,DV.VLRADICDEV,");
	        sSQL.append("DV.VLRLIQDEV,DV.CODVEND,DV.CODPLANOPAG,DV.HINS,");
	        sSQL.append("C.PESSOACLI, C.RAZCLI, C.CNPJCLI, C.CPFCLI, C.ENDCLI, C.NUMCLI, C.COMPLCLI, C.NOMECLI, C.BAIRCLI, C.CEPCLI, C.CIDCLI, C.UFCLI, C.FONECLI, C.CELCLI, C.FAXCLI, C.INSCCLI, C.RGCLI,");
	        sSQL.append("C.DDDCLI, C.SITECLI, C.EMAILCLI, C.CONTCLI, C.OBSCLI, C.PONTOREF, C.ENDENT, C.NUMENT, C.BAIRENT, C.CIDENT, C.UFENT, C.CEPENT, C.FONEENT, ");
	        sSQL.append("PG.DESCPLANOPAG,");
	        sSQL.append("P.TIPOPROD, P.REFPROD, P.CODBARPROD, P.CODFABPROD, P.DESCPROD, P.DESCCOMPPROD, P.CODUNID, P.DESCAUXPROD, P.METROLINEAR, P.LARGURAMT, P.ESPESSURAMT, P.CODFISC, P.LOCALPROD, P.PESOLIQPROD, P.PESOBRUTPROD, ");
	        sSQL.append("IDV.CODPROD,IDV.QTDITDEV,IDV.PRECOITDEV,IDV.VLRPRODITDEV,IDV.VLRDESCITDEV VLRDESCITEM,IDV.VLRLIQITDEV,IDV.OBSITDEV,IDV.CODITDEV,");
	        sSQL.append("PE.DIASPE,");
	        sSQL.append("VEND.NOMEVEND,VEND.EMAILVEND,");
	        sSQL.append("F.RAZFILIAL, F.NOMEFILIAL, F.CNPJFILIAL, F.INSCFILIAL, F.ENDFILIAL, F.NUMFILIAL, F.BAIRFILIAL, F.CIDFILIAL, F.CEPFILIAL, F.FONEFILIAL, F.FAXFILIAL, F.CELFILIAL, F.EMAILFILIAL, F.SIGLAUF, ");
	        sSQL.append("FN.DESCFUNC, ");
	        sSQL.append("FC.DESCFISC, FC.ATIVOFISC ");
	        sSQL.append("FROM CPDEVOLUCAO DV ");
	        // The inner joins drop any item whose product, fiscal class, seller, payment plan,
	        // client or branch row is missing, and a return with no items gives an empty result.
	        // Function and delivery-time data come through LEFT JOINs and may be NULL.
	        sSQL.append("INNER JOIN VDCLIENTE C ON (C.CODEMP=DV.CODEMPCL AND C.CODFILIAL=DV.CODFILIALCL AND C.CODCLI=DV.CODCLI) ");
	        sSQL.append("INNER JOIN CPITDEVOLUCAO IDV ON (IDV.CODEMP=DV.CODEMP AND IDV.CODFILIAL=DV.CODFILIAL AND IDV.CODDEV=DV.CODDEV) ");
	        sSQL.append("INNER JOIN EQPRODUTO P ON (P.CODEMP=IDV.CODEMPPD AND P.CODFILIAL=IDV.CODFILIALPD AND P.CODPROD=IDV.CODPROD) ");
	        sSQL.append("INNER JOIN VDVENDEDOR VEND ON (VEND.CODEMP=DV.CODEMPVD AND VEND.CODFILIAL=DV.CODFILIALVD AND VEND.CODVEND=DV.CODVEND) ");
	        sSQL.append("INNER JOIN FNPLANOPAG PG ON (PG.CODEMP=DV.CODEMPPG AND PG.CODFILIAL=DV.CODFILIALPG AND PG.CODPLANOPAG=DV.CODPLANOPAG) ");
	        sSQL.append("INNER JOIN LFCLFISCAL FC ON (P.CODFISC=FC.CODFISC AND P.CODFILIALFC=FC.CODFILIAL AND P.CODEMPFC=FC.CODEMP) ");
	        sSQL.append("INNER JOIN SGFILIAL F ON (F.CODEMP=DV.CODEMP AND F.CODFILIAL=DV.CODFILIAL) ");
	        sSQL.append("LEFT JOIN RHFUNCAO FN ON (FN.CODEMP=VEND.CODEMPFU AND FN.CODFILIAL=VEND.CODFILIALFU AND FN.CODFUNC=VEND.CODFUNC) ");
	        sSQL.append("LEFT JOIN VDPRAZOENT PE ON (PE.CODEMP=P.CODEMPPE AND PE.CODFILIAL=P.CODFILIALPE AND PE.CODPE=P.CODPE) ");

	        sSQL.append("WHERE DV.CODDEV=? AND DV.CODFILIAL=? AND DV.CODEMP=? ");
	
	        // The order column is concatenated into the SQL text, so colunaOrdem first checks that
	        // it is a plain identifier. For example "CODPROD" produces ORDER BY
	        // P.CODPROD,P.DESCPROD, with the description breaking ties.
	        sSQL.append("ORDER BY P." + colunaOrdem(sOrdem) + ",P.DESCPROD");
	
	        // This uses the global Aplicativo.con rather than a parameter. The result set is
	        // scrollable so callers can rewind it, and the statement stays open because closing it
	        // would also close the returned ResultSet.
	        ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	        ps.setInt(1, iCodDev);
	        ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
	        ps.setInt(3, Aplicativo.iCodEmp);
	
	        rs = ps.executeQuery();
	
	        ps = null;
	
	    } catch (Exception err) {
	        Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados do Devolução!\n" + err.getMessage(), true, Aplicativo.con, err);
	        err.printStackTrace();
	        ps = null;
	    }
	
	    return rs;
    }

    /**
     * Accepts only a name that starts with a letter or underscore followed by letters, digits,
     * underscores or '$'. "DESCPROD" passes, while null, "" or "DESCPROD DESC" (with a space)
     * throw IllegalArgumentException.
     */
    private static String colunaOrdem(String sOrdem) {
        if (sOrdem == null || !sOrdem.matches("[A-Za-z_][A-Za-z0-9_$]*")) {
            throw new IllegalArgumentException("Ordem inválida: " + sOrdem);
        }
        return sOrdem;
    }

    /**
     * Método que gera <code>ResultSet</code> com os recebimentos do Devolução.
     * @param iCodPed código do Devolução.
     * @return <code>ResultSet</code> com os dados dos recebimentos.
     */
    public static ResultSet getRsRec(int iCodPed) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            // Returns one row per installment, with the receivable header columns repeated on each
            // row, filtered through FNRECEBER's CODEMPPE and CODFILIALPE link to the return and
            // ordered by due date.
            sSQL.append("SELECT R.DOCREC, R.VLRPARCREC, R.VLRDESCREC, R.VLRAPAGREC, R.NROPARCREC, R.CODPLANOPAG, ");
            sSQL.append("I.CODREC, I.DTVENCITREC, I.VLRPARCITREC, I.NPARCITREC ");
            sSQL.append("FROM FNRECEBER R, FNITRECEBER I ");
            sSQL.append("WHERE R.CODDEV=? AND R.CODFILIALPE=? AND R.CODEMPPE=? ");
            sSQL.append("AND I.CODREC=R.CODREC AND I.CODFILIAL=R.CODFILIAL AND I.CODEMP=R.CODEMP ");
            sSQL.append("ORDER BY I.DTVENCITREC");

            // The scroll-insensitive type lets informacoesParcelas read the first row and then
            // call beforeFirst to walk all rows again.
            ps = Aplicativo.con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            ps.setInt(1, iCodPed);
            ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
            ps.setInt(3, Aplicativo.iCodEmp);

            rs = ps.executeQuery();

            ps = null;

        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados dos recebimentos!\n" + err.getMessage(), true, Aplicativo.con, err);
            err.printStackTrace();
            ps = null;
        }

        return rs;
    }

    /**
     * Método que gera <code>ResultSet</code> com a forma de pagamento do Devolução.
     * @param iCodPed código do Devolução.
     * @return <code>ResultSet</code> com a forma de pagamento do Devolução.
     */
    public static ResultSet getRsMeiosPag(int iCodPed) {
        StringBuffer sSQL = new StringBuffer();
        ResultSet rs;
        try {
	        // Amounts are summed per payment form, so two rows of the same form, for example 20
	        // and 19, give one row with 39. Rows whose HEADER is 'NCN' or 'CNC' are left out of
	        // the sum.
	        sSQL.append( "SELECT CODFORMAPAG, SUM ( VLRACUM ) ");
	        sSQL.append("FROM VDMEIOSPAG ");
	        sSQL.append("WHERE CODEMP = ? AND CODFILIAL = ? AND CODDEV = ? ");
	        // The explicit IS NULL test keeps rows with no HEADER, which NOT IN alone would drop
	        // because comparing NULL yields unknown.
	        sSQL.append("AND (HEADER IS NULL OR HEADER NOT IN ('NCN', 'CNC')) ");
	        sSQL.append("GROUP BY CODFORMAPAG ");
	        sSQL.append("ORDER BY CODFORMAPAG ASC ");
	        
	        PreparedStatement ps = Aplicativo.con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
	        // The counter binds company, branch and return code in the order their placeholders
	        // appear.
	        int param = 1;
	        ps.setInt( param++, Aplicativo.iCodEmp );
	        ps.setInt( param++, ListaCampos.getMasterFilial("CPDEVOLUCAO") );
	        ps.setInt( param++, iCodPed );
	        
	        rs = ps.executeQuery();
	    }
	    catch (Exception err) {
	        Funcoes.mensagemErro(null, "Erro ao pesquisa dos dados dos Meios de pagamento!\n" + err.getMessage(), true, Aplicativo.con, err);
	        err.printStackTrace();
	        // Callers get null on failure, and informacoesFormasPagto relies on its own catch to
	        // handle that.
	        return null;
	    }
	    finally {
	        PreparedStatement ps = null;
	    }
        return rs;
    }

    /**
     * Método que gera <code>ResultSet</code> com informaçoes da forma de pagamento do Devolução.
     * @param iCodPed código do Devolução.
     * @param iCodFormaPag codigo da forma de pagamento
     * @return <code>ResultSet</code> com informaçoes da forma de pagamento do Devolução.
     */
    public static ResultSet getRsInfoMeioPag(int iCodPed,
    		                                 int iCodFormaPag) {

        StringBuilder sSQL = new StringBuilder();
        ResultSet rs;
        try {
        	
            // Only one matching row is returned, so when a payment form has several transactions
            // the NSU, network and accrediting company come from whichever row the database yields
            // first.
            sSQL.append("SELECT FIRST 1 NUMTRANSNSU, NOMEREDE, CNPJCREDENCIADORA ");
            sSQL.append("FROM VDMEIOSPAG ");
            sSQL.append("WHERE CODEMP = ? AND CODFILIAL = ? AND CODDEV = ? AND CODFORMAPAG = ? ");
            // This uses the same HEADER exclusion as getRsMeiosPag, so both queries look at the
            // same set of payment rows.
            sSQL.append("AND (HEADER IS NULL OR HEADER NOT IN ('NCN', 'CNC')) ");
            
            PreparedStatement ps = Aplicativo.con.prepareStatement(sSQL.toString(), 
            		                                               ResultSet.TYPE_SCROLL_INSENSITIVE, 
            		                                               ResultSet.CONCUR_READ_ONLY);
            
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial( "CPDEVOLUCAO" ));
            ps.setInt(3, iCodPed );
            ps.setInt(4, iCodFormaPag );
             
            rs = ps.executeQuery();    
        } 
        catch (Exception err) {
            Funcoes.mensagemErro( null, "Erro ao pesquisa dos dados do Meio de pagamento!\n" + err.toString(), true, Aplicativo.con, err );
            err.printStackTrace();
            return null;
        }
        finally {
            PreparedStatement ps = null;
        }
        return rs;
    }

    /**
     * Método que busca as informações das parcelas do Devolução.
     * @param iCodPed código do Devolução.
     * @return String com o texto das parcelas.
     */
    public static String informacoesParcelas(int iCodPed) {
        String sParcelas = "";
        ResultSet rsRec = null;
        boolean bRec = false;

        try {

            // If getRsRec failed and returned null, the next call throws, the catch below reports
            // it and the method returns the empty string.
            rsRec = getRsRec(iCodPed);

            // The first row is read before the loop; with no receivables the whole block is
            // skipped and "" is returned.
            bRec = rsRec.next();

            if (bRec) {

                String nFat = "";
                String vOrig = "";
                String vDesc = "";
                String vLiq = "";

                if (rsRec.getString("DOCREC")!=null) {
                    nFat = rsRec.getString("DOCREC").trim();
                }

                if (rsRec.getString("VLRPARCREC")!=null) {
                    vOrig = Funcoes.transValor(rsRec.getString("VLRPARCREC").trim(), 2, false);
                }

                if (rsRec.getString("VLRDESCREC")!=null) {
                    if (rsRec.getFloat("VLRDESCREC") > 0) {
                        vDesc = Funcoes.transValor(rsRec.getString("VLRDESCREC").trim(), 2, false);
                    }
                }

                if (rsRec.getString("VLRAPAGREC")!=null) {
                    vLiq = Funcoes.transValor(rsRec.getString("VLRAPAGREC").trim(), 2, false);
                }

                if (vLiq.equals("0.00")) {
                    vLiq = vOrig;
                }

                // Pesquisa parcelas

                sParcelas = "Parcelas: ";
                String nDup = "";
                String dVenc = "";
                String vDup = "";
                String sData = "";
                String sDia = "";
                String sMes = "";
                String sAno = "";

                // Rewinding to before the first row makes the loop visit every installment,
                // including the first one already read; this needs the scrollable result set from
                // getRsRec.
                rsRec.beforeFirst();

                while (rsRec.next()) {

                    if (rsRec.getString("DOCREC")!=null) {
                        // The number is DOCREC/NPARCITREC, for example "123/2". When DOCREC is
                        // NULL, nDup keeps the value from the previous installment.
                        nDup = rsRec.getString("DOCREC").trim() + "/" + rsRec.getString("NPARCITREC").trim();
                    }

                    sData = Funcoes.sqlDateToStrDate(rsRec.getDate("DTVENCITREC"));

                    // The slicing assumes sqlDateToStrDate returns DD/MM/YYYY, taking characters
                    // 0-2, 3-5 and 6-10. A shorter string throws and ends in the catch.
                    sDia = sData.toString().substring(0, 2);
                    sMes = sData.toString().substring(3, 5);
                    sAno = sData.toString().substring(6, 10);

                    // The date is rebuilt as YYYY-MM-DD and sliced back at 1128 into DD/MM/YYYY,
                    // so the printed date has the same day, month and year as sData.
                    dVenc = sAno + "-" + sMes + "-" + sDia;

                    if (rsRec.getString("VLRPARCITREC")!=null) {
                        vDup = Funcoes.transValor(rsRec.getString("VLRPARCITREC").trim(), 2, false);
                    }

                    // Each installment adds "Numero:<doc/parc> Vencto:DD/MM/YYYY Vlr:<value> | "
                    // to the text, so the result always ends with the separator.
                    sParcelas = sParcelas + "Numero:" + nDup + " Vencto:" + dVenc.substring(8, 10) + "/" + dVenc.substring(5, 7) + "/" + dVenc.substring(0, 4) + " Vlr:" + vDup + " | ";
                }

                return sParcelas;
            }

        } catch (Exception e) {
            // Errors are shown as a timed message instead of the error dialog, and whatever text
            // was built before the failure is returned.
            Funcoes.mensagemTemp("Erro - Consultando as Parcelas do Recebimento do Devolução!\n" + e.toString(), "Clara", 5);
            e.printStackTrace();
        }

        // This is reached with "" when there are no receivables or when the first read fails.
        return sParcelas;
    }

    /**
     * Texto das formas de pagamento da devolução (getRsMeiosPag):
     * "Formas de pagamento: Forma:DINHEIRO Vlr:39.00 | Forma:CHEQUE Vlr:14.00 | ".
     */
    public static String informacoesFormasPagto(int iCodPed) {
        String sParcelas = "";
        ResultSet rsRec = null;
        boolean bRec = false;

        try {

            rsRec = getRsMeiosPag(iCodPed);

            // A null result set from getRsMeiosPag throws here and is handled by the catch below,
            // giving "".
            bRec = rsRec.next();

            if (bRec) {

                sParcelas = "Formas de pagamento: ";

                // The cursor goes back to before the first row so the loop also prints the row
                // that next() just consumed.
                rsRec.beforeFirst();

                while (rsRec.next()) {

                    // Column 1 is the payment-form code, turned into a description by
                    // FuncoesVendas.getDescFormaPag, and column 2 is its summed amount.
                    sParcelas = sParcelas + "Forma:" + FuncoesVendas.getDescFormaPag(rsRec.getInt(1)) + " Vlr:" + Funcoes.transValor(rsRec.getString(2), 2, false) + " | ";
                }

                return sParcelas;
            }

        } catch (Exception e) {
            Funcoes.mensagemTemp("Erro - Consultando as Formas de pagamento do Devolução!\n" + e.toString(), "Clara", 5);
            e.printStackTrace();
        }

        return sParcelas;
    }

    /**
     * Reads the return print layout (CLASSDEVOL) from SGPREFERE1 through the global connection.
     * Type "T" looks up the branch from SGPAPEL and any other type, null included, uses the
     * SGPREFERE1 branch. If no layout is set, type "G" falls back to "DEVM01.jasper" and any other
     * type returns null.
     */
    public static String getLayoutDevolucao(String tipopedido) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer sSQL = new StringBuffer();
        String retorno = null;

        try {

            sSQL.append("SELECT CLASSDEVOL ");
            sSQL.append("FROM SGPREFERE1 ");
            sSQL.append("WHERE CODEMP=? AND CODFILIAL=?");

            ps = Aplicativo.con.prepareStatement(sSQL.toString());

            ps.setInt(1, Aplicativo.iCodEmp);

            if ("T".equals(tipopedido)) {
                ps.setInt(2, ListaCampos.getMasterFilial("SGPAPEL"));
            } else {
                ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
            }

            rs = ps.executeQuery();

            // A missing preferences row and a NULL CLASSDEVOL are treated the same and leave the
            // result null.
            if (rs.next() && rs.getString(1)!=null) {
                retorno = rs.getString(1).trim();
            }
            
            if ("G".equals(tipopedido) && retorno==null) {
                retorno = "DEVM01.jasper";
            }

            rs.close();
            ps.close();

            // The read is committed on the global connection when auto-commit is off, which also
            // commits anything else pending on that shared connection.
            if (!Aplicativo.con.getAutoCommit()) {
                Aplicativo.con.commit();
            }

        } catch (SQLException e) {
            e.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL ao buscar layout da impressão.\n" + e.getMessage(), true, Aplicativo.con, e);
        } catch (Exception e) {
            e.printStackTrace();
            Funcoes.mensagemErro(null, "Erro ao buscar layout da impressão.\n" + e.getMessage(), true, Aplicativo.con, e);
        } finally {
            ps = null;
            rs = null;
            sSQL = null;
        }

        return retorno;
    }

    /**
     * Método que exclui um Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @param sExcCancelado
     */
    public static void excluirDevolucao(Connection con, int iCodPed, String sExcCancelado) {

        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();
        boolean bDesativarCli = false;
        int iCodCli = 0;

        // Pesquisando código do cliente para ativa-lo caso esteja inativo...
        iCodCli = getCodClienteDevolucao(con, iCodPed);

        try {

            if (iCodPed!=0) {

                // With "S", items and header are flagged in maintenance before deletion, here
                // filtered by Aplicativo.iCodFilial instead of the master branch. A null flag
                // throws and is reported by the generic catch.
                if (sExcCancelado.equals("S")) {
                    // Colocando devolução em manutenção para excluí-la...
                    sSQL.append("UPDATE CPITDEVOLUCAO IT SET IT.EMMANUT='S' WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODDEV=?");
                    ps = con.prepareStatement(sSQL.toString());

                    ps.setInt(1, Aplicativo.iCodEmp);
                    ps.setInt(2, Aplicativo.iCodFilial);
                    ps.setInt(3, iCodPed);

                    ps.executeUpdate();

                    sSQL.delete(0, sSQL.length());
                    sSQL.append("UPDATE CPDEVOLUCAO P SET P.EMMANUT='S' WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODDEV=? ");
                    ps = con.prepareStatement(sSQL.toString());

                    ps.setInt(1, Aplicativo.iCodEmp);
                    ps.setInt(2, Aplicativo.iCodFilial);
                    ps.setInt(3, iCodPed);

                    ps.executeUpdate();
                }

                // Excluindo devolução...
                // Pesquisando vetor dos recebimentos relacionados ao devolução e em seguida coloca o status dos itens de receberes para pendente e apaga os itens dos recebimentos.

                getRecebimentos(con, iCodPed);
                excluirItensReceber(con, iCodPed);

                // Ativando o cliente, caso esteja inativo

                if (!FuncoesClientes.ativoCli(con, iCodCli)) {
                    bDesativarCli = true;
                    FuncoesClientes.ativacaoCli(con, iCodCli, "S");
                }

                sSQL.delete(0, sSQL.length());
                // Payment-form rows go first, then receivable headers, stock movements, items and
                // finally the return header, so dependent rows are removed before the rows they
                // point to.
                sSQL.append("DELETE FROM VDMEIOSPAG WHERE CODEMP=? AND CODFILIAL=? AND CODDEV=? ");
                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);	
                ps.setInt(2, Aplicativo.iCodFilial);	
                ps.setInt(3, iCodPed);	
                ps.execute();

                ps = con.prepareStatement("UPDATE FNITRECEBER SET STATUSITREC='R1', DTPAGOITREC=null WHERE CODREC=? AND NPARCITREC=? AND CODEMP=? AND CODFILIAL=?");

                // excluir recebimentos

                sSQL.delete(0, sSQL.length());
                // Receivable headers are deleted only after excluirItensReceber has removed their
                // installments.
                sSQL.append("DELETE FROM FNRECEBER WHERE CODEMPPE=? AND CODFILIALPE=? AND CODDEV=? ");
                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);
                ps.setInt(2, Aplicativo.iCodFilial);
                ps.setInt(3, iCodPed);

                ps.execute();

                // excluir movimentos de estoque

                sSQL.delete(0, sSQL.length());
                // Stock movements are matched by the return code stored in EQMOVPROD, using that
                // table's own master branch rather than iCodFilial.
                sSQL.append("DELETE FROM EQMOVPROD WHERE CODEMPPE=? AND CODFILIALPE=? AND CODDEV=?");
                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);				
                ps.setInt(2, ListaCampos.getMasterFilial("EQMOVPROD"));				
                ps.setInt(3, iCodPed);

                ps.execute();

                // excluir itens

                sSQL.delete(0, sSQL.length());
                sSQL.append("DELETE FROM CPITDEVOLUCAO WHERE CODEMP=? AND CODFILIAL=? AND CODDEV=?");
                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);	
                ps.setInt(2, Aplicativo.iCodFilial);
                ps.setInt(3, iCodPed);

                ps.execute();

                // Excluir cabeçalho

                sSQL.delete(0, sSQL.length());
                sSQL.append("DELETE FROM CPDEVOLUCAO WHERE CODEMP=? AND CODFILIAL=? AND CODDEV=?");
                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);	
                ps.setInt(2, Aplicativo.iCodFilial);
                ps.setInt(3, iCodPed);

                ps.execute();

                ps.close();

                // The client is put back to inactive only if this method activated it above.
                if (bDesativarCli)
                    FuncoesClientes.ativacaoCli(con, iCodCli, "N");

                ps.close();

                // excluirItensReceber has already committed its own changes, so this commit covers
                // the deletes issued directly by this method.
                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL excluindo Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro excluindo Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }

    }

    /**
     * Método que exclui os itens de um Devolução.<BR>
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     */
    public static void excluirItens(Connection con, int iCodPed) {
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // Deletes every item of the return without recalculating the header; VLRPRODDEV
                // and VLRLIQDEV keep their old values until corrigirVlrTotDevolucao or similar
                // runs.
                sSQL.append("DELETE FROM CPITDEVOLUCAO IT ");
                sSQL.append("WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODDEV=? ");

                ps = con.prepareStatement(sSQL.toString());
                ps.setInt(1, Aplicativo.iCodEmp);

                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(3, iCodPed);

                ps.executeUpdate();

                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro de SQL excluindo ítens do Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        } catch (Exception err) {
            Funcoes.mensagemErro(null, "Erro excluindo ítens do Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }

    }

    /**
     * Método que gera vetor com os recebimentos do fluxo de caixa.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     */
    public static void getRecebimentos(Connection con, int iCodPed) {

        StringBuffer sSql = new StringBuffer();

        try {

            // Collects the branch and code of each receivable linked to the return through
            // CODEMPPE and CODFILIALPE, ordered by receivable code.
            sSql.append("SELECT R.CODFILIAL, R.CODREC ");
            sSql.append("FROM FNRECEBER R ");
            sSql.append("WHERE R.CODEMPPE=? AND R.CODFILIALPE=? AND R.CODDEV=? ");
            sSql.append("ORDER BY R.CODREC ");

            PreparedStatement ps = con.prepareStatement(sSql.toString());

            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, Aplicativo.iCodFilial);
            ps.setInt(3, iCodPed);

            ResultSet rs = ps.executeQuery();

            // Each row adds one entry to both vectors at the same position, so they stay the same
            // length and parallel.
            while (rs.next()) {
                vReceberFil.add(rs.getInt("CODFILIAL"));
                vReceberCod.add(rs.getInt("CODREC"));
            }

            rs.close();
            ps.close();

            if (!con.getAutoCommit()) {
                con.commit();
            }

        } catch (SQLException e) {
            e.printStackTrace();
            Funcoes.mensagemErro(null, "Erro ao gerar vetor dos Recebimentos!\n" + e.getMessage(), true, con, e);
        } catch (Exception e) {
            e.printStackTrace();
            Funcoes.mensagemErro(null, "Erro ao gerar vetor dos Recebimentos!\n" + e.getMessage(), true, con, e);
        }

    }

    /**
     * Método que marca os itens de receber de um Devolução como não recebidos e em seguida os exclui.<BR>
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     */
    public static void excluirItensReceber(Connection con, int iCodPed) {
        String sSQL = null;
        PreparedStatement ps = null;
        // The first pass sets installments that are not already 'R1' back to 'R1' with no payment
        // date, and the second pass below deletes all of them.
        sSQL = "UPDATE FNITRECEBER SET STATUSITREC='R1', DTPAGOITREC=null WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND STATUSITREC<>'R1' ";
        // With empty vectors neither loop runs and nothing is changed. Each receivable has its own
        // try block and commit, so one failure is reported and the loop goes on to the next index.
        for (int i = 0; i < vReceberCod.size(); i++) {
            try {

                ps = con.prepareStatement(sSQL);
                ps.setInt(1, Aplicativo.iCodEmp);
                ps.setInt(2, vReceberFil.get(i));
                ps.setInt(3, vReceberCod.get(i));

                ps.execute();

                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

                ps = null;

            } catch (SQLException err) {
                Funcoes.mensagemErro(null, "Erro SQL excluindo itens dos Recebimentos do Devolução!\n" + sSQL + "\n" + err.getMessage(), true, con, err);
                err.printStackTrace();
                ps = null;
            } catch (Exception err) {
                Funcoes.mensagemErro(null, "Erro excluindo itens dos Recebimentos do Devolução!\n" + err.getMessage(), true, con, err);
                err.printStackTrace();
                ps = null;
            } finally {
                ps = null;
            }
        }

        // Deletes every installment of each collected receivable, whatever its status, once the
        // status pass has finished for all of them.
        sSQL = "DELETE FROM FNITRECEBER WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? ";
        for (int i = 0; i < vReceberCod.size(); i++) {
            try {

                ps = con.prepareStatement(sSQL);
                ps.setInt(1, Aplicativo.iCodEmp);
                ps.setInt(2, vReceberFil.get(i));
                ps.setInt(3, vReceberCod.get(i));

                ps.execute();

                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

                ps = null;

            } catch (SQLException err) {
                Funcoes.mensagemErro(null, "Erro SQL excluindo itens dos Recebimentos do Devolução!\n" + sSQL + "\n" + err.getMessage(), true, con, err);
                err.printStackTrace();
                ps = null;
            } catch (Exception err) {
                Funcoes.mensagemErro(null, "Erro excluindo itens dos Recebimentos do Devolução!\n" + err.getMessage(), true, con, err);
                err.printStackTrace();
                ps = null;
            } finally {
                ps = null;
            }
        }

    }

    /**
     * Método que corrige, se possivel, o desconto do Devolução.<BR>
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @return <code>boolean</code> - true se codicionou sucesso na execução, caso contrário false.
     */
    public static boolean corrigirDescDevolucao(Connection con, int iCodPed) {

        // Code 0 returns false at once, before any statement is prepared.
        if (iCodPed==0)
            return false;

        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer sSQL = new StringBuffer();

        BigDecimal bdVlrDescDevolução = new BigDecimal(0);
        BigDecimal bdVlrDescItDevolução = new BigDecimal(0);

        BigDecimal bdDiferenca = new BigDecimal(0);

        int iCodItDevolução = 0;
        int iQtdItens = 0;
        boolean bAltSegundoItem = false;

        boolean bRetorno = false;

        try {

            // Atualizando valores que eventualmente estejam negativos.
            
            sSQL.append("UPDATE CPITDEVOLUCAO IT SET IT.VLRDESCITDEV=0 ");
            sSQL.append("WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODDEV=? AND IT.VLRDESCITDEV<0 ");
            
            ps = con.prepareStatement(sSQL.toString());

            ps.setInt(1, Aplicativo.iCodEmp);	
            ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));	
            ps.setInt(3, iCodPed);	

            ps.executeUpdate();

            // Atualizando valores que eventualmente estejam zerados ou nulos.
            
            sSQL.delete(0, sSQL.length());
            // Items with a percentage but no discount value get value = product value x percent /
            // 100; for example 200 at 5% gives 200 x 0.05 = 10. The statement also sets EMMANUT to
            // 'S'.
            sSQL.append("UPDATE CPITDEVOLUCAO IT SET IT.EMMANUT='S', IT.VLRDESCITDEV=IT.VLRPRODITDEV*(IT.PERCDESCITDEV/100) ");
            sSQL.append("WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODDEV=? AND IT.PERCDESCITDEV>0 AND ( IT.VLRDESCITDEV=0 OR IT.VLRDESCITDEV IS NULL ) ");
            
            ps = con.prepareStatement(sSQL.toString());

            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
            ps.setInt(3, iCodPed);

            ps.executeUpdate();

            // This resets the maintenance flag on the header and items and commits the two item
            // updates above when auto-commit is off.
            alteraEmManut(con, iCodPed, "N");

            sSQL.delete(0, sSQL.length());
            
            // Reads the header discount, the header's item-discount total and their difference,
            // with NULLs as 0; for example 10.00 and 9.97 give a difference of 0.03.
            sSQL.append("SELECT COALESCE(P.VLRDESCDEV,0) VLRDESCDEV, COALESCE(P.VLRDESCITDEV,0) VLRDESCITDEV, COALESCE(P.VLRDESCDEV,0)-COALESCE(P.VLRDESCITDEV,0) ");
            sSQL.append("FROM CPDEVOLUCAO P ");
            sSQL.append("WHERE P.CODDEV=? AND P.CODFILIAL=? AND P.CODEMP=? ");
            
            ps = con.prepareStatement(sSQL.toString());

            ps.setInt(1, iCodPed);
            
            ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
            ps.setInt(3, Aplicativo.iCodEmp);

            rs = ps.executeQuery();

            // COALESCE makes all three columns non-null, and if no row is found the BigDecimals
            // keep their initial 0, which skips the correction below.
            if (rs.next()) {
                bdVlrDescDevolução = rs.getBigDecimal(1);
                bdVlrDescItDevolução = rs.getBigDecimal(2);
                bdDiferenca = rs.getBigDecimal(3);
            }

            ps.close();
            
            // Nothing is corrected unless both discounts are non-zero, and the item adjustment and
            // a true result need both to be positive.
            if (bdVlrDescDevolução.doubleValue()!=0 && bdVlrDescItDevolução.doubleValue()!=0) {
            	
	            if (bdVlrDescDevolução.doubleValue()>0 && bdVlrDescItDevolução.doubleValue()>0) {
	            
		            bRetorno = true;

		            sSQL.delete(0, sSQL.length());
		            
		            // Returns the lowest item code and the item count, since SUM(1) adds 1 per
		            // row. With no items both come back NULL and getInt reads them as 0.
		            sSQL.append("SELECT MIN(IT.CODITDEV), SUM(1) ");
		            sSQL.append("FROM CPITDEVOLUCAO IT ");
		            sSQL.append("WHERE IT.CODDEV=? AND IT.CODFILIAL=? AND IT.CODEMP=? ");
	
		            ps = con.prepareStatement(sSQL.toString());
	
		            ps.setInt(1, iCodPed);
		            
		            ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
		            ps.setInt(3, Aplicativo.iCodEmp);
	
		            rs = ps.executeQuery();
	
		            if (rs.next()) {
		                iCodItDevolução = rs.getInt(1);
		                iQtdItens = rs.getInt(2);
		            }
	
		            ps.close();
	
		            // Acerto da diferença de valor...
		            
		            if (bdDiferenca.doubleValue()!=0 && bdDiferenca.doubleValue()>0) {
	
		            	if (iCodItDevolução>0) {
			                sSQL.delete(0, sSQL.length());
			                sSQL.append("UPDATE CPITDEVOLUCAO IT SET IT.VLRDESCITDEV=IT.VLRDESCITDEV+? ");
			                sSQL.append("WHERE IT.CODDEV=? AND IT.CODITDEV=? AND IT.CODFILIAL=? AND IT.CODEMP=? ");
			
			                ps = con.prepareStatement(sSQL.toString());
			
			                ps.setBigDecimal(1, bdDiferenca);
			                ps.setInt(2, iCodPed);
			                ps.setInt(3, iCodItDevolução);
			                ps.setInt(4, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
			                ps.setInt(5, Aplicativo.iCodEmp);
			
			                ps.executeUpdate();
			                ps.close();
		            	}
		                    
		            } else if (bdDiferenca.doubleValue()!=0 && bdDiferenca.doubleValue()<0) {
	
		                // A negative difference is split in half; for -0.10, dValor is 0.10, and
		                // dValor1 and dValor2 are both 0.05, taken from the first item and the
		                // next one.
		                double dValor = Math.abs(bdDiferenca.doubleValue());
		                double dValor1 = dValor / 2;
		                double dValor2 = dValor - dValor1;
		
		                bAltSegundoItem = true;
		
		                // When the gap is exactly 0.01 or there is only one item, the whole amount
		                // comes off the first item and no second item is changed.
		                if ((dValor == 0.01) || (iQtdItens == 1)) {
		                    dValor1 = dValor;
		                    bAltSegundoItem = false;
		                }
		
		                sSQL.delete(0, sSQL.length());
		                sSQL.append("UPDATE CPITDEVOLUCAO IT SET IT.VLRDESCITDEV=IT.VLRDESCITDEV-? ");
		                sSQL.append("WHERE IT.CODDEV=? AND IT.CODITDEV=? AND IT.CODFILIAL=? AND IT.CODEMP=? ");
		
		                ps = con.prepareStatement(sSQL.toString());
		
		                // The amount is built from a double, so the BigDecimal holds the double's
		                // exact binary value rather than a rounded two-place decimal.
		                ps.setBigDecimal(1, new BigDecimal(dValor1));
		                ps.setInt(2, iCodPed);
		                ps.setInt(3, iCodItDevolução);
		                ps.setInt(4, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
		                ps.setInt(5, Aplicativo.iCodEmp);
		
		                ps.executeUpdate();
		                ps.close();
		
		                if (bAltSegundoItem) {
		
		                    sSQL.delete(0, sSQL.length());
		                    sSQL.append("UPDATE CPITDEVOLUCAO IT SET IT.VLRDESCITDEV=IT.VLRDESCITDEV-? ");
		                    sSQL.append("WHERE IT.CODDEV=? AND IT.CODITDEV=? AND IT.CODFILIAL=? AND IT.CODEMP=? ");

		                    ps = con.prepareStatement(sSQL.toString());
	
		                    ps.setBigDecimal(1, new BigDecimal(dValor2));
		                    ps.setInt(2, iCodPed);
		                    // The second item is taken to be the lowest code plus 1; if no item
		                    // has that code, the update matches no rows and that half is not
		                    // applied.
		                    ps.setInt(3, iCodItDevolução + 1);
		                    ps.setInt(4, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
		                    ps.setInt(5, Aplicativo.iCodEmp);
	
		                    ps.executeUpdate();
		                    
		                    ps.close();
		                }
		            }
	            }

	            sSQL.delete(0, sSQL.length());
	            sSQL.append("UPDATE CPDEVOLUCAO P SET P.VLRDESCDEV=0 ");
	            sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODDEV=? AND P.VLRDESCITDEV>0 AND P.VLRDESCITDEV<0 ");
	
	            ps = con.prepareStatement(sSQL.toString());
	
	            ps.setInt(1, Aplicativo.iCodEmp);
	            ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
	            ps.setInt(3, iCodPed);
	
	            ps.executeUpdate();
	            
	            // The discount adjustments are committed together here, and this line is reached
	            // only when both header values were non-zero.
	            if (!con.getAutoCommit())
	                con.commit();

            } 
            
            ps = null;
            sSQL = null;

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL corrigir desconto do Devolução!\n" + err.getMessage(), true, con, err);
            ps = null;
            sSQL = null;
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro corrigir desconto do Devolução!\n" + err.getMessage(), true, con, err);
            ps = null;
            sSQL = null;
        } finally {
            ps = null;
            sSQL = null;
        }

        return bRetorno;

    }

    /**
     * Método que seta o valor total do desconto do cabeçalho do Devolução.<BR>
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @param bdVlrDesc Valor total do desconto.
     */
    public static void setDescDevolucao(Connection con, int iCodPed, BigDecimal bdVlrDesc) {
        PreparedStatement ps = null;
        StringBuffer sSQL = new StringBuffer();

        try {

            if (iCodPed!=0) {

                // Only the header discount is written and nothing is spread across the items;
                // aplicaDesconto is the method that calls the distribution procedure.
                sSQL.append("UPDATE CPDEVOLUCAO P SET P.VLRDESCDEV=? ");
                sSQL.append("WHERE P.CODDEV=? AND P.CODFILIAL=? AND P.CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setBigDecimal(1, bdVlrDesc);
                ps.setInt(2, iCodPed);

                ps.setInt(3, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(4, Aplicativo.iCodEmp);

                ps.executeUpdate();

                ps.close();

                if (!con.getAutoCommit()) {
                    con.commit();
                }

            }

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL definindo desconto do Devolução!\n" + err.getMessage(), true, con, err);
            ps = null;
            sSQL = null;
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro definindo desconto do Devolução!\n" + err.getMessage(), true, con, err);
            ps = null;
            sSQL = null;
        } finally {
            ps = null;
            sSQL = null;
        }

    }

    /**
     * Método que retorna o código do próximo item do Devolução.
     * @param con conexão com o banco de dados.
     * @param iCodPed código do Devolução.
     * @return código do próximo item.
     */
    public static int getProxCodItem(Connection con, int iCodPed) {
        // With no return selected the next item code is simply 1.
        if (iCodPed==0)
            return 1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        StringBuffer sSQL = new StringBuffer();

        int iCodItDevolucao = 1;

        try {

            // The next code is the highest existing item code plus 1; for items 1, 2 and 5 the
            // result is 6, and with no items COALESCE gives 0 and the result is 1.
            sSQL.append("SELECT COALESCE(MAX(IT.CODITDEV),0) ");
            sSQL.append("FROM CPITDEVOLUCAO IT ");
            sSQL.append("WHERE IT.CODDEV=? AND IT.CODFILIAL=? AND IT.CODEMP=? ");

            ps = con.prepareStatement(sSQL.toString());

            ps.setInt(1, iCodPed);

            ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
            ps.setInt(3, Aplicativo.iCodEmp);

            rs = ps.executeQuery();

            // An aggregate query always returns a row, and on an error the initial value of 1 is
            // returned.
            if (rs.next()) {
                iCodItDevolucao = rs.getInt(1);
                iCodItDevolucao++;
            }

            ps.close();

            if (!con.getAutoCommit()) {
                con.commit();
            }

        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL verificando próximo código do ítem do Devolução!\n" + err.getMessage(), true, con, err);
            ps = null;
            sSQL = null;
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro verificando próximo código do ítem do Devolução!\n" + err.getMessage(), true, con, err);
            ps = null;
            sSQL = null;
        } finally {
            ps = null;
            sSQL = null;
        }

        return iCodItDevolucao;

    }

    /**
     * Método que verifica o útimo Devolução cadastrado.
     * @param con conexão com o banco de dados.
     * @return Integer com o código do último Devolução.
     */
    public static Integer getUltimoCodPed(Connection con) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Integer retorno = new Integer(0);
        StringBuffer sSQL = new StringBuffer();
        String sUsaPedSeq = "";

        try {

            // USADEVSEQ decides where the number comes from. A NULL value becomes "N", and a
            // missing preferences row leaves "", and both go to the MAX(CODDEV) branch.
            sSQL.append("SELECT P.USADEVSEQ ");
            sSQL.append("FROM SGPREFERE1 P ");
            sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? ");
            sSQL.append("");

            ps = con.prepareStatement(sSQL.toString());

            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));

            rs = ps.executeQuery();

            if (rs.next()) {
                sUsaPedSeq = rs.getString("USADEVSEQ")!=null?rs.getString("USADEVSEQ") : "N"; 
            }

            rs.close();
            ps.close();

            if (sUsaPedSeq.equals("S")) {

                sSQL.delete(0, sSQL.length());

                // The sequence generator SPGERANUM is called with company, the CPDEVOLUCAO branch
                // and the type "PE", and its ISEQ column is read as text.
                sSQL.append("SELECT ISEQ FROM SPGERANUM(?,?,?)");
                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, Aplicativo.iCodEmp);
                ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setString(3, "PE");

                rs = ps.executeQuery();
                rs.next();
                // The value is converted with new Integer(String); a non-numeric value throws
                // NumberFormatException, which is not caught here because only SQLException is
                // handled.
                retorno = new Integer(rs.getString(1));

                // One is subtracted from a positive generated number, so an ISEQ of 42 returns 41;
                // a result of 0 or less is returned unchanged.
                if (retorno.intValue() > 0)
                    retorno = retorno - 1;

                rs.close();

                ps.close();

            } else {

                sSQL.delete(0, sSQL.length());

                // Without the sequence, the last code is the highest CODDEV for the branch and
                // company, or 0 when no return exists.
                sSQL.append("SELECT COALESCE(MAX(CODDEV),0) FROM CPDEVOLUCAO WHERE CODFILIAL=? AND CODEMP=? ");

                ps = con.prepareStatement(sSQL.toString());

                ps.setInt(1, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
                ps.setInt(2, Aplicativo.iCodEmp);

                rs = ps.executeQuery();
                rs.next();
                retorno = new Integer(rs.getString(1));

                rs.close();

                ps.close();

            }

            if (!con.getAutoCommit())
                con.commit();

            ps = null;
            rs = null;

        } catch (SQLException err) {
            Funcoes.mensagemErro(null, "Erro ao pesquisa último código do Devolução!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
            ps = null;
            rs = null;
        } finally {
            ps = null;
            rs = null;
        }

        return retorno;

    }

    /**
     * Spreads a discount over the return through the procedure VDDISTRIBDESCDEVOLUCAOSP and
     * commits when auto-commit is off. It returns true on success and false after reporting any
     * error.
     */
    public static boolean aplicaDesconto(Connection con,
    		                             int iCodPed,
    		                             BigDecimal bDescDevolução,
    		                             char cTipoDescDevolução) {
        // Aplica o desconto no Devolução
        
        StringBuilder sSQL = new StringBuilder();
        
        try {
        	
	        sSQL.append("EXECUTE PROCEDURE VDDISTRIBDESCDEVOLUCAOSP (?, ?, ?, ?, ?)");
	        PreparedStatement ps = con.prepareStatement(sSQL.toString());
	        
	        ps.setInt(1, Aplicativo.iCodEmp);
	        ps.setInt(2, ListaCampos.getMasterFilial("CPDEVOLUCAO"));
	        ps.setInt(3, iCodPed);     
	                
	        // The two trailing decimal parameters are exclusive. With type 'P' the amount goes to
	        // parameter 5 and parameter 4 is NULL; with any other type the amount goes to
	        // parameter 4 and parameter 5 is NULL.
	        ps.setNull(cTipoDescDevolução == 'P' ? 4 : 5, Types.DECIMAL);
	        ps.setBigDecimal(cTipoDescDevolução == 'P' ? 5 : 4, bDescDevolução);
	            
	        ps.execute();

            ps.close();

            if (!con.getAutoCommit()) {
                con.commit();
            }
            
            // True is returned only after the procedure ran and the commit, if any, succeeded.
            return true;
            
        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro de SQL verificando próximo código do ítem do Devolução!\n" + err.getMessage(), true, con, err);
            return false;
        } catch (Exception err) {
            err.printStackTrace();
            Funcoes.mensagemErro(null, "Erro verificando próximo código do ítem do Devolução!\n" + err.getMessage(), true, con, err);
            return false;
        }
    }

}
