/*
 * Maintains MDF-e records: the header fields sit in the top panel, and each child table gets its
 * own tab under it. The constructor places the header fields first. It then calls detalhe once per
 * child table; each call builds a ListaCampos that is linked to lcCampos as its master and kept in
 * detalhes, so setConexao can pass the connection on to all of them. actionPerformed routes the
 * four buttons by event source. The product, emit and close buttons need a loaded code. Emission
 * and closing go through EmissorMDFe300, and their outcome is read afterwards from the static
 * return fields of FuncoesMDFe300.
 */
package erp.mdfe;

import erp.funcoes.Funcoes;
import erp.mdfe.objetos.ConsultarNaoEncMDFe;
import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Navegador;
import org.elsatia.componentes.Tabela;

/**
 * Manifesto eletrônico (SPMDFE) com carregamento, descarga, NF-e, percurso, veículo, condutores e lacres; emite,
 * encerra e consulta os MDF-e não encerrados.
 */
public class EMDFe extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodMDFe = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtChaveMDFe = new JTextFieldPad(JTextFieldPad.TP_STRING, 44, 0);

	private JTextFieldPad txtStatusMDFe = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);

	private JTabbedPane tpnDet = new JTabbedPane();

	/**
	 * Detail ListaCampos in tab order; setConexao walks this list, because the details are not
	 * reached through the base class.
	 */
	private List<ListaCampos> detalhes = new ArrayList<ListaCampos>();

	private JButton btProdPred = new JButton("Produto predominante");

	private JButton btEmitir = new JButton("Emitir MDF-e");

	private JButton btEncerrar = new JButton("Encerrar");

	private JButton btNaoEnc = new JButton("Não encerrados");

	public EMDFe() {
		super(true);
		setTitulo("Emissão MDF-e");
		setAtribos(30, 20, 780, 580);
		// pinDados is taken out and put back in NORTH with a fixed height of 250, so the detail
		// tab pane can take the CENTER area.
		pnCliente.remove(pinDados);
		pinDados.setPreferredSize(new Dimension(0, 250));
		pnCliente.add(pinDados, BorderLayout.NORTH);
		pnCliente.add(tpnDet, BorderLayout.CENTER);

		// CODMDFE is the primary key; exec writes it and actionPerformed reads it as the selected
		// MDF-e.
		adicCampo(txtCodMDFe, 7, 20, 70, 20, "CODMDFE", "Cód.MDF-e", ListaCampos.DB_PK, true);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0), 80, 20, 50, 20, "CODDOCFISC", "Modelo", ListaCampos.DB_SI, true);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_STRING, 3, 0), 133, 20, 50, 20, "SERIE", "Série", ListaCampos.DB_SI, true);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_INTEGER, 9, 0), 186, 20, 80, 20, "NUMERO", "Número", ListaCampos.DB_SI, true);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0), 269, 20, 80, 20, "DTEMISSAO", "Emissão", ListaCampos.DB_SI, true);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_TIME, 8, 0), 352, 20, 60, 20, "HREMISSAO", "Hora", ListaCampos.DB_SI, false);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0), 415, 20, 80, 20, "DTINIVIAGEM", "Início viagem", ListaCampos.DB_SI, false);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_TIME, 8, 0), 498, 20, 60, 20, "HRINIVIAGEM", "Hora", ListaCampos.DB_SI, false);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0), 561, 20, 60, 20, "UFDESCARR", "UF descarga", ListaCampos.DB_SI, true);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0), 624, 20, 60, 20, "TPTRANSP", "Tp.transp.", ListaCampos.DB_SI, false);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2), 7, 60, 110, 20, "VLRTOTMERCCARGA", "Valor da carga", ListaCampos.DB_SI, true);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 4), 120, 60, 110, 20, "PESOBRUTOTOT", "Peso bruto (kg)", ListaCampos.DB_SI, true);
		adicCampo(new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0), 233, 60, 60, 20, "QTDTOTNFE", "Qtd.NF-e", ListaCampos.DB_SI, false);
		adicCampo(txtStatusMDFe, 296, 60, 50, 20, "STATUSMDFE", "Status", ListaCampos.DB_SI, false);
		adicCampo(txtChaveMDFe, 349, 60, 335, 20, "CHAVEMDFE", "Chave de acesso", ListaCampos.DB_SI, false);
		adicDB(new JTextAreaPad(5000), 7, 100, 677, 50, "INFCOMPLINTCONTRIB", "Informações complementares", false);
		adicDB(new JTextAreaPad(2000), 7, 170, 677, 40, "INFADICINTFISCO", "Informações ao fisco", false);
		// Status and access key are shown but not edited here; actionPerformed reads the key for
		// the closing event and for the not-closed query.
		txtStatusMDFe.setAtivo(false);
		txtChaveMDFe.setAtivo(false);
		// The header ListaCampos is set up only after all header fields exist, and before detalhe
		// temporarily swaps the active panel and ListaCampos.
		setListaCampos(true, "MDFE", "SP");
		adic(btProdPred, 7, 218, 170, 25);
		adic(btEmitir, 180, 218, 130, 25);
		adic(btEncerrar, 313, 218, 110, 25);
		adic(btNaoEnc, 426, 218, 140, 25);

		// Each column is {field, label, length}; detalhe parses the length text both for the field
		// size and for its width.
		detalhe("Carregamento", "MDFELOCCARR", "CODITLOC", new String[][] { { "SIGLAUF", "UF", "2" }, { "CODMUNIC", "Cód.município", "7" } });
		detalhe("Descarregamento", "MDFEMUNDESC", "CODITMUN", new String[][] { { "SIGLAUF", "UF", "2" }, { "CODMUNIC", "Cód.município", "7" } });
		detalhe("NF-e", "MDFENFE", "CODITNFE", new String[][] { { "CHAVENFE", "Chave da NF-e", "44" }, { "CODVENDA", "Cód.venda", "8" }, { "SIGLAUF", "UF", "2" },
				{ "CODMUNIC", "Cód.município", "7" } });
		detalhe("Percurso", "MDFEUFPERCUR", "CODITUF", new String[][] { { "SIGLAUF", "UF", "2" } });
		// A null item field makes the vehicle tab a single record with no grid.
		detalhe("Veículo", "MDFEVEICTRAC", null, new String[][] { { "PLACA", "Placa", "7" }, { "RENAVAM", "Renavam", "11" }, { "TARA", "Tara", "6" }, { "CAPACIDKG", "Cap.kg", "6" },
				{ "CAPACIDM3", "Cap.m3", "3" }, { "TIPORODADO", "Rodado", "2" }, { "TIPOCARROC", "Carroceria", "2" }, { "UFLICENC", "UF", "2" } });
		detalhe("Condutores", "MDFEVEICTRACCOND", "CODITCOND", new String[][] { { "CPF", "CPF", "11" }, { "NOME", "Nome", "60" } });
		detalhe("Lacres", "MDFELACRES", "CODITLACRE", new String[][] { { "LACRE", "Lacre", "20" } });

		btProdPred.addActionListener(this);
		btEmitir.addActionListener(this);
		btEncerrar.addActionListener(this);
		btNaoEnc.addActionListener(this);
	}

	/** Aba de uma tabela filha do MDF-e; sItem numera as linhas da grade (null: uma só linha, sem grade). */
	private void detalhe(String sTitulo, String sTabela, String sItem, String[][] campos) {
		// Linked both ways with lcCampos (setMaster and adicDetalhe), so the tab works on rows of
		// the header's current record.
		ListaCampos lc = new ListaCampos(this);
		lc.setMaster(lcCampos);
		lcCampos.adicDetalhe(lc);
		Navegador nv = new Navegador(false);
		lc.setNavegador(nv);
		JPanel pin = new JPanel(null);
		pin.setPreferredSize(new Dimension(0, 45));
		JPanel pn = new JPanel(new BorderLayout());
		// With no grid the field panel fills the tab; with a grid it moves to the top and the grid
		// takes the center.
		pn.add(pin, sItem == null ? BorderLayout.CENTER : BorderLayout.NORTH);
		pn.add(nv, BorderLayout.SOUTH);
		// adicCampo adds to the current panel and ListaCampos, so they point at this tab until
		// they are restored at the end; otherwise later header fields would land in the last tab.
		setPainel(pin);
		setListaCampos(lc);
		int x = 7;
		if (sItem != null) {
			Tabela tab = new Tabela();
			lc.setTabela(tab);
			pn.add(new JScrollPane(tab), BorderLayout.CENTER);
			// In grid tabs the item number is the key of each row, in addition to the master link.
			adicCampo(new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0), x, 20, 50, 20, sItem, "Item", ListaCampos.DB_PK, false);
			x += 53;
		}
		for (String[] c : campos) {
			// Width is 20 plus 8 per character, capped at 330: length 2 gives 36, 7 gives 76, and
			// 44 gives 372, which is cut to 330.
			int larg = Math.min(330, 20 + Integer.parseInt(c[2]) * 8);
			adicCampo(new JTextFieldPad(JTextFieldPad.TP_STRING, Integer.parseInt(c[2]), 0), x, 20, larg, 20, c[0], c[1], ListaCampos.DB_SI, false);
			x += larg + 3;
		}
		// The first argument is true only for tabs with an item key, the same tabs that have a
		// grid.
		setListaCampos(sItem != null, sTabela, "SP");
		// Built after every field is added, so the grid columns match the tab's fields.
		lc.montaTab();
		tpnDet.addTab(sTitulo, pn);
		detalhes.add(lc);
		// Restores the header panel and ListaCampos for the next detalhe call or later header
		// fields.
		setPainel(pinDados);
		setListaCampos(lcCampos);
	}

	/** Abre o MDF-e do código. */
	public void exec(Integer iCodMDFe) {
		// Setting the key and then loading fetches that record into the header and its detail
		// tabs.
		txtCodMDFe.setVlrInteger(iCodMDFe);
		lcCampos.carregaDados();
	}

	public void actionPerformed(ActionEvent evt) {
		// An empty code field counts as 0, meaning nothing is selected.
		int iCodMDFe = txtCodMDFe.getVlrInteger() == null ? 0 : txtCodMDFe.getVlrInteger();
		// The not-closed query is left out of this check; it uses only the key field and runs even
		// with no record loaded.
		if ((evt.getSource() == btProdPred || evt.getSource() == btEmitir || evt.getSource() == btEncerrar) && iCodMDFe == 0) {
			Funcoes.mensagemInforma(this, "Nenhum MDF-e selecionado!");
		} else if (evt.getSource() == btProdPred) {
			produtoPredominante(iCodMDFe);
		} else if (evt.getSource() == btEmitir) {
			EmissorMDFe300 emissor = new EmissorMDFe300(this, "58");
			emissor.setParametrosMDFe();
			// processaMDFe runs only if setRsdoMDFe succeeds for this code.
			if (emissor.setRsdoMDFe(iCodMDFe) && emissor.processaMDFe(false, true)) {
				Funcoes.mensagemInforma(this, "MDF-e autorizado!");
			}
			// Reloads after any outcome, so the status and key on screen come from the database.
			lcCampos.carregaDados();
		} else if (evt.getSource() == btEncerrar) {
			encerrar(iCodMDFe);
		} else if (evt.getSource() == btNaoEnc) {
			String sRet = new ConsultarNaoEncMDFe().consultaNaoEncMDFe(txtChaveMDFe.getVlrString(), "58");
			// An empty return means the query failed, and nothing is shown.
			if (sRet.length() > 0) {
				// Fills the static cStat and motivo that the title on the next line reads.
				FuncoesMDFe300.obtemRetorno(sRet);
				Funcoes.mostraTexto(sRet, "MDF-e não encerrados - " + FuncoesMDFe300.getcStat() + " " + FuncoesMDFe300.getMotivo());
			}
		}
		// Always passed on to the base class, so its own buttons keep working.
		super.actionPerformed(evt);
	}

	/** Grava o produto predominante (SPMDFEPRODPRED) informado no DLProdPred. */
	private void produtoPredominante(int iCodMDFe) {
		DLProdPred dl = new DLProdPred();
		dl.setConexao(con);
		dl.setVisible(true);
		// dl.OK is read after setVisible returns; cancelling leaves the table untouched.
		if (!dl.OK) {
			dl.dispose();
			return;
		}
		try {
			int iFilial = ListaCampos.getMasterFilial("SPMDFE");
			// Delete and then insert, both with the same company, branch and code, replace any
			// earlier predominant product of this MDF-e.
			for (String sSQL : new String[] { "DELETE FROM SPMDFEPRODPRED WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=?",
					"INSERT INTO SPMDFEPRODPRED (CODEMP, CODFILIAL, CODMDFE, TPCARGA, XPROD, NCM, CEPCARREG, CEPDESCAR) VALUES (?, ?, ?, ?, ?, ?, ?, ?)" }) {
				PreparedStatement ps = con.prepareStatement(sSQL);
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, iFilial);
				ps.setInt(3, iCodMDFe);
				// Only the INSERT has parameters 4 to 8.
				if (sSQL.startsWith("INSERT")) {
					ps.setString(4, dl.getTipoCarga());
					ps.setString(5, dl.getDescProduto());
					ps.setString(6, dl.getNCM());
					ps.setString(7, dl.getCepOrigem());
					ps.setString(8, dl.getCepDestino());
				}
				ps.executeUpdate();
				ps.close();
			}
			// Commits only when auto-commit is off; on an exception the error is reported and the
			// dialog is still disposed.
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro gravando o produto predominante!\n" + e.toString(), true, con, e);
		}
		dl.dispose();
	}

	/** Evento de encerramento (110112) do MDF-e autorizado; o retorno 135 marca o MDF-e como encerrado (E). */
	private void encerrar(int iCodMDFe) {
		if (Funcoes.mensagemConfirma(this, "Deseja realmente encerrar este MDF-e?") != JOptionPane.YES_OPTION) {
			return;
		}
		EmissorMDFe300 emissor = new EmissorMDFe300(this, "58");
		// Closing loads the application parameters, while emission loads the MDF-e parameters.
		emissor.setParametrosAplic();
		String sArqEvento = emissor.gerarXmlEnvEvento(iCodMDFe, "110112", "", txtChaveMDFe.getVlrString(), "58");
		// A missing event file or a failed signature ends here without a message.
		if (sArqEvento != null && emissor.assinarXMLEnvEvento(sArqEvento)) {
			// Clears the previous rejection, so the one checked below comes from this send.
			FuncoesMDFe300.limpaRejeicao();
			// The signed and return file names come from the event file name: "ev.xml" becomes
			// "ev_Ass.xml" and "ev_Ret.xml".
			if (emissor.enviarXMLEnvEvento(sArqEvento.replace(".xml", "_Ass.xml"), sArqEvento.replace(".xml", "_Ret.xml"), "110112", "")) {
				// 135 is accepted either from the event's own status (cStat2) or from the
				// top-level status.
				if ("135".equals(FuncoesMDFe300.getcStat2()) || "135".equals(FuncoesMDFe300.getcStat())) {
					FuncoesMDFe300.setStatusEncer(iCodMDFe, "E");
					Funcoes.mensagemInforma(this, "MDF-e encerrado!");
				} else if (FuncoesMDFe300.getOrientacaoRejeicao() != null) {
					Funcoes.mensagemInforma(this, "MDF-e não encerrado!\nCódigo: " + FuncoesMDFe300.getOrientacaoRejeicao().getCodigo() + " - "
							+ FuncoesMDFe300.getOrientacaoRejeicao().getMotivoSefaz() + "\n\n" + FuncoesMDFe300.getOrientacaoRejeicao().getOrientacao());
				}
			}
		}
	}

	public void setConexao(Connection cn) {
		super.setConexao(cn);
		// Each detail tab gets the same connection as the header.
		for (ListaCampos lc : detalhes) {
			lc.setConexao(cn);
		}
	}
}
