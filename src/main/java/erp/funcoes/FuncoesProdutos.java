/*
 * Reads and writes product columns in EQPRODUTO, and holds the fiscal rules used when products and
 * classifications are created. The campo and grava helpers read or write one column, keyed by
 * empresa, filial and product code. The code converters (CSOSN to CST, CST to CSOSN, PIS/COFINS
 * exit to entry CST, Imposto Seletivo CST, NCM formatting) are pure table or switch lookups, each
 * with a fixed fallback for unknown input. cadastroClFiscal chains getDescNCM and
 * getRegraFiscalPorTipo to fill a new LFCLFISCAL row. cadastra inserts unit, group and brand rows
 * only when their key is absent. validarVendaAbaixoCusto is the only method that talks to the
 * user.
 */
package erp.funcoes;

import erp.telas.Aplicativo;
import erp.telas.EPassword;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

import javax.swing.JOptionPane;

import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ObjetoCustosProd;

/** Consultas, cadastros auxiliares e regras fiscais dos produtos (EQPRODUTO, LFCLFISCAL). */
public class FuncoesProdutos {

	/** Códigos antigos de CST do Imposto Seletivo e os oficiais de 3 dígitos. */
	private static final String[][] CST_IS = { { "01", "000" }, { "02", "600" }, { "03", "400" }, { "04", "200" }, { "05", "100" } };

	/** CSOSN do Simples Nacional e o CST equivalente. */
	private static final String[][] CSOSN_CST = { { "101", "00" }, { "102", "00" }, { "103", "40" }, { "201", "10" }, { "202", "10" }, { "203", "10" },
			{ "300", "41" }, { "400", "41" }, { "500", "60" }, { "900", "90" } };

	/**
	 * Placeholders are empresa, filial and product code, always bound after any SET value.
	 */
	private static final String CHAVE = " WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=?";

	private static int filial() {
		return ListaCampos.getMasterFilial( "EQPRODUTO" );
	}

	private static String campo( Connection con, String sCampo, int iCodProd ) {
		// sCampo is concatenated as the column name. Only the key is bound.
		return ConsultaBD.str( con, "SELECT " + sCampo + " FROM EQPRODUTO" + CHAVE, Aplicativo.iCodEmp, filial(), iCodProd );
	}

	private static void grava( Connection con, String sCampo, int iCodProd, Object valor ) {
		// The new value is bound first, then the three key values of CHAVE.
		ConsultaBD.atualiza( con, "UPDATE EQPRODUTO SET " + sCampo + "=?" + CHAVE, valor, Aplicativo.iCodEmp, filial(), iCodProd );
	}

	public static String getDescProd( Connection con, int iCodProd ) {
		return campo( con, "DESCPROD", iCodProd );
	}

	public static void setDescProd( Connection con, int iCodProd, String sDesc ) {
		grava( con, "DESCPROD", iCodProd, sDesc );
	}

	public static String getCodUnid( Connection con, int iCodProd ) {
		return campo( con, "CODUNID", iCodProd );
	}

	public static void setCodUnid( Connection con, int iCodProd, String sCodUnid ) {
		grava( con, "CODUNID", iCodProd, sCodUnid );
	}

	public static BigDecimal getPrecoBaseProd( Connection con, int iCodProd ) {
		return ConsultaBD.decimal( con, "SELECT PRECOBASEPROD FROM EQPRODUTO" + CHAVE, Aplicativo.iCodEmp, filial(), iCodProd );
	}

	public static void setPrecoBaseProd( Connection con, int iCodProd, BigDecimal bdPreco ) {
		grava( con, "PRECOBASEPROD", iCodProd, bdPreco );
	}

	public static void setCodBarProd( Connection con, int iCodProd, String sCodBar ) {
		grava( con, "CODBARPROD", iCodProd, sCodBar );
	}

	/** Saldo líquido do produto. */
	public static BigDecimal getSldLiqProd( Connection con, int iCodProd, int iCodAlmox ) {
		return ConsultaBD.decimal( con, "SELECT SLDLIQPROD FROM EQPRODUTO" + CHAVE, Aplicativo.iCodEmp, filial(), iCodProd );
	}

