/*
 * Binds GuardaCampo fields to one database table and moves a status value between no record,
 * loaded, editing and inserting as records are loaded, edited, saved and deleted. Every
 * statement's WHERE comes from where(), which appends conditions while pushing their values onto a
 * list that setParams binds by position. A successful load cascades: foreign keys reload their
 * external lists, details follow the master, and an attached grid re-selects its row. Flags such
 * as bCarregando, bLimpando, bCarregandoFK and bMontandoTab keep programmatic field changes and
 * grid selections from being handled as edits, and keep the cascades from looping.
 */
package org.elsatia.componentes;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.elsatia.acao.CarregaEvent;
import org.elsatia.acao.CarregaListener;
import org.elsatia.acao.DeleteEvent;
import org.elsatia.acao.DeleteListener;
import org.elsatia.acao.InsertEvent;
import org.elsatia.acao.InsertListener;
import org.elsatia.acao.PostEvent;
import org.elsatia.acao.PostListener;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

/**
 * Liga campos da tela (GuardaCampo) a uma tabela do banco: carrega pela chave, inclui, altera e exclui,
 * com CODEMP/CODFILIAL (setUsaME), mestre-detalhe, pesquisas de chave estrangeira e grade (Tabela).
 */
public class ListaCampos extends Container {

	private static final long serialVersionUID = 1L;

	public static final byte DB_SI = -3;

	public static final byte DB_PK = 1;

	public static final byte DB_FK = 2;

	public static final byte DB_PF = 3;

	/**
	 * Values of status: no record, a loaded record, that record being edited, and a new record
	 * being entered.
	 */
	public static final int LCS_NONE = -1;

	public static final int LCS_SELECT = 0;

	public static final int LCS_EDIT = 1;

	public static final int LCS_INSERT = 2;

	/**
	 * Parent component for message and confirmation dialogs.
	 */
	private final Component owner;

	private final String sigla;

	private final List<GuardaCampo> campos = new ArrayList<GuardaCampo>();

	private String tabela = null;

	/**
	 * When true, insert and valida number the last key field through proxCodigo.
	 */
	private boolean bAuto = false;

	/**
	 * While this is null, every database method returns early and does nothing.
	 */
	private Connection con = null;

	private int status = LCS_NONE;

	private boolean usaME = true;

	private boolean readOnly = false;

	/**
	 * Reads commit only when both this flag and podeCommit are set and auto-commit is off. Commits
	 * and rollbacks after writes depend on podeCommit alone.
	 */
	private boolean queryCommit = true;

	private boolean podeCommit = true;

	/**
	 * After a successful insert, the row just saved is read back into the fields.
	 */
	private boolean queryInsert = true;

	private boolean podeExc = true;

	private boolean mensInserir = true;

	private String whereAdic = "";

	/**
	 * Extra condition used only by proxCodigo's MAX query.
	 */
	private String whereAdicMax = "";

	private String whereAdicSubSel = "";

	private String ordem = "";

	private String ignoraNaChave = "";

	/**
	 * Pairs of {where text, JTextFieldPad}; their placeholders are bound to the field's current
	 * value each time where() runs.
	 */
	private final List<Object[]> dinWhere = new ArrayList<Object[]>();

	private ListaCampos master = null;

	/**
	 * Lists reloaded through carregaDetalhe when this one loads, inserts or deletes. The detail's
	 * own setMaster is what adds this list's key to its SQL, and it is set separately.
	 */
	private final List<ListaCampos> detalhes = new ArrayList<ListaCampos>();

	private Tabela tab = null;

	/** Colunas da grade: GuardaCampo ou {GuardaCampo, ListaCampos externa, GuardaCampo da descrição}. */
	private final List<Object> colsTab = new ArrayList<Object>();

	/**
	 * Key values of each grid row, in the same order as the rows of tab, used to turn a row
	 * selection back into a record.
	 */
	private final List<Object[]> chavesTab = new ArrayList<Object[]>();

	/**
	 * True while the grid is refilled or its selection set by code, so the selection listener does
	 * not load records.
	 */
	private boolean bMontandoTab = false;

	/**
	 * True while fields are set from the database or cleared, so alterou ignores the change events
	 * this causes.
	 */
	private boolean bCarregando = false;

	/**
	 * Stops limpaCampos from recursing through foreign-key lists that refer back to this one.
	 */
	private boolean bLimpando = false;

	/**
	 * True while this list reloads its foreign-key lists. Those lists see it through
	 * lidoPelaMestre and do not cascade back.
	 */
	private boolean bCarregandoFK = false;

	/**
	 * The chave() text at the last load, save or clear. chaveDigitada compares against it to
	 * detect a changed key; null makes the next comparison differ and forces a query.
	 */
	private String chaveAnt = null;

	/**
	 * Besides being linked both ways in setNavegador, its presence lets alterou and chaveDigitada
	 * start an insertion.
	 */
	Navegador nav = null;

	private final List<CarregaListener> carregaListeners = new ArrayList<CarregaListener>();

	private final List<PostListener> postListeners = new ArrayList<PostListener>();

	private final List<InsertListener> insertListeners = new ArrayList<InsertListener>();

	private final List<DeleteListener> deleteListeners = new ArrayList<DeleteListener>();

	public ListaCampos( Component owner ) {
		this( owner, null );
	}

	/** A sigla nomeia as colunas CODEMP+sigla e CODFILIAL+sigla das tabelas que apontam para esta. */
	public ListaCampos( Component owner, String sigla ) {
		this.owner = owner;
		// Stored trimmed and upper-cased, so a sigla " ab" makes grava write CODEMPAB and
		// CODFILIALAB.
		this.sigla = sigla == null ? null : sigla.trim().toUpperCase();
	}

	public void add( GuardaCampo gc ) {
		campos.add( gc );
		Component comp = gc.getComponente();
		// Registering this list on the text field lets other lists sharing the component find it
		// in lidoPelaMestre, trocaSubSel and mostraDLF2.
		if ( comp instanceof JTextFieldPad ) {
			( (JTextFieldPad) comp ).listas.add( this );
		}
		if ( gc.ehPK() ) {
			// Key fields trigger a lookup only on a permanent focus loss. Temporary losses, such
			// as the window being deactivated, are ignored.
			comp.addFocusListener( new FocusAdapter() {
				public void focusLost( FocusEvent fevt ) {
					if ( !fevt.isTemporary() ) {
						chaveDigitada();
					}
				}
			} );
		}
		else {
			// Non-key fields report changes to alterou instead.
			gc.ligaAlteracao( this::alterou );
		}
	}

