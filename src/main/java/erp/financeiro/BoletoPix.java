/*
 * Builds Pix payment slips for receivable installments and the text fields their layout needs.
 * `getParametros` collects company and branch data, and `getParcelas` returns the installment rows
 * through `getFromWhere` and `setParametros`, which must agree on placeholder order. `preenche`
 * locates the layout via `abreLayout` and fills it. `mostra` then shows the result, or `gravaPdf`
 * writes it under the system folder. `testaPix` checks that a Pix payload and QR image can be
 * produced, and `mostraErro` reports failures with a stack trace plus the environment text from
 * `diagnostico`.
 */
package erp.financeiro;

import erp.funcoes.Funcoes;
import erp.funcoes.PixBRCode;
import erp.telas.Aplicativo;
import erp.telas.JRViewerPad;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ObjetoEmpresa;

public class BoletoPix {

    /**
     * Subfolder under `Aplicativo.pastaSistema` used both by `gravaPdf` for output and by
     * `diagnostico` when checking whether the output folder exists.
     */
    public static final String PASTA = "boletospix";
    /**
     * Models whose class starts with this prefix are the Pix ones; `getModelosPix` compares it
     * against the upper-cased class column, so the prefix must stay upper case.
     */
    public static final String PREFIXO_CLASSE = "BOLPIX";

    // Pasta do layout na raiz do classpath
    private static final String PASTA_LAYOUT = "/erp/layout/bolpix/";

    /**
     * A bare file name is prefixed with the layout folder, while anything containing '/' is used
     * unchanged, so "BOLPIXM01.jasper" becomes "/erp/layout/bolpix/BOLPIXM01.jasper". Null or
     * blank input yields just the folder path, which `abreLayout` will then fail to find.
     */
    public static String getClasseLayout(String classModBol) {
        String s = classModBol == null ? "" : classModBol.trim();
        if (s.indexOf('/') == -1) {
            s = PASTA_LAYOUT + s;
        }
        return s;
    }

    /**
     * Searches the classpath first, then user.dir/bin, user.dir/src and the system folder, in that
     * order, returning the first hit; the caller owns and must close the stream. Because each base
     * is joined to the path by plain concatenation, the path should start with '/', as
     * `getClasseLayout` produces.
     */
    public static InputStream abreLayout(String caminho) throws Exception {
        // 1) classpath do programa
        InputStream is = BoletoPix.class.getResourceAsStream(caminho);
        if (is != null) {
            return is;
        }
        // 2) em diretorios conhecidos
        String sDir = System.getProperty("user.dir");
        String[] bases = new String[] {
            sDir + "/bin", sDir + "/src", Aplicativo.pastaSistema };
        StringBuilder sTentou = new StringBuilder("classpath do programa: " + caminho);
        for (String base : bases) {
            // The system folder may be unset, so a null base is skipped rather than producing a
            // "null/..." path.
            if (base == null) {
                continue;
            }
            File f = new File(base + caminho);
            sTentou.append("\n" + f.getPath());
            // Zero-length files are skipped as if absent, so an empty leftover file cannot shadow
            // a valid layout in a later folder.
            if (f.isFile() && f.length() > 0) {
                return new FileInputStream(f);
            }
        }
        // The message lists every location tried, built up in `sTentou` during the loop, so the
        // user can see exactly where the file was expected.
        throw new Exception("Layout do Boleto Pix não encontrado.\n"
            + "Confira a classe do modelo em Financeiro > Boleto/Recibo > Modelo "
            + "(deve ser BOLPIXM01.jasper) e se o arquivo está no sistema.\nProcurei em:\n"
            + sTentou);
    }

    /**
     * Catches any Throwable, including Errors raised while filling, and rethrows it as an
     * Exception carrying the root-cause summary. The layout stream is always closed here, but the
     * ResultSet stays open and remains the caller's responsibility.
     */
    public static JasperPrint preenche(String caminhoLayout, HashMap<String, Object> parametros, ResultSet rs) throws Exception {
        InputStream is = abreLayout(caminhoLayout);
        try {
            return JasperFillManager.fillReport(is, parametros, new JRResultSetDataSource(rs));
        } catch (Throwable t) {
            throw new Exception("Erro ao montar o Boleto Pix: " + causaRaiz(t), t);
        } finally {
            is.close();
        }
    }

