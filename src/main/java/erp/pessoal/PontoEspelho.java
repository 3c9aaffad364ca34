/*
 * Builds the time-sheet data for a company and branch over a date range. carrega first reads the
 * period's holidays, then the employees who have status AD or EF or any punch in the range, and
 * turns each employee's shift row into a PontoCalc.Param. It then fills that Param's leave map
 * from leave and vacation records, and only after that runs PontoCalc.lerMarcas and
 * PontoCalc.calcula to get the Resumo. A single holiday map is shared by every employee. linhas
 * needs the list carrega returns, with each resumo filled, and flattens it into a CachedRowSet
 * with one row per employee-day, using observacao for the notes text.
 */
package erp.pessoal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * Monta o espelho de ponto (uma linha por colaborador-dia).
 */
public class PontoEspelho {

    /**
     * Holds one employee's header fields, the Param passed to calcula and the Resumo it returned;
     * feriados maps a noon-normalized date to its holiday description, which observacao reads.
     */
    public static class ColabPonto {
        public int mat;
        public String nome = "", funcao = "", depto = "";
        public java.util.Date admissao;
        public boolean horista;
        public PontoCalc.Param param;
        public PontoCalc.Resumo resumo;
        public Map<java.util.Date, String> feriados = new HashMap<java.util.Date, String>();
    }

    /**
     * A null or unknown leave type code falls back to the generic "Afastado" label; the code is
     * trimmed before it is compared.
     */
    private static String descAfastamento(String tipo) {
        if (tipo == null) return "Afastado";
        String t = tipo.trim();
        if ("DO".equals(t)) return "Afast. doença";
        if ("AC".equals(t)) return "Acid. trabalho";
        if ("MA".equals(t)) return "Licença matern.";
        if ("PA".equals(t)) return "Licença patern.";
        if ("LP".equals(t)) return "Licença-prêmio";
        if ("LS".equals(t)) return "Licença s/ venc.";
        return "Afastado";
    }

    /** Marca dia a dia o intervalo informado, sem sobrescrever marca ja posta (ferias/afastamentos). */
    private static void marca(Map<java.util.Date, String> mapa, java.util.Date de, java.util.Date ate,
            String desc, java.util.Date ini, java.util.Date fim) {
        // Clamps the leave to the report window: it starts at the later of de and ini and ends at
        // fim when ate is null or after fim. Example: a leave from the 28th with no end, in a
        // period from the 1st to the 31st, marks the 28th through the 31st. If de is after that
        // end, nothing is marked.
        Calendar c = new GregorianCalendar();
        c.setTime(PontoCalc.dia(de.before(ini) ? ini : de));
        java.util.Date ultimo = PontoCalc.dia((ate == null || ate.after(fim)) ? fim : ate);
        while (!c.getTime().after(ultimo)) {
            java.util.Date d = c.getTime();
            // The first description written for a day wins. carrega marks leaves before vacations,
            // so a day covered by both keeps the leave text.
            if (!mapa.containsKey(d)) mapa.put(d, desc);
            c.add(Calendar.DATE, 1);
        }
    }

