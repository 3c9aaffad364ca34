/*
 * Checks whether a receivable (FNRECEBER row) is backed by a valid sale or by enough linked orders
 * and service orders, and drives the prompts when it is not. The preference read by modo decides
 * whether anything runs at all. liberaBoleto and avisaAposInserir loop over motivoBloqueio, which
 * runs the SQL condition built by sqlOk and, when it fails, builds an explanatory message in
 * descreve. The user can open the linking dialog, and the check runs again until it passes or they
 * stop. After each database step, fecha commits or rolls back on the shared connection when
 * auto-commit is off.
 */
package erp.funcoes;

import erp.base.DLVincDocRec;
import erp.telas.Aplicativo;
import erp.telas.EPasswordM1;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;

import org.elsatia.componentes.ListaCampos;

/**
 * Regra de emissao de boleto do ERP: "todo recebimento deve estar vinculado a uma venda
 * valida, ou a soma dos pedidos e O.S. (Ordem de Servico) vinculados deve ser maior ou
 * igual ao valor do recebimento."
 *
 * Esta classe avisa/valida ao emitir ou ao gravar um recebimento, respeitando o modo:
 *   sgprefere1.exigevincrec = N (nao faz nada) | A (apenas aviso) | S (bloqueia, com senha).
 */
public class VinculoRecebimento {
  // margem de erro para comparacao de valor (centavo)
  private static final String TOLERANCIA = "0.01";

  // soma dos pedidos vinculados, ignorando duplicatas do mesmo pedido (cancelado/negado = 0)
private static final String SQL_PEDIDOS =
    "COALESCE((SELECT SUM(PE.VLRLIQPED) FROM FNRECEBERPED RP "
  + "INNER JOIN VDPEDIDO PE ON PE.CODEMP=RP.CODEMPPE AND PE.CODFILIAL=RP.CODFILIALPE AND PE.CODPED=RP.CODPED "
  + "WHERE RP.CODEMP=@R.CODEMP AND RP.CODFILIAL=@R.CODFILIAL AND RP.CODREC=@R.CODREC "
  + "AND COALESCE(PE.STATUSPED,'A') NOT IN ('C','N') "
  + "AND NOT EXISTS (SELECT 1 FROM FNRECEBERPED R2 WHERE R2.CODEMP=RP.CODEMP AND R2.CODFILIAL=RP.CODFILIAL "
  + "AND R2.CODREC=RP.CODREC AND R2.CODEMPPE=RP.CODEMPPE AND R2.CODFILIALPE=RP.CODFILIALPE "
  + "AND R2.CODPED=RP.CODPED AND R2.CODITREC<RP.CODITREC)),0)";

    private static final String SQL_OS = "COALESCE((SELECT SUM(OS.VLRLIQOS) FROM FNRECEBEROS RO "
      + "INNER JOIN VDORDSERVICO OS ON OS.CODEMP=RO.CODEMPOS AND OS.CODFILIAL=RO.CODFILIALOS AND OS.CODOS=RO.CODOS "
      + "WHERE RO.CODEMP=@R.CODEMP AND RO.CODFILIAL=@R.CODFILIAL AND RO.CODREC=@R.CODREC "
      + "AND COALESCE(OS.STATUSOS,'*')<>'CA' "
      + "AND NOT EXISTS (SELECT 1 FROM FNRECEBEROS R2 WHERE R2.CODEMP=RO.CODEMP AND R2.CODFILIAL=RO.CODFILIAL "
      + "AND R2.CODREC=RO.CODREC AND R2.CODEMPOS=RO.CODEMPOS AND R2.CODFILIALOS=RO.CODFILIALOS "
      + "AND R2.CODOS=RO.CODOS AND R2.CODITREC<RO.CODITREC)),0)";

    private static final String SQL_VENDA = "(@R.CODVENDA IS NOT NULL AND EXISTS (SELECT 1 FROM VDVENDA VA "
      + "WHERE VA.CODEMP=@R.CODEMPVA AND VA.CODFILIAL=@R.CODFILIALVA AND VA.TIPOVENDA=@R.TIPOVENDA "
      + "AND VA.CODVENDA=@R.CODVENDA AND SUBSTR(VA.STATUSVENDA,1,1) NOT IN ('X','C','D')))";

    /**
     * Only static helpers are offered; the private constructor prevents instances.
     */
    private VinculoRecebimento() {
    }

