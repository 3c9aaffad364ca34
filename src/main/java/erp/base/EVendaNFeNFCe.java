/*
 * Sale entry form with a header in VDVENDA and item lines in VDITVENDA, which also issues the
 * sale's electronic invoice. Read-only lookups fill the client, movement type, payment plan and
 * product descriptions. A separate read-only list on VDVENDA shows the totals, which the stored
 * procedure VDTOTVENDASP recomputes after each item is saved or deleted. Item values are computed
 * on the form from price, quantity and discount percentage, and a new item takes the product's
 * base price. Issuing works only on a loaded, saved sale. The closing dialog runs first; if it
 * confirms, the value, CFOP and PIS/COFINS corrections and the emitter follow, and then the header
 * is reloaded.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.EmissorNFeNFCe400;
import erp.telas.Aplicativo;
import erp.telas.EDetalhe;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.JButton;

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
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Venda com NF-e/NFC-e: cabeçalho em VDVENDA (cliente, tipo de movimento, plano e a situação da nota; série e modelo vêm do tipo de
 * movimento e o documento da numeração das vendas, pelo gatilho VDVENDATGBI) e itens em VDITVENDA (produto, quantidade, preço, % de desconto e valor), como no
 * orçamento; os totais do cabeçalho vêm dos itens (VDTOTVENDASP) e são só mostrados. Depois do fechamento, a nota da venda (modelo 55
 * NF-e ou 65 NFC-e) é emitida pelo EmissorNFeNFCe400.
 */
