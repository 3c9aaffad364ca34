/*
 * Edits an internal transfer guide that moves goods between an origin and a destination warehouse.
 * It is a master record (table GTI) with item rows (table ITGTI) that hold sent, received and lost
 * quantities. The single-letter status P, E, R or C decides which fields can be edited, and
 * atualizaStatusVisual applies it after every master load and for every new guide. The Expedir and
 * Receber buttons change the status with direct SQL, commit, and reload the master, which re-runs
 * that status logic. Item saves pass through beforePost, which numbers the item, saves the master
 * first, rejects a non-positive sent weight and recomputes the losses.
 */
package erp.producao;

import erp.base.DLBuscaProd;
import erp.base.EVD;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteEvent;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;
import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTabbedPanePad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Listens to posts, loads, inserts and deletes on both the inherited master list lcCampos and the
 * item list lcDet. Each handler tells the source apart by comparing getListaCampos() with those
 * two lists.
 */
public class EGTI extends EVD implements PostListener, CarregaListener, FocusListener, ActionListener, InsertListener, DeleteListener{
	
	private static final long serialVersionUID = 1L;

	private int iCasasDec = Aplicativo.casasDec;
	
	private JTabbedPanePad tpnCab = new JTabbedPanePad();
	
	private JPanelPad pinCabGti = new JPanelPad();
	private JPanelPad pinDet = new JPanelPad();
	private JPanelPad pnCenter = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	/**
	 * These three buttons replace whatever the inherited panel pnGImp held, as the constructor
	 * shows.
	 */
	private JButton btEnviar = new JButton("Expedir", Icone.novo("btMedida.gif"));
	private JButton btReceber = new JButton("Receber", Icone.novo("btOk.gif"));
	private JButton btObs = new JButton("Observação", Icone.novo("btObs.gif"));

