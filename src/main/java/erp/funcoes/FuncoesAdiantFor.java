/*
 * Handles the database side of supplier advances. It checks whether the advance tables and the
 * preference column exist, reads and writes the company preferences in SGPREFERE1, and calls the
 * stored procedures that create, compensate, cancel and return advances. It also runs the queries
 * that feed screens and statements. Most public methods that touch the database finish with fim,
 * which commits on success and rolls back on SQLException when autocommit is off, so each call is
 * its own transaction. executaCompensar skips fim, which lets aplicarSugestao apply every item
 * produced by sugerir in one transaction. The existence probes keep positive answers in static
 * fields shared by all callers.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.elsatia.componentes.ListaCampos;

/**
 * Utilitarios do adiantamento a fornecedor.
 * 
 * Somente em bancos com a estrutura criada e o sistema ativo (SGPREFERE1.USAADIANTFOR='S').
 */
public class FuncoesAdiantFor {

    // ------------------------------------------------------------------
    // Status do adiantamento (FNADIANTFOR.STATUSADIANT)
    // ------------------------------------------------------------------
    public static final String ST_AGUARDA    = "A1"; // digitado, ainda nao pago
    /**
     * This is the only status that counts toward a usable balance. lista with soComSaldo,
     * saldoFornecedor and adiantamentosExtrato write 'A2' literally in their SQL, so changing this
     * value means changing those strings too.
     */
    public static final String ST_PAGO       = "A2"; // pago (com saldo)
    public static final String ST_COMPENSADO = "A3"; // todo compensado
    public static final String ST_DEVOLVIDO  = "A4"; // devolvido
    /**
     * 'AC' is also written literally in existeSemelhante to skip cancelled advances.
     */
    public static final String ST_CANCELADO  = "AC"; // cancelado
    
    /**
     * Maps error codes found inside SQLException messages to text shown to the user. Only
     * mensagemErro reads it, and the static block below fills it once.
     */
    private static final Map<String,String> MENSAGENS = new HashMap<String,String>();
    static {
        // FNPAGAREX02 is the only key outside the FNADIANTEX series. The order of these puts does
        // not matter because the map is a HashMap.
        MENSAGENS.put("FNPAGAREX02", "Esta parcela tem compensação de adiantamento!\nEstorne a compensação antes.");
        MENSAGENS.put("FNADIANTEX01", "Valor do adiantamento inválido!");
        MENSAGENS.put("FNADIANTEX02", "O plano de pagamento do adiantamento deve ter apenas uma parcela!");
        MENSAGENS.put("FNADIANTEX03", "A soma dos adiantamentos ultrapassa o valor do pedido/compra!");
        MENSAGENS.put("FNADIANTEX04", "Adiantamento não encontrado!");
        MENSAGENS.put("FNADIANTEX05", "O adiantamento ainda não foi pago ou não tem saldo!");
        MENSAGENS.put("FNADIANTEX06", "Valor maior que o saldo do adiantamento!");
        MENSAGENS.put("FNADIANTEX07", "Parcela de destino não encontrada!");
        MENSAGENS.put("FNADIANTEX08", "A parcela pertence a outro fornecedor!");
        MENSAGENS.put("FNADIANTEX09", "Não é possível compensar um adiantamento com outro adiantamento!");
        MENSAGENS.put("FNADIANTEX10", "O adiantamento tem compensação ou devolução!\nEstorne antes de estornar o pagamento.");
        MENSAGENS.put("FNADIANTEX11", "Título de adiantamento não pode ser excluído!\nUse o cancelamento pela tela de adiantamentos.");
        MENSAGENS.put("FNADIANTEX12", "A parcela não está em aberto!");
        MENSAGENS.put("FNADIANTEX13", "Valor maior que o a pagar da parcela!");
        MENSAGENS.put("FNADIANTEX14", "Compensação não encontrada ou já estornada!");
        MENSAGENS.put("FNADIANTEX15", "Adiantamento já pago ou com movimento não pode ser cancelado!");
        MENSAGENS.put("FNADIANTEX17", "Informe a data, a conta e o planejamento (de receita ou despesa) da devolução!");
        MENSAGENS.put("FNADIANTEX18", "Devolução não encontrada ou já estornada!");
        MENSAGENS.put("FNADIANTEX16", "Fornecedor não informado!");
    }
    
    // ------------------------------------------------------------------
    // Estruturas
    // ------------------------------------------------------------------
    
    /** Preferencias da empresa */
    public static class Prefs {
        /**
         * Set from USAADIANTFOR = 'S'. It stays false when no preference row exists or the query
         * fails, and ativo then treats the feature as off.
         */
        public boolean ativo = false;
        
        /**
         * Zero means no payment plan, and setPrefs then writes the three plan columns as NULL.
         */
        public int codPlanoPag = 0;
        
        /**
         * Empty means no planning account. setPrefs trims it and writes NULL when it is blank.
         */
        public String codPlan = "";
        
        /**
         * Stays 30 when the row is missing or DIASLIMADIANT is NULL, while a stored 0 is read as
         * 0.
         */
        public int diasLimite = 30;
        
        /**
         * setPrefs also writes NULL for negative values, since it stores only values with signum()
         * > 0.
         */
        public BigDecimal alcada = null; // null/zero = sem alcada

        
    }
 
    /** Um adiantamento a fornecedor */
    public static class Adiant {
        /**
         * Filial of the advance row itself. Compensar, cancelar, devolver and the per-advance
         * queries take it together with codAdiant to address the row.
         */
        public int codFilial = 0;
        public int codAdiant = 0;
        public int codPag = 0;
        public int codFor = 0;
        public String razFor = "";
        public String status = "";
        public String justif = "";
        public java.util.Date dtAdiant = null;
        public java.util.Date dtLimite = null;
        /**
         * Null when the advance has no purchase. lista tests the column with getString first
         * because getInt would turn NULL into 0.
         */
        public Integer codCompra = null;
        public BigDecimal valor = BigDecimal.ZERO;
        public BigDecimal compensado = BigDecimal.ZERO;
        public BigDecimal devolvido = BigDecimal.ZERO;

        /**
         * Usable balance is value minus compensated minus returned, for example 1000 - 300 - 200 =
         * 500. Zero or less means the advance is used up, and sugerir moves to the next advance at
         * that point.
         */
        public BigDecimal getSaldo() {
            
            return valor.subtract(compensado).subtract(devolvido);
        }

        public String getDescStatus() {
            
            return descStatus(status);
        }
    }

    /** Uma compensacao de adiantamento em uma parcela a pagar. */
    public static class Compens {
        /**
         * Only compensacoesDaCompra fills this. compensacoes leaves it at 0 because the caller
         * already knows the advance.
         */
        public int codAdiant = 0;
        public int codComp = 0;
        public int codPag = 0;
        public int nParcPag = 0;
        public java.util.Date data = null;
        public BigDecimal valor = BigDecimal.ZERO;
        public String status = "";
        /**
         * Document of the related FNPAGAR title, trimmed, and empty when NULL.
         */
        public String docPag = "";
    }
    