    /** Modo configurado em sgprefere1.exigevincrec: N, A ou S. */
    public static char modo(Connection con) {
        // Defaults to N, so a missing preference row, a NULL or any value other than S or A, and
        // any SQL error all turn the check off.
        char cRet = 'N';

        try {
            PreparedStatement ps = con.prepareStatement("SELECT EXIGEVINCREC FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String s = rs.getString(1);
                if ("S".equals(s)) {
                    cRet = 'S';
                }
                else if ("A".equals(s)) {
                    cRet = 'A';
                }
            }

            rs.close();
            ps.close();
            // Ends the read transaction on the shared connection when auto-commit is off; on error
            // the rollback in the catch does the same.
            fecha(con, true);
        }
        catch (SQLException err) {
            fecha(con, false);
        }

        return cRet;
    }

    public static boolean exigeVinculo(Connection con) {
        // Re-reads the preference on every call, so each pass of the loops in liberaBoleto and
        // avisaAposInserir queries SGPREFERE1 again.
        return modo(con)!='N';
    }

    private static boolean senhaGerencia(Component owner, Connection con) {
        // Waits for the password dialog, then reads its OK flag before disposing it.
        EPasswordM1 fpw = new EPasswordM1(owner, 6, "Liberação de gerência", con);
        fpw.execShow();
        boolean bRet = fpw.OK;
        fpw.dispose();

        return bRet;
    }

    /**
     * Only acts when auto-commit is off; errors here are printed and swallowed so callers still
     * return their own result.
     */
    private static void fecha(Connection con, boolean ok) {
        try {
            if (!con.getAutoCommit()) {
                if (ok) {
                    con.commit();
                }
                else {
                    con.rollback();
                }
            }
        }
        catch (SQLException err) {
            err.printStackTrace();
        }
    }

    /**
     * Fragmento SQL com a condicao de "ok" do recebimento {@code aliasRec}.
     */
    public static String sqlOk(String aliasRec) {
        // Orders and service orders are added together, so either alone or both combined can cover
        // the amount.
        String docs = "(" + SQL_PEDIDOS + " + " + SQL_OS + ")";

        StringBuilder sqlRet = new StringBuilder();
        // Passes if the sale is valid, or if the amount exceeds one cent and the linked total
        // reaches it minus one cent. Example: VLRREC 100.00 with orders 60.00 and O.S. 39.99 gives
        // 99.99 >= 99.99, so it passes; 99.98 fails. A receivable of 0.01 or less never passes on
        // documents alone.
        sqlRet.append("(").append(SQL_VENDA).append(" OR ( @R.VLRREC > ").append(TOLERANCIA).append(" AND ");
        sqlRet.append(docs).append(" >= @R.VLRREC - ").append(TOLERANCIA).append(" ))");

        // Every @R placeholder, including those inside the subqueries, becomes the caller's alias,
        // such as R in ok.
        return sqlRet.toString().replace("@R", aliasRec);
    }

    /** Esta o recebimento vinculado a algo que "cobre" o valor dele? */
    private static boolean ok(Connection con, int codRec) throws SQLException {
        // A row comes back only when the receivable exists in the current company and branch and
        // meets sqlOk, so a missing receivable also counts as not ok.
        PreparedStatement ps = con.prepareStatement("SELECT 1 FROM FNRECEBER R "
            + "WHERE R.CODEMP=? AND R.CODFILIAL=? AND R.CODREC=? AND " + sqlOk("R"));
        ps.setInt(1, Aplicativo.iCodEmp);
        ps.setInt(2, ListaCampos.getMasterFilial("FNRECEBER"));
        ps.setInt(3, codRec);

        ResultSet rs = ps.executeQuery();
        boolean bRet = rs.next();
        rs.close();
        ps.close();

        return bRet;
    }

    /**
     * Retorna uma mensagem explicando o bloqueio, ou null se o recebimento esta OK
     * (ou se o modo configurado nao exige vinculo).
     */
    public static String motivoBloqueio(Connection con, int codRec) {
        // Mode N returns before any query runs.
        if (!exigeVinculo(con)) {
            return null;
        }

        try {
            if (ok(con, codRec)) {
                fecha(con, true);
                return null;
            }

            // Reached only after the combined check failed; descreve queries the same receivable
            // again to explain why.
            String sMotivo = descreve(con, codRec);
            fecha(con, true);
            return sMotivo;
        }
        catch (SQLException err) {
            // The error text is returned as the reason, so callers treat a failed check as a block
            // and show it.
            fecha(con, false);
            err.printStackTrace();
            return "Não foi possível verificar o vínculo do recebimento "+codRec+" com a venda, pedidos ou O.S.\n"+err.getMessage();
        }
    }

    private static int pergunta(Component owner, String sTitulo, String sMensagem, String[] opcoes) {
        // Without an owner a normal dialog is used, with one an internal dialog. Returns the
        // chosen option's index, or -1 (CLOSED_OPTION) when the dialog is closed, which callers
        // handle as neither linking nor proceeding.
        if (owner==null) {
            return JOptionPane.showOptionDialog(null, sMensagem, sTitulo, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, opcoes, opcoes[0]);
        }
        return JOptionPane.showInternalOptionDialog(owner, sMensagem, sTitulo, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, opcoes, opcoes[0]);
    }

