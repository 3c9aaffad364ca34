package erp.funcoes.boleto;

import erp.funcoes.Funcoes;

import java.math.BigDecimal;
import java.util.Date;

/** Cooperativa no Sicoob/Bancoob (756): nosso número de 7 dígitos com dígito pela constante 3197, código de barras e linha digitável. */
public class CrediConquista {

	private static final int[] PESOS = { 3, 1, 9, 7 };

	/** Código do cliente (convênio) com o dígito, exceto na versão de cálculo "2", em que o convênio já vem completo. */
	public static String convenioCompleto( String sConvenio, String sDigito, String sVersao ) {
		String sConv = FuncoesBoletos.digitos( sConvenio );
		String sDV = FuncoesBoletos.digitos( sDigito );
		return "2".equals( sVersao == null ? "" : sVersao.trim() ) || sDV.length() == 0 ? sConv : sConv + sDV;
	}

	/** Dígito: cooperativa (4), cliente (10) e nosso número (7) com os pesos 3,1,9,7; resto 0 ou 1 dá 0, senão 11 menos o resto. */
	public static int digitoNossoNumero( String sCooperativa, String sCliente, String sNumero ) {
		String s = Funcoes.strZero( sCooperativa, 4 ) + Funcoes.strZero( sCliente, 10 ) + Funcoes.strZero( sNumero, 7 );
		int iSoma = 0;
		for ( int i = 0; i < s.length(); i++ ) {
			iSoma += ( s.charAt( i ) - '0' ) * PESOS[ i % 4 ];
		}
		int iResto = iSoma % 11;
		return iResto <= 1 ? 0 : 11 - iResto;
	}

	private static String numero( long lNumBoleto, long lParc, boolean bIncParc ) {
		return Funcoes.strZero( bIncParc ? Funcoes.strZero( String.valueOf( lNumBoleto ), 5 ) + Funcoes.strZero( String.valueOf( lParc ), 2 )
				: String.valueOf( lNumBoleto ), 7 );
	}

	/** Nosso número "NNNNNNN-D"; com bIncParc, o número do boleto (5) seguido da parcela (2). */
	public String geraNossoNumero( long lNumBoleto, long lParc, String sAgencia, String sConvenio, boolean bIncParc ) {
		String sNum = numero( lNumBoleto, lParc, bIncParc );
		return sNum + "-" + digitoNossoNumero( FuncoesBoletos.semDigito( sAgencia, true ), FuncoesBoletos.digitos( sConvenio ), sNum );
	}

	/** Campo livre: carteira (1), cooperativa (4), modalidade (2), cliente (7), nosso número com dígito (8) e parcela (3). */
	public String geraCodBar( String sCodBanco, String sCodMoeda, long lFatVenc, BigDecimal bdValor, String sConvenio, String sTipo, long lDoc, long lParcela,
			long lNumBoleto, long lParc, Date dtEmissao, String sAgencia, String sConta, String sCarteira, String sModalidade, boolean bIncParc ) {
		String sCoop = Funcoes.strZero( FuncoesBoletos.semDigito( sAgencia, true ), 4 );
		String sNN = FuncoesBoletos.digitos( geraNossoNumero( lNumBoleto, lParc, sAgencia, sConvenio, bIncParc ) );
		String sMod = FuncoesBoletos.digitos( sModalidade );
		String sLivre = Funcoes.strZero( FuncoesBoletos.digitos( sCarteira ), 1 ) + sCoop + Funcoes.strZero( sMod.length() == 0 ? "1" : sMod, 2 )
				+ Funcoes.strZero( FuncoesBoletos.digitos( sConvenio ), 7 ) + sNN + Funcoes.strZero( String.valueOf( lParcela ), 3 );
		return FuncoesBoletos.codBarras( sCodBanco, sCodMoeda, lFatVenc, bdValor, sLivre );
	}

	public String geraLinhaDig( String sCodBar, long lFatVenc, BigDecimal bdValor ) {
		return FuncoesBoletos.linhaDigitavel( sCodBar );
	}
}