	/** Código do produto com o código de barras, ou 0. */
	public static int getCodProdCodBarras( Connection con, String sCodBar ) {
		// When several products share the barcode, ORDER BY with FIRST 1 returns the lowest code.
		return ConsultaBD.inteiro( con, "SELECT FIRST 1 CODPROD FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND CODBARPROD=? ORDER BY CODPROD",
				Aplicativo.iCodEmp, filial(), sCodBar );
	}

	/** Menor código de produto ainda livre. */
	public static int getMenorCodProdDisp( Connection con ) {
		// Code 1 is checked on its own because the gap query below only returns numbers that
		// follow an existing code, so it can never yield 1.
		if ( ConsultaBD.inteiro( con, "SELECT COUNT(*) FROM EQPRODUTO" + CHAVE, Aplicativo.iCodEmp, filial(), 1 ) == 0 ) {
			return 1;
		}
		// Returns the smallest existing code whose successor is absent, plus one. Example: codes
		// 1, 2, 3, 5 give 4, and codes 1, 2, 3 also give 4.
		return ConsultaBD.inteiro( con, "SELECT FIRST 1 P.CODPROD+1 FROM EQPRODUTO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND NOT EXISTS (SELECT 1 FROM EQPRODUTO P2 "
				+ "WHERE P2.CODEMP=P.CODEMP AND P2.CODFILIAL=P.CODFILIAL AND P2.CODPROD=P.CODPROD+1) ORDER BY P.CODPROD", Aplicativo.iCodEmp, filial() );
	}

	/** Preço da última compra do produto no almoxarifado; com sLiquido "S", o líquido do item dividido pela quantidade. */
	public static BigDecimal getVlrUltimaCompra( Connection con, int iCodProd, int iCodAlmox, String sLiquido ) {
		// With sLiquido "S" the price is item net divided by quantity, and NULLIF turns a zero
		// quantity into a NULL result rather than a division error. The latest entry date wins,
		// and ties go to the highest purchase code.
		return ConsultaBD.decimal( con, "SELECT FIRST 1 " + ( "S".equals( sLiquido ) ? "I.VLRLIQITCOMPRA/NULLIF(I.QTDITCOMPRA,0)" : "I.PRECOITCOMPRA" )
				+ " FROM CPITCOMPRA I INNER JOIN CPCOMPRA C ON C.CODEMP=I.CODEMP AND C.CODFILIAL=I.CODFILIAL AND C.CODCOMPRA=I.CODCOMPRA "
				+ "WHERE I.CODEMPPD=? AND I.CODFILIALPD=? AND I.CODPROD=? AND I.CODALMOX=? ORDER BY C.DTENTCOMPRA DESC, C.CODCOMPRA DESC", Aplicativo.iCodEmp,
				filial(), iCodProd, iCodAlmox );
	}

	/** Abaixo do custo médio, a venda só passa com a autorização de um usuário com permissão (EPassword BAIXO_CUSTO). */
	public static boolean validarVendaAbaixoCusto( Component comp, Connection con, int iCodProd, int iCodAlmox, String sDescProd, BigDecimal bdVlrLiq,
			BigDecimal bdQtd ) {
		// Average cost for this product in this warehouse, as computed by ObjetoCustosProd.
		BigDecimal bdCusto = new ObjetoCustosProd( iCodAlmox, iCodProd, con ).getCustoMPMProd();
		// The sale passes without a prompt when the quantity is null or not positive, the net
		// value is null, or net/qty (4 places, HALF_UP) is at least the cost. Example: net 10.00
		// and qty 3 give 3.3333; with cost 3.5000 the user is asked.
		if ( bdQtd == null || bdQtd.signum() <= 0 || bdVlrLiq == null || bdVlrLiq.divide( bdQtd, 4, RoundingMode.HALF_UP ).compareTo( bdCusto ) >= 0 ) {
			return true;
		}
		if ( Funcoes.mensagemConfirma( comp, "O produto " + sDescProd.trim() + " está sendo vendido abaixo do custo (" + Funcoes.bdToStr( bdCusto, 4 )
				+ ").\nDeseja solicitar autorização?" ) != JOptionPane.YES_OPTION ) {
			// Answering anything but Yes blocks the sale without opening the authorisation dialog.
			return false;
		}
		// Cost, table, product code and description go to EPassword as the context of the
		// BAIXO_CUSTO request.
		EPassword pw = new EPassword( comp, EPassword.TipoAutorizacao.BAIXO_CUSTO,
				new String[] { bdCusto.toPlainString(), "EQPRODUTO", String.valueOf( iCodProd ), sDescProd }, "Venda abaixo do custo", con );
		pw.execShow();
		// The result is the OK flag of the dialog, read after execShow returns.
		return pw.OK;
	}