    /**
     * Follows the cause chain until a throwable has no cause or names itself as its own cause,
     * then returns that root's `toString` plus at most its first five stack frames, keeping error
     * messages short.
     */
    public static String causaRaiz(Throwable t) {
        Throwable r = t;
        while (r.getCause() != null && r.getCause() != r) {
            r = r.getCause();
        }
        StringBuilder s = new StringBuilder(r.toString());
        StackTraceElement[] st = r.getStackTrace();
        for (int i = 0; i < Math.min(5, st.length); i++) {
            s.append("\n    em " + st[i]);
        }
        return s.toString();
    }

    /** Testa a geracao do Pix (payload + QR Code só em memoria, sem desenhar nada). */
    public static String testaPix(HashMap<String, Object> parametros) {
        try {
            Object oChave = parametros.get("CHAVEPIX");
            // A blank or missing branch name falls back to the company name, so the test payload
            // still carries a merchant name.
            String sNome = parametros.get("NOMEFILIAL") != null && parametros.get("NOMEFILIAL").toString().trim().length() > 0
                ? parametros.get("NOMEFILIAL").toString() : String.valueOf(parametros.get("RAZEMP"));
            // Uses a fixed amount of 1.00 and the identifier "TESTE", so only the key, name and
            // city really come from the parameters.
            String sPayload = PixBRCode.getPayload(oChave != null ? oChave.toString() : "", sNome, String.valueOf(parametros.get("CIDFILIAL")), new BigDecimal("1.00"), "TESTE");
            // An empty payload is reported as a missing Pix key, before any QR generation is
            // attempted.
            if (sPayload.length() == 0) {
                return "A Chave Pix da filial não está cadastrada.";
            }
            if (PixBRCode.getQrImage(sPayload) == null) {
                return "Não foi possível gerar a imagem do QR Code.";
            }
            // Null means success; any other return value is a message ready to show the user, and
            // exceptions never escape.
            return null;
        } catch (Throwable t) {
            return "Falha ao gerar o Pix (código ou QR Code): " + causaRaiz(t);
        }
    }

    /** Mostra o JasperPrint em uma janela propria, sem bloquear as demais. */
    public static void mostra(Component dono, JasperPrint print, String titulo) {
        // With a null owner the dialog has no parent window and `setLocationRelativeTo(null)`
        // centres it on screen. Being modeless, several previews can stay open alongside the rest
        // of the application.
        Window janela = dono != null ? SwingUtilities.getWindowAncestor(dono) : null;
        JDialog dl = new JDialog(janela, titulo, Dialog.ModalityType.MODELESS);
        dl.setContentPane(new JRViewerPad(print, null));
        dl.setSize(920, 720);
        dl.setLocationRelativeTo(dono);
        dl.setVisible(true);
    }

