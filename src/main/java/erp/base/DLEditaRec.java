/*
 * Edits one receivable installment in a dialog that builds one input field per EColRet constant.
 * Names starting with VLR get a decimal field, names starting with DT a date field, and all others
 * a text field. setValores reads the incoming array by EColEdit positions, matched to each field
 * by constant name. getValores writes the edited values back by EColRet positions, so the two
 * arrays use different orders. The constructor presets the bank code, and setValores overwrites it
 * when the incoming array carries a bank value.
 */
package erp.base;

import erp.funcoes.FuncoesRecebimentos.EColRet;
import erp.telas.FFDialogo;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.Date;

import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldPad;

/**
 * Edição de uma parcela a receber e do seu título: recebe os valores na ordem de EColEdit e devolve os editados na
 * ordem de FuncoesRecebimentos.EColRet (texto ou data vazios voltam como "" ou null).
 */
public class DLEditaRec extends FFDialogo {

	private static final long serialVersionUID = 1L;

	/** Posições do array de setValores (as mesmas de FuncoesRecebimentos.EColEdit). */
	public enum EColEdit {
		CODCLI, RAZCLI, NUMCONTA, CODPLAN, CODCC, DOC, DTEMIS, DTVENC, VLRJUROS, VLRDESC, VLRDEVOLUCAO, VLRPARC, OBS, CODBANCO, CODTPCOB, DESCTPCOB,
		CODVEND, CODCARTCOB, DESCCARTCOB, CODROTA, NUMBOLETOITREC, DESCPONT, INSTREMESSA, CODRETORNO, DOCBOLETO, DTREMESSA, DTRETORNO;
	}

	private static final String[] ROTULOS = { "Conta", "Planejamento", "Centro de custo", "Documento", "Juros", "Desconto", "Devolução",
			"Vencimento", "Observação", "Banco", "Tipo de cobrança", "Comissionado", "Carteira de cobrança", "Rota", "Nº boleto",
			"Desc.pontualidade", "Valor da parcela", "Emissão", "Instrução remessa", "Cód.retorno", "Doc.boleto", "Data remessa", "Cód.cliente" };

	/**
	 * Indexed by EColRet ordinal; ROTULOS supplies the label at the same index, so the two must
	 * stay in step.
	 */
	private final JTextFieldPad[] campos = new JTextFieldPad[ EColRet.values().length ];

	private final JLabelPad lbCliente = new JLabelPad( "" );

	public DLEditaRec( Component cOrig, boolean bModal, String sCodBanco ) {
		setTitulo( "Editar parcela" );
		setAtribos( 640, 360 );
		setModal( bModal );
		setLocationRelativeTo( cOrig );
		JPanelPad pin = new JPanelPad( 620, 300 );
		c.add( pin );
		setPainel( pin );
		adic( lbCliente, 7, 0, 600, 20 );
		for ( EColRet r : EColRet.values() ) {
			int i = r.ordinal();
			String s = r.name();
			campos[ i ] = s.startsWith( "VLR" ) ? new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 )
					: s.startsWith( "DT" ) ? new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 ) : new JTextFieldPad( JTextFieldPad.TP_STRING, 60, 0 );
			// Four fields per row, 152 pixels apart, each row 40 pixels lower: ordinal 5 puts its
			// label at x 159, y 60 and its field at y 80.
			adic( new JLabelPad( ROTULOS[ i ] ), 7 + ( i % 4 ) * 152, 20 + ( i / 4 ) * 40, 148, 20 );
			adic( campos[ i ], 7 + ( i % 4 ) * 152, 40 + ( i / 4 ) * 40, 148, 20 );
		}
		campos[ EColRet.CODBANCO.ordinal() ].setVlrString( sCodBanco == null ? "" : sCodBanco.trim() );
	}

	public void setValores( Object[] oVals ) {
		if ( EColEdit.RAZCLI.ordinal() < oVals.length && oVals[ EColEdit.RAZCLI.ordinal() ] != null ) {
			lbCliente.setText( "Cliente: " + oVals[ EColEdit.RAZCLI.ordinal() ] );
		}
		for ( EColRet r : EColRet.values() ) {
			// Finds where this value sits in the incoming array through the EColEdit constant of
			// the same name; a name missing from EColEdit makes valueOf throw
			// IllegalArgumentException.
			int i = EColEdit.valueOf( r.name() ).ordinal();
			Object o = i < oVals.length ? oVals[ i ] : null;
			// Null or absent positions leave the field as it was, including the bank code preset
			// by the constructor.
			if ( o == null ) continue;
			JTextFieldPad txt = campos[ r.ordinal() ];
			if ( o instanceof BigDecimal ) txt.setVlrBigDecimal( (BigDecimal) o );
			else if ( o instanceof Date ) txt.setVlrDate( (Date) o );
			else txt.setVlrString( String.valueOf( o ).trim() );
		}
	}

	/** Valores editados na ordem de EColRet: decimal vazio volta "", data vazia volta null, texto aparado. */
	public Object[] getValores() {
		Object[] oRet = new Object[ campos.length ];
		for ( EColRet r : EColRet.values() ) {
			JTextFieldPad txt = campos[ r.ordinal() ];
			boolean bVazio = txt.getText().trim().length() == 0;
			// An empty decimal comes back as the String "" rather than a BigDecimal, so callers
			// have to check the type before casting.
			if ( r.name().startsWith( "VLR" ) ) oRet[ r.ordinal() ] = bVazio ? "" : txt.getVlrBigDecimal();
			else if ( r.name().startsWith( "DT" ) ) oRet[ r.ordinal() ] = bVazio ? null : txt.getVlrDate();
			else oRet[ r.ordinal() ] = txt.getVlrString().trim();
		}
		return oRet;
	}
}
