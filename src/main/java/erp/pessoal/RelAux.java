/*
 * Builds six fixed personnel reports (birthdays, admissions and dismissals, positions and
 * salaries, vacation schedule, annual payroll summary, family allowance) as tables of
 * ready-formatted text cells. A caller picks a report id and fills a Filtro, and monta looks up
 * the Especificacao, runs the matching private builder against the connection, then appends a
 * department note to the subtitle. Each builder queries the database, formats dates and money into
 * strings, and finishes with one "T" total row. linhas then turns a finished Tabela into a
 * read-only-style ResultSet with columns GRUPO, TIPO and C1..C9.
 */
package erp.pessoal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

// Relatorios auxiliares.
// Cada relatorio devolve uma tabela com COLUNAS PRONTAS e ja formatadas
// (datas, dinheiro).
public class RelAux {

	public static final String ANIVERSARIANTES = "ANIV";
	public static final String ADMITIDOS_DEMITIDOS = "ADMDEM";
	public static final String CARGOS_SALARIOS = "CARGOS";
	public static final String ESCALA_FERIAS = "ESCALA";
	public static final String SALARIOS_PAGOS = "SALPAGOS";
	public static final String SALARIO_FAMILIA = "SALFAM";

	/**
	 * Indexed from zero: Calendar.MONTH values index it directly, while 1-12 month numbers from
	 * the filter or SQL need minus one.
	 */
	private static final String[] MESES = { "Janeiro", "Fevereiro", "Março",
		"Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro",
		"Novembro", "Dezembro" };

	// Especificacao de um relatorio: titulo, colunas (ja formatadas), larguras
	// relativas e alinhamento por coluna ('E', 'C' ou 'D').
	public static class Especificacao {
		/**
		 * Matches one of the id constants above and is the key especificacao searches by.
		 */
		public String id;
		public String titulo;
		public boolean paisagem;
		/**
		 * Set only for the birthday report, whose rows carry a month name in Linha.grupo when
		 * every month is listed.
		 */
		public boolean agrupa;
		/**
		 * cab, larg and alin are parallel per column: the header, relative width and alignment of
		 * column k all sit at index k, so the alignment string must have one letter per header.
		 */
		public String[] cab;
		public int[] larg;
		public char[] alin;
		Especificacao( String id, String titulo, boolean paisagem, boolean agrupa, String[] cab, int[] larg, String alin ) {
			this.id = id;
			this.titulo = titulo;
			this.paisagem = paisagem;
			this.agrupa = agrupa;
			this.cab = cab;
			this.larg = larg;
			// One char per column; the letters are kept as given and are not checked here.
			this.alin = alin.toCharArray();
		}
	}

	// Linha da tabela: grupo, tipo ("D" = item, "T" = total) e as
	// celulas ja formatadas como texto.
	public static class Linha {
		/**
		 * Empty when the report does not group; Tabela.add turns a null group into "" too.
		 */
		public String grupo = "";
		public String tipo = "D";
		/**
		 * linhas copies at most the first nine cells into C1..C9; any extra cells are dropped and
		 * missing ones become "".
		 */
		public String[] c;
	}

	// Tabela montada pelo SQL.
	public static class Tabela {
		public Especificacao esp;
		public String subtitulo = "";
		public List<Linha> linhas = new ArrayList<Linha>();
		/**
		 * Keeps the varargs array as the row's cells, so the number of arguments after tipo
		 * decides how many columns the row fills.
		 */
		Linha add( String grupo, String tipo, String... c ) {
			Linha l = new Linha();
			l.grupo = grupo == null ? "" : grupo;
			l.tipo = tipo;
			l.c = c;
			linhas.add( l );
			return l;
		}
	}

	// Todos os parametros possiveis (cada relatorio usa os seus).
	public static class Filtro {
		/**
		 * codEmp and codFilial are bound into every query; the other fields matter only to the
		 * reports that read them.
		 */
		public int codEmp;
		public int codFilial;
		public Integer mes;			// mes de referencia: 1-12; null ou 0 = todos
		public Integer ano;
		public Date ini;
		public Date fim;
		public String movimento = "T"; // T/A/D: todos, admissoes, demissoes
		/**
		 * Null or 0 means no department filter (see temDep); any other value restricts rows by
		 * C.CODDEP and adds a department name to the subtitle.
		 */
		public Integer codDep;
		public String situacaoFerias = "T"; // T=todos / V=so vencidas/a vencer
		public boolean abertas;		// incluir folhas ainda em aberto
		/**
		 * Only the vacation schedule reads this, as the reference day for due dates and upcoming
		 * programmed leave.
		 */
		public Date hoje = new Date();
	}

