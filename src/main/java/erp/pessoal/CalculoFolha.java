/*
 * Computes payroll runs for one company and branch in a competence given as MMYYYY, storing the
 * run header, one totals row per employee and grouped item rows. calcular opens one transaction
 * and loads the parameters, INSS and IRRF bands and system verbas keyed by function code. It then
 * deletes the previous result and sends each employee to the calculator for the run type. Each
 * calculator builds a list of Item objects, sums incidence bases, adds tax and discount items,
 * then persists rows and adds to the Resultado totals. Recoverable problems become warnings;
 * missing setup throws SQLException and rolls back the whole run.
 */
package erp.pessoal;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Motor de cálculo da folha de pagamento: mensal, 2ª quinzena, 1ª quinzena,
 * adiantamento, 13º salário (1ª e 2ª parcelas) e rescisão. Lê os parâmetros,
 * as tabelas de INSS/IRRF e as verbas de sistema vigentes na competência e
 * grava RHFOLHA, RHFOLHACOLAB e RHFOLHAITEM.
 */
public class CalculoFolha {

	/**
	 * Run type codes stored in RHFOLHA.TIPOFOLHA. mediaFerias and mediaVariaveis repeat the
	 * literals 'MS' and 'Q2' inside their SQL, so changing TIPO_MENSAL or TIPO_Q2 also means
	 * changing those queries.
	 */
	public static final String TIPO_MENSAL = "MS";
	public static final String TIPO_13_1 = "1P";
	public static final String TIPO_13_2 = "2P";
	public static final String TIPO_RESCISAO = "RS";
	public static final String TIPO_ADIANT = "AD";
	public static final String TIPO_Q1 = "Q1";
	public static final String TIPO_Q2 = "Q2";

	/** Indica se o tipo é uma das parcelas do 13º. */
	public static boolean ehDecimo(String tipo) {
		return TIPO_13_1.equals(tipo) || TIPO_13_2.equals(tipo);
	}

	/** Tipos de folha cadastráveis: {codigo, descricao}. */
	public static String[][] tiposFolha() {
		// A new array is built on every call, so a caller can reorder or edit it freely. The row
		// order is the order the types are offered, with the code in index 0 and the label in
		// index 1.
		return new String[][]{{TIPO_MENSAL, "Mensal"}, {TIPO_13_1, "13º salário - 1ª parcela"},
			{TIPO_13_2, "13º salário - 2ª parcela"}, {TIPO_ADIANT, "Adiantamento salarial"},
			{TIPO_Q1, "1ª quinzena"}, {TIPO_Q2, "2ª quinzena (fechamento do mês)"},
			{TIPO_RESCISAO, "Rescisão"}};
	}

	/**
	 * Uppercase label used inside warning text (descontaAdiantamento lowercases it). Any code not
	 * listed, including null and TIPO_MENSAL itself, falls through to MENSAL.
	 */
	public static String descricaoTipo(final String tipo) {
		if (TIPO_13_1.equals(tipo)) return "13o SAL. - 1a PARCELA";
		if (TIPO_13_2.equals(tipo)) return "13o SAL. - 2a PARCELA";
		if (TIPO_RESCISAO.equals(tipo)) return "RESCISAO";
		if (TIPO_ADIANT.equals(tipo)) return "ADIANTAMENTO";
		if (TIPO_Q1.equals(tipo)) return "1a QUINZENA";
		if (TIPO_Q2.equals(tipo)) return "2a QUINZENA";
		return "MENSAL";
	}

	private static final BigDecimal ZERO = BigDecimal.ZERO;
	private static final BigDecimal CEM = new BigDecimal("100");
	/**
	 * Commercial month of 30 days: every proportional value in this class divides by 30 regardless
	 * of the real month length.
	 */
	private static final BigDecimal TRINTA = new BigDecimal("30");

	/** Faixa de tabela progressiva (INSS ou IRRF). */
	public static class Faixa {

		/**
		 * Upper limit of the band. Both inssProgressivo and irrf assume the list is ordered by
		 * ascending teto, which lerFaixas provides by ordering on the sequence column.
		 */
		public BigDecimal teto;
		public BigDecimal aliq;     // %
		/**
		 * Fixed amount subtracted from the tax of the chosen IRRF band; INSS bands keep zero
		 * because lerFaixas passes ZERO when there is no deduction column.
		 */
		public BigDecimal deducao = BigDecimal.ZERO;   // IRRF: dedução da faixa

		public Faixa(BigDecimal teto, BigDecimal aliq, BigDecimal deducao) {
			this.teto = teto;
			this.aliq = aliq;
			// A null deduction becomes zero so irrf can subtract it without a null check.
			this.deducao = deducao == null ? BigDecimal.ZERO : deducao;
		}
	}

	/** Parâmetros lidos da folha. */
	public static class Param {

		/**
		 * Fields without an initializer stay null when the parameter row has no value, and every
		 * reader checks them for null before use (for example insalubridade warns when salMinimo
		 * is null).
		 */
		public BigDecimal salMinimo;
		public BigDecimal dedDepIR, dedSimplif, limIsencao, limRedutor, redutorBase, redutorFator, tetoSalFam, vlrSalFam;
		/**
		 * Defaults used when the matching column of the parameter row is null; lerParam only
		 * overwrites them with non-null values.
		 */
		public BigDecimal aliqFgts = new BigDecimal("8");
		public BigDecimal aliqFgtsAprendiz = new BigDecimal("2");
		public BigDecimal percLimVT = new BigDecimal("6");
		/**
		 * Divisor for the hourly rate of monthly employees; lerParam replaces it only with a
		 * positive value, so the division in calculaColaborador never divides by zero.
		 */
		public BigDecimal horasMes = new BigDecimal("220");
		/**
		 * When false, the 13th salary IRRF is computed with a Param that carries only the
		 * dependent deduction, so the simplified deduction, exemption and reducer of the monthly
		 * rule do not apply.
		 */
		public boolean regraMensal13 = false;
		public BigDecimal percAdiant = new BigDecimal("40");
		/**
		 * Enables the DSR block for non-hourly employees; lerParam sets it to false only when the
		 * column holds N.
		 */
		public boolean dsrFaltas = true;
	}

	/**
	 * A payroll item type. cod is the key used to group rows before insert; the ir, inss and fgts
	 * flags decide whether items of this type enter each incidence base in base().
	 */
	private static class Verba {

		int cod;
		String desc;
		/**
		 * Code 0 marks a verba the system calculates; 1 to 6 are the launch modes interpreted in
		 * lancamentos.
		 */
		String carac;          // forma de lançamento (ver lancamentos)
		BigDecimal valor;
		boolean ir, inss, fgts;
	}

	/**
	 * One line of an employee's payroll before grouping. Several items may share a verba; the
	 * insert step merges them by verba code, adding valor and qtd.
	 */
	private static class Item {

		Verba verba;
		BigDecimal qtd;        // referência cadastrada (% ou dias) / quantidade
		BigDecimal valor;
		boolean provento;
		/**
		 * Written to ORIGEMITEMFOLHA; when items are merged the first item's origem and nature are
		 * kept.
		 */
		String origem;          // L = lançamento, C = calculado
	}

	/**
	 * Employee snapshot read by lerColaboradores, which already replaces null status, regime,
	 * payment type and insalubridade grade with defaults.
	 */
	private static class Colab {

		int mat;
		String nome;
		Date admissao, demissao;
		String status;
		String regime;
		/**
		 * M monthly, H hourly, Q fortnightly; decides which calculator pays the employee and how
		 * salary is read.
		 */
		String tipoPag;
		String grauInsal;      // 0 = sem insalubridade
		boolean periculoso;
		BigDecimal percPensao;
		boolean optVT;		// optante por vale-transporte
		int horasTurno;		// horas diárias do turno
		boolean adiantamento;	// participa do adiantamento salarial
		BigDecimal percAdiant;	// percentual específico do colaborador (null = parâmetro)
		/**
		 * Sum of the entry and exit tolerances of the shift; zero when the employee has no shift.
		 */
		int toleranciaMin;		// tolerância total do turno, em minutos
	}

	/**
	 * Termination record read by lerRescisoes; seq identifies the row updated with the FGTS fine.
	 */
	private static class Resc {
		int seq;
		Date dtResc;
		String tipo;	// SJC, JC, PED, RI, ACO
		String aviso;	// I = indenizado, D = dispensado/não cumprido
		/**
		 * Integer, not int, so that a null column (use the Férias tab) can be told apart from an
		 * explicit zero.
		 */
		Integer diasFerVenc;   // null = apura pela aba Férias; 0 = não há; >0 = informado
		BigDecimal saldoFgts;	// saldo do extrato para a multa (null = usa os depósitos das folhas)
	}

	/**
	 * Vacation record read by lerFerias; gozoFim is always filled and periodoPag always holds a
	 * valid MMYYYY after that method.
	 */
	private static class Ferias {
		int seq;
		Date aquisIni, aquisFim;
		Date gozoIni, gozoFim;
		int diasGozo;
		int diasAbono;
		String periodoPag;	// competência de pagamento (MMAAAA)
	}

	/** Resumo da folha calculada. */
	public static class Resultado {

		/**
		 * Totals across every employee written in this run; the warnings list collects messages
		 * from all calculators in encounter order.
		 */
		public int colaboradores = 0;
		public BigDecimal totProv = BigDecimal.ZERO;
		public BigDecimal totDesc = BigDecimal.ZERO;
		public BigDecimal totLiq = BigDecimal.ZERO;
		public BigDecimal totFgts = BigDecimal.ZERO;
		public List<String> avisos = new ArrayList<>();
	}

	/**
	 * Shared by every helper; calcular turns autocommit off, so all reads and writes of one run
	 * share a single transaction.
	 */
	private final Connection con;

	public CalculoFolha(final Connection con) {
		this.con = con;
	}

	public static BigDecimal arredonda(final BigDecimal v) {
		// Rounds to cents half up, for example 10.005 becomes 10.01; intermediate divisions keep
		// 10 decimals and round only here.
		return v.setScale(2, java.math.RoundingMode.HALF_UP);
	}

	/** INSS progressivo sobre a base. */
	public static BigDecimal inssProgressivo(final BigDecimal base, final List<Faixa> faixas) {
		// Each band taxes only the slice between the previous ceiling and min(base, teto). Example
		// with bands 1000 at 7.5 and 2000 at 9 and base 1500: 1000 x 7.5% = 75 plus 500 x 9% = 45,
		// total 120.00. A base above the last teto is taxed only up to that teto.
		BigDecimal total = ZERO;
		BigDecimal anterior = ZERO;
		// Null, zero or negative base and a null table give zero; an empty list also gives zero
		// because the loop never runs.
		if (base == null || base.signum() <= 0 || faixas == null) return ZERO;
		for (final Faixa f : faixas) {
			// Stops once the previous ceiling reaches the base, so higher bands add nothing.
			if (base.compareTo(anterior) <= 0) break;
			final BigDecimal limite = base.min(f.teto);
			total = total.add(limite.subtract(anterior).multiply(f.aliq).divide(CEM, 10, java.math.RoundingMode.HALF_UP));
			anterior = f.teto;
		}
		return arredonda(total);
	}

	/** IRRF: o melhor entre deduções reais (INSS+dependentes+pensão) e simplificado. */
	public static BigDecimal irrf(final BigDecimal bruto, final BigDecimal inss, final int qtdDep,
			final BigDecimal pensao, final Param p, final List<Faixa> faixas) {
		// Returns zero for a missing or non-positive gross or an empty table, before any parameter
		// is read.
		if (bruto == null || bruto.signum() <= 0 || faixas == null || faixas.isEmpty()) return ZERO;
		final BigDecimal dedDep = p.dedDepIR == null ? ZERO : p.dedDepIR.multiply(new BigDecimal(qtdDep));
		// inss and pensao must not be null. Legal deductions are INSS plus the per-dependent
		// amount times the count plus alimony.
		final BigDecimal legais = inss.add(dedDep).add(pensao);
		BigDecimal deducao = legais;
		// The simplified deduction replaces the legal ones only when it is larger, so the employee
		// always gets the greater of the two.
		if (p.dedSimplif != null && p.dedSimplif.compareTo(legais) > 0) deducao = p.dedSimplif;
		final BigDecimal base = bruto.subtract(deducao);
		if (base.signum() <= 0) return ZERO;
		// Starts with the last band so a base above every ceiling uses the top rate.
		Faixa escolhida = faixas.get(faixas.size() - 1);
		for (final Faixa f : faixas) {
			if (base.compareTo(f.teto) <= 0) {
				escolhida = f;
				break;
			}
		}
		// Rate times base minus the band's fixed deduction. Example: base 3000 in a band of 15%
		// with deduction 300 gives 450 - 300 = 150; a negative result becomes zero.
		BigDecimal imposto = base.multiply(escolhida.aliq).divide(CEM, 10, java.math.RoundingMode.HALF_UP).subtract(escolhida.deducao);
		if (imposto.signum() < 0) imposto = ZERO;
		// isenção: bruto até o limite não paga imposto
		if (p.limIsencao != null && bruto.compareTo(p.limIsencao) <= 0) return ZERO;
		// redutor
		if (p.limRedutor != null && p.redutorBase != null && p.redutorFator != null
				&& bruto.compareTo(p.limRedutor) <= 0) {
			// The reducer is the base amount minus the factor times the gross, applied only when
			// the gross is at most limRedutor and the reduction is positive. Example: base 900,
			// factor 0.1, gross 5000 gives 400 off the tax, never below zero. The exemption check
			// just above compares the gross, not the taxable base.
			final BigDecimal reducao = p.redutorBase.subtract(p.redutorFator.multiply(bruto));
			if (reducao.signum() > 0) {
				imposto = imposto.subtract(reducao);
				if (imposto.signum() < 0) imposto = ZERO;
			}
		}
		return arredonda(imposto);
	}

	/** Base do IRRF depois das deduções (gravada na folha). */
	public static BigDecimal baseIrrf(final BigDecimal bruto, final BigDecimal inss, final int qtdDep,
			final BigDecimal pensao, final Param p) {
		// Repeats the deduction choice of irrf so the stored base matches the tax; it applies
		// neither exemption nor reducer and floors a negative base at zero.
		final BigDecimal dedDep = p.dedDepIR == null ? ZERO : p.dedDepIR.multiply(new BigDecimal(qtdDep));
		final BigDecimal legais = inss.add(dedDep).add(pensao);
		BigDecimal deducao = legais;
		if (p.dedSimplif != null && p.dedSimplif.compareTo(legais) > 0) deducao = p.dedSimplif;
		final BigDecimal base = bruto.subtract(deducao);
		return base.signum() < 0 ? ZERO : arredonda(base);
	}

	/** Idade em anos na data de referência (para dependente de salário-família). */
	public static int idadeEm(final Date nasc, final Date ref) {
		final Calendar n = new GregorianCalendar();
		n.setTime(nasc);
		final Calendar r = new GregorianCalendar();
		r.setTime(ref);
		// One year is taken off when the birthday has not yet been reached in the reference year,
		// comparing month first and then day.
		int idade = r.get(Calendar.YEAR) - n.get(Calendar.YEAR);
		if (r.get(Calendar.MONTH) < n.get(Calendar.MONTH)
				|| (r.get(Calendar.MONTH) == n.get(Calendar.MONTH)
				&& r.get(Calendar.DAY_OF_MONTH) < n.get(Calendar.DAY_OF_MONTH))) idade--;
		return idade;
	}

	/** Dias pagos no mês (30 plenos; admissão no meio do mês paga a fração). */
	public static int diasPagosAdmissao(final Date admissao, final Date inicioMes, final Date fimMes) {
		// Admission on or before the first day pays 30 days even in 28 or 31 day months.
		if (!admissao.after(inicioMes)) return 30;
		// Admission from the database is at midnight and fimMes at noon, so the extra half day is
		// truncated by integer division. Example: admitted on the 16th of a 31-day month gives 15
		// + 1 = 16 days; the result is clamped to 0..30.
		final long dias = (fimMes.getTime() - admissao.getTime()) / 86400000L + 1;
		return (int) Math.max(0, Math.min(30, dias));
	}

