/*
 * Reads the audit log (SGAUDITORIA) for service orders, their items and clients within a date
 * range, and shows the result in a table that can also be printed or exported. montaLinhas runs
 * the pipeline: fetch events, fill in missing order numbers on items, flag duplicate
 * database/screen records, optionally flag automatic total recalculations, then turn the survivors
 * into display rows. Each deletion is grouped into a single summarised row. Client and user names
 * are looked up, and the screen filters are applied before sorting newest first. executar stores
 * the rows in ultimas and fills the table; imprimir reads ultimas and refuses to run while the
 * table is empty. The client filter state (codCliSel, somenteLista) is changed only through the
 * client selection dialog.
 */
package erp.gestao;

import erp.base.RsTabela;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.GuardaCampo;
import org.elsatia.componentes.JCheckBoxPad;
import org.elsatia.componentes.JComboBoxPad;
import org.elsatia.componentes.JLabelPad;
import org.elsatia.componentes.JPanelPad;
import org.elsatia.componentes.JTextFieldFK;
import org.elsatia.componentes.JTextFieldPad;
import org.elsatia.componentes.ListaCampos;
import org.elsatia.componentes.Tabela;

/**
 * Consulta de Ordens de Serviço gravadas no log de auditoria do próprio
 * sistema (SGAUDITORIA). Traduz os campos para nomes legíveis, mostra nomes
 * de usuários e clientes e distingue excluídos, editados e cadastrados.
 */

public class EConsAuditoriaOS extends ERelatorio implements ActionListener, FocusListener {

	private static final long serialVersionUID = 1L;

	private static final String TAB_OS = "VDORDSERVICO";
	private static final String TAB_ITEM = "VDITORDSERVICO";
	private static final String TAB_CLI = "VDCLIENTE";

	/**
	 * Window in seconds within which two log rows count as the same fact. completaOSDosItens scans
	 * from −5 to +5 seconds (11 seconds in all), and descartaRepetidos accepts a difference of at
	 * most 5.
	 */
	private static final int SEG_MESMO_FATO = 5;

	/**
	 * Maximum distance in seconds between an item event and a change to an order total for that
	 * change to be flagged as an automatic recalculation.
	 */
	private static final int SEG_RECALCULO = 10;

	private JPanelPad pnCli = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Fixed-size header panel holding every filter field; the result table fills the rest of
	 * pnCli.
	 */
	private JPanelPad pinCab = new JPanelPad( 900, 105 );

	private JTextFieldPad txtDataini = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Built in the constructor because it needs the label and value vectors.
	 */
	private JComboBoxPad cbEvento = null;

	/**
	 * Foreign key into lcUsuario; focusLost loads the matching name into txtNomeUsu.
	 */
	private JTextFieldPad txtIdUsu = new JTextFieldPad( JTextFieldPad.TP_STRING, 8, 0 );

	private JTextFieldFK txtNomeUsu = new JTextFieldFK( JTextFieldPad.TP_STRING, 40, 0 );

	/**
	 * Order-number filter; montaLinhas applies it only when its value is positive.
	 */
	private JTextFieldPad txtCodOS = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JCheckBoxPad cbOS = new JCheckBoxPad( "Ordens de serviço", "S", "N" );

	private JCheckBoxPad cbItens = new JCheckBoxPad( "Itens das O.S.", "S", "N" );

	private JCheckBoxPad cbClientes = new JCheckBoxPad( "Cadastro de clientes", "S", "N" );

	/**
	 * Checked by default; while it holds "S", montaLinhas calls descartaTotaisRecalculados.
	 */
	private JCheckBoxPad cbSemRecalculo = new JCheckBoxPad( "Ocultar totais da O.S. recalculados automaticamente", "S", "N" );

	private JButton btClientes = new JButton( "Clientes...", Icone.novo( "btPesquisa.gif" ) );

	private JLabelPad lbClientes = new JLabelPad( "Todos os clientes" );

	private JButton btExec = new JButton( Icone.novo( "btExecuta.gif" ) );

	/**
	 * Shows the row count after each executar.
	 */
	private JLabelPad lbQtd = new JLabelPad( "" );

	private Tabela tab = new Tabela();

	private JScrollPane spnTab = new JScrollPane( tab );

	private ListaCampos lcUsuario = new ListaCampos( this );

	private Container cTela = null;

	/**
	 * Client codes chosen in DLSelClientes. An empty list disables the client filter; otherwise
	 * somenteLista decides whether these clients are the only ones kept or the ones removed.
	 */
	private List<Integer> codCliSel = new ArrayList<Integer>();

	/**
	 * True keeps only the listed clients, false keeps everyone except them; textoClientes builds
	 * its label text from this flag.
	 */
	private boolean somenteLista = true;

	/** Estrutura única de leitura do log. */
	private static class Evento {

		/**
		 * Log code; it orders the events and is the only key used to match deletions, items and
		 * sorting.
		 */
		long codLog;

		String tabela;

		String operacao;

		String campo;

		String anterior;

		String novo;

		String usuario;

		String tela;

		Date data;

		Time hora;

		/**
		 * Date and time of day folded into one second count, so nearness between two events is a
		 * plain subtraction.
		 */
		long segundos;

		/**
		 * Order, item and client codes parsed from the recorded primary key; each is 0 when the
		 * key lacks that column.
		 */
		int codOs;

		int codItOs;

		int codCli;

		/**
		 * Set by the cleanup passes; montaLinhas skips flagged events.
		 */
		boolean descartado;

		/**
		 * Identity of "same record, same operation", e.g. "VDITORDSERVICO|U|155|2|0".
		 * descartaRepetidos matches on it, and montaLinhas extends it with date and seconds to
		 * group deletions.
		 */
		String chaveNorm() {
			return tabela + "|" + operacao + "|" + codOs + "|" + codItOs + "|" + codCli;
		}

	}

	/** Uma linha do relatório (um fato ou uma exclusão agrupada). */
	private static class Linha {

		long codLog;

		Date data;

		/**
		 * Date text, a space, then the time; executar takes everything after the first space for
		 * the Hora column, and imprimir prints the whole string.
		 */
		String dataHora;

		String usuario;

		String evento;

		String operacao;

		String tipo;

		String tabela;

		int codOs;

		int codItOs;

		int codCli;

		/**
		 * Starts empty or holds a name recorded in the log; textoCliente later replaces it with
		 * the final "code - name" text.
		 */
		String cliente = "";

		String campo = "";

		String anterior = "";

		String novo = "";

		/**
		 * Filled only for deletion groups, with the summary from detalheExclusao plus any
		 * deleted-item total.
		 */
		String detalhe = "";

		/**
		 * Raw user id kept for the user filter, while usuario holds the display text.
		 */
		String idUsuario;

	}

	/** Registro de O.S. excluída, usado para descobrir o cliente e somar os itens apagados. */
	private static class ExclusaoOS {

		/**
		 * Log code of the CODCLI row of this deletion. Lines use it to find the next deletion of
		 * their order, and somaItensExcluidos uses it to bound the item window.
		 */
		long codLog;

		int codCli;

		/**
		 * Taken from the RAZCLI row that follows the CODCLI row in log order.
		 */
		String razCli = "";

	}

