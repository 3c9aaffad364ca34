/*
 * Edits finished-product orders as a master/detail screen. The header is keyed by product code and
 * sequence and is stored through lcCampos in the PRODACABADO table. Raw-material item rows are
 * stored through lcDet in ITPRODACABADO, and both tables are built with the EQ prefix. Read-only
 * lookups fill descriptions and prices: lcProdAcab for the finished product, lcProdItem for each
 * item product, and lcProdAcab2, which rereads the header row after loads, posts and item deletes.
 * Item prices come from calcPreco, using the type chosen in cbTipoCalc, and the header can
 * generate and open a budget or print a report. setConexao must run before any query.
 */
package erp.estoque;

import br.com.torsalio.modulos.pad.EOrcamentoSimpl;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrcamentos;
import erp.telas.Aplicativo;
import erp.telas.EDetalhe;
import erp.telas.EPrinterJob;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteEvent;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxEvent;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Registers itself as listener for its own ListaCampos, buttons, combo and quantity field, so
 * every handler below dispatches on the event source.
 */
public class EProdAcabado extends EDetalhe implements InsertListener,ChangeListener,ActionListener,
                                                   CarregaListener,PostListener,DeleteListener,
                                                   FocusListener,JComboBoxListener {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Decimal places copied from Aplicativo when the screen is built; fields created from them
	 * keep these values even if Aplicativo changes later.
	 */
	private int casasDec = Aplicativo.casasDec;
	
	private int casasDecFin = Aplicativo.casasDecFin;
	
	private int casasDecCusto = 5;

	private JPanelPad pinCab = new JPanelPad();		// Painel do cabeçalho.

	private JPanelPad pinDet = new JPanelPad(890, 60);

	private JPanelPad pinTot = new JPanelPad(200, 200);

	private JPanelPad pnTot = new JPanelPad(JPanelPad.TP_JPANEL, new GridLayout(1, 1));

	private JPanelPad pnCenter = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JTextFieldPad txtCodProdAcab = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtSeqProdAcab = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);

	private JTextFieldFK txtDescProdAcab = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);

	private JTextFieldFK txtCLoteProd = new JTextFieldFK(JTextFieldPad.TP_STRING,1,0);

	private JTextFieldPad txtDescProdAcabado = new JTextFieldPad(JTextFieldPad.TP_STRING,50,0);

	private JTextFieldPad txtRefProdAcabado = new JTextFieldPad(JTextFieldPad.TP_STRING,16,0);

	private JTextFieldPad txtQtd = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	/**
	 * Unit value of the finished product, bound only through lcProdAcab2, so
	 * lcProdAcab2.carregaDados refreshes it rather than the header load; gerarOrcamento multiplies
	 * it by txtQtd.
	 */
	private JTextFieldPad txtValor = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	private JTextFieldPad txtCodEmpOR = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodFilialOR = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);

	private JTextFieldFK txtTipoOrc = new JTextFieldFK(JTextFieldPad.TP_STRING,1,0);

	private JTextFieldFK txtCodOrc = new JTextFieldFK(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtDtEntrega = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldPad txtHrEntrega = new JTextFieldPad(JTextFieldPad.TP_TIME, 8, 0);

	private JTextFieldPad txtCodItem = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtCodProdItem = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldFK txtDescProdItem = new JTextFieldFK(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldPad txtVlrMin = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDec);

	private JTextFieldPad txtVlrMax = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDec);

	private JTextFieldPad txtEspecificacao = new JTextFieldPad(JTextFieldPad.TP_STRING, 50, 0);

	private JTextFieldPad txtQtdIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDec);

	private JTextFieldPad txtTamHorizIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 8, 2);

	private JTextFieldPad txtTamVertiIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 8, 2);

	private JTextFieldPad txtTempoIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 7, 2);

	/**
	 * Filled from the item product's PrecoBaseProd by lcProdItem and also stored in the item row
	 * as PrecoPeca; calcPreco stops while it is blank.
	 */
	private JTextFieldFK txtPrecoPeca = new JTextFieldFK(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	private JTextFieldPad txtValorUnitIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	private JTextFieldPad txtValorIt = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	private JTextFieldPad txtRMA = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);
	
	private JTextFieldPad txtRefProdAcab = new JTextFieldPad(JTextFieldPad.TP_STRING, 16, 0);	
	
	private JTextFieldFK txtPrecoBaseProd = new JTextFieldFK(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	private JTextFieldFK txtPrecoAtacProd = new JTextFieldFK(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	private JTextFieldPad txtPercLucroVare = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 6, casasDecFin);

	private JTextFieldPad txtPercLucroAtac = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 6, casasDecFin);

	private JTextFieldFK txtPrecoPromProd = new JTextFieldFK(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	/**
	 * Filled by prefs with PERCPRECOCUSTO from SGPREFERE1, read as 0 when that column is null.
	 */
	private JTextFieldFK txtPercCustoFixo = new JTextFieldFK(JTextFieldPad.TP_DECIMAL, 6, casasDecFin);

	private JTextFieldPad txtPercOutrosCustos = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 6, casasDecFin);

	/**
	 * Raw-material cost set by getCustoMateriaPrima and read by calcPrecos, which stops with a
	 * message while it is empty.
	 */
	private JTextFieldFK txtCustoMatPrima = new JTextFieldFK(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	/**
	 * Retail and wholesale prices produced by calcPrecos and written to EQPRODUTO by salvarPrecos.
	 */
	private JTextFieldFK txtPrcCalcVare = new JTextFieldFK(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	private JTextFieldFK txtPrcCalcAtac = new JTextFieldFK(JTextFieldPad.TP_DECIMAL, 15, casasDecFin);

	private JTextFieldFK txtIdUsuAlt = new JTextFieldFK(JTextFieldPad.TP_STRING, 10, 0);

	private JTextFieldFK txtDtAlt = new JTextFieldFK(JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldFK txtTpExp = new JTextFieldFK(JTextFieldPad.TP_STRING, 2, 0);

	private JTextFieldPad txtCodUnid = new JTextFieldPad(JTextFieldPad.TP_STRING, 20, 0);

	private JTextFieldFK txtCasasDec = new JTextFieldFK(JTextFieldPad.TP_INTEGER, 5, 0);

	private JButton btGerarOrc = new JButton("Gerar Orçamento", Icone.novo("btGerar.gif"));

	private JButton btAbrirOrc = new JButton("Abrir Orçamento", Icone.novo("btOrcamento.gif"));
	
	private JButton btGerarNFeMatPrima = new JButton("NFe Mat.Prima", Icone.novo("btNFe.gif"));

	private JButton btGerarNFeProdAcab = new JButton("NFe Prod.acab.", Icone.novo("btNFe.gif"));	

	private JButton btCalcPrc = new JButton("", Icone.novo("btGerar.gif"));
	
	private JButton btSalvar = new JButton(Icone.novo("btSalvar.gif"));

	private JButton btImpPlanilha = new JButton(Icone.novo("btImprimeOrc.gif"));
	
	private JCheckBoxPad cbFinaliza = new JCheckBoxPad("Finaliza", "S", "N");

	private JCheckBoxPad cbAtiva = new JCheckBoxPad("Ativa", "S", "N");
	
	private JCheckBoxPad cbGLoteOPP = new JCheckBoxPad( "Mod.lote da OP principal", "S", "N" );		 
	
	private JCheckBoxPad cbRMAAutoItProdAcab = new JCheckBoxPad("RMA automatica?", "S", "N");	
	
	private JCheckBoxPad cbQtdVariavelItem = new JCheckBoxPad("Qtd. variável?", "S", "N");	
	
	private JCheckBoxPad cbQtdFixaItem = new JCheckBoxPad("Qtd. fixa?", "S", "N");			
	
	/**
	 * Item calculation type; the values ' ' and '1' to '6' pair by position with the labels built
	 * in the constructor, and changes reach valorAlterado.
	 */
	private JComboBoxPad cbTipoCalc = null;

	/**
	 * Set by calcPreco: true only when it ran to the end with a type chosen; keyPressed posts the
	 * item only while it is true.
	 */
	private boolean bCalcOk = false;

	/**
	 * Finished-product lookup in PRODUTO; it shares txtCodProdAcab with the header, so typing or
	 * loading a code fills description, reference and prices.
	 */
	private ListaCampos lcProdAcab = new ListaCampos( this, "" );
	
	/**
	 * Second mapping of the header table keyed by product and sequence, used to reload Valor and
	 * the budget link columns and to post the link written by gerarOrcamento.
	 */
	private ListaCampos lcProdAcab2 = new ListaCampos( this, "" );

	/**
	 * Lookup of each item's product, supplying description, base price and the RMA flag.
	 */
	private ListaCampos lcProdItem = new ListaCampos( this, "PD" );
	
	/**
	 * Unit lookup whose load resets the decimal places of the minimum and maximum value fields in
	 * afterCarrega.
	 */
	private ListaCampos lcUnid = new ListaCampos(this, "UD");	

	private final JLabelPad lValorTotal = new JLabelPad (" Totais:");

	private Font fntTotalItem = null;

	/**
	 * Main window size, shrunk by the constructor to size this screen.
	 */
	private Dimension size = Aplicativo.telaPrincipal.getSize();

	public EProdAcabado() {

		setTitulo( "Produtos atacado" );
		
        // Margin arithmetic: a 1024x768 window gives 1015x759 here, then bounds of 1004 wide by
        // 634 high after the further 11 and 125 are taken off.
        size.height -= 9;
        size.width -= 9;
        setAtribos( 0, 0, size.width - 11, size.height - 125 );
		
		// Rebuilds the print button area so the spreadsheet print button sits beside preview and
		// print.
		pnGImp.removeAll();
		pnGImp.setLayout( new GridLayout( 1, 2 ) );
		pnGImp.setPreferredSize( new Dimension( 100, 26 ) );
		pnGImp.add( btPrevimp );
		pnGImp.add( btImp );
		pnGImp.add( btImpPlanilha );
		
		pnTot.setPreferredSize( new Dimension( 210, 300 ) );
		pnTot.add( pinTot );
		pnCenter.add( pnTot, BorderLayout.EAST );
		pnCenter.add( spTab, BorderLayout.CENTER );

		JPanelPad pnLab = new JPanelPad( JPanelPad.TP_JPANEL, new GridLayout( 1, 1 ) );
		pnLab.add( new JLabelPad( " Totais:" ) );

		pnMaster.add( pnCenter, BorderLayout.CENTER );

		// Bold 36-point font in the label's font family, applied to the large value field in the
		// totals panel.
		fntTotalItem = new Font( lValorTotal.getFont().getFontName(),Font.BOLD, 36 );

		cbAtiva.setVlrString( "N" );

		// pinCab is replaced by a larger panel here, before setPainel attaches it to the header
		// area.
		pinCab = new JPanelPad( 880, 100 );
		
		setListaCampos( lcCampos );
		setPainel( pinCab, pnCliCab );
		setAltCab( 130 );

		lcProdAcab.setUsaME(false);
		lcProdAcab.add( new GuardaCampo( txtCodProdAcab, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, true ) );
		lcProdAcab.add( new GuardaCampo( txtDescProdAcab, "DescProd", "Descrição do Produto", ListaCampos.DB_SI, false ) );
		lcProdAcab.add( new GuardaCampo( txtRefProdAcab, "RefProd", "Referência", ListaCampos.DB_SI, false ) );
		lcProdAcab.add( new GuardaCampo( txtCLoteProd, "CLoteProd", "Usa Lote", ListaCampos.DB_SI, false ) );		
		lcProdAcab.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", ListaCampos.DB_SI, false ) );
		lcProdAcab.add( new GuardaCampo( txtPrecoAtacProd, "PrecoAtacado", "Preço Atacado", ListaCampos.DB_SI, false ) );
		lcProdAcab.add( new GuardaCampo( txtPercLucroVare, "PercLucroVare", "% Lucro Var.", ListaCampos.DB_SI, false ) );
		lcProdAcab.add( new GuardaCampo( txtPercLucroAtac, "PercLucroAtac", "% Lucro Atac.", ListaCampos.DB_SI, false ) );

		// Limits the lookup to rows with TIPOPROD='F', then builds its query on PRODUTO with the
		// EQ prefix; the lookup is read-only.
		lcProdAcab.setWhereAdic( "TIPOPROD='F'" );
		lcProdAcab.montaSql( false, "PRODUTO", "EQ" );
		lcProdAcab.setQueryCommit( false );
		lcProdAcab.setReadOnly( true );
		txtRefProdAcab.setTabelaExterna( lcProdAcab );
		txtCodProdAcab.setTabelaExterna( lcProdAcab );
		txtCodProdAcab.setName( "CODPROD" );		
		txtDescProdAcab.setListaCampos( lcProdAcab );

		lcProdItem.add( new GuardaCampo( txtCodProdItem, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, true ) );
		lcProdItem.add( new GuardaCampo( txtDescProdItem, "DescProd", "Descrição do Produto", ListaCampos.DB_SI, false ) );
		lcProdItem.add( new GuardaCampo( txtPrecoPeca, "PrecoBaseProd", "Preço Base", ListaCampos.DB_SI, false ) );		
		lcProdItem.add( new GuardaCampo( txtRMA, "RMAProd", "RMA", ListaCampos.DB_SI, false ) );

		lcProdItem.montaSql( false, "PRODUTO", "EQ" );
		lcProdItem.setQueryCommit( false );
		lcProdItem.setReadOnly( true );
		txtCodProdItem.setTabelaExterna( lcProdItem );
		txtCodProdItem.setName( "CODPROD" );		
		txtDescProdItem.setListaCampos( lcProdItem );

		// Same key fields as the header, so lcProdAcab2 always points at the header row currently
		// shown.
		lcProdAcab2.add( new GuardaCampo( txtCodProdAcab, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, true ) );
		lcProdAcab2.add( new GuardaCampo( txtSeqProdAcab, "SeqProd", "Sequência", ListaCampos.DB_PK, true ) );
		lcProdAcab2.add( new GuardaCampo( txtValor, "Valor", "Valor", ListaCampos.DB_SI, false ) );
		lcProdAcab2.add( new GuardaCampo( txtCodEmpOR, "CodEmpOR", "Cod.Empresa", ListaCampos.DB_SI, false ) );	
		lcProdAcab2.add( new GuardaCampo( txtCodFilialOR, "CodFilialOR", "Cod.Filial", ListaCampos.DB_SI, false ) );	
		lcProdAcab2.add( new GuardaCampo( txtTipoOrc, "TipoOrc", "Tipo Orc.", ListaCampos.DB_SI, false ) );	
		lcProdAcab2.add( new GuardaCampo( txtCodOrc, "CodOrc", "Cód.Orc.", ListaCampos.DB_SI, false ) );
		
		lcProdAcab2.montaSql( false, "PRODACABADO", "EQ" );

		// Header fields: product code and sequence are both marked DB_PF and form the key, and the
		// code also drives lcProdAcab through txtDescProdAcab.
		adicCampo( txtCodProdAcab, 7, 20, 80, 20, "CodProd", "Cód.Prod.", ListaCampos.DB_PF, txtDescProdAcab, true );
		adicDescFK( txtDescProdAcab, 90, 20, 397, 20, "DescProd", "Descrição do Produto" );
		adicCampo( txtSeqProdAcab, 490, 20, 90, 20, "SeqProd", "Sequência", ListaCampos.DB_PF, true );
		adicCampoInvisivel( txtRefProdAcab, "RefProd", "Ref.Prod.", ListaCampos.DB_SI, false );		
		adicCampo( txtDtEntrega, 583, 20, 80, 20, "DtEntrega", "Dt.Entrega", ListaCampos.DB_SI, true );
		adicCampo( txtHrEntrega, 666, 20, 80, 20, "HrEntrega", "Hora Entrega", ListaCampos.DB_SI, false );
		adicCampo( txtCodOrc, 749, 20, 80, 20, "CodOrc", "Cód.Orçam.", ListaCampos.DB_SI, false );
		adicCampo( txtQtd, 7, 60, 80, 20, "Qtd", "Quantidade", ListaCampos.DB_SI, true );
		adicCampo( txtDescProdAcabado, 90, 60, 397, 20, "DescProdAcabado", "Descrição do Produto acabado", ListaCampos.DB_SI, true );
		
		txtCodProdAcab.setName( "CODPROD" );		
		txtSeqProdAcab.setName( "SEQPROD" );	

		adic( btGerarOrc, 500, 55, 150, 30 );
		adic( btAbrirOrc, 660, 55, 150, 30 );		
	    adic( btGerarNFeMatPrima, 820, 55, 150, 30 );
	    adic( btGerarNFeProdAcab, 980, 55, 150, 30 );
	    
	    btGerarOrc.setToolTipText( "Gerar Orçamento." );
	    btGerarNFeMatPrima.setToolTipText( "Gerar a NFe dos ítens de Matéria prima." );	   	    
	    btGerarNFeProdAcab.setToolTipText( "Gerar a NFe do Produto acabado." );	    
		btAbrirOrc.setToolTipText( "Abrir Orçamento." );
		btImpPlanilha.setToolTipText( "Imprimir Planilha." );
		
		// Builds the header ListaCampos from the fields added since setListaCampos(lcCampos), then
		// switches panel and ListaCampos to the item area so the following adicCampo calls belong
		// to the items.
		setListaCampos( false, "PRODACABADO", "EQ" );
		lcCampos.setQueryInsert( false );
		setPainel( pinDet, pnDet );
		setListaCampos( lcDet );
		setNavegador( navRod );
		setAltDet( 110 );

		cbRMAAutoItProdAcab.setVlrString( "N" );
				
		// Item key CodItem cannot be edited; CodProdPD links each item to its raw-material product
		// through lcProdItem.
		adicCampo( txtCodItem, 7, 20, 40, 20, "CodItem", "Item", ListaCampos.DB_PK, true );
		adicCampo( txtCodProdItem, 50, 20, 80, 20, "CodProdPD", "Cód.Prod.", ListaCampos.DB_FK, txtDescProdItem, true );
		adicDescFK( txtDescProdItem, 133, 20, 327, 20, "DescProd", "Descrição do Produto de Matéria prima" );
		txtCodItem.setAtivo( false );
		
		// Labels and stored values pair by position: '<Selecione>' stores a single space, which
		// calcPreco treats as no type chosen.
		Vector<String> vLabsCtb2 = new Vector<String>();
		Vector<String> vValsCtb2 = new Vector<String>();
		vLabsCtb2.addElement( "<Selecione>" );
		vLabsCtb2.addElement( "Linear Quad." );
		vLabsCtb2.addElement( "Linear Unit." );
		vLabsCtb2.addElement( "Quadrado    " );
		vLabsCtb2.addElement( "Unitário    " );
		vLabsCtb2.addElement( "Gravação    " );
		vLabsCtb2.addElement( "Montagem    " );

		vValsCtb2.addElement( " " );
		vValsCtb2.addElement( "1" );
		vValsCtb2.addElement( "2" );
		vValsCtb2.addElement( "3" );
		vValsCtb2.addElement( "4" );
		vValsCtb2.addElement( "5" );
		vValsCtb2.addElement( "6" );

		cbTipoCalc = new JComboBoxPad( vLabsCtb2, vValsCtb2, JComboBoxPad.TP_STRING, 1, 0 );

		adicDB( cbTipoCalc, 463, 20, 110, 20, "TipoCalc", "Tipo Calculo", false );
				
		adicCampo( txtTamVertiIt, 576, 20, 80, 20, "TamVertiIt", "Altura(cm)", ListaCampos.DB_SI, false );		
		adicCampo( txtTamHorizIt, 659, 20, 80, 20, "TamHorizIt", "Largura(cm)", ListaCampos.DB_SI, false );		
		adicCampo( txtTempoIt, 742, 20, 80, 20, "TempoIt", "Tempo", ListaCampos.DB_SI, false );		
		adicCampo( txtPrecoPeca, 825, 20, 80, 20, "PrecoPeca", "Preço Peça", ListaCampos.DB_SI, false );		
		
		adicCampo( txtQtdIt, 7, 60, 80, 20, "QtdIt", "Qtd.", ListaCampos.DB_SI, true );
		adicCampo( txtValorUnitIt, 90, 60, 80, 20, "ValorUnitIt", "Valor Unit.", ListaCampos.DB_SI, false );
		adicCampo( txtValorIt, 173, 60, 80, 20, "ValorIt", "Valor Total", ListaCampos.DB_SI, false );
		
		// Builds the item ListaCampos on ITPRODACABADO; rows are ordered by CodItem.
		setListaCampos( true, "ITPRODACABADO", "EQ" );

		lcDet.setOrdem( "CodItem" );
		lcDet.setQueryInsert( false );
		
		// The item product field is renamed to CodProd only after the item query has been built
		// with CodProdPD.
		txtCodProdItem.setNomeCampo("CodProd");

		// The grid built here has its nine columns, index 0 to 8, sized below.
		montaTab();

		tab.setTamColuna( 35, 0 );
		tab.setTamColuna( 80, 1 );
		tab.setTamColuna( 340, 2 );
		tab.setTamColuna( 80, 3 );
		tab.setTamColuna( 80, 4 );
		tab.setTamColuna( 80, 5 );
		tab.setTamColuna( 80, 6 );
		tab.setTamColuna( 80, 7 );
		tab.setTamColuna( 80, 8 );

		// The value panel is added only for users with manager permission; the same flag disables
		// direct printing at the end of the constructor.
		if ( Aplicativo.bPermicoesGeren ) {
			pinTot.adic( new JLabelPad( "Valor do Produto" ), 7, 0, 190, 20 );
			pinTot.adic( txtValor, 7, 20, 190, 40 );

			txtValor.setFont( fntTotalItem );
			txtValor.setForeground( Color.BLUE );
	    }

		// calculos
        cbTipoCalc.addComboBoxListener( this );
        // Leaving the quantity field recalculates the item price, while the combo listener sets
        // which dimension fields accept input.
        txtQtdIt.addFocusListener( this );

		// Eventos
		btImp.addActionListener( this );
		btImpPlanilha.addActionListener( this );
		btPrevimp.addActionListener( this );
		btCalcPrc.addActionListener( this );
		btSalvar.addActionListener( this );
		btGerarOrc.addActionListener( this );
		btGerarNFeMatPrima.addActionListener( this );
		btGerarNFeProdAcab.addActionListener( this );		
		btAbrirOrc.addActionListener( this );

		setImprimir( true );

		// Header and item ListaCampos both report loads, posts, inserts and deletes here; the
		// handlers tell them apart with getListaCampos.
		lcCampos.addPostListener( this );
		lcCampos.addCarregaListener( this );
		lcCampos.addInsertListener( this );
		lcCampos.addDeleteListener( this );
		
		lcDet.addCarregaListener( this );
		lcDet.addPostListener( this );
		lcDet.addInsertListener( this );
		lcDet.addDeleteListener( this );
		
		lcProdAcab.addCarregaListener( this );
		lcProdItem.addCarregaListener( this );		
		lcUnid.addCarregaListener(this);	

		// Reference, unit value and total are looked up or computed, so they start disabled;
		// valorAlterado enables the unit value only for Montagem.
		txtRefProdAcab.setAtivo( false );
		txtValorUnitIt.setAtivo( false );
		txtValorIt.setAtivo( false );

		// Enabled later by afterCarrega only when the item product's RMA flag is 'S'.
		cbRMAAutoItProdAcab.setEnabled( false );

		// Binds each navigator to its ListaCampos in both directions: navRod moves through items
		// and nav through headers.
		navRod.setListaCampos( lcDet );
		lcDet.setNavegador( navRod );

		nav.setListaCampos( lcCampos );
		lcCampos.setNavegador( nav );

		if ( !Aplicativo.bPermicoesGeren ) { 
			btImp.setEnabled( false );
		}
	}
	/**
	 * Sums quantity times unit cost over the structure items of the finished product. The unit
	 * cost is the latest purchase price of the item product, from purchases whose movement type
	 * has TIPOMOV 'CP' and ESTOQTIPOMOV 'S'. Without such a purchase, the average cost from
	 * EQPRODUTOSP01 is used instead. Example: items of quantity 2 at 5.00 and 1 at 3.50 give
	 * 13.50.
	 */
	private void getCustoMateriaPrima() {
		
		StringBuilder sSQL = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			//Calcular o custo da matéria prima com base na estrutura (BOM) 
			//do produto acabado...
			sSQL.append( "SELECT SUM( ITE.QTDITEST * COALESCE( ");
			//Preço da última compra; quando não houver, usa o custo médio de EQPRODUTOSP01.
			sSQL.append( "( SELECT FIRST 1 IT.PRECOITCOMPRA FROM CPCOMPRA C, CPITCOMPRA IT, EQTIPOMOV TM ");
			sSQL.append( "WHERE C.CODEMP=IT.CODEMP AND C.CODFILIAL=IT.CODFILIAL AND C.CODCOMPRA=IT.CODCOMPRA ");
				sSQL.append( "AND IT.CODEMP=ITE.CODEMPPD AND IT.CODFILIAL=ITE.CODFILIALPD AND IT.CODPROD=ITE.CODPRODPD ");
				sSQL.append( "AND TM.CODEMP=C.CODEMPTM AND TM.CODFILIAL=C.CODFILIALTM AND TM.CODTIPOMOV=C.CODTIPOMOV ");
				sSQL.append( "AND TM.TIPOMOV IN ('CP') AND TM.ESTOQTIPOMOV='S' ");
				// Newest first by entry date, then purchase code, then item line, so FIRST 1 takes
				// the latest purchase line.
				sSQL.append( "ORDER BY C.DTENTCOMPRA DESC, C.CODCOMPRA DESC, IT.CODITCOMPRA DESC ) ");
				sSQL.append( ", ( SELECT NCUSTOMPM FROM EQPRODUTOSP01( ITE.CODEMPPD,ITE.CODFILIALPD,ITE.CODPRODPD,");
				sSQL.append( "ITE.CODEMPPD,ITE.CODPRODPD,P.CODALMOX ) ) ) ) ");
			sSQL.append( "FROM PPESTRUTURA E, PPITESTRUTURA ITE, EQPRODUTO P ");
				// Parameters in order: finished product, company, filial of EQPRODACABADO, and
				// txtCodItem bound as SEQEST.
				sSQL.append( "WHERE E.CODPROD=? AND E.CODEMP=? AND E.CODFILIAL=? AND E.SEQEST=? ");
				sSQL.append( "AND ITE.CODPROD=E.CODPROD AND ITE.SEQEST=E.SEQEST ");
				sSQL.append( "AND ITE.CODEMP=E.CODEMP AND ITE.CODFILIAL=E.CODFILIAL ");
				sSQL.append( "AND P.CODPROD=ITE.CODPRODPD AND P.CODEMP=ITE.CODEMPPD AND P.CODFILIAL=ITE.CODFILIALPD ");
	
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, txtCodProdAcab.getVlrInteger() );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "EQPRODACABADO" ) );
			ps.setInt( 4, txtCodItem.getVlrInteger() );
	
			rs = ps.executeQuery();
	
			// No row leaves the cost field unchanged. A null sum, as when no structure rows match,
			// shows a message and sets the cost to zero.
			if ( rs.next() ) {
				if ( rs.getString( 1 ) != null ) {
					txtCustoMatPrima.setVlrBigDecimal( rs.getBigDecimal( 1 ) );
				}
				else {
					Funcoes.mensagemInforma( this, "Não calculado valor da matéria prima!" );
					txtCustoMatPrima.setVlrBigDecimal( new BigDecimal( 0 ) );
				}
			}
		}
		catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao buscar valor da Matéria Prima!\n" + err.getMessage(), true, con, err );
		}
	}

	/**
	 * Adds fixed-cost and other-cost shares to the raw-material cost, then applies the retail and
	 * wholesale markups to that total; each markup runs only when its percentage is filled.
	 * Example: cost 100.00 with fixed 10% and other 0% gives 110.00, and a retail markup of 30%
	 * adds 33.00 for 143.00.
	 */
	public void calcPrecos() {

		BigDecimal bVlrCustos = new BigDecimal( 0 );
		BigDecimal bVlrCustoFixo = new BigDecimal( 0 );
		BigDecimal bVlrOutrosCustos = new BigDecimal( 0 );
		BigDecimal bVlrLucroVare = new BigDecimal( 0 );
		BigDecimal bVlrLucroAtac = new BigDecimal( 0 );
		boolean bPrcVarejo = false;
		boolean bPrcAtacado = false;
		
		if ( ( txtCustoMatPrima.getVlrString() == null ) || ( txtCustoMatPrima.getVlrString().equals( "" ) ) ) {
			Funcoes.mensagemInforma( this, "O Valor da Matéria Prima não foi calculado!" );
		}
		else {
			
			if ( ( txtPercLucroVare.getVlrString() == null ) || ( txtPercLucroVare.getVlrString().equals( "" ) ) ) {
				Funcoes.mensagemInforma( this, "O % de lucro do varejo não foi informado!\n O calculo não será efetuado para o preço de varejo." );
				bPrcVarejo = false;
			}
			else { bPrcVarejo = true; }
			if ( ( txtPercLucroAtac.getVlrString() == null ) || ( txtPercLucroAtac.getVlrString().equals( "" ) ) ) {
				Funcoes.mensagemInforma( this, "O % de lucro do atacado não foi informado!\n O calculo não será efetuado para o preço de atacado." );
				bPrcAtacado = false;
			}
			else { bPrcAtacado = true; }

			// A percentage of zero or less keeps its share at zero; each share is rounded half-up
			// to two places before it is added.
			if ( txtPercCustoFixo.getVlrDouble().doubleValue() > 0.00 ) {
				bVlrCustoFixo = txtCustoMatPrima.getVlrBigDecimal().multiply( txtPercCustoFixo.getVlrBigDecimal() ).divide( new BigDecimal( 100 ) ).setScale( 2, RoundingMode.HALF_UP );
			}
			if ( txtPercOutrosCustos.getVlrDouble().doubleValue() > 0.00 ) {
				bVlrOutrosCustos = txtCustoMatPrima.getVlrBigDecimal().multiply( txtPercOutrosCustos.getVlrBigDecimal() ).divide( new BigDecimal( 100 ) ).setScale( 2, RoundingMode.HALF_UP );
			}
			bVlrCustos = txtCustoMatPrima.getVlrBigDecimal().add( bVlrCustoFixo).add( bVlrOutrosCustos ); 

			if ( bPrcVarejo ) {			
				bVlrLucroVare = bVlrCustos.multiply( txtPercLucroVare.getVlrBigDecimal() ).divide( new BigDecimal( 100 ) ).setScale( 2, RoundingMode.HALF_UP );
				txtPrcCalcVare.setVlrBigDecimal( bVlrCustos.add( bVlrLucroVare ) );
			}
			if ( bPrcAtacado ) {
				bVlrLucroAtac = bVlrCustos.multiply( txtPercLucroAtac.getVlrBigDecimal() ).divide( new BigDecimal( 100 ) ).setScale( 2, RoundingMode.HALF_UP );
				txtPrcCalcAtac.setVlrBigDecimal( bVlrCustos.add( bVlrLucroAtac ) );
			}
		}
	}
	/**
	 * Writes the calculated retail and wholesale prices and both markups to the finished product
	 * in EQPRODUTO, then copies the prices into the lookup fields so the screen shows them without
	 * a reload. Errors are shown in a dialog and the method returns normally.
	 */
	private void salvarPrecos() {

		PreparedStatement ps =null;
		StringBuffer sSQL = null;
		
		try{
			sSQL = new StringBuffer();
			sSQL.append( "UPDATE EQPRODUTO SET " );
			sSQL.append( "PRECOBASEPROD=?, PRECOATACADO=?, ");
			sSQL.append( "PERCLUCROVARE=?, PERCLUCROATAC=? " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? "  );

			ps = con.prepareStatement( sSQL.toString() );
			ps.setBigDecimal( 1, txtPrcCalcVare.getVlrBigDecimal() );
			ps.setBigDecimal( 2, txtPrcCalcAtac.getVlrBigDecimal() );
			ps.setBigDecimal( 3, txtPercLucroVare.getVlrBigDecimal() );
			ps.setBigDecimal( 4, txtPercLucroAtac.getVlrBigDecimal() );

			ps.setInt( 5, Aplicativo.iCodEmp );
			ps.setInt( 6, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 7, txtCodProdAcab.getVlrInteger() );
			ps.executeUpdate();
			
			txtPrecoBaseProd.setVlrBigDecimal( txtPrcCalcVare.getVlrBigDecimal() );
			txtPrecoAtacProd.setVlrBigDecimal( txtPrcCalcAtac.getVlrBigDecimal() );

			ps = null;
			sSQL = null;
			
		} catch(SQLException err){
			Funcoes.mensagemErro( this,"SQL Erro ao salvar preços do Produto!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
	    	ps = null;
	    	sSQL = null;
	    }
	    catch (Exception err){
	      Funcoes.mensagemErro( this,"Erro ao salvar preços no Produto!\n" + err.getMessage(), true, con, err );
	      err.printStackTrace();
	      ps = null;
	      sSQL = null;
	    } finally{
	      ps = null;
	      sSQL = null;
	    }
	}
	/**
	 * Fills the OPRM01 Jasper layout with the current header key, company and filials. It then
	 * either opens a preview dialog or prints directly through JasperPrintManager with the print
	 * dialog shown. sPlanilha reaches the report as PLANILHA: 'S' from the spreadsheet button, 'N'
	 * from the other buttons.
	 */
	private void imprimir( boolean bVisualizar, String sPlanilha ) {

		EPrinterJob dlGr = null;
		HashMap<String, Object> hParam = new HashMap<String, Object>();

		hParam.put( "CODPROD", txtCodProdAcab.getVlrInteger() );
		hParam.put( "SEQPROD", txtSeqProdAcab.getVlrInteger() );
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "EQPRODACABADO" ) );
		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		hParam.put( "CODFILIALPF", ListaCampos.getMasterFilial("SGPREFERE1"));
		hParam.put( "CIDADEDIAMESANO", Funcoes.getCidadeDiaMesAnoExtenso(Funcoes.getCidadeFilial(con), new Date()));
		hParam.put( "TITULO", "ORDEM DE PRODUÇÃO" );
		hParam.put( "SUBREPORT_DIR", "erp/layout/op/" );
		hParam.put( "PLANILHA", sPlanilha ); 

		dlGr = new EPrinterJob( "/erp/layout/op/OPRM01.jasper", "ORDEM DE PRODUÇÃO", null, this, hParam, con );

		if ( bVisualizar ) {
			dlGr.setVisible( true );
		} else {
			try {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão da Ordem de Produção!" + err.getMessage(), true, con, err );
			}
		}
	}

	/**
	 * Loads PERCPRECOCUSTO into the fixed-cost field and zeroes the other-costs field; with no
	 * preference row both keep their values. Commits when auto-commit is off, ending the read
	 * transaction.
	 */
	private void prefs() {
       StringBuffer sSQL = new StringBuffer();
	   PreparedStatement ps =null;
	   ResultSet rs = null;

	   try{

		   sSQL.append( "SELECT COALESCE(PERCPRECOCUSTO,0) " );
		   sSQL.append( "FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );

		   ps = con.prepareStatement(sSQL.toString());

		   ps.setInt(1,Aplicativo.iCodEmp);
		   ps.setInt(2,ListaCampos.getMasterFilial("SGPREFERE1"));

		   rs = ps.executeQuery();

		   if (rs.next()){
			 txtPercCustoFixo.setVlrBigDecimal( rs.getBigDecimal( 1 ) );
			 txtPercOutrosCustos.setVlrBigDecimal( new BigDecimal( 0 ) );
		   }

		   rs.close();
		   ps.close();

		   if(!con.getAutoCommit())
	            con.commit();
	   } catch(SQLException err) {
		   err.printStackTrace();
		   Funcoes.mensagemErro(this,"Erro de SQL ao carregar a tabela PREFERE1!\n" + err.getMessage(), true, con, err);
		   rs = null;
		   ps = null;
	   } catch(Exception err)  {
		   err.printStackTrace();
		   Funcoes.mensagemErro(this,"Erro ao carregar a tabela PREFERE1!\n" + err.getMessage(), true, con, err);
		   rs = null;
		   ps = null;
      } finally {
           rs = null;
           ps = null;
      }
	}

	/**
	 * Proposes MAX(SEQPROD)+1 for the chosen product. With no rows MAX is null, getInt returns 0
	 * and the sequence becomes 1; with sequences 1, 2 and 5 it becomes 6.
	 */
	private void getProxSeq() {
		StringBuffer sSQL = new StringBuffer();
		PreparedStatement ps =null;
		ResultSet rs = null;

		try{

			sSQL.append( "SELECT MAX(SEQPROD) " );
			sSQL.append( "FROM EQPRODACABADO WHERE CODPROD=? AND CODFILIAL=? AND CODEMP=?" );

			ps = con.prepareStatement(sSQL.toString());

			ps.setInt(1,txtCodProdAcab.getVlrInteger());
			ps.setInt(2,ListaCampos.getMasterFilial("EQPRODACABADO"));
			ps.setInt(3,Aplicativo.iCodEmp);

			rs = ps.executeQuery();

			if (rs.next()){
				txtSeqProdAcab.setVlrInteger( rs.getInt( 1 ) + 1 );
			}

			rs.close();
			ps.close();

			if(!con.getAutoCommit())
		    	con.commit();

		} catch(Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this,"Erro consultar nova Sequência!\n" + err.getMessage(), true, con, err);
			rs = null;
			ps = null;
		} finally {
           rs = null;
           ps = null;
		}
	}

	/**
	 * Creates a budget with a single item for the finished product, numbered one above
	 * Funcoes.getUltimoCod. Total and net value are txtValor times txtQtd, e.g. 12.50 × 4 = 50.00
	 * with no discount. The note records product and sequence, and the item specification is the
	 * finished-product description. The budget link is then stored in the header row and the
	 * budget is opened.
	 */
	public void gerarOrcamento() {
		
		try {
			
			int iCodOrc = Funcoes.getUltimoCod(con).intValue() + 1;
			FuncoesOrcamentos.inserirOrc( con,
					iCodOrc, //código orcamento
					Funcoes.dateToSQLDate( new Date() ),
					Funcoes.dateToSQLDate( new Date() ),
					"*", //nome novo
					0, //qtd
					1, //codvend
					1, //codpag
					1, //codredes
					txtValor.getVlrBigDecimal().multiply( txtQtd.getVlrBigDecimal() ), //valor total
				    new BigDecimal( "0" ), //vlrdesc
				    txtValor.getVlrBigDecimal().multiply( txtQtd.getVlrBigDecimal() ), //vlrliq 
				    "N",  //revisado
				    0,    //codrep
					"Prod.: " + txtCodProdAcab.getVlrString() + " - Seq.: " + txtSeqProdAcab.getVlrString() );
			// The single item always gets number 1.
			int iCodItOrc = 1;
			FuncoesOrcamentos.inserirItens( con,
					iCodOrc, // Código do orçamento
					iCodItOrc, // Código item
					txtCodProdAcab.getVlrInteger(), //Código do produto (lcProdAcab) 
					txtQtd.getVlrBigDecimal(), // Qtd
					txtValor.getVlrBigDecimal(), //VlrUnit 
					new BigDecimal( "0" ), //VlrDesc 
					new BigDecimal( "0" ), //AliqIPI
					txtValor.getVlrBigDecimal().multiply( txtQtd.getVlrBigDecimal() ), //vlrTotal 
					txtValor.getVlrBigDecimal().multiply( txtQtd.getVlrBigDecimal() ), //vlrLiq 
					txtDescProdAcabado.getVlrString() ); // Especificação
			
			// Edit mode is entered before the link fields are set, and the post runs only if
			// lcProdAcab2 really is in edit mode.
			lcProdAcab2.edit();
			txtCodEmpOR.setVlrInteger( Aplicativo.iCodEmp  );
			txtCodFilialOR.setVlrInteger( Aplicativo.iCodFilial  );
			txtTipoOrc.setVlrString( "O" );
			txtCodOrc.setVlrInteger( iCodOrc );
			
			if ( lcProdAcab2.getStatus() == ListaCampos.LCS_EDIT ) {
				
				Funcoes.mensagemTemp( "Atualizando Produto Acabado...", "Sistema", 2 );
				lcProdAcab2.post();
			}
			
			Funcoes.mensagemInforma( this, "Orçamento Nº " + iCodOrc + " gerado!" );
			// Abre a tela do orçamento gerado
			abrirOrcamento( iCodOrc );
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro gerando Orçamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Opens the budget screen on the given code only when no budget screen is open yet; otherwise
	 * nothing happens. The screen is registered with fPrim before exec loads the budget.
	 */
	public void abrirOrcamento( int iCodOrc ) {
		try {
			if( ! fPrim.temTela("Orcamento") ) {

				EOrcamentoSimpl tela = new EOrcamentoSimpl();

				fPrim.criatela( "Orcamento",tela ,con );
				
				tela.exec( iCodOrc );
			}
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro abrindo Orçamento!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}		
	}
	
	/**
	 * Computes item unit value and total from cbTipoCalc. Piece price and quantity are required,
	 * and each missing input stops with a message and focus on that field. For types 1 to 6 the
	 * total is unit value times quantity.
	 */
	public void calcPreco() {

		bCalcOk = false;

		if ( txtPrecoPeca.getVlrString().trim().equals( "" ) ) {
			Funcoes.mensagemErro( this, "O campo 'Preço Peça' é de preenchimento obrigatório!" );
			txtCodProdItem.requestFocus();
			return;
		}

		if ( txtQtdIt.getVlrString().trim().equals( "" ) ) {
			Funcoes.mensagemErro( this, "O campo 'Quantidade' é de preenchimento obrigatório!" );
			txtQtdIt.requestFocus();
			return;
		}
		
		if ( cbTipoCalc.getVlrString().compareTo( "1" ) == 0 ) {

			if ( txtTamVertiIt.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo 'Tamanho Vertical' é de preenchimento obrigatório!" );
				txtTamVertiIt.requestFocus();
				return;
			}

			if ( txtTamHorizIt.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo 'Tamanho Horizontal' é de preenchimento obrigatório!" );
				txtTamHorizIt.requestFocus();
				return;
			}

			// Linear Quad.: perimeter in metres times piece price. Example: 50 cm high and 30 cm
			// wide give (100 + 60)/100 = 1.6; at price 10 that is 16.00 per unit, and quantity 3
			// gives 48.00.
			txtValorUnitIt.setVlrBigDecimal( new BigDecimal( ( ( ( ( txtTamVertiIt.getVlrDouble().doubleValue() * 2 ) + ( txtTamHorizIt.getVlrDouble().doubleValue() * 2 ) ) ) / 100 ) * txtPrecoPeca.getVlrDouble().doubleValue() ) );

			txtValorIt.setVlrBigDecimal( new BigDecimal( ( txtValorUnitIt.getVlrDouble().doubleValue() * txtQtdIt.getVlrDouble().doubleValue() ) ) );
		}
		else if ( cbTipoCalc.getVlrString().compareTo( "2" ) == 0 ) {

			if ( txtTamHorizIt.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo 'Tamanho Horizontal' é de preenchimento obrigatório!" );
				txtTamHorizIt.requestFocus();
				return;
			}

			// Linear Unit.: width in metres times price, so 120 cm at 10 gives 12.00.
			txtValorUnitIt.setVlrBigDecimal( new BigDecimal( ( txtTamHorizIt.getVlrDouble().doubleValue() / 100 ) * txtPrecoPeca.getVlrDouble().doubleValue() ) );

			txtValorIt.setVlrBigDecimal( new BigDecimal( ( txtValorUnitIt.getVlrDouble().doubleValue() * txtQtdIt.getVlrDouble().doubleValue() ) ) );
		}
		else if ( cbTipoCalc.getVlrString().compareTo( "3" ) == 0 ) {

			if ( txtTamVertiIt.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo 'Tamanho Vertical' é de preenchimento obrigatório!" );
				txtTamVertiIt.requestFocus();
				return;
			}

			if ( txtTamHorizIt.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo 'Tamanho Horizontal' é de preenchimento obrigatório!" );
				txtTamHorizIt.requestFocus();
				return;
			}
			
			// Quadrado: area in square metres times price, so 50 cm × 30 cm = 0.15 at 10 gives
			// 1.50.
			txtValorUnitIt.setVlrBigDecimal( new BigDecimal( ( ( ( txtTamVertiIt.getVlrDouble().doubleValue() / 100 ) * ( txtTamHorizIt.getVlrDouble().doubleValue() / 100 ) ) * txtPrecoPeca.getVlrDouble().doubleValue() ) ) );
			
			txtValorIt.setVlrBigDecimal( new BigDecimal( ( txtValorUnitIt.getVlrDouble().doubleValue() * txtQtdIt.getVlrDouble().doubleValue() ) ) );
		}
		else if ( cbTipoCalc.getVlrString().compareTo( "4" ) == 0) {
			// Unitário: the unit value is the piece price itself.
			txtValorUnitIt.setVlrBigDecimal( new BigDecimal( ( txtPrecoPeca.getVlrDouble().doubleValue() ) ) );
			
			txtValorIt.setVlrBigDecimal( new BigDecimal( ( txtValorUnitIt.getVlrDouble().doubleValue() * txtQtdIt.getVlrDouble().doubleValue() ) ) );
		}
		else if ( cbTipoCalc.getVlrString().compareTo( "5" ) == 0) {
			// Gravação: price times time, so 10 × 2.5 gives 25.00.
			txtValorUnitIt.setVlrBigDecimal( new BigDecimal( ( txtPrecoPeca.getVlrDouble().doubleValue() * txtTempoIt.getVlrDouble().doubleValue() ) ) );
			
			txtValorIt.setVlrBigDecimal( new BigDecimal( ( txtValorUnitIt.getVlrDouble().doubleValue() * txtQtdIt.getVlrDouble().doubleValue() ) ) );
		} 
		else if ( cbTipoCalc.getVlrString().compareTo( "6" ) == 0) {

			// Montagem keeps a unit value typed by the user and falls back to the piece price only
			// when it is empty.
			if ( txtValorUnitIt.getVlrString().equals( "" ) ) {
				txtValorUnitIt.setVlrBigDecimal( new BigDecimal( ( txtPrecoPeca.getVlrDouble().doubleValue() ) ) );
			}

			txtValorIt.setVlrBigDecimal( new BigDecimal( ( txtValorUnitIt.getVlrDouble().doubleValue() * txtQtdIt.getVlrDouble().doubleValue() ) ) );
		}
		
		// '<Selecione>' stores a space that trims to empty, so without a type nothing is computed
		// and bCalcOk stays false.
		bCalcOk = ! cbTipoCalc.getVlrString().trim().equals( "" );
	}
	/**
	 * The base screen gets the connection first because prefs queries through con; every lookup
	 * then shares it.
	 */
	public void setConexao(Connection cn) {

		super.setConexao( cn );
		lcProdAcab.setConexao( cn );
		lcProdAcab2.setConexao( cn );
		lcProdItem.setConexao( cn );
		lcUnid.setConexao( cn );			
		prefs();
	}

	/**
	 * Escape clicks the exit button. Enter on the quantity posts the item after a successful
	 * calculation, except for Montagem, where Enter on the unit value does it. Enter on the total
	 * posts without recalculating. When lcDet is still in insert mode after the post, the fields
	 * are cleared and a fresh item starts at the product code.
	 */
	public void keyPressed( KeyEvent kevt ) {
    	
		if ( kevt.getKeyCode() == KeyEvent.VK_ESCAPE ) {
	    	btSair.doClick();
	    }
		if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
			
			if ( kevt.getSource() == txtQtdIt ) {
				// Montagem waits for the unit value, so Enter on quantity does nothing there.
				if ( ! cbTipoCalc.getVlrString().equals( "6" ) ) {
					calcPreco();
					if ( bCalcOk ) {
						lcDet.post();
					}
					if ( bCalcOk && lcDet.getStatus() == ListaCampos.LCS_INSERT ) {
						lcDet.limpaCampos( true );
						lcDet.setState( -1 );
						lcDet.edit();
						txtCodProdItem.requestFocus();
					}
				}
			}
			if ( kevt.getSource() == txtValorUnitIt ) {
				calcPreco();
				if ( bCalcOk ) {
					lcDet.post();
				}
				if ( bCalcOk && lcDet.getStatus() == ListaCampos.LCS_INSERT ) {
					lcDet.limpaCampos( true );
					lcDet.setState( -1 );
					lcDet.edit();
					txtCodProdItem.requestFocus();
				}
			}
			else if ( kevt.getSource() == txtValorIt ) {
				lcDet.post();
				if ( lcDet.getStatus() == ListaCampos.LCS_INSERT ) {
					lcDet.limpaCampos( true );
					lcDet.setState( -1 );
					lcDet.edit();
					txtCodProdItem.requestFocus();
				}
			}
		}
		
		// The base class still handles every key after this.
		super.keyPressed( kevt );
	}

	public void actionPerformed(ActionEvent ae) {

		if ( ae.getSource() == btPrevimp ) {
			imprimir( true, "N" );
		}
		else if ( ae.getSource() == btImp ) {
			imprimir( false, "N" );
		}
		else if ( ae.getSource() == btImpPlanilha ) {
			imprimir( true, "S" );
		}
		else if ( ae.getSource() == btAbrirOrc ) {
			
			abrirOrcamento( txtCodOrc.getVlrInteger() );
		}
		else if ( ae.getSource() == btGerarOrc ) {
			
			// A filled budget code means one was generated before, so a second one needs
			// confirmation, defaulting to No.
			if ( txtCodOrc.getVlrString().length() > 0 ) {
				if ( Funcoes.mensagemConfirma( this, "Orçamento já gerado!\nTem certeza que deseja gerar outro Orçamento?", "N" ) == JOptionPane.YES_OPTION ) {
					gerarOrcamento();
				}
			}
			else {
				gerarOrcamento();
			}
		}
		else if ( ae.getSource() == btGerarNFeMatPrima ) {
			
			if ( Funcoes.mensagemConfirma( this, "Tem certeza que deseja gerar a NFe das Matérias primas?", "N" ) == JOptionPane.YES_OPTION ) {
				Funcoes.mensagemInforma( this, "Rotina em desenvolvimento!!" );
			}
		}
		else if ( ae.getSource() == btGerarNFeProdAcab ) {
			
			if ( Funcoes.mensagemConfirma( this, "Tem certeza que deseja gerar a NFe do Produto acabado?", "N" ) == JOptionPane.YES_OPTION ) {
				Funcoes.mensagemInforma( this, "Rotina em desenvolvimento!!" );
			}
		}
		// Every event, including the print buttons handled above, is also passed on to the base
		// class.
		super.actionPerformed( ae );
	}


	public void stateChanged( ChangeEvent cevt ) {
	}

	public void afterCarrega( CarregaEvent cevt ){

		// The RMA checkbox follows the item product's RMA flag.
		if (cevt.getListaCampos() == lcProdItem ) {
			String sRma =  txtRMA.getVlrString();
			if (sRma.equals( "S" ) ) {
				cbRMAAutoItProdAcab.setEnabled( true );
			}
			else {
				cbRMAAutoItProdAcab.setEnabled( false );
			}
		}
		
		else if ( cevt.getListaCampos() == lcProdAcab ) {
			// A product lookup fills the finished-product description and reference only when
			// empty, so a typed description is kept; an empty sequence gets the next free one.
			if ( txtDescProdAcabado.getVlrString().equals( "" ) ) {
				txtDescProdAcabado.setVlrString( txtDescProdAcab.getVlrString() );		
				txtRefProdAcabado.setVlrString( txtRefProdAcab.getVlrString() );	
			}
			if ( txtSeqProdAcab.getVlrString().equals( "" ) ) {
				getProxSeq();
			}			
			txtSeqProdAcab.requestFocus();
		}
		else if ( cevt.getListaCampos() == lcCampos ) {
			
			// Loading a header reloads lcProdAcab2 so its value and budget link show.
			lcProdAcab2.carregaDados();
			
		}
		
		// Separate check: a unit load sets the decimal places of the min and max fields to the
		// unit's CasasDec.
		if ( cevt.getListaCampos() == lcUnid ) {
			txtVlrMin.setDecimal( txtCasasDec.getVlrInteger() );
			txtVlrMax.setDecimal( txtCasasDec.getVlrInteger() );
		}
	}

	public void beforeCarrega( CarregaEvent cevt ) {
	}

	/**
	 * After a header or item post, lcProdAcab2 rereads the header row so txtValor and the budget
	 * fields show what was stored.
	 */
	public void afterPost( PostEvent pevt ) {
		
		if ( pevt.getListaCampos() == lcCampos ) {
			
			lcProdAcab2.carregaDados();
		
		}
		else if ( pevt.getListaCampos() == lcDet ) {

			lcProdAcab2.carregaDados();	
		}
	}

	public void beforePost( PostEvent pevt ) {
		super.beforePost( pevt );
    }

	public void beforeInsert( InsertEvent ievt ) {
	}

	/**
	 * A new header starts with quantity 1 and the description and reference taken from the current
	 * lookup, with focus on delivery date; a new item starts with quantity 1 and focus on its
	 * product.
	 */
	public void afterInsert( InsertEvent ievt ) {
		
		if ( ievt.getListaCampos() == lcCampos ) {
			
			txtQtd.setVlrInteger( 1 );
			txtDescProdAcabado.setVlrString( txtDescProdAcab.getVlrString() );	
			txtRefProdAcabado.setVlrString( txtRefProdAcab.getVlrString() );			
			txtDtEntrega.requestFocus();
		} 
		else if ( ievt.getListaCampos() == lcDet ) {
			
			txtQtdIt.setVlrInteger( 1 );
			txtCodProdItem.requestFocus();
		}
	}

	public void focusGained( FocusEvent focusEvent ) {
	}

	/**
	 * Recalculates without posting; posting happens only through Enter in keyPressed.
	 */
	public void focusLost( FocusEvent fevt ) {
		
		if ( fevt.getSource() == txtQtdIt ) {
			calcPreco();
		}
	}

	/**
	 * Each type clears the dimension and time fields and enables only the inputs its formula in
	 * calcPreco reads; the unit value stays disabled except for Montagem.
	 */
	public void valorAlterado( JComboBoxEvent evt ) {
		
		if ( evt.getComboBoxPad() == cbTipoCalc  ) {

			txtValorUnitIt.setAtivo( false );
			
			if ( cbTipoCalc.getVlrString().equals( "1" ) ) { //Tipo calculo Linear Quad.
				txtTamVertiIt.setVlrString( "" );
				txtTamHorizIt.setVlrString( "" );
				txtTempoIt.setVlrString( "" );
				txtTamVertiIt.setAtivo( true );
				txtTamHorizIt.setAtivo( true );
				txtTempoIt.setAtivo( false );
				txtTamVertiIt.requestFocus();
			}
			else if ( cbTipoCalc.getVlrString().equals( "2" ) ) { //Tipo calculo Linear Unit.
				// Linear Unit. sets height to 1 and locks it, since its formula reads only the
				// width.
				txtTamVertiIt.setVlrString( "1" );
				txtTamHorizIt.setVlrString( "" );
				txtTempoIt.setVlrString( "" );
				txtTamVertiIt.setAtivo( false );
				txtTamHorizIt.setAtivo( true );
				txtTempoIt.setAtivo( false );
				txtTamHorizIt.requestFocus();
			}
			else if ( cbTipoCalc.getVlrString().equals( "3" ) ) { //Tipo calculo Quadrado
				txtTamVertiIt.setVlrString( "" );
				txtTamHorizIt.setVlrString( "" );
				txtTempoIt.setVlrString( "" );
				txtTamVertiIt.setAtivo( true );
				txtTamHorizIt.setAtivo( true );
				txtTempoIt.setAtivo( false );
				txtTamVertiIt.requestFocus();
			}
			else if ( cbTipoCalc.getVlrString().equals( "4" ) ) { //Tipo calculo Unitário
				txtTamVertiIt.setVlrString( "" );
				txtTamHorizIt.setVlrString( "" );
				txtTempoIt.setVlrString( "" );
				txtTamVertiIt.setAtivo( false );
				txtTamHorizIt.setAtivo( false );
				txtTempoIt.setAtivo( false );
				txtQtdIt.requestFocus();
			}
			else if ( cbTipoCalc.getVlrString().equals( "5" ) ) { //Tipo calculo Gravação
				txtTamVertiIt.setVlrString( "" );
				txtTamHorizIt.setVlrString( "" );
				txtTempoIt.setVlrString( "" );
				txtTamVertiIt.setAtivo( false );
				txtTamHorizIt.setAtivo( false );
				txtTempoIt.setAtivo( true );
				txtTempoIt.requestFocus();
			}
			else if ( cbTipoCalc.getVlrString().equals( "6" ) ) { //Tipo calculo Montagem
				txtTamVertiIt.setVlrString( "" );
				txtTamHorizIt.setVlrString( "" );
				txtTempoIt.setVlrString( "" );
				txtTamVertiIt.setAtivo( false );
				txtTamHorizIt.setAtivo( false );
				txtTempoIt.setAtivo( false );
				
				txtValorUnitIt.setAtivo( true );
				txtQtdIt.requestFocus();
			}			
			
		}	
	} // fim procedimento: Tipo de calculo.

	public void beforeDelete( DeleteEvent devt ) {
	}

	/**
	 * Deleting an item rereads the header row through lcProdAcab2; header deletes trigger nothing
	 * here.
	 */
	public void afterDelete( DeleteEvent devt ) {
		
		if ( devt.getListaCampos() == lcDet ) {
			lcProdAcab2.carregaDados();	
		}
	}
}
