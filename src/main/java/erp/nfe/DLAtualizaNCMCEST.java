/*
 * Shows a product from a sale so that its NCM and CEST can be corrected before the note goes on.
 * The fields are filled from the constructor arguments. CEST and fiscal-rule codes are looked up
 * read-only through two ListaCampos on the shared connection. On OK the NCM is reduced to digits
 * and checked. A missing classification can be registered using tax codes derived from the rule.
 * The product is then updated through FuncoesProdutos, and the dialog closes only if that
 * succeeds. The caller reads isAtualizou or isIgnorarVerificacao after the dialog closes to learn
 * which way it ended.
 */
package erp.nfe;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 *
 * Dialogo para atualizar NCM e CEST do produto de uma venda,
 * cadastrando a Classificacao Fiscal quando ainda nao existir.
 */
public class DLAtualizaNCMCEST extends EEDialogo {

    private static final long serialVersionUID = 1L;
    
    private JTextFieldPad txtCodProd = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
    private JTextFieldPad txtDescProd = new JTextFieldPad(JTextFieldPad.TP_STRING, 120, 0);
    private JTextFieldPad txtCodFisc = new JTextFieldPad(JTextFieldPad.TP_STRING, 13, 0);
    private JTextFieldPad txtCEST = new JTextFieldPad(JTextFieldPad.TP_STRING, 9, 0);
    private JTextFieldFK txtDescCEST = new JTextFieldFK(JTextFieldPad.TP_STRING, 200, 0);
    private JTextFieldPad txtCodRegra = new JTextFieldPad(JTextFieldPad.TP_STRING, 4, 0);
    private JTextFieldPad txtDescRegra = new JTextFieldPad(JTextFieldPad.TP_STRING, 60, 0);
    private JTextFieldPad rgTipoFisc = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);
    private JButton btPesqCosmosNCM = new JButton("Pesq.Cosmos NCM", Icone.novo("btConsultNCM.png"));
    private JButton btPesqCosmosCEST = new JButton("Pesq.Cosmos CEST", Icone.novo("btConsultCEST.png"));
    private JButton btPesqNCM = new JButton("Pesquisar NCM", Icone.novo("btConsultNCM.png"));
    private JButton btPesqCEST = new JButton("Pesquisar CEST", Icone.novo("btConsultCEST.png"));
    private JButton btIgnorar = new JButton("Ignorar nesta Nota", Icone.novo("btCancelar.gif"));
    
    /**
     * Read-only lookups: typing a CEST fills its description, and typing a rule code fills its
     * description and tax situation.
     */
    private ListaCampos lcCEST = new ListaCampos(this);
    private ListaCampos lcRegraFiscal = new ListaCampos(this);
    
    /**
     * Identifies the sale whose product is updated; it is passed unchanged to atualizaCodFiscCest
     * together with iRetornoCodProd.
     */
    private int iCodVenda;
    private int iRetornoCodProd;
    
    /**
     * Outcome flags. bAtualizou is set only after a successful save, and bIgnorarVerificacao only
     * after the ignore button is confirmed. Closing the dialog any other way leaves both false.
     */
    private boolean bAtualizou = false;
    private boolean bIgnorarVerificacao = false;
    
    private Connection con ;

    public DLAtualizaNCMCEST(Component cOrig, Connection con, int iCodVenda, int iCodProd,
            String sDescProd, String sCodFiscAtual, String sCestAtual, String sCodRegraAtual) {
        super(cOrig);
        this.con = con;
        this.iCodVenda = iCodVenda;
        this.iRetornoCodProd = iCodProd;
        
        setTitulo("Atualização de Classificação Fiscal (NCM) e CEST");
        setAtribos(480, 400);
        
        txtCodProd.setVlrInteger(iCodProd);
        txtDescProd.setVlrString(sDescProd);
        txtCodFisc.setVlrString(sCodFiscAtual);
        txtCEST.setVlrString(sCestAtual);
        // A null or blank current rule defaults to "TRIB", the same code used as the fallback when
        // saving.
        txtCodRegra.setVlrString((sCodRegraAtual != null && !sCodRegraAtual.trim().equals("")) ? sCodRegraAtual : "TRIB");
        
        txtCodProd.setEditable(false);
        txtDescProd.setEditable(false);
        txtDescRegra.setEditable(false);
        rgTipoFisc.setEditable(false);
        
        // ========== Configuração do ListaCampos de CEST ==========
        lcCEST.setUsaME(false);
        // CEST is the key of the CEST table, and txtDescCEST is named as the field that shows the
        // description of the code found.
        lcCEST.add(new GuardaCampo(txtCEST, "CEST", "CEST", ListaCampos.DB_PK, txtDescCEST, false));
        lcCEST.add(new GuardaCampo(txtDescCEST, "DescCEST", "Descrição do CEST", ListaCampos.DB_SI, null, false));
        lcCEST.montaSql(false, "CEST", "LF");
        lcCEST.setQueryCommit(false);
        lcCEST.setReadOnly(true);
        lcCEST.setConexao(con);
        // Links the text field to its lookup so that a typed code triggers the search in the CEST
        // table.
        txtCEST.setTabelaExterna(lcCEST);
        txtCEST.setFK(true);
        
        // ========== Configuração do ListaCampos de Regra Fiscal ==========
        lcRegraFiscal.setUsaME(false);
        lcRegraFiscal.add(new GuardaCampo(txtCodRegra, "CodRegra", "Cód.Reg.fisc.", ListaCampos.DB_PK, null, true));
        lcRegraFiscal.add(new GuardaCampo(txtDescRegra, "DescRegra", "Descrição da Regra fiscal", ListaCampos.DB_SI, null, false));
        lcRegraFiscal.add(new GuardaCampo(rgTipoFisc, "TipoFisc", "Sit.ICMS", ListaCampos.DB_SI, null, false));
        lcRegraFiscal.montaSql(false, "REGRAFISCAL", "LF");
        lcRegraFiscal.setQueryCommit(false);
        lcRegraFiscal.setReadOnly(true);
        lcRegraFiscal.setConexao(con);
        // Same link for the rule code, which fills txtDescRegra and rgTipoFisc from REGRAFISCAL.
        txtCodRegra.setTabelaExterna(lcRegraFiscal);
        txtCodRegra.setFK(true);
        
        // ========== Layout ==========
        int yLin = 10;
        
        // Absolute layout: yLin grows by 20 from a label row to its field row, and by 30 or 40
        // before the next group.
        adic(new JLabelPad("Cód.Prod:"), 7, yLin, 80, 20);
        adic(new JLabelPad("Descrição do Produto:"), 90, yLin, 350, 20);
        yLin += 20;
        adic(txtCodProd, 7, yLin, 80, 20);
        adic(txtDescProd, 90, yLin, 350, 20);
        yLin += 30;
        
        adic(new JLabelPad("Classif.Fiscal(NCM):"), 7, yLin, 120, 20);
        adic(new JLabelPad("CEST:"), 130, yLin, 100, 20);
        yLin += 20;
        adic(txtCodFisc, 7, yLin, 120, 20);
        adic(txtCEST, 130, yLin, 100, 20);
        yLin += 30;
        
        adic(new JLabelPad("Regra Fiscal:"), 7, yLin, 120, 20);
        yLin += 20;
        adic(txtCodRegra, 7, yLin, 120, 20);
        adic(txtDescRegra, 130, yLin, 280, 20);
        yLin += 40;
        
        // Pesquisas Cosmos
        adic(btPesqCosmosNCM, 7, yLin, 200, 30);
        adic(btPesqCosmosCEST, 210, yLin, 200, 30);
        yLin += 40;
        
        // Pesquisas Google
        adic(btPesqNCM, 7, yLin, 200, 30);
        adic(btPesqCEST, 210, yLin, 200, 30);
        yLin += 40;
        
        // Ações
        adic(btIgnorar, 7, yLin, 200, 30);
        
        // ========== Actions ==========
        btPesqCosmosCEST.addActionListener(this);
        // This dialog handles its own button events in actionPerformed.
        btPesqCosmosNCM.addActionListener(this);
        btPesqCEST.addActionListener(this);
        btPesqNCM.addActionListener(this);
        btIgnorar.addActionListener(this);
        
        btPesqCosmosCEST.setToolTipText("Pesquisar o CEST do Produto pelo NCM no Site Cosmos.");
        btPesqCosmosNCM.setToolTipText("Pesquisar o NCM do Produto no Site Cosmos.");
        btPesqCEST.setToolTipText("Pesquisar o CEST do Produto no Google pelo NCM.");
        btPesqNCM.setToolTipText("Pesquisar o NCM e avaliação Tributária do Produto no Google.");
        btIgnorar.setToolTipText("Ignorar todo o processo supervisionado nesta Nota");
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // btOK comes from EEDialogo. Every early return below leaves the dialog open for
        // correction.
        if (evt.getSource() == btOK) {
            // Salvar NCM e CEST no produto
            String sNovoCodFisc = (txtCodFisc.getVlrString() != null) ? 
                    txtCodFisc.getVlrString().trim().replaceAll("\\D", "") : "";
            String sNovoCest = (txtCEST.getVlrString() != null) ? 
                    txtCEST.getVlrString().trim() : "";
            // Upper-casing lets "subs" select the same branch as "SUBS" in the switch below.
            String sRegraFisc = (txtCodRegra.getVlrString() != null) ?
                    txtCodRegra.getVlrString().trim().toUpperCase() : "TRIB";
            
            if (sNovoCodFisc.length() < 8) {
                Funcoes.mensagemInforma(this, "A Classificacao Fiscal (NCM) deve ter no minimo 8 caracteres!");
                txtCodFisc.requestFocus();
                return;
            }

            try {
                // Verificar se classificação já existe
                boolean bExisteFisc = FuncoesProdutos.existeClassificacaoFiscal(con, sNovoCodFisc);
                
                // Se não existir, oferece o cadastro
                if (!bExisteFisc) {
                    // Declining the registration saves nothing, not even the NCM on the product,
                    // because the update step is never reached.
                    int iRetCad = Funcoes.mensagemConfirma(null,
                            "Classificacao Fiscal nao cadastrada.\nDeseja cadastra-la agora com Regra Fiscal: " + sRegraFisc + " ?");

                    if (iRetCad != JOptionPane.YES_OPTION) {
                        return;
                    }

                    String sTipoFisc;
                    String sCodTratTrib;
                    String sCsosn;

                    // Each rule gives a tax situation, a tax-treatment code and a CSOSN. Any code
                    // other than SUBS or ISEN, for example "XYZ", falls to the default and gets
                    // TT, 00 and 102.
                    switch (sRegraFisc) {
                        case "SUBS":
                            sTipoFisc = "FF";
                            sCodTratTrib = "60";
                            sCsosn = "900";
                            break;
                        case "ISEN":
                            sTipoFisc = "II";
                            sCodTratTrib = "40";
                            sCsosn = "103";
                            break;
                        case "TRIB":
                        default:
                            sTipoFisc = "TT";
                            sCodTratTrib = "00";
                            sCsosn = "102";
                            break;
                    }

                    // The classification is registered with an empty second argument.
                    FuncoesProdutos.cadastroClFiscal(con, sNovoCodFisc, "", sTipoFisc, sCodTratTrib, sCsosn);
                    Funcoes.mensagemInforma(this, "Classificacao Fiscal cadastrada!\nRegra: " + sRegraFisc);
                }

                // Atualizar NCM e CEST no produto
                boolean ok = FuncoesProdutos.atualizaCodFiscCest(con, iCodVenda, iRetornoCodProd, sNovoCodFisc, sNovoCest);

                // A false result keeps the dialog open with bAtualizou unchanged, so the user can
                // retry.
                if (ok) {
                    bAtualizou = true;
                    Funcoes.mensagemInforma(this, "Atualizado com sucesso!");
                    dispose();
                } else {
                    Funcoes.mensagemErro(this, "Erro ao atualizar.");
                }
            } catch (Exception e) {
                // Exceptions from the lookups, the registration or the update are shown as a
                // message and leave the dialog open.
                Funcoes.mensagemErro(this, "Erro: " + e.getMessage());
            }
        } else if (evt.getSource() == btIgnorar) {
            int ok = Funcoes.mensagemConfirma(this, "Deseja ignorar a verificação apenas nesta nota?");
            // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so a Yes answer passes this
            // check.
            if (ok == JOptionPane.OK_OPTION) {
                bIgnorarVerificacao = true;
                dispose();
            }
        } else if (evt.getSource() == btPesqCosmosNCM) {
            // The search buttons only open a browser with the product description or the typed
            // NCM; they do not change any field.
            Funcoes.abrirCosmosNoNavegador(txtDescProd.getVlrString());
        } else if (evt.getSource() == btPesqCosmosCEST) {
            Funcoes.abrirPesquisaNoNavegador("CEST do NCM " + txtCodFisc.getVlrString());
        } else if (evt.getSource() == btPesqNCM) {
            Funcoes.pesquisarNCM(txtDescProd.getVlrString());
        } else if (evt.getSource() == btPesqCEST) {
            Funcoes.abrirPesquisaGoogleNoNavegador("CEST do NCM " + txtCodFisc.getVlrString());
        } else {
            // Any other source, such as the base dialog's cancel button, is passed to EEDialogo.
            super.actionPerformed(evt);
        }
    }
    
    public boolean isAtualizou() {
        return bAtualizou;
    }
    
    public boolean isIgnorarVerificacao() {
        return bIgnorarVerificacao;
    }
}
