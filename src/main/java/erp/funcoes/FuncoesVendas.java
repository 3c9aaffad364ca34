/*
 * Reads and corrects sales (VDVENDA and VDITVENDA, restricted to TIPOVENDA 'V' unless a method
 * takes the type) and builds the result sets that NF-e/NFC-e emitters and reports read.
 * Single-column access goes through campo and grava, which append the empresa/filial/code key via
 * params. Corrections rewrite items with atualizaItens first and then refresh header sums with
 * somaItens, so the header reflects the new item values. Period counts share the VENDAS and
 * AUTORIZADAS fragments, so date and status filters stay the same across them. sincronizaVenda
 * copies a sale between two connections, and sqlDocumentoNF turns the COLUNAS_NF table into one
 * SELECT shared with FuncoesCompras.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elsatia.componentes.ListaCampos;

/** Consultas, correções e regras das vendas (VDVENDA, VDITVENDA) e os dados que os emissores de NF-e/NFC-e leem. */
public class FuncoesVendas {

	/**
	 * Fixes TIPOVENDA to 'V'. The three placeholders are empresa, filial and sale code, always
	 * bound last.
	 */
	private static final String CHAVE = " WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODVENDA=?";

	/** Vendas válidas (não canceladas) do período. */
	private static final String VENDAS = " FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V' AND V.DTEMITVENDA BETWEEN ? AND ? "
			+ "AND SUBSTRING(COALESCE(V.STATUSVENDA,' ') FROM 1 FOR 1)<>'C' AND COALESCE(V.STATUSNFE,' ') NOT IN ('C','L') ";

	/** Situações da NF-e ainda não resolvidas junto à SEFAZ (N é autorizada; C, L e D encerradas). */
	private static final String PENDENTES = " AND V.CODDOCFISC IN ('55','65') AND V.STATUSNFE IN ('U','P','A','V','E','G','T','O') ";

	private static int filial() {
		return ListaCampos.getMasterFilial( "VDVENDA" );
	}

	/**
	 * Appends the key after the caller's SET values. Example: antes {"S"} with code 12 gives {"S",
	 * iCodEmp, filial, 12}.
	 */
	private static Object[] params( Object[] antes, int iCodVenda ) {
		Object[] p = new Object[ antes.length + 3 ];
		System.arraycopy( antes, 0, p, 0, antes.length );
		p[ antes.length ] = Aplicativo.iCodEmp;
		p[ antes.length + 1 ] = filial();
		p[ antes.length + 2 ] = iCodVenda;
		return p;
	}

	/**
	 * sSet is raw SQL with one ? per entry of valores, in the same order.
	 */
	private static int grava( Connection con, String sSet, int iCodVenda, Object... valores ) {
		return ConsultaBD.atualiza( con, "UPDATE VDVENDA SET " + sSet + CHAVE, params( valores, iCodVenda ) );
	}

	private static String campo( Connection con, String sCampo, int iCodVenda ) {
		// An empty array is passed, so only the three key values are bound.
		return ConsultaBD.str( con, "SELECT " + sCampo + " FROM VDVENDA" + CHAVE, params( new Object[ 0 ], iCodVenda ) );
	}

	// Código, situação e dados do documento

	public static int getProxCodVenda( Connection con, String sTipoVenda ) {
		// The next code is counted per sale type: MAX plus one, or 1 when the type has no sales
		// yet.
		return ConsultaBD.inteiro( con, "SELECT COALESCE(MAX(CODVENDA),0)+1 FROM VDVENDA WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA=?", Aplicativo.iCodEmp,
				filial(), sTipoVenda );
	}

	public static String getChaveVenda( Connection con, int iCodVenda ) {
		return campo( con, "CHAVENFECTE", iCodVenda );
	}

	public static void setChaveNFe( Connection con, int iCodVenda, String sChave ) {
		grava( con, "CHAVENFECTE=?", iCodVenda, sChave );
	}

	public static String getNumProtNFe( Connection con, int iCodVenda ) {
		return campo( con, "NPROTNFE", iCodVenda );
	}

	public static void setNumProtNFe( Connection con, int iCodVenda, String sProtocolo ) {
		grava( con, "NPROTNFE=?", iCodVenda, sProtocolo );
	}

	public static String getReciboEnv( Connection con, int iCodVenda ) {
		return campo( con, "RECIBOENVNFE", iCodVenda );
	}

	public static void setReciboEnv( Connection con, int iCodVenda, String sRecibo ) {
		grava( con, "RECIBOENVNFE=?", iCodVenda, sRecibo );
	}

	/** Situação da NF-e da venda ("" quando não emitida). */
	public static String getStatusNFe( Connection con, int iCodVenda ) {
		return campo( con, "STATUSNFE", iCodVenda );
	}

	public static Date getDtEmitVenda( Connection con, int iCodVenda ) {
		// Uses ConsultaBD.data, because campo returns text.
		return ConsultaBD.data( con, "SELECT DTEMITVENDA FROM VDVENDA" + CHAVE, params( new Object[ 0 ], iCodVenda ) );
	}

	public static int getCodTipoMov( Connection con, int iCodVenda ) {
		String s = campo( con, "CODTIPOMOV", iCodVenda );
		// An empty result gives 0, and non-numeric text throws NumberFormatException.
		return s.length() == 0 ? 0 : Integer.parseInt( s );
	}

	public static String getCodDocFisc( Connection con, int iCodVenda ) {
		return campo( con, "CODDOCFISC", iCodVenda );
	}

	public static String getSerie( Connection con, int iCodVenda ) {
		return campo( con, "SERIE", iCodVenda );
	}

	public static void setTipoMovCDFSerieDocto( Connection con, int iCodVenda, int iCodTipoMov, String sSerie, String sCodDocFisc, int iDocVenda ) {
		// Values bind in SET order: tipo mov, série, modelo, documento, then the key.
		grava( con, "CODTIPOMOV=?, SERIE=?, CODDOCFISC=?, DOCVENDA=?", iCodVenda, iCodTipoMov, sSerie, sCodDocFisc, iDocVenda );
	}

	public static String getObsVenda( Connection con, int iCodVenda ) {
		return campo( con, "OBSVENDA", iCodVenda );
	}

	public static void setObsVenda( Connection con, int iCodVenda, String sObs ) {
		grava( con, "OBSVENDA=?", iCodVenda, sObs );
	}

	public static void setInfComplIntContrib( Connection con, int iCodVenda, String sInf ) {
		grava( con, "INFCOMPLINTCONTRIB=?", iCodVenda, sInf );
	}

	/** CPF/CNPJ do consumidor informado na NFC-e. */
	public static void setCPFCliente( Connection con, int iCodVenda, String sCPF ) {
		grava( con, "CPFNFCE=?", iCodVenda, sCPF );
	}

