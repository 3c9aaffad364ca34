/*
 * Reads and corrects purchase headers (CPCOMPRA) from their items (CPITCOMPRA), records imported
 * NF-e, and supplies the result sets a fiscal document reader needs. Header totals are rebuilt by
 * somaItens, which writes one correlated SUM subquery per header column into a single UPDATE.
 * getRsCompraNF reuses the column list of FuncoesVendas.sqlDocumentoNF, so a purchase row carries
 * the same aliases as a sale row. informacoesParcelas formats the payables through
 * FuncoesVendas.textoParcelas.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import org.elsatia.componentes.ListaCampos;

/** Consultas, correções e dados de NF-e das compras (CPCOMPRA, CPITCOMPRA). */
public class FuncoesCompras {

	/**
	 * Placeholders are empresa, filial and purchase code, bound last in every statement that
	 * appends this suffix.
	 */
	private static final String CHAVE = " WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?";

	private static int filial() {
		return ListaCampos.getMasterFilial( "CPCOMPRA" );
	}

	private static String campo( Connection con, String sCampo, int iCodCompra ) {
		// sCampo is spliced into the SQL text as the column to read. Only the key values are
		// bound.
		return ConsultaBD.str( con, "SELECT " + sCampo + " FROM CPCOMPRA" + CHAVE, Aplicativo.iCodEmp, filial(), iCodCompra );
	}

	public static String getChaveCompra( Connection con, int iCodCompra ) {
		return campo( con, "CHAVENFECTE", iCodCompra );
	}

	public static void setChaveNFe( Connection con, int iCodCompra, String sChave ) {
		ConsultaBD.atualiza( con, "UPDATE CPCOMPRA SET CHAVENFECTE=?" + CHAVE, sChave, Aplicativo.iCodEmp, filial(), iCodCompra );
	}

	public static String getNumProtNFe( Connection con, int iCodCompra ) {
		return campo( con, "NPROTNFE", iCodCompra );
	}

	public static String getReciboEnv( Connection con, int iCodCompra ) {
		return campo( con, "RECIBOENVNFE", iCodCompra );
	}

	public static Date getDtEmitCompra( Connection con, int iCodCompra ) {
		return ConsultaBD.data( con, "SELECT DTEMITCOMPRA FROM CPCOMPRA" + CHAVE, Aplicativo.iCodEmp, filial(), iCodCompra );
	}

	public static void bloqueioCompra( Connection con, String sBloqueia, int iCodCompra ) {
		ConsultaBD.atualiza( con, "UPDATE CPCOMPRA SET BLOQCOMPRA=?" + CHAVE, sBloqueia, Aplicativo.iCodEmp, filial(), iCodCompra );
	}

	public static void setVlrLiq( Connection con, int iCodCompra, BigDecimal bdVlrLiq ) {
		ConsultaBD.atualiza( con, "UPDATE CPCOMPRA SET VLRLIQCOMPRA=?" + CHAVE, bdVlrLiq, Aplicativo.iCodEmp, filial(), iCodCompra );
	}

	/**
	 * campos holds pairs: a header column, then the item column summed into it. The length must be
	 * even, or campos[i + 1] throws ArrayIndexOutOfBoundsException.
	 */
	private static void somaItens( Connection con, int iCodCompra, String... campos ) {
		StringBuilder sb = new StringBuilder( "UPDATE CPCOMPRA C SET " );
		for ( int i = 0; i < campos.length; i += 2 ) {
			// Example: ("VLRPRODCOMPRA", "VLRPRODITCOMPRA") yields VLRPRODCOMPRA=(SELECT
			// COALESCE(SUM(I.VLRPRODITCOMPRA),0) ...). A purchase with no items gets 0, not NULL.
			sb.append( i > 0 ? ", " : "" ).append( campos[ i ] ).append( "=(SELECT COALESCE(SUM(I." ).append( campos[ i + 1 ] )
					.append( "),0) FROM CPITCOMPRA I WHERE I.CODEMP=C.CODEMP AND I.CODFILIAL=C.CODFILIAL AND I.CODCOMPRA=C.CODCOMPRA)" );
		}
		// The alias C ties each subquery to the row being updated. The three key values bind after
		// the built SET, which has no placeholders.
		ConsultaBD.atualiza( con, sb + " WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODCOMPRA=?", Aplicativo.iCodEmp, filial(), iCodCompra );
	}

