/*
 * Downloads the official NCM list as JSON from the configured URL, saves a copy on disk, and
 * reconciles the LFNCM table with it, then applies the result to LFCLFISCAL. The button calls
 * iniciarProcesso, which clears the report buffer and runs atualizarNCMs on a worker thread. That
 * method chains baixarJSON, salvarJSONArquivo and processarJSON, then commits or rolls back on the
 * dialog's connection. processarJSON inserts or updates each valid eight-digit code, deactivates
 * stored codes missing from the download, and updates fiscal classifications. The counters and the
 * sObsProc buffer are shared across these steps and end up in the text report that Escreve writes
 * and opens.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small dialog with one start button and a status label that each processing step overwrites with
 * its current action.
 */
public class EAtualizacaoNCMs extends EDialogo implements ActionListener {

    private static final long serialVersionUID = 1L;

    private JPanelPad painel = new JPanelPad(700, 490);

    private JButton btProcessar = new JButton("Atualizar NCMs", Icone.novo("btGerar.gif"));

    private JLabelPad lbStatus = new JLabelPad();

    /**
     * Line separator for the report text, so the saved file has Windows line endings.
     */
    private final String CR = "\r\n";

    /**
     * Report text for one run, emptied at the start of iniciarProcesso. It is appended to by
     * processarJSON, validarEFormatarNCM, atualizarClassificacaoFiscal and gerarRelatorioFinal, in
     * that order.
     */
    StringBuilder sObsProc = new StringBuilder();

    /**
     * iTotalLido counts every array entry, so Total equals Incluidos plus Alterados plus Ignorados
     * plus any entries with a blank code, which are skipped without being counted as ignored.
     */
    private int iTotalLido = 0;
    private int iIncluido = 0;
    private int iAlterado = 0;
    private int iIgnorado = 0;
    private int iDesativado = 0;
    /**
     * dtFim is set only when atualizarNCMs returns normally, just before gerarRelatorioFinal
     * formats it.
     */
    private Date dtInicio;
    private Date dtFim;

 // === Parâmetros de controle do processo ===
    private static final String URL_NCM_JSON = Aplicativo.urlNCM;

    /**
     * The downloaded copy is written to this path and replaced on every run.
     */
    private static final String CAMINHO_ARQUIVO_JSON = Aplicativo.pastaSistema + "/downloads/ncm.json";
    
    
    public EAtualizacaoNCMs() {

        setTitulo("Atualizacao de NCMs - SEFAZ");
        setAtribos(50, 50, 480, 255);

        btProcessar.setToolTipText("Clique para iniciar a atualizacao dos NCMs");

        Container c = getContentPane();
        c.setLayout(new BorderLayout());

        adicBotaoSair();
        c.add(painel, BorderLayout.CENTER);
        painel.adic(btProcessar, 10, 120, 180, 30);
        painel.adic(lbStatus, 7, 160, 680, 20);
        lbStatus.setForeground(new Color(0, 0, 255));
        lbStatus.setText("Aguardando...");

        btProcessar.addActionListener(this);
    }