	/**
	 * Creates new objects on every call, so a caller may change a returned Especificacao without
	 * affecting later reports.
	 */
	public static List<Especificacao> especificacoes() {
		List<Especificacao> l = new ArrayList<Especificacao>();
		l.add( new Especificacao( ANIVERSARIANTES, "ANIVERSARIANTES", false, true,
			new String[] { "Dia", "Nome", "Função", "Departamento", "Nascimento", "Idade", "Telefone" },
			new int[] { 4, 30, 22, 18, 10, 5, 14 }, "CEEECDE" ) );
		l.add( new Especificacao( ADMITIDOS_DEMITIDOS, "ADMITIDOS E DEMITIDOS", true, false,
			new String[] { "Data", "Movimento", "Matr.", "Nome", "Função", "Departamento", "Salário", "Motivo" },
			new int[] { 10, 10, 6, 28, 18, 14, 12, 20 }, "CEDEEEDE" ) );
		l.add( new Especificacao( CARGOS_SALARIOS, "CARGOS E SALÁRIOS", false, false,
			new String[] { "Função", "Colab.", "Horistas", "Menor salário", "Salário médio", "Maior salário", "Total mensal" },
			new int[] { 30, 6, 8, 13, 13, 13, 14 }, "EDDDDDD" ) );
		l.add( new Especificacao( ESCALA_FERIAS, "ESCALA DE FÉRIAS", true, false,
			new String[] { "Matr.", "Nome", "Admissão", "Período aquisitivo", "A gozar", "Limite p/ gozo", "Programadas", "Situação" },
			new int[] { 6, 24, 10, 21, 7, 10, 22, 22 }, "DECCDCEE" ) );
		l.add( new Especificacao( SALARIOS_PAGOS, "RESUMO ANUAL DA FOLHA - SALÁRIOS PAGOS", false, false,
			new String[] { "Competência", "Colab.", "Proventos", "Descontos", "Líquido", "INSS", "IRRF", "FGTS" },
			new int[] { 12, 6, 14, 14, 14, 12, 12, 12 }, "CDDDDDDD" ) );
		l.add( new Especificacao( SALARIO_FAMILIA, "SALÁRIO-FAMÍLIA", false, false,
			new String[] { "Matr.", "Nome", "Departamento", "Dependentes", "Valor" },
			new int[] { 6, 30, 20, 11, 12 }, "DEEDD" ) );
		return l;
	}

	/**
	 * Linear search over the fresh list; an unknown id fails here, before any SQL runs.
	 */
	public static Especificacao especificacao( String id ) {
		for (Especificacao e : especificacoes()) {
			if (e.id.equals( id )) {
				return e;
			}
		}
		throw new IllegalArgumentException( "Relatório desconhecido: " + id );
	}

	private static String limpa( String v ) {
		return v == null ? "" : v.trim();
	}

	private static String data( Date d ) {
		// A new SimpleDateFormat per call, because that class keeps mutable state and is not safe
		// to share between threads.
		return d == null ? "" : new SimpleDateFormat( "dd/MM/yyyy" ).format( d );
	}

	private static String dinheiro( BigDecimal v ) {
		// Null becomes an empty cell instead of a zero amount, so missing values stay visible as
		// blanks.
		return v == null ? "" : FolhaTexto.dinheiro( v );
	}

	private static boolean temDep( Filtro f ) {
		return f.codDep != null && f.codDep != 0;
	}

	/**
	 * Calendar.add clamps to the end of a shorter month: the 31st of a month plus one month lands
	 * on the last day of the next month, for example 28 or 29.
	 */
	private static Date somaMeses( Date d, int n ) {
		Calendar c = new GregorianCalendar();
		c.setTime( PontoCalc.dia( d ) );
		c.add( Calendar.MONTH, n );
		return c.getTime();
	}

	private static Date somaDias( Date d, int n ) {
		Calendar c = new GregorianCalendar();
		c.setTime( PontoCalc.dia( d ) );
		c.add( Calendar.DAY_OF_MONTH, n );
		return c.getTime();
	}

	// ---------------- montagem da tabela ----------------

