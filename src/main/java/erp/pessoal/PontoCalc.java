package erp.pessoal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calculador de ponto. Le as batidas (tabela RHPONTO) dia-a-dia e apura por dia:
 * marcas, horas trabalhadas, faltas, atrasos e horas extras - separando em
 * 50% (segunda a sabado) e 100% (domingo e feriado).
 *
 * Regras (valores padrao de Param):
 *  - jornada padrao de 8h/dia (480 min), sabado conta meia jornada (240) para nao horistas;
 *  - diferencas ate a tolerancia contra o esperado sao desconsideradas;
 *  - falta = dia util (seg-sex, sem feriado) sem nenhuma marcacao;
 *  - trabalhar em domingo/feriado = tudo vira extra a 100%;
 *  - alem da jornada em dia util = extra a 50%.
 *
 * Status das marcacoes (RHPONTO.STATUSPT): E1 entrada, S1 saida almoco,
 * E2 volta almoco, S2 saida final, H1/H2 horas extras.
 */
public class PontoCalc {

    /** Configuracao por colaborador. */
    public static class Param {
        public int esperadoDiaMin = 480;   // jornada padrao (8h)
        public int toleranciaMin  = 0;     // soma das tolerancias (entrada+saida)
        public boolean horista = false;    // horistas ganham so as horas feitas + extras
        public java.util.Date admissao;    // anterior a isso nao conta falta
        public java.util.Set<java.util.Date> feriados = new java.util.HashSet<java.util.Date>();
        /** Dias de afastamento: nunca contam falta. */
        public java.util.Map<java.util.Date, String> afastados = new java.util.HashMap<java.util.Date, String>();
    }

    /** Apuracao completa de um dia. */
    public static class Dia {
        public java.util.Date data;
        public int diaSemana;              // Calendar.DAY_OF_WEEK
        public int[] marcas = {-1, -1, -1, -1, -1, -1};  // minutos do dia; -1 = nao bateu
        public boolean temMarcas;
        public boolean domingo;
        public boolean feriado;
        public boolean antesAdmissao;
        public String afastamento;         // descricao se estava afastado (falta limpa)
        public boolean falta;
        public boolean incompleto;         // marcacao de entrada sem saida (ou saida antes da entrada)
        public int trabalhadoMin;
        public int esperadoMin;
        public int normalMin;    // horas ate a jornada do dia (hora normal)
        public int extra50Min;   // dia util: horas que passaram da jornada
        public int extra100Min;  // domingo/feriado: tudo trabalhado
        public int atrasoMin;
        public String nomeDia() { return DIAS[diaSemana - 1]; }
    }

    public static class Resumo {
        public List<Dia> dias = new ArrayList<Dia>();
        public int trabalhadoMin, normalMin, extra50Min, extra100Min, atrasoMin, faltas, diasTrabalhados;
        public Set<java.util.Date> semanasComFalta = new HashSet<java.util.Date>(); // DSR perdido
        public List<java.util.Date> diasIncompletos = new ArrayList<java.util.Date>();
    }