	/**
	 * Ao sair de um campo da chave mudado: carrega o registro (também durante uma inclusão ou edição, se a chave digitada já existir); se não
	 * existir, pode oferecer a inclusão.
	 */
	private void chaveDigitada() {
		// During an insert or edit, a changed key that already exists in the table loads that
		// record in place of the entry in progress.
		if ( ( status == LCS_INSERT || status == LCS_EDIT ) && !chave().equals( chaveAnt ) && existe() ) {
			carregaDados();
			return;
		}
		// Otherwise an insert or edit stays as it is. In the other states an unchanged key skips
		// the query, and a found record ends the method here.
		if ( status == LCS_INSERT || status == LCS_EDIT || chave().equals( chaveAnt ) || carregaDados() ) {
			return;
		}
		// The insert is offered only when the prompt is enabled, the list is writable, a navigator
		// is set and every key part, including the master's, is filled.
		if ( mensInserir && !readOnly && nav != null && chaveCompleta()
				&& JOptionPane.showConfirmDialog( owner, "Registro não encontrado! Deseja inserir?", "Inserir", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
			insert( false );
		}
	}

	public GuardaCampo getCampo( String nome ) {
		for ( GuardaCampo gc : campos ) {
			// The match is case-insensitive on the trimmed name and the first match wins; null
			// means no such field. A null name throws.
			if ( gc.getNomeCampo().equalsIgnoreCase( nome.trim() ) ) {
				return gc;
			}
		}
		return null;
	}

	/** Liga a lista à tabela prefixo+tabela; com bAuto a última chave inteira é numerada (MAX+1) na inclusão. */
	public void montaSql( boolean bAuto, String tabela, String prefixo ) {
		this.bAuto = bAuto;
		// The prefix is placed before the table name and the result upper-cased, so "sg" and "tab"
		// give "SGTAB". Resetting chaveAnt makes the next key check query again.
		this.tabela = ( ( prefixo == null ? "" : prefixo ) + tabela ).trim().toUpperCase();
		chaveAnt = null;
	}

	public void setConexao( Connection con ) {
		this.con = con;
	}

	public Connection getConexao() {
		return con;
	}

	public int getStatus() {
		return status;
	}

	public void setState( int status ) {
		this.status = status;
	}

	public void setUsaME( boolean b ) {
		usaME = b;
	}

	public void setReadOnly( boolean b ) {
		readOnly = b;
	}

	public void setQueryCommit( boolean b ) {
		queryCommit = b;
	}

	public void setPodeCommit( boolean b ) {
		podeCommit = b;
	}

	public void setQueryInsert( boolean b ) {
		queryInsert = b;
	}

	public void setPodeExc( boolean b ) {
		podeExc = b;
	}

	/** Ao digitar uma chave que não existe, pergunta se deve incluir o registro. */
	public void setMensInserir( boolean b ) {
		mensInserir = b;
	}

	/** Caracteres que a comparação da chave ignora no campo e na coluna (ex.: os pontos de um código). */
	public void setIgnoraNaChave( String caracteres ) {
		ignoraNaChave = caracteres;
	}

	public void setWhereAdic( String where ) {
		whereAdic = where == null ? "" : where.trim();
	}

	public String getWhereAdic() {
		return whereAdic;
	}

	public void setWhereAdicMax( String where ) {
		whereAdicMax = where == null ? "" : where.trim();
	}

	/** Filtro que cita colunas da tabela que aponta para esta como master.COLUNA. */
	public void setWhereAdicSubSel( String where ) {
		whereAdicSubSel = where == null ? "" : where.trim();
	}

	/** Filtro com o valor atual de um campo: #S (texto), #N (número) ou #D (data) no lugar do valor. */
	public void setDinWhereAdic( String where, JTextFieldPad campo ) {
		dinWhere.add( new Object[] { where, campo } );
	}

	public void setOrdem( String ordem ) {
		this.ordem = ordem == null ? "" : ordem.trim();
	}

	public void setMaster( ListaCampos master ) {
		this.master = master;
	}

	public void adicDetalhe( ListaCampos det ) {
		detalhes.add( det );
	}

	public void setNavegador( Navegador nav ) {
		this.nav = nav;
		// nav must not be null; the navigator is pointed back at this list.
		nav.lcCampos = this;
	}

	public void setTabela( Tabela tab ) {
		this.tab = tab;
		// Selections made by code, or still being adjusted by dragging, are ignored. A settled
		// selection loads that row's record.
		tab.getSelectionModel().addListSelectionListener( e -> {
			if ( !e.getValueIsAdjusting() && !bMontandoTab ) {
				carregaLinha( tab.getLinhaSel() );
			}
		} );
	}

	public void addCarregaListener( CarregaListener l ) {
		carregaListeners.add( l );
	}

	public void addPostListener( PostListener l ) {
		postListeners.add( l );
	}

	public void addInsertListener( InsertListener l ) {
		insertListeners.add( l );
	}

	public void addDeleteListener( DeleteListener l ) {
		deleteListeners.add( l );
	}

	public int getCodEmp() {
		// Company and branch codes come from static application values, not from any state of this
		// list.
		return Aplicativo.iCodEmp;
	}

	public int getCodFilial() {
		return getMasterFilial( tabela );
	}

	/** Filial cujos registros da tabela dada a empresa usa. */
	public static int getMasterFilial( String tabela ) {
		return Aplicativo.iCodFilial;
	}

	// ---------------------------------------------------------------- chave e SQL

	private List<GuardaCampo> pks() {
		// Key fields in the order they were added; key text, navigation and grid key arrays all
		// depend on this order. A new list is built on every call.
		List<GuardaCampo> l = new ArrayList<GuardaCampo>();
		for ( GuardaCampo gc : campos ) {
			if ( gc.ehPK() ) {
				l.add( gc );
			}
		}
		return l;
	}

	private boolean chaveCompleta() {
		// A detail's key counts as complete only when its master's is too, checked up the whole
		// chain.
		if ( master != null && !master.chaveCompleta() ) {
			return false;
		}
		for ( GuardaCampo gc : pks() ) {
			if ( gc.vazio() ) {
				return false;
			}
		}
		return true;
	}

	private String chave() {
		// The master's key text comes first and each part is prefixed with '|', so master "1" and
		// own key "7" give "|1|7". It is only compared for equality.
		StringBuilder sb = new StringBuilder( master == null ? "" : master.chave() );
		for ( GuardaCampo gc : pks() ) {
			sb.append( '|' ).append( gc.getVlrString().trim() );
		}
		return sb.toString();
	}

	private static String textoChave( Object[] vals ) {
		StringBuilder sb = new StringBuilder();
		for ( Object o : vals ) {
			// paraTabela converts the values the same way the grid does, so rows read from the
			// database and the current fields produce comparable text.
			sb.append( '|' ).append( o == null ? "" : GuardaCampo.paraTabela( o ).toString().trim() );
		}
		return sb.toString();
	}

	private String chaveAtual() {
		List<GuardaCampo> pks = pks();
		Object[] vals = new Object[ pks.size() ];
		for ( int i = 0; i < vals.length; i++ ) {
			vals[ i ] = pks.get( i ).getValor();
		}
		return textoChave( vals );
	}

	/** Monta o WHERE: empresa/filial, chave do mestre, chave própria (bChave) e filtros adicionais (bAdic). */
	private String where( List<Object> par, boolean bChave, boolean bAdic ) {
		// Conditions are appended in a fixed order, and each value goes onto par as its ? is
		// added, so placeholders and par stay aligned. Callers adding conditions afterwards must
		// append their values after these. GuardaCampo entries are bound later from the field's
		// value at that time.
		List<String> cond = new ArrayList<String>();
		if ( usaME ) {
			cond.add( "CODEMP=?" );
			par.add( getCodEmp() );
			cond.add( "CODFILIAL=?" );
			par.add( getCodFilial() );
		}
		if ( master != null ) {
			// The master's key columns must have the same names in this table.
			for ( GuardaCampo gc : master.pks() ) {
				cond.add( gc.getNomeCampo() + "=?" );
				par.add( gc );
			}
		}
		if ( bChave ) {
			for ( GuardaCampo gc : pks() ) {
				String col = gc.getNomeCampo(), val = gc.getVlrString().trim();
				// Each ignored character wraps the column in a REPLACE and is removed from the
				// value. With "." ignored, a typed "12" matches a stored "1.2", because
				// REPLACE(COL, '.', '') is compared with "12".
				for ( char c : ignoraNaChave.toCharArray() ) {
					col = "REPLACE(" + col + ", '" + c + "', '')";
					val = val.replace( String.valueOf( c ), "" );
				}
				cond.add( col + "=?" );
				// The stripped string is bound only when characters are ignored; otherwise the
				// field binds with its own type.
				par.add( ignoraNaChave.length() > 0 ? val : gc );
			}
		}
		if ( bAdic ) {
			if ( whereAdic.length() > 0 ) {
				cond.add( "(" + whereAdic + ")" );
			}
			for ( Object[] dw : dinWhere ) {
				cond.add( "(" + trocaDin( (String) dw[ 0 ], (JTextFieldPad) dw[ 1 ], par ) + ")" );
			}
			if ( whereAdicSubSel.length() > 0 ) {
				cond.add( "(" + trocaSubSel( par ) + ")" );
			}
		}
		// With no conditions at all the text is empty, and the statement runs unfiltered.
		return cond.isEmpty() ? "" : " WHERE " + String.join( " AND ", cond );
	}

	private static String trocaDin( String where, JTextFieldPad campo, List<Object> par ) {
		// Each #S, #N or #D becomes ? and its value joins par in order of appearance. A blank
		// number binds zero, and a blank or invalid date binds null.
		Matcher m = Pattern.compile( "#([SND])" ).matcher( where );
		StringBuffer sb = new StringBuffer();
		while ( m.find() ) {
			String t = m.group( 1 );
			if ( "N".equals( t ) ) {
				par.add( campo.getVlrBigDecimal() );
			}
			else if ( "D".equals( t ) ) {
				par.add( campo.getVlrDate() == null ? null : new java.sql.Date( campo.getVlrDate().getTime() ) );
			}
			else {
				par.add( campo.getVlrString() );
			}
			m.appendReplacement( sb, "?" );
		}
		m.appendTail( sb );
		return sb.toString();
	}

	/** Troca master.COLUNA pelo valor do campo dessa coluna na lista que usa esta como tabela externa. */
	private String trocaSubSel( List<Object> par ) {
		// For each master.X, the other lists sharing this list's key components are searched for a
		// field named X. The loops run to the end but keep only the first field found.
		Matcher m = Pattern.compile( "(?i)\\bmaster\\.(\\w+)" ).matcher( whereAdicSubSel );
		StringBuffer sb = new StringBuffer();
		while ( m.find() ) {
			GuardaCampo gcMaster = null;
			for ( GuardaCampo gc : pks() ) {
				if ( gc.getComponente() instanceof JTextFieldPad ) {
					for ( ListaCampos lc : ( (JTextFieldPad) gc.getComponente() ).listas ) {
						if ( lc != this && gcMaster == null ) {
							gcMaster = lc.getCampo( m.group( 1 ) );
						}
					}
				}
			}
			// with no field of that name beside this list's key, master.X stands for the row's own X (no filter)
			if ( gcMaster != null ) {
				par.add( gcMaster.getValor() );
			}
			m.appendReplacement( sb, gcMaster == null ? m.group( 1 ) : "?" );
		}
		m.appendTail( sb );
		return sb.toString();
	}

	private String orderBy() {
		// An explicit order replaces the default order by key columns. With neither, rows come
		// back in database order.
		if ( ordem.length() > 0 ) {
			return " ORDER BY " + ordem;
		}
		List<String> cols = new ArrayList<String>();
		for ( GuardaCampo gc : pks() ) {
			cols.add( gc.getNomeCampo() );
		}
		return cols.isEmpty() ? "" : " ORDER BY " + String.join( ", ", cols );
	}

	private static void setParams( PreparedStatement ps, List<Object> par ) throws SQLException {
		for ( int i = 0; i < par.size(); i++ ) {
			Object o = par.get( i );
			// Fields bind their current value with their own type; other objects go through
			// GuardaCampo's static binder.
			if ( o instanceof GuardaCampo ) {
				( (GuardaCampo) o ).setParam( ps, i + 1 );
			}
			else {
				GuardaCampo.setParam( ps, i + 1, o );
			}
		}
	}

	private void commitQuery() throws SQLException {
		// Auto-commit connections are never committed here.
		if ( queryCommit && podeCommit && !con.getAutoCommit() ) {
			con.commit();
		}
	}

	private void erro( String msg, SQLException err ) {
		Funcoes.mensagemErro( owner, msg + "\n" + err.getMessage() );
	}

	// ---------------------------------------------------------------- carga

	public boolean carregaDados() {
		return carregaDados( true );
	}

	/** Carrega o registro da chave dos campos; se não achar, bLimpa limpa os campos que não são chave. */
	public boolean carregaDados( boolean bLimpa ) {
		// Without a connection or table it returns false before any listener runs.
		if ( con == null || tabela == null ) {
			return false;
		}
		CarregaEvent cevt = new CarregaEvent( this );
		// A beforeCarrega listener that sets ok to false aborts the load with nothing changed, and
		// the listeners after it are skipped.
		for ( CarregaListener l : new ArrayList<CarregaListener>( carregaListeners ) ) {
			l.beforeCarrega( cevt );
			if ( !cevt.ok ) {
				return false;
			}
		}
		boolean achou = false;
		if ( chaveCompleta() ) {
			List<String> cols = new ArrayList<String>();
			for ( GuardaCampo gc : campos ) {
				// Fields with a negative type are never selected. A column named twice is selected
				// once, and indexOf gives every field of that name the same result column.
				if ( gc.getTipoDado() >= 0 && !cols.contains( gc.getNomeCampo() ) ) {
					cols.add( gc.getNomeCampo() );
				}
			}
			List<Object> par = new ArrayList<Object>();
			// With no real columns it selects the constant 1, which still shows whether the row
			// exists.
			String sql = "SELECT " + ( cols.isEmpty() ? "1" : String.join( ", ", cols ) ) + " FROM " + tabela + where( par, true, true );
			try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
				setParams( ps, par );
				try ( ResultSet rs = ps.executeQuery() ) {
					// Only the first matching row is read.
					if ( rs.next() ) {
						achou = true;
						bCarregando = true;
						try {
							for ( GuardaCampo gc : campos ) {
								// Setting values under bCarregando keeps their change events from
								// starting an edit. Fields another list is loading at the same
								// moment keep their value.
								if ( gc.getTipoDado() >= 0 && !lidoPelaMestre( gc ) ) {
									gc.setValor( gc.leValor( rs, cols.indexOf( gc.getNomeCampo() ) + 1 ) );
								}
							}
						}
						finally {
							bCarregando = false;
						}
					}
				}
				commitQuery();
			}
			catch ( SQLException err ) {
				erro( "Erro ao carregar dados da tabela " + tabela + "!", err );
			}
		}
		if ( achou ) {
			status = LCS_SELECT;
			// After a hit, each distinct external list is reloaded once, tracked in feitas. Lists
			// already in their own cascade are skipped, so two lists referring to each other do
			// not recurse.
			Set<ListaCampos> feitas = new HashSet<ListaCampos>();
			bCarregandoFK = true;
			try {
				for ( GuardaCampo gc : campos ) {
					ListaCampos lcExt = gc.getTabelaExterna( this );
					if ( gc.ehFK() && lcExt != null && !lcExt.bCarregandoFK && feitas.add( lcExt ) ) {
						lcExt.carregaDados();
					}
				}
			}
			finally {
				bCarregandoFK = false;
			}
		}
		else {
			if ( bLimpa ) {
				// On a miss the key stays as typed, so chaveDigitada can still offer to insert it.
				limpaCampos( false );
			}
			status = LCS_NONE;
		}
		// Recorded whether or not a record was found, so leaving the same key again neither
		// queries nor prompts.
		chaveAnt = chave();
		// Details reload after every attempt, found or not.
		for ( ListaCampos det : detalhes ) {
			det.carregaDetalhe();
		}
		if ( tab != null && !bMontandoTab ) {
			// Skipped when the grid's own selection triggered this load.
			selecionaLinha();
		}
		// afterCarrega runs only when a record was found.
		if ( achou ) {
			for ( CarregaListener l : new ArrayList<CarregaListener>( carregaListeners ) ) {
				l.afterCarrega( cevt );
			}
		}
		return achou;
	}