	/**
	 * Moves a date to noon so day differences divided by 86400000 round to whole days even across
	 * a one-hour clock shift, and so the same calendar day always yields an equal Date in the
	 * holiday and absence sets.
	 */
	private static Date soData(final Date d) {
		final Calendar c = new GregorianCalendar();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Executa o cálculo para a competência. Sobrescreve qualquer cálculo anterior não fechado. */
	public Resultado calcular(final int codEmp, final int codFilial, final String periodo,
			final String tipo, final boolean usaPonto, final Integer matricula, final String usuario) throws SQLException {
		final Resultado res = new Resultado();
		// Saved so the finally block restores the caller's autocommit mode whatever happens.
		final boolean auto = con.getAutoCommit();
		try {
			con.setAutoCommit(false);
			// periodo is MMYYYY: the first two characters are the month and the next four the
			// year.
			final int mes = Integer.parseInt(periodo.substring(0, 2));
			final int ano = Integer.parseInt(periodo.substring(2, 6));
			// Month start and end are built at noon, matching soData, so comparisons with
			// normalized dates are consistent.
			final Calendar cal = new GregorianCalendar(ano, mes - 1, 1, 12, 0, 0);
			final Date ini = cal.getTime();
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			final Date fim = cal.getTime();
			final java.sql.Date sqlIni = new java.sql.Date(ini.getTime());
			final java.sql.Date sqlFim = new java.sql.Date(fim.getTime());

			// Null means no header yet; F blocks the run, and C is recalculated over.
			final String sit = situacao(codEmp, codFilial, periodo, tipo);
			if ("F".equals(sit)) throw new SQLException("A folha " + periodo + " já está fechada. "
					+ "Reabra para calcular novamente.");

			// parâmetros e tabelas vigentes na competência
			final Param p = lerParam(codEmp, codFilial, sqlFim);
			// The latest parameter row effective on or before the last day of the month is used.
			if (p == null) throw new SQLException("Não há Parâmetros da Folha com vigência até "
					+ periodo + ". Cadastre em Tabelas > Parâmetros da Folha.");
			// INSS bands have no deduction column, so null is passed and lerFaixas fills the
			// deductions with zero.
			final List<Faixa> fInss = lerFaixas("RHTABINSS", "DTVIGINSS", "SEQFAIXAINSS", "TETOFAIXAINSS", "ALIQFAIXAINSS", null, codEmp, codFilial, sqlFim);
			final List<Faixa> fIrrf = lerFaixas("RHTABIRRF", "DTVIGIRRF", "SEQFAIXAIRRF", "TETOFAIXAIRRF", "ALIQFAIXAIRRF", "DEDUCAOFAIXAIRRF", codEmp, codFilial, sqlFim);
			// An empty table only warns; calculators check isEmpty and then skip that tax.
			if (fInss.isEmpty()) res.avisos.add("Tabela de INSS sem vigência até " + periodo + ": INSS não será calculado.");
			if (fIrrf.isEmpty()) res.avisos.add("Tabela de IRRF sem vigência até " + periodo + ": IRRF não será calculado.");

			if (orgaoPublico(codEmp, codFilial))
				res.avisos.add("Preferências do GRH: ÓRGÃO PÚBLICO. Regime estatutário (previdência "
						+ "própria, sem FGTS) ainda não é calculado: os colaboradores são calculados "
						+ "pelas regras de CLT.");

			final java.util.Map<String, Verba> sist = lerVerbasSistema(codEmp, codFilial);
			// SAL is the only system verba required for every run type; the others are checked by
			// the calculators that use them.
			if (sist.get("SAL") == null) throw new SQLException("Não há verba de sistema para o "
					+ "salário (campo \"Função no cálculo\" = Salário). Rode o Script_GRH_Fase2.sql.");

			final boolean decimo = ehDecimo(tipo);
			final boolean rescisao = TIPO_RESCISAO.equals(tipo);
			// Holidays feed the DSR and time clock; the 13th salary and termination runs do not
			// use them and get an empty set.
			final Set<Date> feriados = !decimo && !rescisao ? lerFeriados(codEmp, sqlIni, sqlFim) : new HashSet<>();
			// Left null for other types; it is only read inside the termination branch.
			final java.util.Map<Integer, Resc> rescs = rescisao
					? lerRescisoes(codEmp, codFilial, sqlIni, sqlFim) : null;

			// Same truncation to eight characters as mudaSituacao.
			final String usu = usuario == null ? null : (usuario.length() > 8 ? usuario.substring(0, 8) : usuario);
			// limpa cálculo anterior
			apagaCalculo(codEmp, codFilial, periodo, tipo, matricula);
			// An existing header row is reused and set back to calculated; otherwise a new one is
			// inserted. The deletion just above runs first, so a run for one matricula removes
			// only that employee's rows.
			if (sit != null) {
				final PreparedStatement ps = con.prepareStatement("UPDATE RHFOLHA SET SITFOLHA='C', "
						+ "DTCALCFOLHA=CURRENT_DATE, IDUSUCALCFOLHA=? WHERE CODEMP=? AND CODFILIAL=? "
						+ "AND PERIODO=? AND TIPOFOLHA=?");
				ps.setString(1, usu);
				ps.setInt(2, codEmp);
				ps.setInt(3, codFilial);
				ps.setString(4, periodo);
				ps.setString(5, tipo);
				ps.executeUpdate();
				ps.close();
			} else {
				final PreparedStatement ps = con.prepareStatement("INSERT INTO RHFOLHA (CODEMP,CODFILIAL,"
						+ "PERIODO,TIPOFOLHA,SITFOLHA,DTCALCFOLHA,IDUSUCALCFOLHA) VALUES (?,?,?,?, 'C', CURRENT_DATE, ?)");
				ps.setInt(1, codEmp);
				ps.setInt(2, codFilial);
				ps.setString(3, periodo);
				ps.setString(4, tipo);
				ps.setString(5, usu);
				ps.executeUpdate();
				ps.close();
			}

			// With a matricula only that employee is read; otherwise every employee of the branch
			// in matricula order.
			final List<Colab> colabs = lerColaboradores(codEmp, codFilial, matricula);
			for (final Colab c : colabs) {
				// Order of the branches sets precedence: 13th, termination, advance and first
				// fortnight each have their own calculator, and every other type, MS and Q2
				// included, goes to calculaColaborador.
				if (decimo) {
					calculaDecimo(res, c, codEmp, codFilial, periodo, tipo, fim, sqlFim, p, fInss, fIrrf, sist);
					continue;
				}
				if (rescisao) {
					final Resc r = rescs.get(c.mat);
					if (r == null) {
						// matrícula específica sem rescisão é erro de operação; em lote é condição normal
						if (matricula != null)
							res.avisos.add(c.mat + " - " + c.nome.trim() + ": não há rescisão cadastrada "
									+ "com data em " + periodo + " (aba Rescisão do colaborador).");
						// Employees without a termination in the month are skipped and are not
						// counted in Resultado.
						continue;
					}
					calculaRescisao(res, c, r, codEmp, codFilial, periodo, tipo, ini, fim, p, fInss, fIrrf, sist);
					continue;
				}
				if (TIPO_ADIANT.equals(tipo)) {
					calculaAdiantamento(res, c, codEmp, codFilial, periodo, tipo, ini, fim, sqlFim, p, sist);
					continue;
				}
				if (TIPO_Q1.equals(tipo)) {
					calculaPrimeiraQuinzena(res, c, codEmp, codFilial, periodo, tipo, ini, fim, sqlFim, sist);
					continue;
				}
				calculaColaborador(res, c, codEmp, codFilial, periodo, tipo, ini, fim, sqlIni, sqlFim, p, fInss, fIrrf, sist, feriados, usaPonto);
			}
			// Commits once after all employees; any SQLException or RuntimeException from any
			// employee rolls back the whole run, header included.
			con.commit();
		} catch (final SQLException | RuntimeException e) {
			con.rollback();
			throw e;
		} finally {
			con.setAutoCommit(auto);
		}
		return res;
	}

	private void calculaColaborador(final Resultado res, final Colab c, final int codEmp, final int codFilial,
			final String periodo, final String tipo, final Date ini, final Date fim, final java.sql.Date sqlIni,
			final java.sql.Date sqlFim, final Param p,
			final List<Faixa> fInss, final List<Faixa> fIrrf, final java.util.Map<String, Verba> sist,
			final Set<Date> feriados, final boolean usaPonto) throws SQLException {
		// Prefix of every warning about this employee. The early returns below skip employees
		// without writing any row, mostly with a warning.
		final String rot = c.mat + " - " + c.nome.trim() + ": ";
		// Admitted after the last day of the month: skipped silently.
		if (c.admissao != null && soData(c.admissao).after(fim)) return; // não trabalhou no mês
		// rescisão cadastrada na competência tem folha própria (tipo Rescisão)
		if (temRescisao(codEmp, codFilial, c.mat, new java.sql.Date(ini.getTime()),
				new java.sql.Date(fim.getTime()))) {
			// A termination dated in this month is paid by the termination run, so the monthly run
			// leaves the employee out.
			res.avisos.add(rot + "tem rescisão na competência: é calculada na folha do tipo "
					+ "Rescisão, não na mensal.");
			return;
		}
		// demitido/afastados fora do escopo nesta versão
		if ("DE".equals(c.status)) {
			// demitido dentro do mês: alerta para cadastrar a rescisão
			if (c.demissao != null && !c.demissao.before(ini) && !c.demissao.after(fim))
				res.avisos.add(rot + "demitido no período: cadastre a rescisão (aba Rescisão) "
						+ "e calcule na folha do tipo Rescisão.");
			return;
		}
		// Only AD and EF statuses are paid; any other status warns and is skipped.
		if (!"AD".equals(c.status) && !"EF".equals(c.status)) {
			res.avisos.add(rot + "situação " + c.status + " (licença/afastamento/aposentado) não entra no cálculo desta versão.");
			return;
		}
		final boolean horista = "H".equals(c.tipoPag);
		final boolean q2 = TIPO_Q2.equals(tipo);
		// pagamento quinzenal: a 2ª quinzena fecha a competência; a 1ª é a folha TIPO_Q1
		if (q2 && !"Q".equals(c.tipoPag)) return;
		// The Q2 run pays only fortnightly employees (the line above skips the rest), and any
		// other type sends them away with a warning.
		if (!q2 && "Q".equals(c.tipoPag)) {
			res.avisos.add(rot + "pagamento quinzenal: é calculado nas folhas de 1ª e 2ª quinzena, não na mensal.");
			return;
		}

		// Salary effective on the last day of the month, so a raise dated inside the month applies
		// to the whole month.
		final BigDecimal salario = salarioVigente(codEmp, codFilial, c.mat, sqlFim);
		if (salario == null || salario.signum() <= 0) {
			res.avisos.add(rot + "sem salário cadastrado: não calculado.");
			return;
		}
		// regime fora do escopo: calcula a folha sem encargos
		final boolean encargos = "CL".equals(c.regime) || "AP".equals(c.regime) || c.regime == null;
		// The regime test above also accepts null, although lerColaboradores already turns a null
		// regime into CL.
		if (!encargos) res.avisos.add(rot + "regime " + c.regime
				+ ": INSS, IRRF e FGTS não são calculados nesta versão.");

		// férias (RHFERIAS) que caem no mês ou são pagas nesta competência
		final List<Ferias> ferias = lerFerias(codEmp, codFilial, c.mat, ini, fim, periodo);
		// Vacations whose payment competence is this period; their amounts are added later in step
		// 5c.
		final List<Ferias> pagarFerias = new ArrayList<>();
		int diasFer = 0;
		for (final Ferias f : ferias) {
			// A record paid here but with no gozo in this month adds zero days.
			diasFer += diasFeriasDoMes(f.gozoIni, f.gozoFim, ini, fim);
			if (periodo.equals(f.periodoPag)) pagarFerias.add(f);
		}
		// Caps the vacation days at the 30-day month.
		diasFer = Math.min(diasFer, 30); // garantia contra registros sobrepostos

		// "Em férias" sem férias cadastradas no mês: calcula como admitido e avisa
		if ("EF".equals(c.status) && ferias.isEmpty())
			res.avisos.add(rot + "situação \"Em férias\", mas não há férias programada ou gozada "
					+ "neste mês na aba Férias: calculado como admitido.");

		// dias pagos
		int dias = diasPagosAdmissao(c.admissao == null ? ini : c.admissao, ini, fim);
		// Collects every absence day, paid or not, plus the gozo days below, so the time clock
		// does not count them as missing days.
		final Set<Date> diasAfastados = new HashSet<>();
		// Only unpaid absence days are returned and reduce paid days. Example: 30 days minus 5
		// unpaid absence minus 10 vacation days pays 15 days.
		final int diasAfast = diasAfastadoNaoRemunerado(codEmp, codFilial, c.mat, ini, fim, res, rot, diasAfastados);
		// dias de gozo de férias também ficam fora do ponto
		for (final Ferias f : ferias) addDias(diasAfastados, f.gozoIni, f.gozoFim);
		// horista é pago pelas horas; os demais descontam afastamento e férias dos dias
		dias = horista ? 0 : Math.max(0, dias - diasAfast - diasFer);
		// sem dias a pagar e sem férias a pagar nesta competência: não calcula
		if (!horista && dias == 0 && pagarFerias.isEmpty()) {
			// Nothing is written for an employee who has neither paid days nor vacation to pay
			// this month.
			res.avisos.add(rot + (diasFer > 0
					? "mês todo em férias (pagas em outra competência): sem folha neste mês."
					: "afastado o mês todo sem remuneração: não calculado."));
			return;
		}

		final List<Item> itens = new ArrayList<>();

		// 1. salário proporcional aos dias
		BigDecimal salCalc = dias >= 30 ? salario
				: arredonda(salario.multiply(new BigDecimal(dias)).divide(TRINTA, 10, java.math.RoundingMode.HALF_UP));
		// Hourly employees have dias = 0, so they get no SAL item; their pay comes from HOR items.
		// Example: salary 3000 and 15 days gives 1500.00 with quantity 15.
		if (dias > 0) itens.add(item(sist.get("SAL"), new BigDecimal(dias), salCalc, true, "C"));

		// 2. insalubridade / periculosidade (adicional sobre o salário mínimo / sobre o salário)
		BigDecimal insal = ZERO;
		// Grade 1 is 10%, grade 2 is 20% and any other non-zero grade 40% of the minimum wage,
		// proportional to the paid days. Example: minimum 1400, grade 2, 30 days gives 280.00.
		if (c.grauInsal != null && !"0".equals(c.grauInsal)) {
			final BigDecimal perc = "1".equals(c.grauInsal) ? new BigDecimal("10")
					: ("2".equals(c.grauInsal) ? new BigDecimal("20") : new BigDecimal("40"));
			if (p.salMinimo == null) {
				res.avisos.add(rot + "insalubridade sem salário mínimo nos parâmetros.");
			} else {
				insal = arredonda(p.salMinimo.multiply(perc).divide(CEM, 10, java.math.RoundingMode.HALF_UP)
						.multiply(new BigDecimal(dias)).divide(TRINTA, 10, java.math.RoundingMode.HALF_UP));
			}
		}
		// 30% of the already proportional salary; when both additions exist the larger is paid and
		// a tie goes to periculosidade.
		BigDecimal peric = c.periculoso ? arredonda(salCalc.multiply(new BigDecimal("30")).divide(CEM, 10, java.math.RoundingMode.HALF_UP)) : ZERO;
		if (peric.signum() > 0 && insal.signum() > 0)
			res.avisos.add(rot + "insalubridade e periculosidade: foi paga a maior.");
		// periculosidade e insalubridade não se acumulam; vale a maior
		if (peric.compareTo(insal) >= 0 && peric.signum() > 0) addSist(itens, sist, "PER", rot, res, BigDecimal.ONE, peric, true);
		else if (insal.signum() > 0) addSist(itens, sist, "INS", rot, res, BigDecimal.ONE, insal, true);

		// valor da hora (salário / horas mês); horista usa o salário como valor da hora
		final BigDecimal valorHora = horista ? salario : salario.divide(p.horasMes, 10, java.math.RoundingMode.HALF_UP);

		// 3a. horas do ponto (normais do horista, extras e faltas), só quando pedido
		PontoRes pr = null;
		// Only with usaPonto; otherwise pr stays null and no week loses DSR.
		if (usaPonto) pr = calculaPonto(itens, res, rot, c, codEmp, codFilial, ini, fim, sqlIni, sqlFim,
				salario, valorHora, feriados, diasAfastados, sist, horista);
		// Filled by lancamentos with launched INSS or IRRF values, which later replace the
		// calculated ones.
		Map<Integer, BigDecimal> lancSist = new HashMap<>();

		// 3b. lançamentos do período (horas extras, adicionais, faltas, etc.)
		lancamentos(itens, res, rot, codEmp, codFilial, c.mat, periodo, tipo, salario, valorHora, sist, lancSist);

		// horista: adicionais calculados sobre as horas pagas
		if (horista) {
			// For hourly employees the additions and the transport voucher base come from the HOR
			// items, whether produced by the time clock or launched with the same code.
			final Verba vHor = sist.get("HOR");
			BigDecimal horas = ZERO;
			BigDecimal pagoHoras = ZERO;
			for (final Item it : itens) {
				if (vHor != null && it.verba.cod == vHor.cod) {
					horas = horas.add(it.qtd);
					pagoHoras = pagoHoras.add(it.valor);
				}
			}
			// Replaces the proportional salary so the transport voucher discount uses the hours
			// actually paid.
			salCalc = pagoHoras; // base do vale-transporte = horas pagas
			// Here periculosidade takes precedence without comparing amounts; insalubridade is
			// paid only when the employee is not periculoso.
			if (c.periculoso && pagoHoras.signum() > 0)
				addSist(itens, sist, "PER", rot, res, BigDecimal.ONE,
						arredonda(pagoHoras.multiply(new BigDecimal("30")).divide(CEM, 10, java.math.RoundingMode.HALF_UP)), true);
			else if (c.grauInsal != null && !"0".equals(c.grauInsal) && p.salMinimo != null && horas.signum() > 0) {
				final BigDecimal perc = "1".equals(c.grauInsal) ? new BigDecimal("10")
						: ("2".equals(c.grauInsal) ? new BigDecimal("20") : new BigDecimal("40"));
				// Hourly minimum wage times the grade percent times the hours. Example: minimum
				// 2200 over 220 hours is 10, at 20% and 100 hours gives 200.00.
				final BigDecimal horaMinimo = p.salMinimo.divide(p.horasMes, 10, java.math.RoundingMode.HALF_UP);
				addSist(itens, sist, "INS", rot, res, BigDecimal.ONE,
						arredonda(horaMinimo.multiply(perc).divide(CEM, 10, java.math.RoundingMode.HALF_UP).multiply(horas)), true);
			}
		}

		// 4. DSR: sobre as horas do horista e as extras de 50%, proporcional aos dias de
		// repouso pagos; nas semanas com falta o DSR é perdido e, fora do horista,
		// descontado a 1/30 do salário por dia
		if (horista || p.dsrFaltas) {
			// The DSR base is the 50% overtime plus, for hourly employees, the hours worked.
			BigDecimal baseDsr = ZERO;
			final Verba vHorDsr = sist.get("HOR");
			final Verba vHe5 = sist.get("HE5");
			for (final Item it : itens) {
				if (it.provento && ((horista && vHorDsr != null && it.verba.cod == vHorDsr.cod)
						|| (vHe5 != null && it.verba.cod == vHe5.cod)))
					baseDsr = baseDsr.add(it.valor);
			}
			// dd holds working days, rest days and lost rest days. Example: base 1000, 26 working
			// days, 5 rest days, 1 lost gives 4 paid and DSR = 1000 x 4 / 26 = 153.85.
			final int[] dd = diasDsr(ini, fim, feriados, pr == null ? null : pr.semanasComFalta);
			final int dsrPagos = dd[1] - dd[2];
			if (baseDsr.signum() > 0 && dd[0] > 0 && dsrPagos > 0)
				addSist(itens, sist, "DSR", rot, res, new BigDecimal(dsrPagos),
						arredonda(baseDsr.multiply(new BigDecimal(dsrPagos)).divide(
								new BigDecimal(dd[0]), 10, java.math.RoundingMode.HALF_UP)), true);
			// Non-hourly employees also lose 1/30 of the salary per lost rest day; hourly
			// employees only miss the DSR amount.
			if (!horista && dd[2] > 0) {
				addSist(itens, sist, "DDSR", rot, res, new BigDecimal(dd[2]),
						arredonda(salario.multiply(new BigDecimal(dd[2])).divide(TRINTA, 10, java.math.RoundingMode.HALF_UP)), false);
				res.avisos.add(rot + dd[2] + " DSR perdido(s) por falta na semana: "
						+ "desconto de 1/30 do salário cada um.");
			}
		}
		// An hourly employee with no item and no vacation to pay is left out after a warning.
		if (horista && itens.isEmpty() && pagarFerias.isEmpty()) {
			res.avisos.add(rot + "horista sem horas no período: marque \"Usar ponto\" no cálculo "
					+ "ou lance as horas na verba de horas trabalhadas. Não calculado.");
			return;
		}

		// 5. dependentes / salário família
		int qtdDepIR = 0, qtdDepSF = 0;
		// Counted inline here; dependentes() applies the same rules for the other calculators.
		// Salário-família dependents count when invalid or under 14 on the last day of the month.
		final PreparedStatement psD = con.prepareStatement("SELECT DTNASCDEP, DEPIRDEP, DEPSALFAMDEP, "
				+ "INVALIDODEP FROM RHCOLABORADORDEP WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=?");
		psD.setInt(1, codEmp);
		psD.setInt(2, codFilial);
		psD.setInt(3, c.mat);
		ResultSet rsD = psD.executeQuery();
		while (rsD.next()) {
			if ("S".equals(rsD.getString("DEPIRDEP"))) qtdDepIR++;
			if ("S".equals(rsD.getString("DEPSALFAMDEP"))) {
				final boolean invalido = "S".equals(rsD.getString("INVALIDODEP"));
				if (invalido || idadeEm(rsD.getDate("DTNASCDEP"), fim) < 14) qtdDepSF++;
			}
		}
		rsD.close();
		psD.close();

		// 5b. salário-família: bruto do mês até o teto dos parâmetros
		final BigDecimal brutoSemSF = somaProventos(itens);
		// The ceiling is tested against the gross before salário-família and before vacation pay,
		// which are added afterwards. Above the ceiling nothing is paid.
		BigDecimal sf = ZERO;
		if (qtdDepSF > 0) {
			if (p.vlrSalFam == null || p.tetoSalFam == null) {
				res.avisos.add(rot + "tem dependentes com salário-família, mas os parâmetros não "
						+ "têm o valor/teto.");
			} else if (brutoSemSF.compareTo(p.tetoSalFam) <= 0) {
				// Fixed amount per dependent, for example 60 x 2 = 120.00.
				sf = arredonda(p.vlrSalFam.multiply(new BigDecimal(qtdDepSF)));
				addSist(itens, sist, "SFA", rot, res, new BigDecimal(qtdDepSF), sf, true);
			}
			// acima do teto: sem salário-família neste mês, sem aviso
		}

		// 5c. férias pagas nesta competência: entram nas bases e na pensão
		BigDecimal feriasTrib = ZERO;
		// The average of variable pay covers the 12 months before this competence; feriasTrib
		// receives vacation plus third of each record, without the abono.
		if (!pagarFerias.isEmpty()) {
			final Calendar cm = new GregorianCalendar();
			cm.setTime(ini);
			final BigDecimal media = mediaFerias(codEmp, codFilial, c.mat, c.admissao,
					cm.get(Calendar.MONTH) + 1, cm.get(Calendar.YEAR), res, rot);
			for (final Ferias f : pagarFerias)
				feriasTrib = feriasTrib.add(calculaFerias(itens, sist, res, rot, c, f, salario,
						p, media, codEmp, codFilial, periodo));
		}

		// 6. bases
		final BigDecimal baseInss = base(itens, 'I');
		// Bases are summed after vacation and salário-família items are in, so every item added so
		// far counts according to its verba flags.
		final BigDecimal baseIr = base(itens, 'R');
		final BigDecimal baseFgts = base(itens, 'F');

		BigDecimal inss = ZERO;
		if (encargos && !fInss.isEmpty()) inss = inssProgressivo(baseInss, fInss);
		final Verba vInss = sist.get("INSS");
		// A launched INSS value replaces the calculated one, including a launched zero, which
		// suppresses the INSS item.
		if (vInss != null && lancSist.containsKey(vInss.cod)) inss = lancSist.get(vInss.cod);
		if (inss.signum() > 0) addSist(itens, sist, "INSS", rot, res, BigDecimal.ONE, inss, false);

		BigDecimal pensao = ZERO;
		if (c.percPensao != null && c.percPensao.signum() > 0) {
			// Alimony base is the gross before salário-família plus vacation with third, minus
			// INSS. Example: 3000 + 0 - 250 at 20% gives 550.00.
			final BigDecimal sobre = brutoSemSF.add(feriasTrib).subtract(inss);
			if (sobre.signum() > 0) {
				pensao = arredonda(sobre.multiply(c.percPensao).divide(CEM, 10, java.math.RoundingMode.HALF_UP));
				addSist(itens, sist, "PEN", rot, res, c.percPensao, pensao, false);
			}
		}

		BigDecimal irrf = ZERO;
		BigDecimal baseIrDepois = ZERO;
		if (encargos && !fIrrf.isEmpty() && baseIr.signum() > 0) {
			// irrf receives the already reduced base of proventos; baseIrDepois is what the header
			// row stores.
			irrf = irrf(baseIr, inss, qtdDepIR, pensao, p, fIrrf);
			baseIrDepois = baseIrrf(baseIr, inss, qtdDepIR, pensao, p);
		}
		final Verba vIrrf = sist.get("IRRF");
		// Same replacement rule as INSS: a launched IRRF overrides the calculated value.
		if (vIrrf != null && lancSist.containsKey(vIrrf.cod)) irrf = lancSist.get(vIrrf.cod);
		if (irrf.signum() > 0) addSist(itens, sist, "IRRF", rot, res, BigDecimal.ONE, irrf, false);

		// vale-transporte: desconto no limite percentual dos parâmetros sobre o salário do mês
		if (c.optVT) {
			// Discount is the parameter percent of salCalc, which is the proportional salary or,
			// for hourly employees, the hours paid. Example: 3000 x 6% = 180.00.
			final BigDecimal vt = arredonda(salCalc.multiply(p.percLimVT)
					.divide(CEM, 10, java.math.RoundingMode.HALF_UP));
			if (vt.signum() > 0) {
				addSist(itens, sist, "VT", rot, res, p.percLimVT, vt, false);
				res.avisos.add(rot + "vale-transporte descontado no limite de " + p.percLimVT
						+ "% do salário; ajuste por lançamento se o custo for menor.");
			}
		}

		// adiantamento (ou 1ª quinzena) já pago: vira desconto
		descontaAdiantamento(itens, sist, res, rot, codEmp, codFilial, periodo, c.mat,
				q2 ? TIPO_Q1 : TIPO_ADIANT, q2 ? "DQ1" : "DAD");

		// Added after the bases are summed, so the advance discount placed just above never
		// changes INSS, IRRF or FGTS. The apprentice rate applies to regime AP.
		BigDecimal fgts = ZERO;
		if (encargos) {
			final BigDecimal aliq = "AP".equals(c.regime) ? p.aliqFgtsAprendiz : p.aliqFgts;
			fgts = arredonda(baseFgts.multiply(aliq).divide(CEM, 10, java.math.RoundingMode.HALF_UP));
		}

		// totais e líquido
		BigDecimal prov = ZERO;
		// Totals are summed unrounded and rounded once, so the liquid equals the rounded proventos
		// minus the rounded discounts.
		BigDecimal desc = ZERO;
		for (final Item it : itens) {
			if (it.provento) prov = prov.add(it.valor);
			else desc = desc.add(it.valor);
		}
		prov = arredonda(prov);
		desc = arredonda(desc);
		final BigDecimal liq = prov.subtract(desc);
		// A negative liquid only warns; the row is still written.
		if (liq.signum() < 0) res.avisos.add(rot + "líquido negativo (" + liq + ").");

		// Same insert as gravaColab, kept inline for the monthly path; column order must match the
		// parameter order below.
		final PreparedStatement ps = con.prepareStatement("INSERT INTO RHFOLHACOLAB (CODEMP,CODFILIAL,PERIODO,"
				+ "TIPOFOLHA,MATCOLAB,SALBASEFOLHA,TOTPROVFOLHA,TOTDESCFOLHA,VLRLIQFOLHA,"
				+ "BASEINSSFOLHA,VLRINSSFOLHA,BASEIRRFFOLHA,VLRIRRFFOLHA,BASEFGTSFOLHA,VLRFGTSFOLHA,"
				+ "QTDDEPIRFOLHA,QTDDEPSFFOLHA) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		int i = 1;
		ps.setInt(i++, codEmp); ps.setInt(i++, codFilial); ps.setString(i++, periodo);
		ps.setString(i++, tipo); ps.setInt(i++, c.mat);
		ps.setBigDecimal(i++, salario); ps.setBigDecimal(i++, prov); ps.setBigDecimal(i++, desc);
		ps.setBigDecimal(i++, liq); ps.setBigDecimal(i++, arredonda(baseInss));
		ps.setBigDecimal(i++, inss); ps.setBigDecimal(i++, baseIrDepois);
		ps.setBigDecimal(i++, irrf); ps.setBigDecimal(i++, arredonda(baseFgts));
		ps.setBigDecimal(i++, fgts); ps.setInt(i++, qtdDepIR);
		ps.setInt(i++, qtdDepSF);
		ps.executeUpdate();
		ps.close();

		// itens (agrupa por verba para a chave única)
		final PreparedStatement psI = con.prepareStatement("INSERT INTO RHFOLHAITEM (CODEMP,CODFILIAL,"
				+ "PERIODO,TIPOFOLHA,MATCOLAB,CODEMPVE,CODFILIALVE,CODVERBA,"
				+ "QTDITEMFOLHA,VLRITEMFOLHA,ORIGEMITEMFOLHA,NATITEMFOLHA) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
		// RHFOLHAITEM holds one row per verba, so items with the same code are merged into the
		// first one, which is mutated; LinkedHashMap keeps the order of first appearance.
		final java.util.Map<Integer, Item> agrupa = new LinkedHashMap<>();
		for (final Item it : itens) {
			final Item ja = agrupa.get(it.verba.cod);
			if (ja == null) agrupa.put(it.verba.cod, it);
			else {
				ja.valor = ja.valor.add(it.valor);
				ja.qtd = ja.qtd.add(it.qtd);
			}
		}
		for (final Item it : agrupa.values()) {
			i = 1;
			psI.setInt(i++, codEmp); psI.setInt(i++, codFilial); psI.setString(i++, periodo);
			psI.setString(i++, tipo); psI.setInt(i++, c.mat);
			psI.setInt(i++, codEmp); psI.setInt(i++, codFilial); psI.setInt(i++, it.verba.cod);
			psI.setBigDecimal(i++, it.qtd.setScale(2, java.math.RoundingMode.HALF_UP));
			psI.setBigDecimal(i++, arredonda(it.valor)); psI.setString(i++, it.origem);
			psI.setString(i++, it.provento ? "P" : "D");
			psI.executeUpdate();
		}
		psI.close();

		// Only employees that reach this point are counted in the run totals.
		res.colaboradores++;
		res.totProv = res.totProv.add(prov);
		res.totDesc = res.totDesc.add(desc);
		res.totLiq = res.totLiq.add(liq);
		res.totFgts = res.totFgts.add(fgts);
	}

	/** Soma os proventos já calculados para o colaborador na folha de um tipo. */
	private BigDecimal somaProventos(final int codEmp, final int codFilial, final String periodo,
			final String tipoOrigem, final int mat) throws SQLException {
		// COALESCE guarantees one row, so rs.next() always succeeds and zero is returned when the
		// origin run has nothing. The origin run's state is not checked here.
		final PreparedStatement ps = con.prepareStatement("SELECT COALESCE(SUM(VLRITEMFOLHA),0) "
				+ "FROM RHFOLHAITEM WHERE CODEMP=? AND CODFILIAL=? AND PERIODO=? AND TIPOFOLHA=? "
				+ "AND MATCOLAB=? AND NATITEMFOLHA='P'");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setString(3, periodo);
		ps.setString(4, tipoOrigem);
		ps.setInt(5, mat);
		final ResultSet rs = ps.executeQuery();
		rs.next();
		final BigDecimal v = rs.getBigDecimal(1);
		rs.close();
		ps.close();
		return v;
	}

	/** Abate o adiantamento pago (AD/Q1) como desconto e avisa se a folha
	 *  de origem ainda não fechou (a prévia pode mudar). */
	private void descontaAdiantamento(final List<Item> itens, final Map<String, Verba> sist,
			final Resultado res, final String rot, final int codEmp, final int codFilial,
			final String periodo, final int mat, final String tipoOrigem, final String chave) throws SQLException {
		final BigDecimal pago = somaProventos(codEmp, codFilial, periodo, tipoOrigem, mat);
		// Nothing is discounted when the origin run paid nothing; a negative sum is also ignored.
		if (pago.signum() <= 0) return;
		addSist(itens, sist, chave, rot, res, BigDecimal.ONE, pago, false);
		// The discount is still applied while the origin run is not closed; the warning says the
		// value may change.
		if (!"F".equals(situacao(codEmp, codFilial, periodo, tipoOrigem)))
			res.avisos.add(rot + "a folha de " + descricaoTipo(tipoOrigem).toLowerCase()
					+ " de " + periodo + " ainda não está fechada: o desconto de " + pago
					+ " é da prévia.");
	}

	/** Exige as verbas de sistema usadas por calculadores específicos. */
	private void exigeVerbas(final Map<String, Verba> sist, final String... chaves) throws SQLException {
		// Each key is checked in turn; the first one missing aborts the whole run through the
		// outer rollback.
		for (final String k : chaves)
			if (sist.get(k) == null) throw new SQLException("Falta a verba de sistema \""
					+ k + "\". Rode o Script_GRH_Fase4_Adiantamento.sql.");
	}

	/** Adiantamento salarial: percentual (do colaborador ou dos parâmetros) sobre o
	 *  salário, proporcional aos dias quando admitido no mês. Só para pagamento
	 *  mensal e colaborador marcado para adiantamento. O desconto na mensal usa {@code DAD}. */
	private void calculaAdiantamento(final Resultado res, final Colab c, final int codEmp,
			final int codFilial, final String periodo, final String tipo, final Date ini,
			final Date fim, final java.sql.Date sqlFim, final Param p, final Map<String, Verba> sist)
			throws SQLException {
		// Non-participants and dismissed employees leave before the verba check, so a branch
		// without participants does not need ADS and DAD.
		if (!c.adiantamento || "DE".equals(c.status)) return;
		final String rot = c.mat + " - " + c.nome.trim() + ": ";
		exigeVerbas(sist, "ADS", "DAD");
		if (c.admissao != null && soData(c.admissao).after(fim)) return;
		if (!"M".equals(c.tipoPag)) {
			res.avisos.add(rot + "adiantamento só vale para pagamento mensal; o quinzenal usa"
					+ " a folha de 1ª quinzena.");
			return;
		}
		if (!"AD".equals(c.status) && !"EF".equals(c.status)) {
			res.avisos.add(rot + "situação " + c.status + " não entra no adiantamento.");
			return;
		}
		final BigDecimal salario = salarioVigente(codEmp, codFilial, c.mat, sqlFim);
		if (salario == null || salario.signum() <= 0) {
			res.avisos.add(rot + "sem salário cadastrado: não calculado.");
			return;
		}
		// The employee's own percent wins only when positive; otherwise the parameter percent is
		// used.
		final BigDecimal perc = c.percAdiant != null && c.percAdiant.signum() > 0
				? c.percAdiant : p.percAdiant; // percentual próprio do colaborador ou o dos parâmetros
		if (perc == null || perc.signum() <= 0) {
			res.avisos.add(rot + "sem percentual de adiantamento: não calculado.");
			return;
		}
		final int dias = diasPagosAdmissao(c.admissao == null ? ini : c.admissao, ini, fim);
		// Example: salary 3000, admitted with 20 days left gives 2000, at 40% an advance of
		// 800.00.
		final BigDecimal base = dias >= 30 ? salario : valorDias(salario, dias);
		final BigDecimal valor = arredonda(base.multiply(perc)
				.divide(CEM, 10, java.math.RoundingMode.HALF_UP));
		final List<Item> itens = new ArrayList<>();
		itens.add(item(sist.get("ADS"), perc, valor, true, "C"));
		// No taxes or discounts: the value is both total and liquid, bases are zero and dependents
		// are not counted.
		gravaColab(res, codEmp, codFilial, periodo, tipo, c.mat, salario, itens,
				valor, ZERO, valor, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, 0, 0);
	}

	/** Folha de 1ª quinzena: salário proporcional dos dias 1 a 15, sem encargos.
	 *  Admitido na 1ª quinzena recebe do dia da admissão. */
	private void calculaPrimeiraQuinzena(final Resultado res, final Colab c, final int codEmp,
			final int codFilial, final String periodo, final String tipo, final Date ini,
			final Date fim, final java.sql.Date sqlFim, final Map<String, Verba> sist)
			throws SQLException {
		// Only fortnightly employees; dismissed employees are skipped silently before the verba
		// check.
		if (!"Q".equals(c.tipoPag) || "DE".equals(c.status)) return;
		final String rot = c.mat + " - " + c.nome.trim() + ": ";
		exigeVerbas(sist, "Q1S", "DQ1");
		if (!"AD".equals(c.status) && !"EF".equals(c.status)) {
			res.avisos.add(rot + "situação " + c.status + " não entra na 1ª quinzena.");
			return;
		}
		int diaIni = 1;
		// Admission after the first day moves the start to the admission day.
		if (c.admissao != null && soData(c.admissao).after(ini)) {
			final Calendar ca = new GregorianCalendar();
			ca.setTime(c.admissao);
			diaIni = ca.get(Calendar.DAY_OF_MONTH);
		}
		if (diaIni > 15) return; // admitido depois do dia 15: nada a pagar na 1ª quinzena
		final BigDecimal salario = salarioVigente(codEmp, codFilial, c.mat, sqlFim);
		if (salario == null || salario.signum() <= 0) {
			res.avisos.add(rot + "sem salário cadastrado: não calculado.");
			return;
		}
		// Inclusive count up to day 15. Example: admitted on the 10th gives 6 days, so salary 3000
		// pays 600.00.
		final int dias = 15 - diaIni + 1;
		final BigDecimal valor = valorDias(salario, dias);
		final List<Item> itens = new ArrayList<>();
		itens.add(item(sist.get("Q1S"), new BigDecimal(dias), valor, true, "C"));
		gravaColab(res, codEmp, codFilial, periodo, tipo, c.mat, salario, itens,
				valor, ZERO, valor, ZERO, ZERO, ZERO, ZERO, ZERO, ZERO, 0, 0);
	}

	// ---------------------------------------------------------------- avos/meses

	/** Anos completos de serviço entre a admissão e a data de referência. */
	public static int anosCompletos(final Date admissao, final Date ref) {
		final Calendar a = new GregorianCalendar();
		a.setTime(soData(admissao));
		final Calendar r = new GregorianCalendar();
		r.setTime(soData(ref));
		// Same birthday rule as idadeEm on noon-normalized dates, floored at zero when the
		// reference precedes the admission.
		int anos = r.get(Calendar.YEAR) - a.get(Calendar.YEAR);
		if (r.get(Calendar.MONTH) < a.get(Calendar.MONTH)
				|| (r.get(Calendar.MONTH) == a.get(Calendar.MONTH)
				&& r.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH))) anos--;
		return Math.max(0, anos);
	}

	/** Dias de aviso prévio: 30 mais 3 por ano completo, até 90. */
	public static int diasAvisoPrevio(final int anosCompletos) {
		// Example: 5 complete years give 30 + 15 = 45 days; 20 years would give 90 after the cap.
		return Math.min(90, 30 + 3 * anosCompletos);
	}

	private static Date somaMeses(final Date d, final int n) {
		final Calendar c = new GregorianCalendar();
		c.setTime(soData(d));
		// Calendar.add clamps the day to the target month length, so the 31st plus one month lands
		// on the last day of a shorter month.
		c.add(Calendar.MONTH, n);
		return c.getTime();
	}

	/** Meses entre duas datas: meses de calendário completos, mais um se a fração
	 *  restante tiver 15 dias ou mais (máximo 12). */
	public static int mesesProporcionais(final Date inicio, final Date fim) {
		final Date s = soData(inicio);
		final Date e = soData(fim);
		if (e.before(s)) return 0;
		int meses = 0;
		// With the day after the end, a period from the 1st to the last day of any month ends
		// exactly one month after its start and counts as full.
		final Date diaSeguinte = somaDias(e, 1); // fim de fevereiro completa o mês
		while (meses < 13 && !somaMeses(s, meses + 1).after(diaSeguinte)) meses++;
		// Inclusive days left after the full months. Example: start on the 10th, end on the 28th
		// four months later gives 4 full months plus 19 days, so 5 months.
		final int dias = (int) Math.round((e.getTime() - somaMeses(s, meses).getTime()) / 86400000.0) + 1;
		if (dias >= 15) meses++;
		return Math.min(12, meses);
	}

	/** Período de férias vencidas: dias pendentes e se paga em dobro. */
	private static class PerVenc {
		/**
		 * Days still owed for one completed acquisitive period; dobro doubles their value in
		 * calculaRescisao.
		 */
		int dias;
		boolean dobro;
	}

	/** Rescisões com data na competência, por matrícula. */
	private Map<Integer, Resc> lerRescisoes(final int codEmp, final int codFilial, final java.sql.Date ini,
			final java.sql.Date fim) throws SQLException {
		final Map<Integer, Resc> r = new HashMap<>();
		// Ordered by sequence and stored by matricula, so when one employee has several
		// terminations in the month the highest sequence wins.
		final PreparedStatement ps = con.prepareStatement("SELECT MATCOLAB, SEQRESC, DTRESC, TIPORESC, "
				+ "AVISORESC, DIASFERVENCRESC, SALDOFGTSRESC FROM RHRESCISAO WHERE CODEMP=? AND CODFILIAL=? "
				+ "AND DTRESC BETWEEN ? AND ? ORDER BY SEQRESC");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setDate(3, ini);
		ps.setDate(4, fim);
		final ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			final Resc resc = new Resc();
			resc.seq = rs.getInt(2);
			resc.dtResc = soData(rs.getDate(3));
			// Null type defaults to SJC and null notice to I, indenizado.
			resc.tipo = rs.getString(4) == null ? "SJC" : rs.getString(4).trim();
			resc.aviso = rs.getString(5) == null ? "I" : rs.getString(5).trim();
			// getObject tells a null column apart from zero, which getInt would return for both.
			resc.diasFerVenc = rs.getObject(6) == null ? null : Integer.valueOf(rs.getInt(6));
			resc.saldoFgts = rs.getBigDecimal(7);
			r.put(rs.getInt(1), resc);
		}
		rs.close();
		ps.close();
		return r;
	}

	private boolean temRescisao(final int codEmp, final int codFilial, final int mat,
			final java.sql.Date ini, final java.sql.Date fim) throws SQLException {
		// Count over the whole competence range; any termination in the month makes the monthly
		// run skip the employee.
		final PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM RHRESCISAO "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND DTRESC BETWEEN ? AND ?");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		ps.setDate(4, ini);
		ps.setDate(5, fim);
		final ResultSet rs = ps.executeQuery();
		rs.next();
		final boolean r = rs.getInt(1) > 0;
		rs.close();
		ps.close();
		return r;
	}

