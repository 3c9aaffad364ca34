package erp.pessoal;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * Ficha Financeira (ANUAL): compila as verbas de cada colaborador mes a mes (jan-dez) +
 * 13o salario, mais as bases de calculo e o deposito de FGTS por mes. Para cada verba no
 * ano, a celula do mes recebe o VLRITEMFOLHA correspondente ao TIPOFOLHA (mensal -> coluna
 * do mes; 13o salario -> coluna 13o).
 *
 * Estrutura das linhas de cada ficha:
 *   - H           : "PROVENTOS"
 *   - P           : verbas de proventos (colunas mensais + 13o)
 *   - T           : "TOTAL DE PROVENTOS"
 *   - H           : "DESCONTOS"
 *   - D           : verbas de descontos
 *   - T           : "TOTAL DE DESCONTOS"
 *   - T           : "LIQUIDO" = proventos - descontos (por coluna)
 *   - H           : "BASES E ENCARGOS"
 *   - B           : bases do INSS/IRRF/FGTS + FGTS de deposito
 */
public class FichaFinanceira {

    public static final int COL_13 = 12;                       // indice da coluna do 13o salario
    public static final String[] NOMES_COL = {"Jan","Fev","Mar","Abr","Mai","Jun","Jul","Ago","Set","Out","Nov","Dez","13º"};

    /** Uma linha do relatorio: verba, base, total ou cabecalho de secao, com o valor de cada mes. */
    public static class Linha {
        public String tipo;                    // 'P' proventos, 'D' descontos, 'B' base/encargo, 'T' total, 'H' secao
        public String codigo = "";
        public String descricao = "";
        public BigDecimal[] v = new BigDecimal[13]; // jan..dez + 13o (null = vazio)

        public BigDecimal total() {
            BigDecimal t = null;
            // The result is null when every column is null. A line that only has zeros entered
            // through soma still returns a value.
            for (BigDecimal x : v) if (x != null) t = (t == null ? x : t.add(x));
            return t;
        }
        /**
         * Adding a null is ignored, so an empty cell stays null until the first real value
         * arrives.
         */
        void soma(int col, BigDecimal valor) {
            if (valor == null) return;
            v[col] = (v[col] == null ? valor : v[col].add(valor));
        }
    }

    public static class Ficha {
        public int mat;
        public String nome = "";
        public String funcao = "";
        public String depto = "";
        public java.util.Date admissao;
        public int ano;
        public List<Linha> linhas = new ArrayList<>();
    }

    /** Coluna (0..12) de um (tipofolha, mes): folha de 13o vai para a coluna 13o. */
    public static int coluna(String tipoFolha, int mes) {
        // A regular folha maps month 1..12 to column 0..11, so March goes to 2. Any 13o folha
        // always goes to column 12. A month outside 1..12 would give an index outside the array.
        return CalculoFolha.ehDecimo(tipoFolha) ? COL_13 : mes - 1;
    }

    /**
     * Both null and any zero value become null, so a zero is shown as an empty cell rather than as
     * 0,00.
     */
    private static BigDecimal zeroNulo(BigDecimal v) { return (v == null || v.signum() == 0) ? null : v; }

    /**
     * Carrega a ficha financeira anual. mat==null -> todos os colaboradores da filial
     * (filtrados por codDep quando diferente de 0).
     *
     * @param incluirAbertas se false, so considera folhas fechadas (SITFOLHA='F')
     */
    public static List<Ficha> carrega(Connection con, int codEmp, int codFilial, int ano,
                                      Integer mat, Integer codDep, boolean incluirAbertas) throws SQLException {
        // LinkedHashMap keeps the name order of the query, so the result list comes out ordered by
        // name and then by matricula.
        Map<Integer, Ficha> fichas = new LinkedHashMap<>();
        PreparedStatement ps = con.prepareStatement(
            "SELECT C.MATCOLAB, C.NOMECOLAB, C.DTADMISSAO, FU.DESCFUNC, D.DESCDEP"
            + " FROM RHCOLABORADOR C"
            + " LEFT JOIN RHFUNCAO FU ON FU.CODEMP=C.CODEMPFO AND FU.CODFILIAL=C.CODFILIALFO AND FU.CODFUNC=C.CODFUNC"
            + " LEFT JOIN RHDEPTO D ON D.CODEMP=C.CODEMPDP AND D.CODFILIAL=C.CODFILIALDP AND D.CODDEP=C.CODDEP"
            + " WHERE C.CODEMP=? AND C.CODFILIAL=?"
            + (mat == null ? "" : " AND C.MATCOLAB=?")
            + ((codDep == null || codDep == 0) ? "" : " AND C.CODDEP=?")
            + " ORDER BY C.NOMECOLAB, C.MATCOLAB");
        try {
            int i = 1; ps.setInt(i++, codEmp); ps.setInt(i++, codFilial);
            if (mat != null) ps.setInt(i++, mat);
            if (codDep != null && codDep != 0) ps.setInt(i++, codDep);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Ficha f = new Ficha();
                f.mat = rs.getInt(1);
                f.nome = rs.getString(2) == null ? "" : rs.getString(2).trim();
                f.admissao = rs.getDate(3);
                f.funcao = rs.getString(4) == null ? "" : rs.getString(4).trim();
                f.depto = rs.getString(5) == null ? "" : rs.getString(5).trim();
                f.ano = ano;
                fichas.put(f.mat, f);
            }
            rs.close();
        } finally { ps.close(); }