    public static List<ColabPonto> carrega(Connection con, int codEmp, int codFilial,
            java.sql.Date ini, java.sql.Date fim, Integer mat) throws SQLException {
        List<ColabPonto> r = new ArrayList<ColabPonto>();

        // feriados do periodo
        Map<java.util.Date, String> feriados = new HashMap<java.util.Date, String>();
        PreparedStatement psF = con.prepareStatement("SELECT DATAFER, DESCFER FROM SGFERIADO"
                + " WHERE CODEMP=? AND DATAFER BETWEEN ? AND ?");
        try {
            psF.setInt(1, codEmp); psF.setDate(2, ini); psF.setDate(3, fim);
            ResultSet rf = psF.executeQuery();
            // Keys go through PontoCalc.dia so they equal the Dia.data values that calcula builds.
            // A null description becomes "Feriado".
            while (rf.next())
                feriados.put(PontoCalc.dia(rf.getDate(1)),
                        rf.getString(2) == null ? "Feriado" : rf.getString(2).trim());
            rf.close();
        } finally { psF.close(); }

        // colaboradores com status AD/EF ou com batida no periodo
        PreparedStatement ps = con.prepareStatement(new StringBuilder(
                "SELECT C.MATCOLAB, C.NOMECOLAB, C.DTADMISSAO, C.TIPOPAGCOLAB, FU.DESCFUNC, D.DESCDEP,"
                + " T.NHSTURNO, T.TOLENTRADA, T.TOLSAIDA"
                + " FROM RHCOLABORADOR C"
                + " LEFT JOIN RHFUNCAO FU ON FU.CODEMP=C.CODEMPFO AND FU.CODFILIAL=C.CODFILIALFO AND FU.CODFUNC=C.CODFUNC"
                + " LEFT JOIN RHDEPTO D ON D.CODEMP=C.CODEMPDP AND D.CODFILIAL=C.CODFILIALDP AND D.CODDEP=C.CODDEP"
                + " LEFT JOIN RHTURNO T ON T.CODEMP=C.CODEMPTO AND T.CODFILIAL=C.CODFILIALTO AND T.CODTURNO=C.CODTURNO"
                + " WHERE C.CODEMP=? AND C.CODFILIAL=?").append(mat == null ? "" : " AND C.MATCOLAB=?")
                .append(" AND (C.STATUSCOLAB IN ('AD','EF') OR EXISTS (SELECT 1 FROM RHPONTO P"
                        + " WHERE P.CODEMP=C.CODEMP AND P.CODFILIAL=C.CODFILIAL AND P.MATCOLAB=C.MATCOLAB"
                        + " AND P.DTPT BETWEEN ? AND ?)) ")
                .append("ORDER BY C.NOMECOLAB, C.MATCOLAB").toString());
        List<ColabPonto> lista = new ArrayList<ColabPonto>();
        try {
            // The optional MATCOLAB placeholder shifts the date parameters. Without mat they are
            // at 3 and 4; with mat they are at 4 and 5.
            int i = 1;
            ps.setInt(i++, codEmp); ps.setInt(i++, codFilial);
            if (mat != null) ps.setInt(i++, mat);
            ps.setDate(i++, ini); ps.setDate(i++, fim);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ColabPonto c = new ColabPonto();
                c.mat = rs.getInt(1);
                c.nome = rs.getString(2) == null ? "" : rs.getString(2).trim();
                c.admissao = rs.getDate(3);
                // The employee counts as hourly-paid only when the trimmed pay type is exactly
                // "H"; null counts as not hourly-paid.
                c.horista = "H".equals(rs.getString(4) == null ? "" : rs.getString(4).trim());
                c.funcao = rs.getString(5) == null ? "" : rs.getString(5).trim();
                c.depto = rs.getString(6) == null ? "" : rs.getString(6).trim();
                c.param = new PontoCalc.Param();
                // The shift length is read as hours and converted to minutes, so 6 gives 360.
                // getInt returns 0 for SQL NULL, so a missing or zero shift falls back to 480.
                c.param.esperadoDiaMin = rs.getInt(7) > 0 ? rs.getInt(7) * 60 : 480;
                // The entry and exit tolerances are added into one value, and NULLs read as 0. A
                // total of 0 turns off the tolerance rule in calcula.
                c.param.toleranciaMin = rs.getInt(8) + rs.getInt(9);
                c.param.horista = c.horista;
                c.param.admissao = c.admissao;
                // Every employee gets the same map instance. Param.feriados is that map's keySet
                // view, so it matches the calculation's holiday test to the map's dates.
                c.feriados = feriados;
                c.param.feriados = feriados.keySet();
                lista.add(c);
            }
            rs.close();
        } finally { ps.close(); }

