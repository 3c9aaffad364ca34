/*
 * Dialog that turns a quote, an order or a service order into a sale for an NF-e. The constructor
 * shows the document, its value and the client, and prefills the plan. setConexao must be called
 * next: it connects both lookup lists, puts the preferences' default movement type in place, and
 * only then loads the descriptions. ok writes the chosen plan into the source document before
 * generating the sale, stores the complementary information on that sale and keeps its code for
 * getCodVenda.
 */
package erp.pdv;

import erp.base.DLCopiaOS;
import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrcamentos;
import erp.funcoes.FuncoesOrdServicos;
import erp.funcoes.FuncoesPedidos;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JScrollPane;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Gera, de um orçamento ("1"), pedido ("2") ou ordem de serviço ("3"), a venda de uma NF-e com o plano de pagamento,
 * o tipo de movimento (o padrão das preferências, SGPREFERE1.CODTIPOMOV) e as informações complementares.
 */
public class DLEmiteNFe extends EEDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Kind of source document, "1", "2" or "3"; with any other value ok generates nothing.
	 */
	private final String sTipoDoc;

	private final int iNumDoc;

	/**
	 * Stays 0 until ok produces a sale; the caller reads it after the dialog closes.
	 */
	private int iCodVenda = 0;

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextAreaPad txaInfComplIntContrib = new JTextAreaPad( 500 );

	private ListaCampos lcPlanoPag = new ListaCampos( this );

	private ListaCampos lcTipoMov = new ListaCampos( this );

	public DLEmiteNFe( int iCodCli, String sRazCli, int iCodPlanoPag, String sTipoDoc, int iNumDoc, BigDecimal bdVlrDoc ) {
		this.sTipoDoc = sTipoDoc;
		this.iNumDoc = iNumDoc;
		setTitulo( "Emissão da NF-e" );
		setAtribos( 440, 370 );
		JTextFieldFK txtDescPlanoPag = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
		JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
		DLCopiaOS.liga( lcPlanoPag, txtCodPlanoPag, txtDescPlanoPag, "CodPlanoPag", "DescPlanoPag", "PLANOPAG", "FN", true );
		DLCopiaOS.liga( lcTipoMov, txtCodTipoMov, txtDescTipoMov, "CodTipoMov", "DescTipoMov", "TIPOMOV", "EQ", true );
		String[] sTipos = { "Orçamento", "Pedido", "Ordem de Serviço" };
		// Position of the kind in "123", used as an index into sTipos: "2" gives 1, which is
		// "Pedido".
		int iTipo = "123".indexOf( sTipoDoc );
		// The length test is needed because indexOf also matches an empty or multi-character kind,
		// for example "" or "12" both at 0; such a kind shows no label, only the number.
		String[][] sInfo = { { "Documento", ( iTipo < 0 || sTipoDoc.length() != 1 ? "" : sTipos[ iTipo ] ) + " " + iNumDoc }, { "Vlr.documento", Funcoes.bdToStr( bdVlrDoc ) },
				{ "Cliente", iCodCli + " - " + ( sRazCli == null ? "" : sRazCli.trim() ) } };
		for ( int i = 0; i < sInfo.length; i++ ) {
			// The three info lines stack 20 pixels apart, at y 5, 25 and 45, above the fields that
			// start at 65.
			adic( new JLabelPad( sInfo[ i ][ 0 ] + ": " + sInfo[ i ][ 1 ] ), 7, 5 + i * 20, 400, 20 );
		}
		adic( new JLabelPad( "Cód.p.pag." ), 7, 65, 80, 20 );
		adic( txtCodPlanoPag, 7, 85, 80, 20 );
		adic( new JLabelPad( "Plano de pagamento" ), 90, 65, 317, 20 );
		adic( txtDescPlanoPag, 90, 85, 317, 20 );
		adic( new JLabelPad( "Cód.t.mov." ), 7, 105, 80, 20 );
		adic( txtCodTipoMov, 7, 125, 80, 20 );
		adic( new JLabelPad( "Tipo de movimento" ), 90, 105, 317, 20 );
		adic( txtDescTipoMov, 90, 125, 317, 20 );
		adic( new JLabelPad( "Informações complementares de interesse do contribuinte" ), 7, 145, 400, 20 );
		adic( new JScrollPane( txaInfComplIntContrib ), 7, 165, 400, 110 );
		// The plan comes from the document and can still be changed; the movement type is left for
		// setConexao.
		txtCodPlanoPag.setVlrInteger( iCodPlanoPag );
		setPrimeiroFoco( txtCodTipoMov );
	}

	/** Com a conexão, carrega o plano e o tipo de movimento padrão das preferências. */
	public void setConexao( Connection cn ) {
		// Must run first, because it sets the con field that the query below uses.
		super.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcTipoMov.setConexao( cn );
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODTIPOMOV FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ResultSet rs = ps.executeQuery();
			// A missing row, or a code of 0 or less, leaves the field as it was.
			if ( rs.next() && rs.getInt( 1 ) > 0 ) txtCodTipoMov.setVlrInteger( rs.getInt( 1 ) );
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar o tipo de movimento padrão!\n" + err.getMessage(), true, con, err );
		}
		// Loaded after the default code is in place, so the descriptions match the codes shown.
		lcPlanoPag.carregaDados();
		lcTipoMov.carregaDados();
	}

	/** Código da venda gerada; 0 se nenhuma foi gerada. */
	public int getCodVenda() {
		return iCodVenda;
	}

	/** Grava o plano no documento, gera a venda dele (que leva o plano) e grava nela as informações complementares. */
	public void ok() {
		// Both codes must be positive; otherwise the dialog stays open.
		if ( txtCodTipoMov.getVlrInteger() <= 0 || txtCodPlanoPag.getVlrInteger() <= 0 ) {
			Funcoes.mensagemInforma( this, "Informe o plano de pagamento e o tipo de movimento!" );
			return;
		}
		Integer iVenda = null;
		if ( "1".equals( sTipoDoc ) ) {
			// The plan is written before gerarVenda so that the sale takes the plan chosen here
			// rather than the one the document had; the same order holds in the other two
			// branches.
			FuncoesOrcamentos.setCodPlanoPag( con, iNumDoc, txtCodPlanoPag.getVlrInteger() );
			iVenda = FuncoesOrcamentos.gerarVenda( iNumDoc, txtCodTipoMov.getVlrInteger() );
		}
		else if ( "2".equals( sTipoDoc ) ) {
			FuncoesPedidos.setCodPlanoPag( con, iNumDoc, txtCodPlanoPag.getVlrInteger() );
			iVenda = FuncoesPedidos.gerarVenda( iNumDoc, txtCodTipoMov.getVlrInteger() );
		}
		else if ( "3".equals( sTipoDoc ) ) {
			FuncoesOrdServicos.setCodPlanoPag( con, iNumDoc, txtCodPlanoPag.getVlrInteger() );
			iVenda = FuncoesOrdServicos.gerarVenda( iNumDoc, txtCodTipoMov.getVlrInteger() );
		}
		// A null result from gerarVenda, or a kind matching no branch, leaves 0, and then no
		// complementary information is written.
		iCodVenda = iVenda == null ? 0 : iVenda;
		if ( iCodVenda > 0 ) {
			FuncoesVendas.setInfComplIntContrib( con, iCodVenda, txaInfComplIntContrib.getVlrString() );
		}
		super.ok();
	}
}
