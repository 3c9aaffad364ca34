/*
 * Screen for registering Imposto Seletivo CST codes, each with a code, a description and three S/N
 * flags. EDados binds the fields through adicCampo, adicDB and setListaCampos. The two print
 * buttons produce a code and description listing from LFCSTIS, previewed or sent to the printer.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.EDados;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ECSTIS extends EDados implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Three-character text field that serves as the primary key.
     */
    private JTextFieldPad txtCodigo = new JTextFieldPad(JTextFieldPad.TP_STRING, 3, 0);

    private JTextFieldPad txtDescricao = new JTextFieldPad(JTextFieldPad.TP_STRING, 200, 0);

    /**
     * Each checkbox stores "S" when checked and "N" otherwise.
     */
    private JCheckBoxPad cbIncidencia = new JCheckBoxPad("Incidência?", "S", "N");

    private JCheckBoxPad cbIsento = new JCheckBoxPad("Isento?", "S", "N");

    private JCheckBoxPad cbSuspensao = new JCheckBoxPad("Suspensão?", "S", "N");

    public ECSTIS() {

        setTitulo("Cadastro de CST - Imposto Seletivo (IS)");
        setAtribos(50, 50, 630, 200);

        lcCampos.setUsaME(false);

        adicCampo(txtCodigo, 7, 20, 70, 20, "CODIGO", "CST IS", ListaCampos.DB_PK, null, true);

        adicCampo(txtDescricao, 80, 20, 500, 20, "DESCRICAO", "Descrição", ListaCampos.DB_SI, null, true);

        adicDB(cbIncidencia, 7, 60, 100, 20, "INCIDENCIA", "Incidência", true);

        adicDB(cbIsento, 110, 60, 100, 20, "ISENTO", "Isento", true);

        adicDB(cbSuspensao, 210, 60, 100, 20, "SUSPENSAO", "Suspensão", true);

        setListaCampos(false, "CSTIS", "LF");

        btImp.addActionListener(this);
        btPrevimp.addActionListener(this);
        setImprimir(true);

    }

    /**
     * Handles the print buttons first and then always forwards to EDados, so the base class's own
     * button handling still runs.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {

        if (evt.getSource() == btPrevimp) {

            imprimir(true);

        } else if (evt.getSource() == btImp) {

            imprimir(false);

        }

        super.actionPerformed(evt);

    }

    /**
     * Lists every row in code order. The statement and result set are closed only when printing
     * returns without an exception.
     */
    private void imprimir(boolean bVisualizar) {

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sSQL = null;

        try {

            sSQL = "SELECT CODIGO, DESCRICAO, INCIDENCIA "
                    + "FROM LFCSTIS ORDER BY CODIGO";

            ps = con.prepareStatement(sSQL);
            rs = ps.executeQuery();

            imprimirTexto(bVisualizar, rs);

            rs.close();
            ps.close();

        } catch (Exception err) {

            err.printStackTrace();
            Funcoes.mensagemErro(this,
                    "Erro ao montar relatorio!\n" + err.getMessage(), true, con, err);

        }

    }

    /**
     * The header and column titles are printed only when the current row is 0. Each record then
     * takes one line at column 2. An empty table produces no lines before the output is closed.
     */
    private void imprimirTexto(boolean bVisualizar, ResultSet rs) {

        ImprimeOS imp = new ImprimeOS("", con);
        imp.montaCab();
        imp.setTitulo("Relatório de CST - Imposto Seletivo");

        try {

            imp.limpaPags();

            while (rs.next()) {

                if (imp.pRow() == 0) {

                    imp.impCab(80, false);

                    imp.say(imp.pRow() + 0, 0, "" + imp.normal());
                    imp.say(imp.pRow() + 0, 2, "Cód   Descrição");
                    imp.say(imp.pRow() + 1, 0, Funcoes.replicate("-", 80));

                }

                imp.say(imp.pRow() + 1, 2,
                        rs.getString("CODIGO") + "   "
                        + rs.getString("DESCRICAO"));

            }

            // Closes the recorded output before it is previewed or printed.
            imp.fechaGravacao();

            if (bVisualizar) {
                imp.preview(this);
            } else {
                imp.print();
            }

        } catch (Exception err) {

            err.printStackTrace();

        }

    }

}