	/** Férias vencidas por período aquisitivo completo, apuradas pela aba Férias.
	 *  Período sem registro só conta como pendente se for o último. */
	private List<PerVenc> feriasVencidas(final int codEmp, final int codFilial, final int mat,
			final Date admissao, final Date dtResc, final Resultado res, final String rot) throws SQLException {
		final List<PerVenc> r = new ArrayList<>();
		// One acquisitive period per completed year of service, from the admission anniversary to
		// the day before the next one.
		final int n = anosCompletos(admissao, dtResc);
		int semRegistro = 0;
		for (int k = 1; k <= n; k++) {
			final Date pIni = somaMeses(admissao, 12 * (k - 1));
			final Date pFim = somaDias(somaMeses(admissao, 12 * k), -1);
			// Days taken are gozo plus abono of records with situation G whose acquisitive start
			// falls inside the period.
			final PreparedStatement ps = con.prepareStatement("SELECT COALESCE(SUM(COALESCE(DIASGOZO,0)"
					+ "+COALESCE(DIASABONO,0)),0), COUNT(*) FROM RHFERIAS WHERE CODEMP=? AND CODFILIAL=? "
					+ "AND MATCOLAB=? AND SITFERIAS='G' AND DTINIAQUIS BETWEEN ? AND ?");
			ps.setInt(1, codEmp);
			ps.setInt(2, codFilial);
			ps.setInt(3, mat);
			ps.setDate(4, new java.sql.Date(pIni.getTime()));
			ps.setDate(5, new java.sql.Date(pFim.getTime()));
			final ResultSet rs = ps.executeQuery();
			rs.next();
			final int tomados = rs.getInt(1);
			final int registros = rs.getInt(2);
			rs.close();
			ps.close();
			final int pend;
			// A period with no record counts as 30 pending days only if it is the last complete
			// one; earlier ones are treated as already taken and only counted for the warning.
			if (registros == 0) {
				pend = k == n ? 30 : 0;
				if (k < n) semRegistro++;
			} else pend = Math.max(0, 30 - tomados);
			if (pend > 0) {
				final PerVenc pv = new PerVenc();
				pv.dias = pend;
				// Doubled when the termination falls more than 12 months after the period ended.
				pv.dobro = soData(dtResc).after(somaMeses(pFim, 12));
				r.add(pv);
				if (pv.dobro)
					res.avisos.add(rot + "férias do período aquisitivo iniciado em "
							+ new SimpleDateFormat("dd/MM/yyyy").format(pIni)
							+ " venceram há mais de 12 meses: pagas em dobro (art. 137 da CLT); confira.");
			}
		}
		if (semRegistro > 0)
			res.avisos.add(rot + semRegistro + " período(s) aquisitivo(s) completo(s) sem registro na aba "
					+ "Férias foram considerados já gozados. Se houver férias vencidas, informe os dias na rescisão.");
		return r;
	}