	/** Acerta o líquido de cada item (produto - desconto) e o total de descontos dos itens. */
	public static void corrigirDescCompra( Connection con, int iCodCompra ) {
		// CHAVE works on CPITCOMPRA because it has the same CODEMP, CODFILIAL and CODCOMPRA
		// columns, so every item of the purchase is rewritten. A NULL item discount counts as 0:
		// product 100.00 with NULL discount gives net 100.00.
		ConsultaBD.atualiza( con, "UPDATE CPITCOMPRA SET VLRLIQITCOMPRA=VLRPRODITCOMPRA-COALESCE(VLRDESCITCOMPRA,0)" + CHAVE, Aplicativo.iCodEmp, filial(),
				iCodCompra );
		// Header VLRDESCITCOMPRA becomes the sum of the item discounts of the same name.
		somaItens( con, iCodCompra, "VLRDESCITCOMPRA", "VLRDESCITCOMPRA" );
	}

	/** Refaz produtos e líquido (itens - desconto + frete + adicionais + IPI + ICMS ST) a partir dos itens. */
	public static void corrigirVlrTotCompra( Connection con, int iCodCompra ) {
		// Product and IPI totals go first, because the next statement adds the header VLRIPICOMPRA
		// written here.
		somaItens( con, iCodCompra, "VLRPRODCOMPRA", "VLRPRODITCOMPRA", "VLRIPICOMPRA", "VLRIPIITCOMPRA" );
		// Each header term is read as 0 when NULL. Example: items net 200.00, discount 10.00,
		// freight 15.00, extras 0, IPI 5.00, ICMS ST 0 gives 210.00.
		ConsultaBD.atualiza( con, "UPDATE CPCOMPRA C SET C.VLRLIQCOMPRA=(SELECT COALESCE(SUM(I.VLRLIQITCOMPRA),0) FROM CPITCOMPRA I WHERE I.CODEMP=C.CODEMP "
				+ "AND I.CODFILIAL=C.CODFILIAL AND I.CODCOMPRA=C.CODCOMPRA)-COALESCE(C.VLRDESCCOMPRA,0)+COALESCE(C.VLRFRETECOMPRA,0)+COALESCE(C.VLRADICCOMPRA,0)"
				+ "+COALESCE(C.VLRIPICOMPRA,0)+COALESCE(C.VLRICMSSTCOMPRA,0) WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODCOMPRA=?", Aplicativo.iCodEmp, filial(),
				iCodCompra );
	}

	public static void corrigirVlrTotICMSCompra( Connection con, int iCodCompra ) {
		somaItens( con, iCodCompra, "VLRBASEICMSCOMPRA", "VLRBASEICMSITCOMPRA", "VLRICMSCOMPRA", "VLRICMSITCOMPRA", "VLRBASEICMSSTCOMPRA",
				"VLRBASEICMSSTITCOMPRA", "VLRICMSSTCOMPRA", "VLRICMSSTITCOMPRA" );
	}

	public static void corrigirVlrTotPISCOFINSCompra( Connection con, int iCodCompra ) {
		somaItens( con, iCodCompra, "VLRPISCOMPRA", "VLRPISITCOMPRA", "VLRCOFINSCOMPRA", "VLRCOFINSITCOMPRA" );
	}

