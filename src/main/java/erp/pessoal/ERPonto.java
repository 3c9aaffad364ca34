/*
 * Builds the time-card report for a chosen period and, optionally, one collaborator. imprimir
 * validates the period through periodo and loads the per-collaborator data with
 * PontoEspelho.carrega. It then reads the branch name and CNPJ and passes everything to either a
 * JasperReports layout or a plain-text writer, as chosen in the radio group. The lcColab lookup
 * needs the connection from setConexao before the registration field can show a name. The
 * constructor fills the period with the whole previous month.
 */
package erp.pessoal;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.ImprimeOS;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JRadioGroup;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;

/**
 * Relatório de Ponto: imprime o cartão de ponto dos colaboradores do
 * período informado, em gráfico (grhPonto.jasper) ou texto (ImprimeOS).
 */
public class ERPonto extends ERelatorio {

	private static final long serialVersionUID = 1L;

	/**
	 * Longest allowed period in days, counting both ends. Any three consecutive calendar months
	 * total at most 92 days, so they always fit.
	 */
	private static final int MAX_DIAS = 93;

	/**
	 * Registration number. Empty or zero means every collaborator. As a foreign key it fills
	 * txtNomeColab through lcColab.
	 */
	private final JTextFieldPad txtCodColab = new JTextFieldPad(
			JTextFieldPad.TP_INTEGER, 8, 0 );
	private final JTextFieldFK txtNomeColab = new JTextFieldFK(
			JTextFieldPad.TP_STRING, 60, 0 );
	private final JTextFieldPad txtDataini = new JTextFieldPad(
			JTextFieldPad.TP_DATE, 10, 0 );
	private final JTextFieldPad txtDatafim = new JTextFieldPad(
			JTextFieldPad.TP_DATE, 10, 0 );
	/**
	 * Holds "G" for the Jasper layout or "T" for text output. It stays null until montaTela builds
	 * it.
	 */
	private JRadioGroup<String, String> rgTipo = null;

	private final ListaCampos lcColab = new ListaCampos( this );

	public ERPonto() {

		setTitulo( "Relatório de Ponto" );
		setAtribos( 50, 50, 420, 270 );

		montaListaCampos();
		montaTela();

		// padrão: mês anterior
		Calendar c = new GregorianCalendar();
		// The month is stepped back before day 1 is forced, because add keeps the day inside the
		// shorter month. For any day in March, this gives the 1st of February here and then the
		// 28th or 29th for the end date.
		c.add( Calendar.MONTH, -1 );
		c.set( Calendar.DAY_OF_MONTH, 1 );
		txtDataini.setVlrDate( c.getTime() );
		c.set( Calendar.DAY_OF_MONTH, c.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		txtDatafim.setVlrDate( c.getTime() );
	}

	private void montaTela() {

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		JLabelPad lbPeriodo = new JLabelPad( "Período:", SwingConstants.CENTER );
		lbPeriodo.setOpaque( true );

		txtDataini.setRequerido( true );
		txtDatafim.setRequerido( true );

		adic( lbPeriodo, 7, 1, 80, 20 );
		adic( lbLinha, 5, 10, 395, 45 );
		adic( new JLabelPad( "De:" ), 10, 25, 30, 20 );
		adic( txtDataini, 40, 25, 120, 20 );
		adic( new JLabelPad( "Até:" ), 190, 25, 37, 20 );
		adic( txtDatafim, 230, 25, 120, 20 );

		adic( new JLabelPad( "Matrícula (vazio = todos)" ), 7, 60, 200, 20 );
		adic( txtCodColab, 7, 80, 80, 20 );
		adic( new JLabelPad( "Nome do Colaborador" ), 90, 60, 250, 20 );
		adic( txtNomeColab, 90, 80, 310, 20 );

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Gráfico" );
		vLabs.addElement( "Texto" );
		vVals.addElement( "G" );
		vVals.addElement( "T" );
		// One row with two columns. Each label pairs with the value at the same position.
		rgTipo = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		rgTipo.setVlrString( "G" );
		adic( rgTipo, 7, 115, 393, 30 );
	}

	private void montaListaCampos() {

		// The registration number is the key that is looked up. The name is only displayed.
		lcColab.add( new GuardaCampo( txtCodColab, "MatColab", "Matrícula", ListaCampos.DB_PK, false ) );
		lcColab.add( new GuardaCampo( txtNomeColab, "NomeColab", "Nome do Colaborador", ListaCampos.DB_SI, false ) );
		txtCodColab.setTabelaExterna( lcColab );
		txtCodColab.setNomeCampo( "MatColab" );
		txtCodColab.setFK( true );
		lcColab.setReadOnly( true );
		// Builds the read-only lookup query from the two fields registered above.
		lcColab.montaSql( false, "COLABORADOR", "RH" );
	}

	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		// Without this, lcColab has no connection and cannot fetch the collaborator's name.
		lcColab.setConexao( cn );
	}

