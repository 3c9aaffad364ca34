/*
 * Records a cash-register payment or withdrawal as a two-row ledger entry, entered through a modal
 * dialog. The user picks an account, whose lookup also fills a hidden cash planning code, then
 * picks a planning code, a value and a history text; the date is fixed to today. setConexao must
 * be called first, because it supplies the connection that the lookups and the inserts share.
 * Pressing OK runs dbAbrirCaixa, which validates the fields, draws a new entry number from
 * getCodLanca, inserts an FNLANCA header and one FNSUBLANCA detail row, commits, and can print a
 * ticket; the dialog then closes with OK holding the outcome.
 */
package erp.financeiro;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JTextAreaPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Implements FocusListener only so that leaving txtCodPlan can prefill the history text.
 */
public class EPagRetSanCaixaLanca extends EEDialogo implements FocusListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set to today and disabled in the constructor, so every entry gets the date the dialog was
	 * built.
	 */
	private final JTextFieldPad txtData = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 ); 
	/**
	 * Never placed on screen; it only holds the time stamped when the ticket is built, so the
	 * ticket can read it back formatted.
	 */
	private JTextFieldPad txtHora = new JTextFieldPad( JTextFieldPad.TP_TIME, 8, 0 ); 
	private final JTextFieldPad txtValor = new JTextFieldPad( JTextFieldPad.TP_DOUBLE, 10, 2 ); 
	private JTextFieldPad txtCodConta = new JTextFieldPad( JTextFieldPad.TP_STRING, 10, 0 );
	private JTextFieldFK txtDescConta = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );
	/**
	 * Not shown on screen: it is filled by the account lookup with the account's CodPlan and
	 * becomes the CODPLAN of the FNLANCA header row.
	 */
	private JTextFieldPad txtCodPlanCaixa = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );
	private JTextFieldFK txtDescPlanCaixa = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtCodPlan = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );
	private JTextFieldFK txtDescPlan = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	/**
	 * Free history text of up to 1000 characters, overwritten with the plan description whenever
	 * focus leaves txtCodPlan.
	 */
	private JTextAreaPad txaHistSubLanca = new JTextAreaPad( 1000 );
	private ListaCampos lcConta = new ListaCampos( this );
	/**
	 * Lookup for the cash-side plan, limited by its extra filter to level 6 plans of type C.
	 */
	private ListaCampos lcPlanCaixa = new ListaCampos(this, "PN");
	/**
	 * Lookup for the plan the user types, limited to level 6 plans of type D.
	 */
	private ListaCampos lcPlan = new ListaCampos(this, "PN");
	/**
	 * Stays null until setConexao runs, so dbAbrirCaixa and getCodLanca depend on that call.
	 */
	private Connection con = null;
	
	public EPagRetSanCaixaLanca() {

		setTitulo( "Pagamento/Retirada/Sangria de Caixa", this.getClass().getName() );
		setAtribos( 330, 370 );
		
		txtCodConta.setRequerido( true );
		//-----------------------------------------------------------------------------------------
		// Configuração da Tabela Externa FNCONTA:
		//-----------------------------------------------------------------------------------------
        lcConta.add( new GuardaCampo( txtCodConta, "NumConta", "Cód.Conta", ListaCampos.DB_PK, false ) );
        lcConta.add( new GuardaCampo( txtDescConta, "DescConta", "Descrição da Conta", ListaCampos.DB_SI, false ) );
        // Brings the account's planning code into txtCodPlanCaixa; that same field is the key of
        // lcPlanCaixa below, so choosing an account is what supplies the cash plan.
        lcConta.add( new GuardaCampo( txtCodPlanCaixa, "CodPlan", "Planejamento", ListaCampos.DB_SI, txtDescPlan, false ) );
        lcConta.montaSql(false, "CONTA", "FN");
        lcConta.setReadOnly(true);
		txtCodConta.setTabelaExterna( lcConta );
		txtCodConta.setFK(true);
		txtCodConta.setNomeCampo("NumConta");
		//-----------------------------------------------------------------------------------------
        // Configuração da Tabela Externa FNPLANEJAMENTO:
		//-----------------------------------------------------------------------------------------
		txtCodPlanCaixa.setTipo(0, 13, 0);
		lcPlanCaixa.add( new GuardaCampo( txtCodPlanCaixa, "CodPlan", "Planejamento", ListaCampos.DB_PK, txtDescPlan, false ) );
        lcPlanCaixa.add( new GuardaCampo( txtDescPlanCaixa, "DescPlan", "Descrição do Planejamento", ListaCampos.DB_SI, false ));    
		txtCodPlanCaixa.setSize( 110, 20 );
		lcPlanCaixa.setReadOnly( true );
		lcPlanCaixa.setQueryCommit( false );
		// Extra condition added to the lookup query, so a code outside level 6 or type C is not
		// found.
		lcPlanCaixa.setWhereAdic( "NIVELPLAN=6 AND TIPOPLAN IN ('C')" );
		lcPlanCaixa.montaSql( false, "PLANEJAMENTO", "FN" );
		txtCodPlanCaixa.setTabelaExterna( lcPlanCaixa );
		txtCodPlanCaixa.setFK( true );
		txtCodPlanCaixa.setNomeCampo( "CodPlan" );			
		txtDescPlanCaixa.setListaCampos(lcPlanCaixa);
		//-----------------------------------------------------------------------------------------
        // Configuração da Tabela Externa FNPLANEJAMENTO:
		//-----------------------------------------------------------------------------------------
		txtCodPlan.setTipo(0, 13, 0);
		lcPlan.add( new GuardaCampo( txtCodPlan, "CodPlan", "Planejamento", ListaCampos.DB_PK, txtDescPlan, false ) );
        lcPlan.add( new GuardaCampo( txtDescPlan, "DescPlan", "Descrição do Planejamento", ListaCampos.DB_SI, false ));    
		txtCodPlan.setSize( 110, 20 );
		lcPlan.setReadOnly( true );
		lcPlan.setQueryCommit( false );
		// Same filter as the cash plan but with type D, so the visible plan field accepts only
		// those plans.
		lcPlan.setWhereAdic( "NIVELPLAN=6 AND TIPOPLAN IN ('D')" );
		lcPlan.montaSql( false, "PLANEJAMENTO", "FN" );
		txtCodPlan.setTabelaExterna( lcPlan );
		txtCodPlan.setFK( true );
		txtCodPlan.setNomeCampo( "CodPlan" );			
		txtDescPlan.setListaCampos(lcPlan);
        montaTela();
		//-----------------------------------------------------------------------------------------
        // Configurações do Caixa:
		//-----------------------------------------------------------------------------------------
		txtData.setVlrDate(Calendar.getInstance().getTime());
		// Disabled so the user cannot change the date set just above.
		txtData.setAtivo(false);
		// The value starts at zero and nothing later rejects zero, so an untouched value saves a
		// detail row worth 0.
		txtValor.setVlrBigDecimal(new BigDecimal(0));
        // Routes key presses on both buttons to keyPressed, where Enter acts as a click.
        btOK.addKeyListener(this);
	    btCancel.addKeyListener(this);
	    // Only txtCodPlan gets this listener, so only it feeds the history text.
	    txtCodPlan.addFocusListener(this);
	}

	private void montaTela() {
		
		// Campo Cód.Conta
        adic( new JLabelPad("Nº Conta") , 7,0,80,20);
        adic( txtCodConta, 7, 20, 90, 20 );
        // Campo Descrição da Conta
        adic( new JLabelPad("Descrição da Conta") , 100,0,200,20);
        adic( txtDescConta, 100, 20, 200, 20 );
		// Campo Cód.Planejamento
        adic( new JLabelPad("Cód.Planejamento"), 7,40,110,20);
        adic( txtCodPlan, 7, 60, 110, 20 );
		// Campo Descrição do Planejamento
        adic( new JLabelPad("Descrição do Planejamento"), 120,40,180,20);
        adic( txtDescPlan, 120, 60, 180, 20 );
        // Campo Data do Lançamento
    	adic( new JLabel("Data"), 7, 80, 90, 20 );
        adic( txtData, 7, 100, 90, 20 );
        // Campo Valor
    	adic( new JLabel("Valor"), 100, 80, 105, 20 );
        adic( txtValor, 100, 100, 105, 20 );
		// Campo Histórico do Lançamento
        adic( new JLabelPad("Histórico do Lançamento"), 7,120,280,20);
        adic(new JScrollPane( txaHistSubLanca), 5,140,300,133);
	}
		
	// Grava o lançamento de Pagamento/Retirada do Caixa:
	private boolean dbAbrirCaixa() {

		boolean abriuCaixa = false;
		// Checks run in order and only the first failure is reported; none of them look at the
		// value. An empty cash plan here means the account lookup did not fill it.
		if (txtCodPlanCaixa.getVlrString().length() < 1 ) {
			Funcoes.mensagemInforma(this, "Cód.Planejamento do Caixa é requerido!");
		}
		else if (txtCodPlan.getVlrString().length() < 1 ) {
			Funcoes.mensagemInforma(this, "Cód.Planejamento é requerido!");
		}
		else if (txtData.getVlrString().length() < 10 ) {
			Funcoes.mensagemInforma(this, "Data da Abertura é requerido!");
		}
		else {	
			PreparedStatement psLanca = null;
			PreparedStatement psSubLanca = null;
			StringBuffer sSQLanca = new StringBuffer();
			StringBuffer sSQSubLanca = new StringBuffer();
			int iCodLanca = 0;
			// Every entry written here uses header type A.
			String sTipoLanca = "A";
			BigDecimal bdVlrLanca = txtValor.getVlrBigDecimal(); 
			try {
				sSQLanca.append("INSERT INTO FNLANCA (TIPOLANCA,CODEMP,CODFILIAL,CODLANCA,CODEMPRC,CODFILIALRC,CODREC,NPARCITREC,CODEMPPN,CODFILIALPN,"); 
				sSQLanca.append("CODPLAN,DATALANCA,DOCLANCA,HISTBLANCA,DTPREVLANCA,VLRLANCA,FLAG,CODEMPCL,CODFILIALCL,CODCLI,PDVITREC) ");
				sSQLanca.append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
				sSQSubLanca.append("INSERT INTO FNSUBLANCA (CODEMP,CODFILIAL,CODLANCA,CODSUBLANCA,CODEMPCL,CODFILIALCL,CODCLI,CODEMPPN,CODFILIALPN,CODPLAN,CODEMPCC,");
				sSQSubLanca.append("CODFILIALCC,ANOCC,CODCC,ORIGSUBLANCA,DATASUBLANCA,DTPREVSUBLANCA,VLRSUBLANCA,FLAG,STATUSSUBLANCA,CREDITODEBITO) ");
				sSQSubLanca.append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");
				// Carrega o próximo código do lancamento
				iCodLanca = getCodLanca();
				psLanca = con.prepareStatement(sSQLanca.toString());
				psLanca.setString(1, sTipoLanca);
				psLanca.setInt(2,Aplicativo.iCodEmp);
				// Branch codes come from ListaCampos.getMasterFilial per table name, so each table
				// can resolve to its own branch.
				psLanca.setInt(3,ListaCampos.getMasterFilial("FNLANCA"));
				psLanca.setInt(4,iCodLanca);
				psLanca.setNull(5,Types.INTEGER);
				psLanca.setNull(6,Types.INTEGER);
				psLanca.setNull(7,Types.INTEGER);
				psLanca.setNull(8,Types.INTEGER);
				psLanca.setInt(9,Aplicativo.iCodEmp);
				psLanca.setInt(10,ListaCampos.getMasterFilial("FNPLANEJAMENTO"));
				// The header is posted to the cash plan taken from the account, while the detail
				// row below uses the plan the user chose.
				psLanca.setString(11,txtCodPlanCaixa.getVlrString());
				psLanca.setDate(12,Funcoes.dateToSQLDate(txtData.getVlrDate()));
				psLanca.setString(13,"");
				psLanca.setString(14,Funcoes.tiraAcentos(txaHistSubLanca.getVlrString().trim()));
				psLanca.setDate(15,Funcoes.dateToSQLDate(txtData.getVlrDate()));
				// The header value is always zero and the amount lives only in the detail row:
				// entering 150.00 gives VLRLANCA 0 here and VLRSUBLANCA 150.00 below.
				psLanca.setBigDecimal(16,new BigDecimal(0));
				psLanca.setString(17,"N");
				psLanca.setNull(18,Types.INTEGER);
				psLanca.setNull(19,Types.INTEGER);
				psLanca.setNull(20,Types.INTEGER);
				psLanca.setString(21,"N");
				psLanca.execute();
				// Gerando Sublançamento do Caixa:
				psSubLanca = con.prepareStatement(sSQSubLanca.toString());
				psSubLanca.setInt(1,Aplicativo.iCodEmp);
				psSubLanca.setInt(2,ListaCampos.getMasterFilial("FNSUBLANCA"));
				psSubLanca.setInt(3,iCodLanca);
				// There is a single detail row, so its sequence is fixed at 1.
				psSubLanca.setInt(4,1);
				psSubLanca.setNull(5,Types.INTEGER);
				psSubLanca.setNull(6,Types.INTEGER);
				psSubLanca.setNull(7,Types.INTEGER);
				psSubLanca.setInt(8,Aplicativo.iCodEmp);
				psSubLanca.setInt(9,ListaCampos.getMasterFilial("FNPLANEJAMENTO"));
				psSubLanca.setString(10,txtCodPlan.getVlrString());
				psSubLanca.setNull(11,Types.INTEGER);
				psSubLanca.setNull(12,Types.INTEGER);
				psSubLanca.setNull(13,Types.CHAR);
				psSubLanca.setNull(14,Types.CHAR);
				psSubLanca.setNull(15,Types.CHAR);
				psSubLanca.setDate(16,Funcoes.dateToSQLDate(txtData.getVlrDate()));
				psSubLanca.setDate(17,Funcoes.dateToSQLDate(txtData.getVlrDate()));
				// bdVlrLanca was read from txtValor before the try block, so this is the value
				// shown when OK was pressed.
				psSubLanca.setBigDecimal(18,bdVlrLanca);
				psSubLanca.setString(19,"N");
				psSubLanca.setString(20,"S1");
				// Status and credit/debit columns are fixed to S1 and D for every entry from this
				// dialog.
				psSubLanca.setString(21,"D");
				psSubLanca.execute();
				psLanca.close();
				psSubLanca.close();
				// With auto-commit off, both inserts become durable here together; with
				// auto-commit on, each execute above already committed its own row.
				if (!con.getAutoCommit()) {
					con.commit();
				}
				// Set before the ticket prompt, so declining the ticket does not change the
				// result.
				abriuCaixa = true;
				// Gerando e imprimindo Tiket do Pagto/Ret. do Caixa:
				txtHora.setVlrTime(new Date());
				// The ticket is markup built from the saved fields plus the application's station
				// number and user name, and is printed only on confirmation.
				if (Funcoes.mensagemConfirma(null, "Deseja gerar e emitir o Tiket do Pagto/Ret. do Caixa?") == JOptionPane.OK_OPTION) {
					StringBuffer sTexto = new StringBuffer();
					sTexto.append("<b><br><br>----------------------------------------");
					sTexto.append("<b><br><br>PAGTO/RET. NO CAIXA - LANÇAMENTOS");
					sTexto.append("<br>Caixa___: " + Funcoes.strZero("" + Aplicativo.iNumEst, 3));
					sTexto.append("<br>Operador: " + Aplicativo.strUsuario);
					sTexto.append("<br>Data____: " + txtData.getVlrString());
					sTexto.append("<br>Hora____: " + txtHora.getVlrString());
					sTexto.append("<br>Valor___: " + txtValor.getVlrString());
					sTexto.append("<b><br><br>----------------------------------------");
					sTexto.append("</b>");
					Funcoes.imprimirTexto(sTexto.toString(), "", 1);
				}
			} 
			catch (SQLException e) {
				// A SQL failure in either insert is reported here and leaves abriuCaixa false.
				Funcoes.mensagemErro(this,"Erro ao abrir o Caixa!\n" +e.getMessage(),true,con,e);
				e.printStackTrace();
			}
		}
		return abriuCaixa;		
	}
	
	/**
	 * Asks the stored procedure SPGERANUM for the next number of sequence LA for this company and
	 * the FNLANCA branch, commits so the draw stands apart from the later inserts, and returns 0
	 * when no row comes back or on any SQL error.
	 */
	private int getCodLanca() {

		int iRetorno = 0;
		try {
			StringBuffer sSQL = new StringBuffer();
			sSQL.append("SELECT ISEQ FROM SPGERANUM(?,?,'LA')");
			PreparedStatement ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("FNLANCA") );
			ResultSet rs = ps.executeQuery();
			// Only the first row of the result is read.
			if (rs.next()) {
				iRetorno = rs.getInt(1);
			}
			ps.close();
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException err) {
			Funcoes.mensagemErro(this,"Erro ao buscar Código sequencial do Lançamento!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();	
		}
		return iRetorno;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == btOK) {
		    // The dialog hides whether or not saving worked; callers read OK to learn the outcome.
		    OK = dbAbrirCaixa();
			setVisible(false); 
		}
		else  {
		    // Any other action source, such as cancel, closes the dialog with OK false.
		    OK = false;
			setVisible(false); 
		}
	}
	
	@Override
	public void keyPressed( KeyEvent e ) {

		// Enter on a focused button triggers its click, which then reaches actionPerformed; every
		// other key goes to the base dialog.
		if ((e.getSource() == btOK) && (e.getKeyCode() == KeyEvent.VK_ENTER)) {
			btOK.doClick();
		}
		else if ((e.getSource() == btCancel) && (e.getKeyCode() == KeyEvent.VK_ENTER)) {
			btCancel.doClick();
		}
		else {
			super.keyPressed(e);
		}
	}

	@Override
	public void setConexao( Connection cn ) {

		// One connection is shared by the three lookups and by the inserts in dbAbrirCaixa.
		con = cn;
		lcConta.setConexao(cn);
		lcPlanCaixa.setConexao(cn);
		lcPlan.setConexao(cn);
	}

	@Override
	public void focusGained(FocusEvent fevt) {
	}

	@Override
	public void focusLost(FocusEvent fevt) {

		// Copies the chosen plan's description into the history, replacing whatever was typed
		// before.
		if (fevt.getSource() == txtCodPlan) {
			txaHistSubLanca.setVlrString(txtDescPlan.getVlrString());
		}
	}
}