	/** Detalhe: acompanha o registro do mestre (a grade é refeita; sem chave própria, carrega pelo mestre). */
	private void carregaDetalhe() {
		// A detail with pending changes keeps its data when the master moves.
		if ( status == LCS_INSERT || status == LCS_EDIT ) {
			return;
		}
		// All fields are cleared, key included. With a grid, the rows for the new master key are
		// fetched. A detail without key fields of its own is keyed by the master alone and loads
		// at once, keeping its cleared fields on a miss.
		limpaCampos( true );
		status = LCS_NONE;
		if ( tab != null ) {
			carregaTab();
		}
		else if ( pks().isEmpty() ) {
			carregaDados( false );
		}
	}

	/** Limpa os campos (bTodos inclui os da chave) e as descrições das chaves estrangeiras. */
	public void limpaCampos( boolean bTodos ) {
		// A reentrant call returns at once, ending mutual recursion between foreign-key lists.
		if ( bLimpando ) {
			return;
		}
		bLimpando = true;
		bCarregando = true;
		try {
			for ( GuardaCampo gc : campos ) {
				// Fields another list is loading are kept, so clearing an external list does not
				// wipe the value the referring record just set.
				if ( ( bTodos || !gc.ehPK() ) && !lidoPelaMestre( gc ) ) {
					gc.limpa();
					if ( gc.getDescricao() != null ) {
						gc.getDescricao().setVlrString( "" );
					}
					ListaCampos lcExt = gc.getTabelaExterna( this );
					if ( gc.ehFK() && lcExt != null ) {
						// Clears the external list's non-key fields and resets its chaveAnt, so
						// its next key check queries again.
						lcExt.limpaCampos( false );
						lcExt.chaveAnt = null;
					}
				}
			}
			chaveAnt = null;
		}
		finally {
			bCarregando = false;
			bLimpando = false;
		}
	}