	// período validado e máximo de MAX_DIAS dias
	private Date[] periodo() {

		// Returns null after warning the user and focusing the field at fault, so callers only
		// check for null. Otherwise it returns the start and end as SQL dates.
		if ( ( txtDataini.getVlrDate() == null ) || ( txtDatafim.getVlrDate() == null ) ) {
			Funcoes.mensagemInforma( this, "Informe o período (data inicial e final)." );
			txtDataini.requestFocus();
			return null;
		}
		Date ini = Funcoes.dateToSQLDate( txtDataini.getVlrDate() );
		Date fim = Funcoes.dateToSQLDate( txtDatafim.getVlrDate() );
		if ( fim.before( ini ) ) {
			Funcoes.mensagemInforma( this, "A data final é anterior à inicial." );
			txtDatafim.requestFocus();
			return null;
		}
		// Counts days inclusively. Equal start and end give 0 + 1 = 1, and the 1st to the 31st of
		// a month give 30 + 1 = 31, both within MAX_DIAS.
		long dias = ( ( fim.getTime() - ini.getTime() ) / ( 86400000L ) ) + 1;
		if ( dias > MAX_DIAS ) {
			Funcoes.mensagemInforma( this, "O período pode ter no máximo " + MAX_DIAS + " dias (3 meses)." );
			txtDatafim.requestFocus();
			return null;
		}
		return new Date[] { ini, fim };
	}

	@Override
	public void imprimir( boolean bVisualizar ) {

		Date[] per = periodo();
		if ( per == null ) {
			return;
		}

		// Zero counts as empty, so a null mat loads every collaborator.
		Integer mat = ( txtCodColab.getVlrInteger() != null )
				&& ( txtCodColab.getVlrInteger().intValue() != 0 ) ? txtCodColab.getVlrInteger() : null;

		List<PontoEspelho.ColabPonto> lista;
		try {
			// Collaborators come from the master branch of RHCOLABORADOR, while dadosEmpresa reads
			// the current branch for the header.
			lista = PontoEspelho.carrega( con, Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "RHCOLABORADOR" ), per[ 0 ], per[ 1 ], mat );
			// Ends the read transaction when auto-commit is off.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao carregar o ponto!\n" + err.getMessage(), true, con, err );
			return;
		}
		if ( lista.isEmpty() ) {
			Funcoes.mensagemInforma( this, "Não há colaboradores para o período e filtro informados." );
			return;
		}

		// Header text in the form "start a end", with each date formatted by PontoEspelho.data.
		String periodo = PontoEspelho.data( per[ 0 ] ) + " a " + PontoEspelho.data( per[ 1 ] );
		String[] emp = dadosEmpresa();

		if ( "T".equals( rgTipo.getVlrString() ) ) {
			imprimirTexto( bVisualizar, lista, emp, periodo );
		}
		else {
			imprimirGrafico( bVisualizar, lista, emp, periodo );
		}
	}

	// razão social e CNPJ formatado da filial corrente
	private String[] dadosEmpresa() {

		// Both values fall back to empty strings when no row is found or the query fails. A
		// failure is only printed, not shown to the user.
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
				// Only a 14-character value is masked, so 11222333000181 becomes
				// 11.222.333/0001-81. Any other length is shown as stored.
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

	private void imprimirGrafico( boolean bVisualizar, List<PontoEspelho.ColabPonto> lista, String[] emp, String periodo ) {

		HashMap<String, Object> hParam = new HashMap<String, Object>();
		// Only the CNPJ and the period are passed as parameters. The rows themselves come from
		// PontoEspelho.linhas.
		hParam.put( "CNPJEMP", emp[ 1 ] );
		hParam.put( "PERIODO", periodo );

		try {
			ResultSet rs = PontoEspelho.linhas( lista );
			EPrinterJob dlGr = new EPrinterJob( "relatorios/grhPonto.jasper", "CARTÃO DE PONTO", "", rs, hParam, this );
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

	private void imprimirTexto( boolean bVisualizar, List<PontoEspelho.ColabPonto> lista, String[] emp, String periodo ) {

		ImprimeOS imp = new ImprimeOS( "", con );
		// The header, accent removal and title are set and the pages cleared before any content is
		// written.
		imp.montaCab();
		imp.setSemAcento( true );
		imp.setTitulo( "CARTAO DE PONTO - " + periodo );
		imp.limpaPags();

		// The company name has its accents removed to match the accent-free output set above.
		new PontoTexto().imprime( new FolhaTexto.SaidaImprimeOS( imp ), lista, PontoTexto.semAcento( emp[ 0 ] ), emp[ 1 ], periodo );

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