    /** Abre o dialogo para vincular pedidos/O.S. ao recebimento. */
    private static void vinculaAgora(Component owner, Connection con, int codRec) {
        // The dialog is disposed as soon as setVisible returns; callers then re-run the check, so
        // whatever it saved decides the next pass.
        DLVincDocRec dl = new DLVincDocRec(owner, con, codRec);
        dl.setVisible(true);
        dl.dispose();
    }

    /**
     * Usar antes de imprimir/emitir o boleto.
     * Retorna true se o boleto pode ser emitido.
     */
    public static boolean liberaBoleto(Component owner, Connection con, int codRec) {
        // The mode is read once here, so it fixes which prompt is shown, while motivoBloqueio
        // still re-reads the preference on each pass.
        char cModo = modo(con);
        if (cModo=='N') {
            return true;
        }

        // Enquanto houver pendencia o usuario pode corrigir vinculando na hora.
        while (true) {
            // Any reason, including a query error message, keeps the boleto blocked.
            String sMotivo = motivoBloqueio(con, codRec);
            if (sMotivo==null) {
                return true;
            }

            // AVISO
            if (cModo=='A') {
                int iOpc = pergunta(owner, "Atenção - apenas aviso",
                    "O recebimento não está vinculado corretamente.\n"+sMotivo
                  + "\n\nO que deseja fazer?",
                    new String[] { "Vincular agora", "Emitir assim mesmo", "Cancelar" });

                if (iOpc==0) {
                    vinculaAgora(owner, con, codRec);
                    continue; // reavalia a regra
                }
                // Option 1 allows emission; Cancel (2) or closing the dialog (-1) refuses it.
                return iOpc==1;
            }

            // Bloqueia e permite vincular na hora ou liberar com senha
            int iOpc = pergunta(owner, "Boleto bloqueado",
                sMotivo
                  + "\n\nO que deseja fazer?",
                new String[] { "Vincular agora", "Liberar com senha de gerência", "Cancelar" });

            if (iOpc==0) {
                vinculaAgora(owner, con, codRec); // vincula na hora e valida de novo
                continue;
            }
            if (iOpc==1) {
                // A correct manager password releases the boleto even though the link is still
                // missing.
                if (senhaGerencia(owner, con)) {
                    return true;
                }
                Funcoes.mensagemInforma(owner, "Liberação não autorizada. O boleto não foi emitido.");
                return false;
            }
            // Covers Cancel and a closed dialog.
            return false; // Cancelar
        }
    }

    /**
     * Usar quando o recebimento acabou de ser gravado (incluido). So avisa.
     */
    public static void avisaAposInserir(Component owner, Connection con, int codRec) {
        // Enquanto houver pendencia, oferece vincular na hora (como na emissao do
        // boleto), ate ficar OK ou a pessoa pular. Nao ha excecao por forma de
        // pagamento; vale para todo recebimento.
        char cModo = modo(con);
        if (cModo=='N') {
            return;
        }

        while (true) {
            String sMotivo = motivoBloqueio(con, codRec);
            if (sMotivo==null) {
                return;
            }

            // Mode S warns that the boleto will be blocked; mode A only notes the missing link.
            String sIntro = cModo=='A'
                ? "Recebimento gravado. Ele ainda não está vinculado a venda, pedido ou O.S. (apenas aviso)."
                : "Recebimento gravado. Para emitir o boleto ele precisa estar vinculado a venda, pedido ou O.S.";

            int iOpc = pergunta(owner, "Vincular pedidos e O.S.",
                sIntro + "\n" + sMotivo
              + "\n\nDeseja vincular agora?",
                new String[] { "Vincular agora", "Vincular depois" });

            // Choosing to link later, or closing the dialog, ends the loop and leaves the
            // receivable saved as it is.
            if (iOpc!=0) {
                return;
            }
            // After linking, the loop checks again and only stops once the receivable passes or
            // the user declines.
            vinculaAgora(owner, con, codRec);
        }
    }

    // ===== descricao do motivo =====

    private static BigDecimal bd(BigDecimal v) {
        // Treats SQL NULL amounts as zero, so the sums and subtraction below never meet null.
        return v==null ? BigDecimal.ZERO : v;
    }

    private static String moeda(BigDecimal v) {
        // Rounds to two decimals half up before formatting, e.g. 12.345 becomes 12.35.
        return "R$ "+Funcoes.strDecimalToStrCurrency(15, 2, String.valueOf(bd(v).setScale(2, BigDecimal.ROUND_HALF_UP))).trim();
    }

