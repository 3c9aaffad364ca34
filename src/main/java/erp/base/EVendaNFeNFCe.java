package erp.base;

import erp.telas.EDados;

import java.math.BigDecimal;
import java.sql.Connection;

import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Venda com NF-e/NFC-e (VDVENDA): cabeçalho com cliente, tipo de movimento, plano, valores e a situação da nota. */
public class EVendaNFeNFCe extends EDados implements InsertListener {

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

	private JTextFieldPad txtVlrProdVenda = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtVlrDescVenda = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtVlrLiqVenda = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtChaveNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 44, 0 );

	private JTextFieldPad txtStatusNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );

	private ListaCampos lcCli = new ListaCampos( this, "CL" );

	private ListaCampos lcTipoMov = new ListaCampos( this, "TM" );

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	public EVendaNFeNFCe() {
		super();
		setTitulo( "Venda" );
		setAtribos( 50, 50, 640, 310 );
		fk( lcCli, txtCodCli, "CodCli", txtRazCli, "RazCli", "CLIENTE", "VD" );
		fk( lcTipoMov, txtCodTipoMov, "CodTipoMov", txtDescTipoMov, "DescTipoMov", "TIPOMOV", "EQ" );
		fk( lcPlanoPag, txtCodPlanoPag, "CodPlanoPag", txtDescPlanoPag, "DescPlanoPag", "PLANOPAG", "FN" );
		adicCampo( txtCodVenda, 7, 20, 80, 20, "CodVenda", "Cód.Venda", (byte) 1, true );
		adicCampo( txtTipoVenda, 90, 20, 40, 20, "TipoVenda", "Tipo", (byte) 1, true );
		adicCampo( txtDocVenda, 133, 20, 90, 20, "DocVenda", "Documento", (byte) -3, false );
		adicCampo( txtSerie, 226, 20, 50, 20, "Serie", "Série", (byte) -3, false );
		adicCampo( txtDtEmitVenda, 279, 20, 100, 20, "DtEmitVenda", "Emissão", (byte) -3, true );
		adicCampo( txtDtSaidaVenda, 382, 20, 100, 20, "DtSaidaVenda", "Saída", (byte) -3, false );
		adicCampo( txtStatusVenda, 485, 20, 50, 20, "StatusVenda", "Status", (byte) -3, false );
		adicCampo( txtCodCli, 7, 60, 80, 20, "CodCli", "Cód.Cli.", (byte) 2, txtRazCli, true );
		adicDescFK( txtRazCli, 90, 60, 520, 20, "RazCli", "Razão social do cliente" );
		adicCampo( txtCodTipoMov, 7, 100, 80, 20, "CodTipoMov", "Cód.Tp.mov.", (byte) 2, txtDescTipoMov, true );
		adicDescFK( txtDescTipoMov, 90, 100, 215, 20, "DescTipoMov", "Tipo de movimento" );
		adicCampo( txtCodPlanoPag, 308, 100, 80, 20, "CodPlanoPag", "Cód.P.pag.", (byte) 2, txtDescPlanoPag, true );
		adicDescFK( txtDescPlanoPag, 391, 100, 219, 20, "DescPlanoPag", "Plano de pagamento" );
		adicCampo( txtVlrProdVenda, 7, 140, 120, 20, "VlrProdVenda", "Vlr.produtos", (byte) -3, false );
		adicCampo( txtVlrDescVenda, 130, 140, 120, 20, "VlrDescVenda", "Vlr.desconto", (byte) -3, false );
		adicCampo( txtVlrLiqVenda, 253, 140, 120, 20, "VlrLiqVenda", "Vlr.líquido", (byte) -3, false );
		adicCampo( txtChaveNFe, 7, 180, 400, 20, "ChaveNFeCTe", "Chave de acesso", (byte) -3, false );
		adicCampo( txtStatusNFe, 410, 180, 100, 20, "StatusNFe", "Situação NF-e", (byte) -3, false );
		setListaCampos( true, "VENDA", "VD" );
		txtTipoVenda.setVlrString( "V" );
		lcCampos.addInsertListener( this );
	}

	public void beforeInsert( InsertEvent ievt ) {
	}

	/** Venda nova é do tipo "V". */
	public void afterInsert( InsertEvent ievt ) {
		txtTipoVenda.setVlrString( "V" );
	}

	private void fk( ListaCampos lc, JTextFieldPad txtCod, String sCod, JTextFieldFK txtDesc, String sDesc, String sTabela, String sPref ) {
		lc.add( new GuardaCampo( txtCod, sCod, sCod, (byte) 1, false ) );
		lc.add( new GuardaCampo( txtDesc, sDesc, sDesc, (byte) -3, false ) );
		lc.montaSql( false, sTabela, sPref );
		lc.setQueryCommit( false );
		lc.setReadOnly( true );
		txtCod.setTabelaExterna( lc );
	}

	public void exec( int iCodVenda ) {
		txtCodVenda.setVlrInteger( iCodVenda );
		txtTipoVenda.setVlrString( "V" );
		lcCampos.carregaDados();
	}

	/** Carrega a venda e, com bFechar, abre o fechamento dela (com a etapa de frete só para NF-e). */
	public void exec( int iCodVenda, boolean bFechar, boolean bNFe ) {
		exec( iCodVenda );
		if ( bFechar ) {
			DLFechaVenda dl = new DLFechaVenda( con, iCodVenda, this, "N", "N", "N", "N", "N", 0, "C", BigDecimal.ZERO, bNFe ? "S" : "N", true, false );
			dl.setVisible( true );
			if ( dl.OK ) lcCampos.carregaDados();
			dl.dispose();
		}
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcCli.setConexao( cn );
		lcTipoMov.setConexao( cn );
		lcPlanoPag.setConexao( cn );
	}
}
