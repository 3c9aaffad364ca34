package erp.base;

import erp.telas.EDados;

import java.sql.Connection;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Compra (CPCOMPRA): cabeçalho da nota de entrada com fornecedor, tipo de movimento, plano e valores. */
public class ECompra extends EDados {

	private static final long serialVersionUID = 1L;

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

	private JTextFieldPad txtVlrProdCompra = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtVlrDescCompra = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtChaveNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 44, 0 );

	private JTextFieldPad txtNProtNFe = new JTextFieldPad( JTextFieldPad.TP_STRING, 20, 0 );

	private ListaCampos lcFor = new ListaCampos( this, "FR" );

	private ListaCampos lcTipoMov = new ListaCampos( this, "TM" );

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	public ECompra() {
		this( false );
	}

	/** Com bNFe a tela traz também a chave e o protocolo da NF-e de entrada. */
	protected ECompra( boolean bNFe ) {
		super();
		setTitulo( bNFe ? "Compra (NF-e)" : "Compra" );
		setAtribos( 50, 50, 600, bNFe ? 310 : 270 );
		fk( lcFor, txtCodFor, "CodFor", txtRazFor, "RazFor", "FORNECED", "CP" );
		fk( lcTipoMov, txtCodTipoMov, "CodTipoMov", txtDescTipoMov, "DescTipoMov", "TIPOMOV", "EQ" );
		fk( lcPlanoPag, txtCodPlanoPag, "CodPlanoPag", txtDescPlanoPag, "DescPlanoPag", "PLANOPAG", "FN" );
		adicCampo( txtCodCompra, 7, 20, 80, 20, "CodCompra", "Cód.Compra", (byte) 1, true );
		adicCampo( txtDocCompra, 90, 20, 90, 20, "DocCompra", "Documento", (byte) -3, true );
		adicCampo( txtSerie, 183, 20, 50, 20, "Serie", "Série", (byte) -3, false );
		adicCampo( txtDtEmitCompra, 236, 20, 100, 20, "DtEmitCompra", "Emissão", (byte) -3, true );
		adicCampo( txtDtEntCompra, 339, 20, 100, 20, "DtEntCompra", "Entrada", (byte) -3, true );
		adicCampo( txtStatusCompra, 442, 20, 50, 20, "StatusCompra", "Status", (byte) -3, false );
		adicCampo( txtCodFor, 7, 60, 80, 20, "CodFor", "Cód.For.", (byte) 2, txtRazFor, true );
		adicDescFK( txtRazFor, 90, 60, 470, 20, "RazFor", "Razão social do fornecedor" );
		adicCampo( txtCodTipoMov, 7, 100, 80, 20, "CodTipoMov", "Cód.Tp.mov.", (byte) 2, txtDescTipoMov, true );
		adicDescFK( txtDescTipoMov, 90, 100, 190, 20, "DescTipoMov", "Tipo de movimento" );
		adicCampo( txtCodPlanoPag, 283, 100, 80, 20, "CodPlanoPag", "Cód.P.pag.", (byte) 2, txtDescPlanoPag, true );
		adicDescFK( txtDescPlanoPag, 366, 100, 194, 20, "DescPlanoPag", "Plano de pagamento" );
		adicCampo( txtVlrProdCompra, 7, 140, 120, 20, "VlrProdCompra", "Vlr.produtos", (byte) -3, false );
		adicCampo( txtVlrDescCompra, 130, 140, 120, 20, "VlrDescCompra", "Vlr.desconto", (byte) -3, false );
		adicCampo( txtVlrLiqCompra, 253, 140, 120, 20, "VlrLiqCompra", "Vlr.líquido", (byte) -3, false );
		if ( bNFe ) {
			adicCampo( txtChaveNFe, 7, 180, 360, 20, "ChaveNFeCTe", "Chave de acesso da NF-e", (byte) -3, false );
			adicCampo( txtNProtNFe, 370, 180, 190, 20, "NProtNFe", "Protocolo", (byte) -3, false );
		}
		setListaCampos( true, "COMPRA", "CP" );
	}

	private void fk( ListaCampos lc, JTextFieldPad txtCod, String sCod, JTextFieldFK txtDesc, String sDesc, String sTabela, String sPref ) {
		lc.add( new GuardaCampo( txtCod, sCod, sCod, (byte) 1, false ) );
		lc.add( new GuardaCampo( txtDesc, sDesc, sDesc, (byte) -3, false ) );
		lc.montaSql( false, sTabela, sPref );
		lc.setQueryCommit( false );
		lc.setReadOnly( true );
		txtCod.setTabelaExterna( lc );
	}

	public void exec( int iCodCompra ) {
		txtCodCompra.setVlrInteger( iCodCompra );
		lcCampos.carregaDados();
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcFor.setConexao( cn );
		lcTipoMov.setConexao( cn );
		lcPlanoPag.setConexao( cn );
	}
}