    /**
     * Builds the message for a receivable that failed sqlOk, choosing among a cancelled sale, a
     * sale that could not be validated, no links at all, or linked documents short of the amount.
     */
    private static String descreve(Connection con, int codRec) throws SQLException {
        // Columns 5 and 6 reuse the same sums as the check, so the totals shown match what sqlOk
        // compared; columns 7 and 8 count distinct linked orders and O.S., cancelled ones
        // included.
        PreparedStatement ps = con.prepareStatement("SELECT R.VLRREC, "
            + "R.CODVENDA, (SELECT VA.VLRLIQVENDA FROM VDVENDA VA WHERE VA.CODEMP=R.CODEMPVA "
            + "AND VA.CODFILIAL=R.CODFILIALVA AND VA.TIPOVENDA=R.TIPOVENDA AND VA.CODVENDA=R.CODVENDA), "
            + "(SELECT SUBSTR(VA.STATUSVENDA,1,1) FROM VDVENDA VA WHERE VA.CODEMP=R.CODEMPVA "
            + "AND VA.CODFILIAL=R.CODFILIALVA AND VA.TIPOVENDA=R.TIPOVENDA AND VA.CODVENDA=R.CODVENDA), "
            + SQL_PEDIDOS.replace("@R", "R") + ", " + SQL_OS.replace("@R", "R") + ", "
            + "(SELECT COUNT(DISTINCT RP.CODPED) FROM FNRECEBERPED RP WHERE RP.CODEMP=R.CODEMP AND RP.CODFILIAL=R.CODFILIAL AND RP.CODREC=R.CODREC), "
            + "(SELECT COUNT(DISTINCT RO.CODOS) FROM FNRECEBEROS RO WHERE RO.CODEMP=R.CODEMP AND RO.CODFILIAL=R.CODFILIAL AND RO.CODREC=R.CODREC) "
            + "FROM FNRECEBER R WHERE R.CODEMP=? AND R.CODFILIAL=? AND R.CODREC=?");
        ps.setInt(1, Aplicativo.iCodEmp);
        ps.setInt(2, ListaCampos.getMasterFilial("FNRECEBER"));
        ps.setInt(3, codRec);

        ResultSet rs = ps.executeQuery();
        // Kept when no row matches the company, branch and code.
        String sRet = "Recebimento "+codRec+" não encontrado.";

        if (rs.next()) {
            BigDecimal vlrRec = bd(rs.getBigDecimal(1));
            // getInt returns 0 for SQL NULL, so getObject is checked first to keep a missing sale
            // as null.
            Integer codVenda = rs.getObject(2)==null ? null : rs.getInt(2);
            rs.getBigDecimal(3);
            String stVenda = rs.getString(4);
            BigDecimal vlrPed = bd(rs.getBigDecimal(5));
            BigDecimal vlrOS = bd(rs.getBigDecimal(6));
            int qtdPed = rs.getInt(7);
            int qtdOS = rs.getInt(8);
            BigDecimal docs = vlrPed.add(vlrOS);

            String sRodape = "\nClique em \"Vincular agora\" para ligar os pedidos e as O.S. deste recebimento.";

            if (codVenda!=null) {
                // The length test is needed because indexOf of an empty string returns 0; a blank
                // status, or any other status, falls into the branch that reports the sale could
                // not be validated.
                if (stVenda!=null && "XCD".indexOf(stVenda.trim())>=0 && stVenda.trim().length()>0) {
                    sRet = "O recebimento "+codRec+" é da venda "+codVenda+", que está cancelada."+sRodape;
                }
                else {
                    sRet = "O recebimento "+codRec+" é da venda "+codVenda+", que não pôde ser validada.";
                }
            }
            else if (qtdPed+qtdOS==0) {
                // No sale and not a single linked order or O.S. row.
                sRet = "O recebimento "+codRec+" ("+moeda(vlrRec)+") não tem venda, pedido nem O.S. vinculados."+sRodape;
            }
            else {
                // Example: receivable 100.00, orders 50.00 and O.S. 20.00 give a total of 70.00,
                // with 30.00 still to link.
                sRet = "Os documentos vinculados ao recebimento "+codRec+" cobrem menos que o valor do recebimento.\n"
                     + "Recebimento: "+moeda(vlrRec)+"\n"
                     + "Pedidos ("+qtdPed+"): "+moeda(vlrPed)+"   O.S. ("+qtdOS+"): "+moeda(vlrOS)+"   Total vinculado: "+moeda(docs)+"\n"
                     + "Falta vincular "+moeda(vlrRec.subtract(docs))+" em pedidos ou O.S."+sRodape;
            }
        }

        rs.close();
        ps.close();

        return sRet;
    }

}
