package br.com.torsalio.modulos.pad;
import erp.base.DLOculos;
import erp.base.DLPrescricaoOculos;
import erp.base.EAparelho;
import erp.base.EMarca;
import erp.base.EModelo;
import erp.base.ESetor;
import erp.base.EVD;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTabbedPanePad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;

/**
 * Service-order screen built on EVD. The header is a tabbed pane, and sTipoOS picks which
 * equipment tab and detail list are built. The screen also listens to its own combos, fields and
 * field lists.
 */
public class EOrdServico extends EVD implements PostListener, CarregaListener, FocusListener, ActionListener, InsertListener, DeleteListener, JComboBoxListener {

	private JTabbedPanePad tpnCab = new JTabbedPanePad();

	private JPanelPad pinCab = new JPanelPad();
	
	private JPanelPad pinCabOS = new JPanelPad();
	
	private JPanelPad pinCabVendas = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JPanelPad pinCabCliente = new JPanelPad( 0, 80 );
    
	private JPanelPad pinCabServico = new JPanelPad( 0, 80 );
	
	private JPanelPad pinCabVeiculo = new JPanelPad();

	private JPanelPad pinCabOculos = new JPanelPad();
	
	private JPanelPad pinCabAparelho = new JPanelPad();
	
	private JPanelPad pinCabFotos = new JPanelPad( );
	
	private JPanelPad pinCabOutros = new JPanelPad();

