/*
 * Swing form for recording finished-product entries (EPA). Each entry has a header (date, movement
 * type, note, status) and item rows (product, warehouse, package and weight quantities, unit and
 * total cost). ListaCampos lists bind the header and the items to database tables. Read-only
 * lookup lists fill in the descriptions, and a totals list reloads the EPA value after each load,
 * post and delete. The listener methods branch on the list that fired the event. The header status
 * drives a coloured label and which fields can be edited. The close button writes status F with a
 * direct UPDATE. The screen is built only in setConexao, so that call must come before the form is
 * used.
 */
package erp.producao;

import erp.base.DLBuscaEstoq;
import erp.base.DLBuscaProd;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteEvent;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTabbedPanePad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ObjetoCustosProd;

public class EEPA extends EVD implements PostListener, CarregaListener, FocusListener, ActionListener, InsertListener,
        DeleteListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Copied from Aplicativo when the object is created, so the field precisions below use the
	 * values current at that moment.
	 */
	private int casasDec = Aplicativo.casasDec;
	private int casasDecFin = Aplicativo.casasDecFin;
	// Paineis internos principais
	private JTabbedPanePad tpnCab = new JTabbedPanePad();
	private JPanelPad pinCabEpa = new JPanelPad();
	private JPanelPad pinDet = new JPanelPad();
	// Paineis internos detalhe
	private JPanelPad pinItensDet = new JPanelPad( 740, 100 );
	private JPanelPad pnItensDet = new JPanelPad( JPanelPad.TP_JPANEL, new GridLayout( 1, 1 ) );
	// Principais
	private JPanelPad pnCenter = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	private JPanelPad pinTot = new JPanelPad( 200, 200 );
	private JPanelPad pnTot = new JPanelPad( JPanelPad.TP_JPANEL, new GridLayout( 1, 1 ) );
	private JTextFieldPad txtVlrTotalEPA = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	private JButton btObs = new JButton( Icone.novo( "btObs.gif" ) );
	private JButton btFechaEpa = new JButton( Icone.novo( "btOk.gif" ) );
	// Cabecalho da EPA -Entrada de Produto Acabado
	private JTextFieldPad txtCodEpa = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtDtEpa = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtObservacao = new JTextFieldPad( JTextFieldPad.TP_STRING, 500, 0 );
	private JTextFieldPad txtStatus = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	private JLabelPad lbStatusEpa = new JLabelPad();
	// Itens da EPA - Entrada de Produto Acabado
	private JTextFieldPad txtCodItEpa = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodProd = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 10, 0 );
	private JTextFieldFK txtDescProd = new JTextFieldFK( JTextFieldPad.TP_STRING, 120, 0 );
	private JTextFieldPad txtRefProd = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );
	private JTextFieldPad txtCodBarras = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );
	private JTextFieldPad txtCodAlmox = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );
	private JTextFieldFK txtDescAlmox = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	private JTextFieldPad txtQtdPeso = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 4 );
	private JTextFieldPad txtQtdEmbalagem = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 4 );
	private JTextFieldPad txtCustoUnitario = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	private JTextFieldPad txtCustoTotal = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	private JTextFieldPad txtLote = new JTextFieldPad( JTextFieldPad.TP_STRING, 30, 0 );
	private JTextFieldPad txtDtFabricacao = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtDtValidade = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldFK txtDtIns = new JTextFieldFK( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldFK txtHIns = new JTextFieldFK( JTextFieldPad.TP_STRING, 10, 0 );
	private JTextFieldFK txtIdUsuIns = new JTextFieldFK( JTextFieldPad.TP_STRING, 10, 0 );
	// Ultimo campo digitavel do item
	private JTextFieldPad txtUltCamp = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 15, 2 );
	// listaCampos Cabecalho da EPA -Entrada de Produto Acabado
	private ListaCampos lcTipoMov = new ListaCampos( this, "TM" );
	// listaCampos Itens da EPA - Entrada de Produto Acabado
	private ListaCampos lcProd = new ListaCampos( this, "PD" );
	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );
	private ListaCampos lcTotaisEpa = new ListaCampos( this );
	/**
	 * Holds whether Ctrl is down. keyPressed sets it and keyReleased clears it, so Ctrl+O can be
	 * detected across two key events.
	 */
	private boolean CTRL = false;

	/**
	 * Only sizes the window and sets up the navigator. Building the layout is deferred to
	 * setConexao, because the product and stock search dialogs need the connection.
	 */
	public EEPA() {

		Dimension size = Aplicativo.telaPrincipal.getSize();
		size.height -= 9;
		size.width -= 9;
		setTitulo( "EPA - Entrada de Produto Acabado" );
		// The window fills the main screen minus small margins: 9 pixels on each axis first, then
		// a further 11 in width and 125 in height.
		setAtribos( 0, 0, size.width - 11, size.height - 125 );

		nav.setNavigation( true );
		// The header navigator offers no delete button here. beforeDelete still guards any delete
		// that reaches the lists.
		nav.setExcluir( false );
		nav.setCancelaItem( true );
		
	}

	private void montaTela() {
	
	  pnCliCab.add( tpnCab );
	
	  pinCabEpa.setFirstFocus( txtCodEpa );
	  tpnCab.addTab( "EPA", pinCabEpa );

	// Substituindo os botoes da barra de impressao
	
	  pnMaster.remove( 2 );
	  // The print-bar buttons are replaced by the close and observation buttons, side by side in a
	  // 150x26 grid.
	  pnGImp.removeAll();
	  pnGImp.setLayout( new GridLayout(1, 2) );
	  pnGImp.setPreferredSize( new Dimension( 150, 26 ) );
	  pnGImp.add( btFechaEpa );
	  pnGImp.add( btObs );
	
	// Painel na direita
	
	  Font fntTotalEpa = new Font( "Arial", Font.BOLD, 20 );
	
	  pnTot.setPreferredSize( new Dimension( 210, 300 ) );
	  pnTot.add( pinTot );
	
	  pnCenter.add( pnTot, BorderLayout.EAST );
	  pnCenter.add( spTab, BorderLayout.CENTER  );
	  pnMaster.add( pnCenter, BorderLayout.CENTER );
	  
	  montaListaCampos(); 
	  
	  btFechaEpa.setToolTipText( "Aprovar e Fechar Produção (F4)" );
	  btObs.setToolTipText( "Observações (Ctrl + O)" );  

	  btFechaEpa.addActionListener( this );
	  btObs.addActionListener( this );  
	  
	  txtCodProd.addFocusListener( this );
	  txtRefProd.addFocusListener( this );
	  txtCodBarras.addFocusListener( this );
	  txtQtdPeso.addFocusListener( this );
	  txtCustoUnitario.addFocusListener( this );
	  // Only the barcode field gets this form as a key listener here.
	  txtCodBarras.addKeyListener( this );
	  
	  
	  // The form listens to the header, item, product and totals lists. afterCarrega tells them
	  // apart by comparing the event's list.
	  lcCampos.addCarregaListener( this );
	  lcProd.addCarregaListener( this );
	  lcDet.addCarregaListener( this );
	  lcTotaisEpa.addCarregaListener( this );
	  
	  lcCampos.addPostListener( this );
	  lcDet.addPostListener( this );
	  lcCampos.addInsertListener( this );
	  lcDet.addInsertListener( this );
	  lcCampos.addDeleteListener( this );
	  lcDet.addDeleteListener( this );
	  
	  lbStatusEpa.setForeground( Color.WHITE );
	  lbStatusEpa.setFont( new Font( "Arial", Font.BOLD, 13 ) );
	  lbStatusEpa.setOpaque( true );
	  lbStatusEpa.setVisible( true );
	
	  // Both totals are computed values, so they are shown but not editable.
	  txtVlrTotalEPA.setAtivo( false );
	  txtCustoTotal.setAtivo( false );
	 
	// **************************************************************************
	// Monta a rotina de lançamento de cabecalho da EPA
	// **************************************************************************
	
	  setListaCampos( lcCampos );
	  setAltCab( 155 );
	
	// Cabecalho da EPA - Linha 1
	  setPainel( pinCabEpa );
	  // The header key CodEpa is filled by iniEpa with the next free number when a new header is
	  // inserted.
	  adicCampo( txtCodEpa, 7, 20, 90, 20, "CodEpa", "Nº EPA", ListaCampos.DB_PK, true );
	  adicCampo( txtDtEpa, 100, 20, 100, 20, "DtEpa", "Data Entrada", ListaCampos.DB_SI, true );
	  adicCampo( txtCodTipoMov, 203, 20, 75, 20, "CodTipoMov", "Tp. Mov.", ListaCampos.DB_FK, txtDescTipoMov, true );
	  adicDescFK( txtDescTipoMov, 281, 20, 300, 20, "DescTipoMov", "Descrição Tipo Movimento" );
	  adic( new JLabelPad( "Status EPA" ), 591, 0, 105, 20 );
	  adic( lbStatusEpa, 591, 20, 105, 20 );
	
	// Cabecalho da EPA - Linha 2
	  adicCampo( txtObservacao, 7, 60, 574, 20, "Observacao", "Observação Geral (Opcional)", ListaCampos.DB_SI, false );
	  
	// Cabecalho da EPA - Linha 3
	  adicCampo( txtDtIns, 7, 100, 87, 20, "DtIns", "Dt.Abertura", ListaCampos.DB_SI, null, false );
	  adicCampo( txtIdUsuIns, 100, 100, 100, 20, "IdUsuIns", "Usuário Aber.", ListaCampos.DB_SI, null, false );
	  
	// Campos invisiveis, mas que devem ser atualizados na tabela
	  adicCampoInvisivel( txtStatus, "Status", "Sit.Epa.", ListaCampos.DB_SI, false );
	
	// Dados da tabela de origem
	  setListaCampos( true, "EPA", "PP" );
	  lcCampos.setOrdem( "CodEpa" );
	
	// **************************************************************************
	// Monta a rotina de lancamento de itens da EPA
	// **************************************************************************
	
	  setAltDet( 70 );
	  // pinDet is replaced by a 740x60 panel before becoming the item panel, so the instance made
	  // at field declaration is not the one displayed.
	  pinDet = new JPanelPad( 740, 60 );
	  setPainel( pinDet, pnDet );
	  setListaCampos( lcDet );
	  setNavegador( navRod );
	
	// Itens da EPA - Linha 1
	  adicCampo( txtCodItEpa, 7, 20, 30, 20, "CodItEpa", "Item", ListaCampos.DB_PK, true );
	  txtCodProd.setBuscaAdic( new DLBuscaProd( con, "CODPROD", lcProd.getWhereAdic() ) );
	  adicCampo( txtCodProd, 40, 20, 80, 20, "CodProd", "Cód.Prod.", ListaCampos.DB_FK, txtDescProd, true );
	  adicDescFK( txtDescProd, 123, 20, 259, 20, "DescProd", "Descrição do Produto" );
	  // Barcode and reference are item columns filled from the product lookup, which maps the same
	  // fields.
	  adicCampoInvisivel( txtCodBarras, "CodBarProd", "Cód.Barras", ListaCampos.DB_SI, true );
	  adicCampoInvisivel( txtRefProd, "RefProd", "Referência", ListaCampos.DB_SI, true );
	  adicCampo( txtCodAlmox, 385, 20, 70, 20, "CodAlmox", "Cód.Almox.", ListaCampos.DB_FK, txtDescAlmox, true );
	  adicDescFK( txtDescAlmox, 458, 20, 207, 20, "DescAlmox", "Descrição Almoxarifado" );
	  adicCampo( txtQtdEmbalagem, 668, 20, 60, 20, "QtdEmbalagem", "Qtd.Emb.", ListaCampos.DB_SI, true );
	  adicCampo( txtQtdPeso, 731, 20, 70, 20, "QtdPeso", "Qtd.Peso", ListaCampos.DB_SI, true );
	  // Searching from the weight field opens a stock dialog that uses the item, warehouse and
	  // product lists together.
	  txtQtdPeso.setBuscaAdic(new DLBuscaEstoq(lcDet, lcAlmox, lcProd, con, "QtdPeso"));
	  adicCampo( txtCustoUnitario, 804, 20, 90, 20, "CustoUnitario", "Custo (Kg/Un)", ListaCampos.DB_SI, true );
	  adicCampo( txtCustoTotal, 897, 20, 80, 20, "CustoTotal", "Custo Total", ListaCampos.DB_SI, false );
	  adicCampoInvisivel( txtLote, "Lote", "Lote", ListaCampos.DB_SI, false );
	  adicCampoInvisivel( txtDtFabricacao, "DtFabricacao", "Fabricado em", ListaCampos.DB_SI, false );
	  adicCampoInvisivel( txtDtValidade, "DtValidade", "Válido até", ListaCampos.DB_SI, false );
	
	// Painel na direita
	
	  pinTot.adic( new JLabelPad( "Custo Total EPA" ), 7, 0, 190, 20 );
	  pinTot.adic( txtVlrTotalEPA, 7, 18, 190, 29 );
	  txtVlrTotalEPA.setFont( fntTotalEpa );
	  txtVlrTotalEPA.setForeground( Color.BLUE );
	
	  setListaCampos( true, "ITEPA", "PP" );
	  lcDet.setOrdem( "CodItEpa" );
	
	  montaTab();
	  
	  // Columns 0 to 2 get fixed widths. The counter then sets columns 3 through 8 in order, each
	  // increment moving to the next column.
	  int iIniRef = 3;
	  tab.setTamColuna( 40, 0 );
	  tab.setTamColuna( 80, 1 );
	  tab.setTamColuna( 350, 2 );
	  tab.setTamColuna( 60, iIniRef++ );
	  tab.setTamColuna( 80, iIniRef++ );
	  tab.setTamColuna( 80, iIniRef++ );
	  tab.setTamColuna( 80, iIniRef++ );
	  tab.setTamColuna( 90, iIniRef++ );
	  tab.setTamColuna( 100, iIniRef++ );
	  
	  tab.setFont( new Font(null, Font.BOLD, 15 ) );
	  
	  // From here on the last-field checks in keyPressed and focusLost compare against the unit
	  // cost field. The object created at field declaration is dropped.
	  txtUltCamp = txtCustoUnitario;
	}

	public void montaListaCampos() {
		
	  // Movement types are limited by the filter on the next lines. The list is read-only and
	  // serves only to fill the description from the typed code.
	  lcTipoMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
	  lcTipoMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição", ListaCampos.DB_SI, false ) );
	  lcTipoMov.setWhereAdic( "ESTIPOMOV = 'E' AND TIPOMOV = 'EP'" );
	  lcTipoMov.montaSql( false, "TIPOMOV", "EQ" );
	  lcTipoMov.setReadOnly( true );
	  txtCodTipoMov.setTabelaExterna( lcTipoMov );
	  
	  // Reads VlrTotalEPA for the current CodEpa. It is read-only and does not commit when
	  // queried; it is reloaded after item loads, posts and deletes to refresh the big total
	  // field.
	  lcTotaisEpa.add( new GuardaCampo( txtCodEpa, "CodEpa", "Nº EPA", ListaCampos.DB_PK, false ) );
	  lcTotaisEpa.add( new GuardaCampo( txtVlrTotalEPA, "VlrTotalEPA", "Valor Total", ListaCampos.DB_SI, false ) );
	  lcTotaisEpa.montaSql( true, "PDEPA", "PP" );
	  lcTotaisEpa.setQueryCommit( false );
	  lcTotaisEpa.setReadOnly( true );
	  
	  lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, false ) );
	  lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", ListaCampos.DB_SI, false ) );
	  lcProd.add( new GuardaCampo( txtRefProd, "RefProd", "Referência", ListaCampos.DB_SI, false ) );
	  lcProd.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Código de barras", ListaCampos.DB_SI, false ) );
	  // Only products with ATIVOPROD='S' can be looked up, and the same filter is passed to the
	  // product search dialog in montaTela.
	  lcProd.setWhereAdic( "ATIVOPROD='S'" );
	  lcProd.montaSql( false, "PRODUTO", "EQ" );
	  lcProd.setReadOnly( true );
	  txtCodProd.setTabelaExterna( lcProd );
	  lcProd.setBounds(15, 15, 900, 600);
	  lcProd.setLocation(15, 15);
	  
	  lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.Almox.", ListaCampos.DB_PK, false ) );
	  lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição Almox.", ListaCampos.DB_SI, false ) );
	  lcAlmox.montaSql( false, "ALMOX", "EQ" );
	  lcAlmox.setReadOnly( true );
	  txtCodAlmox.setTabelaExterna( lcAlmox );

	}

	/**
	 * Maps the status letter to label text, colour and editability. An empty status counts as
	 * open, so a header not yet saved stays editable. Any letter other than A, F or C leaves the
	 * label and field locks as they were.
	 */
	private void statusEpa() {
	
	  if ( "A".equals( txtStatus.getVlrString() ) || txtStatus.getVlrString().isEmpty() ) {
		lbStatusEpa.setText( " ABERTO    " );
		lbStatusEpa.setBackground( Color.ORANGE );
		desbloqueiaEpa();
	  }
	  else if ( "F".equals( txtStatus.getVlrString() ) ) {
		lbStatusEpa.setText( " FECHADO  " );
		lbStatusEpa.setBackground( Color.GREEN );
		bloqueiaEpa();
	  }
	  else if ( "C".equals( txtStatus.getVlrString() ) ) {
		lbStatusEpa.setText( " CANCELADO " );
		lbStatusEpa.setBackground( Color.RED );
		bloqueiaEpa();
	  }
	}
	
	/**
	 * Disables the editable header and item fields. desbloqueiaEpa enables them again.
	 */
	private void desbloqueiaEpa() {
	
	  // Each call here passes true, enabling the header fields and the item fields the user can
	  // type in. bloqueiaEpa passes false to the same fields.
	  txtDtEpa.setAtivo( true );
	  txtCodTipoMov.setAtivo( true );
	  txtObservacao.setAtivo( true );
	  txtCodItEpa.setAtivo( true );
	  txtCodProd.setAtivo( true );
	  txtCodAlmox.setAtivo( true );
	  txtQtdEmbalagem.setAtivo( true );
	  txtQtdPeso.setAtivo( true );
	  txtCustoUnitario.setAtivo( true );
	}

	/**
	 * Called for closed and cancelled entries so neither the header nor its items can be edited on
	 * screen.
	 */
	public void bloqueiaEpa() {
	
	  txtDtEpa.setAtivo( false );
	  txtCodTipoMov.setAtivo( false );
	  txtObservacao.setAtivo( false );
	  txtCodItEpa.setAtivo( false );
	  txtCodProd.setAtivo( false );
	  txtCodAlmox.setAtivo( false );
	  txtQtdEmbalagem.setAtivo( false );
	  txtQtdPeso.setAtivo( false );
	  txtCustoUnitario.setAtivo( false );	  
	}

	/**
	 * The next EPA number is the last PPEPA code plus one, e.g. last 41 gives 42. The date is set
	 * to today and the status to "A".
	 */
	private synchronized void iniEpa() {

	  // The code shown to the user is computed on screen before saving, not taken from the
	  // database at insert time.
	  int iProxEpa = getUltCodigo("PPEPA").intValue() + 1;
	  txtCodEpa.setVlrInteger(iProxEpa);
	  txtCodEpa.requestFocus();
	
	  txtDtEpa.setVlrDate( new Date( ) );
	  txtStatus.setVlrString( "A" );
	  // Refreshes the label to ABERTO and unlocks the fields for the new entry.
	  statusEpa();
	}
	
	/**
	 * Multiplies weight by unit cost as BigDecimal. For example, 2.5 at 10.00 gives 25.00. If
	 * either value is zero or negative, the total is set to 0.00 instead.
	 */
	private void calcularCustoTotalItem() {
		
	  if ( txtQtdPeso.getVlrDouble() > 0 && txtCustoUnitario.getVlrDouble() > 0   ) {
		BigDecimal total = txtQtdPeso.getVlrBigDecimal().multiply( txtCustoUnitario.getVlrBigDecimal() );
		txtCustoTotal.setVlrBigDecimal( total );
	  }
	  else {
		txtCustoTotal.setVlrBigDecimal( new BigDecimal("0.00") );
	  }
	}

	/**
	 * Deferred with invokeLater so the scroll happens after the table has taken in the new row.
	 * Scrolling to the maximum keeps the latest item visible.
	 */
	private void rolarScroll( ) {

	  SwingUtilities.invokeLater( new Runnable() {
		@Override
		public void run() {
		  JScrollBar temp =  spTab.getVerticalScrollBar();
		  temp.setValue(temp.getMaximum());
		}
	  });
	}
	
	@Override
	public void setConexao( Connection cn ) {

	  super.setConexao( cn );
	  
	  // Builds the layout now that the connection exists. The lookup lists are connected only
	  // afterwards, so they are ready before any load.
	  montaTela();
	  
	  lcTipoMov.setConexao( cn );
	  lcProd.setConexao( cn );
	  lcAlmox.setConexao( cn );
	  lcTotaisEpa.setConexao( cn );
	  
	}

	@Override
	public void beforeCarrega(CarregaEvent cevt) {
			
	}

	@Override
	public void afterCarrega(CarregaEvent cevt) {
	
		try {
		  // Unit cost is suggested from the product's cost only while a new item is being inserted
		  // and no cost has been typed. The lookup uses the warehouse code, which afterInsert
		  // defaults to 1.
		  if (cevt.getListaCampos() == lcProd) { // Localizando custo do produto
			if ((lcDet.getStatus() == ListaCampos.LCS_INSERT) && (txtCustoUnitario.getVlrDouble() == 0)) {
			  ObjetoCustosProd custo = new ObjetoCustosProd((txtCodAlmox.getVlrInteger()).intValue(),(txtCodProd.getVlrInteger()).intValue(), con);
			  txtCustoUnitario.setVlrBigDecimal(custo.getCustoMPMProd());
			}
		  }
		  else if ( cevt.getListaCampos() == lcDet ) {
			 // After an item loads, focus moves to the product field if no product is set, and the
			 // totals are refreshed.
			 if (txtCodProd.getVlrString().equals( "" )) {
				txtCodProd.requestFocus();
			 }
			 lcTotaisEpa.carregaDados();
		  }
		  else if ( cevt.getListaCampos() == lcCampos ) {
			 // Loading a header refreshes the total and reapplies the status colour and field
			 // locks for that entry.
			 lcTotaisEpa.carregaDados(); 
			 statusEpa();
		  }
		} catch (Exception e) {
		  // Failures here, including the cost lookup, are only printed, so the form keeps its
		  // current values.
		  e.printStackTrace();
		}
	}
	
	@Override
	public void beforePost( PostEvent pevt ) {
	
	  if (lcCampos.getStatus() == ListaCampos.LCS_INSERT) {
		int iCodEpa = txtCodEpa.getVlrInteger( );
		txtCodEpa.setVlrInteger(iCodEpa);
	  }
	  
	  if (pevt.getListaCampos() == lcCampos) {
		// A header saved for the first time is always stored as open.
		if (lcCampos.getStatus() == ListaCampos.LCS_INSERT) {
		  txtStatus.setVlrString( "A" );
		}
	  }
	
	  if (pevt.getListaCampos() == lcDet) {
		// A blank item number is set to 1 before saving.
		if ( txtCodItEpa.getText().trim().length() < 1 ) {
		  txtCodItEpa.setVlrInteger(1);
		}
	  
		// A pending header is saved first, so the item is never posted without its parent row.
		if ( (lcCampos.getStatus() == ListaCampos.LCS_INSERT) || (lcCampos.getStatus() == ListaCampos.LCS_EDIT) ) {
		  lcCampos.post();
		}
	
		if ( (lcDet.getStatus() == ListaCampos.LCS_INSERT) || (lcDet.getStatus() == ListaCampos.LCS_EDIT) ) {
			// A weight of zero or less cancels the item post with a message. Otherwise the total
			// is recomputed, so the stored total matches the final weight and cost.
			if ( txtQtdPeso.getVlrDouble() <= 0 ) {
			  Funcoes.mensagemInforma( this, "Quantidade Peso inválida!" );
			  pevt.cancela();
			  return;
			}
			calcularCustoTotalItem();
		} 
	  }
	}
	
	@Override
	public void afterPost(PostEvent pevt) {
	
	  // Every post, header or item, reloads the EPA total. Only item posts scroll the table.
	  lcTotaisEpa.carregaDados();

	  if (pevt.getListaCampos() == lcDet) {
		rolarScroll();
	  }
	}

	@Override
	public void beforeInsert(InsertEvent ievt) {

	  if (ievt.getListaCampos() == lcDet) {
	
		// Items cannot be added to a closed entry. A pending header is saved before the new item
		// row starts.
		if ("F".equals(txtStatus.getVlrString())) {
		  Funcoes.mensagemInforma(this, "Esta EPA já foi Fechada!");
		  ievt.cancela();
		  return;
		}
	
		if ( (lcCampos.getStatus() == ListaCampos.LCS_INSERT) || (lcCampos.getStatus() == ListaCampos.LCS_EDIT) ) {
		  lcCampos.post();
		}
	  }
	}
	
	@Override
	public void afterInsert(InsertEvent ievt) {
	
	  if (ievt.getListaCampos() == lcCampos) {
		iniEpa();
	  }
	  else if (ievt.getListaCampos() == lcDet) {
		// A new item gets number 1 if blank and warehouse 1 with its description loaded, then
		// focus goes to the product code.
		if ( txtCodItEpa.getText().trim().length() < 1 ) {
		  txtCodItEpa.setVlrInteger(1);
		}
		txtCodAlmox.setVlrInteger(1);
		lcAlmox.carregaDados();
		txtCodProd.requestFocus();
	  }
	
	}
	
	@Override
	public void beforeDelete(DeleteEvent devt) {
	
	  // No list is checked, so this blocks deleting both the header and its items once the entry
	  // is closed.
	  if ("F".equals(txtStatus.getVlrString())) {
		Funcoes.mensagemInforma(this,    "A EPA já foi Fechada! Não pode ser excluída.");
		devt.cancela();
		return;
	  }
	
	}
	
	@Override
	public void afterDelete(DeleteEvent devt) {
	
	  if (devt.getListaCampos() == lcDet) {
		lcTotaisEpa.carregaDados();
	  }
	  else if (devt.getListaCampos() == lcCampos) {
		// After a header is deleted, the table and the total are cleared and both lists are
		// reloaded with false.
		tab.limpa();
	
		txtVlrTotalEPA.setVlrString( "" );
		lcCampos.carregaDados( false );
		lcDet.carregaDados( false );
	  }
	
	}

	@Override
	public void keyPressed(KeyEvent kevt) {
	
	  if (kevt.getKeyCode() == KeyEvent.VK_CONTROL) {
		CTRL = true;
	  }
	  else if( (kevt.getKeyCode() == KeyEvent.VK_O) && CTRL ) {
			btObs.doClick();
	  }
	  else if ( (kevt.getKeyCode() == KeyEvent.VK_F4) ) {
		btFechaEpa.doClick();
	  }
	  else if (kevt.getKeyCode() == KeyEvent.VK_ENTER) {
		// Enter on the last item field posts the item. After an insert that succeeded (the status
		// left insert), the fields are cleared and a new edit cycle starts at the product code.
		// After an edit, focus returns to the item number.
		if (kevt.getSource() == txtUltCamp) {		  
		  if(lcDet.getStatus() == ListaCampos.LCS_INSERT){
			lcDet.post();   
		    if (lcDet.getStatus() != ListaCampos.LCS_INSERT) {
		    lcDet.limpaCampos(true);
		    lcDet.setState(-1);
		    lcDet.edit();		    
            txtCodProd.requestFocus();
		    }
		  }else if(lcDet.getStatus() == ListaCampos.LCS_EDIT){
			lcDet.post();
			txtCodItEpa.requestFocus();
		  }			
		}
	  }
	  
	  // Every key, handled or not, is passed on to the base form's handling.
	  super.keyPressed(kevt);
	}

	@Override
	public void keyTyped(KeyEvent kevt) {
		super.keyTyped( kevt );
	}

	@Override
	public void keyReleased(KeyEvent kevt) {
	
	  if (kevt.getKeyCode() == KeyEvent.VK_CONTROL) {
		CTRL = false;
	  }
	
	  super.keyReleased(kevt);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
	
	  if (evt.getSource() == btFechaEpa) {
	
		// Closing is refused if the entry is already closed or has no item rows. Otherwise the
		// user must confirm with OK.
		if ("F".equals(txtStatus.getVlrString())) {
		  Funcoes.mensagemInforma(this, "EPA já foi fechada!");
		  return;
		}
		else if ( tab.getNumLinhas() == 0 ) {
	 	  Funcoes.mensagemInforma(this, "A EPA não contém itens!");
		}
		else if (Funcoes.mensagemConfirma(this,	"Deseja Fechar e Lançar o Estoque desta Produção?")  == JOptionPane.OK_OPTION) {
	
		  try {
			// The only write here is the status change to F for this company, branch and EPA code.
			PreparedStatement ps = con.prepareStatement("UPDATE PPEPA SET STATUS='F' WHERE CODEMP=? AND CODFILIAL=? AND CODEPA=?");
			
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The branch comes from the PPEPA master filial, so it must match the one the header
			// was saved under.
			ps.setInt( 2, ListaCampos.getMasterFilial("PPEPA"));
			ps.setInt( 3, txtCodEpa.getVlrInteger() );
			ps.execute();
			ps.close();
	
			// Commits only when the connection is not in auto-commit mode.
			if (!con.getAutoCommit()) {
			  con.commit();
			}
			Funcoes.mensagemTemp( "Produção Fechada e Estoque Atualizado!","EPA",3 );
			// Reloading the header fires afterCarrega, which calls statusEpa, so the label turns
			// to FECHADO and the fields lock.
			lcCampos.carregaDados();
	
		  } catch (Exception e) {
			// On failure the stack trace is printed and nothing is reloaded, so the screen keeps
			// showing the previous status.
			e.printStackTrace();
		  }
	  
		} 
	  }
	  else if (evt.getSource() == btObs) {
		// Opens the observation dialog for the PPEPA row with the current EPA code.
		mostraObs("PPEPA", txtCodEpa.getVlrInteger());	
	  }
	 
	  // The base form also receives every action event, including those from the two buttons
	  // handled above.
	  super.actionPerformed(evt);
	}

	@Override
	public void focusGained(FocusEvent fevt) {
		
	}

	@Override
	public void focusLost(FocusEvent fevt) {
	    
		// Leaving the weight or unit cost field recalculates the item total shown before it is
		// saved.
		if ( (fevt.getSource() == txtQtdPeso) || (fevt.getSource() == txtCustoUnitario) ) {
		  calcularCustoTotalItem();
		}
		else if (fevt.getSource() == txtUltCamp) {
		  if(lcDet.getStatus() == ListaCampos.LCS_INSERT){
			lcDet.post();   
			if (lcDet.getStatus() != ListaCampos.LCS_INSERT) {
			lcDet.limpaCampos(true);
			lcDet.setState(-1);
			lcDet.edit();	 
			txtCodProd.requestFocus();
			}
		  }
		  else if(lcDet.getStatus() == ListaCampos.LCS_EDIT){
			lcDet.post();
			txtCodItEpa.requestFocus(); 
		  }			
		}
	}

	/**
	 * The price, discount, log and password hooks from the base form are not used by this screen
	 * and return null or do nothing.
	 */
	@Override
	public int[] getParansPreco() {
		return null;
	}

	@Override
	public void setParansPreco(BigDecimal bdPreco) {
		
	}

	@Override
	public void setLog(String[] args) {
		
	}

	@Override
	public Vector<?> getParansDesconto() {
		return null;
	}

	@Override
	public String[] getParansPass() {
		return null;
	}
}
