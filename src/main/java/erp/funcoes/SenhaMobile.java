package erp.funcoes;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hash de senha do app mobile (PBKDF2-HmacSHA256, stdlib pura).
 *
 * Formato armazenado:
 *   1) NUNCA a senha em texto plano.
 *   2) Sal aleatório por senha e 120_000 iterações.
 *   3) Formato: pbkdf2_sha256${iteracoes}${salBase64}${chaveBase64}
 */
public final class SenhaMobile {

	/** Iterações do PBKDF2. */
	public static final int ITERACOES = 120_000;
	/**
	 * The salt size is in bytes. The hash size is in bits, so the derived key is 32 bytes.
	 */
	public static final int TAM_SAL = 16;
	public static final int TAM_HASH_BITS = 256;
	/** Tamanho mínimo exigido em alteração de senha pelo app. */
	public static final int TAM_MINIMO = 8;

	private static final String PREFIXO = "pbkdf2_sha256";

	private SenhaMobile() { }

	private static byte[] pbkdf2( String senha, byte[] sal, int iteracoes ) throws Exception {
		PBEKeySpec spec = new PBEKeySpec( senha.toCharArray(), sal, iteracoes, TAM_HASH_BITS );
		return SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( spec ).getEncoded();
	}

	/** Gera o hash para gravação (sal aleatório embutido). */
	public static String gerarHash( String senha ) {
		try {
			byte[] sal = new byte[ TAM_SAL ];
			// A new random salt is used for every call, so equal passwords give different stored
			// values.
			new SecureRandom().nextBytes( sal );
			byte[] h = pbkdf2( senha, sal, ITERACOES );
			return PREFIXO + "$" + ITERACOES + "$"
					+ Base64.getEncoder().encodeToString( sal ) + "$"
					+ Base64.getEncoder().encodeToString( h );
		} catch ( Exception err ) {
			throw new IllegalStateException( "Não foi possível gerar o hash da senha: " + err.getMessage(), err );
		}
	}

	/** Confere a senha contra o valor armazenado (comparação em tempo constante). */
	public static boolean confere( String senha, String gravado ) {
		try {
			if ( senha == null || gravado == null ) {
				return false;
			}
			// The stored value must have exactly four $-separated parts: prefix, iterations, salt
			// and key. Anything else is rejected.
			String[] p = gravado.trim().split( "\\$" );
			if ( p.length != 4 || !PREFIXO.equals( p[ 0 ] ) ) {
				return false;
			}
			byte[] esperado = Base64.getDecoder().decode( p[ 3 ] );
			// The iteration count is taken from the stored value, so hashes made with another
			// count still verify after ITERACOES changes.
			byte[] calculado = pbkdf2( senha, Base64.getDecoder().decode( p[ 2 ] ), Integer.parseInt( p[ 1 ] ) );
			// MessageDigest.isEqual compares in constant time, which avoids revealing how many
			// leading bytes matched.
			return MessageDigest.isEqual( esperado, calculado );
		} catch ( Exception err ) {
			return false;
		}
	}

	/**
	 * Política mínima para alteração de senha pelo app.
	 *
	 * @return null se a senha está OK; senão a mensagem de erro
	 */
	public static String validaPolitica( String senha ) {
		// The length is counted in Java chars. Characters that are neither letters nor digits are
		// allowed but count toward neither requirement.
		if ( senha == null || senha.length() < TAM_MINIMO ) {
			return "A senha deve ter pelo menos " + TAM_MINIMO + " caracteres.";
		}
		boolean letra = false;
		boolean numero = false;
		for ( int i = 0; i < senha.length(); i++ ) {
			char c = senha.charAt( i );
			if ( Character.isLetter( c ) ) {
				letra = true;
			}
			else if ( Character.isDigit( c ) ) {
				numero = true;
			}
		}
		if ( !( letra && numero ) ) {
			return "A senha deve ter pelo menos uma letra e um número.";
		}
		return null;
	}

}