	private JPanelPad pinCabOSVinc = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );	

	private JPanelPad pinTot = new JPanelPad( 200, 200 );
	
	private JPanelPad pnCabCliente = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout());
	
	private JPanelPad pnCabAparelho = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout()); 
	  
	private JPanelPad pnCabVeiculo = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout()); 
	
	private JPanelPad pnCabOculos = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout());
    
	private JPanelPad pnTot = new JPanelPad( JPanelPad.TP_JPANEL, new GridLayout( 1, 1)); 
	private JPanelPad pnCenter = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout()); 
	
	private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 10, 0  );
	
	private JTextFieldFK txtDtOS = new JTextFieldFK( 1, 10, 0  );
	
	private JTextFieldPad txtDtVencOS = new JTextFieldPad( 1, 10, 0  );
	
	private JTextFieldFK txtDataFecham = new JTextFieldFK( 1, 10, 0  );
	
	private JTextFieldFK txtDataFechamOS = new JTextFieldFK( 1, 10, 0  );
	
	private JTextFieldFK txtHoraFecham = new JTextFieldFK( 0, 10, 0 );
	
	private JTextFieldFK txtIdUsuFecham = new JTextFieldFK( 0, 8, 0  ); 
	
	private JTextFieldFK txtDataPagtoFatOS = new JTextFieldFK( 1, 10, 0  );
	
	private JTextFieldFK txtDataPagtoFat = new JTextFieldFK( 1, 10, 0  );
	
	private JTextFieldFK txtHoraPagtoFat = new JTextFieldFK( 0, 10, 0 );
	
	private JTextFieldFK txtIdUsuPagtoFat = new JTextFieldFK( 0, 8, 0  );
	
	private JTextFieldFK txtDtReaberta = new JTextFieldFK( 1, 10, 0 );
	
	private JTextFieldFK txtHrReaberta = new JTextFieldFK( 0, 10, 0 );
	
	private JTextFieldFK txtIdUsuReaberta = new JTextFieldFK( 0, 8, 0 ); 
	
	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0  );
	
	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 40, 0 );
	
	private JTextFieldPad txtCodVend = new JTextFieldPad( 4, 8, 0  );
	
	private JTextFieldFK txtNomeVend = new JTextFieldFK( 0, 50, 0 );
	
	private JTextFieldPad txtCodClComiss = new JTextFieldPad( 4, 8, 0  );
	
	private JTextFieldFK txtDescClComiss = new JTextFieldFK( 0, 40, 0  );
	
    private JTextFieldPad txtPrazoEntOS = new JTextFieldPad( 4, 8, 0  );
    
	private JTextFieldPad txtCodTipoCob = new JTextFieldPad( 4, 8, 0  );
	
	private JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 3, 0  );
	
	private JTextFieldPad txtCodCartCob = new JTextFieldPad( 0, 2, 0  );

	private JTextFieldPad txtPercDescOS = new JTextFieldPad( 8, 6, 2  );
		
	private JTextFieldPad txtVlrDescOS = new JTextFieldPad( 8, 15, 2  );
		
	private JTextFieldPad txtPercAdicOS = new JTextFieldPad( 8, 6, 2  );
		
	private JTextFieldPad txtVlrAdicOS = new JTextFieldPad( 8, 15, 2  );

	private JTextFieldPad txtVlrAVistaProd = new JTextFieldPad( 7, 15, 2  );
		
	private JTextFieldPad txtVlrAPrazoProd = new JTextFieldPad( 7, 15, 2  );
			
	private JTextFieldPad txtVlrAVistaServ = new JTextFieldPad( 7, 15, 2  );
		
	private JTextFieldPad txtVlrAPrazoServ = new JTextFieldPad( 7, 15, 2  );
	
	private JTextFieldPad txtPercDescProd = new JTextFieldPad( 7, 7, 5  );
	
	/**
	 * Only "A", "V" or "O" add an equipment tab and its detail list, in both the tab setup and the
	 * panel setup of montaOrdemServico; any other value builds neither.
	 */
	private String sTipoOS = "";
  
	/**
	 * Builds the whole screen in one pass. Each setPainel/setListaCampos pair sends the following
	 * adic* calls to that panel and field list, so a field call moved past the next pair lands on
	 * another tab or table. The steps for lcCampos must all come before setListaCampos(true,
	 * "ORDSERVICO", ...) closes that list.
	 */
	private void montaOrdemServico() {
		pnCliCab.add( tpnCab );
		// Removes a child of pnMaster by position, so it depends on the order the inherited layout
		// added them. It runs before pnCenter is added below.
		pnMaster.remove( 2 );

		pnGImp.removeAll();
		// With one row fixed, GridLayout ignores the column count and lays all nine buttons in
		// that row. At 340 px that gives each button about 37 px.
		pnGImp.setLayout( new GridLayout( 1, 5 ) );
		pnGImp.setPreferredSize( new Dimension( 340, 32 ) );
		pnGImp.add( btPrevimp );
		pnGImp.add( btImp );
		pnGImp.add( btFechaOS );
		pnGImp.add( btAlterarSituacaoOS );
		pnGImp.add( btReabrirOS );
		pnGImp.add( btRecOS );
		pnGImp.add( btObs );
		pnGImp.add( btEmitirNFCe );
		pnGImp.add( btEmitirNFe );

		// Fixed 120 px width for the totals column in the EAST slot of pnCenter; the table in
		// CENTER takes the rest.
		pnTot.setPreferredSize( new Dimension( 120, 200 ) );
		pnTot.add( pinTot );

		pnCenter.add( pnTot, BorderLayout.EAST );
		pnCenter.add( spTab, BorderLayout.CENTER );

		JPanelPad pnLab = new JPanelPad( JPanelPad.TP_JPANEL, new GridLayout( 1, 1) );
		pnLab.add( new JLabelPad( " Totais:" ) );

		pnMaster.add( pnCenter, BorderLayout.CENTER );
		
		// Tab order follows the order of these addTab calls; the equipment tab, when present,
		// always comes second.
		tpnCab.addTab( "Ordem de Serviço", pinCabOS );
		if( sTipoOS.equals("A")) {
			tpnCab.addTab( "Aparelho", pnCabAparelho );
		}
		else if( sTipoOS.equals("V")) {
			tpnCab.addTab( "Veículo", pnCabVeiculo );
		}
		else if (sTipoOS.equals("O")) {
			tpnCab.addTab( "Óculos", pnCabOculos );
		}
		tpnCab.addTab( "Serviço", pinCabServico );
		tpnCab.addTab( "Fotos", pinCabFotos );
		tpnCab.addTab( "Vendas", pinCabVendas );
		tpnCab.addTab( "OS Vinculada", pinCabOSVinc );
		tpnCab.addTab( "Outras inf.", pinCabOutros );
		
		// The preference slot must hold a Boolean; unboxing a null here throws before any field is
		// placed.
		if ((Boolean) oPrefs[ PrefOS.EXIBEABACLIAVULSOOS.ordinal() ]) {
		     tpnCab.addTab( "Cliente Avulso", pnCabCliente );
		}
		
		pinCab = new JPanelPad();
		
		// From here on, adicCampo and adic place components on the "Ordem de Serviço" tab and bind
		// columns to lcCampos.
		setListaCampos(lcCampos);
	      setPainel( pinCabOS );
		
		setAltCab(200);
		// Cabecalho
		adicCampo( txtCodOS, 7, 20, 90, 20, "CodOS", "Nº OS", (byte) 1, true);
		
		adicCampo( txtCodCli, 100, 20, 87, 20, "CodCli", "Cód.Cliente", (byte) 2, txtRazCli, true );
		
		adicDescFK( txtRazCli, 190, 20, 247, 20, "RazCli", "Razão Social do Cliente" );
	    
		adic(btAdicCli, 440, 20, 20, 20);
		
		adicCampo( txtDtOS, 463, 20, 87, 20, "DtOS", "Dt.Abertura", (byte) -3, false );
		
		adic( new JLabelPad( "Dt.Fechamento" ), 553, 0, 87, 20 );
		
		// Added with adic, not adicCampo, so this field has no column of its own. The DataFecham
		// column is bound to txtDataFecham on the "Outras inf." tab, and the same holds for the
		// Pagto/Fat. field beside it.
		adic( txtDataFechamOS, 553, 20, 87, 20 );
		
	    adic( new JLabelPad( "Dt.Pagto/Fat." ), 643, 0, 87, 20 );
	    
	    adic( txtDataPagtoFatOS, 643, 20, 87, 20);
	      
		// Tipo execução
	    Vector<String> vLabsCtb5 = new Vector<String>();
	    Vector<String> vValsCtb5 = new Vector<String>();
	    vLabsCtb5.addElement( "Própria   " );
	    vLabsCtb5.addElement( "Terceiros " );
	    vValsCtb5.addElement( "P" );
	    vValsCtb5.addElement( "T" );
	    // Labels and values are paired by index, so both vectors must keep the same length and
	    // order.
	    cbTipoExec = new JComboBoxPad( vLabsCtb5, vValsCtb5, 0, 1, 0 ); 
	    cbTipoExec.setVlrString( "P" );
	    adicDB( cbTipoExec, 736, 20, 110, 20, "TipoExec", "Tipo Execução",false );
	    
	    //Status da OS		
	    Vector<String> vLabsCtb6 = new Vector<String>();
        Vector<String> vValsCtb6 = new Vector<String>();
        // "<Selecione>" is the first entry, but the default set just below is "0", so new records
        // start as "Em espera".
        vLabsCtb6.addElement( "<Selecione>" );
        vLabsCtb6.addElement( "Em espera  " );
        vLabsCtb6.addElement( "Em execução" );
        vLabsCtb6.addElement( "Finalizado " );
        vLabsCtb6.addElement( "Garantia   " );
        vValsCtb6.addElement( "" );
        vValsCtb6.addElement( "0" );
        vValsCtb6.addElement( "1" );
        vValsCtb6.addElement( "2" );
        vValsCtb6.addElement( "3" );
        cbStatusExe = new JComboBoxPad( vLabsCtb6, vValsCtb6, 0, 1, 0 ); 
        cbStatusExe.setVlrString( "0" ); 
        adicDB( cbStatusExe, 736, 60, 110, 20, "StatusExe", "Status Execução",false );
       
        
        
        JLabelPad lbStatus = new JLabelPad();
        lbStatus.setBorder(BorderFactory.createEtchedBorder());
        // Empty label with an etched border, drawn as a frame behind the four status labels placed
        // inside it at x 861.
        adic( lbStatus, 851, 0, 120, 80 );
		
        adic( new JLabelPad("Status OS"), 861, 0, 100, 18); 
        adic( lbStatusOS,861, 18, 100, 18);
		adic(lbTitStatusFin,861, 36, 100, 18);
		adic(lbStatusFin,861, 54, 100, 18);
		
        // 2a linha
        adicCampo( txtCodVend, 7, 60, 90, 20, "CodVend", "Cód.Comiss.", (byte) 2, txtNomeVend, true);    
		adicDescFK(txtNomeVend, 100, 60, 167, 20, "NomeVend", "Nome do Comissionado");
		adicDescFK(txtDescTipoCli, 270, 60, 167, 20, "DescTipoCli", "Descrição do Tipo de cliente");
		adicCampo(txtCodPlanoPag, 440, 60, 77, 20, "CodPlanoPag", "Cód.Pl.pag.", (byte) 2, txtDescPlanoPag, true);
		adicDescFK(txtDescPlanoPag, 520, 60, 211, 20, "DescPlanoPag", "Descrição do Plano de pagamento");
			   	
		
		// 3a. linha
		adicCampo( txtCodAtend, 7, 100, 90, 20, "CodAtend", "Cód.Atendente", (byte) 2, txtNomeVend, true);
		
		adicDescFK(txtNomeAtend, 100, 100, 167, 20, "NomeAtend", "Nome do Atendente");
	    
		adic(btAdicAtend, 270, 100, 20, 20);
		
		// The setor combo is filled from the database and must exist before adicDB binds it and
		// before the automatic setor adjustment runs.
		cbSetor = ESetor.montaComboSetor( con );
		
		adicDB( cbSetor, 293, 100, 150, 20, "CodSetor", "Setor", (byte) -3, false );
		
		ajustaSetorAutomatico();
		
		adic(btAdicSetor, 446, 100, 20, 20);
		
		adic(new JLabelPad("Telefone Cliente"), 469, 80, 110, 20);
				
		adic(txtFoneCli, 469, 100, 110, 20);
									
		adic(new JLabelPad("Placa do Veículo"), 582, 80, 110, 20);
		
		adic(txtPlacaVeicTela, 582, 100, 110, 20);
									
	// Classificação da OS		
	    Vector<String> vLabsCtb2 = new Vector<String>();
        Vector<String> vValsCtb2 = new Vector<String>();
        vLabsCtb2.addElement( "Varejo  " );
        vLabsCtb2.addElement( "Atacado " );
        vLabsCtb2.addElement( "Promocional");
        // The last four labels come from the configurable price titles, while their stored values
        // stay fixed as "1" to "4".
        vLabsCtb2.addElement( sTitPrecoAux01);
        vLabsCtb2.addElement( sTitPrecoAux02);
        vLabsCtb2.addElement( sTitPrecoAux03);
        vLabsCtb2.addElement( sTitPrecoAux04);

        vValsCtb2.addElement( "V" );
        vValsCtb2.addElement( "A" );
        vValsCtb2.addElement( "P" );
        vValsCtb2.addElement( "1" );
        vValsCtb2.addElement( "2" );
        vValsCtb2.addElement( "3" );
        vValsCtb2.addElement( "4" );
        
        cbClassifOS = new JComboBoxPad( vLabsCtb2, vValsCtb2, 0, 1, 0 ); 
        // When this preference is off, the combo is built but never bound, so this screen neither
        // reads nor writes ClassifOS.
        if ( (Boolean) oPrefs[ PrefOS.USACLASSIFVEN.ordinal() ] ) {
            adicDB( cbClassifOS, 736, 100, 110, 20, "ClassifOS", "Classif.OS",false );
        }

        // Campos invisíveis
        
        adicCampoInvisivel( txtCodClComiss, "CodClComis", "Cód.Cl.comiss.", (byte) 2, txtDescClComiss, false );
		
		// Hidden fields are bound to columns with no visible widget, so their values load and save
		// with the record like the visible ones.
		adicCampoInvisivel( txtPercDescOS, "PercDescOS", "% desc.", (byte) -3, false );
		
		adicCampoInvisivel( txtVlrDescOS, "VlrDescOS", "Vlr.desc.", (byte) -3, false );
		
		adicCampoInvisivel( txtPercAdicOS, "PercAdicOS", "% adic.", (byte) -3, false );
		
		adicCampoInvisivel( txtVlrAdicOS, "VlrAdicOS", "Vlr.adic.", (byte) -3, false );
		
		adicCampoInvisivel( txtCodTipoCob, "CodTipoCob", "Cod.Tipo Cob.", (byte) -3, false );
		
		adicCampoInvisivel( txtCodBanco, "CodBanco", "Cod.Banco", (byte) -3, false );
		
		adicCampoInvisivel( txtCodCartCob, "CodCartCob", "Cod.Cart.Cob.", (byte) -3, false );
		
		adicCampoInvisivel( txtGerarRec, "GerarRec", "Gerar Recebimento", (byte) -3, false);
		
		adicCampoInvisivel( txtStatusOS, "StatusOS", "Status da OS", (byte) -3, false);	
		
		adicCampoInvisivel( txtStatusFin, "StatusFin", "Status Financ.", (byte) -3, false);	
		
		adicCampoInvisivel( txtVlrTotMaoObrOS, "VlrTotMaoObrOS", "Vlr.Mão de Obra", (byte) -3, false );
		
		adicCampoInvisivel( txtVlrAVistaProd, "VlrAVistaProd", "Vlr.A Vista Prod.", (byte) -3, false );
		
		adicCampoInvisivel( txtVlrAPrazoProd, "VlrAPrazoProd", "Vlr.A Prazo Prod.", (byte) -3, false );
		
		adicCampoInvisivel( txtVlrAVistaServ, "VlrAVistaServ", "Vlr.A Vista Serv.", (byte) -3, false );
		
		adicCampoInvisivel( txtVlrAPrazoServ, "VlrAPrazoServ", "Vlr.A Prazo Serv.", (byte) -3, false );
		
		adicCampoInvisivel( txtPercDescProd, "PercDescProd", "Perc.Desc.Prod.", (byte) -3, false );
		
		adicCampoInvisivel( txtVlrDescProd, "VlrDescProd", "Vlr.Desc.Prod.", (byte) -3, false );
		
		adicCampoInvisivel( txtPercDescServ, "PercDescServ", "Perc.Desc.Serv.", (byte) -3, false );
		
		adicCampoInvisivel( txtVlrDescServ, "VlrDescServ", "Vlr.Desc.Serv.", (byte) -3, false );
		

		// Swing labels are transparent by default; setOpaque(true) lets a background color show
		// behind the white bold text.
		lbStatusOS.setForeground( Color.WHITE );
		lbStatusOS.setFont( new Font( "Arial", Font.BOLD, 13) );
		lbStatusOS.setOpaque( true );
		lbStatusOS.setVisible( true );

		lbStatusFin.setForeground( Color.WHITE );
		lbStatusFin.setFont( new Font( "Arial", Font.BOLD, 13) );
		lbStatusFin.setOpaque( true );
		lbTitStatusFin.setVisible( true );
		lbStatusFin.setVisible( true );

		JPanelPad navEast = new JPanelPad();
		// A height of 0 leaves the vertical size to the EAST slot of pnNavCab; only the 622 px
		// width is requested.
		navEast.setPreferredSize( new Dimension( 622, 0 ) );
		navEast.adic( btImportaOrc, 2, 1, 140, 24 );
		navEast.adic( btExp ,219 , 0, 28, 25 );
		navEast.tiraBorda();
		pnNavCab.add( navEast, BorderLayout.EAST );


		// Read-only and left out of the focus cycle, so Tab skips this field.
		txtVlrLiqItOS.setAtivo( false );
		txtVlrLiqItOS.setFocusable( false );
	
		// Focus changes on the delivery-days field are delivered to this class's FocusListener
		// methods.
		txtPrazoEntOS.addFocusListener( this );
		
		// The same lcCampos now feeds the "Serviço" tab; its coordinates start again from the
		// top-left of that panel.
		setListaCampos(lcCampos);
		setPainel( pinCabServico );
		
		Vector<String> vLabsCtb = new Vector<String>();
		Vector<String> vValsCtb = new Vector<String>();
		vLabsCtb.addElement( "<-----Selecione----->");
		vLabsCtb.addElement( "Não é Garantia       ");
		vLabsCtb.addElement( "Garantia - Loja      ");
		vLabsCtb.addElement( "Garantia - Fab.      ");
		vLabsCtb.addElement( "Reparo Pré-Autorizado");
		vLabsCtb.addElement( "Fazer Orçamento      ");
		vLabsCtb.addElement( "Orçamento na Fábrica ");
		vLabsCtb.addElement( "Urgente              ");
		// The warranty combos use a single space as the "not selected" value, and the codes "0" to
		// "6" follow the label order.
		vValsCtb.addElement( " " );
		vValsCtb.addElement( "0" );
		vValsCtb.addElement( "1" );
		vValsCtb.addElement( "2" );
		vValsCtb.addElement( "3" );
		vValsCtb.addElement( "4" );
		vValsCtb.addElement( "5" );
		vValsCtb.addElement( "6" );
		cbGaranServOS = new JComboBoxPad( vLabsCtb,vValsCtb, 0, 1, 0 );
		
		adicCampo(txtDescServOS, 7, 20, 700, 20, "DescServOS", "Descrição do Serviço/Defeito", (byte) -3, false);

		adicDB(cbGaranServOS, 7, 60, 160, 20, "GaranServOS", "Definição Garantia", false);

		adicCampo(txtCodTecn, 175, 60, 80, 20, "CodTecn", "Cód.Tecn.", (byte) 2, txtNomeVend, true);
		
		adicDescFK(txtNomeTecnico, 258, 60, 200, 20, "NomeAtend", "Nome do Técnico Responsável");
		
		adic(btAdicTec, 461, 60, 20, 20);
		
		// The "Outras inf." tab still binds to lcCampos; each etched 106 x 126 label frames one
		// date/hour/user trio, five frames across.
		setListaCampos( lcCampos );
		setPainel( pinCabOutros );
			
		JLabelPad lbInsercao = new JLabelPad();
		lbInsercao.setBorder(BorderFactory.createEtchedBorder());
		adic( lbInsercao, 5, 2, 106, 126 );
		adicCampo( txtDtIns, 10, 20, 100, 20, "DtIns", "Data inclusão", (byte) -3, null, false );
		adicCampo( txtHIns, 10, 60, 100, 20, "HIns", "Hora inclusão", (byte) -3, null, false );
		adicCampo( txtIdUsuIns, 10, 100, 100, 20, "IdUsuIns", "Usuário", (byte) -3, null, false );

		JLabelPad lbAlteracao = new JLabelPad();
		lbAlteracao.setBorder(BorderFactory.createEtchedBorder());
		adic( lbAlteracao, 116, 2, 106, 126 );
		adicCampo( txtDtAlt, 119, 20, 100, 20, "DtAlt", "Data alteração", (byte) -3, null, false );
		adicCampo( txtHAlt, 119, 60, 100, 20, "HAlt", "Hora alteração", (byte) -3, null, false );
		adicCampo( txtIdUsuAlt, 119, 100, 100, 20, "IdUsuAlt", "Usuário", (byte) -3, null, false );

		JLabelPad lbFechamento = new JLabelPad();
		lbFechamento.setBorder(BorderFactory.createEtchedBorder());
		adic( lbFechamento, 225, 2, 106, 126 );
		adicCampo( txtDataFecham, 228, 20, 100, 20, "DataFecham", "Dt.Fechamento", (byte) -3, null, false );
		adicCampo( txtHoraFecham, 228, 60, 100, 20, "HoraFecham", "Hr.Fechamento", (byte) -3, null, false );
		adicCampo( txtIdUsuFecham, 228, 100, 100, 20, "IdUsuFecham", "Usuário", (byte) -3, null, false );

		JLabelPad lbPagto = new JLabelPad();
		lbPagto.setBorder(BorderFactory.createEtchedBorder());
		adic( lbPagto, 334, 2, 106, 126 );
		adicCampo( txtDataPagtoFat, 337, 20, 100, 20, "DataPagtoFat", "Dt.Pagto/Faturam.", (byte) -3, null, false );
		adicCampo( txtHoraPagtoFat, 337, 60, 100, 20, "HoraPagtoFat", "Hr.Pagto/Faturam.", (byte) -3, null, false );
		adicCampo( txtIdUsuPagtoFat, 337, 100, 100, 20, "IdUsuPagtoFat", "Usuário", (byte) -3, null, false );

		JLabelPad lbReabertura = new JLabelPad();
		lbReabertura.setBorder(BorderFactory.createEtchedBorder());
		adic( lbReabertura, 440, 2, 106, 126 );
		adicCampo( txtDtReaberta, 443, 20, 100, 20, "DtReaberta", "Dt.Reabertura", (byte) -3, null, false );
		adicCampo( txtHrReaberta, 443, 60, 100, 20, "HrReaberta", "Hr.Reabertura", (byte) -3, null, false );
		adicCampo( txtIdUsuReaberta, 443, 100, 100, 20, "IdUsuReaberta", "Usuário", (byte) -3, null, false );
		
		// Delivery days and delivery date share the right-hand column of this tab, beside the five
		// audit frames.
		adicCampo(txtPrazoEntOS, 553, 15, 90, 20, "PrazoEntOS", "Dias p/entrega", (byte) -3,false);
		
		adicCampo(txtDtVencOS, 553, 55, 87, 20, "DtVencOS", "Dt.Entrega", (byte) -3, false );
	     
		// Both the general filter and the one passed through setWhereAdicMax limit ORDSERVICO to
		// TIPOOS='O'. They are set before the list is closed on the next call.
		lcCampos.setWhereAdic("TIPOOS='O'");
		lcCampos.setWhereAdicMax("TIPOOS='O'");
	  
		// Closes lcCampos on table ORDSERVICO; every adicCampo and adicDB made above on the OS,
		// Serviço and Outras panels belongs to this table.
		setListaCampos(true, "ORDSERVICO", "VD");

		// Records are ordered by CodOS.
		lcCampos.setOrdem("CodOS ");
		
		// From here the "Cliente Avulso" panel and lcCliAvulso take the following calls, with
		// their own navigator.
		setPainel( pinCabCliente, pnCabCliente );
		setListaCampos(lcCliAvulso);
		// Navigator buttons are switched by index. Here 0 to 4 and 6 are off and 8 is on; the
		// others keep the navigator's current state.
		navCliAvulso.setAtivo(6, false);
		setNavegador(navCliAvulso);
		pnCabCliente.add(pinCabCliente, BorderLayout.CENTER);
		pinCabCliente.adic(navCliAvulso, 0, 85, 270, 25);
		navCliAvulso.setAtivo(0, false);
		navCliAvulso.setAtivo(1, false);
		navCliAvulso.setAtivo(2, false);
		navCliAvulso.setAtivo(3, false);
		navCliAvulso.setAtivo(4, false);
		navCliAvulso.setAtivo(8, true);
		
		adicCampo( txtNomeCliOS, 7, 20, 347, 20, "NomeCliOS", "Nome/Razão Social do Cliente", (byte) -3, false);
		
		adicCampo( txtCpfCliOS, 357, 20, 130, 20, "CpfCliOS", "CPF", (byte) -3, false);
		
		adicCampo( txtCnpjCliOS, 490, 20, 150, 20, "CnpjCliOS", "CNPJ", (byte) -3, false);
		
		adicCampo( txtInscCliOS, 643, 20, 147, 20, "InscCliOS", "Inscrição Estadual", (byte) -3, false);
		
		adicCampo( txtEndCliOS, 7, 60, 257, 20, "EndCliOS", "Endereço", (byte) -3, false);
		
		adicCampo( txtNumCliOS, 267, 60, 57, 20, "NumCliOS", "Num.", (byte) -3, false);
		
		adicCampo( txtComplCliOS, 327, 60, 89, 20, "ComplCliOS", "Compl.", (byte) -3, false);
		
		adicCampo( txtBairCliOS, 419, 60, 160, 20, "BairCliOS", "Bairro", (byte) -3, false);
		
		adicCampo( txtCidCliOS, 582, 60, 174, 20, "CidCliOS", "Cidade", (byte) -3, false);
		
		adicCampo( txtUFCliOS, 759, 60, 30, 20, "UFCliOS", "UF", (byte) -3, false);
		
		txtCpfCliOS.setMascara(114);
		
		txtCnpjCliOS.setMascara(112);
		
		txtCepCliOS.setMascara(113);
		
		// Closes the walk-in client list on table ORDSERVICOCLI.
		setListaCampos(true, "ORDSERVICOCLI", "VD");
		
		// Like the aparelho, veículo and óculos lists below, this detail list gets the screen's
		// connection and has its two query flags turned off.
		lcCliAvulso.setConexao(con);
		lcCliAvulso.setQueryInsert(false);
		lcCliAvulso.setQueryCommit(false);
	
		if( sTipoOS.equals("A"))
		{
		// These combos are filled from the database here and must exist before the listeners and
		// adicDB calls below use them.
		cbAparelho = EAparelho.montaComboAparelho( con );

		cbMarca = EMarca.montaComboMarca( con );
		
		cbModelo = EModelo.montaComboModelo( con );
		
		setPainel( pinCabAparelho, pnCabAparelho );
		setListaCampos(lcOrdServicoApar);
		navAparelho.setAtivo(6, false);
		setNavegador(navAparelho);
		pnCabAparelho.add(pinCabAparelho, BorderLayout.CENTER);
		pinCabAparelho.adic(navAparelho, 0, 85, 270, 25);
		navAparelho.setAtivo(0, false);
		navAparelho.setAtivo(1, false);
		navAparelho.setAtivo(2, false);
		navAparelho.setAtivo(3, false);
		navAparelho.setAtivo(4, true);
		navAparelho.setAtivo(8, true);
		
		Vector<String> vLabsCtb1 = new Vector<String>();
		Vector<String> vValsCtb1 = new Vector<String>();
		// Twelve labels and twelve values. The letters skip K, so "Prata" stores "L"; stored
		// letters must not be reassigned, or saved records would show another color.
		vLabsCtb1.addElement( "<Selecione>");
		vLabsCtb1.addElement( "Amarelo    ");
		vLabsCtb1.addElement( "Azul       ");
		vLabsCtb1.addElement( "Branco     ");
		vLabsCtb1.addElement( "Cinza      ");
		vLabsCtb1.addElement( "Marrom     ");
		vLabsCtb1.addElement( "Preto      ");
		vLabsCtb1.addElement( "Roxo       ");
		vLabsCtb1.addElement( "Rosa       ");
		vLabsCtb1.addElement( "Verde      ");
		vLabsCtb1.addElement( "Vermelho   ");
		vLabsCtb1.addElement( "Prata      ");
		vValsCtb1.addElement( " " );
		vValsCtb1.addElement( "A" );
		vValsCtb1.addElement( "B" );
		vValsCtb1.addElement( "C" );
		vValsCtb1.addElement( "D" );
		vValsCtb1.addElement( "E" );
		vValsCtb1.addElement( "F" );
		vValsCtb1.addElement( "G" );
		vValsCtb1.addElement( "H" );
		vValsCtb1.addElement( "I" );
		vValsCtb1.addElement( "J" );
		vValsCtb1.addElement( "L" );
		cbCorApar = new JComboBoxPad( vLabsCtb1,vValsCtb1, 0, 1, 0 );
		
		Vector<String> vLabsCtb3 = new Vector<String>();
		Vector<String> vValsCtb3 = new Vector<String>();
		vLabsCtb3.addElement( "<-----Selecione----->");
		vLabsCtb3.addElement( "Não é Garantia       ");
		vLabsCtb3.addElement( "Garantia - Loja      ");
		vLabsCtb3.addElement( "Garantia - Fab.      ");
		vLabsCtb3.addElement( "Reparo Pré-Autorizado");
		vLabsCtb3.addElement( "Fazer Orçamento      ");
		vLabsCtb3.addElement( "Orçamento na Fábrica ");
		vLabsCtb3.addElement( "Urgente              ");
		vValsCtb3.addElement( " " );
		vValsCtb3.addElement( "0" );
		vValsCtb3.addElement( "1" );
		vValsCtb3.addElement( "2" );
		vValsCtb3.addElement( "3" );
		vValsCtb3.addElement( "4" );
		vValsCtb3.addElement( "5" );
		vValsCtb3.addElement( "6" );
		cbGaranApar= new JComboBoxPad( vLabsCtb3,vValsCtb3, 0, 1, 0 );
		
		Vector<String> vLabsCtb4 = new Vector<String>();
		Vector<String> vValsCtb4 = new Vector<String>();
		// These values do not follow label order: "Fonte" stores "F" and "Bateria" stores "3".
		vLabsCtb4.addElement( "Selec.");
		vLabsCtb4.addElement( "Bi-Volt");
		vLabsCtb4.addElement( "110    ");
		vLabsCtb4.addElement( "220    ");
		vLabsCtb4.addElement( "Fonte  ");
		vLabsCtb4.addElement( "Bateria");
		vValsCtb4.addElement( " " );
		vValsCtb4.addElement( "B" );
		vValsCtb4.addElement( "1" );
		vValsCtb4.addElement( "2" );
		vValsCtb4.addElement( "F" );
		vValsCtb4.addElement( "3" );
		cbVoltagApar = new JComboBoxPad( vLabsCtb4,vValsCtb4, 0, 1, 0 );
		
		cbCorApar.addComboBoxListener(this);
		cbGaranApar.addComboBoxListener(this);
		cbGaranServOS.addComboBoxListener(this);
		cbVoltagApar.addComboBoxListener(this);
		
		cbAparelho.addComboBoxListener( this );
		cbMarca.addComboBoxListener( this );
		cbModelo.addComboBoxListener( this );
		
		adicCampo( txtNumSerieApar, 7, 20, 140, 20, "NumSerieApar", "Nº de Série", (byte) -3, false);
		
		adicDB( cbAparelho, 150, 20, 120, 20, "CodApar", "Aparelho", (byte) -3, false );
		
		adic(btAdicApar, 273, 20, 20, 20);

		adicDB( cbMarca, 296, 20, 110, 20, "CodMarca", "Marca", (byte) -3, false );
        
		adic(btAdicMarca, 409, 20, 20, 20);
		
		adicDB( cbModelo, 432, 20, 313, 20, "CodMod", "Modelo", (byte) -3, false );
        
        adic(btAdicMod, 748, 20, 20, 20);
		
		adicDB( cbCorApar, 771, 20, 99, 20, "CorApar", "Cor" ,false);
		
		adicDB( cbVoltagApar, 870, 20, 73, 20, "VoltagApar", "Voltagem", false );
		
		adicDB(cbGaranApar, 946, 20, 160, 20, "GaranApar", "Garantia", false);
		
		adicCampo( txtNumNFApar, 7, 60, 100, 20, "NumNFApar", "Nota Fiscal", (byte) -3, false);
		
		adicCampo( txtAcessorApar, 110, 60, 270, 20, "AcessorApar", "Acessórios", (byte) -3, false);
		
		adicCampo(txtDefeitoReclam, 383, 60, 360, 20, "DefeitoReclam", "Defeito Reclamado", (byte) -3, false);
		
		adicCampo( txtDefeitoConst,  746, 60, 360, 20, "DefeitoConst","Defeito Constatado", (byte) -3, false);
		
		// Company and branch columns for marca and modelo travel with the record through hidden
		// fields.
		adicCampoInvisivel( txtCodEmpMC, "CodEmpMC", "Emp.Marca", (byte) -3, false );
		
		adicCampoInvisivel( txtCodFilialMC, "CodFilialMC", "Filial Marca", (byte) -3, false );
		
		adicCampoInvisivel( txtCodEmpMO, "CodEmpMO", "Emp.Modelo", (byte) -3, false );
		
		adicCampoInvisivel( txtCodFilialMO, "CodFilialMO", "Filial Modelo", (byte) -3, false );
		
		// Closes the aparelho detail list on table ORDSERVICOAPAR.
		setListaCampos( true, "ORDSERVICOAPAR", "VD" );
		lcOrdServicoApar.setConexao( con );
		lcOrdServicoApar.setQueryInsert( false );
		lcOrdServicoApar.setQueryCommit( false );
		
		cbAparelho.addComboBoxListener( this );
		cbMarca.addComboBoxListener( this );
		cbModelo.addComboBoxListener( this );
        cbCorApar.addComboBoxListener( this );
        cbGaranApar.addComboBoxListener( this );
        cbVoltagApar.addComboBoxListener( this );
		
		}
		else if( sTipoOS.equals("V"))
		{		
		// Vehicle branch: lcOrdServicoVeic gets the "Veículo" tab, its navigator and the vehicle
		// fields.
		setPainel( pinCabVeiculo, pnCabVeiculo );
		setListaCampos(lcOrdServicoVeic);
		navVeiculo.setAtivo(6, false);
		setNavegador(navVeiculo);
		pnCabVeiculo.add(pinCabVeiculo, BorderLayout.CENTER);
		pinCabVeiculo.adic(navVeiculo, 0, 85, 270, 25);
		navVeiculo.setAtivo(0, false);
		navVeiculo.setAtivo(1, false);
		navVeiculo.setAtivo(2, false);
		navVeiculo.setAtivo(3, false);
		navVeiculo.setAtivo(4, true);
		navVeiculo.setAtivo(8, true);
		
		// The vehicle code is a lookup whose description fields to the right are filled by
		// adicDescFK, not typed.
		adicCampo( txtCodVeic, 7, 20, 90, 20, "CodVeic", "Cód.Veículo", (byte) 2, true);
		
		adicDescFK( txtDescVeic, 100, 20, 220, 20, "DescVeic", "Descrição do Veículo" );
	    
		adic(btAdicVeic, 323, 20, 20, 20);
		
		adicCampo( txtPlacaVeicOS, 346, 20, 77, 20, "PlacaVeicOS", "Placa", (byte) -3, false);
		
	    adicDescFK( txtRenavamVeic, 426, 20, 100, 20, "RenavamVeic", "Renavam");
		
		adicDescFK( txtChassiVeic, 532, 20, 171, 20, "ChassiVeic", "Nº Chassi");
		
		adicDescFK(txtMotorVeic, 706, 20, 164, 20, "MotorVeic", "Nº Motor");
		
		adicDescFK(txtKmVeic, 873, 20, 70, 20, "KmVeic", "Km");
		
		
		Vector<String> vLabsCtb1 = new Vector<String>();
		Vector<String> vValsCtb1 = new Vector<String>();
		// The values A to J match the aparelho color list, but the twelfth entry here is "Outras"
		// stored as "O", while in the aparelho list "L" is "Prata".
		vLabsCtb1.addElement( "<Selecione>");
		vLabsCtb1.addElement( "Amarelo    ");
		vLabsCtb1.addElement( "Azul       ");
		vLabsCtb1.addElement( "Branco     ");
		vLabsCtb1.addElement( "Cinza      ");
		vLabsCtb1.addElement( "Marrom     ");
		vLabsCtb1.addElement( "Preto      ");
		vLabsCtb1.addElement( "Rocho      ");
		vLabsCtb1.addElement( "Rosa       ");
		vLabsCtb1.addElement( "Verde      ");
		vLabsCtb1.addElement( "Vermelho   ");
		vLabsCtb1.addElement( "Outras     ");
		vValsCtb1.addElement( " " );
		vValsCtb1.addElement( "A" );
		vValsCtb1.addElement( "B" );
		vValsCtb1.addElement( "C" );
		vValsCtb1.addElement( "D" );
		vValsCtb1.addElement( "E" );
		vValsCtb1.addElement( "F" );
		vValsCtb1.addElement( "G" );
		vValsCtb1.addElement( "H" );
		vValsCtb1.addElement( "I" );
		vValsCtb1.addElement( "J" );
		vValsCtb1.addElement( "O" );
		cbCorVeic = new JComboBoxPad( vLabsCtb1,vValsCtb1, 0, 1, 0 );
		
		Vector<String> vLabsCtb3 = new Vector<String>();
		Vector<String> vValsCtb3 = new Vector<String>();
		vLabsCtb3.addElement( "<-----Selecione----->");
		vLabsCtb3.addElement( "Não é Garantia       ");
		vLabsCtb3.addElement( "Garantia - Loja      ");
		vLabsCtb3.addElement( "Garantia - Fab.      ");
		vLabsCtb3.addElement( "Reparo Pré-Autorizado");
		vLabsCtb3.addElement( "Fazer Orçamento      ");
		vLabsCtb3.addElement( "Orçamento na Fábrica ");
		vLabsCtb3.addElement( "Urgente              ");
		vValsCtb3.addElement( " " );
		vValsCtb3.addElement( "0" );
		vValsCtb3.addElement( "1" );
		vValsCtb3.addElement( "2" );
		vValsCtb3.addElement( "3" );
		vValsCtb3.addElement( "4" );
		vValsCtb3.addElement( "5" );
		vValsCtb3.addElement( "6" );
		cbGaranVeic= new JComboBoxPad( vLabsCtb3,vValsCtb3, 0, 1, 0 );
		
		adicDB(cbGaranVeic, 946, 20, 160, 20, "GaranVeic", "Garantia", false);
		
		adicCampo( txtNumNFVeic, 7, 60, 100, 20, "NumNFVeic", "Nota Fiscal", (byte) -3, false);
		
		adicCampo( txtAcessorVeic, 110, 60, 270, 20, "AcessorVeic", "Acessórios", (byte) -3, false);
		
		// txtDefeitoReclam and txtDefeitoConst are bound in each equipment branch under that
		// table's column names; the branches exclude each other, so each field is bound only once.
		adicCampo(txtDefeitoReclam, 383, 60, 360, 20, "DefeitoReclamVeic", "Defeito Reclamado", (byte) -3, false);
		
		adicCampo( txtDefeitoConst, 746, 60, 360, 20, "DefeitoConstVeic", "Defeito Constatado", (byte) -3, false);
		
		// Closes the vehicle detail list on table ORDSERVICOVEIC; the lookup flag on the vehicle
		// code is set after this.
		setListaCampos( true, "ORDSERVICOVEIC", "VD" );
		lcOrdServicoVeic.setConexao( con );
		lcOrdServicoVeic.setQueryInsert( false );
		lcOrdServicoVeic.setQueryCommit( false );
		
		txtCodVeic.setFK(true);
				
		cbCorVeic.addComboBoxListener(this);
		cbGaranVeic.addComboBoxListener(this);
		
		}
		else if (sTipoOS.equals("O")) {
		     cbOculos = DLOculos.montaComboOculos( con );
		     
		     cbMarca = EMarca.montaComboMarca( con );
		     
		     cbModelo = EModelo.montaComboModelo( con );
		     
		     // The prescription combo is built from the client code held in txtCodCli at this
		     // point of the setup.
		     cbPrescrOculos = DLPrescricaoOculos.montaComboPrescrOculos( con, txtCodCli.getVlrInteger() );  
		        
		     setPainel( pinCabOculos, pnCabOculos );
		     setListaCampos(lcOrdServicoOcul);
		     navOculos.setAtivo(6, false);
		     setNavegador(navOculos);
		     pnCabOculos.add(pinCabOculos, BorderLayout.CENTER);
		     pinCabOculos.adic(navOculos, 0, 85, 270, 25);
		     navOculos.setAtivo(0, false);
		     navOculos.setAtivo(1, false);
		     navOculos.setAtivo(2, false);
		     navOculos.setAtivo(3, false);
		     navOculos.setAtivo(4, true);
		     navOculos.setAtivo(8, true);
		      
		     adicCampo( txtNumNFOcul, 7, 20, 100, 20, "NumNFOcul", "Nota Fiscal", (byte) -3, false); 
		     
		     adicDB( cbOculos, 110, 20, 220, 20, "CodOcul", "Óculos", (byte) -3, false );
		     
		     adic(btAdicOcul, 333, 20, 20, 20);
		     
		     adicDB( cbMarca, 356, 20, 110, 20, "CodMarca", "Marca", (byte) -3, false );
		        
		     adic(btAdicMarca, 469, 20, 20, 20);
		        
		     adicDB( cbModelo, 492, 20, 313, 20, "CodMod", "Modelo", (byte) -3, false );
		     
		     adic(btAdicMod, 808, 20, 20, 20);
		              
		     // Prescription, óculos, marca and modelo are each stored with hidden company and
		     // branch columns, bound further down.
		     adicDB(cbPrescrOculos, 831, 20, 120, 20, "CodPrescr", "Prescrição", (byte) -3, false);
		     
		     adic(btAdicPrescOcul, 954, 20, 20, 20);
		     
		     Vector<String> vLabsCtb3 = new Vector<String>();
		     Vector<String> vValsCtb3 = new Vector<String>();
		     vLabsCtb3.addElement( "<-----Selecione----->");
		     vLabsCtb3.addElement( "Não é Garantia       ");
		     vLabsCtb3.addElement( "Garantia - Loja      ");
		     vLabsCtb3.addElement( "Garantia - Fab.      ");
		     vLabsCtb3.addElement( "Reparo Pré-Autorizado");
		     vLabsCtb3.addElement( "Fazer Orçamento      ");
		     vLabsCtb3.addElement( "Orçamento na Fábrica ");
		     vLabsCtb3.addElement( "Urgente              ");
		     vValsCtb3.addElement( " " );
		     vValsCtb3.addElement( "0" );
		     vValsCtb3.addElement( "1" );
		     vValsCtb3.addElement( "2" );
		     vValsCtb3.addElement( "3" );
		     vValsCtb3.addElement( "4" );
		     vValsCtb3.addElement( "5" );
		     vValsCtb3.addElement( "6" );
		     cbGaranOcul = new JComboBoxPad( vLabsCtb3,vValsCtb3, 0, 1, 0 );
		        
		     cbGaranOcul.addComboBoxListener(this);
		        
		     adicDB(cbGaranOcul, 7, 60, 160, 20, "GaranOcul", "Garantia", false);
		        
		     adicCampo(txtDefeitoReclam, 170, 60, 360, 20, "DefeitoReclam", "Defeito Reclamado", (byte) -3, false);
		        
		     adicCampo( txtDefeitoConst,  533, 60, 360, 20, "DefeitoConst","Defeito Constatado", (byte) -3, false);
		        
		     adicCampoInvisivel( txtCodEmpMC, "CodEmpMC", "Emp.Marca", (byte) -3, false );
		        
		     adicCampoInvisivel( txtCodFilialMC, "CodFilialMC", "Filial Marca", (byte) -3, false );
		        
		     adicCampoInvisivel( txtCodEmpMO, "CodEmpMO", "Emp.Modelo", (byte) -3, false );
		        
		     adicCampoInvisivel( txtCodFilialMO, "CodFilialMO", "Filial Modelo", (byte) -3, false );
		     
		     adicCampoInvisivel( txtCodEmpOC, "CodEmpOC", "Emp.Óculos", (byte) -3, false );
		        
		     adicCampoInvisivel( txtCodFilialOC, "CodFilialOC", "Filial Óculos", (byte) -3, false );
		     
		     adicCampoInvisivel( txtCodEmpPR, "CodEmpPR", "Emp.Prescrição", (byte) -3, false );
		        
		     adicCampoInvisivel( txtCodFilialPR, "CodFilialPR", "Filial Prescrição", (byte) -3, false );
		        
		     // Closes the óculos detail list on table ORDSERVICOOCUL.
		     setListaCampos( true, "ORDSERVICOOCUL", "VD" );
		     lcOrdServicoOcul.setConexao( con );
		     lcOrdServicoOcul.setQueryInsert( false );
		     lcOrdServicoOcul.setQueryCommit( false );
	        
		     cbMarca.addComboBoxListener( this );
		     cbModelo.addComboBoxListener( this );
		     cbOculos.addComboBoxListener( this );
		     cbPrescrOculos.addComboBoxListener( this );
		   }
		
		// The photos tab builds its own contents, independent of sTipoOS.
		pnlFotos.monta();
		
		// Aba de vendas
		pinCabVendas.add( spVendas, BorderLayout.CENTER );
		// setTamColuna below addresses these columns through OSVenda ordinals, so adding or
		// reordering a column here must keep that enum in step.
		tabVendas.adicColuna( "Cód.Venda" );
		tabVendas.adicColuna( "Documento" );
		tabVendas.adicColuna( "Série" );
		tabVendas.adicColuna( "Cód.Cliente" );
		tabVendas.adicColuna( "Razão Social do Cliente" );
		tabVendas.adicColuna( "Emissão" );
		tabVendas.adicColuna( "Saída" );
		tabVendas.adicColuna( "Cód.P.pag." );
		tabVendas.adicColuna( "Descrição do Plano de pagamento" );
		tabVendas.adicColuna( "Item" );
		tabVendas.adicColuna( "Quantidade" );
		tabVendas.adicColuna( "Preço" );
		tabVendas.adicColuna( "Vlr.líquido" );
		tabVendas.setTamColuna( 80, OSVenda.CODVENDA.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.DOCVENDA.ordinal() );
		tabVendas.setTamColuna( 50, OSVenda.SERIE.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.CODCLI.ordinal() );
		tabVendas.setTamColuna( 200, OSVenda.RAZCLI.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.DTEMISSAO.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.DTSAIDA.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.CODPLANOPAG.ordinal() );
		tabVendas.setTamColuna( 220, OSVenda.DESCPLANOPAG.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.CODITVENDA.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.QTDITVENDA.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.PRECOITVENDA.ordinal() );
		tabVendas.setTamColuna( 80, OSVenda.VLRLIQITVENDA.ordinal() );
		// O duplo clique ainda não dispara nenhuma ação
		tabVendas.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent e ) {
				if ( e.getClickCount() == 2 ) {
					e.getSource();
				}
			}
		} );
		
		// Aba de OS vinculadas
		pinCabOSVinc.add( spOSVinc, BorderLayout.CENTER );
		tabOSVinc.adicColuna( "OS Vinculada" );
		tabOSVinc.adicColuna( "Data OS" );
		tabOSVinc.adicColuna( "Cód.Cliente" );
		tabOSVinc.adicColuna( "Nome do Cliente" );
		tabOSVinc.adicColuna( "Valor Total" );
		tabOSVinc.adicColuna( "Status" );
		tabOSVinc.adicColuna( "Tipo Vínculo" );
		// Widths are given by literal index 0 to 6, matching the seven columns just added in the
		// same order.
		tabOSVinc.setTamColuna( 80, 0 );
		tabOSVinc.setTamColuna( 90, 1 );
		tabOSVinc.setTamColuna( 80, 2 );
		tabOSVinc.setTamColuna( 250, 3 );
		tabOSVinc.setTamColuna( 100, 4 );
		tabOSVinc.setTamColuna( 100, 5 );
		tabOSVinc.setTamColuna( 100, 6 );
	}
	   
}
