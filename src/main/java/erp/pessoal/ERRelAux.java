/*
 * Lets the user pick one of several personnel reports, enter the filters it needs and print it as
 * a Jasper layout or as text. Choosing a report calls ajustaCampos, which enables only the filters
 * that report reads. imprimir copies every control into a RelAux.Filtro and applies the checks of
 * the chosen report. It then builds a RelAux.Tabela with RelAux.monta and passes it, with the
 * branch name and CNPJ, to one of two printers. The combo values, the labels and the Jasper file
 * names all depend on the order of RelAux.especificacoes().
 */
package erp.pessoal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Relatórios auxiliares do pessoal (RelAux): aniversariantes, admissões/
 * demissões, cargos/salários, escala de férias, resumo anual da folha e
 * salário-família. Cada um sai em gráfico (JasperReports, relatorios/
 * grhAux*.jasper) ou texto (ImprimeOS), escolha do usuário.
 */
public class ERRelAux extends ERelatorio {

	private static final long serialVersionUID = 1L;

	// jasper indexado igual a RelAux.especificacoes()
	private static final String[] MODELOS = {
			"grhAuxAniv", "grhAuxAdmDem", "grhAuxCargos",
			"grhAuxEscala", "grhAuxSalPagos", "grhAuxSalFam" };

	/**
	 * Its values are the ids from RelAux.especificacoes(), so the labels added in montaTela must
	 * follow the same order.
	 */
	private JComboBoxPad cbRel = null;
	/**
	 * "0" means all months and "1" to "12" a single month. imprimir parses the value with
	 * Integer.valueOf.
	 */
	private JComboBoxPad cbMes = null;
	/**
	 * "T" for both movements, "A" for admissions only and "D" for dismissals only.
	 */
	private JComboBoxPad cbMov = null;
	/**
	 * "T" for all, or "V" for only vacations already due or due within 60 days, as its label
	 * states.
	 */
	private JComboBoxPad cbSitFerias = null;
	private JRadioGroup<String, String> rgTipo = null;