	/**
	 * Sizes the window from the main screen, then builds the event combo, user lookup, result
	 * table and header layout, and sets a 30-day default period.
	 */
	public EConsAuditoriaOS() {

		Dimension size = Aplicativo.telaPrincipal.getSize();

		size.height = size.height - 9;
		size.width = size.width - 9;

		setAtribos( 0, 0, size.width - 11, size.height - 125 );

		setTitulo( "Auditoria de Ordem de Serviço" );

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();

		// Combo values drive the event filter in montaLinhas: "ED" drops only inclusions; "D", "U"
		// and "I" keep only that operation; "T" drops nothing.
		vLabs.addElement( "Exclusões e alterações" );
		vVals.addElement( "ED" );
		vLabs.addElement( "Somente exclusões" );
		vVals.addElement( "D" );
		vLabs.addElement( "Somente alterações" );
		vVals.addElement( "U" );
		vLabs.addElement( "Somente inclusões" );
		vVals.addElement( "I" );
		vLabs.addElement( "Todos os eventos" );
		vVals.addElement( "T" );

		cbEvento = new JComboBoxPad( vLabs, vVals, JComboBoxPad.TP_STRING, 2, 0 );
		cbEvento.setVlrString( "ED" );

		txtDataini.setRequerido( true );
		txtDatafim.setRequerido( true );

		// Read-only lookup keyed by IDUSU that brings NOMEUSU into txtNomeUsu; the load itself is
		// triggered in focusLost.
		lcUsuario.add( new GuardaCampo( txtIdUsu, "IDUSU", "ID Usuário", ListaCampos.DB_PK, false ) );
		lcUsuario.add( new GuardaCampo( txtNomeUsu, "NOMEUSU", "Nome do Usuário", ListaCampos.DB_SI, false ) );
		lcUsuario.montaSql( false, "USUARIO", "SG" );
		lcUsuario.setReadOnly( true );
		txtIdUsu.setTabelaExterna( lcUsuario );
		txtIdUsu.setFK( true );
		txtIdUsu.setNomeCampo( "IDUSU" );

		cbOS.setVlrString( "S" );
		cbItens.setVlrString( "S" );
		cbClientes.setVlrString( "S" );
		cbSemRecalculo.setVlrString( "S" );

		// Column order must match the order in which executar adds values to each row vector: 12
		// columns, from Data to Detalhes.
		tab.adicColuna( "Data" );
		tab.adicColuna( "Hora" );
		tab.adicColuna( "Usuário" );
		tab.adicColuna( "Evento" );
		tab.adicColuna( "Tipo" );
		tab.adicColuna( "O.S." );
		tab.adicColuna( "Item" );
		tab.adicColuna( "Cliente" );
		tab.adicColuna( "Campo" );
		tab.adicColuna( "Valor anterior" );
		tab.adicColuna( "Valor novo" );
		tab.adicColuna( "Detalhes" );

		tab.setTamColuna( 75, 0 );
		tab.setTamColuna( 60, 1 );
		tab.setTamColuna( 150, 2 );
		tab.setTamColuna( 70, 3 );
		tab.setTamColuna( 80, 4 );
		tab.setTamColuna( 50, 5 );
		tab.setTamColuna( 40, 6 );
		tab.setTamColuna( 220, 7 );
		tab.setTamColuna( 150, 8 );
		tab.setTamColuna( 130, 9 );
		tab.setTamColuna( 130, 10 );
		tab.setTamColuna( 500, 11 );

		cTela = getTela();

		cTela.add( pnCli, BorderLayout.CENTER );
		pnCli.add( pinCab, BorderLayout.NORTH );
		pnCli.add( spnTab, BorderLayout.CENTER );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		setPainel( pinCab );

		adic( new JLabelPad( "Período" ), 7, 5, 100, 20 );
		adic( txtDataini, 7, 25, 100, 20 );
		adic( new JLabelPad( "até" ), 110, 5, 100, 20 );
		adic( txtDatafim, 110, 25, 100, 20 );
		adic( new JLabelPad( "Eventos" ), 223, 5, 190, 20 );
		adic( cbEvento, 223, 25, 190, 20 );
		adic( new JLabelPad( "ID Usuário" ), 426, 5, 80, 20 );
		adic( txtIdUsu, 426, 25, 80, 20 );
		adic( new JLabelPad( "Nome do Usuário" ), 509, 5, 200, 20 );
		adic( txtNomeUsu, 509, 25, 200, 20 );
		adic( new JLabelPad( "Nº O.S." ), 722, 5, 70, 20 );
		adic( txtCodOS, 722, 25, 70, 20 );
		adic( btExec, 805, 15, 30, 30 );
		btExec.setToolTipText( "Executa consulta." );
		adic( cbOS, 7, 52, 140, 20 );
		adic( cbItens, 150, 52, 125, 20 );
		adic( cbClientes, 278, 52, 160, 20 );
		adic( btClientes, 445, 50, 120, 24 );
		adic( lbClientes, 572, 52, 400, 20 );
		adic( cbSemRecalculo, 7, 76, 400, 20 );
		adic( lbQtd, 445, 76, 400, 20 );

		btClientes.setToolTipText( "Escolher os clientes que entram (ou ficam de fora) do relatório" );

		// btExcel is inherited; actionPerformed tells it apart by event source and then forwards
		// every event to the superclass.
		btExec.addActionListener( this );
		btExcel.addActionListener( this );
		btClientes.addActionListener( this );
		txtIdUsu.addFocusListener( this );

		setGerarExcel();

		// End of period is today; the start is set by subtracting 30 from the day of month. A
		// lenient Calendar rolls negative days back into earlier months, e.g. day 10 becomes −20,
		// which lands 30 days earlier.
		Calendar cPeriodo = Calendar.getInstance();
		txtDatafim.setVlrDate( cPeriodo.getTime() );
		cPeriodo.set( Calendar.DAY_OF_MONTH, cPeriodo.get( Calendar.DAY_OF_MONTH ) - 30 );
		txtDataini.setVlrDate( cPeriodo.getTime() );

	}

	/**
	 * Any parse failure, including null or blank text, yields 0, which the rest of the code reads
	 * as "unknown".
	 */
	private static int paraInt( String s ) {

		try {
			return Integer.parseInt( s.trim() );
		} catch ( Exception e ) {
			return 0;
		}

	}

	/** Interpreta a chave gravada no log, p.ex.: "CODOS=155 AND CODITOS=2;". */
	private static HashMap<String, String> lerChave( String chave ) {

		HashMap<String, String> m = new HashMap<String, String>();

		if ( chave == null ) {
			return m;
		}

		String s = chave.replace( ';', ' ' ).replace( " AND ", " " );

		String[] partes = s.split( " " );

		for ( int i = 0; i < partes.length; i++ ) {

			String p = partes[ i ].trim();

			int iIgual = p.indexOf( '=' );

			if ( iIgual > 0 ) {
				m.put( p.substring( 0, iIgual ).trim().toUpperCase(), p.substring( iIgual + 1 ).trim() );
			}

		}

		return m;

	}

	/**
	 * Parses the "hh:mm:ss" text of the time; for example 14:05:30 gives 14·3600 + 5·60 + 30 =
	 * 50730. A null time counts as 0.
	 */
	private static long segundosDoDia( Time hora ) {

		if ( hora == null ) {
			return 0;
		}

		String[] p = hora.toString().split( ":" );

		return ( Integer.parseInt( p[ 0 ] ) * 3600L ) + ( Integer.parseInt( p[ 1 ] ) * 60L )
				+ ( p.length > 2 ? Integer.parseInt( p[ 2 ] ) : 0 );

	}