    /** Uma devolucao do saldo de um adiantamento a uma conta/planejamento. */
    public static class Devol {
        public int codDev = 0;
        public java.util.Date data = null;
        public BigDecimal valor = BigDecimal.ZERO;
        public String status = "";
        public String numConta = "";
        public String descConta = "";
        public String codPlan = "";
        /**
         * Null when the row has no CODLANCA. devolver returns the generated value as its second
         * element.
         */
        public Integer codLanca = null;
        public String doc = "";
        public String obs = "";
    }
    
    /**
     * Uma sugestao de compensacao: so e gravada no banco por aplicarSugestao.
     */
    public static class Sugestao {        
        /**
         * Advance that supplies this slice. aplicarSugestao reads its codFilial and codAdiant.
         */
        public Adiant adiant = null;        
        
        public int nParcPag = 0;

        public java.util.Date vencimento = null;

        /**
         * Holds the full open amount of the installment and repeats it on every suggestion
         * covering that installment, not the amount left after earlier slices.
         */
        public BigDecimal aPagar = BigDecimal.ZERO; // a pagar da parcela (para o painel)

        /**
         * Summed over rows with the same nParcPag it never exceeds aPagar, and summed over rows
         * with the same adiant it never exceeds that advance's saldo.
         */
        public BigDecimal valor = BigDecimal.ZERO; // valor a compensar neste adiantamento
    }

    // ------------------------------------------------------------------
    // Basicos
    // ------------------------------------------------------------------
    public static String descStatus(String st) {
        
        // Codes outside the five constants come back unchanged, and null becomes an empty string.
        if (ST_AGUARDA.equals(st)) return "Aguardando pagamento";
        if (ST_PAGO.equals(st)) return "Pago (com saldo)";
        if (ST_COMPENSADO.equals(st)) return "Compensado";
        if (ST_DEVOLVIDO.equals(st)) return "Devolvido";
        if (ST_CANCELADO.equals(st)) return "Cancelado";        
        return st == null ? "" : st;
    }

