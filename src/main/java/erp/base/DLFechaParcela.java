/*
 * Edits one receivable installment: value, due date, discount, and three coded lookups for charge
 * type, bank and wallet. The array given to setValores is copied into valores, and the six edited
 * positions fill the fields. On a confirmed close, getValores overwrites those positions and
 * returns that same internal array.
 */
package erp.base;

import erp.telas.FFDialogo;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** Edição de uma parcela a receber: valor, vencimento, desconto, tipo de cobrança, banco e carteira. */
public class DLFechaParcela extends FFDialogo {

	private static final long serialVersionUID = 1L;

	/** Posições do array de setValores/getValores; só as seis primeiras são editadas, as demais voltam como vieram. */
	public enum EFields {
		VALOR, DATA, DESCONTO, TIPOCOB, BANCO, CARTCOB, DESCPONT, OBS, CODREC, CODCLI, VLRJUROS, VLRMULTA, VLRDEV, VLRPAGO, DTVENCORIG, DOC
	}

	private JTextFieldPad txtVlrParc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtDtVenc = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtVlrDesc = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );

	private JTextFieldPad txtCodTipoCob = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoCob = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodBanco = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );

	private JTextFieldFK txtNomeBanco = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodCartCob = new JTextFieldPad( JTextFieldPad.TP_STRING, 3, 0 );

	private JTextFieldFK txtDescCartCob = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private ListaCampos lcTipoCob = new ListaCampos( this, "TC" );

	private ListaCampos lcBanco = new ListaCampos( this, "BO" );

	private ListaCampos lcCartCob = new ListaCampos( this, "CB" );

	/**
	 * getValores returns this array itself, not a copy, so the caller shares it with the dialog
	 * and each call overwrites it.
	 */
	private Object[] valores = new Object[ EFields.values().length ];

	public DLFechaParcela( Component cOrig, Connection cn ) {
		setTitulo( "Alterar parcela" );
		setAtribos( 400, 270 );
		setLocationRelativeTo( cOrig );
		// The connection is set before fk runs because fk hands con to each lookup.
		setConexao( cn );
		fk( lcTipoCob, txtCodTipoCob, "CodTipoCob", txtDescTipoCob, "DescTipoCob", "TIPOCOB" );
		fk( lcBanco, txtCodBanco, "CodBanco", txtNomeBanco, "NomeBanco", "BANCO" );
		fk( lcCartCob, txtCodCartCob, "CodCartCob", txtDescCartCob, "DescCartCob", "CARTCOB" );
		JPanelPad pin = new JPanelPad( 380, 200 );
		c.add( pin );
		setPainel( pin );
		adic( new JLabelPad( "Valor" ), 7, 0, 120, 20 );
		adic( txtVlrParc, 7, 20, 120, 20 );
		adic( new JLabelPad( "Vencimento" ), 130, 0, 100, 20 );
		adic( txtDtVenc, 130, 20, 100, 20 );
		adic( new JLabelPad( "Desconto" ), 233, 0, 120, 20 );
		adic( txtVlrDesc, 233, 20, 120, 20 );
		adic( new JLabelPad( "Tipo de cobrança" ), 7, 40, 200, 20 );
		adic( txtCodTipoCob, 7, 60, 60, 20 );
		adic( txtDescTipoCob, 70, 60, 283, 20 );
		adic( new JLabelPad( "Banco" ), 7, 80, 200, 20 );
		adic( txtCodBanco, 7, 100, 60, 20 );
		adic( txtNomeBanco, 70, 100, 283, 20 );
		adic( new JLabelPad( "Carteira de cobrança" ), 7, 120, 200, 20 );
		adic( txtCodCartCob, 7, 140, 60, 20 );
		adic( txtDescCartCob, 70, 140, 283, 20 );
		setPrimeiroFoco( txtVlrParc );
	}

	private void fk( ListaCampos lc, JTextFieldPad txtCod, String sCod, JTextFieldFK txtDesc, String sDesc, String sTabela ) {
		// Code field as key and description as the shown field of a read-only lookup on sTabela,
		// tied to the code field and to this dialog's connection.
		lc.add( new GuardaCampo( txtCod, sCod, sCod, ListaCampos.DB_PK, false ) );
		lc.add( new GuardaCampo( txtDesc, sDesc, sDesc, ListaCampos.DB_SI, false ) );
		lc.montaSql( false, sTabela, "FN" );
		lc.setQueryCommit( false );
		lc.setReadOnly( true );
		txtCod.setTabelaExterna( lc );
		lc.setConexao( con );
	}

	private static String texto( Object o ) {
		// Null and "0" both give an empty field, so a code of 0 shows no code: Integer 0 becomes
		// "", while 12 becomes "12".
		return o == null || "0".equals( String.valueOf( o ) ) ? "" : String.valueOf( o ).trim();
	}

	public void setValores( Object[] oVals ) {
		// Copies at most as many positions as EFields has; a shorter array leaves the rest as
		// earlier calls left them, null at first.
		System.arraycopy( oVals, 0, valores, 0, Math.min( oVals.length, valores.length ) );
		// VALOR and DESCONTO have to hold a BigDecimal and DATA a Date, or null; anything else
		// makes the casts throw ClassCastException.
		txtVlrParc.setVlrBigDecimal( (BigDecimal) valores[ EFields.VALOR.ordinal() ] );
		txtDtVenc.setVlrDate( (Date) valores[ EFields.DATA.ordinal() ] );
		txtVlrDesc.setVlrBigDecimal( (BigDecimal) valores[ EFields.DESCONTO.ordinal() ] );
		txtCodTipoCob.setVlrString( texto( valores[ EFields.TIPOCOB.ordinal() ] ) );
		txtCodBanco.setVlrString( texto( valores[ EFields.BANCO.ordinal() ] ) );
		txtCodCartCob.setVlrString( texto( valores[ EFields.CARTCOB.ordinal() ] ) );
		// Loaded after the codes are set, so the descriptions match them.
		lcTipoCob.carregaDados();
		lcBanco.carregaDados();
		lcCartCob.carregaDados();
	}

	/** Os valores na ordem de EFields, com os editados; null se o diálogo foi cancelado. */
	public Object[] getValores() {
		// Returns before touching valores, so a cancel keeps the array as setValores left it.
		if ( !OK ) return null;
		valores[ EFields.VALOR.ordinal() ] = txtVlrParc.getVlrBigDecimal();
		valores[ EFields.DATA.ordinal() ] = txtDtVenc.getVlrDate();
		valores[ EFields.DESCONTO.ordinal() ] = txtVlrDesc.getVlrBigDecimal();
		// Charge type comes back as the field's untrimmed String whatever type came in; bank and
		// wallet are trimmed.
		valores[ EFields.TIPOCOB.ordinal() ] = txtCodTipoCob.getVlrString();
		valores[ EFields.BANCO.ordinal() ] = txtCodBanco.getVlrString().trim();
		valores[ EFields.CARTCOB.ordinal() ] = txtCodCartCob.getVlrString().trim();
		return valores;
	}
}
