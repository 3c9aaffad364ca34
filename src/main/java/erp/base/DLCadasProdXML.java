/*
 * Form of product fields that the caller fills from an XML purchase item through the setters.
 * After the user confirms, the caller reads them back, trimmed, through the getters. The
 * constructor lays the fields out in rows with a wrapping loop. setCodFisc also keeps the NCM it
 * received, so the caller can compare it with what the user left in the field.
 */
package erp.base;

import erp.telas.EEDialogo;

import java.math.BigDecimal;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextFieldPad;

/**
 * Dados de um produto novo vindo de um item do XML de compra, preenchidos por quem chama e revistos pelo usuário;
 * quem chama lê os valores confirmados e grava o produto.
 */
public class DLCadasProdXML extends EEDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * NCM as last passed to setCodFisc; empty until then.
	 */
	private String sNCMXML = "";

	private JTextFieldPad txtDescProd = texto( 100 ), txtDescAuxProd = texto( 40 ), txtTipoProd = texto( 1 ), txtRefProd = texto( 20 ),
			txtCodBarProd = texto( 14 ), txtCodFabProd = texto( 30 ), txtCodFisc = texto( 13 ), txtCodUnid = texto( 20 ), txtCodGrup = texto( 14 ),
			txtCodMarca = texto( 6 ), txtUnidFat = texto( 20 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtPrecoCompra = decimal( 5 ), txtPrecoProd = decimal( 5 ), txtPercLucroVare = decimal( 2 ), txtPercLucroAtac = decimal( 2 ),
			txtFatConv = decimal( 5 );

	private static JTextFieldPad texto( int iTam ) {
		return new JTextFieldPad( JTextFieldPad.TP_STRING, iTam, 0 );
	}

	/**
	 * Decimal field of size 15 with iDec decimal places: prices and the conversion factor use 5,
	 * profit percentages use 2.
	 */
	private static JTextFieldPad decimal( int iDec ) {
		return new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, iDec );
	}

	public DLCadasProdXML() {
		setTitulo( "Cadastro de produto do XML" );
		setAtribos( 560, 330 );
		// Each entry holds a label, a field and a width in pixels; the order of the entries sets
		// their place on screen.
		Object[][] oCampos = { { "Descrição", txtDescProd, 400 }, { "Tipo", txtTipoProd, 125 }, { "Descrição auxiliar", txtDescAuxProd, 270 },
				{ "Referência", txtRefProd, 125 }, { "Cód.barras", txtCodBarProd, 125 }, { "Cód.fabricante", txtCodFabProd, 140 },
				{ "NCM", txtCodFisc, 125 }, { "Unidade", txtCodUnid, 125 }, { "Grupo", txtCodGrup, 125 }, { "Marca", txtCodMarca, 125 },
				{ "Almoxarifado", txtCodAlmox, 125 }, { "Preço compra", txtPrecoCompra, 125 }, { "Preço venda", txtPrecoProd, 125 },
				{ "% lucro varejo", txtPercLucroVare, 125 }, { "% lucro atacado", txtPercLucroAtac, 125 }, { "Unid. do fator", txtUnidFat, 125 },
				{ "Fator conversão", txtFatConv, 125 } };
		int iX = 7, iY = 5;
		for ( Object[] oCampo : oCampos ) {
			int iLarg = (Integer) oCampo[ 2 ];
			// Wraps to a new row when the field would pass x 540. "Descrição" (400) at x 7 leaves
			// x at 415. "Tipo" (125) ends exactly at 540 and stays on the row. "Descrição
			// auxiliar" (270) from 548 wraps to x 7, y 45.
			if ( iX + iLarg > 540 ) {
				iX = 7;
				iY += 40;
			}
			// Each label is 15 high above its 20-high field; rows are 40 apart and each field is
			// followed by an 8-pixel gap.
			adic( new JLabelPad( (String) oCampo[ 0 ] ), iX, iY, iLarg, 15 );
			adic( (JTextFieldPad) oCampo[ 1 ], iX, iY + 15, iLarg, 20 );
			iX += iLarg + 8;
		}
		setPrimeiroFoco( txtDescProd );
	}

	public void setDescProd( String s ) {
		txtDescProd.setVlrString( s );
	}

	public String getDescProd() {
		// The getters trim, so leading and trailing spaces in the field do not reach the caller.
		return txtDescProd.getVlrString().trim();
	}

	public void setDescAuxProd( String s ) {
		txtDescAuxProd.setVlrString( s );
	}

	public String getDescAuxProd() {
		return txtDescAuxProd.getVlrString().trim();
	}

	public void setTipoProd( String s ) {
		txtTipoProd.setVlrString( s );
	}

	public String getTipoProd() {
		return txtTipoProd.getVlrString().trim();
	}

	public void setRefProd( String s ) {
		txtRefProd.setVlrString( s );
	}

	public void setCodBarProd( String s ) {
		txtCodBarProd.setVlrString( s );
	}

	public String getCodBarProd() {
		return txtCodBarProd.getVlrString().trim();
	}

	public void setCodFabProd( String s ) {
		txtCodFabProd.setVlrString( s );
	}

	public String getCodFabProd() {
		return txtCodFabProd.getVlrString().trim();
	}

	/** O NCM dado aqui é também o do XML (getNCMXML), mesmo que o usuário o mude no campo. */
	public void setCodFisc( String s ) {
		sNCMXML = s;
		txtCodFisc.setVlrString( s );
	}

	public String getCodFisc() {
		// Returns the field as edited, which may differ from getNCMXML.
		return txtCodFisc.getVlrString().trim();
	}

	public String getNCMXML() {
		return sNCMXML;
	}

	public void setCodUnid( String s ) {
		txtCodUnid.setVlrString( s );
	}

	public String getCodUnid() {
		return txtCodUnid.getVlrString().trim();
	}

	public void setPrecoCompra( BigDecimal bd ) {
		txtPrecoCompra.setVlrBigDecimal( bd );
	}

	public void setPrecoProd( BigDecimal bd ) {
		txtPrecoProd.setVlrBigDecimal( bd );
	}

	public BigDecimal getPrecoProd() {
		return txtPrecoProd.getVlrBigDecimal();
	}

	public void setPercLucroVare( BigDecimal bd ) {
		txtPercLucroVare.setVlrBigDecimal( bd );
	}

	public void setPercLucroAtac( BigDecimal bd ) {
		txtPercLucroAtac.setVlrBigDecimal( bd );
	}

	public void setCodGrup( String s ) {
		txtCodGrup.setVlrString( s );
	}

	public String getCodGrup() {
		return txtCodGrup.getVlrString().trim();
	}

	public void setCodAlmox( int i ) {
		txtCodAlmox.setVlrInteger( i );
	}

	public int getCodAlmox() {
		return txtCodAlmox.getVlrInteger();
	}

	public void setCodMarca( String s ) {
		txtCodMarca.setVlrString( s );
	}

	public String getCodMarca() {
		return txtCodMarca.getVlrString().trim();
	}

	public String getUnidFat() {
		return txtUnidFat.getVlrString().trim();
	}

	public BigDecimal getFatConv() {
		return txtFatConv.getVlrBigDecimal();
	}
}
