package erp.funcoes;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Monta o "copia e cola" (payload BRCode / EMV do padrao Pix do BACEN) e a imagem do QR Code
 * (gerada com a biblioteca ZXing) de uma cobranca Pix, com valor e identificador (txid) proprios.
 * <p>
 * A chave Pix eh normalizada automaticamente conforme o formato do cadastro: telefone em
 * padrao brasileiro (10 ou 11 digitos) recebe o prefixo {@code +55}; CNPJ -&gt; 14 digitos;
 * e-mail e chave aleatoria em minusculas. Chaves que nao forem identificadas sao mantidas
 * como estao.
 */
public class PixBRCode {

	/**
	 * Normaliza a chave Pix do cadastro para o formato esperado pelo padrao:
	 * <ul>
	 * <li>e-mail: minusculas.</li>
	 * <li>chave aleatoria: minusculas.</li>
	 * <li>CNPJ: digitos.</li>
	 * <li>telefone: {@code +55} + DDD + numero.</li>
	 * <li>CPF: digitos. Como nao ha como diferenciar um CPF de um celular com DDD (ambos com 11
	 *     digitos), um CPF sem mascara que nao seja valido (digito verificador) eh tratado como telefone.</li>
	 * </ul>
	 * Se o formato nao for identificado, a chave permanece como esta.
	 *
	 * @param chave chave Pix digitada no cadastro.
	 * @return chave normalizada; {@code ""} se em branco.
	 */
	public static String normalizaChave( final String chave ) {

		if ( chave == null ) {
			return "";
		}

		String s = chave.trim();

		if ( s.length() == 0 ) {
			return "";
		}

		// e-mail: contem @
		if ( s.indexOf( '@' ) >= 0 ) {
			return s.toLowerCase();
		}

		// chave aleatoria (UUID): 8-4-4-4-12 hex
		if ( s.matches( "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}" ) ) {
			return s.toLowerCase();
		}

		String sDig = s.replaceAll( "[^0-9]", "" );

		// telefone ja com '+': mantem apenas os digitos
		if ( s.startsWith( "+" ) ) {
			return "+" + sDig;
		}

		if ( sDig.length() == 14 ) {
			return sDig; // CNPJ
		}

		// 11 digitos: CPF ou celular com DDD
		if ( sDig.length() == 11 ) {

			// CPF: uma mascara de CPF (contendo ".") ou um digito verificador
			// valido atrela os 11 digitos a um CPF -> mantem os digitos.
			boolean bMascaraCpf = ( s.indexOf( '.' ) >= 0 );

			// Example: "(11) 98765-4321" gives 11987654321, which fails the CPF check and becomes
			// "+5511987654321". Any 11-digit text containing a '.' keeps its digits as a CPF.
			return ( ! bMascaraCpf && ! cpfValido( sDig ) ? "+55" + sDig : sDig );
		}

		// telefone fixo com DDD
		if ( sDig.length() == 10 ) {
			return "+55" + sDig;
		}

		// fallback: devolve como digitado
		return s;
	}

	/**
	 * Monta o payload (copia e cola) do Pix.
	 *
	 * @param chave  chave Pix do recebedor.
	 * @param nome   nome do recebedor (max. 25 chars, ASCII).
	 * @param cidade cidade do recebedor (max. 15 chars, ASCII).
	 * @param valor  valor da cobranca.
	 * @param txid   identificador do titulo (alfanumerico, max. 25 chars).
	 * @return payload completo com CRC16; {@code ""} se a chave estiver vazia.
	 */
	public static String getPayload( final String chave, final String nome, final String cidade, final BigDecimal valor, final String txid ) {

		String sChave = normalizaChave( chave ); // garante o formato exigido pelo Pix
		
		if ( sChave.length() == 0 ) {
			return "";
		}

		String sTxid = ( txid == null ? "" : txid.replaceAll( "[^A-Za-z0-9]", "" ) );
		
		if ( sTxid.length() > 25 ) {
			sTxid = sTxid.substring( 0, 25 );
		}
		
		// txid nao informado
		if ( sTxid.length() == 0 ) {
			// Three asterisks fill the txid when none is given, because field 05 is always
			// written.
			sTxid = "***";
		}

		StringBuilder s = new StringBuilder();
		s.append( campo( "00", "01" ) );                          // versao do payload
		s.append( campo( "01", "12" ) );                          // metodo de iniciacao
		// Lengths have two digits, so each value, nested fields included, is capped at 99
		// characters. Example: campo("00", "01") is "000201".
		s.append( campo( "26", campo( "00", "br.gov.bcb.pix" ) + campo( "01", sChave ) ) ); // merchant account Pix
		s.append( campo( "52", "0000" ) );                        // categoria
		s.append( campo( "53", "986" ) );                         // moeda (BRL)
		
		// The amount field is left out for null, zero or negative values. Example: 10.5 becomes
		// "540510.50".
		if ( valor != null && valor.signum() > 0 ) {
			s.append( campo( "54", valor.setScale( 2, BigDecimal.ROUND_HALF_UP ).toPlainString() ) );
		}
		s.append( campo( "58", "BR" ) );                          // pais
		s.append( campo( "59", textoPix( nome, 25, "NAO INFORMADO" ) ) ); // nome do recebedor
		s.append( campo( "60", textoPix( cidade, 15, "BRASIL" ) ) ); // cidade
		s.append( campo( "62", campo( "05", sTxid ) ) );          // identificador do titulo
		// "63" is the CRC id and "04" its length. The CRC covers everything up to and including
		// these four characters.
		s.append( "6304" );                                       // inicio do CRC16
		s.append( crc16( s.toString() ) );
		return s.toString();
	}

