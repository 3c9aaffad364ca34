/*
 * Validates a time-clock punch typed by an employee and records it in one JDBC transaction.
 * registrar reads the employee row and refuses the punch on a blocked situation, a missing or
 * wrong password, a punch inside INTERVALO_MINIMO_SEG of the day's latest one, or a completed
 * status sequence. Otherwise it inserts the punch, reads back the stored time and updates the
 * employee's summary columns before committing. proximoStatus walks the status sequence held in
 * PontoCalc, and descricao turns a status into the label shown to the user. Results come back as a
 * Resultado, and SQL errors are caught and returned as one too.
 */
package erp.pessoal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Regras de negocio do registro de ponto pelo "Bate Ponto".
 */
public class PontoRegistro {

    /** Intervalo minimo entre duas marcacoes do mesmo colaborador (anti-duplicidade). */
    public static final int INTERVALO_MINIMO_SEG = 60;

    /** Situacoes que impedem o registro. */
    private static final String BLOQUEADAS = ",DE,EF,LM,AI,AP,";

    /** Resultado de um registro. */
    public static class Resultado {

        /**
         * Stays false unless registrar reaches the end of a successful registration.
         */
        public boolean ok;
        /**
         * Holds the error text, or on success the description followed by the time.
         */
        public String mensagem = ""; // texto exibido ao usuario
        public String status; // status gravado quando ok
        public String descricao; // descrição da marcação (quando ok)
        public String hora; // HH:MM:SS da marcação (quando ok)
        public String apelido = ""; // apelido do colaborador (quando ok)

        /**
         * Builds a failed result carrying only the message; ok stays false and status, descricao
         * and hora stay null.
         */
        static Resultado erro(String msg) {
            Resultado r = new Resultado();
            r.mensagem = msg;
            return r;
        }
    }

    /** Status da proxima marcacao a partir do ultimo status do dia (null = dia completo). */
    public static String proximoStatus(String ultimaDoDia) {

        // A day with no punch yet (null, empty or blank status) starts at the first status of the
        // sequence.
        if (ultimaDoDia == null || ultimaDoDia.trim().length() == 0) {
            return PontoCalc.STATUS[0];
        }

        // indiceStatus gives the position in PontoCalc.STATUS, and a negative value when the
        // status is not in it.
        int i = PontoCalc.indiceStatus(ultimaDoDia);
        if (i < 0) {
            // fora da sequencia: recomeca o ciclo
            return PontoCalc.STATUS[0];
        }

        // Example: a last status at index 2 yields STATUS[3]; the last index of the array yields
        // null, which registrar reports as the day being complete.
        return (i + 1 < PontoCalc.STATUS.length) ? PontoCalc.STATUS[i + 1] : null; // dia encerrado
    }

    /** Descricao amigavel da marcacao correspondente ao status. */
    public static String descricao(String status) {

        // Labels exist for indices 0 to 5; any other index, including the negative one for an
        // unknown status, gives an empty string.
        switch (PontoCalc.indiceStatus(status)) {
            case 0: return "ENTRADA - 1º PERÍODO";
            case 1: return "SAÍDA - 1º PERÍODO";
            case 2: return "ENTRADA - 2º PERÍODO";
            case 3: return "SAÍDA - 2º PERÍODO";
            case 4: return "ENTRADA - HORA EXTRA";
            case 5: return "SAÍDA - HORA EXTRA";
            default: return "";
        }
    }

