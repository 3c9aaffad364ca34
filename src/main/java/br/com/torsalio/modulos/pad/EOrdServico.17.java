package br.com.torsalio.modulos.pad;

import erp.base.DLPrescricaoOculos;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JOptionPane;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EOrdServico extends EVD implements PostListener, CarregaListener,
        FocusListener, ActionListener, InsertListener, DeleteListener, JComboBoxListener {

    private JPanelPad pinCab = new JPanelPad();

    private JTextFieldPad txtCodOS = new JTextFieldPad(4, 10, 0);

    private JTextFieldFK txtDataFecham = new JTextFieldFK(1, 10, 0);
    private JTextFieldFK txtDataFechamOS = new JTextFieldFK(1, 10, 0);

    private JTextFieldFK txtDataPagtoFatOS = new JTextFieldFK(1, 10, 0);

    private JTextFieldFK txtDataPagtoFat = new JTextFieldFK(1, 10, 0);

    private JTextFieldPad txtVlrDescOS = new JTextFieldPad(8, 15, 2);

    private JTextFieldPad txtVlrAdicOS = new JTextFieldPad(8, 15, 2);

    private JTextFieldPad txtVlrLiqOS = new JTextFieldPad(8, 15, 2);
    private JTextFieldPad txtVlrProdOS = new JTextFieldPad(8, 15, 2);
    private JTextFieldPad txtCodExec = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtPercDescItOS = new JTextFieldPad(8, 6, 2);
    private JTextFieldPad txtVlrDescItOS = new JTextFieldPad(8, 15, 2);
    private JTextFieldPad txtCodEmpLG = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtCodFilialLG = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtCodLote = new JTextFieldPad(0, 20, 0);
    private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8, 0);

    private JTextFieldPad txtCodTpCli = new JTextFieldPad(4, 8, 0);

    private JTextFieldPad txtAtivoCli = new JTextFieldPad(0, 1, 0);

    private JTextFieldPad txtNegatCli = new JTextFieldPad(0, 1, 0);

    private JTextFieldPad txtCodProd = new JTextFieldPad(0, 13, 0);
    private JTextFieldFK txtTipoProd = new JTextFieldFK(0, 1, 0);
    private JTextFieldPad txtCLoteProd = new JTextFieldPad(0, 1, 0);
    private JTextFieldFK txtSldLiqProd = new JTextFieldFK(8, 15, casasDec);
    private JTextFieldFK txtPlacaVeic = new JTextFieldFK(0, 10, 0);
    private JTextFieldPad txtPlacaVeicOS = new JTextFieldPad(0, 10, 0);
    private JTextFieldFK txtPlacaVeicTela = new JTextFieldFK(0, 10, 0);
    private JTextFieldPad txtCodEmpMC = new JTextFieldPad(4, 8, 0);

    private JTextFieldPad txtCodFilialMC = new JTextFieldPad(4, 8, 0);

    private JTextFieldPad txtCodEmpMO = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtCodFilialMO = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtNumSerieApar = new JTextFieldPad(0, 30, 0);
    private JTextFieldPad txtCodEmpOC = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtCodFilialOC = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtPercMaxDesc = new JTextFieldPad(8, 9, 5);
    private JTextFieldPad txtCodEmpPR = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtCodFilialPR = new JTextFieldPad(4, 8, 0);
    private JComboBoxPad cbPrescrOculos = null;
    private JTextFieldPad txtVlrTotMaoObrOS = new JTextFieldPad(7, 15, 2);
    private ListaCampos lcCli = new ListaCampos(this, "CL");
    private ListaCampos lcProd = new ListaCampos(this, "PD");
    private ListaCampos lcProd2 = new ListaCampos(this, "PD");
    private ListaCampos lcProd3 = new ListaCampos(this, "PD");
    private ListaCampos lcOS2 = new ListaCampos(this);
    private ListaCampos lcPlanoPag = new ListaCampos(this, "PG");
    private ListaCampos lcTipoCli = new ListaCampos(this, "TC");
    private ListaCampos lcAlmox = new ListaCampos(this, "AX");
    private ListaCampos lcCliAvulso = new ListaCampos(this);
    private ListaCampos lcOrdServicoApar = new ListaCampos(this);
    private ListaCampos lcOrdServicoVeic = new ListaCampos(this);
    private ListaCampos lcOrdServicoOcul = new ListaCampos(this);
    private ListaCampos lcVeiculo = new ListaCampos(this, "VE");

    /**
     * Order type. The code here handles "A", "V" and "O".
     */
    private String sTipoOS = "";

    /**
     * True only while apparatus data is being loaded in afterCarrega.
     */
    private boolean bCarregandoApar = false;

    private boolean bGravandoCab = false;

    /**
     * Preferences indexed by PrefOS ordinals. The entries read here are cast to Boolean.
     */
    private Object[] oPrefs = null;

    /**
     * Last client whose notes were shown. It starts at 0, so the first client loaded always
     * triggers the notes.
     */
    private int iCodCliAnt = 0;

    public void validarPercItDesc() {
        // Re-entry guard. A call made while a check is already running returns at once and leaves
        // the flags untouched.
        if (bDescItemEmVerificacao) {
            return;
        }
        // A maximum of zero means no limit, so any percentage is accepted without calculation.
        if (txtPercMaxDesc.getVlrDouble() == 0.0) {
            bDescItemEmVerificacao = false;
            bDescItemValidado = true;
            bDescItemVerificado = true;
            return;
        }

        // The flags are cleared before comparing, so code reading them during the check sees the
        // discount as neither verified nor validated.
        bDescItemEmVerificacao = true;
        bDescItemValidado = false;
        bDescItemVerificado = false;

        if (txtPercDescItOS.getVlrDouble() > txtPercMaxDesc.getVlrDouble()) {
            Funcoes.mensagemTemp("O percentual de desconto excede ao máximo permitido!!!",
                    "Sistema",
                    3);

            // On approval the value field is disabled, so the approved percentage drives the
            // discount. On denial the percentage is reset to 0 and focus moves to the value field.
            bDescItemValidado =
                    aprovarDescontoSePermitido(this, txtPercDescItOS.getVlrBigDecimal(), getParansPass(), con);

            if (bDescItemValidado) {
                calcDescIt();
                calcVlrProd();
                txtVlrDescItOS.setAtivo(false);
            } else {
                Funcoes.mensagemTemp("Aprovação negada (Usuário não gerente/perfil/teto insuficiente ou cancelado).",
                        "Sistema",
                        5);
                txtPercDescItOS.setVlrBigDecimal(BigDecimal.ZERO);
                txtVlrDescItOS.requestFocus();
            }
        } else {
            bDescItemValidado = true;
            calcDescIt();
            calcVlrProd();
        }

        bDescItemVerificado = true;
        bDescItemEmVerificacao = false;
    }

    public void setEmpresaFilial() {
        txtCodEmpLG.setVlrInteger(Aplicativo.iCodEmp);
        txtCodFilialLG.setVlrInteger(Aplicativo.iCodFilial);
        //Marcas
        txtCodEmpMC.setVlrInteger(Aplicativo.iCodEmp);
        // Each companion table takes its filial from getMasterFilial, while the company is always
        // the logged-in one.
        txtCodFilialMC.setVlrInteger(ListaCampos.getMasterFilial("EQMARCA"));
        //Modelos
        txtCodEmpMO.setVlrInteger(Aplicativo.iCodEmp);
        txtCodFilialMO.setVlrInteger(ListaCampos.getMasterFilial("EQMODELO"));
        //Oculos
        txtCodEmpOC.setVlrInteger(Aplicativo.iCodEmp);
        txtCodFilialOC.setVlrInteger(ListaCampos.getMasterFilial("EQOCULOS"));
        //Prescrições
        txtCodEmpPR.setVlrInteger(Aplicativo.iCodEmp);
        txtCodFilialPR.setVlrInteger(ListaCampos.getMasterFilial("VDPRESCOCULOS"));
    }

    @Override
    public void beforeCarrega(CarregaEvent cevt) {
        // A load triggered through lcProd2 first puts lcProd into edit, so the values it brings in
        // can be written to lcProd.
        if (cevt.getListaCampos() == lcProd2)
            lcProd.edit();
    }

    @Override
    public void afterCarrega(CarregaEvent cevt) {
        if (cevt.getListaCampos() == lcDet) {
            lcOS2.carregaDados();
            txtVlrProdOS.setAtivo(false);
            txtVlrTotMaoObrOS.setAtivo(false);
            txtVlrDescOS.setAtivo(false);
            txtVlrAdicOS.setAtivo(false);
            txtVlrAdicOS.setAtivo(false);
            txtVlrLiqOS.setAtivo(false);
            carregaStatusIt();
        } else if (cevt.getListaCampos() == lcProd ||
                cevt.getListaCampos() == lcProd2 ||
                cevt.getListaCampos() == lcProd3) {

            // Lot and price are recalculated only while lcDet is at status 2. Other product loads
            // just refresh warehouse, executor and balance.
            if (lcDet.getStatus() == 2) {
                // The lot field is enabled only when the USALOTEOS preference is on and the
                // product is flagged "S" for lots.
                if(((Boolean) oPrefs[PrefOS.USALOTEOS.ordinal()]) && txtCLoteProd.getVlrString().equals("S")) {
                    getLote();
                    txtCodLote.setAtivo(true);
                } else {
                    txtCodLote.setAtivo(false);
                }

                calcVlrItem(null, false);
                ajustaPrecoOS();
            }
            lcAlmox.carregaDados();
            // An executor can be entered only for items whose product type is "S".
            if ((txtTipoProd.getVlrString().trim().equals("S")))
                txtCodExec.setAtivo(true);
            else
                txtCodExec.setAtivo(false);

            txtSldLiqProd.setVlrBigDecimal(FuncoesProdutos.getSldLiqProd(con, txtCodProd.getVlrInteger(), 1));
        } else if (cevt.getListaCampos() == lcCampos) {
            txtPlacaVeicTela.setVlrString("");
            txtDataFechamOS.setVlrString(txtDataFecham.getVlrString());
            txtDataPagtoFatOS.setVlrString(txtDataPagtoFat.getVlrString());
            carregaStatusOS();
            carregaVendas();
            carregaTabStatus();
            carregaOSVinc();
            //Forçando preservar o codigo da OS
            String s = txtCodOS.getVlrString();

            lcCliAvulso.limpaCampos(true);
            lcCliAvulso.carregaDados(false);
            if (sTipoOS.equals("A")) {
                // While the header is being saved and the apparatus list is at status 1, the
                // reload is skipped. This keeps its pending values from being cleared by
                // limpaCampos.
                if (!bGravandoCab || lcOrdServicoApar.getStatus() != 1) {
                    bCarregandoApar = true;
                    // The finally block resets bCarregandoApar even if loading or buscaAparelho
                    // throws.
                    try {
                        lcOrdServicoApar.limpaCampos(true);
                        lcOrdServicoApar.carregaDados(false);
                        buscaAparelho(con, lcCampos.getCampo("CodOS").getVlrInteger());
                    } finally {
                        bCarregandoApar = false;
                    }
                    if (lcOrdServicoApar.getStatus() == 1)
                        lcOrdServicoApar.setState(0);
                }
            } else if (sTipoOS.equals("V")) {
                lcOrdServicoVeic.carregaDados(false);
                // A list still at status 1 after loading is posted, then set to state -1.
                if (lcOrdServicoVeic.getStatus() == 1) {
                    lcOrdServicoVeic.post();
                    lcOrdServicoVeic.setState(-1);

                }
            } else if (sTipoOS.equals("O")) {
                lcOrdServicoOcul.carregaDados(false);
                if (lcOrdServicoOcul.getStatus() == 1) {
                    lcOrdServicoOcul.post();
                    lcOrdServicoOcul.setState(-1);

                }
                Funcoes.mensagemConfirma(this, "Cheguei aqui e vou procurar as Prescrições...");
                cbPrescrOculos = DLPrescricaoOculos.montaComboPrescrOculos(con, txtCodCli.getVlrInteger());

            }
            if (lcCliAvulso.getStatus() == 1) {
                lcCliAvulso.post();
                lcCliAvulso.setState(-1);
            }

            //restaurando o codigo da OS
            lcOS2.carregaDados();
            txtCodOS.setVlrString(s);
            s = null;

            bloqueioOS(true);
            bloqueioItOS(true);
            carregaStatusOS();
            statusFin();
        } else {
            if (cevt.getListaCampos() == lcCli) {
                // An inactive client blocks the form only when lcCampos is at status 2. In any
                // other status the load continues silently.
                if ((txtAtivoCli.getVlrString() != null) && !(txtAtivoCli.getVlrString().equals("S"))) {
                    if (lcCampos.getStatus() == 2) {
                        Funcoes.mensagemInforma(this, "Cliente não Ativo!");
                        txtCodCli.setVlrString("");
                        txtCodCli.requestFocus();
                        cevt.cancela();
                        return;
                    }
                }
                // The negated-client error always shows, but the client is cleared and the load
                // cancelled only at status 2.
                if ((txtNegatCli.getVlrString() != null) && txtNegatCli.getVlrString().equals("S")) {
                    Funcoes.mensagemErro(this, "Cliente negativado!");
                    if (lcCampos.getStatus() == 2) {
                        txtCodCli.setVlrString("");
                        txtCodCli.requestFocus();
                        cevt.cancela();
                        return;
                    }
                }

                //caso o parametro para exibir obs. do cliente estiver ativo, consultar as obs. do cliente
                if ((Boolean) oPrefs[PrefOS.OBSCLIVEND.ordinal()] &&
                        (iCodCliAnt != txtCodCli.getVlrInteger())) {
                    iCodCliAnt = txtCodCli.getVlrInteger();
                    // The notes box sits 10 px below both header panels, is as wide as spTab and
                    // is 150 px high.
                    mostraObsCli(iCodCliAnt,
                            new Point(getX(), getY() + pinCab.getHeight() + pnCab.getHeight() + 10),
                            new Dimension(spTab.getWidth(), 150));

                }
                if ((Boolean) oPrefs[PrefOS.RECALCPCOS.ordinal()]) {
                    setReCalcPreco(true);
                }

                txtCodTpCli.setVlrInteger(getCodTipoCli());
                lcTipoCli.carregaDados();
            } else if (cevt.getListaCampos() == lcPlanoPag) {
                if ((Boolean) oPrefs[PrefOS.RECALCPCOS.ordinal()]) {
                    setReCalcPreco(true);
                }
            } else if (cevt.getListaCampos() == lcVeiculo) {
                txtPlacaVeicOS.setVlrString(txtPlacaVeic.getVlrString());
            } else if (cevt.getListaCampos() == lcOrdServicoVeic) {
                txtPlacaVeicTela.setVlrString(txtPlacaVeicOS.getVlrString());
            }
        }
    }
    
    /**
     * Looks for an order opened today for the same client, plate or serial, ignoring status 'CA'.
     * It returns true only when a match exists and the user does not answer YES. Any exception is
     * printed and returns false, so an error never blocks creating the order.
     */
    private boolean existeOSDuplicada() {
        try {
            // The plate counts only for type "V" and the serial only for type "A". Blank values
            // become null so they never match other orders with empty fields.
            String sPlaca = (sTipoOS.equals("V") && txtPlacaVeicOS.getVlrString() != null
                    && txtPlacaVeicOS.getVlrString().trim().length() > 0)
                    ? txtPlacaVeicOS.getVlrString().trim()
                    : null;

            String sSerieApar = (sTipoOS.equals("A") && txtNumSerieApar.getVlrString() != null
                    && txtNumSerieApar.getVlrString().trim().length() > 0)
                    ? txtNumSerieApar.getVlrString().trim()
                    : null;

            // FIRST 1 keeps only one matching order, so the warning names a single order even when
            // several match.
            String sSQL = "SELECT FIRST 1 O.CODOS, O.CODCLI, COALESCE(C.RAZCLI, C.NOMECLI, O.NOMECLI) NOMECLI, "
                    + "O.DTOS, V.PLACAVEICOS, A.NUMSERIEAPAR "
                    + "FROM VDORDSERVICO O "
                    + "LEFT JOIN VDORDSERVICOVEIC V ON ( V.CODEMP=O.CODEMP AND V.CODFILIAL=O.CODFILIAL AND V.CODOS=O.CODOS AND V.TIPOOS=O.TIPOOS ) "
                    + "LEFT JOIN VDORDSERVICOAPAR A ON ( A.CODEMP=O.CODEMP AND A.CODFILIAL=O.CODFILIAL AND A.CODOS=O.CODOS AND A.TIPOOS=O.TIPOOS ) "
                    + "LEFT JOIN VDCLIENTE C ON ( C.CODEMP=O.CODEMPCL AND C.CODFILIAL=O.CODFILIALCL AND C.CODCLI=O.CODCLI ) "
                    + "WHERE O.CODEMP=? AND O.CODFILIAL=? "
                    + "AND O.DTOS=CURRENT_DATE AND O.STATUSOS<>'CA' "
                    + "AND ( O.CODCLI=? OR V.PLACAVEICOS=? OR A.NUMSERIEAPAR=? )";

            Integer iCodCliAtual = txtCodCli.getVlrInteger();
            // Client code 1 is never used for matching, so only plate or serial can flag orders
            // for that code.
            Integer iCliCheck = (iCodCliAtual != null && iCodCliAtual != 1) ? iCodCliAtual : null;

            PreparedStatement ps = con.prepareStatement(sSQL);
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, Aplicativo.iCodFilial);

            // A NULL parameter makes its equality test unknown in SQL, so that criterion can never
            // match. With all three NULL no row is returned.
            if (iCliCheck != null)
                ps.setInt(3, iCliCheck);
            else
                ps.setNull(3, java.sql.Types.INTEGER);

            if (sPlaca != null)
                ps.setString(4, sPlaca);
            else
                ps.setNull(4, java.sql.Types.VARCHAR);

            if (sSerieApar != null)
                ps.setString(5, sSerieApar);
            else
                ps.setNull(5, java.sql.Types.VARCHAR);

            ResultSet rs = ps.executeQuery();
            String sMsg = null;

            if (rs.next()) {
                StringBuilder sb = new StringBuilder();
                sb.append("⚠ ATENÇÃO — Possível Duplicidade Detectada!\n\n");
                sb.append("Já existe uma Ordem de Serviço cadastrada com os mesmos dados:\n");
                sb.append("• Número da OS: ").append(rs.getInt("CODOS")).append("\n");
                sb.append("• Cliente: ").append(rs.getInt("CODCLI")).append(" - ")
                  .append(rs.getString("NOMECLI") != null ? rs.getString("NOMECLI").trim() : "").append("\n");
                sb.append("• Data de abertura: ").append(Funcoes.sqlDateToStrDate(rs.getDate("DTOS"))).append("\n");
                // At most one of plate and serial is non-null, because each depends on a different
                // order type.
                if (sPlaca != null)
                    sb.append("• Veículo: ").append(sPlaca).append("\n");
                else if (sSerieApar != null)
                    sb.append("• Aparelho (Nº Série): ").append(sSerieApar).append("\n");
                sb.append("\nPode ser que essa OS já tenha sido iniciada anteriormente.\n");
                sb.append("Verifique antes de continuar!\n\n");
                sb.append("Deseja realmente criar uma nova Ordem de Serviço?");
                sMsg = sb.toString();
            }

            rs.close();
            ps.close();

            if (sMsg != null) {
                if (Funcoes.mensagemConfirma(this, sMsg) != JOptionPane.YES_OPTION)
                    return true; // abortou
            }

            return false; // livre

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
