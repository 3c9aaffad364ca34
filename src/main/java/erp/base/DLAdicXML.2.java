package erp.base;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.util.Vector;
import javax.swing.JScrollPane;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.CheckBoxListener;
import org.elsatia.acao.RadioGroupListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

// Dialog that imports purchase data from XML files.
// The constructor builds the screen, links the data lists to the fields, and registers the listeners.
public class DLAdicXML extends EDialogo implements ActionListener, RadioGroupListener, CarregaListener, MouseListener, FocusListener, CheckBoxListener {

    private Tabela tab = new Tabela();
    
    private JScrollPane spnTab = new JScrollPane( tab );
    
    //Compras
    private Tabela tabProd = new Tabela();
    
    private JScrollPane spntabProd = new JScrollPane( tabProd );
    
    private JPanelPad pinCab = new JPanelPad(0, 160);
    private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    private JPanelPad pnSubRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    private JPanelPad pinRod = new JPanelPad( 480, 55 );   
    private JPanelPad pinSair = new JPanelPad( 120, 45 );   
    private JPanelPad pinBtSel = new JPanelPad( 40, 110 ); 
    private JPanelPad pinBtSelOrc = new JPanelPad( 40, 110 ); 
    private JPanelPad pnCli = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    //Compras
    private JPanelPad pntabProd = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    private JPanelPad pnCliTab = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    
    private JTextFieldFK txtVersaoXML = new JTextFieldFK( 0, 6, 0 );
    private JTextFieldFK txtArquivoXML = new JTextFieldFK( 0, 100, 0 );
    private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );
    private JTextFieldFK txtDescTipoMov = new JTextFieldFK( 0, 40, 0 );
    private JTextFieldPad txtTipoMov = new JTextFieldPad( 0, 2, 0);
    private JTextFieldFK txtCodDocFisc = new JTextFieldFK( 0, 2, 0 );
    private JTextFieldFK txtSerieCompra = new JTextFieldFK( 0, 6, 0 );
    private JTextFieldFK txtDocCompra = new JTextFieldFK( 0, 10, 0 );
    private JTextFieldFK txtDtEmit = new JTextFieldFK( 1, 10, 0 );
    private JTextFieldFK txtDtEnt = new JTextFieldFK( 1, 10, 0 );


    //--Valores do XML
    private JTextFieldPad txtVlrProdCompra = new JTextFieldPad( 8, 15, casasDecFin );
    private JTextFieldPad txtVlrDescCompra = new JTextFieldPad( 8, 10, casasDecFin );
    private JTextFieldPad txtVlrLiqCompra  = new JTextFieldPad( 8, 15, casasDecFin );
    private JTextFieldPad txtVlrICMSSTCompra  = new JTextFieldPad( 8, 10, casasDecFin );
    private JTextFieldPad txtVlrIPICompra  = new JTextFieldPad( 8, 10, casasDecFin );
    private JTextFieldPad txtVlrFCPCompra   = new JTextFieldPad( 8, 9, casasDecFin );
    private JTextFieldPad txtVlrFCPSTCompra   = new JTextFieldPad( 8, 9, casasDecFin );
    private JTextFieldPad txtVlrOutrasCompra   = new JTextFieldPad( 8, 10, casasDecFin );
    private JTextFieldPad txtVlrFreteCompra   = new JTextFieldPad( 8, 10, casasDecFin );
    private JTextFieldPad txtVlrAdicCompra   = new JTextFieldPad( 8, 10, casasDecFin );
    private JTextFieldPad txtVlrProdCalc   = new JTextFieldPad( 8, 15, casasDecFin );
    private JTextFieldPad txtVlrIPICalc   = new JTextFieldPad( 8, 10, casasDecFin );
    private JTextFieldPad txtVlrOutrasCalc   = new JTextFieldPad( 8, 10, casasDecFin );
    private JTextFieldPad txtVlrLiqCalc   = new JTextFieldPad( 8, 15, casasDecFin );
    private JTextFieldPad txtVlrDifCalc   = new JTextFieldPad( 8, 10, casasDecFin );
    private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 10, 0 );
    private JTextFieldFK txtCodProdFor = new JTextFieldFK( 0, 30, 0 );
    private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 30, 0 );
    private JTextFieldFK txtRefProd = new JTextFieldFK( 0, 10, 0 );
    private JTextFieldFK txtCodBarProd = new JTextFieldFK( 0, 19, 0 );
    private JTextFieldFK txtCodFabProd = new JTextFieldFK( 0, 30, 0 );
    private JTextFieldPad txtCodAlmoxProd = new JTextFieldPad( 4, 8, 0 );
    private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad( 8, 15, casasDecFin );
    private JTextFieldFK txtCodUnid = new JTextFieldFK( 0, 14, 0 );
     
    private JTextFieldFK txtEstFor = new JTextFieldFK( 0, 2, 0 );
    private JTextFieldFK txtEmailFor = new JTextFieldFK( 0, 80, 0 );
    private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );
    
    private String sClasse = "";
    
    /**
     * Builds the screen, links the lookup lists to their fields and registers the listeners. cp
     * must not be null, because getClass() is called on it before anything else.
     */
    public DLAdicXML( Object cp ){
		sClasse = cp.getClass().getName();
		// This compares exact class names. Any other class, including a subclass of ECompraNFe,
		// falls to the ECompraNFeM01 cast, which throws ClassCastException unless cp is one.
		if (sClasse.equals("erp.base.ECompraNFe")){
			CompraNFe = (ECompraNFe)cp;
		} else{
			CompraNFeM01 = (ECompraNFeM01)cp;
		}
		
		setTitulo( "Importação de XML de Compra", this.getClass().getName());
		// This shrinks the inherited size before it is used. For example, 1024x768 becomes
		// 1015x759, and setAtribos then gets 990x699. The later table panel sizing reads the
		// shrunk values too.
		size.height -= 9;
		size.width -= 9;
		setAtribos( size.width - 25, size.height - 60 );
		// This is a static field, so the value 100 stays set for every other reader after this
		// dialog opens.
		Aplicativo.iDiminuirAltJanF2 = 100;
		c.setLayout( new BorderLayout() );
		//--Adicionando componentes a tela
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pnCli, BorderLayout.CENTER );
		c.add( pinCab, BorderLayout.NORTH );
		
		// In each lookup list, only the first GuardaCampo is created with (byte) 1; the rest use
		// (byte) -3. Each list adds its fields and its setWhereAdic filter before calling
		// montaSql, so keep new fields ahead of that call.
		lcTipoMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", (byte) 1, false ) );
		lcTipoMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", (byte) -3, false ) );
		lcTipoMov.add( new GuardaCampo( txtTipoMov, "TipoMov", "Tipo mov.", (byte) -3, false ) );
		lcTipoMov.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.Fisc.", (byte) -3, false ) );
		lcTipoMov.add( new GuardaCampo( cbSeqNfTipoMov, "SeqNfTipomov", "Aloc.NF", (byte) -3, true ) );
		// Only entry movement types ('E') are offered. Each must be either open to all users
		// (TUSUTIPOMOV='S') or granted to the logged user for this company and filial in
		// EQTIPOMOVUSU. The tab before EXISTS is the only separator after OR; without it the SQL
		// would read "OREXISTS".
		lcTipoMov.setWhereAdic("((ESTIPOMOV = 'E') AND ( TUSUTIPOMOV='S' OR"
				+ "\tEXISTS (SELECT * FROM EQTIPOMOVUSU TU WHERE"
				+ " TU.CODEMP=EQTIPOMOV.CODEMP AND"
				+ " TU.CODFILIAL=EQTIPOMOV.CODFILIAL AND"
				+ " TU.CODTIPOMOV=EQTIPOMOV.CODTIPOMOV AND"
				+ " TU.CODEMPUS="+Aplicativo.iCodEmp + " AND"
				+ " TU.CODFILIALUS="+ListaCampos.getMasterFilial("SGUSUARIO") +" AND"
				+ " TU.IDUSU='"+Aplicativo.strUsuario+"') ) )");
	    // All three lookups are read-only with setQueryCommit(false). They only fill fields from
	    // EQ/CP tables and never write back.
	    lcTipoMov.montaSql( false, "TIPOMOV", "EQ" );
	    lcTipoMov.setQueryCommit( false );
	    lcTipoMov.setReadOnly( true );
	    txtCodTipoMov.setTabelaExterna( lcTipoMov );
	    
	    lcProd.add( new GuardaCampo( txtCodProd, "codprod", "Cód.Prod.", (byte) 1, false ) );
	    lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", (byte) -3, false ) );
	    lcProd.add( new GuardaCampo( txtRefProd, "RefProd", "Referência", (byte) -3, false ) );
	    lcProd.add( new GuardaCampo( txtCodBarProd, "CodBarProd", "Cod.Barra", (byte) -3, false ) );
	    lcProd.add( new GuardaCampo( txtCodFabProd, "CodFabProd", "Cod.Fabricante", (byte) -3, false ) );
	    lcProd.add( new GuardaCampo( txtCodAlmoxProd, "CodAlmox", "Cod.Almox.", (byte) -3, false ) );
	    lcProd.add( new GuardaCampo( txtCodUnid, "CodUnid", "Unidade", (byte) -3, false ) );
	    lcProd.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", (byte) -3, false ) );
        // Inactive products cannot be found through txtCodProd.
        lcProd.setWhereAdic( "ATIVOPROD='S'" );
        txtCodProd.setTabelaExterna( lcProd );
        txtCodProd.setNomeCampo( "CodProd" );
        txtCodProd.setFK( true );
        lcProd.setReadOnly( true );
	    lcProd.montaSql( false, "PRODUTO", "EQ" );
	    lcProd.setQueryCommit( false );
	    
	    lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", (byte) 1, false ) );
	    lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão Social do Fornecedor", (byte) -3, false ) );
	    lcFor.add( new GuardaCampo( txtNomeFor, "NomeFor", "Nome do Fornecedor", (byte) -3, false ) );
	    lcFor.add( new GuardaCampo( txtCNPJ, "CNPJFor", "CNPJ", (byte) -3, false ) );
	    lcFor.add( new GuardaCampo( txtInscEst, "INSCFor", "Insc.Est.", (byte) -3, false ) );
	    lcFor.add( new GuardaCampo( txtEstFor, "UFFor", "UF", (byte) -3, false ) );
	    lcFor.add( new GuardaCampo( txtEmailFor, "EmailFor", "Email", (byte) -3, false ) );
	    lcFor.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.P.Pag.", (byte) -3, false ) );
	    lcFor.add( new GuardaCampo( txtCodTran, "CodTran", "Cód.Transp.", (byte) -3, false ) );
	    txtCodFor.setTabelaExterna( lcFor );
	    txtCodFor.setNomeCampo( "CodFor" );
	    txtCodFor.setFK( true );
	    lcFor.setReadOnly( true );
	    lcFor.montaSql( false, "FORNECED", "CP" );
	    lcFor.setQueryCommit( false );

	    // txtCodAlmox is wired to this list but starts disabled further down.
	    lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.Almox.", (byte) 1, false ) );
	    lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição do Almoxarifado", (byte) -3, false ) );
	    lcAlmox.montaSql( false, "ALMOX", "EQ" );
	    lcAlmox.setReadOnly( true );
	    lcAlmox.setQueryCommit( false );
	    txtCodAlmox.setTabelaExterna( lcAlmox );
	    txtCodAlmox.setFK( true );
	    
	    Vector<String> vVals = new Vector<String>();
	    vVals.addElement("L");
	    vVals.addElement("O");
	    Vector<String> vLabs = new Vector<String>();
	    vLabs.addElement("Cliente");
	    vLabs.addElement("Conveniado");
	    
	    // Combo Box tipo de produto
	    Vector<String> vTipoLab = new Vector<String>();
	    // vTipoVal and vTipoLab are matched by position, so the i-th code belongs to the i-th
	    // label. Always add or remove both together. There are 15 pairs, and "P" is the default.
	    Vector<String> vTipoVal = new Vector<String>();
	    vTipoVal.addElement("P");
	    vTipoLab.addElement("Comercio");
	    vTipoVal.addElement("S");
	    vTipoLab.addElement("Servico");
	    vTipoVal.addElement("T");
	    vTipoLab.addElement("Terceiro");
	    vTipoVal.addElement("F");
	    vTipoLab.addElement("Fabricacao");
	    vTipoVal.addElement("M");
	    vTipoLab.addElement("Mat.prima");
	    vTipoVal.addElement("N");
	    vTipoLab.addElement("Mat.prima/Com.");
	    vTipoVal.addElement("E");
	    vTipoLab.addElement("Embalagem");
	    vTipoVal.addElement("O");
	    vTipoLab.addElement("Patrimonio");
	    vTipoVal.addElement("C");
	    vTipoLab.addElement("Consumo");
	    vTipoVal.addElement("V");
	    vTipoLab.addElement("Manut.Veículo");
	    vTipoVal.addElement("Q");
	    vTipoLab.addElement("Manut.Equipamentos");
	    vTipoVal.addElement("I");
	    vTipoLab.addElement("Manut.Imóveis");
	    vTipoVal.addElement("L");
	    vTipoLab.addElement("Mat.Escritório");
	    vTipoVal.addElement("D");
	    vTipoLab.addElement("Desp.Diversas");
	    vTipoVal.addElement("B");
	    vTipoLab.addElement("Bonif./Brinde");
	    vTipoVal.addElement("R");
	    vTipoLab.addElement("Perda");

	    // The default is set by value ("P"), not by index, so it survives reordering of the pairs.
	    cbTipoProd = new JComboBoxPad( vTipoLab, vTipoVal, 0, 1, 0 );
	    cbTipoProd.setVlrString("P");
	    
	    // Adicionando componentes no painel
	    pinCab.adic( new JLabelPad( "Cód.Tp.mov."), 7, 0, 70, 20 );
	    pinCab.adic( txtCodTipoMov, 7, 20, 70, 20 );
	    pinCab.adic( new JLabelPad( "Desc.Tipo movimento"), 77, 0, 130, 20 );
	    pinCab.adic( txtDescTipoMov, 77, 20, 130, 20 );
	    pinCab.adic( new JLabelPad( "Série"), 207, 0, 50, 20 );
	    pinCab.adic( txtSerieCompra, 207, 20, 50, 20 );
	    pinCab.adic( new JLabelPad( "Nº Docto"), 257, 0, 70, 20 );
	    pinCab.adic( txtDocCompra, 257, 20, 70, 20 );
	    pinCab.adic( new JLabelPad( "Dt.emissão"), 327, 0, 77, 20 );
	    pinCab.adic( txtDtEmit, 327, 20, 77, 20 );
	    pinCab.adic( new JLabelPad( "Dt.entrada"), 404, 0, 77, 20 );
	    pinCab.adic( txtDtEnt, 404, 20, 77, 20 );
	    pinCab.adic( new JLabelPad( "Versão"), 481, 0, 40, 20 );
	    pinCab.adic( txtVersaoXML, 481, 20, 40, 20 );
	    pinCab.adic( new JLabelPad( "Arquivo XML"), 521, 0, 570, 20 );
	    pinCab.adic( txtArquivoXML, 521, 20, 570, 20 );
	    	
	    pinCab.adic( new JLabelPad( "Cód.Fornec."), 7, 40, 70, 20 );
	    pinCab.adic( txtCodFor, 7, 60, 70, 20 );        
	    pinCab.adic( new JLabelPad( "Razão Social do Fornecedor" ), 77, 40, 240, 20 );
	    pinCab.adic( txtRazFor, 77, 60, 240, 20 );
	    pinCab.adic( new JLabelPad( "CNPJ" ), 317, 40, 130, 20 );
	    pinCab.adic( txtCNPJ, 317, 60, 130, 20 );
	    txtCNPJ.setMascara(112); 
	    
	    pinCab.adic( new JLabelPad( "Vlr.Produtos" ), 447, 40, 95, 20 );
	    pinCab.adic( txtVlrProdCompra, 447, 60, 95, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.ICMS ST" ), 542, 40, 75, 20 );
	    pinCab.adic( txtVlrICMSSTCompra, 542, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.IPI" ), 617, 40, 75, 20 );
	    pinCab.adic( txtVlrIPICompra, 617, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Outras" ), 692, 40, 75, 20 );
	    pinCab.adic( txtVlrOutrasCompra, 692, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Desconto" ), 767, 40, 75, 20 );
	    pinCab.adic( txtVlrDescCompra, 767, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Frete" ), 842, 40, 75, 20 );
	    pinCab.adic( txtVlrFreteCompra, 842, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Adic." ), 917, 40, 75, 20 );
	    pinCab.adic( txtVlrAdicCompra, 917, 60, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.NFe" ), 992, 40, 100, 20 );
	    pinCab.adic( txtVlrLiqCompra, 992, 60, 100, 20 );
	    
	    pinCab.adic( new JLabelPad( "Vlr.Prod.Calc." ), 7, 80, 100, 20 );
	    pinCab.adic( txtVlrProdCalc, 7, 100, 100, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.IPI Calc." ), 107, 80, 75, 20 );
	    pinCab.adic( txtVlrIPICalc, 107, 100, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Out.Calc." ), 182, 80, 75, 20 );
	    pinCab.adic( txtVlrOutrasCalc, 182, 100, 75, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Liq.Calc." ), 257, 80, 100, 20 );
	    pinCab.adic( txtVlrLiqCalc, 257, 100, 100, 20 );
	    pinCab.adic( new JLabelPad( "Vlr.Diferença" ), 357, 80, 75, 20 );
	    pinCab.adic( txtVlrDifCalc, 357, 100, 75, 20 );
	    pinCab.adic( new JLabelPad( "Status importação" ), 432, 80, 110, 20 );
	    pinCab.adic( lbStatus, 432, 100, 110, 20 );
	    pinCab.adic( new JLabelPad( "Cód.Almox." ), 545, 80, 70, 20 );
	    pinCab.adic( txtCodAlmox, 545, 100, 70, 20 );
	    pinCab.adic( new JLabelPad( "Descrição do Almoxarifado" ), 618, 80, 268, 20 );
	    pinCab.adic( txtDescAlmox, 618, 100, 268, 20 );
	    // The checkbox starts as "S" and the almoxarifado code starts disabled. Later changes to
	    // the checkbox reach this dialog through the CheckBoxListener added at the end.
	    pinCab.adic( cbUsarAlmoxCad, 475, 125, 180, 20 );
	    cbUsarAlmoxCad.setVlrString("S");
	    txtCodAlmox.setAtivo(false);

	    pinCab.adic( new JLabelPad( "Tipo de Produto:" ), 660, 125, 130, 20 );
	    pinCab.adic( cbTipoProd, 760, 125, 150, 20 );
	    
	    cbMoverPastaImp.setVlrString("S");
	    pinCab.adic( cbMoverPastaImp, 920, 125, 180, 20 );
	    pinCab.adic( new JLabelPad( "Preço Unico" ), 861, 80, 100, 20 );
	    pinCab.adic( txtPrecoUnico, 889, 100, 100, 20 );
	    pinCab.adic( new JLabelPad( "% Calc.Preço" ), 964, 80, 100, 20 );
	    pinCab.adic( txtPercCalcPreco, 992, 100, 100, 20 );
	    
	    
	    pinCab.adic( btBuscaXML, 7, 125, 145, 30 );
	    pinCab.adic( btCadFornec, 157, 125, 145, 30 );
	    pinCab.adic( btGerarCompra, 307, 125, 145, 30 );
	    
	    // The footer holds pnSubRod only. The product fields and association buttons sit in its
	    // center, and Sair sits on the east side.
	    pnRod.setPreferredSize( new Dimension( 600, 50 ) );
	    pnSubRod.setPreferredSize( new Dimension( 600, 50 ) );
		pnRod.add( pnSubRod, BorderLayout.SOUTH );
		pinSair.tiraBorda();
	    pinSair.adic( btSair, 10, 10, 100, 30 );
	    btSair.setPreferredSize( new Dimension( 120, 30 ) );
	    pnSubRod.add( pinSair, BorderLayout.EAST );
	    pnSubRod.add( pinRod, BorderLayout.CENTER );
	    pinRod.tiraBorda();
	    
	    pinRod.adic( new JLabelPad( "Cód.Prod." ), 7, 0, 75, 20 );
	    pinRod.adic( txtCodProd, 7, 20, 75, 20 );
	    pinRod.adic( new JLabelPad( "Cód.Prod.For." ), 82, 0, 120, 20 );
	    pinRod.adic( txtCodProdFor, 82, 20, 120, 20 );
	    pinRod.adic( new JLabelPad( "Descrição do Produto" ), 205, 0, 280, 20 );
	    pinRod.adic( txtDescProd, 205, 20, 280, 20 );
	    pinRod.adic( btAssocProd, 490, 10, 170, 30 );
	    pinRod.adic( btCadasProd1, 663, 10, 140, 30 );
	    pinRod.adic( btCadasProds, 806, 10, 160, 30 );
	    

	    // The product grid takes the top of pnCli at a third of the dialog height. For example, a
	    // shrunk size of 1015x759 gives 915x253. The item grid fills what remains.
	    pntabProd.setPreferredSize( new Dimension( ( size.width - 100 ), ( size.height / 3 ) ) );
	    pntabProd.add( spntabProd, BorderLayout.CENTER );
		pntabProd.add( pinBtSelOrc, BorderLayout.EAST );
		pinBtSelOrc.adic( btDesasItem, 3, 3, 30, 30 );
	    pnCliTab.add( spnTab, BorderLayout.CENTER );
		pnCliTab.add( pinBtSel, BorderLayout.EAST );
		pnCli.add( pntabProd, BorderLayout.NORTH );
		pnCli.add( pnCliTab, BorderLayout.CENTER );
		//Desabilitando componentes
	    txtVlrProd.setAtivo( false );
	    txtVlrDesc.setAtivo( false );
	    txtVlrLiq.setAtivo( false );
	    //Colocando tooltip nos botão
	    btAssocProd.setToolTipText( "Associar Produto do xml ao Produto no sistema." );
	    btCadasProds.setToolTipText( "Cadastrar Produtos do xml não associados no sistema." );
	    btCadasProd1.setToolTipText( "Cadastrar o produto selecionado na grid inferior." );
	    btCadFornec.setToolTipText( "Cadastrar fornecedor com os dados coletados no xml." );
	    btImportarXML.setToolTipText( "Importar xml na pasta \\Compras-XML, ou em outra a ser especificada." );
	    btBuscaXML.setToolTipText( "Buscar xml na pasta \\Compras-XML, ou em outra a ser especificada." );
	    btGerarCompra.setToolTipText( "Gerar a Compra." );
	    btDesasItem.setToolTipText( "Desassociar Produto do xml do Produto no sistema." );
	    
	    //Ajustando tabela de produtos
		tabProd.adicColuna("Cód.prod.");
		tabProd.adicColuna("Cód.prod.for.");
		tabProd.adicColuna("EAN Trib.XML");
		tabProd.adicColuna("Cód.barras");
		tabProd.adicColuna("Descrição do Produto");
		tabProd.adicColuna("Qtde Trib.XML");
		tabProd.adicColuna("Qtde");
		tabProd.adicColuna("Unid.");
		tabProd.adicColuna("Vlr.Custo");
		tabProd.adicColuna("Desconto");
		tabProd.adicColuna("Preço");
		tabProd.adicColuna("Vlr.Produtos");
		tabProd.adicColuna("CFOP XML"); //12
		tabProd.adicColuna("CFOP Conv."); //13
		tabProd.adicColuna("Vlr.Outras");
		tabProd.adicColuna("CST IPI");
		tabProd.adicColuna("Base IPI");
		tabProd.adicColuna("% IPI");
		tabProd.adicColuna("Vlr.IPI");
		tabProd.adicColuna("Base ICMS"); 
		tabProd.adicColuna("% ICMS"); 
		tabProd.adicColuna("Vlr.ICMS"); 
		tabProd.adicColuna("Vlr.ICMS ST");
		tabProd.adicColuna("Base ICMS ST");
		tabProd.adicColuna("Vlr.Frete");
		tabProd.adicColuna("Vlr.Adic.");
		tabProd.adicColuna("Vlr.Liquido");
		tabProd.adicColuna("Orig.Fisc."); //27
		tabProd.adicColuna("Cód.Trab.Trib."); //28
		//flag tipo tributação
		tabProd.adicColuna("Tipo Fisc.");
		tabProd.adicColuna("Tipo ST");
		tabProd.adicColuna("Red.Fisc.");
		tabProd.adicColuna("Tp.Red.ICMS Fisc.");
		tabProd.adicColuna("% IPI Fisc.");
		//flag fim tributação
		tabProd.adicColuna("Cód.Almox.");
		tabProd.adicColuna("Descrição do Almoxarifado");
		tabProd.adicColuna("FCP");
		tabProd.adicColuna("FCP ST");
		
		// There is one width per column, 0 to 37, in the same order as the adicColuna calls above.
		tabProd.setTamColuna( 80, 0 );
		tabProd.setTamColuna( 120, 1 );
		tabProd.setTamColuna( 120, 2 );
		tabProd.setTamColuna( 120, 3 );
		tabProd.setTamColuna( 280, 4 );
		tabProd.setTamColuna( 70, 5 );
		tabProd.setTamColuna( 70, 6 );		
		tabProd.setTamColuna( 60, 7 );
		tabProd.setTamColuna( 85, 8 );
		tabProd.setTamColuna( 80, 9 );
		tabProd.setTamColuna( 80, 10 );
		tabProd.setTamColuna( 80, 11 );
		tabProd.setTamColuna( 70, 12 );
		tabProd.setTamColuna( 80, 13 );
		tabProd.setTamColuna( 70, 14 );
		tabProd.setTamColuna( 65, 15 );
		tabProd.setTamColuna( 80, 16 );
		tabProd.setTamColuna( 65, 17 );//% IPI
		tabProd.setTamColuna( 65, 18 );
		tabProd.setTamColuna( 80, 19 );
		tabProd.setTamColuna( 65, 20 );
		tabProd.setTamColuna( 70, 21 );//Vlr.ICMS
		tabProd.setTamColuna( 80, 22 );
		tabProd.setTamColuna( 85, 23 );
		tabProd.setTamColuna( 70, 24 );
		tabProd.setTamColuna( 70, 25 );
		tabProd.setTamColuna( 80, 26 );
		tabProd.setTamColuna( 70, 27 );
		tabProd.setTamColuna( 85, 28 );
		tabProd.setTamColuna( 70, 29 );
		tabProd.setTamColuna( 60, 30 );
		
		tabProd.setTamColuna( 70, 31 );
		tabProd.setTamColuna( 85, 32 );
		tabProd.setTamColuna( 70, 33 );//% IPI Fisc.
		tabProd.setTamColuna( 75, 34 );
		tabProd.setTamColuna( 200, 35 );
		tabProd.setTamColuna( 60, 36 );
		tabProd.setTamColuna( 60, 37 );

		// The editable columns are description (4), Qtde (6), Unid. (7), Preço (10), CFOP Conv.
		// (13), CST IPI (15) and Cód.Almox. (34). The others are read-only in the grid.
		tabProd.setColunaEditavel(  4, true );
		tabProd.setColunaEditavel(  6, true );
		tabProd.setColunaEditavel(  7, true );
		tabProd.setColunaEditavel(  10, true );//Preço
		tabProd.setColunaEditavel(  13, true );//CFOP Conv.
		tabProd.setColunaEditavel(  15, true );//CST IPI
		tabProd.setColunaEditavel(  34, true );
		
		//Ajustando tabela compras		
		
		tab.adicColuna("Cód.Prod.For.");
		tab.adicColuna("EAN Trib.");
		tab.adicColuna("Unid.");
		tab.adicColuna("Qtde Trib.");
		tab.adicColuna("Qtde");
		tab.adicColuna("Vlr.Custo");
		tab.adicColuna("Descrição do Produto");
		tab.adicColuna("NCM");
		tab.adicColuna("CFOP XML");
		tab.adicColuna("CST IPI");
		tab.adicColuna("Base IPI");
		tab.adicColuna("% IPI");
		tab.adicColuna("Vlr.IPI");
		tab.adicColuna("Base ICMS"); 
		tab.adicColuna("% ICMS"); 
		tab.adicColuna("Vlr.ICMS"); 
		tab.adicColuna("Vlr.ICMS.ST");
		tab.adicColuna("Base ICMS.ST");
		tab.adicColuna("CST ICMS");
		tab.adicColuna("CSOSN");
		
		tab.setTamColuna( 120, 0 );
		tab.setTamColuna( 120, 1 );
		tab.setTamColuna( 65, 2 );
		tab.setTamColuna( 85, 3 );
		tab.setTamColuna( 65, 4 );
		tab.setTamColuna( 85, 5 );
		tab.setTamColuna( 360, 6 );
		tab.setTamColuna( 80, 7 );
		tab.setTamColuna( 70, 8 );		
		tab.setTamColuna( 60, 9 );
		tab.setTamColuna( 80, 10 );
		tab.setTamColuna( 60, 11);//% IPI
		tab.setTamColuna( 80, 12 );
		tab.setTamColuna( 80, 13 );
		tab.setTamColuna( 80, 14 );
		tab.setTamColuna( 80, 15 ); //Vlr.ICMS
		tab.setTamColuna( 80, 16 ); //Vlr.ICMS.ST
		tab.setTamColuna( 80, 17 ); //Base ICMS.ST
		tab.setTamColuna( 80, 18 ); //CST ICMS
		tab.setTamColuna( 70, 19 ); //CSOSN

		// The status label stays hidden until something makes it visible. It shows white bold text
		// on its own opaque background, and alignment 0 is SwingConstants.CENTER.
		lbStatus.setForeground( Color.WHITE );
		lbStatus.setFont( new Font("Arial", Font.BOLD, 13 ) );
		lbStatus.setHorizontalAlignment(0);
		lbStatus.setOpaque( true );
		lbStatus.setVisible( false );
		// The XML totals and the calculated totals are shown for comparison only and cannot be
		// edited.
		txtVlrProdCompra.setAtivo( false );
		txtVlrICMSSTCompra.setAtivo( false );
		txtVlrIPICompra.setAtivo( false );
		txtVlrOutrasCompra.setAtivo( false );
		txtVlrDescCompra.setAtivo( false );
		txtVlrFreteCompra.setAtivo( false );
		txtVlrAdicCompra.setAtivo( false );
		txtVlrLiqCompra.setAtivo( false );
		txtVlrFCPCompra.setAtivo( false );
		txtVlrFCPSTCompra.setAtivo( false );
		txtVlrProdCalc.setAtivo( false );
		txtVlrIPICalc.setAtivo( false );
		txtVlrOutrasCalc.setAtivo( false );
		txtVlrLiqCalc.setAtivo( false );
		txtVlrDifCalc.setAtivo( false );

		//Atribuindo os listeners
	    tab.addKeyListener( this );
	    tab.addMouseListener( this );
	    tabProd.addKeyListener( this );
	    btImportarXML.addKeyListener( this );
	    btBuscaXML.addKeyListener( this );
	    btGerarCompra.addKeyListener( this );
	    btDesasItem.addKeyListener( this );
	    txtCodTipoMov.addActionListener( this );
	    btSair.addActionListener( this );
	    btImportarXML.addActionListener( this );
	    btBuscaXML.addActionListener( this );
	    btAssocProd.addActionListener( this );
	    btCadasProds.addActionListener( this );
	    btCadasProd1.addActionListener( this );
	    btGerarCompra.addActionListener( this );
	    btCadFornec.addActionListener( this );
	    btDesasItem.addActionListener( this );
	    // Leaving the supplier or product code fields triggers focus handling in this dialog.
	    // Supplier loads through lcFor are reported via the CarregaListener.
	    txtCodFor.addFocusListener( this );
	    txtCodProd.addFocusListener( this );
	    lcFor.addCarregaListener( this );
	    cbUsarAlmoxCad.addCheckBoxListener( this );
	    addWindowListener( this );
		
		
	}
	
}
