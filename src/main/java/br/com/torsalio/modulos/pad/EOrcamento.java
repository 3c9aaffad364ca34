/*
 * A header and detail screen for sales quotes. lcCampos edits the header in ORCAMENTO, and lcDet
 * edits the items in ITORCAMENTO. Small read-only lookups fill the descriptions of customer,
 * payment plan, commissioned seller, warehouse and product. calcItem recomputes an item's gross,
 * discount and net whenever quantity, price or percent discount loses focus, when a product is
 * picked for a new item, and before each item post. lcTotais is a separate read-only list over
 * ORCAMENTO that reloads the header totals after a header load and after each item post or delete.
 */
package br.com.torsalio.modulos.pad;

import erp.telas.Aplicativo;
import erp.telas.EDetalhe;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.Date;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteEvent;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Orçamento de venda: cabeçalho em VDORCAMENTO (cliente, plano de pagamento, comissionado) e itens em VDITORCAMENTO
 * (produto, quantidade, preço, % de desconto e valor). Os totais do cabeçalho vêm dos itens (gatilho VDITORCAMENTOTGAIUD)
 * e são só mostrados.
 */
public class EOrcamento extends EDetalhe implements CarregaListener, PostListener, InsertListener, DeleteListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Financial decimal places copied from the application. It must be declared before the price
	 * fields, because field initializers run in textual order and those fields read it.
	 */
	private int casasDecFin = Aplicativo.casasDecFin;

	private JTextFieldPad txtCodOrc = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtTipoOrc = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldPad txtDtOrc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDtVencOrc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtStatusOrc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodVend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtNomeVend = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	/**
	 * This field and the next two are display-only header totals, filled by lcTotais, not by the
	 * header list.
	 */
	private JTextFieldFK txtVlrProdOrc = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldFK txtVlrDescItOrc = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldFK txtVlrLiqOrc = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtObsOrc = new JTextFieldPad( JTextFieldPad.TP_STRING, 200, 0 );

	private JTextFieldPad txtCodItOrc = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( JTextFieldPad.TP_STRING, 100, 0 );

	/**
	 * The product's base price and default warehouse, loaded by lcProd; afterCarrega copies both
	 * into a new item.
	 */
	private JTextFieldFK txtPrecoBaseProd = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldFK txtCodAlmoxProd = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtQtdItOrc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDec );

	private JTextFieldPad txtPrecoItOrc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPercDescItOrc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 6, 2 );

	/**
	 * The item's discount value. It is bound to the same column name as the header total
	 * txtVlrDescItOrc, but on the items table.
	 */
	private JTextFieldFK txtVlrDescItOrcIt = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	/**
	 * Hidden gross item value, written only by calcItem.
	 */
	private JTextFieldFK txtVlrProdItOrc = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldFK txtVlrLiqItOrc = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtTipoItOrc = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private ListaCampos lcCli = new ListaCampos( this, "CL" );

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcVend = new ListaCampos( this, "VD" );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );

	/**
	 * Has no prefix and shares txtCodOrc as its key with the header, so each load reads the totals
	 * of the quote on screen.
	 */
	private ListaCampos lcTotais = new ListaCampos( this );

	public EOrcamento() {
		super();
		setTitulo( "Orçamento" );
		setAtribos( 50, 50, 760, 520 );
		// The navigator's delete action is turned off for quotes.
		nav.setExcluir( false );
		fk( lcCli, txtCodCli, "CodCli", txtRazCli, "RazCli", "CLIENTE", "VD" );
		fk( lcPlanoPag, txtCodPlanoPag, "CodPlanoPag", txtDescPlanoPag, "DescPlanoPag", "PLANOPAG", "FN" );
		fk( lcVend, txtCodVend, "CodVend", txtNomeVend, "NomeVend", "VENDEDOR", "VD" );
		fk( lcAlmox, txtCodAlmox, "CodAlmox", txtDescAlmox, "DescAlmox", "ALMOX", "EQ" );
		lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, false ) );
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do produto", ListaCampos.DB_SI, false ) );
		lcProd.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço base", ListaCampos.DB_SI, false ) );
		lcProd.add( new GuardaCampo( txtCodAlmoxProd, "CodAlmox", "Cód.Almox.", ListaCampos.DB_SI, false ) );
		// Product lookups find only rows where ATIVOPROD is 'S'.
		lcProd.setWhereAdic( "ATIVOPROD='S'" );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );
		lcProd.setReadOnly( true );
		txtCodProd.setTabelaExterna( lcProd );
		// Reuses the header's code field as the key, which ties lcTotais to the current quote
		// without any extra wiring.
		lcTotais.add( new GuardaCampo( txtCodOrc, "CodOrc", "Nº Orçam.", ListaCampos.DB_PK, false ) );
		lcTotais.add( new GuardaCampo( txtVlrProdOrc, "VlrProdOrc", "Vlr.produtos", ListaCampos.DB_SI, false ) );
		lcTotais.add( new GuardaCampo( txtVlrDescItOrc, "VlrDescItOrc", "Vlr.desconto", ListaCampos.DB_SI, false ) );
		lcTotais.add( new GuardaCampo( txtVlrLiqOrc, "VlrLiqOrc", "Vlr.líquido", ListaCampos.DB_SI, false ) );
		lcTotais.montaSql( false, "ORCAMENTO", "VD" );
		lcTotais.setQueryCommit( false );
		lcTotais.setReadOnly( true );

		setAltCab( 195 );
		adicCampo( txtCodOrc, 7, 20, 80, 20, "CodOrc", "Nº Orçam.", ListaCampos.DB_PK, true );
		adicCampo( txtDtOrc, 90, 20, 100, 20, "DtOrc", "Data", ListaCampos.DB_SI, true );
		adicCampo( txtDtVencOrc, 193, 20, 100, 20, "DtVencOrc", "Validade", ListaCampos.DB_SI, false );
		adicCampo( txtStatusOrc, 296, 20, 50, 20, "StatusOrc", "Status", ListaCampos.DB_SI, false );
		adicCampoInvisivel( txtTipoOrc, "TipoOrc", "Tipo", ListaCampos.DB_SI, false );
		adicCampo( txtCodCli, 7, 60, 80, 20, "CodCli", "Cód.Cli.", ListaCampos.DB_FK, txtRazCli, true );
		adicDescFK( txtRazCli, 90, 60, 430, 20, "RazCli", "Razão social do cliente" );
		adicCampo( txtCodPlanoPag, 7, 100, 80, 20, "CodPlanoPag", "Cód.P.pag.", ListaCampos.DB_FK, txtDescPlanoPag, true );
		adicDescFK( txtDescPlanoPag, 90, 100, 170, 20, "DescPlanoPag", "Plano de pagamento" );
		adicCampo( txtCodVend, 263, 100, 80, 20, "CodVend", "Cód.Comiss.", ListaCampos.DB_FK, txtNomeVend, false );
		adicDescFK( txtNomeVend, 346, 100, 174, 20, "NomeVend", "Comissionado" );
		adicCampo( txtObsOrc, 7, 140, 513, 20, "ObsOrc", "Observação", ListaCampos.DB_SI, false );
		adicDescFK( txtVlrProdOrc, 530, 20, 120, 20, "VlrProdOrc", "Vlr.produtos" );
		adicDescFK( txtVlrDescItOrc, 530, 60, 120, 20, "VlrDescItOrc", "Vlr.desconto" );
		adicDescFK( txtVlrLiqOrc, 530, 100, 120, 20, "VlrLiqOrc", "Vlr.líquido" );
		// Binds the fields added so far to ORCAMENTO as the master list. The next block must
		// switch to pinDet and lcDet first, because adicCampo attaches fields to the current panel
		// and list.
		setListaCampos( true, "ORCAMENTO", "VD" );

		setAltDet( 60 );
		setPainel( pinDet );
		setListaCampos( lcDet );
		adicCampo( txtCodItOrc, 7, 20, 40, 20, "CodItOrc", "Item", ListaCampos.DB_PK, true );
		adicCampo( txtCodProd, 50, 20, 70, 20, "CodProd", "Cód.Prod.", ListaCampos.DB_FK, txtDescProd, true );
		adicDescFK( txtDescProd, 123, 20, 200, 20, "DescProd", "Descrição do produto" );
		adicCampo( txtCodAlmox, 326, 20, 60, 20, "CodAlmox", "Almox.", ListaCampos.DB_FK, txtDescAlmox, false );
		adicCampo( txtQtdItOrc, 389, 20, 60, 20, "QtdItOrc", "Qtd.", ListaCampos.DB_SI, true );
		adicCampo( txtPrecoItOrc, 452, 20, 80, 20, "PrecoItOrc", "Preço", ListaCampos.DB_SI, true );
		adicCampo( txtPercDescItOrc, 535, 20, 50, 20, "PercDescItOrc", "% desc.", ListaCampos.DB_SI, false );
		adicCampo( txtVlrDescItOrcIt, 588, 20, 70, 20, "VlrDescItOrc", "Vlr.desc.", ListaCampos.DB_SI, false );
		adicCampo( txtVlrLiqItOrc, 661, 20, 80, 20, "VlrLiqItOrc", "Valor item", ListaCampos.DB_SI, false );
		adicCampoInvisivel( txtVlrProdItOrc, "VlrProdItOrc", "Vlr.bruto", ListaCampos.DB_SI, false );
		adicCampoInvisivel( txtTipoItOrc, "TipoOrc", "Tipo", ListaCampos.DB_SI, false );
		// Binds the item fields to ITORCAMENTO, ordered by item number.
		setListaCampos( true, "ITORCAMENTO", "VD" );
		lcDet.setOrdem( "CodItOrc" );
		montaTab();
		tab.setColunaInvisivel( tab.getNumColunas() - 1 );
		tab.setTamColuna( 200, 2 );
		tab.setNomeColuna( 4, "Almoxarifado" );
		// Switches the current list and panel back to the header so any later field additions go
		// there.
		setListaCampos( lcCampos );
		setPainel( pinCab );

		// A single listener is shared by the three input fields; any of them losing focus
		// recomputes the whole item.
		FocusAdapter calc = new FocusAdapter() {
			public void focusLost( FocusEvent fevt ) {
				calcItem();
			}
		};
		txtQtdItOrc.addFocusListener( calc );
		txtPrecoItOrc.addFocusListener( calc );
		txtPercDescItOrc.addFocusListener( calc );
		lcCampos.addCarregaListener( this );
		lcCampos.addInsertListener( this );
		// Listening on lcProd lets afterCarrega copy price and warehouse when a product is chosen.
		lcProd.addCarregaListener( this );
		lcDet.addInsertListener( this );
		lcDet.addPostListener( this );
		lcDet.addDeleteListener( this );
	}

	/**
	 * Builds a read-only two-field lookup on the given table and prefix: the code as key, the
	 * description as shown field, with column names reused as labels. It then attaches the lookup
	 * to the code field.
	 */
	private void fk( ListaCampos lc, JTextFieldPad txtCod, String sCod, JTextFieldFK txtDesc, String sDesc, String sTabela, String sPref ) {
		lc.add( new GuardaCampo( txtCod, sCod, sCod, ListaCampos.DB_PK, false ) );
		lc.add( new GuardaCampo( txtDesc, sDesc, sDesc, ListaCampos.DB_SI, false ) );
		lc.montaSql( false, sTabela, sPref );
		lc.setQueryCommit( false );
		lc.setReadOnly( true );
		txtCod.setTabelaExterna( lc );
	}

	/** Valor bruto (preço x quantidade), desconto pelo percentual e valor do item. */
	private void calcItem() {
		// Gross is price times quantity, rounded half up to 2 places, and the discount is gross
		// times the percent divided by 100. For example, price 12.50 and quantity 3 give 37.50;
		// 10% gives a discount of 3.75 and a net of 33.75.
		BigDecimal bdProd = txtPrecoItOrc.getVlrBigDecimal().multiply( txtQtdItOrc.getVlrBigDecimal() ).setScale( 2, RoundingMode.HALF_UP );
		BigDecimal bdDesc = bdProd.multiply( txtPercDescItOrc.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), 2, RoundingMode.HALF_UP );
		txtVlrProdItOrc.setVlrBigDecimal( bdProd );
		txtVlrDescItOrcIt.setVlrBigDecimal( bdDesc );
		txtVlrLiqItOrc.setVlrBigDecimal( bdProd.subtract( bdDesc ) );
	}

	/**
	 * Loads the given quote; afterCarrega then brings in its totals.
	 */
	public void exec( int iCodOrc ) {
		txtCodOrc.setVlrInteger( iCodOrc );
		lcCampos.carregaDados();
	}

	public void beforeCarrega( CarregaEvent cevt ) {
	}

	public void afterCarrega( CarregaEvent cevt ) {
		// A header load always refreshes the totals for the same code.
		if ( cevt.getListaCampos() == lcCampos ) {
			lcTotais.carregaDados();
		}
		else if ( cevt.getListaCampos() == lcProd && lcDet.getStatus() == ListaCampos.LCS_INSERT ) {
			// produto escolhido num item novo: preço base e almoxarifado do produto
			txtPrecoItOrc.setVlrBigDecimal( txtPrecoBaseProd.getVlrBigDecimal() );
			txtCodAlmox.setVlrString( txtCodAlmoxProd.getVlrString() );
			// Loads the warehouse description for the code just copied.
			lcAlmox.carregaDados();
			calcItem();
		}
	}

	public void beforeInsert( InsertEvent ievt ) {
	}

	public void afterInsert( InsertEvent ievt ) {
		if ( ievt.getListaCampos() == lcCampos ) {
			// Clears the previous quote's totals so a new quote starts without them.
			lcTotais.limpaCampos( false );
			txtDtOrc.setVlrDate( new Date() );
			// New quotes start with status OA, type O and today's date.
			txtStatusOrc.setVlrString( "OA" );
			txtTipoOrc.setVlrString( "O" );
		}
		else {
			// Any other insert seen here comes from lcDet, the only other list with this listener,
			// so the new item gets type O.
			txtTipoItOrc.setVlrString( "O" );
		}
	}

	public void beforePost( PostEvent pevt ) {
		// Recomputing before the save keeps the stored values in step with the inputs even when no
		// focus-lost event fired.
		calcItem();
	}

	public void afterPost( PostEvent pevt ) {
		// Registered only on lcDet. Totals change in the database after an item is saved, so they
		// are read again.
		lcTotais.carregaDados();
	}

	public void beforeDelete( DeleteEvent devt ) {
	}

	public void afterDelete( DeleteEvent devt ) {
		lcTotais.carregaDados();
	}

	/**
	 * Each lookup needs its own connection set; without it, that field's description cannot load.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcCli.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcVend.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );
		lcTotais.setConexao( cn );
	}
}
