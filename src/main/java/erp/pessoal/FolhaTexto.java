/*
 * Builds fixed-width text reports from payroll data: per-employee pay slips, vacation notices,
 * summary and detailed payroll listings, and totals by pay item and by department. Each public
 * report method runs a SQL query narrowed by a Filtro, copies the rows into memory with emMemoria,
 * formats each line with the padding helpers and writes it through a Saida at rows it tracks
 * itself, breaking pages against linhasPorPagina. The slip and the detailed listing run a second
 * query per employee through itens while the outer rows are still being walked. The listing
 * methods keep their current row in a one-element array y, so helpers such as cabecalhoSintetica
 * and subtotal can advance it. Every report returns a count and prints nothing when its query
 * yields no rows.
 */
package erp.pessoal;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.elsatia.componentes.ImprimeOS;

/**
 * Geracao em texto de recibos e relatorios da folha de pagamento, lidos das tabelas
 * RHFOLHA*, RHFERIAS e RHVERBA, com saida via ImprimeOS.
 */
public class FolhaTexto {

    // ------------------------------------------------------------------ filtro
    public static class Filtro {
        /**
         * Company and branch codes are bound as the first two parameters of every query. All
         * reports also need periodo, and all except ferias need tipo.
         */
        public int codEmp, codFilial;
        /**
         * Matched against PERIODO, or against PERIODOCALCFERIAS in ferias. recibo parses its first
         * two characters as an integer, so they must be digits there.
         */
        public String periodo;
        public String tipo;
        /**
         * Inclusive registration range, defaulting to 0..99999999. A codDep or codCC of 0 turns
         * off that filter through the (?=0 OR ...) clauses.
         */
        public int matIni = 0, matFim = 99999999, codDep = 0, codCC = 0;
        /**
         * Any value other than "M" also sorts by name. folhaSintetica always adds the department
         * prefix, whatever this holds.
         */
        public String ordem = "N"; // N=nome, M=matricula, D=departamento->nome
        public String razaoEmpresa = "";
        public String cnpj = "";
        public String competencia = "";
        public String tipoDesc = "MENSAL";
        /**
         * Printed as a banner on the slip when non-empty. recibo calls length() on it, so it must
         * not be null.
         */
        public String situacao = "";
        /**
         * Each non-blank entry adds one line to slips and vacation notices. Null entries are
         * skipped.
         */
        public String[] obs = { "", "", "" };
        /**
         * Printed under the two signature lines at the end of folhaSintetica, next to assin2.
         */
        public String assin1 = "Responsavel pela folha";
        public String assin2 = "Financeiro";
    }

    /**
     * Uses Brazilian grouping and decimal marks with two decimals, so 1234.5 prints as "1.234,50".
     * Both formats are static instances shared by every report.
     */
    private static final DecimalFormat MONEY = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
    private static final SimpleDateFormat DATA = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Used for every query. The class never closes it, so its lifetime belongs to the caller.
     */
    private final Connection con;

    public FolhaTexto(Connection con) {
        this.con = con;
    }

