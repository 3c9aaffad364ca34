/*
 * Builds receipt PDFs for active clients' receivables that fall due in a chosen date range, and
 * can mail each PDF to its client. The button handler calls imprimir, which validates the form,
 * has montaSQL write a query into the shared sSQL buffer, binds its placeholders and passes the
 * rows to imprimeGrafico. For each distinct client, imprimeGrafico rebuilds sSQL as a full
 * per-client query, fills the report parameters, exports the report to a month folder and may call
 * enviarEmails. sPastaRecibos is shared state: imprimeGrafico points it at the month folder before
 * enviarEmails reads it to find the attachment.
 */
package erp.financeiro;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;
import erp.telas.EPrinterJob;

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
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperExportManager;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ObjetoEmpresa;
import org.elsatia.componentes.SendMail;

/**
 * Of the listener methods, only actionPerformed does any work; the key and focus handlers are
 * empty.
 */
public class EGeraRecibos extends EFilho implements ActionListener, KeyListener, FocusListener {
	
	private static final long serialVersionUID = 1L;
	
	private JPanelPad pinGera = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	public JTextFieldPad txtCodModBol = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldPad txtImpInst = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldFK txtClassModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );

	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtParcIni = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 3, 0 );
	private JTextFieldPad txtParcFin = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 3, 0 );

	private final JTextFieldPad txtCodTipoCob = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private final JTextFieldFK txtDescTipoCob = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtNomeCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtCodTipoCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldPad txtCodClasCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescTipoCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	private JTextFieldFK txtDescClasCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JButton btGerar = new JButton( "Gerar agora!", Icone.novo( "btExecuta.gif" ) ); // imp. de recibos

	private ListaCampos lcModBol = new ListaCampos( this );
	private ListaCampos lcTipoCob = new ListaCampos( this, "TC" ); // Tipo de cobrança

	private final ListaCampos lcCli = new ListaCampos( this );

	/**
	 * Written into txtCodModBol when the screen is built, so the model lookup starts from this
	 * code, which is 0 here.
	 */
	private int iCodModBol = 0;

	private String sTodasParc = "";
	private String sCodCli = "";
	/**
	 * sCodCli, sEmailCli, sPessoaCli and sNomeCli are overwritten for each client that
	 * imprimeGrafico processes and hold the values of the last client handled.
	 */
	private String sEmailCli = "";
	private String sPessoaCli = "";
	private String sNomeCli = "";
	private String sNossoNumero = "";
	private String sDocumento = "";

	/**
	 * Starts at the receipts root folder; imprimeGrafico replaces it with a month subfolder for
	 * each client, and enviarEmails and the final message read whatever value it holds at that
	 * point.
	 */
	private String sPastaRecibos = Aplicativo.pastaSistema + "/recibos";

	/**
	 * Holds whichever query montaSQL built last; each call clears it first, so two queries never
	 * accumulate in it.
	 */
	private StringBuffer sSQL = new StringBuffer();

	HashMap<String, Object> parametros = null;

	/**
	 * The full and short captions for the client used in labels, lookup titles and the window
	 * title; the constructor may replace both.
	 */
	private String sLegendaCliente = "Cliente";
	private String sLegRedCliente = "Cliente";

	/**
	 * The captions are settled before montaListaCampos and montaTela run, because both build label
	 * text from them.
	 */
	public EGeraRecibos() {

		super( true );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		// The associate wording applies only when both the system code and the module code match
		// these values.
		if ( Aplicativo.iCodSis == 2 && Aplicativo.iCodModu == 25 ) {
			sLegendaCliente = "Associado";
			sLegRedCliente = "Assoc.";
		}

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinGera, BorderLayout.CENTER );
		setAtribos( 10, 10, 370, 290 );
		setTitulo( "Impressão de Recibos para todos os " + sLegendaCliente + "s ativos" );

		montaListaCampos();
		montaTela();

	}

	/**
	 * Binds three read-only lookups (receipt model, billing type and active client) to their
	 * tables; each takes its primary-key field first, then builds its SQL with montaSql and
	 * finally gets the connection.
	 */
	private void montaListaCampos() {

		// Modelo de boleto/recibo
		lcModBol.add( new GuardaCampo( txtCodModBol, "CodModBol", "Cód.Mod.bol.", ListaCampos.DB_PK, true ) );
		// The model's ImpInfoParc value lands in txtImpInst, and imprimeGrafico later passes it to
		// the report as IMPDOC.
		lcModBol.add( new GuardaCampo( txtImpInst, "ImpInfoParc", "Imp.Info.", ListaCampos.DB_SI, false ) );
		lcModBol.add( new GuardaCampo( txtDescModBol, "DescModBol", "Descrição do Modelo de Boleto/Recibo", ListaCampos.DB_SI, false ) );
		// ClassModBol names the report layout that imprimeGrafico resolves into a resource path.
		lcModBol.add( new GuardaCampo( txtClassModBol, "ClassModBol", "Classe do modelo", ListaCampos.DB_SI, false ) );
		lcModBol.setReadOnly( true );
		lcModBol.montaSql( false, "MODBOLETO", "FN" );
		txtCodModBol.setTabelaExterna( lcModBol );
		txtCodModBol.setFK( true );
		txtCodModBol.setNomeCampo( "CodModBol" );
		lcModBol.setConexao( Aplicativo.con );

		// Tipo de cobrança
		txtCodTipoCob.setNomeCampo( "CodTipoCob" );
		lcTipoCob.add( new GuardaCampo( txtCodTipoCob, "CodTipoCob", "Cód.Tp.cob.", ListaCampos.DB_PK, false ) );
		lcTipoCob.add( new GuardaCampo( txtDescTipoCob, "DescTipoCob", "Descrição do Tipo de cobrança", ListaCampos.DB_SI, false ) );
		lcTipoCob.montaSql( false, "TIPOCOB", "FN" );
		lcTipoCob.setQueryCommit( false );
		lcTipoCob.setReadOnly( true );
		txtCodTipoCob.setTabelaExterna( lcTipoCob );
		txtCodTipoCob.setListaCampos( lcTipoCob );
		txtDescTipoCob.setListaCampos( lcTipoCob );
		txtCodTipoCob.setFK( true );
		lcTipoCob.setConexao( Aplicativo.con );

		// Busca informações do cliente com base no código
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód." + sLegRedCliente, ListaCampos.DB_PK, false ) );
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do " + sLegendaCliente, ListaCampos.DB_SI, false ) );
		txtNomeCli.setSize( 197, 20 );
		// Limits the client lookup to active clients, the same condition montaSQL puts in the
		// receipt query.
		lcCli.setWhereAdic( "ATIVOCLI='S'" );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setFK( true );
		txtCodCli.setNomeCampo( "CodCli" );
		lcCli.setConexao( Aplicativo.con );

	}

	/**
	 * Lays out the controls at fixed coordinates, loads the default model and sets the due-date
	 * range to the current month.
	 */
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
		// Puts iCodModBol in the code field before carregaDados, so the description fields show
		// that model's data when the screen opens.
		txtCodModBol.setVlrInteger( iCodModBol );
		lcModBol.carregaDados( false );
		pinGera.adic( new JLabelPad( "Descrição do Modelo de Recibo" ), 90, 60, 300, 20 );
		pinGera.adic( txtDescModBol, 90, 80, 250, 20 );

		pinGera.adic( new JLabelPad( "Cód.Tipo Cob." ), 7, 100, 80, 20 );
		pinGera.adic( txtCodTipoCob, 7, 120, 80, 20 );
		lcModBol.carregaDados( false );
		pinGera.adic( new JLabelPad( "Descrição do Tipo de cobrança" ), 90, 100, 300, 20 );
		pinGera.adic( txtDescTipoCob, 90, 120, 250, 20 );
		
		pinGera.adic( new JLabelPad( "Cód." + sLegRedCliente ), 7, 140, 80, 20 );
		pinGera.adic( txtCodCli, 7, 160, 80, 20 );
		pinGera.adic( new JLabelPad( "Nome do " + sLegendaCliente ), 90, 140, 300, 20 );
		pinGera.adic( txtNomeCli, 90, 160, 250, 20 );

		pinGera.adic( btGerar, 7, 190, 180, 30 );

		// Both calendars start at now; adding zero months leaves them in the current month. The
		// start day is set to the month's actual minimum and the end day to its actual maximum, so
		// in a 30-day month the range runs from the 1st to the 30th.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		cDataIni.add( Calendar.MONTH, 0 );
		cDataIni.set( Calendar.DATE, cDataFim.getActualMinimum( Calendar.DATE ) );
		cDataFim.add( Calendar.MONTH, 0 );
		cDataFim.set( Calendar.DATE, cDataFim.getActualMaximum( Calendar.DATE ) );
		txtDataini.setVlrDate( cDataIni.getTime() );
		txtDatafim.setVlrDate( cDataFim.getTime() );

		txtDataini.addFocusListener( this );
		btGerar.addActionListener( this );

	}

	/**
	 * Builds one of two queries in sSQL. With a null client it selects only CODREC, CODCLI and
	 * NOMECLI, one row per installment, for iterating clients; with a client it selects every
	 * column the report needs, restricted to that client. Placeholders always run model code,
	 * company, branch, start date and end date, then optionally first and last installment, and
	 * callers must bind them in that order.
	 */
	private void montaSQL( Integer iCodCli ) {

		sSQL.delete( 0, sSQL.length() );

		sSQL.append( "SELECT " );

		if ( iCodCli == null ) {
			sSQL.append( "ITR.CODREC, R.CODCLI, C.NOMECLI " );
		}
		else {
			sSQL.append( "ITR.DTVENCITREC, ITR.DTITREC, ITR.DTPAGOITREC, ITR.NPARCITREC, ITR.VLRAPAGITREC, ITR.VLRPARCITREC, ITR.VLRPAGOITREC, ITR.STATUSITREC, " );
			sSQL.append( "ITR.VLRDESCITREC, ITR.VLRJUROSITREC, (ITR.VLRJUROSITREC + ITR.VLRMULTAITREC) AS VLRMULTA, ITR.OBSITREC AS OBS, ITR.DESCPONT, " );
			// FATVENC is the difference between each installment's due date and a fixed date
			// literal, computed by the database.
			sSQL.append( "(ITR.DTVENCITREC - CAST('07.10.1997' AS DATE)) AS FATVENC, ITR.IDENTPARCELAS, ITR.DOCBOLETO, ITR.NUMBOLETOITREC, " );
			sSQL.append( "R.DOCREC, R.CODREC, R.NROPARCREC, R.VLRREC, R.DOCREC, R.CODVENDALOTE, R.CODLOTEAM, R.CODQUADRA, R.CODLOTE, " );
			sSQL.append( "C.CODCLI, C.NOMECLI, C.RAZCLI, C.CPFCLI, C.CNPJCLI, C.ENDCLI, C.NUMCLI, C.COMPLCLI, C.CEPCLI, C.BAIRCLI, C.INSCCLI, C.EMAILCLI, " );
			sSQL.append( "C.CIDCLI, C.UFCLI, C.ENDCOB, C.NUMCOB, C.COMPLCOB, C.CEPCOB, C.BAIRCOB, C.CIDCOB, C.UFCOB, C.PESSOACLI, " );
			sSQL.append( "MB.PREIMPMODBOL, MB.ESPDOCMODBOL AS ESPDOC, MB.ACEITEMODBOL AS ACEITE, MB.MDECOB, MB.NUMCONTA, MB.DESCLPMODBOL, MB.INSTPAGMODBOL, MB.CODMODBOL, " );
			sSQL.append( "P.TAXJUROSBOLETO, " );
			sSQL.append( "LO.DESCLOTEAM " );
		}

		sSQL.append( "FROM FNITRECEBER ITR " );
		sSQL.append( "INNER JOIN FNRECEBER R ON R.CODEMP = ITR.CODEMP AND R.CODFILIAL = ITR.CODFILIAL AND R.CODREC = ITR.CODREC " );
		sSQL.append( "INNER JOIN VDCLIENTE C ON C.CODEMP = R.CODEMPCL AND C.CODFILIAL = R.CODFILIALCL AND C.CODCLI = R.CODCLI " );
		// The model join uses the bound model code rather than a column of the receivable, so
		// every row carries the columns of the model chosen on screen.
		sSQL.append( "INNER JOIN FNMODBOLETO MB ON MB.CODEMP = R.CODEMP AND MB.CODFILIAL = R.CODFILIAL AND MB.CODMODBOL = ? " );
		// The preferences row is matched on company and branch only and supplies TAXJUROSBOLETO.
		sSQL.append( "INNER JOIN SGPREFERE1 P ON P.CODEMP = R.CODEMP AND P.CODFILIAL = R.CODFILIAL " );
		// A left join, so receivables without a subdivision record still appear, with DESCLOTEAM
		// null.
		sSQL.append( "LEFT JOIN LTLOTEAMENTO LO ON LO.CODLOTEAM = R.CODLOTEAM AND LO.CODFILIAL = R.CODFILIALLT AND LO.CODEMP = R.CODEMPLT " );

		sSQL.append( "WHERE ITR.CODEMP = ? AND ITR.CODFILIAL = ? AND ITR.DTVENCITREC BETWEEN ? AND ? " );

		// The client code and billing type go into the SQL text, not into placeholders, so they do
		// not change the bind order.
		if ( iCodCli != null ) {
			sSQL.append( "AND R.CODCLI=" + iCodCli + " " );
		}

		if ( txtCodTipoCob.getVlrString().length() > 0 ) {
			sSQL.append( "AND ITR.CODTIPOCOB = " + txtCodTipoCob.getVlrString() + " " );
		}

		// Applied only when both installment fields have text; imprimir rejects the case where
		// only one is filled.
		if ( txtParcIni.getVlrString().length() > 0 && txtParcFin.getVlrString().length() > 0 ) {
			sSQL.append( "AND ITR.NPARCITREC >= ? AND ITR.NPARCITREC <= ? " );
		}

		// Only installments with status R1, RL or RB of active clients are selected, in both query
		// shapes.
		sSQL.append( "AND ITR.STATUSITREC IN ('R1', 'RL', 'RB') AND C.ATIVOCLI='S' " );

	}

	/**
	 * Validates in order: a model is chosen, the end date is not before the start date, and the
	 * installment fields are both filled or both empty. Each failure shows a message and returns
	 * before any query runs.
	 */
	public void imprimir() {

		if ( txtCodModBol.getVlrString().equals( "" ) ) {
			Funcoes.mensagemInforma( this, "Modelo de Recibo não selecionado!" );
			txtCodModBol.requestFocus();
			return;
		}

		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "Data final menor que a data inicial!" );
			return;
		}
		
		if ( ( txtParcIni.getVlrString().length() > 0 && txtParcFin.getVlrString().equals( "" ) ) ||
			( txtParcFin.getVlrString().length() > 0 && txtParcIni.getVlrString().equals( "" ) ) ) {
			Funcoes.mensagemInforma( this, "Parcelas inicial e final devem ser preenchidas!" );
			return;
		}

		// Se a pasta de recibos não existir, cria.
		File fPasta = new File( sPastaRecibos );
		// mkdir creates only this last level; the month subfolders made later sit inside it.
		if ( !fPasta.exists() ) {
			fPasta.mkdir();
		}

		// With a client code typed, the full per-client query also serves as the listing, since it
		// returns CODCLI and NOMECLI, the columns imprimeGrafico reads from the outer rows.
		if ( txtCodCli.getVlrString().length() > 0 ) {
			montaSQL( txtCodCli.getVlrInteger() );
		}
		else {
			montaSQL( null );
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {

			int ind = 1;
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( ind++, txtCodModBol.getVlrInteger() );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			// The same both-filled test as in montaSQL, so the number of bound values matches the
			// number of placeholders.
			if ( txtParcIni.getVlrString().length() > 0 && txtParcFin.getVlrString().length() > 0 ) {
				ps.setInt( ind++, txtParcIni.getVlrInteger() );
				ps.setInt( ind++, txtParcFin.getVlrInteger() );
			}
			rs = ps.executeQuery();
			imprimeGrafico( rs );

		} catch ( SQLException err ) {		
			Funcoes.mensagemErro( this, "Erro ao buscar dados do Recibo!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}
	
	/**
	 * Resolves the layout path, then produces and saves one PDF per distinct client found in rs,
	 * offering to email each one.
	 */
	private void imprimeGrafico( ResultSet rs ) {

		try {

			String classRec = "";

			// A class name without '/' is treated as a file under /erp/layout/rec/, so
			// "ReciboA.jasper" becomes "/erp/layout/rec/ReciboA.jasper"; a value that contains '/'
			// is used as given.
			if ( txtClassModBol.getVlrString().indexOf( '/', 0 ) == -1 )
				classRec = "/erp/layout/rec/" + txtClassModBol.getVlrString();
			else
				classRec = txtClassModBol.getVlrString();

			EPrinterJob dlGr = null;

			PreparedStatement psCli = null;
			ResultSet rsCli = null;
			// HashSet.add returns false for a code already present, which is how repeated clients
			// are detected.
			HashSet<Integer> clisProcessados = new HashSet<Integer>();
			
			while ( rs.next() ) {

				// Rebuilding sSQL here is possible because the outer result set was already
				// executed. The outer query returns one row per installment, so rows of a client
				// that was already processed are skipped.
				if ( !clisProcessados.add( rs.getInt( "CODCLI" ) ) ) {
					continue;
				}
				montaSQL( rs.getInt( "CODCLI" ) );
				int ind = 1;
				// Scroll-insensitive because the first row is read for client data and the cursor
				// is then rewound with beforeFirst, so the report receives every row.
				psCli = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
				psCli.setInt( ind++, txtCodModBol.getVlrInteger() );
				psCli.setInt( ind++, Aplicativo.iCodEmp );
				psCli.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
				psCli.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
				psCli.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
				if ( txtParcIni.getVlrString().length() > 0 && txtParcFin.getVlrString().length() > 0 ) {
					psCli.setInt( ind++, txtParcIni.getVlrInteger() );
					psCli.setInt( ind++, txtParcFin.getVlrInteger() );
				}
				rsCli = psCli.executeQuery();
								
				// A fresh parameter map and company object for each client; the company and branch
				// details are added only when Aplicativo.empresa is set.
				HashMap<String, Object> parametros = new HashMap<String, Object>();
				ObjetoEmpresa empresa = new ObjetoEmpresa( con );
				parametros.put( "CODEMP", Aplicativo.iCodEmp );
				parametros.put( "CODFILIAL", ListaCampos.getMasterFilial( "FNITRECEBER" ) );
				parametros.put( "IMPDOC", txtImpInst.getVlrString() );
				if ( Aplicativo.empresa != null ) {
					parametros.put( "RAZEMP", empresa.getAll().get("RAZEMP") );
					parametros.put( "LOGOEMP", empresa.getAll().get("LOGOEMP") );
										
					parametros.put( "RAZFILIAL", empresa.getAll().get("RAZFILIAL") );
					parametros.put( "NOMEFILIAL", empresa.getAll().get("NOMEFILIAL") );
					parametros.put( "ENDFILIAL", empresa.getAll().get("ENDFILIAL") );
					parametros.put( "BAIRFILIAL", empresa.getAll().get("BAIRFILIAL") );
					parametros.put( "CIDFILIAL", empresa.getAll().get("CIDFILIAL") );
					parametros.put( "UFFILIAL", empresa.getAll().get("SIGLAUF") );
					parametros.put( "CEPFILIAL", empresa.getAll().get("CEPFILIAL") );
					parametros.put( "NUMFILIAL", empresa.getAll().get("NUMFILIAL") );
					parametros.put( "FONEFILIAL", empresa.getAll().get("FONFILIAL") );
					parametros.put( "FAXFILIAL", empresa.getAll().get("FAXFILIAL") );
					parametros.put( "DDDFILIAL", empresa.getAll().get("DDDFILIAL") );
					parametros.put( "CNPJFILIAL", empresa.getAll().get("CNPJFILIAL") );
					parametros.put( "INSCFILIAL", empresa.getAll().get("INSCFILIAL") );
				}
				// If the per-client query returns no rows, no PDF is written and no email is
				// offered for that client.
				if ( rsCli.next() ) {
					sCodCli = rsCli.getString( "CODCLI" ).trim();
					sEmailCli = ( rsCli.getString( "EMAILCLI" ) != null ? rsCli.getString( "EMAILCLI" ).trim() : "" );
					sPessoaCli = rsCli.getString( "PESSOACLI" ).trim();
					sNomeCli = ( rsCli.getString( "NOMECLI" ) != null ? rsCli.getString( "NOMECLI" ).trim() : "" );
					parametros.put( "CODREC", rsCli.getInt( "CODREC" ) );
					parametros.put( "NPARCITREC", rsCli.getInt( "NPARCITREC" ) );
					parametros.put( "CODMODBOL", rsCli.getInt( "CODMODBOL" ) );
					// The month and year come from the first row's due date and name both the file
					// and its folder.
					String sMesAno = Funcoes.dataMMAAAA( rsCli.getDate( "DTVENCITREC" ) );
					// Rewinds past the row just read so EPrinterJob iterates the result from the
					// first installment.
					rsCli.beforeFirst();						
					dlGr = new EPrinterJob( classRec, "Recibo", null, rsCli, parametros, this );	
					// Slashes and backslashes in the client name become '-', so a name like "A/B
					// Ltda" yields "A-B Ltda" and cannot open a subfolder in the path.
					String NomeRecibo = "Recibo - " + sMesAno + " - Cliente " 
							+ rs.getString( "CODCLI" ) + " - " + rs.getString( "NOMECLI" ).trim().replaceAll( "[\\\\/]", "-" ) + ".pdf";					
					// mkdir succeeds here because imprimir already created the root receipts
					// folder.
					sPastaRecibos = Aplicativo.pastaSistema + "/recibos" + "/" + sMesAno;
					File fPasta = new File( sPastaRecibos );
					if ( !fPasta.exists() ) {
						fPasta.mkdir();
					}					
					String ArqRecibo = sPastaRecibos + "/" + NomeRecibo;
					// Exports the filled report to PDF bytes and writes them to the month folder,
					// replacing any file of the same name.
					byte[] pdf = JasperExportManager.exportReportToPdf( dlGr.getRelatorio() );
					FileOutputStream fos = new FileOutputStream( ArqRecibo );
					fos.write( pdf );
					fos.close();
					fos = null;
					// The email is offered only when the client has an address, using a timed
					// confirmation whose default answer is "S"; otherwise a message names the
					// missing address.
					if ( sEmailCli.length() > 0 ) { // por email
						if ( Funcoes.mensagemConfirmaTemp( null, "Deseja enviar o(s) Boleto(s) para o Cliente " 
									+ rs.getString( "NOMECLI" ).trim() + " por Email?", "S", 30 ) == JOptionPane.YES_OPTION ) {
							enviarEmails( sPessoaCli, sNomeCli, sEmailCli, NomeRecibo );
						}
					}
					else {
						Funcoes.mensagemInforma( this, "Email do Cliente não informado!" );
					}
				}

			}

			// Reports only the folder of the last client processed, since sPastaRecibos changes
			// for each client.
			Funcoes.mensagemTemp( "Recibos(s) gravados em:\n" + sPastaRecibos, "Emissor de Recibos", 4 );

		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro gerando Recibos!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}

	/**
	 * Returns false without sending when the recipient, SMTP server, port or user is null or
	 * empty. It returns true once sendMail finishes without throwing, whatever its boolean result;
	 * that result only decides whether the sent notice is shown.
	 */
	public boolean enviarEmails( String sPessoa, String sNome, String sEmail, String NomeRecibo ) {

		boolean bRetorno = false;

		try {

			if ( ( sEmail == null || sEmail.equals( "" ) ) || ( Aplicativo.smtpEMail == null || Aplicativo.smtpEMail.equals( "" ) )
					|| ( Aplicativo.portaEmail == null || Aplicativo.portaEmail.equals( "" ) ) || ( Aplicativo.usuarioEMail == null || Aplicativo.usuarioEMail.equals( "" ) ) ) {

				return false;
			}

			sEmail = sEmail.toLowerCase();

			// NivelMensagens above 0 shows connection details and logs failures; above 1 it also
			// confirms each sent email.
			if ( Aplicativo.NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Enviar Email:\nSMTP: " + Aplicativo.smtpEMail + " Porta: " + Aplicativo.portaEmail + "\nUsuário: " + Aplicativo.usuarioEMail, "Emissor de Recibos", 2 );
			}

			String sEmpresa = Funcoes.getNomeFilial( con ).trim();
			Date dDataHoje = new Date();

			String sAssunto = "Recibo(s) emitido(s) por: " + sEmpresa + " - Em: " + Funcoes.dateToStrDate( dDataHoje );

			String sTexto = "";

			// A fixed PIX-payment body is used when the branch name equals this literal; any other
			// branch gets a generic body that greets a person ("F") by title and anyone else as
			// the company's finance department.
			if ( sEmpresa.equals( "EXEMPLOSOFT" ) ) {
				sTexto = "Caro Cliente,<br><br>Você está recebendo um e-mail com o(s) recibo(s) para pagamento via PIX, referente aos encargos mensais do Sistema Exemplosoft/Exemplodata.<br>Favor confirmar o recebimento deste e-mail.<br><br>Atenciosamente,<br><br><b>EXEMPLOSOFT SISTEMAS LTDA - ME.<br><br>Obs.: Para uma impressão correta do recibo certifique-se de que a configuração de impressão da folha seja A4 e que não possua redimensionamento de página.<br><br></b>";
			} else {
				sTexto = ( sPessoa.equals( "F" ) ? "Sr.(ª): " : "Ao Setor Financeiro da empresa " ) + sNome
						+ " Segue em anexo o(s) Recibo(s), referência sua compra/prestação de serviço em nossa empresa.<br><br>Agradecemos a preferência.<br><br>";
			}
			
			SendMail sm = new SendMail( Aplicativo.smtpEMail, Aplicativo.portaEmail, Aplicativo.smtpAutMail, Aplicativo.smtpSSLMail, con );
			// The attachment is NomeRecibo inside sPastaRecibos, which works only because
			// imprimeGrafico set that folder just before calling.
			boolean bEmailEnv = sm.sendMail( Aplicativo.usuarioEMail, sEmail, sAssunto, sTexto, NomeRecibo, Aplicativo.senhaEmail, sPastaRecibos );

			if ( bEmailEnv ) {
				if ( Aplicativo.NivelMensagens > 1 ) {
					Funcoes.mensagemTemp( "Email enviado para:\n" + sNome + "\n" + sEmail, "Emissor de Recibos", 2 );
				}
			}

			bRetorno = true;

		} catch ( Exception e ) {

			// The occurrence log records the attachment path, but only when messages are enabled;
			// the error dialog below always appears.
			if ( Aplicativo.NivelMensagens > 0 ) {
				Funcoes.mensagemTemp( "Erro - Enviando Email do Recibo para o Cliente!", "Emissor de Boletos", 2 );
				Aplicativo.setOcorr( "Erro - Enviando Email do Recibo para o Cliente - Arquivo: " + sPastaRecibos + "/" + NomeRecibo );
			}

			Funcoes.mensagemErro( null, "Erro enviando Email!\n" + e.getMessage(), true, con, e );

			e.printStackTrace();
		}

		return bRetorno;
	}

	// Eventos/manipuladores.
	public void keyPressed( KeyEvent arg0 ) {
	}

	public void keyReleased( KeyEvent arg0 ) {
	}

	public void keyTyped( KeyEvent arg0 ) {
	}

	/**
	 * btSair closes the window and btGerar starts generation; events from other sources are
	 * ignored.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btGerar ) {
			imprimir();
		}

	}

	public void focusGained( FocusEvent e ) {
	}

	public void focusLost( FocusEvent e ) {
	}

	/**
	 * Delegates to the parent, which keeps the connection that the queries above use as con.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
	}

}
