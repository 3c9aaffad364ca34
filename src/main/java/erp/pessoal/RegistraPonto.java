/*
 * Swing screen where an employee types a registration number and time-clock password and records a
 * punch through PontoRegistro.registrar. A one-second Timer redraws date and clock from the local
 * clock shifted by difRelogio, which setConexao measures against the database along with loading
 * the company's default photo. Enter or Tab on the number loads nickname and photo, while Enter on
 * the password or the button registers, and the registrando flag with the disabled button keeps a
 * new punch from starting meanwhile. A successful result stays visible for TEMPO_RESULTADO_MS
 * before limpa resets the form, and mostra cancels that pending reset when it shows a newer
 * message.
 */
package erp.pessoal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JPasswordFieldPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.PainelImagem;

/**
 * Tela "Bate Ponto": o colaborador informa a matricula e a senha, confirma e o ponto
 * e registrado. Tambem exibe a data e o relogio do servidor e a foto do colaborador.
 */
public class RegistraPonto extends EDados implements ActionListener, KeyListener {

    private static final long serialVersionUID = 1L;

    /**
     * How long a successful result stays visible before limpa resets the form.
     */
    private static final int TEMPO_RESULTADO_MS = 4000;

    private final JPanelPad pnGeral = new JPanelPad(new BorderLayout());

    private final JPanelPad pnLogo = new JPanelPad(new BorderLayout());

    private final JPanelPad pnFoto = new JPanelPad();

    private final JPanelPad pnCampos = new JPanelPad();

    private final JTextFieldPad txtMatricula = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

    private final JTextFieldPad txtData = new JTextFieldPad(JTextFieldPad.TP_STRING, 12, 0);

    private final JTextFieldPad txtRelogio = new JTextFieldPad(JTextFieldPad.TP_STRING, 12, 0);

    private final JTextFieldPad txtApelido = new JTextFieldPad(JTextFieldPad.TP_STRING, 30, 0);

    private final JPasswordFieldPad txpSenha = new JPasswordFieldPad(10);

    private final JLabelPad lbStatus = new JLabelPad("Informe a matrícula", SwingConstants.CENTER);

    private final JLabelPad lbLogo = new JLabelPad(Icone.novo("bannerPonto.jpg"));

    private final JButton btRegistrar = new JButton("Registrar Ponto", Icone.novo("btOk.gif"));

    private final PainelImagem piFoto = new PainelImagem(260000);

    private final Font fntPad01 = new Font("Arial", Font.BOLD, 26);

    private final Font fntStatus = new Font("Arial", Font.BOLD, 14);

    private final SimpleDateFormat fmtData = new SimpleDateFormat("dd/MM/yyyy");

    private final SimpleDateFormat fmtHora = new SimpleDateFormat("HH:mm:ss");

    /**
     * Ticks every second to redraw date and clock; it shares actionPerformed with the button,
     * which tells them apart by source.
     */
    private Timer timer;

    /**
     * Single-shot timer created by mostra for each result that must be cleared, kept so a newer
     * message or dispose can stop it.
     */
    private Timer timerLimpa;

    // diferenca (ms) entre o relogio do banco e o relogio local
    private long difRelogio = 0;

    /**
     * Set from the start of a registration until the form is reset or re-enabled; registrar
     * returns at once while it is set, so repeated Enter presses or clicks do not punch twice.
     */
    private boolean registrando = false;

    public RegistraPonto() {

        setSize(new Dimension(508, 365));
        setTitle("Registrar Ponto");
        setLocation(250, 50);
        setVisible(true);

        montaTela();
        // Starts the clock before any connection exists, so it shows plain local time until
        // setConexao measures the offset.
        disparaRelogio();

        // One listener serves both fields; keyPressed distinguishes them by source.
        txtMatricula.addKeyListener(this);
        txpSenha.addKeyListener(this);
        btRegistrar.setToolTipText("Registrar Ponto");
        btRegistrar.addActionListener(this);
    }

