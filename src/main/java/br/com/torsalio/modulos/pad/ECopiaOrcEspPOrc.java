/*
 * Copies quotes from the mobile mirror tables MOORCAMENTO and MOITORCAMENTO into regular quotes,
 * giving each mirror row a new quote number. The constructor lays out a period, a quote code and a
 * salesperson filter, and wires two read-only lookups. Executar calls the static executar, which
 * reads those same fields; they are static for that reason, so every instance of the window shares
 * them. For each matching mirror header, executar inserts a quote through FuncoesOrcamentos and
 * confirms it exists. It then copies the header's items and marks the mirror row through
 * Funcoes.setEnvioEsp.
 */
package br.com.torsalio.modulos.pad;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrcamentos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ECopiaOrcEspPOrc extends EFilho implements ActionListener,
		CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCli = new JPanelPad(350, 100);

	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL,
			new BorderLayout());

	/**
	 * Static, like the other filter and lookup fields below, because the static executar reads
	 * them; every open instance shares these components and their values.
	 */
	private static JTextFieldPad txtDtIni = new JTextFieldPad(
			JTextFieldPad.TP_DATE, 10, 0);

	private static JTextFieldPad txtDtFim = new JTextFieldPad(
			JTextFieldPad.TP_DATE, 10, 0);

	private static JTextFieldPad txtCodOrc = new JTextFieldPad(
			JTextFieldPad.TP_INTEGER, 10, 0);

	private static JTextFieldPad txtCodVendOrc = new JTextFieldPad(
			JTextFieldPad.TP_INTEGER, 8, 0);

	private static JTextFieldPad txtCodVend = new JTextFieldPad(
			JTextFieldPad.TP_INTEGER, 8, 0);

	private static JTextFieldFK txtDescVend = new JTextFieldFK(
			JTextFieldPad.TP_STRING, 50, 0);

	private static JTextFieldPad txtCodOrcMobile = new JTextFieldPad(
			JTextFieldPad.TP_INTEGER, 8, 0);

	/**
	 * These fields only receive columns of the quote lookup and are never placed on the panel.
	 */
	private JTextFieldPad txtDtOrc = new JTextFieldPad(
			JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldFK txtDtVal = new JTextFieldFK(
			JTextFieldPad.TP_DATE, 10, 0);

	private JTextFieldPad txtCodCli = new JTextFieldPad(
			JTextFieldPad.TP_INTEGER, 8, 0);

	private JTextFieldPad txtVlrLiqOrc = new JTextFieldPad(
			JTextFieldPad.TP_DOUBLE, 15, 2);

	private JTextFieldPad txtStatusOrc = new JTextFieldPad(
			JTextFieldPad.TP_STRING, 2, 0);

	private JTextFieldPad txtSolicitaNFe = new JTextFieldPad(
			JTextFieldPad.TP_STRING, 1, 0);

	private JTextFieldPad txtOrigOrc = new JTextFieldPad(
			JTextFieldPad.TP_STRING, 1, 0);

	private JButton btExecutar = new JButton("Executar",Icone.novo("btExecuta.gif"));

	private JButton btSair = new JButton("Sair",Icone.novo("btSair.gif"));

	/**
	 * Read-only lookup over quotes whose key field is txtCodOrc; the same field is an optional
	 * filter in executar.
	 */
	private ListaCampos lcOrc = new ListaCampos(this, "");

	/**
	 * Read-only lookup that fills txtDescVend with the name for the code typed in txtCodVend.
	 */
	private ListaCampos lcVend = new ListaCampos(this);

	public ECopiaOrcEspPOrc() {

		super(false);

		setTitulo("Copiar Orçamentos do Espelho Mobile");

		setAtribos(50, 50, 330, 280);

		Calendar cal = Calendar.getInstance();

		txtDtFim.setVlrDate(cal.getTime());

		// Sets the default start to one month before today, so 15 March gives 15 February;
		// Calendar is lenient, so in January the month becomes -1 and rolls back to December of
		// the previous year.
		cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 1);

		txtDtIni.setVlrDate(cal.getTime());

		txtDtIni.setRequerido(true);

		txtDtFim.setRequerido(true);

		Container c = getContentPane();

		c.setLayout(new BorderLayout());

		btSair.setPreferredSize(new Dimension(100, 30));

		pnRod.setPreferredSize(new Dimension(350, 30));

		pnRod.add(btSair, BorderLayout.EAST);

		c.add(pnRod, BorderLayout.SOUTH);

		c.add(pinCli, BorderLayout.CENTER);
		
		// Orcamentos MOBILE.
		
		lcOrc.add(new GuardaCampo(txtCodOrc, "CodOrc", "Cód.Orc.",ListaCampos.DB_PK, false));
		
		lcOrc.add(new GuardaCampo(txtCodCli, "CodCli", "Cód.Cliente",ListaCampos.DB_SI, false));

		lcOrc.add(new GuardaCampo(txtDtOrc, "DtOrc", "Dt.Orçamento",ListaCampos.DB_SI, false));

		lcOrc.add(new GuardaCampo(txtCodVendOrc, "CodVend", "Cód.Vend.",ListaCampos.DB_SI, false));
		
		lcOrc.add(new GuardaCampo(txtCodOrcMobile, "CodOrcMobile", "Cod.Orc.Mobile.",ListaCampos.DB_SI, false));
		
		lcOrc.add(new GuardaCampo(txtVlrLiqOrc, "VlrLiqOrc", "Vlr.Liq.Orç.",ListaCampos.DB_SI, false));

		lcOrc.add(new GuardaCampo(txtStatusOrc, "StatusOrc", "Status",ListaCampos.DB_SI, null, false));

		lcOrc.add(new GuardaCampo(txtDtVal, "DtVencOrc", "Validade",ListaCampos.DB_SI, null, false));

		lcOrc.add(new GuardaCampo(txtOrigOrc, "OrigOrc", "Orig.Orç.",ListaCampos.DB_SI, null, false));

		lcOrc.add(new GuardaCampo(txtSolicitaNFe, "SolicitaNFe", "Soli.NFe",ListaCampos.DB_SI, null, false));

		lcOrc.montaSql(false, "ORCAMENTO", "MO");

		lcOrc.setQueryCommit(false);

		lcOrc.setReadOnly(true);

		txtCodOrc.setNomeCampo("CodOrc");

		txtCodOrc.setListaCampos(lcOrc);

		txtCodOrc.setTabelaExterna(lcOrc);

		txtCodOrc.setFK(true);

		// Vendedor (Vendedor Orçamento)
		
		lcVend.add(new GuardaCampo(txtCodVend, "CodVend", "Cód.comiss.",ListaCampos.DB_PK, false));

		lcVend.add(new GuardaCampo(txtDescVend, "NomeVend", "Nome do comissionado",ListaCampos.DB_SI, false));

		lcVend.montaSql(false, "VENDEDOR", "VD");

		lcVend.setQueryCommit(false);

		lcVend.setReadOnly(true);

		txtCodVend.setNomeCampo("CodVend");

		txtCodVend.setFK(true);

		txtCodVend.setTabelaExterna(lcVend);

		btExecutar.setToolTipText("Copiar Orçamentos do Espelho Mobile para Orçamentos.");

		JLabel periodo = new JLabel("Período", SwingConstants.CENTER);

		periodo.setOpaque(true);

		// The opaque Período label is added before the etched frame, and in a Swing panel the
		// earlier child paints on top, so the label covers the border line behind its text.
		pinCli.adic(periodo, 25, 5, 60, 20);

		JLabel borda = new JLabel();

		borda.setBorder(BorderFactory.createEtchedBorder());

		pinCli.adic(borda, 10, 15, 290, 45);

		pinCli.adic(txtDtIni, 25, 30, 110, 20);

		pinCli.adic(new JLabel("até", SwingConstants.CENTER), 135, 30, 40, 20);

		pinCli.adic(txtDtFim, 175, 30, 110, 20);

		pinCli.adic(new JLabelPad("Cód.Orc."), 7, 70, 70, 20);

		pinCli.adic(txtCodOrc, 7, 90, 70, 20);

		pinCli.adic(new JLabelPad("Cód.comiss."), 7, 110, 70, 20);
		
		pinCli.adic(txtCodVend, 7, 130, 70, 20);
		
		pinCli.adic(new JLabelPad("Nome do comissionado"), 80, 110, 200, 20);
		
		pinCli.adic(txtDescVend, 80, 130, 220, 20);

		pinCli.adic(btExecutar, 7, 170, 120, 30);

		btSair.addActionListener(this);

		btExecutar.addActionListener(this);

	}
	
	
	// carrega evento

	public void beforeCarrega(CarregaEvent ce) {

	}

	/**
	 * Both load hooks are empty and exist only to satisfy CarregaListener.
	 */
	public void afterCarrega(CarregaEvent ce) {

	}
	
	// funcao que executa rotina principal 
	
	public static void executar(Connection con) {

		// sSolicitaNFe stays N unless the second question is answered Yes, and the same answer is
		// stored on every quote copied in this run.
		String sSolicitaNFe = "N";

		// An end date before the start aborts before any question or query; equal dates are
		// allowed and select a single day through BETWEEN.
		if (txtDtFim.getVlrDate().before(txtDtIni.getVlrDate())) {

			Funcoes.mensagemInforma(null, "Data final inferior a inicial!");

			return;

		}

		// Any answer but Yes, including closing the dialog, cancels the whole copy.
		if (Funcoes
				.mensagemConfirma(null,
						"Confirma a cópia do(s) Orçamento(s) do Espelho Mobile para Orçamentos?") != JOptionPane.YES_OPTION)
			return;

		if (Funcoes
				.mensagemConfirma(
						null,
						"Atenção!!\nDeseja Solicitar emissão de NFe para os Orçamentos que serão copiados?") == JOptionPane.YES_OPTION)
			sSolicitaNFe = "S";

		// The optional clauses are appended in the same order their parameters are bound further
		// down.
		StringBuffer sWhere = new StringBuffer();

		if (txtCodOrc.getVlrString().trim().length() > 0)

			sWhere.append("AND CODORC=? ");

		if (txtCodVend.getVlrString().trim().length() > 0)

			sWhere.append("AND CODVEND=? AND CODFILIALVD=? AND CODEMPVD=? ");

		StringBuffer sSQLOrcEsp = new StringBuffer();

		StringBuffer sSQLItOrcEsp = new StringBuffer();

		PreparedStatement psOrcEsp = null;

		PreparedStatement psItOrcEsp = null;

		ResultSet rsOrcEsp = null;

		int iCodEmp = 99;

		int iCodFilial = 1;

		int iCodAlmox = 1;

		int iCodOrc = 0;

		try {

			// buscando orç. no espelho

			sSQLOrcEsp.append("SELECT * FROM MOORCAMENTO ");

			// Picks only mirror quotes of this company, branch and period with STATUSVENDA not CV,
			// BLOQVENDA S and ENVIOPALM not S; ordering by CODORC makes the new numbers follow the
			// mirror order.
			sSQLOrcEsp.append("WHERE "
					+ "CODEMP=? AND CODFILIAL=? AND DTORC BETWEEN ? AND ? AND "
					+ "STATUSVENDA<>'CV' AND BLOQVENDA='S' AND ENVIOPALM<>'S' ");

			sSQLOrcEsp.append(sWhere.toString());

			sSQLOrcEsp.append("ORDER BY CODORC ");

			// Built once, but prepared again for every header and keyed by the mirror's own
			// CODORC, not by the new quote number.
			sSQLItOrcEsp.append("SELECT * FROM MOITORCAMENTO "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? ");

			psOrcEsp = con.prepareStatement(sSQLOrcEsp.toString(),
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);

			// set paramentros

			int ind = 1;

			// The four base parameters always take positions 1 to 4; with both filters set, CODORC
			// takes 5 and the vendor triple takes 6 to 8, and with only a vendor the triple takes
			// 5 to 7.
			psOrcEsp.setInt(ind++, Aplicativo.iCodEmp);

			psOrcEsp.setInt(ind++, ListaCampos.getMasterFilial("MOORCAMENTO"));

			psOrcEsp.setDate(ind++, Funcoes.dateToSQLDate(txtDtIni.getVlrDate()));

			psOrcEsp.setDate(ind++, Funcoes.dateToSQLDate(txtDtFim.getVlrDate()));

			if (txtCodOrc.getVlrString().trim().length() > 0)

				psOrcEsp.setInt(ind++, txtCodOrc.getVlrInteger());

			// Tests getText where the clause builder tested getVlrString; both tests must agree,
			// or the number of placeholders will not match the number of bound values.
			if (txtCodVend.getText().trim().length() > 0) {

				psOrcEsp.setInt(ind++, txtCodVend.getVlrInteger());

				psOrcEsp.setInt(ind++, ListaCampos.getMasterFilial("VDVENDEDOR"));

				psOrcEsp.setInt(ind++, Aplicativo.iCodEmp);

			}

			rsOrcEsp = psOrcEsp.executeQuery();

			// laço no espelho orc p/ colar itens e orcamento

			while (rsOrcEsp.next()) {
				
				// The new number is read again for each mirror row, one past Funcoes.getUltimoCod:
				// if that returns 120, this mirror quote is written as 121.
				iCodOrc = Funcoes.getUltimoCod(con).intValue() + 1;

				// insere o orcamento caso ainda nao exista e depois copia os itens
				while ( true ) {
					
					// Each header takes two passes. The first pass finds no quote 121, so it
					// inserts one and checks the write. The second pass finds it, copies the items
					// and breaks out.
					if ( FuncoesOrcamentos.existeOrc( con, iCodOrc)) {
						
						psItOrcEsp = con.prepareStatement(sSQLItOrcEsp
								.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_READ_ONLY);

							ind = 1;

							psItOrcEsp.setInt(ind++, Aplicativo.iCodEmp);

							psItOrcEsp.setInt(ind++, ListaCampos
									.getMasterFilial("MOITORCAMENTO"));

							// Items are read by the mirror quote's code and written under the new
							// iCodOrc.
							psItOrcEsp.setInt(ind++, rsOrcEsp
									.getInt("CODORC"));

							ResultSet rsItOrcEsp = psItOrcEsp.executeQuery();

							while (rsItOrcEsp.next()) {
								
								int iCodItOrc = rsItOrcEsp.getInt("CODITORC");

								// Same two-pass pattern per item: insert the item under the
								// mirror's CODITORC, then stop once existeItOrc sees it. An insert
								// that leaves no row stops the copy.
								while ( true ) {
								
									if ( FuncoesOrcamentos.existeItOrc( con, iCodOrc, iCodItOrc )) {
										
										break;
										
									} else {
										
										FuncoesOrcamentos.inserirItens(
												con,
												iCodOrc,
												iCodItOrc,            
												rsItOrcEsp
														.getInt("CODPROD"),
												rsItOrcEsp
														.getBigDecimal("QTDITORC"),
												rsItOrcEsp
														.getBigDecimal("PRECOITORC"),
												rsItOrcEsp
														.getBigDecimal("PERCDESCITORC"),
												rsItOrcEsp
														.getBigDecimal("VLRDESCITORC"),
												rsItOrcEsp
														.getBigDecimal("VLRLIQITORC"),
												rsItOrcEsp
														.getBigDecimal("VLRPRODITORC"),
												"");
										if ( !FuncoesOrcamentos.existeItOrc( con, iCodOrc, iCodItOrc ) ) {
											throw new SQLException( "Ítem do Orçamento não gravado: CODITORC=" + iCodItOrc );
										}
										
									}
									
								}
								
							}

							// Marks the mirror quote by its own code once all its items are
							// copied, then leaves the number loop for the next mirror row.
							Funcoes.setEnvioEsp(con, rsOrcEsp.getInt("CODORC"));

							break;
		
					} else {
						
						// Header values come straight from the mirror row; CODORCMOBILE keeps the
						// link to the mobile quote, and sSolicitaNFe is the answer given for this
						// run.
						FuncoesOrcamentos.inserirOrc(con, iCodOrc, rsOrcEsp
								.getDate("DTORC"), rsOrcEsp.getDate("DTVENCORC"),
								rsOrcEsp.getString("STATUSORC"), rsOrcEsp
										.getInt("CODROTA"), rsOrcEsp
										.getInt("CODVEND"), rsOrcEsp
										.getInt("CODCLI"), rsOrcEsp
										.getInt("CODPLANOPAG"), rsOrcEsp
										.getBigDecimal("VLRPRODORC"), rsOrcEsp
										.getBigDecimal("VLRTROCAORC"), rsOrcEsp
										.getBigDecimal("VLRLIQORC"), sSolicitaNFe,
										rsOrcEsp.getInt("CODORCMOBILE"), "");
						// Without this check, an insert that wrote nothing would repeat forever,
						// because the loop only leaves once existeOrc is true; the throw skips the
						// commit and ends the whole run.
						if ( !FuncoesOrcamentos.existeOrc( con, iCodOrc ) ) {
							throw new SQLException( "Orçamento não gravado: CODORC=" + iCodOrc );
						}

					}
					
				} // fim laço p/ numero orcamento
				
			} // fim laço p/ espelho

			// psItOrcEsp is still null when no mirror quote matched, hence the guard before
			// closing it.
			psOrcEsp.close();

			if (psItOrcEsp != null)

				psItOrcEsp.close();

			// Commits every copied quote in one step when the connection is not auto-committing;
			// any write check that failed earlier has already jumped to the catch.
			if (!con.getAutoCommit())

				con.commit();

			Funcoes.mensagemInforma(null, "Cópia concluida!");

		} catch (SQLException err) {

			// The message carries either the driver's text or the CODORC or CODITORC text thrown
			// by the write checks.
			Funcoes.mensagemErro(null,
					"Erro copiando Orçamento do Espelho Mobile!\n"
							+ err.getMessage(), true, con, err);

			err.printStackTrace();

		} finally {

			rsOrcEsp = null;

			psOrcEsp = null;

			psItOrcEsp = null;
			
		}

	}
	
	/**
	 * Sair closes the window; Executar runs the copy on this window's connection.
	 */
	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == btSair){

			dispose();
			
		}else if (evt.getSource() == btExecutar) {
			
			executar(con);
			
		}

	}
	
	/**
	 * Hands the connection to the parent window and to both lookups, so the lookups query through
	 * the same connection.
	 */
	public void setConexao(Connection cn) {

		super.setConexao(cn);

		lcOrc.setConexao(cn);

		lcVend.setConexao(cn);

	}

}
