package br.com.torsalio.modulos.pad;
import erp.base.EVD;
import erp.base.PainelFotos;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.JButtonPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Navegador;
import org.elsatia.componentes.Tabela;

public class EOrdServico extends EVD implements PostListener, CarregaListener, FocusListener, ActionListener, InsertListener, DeleteListener, JComboBoxListener {

	private JPanelPad pinCabFotos = new JPanelPad();
	
	private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 10, 0 );
	
	private JTextFieldPad txtVlrDescOS = new JTextFieldPad( 8, 15, 2 );
	
	private JTextFieldPad txtVlrAdicOS = new JTextFieldPad( 8, 15, 2 );
	
	private JTextFieldPad txtVlrLiqOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtCodReq = new JTextFieldPad( 4, 8, 0 );
  
	private JTextFieldPad txtCodExec = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldPad txtQtdItOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtPrecoItOS = new JTextFieldPad( 8, 15, 2 );
	
	private JTextFieldPad txtPercDescItOS = new JTextFieldPad( 8, 6, 2 );

	private JTextFieldPad txtVlrDescItOS = new JTextFieldPad( 8, 15, 2 );

	private JTextAreaPad txaObsItOS = new JTextAreaPad( 5000 ); 

	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 13, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );
	
	private JTextFieldPad txtRefProd = new JTextFieldPad( 0, 16, 0 );
	
	/**
	 * Preferencias do modulo de Ordem de Servico.
	 */
	private static enum PrefOS {

		/**
		 * Each constant's ordinal is used as an index into the array returned by prefs(), so the
		 * order here must match the order of that array; inserting, removing or reordering a
		 * constant shifts every lookup.
		 */
		USAREFPROD, USALIQREL, TIPOPRECOCUSTO, CODTIPOMOV2, DESCCOMPPED, USAOSSEQ, OBSCLIVEND, RECALCPCOS, BUSCACODPRODGEN, USALOTEOS, CONTESTOQ, VENDAMATPRIM, USABARRPROD, USACLASSIFVEN, INSERIROS, BLOQDIMINPRCVEN, BLOQOSSEMSERV, EXIBEABACLIAVULSOOS, PERMDESCITEMOS, BLOQOSSEMEQUIP, EXIGECLICADASTRADOOS, HABILITAFORMPAGOS, USATEFCAPPTA

	}
	
	private JTextFieldPad txtPrcTotEletOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtHsTotEletOS = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrTotEletOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtPrcTotTapecOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtHsTotTapecOS = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrTotTapecOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtPrcTotTercOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtHsTotTercOS = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrTotTercOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtHsTotMaoObrOS = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrTotMaoObrOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrTotPecConOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrTotPecSDescOS = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrBrutPecOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrTotDescOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrTotLiqPecOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrTotAvalOS = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrTotFranqOS = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrTotNCobPSegOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrTotPecFornOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrTotAvarOS = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrTotLiqOS = new JTextFieldPad( 7, 15, 2 );
	
	private JComboBoxPad cbClassifOS = null;

	private PainelFotos pnlFotos = null;

	private JButton btObs = new JButton( Icone.novo( "btObs.gif" ) );

	private JButton btOS = new JButton( Icone.novo( "btImprimeOrc.gif" ) );

	private JButton btOSTst2 = new JButton( Icone.novo( "btEmprestimo.gif" ) );

	private JButton btFechaOS = new JButton( Icone.novo( "btOk.gif" ) );

	private JButton btRecOS = new JButton( Icone.novo( "btContaReceber.gif" ) );

	private JButton btImportaOrc = new JButton( "Orçamento", Icone.novo( "btVenda2.gif" ) );

	private JButton btExp = new JButton( Icone.novo( "btExportar.gif" ) );

    private JButton btAdicOSTxt = new JButton( "Imp.TXT", Icone.novo( "btOrcVenda.gif" ) );
    
    private JButton btNovoStatus = new JButton( Icone.novo( "btNovo.gif" ) );

	private JButton btEditarStatus = new JButton( Icone.novo( "btEditar.gif" ) );
	
	private JButton btExcluirStatus = new JButton( Icone.novo( "btExcluir.gif" ) );
	
	private JButtonPad btAdicCli = new JButtonPad( Icone.novo( "btAdic2.gif" ) );

	private JButtonPad btAdicAtend = new JButtonPad( Icone.novo( "btAdic2.gif" ) );

	private JButtonPad btAdicSetor = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicTec = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicApar = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicMarca = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicMod = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicVeic = new JButtonPad( Icone.novo( "btAdic2.gif" ) );

	private JButtonPad btAdicOcul = new JButtonPad( Icone.novo( "btAdic2.gif" ) );
	
	private JButtonPad btAdicPrescOcul = new JButtonPad( Icone.novo( "btAdic2.gif" ) );

	private JButtonPad btEditProd = new JButtonPad( Icone.novo( "btProduto.gif" ) );

	private JButton btReabrirOS = new JButton( Icone.novo( "btGerar.gif" ) );

	private JButton btAlterarSituacaoOS = new JButton( Icone.novo( "btCQ.gif" ) );

	private JButtonPad btEmitirNFCe = new JButtonPad( Icone.novo( "btGerarNFCe01.png" ) );
	
	private JButtonPad btEmitirNFe = new JButtonPad( Icone.novo( "btGerarNFe03.png" ) );

	private JLabelPad lbStatusOS = new JLabelPad();

	private JLabelPad lbStatusIt = new JLabelPad();

	private JLabelPad lbStatusFin = new JLabelPad();
	
	private JLabelPad lbTitStatusFin = new JLabelPad( "Status Financeiro" );
	
	private Tabela tabVendas = new Tabela();
	
	private JScrollPane spVendas = new JScrollPane( tabVendas );

	private Tabela tabStatus = new Tabela();

	private JScrollPane spStatus = new JScrollPane( tabStatus );
	
	private JPanelPad pinBtStatus = new JPanelPad( 40, 110 );
	
	private Tabela tabOSVinc = new Tabela();
	
	private JScrollPane spOSVinc = new JScrollPane( tabOSVinc );

	private ListaCampos lcCli = new ListaCampos( this, "CL" );
	
	private ListaCampos lcEnc = new ListaCampos( this, "EC" );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	private ListaCampos lcProd2 = new ListaCampos( this, "PD" );
	
	private ListaCampos lcProd3 = new ListaCampos( this, "PD" );

	private ListaCampos lcOS2 = new ListaCampos( this );
	
	private ListaCampos lcOSAnt = new ListaCampos( this );

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcFormaPag = new ListaCampos( this, "FP" );

	private ListaCampos lcVend = new ListaCampos( this, "VD" );

	private ListaCampos lcConv = new ListaCampos( this, "CV" );

	private ListaCampos lcTipoConv = new ListaCampos( this, "TC" );

	private ListaCampos lcTipoCli = new ListaCampos( this, "TC" );
	
	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );

	private ListaCampos lcClComiss = new ListaCampos( this, "CM" );

	private ListaCampos lcLote = new ListaCampos( this, "LE" );

	private ListaCampos lcAtend = new ListaCampos( this, "AE" );
	
	private ListaCampos lcAtendTecn = new ListaCampos( this, "TR" );

	private ListaCampos lcAtendReq = new ListaCampos( this, "RE" );

	private ListaCampos lcAtendExec = new ListaCampos( this, "EX" );
	
	private ListaCampos lcCliAvulso = new ListaCampos( this );
	
	private ListaCampos lcOrdServicoApar = new ListaCampos( this );
	
	private ListaCampos lcOrdServicoVeic = new ListaCampos( this );
	
	private ListaCampos lcOrdServicoOcul = new ListaCampos( this );

	private ListaCampos lcVeiculo = new ListaCampos( this, "VE" );
	
	private ListaCampos lcOculos = new ListaCampos( this, "OC" );
	
	private final ListaCampos lcTran = new ListaCampos( this, "TN" );
	
	private Navegador navCliAvulso = new Navegador( true );
	
	private Navegador navAparelho = new Navegador( true );
	
	private Navegador navVeiculo = new Navegador( true );
	
	private Navegador navOculos = new Navegador( true );
	
	private Vector<Object> vParamOS = new Vector<Object>();

	public static String sOrdemOS = "";

	public static String sLayoutOS1ViaRet = "";

	public static String sLayoutOS2ViasPai = "";

	public static String sLayoutOSSemItem = "";

	public static String sLayoutOS1ViaPai = "";

	public static String sLayoutOSBobina = "";

	public static String sLayoutOSPlanilha = "";

	public static String sLayoutOSPad = "";

	private String oldStatusOS = null;
	
	private String sTipoOS = "";

	private boolean bCarregandoApar = false;

	private boolean bGravandoCab = false;

	public static String sTituloOrdServico = "";
	
	public static String sTituloOSAntesFech = "";

	private String sSelecPrecoOS = "C";	// Variável que guarda o critério de seleção escolhido entre custo/tabela/orçamento para as OS's.

	private String sTitPrecoAux01;	//Variavel auxiliar que guarda o titulo do preço/custo atual do item;

	private String sTitPrecoAux02;	//Variavel auxiliar que guarda o titulo do preço/custo atual do item;

	private String sTitPrecoAux03;	//Variavel auxiliar que guarda o titulo do preço do item considerando un.venda x un.estoque;

	private String sTitPrecoAux04 = "";

	private BigDecimal bdVlrDescItAnt;

	private EPrinterJob dl = null;

	private Object[] oPrefs = null;

	private boolean bCtrl = false;

	private boolean bShift = false;

	private int iCodCliAnt = 0;
	
	private int iCodMens = 0;

	private int iCodMensPlan = 0;

	private String abaTransp = "N";

	private String tipoimp = "T";

	private String sBancoFornecServico = "";
	
	private static String sEmitenteNomeEmpOS = "";
	
	private static String sNomeEmpresaOS = "";
	
	public EOrdServico() {
		setTitulo( "Ordem de Serviço" );

		// The main window's size is reduced twice, once here and once in setAtribos. For a
		// 1024x768 main window the form gets 1024-9-11 = 1004 wide and 768-9-125 = 634 high.
		Dimension size = Aplicativo.telaPrincipal.getSize();
		
		size.height -= 9;
		size.width -= 9;
		
		setAtribos( 0, 0, size.width - 11, size.height - 125 );

		// The preferences must be loaded before anything below reads oPrefs; the constructor
		// depends on this order.
		oPrefs = prefs();
		
		// The entry is unboxed from Boolean, so a null in this slot throws NullPointerException
		// while the form is being built.
		if ( (Boolean) oPrefs[ PrefOS.EXIBEABACLIAVULSOOS.ordinal() ] ) {
			lcCliAvulso.setMaster( lcCampos );
			lcCampos.adicDetalhe( lcCliAvulso );
		}
		
		// At most one equipment detail (aparelho, veículo or óculos) is linked to the header,
		// chosen by sTipoOS as it stands at this point. The same three-way test is repeated below
		// when the listeners are registered, so the two blocks must be kept in step.
		if ( sTipoOS.equals( "A" ) ) {
			lcOrdServicoApar.setMaster( lcCampos );
			lcCampos.adicDetalhe( lcOrdServicoApar );
		}
		else if ( sTipoOS.equals( "V" ) ) {
			lcOrdServicoVeic.setMaster( lcCampos );
			lcCampos.adicDetalhe( lcOrdServicoVeic );
		}
		else if ( sTipoOS.equals( "O" ) ) {
			lcOrdServicoOcul.setMaster( lcCampos );
			lcCampos.adicDetalhe( lcOrdServicoOcul );
		}
		
		// Built after the detail lists are linked and before the listener block, because
		// pnlFotos.getListaCampos() is used further down and would fail if pnlFotos were still
		// null.
		pnlFotos = new PainelFotos(
				this,			// Janela pai
				lcCampos,			// lista de campos do pai
				pinCabFotos,			// Painel do Pai
				"VD",
				"ORDSERVICOFOTO",
				"OS",
				new PainelFotos.Fonte() {
					
					@Override
					public boolean documentoSalvo() {
					
						// Photos are allowed only when the header list has status 0 and holds a
						// positive OS code. The null check comes first so the second
						// getVlrInteger() call is never unboxed from null.
						boolean retono = false;
						
						if ( lcCampos.getStatus() == 0 
								&& txtCodOS.getVlrInteger() != null 
								&& txtCodOS.getVlrInteger().intValue() > 0 ) { 
							
							retono = true;
						}
						
						return retono;
					}
					
					@Override
					public LinkedHashMap<String, Object> getChave() {
						
						// LinkedHashMap keeps insertion order, so the key columns reach the photo
						// panel as CODEMP, CODFILIAL, CODOS.
						LinkedHashMap<String, Object> chave = new LinkedHashMap<String, Object>();

						chave.put( "CODEMP", Aplicativo.iCodEmp );
						chave.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
						// This may be null when no OS is loaded; documentoSalvo() is the guard
						// that reports this case.
						chave.put( "CODOS", txtCodOS.getVlrInteger() );
						return chave;
					}
					
					@Override
					public String getTituloDoc() {
					
						// The trim keeps padding from the field out of the title shown for the
						// photos.
						return "Ordem de Serviço "+txtCodOS.getVlrString().trim();
					}
				} );

		// The navigator cannot delete an OS. Removal is done through the cancel button enabled on
		// the next line, which this form handles in its own action listener.
		nav.setExcluir(false);
		
        nav.setCancelaItem( true );

		txtDescProd.setToolTipText("Clique aqui duas vezes para alterar a descrição complementar.");
		
		txtDescProd.addMouseListener( new MouseAdapter() {
			public void mouseClicked(MouseEvent mevt) {
				// Single clicks are ignored, so selecting the text does not open the editor. The
				// editor works on txaObsItOS, the item's complementary description.
				if(mevt.getClickCount()==2) {					
					mostraTelaDescricao( txaObsItOS, txtCodProd.getVlrInteger() , txtDescProd.getVlrString() );
				}
			}
		});

		btImportaOrc.setToolTipText( "Importar Orçamento" );

		btFechaOS.setToolTipText( "Fechar a OS (F4)" );

		btRecOS.setToolTipText( "Recebimento da OS: gerar o contas a receber (boleto/Pix) sem emitir nota" );

		btObs.setToolTipText( "Observações (Ctrl + O)" );

		nav.btCancItem.setToolTipText( "Cancela OS" );

		navRod.btCancItem.setToolTipText( "Cancela ítem da OS" );

		btAdicCli.setToolTipText( "Adicionar Clientes" );

		btAdicAtend.setToolTipText( "Adicionar Atendentes" );

		btAdicTec.setToolTipText( "Adicionar Tecnicos" );

		btAdicSetor.setToolTipText( "Adicionar Setor" );
		
		btAdicApar.setToolTipText( "Adicionar Aparelhos" );

		btAdicVeic.setToolTipText( "Adicionar Veículos" );
		
		btAdicOcul.setToolTipText( "Adicionar Óculos" );
		
		btAdicPrescOcul.setToolTipText( "Adicionar a Prescrição do óculos" );

		btAdicMarca.setToolTipText( "Adicionar Marcas" );

		btAdicMod.setToolTipText( "Adicionar Modelos" );

		btEditProd.setToolTipText( "Adicionar Produtos" );

		btReabrirOS.setToolTipText( "Reabrir OS" );

		btAlterarSituacaoOS.setToolTipText( "Alterar Situação da OS" );

		btEmitirNFCe.setToolTipText( "Emitir NFCe a partir da OS" );
		
		btEmitirNFe.setToolTipText( "Emitir NFe a partir da OS" );
		
		// These header totals cannot be typed by the user. They are only filled by code.
		txtVlrDescOS.setAtivo( false );

		txtVlrAdicOS.setAtivo( false );

		txtVlrLiqOS.setAtivo( false );
		
		lbStatusIt.setForeground( Color.WHITE );
		
		lbStatusIt.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		
		lbStatusIt.setOpaque( true );

		lbStatusIt.setHorizontalAlignment( SwingConstants.CENTER );

		lbStatusIt.setVisible( true );

		// All buttons share this form as their ActionListener, so actionPerformed must tell them
		// apart by source. A button that is never registered here does nothing when clicked.
		btFechaOS.addActionListener( this );

		btRecOS.addActionListener( this );

		btObs.addActionListener( this );

		btImportaOrc.addActionListener( this );

		btExp.addActionListener( this );

		btImp.addActionListener( this );

		btPrevimp.addActionListener( this );
		
		btNovoStatus.addActionListener( this );
		
		btEditarStatus.addActionListener( this );
		
		btExcluirStatus.addActionListener( this );

		btAdicCli.addActionListener( this );

		btAdicAtend.addActionListener( this );

		btAdicTec.addActionListener( this );
		
		btAdicSetor.addActionListener( this );		

		btAdicMarca.addActionListener( this );

		btAdicMod.addActionListener( this );
		
		btEditProd.addActionListener( this );

		btReabrirOS.addActionListener( this );

		btAlterarSituacaoOS.addActionListener( this );

		btEmitirNFCe.addActionListener( this );

		btEmitirNFe.addActionListener( this );

		nav.btCancItem.addActionListener( this );

		navRod.btCancItem.addActionListener( this );

		txtRefProd.addKeyListener( this );

		// Focus changes on the item's quantity, price and discount fields are handled by this
		// form, so leaving any of them runs the same FocusListener methods.
		txtPercDescItOS.addFocusListener( this );

		txtVlrDescItOS.addFocusListener( this );

		txtQtdItOS.addFocusListener( this );

		txtPrecoItOS.addFocusListener( this );

		txtCodReq.addFocusListener( this );
		
		txtCodExec.addFocusListener( this );
		
		// The header, detail, product, payment and photo lists all report loads to this one
		// CarregaListener. Its handler has to check which ListaCampos raised the event.
		lcCampos.addCarregaListener( this );

		lcCli.addCarregaListener( this );

		lcProd.addCarregaListener( this );
		
		lcProd2.addCarregaListener( this );
		
		lcProd3.addCarregaListener( this );

		lcDet.addCarregaListener( this );

		lcPlanoPag.addCarregaListener( this );

		lcFormaPag.addCarregaListener( this );
		
		// The avulso client list is always given these listeners. It is linked as a header detail
		// only when EXIBEABACLIAVULSOOS is set.
		lcCliAvulso.addCarregaListener( this );

		// This registration relies on pnlFotos having been created above.
		pnlFotos.getListaCampos().addCarregaListener( this );
		
		lcCampos.addInsertListener( this );

		lcDet.addInsertListener( this );
		
		lcCliAvulso.addInsertListener( this );

		lcDet.addPostListener( this );

		lcCampos.addPostListener( this );
		
		lcCliAvulso.addPostListener( this );

		lcDet.addDeleteListener( this );
		
		// The listeners follow the same type test as the detail linking above. For any other
		// sTipoOS value, the aparelho, veículo and óculos buttons and lists get no listeners at
		// all. For "O", lcOculos also gets a load listener although it is not linked as a detail
		// here.
		if ( sTipoOS.equals( "A" ) ) {
			
			btAdicApar.addActionListener( this );
			
			lcOrdServicoApar.addCarregaListener( this );
			
			lcOrdServicoApar.addInsertListener( this );
			
			lcOrdServicoApar.addPostListener( this );			
		}
		else if ( sTipoOS.equals( "V" ) ) {
			
			btAdicVeic.addActionListener( this );
			
			lcOrdServicoVeic.addCarregaListener( this );
			
			lcOrdServicoVeic.addInsertListener( this );
			
			lcOrdServicoVeic.addPostListener( this );			
		}
		else if ( sTipoOS.equals( "O" ) ) {
			
			btAdicOcul.addActionListener( this );

			btAdicPrescOcul.addActionListener( this );
			
			lcOrdServicoOcul.addCarregaListener( this );

			lcOculos.addCarregaListener( this );

			lcOrdServicoOcul.addInsertListener( this );
			
			lcOrdServicoOcul.addPostListener( this );			
		}

		setImprimir( true );
		
	}
	
}
