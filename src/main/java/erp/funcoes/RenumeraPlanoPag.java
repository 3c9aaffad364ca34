package erp.funcoes;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renumera planos de pagamento cadastrados com código acima de 999,
 * trazendo-os para uma faixa livre.
 *
 * <p>Faixas respeitadas (conforme o campo CVPLANOPAG):</p>
 * <ul>
 *   <li>compra: códigos de 100 a 998;</li>
 *   <li>venda: códigos de 1 a 99.</li>
 * </ul>
 *
 * <p>Ferramenta isolada: não depende de nenhum código do projeto,
 * apenas do driver JDBC do Firebird (jaybird).</p>
 *
 * <p>Como funciona, plano a plano:</p>
 * <ol>
 *   <li>localiza, sozinho, todas as tabelas que enxergam o plano
 *       (pelas chaves estrangeiras do banco);</li>
 *   <li>copia o plano para o novo código;</li>
 *   <li>apaga as parcelas que já existam no novo código e copia
 *       as do código antigo;</li>
 *   <li>aponta todos os registros para o novo código, tratando a
 *       coluna "em manutenção" onde ela existe
 *       (EMMANUT='S' -> atualiza -> EMMANUT='N');</li>
 *   <li>apaga o plano antigo.</li>
 * </ol>
 *
 * <p>Segurança:</p>
 * <ul>
 *   <li>roda inteira em UMA transação: qualquer erro desfaz tudo;</li>
 *   <li>modo padrão é SIMULAÇÃO: mostra o plano e nada altera;</li>
 *   <li>executar de verdade exige declarar isso de forma deliberada;</li>
 *   <li>se aparecer uso dos planos numa tabela que esta ferramenta
 *       não conhece, ela PARA e avisa, em vez de arriscar deixar algo
 *       apontando para o nada.</li>
 * </ul>
 *
 * <p>Rodar:</p>
 * <pre>
 * java erp.funcoes.RenumeraPlanoPag /caminho/do/banco.fdb sysdba masterkey            (simula)
 * java erp.funcoes.RenumeraPlanoPag /caminho/do/banco.fdb sysdba masterkey --aplicar  (executa)
 * </pre>
 */
public class RenumeraPlanoPag {

    /** Faixa usada para planos de COMPRA. */
    private static final int FAIXA_COMPRA_MIN = 100;
    private static final int FAIXA_COMPRA_MAX = 998;

    /** Faixa usada para planos de VENDA (campo CVPLANOPAG). */
    private static final int FAIXA_VENDA_MIN = 1;
    private static final int FAIXA_VENDA_MAX = 99;

    /**
     * Tabelas que esta ferramenta SABE tratar: basta atualizar o número.
     */
    private static final Set<String> TABELAS_SEGURAS =
            new HashSet<String>(Arrays.asList(
            "CPCOMPRA", "FNPAGAR", "CPDEVOLUCAO", "VDVENDA", "FNRECEBER"));

    /** Tabelas que têm a coluna EMMANUT e precisam do tratamento especial. */
    private static final Set<String> TABELAS_EMMANUT =
            new HashSet<String>(Arrays.asList(
            "CPCOMPRA", "VDVENDA", "FNRECEBER"));

    /** Colunas de auditoria: não são copiadas para o plano novo. */
    private static final Set<String> AUDITORIA =
            new HashSet<String>(Arrays.asList(
            "DTINS", "IDUSUINS", "HINS", "DTALT", "IDUSUALT", "HALT"));

    private final Connection con;

    public RenumeraPlanoPag(Connection con) {
        this.con = con;
    }

    // ----------------------------------------------------------------------
    //  Leitura do dicionário: quem FK para o plano
    // ----------------------------------------------------------------------

    /** Uma referência (usuário) do plano, identificada pelas suas 3 colunas. */
    private static class Ref {
        String tabela;
        String colPlano; // a coluna que aponta para o plano em si
        String colEmp;   // coluna de empresa
        String colFil;   // coluna de filial
    }