public class EVendaNFeNFCe extends EDetalhe implements CarregaListener, PostListener, InsertListener, DeleteListener {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodVenda = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtTipoVenda = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldPad txtDocVenda = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 9, 0 );

	private JTextFieldPad txtSerie = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	private JTextFieldPad txtDtEmitVenda = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDtSaidaVenda = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtStatusVenda = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	/**
	 * The header totals are bound to lcTotais and reloaded after each totalization.
	 */
	private JTextFieldFK txtVlrProdVenda = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldFK txtVlrDescItVenda = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldFK txtVlrLiqVenda = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtChaveNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 44, 0 );

	private JTextFieldPad txtStatusNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	/**
	 * Model code of the sale, hidden on the form. "65" selects NFC-e when issuing; any other value
	 * selects NF-e.
	 */
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtCodItVenda = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( JTextFieldPad.TP_STRING, 100, 0 );

	private JTextFieldFK txtPrecoBaseProd = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtQtdItVenda = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDec );

	private JTextFieldPad txtPrecoItVenda = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtPercDescItVenda = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2 );

	/**
	 * Item discount value, a field apart from the header total that reads a column of the same
	 * name.
	 */
	private JTextFieldFK txtVlrDescItVendaIt = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	/**
	 * Gross item value, hidden but stored with the item.
	 */
	private JTextFieldFK txtVlrProdItVenda = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldFK txtVlrLiqItVenda = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JButton btEmitir = new JButton( "Emitir NF-e/NFC-e", Icone.novo( "btNFe.gif" ) );

	private ListaCampos lcCli = new ListaCampos( this, "CL" );

	private ListaCampos lcTipoMov = new ListaCampos( this, "TM" );

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	/**
	 * Second read-only view of VDVENDA, keyed by type and code, that only shows the totals. This
	 * lets the totals be reloaded without reloading the header.
	 */
	private ListaCampos lcTotais = new ListaCampos( this );

	public EVendaNFeNFCe() {
		super();
		setTitulo( "Venda" );
		setAtribos( 50, 50, 640, 480 );
		setAltCab( 240 );
		// Client, movement type and payment plan each get a read-only lookup built by fk.
		fk( lcCli, txtCodCli, "CodCli", txtRazCli, "RazCli", "CLIENTE", "VD" );
		fk( lcTipoMov, txtCodTipoMov, "CodTipoMov", txtDescTipoMov, "DescTipoMov", "TIPOMOV", "EQ" );
		fk( lcPlanoPag, txtCodPlanoPag, "CodPlanoPag", txtDescPlanoPag, "DescPlanoPag", "PLANOPAG", "FN" );
		lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, false ) );
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do produto", ListaCampos.DB_SI, false ) );
		lcProd.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço base", ListaCampos.DB_SI, false ) );
		// Only active products can be chosen for items.
		lcProd.setWhereAdic( "ATIVOPROD='S'" );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );
		lcProd.setReadOnly( true );
		txtCodProd.setTabelaExterna( lcProd );
		// Uses the same two-part key fields as the header, so it loads the totals of whatever sale
		// those fields hold.
		lcTotais.add( new GuardaCampo( txtTipoVenda, "TipoVenda", "Tipo", ListaCampos.DB_PK, false ) );
		lcTotais.add( new GuardaCampo( txtCodVenda, "CodVenda", "Cód.Venda", ListaCampos.DB_PK, false ) );
		lcTotais.add( new GuardaCampo( txtVlrProdVenda, "VlrProdVenda", "Vlr.produtos", ListaCampos.DB_SI, false ) );
		lcTotais.add( new GuardaCampo( txtVlrDescItVenda, "VlrDescItVenda", "Vlr.desconto", ListaCampos.DB_SI, false ) );
		lcTotais.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "Vlr.líquido", ListaCampos.DB_SI, false ) );
		lcTotais.montaSql( false, "VENDA", "VD" );
		lcTotais.setQueryCommit( false );
		lcTotais.setReadOnly( true );
		// o tipo antes do código: a chave é numerada pela última parte inteira (o código)
		adicCampo( txtTipoVenda, 90, 20, 40, 20, "TipoVenda", "Tipo", ListaCampos.DB_PK, true );
		adicCampo( txtCodVenda, 7, 20, 80, 20, "CodVenda", "Cód.Venda", ListaCampos.DB_PK, true );
		adicCampo( txtDocVenda, 133, 20, 90, 20, "DocVenda", "Documento", ListaCampos.DB_SI, false );
		adicCampo( txtSerie, 226, 20, 50, 20, "Serie", "Série", ListaCampos.DB_SI, false );
		adicCampo( txtDtEmitVenda, 279, 20, 100, 20, "DtEmitVenda", "Emissão", ListaCampos.DB_SI, true );
		adicCampo( txtDtSaidaVenda, 382, 20, 100, 20, "DtSaidaVenda", "Saída", ListaCampos.DB_SI, false );
		adicCampo( txtStatusVenda, 485, 20, 50, 20, "StatusVenda", "Status", ListaCampos.DB_SI, false );
		adicCampo( txtCodCli, 7, 60, 80, 20, "CodCli", "Cód.Cli.", ListaCampos.DB_FK, txtRazCli, true );
		adicDescFK( txtRazCli, 90, 60, 520, 20, "RazCli", "Razão social do cliente" );
		adicCampo( txtCodTipoMov, 7, 100, 80, 20, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_FK, txtDescTipoMov, true );
		adicDescFK( txtDescTipoMov, 90, 100, 215, 20, "DescTipoMov", "Tipo de movimento" );
		adicCampo( txtCodPlanoPag, 308, 100, 80, 20, "CodPlanoPag", "Cód.P.pag.", ListaCampos.DB_FK, txtDescPlanoPag, true );
		adicDescFK( txtDescPlanoPag, 391, 100, 219, 20, "DescPlanoPag", "Plano de pagamento" );
		adicDescFK( txtVlrProdVenda, 7, 140, 120, 20, "VlrProdVenda", "Vlr.produtos" );
		adicDescFK( txtVlrDescItVenda, 130, 140, 120, 20, "VlrDescItVenda", "Vlr.desconto" );
		adicDescFK( txtVlrLiqVenda, 253, 140, 120, 20, "VlrLiqVenda", "Vlr.líquido" );
		adicCampo( txtChaveNFe, 7, 180, 400, 20, "ChaveNFeCTe", "Chave de acesso", ListaCampos.DB_SI, false );
		adicCampo( txtStatusNFe, 410, 180, 100, 20, "StatusNFe", "Situação NF-e", ListaCampos.DB_SI, false );
		adicCampoInvisivel( txtCodDocFisc, "CodDocFisc", "Modelo", ListaCampos.DB_SI, false );
		adic( btEmitir, 410, 130, 200, 30 );
		setListaCampos( true, "VENDA", "VD" );

		// Switches the panel and target list to the detail, so the following adicCampo calls build
		// the item list. Both are switched back once the table is set up.
		setAltDet( 60 );
		setPainel( pinDet );
		setListaCampos( lcDet );
		adicCampo( txtCodItVenda, 7, 20, 40, 20, "CodItVenda", "Item", ListaCampos.DB_PK, true );
		adicCampo( txtCodProd, 50, 20, 70, 20, "CodProd", "Cód.Prod.", ListaCampos.DB_FK, txtDescProd, true );
		adicDescFK( txtDescProd, 123, 20, 140, 20, "DescProd", "Descrição do produto" );
		adicCampo( txtQtdItVenda, 266, 20, 60, 20, "QtdItVenda", "Qtd.", ListaCampos.DB_SI, true );
		adicCampo( txtPrecoItVenda, 329, 20, 80, 20, "PrecoItVenda", "Preço", ListaCampos.DB_SI, true );
		adicCampo( txtPercDescItVenda, 412, 20, 50, 20, "PercDescItVenda", "% desc.", ListaCampos.DB_SI, false );
		adicCampo( txtVlrDescItVendaIt, 465, 20, 70, 20, "VlrDescItVenda", "Vlr.desc.", ListaCampos.DB_SI, false );
		adicCampo( txtVlrLiqItVenda, 538, 20, 80, 20, "VlrLiqItVenda", "Valor item", ListaCampos.DB_SI, false );
		adicCampoInvisivel( txtVlrProdItVenda, "VlrProdItVenda", "Vlr.bruto", ListaCampos.DB_SI, false );
		// Items are stored in VDITVENDA and listed in item-code order.
		setListaCampos( true, "ITVENDA", "VD" );
		lcDet.setOrdem( "CodItVenda" );
		montaTab();
		// Hides the last table column, which is the gross value added last.
		tab.setColunaInvisivel( tab.getNumColunas() - 1 );
		tab.setTamColuna( 140, 2 );
		setListaCampos( lcCampos );
		setPainel( pinCab );

		// Default type for the header key before any sale is loaded.
		txtTipoVenda.setVlrString( "V" );
		// Leaving the quantity, price or discount-percentage field recomputes the item values.
		FocusAdapter calc = new FocusAdapter() {
			public void focusLost( FocusEvent fevt ) {
				calcItem();
			}
		};
		txtQtdItVenda.addFocusListener( calc );
		txtPrecoItVenda.addFocusListener( calc );
		txtPercDescItVenda.addFocusListener( calc );
		lcCampos.addCarregaListener( this );
		lcCampos.addInsertListener( this );
		// Product loads also reach afterCarrega, which sets the price of a new item.
		lcProd.addCarregaListener( this );
		lcDet.addPostListener( this );
		lcDet.addDeleteListener( this );
		btEmitir.setToolTipText( "Fecha a venda carregada e emite a nota do modelo dela (NF-e ou NFC-e)" );
		// Clicks come to this class's actionPerformed, which handles Emitir and passes everything
		// else on.
		btEmitir.addActionListener( this );
	}

	/** Valor bruto (preço x quantidade), desconto pelo percentual e valor do item. */
	private void calcItem() {
		// Values round to two places whatever the price and quantity decimals. Price 12.50 and
		// quantity 3 give 37.50; 10% then gives a discount of 3.75 and an item value of 33.75.
		BigDecimal bdProd = txtPrecoItVenda.getVlrBigDecimal().multiply( txtQtdItVenda.getVlrBigDecimal() ).setScale( 2, RoundingMode.HALF_UP );
		BigDecimal bdDesc = bdProd.multiply( txtPercDescItVenda.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 2, RoundingMode.HALF_UP );
		txtVlrProdItVenda.setVlrBigDecimal( bdProd );
		txtVlrDescItVendaIt.setVlrBigDecimal( bdDesc );
		txtVlrLiqItVenda.setVlrBigDecimal( bdProd.subtract( bdDesc ) );
	}

	/** Totais do cabeçalho a partir dos itens, como as procedures de venda os deixam. */
	private void totaliza() {
		// The procedure takes the company, master branch, type and code of the sale and recomputes
		// its header totals.
		try ( PreparedStatement ps = con.prepareStatement( "EXECUTE PROCEDURE VDTOTVENDASP(?, ?, ?, ?)" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setString( 3, txtTipoVenda.getVlrString() );
			ps.setInt( 4, txtCodVenda.getVlrInteger() );
			ps.execute();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao totalizar a venda!\n" + err.getMessage(), true, con, err );
		}
		// Totals reload even when the procedure failed, so the fields show whatever is stored.
		lcTotais.carregaDados();
	}

	public void beforeCarrega( CarregaEvent cevt ) {
	}

	public void afterCarrega( CarregaEvent cevt ) {
		// Loading a header brings its totals with it.
		if ( cevt.getListaCampos() == lcCampos ) {
			lcTotais.carregaDados();
		}
		else if ( cevt.getListaCampos() == lcProd && lcDet.getStatus() == ListaCampos.LCS_INSERT ) {
			// produto escolhido num item novo: preço base do produto
			txtPrecoItVenda.setVlrBigDecimal( txtPrecoBaseProd.getVlrBigDecimal() );
			calcItem();
		}
	}

	public void beforeInsert( InsertEvent ievt ) {
	}

	/** Venda nova é do tipo "V", emitida hoje. */
	public void afterInsert( InsertEvent ievt ) {
		// Totals from the previously loaded sale are cleared so they don't show on the new one.
		lcTotais.limpaCampos( false );
		txtTipoVenda.setVlrString( "V" );
		txtDtEmitVenda.setVlrDate( new Date() );
	}

	public void beforePost( PostEvent pevt ) {
		// Recomputes before saving, so the stored values match the fields even when the last edit
		// never lost focus.
		calcItem();
	}

	public void afterPost( PostEvent pevt ) {
		// Each saved or deleted item refreshes the header totals.
		totaliza();
	}

	public void beforeDelete( DeleteEvent devt ) {
	}

	public void afterDelete( DeleteEvent devt ) {
		totaliza();
	}

	/**
	 * Builds a read-only lookup with the code as key and the description as display field, and
	 * makes it the code field's external table.
	 */
	private void fk( ListaCampos lc, JTextFieldPad txtCod, String sCod, JTextFieldFK txtDesc, String sDesc, String sTabela, String sPref ) {
		lc.add( new GuardaCampo( txtCod, sCod, sCod, ListaCampos.DB_PK, false ) );
		lc.add( new GuardaCampo( txtDesc, sDesc, sDesc, ListaCampos.DB_SI, false ) );
		lc.montaSql( false, sTabela, sPref );
		lc.setQueryCommit( false );
		lc.setReadOnly( true );
		txtCod.setTabelaExterna( lc );
	}

	public void exec( int iCodVenda ) {
		// The type is set together with the code because both form the header key.
		txtCodVenda.setVlrInteger( iCodVenda );
		txtTipoVenda.setVlrString( "V" );
		lcCampos.carregaDados();
	}

	/**
	 * Carrega a venda e, com bFechar, abre o fechamento dela (com a etapa de frete só para NF-e); fechada, emite a nota: NF-e (modelo 55)
	 * com bNFe, NFC-e (65) sem.
	 */
	public void exec( int iCodVenda, boolean bFechar, boolean bNFe ) {
		// Loads the sale first, so the form shows it while the closing dialog is open.
		exec( iCodVenda );
		if ( bFechar ) {
			// bNFe reaches the dialog as "S" or "N"; the other arguments are passed as fixed
			// values.
			DLFechaVenda dl = new DLFechaVenda( con, iCodVenda, this, "N", "N", "N", "N", "N", 0, "C", BigDecimal.ZERO, bNFe ? "S" : "N", true, false );
			dl.setVisible( true );
			boolean bFechou = dl.OK;
			dl.dispose();
			// The note is issued only when the dialog reports OK. The header is then reloaded to
			// show the stored invoice key and status.
			if ( bFechou ) {
				emiteNota( iCodVenda, bNFe );
				lcCampos.carregaDados();
			}
		}
	}

	/**
	 * Como o emissor de orçamentos: acerta totais, CFOP e PIS/COFINS dos itens e processa a nota pelo EmissorNFeNFCe400. Uma emissão já
	 * iniciada (situação preenchida) é concluída: a autorização é consultada antes de gerar a nota de novo.
	 */
	private void emiteNota( int iCodVenda, boolean bNFe ) {
		String sEsp = bNFe ? "NF-e" : "NFC-e";
		// A non-blank invoice status marks an issue already started. It is read before the
		// corrections and passed on to processaNFeNFCe.
		boolean bIniciada = FuncoesVendas.getStatusNFe( con, iCodVenda ).trim().length() > 0;
		// Corrections run before the emitter reads the sale: first the total value, then the CFOP
		// for the chosen model, then PIS/COFINS with the VD prefix.
		FuncoesVendas.corrigirVlrTotVenda( con, iCodVenda );
		if ( bNFe ) {
			FuncoesVendas.corrigirCFOP( con, iCodVenda );
		}
		else {
			FuncoesVendas.corrigirCFOPNFCe( con, iCodVenda );
		}
		FuncoesVendas.corrigirPISCOFINS( con, iCodVenda, "VD" );
		// Model 55 for NF-e, 65 for NFC-e.
		EmissorNFeNFCe400 emissor = new EmissorNFeNFCe400( this, bNFe ? "55" : "65", "V", "VD" );
		emissor.setParametrosOrc();
		// Processing runs only if the sale was loaded into the emitter; either failure gives the
		// same message.
		if ( emissor.setRsdaVenda( iCodVenda ) && emissor.processaNFeNFCe( bIniciada ) ) {
			Funcoes.mensagemTemp( sEsp + " da venda " + iCodVenda + " processada com sucesso!", "Emissor " + sEsp, 3 );
		}
		else {
			Funcoes.mensagemTemp( sEsp + " da venda " + iCodVenda + " não processada!", "Emissor " + sEsp, 3 );
		}
	}

	/** Emitir: fecha a venda carregada e emite a nota do modelo dela (65 NFC-e; os demais, NF-e). */
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btEmitir ) {
			// Only a sale loaded from the database can be issued; while inserting or editing, the
			// user is told to load one.
			if ( lcCampos.getStatus() == ListaCampos.LCS_SELECT ) {
				// Any model other than 65, including a blank one, issues NF-e.
				exec( txtCodVenda.getVlrInteger(), true, !"65".equals( txtCodDocFisc.getVlrString().trim() ) );
			}
			else {
				Funcoes.mensagemInforma( this, "Carregue uma venda gravada para emitir a nota!" );
			}
		}
		else {
			// Other buttons keep the inherited behaviour.
			super.actionPerformed( evt );
		}
	}

	public void setConexao( Connection cn ) {
		// Every lookup and the totals list need the same connection as the form.
		super.setConexao( cn );
		lcCli.setConexao( cn );
		lcTipoMov.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcProd.setConexao( cn );
		lcTotais.setConexao( cn );
	}
}
