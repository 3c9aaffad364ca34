package erp.funcoes.boleto;

import erp.funcoes.Funcoes;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/** Itaú (341): nosso número de 8 dígitos com DAC módulo 10, código de barras e linha digitável. */
public class Itau {

	private static final String[] CARTEIRAS_SEM_CONTA = { "126", "131", "146", "150", "168" };

	private final String sCodBanco;
	private final String sCodMoeda;
	private final long lFatVenc;
	private final BigDecimal bdValor;
	private final String sAgencia;
	private final String sConta;
	private final String sCarteira;
	private final String sNossoNumero;

	/** sTipo "S" usa a sequência lSeq; os demais, o documento lDoc seguido da parcela. */
	public Itau( String sCodBanco, String sCodMoeda, String sDvBanco, long lFatVenc, BigDecimal bdValor, String sTipo, String sConvenio, long lCodRec,
			long lSeq, long lDoc, long lParc, Date dtEmissao, String sAgencia, String sConta, String sCarteira, String sModalidade ) {
		this.sCodBanco = sCodBanco;
		this.sCodMoeda = sCodMoeda == null || sCodMoeda.trim().length() == 0 ? "9" : sCodMoeda.trim();
		this.lFatVenc = lFatVenc;
		this.bdValor = bdValor;
		this.sAgencia = Funcoes.strZero( FuncoesBoletos.semDigito( sAgencia, true ), 4 );
		this.sConta = Funcoes.strZero( FuncoesBoletos.semDigito( sConta, false ), 5 );
		this.sCarteira = Funcoes.strZero( FuncoesBoletos.digitos( sCarteira ), 3 );
		this.sNossoNumero = Funcoes.strZero( "S".equals( sTipo ) ? String.valueOf( lSeq ) : lDoc + Funcoes.strZero( String.valueOf( lParc ), 2 ), 8 );
	}

	/** DAC do nosso número: módulo 10 de agência, conta, carteira e nosso número (só carteira e nosso número nas carteiras escriturais). */
	private String dacNossoNumero() {
		boolean bSemConta = Arrays.asList( CARTEIRAS_SEM_CONTA ).contains( sCarteira );
		return String.valueOf( FuncoesBoletos.modulo10( ( bSemConta ? "" : sAgencia + sConta ) + sCarteira + sNossoNumero ) );
	}

	public String getNossoNumeroFormatted() {
		return sNossoNumero + "-" + dacNossoNumero();
	}

	/** Campo livre: carteira (3), nosso número (8), DAC, agência (4), conta (5), DAC de agência e conta e "000". */
	public String geraCodBar() {
		String sLivre = sCarteira + sNossoNumero + dacNossoNumero() + sAgencia + sConta + FuncoesBoletos.modulo10( sAgencia + sConta ) + "000";
		return FuncoesBoletos.codBarras( sCodBanco, sCodMoeda, lFatVenc, bdValor, sLivre );
	}

	public String geraLinhaDig() {
		return FuncoesBoletos.linhaDigitavel( geraCodBar() );
	}
}
