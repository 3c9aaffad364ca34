/*
 * Fills in missing bar codes, digitable lines, nosso números and document numbers for open
 * receivable parcels whose due date falls in a chosen range, using a chosen boleto model. Then it
 * builds one PDF per customer and e-mails it to that customer. imprimir drives the whole run: it
 * validates the inputs, calls montaSQL and geraDadosBanco over all customers, and loops over the
 * customer set that geraDadosBanco collected. In that loop it rebuilds the query for one customer
 * and hands the rows to gerarBoleto. gerarBoleto calls getParametros, which reruns the shared
 * query and stores the customer's contact fields, before enviarEmails reads them. The query text
 * in sSQL, the current customer in iCodCliEnvio and the customer fields are shared state, so these
 * calls must keep this order.
 */
package erp.financeiro;

import erp.funcoes.Funcoes;
import erp.funcoes.boleto.BancodoBrasil;
import erp.funcoes.boleto.Bradesco;
import erp.funcoes.boleto.CrediConquista;
import erp.funcoes.boleto.Itau;
import erp.telas.Aplicativo;
import erp.telas.EFilho;
import erp.telas.EPrinterJobNovo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import net.sf.jasperreports.engine.JasperExportManager;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ObjetoEmpresa;
import org.elsatia.componentes.SendMail;

/**
 * Screen that, for a due-date range and a boleto model, fills in any missing bar code, digitable
 * line, nosso número and document number on receivable parcels. It then exports the matching
 * parcels of each customer into one PDF and e-mails that file to that customer.
 */