    public static final int E1 = 0, S1 = 1, E2 = 2, S2 = 3, H1 = 4, H2 = 5;
    public static final String[] STATUS = {"E1", "S1", "E2", "S2", "H1", "H2"};
    private static final String[] DIAS =
            {"Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "S\u00e1b"};

    // --------------------------------------------------------------------

    public static java.util.Date dia(java.util.Date d) {
        // Uses the default time zone; keys from lerMarcas, feriados and afastados must all come
        // through this method so equal days compare equal.
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        // Noon rather than midnight, so a daylight-saving shift of an hour never moves the instant
        // into the previous or next calendar day.
        c.set(Calendar.HOUR_OF_DAY, 12); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Segunda-feira da semana da data (a propria data, se ja for segunda). */
    public static java.util.Date segundaDaSemana(java.util.Date d) {
        Calendar c = new GregorianCalendar();
        c.setTime(dia(d));
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DATE, -1);
        return c.getTime();
    }

    /** Le as batidas do periodo. Cada dia vira um vetor de 6 minutos (-1 = nao bateu). */
    public static Map<java.util.Date, int[]> lerMarcas(Connection con, int codEmp, int codFilial,
            int mat, java.sql.Date ini, java.sql.Date fim) throws SQLException {
        Map<java.util.Date, int[]> r = new HashMap<java.util.Date, int[]>();
        PreparedStatement ps = con.prepareStatement(
                "SELECT DTPT, STATUSPT, HRPT FROM RHPONTO WHERE CODEMP=? AND CODFILIAL=?"
                        + " AND MATCOLAB=? AND DTPT BETWEEN ? AND ? ORDER BY DTPT, HRPT");
        try {
            ps.setInt(1, codEmp); ps.setInt(2, codFilial); ps.setInt(3, mat);
            ps.setDate(4, ini); ps.setDate(5, fim);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int idx = indiceStatus(rs.getString("STATUSPT"));
                // Rows with an unknown status or no time are skipped; a repeated status on the
                // same day keeps the latest one read, since rows come ordered by time.
                if (idx < 0 || rs.getTime("HRPT") == null) continue;
                java.util.Date d = dia(rs.getDate("DTPT"));
                int[] m = r.get(d);
                // A fresh vector is created per day so -1 means the status was not punched that
                // day.
                if (m == null) { m = new int[]{-1, -1, -1, -1, -1, -1}; r.put(d, m); }
                Calendar hc = new GregorianCalendar();
                hc.setTime(rs.getTime("HRPT"));
                // Only hour and minute are kept, so values range 0 to 1439; seconds are discarded.
                m[idx] = hc.get(Calendar.HOUR_OF_DAY) * 60 + hc.get(Calendar.MINUTE);
            }
            rs.close();
        } finally { ps.close(); }
        return r;
    }

    public static int indiceStatus(String status) {
        if (status == null) return -1;
        // Status is trimmed before matching, so padded values from fixed-width columns still
        // match.
        String s = status.trim();
        for (int i = 0; i < STATUS.length; i++) if (STATUS[i].equals(s)) return i;
        return -1;
    }

    private static int periodo(int entrada, int saida) {
        // Missing or reversed pairs contribute zero minutes instead of a negative value.
        return (entrada >= 0 && saida > entrada) ? (saida - entrada) : 0;
    }

    private static boolean periodoIncompleto(int entrada, int saida) {
        boolean e = entrada >= 0, s = saida >= 0;
        // True when exactly one side is present, or both are present and the exit is not after the
        // entry.
        return e != s || (e && s && saida <= entrada);
    }

