/*
 * Runs a Swing dialog that records received cheques in the FNCHEQUE table through the ListaCampos
 * lcCheques, with read-only lookups for the client (lcCli) and the bank (lcBanco). It can be
 * opened on its own or given sale data through setValores, which caches that data in fields. The
 * insert and load listeners then refill the sale fields on every new or loaded record. When sale
 * data is given, a sale value can be split over several cheques: each Salvar posts a cheque and
 * adds its value to a running total, and each Novo proposes what is left. New cheque codes come
 * from a MAX+1 query scoped to the current company and branch.
 */
package erp.financeiro;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTabbedPanePad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Navegador;

/**
 * The dialog is its own action listener for its buttons and the insert and load listener of
 * lcCheques, so afterInsert and afterCarrega run whenever that ListaCampos creates or loads a
 * cheque record.
 */
public class DLChequeRec extends EEDialogo implements ActionListener,KeyListener,
											InsertListener, CarregaListener
  {

    private static final long serialVersionUID = 1L;

    private final JTabbedPanePad tpn = new JTabbedPanePad();

    private JPanelPad pinCab = new JPanelPad();

    private JPanelPad pinCheque = new JPanelPad(395,550);

    /**
     * GridLayout honours the row count when it is not zero, so the three buttons added in the
     * constructor sit in one row of three columns despite the 2 given here.
     */
    private JPanelPad pnBotoes = new JPanelPad(JPanelPad.TP_JPANEL, new GridLayout(1,2));

    private JTextFieldPad txtCodCheque = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
      
    private JTextFieldPad txtCodBanco = new JTextFieldPad(JTextFieldPad.TP_STRING,3,0);

    private JTextFieldPad txtAgencia = new JTextFieldPad(JTextFieldPad.TP_STRING,10,0);

    private JTextFieldPad txtConta = new JTextFieldPad(JTextFieldPad.TP_STRING,15,0);

    private JTextFieldPad txtNumCheque = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8, 0);

    private JTextFieldPad txtCodCli = new JTextFieldPad(JTextFieldPad.TP_STRING,8,0);

    private JTextFieldPad txtTipoVenda = new JTextFieldPad(JTextFieldPad.TP_STRING,1,0);
    
    private JTextFieldPad txtCodVenda = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);

    private JTextFieldPad txtCodVend = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
    
    /**
     * Receives the client's CodVend column from the lcCli lookup and is not placed on the panel;
     * it stays apart from txtCodVend, which is the cheque's own CodVend column.
     */
    private JTextFieldPad txtCodComiss = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
    
    private JTextFieldPad txtVlrCheque = new JTextFieldPad(JTextFieldPad.TP_DOUBLE,15,Aplicativo.casasDecFin);
     
    private JTextFieldPad txtDtEmissao = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);

    private JTextFieldPad txtDtVencto = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);

    private JTextFieldPad txtDtQuitacao = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);
    
    private JTextFieldPad txtVlrQuitacao = new JTextFieldPad(JTextFieldPad.TP_DOUBLE,15,Aplicativo.casasDecFin);
        
    private JTextFieldPad txtEmitente = new JTextFieldPad(JTextFieldPad.TP_STRING,50,0);

    private JTextFieldPad txtStatus = new JTextFieldPad(JTextFieldPad.TP_STRING,1,0);
     
    private JTextFieldPad txtFlag = new JTextFieldPad(JTextFieldPad.TP_STRING,1,0);
    
    private JTextFieldFK txtNomeBanco = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);

    private JTextFieldFK txtRazCli = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);
    
    private JTextFieldFK txtNomeCli = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);
    
    private JTextFieldPad txtCnpjCli = new JTextFieldPad(JTextFieldPad.TP_STRING,14,0);

    /**
     * Holds the CNPJ loaded by the client lookup; btAtEmitente copies it into txtCnpjCli, which is
     * the cheque's own CNPJ column.
     */
    private JTextFieldPad txtCnpjCli1 = new JTextFieldPad(JTextFieldPad.TP_STRING,14,0);

    private JTextFieldPad txtCpfCli = new JTextFieldPad(JTextFieldPad.TP_STRING,11,0);
    
    /**
     * Holds the CPF loaded by the client lookup; btAtEmitente copies it into txtCpfCli, the CPF
     * stored on the cheque.
     */
    private JTextFieldPad txtCpfCli1 = new JTextFieldPad(JTextFieldPad.TP_STRING,11,0);
    
    private JTextFieldPad txtEstCli = new JTextFieldPad(JTextFieldPad.TP_STRING,2,0);
     
    private JTextFieldPad txtCodRec = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
    
    private JTextFieldPad txtNumParc = new JTextFieldPad(JTextFieldPad.TP_INTEGER,3,0);

    private JTextFieldPad txtCodEmpVE = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);

    private JTextFieldPad txtCodFilialVE = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);

    private JTextFieldPad txtCodEmpVD = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);

    private JTextFieldPad txtCodFilialVD = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);

    private JTextFieldPad txtCodEmpRE = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
    
    private JTextFieldPad txtCodFilialRE = new JTextFieldPad(JTextFieldPad.TP_INTEGER,8,0);
    
    private JTextAreaPad txaTxtObsCheque = new JTextAreaPad(500);

    /**
     * Main record set bound to FNCHEQUE; every editable field below is attached to it in the
     * constructor.
     */
    private ListaCampos lcCheques = new ListaCampos(this,"CH");

    /**
     * Read-only client lookup that fills the name, razão social, CNPJ, CPF and UF fields from the
     * client code.
     */
    private ListaCampos lcCli = new ListaCampos(this,"CL");

    /**
     * Read-only bank lookup that fills txtNomeBanco from txtCodBanco.
     */
    private ListaCampos lcBanco = new ListaCampos(this,"BC");

    private JButton btAtEmitente = new JButton(Icone.novo("btReset.gif"));

    private JButton btSair = new JButton("Sair",Icone.novo("btSair.gif"));

    public JButton btNovo = new JButton("Novo",Icone.novo("btNovo.gif"));

    public  JButton btExcluir = new JButton(Icone.novo("btExcluir.gif"));
    
    public  JButton btEditar = new JButton(Icone.novo("btEditar.gif"));
    
    public JButton btSalvar = new JButton("Salvar",Icone.novo("btSalvar.gif"));
        
    public JButton btCancelar = new JButton(Icone.novo("btCancelar.gif"));
   
    private JButton btExp = new JButton(Icone.novo("btExportar.gif"));
    
    private JComboBoxPad cbStatus = null;

    private Navegador navCheque = new Navegador(true);

    /**
     * Sale data cached by setValores; afterInsert and afterCarrega write these back into the form
     * so each new or loaded record keeps the sale link.
     */
    private int iCodVenda, iCodRec, iNumParc, iCodVend, iCodCli = 0;
    
    private String sDtEmissao, sDtVencto = "";
    
    /**
     * fVlrInicial is the full amount given by setValores, fVlrTotChe is the sum of the cheques
     * saved in this dialog, fVlrUltChe is the last saved value, and fVlrCheque is the value
     * proposed for the next cheque.
     */
    private float fVlrCheque = 0f, fVlrInicial = 0f, fVlrTotChe = 0f, fVlrUltChe = 0f;
    
    /**
     * bExpVenda becomes true only when setValores receives a non-null array; it switches on the
     * refilling in the listeners and the proposed remainder on Novo.
     */
    private boolean bCarCheque = false, bExpVenda = false, bCalcDif = false;
    
    /**
     * Builds the status combo, the three ListaCampos and the layout, then leaves lcCheques in edit
     * mode with the next free code. Novo stays disabled until the first cheque is saved.
     */
    public DLChequeRec(Component cOrig, Connection cn) {

      setTitulo("Cadastro de Cheques");

      setAtribos(600,100,410,630);

      // The overridden setConexao already reaches the three ListaCampos here, because field
      // initializers run before the constructor body.
      setConexao(cn);

      btNovo.setPreferredSize(new Dimension(110, 30));
      btSalvar.setPreferredSize(new Dimension(110, 30));
      btSair.setPreferredSize(new Dimension(110, 30));
      pnBotoes.add(btNovo);
      pnBotoes.add(btSalvar);
      pnBotoes.add(btSair);
      pnRodape.add(pnBotoes, BorderLayout.EAST);
                      
      // The two vectors are parallel: the label at index i is shown and the value at index i is
      // stored in Status, so "Quitado     " saves "Q". Adding a status needs an entry in both at
      // the same position.
      Vector<String> vLabsCtb2 = new Vector<String>();
      Vector<String> vValsCtb2 = new Vector<String>();
      vLabsCtb2.addElement("Em Aberto   ");
      vLabsCtb2.addElement("Depositado  ");
      vLabsCtb2.addElement("Compenssado ");
      vLabsCtb2.addElement("Descontado  ");
      vLabsCtb2.addElement("Devolvido   ");
      vLabsCtb2.addElement("Devolvido SF");
      vLabsCtb2.addElement("Cobrança    ");
      vLabsCtb2.addElement("Protestado  ");
      vLabsCtb2.addElement("Quitado     ");
      vValsCtb2.addElement("A");
      vValsCtb2.addElement("D");
      vValsCtb2.addElement("C");
      vValsCtb2.addElement("S");
      vValsCtb2.addElement("E");
      vValsCtb2.addElement("F");
      vValsCtb2.addElement("B");
      vValsCtb2.addElement("P");
      vValsCtb2.addElement("Q");
      cbStatus = new JComboBoxPad(vLabsCtb2,vValsCtb2, JComboBoxPad.TP_STRING, 1, 0);
      // New cheques start as "A", the value paired with "Em Aberto   ".
      cbStatus.setVlrString("A");
      
      // Only CodCli is the key of this lookup; the other columns are display-only values copied
      // into the fields after each lookup.
      lcCli.add(new GuardaCampo(txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_PK, false));
      lcCli.add(new GuardaCampo(txtRazCli, "RazCli", "Razão Social do Cliente", ListaCampos.DB_SI, false));
      lcCli.add(new GuardaCampo(txtNomeCli, "NomeCli", "Nome do Cliente", ListaCampos.DB_SI, false));
      txtNomeCli.setSize(207,20); txtRazCli.setSize(207,20);
      lcCli.add(new GuardaCampo(txtCodComiss, "CodVend", "Cód.Comis.", ListaCampos.DB_SI, false));
      lcCli.add(new GuardaCampo(txtCnpjCli1, "CnpjCli", "CNPJ", ListaCampos.DB_SI, false));
      lcCli.add(new GuardaCampo(txtCpfCli1, "CpfCli", "CPF", ListaCampos.DB_SI, false));
      lcCli.add(new GuardaCampo(txtEstCli, "UfCli", "UF", ListaCampos.DB_SI, false));
      lcCli.montaSql(false, "CLIENTE", "VD");
      lcCli.setQueryCommit(false);
      // Being read-only, lcCli only loads client data and never writes to the client table.
      lcCli.setReadOnly(true);
      txtCodCli.setTabelaExterna(lcCli);
      txtCodCli.setFK(true);
      
      lcBanco.add(new GuardaCampo(txtCodBanco, "CodBanco", "Cód.Banco", ListaCampos.DB_PK, false));
      lcBanco.add(new GuardaCampo(txtNomeBanco, "NomeBanco", "Nome do Banco", ListaCampos.DB_SI, null, false));
      lcBanco.montaSql(false, "BANCO", "FN");
      lcBanco.setQueryCommit(false);
      lcBanco.setReadOnly(true);
      txtCodBanco.setTabelaExterna(lcBanco);
      txtCodBanco.setFK(true);      

      // CodCheque is the primary key; its value comes from getCodProxCheque rather than from the
      // user, since the field is disabled below.
      lcCheques.add(new GuardaCampo(txtCodCheque, "CodCheque", "Cód.Cheque", ListaCampos.DB_PK, false));
      // DB_FK with txtNomeBanco links the stored bank code to the name shown by lcBanco; the same
      // pattern at CodCli shows txtRazCli.
      lcCheques.add(new GuardaCampo(txtCodBanco, "CodBanco", "Cód.Banco", ListaCampos.DB_FK, txtNomeBanco, false));
      lcCheques.add(new GuardaCampo(txtAgencia, "Agencia", "Agência", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtConta, "Conta", "Conta", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtNumCheque, "NumCheque", "N° Cheque", ListaCampos.DB_SI, false)); 
      lcCheques.add(new GuardaCampo(txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_FK, txtRazCli, false));
      lcCheques.add(new GuardaCampo(txtEmitente, "Emitente", "Emitente do Cheque", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtCpfCli, "CpfCli", "CPF", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtCnpjCli, "CnpjCli", "CNPJ", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtDtEmissao, "DtEmissao", "Dt.Emissão", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtDtVencto, "DtVencto", "Vencimento", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtVlrCheque, "VlrCheque", "Vlr.Cheque", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(cbStatus, "Status", "Status", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtVlrQuitacao, "VlrQuitacao", "Vlr.Quitação", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtDtQuitacao, "DtQuitacao", "Dt.Quitação", ListaCampos.DB_SI, false));
      // The CodEmp and CodFilial columns for RE, VE and VD are not on the panel; afterInsert and
      // afterCarrega fill them from the current company and the master branch of each related
      // table.
      lcCheques.add(new GuardaCampo(txtCodEmpRE, "CodEmpRE", "Empresa", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtCodFilialRE, "CodFilialRE", "Filial", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtCodRec, "CodRec", "C.Rec.", ListaCampos.DB_SI, false)); 
      lcCheques.add(new GuardaCampo(txtNumParc, "NumParc", "Parc.", ListaCampos.DB_SI, false)); 
      lcCheques.add(new GuardaCampo(txtCodEmpVE, "CodEmpVE", "Empresa", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtCodFilialVE, "CodFilialVE", "Filial", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtTipoVenda, "TipoVenda", "Tipo Venda", ListaCampos.DB_SI, false)); 
      lcCheques.add(new GuardaCampo(txtCodVenda, "CodVenda", "Venda", ListaCampos.DB_SI, false)); 
      lcCheques.add(new GuardaCampo(txtCodEmpVD, "CodEmpVD", "Empresa", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtCodFilialVD, "CodFilialVD", "Filial", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txtCodVend, "CodVend", "Comis.", ListaCampos.DB_SI, false));
      lcCheques.add(new GuardaCampo(txaTxtObsCheque, "ObsCheque", "Observações", ListaCampos.DB_SI, false));
      lcCheques.montaSql(false, "CHEQUE", "FN");
      lcCheques.setConexao(cn);
      lcCheques.setOrdem("CodCheque");
      txtCodCheque.setTabelaExterna(lcCheques);
      txtCodCheque.setListaCampos(lcCheques);
      txtCodBanco.setListaCampos(lcCheques);
      txtAgencia.setListaCampos(lcCheques);
      txtConta.setListaCampos(lcCheques);
      txtNumCheque.setListaCampos(lcCheques);
      txtCodCli.setListaCampos(lcCheques);
      txtEmitente.setListaCampos(lcCheques);
      txtCpfCli.setListaCampos(lcCheques);
      txtCnpjCli.setListaCampos(lcCheques);
      txtDtEmissao.setListaCampos(lcCheques);
      txtDtVencto.setListaCampos(lcCheques);
      txtVlrCheque.setListaCampos(lcCheques);
      cbStatus.setListaCampos(lcCheques);
      txtVlrQuitacao.setListaCampos(lcCheques);
      txtDtQuitacao.setListaCampos(lcCheques);
      txtCodEmpRE.setListaCampos(lcCheques);
      txtCodFilialRE.setListaCampos(lcCheques);
      txtCodRec.setListaCampos(lcCheques);
      txtNumParc.setListaCampos(lcCheques);
      txtCodEmpVE.setListaCampos(lcCheques);
      txtCodFilialVE.setListaCampos(lcCheques);
      txtTipoVenda.setListaCampos(lcCheques);
      txtCodVenda.setListaCampos(lcCheques);
      txtCodEmpVD.setListaCampos(lcCheques);
      txtCodFilialVD.setListaCampos(lcCheques);
      txtCodVend.setListaCampos(lcCheques);
      txaTxtObsCheque.setListaCampos(lcCheques);
      txtNomeBanco.setLabel("Nome do Banco");
      txtRazCli.setLabel("Razão Social do cliente");
      // The code is not typed by the user; it is set from getCodProxCheque here, on Novo, and in
      // both listeners.
      txtCodCheque.setAtivo(false);
      
      lcCheques.setReadOnly(false);
      // Fetches MAX+1 so the form opens with the code the first saved cheque will take.
      txtCodCheque.setVlrInteger(getCodProxCheque());
      txtCodBanco.requestFocus();
            
      btAtEmitente.setPreferredSize(new Dimension(30,30));
      btAtEmitente.setToolTipText("Atualiza Emitente com dados do Cliente.");
      btAtEmitente.addActionListener(this);

      btNovo.addActionListener(this);
      btSalvar.addActionListener(this);
      btSair.addActionListener(this);      
      
      c.add(tpn);
      tpn.add("Cheques",pinCheque);

      setPainel(pinCheque);

      adic(new JLabelPad("Cód.Cheque"),7,10,70,20);
      adic(txtCodCheque,7,30,70,20);
      adic(new JLabelPad("Cód.Banco"),7, 50, 70, 20);
      adic(txtCodBanco,7,70,70,20);
      adic(new JLabelPad("Nome do Banco"),80, 50, 290, 20);
      adic(txtNomeBanco,80,70,290,20);
      adic(new JLabelPad("Agência"),7, 90, 70, 20);
      adic(txtAgencia,7,110,70,20);
      adic(new JLabelPad("Conta"),80, 90, 100, 20);
      adic(txtConta,80,110,100,20);
      adic(new JLabelPad("N° Cheque"),183, 90, 90, 20);
      adic(txtNumCheque,183,110,90,20);
      adic(new JLabelPad("Cód.Cliente"),7, 130, 70, 20);
      adic(txtCodCli,7,150,70,20);
      adic(new JLabelPad("Nome do Cliente"),80, 130, 290, 20);
      adic(txtNomeCli,80,150,290,20);
      adic(new JLabelPad("Emitente do Cheque"),7,170, 325, 20);
      adic(txtEmitente,7,190,325,20);      
      adic(btAtEmitente,335,185,30,30);
      adic(new JLabelPad("CPF"),7,210,150,20);
      adic(txtCpfCli,7,230,150,20);
      adic(new JLabelPad("CNPJ"),160,210,170,20);
      adic(txtCnpjCli,160,230,170,20);
      adic(new JLabelPad("Dt.Emissão"),7,250,80,20);
      adic(txtDtEmissao,7,270,80,20);
      adic(new JLabelPad("Vencimento"),90,250,80,20);
      adic(txtDtVencto,90,270,80,20);
      adic(new JLabelPad("Vlr.Cheque"),173,250,80,20);
      adic(txtVlrCheque,173,270,80,20);
      adic(new JLabelPad("Status"),256,250,110,20);
      adic(cbStatus,256,270,110,20);
      adic(new JLabelPad("Vlr.Quitação"),7,290,80,20);
      adic(txtVlrQuitacao,7,310,80,20);
      adic(new JLabelPad("Dt.Quitação"),89,290,80,20);
      adic(txtDtQuitacao,89,310,80,20);
      adic(new JLabelPad("C.Rec."),171,290,45,20);
      adic(txtCodRec,171,310,45,20);
      adic(new JLabelPad("Parc."),218,290,40,20);
      adic(txtNumParc,218,310,40,20);
      adic(new JLabelPad("Venda"),260,290,65,20);
      adic(txtCodVenda,260,310,65,20);
      adic(new JLabelPad("Comis."),327,290,40,20);
      adic(txtCodVend,327,310,40,20);
      adic(new JLabelPad("Observações"),7,340,360,20);
      adic(txaTxtObsCheque,7,360,360,110);
      
      txtCpfCli.setMascara(114);
      txtCnpjCli.setMascara(112);      
      
      // The red border marks the fields that isValido checks before posting, plus the code field,
      // which is always filled automatically.
      Funcoes.setBordReq(txtCodCheque);
      Funcoes.setBordReq(txtCodBanco);
      Funcoes.setBordReq(txtAgencia);
      Funcoes.setBordReq(txtConta);
      Funcoes.setBordReq(txtNumCheque);
      Funcoes.setBordReq(txtCodCli);
      Funcoes.setBordReq(txtDtEmissao);
      Funcoes.setBordReq(txtDtVencto);
      Funcoes.setBordReq(txtVlrCheque);
      lcCheques.montaSql(false, "CHEQUE", "FN");
      lcCheques.addInsertListener(this);
      lcCheques.addCarregaListener(this);
      // Together with edit() below, this opens the form ready for typing a cheque instead of
      // starting empty in browse mode.
      lcCheques.setQueryInsert(false);
      lcCheques.edit();
      // Novo is enabled only after a Salvar succeeds, so the user alternates between saving a
      // cheque and starting the next one.
      btNovo.setEnabled(false);
      btExp.addActionListener(this);

    }

    /**
     * Checks the required fields in screen order. It stops at the first empty one, shows its
     * message, moves focus there and returns false; true means all eight checks passed.
     */
    private boolean isValido() {

	if (txtCodBanco.getVlrString().trim().length()==0) {
	    Funcoes.mensagemErro(this,"Cód.banco é requerido!");
	    txtCodBanco.requestFocus();
	    return false;
	}
	else if (txtAgencia.getVlrString().trim().length()==0) {
	    Funcoes.mensagemErro(this,"Agência é requerida!");
	    txtAgencia.requestFocus();
	    return false;
	}
	else if (txtConta.getVlrString().trim().length()==0) {
	    Funcoes.mensagemErro(this,"Conta é requerida!");
	    txtConta.requestFocus();
	    return false;
	}
	else if (txtNumCheque.getVlrString().trim().length()==0) {
	    Funcoes.mensagemErro(this,"Núm.cheque é requerido!");
	    txtNumCheque.requestFocus();
	    return false;
	}
	else if (txtCodCli.getVlrInteger().intValue()==0) {
	    Funcoes.mensagemErro(this,"Cliente é requerido!");
	    txtCodCli.requestFocus();
	    return false;
	}
	else if (txtDtEmissao.getVlrString().trim().length()==0) {
	    Funcoes.mensagemErro(this,"Dt.emissão é requerida!");
	    txtDtEmissao.requestFocus();
	    return false;
	}
	else if (txtDtVencto.getVlrString().trim().length()==0) {
	    Funcoes.mensagemErro(this,"Dt.vencimento é requerido!");
	    txtDtVencto.requestFocus();
	    return false;
	}
	else if (txtVlrCheque.getVlrDouble().doubleValue()==0) {
	    Funcoes.mensagemErro(this,"Vlr.cheque é requerido!");
	    txtVlrCheque.requestFocus();
	    return false;
	}
	return true;
    }

/**
 * Used as the dialog's confirmation: the record is posted and the dialog closed only when
 * validation passes, otherwise the dialog stays open with focus on the bad field.
 */
public void ok() {
  if(isValido()) {
  	lcCheques.post();
  	super.ok();
  }
}
    
 /**
  * Returns one more than the highest cheque code of the current company and branch, e.g. a highest
  * code of 41 gives 42. With no cheques MAX yields NULL, getInt reads it as 0, and the result is
  * 1. On any error it shows a message and returns 0.
  */
 private int getCodProxCheque() {
   
 	int iCodCheque = 0;
	PreparedStatement ps = null;
	ResultSet rs = null;
	String sSQL = "SELECT MAX(CODCHEQUE) FROM FNCHEQUE WHERE CODEMP=? AND CODFILIAL=?";
	
	try {
        
		ps = con.prepareStatement(sSQL);
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, Aplicativo.iCodFilial);
   
		rs = ps.executeQuery();
		// An aggregate query without GROUP BY always returns one row, so this branch runs even for
		// an empty table.
		if (rs.next()) {
   
			iCodCheque = rs.getInt(1);
			iCodCheque++;
   
		}
		rs.close();
		ps.close();
	}
	  
	catch (SQLException err) {
        
		err.printStackTrace();
		Funcoes.mensagemErro(
		 this,
		 "Não foi possível verificar o próximo código do cheque!\n"
		  + err.getMessage(),
		  true,
		  con,
		  err);
      
	}
	catch (Exception err) {
	  
		err.printStackTrace();
		Funcoes.mensagemErro(
		this,
		"Não foi possível verificar o próximo código do cheque!\n"
		+ err.getMessage(),
		true,
		con,
		err);
    }
   
 	return iCodCheque;
 }
 
  /**
   * Receives sale data in a fixed order: 0 sale code, 1 receivable code, 2 salesperson, 3 client,
   * 4 issue date, 5 cheque value as BigDecimal, 6 installment number, 7 due date. A null array
   * leaves the dialog in standalone mode; elements of another type make the casts throw
   * ClassCastException.
   */
  public void setValores(Object [] args) {
  
  	if (args != null) {
  	
  		bExpVenda = true;
  		txtCodVenda.setVlrInteger((Integer)args[0]);
  		txtCodRec.setVlrInteger((Integer)args[1]);
  		txtCodVend.setVlrInteger((Integer)args[2]);
  		txtCodCli.setVlrInteger((Integer)args[3]);
  		txtDtEmissao.setVlrDate((Date)args[4]);
  
  		txtVlrCheque.setVlrBigDecimal((BigDecimal)args[5]);
  		txtNumParc.setVlrInteger((Integer)args[6]);
  		txtDtVencto.setVlrDate((Date)args[7]);
          
  		// Values are read back from the fields so the cached copies match what the fields hold,
  		// including the date strings in the fields' own format.
  		iCodVenda = txtCodVenda.getVlrInteger();
  		iCodRec = txtCodRec.getVlrInteger();
  		iCodVend = txtCodVend.getVlrInteger();
  		iCodCli = txtCodCli.getVlrInteger();
  		sDtEmissao = txtDtEmissao.getVlrString();
  		fVlrCheque = txtVlrCheque.getVlrBigDecimal().floatValue();
  		// Both start as the full amount; the remainder proposed on Novo is computed from
  		// fVlrInicial minus what has been saved.
  		fVlrInicial = txtVlrCheque.getVlrBigDecimal().floatValue();
  		iNumParc = txtNumParc.getVlrInteger();
  		sDtVencto = txtDtVencto.getVlrString();
  		
  		// Each field that received a positive value is disabled so the sale link cannot be edited;
  		// zero values leave the field open.
  		if(iCodVenda > 0)
  			txtCodVenda.setAtivo(false);
  		if(iCodRec > 0 )
  			txtCodRec.setAtivo(false);
  		if(iNumParc > 0 )
  			txtNumParc.setAtivo(false);
  		if(iCodVend > 0)
  			txtCodVend.setAtivo(false);  		
  		if(iCodCli > 0){
  			txtCodCli.setAtivo(false);
  			// Loading the client lookup fills the name and the CPF/CNPJ copies that btAtEmitente
  			// uses.
  			lcCli.carregaDados();
  		}
  		
  		lcCheques.setReadOnly(false);
 		txtCodCheque.setVlrInteger(getCodProxCheque());
 		txtCodBanco.requestFocus();  		  		
  		
  	}
  
  }
     
    // Copia o cheque atual para um novo registro, com o número seguinte e vencimento um mês depois.
    private void exportarCheque() {
        	
    	// Every text value of the current cheque is captured as a string before the insert so it
    	// can be written into the new record.
    	String sNumCheque, sCodCli, sCodVenda, sCodVend, sCodComiss, sCodRec, sNumParc, 
    	sCodEmpVE, sCodFilialVE, sCodEmpVD, sCodFilialVD, sCodEmpRE, 
    	sCodBanco, sAgencia, sConta, sEmitente, sStatus, sFlag, sNomeBanco, 
    	sNomeCli, sCnpjCli, sCnpjCli1, sCpfCli, sCpfCli1, sEstCli,
    	sQtdDias = null;
    	String sCodFilialRE = null;
	    String sRazCli = null;
	    String sTxtObsCheque = null;
	    String sTipoVenda =	"";
    	// These locals shadow the dialog fields of the same names. They hold the value and date
    	// fields across the insert, while the dialog's own fields are reached through this.
    	JTextFieldPad txtVlrCheque = new JTextFieldPad(JTextFieldPad.TP_DOUBLE,15,Aplicativo.casasDecFin);
    	JTextFieldPad txtDtEmissao = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);
    	JTextFieldPad txtDtVencto = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);
    	JTextFieldPad txtDtQuitacao = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);
    	JTextFieldPad txtVlrQuitacao = new JTextFieldPad(JTextFieldPad.TP_DOUBLE,15,Aplicativo.casasDecFin);
    	Calendar cal;
        
        try {
        	
        	sNumCheque = txtNumCheque.getVlrString();
        	sCodCli = txtCodCli.getVlrString();
        	sCodVenda = txtCodVenda.getVlrString();
        	sCodVend = txtCodVend.getVlrString();
        	sCodComiss = txtCodComiss.getVlrString();
        	sCodRec = txtCodRec.getVlrString();
        	sNumParc = txtNumParc.getVlrString();
        	sCodEmpVE = txtCodEmpVE.getVlrString();
        	sCodFilialVE = txtCodFilialVE.getVlrString();
        	sCodEmpVD = txtCodEmpVD.getVlrString();
        	sCodFilialVD = txtCodFilialVD.getVlrString();
        	sCodEmpRE = txtCodEmpRE.getVlrString();
        	sCodFilialRE = txtCodFilialRE.getVlrString();
        	sCodBanco = txtCodBanco.getVlrString();
        	sAgencia = txtAgencia.getVlrString();
        	sConta = txtConta.getVlrString();
        	sEmitente = txtEmitente.getVlrString();
        	sStatus = txtStatus.getVlrString();
        	sFlag = txtFlag.getVlrString();
        	sNomeBanco = txtNomeBanco.getVlrString();
        	sRazCli = txtRazCli.getVlrString();
        	sNomeCli = txtNomeCli.getVlrString();
        	sCnpjCli = txtCnpjCli.getVlrString();
        	sCnpjCli1 = txtCnpjCli1.getVlrString();
        	sCpfCli = txtCpfCli.getVlrString();
        	sCpfCli1 = txtCpfCli1.getVlrString();
        	sEstCli = txtEstCli.getVlrString();
        	sTxtObsCheque = txaTxtObsCheque.getVlrString();
        	sTipoVenda = txtTipoVenda.getVlrString();
        	txtVlrCheque.setVlrBigDecimal(this.txtVlrCheque.getVlrBigDecimal());
        	txtVlrQuitacao.setVlrBigDecimal(this.txtVlrQuitacao.getVlrBigDecimal());
        	// The due date is copied here because it is needed below to compute the next due date.
        	txtDtEmissao.setVlrDate(this.txtDtEmissao.getVlrString()!=null?this.txtDtEmissao.getVlrDate():null);
        	txtDtVencto.setVlrDate(this.txtDtVencto.getVlrString()!=null?this.txtDtVencto.getVlrDate():null);
        	txtDtQuitacao.setVlrString(this.txtDtQuitacao.getVlrString()!=null?this.txtDtQuitacao.getVlrString():"");

        	// A cheque still being edited is posted first, so the current record is saved before
        	// the copy starts.
        	if (lcCheques.getStatus()==ListaCampos.LCS_EDIT) {
        		lcCheques.post();
        	}
			// Opens a new record in lcCheques; everything after this writes into that new record.
			lcCheques.insert(true);
        	        	
			// The copy gets the next cheque number, e.g. 1005 becomes 1006. An empty or
			// non-numeric number makes parseInt throw, which lands in the catch below, so no
			// fields are copied.
			txtNumCheque.setVlrString(String.valueOf(Integer.parseInt(sNumCheque)+1));
        	txtCodCli.setVlrString(sCodCli);
        	txtCodVenda.setVlrString(sCodVenda);
        	txtCodVend.setVlrString(sCodVend); 
        	txtCodComiss.setVlrString(sCodComiss);
        	txtCodRec.setVlrString(sCodRec);
        	txtNumParc.setVlrString(sNumParc);
        	txtCodEmpVE.setVlrString(sCodEmpVE);
        	txtCodFilialVE.setVlrString(sCodFilialVE);
        	txtCodEmpVD.setVlrString(sCodEmpVD);
        	txtCodFilialVD.setVlrString(sCodFilialVD);
        	txtCodEmpRE.setVlrString(sCodEmpRE);
        	txtCodFilialRE.setVlrString(sCodFilialRE);
        	txtCodBanco.setVlrString(sCodBanco);
        	txtAgencia.setVlrString(sAgencia);
        	txtConta.setVlrString(sConta);
        	txtEmitente.setVlrString(sEmitente);
        	txtStatus.setVlrString(sStatus);
        	txtFlag.setVlrString(sFlag);
        	txtNomeBanco.setVlrString(sNomeBanco);
        	txtRazCli.setVlrString(sRazCli);
        	txtNomeCli.setVlrString(sNomeCli);
        	txtCnpjCli.setVlrString(sCnpjCli);
        	txtCnpjCli1.setVlrString(sCnpjCli1);
        	txtCpfCli.setVlrString(sCpfCli);
        	txtCpfCli1.setVlrString(sCpfCli1);
        	txtEstCli.setVlrString(sEstCli);
        	txaTxtObsCheque.setVlrString(sTxtObsCheque);
           	txtTipoVenda.setVlrString(sTipoVenda);
        	
           	// Value, settlement value and issue date come from the locals, because the dialog's
           	// own fields were reset by the insert.
           	this.txtVlrCheque.setVlrBigDecimal(txtVlrCheque.getVlrBigDecimal());
        	this.txtVlrQuitacao.setVlrBigDecimal(txtVlrQuitacao.getVlrBigDecimal());
        	this.txtDtEmissao.setVlrDate(txtDtEmissao.getVlrDate());
        	// Calendar.add on MONTH keeps the day where possible and clamps to the month's last
        	// day otherwise, e.g. a due date of 31 January becomes the last day of February.
        	cal = Calendar.getInstance();
        	cal.setTime(txtDtVencto.getVlrDate());
        	cal.add(Calendar.MONTH, 1);
        	this.txtDtVencto.setVlrDate(new Date(cal.getTimeInMillis()));
        	this.txtDtQuitacao.setVlrString(txtDtQuitacao.getVlrString()!=null?txtDtQuitacao.getVlrString():"");
		} 
        catch (Exception err) 		
        {
            // Any failure, including a missing due date or a bad number, is reported with the
            // exception text and the copy stops part way.
            Funcoes.mensagemErro(this,"Erro ao copiar o cheque!\n"+err.getMessage());
            err.printStackTrace();
        }
    }

  /**
   * Handles the dialog's buttons and then always passes the event to the parent so its own buttons
   * keep working. The first two branches are exclusive; the rest are checked independently.
   */
  public void actionPerformed(ActionEvent evt) {

	// Fills the emitente, CNPJ and CPF of the cheque from the loaded client data, switching to
	// edit mode first so the change is saved on the next post.
	if (evt.getSource()==btAtEmitente) {
	    if(lcCheques.getStatus()!=ListaCampos.LCS_EDIT)
	    	lcCheques.edit();
	   	txtEmitente.setVlrString(txtRazCli.getVlrString());
	   	txtCnpjCli.setVlrString(txtCnpjCli1.getVlrString());
	   	txtCpfCli.setVlrString(txtCpfCli1.getVlrString());
	   	txtDtEmissao.requestFocus(true);
	    }

	else if (evt.getSource()==btNovo) {
		lcCheques.setReadOnly(false);
		// A fresh MAX+1 code is fetched because the last save used the previous one.
		txtCodCheque.setVlrInteger(getCodProxCheque());
		txtNumCheque.setVlrString("");
		txtCodBanco.requestFocus();
		// The proposal is the part of the sale value not yet covered, e.g. 300.00 given and 100.00
		// already saved gives 200.00. It is only written to the field when sale data was given.
		fVlrCheque = fVlrInicial - fVlrTotChe;
		lcCheques.edit();
		if (bExpVenda)
			txtVlrCheque.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(fVlrCheque,2)));
		// Swapping the two buttons forces a save before the next Novo, so fVlrTotChe counts each
		// saved cheque once.
		btNovo.setEnabled(false);
		btSalvar.setEnabled(true);		
	}

	if (evt.getSource() == btExp){
		exportarCheque();
	}
	
	if (evt.getSource() == btSalvar){
		// Only a valid cheque is posted and counted; a failed check leaves both buttons as they
		// are.
		if(isValido()) {
			lcCheques.post();
			fVlrUltChe = txtVlrCheque.getVlrBigDecimal().floatValue();
			// The running total grows by each saved value, e.g. saving 100.00 and then 150.00
			// gives 250.00, which the next Novo subtracts from fVlrInicial.
			fVlrTotChe = fVlrTotChe + fVlrUltChe;
			btNovo.setEnabled(true);
			btSalvar.setEnabled(false);
		}
	}

    if (evt.getSource()==btSair) {
	// Sair closes through the parent's cancel path, so nothing pending is posted.
	super.cancel();
    }
    super.actionPerformed(evt);
}

  public void beforeInsert(InsertEvent ievt) {}

     
    /**
     * Runs after lcCheques opens a new record. With sale data it restores the cached sale fields,
     * the remaining value and a new code, locking the client when one was given. In every case it
     * sets the company and branch pairs and TipoVenda.
     */
    public void afterInsert(InsertEvent ievt) {
    
    if (bExpVenda){

  		txtCodVenda.setVlrInteger(iCodVenda);
  		txtCodRec.setVlrInteger(iCodRec);
  		txtNumParc.setVlrInteger(iNumParc);
  		txtCodVend.setVlrInteger(iCodVend);
  		txtCodCli.setVlrInteger(iCodCli);
  		txtDtEmissao.setVlrString(sDtEmissao);
  		txtDtVencto.setVlrString(sDtVencto);
  		// fVlrCheque is the remainder last computed by Novo, or the full value when no Novo has
  		// run yet.
  		txtVlrCheque.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(fVlrCheque,2)));

  		// A client given by the sale stays locked and reloaded. Without one the field is enabled
  		// again so the user can choose a client.
  		if(iCodCli > 0){
  			txtCodCli.setAtivo(false);
  			lcCli.carregaDados();
  		}else			
  		    txtCodCli.setAtivo(true);

 		txtCodCheque.setVlrInteger(getCodProxCheque());
 		txtCodBanco.requestFocus();
		} 

	    // The RE, VE and VD pairs take the current company and the master branch that ListaCampos
	    // reports for FNRECEBER, VDVENDA and VDVENDEDOR, so these hidden columns are filled on
	    // every new record.
	    txtCodEmpVE.setVlrInteger(Aplicativo.iCodEmp);
    	txtCodFilialVE.setVlrInteger(ListaCampos.getMasterFilial("VDVENDA"));
    	txtCodEmpVD.setVlrInteger(Aplicativo.iCodEmp);
    	txtCodFilialVD.setVlrInteger(ListaCampos.getMasterFilial("VDVENDEDOR"));
    	txtCodEmpRE.setVlrInteger(Aplicativo.iCodEmp);
    	txtCodFilialRE.setVlrInteger(ListaCampos.getMasterFilial("FNRECEBER"));
    	// TipoVenda is always set to "V", whatever was loaded or copied before.
    	txtTipoVenda.setVlrString("V");
	}

    public void beforeCarrega(CarregaEvent cevt) {}
     
    /**
     * Repeats afterInsert for a loaded record. With sale data, the cached sale values, the
     * remaining value and a fresh code replace the loaded ones, so saving writes a new cheque for
     * the sale.
     */
    public void afterCarrega(CarregaEvent cevt){
    
    if (bExpVenda){

 		txtCodVenda.setVlrInteger(iCodVenda);
 		txtCodRec.setVlrInteger(iCodRec);
 		txtNumParc.setVlrInteger(iNumParc);
 		txtCodVend.setVlrInteger(iCodVend);
 		txtCodCli.setVlrInteger(iCodCli);
 		txtDtEmissao.setVlrString(sDtEmissao);
 		txtDtVencto.setVlrString(sDtVencto);
 		txtVlrCheque.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(fVlrCheque,2)));

 		if(iCodCli > 0){
 			txtCodCli.setAtivo(false);
 			lcCli.carregaDados();
 		} else
 		    txtCodCli.setAtivo(true);

 		txtCodCheque.setVlrInteger(getCodProxCheque());
 		txtCodBanco.requestFocus();
		} 

	    txtCodEmpVE.setVlrInteger(Aplicativo.iCodEmp);
    	txtCodFilialVE.setVlrInteger(ListaCampos.getMasterFilial("VDVENDA"));
    	txtCodEmpVD.setVlrInteger(Aplicativo.iCodEmp);
    	txtCodFilialVD.setVlrInteger(ListaCampos.getMasterFilial("VDVENDEDOR"));
    	txtCodEmpRE.setVlrInteger(Aplicativo.iCodEmp);
    	txtCodFilialRE.setVlrInteger(ListaCampos.getMasterFilial("FNRECEBER"));
    	txtTipoVenda.setVlrString("V");
    
    }
    
  /**
   * Passes one connection to the parent and to all three ListaCampos so the lookups and the cheque
   * records use the same database session.
   */
  public void setConexao(Connection cn) {

	super.setConexao(cn);
	lcCli.setConexao(cn);
	lcBanco.setConexao(cn);
	lcCheques.setConexao(cn);

    }

}