	/** FGTS gravado nas folhas do colaborador, exceto as de rescisão. */
	private BigDecimal depositosFgts(final int codEmp, final int codFilial, final int mat) throws SQLException {
		// Sums FGTS of every non-termination run of the employee across all periods, 13th salary
		// runs included.
		final PreparedStatement ps = con.prepareStatement("SELECT COALESCE(SUM(VLRFGTSFOLHA),0) "
				+ "FROM RHFOLHACOLAB WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND TIPOFOLHA<>?");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		ps.setString(4, TIPO_RESCISAO);
		final ResultSet rs = ps.executeQuery();
		rs.next();
		final BigDecimal v = rs.getBigDecimal(1);
		rs.close();
		ps.close();
		return v;
	}

	/** Rescisão: saldo de salário, aviso prévio, 13º proporcional, férias vencidas e
	 *  proporcionais com 1/3, INSS/IRRF do saldo e do 13º em separado, FGTS do mês e
	 *  multa do FGTS (gravada em RHRESCISAO, fora do líquido). */
	private void calculaRescisao(final Resultado res, final Colab c, final Resc r, final int codEmp,
			final int codFilial, final String periodo, final String tipo, final Date ini, final Date fim,
			final Param p, final List<Faixa> fInss, final List<Faixa> fIrrf, final Map<String, Verba> sist)
			throws SQLException {
		final String rot = c.mat + " - " + c.nome.trim() + ": ";
		final Date d = soData(r.dtResc);
		final java.sql.Date sqlD = new java.sql.Date(d.getTime());
		final String tp = r.tipo;
		final boolean jc = "JC".equals(tp);
		// SJC, RI and ACO are terminations by the employer; PED and JC are not and get no
		// indemnified notice.
		final boolean empregador = "SJC".equals(tp) || "RI".equals(tp) || "ACO".equals(tp);
		if (c.admissao == null || soData(c.admissao).after(d)) {
			res.avisos.add(rot + "a data da rescisão é anterior à admissão: não calculado.");
			return;
		}
		// Null regime is accepted here, unlike the status checks, which are not repeated for
		// terminations.
		if (c.regime != null && !"CL".equals(c.regime) && !"AP".equals(c.regime)) {
			res.avisos.add(rot + "regime " + c.regime + ": rescisão não é calculada nesta versão.");
			return;
		}
		if ("H".equals(c.tipoPag)) {
			res.avisos.add(rot + "horista não é calculado nesta versão.");
			return;
		}
		// Every key is required before any amount is computed; a missing one throws and rolls back
		// the whole run.
		for (final String k : new String[]{"SAL", "AVP", "FVE", "FPR", "TFRE", "DAVP", "I13", "R13", "D13"})
			if (sist.get(k) == null) throw new SQLException("Faltam as verbas de sistema da rescisão ("
					+ k + "). Rode o Script_GRH_Fase4_Rescisao.sql.");
		// Salary and dependents are taken at the termination date, not at the end of the month.
		final BigDecimal salario = salarioVigente(codEmp, codFilial, c.mat, sqlD);
		if (salario == null || salario.signum() <= 0) {
			res.avisos.add(rot + "sem salário cadastrado: não calculado.");
			return;
		}
		final Date adm = soData(c.admissao);
		final int ano = anoDe(d);
		final int mes = mesDe(d);
		final int[] dep = dependentes(codEmp, codFilial, c.mat, d);
		final List<Item> itens = new ArrayList<>();

		// saldo de salário: dias do mês até a rescisão (mês de 30 dias)
		final Calendar cd = new GregorianCalendar();
		cd.setTime(d);
		// The last day of a month counts as day 30, so a termination on the 28th of February or
		// the 31st pays a full month.
		final boolean ultimoDia = cd.get(Calendar.DAY_OF_MONTH) == cd.getActualMaximum(Calendar.DAY_OF_MONTH);
		final int diaFim = ultimoDia ? 30 : Math.min(30, cd.get(Calendar.DAY_OF_MONTH));
		int diaIni = 1;
		if (adm.after(ini)) {
			final Calendar ca = new GregorianCalendar();
			ca.setTime(adm);
			diaIni = Math.min(30, ca.get(Calendar.DAY_OF_MONTH));
		}
		// Example: termination on the 20th pays 20 days, or 16 when admitted on the 5th of the
		// same month; unpaid absences up to the termination date are then subtracted.
		int diasSaldo = Math.max(0, diaFim - diaIni + 1);
		diasSaldo = Math.max(0, diasSaldo
				- diasAfastadoNaoRemunerado(codEmp, codFilial, c.mat, ini, d, res, rot, new HashSet<>()));
		final BigDecimal salCalc = diasSaldo >= 30 ? salario : valorDias(salario, diasSaldo);
		BigDecimal tribSaldo = ZERO;
		if (diasSaldo > 0) {
			itens.add(item(sist.get("SAL"), new BigDecimal(diasSaldo), salCalc, true, "C"));
			// tribSaldo is the INSS, IRRF and FGTS base of the balance: salary days plus the
			// larger addition.
			tribSaldo = salCalc;
			BigDecimal insal = ZERO;
			if (c.grauInsal != null && !"0".equals(c.grauInsal) && p.salMinimo != null) {
				final BigDecimal perc = "1".equals(c.grauInsal) ? new BigDecimal("10")
						: ("2".equals(c.grauInsal) ? new BigDecimal("20") : new BigDecimal("40"));
				insal = valorDias(p.salMinimo.multiply(perc).divide(CEM, 10, java.math.RoundingMode.HALF_UP), diasSaldo);
			}
			final BigDecimal peric = c.periculoso
					? arredonda(salCalc.multiply(new BigDecimal("30")).divide(CEM, 10, java.math.RoundingMode.HALF_UP))
					: ZERO;
			// periculosidade e insalubridade não se acumulam; vale a maior
			if (peric.signum() > 0 && peric.compareTo(insal) >= 0) {
				addSist(itens, sist, "PER", rot, res, BigDecimal.ONE, peric, true);
				tribSaldo = tribSaldo.add(peric);
			} else if (insal.signum() > 0) {
				addSist(itens, sist, "INS", rot, res, BigDecimal.ONE, insal, true);
				tribSaldo = tribSaldo.add(insal);
			}
		}

		// aviso prévio sobre a remuneração (parte fixa + média das variáveis)
		final BigDecimal baseFixa = salario.add(adicionalCheio(c, salario, p));
		// Average of variable pay over the 12 months before the termination month; it enters
		// notice, due vacation and proportional vacation but not the salary balance.
		final BigDecimal media = mediaFerias(codEmp, codFilial, c.mat, c.admissao, mes, ano, res, rot);
		final BigDecimal baseRem = baseFixa.add(media);
		final int anosServ = anosCompletos(adm, d);
		final int diasAviso = diasAvisoPrevio(anosServ);
		int diasProj = 0;
		BigDecimal vAviso = ZERO;
		final boolean avisoInd = "I".equals(r.aviso);
		// Indemnified notice applies only to employer terminations. Example: remuneration 3000 and
		// 45 days give 4500.00; in ACO half, 2250.00 with quantity 22.5, and the projection uses
		// 22 days through integer division.
		if (empregador && avisoInd) {
			// acordo (ACO): metade do aviso indenizado
			final boolean meio = "ACO".equals(tp);
			vAviso = valorDias(baseRem, diasAviso);
			BigDecimal qtd = new BigDecimal(diasAviso);
			if (meio) {
				vAviso = arredonda(vAviso.multiply(new BigDecimal("0.5")));
				qtd = qtd.divide(new BigDecimal(2), 1, java.math.RoundingMode.HALF_UP);
			}
			diasProj = meio ? diasAviso / 2 : diasAviso;
			itens.add(item(sist.get("AVP"), qtd, vAviso, true, "C"));
		} else if (empregador && "D".equals(r.aviso)) {
			// With notice D no notice item is written and the projection stays at the termination
			// date.
			res.avisos.add(rot + "aviso prévio dispensado/não cumprido pelo empregador: sem verba de aviso.");
		} else if ("PED".equals(tp) && "D".equals(r.aviso)) {
			// pedido de demissão sem cumprir o aviso: desconto de 30 dias
			final BigDecimal descAviso = valorDias(baseFixa, 30);
			// A resignation without serving notice discounts 30 days of the fixed base only,
			// without the variable average.
			itens.add(item(sist.get("DAVP"), new BigDecimal(30), descAviso, false, "C"));
		} else if (avisoInd && !empregador) {
			// Any other combination with notice I, PED or JC, is ignored with a warning.
			res.avisos.add(rot + "aviso prévio indenizado não se aplica a este tipo de rescisão: ignorado.");
		}
		// data projetada pelo aviso indenizado
		final Date dProj = somaDias(d, diasProj);

		// 13º proporcional até a data projetada (não há na justa causa)
		BigDecimal v13 = ZERO;
		BigDecimal prim = ZERO;
		// Without just cause the 13th counts avos up to the projected date; when the projection
		// crosses into the next year, avos of the year end and of the new year up to the
		// projection are added.
		if (!jc) {
			final int anoProj = anoDe(dProj);
			final boolean cruza = anoProj > ano;
			int avos13 = avosAte(c.admissao, ano,
					cruza ? soData(java.sql.Date.valueOf(ano + "-12-31")) : dProj,
					afastamentosNaoRemunerados(codEmp, codFilial, c.mat, ano));
			if (cruza) {
				avos13 += avosAte(c.admissao, anoProj, dProj,
						afastamentosNaoRemunerados(codEmp, codFilial, c.mat, anoProj));
				res.avisos.add(rot + "a projeção do aviso prévio passa para " + anoProj
						+ ": o 13º inclui os avos de " + anoProj + " (confira se o 13º de " + ano
						+ " já foi pago).");
			}
			if (avos13 > 0) {
				// First month of the average is the admission month for admissions during the
				// year, otherwise January.
				final int primeiroMes = adm.after(new GregorianCalendar(ano, 0, 1, 12, 0, 0).getTime())
						? mesDe(adm) : 1;
				final BigDecimal media13 = mediaVariaveis(codEmp, codFilial, c.mat, ano, mes, primeiroMes, res, rot);
				// Example: salary 3000 with no average and 7 avos gives 3000 x 7 / 12 = 1750.00.
				v13 = arredonda(salario.add(media13).multiply(new BigDecimal(avos13))
						.divide(new BigDecimal(12), 10, java.math.RoundingMode.HALF_UP));
				itens.add(item(sist.get("D13"), new BigDecimal(avos13), v13, true, "C"));
				final Verba vP13 = sist.get("P13");
				if (vP13 != null) {
					// First installment paid in 1P runs of the termination year is discounted as
					// A13; it is skipped when P13 is not registered.
					prim = primeiraParcelaPaga(codEmp, codFilial, c.mat, ano, vP13);
					if (prim.signum() > 0) addSist(itens, sist, "A13", rot, res, BigDecimal.ONE, prim, false);
				}
			}
		}

		// férias vencidas: dias informados na rescisão ou apurados pela aba Férias
		final List<PerVenc> venc;
		// Days informed on the termination override the Férias tab; zero means none, and informed
		// days are never doubled.
		if (r.diasFerVenc != null) {
			venc = new ArrayList<>();
			if (r.diasFerVenc > 0) {
				final PerVenc pv = new PerVenc();
				pv.dias = r.diasFerVenc;
				venc.add(pv);
			}
		} else venc = feriasVencidas(codEmp, codFilial, c.mat, adm, d, res, rot);
		int diasVenc = 0;
		BigDecimal vVenc = ZERO;
		for (final PerVenc pv : venc) {
			// Example: remuneration 3000 and 10 days give 1000.00, or 2000.00 when the period is
			// doubled.
			final BigDecimal v = valorDias(baseRem, pv.dias);
			vVenc = vVenc.add(pv.dobro ? v.multiply(new BigDecimal(2)) : v);
			diasVenc += pv.dias;
		}
		if (vVenc.signum() > 0) itens.add(item(sist.get("FVE"), new BigDecimal(diasVenc), vVenc, true, "C"));
		// férias proporcionais do período aquisitivo em curso (não há na justa causa)
		BigDecimal vProp = ZERO;
		if (!jc) {
			// Start of the acquisitive period in progress, counted in months to the projected
			// date.
			final Date inicioAq = somaMeses(adm, 12 * anosServ);
			final int meses = mesesProporcionais(inicioAq, dProj);
			if (meses > 0) {
				// Example: remuneration 3000 and 5 months give 1250.00.
				vProp = arredonda(baseRem.multiply(new BigDecimal(meses))
						.divide(new BigDecimal(12), 10, java.math.RoundingMode.HALF_UP));
				itens.add(item(sist.get("FPR"), new BigDecimal(meses), vProp, true, "C"));
			}
		}
		// One third over due plus proportional vacation, doubled amounts included.
		final BigDecimal vTerco = umTerco(vVenc.add(vProp));
		if (vTerco.signum() > 0) itens.add(item(sist.get("TFRE"), BigDecimal.ONE, vTerco, true, "C"));

		// INSS, pensão e IRRF: saldo de salário e 13º em separado
		BigDecimal inss = ZERO;
		BigDecimal inss13 = ZERO;
		// INSS is computed separately on the balance and on the 13th; notice and vacation amounts
		// are in neither base.
		if (!fInss.isEmpty()) {
			inss = inssProgressivo(tribSaldo, fInss);
			inss13 = inssProgressivo(v13, fInss);
		}
		BigDecimal penSaldo = ZERO;
		BigDecimal pen13 = ZERO;
		if (c.percPensao != null && c.percPensao.signum() > 0) {
			if (tribSaldo.subtract(inss).signum() > 0)
				penSaldo = arredonda(tribSaldo.subtract(inss).multiply(c.percPensao)
						.divide(CEM, 10, java.math.RoundingMode.HALF_UP));
			if (v13.subtract(inss13).signum() > 0)
				pen13 = arredonda(v13.subtract(inss13).multiply(c.percPensao)
						.divide(CEM, 10, java.math.RoundingMode.HALF_UP));
			res.avisos.add(rot + "pensão alimentícia calculada só sobre saldo de salário e 13º; se a decisão "
					+ "judicial incluir aviso, férias ou multa, lance a diferença.");
		}
		// Same 13th IRRF rule as calculaDecimo: without regraMensal13 only the dependent deduction
		// is kept.
		Param p13 = p;
		if (!p.regraMensal13) {
			p13 = new Param();
			p13.dedDepIR = p.dedDepIR;
		}
		BigDecimal irrf = ZERO;
		BigDecimal irrf13 = ZERO;
		BigDecimal baseIrDepois = ZERO;
		if (!fIrrf.isEmpty()) {
			if (tribSaldo.signum() > 0) {
				irrf = irrf(tribSaldo, inss, dep[0], penSaldo, p, fIrrf);
				// The stored IRRF base is the sum of the two separate bases.
				baseIrDepois = baseIrDepois.add(baseIrrf(tribSaldo, inss, dep[0], penSaldo, p));
			}
			if (v13.signum() > 0) {
				irrf13 = irrf(v13, inss13, dep[0], pen13, p13, fIrrf);
				baseIrDepois = baseIrDepois.add(baseIrrf(v13, inss13, dep[0], pen13, p13));
			}
		}
		if (inss.signum() > 0) addSist(itens, sist, "INSS", rot, res, BigDecimal.ONE, inss, false);
		if (inss13.signum() > 0) addSist(itens, sist, "I13", rot, res, BigDecimal.ONE, inss13, false);
		if (penSaldo.add(pen13).signum() > 0)
			addSist(itens, sist, "PEN", rot, res, c.percPensao, penSaldo.add(pen13), false);
		if (irrf.signum() > 0) addSist(itens, sist, "IRRF", rot, res, BigDecimal.ONE, irrf, false);
		if (irrf13.signum() > 0) addSist(itens, sist, "R13", rot, res, BigDecimal.ONE, irrf13, false);

		// FGTS do mês: saldo, aviso indenizado e o 13º que não foi pago na 1ª parcela
		final BigDecimal aliq = "AP".equals(c.regime) ? p.aliqFgtsAprendiz : p.aliqFgts;
		// FGTS base is the balance, the indemnified notice and the part of the 13th not already
		// paid in the first installment. Example: 13th 1750 with 1500 already paid adds 250.
		final BigDecimal baseFgts = arredonda(tribSaldo.add(vAviso).add(v13.subtract(prim).max(ZERO)));
		final BigDecimal fgts = arredonda(baseFgts.multiply(aliq).divide(CEM, 10, java.math.RoundingMode.HALF_UP));
		// multa: 40% na dispensa sem justa causa e na rescisão indireta, 20% no acordo
		final BigDecimal aliqMulta = "SJC".equals(tp) || "RI".equals(tp) ? new BigDecimal("40")
				: ("ACO".equals(tp) ? new BigDecimal("20") : ZERO);
		BigDecimal baseMulta = ZERO;
		BigDecimal multa = ZERO;
		// Fine of 40% for SJC and RI, 20% for ACO, nothing otherwise. The statement balance, when
		// informed, replaces the sum of recorded deposits plus this month's FGTS. Example: 10000 x
		// 40% gives 4000.00.
		if (aliqMulta.signum() > 0) {
			if (r.saldoFgts != null) baseMulta = r.saldoFgts;
			else {
				baseMulta = depositosFgts(codEmp, codFilial, c.mat).add(fgts);
				res.avisos.add(rot + "multa do FGTS calculada sobre os depósitos das folhas do sistema ("
						+ baseMulta + "); informe o saldo do extrato do FGTS na rescisão para o valor correto.");
			}
			multa = arredonda(baseMulta.multiply(aliqMulta).divide(CEM, 10, java.math.RoundingMode.HALF_UP));
		}
		// The fine is stored on the termination record, outside the items and the liquid;
		// apagaCalculo clears it by competence before a recalculation.
		final PreparedStatement psR = con.prepareStatement("UPDATE RHRESCISAO SET PERIODOCALCRESC=?, "
				+ "BASEMULTAFGTSRESC=?, VLRMULTAFGTSRESC=? WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? "
				+ "AND SEQRESC=?");
		psR.setString(1, periodo);
		psR.setBigDecimal(2, baseMulta);
		psR.setBigDecimal(3, multa);
		psR.setInt(4, codEmp);
		psR.setInt(5, codFilial);
		psR.setInt(6, c.mat);
		psR.setInt(7, r.seq);
		psR.executeUpdate();
		psR.close();

		// Both an advance and a first fortnight paid this month are discounted.
		descontaAdiantamento(itens, sist, res, rot, codEmp, codFilial, periodo, c.mat, TIPO_ADIANT, "DAD");
		descontaAdiantamento(itens, sist, res, rot, codEmp, codFilial, periodo, c.mat, TIPO_Q1, "DQ1");

		// totais e líquido
		BigDecimal prov = ZERO;
		BigDecimal desc = ZERO;
		for (final Item it : itens) {
			if (it.provento) prov = prov.add(it.valor);
			else desc = desc.add(it.valor);
		}
		prov = arredonda(prov);
		desc = arredonda(desc);
		final BigDecimal liq = prov.subtract(desc);
		if (liq.signum() < 0)
			res.avisos.add(rot + "líquido negativo (" + liq + "): os descontos passam do valor da rescisão.");
		if (multa.signum() > 0)
			res.avisos.add(rot + "multa do FGTS de " + multa + " a recolher pelo empregador (não entra no líquido).");
		// Stored INSS base is balance plus 13th, and taxes are stored as the sum of the two
		// separate calculations.
		gravaColab(res, codEmp, codFilial, periodo, tipo, c.mat, salario, itens, prov, desc, liq,
				arredonda(tribSaldo.add(v13)), inss.add(inss13), baseIrDepois, irrf.add(irrf13), baseFgts, fgts,
				dep[0], dep[1]);
	}