    // ============================================================== helpers
    static String dinheiro(BigDecimal v) { return v == null ? "" : MONEY.format(v); }
    /**
     * Left-justifies: trims, then cuts to n characters or pads with trailing spaces. Null gives n
     * spaces, and " ab " with n=4 gives "ab  ". Every table column depends on this exact width.
     */
    static String esq(String s, int n) {
        if (s == null) s = "";
        s = s.trim();
        if (s.length() > n) return s.substring(0, n);
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) sb.append(' ');
        return sb.toString();
    }
    /**
     * Right-justifies the trimmed text. Text longer than n keeps its first n characters, so
     * "1.234.567,89" with n=9 becomes "1.234.567".
     */
    static String dir(String s, int n) {
        if (s == null) s = "";
        s = s.trim();
        if (s.length() > n) return s.substring(0, n);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < n; i++) sb.append(' ');
        sb.append(s);
        return sb.toString();
    }
    /**
     * Returns n copies of c. An n of zero or less yields an empty string.
     */
    static String rep(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }
    /**
     * Always returns exactly n characters, and text at least n long is cut to its first n.
     */
    static String centro(String s, int n) {
        if (s == null) s = "";
        if (s.length() >= n) return s.substring(0, n);
        int e = (n - s.length()) / 2;
        return esq(rep(' ', e) + s, n);
    }

    /**
     * Builds the ORDER BY list. "M" sorts by registration alone and anything else by name then
     * registration. A department prefix is added when porDepto is true or ordem is "D", so ordem
     * "D" gives "D.DESCDEP, C.NOMECOLAB, F.MATCOLAB".
     */
    private String orderBy(Filtro f, boolean porDepto) {
        String base;
        if ("M".equals(f.ordem)) base = "F.MATCOLAB";
        else base = "C.NOMECOLAB, F.MATCOLAB";
        String dep = porDepto ? "D.DESCDEP, " : ("D".equals(f.ordem) ? "D.DESCDEP, " : "");
        return dep + base;
    }

    /**
     * Shared FROM/WHERE for per-employee payroll rows. Functions and departments are outer-joined,
     * so employees without them still appear with nulls. Its ten placeholders are bound by prepara
     * in order, and each (?=0 OR col=?) pair receives the same value twice. The trailing space
     * lets an ORDER BY suffix follow directly.
     */
    private static final String DE_COLAB =
        "FROM RHFOLHACOLAB F "
        + "JOIN RHCOLABORADOR C ON C.CODEMP=F.CODEMP AND C.CODFILIAL=F.CODFILIAL AND C.MATCOLAB=F.MATCOLAB "
        + "LEFT JOIN RHFUNCAO FU ON FU.CODEMP=C.CODEMPFO AND FU.CODFILIAL=C.CODFILIALFO AND FU.CODFUNC=C.CODFUNC "
        + "LEFT JOIN RHDEPTO D ON D.CODEMP=C.CODEMPDP AND D.CODFILIAL=C.CODFILIALDP AND D.CODDEP=C.CODDEP "
        + "WHERE F.CODEMP=? AND F.CODFILIAL=? AND F.PERIODO=? AND F.TIPOFOLHA=? AND F.MATCOLAB BETWEEN ? AND ? "
        + "AND (?=0 OR C.CODDEP=?) AND (?=0 OR C.CODCC=?) ";

    /**
     * Concatenates select, DE_COLAB and sufixo, then binds the ten filter values by position. The
     * select text comes first, so any placeholder in it would shift all ten indexes. Callers pass
     * plain column lists and ORDER BY suffixes.
     */
    private PreparedStatement prepara(String select, String sufixo, Filtro f) throws SQLException {
        PreparedStatement ps = con.prepareStatement(select + DE_COLAB + sufixo);
        int i = 1;
        ps.setInt(i++, f.codEmp);
        ps.setInt(i++, f.codFilial);
        ps.setString(i++, f.periodo);
        ps.setString(i++, f.tipo);
        ps.setInt(i++, f.matIni);
        ps.setInt(i++, f.matFim);
        ps.setInt(i++, f.codDep);
        ps.setInt(i++, f.codDep);
        ps.setInt(i++, f.codCC);
        ps.setInt(i++, f.codCC);
        return ps;
    }

    /** Carrega o resultado da consulta em memoria. */
    private ResultSet emMemoria(PreparedStatement ps) throws SQLException {
        // Copying the rows into a CachedRowSet lets the driver's result set close at once, so the
        // outer rows are already in memory while itens runs another query on the same connection.
        // The statement itself stays open and is closed by the caller.
        ResultSet r = ps.executeQuery();
        CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
        crs.populate(r);
        r.close();
        return crs;
    }

    /**
     * One pay-item line. provento is true only when the item nature is "P", so every other nature
     * is listed as a discount.
     */
    private static class Item {
        int cod;
        String desc;
        BigDecimal qtd, valor;
        boolean provento;
    }

    /**
     * Destino da geracao de texto. Implementado por {@link SaidaImprimeOS}.
     */
    public interface Saida {
        /**
         * Writes text at an absolute row and column. The reports always pass column 0 and rows
         * they count themselves.
         */
        void say(int row, int col, String texto);
        /**
         * Current printer row, read right after cabecalho to find the first free row below the
         * header.
         */
        int linha();
        void novaPagina();
        /**
         * Prints the page header for a width: 80-column reports pass 80 and compressed ones pass
         * 136.
         */
        void cabecalho(int largura);
        /**
         * Row limit that every paging check in the reports compares against.
         */
        int linhasPorPagina();
        /**
         * Control strings that switch between normal and compressed print. linha and linhaComp
         * send one before each line.
         */
        String normal();
        String comprimido();
    }

    /** Itens (verbas) da folha de um colaborador, proventos primeiro. */
    private List<Item> itens(Filtro f, int mat) throws SQLException {
        // Runs one query per employee, keyed by company, branch, period, payroll type and the
        // given registration. It copies the rows through emMemoria and keeps null quantities or
        // values as null in each Item.
        List<Item> r = new ArrayList<Item>();
        PreparedStatement ps = con.prepareStatement("SELECT I.CODVERBA, V.DESCVERBA, I.QTDITEMFOLHA, I.VLRITEMFOLHA, "
            + "I.NATITEMFOLHA FROM RHFOLHAITEM I "
            + "JOIN RHVERBA V ON V.CODEMP=I.CODEMPVE AND V.CODFILIAL=I.CODFILIALVE AND V.CODVERBA=I.CODVERBA "
            + "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.PERIODO=? AND I.TIPOFOLHA=? AND I.MATCOLAB=? "
            + "ORDER BY I.NATITEMFOLHA DESC, I.CODVERBA");
        ps.setInt(1, f.codEmp);
        ps.setInt(2, f.codFilial);
        ps.setString(3, f.periodo);
        ps.setString(4, f.tipo);
        ps.setInt(5, mat);
        ResultSet rs = emMemoria(ps);
        while (rs.next()) {
            Item it = new Item();
            it.cod = rs.getInt(1);
            it.desc = rs.getString(2);
            it.qtd = rs.getBigDecimal(3);
            it.valor = rs.getBigDecimal(4);
            it.provento = "P".equals(rs.getString(5));
            r.add(it);
        }
        rs.close();
        ps.close();
        return r;
    }

    /** Linha precedida do modo normal ou comprimido da impressora. */
    private void linha(Saida s, int lin, String texto) { s.say(lin, 0, s.normal()); s.say(lin, 0, texto); }
    /**
     * Both helpers write the mode string and then the text at column 0 of the same row, so every
     * line carries its own print mode.
     */
    private void linhaComp(Saida s, int lin, String texto) { s.say(lin, 0, s.comprimido()); s.say(lin, 0, texto); }

    // ================================================================ 1. RECIBO
    public int recibo(Saida s, Filtro f) throws SQLException {
        // Selects 21 columns read by position below: 1-6 identify the employee, 7-10 hold bank
        // details, 11-20 hold salary, totals, bases and taxes, and 21 holds the birth date.
        // Changing the column list means renumbering every rs.get call.
        PreparedStatement ps = prepara("SELECT F.MATCOLAB, C.NOMECOLAB, C.DTADMISSAO, FU.DESCFUNC, "
            + "FU.CBOFUNC, D.DESCDEP, C.CODBANCO, C.AGENCIACOLAB, C.CONTACOLAB, C.DVCONTACOLAB, "
            + "F.SALBASEFOLHA, F.TOTPROVFOLHA, F.TOTDESCFOLHA, F.VLRLIQFOLHA, F.BASEINSSFOLHA, "
            + "F.VLRINSSFOLHA, F.BASEIRRFFOLHA, F.VLRIRRFFOLHA, F.BASEFGTSFOLHA, F.VLRFGTSFOLHA, "
            + "C.DTNASCCOLAB ",
            "ORDER BY " + orderBy(f, false), f);
        ResultSet rs = emMemoria(ps);
        int total = 0;
        // A period starting "03" gives 3, which is later compared with the birth month. Non-digit
        // characters here throw NumberFormatException.
        int mesPer = Integer.parseInt(f.periodo.substring(0, 2));
        // Next free row on the current page. It is kept across loop iterations, so several slips
        // can share one page.
        int proxima = 0;

        // Cada recibo e montado como lista de linhas e so entao escrito, quebrando a
        // pagina quando o recibo inteiro nao cabe no restante dela.
        while (rs.next()) {
            List<String> L = new ArrayList<String>();
            List<Item> its = itens(f, rs.getInt(1));
            String cnpj = f.cnpj == null ? "" : f.cnpj;

            // Every slip line is exactly 80 characters. Borders are "+" plus 78 dashes plus "+",
            // and text lines are "| " plus 76 columns plus " |", for example 53 for the company
            // name and 23 for the CNPJ.
            L.add("+" + rep('-', 78) + "+");
            L.add("| " + esq(f.razaoEmpresa, 53) + dir(cnpj.length() == 0 ? "" : "CNPJ " + cnpj, 23) + " |");
            L.add("| " + esq("RECIBO DE PAGAMENTO", 40)
                  + dir("Compet. " + f.competencia + "  Folha " + f.tipoDesc, 36) + " |");
            if (f.situacao.length() > 0) L.add("| " + esq("*** " + f.situacao + " ***", 76) + " |");
            L.add("+" + rep('-', 78) + "+");
            // The admission date stays blank when null.
            String adm = rs.getDate(3) == null ? "" : DATA.format(rs.getDate(3));
            L.add("| " + esq("Matr.: " + String.format("%05d", rs.getInt(1)) + "  Nome: " + rs.getString(2), 56)
                  + dir("Admissao: " + adm, 20) + " |");
            L.add("| " + esq("Funcao: " + (rs.getString(4) == null ? "" : rs.getString(4).trim()), 35)
                  + esq("CBO: " + (rs.getString(5) == null ? "" : rs.getString(5).trim()), 14)
                  + esq("Depto.: " + (rs.getString(6) == null ? "" : rs.getString(6).trim()), 27) + " |");
            // Item grid widths 4, 34, 9, 14 and 13, plus six borders, add up to 80.
            L.add("+----+" + rep('-', 34) + "+" + rep('-', 9) + "+" + rep('-', 14) + "+" + rep('-', 13) + "+");
            L.add("|Cod.|" + centro("Descricao", 34) + "|" + centro("Referenc.", 9) + "|" + centro("Proventos", 14) + "|" + centro("Descontos", 13) + "|");
            L.add("+----+" + rep('-', 34) + "+" + rep('-', 9) + "+" + rep('-', 14) + "+" + rep('-', 13) + "+");
            // At least eight item rows are printed, padded with blank rows, so slips with few
            // items keep the same height. More items make the slip taller.
            int linhasItens = Math.max(8, its.size());
            for (int i = 0; i < linhasItens; i++) {
                if (i < its.size()) {
                    Item it = its.get(i);
                    // The reference column stays empty for null or zero quantities. Each amount
                    // goes to Proventos or Descontos according to provento.
                    String ref = it.qtd == null || it.qtd.signum() == 0 ? "" : dinheiro(it.qtd);
                    L.add("|" + dir(String.format("%03d", it.cod), 4) + "|" + esq(it.desc, 34) + "|"
                          + dir(ref, 9) + "|" + dir(it.provento ? dinheiro(it.valor) : "", 14) + "|"
                          + dir(it.provento ? "" : dinheiro(it.valor), 13) + "|");
                } else {
                    L.add("|    |" + rep(' ', 34) + "|" + rep(' ', 9) + "|" + rep(' ', 14) + "|" + rep(' ', 13) + "|");
                }
            }
            L.add("+----+" + rep('-', 34) + "+" + rep('-', 9) + "+" + rep('-', 14) + "+" + rep('-', 13) + "+");
            // The width 49 spans code, description and reference with their inner borders
            // (4+1+34+1+9), so totals sit under Proventos and Descontos. The 64 below adds the
            // 14-wide Proventos column and its border.
            L.add("|" + dir("Totais ", 49) + "|" + dir(dinheiro(rs.getBigDecimal(12)), 14) + "|" + dir(dinheiro(rs.getBigDecimal(13)), 13) + "|");
            L.add("|" + dir("LIQUIDO A RECEBER ", 64) + "|" + dir(dinheiro(rs.getBigDecimal(14)), 13) + "|");
            // Bases block: query columns 11, 15, 19, 20, 17 and 18, in that order, in six cells of
            // 13 and 12 that again total 80.
            L.add("+" + rep('-', 13) + "+" + rep('-', 12) + "+" + rep('-', 12) + "+" + rep('-', 12) + "+" + rep('-', 12) + "+" + rep('-', 12) + "+");
            L.add("|" + centro("Sal.Base", 13) + "|" + centro("Base INSS", 12) + "|" + centro("Base FGTS", 12) + "|" + centro("FGTS mes", 12) + "|" + centro("Base IRRF", 12) + "|" + centro("IRRF", 12) + "|");
            L.add("|" + dir(dinheiro(rs.getBigDecimal(11)), 13) + "|" + dir(dinheiro(rs.getBigDecimal(15)), 12) + "|" + dir(dinheiro(rs.getBigDecimal(19)), 12) + "|" + dir(dinheiro(rs.getBigDecimal(20)), 12) + "|" + dir(dinheiro(rs.getBigDecimal(17)), 12) + "|" + dir(dinheiro(rs.getBigDecimal(18)), 12) + "|");
            L.add("+" + rep('-', 13) + "+" + rep('-', 12) + "+" + rep('-', 12) + "+" + rep('-', 12) + "+" + rep('-', 12) + "+" + rep('-', 12) + "+");

            // Joins bank, agency and account with "/", adding "-" and the check digit only when
            // present. If every part is null or blank only separators remain, which the check
            // below clears: all null gives "//" and then "".
            String banco = (rs.getString(7) == null ? "" : rs.getString(7).trim()) + "/"
                + (rs.getString(8) == null ? "" : rs.getString(8).trim()) + "/"
                + (rs.getString(9) == null ? "" : rs.getString(9).trim())
                + (rs.getString(10) == null ? "" : "-" + rs.getString(10).trim());
            // java.sql.Date.toString gives yyyy-mm-dd, so characters 5-7 are the birth month,
            // compared with mesPer padded to two digits. A null birth date never matches.
            boolean aniv = rs.getDate(21) != null && rs.getDate(21).toString().substring(5, 7).equals(String.format("%02d", mesPer));
            if (banco.replace("/", "").replace("-", "").trim().length() == 0) banco = "";
            L.add("| " + esq(banco.length() == 0 ? "" : "Banco/Ag./Conta: " + banco, 55) + esq(aniv ? "FELIZ ANIVERSARIO!" : "", 21) + " |");
            // Blank or null observations add no line, so slip height varies with f.obs.
            for (String o : f.obs) if (o != null && o.trim().length() > 0) L.add("| " + esq(o, 76) + " |");
            L.add("| " + esq("Recebi a importancia liquida discriminada neste recibo.   Data: ___/___/_____", 76) + " |");
            L.add("| " + rep(' ', 76) + " |");
            L.add("| " + esq("                                    ________________________________________", 76) + " |");
            L.add("| " + esq("                                              Assinatura do colaborador", 76) + " |");
            L.add("+" + rep('-', 78) + "+");

            // Uma linha em branco separa os recibos na pagina.
            int altura = L.size() + 1;
            // Breaks the page only when something is already on it, so a slip taller than the page
            // still starts at row 0 instead of forcing an empty page. With 64 rows and 36-row
            // slips (35 lines plus the gap), the slips go at 0 and 36, and the third would need 72
            // > 64, so it opens a new page.
            if (proxima > 0 && proxima + altura > s.linhasPorPagina()) {
                s.novaPagina();
                proxima = 0;
            }
            // Slip lines go to consecutive rows from proxima. The separator row is only skipped,
            // never written.
            for (int i = 0; i < L.size(); i++) linha(s, proxima + i, L.get(i));
            proxima += altura;
            total++;
        }
        rs.close();
        ps.close();
        // Returns the number of slips printed.
        return total;
    }

    // ============================================================== 2. FERIAS
    public int ferias(Saida s, Filtro f) throws SQLException {
        // Builds its own statement because vacation rows come from RHFERIAS, keyed by
        // PERIODOCALCFERIAS, with no payroll type. Cancelled entries (SITFERIAS 'C') are excluded,
        // and an employee's several periods come in start order. When the end date is null the
        // query computes start plus days minus one, so 30 days from the 1st end on the 30th.
        PreparedStatement ps = con.prepareStatement(
            "SELECT F.MATCOLAB, C.NOMECOLAB, C.DTADMISSAO, FU.DESCFUNC, FU.CBOFUNC, D.DESCDEP, "
            + "F.DTINIAQUIS, F.DTFIMAQUIS, F.DTINIGOZO, COALESCE(F.DTFIMGOZO, F.DTINIGOZO + F.DIASGOZO - 1), "
            + "F.DIASGOZO, F.DIASABONO, F.VLRFERIAS, F.VLRMEDIAFERIAS, F.VLRTERCOFERIAS, F.VLRABONOFERIAS, "
            + "F.VLRTERCOABONOFERIAS FROM RHFERIAS F "
            + "JOIN RHCOLABORADOR C ON C.CODEMP=F.CODEMP AND C.CODFILIAL=F.CODFILIAL AND C.MATCOLAB=F.MATCOLAB "
            + "LEFT JOIN RHFUNCAO FU ON FU.CODEMP=C.CODEMPFO AND FU.CODFILIAL=C.CODFILIALFO AND FU.CODFUNC=C.CODFUNC "
            + "LEFT JOIN RHDEPTO D ON D.CODEMP=C.CODEMPDP AND D.CODFILIAL=C.CODFILIALDP AND D.CODDEP=C.CODDEP "
            + "WHERE F.CODEMP=? AND F.CODFILIAL=? AND F.PERIODOCALCFERIAS=? AND F.SITFERIAS<>'C' "
            + "AND F.MATCOLAB BETWEEN ? AND ? AND (?=0 OR C.CODDEP=?) AND (?=0 OR C.CODCC=?) "
            + "ORDER BY " + orderBy(f, false) + ", F.DTINIGOZO");
        // Nine parameters are bound in placeholder order. f.tipo is not used in this query.
        int i = 1;
        ps.setInt(i++, f.codEmp);
        ps.setInt(i++, f.codFilial);
        ps.setString(i++, f.periodo);
        ps.setInt(i++, f.matIni);
        ps.setInt(i++, f.matFim);
        ps.setInt(i++, f.codDep);
        ps.setInt(i++, f.codDep);
        ps.setInt(i++, f.codCC);
        ps.setInt(i++, f.codCC);
        ResultSet rs = emMemoria(ps);
        int total = 0;
        int proxima = 0;
        while (rs.next()) {
            List<String> L = new ArrayList<String>();
            String cnpj = f.cnpj == null ? "" : f.cnpj;
            // fimGozo comes from the COALESCE column and is used below without a null check, as
            // are the dates in columns 7 to 9. Those columns are expected to be filled.
            Date fimGozo = rs.getDate(10);
            // The return date is the day after the last vacation day: 86,400,000 ms is 24 hours,
            // so a leave ending on the 30th returns on the 31st.
            Date retorno = new Date(fimGozo.getTime() + 86400000L);
            int diasAbono = rs.getInt(12);
            L.add("+" + rep('-', 78) + "+");
            L.add("| " + esq(f.razaoEmpresa, 53) + dir(cnpj.length() == 0 ? "" : "CNPJ " + cnpj, 23) + " |");
            L.add("| " + esq("AVISO E RECIBO DE FERIAS", 40) + dir("Compet. pagto " + f.competencia, 36) + " |");
            L.add("+" + rep('-', 78) + "+");
            String adm = rs.getDate(3) == null ? "" : DATA.format(rs.getDate(3));
            L.add("| " + esq("Matr.: " + String.format("%05d", rs.getInt(1)) + "  Nome: " + rs.getString(2), 56) + dir("Admissao: " + adm, 20) + " |");
            L.add("| " + esq("Funcao: " + (rs.getString(4) == null ? "" : rs.getString(4).trim()), 35)
                  + esq("CBO: " + (rs.getString(5) == null ? "" : rs.getString(5).trim()), 14)
                  + esq("Depto.: " + (rs.getString(6) == null ? "" : rs.getString(6).trim()), 27) + " |");
            L.add("+" + rep('-', 78) + "+");
            L.add("| " + esq("Periodo aquisitivo: " + DATA.format(rs.getDate(7)) + " a " + DATA.format(rs.getDate(8)), 76) + " |");
            L.add("| " + esq("Periodo de gozo....: " + DATA.format(rs.getDate(9)) + " a " + DATA.format(fimGozo)
                  + "   Dias de gozo: " + rs.getInt(11) + "   Abono: " + (diasAbono > 0 ? String.valueOf(diasAbono) + " dia(s)" : "nao"), 76) + " |");
            L.add("| " + esq("Retorno ao trabalho em: " + DATA.format(retorno), 76) + " |");
            L.add("| " + rep(' ', 76) + " |");
            L.add("| " + esq("AVISO: suas ferias serao concedidas no periodo acima, devendo o colaborador", 76) + " |");
            L.add("| " + esq("retornar ao trabalho na data indicada. Pagamento ate 2 dias antes do inicio.", 76) + " |");
            L.add("| " + esq("Ciente em ___/___/_____   ________________________________", 76) + " |");
            // The value grid of 40, 12 and 24 plus four borders is 80 wide. The total label spans
            // 53 = 40+1+12.
            String sep = "+" + rep('-', 40) + "+" + rep('-', 12) + "+" + rep('-', 24) + "+";
            L.add(sep);
            L.add("|" + centro("Descricao", 40) + "|" + centro("Referenc.", 12) + "|" + centro("Valor", 24) + "|");
            L.add(sep);
            // Labels line up with query columns 13 to 17. ref shows days only on the first and
            // fourth rows.
            String[] rot = { "Ferias gozadas", "Media de variaveis nas ferias", "1/3 constitucional de ferias",
                             "Abono pecuniario (indenizatorio)", "1/3 sobre o abono (indenizatorio)" };
            String[] ref = { rs.getInt(11) + " dias", "", "", diasAbono > 0 ? diasAbono + " dias" : "", "" };
            BigDecimal tot = BigDecimal.ZERO;
            // Null amounts are left out of the total and printed blank. Zero amounts are printed
            // blank but still added.
            for (int k = 0; k < 5; k++) {
                BigDecimal v = rs.getBigDecimal(13 + k);
                if (v != null) tot = tot.add(v);
                L.add("|" + esq(rot[k], 40) + "|" + dir(ref[k], 12) + "|" + dir(v == null || v.signum() == 0 ? "" : dinheiro(v), 24) + "|");
            }
            L.add(sep);
            L.add("|" + dir("TOTAL BRUTO DAS FERIAS ", 53) + "|" + dir(dinheiro(tot), 24) + "|");
            L.add("+" + rep('-', 78) + "+");
            L.add("| " + esq("INSS e IRRF sobre ferias, 1/3 e media sao descontados na folha de " + f.competencia + ".", 76) + " |");
            for (String o : f.obs) if (o != null && o.trim().length() > 0) L.add("| " + esq(o, 76) + " |");
            L.add("| " + esq("Recebi a importancia discriminada neste recibo.   Data: ___/___/_____", 76) + " |");
            L.add("| " + rep(' ', 76) + " |");
            L.add("| " + esq("                                    ________________________________________", 76) + " |");
            L.add("| " + esq("                                              Assinatura do colaborador", 76) + " |");
            L.add("+" + rep('-', 78) + "+");

            int altura = L.size() + 1;
            // Uses the same paging rule as recibo: it breaks only when the page already holds
            // something and the notice plus its blank row would pass linhasPorPagina.
            if (proxima > 0 && proxima + altura > s.linhasPorPagina()) { s.novaPagina(); proxima = 0; }
            for (int k = 0; k < L.size(); k++) linha(s, proxima + k, L.get(k));
            proxima += altura;
            total++;
        }
        rs.close();
        ps.close();
        // Returns the number of notices, which exceeds the employee count when one employee has
        // several periods.
        return total;
    }

    // ===================================================== 3. FOLHA SINTETICA
    private void cabecalhoSintetica(Saida s, int[] y) {
        // Prints the page header, then three compressed lines (rule, titles, rule) starting one
        // row below where the header ended. It stores the next free row in y[0], so a header
        // ending at row 5 leaves y[0] at 9.
        s.cabecalho(136);
        int l = s.linha() + 1;
        linhaComp(s, l, rep('-', 135));
        // Column widths are "Matr. " (6) plus 28 for the name, giving 34, then 12, 13, 13, 13, 11,
        // 11 and 11 with single spaces. The employee, subtotal and total lines reuse these widths.
        linhaComp(s, l + 1, "Matr. " + esq("Colaborador", 28) + dir("Salario", 12) + " " + dir("Proventos", 13)
              + " " + dir("Descontos", 13) + " " + dir("Liquido", 13) + " " + dir("INSS", 11) + " "
              + dir("IRRF", 11) + " " + dir("FGTS", 11));
        linhaComp(s, l + 2, rep('-', 135));
        y[0] = l + 3;
    }

    public int folhaSintetica(Saida s, Filtro f) throws SQLException {
        // porDepto true forces department order, so each department's rows arrive together, which
        // the break logic below relies on. A null department is labelled 'SEM DEPARTAMENTO', and
        // the seven amounts are read from positions 4 to 10.
        PreparedStatement ps = prepara("SELECT F.MATCOLAB, C.NOMECOLAB, "
            + "COALESCE(D.DESCDEP,'SEM DEPARTAMENTO'), F.SALBASEFOLHA, F.TOTPROVFOLHA, F.TOTDESCFOLHA, "
            + "F.VLRLIQFOLHA, F.VLRINSSFOLHA, F.VLRIRRFFOLHA, F.VLRFGTSFOLHA ",
            "ORDER BY " + orderBy(f, true), f);
        ResultSet rs = emMemoria(ps);
        // A one-element array, so cabecalhoSintetica and subtotal can advance the same row
        // counter.
        int[] y = new int[1];
        boolean primeira = true;
        String depto = null;
        // sub holds running department totals and tot the grand totals. Both use the column order
        // salary, earnings, discounts, net, INSS, IRRF, FGTS.
        BigDecimal[] sub = zeros(7), tot = zeros(7);
        int qSub = 0, qTot = 0;
        int limite = s.linhasPorPagina();

        while (rs.next()) {
            String d = rs.getString(3);
            // The header is printed on the first row rather than before the loop, so an empty
            // result prints nothing.
            if (primeira) { cabecalhoSintetica(s, y); primeira = false; }
            // On a department change, the previous department's subtotal is written and its
            // accumulators are reset. On the first row depto is null, so nothing is written.
            if (depto != null && !depto.equals(d)) {
                subtotal(s, y, depto, qSub, sub);
                sub = zeros(7);
                qSub = 0;
            }
            if (depto == null || !depto.equals(d)) {
                // A department heading needs room for itself and at least one employee row. With
                // limit 64 and y[0] at 62, 64 >= 64 forces a new page and header first.
                if (y[0] + 2 >= limite) { s.novaPagina(); cabecalhoSintetica(s, y); }
                linhaComp(s, y[0]++, "Departamento: " + d.trim());
                depto = d;
            }
            // Each employee row needs y[0] below limite - 1, or a new page with header follows.
            // The department heading is not repeated on the continuation page.
            if (y[0] >= limite - 1) { s.novaPagina(); cabecalhoSintetica(s, y); }
            BigDecimal[] v = { rs.getBigDecimal(4), rs.getBigDecimal(5), rs.getBigDecimal(6),
                               rs.getBigDecimal(7), rs.getBigDecimal(8), rs.getBigDecimal(9), rs.getBigDecimal(10) };
            linhaComp(s, y[0]++, String.format("%05d", rs.getInt(1)) + " " + esq(rs.getString(2), 28)
                  + dir(dinheiro(v[0]), 12) + " " + dir(dinheiro(v[1]), 13) + " " + dir(dinheiro(v[2]), 13)
                  + " " + dir(dinheiro(v[3]), 13) + " " + dir(dinheiro(v[4]), 11) + " "
                  + dir(dinheiro(v[5]), 11) + " " + dir(dinheiro(v[6]), 11));
            // add is called on every amount, so these columns are expected to be non-null.
            // dinheiro alone would print a null as blank.
            for (int i = 0; i < 7; i++) { sub[i] = sub[i].add(v[i]); tot[i] = tot[i].add(v[i]); }
            qSub++;
            qTot++;
        }
        rs.close();
        ps.close();
        // An empty result returns 0 here, before any subtotal or total is written.
        if (primeira) return 0;
        // The last department's subtotal is written only here, since no later change triggers it.
        subtotal(s, y, depto, qSub, sub);
        // Needs y[0] + 8 below limite to hold the six closing rows: rule, grand total, two skipped
        // rows, signature line and names.
        if (y[0] + 8 >= limite) { s.novaPagina(); cabecalhoSintetica(s, y); }
        linhaComp(s, y[0]++, rep('=', 135));
        linhaComp(s, y[0]++, esq("TOTAL GERAL - " + qTot + " colaborador(es)", 34) + dir(dinheiro(tot[0]), 12)
              + " " + dir(dinheiro(tot[1]), 13) + " " + dir(dinheiro(tot[2]), 13) + " " + dir(dinheiro(tot[3]), 13)
              + " " + dir(dinheiro(tot[4]), 11) + " " + dir(dinheiro(tot[5]), 11) + " " + dir(dinheiro(tot[6]), 11));
        // Skips two blank rows before the signature line.
        y[0] += 2;
        linhaComp(s, y[0]++, "Data: ___/___/_____        ______________________________        ______________________________");
        // Twenty-eight leading spaces and a 38-wide first name place the two names under the
        // underscore runs above, which start at columns 27 and 65.
        linhaComp(s, y[0]++, "                            " + esq(f.assin1, 38) + f.assin2);
        // Returns the number of employee rows, summed over all departments.
        return qTot;
    }

    /**
     * Writes the subtotal line with its employee count, aligned to the header widths (34 for the
     * label), then a rule, advancing y[0] by two.
     */
    private void subtotal(Saida s, int[] y, String depto, int q, BigDecimal[] sub) {
        linhaComp(s, y[0]++, esq("Subtotal - " + q + " colaborador(es)", 34) + dir(dinheiro(sub[0]), 12)
              + " " + dir(dinheiro(sub[1]), 13) + " " + dir(dinheiro(sub[2]), 13) + " " + dir(dinheiro(sub[3]), 13)
              + " " + dir(dinheiro(sub[4]), 11) + " " + dir(dinheiro(sub[5]), 11) + " " + dir(dinheiro(sub[6]), 11));
        linhaComp(s, y[0]++, rep('-', 135));
    }

    /**
     * Returns a fresh array of n zeros. Each BigDecimal add returns a new value, so the shared
     * ZERO is never altered.
     */
    private BigDecimal[] zeros(int n) {
        BigDecimal[] r = new BigDecimal[n];
        for (int i = 0; i < n; i++) r[i] = BigDecimal.ZERO;
        return r;
    }

    // ===================================================== 4. FOLHA ANALITICA
    public int folhaAnalitica(Saida s, Filtro f) throws SQLException {
        // Thirteen columns are read by position: registration, name, function and department, then
        // earnings, discounts and net in 5 to 7 and bases and taxes in 8 to 13.
        PreparedStatement ps = prepara("SELECT F.MATCOLAB, C.NOMECOLAB, FU.DESCFUNC, D.DESCDEP, "
            + "F.TOTPROVFOLHA, F.TOTDESCFOLHA, F.VLRLIQFOLHA, F.BASEINSSFOLHA, F.VLRINSSFOLHA, "
            + "F.BASEIRRFFOLHA, F.VLRIRRFFOLHA, F.BASEFGTSFOLHA, F.VLRFGTSFOLHA ",
            "ORDER BY " + orderBy(f, false), f);
        ResultSet rs = emMemoria(ps);
        int[] y = new int[1];
        boolean primeira = true;
        int q = 0;
        BigDecimal tProv = BigDecimal.ZERO, tDesc = BigDecimal.ZERO, tLiq = BigDecimal.ZERO;
        int limite = s.linhasPorPagina();

        while (rs.next()) {
            // Runs one extra query per employee. itens returns earnings before discounts, and the
            // split keeps that order within each half.
            List<Item> its = itens(f, rs.getInt(1));
            List<Item> pv = new ArrayList<Item>(), ds = new ArrayList<Item>();
            for (Item it : its) (it.provento ? pv : ds).add(it);
            // The block writes a rule, a name line, max(earnings, discounts) item rows and two
            // summary lines, so it uses max + 4 rows, while the check reserves max + 6. Five
            // earnings and three discounts give altura 11 for a 9-row block.
            int altura = 3 + Math.max(pv.size(), ds.size()) + 3;
            // The first employee gets a header without an eject. Later employees eject only when
            // their block would reach limite.
            if (primeira) {
                s.cabecalho(136);
                y[0] = s.linha() + 1;
                primeira = false;
            } else if (y[0] + altura >= limite) {
                s.novaPagina();
                s.cabecalho(136);
                y[0] = s.linha() + 1;
            }
            linhaComp(s, y[0]++, rep('-', 135));
            linhaComp(s, y[0]++, String.format("%05d", rs.getInt(1)) + " " + esq(rs.getString(2), 32)
                  + "  Funcao: " + esq(rs.getString(3), 30) + "  Depto.: " + esq(rs.getString(4), 30));
            int topo = y[0];
            int n = Math.max(pv.size(), ds.size());
            // proventos na metade esquerda, descontos na direita
            for (int i = 0; i < n; i++) {
                // The locals esq and dir share names with the padding methods. Calls such as
                // esq(it.desc, 28) still reach the methods, because Java keeps method and variable
                // names apart.
                String esq = rep(' ', 66), dir = "";
                if (i < pv.size()) {
                    Item it = pv.get(i);
                    // Earnings cell: 3 for the code, a space, 28 for the description, a space, 9
                    // for quantity, a space, 14 for value and 3 spaces, 60 characters in all.
                    esq = String.format("%03d", it.cod) + " " + esq(it.desc, 28) + " "
                          + dir(it.qtd == null || it.qtd.signum() == 0 ? "" : dinheiro(it.qtd), 9) + " "
                          + dir(dinheiro(it.valor), 14) + "   ";
                }
                if (i < ds.size()) {
                    Item it = ds.get(i);
                    dir = String.format("%03d", it.cod) + " " + esq(it.desc, 28) + " "
                          + dir(it.qtd == null || it.qtd.signum() == 0 ? "" : dinheiro(it.qtd), 9) + " "
                          + dir(dinheiro(it.valor), 14);
                }
                // esq trims and pads the left half to 66, so the discount side always starts at
                // column 66, even on rows with no earning.
                linhaComp(s, y[0]++, esq(esq, 66) + dir);
            }
            linhaComp(s, y[0]++, esq("Total proventos: " + dinheiro(rs.getBigDecimal(5)), 34)
                  + esq("Total descontos: " + dinheiro(rs.getBigDecimal(6)), 34) + "LIQUIDO: " + dinheiro(rs.getBigDecimal(7)));
            linhaComp(s, y[0]++, "Base INSS " + dinheiro(rs.getBigDecimal(8)) + "  INSS " + dinheiro(rs.getBigDecimal(9))
                  + "  Base IRRF " + dinheiro(rs.getBigDecimal(10)) + "  IRRF " + dinheiro(rs.getBigDecimal(11))
                  + "  Base FGTS " + dinheiro(rs.getBigDecimal(12)) + "  FGTS " + dinheiro(rs.getBigDecimal(13)));
            // The totals use add directly, so columns 5 to 7 must not be null here.
            tProv = tProv.add(rs.getBigDecimal(5));
            tDesc = tDesc.add(rs.getBigDecimal(6));
            tLiq = tLiq.add(rs.getBigDecimal(7));
            q++;
        }
        rs.close();
        ps.close();
        // An empty result returns 0 with nothing printed.
        if (primeira) return 0;
        // The closing rule and total take two rows, and this check keeps a margin of five.
        if (y[0] + 5 >= limite) { s.novaPagina(); s.cabecalho(136); y[0] = s.linha() + 1; }
        linhaComp(s, y[0]++, rep('=', 135));
        linhaComp(s, y[0]++, "TOTAL GERAL - " + q + " colaborador(es)   Proventos: " + dinheiro(tProv)
              + "   Descontos: " + dinheiro(tDesc) + "   Liquido: " + dinheiro(tLiq));
        // Returns the number of employees listed.
        return q;
    }

    // ===================================================== 5. RESUMO VERBA
    public int resumoVerba(Saida s, Filtro f) throws SQLException {
        // Groups every pay item of the filtered employees by code, description and nature.
        // COUNT(*) is the number of item rows in each group, and the sums cover quantity and
        // value.
        String sql = "SELECT I.CODVERBA, V.DESCVERBA, I.NATITEMFOLHA, COUNT(*), SUM(I.QTDITEMFOLHA), SUM(I.VLRITEMFOLHA) "
            + "FROM RHFOLHACOLAB F "
            + "JOIN RHCOLABORADOR C ON C.CODEMP=F.CODEMP AND C.CODFILIAL=F.CODFILIAL AND C.MATCOLAB=F.MATCOLAB "
            + "JOIN RHFOLHAITEM I ON I.CODEMP=F.CODEMP AND I.CODFILIAL=F.CODFILIAL AND I.PERIODO=F.PERIODO "
            + "AND I.TIPOFOLHA=F.TIPOFOLHA AND I.MATCOLAB=F.MATCOLAB "
            + "JOIN RHVERBA V ON V.CODEMP=I.CODEMPVE AND V.CODFILIAL=I.CODFILIALVE AND V.CODVERBA=I.CODVERBA "
            + "WHERE F.CODEMP=? AND F.CODFILIAL=? AND F.PERIODO=? AND F.TIPOFOLHA=? AND F.MATCOLAB BETWEEN ? AND ? "
            + "AND (?=0 OR C.CODDEP=?) AND (?=0 OR C.CODCC=?) "
            + "GROUP BY I.CODVERBA, V.DESCVERBA, I.NATITEMFOLHA ORDER BY I.NATITEMFOLHA DESC, I.CODVERBA";
        // The ten filter parameters are bound in the same order as prepara, since this WHERE
        // clause repeats the DE_COLAB filters over different joins.
        PreparedStatement ps = con.prepareStatement(sql);
        int i = 1;
        ps.setInt(i++, f.codEmp);
        ps.setInt(i++, f.codFilial);
        ps.setString(i++, f.periodo);
        ps.setString(i++, f.tipo);
        ps.setInt(i++, f.matIni);
        ps.setInt(i++, f.matFim);
        ps.setInt(i++, f.codDep);
        ps.setInt(i++, f.codDep);
        ps.setInt(i++, f.codCC);
        ps.setInt(i++, f.codCC);
        ResultSet rs = emMemoria(ps);
        int[] y = new int[1];
        boolean primeira = true;
        BigDecimal prov = BigDecimal.ZERO, desc = BigDecimal.ZERO;
        int n = 0;
        int limite = s.linhasPorPagina();
        while (rs.next()) {
            // The header is printed on the first row and again whenever y[0] reaches limite - 1.
            // Only the repeat ejects, so the report does not start with an empty page.
            if (primeira || y[0] >= limite - 1) {
                if (!primeira) s.novaPagina();
                s.cabecalho(80);
                y[0] = s.linha() + 1;
                // Widths 6, 30, 8, 6, 11 and 14 with single spaces make 79 characters, matching
                // the 79-dash rule.
                linha(s, y[0]++, esq("Cod.", 6) + esq("Verba", 30) + " " + esq("Tipo", 8) + " "
                          + dir("Colab.", 6) + " " + dir("Referencia", 11) + " " + dir("Valor", 14));
                linha(s, y[0]++, rep('-', 79));
                primeira = false;
            }
            boolean p = "P".equals(rs.getString(3));
            BigDecimal v = rs.getBigDecimal(6);
            // The reference column is blank when the summed quantity is null, zero or equal to the
            // item count. compareTo ignores scale, so 12 items of quantity 1.00 sum to 12.00,
            // equal 12, and show nothing.
            linha(s, y[0]++, String.format("%03d", rs.getInt(1)) + "   " + esq(rs.getString(2), 30) + " "
                  + esq(p ? "Provento" : "Desconto", 8) + " " + dir(rs.getInt(4) + "", 6) + " "
                  + dir(rs.getBigDecimal(5) == null || rs.getBigDecimal(5).signum() == 0
                        || rs.getBigDecimal(5).compareTo(new BigDecimal(rs.getInt(4))) == 0
                        ? "" : dinheiro(rs.getBigDecimal(5)), 11) + " " + dir(dinheiro(v), 14));
            // Any nature other than "P" counts as a discount. v must be non-null for add.
            if (p) prov = prov.add(v); else desc = desc.add(v);
            n++;
        }
        rs.close();
        ps.close();
        if (primeira) return 0;
        if (y[0] + 5 >= limite) { s.novaPagina(); s.cabecalho(80); y[0] = s.linha() + 1; }
        linha(s, y[0]++, rep('=', 79));
        linha(s, y[0]++, dir("Total de proventos:", 50) + dir(dinheiro(prov), 20));
        linha(s, y[0]++, dir("Total de descontos:", 50) + dir(dinheiro(desc), 20));
        // Net is earnings minus discounts, so 10.000,00 and 2.500,00 print 7.500,00.
        linha(s, y[0]++, dir("LIQUIDO DA FOLHA:", 50) + dir(dinheiro(prov.subtract(desc)), 20));
        // Returns the number of pay-item lines, not of employees.
        return n;
    }

    // ===================================================== 6. RESUMO DEPTO
    public int resumoDepto(Saida s, Filtro f) throws SQLException {
        // Groups by department description, so departments sharing a description are merged.
        // Employees without a department fall into one group labelled 'SEM DEPARTAMENTO'. COUNT(*)
        // counts payroll rows per group.
        PreparedStatement ps = con.prepareStatement("SELECT COALESCE(D.DESCDEP,'SEM DEPARTAMENTO'), COUNT(*), "
            + "SUM(F.TOTPROVFOLHA), SUM(F.TOTDESCFOLHA), SUM(F.VLRLIQFOLHA), SUM(F.VLRINSSFOLHA), "
            + "SUM(F.VLRIRRFFOLHA), SUM(F.VLRFGTSFOLHA) FROM RHFOLHACOLAB F "
            + "JOIN RHCOLABORADOR C ON C.CODEMP=F.CODEMP AND C.CODFILIAL=F.CODFILIAL AND C.MATCOLAB=F.MATCOLAB "
            + "LEFT JOIN RHFUNCAO FU ON FU.CODEMP=C.CODEMPFO AND FU.CODFILIAL=C.CODFILIALFO AND FU.CODFUNC=C.CODFUNC "
            + "LEFT JOIN RHDEPTO D ON D.CODEMP=C.CODEMPDP AND D.CODFILIAL=C.CODFILIALDP AND D.CODDEP=C.CODDEP "
            + "WHERE F.CODEMP=? AND F.CODFILIAL=? AND F.PERIODO=? AND F.TIPOFOLHA=? AND F.MATCOLAB BETWEEN ? AND ? "
            + "AND (?=0 OR C.CODDEP=?) AND (?=0 OR C.CODCC=?) GROUP BY D.DESCDEP ORDER BY D.DESCDEP");
        // Binds the same ten filter values as prepara, in the same order.
        int i = 1;
        ps.setInt(i++, f.codEmp);
        ps.setInt(i++, f.codFilial);
        ps.setString(i++, f.periodo);
        ps.setString(i++, f.tipo);
        ps.setInt(i++, f.matIni);
        ps.setInt(i++, f.matFim);
        ps.setInt(i++, f.codDep);
        ps.setInt(i++, f.codDep);
        ps.setInt(i++, f.codCC);
        ps.setInt(i++, f.codCC);
        ResultSet rs = emMemoria(ps);
        int[] y = new int[1];
        boolean primeira = true;
        BigDecimal[] tot = zeros(6);
        int qt = 0;
        int limite = s.linhasPorPagina();
        while (rs.next()) {
            // The header appears on the first row and again at limite - 1. Only the repeat ejects.
            if (primeira || y[0] >= limite - 1) {
                if (!primeira) s.novaPagina();
                s.cabecalho(136);
                y[0] = s.linha() + 1;
                linhaComp(s, y[0]++, esq("Departamento", 36) + dir("Colab.", 6) + " " + dir("Proventos", 14) + " "
                      + dir("Descontos", 14) + " " + dir("Liquido", 14) + " " + dir("INSS", 12) + " "
                      + dir("IRRF", 12) + " " + dir("FGTS", 12));
                linhaComp(s, y[0]++, rep('-', 135));
                primeira = false;
            }
            BigDecimal[] v = { rs.getBigDecimal(3), rs.getBigDecimal(4), rs.getBigDecimal(5),
                               rs.getBigDecimal(6), rs.getBigDecimal(7), rs.getBigDecimal(8) };
            // Row widths are 36 and 6, then three 14s and three 12s separated by spaces, matching
            // the header.
            linhaComp(s, y[0]++, esq(rs.getString(1), 36) + dir(rs.getInt(2) + "", 6) + " "
                  + dir(dinheiro(v[0]), 14) + " " + dir(dinheiro(v[1]), 14) + " " + dir(dinheiro(v[2]), 14) + " "
                  + dir(dinheiro(v[3]), 12) + " " + dir(dinheiro(v[4]), 12) + " " + dir(dinheiro(v[5]), 12));
            for (int k = 0; k < 6; k++) tot[k] = tot[k].add(v[k]);
            // qt sums the group counts, so the method returns the number of employees, not of
            // department lines.
            qt += rs.getInt(2);
        }
        rs.close();
        ps.close();
        if (primeira) return 0;
        linhaComp(s, y[0]++, rep('=', 135));
        linhaComp(s, y[0]++, esq("TOTAL", 36) + dir(qt + "", 6) + " " + dir(dinheiro(tot[0]), 14)
              + " " + dir(dinheiro(tot[1]), 14) + " " + dir(dinheiro(tot[2]), 14) + " "
              + dir(dinheiro(tot[3]), 12) + " " + dir(dinheiro(tot[4]), 12) + " " + dir(dinheiro(tot[5]), 12));
        return qt;
    }

    // ===================================================== adaptador (ImprimeOS)
    /**
     * Saida que delega say/pRow/impCab/eject ao ImprimeOS.
     */
    public static class SaidaImprimeOS implements Saida {
        private final ImprimeOS imp;
        private final int linPag;

        public SaidaImprimeOS(ImprimeOS imp) {
            this.imp = imp;
            // Keeps one row less than verifLinPag reports. Every paging check in the reports
            // compares against this value.
            this.linPag = imp.verifLinPag() - 1;
        }

        public void say(int row, int col, String texto) { imp.say(row, col, texto); }
        public int linha() { return imp.pRow(); }
        /**
         * The page counter is incremented before the eject.
         */
        public void novaPagina() { imp.incPags(); imp.eject(); }
        /**
         * Passes the width unchanged, with true as the second argument.
         */
        public void cabecalho(int largura) { imp.impCab(largura, true); }
        public int linhasPorPagina() { return linPag; }
        public String normal() { return imp.normal(); }
        public String comprimido() { return imp.comprimido(); }
    }

}
