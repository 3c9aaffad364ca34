/*
 * Builds a Swing screen for the agenda report and turns its filters into a database query whose
 * result set feeds a Jasper report, shown as a preview or sent straight to the printer. The
 * constructor wires two read-only lookups (user and client) and lays out the date range, hour
 * fields, status checkboxes, agenda-type checkboxes and model choice. setConexao must run before
 * any lookup or query, because it hands the connection to both lookups. imprimir checks the dates
 * and calls buscaAgente, which fills the agent fields it then reads. It then builds and binds the
 * SQL and passes the open result set to imprimirGrafico, which picks the report template from
 * rgModelo.
 */
package erp.atendimento;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

public class ERAgenda extends ERelatorio {

	private static final long serialVersionUID = 1L;
	private JPanelPad pinFiltroStatus = new JPanelPad( 300, 150 );
	private JPanelPad pinFiltroAgendas = new JPanelPad( 300, 150 );
	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private JTextFieldPad txtHoraini = new JTextFieldPad( JTextFieldPad.TP_TIME, 8, 0 );
	private JTextFieldPad txtHorafim = new JTextFieldPad( JTextFieldPad.TP_TIME, 8, 0 );
	private JTextFieldPad txtCodCli = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
	private JTextFieldFK txtRazCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );
	private JTextFieldFK txtNomeCli = new JTextFieldFK( JTextFieldPad.TP_STRING, 80, 0 );
	private JTextFieldPad txtIdUsu = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );
	private JTextFieldFK txtNomeUsu = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );
	/**
	 * Each checkbox holds "S" when ticked and "N" when not; imprimir turns every "N" into an entry
	 * of a NOT IN exclusion list.
	 */
	private JCheckBoxPad cbOdontologia = new JCheckBoxPad( "Odontologia", "S", "N" );
	private JCheckBoxPad cbFisioterapia = new JCheckBoxPad( "Fisioterapia", "S", "N" );
	private JCheckBoxPad cbMedica = new JCheckBoxPad( "Médica", "S", "N" );
	private JCheckBoxPad cbPsicologia = new JCheckBoxPad( "Psicologia", "S", "N" );	
	private JCheckBoxPad cbDisponivel = new JCheckBoxPad( "Disponível", "S", "N" );
	private JCheckBoxPad cbNaoMarcar = new JCheckBoxPad( "Não Marcar", "S", "N" );
	private JCheckBoxPad cbFaltou = new JCheckBoxPad( "Faltou", "S", "N" );
	private JCheckBoxPad cbMarcado = new JCheckBoxPad( "Marcado", "S", "N" );
	private JCheckBoxPad cbEmConsulta = new JCheckBoxPad( "Em Consulta", "S", "N" );
	private JCheckBoxPad cbCancelado = new JCheckBoxPad( "Cancelado", "S", "N" );
	private JCheckBoxPad cbConsultado = new JCheckBoxPad( "Consultado", "S", "N" );
	private JCheckBoxPad cbEmEspera = new JCheckBoxPad( "Em Espera", "S", "N" );

	
	/**
	 * Holds "D" or "Q"; imprimirGrafico reads it to choose between the detailed and the
	 * quantitative report template.
	 */
	private JRadioGroup<?, ?> rgModelo = null;
	private ListaCampos lcCliente = new ListaCampos( this, "CL" );
	private ListaCampos lcUsu = new ListaCampos( this );
	/**
	 * Set by buscaAgente from the user typed in txtIdUsu; when it is 0, the query gets no CODAGE
	 * filter and covers every agent.
	 */
	private int iCodAge = 0;
	private int iCodFilialAge = 0;
	private String sTipoAge = "";
	/**
	 * Both legends are concatenated into labels only once, in the constructor, so they must be
	 * changed before those labels are built.
	 */
	private String sLegendaCliente = "Cliente";
	private String sLegRedCliente = "Cliente";

	public ERAgenda() {

		setTitulo( "Relatório da Agênda" );
		setAtribos( 5, 5, 320, 550 );

		// Under system 2, module 25, clients are labelled as associates; this check precedes the
		// lookup setup so the new wording reaches the lookup column titles.
		if ( Aplicativo.iCodSis == 2 && Aplicativo.iCodModu == 25 ) {
			sLegendaCliente = "Associado";
			sLegRedCliente = "Assoc.";
		}	
		
		// txtIdUsu becomes a foreign key into lcUsu, so entering an ID fills txtNomeUsu through
		// the read-only lookup.
		lcUsu.add( new GuardaCampo( txtIdUsu, "IdUsu", "ID Usuário", ListaCampos.DB_PK, false ) );
		lcUsu.add( new GuardaCampo( txtNomeUsu, "NomeUsu", "Nome do Usuário", ListaCampos.DB_SI, false ) );
		lcUsu.montaSql( false, "USUARIO", "SG" );
		lcUsu.setReadOnly( true );
		txtIdUsu.setTabelaExterna( lcUsu );
		txtIdUsu.setFK( true );
		txtIdUsu.setNomeCampo( "IdUsu" );

		// The client lookup fills both name fields from the code in txtCodCli; the column titles
		// carry the legend chosen above.
		lcCliente.add( new GuardaCampo( txtCodCli, "CodCli", "Cód."+sLegRedCliente, ListaCampos.DB_PK, false ) );
		lcCliente.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome Social do "+sLegendaCliente, ListaCampos.DB_SI, false ) );
		lcCliente.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do "+sLegendaCliente, ListaCampos.DB_SI, false ) );
		lcCliente.montaSql( false, "CLIENTE", "VD" );
		lcCliente.setQueryCommit( false );
		lcCliente.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCliente );
		txtCodCli.setFK( true );
		txtCodCli.setNomeCampo( "CodCli" );
		txtNomeCli.setSize( 250, 20 );
		txtRazCli.setSize( 250, 20 );
		
		// With Aplicativo.iIndLooks equal to 1 the two name fields are drawn 23 px tall instead of
		// 20.
		if ( Aplicativo.iIndLooks==1) {
			txtNomeCli.setSize( 250, 23 );
			txtRazCli.setSize( 250, 23 );
		}

		Vector<String> vLabs1 = new Vector<String>();
		Vector<String> vVals1 = new Vector<String>();
		vLabs1.addElement( "Detalhado" );
		vLabs1.addElement( "Quantitativo" );
		vVals1.addElement( "D" );
		vVals1.addElement( "Q" );

		// One row with two options, defaulting to the detailed model.
		rgModelo = new JRadioGroup<String, String>( 1, 2, vLabs1, vVals1 );
		rgModelo.setVlrString( "D" );
		
		// Both dates start at today, so the default report covers the current day only.
		txtDataini.setVlrDate( new Date() );
		txtDatafim.setVlrDate( new Date() );
		
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		adic( new JLabelPad( "Período:" ), 7, 5, 100, 20 );
		adic( lbLinha, 7, 25, 273, 53 );
		adic( new JLabelPad( "De:" ), 15, 30, 30, 20 );
		adic( txtDataini, 45, 30, 95, 20 );
		adic( new JLabelPad( "Até:" ), 145, 30, 30, 20 );
		adic( txtDatafim, 175, 30, 95, 20 );
		adic( new JLabelPad( "Hr.ini.:" ), 10, 50, 40, 20 );
		adic( txtHoraini, 45, 50, 95, 20 );
		adic( new JLabelPad( "Hr.fin.:" ), 139, 50, 40, 20 );
		adic( txtHorafim, 175, 50, 95, 20 );
		adic( new JLabelPad( "ID Dr(a)." ), 7, 80, 70, 20 );
		adic( txtIdUsu, 7, 100, 70, 20 );
		adic( new JLabelPad( "Nome do Doutor(a)" ), 80, 80, 200, 20 );
		adic( txtNomeUsu, 80, 100, 200, 20 );
		adic( new JLabelPad( "Cód." + sLegRedCliente ), 7, 120, 70, 20 );
		adic( txtCodCli, 7, 140, 70, 20 );
		adic( new JLabelPad( "Nome do " + sLegendaCliente ), 80, 120, 200, 20 );
		adic( txtNomeCli, 80, 140, 200, 20 );	

		pinFiltroStatus.adic( cbDisponivel, 5, 5, 90, 20 );
		pinFiltroStatus.adic( cbNaoMarcar, 107, 5, 90, 20 );
		pinFiltroStatus.adic( cbFaltou, 5, 30, 100, 20 );
		pinFiltroStatus.adic( cbMarcado, 107, 30, 100, 20 );
		pinFiltroStatus.adic( cbEmConsulta, 5, 55, 100, 20);
		pinFiltroStatus.adic( cbEmEspera, 107, 55, 100, 20);
		pinFiltroStatus.adic( cbCancelado, 5, 80, 100, 20 );
		pinFiltroStatus.adic( cbConsultado, 107, 80, 100, 20 );
		
		// All statuses start ticked, so by default no status is excluded from the query.
		cbDisponivel.setVlrString( "S" );
		cbNaoMarcar.setVlrString( "S" );
		cbFaltou.setVlrString( "S" );
		cbMarcado.setVlrString( "S" );
		cbEmConsulta.setVlrString( "S" );
		cbEmEspera.setVlrString( "S" );
		cbCancelado.setVlrString( "S" );
		cbConsultado.setVlrString( "S" );
		
		adic( new JLabelPad( "Filtrar por:" ), 7, 160, 100, 20 );
		adic( pinFiltroStatus, 7, 180, 273, 120 );	
		
		
		pinFiltroAgendas.adic( cbOdontologia, 5, 5, 90, 20 );
		pinFiltroAgendas.adic( cbFisioterapia, 107, 5, 90, 20 );
		pinFiltroAgendas.adic( cbMedica, 5, 30, 100, 20 );
		pinFiltroAgendas.adic( cbPsicologia, 107, 30, 100, 20 );
		
		// All agenda types start ticked, so by default no attendant type is excluded.
		cbOdontologia.setVlrString( "S" );
		cbFisioterapia.setVlrString( "S" );
		cbMedica.setVlrString( "S" );
		cbPsicologia.setVlrString( "S" );
		
		adic( new JLabelPad( "Tipos de Agenda:" ), 7, 320, 100, 20 );
		adic( pinFiltroAgendas, 7, 340, 273, 65 );
		
		adic( rgModelo, 7, 420, 273, 30 );

	}

	public void imprimir( boolean bVisualizar ) {
		
		// Date.before is strict, so equal start and end dates pass and give a one-day report.
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "Data final anterior a data inicial!" );
			txtDataini.requestFocus();
			return;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sWhereManut = new StringBuffer();
		StringBuffer sWhereStatus = new StringBuffer();
		StringBuffer sWhereTipoAtend = new StringBuffer();
		StringBuffer sCab = new StringBuffer();
		boolean eDependente = false;
		String sCampanha = "";
		
		try {

			sCab.append( "PERÍODO: " + txtDataini.getVlrString() );
			sCab.append( " ATÉ: " + txtDatafim.getVlrString() );
			
			// Must run before the SQL is built, because iCodAge decides both whether "AND
			// A.CODAGE=?" is appended and whether a value is bound for it.
			buscaAgente();
			
			// Unticked statuses build a comma list, with no comma before the first entry.
			// Unticking Faltou and Cancelado gives " 'FA', 'CA' ", which becomes NOT IN ( 'FA',
			// 'CA' ). Disponível adds both '' and 'DI', and COALESCE maps a null SITUACAO to '',
			// so entries with no situation are dropped too.
			if ( "N".equals ( cbDisponivel.getVlrString() ) ) {
				sWhereStatus.append( !sWhereStatus.toString().equals( "" ) ? ", '', 'DI'" : " '', 'DI'" );
			}
			if ( "N".equals ( cbNaoMarcar.getVlrString() )  ) {
				sWhereStatus.append( !sWhereStatus.toString().equals( "" ) ? ", 'NM' " : " 'NM'" );
			}
			if ( "N".equals ( cbFaltou.getVlrString() )  ) {
				sWhereStatus.append( !sWhereStatus.toString().equals( "" ) ? ", 'FA' " : " 'FA'" );
			}
			if ( "N".equals ( cbMarcado.getVlrString() ) ) {
				sWhereStatus.append( !sWhereStatus.toString().equals( "" ) ? ", 'MA' " : " 'MA'" );
			}
			if ( "N".equals ( cbEmConsulta.getVlrString() ) ) {
				sWhereStatus.append( !sWhereStatus.toString().equals( "" ) ? ", 'EC' " : " 'EC'" );
			}
			if ( "N".equals ( cbEmEspera.getVlrString() ) ) {
				sWhereStatus.append( !sWhereStatus.toString().equals( "" ) ? ", 'EE' " : " 'EE'" );
			}
			if ( "N".equals ( cbCancelado.getVlrString() )  ) {
				sWhereStatus.append( !sWhereStatus.toString().equals( "" ) ? ", 'CA' " : " 'CA'" );
			}
			if ( "N".equals ( cbConsultado.getVlrString() )  ) {
				sWhereStatus.append( !sWhereStatus.toString().equals( "" ) ? ", 'CO' " : " 'CO'" );
			}
			
			// The clause is added only when at least one status is unticked; an empty NOT IN ()
			// would not be valid SQL.
			sWhereManut.append( !sWhereStatus.toString().equals( "" ) ? "AND COALESCE(A.SITUACAO, '') NOT IN ("+ sWhereStatus.toString()+" ) " : "" );
			
			// Agenda types map to the attendant type codes 2 to 5 used by the DESCSETOR CASE
			// below. Unticking Médica alone gives NOT IN ( 4 ). When a user has no ATATENDENTE row
			// the subquery yields NULL, and NOT IN is then not true, so such entries drop out
			// whenever any type is unticked.
			if ( "N".equals ( cbOdontologia.getVlrString() ) ) {
				sWhereTipoAtend.append( !sWhereTipoAtend.toString().equals( "" ) ? ", 2 " : " 2" );
			}
			if ( "N".equals ( cbFisioterapia.getVlrString() )  ) {
				sWhereTipoAtend.append( !sWhereTipoAtend.toString().equals( "" ) ? ", 3 " : " 3" );
			}
			if ( "N".equals ( cbMedica.getVlrString() )  ) {
				sWhereTipoAtend.append( !sWhereTipoAtend.toString().equals( "" ) ? ", 4 " : " 4" );
			}
			if ( "N".equals ( cbPsicologia.getVlrString() ) ) {
				sWhereTipoAtend.append( !sWhereTipoAtend.toString().equals( "" ) ? ", 5 " : " 5" );
			}
			
			sWhereManut.append( !sWhereTipoAtend.toString().equals( "" ) ? "AND ( SELECT ATE.CODTPATEND FROM ATATENDENTE ATE WHERE ATE.IDUSU = U.IDUSU ) NOT IN ("+ sWhereTipoAtend.toString()+" ) " : "" );
			
			// Always appended. It removes entries whose client name is empty or equals either
			// placeholder name; since the client is LEFT JOINed, entries with no client at all are
			// removed as well.
			sWhereManut.append("AND COALESCE(C.NOMECLI, '')<>'' AND COALESCE(C.NOMECLI, '')<>'NAO MARCAR' AND COALESCE(C.NOMECLI, '')<>'CLIENTE PRA CADASTRO' ");

			sSQL.append( "SELECT A.CODAGD, A.SITUACAO, A.SITAGD, A.DTAINIAGD, A.HRINIAGD, A.DTAFIMAGD, " );
			sSQL.append( "A.HRFIMAGD, COALESCE(A.ASSUNTOAGD,'') ASSUNTOAGD, COALESCE(A.PRIORAGD, '1') PRIORAGD, U.IDUSU, " );
			sSQL.append( "A.CODCLI, COALESCE(A.SITUACAO, '') SITUACAO, A.CONFIRMADA, A.ENCAIXE, " );
			// Each correlated subquery uses FIRST 1 so that it returns a single value per row.
			// DESCCAMP picks the client's campaign with the highest CODCAMP.
			sSQL.append( "(SELECT FIRST 1 U2.CORAGENDA FROM SGUSUARIO U2 " );
			sSQL.append( "WHERE U2.CODEMPAE=A.CODEMPAE AND U2.CODFILIALAE=A.CODFILIALAE AND U2.CODAGE=A.CODAGE AND U2.TIPOAGE=A.TIPOAGE) AS CORAGENDA, " );
			sSQL.append( " A.DESCAGD, A.CODAGE, A.CODAGEEMIT, " );
			sSQL.append( "rtrim( COALESCE(u.pnomeusu,'')) || ' ' || rtrim(COALESCE(u.unomeusu,'') ) as usuario, A.DIATODO, " );
			sSQL.append( "C.CODCLI, C.NOMECLI, COALESCE(C.CPFCLI, '') CPFCLI, COALESCE(C.RGCLI, '') RGCLI, COALESCE(C.ENDCLI, '') ENDCLI, " );
			sSQL.append( "COALESCE(C.DDDCLI, '') DDDCLI, COALESCE(C.FONECLI, '') FONECLI, COALESCE(C.FAXCLI, '') FAXCLI, C.DTULTCONS, " );
			sSQL.append( "CV.DESCCONV, " );
			sSQL.append( "( SELECT FIRST 1 CA.DESCCAMP " );			
			sSQL.append( "FROM VDCLICAMP CC, TKCAMPANHA CA " );
			sSQL.append( "WHERE CC.CODCLI=A.CODCLI AND CC.CODFILIAL=A.CODFILIALCL AND CC.CODEMP=A.CODEMPCL " );
			sSQL.append( "AND CA.CODCAMP=CC.CODCAMP AND CA.CODFILIAL=CC.CODFILIALCA AND CA.CODEMP=CC.CODEMPCA " );
			sSQL.append( "ORDER BY CA.CODCAMP DESC ) DESCCAMP, " );
			// CODDEPEND is non-null only when the agenda's client is registered as a dependent.
			sSQL.append( "( SELECT FIRST 1 D.CODDEPEND FROM VDCLIDEPEND D "); 
			sSQL.append( "WHERE D.CODDEPEND=A.CODCLI AND D.CODFILIAL=A.CODFILIALCL AND D.CODEMP=A.CODEMPCL ) CODDEPEND, ");
			sSQL.append( "( SELECT FIRST 1 AG.DESCAGE FROM SGAGENTE AG WHERE AG.CODAGE=A.CODAGE AND AG.CODFILIAL=A.CODFILIAL AND AG.CODEMP=A.CODEMP ) DESCAGE, ");

			// Turns the user's attendant type code into a sector name; any other code, or none,
			// yields 0.
			sSQL.append( "CASE UPPER(( SELECT ATE.CODTPATEND FROM ATATENDENTE ATE WHERE ATE.IDUSU = U.IDUSU )) ");
			sSQL.append( "   WHEN 1 THEN 'Geral' ");
			sSQL.append( "   WHEN 2 THEN 'Odontologia' ");
			sSQL.append( "   WHEN 3 THEN 'Fisioterapia' ");
			sSQL.append( "   WHEN 4 THEN 'Médica' ");
			sSQL.append( "   WHEN 5 THEN 'Psicologia' ");
			sSQL.append( "   ELSE 0 ");
			sSQL.append( "   END AS DESCSETOR ");
			
			sSQL.append( "FROM SGAGENDA A ");
			
			// The inner join keeps only entries whose agent is linked to a user record.
			sSQL.append( "INNER JOIN SGUSUARIO U ON U.CODEMPAE=A.CODEMP AND U.CODFILIALAE=A.CODFILIAL " );
			sSQL.append( "AND U.CODAGE=A.CODAGE AND U.TIPOAGE=A.TIPOAGE " );
			sSQL.append( "LEFT JOIN VDCLIENTE C ON C.CODCLI=A.CODCLI AND C.CODEMP=A.CODEMPCL AND C.CODFILIAL=A.CODFILIALCL " );
			sSQL.append( "LEFT JOIN VDCLICONV CC ON CC.CODCLI=C.CODCLI AND CC.CODFILIAL=C.CODFILIAL AND CC.CODEMP=C.CODEMP " );
			sSQL.append( "LEFT JOIN SGCONVENIO CV ON CV.CODCONV=CC.CODCONV AND CV.CODFILIAL=CC.CODFILIAL AND CV.CODEMP=CC.CODEMP ");
			// Four fixed placeholders: company, branch, and start and end dates. The optional
			// placeholders follow in the same order in which they are bound below.
			sSQL.append( "WHERE A.CODEMP=? AND A.CODFILIAL=? AND A.DTAINIAGD BETWEEN ? AND ? " );

			if ( iCodAge > 0 ) {
				sSQL.append( "AND A.CODAGE=? " );
			}

			// A client filter is added only for a code above 0; the binding at the next matching
			// check must use the same condition.
			if ( txtCodCli.getVlrInteger().intValue() > 0 ) {
				sSQL.append( "AND C.CODCLI=? " );
			}

			sSQL.append( sWhereManut.toString() );
			sSQL.append( "ORDER BY A.DTAINIAGD, A.HRINIAGD " );
						
			// A scrollable, read-only cursor lets the report engine move through the rows freely.
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			// The running index keeps the bindings aligned whichever optional clauses were
			// appended; with both an agent and a client, they take positions 5 and 6.
			int iParam = 1;

			ps.setInt( iParam++, Aplicativo.iCodEmp );
			ps.setInt( iParam++, Aplicativo.iCodFilialPad );
			ps.setDate( iParam++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( iParam++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );

			if ( iCodAge > 0 ) {
				ps.setInt( iParam++, iCodAge );
			}

			if ( txtCodCli.getVlrInteger().intValue() > 0 ) {
				ps.setInt( iParam++, txtCodCli.getVlrInteger() );
			}

			rs = ps.executeQuery();

			// The result set has to stay open until the report is built, so it is closed only
			// after this call returns.
			imprimirGrafico( bVisualizar, rs, sCab.toString() );

			rs.close();
			ps.close();

			// Ends the read transaction when the connection is not in auto-commit mode.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro consulta tabela da Agênda!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			System.gc();
		}
	}

	/**
	 * Resolves the agent linked to the user ID typed in txtIdUsu. If no row matches, as with a
	 * blank ID, the fields are reset so a previous run's agent does not filter this one. Any
	 * exception is silently ignored.
	 */
	private void buscaAgente() {

		try {
			PreparedStatement ps = null;
			ResultSet rs = null;
			String sSQL = "SELECT U.CODAGE, U.TIPOAGE, U.CODFILIALAE FROM SGUSUARIO U WHERE CODEMP=? AND CODFILIAL=? AND IDUSU=? ";
			ps = con.prepareStatement( sSQL );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ps.setString( 3, txtIdUsu.getVlrString() );
			rs = ps.executeQuery();

			// Only the first matching user row is used.
			if ( rs.next() ) {
				iCodAge = rs.getInt( 1 );
				sTipoAge = rs.getString( 2 );
				iCodFilialAge = rs.getInt( 3 );
			}
			else {
				iCodAge = 0;
				sTipoAge = "";
				iCodFilialAge = 0;
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( Exception e ) {}
	}

	/**
	 * Packs the filters and the connection into report parameters and builds the print job from
	 * the given result set. REPORT_CONNECTION and SUBREPORT_DIR let subreports run their own
	 * queries against the same database.
	 */
	private void imprimirGrafico( boolean bVisualizar, ResultSet rs, String sCab ) {

		EPrinterJob dlGr = null;
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put( "FILTROS", sCab );
		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		hParam.put( "CODFILIAL", Aplicativo.iCodFilial );
		hParam.put( "DATAINI", txtDataini.getVlrDate() );
		hParam.put( "DATAFIN", txtDatafim.getVlrDate() );
		hParam.put( "REPORT_CONNECTION", con );
		hParam.put( "SUBREPORT_DIR", "erp/relatorios/atendimento/" );

		// "D" selects RAgenda and "Q" selects RAgendaM02; both reports get the same title, header
		// and parameters.
		if ( "D".equals( rgModelo.getVlrString() ) ) {
			dlGr = new EPrinterJob( "/erp/relatorios/atendimento/RAgenda.jasper", "Relatório da Agênda", sCab, rs, hParam, this );
		}
		else if ( "Q".equals( rgModelo.getVlrString() ) ) {
			dlGr = new EPrinterJob( "/erp/relatorios/atendimento/RAgendaM02.jasper", "Relatório da Agênda", sCab, rs, hParam, this );
		}

		// Preview opens the job's window; otherwise the report goes to
		// JasperPrintManager.printReport, whose second argument set to true shows the print dialog
		// first.
		if ( bVisualizar ) {
			dlGr.setVisible( true );
		}
		else {
			try {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão de relatório da Agênda!" + err.getMessage(), true, con, err );
			}
		}
	}

	/**
	 * Stores the connection through the superclass and then passes it to both lookups, so the
	 * foreign key fields can query users and clients; it must be called before the screen is used.
	 */
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcCliente.setConexao( con );
		lcUsu.setConexao( con );	
	}
}