	/** Dias do gozo que caem entre ini e fim (inclusive). */
	public static int diasGozoNoMes(final Date gi, final Date gf, final Date ini, final Date fim) {
		final Date g1 = soData(gi);
		final Date g2 = soData(gf);
		final Date m1 = soData(ini);
		final Date m2 = soData(fim);
		// Clips the gozo to the month; no overlap gives zero, otherwise inclusive days. Example:
		// gozo from the 20th to the 8th of the next month gives 12 days in a 31-day month.
		final Date de = g1.before(m1) ? m1 : g1;
		final Date ate = g2.after(m2) ? m2 : g2;
		if (ate.before(de)) return 0;
		return (int) Math.round((ate.getTime() - de.getTime()) / 86400000.0) + 1;
	}

	/** Dias de férias no mês em base 30: o mês inteiro de gozo conta 30. */
	public static int diasFeriasDoMes(final Date gi, final Date gf, final Date ini, final Date fim) {
		final int d = diasGozoNoMes(gi, gf, ini, fim);
		final int diasMes = (int) Math.round((soData(fim).getTime() - soData(ini).getTime()) / 86400000.0) + 1;
		// A month fully in gozo counts 30 even with 28 or 31 real days; otherwise the real days,
		// at most 30.
		return d >= diasMes ? 30 : Math.min(d, 30);
	}

	/** Valor de dias sobre uma base mensal de 30 dias. */
	public static BigDecimal valorDias(final BigDecimal baseMensal, final int dias) {
		// Example: monthly 3000 and 16 days gives 1600.00.
		return arredonda(baseMensal.multiply(new BigDecimal(dias)).divide(TRINTA, 10, java.math.RoundingMode.HALF_UP));
	}

	public static BigDecimal umTerco(final BigDecimal v) {
		// Example: 1000 gives 333.33.
		return arredonda(v.divide(new BigDecimal("3"), 10, java.math.RoundingMode.HALF_UP));
	}

	private static Date somaDias(final Date d, final int n) {
		final Calendar c = new GregorianCalendar();
		c.setTime(soData(d));
		c.add(Calendar.DATE, n);
		return c.getTime();
	}

	private static int anoDe(final Date d) {
		final Calendar c = new GregorianCalendar();
		c.setTime(d);
		return c.get(Calendar.YEAR);
	}

