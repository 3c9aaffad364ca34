/*
 * Builds the payroll printing screen and issues the selected payroll report. The user picks a
 * report code, a period typed as MMAAAA, a payroll type, an order, a registration-number range, an
 * optional department and cost centre, the print mode and three receipt notes. imprimir checks the
 * period and the payroll's situation through CalculoFolha, packs every choice into a
 * FolhaTexto.Filtro, and then calls either the graphic path (a Jasper report) or the text path
 * (ImprimeOS fed by FolhaTexto). Both paths stop with a message when no rows match. setConexao
 * must run before printing, because the lookups and every query use the inherited connection.
 */
package erp.pessoal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ERFolha extends ERelatorio {

    private static final long serialVersionUID = 1L;

    /**
     * cbRelatorio holds the report code (R, S, A, V, D or F) that both print paths dispatch on;
     * cbOrdem holds N, M or D.
     */
    private JComboBoxPad cbRelatorio = null, cbTipoFolha = null,
            cbOrdem = null;

    private JRadioGroup<String, String> rgTipo = null, rgVias = null;

    /**
     * The registration-number fields are optional: imprimir reads an empty start as 0, and an
     * empty or zero end as 99999999.
     */
    private final JTextFieldPad txtPeriodo = new JTextFieldPad(JTextFieldPad.TP_STRING, 0, 6),
            txtMatIni = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0),
            txtMatFim = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0),
            txtCodDep = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0),
            txtCodCC = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0),
            txtObs1 = new JTextFieldPad(JTextFieldPad.TP_STRING, 76, 0),
            txtObs2 = new JTextFieldPad(JTextFieldPad.TP_STRING, 76, 0),
            txtObs3 = new JTextFieldPad(JTextFieldPad.TP_STRING, 76, 0);

    private final JTextFieldFK txtDescDep = new JTextFieldFK(JTextFieldPad.TP_STRING, 60, 0),
            txtDescCC = new JTextFieldFK(JTextFieldPad.TP_STRING, 60, 0);

    /**
     * Read-only lookups that fill the description fields beside the department and cost-centre
     * codes.
     */
    private final ListaCampos lcDep = new ListaCampos(this, "DP"),
            lcCC = new ListaCampos(this, "CC");

    public ERFolha() {

        setTitulo("Emissão da Folha de Pagamento");
        setAtribos(50, 50, 590, 470);

        montaListaCampos();
        montaTela();
    }

    /**
     * Each code field is marked as a foreign key to its lookup. Typing a code therefore fetches
     * the matching description from DEPTO or CENTROCUSTO, and the screen never writes to those
     * tables.
     */
    private void montaListaCampos() {

        lcDep.add(new GuardaCampo(txtCodDep, "CodDep", "Cód.Depto.", ListaCampos.DB_PK, false));
        lcDep.add(new GuardaCampo(txtDescDep, "DescDep", "Departamento", ListaCampos.DB_SI, false));
        lcDep.montaSql(false, "DEPTO", "RH");
        lcDep.setQueryCommit(false);
        lcDep.setReadOnly(true);
        txtCodDep.setTabelaExterna(lcDep);
        txtCodDep.setNomeCampo("CodDep");
        txtCodDep.setFK(true);

        lcCC.add(new GuardaCampo(txtCodCC, "CodCC", "Cód.C.C.", ListaCampos.DB_PK, false));
        lcCC.add(new GuardaCampo(txtDescCC, "DescCC", "Centro de custo", ListaCampos.DB_SI, false));
        lcCC.montaSql(false, "CENTROCUSTO", "RH");
        lcCC.setQueryCommit(false);
        lcCC.setReadOnly(true);
        txtCodCC.setTabelaExterna(lcCC);
        txtCodCC.setNomeCampo("CodCC");
        txtCodCC.setFK(true);
    }

    /**
     * In each pair of vectors the labels and the codes are parallel: the label at index i is shown
     * for the code at index i. Each default set below must be one of the codes.
     */
    private void montaTela() {

        Vector<String> vl = new Vector<String>(), vv = new Vector<String>();
        vl.addElement("Recibo de pagamento");
        vl.addElement("Folha de pagamento - sintética (por departamento)");
        vl.addElement("Folha de pagamento - analítica (com as verbas)");
        vl.addElement("Resumo da folha por verba");
        vl.addElement("Resumo da folha por departamento");
        vl.addElement("Aviso e recibo de férias (período = competência do pagamento)");
        vv.addElement("R");
        vv.addElement("S");
        vv.addElement("A");
        vv.addElement("V");
        vv.addElement("D");
        vv.addElement("F");
        cbRelatorio = new JComboBoxPad(vl, vv, JComboBoxPad.TP_STRING, 1, 0);
        cbRelatorio.setVlrString("R");

        Vector<String> tl = new Vector<String>(), tv = new Vector<String>();
        // CalculoFolha.tiposFolha yields pairs of code and label. The default "MS" is applied with
        // setVlrString, so it is expected to be among those codes.
        for (String[] t : CalculoFolha.tiposFolha()) {
            tv.addElement(t[0]);
            tl.addElement(t[1]);
        }
        cbTipoFolha = new JComboBoxPad(tl, tv, JComboBoxPad.TP_STRING, 2, 0);
        cbTipoFolha.setVlrString("MS");

        Vector<String> ol = new Vector<String>(), ov = new Vector<String>();
        ol.addElement("Nome");
        ol.addElement("Matrícula");
        ol.addElement("Departamento");
        ov.addElement("N");
        ov.addElement("M");
        ov.addElement("D");
        cbOrdem = new JComboBoxPad(ol, ov, JComboBoxPad.TP_STRING, 1, 0);
        cbOrdem.setVlrString("N");

        Vector<String> gl = new Vector<String>(), gv = new Vector<String>();
        gl.addElement("Gráfico");
        gl.addElement("Texto");
        gv.addElement("G");
        gv.addElement("T");
        rgTipo = new JRadioGroup<String, String>(1, 2, gl, gv);
        rgTipo.setVlrString("G");

        Vector<String> al = new Vector<String>(), av = new Vector<String>();
        al.addElement("1 por página");
        al.addElement("2 por página");
        av.addElement("1");
        av.addElement("2");
        rgVias = new JRadioGroup<String, String>(1, 2, al, av);
        // The receipts-per-page choice only matters for report R in graphic mode, where "2"
        // selects the two-per-page layout.
        rgVias.setVlrString("2");

        txtPeriodo.setMascara(118);
        txtPeriodo.setRequerido(true);

        adic(new JLabelPad("Relatório"), 7, 0, 200, 15);
        adic(cbRelatorio, 7, 18, 555, 20);

        adic(new JLabelPad("Período (MMAAAA)"), 7, 45, 110, 15);
        adic(txtPeriodo, 7, 63, 130, 20);

        adic(new JLabelPad("Tipo da folha"), 145, 45, 100, 15);
        adic(cbTipoFolha, 145, 63, 240, 20);

        adic(new JLabelPad("Ordem"), 393, 45, 100, 15);
        adic(cbOrdem, 393, 63, 130, 20);

        adic(new JLabelPad("Matrícula de"), 7, 90, 100, 15);
        adic(txtMatIni, 7, 108, 90, 20);

        adic(new JLabelPad("até"), 100, 90, 100, 15);
        adic(txtMatFim, 100, 108, 90, 20);

        adic(new JLabelPad("Departamento (opcional)"), 7, 135, 200, 15);
        adic(txtCodDep, 7, 153, 60, 20);
        adic(txtDescDep, 70, 153, 492, 20);

        adic(new JLabelPad("Centro de custo (opcional)"), 7, 180, 200, 15);
        adic(txtCodCC, 7, 198, 60, 20);
        adic(txtDescCC, 70, 198, 492, 20);

        adic(new JLabelPad("Impressão"), 7, 225, 100, 15);
        adic(rgTipo, 7, 243, 220, 28);

        adic(new JLabelPad("Recibos (modo gráfico)"), 240, 225, 200, 15);
        adic(rgVias, 240, 243, 212, 28);

        adic(new JLabelPad("Observações do recibo (opcional)"), 7, 278, 300, 15);
        adic(txtObs1, 7, 296, 445, 20);
        adic(txtObs2, 7, 320, 445, 20);
        adic(txtObs3, 7, 344, 445, 20);
    }

    /**
     * The lookups get the same connection, so that department and cost-centre codes resolve on
     * this screen.
     */
    @Override
    public void setConexao(Connection cn) {

        super.setConexao(cn);
        lcDep.setConexao(cn);
        lcCC.setConexao(cn);
    }

    /**
     * Branch code used for all payroll data, taken as the master branch of the RHFOLHA table.
     */
    private int codFilial() {
        return ListaCampos.getMasterFilial("RHFOLHA");
    }

    /**
     * Keeps only the digits, so a masked "03/2024" becomes "032024". A null value becomes "",
     * which then fails the length check in imprimir.
     */
    private String periodo() {
        return txtPeriodo.getVlrString() == null ? "" : txtPeriodo.getVlrString().replaceAll("[^0-9]", "");
    }

    @Override
    public void imprimir(boolean bVisualizar) {

        String per = periodo();
        // Needs exactly six digits with a month from 01 to 12. For example, "132024" and "0324"
        // are both rejected. parseInt cannot throw here, because periodo has already left only
        // digits.
        if (per.length() != 6 || Integer.parseInt(per.substring(0, 2)) < 1 || Integer.parseInt(per.substring(0, 2)) > 12) {
            Funcoes.mensagemInforma(this, "Informe o período no formato MMAAAA.");
            txtPeriodo.requestFocus();
            return;
        }

        // The vacation report always uses type MS and skips the situation lookup. sit stays "F"
        // for it, so it never carries the preview banner.
        String tipoFolha = "F".equals(cbRelatorio.getVlrString()) ? "MS" : cbTipoFolha.getVlrString();
        String sit = "F";
        try {
            if (!"F".equals(cbRelatorio.getVlrString()))
                sit = new CalculoFolha(con).situacao(Aplicativo.iCodEmp, codFilial(), per, tipoFolha);
        } catch (SQLException err) {
            Funcoes.mensagemErro(this, "Erro ao consultar a folha!\n" + err.getMessage(), true, con, err);
            return;
        }
        // A null situation means no payroll has been calculated for this period and type.
        if (sit == null) {
            Funcoes.mensagemInforma(this, "A folha " + per + " ainda não foi calculada.");
            return;
        }

        FolhaTexto.Filtro f = new FolhaTexto.Filtro();
        f.codEmp = Aplicativo.iCodEmp;
        f.codFilial = codFilial();
        f.periodo = per;
        f.tipo = tipoFolha;
        f.matIni = txtMatIni.getVlrInteger() == null ? 0 : txtMatIni.getVlrInteger();
        // Because the SQL uses an inclusive BETWEEN, the default range 0 to 99999999 covers every
        // registration number.
        f.matFim = (txtMatFim.getVlrInteger() == null || txtMatFim.getVlrInteger() == 0) ? 99999999 : txtMatFim.getVlrInteger();
        f.codDep = txtCodDep.getVlrInteger() == null ? 0 : txtCodDep.getVlrInteger();
        f.codCC = txtCodCC.getVlrInteger() == null ? 0 : txtCodCC.getVlrInteger();
        f.ordem = cbOrdem.getVlrString();
        // A period of "032024" gives the competence "03/2024".
        f.competencia = per.substring(0, 2) + "/" + per.substring(2);
        f.tipoDesc = CalculoFolha.descricaoTipo(f.tipo);
        // Any situation other than "F" prints a banner marking the output as a preview of an
        // unclosed payroll.
        f.situacao = "F".equals(sit) ? "" : "PRÉVIA - FOLHA NÃO FECHADA";
        f.obs = new String[] { txtObs1.getVlrString(), txtObs2.getVlrString(), txtObs3.getVlrString() };
        dadosEmpresa(f);
        // Only a public-body company gets these signature labels; otherwise assin1 and assin2 keep
        // whatever Filtro holds.
        if (orgaoPublico()) {
            f.assin1 = "Gestor";
            f.assin2 = "Tesoureiro";
        }

        String rel = cbRelatorio.getVlrString();
        if ("T".equals(rgTipo.getVlrString()))
            imprimirTexto(bVisualizar, rel, f);
        else
            imprimirGrafico(bVisualizar, rel, f);
    }

    /**
     * When the query fails, the error is printed and false is returned, so the default signature
     * labels are used.
     */
    private boolean orgaoPublico() {
        try {
            return new CalculoFolha(con).orgaoPublico(Aplicativo.iCodEmp, ListaCampos.getMasterFilial("SGPREFERE8"));
        } catch (SQLException err) {
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Fills the company name and CNPJ from the row for Aplicativo.iCodFilial. A 14-digit CNPJ is
     * masked, for example into the pattern ##.###.###/####-##, and any other length is kept as
     * typed. With no row, both fields are left unchanged, and SQL errors are only printed.
     */
    private void dadosEmpresa(FolhaTexto.Filtro f) {
        try {
            PreparedStatement ps = con.prepareStatement("SELECT RAZFILIAL, CNPJFILIAL FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?");
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, Aplicativo.iCodFilial);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                f.razaoEmpresa = rs.getString(1) == null ? "" : rs.getString(1).trim();
                String c = rs.getString(2) == null ? "" : rs.getString(2).trim();
                f.cnpj = c.length() == 14 ? Funcoes.setMascara(c, "##.###.###/####-##") : c;
            }
            rs.close();
            ps.close();
            // The read is committed when auto-commit is off, which ends the transaction this query
            // opened.
            if (!con.getAutoCommit())
                con.commit();
        } catch (SQLException err) {
            err.printStackTrace();
        }
    }

    /**
     * Builds the subtitle from the active filters only. For example, a start of 10 with the
     * default end gives "Matrículas 10 a ...", and a full range adds nothing. Department and
     * cost-centre text come from the lookup description fields, not from the codes.
     */
    private String filtros(FolhaTexto.Filtro f) {
        StringBuilder sb = new StringBuilder();
        if (f.matIni > 0 || f.matFim < 99999999)
            sb.append("Matrículas ").append(f.matIni).append(" a ").append(f.matFim < 99999999 ? String.valueOf(f.matFim) : "...").append("  ");
        if (f.codDep > 0)
            sb.append("Depto.: ").append(txtDescDep.getVlrString().trim()).append("  ");
        if (f.codCC > 0)
            sb.append("C.Custo: ").append(txtDescCC.getVlrString().trim());
        return sb.toString().trim();
    }

    /**
     * Maps the report code to a .jasper file and a title. Any code not tested, in practice D,
     * falls through to the department summary. For R, the choice of receipts per page picks the
     * layout.
     */
    private void imprimirGrafico(boolean bVisualizar, String rel, FolhaTexto.Filtro f) {
        String jasper, titulo;
        if ("R".equals(rel)) {
            jasper = "2".equals(rgVias.getVlrString()) ? "grhRecibo2" : "grhRecibo";
            titulo = "RECIBO DE PAGAMENTO";
        } else if ("S".equals(rel)) {
            jasper = "grhFolhaSint";
            titulo = "FOLHA DE PAGAMENTO - SINTÉTICA";
        } else if ("A".equals(rel)) {
            jasper = "grhFolhaAnalit";
            titulo = "FOLHA DE PAGAMENTO - ANALÍTICA";
        } else if ("V".equals(rel)) {
            jasper = "grhFolhaResumo";
            titulo = "RESUMO DA FOLHA POR VERBA";
        } else if ("F".equals(rel)) {
            jasper = "grhFerias";
            titulo = "AVISO E RECIBO DE FÉRIAS";
        } else {
            jasper = "grhFolhaResDep";
            titulo = "RESUMO DA FOLHA POR DEPARTAMENTO";
        }

        HashMap<String, Object> hParam = new HashMap<String, Object>();
        hParam.put("CODEMP", f.codEmp);
        hParam.put("CODFILIAL", f.codFilial);
        hParam.put("PERIODO", f.periodo);
        hParam.put("TIPOFOLHA", f.tipo);
        hParam.put("MATINI", f.matIni);
        hParam.put("MATFIM", f.matFim);
        hParam.put("CODDEP", f.codDep);
        hParam.put("CODCC", f.codCC);
        // ORDEM is passed as an SQL ordering fragment. It relies on the aliases F, C and D used
        // inside the report queries, and any other code falls back to ordering by name.
        hParam.put("ORDEM", "M".equals(f.ordem) ? "F.MATCOLAB" : ("D".equals(f.ordem) ? "D.DESCDEP, C.NOMECOLAB" : "C.NOMECOLAB"));
        // The month as a number, so "032024" gives 3.
        hParam.put("MESPER", Integer.valueOf(f.periodo.substring(0, 2)));
        hParam.put("CNPJEMP", f.cnpj);
        hParam.put("COMPETENCIA", f.competencia);
        hParam.put("TIPODESC", f.tipoDesc);
        hParam.put("SITUACAO", f.situacao);
        hParam.put("ASSIN1", f.assin1);
        hParam.put("ASSIN2", f.assin2);
        hParam.put("OBS1", f.obs[0] == null ? "" : f.obs[0]);
        hParam.put("OBS2", f.obs[1] == null ? "" : f.obs[1]);
        hParam.put("OBS3", f.obs[2] == null ? "" : f.obs[2]);
        boolean ferias = "F".equals(rel);

        try {
            // Both queries return four columns, so one reader serves both. For vacations, the
            // totals are cast zeros and cancelled rows (SITFERIAS 'C') are excluded. Each "(?=0 OR
            // column=?)" pair turns its filter off when the code is 0.
            PreparedStatement ps = con.prepareStatement(ferias ?
                    "SELECT COUNT(*), CAST(0 AS NUMERIC(15,2)), CAST(0 AS NUMERIC(15,2)), CAST(0 AS NUMERIC(15,2))"
                            + " FROM RHFERIAS F JOIN RHCOLABORADOR C ON C.CODEMP=F.CODEMP AND C.CODFILIAL=F.CODFILIAL AND C.MATCOLAB=F.MATCOLAB"
                            + " WHERE F.CODEMP=? AND F.CODFILIAL=? AND F.PERIODOCALCFERIAS=? AND F.SITFERIAS<>'C'"
                            + " AND F.MATCOLAB BETWEEN ? AND ? AND (?=0 OR C.CODDEP=?) AND (?=0 OR C.CODCC=?)"
                    :
                    "SELECT COUNT(*), SUM(F.VLRINSSFOLHA), SUM(F.VLRIRRFFOLHA), SUM(F.VLRFGTSFOLHA)"
                            + " FROM RHFOLHACOLAB F JOIN RHCOLABORADOR C ON C.CODEMP=F.CODEMP AND C.CODFILIAL=F.CODFILIAL AND C.MATCOLAB=F.MATCOLAB"
                            + " WHERE F.CODEMP=? AND F.CODFILIAL=? AND F.PERIODO=? AND F.TIPOFOLHA=?"
                            + " AND F.MATCOLAB BETWEEN ? AND ? AND (?=0 OR C.CODDEP=?) AND (?=0 OR C.CODCC=?)");
            // The vacation query has no payroll-type placeholder, so a running index is used and
            // the type is bound only for the other reports. The department and cost-centre codes
            // are each bound twice, once for each placeholder in their pair.
            int i = 1;
            ps.setInt(i++, f.codEmp);
            ps.setInt(i++, f.codFilial);
            ps.setString(i++, f.periodo);
            if (!ferias) ps.setString(i++, f.tipo);
            ps.setInt(i++, f.matIni); ps.setInt(i++, f.matFim);
            ps.setInt(i++, f.codDep); ps.setInt(i++, f.codDep);
            ps.setInt(i++, f.codCC); ps.setInt(i++, f.codCC);
            ResultSet rs = ps.executeQuery();
            // An aggregate without GROUP BY always returns one row. With no matching rows, the SUM
            // values are null and are stored as BigDecimal.ZERO.
            rs.next();
            hParam.put("QTDCOLAB", rs.getInt(1));
            hParam.put("TOTINSS", rs.getBigDecimal(2) == null ? BigDecimal.ZERO : rs.getBigDecimal(2));
            hParam.put("TOTIRRF", rs.getBigDecimal(3) == null ? BigDecimal.ZERO : rs.getBigDecimal(3));
            hParam.put("TOTFGTS", rs.getBigDecimal(4) == null ? BigDecimal.ZERO : rs.getBigDecimal(4));
            rs.close();
            ps.close();
            if (!con.getAutoCommit())
                con.commit();

            // A count of zero stops here, before any report is built.
            if ((Integer) hParam.get("QTDCOLAB") == 0) {
                Funcoes.mensagemInforma(this, ferias ? "Não há férias calculadas na folha "+f.competencia+" com esses filtros." : "Não há colaboradores calculados com esses filtros.");
                return;
            }
        } catch (SQLException err) {
            Funcoes.mensagemErro(this, "Erro ao consultar os totais da folha!\n" + err.getMessage(), true, con, err);
            return;
        }

        // The filter summary becomes the report subtitle. The report is filled with hParam over
        // the same connection.
        EPrinterJob dlGr = new EPrinterJob("relatorios/" + jasper + ".jasper", titulo, filtros(f), this, hParam, con, null, false);
        if (bVisualizar)
            dlGr.setVisible(true);
        else {
            try {
                // The true argument asks JasperPrintManager to show the print dialog before
                // printing.
                JasperPrintManager.printReport(dlGr.getRelatorio(), true);
            } catch (Exception e) {
                e.printStackTrace();
                Funcoes.mensagemErro(this, "Erro na geração do relatório!\n" + e.getMessage(), true, con, e);
            }
        }
    }

    /**
     * Text-mode output. It sets up the page header, title and subtitles first, then hands the
     * filter to the FolhaTexto method that matches the report code.
     */
    private void imprimirTexto(boolean bVisualizar, String rel, FolhaTexto.Filtro f) {
        ImprimeOS imp = new ImprimeOS("", con);
        imp.montaCab();
        // Output is written without accents. This is why the titles below are spelled without
        // diacritics, unlike the graphic titles.
        imp.setSemAcento(true);
        String titulo;
        if ("R".equals(rel)) titulo = "RECIBO DE PAGAMENTO";
        else if ("S".equals(rel)) titulo = "FOLHA DE PAGAMENTO - COMPETENCIA " + f.competencia;
        else if ("A".equals(rel)) titulo = "FOLHA DE PAGAMENTO ANALITICA - COMPETENCIA " + f.competencia;
        else if ("V".equals(rel)) titulo = "RESUMO DA FOLHA POR VERBA - COMPETENCIA " + f.competencia;
        else if ("F".equals(rel)) titulo = "AVISO E RECIBO DE FERIAS - COMPETENCIA " + f.competencia;
        else titulo = "RESUMO DA FOLHA POR DEPARTAMENTO - COMPETENCIA " + f.competencia;
        imp.setTitulo(titulo);
        String fil = filtros(f);
        if (fil.length() > 0) imp.addSubTitulo(fil);
        // The preview banner is added as a second subtitle only when the payroll is not closed.
        if (f.situacao.length() > 0) imp.addSubTitulo(f.situacao);
        imp.limpaPags();

        int n = 0;
        try {
            FolhaTexto ft = new FolhaTexto(con);
            // Each FolhaTexto method writes through this ImprimeOS adapter and returns a count. A
            // count of zero is treated as nothing to print.
            FolhaTexto.Saida s = new FolhaTexto.SaidaImprimeOS(imp);
            if ("R".equals(rel)) n = ft.recibo(s, f);
            else if ("S".equals(rel)) n = ft.folhaSintetica(s, f);
            else if ("A".equals(rel)) n = ft.folhaAnalitica(s, f);
            else if ("V".equals(rel)) n = ft.resumoVerba(s, f);
            else if ("F".equals(rel)) n = ft.ferias(s, f);
            else n = ft.resumoDepto(s, f);
            // The page is ejected and the file closed even when nothing was written, so the
            // message below appears only after the output is finished.
            imp.eject();
            imp.fechaGravacao();
            if (!con.getAutoCommit())
                con.commit();
        } catch (SQLException err) {
            err.printStackTrace();
            Funcoes.mensagemErro(this, "Erro ao emitir a folha!\n" + err.getMessage(), true, con, err);
            return;
        }

        // An empty result shows a message instead of an empty preview or print job. The wording
        // depends on whether the report is the vacation report.
        if (n == 0) {
            Funcoes.mensagemInforma(this, "F".equals(rel) ? "Não há férias calculadas na folha "+f.competencia+" com esses filtros." : "Não há colaboradores calculados com esses filtros.");
            return;
        }
        if (bVisualizar)
            imp.preview(this);
        else
            imp.print();
    }
}
