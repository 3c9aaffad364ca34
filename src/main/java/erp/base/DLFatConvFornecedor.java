/*
 * Asks how many product units come in one unit of the supplier's invoice, and records that factor
 * for the product, supplier, invoice unit and barcode. The constructor shows the identifying data
 * as four label lines and prefills the input with the suggested factor. ok validates the value and
 * writes it through FuncoesProdutos.inserirFatorConversao before closing.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;

/**
 * Fator de conversão da unidade da nota do fornecedor para a unidade do produto (EQFATCONV), sugerido pela nota e
 * gravado no OK.
 */
public class DLFatConvFornecedor extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private final int iCodProd;

	private final Integer iCodFor;

	private final String sCodUnid;

	private final String sCodBar;

	private JTextFieldPad txtFatConv = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 3 );

	public DLFatConvFornecedor( Component cOrig, Connection cn, int iCodProd, Integer iCodFor, String sDescProd, String sNomeFor, String sCodUnid, String sCodBar,
			BigDecimal bdFatSugerido ) {
		super( cOrig );
		setConexao( cn );
		this.iCodProd = iCodProd;
		this.iCodFor = iCodFor;
		this.sCodUnid = sCodUnid;
		this.sCodBar = sCodBar;
		setTitulo( "Fator de conversão" );
		setAtribos( 460, 220 );
		String[] sInfo = { "Produto: " + iCodProd + " - " + sDescProd, "Fornecedor: " + iCodFor + " - " + ( sNomeFor == null ? "" : sNomeFor.trim() ),
				"Unidade na nota: " + sCodUnid + "    Cód.barras: " + sCodBar, "Quantas unidades do produto vêm em 1 " + sCodUnid + " da nota?" };
		for ( int i = 0; i < sInfo.length; i++ ) {
			// Labels stack 20 pixels apart from y 5, so the fourth ends at 85 and the input sits
			// just below it at 90.
			adic( new JLabelPad( sInfo[ i ] ), 7, 5 + i * 20, 430, 20 );
		}
		adic( txtFatConv, 7, 90, 120, 20 );
		txtFatConv.setVlrBigDecimal( bdFatSugerido );
		setPrimeiroFoco( txtFatConv );
	}

	/** Grava o fator (maior que zero) para o produto, fornecedor e unidade da nota. */
	public void ok() {
		// A zero or negative factor keeps the dialog open; nothing is written and super.ok is not
		// reached.
		if ( txtFatConv.getVlrBigDecimal().signum() <= 0 ) {
			Funcoes.mensagemInforma( this, "Informe um fator de conversão maior que zero!" );
			return;
		}
		FuncoesProdutos.inserirFatorConversao( con, iCodProd, iCodFor, sCodUnid, txtFatConv.getVlrBigDecimal(), "N", sCodBar );
		super.ok();
	}
}