	/** Registra na lista de NF-e destinadas (CPNFEDEST) que a nota foi importada como a compra iCodCompra. */
	public static void registraImportacaoNFeDest( Connection con, String sChave, String sCNPJ, String sRazao, Date dtEmissao, BigDecimal bdValor, int iCodEmp,
			int iCodFilial, int iCodCompra ) {
		// Matching on empresa, filial and access key, a second import of the same note updates its
		// row instead of adding one. IMPORT is forced to 'S', and a purchase code of 0 is stored
		// as NULL.
		ConsultaBD.atualiza( con, "UPDATE OR INSERT INTO CPNFEDEST (CODEMP, CODFILIAL, CHAVENFE, CNPJEMIT, RAZAOEMIT, DTEEMIS, VLRTOTAL, IMPORT, CODCOMPRA) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, 'S', ?) MATCHING (CODEMP, CODFILIAL, CHAVENFE)", iCodEmp, iCodFilial, sChave, sCNPJ, sRazao, dtEmissao, bdValor,
				iCodCompra == 0 ? null : iCodCompra );
	}

	/** Uma linha por item, nos mesmos nomes de colunas da venda (o fornecedor é o destinatário). */
	public static ResultSet getRsCompraNF( int iCodCompra ) {
		// false selects the purchase branch: '#' becomes COMPRA, '$' becomes FOR, and any column
		// whose purchase entry is not "=" uses that entry.
		return ConsultaBD.rs( FuncoesVendas.sqlDocumentoNF( false ), Aplicativo.iCodEmp, filial(), iCodCompra );
	}

	/** Transportadora e volumes da compra, nos nomes do frete da venda. */
	public static ResultSet getRsTransp( int iCodCompra ) {
		// Purchase freight columns are aliased to their VDFRETEVD names and TRANSPOPROPRIO is
		// fixed to 'N', so sale and purchase freight can be read alike. The INNER JOIN yields no
		// row when the purchase has no carrier.
		return ConsultaBD.rs( "SELECT T.RAZTRAN, T.CNPJTRAN, T.CPFTRAN, T.INSCTRAN, T.ENDTRAN, T.CIDTRAN, T.UFTRAN, C.TIPOFRETECOMPRA TIPOFRETEVD, "
				+ "C.PLACAFRETECOMPRA PLACAFRETEVD, C.QTDFRETECOMPRA QTDFRETEVD, C.ESPFRETECOMPRA ESPFRETEVD, C.MARCAFRETECOMPRA MARCAFRETEVD, "
				+ "C.PESOLIQCOMPRA PESOLIQVD, C.PESOBRUTCOMPRA PESOBRUTVD, 'N' TRANSPOPROPRIO FROM CPCOMPRA C INNER JOIN VDTRANSP T ON T.CODEMP=C.CODEMPTN "
				+ "AND T.CODFILIAL=C.CODFILIALTN AND T.CODTRAN=C.CODTRAN WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODCOMPRA=?", Aplicativo.iCodEmp, filial(),
				iCodCompra );
	}

	/** Contas a pagar geradas pela compra, por vencimento. */
	public static ResultSet getRsPag( int iCodCompra ) {
		// Placeholder order here is purchase code, filial, empresa, which is the reverse of CHAVE,
		// and matches the WHERE text.
		return ConsultaBD.rs( "SELECT P.DOCPAG, P.VLRPARCPAG, P.VLRDESCPAG, P.VLRAPAGPAG, P.NROPARCPAG, P.CODPLANOPAG, I.CODPAG, I.DTVENCITPAG, I.VLRPARCITPAG, "
				+ "I.NPARCPAG FROM FNPAGAR P, FNITPAGAR I WHERE P.CODCOMPRA=? AND P.CODFILIALCP=? AND P.CODEMPCP=? AND I.CODPAG=P.CODPAG "
				+ "AND I.CODFILIAL=P.CODFILIAL AND I.CODEMP=P.CODEMP ORDER BY I.DTVENCITPAG", iCodCompra, filial(), Aplicativo.iCodEmp );
	}

	public static String informacoesParcelas( int iCodCompra ) {
		// Maps the payables columns onto the generic document, parcel, due date and value
		// arguments.
		return FuncoesVendas.textoParcelas( getRsPag( iCodCompra ), "DOCPAG", "NPARCPAG", "DTVENCITPAG", "VLRPARCITPAG" );
	}
}