	/**
	 * Gera a imagem do QR Code a partir do payload.
	 *
	 * @param payload payload do Pix (saida de {@link #getPayload}).
	 * @return imagem do QR Code (RGB, preto sobre branco), ou {@code null} se o payload vier vazio.
	 */
	public static Image getQrImage( final String payload ) {

		if ( payload == null || payload.length() == 0 ) {
			return null;
		}

		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put( EncodeHintType.CHARACTER_SET, "ISO-8859-1" );
		hints.put( EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M );

		BitMatrix bm;
		
		try {
			// Size 0 makes the writer return its own matrix, one cell per module. Each cell then
			// becomes an 8x8 pixel block.
			bm = new QRCodeWriter().encode( payload, BarcodeFormat.QR_CODE, 0, 0, hints );
		} 
		catch ( WriterException err ) {
			throw new IllegalStateException( "Erro gerando o QR Code do Pix: " + err.getMessage(), err );
		}

		final int iEsc = 8;
		BufferedImage dest = new BufferedImage( bm.getWidth() * iEsc, bm.getHeight() * iEsc, BufferedImage.TYPE_INT_RGB );

		for ( int y = 0; y < dest.getHeight(); y++ ) {
			for ( int x = 0; x < dest.getWidth(); x++ ) {
				dest.setRGB( x, y, bm.get( x / iEsc, y / iEsc ) ? 0x000000 : 0xFFFFFF );
			}
		}
		
		return dest;
	}

	/**
	 * Conveniencia: monta o payload e o converte em imagem do QR Code.
	 *
	 * @param chave  chave Pix do recebedor.
	 * @param nome   nome do recebedor.
	 * @param cidade cidade do recebedor.
	 * @param valor  valor da cobranca.
	 * @param txid   identificador do titulo.
	 * @return imagem do QR Code, ou {@code null} se o payload vier vazio.
	 */
	public static Image getQrImage( final String chave, final String nome, final String cidade, final BigDecimal valor, final String txid ) {
		return getQrImage( getPayload( chave, nome, cidade, valor, txid ) );
	}

	/** Monta um campo TLV do payload: id (2) + tamanho (2) + valor. */
	private static String campo( final String id, final String valor ) {
		return id + String.format( "%02d", Integer.valueOf( valor.length() ) ) + valor;
	}

	/** Normaliza o texto para ASCII maiusculo sem acentos, com tamanho maximo informado. */
	private static String textoPix( final String texto, final int tam, final String padrao ) {

		String s = ( texto == null ? "" : texto );
		s = Normalizer.normalize( s, Normalizer.Form.NFD );
		s = s.replaceAll( "\\p{M}", "" );
		s = s.toUpperCase();
		s = s.replaceAll( "[^A-Z0-9 ]", " " );
		s = s.replaceAll( "\\s+", " " ).trim();
		
		if ( s.length() == 0 ) {
			return padrao;
		}
		
		// The text is trimmed again after the cut, so a cut at a space leaves no trailing blank.
		// Example: "São Paulo" becomes "SAO PAULO".
		return ( s.length() > tam ? s.substring( 0, tam ).trim() : s );
	}

	/** CRC16-CCITT-FALSE (poly 0x1021, init 0xFFFF) sobre o payload, em hexa maiusculo. */
	public static String crc16( final String texto ) {

		int crc = 0xFFFF;
		// Bytes outside US-ASCII are encoded as '?', so the CRC only matches a text that is all
		// ASCII.
		for ( byte b : texto.getBytes( StandardCharsets.US_ASCII ) ) {
			crc ^= ( b & 0xFF ) << 8;
			for ( int i = 0; i < 8; i++ ) {
				// The mask keeps the value at 16 bits, and %04X pads it to four hex digits.
				crc = ( ( crc & 0x8000 ) != 0 ? ( crc << 1 ) ^ 0x1021 : crc << 1 ) & 0xFFFF;
			}
		}
		return String.format( "%04X", Integer.valueOf( crc ) );
	}

	/** Valida o CPF pelo algoritmo de digitos verificadores (usado para distinguir CPF de telefone). */
	private static boolean cpfValido( final String s ) {

		// Repeated-digit numbers such as 11111111111 pass the check-digit arithmetic, so they are
		// rejected here first.
		if ( s.length() != 11 || s.matches( "(\\d)\\1{10}" ) ) {
			return false;
		}

		for ( int t = 9; t < 11; t++ ) {
			int iSoma = 0;
			for ( int i = 0; i < t; i++ ) {
				// Weights run from t+1 down to 2: 10..2 for the first check digit and 11..2 for
				// the second. A remainder of 10 counts as 0.
				iSoma += ( s.charAt( i ) - '0' ) * ( ( t + 1 ) - i );
			}
			int iDv = ( iSoma * 10 ) % 11;
			if ( iDv == 10 ) {
				iDv = 0;
			}
			if ( iDv != s.charAt( t ) - '0' ) {
				return false;
			}
		}
		return true;
	}

}
