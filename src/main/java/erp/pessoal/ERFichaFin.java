/*
 * Builds the yearly financial-record report for payroll employees, with a required year and
 * optional filters for registration number and department. imprimir checks the year, turns a zero
 * or empty code into "no filter" and loads the records through FichaFinanceira.carrega. It then
 * sends them either to a Jasper layout or to a plain-text printer. The checkbox decides whether
 * folhas that are calculated but not yet closed are included. It also changes the wording of the
 * empty-result message and of the report's SITUACAO parameter. The two read-only lookups show the
 * employee and department names and need setConexao before they can query.
 */
package erp.pessoal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ERFichaFin extends ERelatorio {

	private static final long serialVersionUID = 1L;

	/**
	 * Required year, filled with the current calendar year at construction.
	 */
	private final JTextFieldPad txtAno = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 4, 0);

	private final JTextFieldPad txtCodColab = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private final JTextFieldFK txtNomeColab = new JTextFieldFK(JTextFieldPad.TP_STRING, 60, 0);

	private final JTextFieldPad txtCodDep = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);

	private final JTextFieldFK txtDescDep = new JTextFieldFK(JTextFieldPad.TP_STRING, 60, 0);

	private final JCheckBoxPad cbAbertas = new JCheckBoxPad("Incluir folhas calculadas e ainda não fechadas", "S", "N");

	/**
	 * Chooses the output: "G" sends the data to the Jasper layout, "T" to the text printer; the
	 * default is "G".
	 */
	private JRadioGroup<String, String> rgTipo = null;

	private final ListaCampos lcColab = new ListaCampos(this);

	private final ListaCampos lcDep = new ListaCampos(this, "DP");

	public ERFichaFin() {

		super();
		setTitulo("Ficha Financeira");
		// The lookups are configured before montaTela places their fields, and the year default
		// comes last, after the field exists.
		setAtribos(50, 50, 470, 290);
		montaListaCampos();
		montaTela();
		txtAno.setVlrInteger(new GregorianCalendar().get(Calendar.YEAR));
	}

	private void montaListaCampos() {

		// The employee lookup is keyed on MatColab in table COLABORADOR with prefix RH and shows
		// NomeColab.
		lcColab.add(new GuardaCampo(txtCodColab, "MatColab", "Matrícula", ListaCampos.DB_PK, false));
		lcColab.add(new GuardaCampo(txtNomeColab, "NomeColab", "Nome do Colaborador", ListaCampos.DB_SI, false));
		txtCodColab.setTabelaExterna(lcColab);
		txtCodColab.setNomeCampo("MatColab");
		txtCodColab.setFK(true);
		lcColab.setReadOnly(true);
		lcColab.montaSql(false, "COLABORADOR", "RH");

		lcDep.add(new GuardaCampo(txtCodDep, "CodDep", "Cód.Depto.", ListaCampos.DB_PK, false));
		lcDep.add(new GuardaCampo(txtDescDep, "DescDep", "Departamento", ListaCampos.DB_SI, false));
		lcDep.montaSql(false, "DEPTO", "RH");
		lcDep.setQueryCommit(false);
		lcDep.setReadOnly(true);
		txtCodDep.setTabelaExterna(lcDep);
		txtCodDep.setNomeCampo("CodDep");
		txtCodDep.setFK(true);
	}

	private void montaTela() {

		txtAno.setRequerido(true);
		adic(new JLabelPad("Ano"), 7, 0, 100, 15);
		adic(txtAno, 7, 18, 90, 20);

		adic(new JLabelPad("Matrícula (vazio = todos)"), 7, 45, 200, 15);
		adic(txtCodColab, 7, 63, 80, 20);
		adic(txtNomeColab, 90, 63, 360, 20);

		adic(new JLabelPad("Departamento (opcional)"), 7, 90, 200, 15);
		adic(txtCodDep, 7, 108, 80, 20);
		adic(txtDescDep, 90, 108, 360, 20);

		adic(cbAbertas, 7, 138, 440, 20);

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement("Gráfico");
		vLabs.addElement("Texto");
		vVals.addElement("G");
		vVals.addElement("T");
		rgTipo = new JRadioGroup<String, String>(1, 2, vLabs, vVals);
		rgTipo.setVlrString("G");
		adic(rgTipo, 7, 168, 443, 30);
	}

	@Override
	public void setConexao(Connection cn) {

		super.setConexao(cn);
		// The superclass connection alone is not enough; each lookup gets the same connection so
		// typing a code can fetch its name.
		lcColab.setConexao(cn);
		lcDep.setConexao(cn);
	}

	@Override
	public void imprimir(boolean bVisualizar) {

		Integer ano = txtAno.getVlrInteger();
		// Years outside 1990 to 2100 are rejected, so a two-digit entry such as 24 asks for a
		// 4-digit year and returns focus to the field.
		if (ano == null || ano < 1990 || ano > 2100) {
			Funcoes.mensagemInforma(this, "Informe o ano (4 dígitos).");
			txtAno.requestFocus();
			return;
		}
		// Código zero ou vazio significa sem filtro
		Integer mat = (txtCodColab.getVlrInteger() != null && txtCodColab.getVlrInteger() != 0) ? txtCodColab.getVlrInteger() : null;
		Integer dep = (txtCodDep.getVlrInteger() != null && txtCodDep.getVlrInteger() != 0) ? txtCodDep.getVlrInteger() : null;

		List<FichaFinanceira.Ficha> fichas;
		try {
			// Company comes from the application, branch from the master branch of RHFOLHA; the
			// last argument is true only when the open-folhas box is checked.
			fichas = FichaFinanceira.carrega(con, Aplicativo.iCodEmp, ListaCampos.getMasterFilial("RHFOLHA"), ano, mat, dep,
					"S".equals(cbAbertas.getVlrString()));
			// Commits when autocommit is off, so the read transaction does not stay open after
			// loading.
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao carregar a ficha financeira!\n" + err.getMessage(), true, con, err);
			return;
		}
		// An empty result is reported rather than printed; the message says "calculada" when open
		// folhas are included and "fechada" otherwise.
		if (fichas.isEmpty()) {
			Funcoes.mensagemInforma(this, "Não há valores de folha "
					+ ("S".equals(cbAbertas.getVlrString()) ? "calculada" : "fechada") + " em " + ano + " para o filtro informado.");
			return;
		}

		String[] emp = dadosEmpresa();
		if ("T".equals(rgTipo.getVlrString())) {
			imprimirTexto(bVisualizar, fichas, emp, ano);
		} else {
			imprimirGrafico(bVisualizar, fichas, emp, ano);
		}
	}

	/**
	 * Returns a two-element array: index 0 is the branch's company name, index 1 its CNPJ. Both
	 * stay empty when no row is found or the query fails.
	 */
	private String[] dadosEmpresa() {

		String razao = "";
		String cnpj = "";
		try {
			PreparedStatement ps = con
					.prepareStatement("SELECT RAZFILIAL, CNPJFILIAL FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, Aplicativo.iCodFilial);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				razao = rs.getString(1) == null ? "" : rs.getString(1).trim();
				String c = rs.getString(2) == null ? "" : rs.getString(2).trim();
				// Only a 14-character value is masked, e.g. 12345678000195 becomes
				// 12.345.678/0001-95; any other length is kept as stored.
				cnpj = c.length() == 14 ? Funcoes.setMascara(c, "##.###.###/####-##") : c;
			}
			rs.close();
			ps.close();
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException err) {
			err.printStackTrace();
		}
		return new String[] { razao, cnpj };
	}

	private void imprimirGrafico(boolean bVisualizar, List<FichaFinanceira.Ficha> fichas, String[] emp, int ano) {

		// The layout receives the CNPJ, the year as text and a sentence describing which folhas
		// were included.
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put("CNPJEMP", emp[1]);
		hParam.put("ANO", String.valueOf(ano));
		hParam.put("SITUACAO", "S".equals(cbAbertas.getVlrString()) ? "Inclui folhas ainda não fechadas" : "Somente folhas fechadas");
		try {
			ResultSet rs = FichaFinanceira.linhas(fichas);
			EPrinterJob dlGr = new EPrinterJob("relatorios/grhFichaFin.jasper", "FICHA FINANCEIRA", "", rs, hParam, this);
			if (bVisualizar) {
				dlGr.setVisible(true);
			} else {
				// Printing without preview goes through JasperPrintManager with the print dialog
				// shown (second argument true).
				JasperPrintManager.printReport(dlGr.getRelatorio(), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro na geração do relatório!\n" + e.getMessage(), true, con, e);
		}
	}

	private void imprimirTexto(boolean bVisualizar, List<FichaFinanceira.Ficha> fichas, String[] emp, int ano) {

		// Header, accent-free mode and title are set and earlier pages cleared before anything is
		// written.
		ImprimeOS imp = new ImprimeOS("", con);
		imp.montaCab();
		imp.setSemAcento(true);
		imp.setTitulo("FICHA FINANCEIRA - " + ano);
		imp.limpaPags();

		// The company name is stripped of accents to match setSemAcento(true); the CNPJ is passed
		// as built by dadosEmpresa.
		new FichaFinanceiraTexto().imprime(new FolhaTexto.SaidaImprimeOS(imp), fichas, PontoTexto.semAcento(emp[0]), emp[1], ano);

		// Ejects the last page and closes the output before it is previewed or sent to the
		// printer.
		imp.eject();
		imp.fechaGravacao();
		if (bVisualizar) {
			imp.preview(this);
		} else {
			imp.print();
		}
	}
}