	private final JTextFieldPad txtAno = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 4, 0 );
	private final JTextFieldPad txtDataIni = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private final JTextFieldPad txtDataFim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
	private final JTextFieldPad txtCodDep = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );
	private final JTextFieldFK txtDescDep = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );
	/**
	 * Stores "S" when checked and "N" otherwise. imprimir turns this into the boolean f.abertas.
	 */
	private final JCheckBoxPad cbAbertas = new JCheckBoxPad( "Incluir folhas calculadas e ainda não fechadas", "S", "N" );

	private final ListaCampos lcDep = new ListaCampos( this, "DP" );

	public ERRelAux() {

		setTitulo( "Relatórios do Pessoal" );
		setAtribos( 50, 50, 590, 420 );

		lcDep.add( new GuardaCampo( txtCodDep, "CodDep", "Cód.Depto.", ListaCampos.DB_PK, false ) );
		lcDep.add( new GuardaCampo( txtDescDep, "DescDep", "Departamento", ListaCampos.DB_SI, false ) );
		lcDep.montaSql( false, "DEPTO", "RH" );
		lcDep.setQueryCommit( false );
		lcDep.setReadOnly( true );
		txtCodDep.setTabelaExterna( lcDep );
		txtCodDep.setNomeCampo( "CodDep" );
		// Typing a department code fills txtDescDep through lcDep. The filter remains optional.
		txtCodDep.setFK( true );

		montaTela();
		// Must run after montaTela, which creates the combos it reads. It sets the enabled state
		// for the default ANIV report.
		ajustaCampos();
	}

	private void montaTela() {

		// relatório
		Vector<String> rl = new Vector<String>();
		Vector<String> rv = new Vector<String>();
		rl.addElement( "Aniversariantes" );
		rl.addElement( "Admitidos e demitidos" );
		rl.addElement( "Cargos e salários" );
		rl.addElement( "Escala de férias" );
		rl.addElement( "Resumo anual da folha (salários pagos)" );
		rl.addElement( "Salário-família" );
		// The labels above are in a fixed order while the values come from especificacoes(). A
		// label matches its report only while both lists keep the same order.
		for ( RelAux.Especificacao e : RelAux.especificacoes() ) {
			rv.addElement( e.id );
		}
		cbRel = new JComboBoxPad( rl, rv, JComboBoxPad.TP_STRING, 8, 0 );
		cbRel.setVlrString( "ANIV" );
		cbRel.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				ajustaCampos();
			}
		} );

		// mês (aniversariantes e salário-família)
		Vector<String> ml = new Vector<String>();
		Vector<String> mv = new Vector<String>();
		ml.addElement( "Todos os meses" );
		mv.addElement( "0" );
		String[] meses = { "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro" };
		for ( int i = 0; i < 12; i++ ) {
			ml.addElement( meses[ i ] );
			mv.addElement( String.valueOf( i + 1 ) );
		}
		cbMes = new JComboBoxPad( ml, mv, JComboBoxPad.TP_STRING, 2, 0 );
		// Calendar.MONTH starts at 0, so adding 1 matches the "1" to "12" values. For example,
		// index 2 selects "3", March.
		cbMes.setVlrString( String.valueOf( new GregorianCalendar().get( Calendar.MONTH ) + 1 ) );

		// movimentação
		Vector<String> vl = new Vector<String>();
		Vector<String> vv = new Vector<String>();
		vl.addElement( "Admissões e demissões" );
		vl.addElement( "Somente admissões" );
		vl.addElement( "Somente demissões" );
		vv.addElement( "T" );
		vv.addElement( "A" );
		vv.addElement( "D" );
		cbMov = new JComboBoxPad( vl, vv, JComboBoxPad.TP_STRING, 1, 0 );
		cbMov.setVlrString( "T" );

		// situação das férias
		Vector<String> sl = new Vector<String>();
		Vector<String> sv = new Vector<String>();
		sl.addElement( "Todos" );
		sl.addElement( "Só vencidas e a vencer (60 dias)" );
		sv.addElement( "T" );
		sv.addElement( "V" );
		cbSitFerias = new JComboBoxPad( sl, sv, JComboBoxPad.TP_STRING, 1, 0 );
		cbSitFerias.setVlrString( "T" );

		// tipo de saída
		Vector<String> gl = new Vector<String>();
		Vector<String> gv = new Vector<String>();
		gl.addElement( "Gráfico" );
		gl.addElement( "Texto" );
		gv.addElement( "G" );
		gv.addElement( "T" );
		rgTipo = new JRadioGroup<String, String>( 1, 2, gl, gv );
		rgTipo.setVlrString( "G" );

		GregorianCalendar hoje = new GregorianCalendar();
		txtAno.setVlrInteger( hoje.get( Calendar.YEAR ) );
		// The period defaults to the first day of the current month through today.
		GregorianCalendar ini = new GregorianCalendar( hoje.get( Calendar.YEAR ), hoje.get( Calendar.MONTH ), 1 );
		txtDataIni.setVlrDate( ini.getTime() );
		txtDataFim.setVlrDate( hoje.getTime() );

		adic( new JLabelPad( "Relatório" ), 7, 0, 200, 15 );
		adic( cbRel, 7, 18, 555, 20 );

		adic( new JLabelPad( "Mês" ), 7, 45, 100, 15 );
		adic( cbMes, 7, 63, 170, 20 );

		adic( new JLabelPad( "Ano" ), 185, 45, 100, 15 );
		adic( txtAno, 185, 63, 90, 20 );

		adic( new JLabelPad( "Período - de" ), 285, 45, 100, 15 );
		adic( txtDataIni, 285, 63, 120, 20 );
		adic( new JLabelPad( "até" ), 413, 45, 100, 15 );
		adic( txtDataFim, 413, 63, 120, 20 );

		adic( new JLabelPad( "Movimento" ), 7, 90, 150, 15 );
		adic( cbMov, 7, 108, 270, 20 );

		adic( new JLabelPad( "Situação das férias" ), 285, 90, 200, 15 );
		adic( cbSitFerias, 285, 108, 278, 20 );

		adic( new JLabelPad( "Departamento (opcional)" ), 7, 135, 200, 15 );
		adic( txtCodDep, 7, 153, 60, 20 );
		adic( txtDescDep, 70, 153, 493, 20 );

		adic( cbAbertas, 7, 182, 540, 20 );

		adic( new JLabelPad( "Impressão" ), 7, 210, 100, 15 );
		adic( rgTipo, 7, 228, 256, 28 );
	}

	// habilita só os campos que o relatório escolhido usa
	private void ajustaCampos() {

		String id = cbRel.getVlrString();
		boolean aniv = "ANIV".equals( id );
		boolean adm = "ADMDEM".equals( id );
		boolean esc = "ESCALA".equals( id );
		boolean pag = "SALPAGOS".equals( id );
		boolean fam = "SALFAM".equals( id );

		// The department field and the output type are never disabled. Any id not tested here
		// leaves month, year, period, movement, vacation status and the open-payroll box all
		// disabled.
		cbMes.setEnabled( aniv || fam );
		txtAno.setEnabled( aniv || pag || fam );
		txtDataIni.setEnabled( adm );
		txtDataFim.setEnabled( adm );
		cbMov.setEnabled( adm );
		cbSitFerias.setEnabled( esc );
		cbAbertas.setEnabled( pag || fam );
	}

	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		// Without this, lcDep cannot resolve the department description.
		lcDep.setConexao( cn );
	}

	@Override
	public void imprimir( boolean bVisualizar ) {

		String id = cbRel.getVlrString();

		// Every control is copied whatever its enabled state, so disabled controls still supply
		// their current values.
		RelAux.Filtro f = new RelAux.Filtro();
		f.codEmp = Aplicativo.iCodEmp;
		f.codFilial = ListaCampos.getMasterFilial( "RHCOLABORADOR" );
		// An empty or zero department means no department filter.
		f.codDep = ( txtCodDep.getVlrInteger() != null )
				&& ( txtCodDep.getVlrInteger().intValue() != 0 ) ? txtCodDep.getVlrInteger() : null;
		f.mes = Integer.valueOf( cbMes.getVlrString() );
		f.ano = txtAno.getVlrInteger();
		f.movimento = cbMov.getVlrString();
		f.situacaoFerias = cbSitFerias.getVlrString();
		f.abertas = "S".equals( cbAbertas.getVlrString() );

		// validações por relatório
		boolean precisaAno = "SALPAGOS".equals( id ) || "SALFAM".equals( id );
		// The year is checked only for SALPAGOS and SALFAM and must lie between 1990 and 2100.
		// ANIV also reads the year but skips this check.
		if ( precisaAno && ( ( f.ano == null ) || ( f.ano.intValue() < 1990 ) || ( f.ano.intValue() > 2100 ) ) ) {
			Funcoes.mensagemInforma( this, "Informe o ano (4 dígitos)." );
			txtAno.requestFocus();
			return;
		}
		// Salário-família needs a single month, so "0" (all months) is refused here.
		if ( "SALFAM".equals( id ) && ( f.mes.intValue() == 0 ) ) {
			Funcoes.mensagemInforma( this, "Escolha o mês do salário-família." );
			cbMes.requestFocus();
			return;
		}
		if ( "ADMDEM".equals( id ) ) {
			if ( ( txtDataIni.getVlrDate() == null ) || ( txtDataFim.getVlrDate() == null ) ) {
				Funcoes.mensagemInforma( this, "Informe o período (data inicial e final)." );
				txtDataIni.requestFocus();
				return;
			}
			// The dates are set on the filter only for ADMDEM, after both are known to be present.
			f.ini = txtDataIni.getVlrDate();
			f.fim = txtDataFim.getVlrDate();
			if ( f.fim.before( f.ini ) ) {
				Funcoes.mensagemInforma( this, "A data final é anterior à inicial." );
				txtDataFim.requestFocus();
				return;
			}
		}

		RelAux.Tabela t;
		try {
			t = RelAux.monta( con, id, f );
			// Ends the read transaction when auto-commit is off.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao montar o relatório!\n" + err.getMessage(), true, con, err );
			return;
		}
		// A table with at most one row is treated as having no data to print.
		if ( t.linhas.size() <= 1 ) {
			Funcoes.mensagemInforma( this, "Não há dados para o filtro informado." );
			return;
		}

		// Header data comes from the current branch, while the filter uses the master branch of
		// RHCOLABORADOR.
		String[] emp = dadosEmpresa();

		if ( "T".equals( rgTipo.getVlrString() ) ) {
			imprimirTexto( bVisualizar, t, emp );
		}
		else {
			imprimirGrafico( bVisualizar, t, emp, id );
		}
	}

	// razão social e CNPJ formatado da filial corrente
	private String[] dadosEmpresa() {

		String razao = "";
		String cnpj = "";
		try {
			PreparedStatement ps = con.prepareStatement(
					"SELECT RAZFILIAL, CNPJFILIAL FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				razao = rs.getString( 1 ) == null ? "" : rs.getString( 1 ).trim();
				String c = rs.getString( 2 ) == null ? "" : rs.getString( 2 ).trim();
				cnpj = c.length() == 14 ? Funcoes.setMascara( c, "##.###.###/####-##" ) : c;
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
		}
		return new String[] { razao, cnpj };
	}

	private void imprimirGrafico( boolean bVisualizar, RelAux.Tabela t, String[] emp, String id ) {

		String modelo = null;
		int i = 0;
		// Finds the position of id in especificacoes() and takes the Jasper name at the same
		// position in MODELOS. For example, the third specification selects grhAuxCargos.
		for ( RelAux.Especificacao e : RelAux.especificacoes() ) {
			if ( e.id.equals( id ) ) {
				modelo = MODELOS[ i ];
			}
			i++;
		}

		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put( "CNPJEMP", emp[ 1 ] );
		// The subtitle comes from the table built by RelAux.monta, and the window title from its
		// specification.
		hParam.put( "SUBTITULO", t.subtitulo );

		try {
			ResultSet rs = RelAux.linhas( t );
			EPrinterJob dlGr = new EPrinterJob( "relatorios/" + modelo + ".jasper", t.esp.titulo, "", rs, hParam, this );
			if ( bVisualizar ) {
				dlGr.setVisible( true );
			}
			else {
				// Passing true makes JasperPrintManager show the print dialog before printing.
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro na geração do relatório!\n" + e.getMessage(), true, con, e );
		}
	}

	private void imprimirTexto( boolean bVisualizar, RelAux.Tabela t, String[] emp ) {

		ImprimeOS imp = new ImprimeOS( "", con );
		imp.montaCab();
		imp.setSemAcento( true );
		// The title has its accents removed to match setSemAcento above.
		imp.setTitulo( PontoTexto.semAcento( t.esp.titulo ) );
		imp.limpaPags();

		// The company name and CNPJ are passed as read. RelAuxTexto writes the pages through the
		// ImprimeOS wrapper.
		new RelAuxTexto().imprime( new FolhaTexto.SaidaImprimeOS( imp ), t, emp[ 0 ], emp[ 1 ] );

		imp.eject();
		// Recording is closed before the result is previewed or printed.
		imp.fechaGravacao();

		if ( bVisualizar ) {
			imp.preview( this );
		}
		else {
			imp.print();
		}
	}
}
