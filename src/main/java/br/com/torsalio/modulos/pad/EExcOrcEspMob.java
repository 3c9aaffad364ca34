/*
 * Deletes rows from MOORCAMENTO and their MOITORCAMENTO items that fall in a date range, filtered
 * by emission, validity or insertion date and optionally by order code and commissioned seller.
 * The constructor builds the form and binds the order and seller code fields to read-only lookups.
 * The Executar button calls the static executar method, which reads the static filter fields
 * directly. executar selects the matching codes and deletes their items, then runs a DELETE on the
 * headers with the same filter, and commits if auto-commit is off. setConexao passes the
 * connection on to both lookups.
 */
package br.com.torsalio.modulos.pad;

import erp.funcoes.Funcoes;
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
import java.util.Vector;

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
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class EExcOrcEspMob extends EFilho implements ActionListener, CarregaListener  {
	private static final long serialVersionUID = 1L;
	
	private JPanelPad pinCli = new JPanelPad(350,100);
	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	/**
	 * These fields are static, so every open instance of the window shares them. That lets the
	 * static executar read the current filter without an instance reference.
	 */
	private static JTextFieldPad txtDtIni = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);
	private static JTextFieldPad txtDtFim = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);

	private static JTextFieldPad txtCodOrc = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 10, 0);
	private static JTextFieldPad txtCodVendOrc = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);

	private static JTextFieldPad txtCodVend = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private static JTextFieldFK txtDescVend = new JTextFieldFK(JTextFieldPad.TP_STRING,50,0);

	private static JTextFieldPad txtCodOrcMobile = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldPad txtDtOrc = new JTextFieldPad(JTextFieldPad.TP_DATE,10,0);
	private JTextFieldFK txtDtVal = new JTextFieldFK(JTextFieldPad.TP_DATE,10,0);
	private JTextFieldPad txtCodCli = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldPad txtVlrLiqOrc = new JTextFieldPad(JTextFieldPad.TP_DOUBLE, 15, 2);
	private JTextFieldPad txtStatusOrc = new JTextFieldPad(JTextFieldPad.TP_STRING, 2, 0);
	private JTextFieldPad txtSolicitaNFe = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);
	private JTextFieldPad txtOrigOrc = new JTextFieldPad(JTextFieldPad.TP_STRING, 1, 0);
	
	private Vector<String> vLabsFiltro = new Vector<String>();
	private Vector<String> vValsFiltro = new Vector<String>();
	/**
	 * Static and rebuilt by each constructor call, so executar always reads the group created most
	 * recently.
	 */
	private static JRadioGroup<String, String> rgFiltro = null;

	private JButton btExecutar = new JButton("Executar", Icone.novo("btExecuta.gif"));
	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));

	/**
	 * A read-only lookup bound to txtCodOrc. Entering an order code loads that order's fields from
	 * ORCAMENTO with prefix MO.
	 */
	private ListaCampos lcOrc = new ListaCampos(this, ""); 
	/**
	 * A read-only lookup on VENDEDOR that fills txtDescVend from the code typed in txtCodVend.
	 */
	private ListaCampos lcVend = new ListaCampos(this);
	
	
	public EExcOrcEspMob() {
		super(false);
		setTitulo("Excluir Orçamentos do Espelho Mobile");
		setAtribos(50, 50, 360, 330);

		vLabsFiltro.addElement("Emissão");	      
		vLabsFiltro.addElement("Validade");
		vLabsFiltro.addElement("Inserção");	 
		vValsFiltro.addElement("E");
		vValsFiltro.addElement("V");
		vValsFiltro.addElement("I");
		rgFiltro = new JRadioGroup<String, String>(1, 3, vLabsFiltro, vValsFiltro);
		rgFiltro.setVlrString("E");
		
		// The default range ends today and starts one month earlier. For example, 15 March becomes
		// 15 February. Month 0 minus 1 rolls back into December of the prior year because Calendar
		// is lenient by default.
		Calendar cal = Calendar.getInstance();
		
		txtDtFim.setVlrDate(cal.getTime());
		cal.set(Calendar.MONTH,cal.get(Calendar.MONTH)-1);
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

		// CodOrc is the key, and the other columns are loaded only for display. The lookup is
		// never written to.
		lcOrc.add(new GuardaCampo( txtCodOrc, "CodOrc", "Cód.Orc.", ListaCampos.DB_PK, false));
		lcOrc.add(new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", ListaCampos.DB_SI, false));
		lcOrc.add(new GuardaCampo( txtDtOrc, "DtOrc", "Dt.Orçamento", ListaCampos.DB_SI, false));
		lcOrc.add(new GuardaCampo( txtCodVendOrc, "CodVend", "Cód.Vend.", ListaCampos.DB_SI, false));
		lcOrc.add(new GuardaCampo( txtCodOrcMobile, "CodOrcMobile", "Cod.Orc.Mobile.", ListaCampos.DB_SI, false));
		lcOrc.add(new GuardaCampo( txtVlrLiqOrc, "VlrLiqOrc", "Vlr.Liq.Orç.", ListaCampos.DB_SI, false));
		lcOrc.add(new GuardaCampo( txtStatusOrc, "StatusOrc", "Status", ListaCampos.DB_SI, null, false));
		lcOrc.add(new GuardaCampo( txtDtVal, "DtVencOrc", "Validade", ListaCampos.DB_SI, null, false));
		lcOrc.add(new GuardaCampo( txtOrigOrc, "OrigOrc", "Orig.Orç.", ListaCampos.DB_SI, null, false));
		lcOrc.add(new GuardaCampo( txtSolicitaNFe, "SolicitaNFe", "Soli.NFe", ListaCampos.DB_SI, null, false));
		lcOrc.montaSql(false, "ORCAMENTO", "MO");
		lcOrc.setQueryCommit(false);
		lcOrc.setReadOnly(true);
		// Marking txtCodOrc as a foreign key to lcOrc makes a typed code trigger a load of that
		// order.
		txtCodOrc.setNomeCampo("CodOrc");		
		txtCodOrc.setListaCampos(lcOrc);
		txtCodOrc.setTabelaExterna(lcOrc);
		txtCodOrc.setFK(true);
		
		// txtCodVend is wired the same way as txtCodOrc, but against the seller table.
		lcVend.add(new GuardaCampo( txtCodVend, "CodVend", "Cód.comiss.", ListaCampos.DB_PK,false));
		lcVend.add(new GuardaCampo( txtDescVend, "NomeVend", "Nome do comissionado", ListaCampos.DB_SI, false));
		lcVend.montaSql(false, "VENDEDOR", "VD");
		lcVend.setQueryCommit(false);
		lcVend.setReadOnly(true);
		txtCodVend.setNomeCampo("CodVend");
		txtCodVend.setFK(true);
		txtCodVend.setTabelaExterna(lcVend);
		
		btExecutar.setToolTipText("Executar exclusão de Orçamentos do Espelho Mobile.");

		// Every component is placed at absolute coordinates inside pinCli.
		pinCli.adic(rgFiltro, 10, 10, 290, 30,"Filtrar por: ");
		//Bordas
		JLabel periodo = new JLabel("Período",SwingConstants.CENTER);  
		periodo.setOpaque(true);
		pinCli.adic(periodo,25,45,60,20);
		JLabel borda = new JLabel();
		borda.setBorder(BorderFactory.createEtchedBorder());
		pinCli.adic(borda, 10, 55, 290, 45);
		
		pinCli.adic(txtDtIni,25,70,110,20);
		pinCli.adic(new JLabel("até",SwingConstants.CENTER),135,70,40,20);
		pinCli.adic(txtDtFim,175,70,110,20);
		
		pinCli.adic(new JLabelPad("Cód.Orc."),7,110,70,20);
		pinCli.adic(txtCodOrc,7,130,70,20);
		pinCli.adic(new JLabelPad("Cód.comiss."),7,150,70,20);
		pinCli.adic(txtCodVend,7,170,70,20);
		pinCli.adic(new JLabelPad("Nome do comissionado"),80,150,200,20);
		pinCli.adic(txtDescVend,80,170,220,20);

		pinCli.adic(btExecutar, 7, 210, 120, 30);
   	    
		btSair.addActionListener(this);
		btExecutar.addActionListener(this);
		
	}

	/**
	 * Empty: no work is done before or after a lookup load.
	 */
	public void beforeCarrega(CarregaEvent ce) {
		
	}

	public void afterCarrega(CarregaEvent ce) {
		
	}
	
	/**
	 * The filter is read from the static fields, so the window must have been built before this
	 * runs. It returns early, without touching the database, when the range is inverted or the
	 * user declines.
	 */
	public static void executar(Connection con) {
			
		// Equal start and end dates pass this check and select a single day.
		if (txtDtFim.getVlrDate().before(txtDtIni.getVlrDate())) {
			Funcoes.mensagemInforma(null, "Data final inferior a inicial!");
			return;
		}
		
		if (Funcoes.mensagemConfirma(null, "Confirma a exclusão do(s) Orçamento(s) do Espelho Mobile?")!=JOptionPane.OK_OPTION) {
			return;
		}
		
		// The optional clauses are appended in a fixed order: CODORC, then CODVEND, CODFILIALVD
		// and CODEMPVD. The bind code below must follow this same order.
		StringBuffer sWhere = new StringBuffer();
		int ind = 1;
				
    	if (txtCodOrc.getVlrString().trim().length() > 0)
    		sWhere.append("AND CODORC=? ");
    	if (txtCodVend.getVlrString().trim().length() > 0)
    		sWhere.append("AND CODVEND=? AND CODFILIALVD=? AND CODEMPVD=? ");

	
		StringBuilder sSQLOrc = new StringBuilder();
		String sSQLItOrc = null;
		
		PreparedStatement psOrc = null;
		PreparedStatement psItOrc = null;

		int iCodOrc = 0;
		try {
			// The SELECT gathers the codes whose items are deleted before the headers themselves.
			sSQLOrc.append("SELECT CODORC FROM MOORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND ");
		
			if (rgFiltro.getVlrString().equals("E"))
				sSQLOrc.append("DTORC BETWEEN ? AND ? ");
			else if (rgFiltro.getVlrString().equals("V"))
				sSQLOrc.append("DTVENCORC BETWEEN ? AND ? ");
			else if (rgFiltro.getVlrString().equals("I"))
				sSQLOrc.append("DTINS BETWEEN ? AND ? ");
			sSQLOrc.append(sWhere.toString());
			
			sSQLItOrc = "DELETE FROM MOITORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? ";
			
			//Seleciona os códigos dos orçamentos que atendem ao filtro.
			psOrc = con.prepareStatement(sSQLOrc.toString());
			// Parameters are bound in this order: company, branch, start date, end date, then the
			// optional ones. With both codes filled there are eight: company, branch, start, end,
			// order code, seller code, VDVENDEDOR branch, company.
			ind = 1;
			psOrc.setInt(ind++,Aplicativo.iCodEmp);
			psOrc.setInt(ind++,ListaCampos.getMasterFilial("MOORCAMENTO"));
			psOrc.setDate(ind++,Funcoes.dateToSQLDate(txtDtIni.getVlrDate()));
			psOrc.setDate(ind++,Funcoes.dateToSQLDate(txtDtFim.getVlrDate()));
			if (txtCodOrc.getVlrString().trim().length() > 0)
				psOrc.setInt(ind++,txtCodOrc.getVlrInteger());
			// The three seller parameters match the three placeholders appended together to
			// sWhere.
			if (txtCodVend.getText().trim().length() > 0) {
				psOrc.setInt(ind++,txtCodVend.getVlrInteger());
				psOrc.setInt(ind++,ListaCampos.getMasterFilial("VDVENDEDOR"));
				psOrc.setInt(ind++,Aplicativo.iCodEmp);
			}
			// Each returned code deletes all of that order's item rows before the header DELETE
			// runs.
			ResultSet rs = psOrc.executeQuery();
			//Item do Orcamento...
			while (rs.next()) {
				// A statement is prepared for each selected code, and the code is bound as the
				// third parameter.
				psItOrc  = con.prepareStatement(sSQLItOrc);
				psItOrc.setInt(1,Aplicativo.iCodEmp);
				psItOrc.setInt(2,ListaCampos.getMasterFilial("MOORCAMENTO"));
				psItOrc.setInt(3,rs.getInt(1));
				psItOrc.executeUpdate();
			}
			//Orcamento...
			sSQLOrc.delete(0,sSQLOrc.length());
			sSQLOrc.append("DELETE FROM MOORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND ");
		
			if (rgFiltro.getVlrString().equals("E"))
				sSQLOrc.append("DTORC BETWEEN ? AND ? ");
			else if (rgFiltro.getVlrString().equals("V"))
				sSQLOrc.append("DTVENCORC BETWEEN ? AND ? ");
			else if (rgFiltro.getVlrString().equals("I"))
				sSQLOrc.append("DTINS BETWEEN ? AND ? ");
			sSQLOrc.append(sWhere.toString());
			psOrc = con.prepareStatement(sSQLOrc.toString());
			// The bind sequence repeats exactly the one used for the SELECT, because the
			// placeholders are identical.
			ind = 1;
			psOrc.setInt(ind++,Aplicativo.iCodEmp);
			psOrc.setInt(ind++,ListaCampos.getMasterFilial("MOORCAMENTO"));
			psOrc.setDate(ind++,Funcoes.dateToSQLDate(txtDtIni.getVlrDate()));
			psOrc.setDate(ind++,Funcoes.dateToSQLDate(txtDtFim.getVlrDate()));
			if (txtCodOrc.getVlrString().trim().length() > 0)
				psOrc.setInt(ind++,txtCodOrc.getVlrInteger());
			if (txtCodVend.getText().trim().length() > 0) {
				psOrc.setInt(ind++,txtCodVend.getVlrInteger());
				psOrc.setInt(ind++,ListaCampos.getMasterFilial("VDVENDEDOR"));
				psOrc.setInt(ind++,Aplicativo.iCodEmp);
			}
			psOrc.executeUpdate();
			//Encerra os statements
			if (psItOrc != null)
				psItOrc.close();	
			psOrc.close();
			// The commit runs only when auto-commit is off; otherwise each statement has already
			// taken effect.
			if (!con.getAutoCommit())
				con.commit();
			Funcoes.mensagemInforma(null, "Exclusão concluida!");
			psItOrc = null;
			psOrc = null;
		}		
		catch (SQLException err) {
			// The connection and exception go to Funcoes.mensagemErro along with the message, and
			// the stack trace is also printed.
			Funcoes.mensagemErro(null,"Erro exclundo Orçamento do Espelho Mobile!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
			psItOrc = null;
			psOrc = null;
		}
		finally {
			psItOrc = null;
			psOrc = null;
		}
	
	}
	
	
	/**
	 * Sair closes the window, and Executar runs the deletion on this window's connection.
	 */
	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == btSair) {
			dispose();
		}
		else if (evt.getSource() == btExecutar) {
			executar(con);
		}
	}

	/**
	 * The lookups need their own connection before they can load order or seller data.
	 */
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcOrc.setConexao(cn);
		lcVend.setConexao(cn);
	}
	
}
