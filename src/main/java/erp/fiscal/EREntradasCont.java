/*
 * Builds and prints a report of incoming purchase invoices for accounting, filtered by entry-date
 * period, movement type, fiscal document, series, document-number range, cancellation and
 * own-issued NFe status. The constructor lays out the filter form, wires three read-only lookups
 * and presets the period to the previous calendar month. setConexao hands the connection to those
 * lookups so typed codes resolve to descriptions. imprimir validates the filters, assembles one
 * SQL statement whose placeholders are bound in the same order they were appended, runs it, and
 * passes the open ResultSet to the text, Jasper or Excel printer chosen in rgTipo. focusLost keeps
 * the period end on the last day of the start date's month.
 */
package erp.fiscal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/** 
 * Relat&oacute;rio de Entradas para contabilidade <BR>
 * Tabelas utilizadas:<BR>
 * 	CPCOMPRA ............................. Notas fiscais de entradas <BR>
 */

public class EREntradasCont extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Start of the entry-date period (DTENTCOMPRA); replaced in the constructor by the first day
	 * of last month, and leaving it moves txtDataFin to that month's end.
	 */
	private JTextFieldPad txtDataIni = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDataFin = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Lower bound of the DOCCOMPRA range; imprimir requires this and txtDoctoFin to be both filled
	 * or both empty.
	 */
	private JTextFieldPad txtDoctoIni = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtDoctoFin = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	/**
	 * Movement-type code resolved through lcMov; only a value above zero adds a filter.
	 */
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtSerie = new JTextFieldPad( JTextFieldPad.TP_STRING, 4, 0 );

	/**
	 * Fiscal document code resolved through lcDocFisc; when filled it is bound as a string
	 * parameter.
	 */
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldFK txtDescDocFisc = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtModDocFisc = new JTextFieldPad( JTextFieldPad.TP_STRING, 6, 0 );

	/**
	 * When left unchecked ("N"), purchases whose status starts with 'X' or equals 'C' are
	 * excluded.
	 */
	private JCheckBoxPad cbCompraCanc = new JCheckBoxPad( "Mostrar Canceladas", "S", "N" );

	/**
	 * Each NFe status checkbox adds a status code to an IN list in imprimir; this one adds '*' and
	 * an empty string and also admits a NULL status.
	 */
	private JCheckBoxPad cbEmDigitacao = new JCheckBoxPad( "Em Digitação", "S", "N" );

	private JCheckBoxPad cbTxtGerado = new JCheckBoxPad( "TXT Gerado", "S", "N" );

	private JCheckBoxPad cbXmlGerado = new JCheckBoxPad( "XML Gerado", "S", "N" );

	private JCheckBoxPad cbXmlAssinado = new JCheckBoxPad( "XML Assinado", "S", "N" );

	private JCheckBoxPad cbXmlValidado = new JCheckBoxPad( "XML Validado", "S", "N" );

	private JCheckBoxPad cbXmlEnviado = new JCheckBoxPad( "XML Enviado", "S", "N" );

	private JCheckBoxPad cbNFeAutorizada = new JCheckBoxPad( "NFe Autorizada", "S", "N" );

	private JCheckBoxPad cbNFeCancelada = new JCheckBoxPad( "NFe Cancelada", "S", "N" );

	private JCheckBoxPad cbNFeContingencia = new JCheckBoxPad( "NFe Contingência", "S", "N" );

	private JCheckBoxPad cbNFeNaoAutorizada = new JCheckBoxPad( "NFe Não Autorizada", "S", "N" );

	private JCheckBoxPad cbNFeEmDuplicidade = new JCheckBoxPad( "NFe Em Duplicidade", "S", "N" );

	/**
	 * Sort choice: C, D, L or R, each mapped to its own ORDER BY clause in imprimir.
	 */
	private JRadioGroup<?, ?> rgOrdem = null;

	/**
	 * Output choice: T (text), G (Jasper) or E (Excel).
	 */
	private JRadioGroup<?, ?> rgTipo = null;

	/**
	 * Labels and values for rgTipo, kept in parallel: the label at index i shows the value at
	 * index i.
	 */
	private Vector<String> vLabs1 = new Vector<String>();

	private Vector<String> vVals1 = new Vector<String>();

	/**
	 * Read-only lookup that fills txtDescTipoMov from the typed txtCodTipoMov.
	 */
	private ListaCampos lcMov = new ListaCampos( this, "TM" );

	private ListaCampos lcDocFisc = new ListaCampos( this, "TD" );

	private ListaCampos lcSerie = new ListaCampos( this, "SE" );

	public EREntradasCont() {

		setTitulo( "Entradas - NFs para Contabilidade" );
		setAtribos( 5, 5, 350, 550 );

		// Placeholder values only; the previous-month calculation further down overwrites both
		// dates.
		txtDataIni.setVlrDate( new Date() );
		txtDataFin.setVlrDate( new Date() );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		vLabs1.addElement( "Texto" );
		vLabs1.addElement( "Gráfico" );
		vLabs1.addElement( "Excel" );
		vVals1.addElement( "T" );
		vVals1.addElement( "G" );
		vVals1.addElement( "E" );
		// Graphic output is preselected.
		rgTipo = new JRadioGroup<String, String>( 1, 2, vLabs1, vVals1 );
		rgTipo.setVlrString( "G" );

		Vector<String> vLabs6 = new Vector<String>();
		Vector<String> vVals6 = new Vector<String>();
		vLabs6.addElement( "CDF/Série/NºDocto" );
		vLabs6.addElement( "Dt./CDF/Sér./NºDoc." );
		vLabs6.addElement( "Código Fornec." );
		vLabs6.addElement( "Raz.Soc.Fornec." );
		vVals6.addElement( "C" );
		vVals6.addElement( "D" );
		vVals6.addElement( "L" );
		vVals6.addElement( "R" );
		rgOrdem = new JRadioGroup<String, String>( 2, 2, vLabs6, vVals6 );
		// Default order is fiscal document, series, document number.
		rgOrdem.setVlrString( "C" );

		lcMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", ListaCampos.DB_PK, false ) );
		lcMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", ListaCampos.DB_SI, false ) );
		lcMov.montaSql( false, "TIPOMOV", "EQ" );
		lcMov.setQueryCommit( false );
		lcMov.setReadOnly( true );
		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setTabelaExterna( lcMov );

		// Montagem do List campos Documento Fiscal
		lcDocFisc.setUsaME( false );
		lcDocFisc.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.", ListaCampos.DB_PK, false ) );
		lcDocFisc.add( new GuardaCampo( txtDescDocFisc, "DescDocFisc", "Descrição do Documento fiscal", ListaCampos.DB_SI, false ) );
		lcDocFisc.add( new GuardaCampo( txtModDocFisc, "ModDocFisc", "Modelo", ListaCampos.DB_SI, false ) );
		lcDocFisc.montaSql( false, "TABDOCFISC", "SG" );
		lcDocFisc.setQueryCommit( false );
		lcDocFisc.setReadOnly( true );
		txtCodDocFisc.setNomeCampo( "CodDocFisc" );
		txtCodDocFisc.setFK( true );
		txtCodDocFisc.setTabelaExterna( lcDocFisc );
		// Links the description field to the same lookup, so it is refreshed when a document code
		// resolves.
		txtDescDocFisc.setListaCampos( lcDocFisc );

		// Montagem do List campos Série
		lcSerie.add( new GuardaCampo( txtSerie, "Serie", "Série", ListaCampos.DB_PK, false ) );
		lcSerie.montaSql( false, "SERIE", "LF" );
		lcSerie.setQueryCommit( false );
		lcSerie.setReadOnly( true );
		// Series lookup holds only the key, so it validates the typed series without filling a
		// description field.
		txtSerie.setTabelaExterna( lcSerie );
		txtSerie.setFK( true );

		adic( new JLabelPad( "Período:" ), 7, 5, 100, 20 );
		adic( lbLinha, 7, 25, 300, 35 );
		adic( new JLabelPad( "De:" ), 15, 30, 30, 20 );
		adic( txtDataIni, 45, 30, 95, 20 );
		adic( new JLabelPad( "até:" ), 145, 30, 30, 20 );
		adic( txtDataFin, 175, 30, 95, 20 );

		// Montagem do campo Tipo movimento
		adic( new JLabelPad( "Cód.Tp.mov." ), 7, 60, 70, 20 );
		adic( txtCodTipoMov, 7, 80, 70, 20 );
		adic( new JLabelPad( "Descrição do Tipo de movimento" ), 80, 60, 200, 20 );
		adic( txtDescTipoMov, 80, 80, 220, 20 );

		// Montagem do campo Documento fiscal
		adic( new JLabelPad( "C.Doc.Fisc." ), 7, 100, 70, 20 );
		adic( txtCodDocFisc, 7, 120, 70, 20 );
		adic( new JLabelPad( "Descrição do Documento fiscal" ), 80, 100, 200, 20 );
		adic( txtDescDocFisc, 80, 120, 220, 20 );

		// Montagem do campo Serie
		adic( new JLabelPad( "Série" ), 7, 140, 60, 20 );
		adic( txtSerie, 7, 160, 60, 20 );

		// Montagem do campo Documento inicial
		adic( new JLabelPad( "Docto inicial" ), 70, 140, 70, 20 );
		adic( txtDoctoIni, 70, 160, 72, 20 );

		// Montagem do campo Documento final
		adic( new JLabelPad( "Docto final" ), 143, 140, 70, 20 );
		adic( txtDoctoFin, 143, 160, 72, 20 );

		adic( rgTipo, 7, 190, 300, 20 );

		adic( cbCompraCanc, 7, 220, 200, 20 );

		adic( new JLabelPad( "Ordenar por:" ), 7, 240, 80, 20 );
		adic( rgOrdem, 7, 260, 300, 40 );

		// Status da NFe de emissão própria

		JLabel status = new JLabel( "Status NFe - Emissão própria", JLabel.CENTER );
		status.setOpaque( true );

		JLabel borda2 = new JLabel();
		borda2.setBorder( BorderFactory.createEtchedBorder() );

		adic( status, 9, 300, 180, 18 );
		adic( borda2, 7, 310, 300, 140 );

		adic( cbEmDigitacao, 10, 320, 130, 20 );
		adic( cbXmlAssinado, 10, 340, 130, 20 );
		adic( cbXmlEnviado, 10, 360, 130, 20 );
		adic( cbTxtGerado, 10, 380, 130, 20 );
		adic( cbNFeNaoAutorizada, 10, 400, 135, 20 );
		adic( cbNFeContingencia, 10, 420, 130, 20 );

		adic( cbXmlGerado, 150, 320, 130, 20 );
		adic( cbXmlValidado, 150, 340, 130, 20 );
		adic( cbNFeAutorizada, 150, 360, 130, 20 );
		adic( cbNFeCancelada, 150, 380, 130, 20 );
		adic( cbNFeEmDuplicidade, 150, 400, 150, 20 );

		// Only "NFe Autorizada" starts checked, so by default own-issued notes are limited to
		// authorized ones while third-party notes are unaffected.
		cbNFeAutorizada.setVlrString( "S" );

		// Computes the previous calendar month; for a run in March, start becomes the 1st of
		// February and end the 28th or 29th.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		cDataIni.add( Calendar.MONTH, -1 );
		// The minimum day of any month is 1, so reading it from cDataFim before that calendar is
		// shifted still gives the first day.
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );
		cDataFim.add( Calendar.MONTH, -1 );
		// The month is shifted before getActualMaximum is read, so the maximum is the previous
		// month's length; a shift from the 31st is clamped by the calendar before the day is set.
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		txtDataIni.setVlrDate( cDataIni.getTime() );
		txtDataFin.setVlrDate( cDataFim.getTime() );

		// Only the start date has a listener; editing the end date by hand is kept as typed.
		txtDataIni.addFocusListener( this );

	}

	/**
	 * The lookups run their own queries, so they need the connection before any code typed on the
	 * form can be resolved.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcMov.setConexao( cn );
		lcDocFisc.setConexao( cn );
		lcSerie.setConexao( cn );
	}

	/**
	 * Validates the filters, builds the query, binds its parameters and hands the open result to
	 * the chosen printer; any exception here, including SQL errors, is shown in an error dialog.
	 */
	public void imprimir( boolean bVisualizar ) {

		try {
			// Stops when the end date is earlier than the start date.
			if ( txtDataFin.getVlrDate().before( txtDataIni.getVlrDate() ) ) {
				Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
				return;
			}

			// A one-sided document range is rejected, because the range filter and its two
			// bindings below are only added when both ends are filled.
			if ( ( ( ( txtDoctoIni.getVlrString().length() > 0 ) && ( txtDoctoFin.getVlrString().equals( "" ) ) ) || ( ( txtDoctoFin.getVlrString().length() > 0 ) && ( txtDoctoIni.getVlrString().equals( "" ) ) ) ) ) {
				Funcoes.mensagemInforma( this, "Documento inicial e final devem ser preenchidos!" );
				return;
			}

			PreparedStatement ps = null;
			ResultSet rs = null;
			StringBuffer sSQL = new StringBuffer();
			String sWhere = "";
			String sCab = "";
			String sFrom = "";

			StringBuilder statusNFe = new StringBuilder();
			StringBuilder filtrosNFe = new StringBuilder();

			// The period appears in sCab only for graphic output; the text printer shows it in its
			// own subtitle.
			if ( "G".equals( rgTipo.getVlrString() ) ) {
				sCab += "PERÍODO: " + txtDataIni.getVlrString() + " ATÉ: " + txtDataFin.getVlrString() + "  ";
			}

			if ( txtCodTipoMov.getVlrInteger().intValue() > 0 ) {
				// The movement-type code is concatenated as an integer literal, so unlike the
				// filters below it takes no placeholder slot.
				sWhere += " AND C.CODTIPOMOV=" + txtCodTipoMov.getVlrInteger().intValue();
				if ( sCab.length() > 0 )
					sCab += " - ";
				sCab += "TIPO MOVTO: " + txtCodTipoMov.getVlrString().trim() + "-" + txtDescTipoMov.getVlrString();
			}

			if ( txtCodDocFisc.getText().trim().length() > 0 ) {
				// Each '?' appended to sWhere must be bound below in the same order: document,
				// series, then the two range ends.
				sWhere += " AND C.CODDOCFISC=? ";
				if ( sCab.length() > 0 )
					sCab += " - ";
				sCab += "DOC.FISC.: " + txtCodDocFisc.getVlrString() + " - " + txtDescDocFisc.getText().trim();
			}

			// Applied in every case: only movement types CP, DV, TR and RE are reported.
			sWhere = sWhere + " AND TM.TIPOMOV IN ('CP', 'DV', 'TR', 'RE') ";

			if ( txtSerie.getText().trim().length() > 0 ) {
				sWhere += " AND C.SERIE=? ";
				if ( sCab.length() > 0 )
					sCab += " - ";
				sCab += "SERIE:  ";
				sCab += txtSerie.getVlrString().trim().toUpperCase();
			}

			if ( ( txtDoctoIni.getVlrString().length() > 0 ) && ( txtDoctoFin.getVlrString().length() > 0 ) ) {
				sWhere += " AND C.DOCCOMPRA>=? AND C.DOCCOMPRA<=? ";
			}

			if ( cbCompraCanc.getVlrString().equals( "N" ) ) {
				sWhere += " AND NOT SUBSTR(COALESCE(C.STATUSCOMPRA,' '),1,1)='X' ";
				sWhere += " AND NOT COALESCE(C.STATUSCOMPRA,' ')='C' ";
			}
			

			// Set only by "Em Digitação", so the status test can also accept rows whose STATUSNFE
			// is NULL.
			boolean bIncluiStatusNulo = false;
			
			if ( "S".equals( cbEmDigitacao.getVlrString() )  ) {
				// statusNFe collects quoted SQL codes and filtrosNFe the matching labels, each
				// prefixed by a comma after the first; with Em Digitação and Autorizada checked
				// they become "'*','','N'" and " Em Digitação, NFe Autorizada".
				statusNFe.append( "'*',''" );
				filtrosNFe.append( " Em Digitação" );
				bIncluiStatusNulo = true;
			}

			if ( "S".equals( cbXmlGerado.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'G'" );
				filtrosNFe.append( " XML Gerado" );
			}
			if ( "S".equals( cbXmlAssinado.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'A'" );
				filtrosNFe.append( " XML Assinado" );
			}
			if ( "S".equals( cbXmlValidado.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'V'" );
				filtrosNFe.append( " XML Validado" );
			}
			if ( "S".equals( cbXmlEnviado.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'E'" );
				filtrosNFe.append( " XML Enviado" );
			}
			if ( "S".equals( cbNFeAutorizada.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'N'" );
				filtrosNFe.append( " NFe Autorizada" );
			}
			if ( "S".equals( cbTxtGerado.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'T'" );
				filtrosNFe.append( " TXT Gerado" );
			}
			if ( "S".equals( cbNFeCancelada.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'C'" );
				filtrosNFe.append( " NFe Cancelada" );
			}
			if ( "S".equals( cbNFeContingencia.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'9'" );
				filtrosNFe.append( " NFe Contingência" );
			}
			if ( "S".equals( cbNFeNaoAutorizada.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'U'" );
				filtrosNFe.append( " NFe Não Autorizada" );
			}
			if ( "S".equals( cbNFeEmDuplicidade.getVlrString() ) ) {
				if ( statusNFe.length() > 0 ) {
					statusNFe.append( "," );
					filtrosNFe.append( "," );
				}
				statusNFe.append( "'P'" );
				filtrosNFe.append( " NFe Em Duplicidade" );
			}

			// The chosen statuses are appended to the header text that reaches the report as its
			// filter description.
			if ( filtrosNFe.length() > 0 ) {
				if ( sCab.length() > 0 ) {
					sCab += " - ";
				}

				sCab += "Status NFe:" + filtrosNFe.toString();

			}

			// Excel output renames columns to readable aliases and adds ICMS ST base and
			// payment-plan code, but leaves out supplier code and name; the other branch keeps the
			// raw names that imprimeTexto reads, including DTSAIDACOMPRA, CODFOR and RAZFOR.
			if ( "E".equals( rgTipo.getVlrString() ) ) {
				sSQL.append( "SELECT DISTINCT C.DTEMITCOMPRA DTEMISSAO, C.CODCOMPRA, C.CODDOCFISC, C.SERIE, C.DOCCOMPRA NUMDOCTO, C.DTENTCOMPRA DTENTRADA, C.STATUSCOMPRA, C.STATUSNFE," );
				sSQL.append( "C.CHAVENFECTE, C.VLRPRODCOMPRA VLRPRODUTOS, C.VLRDESCCOMPRA VLRDESCONTO, C.VLRDESCITCOMPRA VLRDESCITENS, C.VLRLIQCOMPRA VLRLIQUIDO, " );
				sSQL.append( "C.NPROTNFE NPROTOCOLONFE, C.RECIBOENVNFE, C.VLRBASEICMSCOMPRA VLRBASEICMS, C.VLRICMSCOMPRA VLRICMS, C.VLRBASEICMSSTCOMPRA VLRBASEICMSST, C.VLRICMSSTCOMPRA VLRICMSST, " );
				sSQL.append( "C.VLRPISCOMPRA VLRPIS, C.VLRCOFINSCOMPRA VLRCOFINS, C.VLRFRETECOMPRA VLRFRETE, " );
				sSQL.append( "C.CODPLANOPAG, P.DESCPLANOPAG " );
			}
			else {
				sSQL.append( "SELECT DISTINCT C.DTEMITCOMPRA, C.CODCOMPRA, C.CODDOCFISC, C.SERIE, C.DOCCOMPRA, C.DTENTCOMPRA, C.STATUSCOMPRA, C.STATUSNFE," );
				sSQL.append( "C.CHAVENFECTE, C.VLRPRODCOMPRA, C.VLRDESCCOMPRA, C.VLRDESCITCOMPRA, C.VLRLIQCOMPRA, C.NPROTNFE, C.RECIBOENVNFE, C.VLRBASEICMSCOMPRA, C.VLRICMSCOMPRA, C.VLRICMSSTCOMPRA," );
				sSQL.append( "C.VLRPISCOMPRA, C.VLRCOFINSCOMPRA, C.VLRFRETECOMPRA, C.DTENTCOMPRA DTSAIDACOMPRA, C.CODFOR, F.RAZFOR, " );
				sSQL.append( "P.DESCPLANOPAG " );
			}

			sSQL.append( "FROM CPCOMPRA C " );
			// Inner joins drop purchases without a matching movement type or supplier; the payment
			// plan is a left join, so DESCPLANOPAG can be null.
			sSQL.append( "INNER JOIN EQTIPOMOV TM ON TM.CODEMP=C.CODEMPTM AND TM.CODFILIAL=C.CODFILIALTM AND TM.CODTIPOMOV=C.CODTIPOMOV " );
			sSQL.append( "INNER JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR " );
			sSQL.append( "LEFT JOIN FNPLANOPAG P ON P.CODPLANOPAG=C.CODPLANOPAG AND P.CODFILIAL=C.CODFILIALPG AND P.CODEMP=C.CODEMPPG " );
			// These four placeholders are always present and are always bound first.
			sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.DTENTCOMPRA BETWEEN ? AND ? " );
			sSQL.append( sWhere );
			
			// The status list applies only to own-issued notes (INDEMITCOMPRA '0'); notes marked
			// '1' pass regardless. With nothing checked, no status condition is added at all.
			if ( statusNFe.length() > 0 ) {
				sSQL.append( 
					"AND ( C.INDEMITCOMPRA='1' OR ( C.INDEMITCOMPRA='0' AND ( C.STATUSNFE IN ("
					+ statusNFe.toString() 
					+ ")" 
					+ ( bIncluiStatusNulo ? " OR C.STATUSNFE IS NULL" : "" ) 
					+ " ) ) ) "
				);
			}
			
			// Any value other than C, D or L falls through to ordering by supplier name.
			if ( rgOrdem.getVlrString().equals( "C" ) )
				sSQL.append( "ORDER BY C.CODDOCFISC, C.SERIE, C.DOCCOMPRA " );
			else if ( rgOrdem.getVlrString().equals( "D" ) )
				sSQL.append( "ORDER BY C.DTEMITCOMPRA, C.CODDOCFISC, C.SERIE, C.DOCCOMPRA " );
			else if ( rgOrdem.getVlrString().equals( "L" ) )
				sSQL.append( "ORDER BY C.CODFOR, C.CODCOMPRA " );
			else
				sSQL.append( " ORDER BY F.RAZFOR, C.CODCOMPRA " );

			// Running placeholder index; incremented after every bind so optional filters shift
			// later positions correctly.
			int ind = 1;

			// Scrollable, read-only result.
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataFin.getVlrDate() ) );

			if ( txtCodDocFisc.getText().trim().length() > 0 ) {
				ps.setString( ind++, txtCodDocFisc.getVlrString() );
			}

			if ( txtSerie.getText().trim().length() > 0 ) {
				ps.setString( ind++, txtSerie.getVlrString() );
			}

			if ( ( txtDoctoIni.getVlrString().length() > 0 ) && ( txtDoctoFin.getVlrString().length() > 0 ) ) {
				ps.setInt( ind++, txtDoctoIni.getVlrInteger() );
				ps.setInt( ind++, txtDoctoFin.getVlrInteger() );
			}

			// The result set is passed on to the printer and is not closed in this method.
			rs = ps.executeQuery();

			if ( "T".equals( rgTipo.getVlrString() ) )
				imprimeTexto( rs, bVisualizar, sCab );
			else if ( "G".equals( rgTipo.getVlrString() ) )
				imprimeGrafico( rs, bVisualizar, sCab );
			else if ( "E".equals( rgTipo.getVlrString() ) )
				imprimirExcel( bVisualizar, rs, sCab );

		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar dados da Compra!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}

	/**
	 * Prints a 136-column text report through ImprimeOS, one line per purchase, then a footer with
	 * the accumulated totals.
	 */
	public void imprimeTexto( ResultSet rs, boolean bVisualizar, String sCab ) {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		ImprimeOS imp = null;
		int linPag = 0;
		BigDecimal bTotalVal = null;
		BigDecimal bTotalDesc = null;
		BigDecimal bTotalLiq = null;
		BigDecimal bTotalAcres = null;
		String sDatasaidaCompra = null;
		String sSTSNFe = "";

		try {

			// Inicialização de variaveis

			bTotalVal = new BigDecimal( "0" );
			bTotalDesc = new BigDecimal( "0" );
			bTotalLiq = new BigDecimal( "0" );
			bTotalAcres = new BigDecimal( "0" );

			// Classe de Impressão

			imp = new ImprimeOS( "", con );

			// Usable lines per page, one less than the value returned by verifLinPag.
			linPag = imp.verifLinPag() - 1;

			// Controle de margens da impressão

			imp.verifLinPag();
			imp.montaCab();
			imp.setTitulo( "Relatório de Entradas - NFs para Contabilidade" );
			imp.addSubTitulo( "RELATORIO DE ENTRADAS - NFS PARA CONTABILIDADE   -   PERIODO DE :" + txtDataIni.getVlrString() + " Até: " + txtDataFin.getVlrString() );
			imp.limpaPags();

			// Adiciona o filtro passado no subtitulo da impressão

			if ( sCab.length() > 0 ) {
				imp.addSubTitulo( sCab );
			}

			// Impressão dos dados

			while ( rs.next() ) {

				// When the current row reaches the page limit, the frame is closed with a bottom
				// border, the page counter is incremented and the page is ejected.
				if ( imp.pRow() >= ( linPag - 1 ) ) {

					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "-", 133 ) + "+" );
					imp.incPags();
					imp.eject();

				}

				// Row 0 means a fresh page, so the report header and the column titles are printed
				// before the first data line.
				if ( imp.pRow() == 0 ) {

					imp.impCab( 136, true );

					imp.say( imp.pRow(), 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|Dt.Saida" );
					imp.say( imp.pRow(), 12, "|Serie" );
					imp.say( imp.pRow(), 18, "|Documento" );
					imp.say( imp.pRow(), 28, "|NFe" );
					imp.say( imp.pRow(), 32, "|Cod.For." );
					imp.say( imp.pRow(), 41, "| Fornecedor" );
					imp.say( imp.pRow(), 83, "|   Valor" );
					imp.say( imp.pRow(), 96, "| Desc." );
					imp.say( imp.pRow(), 106, "|  Liquido" );
					imp.say( imp.pRow(), 119, "| F.Pagto." );
					imp.say( imp.pRow(), 135, "|" );

					imp.say( imp.pRow() + 1, 0, imp.comprimido() );
					imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );

				}

				imp.say( imp.pRow() + 1, 0, imp.comprimido() );

				// The date is printed only when it differs from the previous line's, which groups
				// consecutive notes with the same entry date (DTSAIDACOMPRA is an alias of
				// DTENTCOMPRA).
				if ( !rs.getString( "dtsaidaCompra" ).equals( sDatasaidaCompra ) ) {
					imp.say( imp.pRow(), 0, "|" + Funcoes.sqlDateToStrDate( rs.getDate( "dtsaidaCompra" ) ) );
				}
				else{
					imp.say( imp.pRow(), 0, "|" );
				}

				// Status codes are turned into three-letter labels; NULL and any code not listed,
				// such as '9', 'U', 'P' or '*', print as DIG.
				if ( rs.getString( "STATUSNFE" ) == null )
					sSTSNFe = "DIG";
				else if ( rs.getString( "STATUSNFE" ).equals( "G" ) )
					sSTSNFe = "GER";
				else if ( rs.getString( "STATUSNFE" ).equals( "A" ) )
					sSTSNFe = "ASS";
				else if ( rs.getString( "STATUSNFE" ).equals( "V" ) )
					sSTSNFe = "VAL";
				else if ( rs.getString( "STATUSNFE" ).equals( "E" ) )
					sSTSNFe = "ENV";
				else if ( rs.getString( "STATUSNFE" ).equals( "N" ) )
					sSTSNFe = "AUT";
				else if ( rs.getString( "STATUSNFE" ).equals( "T" ) )
					sSTSNFe = "TXT";
				else if ( rs.getString( "STATUSNFE" ).equals( "C" ) )
					sSTSNFe = "CAN";
				else
					sSTSNFe = "DIG";

				imp.say( imp.pRow(), 12, "|" + rs.getString( "SERIE" ).trim() );
				imp.say( imp.pRow(), 18, "|" + Funcoes.copy( rs.getString( "DOCCOMPRA" ), 0, 9 ) );

				imp.say( imp.pRow(), 28, "|" + sSTSNFe );

				imp.say( imp.pRow(), 32, "|" + Funcoes.copy( rs.getString( "CODFOR" ), 0, 8 ) );
				imp.say( imp.pRow(), 41, "|" + Funcoes.copy( rs.getString( "RAZFOR" ), 0, 41 ) );

				imp.say( imp.pRow(), 83, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "VLRPRODCOMPRA" ) ) );
				// Shows the header-level discount when it is positive; otherwise the column shows
				// the summed item discounts.
				imp.say( imp.pRow(), 96, ( ( rs.getDouble( "VLRDESCCOMPRA" ) > 0 ) ? "|" + Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString( "VLRDESCCOMPRA" ) ) : "|" + Funcoes.strDecimalToStrCurrency( 8, 2, rs.getString( "vlrdescitCOMPRA" ) ) ) );					
				
				imp.say( imp.pRow(), 106, "|" + Funcoes.strDecimalToStrCurrency( 11, 2, rs.getString( "VLRLIQCOMPRA" ) ) );
				imp.say( imp.pRow(), 119, "|" + Funcoes.copy( rs.getString( "descplanopag" ), 0, 14 ) );
				imp.say( imp.pRow(), 135, "|" );
 
				// Totals skip null amounts; the discount total uses the same header-or-item choice
				// as the printed column.
				if ( rs.getString( "VlrProdCOMPRA" ) != null ) {
					bTotalVal = bTotalVal.add( new BigDecimal( rs.getString( "VlrProdCOMPRA" ) ) );
				}

				if ( rs.getString( "VlrDescCOMPRA" ) != null ) {
					bTotalDesc = bTotalDesc.add( new BigDecimal( ( rs.getDouble( "VlrDescCOMPRA" ) > 0 ? rs.getDouble( "VlrDescCOMPRA" ) : rs.getDouble( "VlrDescItCOMPRA" ) ) ) );
				}

				if ( rs.getString( "VlrLiqCOMPRA" ) != null ) {
					bTotalLiq = bTotalLiq.add( new BigDecimal( rs.getString( "VlrLiqCOMPRA" ) ) );
				}
								
				// Freight is summed separately and printed in the footer as the additional amount.
				if ( rs.getString( "VlrFreteCOMPRA" ) != null ) {
					bTotalAcres = bTotalAcres.add( new BigDecimal( rs.getString( "VlrFreteCOMPRA" ) ) );
				}
				
				// Remembered so the next row can decide whether to repeat the date.
				sDatasaidaCompra = rs.getString("dtsaidaCOMPRA");

			}

			// Imprime o rodapé

			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			// The net total in the footer is the sum of VLRLIQCOMPRA, not recomputed from gross,
			// discount and freight.
			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "Total Geral:" );
			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, bTotalVal + "" ) );
			imp.say( imp.pRow(), 135, "|" );
			
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );			
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "-Desconto:" );
			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, bTotalDesc + "" ) );
			imp.say( imp.pRow(), 135, "|" );
			
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "+Acressimo:" );
			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, bTotalAcres + "" ) );
			imp.say( imp.pRow(), 135, "|" );
						
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 100, "=Valor liquido:" );
			imp.say( imp.pRow(), 115, Funcoes.strDecimalToStrCurrency( 10, 2, bTotalLiq + "" ) );
			imp.say( imp.pRow(), 135, "|" );
		
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			
			imp.say( imp.pRow(), 0, "|" );
			imp.say( imp.pRow(), 135, "|" );
			
			imp.say( imp.pRow() + 1, 0, imp.comprimido() );
			imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "=", 133 ) + "+" );
			imp.eject();

			imp.fechaGravacao();

			// Commits only when the connection is not in auto-commit mode.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro montando Relatório de Entradas - NFs para Contabilidade!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

		// Output runs after the try block, so the preview or print is still attempted after an SQL
		// error has been shown.
		if ( bVisualizar ) {
			imp.preview( this );
		}
		else {
			imp.print();
		}
	}

	/**
	 * Sends the result set to the RComprasCont Jasper template, with company, branch and the
	 * filter text as parameters.
	 */
	public void imprimeGrafico( ResultSet rs, boolean bVisualizar, String sCab ) {

		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "CPCOMPRA" ) );
		hParam.put( "FILTROS", sCab );

		// Chamada a classe de impressão de relatórios.
		EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/fiscal/RComprasCont.jasper", "Entradas - Contabilidade", null, rs, hParam, this );

		// Preview opens the viewer dialog; otherwise the report is printed through
		// JasperPrintManager, which is called with true so it can show its print dialog.
		if ( bVisualizar ) {
			dlGr.setVisible( true ); 
		}
		else {
			try {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );

			}
			catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão do Relatório de Entradas - NFs para Contabilidade!\n" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}
		}

	}

	/**
	 * Writes the result set to a spreadsheet with a fixed file name, so each run replaces the
	 * previous file, and opens it only when previewing.
	 */
	private void imprimirExcel( boolean bVisualizar, ResultSet rs, String sFiltros ) {
		String arquivo = "ComprasNFsCont.xls";
		Funcoes.geraRsToExcel( arquivo, rs, "S", "Relat\u00F3rio de Entradas - NFs para Contabilidade", sFiltros );
		if ( bVisualizar ) {
			try {
				Funcoes.abreUltimaPlanilhaExcel();
			}
			catch ( IOException e ) {
				Funcoes.mensagemInforma( null, "N\u00E3o poss\u00EDvel executar o programa!\nContacte a assistencia!" );
			}
		}

	}

	public void focusGained( FocusEvent arg0 ) {
	}
	
	/**
	 * After the start date loses focus, the end date becomes the last day of that month; a start
	 * on the 10th of April gives an end on the 30th of April.
	 */
	public void focusLost( FocusEvent fevt ) {
		if ( fevt.getSource() == txtDataIni && txtDataIni.getVlrDate() != null ) {
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime( txtDataIni.getVlrDate() );
			cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );
			txtDataFin.setVlrDate( cDataFim.getTime() );
		}
	}
}
