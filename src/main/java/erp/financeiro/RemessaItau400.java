/*
 * Builds fixed-width text records for a remittance file by appending fields of set width in
 * position order. Text fields pass through texto, which trims them, strips accents, upper-cases
 * them and fits them to the width with spaces. Numeric fields are reduced to digits and
 * zero-filled on the left. Agency, account and account check digit come from the same helpers in
 * both records, so header and detail carry matching values.
 */
package erp.financeiro;

import erp.funcoes.Funcoes;
import erp.funcoes.boleto.FuncoesBoletos;

import java.math.BigDecimal;
import java.util.Date;

/** Registros da remessa CNAB 400 do Itaú (341): o resto do header (posições 12 a 394) e o detalhe (1 a 394); o sequencial fica com quem chama. */
public class RemessaItau400 {

	/**
	 * Agency digits without the check digit, zero-filled to 4; strZero keeps the last 4 characters
	 * when the value is longer.
	 */
	private static String agencia( String sAgencia ) {
		return Funcoes.strZero( FuncoesBoletos.semDigito( sAgencia, true ), 4 );
	}

	private static String conta( String sConta ) {
		return Funcoes.strZero( FuncoesBoletos.semDigito( sConta, false ), 5 );
	}

	/**
	 * The last digit of the account is taken as its check digit, so "12345-6" gives "6"; an
	 * account with no digits gives "0".
	 */
	private static String dacConta( String sConta ) {
		String s = FuncoesBoletos.digitos( sConta );
		return s.length() > 0 ? s.substring( s.length() - 1 ) : "0";
	}

	/**
	 * Null becomes blank, and the result has exactly iTam characters: "São Paulo" at width 5 gives
	 * "SAO P".
	 */
	private static String texto( String s, int iTam ) {
		return Funcoes.adicionaEspacos( Funcoes.tiraAcentos( s == null ? "" : s.trim() ).toUpperCase(), iTam );
	}

	/**
	 * The widths add up to 383 characters, positions 12 to 394. dtGeracao must be set, because a
	 * null date formats as an empty string and would shorten the line by 6.
	 */
	public static String headerResto( String sAgencia, String sConta, String sRazEmp, Date dtGeracao ) {
		StringBuilder sb = new StringBuilder();
		sb.append( Funcoes.adicionaEspacos( "COBRANCA", 15 ) ); // 012-026
		sb.append( agencia( sAgencia ) ).append( "00" ).append( conta( sConta ) ).append( dacConta( sConta ) ); // 027-038
		sb.append( Funcoes.replicate( " ", 8 ) ); // 039-046
		sb.append( texto( sRazEmp, 30 ) ); // 047-076
		sb.append( "341" ).append( Funcoes.adicionaEspacos( "BANCO ITAU SA", 15 ) ); // 077-094
		sb.append( Funcoes.dataDDMMAA( dtGeracao ) ); // 095-100
		sb.append( Funcoes.replicate( " ", 294 ) ); // 101-394
		return sb.toString();
	}

	public static String detalhe( String sCNPJEmp, String sAgencia, String sConta, String sCarteira, String sNossoNumero, String sUsoEmpresa,
			String sNumDoc, String sOcorrencia, Date dtVenc, BigDecimal bdValor, Date dtEmissao, BigDecimal bdJurosDia, String sTipoSacado,
			String sCPFCNPJ, String sNome, String sEndereco, String sBairro, String sCEP, String sCidade, String sUF ) {
		String sNN = FuncoesBoletos.digitos( sNossoNumero );
		StringBuilder sb = new StringBuilder();
		sb.append( "1" ).append( "02" ).append( Funcoes.strZero( FuncoesBoletos.digitos( sCNPJEmp ), 14 ) ); // 001-017
		sb.append( agencia( sAgencia ) ).append( "00" ).append( conta( sConta ) ).append( dacConta( sConta ) ); // 018-029
		sb.append( Funcoes.replicate( " ", 4 ) ).append( "0000" ); // 030-037
		sb.append( texto( sUsoEmpresa, 25 ) ); // 038-062
		// Only the first 8 digits of the nosso número are kept, so "123456789" gives "12345678"; a
		// shorter value is zero-filled on the left.
		sb.append( Funcoes.strZero( sNN.length() > 8 ? sNN.substring( 0, 8 ) : sNN, 8 ) ); // 063-070
		sb.append( Funcoes.replicate( "0", 13 ) ); // 071-083
		sb.append( Funcoes.strZero( FuncoesBoletos.digitos( sCarteira ), 3 ) ); // 084-086
		sb.append( Funcoes.replicate( " ", 21 ) ).append( "I" ); // 087-108
		sb.append( Funcoes.strZero( sOcorrencia, 2 ) ); // 109-110
		sb.append( texto( sNumDoc, 10 ) ); // 111-120
		// dtVenc and dtEmissao must be set, because a null date adds nothing and shifts every
		// later field.
		sb.append( Funcoes.dataDDMMAA( dtVenc ) ); // 121-126
		// The value is written with two decimals, digits only, sign dropped, in 13 places: 150.5
		// gives "0000000015050". A null value gives all zeros.
		sb.append( Funcoes.transValor( bdValor, 13, 2, true ) ); // 127-139
		sb.append( "341" ).append( "00000" ).append( "01" ).append( "N" ); // 140-150
		sb.append( Funcoes.dataDDMMAA( dtEmissao ) ); // 151-156
		sb.append( "0000" ); // 157-160
		sb.append( Funcoes.transValor( bdJurosDia, 13, 2, true ) ); // 161-173
		sb.append( "000000" ).append( Funcoes.replicate( "0", 39 ) ); // 174-218
		sb.append( Funcoes.strZero( sTipoSacado, 2 ) ).append( Funcoes.strZero( FuncoesBoletos.digitos( sCPFCNPJ ), 14 ) ); // 219-234
		sb.append( texto( sNome, 30 ) ).append( Funcoes.replicate( " ", 10 ) ); // 235-274
		sb.append( texto( sEndereco, 40 ) ); // 275-314
		sb.append( texto( sBairro, 12 ) ); // 315-326
		sb.append( Funcoes.strZero( FuncoesBoletos.digitos( sCEP ), 8 ) ); // 327-334
		sb.append( texto( sCidade, 15 ) ).append( texto( sUF, 2 ) ); // 335-351
		sb.append( Funcoes.replicate( " ", 30 ) ).append( Funcoes.replicate( " ", 4 ) ); // 352-385
		sb.append( "000000" ).append( "00" ).append( " " ); // 386-394
		return sb.toString();
	}
}
