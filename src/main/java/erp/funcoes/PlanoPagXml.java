package erp.funcoes;

import erp.base.DLPlanoPagXml;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.elsatia.componentes.ListaCampos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Regra de plano de pagamento na importação de XML de nota de compra.
 * Calcula vencimentos → percentuais / dias do plano, procura um plano
 * existente equivalente, pergunta ao usuário o que fazer e, se pedido,
 * cria o plano novo em código livre da faixa 100-998
 * (próximo livre depois do maior já usado).
 */
public class PlanoPagXml {

	public static final int PLANO_AVISTA_COMPRA = 100; // plano "A VISTA" de compra
	public static final int COD_COMPRA_MIN = 100; // faixa livre para planos criados pela importação
	public static final int COD_COMPRA_MAX = 998;

	public static class Dup {
		public Date venc;
		public BigDecimal valor = BigDecimal.ZERO;
		public int dias;
		public BigDecimal perc = BigDecimal.ZERO;
		public BigDecimal valorPlano = BigDecimal.ZERO; // valor que a cota representa dentro da soma das parcelas
	}

	public static class Decisao {
		public static final int MANTER = 0; // manter o plano padrão
		public static final int USAR = 1;   // usar o codPlano informado
		public static final int CRIAR = 2;  // criar plano com o nome informado

		public int acao = MANTER;
		public int codPlano = 0;
		public String nome = "";
		public List<Dup> dups = new ArrayList<Dup>();
		public Date dtBase;
		public boolean baseEmissao;
		public BigDecimal vlrCompra = BigDecimal.ZERO;
		public String formaPag = "15"; // forma de pagamento usada na criação
		public String indFormaPag = "1"; // indicador à vista / a prazo, vindo do XML
		public String nNF = "";
		public String fornecedor = "";
	}

	private PlanoPagXml() { }

