package erp.funcoes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * Classe utilitária para validação de NCM e CEST em itens de venda e
 * itens de compra.
 */
public class FuncoesDiagnosticoFiscal {

	/**
	 * Valida NCM e CEST de um item.
	 *
	 * @param sCodFisc NCM/Classificação Fiscal do item.
	 * @param sCest    CEST do item.
	 * @param sCst     CST do item.
	 * @param sCsosn   CSOSN do item.
	 *
	 * @return Mensagem de erro/alerta, ou null se item estiver OK.
	 */
	public static String validarNcmCestItem( String sCodFisc, String sCest, String sCst, String sCsosn ) {

		// Null inputs become "" so every later check can use string methods without null tests.
		String sCodFiscTrim = sCodFisc != null ? sCodFisc.trim() : "";
		String sCestTrim = sCest != null ? sCest.trim() : "";
		String sCstTrim = sCst != null ? sCst.trim() : "";
		String sCsosnTrim = sCsosn != null ? sCsosn.trim() : "";

		// Verifica NCM
		String sNcm = sCodFiscTrim.length() >= 8 ? sCodFiscTrim.substring( 0, 8 ) : sCodFiscTrim;
		// Only the first 8 characters are checked, so "12345678.9" passes as "12345678"; shorter
		// codes and the all-zero or all-nine codes are invalid.
		boolean bNcmInvalido = sNcm.length() < 8 || sNcm.equals( "00000000" ) || sNcm.equals( "99999999" );

		// Verifica se o produto é sujeito a ST (pelo CST ou CSOSN)
		boolean bIsST = sCstTrim.endsWith( "10" ) || sCstTrim.endsWith( "30" ) || sCstTrim.endsWith( "60" )
				|| sCstTrim.endsWith( "70" ) || sCsosnTrim.equals( "201" ) || sCsosnTrim.equals( "202" )
				|| sCsosnTrim.equals( "203" ) || sCsosnTrim.equals( "500" );

		// Verifica CEST
		boolean bCestInvalido = bIsST && ( sCestTrim.isEmpty() || sCestTrim.length() < 7 );

		// Retorna mensagem conforme o que foi encontrado
		if ( !bNcmInvalido && !bCestInvalido ) {
			return null;
		} else if ( bNcmInvalido && bCestInvalido ) {
			return "NCM/Classificação Fiscal inválida. Produto sujeito a ST exige CEST.";
		} else if ( bNcmInvalido ) {
			return "NCM/Classificação Fiscal inválida.";
		} else {
			return "Produto sujeito a ST exige CEST.";
		}
	}

	/**
	 * Verifica todos os itens de uma venda.
	 * Retorna um Vector onde cada posição é um Object[] com [boolean resultado, int coditdocto, int codprod, String descprod, String codfisc, String cest, String motivo]
	 *
	 * @param con Conexão com o banco de dados.
	 *
	 * @param iCodVenda Código da venda.
	 */
	public static Vector<Object[]> verificarItensVenda( Connection con,
			int iCodVenda ) throws Exception {

		Vector<Object[]> vResultado = new Vector<Object[]>();
		
		// Rows come from FuncoesVendas and con is not used here; the finally block below closes
		// the result set even when a read throws.
		ResultSet rs = FuncoesVendas.getRsVendaNF(iCodVenda);

		try {
			while ( rs.next() ) {
				vResultado.add( montaLinhaResultado( rs.getInt( "CODITDOCTO" ), rs.getInt( "CODPROD" ),
						rs.getString( "DESCPROD" ), rs.getString( "CODFISC" ), rs.getString( "CEST" ),
						rs.getString( "CODTRATTRIB" ), rs.getString( "CSOSNITVENDA" ) ) );
			}
		} finally {
			rs.close();
		}

		return vResultado;
	}

	/**
	 * Verifica todos os itens de uma compra.
	 * Retorna um Vector onde cada posição é um Object[] com [boolean resultado, int coditdocto, int codprod, String descprod, String codfisc, String cest, String motivo]
	 *
	 * @param iCodCompra Código da compra.
	 */
	public static Vector<Object[]> verificarItensCompra( Connection con,
			int iCodCompra ) throws Exception {

		Vector<Object[]> vResultado = new Vector<Object[]>();
		
		// Same as the sales version, but reads CSOSNITDOCTO for the CSOSN.
		ResultSet rs = FuncoesCompras.getRsCompraNF(iCodCompra);

		try {
			while ( rs.next() ) {
				vResultado.add( montaLinhaResultado( rs.getInt( "CODITDOCTO" ), rs.getInt( "CODPROD" ),
						rs.getString( "DESCPROD" ), rs.getString( "CODFISC" ), rs.getString( "CEST" ),
						rs.getString( "CODTRATTRIB" ), rs.getString( "CSOSNITDOCTO" ) ) );
			}
		} finally {
			rs.close();
		}

		return vResultado;
	}

	/**
	 * Monta uma linha do resultado com os dados de validação do item.
	 */
	private static Object[] montaLinhaResultado( int iCodItem, int iCodProd, String sDescProd, String sCodFisc, String sCest, String sCst, String sCsosn ) {
		
		// A null reason means the item passed; bOk and the "Ok" text both follow from that.
		String sMotivo = validarNcmCestItem(sCodFisc, sCest, sCst, sCsosn);
		
		boolean bOk = ( sMotivo == null ) ;
		// Order matches the layout documented above; temPendencia depends on the Boolean being at
		// index 0.
		return new Object[] { bOk, iCodItem, iCodProd,
							  sDescProd != null ? sDescProd.trim() : "Produto " + iCodProd,
							  sCodFisc != null ? sCodFisc.trim() : "",
							  sCest != null ? sCest.trim() : "",
							  bOk ? "Ok" : sMotivo };
	}

	/**
	 * Verifica se houve pendência em algum item da verificação.
	 *
	 * @param vResultado Vetor com resultados da verificação.
	 *
	 * @return true se houver algum item com problema.
	 */
	public static boolean temPendencia( Vector<Object[]> vResultado ) {
		for (int i = 0; i < vResultado.size(); i++ ) {
			// Index 0 must hold a Boolean, or this cast or unboxing fails; an empty vector returns
			// false.
			if (!( Boolean ) vResultado.get(i )[0]) {
				return true;
			}
		}
		return false;
	}
}
