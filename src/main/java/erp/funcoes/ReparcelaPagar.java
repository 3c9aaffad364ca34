package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.elsatia.componentes.ListaCampos;

/**
 * Reparcelamento SIMPLES de pagamentos a fornecedor (FNPAGAR).
 *
 * Premissas obrigatorias:
 *  1) O pagamento inteiro DEVE estar em aberto: nenhuma parcela com valor pago
 *     e a situacao de todas as parcelas DEVE ser "P1" (lancado/aberto).
 *  2) Tudo em UMA transacao (autocommit=false): grava tudo ou nao grava nada.
 *  3) Os valores sao redistribuidos pelos percentuais do plano novo (FNPARCPAG),
 *     com o ultimo recebendo o residuo (soma sempre fecha no centavo).
 *  4) As linhas antigas FNITPAGAR sao substituidas por novas, copiando as
 *     demais colunas da primeira linha original.
 *  5) CONFERENCIA FINAL: soma VLRITPAG das novas deve bater com FNPAGAR.VLRPAG.
 *     Se nao bater, tudo e desfeito (rollback).
 *
 * Uso programatico:
 *   ReparcelaPagar.reparcela(con, codPag, codPlanoNovo);
 */
public class ReparcelaPagar {

	/** Uma parcela (atual ou prevista). */
	public static class Parcela {
		public int nparc;
		public int dias;          // dias a partir da data base (plano novo)
		public BigDecimal perc = BigDecimal.ZERO;
		public Date venc;
		public BigDecimal valor = BigDecimal.ZERO;
	}

	/** Retrato completo do pagamento: cabecalho + parcelas + totais nominais. */
	public static class Titulo {
		public int codPag;
		public int codFor;
		public String razFor = "";
		public String docPag = "";
		public Date dataPag; // DATAPAG = data BASE do plano
		public Integer codCompra;     // compra vinculada - recebe a mesma alteracao
		public int codPlano;
		public String descPlano = "";
		public java.util.List<Parcela> atuais = new java.util.ArrayList<Parcela>();
		public BigDecimal totParc = BigDecimal.ZERO;
		public BigDecimal totDesc = BigDecimal.ZERO;
		public BigDecimal totMulta = BigDecimal.ZERO;
		public BigDecimal totJuros = BigDecimal.ZERO;
		public BigDecimal totDev = BigDecimal.ZERO;
		public BigDecimal totAdic = BigDecimal.ZERO;
		public BigDecimal totLiquido = BigDecimal.ZERO;

		/** null = reparcelavel; senao, o motivo do bloqueio. */
		public String bloqueio;
	}

	// Colunas "proprias" do novo lancamento (substituidas pelos valores novos).
	// Sao EXCLUIDAS do clone; todas as demais sao copiadas da linha original.
	private static final Set<String> COLUNAS_PROPRIAS = new HashSet<String>(Arrays.asList(
		"NPARCPAG", "VLRITPAG", "VLRDESCITPAG", "VLRMULTAITPAG", "VLRJUROSITPAG",
		"VLRDEVITPAG", "VLRPARCITPAG", "VLRPAGOITPAG", "VLRAPAGITPAG",
		"VLRADICITPAG", "VLRCANCITPAG", "DTVENCITPAG", "DTPAGOITPAG",
		"STATUSITPAG", "EMMANUT", "DTINS", "IDUSUINS", "HINS", "DTALT", "IDUSUALT", "HALT" ));

	private static int filialPlano() {
		return ListaCampos.getMasterFilial( "FNPLANOPAG" );
	}

	/**
	 * Treats NULL amounts as zero so that sums and comparisons never fail on a missing value.
	 */
	private static BigDecimal nz( BigDecimal v ) {
		return v == null ? BigDecimal.ZERO : v;
	}

	// ------------------------------------------------------------------
	// Leitura do pagamento e validacao
	// ------------------------------------------------------------------