    /**
     * Converts a Time to seconds since midnight from its hour, minute and second in the default
     * time zone, dropping any date part; 08:00:00 gives 28800.
     */
    private static int segundos(Time t) {

        Calendar c = new GregorianCalendar();
        c.setTime(t);
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    private static String hhmmss(Time t) {

        int s = segundos(t);
        // Example: 30045 seconds gives 30045/3600 = 8, (30045/60)%60 = 20 and 30045%60 = 45,
        // printed as 08:20:45.
        return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /**
     * Valida e registra a marcacao.
     *
     * @param con
     *            conexao
     * @param mat
     *            matricula digitada
     * @param senha
     *            senha de ponto digitada
     */
    public static Resultado registrar(Connection con, int codEmp, int codFilial, int mat, String senha) {

        // A null connection returns before the try block, so the autocommit mode is never touched.
        if (con == null) {
            return Resultado.erro("Sem conexão com o banco de dados.");
        }

        // Default that the finally block restores if reading the current mode fails.
        boolean auto = true;

        try {

            // Saves the caller's mode so finally can restore it, then turns autocommit off so the
            // insert and the summary update commit together; each early return below rolls back
            // first.
            auto = con.getAutoCommit();
            con.setAutoCommit(false);

            PreparedStatement ps = con.prepareStatement("SELECT APELIDOCOLAB, SENHAPONTO, STATUSCOLAB "
                    + "FROM RHCOLABORADOR WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=?");
            ps.setInt(1, codEmp);
            ps.setInt(2, codFilial);
            ps.setInt(3, mat);

            ResultSet rs = ps.executeQuery();

            if (!rs.next()) {
                rs.close();
                ps.close();
                con.rollback();
                return Resultado.erro("Matrícula não encontrada!");
            }

            // Null columns become empty strings and values are trimmed, so the later length and
            // equals checks never see null or padding.
            String apelido = ((rs.getString(1) == null) ? "" : rs.getString(1).trim());
            String senhaCad = ((rs.getString(2) == null) ? "" : rs.getString(2).trim());
            String situacao = ((rs.getString(3) == null) ? "" : rs.getString(3).trim());

            rs.close();
            ps.close();

            // Example: situation DE is searched as ,DE, and found, so the punch is refused; an
            // empty situation is let through by the length check.
            if (BLOQUEADAS.contains(("," + situacao + ",")) && situacao.length() > 0) {
                con.rollback();
                return Resultado.erro("Colaborador sem permissão para registrar ponto (situação " + situacao + ").");
            }

            if (senhaCad.length() == 0) {
                con.rollback();
                return Resultado.erro("Este colaborador não tem senha de ponto cadastrada.");
            }

            // The typed password is trimmed before comparison, as the stored one was, so
            // surrounding spaces do not count.
            if (senha == null || senha.trim().length() == 0) {
                con.rollback();
                return Resultado.erro("Informe a senha!");
            }

            if (!senhaCad.equals(senha.trim())) {
                con.rollback();
                return Resultado.erro("Senha incorreta!");
            }

            // ultima marcacao do dia
            String ultima = null;
            Time horaUltima = null;

            // Takes only the latest punch of the current database date, so the status sequence and
            // the interval check start over each day.
            ps = con.prepareStatement("SELECT FIRST 1 STATUSPT, HRPT FROM RHPONTO "
                    + "WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND DTPT=CURRENT_DATE ORDER BY HRPT DESC");
            ps.setInt(1, codEmp);
            ps.setInt(2, codFilial);
            ps.setInt(3, mat);
            rs = ps.executeQuery();
            if (rs.next()) {
                ultima = rs.getString(1);
                horaUltima = rs.getTime(2);
            }
            rs.close();
            ps.close();

            // anti-duplicidade: intervalo minimo desde a ultima marcacao
            if (horaUltima != null) {

                // hora atual do banco
                ps = con.prepareStatement("SELECT CURRENT_TIME FROM RDB$DATABASE");
                rs = ps.executeQuery();
                rs.next();
                // The current time comes from the database, the same source that fills HRPT, so
                // the local clock plays no part in the interval.
                int agora = segundos(rs.getTime(1));
                rs.close();
                ps.close();

                // Seconds still to wait. Example: last punch 08:00:00 (28800), now 08:00:45
                // (28845), so 60 - 45 = 15 and the user is told to wait 15 s.
                int espera = INTERVALO_MINIMO_SEG - (agora - segundos(horaUltima));

                // The second condition skips the block when the current time is earlier than the
                // last punch, where the difference is negative and espera would exceed the
                // interval.
                if (espera > 0 && agora >= segundos(horaUltima)) {
                    con.rollback();
                    return Resultado.erro("Marcação já registrada há instantes. Aguarde " + espera + " s.");
                }
            }

            // With no punch today ultima is null and the first status is used.
            String status = proximoStatus(ultima);
            if (status == null) {
                con.rollback();
                return Resultado.erro("As 6 marcações de hoje já foram registradas.");
            }

            // grava a marcacao (DTPT e HRPT preenchidos pelo banco)
            ps = con.prepareStatement("INSERT INTO RHPONTO (CODEMP, CODFILIAL, CODEMPEM, CODFILIALEM, MATCOLAB, STATUSPT) "
                    + "VALUES (?, ?, ?, ?, ?, ?)");
            ps.setInt(1, codEmp);
            ps.setInt(2, codFilial);
            // The same company and branch fill both pairs of key columns.
            ps.setInt(3, codEmp);
            ps.setInt(4, codFilial);
            ps.setInt(5, mat);
            ps.setString(6, status);
            ps.executeUpdate();
            ps.close();

            // le a hora gravada
            ps = con.prepareStatement("SELECT FIRST 1 HRPT FROM RHPONTO "
                    + "WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND DTPT=CURRENT_DATE ORDER BY HRPT DESC");
            ps.setInt(1, codEmp);
            ps.setInt(2, codFilial);
            ps.setInt(3, mat);
            rs = ps.executeQuery();
            rs.next();
            // The row just inserted is the latest of the day, so this reads back the time the
            // database gave it.
            Time hora = rs.getTime(1);
            rs.close();
            ps.close();

            // atualiza o resumo do colaborador
            ps = con.prepareStatement("UPDATE RHCOLABORADOR SET STATUSPONTO=?, DTREGPONTO=CURRENT_DATE "
                    + "WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=?");
            // Records the new status and today's date as the employee's latest punch, inside the
            // same transaction as the insert.
            ps.setString(1, status);
            ps.setInt(2, codEmp);
            ps.setInt(3, codFilial);
            ps.setInt(4, mat);
            ps.executeUpdate();
            ps.close();

            // Reached only after the insert and the summary update both succeed.
            con.commit();

            Resultado r = new Resultado();
            r.ok = true;
            r.status = status;
            r.descricao = descricao(status);
            r.hora = hhmmss(hora);
            r.apelido = apelido;
            r.mensagem = r.descricao + " às " + r.hora;

            return r;
        }
        catch (SQLException err) {

            // An SQL failure undoes whatever the transaction wrote; a failing rollback is ignored
            // so the original error is the one reported.
            try {
                con.rollback();
            }
            catch (SQLException e) {
                // ignorado
            }

            err.printStackTrace();
            return Resultado.erro("Erro ao registrar o ponto: " + err.getMessage());
        }
        finally {

            try {
                // Puts the caller's connection back in the mode saved at the start, on success and
                // failure alike.
                con.setAutoCommit(auto);
            }
            catch (SQLException e) {
                // ignorado
            }
        }
    }
}
