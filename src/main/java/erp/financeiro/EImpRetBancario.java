/*
 * Reads a bank return file of fixed-width lines and shows one table row per returned title. It
 * matches each row to a receivable instalment and lets the user settle the selected one. montaTab
 * picks the layout from the first line's length (240 or 400 characters) and parses header and
 * detail records into the 49 table columns. For each detail it calls procurarTitulo, or
 * procurarTituloNuvemEvento for some CNAB 240 rows; the lookup leaves its match in sCodRec,
 * sNParcItRec and sStatusItRec, which atualizarCodRetorno reads, so that call must follow the
 * lookup for the same row. The settle button reads the chosen row back by fixed column index and
 * passes it to baixar (receivables table, plus a cloud record when the row carries a cloud id) or
 * to baixarNuvemEvento (cloud table only), so the column positions are a contract shared by
 * parser, lookups and settle code.
 */
package erp.financeiro;

import erp.funcoes.Funcoes;
import erp.funcoes.MakerSQL;
import erp.funcoes.boleto.FuncoesBoletos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTabbedPanePad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ObjetoHistorico;
import org.elsatia.componentes.Tabela;

/**
 * Extends EFilho as a child window and listens to its own buttons. The mouse and key listener
 * methods are registered on the table but have empty bodies, so only actionPerformed reacts to
 * input.
 */
public class EImpRetBancario extends EFilho implements ActionListener, MouseListener, KeyListener {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Single tab "Arquivo": the file header fields sit on top, and the result table sits below
	 * with the settle button on its right.
	 */
	private JTabbedPanePad tpn = new JTabbedPanePad();
	
	/**
	 * One row per detail record. Columns 0–34 come from the file, 35–44, 47 and 48 from the title
	 * lookup, and 45–46 from rejection or error codes. baixar and actionPerformed read cells back
	 * by index, so moving a column means updating every index that uses it.
	 */
	private Tabela tabManut = new Tabela();
	private JScrollPane spnManut = new JScrollPane(tabManut);
	private JPanelPad pnTabManut = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	private JPanelPad pinBotoesManut = new JPanelPad(40, 130);
	private JPanelPad pinManut = new JPanelPad(500,95);
	private JPanelPad pnManut = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	private JPanelPad pnLegenda = new JPanelPad(JPanelPad.TP_JPANEL);

	private FlowLayout flCliRod = new FlowLayout(FlowLayout.CENTER, 0, 0);
	private JPanelPad pnCli = new JPanelPad(JPanelPad.TP_JPANEL,new GridLayout(1, 1));
	private JPanelPad pnRodape = new JPanelPad(JPanelPad.TP_JPANEL,new BorderLayout());
	private JPanelPad pnCliRod = new JPanelPad(JPanelPad.TP_JPANEL,flCliRod);
	private JPanelPad pnBotoes = new JPanelPad(JPanelPad.TP_JPANEL,new GridLayout(1, 4, 2, 0));

	private JButton btSair = new JButton("Sair",Icone.novo("btSair.gif"));
	/**
	 * In actionPerformed, btCarregar starts montaTab, btBaixaManut the confirmation and settle
	 * path, and btExcel the spreadsheet export.
	 */
	private JButton btCarregar = new JButton(Icone.novo("btNovo.gif"));
	private JButton btBaixaManut = new JButton(Icone.novo("btOk.gif"));
	private JButton btExcel = new JButton(Icone.novo("btExcel1.png"));