	/** Carrega o retrato do pagamento com o diagnostico de reparcelabilidade. */
	public static Titulo carrega( Connection con, int codPag ) throws SQLException {

		Titulo t = new Titulo();
		t.codPag = codPag;

		PreparedStatement ps = con.prepareStatement(
			"SELECT P.CODFOR, F.RAZFOR, P.DOCPAG, P.DATAPAG, P.CODCOMPRA, " +
			"P.CODPLANOPAG, PP.DESCPLANOPAG " +
			"FROM FNPAGAR P " +
			"LEFT JOIN CPFORNECED F ON F.CODEMP=P.CODEMPFR AND F.CODFILIAL=P.CODFILIALFR AND F.CODFOR=P.CODFOR " +
			"LEFT JOIN FNPLANOPAG PP ON PP.CODEMP=P.CODEMPPG AND PP.CODFILIAL=P.CODFILIALPG AND PP.CODPLANOPAG=P.CODPLANOPAG " +
			"WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPAG=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "FNPAGAR" ) );
		ps.setInt( 3, codPag );
		ResultSet rs = ps.executeQuery();
		if ( !rs.next() ) {
			rs.close();
			ps.close();
			t.bloqueio = "Pagamento " + codPag + " n\u00c3\u00a3o encontrado.";
			return t;
		}
		t.codFor = rs.getInt( 1 );
		t.razFor = rs.getString( 2 ) == null ? "" : rs.getString( 2 ).trim();
		t.docPag = rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim();
		t.dataPag = rs.getDate( 4 );
		int cc = rs.getInt( 5 );
		// getInt returns 0 for NULL, so wasNull is what tells "no linked purchase" apart from
		// purchase 0.
		t.codCompra = rs.wasNull() ? null : cc;
		t.codPlano = rs.getInt( 6 );
		t.descPlano = rs.getString( 7 ) == null ? "" : rs.getString( 7 ).trim();
		rs.close();
		ps.close();

		ps = con.prepareStatement(
			"SELECT NPARCPAG, DTVENCITPAG, VLRITPAG, VLRPARCITPAG, VLRDESCITPAG, " +
			"VLRMULTAITPAG, VLRJUROSITPAG, VLRDEVITPAG, VLRADICITPAG, VLRPAGOITPAG, STATUSITPAG " +
			"FROM FNITPAGAR WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=? ORDER BY NPARCPAG" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "FNPAGAR" ) );
		ps.setInt( 3, codPag );
		rs = ps.executeQuery();
		// Every parcel is read even after a block is found, so the totals always cover the whole
		// title. If several parcels are invalid, the message names the last one.
		while ( rs.next() ) {
			Parcela p = new Parcela();
			p.nparc = rs.getInt( 1 );
			p.venc = rs.getDate( 2 );
			p.valor = nz( rs.getBigDecimal( 3 ) );
			// Each component is summed separately so it can be redistributed under the new plan.
			t.totParc = t.totParc.add( nz( rs.getBigDecimal( 4 ) ) );
			t.totDesc = t.totDesc.add( nz( rs.getBigDecimal( 5 ) ) );
			t.totMulta = t.totMulta.add( nz( rs.getBigDecimal( 6 ) ) );
			t.totJuros = t.totJuros.add( nz( rs.getBigDecimal( 7 ) ) );
			t.totDev = t.totDev.add( nz( rs.getBigDecimal( 8 ) ) );
			t.totAdic = t.totAdic.add( nz( rs.getBigDecimal( 9 ) ) );
			t.totLiquido = t.totLiquido.add( p.valor );
			String status = rs.getString( 11 ) == null ? "" : rs.getString( 11 ).trim();
			if ( !"P1".equals( status ) ) {
				t.bloqueio = "A parcela " + p.nparc + " est\u00c3\u00a1 com situa\u00c3\u00a7\u00c3\u00a3o '" + status +
					"'. S\u00c3\u00b3 \u00c3\u00a9 poss\u00c3\u00advel reparcelar quando todas as parcelas est\u00c3\u00a3o em aberto (sem baixa e sem cancelamento).";
			}
			else if ( nz( rs.getBigDecimal( 10 ) ).signum() != 0 ) {
				t.bloqueio = "A parcela " + p.nparc + " tem valor pago. S\u00c3\u00b3 \u00c3\u00a9 poss\u00c3\u00advel reparcelar lan\u00c3\u00a7amentos sem nenhum pagamento.";
			}
			t.atuais.add( p );
		}
		rs.close();
		ps.close();

		// An empty title is blocked only when no other reason is already recorded.
		if ( t.atuais.isEmpty() && t.bloqueio == null ) {
			t.bloqueio = "O pagamento n\u00c3\u00a3o tem parcelas.";
		}

		// The later checks run only while no block has been found, so the first failing check
		// decides the message.
		if ( t.bloqueio == null ) {
			// Titulo de adiantamento a fornecedor (INDTITPAG='AD') nao entra.
			ps = con.prepareStatement( "SELECT INDTITPAG FROM FNPAGAR " +
				"WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNPAGAR" ) );
			ps.setInt( 3, codPag );
			rs = ps.executeQuery();
			if ( rs.next() && "AD".equals( rs.getString( 1 ) == null ? "" : rs.getString( 1 ).trim() ) ) {
				t.bloqueio = "T\u00c3\u00adtulo de adiantamento a fornecedor n\u00c3\u00a3o pode ser reparcelado.";
			}
			rs.close();
			ps.close();
		}
		if ( t.bloqueio == null ) {
			// compensacao de adiantamento vigente compromete o valor liquido do titulo
			if ( FuncoesAdiantFor.existeEstrutura( con ) ) {
				ps = con.prepareStatement( "SELECT COUNT(*) FROM FNCOMPADIANT " +
					"WHERE CODEMPPG=? AND CODFILIALPG=? AND CODPAG=? AND STATUSCOMP='A'" );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "FNPAGAR" ) );
				ps.setInt( 3, codPag );
				rs = ps.executeQuery();
				if ( rs.next() && rs.getInt( 1 ) > 0 ) {
					t.bloqueio = "Este lan\u00c3\u00a7amento tem compensa\u00c3\u00a7\u00c3\u00a3o de adiantamento a fornecedor. Estorne a compensa\u00c3\u00a7\u00c3\u00a3o antes de reparcelar.";
				}
				rs.close();
				ps.close();
			}
		}
		// The base date is required because simula adds the plan's days to it.
		if ( t.dataPag == null && t.bloqueio == null ) {
			t.bloqueio = "O pagamento n\u00c3\u00a3o tem data base (data do pagamento).";
		}
		return t;
	}

	/** Parcelas do plano novo (percentual + dias). */
	public static java.util.List<Parcela> parcelasDoPlano( Connection con, int codPlano ) throws SQLException {

		java.util.List<Parcela> l = new java.util.ArrayList<Parcela>();
		PreparedStatement ps = con.prepareStatement(
			"SELECT PERCPAG, DIASPAG FROM FNPARCPAG " +
			"WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=? ORDER BY DIASPAG, NROPARCPAG" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, filialPlano() );
		ps.setInt( 3, codPlano );
		ResultSet rs = ps.executeQuery();
		int i = 0;
		while ( rs.next() ) {
			Parcela p = new Parcela();
			// Parcels are renumbered from 1 in order of days, then the plan's own number, whatever
			// the stored numbering is.
			p.nparc = ++i;
			p.perc = nz( rs.getBigDecimal( 1 ) );
			p.dias = rs.getInt( 2 );
			l.add( p );
		}
		rs.close();
		ps.close();
		return l;
	}

	// ------------------------------------------------------------------
	// Motor: simulacao e aplicacao
	// ------------------------------------------------------------------

	private static Date soma( Date base, int dias ) {
		// Adds calendar days. Java's Calendar handles month and year rollover, for example Jan 30
		// plus 5 days gives Feb 4.
		Calendar c = Calendar.getInstance();
		c.setTime( base );
		c.add( Calendar.DATE, dias );
		return new java.sql.Date( c.getTimeInMillis() );
	}

	/**
	 * The last parcel gets the remainder instead of its own percentage, so the parts always add up
	 * to the total exactly. Example: a total of 100.00 with 33.33/33.33/33.34 gives 33.33, 33.33,
	 * then 100.00 - 66.66 = 34.34 only if the first two were larger. With these percentages the
	 * result is 33.33 + 33.33 + 33.34. A zero total gives all zeros.
	 */
	private static BigDecimal[] divide( BigDecimal total, java.util.List<Parcela> pl ) {
		BigDecimal[] v = new BigDecimal[ pl.size() ];
		BigDecimal acumulado = BigDecimal.ZERO;
		for ( int i = 0; i < pl.size(); i++ ) {
			if ( i == pl.size() - 1 ) {
				v[ i ] = total.subtract( acumulado );
			}
			else {
				// Each amount is rounded to cents with HALF_UP. The rounding error is pushed onto
				// the last parcel.
				v[ i ] = total.multiply( pl.get( i ).perc ).divide(
					new BigDecimal( 100 ), 2, RoundingMode.HALF_UP );
				acumulado = acumulado.add( v[ i ] );
			}
		}
		return v;
	}

	/** Simula o plano aplicado ao titulo (sem gravar). Preenche vencimentos e valores. */
	public static java.util.List<Parcela> simula( Connection con, Titulo t, int codPlano ) throws SQLException {

		java.util.List<Parcela> pl = parcelasDoPlano( con, codPlano );
		if ( pl.isEmpty() ) {
			throw new SQLException( "O plano de pagamento " + codPlano + " n\u00c3\u00a3o tem parcelas." );
		}
		BigDecimal[] vParc = divide( t.totParc, pl );
		BigDecimal[] vDesc = divide( t.totDesc, pl );
		BigDecimal[] vMulta = divide( t.totMulta, pl );
		BigDecimal[] vJuros = divide( t.totJuros, pl );
		BigDecimal[] vDev = divide( t.totDev, pl );
		BigDecimal[] vAdic = divide( t.totAdic, pl );
		for ( int i = 0; i < pl.size(); i++ ) {
			Parcela p = pl.get( i );
			p.venc = soma( t.dataPag, p.dias );
			p.valor = vParc[ i ].subtract( vDesc[ i ] ).subtract( vDev[ i ] )
				.add( vJuros[ i ] ).add( vMulta[ i ] ).add( vAdic[ i ] );
		}
		return pl;
	}

	/**
	 * Aplica o plano novo: a) substitui FNITPAGAR; b) atualiza CODPLANOPAG do
	 * cabecalho e da compra vinculada; c) confere.
	 * Nao controla transacao (quem chama faz o commit/rollback).
	 */
	public static void aplica( Connection con, Titulo t, int codPlano ) throws SQLException {
		aplica( con, t, codPlano, null );
	}

	/**
	 * Aplica o plano novo com vencimentos informados pelo operador: a)
	 * substitui FNITPAGAR; b) atualiza CODPLANOPAG do cabecalho e da compra
	 * vinculada; c) confere.
	 *
	 * @param vencimentos datas de vencimento, uma por parcela do plano NOVO, na
	 *        ordem das parcelas. null recalcula pela data base + dias do plano.
	 *        Nao controla transacao (quem chama faz o commit/rollback).
	 */
	public static void aplica( Connection con, Titulo t, int codPlano, java.util.List<Date> vencimentos ) throws SQLException {

		// A blocked title is refused here as well, so aplica never rewrites parcels that carrega
		// judged ineligible, even when called directly.
		if ( t.bloqueio != null ) {
			throw new SQLException( t.bloqueio );
		}
		int emp = Aplicativo.iCodEmp;
		int fil = ListaCampos.getMasterFilial( "FNPAGAR" );

		// simula throws when the new plan has no parcels, so every later divide call gets a
		// non-empty list.
		java.util.List<Parcela> novas = simula( con, t, codPlano );
		// When dates are given, there must be exactly one per parcel of the new plan, and none may
		// be null. Otherwise the base date plus the plan's days from simula is kept.
		if ( vencimentos != null ) {
			if ( vencimentos.size() != novas.size() ) {
				throw new SQLException( "A quantidade de vencimentos informada (" + vencimentos.size() +
					") n\u00c3\u00a3o confere com as parcelas do plano (" + novas.size() + ")." );
			}
			for ( int i = 0; i < novas.size(); i++ ) {
				if ( vencimentos.get( i ) == null ) {
					throw new SQLException( "Vencimento da parcela " + ( i + 1 ) + " n\u00c3\u00a3o informado." );
				}
				novas.get( i ).venc = vencimentos.get( i );
			}
		}
		// These arrays are recomputed with the same inputs as in simula, so each liquido below
		// equals the value shown in the simulation.
		BigDecimal[] vParc = divide( t.totParc, novas );
		BigDecimal[] vDesc = divide( t.totDesc, novas );
		BigDecimal[] vMulta = divide( t.totMulta, novas );
		BigDecimal[] vJuros = divide( t.totJuros, novas );
		BigDecimal[] vDev = divide( t.totDev, novas );
		BigDecimal[] vAdic = divide( t.totAdic, novas );

		// Modelo das linhas atuais: todas as colunas, para clonar quem nao e "proprio"
		PreparedStatement ps = con.prepareStatement(
			"SELECT * FROM FNITPAGAR WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=? ORDER BY NPARCPAG" );
		ps.setInt( 1, emp );
		ps.setInt( 2, fil );
		ps.setInt( 3, t.codPag );
		ResultSet rs = ps.executeQuery();
		// Only the first existing row is kept as the template. Every new parcel copies its non-own
		// columns from it, whatever differed in later rows.
		rs.next(); // guarda o modelo da primeira linha

		ResultSetMetaData md = rs.getMetaData();
		int nc = md.getColumnCount();
		String[] nomes = new String[ nc ];
		Object[] modelo = new Object[ nc ];
		for ( int i = 0; i < nc; i++ ) {
			// Names are trimmed so they match the entries of COLUNAS_PROPRIAS and can be used when
			// building the INSERT.
			nomes[ i ] = md.getColumnName( i + 1 ).trim();
			modelo[ i ] = rs.getObject( i + 1 );
		}
		rs.close();
		ps.close();

		// marca as linhas atuais como em manutencao antes de exclui-las
		ps = con.prepareStatement( "UPDATE FNITPAGAR SET EMMANUT='S' " +
			"WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=?" );
		ps.setInt( 1, emp );
		ps.setInt( 2, fil );
		ps.setInt( 3, t.codPag );
		ps.executeUpdate();
		ps.close();

		ps = con.prepareStatement( "DELETE FROM FNITPAGAR WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=?" );
		ps.setInt( 1, emp );
		ps.setInt( 2, fil );
		ps.setInt( 3, t.codPag );
		ps.executeUpdate();
		ps.close();

		// INSERT com todas as colunas (clone do modelo + campos "proprios" novos)
		StringBuilder cols = new StringBuilder();
		StringBuilder marcas = new StringBuilder();
		java.util.List<String> usadas = new java.util.ArrayList<String>();
		// Own columns are skipped here and supplied afterwards with the new values. This keeps
		// each template column from appearing twice in the INSERT.
		for ( int i = 0; i < nc; i++ ) {
			String n = nomes[ i ];
			if ( COLUNAS_PROPRIAS.contains( n ) ) {
				continue;
			}
			usadas.add( n );
			cols.append( cols.length() > 0 ? ", " : "" ).append( n );
			marcas.append( marcas.length() > 0 ? ", " : "" ).append( "?" );
		}
		// The placeholder order is: the cloned columns in the order of usadas, then the fixed
		// list. VLRPAGOITPAG and VLRCANCITPAG are literal 0, STATUSITPAG is 'P1' and EMMANUT is
		// 'S', so the bind order below must follow this list exactly.
		String sqlIns =
			"INSERT INTO FNITPAGAR (" + cols + ", NPARCPAG, VLRPARCITPAG, VLRDESCITPAG, VLRMULTAITPAG, " +
			"VLRJUROSITPAG, VLRDEVITPAG, VLRADICITPAG, VLRITPAG, VLRPAGOITPAG, VLRAPAGITPAG, VLRCANCITPAG, " +
			"DTVENCITPAG, STATUSITPAG, EMMANUT) VALUES (" + marcas + ", ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, 0, ?, 'P1', 'S')";
		PreparedStatement pi = con.prepareStatement( sqlIns );

		for ( int k = 0; k < novas.size(); k++ ) {
			Parcela p = novas.get( k );
			int idx = 1;
			for ( String n : usadas ) {
				// Each value is looked up by name in the template row, so the bind order follows
				// usadas and not the table's column order.
				Object v = modelo[ Arrays.asList( nomes ).indexOf( n ) ];
				if ( v == null ) {
					pi.setNull( idx++, Types.NULL );
				}
				else {
					pi.setObject( idx++, v );
				}
			}
			// The net value is parcel minus discount and returned amount, plus interest, fine and
			// additions, the same formula as in simula.
			BigDecimal liquido = vParc[ k ].subtract( vDesc[ k ] ).subtract( vDev[ k ] )
				.add( vJuros[ k ] ).add( vMulta[ k ] ).add( vAdic[ k ] );
			pi.setInt( idx++, p.nparc );          // NPARCPAG
			pi.setBigDecimal( idx++, vParc[ k ] ); // VLRPARCITPAG
			pi.setBigDecimal( idx++, vDesc[ k ] ); // VLRDESCITPAG
			pi.setBigDecimal( idx++, vMulta[ k ] ); // VLRMULTAITPAG
			pi.setBigDecimal( idx++, vJuros[ k ] ); // VLRJUROSITPAG
			pi.setBigDecimal( idx++, vDev[ k ] );  // VLRDEVITPAG
			pi.setBigDecimal( idx++, vAdic[ k ] ); // VLRADICITPAG
			pi.setBigDecimal( idx++, liquido );    // VLRITPAG
			// A new parcel starts fully open, so the amount due equals the net value and nothing
			// is paid.
			pi.setBigDecimal( idx++, liquido );    // VLRAPAGITPAG (saldo aberto inicial)
			pi.setDate( idx++, new java.sql.Date( p.venc.getTime() ) );
			pi.executeUpdate();
		}
		pi.close();

		// plano novo no cabecalho
		ps = con.prepareStatement( "UPDATE FNPAGAR SET CODPLANOPAG=?, CODEMPPG=?, CODFILIALPG=? " +
			"WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=?" );
		ps.setInt( 1, codPlano );
		ps.setInt( 2, emp );
		ps.setInt( 3, filialPlano() );
		ps.setInt( 4, emp );
		ps.setInt( 5, fil );
		ps.setInt( 6, t.codPag );
		ps.executeUpdate();
		ps.close();

		// compra vinculada recebe o mesmo plano
		if ( t.codCompra != null ) {
			ps = con.prepareStatement( "SELECT COALESCE(EMMANUT,'N') FROM CPCOMPRA " +
				"WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?" );
			ps.setInt( 1, emp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setInt( 3, t.codCompra );
			rs = ps.executeQuery();
			boolean existe = rs.next();
			String emManut = existe ? rs.getString( 1 ) : "N";
			rs.close();
			ps.close();
			if ( existe ) {
				if ( "S".equals( emManut.trim() ) ) {
					throw new SQLException( "A compra " + t.codCompra + " est\u00c3\u00a1 marcada 'em manuten\u00c3\u00a7\u00c3\u00a3o'. Tente novamente depois." );
				}
				// grava o plano com a compra marcada "em manutencao" e depois desmarca
				ps = con.prepareStatement( "UPDATE CPCOMPRA SET EMMANUT='S', CODPLANOPAG=?, " +
					"CODEMPPG=?, CODFILIALPG=? WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?" );
				ps.setInt( 1, codPlano );
				ps.setInt( 2, emp );
				ps.setInt( 3, filialPlano() );
				ps.setInt( 4, emp );
				ps.setInt( 5, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
				ps.setInt( 6, t.codCompra );
				ps.executeUpdate();
				ps.close();
				ps = con.prepareStatement( "UPDATE CPCOMPRA SET EMMANUT='N' " +
					"WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?" );
				ps.setInt( 1, emp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
				ps.setInt( 3, t.codCompra );
				ps.executeUpdate();
				ps.close();
			}
		}

		// The new rows were inserted with EMMANUT='S'. Clearing the flag only after the header and
		// the purchase are updated leaves them marked for the whole rewrite.
		ps = con.prepareStatement( "UPDATE FNITPAGAR SET EMMANUT='N' " +
			"WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=?" );
		ps.setInt( 1, emp );
		ps.setInt( 2, fil );
		ps.setInt( 3, t.codPag );
		ps.executeUpdate();
		ps.close();

		// ---- CONFERENCIA FINAL: soma das novas == FNPAGAR.VLRPAG ----
		ps = con.prepareStatement(
			"SELECT P.VLRPAG, " +
			"(SELECT SUM(I.VLRITPAG) FROM FNITPAGAR I WHERE I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPAG=P.CODPAG), " +
			"(SELECT COUNT(*) FROM FNITPAGAR I WHERE I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPAG=P.CODPAG) " +
			"FROM FNPAGAR P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPAG=?" );
		ps.setInt( 1, emp );
		ps.setInt( 2, fil );
		ps.setInt( 3, t.codPag );
		rs = ps.executeQuery();
		rs.next();
		BigDecimal cab = nz( rs.getBigDecimal( 1 ) );
		BigDecimal soma = nz( rs.getBigDecimal( 2 ) );
		int qtd = rs.getInt( 3 );
		rs.close();
		ps.close();

		// A difference of up to one cent is accepted. A wrong parcel count also fails. The
		// exception lets the caller roll everything back.
		if ( cab.subtract( soma ).abs().compareTo( new BigDecimal( "0.01" ) ) > 0 || qtd != novas.size() ) {
			throw new SQLException( "Confer\u00c3\u00aancia falhou: total do pagamento " + cab +
				", soma das parcelas " + soma + ", parcelas " + qtd +
				" (esperadas " + novas.size() + "). Nada foi alterado." );
		}
	}

	/**
	 * Reparcela o pagamento INTEIRO (plano aplicado a todas as parcelas).
	 *
	 * @param codPag   codigo do titulo a pagar (FNPAGAR)
	 * @param codPlano plano de pagamento novo (FNPLANOPAG)
	 * @throws SQLException qualquer violacao (estado das parcelas, datas ou
	 *         conferencia final) — a transacao e desfeita
	 */
	public static void reparcela( Connection con, int codPag, int codPlano ) throws SQLException {
		reparcela( con, codPag, codPlano, null );
	}

	/**
	 * Reparcela o pagamento INTEIRO com vencimentos informados pelo operador.
	 *
	 * @param codPag      codigo do titulo a pagar (FNPAGAR)
	 * @param codPlano    plano de pagamento novo (FNPLANOPAG)
	 * @param vencimentos datas de vencimento, uma por parcela do plano novo; null recalcula
	 * @throws SQLException qualquer violacao (estado das parcelas, datas ou
	 *         conferencia final) — a transacao e desfeita
	 */
	public static void reparcela( Connection con, int codPag, int codPlano, java.util.List<Date> vencimentos ) throws SQLException {

		// The previous autocommit state is restored in finally, so a shared connection returns to
		// its caller unchanged whether this commits or rolls back.
		boolean auto = con.getAutoCommit();
		con.setAutoCommit( false );
		try {
			// Loading and applying run on the same connection and transaction, so the state that
			// was validated is the state that gets rewritten.
			Titulo t = carrega( con, codPag );
			aplica( con, t, codPlano, vencimentos );
			con.commit();
		} catch ( SQLException err ) {
			// The SQLException is rethrown after the rollback, so callers still see the reason for
			// the failure.
			con.rollback();
			throw err;
		} finally {
			con.setAutoCommit( auto );
		}
	}

}