        // Without this filter, folhas that are still open are included in the totals.
        String filtroSit = incluirAbertas ? "" : " AND F.SITFOLHA='F'";
        String filtroMat = (mat == null ? "" : " AND I.MATCOLAB=?");

        // Verbas compiladas mes a mes, somando por verba (uma linha por verba).
        // NATITEMFOLHA ('P'/'D') vai na chave de agrupamento: a mesma verba com naturezas
        // diferentes gera duas linhas separadas, uma em PROVENTOS e outra em DESCONTOS.
        Map<Integer, Map<String, Linha>> verbas = new LinkedHashMap<>();
        ps = con.prepareStatement(
            "SELECT T.MATCOLAB, T.CODVERBA, T.DESCVERBA, T.NAT, T.TIPOFOLHA, T.MES, SUM(T.VLR)"
            + " FROM (SELECT I.MATCOLAB, I.CODVERBA, V.DESCVERBA, I.NATITEMFOLHA AS NAT,"
            + " I.TIPOFOLHA, CAST(SUBSTRING(I.PERIODO FROM 1 FOR 2) AS INTEGER) AS MES,"
            + " I.VLRITEMFOLHA AS VLR"
            + " FROM RHFOLHAITEM I"
            + " JOIN RHFOLHA F ON F.CODEMP=I.CODEMP AND F.CODFILIAL=I.CODFILIAL"
            + " AND F.PERIODO=I.PERIODO AND F.TIPOFOLHA=I.TIPOFOLHA"
            + " JOIN RHVERBA V ON V.CODEMP=I.CODEMPVE AND V.CODFILIAL=I.CODFILIALVE AND V.CODVERBA=I.CODVERBA"
            + " WHERE I.CODEMP=? AND I.CODFILIAL=? AND SUBSTRING(I.PERIODO FROM 3 FOR 4)=?"
            + filtroMat + filtroSit + ") T"
            + " GROUP BY T.MATCOLAB, T.CODVERBA, T.DESCVERBA, T.NAT, T.TIPOFOLHA, T.MES"
            + " ORDER BY T.MATCOLAB, T.NAT DESC, T.CODVERBA");
        try {
            // The year is compared as text against characters 3..6 of PERIODO, so it must be four
            // digits.
            int i = 1; ps.setInt(i++, codEmp); ps.setInt(i++, codFilial); ps.setString(i++, String.valueOf(ano));
            if (mat != null) ps.setInt(i++, mat);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Integer m = rs.getInt(1);
                // Items of colaboradores that are absent from the first query, such as those of
                // another department, are skipped here. This keeps the department filter effective
                // even though this query does not filter by CODDEP.
                if (!fichas.containsKey(m)) continue;
                Map<String, Linha> mapa = verbas.get(m);
                if (mapa == null) { mapa = new LinkedHashMap<>(); verbas.put(m, mapa); }
                // A null nature is treated as a provento, so the line always lands in one of the
                // two sections and never drops out of both.
                String nat = rs.getString(4) == null ? "P" : rs.getString(4).trim();
                // The key is the nature followed by a zero-padded six-digit code, for example
                // "P000012". This way the same verba with different natures stays in two separate
                // lines, and the key cannot collide across natures.
                String chave = nat + String.format("%06d", rs.getInt(2));
                Linha l = mapa.get(chave);
                if (l == null) {
                    l = new Linha();
                    l.tipo = nat;
                    l.codigo = String.format("%03d", rs.getInt(2));
                    l.descricao = rs.getString(3) == null ? "" : rs.getString(3).trim();
                    mapa.put(chave, l);
                }
                // The month comes from the first two characters of PERIODO and is only used when
                // the folha is not a 13o folha. Any 13o folha goes to column 12 whatever its
                // month.
                int col = coluna(rs.getString(5).trim(), rs.getInt(6));
                l.soma(col, rs.getBigDecimal(7));
            }
            rs.close();
        } finally { ps.close(); }

        // Bases e encargos mensais (FGTS de deposito tambem entra aqui)
        Map<Integer, Linha[]> bases = new LinkedHashMap<>();   // 4 linhas: base INSS, base IRRF, base FGTS, FGTS deposito
        ps = con.prepareStatement(
            "SELECT T.MATCOLAB, T.TIPOFOLHA, T.MES, SUM(T.BI), SUM(T.BR), SUM(T.BF), SUM(T.VF)"
            + " FROM (SELECT I.MATCOLAB, I.TIPOFOLHA, CAST(SUBSTRING(I.PERIODO FROM 1 FOR 2) AS INTEGER) AS MES,"
            + " I.BASEINSSFOLHA AS BI, I.BASEIRRFFOLHA AS BR, I.BASEFGTSFOLHA AS BF, I.VLRFGTSFOLHA AS VF"
            + " FROM RHFOLHACOLAB I"
            + " JOIN RHFOLHA F ON F.CODEMP=I.CODEMP AND F.CODFILIAL=I.CODFILIAL"
            + " AND F.PERIODO=I.PERIODO AND F.TIPOFOLHA=I.TIPOFOLHA"
            + " WHERE I.CODEMP=? AND I.CODFILIAL=? AND SUBSTRING(I.PERIODO FROM 3 FOR 4)=?"
            + filtroMat + filtroSit + ") T"
            + " GROUP BY T.MATCOLAB, T.TIPOFOLHA, T.MES");
        try {
            int i = 1; ps.setInt(i++, codEmp); ps.setInt(i++, codFilial); ps.setString(i++, String.valueOf(ano));
            if (mat != null) ps.setInt(i++, mat);
            ResultSet rs = ps.executeQuery();
            String[] nomes = {"Base de cálculo do INSS", "Base de cálculo do IRRF", "Base de cálculo do FGTS", "FGTS do mês (depósito)"};
            while (rs.next()) {
                Integer m = rs.getInt(1);
                if (!fichas.containsKey(m)) continue;
                Linha[] b = bases.get(m);
                if (b == null) {
                    b = new Linha[4];
                    for (int k = 0; k < 4; k++) { b[k] = new Linha(); b[k].tipo = "B"; b[k].descricao = nomes[k]; }
                    bases.put(m, b);
                }
                int col = coluna(rs.getString(2).trim(), rs.getInt(3));
                // Columns 4..7 of the query feed the four base lines in order. Zero sums become
                // null before they are added.
                for (int k = 0; k < 4; k++) b[k].soma(col, zeroNulo(rs.getBigDecimal(4 + k)));
            }
            rs.close();
        } finally { ps.close(); }

        List<Ficha> r = new ArrayList<>();
        for (Ficha f : fichas.values()) {
            Map<String, Linha> mapa = verbas.get(f.mat);
            // A colaborador with only bases and no verba in the year produces no ficha at all.
            if (mapa == null) continue;                        // sem lancamento no ano
            // constroi as linhas H (secoes), P (proventos), D (descontos), T (totais) e B (bases)
            Linha totP = new Linha(); totP.tipo = "T"; totP.descricao = "TOTAL DE PROVENTOS";
            Linha totD = new Linha(); totD.tipo = "T"; totD.descricao = "TOTAL DE DESCONTOS";
            Linha liq  = new Linha(); liq.tipo = "T"; liq.descricao = "LÍQUIDO";
            Linha hP = new Linha(); hP.tipo = "H"; hP.descricao = "PROVENTOS";
            f.linhas.add(hP);
            for (Linha l : mapa.values())
                if ("P".equals(l.tipo)) {
                    f.linhas.add(l);
                    for (int c = 0; c < 13; c++) totP.soma(c, l.v[c]);
                }
            f.linhas.add(totP);
            Linha hD = new Linha(); hD.tipo = "H"; hD.descricao = "DESCONTOS";
            f.linhas.add(hD);
            for (Linha l : mapa.values())
                if ("D".equals(l.tipo)) {
                    f.linhas.add(l);
                    for (int c = 0; c < 13; c++) totD.soma(c, l.v[c]);
                }
            f.linhas.add(totD);
            // Liquido = proventos - descontos, coluna a coluna
            for (int c = 0; c < 13; c++) {
                BigDecimal p = totP.v[c] == null ? BigDecimal.ZERO : totP.v[c];
                BigDecimal d = totD.v[c] == null ? BigDecimal.ZERO : totD.v[c];
                // A net value of zero, or both totals empty, leaves the cell empty. For example,
                // 1000 in proventos minus 1000 in descontos shows as blank.
                liq.v[c] = zeroNulo(p.subtract(d));
            }
            f.linhas.add(liq);
            Linha[] b = bases.get(f.mat);
            // The bases section only appears when the colaborador has at least one RHFOLHACOLAB
            // row in the year.
            if (b != null) {
                Linha hB = new Linha(); hB.tipo = "H"; hB.descricao = "BASES E ENCARGOS";
                f.linhas.add(hB);
                for (Linha l : b) f.linhas.add(l);         // mantem a linha mesmo zerada
            }
            r.add(f);
        }
        return r;
    }

    /** Achata para o formato do relatorio. */
    public static ResultSet linhas(List<Ficha> fichas) throws SQLException {
        String[] nomes = {"MATCOLAB","NOMECOLAB","FUNCAO","DEPTO","ADMISSAO","ANO","SEQ","TIPO","CODIGO","DESCRICAO",
                          "M01","M02","M03","M04","M05","M06","M07","M08","M09","M10","M11","M12","M13","TOTAL"};
        int[] tipos = new int[nomes.length];
        for (int i = 0; i < nomes.length; i++) {
            // Columns 10 and above (M01..M13 and TOTAL) are decimals. MATCOLAB, ANO and SEQ are
            // integers, ADMISSAO is a date, and everything else is text.
            tipos[i] = (i >= 10) ? java.sql.Types.DECIMAL
                     : (i == 0 || i == 5 || i == 6) ? java.sql.Types.INTEGER
                     : (i == 4) ? java.sql.Types.DATE
                     : java.sql.Types.VARCHAR;
        }
        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        md.setColumnCount(nomes.length);
        for (int i = 0; i < nomes.length; i++) {
            md.setColumnName(i+1, nomes[i]); md.setColumnLabel(i+1, nomes[i]);
            md.setColumnType(i+1, tipos[i]); md.setNullable(i+1, ResultSetMetaData.columnNullable);
            if (tipos[i] == java.sql.Types.DECIMAL) { md.setPrecision(i+1, 15); md.setScale(i+1, 2); }
        }
        CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
        crs.setMetaData(md);

        // TOTAL (coluna 24) = soma M01..M13 da linha; vazio nas linhas de secao (H).
        for (int fi = fichas.size() - 1; fi >= 0; fi--) {
            Ficha f = fichas.get(fi);
            for (int li = f.linhas.size() - 1; li >= 0; li--) {
                Linha l = f.linhas.get(li);
                crs.moveToInsertRow();
                crs.updateInt(1, f.mat);
                crs.updateString(2, f.nome);
                crs.updateString(3, f.funcao);
                crs.updateString(4, f.depto);
                if (f.admissao == null) crs.updateNull(5); else crs.updateDate(5, new java.sql.Date(f.admissao.getTime()));
                crs.updateInt(6, f.ano);
                // SEQ is the position of the line within the fiche, starting at 0, and it keeps
                // the section order of carrega.
                crs.updateInt(7, li);
                crs.updateString(8, l.tipo);
                crs.updateString(9, l.codigo);
                crs.updateString(10, l.descricao);
                for (int c = 0; c < 13; c++)
                    if (l.v[c] == null) crs.updateNull(11 + c); else crs.updateBigDecimal(11 + c, l.v[c]);
                BigDecimal t = l.total();
                // Section lines get no TOTAL, and neither does any line with no values at all.
                if (t == null || "H".equals(l.tipo)) crs.updateNull(24); else crs.updateBigDecimal(24, t);
                crs.insertRow();
                crs.moveToCurrentRow();
            }
        }
        // The cursor is returned before the first row so that the caller can start iterating with
        // next().
        crs.beforeFirst();
        return crs;
    }
}