	/**
	 * Maps one SGAUDITORIA row to an Evento. CAMPO is upper-cased and blank when null, user and
	 * screen become "" when null, and the old and new values are kept raw (possibly null).
	 */
	private Evento lerEvento( ResultSet rs ) throws SQLException {

		Evento e = new Evento();

		e.codLog = rs.getLong( "CODLOG" );
		e.tabela = rs.getString( "NOMETABELA" ).trim();
		e.operacao = rs.getString( "OPERACAO" ).trim();
		String sCampo = rs.getString( "CAMPO" );
		e.campo = ( sCampo == null ? "" : sCampo.trim().toUpperCase() );
		e.anterior = rs.getString( "VALORANTERIOR" );
		e.novo = rs.getString( "VALORNOVO" );
		String sUsu = rs.getString( "IDUSUARIO" );
		e.usuario = ( sUsu == null ? "" : sUsu.trim() );
		String sTela = rs.getString( "TELA" );
		e.tela = ( sTela == null ? "" : sTela.trim() );

		e.data = rs.getDate( "DTINS" );
		e.hora = rs.getTime( "HINS" );

		// Only differences between these values are used, so the absolute base of the date
		// milliseconds does not matter.
		e.segundos = ( e.data == null ? 0 : e.data.getTime() / 1000 ) + segundosDoDia( e.hora );

		HashMap<String, String> chave = lerChave( rs.getString( "CHAVEPRIMARIA" ) );

		e.codOs = paraInt( chave.containsKey( "CODOS" ) ? chave.get( "CODOS" ) : "0" );
		e.codItOs = paraInt( chave.containsKey( "CODITOS" ) ? chave.get( "CODITOS" ) : "0" );
		e.codCli = paraInt( chave.containsKey( "CODCLI" ) ? chave.get( "CODCLI" ) : "0" );

		return e;

	}