	/** Plano "A vista" de compra (100) se ativo, senão o plano 1. */
	public static int planoPadrao(Connection con) {
		int iRet = 1;
		try {
			// o plano "A VISTA" de COMPRA (100)
			PreparedStatement ps = con.prepareStatement("SELECT 1 FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=? AND ATIVOPLANOPAG='S' AND CVPLANOPAG IN ('C','A')");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("FNPLANOPAG"));
			ps.setInt(3, PLANO_AVISTA_COMPRA);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				iRet = PLANO_AVISTA_COMPRA;
			}
			rs.close();
			ps.close();
		} catch (SQLException err) {
			err.printStackTrace();
		}
		return iRet;
	}

	private static String texto(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		// Returns null when the tag is missing. Only the first occurrence under the element is
		// read.
		if (nl.getLength() == 0 || nl.item(0).getTextContent()==null) {
			return null;
		}
		return nl.item(0).getTextContent().trim();
	}

	/** Duplicatas do XML, ordenadas por vencimento. */
	public static List<Dup> lerDuplicatas(Document doc) {
		List<Dup> lista = new ArrayList<Dup>();
		NodeList nl = doc.getElementsByTagName("dup");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String sVenc = texto(e,"dVenc");
			String sVlr = texto(e,"vDup");
			// Duplicates with no due date, no value, or a date shorter than yyyy-MM-dd are
			// skipped. Unparseable ones are dropped by the catch below.
			if (sVenc == null || sVlr == null || sVenc.length() < 10) {
				continue;
			}
			try {
				Dup d = new Dup();
				d.venc = Date.valueOf(sVenc.substring(0,10));
				d.valor = new BigDecimal(sVlr);
				lista.add(d);
			} catch (Exception ignore) { }
		}
		// Sorting by due date is required: calcula and procura pair installment k with the k-th
		// duplicate in this order.
		Collections.sort(lista, new Comparator<Dup>() {
			public int compare(Dup a, Dup b) {
				return a.venc.compareTo(b.venc);
			}
		});
		return lista;
	}

	/** Preferência de empresa: a data base do plano é a emissão (true) ou a entrada. */
	public static boolean baseEmissao(Connection con) {
		boolean bRet = false;
		try {
			PreparedStatement ps = con.prepareStatement("SELECT GERAPAGEMIS FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
			ResultSet rs = ps.executeQuery();
			// No preference row, or any value other than "S", means entry date.
			bRet = rs.next() && "S".equals(rs.getString(1));
			rs.close();
			ps.close();
		} catch (SQLException err) {
			err.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Valor que cada percentual vira sobre o total (arredondamento por
	 * parcela, sobra na última).
	 */
	public static List<BigDecimal> simula(BigDecimal total, List<BigDecimal> percs) {
		List<BigDecimal> vals = new ArrayList<BigDecimal>();
		BigDecimal resto = total.setScale(5, RoundingMode.HALF_UP);
		for (int i = 0; i < percs.size(); i++) {
			// Multiplies before dividing, rounding each share to 5 places. Example: total 100.00
			// with percents 33.33333, 33.33333, 33.33334 gives 33.33333 twice and 33.33334; any
			// remainder left in resto goes to the last share.
			BigDecimal v = total.multiply(percs.get(i)).setScale(5, RoundingMode.HALF_UP).divide(new BigDecimal(100), 5, RoundingMode.HALF_UP);
			resto = resto.subtract(v);
			// The last share absorbs the rounding remainder, so the 5-place values always add up
			// to the total. The 2-place results may still differ from the total by a cent.
			if (i == percs.size() - 1) {
				v = v.add(resto);
			}
			vals.add(v.setScale(2, RoundingMode.HALF_UP));
		}
		return vals;
	}

	/** Percentuais + valor representado por cota. Retorna false se as duplicatas não permitirem plano. */
	private static boolean calcula(Decisao d) {
		BigDecimal soma = BigDecimal.ZERO;
		for (Dup p : d.dups) soma = soma.add(p.valor);
		// A zero or negative sum cannot produce percentages, and dividing by zero would throw
		// below.
		if (soma.signum() <= 0) {
			return false;
		}
		BigDecimal acum = BigDecimal.ZERO;
		List<BigDecimal> percs = new ArrayList<BigDecimal>();
		for (int i = 0; i < d.dups.size(); i++) {
			Dup p = d.dups.get(i);
			// Days are counted from the base date, which is emission or entry depending on the
			// company preference. A null base date throws here, and decide then keeps the default
			// plan.
			p.dias = (int) ChronoUnit.DAYS.between(d.dtBase.toLocalDate(), p.venc.toLocalDate());
			if (p.dias < 0) {
				return false; // vencimento anterior à data base ⇒ não há plano para isso
			}
			// The last percentage is 100 minus the sum of the earlier ones, so the percentages
			// always add up to exactly 100. Example: 3 equal duplicates give 33.33333, 33.33333,
			// 33.33334.
			p.perc = (i == d.dups.size() - 1) ? new BigDecimal(100).subtract(acum)
					: p.valor.multiply(new BigDecimal(100)).divide(soma, 5, RoundingMode.HALF_UP);
			acum = acum.add(p.perc);
			percs.add(p.perc);
		}
		// Uses the purchase value when it is positive, otherwise the sum of the duplicates, so
		// valorPlano follows what the purchase will actually split.
		List<BigDecimal> vals = simula(d.vlrCompra.signum() > 0 ? d.vlrCompra : soma, percs);
		for (int i = 0; i < d.dups.size(); i++) {
			d.dups.get(i).valorPlano = vals.get(i);
		}
		return true;
	}

	/** Sugestão de nome: "15/45 DIAS (XML)". */
	public static String nomeSugerido(List<Dup> dups) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < dups.size(); i++) {
			s.append(i > 0 ? "/" : "").append(dups.get(i).dias);
		}
		String sRet = s + " DIAS (XML)";
		// Keeps the name within 40 characters by cutting the list of days to 26 characters and
		// adding "...".
		if (sRet.length() > 40) {
			sRet = s.substring(0, Math.min(s.length(), 26)) + "... DIAS (XML)";
		}
		return sRet;
	}

	/** Procura plano existente exatamente nos dias/valores. Retorna CODPLANOPAG ou 0. */
	public static int procura(Connection con, Decisao d) throws SQLException {
		int iRet = 0;
		// candidatos com a mesma quantidade de parcelas, os de tipo C antes dos de tipo A
		PreparedStatement ps = con.prepareStatement("SELECT P.CODPLANOPAG FROM FNPLANOPAG P "
				+ "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.ATIVOPLANOPAG='S' AND P.CVPLANOPAG IN ('C','A') AND P.PARCPLANOPAG=? "
				+ "ORDER BY CASE P.CVPLANOPAG WHEN 'C' THEN 0 ELSE 1 END, P.CODPLANOPAG");
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("FNPLANOPAG"));
		ps.setInt(3, d.dups.size());
		ResultSet rs = ps.executeQuery();
		List<Integer> candidatos = new ArrayList<Integer>();
		while (rs.next()) candidatos.add(rs.getInt(1));
		rs.close();
		ps.close();

		// This is the raw purchase value, even when it is zero, unlike calcula, which falls back
		// to the duplicates' sum. With a zero value no candidate can match.
		BigDecimal total = d.vlrCompra;
		for (Integer cod : candidatos) {
			PreparedStatement pp = con.prepareStatement("SELECT PERCPAG, DIASPAG FROM FNPARCPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=? ORDER BY DIASPAG");
			pp.setInt(1, Aplicativo.iCodEmp);
			pp.setInt(2, ListaCampos.getMasterFilial("FNPARCPAG"));
			pp.setInt(3, cod);
			ResultSet rp = pp.executeQuery();
			List<BigDecimal> percs = new ArrayList<BigDecimal>();
			boolean mesmosDias = true;
			int i = 0;
			while (rp.next()) {
				// The days are compared in order, so both lists must be sorted by due date.
				// lerDuplicatas sorts by date and the query orders by DIASPAG.
				if (i >= d.dups.size() || rp.getInt(2) != d.dups.get(i).dias) mesmosDias = false;
				percs.add(rp.getBigDecimal(1) == null ? BigDecimal.ZERO : rp.getBigDecimal(1));
				i++;
			}
			rp.close();
			pp.close();
			// A plan with a different number of installment rows than the header claims is skipped
			// here.
			if (!mesmosDias || percs.size() != d.dups.size()) continue;
			// The candidate's percentages are applied to the purchase value the same way the plan
			// would split it. A candidate matches only if every installment is within 0.01 of the
			// XML duplicate.
			List<BigDecimal> vals = simula(total, percs);
			boolean iguais = true;
			for (int k = 0; k < vals.size(); k++) {
				if (vals.get(k).subtract(d.dups.get(k).valor).abs().compareTo(new BigDecimal("0.01")) > 0) iguais = false;
			}
			if (iguais) {
				iRet = cod;
				break;
			}
		}
		return iRet;
	}

	/**
	 * Ponta única usada pela importação: monta a decisão e, se necessário,
	 * pergunta ao usuário (diálogo). Nunca lança — em erro devolve MANTER
	 * (compra gerada com o plano padrão, jamais a operação barrada).
	 */
	public static Decisao decide(Component owner, Connection con, Document doc, BigDecimal vlrCompra, Date dtEmit, Date dtEnt, String nNF, String fornecedor) {
		Decisao d = new Decisao();
		try {
			d.dups = lerDuplicatas(doc);
			if (d.dups.isEmpty()) {
				return d; // sem duplicatas: plano padrão, sem perguntar
			}
			d.vlrCompra = (vlrCompra == null) ? BigDecimal.ZERO : vlrCompra;
			d.baseEmissao = baseEmissao(con);
			d.dtBase = d.baseEmissao ? dtEmit : dtEnt;
			d.nNF = nNF == null ? "" : nNF;
			d.fornecedor = fornecedor == null ? "" : fornecedor;
			// a forma/indicadora vêm do XML (tPag/indPag do <detPag>), não do usuário —
			// o diálogo só decide parcelamento.
			NodeList nl = doc.getElementsByTagName("detPag");
			if (nl.getLength() > 0) {
				String sForma = texto((Element) nl.item(0), "tPag");
				String sInd = texto((Element) nl.item(0), "indPag");
				// Only a two-digit code is accepted; anything else keeps the default "15".
				if (sForma != null && sForma.matches("\\d{2}") && !"90".equals(sForma)) {
					d.formaPag = sForma; // 90 = sem pagamento
				}
				if ("0".equals(sInd) || "1".equals(sInd)) {
					d.indFormaPag = sInd; // 0 = à vista, 1 = a prazo
				}
			}

			if (!calcula(d)) {
				Funcoes.mensagemInforma(owner, "As duplicatas do XML não puderam virar um plano de pagamento (vencimento anterior à data base "
						+ new SimpleDateFormat("dd/MM/yyyy").format(d.dtBase) + " ou valores zerados).\n"
						+ "A compra será gerada com o plano de pagamento padrão; ajuste o plano na compra.");
				d.acao = Decisao.MANTER;
				return d;
			}
			// A single duplicate due on the base date is a cash purchase. It maps to plan 100 when
			// that plan is active, otherwise to plan 1, without showing the dialog.
			if (d.dups.size() == 1 && d.dups.get(0).dias == 0) {
				d.acao = Decisao.USAR; // uma cota à vista é o próprio "A vista"
				d.codPlano = planoPadrao(con);
				return d;
			}
			int iCod = procura(con, d);
			if (iCod > 0) {
				d.acao = Decisao.USAR;
				d.codPlano = iCod;
				return d;
			}
			d.nome = nomeSugerido(d.dups);
			// The dialog is modal, so setVisible blocks until the user chooses. Any choice other
			// than CRIAR, or USAR with a positive code, leaves MANTER.
			DLPlanoPagXml dl = new DLPlanoPagXml(owner, con, d);
			dl.setVisible(true);
			if (dl.getAcao() == Decisao.CRIAR) {
				d.acao = Decisao.CRIAR;
				d.nome = dl.getNome();
			} else if (dl.getAcao() == Decisao.USAR && dl.getCodPlano() > 0) {
				d.acao = Decisao.USAR;
				d.codPlano = dl.getCodPlano();
			}
			dl.dispose();
		} catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemInforma(owner, "Não foi possível montar o plano de pagamento a partir do XML:\n"
					+ err.getMessage() + "\nA compra será gerada com o plano padrão.");
			d.acao = Decisao.MANTER;
		}
		return d;
	}

	/** Planos disponíveis para escolha no diálogo: {COD, DESC, PARC}. */
	public static List<String[]> planosCompra(Connection con) throws SQLException {
		List<String[]> lista = new ArrayList<String[]>();
		PreparedStatement ps = con.prepareStatement("SELECT P.CODPLANOPAG, P.DESCPLANOPAG, P.PARCPLANOPAG FROM FNPLANOPAG P "
				+ "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.ATIVOPLANOPAG='S' AND P.CVPLANOPAG IN ('C','A') ORDER BY P.DESCPLANOPAG");
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("FNPLANOPAG"));
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			lista.add(new String[] { String.valueOf(rs.getInt(1)), rs.getString(2) == null ? "" : rs.getString(2).trim(), String.valueOf(rs.getInt(3)) });
		}
		rs.close();
		ps.close();
		return lista;
	}

	/** Próximo CODPLANOPAG livre na faixa 100-998: max+1, ou menor buraco se a faixa encher. */
	public static int proximoCodigoCompra(Connection con, int iEmp, int iFil) throws SQLException {
		PreparedStatement ps = con.prepareStatement("SELECT COALESCE(MAX(CODPLANOPAG),0) FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG BETWEEN ? AND ?");
		ps.setInt(1, iEmp);
		ps.setInt(2, iFil);
		ps.setInt(3, COD_COMPRA_MIN);
		ps.setInt(4, COD_COMPRA_MAX);
		ResultSet rs = ps.executeQuery();
		rs.next();
		int iMax = rs.getInt(1);
		rs.close();
		ps.close();
		// With no code in the range yet, numbering starts at 100.
		if (iMax < COD_COMPRA_MIN) {
			return COD_COMPRA_MIN;
		}
		// The normal case is max+1. Gaps below the maximum are reused only once 998 is taken.
		if (iMax < COD_COMPRA_MAX) {
			return iMax + 1;
		}
		// faixa cheia até o topo: procura o menor buraco
		ps = con.prepareStatement("SELECT CODPLANOPAG FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG BETWEEN ? AND ? ORDER BY CODPLANOPAG");
		ps.setInt(1, iEmp);
		ps.setInt(2, iFil);
		ps.setInt(3, COD_COMPRA_MIN);
		ps.setInt(4, COD_COMPRA_MAX);
		rs = ps.executeQuery();
		int iEsperado = COD_COMPRA_MIN;
		while (rs.next()) {
			// Walks the codes in ascending order; the first code that is not the expected one
			// marks the lowest gap.
			if (rs.getInt(1) != iEsperado) break;
			iEsperado++;
		}
		rs.close();
		ps.close();
		// All codes from 100 to 998 are taken. cria passes this exception on to its caller.
		if (iEsperado > COD_COMPRA_MAX) {
			throw new SQLException("A faixa de cÃ³digos de plano de pagamento de compra (" + COD_COMPRA_MIN + " a " + COD_COMPRA_MAX + ") estÃ¡ cheia.");
		}
		return iEsperado;
	}

	/** Cria o plano e ajusta suas parcelas. Retorna o CODPLANOPAG criado. */
	public static int cria(Connection con, Decisao d) throws SQLException {
		int iEmp = Aplicativo.iCodEmp;
		int iFil = ListaCampos.getMasterFilial("FNPLANOPAG");
		int iCod = proximoCodigoCompra(con, iEmp, iFil);

		// espelha as contas do primeiro plano de COMPRA ativo que tenha CODPLAN
		PreparedStatement ps = con.prepareStatement("SELECT FIRST 1 CODEMPCA, CODFILIALCA, NUMCONTA, CODEMPPN, CODFILIALPN, CODPLAN, CODEMPCC, CODFILIALCC, ANOCC, CODCC "
				+ "FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? AND ATIVOPLANOPAG='S' AND CVPLANOPAG IN ('C','A') AND CODPLAN IS NOT NULL "
				+ "ORDER BY CASE CVPLANOPAG WHEN 'C' THEN 0 ELSE 1 END, CODPLANOPAG");
		ps.setInt(1, iEmp);
		ps.setInt(2, iFil);
		ResultSet rs = ps.executeQuery();
		Object[] mo = new Object[10];
		// When no purchase plan has CODPLAN, all ten mirrored columns stay null and are written as
		// NULL.
		if (rs.next()) {
			for (int i = 0; i < 10; i++) mo[i] = rs.getObject(i+1);
		}
		rs.close();
		ps.close();

		String sNome = (d.nome == null || d.nome.trim().length()==0) ? nomeSugerido(d.dups) : d.nome.trim();
		// The description is cut to 40 characters, the same limit nomeSugerido keeps.
		if (sNome.length() > 40) sNome = sNome.substring(0, 40);
		String sObs = "Criado automaticamente pela importação do XML da NF-e " + d.nNF
				+ (d.fornecedor.length()>0 ? " de " + d.fornecedor : "")
				+ ". Data base: " + (d.baseEmissao ? "emissão" : "entrada") + " da compra.";

		ps = con.prepareStatement("INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG, "
				+ "APORCPLANOPAG, AUTOBAIXAPLANOPAG, CODEMPCA, CODFILIALCA, NUMCONTA, CODEMPPN, CODFILIALPN, CODPLAN, "
				+ "CODEMPCC, CODFILIALCC, ANOCC, CODCC, ATIVOPLANOPAG, CVPLANOPAG, REGRVCTOPLANOPAG, RVSABPLANOPAG, "
				+ "RVDOMPLANOPAG, RVFERPLANOPAG, RVDIAPLANOPAG, DIAVCTOPLANOPAG, NAOAJUSTARVLRPARC, INDFORMAPAG, FORMAPAG, OBSPLANOPAG) "
				+ "VALUES (?,?,?,?,?,'N','N',?,?,?,?,?,?,?,?,?,?,'S','C','N','N','N','N','A',0,'N',?,?,?)");
		int i = 1;
		ps.setInt(i++, iEmp);
		ps.setInt(i++, iFil);
		ps.setInt(i++, iCod);
		ps.setString(i++, sNome);
		ps.setInt(i++, d.dups.size());
		// espelho das contas (posições 6..15 do INSERT, na ordem do SELECT acima)
		int[] tipos = { Types.INTEGER, Types.SMALLINT, Types.CHAR, Types.INTEGER, Types.SMALLINT, Types.CHAR, Types.INTEGER, Types.SMALLINT, Types.SMALLINT, Types.CHAR };
		for (int k = 0; k < 10; k++) {
			if (mo[k] == null) ps.setNull(i++, tipos[k]);
			else if (tipos[k] == Types.CHAR) ps.setString(i++, mo[k].toString());
			else ps.setInt(i++, ((Number) mo[k]).intValue());
		}
		ps.setString(i++, d.indFormaPag); // à vista / a prazo, do XML
		ps.setString(i++, d.formaPag);    // forma de pagamento do XML
		ps.setString(i++, sObs.length() > 400 ? sObs.substring(0, 400) : sObs);
		ps.executeUpdate();
		ps.close();

		// as parcelas já foram criadas pelo banco no INSERT; grava os valores calculados
		for (int k = 0; k < d.dups.size(); k++) {
			PreparedStatement pu = con.prepareStatement("UPDATE FNPARCPAG SET PERCPAG=?, DIASPAG=?, DESCPARCPAG=? "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=? AND NROPARCPAG=?");
			pu.setBigDecimal(1, d.dups.get(k).perc);
			pu.setInt(2, d.dups.get(k).dias);
			pu.setString(3, d.dups.get(k).dias + " dias");
			pu.setInt(4, iEmp);
			pu.setInt(5, ListaCampos.getMasterFilial("FNPARCPAG"));
			pu.setInt(6, iCod);
			pu.setInt(7, k + 1);
			int n = pu.executeUpdate();
			pu.close();
			// Anything other than exactly one updated row means the expected installment does not
			// exist. The plan header has already been inserted by then.
			if (n != 1) {
				throw new SQLException("Parcela " + (k+1) + " do plano " + iCod + " não foi criada pelo banco.");
			}
		}
		d.codPlano = iCod;
		return iCod;
	}
}