	public static void setCodCliente( Connection con, int iCodVenda, int iCodCli ) {
		// The client key takes the filial of VDCLIENTE, not that of VDVENDA.
		grava( con, "CODEMPCL=?, CODFILIALCL=?, CODCLI=?", iCodVenda, Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "VDCLIENTE" ), iCodCli );
	}

	public static void setCodVendedor( Connection con, int iCodVenda, int iCodVend ) {
		grava( con, "CODEMPVD=?, CODFILIALVD=?, CODVEND=?", iCodVenda, Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "VDVENDEDOR" ), iCodVend );
	}

	public static void setDataHoraAtual( Connection con, int iCodVenda ) {
		// CURRENT_DATE and CURRENT_TIME come from the database server, not the workstation.
		grava( con, "DTEMITVENDA=CURRENT_DATE, HREMITVENDA=CURRENT_TIME, DTSAIDAVENDA=CURRENT_DATE, HRSAIDAVENDA=CURRENT_TIME", iCodVenda );
	}

	/** Datas (dd/mm/aaaa) e horas (hh:mm[:ss]) de emissão e saída. */
	public static void setDataHora( Connection con, int iCodVenda, String sDtEmit, String sHrEmit, String sDtSaida, String sHrSaida ) {
		grava( con, "DTEMITVENDA=?, HREMITVENDA=?, DTSAIDAVENDA=?, HRSAIDAVENDA=?", iCodVenda, Funcoes.strDateToSqlDate( sDtEmit ),
				Funcoes.strTimeTosqlTime( sHrEmit ), Funcoes.strDateToSqlDate( sDtSaida ), Funcoes.strTimeTosqlTime( sHrSaida ) );
	}

	public static void alteraEmManut( Connection con, String sTipoVenda, int iCodVenda, String sEmManut ) {
		// Here the sale type is a parameter, unlike CHAVE, so sales of any type can be flagged.
		ConsultaBD.atualiza( con, "UPDATE VDVENDA SET EMMANUT=? WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA=? AND CODVENDA=?", sEmManut, Aplicativo.iCodEmp,
				filial(), sTipoVenda, iCodVenda );
	}

	/** Marca a venda como já processada na recuperação de XML. */
	public static void setEAD( Connection con, String sTipoVenda, int iCodVenda, String sEAD ) {
		// Same layout as alteraEmManut: the value, then empresa, filial, type and code.
		ConsultaBD.atualiza( con, "UPDATE VDVENDA SET EAD=? WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA=? AND CODVENDA=?", sEAD, Aplicativo.iCodEmp, filial(),
				sTipoVenda, iCodVenda );
	}

	public static void bloqueioVenda( Connection con, String sBloqueia, int iCodVenda ) {
		grava( con, "BLOQVENDA=?", iCodVenda, sBloqueia );
	}

	public static boolean getVendaBloqueada( Connection con, int iCodVenda ) {
		// Only an exact "S" counts as blocked.
		return "S".equals( campo( con, "BLOQVENDA", iCodVenda ) );
	}

	/** Grava sValor (expressão SQL já montada pelo chamador, como um literal entre aspas) no campo sCampo da linha de chave sChave = iCod. */
	public static void ajustaCampo( Connection con, String sTabela, String sChave, int iCod, String sCampo, String sValor ) {
		// The filial is resolved for sTabela, so any table with CODEMP, CODFILIAL and an integer
		// key column can be adjusted. Only empresa, filial and iCod are bound.
		ConsultaBD.atualiza( con, "UPDATE " + sTabela + " SET " + sCampo + "=" + sValor + " WHERE CODEMP=? AND CODFILIAL=? AND " + sChave + "=?",
				Aplicativo.iCodEmp, ListaCampos.getMasterFilial( sTabela ), iCod );
	}

	public static void inserirVendaReferencia( Connection con, int iCodVenda, int iCodVendaRef ) {
		// Matching on all six columns, recording the same reference twice leaves a single row.
		ConsultaBD.atualiza( con, "UPDATE OR INSERT INTO VDVENDAREF (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, TIPOVENDAREF, CODVENDAREF) "
				+ "VALUES (?, ?, 'V', ?, 'V', ?) MATCHING (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, TIPOVENDAREF, CODVENDAREF)", Aplicativo.iCodEmp, filial(),
				iCodVenda, iCodVendaRef );
	}

	/** Vendedor do orçamento. */
	public static int getVendedorOrc( Connection con, int iCodOrc ) {
		return ConsultaBD.inteiro( con, "SELECT CODVEND FROM VDORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODORC=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "VDORCAMENTO" ), iCodOrc );
	}

	/** Série de notas do vendedor, ou null quando não houver. */
	public static String getSerieVendedor( Connection con, int iCodVend ) {
		String s = ConsultaBD.str( con, "SELECT SERIE FROM VDVENDEDOR WHERE CODEMP=? AND CODFILIAL=? AND CODVEND=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "VDVENDEDOR" ), iCodVend );
		// An empty lookup result becomes null.
		return s.length() == 0 ? null : s;
	}

	public static boolean comparaNomeRede( String sNome, String sRede ) {
		// Accents are stripped and the case is ignored for the network name. sNome is only
		// upper-cased and must not be null. The match is a substring test, so "ABC" matches
		// "xAbcy".
		return sRede != null && Funcoes.tiraAcentos( sRede ).toUpperCase().contains( sNome.toUpperCase() );
	}

	// Valores e correções

	public static BigDecimal getVlrLiqVenda( Connection con, int iCodVenda ) {
		return ConsultaBD.decimal( con, "SELECT VLRLIQVENDA FROM VDVENDA" + CHAVE, params( new Object[ 0 ], iCodVenda ) );
	}

	public static BigDecimal getVlrLiqVenda( Connection con, String sCodDocFisc, String sSerie, int iDocVenda ) {
		// Finds a sale by model, series and document number. FIRST 1 returns one value if several
		// sales share them.
		return ConsultaBD.decimal( con, "SELECT FIRST 1 VLRLIQVENDA FROM VDVENDA WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODDOCFISC=? AND SERIE=? "
				+ "AND DOCVENDA=?", Aplicativo.iCodEmp, filial(), sCodDocFisc, sSerie, iDocVenda );
	}

	public static boolean existeVendaAut( Connection con, String sCodDocFisc, String sSerie, int iDocVenda ) {
		// STATUSNFE 'N' is the authorised state, so only an authorised document counts.
		return ConsultaBD.inteiro( con, "SELECT COUNT(*) FROM VDVENDA WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODDOCFISC=? AND SERIE=? "
				+ "AND DOCVENDA=? AND STATUSNFE='N'", Aplicativo.iCodEmp, filial(), sCodDocFisc, sSerie, iDocVenda ) > 0;
	}

	/**
	 * Ties items to the header alias V and leaves out cancelled items. A NULL CANCITVENDA counts
	 * as not cancelled.
	 */
	private static final String ITENS = " WHERE I.CODEMP=V.CODEMP AND I.CODFILIAL=V.CODFILIAL AND I.TIPOVENDA=V.TIPOVENDA AND I.CODVENDA=V.CODVENDA "
			+ "AND COALESCE(I.CANCITVENDA,'N')<>'S'";

	/**
	 * Same key as CHAVE, for statements that alias VDVENDA as V.
	 */
	private static final String CHAVE_V = " WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V' AND V.CODVENDA=?";

	/**
	 * Pairs of header column and item column, as in the purchase version. Sums pass through ITENS,
	 * so cancelled items never count.
	 */
	private static void somaItens( Connection con, int iCodVenda, String... campos ) {
		StringBuilder sb = new StringBuilder( "UPDATE VDVENDA V SET " );
		for ( int i = 0; i < campos.length; i += 2 ) {
			sb.append( i > 0 ? ", " : "" ).append( campos[ i ] ).append( "=(SELECT COALESCE(SUM(I." ).append( campos[ i + 1 ] ).append( "),0) FROM VDITVENDA I" )
					.append( ITENS ).append( ")" );
		}
		ConsultaBD.atualiza( con, sb + CHAVE_V, Aplicativo.iCodEmp, filial(), iCodVenda );
	}

	/** Refaz os totais de produtos, descontos dos itens e o líquido (itens - desconto + frete) a partir dos itens. */
	public static void corrigirVlrTotVenda( Connection con, int iCodVenda ) {
		// Header VLRDESCITVENDA becomes the sum of the item discounts.
		somaItens( con, iCodVenda, "VLRPRODVENDA", "VLRPRODITVENDA", "VLRDESCITVENDA", "VLRDESCITVENDA" );
		// Example: item nets 90.00 and 50.00, header discount 5.00 and freight 10.00 give 145.00.
		// Item discounts are already inside the item nets, so they are not subtracted again.
		ConsultaBD.atualiza( con, "UPDATE VDVENDA V SET V.VLRLIQVENDA=(SELECT COALESCE(SUM(I.VLRLIQITVENDA),0) FROM VDITVENDA I" + ITENS
				+ ")-COALESCE(V.VLRDESCVENDA,0)+COALESCE(V.VLRFRETEVENDA,0)" + CHAVE_V, Aplicativo.iCodEmp, filial(), iCodVenda );
	}

	public static void corrigirVlrTotICMSVenda( Connection con, int iCodVenda ) {
		somaItens( con, iCodVenda, "VLRBASEICMSVENDA", "VLRBASEICMSITVENDA", "VLRICMSVENDA", "VLRICMSITVENDA", "VLRBASEICMSSTVENDA", "VLRBASEICMSSTITVENDA",
				"VLRICMSSTVENDA", "VLRICMSSTITVENDA" );
	}

	public static void corrigirVlrTotPISCOFINSVenda( Connection con, int iCodVenda ) {
		somaItens( con, iCodVenda, "VLRPISVENDA", "VLRPISITVENDA", "VLRCOFINSVENDA", "VLRCOFINSITVENDA" );
	}

	/**
	 * Same parameter layout as params. The extra condition keeps cancelled items from being
	 * rewritten.
	 */
	private static void atualizaItens( Connection con, int iCodVenda, String sSet, Object... valores ) {
		Object[] p = new Object[ valores.length + 3 ];
		System.arraycopy( valores, 0, p, 0, valores.length );
		p[ valores.length ] = Aplicativo.iCodEmp;
		p[ valores.length + 1 ] = filial();
		p[ valores.length + 2 ] = iCodVenda;
		ConsultaBD.atualiza( con, "UPDATE VDITVENDA SET " + sSet + CHAVE + " AND COALESCE(CANCITVENDA,'N')<>'S'", p );
	}

	/** Acerta o líquido de cada item (produto - desconto do item) e os totais da venda. */
	public static boolean corrigirDescVenda( Connection con, int iCodVenda ) {
		// Item nets are rewritten before corrigirVlrTotVenda sums them into the header.
		atualizaItens( con, iCodVenda, "VLRLIQITVENDA=VLRPRODITVENDA-COALESCE(VLRDESCITVENDA,0)" );
		corrigirVlrTotVenda( con, iCodVenda );
		return true;
	}

	/** Zera (ou aplica) o desconto dos itens e recalcula o líquido de cada item. */
	public static void setDescItVenda( Connection con, int iCodVenda, BigDecimal bdDesc ) {
		// bdDesc is bound twice, once for each placeholder, and applied as a fixed amount to every
		// item rather than split: with 2.00, each item loses 2.00. PERCDESCITVENDA is reset to 0.
		atualizaItens( con, iCodVenda, "VLRDESCITVENDA=?, PERCDESCITVENDA=0, VLRLIQITVENDA=VLRPRODITVENDA-?", bdDesc, bdDesc );
		// Only the header VLRDESCITVENDA is refreshed; VLRLIQVENDA keeps its value until
		// corrigirVlrTotVenda runs.
		somaItens( con, iCodVenda, "VLRDESCITVENDA", "VLRDESCITVENDA" );
	}

	public static void setDescVenda( Connection con, int iCodVenda, BigDecimal bdDesc ) {
		grava( con, "VLRDESCVENDA=?", iCodVenda, bdDesc );
	}

	public static void setDescVenda( Connection con, int iCodVenda, BigDecimal bdDesc, BigDecimal bdDescIt ) {
		grava( con, "VLRDESCVENDA=?, VLRDESCITVENDA=?", iCodVenda, bdDesc, bdDescIt );
	}

	/** ICMS dos itens: base = líquido do item reduzido pelo percentual de redução; imposto = base × alíquota. */
	public static void recalcularICMS( Connection con, int iCodVenda ) {
		// A base is computed only for items with an ICMS rate above 0. A NULL reduction keeps the
		// full net. Example: net 100.00, reduction 20 and rate 18 give base 80.00.
		atualizaItens( con, iCodVenda, "VLRBASEICMSITVENDA=CASE WHEN COALESCE(PERCICMSITVENDA,0)>0 THEN "
				+ "VLRLIQITVENDA*(100-COALESCE(PERCREDICMSITVENDA,0))/100 ELSE 0 END" );
		// This is a separate statement so that it reads the base written just before: base 80.00
		// at 18 gives 14.40. In one UPDATE, the old base would be used.
		atualizaItens( con, iCodVenda, "VLRICMSITVENDA=VLRBASEICMSITVENDA*COALESCE(PERCICMSITVENDA,0)/100" );
		corrigirVlrTotICMSVenda( con, iCodVenda );
	}

	/** PIS e COFINS dos itens sobre o líquido, pelas alíquotas do item ("VD" = venda). */
	public static void corrigirPISCOFINS( Connection con, int iCodVenda, String sTipo ) {
		// Both bases are the item net, and NULL rates count as 0. Example: net 200.00 with PIS
		// 1.65 and COFINS 7.60 gives 3.30 and 15.20.
		atualizaItens( con, iCodVenda, "VLRBASEPISITVENDA=VLRLIQITVENDA, VLRPISITVENDA=VLRLIQITVENDA*COALESCE(ALIQPISITVENDA,0)/100, "
				+ "VLRBASECOFINSITVENDA=VLRLIQITVENDA, VLRCOFINSITVENDA=VLRLIQITVENDA*COALESCE(ALIQCOFINSITVENDA,0)/100" );
		corrigirVlrTotPISCOFINSVenda( con, iCodVenda );
	}

	public static void recalcularTributos( Connection con, int iCodVenda ) {
		// Each step refreshes its own header totals, and both read only the item nets.
		recalcularICMS( con, iCodVenda );
		corrigirPISCOFINS( con, iCodVenda, "VD" );
	}

	/** Troca o primeiro dígito do CFOP dos itens (5 dentro da UF, 6 fora) quando o CFOP de destino está cadastrado. */
	private static void trocaCFOP( Connection con, int iCodVenda, String sDe, String sPara ) {
		// sDe and sPara are put into the SQL as literals. The item keeps its other digits, so 6102
		// becomes 5102, but only when that CFOP exists in LFNATOPER under the item's own natureza
		// key. Items whose target CFOP is missing keep their CFOP.
		ConsultaBD.atualiza( con, "UPDATE VDITVENDA I SET I.CODNAT='" + sPara + "'||SUBSTRING(I.CODNAT FROM 2) WHERE I.CODEMP=? AND I.CODFILIAL=? "
				+ "AND I.TIPOVENDA='V' AND I.CODVENDA=? AND I.CODNAT STARTING WITH '" + sDe + "' AND EXISTS (SELECT 1 FROM LFNATOPER N "
				+ "WHERE N.CODEMP=I.CODEMPNT AND N.CODFILIAL=I.CODFILIALNT AND N.CODNAT='" + sPara + "'||SUBSTRING(I.CODNAT FROM 2))", Aplicativo.iCodEmp, filial(),
				iCodVenda );
	}

	/** NFC-e é sempre operação interna: CFOP 6xxx vira 5xxx. */
	public static void corrigirCFOPNFCe( Connection con, int iCodVenda ) {
		trocaCFOP( con, iCodVenda, "6", "5" );
	}

	/** NF-e: CFOP 5xxx para cliente da UF da filial e 6xxx para cliente de outra UF. */
	public static void corrigirCFOPNFe( Connection con, int iCodVenda ) {
		// The client's UF is read through the sale's client key. A sale without a client gives an
		// empty result.
		String sUFCli = ConsultaBD.str( con, "SELECT C.SIGLAUF FROM VDVENDA V INNER JOIN VDCLIENTE C ON C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL "
				+ "AND C.CODCLI=V.CODCLI" + CHAVE_V, Aplicativo.iCodEmp, filial(), iCodVenda );
		// An empty UF counts as the filial's own state, so a sale without a client gets 5xxx.
		if ( sUFCli.length() == 0 || sUFCli.equals( Funcoes.getUFFilial( con ) ) ) {
			trocaCFOP( con, iCodVenda, "6", "5" );
		}
		else {
			trocaCFOP( con, iCodVenda, "5", "6" );
		}
	}

	public static void corrigirCFOP( Connection con, int iCodVenda ) {
		// Delegates to the NF-e rule, which picks 5xxx or 6xxx from the client's UF.
		corrigirCFOPNFe( con, iCodVenda );
	}

	/** Lança a venda no movimento do caixa pela procedure PVFECHAVENDASP01, como o fechamento do PDV. */
	public static void fechamentoCaixa( Connection con, BigDecimal bdVlrCupom, int iCodCaixa, String sTipoVenda, int iCodVenda ) {
		// The procedure receives eight inputs in this order, including the workstation time from
		// new Date() and the logged user.
		ConsultaBD.atualiza( con, "EXECUTE PROCEDURE PVFECHAVENDASP01(?,?,?,?,?,?,?,?)", Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "PVMOVCAIXA" ),
				bdVlrCupom, iCodCaixa, new Date(), Aplicativo.strUsuario, sTipoVenda, iCodVenda );
	}

	/**
	 * Copia a venda (cabeçalho, itens e meios de pagamento) de conOrigem para conDestino. Com bNovoCod a cópia recebe o próximo código do destino;
	 * com bNovoDoc, o próximo número da série e os dados da NF-e em branco. Tipo de movimento, modelo e série podem ser trocados. Devolve o código no destino.
	 */
	public static int sincronizaVenda( Connection conOrigem, Connection conDestino, String sTipoVenda, int iCodVenda, boolean bNovoCod, boolean bNovoDoc ) {
		return sincronizaVenda( conOrigem, conDestino, sTipoVenda, iCodVenda, bNovoCod, bNovoDoc, null, null, null );
	}

	public static int sincronizaVenda( Connection conOrigem, Connection conDestino, String sTipoVenda, int iCodVenda, boolean bNovoCod, boolean bNovoDoc,
			Integer iCodTipoMov, String sCodDocFisc, String sSerie ) {
		// With bNovoCod the code is MAX+1 on the destination, taken before anything is written
		// there.
		int iCodDestino = bNovoCod ? getProxCodVenda( conDestino, sTipoVenda ) : iCodVenda;
		String sWhere = " WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA=? AND CODVENDA=?";
		try {
			// Rows are read as column-to-value maps, so they can be edited and written back whole
			// by ConsultaBD.gravaLinha.
			List<Map<String, Object>> cab = ConsultaBD.linhas( conOrigem, "SELECT * FROM VDVENDA" + sWhere, Aplicativo.iCodEmp, filial(), sTipoVenda, iCodVenda );
			// A missing source sale shows an error and returns 0 with nothing written.
			if ( cab.isEmpty() ) {
				Funcoes.mensagemErro( null, "Venda " + iCodVenda + " não encontrada!" );
				return 0;
			}
			List<Map<String, Object>> itens = ConsultaBD.linhas( conOrigem, "SELECT * FROM VDITVENDA" + sWhere, Aplicativo.iCodEmp, filial(), sTipoVenda, iCodVenda );
			List<Map<String, Object>> meios = ConsultaBD.linhas( conOrigem, "SELECT * FROM PVMEIOSPAG" + sWhere, Aplicativo.iCodEmp, filial(), sTipoVenda, iCodVenda );
			Map<String, Object> venda = cab.get( 0 );
			// A null or blank override keeps the source model, and the same applies to the series
			// below.
			String sDocFisc = sCodDocFisc != null && sCodDocFisc.trim().length() > 0 ? sCodDocFisc.trim() : (String) venda.get( "CODDOCFISC" );
			String sSer = sSerie != null && sSerie.trim().length() > 0 ? sSerie.trim() : (String) venda.get( "SERIE" );
			venda.put( "CODVENDA", iCodDestino );
			venda.put( "CODDOCFISC", sDocFisc );
			venda.put( "SERIE", sSer );
			// A null or non-positive tipo mov keeps the source one.
			if ( iCodTipoMov != null && iCodTipoMov.intValue() > 0 ) {
				venda.put( "CODTIPOMOV", iCodTipoMov );
			}
			if ( bNovoDoc ) {
				// The next number of the model and series is reserved on the destination before
				// the sale is written. Example: last 150 gives 151.
				int iDoc = Funcoes.getUltDoctoSerie( conDestino, sDocFisc, sSer ) + 1;
				Funcoes.gravaUltDoctoSerie( conDestino, sDocFisc, sSer, iDoc );
				venda.put( "DOCVENDA", iDoc );
				// Key, protocol, receipt and status are cleared, so the copy carries no emission
				// data.
				venda.put( "CHAVENFECTE", null );
				venda.put( "NPROTNFE", null );
				venda.put( "RECIBOENVNFE", null );
				venda.put( "STATUSNFE", null );
			}
			// The last argument lists the columns that identify the row for gravaLinha.
			ConsultaBD.gravaLinha( conDestino, "VDVENDA", venda, "CODEMP, CODFILIAL, TIPOVENDA, CODVENDA" );
			for ( Map<String, Object> item : itens ) {
				// Items and payments keep every column except CODVENDA, which follows the
				// destination code.
				item.put( "CODVENDA", iCodDestino );
				ConsultaBD.gravaLinha( conDestino, "VDITVENDA", item, "CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA" );
			}
			for ( Map<String, Object> meio : meios ) {
				meio.put( "CODVENDA", iCodDestino );
				ConsultaBD.gravaLinha( conDestino, "PVMEIOSPAG", meio, "CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPFP, CODFILIALFP, CODFORMAPAG, CODITFORMAPAG" );
			}
			// Commits only when auto-commit is off. Otherwise each statement was already committed
			// on its own.
			if ( !conDestino.getAutoCommit() ) {
				conDestino.commit();
			}
		}
		catch ( SQLException err ) {
			try {
				if ( !conDestino.getAutoCommit() ) {
					// Undoes whatever reached the destination before the failure, so a partial
					// copy is not left behind when auto-commit is off.
					conDestino.rollback();
				}
			}
			catch ( SQLException e ) {}
			Funcoes.mensagemErro( null, "Erro ao sincronizar a venda " + iCodVenda + "!\n" + err.getMessage(), true, conDestino, err );
			// 0 tells the caller that the copy failed, the same as when the sale is not found.
			return 0;
		}
		return iCodDestino;
	}

	// Quantidades e totais (painéis e relatórios)

	public static int getQtdVendas( Connection con, Date dIni, Date dFim ) {
		// BETWEEN includes both dates. A sale is left out when STATUSVENDA starts with C or
		// STATUSNFE is C or L; NULLs count as valid.
		return ConsultaBD.inteiro( con, "SELECT COUNT(*)" + VENDAS, Aplicativo.iCodEmp, filial(), dIni, dFim );
	}

	public static BigDecimal getTotalVendas( Connection con, Date dIni, Date dFim ) {
		// The outer COALESCE makes an empty period return 0 instead of NULL.
		return ConsultaBD.decimal( con, "SELECT COALESCE(SUM(V.VLRLIQVENDA),0)" + VENDAS, Aplicativo.iCodEmp, filial(), dIni, dFim );
	}

	public static BigDecimal getTotalComissoes( Connection con, Date dIni, Date dFim ) {
		return ConsultaBD.decimal( con, "SELECT COALESCE(SUM(V.VLRCOMISVENDA),0)" + VENDAS, Aplicativo.iCodEmp, filial(), dIni, dFim );
	}

	/** ICMS, ICMS ST, PIS e COFINS das vendas do período. */
	public static BigDecimal getTotalImpostos( Connection con, Date dIni, Date dFim ) {
		// Each tax is coalesced before adding, so a sale missing one tax still adds the others.
		return ConsultaBD.decimal( con, "SELECT COALESCE(SUM(COALESCE(V.VLRICMSVENDA,0)+COALESCE(V.VLRICMSSTVENDA,0)+COALESCE(V.VLRPISVENDA,0)"
				+ "+COALESCE(V.VLRCOFINSVENDA,0)),0)" + VENDAS, Aplicativo.iCodEmp, filial(), dIni, dFim );
	}

	public static int getQtdNFeEmitidas( Connection con, Date dIni, Date dFim ) {
		// VENDAS ends with a space, so the model and the authorised status 'N' are appended
		// directly.
		return ConsultaBD.inteiro( con, "SELECT COUNT(*)" + VENDAS + "AND V.CODDOCFISC='55' AND V.STATUSNFE='N'", Aplicativo.iCodEmp, filial(), dIni, dFim );
	}

	public static int getQtdNFCeEmitidas( Connection con, Date dIni, Date dFim ) {
		// Same as for NF-e, with model 65.
		return ConsultaBD.inteiro( con, "SELECT COUNT(*)" + VENDAS + "AND V.CODDOCFISC='65' AND V.STATUSNFE='N'", Aplicativo.iCodEmp, filial(), dIni, dFim );
	}

	public static BigDecimal getTotalNFCeEmitidas( Connection con, Date dIni, Date dFim ) {
		return ConsultaBD.decimal( con, "SELECT COALESCE(SUM(V.VLRLIQVENDA),0)" + VENDAS + "AND V.CODDOCFISC='65' AND V.STATUSNFE='N'", Aplicativo.iCodEmp,
				filial(), dIni, dFim );
	}

	/** NF-e/NFC-e ainda pendentes de autorização no período (datas dd/mm/aaaa). */
	public static int getQtdNFesPendentes( Connection con, String sDtIni, String sDtFim ) {
		// Uses PENDENTES instead of VENDAS, so the STATUSVENDA cancellation filter does not apply.
		// Dates are converted from dd/mm/aaaa strings.
		return ConsultaBD.inteiro( con, "SELECT COUNT(*) FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V' AND V.DTEMITVENDA BETWEEN ? AND ?"
				+ PENDENTES, Aplicativo.iCodEmp, filial(), Funcoes.strDateToSqlDate( sDtIni ), Funcoes.strDateToSqlDate( sDtFim ) );
	}

	/** Todas as NF-e/NFC-e pendentes de autorização, de qualquer data. */
	public static int getQtdGerNFesPendentes( Connection con ) {
		// No date filter, so every pending note of the filial counts.
		return ConsultaBD.inteiro( con, "SELECT COUNT(*) FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V'" + PENDENTES, Aplicativo.iCodEmp,
				filial() );
	}

	/**
	 * Authorised notes within an inclusive range of emission dates, with the two dates bound after
	 * empresa and filial. Appended conditions need a leading space.
	 */
	private static final String AUTORIZADAS = " FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V' AND V.STATUSNFE='N' "
			+ "AND V.DTEMITVENDA BETWEEN ? AND ?";

	public static int getQtdGerNFesAutorizadas( Connection con, int iCodCaixa, String sData ) {
		// The same date is bound as start and end to cover a single day. The caixa code is the
		// last placeholder.
		return ConsultaBD.inteiro( con, "SELECT COUNT(*)" + AUTORIZADAS + " AND V.CODCAIXA=?", Aplicativo.iCodEmp, filial(), Funcoes.strDateToSqlDate( sData ),
				Funcoes.strDateToSqlDate( sData ), iCodCaixa );
	}

	public static BigDecimal getVlrNFesAutorizadas( Connection con, String sData ) {
		// A single day is passed as equal start and end.
		return getVlrNFesAutorizadas( con, sData, sData );
	}

	public static BigDecimal getVlrNFesAutorizadas( Connection con, String sDtIni, String sDtFim ) {
		return ConsultaBD.decimal( con, "SELECT COALESCE(SUM(V.VLRLIQVENDA),0)" + AUTORIZADAS, Aplicativo.iCodEmp, filial(), Funcoes.strDateToSqlDate( sDtIni ),
				Funcoes.strDateToSqlDate( sDtFim ) );
	}

	public static BigDecimal getVlrNFesAutorizadas( Connection con, int iCodCaixa, String sData ) {
		return getVlrNFesAutorizadas( con, iCodCaixa, sData, sData );
	}

	public static BigDecimal getVlrNFesAutorizadas( Connection con, int iCodCaixa, String sDtIni, String sDtFim ) {
		// Same range as above, restricted to one caixa bound last.
		return ConsultaBD.decimal( con, "SELECT COALESCE(SUM(V.VLRLIQVENDA),0)" + AUTORIZADAS + " AND V.CODCAIXA=?", Aplicativo.iCodEmp, filial(),
				Funcoes.strDateToSqlDate( sDtIni ), Funcoes.strDateToSqlDate( sDtFim ), iCodCaixa );
	}

	// Dados para relatórios e emissores (ResultSets navegáveis sobre Aplicativo.con; o chamador fecha)

	/** Venda com cliente, vendedor, plano, filial e itens, na ordem sOrdem (campo do SELECT); bComCancelados inclui itens cancelados. */
	public static ResultSet getRsVenda( int iCodVenda, String sOrdem, boolean bComCancelados ) {
		// QTDITENS counts every item row of the sale, cancelled ones included, whatever
		// bComCancelados is. sOrdem is spliced into ORDER BY, and I.CODITVENDA breaks ties.
		// Client, vendedor and plano are LEFT JOINs, so a sale without them still returns its
		// items, while product and filial are INNER JOINs.
		return ConsultaBD.rs( "SELECT (SELECT COUNT(*) FROM VDITVENDA IC WHERE IC.CODEMP=V.CODEMP AND IC.CODFILIAL=V.CODFILIAL AND IC.TIPOVENDA=V.TIPOVENDA "
				+ "AND IC.CODVENDA=V.CODVENDA) QTDITENS, V.CODVENDA, V.DOCVENDA, V.SERIE, V.CODDOCFISC, V.CODCLI, V.DTEMITVENDA, V.HREMITVENDA, V.OBSVENDA, "
				+ "V.VLRPRODVENDA, V.VLRDESCVENDA, V.VLRDESCITVENDA VLRDESCITENSVENDA, V.VLRFRETEVENDA, V.VLRLIQVENDA, V.CODVEND, V.CODPLANOPAG, V.CHAVENFECTE, "
				+ "C.PESSOACLI, C.RAZCLI, C.NOMECLI, C.CNPJCLI, C.CPFCLI, C.INSCCLI, C.ENDCLI, C.NUMCLI, C.COMPLCLI, C.BAIRCLI, C.CEPCLI, C.CIDCLI, C.UFCLI, "
				+ "C.DDDCLI, C.FONECLI, C.CELCLI, C.EMAILCLI, PG.DESCPLANOPAG, VEND.NOMEVEND, "
				+ "P.REFPROD, P.CODBARPROD, P.DESCPROD, P.CODUNID, P.CODFISC, I.CODITVENDA, I.CODPROD, I.QTDITVENDA, I.PRECOITVENDA, I.VLRPRODITVENDA, "
				+ "I.VLRDESCITVENDA VLRDESCITEM, I.VLRLIQITVENDA, I.OBSITVENDA, "
				+ "F.RAZFILIAL, F.NOMEFILIAL, F.CNPJFILIAL, F.INSCFILIAL, F.ENDFILIAL, F.NUMFILIAL, F.BAIRFILIAL, F.CIDFILIAL, F.CEPFILIAL, F.FONEFILIAL, "
				+ "F.EMAILFILIAL, F.SIGLAUF "
				+ "FROM VDVENDA V INNER JOIN VDITVENDA I ON I.CODEMP=V.CODEMP AND I.CODFILIAL=V.CODFILIAL AND I.TIPOVENDA=V.TIPOVENDA AND I.CODVENDA=V.CODVENDA "
				+ "INNER JOIN EQPRODUTO P ON P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD "
				+ "INNER JOIN SGFILIAL F ON F.CODEMP=V.CODEMP AND F.CODFILIAL=V.CODFILIAL "
				+ "LEFT JOIN VDCLIENTE C ON C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI "
				+ "LEFT JOIN VDVENDEDOR VEND ON VEND.CODEMP=V.CODEMPVD AND VEND.CODFILIAL=V.CODFILIALVD AND VEND.CODVEND=V.CODVEND "
				+ "LEFT JOIN FNPLANOPAG PG ON PG.CODEMP=V.CODEMPPG AND PG.CODFILIAL=V.CODFILIALPG AND PG.CODPLANOPAG=V.CODPLANOPAG" + CHAVE_V
				+ ( bComCancelados ? "" : " AND COALESCE(I.CANCITVENDA,'N')<>'S'" ) + " ORDER BY " + sOrdem + ", I.CODITVENDA", Aplicativo.iCodEmp, filial(),
				iCodVenda );
	}

	/** Uma linha por item com os dados do documento, do destinatário e fiscais, nos nomes que os emissores leem. */
	public static ResultSet getRsVendaNF( int iCodVenda ) {
		// true selects the sale branch, whose item join already leaves out cancelled items.
		return ConsultaBD.rs( sqlDocumentoNF( true ), Aplicativo.iCodEmp, filial(), iCodVenda );
	}

	public static ResultSet getRsInfoAdic( int iCodVenda ) {
		return ConsultaBD.rs( "SELECT V.OBSVENDA, V.INFCOMPLINTCONTRIB, V.INFADICINTFISCO FROM VDVENDA V" + CHAVE_V, Aplicativo.iCodEmp, filial(), iCodVenda );
	}

	private static final String FRETE = "SELECT T.RAZTRAN, T.CNPJTRAN, T.CPFTRAN, T.INSCTRAN, T.ENDTRAN, T.CIDTRAN, T.UFTRAN, FR.TIPOFRETEVD, FR.PLACAFRETEVD, "
			+ "FR.QTDFRETEVD, FR.ESPFRETEVD, FR.MARCAFRETEVD, FR.PESOLIQVD, FR.PESOBRUTVD, FR.TRANSPOPROPRIO FROM VDFRETEVD FR ";

	/** Frete da venda com a transportadora. */
	public static ResultSet getRsFrete( int iCodVenda ) {
		// The INNER JOIN drops the freight when it has no carrier; getRsFrete1 keeps it with NULL
		// carrier columns.
		return ConsultaBD.rs( FRETE + "INNER JOIN VDTRANSP T ON T.CODEMP=FR.CODEMPTN AND T.CODFILIAL=FR.CODFILIALTN AND T.CODTRAN=FR.CODTRAN "
				+ "WHERE FR.CODEMP=? AND FR.CODFILIAL=? AND FR.TIPOVENDA='V' AND FR.CODVENDA=?", Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "VDFRETEVD" ),
				iCodVenda );
	}

	/** Frete da venda mesmo sem transportadora (transporte próprio). */
	public static ResultSet getRsFrete1( int iCodVenda ) {
		return ConsultaBD.rs( FRETE + "LEFT JOIN VDTRANSP T ON T.CODEMP=FR.CODEMPTN AND T.CODFILIAL=FR.CODFILIALTN AND T.CODTRAN=FR.CODTRAN "
				+ "WHERE FR.CODEMP=? AND FR.CODFILIAL=? AND FR.TIPOVENDA='V' AND FR.CODVENDA=?", Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "VDFRETEVD" ),
				iCodVenda );
	}

	/** Contas a receber geradas pela venda, por vencimento. */
	public static ResultSet getRsRec( int iCodVenda ) {
		// Placeholder order is sale code, filial, empresa, as in the WHERE text.
		return ConsultaBD.rs( "SELECT R.DOCREC, R.VLRPARCREC, R.VLRDESCREC, R.VLRAPAGREC, R.NROPARCREC, R.CODPLANOPAG, I.CODREC, I.DTVENCITREC, I.VLRPARCITREC, "
				+ "I.NPARCITREC FROM FNRECEBER R, FNITRECEBER I WHERE R.CODVENDA=? AND R.TIPOVENDA='V' AND R.CODFILIALVA=? AND R.CODEMPVA=? "
				+ "AND I.CODREC=R.CODREC AND I.CODFILIAL=R.CODFILIAL AND I.CODEMP=R.CODEMP ORDER BY I.DTVENCITREC", iCodVenda, filial(), Aplicativo.iCodEmp );
	}

	/** Total por forma de pagamento (coluna 1 o código, 2 o valor), sem os meios cancelados. */
	public static ResultSet getRsMeiosPag( int iCodVenda ) {
		// The sum column has no alias, so readers must use its position.
		return ConsultaBD.rs( "SELECT CODFORMAPAG, SUM(VLRACUM) FROM PVMEIOSPAG" + CHAVE + " AND COALESCE(CANCMEIOPAG,'N')<>'S' GROUP BY CODFORMAPAG "
				+ "ORDER BY CODFORMAPAG", Aplicativo.iCodEmp, filial(), iCodVenda );
	}

	/** Autorização, rede e CNPJ da credenciadora do cartão usado na forma de pagamento. */
	public static ResultSet getRsInfoMeioPag( int iCodVenda, int iCodFormaPag ) {
		// FIRST 1 returns one row when the same payment form appears more than once.
		return ConsultaBD.rs( "SELECT FIRST 1 CODAUTTRANS, NOMEREDE, CNPJCREDENCIADORA FROM PVMEIOSPAG" + CHAVE
				+ " AND CODFORMAPAG=? AND COALESCE(CANCMEIOPAG,'N')<>'S'", Aplicativo.iCodEmp, filial(), iCodVenda, iCodFormaPag );
	}

	public static String getDescFormaPag( int iCodFormaPag ) {
		// Runs on Aplicativo.con with the filial of FNFORMAPAG.
		return ConsultaBD.str( Aplicativo.con, "SELECT DESCFORMAPAG FROM FNFORMAPAG WHERE CODEMP=? AND CODFILIAL=? AND CODFORMAPAG=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "FNFORMAPAG" ), iCodFormaPag );
	}

	/** Lote do item (número, fabricação, validade e quantidade). */
	public static ResultSet getRsItLote( int iCodVenda, int iCodItVenda ) {
		// With the INNER JOIN, an item without a lot returns no row. The whole item quantity is
		// reported as the lot quantity.
		return ConsultaBD.rs( "SELECT I.CODLOTE NUMLOTEITDOCTO, L.DINILOTE DTFABLOTEITDOCTO, L.VENCTOLOTE DTVENLOTEITDOCTO, I.QTDITVENDA QTDLOTEITDOCTO, "
				+ "L.CODAGRLOTE CODAGRLOTEITDOCTO FROM VDITVENDA I INNER JOIN EQLOTE L ON L.CODEMP=I.CODEMPLE AND L.CODFILIAL=I.CODFILIALLE "
				+ "AND L.CODPROD=I.CODPROD AND L.CODLOTE=I.CODLOTE WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.TIPOVENDA='V' AND I.CODVENDA=? AND I.CODITVENDA=?",
				Aplicativo.iCodEmp, filial(), iCodVenda, iCodItVenda );
	}

	/** Vendas referenciadas pela venda (NF-e em substituição, devolução...). */
	public static ResultSet getRsVendaRef( int iCodVenda ) {
		// CHAVE also restricts the references to TIPOVENDA 'V'.
		return ConsultaBD.rs( "SELECT CODVENDAREF FROM VDVENDAREF" + CHAVE, Aplicativo.iCodEmp, filial(), iCodVenda );
	}

	/** Compras referenciadas pela venda (devolução ao fornecedor). */
	public static ResultSet getRsCompraRef( int iCodVenda ) {
		return ConsultaBD.rs( "SELECT CODCOMPRA FROM VDVENDACOMPRAREF" + CHAVE, Aplicativo.iCodEmp, filial(), iCodVenda );
	}

	/** "Parcelas: Numero:doc/parc Vencto:dd/mm/aaaa Vlr:0.00 | ..." a partir das contas a receber da venda. */
	public static String informacoesParcelas( int iCodVenda ) {
		return textoParcelas( getRsRec( iCodVenda ), "DOCREC", "NPARCITREC", "DTVENCITREC", "VLRPARCITREC" );
	}

	/**
	 * Each row adds "Numero:doc/parc Vencto:date Vlr:value | ". The "Parcelas: " prefix goes only
	 * before the first row, and a null or empty result gives "". On SQLException an error is shown
	 * and the text built so far is returned.
	 */
	static String textoParcelas( ResultSet rs, String sDoc, String sParc, String sVenc, String sValor ) {
		StringBuilder sb = new StringBuilder();
		if ( rs == null ) {
			return "";
		}
		try {
			while ( rs.next() ) {
				// A null document leaves Numero empty and skips the parcel number. Every entry
				// ends with " | ", the last one included.
				sb.append( sb.length() == 0 ? "Parcelas: " : "" ).append( "Numero:" )
						.append( rs.getString( sDoc ) == null ? "" : rs.getString( sDoc ).trim() + "/" + rs.getString( sParc ).trim() ).append( " Vencto:" )
						.append( Funcoes.sqlDateToStrDate( rs.getDate( sVenc ) ) ).append( " Vlr:" ).append( Funcoes.transValor( rs.getString( sValor ), 2, false ) )
						.append( " | " );
			}
			rs.close();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao consultar as parcelas!\n" + err.getMessage(), true, Aplicativo.con, err );
		}
		return sb.toString();
	}

	/**
	 * Colunas do documento fiscal: alias, expressão na venda e na compra ("=" repete a da venda). Nas expressões, '#' é o sufixo da tabela (VENDA/COMPRA)
	 * e '$' o do destinatário (CLI/FOR).
	 */
	private static final String[][] COLUNAS_NF = { { "CODDOCTO", "H.COD#", "=" }, { "DOCDOCTO", "H.DOC#", "=" }, { "SERIE", "H.SERIE", "=" },
			{ "CODDOCFISC", "H.CODDOCFISC", "=" }, { "CODTIPOMOV", "H.CODTIPOMOV", "=" }, { "DTEMISSAO", "H.DTEMIT#", "=" },
			{ "DTSAIDA", "H.DTSAIDAVENDA", "H.DTENTCOMPRA" }, { "HREMITDOCTO", "H.HREMIT#", "=" }, { "HRSAIDADOCTO", "H.HRSAIDAVENDA", "H.HRENTCOMPRA" },
			{ "CHAVENFECTE", "H.CHAVENFECTE", "=" }, { "STATUSNFE", "H.STATUSNFE", "=" }, { "CODPLANOPAG", "H.CODPLANOPAG", "=" },
			{ "DESCPLANOPAG", "PG.DESCPLANOPAG", "=" }, { "FORMAPAG", "PG.FORMAPAG", "=" }, { "INDFORMAPAG", "PG.INDFORMAPAG", "=" },
			{ "CODCAIXA", "H.CODCAIXA", "NULL" }, { "TIPOATENDIMENTO", "H.TIPOATENDIMENTO", "NULL" }, { "CPFNFCE", "H.CPFNFCE", "NULL" },
			{ "CNPJAUT", "NULL", "=" }, { "INFCOMPLINTCONTRIB", "H.INFCOMPLINTCONTRIB", "=" }, { "INFADICINTFISCO", "H.INFADICINTFISCO", "=" },
			{ "DESCNATOPER", "NULL", "=" }, { "VLRPRODDOCTO", "H.VLRPROD#", "=" },
			{ "VLRDESCDOCTO", "COALESCE(H.VLRDESC#,0)+COALESCE(H.VLRDESCIT#,0)", "=" }, { "VLRLIQDOCTO", "H.VLRLIQ#", "=" }, { "VLRLIQVENDA", "H.VLRLIQ#", "=" },
			{ "VLRBASEICMSDOCTO", "H.VLRBASEICMS#", "=" }, { "VLRICMSDOCTO", "H.VLRICMS#", "=" }, { "VLRBASEICMSSTDOCTO", "H.VLRBASEICMSST#", "=" },
			{ "VLRICMSSTDOCTO", "H.VLRICMSST#", "=" }, { "VLRIPIDOCTO", "H.VLRIPI#", "=" }, { "VLRPISDOCTO", "H.VLRPIS#", "=" },
			{ "VLRCOFINSDOCTO", "H.VLRCOFINS#", "=" }, { "VLRFRETEDOCTO", "H.VLRFRETE#", "=" }, { "VLRADICDOCTO", "H.VLRADIC#", "=" },
			{ "VLRAPROXIMPDOCTO", "H.VLRAPROXIMP#", "=" }, { "VLRTROCADOCTO", "H.VLRTROCAVENDA", "NULL" }, { "VLRBASEIBSDOCTO", "H.VLRBASEIBS#", "=" },
			{ "VLRIBSDOCTO", "H.VLRIBS#", "=" }, { "VLRCBSDOCTO", "H.VLRCBS#", "=" }, { "VLRBASEISDOCTO", "H.VLRBASEIS#", "=" }, { "VLRISDOCTO", "H.VLRIS#", "=" },
			{ "VLRIICOMPRA", "NULL", "H.VLRIICOMPRA" }, { "DOCIMPORT", "NULL", "H.DOCIMPORT" }, { "DTDESEMBARACO", "NULL", "H.DTDESEMBARACO" },
			{ "DTREGISTRO", "NULL", "H.DTREGISTRO" }, { "LOCALDESEMBAR", "NULL", "H.LOCALDESEMBAR" }, { "UFDESEMBARACO", "NULL", "H.UFDESEMBARACO" },
			{ "VIATRANSPORTE", "NULL", "H.VIATRANSPORTE" }, { "TIPOINTERMEDI", "NULL", "H.TIPOINTERMEDI" }, { "NUMATODRAWBACK", "NULL", "H.NUMATODRAWBACK" },
			{ "TIPOFRETEDOCTO", "FR.TIPOFRETEVD", "NULL" }, { "QTDFRETEDOCTO", "FR.QTDFRETEVD", "NULL" }, { "ESPFRETEDOCTO", "FR.ESPFRETEVD", "NULL" },
			{ "MARCAFRETEDOCTO", "FR.MARCAFRETEVD", "NULL" }, { "PESOBRUTODOCTO", "FR.PESOBRUTVD", "NULL" }, { "PESOLIQDOCTO", "FR.PESOLIQVD", "NULL" },
			{ "PLACAVEICTRAN", "FR.PLACAFRETEVD", "NULL" },
			{ "CODDEST", "D.COD$", "=" }, { "CODCLI", "D.COD$", "=" }, { "RAZDEST", "D.RAZ$", "=" }, { "NOMEDEST", "D.NOME$", "=" }, { "CNPJDEST", "D.CNPJ$", "=" },
			{ "CPFDEST", "D.CPF$", "=" }, { "INSCDEST", "D.INSC$", "=" }, { "ENDDEST", "D.END$", "=" }, { "NUMDEST", "D.NUM$", "=" }, { "BAIRDEST", "D.BAIR$", "=" },
			{ "CIDDEST", "D.CID$", "=" }, { "CEPDEST", "D.CEP$", "=" }, { "FONEDEST", "D.FONE$", "=" }, { "DDDDEST", "D.DDD$", "=" }, { "EMAILDEST", "D.EMAIL$", "=" },
			{ "PESSOADEST", "D.PESSOA$", "=" }, { "UFDEST", "D.SIGLAUF", "=" }, { "SIGLAUF", "D.SIGLAUF", "=" }, { "CODMUNIC", "D.CODMUNIC", "=" },
			{ "CODPAIS", "D.CODPAIS", "=" }, { "CODUFDEST", "U.CODUF", "=" }, { "CODBACENPAIS", "PA.CODBACENPAIS", "=" }, { "NOMEPAIS", "PA.NOMEPAIS", "=" },
			{ "CONSUMFINAL", "D.CONSUMFINAL", "'N'" }, { "NAOCONTRIB", "D.NAOCONTRIB", "NULL" }, { "SIMPLESDEST", "COALESCE(D.SIMPLES$,'N')", "=" },
			{ "CODITDOCTO", "I.CODIT#", "=" }, { "CODPROD", "I.CODPROD", "=" }, { "CODBARPROD", "P.CODBARPROD", "=" }, { "DESCPROD", "P.DESCPROD", "=" },
			{ "CODUNID", "P.CODUNID", "=" }, { "CODFISC", "P.CODFISC", "=" }, { "CEST", "P.CEST", "=" }, { "INCIDEFCPPROD", "P.INCIDEFCPPROD", "=" },
			{ "CODNAT", "I.CODNAT", "=" }, { "QTDITDOCTO", "I.QTDIT#", "=" }, { "PRECOITDOCTO", "I.PRECOIT#", "=" }, { "VLRPRODITDOCTO", "I.VLRPRODIT#", "=" },
			{ "VLRDESCITDOCTO", "I.VLRDESCIT#", "=" }, { "VLRDESCITEM", "I.VLRDESCIT#", "=" }, { "PERCDESCITDOCTO", "I.PERCDESCIT#", "=" },
			{ "VLRLIQITDOCTO", "I.VLRLIQIT#", "=" }, { "PERCICMSITDOCTO", "I.PERCICMSIT#", "=" }, { "PERCREDICMSITDOCTO", "I.PERCREDICMSIT#", "=" },
			{ "VLRBASEICMSITDOCTO", "I.VLRBASEICMSIT#", "=" }, { "VLRICMSITDOCTO", "I.VLRICMSIT#", "=" }, { "VLRBASEICMSSTITDOCTO", "I.VLRBASEICMSSTIT#", "=" },
			{ "VLRICMSSTITDOCTO", "I.VLRICMSSTIT#", "=" }, { "MARGEMVLAGRITDOCTO", "I.MARGEMVLAGRIT#", "=" }, { "PERCIPIITDOCTO", "I.PERCIPIIT#", "=" },
			{ "VLRBASEIPIITDOCTO", "I.VLRBASEIPIIT#", "=" }, { "VLRIPIITDOCTO", "I.VLRIPIIT#", "=" }, { "ALIQPISITDOCTO", "I.ALIQPISIT#", "=" },
			{ "VLRBASEPISITDOCTO", "I.VLRBASEPISIT#", "=" }, { "VLRPISITDOCTO", "I.VLRPISIT#", "=" }, { "ALIQCOFINSITDOCTO", "I.ALIQCOFINSIT#", "=" },
			{ "VLRBASECOFINSITDOCTO", "I.VLRBASECOFINSIT#", "=" }, { "VLRCOFINSITDOCTO", "I.VLRCOFINSIT#", "=" }, { "VLRADICITDOCTO", "I.VLRADICIT#", "=" },
			{ "VLRFRETEITDOCTO", "I.VLRFRETEIT#", "=" }, { "VLRAPROXIMPITDOCTO", "I.VLRAPROXIMPIT#", "=" }, { "CSOSNITDOCTO", "I.CSOSNIT#", "=" },
			{ "CSOSNITVENDA", "I.CSOSNIT#", "=" }, { "OBSITDOCTO", "I.OBSIT#", "=" }, { "NUMPEDIDOITDOCTO", "I.NUMPEDIDOITVENDA", "NULL" },
			{ "ITEMPEDIDOITDOCTO", "I.ITEMPEDIDOITVENDA", "NULL" }, { "PERCIBSITDOCTO", "I.PERCIBSIT#", "=" }, { "VLRBASEIBSITDOCTO", "I.VLRBASEIBSIT#", "=" },
			{ "VLRIBSITDOCTO", "I.VLRIBSIT#", "=" }, { "PERCCBSITDOCTO", "I.PERCCBSIT#", "=" }, { "VLRBASECBSITDOCTO", "I.VLRBASECBSIT#", "=" },
			{ "VLRCBSITDOCTO", "I.VLRCBSIT#", "=" }, { "PERCISITDOCTO", "I.PERCISIT#", "=" }, { "VLRBASEISITDOCTO", "I.VLRBASEISIT#", "=" },
			{ "VLRISITDOCTO", "I.VLRISIT#", "=" }, { "CODFABESTRANG", "NULL", "I.CODFABESTRANG" }, { "VLRAFRMMITCOMPRA", "NULL", "I.VLRAFRMMITCOMPRA" },
			{ "VLRBASEIIITCOMPRA", "NULL", "I.VLRBASEIIITCOMPRA" }, { "VLRIIITCOMPRA", "NULL", "I.VLRIIITCOMPRA" }, { "VLRIOFITCOMPRA", "NULL", "I.VLRIOFITCOMPRA" },
			{ "VLRDESPADUANITCOMPRA", "NULL", "I.VLRDESPADUANITCOMPRA" },
			{ "CODTRATTRIB", "FC.CODTRATTRIB", "=" }, { "ORIGFISC", "FC.ORIGFISC", "=" }, { "CSTPIS", "FC.CSTPISSAI", "FC.CSTPISENT" },
			{ "CSTCOFINS", "FC.CSTCOFINSSAI", "FC.CSTCOFINSENT" }, { "CSTIBSCBS", "FC.CSTIBSCBS", "=" }, { "CSTIS", "FC.CSTIS", "=" },
			{ "CODCLASSTRIB", "FC.CODCLASSTRIB", "=" }, { "CODREGRA", "FC.CODREGRA", "=" }, { "ATIVOFISC", "FC.ATIVOFISC", "=" },
			{ "INCIDEFCP", "FC.INCIDEFCP", "=" } };

	/** SELECT do documento fiscal (venda ou compra) com os parâmetros empresa, filial e código. */
	static String sqlDocumentoNF( boolean bVenda ) {
		// Every '#' becomes VENDA or COMPRA and every '$' becomes CLI or FOR.
		String s = bVenda ? "VENDA" : "COMPRA";
		String d = bVenda ? "CLI" : "FOR";
		StringBuilder sb = new StringBuilder( "SELECT " );
		for ( int i = 0; i < COLUNAS_NF.length; i++ ) {
			// A sale always takes column 1. A purchase takes column 1 when column 2 is "=",
			// otherwise column 2 as written, which may be NULL or a literal. Example: the DTSAIDA
			// row gives H.DTENTCOMPRA DTSAIDA for a purchase, and the DOCDOCTO row gives
			// H.DOCCOMPRA DOCDOCTO.
			String sExpr = bVenda || "=".equals( COLUNAS_NF[ i ][ 2 ] ) ? COLUNAS_NF[ i ][ 1 ] : COLUNAS_NF[ i ][ 2 ];
			// Each expression is followed by a space and its alias. Some values appear under two
			// aliases, such as CODDEST and CODCLI.
			sb.append( i > 0 ? ", " : "" ).append( sExpr.replace( "#", s ).replace( "$", d ) ).append( " " ).append( COLUNAS_NF[ i ][ 0 ] );
		}
		if ( bVenda ) {
			// Cancelled items are filtered in the join itself. Client and freight are LEFT JOINs,
			// so their columns can be NULL.
			sb.append( " FROM VDVENDA H INNER JOIN VDITVENDA I ON I.CODEMP=H.CODEMP AND I.CODFILIAL=H.CODFILIAL AND I.TIPOVENDA=H.TIPOVENDA "
					+ "AND I.CODVENDA=H.CODVENDA AND COALESCE(I.CANCITVENDA,'N')<>'S' "
					+ "LEFT JOIN VDCLIENTE D ON D.CODEMP=H.CODEMPCL AND D.CODFILIAL=H.CODFILIALCL AND D.CODCLI=H.CODCLI "
					+ "LEFT JOIN VDFRETEVD FR ON FR.CODEMP=H.CODEMP AND FR.CODFILIAL=H.CODFILIAL AND FR.TIPOVENDA=H.TIPOVENDA AND FR.CODVENDA=H.CODVENDA " );
		}
		else {
			// There is no cancellation filter and no freight join here, which is why the freight
			// columns of a purchase map to NULL.
			sb.append( " FROM CPCOMPRA H INNER JOIN CPITCOMPRA I ON I.CODEMP=H.CODEMP AND I.CODFILIAL=H.CODFILIAL AND I.CODCOMPRA=H.CODCOMPRA "
					+ "LEFT JOIN CPFORNECED D ON D.CODEMP=H.CODEMPFR AND D.CODFILIAL=H.CODFILIALFR AND D.CODFOR=H.CODFOR " );
		}
		// Shared tail: the fiscal classification is reached through the product, and UF and
		// country through the recipient. All of these are LEFT JOINs except the product.
		sb.append( "INNER JOIN EQPRODUTO P ON P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD "
				+ "LEFT JOIN LFCLFISCAL FC ON FC.CODEMP=P.CODEMPFC AND FC.CODFILIAL=P.CODFILIALFC AND FC.CODFISC=P.CODFISC "
				+ "LEFT JOIN FNPLANOPAG PG ON PG.CODEMP=H.CODEMPPG AND PG.CODFILIAL=H.CODFILIALPG AND PG.CODPLANOPAG=H.CODPLANOPAG "
				+ "LEFT JOIN SGUF U ON U.SIGLAUF=D.SIGLAUF AND U.CODPAIS=D.CODPAIS LEFT JOIN SGPAIS PA ON PA.CODPAIS=D.CODPAIS " );
		// Three placeholders, empresa, filial and code, in the order getRsVendaNF and
		// getRsCompraNF bind them. The result has one row per item, in item order.
		sb.append( bVenda ? "WHERE H.CODEMP=? AND H.CODFILIAL=? AND H.TIPOVENDA='V' AND H.CODVENDA=? ORDER BY I.CODITVENDA"
				: "WHERE H.CODEMP=? AND H.CODFILIAL=? AND H.CODCOMPRA=? ORDER BY I.CODITCOMPRA" );
		return sb.toString();
	}
}