public class EEnvioBoletoEmMassa extends EFilho implements ActionListener, KeyListener, FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Absolute-layout panel that holds the date range, the model lookup, the preview checkbox and
	 * the generate button; montaTela places each component at fixed coordinates.
	 */
	private JPanelPad pinGera = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Key of the boleto model; because it is wired to lcModBol as a foreign key, entering a code
	 * loads the description, print flags and layout class fields below.
	 */
	public JTextFieldPad txtCodModBol = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Filled from the model's ImpInfoParc column and passed on to the report as the IMPDOC
	 * parameter.
	 */
	private JTextFieldPad txtImpInst = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldFK txtPreImpModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );

	/**
	 * Layout class of the model; gerarBoleto turns it into the report resource path, so a model
	 * with an empty value here gives no usable layout.
	 */
	private JTextFieldFK txtClassModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );

	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JCheckBoxPad cbVisualizarImp = new JCheckBoxPad( "Visualizar impressão?", "S", "N" );
	
	/**
	 * Optional parcel-number range; both fields must be filled or both left empty, and only when
	 * both are filled does montaSQL add the parcel filter and do the binders add two parameters.
	 */
	private JTextFieldPad txtParcIni = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 3, 0);

	private JTextFieldPad txtParcFin = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 3, 0);
			
	private JButton btGerar = new JButton( "Gerar agora!", Icone.novo( "btExecuta.gif" ) );

	private ListaCampos lcModBol = new ListaCampos( this );

	/**
	 * Seeds the model code field in montaTela; nothing in this class assigns it, so the field
	 * starts with the int default.
	 */
	private int iCodModBol;
	
	private String sTodasParc = "";


	private String sCodCli = "";
	private String sEmailCli = "";
	private String sPessoaCli = "";
	private String sNomeCli = "";
	
	private String sNossoNumero = "";
	private String sDocumento = "";
	
	/**
	 * Set by geraDadosBanco when any exception aborts the row loop; imprimir checks it so that no
	 * PDFs or e-mails are produced after a failed update pass.
	 */
	private boolean bErroGeraDados = false;
	
	/** Customers of the parcels that geraDadosBanco went through, in query order. */
	private LinkedHashSet<Integer> hClientes = new LinkedHashSet<Integer>();
	
	/** Customer whose parcels montaSQL selects; null selects the parcels of every customer. */
	private Integer iCodCliEnvio = null;
	
	/**
	 * Folder where each customer's PDF is written before it is attached; enviarEmails passes the
	 * same folder to the mail sender so it can find the file by name.
	 */
	private String sPastaBoletos = Aplicativo.pastaSistema + "/boletos";
	
	/**
	 * Query text shared by imprimir, getParametros and geraDadosBanco; each of them uses whatever
	 * montaSQL last built, so montaSQL must run again whenever iCodCliEnvio or the parcel fields
	 * change.
	 */
	private StringBuffer sSQL = new StringBuffer();
	
	
	public EEnvioBoletoEmMassa() {

		// Passing true selects the EFilho constructor variant used for this window; the rest of
		// the constructor only lays out the footer with the exit button and the form panel.
		super( true );

		Container c = getContentPane();

		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinGera, BorderLayout.CENTER );

		// Window position 50,50 with size 370 by 270, which fits the fixed coordinates used in
		// montaTela.
		setAtribos( 50, 50, 370, 270 );

		setTitulo( "Impressão de Boletos para todos os Associados ativos" );

		// The lookup must be configured before montaTela, because montaTela sets the model code
		// and calls carregaDados on lcModBol.
		montaListaCampos();

		montaTela();

	}

	private void montaListaCampos() {

		// The primary key column CodModBol is the only required field; the other four columns are
		// read-only fill-ins that the lookup copies into the text fields after a code is found.
		lcModBol.add( new GuardaCampo( txtCodModBol, "CodModBol", "Cód.Mod.bol.", ListaCampos.DB_PK, true ) );
		lcModBol.add( new GuardaCampo( txtImpInst, "ImpInfoParc", "Imp.Info.", ListaCampos.DB_SI, false ) );
		lcModBol.add( new GuardaCampo( txtDescModBol, "DescModBol", "Descrição do Modelo de boleto/DP", ListaCampos.DB_SI, false ) );
		lcModBol.add( new GuardaCampo( txtPreImpModBol, "PreImpModBol", "Pré-impr.", ListaCampos.DB_SI, false ) );
		lcModBol.add( new GuardaCampo( txtClassModBol, "ClassModBol", "Classe do modelo", ListaCampos.DB_SI, false ) );
		lcModBol.setReadOnly( true );
		// Builds the lookup query for the MODBOLETO table under the FN prefix; setReadOnly above
		// keeps this screen from writing model data back.
		lcModBol.montaSql( false, "MODBOLETO", "FN" );
		txtCodModBol.setTabelaExterna( lcModBol );
		txtCodModBol.setFK( true );
		txtCodModBol.setNomeCampo( "CodModBol" );
		// The lookup uses the application-wide connection, not the one later given to setConexao.
		lcModBol.setConexao( Aplicativo.con );

	}

	private void montaTela() {

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		pinGera.adic( new JLabelPad( "Período de vencimento:" ), 7, 5, 200, 20 );
		pinGera.adic( lbLinha, 7, 25, 273, 35 );
		pinGera.adic( new JLabelPad( "De:" ), 15, 30, 30, 20 );
		pinGera.adic( txtDataini, 45, 30, 95, 20 );
		pinGera.adic( new JLabelPad( "Até:" ), 145, 30, 30, 20 );
		pinGera.adic( txtDatafim, 175, 30, 95, 20 );
		pinGera.adic( new JLabelPad( "Cód.Mod.bol." ), 7, 60, 80, 20 );
		pinGera.adic( txtCodModBol, 7, 80, 80, 20 );
		// Puts the initial code into the field and loads its model at once, so the description and
		// class fields are filled before the user presses generate.
		txtCodModBol.setVlrInteger( iCodModBol );
		lcModBol.carregaDados( false );

		pinGera.adic( new JLabelPad( "Descrição do Modelo de boleto/DP" ), 90, 60, 300, 20 );
		pinGera.adic( txtDescModBol, 90, 80, 250, 20 );
		pinGera.adic( cbVisualizarImp, 7, 110, 220, 20 );
		cbVisualizarImp.setVlrString( "S" );

		pinGera.adic( btGerar, 7, 140, 180, 30 );

		// Defaults the due-date range to the current month: for a month of 30 days the start
		// becomes day 1 and the end becomes day 30, both taken from today's calendar.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		cDataIni.add( Calendar.MONTH, 0 );
		// The first day is taken from the end calendar, but both calendars hold the same month
		// here, so the result matches the start calendar's own minimum.
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );

		cDataFim.add( Calendar.MONTH, 0 );
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		txtDataini.setVlrDate( cDataIni.getTime() );
		txtDatafim.setVlrDate( cDataFim.getTime() );

		// Only the start date and the generate button are registered; the focus handlers in this
		// class do nothing, so the focus listener has no effect.
		txtDataini.addFocusListener( this );
		btGerar.addActionListener( this );

	}

	/**
	 * Rebuilds the shared query. Placeholders are bound in this order: company, branch, start
	 * date, end date, first and last parcel (only when both parcel fields are filled), the
	 * boleto model code, then the customer (only when iCodCliEnvio is set). imprimir, getParametros
	 * and geraDadosBanco bind in this same order under the same condition, so a change here must be
	 * made in all three.
	 */
	private void montaSQL(){
		
		// Clearing the buffer first keeps earlier calls from leaving text behind, since the same
		// StringBuffer is reused for each customer in imprimir's loop.
		sSQL.setLength( 0 );
		sSQL.append( "SELECT ITR.DTVENCITREC, ITR.DTITREC AS DTEMITVENDA, ITR.NPARCITREC, ITR.VLRAPAGITREC, ITR.VLRPARCITREC, " );
		sSQL.append( "ITR.VLRDESCITREC, (ITR.VLRJUROSITREC+ITR.VLRMULTAITREC) VLRMULTA, ITR.CODBANCO, ITR.OBSITREC OBS, ITR.DESCPONT, " );
		// FATVENC is the number of days between the due date and a fixed base date, computed in
		// SQL and passed to the bank classes as the due-date factor.
		sSQL.append( "(ITR.DTVENCITREC-CAST('07.10.1997' AS DATE)) FATVENC, ITR.NUMBOLETOITREC SEQNOSSONUMERO, ITR.CODBARBOLETO, ITR.LINHADIGBOLETO, ITR.DOCBOLETO, ITR.IDENTPARCELAS, " );
		sSQL.append( "R.DOCREC, R.CODREC, R.NROPARCREC, R.CODVENDALOTE, R.CODLOTEAM, R.CODQUADRA, R.CODLOTE, " );
		sSQL.append( "C.CODCLI, C.NOMECLI, C.RAZCLI, C.CPFCLI, C.CNPJCLI, C.ENDCLI, C.NUMCLI, C.COMPLCLI, C.CEPCLI, C.BAIRCLI, C.INSCCLI, C.EMAILCLI, " );
		sSQL.append( "C.CIDCLI, C.UFCLI, C.ENDCOB, C.NUMCOB, C.COMPLCOB, C.CEPCOB, C.BAIRCOB, C.CIDCOB, C.UFCOB, C.PESSOACLI, " );
		sSQL.append( "M.CODFBNMOEDA, " );
		// The same bank image column is selected under four aliases, so the report layout can
		// place the logo in four places.
		sSQL.append( "B.DVBANCO, B.IMGBOLBANCO LOGOBANCO01, B.IMGBOLBANCO LOGOBANCO02, B.IMGBOLBANCO LOGOBANCO03, B.IMGBOLBANCO LOGOBANCO04, " );
		sSQL.append( "MB.PREIMPMODBOL, MB.ESPDOCMODBOL ESPDOC, MB.ACEITEMODBOL ACEITE, MB.MDECOB, MB.NUMCONTA, MB.DESCLPMODBOL, MB.INSTPAGMODBOL, MB.CODMODBOL, " );
		sSQL.append( "IM.CONVCOB, IM.CODCARTCOB, IM.DVCONVCOB, " );
		sSQL.append( "CT.AGENCIACONTA, CT.CODMOEDA, " );
		sSQL.append( "TCO.VARIACAOCARTCOB, TCO.CONTRSEQBOLETO, TCO.ATIVCONTRSEQBOL, " );
		sSQL.append( "P.TAXJUROSBOLETO, P.VERSAOCALCBOLETO, " );
		sSQL.append( "( SELECT LO.DESCLOTEAM FROM LTLOTEAMENTO LO WHERE LO.CODLOTEAM=R.CODLOTEAM AND LO.CODFILIAL=R.CODFILIALLT AND LO.CODEMP=R.CODEMPLT ) DESCLOTEAM " );
		// Ten tables are joined with implicit joins in the WHERE clause; a parcel appears only if
		// every related row exists, including the model item, account, collection wallet and
		// preferences.
		sSQL.append( "FROM FNITRECEBER ITR, FNRECEBER R, VDCLIENTE C, FNMOEDA M, FNBANCO B, FNMODBOLETO MB, " );
		sSQL.append( "FNITMODBOLETO IM, FNCONTA CT, FNCARTCOB TCO, SGPREFERE1 P " ); 
		sSQL.append( "WHERE " );
		sSQL.append( "ITR.CODEMP=? AND ITR.CODFILIAL=? AND ITR.DTVENCITREC BETWEEN ? AND ? " );

		if ((txtParcIni.getVlrString().length() > 0) && (txtParcFin.getVlrString().length() > 0)) {
			sSQL.append( "AND ITR.NPARCITREC>=? AND ITR.NPARCITREC<=? " );
		}
		
		// Only parcels whose status is R1, RL or RB are selected; parcels in any other status are
		// neither updated nor sent.
		sSQL.append( "AND ITR.STATUSITREC IN ('R1','RL','RB') " );	
		sSQL.append( "AND R.CODEMP=ITR.CODEMP AND R.CODFILIAL=ITR.CODFILIAL AND R.CODREC=ITR.CODREC " );
		sSQL.append( "AND C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL AND C.CODCLI=R.CODCLI " );
		sSQL.append( "AND M.CODEMP=CT.CODEMPMA AND M.CODFILIAL=CT.CODFILIALMA AND M.CODMOEDA=CT.CODMOEDA " );
		sSQL.append( "AND B.CODEMP=ITR.CODEMPBO AND B.CODFILIAL=ITR.CODFILIALBO AND B.CODBANCO=ITR.CODBANCO " );
		// The model code is the next placeholder after the optional parcel pair, which is why
		// every binder sets it right after the parcel range check.
		sSQL.append( "AND MB.CODEMP=R.CODEMP AND MB.CODFILIAL=R.CODFILIAL AND MB.CODMODBOL=? " );
		sSQL.append( "AND IM.CODEMP=MB.CODEMP AND IM.CODFILIAL=MB.CODFILIAL AND IM.CODMODBOL=MB.CODMODBOL " );
		sSQL.append( "AND IM.CODEMPBO=ITR.CODEMPBO AND IM.CODFILIALBO=ITR.CODFILIALBO AND IM.CODBANCO=ITR.CODBANCO " );
		sSQL.append( "AND IM.CODEMPCB=ITR.CODEMPCB AND IM.CODFILIALCB=ITR.CODFILIALCB AND IM.CODCARTCOB=ITR.CODCARTCOB " );
		sSQL.append( "AND CT.CODEMP=MB.CODEMPCC AND CT.CODFILIAL=MB.CODFILIALCC AND CT.NUMCONTA=MB.NUMCONTA " );
		sSQL.append( "AND TCO.CODEMP=ITR.CODEMPCB AND TCO.CODFILIAL=ITR.CODFILIALCB AND TCO.CODCARTCOB=ITR.CODCARTCOB AND TCO.CODBANCO=ITR.CODBANCO "); 
		sSQL.append( "AND P.CODEMP=R.CODEMP AND P.CODFILIAL=R.CODFILIAL ");
		
		// Adds the per-customer filter as the last placeholder; while iCodCliEnvio is null the
		// query spans all customers, which is what geraDadosBanco expects.
		if ( iCodCliEnvio != null ) {
			sSQL.append( "AND R.CODCLI=? " );
		}
	}
	
	public void imprimir( ) {

		// An empty model code stops the run before any query, and focus moves back to the field so
		// the user can fill it in.
		if ( txtCodModBol.getVlrString().equals( "" ) ) {
			Funcoes.mensagemInforma( this, "Modelo de Boleto/DP não selecionado!" );
			txtCodModBol.requestFocus();
			return;
		}
		
		// Equal start and end dates pass this check, so a one-day range is allowed.
		if (txtDatafim.getVlrDate().before(txtDataini.getVlrDate()) ) {
			Funcoes.mensagemInforma( this, "Data final menor que a data inicial!" );
			return;
		}

		
		// Rejects a range with only one end filled: for example a start parcel of 2 with an empty
		// end stops here, because the SQL filter and the binders expect both values or neither.
		if((txtParcIni.getVlrString().length()>0 && txtParcFin.getVlrString().equals(""))
				|| txtParcFin.getVlrString().length()>0 && txtParcIni.getVlrString().equals("")){
			Funcoes.mensagemInforma(this,"Parcelas inicial e final devem ser preenchidas!");
			return;
		}

		// Clearing the customer first makes montaSQL build the all-customers query that
		// geraDadosBanco binds without a customer parameter.
		iCodCliEnvio = null;
		montaSQL();
		
		// Must run before the loop, because it both fills missing boleto data on the parcels and
		// fills hClientes, the only source of customers for the loop.
		geraDadosBanco();
		
		if ( bErroGeraDados ) {
			return;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			// One report, PDF and e-mail per customer, each with only that customer's parcels.
			for ( Integer iCodCli : hClientes ) {
				iCodCliEnvio = iCodCli;
				montaSQL();
				int ind = 1;
				// A new statement is prepared for each customer; the earlier statement and result
				// set are replaced rather than closed here.
				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( ind++, Aplicativo.iCodEmp );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
				ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
				ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );

				if ((txtParcIni.getVlrString().length()>0) && (txtParcFin.getVlrString().length()>0)) {
					ps.setInt( ind++, txtParcIni.getVlrInteger() );
					ps.setInt( ind++, txtParcFin.getVlrInteger() );
				}
				
				ps.setInt( ind++, txtCodModBol.getVlrInteger() );
				// Bound without a null check, which works here because iCodCliEnvio was just set
				// from the loop variable and montaSQL has added the matching placeholder.
				ps.setInt( ind++, iCodCliEnvio );

				rs = ps.executeQuery();
			
				// The preview flag reads the checkbox as "S" or "N"; gerarBoleto receives it but
				// its body only exports and mails the report.
				gerarBoleto( cbVisualizarImp.getVlrString().equals( "S" ), rs );
			}

		} catch ( SQLException err ) {
			// A failed query for one customer ends the whole loop, so the remaining customers in
			// hClientes get no PDF or e-mail.
			Funcoes.mensagemErro( this, "Erro ao buscar dados do Boleto/DP!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Reruns the current sSQL and returns report parameters: company, branch and the model's
	 * IMPDOC value, plus CODREC, NPARCITREC and CODMODBOL from the first row. As a side effect it
	 * stores that row's customer code, e-mail, person type and name, which gerarBoleto then passes
	 * to enviarEmails.
	 */
	private HashMap<String, Object> getParametros() {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		HashMap<String, Object> parametros = new HashMap<String, Object>();

		try {
			int ind = 1;
			// This statement runs on con, while geraDadosBanco prepares on Aplicativo.con; both
			// read the same query text and bind the same values.
			ps = con.prepareStatement( sSQL.toString() );

			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );

			if ((txtParcIni.getVlrString().length()>0) && (txtParcFin.getVlrString().length()>0)) {
				ps.setInt( ind++, txtParcIni.getVlrInteger() );
				ps.setInt( ind++, txtParcFin.getVlrInteger() );
			}
			
			ps.setInt( ind++, txtCodModBol.getVlrInteger() );
			// Binds the customer only when one is set, matching the condition in montaSQL, so this
			// method also works with the all-customers query.
			if ( iCodCliEnvio != null ) ps.setInt( ind++, iCodCliEnvio );
			
			rs = ps.executeQuery();

			// The constructed object is not kept; only the act of building it with this connection
			// takes place here.
			new ObjetoEmpresa(con);
		
			parametros.put( "CODEMP", Aplicativo.iCodEmp );
			parametros.put( "CODFILIAL", ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			parametros.put( "IMPDOC", txtImpInst.getVlrString() );
			
			// Only the first row is read; if the query returns no row, the customer fields keep
			// the values from the previous call and the map holds only the three fixed parameters.
			if(rs.next()){
				sCodCli = rs.getString("CODCLI").trim();
				// E-mail and name become empty strings when null, and enviarEmails then sends
				// nothing for an empty e-mail; code and person type are trimmed without a null
				// check.
				sEmailCli = (rs.getString("EMAILCLI")!=null ? rs.getString("EMAILCLI").trim() : "");
				sPessoaCli = rs.getString("PESSOACLI").trim();
				sNomeCli = (rs.getString("NOMECLI")!=null ? rs.getString("NOMECLI").trim() : "");
				parametros.put( "CODREC", rs.getInt("CODREC") );
				parametros.put( "NPARCITREC", rs.getInt("NPARCITREC") );
				parametros.put( "CODMODBOL", rs.getInt("CODMODBOL") );
			}

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar dados do Boleto/DP!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		
		return parametros;
	}


// BUSCA E PROCESSA CALCULOS PARA GERAR BOLETOS	

private void geraDadosBanco() {
		
		PreparedStatement ps = null;
		ResultSet rs = null;

		Integer iContrSeqBoleto = null;
		
		// Keyed by bank code and wallet code joined with a slash; it holds the last sequence
		// number handed out in this run for that pair, so the value read from CONTRSEQBOLETO is
		// used only for the first parcel of each pair.
		HashMap<String, Long> hUltSeq = new HashMap<String, Long>();
		
		bErroGeraDados = false;
		
		// These flags are declared outside the row loop and are reset at the start of each row.
		// bIncParc also feeds the bank 237 constructor.
		boolean bCalcular = false;
		boolean bAtivContrSeqBol = false;
		boolean bIncParc = true;		

		try {
			int ind = 1;
			// A holdable cursor lets the loop keep reading after gravaDadosBoleto and
			// gravaContrSeqBoleto commit, as long as they run on the same connection as this
			// statement.
			ps = Aplicativo.con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT );
				
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );

			if ((txtParcIni.getVlrString().length()>0) && (txtParcFin.getVlrString().length()>0)) {
				ps.setInt( ind++, txtParcIni.getVlrInteger() );
				ps.setInt( ind++, txtParcFin.getVlrInteger() );
			}
			
			ps.setInt( ind++, txtCodModBol.getVlrInteger() );			
			
			rs = ps.executeQuery();
			// Cleared only after the query succeeds; if preparing or running it throws, the set
			// keeps the previous run's customers, but bErroGeraDados stops imprimir from using
			// them.
			hClientes.clear();
			
			while(rs.next()){
				
				// Every selected row adds its customer, whatever the bank code, so customers whose
				// bank has no branch below still get an e-mail run; the set drops duplicates and
				// keeps first-seen order.
				hClientes.add( rs.getInt( "CODCLI" ) );
				bAtivContrSeqBol = false;
				bIncParc = true;
				
			
			//Banco do Brasil
			
			if ( rs.getString( "CODBANCO" ).trim().equals( "001" ) ) {

				BancodoBrasil banco = new BancodoBrasil();
				
				String sCodBar = "";
				String sLinhaDig = "";
				
				// Bank 001 reuses a stored bar code when it is not blank, and then takes the
				// digitable line from the same row without a null check.
				if ( rs.getString( "CODBARBOLETO" ) != null && rs.getString( "CODBARBOLETO" ).trim().length() > 0) {

					sCodBar = rs.getString( "CODBARBOLETO" ).trim();
					sLinhaDig = rs.getString( "LINHADIGBOLETO" ).trim();
					
				}
				else {

					sCodBar = banco.geraCodBar( rs.getString( "CODBANCO" ).trim(),
																			rs.getString( "CODMOEDA" ).trim(),
																			rs.getString( "DVBANCO" ).trim(), new Long( rs.getLong( "FATVENC" ) ),
																			rs.getBigDecimal( "VLRAPAGITREC" ),
																			rs.getString( "CONVCOB" ).trim(), new Long( rs.getLong( "CODREC" ) ),
																			new Long( rs.getLong( "NPARCITREC" ) ),
																			rs.getString( "AGENCIACONTA" ).trim(), rs.getString( "NUMCONTA" ).trim(),
																			rs.getString( "CODCARTCOB" ).trim(), rs.getString( "MDECOB" ), "" );
					
					sLinhaDig = banco.geraLinhaDig( sCodBar, rs.getLong( "FATVENC" ),
																				 rs.getBigDecimal( "VLRAPAGITREC" ) );
				
				}
				
				// This local shadows the field of the same name, as does sDocumento below, so the
				// fields are never set by this method.
				String sNossoNumero = "";
				
				if (rs.getString( "SEQNOSSONUMERO" ) != null && rs.getString( "SEQNOSSONUMERO" ).trim().length() > 0) {
					
					sNossoNumero = rs.getString( "SEQNOSSONUMERO" ).trim();
				
				}
				else {
				
					sNossoNumero = banco.geraNossoNumero(rs.getString( "MDECOB" ),
																							 rs.getString( "CONVCOB" ).trim(), new Long( rs.getLong( "CODREC" )), 
																							 new Long(rs.getLong( "NPARCITREC" )), "", true, true);
				
				}
				
				String sDocumento = "";
				
				if (rs.getString( "DOCBOLETO" ) != null && rs.getString( "DOCBOLETO" ).trim().length() > 0) {
					sDocumento = rs.getString( "DOCBOLETO" ).trim();
				}
				else {
					// Fallback document number built from DOCREC and the parcel number, for
					// example DOCREC 4567 and parcel 3 give 00004567/03.
					sDocumento = Funcoes.strZero( rs.getString( "DOCREC" ), 8 ) + "/" + Funcoes.strZero( rs.getString( "NPARCITREC" ), 2 );
				}
				
				// For bank 001 the parcel is always written back, whether the values were stored
				// or just computed.
				gravaDadosBoleto( con, 
													rs.getInt( "CODREC" ),
												  rs.getInt( "NPARCITREC" ),
												  sCodBar, sLinhaDig,
												  sNossoNumero,
												  sDocumento);				
			}
  
			//Caixa Economica Federal
				
			else if ( rs.getString( "CODBANCO" ).trim().equals( "104" ) ) {	
					
			}
			
			//Bradesco
			
			else if ( rs.getString( "CODBANCO" ).trim().equals( "237" ) ) {
	
				// The Bradesco object is built from the row before the stored-value check, so its
				// constructor runs even when the stored bar code is kept; bIncParc is true here
				// because it is reset for each row.
				Bradesco banco = new Bradesco( rs.getString( "CODBANCO" ).trim(),
													   						 rs.getString( "CODMOEDA" ).trim(),
													   						 rs.getString( "DVBANCO" ).trim(),
													   						 new Long( rs.getLong( "FATVENC" ) ),
													   						 rs.getBigDecimal( "VLRAPAGITREC" ),
													   						 "D",
													   						 rs.getString( "CONVCOB" ).trim(),
													   						 new Long( rs.getLong( "CODREC" ) ),
													   						 new Long( rs.getLong( "CODREC" ) ),
													   						 new Long( rs.getLong( "CODREC" ) ),
													   						 new Long( rs.getLong( "NPARCITREC" ) ),
													   						 rs.getDate( "DTEMITVENDA" ),
																			 rs.getString( "AGENCIACONTA" ).trim(),
													   						 rs.getString( "NUMCONTA" ).trim(),
													   						 rs.getString( "CODCARTCOB" ).trim(),
													   						 rs.getString( "MDECOB" ),
																			 bIncParc );
																				
				String sCodBar = "";
				String sLinhaDig = "";
				
				// A stored Bradesco bar code is reused only when it has exactly 44 characters; any
				// other length, such as a blank or truncated value, triggers a new bar code and
				// digitable line.
				if ( ( rs.getString( "CODBARBOLETO" ) != null ) && ( rs.getString( "CODBARBOLETO" ).trim().length() == 44 ) ) {

					sCodBar = rs.getString( "CODBARBOLETO" ).trim();
					sLinhaDig = rs.getString( "LINHADIGBOLETO" ).trim();

				}
				else {

					sCodBar = banco.geraCodBar();
					sLinhaDig = banco.geraLinhaDig();

				}	
				
				String sNossoNumero = "";

				if ( ( rs.getString( "SEQNOSSONUMERO" ) != null ) && ( rs.getString( "SEQNOSSONUMERO" ).trim().length() > 0 ) ) {
					sNossoNumero = rs.getString( "SEQNOSSONUMERO" ).trim();
				} 
				else {
					sNossoNumero = banco.getNossoNumeroFormatted();
				}

				String sDocumento = "";

				if ( ( rs.getString( "DOCBOLETO" ) != null ) && ( rs.getString( "DOCBOLETO" ).trim().length() > 0 ) ) {
					
					sDocumento = rs.getString( "DOCBOLETO" ).trim();
				
				}
				else {
					sDocumento = Funcoes.strZero( rs.getString( "DOCREC" ), 8 ) + "/" + Funcoes.strZero( rs.getString( "NPARCITREC" ), 2 );
				}			
				
				// As for bank 001, the Bradesco parcel is always written back.
				gravaDadosBoleto( con, 
													rs.getInt( "CODREC" ),
												  rs.getInt( "NPARCITREC" ),
												  sCodBar, sLinhaDig,
												  sNossoNumero,
												  sDocumento);
				
			}
			
			//Itau
				
			else if ( rs.getString( "CODBANCO" ).trim().equals( "341" ) ) {
				
				// Sequence mode is on when the wallet's ATIVCONTRSEQBOL is S; the object then gets
				// S as its mode flag and the next wallet sequence number instead of the receivable
				// code.
				boolean bItauSeq = ((rs.getString( "ATIVCONTRSEQBOL" ) != null) && ( rs.getString( "ATIVCONTRSEQBOL" ).trim().equals( "S" ) ));
				// Itaú values are recomputed together when the bar code is missing or not 44 long
				// or the nosso número is blank; otherwise this parcel is neither recalculated nor
				// written.
				boolean bItauCalcular = ((rs.getString( "CODBARBOLETO" ) == null) || (rs.getString( "CODBARBOLETO" ).trim().length() != 44) ||
																 (rs.getString( "SEQNOSSONUMERO" ) == null) || (rs.getString( "SEQNOSSONUMERO" ).trim().length() == 0));
				
				if (bItauCalcular) {

					Long lUltSeq = hUltSeq.get( rs.getString( "CODBANCO" ).trim() + "/" + rs.getString( "CODCARTCOB" ).trim() );
					// In sequence mode the number is the last one used plus one: with
					// CONTRSEQBOLETO 500, the first parcel gets 501 and the next one in this run
					// gets 502 from hUltSeq. Outside sequence mode the receivable code is used.
					long lItauSeq = (bItauSeq ? ( lUltSeq != null ? lUltSeq.longValue() : rs.getLong( "CONTRSEQBOLETO" ) ) + 1 : rs.getLong( "CODREC" ));
					
					Itau banco = new Itau(rs.getString( "CODBANCO" ).trim(),
														    rs.getString( "CODFBNMOEDA" ),
														    rs.getString( "DVBANCO" ),
														    new Long( rs.getLong( "FATVENC" ) ),
														    rs.getBigDecimal( "VLRAPAGITREC" ),
														    ( bItauSeq ? "S" : "D" ),
														    rs.getString( "CONVCOB" ),
														    new Long( rs.getLong( "CODREC" ) ),
														    new Long( lItauSeq ),
														    new Long( rs.getLong( "CODREC" ) ),
														    new Long( rs.getLong( "NPARCITREC" ) ),
														    rs.getDate( "DTEMITVENDA" ),
															  rs.getString( "AGENCIACONTA" ),
														    rs.getString( "NUMCONTA" ),
														    rs.getString( "CODCARTCOB" ).trim(),
														    rs.getString( "MDECOB" ));
					
					String sCodBar = banco.geraCodBar();
					String sLinhaDig = banco.geraLinhaDig();					
					String sNossoNumero = banco.getNossoNumeroFormatted();
					String sDocumento = "";
					
					if ( ( rs.getString( "DOCBOLETO" ) != null ) && ( rs.getString( "DOCBOLETO" ).trim().length() > 0 ) ) {
						
						sDocumento = rs.getString( "DOCBOLETO" ).trim();
						
					}
					else {
						// Itaú fallback document number has no separator: receivable 123 and
						// parcel 2 give 0000123002.
						sDocumento = Funcoes.strZero( rs.getString( "CODREC" ), 7 ) + Funcoes.strZero( rs.getString( "NPARCITREC" ), 3 );
					}
					
					// The map is updated before the wallet row, so later parcels of the same pair
					// continue from this number even if the database update fails.
					if (bItauSeq) {
						hUltSeq.put( rs.getString( "CODBANCO" ).trim() + "/" + rs.getString( "CODCARTCOB" ).trim(), lItauSeq );
						
						
						// The sequence is narrowed to int for the wallet update; the map keeps the
						// full long value.
						gravaContrSeqBoleto(con,
									   							rs.getString( "CODCARTCOB" ),
																rs.getString( "CODBANCO" ),
																(int) lItauSeq);						
						
					}
					
					
					// The Itaú write happens only inside the recalculation branch, so parcels that
					// already had valid values are left as they are.
					gravaDadosBoleto( con,
														rs.getInt( "CODREC" ),
													  rs.getInt( "NPARCITREC" ),
														sCodBar, sLinhaDig,
														sNossoNumero,
														sDocumento);
					
				}				
				
			}
			
			//CrediConquista

			else if ( rs.getString( "CODBANCO" ).trim().equals( "756" ) ) {
				
				CrediConquista banco = new CrediConquista();

				// Builds the full agreement string from the agreement number, its check digit and
				// the preferences' calculation version, and passes it to both the bar-code and
				// nosso-número calculations.
				String sConvenio = CrediConquista.convenioCompleto(rs.getString( "CONVCOB" ), rs.getString( "DVCONVCOB" ), rs.getString( "VERSAOCALCBOLETO" ));					
				String sCodBar = "";
				String sLinhaDig = "";
				Long iNumBoleto = new Long(0); 				

				
				// Unlike Itaú, any non-blank stored bar code counts here, whatever its length; a
				// blank bar code or blank nosso número triggers a full recalculation.
				if ((rs.getString( "CODBARBOLETO" ) == null) || (rs.getString( "CODBARBOLETO" ).trim().length()== 0) ||
						(rs.getString( "SEQNOSSONUMERO" ) == null) || (rs.getString( "SEQNOSSONUMERO" ).trim().length() == 0)){

					bCalcular = true;

				}else { bCalcular = false; }

				if ((rs.getString( "ATIVCONTRSEQBOL" ) != null) && ( rs.getString( "ATIVCONTRSEQBOL" ).trim().equals( "S" ))){

					bAtivContrSeqBol = true;

				}

				// The sequence number is picked even when nothing will be recalculated, but it is
				// stored and written only inside the bCalcular branch below, so reused rows do not
				// advance the counter.
				if (bAtivContrSeqBol){

					Long lUltSeq = hUltSeq.get( rs.getString( "CODBANCO" ).trim() + "/" + rs.getString( "CODCARTCOB" ).trim() );
					iNumBoleto = ( lUltSeq != null ? lUltSeq.longValue() : rs.getLong( "CONTRSEQBOLETO" ) ) + 1;
				 	// In sequence mode the parcel number is left out of the calculations by
				 	// passing false; this value is reset to true at the start of the next row.
				 	bIncParc = false;
				}
				else{

					iNumBoleto = rs.getLong( "CODREC" );
				}

				if(!bCalcular){
					
					sCodBar = rs.getString( "CODBARBOLETO" ).trim();
					sLinhaDig = rs.getString( "LINHADIGBOLETO" ).trim();

				}else{

					// DOCREC, a fixed 1 and the chosen boleto number go into the bar code along
					// with the parcel, issue date, branch, account, wallet and collection mode.
					sCodBar = banco.geraCodBar(rs.getString( "CODBANCO" ).trim(),
																				 rs.getString( "CODMOEDA" ).trim(),
																				 new Long (rs.getLong( "FATVENC" )),
																				 rs.getBigDecimal( "VLRAPAGITREC" ),
																				 sConvenio, "D", 
																				 new Long (rs.getLong( "DOCREC" )),
																				 new Long (1),
																				 iNumBoleto,
																				 new Long (rs.getLong( "NPARCITREC" )),
																				 rs.getDate( "DTEMITVENDA" ),
																				 rs.getString( "AGENCIACONTA" ).trim(), rs.getString( "NUMCONTA" ).trim(),
																				 rs.getString( "CODCARTCOB" ).trim(), rs.getString( "MDECOB" ),
																				 bIncParc);
					sLinhaDig = banco.geraLinhaDig(sCodBar, rs.getLong( "FATVENC" ), rs.getBigDecimal( "VLRAPAGITREC" ));

				}						

				String sDocumento = "";

				if ( ( rs.getString( "DOCBOLETO" ) != null ) && ( rs.getString( "DOCBOLETO" ).trim().length() > 0 ) ) {

					sDocumento = rs.getString( "DOCBOLETO" ).trim();

				}
				else {

					// Same ten-digit layout as the Itaú fallback: seven digits of receivable code
					// followed by three of parcel number.
					sDocumento = Funcoes.strZero( rs.getString( "CODREC" ), 7 ) + Funcoes.strZero( rs.getString( "NPARCITREC" ), 3 );

				}

				String sNossoNumero = "";

				if(!bCalcular){ 
				
					sNossoNumero = rs.getString( "SEQNOSSONUMERO" ).trim();
					
				}else{
					sNossoNumero = banco.geraNossoNumero(iNumBoleto,
																							 new Long (rs.getLong( "NPARCITREC" )),
																							 rs.getString( "AGENCIACONTA" ).trim(),
																							 sConvenio,
																							 bIncParc);
				
				}

				// Nothing is written for this bank when the stored values were reused, so the
				// stored document number on those parcels is not updated either.
				if(bCalcular){
				
					if (bAtivContrSeqBol){
						// The wallet counter is saved before the map is updated and before the
						// parcel itself, so the counter moves ahead even if the parcel update
						// fails.
						gravaContrSeqBoleto(con, rs.getString( "CODCARTCOB" ), rs.getString( "CODBANCO" ), iNumBoleto.intValue());
						hUltSeq.put( rs.getString( "CODBANCO" ).trim() + "/" + rs.getString( "CODCARTCOB" ).trim(), iNumBoleto );
					}				
					gravaDadosBoleto( con, rs.getInt( "CODREC" ), rs.getInt( "NPARCITREC" ), sCodBar, sLinhaDig, sNossoNumero, sDocumento);
				}

			} // fim banco Credi Conquista
		} // fim percorrer o rs
	}catch(Exception err){
			// Any exception in any row stops the loop, so parcels after that row are left without
			// updates; updates already committed for earlier rows stay.
			bErroGeraDados = true;
			Funcoes.mensagemErro(this,"Erro ao buscar dados do Boleto/DP!\n" + err.getMessage(), true,con,err);
			err.printStackTrace();
		}
}

	
// GRAVA DADOS
	
	public void gravaDadosBoleto(Connection con, 
										 int iCodRec, 
										 int iParcRec, 
										 String sCodBar, 
										 String sLinhaDig,
										 String sNossoNumero,
										 String sDocumento) {

		PreparedStatement ps = null;
		// This local buffer hides the shared sSQL field, so building this update leaves the
		// selection query untouched for the calling loop.
		StringBuffer sSQL = new StringBuffer();
		
		try {
			
				sSQL.append( "UPDATE FNITRECEBER SET CODBARBOLETO=?, LINHADIGBOLETO=?, NUMBOLETOITREC=?, DOCBOLETO=? " );
				sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND NPARCITREC=? " );
				ps = con.prepareStatement( sSQL.toString() );
				int ind = 1;

				ps.setString( ind++, sCodBar.trim() );
				ps.setString( ind++, sLinhaDig.trim() );
				ps.setString( ind++, sNossoNumero.trim() );
				ps.setString( ind++, sDocumento.trim() );
				ps.setInt( ind++, Aplicativo.iCodEmp );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
				ps.setInt( ind++, iCodRec );
				ps.setInt( ind++, iParcRec );

				ps.execute();
				ps.close();
			
				// Committing after each parcel makes every update permanent on its own, so an
				// error later in the run does not undo the parcels already saved.
				if ( !con.getAutoCommit() )
					con.commit();	
		
		} catch ( Exception err ) {
				err.printStackTrace();
				Funcoes.mensagemErro( null, "Não foi possível atualizar o Título!\n" + err.getMessage(), true, con, err );
		}
		
		
		
	}
	
	/**
	 * Stores the last boleto sequence number used for one bank/wallet pair of the current company,
	 * filtering on the master branch of both the wallet and the bank tables. It commits right away
	 * when auto-commit is off, and reports a failure without throwing it to the caller.
	 */
	public void gravaContrSeqBoleto (Connection con, String sCodCartCob, String sCodBanco,  int iNumboleto){
		
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		
		try {
	
				sSQL.append( "UPDATE FNCARTCOB SET CONTRSEQBOLETO=? " );
				sSQL.append( "WHERE CODCARTCOB=? AND CODFILIAL=? AND CODEMP=? AND CODBANCO=? AND CODFILIALBO=? AND CODEMPBO=? ");
				ps = con.prepareStatement( sSQL.toString() );
				int ind = 1;
				
				ps.setInt(ind++, iNumboleto);				
				ps.setString( ind++, sCodCartCob.trim() );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "FNCARTCOB" ) );
				ps.setInt( ind++, Aplicativo.iCodEmp );
				ps.setString( ind++, sCodBanco.trim() );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "FNBANCO" ) );
				ps.setInt( ind++, Aplicativo.iCodEmp );
	
				ps.execute();
				ps.close();
			
				if ( !con.getAutoCommit() )
					con.commit();	
		
		} catch ( Exception err ) {
				err.printStackTrace();
				Funcoes.mensagemErro( null, "Não foi possível atualizar o Número Sequencial do Controle de Boletos!\n" + err.getMessage(), true, con, err );
		}
		
	}
	
	
	

