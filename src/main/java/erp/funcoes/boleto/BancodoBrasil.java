package erp.funcoes.boleto;

import erp.funcoes.Funcoes;

import java.math.BigDecimal;

/** Banco do Brasil (001): nosso número conforme o tamanho do convênio, código de barras e linha digitável. */
public class BancodoBrasil {

	private static String sequencia( long lCodRec, long lParc, String sNumero, boolean bIncParc ) {
		String s = FuncoesBoletos.digitos( sNumero );
		if ( s.length() > 0 ) {
			return s;
		}
		return bIncParc ? lCodRec + Funcoes.strZero( String.valueOf( lParc ), 2 ) : String.valueOf( lCodRec );
	}

	/** Dígito do nosso número: módulo 11 com pesos 9 a 2 da direita, o próprio resto é o dígito e resto 10 é "X". */
	public static String digitoNossoNumero( String s ) {
		int iSoma = 0;
		int iPeso = 9;
		for ( int i = s.length() - 1; i >= 0; i-- ) {
			iSoma += ( s.charAt( i ) - '0' ) * iPeso;
			iPeso = iPeso == 2 ? 9 : iPeso - 1;
		}
		int iResto = iSoma % 11;
		return iResto == 10 ? "X" : String.valueOf( iResto );
	}

	/**
	 * Convênio de 7 dígitos: convênio + sequência de 10 (17, sem dígito). Convênio de 6 com modalidade 21: sequência de 17.
	 * Convênio de 6: convênio + sequência de 5; de 4: convênio + sequência de 7 (11 posições, com "-dígito" se bComDigito).
	 */
	public String geraNossoNumero( String sModalidade, String sConvenio, long lCodRec, long lParc, String sNumero, boolean bIncParc, boolean bComDigito ) {
		String sConv = FuncoesBoletos.digitos( sConvenio );
		String sSeq = sequencia( lCodRec, lParc, sNumero, bIncParc );
		if ( sConv.length() >= 7 ) {
			return Funcoes.strZero( sConv, 7 ) + Funcoes.strZero( sSeq, 10 );
		}
		if ( sConv.length() == 6 && "21".equals( sModalidade == null ? "" : sModalidade.trim() ) ) {
			return Funcoes.strZero( sSeq, 17 );
		}
		String sNN = sConv.length() == 6 ? sConv + Funcoes.strZero( sSeq, 5 ) : Funcoes.strZero( sConv, 4 ) + Funcoes.strZero( sSeq, 7 );
		return bComDigito ? sNN + "-" + digitoNossoNumero( sNN ) : sNN;
	}

	public String geraCodBar( String sCodBanco, String sCodMoeda, String sDvBanco, long lFatVenc, BigDecimal bdValor, String sConvenio, long lCodRec,
			long lParc, String sAgencia, String sConta, String sCarteira, String sModalidade, String sNumero ) {
		String sConv = FuncoesBoletos.digitos( sConvenio );
		String sNN = geraNossoNumero( sModalidade, sConvenio, lCodRec, lParc, sNumero, true, false );
		String sCart = Funcoes.strZero( FuncoesBoletos.digitos( sCarteira ), 2 );
		String sLivre;
		if ( sConv.length() >= 7 ) {
			sLivre = "000000" + sNN + sCart;
		}
		else if ( sNN.length() == 17 ) {
			sLivre = sConv + sNN + "21";
		}
		else {
			sLivre = sNN + Funcoes.strZero( FuncoesBoletos.semDigito( sAgencia, true ), 4 ) + Funcoes.strZero( FuncoesBoletos.semDigito( sConta, false ), 8 ) + sCart;
		}
		return FuncoesBoletos.codBarras( sCodBanco, sCodMoeda, lFatVenc, bdValor, sLivre );
	}

	public String geraLinhaDig( String sCodBar, long lFatVenc, BigDecimal bdValor ) {
		return FuncoesBoletos.linhaDigitavel( sCodBar );
	}
}