    private void montaTela() {

        add(pnGeral);

        txtMatricula.setFont(fntPad01);
        txpSenha.setFont(fntPad01);
        txtApelido.setFont(fntPad01);

        txtApelido.setHorizontalAlignment(SwingConstants.CENTER);
        txtApelido.setBackground(Color.WHITE);
        txtApelido.setForeground(Color.BLUE);

        txtMatricula.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        txtApelido.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        piFoto.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

        txtRelogio.setFont(fntPad01);
        txtData.setFont(fntPad01);
        txtData.setBorder(null);
        txtRelogio.setBorder(null);
        lbStatus.setFont(fntStatus);

        pnLogo.setPreferredSize(new Dimension(510, 50));
        pnGeral.add(pnLogo, BorderLayout.NORTH);
        pnLogo.add(lbLogo, BorderLayout.CENTER);

        pnFoto.setPreferredSize(new Dimension(154, 200));
        pnGeral.add(pnFoto, BorderLayout.EAST);

        pnCampos.setPreferredSize(new Dimension(410, 100));
        pnGeral.add(pnCampos, BorderLayout.WEST);

        pnCampos.adic(new JLabelPad("Matrícula"), 7, 5, 300, 25);
        pnCampos.adic(txtMatricula, 7, 25, 150, 26);

        pnCampos.adic(new JLabelPad("Senha"), 7, 50, 300, 25);
        pnCampos.adic(txpSenha, 7, 70, 150, 20);

        pnCampos.adic(btRegistrar, 7, 115, 150, 30);

        pnCampos.adic(txtData, 180, 25, 130, 30);
        pnCampos.adic(txtRelogio, 190, 60, 130, 30);
        pnCampos.adic(lbStatus, 7, 160, 395, 60);

        pnFoto.adic(piFoto, 5, 5, 142, 189);
        pnFoto.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
        pnFoto.setBackground(Color.WHITE);
        pnFoto.adic(txtApelido, 5, 205, 142, 26);

        txtData.setEditable(false);
        txtRelogio.setEditable(false);
        txtApelido.setEditable(false);
        txtData.setAtivo(false);
        txtRelogio.setAtivo(false);

        txtMatricula.requestFocus();
    }

    private void disparaRelogio() {

        // Creates the timer once with no initial delay, so the clock is filled immediately; later
        // calls only restart it when stopped.
        if (timer == null) {

            timer = new Timer(1000, this);
            timer.setInitialDelay(0);
            timer.start();
        }
        else if (!timer.isRunning()) {

            timer.restart();
        }
    }

    /** Captura a diferenca entre o relogio do servidor e o da maquina local. */
    private void sincronizaRelogio() {

        if (con == null) {
            return;
        }

        try {

            // Reads the server timestamp once, and the stored offset is reused on every tick
            // instead of querying each second.
            PreparedStatement ps = con.prepareStatement("SELECT CURRENT_TIMESTAMP FROM RDB$DATABASE");
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // Example: server at 10:00:05.000 and local at 10:00:00.000 give 5000 ms, so the
                // clock shows local time plus five seconds.
                difRelogio = rs.getTimestamp(1).getTime() - System.currentTimeMillis();
            }

            rs.close();
            ps.close();

            // With autocommit off the read leaves a transaction open on the connection; committing
            // ends it.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        }
        catch (SQLException err) {
            // On failure the clock falls back to local time.
            difRelogio = 0;
            err.printStackTrace();
        }
    }

    /** Carrega o apelido e a foto do colaborador da matricula informada. @return true se encontrou. */
    private boolean carregaInfo() {

        if (con == null) {
            mostra("Sem conexão com o banco de dados.", false, false);
            return false;
        }

        Integer mat = txtMatricula.getVlrInteger();
        // An empty or non-positive number returns false with no query and no message, and
        // keyPressed then shows nothing either.
        if (mat == null || mat <= 0) {
            return false;
        }

        boolean achou = false;

        try {

            PreparedStatement ps = con.prepareStatement("SELECT APELIDOCOLAB, FOTOCOLAB FROM RHCOLABORADOR "
                    + "WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=?");
            // Uses the application's company and branch, the same pair registrar receives.
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, Aplicativo.iCodFilial);
            ps.setInt(3, mat);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {

                txtApelido.setVlrString(rs.getString("APELIDOCOLAB"));
                Blob foto = rs.getBlob("FOTOCOLAB");
                // With no stored photo the panel keeps whatever it was showing.
                if (foto != null) {
                    piFoto.setVlrBytes(foto.getBinaryStream());
                }

                achou = true;
            }

            rs.close();
            ps.close();

            if (!con.getAutoCommit()) {
                con.commit();
            }
        }
        catch (Exception e) {
            // Any failure, including reading the blob, is shown on the status label and the method
            // returns false.
            mostra("Falha ao consultar a matrícula: " + e.getMessage(), false, false);
            e.printStackTrace();
        }