    /**
     * Stamps the start time and writes the report header before the worker starts, so the header
     * always comes first in sObsProc.
     */
    public void iniciarProcesso() {
        dtInicio = new Date();
        sObsProc.delete(0, sObsProc.length());

        sObsProc.append("RELATORIO DE ATUALIZACAO DE NCMS").append(CR).append(CR);
        sObsProc.append("Data/Hora Inicio: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dtInicio)).append(CR);

        lbStatus.setText("\uD83D\uDD04 Atualizando NCMs... Aguarde...");

        // The download and the database work run off the Swing event thread, so the dialog stays
        // responsive. The button stays disabled until the run ends.
        btProcessar.setEnabled(false);
        // Any exception from the update or the report skips the rest, so no report file is
        // written. The user sees the error dialog instead.
        Thread th1 = new Thread(() -> {
            try {
                atualizarNCMs();
                dtFim = new Date();
                gerarRelatorioFinal();
                lbStatus.setText("\u2705 Atualizacao concluida!");
            } catch (Exception e) {
                lbStatus.setText("\u274C Erro na atualizacao!");
                Funcoes.mensagemErro(this, "Erro ao atualizar NCMs: " + e.getMessage(), true, con, e);
                e.printStackTrace();
            } finally {
                SwingUtilities.invokeLater(() -> btProcessar.setEnabled(true));
            }
        });

        // If start itself throws, the worker's finally never runs, so the button is re-enabled
        // here.
        try {
            th1.start();
        } catch (Exception err) {
            btProcessar.setEnabled(true);
            Funcoes.mensagemInforma(this, "Nao foi possivel criar o processo!\n" + err.getMessage());
            err.printStackTrace();
        }
    }

    /**
     * All statements run on the dialog's connection. The commit happens only when auto-commit is
     * off; with auto-commit on, each statement is already final and rollback has nothing to undo.
     * Failures are wrapped in RuntimeException so the worker's catch reports them.
     */
    public void atualizarNCMs() {
        lbStatus.setText("🔍 Baixando lista de NCMs da SEFAZ...");
        try {
            // Baixa o JSON
            String jsonData = baixarJSON(URL_NCM_JSON);

            // Salva como arquivo físico
            salvarJSONArquivo(jsonData);

            // Processa o JSON normalmente
            processarJSON(jsonData);
            if (!con.getAutoCommit()) {
                con.commit();
            }
            lbStatus.setText("✅ Processamento finalizado!");
        } catch (Exception e) {
            try {
                if (!con.getAutoCommit()) {
                    con.rollback();
                }
            } catch (Exception er) {
                er.printStackTrace();
            }
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Reads the response line by line and joins the lines without separators. JSON strings cannot
     * hold raw line breaks, so dropping them leaves the parsed content unchanged. The local con
     * shadows the dialog's database connection.
     */
    private String baixarJSON(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("Accept-Charset", "UTF-8");

        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
        StringBuilder resposta = new StringBuilder();
        String linha;
        while ((linha = reader.readLine()) != null) {
            resposta.append(linha);
        }
        reader.close();

        // The text was already decoded as UTF-8 by the reader.
        return resposta.toString();
    }

    /**
     * Creates missing parent folders and then overwrites the file. FileWriter encodes with the
     * platform default charset.
     */
    private void salvarJSONArquivo(String jsonData) throws Exception {
        File arquivo = new File(CAMINHO_ARQUIVO_JSON);
        File diretorio = arquivo.getParentFile();

        if (!diretorio.exists()) {
            diretorio.mkdirs();
        }

        FileWriter writer = new FileWriter(arquivo);
        writer.write(jsonData);
        writer.close();

        lbStatus.setText("✅ JSON salvo em: " + CAMINHO_ARQUIVO_JSON);
    }
    
    /**
     * Expects a top-level object with a "Nomenclaturas" array. A missing "Codigo" in any entry
     * makes getString throw, which aborts the whole run and triggers the rollback in
     * atualizarNCMs.
     */
    private void processarJSON(String jsonData) throws Exception {
        JSONObject jsonObject = new JSONObject(jsonData);
        JSONArray ncmArray = jsonObject.getJSONArray("Nomenclaturas");

        List<String> ncmValidos = new ArrayList<>();

        for (int i = 0; i < ncmArray.length(); i++) {
            iTotalLido++;
            JSONObject ncmObj = ncmArray.getJSONObject(i);

            String codigoOriginal = ncmObj.getString("Codigo");
            String descricaoNCM = Funcoes.limparTexto(ncmObj.optString("Descricao", ""));
   
           

            // limpa espaços extras e aspas que vierem do JSON
        descricaoNCM = descricaoNCM.trim().replaceAll("^\"+|\"+$", "");

            // optString with a null default gives null only when the key is absent, and an empty
            // string when the value is empty.
            String dataInicio = ncmObj.optString("Data_Inicio", null);
            String dataFim = ncmObj.optString("Data_Fim", null);

            // An entry is active when the end date is missing, blank or 31/12/9999. Otherwise it
            // is active only if the end date is later than now; for example, Data_Fim 31/03/2020
            // gives inactive. An unparsable date makes converterData return null, the call on it
            // throws, and the catch keeps the entry active.
            boolean ativo = true;
            if (dataFim != null && !dataFim.trim().isEmpty() && !"31/12/9999".equals(dataFim.trim())) {
                try {
                    Date dtFim = converterData(dataFim);
                    Date hoje = new Date();
                    ativo = dtFim.after(hoje);
                } catch (Exception e) {
                    ativo = true;
                }
            }

            String codigoFormatado = validarEFormatarNCM(codigoOriginal);
            if (codigoFormatado != null) {
                // ncmValidos takes every valid code, including repeats. A code repeated in the
                // JSON finds its own earlier insert and is counted as altered the second time.
                String codigoParaBusca = codigoFormatado.replaceAll("[^0-9]", "");
                ncmValidos.add(codigoParaBusca);

                // One SELECT per NCM decides between insert and update. Both this check and the
                // UPDATE ignore dots in the stored CODNCM.
                if (!verificaSeExisteNoBanco(codigoParaBusca)) {
                    inserirNovoNCM(codigoFormatado, descricaoNCM, ativo, dataInicio, dataFim);
                    iIncluido++;
                    sObsProc.append("NCM ").append(codigoFormatado).append(" - INCLUIDO").append(CR);
                } else {
                    atualizarDadosNCM(codigoFormatado, descricaoNCM, ativo, dataInicio, dataFim);
                    iAlterado++;
                    sObsProc.append("NCM ").append(codigoFormatado).append(" - ALTERADO").append(CR);
                }
            }
        }

        //Desativa NCMs que não vieram no JSON
        iDesativado = desativarNCMsInvalidos(ncmValidos);
        // Runs after the deactivation, so the classification step sees the ATIVA values just
        // written.
        atualizarClassificacaoFiscal();

        sObsProc.append("Aviso: Rotina de desativacao temporariamente desativada para conferencia").append(CR);
    }

    /**
     * Keeps digits only and requires exactly eight, for example "01012100" or "0101.21.00" both
     * give "0101.21.00". A code with six digits is logged and counted as ignored. A null or blank
     * code returns null without being counted.
     */
    private String validarEFormatarNCM(String codigoBruto) {
        if (codigoBruto == null || codigoBruto.trim().isEmpty()) return null;

        String apenasNumeros = codigoBruto.replaceAll("[^0-9]", "");

        if (apenasNumeros.length() != 8) {
            iIgnorado++;
            sObsProc.append("NCM invalido/ignorado: ").append(codigoBruto).append(CR);
            return null;
        }

        return apenasNumeros.substring(0, 4) + "." + apenasNumeros.substring(4, 6) + "." + apenasNumeros.substring(6, 8);
    }

    /**
     * Compares with the dots removed, so "01012100" matches a stored "0101.21.00" and a stored
     * "01012100" alike.
     */
    private boolean verificaSeExisteNoBanco(String codigoNCM) throws Exception {
        String sql = "SELECT COUNT(*) FROM LFNCM WHERE REPLACE(CODNCM, '.', '') = ?";
        PreparedStatement stmt = con.prepareStatement(sql);
        stmt.setString(1, codigoNCM);

        ResultSet rs = stmt.executeQuery();
        rs.next();
        boolean existe = rs.getInt(1) > 0;
        rs.close();
        stmt.close();
        return existe;
    }

    /**
     * Stores the dotted format, cuts the description to 120 characters and writes null for dates
     * that converterData cannot parse.
     */
    private void inserirNovoNCM(String codigoFormatado, String descricaoNCM, boolean ativo, String dataInicio, String dataFim) throws Exception {
        lbStatus.setText("➕ Inserindo novo NCM: " + codigoFormatado);
        String sql = "INSERT INTO LFNCM (CODNCM, DESCNCM, ATIVA, INIVIGENCIA, FIMVIGENCIA) VALUES (?, ?, ?, ?, ?)";
        PreparedStatement stmt = con.prepareStatement(sql);
        stmt.setString(1, codigoFormatado);
        stmt.setString(2, limitarTexto(descricaoNCM, 120));
        stmt.setString(3, ativo ? "S" : "N");
        stmt.setDate(4, dataInicio != null ? converterData(dataInicio) : null);
        stmt.setDate(5, dataFim != null ? converterData(dataFim) : null);
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * The WHERE clause matches every stored row whose dotless code is equal, so dotted and
     * undotted variants are all updated by one statement, yet the run counts one alteration.
     */
    private void atualizarDadosNCM(String codigoFormatado, String descricaoNCM, boolean ativo, String dataInicio, String dataFim) throws Exception {
        lbStatus.setText("🔄 Atualizando NCM: " + codigoFormatado);
        String sql = "UPDATE LFNCM SET DESCNCM = ?, ATIVA = ?, INIVIGENCIA = ?, FIMVIGENCIA = ? WHERE REPLACE(CODNCM, '.', '') = ?";
        PreparedStatement stmt = con.prepareStatement(sql);
        stmt.setString(1, limitarTexto(descricaoNCM, 120));
        stmt.setString(2, ativo ? "S" : "N");
        stmt.setDate(3, dataInicio != null ? converterData(dataInicio) : null);
        stmt.setDate(4, dataFim != null ? converterData(dataFim) : null);
        stmt.setString(5, codigoFormatado.replaceAll("[^0-9]", ""));
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * Returns at most the first limite characters; null passes through.
     */
    private String limitarTexto(String texto, int limite) {
        if (texto == null) return null;
        return texto.length() > limite ? texto.substring(0, limite) : texto;
    }

    /**
     * Accepts yyyy-MM-dd as is, or dd/MM/yyyy reordered; for example "01/04/2022" splits into 01,
     * 04, 2022 and becomes 2022-04-01. Empty input or any other number of slash parts gives null.
     * Non-numeric or out-of-range parts make valueOf throw, which shows an error dialog and
     * returns null.
     */
    private java.sql.Date converterData(String data) {
        try {
            if (data == null || data.isEmpty()) {
                return null;
            }
            if (data.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return java.sql.Date.valueOf(data);
            }
            String[] partes = data.split("/");
            if (partes.length != 3) {
                return null;
            }
            return java.sql.Date.valueOf(partes[2] + "-" + partes[1] + "-" + partes[0]);
        } catch (Exception e) {
            Funcoes.mensagemErro(null, "Erro ao converter a data: " + data + "\n" + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 for an empty list, so a download with no valid code leaves LFNCM untouched. Each
     * stored row whose dotless code is absent from the set gets ATIVA = 'N' by its exact stored
     * CODNCM. Rows that were already inactive are updated and counted again.
     */
    private int desativarNCMsInvalidos(List<String> ncmValidos) throws Exception {
        lbStatus.setText("🛑 Desativando NCMs invalidos...");
        if (ncmValidos.isEmpty()) {
            return 0;
        }
        // Firebird takes at most 1500 values in an IN list, fewer than the official table has: the
        // codes out of the list are deactivated one by one.
        Set<String> validos = new HashSet<String>(ncmValidos);
        PreparedStatement stmt = con.prepareStatement("UPDATE LFNCM SET ATIVA = 'N' WHERE CODNCM = ?");
        ResultSet rs = con.prepareStatement("SELECT CODNCM FROM LFNCM").executeQuery();
        int qtd = 0;
        while (rs.next()) {
            if (!validos.contains(rs.getString(1).replaceAll("[^0-9]", ""))) {
                stmt.setString(1, rs.getString(1));
                qtd += stmt.executeUpdate();
            }
        }
        rs.close();
        stmt.close();
        return qtd;
    }

    /**
     * Appends its own section to the report, after the per-NCM lines.
     */
    private void atualizarClassificacaoFiscal() throws Exception {
        lbStatus.setText("🔄 Atualizando Classificacoes Fiscais...");
        sObsProc.append(CR).append("--- Atualizacao de Classificacao Fiscal ---").append(CR);

        // 1️⃣ Verifica quantos estão sem CODNCM
        String sqlVerifica = "SELECT COUNT(*) FROM LFCLFISCAL WHERE CODNCM IS NULL OR TRIM(CODNCM) = ''";
        PreparedStatement psV = con.prepareStatement(sqlVerifica);
        ResultSet rsV = psV.executeQuery();
        rsV.next();
        int qtdSemNcm = rsV.getInt(1);
        rsV.close();
        psV.close();

        // 2️⃣ Se houver casos antigos sem NCM, corrige
        if (qtdSemNcm > 0) {
            sObsProc.append("⚠️ Encontradas ").append(qtdSemNcm)
                    .append(" Classificacoes sem NCM — preenchendo automaticamente...").append(CR);

            // Fills the missing CODNCM by matching the fiscal code without dots against the NCM
            // code.
            String sqlPreenche = "UPDATE LFCLFISCAL F SET CODNCM = (SELECT FIRST 1 N.CODNCM FROM LFNCM N " +
                                 "WHERE REPLACE(N.CODNCM, '.', '') = TRIM(F.CODFISC)) " +
                                 "WHERE (F.CODNCM IS NULL OR TRIM(F.CODNCM) = '') " +
                                 "  AND EXISTS (SELECT 1 FROM LFNCM N WHERE REPLACE(N.CODNCM, '.', '') = TRIM(F.CODFISC))";
            PreparedStatement psP = con.prepareStatement(sqlPreenche);
            int qtdPreenchidas = psP.executeUpdate();
            psP.close();

            sObsProc.append("✅ Preenchidas com sucesso: ").append(qtdPreenchidas)
                    .append(" Classificacoes.").append(CR);
        } else {
            sObsProc.append("✅ Nenhuma Classificao Fiscal sem NCM encontrada.").append(CR);
        }

        // 3️⃣ Inativa classificações vinculadas a NCM inativo
        String sqlInativa = "UPDATE LFCLFISCAL F " +
                            "SET ATIVOFISC = 'N' " +
                            "WHERE EXISTS ( " +
                            "  SELECT 1 FROM LFNCM N " +
                            "  WHERE REPLACE(N.CODNCM, '.', '') = REPLACE(F.CODNCM, '.', '') " +
                            "    AND N.ATIVA = 'N' )";
        PreparedStatement psI = con.prepareStatement(sqlInativa);
        int qtdInativadas = psI.executeUpdate();
        psI.close();

        sObsProc.append("✅ Inativadas: ").append(qtdInativadas)
                .append(" Classificacoes com NCM inativo.").append(CR);
    }

    /**
     * Joins count question marks with commas, for example 3 gives "?,?,?".
     */
    private String gerarPlaceholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Appends the totals after the per-NCM lines and hands the whole buffer to Escreve.
     */
    private void gerarRelatorioFinal() {
        sObsProc.append(CR).append("----------------------------------------").append(CR);
        sObsProc.append("Data/Hora Final: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dtFim)).append(CR);
        sObsProc.append("Total Lidos....: ").append(iTotalLido).append(CR);
        sObsProc.append("Incluidos......: ").append(iIncluido).append(CR);
        sObsProc.append("Alterados......: ").append(iAlterado).append(CR);
        sObsProc.append("Ignorados......: ").append(iIgnorado).append(CR);
        sObsProc.append("Desativados....: ").append(iDesativado).append(CR);
        sObsProc.append("----------------------------------------").append(CR);
        sObsProc.append("Processamento finalizado com sucesso!").append(CR);

        Escreve(sObsProc.toString());
    }

    /**
     * Tells the user the path, writes the file, then opens it. Any failure is only printed to the
     * console.
     */
    public static void Escreve(String cont) {
        try {
            String arquivo = Aplicativo.pastaSistema + "/" + "AtualizacaoNCMs.txt";
            Funcoes.mensagemInforma(null, "O Relatorio foi gravado no arquivo:\n" + arquivo + " e sera visualizado a seguir.");
            Funcoes.gravaArq(arquivo, cont);
            Funcoes.mostraArq(arquivo, "Relatorio de Atualizacao NCM");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == btProcessar) {
            iniciarProcesso();
        }
    }

    /**
     * Passes the connection to EDialogo.setConexao; the run needs it before the button is pressed.
     */
    public void setcon(Connection cn) {
        super.setConexao(cn);
    }
}