    /**
     * Ends the current transaction: commit when ok, rollback otherwise. It does nothing in
     * autocommit mode, where each statement is already committed. A failure while committing or
     * rolling back is printed and swallowed, so callers never see it.
     */
    private static void fim(Connection con, boolean ok) {
        
        try {
            if (!con.getAutoCommit()) {
                if (ok) con.commit(); else con.rollback();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * O banco tem a estrutura (tabela FNADIANTFOR)? Cacheado quando existe.
     */
    public static boolean existeEstrutura(Connection con) {
        
        // Only a positive answer short-circuits. A stored false does not, so a database without
        // the table is probed again on every call.
        if (estrutura != null && estrutura) return true;
        
        boolean ret = false;
        
        Statement st = null;
        
        try {
            st = con.createStatement();
            // The query only has to parse and run. Any SQLException, such as an unknown table, is
            // read as the structure being absent.
            ResultSet rs = st.executeQuery("SELECT FIRST 1 CODADIANT FROM FNADIANTFOR");
            rs.close();
            st.close();
            ret = true;
            fim(con, true);
        } catch (SQLException e) {
            if (st != null) {
                try { st.close(); } catch (SQLException e2) { e2.printStackTrace(); }
            }
            // The rollback ends the transaction that the failed probe left open.
            fim(con, false);
        }
        
        // The field is static, so the answer is shared by every connection used in the process.
        estrutura = ret;
        
        return ret;
    }
    // cache da estrutura
    private static Boolean estrutura = null;
    

    /** Existe o recurso de devolucao do adiantamento (FNDEVADIANT)? */
    public static boolean existeDevolucao(Connection con) {
        
        // Same positive-only caching as existeEstrutura, with its own field.
        if (estruturaDevol != null && estruturaDevol) return true;
        
        boolean ret = false;
        
        // FNDEVADIANT is probed only after the base table is found. Otherwise the result stays
        // false without querying it.
        if (existeEstrutura(con)) {
            
            Statement st = null;
            
            try {
                st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT FIRST 1 CODDEV FROM FNDEVADIANT");
                rs.close();
                st.close();
                ret = true;
                fim(con, true);
                
            } catch (SQLException e) {
                if (st != null) {
                    try { st.close(); } catch (SQLException e2) { e2.printStackTrace(); }
                }
                fim(con, false);
            }
        }
        
        estruturaDevol = ret;
        
        return ret;
    }
    
    private static Boolean estruturaDevol = null;
    
    /** Existe a coluna SGPREFERE1.COMPAUTOADIANT (compensacao automatica)? Cacheado quando existe. */
    public static boolean existeCompAuto(Connection con) {
        
        // Same positive-only caching as existeEstrutura.
        if (compAuto != null && compAuto) return true;
        
        boolean ret = false;
        
        try {
            // Looks the column up in the RDB$RELATION_FIELDS system table instead of selecting it,
            // so a missing column gives a count of 0 rather than an error.
            PreparedStatement ps = con.prepareStatement(
            		        "SELECT COUNT(*) FROM RDB$RELATION_FIELDS " +
            				"WHERE RDB$RELATION_NAME='SGPREFERE1' AND RDB$FIELD_NAME='COMPAUTOADIANT'");
            
            ResultSet rs = ps.executeQuery();
            
            // True only when the catalog reports at least one matching field.
            ret = rs.next() && rs.getInt(1) > 0;
            
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {
            fim(con, false);
        }
        
        compAuto = ret;
        
        return ret;
    }
    private static Boolean compAuto = null;

    public static boolean getCompAuto(Connection con) {
        // Preferencia de compensacao automatica (padrao N).
        boolean ret = false;
        
        // Without the column the preference counts as off, and no query runs.
        if (!existeCompAuto(con)) return false;
        
        try {
            PreparedStatement ps = con.prepareStatement("SELECT COALESCE(COMPAUTOADIANT,'N') FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // Only 'S' turns it on. A missing preference row, a NULL value (coalesced to 'N')
                // and any SQL error all give false.
                ret = "S".equals(rs.getString(1));
            }
            rs.close();
            ps.close();
            fim(con, true);
        } catch (SQLException e) {
            fim(con, false);
        }
        
        return ret;
    }
    
    /**
     * Does nothing when the column does not exist, so the caller cannot tell whether the value was
     * stored. Unlike the getter, it rethrows SQL errors after rolling back.
     */
    public static void setCompAuto(Connection con, boolean auto) throws SQLException {
        
        if (!existeCompAuto(con)) return;
        
        try {
            PreparedStatement ps = con.prepareStatement("UPDATE SGPREFERE1 SET COMPAUTOADIANT=? WHERE CODEMP=? AND CODFILIAL=?");
            ps.setString(1, auto ? "S" : "N");
            ps.setInt(2, Aplicativo.iCodEmp);
            ps.setInt(3, ListaCampos.getMasterFilial("SGPREFERE1"));
            ps.executeUpdate();
            ps.close();
            fim(con, true);
        } catch (SQLException e) {
            fim(con, false);
            throw e;
        }
    }
    
    /**
     * Preferencias (SGPREFERE1). Nao levanta excecao: em erro retorna
     * preferencias com ativo=false.
     */
    public static Prefs getPrefs(Connection con) {
        
        // Starts from the defaults, so a missing row returns ativo=false, no plan, no planning, 30
        // days and no approval limit.
        Prefs p = new Prefs();
        
        try {
            PreparedStatement ps = con.prepareStatement(""
                + "SELECT COALESCE(USAADIANTFOR,'N'), CODPLANOPAGPA, CODPLANAD, DIASLIMADIANT, VLRALCADIANT "
                + "FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");
            
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
            
            ResultSet rs = ps.executeQuery();
            
            if (rs.next()) {
                p.ativo = "S".equals(rs.getString(1));
                p.codPlanoPag = rs.getInt(2);
                // The column is read twice, once to test for NULL and once to get the trimmed
                // value.
                p.codPlan = rs.getString(3) == null ? "" : rs.getString(3).trim();
                p.diasLimite = rs.getString(4) == null ? 30 : rs.getInt(4);
                p.alcada = rs.getBigDecimal(5);
            }
            
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {
            // coluna inexistente = sistema nao ativo
            fim(con, false);
            p.ativo = false;
        }
        
        return p;
    }

    public static void setPrefs(Connection con, Prefs p) throws SQLException {
        // Grava as preferencias. As chaves estrangeiras vao pareadas (todas nulas
        // ou todas preenchidas).
        
        try {
            PreparedStatement ps = con.prepareStatement(""
                + "UPDATE SGPREFERE1 SET USAADIANTFOR=?, CODEMPPA=?, CODFILIALPA=?, CODPLANOPAGPA=?, "
                + "CODEMPAD=?, CODFILIALAD=?, CODPLANAD=?, DIASLIMADIANT=?, VLRALCADIANT=? "
                + "WHERE CODEMP=? AND CODFILIAL=?");
            
            ps.setString(1, p.ativo ? "S" : "N");
            
            // A codPlanoPag of 0 or less writes NULL to the company, filial and code columns
            // together, so the key trio stays consistent. A positive value uses the master filial
            // of FNPLANOPAG.
            if (p.codPlanoPag > 0) {
                ps.setInt(2, Aplicativo.iCodEmp);
                ps.setInt(3, ListaCampos.getMasterFilial("FNPLANOPAG"));
                ps.setInt(4, p.codPlanoPag);
            } else {
                ps.setNull(2, Types.INTEGER);
                ps.setNull(3, Types.SMALLINT);
                ps.setNull(4, Types.INTEGER);
            }
            
            if (p.codPlan != null && p.codPlan.trim().length() > 0) {
                ps.setInt(5, Aplicativo.iCodEmp);
                ps.setInt(6, ListaCampos.getMasterFilial("FNPLANEJAMENTO"));
                ps.setString(7, p.codPlan.trim());
            } else {
                ps.setNull(5, Types.INTEGER);
                ps.setNull(6, Types.SMALLINT);
                ps.setNull(7, Types.CHAR);
            }
            
            // Written as given, with no default applied, so 0 is stored as 0.
            ps.setInt(8, p.diasLimite);
            
            if (p.alcada != null && p.alcada.signum() > 0) {
                ps.setBigDecimal(9, p.alcada);
            } else {
                ps.setNull(9, Types.NUMERIC);
            }
            
            // Uses the same company and SGPREFERE1 master filial that getPrefs reads, so reading
            // and then writing the preferences edits the same row.
            ps.setInt(10, Aplicativo.iCodEmp);
            ps.setInt(11, ListaCampos.getMasterFilial("SGPREFERE1"));
            
            ps.executeUpdate();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
            throw e;
        }
    }

    /** Atalho: o sistema esta ativo neste banco? */
    public static boolean ativo(Connection con) {
        
        // A null connection or a missing table means off, and preferences are not queried.
        if (con == null || !existeEstrutura(con)) return false;
        
        Prefs p = getPrefs(con);
        
        return p.ativo;
    }

    /** Traduz o nome da constraint/trigger de uma critica do banco em mensagem amiga. */
    public static String mensagemErro(SQLException e) {
        
        String m = e.getMessage();
        
        if (m == null) return "Erro desconhecido no banco de dados.";
        
        // The message is upper-cased and searched for each key; all keys are already upper case.
        // The first key found in HashMap iteration order wins, so a message that contains two
        // codes may map to either text.
        for (Map.Entry<String,String> en : MENSAGENS.entrySet()) {
            
            if (m.toUpperCase().contains(en.getKey())) return en.getValue();
        }
        
        // Unknown errors return the raw driver message.
        return m;
    }

    // ------------------------------------------------------------------
    // Operacoes (procedures FNADI/FNCOMP/FNCANC)
    // ------------------------------------------------------------------
    private static void setIntOuNulo(PreparedStatement ps, int pos, Integer v, int tipo) throws SQLException {
        
        // Treats 0 the same as null, so a document number of 0 is sent as NULL of the given SQL
        // type.
        if (v == null || v == 0) ps.setNull(pos, tipo); else ps.setInt(pos, v);
    }
    
    private static Date sd(java.util.Date d) {
        
        // Keeps the same millisecond instant in a java.sql.Date. A null date stays null, so
        // setDate binds NULL.
        return d == null ? null : new Date(d.getTime());
    }

    /**
     * Inclui um adiantamento (FNADICADIANTFORSP01).
     * Devolve {CODADIANT, CODPAG, CODFILIAL do adiantamento}.
     */
    public static int[] incluir(Connection con, int codFor, int codPlanoPag, java.util.Date dtPrevista, BigDecimal valor,
        Integer docPag, String obs, Integer codCompra, String codPlan, Integer codTipoCob, java.util.Date dtLimite,
        String justif) throws SQLException {

        // Stays {0,0,0} if the procedure returns no row.
        int[] ret = new int[3];
        
        try {
        	
            // The procedure takes 22 inputs, and the binding below must follow its order: company,
            // supplier trio, plan trio, expected date, value, document, observation, purchase
            // trio, planning trio, collection-type trio, limit date and justification
            // (1+3+3+1+1+1+1+3+3+3+1+1).
            PreparedStatement ps = con.prepareStatement(
            		 "SELECT ICODADIANT, ICODPAG, ICODFILIAL FROM FNADICADIANTFORSP01("
                    + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            
            int i = 1;
            
            ps.setInt(i++, Aplicativo.iCodEmp);
            ps.setInt(i++, Aplicativo.iCodEmp);
            ps.setInt(i++, ListaCampos.getMasterFilial("CPFORNECED"));
            ps.setInt(i++, codFor);
            ps.setInt(i++, Aplicativo.iCodEmp);
            ps.setInt(i++, ListaCampos.getMasterFilial("FNPLANOPAG"));
            ps.setInt(i++, codPlanoPag);
            ps.setDate(i++, sd(dtPrevista));
            ps.setBigDecimal(i++, valor);
            setIntOuNulo(ps, i++, docPag, java.sql.Types.INTEGER);
            // A blank observation is sent as NULL rather than an empty string, and the
            // justification below follows the same rule.
            ps.setString(i++, (obs == null || obs.trim().length() == 0) ? null : obs.trim());
            
            // Optional keys go as trios: company, master filial of the referenced table and the
            // code when present, or three NULLs otherwise, so the procedure never receives a
            // partial key. A null or non-positive code counts as absent.
            if (codCompra != null && codCompra > 0) {
            	
                ps.setInt(i++, Aplicativo.iCodEmp);
                ps.setInt(i++, ListaCampos.getMasterFilial("CPCOMPRA"));
                ps.setInt(i++, codCompra);
                
            } else {
            	
                ps.setNull(i++, java.sql.Types.INTEGER);
                ps.setNull(i++, java.sql.Types.SMALLINT);
                ps.setNull(i++, java.sql.Types.INTEGER);
                
            }
            
            if (codPlan != null && codPlan.trim().length() > 0) {
            	
                ps.setInt(i++, Aplicativo.iCodEmp);
                ps.setInt(i++, ListaCampos.getMasterFilial("FNPLANEJAMENTO"));
                ps.setString(i++, codPlan.trim());
                
            } else {
            	
                ps.setNull(i++, java.sql.Types.INTEGER);
                ps.setNull(i++, java.sql.Types.SMALLINT);
                ps.setNull(i++, java.sql.Types.CHAR);
                
            }
            
            if (codTipoCob != null && codTipoCob > 0) {
            	
                ps.setInt(i++, Aplicativo.iCodEmp);
                ps.setInt(i++, ListaCampos.getMasterFilial("FNTIPOCOB"));
                ps.setInt(i++, codTipoCob);
                
            } else {
            	
                ps.setNull(i++, java.sql.Types.INTEGER);
                ps.setNull(i++, java.sql.Types.SMALLINT);
                ps.setNull(i++, java.sql.Types.INTEGER);
                
            }
                        
            ps.setDate(i++, sd(dtLimite));            
            ps.setString(i++, (justif == null || justif.trim().length() == 0) ? null : justif.trim());
            
            ResultSet rs = ps.executeQuery();
            
            if (rs.next()) {
                ret[0] = rs.getInt(1);
                ret[1] = rs.getInt(2);
                ret[2] = rs.getInt(3);
            }
            
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
            throw e;
        }
        
        return ret;
    }

    /**
     * Compensa um adiantamento em uma parcela (FNCOMPADIANTSP01). Devolve o ICODCOMP gravado.
     */
    public static int compensar(Connection con, int codFilial, int codAdiant, int codPag, int nParcPag,
        java.util.Date data, BigDecimal valor) throws SQLException {

        // Wraps executaCompensar in its own transaction. It returns the ICODCOMP produced, or 0 if
        // the procedure returned no row.
        int ret = 0;
        
        try {
            ret = executaCompensar(con, codFilial, codAdiant, codPag, nParcPag, data, valor);            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
            throw e;
        }
        
        return ret;
    }
    
    private static int executaCompensar(Connection con, int codFilial, int codAdiant, int codPag, int nParcPag,
        java.util.Date data, BigDecimal valor) throws SQLException {
        // nucleo (sem transacao)
        
        int ret = 0;
        // No fim here, so the caller decides when to commit, and aplicarSugestao relies on this to
        // group several compensations. Errors raised by the procedure come out as SQLException,
        // and mensagemErro maps the FNADIANTEX codes in their text.
        PreparedStatement ps = con.prepareStatement("SELECT ICODCOMP FROM FNCOMPADIANTSP01(?,?,?,?,?,?,?)");
        ps.setInt(1, Aplicativo.iCodEmp);
        ps.setInt(2, codFilial);
        ps.setInt(3, codAdiant);
        ps.setInt(4, codPag);
        ps.setInt(5, nParcPag);
        ps.setDate(6, sd(data));
        ps.setBigDecimal(7, valor);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) ret = rs.getInt(1);
        rs.close();
        ps.close();
        
        return ret;
    }

    public static void estornarCompensacao(Connection con, int codFilial, int codAdiant, int codComp) throws SQLException {
        // Estorna uma compensacao (FNESTCOMPADIANTSP01).
        
        try {
            // Uses EXECUTE PROCEDURE with executeUpdate because nothing is read back. codFilial is
            // the advance's filial, as in compensar.
            PreparedStatement ps = con.prepareStatement("EXECUTE PROCEDURE FNESTCOMPADIANTSP01(?,?,?,?)");
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, codFilial);
            ps.setInt(3, codAdiant);
            ps.setInt(4, codComp);
            ps.executeUpdate();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
            throw e;
        }
    }

    /** Cancela um adiantamento (FNCANCADIANTSP01). */
    public static void cancelar(Connection con, int codFilial, int codAdiant, String motivo) throws SQLException {
        
        try {
            PreparedStatement ps = con.prepareStatement("EXECUTE PROCEDURE FNCANCADIANTSP01(?,?,?,?)");
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, codFilial);
            ps.setInt(3, codAdiant);
            // motivo is passed as given, without the trimming and blank-to-NULL conversion that
            // incluir applies.
            ps.setString(4, motivo);
            ps.executeUpdate();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
            throw e;
        }
    }

    // ------------------------------------------------------------------
    // Consultas
    // ------------------------------------------------------------------
    /**
     * Adiantamentos de um fornecedor (0 = todos).    
     */
    public static List<Adiant> lista(Connection con, int codFor, String status, boolean soComSaldo) throws SQLException {
        
        List<Adiant> l = new ArrayList<Adiant>();
        
        StringBuilder sql = new StringBuilder();
        
        sql.append("SELECT A.CODFILIAL, A.CODADIANT, A.CODPAG, A.CODFOR, F.RAZFOR, ");
        sql.append("A.DTADIANT, A.VLRADIANT, A.VLRCOMPADIANT, A.VLRDEVOLADIANT, ");
        sql.append("A.STATUSADIANT, A.CODCOMPRA, A.DTLIMCOMPADIANT, A.JUSTIFADIANT ");
        sql.append("FROM FNADIANTFOR A, CPFORNECED F ");
        sql.append("WHERE A.CODEMP=? AND F.CODEMP=A.CODEMPFR AND F.CODFILIAL=A.CODFILIALFR AND F.CODFOR=A.CODFOR ");
        
        // Each optional filter appended here has a matching bind below in the same order, so a new
        // filter needs both.
        if (codFor > 0) sql.append("AND A.CODFOR=? ");
        
        // soComSaldo takes priority over status. It forces paid advances with a positive balance,
        // and the status argument is then ignored both here and in the binding.
        if (soComSaldo) {
            sql.append("AND A.STATUSADIANT='A2' AND A.VLRADIANT-A.VLRCOMPADIANT-A.VLRDEVOLADIANT>0 ");
        } else if (status != null && status.length() > 0) {
            sql.append("AND A.STATUSADIANT=? ");
        }
        
        // Newest first, with ties broken by the higher code. sugerir reverses this list to use the
        // oldest advance first.
        sql.append("ORDER BY A.DTADIANT DESC, A.CODADIANT DESC");
        
        try {
            PreparedStatement ps = con.prepareStatement(sql.toString());
            int i = 1;
            
            // Filters by company only, not by filial, so advances of every filial are listed.
            ps.setInt(i++, Aplicativo.iCodEmp);
            
            if (codFor > 0) ps.setInt(i++, codFor);
            
            if (!soComSaldo && status != null && status.length() > 0) ps.setString(i++, status);
            
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Adiant a = new Adiant();
                
                a.codFilial = rs.getInt(1);
                a.codAdiant = rs.getInt(2);
                a.codPag = rs.getInt(3);
                a.codFor = rs.getInt(4);
                a.razFor = rs.getString(5) == null ? "" : rs.getString(5).trim();
                a.dtAdiant = rs.getDate(6);
                a.valor = rs.getBigDecimal(7);
                a.compensado = rs.getBigDecimal(8);
                a.devolvido = rs.getBigDecimal(9);
                a.status = rs.getString(10) == null ? "" : rs.getString(10).trim();
                // getInt alone would turn a NULL purchase into 0.
                a.codCompra = rs.getString(11) == null ? null : rs.getInt(11);
                a.dtLimite = rs.getDate(12);
                a.justif = rs.getString(13) == null ? "" : rs.getString(13).trim();
                
                l.add(a);
            }
            
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
            throw e;
        }
        
        return l;
    }

    public static List<Compens> compensacoes(Connection con, int codFilial, int codAdiant) throws SQLException {
        // Compensacoes de um adiantamento (de qualquer status).
        
        List<Compens> l = new ArrayList<Compens>();
        
        try {
            // Returns compensations of every status, reversed ones included, in compensation code
            // order. The join on FNPAGAR supplies the document of the title they were applied to.
            PreparedStatement ps = con.prepareStatement(""
                + "SELECT C.CODCOMP, C.CODPAG, C.NPARCPAG, C.DTCOMP, C.VLRCOMP, C.STATUSCOMP, P.DOCPAG "
                + "FROM FNCOMPADIANT C, FNPAGAR P "
                + "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODADIANT=? "
                + "AND P.CODEMP=C.CODEMPPG AND P.CODFILIAL=C.CODFILIALPG AND P.CODPAG=C.CODPAG "
                + "ORDER BY C.CODCOMP");
            
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, codFilial);
            ps.setInt(3, codAdiant);
            
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Compens c = new Compens();
                c.codComp = rs.getInt(1);
                c.codPag = rs.getInt(2);
                c.nParcPag = rs.getInt(3);
                c.data = rs.getDate(4);
                c.valor = rs.getBigDecimal(5);
                c.status = rs.getString(6) == null ? "" : rs.getString(6).trim();
                c.docPag = rs.getString(7) == null ? "" : rs.getString(7).trim();
                
                l.add(c);
            }
            
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
            throw e;
        }
        
        return l;
    }