	/**
	 * Filled by montaTab from the file's header records. txtCodBanco and txtDtGravArq are also
	 * read later: the bank code selects the detail layout, the description tables, the lookup form
	 * and the settling codes, and the recording date drives the return-code update.
	 */
	private JTextFieldFK txtLayoutRet = new JTextFieldFK(JTextFieldPad.TP_STRING,8,0);
	private JTextFieldFK txtArquivoRet = new JTextFieldFK(JTextFieldPad.TP_STRING,100,0);
	private JTextFieldFK txtCodBanco = new JTextFieldFK(JTextFieldPad.TP_STRING,3,0);
	private JTextFieldFK txtNomeBanco = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);
	private JTextFieldFK txtAgenciaCredito = new JTextFieldFK(JTextFieldPad.TP_STRING,10,0);
	private JTextFieldFK txtContaCredito = new JTextFieldFK(JTextFieldPad.TP_STRING,20,0);
	private JTextFieldFK txtCodServ = new JTextFieldFK(JTextFieldPad.TP_STRING,3,0);
	private JTextFieldFK txtDescServ = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);
	private JTextFieldFK txtCodEmpresa = new JTextFieldFK(JTextFieldPad.TP_STRING,20,0);
	private JTextFieldFK txtNomeEmpresa = new JTextFieldFK(JTextFieldPad.TP_STRING,60,0);

	private JTextFieldFK txtDtGravArq = new JTextFieldFK(JTextFieldPad.TP_DATE,10,0);
	/**
	 * txtDtRetorno is not placed on any panel; atualizarCodRetorno uses it to hold the stored
	 * return date so it can be compared with the file date.
	 */
	private JTextFieldFK txtDtRetorno = new JTextFieldFK(JTextFieldPad.TP_DATE,10,0);
	private JTextFieldFK txtDtCredito = new JTextFieldFK(JTextFieldPad.TP_DATE,10,0);

	/**
	 * The status icons are compared by reference in baixar and baixarNuvemEvento to tell whether a
	 * row is already settled, so column 0 must hold these same instances.
	 */
	private ImageIcon imgNaoIdent = Icone.novo("clVencido.gif");
	private ImageIcon imgBaixado = Icone.novo("clPago.gif");
	private ImageIcon imgNaoBaixado = Icone.novo("clNaoVencido.gif");

	private JLabelPad lbNaoIdent = new JLabelPad("Não identificado",imgNaoIdent,SwingConstants.LEFT);
	private JLabelPad lbBaixado = new JLabelPad("Baixado",imgBaixado,SwingConstants.LEFT);
	private JLabelPad lbNaoBaixado = new JLabelPad("Não baixado",imgNaoBaixado,SwingConstants.LEFT);

	/**
	 * Built in the constructor, once the client wording below has been chosen, because its text
	 * embeds that wording.
	 */
	private JLabelPad lbMensagem01 = null;
	private JLabelPad lbMensagem02 = new JLabelPad("serão preenchidos com a identificação do Título no sistema, podendo assim, efetuar a baixa do Título.",SwingConstants.LEFT);

	/**
	 * Working icon shared by montaTab and the settle methods. montaTab resets it to imgNaoIdent at
	 * the start of every line, and the settle methods load the selected row's icon into it before
	 * testing.
	 */
	private ImageIcon imgColuna = null;

	/**
	 * Result of the most recent title lookup. procurarTitulo and procurarTituloNuvemEvento set
	 * these on a match and clear them to "" on a miss, and atualizarCodRetorno reads them. baixar
	 * and baixarNuvemEvento declare a local sCodRec, so they neither read nor change this field.
	 */
	private String sCodRec = "";
	private String sNParcItRec = "";
	/**
	 * Status of the matched instalment; montaTab treats "RP" as settled when picking the row icon.
	 */
	private String sStatusItRec = "";
	private File filename;
	/**
	 * Client wording for the notice and two column headers; the constructor swaps in the associate
	 * wording when the system code is 2 and the module code is 25.
	 */
	private String sLegendaCliente = "Cliente";
	private String sLegRedCliente = "Cliente";

	/**
	 * Cloud database connection. It is opened in setConexao for system 2, module 25, and reopened
	 * by each cloud lookup and settle call. bUsandoNuvem marks that this path is active: it gates
	 * the cloud lookup in montaTab and the cloud settle in actionPerformed.
	 */
	private Connection conMySQL = null;
	private boolean bUsandoNuvem = false;

	public EImpRetBancario() {
		super(false);
    setTitulo("Importação de Retorno de Bancário");
		// The window size comes from the main screen: each side loses 9, then the width loses a
		// further 11 and the height a further 125. A 1024×768 main screen gives 1015×759, then
		// 1004×634.
		Dimension tamTela = Aplicativo.telaPrincipal.getSize();
    tamTela.height -= 9;
    tamTela.width -= 9;
    setAtribos(0,0,tamTela.width - 11,tamTela.height - 125);
		
		// Must run before lbMensagem01 and the client columns are created, since both concatenate
		// these words only once.
		if (( Aplicativo.iCodSis == 2 ) && ( Aplicativo.iCodModu == 25 )) {
			sLegendaCliente = "Associado";
			sLegRedCliente = "Assoc.";
		}
		
		lbMensagem01 = new JLabelPad("Obs: Os Campos Cód.rec., Nº parcela, Cód."+sLegRedCliente+", Razão Social do "+sLegendaCliente+", Cód.Planej., Planejamento, Nº Conta e Centro de custo",SwingConstants.LEFT);
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(pnRod,BorderLayout.SOUTH);
		c.add(tpn,BorderLayout.CENTER);
		btSair.setPreferredSize(new Dimension(90,40));
		
		// The legend uses absolute positions (null layout), so each label's setBounds fixes its
		// place; the two notice lines share x 385 and sit 15 pixels apart.
		pnLegenda.setPreferredSize(new Dimension(1500,40));
		pnLegenda.setLayout(null);
		lbNaoIdent.setBounds(5, 10, 120, 20);
		lbBaixado.setBounds(130, 10, 120, 20);
		lbNaoBaixado.setBounds(260, 10, 120, 20);
		lbMensagem01.setBounds(385, 0, 800, 20);
		lbMensagem02.setBounds(385, 15, 800, 20);

		pnLegenda.add(lbNaoIdent);
		pnLegenda.add(lbBaixado);
		pnLegenda.add(lbNaoBaixado);
		pnLegenda.add(lbMensagem01);
		pnLegenda.add(lbMensagem02);

		pnRod.setBorder(BorderFactory.createEtchedBorder());
		pnRod.setPreferredSize(new Dimension(1500,42));
		// Footer holds the exit button on the east and the icon legend with the notice on the
		// west.
		pnRod.add(btSair,BorderLayout.EAST);
		pnRod.add(pnLegenda,BorderLayout.WEST);

		btSair.addActionListener(this);

		tpn.addTab("Arquivo",pnManut);

		pnManut.add(pinManut,BorderLayout.NORTH);
		
		pnTabManut.add(pinBotoesManut,BorderLayout.EAST);
		pnTabManut.add(spnManut,BorderLayout.CENTER);
		pnManut.add(pnTabManut,BorderLayout.CENTER);

		// This order defines the indexes used everywhere: 0 icon, 7 carteira, 8 occurrence code,
		// 10 occurrence date, 22 discount, 23 amount paid, 24 late interest, 33 segment, 35
		// receivable code, 36 instalment, 37 client code, 39 plan, 41 account, 42 cost centre, 43
		// status, 44 note, 45–46 rejections, 47 cloud id, 48 cost-centre year.
		tabManut.adicColuna("");
		tabManut.adicColuna("Tp.Insc.Emp.");
		tabManut.adicColuna("Nº Inscrição Empresa");
		tabManut.adicColuna("Ident.Emp.Beneficiária");
		tabManut.adicColuna("Nº Controle do Participante");
		tabManut.adicColuna("Identif.Título no Banco");
		tabManut.adicColuna("Ind.Rat.Cred.");
		tabManut.adicColuna("Carteira");
		tabManut.adicColuna("ID.Ocorrência");
		tabManut.adicColuna("Descrição da Ocorrência");
		tabManut.adicColuna("Dt.Ocorrência");
		tabManut.adicColuna("Nº Docto");
		tabManut.adicColuna("Identif.Título no Banco");
		tabManut.adicColuna("Dt.Vencto");
		tabManut.adicColuna("Vlr.Título");
		tabManut.adicColuna("Banco Cobrador");
		tabManut.adicColuna("Agência Cobradora");
		tabManut.adicColuna("Vlr.Despesa");
		tabManut.adicColuna("Vlr.Out.Desp.");
		tabManut.adicColuna("Vlr.Juros");
		tabManut.adicColuna("IOF Devido");
		tabManut.adicColuna("Abatimento");
		tabManut.adicColuna("Desconto");
		tabManut.adicColuna("Vlr.Pago");
		tabManut.adicColuna("Juros Mora");
		tabManut.adicColuna("Outros Cred.");
		tabManut.adicColuna("Mot.Cod.Ocorr.");
		tabManut.adicColuna("Dt.Crédito");
		tabManut.adicColuna("Origem");
		tabManut.adicColuna("Cód.Banco Chq.");
		tabManut.adicColuna("Mot.Rejeição");
		tabManut.adicColuna("Num.Cartório");
		tabManut.adicColuna("Protocolo");
		tabManut.adicColuna("Seg.");
		tabManut.adicColuna("Num.Seq.");
		tabManut.adicColuna("Cód.rec.");
		tabManut.adicColuna("Nº parcela");
		// These two headers embed the wording chosen at the start of the constructor.
		tabManut.adicColuna("Cód."+sLegRedCliente);
		tabManut.adicColuna("Razão Social do "+sLegendaCliente);
		tabManut.adicColuna("Cód.Planej.");
		tabManut.adicColuna("Descrição do Planejamento");
		tabManut.adicColuna("Nº Conta");
		tabManut.adicColuna("Centro de custo");
		tabManut.adicColuna("STS");
		tabManut.adicColuna("Observação");
		tabManut.adicColuna("Identificação para Rejeições");
		tabManut.adicColuna("Descrição da Identificação para Rejeições");
		tabManut.adicColuna("ID.Cobr.Nuvem");
		tabManut.adicColuna("Ano C.Custo");

		// The widths follow the column order above, 48 entries, then the hidden cost-centre year.
		int i = 0;
		tabManut.setTamColuna(25, i++); //01
		tabManut.setTamColuna(90, i++); //02
		tabManut.setTamColuna(130, i++); //03
		tabManut.setTamColuna(140, i++); //04
		tabManut.setTamColuna(200, i++); //05
		tabManut.setTamColuna(140, i++); //06
		tabManut.setTamColuna(90, i++); //07
		tabManut.setTamColuna(65, i++); //08
		tabManut.setTamColuna(90, i++); //09
		tabManut.setTamColuna(200, i++); //10
		tabManut.setTamColuna(90, i++); //11
		tabManut.setTamColuna(140, i++); //12
		tabManut.setTamColuna(165, i++); //13
		tabManut.setTamColuna(80, i++); //14
		tabManut.setTamColuna(80, i++); //15
		tabManut.setTamColuna(115, i++); //16
		tabManut.setTamColuna(125, i++); //17
		tabManut.setTamColuna(80, i++); //18
		tabManut.setTamColuna(90, i++); //19
		tabManut.setTamColuna(80, i++); //20
		tabManut.setTamColuna(80, i++); //21
		tabManut.setTamColuna(80, i++); //22
		tabManut.setTamColuna(80, i++); //23
		tabManut.setTamColuna(80, i++); //24
		tabManut.setTamColuna(80, i++); //25
		tabManut.setTamColuna(80, i++); //26
		tabManut.setTamColuna(130, i++); //27
		tabManut.setTamColuna(80, i++); //28
		tabManut.setTamColuna(80, i++); //29
		tabManut.setTamColuna(100, i++); //30
		tabManut.setTamColuna(90, i++); //31
		tabManut.setTamColuna(90, i++); //32
		tabManut.setTamColuna(80, i++); //33
		tabManut.setTamColuna(45, i++); //34
		tabManut.setTamColuna(80, i++); //35
		tabManut.setTamColuna(60, i++); //36
		tabManut.setTamColuna(80, i++); //37
		tabManut.setTamColuna(80, i++); //38
		tabManut.setTamColuna(280, i++); //39
		tabManut.setTamColuna(110, i++); //40
		tabManut.setTamColuna(250, i++); //41
		tabManut.setTamColuna(90, i++); //42
		tabManut.setTamColuna(110, i++); //43
		tabManut.setTamColuna(40, i++); //44
		tabManut.setTamColuna(310, i++); //45
		tabManut.setTamColuna(200, i++); //46
		tabManut.setTamColuna(310, i++); //47
		tabManut.setTamColuna(90, i++); //48
		tabManut.setColunaInvisivel(i++); //49

		// Header panel in absolute coordinates: labels at y 0 and 40, fields at y 20 and 60. The
		// load and spreadsheet buttons sit at x 1200 beside them.
		pinManut.adic(new JLabelPad("Arquivo de Retorno"), 7, 0, 570, 20);
		pinManut.adic(txtArquivoRet, 7, 20, 570, 20);
		pinManut.adic(new JLabelPad("Layout"), 580, 0, 80, 20);
		pinManut.adic(txtLayoutRet, 580, 20, 80, 20);
		pinManut.adic(new JLabelPad("Cód.Serviço"), 663, 0, 70, 20);
		pinManut.adic(txtCodServ, 663, 20, 70, 20);
		
		pinManut.adic(new JLabelPad("Descrição do Serviço"), 736, 0, 200, 20);
		pinManut.adic(txtDescServ, 736, 20, 200, 20);
		pinManut.adic(new JLabelPad("Dt.grav.arquivo"), 939, 0, 90, 20);
		pinManut.adic(txtDtGravArq, 939, 20, 90, 20);
		pinManut.adic(new JLabelPad("Dt.Crédito"), 1032, 0, 90, 20);
		pinManut.adic(txtDtCredito, 1032, 20, 90, 20);
		
		pinManut.adic(new JLabelPad("Cód.Banco"), 7, 40, 70, 20);
		pinManut.adic(txtCodBanco, 7, 60, 70, 20);
		pinManut.adic(new JLabelPad("Nome Banco"), 80, 40, 220, 20);
		pinManut.adic(txtNomeBanco, 80, 60, 220, 20);
		pinManut.adic(new JLabelPad("Cód.Empresa"), 303, 40, 160, 20);
		pinManut.adic(txtCodEmpresa, 303, 60, 160, 20);
		pinManut.adic(new JLabelPad("Nome Empresa"), 466, 40, 250, 20);
		pinManut.adic(txtNomeEmpresa, 466, 60, 250, 20);
		pinManut.adic(new JLabelPad("Agência"), 719, 40, 70, 20);
		pinManut.adic(txtAgenciaCredito, 719, 60, 70, 20);
		pinManut.adic(new JLabelPad("Conta"), 792, 40, 120, 20);
		pinManut.adic(txtContaCredito, 792, 60, 120, 20);

		pinManut.adic(btCarregar, 1200, 0, 30, 30);
		pinManut.adic(btExcel, 1200, 40, 30, 30);

		pinBotoesManut.adic(btBaixaManut,3,3,30,30);

		btCarregar.setToolTipText("Selecionar arquivo de retorno para leitura.");
		btBaixaManut.setToolTipText("Baixar o Título selecionado.");
		btExcel.setToolTipText("Gerar planilha Excel.");

		btSair.addActionListener(this);
		btCarregar.addActionListener(this);
		btBaixaManut.addActionListener(this);
		btExcel.addActionListener(this);
		
		// The mouse and key listeners added here have empty handlers, so clicks and keys on the
		// table do nothing in this class.
		tabManut.addMouseListener(this);
		tabManut.addKeyListener(this);

	}
	
	/**
	 * After the base class takes the main connection, the cloud connection is opened once, only
	 * for system code 2 with module code 25, and the cloud flag is raised.
	 */
	public void setConexao(Connection cn) {
		
		super.setConexao(cn);
		
		if (( Aplicativo.iCodSis == 2 ) && ( Aplicativo.iCodModu == 25 )) {
			conMySQL = conexaoMySQL();
			bUsandoNuvem = true;
		}
	}
		
	/**
	 * Opens a new JDBC connection to database nuvem_dados on port 3306 of the host in
	 * Aplicativo.strBancoNuvem, using the cloud user and password held by Aplicativo. On any
	 * failure it shows an error and returns null. Callers store the result in conMySQL, replacing
	 * the earlier reference.
	 */
	private Connection conexaoMySQL() {
		
		Connection con = null;
		
		try {
			Class.forName("com.mysql.jdbc.Driver");
			// DriverManager counts this login timeout in seconds.
			DriverManager.setLoginTimeout(60000);
			con = DriverManager.getConnection("jdbc:mysql://" + Aplicativo.strBancoNuvem + ":3306/nuvem_dados",Aplicativo.strUsuarioNuvem,Aplicativo.strSenhaNuvem);
			return con;
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao criar conexão com o bancos de dados da núvem! "+e.toString(), true, con, e);
			e.printStackTrace();
		}

		return null;

	}


	/**
	 * Clears the header fields and table, asks for a file, then reads it line by line. Rows are
	 * added in file order using row index i, and header fields are overwritten by each header
	 * record. Any exception while parsing, such as non-numeric text in an amount or a short line,
	 * ends the reading with one error message; rows already built stay in the table.
	 */
	private void montaTab() {
		
		boolean bCancel = false;
		boolean bAchouDet = false;

		boolean bAdicLinha = false;
		String sTipoArqRet = "";
		String sFileName = "";
		
		String sTpInscEmp = "";
		String sInscEmp = "";
		
		// Cleared before the dialog, so a cancelled load leaves no header data from an earlier
		// file on screen.
		txtArquivoRet.setVlrString("");
		txtLayoutRet.setVlrString("");
		txtCodServ.setVlrString("");
		txtDescServ.setVlrString("");
		txtDtGravArq.setVlrString("");
		txtDtCredito.setVlrString("");
		txtCodEmpresa.setVlrString("");
		txtNomeEmpresa.setVlrString("");
		txtCodBanco.setVlrString("");
		txtNomeBanco.setVlrString("");
		txtAgenciaCredito.setVlrString("");
		txtContaCredito.setVlrString("");

		// Escolhe o arquivo a ser lido.
		FileDialog fd = new FileDialog(new Frame(),"Abrir Arquivo");
		// The dialog blocks until closed. The table is emptied whether or not a file is chosen.
		fd.setVisible(true);
		tabManut.limpa();

		// FileDialog.getFile returns null when the user cancels.
		if (fd.getFile() == null)
			bCancel = true;

		if (bCancel) {
			Funcoes.mensagemErro(this, "Abertura do Arquivo cancelada!", true, con, null);
		} else {
			//o arquivo foi escolhido, comeca a manipula-lo
			sFileName = fd.getDirectory() + fd.getFile();
			txtArquivoRet.setVlrString(sFileName);

			FileReader arq;
			try {
				arq = new FileReader(sFileName);
				BufferedReader lerArq = new BufferedReader(arq);
		
				String sLinha = null;
		
				// i is the row index of the next detail. iCampo walks the columns of a CNAB 400
				// detail left to right.
				int i = 0;
				int iCampo = 0;
				
				bAchouDet = false;
				
				while ((sLinha = lerArq.readLine()) != null) {
					
					// Every line starts unidentified; only a successful lookup later in the same
					// line changes the icon.
					imgColuna = imgNaoIdent;
					
					// Only the first line sets the layout for the whole file. 240 or 400
					// characters give CNAB240 or CNAB400. Any other length shows "NI" with the
					// length, and no branch below parses that type, so every line then raises the
					// not-identified message.
					if (sTipoArqRet.equals("")) {
						
						if (sLinha.length() == 240) {
							txtLayoutRet.setVlrString("CNAB"+sLinha.length());
							sTipoArqRet = "240";
						} else if (sLinha.length() == 400) {
							txtLayoutRet.setVlrString("CNAB"+sLinha.length());
							sTipoArqRet = "400";
						} else {
							txtLayoutRet.setVlrString("NI "+sLinha.length());
							sTipoArqRet = sLinha.length()+"";
						}
						
					}
					
					// Set true only by a CNAB 240 U segment, the one point where the shared row
					// index moves on.
					bAdicLinha = false;
					
					if (sTipoArqRet.equals("400")) {
						
						// Header do Arquivo
						if (sLinha.substring(0, 1).equals("0")) {
							
							// Header positions are 0-based substring bounds: service 9–11 and
							// 11–26, company 26–46 and 46–76, bank code 76–79 and name 79–94, and
							// recording date 94–100 as ddmmyy.
							txtCodServ.setVlrString(sLinha.substring(9, 11));
							txtDescServ.setVlrString(sLinha.substring(11, 26));
							txtDtGravArq.setVlrString(formatDate(sLinha.substring(94, 100)));
							// Bank 341 carries the credit date at 113–119; every other bank's
							// header has it at 379–385.
							if (sLinha.substring(76, 79).equals("341")) {
								txtDtCredito.setVlrString(formatDate(sLinha.substring(113, 119)));
							} else {
								txtDtCredito.setVlrString(formatDate(sLinha.substring(379, 385)));
							}
							txtCodEmpresa.setVlrString(sLinha.substring(26, 46));
							txtNomeEmpresa.setVlrString(sLinha.substring(46, 76));
							
							txtCodBanco.setVlrString(sLinha.substring(76, 79));
							txtNomeBanco.setVlrString(sLinha.substring(79, 94));

						} // Detalhe do Arquivo
						else if (sLinha.substring(0, 1).equals("1")) {
							
							// The bank code comes from the header already read, so the 341 detail
							// layout is used only when an earlier header line gave that code.
							boolean bItau = txtCodBanco.getVlrString().equals("341");
							
							iCampo = 0;
							// The row is added first, and iCampo then fills columns 0–34 strictly
							// in order in both branches. Adding or removing one setValor shifts
							// every later column. The numeric tags are 1-based column numbers.
							tabManut.adicLinha();
							sTpInscEmp = sLinha.substring(1, 3);
							
							// Two-digit inscription type: 01 CPF, 02 CNPJ, 03 PIS/PASEP, 98 none,
							// any other number Outros. Non-numeric text makes parseInt throw,
							// which ends the load.
							switch(Integer.parseInt(sTpInscEmp)) {
								case 1:
									sTpInscEmp = "CPF";
									break;
								case 2:
									sTpInscEmp = "CNPJ";
									break;
								case 3:
									sTpInscEmp = "PIS/PASEP";
									break;
								case 98:
									sTpInscEmp = "Não tem";
									break;
								default:
									sTpInscEmp = "Outros";
									break;
							}

							bAchouDet = true;
							
							// Placeholder icon; column 0 is overwritten after the lookup below.
							tabManut.setValor(imgColuna, i, iCampo++); //01
							tabManut.setValor(sTpInscEmp, i, iCampo++); //02
							// Positions 3–17 hold the inscription number and 20–37 the beneficiary
							// identification; both layouts share them.
							tabManut.setValor(sLinha.substring(3, 17), i, iCampo++); //03
							tabManut.setValor(sLinha.substring(20, 37), i, iCampo++); //04
							
							String sNumControle;
							String sNumIdentTitulo;
							String sDescOcorr;
							String sCodOcorr;
							String sNumDocto;
							
							if (bItau) {
								
								sNumControle = sLinha.substring(37, 62);
								tabManut.setValor(sNumControle, i, iCampo++); //05
								
								// The title id is the eight characters at 85–93 joined by a dash
								// to the check digit at 93–94, so 12345678 and 9 give 12345678-9.
								sNumIdentTitulo = sLinha.substring(85, 93)+"-"+sLinha.substring(93, 94);
								tabManut.setValor(sNumIdentTitulo, i, iCampo++); //06
								tabManut.setValor("", i, iCampo++); //07 - Ind Rat Cred
								tabManut.setValor(sLinha.substring(107, 108), i, iCampo++); //08 - Carteira
	
								sCodOcorr = sLinha.substring(108, 110);
								tabManut.setValor(sCodOcorr, i, iCampo++); //09 - ID ocorrencia
								sDescOcorr = getDescOcorrenciaItau(sCodOcorr);
								tabManut.setValor(sDescOcorr, i, iCampo++); //10 - Desc ocorrencia

								tabManut.setValor(formatDate(sLinha.substring(110, 116)), i, iCampo++); //11 - Dt Ocorrencia
								
								sNumDocto = sLinha.substring(116, 126);
								tabManut.setValor(sNumDocto, i, iCampo++); //12 - Nº docto

								tabManut.setValor(sLinha.substring(126, 134), i, iCampo++); //13 - identifica titulo no banco
								tabManut.setValor(formatDate(sLinha.substring(146, 152)), i, iCampo++); //14 - data venct
								// valorItau reads 13 characters from the given start as 11 integer
								// and 2 decimal digits and returns a formatted string, giving zero
								// for blank or bad text instead of throwing.
								tabManut.setValor(valorItau(sLinha, 152), i, iCampo++); //15 - Vlr Titulo
								tabManut.setValor(sLinha.substring(165, 168), i, iCampo++); //16 - Banco cobrador
								tabManut.setValor(sLinha.substring(168, 173), i, iCampo++); //17 - Agência Cobradora
	
								tabManut.setValor(valorItau(sLinha, 175), i, iCampo++); //18 - Vlr despesa
								// A start of 0 makes valorItau return its zero value, so these two
								// columns show zero for this layout.
								tabManut.setValor(valorItau(sLinha, 0), i, iCampo++); //19 - Out Desp
								tabManut.setValor(valorItau(sLinha, 0), i, iCampo++); //20 - Juros
								tabManut.setValor(valorItau(sLinha, 214), i, iCampo++); //21 - IOF
								tabManut.setValor(valorItau(sLinha, 227), i, iCampo++); //22 - Abatimento
								tabManut.setValor(valorItau(sLinha, 240), i, iCampo++); //23 - Desconto
								tabManut.setValor(valorItau(sLinha, 253), i, iCampo++); //24 - Vlr Pago
								tabManut.setValor(valorItau(sLinha, 266), i, iCampo++); //25 - Juros Mora
								tabManut.setValor(valorItau(sLinha, 279), i, iCampo++); //26 - Out Cred
								// The single character at 292–293 goes to column 26. The error
								// codes at 377–385 are placed in column 30 and decoded into
								// columns 45–46 further below.
								tabManut.setValor(sLinha.substring(292, 293), i, iCampo++); //27 - Cód Mot Rej
								tabManut.setValor(formatDate(sLinha.substring(295, 301)), i, iCampo++); //28 - Dat Cred
								tabManut.setValor(sLinha.substring(392, 394), i, iCampo++); //29 - Origem
								// Columns 29, 31 and 32 (0-based) stay empty for this layout.
								tabManut.setValor("", i, iCampo++); //30
								tabManut.setValor(sLinha.substring(377, 385), i, iCampo++); //31 - Motivo Rejeicao
								tabManut.setValor("", i, iCampo++); //32
								tabManut.setValor("", i, iCampo++); //33
								tabManut.setValor(" ", i, iCampo++); //34
								// Column 33 gets a blank segment, because CNAB 400 has none;
								// column 34 gets the sequence number from 394–400.
								tabManut.setValor(sLinha.substring(394, 400), i, iCampo++); //35
							} else {
								sNumControle = sLinha.substring(37, 62);
								tabManut.setValor(sNumControle, i, iCampo++); //05
								
								// Other banks keep the title id as the twelve characters at 70–82,
								// without a dash.
								sNumIdentTitulo = sLinha.substring(70, 82);
								tabManut.setValor(sNumIdentTitulo, i, iCampo++); //06
								tabManut.setValor(sLinha.substring(104, 105), i, iCampo++); //07 - Ind Rat Cred
								tabManut.setValor(sLinha.substring(107, 108), i, iCampo++); //08 - Carteira
	
								sCodOcorr = sLinha.substring(108, 110);
								
								// Descriptions exist only for banks 237, 004 and 756; any other
								// bank leaves the description empty while the code still shows.
								sDescOcorr = "";
								
								if (txtCodBanco.getVlrString().equals("237")) {
									sDescOcorr = getDescOcorrenciaBradesco(sCodOcorr);
								} else if (txtCodBanco.getVlrString().equals("004")) {
									sDescOcorr = getDescOcorrenciaBNB(sCodOcorr);
								} else if (txtCodBanco.getVlrString().equals("756")) {
									sDescOcorr = getDescOcorrenciaSicoobCNAB400(sCodOcorr);
								}
								
								tabManut.setValor(sCodOcorr, i, iCampo++); //09 - ID ocorrencia
								tabManut.setValor(sDescOcorr, i, iCampo++); //10 - Desc ocorrencia
								tabManut.setValor(formatDate(sLinha.substring(110, 116)), i, iCampo++); //11 - Dt Ocorrencia
	
								sNumDocto = sLinha.substring(116, 126);
								
								tabManut.setValor(sNumDocto, i, iCampo++); //12 - Nº docto
								tabManut.setValor(sLinha.substring(126, 146), i, iCampo++); //13 - identifica titulo no banco
								tabManut.setValor(formatDate(sLinha.substring(146, 152)), i, iCampo++); //14 - data venct
								// CNAB 400 amounts are 13 characters, 11 integer and 2 decimal
								// digits joined with a point: 0000000012345 becomes
								// 00000000123.45, which is 123.45. Non-numeric text makes
								// BigDecimal throw and ends the load.
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(152, 163)+"."+sLinha.substring(163, 165))), i, iCampo++); //15 - Vlr Titulo
								tabManut.setValor(sLinha.substring(165, 168), i, iCampo++); //16 - Banco cobrador
								tabManut.setValor(sLinha.substring(168, 173), i, iCampo++); //17 - Agência Cobradora
	
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(175, 186)+"."+sLinha.substring(186, 188))), i, iCampo++); //18 - Vlr despesa
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(188, 199)+"."+sLinha.substring(199, 201))), i, iCampo++); //19 - Out Desp
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(201, 212)+"."+sLinha.substring(212, 214))), i, iCampo++); //20 - Juros
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(214, 225)+"."+sLinha.substring(225, 227))), i, iCampo++); //21 - IOF
								// Only the abatement falls back to showing the raw 13 characters
								// when they are not numeric. iCampo advances once either way,
								// because BigDecimal throws while the first argument is evaluated,
								// before iCampo++ is reached.
								try {
									tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(227, 238)+"."+sLinha.substring(238, 240))), i, iCampo++); //22 - Abatimento
								} catch (Exception err) {
									tabManut.setValor(sLinha.substring(227, 240), i, iCampo++); //22 - Abatimento
								}
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(240, 251)+"."+sLinha.substring(251, 253))), i, iCampo++); //23 - Desconto
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(253, 264)+"."+sLinha.substring(264, 266))), i, iCampo++); //24 - Vlr Pago
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(266, 277)+"."+sLinha.substring(277, 279))), i, iCampo++); //25 - Juros Mora
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(279, 290)+"."+sLinha.substring(290, 292))), i, iCampo++); //26 - OUt Cred
								tabManut.setValor(sLinha.substring(294, 295), i, iCampo++); //27 - Cód Mot Rej
								tabManut.setValor(formatDate(sLinha.substring(295, 301)), i, iCampo++); //28 - Dat Cred
								tabManut.setValor(sLinha.substring(301, 304), i, iCampo++); //29 - Origem
								tabManut.setValor(sLinha.substring(314, 318), i, iCampo++); //30 - Cód banco
								tabManut.setValor(sLinha.substring(318, 328), i, iCampo++); //31 - Motivo Rejeicao
								tabManut.setValor(sLinha.substring(368, 370), i, iCampo++); //32 - Num mov cartorio
								tabManut.setValor(sLinha.substring(370, 380), i, iCampo++); //33 - Num protocolo
								tabManut.setValor(" ", i, iCampo++); //34
								tabManut.setValor(sLinha.substring(394, 400), i, iCampo++); //35
							}
							
							// Pesquisar o Título
							if (procurarTitulo(sNumDocto, i, "D")) {
								// Reached on a match of the document number 116–126 against the
								// stored document. The next two tries use the control number
								// without its first character and then the bank's title id, both
								// against the boleto number. The first match wins and leaves its
								// data in the shared lookup fields.
								if (sStatusItRec.equals("RP")) {
									imgColuna = imgBaixado;
								} else {
									imgColuna = imgNaoBaixado;
								}
							} else if (procurarTitulo(sNumControle.substring(1), i, "N")) {
								if (sStatusItRec.equals("RP")) {
									imgColuna = imgBaixado;
								} else {
									imgColuna = imgNaoBaixado;
								}
							} else if (procurarTitulo(sNumIdentTitulo, i, "N")) {
								if (sStatusItRec.equals("RP")) {
									imgColuna = imgBaixado;
								} else {
									imgColuna = imgNaoBaixado;
								}
							} else {
								// After three misses the lookup fields are empty, so
								// atualizarCodRetorno returns at once for this row.
								imgColuna = imgNaoIdent;
							}
							
							if (bItau) {
								// For bank 341, occurrences 03, 15, 16, 17 and 18 carry up to four
								// two-character error codes at 377–385.
								if (sCodOcorr.equals("03") || sCodOcorr.equals("15") || sCodOcorr.equals("16") || sCodOcorr.equals("17") || sCodOcorr.equals("18")) {
									String sErrosItau = sLinha.substring(377, 385);
									StringBuilder sDescErros = new StringBuilder();
									// The loop steps two characters at a time and skips blank and
									// "00" pairs: "1419  00" yields "14 - <text>; 19 - <text>".
									for (int e = 0; e + 2 <= sErrosItau.length(); e += 2) {
										String sCodErro = sErrosItau.substring(e, e + 2);
										if (sCodErro.trim().length() > 0 && !sCodErro.equals("00")) {
											sDescErros.append(sDescErros.length() > 0 ? "; " : "").append(sCodErro).append(" - ").append(getDescErroItau(sCodErro));
										}
									}
									// Raw codes go to column 45 and the joined descriptions to
									// column 46; other occurrences leave both empty.
									tabManut.setValor(sErrosItau.trim(), i, 45);
									tabManut.setValor(sDescErros.toString(), i, 46);
								}
							} else {
								// Other CNAB 400 banks decode only occurrence 03. They take the
								// nine characters at 213–222 and look up the trimmed value in the
								// rejection table that CNAB 240 uses for bank 001.
								if (sCodOcorr.equals("03")) {
									String sCodRejeicao = sLinha.substring(213, 222);
									tabManut.setValor(sCodRejeicao, i, 45);
									String sDescRejeicao = getDescMotRejeicaoBancoBrasil(sCodRejeicao.trim());
									tabManut.setValor(sDescRejeicao, i, 46);
								}
							}
							
							// Must run right after the lookup above, since it reads the fields
							// that lookup set or cleared.
							atualizarCodRetorno(sCodOcorr);
							
							// Final icon written now that the lookup result is known.
							tabManut.setValor(imgColuna, i, 0);
							i++;
							
						}
						else if (sLinha.substring(0, 1).equals("3")) {
							// A type 3 record in a 400 file sets the credit agency and account,
							// each with a dash before its check digit.
							txtAgenciaCredito.setVlrString(sLinha.substring(46, 51)+"-"+sLinha.substring(51, 52));
							txtContaCredito.setVlrString(sLinha.substring(52, 64)+"-"+sLinha.substring(64, 65));
						}
						
					} else if (sTipoArqRet.equals("240")) {
						
						// In CNAB 240 the record type is at position 7: 0 is the file header and 3
						// a detail. Other types, such as batch headers and trailers, are skipped.
						if (sLinha.substring(7, 8).equals("0")) {
							
							// Service code 2 is labelled "Retorno"; other codes leave the
							// description empty. CNAB 240 dates are eight characters, ddmmyyyy.
							txtCodServ.setVlrString(sLinha.substring(142, 143));
							if (sLinha.substring(142, 143).equals("2")) {
								txtDescServ.setVlrString("Retorno");
							}
							txtDtGravArq.setVlrString(formatDate(sLinha.substring(143, 151)));
							txtCodBanco.setVlrString(sLinha.substring(0, 3));
							txtNomeBanco.setVlrString(sLinha.substring(102, 132));
							txtCodEmpresa.setVlrString(sLinha.substring(18, 32));
							txtNomeEmpresa.setVlrString(sLinha.substring(72, 102));
							
							// Type 1 or 2 becomes CPF or CNPJ, and any other value stays as the
							// raw digit. The type and number are kept for every detail row that
							// follows.
							sTpInscEmp = sLinha.substring(17, 18);
							if (sTpInscEmp.equals("1")) {
								sTpInscEmp = "CPF";
							} else if (sTpInscEmp.equals("2")) {
								sTpInscEmp = "CNPJ";
							}
							
							sInscEmp = sLinha.substring(18, 32);

						} else if (sLinha.substring(7, 8).equals("3")) {

							// A T segment opens a new row at the current index. The following U
							// segment fills the same row and only then advances the index, so T
							// and U are expected in pairs, in that order.
							if (sLinha.substring(13, 14).equals("T")) {
								
								// Each T segment overwrites the agency and account shown in the
								// header fields.
								txtAgenciaCredito.setVlrString(sLinha.substring(17, 22)+"-"+sLinha.substring(22, 23));
								txtContaCredito.setVlrString(sLinha.substring(23, 35)+"-"+sLinha.substring(35, 36));
								
								tabManut.adicLinha();
								bAchouDet = true;
								
								tabManut.setValor(imgColuna, i, 0);
								
								// Columns 1–3 repeat the header's inscription and company code on
								// every row, and column 4 stays empty.
								tabManut.setValor(sTpInscEmp, i, 1);
								tabManut.setValor(sInscEmp, i, 2);
								tabManut.setValor(txtCodEmpresa.getVlrString(), i, 3);
								tabManut.setValor("", i, 4);

								tabManut.setValor(sLinha.substring(37, 57), i, 5);
								tabManut.setValor("", i, 6);
								tabManut.setValor(sLinha.substring(57, 58), i, 7);

								String sCodOcorr = sLinha.substring(15, 17);
								String sDescOcorr = "";
								
								// Descriptions exist for banks 001, 004 and 756; any other bank
								// leaves column 9 empty.
								if (txtCodBanco.getVlrString().equals("001")) {
									sDescOcorr = getDescMovimentoBancoBrasil(sCodOcorr);
								} else if (txtCodBanco.getVlrString().equals("004")) {
									sDescOcorr = getDescOcorrenciaBNB(sCodOcorr);
								} else if (txtCodBanco.getVlrString().equals("756")) {
									sDescOcorr = getDescOcorrenciaSicoobCNAB240(sCodOcorr);
								}
								
								tabManut.setValor(sCodOcorr, i, 8);
								
								tabManut.setValor(sDescOcorr, i, 9);
								
								// The number used for lookup and column 11 is 37–57 for most banks
								// and 58–70 for bank 756; column 12 always gets 37–57.
								String sNumDocto =  sLinha.substring(37, 57);
								
								if (txtCodBanco.getVlrString().equals("756")) {
									sNumDocto = sLinha.substring(58, 70);
								}
								
								tabManut.setValor(sNumDocto, i, 11);
								
								tabManut.setValor(sLinha.substring(37, 57), i, 12);
								tabManut.setValor(formatDate(sLinha.substring(73, 81)), i, 13);
								// CNAB 240 amounts are 15 characters, 13 integer and 2 decimal
								// digits. The collecting agency in column 16 is five digits, a
								// dash and one check digit.
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(81, 94)+"."+sLinha.substring(94, 96))), i, 14);
								tabManut.setValor(sLinha.substring(96, 99), i, 15);
								tabManut.setValor(sLinha.substring(99, 104)+"-"+sLinha.substring(104, 105), i, 16);

								// Column 33 marks the row as a T segment, which actionPerformed
								// requires for the cloud settle path. Column 34 holds the record
								// number at 8–13.
								tabManut.setValor("T", i, 33);
								tabManut.setValor(sLinha.substring(8, 13), i, 34);

								// The carteira is the single character at 57–58, the same value
								// placed in column 7.
								String sCarteira = sLinha.substring(57, 58);

								// Pesquisar o Título
								if ( (sCarteira.equals("17") || sCarteira.equals("7")) && bUsandoNuvem ) {

									// Cloud lookup, used when the carteira test passes and the
									// cloud connection is active. A miss keeps the unidentified
									// icon set at the top of the loop and clears the shared lookup
									// fields.
									if (procurarTituloNuvemEvento(sNumDocto, i, "D")) {
										if (sStatusItRec.equals("RP")) {
											imgColuna = imgBaixado;
										} else {
											imgColuna = imgNaoBaixado;
										}
									}

								} else {

									// Otherwise the same number is tried first as the document,
									// then as the boleto number.
									if (procurarTitulo(sNumDocto, i, "D")) {
										if (sStatusItRec.equals("RP")) {
											imgColuna = imgBaixado;
										} else {
											imgColuna = imgNaoBaixado;
										}
									} else if (procurarTitulo(sNumDocto, i, "N")) {
										if (sStatusItRec.equals("RP")) {
											imgColuna = imgBaixado;
										} else {
											imgColuna = imgNaoBaixado;
										}
									} else {
										imgColuna = imgNaoIdent;
									}
									
								}

								// Column 0 gets the icon now; the U segment that follows does not
								// touch it.
								tabManut.setValor(imgColuna, i, 0);
								
								// Occurrence 03 or 26 stores the nine characters at 213–222 in
								// column 45. Only bank 001 gets a decoded description; other banks
								// get an empty one in column 46.
								if (sCodOcorr.equals("03") || sCodOcorr.equals("26")) {
									String sCodRejeicao = sLinha.substring(213, 222);
									tabManut.setValor(sCodRejeicao, i, 45);
									String sDescRejeicao = "";
									if (txtCodBanco.getVlrString().equals("001")) {
										sDescRejeicao = getDescMotRejeicaoBancoBrasil(sCodRejeicao.trim());
									}
									tabManut.setValor(sDescRejeicao, i, 46);
								}
								
								// Uses the lookup result of this T row, so it must stay after the
								// lookup.
								atualizarCodRetorno(sCodOcorr);
															
							} else if (sLinha.substring(13, 14).equals("U")) {
								// The U segment writes into row i, the row opened by the preceding
								// T. It also overwrites the header credit date with its own.
								txtDtCredito.setVlrString(formatDate(sLinha.substring(145, 153)));
								
								bAdicLinha = true;
								bAchouDet = true;
								
								// The occurrence date at 137–145 goes to column 10, which baixar
								// requires to be non-empty; a T row with no U segment is therefore
								// refused.
								tabManut.setValor(formatDate(sLinha.substring(137, 145)), i, 10);

								// U-segment mapping: charges 17–32 to column 17, other expenses
								// 107–122 to 18, IOF 62–77 to 20, abatement 47–62 to 21, discount
								// 32–47 to 22 and amount paid 77–92 to 23.
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(17, 30)+"."+sLinha.substring(30, 32))), i, 17);

								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(107, 120)+"."+sLinha.substring(120, 122))), i, 18);

								// Column 19 stays empty and column 24 is fixed at zero, so baixar
								// binds zero late interest for every CNAB 240 row.
								tabManut.setValor("", i, 19);

								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(62, 75)+"."+sLinha.substring(75, 77))), i, 20);
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(47, 60)+"."+sLinha.substring(60, 62))), i, 21);
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(32, 45)+"."+sLinha.substring(45, 47))), i, 22);
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(77, 90)+"."+sLinha.substring(90, 92))), i, 23);
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal("0.00")), i, 24);
								// This field takes 13 integer digits (122–135), like the
								// others.
								tabManut.setValor(Funcoes.bdToStr(new BigDecimal(sLinha.substring(122, 135)+"."+sLinha.substring(135, 137))), i, 25);
								// The 30 characters at 180–210 go to column 26, and the credit
								// date is repeated in column 27.
								tabManut.setValor(sLinha.substring(180, 210), i, 26);
								tabManut.setValor(formatDate(sLinha.substring(145, 153)), i, 27);
								tabManut.setValor("", i, 28);
								tabManut.setValor("", i, 29);
								tabManut.setValor("", i, 30);
								tabManut.setValor("", i, 31);
								
							}
						}
						
						// Advance to the next row only once the U segment has completed it.
						if (bAdicLinha) {
							bAdicLinha = false;
							i++;
						}
						
					} else {
						// Shown once per line whenever the first line gave an unknown length.
						Funcoes.mensagemInforma(this, "Arquivo não identificado!");
					}
				}
				
				// Shown when no line was a CNAB 400 type 1 record or a CNAB 240 T or U segment.
				if (!bAchouDet) {
					Funcoes.mensagemInforma(this, "Não foram encontrados registros de detalhes neste arquivo de retorno!");
				}
				
				lerArq.close();
		
			} catch (IOException err) {
				// Both handlers show the same message; any failure above lands here and stops the
				// reading loop.
				Funcoes.mensagemErro(this, "Erro ao manipular arquivo!\n" + err.toString(), true, con, err);
				err.printStackTrace();
			} catch (Exception err) {
				Funcoes.mensagemErro(this, "Erro ao manipular arquivo!\n" + err.toString(), true, con, err);
				err.printStackTrace();
			}
			
		}
		
	}

	/**
	 * Maps a bank 237 CNAB 400 occurrence code to its text through an if-chain; unknown codes give
	 * "Não identificada". The only failure is a null code, which shows an error and returns "".
	 */
	private String getDescOcorrenciaBradesco(String sCodOcorr) {
		
		String sDescOcorr = "";

		try {
		
			if (sCodOcorr.equals("02")) {
				sDescOcorr = "Entrada Confirmada";
			} else if (sCodOcorr.equals("03")) {
				sDescOcorr = "Entrada Rejeitada";
			} else if (sCodOcorr.equals("06")) {
				sDescOcorr = "Liquidação normal";
			} else if (sCodOcorr.equals("09")) {
				sDescOcorr = "Baixado Automat.via Arquivo";
			} else if (sCodOcorr.equals("10")) {
				sDescOcorr = "Baixado conforme instruções da Agência";
			} else if (sCodOcorr.equals("11")) {
				sDescOcorr = "Em Ser - Arquivo de Títulos pendentes";
			} else if (sCodOcorr.equals("12")) {
				sDescOcorr = "Abatimento Concedido";
			} else if (sCodOcorr.equals("13")) {
				sDescOcorr = "Abatimento Cancelado";
			} else if (sCodOcorr.equals("14")) {
				sDescOcorr = "Vencimento Alterado";
			} else if (sCodOcorr.equals("15")) {
				sDescOcorr = "Liquidação em Cartório";
			} else if (sCodOcorr.equals("16")) {
				sDescOcorr = "Título Pago em Cheque";
			} else if (sCodOcorr.equals("17")) {
				sDescOcorr = "Liquidação após baixa ou Título não registrado";
			} else if (sCodOcorr.equals("18")) {
				sDescOcorr = "Acerto de Depositária";
			} else if (sCodOcorr.equals("19")) {
				sDescOcorr = "Confirmação Receb.Inst.de Protesto";
			} else if (sCodOcorr.equals("20")) {
				sDescOcorr = "Confirmação Recebimento Instrução Sustação de Protesto";
			} else if (sCodOcorr.equals("21")) {
				sDescOcorr = "Acerto do Controle do Participante";
			} else if (sCodOcorr.equals("22")) {
				sDescOcorr = "Título Com Pagamento Cancelado";
			} else if (sCodOcorr.equals("23")) {
				sDescOcorr = "Entrada do Título em Cartório";
			} else if (sCodOcorr.equals("24")) {
				sDescOcorr = "Entrada rejeitada por CEP Irregular";
			} else if (sCodOcorr.equals("25")) {
				sDescOcorr = "Confirmação Receb.Inst.de Protesto Falimentar";
			} else if (sCodOcorr.equals("27")) {
				sDescOcorr = "Baixa Rejeitada";
			} else if (sCodOcorr.equals("28")) {
				sDescOcorr = "Débito de tarifas/custas";
			} else if (sCodOcorr.equals("29")) {
				sDescOcorr = "Ocorrências do Pagador";
			} else if (sCodOcorr.equals("30")) {
				sDescOcorr = "Alteração de Outros Dados Rejeitados";
			} else if (sCodOcorr.equals("32")) {
				sDescOcorr = "Instrução Rejeitada";
			} else if (sCodOcorr.equals("33")) {
				sDescOcorr = "Confirmação Pedido Alteração Outros Dados";
			} else if (sCodOcorr.equals("34")) {
				sDescOcorr = "Retirado de Cartório e Manutenção Carteira";
			} else if (sCodOcorr.equals("35")) {
				sDescOcorr = "Desagendamento do débito automático";
			} else if (sCodOcorr.equals("40")) {
				sDescOcorr = "Estorno de pagamento";
			} else if (sCodOcorr.equals("55")) {
				sDescOcorr = "Sustado judicial";
			} else if (sCodOcorr.equals("68")) {
				sDescOcorr = "Acerto dos dados do rateio de Crédito";
			} else if (sCodOcorr.equals("69")) {
				sDescOcorr = "Cancelamento dos dados do rateio";
			} else {
				sDescOcorr = "Não identificada";
			}
			
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao definir a descrição da Ocorrencia!\n" + err.toString(), true, con, err);
			err.printStackTrace();
		}
		
		return sDescOcorr;
		
	}
	
	/**
	 * Maps a bank 237 rejection code to text; unknown codes give "Não identificado". A null code
	 * shows an error and returns "".
	 */
	private String getDescMotRejeicaoBradesco(String sCodRejeicao) {
		
		String sDescRejeicao = "";

		try {
		
			if (sCodRejeicao.equals("02")) {
				sDescRejeicao = "Código do registro detalhe inválido";
			} else if (sCodRejeicao.equals("03")) {
				sDescRejeicao = "Código da ocorrência inválida";
			} else if (sCodRejeicao.equals("04")) {
				sDescRejeicao = "Código de ocorrência não permitida para a carteira";
			} else if (sCodRejeicao.equals("05")) {
				sDescRejeicao = "Código de ocorrência não numérico";
			} else if (sCodRejeicao.equals("06")) {
				sDescRejeicao = "Tipo/numero de inscricao do cedente Invalidos";
			} else if (sCodRejeicao.equals("07")) {
				sDescRejeicao = "Agência/conta/Digito - |Inválido";
			} else if (sCodRejeicao.equals("08")) {
				sDescRejeicao = "Nosso número inválido";
			} else if (sCodRejeicao.equals("09")) {
				sDescRejeicao = "Nosso numero duplicado";
			} else if (sCodRejeicao.equals("10")) {
				sDescRejeicao = "Carteira invalida";
			} else if (sCodRejeicao.equals("11")) {
				sDescRejeicao = "Forma de cadastramento do titulo invalido";
			} else if (sCodRejeicao.equals("12")) {
				sDescRejeicao = "Tipo de documento invalido";
			} else if (sCodRejeicao.equals("13")) {
				sDescRejeicao = "Identificação da emissão do bloqueto inválida (NOVO)";
			} else if (sCodRejeicao.equals("14")) {
				sDescRejeicao = "Identificacao da distribuicao do bloqueto invalida";
			} else if (sCodRejeicao.equals("15")) {
				sDescRejeicao = "Caracteristicas da cobranca incompativeis";
			} else if (sCodRejeicao.equals("16")) {
				sDescRejeicao = "Data de vencimento invalida";
			} else if (sCodRejeicao.equals("17")) {
				sDescRejeicao = "Data de vencimento anterior a data de emissao";
			} else if (sCodRejeicao.equals("18")) {
				sDescRejeicao = "Vencimento fora do prazo de operacao";
			} else if (sCodRejeicao.equals("19")) {
				sDescRejeicao = "Titulo a cargo de Bancos Correspondentes com vencimento inferior XX dias";
			} else if (sCodRejeicao.equals("21")) {
				sDescRejeicao = "Espécie do Título inválida";
			} else if (sCodRejeicao.equals("22")) {
				sDescRejeicao = "Espécie não permitida para a carteiraEspécie não permitida para a carteira";
			} else if (sCodRejeicao.equals("24")) {
				sDescRejeicao = "Data de emissão inválida";
			} else if (sCodRejeicao.equals("28")) {
				sDescRejeicao = "Código do desconto inválido (NOVO)";
			} else if (sCodRejeicao.equals("38")) {
				sDescRejeicao = "Prazo para protesto/ Negativação inválido (ALTERADO)";
			} else if (sCodRejeicao.equals("44")) {
				sDescRejeicao = "Agência Beneficiário não prevista";
			} else if (sCodRejeicao.equals("45")) {
				sDescRejeicao = "Nome do pagador não informado (NOVO)";
			} else if (sCodRejeicao.equals("46")) {
				sDescRejeicao = "Tipo/número de inscrição do pagador inválidos (NOVO)";
			} else if (sCodRejeicao.equals("47")) {
				sDescRejeicao = "Endereço do pagador não informado (NOVO)";
			} else if (sCodRejeicao.equals("48")) {
				sDescRejeicao = "CEP Inválido (NOVO)";
			} else if (sCodRejeicao.equals("50")) {
				sDescRejeicao = "CEP irregular - Banco Correspondente";
			} else if (sCodRejeicao.equals("63")) {
				sDescRejeicao = "Entrada para Título já cadastrado";
			} else if (sCodRejeicao.equals("65")) {
				sDescRejeicao = "Limite excedido (NOVO)";
			} else if (sCodRejeicao.equals("66")) {
				sDescRejeicao = "Número autorização inexistente (NOVO)";
			} else if (sCodRejeicao.equals("68")) {
				sDescRejeicao = "Débito não agendado - erro nos dados de remessa";
			} else if (sCodRejeicao.equals("69")) {
				sDescRejeicao = "Débito não agendado - Pagador não consta no cadastro de autorizante";
			} else if (sCodRejeicao.equals("70")) {
				sDescRejeicao = "Débito não agendado - Beneficiário não autorizado pelo Pagador";
			} else if (sCodRejeicao.equals("71")) {
				sDescRejeicao = "Débito não agendado - Beneficiário não participa do débito Automático";
			} else if (sCodRejeicao.equals("72")) {
				sDescRejeicao = "Débito não agendado - Código de moeda diferente de R$";
			} else if (sCodRejeicao.equals("73")) {
				sDescRejeicao = "Débito não agendado - Data de vencimento inválida";
			} else if (sCodRejeicao.equals("74")) {
				sDescRejeicao = "Débito não agendado - Conforme seu pedido, Título não registrado";
			} else if (sCodRejeicao.equals("75")) {
				sDescRejeicao = "Débito não agendado - Tipo de número de inscrição do debitado inválido";
			} else {
				sDescRejeicao = "Não identificado";
			}
			
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao definir a descrição da rejeição!\n" + err.toString(), true, con, err);
			err.printStackTrace();
		}
		
		return sDescRejeicao;
		
	}

	/**
	 * Maps a CNAB 240 movement code to text; montaTab calls it only for bank 001. Unknown codes
	 * give "Não identificado".
	 */
	private String getDescMovimentoBancoBrasil(String sCodOcorr) {
		
		String sDescOcorr = "";

		try {
		
			if (sCodOcorr.equals("02")) {
				sDescOcorr = "Entrada Confirmada";
			} else if (sCodOcorr.equals("03")) {
				sDescOcorr = "Entrada Rejeitada";
			} else if (sCodOcorr.equals("04")) {
				sDescOcorr = "Transferência de Carteira/Entrada";
			} else if (sCodOcorr.equals("05")) {
				sDescOcorr = "Transferência de Carteira/Baixa";
			} else if (sCodOcorr.equals("06")) {
				sDescOcorr = "Liquidação";
			} else if (sCodOcorr.equals("09")) {
				sDescOcorr = "Baixa";
			} else if (sCodOcorr.equals("11")) {
				sDescOcorr = "Títulos em Carteira (em ser)";
			} else if (sCodOcorr.equals("12")) {
				sDescOcorr = "Confirmação Recebimento Instrução de Abatimento";
			} else if (sCodOcorr.equals("13")) {
				sDescOcorr = "Confirmação Recebimento Instrução de Cancelamento Abatimento";
			} else if (sCodOcorr.equals("14")) {
				sDescOcorr = "Confirmação Recebimento Instrução Alteração de Vencimento";
			} else if (sCodOcorr.equals("15")) {
				sDescOcorr = "Franco de Pagamento";
			} else if (sCodOcorr.equals("17")) {
				sDescOcorr = "Liquidação Após Baixa ou Liquidação Título Não Registrado";
			} else if (sCodOcorr.equals("19")) {
				sDescOcorr = "Confirmação Recebimento Instrução de Protesto";
			} else if (sCodOcorr.equals("20")) {
				sDescOcorr = "Confirmação Recebimento Instrução de Sustação/Cancelamento de Protesto";
			} else if (sCodOcorr.equals("23")) {
				sDescOcorr = "Remessa a Cartório (Aponte em Cartório)";
			} else if (sCodOcorr.equals("24")) {
				sDescOcorr = "Retirada de Cartório e Manutenção em Carteira";
			} else if (sCodOcorr.equals("25")) {
				sDescOcorr = "Protestado e Baixado (Baixa por ter sido Protestado)";
			} else if (sCodOcorr.equals("26")) {
				sDescOcorr = "Instrução Rejeitada";
			} else if (sCodOcorr.equals("27")) {
				sDescOcorr = "Confirmação do Pedido de Alteração de Outros Dados";
			} else if (sCodOcorr.equals("28")) {
				sDescOcorr = "Débito de Tarifas/Custas";
			} else if (sCodOcorr.equals("29")) {
				sDescOcorr = "Ocorrências do Sacado";
			} else if (sCodOcorr.equals("30")) {
				sDescOcorr = "Alteração de Dados Rejeitada";
			} else if (sCodOcorr.equals("44")) {
				sDescOcorr = "Título pago com cheque devolvido";
			} else if (sCodOcorr.equals("50")) {
				sDescOcorr = "Título pago com cheque pendente de compensação";
			} else {
				sDescOcorr = "Não identificado";
			}
			
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao definir a descrição do movimento!\n" + err.toString(), true, con, err);
			err.printStackTrace();
		}
		
		return sDescOcorr;
		
	}

	/**
	 * Maps a rejection code to text by exact match; montaTab passes it trimmed. Unknown values
	 * give "Não identificado", and a null code shows an error and returns "".
	 */
	private String getDescMotRejeicaoBancoBrasil(String sCodRejeicao) {
		
		String sDescRejeicao = "";

		try {
		
			if (sCodRejeicao.equals("01")) {
				sDescRejeicao = "Codigo do banco invalido";
			} else if (sCodRejeicao.equals("02")) {
				sDescRejeicao = "Codigo do registro detalhe invalido";
			} else if (sCodRejeicao.equals("03")) {
				sDescRejeicao = "Codigo do segmento invalido";
			} else if (sCodRejeicao.equals("04")) {
				sDescRejeicao = "Codigo do movimento nao permitido para carteira";
			} else if (sCodRejeicao.equals("05")) {
				sDescRejeicao = "Codigo de movimento invalido";
			} else if (sCodRejeicao.equals("06")) {
				sDescRejeicao = "Tipo/numero de inscricao do cedente Invalidos";
			} else if (sCodRejeicao.equals("07")) {
				sDescRejeicao = "Agencia/Conta/DV invalido";
			} else if (sCodRejeicao.equals("08")) {
				sDescRejeicao = "Nosso numero invalido";
			} else if (sCodRejeicao.equals("09")) {
				sDescRejeicao = "Nosso numero duplicado";
			} else if (sCodRejeicao.equals("10")) {
				sDescRejeicao = "Carteira invalida";
			} else if (sCodRejeicao.equals("11")) {
				sDescRejeicao = "Forma de cadastramento do titulo invalido";
			} else if (sCodRejeicao.equals("12")) {
				sDescRejeicao = "Tipo de documento invalido";
			} else if (sCodRejeicao.equals("13")) {
				sDescRejeicao = "Identificacao da emissao do bloqueto invalida";
			} else if (sCodRejeicao.equals("14")) {
				sDescRejeicao = "Identificacao da distribuicao do bloqueto invalida";
			} else if (sCodRejeicao.equals("15")) {
				sDescRejeicao = "Caracteristicas da cobranca incompativeis";
			} else if (sCodRejeicao.equals("16")) {
				sDescRejeicao = "Data de vencimento invalida";
			} else if (sCodRejeicao.equals("17")) {
				sDescRejeicao = "Data de vencimento anterior a data de emissao";
			} else if (sCodRejeicao.equals("18")) {
				sDescRejeicao = "Vencimento fora do prazo de operacao";
			} else if (sCodRejeicao.equals("19")) {
				sDescRejeicao = "Titulo a cargo de Bancos Correspondentes com vencimento inferior XX dias";
			} else if (sCodRejeicao.equals("20")) {
				sDescRejeicao = "Valor do titulo invalido";
			} else if (sCodRejeicao.equals("21")) {
				sDescRejeicao = "Especie do titulo invalida";
			} else if (sCodRejeicao.equals("22")) {
				sDescRejeicao = "Especie nao permitida para a carteira";
			} else if (sCodRejeicao.equals("23")) {
				sDescRejeicao = "Aceite invalido";
			} else if (sCodRejeicao.equals("24")) {
				sDescRejeicao = "Data da emissao invalida";
			} else if (sCodRejeicao.equals("25")) {
				sDescRejeicao = "Data da emissao posterior a data";
			} else if (sCodRejeicao.equals("26")) {
				sDescRejeicao = "Codigo de juros de mora invalido";
			} else if (sCodRejeicao.equals("27")) {
				sDescRejeicao = "Valor/Taxa de juros de mora invalido";
			} else if (sCodRejeicao.equals("28")) {
				sDescRejeicao = "Codigo do desconto invalido";
			} else if (sCodRejeicao.equals("29")) {
				sDescRejeicao = "Valor do desconto maior ou igual ao valor do titulo";
			} else if (sCodRejeicao.equals("30")) {
				sDescRejeicao = "Desconto a conceder nao confere";
			} else if (sCodRejeicao.equals("31")) {
				sDescRejeicao = "Concessao de desconto - ja existe desconto anterior";
			} else if (sCodRejeicao.equals("32")) {
				sDescRejeicao = "Valor do IOF invalido";
			} else if (sCodRejeicao.equals("33")) {
				sDescRejeicao = "Valor do abatimento invalido";
			} else if (sCodRejeicao.equals("34")) {
				sDescRejeicao = "Valor do abatimento maior ou igual ao valor do titulo";
			} else if (sCodRejeicao.equals("35")) {
				sDescRejeicao = "Abatimento a conceder nao confere";
			} else if (sCodRejeicao.equals("36")) {
				sDescRejeicao = "Concessao de abatimento - ja existe abatimento anterior";
			} else if (sCodRejeicao.equals("37")) {
				sDescRejeicao = "Codigo para protesto invalido";
			} else if (sCodRejeicao.equals("38")) {
				sDescRejeicao = "Prazo para protesto invalido";
			} else if (sCodRejeicao.equals("39")) {
				sDescRejeicao = "Pedido de protesto nao permitido para o titulo";
			} else if (sCodRejeicao.equals("40")) {
				sDescRejeicao = "Titulo com ordem de protesto emitida";
			} else if (sCodRejeicao.equals("41")) {
				sDescRejeicao = "Pedido de cancelamento/sustacao para titulos sem instrucao de protesto";
			} else if (sCodRejeicao.equals("42")) {
				sDescRejeicao = "Codigo para baixa/devolucao invalido";
			} else if (sCodRejeicao.equals("43")) {
				sDescRejeicao = "Prazo para baixa/devolucao invalido";
			} else if (sCodRejeicao.equals("44")) {
				sDescRejeicao = "Codigo da moeda invalido";
			} else if (sCodRejeicao.equals("45")) {
				sDescRejeicao = "Nome do sacado nao informado";
			} else if (sCodRejeicao.equals("46")) {
				sDescRejeicao = "Tipo/número de inscricao do sacado invalidos";
			} else if (sCodRejeicao.equals("47")) {
				sDescRejeicao = "Endereco do sacado nao informado";
			} else if (sCodRejeicao.equals("48")) {
				sDescRejeicao = "CEP invalido";
			} else if (sCodRejeicao.equals("49")) {
				sDescRejeicao = "CEP sem praca de cobranca /nao localizado";
			} else if (sCodRejeicao.equals("50")) {
				sDescRejeicao = "CEP referente a um Banco Correspondente";
			} else if (sCodRejeicao.equals("51")) {
				sDescRejeicao = "CEP incompativel com a unidade da federação";
			} else if (sCodRejeicao.equals("52")) {
				sDescRejeicao = "Unidade da federacao invalida";
			} else if (sCodRejeicao.equals("53")) {
				sDescRejeicao = "Tipo/número de inscricao do sacador/avalista invalidos";
			} else if (sCodRejeicao.equals("54")) {
				sDescRejeicao = "Sacador/Avalista nao informado";
			} else if (sCodRejeicao.equals("55")) {
				sDescRejeicao = "Nosso nUmero no Banco Correspondente nao informado";
			} else if (sCodRejeicao.equals("56")) {
				sDescRejeicao = "Codigo do Banco Correspondente nao informado";
			} else if (sCodRejeicao.equals("57")) {
				sDescRejeicao = "Codigo da multa invalido";
			} else if (sCodRejeicao.equals("58")) {
				sDescRejeicao = "Data da multa invalida";
			} else if (sCodRejeicao.equals("59")) {
				sDescRejeicao = "Valor/Percentual da multa invalido";
			} else if (sCodRejeicao.equals("60")) {
				sDescRejeicao = "Movimento para titulo nao cadastrado";
			} else if (sCodRejeicao.equals("61")) {
				sDescRejeicao = "Alteracao da agencia cobradora/dv invalida";
			} else if (sCodRejeicao.equals("62")) {
				sDescRejeicao = "Tipo de impressao invalido";
			} else if (sCodRejeicao.equals("63")) {
				sDescRejeicao = "Entrada para titulo ja cadastrado";
			} else if (sCodRejeicao.equals("64")) {
				sDescRejeicao = "Numero da linha invalido";
			} else if (sCodRejeicao.equals("65")) {
				sDescRejeicao = "Codigo do banco para debito invalido";
			} else if (sCodRejeicao.equals("66")) {
				sDescRejeicao = "Agencia/conta/DV para debito invalido";
			} else if (sCodRejeicao.equals("67")) {
				sDescRejeicao = "Dados para debito incompativel com a identificacao da emissao do bloqueto";
			} else if (sCodRejeicao.equals("88")) {
				sDescRejeicao = "Arquivo em duplicidade";
			} else if (sCodRejeicao.equals("99")) {
				sDescRejeicao = "Contrato inexistente";
			} else {
				sDescRejeicao = "Não identificado";
			}
			
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao definir a descrição da rejeição!\n" + err.toString(), true, con, err);
			err.printStackTrace();
		}
		
		return sDescRejeicao;
		
	}
	
	/**
	 * Reads the 13 characters at iIni as 11 integer and 2 decimal digits, so "0000000050000" gives
	 * 500.00, and returns Funcoes.bdToStr of the value. It returns the zero value instead when
	 * iIni is 0 or less, the line is too short, the field is blank or parsing fails, so bad text
	 * does not abort the load.
	 */
	private Object valorItau(String sLinha, int iIni) {
		BigDecimal bdValor = new BigDecimal(0);

		try {
			if (iIni > 0 && sLinha.length() >= iIni+13 && sLinha.substring(iIni, iIni+13).trim().length() > 0) {
				bdValor = new BigDecimal(sLinha.substring(iIni, iIni+11)+"."+sLinha.substring(iIni+11, iIni+13));
			}
		} catch (Exception err) {
			bdValor = new BigDecimal(0);
		}

		return Funcoes.bdToStr(bdValor);
	}

	/**
	 * Finds a bank 341 occurrence code by linear search in a fixed code/text table after trimming.
	 * A null or unknown code gives "", unlike the if-chains used for the other banks.
	 */
	private String getDescOcorrenciaItau(String sCodOcorr) {
		String sCod = sCodOcorr == null ? "" : sCodOcorr.trim();
		String[][] tab = {
			{"02", "Entrada confirmada"},
			{"03", "Entrada rejeitada"},
			{"04", "Alteração de dados - nova entrada ou alteração/exclusão acatada"},
			{"05", "Alteração de dados - baixa"},
			{"06", "Liquidação normal"},
			{"07", "Liquidação parcial - cobrança inteligente (B2B)"},
			{"08", "Liquidação em cartório"},
			{"09", "Baixa simples"},
			{"10", "Baixa por ter sido liquidado"},
			{"11", "Em ser (só no retorno mensal)"},
			{"12", "Abatimento concedido"},
			{"13", "Abatimento cancelado"},
			{"14", "Vencimento alterado"},
			{"15", "Baixas rejeitadas"},
			{"16", "Instruções rejeitadas"},
			{"17", "Alteração/exclusão de dados rejeitados"},
			{"18", "Cobrança contratual - instruções/alterações rejeitadas/pendentes"},
			{"19", "Confirma recebimento de instrução de protesto"},
			{"20", "Confirma recebimento de instrução de sustação de protesto/tarifa"},
			{"21", "Confirma recebimento de instrução de não protestar"},
			{"23", "Título enviado a cartório/tarifa"},
			{"24", "Instrução de protesto rejeitada/sustada/pendente"},
			{"25", "Alegações do pagador"},
			{"26", "Tarifa de aviso de cobrança"},
			{"27", "Tarifa de extrato posição"},
			{"28", "Tarifa de relação das liquidações"},
			{"29", "Tarifa de manutenção de títulos vencidos"},
			{"30", "Débito mensal de tarifas (para entradas e baixas)"},
			{"32", "Baixa por ter sido protestado"},
			{"33", "Custas de protesto"},
			{"34", "Custas de sustação"},
			{"35", "Custas de cartório distribuidor"},
			{"36", "Custas de edital"},
			{"37", "Tarifa de emissão de boleto/envio de duplicata"},
			{"38", "Tarifa de instrução"},
			{"39", "Tarifa de ocorrências"},
			{"40", "Tarifa mensal de emissão de boleto/envio de duplicata"},
			{"47", "Baixa com transferência para desconto"},
			{"48", "Custas de sustação judicial"},
			{"57", "Instrução cancelada"},
			{"59", "Baixa por crédito em c/c através do Sispag"},
			{"60", "Entrada rejeitada carnê"},
			{"63", "Título sustado judicialmente"},
			{"64", "Entrada confirmada com rateio de crédito"},
			{"65", "Pagamento com cheque - aguardando compensação"},
			{"69", "Cheque devolvido"},
			{"71", "Entrada registrada, aguardando avaliação"},
			{"72", "Baixa por crédito em c/c através do Sispag sem título correspondente"},
			{"73", "Confirmação de entrada na cobrança simples - entrada não aceita na cobrança contratual"},
			{"74", "Instrução de negativação expressa rejeitada"},
			{"75", "Confirmação de recebimento de instrução de entrada em negativação expressa"},
			{"76", "Cheque compensado"},
			{"77", "Confirmação de recebimento de instrução de exclusão de entrada em negativação expressa"},
			{"78", "Confirmação de recebimento de instrução de cancelamento de negativação expressa"},
			{"79", "Negativação expressa informacional"}
		};
		for (int i = 0; i < tab.length; i++) {
			if (tab[i][0].equals(sCod)) return tab[i][1];
		}
		return "";
	}

	/**
	 * Same search for the two-character error codes of bank 341 rejections. An unknown code
	 * returns a fixed note that refers the user to the manual instead of an empty string.
	 */
	private String getDescErroItau(String sCodErro) {
		String sCod = sCodErro == null ? "" : sCodErro.trim();
		String[][] tab = {
			{"03", "CEP sem atendimento de protesto no momento"},
			{"04", "Sigla do estado inválida"},
			{"05", "Prazo da operação menor que o mínimo ou maior que o máximo"},
			{"07", "Valor do título maior que 10.000.000,00"},
			{"08", "Nome do pagador não informado ou deslocado"},
			{"09", "Agência encerrada"},
			{"10", "Logradouro não informado ou deslocado"},
			{"11", "CEP não numérico ou inválido"},
			{"12", "Nome do sacador/avalista não informado ou deslocado"},
			{"13", "CEP incompatível com a sigla do estado"},
			{"14", "Nosso número já registrado ou fora da faixa"},
			{"15", "Nosso número em duplicidade no mesmo movimento"},
			{"18", "Data de entrada inválida para operar com esta carteira"},
			{"19", "Ocorrência inválida"},
			{"21", "Carteira não aceita depositária correspondente / agência cobradora"},
			{"22", "Carteira não permitida (necessário cadastrar faixa livre)"},
			{"26", "Agência/conta não liberada para operar com cobrança"},
			{"27", "CNPJ do beneficiário inapto"},
			{"29", "Categoria da conta inválida"},
			{"30", "Entradas bloqueadas, conta suspensa em cobrança"},
			{"31", "Conta não tem permissão para protestar (contate seu gerente)"},
			{"35", "IOF maior que 5%"},
			{"36", "Quantidade de moeda incompatível com valor do título"},
			{"37", "CNPJ/CPF do pagador não numérico ou igual a zeros"},
			{"42", "Nosso número fora de faixa"},
			{"52", "Empresa não aceita banco correspondente"},
			{"54", "Banco correspondente - título com vencimento inferior a 15 dias"},
			{"60", "Valor do abatimento inválido"},
			{"61", "Juros de mora maior que o permitido"},
			{"62", "Valor do desconto maior que valor do título"},
			{"64", "Data de emissão do título inválida"},
			{"66", "Data de vencimento inválida/fora de prazo de operação"},
			{"67", "Valor/quantidade inválido"},
			{"68", "Carteira inválida ou não cadastrada no intercâmbio da cobrança"}
		};
		for (int i = 0; i < tab.length; i++) {
			if (tab[i][0].equals(sCod)) return tab[i][1];
		}
		return "consulte a Tabela 1 do manual de cobrança CNAB 400 do Itaú";
	}

	/**
	 * Maps occurrence codes for bank 004; montaTab uses it for both layouts. Unknown codes give
	 * "Não identificada", and null shows an error and returns "".
	 */
	private String getDescOcorrenciaBNB(String sCodOcorr) {
		
		String sDescOcorr = "";

		try {
		
			if (sCodOcorr.equals("02")) {
				sDescOcorr = "Entrada Confirmada";
			} else if (sCodOcorr.equals("04")) {
				sDescOcorr = "Alteração";
			} else if (sCodOcorr.equals("06")) {
				sDescOcorr = "Liquidação normal";
			} else if (sCodOcorr.equals("07")) {
				sDescOcorr = "Pagamento por Conta";
			} else if (sCodOcorr.equals("08")) {
				sDescOcorr = "Pagamento por Cartório";
			} else if (sCodOcorr.equals("09")) {
				sDescOcorr = "Baixa Simples";
			} else if (sCodOcorr.equals("10")) {
				sDescOcorr = "Devolvido / Protestado";
			} else if (sCodOcorr.equals("11")) {
				sDescOcorr = "Em ser";
			} else if (sCodOcorr.equals("12")) {
				sDescOcorr = "Abatimento Concedido";
			} else if (sCodOcorr.equals("13")) {
				sDescOcorr = "Abatimento Cancelado";
			} else if (sCodOcorr.equals("14")) {
				sDescOcorr = "Vencimento Alterado";
			} else if (sCodOcorr.equals("15")) {
				sDescOcorr = "Baixa Automática";
			} else if (sCodOcorr.equals("18")) {
				sDescOcorr = "Alteração Depositária";
			} else if (sCodOcorr.equals("19")) {
				sDescOcorr = "Confirmação de Protesto";
			} else if (sCodOcorr.equals("20")) {
				sDescOcorr = "Confirmação de Sustar Protesto";
			} else if (sCodOcorr.equals("21")) {
				sDescOcorr = "Alteração Informações de Controle da Empresa";
			} else if (sCodOcorr.equals("22")) {
				sDescOcorr = "Alteração Seu Número";
			} else if (sCodOcorr.equals("51")) {
				sDescOcorr = "Entrada Rejeitada";
			} else {
				sDescOcorr = "Não identificada";
			}
			
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao definir a descrição da Ocorrencia!\n" + err.toString(), true, con, err);
			err.printStackTrace();
		}
		
		return sDescOcorr;
		
	}
	
	/**
	 * Maps bank 756 occurrence codes in the CNAB 400 layout; unknown codes give "Não
	 * identificada".
	 */
	private String getDescOcorrenciaSicoobCNAB400(String sCodOcorr) {
		
		String sDescOcorr = "";

		try {
		
			if (sCodOcorr.equals("02")) {
				sDescOcorr = "Confirmação Entrada Título";
			} else if (sCodOcorr.equals("05")) {
				sDescOcorr = "Liquidação Sem Registro";
			} else if (sCodOcorr.equals("06")) {
				sDescOcorr = "Liquidação Normal";
			} else if (sCodOcorr.equals("09")) {
				sDescOcorr = "Baixa de Titulo";
			} else if (sCodOcorr.equals("10")) {
				sDescOcorr = "Baixa Solicitada";
			} else if (sCodOcorr.equals("11")) {
				sDescOcorr = "Títulos em Ser";
			} else if (sCodOcorr.equals("14")) {
				sDescOcorr = "Alteração de Vencimento";
			} else if (sCodOcorr.equals("15")) {
				sDescOcorr = "Liquidação em Cartório";
			} else if (sCodOcorr.equals("23")) {
				sDescOcorr = "Encaminhado a Protesto";
			} else if (sCodOcorr.equals("27")) {
				sDescOcorr = "Confirmação Alteração Dados";
			} else if (sCodOcorr.equals("48")) {
				sDescOcorr = "Confirmação de instrução de transferência de carteira/modalidade de cobrança";
			} else {
				sDescOcorr = "Não identificada";
			}
			
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao definir a descrição da Ocorrencia!\n" + err.toString(), true, con, err);
			err.printStackTrace();
		}
		
		return sDescOcorr;
		
	}
	
	/**
	 * Maps bank 756 occurrence codes in the CNAB 240 layout. Codes 40 to 60 return an empty
	 * description, which differs from the "Não identificada" given for codes outside the chain.
	 */
	private String getDescOcorrenciaSicoobCNAB240(String sCodOcorr) {
		
		String sDescOcorr = "";

		try {
		
			if (sCodOcorr.equals("02")) {
				sDescOcorr = "Entrada Confirmada";
			} else if (sCodOcorr.equals("03")) {
				sDescOcorr = "Entrada Rejeitada";
			} else if (sCodOcorr.equals("04")) {
				sDescOcorr = "Transferência de Carteira/Entrada";
			} else if (sCodOcorr.equals("05")) {
				sDescOcorr = "Liquidação Sem Registro";
			} else if (sCodOcorr.equals("06")) {
				sDescOcorr = "Liquidação";
			} else if (sCodOcorr.equals("07")) {
				sDescOcorr = "Confirmação do Recebimento da Instrução de Desconto";
			} else if (sCodOcorr.equals("08")) {
				sDescOcorr = "Confirmação do Recebimento do Cancelamento do Desconto";
			} else if (sCodOcorr.equals("09")) {
				sDescOcorr = "Baixa";
			} else if (sCodOcorr.equals("11")) {
				sDescOcorr = "Títulos em Carteira (Em Ser)";
			} else if (sCodOcorr.equals("12")) {
				sDescOcorr = "Confirmação Recebimento Instrução de Abatimento";
			} else if (sCodOcorr.equals("13")) {
				sDescOcorr = "Confirmação Recebimento Instrução de Cancelamento Abatimento";
			} else if (sCodOcorr.equals("14")) {
				sDescOcorr = "Confirmação Recebimento Instrução Alteração de Vencimento";
			} else if (sCodOcorr.equals("15")) {
				sDescOcorr = "Franco de Pagamento";
			} else if (sCodOcorr.equals("17")) {
				sDescOcorr = "Liquidação Após Baixa ou Liquidação Título Não Registrado";
			} else if (sCodOcorr.equals("19")) {
				sDescOcorr = "Confirmação Recebimento Instrução de Protesto";
			} else if (sCodOcorr.equals("20")) {
				sDescOcorr = "Confirmação Recebimento Instrução de Sustação/Cancelamento de Protesto";
			} else if (sCodOcorr.equals("23")) {
				sDescOcorr = "Remessa a Cartório (Aponte em Cartório)";
			} else if (sCodOcorr.equals("24")) {
				sDescOcorr = "Retirada de Cartório e Manutenção em Carteira";
			} else if (sCodOcorr.equals("25")) {
				sDescOcorr = "Protestado e Baixado (Baixa por Ter Sido Protestado)";
			} else if (sCodOcorr.equals("26")) {
				sDescOcorr = "Instrução Rejeitada";
			} else if (sCodOcorr.equals("27")) {
				sDescOcorr = "Confirmação do Pedido de Alteração de Outros Dados";
			} else if (sCodOcorr.equals("28")) {
				sDescOcorr = "Débito de Tarifas/Custas";
			} else if (sCodOcorr.equals("29")) {
				sDescOcorr = "Ocorrências do Pagador";
			} else if (sCodOcorr.equals("30")) {
				sDescOcorr = "Alteração de Dados Rejeitada";
			} else if (sCodOcorr.equals("33")) {
				sDescOcorr = "Confirmação da Alteração dos Dados do Rateio de Crédito";
			} else if (sCodOcorr.equals("34")) {
				sDescOcorr = "Confirmação do Cancelamento dos Dados do Rateio de Crédito";
			} else if (sCodOcorr.equals("35")) {
				sDescOcorr = "Confirmação do Desagendamento do Débito Automático";
			} else if (sCodOcorr.equals("36")) {
				sDescOcorr = "Confirmação de envio de e-mail/SMS";
			} else if (sCodOcorr.equals("37")) {
				sDescOcorr = "Envio de e-mail/SMS rejeitado";
			} else if (sCodOcorr.equals("38")) {
				sDescOcorr = "Confirmação de alteração do Prazo Limite de Recebimento (a data deve ser)";
			} else if (sCodOcorr.equals("39")) {
				sDescOcorr = "Confirmação de Dispensa de Prazo Limite de Recebimento";
			} else if (sCodOcorr.equals("40")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("41")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("42")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("43")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("44")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("45")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("46")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("47")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("48")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("49")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("50")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("51")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("52")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("53")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("54")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("55")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("56")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("57")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("58")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("59")) {
				sDescOcorr = "";
			} else if (sCodOcorr.equals("60")) {
				sDescOcorr = "";
			} else {
				sDescOcorr = "Não identificada";
			}
			
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao definir a descrição da Ocorrencia!\n" + err.toString(), true, con, err);
			err.printStackTrace();
		}
		
		return sDescOcorr;
		
	}
	
	/**
	 * Inserts slashes: ddmmyy becomes dd/mm/20yy and ddmmyyyy becomes dd/mm/yyyy, with the
	 * six-digit form always placed in the 2000s. All-blank input and any other length give "". No
	 * check is made that the digits form a real date.
	 */
	private String formatDate(String sData) {
		String sRetorno = "";
		if (sData.length() == 6) {
			sRetorno = sData.trim().equals("") ? "" : sData.substring(0,2)+"/"+sData.substring(2,4)+"/20"+sData.substring(4);
		} else if (sData.length() == 8) {
			sRetorno = sData.trim().equals("") ? "" : sData.substring(0,2)+"/"+sData.substring(2,4)+"/"+sData.substring(4);
		}
		return sRetorno;
	}

	/**
	 * Settles the selected row's instalment after a chain of checks: a row is selected, a title
	 * was matched (column 35 at least 1), its icon is not imgBaixado, the occurrence date and
	 * amount paid are present, and the occurrence code settles a title for the file's bank. Each
	 * failed check shows a message and writes nothing.
	 */
	private void baixar() {
		
		try {
			
			if ( tabManut.getLinhaSel() > -1 ) {
			
				int iLin = tabManut.getLinhaSel();

				if (iLin < 0) {
					Funcoes.mensagemInforma(this, "Selecionde uma linha.");
					return;
				}
				
				int iCodRec = 0;
				int iNParcItRec = 0;
	
				String sCodRec = "";
				String sObsItRec = "";

				try {
					// After a match, column 35 holds an Integer; otherwise it holds text or null.
					// The Integer cast throws ClassCastException on text, and the catch then reads
					// the cell as a string. A null cell gives "".
					sCodRec = tabManut.getValor(iLin, 35) == null ? "" : ((Integer)tabManut.getValor(iLin, 35))+"";
				} catch (Exception err) {
					sCodRec = (String)tabManut.getValor(iLin, 35);
				}
				
				if (sCodRec.equals("")) {
					iCodRec = 0;
					iNParcItRec = 0;
				} else {
					// Both cells were stored as int values by the lookup, so they unbox directly
					// here.
					iCodRec = ((Integer)tabManut.getValor(iLin, 35));
					iNParcItRec = ((Integer)tabManut.getValor(iLin, 36));
				}
				
				try {
					// Column 44 holds the instalment note as text or null. The Integer cast fails
					// on text, so the catch path supplies the note, and null becomes "".
					sObsItRec = tabManut.getValor(iLin, 44) == null ? "" : ((Integer)tabManut.getValor(iLin, 44))+"";
				} catch (Exception err) {
					sObsItRec = (String)tabManut.getValor(iLin, 44);
				}
						
				if (iCodRec < 1) {
					Funcoes.mensagemInforma(this, "Título não foi identificado!");
				} else {
	
					imgColuna = (ImageIcon)tabManut.getValor(iLin, 0);
					
					// Reference check against the shared icon: rows settled in this session, and
					// rows found with status RP, are refused.
					if (imgColuna == imgBaixado) {
						Funcoes.mensagemInforma(this, "Título já foi baixado!");
					} else {
	
						// Column 10 is the occurrence date for CNAB 400 rows and the U-segment
						// date for CNAB 240 rows.
						String sDataOcorr = (String)tabManut.getValor(iLin, 10);
						
						if ((sDataOcorr == null || sDataOcorr.equals(""))) {
							Funcoes.mensagemInforma(this, "Data da Ocorrência inválida!");
						} else {
							
							// The amount is the text made by Funcoes.bdToStr during parsing;
							// Funcoes.strToBd turns it back into a number for the update.
							String sValorPagto = (String) tabManut.getValor(iLin, 23);
							
							if ((sValorPagto == null || sValorPagto.equals(""))) {
								Funcoes.mensagemInforma(this, "Valor do pagamento inválido!");
							} else {
								
								// The bank comes from the header of the loaded file, so every row
								// is judged against the same bank.
								String sCodBanco = txtCodBanco.getVlrString();
								String sCodOcorr = (String) tabManut.getValor(iLin, 8);
								
								// Settling codes per bank: 237 allows 06, 09, 10, 15, 16, 17; 001
								// allows 06, 09, 15, 17; 004 allows 06, 07, 08, 09, 15; 341 allows
								// 06, 08, 10; 756 allows 06, 09, 17, 45. Empty branches mean the
								// code is accepted. Any other bank is refused.
								if (sCodBanco.equals("237")) {
									
									if (sCodOcorr.equals("06") || sCodOcorr.equals("09") || sCodOcorr.equals("10") || sCodOcorr.equals("15") || sCodOcorr.equals("16") || sCodOcorr.equals("17")) {
										
									} else {
										Funcoes.mensagemInforma(this, "A Ocorrencia não representa uma liquidação do Título.\nBaixa indisponível!");
										return;
									}
									
								} else if (sCodBanco.equals("001")) {
									
									if (sCodOcorr.equals("06") || sCodOcorr.equals("09") || sCodOcorr.equals("15") || sCodOcorr.equals("17")) {
										
									} else {
										Funcoes.mensagemInforma(this, "A Ocorrencia não representa uma liquidação do Título.\nBaixa indisponível!");
										return;
									}
									
								} else if (sCodBanco.equals("004")) {
									
									if (sCodOcorr.equals("06") || sCodOcorr.equals("07") || sCodOcorr.equals("08") || sCodOcorr.equals("09") || sCodOcorr.equals("15")) {
										
									} else {
										Funcoes.mensagemInforma(this, "A Ocorrencia não representa uma liquidação do Título.\nBaixa indisponível!");
										return;
									}
									
								} else if (sCodBanco.equals("341")) {
									
									if (sCodOcorr.equals("06") || sCodOcorr.equals("08") || sCodOcorr.equals("10")) {
										
									} else {
										Funcoes.mensagemInforma(this, "A Ocorrencia não representa uma liquidação do Título.\nBaixa indisponível!");
										return;
									}
									
								} else if (sCodBanco.equals("756")) {
									
									if (sCodOcorr.equals("06") || sCodOcorr.equals("09") || sCodOcorr.equals("17") || sCodOcorr.equals("45")) {
										
									} else {
										Funcoes.mensagemInforma(this, "A Ocorrencia não representa uma liquidação do Título.\nBaixa indisponível!");
										return;
									}
									
								} else {
									Funcoes.mensagemInforma(this, "Opção de baixa não disponível para este Banco.");
									return;
								}
	
								PreparedStatement ps = null;
								StringBuffer sSQL = new StringBuffer();
								ObjetoHistorico historico = null;
								Integer codhistrec = null;
								
								// The document reference is client code, slash, instalment number,
								// read from columns 37 and 36: client 1502 with instalment 3 gives
								// "1502/3".
								String sDocLancaItRec = (Integer)tabManut.getValor(iLin, 37)+"/"+(Integer)tabManut.getValor(iLin, 36);

								// VLRPAGOITREC adds the amount to what is already paid instead of
								// replacing it, and the status becomes RP. Parameters 2–3, 5–6,
								// 14–15 and 19–20 bind company and branch for the account, plan,
								// cost centre and receivable tables.
								sSQL.append("UPDATE FNITRECEBER SET NUMCONTA=?,CODEMPCA=?,CODFILIALCA=?,CODPLAN=?,CODEMPPN=?,CODFILIALPN=?,");
								sSQL.append("DOCLANCAITREC=?,DTPAGOITREC=?,VLRPAGOITREC=VLRPAGOITREC+?,VLRDESCITREC=?,VLRJUROSITREC=?,ANOCC=?,");
								sSQL.append("CODCC=?,CODEMPCC=?,CODFILIALCC=?,OBSITREC=?,STATUSITREC='RP' ");
								sSQL.append("WHERE CODREC=? AND NPARCITREC=? AND CODEMP=? AND CODFILIAL=?");
								
								try {
	
									ps = con.prepareStatement(sSQL.toString());
	
									// Account comes from column 41 and plan from column 39; the
									// lookup filled both with fallbacks from the boleto model and
									// the payment plan.
									ps.setString(1, (String)tabManut.getValor(iLin, 41));

									ps.setInt(2, Aplicativo.iCodEmp);
									ps.setInt(3, ListaCampos.getMasterFilial("FNCONTA"));
									
									ps.setString(4, (String)tabManut.getValor(iLin, 39));
									
									ps.setInt(5, Aplicativo.iCodEmp);
									ps.setInt(6, ListaCampos.getMasterFilial("FNPLANEJAMENTO"));

									ps.setString(7, sDocLancaItRec);
									
									// The occurrence date text dd/mm/yyyy becomes the payment
									// date.
									ps.setDate(8, Funcoes.strDateToSqlDate((String)tabManut.getValor(iLin, 10)));

									// Parameter 9 is column 23 (amount paid), 10 is column 22
									// (discount), and 11 is column 24 (late interest), which is
									// written to VLRJUROSITREC.
									ps.setBigDecimal(9, Funcoes.strToBd(tabManut.getValor(iLin, 23)));
									ps.setBigDecimal(10, Funcoes.strToBd(tabManut.getValor(iLin, 22)));
									ps.setBigDecimal(11, Funcoes.strToBd(tabManut.getValor(iLin, 24)));

									// A blank cost-centre code binds all four cost-centre
									// parameters to null. Otherwise the year comes from column 48
									// and the code from column 42.
									if ("".equals(((String)tabManut.getValor(iLin, 42)).trim())) { // Centro de custo
										ps.setNull(12, Types.INTEGER);
										ps.setNull(13, Types.CHAR);
										ps.setNull(14, Types.INTEGER);
										ps.setNull(15, Types.INTEGER);
									} else {
										ps.setInt(12, (Integer)tabManut.getValor(iLin, 48));
										ps.setString(13, ((String)tabManut.getValor(iLin, 42)).toString());
										ps.setInt(14, Aplicativo.iCodEmp);
										ps.setInt(15, ListaCampos.getMasterFilial("FNCC"));
									}
									
									// The note gets the instalment's current note appended after a
									// dash when there is one.
									ps.setString(16, sObsItRec.equals("") ? "BAIXA AUTOMATICA REFERENTE CRÉDITO BANCÁRIO" : "BAIXA AUTOMATICA REFERENTE CRÉDITO BANCÁRIO - "+sObsItRec);
									
									ps.setInt(17, iCodRec);
									ps.setInt(18, iNParcItRec);
									
									ps.setInt(19, Aplicativo.iCodEmp);
									ps.setInt(20, ListaCampos.getMasterFilial("FNRECEBER"));
	
									ps.executeUpdate();
	
									// Commits only when the connection is not in auto-commit mode.
									if (!con.getAutoCommit()) {
										con.commit();
									}
									
									// The row is marked settled only after the update succeeds. A
									// failure shows an error and returns before the cloud step.
									imgColuna = imgBaixado;
									tabManut.setValor(imgColuna, iLin, 0);
									tabManut.setValor("RP", iLin, 43);
									
									Funcoes.mensagemTemp("Baixa do Título efetuada com sucesso!", "Retorno", 2);
	
									ps = null;
									sSQL = null;
									
								} catch (Exception err) {
									err.printStackTrace();
									Funcoes.mensagemErro(this, "Erro ao baixar Título!\n" + err.getMessage(), true, con, err);
									ps = null;
									sSQL = null;
									return;
								}
								
								// The lookup stores the cloud id in column 47 through getInt,
								// which gives 0 for SQL null. A value above 0 also updates the
								// cloud cobranca record.
								int iIDCobra = 0;
	
								String sIDCobra = "";
								try {
									sIDCobra = ((Integer)tabManut.getValor(iLin, 47))+"";
								} catch (Exception err) {
									sIDCobra = (String)tabManut.getValor(iLin, 47);
								}
								
								if (sIDCobra.equals("")) {
									iIDCobra = 0;
								} else {
									iIDCobra = ((Integer)tabManut.getValor(iLin, 47));
								}

								if (iIDCobra > 0) {

									// Opens a fresh cloud connection for this update, replacing
									// conMySQL. The record gets date, amount, current time, a
									// fixed note and the user, keyed by IDCOBRA.
									conMySQL = conexaoMySQL();

									MakerSQL sGravBol = new MakerSQL(conMySQL,7,"cobranca");
									sGravBol.addCampo("BAIXADATA", Funcoes.strDateToSqlDate((String)tabManut.getValor(iLin, 10)));
									sGravBol.addCampo("BAIXAVALOR", Funcoes.strToBd(tabManut.getValor(iLin, 23)));
									sGravBol.addCampo("BAIXAMOM", new Timestamp(System.currentTimeMillis()));
									sGravBol.addCampo("OBSERVACAO", "BAIXA AUTOMATICA REFERENTE CRÉDITO BANCÁRIO");
									sGravBol.addCampo("BAIXAUSUAR", Aplicativo.strUsuario);
									sGravBol.addCampoWhere("IDCOBRA", iIDCobra);
									sGravBol.montaStatement();
									sGravBol.executaStatement();
									sGravBol.encerraStatement();

								}
								
							}
							
						}
						
					}
					
				}
			
			} else {
				Funcoes.mensagemInforma(this, "Boleto não selecionado!");
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao baixar Título!\n"+e.getMessage(), true, con, e);
			e.printStackTrace();
		}		
	}
	/**
	 * Updates the remittance and return codes of the instalment last matched, using the shared
	 * fields set by the lookup. It returns at once when the last lookup missed. Errors show a
	 * message but do not stop the file load.
	 */
	private void atualizarCodRetorno(String sCodOcorr) {

		try {
						
			if (sCodRec.equals("") || sNParcItRec.equals("")) {
				return;
			}
			
			// The fields hold the strings read by the lookup, so they parse back to the same int
			// keys.
			int iCodRec = Integer.parseInt(sCodRec);
			int iCodItRec = Integer.parseInt(sNParcItRec);
			
			String sInstRemessa = FuncoesBoletos.getInstRemessa(con,iCodRec,iCodItRec);
			String sCodRetorno = FuncoesBoletos.getCodRetorno(con,iCodRec,iCodItRec);
		
			// An instalment with no remittance instruction gets "01", stamped with the file's
			// recording date.
			if (sInstRemessa==null || sInstRemessa.equals("")) {
				FuncoesBoletos.atualizaInstRemessa(con,iCodRec,iCodItRec,"01",txtDtGravArq.getVlrDate());
			}

			// The stored return date passes through txtDtRetorno so it can be compared with the
			// file date below.
			Date dDtRetorno = FuncoesBoletos.getDtRetorno(con,iCodRec,iCodItRec);
			
			if (dDtRetorno!=null) {
				txtDtRetorno.setVlrDate(dDtRetorno);
			} else {
				txtDtRetorno.setVlrString(""); 
			}

			// The return code is replaced when the stored code is 02 and the new one is not, when
			// no return date is stored, or when the stored date is earlier than this file's
			// recording date. A stored 02 followed by 06 is always replaced, while a stored 06 is
			// kept against a file recorded on the same day or earlier.
			if ( (sCodRetorno.equals("02") && !sCodOcorr.equals("02")) ||
					 txtDtRetorno.getVlrString()==null || 
					 txtDtRetorno.getVlrString().equals("") || 
					 txtDtRetorno.getVlrDate().before(txtDtGravArq.getVlrDate()) ) {
				FuncoesBoletos.atualizaCodRetorno(con,iCodRec,iCodItRec,sCodOcorr,txtDtGravArq.getVlrDate());
			}

		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao atualizar Código de Retorno do Título!\n"+e.getMessage(), true, con, e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Cloud counterpart of baixar for rows found by procurarTituloNuvemEvento. It runs the same
	 * row checks but accepts only banks 237 and 001 with their settling codes. It updates only the
	 * ev_boleto record whose IDBOLETO is in column 35, leaving the receivables table and the
	 * return codes untouched.
	 */
	private void baixarNuvemEvento() {
		
		try {
			
			// A new cloud connection is opened on every call, before any check is made.
			conMySQL = conexaoMySQL();

			if ( tabManut.getLinhaSel() > -1 ) {
			
				int iLin = tabManut.getLinhaSel();

				if (iLin < 0) {
					Funcoes.mensagemInforma(this, "Selecionde uma linha.");
					return;
				}
				
				int iCodRec = 0;
				int iNParcItRec = 0;
	
				String sCodRec = "";

				try {
					// Column 35 holds the boleto id stored by the cloud lookup, and column 36
					// holds the fixed instalment 1.
					sCodRec = tabManut.getValor(iLin, 35) == null ? "" : ((Integer)tabManut.getValor(iLin, 35))+"";
				} catch (Exception err) {
					sCodRec = (String)tabManut.getValor(iLin, 35);
				}
				
				if (sCodRec.equals("")) {
					iCodRec = 0;
					iNParcItRec = 0;
				} else {
					iCodRec = ((Integer)tabManut.getValor(iLin, 35));
					iNParcItRec = ((Integer)tabManut.getValor(iLin, 36));
				}
						
				if (iCodRec < 1) {
					Funcoes.mensagemInforma(this, "Título não foi identificado!");
				} else {
	
					imgColuna = (ImageIcon)tabManut.getValor(iLin, 0);
					
					if (imgColuna == imgBaixado) {
						Funcoes.mensagemInforma(this, "Título já foi baixado!");
					} else {
	
						String sDataOcorr = (String)tabManut.getValor(iLin, 10);
						
						if ((sDataOcorr == null || sDataOcorr.equals(""))) {
							Funcoes.mensagemInforma(this, "Data da Ocorrência inválida!");
						} else {
							
							String sValorPagto = (String) tabManut.getValor(iLin, 23);
							
							if ((sValorPagto == null || sValorPagto.equals(""))) {
								Funcoes.mensagemInforma(this, "Valor do pagamento inválido!");
							} else {
								
								String sCodBanco = txtCodBanco.getVlrString();
								String sCodOcorr = (String) tabManut.getValor(iLin, 8);
								
								// Only banks 237 and 001 are handled here; their settling code
								// lists match the ones in baixar.
								if (sCodBanco.equals("237")) {
									
									if (sCodOcorr.equals("06") || sCodOcorr.equals("09") || sCodOcorr.equals("10") || sCodOcorr.equals("15") || sCodOcorr.equals("16") || sCodOcorr.equals("17")) {
										
									} else {
										Funcoes.mensagemInforma(this, "A Ocorrencia não representa uma liquidação do Título.\nBaixa indisponível!");
										return;
									}
									
								} else if (sCodBanco.equals("001")) {
									
									if (sCodOcorr.equals("06") || sCodOcorr.equals("09") || sCodOcorr.equals("15") || sCodOcorr.equals("17")) {
										
									} else {
										Funcoes.mensagemInforma(this, "A Ocorrencia não representa uma liquidação do Título.\nBaixa indisponível!");
										return;
									}
									
								} else {
									Funcoes.mensagemInforma(this, "Opção de baixa não disponível para este Banco.");
									return;
								}
	
								// The update writes date, amount, current time, a fixed note and
								// the user to the boleto keyed by the id read from column 35.
								MakerSQL sGravBol = new MakerSQL(conMySQL,7,"ev_boleto");
								sGravBol.addCampo("BAIXADATA", Funcoes.strDateToSqlDate((String)tabManut.getValor(iLin, 10)));
								sGravBol.addCampo("BAIXAVALOR", Funcoes.strToBd(tabManut.getValor(iLin, 23)));
								sGravBol.addCampo("BAIXAMOM", new Timestamp(System.currentTimeMillis()));
								sGravBol.addCampo("OBSERVACAO", "BAIXA AUTOMATICA REFERENTE CRÉDITO BANCÁRIO");
								sGravBol.addCampo("BAIXAUSUAR", Aplicativo.strUsuario);
								sGravBol.addCampoWhere("IDBOLETO", iCodRec);
								sGravBol.montaStatement();
								sGravBol.executaStatement();
								sGravBol.encerraStatement();

								// Marks the row settled only after the cloud update has run
								// without throwing.
								imgColuna = imgBaixado;
								tabManut.setValor(imgColuna, iLin, 0);
								tabManut.setValor("RP", iLin, 43);
								
								Funcoes.mensagemTemp("Baixa do Título efetuada com sucesso!", "Retorno", 2);
								
							}
							
						}
						
					}
					
				}
				
			} else {
				Funcoes.mensagemInforma(this, "Boleto não selecionado!");
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao baixar do Boleto na Nuvem!\n"+e.getMessage(), true, con, e);
			e.printStackTrace();
		}		
		
	}

	/**
	 * Looks up a receivable instalment by document number ("D") or boleto number ("N") for the
	 * current company and branch. On a match it fills columns 35–44, 47 and 48 of row iIndice and
	 * sets sCodRec, sNParcItRec and sStatusItRec. With no match it clears the three fields and
	 * leaves the row alone. It returns false on error as well.
	 */
	private boolean procurarTitulo(String sNumBoleto, int iIndice, String sCampo) {
		
		boolean bRetorno = false;
		
		StringBuffer sSql = new StringBuffer();

		try {
			
			// A null number is searched as the empty string.
			if (sNumBoleto == null) {
				sNumBoleto = "";
			}
			
			// FIRST 1 returns at most one instalment even when several share the number. Account,
			// plan and plan description fall back from the instalment to the boleto model and the
			// payment plan through COALESCE. A missing cost centre becomes "" so baixar's blank
			// test treats it as absent.
			sSql.append("SELECT FIRST 1 ITR.CODREC, ITR.NPARCITREC, ITR.STATUSITREC, ITR.IDCOBRA, ITR.OBSITREC, ");
			sSql.append("R.CODCLI, ");
			sSql.append("C.RAZCLI, ");
			sSql.append("COALESCE(ITR.NUMCONTA,M.NUMCONTA) NUMCONTA, COALESCE(PG.CODCC,'') CODCC, PG.ANOCC, ");
			sSql.append("COALESCE(ITR.CODPLAN, PG.CODPLAN) CODPLAN, ");
			sSql.append("COALESCE(PITR.DESCPLAN, PPG.DESCPLAN) DESCPLAN ");
			sSql.append("FROM FNITRECEBER ITR ");
			sSql.append(" INNER JOIN FNRECEBER R ON R.CODREC=ITR.CODREC AND R.CODEMP=ITR.CODEMP AND R.CODFILIAL=ITR.CODFILIAL ");
			sSql.append(" INNER JOIN VDCLIENTE C ON C.CODCLI=R.CODCLI AND C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL ");
			sSql.append(" INNER JOIN FNPLANOPAG PG ON PG.CODPLANOPAG=R.CODPLANOPAG AND PG.CODFILIAL=R.CODFILIALPG AND PG.CODEMP=R.CODEMPPG ");
			sSql.append(" LEFT JOIN FNBANCO B ON B.CODBANCO=ITR.CODBANCO AND B.CODFILIAL=ITR.CODFILIALBO AND B.CODEMP=ITR.CODEMPBO ");
			sSql.append(" LEFT JOIN FNMODBOLETO M ON M.CODMODBOL=B.CODMODBOL AND M.CODFILIAL=B.CODFILIALMB AND M.CODEMP=B.CODEMPMB ");
			sSql.append(" LEFT JOIN FNPLANEJAMENTO PITR ON PITR.CODPLAN=ITR.CODPLAN AND PITR.CODFILIAL=ITR.CODFILIALPN AND PITR.CODEMP=ITR.CODEMPPN ");
			sSql.append(" LEFT JOIN FNPLANEJAMENTO PPG ON PPG.CODPLAN=PG.CODPLAN AND PPG.CODFILIAL=PG.CODFILIALPN AND PPG.CODEMP=PG.CODEMPPN ");
			sSql.append("WHERE ");
			
			// For bank 237 the boleto-number search removes dashes from the stored value, so a
			// stored 0012345-6 matches 00123456. Other banks compare the stored value as it is.
			if (txtCodBanco.getVlrString().equals("237")) {
				if (sCampo.equals("D")) {
					sSql.append("ITR.DOCBOLETO = ? ");
				} else { // N
					sSql.append("REPLACE (ITR.NUMBOLETOITREC, '-', '') = ? ");
				}
			} else {
				if (sCampo.equals("D")) {
					sSql.append("ITR.DOCBOLETO = ? ");
				} else { // N
					sSql.append("ITR.NUMBOLETOITREC=? ");
				}
			}
			
			// Results are limited to the current company and branch from Aplicativo.
			sSql.append("AND ITR.CODFILIAL=? AND ITR.CODEMP=? ");

			PreparedStatement ps = con.prepareStatement(sSql.toString());
			
			// The number is trimmed, so padding spaces in the fixed-width field do not prevent a
			// match.
			ps.setString(1, sNumBoleto.trim());		
			ps.setInt(2, Aplicativo.iCodFilial);
			ps.setInt(3, Aplicativo.iCodEmp);
			
			ResultSet rs = ps.executeQuery();
			
			if (rs.next()) {
				
				bRetorno = true;
				
				// Kept as strings for atualizarCodRetorno, which parses them back to int.
				sCodRec = rs.getString("CODREC");
				sNParcItRec = rs.getString("NPARCITREC");
				sStatusItRec = rs.getString("STATUSITREC");
				
				// Stored with getInt, so the settle code reads columns 35–37, 47 and 48 as
				// Integer; a SQL null becomes 0.
				tabManut.setValor(rs.getInt("CODREC"), iIndice, 35);
				tabManut.setValor(rs.getInt("NPARCITREC"), iIndice, 36);
				tabManut.setValor(rs.getInt("CODCLI"), iIndice, 37);
				tabManut.setValor(rs.getString("RAZCLI"), iIndice, 38);
				tabManut.setValor(rs.getString("CODPLAN"), iIndice, 39);
				tabManut.setValor(rs.getString("DESCPLAN"), iIndice, 40);
				tabManut.setValor(rs.getString("NUMCONTA"), iIndice, 41);
				tabManut.setValor(rs.getString("CODCC"), iIndice, 42);
				tabManut.setValor(rs.getString("STATUSITREC"), iIndice, 43);
				tabManut.setValor(rs.getString("OBSITREC"), iIndice, 44);
				tabManut.setValor(rs.getInt("IDCOBRA"), iIndice, 47);
				tabManut.setValor(rs.getInt("ANOCC"), iIndice, 48);

			} else {

				bRetorno = false;

				sCodRec = "";
				sNParcItRec = "";
				sStatusItRec = "";
				
			}

			rs.close();
			ps.close();
			
			// Ends the read transaction when auto-commit is off.
			if (!con.getAutoCommit()) {
				con.commit();
			}
			
		} catch(Exception e) {
			// On error the message is shown and the shared fields keep their earlier values, and
			// the method returns false.
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao procurar o Recebimento!\n"+e.getMessage(), true, con, e);
		}
		
		return bRetorno;

	}

	/**
	 * Looks up a cloud boleto by number within the event bound as IDEVENTO 9, and on a match fills
	 * the row and the shared lookup fields. A new cloud connection is opened on every call.
	 */
	private boolean procurarTituloNuvemEvento(String sNumBoleto, int iIndice, String sCampo) {
		
		boolean bRetorno = false;

		StringBuffer sSql = new StringBuffer();
		
		conMySQL = conexaoMySQL();

		try {
			
			if (sNumBoleto == null) {
				sNumBoleto = "";
			}
			
			sSql.append("SELECT B.IDBOLETO, B.IDINSCRITO, B.BAIXAVALOR, B.BAIXADATA, ");
			sSql.append("I.NOME ");
			sSql.append("FROM `ev_boleto` B ");
			sSql.append(" INNER JOIN `ev_inscritos` I ON I.IDINSCRITO=B.IDINSCRITO ");
			sSql.append("WHERE I.IDEVENTO = ? ");
			sSql.append("AND B.NUMBOLETO = ? ");

			// MakerSQL binds the two where values in the order they are added, matching the two
			// placeholders.
			MakerSQL s = new MakerSQL(conMySQL, sSql.toString(),9);
			s.addCampoWhere("IDEVENTO", 9);
			s.addCampoWhere("NUMBOLETO", sNumBoleto.trim());
			s.montaStatement();
			s.executaStatement();

			if (s.getRS().next()) {
				
				bRetorno = true;
				
				sCodRec = s.getString("IDBOLETO", "");
				// Cloud boletos have no instalments, so the instalment is always "1".
				sNParcItRec = "1";
				String sData = s.getString("BAIXADATA", "");
				String sValor = s.getString("BAIXAVALOR", "");
				// No settle date and no settle value gives status R1; either one present gives RP,
				// which montaTab shows as settled.
				if (sData.equals("") && sValor.equals("")) {
					sStatusItRec = "R1";
				} else {
					sStatusItRec = "RP";					
				}
				
				// Columns 35–43 get the boleto id, instalment 1, the registrant id and name, then
				// fixed plan, description and account values and an empty cost centre. Columns 44,
				// 47 and 48 are not written.
				tabManut.setValor(s.getInt("IDBOLETO", 0), iIndice, 35);
				tabManut.setValor(1, iIndice, 36);
				tabManut.setValor(s.getInt("IDINSCRITO", 0), iIndice, 37);
				tabManut.setValor(s.getString("NOME", ""), iIndice, 38);
				tabManut.setValor("3010000000002", iIndice, 39);
				tabManut.setValor("EVENTO CBO", iIndice, 40);
				tabManut.setValor("40530-2", iIndice, 41);
				tabManut.setValor("", iIndice, 42);
				tabManut.setValor(sStatusItRec, iIndice, 43);

			} else {

				// A miss shows a temporary message for each row not found and clears the shared
				// fields.
				Funcoes.mensagemTemp("Título não foi encontrado no Banco de Dados da Nuvem!", "Retorno", 2);
				
				bRetorno = false;
				
				sCodRec = "";
				sNParcItRec = "";
				sStatusItRec = "";
				
			}
			
		} catch(Exception e) {
			Funcoes.mensagemErro(this, "Erro ao procurar o Recebimento!\n"+e.getMessage(), true, con, e);
			e.printStackTrace();
		}
		
		return bRetorno;

	}
	
	/**
	 * Exports the table as shown to a file named Retorno, then the bank code, then the recording
	 * date without slashes: bank 237 with date dd/mm/yyyy gives Retorno-237-ddmmyyyy.xls.
	 */
	private void gerarPlanilhaExcel() {
		
		try {
			
			Funcoes.exportarTabelaParaExcel(tabManut, "Retorno-"+txtCodBanco.getVlrString().trim()+"-"+txtDtGravArq.getVlrString().trim().replace("/", "")+".xls");
		
		} catch(Exception e) {
			Funcoes.mensagemErro(this, "Erro ao gerar planilha Excel!\n"+e.getMessage(), true, con, e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Dispatches the four buttons by event source. The settle button asks for confirmation before
	 * choosing the local or the cloud path.
	 */
	public void actionPerformed(ActionEvent evt) {
		
		if (evt.getSource() == btSair) {
			dispose();
		} else if (evt.getSource() == btCarregar) {
			montaTab();
		} else if (evt.getSource() == btExcel) {
			gerarPlanilhaExcel();
		} else if (evt.getSource() == btBaixaManut) {
			if (Funcoes.mensagemConfirma(this, "Confirma a baixa do Título selecionado?") == JOptionPane.YES_OPTION) {
				// The carteira in column 7 of the selected CNAB240 row (segment "T" in column 33) sends
				// the download to the cloud path only when the cloud connection is in use. Every other row goes to baixar.
				if ((tabManut.getValor(tabManut.getLinhaSel(), 7) != null) && ((tabManut.getValor(tabManut.getLinhaSel(), 7)).equals("17") || (tabManut.getValor(tabManut.getLinhaSel(), 7)).equals("7")) && (bUsandoNuvem) && "T".equals(tabManut.getValor(tabManut.getLinhaSel(), 33))) {
					baixarNuvemEvento();
				} else {
					baixar();
				}
			}
		}
	
	}
	
	/**
	 * The table's key events are not handled.
	 */
	public void keyPressed(KeyEvent kevt) {
		
	}
	
	public void keyTyped(KeyEvent kevt) {
		
	}
	
	public void keyReleased(KeyEvent kevt) {
		
	}
	
	/**
	 * The table's mouse events are not handled.
	 */
	public void mouseClicked(MouseEvent mevt) {
		
	}
	
	public void mouseEntered(MouseEvent mevt) {
		
	}
	
	public void mouseExited(MouseEvent mevt) {
		
	}
	
	public void mousePressed(MouseEvent mevt) {
		
	}
	
	public void mouseReleased(MouseEvent mevt) {
		
	}


}