	/** Campo que outra lista acabou de ler do seu registro e cujas chaves estrangeiras carrega agora: a pesquisa não o muda. */
	private boolean lidoPelaMestre( GuardaCampo gc ) {
		if ( gc.getComponente() instanceof JTextFieldPad ) {
			for ( ListaCampos lc : ( (JTextFieldPad) gc.getComponente() ).listas ) {
				if ( lc != this && lc.bCarregandoFK ) {
					return true;
				}
			}
		}
		return false;
	}

	/** Existe registro com a chave atual (e os filtros da lista)? */
	boolean existe() {
		// An incomplete key or missing connection counts as not found without a query. SQL errors
		// are reported and also count as not found.
		if ( con == null || tabela == null || !chaveCompleta() ) {
			return false;
		}
		List<Object> par = new ArrayList<Object>();
		try ( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + tabela + where( par, true, true ) ) ) {
			setParams( ps, par );
			try ( ResultSet rs = ps.executeQuery() ) {
				boolean ret = rs.next() && rs.getInt( 1 ) > 0;
				commitQuery();
				return ret;
			}
		}
		catch ( SQLException err ) {
			erro( "Erro ao consultar a tabela " + tabela + "!", err );
			return false;
		}
	}

	// ---------------------------------------------------------------- edição

	/** Campo mudado pelo usuário: registro carregado passa a edição; sem registro (e com navegador), começa inclusão. */
	void alterou() {
		// Ignored on read-only lists, during programmatic changes and before montaSql. During an
		// insert or edit nothing changes.
		if ( readOnly || bCarregando || tabela == null ) {
			return;
		}
		if ( status == LCS_SELECT ) {
			edit();
		}
		else if ( status == LCS_NONE && nav != null ) {
			// With no record loaded, edit() looks the key up and either edits the existing record
			// or starts an insert.
			edit();
		}
	}

	public boolean insert( boolean bLimpa ) {
		if ( readOnly ) {
			return false;
		}
		InsertEvent ievt = new InsertEvent( this );
		// A listener that clears ok cancels the insert before any state changes.
		for ( InsertListener l : new ArrayList<InsertListener>( insertListeners ) ) {
			l.beforeInsert( ievt );
			if ( !ievt.ok ) {
				return false;
			}
		}
		// With bLimpa false the typed values are kept, as when chaveDigitada inserts the key the
		// user entered.
		if ( bLimpa ) {
			limpaCampos( true );
		}
		status = LCS_INSERT;
		chaveAnt = null;
		// Numbering happens now for display and again in valida before saving.
		if ( bAuto ) {
			proxCodigo();
		}
		if ( tab != null ) {
			// The selection is cleared as a code-driven change so it does not load a row.
			bMontandoTab = true;
			tab.clearSelection();
			bMontandoTab = false;
		}
		// Details are reset and reloaded, which empties them and their grids for the new master.
		for ( ListaCampos det : detalhes ) {
			det.status = LCS_NONE;
			det.carregaDetalhe();
		}
		for ( InsertListener l : new ArrayList<InsertListener>( insertListeners ) ) {
			l.afterInsert( ievt );
		}
		return true;
	}

	/** Numera a última chave inteira vazia com o maior valor existente + 1; com outra parte da chave vazia, só ao gravar (valida). */
	private void proxCodigo() {
		List<GuardaCampo> pks = pks();
		if ( pks.isEmpty() || con == null || tabela == null ) {
			return;
		}
		// Only the last key field is numbered, and only when it is empty and integer-typed; a code
		// already filled in is kept.
		GuardaCampo gcAuto = pks.get( pks.size() - 1 );
		if ( !gcAuto.vazio() || gcAuto.getTipoDado() != JTextFieldPad.TP_INTEGER ) {
			return;
		}
		List<Object> par = new ArrayList<Object>();
		// Starts from the company, branch and master conditions without the extra filters. The
		// leading key parts and whereAdicMax follow with their values after those, keeping par
		// aligned.
		String where = where( par, false, false );
		List<String> cond = new ArrayList<String>();
		for ( GuardaCampo gc : pks.subList( 0, pks.size() - 1 ) ) {
			// With an earlier key part empty the query is skipped; valida calls this again before
			// saving.
			if ( gc.vazio() ) {
				return;
			}
			cond.add( gc.getNomeCampo() + "=?" );
			par.add( gc );
		}
		if ( whereAdicMax.length() > 0 ) {
			cond.add( "(" + whereAdicMax + ")" );
		}
		if ( !cond.isEmpty() ) {
			where += ( where.length() == 0 ? " WHERE " : " AND " ) + String.join( " AND ", cond );
		}
		try ( PreparedStatement ps = con.prepareStatement( "SELECT MAX(" + gcAuto.getNomeCampo() + ") FROM " + tabela + where ) ) {
			setParams( ps, par );
			try ( ResultSet rs = ps.executeQuery() ) {
				// MAX over no rows is SQL NULL, which getInt reads as 0, so an empty table gives
				// 1; existing codes 1, 2, 5 give 6.
				int prox = rs.next() ? rs.getInt( 1 ) + 1 : 1;
				commitQuery();
				// Set under bCarregando so the new code does not trigger alterou.
				bCarregando = true;
				gcAuto.setValor( prox );
				bCarregando = false;
			}
		}
		catch ( SQLException err ) {
			erro( "Erro ao buscar o próximo código da tabela " + tabela + "!", err );
		}
	}

	public boolean edit() {
		if ( readOnly ) {
			return false;
		}
		// From a loaded record this becomes an edit. With none loaded, a complete key that exists
		// becomes an edit, and anything else becomes an insert that keeps the typed values. During
		// an insert or edit it just returns true.
		if ( status == LCS_SELECT ) {
			status = LCS_EDIT;
		}
		else if ( status == LCS_NONE && chaveCompleta() && existe() ) {
			status = LCS_EDIT;
		}
		else if ( status == LCS_NONE ) {
			return insert( false );
		}
		return true;
	}

	/** Desfaz a inclusão ou edição; com bCarrega a edição é desfeita relendo o registro. */
	public void cancel( boolean bCarrega ) {
		if ( status == LCS_INSERT ) {
			// An insert is discarded by clearing every field, key included.
			limpaCampos( true );
			status = LCS_NONE;
		}
		else if ( status == LCS_EDIT ) {
			status = LCS_SELECT;
			if ( bCarrega ) {
				carregaDados( false );
			}
		}
	}

	/** Grava a inclusão ou a edição. Os PostListener podem cancelar; afterPost recebe o resultado em ok. */
	public boolean post() {
		if ( readOnly || con == null || tabela == null || ( status != LCS_INSERT && status != LCS_EDIT ) ) {
			return false;
		}
		boolean bInsert = status == LCS_INSERT;
		PostEvent pevt = new PostEvent( this );
		// A listener that clears ok stops the remaining beforePost calls, but afterPost still runs
		// for all, with ok false.
		for ( PostListener l : new ArrayList<PostListener>( postListeners ) ) {
			l.beforePost( pevt );
			if ( !pevt.ok ) {
				break;
			}
		}
		// A master with pending changes is saved first; if that fails, this post fails too.
		if ( pevt.ok && master != null && ( master.status == LCS_INSERT || master.status == LCS_EDIT ) ) {
			pevt.ok = master.post();
		}
		if ( pevt.ok ) {
			// valida runs before grava. If either fails, status stays at insert or edit so the
			// user can correct and post again.
			pevt.ok = valida() && grava( bInsert );
		}
		if ( pevt.ok ) {
			// With queryInsert a new record is read back; the grid is refetched after either kind
			// of save.
			if ( bInsert && queryInsert ) {
				carregaDados( false );
			}
			if ( tab != null ) {
				carregaTab();
			}
		}
		for ( PostListener l : new ArrayList<PostListener>( postListeners ) ) {
			l.afterPost( pevt );
		}
		return pevt.ok;
	}

	private void aviso( String msg, GuardaCampo gc ) {
		Funcoes.mensagemInforma( owner, msg );
		// Focus moves to the field that failed.
		gc.getComponente().requestFocus();
	}

	/** Recusa campo requerido vazio e chave estrangeira sem registro na tabela externa. */
	private boolean valida() {
		// Numbering is retried here because key parts typed after insert() may now allow it.
		if ( status == LCS_INSERT && bAuto ) {
			proxCodigo();
		}
		for ( GuardaCampo gc : campos ) {
			// The first empty required field stops the save with a message. Foreign keys are
			// checked only after every required field passes, and an empty foreign key is
			// accepted.
			if ( gc.isRequerido() && gc.vazio() ) {
				aviso( "O campo \"" + nome( gc ) + "\" é requerido!", gc );
				return false;
			}
		}
		for ( GuardaCampo gc : campos ) {
			ListaCampos lcExt = gc.getTabelaExterna( this );
			// existe() uses the external list's own key fields and filters, so its whereAdic also
			// limits which values are accepted.
			if ( gc.ehFK() && lcExt != null && !gc.vazio() && !lcExt.existe() ) {
				aviso( "Valor inválido para o campo \"" + nome( gc ) + "\": registro não encontrado!", gc );
				return false;
			}
		}
		return true;
	}

	private static String nome( GuardaCampo gc ) {
		return gc.getLabel() == null || gc.getLabel().trim().length() == 0 ? gc.getNomeCampo() : gc.getLabel();
	}

	/** INSERT ou UPDATE com empresa/filial, chave do mestre, campos e CODEMP/CODFILIAL+sigla das chaves estrangeiras. */
	private boolean grava( boolean bInsert ) {
		// Key columns (company, branch, master key, own key) go to one ordered map and other
		// columns to the second. Values are GuardaCampo objects bound when the statement runs, or
		// plain objects.
		Map<String, Object> chave = new LinkedHashMap<String, Object>();
		Map<String, Object> vals = new LinkedHashMap<String, Object>();
		if ( usaME ) {
			chave.put( "CODEMP", getCodEmp() );
			chave.put( "CODFILIAL", getCodFilial() );
		}
		if ( master != null ) {
			for ( GuardaCampo gc : master.pks() ) {
				chave.put( gc.getNomeCampo(), gc );
			}
		}
		for ( GuardaCampo gc : campos ) {
			// A column already present, including one filled from the master key, is not written
			// twice; the first field with that name wins.
			if ( gc.getTipoDado() < 0 || chave.containsKey( gc.getNomeCampo() ) || vals.containsKey( gc.getNomeCampo() ) ) {
				continue;
			}
			( gc.ehPK() ? chave : vals ).put( gc.getNomeCampo(), gc );
			ListaCampos lcExt = gc.getTabelaExterna( this );
			if ( gc.ehFK() && lcExt != null && lcExt.sigla != null && lcExt.usaME ) {
				// A foreign key to a list with a sigla that uses company and branch also writes
				// those columns, or null when the key is empty. For example, sigla AB gives
				// CODEMPAB and CODFILIALAB.
				vals.put( "CODEMP" + lcExt.sigla, gc.vazio() ? null : lcExt.getCodEmp() );
				vals.put( "CODFILIAL" + lcExt.sigla, gc.vazio() ? null : lcExt.getCodFilial() );
			}
		}
		List<Object> par = new ArrayList<Object>();
		String sql;
		if ( bInsert ) {
			List<String> cols = new ArrayList<String>( chave.keySet() );
			cols.addAll( vals.keySet() );
			par.addAll( chave.values() );
			par.addAll( vals.values() );
			// INSERT columns list the key map first and then the value map, in the same order as
			// par.
			sql = "INSERT INTO " + tabela + " (" + String.join( ", ", cols ) + ") VALUES (" + String.join( ", ", java.util.Collections.nCopies( cols.size(), "?" ) ) + ")";
		}
		else {
			// An update with only key columns has nothing to SET, so it ends as saved without
			// running SQL.
			if ( vals.isEmpty() ) {
				status = LCS_SELECT;
				return true;
			}
			List<String> set = new ArrayList<String>();
			for ( String c : vals.keySet() ) {
				set.add( c + "=?" );
			}
			List<String> cond = new ArrayList<String>();
			for ( String c : chave.keySet() ) {
				cond.add( c + "=?" );
			}
			// SET values are bound before the WHERE key values, matching their order in the
			// statement.
			par.addAll( vals.values() );
			par.addAll( chave.values() );
			sql = "UPDATE " + tabela + " SET " + String.join( ", ", set ) + ( cond.isEmpty() ? "" : " WHERE " + String.join( " AND ", cond ) );
		}
		if ( !executa( sql, par, "Erro ao gravar dados na tabela " + tabela + "!" ) ) {
			return false;
		}
		status = LCS_SELECT;
		// Recording the saved key stops the next focus loss from reloading it.
		chaveAnt = chave();
		return true;
	}

	/** Executa o INSERT, UPDATE ou DELETE e confirma; no erro desfaz e avisa com msg. */
	private boolean executa( String sql, List<Object> par, String msg ) {
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			setParams( ps, par );
			ps.executeUpdate();
			// Writes commit whenever podeCommit allows, regardless of queryCommit.
			if ( podeCommit && !con.getAutoCommit() ) {
				con.commit();
			}
			return true;
		}
		catch ( SQLException err ) {
			// On failure the transaction is rolled back first, under the same podeCommit
			// condition, then the database message is shown.
			desfaz();
			erro( msg, err );
			return false;
		}
	}

	private void desfaz() {
		try {
			if ( podeCommit && !con.getAutoCommit() ) {
				con.rollback();
			}
		}
		catch ( SQLException e ) {
			e.printStackTrace();
		}
	}

	/** Exclui o registro carregado. Os DeleteListener podem cancelar antes. */
	public boolean delete() {
		// A loaded or edited record and podeExc are required, and listeners can veto before any
		// SQL runs.
		if ( readOnly || !podeExc || con == null || tabela == null || ( status != LCS_SELECT && status != LCS_EDIT ) ) {
			return false;
		}
		DeleteEvent devt = new DeleteEvent( this );
		for ( DeleteListener l : new ArrayList<DeleteListener>( deleteListeners ) ) {
			l.beforeDelete( devt );
			if ( !devt.ok ) {
				return false;
			}
		}
		List<Object> par = new ArrayList<Object>();
		// The delete uses the company, master and key conditions but not the extra filters.
		if ( !executa( "DELETE FROM " + tabela + where( par, true, false ), par, "Erro ao excluir registro da tabela " + tabela + "!" ) ) {
			return false;
		}
		// After the delete, fields are cleared, details reset and the grid is refetched;
		// afterDelete runs last.
		limpaCampos( true );
		status = LCS_NONE;
		for ( ListaCampos det : detalhes ) {
			det.status = LCS_NONE;
			det.carregaDetalhe();
		}
		if ( tab != null ) {
			carregaTab();
		}
		for ( DeleteListener l : new ArrayList<DeleteListener>( deleteListeners ) ) {
			l.afterDelete( devt );
		}
		return true;
	}

	// ---------------------------------------------------------------- navegação e grade

	/** Vai ao primeiro (0), anterior (1), próximo (2) ou último (3) registro, na ordem da lista. */
	void navega( int modo ) {
		List<GuardaCampo> pks = pks();
		// A detail cannot navigate until its master's key is complete, and a list without key
		// fields cannot navigate at all.
		if ( con == null || tabela == null || pks.isEmpty() || ( master != null && !master.chaveCompleta() ) ) {
			return;
		}
		List<String> cols = new ArrayList<String>();
		for ( GuardaCampo gc : pks ) {
			cols.add( gc.getNomeCampo() );
		}
		List<Object[]> chaves = new ArrayList<Object[]>();
		List<Object> par = new ArrayList<Object>();
		// Every key tuple matching the filters is fetched in list order, and the current position
		// is then found in memory.
		try ( PreparedStatement ps = con.prepareStatement( "SELECT " + String.join( ", ", cols ) + " FROM " + tabela + where( par, false, true ) + orderBy() ) ) {
			setParams( ps, par );
			try ( ResultSet rs = ps.executeQuery() ) {
				while ( rs.next() ) {
					Object[] ch = new Object[ pks.size() ];
					for ( int i = 0; i < ch.length; i++ ) {
						ch[ i ] = pks.get( i ).leValor( rs, i + 1 );
					}
					chaves.add( ch );
				}
			}
			commitQuery();
		}
		catch ( SQLException err ) {
			erro( "Erro ao navegar na tabela " + tabela + "!", err );
			return;
		}
		if ( chaves.isEmpty() ) {
			return;
		}
		int ind = indiceChave( chaves );
		int ult = chaves.size() - 1;
		// When the current key is not in the list (ind -1), next goes to row 0 and previous stays
		// at 0. At the ends the target is clamped: with 5 rows at index 4, next stays at 4.
		int alvo = modo == 0 ? 0 : modo == 3 ? ult : modo == 1 ? Math.max( ind - 1, 0 ) : Math.min( ind + 1, ult );
		// The target key goes into the fields without starting an edit, then the record is loaded.
		poeChave( chaves.get( alvo ) );
		carregaDados();
	}

	private void poeChave( Object[] ch ) {
		List<GuardaCampo> pks = pks();
		bCarregando = true;
		try {
			for ( int i = 0; i < ch.length && i < pks.size(); i++ ) {
				pks.get( i ).setValor( ch[ i ] );
			}
		}
		finally {
			bCarregando = false;
		}
	}

	private void carregaLinha( int lin ) {
		// Rows out of range, such as -1 when the selection clears, are ignored. bLimpa false keeps
		// the fields if the row has vanished from the database.
		if ( lin >= 0 && lin < chavesTab.size() ) {
			poeChave( chavesTab.get( lin ) );
			carregaDados( false );
		}
	}

	/** Posição da chave atual na lista de chaves, ou -1. */
	private int indiceChave( List<Object[]> chaves ) {
		// Text forms are compared, so keys of different Java types but equal text still match.
		String atual = chaveAtual();
		for ( int i = 0; i < chaves.size(); i++ ) {
			if ( textoChave( chaves.get( i ) ).equals( atual ) ) {
				return i;
			}
		}
		return -1;
	}

	private void selecionaLinha() {
		bMontandoTab = true;
		try {
			// setLinhaSel receives -1 when the current record is not in the grid.
			tab.setLinhaSel( indiceChave( chavesTab ) );
		}
		finally {
			bMontandoTab = false;
		}
	}

	/** Campo da tabela externa mostrado como descrição: o dado, ou o primeiro que não é chave. */
	private GuardaCampo campoDescricao( JTextFieldPad desc ) {
		// A given description component must be one of this list's fields. The fallback applies
		// only when none is given, so an unknown component yields null and no description column.
		for ( GuardaCampo gc : campos ) {
			if ( desc != null && gc.getComponente() == desc ) {
				return gc;
			}
		}
		for ( GuardaCampo gc : campos ) {
			if ( desc == null && !gc.ehPK() && gc.getTipoDado() >= 0 ) {
				return gc;
			}
		}
		return null;
	}

	/** Cria as colunas da grade (cada campo, e a descrição após cada chave estrangeira) e carrega as linhas. */
	public void montaTab() {
		if ( tab == null ) {
			return;
		}
		// Columns are built only on the first call, when the grid has none; later calls just
		// refetch rows, so fields added afterwards get no column.
		if ( tab.getNumColunas() == 0 ) {
			colsTab.clear();
			for ( GuardaCampo gc : campos ) {
				if ( gc.getTipoDado() < 0 ) {
					continue;
				}
				tab.adicColuna( gc.getLabel() );
				colsTab.add( gc );
				ListaCampos lcExt = gc.getTabelaExterna( this );
				// A foreign key's description column follows it directly, recorded as {field,
				// external list, description field} for subSelDesc.
				GuardaCampo gcDesc = gc.ehFK() && lcExt != null ? lcExt.campoDescricao( gc.getDescricao() ) : null;
				if ( gcDesc != null ) {
					tab.adicColuna( gcDesc.getLabel() );
					colsTab.add( new Object[] { gc, lcExt, gcDesc } );
				}
			}
		}
		carregaTab();
	}

	/** Subselect que traz a descrição da chave estrangeira para a linha da tabela (apelido master). */
	private String subSelDesc( GuardaCampo gc, ListaCampos lcExt, GuardaCampo gcDesc, List<Object> par ) {
		List<String> cond = new ArrayList<String>();
		// Each key field of the external list is paired with this list's field by shared
		// component, not by name. An unpaired key part makes the column a constant NULL.
		for ( GuardaCampo pk : lcExt.pks() ) {
			GuardaCampo meu = null;
			for ( GuardaCampo c : campos ) {
				if ( c.getComponente() == pk.getComponente() && meu == null ) {
					meu = c;
				}
			}
			if ( meu == null ) {
				return "NULL";
			}
			cond.add( "X." + pk.getNomeCampo() + "=master." + meu.getNomeCampo() );
		}
		// With a sigla, company and branch are correlated to this row's CODEMP/CODFILIAL+sigla
		// columns. Without one they are bound as parameters, which go onto par before the main
		// WHERE's, matching their place in the SELECT list.
		if ( lcExt.usaME && lcExt.sigla != null ) {
			cond.add( "X.CODEMP=master.CODEMP" + lcExt.sigla );
			cond.add( "X.CODFILIAL=master.CODFILIAL" + lcExt.sigla );
		}
		else if ( lcExt.usaME ) {
			cond.add( "X.CODEMP=?" );
			par.add( lcExt.getCodEmp() );
			cond.add( "X.CODFILIAL=?" );
			par.add( lcExt.getCodFilial() );
		}
		// The external list's subselect filter is inserted unchanged; here master is the alias of
		// the row being listed.
		if ( lcExt.whereAdicSubSel.length() > 0 ) {
			cond.add( "(" + lcExt.whereAdicSubSel + ")" );
		}
		// FIRST 1 keeps the subselect to a single row.
		return "(SELECT FIRST 1 X." + gcDesc.getNomeCampo() + " FROM " + lcExt.tabela + " X WHERE " + String.join( " AND ", cond ) + ")";
	}

	private void carregaTab() {
		if ( tab == null ) {
			return;
		}
		// The whole rebuild runs under bMontandoTab, so clearing and refilling the grid does not
		// load records.
		bMontandoTab = true;
		try {
			tab.limpa();
			chavesTab.clear();
			// With no connection, no columns or an incomplete master key, the grid is left empty.
			if ( con == null || tabela == null || colsTab.isEmpty() || ( master != null && !master.chaveCompleta() ) ) {
				return;
			}
			List<String> sel = new ArrayList<String>();
			List<Object> par = new ArrayList<Object>();
			for ( Object o : colsTab ) {
				if ( o instanceof GuardaCampo ) {
					sel.add( "master." + ( (GuardaCampo) o ).getNomeCampo() );
				}
				else {
					Object[] d = (Object[]) o;
					sel.add( subSelDesc( (GuardaCampo) d[ 0 ], (ListaCampos) d[ 1 ], (GuardaCampo) d[ 2 ], par ) );
				}
			}
			List<GuardaCampo> pks = pks();
			String sql = "SELECT " + String.join( ", ", sel ) + " FROM " + tabela + " master" + where( par, false, true ) + orderBy();
			try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
				setParams( ps, par );
				try ( ResultSet rs = ps.executeQuery() ) {
					while ( rs.next() ) {
						Object[] linha = new Object[ tab.getNumColunas() ];
						Object[] ch = new Object[ pks.size() ];
						for ( int i = 0; i < colsTab.size() && i < linha.length; i++ ) {
							Object o = colsTab.get( i );
							// Field columns are read with the field's type and description columns
							// as raw objects. Values of key columns are also collected into ch, in
							// pks order.
							Object val = o instanceof GuardaCampo ? ( (GuardaCampo) o ).leValor( rs, i + 1 ) : rs.getObject( i + 1 );
							if ( o instanceof GuardaCampo && pks.contains( o ) ) {
								ch[ pks.indexOf( o ) ] = val;
							}
							linha[ i ] = GuardaCampo.paraTabela( val );
						}
						tab.adicLinha( linha );
						chavesTab.add( ch );
					}
				}
				commitQuery();
			}
			catch ( SQLException err ) {
				erro( "Erro ao montar a tabela " + tabela + "!", err );
			}
			// The current record's row is re-selected only when a record is loaded or being
			// edited.
			if ( status == LCS_SELECT || status == LCS_EDIT ) {
				selecionaLinha();
			}
		}
		finally {
			bMontandoTab = false;
		}
	}

	/** Pesquisa (F2) dos registros desta lista; o escolhido vai para os campos da chave e é carregado. */
	void mostraDLF2( JTextFieldPad campo ) {
		if ( con == null || tabela == null ) {
			return;
		}
		List<GuardaCampo> cols = new ArrayList<GuardaCampo>();
		List<String> nomes = new ArrayList<String>();
		Tabela tabPesq = new Tabela();
		for ( GuardaCampo gc : campos ) {
			if ( gc.getTipoDado() >= 0 && !nomes.contains( gc.getNomeCampo() ) ) {
				cols.add( gc );
				nomes.add( gc.getNomeCampo() );
				tabPesq.adicColuna( nome( gc ) );
				// Key columns are 80 wide and all others 250.
				tabPesq.setTamColuna( gc.ehPK() ? 80 : 250, cols.size() - 1 );
			}
		}
		List<GuardaCampo> pks = pks();
		List<Object[]> chaves = new ArrayList<Object[]>();
		List<Object> par = new ArrayList<Object>();
		try ( PreparedStatement ps = con.prepareStatement( "SELECT " + String.join( ", ", nomes ) + " FROM " + tabela + where( par, false, true ) + orderBy() ) ) {
			setParams( ps, par );
			try ( ResultSet rs = ps.executeQuery() ) {
				while ( rs.next() ) {
					Object[] linha = new Object[ cols.size() ];
					Object[] ch = new Object[ pks.size() ];
					for ( int i = 0; i < linha.length; i++ ) {
						Object val = cols.get( i ).leValor( rs, i + 1 );
						for ( int p = 0; p < ch.length; p++ ) {
							// Key values are matched by column name, so a key part missing from
							// the listed fields leaves its slot null.
							if ( pks.get( p ).getNomeCampo().equals( nomes.get( i ) ) ) {
								ch[ p ] = val;
							}
						}
						linha[ i ] = GuardaCampo.paraTabela( val );
					}
					tabPesq.adicLinha( linha );
					chaves.add( ch );
				}
			}
			commitQuery();
		}
		catch ( SQLException err ) {
			erro( "Erro ao pesquisar a tabela " + tabela + "!", err );
			return;
		}
		Window janela = SwingUtilities.getWindowAncestor( campo );
		JDialog dl = new JDialog( janela, "Pesquisa" + ( campo.getLabel() == null ? "" : ": " + campo.getLabel() ), Dialog.ModalityType.APPLICATION_MODAL );
		// Choosing a row closes the dialog, puts its key into this list's fields and loads the
		// record. Every other list sharing the search field is then told it changed, which puts a
		// loaded record there into edit.
		Runnable escolhe = () -> {
			int lin = tabPesq.getLinhaSel();
			if ( lin >= 0 ) {
				dl.dispose();
				poeChave( chaves.get( lin ) );
				carregaDados();
				for ( ListaCampos lc : campo.listas ) {
					if ( lc != this ) {
						lc.alterou();
					}
				}
			}
		};
		tabPesq.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				if ( mevt.getClickCount() == 2 ) {
					escolhe.run();
				}
			}
		} );
		tabPesq.addKeyListener( new KeyAdapter() {
			public void keyPressed( KeyEvent kevt ) {
				if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
					kevt.consume();
					escolhe.run();
				}
				else if ( kevt.getKeyCode() == KeyEvent.VK_ESCAPE ) {
					dl.dispose();
				}
			}
		} );
		// The first row starts selected, so Enter picks it at once.
		tabPesq.setLinhaSel( chaves.isEmpty() ? -1 : 0 );
		dl.getContentPane().add( new JScrollPane( tabPesq ) );
		// The dialog uses this container's size when it has one, otherwise 600 by 400.
		dl.setSize( getWidth() > 0 ? getWidth() : 600, getHeight() > 0 ? getHeight() : 400 );
		dl.setLocationRelativeTo( janela );
		// APPLICATION_MODAL makes setVisible block until the dialog is disposed.
		dl.setVisible( true );
	}
}