    /**
     * Soma dos saldos (A2 com saldo) de um fornecedor.
     */
    public static BigDecimal saldoFornecedor(Connection con, int codFor) {
        
        // Returns zero when the table is missing or a query fails. Errors are not thrown.
        BigDecimal saldo = BigDecimal.ZERO;        
        if (!existeEstrutura(con)) return saldo;
        try {
            // COALESCE makes a supplier with no paid advances sum to 0 instead of NULL. The sum
            // covers the whole company, like lista.
            PreparedStatement ps = con.prepareStatement(""
                + "SELECT COALESCE(SUM(VLRADIANT-VLRCOMPADIANT-VLRDEVOLADIANT),0) FROM FNADIANTFOR "
                + "WHERE CODEMP=? AND CODFOR=? AND STATUSADIANT='A2'");
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, codFor);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) saldo = rs.getBigDecimal(1);
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
        }
        
        return saldo;
    }

    /** Ja existe um adiantamento nao cancelado semelhante (mesmo fornecedor, valor e dia de inclusao)? */
    public static boolean existeSemelhante(Connection con, int codFor, BigDecimal valor, java.util.Date dia) {
        
        boolean ret = false;
        
        try {
            // Compares against DTINS, the insertion date, so it flags same-day entries whatever
            // their advance date. Cancelled advances ('AC') are ignored. Any SQL error gives
            // false.
            PreparedStatement ps = con.prepareStatement("SELECT FIRST 1 CODADIANT FROM FNADIANTFOR "
                + "WHERE CODEMP=? AND CODFOR=? AND VLRADIANT=? AND DTINS=? AND STATUSADIANT<>'AC'");
            
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, codFor);
            ps.setBigDecimal(3, valor);
            ps.setDate(4, sd(dia));
            
            ResultSet rs = ps.executeQuery();
            ret = rs.next();
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
        }
        
        return ret;
    }
    
    /**
     * Fornecedor da compra (para validar a referencia do pedido).
     */
    public static int getFornecedorCompra(Connection con, int codCompra) {
        
        // Stays 0 when the purchase is not found in the master filial of CPCOMPRA or the query
        // fails.
        int ret = 0;
        
        try {
            PreparedStatement ps = con.prepareStatement("SELECT CODFOR FROM CPCOMPRA WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?");
            
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("CPCOMPRA"));
            ps.setInt(3, codCompra);
            
            ResultSet rs = ps.executeQuery();
            if (rs.next()) ret = rs.getInt(1);
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
        }
        
        return ret;
    }

    /**
     * Devolve o saldo do adiantamento (FNDEVADIANTSP01) a uma conta/planejamento.
     * Devolve {CODDEV, CODLANCA}. Documento limitado a 15 e observacao a 500 caracteres.
     */
    public static int[] devolver(Connection con, int codFilial, int codAdiant, java.util.Date data, BigDecimal valor,
        String numConta, String codPlan, String doc, String obs) throws SQLException {
        
        // Stays {0,0} if the procedure returns no row.
        int[] ret = new int[2];
        
        try {
            // The procedure takes 13 inputs: the advance key (company, filial, code), date, value,
            // the account trio, the planning trio, the document and the observation.
            PreparedStatement ps = con.prepareStatement("SELECT ICODDEV, ICODLANCA FROM FNDEVADIANTSP01(?,?,?,?,?,?,?,?,?,?,?,?,?)");
            int i = 1;
            
            ps.setInt(i++, Aplicativo.iCodEmp);
            ps.setInt(i++, codFilial);
            ps.setInt(i++, codAdiant);
            ps.setDate(i++, sd(data));
            ps.setBigDecimal(i++, valor);
            // The account and planning trios are always sent complete. A null account number or
            // planning code is sent as NULL next to a non-null company and filial.
            ps.setInt(i++, Aplicativo.iCodEmp);
            ps.setInt(i++, ListaCampos.getMasterFilial("FNCONTA"));
            ps.setString(i++, numConta == null ? null : numConta.trim());
            ps.setInt(i++, Aplicativo.iCodEmp);
            ps.setInt(i++, ListaCampos.getMasterFilial("FNPLANEJAMENTO"));
            ps.setString(i++, codPlan == null ? null : codPlan.trim());
            
            String d = doc == null ? "" : doc.trim();
            
            // A blank document becomes NULL and a longer one is cut, so a 20-character document
            // keeps its first 15 characters. The observation below does the same at 500.
            ps.setString(i++, d.length() == 0 ? null : (d.length() > 15 ? d.substring(0, 15) : d));
            
            String o = obs == null ? "" : obs.trim();
            
            ps.setString(i++, o.length() == 0 ? null : (o.length() > 500 ? o.substring(0, 500) : o));
            
            ResultSet rs = ps.executeQuery();
            
            if (rs.next()) {
                ret[0] = rs.getInt(1);
                ret[1] = rs.getInt(2);
            }
            
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {
            
            fim(con, false);
            throw e;
        }
        
        return ret;
    }

    /** Estorna uma devolucao (FNESTDEVADIANTSP01). */
    public static void estornarDevolucao(Connection con, int codFilial, int codAdiant, int codDev) throws SQLException {
        
        try {
            // codDev is the first value returned by devolver.
            PreparedStatement ps = con.prepareStatement("EXECUTE PROCEDURE FNESTDEVADIANTSP01(?,?,?,?)");
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, codFilial);
            ps.setInt(3, codAdiant);
            ps.setInt(4, codDev);
            ps.executeUpdate();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
            throw e;
        }
    }

    /** Devolucoes do adiantamento. */
    public static List<Devol> devolucoes(Connection con, int codFilial, int codAdiant) throws SQLException {
        
        List<Devol> l = new ArrayList<Devol>();
        
        // Returns an empty list on databases without FNDEVADIANT, so callers need no separate
        // check.
        if (!existeDevolucao(con)) return l;
        
        try {
            // The LEFT JOIN keeps returns whose account is not found, and their descConta then
            // reads as empty.
            PreparedStatement ps = con.prepareStatement(""
                + "SELECT D.CODDEV, D.DTDEV, D.VLRDEV, D.STATUSDEV, D.NUMCONTA, C.DESCCONTA, "
                + "D.CODPLAN, D.CODLANCA, D.DOCDEV, D.OBSDEV "
                + "FROM FNDEVADIANT D LEFT JOIN FNCONTA C ON C.NUMCONTA=D.NUMCONTA "
                + "AND C.CODFILIAL=D.CODFILIALCA AND C.CODEMP=D.CODEMPCA "
                + "WHERE D.CODEMP=? AND D.CODFILIAL=? AND D.CODADIANT=? ORDER BY D.CODDEV");
            
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, codFilial);
            ps.setInt(3, codAdiant);
            
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
            	
                Devol d = new Devol();
                
                d.codDev = rs.getInt(1);
                d.data = rs.getDate(2);
                d.valor = rs.getBigDecimal(3);
                d.status = rs.getString(4) == null ? "" : rs.getString(4).trim();
                d.numConta = rs.getString(5) == null ? "" : rs.getString(5).trim();
                d.descConta = rs.getString(6) == null ? "" : rs.getString(6).trim();
                d.codPlan = rs.getString(7) == null ? "" : rs.getString(7).trim();
                // getString checks for NULL first so that codLanca stays null rather than 0.
                d.codLanca = rs.getString(8) == null ? null : rs.getInt(8);
                d.doc = rs.getString(9) == null ? "" : rs.getString(9).trim();
                d.obs = rs.getString(10) == null ? "" : rs.getString(10).trim();
                
                l.add(d);
            }

            rs.close();
            ps.close();
            
            fim(con, true);

        } catch (SQLException e) {            
            fim(con, false);
            throw e;
        }
        
        return l;
    }

    /**
     * Conta e planejamento da parcela do pagamento (pre-preenche a devolucao).
     */
    public static String[] getContaPlanejamentoPagamento(Connection con, int codFilial, int codPag) {
        
        // Reads only installment 1 of the title. When it is missing or the query fails, both
        // entries stay empty strings.
        String[] ret = new String[] { "", "" };
        
        try {
            PreparedStatement ps = con.prepareStatement("SELECT NUMCONTA, CODPLAN FROM FNITPAGAR WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=? AND NPARCPAG=1");
            
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, codFilial);
            ps.setInt(3, codPag);
            
            ResultSet rs = ps.executeQuery();
            
            if (rs.next()) {
                ret[0] = rs.getString(1) == null ? "" : rs.getString(1).trim();
                ret[1] = rs.getString(2) == null ? "" : rs.getString(2).trim();
            }
            
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
        }
        
        return ret;
    }
    
    /**
     * Sugere como distribuir os saldos do fornecedor nas parcelas em aberto do pagamento
     * (mais antigos consomem primeiro). So e gravada ao aplicar (aplicarSugestao).
     * Se codCompra vier preenchido, adiantamentos da mesma compra vem antes dos sem
     * compra; os de outras compras ficam de fora.
     */
    public static List<Sugestao> sugerir(Connection con, int codFor, int codPag) throws SQLException {
        
        // Without a purchase, every advance of the supplier that still has a balance is eligible.
        return sugerir(con, codFor, codPag, null);
    }
    
    public static List<Sugestao> sugerir(Connection con, int codFor, int codPag, Integer codCompra) throws SQLException {
        
        List<Sugestao> l = new ArrayList<Sugestao>();
        
        // Non-positive codes or a missing table give an empty suggestion without any query.
        if (codFor <= 0 || codPag <= 0 || !existeEstrutura(con)) return l;
        
        // Only paid advances with a positive balance (soComSaldo), across all filiais.
        List<Adiant> ads = lista(con, codFor, null, true);
        
        if (ads.size() == 0) return l;
        
        // lista() ja vem mais novos primeiro; a sugestao consome do mais velho ao mais novo
        Collections.reverse(ads);
        
        // After the reversal the oldest advance comes first. With a purchase, advances of that
        // purchase go first and those without a purchase follow, each group keeping its age order,
        // while advances of other purchases are dropped. For example, for purchase 7, oldest-first
        // [X none, Y 7, Z 8] becomes [Y, X].
        if (codCompra != null) {
        	
            // mesmo pedido primeiro
            List<Adiant> proprios = new ArrayList<Adiant>();
            List<Adiant> livres = new ArrayList<Adiant>();
            
            for (Adiant ad : ads) {
            	
                if (ad.codCompra == null) livres.add(ad);
                else if (ad.codCompra.equals(codCompra)) proprios.add(ad);
            }
            
            ads = new ArrayList<Adiant>(proprios);
            ads.addAll(livres);
            
            // Ends here when filtering leaves nothing, before get(0) below.
            if (ads.size() == 0) return l;
        }
        
        try {
            
            // ia points to the advance being used and restoAd is what remains of it. Both carry
            // over from one installment to the next.
            int ia = 0;
            BigDecimal restoAd = ads.get(0).getSaldo();

            // parcelas em aberto (titulo que nao e de adiantamento, a pagar > 0)

            PreparedStatement ps = con.prepareStatement(""
                + "SELECT I.NPARCPAG, I.DTVENCITPAG, I.VLRAPAGITPAG FROM FNITPAGAR I, FNPAGAR P"
                + " WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPAG=? AND P.CODFOR=?"
                + " AND P.INDTITPAG IS DISTINCT FROM 'AD'"
                + " AND I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPAG=P.CODPAG"
                + " AND I.STATUSITPAG IN ('P1','PL') AND I.VLRAPAGITPAG>0 ORDER BY I.NPARCPAG");
            
            // The query returns the title's open installments (status P1 or PL with a positive
            // amount) in installment order. It excludes titles that are themselves advances
            // (INDTITPAG 'AD') and titles of another supplier.
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("FNPAGAR"));
            ps.setInt(3, codPag);
            ps.setInt(4, codFor);
            
            ResultSet rs = ps.executeQuery();
            // Stops consuming installments once every advance is used up.
            while (rs.next() && ia < ads.size()) {
                int nParc = rs.getInt(1);
                java.util.Date venc = rs.getDate(2);
                BigDecimal aPagar = rs.getBigDecimal(3);
                BigDecimal falta = aPagar;
                
                // Each step takes min(balance left, amount still open). With advances A=100, B=300
                // and installments 1=250, 2=200, the result is (A,1,100), (B,1,150), (B,2,150). B
                // is then used up and installment 2 keeps 50 open.
                while (falta.signum() > 0 && ia < ads.size()) {
                    BigDecimal usa = restoAd.min(falta);
                    Sugestao s = new Sugestao();
                    s.adiant = ads.get(ia);
                    s.nParcPag = nParc;
                    s.vencimento = venc;
                    s.aPagar = aPagar;
                    s.valor = usa;
                    l.add(s);

                    falta = falta.subtract(usa);
                    restoAd = restoAd.subtract(usa);
                    
                    // When an advance is used up, move to the next one and load its full balance.
                    // With none left, both loops end.
                    if (restoAd.signum() <= 0) {
                        ia++;
                        if (ia < ads.size()) restoAd = ads.get(ia).getSaldo();
                    }
                }
            }
            
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
            throw e;
        }
        
        return l;
    }

    public static void aplicarSugestao(Connection con, List<Sugestao> sug, int codPag, java.util.Date data) throws SQLException {
        // Aplica a sugestao inteira de uma vez, na mesma transacao.
        // Tudo-ou-nada: qualquer erro desfaz todas. Restaura o AutoCommit da conexao ao final.
        
        boolean auto = con.getAutoCommit();
        
        try {
            
            // Autocommit is turned off only when it was on. If the caller already had it off, the
            // commit or rollback here also ends whatever the caller had pending on that
            // connection.
            if (auto) con.setAutoCommit(false);
            
            for (Sugestao s : sug) {
                // Every item uses the same codPag and date, and the advance filial comes from each
                // suggestion. executaCompensar does not commit, so nothing is final until the
                // commit below. An empty list commits nothing.
                executaCompensar(con, s.adiant.codFilial, s.adiant.codAdiant, codPag, s.nParcPag, data, s.valor);
            }
            
            con.commit();
            
        } catch (SQLException e) {
            // The rollback undoes every compensation already run in the loop before the error is
            // rethrown.
            con.rollback();
            throw e;
            
        } finally {
            // Turns autocommit back on only if this method turned it off.
            if (auto) con.setAutoCommit(true);
        }
    }

    /** Dados de uma parcela, para o painel da tela de baixa. */
    public static class ParcelaBaixa {
        public int codFor = 0;
        public String razFor = "";
        public String doc = "";
        public BigDecimal aPagar = BigDecimal.ZERO;
        /**
         * True when FNPAGAR.INDTITPAG is 'AD', meaning the title is itself an advance.
         */
        public boolean titAdiant = false;
    }

    public static ParcelaBaixa getParcelaBaixa(Connection con, int codPag, int nParcPag) {
        // Dados de uma parcela (null se nao achar) - alimenta o painel da tela de baixa.
        
        ParcelaBaixa p = null;
        
        try {
            // Uses the master filial of FNPAGAR. Returns null when the installment is not found or
            // any SQL error occurs.
            PreparedStatement ps = con.prepareStatement(""
                + "SELECT P.CODFOR, F.RAZFOR, P.DOCPAG, I.VLRAPAGITPAG, P.INDTITPAG"
                + " FROM FNITPAGAR I, FNPAGAR P, CPFORNECED F"
                + " WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.CODPAG=? AND I.NPARCPAG=?"
                + " AND P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND P.CODPAG=I.CODPAG"
                + " AND F.CODEMP=P.CODEMPFR AND F.CODFILIAL=P.CODFILIALFR AND F.CODFOR=P.CODFOR");
            
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("FNPAGAR"));
            ps.setInt(3, codPag);
            ps.setInt(4, nParcPag);
            
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
            	
                p = new ParcelaBaixa();
                p.codFor = rs.getInt(1);
                p.razFor = rs.getString(2) == null ? "" : rs.getString(2).trim();
                p.doc = rs.getString(3) == null ? "" : rs.getString(3).trim();
                // A NULL amount to pay reads as zero.
                p.aPagar = rs.getBigDecimal(4) == null ? BigDecimal.ZERO : rs.getBigDecimal(4);
                p.titAdiant = "AD".equals(rs.getString(5) == null ? "" : rs.getString(5).trim());
            }
            
            rs.close();
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
        }
        
        return p;
    }

    /**
     * Fornecedores dos titulos informados (exceto titulos de adiantamento) que possuem
     * saldo positivo de adiantamento.
     */
    public static List<Object[]> fornecedoresComSaldo(Connection con, Collection<Integer> codPags) {
        // {CODFOR, RAZFOR, SALDO} - so fornecedores com saldo positivo.
        
        List<Object[]> l = new ArrayList<Object[]>();
        
        // A null or empty collection, or a missing table, gives an empty list.
        if (codPags == null || codPags.size() == 0 || !existeEstrutura(con)) return l;
        
        LinkedHashMap<Integer,String> forn = new LinkedHashMap<Integer,String>();
        
        try {
            PreparedStatement ps = con.prepareStatement(""
                + "SELECT P.CODFOR, F.RAZFOR FROM FNPAGAR P, CPFORNECED F"
                + " WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPAG=?"
                + " AND P.INDTITPAG IS DISTINCT FROM 'AD'"
                + " AND F.CODEMP=P.CODEMPFR AND F.CODFILIAL=P.CODFILIALFR AND F.CODFOR=P.CODFOR");
            
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("FNPAGAR"));
            
            // Duplicate codes are removed while keeping their order, and the same statement is
            // reused with only the title code changing. Titles that are not found or are advances
            // add nothing, and a supplier with several titles appears once, at its first title.
            for (Integer cp : new LinkedHashSet<Integer>(codPags)) {
            	
                ps.setInt(3, cp);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) forn.put(rs.getInt(1), rs.getString(2) == null ? "" : rs.getString(2).trim());
                rs.close();
            }
            
            ps.close();
            
            fim(con, true);
            
        } catch (SQLException e) {            
            fim(con, false);
            // Any SQL error returns an empty list rather than partial results.
            return l;
        }
        
        for (Map.Entry<Integer,String> en : forn.entrySet()) {
            
            // Runs one balance query per supplier, each in its own transaction, and drops
            // suppliers with a zero balance. Each element is {Integer codFor, String razFor,
            // BigDecimal saldo}.
            BigDecimal saldo = saldoFornecedor(con, en.getKey());
            
            if (saldo.signum() > 0) l.add(new Object[] { en.getKey(), en.getValue(), saldo });
        }
        
        return l;
    }

    /** Um adiantamento no extrato (valores, compensado, devolvido e saldo). */
    public static class ExtratoAd {
        public int codAdiant = 0;        
        public int codPag = 0;
        public int codFor = 0;
        public String razFor = "";
        public String doc = "";
        public String status = "";        
        public java.util.Date dtPago = null;               
        public BigDecimal valor = BigDecimal.ZERO;        
        public BigDecimal compensado = BigDecimal.ZERO;
        public BigDecimal devolvido = BigDecimal.ZERO;        
        /**
         * Computed only for status A2, and stays zero for compensated or returned advances.
         */
        public BigDecimal saldo = BigDecimal.ZERO;
    }

    public static List<ExtratoAd> adiantamentosExtrato(Connection con, int codFor, java.util.Date ini,
        java.util.Date fim) throws SQLException {
        // Adiantamentos pagos no periodo, mais os que ainda tem saldo (A2), com seus valores.
        
        List<ExtratoAd> l = new ArrayList<ExtratoAd>();
        
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.CODADIANT, A.CODPAG, A.CODFOR, F.RAZFOR, P.DOCPAG, A.STATUSADIANT, ");
        sql.append("I.DTPAGOITPAG, A.VLRADIANT, A.VLRCOMPADIANT, A.VLRDEVOLADIANT ");
        sql.append("FROM FNADIANTFOR A ");
        sql.append("JOIN CPFORNECED F ON F.CODEMP=A.CODEMPFR AND F.CODFILIAL=A.CODFILIALFR AND F.CODFOR=A.CODFOR ");
        sql.append("JOIN FNPAGAR P ON P.CODEMP=A.CODEMPPG AND P.CODFILIAL=A.CODFILIALPG AND P.CODPAG=A.CODPAG ");
        // The LEFT JOIN on installment 1 gives the payment date. When that row is missing,
        // DTPAGOITPAG is NULL and the date range below cannot match.
        sql.append("LEFT JOIN FNITPAGAR I ON I.CODEMP=A.CODEMPPG AND I.CODFILIAL=A.CODFILIALPG AND I.CODPAG=A.CODPAG AND I.NPARCPAG=1 ");
        sql.append("WHERE A.CODEMP=? AND A.STATUSADIANT IN ('A2','A3','A4') ");
        
        if (codFor > 0) sql.append("AND A.CODFOR=? ");
        
        // A2 rows appear whatever the period. A3 and A4 rows appear only when installment 1 was
        // paid between ini and fim inclusive. For example, an A3 advance paid before ini is left
        // out, while an A2 advance paid on the same day is kept.
        sql.append("AND ( A.STATUSADIANT='A2' OR ( I.DTPAGOITPAG>=? AND I.DTPAGOITPAG<=? ) ) ");
        sql.append("ORDER BY F.RAZFOR, A.CODFOR, I.DTPAGOITPAG, A.CODADIANT");
        
        // Unlike most methods here, this one neither catches SQLException nor calls fim, so
        // transaction handling is left to the caller.
        PreparedStatement ps = con.prepareStatement(sql.toString());
        
        int i = 1;
        ps.setInt(i++, Aplicativo.iCodEmp);
        
        if (codFor > 0) ps.setInt(i++, codFor);
        
        ps.setDate(i++, sd(ini));
        ps.setDate(i++, sd(fim));
        
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {  
        	
            ExtratoAd a = new ExtratoAd();
            
            a.codAdiant = rs.getInt(1);            
            a.codPag = rs.getInt(2);
            a.codFor = rs.getInt(3);
            a.razFor = rs.getString(4) == null ? "" : rs.getString(4).trim();
            a.doc = rs.getString(5) == null ? "" : rs.getString(5).trim();
            a.status = rs.getString(6) == null ? "" : rs.getString(6).trim();
            a.dtPago = rs.getDate(7);
            a.valor = rs.getBigDecimal(8);
            a.compensado = rs.getBigDecimal(9);
            a.devolvido = rs.getBigDecimal(10);
            
            // The balance is calculated here rather than read, for example 1000 - 600 - 0 = 400
            // for a paid advance.
            if (ST_PAGO.equals(a.status)) a.saldo = a.valor.subtract(a.compensado).subtract(a.devolvido);

            l.add(a);
        }
        
        rs.close();
        ps.close();
        
        return l;
    }

    public static List<Compens> compensacoesDaCompra(Connection con, int codFor, int codCompra) throws SQLException {
        // Compensacoes em vigor (status A) feitas em pagamentos da compra do fornecedor.
        
        List<Compens> l = new ArrayList<Compens>();
        
        // Returns only active compensations ('A') on titles of the given supplier linked to the
        // purchase, ordered by date, advance and compensation code, and fills codAdiant. As in
        // adiantamentosExtrato, there is no catch and no fim.
        PreparedStatement ps = con.prepareStatement(""
            + "SELECT C.CODADIANT, C.CODCOMP, C.CODPAG, C.NPARCPAG, C.DTCOMP, C.VLRCOMP, "
            + "C.STATUSCOMP, P.DOCPAG FROM FNCOMPADIANT C, FNPAGAR P "
            + "WHERE C.CODEMP=? AND P.CODEMP=C.CODEMPPG AND P.CODFILIAL=C.CODFILIALPG AND P.CODPAG=C.CODPAG "
            + "AND P.CODFOR=? AND P.CODCOMPRA=? AND C.STATUSCOMP='A' ORDER BY C.DTCOMP, C.CODADIANT, C.CODCOMP");
        
        ps.setInt(1, Aplicativo.iCodEmp);
        ps.setInt(2, codFor);
        ps.setInt(3, codCompra);
        
        ResultSet rs = ps.executeQuery();
        
        while (rs.next()) {
        	
            Compens c = new Compens();
            c.codAdiant = rs.getInt(1);
            c.codComp = rs.getInt(2);
            c.codPag = rs.getInt(3);
            c.nParcPag = rs.getInt(4);
            c.data = rs.getDate(5);
            c.valor = rs.getBigDecimal(6);
            c.status = rs.getString(7) == null ? "" : rs.getString(7).trim();
            c.docPag = rs.getString(8) == null ? "" : rs.getString(8).trim();
            
            l.add(c);
        }
        
        rs.close();
        ps.close();
        
        return l;
    }

}