    /** Apura o periodo dia-a-dia e consolida. */
    public static Resumo calcula(Map<java.util.Date, int[]> marcas, java.util.Date ini,
            java.util.Date fim, Param p) {
        Resumo r = new Resumo();
        Calendar cal = new GregorianCalendar();
        cal.setTime(dia(ini));
        java.util.Date ultimo = dia(fim);
        java.util.Date adm = (p.admissao == null) ? null : dia(p.admissao);

        // Every key is normalised by dia() to noon, so each day's Date here matches the keys of
        // marcas, feriados and afastados only because those were built with dia() too.
        while (!cal.getTime().after(ultimo)) {
            Dia d = new Dia();
            d.data = cal.getTime();
            d.diaSemana = cal.get(Calendar.DAY_OF_WEEK);
            d.domingo = (d.diaSemana == Calendar.SUNDAY);
            d.feriado = p.feriados.contains(d.data);
            d.antesAdmissao = (adm != null && d.data.before(adm));
            d.afastamento = p.afastados.get(d.data);
            int[] m = marcas.get(d.data);
            if (m != null) { System.arraycopy(m, 0, d.marcas, 0, 6); d.temMarcas = true; }
            // Each pair adds only when both marks exist and exit is after entry, e.g.
            // E1=480,S1=720,E2=780,S2=1080 gives 240+300=540 minutes.
            d.trabalhadoMin = periodo(d.marcas[E1], d.marcas[S1])
                    + periodo(d.marcas[E2], d.marcas[S2]) + periodo(d.marcas[H1], d.marcas[H2]);
            // A day counts as incomplete if any pair has only one side, or a side that is not
            // after the entry, e.g. E1=480 with S1=-1, or E2=800 with S2=790.
            d.incompleto = d.temMarcas && (periodoIncompleto(d.marcas[E1], d.marcas[S1])
                    || periodoIncompleto(d.marcas[E2], d.marcas[S2])
                    || periodoIncompleto(d.marcas[H1], d.marcas[H2]));

            // afastamento/antes da admissao: nao conta falta, atraso nem extras
            boolean contaDia = !d.antesAdmissao && d.afastamento == null;
            if (contaDia) {
                if (d.domingo || d.feriado) {
                    // Sunday or holiday: esperadoMin stays 0, no absence is possible and every
                    // worked minute is 100% overtime.
                    d.extra100Min = d.trabalhadoMin;  // domingo/feriado: tudo 100%
                } else {
                    boolean sabado = (d.diaSemana == Calendar.SATURDAY);
                    // Saturday expects 240 minutes only for non-hourly staff; an hourly worker
                    // keeps the full daily expectation on Saturday.
                    d.esperadoMin = sabado && !p.horista ? 240 : p.esperadoDiaMin;
                    if (!d.temMarcas) {
                        if (!sabado) {          // sabado sem marcacao nao conta falta
                            d.falta = true;
                            r.faltas++;
                            // The week is keyed by its Monday, so several absences in one week add
                            // only one entry to the set.
                            r.semanasComFalta.add(segundaDaSemana(d.data));
                        }
                    } else {
                        int trab = d.trabalhadoMin;
                        // tolerancia de ponto: pequenas diferencas contra o esperado viram "em dia"
                        if (!d.incompleto && p.toleranciaMin > 0
                                && Math.abs(trab - d.esperadoMin) <= p.toleranciaMin) {
                            // Example: expected 480, tolerance 10, worked 472 or 489 becomes 480,
                            // so neither lateness nor overtime is counted; incomplete days never
                            // get this rounding.
                            trab = d.esperadoMin;
                        }
                        if (p.horista) {
                            // horista ganha so as horas realmente feitas: ate a jornada e normal
                            d.normalMin = Math.min(trab, p.esperadoDiaMin);
                            // For hourly staff the split uses esperadoDiaMin even on Saturday, and
                            // atrasoMin stays 0.
                            d.extra50Min = Math.max(0, trab - p.esperadoDiaMin);
                        } else {
                            // Only non-hourly staff get lateness; normalMin stays 0 for them.
                            d.extra50Min = Math.max(0, trab - d.esperadoMin);
                            // inconsistencia (entrada sem saida) nao gera atraso fantasma
                            if (!d.incompleto) d.atrasoMin = Math.max(0, d.esperadoMin - trab);
                        }
                    }
                }
            }
            // Incomplete days and worked minutes are still totalled even when the day is not
            // counted (before admission or on leave).
            if (d.incompleto) r.diasIncompletos.add(d.data);
            // A day counts as worked only if at least one pair produced positive minutes.
            if (d.trabalhadoMin > 0) r.diasTrabalhados++;

            r.trabalhadoMin += d.trabalhadoMin; r.normalMin += d.normalMin;
            r.extra50Min += d.extra50Min; r.extra100Min += d.extra100Min;
            r.atrasoMin += d.atrasoMin;
            r.dias.add(d);
            cal.add(Calendar.DATE, 1);
        }
        return r;
    }

    /** minutos -> "HH:MM"; negativo fica em branco. */
    public static String hora(int minutos) {
        if (minutos < 0) return "";
        // Example: 545 gives "09:05"; values of 1440 or more give hours above 24.
        return String.format("%02d:%02d", minutos / 60, minutos % 60);
    }

    /** duracao (negativo ou 0 = vazio; senao HH:MM). */
    public static String duracao(int minutos) {
        // Zero durations print blank so empty columns stay empty in the report.
        if (minutos <= 0) return "";
        return String.format("%02d:%02d", minutos / 60, minutos % 60);
    }
}