    /**
     * Encontra, lendo as restrições do banco, cada tabela que tem uma
     * chave estrangeira para FNPLANOPAG. Exige a forma padrão do projeto:
     * as colunas (CODPLANOPAG..., CODEMP..., CODFILIAL...).
     */
    private List<Ref> referencias() throws SQLException {
        // ORDER BY 1,2,4 groups the rows by table and constraint and keeps the key columns in
        // their index order. The map below relies on this grouping.
        String sql =
            "SELECT TRIM(RC.RDB$RELATION_NAME), TRIM(RC.RDB$CONSTRAINT_NAME),"
            + " TRIM(S.RDB$FIELD_NAME), S.RDB$FIELD_POSITION"
            + " FROM RDB$RELATION_CONSTRAINTS RC"
            + " JOIN RDB$REF_CONSTRAINTS RF ON RF.RDB$CONSTRAINT_NAME=RC.RDB$CONSTRAINT_NAME"
            + " JOIN RDB$RELATION_CONSTRAINTS PK ON PK.RDB$CONSTRAINT_NAME=RF.RDB$CONST_NAME_UQ"
            + " JOIN RDB$INDEX_SEGMENTS S ON S.RDB$INDEX_NAME=RC.RDB$INDEX_NAME"
            + " WHERE PK.RDB$RELATION_NAME='FNPLANOPAG'"
            + " ORDER BY 1,2,4";
        Map<String, List<String>> porChave = new LinkedHashMap<String, List<String>>();
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(sql);
        while (rs.next()) {
            String chave = rs.getString(1) + "|" + rs.getString(2);
            List<String> l = porChave.get(chave);
            if (l == null) {
                l = new ArrayList<String>();
                porChave.put(chave, l);
            }
            l.add(rs.getString(3));
        }
        rs.close();
        st.close();

        List<Ref> refs = new ArrayList<Ref>();
        for (Map.Entry<String, List<String>> e : porChave.entrySet()) {
            List<String> c = e.getValue();
            // Only three-column keys (plan, company, branch) are accepted. Any other shape stops
            // the run instead of leaving references unhandled.
            if (c.size() != 3) {
                throw new SQLException("Chave estrangeira inesperada (esperava 3 colunas): "
                        + e.getKey() + " " + c);
            }
            Ref r = new Ref();
            r.tabela = e.getKey().substring(0, e.getKey().indexOf('|'));
            for (String col : c) {
                if (col.startsWith("CODPLANOPAG")) {
                    r.colPlano = col;
                }
            }
            // The plan column has already been chosen, so this loop only assigns the company and
            // branch columns from what is left.
            for (String col : c) {
                if (col.equals(r.colPlano)) {
                    continue;
                }
                if (col.startsWith("CODEMP")) {
                    r.colEmp = col;
                } else if (col.startsWith("CODFILIAL")) {
                    r.colFil = col;
                }
            }
            // If a name prefix matches nothing, the run fails here, before any table is touched.
            if (r.colPlano == null || r.colEmp == null || r.colFil == null) {
                throw new SQLException("Não consegui identificar as colunas da chave "
                        + e.getKey() + " " + c);
            }
            refs.add(r);
        }
        return refs;
    }