        // afastamentos e ferias (exceto situacao 'C') marcam os dias do colaborador
        for (ColabPonto c : lista) {
            // Leaves overlap the window when they start on or before fim and either have no end or
            // end on or after ini. The statement is prepared once per employee.
            PreparedStatement pa = con.prepareStatement(
                    "SELECT DTINIAFAST, DTFIMAFAST, TIPOAFAST FROM RHAFASTAMENTO"
                    + " WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=?"
                    + " AND DTINIAFAST<=? AND (DTFIMAFAST IS NULL OR DTFIMAFAST>=?)");
            try {
                pa.setInt(1, codEmp); pa.setInt(2, codFilial); pa.setInt(3, c.mat);
                pa.setDate(4, fim); pa.setDate(5, ini);
                ResultSet ra = pa.executeQuery();
                while (ra.next())
                    marca(c.param.afastados, ra.getDate(1), ra.getDate(2),
                            descAfastamento(ra.getString(3)), ini, fim);
                ra.close();
            } finally { pa.close(); }

            // A vacation with no end date ends at its start plus DIASGOZO minus one, or lasts one
            // day when DIASGOZO is null. For example, 15 days from the 10th end on the 24th.
            // Records with status 'C' are excluded.
            PreparedStatement pf = con.prepareStatement(
                    "SELECT DTINIGOZO, COALESCE(DTFIMGOZO, DTINIGOZO + COALESCE(DIASGOZO,1) - 1)"
                    + " FROM RHFERIAS WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND SITFERIAS<>'C'"
                    + " AND DTINIGOZO IS NOT NULL AND DTINIGOZO<=?"
                    + " AND COALESCE(DTFIMGOZO, DTINIGOZO + COALESCE(DIASGOZO,1) - 1)>=?");
            try {
                pf.setInt(1, codEmp); pf.setInt(2, codFilial); pf.setInt(3, c.mat);
                pf.setDate(4, fim); pf.setDate(5, ini);
                ResultSet rf2 = pf.executeQuery();
                while (rf2.next())
                    marca(c.param.afastados, rf2.getDate(1), rf2.getDate(2), "Férias", ini, fim);
                rf2.close();
            } finally { pf.close(); }

            // This must run after both marking loops, because calcula looks up p.afastados for
            // each day to suppress absences, lateness and overtime.
            c.resumo = PontoCalc.calcula(PontoCalc.lerMarcas(con, codEmp, codFilial, c.mat, ini, fim),
                    ini, fim, c.param);
            r.add(c);
        }
        return r;
    }

    /** Texto curto para a coluna Observação. */
    public static String observacao(ColabPonto c, PontoCalc.Dia d) {
        // Only one note is shown per day, and the checks run in priority order: before admission,
        // leave, incomplete punches, absence, holiday, Sunday, then overtime punches.
        if (d.antesAdmissao) return "Antes da admissão";
        if (d.afastamento != null) return d.afastamento;
        String fer = c.feriados.get(d.data);
        if (d.incompleto) return "Marcação incompleta";
        if (d.falta) return "FALTA";
        if (fer != null) return d.extra100Min > 0 ? "Feriado trabalhado" : "Feriado";
        if (d.domingo) return d.extra100Min > 0 ? "Domingo trabalhado" : "Domingo";
        // Overtime is shown as "Extra HH:MM-HH:MM". A missing side is blank because hora returns
        // "" for -1.
        if (d.marcas[PontoCalc.H1] >= 0 || d.marcas[PontoCalc.H2] >= 0)
            return "Extra " + PontoCalc.hora(d.marcas[PontoCalc.H1])
                    + "-" + PontoCalc.hora(d.marcas[PontoCalc.H2]);
        return "";
    }

    /** Empacota tudo em CachedRowSet (uma linha por colaborador-dia). */
    public static ResultSet linhas(List<ColabPonto> lista) throws SQLException {
        // nomes and tipos are parallel arrays of 24 columns. The value array built for each row
        // must follow the same order, since the update loop picks the setter by tipos[i].
        String[] nomes = {"MATCOLAB", "NOMECOLAB", "FUNCAO", "DEPTO", "ADMISSAO", "HORISTA",
                "DATA", "DIASEM", "E1", "S1", "E2", "S2", "H1", "H2",
                "TRAB", "EX50", "EX100", "ATRASO", "TRABMIN", "EX50MIN", "EX100MIN", "ATRASOMIN",
                "FALTA", "OBS"};
        int[] tipos = {
                Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.DATE, Types.VARCHAR,
                Types.DATE, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER,
                Types.VARCHAR };

        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        md.setColumnCount(nomes.length);
        for (int i = 0; i < nomes.length; i++) {
            md.setColumnName(i + 1, nomes[i]);
            md.setColumnLabel(i + 1, nomes[i]);
            md.setColumnType(i + 1, tipos[i]);
            // Every column is declared nullable so a missing admission date can be stored with
            // updateNull.
            md.setNullable(i + 1, ResultSetMetaData.columnNullable);
        }
        CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
        crs.setMetaData(md);

        for (int ic = lista.size() - 1; ic >= 0; ic--) {
            ColabPonto c = lista.get(ic);
            for (int id = c.resumo.dias.size() - 1; id >= 0; id--) {
                PontoCalc.Dia d = c.resumo.dias.get(id);
                // The int fields are autoboxed to Integer, which the update loop needs for its
                // cast. The absence flag is written as 1 or 0.
                Object[] v = {
                    c.mat, c.nome, c.funcao, c.depto,
                    c.admissao == null ? null : new java.sql.Date(c.admissao.getTime()),
                    c.horista ? "S" : "N",
                    new java.sql.Date(d.data.getTime()), d.nomeDia(),
                    PontoCalc.hora(d.marcas[PontoCalc.E1]), PontoCalc.hora(d.marcas[PontoCalc.S1]),
                    PontoCalc.hora(d.marcas[PontoCalc.E2]), PontoCalc.hora(d.marcas[PontoCalc.S2]),
                    PontoCalc.hora(d.marcas[PontoCalc.H1]), PontoCalc.hora(d.marcas[PontoCalc.H2]),
                    PontoCalc.duracao(d.trabalhadoMin), PontoCalc.duracao(d.extra50Min),
                    PontoCalc.duracao(d.extra100Min), PontoCalc.duracao(d.atrasoMin),
                    d.trabalhadoMin, d.extra50Min, d.extra100Min,
                    d.atrasoMin,
                    d.falta ? 1 : 0, observacao(c, d)
                };
                crs.moveToInsertRow();
                for (int i = 0; i < v.length; i++) {
                    // Chooses the setter from the declared column type. Only the admission date
                    // can be null here, because hora, duracao and observacao all return strings.
                    if (v[i] == null) crs.updateNull(i + 1);
                    else if (tipos[i] == Types.INTEGER) crs.updateInt(i + 1, (Integer) v[i]);
                    else if (tipos[i] == Types.DATE) crs.updateDate(i + 1, (java.sql.Date) v[i]);
                    else crs.updateString(i + 1, (String) v[i]);
                }
                // After insertRow the cursor is sent back from the insert row, so the next
                // moveToInsertRow starts from a normal position.
                crs.insertRow();
                crs.moveToCurrentRow();
            }
        }
        // Rewinds the cursor so the caller's first next() lands on the first row.
        crs.beforeFirst();
        return crs;
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance, which is not
     * thread-safe, is shared between callers.
     */
    public static String data(java.util.Date d) {
        return new SimpleDateFormat("dd/MM/yyyy").format(d);
    }
}
