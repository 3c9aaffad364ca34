package erp.funcoes;

import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.elsatia.componentes.ListaCampos;

/**
 *
 * MsgSimplesNacional.
 * 
 * Centraliza a validacao e o acrescimo da mensagem padrao obrigatoria do Simples Nacional,
 * presente em NF-e de ME/EPP optante pelo Simples:
 * <ul>
 * <li>Sempre que houver texto livre nas informacoes, a mensagem tem de estar presente.</li>
 * <li>Se nao houver nada, gera a mensagem padrao (acrescida do texto padrao, se houver).</li>
 * </ul>
 */
public class MsgSimplesNacional {

	/** Texto padrao completo (acrescido ao InfComplIntContrib das vendas). */
	public static final String MENSAGEM = "* DOCUMENTO EMITIDO POR ME OU EPP OPTANTE PELO SIMPLES NACIONAL. "
			+ "NAO GERA DIREITO A CREDITO FISCAL DE IPI E ICMS.";

	/** Trecho fixo usado para localizar/validar o inicio da mensagem. */
	private static final String INICIO = "DOCUMENTO EMITIDO POR ME OU EPP";

	private MsgSimplesNacional() { }

	/** Indica se a preferencia da filial manda acrescentar a mensagem. */
	public static boolean obrigatoria( final Connection con ) {

		// Stays false when there is no preference row, when the flag is not "S", or when the query
		// fails.
		boolean bRet = false;

		try {
			PreparedStatement ps = con.prepareStatement( 
					"SELECT MSGSIMPLESOBRIG FROM SGPREFERE12 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE12" ) );

			ResultSet rs = ps.executeQuery();

			bRet = rs.next() && "S".equals( rs.getString( 1 ) );

			rs.close();
			ps.close();

			// Ends the read transaction when auto-commit is off, so no transaction is left open.
			if ( ! con.getAutoCommit() ) {
				con.commit();
			}
		} 
		catch ( SQLException err ) {
			// A failed query is not rethrown; the caller just gets false.
			try {
				if ( ! con.getAutoCommit() ) {
					con.rollback();
				}
			} catch ( SQLException err2 ) {
				err2.printStackTrace();
			}
		}

		return bRet;
	}

	/** Normaliza para comparacao: maiusculas, sem '*' e '#', espacos colapsados. */
	private static String normaliza( final String s ) {

		if ( s == null ) {
			return "";
		}

		// '*' and '#' become spaces before whitespace is collapsed, so "**documento emitido\npor
		// me ou epp" compares equal to the upper-case, single-spaced form.
		return s.toUpperCase()
				.replace( "*", " " )
				.replace( "#", " " )
				.replaceAll( "\\s+", " " )
				.trim();
	}

	/** Indica se o texto ja contem a mensagem obrigatoria (tolerante a variacoes). */
	public static boolean contem( final String texto ) {

		// The whole message must be present. A text holding only the opening phrase fails here and
		// falls through to the partial replacement in garante.
		return normaliza( texto ).contains( normaliza( MENSAGEM ) );
	}

	/**
	 * Garante a mensagem obrigatoria no texto informado.
	 * Se ja houver a mensagem, devolve o texto sem alterar. Se houver uma referencia
	 * parcial, substitui o trecho pela mensagem completa. Sem mensagem nenhuma, coloca a
	 * mensagem padrao no inicio, seguida do separador e do texto.
	 */
	public static String garante( final String texto, final String separador ) {

		String t = ( texto == null ? "" : texto );

		if ( contem( t ) ) {
			return t;
		}

		int i = t.toUpperCase().indexOf( INICIO );

		if ( i >= 0 ) {
			int ini = i;
			// Steps back over '*' and spaces so the asterisk that starts MENSAGEM is not doubled.
			while ( ini > 0 && ( t.charAt( ini - 1 ) == '*' || t.charAt( ini - 1 ) == ' ' ) ) {
				ini--;
			}
			// The partial message ends at the first line break or "##" after it, or at the end of
			// the text. Whatever follows is kept. Example: "** DOCUMENTO EMITIDO POR ME OU
			// EPP\nObs" becomes MENSAGEM + "\nObs".
			int fim = t.length();
			int nl = t.indexOf( '\n', i );
			int mk = t.indexOf( "##", i );

			if ( nl >= 0 ) {
				fim = Math.min( fim, nl );
			}
			if ( mk >= 0 ) {
				fim = Math.min( fim, mk );
			}

			return t.substring( 0, ini ) + MENSAGEM + t.substring( fim );
		}

		// Example: garante("Obs", "\n") gives MENSAGEM + "\nObs". Blank text gives MENSAGEM alone,
		// with no separator.
		String resto = t.trim();

		if ( resto.length() == 0 ) {
			return MENSAGEM;
		}

		return MENSAGEM + separador + resto;
	}

	/** Mensagem padrao completa (com o InfComplIntContribPad, se houver). */
	public static String padrao() {

		String sPad = Aplicativo.InfComplIntContribPad;

		if ( sPad != null && sPad.trim().length() > 0 ) {
			return MENSAGEM + " - " + sPad;
		}

		return MENSAGEM;
	}

	/**
	 * Aplica a mensagem a uma venda.
	 * <p>
	 * Aplica apenas a NF-e ({@code CODDOCFISC='55'}) de uma venda ({@code TIPOVENDA='V'}) de
	 * empresa do Simples, e so persiste se o campo realmente precisar de correcao.
	 */
	public static void aplicaNaVenda( final Connection con, final int iCodVenda ) {

		// A code of zero or less, or a company outside the Simples, never reaches the database.
		if ( iCodVenda <= 0 || ! Aplicativo.simples ) {
			return;
		}

		try {
			PreparedStatement ps = con.prepareStatement( 
					"SELECT CODDOCFISC, INFCOMPLINTCONTRIB FROM VDVENDA "
							+ "WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=? AND TIPOVENDA='V'" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setInt( 3, iCodVenda );

			ResultSet rs = ps.executeQuery();

			String sDoc = null;
			String sInf = null;

			if ( rs.next() ) {
				sDoc = rs.getString( "CODDOCFISC" );
				sInf = rs.getString( "INFCOMPLINTCONTRIB" );
			}

			rs.close();
			ps.close();

			if ( ! con.getAutoCommit() ) {
				con.commit();
			}

			// somente NF-e (modelo 55)
			if ( sDoc == null || ! "55".equals( sDoc.trim() ) ) {
				return;
			}

			// A blank field gets padrao(), which also carries InfComplIntContribPad. A filled
			// field only gets the mandatory message.
			String sNovo = ( sInf == null || sInf.trim().length() == 0 ? padrao() : garante( sInf, "\n" ) );

			// Writes only when the text changed, so calling this twice on the same sale does not
			// update it again.
			if ( ! sNovo.equals( sInf ) ) {
				FuncoesVendas.setInfComplIntContrib( con, iCodVenda, sNovo );
			}
		} 
		catch ( SQLException err ) {
			err.printStackTrace();
		}
	}

}