    /**
     * Captures the full `printStackTrace` output, including every "Caused by" section, unlike the
     * trimmed summary from `causaRaiz`.
     */
    public static String textoDoErro(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /* De qual arquivo (.jar) uma classe foi carregada? Usado no diagnostico. */
    private static String origem(String nomeClasse) {
        try {
            // `Class.forName` also initializes the class. Any failure, including a missing class
            // or a linkage error, is caught and turned into text, so `diagnostico` still lists
            // every class.
            Class<?> c = Class.forName(nomeClasse);
            CodeSource cs = c.getProtectionDomain().getCodeSource();
            return cs != null && cs.getLocation() != null ? cs.getLocation().toString() : "(origem desconhecida)";
        } catch (Throwable t) {
            return "NÃO ENCONTRADA (" + t + ")";
        }
    }

    /** Diagnostico do ambiente: versao do Java, pastas do sistema e quais .jar sao carregados. */
    public static String diagnostico() {
        StringBuilder s = new StringBuilder();
        s.append("Data/hora: ").append(new Date()).append("\n");
        s.append("Java: ").append(System.getProperty("java.version"))
         .append(" (").append(System.getProperty("java.vendor")).append("), ")
         .append(System.getProperty("os.name")).append("\n");
        s.append("Pasta do programa: ").append(System.getProperty("user.dir")).append("\n");
        // `String.valueOf` keeps the `File` constructor from receiving null when the system folder
        // is unset; the existence and write checks then simply report false.
        File fSis = new File(String.valueOf(Aplicativo.pastaSistema));
        s.append("Pasta do sistema: ").append(Aplicativo.pastaSistema)
         .append(" (existe: ").append(fSis.isDirectory()).append(", pode gravar: ").append(fSis.canWrite()).append(")\n");
        File fBol = new File(fSis, PASTA);
        s.append("Pasta dos boletos: ").append(fBol.getPath())
         .append(" (existe: ").append(fBol.isDirectory()).append(")\n");
        String[] classes = {
            "erp.financeiro.BoletoPix",
            "erp.funcoes.PixBRCode",
            "net.sf.jasperreports.engine.JasperFillManager",
            "com.google.zxing.qrcode.QRCodeWriter",
            "erp.telas.JRViewerPad" };
        for (String c : classes) {
            s.append(c).append(" <- ").append(origem(c)).append("\n");
        }
        // Only checks the classpath copy of the default layout, not the folder fallbacks that
        // `abreLayout` would also try.
        URL u = BoletoPix.class.getResource(PASTA_LAYOUT + "BOLPIXM01.jasper");
        s.append("Layout BOLPIXM01.jasper no programa: ")
         .append(u != null ? u.toString() : "NÃO ESTÁ NO CLASSPATH").append("\n");
        return s.toString();
    }

    /** Mostra uma janela grande, com o texto do erro selecionavel e um botao para copiar tudo. */
    public static void mostraErro(Component dono, String resumo, Throwable t) {
        // Kept final and shared with the copy button's listener, which copies exactly the text
        // shown in the area.
        final StringBuilder texto = new StringBuilder(resumo == null ? "" : resumo);
        if (t != null) {
            texto.append("\n\n--- Detalhe do erro ---\n").append(textoDoErro(t));
        }
        texto.append("\n--- Diagnóstico ---\n");
        // A failure while gathering diagnostics is appended as text, so it never hides the
        // original error being reported.
        try {
            texto.append(diagnostico());
        } catch (Throwable e2) {
            texto.append("(diagnóstico indisponível: ").append(e2).append(")");
        }
        Window janela = dono != null ? SwingUtilities.getWindowAncestor(dono) : null;
        // Application-modal, so this call blocks the rest of the application until the user closes
        // the dialog.
        final JDialog dl = new JDialog(janela, "Erro no Boleto Pix", Dialog.ModalityType.APPLICATION_MODAL);
        final JTextArea area = new JTextArea(texto.toString());
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Moves the caret to the start so the view opens at the summary rather than the end of the
        // stack trace.
        area.setCaretPosition(0);
        JScrollPane sp = new JScrollPane(area);
        sp.setPreferredSize(new Dimension(800, 440));
        final JButton btCopiar = new JButton("Copiar tudo");
        btCopiar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(texto.toString()), null);
                // The label change is the only feedback that the clipboard was written.
                btCopiar.setText("Copiado!");
            }
        });
        JButton btFechar = new JButton("Fechar");
        btFechar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dl.dispose();
            }
        });
        JPanel pBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pBotoes.add(btCopiar);
        pBotoes.add(btFechar);
        JPanel pRaiz = new JPanel(new BorderLayout(0, 6));
        pRaiz.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
        pRaiz.add(new JLabel("Selecione e copie o texto abaixo (Ctrl+C ou botão \"Copiar tudo\") e envie ao suporte."), BorderLayout.NORTH);
        pRaiz.add(sp, BorderLayout.CENTER);
        pRaiz.add(pBotoes, BorderLayout.SOUTH);
        dl.setContentPane(pRaiz);
        dl.pack();
        dl.setLocationRelativeTo(dono);
        dl.setVisible(true);
    }

    /**
     * Returns one entry per Pix model of the current company and master branch, ordered by code,
     * as {code as text, trimmed description, trimmed class}; null columns become empty strings.
     */
    public static List<String[]> getModelosPix(Connection con) throws SQLException {
        List<String[]> lista = new ArrayList<String[]>();
        PreparedStatement ps = con.prepareStatement(
            "SELECT CODMODBOL, DESCMODBOL, CLASSMODBOL FROM FNMODBOLETO "
            + "WHERE CODEMP=? AND CODFILIAL=? AND UPPER(CLASSMODBOL) STARTING WITH ? ORDER BY CODMODBOL");
        ps.setInt(1, Aplicativo.iCodEmp);
        ps.setInt(2, ListaCampos.getMasterFilial("FNMODBOLETO"));
        ps.setString(3, PREFIXO_CLASSE);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            lista.add(new String[] {
                String.valueOf(rs.getInt(1)),
                rs.getString(2) != null ? rs.getString(2).trim() : "",
                rs.getString(3) != null ? rs.getString(3).trim() : "" });
        }
        rs.close();
        ps.close();
        // Outside auto-commit mode, the commit ends the read transaction opened by the query.
        if (!con.getAutoCommit()) {
            con.commit();
        }
        return lista;
    }

    /**
     * Clientes com titulos a receber no periodo, para os relatorios.
     */
    public static List<Object[]> getClientes(Connection con, Integer codCli, Date dtIni, Date dtFim, Integer codTipoCob) throws SQLException {
        List<Object[]> lista = new ArrayList<Object[]>();
        StringBuilder sSQL = new StringBuilder();
        sSQL.append("SELECT DISTINCT C.CODCLI, C.NOMECLI ");
        sSQL.append(getFromWhere(null, codCli, null, null, dtIni, dtFim, codTipoCob, false));
        sSQL.append("ORDER BY C.NOMECLI, C.CODCLI ");
        PreparedStatement ps = con.prepareStatement(sSQL.toString());
        setParametros(ps, null, null, null, dtIni, dtFim);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            lista.add(new Object[] { rs.getInt("CODCLI"), rs.getString("NOMECLI") != null ? rs.getString("NOMECLI").trim() : "" });
        }
        rs.close();
        ps.close();
        if (!con.getAutoCommit()) {
            con.commit();
        }
        return lista;
    }

    /**
     * Titulos (parcelas) para os relatorios e para gerar os PDFs.
     */
    public static ResultSet getParcelas(Connection con, int codModBol, Integer codCli, Integer codRec, Integer nParcRec, Date dtIni, Date dtFim, Integer codTipoCob) throws SQLException {
        StringBuilder sSQL = new StringBuilder();
        sSQL.append("SELECT ITR.CODREC, ITR.NPARCITREC, ITR.DTVENCITREC, ITR.DTITREC, ITR.VLRPARCITREC, ITR.VLRAPAGITREC, ITR.VLRDESCITREC, ITR.OBSITREC, ITR.DOCBOLETO, ");
        sSQL.append("R.DOCREC, R.NROPARCREC, ");
        sSQL.append("C.CODCLI, C.RAZCLI, C.NOMECLI, C.EMAILCLI, C.CPFCLI, C.CNPJCLI, C.INSCCLI, C.ENDCLI, C.NUMCLI, C.COMPLCLI, C.BAIRCLI, C.CEPCLI, C.CIDCLI, C.UFCLI, C.PESSOACLI, ");
        sSQL.append("MB.INSTPAGMODBOL, MB.ESPDOCMODBOL ESPDOC, P.TAXJUROSBOLETO, P.PERCMULTABOLETO ");
        sSQL.append(getFromWhere(codModBol, codCli, codRec, nParcRec, dtIni, dtFim, codTipoCob, true));
        sSQL.append("ORDER BY C.CODCLI, ITR.DTVENCITREC, ITR.CODREC, ITR.NPARCITREC ");
        PreparedStatement ps = con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        int iParam = 1;
        // The model code is bound first because the model join's placeholder comes before the
        // WHERE clause; `setParametros` then continues from position 2.
        ps.setInt(iParam++, codModBol); // modelo (INNER JOIN)
        setParametros(ps, iParam, codRec, nParcRec, dtIni, dtFim);
        return ps.executeQuery();
    }

    /** Trecho compartilhado FROM/WHERE entre pesquisa de clientes e de parcelas. */
    private static String getFromWhere(Integer codModBol, Integer codCli, Integer codRec, Integer nParcRec, Date dtIni, Date dtFim, Integer codTipoCob, boolean comModelo) {
        StringBuilder s = new StringBuilder();
        s.append("FROM FNITRECEBER ITR ");
        s.append("INNER JOIN FNRECEBER R ON R.CODEMP=ITR.CODEMP AND R.CODFILIAL=ITR.CODFILIAL AND R.CODREC=ITR.CODREC ");
        s.append("INNER JOIN VDCLIENTE C ON C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL AND C.CODCLI=R.CODCLI ");
        if (comModelo) {
            s.append("INNER JOIN FNMODBOLETO MB ON MB.CODEMP=R.CODEMP AND MB.CODFILIAL=R.CODFILIAL AND MB.CODMODBOL=? ");
            s.append("INNER JOIN SGPREFERE1 P ON P.CODEMP=R.CODEMP AND P.CODFILIAL=R.CODFILIAL ");
        }
        s.append("WHERE ITR.CODEMP=? AND ITR.CODFILIAL=? ");
        if (codRec != null) {
            s.append("AND ITR.CODREC=? ");
            // The installment number only narrows the search when a receivable code is also given;
            // on its own it is ignored.
            if (nParcRec != null) {
                s.append("AND ITR.NPARCITREC=? ");
            }
        } else {
            // Without a specific receivable, selection falls back to the due-date range, so both
            // dates are then required.
            s.append("AND ITR.DTVENCITREC BETWEEN ? AND ? ");
        }
        if (codCli != null) {
            s.append("AND R.CODCLI=" + codCli + " ");
        }
        if (codTipoCob != null) {
            s.append("AND ITR.CODTIPOCOB=" + codTipoCob + " ");
        }
        // Only installments in statuses R1, RL or RB, for active clients, are ever selected,
        // whichever other filters apply.
        s.append("AND ITR.STATUSITREC IN ('R1','RL','RB') AND C.ATIVOCLI='S' ");
        return s.toString();
    }

    /**
     * Must mirror the branches in `getFromWhere` exactly, or values land on the wrong
     * placeholders. A null start position means binding begins at 1.
     */
    private static void setParametros(PreparedStatement ps, Integer posInicial, Integer codRec, Integer nParcRec, Date dtIni, Date dtFim) throws SQLException {
        int iParam = posInicial != null ? posInicial : 1;
        ps.setInt(iParam++, Aplicativo.iCodEmp);
        ps.setInt(iParam++, ListaCampos.getMasterFilial("FNITRECEBER"));
        if (codRec != null) {
            ps.setInt(iParam++, codRec);
            if (nParcRec != null) {
                ps.setInt(iParam++, nParcRec);
            }
        } else {
            ps.setDate(iParam++, Funcoes.dateToSQLDate(dtIni));
            ps.setDate(iParam++, Funcoes.dateToSQLDate(dtFim));
        }
    }

    /**
     * Keys here are the names the layout and `testaPix` read. The branch state is copied from
     * SIGLAUF into UFFILIAL, and the branch code comes from the same master-branch lookup the
     * installment query uses.
     */
    public static HashMap<String, Object> getParametros(Connection con) {
        HashMap<String, Object> p = new HashMap<String, Object>();
        ObjetoEmpresa empresa = new ObjetoEmpresa(con);
        HashMap<String, Object> e = empresa.getAll();
        p.put("CODEMP", Aplicativo.iCodEmp);
        p.put("CODFILIAL", ListaCampos.getMasterFilial("FNITRECEBER"));
        p.put("RAZEMP", e.get("RAZEMP"));
        p.put("NOMEFILIAL", e.get("NOMEFILIAL"));
        p.put("LOGOEMP", e.get("LOGOEMP"));
        p.put("ENDFILIAL", e.get("ENDFILIAL"));
        p.put("NUMFILIAL", e.get("NUMFILIAL"));
        p.put("BAIRFILIAL", e.get("BAIRFILIAL"));
        p.put("CIDFILIAL", e.get("CIDFILIAL"));
        p.put("UFFILIAL", e.get("SIGLAUF"));
        p.put("CEPFILIAL", e.get("CEPFILIAL"));
        p.put("FONEFILIAL", e.get("FONEFILIAL"));
        p.put("DDDFILIAL", e.get("DDDFILIAL"));
        p.put("CNPJFILIAL", e.get("CNPJFILIAL"));
        p.put("CHAVEPIX", e.get("CHAVEPIX"));
        return p;
    }

    /**
     * Grava o PDF em <sistema>/boletospix/<mes-ano>/arquivo.pdf
     */
    public static File gravaPdf(JasperPrint print, String mesAno, String nomeArquivo) throws Exception {
        // The month-year text becomes a folder name, so it should not contain path separators.
        // `mkdirs` creates any missing intermediate folders.
        File fPasta = new File(Aplicativo.pastaSistema + "/" + PASTA + "/" + mesAno);
        if (!fPasta.exists()) {
            fPasta.mkdirs();
        }
        File fArq = new File(fPasta, nomeArquivo);
        // The PDF is rendered in memory before the file is opened, so a failed export leaves an
        // existing file with the same name untouched; a successful one overwrites it.
        byte[] pdf = JasperExportManager.exportReportToPdf(print);
        FileOutputStream fos = new FileOutputStream(fArq);
        try {
            fos.write(pdf);
        } finally {
            fos.close();
        }
        return fArq;
    }

    /**
     * Replaces each of \ / : * ? " < > | with '-', after trimming, so "A/B:C" becomes "A-B-C";
     * null becomes an empty string.
     */
    public static String nomeSeguro(String nome) {
        return nome == null ? "" : nome.trim().replaceAll("[\\\\/:*?\"<>|]", "-");
    }

    /**
     * Formats by digit count alone: 14 digits as a company number ("12345678000195" becomes
     * "12.345.678/0001-95") and 11 as a personal one ("12345678901" becomes "123.456.789-01"). Any
     * other length returns the trimmed input unchanged.
     */
    public static String mascaraDoc(String doc) {
        String s = doc == null ? "" : doc.trim();
        String d = s.replaceAll("[^0-9]", "");
        if (d.length() == 14) {
            return d.substring(0, 2) + "." + d.substring(2, 5) + "." + d.substring(5, 8) + "/" + d.substring(8, 12) + "-" + d.substring(12);
        }
        if (d.length() == 11) {
            return d.substring(0, 3) + "." + d.substring(3, 6) + "." + d.substring(6, 9) + "-" + d.substring(9);
        }
        return s;
    }

    /**
     * Blank parts are dropped along with their separators. For example, ("Rua A", "10", "",
     * "Centro", "01001000", "X", "SP") gives "Rua A 10 - Centro - CEP 01001-000  X/SP". An
     * eight-digit postal code gets a hyphen, while other lengths are printed as bare digits.
     */
    public static String getEndereco(String end, String num, String compl, String bairro, String cep, String cidade, String uf) {
        StringBuilder s = new StringBuilder();
        acrescenta(s, end, ", ");
        acrescenta(s, num, " ");
        acrescenta(s, compl, " ");
        if (bairro != null && bairro.trim().length() > 0) {
            s.append(s.length() > 0 ? " - " : "").append(bairro.trim());
        }
        String sCep = cep == null ? "" : cep.replaceAll("[^0-9]", "");
        if (sCep.length() == 8) {
            sCep = sCep.substring(0, 5) + "-" + sCep.substring(5);
        }
        StringBuilder c = new StringBuilder();
        if (sCep.length() > 0) {
            c.append("CEP " + sCep);
        }
        if (cidade != null && cidade.trim().length() > 0) {
            c.append((c.length() > 0 ? "  " : "") + cidade.trim() + (uf != null && uf.trim().length() > 0 ? "/" + uf.trim() : ""));
        }
        if (c.length() > 0) {
            s.append(s.length() > 0 ? " - " : "").append(c);
        }
        return s.toString();
    }

    /**
     * The separator is written before the new piece, and only if something is already present, so
     * the separator passed with the first non-blank piece is never used.
     */
    private static void acrescenta(StringBuilder s, String texto, String separador) {
        if (texto != null && texto.trim().length() > 0) {
            if (s.length() > 0) {
                s.append(separador);
            }
            s.append(texto.trim());
        }
    }

    /**
     * Joins up to four parts with line breaks: model instructions (with "##" turned into a line
     * break), daily interest, late fee and the installment's note. Daily interest is value × rate
     * / 100 rounded half-up to cents, so 150.00 at 0.033 gives 0.0495, shown as 0.05.
     */
    public static String getInstrucoes(String instrucoes, BigDecimal valor, BigDecimal taxaJurosDia, BigDecimal percMulta, String obsTitulo) {
        StringBuilder s = new StringBuilder();
        if (instrucoes != null && instrucoes.trim().length() > 0) {
            s.append(instrucoes.trim().replace("##", "\n"));
        }
        if (taxaJurosDia != null && taxaJurosDia.signum() > 0 && valor != null && valor.signum() > 0) {
            BigDecimal vlrDia = valor.multiply(taxaJurosDia).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
            s.append((s.length() > 0 ? "\n" : "") + "Após o vencimento: juros de mora de R$ " + Funcoes.strDecimalToStrCurrency(2, vlrDia.toPlainString()) + " ao dia.");
        }
        // The late fee is shown as the percentage itself, not converted into an amount, and only
        // when it is above zero.
        if (percMulta != null && percMulta.signum() > 0) {
            s.append((s.length() > 0 ? "\n" : "") + "Multa por atraso: " + Funcoes.strDecimalToStrCurrency(2, percMulta.toPlainString()) + "%.");
        }
        if (obsTitulo != null && obsTitulo.trim().length() > 0) {
            s.append((s.length() > 0 ? "\n" : "") + obsTitulo.trim());
        }
        return s.toString();
    }
}
