package br.com.torsalio.modulos.pad;
import erp.base.DLAlterarSituacaoOS;
import erp.base.DLFechaOSFormaPag;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.swing.JOptionPane;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.JComboBoxListener;
import org.elsatia.acao.PostListener;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

public class EOrdServico extends EVD implements PostListener, CarregaListener,
		FocusListener, ActionListener, InsertListener, DeleteListener,
		JComboBoxListener {

	private JTextFieldPad txtCodOS = new JTextFieldPad(
			4, 10, 0);

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad(
			4, 8, 0);

	private JTextFieldPad txtVlrLiqOS = new JTextFieldPad(
			8, 15, 2);

	private JTextFieldPad txtVlrProdOS = new JTextFieldPad(
			8, 15, 2);

	private JTextFieldPad txtPercDescProd = new JTextFieldPad(
			7, 7, 5);

	private JTextFieldPad txtVlrDescProd = new JTextFieldPad(
			7, 15, 2);

	private JTextFieldPad txtPercDescServ = new JTextFieldPad(
			7, 7, 5);

	private JTextFieldPad txtVlrDescServ = new JTextFieldPad(
			7, 15, 2);

	private JTextFieldPad txtStatusOS = new JTextFieldPad(
			0, 2, 0);

	private JComboBoxPad cbStatusExe = null;

	private JTextFieldPad txtCodCli = new JTextFieldPad(
			4, 8, 0);

	private JComboBoxPad cbSetor = null;

	private JTextFieldPad txtVlrTotMaoObrOS = new JTextFieldPad(
			7, 15, 2);

	private Tabela tabStatus = new Tabela();

	private Tabela tabOSVinc = new Tabela();

	private String oldStatusOS = null;

	private EPrinterJob dl = null;

	/**
	 * oPrefs is indexed by the ordinal of these constants, so reordering or inserting a constant
	 * changes which preference each lookup reads.
	 */
	private enum PrefOS {
		USAREFPROD, USALIQREL, TIPOPRECOCUSTO, CODTIPOMOV2, DESCCOMPPED, USAOSSEQ, OBSCLIVEND, RECALCPCOS, BUSCACODPRODGEN, USALOTEOS, CONTESTOQ, VENDAMATPRIM, USABARRPROD, USACLASSIFVEN, INSERIROS, BLOQDIMINPRCVEN, BLOQOSSEMSERV, EXIBEABACLIAVULSOOS, PERMDESCITEMOS, BLOQOSSEMEQUIP, EXIGECLICADASTRADOOS, HABILITAFORMPAGOS, USATEFCAPPTA
	}

	private Object[] oPrefs = null;

	private void carregaOSVinc() {
		tabOSVinc.limpa();
		try {
			StringBuilder sSQL = new StringBuilder();
			sSQL.append("SELECT VO.CODOSVINC, O.DTOS, O.CODCLI, C.RAZCLI, O.VLRLIQOS, O.STATUSOS, VO.TIPOVINC ");
			sSQL.append("FROM VDORDSERVICOOS VO ");
			sSQL.append("INNER JOIN VDORDSERVICO O ON O.CODOS = VO.CODOSVINC AND O.CODFILIAL = VO.CODFILIALOS AND O.CODEMP = VO.CODEMPOS ");
			sSQL.append("INNER JOIN VDCLIENTE C ON C.CODCLI = O.CODCLI AND C.CODFILIAL = O.CODFILIALCL AND C.CODEMP = O.CODEMPCL ");
			sSQL.append("WHERE VO.CODOS = ? AND VO.CODFILIAL = ? AND VO.CODEMP = ? ");
			sSQL.append("ORDER BY VO.CODOSVINC");
			PreparedStatement ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, txtCodOS.getVlrInteger());
			ps.setInt(2, lcCampos.getCodFilial());
			ps.setInt(3, Aplicativo.iCodEmp);

			ResultSet rs = ps.executeQuery();
			// The row counter follows adicLinha, so each setValor writes to the row just added.
			int row = 0;
			while (rs.next()) {
				tabOSVinc.adicLinha();
				tabOSVinc.setValor(rs.getInt("CODOSVINC"), row, 0);
				tabOSVinc.setValor(Funcoes.sqlDateToDate(rs.getDate("DTOS")),
						row, 1);
				tabOSVinc.setValor(rs.getInt("CODCLI"), row, 2);
				tabOSVinc.setValor(rs.getString("RAZCLI"), row, 3);
				tabOSVinc.setValor(rs.getBigDecimal("VLRLIQOS"), row, 4);
				String status = rs.getString("STATUSOS");
				// Codes other than OF, OA and CA are shown unchanged.
				if ("OF".equals(status)) {
					status = "FECHADA";
				} else if ("OA".equals(status)) {
					status = "ABERTA";
				} else if ("CA".equals(status)) {
					status = "CANCELADA";
				}
				tabOSVinc.setValor(status, row, 5);
				// TIPOVINC is trimmed before comparing. Any value other than "G" is shown as
				// OUTRO.
				tabOSVinc.setValor(
						"G".equals(rs.getString("TIPOVINC").trim()) ? "GARANTIA"
								: "OUTRO", row, 6);
				++row;
			}
			rs.close();
			ps.close();

			// Without autocommit, the read is committed so the query does not leave a transaction
			// open.
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException err) {
			Funcoes.mensagemErro(this, "Erro ao consultar OS Vinculadas!\n"
					+ humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		}
	}

	private void carregaTabStatus() {
		tabStatus.limpa();
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT OS.CODSTATUS, SO.DESCSTATUS, OS.DATASTATUS, OS.HORASTATUS, OS.OBSSTATUS, ");
			sql.append("OS.IDUSUINS, OS.IDUSUALT ");
			sql.append("FROM VDOSSTATUS OS ");
			sql.append("INNER JOIN VDSTATUSOS SO ON SO.CODEMP=OS.CODEMPST ");
			sql.append("AND SO.CODFILIAL=OS.CODFILIALST AND SO.CODSTATUS=OS.CODSTATUS ");
			sql.append("WHERE OS.CODEMP=? ");
			sql.append("AND OS.CODFILIAL=? ");
			sql.append("AND OS.CODOS=? ");
			// Newest status first, ordered by date and then by time.
			sql.append("ORDER BY OS.DATASTATUS DESC, OS.HORASTATUS DESC ");

			PreparedStatement ps = con.prepareStatement(sql.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, lcCampos.getCodFilial());
			ps.setInt(3, txtCodOS.getVlrInteger());
			ResultSet rs = ps.executeQuery();
			int row = 0;
			while (rs.next()) {
				tabStatus.adicLinha();
				tabStatus.setValor(rs.getInt("CODSTATUS"), row, 0);
				tabStatus.setValor(rs.getString("DESCSTATUS"), row, 1);
				// Null columns are shown as empty strings instead of being formatted.
				tabStatus.setValor(
						rs.getString("DATASTATUS") == null ? "" : Funcoes
								.sqlDateToStrDate(rs.getDate("DATASTATUS")),
						row, 2);
				tabStatus
						.setValor(
								rs.getString("HORASTATUS") == null ? "" : rs
										.getString("HORASTATUS"), row, 3);
				tabStatus
						.setValor(
								rs.getString("OBSSTATUS") == null ? "" : rs
										.getString("OBSSTATUS"), row, 4);
				tabStatus.setValor(
						rs.getString("IDUSUINS") == null ? "" : rs
								.getString("IDUSUINS"), row, 5);
				tabStatus.setValor(
						rs.getString("IDUSUALT") == null ? "" : rs
								.getString("IDUSUALT"), row, 6);
				++row;
			}
			rs.close();
			ps.close();

			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException err) {
			Funcoes.mensagemErro(this, "Erro ao consultar Outros Status!\n"
					+ humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao consultar Outros Status!\n"
					+ humanizaErroBanco(err), true, con, err);
			err.printStackTrace();
		}
	}

	private boolean habilitaFormPagOS() {
		try {
			PreparedStatement ps = con
					.prepareStatement("SELECT HABILITAFORMPAGOS FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE4"));
			ResultSet rs = ps.executeQuery();
			// A missing preference row counts as disabled. Any failure also returns false after
			// logging the stack trace.
			boolean bRetorno = rs.next()
					&& ("S".equals(rs.getString("HABILITAFORMPAGOS")));
			rs.close();
			ps.close();
			return bRetorno;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean usaTefCappta() {
		try {
			PreparedStatement ps = con
					.prepareStatement("SELECT USATEFCAPPTA FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE4"));
			ResultSet rs = ps.executeQuery();
			boolean bRetorno = rs.next()
					&& ("S".equals(rs.getString("USATEFCAPPTA")));
			rs.close();
			ps.close();
			return bRetorno;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void fechaOSComFormaPag() {
		// Checks run in order: at least one item, not already closed ("OF"), a service item when
		// BLOQOSSEMSERV is on, then equipment. The first failure shows its message and stops.
		if (tab.getRowCount() <= 0) {
			Funcoes.mensagemErro(this,
					"N\u00e3o ha nenhum \u00EDtem na OS!\nOS não será fechada!");
			return;
		}

		if (txtStatusOS.getVlrString().trim().equals("OF")) {
			Funcoes.mensagemErro(this,
					"Ordem de Servi\u00e7o j\u00e1 foi fechada anteriormente!");
			return;
		}

		if ((Boolean) oPrefs[PrefOS.BLOQOSSEMSERV.ordinal()]
				&& !existeServico(con, txtCodOS.getVlrInteger())) {
			Funcoes.mensagemErro(this,
					"N\u00e3o ha nenhum \u00EDtem de Servi\u00E7o na OS!\nOS não será fechada!");
			return;
		}

		if (bloqueiaPorFaltaEquip()) {
			Funcoes.mensagemErro(this, msgEquipObrigatorioOS());
			return;
		}

		// The dialog receives the current totals and discounts so it can show and recompute them.
		// The TEF flag is read from preferences on each closing.
		DLFechaOSFormaPag dlFp = new DLFechaOSFormaPag(this,
				txtCodOS.getVlrInteger(), txtVlrLiqOS.getVlrBigDecimal(),
				txtCodCli.getVlrInteger(), usaTefCappta(),
				txtCodPlanoPag.getVlrInteger(), txtVlrProdOS.getVlrBigDecimal(),
				txtVlrTotMaoObrOS.getVlrBigDecimal(),
				txtPercDescProd.getVlrBigDecimal(),
				txtVlrDescProd.getVlrBigDecimal(),
				txtPercDescServ.getVlrBigDecimal(),
				txtVlrDescServ.getVlrBigDecimal());
		dlFp.setConexao(con);
		dlFp.setVisible(true);

		if (!dlFp.OK) {
			dlFp.dispose();
			return;
		}

		// Every choice is read from the dialog before dispose, and none of them is used after it.
		Integer iCodPlanoEscolhido = dlFp.getCodPlanoPagEscolhido();
		BigDecimal bPercDescProdNovo = dlFp.getPercDescProdEscolhido();
		BigDecimal bVlrDescProdNovo = dlFp.getVlrDescProdEscolhido();
		BigDecimal bPercDescServNovo = dlFp.getPercDescServEscolhido();
		BigDecimal bVlrDescServNovo = dlFp.getVlrDescServEscolhido();
		boolean bPagamentoTef = dlFp.isPagamentoSomenteTef();
		String sCpfCnpjEscolhido = dlFp.getCpfCnpjEscolhido();
		dlFp.dispose();

		// The discounts and plan chosen in the dialog are written and posted before fecharOS, so
		// the closing works on the values the user just confirmed. The plan is replaced only when
		// a positive code was chosen. The four discount fields are always overwritten.
		lcCampos.edit();
		if (iCodPlanoEscolhido != null && iCodPlanoEscolhido > 0) {
			txtCodPlanoPag.setVlrInteger(iCodPlanoEscolhido);
		}
		txtPercDescProd.setVlrBigDecimal(bPercDescProdNovo);
		txtVlrDescProd.setVlrBigDecimal(bVlrDescProdNovo);
		txtPercDescServ.setVlrBigDecimal(bPercDescServNovo);
		txtVlrDescServ.setVlrBigDecimal(bVlrDescServNovo);
		lcCampos.post();

		// Captured after the post and before fecharOS, so it holds the status the OS had before
		// this closing.
		oldStatusOS = txtStatusOS.getVlrString().trim();
		fecharOS(bPagamentoTef);
		// The CPF/CNPJ is stored after closing, and the reload afterwards shows the values as
		// saved.
		salvarCpfCnpjNFCe(sCpfCnpjEscolhido);
		lcCampos.carregaDados(false);
	}

	private void salvarCpfCnpjNFCe(final String sCpfCnpj) {
		// A null or blank CPF/CNPJ leaves the stored column unchanged rather than clearing it.
		if (sCpfCnpj == null || sCpfCnpj.trim().length() == 0) {
			return;
		}

		try {
			final String sSQL = "UPDATE VDORDSERVICO SET CPFCNPJNFCE=? WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
			final PreparedStatement ps = con.prepareStatement(sSQL);
			ps.setString(1, sCpfCnpj.trim());
			ps.setInt(2, Aplicativo.iCodEmp);
			ps.setInt(3, ListaCampos.getMasterFilial("VDORDSERVICO"));
			ps.setInt(4, txtCodOS.getVlrInteger());
			ps.execute();
			// Without autocommit, the update is committed here, separately from the closing done
			// earlier.
			if (!con.getAutoCommit()) {
				con.commit();
			}
			ps.close();
		} catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao gravar CPF/CNPJ da OS!\n"
					+ humanizaErroBanco(err), true, con, err);
		}
	}

	private void alterarSituacaoOS() {
		// Requires a saved OS to be loaded. The code must be non-null and non-zero, and the form
		// status must be 0.
		if (txtCodOS.getVlrInteger() == null
				|| txtCodOS.getVlrInteger() == 0
				|| lcCampos.getStatus() != 0) {
			Funcoes.mensagemInforma(this,
					"Selecione uma Ordem de Servi\u00e7o cadastrada antes!");
			return;
		}

		DLAlterarSituacaoOS dl = new DLAlterarSituacaoOS(this);
		dl.setConexao(con);
		dl.setVisible(true);

		if (!dl.OK) {
			dl.dispose();
			return;
		}

		String sSituacao = dl.getSituacaoEscolhida();
		dl.dispose();

		final String[] sLabels = { "Fechar", "Não Autorizada", "Pagar",
				"Reabrir", "Cancelar", "Garantia", "A Faturar", "Faturada",
				"Prejuízo", "Arquivo" };

		// "A" indica pagamento parcial; os demais códigos são índices de sLabels
		String sLabelSituacao;
		if (sSituacao.equals("A")) {
			sLabelSituacao = "Pagamento Parcial";
		} else {
			// Any code other than "A" must be a decimal integer or parseInt throws; a number
			// outside 0..9 uses the raw code as its label.
			int iIdxSituacao = Integer.parseInt(sSituacao);
			sLabelSituacao = iIdxSituacao >= 0 && iIdxSituacao <= 9 ? sLabels[iIdxSituacao]
					: sSituacao;
		}

		if (Funcoes.mensagemConfirma(this,
				"Confirma alterar a situação da OS para \""
						+ sLabelSituacao + "\"?") != JOptionPane.YES_OPTION) {
			return;
		}

		// A code with no matching branch changes nothing, but the record is still reloaded below.
		if (sSituacao.equals("0")) {
			fecharOSSemPagamento();
		}
		else if (sSituacao.equals("1")) {
			NaoAutorizadaOS();
		}
		else if (sSituacao.equals("2")) {
			pagarOS();
		}
		else if (sSituacao.equals("A")) {
			pagamentoParcialOS();
		}
		else if (sSituacao.equals("3")) {
			reabrirOS();
		}		
		else if (sSituacao.equals("4")) {
			cancelarOS();
		}
		else if (sSituacao.equals("5")) {
			garantiaOS();
		}
		else if (sSituacao.equals("6")) {
			afaturarOS();
		}
		else if (sSituacao.equals("7")) {
			faturadaOS();
		}
		else if (sSituacao.equals("8")) {
			prejuizoOS();
		}
		else if (sSituacao.equals("9")) {
			arquivoOS();
		}

		lcCampos.carregaDados(false);
	}

	private void fecharOSSemPagamento() {
		// A sector of "0" or empty counts as no sector. The execution status is checked only after
		// a sector is present.
		if (!cbSetor.getVlrString().equals("0")
				&& !cbSetor.getVlrString().equals("")) {
			if (cbStatusExe.getVlrString().equals("")) {
				Funcoes.mensagemInforma(this,
						"Favor informar o Status de Execu\u00e7\u00e3o antes do Fechamento!!");
			} else {
				oldStatusOS = txtStatusOS.getVlrString().trim();
				fecharOS(false);
				lcCampos.carregaDados(false);
			}
		} else {
			Funcoes.mensagemInforma(this,
					"Favor informar o Setor antes do Fechamento!!");
		}
	}

}