	/**
	 * Events of the period for the three audited tables. Ordered by CODLOG, so the list is in log
	 * order for the passes that follow.
	 */
	private List<Evento> buscaEventos() throws SQLException {

		List<Evento> lista = new ArrayList<Evento>();

		PreparedStatement ps = con.prepareStatement( "SELECT CODLOG, NOMETABELA, OPERACAO, CHAVEPRIMARIA, CAMPO, "
			+ "VALORANTERIOR, VALORNOVO, IDUSUARIO, TELA, DTINS, HINS FROM SGAUDITORIA "
			+ "WHERE CODEMP=? AND CODFILIAL=? AND DTINS BETWEEN ? AND ? "
			+ "AND NOMETABELA IN ('VDORDSERVICO','VDITORDSERVICO','VDCLIENTE') "
			+ "ORDER BY CODLOG" );

		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "SGAUDITORIA" ) );
		ps.setDate( 3, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
		ps.setDate( 4, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );

		ResultSet rs = ps.executeQuery();

		while ( rs.next() ) {
			lista.add( lerEvento( rs ) );
		}

		rs.close();
		ps.close();

		return lista;

	}

	/** Mapa codOs -> lista ordenada de exclusões da O.S. (CODCLI com o nome vem em seguida). */
	private HashMap<Integer, List<ExclusaoOS>> buscaExclusoesOS() throws SQLException {

		HashMap<Integer, List<ExclusaoOS>> m = new HashMap<Integer, List<ExclusaoOS>>();

		PreparedStatement ps = con.prepareStatement( "SELECT CODLOG, NOMETABELA, OPERACAO, CHAVEPRIMARIA, CAMPO, "
			+ "VALORANTERIOR, VALORNOVO, IDUSUARIO, TELA, DTINS, HINS FROM SGAUDITORIA "
			+ "WHERE CODEMP=? AND CODFILIAL=? AND NOMETABELA='VDORDSERVICO' AND OPERACAO='D' "
			+ "AND CAMPO IN ('CODCLI','RAZCLI') ORDER BY CODLOG" );

		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "SGAUDITORIA" ) );

		ResultSet rs = ps.executeQuery();

		while ( rs.next() ) {

			Evento e = lerEvento( rs );

			List<ExclusaoOS> l = m.get( e.codOs );

			if ( l == null ) {
				l = new ArrayList<ExclusaoOS>();
				m.put( e.codOs, l );
			}

			if ( "CODCLI".equals( e.campo ) ) {
				ExclusaoOS x = new ExclusaoOS();
				x.codLog = e.codLog;
				// The client code is the value the field held before deletion.
				x.codCli = paraInt( e.anterior == null ? "0" : e.anterior );
				l.add( x );
			}
			else if ( l.size() > 0 ) {
				l.get( l.size() - 1 ).razCli = ( e.anterior == null ? "" : e.anterior.trim() );
			}

		}

		rs.close();
		ps.close();

		return m;

	}

	/** Itens excluídos (operação D do VLRLIQITOS), agrupados pela O.S. a que pertenciam. */
	private HashMap<Integer, List<long[]>> buscaItensExcluidos( HashMap<Long, BigDecimal> valores ) throws SQLException {

		HashMap<Integer, List<long[]>> m = new HashMap<Integer, List<long[]>>();

		PreparedStatement ps = con.prepareStatement( "SELECT CODLOG, NOMETABELA, OPERACAO, CHAVEPRIMARIA, CAMPO, "
			+ "VALORANTERIOR, VALORNOVO, IDUSUARIO, TELA, DTINS, HINS FROM SGAUDITORIA "
			+ "WHERE CODEMP=? AND CODFILIAL=? AND NOMETABELA='VDITORDSERVICO' AND OPERACAO='D' "
			+ "AND CAMPO='VLRLIQITOS' ORDER BY CODLOG" );

		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "SGAUDITORIA" ) );

		ResultSet rs = ps.executeQuery();

		while ( rs.next() ) {

			Evento e = lerEvento( rs );

			List<long[]> l = m.get( e.codOs );

			if ( l == null ) {
				l = new ArrayList<long[]>();
				m.put( e.codOs, l );
			}

			l.add( new long[]{ e.codLog } );

			try {
				valores.put( e.codLog, new BigDecimal( e.anterior.trim().replace( ',', '.' ) ) );
			} catch ( Exception err ) {
				// A null or unparsable old value counts as zero, so sums never fail.
				valores.put( e.codLog, BigDecimal.ZERO );
			}

		}

		rs.close();
		ps.close();

		return m;

	}

	/** Descobre, no cadastro atual, o cliente das O.S. citadas e o nome dele. */
	private void buscaClientesDasOS( HashSet<Integer> osCitadas, HashMap<Integer, Integer> cliDaOs,
			HashMap<Integer, String> nomeCli ) throws SQLException {

		List<Integer> lista = new ArrayList<Integer>( osCitadas );

		for ( int ini = 0; ini < lista.size(); ini += 400 ) {

			int fim = Math.min( ini + 400, lista.size() );

			StringBuffer sIn = new StringBuffer();

			for ( int i = ini; i < fim; i++ ) {
				sIn.append( ( i > ini ? "," : "" ) ).append( lista.get( i ).intValue() );
			}

			PreparedStatement ps = con.prepareStatement(
				"SELECT O.CODOS, O.CODCLI, C.RAZCLI FROM VDORDSERVICO O "
					+ "LEFT JOIN VDCLIENTE C ON C.CODEMP=O.CODEMPCL AND C.CODFILIAL=O.CODFILIALCL AND C.CODCLI=O.CODCLI "
					+ "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.CODOS IN (" + sIn + ")" );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {

				// A NULL CODCLI is read as 0 by getInt, which later counts as "no client".
				cliDaOs.put( rs.getInt( "CODOS" ), rs.getInt( "CODCLI" ) );

				if ( rs.getString( "RAZCLI" ) != null ) {
					nomeCli.put( rs.getInt( "CODCLI" ), rs.getString( "RAZCLI" ).trim() );
				}

			}

			rs.close();
			ps.close();

		}

	}

	/** Preenche a razão social dos clientes que ainda não têm nome (CODCLI citado no log). */
	private void buscaNomesClientes( HashSet<Integer> clientes, HashMap<Integer, String> nomeCli ) throws SQLException {

		List<Integer> lista = new ArrayList<Integer>();

		for ( Integer c : clientes ) {
			if ( !nomeCli.containsKey( c ) && ( c.intValue() > 0 ) ) {
				lista.add( c );
			}
		}

		for ( int ini = 0; ini < lista.size(); ini += 400 ) {

			int fim = Math.min( ini + 400, lista.size() );

			StringBuffer sIn = new StringBuffer();

			for ( int i = ini; i < fim; i++ ) {
				sIn.append( ( i > ini ? "," : "" ) ).append( lista.get( i ).intValue() );
			}

			PreparedStatement ps = con.prepareStatement( "SELECT CODCLI, RAZCLI FROM VDCLIENTE "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND CODCLI IN (" + sIn + ")" );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );

			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				if ( rs.getString( "RAZCLI" ) != null ) {
					nomeCli.put( rs.getInt( "CODCLI" ), rs.getString( "RAZCLI" ).trim() );
				}
			}

			rs.close();
			ps.close();

		}

	}

	/**
	 * Loads every user with no company filter. Ids are trimmed and upper-cased, which is why
	 * textoUsuario upper-cases before its lookup.
	 */
	private HashMap<String, String> buscaUsuarios() throws SQLException {

		HashMap<String, String> m = new HashMap<String, String>();

		PreparedStatement ps = con.prepareStatement( "SELECT IDUSU, NOMEUSU FROM SGUSUARIO" );

		ResultSet rs = ps.executeQuery();

		while ( rs.next() ) {
			if ( rs.getString( "IDUSU" ) != null ) {
				m.put( rs.getString( "IDUSU" ).trim().toUpperCase(), ( rs.getString( "NOMEUSU" ) == null ? "" : rs.getString( "NOMEUSU" ).trim() ) );
			}
		}

		rs.close();
		ps.close();

		return m;

	}

	/** Item sem CODOS: busca a O.S. pelo mesmo item ou pelos eventos do mesmo instante. */
	private void completaOSDosItens( List<Evento> eventos ) {

		HashMap<Long, List<Evento>> porSegundo = new HashMap<Long, List<Evento>>();

		for ( Evento e : eventos ) {

			List<Evento> l = porSegundo.get( e.segundos );

			if ( l == null ) {
				l = new ArrayList<Evento>();
				porSegundo.put( e.segundos, l );
			}

			l.add( e );

		}

		for ( Evento e : eventos ) {

			if ( !TAB_ITEM.equals( e.tabela ) || ( e.codOs > 0 ) ) {
				continue;
			}

			int iAchou = 0;

			HashSet<Integer> osDoInstante = new HashSet<Integer>();

			for ( long s = e.segundos - SEG_MESMO_FATO; ( s <= ( e.segundos + SEG_MESMO_FATO ) ) && ( iAchou == 0 ); s++ ) {

				List<Evento> l = porSegundo.get( s );

				if ( l == null ) {
					continue;
				}

				for ( Evento b : l ) {

					// Events without an order, including the event being completed, cannot help.
					if ( b.codOs <= 0 ) {
						continue;
					}

					if ( TAB_ITEM.equals( b.tabela ) && ( b.codItOs == e.codItOs ) ) {
						iAchou = b.codOs;
						break;
					}

					// Client events are excluded because their order code is not taken as evidence
					// for the item.
					if ( !TAB_CLI.equals( b.tabela ) ) {
						osDoInstante.add( b.codOs );
					}

				}

			}

			if ( ( iAchou == 0 ) && ( osDoInstante.size() == 1 ) ) {
				iAchou = osDoInstante.iterator().next();
			}

			// With no match, or with more than one candidate order, the code stays 0.
			e.codOs = iAchou;

		}

	}

	/**
	 * Descarta operações gravadas em duplicata, uma vez pelo banco e outra
	 * pela tela, com poucos segundos de diferença: a linha da tela é
	 * descartada e fica a do banco.
	 */
	private void descartaRepetidos( List<Evento> eventos ) {

		HashMap<String, List<Evento>> doBanco = new HashMap<String, List<Evento>>();

		for ( Evento e : eventos ) {

			if ( "BANCO".equalsIgnoreCase( e.tela ) ) {

				List<Evento> l = doBanco.get( e.chaveNorm() );

				if ( l == null ) {
					l = new ArrayList<Evento>();
					doBanco.put( e.chaveNorm(), l );
				}

				l.add( e );

			}

		}

		for ( Evento e : eventos ) {

			if ( "BANCO".equalsIgnoreCase( e.tela ) ) {
				continue;
			}

			List<Evento> l = doBanco.get( e.chaveNorm() );

			if ( l == null ) {
				continue;
			}

			for ( Evento b : l ) {

				// A screen row with no column matches any database row with the same key;
				// otherwise the columns must be equal.
				boolean mesmaColuna = ( e.campo.length() == 0 ) || e.campo.equals( b.campo );

				if ( Math.abs( b.segundos - e.segundos ) <= SEG_MESMO_FATO && mesmaColuna ) {
					e.descartado = true;
					break;
				}

			}

		}

	}

	/**
	 * Recálculo automático dos totais da O.S. (VLRPRODOS, VLRTOTMAOOBROS e
	 * VLRLIQOS) que acompanha outra mudança, como a dos itens.
	 */
	private static boolean ehTotalRecalculado( Evento e ) {

		if ( TAB_OS.equals( e.tabela ) && "U".equals( e.operacao )
			&& ( "VLRPRODOS".equals( e.campo ) || "VLRTOTMAOOBROS".equals( e.campo ) || "VLRLIQOS".equals( e.campo ) ) ) {
			return true;
		}

		return false;

	}

	/** Descarta alterações dos totais da O.S. que ocorreram junto com um evento de item da mesma O.S. */
	private void descartaTotaisRecalculados( List<Evento> eventos ) {

		HashMap<Integer, List<Long>> itens = new HashMap<Integer, List<Long>>();

		for ( Evento e : eventos ) {

			if ( TAB_ITEM.equals( e.tabela ) ) {

				List<Long> l = itens.get( e.codOs );

				if ( l == null ) {
					l = new ArrayList<Long>();
					itens.put( e.codOs, l );
				}

				l.add( Long.valueOf( e.segundos ) );

			}

		}

		for ( Evento e : eventos ) {

			if ( !ehTotalRecalculado( e ) ) {
				continue;
			}

			List<Long> l = itens.get( e.codOs );

			if ( l == null ) {
				continue;
			}

			for ( Long s : l ) {
				if ( Math.abs( s.longValue() - e.segundos ) <= SEG_RECALCULO ) {
					e.descartado = true;
					break;
				}
			}

		}

	}

	/**
	 * Unknown operation codes are shown unchanged.
	 */
	private static String nomeEvento( String op ) {

		if ( "D".equals( op ) ) {
			return "Exclusão";
		}
		if ( "U".equals( op ) ) {
			return "Alteração";
		}
		if ( "I".equals( op ) ) {
			return "Inclusão";
		}
		return op;

	}

	/**
	 * Anything that is neither the order nor the item table is labelled as a client; the event
	 * queries only read these three tables.
	 */
	private static String nomeTipo( String tabela ) {

		if ( TAB_OS.equals( tabela ) ) {
			return "O.S.";
		}
		if ( TAB_ITEM.equals( tabela ) ) {
			return "Item da O.S.";
		}
		return "Cliente";

	}

	/**
	 * Keys are "TABLE.FIELD"; rotulo falls back to the raw field name when a pair is missing.
	 */
	private static final HashMap<String, String> ROTULOS = new HashMap<String, String>();

	static {

		ROTULOS.put( "VDORDSERVICO.STATUSOS", "Situação da O.S." );
		ROTULOS.put( "VDORDSERVICO.STATUSFIN", "Situação financeira" );
		ROTULOS.put( "VDORDSERVICO.STATUSEXE", "Situação de execução" );
		ROTULOS.put( "VDORDSERVICO.CODCLI", "Cliente (cód.)" );
		ROTULOS.put( "VDORDSERVICO.RAZCLI", "Cliente" );
		ROTULOS.put( "VDORDSERVICO.CODVEND", "Vendedor (cód.)" );
		ROTULOS.put( "VDORDSERVICO.CODATEND", "Atendente (cód.)" );
		ROTULOS.put( "VDORDSERVICO.CODTECN", "Técnico (cód.)" );
		ROTULOS.put( "VDORDSERVICO.CODSETOR", "Setor (cód.)" );
		ROTULOS.put( "VDORDSERVICO.CODPLANOPAG", "Plano de pagamento (cód.)" );
		ROTULOS.put( "VDORDSERVICO.BLOQOS", "O.S. bloqueada" );
		ROTULOS.put( "VDORDSERVICO.VLRPRODOS", "Valor dos produtos" );
		ROTULOS.put( "VDORDSERVICO.VLRTOTMAOOBROS", "Total de mão de obra" );
		ROTULOS.put( "VDORDSERVICO.VLRDESCOS", "Desconto da O.S." );
		ROTULOS.put( "VDORDSERVICO.VLRDESCPROD", "Desconto dos produtos" );
		ROTULOS.put( "VDORDSERVICO.VLRDESCSERV", "Desconto dos serviços" );
		ROTULOS.put( "VDORDSERVICO.VLRLIQOS", "Valor líquido da O.S." );
		ROTULOS.put( "VDORDSERVICO.DTOS", "Data da O.S." );
		ROTULOS.put( "VDORDSERVICO.DTVENCOS", "Vencimento" );
		ROTULOS.put( "VDORDSERVICO.DATAFECHAM", "Data de fechamento" );
		ROTULOS.put( "VDORDSERVICO.DATAPAGTOFAT", "Data de pagto/faturamento" );
		ROTULOS.put( "VDORDSERVICO.DTREABERTA", "Data de reabertura" );
		ROTULOS.put( "VDITORDSERVICO.CODPROD", "Produto/serviço (cód.)" );
		ROTULOS.put( "VDITORDSERVICO.DESCPROD", "Produto/serviço" );
		ROTULOS.put( "VDITORDSERVICO.QTDITOS", "Quantidade" );
		ROTULOS.put( "VDITORDSERVICO.PRECOITOS", "Preço unitário" );
		ROTULOS.put( "VDITORDSERVICO.VLRDESCITOS", "Desconto do item" );
		ROTULOS.put( "VDITORDSERVICO.VLRLIQITOS", "Valor líquido do item" );
		ROTULOS.put( "VDITORDSERVICO.VLRPRODITOS", "Valor do item" );
		ROTULOS.put( "VDITORDSERVICO.CANCITOS", "Item cancelado" );
		ROTULOS.put( "VDCLIENTE.RAZCLI", "Razão social" );
		ROTULOS.put( "VDCLIENTE.NOMECLI", "Nome fantasia" );
		ROTULOS.put( "VDCLIENTE.ATIVOCLI", "Cliente ativo" );
		ROTULOS.put( "VDCLIENTE.CNPJCLI", "CNPJ" );
		ROTULOS.put( "VDCLIENTE.CPFCLI", "CPF" );
		ROTULOS.put( "VDCLIENTE.INSCCLI", "Inscrição estadual" );
		ROTULOS.put( "VDCLIENTE.RGCLI", "RG" );
		ROTULOS.put( "VDCLIENTE.ENDCLI", "Endereço" );
		ROTULOS.put( "VDCLIENTE.NUMCLI", "Número" );
		ROTULOS.put( "VDCLIENTE.BAIRCLI", "Bairro" );
		ROTULOS.put( "VDCLIENTE.CIDCLI", "Cidade" );
		ROTULOS.put( "VDCLIENTE.UFCLI", "UF" );
		ROTULOS.put( "VDCLIENTE.CEPCLI", "CEP" );
		ROTULOS.put( "VDCLIENTE.FONECLI", "Telefone" );
		ROTULOS.put( "VDCLIENTE.CELCLI", "Celular" );
		ROTULOS.put( "VDCLIENTE.EMAILCLI", "E-mail" );
		ROTULOS.put( "VDCLIENTE.VLRCREDITO", "Limite de crédito" );
		ROTULOS.put( "VDCLIENTE.NEGATCLI", "Negativado" );
		ROTULOS.put( "VDCLIENTE.CODVEND", "Vendedor (cód.)" );
		ROTULOS.put( "VDCLIENTE.CODPLANOPAG", "Plano de pagamento (cód.)" );

	}

	private static String rotulo( String tabela, String campo ) {

		String r = ROTULOS.get( tabela + "." + campo );

		return ( r != null ? r : campo );

	}

	/**
	 * "*", "OA" and null all read as open; unknown codes are returned unchanged.
	 */
	private static String nomeStatusOS( String s ) {

		if ( ( s == null ) || "*".equals( s ) || "OA".equals( s ) ) {
			return "Aberta";
		}
		if ( "OC".equals( s ) ) {
			return "Completa";
		}
		if ( "OL".equals( s ) ) {
			return "Liberada";
		}
		if ( "OF".equals( s ) ) {
			return "Fechada";
		}
		if ( "CA".equals( s ) ) {
			return "Cancelada";
		}
		if ( "GA".equals( s ) ) {
			return "Garantia";
		}
		if ( "NA".equals( s ) ) {
			return "Não autorizada";
		}
		if ( "SS".equals( s ) ) {
			return "Sem solução";
		}
		return s;

	}

	/**
	 * Unknown or null codes are returned unchanged.
	 */
	private static String nomeStatusFin( String s ) {

		if ( "A".equals( s ) ) {
			return "Em aberto";
		}
		if ( "P".equals( s ) ) {
			return "Pago";
		}
		if ( "I".equals( s ) ) {
			return "Pago parcial";
		}
		if ( "F".equals( s ) ) {
			return "Faturado";
		}
		if ( "R".equals( s ) ) {
			return "Fat. parcial";
		}
		if ( "B".equals( s ) ) {
			return "A faturar";
		}
		if ( "C".equals( s ) ) {
			return "Em carteira";
		}
		if ( "N".equals( s ) ) {
			return "Cancelada";
		}
		if ( "G".equals( s ) ) {
			return "Garantia";
		}
		if ( "E".equals( s ) ) {
			return "Prejuízo";
		}
		if ( "D".equals( s ) ) {
			return "Arquivo";
		}
		return s;

	}

	/** Traduz o valor gravado (códigos, letras, datas do banco) para texto legível. */
	private static String formata( String tabela, String campo, String valor ) {

		if ( valor == null ) {
			return "";
		}

		String v = valor.trim();

		if ( v.length() == 0 ) {
			return "";
		}

		if ( TAB_OS.equals( tabela ) && "STATUSOS".equals( campo ) ) {
			return nomeStatusOS( v );
		}

		if ( TAB_OS.equals( tabela ) && "STATUSFIN".equals( campo ) ) {
			return nomeStatusFin( v );
		}

		// data gravada como AAAA-MM-DD vira DD/MM/AAAA
		if ( ( v.length() == 10 ) && ( v.charAt( 4 ) == '-' ) && ( v.charAt( 7 ) == '-' ) ) {
			return v.substring( 8 ) + "/" + v.substring( 5, 7 ) + "/" + v.substring( 0, 4 );
		}

		if ( "ATIVOCLI".equals( campo ) || "NEGATCLI".equals( campo ) || "BLOQOS".equals( campo )
			|| "CANCITOS".equals( campo ) ) {
			return ( "S".equals( v ) ? "Sim" : ( "N".equals( v ) ? "Não" : v ) );
		}

		// valores numéricos: vírgula como separador decimal
		if ( campo.startsWith( "VLR" ) || campo.startsWith( "PRECO" ) || campo.startsWith( "QTD" ) || campo.startsWith( "PERC" ) ) {
			return v.replace( '.', ',' );
		}

		return v;

	}

	/**
	 * Missing keys read as "", so the summary builders never deal with null.
	 */
	private static String valorOuVazio( HashMap<String, String> m, String campo ) {

		String v = m.get( campo );

		return ( v == null ? "" : v );

	}

	/** Resumo amigável do registro apagado, a partir dos campos gravados na exclusão. */
	private String detalheExclusao( String tabela, HashMap<String, String> d ) {

		StringBuffer sb = new StringBuffer();

		if ( TAB_OS.equals( tabela ) ) {

			sb.append( "Situação " ).append( formata( tabela, "STATUSOS", valorOuVazio( d, "STATUSOS" ) ) );

			String sFin = formata( tabela, "STATUSFIN", valorOuVazio( d, "STATUSFIN" ) );

			if ( sFin.length() > 0 ) {
				sb.append( " (" ).append( sFin ).append( ")" );
			}

			sb.append( "; data " ).append( formata( tabela, "DTOS", valorOuVazio( d, "DTOS" ) ) );

			if ( valorOuVazio( d, "CODVEND" ).length() > 0 ) {
				sb.append( "; vendedor " ).append( valorOuVazio( d, "CODVEND" ) );
			}

		}
		else if ( TAB_ITEM.equals( tabela ) ) {

			sb.append( valorOuVazio( d, "CODPROD" ) ).append( " - " ).append( valorOuVazio( d, "DESCPROD" ) );
			sb.append( "; qtd " ).append( formata( tabela, "QTDITOS", valorOuVazio( d, "QTDITOS" ) ) );
			sb.append( "; preço " ).append( formata( tabela, "PRECOITOS", valorOuVazio( d, "PRECOITOS" ) ) );
			sb.append( "; líquido " ).append( formata( tabela, "VLRLIQITOS", valorOuVazio( d, "VLRLIQITOS" ) ) );

		}
		else {

			sb.append( valorOuVazio( d, "RAZCLI" ) );

			if ( valorOuVazio( d, "NOMECLI" ).length() > 0 ) {
				sb.append( " (" ).append( valorOuVazio( d, "NOMECLI" ) ).append( ")" );
			}

			String sDoc = ( valorOuVazio( d, "CNPJCLI" ).length() > 0 ? "CNPJ " + valorOuVazio( d, "CNPJCLI" ) : ( valorOuVazio( d, "CPFCLI" ).length() > 0 ? "CPF " + valorOuVazio( d, "CPFCLI" ) : "" ) );

			if ( sDoc.length() > 0 ) {
				sb.append( "; " ).append( sDoc );
			}

			if ( valorOuVazio( d, "CIDCLI" ).length() > 0 ) {
				sb.append( "; " ).append( valorOuVazio( d, "CIDCLI" ) ).append( "/" ).append( valorOuVazio( d, "UFCLI" ) );
			}

		}

		return sb.toString();

	}

	/**
	 * Shows "Name (id in lower case)" when the user has a non-empty name, otherwise the id exactly
	 * as recorded.
	 */
	private String textoUsuario( String id, HashMap<String, String> nomes ) {

		String nome = nomes.get( id.toUpperCase() );

		return ( ( ( nome != null ) && ( nome.length() > 0 ) ) ? nome + " (" + id.toLowerCase() + ")" : id );

	}

	/**
	 * The name recorded in the log wins over the current register, so deleted clients keep the
	 * name they had. A code of 0 or less gives "", and a code with no known name is shown alone.
	 */
	private String textoCliente( int cod, String nomeGravado, HashMap<Integer, String> nomeCli ) {

		if ( cod <= 0 ) {
			return "";
		}

		String nome = ( ( nomeGravado != null ) && ( nomeGravado.length() > 0 ) ? nomeGravado : nomeCli.get( Integer.valueOf( cod ) ) );

		return ( nome != null ? cod + " - " + nome : String.valueOf( cod ) );

	}

	/** Monta as linhas que serão exibidas/impressas, da mais recente para a mais antiga. */
	private List<Linha> montaLinhas() throws SQLException {

		List<Evento> eventos = buscaEventos();

		completaOSDosItens( eventos );
		descartaRepetidos( eventos );

		if ( "S".equals( cbSemRecalculo.getVlrString() ) ) {
			descartaTotaisRecalculados( eventos );
		}

		// These three lookups ignore the period, so lines near the edges of the range can still be
		// tied to deletions outside it.
		HashMap<Integer, List<ExclusaoOS>> exclOS = buscaExclusoesOS();
		HashMap<Long, BigDecimal> valorItem = new HashMap<Long, BigDecimal>();
		HashMap<Integer, List<long[]>> itensExcl = buscaItensExcluidos( valorItem );
		HashMap<String, String> usuarios = buscaUsuarios();

		List<Linha> linhas = new ArrayList<Linha>();

		// Key is chaveNorm plus date plus second. Every column row of one deletion written in the
		// same second collapses into one Linha, while dadosGrupo keeps its field→old value map.
		HashMap<String, Linha> grupos = new HashMap<String, Linha>();

		HashMap<Linha, HashMap<String, String>> dadosGrupo = new HashMap<Linha, HashMap<String, String>>();

		HashSet<Integer> osCitadas = new HashSet<Integer>();
		HashSet<Integer> cliCitados = new HashSet<Integer>();

		for ( Evento e : eventos ) {

			if ( e.descartado ) {
				continue;
			}

			// Cited orders include rows that the unchanged-value check may still skip; this only
			// widens the client lookup.
			if ( e.codOs > 0 ) {
				osCitadas.add( e.codOs );
			}

			Linha l = null;

			if ( "D".equals( e.operacao ) ) {

				String sChave = e.chaveNorm() + "|" + e.data + "|" + e.segundos;

				l = grupos.get( sChave );

				if ( l == null ) {
					l = novaLinha( e, usuarios );
					grupos.put( sChave, l );
					dadosGrupo.put( l, new HashMap<String, String>() );
					linhas.add( l );
				}

				// Deletion rows without a column add nothing to the map; a group left empty gets
				// the "not stored" message in the second pass.
				if ( e.campo.length() > 0 ) {
					dadosGrupo.get( l ).put( e.campo, ( e.anterior == null ? "" : e.anterior.trim() ) );
				}

				continue;

			}

			// alteração de registro: descarta ajustes que não mudaram o valor
			if ( "U".equals( e.operacao ) && ( e.campo.length() > 0 ) ) {
				if ( formata( e.tabela, e.campo, e.anterior ).equals( formata( e.tabela, e.campo, e.novo ) ) ) {
					continue;
				}
			}

			// Inclusions and column-less updates also become rows, with empty field columns.
			l = novaLinha( e, usuarios );

			if ( e.campo.length() > 0 ) {
				l.campo = rotulo( e.tabela, e.campo );
				l.anterior = formata( e.tabela, e.campo, e.anterior );
				l.novo = formata( e.tabela, e.campo, e.novo );
			}

			linhas.add( l );

		}

		// complementa cliente, detalhes de exclusão e nomes
		HashMap<Integer, Integer> cliDaOs = new HashMap<Integer, Integer>();
		HashMap<Integer, String> nomeCli = new HashMap<Integer, String>();

		if ( osCitadas.size() > 0 ) {
			buscaClientesDasOS( osCitadas, cliDaOs, nomeCli );
		}

		// Second pass: fills deletion details, resolves clients and collects the client codes that
		// still need names.
		for ( Linha l : linhas ) {

			HashMap<String, String> d = dadosGrupo.get( l );

			if ( d != null ) {

				if ( d.size() == 0 ) {
					l.detalhe = "Dados do registro apagado não foram guardados (exclusão anterior ao controle detalhado).";
				}
				else {
					l.detalhe = detalheExclusao( l.tabela, d );
				}

				if ( TAB_OS.equals( l.tabela ) ) {

					// A deleted order takes the client it had at deletion time from its own
					// recorded fields.
					l.codCli = paraInt( valorOuVazio( d, "CODCLI" ) );
					l.cliente = valorOuVazio( d, "RAZCLI" );
					l.detalhe += somaItensExcluidos( l, exclOS, itensExcl, valorItem );

				}
				else if ( TAB_CLI.equals( l.tabela ) ) {
					l.cliente = valorOuVazio( d, "RAZCLI" );
				}

			}

			// descobre o cliente das linhas de O.S. e de item que ainda não o têm
			if ( ( TAB_OS.equals( l.tabela ) || TAB_ITEM.equals( l.tabela ) ) && ( l.codCli == 0 ) ) {

				List<ExclusaoOS> lx = exclOS.get( l.codOs );
				ExclusaoOS achada = null;

				if ( lx != null ) {
					for ( ExclusaoOS x : lx ) {
						if ( x.codLog >= l.codLog ) {
							achada = x;
							break;
						}
					}
				}

				if ( achada != null ) {
					l.codCli = achada.codCli;
					l.cliente = achada.razCli;
				}
				else if ( cliDaOs.containsKey( l.codOs ) ) {
					l.codCli = cliDaOs.get( l.codOs ).intValue();
				}

			}

			if ( l.codCli > 0 ) {
				cliCitados.add( l.codCli );
			}

		}

		// Runs even when nothing is cited; the method then has nothing to query.
		buscaNomesClientes( cliCitados, nomeCli );

		for ( Linha l : linhas ) {
			l.cliente = textoCliente( l.codCli, l.cliente, nomeCli );
		}

		// aplica os filtros da tela
		List<Linha> saida = new ArrayList<Linha>();

		// Screen filters, read once and applied to every row.
		String sEvento = cbEvento.getVlrString();
		String sUsu = txtIdUsu.getVlrString().trim();
		int iOS = txtCodOS.getVlrInteger().intValue();

		HashSet<Integer> setCli = new HashSet<Integer>( codCliSel );

		for ( Linha l : linhas ) {

			if ( ( "ED".equals( sEvento ) && "I".equals( l.operacao ) )
				|| ( ( "D".equals( sEvento ) || "U".equals( sEvento ) || "I".equals( sEvento ) ) && ( !sEvento.equals( l.operacao ) ) ) ) {
				continue;
			}

			if ( ( TAB_OS.equals( l.tabela ) && !"S".equals( cbOS.getVlrString() ) )
				|| ( TAB_ITEM.equals( l.tabela ) && !"S".equals( cbItens.getVlrString() ) )
				|| ( TAB_CLI.equals( l.tabela ) && !"S".equals( cbClientes.getVlrString() ) ) ) {
				continue;
			}

			// Compared against the raw id, ignoring case; a blank field disables this filter.
			if ( ( sUsu.length() > 0 ) && ( !sUsu.equalsIgnoreCase( l.idUsuario ) ) ) {
				continue;
			}

			if ( ( iOS > 0 ) && ( l.codOs != iOS ) ) {
				continue;
			}

			if ( setCli.size() > 0 ) {
				boolean naLista = setCli.contains( l.codCli );
				// In "only" mode, rows with no client (code 0) are never in the set and are
				// dropped; in "except" mode they are kept.
				if ( somenteLista ? !naLista : naLista ) {
					continue;
				}
			}

			saida.add( l );

		}

		// Descending by log code, so the newest entry comes first; equal codes compare as 0.
		Collections.sort( saida, new Comparator<Linha>() {

			public int compare( Linha a, Linha b ) {
				return ( a.codLog < b.codLog ? 1 : ( a.codLog > b.codLog ? -1 : 0 ) );
			}

		} );

		return saida;

	}

	/**
	 * Copies the event's identity and display texts into a new Linha. Only client-table rows get
	 * their client code here; order and item rows are resolved later in montaLinhas.
	 */
	private Linha novaLinha( Evento e, HashMap<String, String> usuarios ) {

		Linha l = new Linha();

		l.codLog = e.codLog;
		l.data = e.data;
		l.dataHora = Funcoes.sqlDateToStrDate( e.data ) + " " + ( e.hora == null ? "" : e.hora.toString() );
		l.idUsuario = e.usuario;
		l.usuario = textoUsuario( e.usuario, usuarios );
		l.evento = nomeEvento( e.operacao );
		l.operacao = e.operacao;
		l.tabela = e.tabela;
		l.tipo = nomeTipo( e.tabela );
		l.codOs = e.codOs;
		l.codItOs = e.codItOs;
		l.codCli = ( TAB_CLI.equals( e.tabela ) ? e.codCli : 0 );

		return l;

	}

	/** Soma os itens excluídos entre uma exclusão de O.S. e a exclusão anterior da mesma O.S. */
	private String somaItensExcluidos( Linha l, HashMap<Integer, List<ExclusaoOS>> exclOS,
			HashMap<Integer, List<long[]>> itensExcl, HashMap<Long, BigDecimal> valorItem ) {

		List<long[]> itens = itensExcl.get( l.codOs );

		if ( itens == null ) {
			return "";
		}

		long ate = l.codLog;
		long desde = 0;

		List<ExclusaoOS> lx = exclOS.get( l.codOs );

		if ( lx != null ) {
			for ( ExclusaoOS x : lx ) {
				// Keeps the largest deletion log code below this line's own, i.e. the closest
				// earlier deletion; with none, desde stays 0 and every earlier item counts.
				if ( ( x.codLog < ate ) && ( x.codLog > desde ) ) {
					desde = x.codLog;
				}
			}
		}

		int iQtd = 0;
		BigDecimal total = BigDecimal.ZERO;

		for ( long[] it : itens ) {
			if ( ( it[ 0 ] > desde ) && ( it[ 0 ] < ate ) ) {
				iQtd++;
				BigDecimal v = valorItem.get( Long.valueOf( it[ 0 ] ) );
				total = total.add( v == null ? BigDecimal.ZERO : v );
			}
		}

		if ( iQtd == 0 ) {
			return "";
		}

		// Rounds half-up to two decimals and uses a decimal comma.
		return "; itens apagados antes da O.S.: " + iQtd + ", total R$ " + total.setScale( 2, BigDecimal.ROUND_HALF_UP ).toString().replace( '.', ',' );

	}

	/**
	 * Result of the last successful executar; imprimir prints from it.
	 */
	private List<Linha> ultimas = new ArrayList<Linha>();

	/**
	 * Validates the period, builds the rows, then refills the table and counter. On any failure
	 * the error is shown and the old table and ultimas stay as they were.
	 */
	private void executar() {

		if ( txtDataini.getVlrDate() == null || txtDatafim.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			return;
		}

		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "Data final menor que a data inicial!" );
			return;
		}

		try {

			ultimas = montaLinhas();

			// Ends the read transaction when the connection does not auto-commit.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			tab.limpa();

			for ( Linha l : ultimas ) {

				Vector<Object> v = new Vector<Object>();

				v.addElement( Funcoes.sqlDateToStrDate( l.data ) );
				// The time is the text after the first space of dataHora.
				v.addElement( l.dataHora.substring( l.dataHora.indexOf( ' ' ) + 1 ) );
				v.addElement( l.usuario );
				v.addElement( l.evento );
				v.addElement( l.tipo );
				v.addElement( l.codOs > 0 ? String.valueOf( l.codOs ) : "" );
				v.addElement( l.codItOs > 0 ? String.valueOf( l.codItOs ) : "" );
				v.addElement( l.cliente );
				v.addElement( l.campo );
				v.addElement( l.anterior );
				v.addElement( l.novo );
				v.addElement( l.detalhe );

				tab.adicLinha( v );

			}

			lbQtd.setText( ultimas.size() + " registro(s)." );

			if ( ultimas.size() == 0 ) {
				Funcoes.mensagemInforma( this, "Nenhum registro encontrado com esses filtros!" );
			}

		} catch ( Exception err ) {

			Funcoes.mensagemErro( this, "Erro consultando a auditoria!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();

		}

	}

	/**
	 * Opens the client dialog with the current choice. Codes, mode and label change only when the
	 * dialog reports OK.
	 */
	private void escolheClientes() {

		DLSelClientes dl = new DLSelClientes( this, con, codCliSel, somenteLista );

		dl.setVisible( true );

		if ( dl.OK ) {
			codCliSel = dl.getCodigos();
			somenteLista = dl.isSomenteLista();
			lbClientes.setText( textoClientes() );
		}

		dl.dispose();

	}

	/**
	 * Label text shared by the screen and the report header.
	 */
	private String textoClientes() {

		if ( codCliSel.size() == 0 ) {
			return "Todos os clientes";
		}

		return ( somenteLista ? "Somente " : "Todos, exceto " ) + codCliSel.size() + " cliente(s) escolhido(s)";

	}

	/**
	 * Needs a prior executar: it checks that the table has rows, then prints ultimas. It builds a
	 * filter summary, turns each row into string columns whose names the report reads, and either
	 * shows a preview or prints through a print dialog.
	 */
	public void imprimir( boolean bVisualizar ) {

		if ( tab.getNumLinhas() == 0 ) {
			Funcoes.mensagemInforma( this, "Não há dados para imprimir!\nExecute a consulta antes." );
			return;
		}

		try {

			// Character 10 is a line feed; it splits the filter summary into three lines.
			char nl = 10;

			String sFiltros = "Período: " + txtDataini.getVlrString() + " a " + txtDatafim.getVlrString() + "   Eventos: " + cbEvento.getText();

			if ( txtIdUsu.getVlrString().trim().length() > 0 ) {
				sFiltros += "   Usuário: " + txtIdUsu.getVlrString().trim() + " " + txtNomeUsu.getVlrString().trim();
			}

			if ( txtCodOS.getVlrInteger().intValue() > 0 ) {
				sFiltros += "   O.S.: " + txtCodOS.getVlrInteger();
			}

			sFiltros += nl + "Incluídos: " + ( "S".equals( cbOS.getVlrString() ) ? "O.S.  " : "" )
				+ ( "S".equals( cbItens.getVlrString() ) ? "Itens da O.S.  " : "" )
				+ ( "S".equals( cbClientes.getVlrString() ) ? "Cadastro de clientes" : "" );

			sFiltros += nl + "Clientes: " + textoClientes();

			List<String[]> dados = new ArrayList<String[]>();

			for ( Linha l : ultimas ) {

				// Order and item are combined, e.g. "155/2"; rows without an item show only the
				// order.
				String sOS = ( l.codOs > 0 ? String.valueOf( l.codOs ) + ( l.codItOs > 0 ? "/" + l.codItOs : "" ) : "" );

				dados.add( new String[]{ l.dataHora, l.usuario, l.evento, l.tipo, sOS, l.cliente, l.campo,
					l.anterior, l.novo, l.detalhe } );

			}

			ResultSet rs = RsTabela.de( dados, new String[]{ "DATAHORA", "USUARIO", "EVENTO", "TIPO", "OS", "CLIENTE", "CAMPO",
				"ANTERIOR", "NOVO", "DETALHE" } );

			HashMap<String, Object> hParam = new HashMap<String, Object>();
			hParam.put( "CODEMP", Aplicativo.iCodEmp );
			hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "SGAUDITORIA" ) );

			EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/os/RAuditoriaOS.jasper", "AUDITORIA DE ORDEM DE SERVIÇO", sFiltros, rs, hParam, this );

			if ( bVisualizar ) {
				dlGr.setVisible( true );
			}
			else {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}

		} catch ( Exception err ) {

			Funcoes.mensagemErro( this, "Erro gerando Auditoria de O.S. - Modelo Gráfico!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();

		}

	}

	/**
	 * The user lookup needs the same connection to load names.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

		lcUsuario.setConexao( cn );

	}

	/**
	 * Handles this screen's three buttons, then always forwards to the superclass for its own
	 * buttons.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btExec ) {
			executar();
		}
		else if ( evt.getSource() == btClientes ) {
			escolheClientes();
		}
		else if ( evt.getSource() == btExcel ) {
			// Exports exactly what the table shows, after the filters.
			Funcoes.geraTabToExcel( "AuditoriaOS.xls", tab, "N" );
		}

		super.actionPerformed( evt );

	}

	public void focusGained( FocusEvent e ) {
	}

	/**
	 * Leaving a non-empty user id field loads that user's name.
	 */
	public void focusLost( FocusEvent e ) {

		if ( e.getSource() == txtIdUsu ) {
			if ( txtIdUsu.getVlrString().length() > 0 ) {
				lcUsuario.carregaDados( false );
			}
		}

	}

}
