/*
 * Edits a purchase as a header and its items: lcCampos holds the CPCOMPRA header and lcDet the
 * CPITCOMPRA items. Read-only lookups fill the names of supplier, movement type, plan,
 * almoxarifado and product. An item's gross and net values are recomputed when quantity, price or
 * discount lose focus, and again just before the item is posted. After an item post or delete,
 * totaliza() has FuncoesCompras rewrite the header totals and lcTotais reloads them into
 * display-only fields. Loading a header also reloads the totals, and inserting a new header clears
 * them. Choosing a product in a new item copies the product's almoxarifado.
 */
package erp.base;

import erp.funcoes.FuncoesCompras;
import erp.telas.Aplicativo;
import erp.telas.EDetalhe;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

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
 * Compra: cabeçalho da nota de entrada em CPCOMPRA (fornecedor, tipo de movimento, plano) e itens em CPITCOMPRA (produto,
 * almoxarifado, quantidade, preço, desconto e valor). Os totais do cabeçalho são refeitos dos itens (FuncoesCompras) e só
 * mostrados.
 */
public class ECompra extends EDetalhe implements CarregaListener, PostListener, InsertListener, DeleteListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Must stay above txtPrecoItCompra: field initializers run in textual order, and the price
	 * field reads this value.
	 */
	private int casasDecFin = Aplicativo.casasDecFin;

	private JTextFieldPad txtCodCompra = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDocCompra = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 9, 0 );

	private JTextFieldPad txtSerie = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	private JTextFieldPad txtDtEmitCompra = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDtEntCompra = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtStatusCompra = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtCodFor = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtRazFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	/**
	 * The header totals are display fields fed by lcTotais and never typed; totaliza() rewrites
	 * their columns.
	 */
	private JTextFieldFK txtVlrProdCompra = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldFK txtVlrDescItCompra = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldFK txtVlrLiqCompra = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtChaveNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 44, 0 );

	private JTextFieldPad txtNProtNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private JTextFieldPad txtCodItCompra = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( JTextFieldPad.TP_STRING, 100, 0 );

	/**
	 * The product's own almoxarifado, read by lcProd and copied into the item's field only for new
	 * items.
	 */
	private JTextFieldFK txtCodAlmoxProd = new JTextFieldFK( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtQtdItCompra = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, Aplicativo.casasDec );

	private JTextFieldPad txtPrecoItCompra = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	/**
	 * Item discount, bound to VlrDescItCompra of CPITCOMPRA; the header field txtVlrDescItCompra
	 * holds the column of the same name in CPCOMPRA.
	 */
	private JTextFieldPad txtVlrDescItCompraIt = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	/**
	 * Gross item value, hidden but stored; only calcItem() sets it.
	 */
	private JTextFieldFK txtVlrProdItCompra = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldFK txtVlrLiqItCompra = new JTextFieldFK( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private ListaCampos lcFor = new ListaCampos( this, "FR" );

	private ListaCampos lcTipoMov = new ListaCampos( this, "TM" );

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );

	/**
	 * A second, read-only view of the same CPCOMPRA row that holds only the totals, so they can be
	 * refreshed without reloading the header being edited.
	 */
	private ListaCampos lcTotais = new ListaCampos( this );

	public ECompra() {
		// Plain purchase, without the NF-e key row.
		this( false );
	}

	/** Com bNFe a tela traz também a chave e o protocolo da NF-e de entrada. */
	protected ECompra( boolean bNFe ) {
		super();
		setTitulo( bNFe ? "Compra (NF-e)" : "Compra" );
		setAtribos( 50, 50, 700, bNFe ? 560 : 520 );
		nav.setExcluir( false );
		fk( lcFor, txtCodFor, "CodFor", txtRazFor, "RazFor", "FORNECED", "CP" );
		fk( lcTipoMov, txtCodTipoMov, "CodTipoMov", txtDescTipoMov, "DescTipoMov", "TIPOMOV", "EQ" );
		fk( lcPlanoPag, txtCodPlanoPag, "CodPlanoPag", txtDescPlanoPag, "DescPlanoPag", "PLANOPAG", "FN" );
		fk( lcAlmox, txtCodAlmox, "CodAlmox", txtDescAlmox, "DescAlmox", "ALMOX", "EQ" );
		lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, false ) );
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do produto", ListaCampos.DB_SI, false ) );
		// Besides the description, the product lookup also reads the product's almoxarifado, which
		// afterCarrega() uses.
		lcProd.add( new GuardaCampo( txtCodAlmoxProd, "CodAlmox", "Cód.Almox.", ListaCampos.DB_SI, false ) );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );
		lcProd.setReadOnly( true );
		txtCodProd.setTabelaExterna( lcProd );
		// lcTotais uses txtCodCompra, the header's key field, as its own key, so it reads the
		// purchase on screen.
		lcTotais.add( new GuardaCampo( txtCodCompra, "CodCompra", "Cód.Compra", ListaCampos.DB_PK, false ) );
		lcTotais.add( new GuardaCampo( txtVlrProdCompra, "VlrProdCompra", "Vlr.produtos", ListaCampos.DB_SI, false ) );
		lcTotais.add( new GuardaCampo( txtVlrDescItCompra, "VlrDescItCompra", "Vlr.desconto", ListaCampos.DB_SI, false ) );
		lcTotais.add( new GuardaCampo( txtVlrLiqCompra, "VlrLiqCompra", "Vlr.líquido", ListaCampos.DB_SI, false ) );
		lcTotais.montaSql( false, "COMPRA", "CP" );
		lcTotais.setQueryCommit( false );
		lcTotais.setReadOnly( true );

		// With NF-e the header is 40 units taller for the key and protocol row.
		setAltCab( bNFe ? 235 : 195 );
		adicCampo( txtCodCompra, 7, 20, 80, 20, "CodCompra", "Cód.Compra", ListaCampos.DB_PK, true );
		adicCampo( txtDocCompra, 90, 20, 90, 20, "DocCompra", "Documento", ListaCampos.DB_SI, true );
		adicCampo( txtSerie, 183, 20, 50, 20, "Serie", "Série", ListaCampos.DB_SI, false );
		adicCampo( txtDtEmitCompra, 236, 20, 100, 20, "DtEmitCompra", "Emissão", ListaCampos.DB_SI, true );
		adicCampo( txtDtEntCompra, 339, 20, 100, 20, "DtEntCompra", "Entrada", ListaCampos.DB_SI, true );
		adicCampo( txtStatusCompra, 442, 20, 50, 20, "StatusCompra", "Status", ListaCampos.DB_SI, false );
		adicCampo( txtCodFor, 7, 60, 80, 20, "CodFor", "Cód.For.", ListaCampos.DB_FK, txtRazFor, true );
		adicDescFK( txtRazFor, 90, 60, 470, 20, "RazFor", "Razão social do fornecedor" );
		adicCampo( txtCodTipoMov, 7, 100, 80, 20, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_FK, txtDescTipoMov, true );
		adicDescFK( txtDescTipoMov, 90, 100, 190, 20, "DescTipoMov", "Tipo de movimento" );
		adicCampo( txtCodPlanoPag, 283, 100, 80, 20, "CodPlanoPag", "Cód.P.pag.", ListaCampos.DB_FK, txtDescPlanoPag, true );
		adicDescFK( txtDescPlanoPag, 366, 100, 194, 20, "DescPlanoPag", "Plano de pagamento" );
		adicDescFK( txtVlrProdCompra, 7, 140, 120, 20, "VlrProdCompra", "Vlr.produtos" );
		adicDescFK( txtVlrDescItCompra, 130, 140, 120, 20, "VlrDescItCompra", "Vlr.desconto" );
		adicDescFK( txtVlrLiqCompra, 253, 140, 120, 20, "VlrLiqCompra", "Vlr.líquido" );
		if ( bNFe ) {
			// The key is stored in column ChaveNFeCTe.
			adicCampo( txtChaveNFe, 7, 180, 360, 20, "ChaveNFeCTe", "Chave de acesso da NF-e", ListaCampos.DB_SI, false );
			adicCampo( txtNProtNFe, 370, 180, 190, 20, "NProtNFe", "Protocolo", ListaCampos.DB_SI, false );
		}
		setListaCampos( true, "COMPRA", "CP" );

		// From here until setListaCampos(lcCampos), fields go to the item panel and lcDet; the
		// switch back at the end keeps later header code on lcCampos and pinCab.
		setAltDet( 60 );
		setPainel( pinDet );
		setListaCampos( lcDet );
		adicCampo( txtCodItCompra, 7, 20, 40, 20, "CodItCompra", "Item", ListaCampos.DB_PK, true );
		adicCampo( txtCodProd, 50, 20, 70, 20, "CodProd", "Cód.Prod.", ListaCampos.DB_FK, txtDescProd, true );
		adicDescFK( txtDescProd, 123, 20, 200, 20, "DescProd", "Descrição do produto" );
		adicCampo( txtCodAlmox, 326, 20, 60, 20, "CodAlmox", "Almox.", ListaCampos.DB_FK, txtDescAlmox, false );
		adicCampo( txtQtdItCompra, 389, 20, 60, 20, "QtdItCompra", "Qtd.", ListaCampos.DB_SI, true );
		adicCampo( txtPrecoItCompra, 452, 20, 80, 20, "PrecoItCompra", "Preço", ListaCampos.DB_SI, true );
		adicCampo( txtVlrDescItCompraIt, 535, 20, 70, 20, "VlrDescItCompra", "Vlr.desc.", ListaCampos.DB_SI, false );
		// Stored item value, shown but computed by calcItem().
		adicCampo( txtVlrLiqItCompra, 608, 20, 80, 20, "VlrLiqItCompra", "Valor item", ListaCampos.DB_SI, false );
		adicCampoInvisivel( txtVlrProdItCompra, "VlrProdItCompra", "Vlr.bruto", ListaCampos.DB_SI, false );
		setListaCampos( true, "ITCOMPRA", "CP" );
		// Items are listed by item number.
		lcDet.setOrdem( "CodItCompra" );
		montaTab();
		tab.setTamColuna( 200, 2 );
		tab.setNomeColuna( 4, "Almoxarifado" );
		setListaCampos( lcCampos );
		setPainel( pinCab );

		// A single listener for quantity, price and discount, so any of the three losing focus
		// recomputes the item.
		FocusAdapter calc = new FocusAdapter() {
			public void focusLost( FocusEvent fevt ) {
				calcItem();
			}
		};
		txtQtdItCompra.addFocusListener( calc );
		txtPrecoItCompra.addFocusListener( calc );
		txtVlrDescItCompraIt.addFocusListener( calc );
		// Load events come from both lcCampos and lcProd, insert events from the header only, and
		// post and delete events from the items only; the handlers below tell the sources apart.
		lcCampos.addCarregaListener( this );
		lcCampos.addInsertListener( this );
		lcProd.addCarregaListener( this );
		lcDet.addPostListener( this );
		lcDet.addDeleteListener( this );
	}

	private void fk( ListaCampos lc, JTextFieldPad txtCod, String sCod, JTextFieldFK txtDesc, String sDesc, String sTabela, String sPref ) {
		lc.add( new GuardaCampo( txtCod, sCod, sCod, ListaCampos.DB_PK, false ) );
		lc.add( new GuardaCampo( txtDesc, sDesc, sDesc, ListaCampos.DB_SI, false ) );
		lc.montaSql( false, sTabela, sPref );
		lc.setQueryCommit( false );
		lc.setReadOnly( true );
		txtCod.setTabelaExterna( lc );
	}

	/** Valor bruto (preço x quantidade) e valor do item (bruto - desconto). */
	private void calcItem() {
		// Gross is price × quantity rounded half up to 2 decimals, and net subtracts the discount.
		// For example, price 12.345 and quantity 3 give 37.035, stored as 37.04; with a discount
		// of 2.00 the item is 35.04.
		BigDecimal bdProd = txtPrecoItCompra.getVlrBigDecimal().multiply( txtQtdItCompra.getVlrBigDecimal() ).setScale( 2, RoundingMode.HALF_UP );
		txtVlrProdItCompra.setVlrBigDecimal( bdProd );
		txtVlrLiqItCompra.setVlrBigDecimal( bdProd.subtract( txtVlrDescItCompraIt.getVlrBigDecimal() ) );
	}

	public void exec( int iCodCompra ) {
		txtCodCompra.setVlrInteger( iCodCompra );
		lcCampos.carregaDados();
	}

	public void beforeCarrega( CarregaEvent cevt ) {
	}

	public void afterCarrega( CarregaEvent cevt ) {
		if ( cevt.getListaCampos() == lcCampos ) {
			// A freshly loaded header brings its stored totals.
			lcTotais.carregaDados();
		}
		else if ( cevt.getListaCampos() == lcProd && lcDet.getStatus() == ListaCampos.LCS_INSERT ) {
			// produto escolhido num item novo: almoxarifado do produto
			txtCodAlmox.setVlrString( txtCodAlmoxProd.getVlrString() );
			// Reached only for an item being inserted; loading an existing item also loads its
			// product, and in that case its saved almoxarifado is kept.
			lcAlmox.carregaDados();
		}
	}

	public void beforeInsert( InsertEvent ievt ) {
	}

	public void afterInsert( InsertEvent ievt ) {
		// A new header has no totals yet, so the totals still shown from the previous purchase are
		// cleared.
		lcTotais.limpaCampos( false );
	}

	public void beforePost( PostEvent pevt ) {
		// Recomputes before saving, so the stored values match quantity and price even when no
		// field lost focus.
		calcItem();
	}

	/** Itens mudados: refaz os totais da compra e os mostra. */
	private void totaliza() {
		// Runs the discount correction, then the total correction, both on the database for this
		// purchase, and only then reloads the shown totals.
		FuncoesCompras.corrigirDescCompra( con, txtCodCompra.getVlrInteger() );
		FuncoesCompras.corrigirVlrTotCompra( con, txtCodCompra.getVlrInteger() );
		lcTotais.carregaDados();
	}

	public void afterPost( PostEvent pevt ) {
		// A failed post leaves the totals untouched.
		if ( pevt.ok ) {
			totaliza();
		}
	}

	public void beforeDelete( DeleteEvent devt ) {
	}

	public void afterDelete( DeleteEvent devt ) {
		// Unlike afterPost, runs without checking the event.
		totaliza();
	}

	public void setConexao( Connection cn ) {
		// Header and items use the form connection; each lookup and lcTotais get theirs only
		// through these calls.
		super.setConexao( cn );
		lcFor.setConexao( cn );
		lcTipoMov.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );
		lcTotais.setConexao( cn );
	}
}