        return achou;
    }

    /** Carrega a foto padrao da empresa, exibida quando nao ha colaborador identificado. */
    private void fotoPadrao() {

        if (con == null) {
            return;
        }

        try {

            PreparedStatement ps = con.prepareStatement("SELECT FOTOPADEMPR FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");
            ps.setInt(1, Aplicativo.iCodEmp);
            // The branch comes from ListaCampos.getMasterFilial for the preferences table, not
            // from Aplicativo.iCodFilial.
            ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                Blob foto = rs.getBlob(1);
                if (foto != null) {
                    piFoto.setVlrBytes(foto.getBinaryStream());
                }
            }

            rs.close();
            ps.close();

            if (!con.getAutoCommit()) {
                con.commit();
            }
        }
        catch (SQLException err) {
            Funcoes.mensagemErro(this, "Erro ao carregar a foto padrão!\n" + err.getMessage(), true, con, err);
            err.printStackTrace();
        }
    }

    /** Exibe uma mensagem de orientacao/retorno no painel e, opcionalmente, agenda a limpeza. */
    private void mostra(final String msg, final boolean ok, boolean limpaDepois) {

        // Green for success and red for errors; callers wanting a neutral colour set it again
        // afterwards, as keyPressed does.
        lbStatus.setForeground(ok ? new Color(0, 130, 0) : Color.RED);
        lbStatus.setText("<html><center>" + msg + "</center></html>");

        // A newer message cancels a pending reset, and since that reset would have cleared
        // registrando and re-enabled the button, this does it here instead.
        if (timerLimpa != null && timerLimpa.isRunning()) {
            timerLimpa.stop();
            registrando = false;
            btRegistrar.setEnabled(true);
        }

        if (limpaDepois) {

            // Each call builds a fresh one-shot timer, after the previous one was stopped above if
            // it was still running.
            timerLimpa = new Timer(TEMPO_RESULTADO_MS, new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    limpa();
                }
            });

            timerLimpa.setRepeats(false);
            timerLimpa.start();
        }
    }

    /** Volta a tela ao estado inicial (pronta para o proximo colaborador). */
    private void limpa() {

        txtMatricula.setVlrString("");
        txpSenha.setVlrString("");
        txtApelido.setVlrString("");
        lbStatus.setForeground(Color.DARK_GRAY);
        lbStatus.setText("Informe a matrícula");

        // Brings back the company photo in place of the last employee's.
        fotoPadrao();

        registrando = false;
        btRegistrar.setEnabled(true);
        txtMatricula.requestFocus();
    }

    private void registrar() {

        if (registrando) {
            return;
        }

        Integer mat = txtMatricula.getVlrInteger();
        if (mat == null || mat <= 0) {
            // Checked here as well because the button can be pressed without leaving the number
            // field.
            mostra("Informe a matrícula!", false, false);
            txtMatricula.requestFocus();
            return;
        }

        registrando = true;
        btRegistrar.setEnabled(false);

        // Runs on the Swing event thread, so the screen waits for the database work to finish.
        PontoRegistro.Resultado r = PontoRegistro.registrar(con, Aplicativo.iCodEmp, Aplicativo.iCodFilial, mat, txpSenha.getVlrString());

        // The password is cleared whatever the outcome, so a failed attempt must be retyped.
        txpSenha.setVlrString("");

        if (r.ok) {

            // Success leaves registrando set and the button disabled until the scheduled reset
            // runs TEMPO_RESULTADO_MS later.
            mostra("<b>" + r.descricao + "</b><br>" + r.hora, true, true);
        }
        else {

            // Errors are not cleared automatically; the form is re-enabled at once and focus
            // returns to the password.
            mostra(r.mensagem, false, false);
            registrando = false;
            btRegistrar.setEnabled(true);
            txpSenha.requestFocus();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == timer) {

            // Local time plus the offset measured in sincronizaRelogio, so the display follows the
            // server clock without a query each second.
            Date agora = new Date(System.currentTimeMillis() + difRelogio);
            txtRelogio.setVlrString(fmtHora.format(agora));
            txtData.setVlrString(fmtData.format(agora));
        }
        else if (e.getSource() == btRegistrar) {

            registrar();
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {

        // Tab as well as Enter loads the employee, so nickname and photo appear when moving on to
        // the password.
        if (e.getSource() == txtMatricula && (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB)) {

            if (carregaInfo()) {
                mostra("Informe a senha", true, false);
                // mostra picks green for ok, so the colour is set back to neutral for this prompt.
                lbStatus.setForeground(Color.DARK_GRAY);
                txpSenha.requestFocus();
            }
            else if (txtMatricula.getVlrInteger() != null && txtMatricula.getVlrInteger() > 0) {
                mostra("Matrícula não encontrada!", false, false);
                txtMatricula.requestFocus();
            }
        }
        else if (e.getSource() == txpSenha && e.getKeyCode() == KeyEvent.VK_ENTER) {

            // Enter in the password field takes the same path as the button.
            registrar();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void setConexao(Connection cn) {

        // Runs after the parent's handling, so the clock offset and default photo are read once a
        // connection has been given.
        super.setConexao(cn);
        sincronizaRelogio();
        fotoPadrao();
    }

    @Override
    public void dispose() {

        // Stops both timers so neither fires into the closed window; the clear timer may not exist
        // yet.
        if (timer != null) {
            timer.stop();
        }
        if (timerLimpa != null) {
            timerLimpa.stop();
        }

        super.dispose();
    }
}
