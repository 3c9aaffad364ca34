/*
 * Builds a Swing window that generates and prints boletos for receivable installments due in a
 * chosen period under one boleto model. The generate button runs imprimir, which first validates
 * the form. montaSQL then fills the shared sSQL buffer, and the same statement is run three times
 * with the same parameter order. geraDadosBanco runs it first, computing and saving the missing
 * barcode, digitable line, nosso número and document number of each installment per bank. imprimir
 * runs it again, so the report sees the values just saved, and getParametros runs it a third time
 * for the report parameters taken from the first row. imprimeGrafico previews or prints the Jasper
 * report and then always writes it as a PDF file.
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
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.ObjetoEmpresa;

/**
 * Child window that handles its own button clicks; the key and focus listener methods exist only
 * to satisfy the interfaces and have empty bodies.
 */
public class EGeraBoletos extends EFilho implements ActionListener, KeyListener, FocusListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * pinGera holds the form, placed by absolute coordinates through adic; pnRod is the bottom bar
	 * that holds only the exit button on its east side.
	 */
	private JPanelPad pinGera = new JPanelPad( 350, 100 );
	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Foreign key into the boleto model lookup lcModBol; its integer value is always bound as the
	 * last parameter of the main query.
	 */
	public JTextFieldPad txtCodModBol = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtDescModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	/**
	 * Filled by the lookup from ImpInfoParc and handed to the report as the IMPDOC parameter.
	 */
	private JTextFieldPad txtImpInst = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );
	private JTextFieldFK txtPreImpModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 1, 0 );
	/**
	 * Filled by the lookup from ClassModBol; imprimeGrafico turns it into the report layout path.
	 */
	private JTextFieldFK txtClassModBol = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );
	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JCheckBoxPad cbVisualizarImp = new JCheckBoxPad( "Visualizar impress\u00e3o?", "S", "N" );	
	/**
	 * Optional installment-number range: the query filters on it only when both fields have text,
	 * and imprimir refuses to run when exactly one of them has text.
	 */
	private JTextFieldPad txtParcIni = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 3, 0 );
	private JTextFieldPad txtParcFin = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 3, 0 );
	
	private JButton btGerar = new JButton( "Gerar agora!", Icone.novo( "btExecuta.gif" ) );

	private ListaCampos lcModBol = new ListaCampos( this );
	
	/**
	 * Written into txtCodModBol before the first lookup, so the window opens trying model code 0.
	 */
	private int iCodModBol = 0;
	
	private String sTodasParc = "";
	
	/**
	 * sCodCli, sEmailCli, sPessoaCli and sNomeCli are set by getParametros from the first row of
	 * the query; null e-mail or name become an empty string.
	 */
	private String sCodCli = "";
	
	private String sEmailCli = "";
	
	private String sPessoaCli = "";
	
	private String sNomeCli = "";
	
	/**
	 * geraDadosBanco declares locals with these two names inside each bank branch, so its values
	 * never reach these fields.
	 */
	private String sNossoNumero = "";
	
	private String sDocumento = ""; 
		
	/**
	 * Folder for the exported PDF, one level below the system folder; imprimeGrafico creates it if
	 * it does not exist.
	 */
	private String sPastaBoletos = Aplicativo.pastaSistema+"/boletos";
	
	/**
	 * Shared query text: montaSQL clears and rebuilds it, and imprimir, getParametros and
	 * geraDadosBanco all prepare it. gravaDadosBoleto and gravaContrSeqBoleto use their own local
	 * buffers with the same name.
	 */
	private StringBuffer sSQL = new StringBuffer();
	
	/**
	 * Singular label used to build the plural in the title; the constructor may switch it before
	 * the title is set.
	 */
	private String sLegendaCliente = "Cliente";
	
	private String sLegRedCliente = "Cliente";
	
	public EGeraBoletos() {
		super( true );
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		// With system code 2 and module 25 the label becomes "Associado", so the title ends in
		// "Associados ativos"; the reduced legend also changes but is not read anywhere else in
		// this class.
		if ( ( Aplicativo.iCodSis == 2 ) && ( Aplicativo.iCodModu == 25 ) ) {
			sLegendaCliente = "Associado";
			sLegRedCliente = "Assoc.";
		}
		
		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinGera, BorderLayout.CENTER );

		setAtribos( 50, 50, 370, 270 );

		setTitulo( "Impress\u00e3o de Boletos para todos os "+sLegendaCliente+"s ativos" );

		// Order matters: montaTela calls lcModBol.carregaDados, which needs the fields registered
		// and the connection set by montaListaCampos.
		montaListaCampos();
		montaTela();
	}
	
	private void montaListaCampos() {

		// The model code is the lookup's primary key and is flagged true; the other four columns
		// are only read into their fields when a code is found.
		lcModBol.add( new GuardaCampo( txtCodModBol, "CodModBol", "C\u00f3d.Mod.bol.", ListaCampos.DB_PK, true ) );
		lcModBol.add( new GuardaCampo( txtImpInst, "ImpInfoParc", "Imp.Info.", ListaCampos.DB_SI, false ) );
		lcModBol.add( new GuardaCampo( txtDescModBol, "DescModBol", "Descri\u00e7\u00e3o do Modelo de boleto/DP", ListaCampos.DB_SI, false ) );
		lcModBol.add( new GuardaCampo( txtPreImpModBol, "PreImpModBol", "Pr\u00e9-impr.", ListaCampos.DB_SI, false ) );
		lcModBol.add( new GuardaCampo( txtClassModBol, "ClassModBol", "Classe do modelo", ListaCampos.DB_SI, false ) );
		
		// The lookup is read-only, so the window never writes to the model table through it.
		lcModBol.setReadOnly( true );
		lcModBol.montaSql( false, "MODBOLETO", "FN" );
		txtCodModBol.setTabelaExterna( lcModBol );
		txtCodModBol.setFK( true );
		txtCodModBol.setNomeCampo( "CodModBol" );
		lcModBol.setConexao( Aplicativo.con );
		
	}
	
	private void montaTela() {
		
		JLabelPad lbLinha = new JLabelPad();
		
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		
		pinGera.adic( new JLabelPad( "Per\u00edodo de vencimento:" ), 7, 5, 200, 20 );
		pinGera.adic( lbLinha, 7, 25, 273, 35 );
		pinGera.adic( new JLabelPad( "De:" ), 15, 30, 30, 20 );
		pinGera.adic( txtDataini, 	45, 30, 95, 20 );
		pinGera.adic( new JLabelPad( "At\u00e9:" ), 145, 30, 30, 20 );
		pinGera.adic( txtDatafim, 175, 30, 95, 20 );
		
		pinGera.adic( new JLabelPad( "C\u00f3d.Mod.bol." ), 7, 60, 80, 20 );
		pinGera.adic( txtCodModBol, 	7, 80, 80, 20 );
		// Setting the value before carregaDados makes the lookup load the model for iCodModBol
		// when the window opens.
		txtCodModBol.setVlrInteger( iCodModBol );
		lcModBol.carregaDados( false );
		pinGera.adic( new JLabelPad( "Descri\u00e7\u00e3o do Modelo de boleto/DP" ), 90, 60, 300, 20 );
		pinGera.adic( txtDescModBol, 	90, 80, 250, 20 );
		
		pinGera.adic( cbVisualizarImp, 7, 110, 220, 20 );
		// Preview is on by default; unchecking it sends the report straight to the printer.
		cbVisualizarImp.setVlrString( "S" );
		
		pinGera.adic( btGerar, 7, 140, 180, 30 );

		
		// Both calendars start at the current date. Adding zero months leaves them unchanged, and
		// only the day of month is set. Opened on 15 March this gives 1 March to 31 March; in a
		// leap-year February the end is the 29th.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
				
		cDataIni.add( Calendar.MONTH, 0 );
		// getActualMinimum of the day of month is 1 in a Gregorian calendar, so reading it from
		// cDataFim gives the same result as reading it from cDataIni.
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );

		cDataFim.add( Calendar.MONTH, 0 );
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );
			
		txtDataini.setVlrDate( cDataIni.getTime() );
		txtDatafim.setVlrDate( cDataFim.getTime() );
		
		// Focus events from the start date arrive at focusGained and focusLost, which do nothing.
		txtDataini.addFocusListener( this );
		
		btGerar.addActionListener( this );
		
	}
		
	/**
	 * The placeholders are, in order: company, branch, start date, end date, optional first and
	 * last installment, model code. Every place that binds them repeats the same test on the
	 * installment fields, so the count of placeholders and bound values stays equal; changing one
	 * place means changing all three.
	 */
	private void montaSQL() {

		sSQL.setLength( 0 );

		sSQL.append( "SELECT " );
		sSQL.append( "ITR.DTVENCITREC, ITR.DTITREC AS DTEMITVENDA, ITR.NPARCITREC, ITR.VLRAPAGITREC, ITR.VLRPARCITREC, " );
		sSQL.append( "ITR.VLRDESCITREC, (ITR.VLRJUROSITREC+ITR.VLRMULTAITREC) VLRMULTA, ITR.CODBANCO, " );
		// FATVENC is the number of days from the fixed base date to the due date; the bank classes
		// receive it as the due-date factor. DESCPONT and OBS are passed through for the report.
		sSQL.append( "ITR.OBSITREC OBS, ITR.DESCPONT, (ITR.DTVENCITREC-CAST('07.10.1997' AS DATE)) FATVENC, " );
		sSQL.append( "ITR.NUMBOLETOITREC SEQNOSSONUMERO, ITR.CODBARBOLETO, ITR.LINHADIGBOLETO, ITR.DOCBOLETO, ITR.IDENTPARCELAS, " );
		sSQL.append( "R.DOCREC, R.CODREC, R.NROPARCREC, R.CODVENDALOTE, R.CODLOTEAM, R.CODQUADRA, R.CODLOTE, " );
		sSQL.append( "C.CODCLI, C.NOMECLI, C.RAZCLI, C.CPFCLI, C.CNPJCLI, C.ENDCLI, C.NUMCLI, C.COMPLCLI, " );
		sSQL.append( "C.CEPCLI, C.BAIRCLI, C.INSCCLI, " );
		sSQL.append( "C.EMAILCLI, " );
		sSQL.append( "C.CIDCLI, C.UFCLI, C.ENDCOB, C.NUMCOB, C.COMPLCOB, C.CEPCOB, C.BAIRCOB, C.CIDCOB, C.UFCOB, C.PESSOACLI, " );
		sSQL.append( "M.CODFBNMOEDA, " );
		// The bank image column is selected four times under four aliases, so the report gets four
		// separately named copies of the same value.
		sSQL.append( "B.DVBANCO, B.IMGBOLBANCO LOGOBANCO01, B.IMGBOLBANCO LOGOBANCO02, B.IMGBOLBANCO LOGOBANCO03, B.IMGBOLBANCO LOGOBANCO04, " );
		sSQL.append( "MB.PREIMPMODBOL, MB.ESPDOCMODBOL ESPDOC, MB.ACEITEMODBOL ACEITE, MB.MDECOB, MB.NUMCONTA, MB.DESCLPMODBOL, MB.INSTPAGMODBOL, MB.CODMODBOL, " );
		sSQL.append( "IM.CONVCOB, IM.CODCARTCOB, IM.DVCONVCOB, " );
		sSQL.append( "CT.AGENCIACONTA, CT.CODMOEDA, " );
		sSQL.append( "TCO.VARIACAOCARTCOB, TCO.CONTRSEQBOLETO, TCO.ATIVCONTRSEQBOL, " );
		sSQL.append( "P.TAXJUROSBOLETO, P.VERSAOCALCBOLETO, " );
		// Correlated subquery; it yields null when the receivable has no matching lot record,
		// instead of dropping the row.
		sSQL.append( "( SELECT LO.DESCLOTEAM FROM LTLOTEAMENTO LO " );
		sSQL.append( "WHERE LO.CODLOTEAM=R.CODLOTEAM AND LO.CODFILIAL=R.CODFILIALLT AND LO.CODEMP=R.CODEMPLT ) DESCLOTEAM ");
	
		// Tables are joined by comma with their conditions in the WHERE clause. An installment
		// appears only when every join matches, so one with no model item for its bank and
		// carteira, or no carteira row, is silently left out.
		sSQL.append( "FROM FNITRECEBER ITR, FNRECEBER R, VDCLIENTE C, FNMOEDA M, FNBANCO B, FNMODBOLETO MB, " );
		sSQL.append( "FNITMODBOLETO IM, FNCONTA CT, FNCARTCOB TCO, SGPREFERE1 P " );
		sSQL.append( "WHERE " );

		sSQL.append( "ITR.CODEMP=? AND ITR.CODFILIAL=? AND ITR.DTVENCITREC BETWEEN ? AND ? " );

		// Same two-field test as in imprimir and at each bind site; both installment bounds are
		// inclusive.
		if ( ( txtParcIni.getVlrString().length() > 0 ) && ( txtParcFin.getVlrString().length() > 0 ) ) {
			sSQL.append( "AND ITR.NPARCITREC>=? AND ITR.NPARCITREC<=? " );
		}
		
		// Only installments with one of these three status codes are selected.
		sSQL.append( "AND ITR.STATUSITREC IN ('R1','RL','RB') " );

		sSQL.append( "AND R.CODEMP=ITR.CODEMP AND R.CODFILIAL=ITR.CODFILIAL AND R.CODREC=ITR.CODREC " );

		sSQL.append( "AND C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL AND C.CODCLI=R.CODCLI " );
		
		sSQL.append( "AND M.CODEMP=CT.CODEMPMA AND M.CODFILIAL=CT.CODFILIALMA AND M.CODMOEDA=CT.CODMOEDA " );

		sSQL.append( "AND B.CODEMP=ITR.CODEMPBO AND B.CODFILIAL=ITR.CODFILIALBO AND B.CODBANCO=ITR.CODBANCO " );
		
		// The model code filter is the last placeholder in the statement.
		sSQL.append( "AND MB.CODEMP=R.CODEMP AND MB.CODFILIAL=R.CODFILIAL AND MB.CODMODBOL=? " );

		sSQL.append( "AND IM.CODEMP=MB.CODEMP AND IM.CODFILIAL=MB.CODFILIAL AND IM.CODMODBOL=MB.CODMODBOL " );

		// The model item must match the installment's own bank and, in the next condition, its
		// carteira, so one model can carry a separate item per bank and carteira.
		sSQL.append( "AND IM.CODEMPBO=ITR.CODEMPBO AND IM.CODFILIALBO=ITR.CODFILIALBO AND IM.CODBANCO=ITR.CODBANCO " );

		sSQL.append( "AND IM.CODEMPCB=ITR.CODEMPCB AND IM.CODFILIALCB=ITR.CODFILIALCB AND IM.CODCARTCOB=ITR.CODCARTCOB " );
		
		sSQL.append( "AND CT.CODEMP=MB.CODEMPCC AND CT.CODFILIAL=MB.CODFILIALCC AND CT.NUMCONTA=MB.NUMCONTA " );
		
		sSQL.append( "AND TCO.CODEMP=ITR.CODEMPCB AND TCO.CODFILIAL=ITR.CODFILIALCB AND TCO.CODCARTCOB=ITR.CODCARTCOB AND TCO.CODBANCO=ITR.CODBANCO " );
		
		// Preferences for the receivable's company and branch supply the interest rate and the
		// calculation version used by bank 756.
		sSQL.append( "AND P.CODEMP=R.CODEMP AND P.CODFILIAL=R.CODFILIAL " );

		
	}
	
	/**
	 * Runs on the event thread, so the UI waits while boleto data is generated, the report is
	 * built and the PDF is written.
	 */
	public void imprimir( ) {
		
		if ( txtCodModBol.getVlrString().equals( "" ) ) {
			Funcoes.mensagemInforma( this, "Modelo de Boleto/DP n\u00e3o selecionado!" );
			txtCodModBol.requestFocus();
			return;
		}

		// Equal start and end dates pass this check and select a single due date.
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "Data final menor que a data inicial!" );
			return;
		}
		
		// Exactly one installment bound filled is rejected; both empty means no installment
		// filter.
		if ( ( ( txtParcIni.getVlrString().length() > 0 ) && ( txtParcFin.getVlrString().equals( "" ) ) ) ||
			  ( ( txtParcFin.getVlrString().length() > 0 ) && ( txtParcIni.getVlrString().equals( "" ) ) ) ) {
		
			Funcoes.mensagemInforma( this, "Parcelas inicial e final devem ser preenchidas!" );
			return;
			
		}
		
		montaSQL();
		
		// When generation stops on an error nothing is printed, but installments already updated
		// before the error keep their saved values.
		if ( !geraDadosBanco() ) {
			return;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			int ind = 1;
			
			// The query runs again after geraDadosBanco so the report reads the barcode fields
			// just saved. The result set is forward-only because the report reads it once, in
			// order.
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			if ( ( txtParcIni.getVlrString().length() > 0 ) && ( txtParcFin.getVlrString().length() > 0 ) ) {
				ps.setInt( ind++, txtParcIni.getVlrInteger() );
				ps.setInt( ind++, txtParcFin.getVlrInteger() );
			}
			ps.setInt( ind++, txtCodModBol.getVlrInteger() );
			rs = ps.executeQuery();
			
			// The check box stores "S" when checked, which selects preview in imprimeGrafico.
			imprimeGrafico( (cbVisualizarImp.getVlrString().equals( "S" )), rs);
			
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar dados do Boleto/DP!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();				
		}
		
	}

	/**
	 * Runs the main query a third time and reads only its first row. CODEMP, CODFILIAL and IMPDOC
	 * are put whenever the query succeeds; CODREC, NPARCITREC and CODMODBOL only when a row
	 * exists. On an exception the map holds only what was put before it, and the error is shown
	 * rather than thrown.
	 */
	private HashMap<String, Object> getParametros() {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		HashMap<String, Object> parametros = new HashMap<String, Object>();

		try {
			
			int ind = 1;
			
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			if ( ( txtParcIni.getVlrString().length() > 0 ) && ( txtParcFin.getVlrString().length() > 0 ) ) {
				ps.setInt( ind++, txtParcIni.getVlrInteger() );
				ps.setInt( ind++, txtParcFin.getVlrInteger() );
			}
			ps.setInt( ind++, txtCodModBol.getVlrInteger() );
			rs = ps.executeQuery();
			new ObjetoEmpresa( con );
			
			parametros.put( "CODEMP", Aplicativo.iCodEmp ); 
			parametros.put( "CODFILIAL", ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			parametros.put( "IMPDOC", txtImpInst.getVlrString() );
			
			// Only the first row is used, so with several customers in the period these fields
			// describe whichever installment the database returns first.
			if ( rs.next() ) {
												
				sCodCli = rs.getString( "CODCLI" ).trim();
				sEmailCli = ( rs.getString( "EMAILCLI" ) != null ? rs.getString( "EMAILCLI" ).trim() : "");
				sPessoaCli = rs.getString( "PESSOACLI" ).trim();
				sNomeCli = ( rs.getString( "NOMECLI" ) != null ? rs.getString( "NOMECLI" ).trim() : "");
				parametros.put( "CODREC", rs.getInt( "CODREC" ) );
				parametros.put( "NPARCITREC", rs.getInt( "NPARCITREC" ) );
				parametros.put( "CODMODBOL", rs.getInt( "CODMODBOL" ) ); 				
			}

		} catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao buscar dados do Boleto/DP!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();				
		}
	
		return parametros;
		
	}
	
	/**
	 * For each selected parcel, keeps the stored boleto data where present and computes the rest
	 * per bank code. Banks other than 001, 237, 341 and 756 are ignored. The result set is
	 * scroll-insensitive, so values read from it do not reflect the updates this loop writes. Any
	 * exception stops the loop and returns false, but parcels already written stay committed.
	 */
	private boolean geraDadosBanco() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		Integer iContrSeqBoleto = null; 
		boolean bCalcular = false;
		boolean bAtivContrSeqBol = false;
		// These flags live outside the loop and are reset at the start of each row.
		boolean bIncParc = true; 
		// Maps "bank/carteira" to the last sequence number issued during this call; it starts
		// empty on each call.
		HashMap<String, Long> hmContrSeq = new HashMap<String, Long>();
		
		try {
			
			int ind = 1;
			
			// Scroll-insensitive: rows keep the values read at execution, so a CONTRSEQBOLETO
			// updated during the loop is not seen by later rows; hmContrSeq covers that.
			ps = Aplicativo.con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			if ( ( txtParcIni.getVlrString().length() > 0 ) && ( txtParcFin.getVlrString().length() > 0 ) ) {
				ps.setInt( ind++, txtParcIni.getVlrInteger() );
				ps.setInt( ind++, txtParcFin.getVlrInteger() );
			}
			ps.setInt( ind++, txtCodModBol.getVlrInteger() );
			rs = ps.executeQuery();
	
			while ( rs.next() ) {
				
				bAtivContrSeqBol = false;
				bIncParc = true;
				
				// Bank 001 keeps a stored barcode and its digitable line when the barcode is
				// non-blank, otherwise it computes both. Nosso número and document are each kept
				// or built independently, and the row is always rewritten, even when every value
				// came from storage.
				if ( rs.getString( "CODBANCO" ).trim().equals( "001" ) ) {
					
					BancodoBrasil banco = new BancodoBrasil();
					
					String sCodBar = "";
					String sLinhaDig = "";
					if ( ( rs.getString( "CODBARBOLETO" ) != null ) && ( rs.getString( "CODBARBOLETO" ).trim().length() > 0 ) ) {
						
						sCodBar = rs.getString( "CODBARBOLETO" ).trim();
						sLinhaDig = rs.getString( "LINHADIGBOLETO" ).trim();
						
					}
					else {
						
						sCodBar = banco.geraCodBar( rs.getString( "CODBANCO" ).trim(),
																  rs.getString( "CODMOEDA" ).trim(),
																  rs.getString( "DVBANCO" ).trim(),
																  rs.getLong( "FATVENC" ),
																  rs.getBigDecimal( "VLRAPAGITREC" ),
																  rs.getString( "CONVCOB" ).trim(),
																  rs.getLong( "CODREC" ),
																  rs.getLong( "NPARCITREC" ),
																  rs.getString( "AGENCIACONTA" ).trim(),
																  rs.getString( "NUMCONTA" ).trim(),
																  rs.getString( "CODCARTCOB" ).trim(),
																  rs.getString( "MDECOB"),
																"" );
						
						// The digitable line is derived from the barcode just computed plus the
						// same factor and amount.
						sLinhaDig = banco.geraLinhaDig( sCodBar, rs.getLong( "FATVENC" ), rs.getBigDecimal( "VLRAPAGITREC" ) );
						
					}

					String sNossoNumero = "";
					if ( ( rs.getString( "SEQNOSSONUMERO" ) != null ) && ( rs.getString( "SEQNOSSONUMERO" ).trim().length() > 0 ) ) {
						sNossoNumero = rs.getString( "SEQNOSSONUMERO" ).trim();
					}
					else
						sNossoNumero = banco.geraNossoNumero( rs.getString( "MDECOB" ), rs.getString( "CONVCOB" ).trim(), rs.getLong( "CODREC" ), rs.getLong( "NPARCITREC" ), "", true, true );
					
					String sDocumento = "";
					if ( ( rs.getString( "DOCBOLETO" ) != null ) && ( rs.getString( "DOCBOLETO" ).trim().length() > 0 ) ) {
						sDocumento = rs.getString( "DOCBOLETO" ).trim();
					}
					else
						sDocumento = Funcoes.strZero( rs.getString( "DOCREC" ), 8 ) + "/" + Funcoes.strZero( rs.getString( "NPARCITREC" ), 2 );

					gravaDadosBoleto( con, rs.getInt( "CODREC" ), rs.getInt( "NPARCITREC" ), sCodBar, sLinhaDig, sNossoNumero, sDocumento );
					
				}
				else if ( rs.getString( "CODBANCO" ).trim().equals( "104" ) ) {
					
					// Banco 104: nenhum dado de boleto e gerado
					
				}
				else if ( rs.getString( "CODBANCO" ).trim().equals( "237" ) ) {
					
					// Receives CODREC in three argument positions. bIncParc is always true here,
					// because only the 756 branch changes it and it is reset at the start of each
					// row.
					Bradesco banco = new Bradesco( rs.getString( "CODBANCO" ).trim(),
																   rs.getString( "CODMOEDA" ).trim(),
																   rs.getString( "DVBANCO" ).trim(),
																   rs.getLong( "FATVENC" ),
																   rs.getBigDecimal( "VLRAPAGITREC" ),
																   "D",
																   rs.getString( "CONVCOB" ).trim(),
																   rs.getLong( "CODREC" ),
																   rs.getLong( "CODREC" ),
																   rs.getLong( "CODREC" ),
																   rs.getLong( "NPARCITREC" ),
																   rs.getDate( "DTEMITVENDA" ),
																   rs.getString( "AGENCIACONTA" ).trim(),
																   rs.getString( "NUMCONTA" ).trim(),
																   rs.getString( "CODCARTCOB" ).trim(),
																   rs.getString( "MDECOB" ),
																   bIncParc);
					
					String sCodBar = "";
					String sLinhaDig = "";
					// Unlike bank 001, a stored barcode is kept only if it is exactly 44
					// characters long; any other length is recomputed.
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
					else
						sNossoNumero = banco.getNossoNumeroFormatted();
					
					String sDocumento = "";
					if ( ( rs.getString( "DOCBOLETO" ) != null ) && ( rs.getString( "DOCBOLETO" ).trim().length() > 0 ) ) {
						sDocumento = rs.getString( "DOCBOLETO" ).trim();
					}
					else
						sDocumento = Funcoes.strZero( rs.getString( "DOCREC" ), 8 ) + "/" + Funcoes.strZero( rs.getString( "NPARCITREC" ), 2 );

					gravaDadosBoleto( con, rs.getInt( "CODREC" ), rs.getInt( "NPARCITREC" ), sCodBar, sLinhaDig, sNossoNumero, sDocumento );
					
				}
				else if ( rs.getString( "CODBANCO" ).trim().equals( "341" ) ) {
					
					// Sequence control is on only when the carteira's ATIVCONTRSEQBOL is exactly
					// "S" after trimming.
					boolean bItauSeq = ( ( rs.getString( "ATIVCONTRSEQBOL" ) != null ) && ( rs.getString( "ATIVCONTRSEQBOL" ).trim().equals( "S" ) ) );
					// Computes only when the barcode is missing or not 44 characters long, or the
					// nosso número is blank. Otherwise the row is left untouched and nothing is
					// written.
					boolean bItauCalcular = ( ( rs.getString( "CODBARBOLETO" ) == null ) || ( rs.getString( "CODBARBOLETO" ).trim().length() != 44 ) || 
											  ( rs.getString( "SEQNOSSONUMERO" ) == null ) || ( rs.getString( "SEQNOSSONUMERO" ).trim().length() == 0 ) );

					if ( bItauCalcular ) {
						
						// With the sequence active the number comes from proxContrSeq, and "S" is
						// passed as the type; otherwise CODREC is used with "D".
						long lItauSeq = ( bItauSeq ? proxContrSeq( hmContrSeq, rs ) : rs.getLong( "CODREC" ) );					

						Itau banco = new Itau( rs.getString( "CODBANCO" ).trim(),
															 rs.getString( "CODFBNMOEDA" ),
															 rs.getString( "DVBANCO" ),
															 rs.getLong( "FATVENC" ),
															 rs.getBigDecimal( "VLRAPAGITREC" ),
															 (bItauSeq ? "S" : "D"),
															 rs.getString( "CONVCOB" ),
															 rs.getLong( "CODREC" ),
															 lItauSeq,
															 rs.getLong( "CODREC" ),
															 rs.getLong( "NPARCITREC" ),
															 rs.getDate( "DTEMITVENDA" ),
															 rs.getString( "AGENCIACONTA" ),
															 rs.getString( "NUMCONTA" ),
															 rs.getString( "CODCARTCOB" ).trim(),
															 rs.getString( "MDECOB" ) );

						String sCodBar = banco.geraCodBar();
						String sLinhaDig = banco.geraLinhaDig();
						String sNossoNumero = banco.getNossoNumeroFormatted();
						String sDocumento = "";
						if ( ( rs.getString( "DOCBOLETO" ) != null ) && ( rs.getString( "DOCBOLETO" ).trim().length() > 0 ) ) {
							sDocumento = rs.getString( "DOCBOLETO" ).trim();
						}
						else
							sDocumento = Funcoes.strZero( rs.getString( "CODREC" ), 7 ) + Funcoes.strZero( rs.getString( "NPARCITREC" ), 3 );

						// The carteira sequence is saved before the installment. Both write
						// methods catch their own errors and only show a message, so a failed
						// write neither stops the loop nor makes this method return false.
						if ( bItauSeq ) {
							gravaContrSeqBoleto( con, rs.getString( "CODCARTCOB" ), rs.getString( "CODBANCO" ), ( int ) lItauSeq );
						}
						gravaDadosBoleto( con, rs.getInt( "CODREC" ), rs.getInt( "NPARCITREC" ), sCodBar, sLinhaDig, sNossoNumero, sDocumento );
										
					}
					
				}
				else if ( rs.getString( "CODBANCO" ).trim().equals( "756" ) ) {

					CrediConquista banco = new CrediConquista();
					
					// Builds the full convênio from the code, its check digit and the calculation
					// version from the preferences; the same value feeds both the barcode and the
					// nosso número.
					String sConvenio = CrediConquista.convenioCompleto( rs.getString( "CONVCOB" ), rs.getString( "DVCONVCOB" ), rs.getString( "VERSAOCALCBOLETO" ) );
					
					String sCodBar = "";
					String sLinhaDig = "";
					Long iNumBoleto = new Long( 0 );
					
					
					// Recomputes when either the barcode or the nosso número is blank; both are
					// then regenerated together, never just one of them.
					if ( ( rs.getString( "CODBARBOLETO" ) == null ) || ( rs.getString( "CODBARBOLETO" ).trim().length() == 0 ) ||
						 ( rs.getString( "SEQNOSSONUMERO" ) == null ) || ( rs.getString( "SEQNOSSONUMERO" ).trim().length() == 0 ) ) {

						bCalcular = true;						
						
					}
					else
						bCalcular = false;
					
					
					if ( ( rs.getString( "ATIVCONTRSEQBOL" ) != null ) && ( rs.getString( "ATIVCONTRSEQBOL" ).trim().equals( "S" ) ) )
						bAtivContrSeqBol = true;
					
					if ( bAtivContrSeqBol ) {
						// With the sequence active and a recompute due, the next number comes from
						// proxContrSeq. Without a recompute, CONTRSEQBOLETO + 1 is assigned but
						// the stored values are used instead. bIncParc becomes false either way
						// and is passed to geraCodBar and geraNossoNumero.
						iNumBoleto = ( bCalcular ? proxContrSeq( hmContrSeq, rs ) : rs.getLong( "CONTRSEQBOLETO" ) + 1 );
						bIncParc = false;
					}
					else
						iNumBoleto = rs.getLong( "CODREC" );
					
					if ( !bCalcular ) {
						sCodBar = rs.getString( "CODBARBOLETO" ).trim();
						sLinhaDig = rs.getString( "LINHADIGBOLETO" ).trim();
					}
					else {
						
						// Passes DOCREC, a constant 1 and the boleto number in three consecutive
						// positions; with bIncParc false the installment number goes in but the
						// flag tells the bank class not to add it.
						sCodBar = banco.geraCodBar( rs.getString( "CODBANCO" ).trim(),
																  rs.getString( "CODMOEDA" ).trim(),
																  rs.getLong( "FATVENC" ),
																  rs.getBigDecimal( "VLRAPAGITREC" ),
																  sConvenio, 
																  "D",
																  rs.getLong( "DOCREC" ),
																  new Long( 1 ), 
																  iNumBoleto,  
																  rs.getLong( "NPARCITREC" ),
																  rs.getDate( "DTEMITVENDA" ),
																  rs.getString( "AGENCIACONTA" ).trim(),
																  rs.getString( "NUMCONTA" ).trim(),
																  rs.getString( "CODCARTCOB" ).trim(), 
																  rs.getString( "MDECOB" ),
																  bIncParc );
						
						sLinhaDig = banco.geraLinhaDig( sCodBar, rs.getLong( "FATVENC" ), rs.getBigDecimal( "VLRAPAGITREC" ) );
						
					}
					
					
					String sDocumento = "";
					if ( ( rs.getString( "DOCBOLETO" ) != null ) && ( rs.getString( "DOCBOLETO" ).trim().length() > 0 ) ) {
						
						sDocumento = rs.getString( "DOCBOLETO" ).trim();
						
					}
					else
						sDocumento = Funcoes.strZero( rs.getString( "CODREC" ), 7 ) + Funcoes.strZero( rs.getString( "NPARCITREC" ), 3 );
						
					String sNossoNumero = "";
					
					if ( !bCalcular ) {
						
						sNossoNumero = rs.getString( "SEQNOSSONUMERO" ).trim(); 
						
					}
					else {
						
						sNossoNumero = banco.geraNossoNumero( iNumBoleto, rs.getLong( "NPARCITREC" ), rs.getString( "AGENCIACONTA" ).trim(),
																			   sConvenio, bIncParc );
						
					}

					// Rows whose stored barcode and nosso número were kept are not written, so the
					// sequence advances only for boletos computed now.
					if ( bCalcular ) {

						
						if ( bAtivContrSeqBol ) {
							gravaContrSeqBoleto( con, rs.getString( "CODCARTCOB" ), rs.getString( "CODBANCO" ), iNumBoleto.intValue() );
						}
						gravaDadosBoleto( con, rs.getInt( "CODREC" ), rs.getInt( "NPARCITREC" ), sCodBar, sLinhaDig, sNossoNumero, sDocumento );						
						
					}
					
				}
				
			}
			
		} catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao buscar dados do Boleto/DP!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();				
			return false;
		}
		
		return true;
		
	}
	
	
	/**
	 * Returns the next sequence of the row's carteira, continuing from numbers already used in
	 * this run.
	 */
	private long proxContrSeq( HashMap<String, Long> hmSeq, ResultSet rs ) throws SQLException {
		// The key joins bank and carteira, so each carteira counts separately even when two banks
		// share a carteira code.
		String sChave = rs.getString( "CODBANCO" ).trim() + "/" + rs.getString( "CODCARTCOB" ).trim();
		Long lUlt = hmSeq.get( sChave );
		// Example: two rows of carteira X, both reading CONTRSEQBOLETO 100. The first gets 101 and
		// stores 101 in the map; the second gets 102 from the map, even though its row still reads
		// 100.
		long lProx = ( lUlt != null ? lUlt.longValue() : rs.getLong( "CONTRSEQBOLETO" ) ) + 1;
		hmSeq.put( sChave, lProx );
		return lProx;
	}
	
	/**
	 * Overwrites the four boleto columns of one installment, chosen by the logged company, the
	 * master branch of FNITRECEBER, the receivable code and the installment number. An update that
	 * matches no row raises no error.
	 */
	public void gravaDadosBoleto( Connection con, int iCodRec, int iParcRec, String sCodBar, String sLinhaDig, String sNossoNumero, String sDocumento ) {
		
		PreparedStatement ps = null;
		
		StringBuffer sSQL = new StringBuffer();
		
		try {
			
			sSQL.append( "UPDATE FNITRECEBER SET CODBARBOLETO=?, LINHADIGBOLETO=?, NUMBOLETOITREC=?, DOCBOLETO=? " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND NPARCITREC=? " );

			ps = con.prepareStatement( sSQL.toString() );

			int ind = 1;

			// The four strings are trimmed before binding, so a null argument throws and ends up
			// in the catch below.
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

			// Commits after each installment when auto-commit is off, so every installment is its
			// own transaction and earlier ones stay saved if a later one fails.
			if ( ! con.getAutoCommit() )
				con.commit();		
		    	
		} catch ( Exception err ) {
			err.printStackTrace();
			// Errors are shown with no parent window and swallowed; the caller cannot tell the
			// update failed.
			Funcoes.mensagemErro( null, "N\u00e3o foi poss\u00edvel atualizar o T\u00edtulo!\n" + err.getMessage(), true, con, err );
		}
		
	}
	
	
	/**
	 * Stores the number just used as the carteira's current sequence, overwriting rather than
	 * incrementing, so the next query reads it as CONTRSEQBOLETO and proxContrSeq adds 1 to it.
	 */
	public void gravaContrSeqBoleto( Connection con, String sCodCartCob, String sCodBanco, int iNumboleto ) {
		
		PreparedStatement ps = null;
		
		StringBuffer sSQL = new StringBuffer();
		
		try {
			
			sSQL.append( "UPDATE FNCARTCOB SET CONTRSEQBOLETO=? " );
			sSQL.append( "WHERE CODCARTCOB=? AND CODFILIAL=? AND CODEMP=? AND CODBANCO=? AND CODFILIALBO=? AND CODEMPBO=? " );

			ps = con.prepareStatement( sSQL.toString() );

			int ind = 1;

			ps.setInt( ind++, iNumboleto );
			ps.setString( ind++, sCodCartCob.trim() );
			// The carteira branch comes from the master branch of FNCARTCOB and its bank branch
			// from that of FNBANCO, both under the logged company.
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNCARTCOB" ) );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setString( ind++, sCodBanco.trim() );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNBANCO" ) );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.execute();
			ps.close();

			if ( ! con.getAutoCommit() )
				con.commit();		
		    	
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "N\u00e3o foi poss\u00edvel atualizar o N\u00famero Sequencial do Controle de Boletos!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		
	}
	
	
	/**
	 * getParametros runs here, while the report dialog is being built. The PDF export runs after
	 * preview or printing, whichever was chosen, and also after a print error, which is only
	 * shown.
	 */
	private void imprimeGrafico(boolean bVisualizar, ResultSet rs) {
		
		try {
			
			String classBol = "";
			
			// A class name with no slash is looked up under the layout folder, so "X.jasper"
			// becomes "/erp/layout/bol/X.jasper"; a value containing a slash anywhere is used
			// unchanged.
			if ( txtClassModBol.getVlrString().indexOf( '/', 0 )==-1) {
				
				classBol = "/erp/layout/bol/" + txtClassModBol.getVlrString();
				
			}
			else {
				
				classBol = txtClassModBol.getVlrString();
				
			}
				
			EPrinterJobNovo dlGr = new EPrinterJobNovo( classBol, "Boleto/DP", null, rs, this.getParametros(), this );
			
			if( bVisualizar ) {
							
				dlGr.setVisible( true );
			}
			else {
				
				try {
					
					// The boolean asks the Jasper print manager to show the print dialog before
					// printing.
					JasperPrintManager.printReport( dlGr.getRelatorio(), true );
					
				} catch ( Exception err ) {
					
					Funcoes.mensagemErro( this, "Erro ao tentar imprimir Boleto/DP!" + err.getMessage(), true, con, err );
					err.printStackTrace();					
				}					
			}						
			
	
			File fPasta = new File( sPastaBoletos );
		
		    // mkdir creates only the last folder level; if the system folder itself is missing,
		    // creation fails and the later write throws into the catch below.
		    if ( !fPasta.exists())
		        fPasta.mkdir();
			    			    
		    
		    String NomeBoleto;
		   
		    String sParc = "Todas";
		    
		    String ArqBoleto;
		    
		    // The file name depends only on the company and branch codes, each formatted to width
		    // 3, so every run for the same company and branch overwrites the same PDF, whatever
		    // period or model was chosen.
		    NomeBoleto = "Boleto" + "E" + Funcoes.strZero( "" + Aplicativo.iCodEmp, 3 ) + "F" + Funcoes.strZero( "" + Aplicativo.iCodFilial, 3 ) + "Associados" + "Ativos" + ".pdf";
		    
		    ArqBoleto = sPastaBoletos + "/" + NomeBoleto;
		    
		    
			// Exports the report held by the print dialog to PDF bytes, which are then written in
			// a single call.
			byte[] pdf = JasperExportManager.exportReportToPdf( dlGr.getRelatorio() );
											    												        	     		
			FileOutputStream fos = new FileOutputStream( ArqBoleto );

			fos.write( pdf );			
	        
			fos.close();
			
			fos = null;
		    
			Funcoes.mensagemTemp( "Boleto(s) gravados em:\n" + ArqBoleto, "Emissor de Boletos", 4 );


		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro gerando Boletos!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		
	}
	
	public void keyPressed( KeyEvent kevt ) {
	}

	public void keyReleased( KeyEvent kevt ) {
	}

	public void keyTyped( KeyEvent kevt ) {
	}

	/**
	 * The exit button, inherited from EFilho, closes the window; the generate button starts the
	 * whole flow through imprimir.
	 */
	public void actionPerformed( ActionEvent evt ) {
		
		if ( evt.getSource() == btSair ) {
			dispose();
		} else if ( evt.getSource() == btGerar ) {
			imprimir();
		}
		
	}

	public void focusGained(FocusEvent fevt) {
	}

	public void focusLost(FocusEvent fevt) {
	}

	/**
	 * Only delegates to the parent; the model lookup keeps the connection set in montaListaCampos.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
	}
	
}