    /** Lê as colunas de uma tabela, na ordem física em que foram criadas. */
    private List<String> colunasDe(String tabela) throws SQLException {
        List<String> cols = new ArrayList<String>();
        PreparedStatement ps = con.prepareStatement(
                "SELECT TRIM(RDB$FIELD_NAME) FROM RDB$RELATION_FIELDS"
                + " WHERE RDB$RELATION_NAME=? ORDER BY RDB$FIELD_POSITION");
        ps.setString(1, tabela);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            cols.add(rs.getString(1));
        }
        rs.close();
        ps.close();
        return cols;
    }

    /** Quantos registros do plano (emp, fil, código) existem na tabela. */
    private int contagem(Ref r, int emp, int fil, int codigo) throws SQLException {
        // The table and column names are concatenated into the SQL. They come from the system
        // tables read in referencias.
        PreparedStatement ps = con.prepareStatement(
                "SELECT COUNT(*) FROM " + r.tabela
                + " WHERE " + r.colPlano + "=? AND " + r.colEmp + "=? AND " + r.colFil + "=?");
        ps.setInt(1, codigo);
        ps.setInt(2, emp);
        ps.setInt(3, fil);
        ResultSet rs = ps.executeQuery();
        rs.next();
        int n = rs.getInt(1);
        rs.close();
        ps.close();
        return n;
    }

    // ----------------------------------------------------------------------
    //  Planejamento
    // ----------------------------------------------------------------------

    /** Um plano a renumerar: código atual -> novo código livre. */
    private static class Mudanca {
        int emp;
        int fil;
        int antigo;
        int novo;
        String descricao;
        /**
         * Only an exact "V" counts as a sale. A null value is read as "" and falls into the
         * purchase range.
         */
        String tipo; // 'V' venda, qualquer outro valor é compra (campo CVPLANOPAG)

        boolean venda() {
            return "V".equals(tipo);
        }
    }

    private final List<String> log = new ArrayList<String>();

    public List<String> getLog() {
        return log;
    }

    private void msg(String s) {
        // Each message is both stored for getLog and printed to the console.
        log.add(s);
        System.out.println(s);
    }

    /**
     * Monta o plano de renumeração lendo o próprio banco, a cada execução,
     * e distribui TODOS os novos códigos de uma vez (venda e compra em
     * faixas separadas).
     */
    private List<Mudanca> planejar() throws SQLException {
        // planos com código estourado, na ordem do menor para o maior
        List<Mudanca> lista = new ArrayList<Mudanca>();
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery(
                "SELECT CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, CVPLANOPAG"
                + " FROM FNPLANOPAG WHERE CODPLANOPAG>999"
                + " ORDER BY CODEMP, CODFILIAL, CODPLANOPAG");
        while (rs.next()) {
            Mudanca m = new Mudanca();
            m.emp = rs.getInt(1);
            m.fil = rs.getInt(2);
            m.antigo = rs.getInt(3);
            m.descricao = rs.getString(4) == null ? "" : rs.getString(4).trim();
            m.tipo = rs.getString(5) == null ? "" : rs.getString(5).trim();
            lista.add(m);
        }
        rs.close();
        st.close();

        // uma numeração por (empresa, filial, tipo): faixas separadas
        Map<String, Integer> proximo = new LinkedHashMap<String, Integer>();
        for (Mudanca m : lista) {
            int min = m.venda() ? FAIXA_VENDA_MIN : FAIXA_COMPRA_MIN;
            int max = m.venda() ? FAIXA_VENDA_MAX : FAIXA_COMPRA_MAX;
            String chave = m.emp + "/" + m.fil + "/" + (m.venda() ? "V" : "C");
            Integer p = proximo.get(chave);
            if (p == null) {
                PreparedStatement ps = con.prepareStatement(
                        "SELECT COALESCE(MAX(CODPLANOPAG),?) FROM FNPLANOPAG"
                        + " WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG BETWEEN ? AND ?");
                ps.setInt(1, min - 1);
                ps.setInt(2, m.emp);
                ps.setInt(3, m.fil);
                ps.setInt(4, min);
                ps.setInt(5, max);
                ResultSet rsProximo = ps.executeQuery();
                rsProximo.next();
                p = rsProximo.getInt(1) + 1;
                rsProximo.close();
                ps.close();
            }
            // Example: if 998 is already taken, p becomes 999, which is greater than 998, and the
            // run stops. Code 999 belongs to neither range.
            if (p > max) {
                throw new SQLException("A faixa " + min + " a " + max
                        + " não comporta mais planos (empresa " + m.emp
                        + ", filial " + m.fil + "). Resolver manualmente.");
            }
            m.novo = p;
            // The next plan in the same group starts from here, without asking the database again.
            proximo.put(chave, p + 1);
        }
        return lista;
    }

    // ----------------------------------------------------------------------
    //  Execução
    // ----------------------------------------------------------------------

    /**
     * Executa (ou simula) a renumeração. Devolve a quantidade de planos
     * renumerados. Tudo em uma transação: em modo de simulação faz
     * rollback ao final; em execução, commit no fim de tudo.
     */
    public int executa(boolean aplicar) throws SQLException {
        // The original auto-commit setting is saved here and restored in the finally block, so the
        // caller's connection comes back in the same mode on every exit path, including the early
        // returns.
        boolean autoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        try {
            // The plan is built before the foreign keys are read. Both run inside this one
            // transaction, so a simulation that ends in rollback leaves nothing behind.
            List<Mudanca> plano = planejar();
            List<Ref> refs = referencias();

            // When no plan is above 999, this returns before any write, so leaving without commit
            // or rollback changes nothing.
            if (plano.isEmpty()) {
                msg("Nenhum plano de pagamento com código acima de 999. Nada a fazer.");
                return 0;
            }
            msg("Planos a renumerar: " + plano.size());

            boolean bloqueio = false;
            for (Mudanca m : plano) {
                StringBuilder sb = new StringBuilder();
                sb.append("  ").append(m.antigo).append(" -> ").append(m.novo)
                        .append(m.venda() ? " [VENDA]" : " [COMPRA]")
                        .append("  (empresa ").append(m.emp)
                        .append(", filial ").append(m.fil).append(")")
                        .append("  ").append(m.descricao)
                        .append("   uso:");
                boolean achou = false;
                for (Ref r : refs) {
                    // Installments are not counted as usage, because renumera copies them
                    // separately.
                    if (r.tabela.equals("FNPARCPAG")) {
                        continue; // as parcelas são copiadas à parte, em renumera
                    }
                    int n = contagem(r, m.emp, m.fil, m.antigo);
                    if (n > 0) {
                        achou = true;
                        sb.append(" ").append(r.tabela).append(".").append(r.colPlano)
                                .append("=").append(n);
                        // Tables outside TABELAS_SEGURAS only mark the run as blocked here. The
                        // actual failure happens only when applying.
                        if (!TABELAS_SEGURAS.contains(r.tabela)) {
                            sb.append("(!)");
                            bloqueio = true;
                        }
                    }
                }
                if (!achou) {
                    sb.append(" nenhum registro");
                }
                msg(sb.toString());
            }

            if (bloqueio) {
                msg("ATENÇÃO: há registros em tabelas marcadas com (!) que esta"
                        + " ferramenta não atualiza sozinha (podem ter gatilhos que"
                        + " recalculam dados). Analisar antes de aplicar.");
            }
            // The simulation stops before the blocking check, so it still lists every table marked
            // (!) instead of failing on the first one.
            if (!aplicar) {
                msg("Simulação: nada foi alterado. Rode de novo com --aplicar para executar.");
                con.rollback();
                return 0;
            }
            // A real run refuses to write anything if any plan is used by a table outside
            // TABELAS_SEGURAS. The rollback in the catch block undoes the work done so far.
            if (bloqueio) {
                throw new SQLException("Execução interrompida: há uso dos planos"
                        + " em tabelas não previstas.");
            }

            // Executa de verdade: renumera cada plano
            for (Mudanca m : plano) {
                renumera(m, refs);
            }
            con.commit();
            msg("Concluído: " + plano.size() + " plano(s) renumerado(s).");
            return plano.size();
        } catch (SQLException err) {
            con.rollback();
            msg("ERRO - nada foi alterado: " + err.getMessage());
            throw err;
        } finally {
            con.setAutoCommit(autoCommit);
        }
    }

    /** As etapas 1 a 4 para um único plano. */
    private void renumera(Mudanca m, List<Ref> refs) throws SQLException {
        // 1) cópia do plano, trocando o número (sem as colunas de auditoria)
        List<String> colsPlano = new ArrayList<String>();
        // Columns are read from the database on each call, so new columns in FNPLANOPAG are copied
        // without code changes. The audit columns are left out and take whatever the table gives
        // them on insert.
        for (String c : colunasDe("FNPLANOPAG")) {
            if (!AUDITORIA.contains(c)) {
                colsPlano.add(c);
            }
        }
        StringBuilder lista = new StringBuilder();
        StringBuilder selec = new StringBuilder();
        // The column list and the SELECT list come from the same loop, so their positions always
        // match. CODPLANOPAG is the only column swapped for a parameter.
        for (String c : colsPlano) {
            lista.append(lista.length() > 0 ? ", " : "").append(c);
            selec.append(selec.length() > 0 ? ", " : "")
                    .append(c.equals("CODPLANOPAG") ? "?" : c);
        }
        // The new plan is inserted before any reference moves, so every UPDATE below points at a
        // plan that already exists.
        PreparedStatement ps = con.prepareStatement(
                "INSERT INTO FNPLANOPAG (" + lista + ") SELECT " + selec
                + " FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=?");
        // CODPLANOPAG appears once in the SELECT list, so its "?" is parameter 1. Parameters 2 to
        // 4 are the WHERE filters for the old plan.
        ps.setInt(1, m.novo);
        ps.setInt(2, m.emp);
        ps.setInt(3, m.fil);
        ps.setInt(4, m.antigo);
        ps.executeUpdate();
        ps.close();

        // 2) parcelas: apaga as que já existam no novo código e
        //    copia as do plano antigo
        ps = con.prepareStatement(
                "DELETE FROM FNPARCPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=?");
        ps.setInt(1, m.emp);
        ps.setInt(2, m.fil);
        ps.setInt(3, m.novo);
        ps.executeUpdate();
        ps.close();

        List<String> colsParc = new ArrayList<String>();
        for (String c : colunasDe("FNPARCPAG")) {
            if (!AUDITORIA.contains(c)) {
                colsParc.add(c);
            }
        }
        StringBuilder listaP = new StringBuilder();
        StringBuilder selecP = new StringBuilder();
        for (String c : colsParc) {
            listaP.append(listaP.length() > 0 ? ", " : "").append(c);
            selecP.append(selecP.length() > 0 ? ", " : "")
                    .append(c.equals("CODPLANOPAG") ? "?" : c);
        }
        ps = con.prepareStatement(
                "INSERT INTO FNPARCPAG (" + listaP + ") SELECT " + selecP
                + " FROM FNPARCPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=?");
        ps.setInt(1, m.novo);
        ps.setInt(2, m.emp);
        ps.setInt(3, m.fil);
        ps.setInt(4, m.antigo);
        // If the old plan has no installments, this copies zero rows and the run goes on.
        int parcelas = ps.executeUpdate();
        ps.close();

        // 3) aponta todas as referências (que não a das parcelas) para o novo
        int total = 0;
        for (Ref r : refs) {
            if (r.tabela.equals("FNPARCPAG")) {
                continue;
            }
            // This counts the rows before updating them. The count is only used to skip tables
            // with no rows and to report the total.
            int n = contagem(r, m.emp, m.fil, m.antigo);
            if (n == 0) {
                continue;
            }
            if (TABELAS_EMMANUT.contains(r.tabela)) {
                // Aborta se houver registro "em manutenção" no plano
                PreparedStatement pc = con.prepareStatement(
                        "SELECT COUNT(*) FROM " + r.tabela
                        + " WHERE " + r.colPlano + "=? AND " + r.colEmp + "=? AND " + r.colFil + "=?"
                        + " AND EMMANUT='S'");
                pc.setInt(1, m.antigo);
                pc.setInt(2, m.emp);
                pc.setInt(3, m.fil);
                ResultSet rc = pc.executeQuery();
                rc.next();
                int emManut = rc.getInt(1);
                rc.close();
                pc.close();
                if (emManut > 0) {
                    throw new SQLException(emManut + " registro(s) de " + r.tabela
                            + " do plano " + m.antigo
                            + " estão marcados 'em manutenção'. Resolver antes.");
                }

                // marca EMMANUT='S' junto com a troca do código e volta para 'N' em seguida
                atualiza(r, m, "EMMANUT='S', ");
                PreparedStatement pe = con.prepareStatement(
                        "UPDATE " + r.tabela + " SET EMMANUT='N'"
                        + " WHERE " + r.colPlano + "=? AND " + r.colEmp + "=? AND " + r.colFil + "=?");
                // This filters by the new code, because the rows were moved by the previous
                // statement.
                pe.setInt(1, m.novo);
                pe.setInt(2, m.emp);
                pe.setInt(3, m.fil);
                pe.executeUpdate();
                pe.close();
            } else {
                atualiza(r, m, "");
            }
            total += n;
        }

        // 4) remove o plano antigo
        ps = con.prepareStatement(
                "DELETE FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=?");
        ps.setInt(1, m.emp);
        ps.setInt(2, m.fil);
        ps.setInt(3, m.antigo);
        ps.executeUpdate();
        ps.close();

        msg("  ok: " + m.antigo + " -> " + m.novo
                + " (" + parcelas + " parcela(s) copiada(s), "
                + total + " registro(s) apontados para o novo)");
    }

    /** UPDATE comum de uma coluna: troca o código, os outros dois ficam no mesmo filtro. */
    private void atualiza(Ref r, Mudanca m, String extra) throws SQLException {
        // extra, when given, must end with ", " because it is placed right before the code column.
        // Parameter order: new code, then the old code, company and branch used in the filter.
        PreparedStatement ps = con.prepareStatement(
                "UPDATE " + r.tabela + " SET " + extra + r.colPlano + "=?"
                + " WHERE " + r.colPlano + "=? AND " + r.colEmp + "=? AND " + r.colFil + "=?");
        ps.setInt(1, m.novo);
        ps.setInt(2, m.antigo);
        ps.setInt(3, m.emp);
        ps.setInt(4, m.fil);
        ps.executeUpdate();
        ps.close();
    }

    // ----------------------------------------------------------------------
    //  Main
    // ----------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Uso: RenumeraPlanoPag <caminho-do-banco> [usuario senha]"
                    + " [--servidor=host[:porta]] [--aplicar]");
            return;
        }
        boolean aplicar = false;
        String servidor = "localhost:3050";
        List<String> restantes = new ArrayList<String>();
        for (String s : args) {
            if ("--aplicar".equals(s)) {
                aplicar = true;
            } else if (s.startsWith("--servidor=")) {
                servidor = s.substring("--servidor=".length());
                // A server given without a port gets the default Firebird port 3050.
                if (servidor.indexOf(':') < 0) {
                    servidor = servidor + ":3050"; // porta padrão do Firebird
                }
            } else {
                restantes.add(s); // caminho do banco, usuário e senha
            }
        }
        // User and password are taken only when both follow the path. With a single extra
        // argument, both fall back to the defaults.
        String usuario = restantes.size() > 2 ? restantes.get(1) : "sysdba";
        String senha = restantes.size() > 2 ? restantes.get(2) : "masterkey";

        Class.forName("org.firebirdsql.jdbc.FBDriver");
        // The path is joined to host:port. The connection uses the WIN1252 encoding.
        Connection conexao = DriverManager.getConnection(
                "jdbc:firebirdsql://" + servidor + "/" + restantes.get(0)
                + "?encoding=WIN1252", usuario, senha);
        try {
            new RenumeraPlanoPag(conexao).executa(aplicar);
        } finally {
            conexao.close();
        }
    }
}
