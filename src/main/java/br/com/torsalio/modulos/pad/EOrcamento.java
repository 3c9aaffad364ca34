package br.com.torsalio.modulos.pad;

import erp.telas.EDados;

import java.sql.Connection;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Orçamento de venda (VDORCAMENTO): cabeçalho com cliente, plano de pagamento, comissionado e valores. */
public class EOrcamento extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodOrc = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDtOrc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDtVencOrc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtStatusOrc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodVend = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtNomeVend = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtVlrProdOrc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtVlrDescOrc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtVlrLiqOrc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtObsOrc = new JTextFieldPad( JTextFieldPad.TP_STRING, 200, 0 );

	private ListaCampos lcCli = new ListaCampos( this, "CL" );

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcVend = new ListaCampos( this, "VD" );

	public EOrcamento() {
		super();
		setTitulo( "Orçamento" );
		setAtribos( 50, 50, 560, 270 );
		fk( lcCli, txtCodCli, "CodCli", txtRazCli, "RazCli", "CLIENTE", "VD" );
		fk( lcPlanoPag, txtCodPlanoPag, "CodPlanoPag", txtDescPlanoPag, "DescPlanoPag", "PLANOPAG", "FN" );
		fk( lcVend, txtCodVend, "CodVend", txtNomeVend, "NomeVend", "VENDEDOR", "VD" );
		adicCampo( txtCodOrc, 7, 20, 80, 20, "CodOrc", "Nº Orçam.", (byte) 1, true );
		adicCampo( txtDtOrc, 90, 20, 100, 20, "DtOrc", "Data", (byte) -3, true );
		adicCampo( txtDtVencOrc, 193, 20, 100, 20, "DtVencOrc", "Validade", (byte) -3, false );
		adicCampo( txtStatusOrc, 296, 20, 50, 20, "StatusOrc", "Status", (byte) -3, false );
		adicCampo( txtCodCli, 7, 60, 80, 20, "CodCli", "Cód.Cli.", (byte) 2, txtRazCli, true );
		adicDescFK( txtRazCli, 90, 60, 430, 20, "RazCli", "Razão social do cliente" );
		adicCampo( txtCodPlanoPag, 7, 100, 80, 20, "CodPlanoPag", "Cód.P.pag.", (byte) 2, txtDescPlanoPag, true );
		adicDescFK( txtDescPlanoPag, 90, 100, 170, 20, "DescPlanoPag", "Plano de pagamento" );
		adicCampo( txtCodVend, 263, 100, 80, 20, "CodVend", "Cód.Comiss.", (byte) 2, txtNomeVend, false );
		adicDescFK( txtNomeVend, 346, 100, 174, 20, "NomeVend", "Comissionado" );
		adicCampo( txtVlrProdOrc, 7, 140, 120, 20, "VlrProdOrc", "Vlr.produtos", (byte) -3, false );
		adicCampo( txtVlrDescOrc, 130, 140, 120, 20, "VlrDescOrc", "Vlr.desconto", (byte) -3, false );
		adicCampo( txtVlrLiqOrc, 253, 140, 120, 20, "VlrLiqOrc", "Vlr.líquido", (byte) -3, false );
		adicCampo( txtObsOrc, 7, 180, 513, 20, "ObsOrc", "Observação", (byte) -3, false );
		setListaCampos( true, "ORCAMENTO", "VD" );
	}

	private void fk( ListaCampos lc, JTextFieldPad txtCod, String sCod, JTextFieldFK txtDesc, String sDesc, String sTabela, String sPref ) {
		lc.add( new GuardaCampo( txtCod, sCod, sCod, (byte) 1, false ) );
		lc.add( new GuardaCampo( txtDesc, sDesc, sDesc, (byte) -3, false ) );
		lc.montaSql( false, sTabela, sPref );
		lc.setQueryCommit( false );
		lc.setReadOnly( true );
		txtCod.setTabelaExterna( lc );
	}

	public void exec( int iCodOrc ) {
		txtCodOrc.setVlrInteger( iCodOrc );
		lcCampos.carregaDados();
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcCli.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcVend.setConexao( cn );
	}
}
