package erp.funcoes.boleto;

import erp.funcoes.Funcoes;

import java.math.BigDecimal;
import java.util.Date;

/** Bradesco (237): nosso número de 11 dígitos com dígito módulo 11 base 7, código de barras e linha digitável. */
public class Bradesco {

	private final String sCodBanco;
	private final String sCodMoeda;
	private final long lFatVenc;
	private final BigDecimal bdValor;
	private final String sAgencia;
	private final String sConta;
	private final String sCarteira;
	private final String sNossoNumero;

	/** sTipo "S" usa a sequência lSeq; os demais, o documento lDoc (com a parcela, se bIncParc). */
	public Bradesco( String sCodBanco, String sCodMoeda, String sDvBanco, long lFatVenc, BigDecimal bdValor, String sTipo, String sConvenio, long lCodRec,
			long lSeq, long lDoc, long lParc, Date dtEmissao, String sAgencia, String sConta, String sCarteira, String sModalidade, boolean bIncParc ) {
		this.sCodBanco = sCodBanco;
		this.sCodMoeda = sCodMoeda;
		this.lFatVenc = lFatVenc;
		this.bdValor = bdValor;
		this.sAgencia = Funcoes.strZero( FuncoesBoletos.semDigito( sAgencia, true ), 4 );
		this.sConta = Funcoes.strZero( FuncoesBoletos.semDigito( sConta, false ), 7 );
		this.sCarteira = Funcoes.strZero( FuncoesBoletos.digitos( sCarteira ), 2 );
		String sSeq = "S".equals( sTipo ) ? String.valueOf( lSeq ) : bIncParc ? lDoc + Funcoes.strZero( String.valueOf( lParc ), 2 ) : String.valueOf( lDoc );
		this.sNossoNumero = Funcoes.strZero( sSeq, 11 );
	}

	/** Dígito módulo 11 com pesos 2 até iBase: resto 0 dá "0" e resto 1 dá "P". */
	public String getModulo11( String s, int iBase ) {
		int iResto = FuncoesBoletos.somaModulo11( s, iBase ) % 11;
		return iResto == 0 ? "0" : iResto == 1 ? "P" : String.valueOf( 11 - iResto );
	}

	public String getNossoNumeroFormatted() {
		return sNossoNumero + "-" + getModulo11( sCarteira + sNossoNumero, 7 );
	}

	/** Campo livre: agência (4), carteira (2), nosso número (11), conta (7) e zero. */
	public String geraCodBar() {
		return FuncoesBoletos.codBarras( sCodBanco, sCodMoeda, lFatVenc, bdValor, sAgencia + sCarteira + sNossoNumero + sConta + "0" );
	}

	public String geraLinhaDig() {
		return FuncoesBoletos.linhaDigitavel( geraCodBar() );
	}
}