	// Monta o relatorio pelo SQL e devolve a tabela formatada.
	public static Tabela monta( Connection con, String id, Filtro f ) throws SQLException {
		Tabela t = new Tabela();
		t.esp = especificacao( id );
		if (ANIVERSARIANTES.equals( id )) {
			aniversariantes( con, f, t );
		} else if (ADMITIDOS_DEMITIDOS.equals( id )) {
			admitidosDemitidos( con, f, t );
		} else if (CARGOS_SALARIOS.equals( id )) {
			cargosSalarios( con, f, t );
		} else if (ESCALA_FERIAS.equals( id )) {
			escalaFerias( con, f, t );
		} else if (SALARIOS_PAGOS.equals( id )) {
			salariosPagos( con, f, t );
		} else {
			salarioFamilia( con, f, t );
		}
		if (temDep( f )) {
			PreparedStatement ps = con.prepareStatement(
				"SELECT FIRST 1 DESCDEP FROM RHDEPTO WHERE CODEMP=? AND CODDEP=?" );
			try {
				ps.setInt( 1, f.codEmp );
				ps.setInt( 2, f.codDep );
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					// Joins with a separator only when the report already wrote a subtitle; no
					// matching department leaves the subtitle unchanged.
					t.subtitulo += (t.subtitulo.length() > 0 ? "  -  " : "") + "Departamento: " + limpa( rs.getString( 1 ) );
				}
				rs.close();
			} finally {
				ps.close();
			}
		}
		return t;
	}

	private static void aniversariantes( Connection con, Filtro f, Tabela t ) throws SQLException {
		// With no month filter, all months are listed and each row is grouped under its birth
		// month's name.
		boolean todos = f.mes == null || f.mes == 0;
		// Age is counted as the age reached in this year, not on the current date: born in year Y
		// with anoRef Y+30 shows 30 even before the birthday.
		int anoRef = f.ano != null ? f.ano : new GregorianCalendar().get( Calendar.YEAR );
		PreparedStatement ps = con.prepareStatement( "SELECT C.NOMECOLAB, C.DTNASCCOLAB,"
			+ " FU.DESCFUNC, D.DESCDEP, C.FONECOLAB, C.CELCOLAB"
			+ " FROM RHCOLABORADOR C"
			+ " LEFT JOIN RHFUNCAO FU ON FU.CODEMP=C.CODEMPFO AND FU.CODFILIAL=C.CODFILIALFO AND FU.CODFUNC=C.CODFUNC"
			+ " LEFT JOIN RHDEPTO D ON D.CODEMP=C.CODEMPDP AND D.CODFILIAL=C.CODFILIALDP AND D.CODDEP=C.CODDEP"
			+ " WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.STATUSCOLAB IN ('AD','EF') AND C.DTNASCCOLAB IS NOT NULL"
			+ (todos ? "" : " AND EXTRACT(MONTH FROM C.DTNASCCOLAB)=?")
			+ (temDep( f ) ? " AND C.CODDEP=?" : "")
			+ " ORDER BY EXTRACT(MONTH FROM C.DTNASCCOLAB), EXTRACT(DAY FROM C.DTNASCCOLAB), C.NOMECOLAB" );
		try {
			// Placeholders are bound in the same order the optional clauses were appended to the
			// SQL, so i must advance in step with them.
			int i = 1;
			ps.setInt( i++, f.codEmp );
			ps.setInt( i++, f.codFilial );
			if (!todos) {
				ps.setInt( i++, f.mes );
			}
			if (temDep( f )) {
				ps.setInt( i++, f.codDep );
			}
			ResultSet rs = ps.executeQuery();
			int n = 0;
			while (rs.next()) {
				Calendar nasc = new GregorianCalendar();
				nasc.setTime( rs.getDate( 2 ) );
				// The home phone is preferred; the second phone column is used only when the first
				// is blank.
				String fone = limpa( rs.getString( 5 ) ).length() > 0 ? limpa( rs.getString( 5 ) ) : limpa( rs.getString( 6 ) );
				t.add( todos ? MESES[nasc.get( Calendar.MONTH )] : "", "D",
					String.format( "%02d", nasc.get( Calendar.DAY_OF_MONTH ) ), limpa( rs.getString( 1 ) ),
					limpa( rs.getString( 3 ) ), limpa( rs.getString( 4 ) ), data( rs.getDate( 2 ) ),
					String.valueOf( anoRef - nasc.get( Calendar.YEAR ) ), fone );
				n++;
			}
			rs.close();
			// The total text goes in the Nome column so it lines up under the names.
			t.add( "", "T", "", "Total: " + n + " aniversariante(s)", "", "", "", "", "" );
		} finally {
			ps.close();
		}
		t.subtitulo = (todos ? "Todos os meses" : MESES[f.mes - 1]) + "  -  idade que completa em " + anoRef;
	}

	/**
	 * Returns the salary in force on day d: the latest DTVIGOR not after d, with the highest
	 * SEQSAL breaking ties on the same date; null when none applies yet.
	 */
	private static BigDecimal salarioEm( Connection con, int codEmp, int codFilial, int mat, Date d ) throws SQLException {
		PreparedStatement ps = con.prepareStatement(
			"SELECT FIRST 1 VALORSAL FROM RHCOLABORADORSAL WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND DTVIGOR<=?"
			+ " ORDER BY DTVIGOR DESC, SEQSAL DESC" );
		try {
			ps.setInt( 1, codEmp );
			ps.setInt( 2, codFilial );
			ps.setInt( 3, mat );
			ps.setDate( 4, new java.sql.Date( d.getTime() ) );
			ResultSet rs = ps.executeQuery();
			BigDecimal v = rs.next() ? rs.getBigDecimal( 1 ) : null;
			rs.close();
			return v;
		} finally {
			ps.close();
		}
	}

	private static void admitidosDemitidos( Connection con, Filtro f, Tabela t ) throws SQLException {
		// Reported as SQLException so the caller handles it the same way as a query failure.
		if (f.ini == null || f.fim == null) {
			throw new SQLException( "Informe o período." );
		}
		// Slot 6 stays empty; the salary is looked up only after the merged list is sorted.
		List<Object[]> mov = new ArrayList<Object[]>(); // [0]data [1]tipo [2]mat [3]nome [4]funcao [5]dep [7]motivo
		// Movimento "A" keeps only admissions, "D" only dismissals, and any other value, including
		// "T", keeps both.
		boolean adm = !"D".equals( f.movimento );
		boolean dem = !"A".equals( f.movimento );
		// The same template serves both movements: the two %s are filled with the same date
		// column, selected as column 6 and used in the BETWEEN filter.
		String base = "SELECT C.MATCOLAB, C.NOMECOLAB, FU.DESCFUNC, D.DESCDEP, C.MOTIVODEMCOLAB, %s"
			+ " FROM RHCOLABORADOR C"
			+ " LEFT JOIN RHFUNCAO FU ON FU.CODEMP=C.CODEMPFO AND FU.CODFILIAL=C.CODFILIALFO AND FU.CODFUNC=C.CODFUNC"
			+ " LEFT JOIN RHDEPTO D ON D.CODEMP=C.CODEMPDP AND D.CODFILIAL=C.CODFILIALDP AND D.CODDEP=C.CODDEP"
			+ " WHERE C.CODEMP=? AND C.CODFILIAL=? AND %s BETWEEN ? AND ?"
			+ (temDep( f ) ? " AND C.CODDEP=?" : "");
		String[][] consultas = { { "C.DTADMISSAO", "Admissão" }, { "C.DTDEMISSAOCOLAB", "Demissão" } };
		for (int k = 0; k < 2; k++) {
			if ( (k == 0 && !adm) || (k == 1 && !dem) ) {
				continue;
			}
			PreparedStatement ps = con.prepareStatement( String.format( base, consultas[k][0], consultas[k][0] ) );
			try {
				int i = 1;
				ps.setInt( i++, f.codEmp );
				ps.setInt( i++, f.codFilial );
				ps.setDate( i++, new java.sql.Date( f.ini.getTime() ) );
				ps.setDate( i++, new java.sql.Date( f.fim.getTime() ) );
				if (temDep( f )) {
					ps.setInt( i++, f.codDep );
				}
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					Object[] m = new Object[8];
					m[0] = rs.getDate( 6 );
					m[1] = consultas[k][1];
					m[2] = rs.getInt( 1 );
					m[3] = limpa( rs.getString( 2 ) );
					m[4] = limpa( rs.getString( 3 ) );
					m[5] = limpa( rs.getString( 4 ) );
					m[7] = k == 1 ? limpa( rs.getString( 5 ) ) : "";
					mov.add( m );
				}
				rs.close();
			} finally {
				ps.close();
			}
		}
		// Admissions and dismissals from the two queries are merged into one list ordered by date,
		// then by name.
		Collections.sort( mov, new Comparator<Object[]>() {
			public int compare( Object[] m1, Object[] m2 ) {
				int c = ( (Date)m1[0] ).compareTo( (Date)m2[0] );
				return c != 0 ? c : ((String)m1[3]).compareTo( (String)m2[3] );
			}
		} );
		int qa = 0, qd = 0;
		for (Object[] m : mov) {
			// One extra query per row, taking the salary in force on the movement date itself.
			BigDecimal sal = salarioEm( con, f.codEmp, f.codFilial, (Integer)m[2], (Date)m[0] );
			boolean a = "Admissão".equals( m[1] );
			if (a) {
				qa++;
			} else {
				qd++;
			}
			t.add( "", "D", data( (Date)m[0] ), (String)m[1], String.valueOf( m[2] ), (String)m[3],
				(String)m[4], (String)m[5], dinheiro( sal ), (String)m[7] );
		}
		// Saldo is admissions minus dismissals: 5 admitted and 2 dismissed give 3; more dismissals
		// give a negative value.
		t.add( "", "T", "", "", "", "Admitidos: " + qa, "Demitidos: " + qd, "Saldo: " + (qa - qd), "", "" );
		t.subtitulo = "Período: " + data( f.ini ) + " a " + data( f.fim ) + "  -  "
			+ ("A".equals( f.movimento ) ? "somente admissões"
			: "D".equals( f.movimento ) ? "somente demissões" : "admissões e demissões");
	}

	private static void cargosSalarios( Connection con, Filtro f, Tabela t ) throws SQLException {
		// The subquery picks each person's salary in force today by the same rule as salarioEm, so
		// active staff with no salary row yet get null.
		PreparedStatement ps = con.prepareStatement( "SELECT FU.DESCFUNC, C.TIPOPAGCOLAB,"
			+ " (SELECT FIRST 1 S.VALORSAL FROM RHCOLABORADORSAL S"
			+ " WHERE S.CODEMP=C.CODEMP AND S.CODFILIAL=C.CODFILIAL AND S.MATCOLAB=C.MATCOLAB AND S.DTVIGOR<=CURRENT_DATE"
			+ " ORDER BY S.DTVIGOR DESC, S.SEQSAL DESC)"
			+ " FROM RHCOLABORADOR C"
			+ " LEFT JOIN RHFUNCAO FU ON FU.CODEMP=C.CODEMPFO AND FU.CODFILIAL=C.CODFILIALFO AND FU.CODFUNC=C.CODFUNC"
			+ " WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.STATUSCOLAB IN ('AD','EF')" + (temDep( f ) ? " AND C.CODDEP=?" : "") );
		Map<String,List<BigDecimal>> porFuncao = new LinkedHashMap<String,List<BigDecimal>>();
		Map<String,Integer> horistas = new LinkedHashMap<String,Integer>();
		Map<String,Integer> semSalario = new LinkedHashMap<String,Integer>();
		try {
			int i = 1;
			ps.setInt( i++, f.codEmp );
			ps.setInt( i++, f.codFilial );
			if (temDep( f )) {
				ps.setInt( i++, f.codDep );
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String fn = limpa( rs.getString( 1 ) ).length() == 0 ? "(sem função)" : limpa( rs.getString( 1 ) );
				if (!porFuncao.containsKey( fn )) {
					porFuncao.put( fn, new ArrayList<BigDecimal>() );
					horistas.put( fn, 0 );
					semSalario.put( fn, 0 );
				}
				// Hourly workers are counted only in horistas; their rate is kept out of the lists
				// so it does not mix with monthly salaries.
				if ("H".equals( limpa( rs.getString( 2 ) ) )) {
					horistas.put( fn, horistas.get( fn ) + 1 );
				} else if (rs.getBigDecimal( 3 ) == null) {
					semSalario.put( fn, semSalario.get( fn ) + 1 );
					// A null keeps a monthly worker without salary in the head count while leaving
					// min, average and max to people with values.
					porFuncao.get( fn ).add( null );
				} else {
					porFuncao.get( fn ).add( rs.getBigDecimal( 3 ) );
				}
			}
			rs.close();
		} finally {
			ps.close();
		}
		List<String> funcoes = new ArrayList<String>( porFuncao.keySet() );
		Collections.sort( funcoes );
		int totColab = 0, totHor = 0, totMensalistas = 0;
		BigDecimal totSal = BigDecimal.ZERO;
		BigDecimal geralMin = null, geralMax = null;
		for (String fn : funcoes) {
			List<BigDecimal> sal = new ArrayList<BigDecimal>();
			for (BigDecimal v : porFuncao.get( fn )) {
				if (v != null) {
					sal.add( v );
				}
			}
			int hor = horistas.get( fn );
			// Head count is monthly workers, with or without salary, plus hourly workers: 2 with
			// salary, 1 without and 1 hourly give 4.
			int qtd = porFuncao.get( fn ).size() + hor;
			BigDecimal soma = BigDecimal.ZERO, min = null, max = null;
			for (BigDecimal v : sal) {
				soma = soma.add( v );
				min = min == null || v.compareTo( min ) < 0 ? v : min;
				max = max == null || v.compareTo( max ) > 0 ? v : max;
			}
			// Average over salaried people only: 2000 and 3000 give 2500.00, rounded half up to
			// two decimals.
			BigDecimal media = sal.isEmpty() ? null : soma.divide( new BigDecimal( sal.size() ), 2, RoundingMode.HALF_UP );
			t.add( "", "D", fn, String.valueOf( qtd ), hor > 0 ? String.valueOf( hor ) : "",
				dinheiro( min ), dinheiro( media ), dinheiro( max ), sal.isEmpty() ? "" : dinheiro( soma ) );
			totColab += qtd;
			totHor += hor;
			totSal = totSal.add( soma );
			totMensalistas += sal.size();
			if (min != null) {
				geralMin = geralMin == null || min.compareTo( geralMin ) < 0 ? min : geralMin;
			}
			if (max != null) {
				geralMax = geralMax == null || max.compareTo( geralMax ) > 0 ? max : geralMax;
			}
		}
		t.add( "", "T", "TOTAL", String.valueOf( totColab ), totHor > 0 ? String.valueOf( totHor ) : "",
			dinheiro( geralMin ), totMensalistas == 0 ? "" : dinheiro( totSal.divide( new BigDecimal( totMensalistas ), 2, RoundingMode.HALF_UP ) ),
			dinheiro( geralMax ), dinheiro( totSal ) );
		t.subtitulo = "Colaboradores ativos; salário vigente hoje. Horistas (valor da hora) ficam fora dos valores.";
	}

	// dias ainda a gozar em um periodo aquisitivo: 30 menos os dias gozados e abonados
	private static int diasPendentes( Connection con, Filtro f, int mat, Date pIni, Date pFim ) throws SQLException {
		// Only leave with SITFERIAS 'G' whose acquisition start falls inside the period is
		// counted; taken days and sold (abono) days both reduce the balance.
		PreparedStatement pg = con.prepareStatement( "SELECT COALESCE(SUM(COALESCE(DIASGOZO,0)+COALESCE(DIASABONO,0)),0)"
			+ " FROM RHFERIAS WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND SITFERIAS='G'"
			+ " AND DTINIAQUIS BETWEEN ? AND ?" );
		try {
			pg.setInt( 1, f.codEmp );
			pg.setInt( 2, f.codFilial );
			pg.setInt( 3, mat );
			pg.setDate( 4, new java.sql.Date( pIni.getTime() ) );
			pg.setDate( 5, new java.sql.Date( pFim.getTime() ) );
			ResultSet r2 = pg.executeQuery();
			r2.next();
			// Floored at 0: 20 days taken plus 10 sold leaves 0, while 15 taken leaves 15, and
			// none recorded leaves the full 30.
			int dp = Math.max( 0, 30 - r2.getInt( 1 ) );
			r2.close();
			return dp;
		} finally {
			pg.close();
		}
	}

	private static void escalaFerias( Connection con, Filtro f, Tabela t ) throws SQLException {
		PreparedStatement ps = con.prepareStatement( "SELECT C.MATCOLAB, C.NOMECOLAB, C.DTADMISSAO"
			+ " FROM RHCOLABORADOR C WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.STATUSCOLAB IN ('AD','EF')"
			+ " AND C.DTADMISSAO IS NOT NULL" + (temDep( f ) ? " AND C.CODDEP=?" : "") + " ORDER BY C.NOMECOLAB" );
		// [0]=ordem, [1]=nome, [2]=colunas
		List<Object[]> lista = new ArrayList<Object[]>();
		Date hoje = PontoCalc.dia( f.hoje );
		try {
			int i = 1;
			ps.setInt( i++, f.codEmp );
			ps.setInt( i++, f.codFilial );
			if (temDep( f )) {
				ps.setInt( i++, f.codDep );
			}
			ResultSet rs = ps.executeQuery();
			List<Object[]> colabs = new ArrayList<Object[]>();
			while (rs.next()) {
				// People are read into memory first, then the result set is closed before the
				// per-person queries below run.
				colabs.add( new Object[] { rs.getInt( 1 ), limpa( rs.getString( 2 ) ), PontoCalc.dia( rs.getDate( 3 ) ) } );
			}
			rs.close();
			for (Object[] colab : colabs) {
				int mat = (Integer)colab[0];
				Date adm = (Date)colab[2];
				// n is the number of completed acquisition periods as counted by
				// CalculoFolha.anosCompletos; zero means the first one is still running.
				int n = CalculoFolha.anosCompletos( adm, hoje );
				Date pIni, pFim, limite = null;
				int pend = 0, k = 0;
				String periodo, situacao, prog = "";
				boolean urgente = false;
				if (n == 0) {
					// ainda em formacao: primeiro periodo aquisitivo em curso
					pIni = adm;
					// The first period runs from admission to one day before the twelve-month
					// anniversary; pend stays 0 and limite null, so no days or deadline are shown.
					pFim = somaDias( somaMeses( adm, 12 ), -1 );
					periodo = new SimpleDateFormat( "dd/MM/yy" ).format( pIni ) + " a " + new SimpleDateFormat( "dd/MM/yy" ).format( pFim );
					situacao = "Em formação (" + new SimpleDateFormat( "dd/MM/yy" ).format( somaDias( pFim, 1 ) ) + ")";
				} else {
					// k = o periodo aquisitivo mais antigo com pendencia, a partir
					// do primeiro com registro de ferias (sem registro, so o
					// ultimo); sem pendencia, fica o ultimo.
					k = n;
					int kIni = n;
					PreparedStatement pm = con.prepareStatement(
						"SELECT MIN(DTINIAQUIS) FROM RHFERIAS WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=?" );
					try {
						pm.setInt( 1, f.codEmp );
						pm.setInt( 2, f.codFilial );
						pm.setInt( 3, mat );
						ResultSet r1 = pm.executeQuery();
						if (r1.next() && r1.getDate( 1 ) != null) {
							// Maps the earliest recorded acquisition start to its period number
							// and clamps it to 1..n, so a record newer than the last complete
							// period still checks period n.
							kIni = Math.max( 1, Math.min( n, CalculoFolha.anosCompletos( adm, PontoCalc.dia( r1.getDate( 1 ) ) ) + 1 ) );
						}
						r1.close();
					} finally {
						pm.close();
					}
					// Period q runs from admission plus 12(q-1) months to one day before admission
					// plus 12q months: with admission on the 10th, period 2 ends on the 9th,
					// twenty-four months later.
					for (int q = kIni; q <= n; q++) {
						int dp = diasPendentes( con, f, mat, somaMeses( adm, 12 * (q - 1) ),
							somaDias( somaMeses( adm, 12 * q ), -1 ) );
						if (dp > 0) {
							k = q;
							pend = dp;
							break;
						}
					}
					pIni = somaMeses( adm, 12 * (k - 1) );
					pFim = somaDias( somaMeses( adm, 12 * k ), -1 );
					periodo = new SimpleDateFormat( "dd/MM/yy" ).format( pIni ) + " a " + new SimpleDateFormat( "dd/MM/yy" ).format( pFim );
					// Leave for a period must be taken within the twelve months after it ends;
					// after that it is shown as overdue.
					limite = somaMeses( pFim, 12 );
					if (pend == 0) {
						situacao = "Em dia (gozadas)";
					} else if (hoje.after( limite )) {
						situacao = "VENCIDA (pagar dobro)";
						urgente = true;
					} else {
						// Rounds the millisecond gap to whole days so a daylight-saving hour does
						// not shift the count; 60 days or fewer counts as urgent.
						long dias = Math.round( ( limite.getTime() - hoje.getTime() ) / 86400000.0 );
						if (dias <= 60) {
							situacao = "A vencer em " + dias + " dia(s)";
							urgente = true;
						} else {
							situacao = "A gozar";
						}
					}
				}
				// Filter "V" keeps only overdue or soon-due rows; people still in their first
				// period or fully up to date never pass it.
				if ("V".equals( f.situacaoFerias ) && !urgente) {
					continue;
				}
				// proxima programada a partir de hoje
				PreparedStatement pp = con.prepareStatement( "SELECT FIRST 1 DTINIGOZO, COALESCE(DTFIMGOZO, DTINIGOZO + COALESCE(DIASGOZO,1) - 1), DIASGOZO"
					+ " FROM RHFERIAS WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND SITFERIAS='P'"
					+ " AND DTINIGOZO IS NOT NULL AND DTINIGOZO>=? ORDER BY DTINIGOZO" );
				try {
					pp.setInt( 1, f.codEmp );
					pp.setInt( 2, f.codFilial );
					pp.setInt( 3, mat );
					pp.setDate( 4, new java.sql.Date( hoje.getTime() ) );
					ResultSet r3 = pp.executeQuery();
					if (r3.next()) {
						SimpleDateFormat dm = new SimpleDateFormat( "dd/MM" );
						prog = dm.format( r3.getDate( 1 ) ) + " a " + dm.format( r3.getDate( 2 ) ) + " (" + r3.getInt( 3 ) + "d)";
					}
					r3.close();
				} finally {
					pp.close();
				}
				// The sort key is the deadline only for people with pending days, so people with
				// nothing owed sort after everyone with a deadline.
				lista.add( new Object[] { pend > 0 && limite != null ? limite : null, colab[1],
					new String[] { String.valueOf( mat ), (String)colab[1], data( adm ), periodo,
						pend > 0 ? String.valueOf( pend ) : "", limite == null ? "" : data( limite ), prog, situacao } } );
			}
		} finally {
			ps.close();
		}
		// Earliest deadline first, ties by name; rows with no deadline follow, in name order.
		Collections.sort( lista, new Comparator<Object[]>() {
			public int compare( Object[] a, Object[] b ) {
				Date x = (Date)a[0], y = (Date)b[0];
				if (x != null && y != null) {
					int c = x.compareTo( y );
					return c != 0 ? c : ((String)a[1]).compareTo( (String)b[1] );
				}
				if (x != null) {
					return -1;
				}
				if (y != null) {
					return 1;
				}
				return ((String)a[1]).compareTo( (String)b[1] );
			}
		} );
		for (Object[] o : lista) {
			t.add( "", "D", (String[])o[2] );
		}
		t.add( "", "T", "", "Total: " + lista.size() + " colaborador(es)", "", "", "", "", "", "" );
		t.subtitulo = "Situação em " + data( hoje ) + "  -  considera os períodos aquisitivos completos a partir do primeiro"
			+ " com registro de férias (sem registro, só o último); vencidas primeiro. Período sem férias gozadas conta"
			+ " como 30 dias a gozar.";
	}

	private static void salariosPagos( Connection con, Filtro f, Tabela t ) throws SQLException {
		if (f.ano == null) {
			throw new SQLException( "Informe o ano." );
		}
		// Unless abertas is set, only payrolls with SITFOLHA 'F' are counted.
		String sit = f.abertas ? "" : " AND H.SITFOLHA='F'";
		String dep = temDep( f ) ? " AND C.CODDEP=?" : "";
		// PERIODO is read as month in characters 1-2 and year in characters 3-6, matching the
		// "%02d%04d" form built in salarioFamilia.
		String de = "FROM RHFOLHACOLAB F"
			+ " JOIN RHFOLHA H ON H.CODEMP=F.CODEMP AND H.CODFILIAL=F.CODFILIAL AND H.PERIODO=F.PERIODO AND H.TIPOFOLHA=F.TIPOFOLHA"
			+ " JOIN RHCOLABORADOR C ON C.CODEMP=F.CODEMP AND C.CODFILIAL=F.CODFILIAL AND C.MATCOLAB=F.MATCOLAB"
			+ " WHERE F.CODEMP=? AND F.CODFILIAL=? AND SUBSTRING(F.PERIODO FROM 3 FOR 4)=?" + sit + dep;
		// Payroll types 1P and 2P are grouped as month 13 and shown as the 13th-salary row; every
		// other type falls under its own month.
		PreparedStatement ps = con.prepareStatement( "SELECT T.MES, COUNT(DISTINCT T.MATCOLAB),"
			+ " SUM(T.PROV), SUM(T.DESCONTO), SUM(T.LIQ), SUM(T.INSS), SUM(T.IRRF), SUM(T.FGTS) FROM ("
			+ " SELECT F.MATCOLAB, CASE WHEN F.TIPOFOLHA IN ('1P','2P') THEN 13"
			+ " ELSE CAST(SUBSTRING(F.PERIODO FROM 1 FOR 2) AS INTEGER) END AS MES,"
			+ " F.TOTPROVFOLHA AS PROV, F.TOTDESCFOLHA AS DESCONTO, F.VLRLIQFOLHA AS LIQ,"
			+ " F.VLRINSSFOLHA AS INSS, F.VLRIRRFFOLHA AS IRRF, F.VLRFGTSFOLHA AS FGTS "
			+ de + ") T GROUP BY T.MES ORDER BY T.MES" );
		// Indices 0-5 hold proventos, descontos, líquido, INSS, IRRF and FGTS, read from result
		// columns 3 to 8.
		BigDecimal[] tot = new BigDecimal[6];
		for (int k = 0; k < 6; k++) {
			tot[k] = BigDecimal.ZERO;
		}
		try {
			int i = 1;
			ps.setInt( i++, f.codEmp );
			ps.setInt( i++, f.codFilial );
			ps.setString( i++, String.valueOf( f.ano ) );
			if (temDep( f )) {
				ps.setInt( i++, f.codDep );
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int mes = rs.getInt( 1 );
				t.add( "", "D", mes == 13 ? "13º salário"
					: String.format( "%02d - %s", mes, MESES[mes - 1].substring( 0, 3 ) ),
					String.valueOf( rs.getInt( 2 ) ), dinheiro( rs.getBigDecimal( 3 ) ), dinheiro( rs.getBigDecimal( 4 ) ),
					dinheiro( rs.getBigDecimal( 5 ) ), dinheiro( rs.getBigDecimal( 6 ) ), dinheiro( rs.getBigDecimal( 7 ) ),
					dinheiro( rs.getBigDecimal( 8 ) ) );
				for (int k = 0; k < 6; k++) {
					tot[k] = tot[k].add( rs.getBigDecimal( 3 + k ) == null ? BigDecimal.ZERO : rs.getBigDecimal( 3 + k ) );
				}
			}
			rs.close();
		} finally {
			ps.close();
		}
		int colabs = 0;
		// The yearly head count is a separate distinct count, because adding the monthly counts
		// would count a person once per month they were paid.
		ps = con.prepareStatement( "SELECT COUNT(DISTINCT F.MATCOLAB) " + de );
		try {
			// Same binding order as the monthly query, since both share the FROM and WHERE text in
			// de.
			int i = 1;
			ps.setInt( i++, f.codEmp );
			ps.setInt( i++, f.codFilial );
			ps.setString( i++, String.valueOf( f.ano ) );
			if (temDep( f )) {
				ps.setInt( i++, f.codDep );
			}
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				colabs = rs.getInt( 1 );
			}
			rs.close();
		} finally {
			ps.close();
		}
		t.add( "", "T", "TOTAL " + f.ano, String.valueOf( colabs ), dinheiro( tot[0] ), dinheiro( tot[1] ),
			dinheiro( tot[2] ), dinheiro( tot[3] ), dinheiro( tot[4] ), dinheiro( tot[5] ) );
		t.subtitulo = "Ano " + f.ano + (f.abertas ? "  -  inclui folhas ainda não fechadas" : "  -  somente folhas fechadas")
			+ "  -  adiantamentos e primeira quinzena entram como provento e o desconto sai na folha mensal.";
	}

	private static void salarioFamilia( Connection con, Filtro f, Tabela t ) throws SQLException {
		// Month and year are both required here; month 0, unlike in the birthday report, is
		// rejected.
		if (f.mes == null || f.mes < 1 || f.mes > 12 || f.ano == null) {
			throw new SQLException( "Informe o mês e o ano." );
		}
		String periodo = String.format( "%02d%04d", f.mes, f.ano );
		// Only items whose pay item has SISTVERBA 'SFA' are summed, from the MS and Q2 payrolls of
		// the period, one row per collaborator.
		PreparedStatement ps = con.prepareStatement( "SELECT C.MATCOLAB, C.NOMECOLAB, D.DESCDEP,"
			+ " F.QTDDEPSFFOLHA, SUM(I.VLRITEMFOLHA)"
			+ " FROM RHFOLHAITEM I"
			+ " JOIN RHVERBA V ON V.CODEMP=I.CODEMPVE AND V.CODFILIAL=I.CODFILIALVE AND V.CODVERBA=I.CODVERBA AND V.SISTVERBA='SFA'"
			+ " JOIN RHFOLHACOLAB F ON F.CODEMP=I.CODEMP AND F.CODFILIAL=I.CODFILIAL AND F.PERIODO=I.PERIODO AND F.TIPOFOLHA=I.TIPOFOLHA AND F.MATCOLAB=I.MATCOLAB"
			+ " JOIN RHFOLHA H ON H.CODEMP=I.CODEMP AND H.CODFILIAL=I.CODFILIAL AND H.PERIODO=I.PERIODO AND H.TIPOFOLHA=I.TIPOFOLHA"
			+ " JOIN RHCOLABORADOR C ON C.CODEMP=I.CODEMP AND C.CODFILIAL=I.CODFILIAL AND C.MATCOLAB=I.MATCOLAB"
			+ " LEFT JOIN RHDEPTO D ON D.CODEMP=C.CODEMPDP AND D.CODFILIAL=C.CODFILIALDP AND D.CODDEP=C.CODDEP"
			+ " WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.PERIODO=? AND I.TIPOFOLHA IN ('MS','Q2')"
			+ (f.abertas ? "" : " AND H.SITFOLHA='F'") + (temDep( f ) ? " AND C.CODDEP=?" : "")
			+ " GROUP BY C.MATCOLAB, C.NOMECOLAB, D.DESCDEP, F.QTDDEPSFFOLHA ORDER BY C.NOMECOLAB" );
		try {
			int i = 1;
			ps.setInt( i++, f.codEmp );
			ps.setInt( i++, f.codFilial );
			ps.setString( i++, periodo );
			if (temDep( f )) {
				ps.setInt( i++, f.codDep );
			}
			ResultSet rs = ps.executeQuery();
			int n = 0, deps = 0;
			BigDecimal total = BigDecimal.ZERO;
			while (rs.next()) {
				t.add( "", "D", String.valueOf( rs.getInt( 1 ) ), limpa( rs.getString( 2 ) ),
					limpa( rs.getString( 3 ) ), String.valueOf( rs.getInt( 4 ) ), dinheiro( rs.getBigDecimal( 5 ) ) );
				n++;
				// Dependants come from the payroll record of that period, not the employee file,
				// so the total matches what was paid.
				deps += rs.getInt( 4 );
				total = total.add( rs.getBigDecimal( 5 ) );
			}
			rs.close();
			t.add( "", "T", "", "Total: " + n + " colaborador(es)", "", String.valueOf( deps ), dinheiro( total ) );
		} finally {
			ps.close();
		}
		t.subtitulo = "Competência " + String.format( "%02d/%04d", f.mes, f.ano )
			+ (f.abertas ? "  -  inclui folhas ainda não fechadas" : "  -  somente folhas fechadas");
	}

	// ---------------- ResultSet com as linhas formatadas ----------------

	// Gera um ResultSet com as linhas do relatorio: GRUPO, TIPO e C1..C9.
	public static ResultSet linhas( Tabela t ) throws SQLException {
		// Nine text columns fit the widest report, which has eight, and shorter rows are padded
		// with empty strings.
		int nc = 9;
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount( 2 + nc );
		String[] nomes = new String[2 + nc];
		nomes[0] = "GRUPO";
		nomes[1] = "TIPO";
		for (int k = 0; k < nc; k++) {
			nomes[2 + k] = "C" + (k + 1);
		}
		for (int i = 0; i < nomes.length; i++) {
			md.setColumnName( i + 1, nomes[i] );
			md.setColumnLabel( i + 1, nomes[i] );
			md.setColumnType( i + 1, java.sql.Types.VARCHAR );
			md.setNullable( i + 1, java.sql.ResultSetMetaData.columnNullable );
		}
		CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
		crs.setMetaData( md );
		// Rows are fed from the last table row to the first.
		for (int k = t.linhas.size() - 1; k >= 0; k--) {
			Linha l = t.linhas.get( k );
			crs.moveToInsertRow();
			crs.updateString( 1, l.grupo );
			crs.updateString( 2, l.tipo );
			for (int j = 0; j < nc; j++) {
				crs.updateString( 3 + j, j < l.c.length ? l.c[j] : "" );
			}
			crs.insertRow();
			crs.moveToCurrentRow();
		}
		// Positions the cursor before the first row so the caller can read it with a plain next()
		// loop.
		crs.beforeFirst();
		return crs;
	}

}