	// Classificação fiscal

	public static boolean existeClassificacaoFiscal( Connection con, String sCodFisc ) {
		return ConsultaBD.inteiro( con, "SELECT COUNT(*) FROM LFCLFISCAL WHERE CODEMP=? AND CODFILIAL=? AND CODFISC=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "LFCLFISCAL" ), sCodFisc ) > 0;
	}

	/** Cadastra a classificação fiscal (o próprio NCM) com a regra que corresponde ao tipo fiscal. */
	public static void cadastroClFiscal( Connection con, String sCodFisc, String sDescFisc, String sTipoFisc, String sCodTratTrib, String sCSOSN ) {
		// A null or blank description falls back to the LFNCM description of the code.
		String sDesc = sDescFisc == null || sDescFisc.trim().length() == 0 ? getDescNCM( sCodFisc ) : sDescFisc.trim();
		// If the description is still empty, the code itself is stored, cut to 100 characters. The
		// NCM fills both CODFISC and CODNCM, ORIGFISC is fixed to '0' and the row starts active.
		// CODREGRA is null when no rule exists for the type.
		ConsultaBD.atualiza( con, "INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, TIPOFISC, CODEMPRA, CODFILIALRA, CODREGRA, ORIGFISC, "
				+ "CODEMPTT, CODFILIALTT, CODTRATTRIB, CSOSN, ATIVOFISC, CODNCM) VALUES (?, ?, ?, ?, ?, ?, ?, ?, '0', ?, ?, ?, ?, 'S', ?)", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "LFCLFISCAL" ), sCodFisc, Funcoes.copy( sDesc.length() == 0 ? sCodFisc : sDesc, 100 ), sTipoFisc, Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "LFREGRAFISCAL" ), getRegraFiscalPorTipo( con, sTipoFisc ), Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "LFTRATTRIB" ), sCodTratTrib, sCSOSN, sCodFisc );
	}

	/** Atualiza o NCM (classificação fiscal) e o CEST do produto. */
	public static boolean atualizaCodFiscCest( Connection con, int iCodVenda, int iCodProd, String sCodFisc, String sCest ) {
		// A blank CEST is written as NULL and any other value is trimmed. The method returns true
		// only when ConsultaBD.atualiza reports more than 0.
		return ConsultaBD.atualiza( con, "UPDATE EQPRODUTO SET CODEMPFC=?, CODFILIALFC=?, CODFISC=?, CEST=?" + CHAVE, Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "LFCLFISCAL" ), sCodFisc, sCest == null || sCest.trim().length() == 0 ? null : sCest.trim(), Aplicativo.iCodEmp,
				filial(), iCodProd ) > 0;
	}

	/** Tipo fiscal pelo CST de ICMS: substituição (FF), isento/não tributado (II) ou tributado (TT); null se o CST não for conhecido. */
	public static String getTipoFiscPorCST( Connection con, String sCST ) {
		String s = sCST == null ? "" : sCST.trim();
		// A three-digit CST carries the origin digit first, which is dropped: "060" becomes "60"
		// and maps to FF. Other lengths are compared as they are.
		s = s.length() == 3 ? s.substring( 1 ) : s;
		switch ( s ) {
			case "10": case "30": case "60": case "70":
				return "FF";
			case "40": case "41": case "50": case "51":
				return "II";
			case "00": case "20": case "90":
				return "TT";
			default:
				// Any other value, including an empty or null CST or a CSOSN, gives null.
				return null;
		}
	}

	/** Regra fiscal cadastrada para o tipo fiscal (SUBS, ISEN ou TRIB), ou null. */
	public static String getRegraFiscalPorTipo( Connection con, String sTipoFisc ) {
		if ( sTipoFisc == null ) {
			return null;
		}
		// Every type other than FF or II, including an unknown one, looks up TRIB.
		String sRegra = "FF".equals( sTipoFisc ) ? "SUBS" : "II".equals( sTipoFisc ) ? "ISEN" : "TRIB";
		String s = ConsultaBD.str( con, "SELECT CODREGRA FROM LFREGRAFISCAL WHERE CODEMP=? AND CODFILIAL=? AND CODREGRA=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "LFREGRAFISCAL" ), sRegra );
		// An empty lookup result becomes null, so callers never receive "".
		return s.length() == 0 ? null : s;
	}

	public static String converterCsosnParaCst( String sCSOSN ) {
		for ( String[] par : CSOSN_CST ) {
			// The input is trimmed and compared against each pair in turn. Example: "102" gives
			// "00", while null or an unknown CSOSN falls through to "90".
			if ( par[ 0 ].equals( sCSOSN == null ? "" : sCSOSN.trim() ) ) {
				return par[ 1 ];
			}
		}
		return "90";
	}

	public static String converterCstParaCsosn( String sCST ) {
		String s = sCST == null ? "" : sCST.trim();
		// Same origin-digit trimming as in getTipoFiscPorCST, so "041" and "41" both map to "400".
		s = s.length() == 3 ? s.substring( 1 ) : s;
		switch ( s ) {
			case "10": case "30": case "70":
				return "202";
			case "60":
				return "500";
			case "40": case "50":
				return "103";
			case "41": case "51":
				return "400";
			case "90":
				return "900";
			default:
				// CSTs not listed, such as 00 and 20, and empty input all become "102".
				return "102";
		}
	}

	/** CST de entrada de PIS/COFINS que corresponde ao CST de saída. */
	public static String deduzirCstEntradaPisCofins( String sCstSaida ) {
		// Trimmed but not padded: "1" does not match "01" and ends in "99".
		String s = sCstSaida == null ? "" : sCstSaida.trim();
		switch ( s ) {
			case "01": case "02": case "03":
				return "50";
			case "05":
				return "75";
			case "04":
				return "70";
			case "06":
				return "73";
			case "07":
				return "71";
			case "08":
				return "74";
			case "09":
				return "72";
			case "49":
				return "98";
			default:
				return "99";
		}
	}

	/** Indica se a tabela de CST do Imposto Seletivo já usa os códigos oficiais de 3 dígitos. */
	public static boolean cstISAceita3( Connection con ) {
		// True when at least one LFCSTIS row has a code that is 3 characters long after trimming.
		return ConsultaBD.inteiro( con, "SELECT COUNT(*) FROM LFCSTIS WHERE CHAR_LENGTH(TRIM(CODIGO))=3" ) > 0;
	}

	/** CST do Imposto Seletivo no código oficial de 3 dígitos. */
	public static String cstISOficial( String sCST ) {
		String s = sCST == null ? "" : sCST.trim();
		// Only the five two-digit codes in CST_IS are translated, for example "02" to "600". Any
		// other input, including an already 3-digit code, comes back trimmed.
		for ( String[] par : CST_IS ) {
			if ( par[ 0 ].equals( s ) ) {
				return par[ 1 ];
			}
		}
		return s;
	}

	public static String formatNCM( String sNCM ) {
		// Non-digits are stripped first. Only an 8-digit result gets dots: "84713012" and
		// "8471.30.12" both become "8471.30.12", and other lengths come back as bare digits.
		String s = sNCM == null ? "" : sNCM.replaceAll( "\\D", "" );
		return s.length() == 8 ? s.substring( 0, 4 ) + "." + s.substring( 4, 6 ) + "." + s.substring( 6 ) : s;
	}

	public static String getDescNCM( String sNCM ) {
		// Both sides are compared without dots, so a CODNCM stored with or without dots matches.
		// The query runs on Aplicativo.con, not on a caller's connection.
		return ConsultaBD.str( Aplicativo.con, "SELECT FIRST 1 DESCNCM FROM LFNCM WHERE REPLACE(CODNCM, '.', '')=?", sNCM == null ? "" : sNCM.replaceAll( "\\D", "" ) );
	}

	// Cadastros auxiliares (incluídos só quando ainda não existem)

	private static void cadastra( Connection con, String sTabela, String sChave, String sCod, String sCampos, Object... valores ) {
		// The filial is resolved for the target table, so one helper serves EQUNIDADE, EQGRUPO and
		// EQMARCA.
		int iFilial = ListaCampos.getMasterFilial( sTabela );
		if ( ConsultaBD.inteiro( con, "SELECT COUNT(*) FROM " + sTabela + " WHERE CODEMP=? AND CODFILIAL=? AND " + sChave + "=?", Aplicativo.iCodEmp, iFilial,
				sCod ) > 0 ) {
			// An existing key is left untouched, so calling again with a different description
			// keeps the first one.
			return;
		}
		// Parameters are empresa, filial and key, then valores in the order of sCampos.
		Object[] p = new Object[ valores.length + 3 ];
		p[ 0 ] = Aplicativo.iCodEmp;
		p[ 1 ] = iFilial;
		p[ 2 ] = sCod;
		System.arraycopy( valores, 0, p, 3, valores.length );
		// The placeholder count follows valores.length. Example: two values give VALUES (?, ?, ?,
		// ?, ?).
		ConsultaBD.atualiza( con, "INSERT INTO " + sTabela + " (CODEMP, CODFILIAL, " + sChave + ", " + sCampos + ") VALUES (?, ?, ?"
				+ ", ?".repeat( valores.length ) + ")", p );
	}

	public static void cadastroUnid( Connection con, String sCodUnid, String sDescUnid, int iCasasDec ) {
		// The description is cut to 60 characters.
		cadastra( con, "EQUNIDADE", "CODUNID", sCodUnid, "DESCUNID, CASASDEC", Funcoes.copy( sDescUnid, 60 ), iCasasDec );
	}

	public static void cadastroGrupo( Connection con, String sCodGrup, String sDescGrup, int iNivel, String sCodGrupPai, String sSigla ) {
		cadastra( con, "EQGRUPO", "CODGRUP", sCodGrup, "DESCGRUP, NIVELGRUP, CODGRUPPAI, SIGLAGRUP", sDescGrup, iNivel, sCodGrupPai, sSigla );
	}

	public static void cadastroMarca( Connection con, String sCodMarca, String sDescMarca, String sSigla ) {
		cadastra( con, "EQMARCA", "CODMARCA", sCodMarca, "DESCMARCA, SIGLAMARCA", sDescMarca, sSigla );
	}

	/** Fator de conversão da unidade do fornecedor para a do produto (com o código de barras da embalagem). */
	public static void inserirFatorConversao( Connection con, int iCodProd, Integer iCodFor, String sCodUnid, BigDecimal bdFator, String sPadrao, String sCodBar ) {
		// Matching on empresa, filial, product and unit, a repeated unit updates the factor,
		// supplier, default flag and barcode. Without a supplier, all three supplier key columns
		// are NULL.
		ConsultaBD.atualiza( con, "UPDATE OR INSERT INTO EQFATCONV (CODEMP, CODFILIAL, CODPROD, CODUNID, FATCONV, CODEMPFR, CODFILIALFR, CODFOR, PADRAOFAT, "
				+ "CODBARFAT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) MATCHING (CODEMP, CODFILIAL, CODPROD, CODUNID)", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "EQFATCONV" ), iCodProd, sCodUnid, bdFator, iCodFor == null ? null : Aplicativo.iCodEmp,
				iCodFor == null ? null : ListaCampos.getMasterFilial( "CPFORNECED" ), iCodFor, sPadrao, sCodBar );
	}
}