	// --- CAMPOS MESTRE ---
	private JTextFieldPad txtCodGti = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldPad txtDtGti = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
	private JTextFieldPad txtDtRecebimento = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
	/**
	 * Hidden status code: P pending, E in transit, R received, C cancelled. Empty means a record
	 * that has not been initialised.
	 */
	private JTextFieldPad txtStatus = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);
	
	private JTextFieldPad txtCodAlmoxOrigem = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);
	private JTextFieldFK txtDescAlmoxOrigem = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);
	private JTextFieldPad txtCodAlmoxDestino = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);
	private JTextFieldFK txtDescAlmoxDestino = new JTextFieldFK(JTextFieldPad.TP_STRING, 40, 0);
	
	private JTextFieldPad txtMotorista = new JTextFieldPad(JTextFieldPad.TP_STRING, 100, 0);
	private JTextFieldPad txtPlacaVeiculo = new JTextFieldPad(JTextFieldPad.TP_STRING, 10, 0);
	private JTextFieldPad txtObservacao = new JTextFieldPad(JTextFieldPad.TP_STRING, 500, 0);
	
	private JComboBoxPad cbStatus = null;
	private JLabelPad lbStatusGti = new JLabelPad();

	// --- CAMPOS DETALHE ---
	private JTextFieldPad txtCodItGti = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldPad txtCodProd = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 10, 0);
	private JTextFieldFK txtDescProd = new JTextFieldFK(JTextFieldPad.TP_STRING, 120, 0);
	private JTextFieldPad txtLote = new JTextFieldPad(JTextFieldPad.TP_STRING, 30, 0);
	
	/**
	 * The sent, received and loss quantities keep four decimal places. The two loss fields are
	 * only filled by calcularDiferencas.
	 */
	private JTextFieldPad txtQtdPesoEnv = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 4);
	private JTextFieldPad txtQtdEmbEnv = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 4);
	private JTextFieldPad txtQtdPesoRec = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 4);
	private JTextFieldPad txtQtdEmbRec = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 4);
	private JTextFieldPad txtQtdPesoPerda = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 4);
	private JTextFieldPad txtQtdEmbPerda = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 4);
	private JTextFieldPad txtMotivoPerda = new JTextFieldPad(JTextFieldPad.TP_STRING, 100, 0);

	/**
	 * This first instance is replaced by txtMotivoPerda in montaTelaDetalhe. From then on, leaving
	 * that field or pressing Enter in it saves the item.
	 */
	private JTextFieldPad txtUltCamp = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);

	/**
	 * Read-only lookups that fill the description next to a typed code: PD is the product, AO the
	 * origin warehouse and AD the destination warehouse.
	 */
	private ListaCampos lcProd = new ListaCampos(this, "PD");
	private ListaCampos lcAlmoxOrig = new ListaCampos(this, "AO");
	private ListaCampos lcAlmoxDest = new ListaCampos(this, "AD");
	
	/**
	 * True while Control is held. It is set in keyPressed and cleared in keyReleased so that
	 * Ctrl+O can be detected.
	 */
	private boolean CTRL = false;

	/**
	 * The window is 9+20 pixels narrower and 9+120 pixels shorter than the main window. For
	 * example, a 1024x768 main window gives 995x639.
	 */
	public EGTI() {
		setTitulo("GTI - Guia de Transferência Interna");
		Dimension d = Aplicativo.telaPrincipal.getSize();
		d.height -= 9;
		d.width -= 9;
		setAtribos(0, 0, d.width - 20, d.height - 120);

		pnGImp.removeAll();
		pnGImp.setLayout(new java.awt.GridLayout(1, 3));
		pnGImp.setPreferredSize(new Dimension(350, 26));
		pnGImp.add(btEnviar);
		pnGImp.add(btReceber);
		pnGImp.add(btObs);

		pnCenter.add(spTab, BorderLayout.CENTER);
		pnMaster.add(pnCenter, BorderLayout.CENTER);

		// The lookups are built and attached to their code fields before the master and item
		// screens add those fields as foreign keys.
		montaListaCampos();
		montaTelaMestre();
		montaTelaDetalhe();

		btEnviar.setToolTipText("Expedir mercadoria (Saída do Estoque Origem)");
		btReceber.setToolTipText("Receber mercadoria (Entrada no Estoque Destino)");
		
		btEnviar.addActionListener(this); 
		btReceber.addActionListener(this);
		btObs.addActionListener(this);
		
		// Losing focus on a received field recomputes the losses. The final item field is handled
		// separately in focusLost.
		txtCodProd.addFocusListener(this);
		txtQtdPesoEnv.addFocusListener(this);
		txtQtdPesoRec.addFocusListener(this);
		txtQtdEmbRec.addFocusListener(this);

		// A master load refreshes the status view, and an item load may prefill the received
		// quantities.
		lcCampos.addCarregaListener(this);
		lcProd.addCarregaListener(this);
		lcDet.addCarregaListener(this);

		lcCampos.addPostListener(this);
		lcDet.addPostListener(this);
		
		lcCampos.addInsertListener(this);
		lcDet.addInsertListener(this);

		lcCampos.addDeleteListener(this);
		lcDet.addDeleteListener(this);

		lbStatusGti.setForeground(Color.WHITE);
		lbStatusGti.setFont(new Font("Arial", Font.BOLD, 13));
		lbStatusGti.setOpaque(true);
		lbStatusGti.setVisible(true);
		
		// Travar os campos de perda calculados (Eles são auto gerados)
		txtQtdPesoPerda.setAtivo(false);
		txtQtdEmbPerda.setAtivo(false);

		// Deleting from the master navigator is turned off, so a guide cannot be removed from this
		// screen.
		nav.setNavigation(true);
		nav.setExcluir(false);
		nav.setCancelaItem(true);
	}

	/**
	 * The product lookup only accepts rows with ATIVOPROD='S'. Both warehouse lookups read the
	 * same ALMOX table, but each has its own list so each code field loads its own description.
	 */
	private void montaListaCampos() {
		lcProd.add(new GuardaCampo(txtCodProd, "CodProd", "Cód.Prod.", ListaCampos.DB_PK, false));
		lcProd.add(new GuardaCampo(txtDescProd, "DescProd", "Descrição", ListaCampos.DB_SI, false));
		lcProd.setWhereAdic("ATIVOPROD='S'");
		lcProd.montaSql(false, "PRODUTO", "EQ");
		lcProd.setReadOnly(true);
		txtCodProd.setTabelaExterna(lcProd);
		
		lcAlmoxOrig.add(new GuardaCampo(txtCodAlmoxOrigem, "CodAlmox", "Cód.Almox.Origem", ListaCampos.DB_PK, false));
		lcAlmoxOrig.add(new GuardaCampo(txtDescAlmoxOrigem, "DescAlmox", "Almoxarifado Origem", ListaCampos.DB_SI, false));
		lcAlmoxOrig.montaSql(false, "ALMOX", "EQ");
		lcAlmoxOrig.setReadOnly(true);
		txtCodAlmoxOrigem.setTabelaExterna(lcAlmoxOrig);

		lcAlmoxDest.add(new GuardaCampo(txtCodAlmoxDestino, "CodAlmox", "Cód.Almox.Destino", ListaCampos.DB_PK, false));
		lcAlmoxDest.add(new GuardaCampo(txtDescAlmoxDestino, "DescAlmox", "Almoxarifado Destino", ListaCampos.DB_SI, false));
		lcAlmoxDest.montaSql(false, "ALMOX", "EQ");
		lcAlmoxDest.setReadOnly(true);
		txtCodAlmoxDestino.setTabelaExterna(lcAlmoxDest);
	}

	/**
	 * The header area is 130 pixels high and holds the guide number, dates, warehouses, driver
	 * data, observations and the coloured status label.
	 */
	private void montaTelaMestre() {
		setAltCab(130);
		setPainel(pinCabGti);

		Vector<String> vLabsSts = new Vector<String>();
		Vector<String> vValsSts = new Vector<String>();
		// Labels and codes are paired by position: "Em Trânsito" is index 1 and maps to "E".
		vLabsSts.addElement("Pendente"); vLabsSts.addElement("Em Trânsito"); vLabsSts.addElement("Recebido"); vLabsSts.addElement("Cancelado");
		vValsSts.addElement("P"); vValsSts.addElement("E"); vValsSts.addElement("R"); vValsSts.addElement("C");
		cbStatus = new JComboBoxPad(vLabsSts, vValsSts, JComboBoxPad.TP_STRING, 1, 0);
		cbStatus.setEnabled(false);

		adicCampo(txtCodGti, 7, 20, 80, 20, "CodGti", "Nº GTI", ListaCampos.DB_PK, true);
		adicCampo(txtDtGti, 90, 20, 100, 20, "DtGti", "Data Expedição", ListaCampos.DB_SI, true);
		adicCampo(txtDtRecebimento, 193, 20, 100, 20, "DtRecebimento", "Data Recebimento", ListaCampos.DB_SI, false);
		
		adicCampo(txtCodAlmoxOrigem, 296, 20, 60, 20, "CodAlmoxOrigem", "Origem", ListaCampos.DB_FK, txtDescAlmoxOrigem, true);
		adicDescFK(txtDescAlmoxOrigem, 359, 20, 150, 20, "DescAlmox", "Descrição Origem");
		
		adicCampo(txtCodAlmoxDestino, 512, 20, 60, 20, "CodAlmoxDestino", "Destino", ListaCampos.DB_FK, txtDescAlmoxDestino, true);
		adicDescFK(txtDescAlmoxDestino, 575, 20, 150, 20, "DescAlmox", "Descrição Destino");
		
		adic(new JLabelPad("Status Atual"), 730, 0, 150, 20);
		adic(lbStatusGti, 730, 20, 150, 20);

		adicCampo(txtMotorista, 7, 60, 286, 20, "Motorista", "Nome do Motorista / Entregador", ListaCampos.DB_SI, false);
		adicCampo(txtPlacaVeiculo, 296, 60, 100, 20, "PlacaVeiculo", "Placa", ListaCampos.DB_SI, false);
		adicCampo(txtObservacao, 399, 60, 326, 20, "Observacao", "Observações Gerais", ListaCampos.DB_SI, false);
		
		// The status is stored with the master but never shown as a field. Only lbStatusGti
		// displays it.
		adicCampoInvisivel(txtStatus, "Status", "Status", ListaCampos.DB_SI, false);

		setListaCampos(true, "GTI", "EQ");
		lcCampos.setOrdem("CodGti");

		pnCliCab.add(tpnCab);
		pinCabGti.setFirstFocus(txtCodGti);
		tpnCab.addTab("Transferência", pinCabGti);
	}

	/**
	 * Builds the 90-pixel item strip. The item list is bound to ITGTI, and the eleven fields are
	 * added in the same order as the grid columns sized in montaTabelaItens.
	 */
	private void montaTelaDetalhe() {
		setAltDet(90);
		pinDet = new JPanelPad(1000, 80);
		setPainel(pinDet, pnDet);

		setListaCampos(lcDet);
		setNavegador(navRod);

		adicCampo(txtCodItGti, 7, 20, 35, 20, "CodItGti", "Item", ListaCampos.DB_PK, true);
		
		// The search dialog gets the same ATIVOPROD='S' filter as the lookup, so searching and
		// typing a code accept the same products.
		txtCodProd.setBuscaAdic(new DLBuscaProd(con, "CODPROD", lcProd.getWhereAdic()));
		adicCampo(txtCodProd, 45, 20, 60, 20, "CodProd", "Produto", ListaCampos.DB_FK, txtDescProd, true);
		adicDescFK(txtDescProd, 108, 20, 230, 20, "DescProd", "Descrição do Produto");
		adicCampo(txtLote, 341, 20, 110, 20, "Lote", "Lote Fab.", ListaCampos.DB_SI, false);
		
		adicCampo(txtQtdEmbEnv, 454, 20, 70, 20, "QtdEmbEnv", "Emb.Env.", ListaCampos.DB_SI, true);
		adicCampo(txtQtdPesoEnv, 527, 20, 70, 20, "QtdPesoEnv", "Peso Env.", ListaCampos.DB_SI, true);
		
		adicCampo(txtQtdEmbRec, 600, 20, 70, 20, "QtdEmbRec", "Emb.Rec.", ListaCampos.DB_SI, false);
		adicCampo(txtQtdPesoRec, 673, 20, 70, 20, "QtdPesoRec", "Peso Rec.", ListaCampos.DB_SI, false);
		
		adicCampo(txtQtdEmbPerda, 746, 20, 70, 20, "QtdEmbPerda", "Perda Emb.", ListaCampos.DB_SI, false);
		adicCampo(txtQtdPesoPerda, 819, 20, 70, 20, "QtdPesoPerda", "Perda Peso", ListaCampos.DB_SI, false);
		adicCampo(txtMotivoPerda, 892, 20, 180, 20, "MotivoPerda", "Motivo Diferença", ListaCampos.DB_SI, false);

		setListaCampos(true, "ITGTI", "EQ");
		lcDet.setOrdem("CodItGti");
		montaTab();

		montaTabelaItens();

		txtUltCamp = txtMotivoPerda;
	}

	/**
	 * Sets eleven column widths, indexes 0 to 10, one for each item field in order: item, product,
	 * description, lot, three sent/received pairs and the reason.
	 */
	private void montaTabelaItens() {
		tab.setTamColuna(40, 0);
		tab.setTamColuna(70, 1);
		tab.setTamColuna(220, 2);
		tab.setTamColuna(100, 3);
		tab.setTamColuna(80, 4);
		tab.setTamColuna(80, 5);
		tab.setTamColuna(80, 6);
		tab.setTamColuna(80, 7);
		tab.setTamColuna(70, 8);
		tab.setTamColuna(70, 9);
		tab.setTamColuna(150, 10);
		
		tab.setAutoRol(true);
	}

	/**
	 * Loss is sent minus received for weight and for packages, separately, and a negative result
	 * is set to zero. For example, sent 100.0 and received 97.5 gives 2.5, while received 102
	 * gives 0. When both received values are zero, the loss fields are left as they were. Any
	 * exception is printed and ignored.
	 */
	private void calcularDiferencas() {
		try {
			// Só calcula se houver quantidade recebida (peso ou embalagem)
			if(txtQtdPesoRec.getVlrDouble() > 0 || txtQtdEmbRec.getVlrDouble() > 0) {
				BigDecimal bdDifPeso = txtQtdPesoEnv.getVlrBigDecimal().subtract(txtQtdPesoRec.getVlrBigDecimal());
				if(bdDifPeso.doubleValue() < 0) bdDifPeso = BigDecimal.ZERO; // Se o recebimento for superior ao envio, zera a perda
				txtQtdPesoPerda.setVlrBigDecimal(bdDifPeso);

				BigDecimal bdDifEmb = txtQtdEmbEnv.getVlrBigDecimal().subtract(txtQtdEmbRec.getVlrBigDecimal());
				if(bdDifEmb.doubleValue() < 0) bdDifEmb = BigDecimal.ZERO;
				txtQtdEmbPerda.setVlrBigDecimal(bdDifEmb);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty status counts as pending, so a fresh record opens in draft mode. A code other than
	 * P, E, R or C changes neither the label nor the locks.
	 */
	private void atualizaStatusVisual() {
		String status = txtStatus.getVlrString();
		// P leaves the dispatch side editable and locks receiving. E is the reverse. R and C lock
		// both sides.
		if ("P".equals(status) || status.isEmpty()) {
			lbStatusGti.setText("   PENDENTE (RASCUNHO)");
			lbStatusGti.setBackground(Color.LIGHT_GRAY);
			lbStatusGti.setForeground(Color.BLACK);
			travaExpedicao(false);
			travaRecebimento(true);
		} else if ("E".equals(status)) {
			lbStatusGti.setText("   EM TRÂNSITO");
			lbStatusGti.setBackground(Color.ORANGE);
			lbStatusGti.setForeground(Color.BLACK);
			travaExpedicao(true);
			travaRecebimento(false);
		} else if ("R".equals(status)) {
			lbStatusGti.setText("   RECEBIDA");
			lbStatusGti.setBackground(new Color(45, 190, 60));
			lbStatusGti.setForeground(Color.WHITE);
			travaExpedicao(true);
			travaRecebimento(true);
		} else if ("C".equals(status)) {
			lbStatusGti.setText("   CANCELADA");
			lbStatusGti.setBackground(Color.RED);
			lbStatusGti.setForeground(Color.WHITE);
			travaExpedicao(true);
			travaRecebimento(true);
		}
	}

	/**
	 * Locks or unlocks everything fixed at dispatch: warehouses, dispatch date, driver, plate,
	 * product, lot, sent quantities, the Expedir button and the first three navigator buttons. The
	 * receiving fields are not touched.
	 */
	private void travaExpedicao(boolean travar) {
		txtCodAlmoxOrigem.setAtivo(!travar);
		txtCodAlmoxDestino.setAtivo(!travar);
		txtDtGti.setAtivo(!travar);
		txtMotorista.setAtivo(!travar);
		txtPlacaVeiculo.setAtivo(!travar);
		
		txtCodProd.setAtivo(!travar);
		txtLote.setAtivo(!travar);
		txtQtdPesoEnv.setAtivo(!travar);
		txtQtdEmbEnv.setAtivo(!travar);
		
		btEnviar.setEnabled(!travar);
		nav.setAtivo(0, !travar);
		nav.setAtivo(1, !travar);
		nav.setAtivo(2, !travar);
	}

	/**
	 * Locks or unlocks the receiving date, the received quantities, the reason for a difference
	 * and the Receber button.
	 */
	private void travaRecebimento(boolean travar) {
		txtDtRecebimento.setAtivo(!travar);
		txtQtdPesoRec.setAtivo(!travar);
		txtQtdEmbRec.setAtivo(!travar);
		txtMotivoPerda.setAtivo(!travar);
		
		btReceber.setEnabled(!travar);
	}

	/**
	 * The new number is the last EQGTI code plus one, so after 41 the next guide is 42. The date
	 * is set to today and the status to P, and the status view is then refreshed so the new record
	 * opens with the dispatch fields unlocked.
	 */
	private synchronized void iniGti() {
		int iProxGti = getUltCodigo("EQGTI").intValue() + 1;
		txtCodGti.setVlrInteger(iProxGti);
		txtCodGti.requestFocus();
		txtDtGti.setVlrDate(new Date());
		txtStatus.setVlrString("P"); // Sempre começa Pendente (Rascunho)
		atualizaStatusVisual();
	}

	/** The next item number is the largest one of this GTI in EQITGTI plus one. */
	private int getProxItGti() {
		int iProx = 1;
		try {
			// COALESCE turns "no items yet" into 0, so the first item of a guide gets 1. The query
			// is limited to the current company, the EQGTI branch and the guide on screen. If the
			// query fails, the method still returns 1.
			PreparedStatement ps = con.prepareStatement("SELECT COALESCE(MAX(CODITGTI),0)+1 FROM EQITGTI WHERE CODEMP=? AND CODFILIAL=? AND CODGTI=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("EQGTI"));
			ps.setInt(3, txtCodGti.getVlrInteger());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) { iProx = rs.getInt(1); }
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iProx;
	}

	/**
	 * The scroll is queued with invokeLater so it runs after the grid has taken the new row. It
	 * then moves to the bottom, where that row appears.
	 */
	private void rolarScroll() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JScrollBar temp = spTab.getVerticalScrollBar();
				temp.setValue(temp.getMaximum());
			}
		});
	}

	// =========================================================================
	//  EVENTOS PADRÕES E REGISTROS
	// =========================================================================

	public void setConexao(Connection cn) {
		// The lookup lists do not share the screen's connection automatically, so each one gets it
		// here.
		super.setConexao(cn);
		lcProd.setConexao(cn);
		lcAlmoxOrig.setConexao(cn);
		lcAlmoxDest.setConexao(cn);
	}

	public void afterCarrega(CarregaEvent cevt) {
		try {
			if (cevt.getListaCampos() == lcCampos) {
				atualizaStatusVisual();
			}
			else if (cevt.getListaCampos() == lcDet) {
				// An empty product code on an item load puts the cursor on the product field,
				// ready for typing.
				if (txtCodProd.getVlrString().equals("")) {
					txtCodProd.requestFocus();
				}
				// For a guide in transit whose item has no received weight yet, the received
				// values are prefilled with the sent ones. The receiver then only edits the
				// differences.
				if ("E".equals(txtStatus.getVlrString()) && txtQtdPesoRec.getVlrDouble()==0) {
					txtQtdPesoRec.setVlrBigDecimal(txtQtdPesoEnv.getVlrBigDecimal());
					txtQtdEmbRec.setVlrBigDecimal(txtQtdEmbEnv.getVlrBigDecimal());
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void beforeCarrega(CarregaEvent cevt) { }

	public void focusGained(FocusEvent fevt) { }

	/**
	 * Leaving the reason field of a new item saves it, clears the fields, resets the state and
	 * starts the next item on the product field. Leaving it while editing an existing item saves
	 * it and returns to the item code.
	 */
	public void focusLost(FocusEvent fevt) {
		if (fevt.getSource()==txtQtdPesoRec || fevt.getSource()==txtQtdEmbRec) {
			calcularDiferencas();
		}
		else if (fevt.getSource() == txtUltCamp) {
			if (lcDet.getStatus() == ListaCampos.LCS_INSERT) {
				lcDet.post();
				lcDet.limpaCampos(true);
				lcDet.setState(-1);
				lcDet.edit();
				txtCodProd.requestFocus();
			}
			else if (lcDet.getStatus() == ListaCampos.LCS_EDIT) {
				lcDet.post();
				txtCodItGti.requestFocus();
			}
		}
	}

	public void beforeInsert(InsertEvent ievt) { }

	/**
	 * A master that is being inserted is always saved with status P.
	 */
	public void beforePost(PostEvent pevt) {
		if (lcCampos.getStatus() == ListaCampos.LCS_INSERT) {
			int iCodGti = txtCodGti.getVlrInteger().intValue();
			txtCodGti.setVlrInteger(iCodGti);
			txtStatus.setVlrString("P");
		}

		if (pevt.getListaCampos() == lcDet) {
			// An empty item number gets the largest item number of this GTI plus one.
			if (txtCodItGti.getText().trim().length() < 1) {
				txtCodItGti.setVlrInteger(getProxItGti());
			}
			// A pending master insert or edit is saved before the item, so the guide row is
			// written ahead of its items.
			if (lcCampos.getStatus() == ListaCampos.LCS_INSERT || lcCampos.getStatus() == ListaCampos.LCS_EDIT) {
				lcCampos.post();
			}
			
			if (lcDet.getStatus() == ListaCampos.LCS_INSERT || lcDet.getStatus() == ListaCampos.LCS_EDIT) {
				// Validação de integridade: Quantidade de envio deve ser > 0
				if(txtQtdPesoEnv.getVlrDouble() <= 0) {
					Funcoes.mensagemInforma(this,"A quantidade de Envio deve ser maior que zero!");
					pevt.cancela();
					return;
				}
				// The losses are recomputed right before saving, so the stored loss matches the
				// sent and received values being saved.
				calcularDiferencas();
			}
		}
	}

	/**
	 * After an item is saved, the grid scrolls to its last row.
	 */
	public void afterPost(PostEvent pevt) {
		if (pevt.getListaCampos() == lcDet) {
			rolarScroll();
		}
	}

	public void beforeDelete(DeleteEvent devt) { }

	public void afterDelete(DeleteEvent devt) { }

	/**
	 * A new master is initialised by iniGti. A new item gets the next free number, unless one was
	 * typed, and the cursor goes to the product field.
	 */
	public void afterInsert(InsertEvent ievt) {
		if (ievt.getListaCampos() == lcCampos) {
			iniGti();
		}
		else if (ievt.getListaCampos() == lcDet) {
			if (txtCodItGti.getText().trim().length() < 1) {
				txtCodItGti.setVlrInteger(getProxItGti());
			}
			txtCodProd.requestFocus();
		}
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == btEnviar) {
			// Dispatching needs at least one row in the item grid.
			if (tab.getNumLinhas() == 0) {
				Funcoes.mensagemInforma(this, "A GTI não contém itens para expedir!");
				return;
			}

			if (Funcoes.mensagemConfirma(this, "Deseja Expedir a mercadoria? \nIsso irá retirar os itens do Almoxarifado de Origem e colocar o documento 'Em Trânsito'.") == JOptionPane.OK_OPTION) {
				try {
					// Only the master's status changes here. The stock movement the message
					// mentions is written by the database on the status change (trigger EQGTITGAU:
					// out of the origin on E, into the destination on R). On failure the transaction
					// is rolled back and the user is told.
					PreparedStatement ps = con.prepareStatement("UPDATE EQGTI SET STATUS='E' WHERE CODEMP=? AND CODFILIAL=? AND CODGTI=?");
					ps.setInt(1, Aplicativo.iCodEmp);
					ps.setInt(2, ListaCampos.getMasterFilial("EQGTI"));
					ps.setInt(3, txtCodGti.getVlrInteger());
					ps.execute();
					ps.close();

					// The commit is only explicit when auto-commit is off. With auto-commit on,
					// the update is already permanent.
					if (!con.getAutoCommit()) { con.commit(); }
					
					Funcoes.mensagemTemp("GTI Expedida com Sucesso!", "Expedição", 3);
					// Reloading the master runs afterCarrega, which shows the new E status and
					// locks the dispatch fields.
					lcCampos.carregaDados();
				} catch (Exception e) {
					e.printStackTrace();
					try { if (!con.getAutoCommit()) { con.rollback(); } } catch (Exception err) { err.printStackTrace(); }
					Funcoes.mensagemInforma(this, "Erro ao expedir a GTI!\n" + e.getMessage());
				}
			}
		}
		else if (evt.getSource() == btReceber) {
			// A blank receiving date becomes today before the question is asked, and it stays
			// filled even if the user answers no.
			if (txtDtRecebimento.getVlrString().isEmpty()) {
				txtDtRecebimento.setVlrDate(new Date());
			}
			
			if (Funcoes.mensagemConfirma(this, "Confirma o Recebimento da mercadoria no Almoxarifado de Destino?") == JOptionPane.OK_OPTION) {
				try {
					// Unsaved item and master edits, such as the received quantities, the date or
					// the driver, are saved first, so carregaDados does not wipe them.
					if(lcDet.getStatus() == ListaCampos.LCS_EDIT) {
						lcDet.post();
					}
					if(lcCampos.getStatus() == ListaCampos.LCS_EDIT) {
						lcCampos.post();
					}
					
					// The status and receiving date are written together, using the date field as
					// it stands after the defaulting above.
					PreparedStatement ps = con.prepareStatement("UPDATE EQGTI SET STATUS='R', DTRECEBIMENTO=? WHERE CODEMP=? AND CODFILIAL=? AND CODGTI=?");
					ps.setDate(1, Funcoes.dateToSQLDate(txtDtRecebimento.getVlrDate()));
					ps.setInt(2, Aplicativo.iCodEmp);
					ps.setInt(3, ListaCampos.getMasterFilial("EQGTI"));
					ps.setInt(4, txtCodGti.getVlrInteger());
					ps.execute();
					ps.close();

					if (!con.getAutoCommit()) { con.commit(); }
					
					Funcoes.mensagemTemp("Mercadoria Recebida e Estoque Atualizado!", "Recebimento", 3);
					// The reload shows status R, which locks both sides of the guide.
					lcCampos.carregaDados();
				} catch (Exception e) {
					e.printStackTrace();
					try { if (!con.getAutoCommit()) { con.rollback(); } } catch (Exception err) { err.printStackTrace(); }
					Funcoes.mensagemInforma(this, "Erro ao receber a GTI!\n" + e.getMessage());
				}
			}
		}
		else if (evt.getSource() == btObs) {
			// Opens the observation dialog keyed by the EQGTI table name and the current guide
			// number.
			mostraObs("EQGTI", txtCodGti.getVlrInteger());
		}

		// The inherited handler still runs for every event, including the three buttons handled
		// above.
		super.actionPerformed(evt);
	}

	/**
	 * Ctrl+O acts as a click on the observation button. Enter in the reason field follows the same
	 * save-and-continue rules as leaving it. The inherited key handling always runs afterwards.
	 */
	public void keyPressed(KeyEvent kevt) {
		if (kevt.getKeyCode() == KeyEvent.VK_CONTROL) {
			CTRL = true;
		}
		else if (kevt.getKeyCode() == KeyEvent.VK_O && CTRL) {
			btObs.doClick();
		}
		else if (kevt.getKeyCode() == KeyEvent.VK_ENTER && kevt.getSource() == txtUltCamp) {
			if (lcDet.getStatus() == ListaCampos.LCS_INSERT) {
				lcDet.post();
				lcDet.limpaCampos(true);
				lcDet.setState(-1);
				lcDet.edit();
				txtCodProd.requestFocus();
			}
			else if (lcDet.getStatus() == ListaCampos.LCS_EDIT) {
				lcDet.post();
				txtCodItGti.requestFocus();
			}
		}
		super.keyPressed(kevt);
	}

	public void keyReleased(KeyEvent kevt) {
		if (kevt.getKeyCode() == KeyEvent.VK_CONTROL) { CTRL = false; }
		super.keyReleased(kevt);
	}

	public void keyTyped(KeyEvent kevt) {
		super.keyTyped(kevt);
	}
	
	/**
	 * Inherited hooks for price, discount, log and password parameters. This screen supplies no
	 * values for them.
	 */
	@Override public int[] getParansPreco() { return null; }
	@Override public void setParansPreco(BigDecimal arg0) {	}
	@Override public void setLog(String[] arg0) { }
	@Override public Vector<?> getParansDesconto() { return null; }
	@Override public String[] getParansPass() { return null; }
}