	/** Lê as férias do colaborador com gozo no mês ou pagas nesta competência.
	 *  Sem competência de pagamento válida, vale o mês de início do gozo. */
	private List<Ferias> lerFerias(final int codEmp, final int codFilial, final int mat,
			final Date ini, final Date fim, final String periodo) throws SQLException {
		final List<Ferias> r = new ArrayList<>();
		// Cancelled records and records without a gozo start are never read; ordering follows the
		// gozo start.
		final PreparedStatement ps = con.prepareStatement("SELECT SEQFERIAS, DTINIAQUIS, DTFIMAQUIS, "
				+ "DTINIGOZO, DTFIMGOZO, DIASGOZO, DIASABONO, PERIODOPAGFERIAS "
				+ "FROM RHFERIAS WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? "
				+ "AND SITFERIAS<>'C' AND DTINIGOZO IS NOT NULL ORDER BY DTINIGOZO, SEQFERIAS");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		final ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			final Ferias f = new Ferias();
			f.seq = rs.getInt(1);
			f.aquisIni = rs.getDate(2);
			f.aquisFim = rs.getDate(3);
			f.gozoIni = soData(rs.getDate(4));
			f.diasAbono = rs.getInt(7);
			final int dg = rs.getInt(6);
			// The gozo end comes from the column or from start plus the stored days minus one; a
			// record with neither is skipped.
			if (rs.getDate(5) != null) f.gozoFim = soData(rs.getDate(5));
			else if (dg > 0) f.gozoFim = somaDias(f.gozoIni, dg - 1);
			else continue; // sem fim nem dias de gozo: fica de fora
			// Stored gozo days win over the span of dates; calculaFerias warns when they differ.
			f.diasGozo = dg > 0 ? dg
					: (int) Math.round((f.gozoFim.getTime() - f.gozoIni.getTime()) / 86400000.0) + 1;
			final String pp = rs.getString(8) == null ? "" : rs.getString(8).trim();
			// Accepts only month 01 to 12 followed by four digits; otherwise the month and year of
			// the gozo start are used.
			f.periodoPag = pp.matches("(0[1-9]|1[0-2])[0-9]{4}") ? pp
					: String.format("%02d%04d", mesDe(f.gozoIni), anoDe(f.gozoIni));
			// sem gozo no mês e paga em outra competência: fica de fora
			if (diasGozoNoMes(f.gozoIni, f.gozoFim, ini, fim) <= 0
					&& !periodo.equals(f.periodoPag)) continue;
			// Kept when the gozo overlaps the month or the payment competence is this period.
			r.add(f);
		}
		rs.close();
		ps.close();
		return r;
	}

	private static void addDias(final Set<Date> conj, final Date de, final Date ate) {
		Date d = soData(de);
		final Date fimD = soData(ate);
		// Inclusive range of noon-normalized days; an end before the start adds nothing.
		while (!d.after(fimD)) {
			conj.add(d);
			d = somaDias(d, 1);
		}
	}

	/** Média mensal das verbas que participam das férias nos 12 meses anteriores à
	 *  competência (a partir da admissão, se posterior), pelas folhas MS/Q2 gravadas.
	 *  Avisa quando faltam folhas no período. */
	private BigDecimal mediaFerias(final int codEmp, final int codFilial, final int mat,
			final Date admissao, final int mes, final int ano,
			final Resultado res, final String rot) throws SQLException {
		// Months become an index year x 12 + month. The window is the 12 months ending the month
		// before the competence, starting no earlier than the admission month.
		final int fimJanela = ano * 12 + mes - 1;
		int iniJanela = fimJanela - 11;
		if (admissao != null) iniJanela = Math.max(iniJanela, anoDe(admissao) * 12 + mesDe(admissao));
		// Example: competence month 3 with admission in month 10 of the previous year gives months
		// 10, 11, 12, 1 and 2, so the divisor is 5.
		if (fimJanela < iniJanela) return ZERO; // admitido na própria competência
		final int divisor = fimJanela - iniJanela + 1;
		// SQL fragment turning the MMYYYY PERIODO into the same month index; the alias is
		// substituted by String.format.
		final String ym = "(CAST(SUBSTRING(%1$s.PERIODO FROM 3 FOR 4) AS INTEGER) * 12 "
				+ "+ CAST(SUBSTRING(%1$s.PERIODO FROM 1 FOR 2) AS INTEGER)) BETWEEN ? AND ?";
		PreparedStatement ps = con.prepareStatement("SELECT COALESCE(SUM(I.VLRITEMFOLHA),0) "
				+ "FROM RHFOLHAITEM I JOIN RHVERBA V ON V.CODEMP=I.CODEMPVE AND V.CODFILIAL=I.CODFILIALVE "
				+ "AND V.CODVERBA=I.CODVERBA WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.MATCOLAB=? "
				+ "AND I.TIPOFOLHA IN ('MS','Q2') AND I.NATITEMFOLHA='P' AND V.PARTICFERIAS='S' "
				+ "AND " + String.format(ym, "I"));
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		ps.setInt(4, iniJanela);
		ps.setInt(5, fimJanela);
		ResultSet rs = ps.executeQuery();
		rs.next();
		final BigDecimal soma = rs.getBigDecimal(1);
		rs.close();
		ps.close();
		// The count of stored runs only decides the warning; the divisor stays the number of
		// months in the window.
		ps = con.prepareStatement("SELECT COUNT(*) FROM RHFOLHACOLAB F "
				+ "WHERE F.CODEMP=? AND F.CODFILIAL=? AND F.MATCOLAB=? AND F.TIPOFOLHA IN ('MS','Q2') "
				+ "AND " + String.format(ym, "F"));
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		ps.setInt(4, iniJanela);
		ps.setInt(5, fimJanela);
		rs = ps.executeQuery();
		rs.next();
		final int mesesComFolha = rs.getInt(1);
		rs.close();
		ps.close();
		if (mesesComFolha < divisor)
			res.avisos.add(rot + "histórico de folhas mensais incompleto (" + mesesComFolha
					+ " de " + divisor + " meses): a média das variáveis nas férias pode estar subestimada.");
		return soma.signum() == 0 ? ZERO
				: soma.divide(new BigDecimal(divisor), 10, java.math.RoundingMode.HALF_UP);
	}

	/** Adicional do mês cheio (insalubridade ou periculosidade, vale o maior),
	 *  base das férias e das verbas da rescisão. */
	private BigDecimal adicionalCheio(final Colab c, final BigDecimal salario, final Param p) {
		BigDecimal insal = ZERO;
		// Full-month values, not proportional to days, with the same grade rule as the monthly
		// path.
		if (c.grauInsal != null && !"0".equals(c.grauInsal) && p.salMinimo != null) {
			final BigDecimal perc = "1".equals(c.grauInsal) ? new BigDecimal("10")
					: ("2".equals(c.grauInsal) ? new BigDecimal("20") : new BigDecimal("40"));
			insal = arredonda(p.salMinimo.multiply(perc).divide(CEM, 10, java.math.RoundingMode.HALF_UP));
		}
		final BigDecimal peric = c.periculoso
				? arredonda(salario.multiply(new BigDecimal("30")).divide(CEM, 10, java.math.RoundingMode.HALF_UP)) : ZERO;
		// periculosidade e insalubridade não se acumulam; vale a maior
		return peric.max(insal);
	}

	/** Calcula o pagamento das férias do colaborador neste mês e grava os valores em
	 *  RHFERIAS. Alerta o que o fluxo não cobre. */
	private BigDecimal calculaFerias(final List<Item> itens, final Map<String, Verba> sist, final Resultado res,
			final String rot, final Colab c, final Ferias f, final BigDecimal salario,
			final Param p, final BigDecimal media, final int codEmp, final int codFilial,
			final String periodo) throws SQLException {
		final Date g = f.gozoIni;
		// Inclusive span of the gozo dates, used only for the warning below.
		int dSpan = (int) Math.round((f.gozoFim.getTime() - f.gozoIni.getTime()) / 86400000.0) + 1;
		// These checks only warn; the payment is calculated anyway.
		if (f.diasGozo != dSpan)
			res.avisos.add(rot + "férias: os dias de gozo (" + f.diasGozo + ") diferem do período "
					+ "informado (" + dSpan + " dias); o pagamento usa " + f.diasGozo + " dias.");
		if (f.diasGozo + f.diasAbono > 30)
			res.avisos.add(rot + "férias: gozo + abono passam de 30 dias (" + (f.diasGozo + f.diasAbono) + ").");
		if (f.diasAbono > 10)
			res.avisos.add(rot + "férias: o abono pecuniário não pode passar de 1/3 das férias "
					+ "(10 dias); informado " + f.diasAbono + ".");
		if (f.diasGozo < 5)
			res.avisos.add(rot + "férias: gozo de menos de 5 dias não é permitido (art. 134 da CLT).");
		// início na sexta, sábado, domingo, em feriado ou nos 2 dias antes de feriado: só aviso
		final Calendar cg = new GregorianCalendar();
		cg.setTime(g);
		final int dow = cg.get(Calendar.DAY_OF_WEEK);
		// Holidays of the start day and the two following days, used for the start-date warning.
		final Set<Date> fer = lerFeriados(codEmp, new java.sql.Date(g.getTime()),
				new java.sql.Date(somaDias(g, 2).getTime()));
		if (dow == Calendar.FRIDAY || dow == Calendar.SATURDAY || dow == Calendar.SUNDAY
				|| fer.contains(somaDias(g, 1)) || fer.contains(somaDias(g, 2)) || fer.contains(g))
			res.avisos.add(rot + "férias: o gozo não pode começar nos 2 dias que antecedem "
					+ "feriado ou repouso semanal (art. 134, §3º, da CLT).");
		if (f.aquisFim != null) {
			if (g.before(soData(f.aquisFim)))
				res.avisos.add(rot + "férias: o gozo começa antes do fim do período aquisitivo.");
			final Calendar conc = new GregorianCalendar();
			conc.setTime(soData(f.aquisFim));
			conc.add(Calendar.MONTH, 12);
			if (f.gozoFim.after(conc.getTime()))
				res.avisos.add(rot + "férias: terminam depois do período concessivo (12 meses após o "
						+ "aquisitivo); confira o pagamento em dobro (art. 137 da CLT), que não é calculado.");
		}

		final boolean hor = "H".equals(c.tipoPag);
		// base das férias: parte fixa (salário + adicional cheio; para horista, a média
		// das horas) mais a média das variáveis
		final BigDecimal baseFixa = hor ? media
				: salario.add(adicionalCheio(c, salario, p));
		// Example: salary 3000, no addition, average 300 and 30 days give FER 3000.00, MFER 300.00
		// and TFER 1100.00.
		final BigDecimal vFer = valorDias(baseFixa, f.diasGozo);
		final BigDecimal vMedia = !hor && media.signum() > 0
				? valorDias(media, f.diasGozo) : ZERO;
		final BigDecimal vTerco = umTerco(vFer.add(vMedia));
		BigDecimal vAbono = ZERO;
		BigDecimal vTercoAbono = ZERO;
		// Abono uses fixed base plus average for monthly employees. Example: 3300 and 10 days give
		// 1100.00 plus a third of 366.67.
		if (f.diasAbono > 0) {
			vAbono = valorDias(hor ? baseFixa : baseFixa.add(media), f.diasAbono);
			vTercoAbono = umTerco(vAbono);
		}
		final BigDecimal qtdDias = new BigDecimal(f.diasGozo);
		addSist(itens, sist, "FER", rot, res, qtdDias, vFer, true);
		if (vMedia.signum() > 0) addSist(itens, sist, "MFER", rot, res, qtdDias, vMedia, true);
		addSist(itens, sist, "TFER", rot, res, BigDecimal.ONE, vTerco, true);
		if (vAbono.signum() > 0) {
			addSist(itens, sist, "ABO", rot, res, new BigDecimal(f.diasAbono), vAbono, true);
			addSist(itens, sist, "TABO", rot, res, BigDecimal.ONE, vTercoAbono, true);
		}
		// Stores the amounts with the competence; apagaCalculo clears them when this competence is
		// recalculated.
		final PreparedStatement ps = con.prepareStatement("UPDATE RHFERIAS SET PERIODOCALCFERIAS=?, "
				+ "VLRFERIAS=?, VLRMEDIAFERIAS=?, VLRTERCOFERIAS=?, VLRABONOFERIAS=?, "
				+ "VLRTERCOABONOFERIAS=? WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND SEQFERIAS=?");
		ps.setString(1, periodo);
		ps.setBigDecimal(2, vFer);
		ps.setBigDecimal(3, vMedia);
		ps.setBigDecimal(4, vTerco);
		ps.setBigDecimal(5, vAbono);
		ps.setBigDecimal(6, vTercoAbono);
		ps.setInt(7, codEmp);
		ps.setInt(8, codFilial);
		ps.setInt(9, c.mat);
		ps.setInt(10, f.seq);
		ps.executeUpdate();
		ps.close();
		// Abono and its third are left out of the returned amount.
		return vFer.add(vMedia).add(vTerco); // férias com 1/3, que entram na base da pensão
	}

	private static int mesDe(final Date d) {
		final Calendar c = new GregorianCalendar();
		c.setTime(d);
		// Calendar months start at zero, so one is added to give 1 to 12.
		return c.get(Calendar.MONTH) + 1;
	}

	/** Avos de 13º no ano: 1/12 por mês com 15 ou mais dias trabalhados,
	 *  descontados os afastamentos não remunerados. */
	public static int avos(final Date admissao, final int ano, final List<Date[]> afastNaoRem) {
		return avosAte(admissao, ano, null, afastNaoRem);
	}

	/** Avos de 13º no ano contados até uma data limite (inclusive); null conta o ano todo. */
	public static int avosAte(final Date admissao, final int ano,
			final Date ateData, final List<Date[]> afastNaoRem) {
		int n = 0;
		final Date limite;
		if (ateData != null) {
			final Calendar cl = new GregorianCalendar();
			cl.setTime(ateData);
			// The limit is moved to noon so it compares consistently with the month dates built at
			// noon.
			cl.set(Calendar.HOUR_OF_DAY, 12);
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MILLISECOND, 0);
			limite = cl.getTime();
		} else limite = null;
		for (int m = 0; m < 12; m++) {
			final Calendar c = new GregorianCalendar(ano, m, 1, 12, 0, 0);
			final Date primeiro = c.getTime();
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			final Date ultimo = c.getTime();
			if (limite != null) {
				if (limite.before(primeiro)) continue;
				// A limit inside the month counts days from the later of admission and the 1st up
				// to the limit; a limit on the last day counts the full month.
				if (limite.before(ultimo)) { /* mês parcial */
					final Date inicio = admissao == null ? primeiro
							: (soData(admissao).after(primeiro) ? soData(admissao) : primeiro);
					if (soData(admissao == null ? primeiro : admissao).after(limite)) continue;
					int dias = (int) Math.round((limite.getTime() - inicio.getTime()) / 86400000.0) + 1;
					if (afastNaoRem != null)
						for (final Date[] a : afastNaoRem) {
							final Date de = a[0].after(inicio) ? a[0] : inicio;
							final Date ate = a[1].before(limite) ? a[1] : limite;
							if (!ate.before(de))
								dias -= (int) Math.round((ate.getTime() - de.getTime()) / 86400000.0) + 1;
						}
					// Fifteen or more days in the month, after unpaid absences, earn one avo.
					if (dias >= 15) n++;
					continue;
				}
			}
			// Months ending before the admission earn nothing.
			if (admissao != null && soData(admissao).after(ultimo)) continue;
			final Date inicio = admissao == null ? primeiro
					: (soData(admissao).after(primeiro) ? soData(admissao) : primeiro);
			// Example: admitted on the 17th of a 31-day month gives 15 days and one avo; admitted
			// on the 18th gives 14 days and none.
			int dias = (int) Math.round((ultimo.getTime() - inicio.getTime()) / 86400000.0) + 1;
			if (afastNaoRem != null)
				for (final Date[] a : afastNaoRem) {
					final Date de = a[0].after(inicio) ? a[0] : inicio;
					final Date ate = a[1].before(ultimo) ? a[1] : ultimo;
					if (!ate.before(de)) dias -= (int) Math.round((ate.getTime() - de.getTime()) / 86400000.0) + 1;
				}
			if (dias >= 15) n++;
		}
		return n;
	}

	/** Períodos do colaborador que cortam avos de 13º no ano. */
	private List<Date[]> afastamentosNaoRemunerados(final int codEmp, final int codFilial,
			final int mat, final int ano) throws SQLException {
		final List<Date[]> r = new ArrayList<>();
		final PreparedStatement ps = con.prepareStatement("SELECT DTINIAFAST, DTFIMAFAST "
				+ "FROM RHAFASTAMENTO WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? "
				+ "AND REMUNERADOAFAST<>'S' AND DTINIAFAST<=? AND (DTFIMAFAST IS NULL OR DTFIMAFAST>=?)");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		// Absences overlapping the year; an open end is closed at the year's last day. Starts are
		// not clipped here; avosAte clips them per month.
		ps.setDate(4, java.sql.Date.valueOf(ano + "-12-31"));
		ps.setDate(5, java.sql.Date.valueOf(ano + "-01-01"));
		final ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			final Date a = soData(rs.getDate(1));
			final Date b = rs.getDate(2) == null
					? soData(java.sql.Date.valueOf(ano + "-12-31")) : soData(rs.getDate(2));
			r.add(new Date[]{a, b});
		}
		rs.close();
		ps.close();
		return r;
	}

	/** {dependentes de IR, dependentes de salário-família} do colaborador na data. */
	private int[] dependentes(final int codEmp, final int codFilial, final int mat, final Date fim) throws SQLException {
		int ir = 0;
		int sf = 0;
		final PreparedStatement ps = con.prepareStatement("SELECT DTNASCDEP, DEPIRDEP, "
				+ "DEPSALFAMDEP, INVALIDODEP FROM RHCOLABORADORDEP "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=?");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		final ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			if ("S".equals(rs.getString(2))) ir++;
			// Salário-família dependents count when invalid or under 14 on the given date.
			if ("S".equals(rs.getString(3))
					&& ("S".equals(rs.getString(4)) || idadeEm(rs.getDate(1), fim) < 14)) sf++;
		}
		rs.close();
		ps.close();
		return new int[]{ir, sf};
	}

	/** Média das variáveis do 13º: proventos das folhas MS/Q2 do ano em verbas marcadas
	 *  {@code CALC13SAL}, antes de {@code mesPeriodo}, divididos pelos meses desde
	 *  {@code primeiroMes}. Avisa se faltam folhas no período. */
	private BigDecimal mediaVariaveis(final int codEmp, final int codFilial, final int mat,
			final int ano, final int mesPeriodo, final int primeiroMes,
			final Resultado res, final String rot) throws SQLException {
		// Two-digit month strings compare in the same order as the numbers, so month < mesPeriodo
		// keeps only earlier months of the year.
		final String mm = String.format("%02d", mesPeriodo);
		PreparedStatement ps = con.prepareStatement("SELECT COALESCE(SUM(I.VLRITEMFOLHA),0) FROM RHFOLHAITEM I "
				+ "JOIN RHVERBA V ON V.CODEMP=I.CODEMPVE AND V.CODFILIAL=I.CODFILIALVE AND V.CODVERBA=I.CODVERBA "
				+ "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.MATCOLAB=? AND I.TIPOFOLHA IN ('MS','Q2') "
				+ "AND SUBSTRING(I.PERIODO FROM 3 FOR 4)=? AND SUBSTRING(I.PERIODO FROM 1 FOR 2)<? "
				+ "AND I.NATITEMFOLHA='P' AND V.CALC13SAL='S'");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		ps.setString(4, String.valueOf(ano));
		ps.setString(5, mm);
		ResultSet rs = ps.executeQuery();
		rs.next();
		final BigDecimal soma = rs.getBigDecimal(1);
		rs.close();
		ps.close();
		ps = con.prepareStatement("SELECT COUNT(*) FROM RHFOLHACOLAB "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND TIPOFOLHA IN ('MS','Q2') "
				+ "AND SUBSTRING(PERIODO FROM 3 FOR 4)=? AND SUBSTRING(PERIODO FROM 1 FOR 2)<?");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		ps.setString(4, String.valueOf(ano));
		ps.setString(5, mm);
		rs = ps.executeQuery();
		rs.next();
		final int mesesComFolha = rs.getInt(1);
		rs.close();
		ps.close();
		// Months from primeiroMes up to the month before mesPeriodo, at least 1. Example: 13th in
		// month 12 with admission before the year gives 11.
		final int divisor = Math.max(1, mesPeriodo - primeiroMes);
		if (mesesComFolha < divisor)
			res.avisos.add(rot + "histórico de folhas mensais incompleto (" + mesesComFolha
					+ " de " + divisor + " meses): a média das variáveis do 13º pode estar subestimada.");
		return soma.signum() == 0 ? ZERO
				: soma.divide(new BigDecimal(divisor), 10, java.math.RoundingMode.HALF_UP);
	}

	/** Valor já pago de uma verba na primeira parcela do ano (para abater na segunda). */
	private BigDecimal primeiraParcelaPaga(final int codEmp, final int codFilial, final int mat,
			final int ano, final Verba v) throws SQLException {
		// Sums every row of the verba in 1P runs of that year, whatever its nature.
		final PreparedStatement ps = con.prepareStatement("SELECT COALESCE(SUM(VLRITEMFOLHA),0) "
				+ "FROM RHFOLHAITEM WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? "
				+ "AND TIPOFOLHA=? AND SUBSTRING(PERIODO FROM 3 FOR 4)=? AND CODVERBA=?");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		ps.setString(4, TIPO_13_1);
		ps.setString(5, String.valueOf(ano));
		ps.setInt(6, v.cod);
		final ResultSet rs = ps.executeQuery();
		rs.next();
		final BigDecimal r = rs.getBigDecimal(1);
		rs.close();
		ps.close();
		return r;
	}

	/** Calcula o 13º do colaborador na folha 1P (metade do valor proporcional aos avos)
	 *  ou 2P (valor integral dos avos menos a 1ª parcela). A regra do IRRF do 13º vem
	 *  dos parâmetros da folha. */
	private void calculaDecimo(final Resultado res, final Colab c, final int codEmp, final int codFilial,
			final String periodo, final String tipo, final Date fim, final java.sql.Date sqlFim,
			final Param p, final List<Faixa> fInss, final List<Faixa> fIrrf,
			final java.util.Map<String, Verba> sist) throws SQLException {
		final String rot = c.mat + " - " + c.nome.trim() + ": ";
		final boolean primeira = TIPO_13_1.equals(tipo);
		final int ano = Integer.parseInt(periodo.substring(2, 6));
		final int mesPer = Integer.parseInt(periodo.substring(0, 2));
		if (c.admissao != null && soData(c.admissao).after(fim)) return;
		if ("DE".equals(c.status)) {
			res.avisos.add(rot + "demitido: o 13º proporcional vai na folha do tipo Rescisão.");
			return;
		}
		if (!"AD".equals(c.status) && !"EF".equals(c.status)) {
			res.avisos.add(rot + "situação " + c.status + " não entra no cálculo do 13º nesta versão.");
			return;
		}
		if (c.regime != null && !"CL".equals(c.regime) && !"AP".equals(c.regime)) {
			res.avisos.add(rot + "regime " + c.regime + ": 13º não é calculado nesta versão.");
			return;
		}
		final boolean hor = "H".equals(c.tipoPag);
		final Verba vP13 = sist.get("P13");
		final Verba vD13 = sist.get("D13");
		final Verba vA13 = sist.get("A13");
		if (vP13 == null || vD13 == null || vA13 == null)
			throw new SQLException("Faltam as verbas de sistema do 13º (P13, D13 e A13). Rode o Script_GRH_Fase4.sql.");

		final BigDecimal salario = salarioVigente(codEmp, codFilial, c.mat, sqlFim);
		if (salario == null || salario.signum() <= 0) {
			res.avisos.add(rot + "sem salário cadastrado: não calculado.");
			return;
		}
		// Avos of the whole calendar year, minus unpaid absences; zero skips the employee.
		final int avos = avos(c.admissao, ano, afastamentosNaoRemunerados(codEmp, codFilial, c.mat, ano));
		if (avos == 0) {
			res.avisos.add(rot + "sem avos de 13º no ano: não calculado.");
			return;
		}
		// Avos over 12 kept with 10 decimals, for example 9 avos give 0.75.
		final BigDecimal fatorAvos = new BigDecimal(avos).divide(new BigDecimal(12), 10, java.math.RoundingMode.HALF_UP);
		final BigDecimal aliqFgts = "AP".equals(c.regime) ? p.aliqFgtsAprendiz : p.aliqFgts;
		final List<Item> itens = new ArrayList<>();
		BigDecimal desc = ZERO;
		BigDecimal baseInss = ZERO;
		BigDecimal inss = ZERO;
		BigDecimal baseIrDepois = ZERO;
		BigDecimal irrf = ZERO;
		final int[] dep = dependentes(codEmp, codFilial, c.mat, fim);
		final BigDecimal prov, baseFgts;
		if (primeira) {
			BigDecimal baseP = salario;
			if (hor) { // horista: a base é a média das variáveis do ano
				final int pm = c.admissao != null && soData(c.admissao).after(
						new GregorianCalendar(ano, 0, 1, 12, 0, 0).getTime()) ? mesDe(c.admissao) : 1;
				baseP = mediaVariaveis(codEmp, codFilial, c.mat, ano, mesPer, pm, res, rot);
				if (baseP.signum() == 0) {
					res.avisos.add(rot + "horista sem histórico de horas para a média do 13º: não calculado.");
					return;
				}
			}
			// First installment is half the base times the avos factor. Example: 3000 and 9 avos
			// give 1125.00, with no INSS or IRRF and FGTS on the whole amount.
			prov = arredonda(baseP.multiply(new BigDecimal("0.5")).multiply(fatorAvos));
			itens.add(item(vP13, new BigDecimal(avos), prov, true, "C"));
			baseFgts = prov; // a 1ª parcela já tem FGTS
		} else {
			final int primeiroMes = c.admissao != null && soData(c.admissao).after(
					new GregorianCalendar(ano, 0, 1, 12, 0, 0).getTime()) ? mesDe(c.admissao) : 1;
			final BigDecimal media = mediaVariaveis(codEmp, codFilial, c.mat, ano, mesPer, primeiroMes, res, rot);
			if (hor && media.signum() == 0) {
				res.avisos.add(rot + "horista sem histórico de horas para a média do 13º: não calculado.");
				return;
			}
			// Second installment is the full value of the avos; hourly employees use only the
			// average.
			final BigDecimal total = arredonda((hor ? ZERO : salario).add(media).multiply(fatorAvos));
			prov = total;
			itens.add(item(vD13, new BigDecimal(avos), total, true, "C"));
			// The first installment paid is discounted as A13; when none is found only a warning
			// is given.
			final BigDecimal primeiraParcela = primeiraParcelaPaga(codEmp, codFilial, c.mat, ano, vP13);
			if (primeiraParcela.signum() == 0)
				res.avisos.add(rot + "1ª parcela do 13º não encontrada neste ano: nada foi descontado como adiantamento.");
			else itens.add(item(vA13, BigDecimal.ONE, primeiraParcela, false, "C"));
			final boolean encargos = c.regime == null || "CL".equals(c.regime) || "AP".equals(c.regime);
			baseInss = total;
			if (encargos && !fInss.isEmpty()) inss = inssProgressivo(total, fInss);
			BigDecimal pensao = ZERO;
			if (c.percPensao != null && c.percPensao.signum() > 0) {
				final BigDecimal sobre = total.subtract(inss);
				if (sobre.signum() > 0)
					pensao = arredonda(sobre.multiply(c.percPensao).divide(CEM, 10, java.math.RoundingMode.HALF_UP));
			}
			Param p13 = p;
			if (!p.regraMensal13) {
				p13 = new Param();
				p13.dedDepIR = p.dedDepIR;
			}
			if (encargos && !fIrrf.isEmpty()) {
				irrf = irrf(total, inss, dep[0], pensao, p13, fIrrf);
				baseIrDepois = baseIrrf(total, inss, dep[0], pensao, p13);
			}
			if (inss.signum() > 0) addSist(itens, sist, "INSS", rot, res, BigDecimal.ONE, inss, false);
			if (pensao.signum() > 0) addSist(itens, sist, "PEN", rot, res, c.percPensao, pensao, false);
			if (irrf.signum() > 0) addSist(itens, sist, "IRRF", rot, res, BigDecimal.ONE, irrf, false);
			// FGTS sobre o 13º, descontada a 1ª parcela (que já teve FGTS)
			baseFgts = total.subtract(primeiraParcela);
		}
		// In the second installment the FGTS base excludes the first installment. Example: total
		// 3000 and first 1500 give a base of 1500 and 120.00 at 8%.
		final BigDecimal fgts = arredonda(baseFgts.multiply(aliqFgts)
				.divide(CEM, 10, java.math.RoundingMode.HALF_UP));

		BigDecimal totDesc = ZERO;
		// Proventos are only the P13 or D13 amount; every other item is a discount.
		for (final Item it : itens) if (!it.provento) totDesc = totDesc.add(it.valor);
		desc = arredonda(totDesc);
		final BigDecimal liq = prov.subtract(desc);
		if (liq.signum() < 0) res.avisos.add(rot + "líquido negativo (" + liq + ").");

		gravaColab(res, codEmp, codFilial, periodo, tipo, c.mat, salario, itens, prov, desc, liq,
				baseInss, inss, baseIrDepois, irrf, baseFgts, fgts, dep[0], dep[1]);
	}

	/** Persiste o RHFOLHACOLAB + itens do colaborador e soma nos totais do resultado. */
	private void gravaColab(final Resultado res, final int codEmp, final int codFilial,
			final String periodo, final String tipo, final int mat, final BigDecimal salario,
			final List<Item> itens, final BigDecimal prov, final BigDecimal desc, final BigDecimal liq,
			final BigDecimal baseInss, final BigDecimal inss, final BigDecimal baseIrDepois,
			final BigDecimal irrf, final BigDecimal baseFgts, final BigDecimal fgts,
			final int qtdDepIR, final int qtdDepSF) throws SQLException {
		// Shared insert for the advance, first fortnight, 13th and termination paths; callers pass
		// totals already calculated.
		final PreparedStatement ps = con.prepareStatement("INSERT INTO RHFOLHACOLAB (CODEMP,CODFILIAL,PERIODO,"
				+ "TIPOFOLHA,MATCOLAB,SALBASEFOLHA,TOTPROVFOLHA,TOTDESCFOLHA,VLRLIQFOLHA,"
				+ "BASEINSSFOLHA,VLRINSSFOLHA,BASEIRRFFOLHA,VLRIRRFFOLHA,BASEFGTSFOLHA,VLRFGTSFOLHA,"
				+ "QTDDEPIRFOLHA,QTDDEPSFFOLHA) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		int i = 1;
		ps.setInt(i++, codEmp); ps.setInt(i++, codFilial); ps.setString(i++, periodo);
		ps.setString(i++, tipo); ps.setInt(i++, mat);
		ps.setBigDecimal(i++, salario); ps.setBigDecimal(i++, prov); ps.setBigDecimal(i++, desc);
		ps.setBigDecimal(i++, liq); ps.setBigDecimal(i++, arredonda(baseInss));
		ps.setBigDecimal(i++, inss); ps.setBigDecimal(i++, baseIrDepois);
		ps.setBigDecimal(i++, irrf); ps.setBigDecimal(i++, arredonda(baseFgts));
		ps.setBigDecimal(i++, fgts); ps.setInt(i++, qtdDepIR);
		ps.setInt(i++, qtdDepSF);
		ps.executeUpdate();
		ps.close();

		final PreparedStatement psI = con.prepareStatement("INSERT INTO RHFOLHAITEM (CODEMP,CODFILIAL,"
				+ "PERIODO,TIPOFOLHA,MATCOLAB,CODEMPVE,CODFILIALVE,CODVERBA,"
				+ "QTDITEMFOLHA,VLRITEMFOLHA,ORIGEMITEMFOLHA,NATITEMFOLHA) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
		// Same merge by verba code as the monthly path: one row per verba, the first item mutated,
		// order of first appearance.
		final java.util.Map<Integer, Item> agrupa = new LinkedHashMap<>();
		for (final Item it : itens) {
			final Item ja = agrupa.get(it.verba.cod);
			if (ja == null) agrupa.put(it.verba.cod, it);
			else {
				ja.valor = ja.valor.add(it.valor);
				ja.qtd = ja.qtd.add(it.qtd);
			}
		}
		for (final Item it : agrupa.values()) {
			i = 1;
			psI.setInt(i++, codEmp); psI.setInt(i++, codFilial); psI.setString(i++, periodo);
			psI.setString(i++, tipo); psI.setInt(i++, mat);
			psI.setInt(i++, codEmp); psI.setInt(i++, codFilial); psI.setInt(i++, it.verba.cod);
			psI.setBigDecimal(i++, it.qtd.setScale(2, java.math.RoundingMode.HALF_UP));
			psI.setBigDecimal(i++, arredonda(it.valor)); psI.setString(i++, it.origem);
			psI.setString(i++, it.provento ? "P" : "D");
			psI.executeUpdate();
		}
		psI.close();

		res.colaboradores++;
		res.totProv = res.totProv.add(prov);
		res.totDesc = res.totDesc.add(desc);
		res.totLiq = res.totLiq.add(liq);
		res.totFgts = res.totFgts.add(fgts);
	}

	private static final BigDecimal ONE = BigDecimal.ONE;

	private static Item item(final Verba v, final BigDecimal qtd, final BigDecimal valor,
			final boolean provento, final String origem) {
		final Item it = new Item();
		it.verba = v;
		it.qtd = qtd;
		it.valor = valor;
		it.provento = provento;
		it.origem = origem;
		return it;
	}

	private void addSist(final List<Item> itens, final java.util.Map<String, Verba> sist,
			final String chave, final String rot, final Resultado res,
			final BigDecimal qtd, final BigDecimal valor, final boolean provento) {
		// A missing system verba only warns and drops the value, so it enters neither the bases
		// nor the totals.
		final Verba v = sist.get(chave);
		if (v == null) {
			res.avisos.add(rot + "não há verba de sistema \"" + chave + "\" cadastrada: valor "
					+ valor + " não foi lançado.");
			return;
		}
		itens.add(item(v, qtd, valor, provento, "C"));
	}

	private BigDecimal somaProventos(final List<Item> itens) {
		BigDecimal t = ZERO;
		for (final Item it : itens) if (it.provento) t = t.add(it.valor);
		return t;
	}

	/** Soma a base de incidência (INSS 'I', IRRF 'R', FGTS 'F') dos itens. */
	private BigDecimal base(final List<Item> itens, final char tipo) {
		BigDecimal t = ZERO;
		for (final Item it : itens) {
			boolean inc = tipo == 'I' ? it.verba.inss : tipo == 'R' ? it.verba.ir : it.verba.fgts;
			// Discounts with the flag lower the base. Example: salary 3000 and an absence discount
			// of 100, both with INSS, give 2900; a negative sum becomes zero.
			if (inc) t = it.provento ? t.add(it.valor) : t.subtract(it.valor);
		}
		return t.signum() < 0 ? ZERO : t;
	}

	/** Incorpora os lançamentos do período: folha mensal e 2ª quinzena leem
	 *  {@code TIPOOPER} 0, os demais tipos leem 9. INSS/IRRF lançados substituem o
	 *  calculado; verba de sistema com CARACTERISTICA '0' não aceita lançamento. */
	private void lancamentos(final List<Item> itens, final Resultado res, final String rot,
			final int codEmp, final int codFilial, final int mat, final String periodo,
			final String tipo, final BigDecimal salario, final BigDecimal valorHora,
			final java.util.Map<String, Verba> sist, final Map<Integer, BigDecimal> lancSist) throws SQLException {
		// MS and Q2 read operation 0, any other type reads 9.
		final String tipoOper = (TIPO_MENSAL.equals(tipo) || TIPO_Q2.equals(tipo)) ? "0" : "9";
		final PreparedStatement ps = con.prepareStatement("SELECT L.VERBA, L.VALOR, V.DESCVERBA, "
				+ "V.CARACTERISTICA, V.VALOR AS VLRVERBA, V.IR, V.INSS, V.FGTS "
				+ "FROM RHLANCAMENTO L, RHVERBA V "
				+ "WHERE L.CODEMP=? AND L.CODFILIAL=? AND L.MATCOLAB=? AND L.PERIODO=? AND L.TIPOOPER=? "
				+ "AND V.CODEMP=L.CODEMPVE AND V.CODFILIAL=L.CODFILIALVE AND V.CODVERBA=L.VERBA");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		ps.setString(4, periodo);
		ps.setString(5, tipoOper);
		final ResultSet rs = ps.executeQuery();
		final Set<Integer> codigosSistema = new HashSet<>();
		// Codes of every system verba, used to reject launches on verbas the system calculates.
		for (final Verba v : sist.values()) codigosSistema.add(v.cod);
		while (rs.next()) {
			final Verba v = new Verba();
			v.cod = rs.getInt("VERBA");
			v.desc = rs.getString("DESCVERBA");
			v.carac = rs.getString("CARACTERISTICA");
			v.valor = rs.getBigDecimal("VLRVERBA") == null ? ZERO : rs.getBigDecimal("VLRVERBA");
			v.ir = "S".equals(rs.getString("IR"));
			v.inss = "S".equals(rs.getString("INSS"));
			v.fgts = "S".equals(rs.getString("FGTS"));
			final BigDecimal fator = rs.getBigDecimal("VALOR") == null ? ZERO : rs.getBigDecimal("VALOR");

			// INSS/IRRF lançados sobrepõem o calculado
			if ((sist.get("INSS") != null && v.cod == sist.get("INSS").cod)
					|| (sist.get("IRRF") != null && v.cod == sist.get("IRRF").cod)) {
				// Launched INSS or IRRF goes to lancSist instead of the item list; if launched
				// twice, the last one read wins.
				lancSist.put(v.cod, arredonda(fator));
				continue;
			}
			final String c = v.carac == null ? "0" : v.carac.trim();
			if (codigosSistema.contains(v.cod) && "0".equals(c)) {
				res.avisos.add(rot + "lançamento da verba de sistema " + v.cod + " ignorado"
						+ " (ela é calculada pelo sistema).");
				continue;
			}
			// Modes 1 to 3 are proventos and 4 to 6 discounts.
			final boolean provento = "1".equals(c) || "2".equals(c) || "3".equals(c);
			// 1/4 = valor informado; 2/5 = horas informadas sobre valor-hora;
			// 3/6 = percentual sobre o salário
			BigDecimal qtd;
			BigDecimal valor;
			if ("1".equals(c) || "4".equals(c)) {
				qtd = ONE;
				valor = fator;
			} else if ("2".equals(c) || "5".equals(c)) {
				// Hours times the hourly rate times one plus the verba's percent. Example: 10
				// hours, rate 10 and 50% give 150.00.
				final BigDecimal acresc = v.valor.signum() > 0
						? ONE.add(v.valor.divide(CEM, 10, java.math.RoundingMode.HALF_UP)) : ONE;
				qtd = fator;
				valor = fator.multiply(valorHora).multiply(acresc);
			} else if ("3".equals(c) || "6".equals(c)) {
				// A launched percent of zero or less falls back to the verba's registered percent;
				// the value applies to the full salary, not the proportional one.
				final BigDecimal perc = fator.signum() > 0 ? fator : v.valor;
				valor = salario.multiply(perc).divide(CEM, 10, java.math.RoundingMode.HALF_UP);
				qtd = perc;
			} else {
				// Mode 0 or any unknown code is rejected with a warning.
				res.avisos.add(rot + "verba " + v.cod + " (" + v.desc + ") é fixa e não aceita lançamento.");
				continue;
			}
			itens.add(item(v, qtd, arredonda(valor), provento, "L"));
		}
		rs.close();
		ps.close();
	}

	/** Faltas e semanas com falta apuradas pelo ponto (para o DSR). */
	private static class PontoRes {

		int faltas = 0;
		/**
		 * Mondays of weeks with a missing day, compared by diasDsr against the Monday of each rest
		 * day.
		 */
		Set<Date> semanasComFalta = new HashSet<>();
	}

	/** Segunda-feira da semana da data. */
	public static Date segundaDaSemana(final Date d) {
		return PontoCalc.segundaDaSemana(d);
	}

	/** {dias úteis, dias de DSR (domingos/feriados), DSR perdidos} do intervalo;
	 *  o DSR só se perde na semana onde houve dia útil faltado. */
	public static int[] diasDsr(final Date ini, final Date fim, final Set<Date> feriados,
			final Set<Date> semanasComFalta) {
		int uteis = 0;
		int dsr = 0;
		int perdidos = 0;
		final Calendar d = new GregorianCalendar();
		d.setTime(soData(ini));
		final Date ultimo = soData(fim);
		while (!d.getTime().after(ultimo)) {
			final Date dia = d.getTime();
			if (d.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
					|| (feriados != null && feriados.contains(dia))) {
				// Sundays and holidays are rest days, a holiday on a Sunday counts once, and
				// Saturdays count as working days. Example: a 30-day month with 4 Sundays and one
				// weekday holiday gives 25 working and 5 rest days.
				dsr++;
				if (semanasComFalta != null
						&& semanasComFalta.contains(segundaDaSemana(dia))) perdidos++;
			} else uteis++;
			d.add(Calendar.DATE, 1);
		}
		return new int[]{uteis, dsr, perdidos};
	}

	/** Lança horas normais (horista), extras de 50%/100% e faltas a partir das
	 *  marcações do ponto no período. */
	private PontoRes calculaPonto(final List<Item> itens, final Resultado res, final String rot,
			final Colab c, final int codEmp, final int codFilial, final Date ini, final Date fim,
			final java.sql.Date sqlIni, final java.sql.Date sqlFim, final BigDecimal salario,
			final BigDecimal valorHora, final Set<Date> feriados, final Set<Date> diasAfastados,
			final java.util.Map<String, Verba> sist, final boolean horista) throws SQLException {
		final PontoRes pr = new PontoRes();
		final Map<Date, int[]> marcas = PontoCalc.lerMarcas(con, codEmp, codFilial, c.mat, sqlIni, sqlFim);
		// Without marks the result stays empty: no hours, no absences and no lost DSR.
		if (marcas.isEmpty()) {
			res.avisos.add(rot + "sem marcações de ponto no período: horas" + (horista ? " trabalhadas," : "")
					+ " extras e faltas não calculadas.");
			return pr;
		}
		final PontoCalc.Param pp = new PontoCalc.Param();
		// No shift gives 0 hours, so a day of 480 minutes is expected.
		pp.esperadoDiaMin = c.horasTurno > 0 ? c.horasTurno * 60 : 480;
		pp.toleranciaMin = c.toleranciaMin;
		pp.horista = horista;
		pp.admissao = c.admissao;
		pp.feriados = feriados;
		// Absence and vacation days are marked so the time clock does not count them as missing
		// days.
		for (final Date d : diasAfastados) pp.afastados.put(d, "afastado");
		final PontoCalc.Resumo pc = PontoCalc.calcula(marcas, ini, fim, pp);
		pr.faltas = pc.faltas;
		pr.semanasComFalta = pc.semanasComFalta;
		// verbas do sistema: o usuário cadastra o CODIGO e sinaliza a função
		// pelo campo "Função no cálculo" (SISTVERBA), não pelo nome.
		final BigDecimal sessenta = new BigDecimal(60);
		if (horista && pc.normalMin > 0) {
			final BigDecimal h = new BigDecimal(pc.normalMin).divide(sessenta, 10, java.math.RoundingMode.HALF_UP);
			addSist(itens, sist, "HOR", rot, res, h.setScale(2, java.math.RoundingMode.HALF_UP),
					arredonda(valorHora.multiply(h)), true);
		}
		if (pc.extra50Min > 0) {
			// Minutes become hours with 10 decimals. Example: 90 minutes at rate 10 give 1.5 hours
			// and 22.50 at 50%.
			final BigDecimal h = new BigDecimal(pc.extra50Min).divide(sessenta, 10, java.math.RoundingMode.HALF_UP);
			addSist(itens, sist, "HE5", rot, res, h.setScale(2, java.math.RoundingMode.HALF_UP),
					arredonda(valorHora.multiply(h).multiply(new BigDecimal("1.5"))), true);
		}
		if (pc.extra100Min > 0) {
			final BigDecimal h = new BigDecimal(pc.extra100Min).divide(sessenta, 10, java.math.RoundingMode.HALF_UP);
			addSist(itens, sist, "H10", rot, res, h.setScale(2, java.math.RoundingMode.HALF_UP),
					arredonda(valorHora.multiply(h).multiply(new BigDecimal("2"))), true);
		}
		if (pc.faltas > 0 && !horista) {
			// Non-hourly employees lose 1/30 of the salary per missing day; hourly employees only
			// lose the unpaid hours.
			final BigDecimal vf = arredonda(salario.multiply(new BigDecimal(pc.faltas))
					.divide(TRINTA, 10, java.math.RoundingMode.HALF_UP));
			addSist(itens, sist, "FAL", rot, res, new BigDecimal(pc.faltas), vf, false);
			res.avisos.add(rot + pc.faltas + " falta(s) pelo ponto (dias úteis sem marcação, exceto sábado): "
					+ "desconto de 1/30 do salário por dia.");
		} else if (pc.faltas > 0)
			res.avisos.add(rot + pc.faltas + " falta(s) pelo ponto (dias úteis sem marcação, exceto sábado): "
					+ "sem horas pagas nesses dias e sem o DSR da semana.");
		if (!pc.diasIncompletos.isEmpty()) {
			final StringBuilder dias = new StringBuilder();
			final SimpleDateFormat fmt = new SimpleDateFormat("dd/MM");
			// At most six dates are listed, with an ellipsis when there are more.
			for (int k = 0; k < pc.diasIncompletos.size() && k < 6; k++)
				dias.append(k > 0 ? ", " : "").append(fmt.format(pc.diasIncompletos.get(k)));
			res.avisos.add(rot + pc.diasIncompletos.size() + " dia(s) com marcação incompleta ("
					+ dias + (pc.diasIncompletos.size() > 6 ? "..." : "")
					+ "): o período incompleto não conta horas. Corrija na Manutenção do Ponto.");
		}
		return pr;
	}

	private Set<Date> lerFeriados(final int codEmp, final java.sql.Date ini,
			final java.sql.Date fim) throws SQLException {
		final Set<Date> r = new HashSet<>();
		final PreparedStatement ps = con.prepareStatement("SELECT DATAFER FROM SGFERIADO "
				+ "WHERE CODEMP=? AND DATAFER BETWEEN ? AND ?");
		ps.setInt(1, codEmp);
		ps.setDate(2, ini);
		ps.setDate(3, fim);
		final ResultSet rs = ps.executeQuery();
		while (rs.next()) r.add(soData(rs.getDate(1)));
		rs.close();
		ps.close();
		return r;
	}

	private Param lerParam(final int codEmp, final int codFilial, final java.sql.Date fim) throws SQLException {
		final PreparedStatement ps = con.prepareStatement("SELECT FIRST 1 SALMINIMO,DEDDEPIR,DEDSIMPLIFIRRF,"
				+ "LIMISENCAOIRRF,LIMREDUTORIRRF,REDUTORBASEIRRF,REDUTORFATORIRRF,TETOSALFAM,VLRSALFAM,"
				+ "ALIQFGTS,ALIQFGTSAPRENDIZ,PERCLIMVT,HORASMESPARAM,REGRAMENSAL13PARAM,PERCADIANTPARAM,"
				+ "DSRFALTASPARAM FROM RHPARAMFOLHA "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND DTVIGPARAM<=? ORDER BY DTVIGPARAM DESC");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setDate(3, fim);
		final ResultSet rs = ps.executeQuery();
		Param p = null;
		if (rs.next()) {
			p = new Param();
			p.salMinimo = rs.getBigDecimal(1);
			p.dedDepIR = rs.getBigDecimal(2);
			p.dedSimplif = rs.getBigDecimal(3);
			p.limIsencao = rs.getBigDecimal(4);
			p.limRedutor = rs.getBigDecimal(5);
			p.redutorBase = rs.getBigDecimal(6);
			p.redutorFator = rs.getBigDecimal(7);
			p.tetoSalFam = rs.getBigDecimal(8);
			p.vlrSalFam = rs.getBigDecimal(9);
			if (rs.getBigDecimal(10) != null) p.aliqFgts = rs.getBigDecimal(10);
			if (rs.getBigDecimal(11) != null) p.aliqFgtsAprendiz = rs.getBigDecimal(11);
			if (rs.getBigDecimal(12) != null) p.percLimVT = rs.getBigDecimal(12);
			// A null or non-positive hours value keeps 220.
			if (rs.getBigDecimal(13) != null && rs.getBigDecimal(13).signum() > 0) p.horasMes = rs.getBigDecimal(13);
			p.regraMensal13 = "S".equals(rs.getString(14));
			if (rs.getBigDecimal(15) != null) p.percAdiant = rs.getBigDecimal(15);
			// Only N disables the DSR block; null keeps it on.
			p.dsrFaltas = !"N".equals(rs.getString(16));
		}
		rs.close();
		ps.close();
		return p;
	}

	private List<Faixa> lerFaixas(final String tabela, final String colVig, final String colSeq,
			final String colTeto, final String colAliq, final String colDeducao,
			final int codEmp, final int codFilial, final java.sql.Date fim) throws SQLException {
		final List<Faixa> r = new ArrayList<>();
		// Table and column names are built into the SQL from the constant arguments in calcular.
		// Only bands of the latest effective date on or before fim are read, ordered by sequence.
		final PreparedStatement ps = con.prepareStatement("SELECT " + colTeto + ", " + colAliq
				+ (colDeducao == null ? "" : ", " + colDeducao) + " FROM " + tabela
				+ " WHERE CODEMP=? AND CODFILIAL=? AND " + colVig + " = "
				+ "(SELECT MAX(" + colVig + ") FROM " + tabela + " WHERE CODEMP=? AND CODFILIAL=? AND "
				+ colVig + "<=?) ORDER BY " + colSeq);
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, codEmp);
		ps.setInt(4, codFilial);
		ps.setDate(5, fim);
		final ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			r.add(new Faixa(rs.getBigDecimal(1), rs.getBigDecimal(2),
					colDeducao == null ? ZERO : rs.getBigDecimal(3)));
		}
		rs.close();
		ps.close();
		return r;
	}

	/** Preferência do GRH: tipo de organização "O" = órgão público. */
	public boolean orgaoPublico(final int codEmp, final int codFilial) throws SQLException {
		final PreparedStatement ps = con.prepareStatement(
				"SELECT TIPOORGGRH FROM SGPREFERE8 WHERE CODEMP=? AND CODFILIAL=?");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		final ResultSet rs = ps.executeQuery();
		// No preference row means not a public body.
		final boolean r = rs.next() && "O".equals(rs.getString(1));
		rs.close();
		ps.close();
		return r;
	}

	/** Mapeia as verbas de sistema cadastradas: chave funcional -> verba. */
	private java.util.Map<String, Verba> lerVerbasSistema(final int codEmp, final int codFilial) throws SQLException {
		final java.util.Map<String, Verba> r = new HashMap<>();
		final PreparedStatement ps = con.prepareStatement("SELECT CODVERBA, DESCVERBA, CARACTERISTICA, "
				+ "VALOR, IR, INSS, FGTS, SISTVERBA FROM RHVERBA "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND SISTVERBA IS NOT NULL ORDER BY CODVERBA");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		final ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			final String chave = rs.getString("SISTVERBA").trim();
			// Ordered by code, so when two verbas share a function key the lowest code wins; blank
			// keys are ignored.
			if (chave.length() == 0 || r.containsKey(chave)) continue;
			final Verba v = new Verba();
			v.cod = rs.getInt("CODVERBA");
			v.desc = rs.getString("DESCVERBA");
			v.carac = rs.getString("CARACTERISTICA");
			v.valor = rs.getBigDecimal("VALOR") == null ? ZERO : rs.getBigDecimal("VALOR");
			v.ir = "S".equals(rs.getString("IR"));
			v.inss = "S".equals(rs.getString("INSS"));
			v.fgts = "S".equals(rs.getString("FGTS"));
			r.put(chave, v);
		}
		rs.close();
		ps.close();
		return r;
	}

	private List<Colab> lerColaboradores(final int codEmp, final int codFilial,
			final Integer matricula) throws SQLException {
		final List<Colab> r = new ArrayList<>();
		final PreparedStatement ps = con.prepareStatement("SELECT C.MATCOLAB, C.NOMECOLAB, C.DTADMISSAO, "
				+ "C.DTDEMISSAOCOLAB, C.STATUSCOLAB, C.REGIMECOLAB, C.TIPOPAGCOLAB, C.GRAUINSALCOLAB, "
				+ "C.PERICULOSOCOLAB, C.PERCPENSAOCOLAB, C.OPTVTCOLAB, T.NHSTURNO, "
				+ "C.ADIANTCOLAB, C.PERCADIANTCOLAB, T.TOLENTRADA, T.TOLSAIDA "
				+ "FROM RHCOLABORADOR C LEFT JOIN RHTURNO T ON T.CODEMP=C.CODEMPTO "
				+ "AND T.CODFILIAL=C.CODFILIALTO AND T.CODTURNO=C.CODTURNO WHERE C.CODEMP=? AND C.CODFILIAL=?"
				+ (matricula == null ? "" : " AND C.MATCOLAB=?") + " ORDER BY C.MATCOLAB");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		if (matricula != null) ps.setInt(3, matricula);
		final ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			final Colab c = new Colab();
			c.mat = rs.getInt(1);
			c.nome = rs.getString(2);
			c.admissao = rs.getDate(3);
			c.demissao = rs.getDate(4);
			c.status = rs.getString(5) == null ? "" : rs.getString(5).trim();
			// Null regime becomes CL, payment type M, grade 0 and status an empty string.
			c.regime = rs.getString(6) == null ? "CL" : rs.getString(6).trim();
			c.tipoPag = rs.getString(7) == null ? "M" : rs.getString(7).trim();
			c.grauInsal = rs.getString(8) == null ? "0" : rs.getString(8).trim();
			c.periculoso = "S".equals(rs.getString(9));
			c.percPensao = rs.getBigDecimal(10);
			c.optVT = "S".equals(rs.getString(11));
			// The left join leaves the shift columns null when there is no shift; getInt then
			// returns 0 for hours and tolerances.
			c.horasTurno = rs.getInt(12);
			c.adiantamento = "S".equals(rs.getString(13));
			c.percAdiant = rs.getBigDecimal(14);
			c.toleranciaMin = rs.getInt(15) + rs.getInt(16);
			r.add(c);
		}
		rs.close();
		ps.close();
		return r;
	}

	private BigDecimal salarioVigente(final int codEmp, final int codFilial, final int mat,
			final java.sql.Date fim) throws SQLException {
		// Latest salary effective on or before the date, with the highest sequence breaking ties;
		// null when none exists.
		final PreparedStatement ps = con.prepareStatement("SELECT FIRST 1 VALORSAL FROM RHCOLABORADORSAL "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? AND DTVIGOR<=? "
				+ "ORDER BY DTVIGOR DESC, SEQSAL DESC");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		ps.setDate(4, fim);
		final ResultSet rs = ps.executeQuery();
		final BigDecimal v = rs.next() ? rs.getBigDecimal(1) : null;
		rs.close();
		ps.close();
		return v;
	}

	/** Dias não remunerados no mês (afastamentos, até 30). Coleta em {@code todosDias}
	 *  as datas de todos os afastamentos, remunerados ou não, para o ponto; só os não
	 *  remunerados descontam dias do salário. */
	private int diasAfastadoNaoRemunerado(final int codEmp, final int codFilial, final int mat,
			final Date ini, final Date fim, final Resultado res, final String rot,
			final Set<Date> todosDias) throws SQLException {
		final PreparedStatement ps = con.prepareStatement("SELECT TIPOAFAST, DTINIAFAST, DTFIMAFAST, "
				+ "REMUNERADOAFAST FROM RHAFASTAMENTO WHERE CODEMP=? AND CODFILIAL=? AND MATCOLAB=? "
				+ "AND DTINIAFAST<=? AND (DTFIMAFAST IS NULL OR DTFIMAFAST>=?)");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setInt(3, mat);
		ps.setDate(4, new java.sql.Date(fim.getTime()));
		ps.setDate(5, new java.sql.Date(ini.getTime()));
		final ResultSet rs = ps.executeQuery();
		int total = 0;
		while (rs.next()) {
			final Date a = soData(rs.getDate(2));
			// An open absence runs to fim; each absence is clipped to the range. Example: unpaid
			// from the 10th to the 19th gives 10 days.
			final Date b = rs.getDate(3) == null ? fim : soData(rs.getDate(3));
			final Date de = a.before(ini) ? ini : a;
			final Date ate = b.after(fim) ? fim : b;
			final int dias = (int) Math.round((ate.getTime() - de.getTime()) / 86400000.0) + 1;
			// coleta as datas do afastamento (ponto/DSR)
			final Calendar dc = new GregorianCalendar();
			dc.setTime(de);
			for (int k = 0; k < dias; k++) {
				todosDias.add(soData(dc.getTime()));
				dc.add(Calendar.DATE, 1);
			}
			// Paid absences only add dates and a warning; unpaid ones add days, with the total
			// capped at 30.
			if ("S".equals(rs.getString(4)))
				res.avisos.add(rot + "afastamento remunerado (" + rs.getString(1)
						+ ") no período: confira se há reflexos (INSS/benefício).");
			else total += dias;
		}
		rs.close();
		ps.close();
		return Math.min(total, 30);
	}

	// ---------------------------------------------------------------- status e fechamento

	private boolean existeFolha(final int codEmp, final int codFilial, final String periodo,
			final String tipo) throws SQLException {
		// True for a header in any situation.
		return situacao(codEmp, codFilial, periodo, tipo) != null;
	}

	/** Situação da folha ("C" calculada, "F" fechada) ou null se não existe. */
	public String situacao(final int codEmp, final int codFilial, final String periodo,
			final String tipo) throws SQLException {
		final PreparedStatement ps = con.prepareStatement("SELECT SITFOLHA FROM RHFOLHA "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND PERIODO=? AND TIPOFOLHA=?");
		ps.setInt(1, codEmp);
		ps.setInt(2, codFilial);
		ps.setString(3, periodo);
		ps.setString(4, tipo);
		final ResultSet rs = ps.executeQuery();
		// Trimmed because the stored value may carry trailing spaces.
		final String s = rs.next() ? rs.getString(1).trim() : null;
		rs.close();
		ps.close();
		return s;
	}

	private void apagaCalculo(final int codEmp, final int codFilial, final String periodo,
			final String tipo, final Integer matricula) throws SQLException {
		// Item rows are deleted before the employee rows in the same transaction.
		for (final String t : new String[]{"RHFOLHAITEM", "RHFOLHACOLAB"}) {
			final PreparedStatement ps = con.prepareStatement("DELETE FROM " + t + " WHERE CODEMP=? AND CODFILIAL=? "
					+ "AND PERIODO=? AND TIPOFOLHA=?" + (matricula == null ? "" : " AND MATCOLAB=?"));
			ps.setInt(1, codEmp);
			ps.setInt(2, codFilial);
			ps.setString(3, periodo);
			ps.setString(4, tipo);
			if (matricula != null) ps.setInt(5, matricula);
			ps.executeUpdate();
			ps.close();
		}
		// a multa do FGTS é refeita a cada cálculo; apaga a versão da competência
		if (TIPO_RESCISAO.equals(tipo)) {
			// Clears the fine of every termination last calculated in this competence, or of the
			// one matricula.
			final PreparedStatement psR = con.prepareStatement("UPDATE RHRESCISAO SET "
					+ "PERIODOCALCRESC=NULL, BASEMULTAFGTSRESC=NULL, VLRMULTAFGTSRESC=NULL "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND PERIODOCALCRESC=?"
					+ (matricula == null ? "" : " AND MATCOLAB=?"));
			psR.setInt(1, codEmp);
			psR.setInt(2, codFilial);
			psR.setString(3, periodo);
			if (matricula != null) psR.setInt(4, matricula);
			psR.executeUpdate();
			psR.close();
		}
		// limpa os valores de férias gravados por esta competência (folha mensal/Q2)
		if (TIPO_MENSAL.equals(tipo) || TIPO_Q2.equals(tipo)) {
			// Cleared only for employees whose payment type matches the run, so recalculating MS
			// does not erase values written by Q2 and the reverse.
			final PreparedStatement psF = con.prepareStatement("UPDATE RHFERIAS F SET "
					+ "PERIODOCALCFERIAS=NULL, VLRFERIAS=NULL, VLRMEDIAFERIAS=NULL, "
					+ "VLRTERCOFERIAS=NULL, VLRABONOFERIAS=NULL, VLRTERCOABONOFERIAS=NULL "
					+ "WHERE F.CODEMP=? AND F.CODFILIAL=? AND F.PERIODOCALCFERIAS=?"
					+ (matricula == null ? "" : " AND F.MATCOLAB=?")
					+ " AND EXISTS (SELECT 1 FROM RHCOLABORADOR C WHERE C.CODEMP=F.CODEMP AND "
					+ "C.CODFILIAL=F.CODFILIAL AND C.MATCOLAB=F.MATCOLAB AND "
					+ (TIPO_Q2.equals(tipo) ? "C.TIPOPAGCOLAB='Q'"
						: "COALESCE(C.TIPOPAGCOLAB,'M')<>'Q'") + ")");
			psF.setInt(1, codEmp);
			psF.setInt(2, codFilial);
			psF.setString(3, periodo);
			if (matricula != null) psF.setInt(4, matricula);
			psF.executeUpdate();
			psF.close();
		}
	}

	/** Fecha a folha calculada, impedindo novo cálculo até ser reaberta. */
	public void fechar(final int codEmp, final int codFilial, final String periodo,
			final String tipo, final String usuario) throws SQLException {
		final String sit = situacao(codEmp, codFilial, periodo, tipo);
		// Only a calculated run can be closed; a missing or closed one throws.
		if (!"C".equals(sit)) throw new SQLException("Só é possível fechar uma folha calculada (situação atual: "
				+ (sit == null ? "não existe" : sit) + ").");
		mudaSituacao(codEmp, codFilial, periodo, tipo, "F", usuario);
	}

	public void reabrir(final int codEmp, final int codFilial, final String periodo,
			final String tipo, final String usuario) throws SQLException {
		final String sit = situacao(codEmp, codFilial, periodo, tipo);
		// Only a closed run can be reopened.
		if (!"F".equals(sit)) throw new SQLException("Só é possível reabrir uma folha fechada.");
		mudaSituacao(codEmp, codFilial, periodo, tipo, "C", usuario);
	}

	private void mudaSituacao(final int codEmp, final int codFilial, final String periodo,
			final String tipo, final String nova, final String usuario) throws SQLException {
		final String u = usuario == null ? null : (usuario.length() > 8 ? usuario.substring(0, 8) : usuario);
		PreparedStatement ps;
		// Closing stores the date and user; reopening clears the date but still writes the user
		// into the closing user column.
		if ("F".equals(nova)) {
			ps = con.prepareStatement("UPDATE RHFOLHA SET SITFOLHA='F', DTFECHFOLHA=CURRENT_DATE, "
					+ "IDUSUFECHFOLHA=? WHERE CODEMP=? AND CODFILIAL=? AND PERIODO=? AND TIPOFOLHA=?");
		} else {
			ps = con.prepareStatement("UPDATE RHFOLHA SET SITFOLHA='C', DTFECHFOLHA=NULL, "
					+ "IDUSUFECHFOLHA=? WHERE CODEMP=? AND CODFILIAL=? AND PERIODO=? AND TIPOFOLHA=?");
		}
		ps.setString(1, u);
		ps.setInt(2, codEmp);
		ps.setInt(3, codFilial);
		ps.setString(4, periodo);
		ps.setString(5, tipo);
		ps.executeUpdate();
		ps.close();
		// Commits on its own when autocommit is off, so calling it inside an outer transaction
		// also commits that transaction's pending work.
		if (!con.getAutoCommit()) con.commit();
	}
}