// GERA PDF	
	
	private void gerarBoleto( boolean bVisualizar, ResultSet rs ) {
			
		try {

			
			String classBol = "";
			String NomeBoleto = "";
			
			//Procura a classe indicada para o modelo de boleto/DP
			if ( this.txtClassModBol.getVlrString().indexOf( '/', 0 ) == -1 )
				classBol = "/erp/layout/bol/" + this.txtClassModBol.getVlrString();
			else
				classBol = this.txtClassModBol.getVlrString();
			
			// getParametros runs inside this argument list, before the report is built; this is
			// the step that loads the customer e-mail and name used by enviarEmails below.
			EPrinterJobNovo dlGr = new EPrinterJobNovo(classBol, "Boleto/DP", null, rs, getParametros(), this );
			
			File fPasta = new File(sPastaBoletos);
	  	
			// mkdir creates only the last folder level, so the system folder must already exist
			// for the write below to work.
			if (!fPasta.exists()) {
	  		fPasta.mkdir();
	  	}

			String sParc = "Todas";
					
			// The name is fixed per company and branch, e.g. company 1, branch 2 gives
			// BoletoE001F002AssociadosAtivos.pdf. Each customer's file overwrites the one before.
			NomeBoleto = "BoletoE" + Funcoes.strZero( "" + Aplicativo.iCodEmp, 3 ) + "F" + Funcoes.strZero( "" + Aplicativo.iCodFilial, 3 ) + "AssociadosAtivos" + ".pdf";
			String ArqBoleto = sPastaBoletos + "/" + NomeBoleto; 
	  	// The filled report is exported to PDF in memory and then written over any file of the
	  	// same name, so the attachment always holds only the current customer's boletos.
	  	byte[] pdf = JasperExportManager.exportReportToPdf(dlGr.getRelatorio());
	  	
	  	FileOutputStream fos = new FileOutputStream(ArqBoleto);
	  	fos.write(pdf);
	  	fos.close();
	  	fos = null;
				
				// Enviar e-mail
			enviarEmails(sPessoaCli, sNomeCli, sEmailCli, NomeBoleto);
					
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro gerando Boletos!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}
	
	public boolean enviarEmails(String sPessoa, String sNome, String sEmail, String NomeBoleto ){
		
		// Returns false when there is no address or no SMTP host, port or user configured, true
		// once sendMail has returned, even if sendMail reported failure, and false when an
		// exception is caught.
		boolean bRetorno = false;
		
		try{
			
			// Verificar se tem e-mail para enviar
			if ( sEmail == null || sEmail.equals( "" )	|| Aplicativo.smtpEMail == null || Aplicativo.smtpEMail.equals( "" )
						|| Aplicativo.portaEmail == null || Aplicativo.portaEmail.equals( "" ) || Aplicativo.usuarioEMail == null
						|| Aplicativo.usuarioEMail.equals( "" ) )
				return false;

			// The address is lowercased before sending; no other check of its format is done here.
			sEmail = sEmail.toLowerCase();
			
			// With message level above 0 a short notice shows the SMTP server, port and user
			// before sending; above 1 the delivery confirmation below is shown too.
			if ( Aplicativo.NivelMensagens > 0 )
				Funcoes.mensagemTemp( "Enviar Email:\nSMTP: " + Aplicativo.smtpEMail + " Porta: " + Aplicativo.portaEmail + "\nUsuário: "									+ Aplicativo.usuarioEMail, "Emissor de Boletos" , 2 );

			// Montar o texto e-mail
			String sEmpresa = Funcoes.getNomeFilial( con ).trim();
			java.util.Date dDataHoje = new Date();
			// Subject holds the branch name and today's date, so all customers in one run get the
			// same subject.
			String sAssunto = "Boleto(s) emitido(s) por: " + sEmpresa + " - Em: " + Funcoes.dateToStrDate( dDataHoje );
			 String sTexto = "";
			 
			 // One specific branch name gets a fixed message text; every other branch gets a
			 // greeting chosen by person type, with F giving the personal form and any other value
			 // the finance department form.
			 if ( sEmpresa.equals( "EXEMPLOSOFT" ) ) {
               sTexto = "Caro Cliente,<br><br>" +
                       "Você está recebendo um e-mail com o(s) boleto(s) bancário para pagamento, referente "+
                       "aos encargos mensais do Sistema Exemplosoft/Modelosys.<br>"+
                       "Favor confirmar o recebimento deste e-mail." +
                       "<br><br>Atenciosamente,<br><br><b>EXEMPLOSOFT SOLUCOES S/A.<br><br>" +
    	               "Obs.: Para uma impressão correta do boleto certifique-se de que a configuração de impressão da folha seja A4 e que não possua redimensionamento de página." +
    	               "<br><br></b>";
			 }
			 else {
               sTexto = ( sPessoa.equals( "F" ) ? "Sr.(ª): " : "Ao Setor Financeiro da empresa " ) +
                        sNome + " Segue em anexo o(s) Boleto(s), referência sua compra/prestação de serviço em nossa empresa.<br><br>Agradecemos a preferência.<br><br>";
			 }
			 
			// Envio do e-mail
			SendMail sm = new SendMail( Aplicativo.smtpEMail, Aplicativo.portaEmail, Aplicativo.smtpAutMail, Aplicativo.smtpSSLMail, con );
		
			// The attachment is passed by file name plus the folder, matching the path gerarBoleto
			// just wrote; the password comes from the application settings.
			boolean bEmailEnv = sm.sendMail( Aplicativo.usuarioEMail, sEmail, sAssunto, sTexto, NomeBoleto, Aplicativo.senhaEmail, sPastaBoletos);

			if ( bEmailEnv && Aplicativo.NivelMensagens > 1 )
				Funcoes.mensagemTemp( "Email enviado para:\n" + sNome + "\n" + sEmail, "Emissor de Boletos", 2 );
			
			bRetorno = true;
		
		}catch (Exception e) {

			// The log entry with the file path is recorded only when messages are on, but the
			// error dialog below is shown in every case.
			if ( Aplicativo.NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Erro - Enviando Email do Boleto para o Cliente!", "Emissor de Boletos", 2 );
				Aplicativo.setOcorr( "Erro - Enviando Email do Boleto para o Cliente - Arquivo: " + sPastaBoletos + "/" + NomeBoleto );
			}

			Funcoes.mensagemErro( null, "Erro enviando Email!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
		
		return bRetorno;
		
	}
	



	/**
	 * The key and focus handlers below do nothing.
	 */
	public void keyPressed( KeyEvent arg0 ) {

	}

	public void keyReleased( KeyEvent arg0 ) {

	}

	public void keyTyped( KeyEvent arg0 ) {

	}

	/**
	 * Exit closes the window; generate runs the whole validation, update, PDF and e-mail sequence
	 * in imprimir on the event thread.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair )
			dispose();
		else if ( evt.getSource() == btGerar )
			imprimir();

	}

	public void focusGained( FocusEvent arg0 ) {

	}

	public void focusLost( FocusEvent arg0 ) {

	}

	/**
	 * Only forwards to EFilho, which keeps the connection that the con-based queries and updates
	 * in this class use.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
	
	}

}
