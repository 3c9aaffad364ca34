package br.com.torsalio.modulos.pad;
import erp.base.DLCodProd;
import erp.base.EVD;
import erp.base.PainelFotos;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrdServicos;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.sql.Connection;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteEvent;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxEvent;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Service order form. The header is lcCampos and the items are lcDet. sTipoOS chooses which single
 * equipment record (lcOrdServicoApar, lcOrdServicoVeic or lcOrdServicoOcul) is connected,
 * defaulted and saved along with the header.
 */
public class EOrdServico extends EVD implements PostListener, CarregaListener, FocusListener,
        ActionListener, InsertListener, DeleteListener, JComboBoxListener {

    private JTextFieldPad txtCodOS = new JTextFieldPad(
            4, 10, 0);

    private JTextFieldFK txtTipoOS = new JTextFieldFK(0,
            1, 0);

    private JTextFieldPad txtCodPlanoPag = new JTextFieldPad(
            4, 8, 0);

    private JTextFieldPad txtCodVend = new JTextFieldPad(
            4, 8, 0);

    private JTextFieldPad txtCodClComiss = new JTextFieldPad(
            4, 8, 0);

    private JTextFieldPad txtStatusOS = new JTextFieldPad(
            0, 2, 0);

    private JTextFieldPad txtStatusFin = new JTextFieldPad(
            0, 1, 0);

    private JTextFieldPad txtCodItOS = new JTextFieldPad(
            4, 8, 0);

    private JTextFieldPad txtQtdItOS = new JTextFieldPad(
            8, 15, 2);

    private JTextFieldPad txtPrecoItOS = new JTextFieldPad(
            8, 15, 2);

    private JTextFieldPad txtPercDescItOS = new JTextFieldPad(
            8, 6, 2);

    private JTextFieldPad txtVlrLiqItOS = new JTextFieldPad(
            8, 15, 2);

    private JTextFieldPad txtCodAlmoxItOS = new JTextFieldPad(
            4, 5, 0);

    private JTextFieldPad txtCodCli = new JTextFieldPad(
            4, 8, 0);

    private JTextFieldFK txtRazCli = new JTextFieldFK(
            0, 50, 0);

    private JTextFieldPad txtCodProd = new JTextFieldPad(
            0, 13, 0);

    private JTextFieldFK txtDescProd = new JTextFieldFK(
            0, 50, 0);

    private JTextFieldPad txtRefProd = new JTextFieldPad(
            0, 16, 0);

    private JTextFieldPad txtCodVeic = new JTextFieldPad(
            4, 8, 0);

    private JComboBoxPad cbGaranVeic = null;

    private JTextFieldPad txtAcessorVeic = new JTextFieldPad(
            0, 50, 0);

    private JComboBoxPad cbAparelho = null;

    private JComboBoxPad cbMarca = null;

    private JComboBoxPad cbModelo = null;

    private JComboBoxPad cbCorApar = null;

    private JComboBoxPad cbGaranApar = null;

    private JComboBoxPad cbVoltagApar = null;

    private JTextFieldPad txtDefeitoConst = new JTextFieldPad(
            0, 100, 0);

    private JTextFieldPad txtAcessorApar = new JTextFieldPad(
            0, 50, 0);

    private JComboBoxPad cbOculos = null;

    private JComboBoxPad cbGaranOcul = null;

    private PainelFotos pnlFotos = null;

    private Tabela tabVendas = new Tabela();

    private Tabela tabStatus = new Tabela();

    private ListaCampos lcCli = new ListaCampos(this, "CL");

    private ListaCampos lcEnc = new ListaCampos(this, "EC");

    private ListaCampos lcProd = new ListaCampos(this, "PD");

    private ListaCampos lcProd2 = new ListaCampos(this, "PD");

    private ListaCampos lcProd3 = new ListaCampos(this, "PD");

    private ListaCampos lcOS2 = new ListaCampos(this);

    private ListaCampos lcPlanoPag = new ListaCampos(this, "PG");

    private ListaCampos lcFormaPag = new ListaCampos(this, "FP");

    private ListaCampos lcVend = new ListaCampos(this, "VD");

    private ListaCampos lcConv = new ListaCampos(this, "CV");

    private ListaCampos lcTipoConv = new ListaCampos(this, "TC");

    private ListaCampos lcTipoCli = new ListaCampos(this, "TC");

    private ListaCampos lcAlmox = new ListaCampos(this, "AX");

    private ListaCampos lcClComiss = new ListaCampos(this, "CM");

    private ListaCampos lcCliAvulso = new ListaCampos(this);

    private ListaCampos lcOrdServicoApar = new ListaCampos(this);

    private ListaCampos lcOrdServicoVeic = new ListaCampos(this);

    private ListaCampos lcOrdServicoOcul = new ListaCampos(this);

    /**
     * Must be "A", "V" or "O" before setConexao runs, because only the matching equipment lists
     * get a connection there. Any other value connects none of them.
     */
    private String sTipoOS = "";

    private enum OSVenda {
        CODVENDA, DOCVENDA, SERIE, CODCLI, RAZCLI, DTEMISSAO, DTSAIDA, CODPLANOPAG, DESCPLANOPAG, CODITVENDA, QTDITVENDA, PRECOITVENDA, VLRLIQITVENDA
    }

    private enum PrefOS {
        USAREFPROD, USALIQREL, TIPOPRECOCUSTO, CODTIPOMOV2, DESCCOMPPED, USAOSSEQ, OBSCLIVEND, RECALCPCOS, BUSCACODPRODGEN, USALOTEOS, CONTESTOQ, VENDAMATPRIM, USABARRPROD, USACLASSIFVEN, INSERIROS, BLOQDIMINPRCVEN, BLOQOSSEMSERV, EXIBEABACLIAVULSOOS, PERMDESCITEMOS, BLOQOSSEMEQUIP, EXIGECLICADASTRADOOS, HABILITAFORMPAGOS, USATEFCAPPTA
    }

    /**
     * While true, combo changes do not put lcOrdServicoApar into edit. This lets combos be filled
     * by code without marking the record as changed.
     */
    private boolean bCarregandoApar = false;

    /**
     * Set in beforePost for the header and cleared in afterPost, whether or not the save
     * succeeded.
     */
    private boolean bGravandoCab = false;

    /**
     * Indexed by PrefOS ordinals, so the enum order must match the array layout. Entries are
     * unboxed as Boolean, so every one read here must be non-null before any post, insert or
     * setConexao call.
     */
    private Object[] oPrefs = null;

    @Override
    public void beforePost(PostEvent evt) {

        // Set before any check, so the flag is already on even when the checks below cancel the
        // save.
        if (evt.getListaCampos() == lcCampos)
            bGravandoCab = true;

        // 🔒 BLOQUEIO: Cliente Consumidor ao inserir nova OS (cód 1)
        if (evt.getListaCampos() == lcCampos
                && lcCampos.getStatus() == 2) {
            // Status 2 is a new header. Client code "1" is rejected only when the
            // EXIGECLICADASTRADOOS preference is on.
            if ((Boolean) oPrefs[PrefOS.EXIGECLICADASTRADOOS.ordinal()]
                    && txtCodCli.getVlrString().equals("1")) {
                Funcoes.mensagemInforma(this,
                        "⚠ Atenção! Nesta configuração é obrigatório informar um Cliente cadastrado.\n"
                        + "O uso de \"Consumidor\" não está permitido. Selecione um cliente da lista.");
                // Both code and name are cleared so the user has to pick a client again.
                txtCodCli.setVlrString("");
                txtRazCli.setVlrString("");
                txtCodCli.requestFocus();
                evt.cancela();
                return;
            }
        }

        // With USAOSSEQ off, the code is assigned at save time rather than at insert. A free code
        // is searched upward: if the next code is 120 and 120 and 121 exist, the OS gets 122. A
        // typed code that already exists is also moved up without a warning.
        if (!((Boolean) oPrefs[PrefOS.USAOSSEQ.ordinal()])) {
            if (lcCampos.getStatus() == 2) {
                Integer iCodOS = txtCodOS.getVlrInteger();
                if (iCodOS == null || iCodOS.intValue() == 0)
                    iCodOS = FuncoesOrdServicos.getProxCodOS(con);
                while (FuncoesOrdServicos.existeOS(con, iCodOS)) {
                    iCodOS = iCodOS + 1;
                }
                txtCodOS.setVlrInteger(iCodOS);
            }
        }

        // Runs for posts on every list, not only the header. In demo mode a code above 30 ends the
        // whole application.
        if (txtCodOS.getVlrInteger() > 30) {
            if (Aplicativo.erpdemo) {
                Funcoes
                        .mensagemInforma(this,
                                "Versão de demonstração, Cadastro de até 30 Ordens de Serviços!");
                System.exit(0);
            }
        }
        // Regras específicas para o cabeçalho da OS
        if (evt.getListaCampos() == lcCampos) {
            // 🔒 BLOQUEIO: OS sem equipamento no cadastro do cliente
            if (bloqueiaPorFaltaEquip()) {
                Funcoes.mensagemInforma(this, msgEquipObrigatorioOS());
                evt.cancela();
                return;
            }
            // Plan codes above 1 count as credit sales here, which client "1" may not use, even on
            // an edit.
            if ((txtCodCli.getVlrString().equals("1")) &&
                    txtCodPlanoPag.getVlrInteger() > 1) {
                Funcoes
                        .mensagemInforma(this,
                                "Cliente Consumidor não permitido para Venda a Prazo!");
                txtCodCli.setVlrString("");
                txtCodCli.requestFocus();
                evt.cancela();
                return;
            }
            // A new header gets status "OA" and its sector before the duplicate check runs.
            if (lcCampos.getStatus() == 2) {

                txtStatusOS.setVlrString("OA");
                ajustaSetorAutomatico();
                // 🔒 BLOQUEIO: OS duplicada
                if (existeOSDuplicada()) {
                    evt.cancela();
                    return;
                }
            }

            if (podeReCalcPreco()) {
                // Runs only when recalculation was requested. Line 365 clears the request after
                // every post that gets that far.
                calcVlrItem("VDORDSERVICO", true);
            }
            // The commission class is recomputed from the seller on every header save, so a seller
            // code must be filled in.
            txtCodClComiss.setVlrInteger(new Integer(
                    getClComiss(txtCodVend.getVlrInteger().intValue())));
        }

        if ((evt.getListaCampos() == lcCampos)
                && ((lcCampos.getStatus() == 2) || (lcCampos
                        .getStatus() == 1))
                && ((lcCliAvulso.getStatus() == 2) || (lcCliAvulso
                        .getStatus() == 1))) {

            // A pending walk-in client is saved inside the header save. Setting state -1 stops it
            // from being posted a second time.
            lcCliAvulso.post();
            lcCliAvulso.setState(-1);

        }

        if ((evt.getListaCampos() == lcOrdServicoVeic) || (evt.getListaCampos() == lcOrdServicoApar) || (evt.getListaCampos() == lcOrdServicoOcul)) {

            // Bloqueando o dado adicional até o cabeçalho da OS ter sido salvo
            Integer iCodOSAtual = txtCodOS.getVlrInteger();
            // An equipment record needs a header that already exists in the database. A header
            // that is only in insert mode does not count.
            boolean bOSJaExiste = (iCodOSAtual != null && iCodOSAtual > 0
                    && FuncoesOrdServicos.existeOS(con, iCodOSAtual));

            // Bloqueando a inserção de dados de aparelho/veículo/óculos sem ter salvo o cabeçalho da OS
            if (!bOSJaExiste) {
                // Faz post do cabeçalho (lcCampos) e cancela para interceptar
                lcCampos.post();
                // Cancelling does not lose the equipment data. afterPost posts the pending
                // equipment record for sTipoOS once the header has been saved.
                evt.cancela();
                return;
            }

        }

        // Regras específicas para os itens da OS
        if (evt.getListaCampos() == lcDet) {

            // Bloqueando a inserção de itens sem ter salvo o cabeçalho da OS
            if (lcCampos.getStatus() == 2) {
                // Items cannot be added while the header is still being inserted.
                Funcoes
                        .mensagemErro(
                                this,
                                "⚠ Atenção! O cabeçalho da Ordem de Serviço precisa ser salvo primeiro!\n"
                                        +
                                        "Preencha os dados acima e clique em Salvar antes de incluir serviços ou produtos.");
                evt.cancela();
                return;
            }

            if ((lcCampos.getStatus() == 2) ||
                    (lcCampos.getStatus() == 1)) {

                // An edited header is saved before the item, so the item belongs to the stored
                // header.
                lcCampos.post();
                lcCampos.setState(-1);

            }

            if (txtCodItOS.getText().trim().length() < 1) {
                // The item number is the next one for this OS. If that lookup leaves the field
                // empty, 1 is used.
                txtCodItOS.setVlrInteger(FuncoesOrdServicos.getProxCodItem(
                        con, txtCodOS.getVlrInteger()));
            }
            // Proteção caso o cálculo acima não forneça um código de item
            if (txtCodItOS.getText().trim().length() < 1) {
                txtCodItOS.setVlrInteger(1);
            }

            // These checks apply only when an item is being inserted or edited.
            if ((lcDet.getStatus() == 2)
                    || (lcDet.getStatus() == 1)) {
                // 🔒 BLOQUEIO: Equipamento obrigatório ao inserir itens na OS
                if (bloqueiaPorFaltaEquip()) {
                    Funcoes.mensagemInforma(this, msgEquipObrigatorioOS());
                    evt.cancela();
                    return;
                }
                // Zero and negative quantities are both rejected. The same rule applies to the
                // price below.
                if (txtQtdItOS.getVlrBigDecimal().floatValue() <= 0) {
                    Funcoes.mensagemInforma(this, "Quantidade inválida!");
                    evt.cancela();
                    return;
                }
                if (txtPrecoItOS.getVlrBigDecimal().floatValue() <= 0) {
                    Funcoes.mensagemInforma(this, "Preço inválido!");
                    evt.cancela();
                    return;
                }

                // Bloqueio de venda abaixo do custo
                if (Aplicativo.bBloqVendaPrcCusto) {
                    // Compares the net item value and quantity against cost. If refused, focus
                    // returns to the price.
                    boolean vendaAprovada = FuncoesProdutos
                            .validarVendaAbaixoCusto(this, con, txtCodProd
                                    .getVlrInteger(), txtCodAlmoxItOS
                                    .getVlrInteger(), txtDescProd
                                    .getVlrString(), txtVlrLiqItOS
                                    .getVlrBigDecimal(), txtQtdItOS
                                    .getVlrBigDecimal());
                    if (!vendaAprovada) {

                        evt.cancela();
                        txtPrecoItOS.requestFocus();
                        return;
                    }
                }

                // The discount is validated once per item, and only when it is above zero.
                // afterInsert resets these flags for each new item.
                if ((!bDescItemVerificado)
                        && (txtPercDescItOS.getVlrDouble() > 0.0)) {

                    validarPercItDesc();
                    if (!bDescItemValidado) {

                        // This cancel does not return, so execution continues to lines 364 and
                        // 365.
                        evt.cancela();

                    }
                }
            }

            // Once a discount has failed validation, every later post of that item is cancelled
            // until the flags are reset.
            if (bDescItemVerificado && !bDescItemValidado) {
                evt.cancela();
            }
        }

        // Written on every post that gets this far, no matter what sTipoOS is.
        txtTipoOS.setVlrString("O");
        // Cancellations that return early skip this line and keep any pending recalculation
        // request.
        setReCalcPreco(false);
    }

    @Override
    public void afterPost(PostEvent pevt) {

        // Cleared before the ok test, so a failed save does not leave the flag on.
        if (pevt.getListaCampos() == lcCampos)
            bGravandoCab = false;

        if (!pevt.ok) {
            return;
        }

        // Refreshed after every successful post, whether header or item.
        lcOS2.carregaDados();
        if (pevt.getListaCampos() == this.lcCampos) {

            // SALVANDO O APARELHO
            if ((sTipoOS.equals("A"))) {

                if ((lcOrdServicoApar.getStatus() == 2)
                        || (lcOrdServicoApar.getStatus() == 1)) {

                    lcOrdServicoApar.post();
                    lcOrdServicoApar.setState(-1);

                }
                // SALVANDO O VEICULO
            } else if ((sTipoOS.equals("V"))) {

                if ((lcOrdServicoVeic.getStatus() == 2)
                        || (lcOrdServicoVeic.getStatus() == 1)) {

                    lcOrdServicoVeic.post();
                    lcOrdServicoVeic.setState(-1);

                }
                // SALVANDO O OCULOS
            } else if ((sTipoOS.equals("O"))) {

                if ((lcOrdServicoOcul.getStatus() == 2)
                        || (lcOrdServicoOcul.getStatus() == 1)) {

                    lcOrdServicoOcul.post();
                    lcOrdServicoOcul.setState(-1);

                }

            }

            // 📢 AVISO NÃO-BLOQUEANTE: OS salva mas sem equipamento
            if (bloqueiaPorFaltaEquip()) {
                Funcoes.mensagemInforma(this, msgEquipObrigatorioOS());
            }

            // A new item is started only when the item list is idle.
            if (lcDet.getStatus() == -1) {
                iniItem();
            }
        }
    }

    @Override
    public void beforeDelete(DeleteEvent devt) {

        // A finalized ("F") or paid ("P") OS can never be deleted, even by a manager.
        if (txtStatusFin.getVlrString().equals("F")) {

            Funcoes.mensagemInforma(this, "OS já foi Faturada!");
            devt.cancela();
            return;
        }

        if (txtStatusFin.getVlrString().equals("P")) {
            Funcoes.mensagemInforma(this, "OS já foi Paga!");
            devt.cancela();
            return;
        }

        // Verificar se o usuário possue privilegios de Gerência
        if (!Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteExcluirOS) {
            Funcoes
                    .mensagemInforma(
                            this,
                            "Usuário não possue direitos para deletar a OS!\n"
                                    +
                                    "Favor solicitar a deleção da OS para o usuário apropriado.");
            devt.cancela();
            return;

        }
    }

    @Override
    public void afterDelete(DeleteEvent devt) {

        if (devt.getListaCampos() == lcDet) {
            lcOS2.carregaDados();
        }
    }

    @Override
    public void beforeInsert(InsertEvent evt) {

        // There is no return after this cancel, so the header tables below are still cleared.
        if (!((Boolean) oPrefs[PrefOS.INSERIROS.ordinal()])) {
            Funcoes.mensagemInforma(this,
                    "O Sistema está configurado para não inserir Ordens de Serviço!");
            evt.cancela();
        }

        if (evt.getListaCampos() == lcCampos) {
            tabVendas.limpa();
            tabStatus.limpa();
        }
    }

    @Override
    public void afterInsert(InsertEvent e) {

        // Checked again here so a refused insert never reaches the setup below.
        if (!((Boolean) oPrefs[PrefOS.INSERIROS.ordinal()])) {
            e.cancela();
            return;
        }

        if (e.getListaCampos() == lcCampos) {

            iniOS();
            ajustaSetorAutomatico();
            bloqueioItOS(false);

            // 🔒 Bloqueio: desabilita os botões de navegação durante a inclusão do cabeçalho
            navRod.btNovo.setEnabled(false);
            navRod.btEditar.setEnabled(false);
            navRod.btSalvar.setEnabled(false);
            navRod.btExcluir.setEnabled(false);

            // With USAOSSEQ on, the code is taken at insert. Otherwise beforePost assigns it at
            // save.
            if (((Boolean) oPrefs[PrefOS.USAOSSEQ.ordinal()])) {
                txtCodOS.setVlrInteger(testaCodPK("VDORDSERVICO"));
            }

        } else if (e.getListaCampos() == lcDet) {
            carregaStatusIt();
            bDescItemVerificado = false;
            bDescItemEmVerificacao = false;
            bDescItemValidado = false;

            // Apos inserir um novo Item coloca o foco no código do produto
            focusCodprod();
        }

        // NOVO APARELHO
        if ((sTipoOS.equals("A"))) {

            if (e.getListaCampos() == lcOrdServicoApar) {

                // Defaults for a new equipment record: warranty "0", no accessories, defect
                // "ORÇAMENTO".
                cbGaranApar.setVlrString("0");
                txtAcessorApar.setVlrString("SEM ACESSORIOS.");
                txtDefeitoConst.setVlrString("ORÇAMENTO");
            }

            // NOVO VEICULO
        } else if ((sTipoOS.equals("V"))) {

            if (e.getListaCampos() == lcOrdServicoVeic) {

                txtCodVeic.requestFocus();

                cbGaranVeic.setVlrString("0");
                txtAcessorVeic.setVlrString("SEM ACESSORIOS.");
                txtDefeitoConst.setVlrString("ORÇAMENTO");
            }

            // NOVO OCULOS
        } else if ((sTipoOS.equals("O"))) {

            if (e.getListaCampos() == lcOrdServicoOcul) {

                cbGaranOcul.setVlrString("0");
                txtDefeitoConst.setVlrString("ORÇAMENTO");
            }

        }

        setEmpresaFilial();
    }

    @Override
    public void valorAlterado(JComboBoxEvent evt) {

        if (sTipoOS.equals("A")) {

            if (evt.getComboBoxPad() == cbAparelho || evt.getComboBoxPad() == cbMarca || evt.getComboBoxPad() == cbModelo ||
                    evt.getComboBoxPad() == cbCorApar || evt.getComboBoxPad() == cbGaranApar ||
                    evt.getComboBoxPad() == cbVoltagApar) {

                // Loading an appliance must not switch the record into edit.
                if (!bCarregandoApar) {
                    // A record that is being inserted (status 2) is left in insert mode.
                    if (lcOrdServicoApar.getStatus() != 2) {

                        lcOrdServicoApar.edit();

                    }
                }
            }
        } else if (sTipoOS.equals("V")) {

        } else if (sTipoOS.equals("O")) {
            if (evt.getComboBoxPad() == cbOculos || evt.getComboBoxPad() == cbMarca
                    || evt.getComboBoxPad() == cbModelo || evt.getComboBoxPad() == cbGaranOcul) {

                if (lcOrdServicoOcul.getStatus() != 2) {

                    lcOrdServicoOcul.edit();
                }
            }

        }

    }

    @Override
    public void setConexao(Connection cn) {
        // Every list has to have its connection before the three mount calls below use it.
        super.setConexao(cn);
        lcProd.setConexao(cn);
        lcProd2.setConexao(cn);
        lcProd3.setConexao(cn);
        lcLote.setConexao(cn);
        lcOS2.setConexao(cn);
        lcCli.setConexao(cn);
        lcPlanoPag.setConexao(cn);
        lcFormaPag.setConexao(cn);
        lcVend.setConexao(cn);
        lcTipoCli.setConexao(cn);
        lcAlmox.setConexao(cn);
        lcClComiss.setConexao(cn);
        lcConv.setConexao(cn);
        lcTipoConv.setConexao(cn);
        lcEnc.setConexao(cn);
        lcAtend.setConexao(cn);
        lcTran.setConexao(cn);
        lcCliAvulso.setConexao(cn);
        lcAtendTecn.setConexao(cn);
        lcAtendReq.setConexao(cn);
        lcAtendExec.setConexao(cn);
        // pnlFotos starts as null and has to be assigned before this call.
        pnlFotos.setConexao(cn);

        if ((sTipoOS.equals("A"))) {

            lcOrdServicoApar.setConexao(cn);

        } else if ((sTipoOS.equals("V"))) {

            lcOrdServicoVeic.setConexao(cn);
            lcVeiculo.setConexao(cn);
        } else if ((sTipoOS.equals("O"))) {
            lcOrdServicoOcul.setConexao(cn);
            lcOculos.setConexao(cn);

        }
        montaListaCampos();
        montaOrdemServico();
        montaDetalhe();
        if (Aplicativo.erpdemo) {
            Funcoes.mensagemInforma(this,
                    "Versão de demonstração, Cadastro de até 30 OSs!");
        }

        // The generic product search goes on the reference field when USAREFPROD is on, and on the
        // product code field otherwise.
        if ((Boolean) oPrefs[PrefOS.BUSCACODPRODGEN.ordinal()]) {
            if ((Boolean) oPrefs[PrefOS.USAREFPROD.ordinal()]) {
                txtRefProd.setBuscaGenProd(new DLCodProd(cn, null));
            } else {
                txtCodProd.setBuscaGenProd(new DLCodProd(cn, null));
            }
        }

    }

}
