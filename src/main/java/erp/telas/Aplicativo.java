/*
 * Abstract main window that also holds the whole session as static fields shared by every screen.
 * The constructor first calls carregaIni, which copies each matching erp.ini key into the static
 * field of the same name by reflection and then derives the XML folders. LoginPD opens con, and
 * only after that can carregaSessao read the user's and the branch's data. Subclasses register
 * menu groups, entries and toolbar buttons; their listeners call abreTela, which creates a screen
 * through its no-argument constructor, hands it con and shows it on the desktop or as its own
 * window. setOcorr keeps a capped log of occurrences for the UI.
 */
package erp.telas;

import erp.funcoes.EmailBean;
import erp.funcoes.Funcoes;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.PropertyVetoException;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.elsatia.bmps.Icone;
import org.elsatia.componentes.ObjetoEmpresa;

/** Main window of the system: settings from erp.ini, session state, menu tree, toolbar and desktop of screens. */
public abstract class Aplicativo extends JFrame {

	private static final long serialVersionUID = 1L;

	// Session
	public static Connection con = null;
	public static Connection conR = null;
	/**
	 * Set by the constructor, so it holds the most recently built main window.
	 */
	public static Aplicativo telaPrincipal = null;
	public static ObjetoEmpresa empresa = null;
	public static KeyStore ks = null;
	public static String strUsuario = "";
	/**
	 * Set by carregaSessao from SGUSUARIO.GERENTE; erp.ini cannot set it, because carregaIni's
	 * name filter skips every field starting with bPermi.
	 */
	public static boolean bPermicoesGeren = false;
	public static boolean bPermiteCancelarOS = false;
	public static boolean bPermiteExcluirOS = false;
	public static boolean bPermiteFecharOS = false;
	public static boolean bPermitePagarOS = false;
	public static boolean bPermiteReabrirOS = false;
	public static boolean bReprocessandoNFeNFCe = false;
	public static int iCodSis = 0;
	public static int iCodModu = 0;

	// Copy control: fixed texts, never read from a setting
	public static final boolean erpdemo = true;
	/**
	 * These texts are final, so carregaIni skips them, as it does erpdemo.
	 */
	public static final String MenValida = "O prazo de validade desta cópia expirou.\nEntre em contato com o suporte para renová-la.";
	public static final String MenCreden = "Esta cópia não tem credencial de uso válida.\nEntre em contato com o suporte.";
	public static final String sTxtDemo = "Esta é uma versão de demonstração, com cadastros e operações limitadas.\n"
			+ "Caso necessite de uma versão completa, entre em contato com o suporte.";
	/**
	 * Filled by geraMenExpirado; the Men prefix keeps erp.ini from setting it.
	 */
	public static String MenExpirando = "";
	/**
	 * The iQtdDias prefix keeps both counters out of erp.ini.
	 */
	public static int iQtdDiasExp = 0;
	public static int iQtdDiasVenc = 0;

	// Settings read from erp.ini under the field's own name (see carregaIni)
	public static String strBanco = "";
	public static String strUsuarioBanco = "";
	public static String strSenhaBanco = "";
	public static String strBancoRede = "";
	public static String strBancoNuvem = "localhost";
	public static String strUsuarioNuvem = "";
	public static String strSenhaNuvem = "";
	public static String urlSicoob = "";
	/**
	 * Bound as CODEMP by carregaSessao, by the login lookup and by the combo and dialog queries.
	 */
	public static int iCodEmp = 1;
	public static int iCodFilial = 1;
	public static int iCodFilialPad = 1;
	public static int iNumEst = 1;
	public static int iCodVend = 0;
	/**
	 * Index into looks, applied by setLookAndFeel; 0 keeps the current look.
	 */
	public static int iIndLooks = 0;
	public static int casasDec = 2;
	public static int casasDecFin = 2;
	public static int NivelMensagens = 1;
	public static int QtdTentatTransmNFCe = 3;
	public static int iDiminuirAltJanF2 = 0;
	public static boolean bEmitNFe = false;
	public static boolean bEmitirPedido = false;
	public static boolean bEmitirVenda = false;
	public static boolean bPDVImportDocto = false;
	public static boolean bBloqVendaPrcCusto = false;
	public static boolean bUsaTEF = false;
	public static boolean bMonitorarVendasMobile = false;
	public static boolean conexaointernet = true;
	public static boolean simples = false;
	public static boolean standalone = false;
	/**
	 * Taken from the JVM, though a key of the same name in erp.ini still overrides it.
	 */
	public static String strOS = System.getProperty( "os.name" );
	public static String strBrowser = "";
	public static String sEmpSis = "";
	public static String sNomePAFECF = "";
	public static String sRazaoDesen = "";
	public static String sSiteDesen = "";
	public static String sVersaoDesen = "";
	public static String telefones = "";
	public static String sDocPadEmit = "V";
	/**
	 * Tax regime code; the default "3" makes simples false unless the branch row gives another
	 * value.
	 */
	public static String CRT = "3";
	public static String TipoLucro = "N";
	public static String IDarqXml = "";
	/**
	 * Base of the derived XML folders. It is read from erp.ini before they are derived, so a value
	 * there moves all of them.
	 */
	public static String pastaSistema = "sistema";
	public static String sPastaImpressao = "";
	public static String driveServidor = "";
	public static String driveServidor1 = "";
	public static String driveServidorNFCe = "";
	public static String driveServidor1NFCe = "";
	/**
	 * Null until carregaIni runs: each folder given in erp.ini is kept, and every other one
	 * becomes a subfolder of pastaSistema.
	 */
	public static String pastaXmlEnv, pastaXmlProc, pastaXmlCons, pastaXmlEvento, pastaXmlInut, pastaXmlRepos, pastaXmlProcNuvem;
	public static String pastaXmlEnvNFCe, pastaXmlProcNFCe, pastaXmlConsNFCe, pastaXmlEventoNFCe, pastaXmlReposNFCe, pastaXmlProcNuvemNFCe, pastaDANFCe;
	public static String pastaXmlEnvMDFe, pastaXmlProcMDFe, pastaXmlConsMDFe, pastaXmlEventoMDFe, pastaXmlReposMDFe, pastaDAMDFe;
	public static String AmbienteNFe = "2", AmbienteNFCe = "2", AmbienteMDFe = "2";
	public static String TipoEmissaoNFe = "1", TipoEmissaoNFCe = "1", TipoEmissaoMDFe = "1";
	public static String TipoEnvioNFe = "1", TipoEnvioNFCe = "1";
	public static String VerProcNFE = "1.0", VerProcNFCe = "1.0", VerProcMDFe = "1.0";
	public static String FormatoDANFE = "1", FormatoDANFCe = "4", FormatoDAMDFe = "1", VersaoDANFCe = "1";
	public static String OfflineNFCe = "N", OfflineSeNaoProcNFCe = "N", CopiarServidorNFCe = "N";
	public static String EmitFatNFE = "S", ImportacaoNFe = "N", InfComplIntContribPad = "";
	public static String InformCNPJContNFe = "N", InformCPFContNFe = "N", InformCNPJContNFCe = "N", InformCPFContNFCe = "N";
	public static String CSCHomologacaoNFCe = "", CSCProcucaoNFCe = "", IDCSCHomologacaoNFCe = "", IDCSCProcucaoNFCe = "";
	public static String CertDigEmUso = "A1", CertDigEmUsoNFCe = "A1", CertDigEmUsoMDFe = "A1";
	public static String caminhoDoCertificado = "", caminhoDoCertificadoA1 = "", caminhoDoCertificadoA3 = "", caminhoDoCertificadoNFCe = "", caminhoDoCertificadoMDFe = "";
	public static String senhaDoCertificado = "", senhaDoCertificadoA1 = "", senhaDoCertificadoA3 = "", senhaDoCertificadoNFCe = "", senhaDoCertificadoMDFe = "";
	public static String dispositivoCertA3 = "", dispositivoCertA3NFCe = "", dispositivoCertA3MDFe = "";
	public static String arquivoCacerts = "", arquivoCacertsNFCe = "", arquivoCacertsMDFe = "";
	public static String urlSefaz = "";
	public static String urlApiAcesso = "http://localhost:8000/api/v1/auth/";
	public static String urlAtendimento = "http://localhost:5000/";
	public static String urlNCM = "https://portalunico.siscomex.gov.br/classif/api/publico/nomenclatura/download/json", urlTabelaCFOP = "https://www.nfe.fazenda.gov.br/portal/listaConteudo.aspx?tipoConteudo=%2FNJarYc9nus%3D";
	public static String urlDadosAbertos = "https://piloto-cbs.tributos.gov.br/servico/calculadora-consumo/api/calculadora/dados-abertos", urlOpenAI = "https://api.openai.com/v1/chat/completions", urlGemini = "https://generativelanguage.googleapis.com/v1beta/models/";
	public static String smtpEMail = "", portaEmail = "", usuarioEMail = "", senhaEmail = "", smtpAutMail = "N", smtpSSLMail = "N";

	public static UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();

	/**
	 * Guards carregaIni so that only its first call reads a file.
	 */
	private static boolean bIniLido = false;

	/** Occurrences recorded by setOcorr, newest last; shown by EOcorrencias. */
	public static final DefaultListModel<String> ocorrencias = new DefaultListModel<String>();

	protected JDesktopPane pnDesktop;
	protected JMenuBar mbMenu = new JMenuBar();
	protected JToolBar tbBotoes = new JToolBar();
	/**
	 * Menu groups keyed by option code; grupo uses it to find the parent of later entries.
	 */
	private final HashMap<Integer, JMenu> hmGrupos = new HashMap<Integer, JMenu>();

	public Aplicativo( String sIcone, int iCodSis, int iCodModu, String sTitulo, JDesktopPane pnDesktop ) {
		// Settings are read before anything else so that the folders and database settings are
		// ready. If LoginPD already made this call, it returns at once.
		carregaIni( "erp.ini" );
		// Published before the menus are built, for screens that look up the main window, such as
		// getTela callers.
		telaPrincipal = this;
		// Qualified because the parameters hide the static fields.
		Aplicativo.iCodSis = iCodSis;
		Aplicativo.iCodModu = iCodModu;
		setTitle( sTitulo );
		ImageIcon ic = Icone.novo( sIcone );
		if ( ic != null ) {
			setIconImage( ic.getImage() );
		}
		setDefaultCloseOperation( EXIT_ON_CLOSE );
		setSize( Toolkit.getDefaultToolkit().getScreenSize() );
		// A null desktop is replaced by a new, empty one.
		this.pnDesktop = pnDesktop == null ? new JDesktopPane() : pnDesktop;
		tbBotoes.setFloatable( false );
		getContentPane().add( tbBotoes, BorderLayout.NORTH );
		getContentPane().add( this.pnDesktop, BorderLayout.CENTER );
		setJMenuBar( mbMenu );
	}

	/**
	 * Reads erp.ini once: every static String, int or boolean field of this class may be given under its own
	 * name, except the copy-control texts and counters, the module codes and the user's permissions.
	 */
	public static synchronized void carregaIni( String sArq ) {
		if ( bIniLido ) {
			return;
		}
		// Marked before the read, so a missing or unreadable file still counts as read; later
		// calls, even with another file name, change nothing.
		bIniLido = true;
		Properties prop = new Properties();
		try ( InputStreamReader in = new InputStreamReader( new FileInputStream( sArq ), "UTF-8" ) ) {
			prop.load( in );
		}
		catch ( Exception e ) {
			// A failed read leaves prop empty: every field keeps its compiled default, and the
			// folders are still derived.
			System.err.println( "Arquivo de configuração não lido: " + sArq + " (" + e.getMessage() + ")" );
		}
		for ( Field f : Aplicativo.class.getFields() ) {
			int m = f.getModifiers();
			String v = prop.getProperty( f.getName() );
			// A field is set only when erp.ini has its exact name, it is static and not final, and
			// its name escapes the filter. A key naming a Connection or array field is passed
			// over, because none of the type branches below matches it.
			if ( v == null || !Modifier.isStatic( m ) || Modifier.isFinal( m ) || f.getName().matches( "bPermi.*|iQtdDias.*|Men.*|iCodSis|iCodModu" ) ) {
				continue;
			}
			// Surrounding spaces are dropped, so " 3 " sets 3.
			v = v.trim();
			try {
				if ( f.getType() == String.class ) {
					f.set( null, v );
				}
				else if ( f.getType() == int.class ) {
					// A value that is not a whole number, such as "2,5", throws here; after the
					// message the field keeps its previous value.
					f.setInt( null, Integer.parseInt( v ) );
				}
				else if ( f.getType() == boolean.class ) {
					// Only S or true, in any letter case, give true; N, 0, yes or anything else
					// give false.
					f.setBoolean( null, "S".equalsIgnoreCase( v ) || "true".equalsIgnoreCase( v ) );
				}
			}
			catch ( Exception e ) {
				System.err.println( "Valor inválido em " + sArq + ": " + f.getName() + "=" + v );
			}
		}
		// Derived after the loop, so a pastaSistema from erp.ini is already applied. With the
		// default "sistema" and no key of its own, pastaXmlEnv becomes "sistema/nfe/xml-env".
		pastaXmlEnv = pasta( pastaXmlEnv, "nfe/xml-env" );
		pastaXmlProc = pasta( pastaXmlProc, "nfe/xml-proc" );
		pastaXmlCons = pasta( pastaXmlCons, "nfe/xml-cons" );
		pastaXmlEvento = pasta( pastaXmlEvento, "nfe/xml-evento" );
		pastaXmlInut = pasta( pastaXmlInut, "nfe/xml-inut" );
		pastaXmlRepos = pasta( pastaXmlRepos, "nfe/xml-repos" );
		pastaXmlProcNuvem = pasta( pastaXmlProcNuvem, "nfe/xml-proc-nuvem" );
		pastaXmlEnvNFCe = pasta( pastaXmlEnvNFCe, "nfce/xml-env" );
		pastaXmlProcNFCe = pasta( pastaXmlProcNFCe, "nfce/xml-proc" );
		pastaXmlConsNFCe = pasta( pastaXmlConsNFCe, "nfce/xml-cons" );
		pastaXmlEventoNFCe = pasta( pastaXmlEventoNFCe, "nfce/xml-evento" );
		pastaXmlReposNFCe = pasta( pastaXmlReposNFCe, "nfce/xml-repos" );
		pastaXmlProcNuvemNFCe = pasta( pastaXmlProcNuvemNFCe, "nfce/xml-proc-nuvem" );
		pastaDANFCe = pasta( pastaDANFCe, "nfce/danfce" );
		pastaXmlEnvMDFe = pasta( pastaXmlEnvMDFe, "mdfe/xml-env" );
		pastaXmlProcMDFe = pasta( pastaXmlProcMDFe, "mdfe/xml-proc" );
		pastaXmlConsMDFe = pasta( pastaXmlConsMDFe, "mdfe/xml-cons" );
		pastaXmlEventoMDFe = pasta( pastaXmlEventoMDFe, "mdfe/xml-evento" );
		pastaXmlReposMDFe = pasta( pastaXmlReposMDFe, "mdfe/xml-repos" );
		pastaDAMDFe = pasta( pastaDAMDFe, "mdfe/damdfe" );
		// the folder of the system files, under which the screens make their own subfolders
		new java.io.File( pastaSistema ).mkdirs();
	}

	private static String pasta( String sPasta, String sSub ) {
		return sPasta != null ? sPasta : pastaSistema + "/" + sSub;
	}

	public static void setLookAndFeel( String sArqIni ) {
		carregaIni( sArqIni );
		try {
			// Index 0 and out-of-range values leave the current look. With five installed looks,
			// only indexes 1 to 4 take effect.
			if ( iIndLooks > 0 && iIndLooks < looks.length ) {
				UIManager.setLookAndFeel( looks[ iIndLooks ].getClassName() );
			}
		}
		catch ( Exception e ) {
			System.err.println( "Aparência não aplicada: " + e.getMessage() );
		}
	}

	/** Reads what the session needs from the database after the login (explicit commits from here on). Missing rows keep the defaults. */
	public static void carregaSessao() {
		try {
			// From here the connection stays out of auto-commit, so later reads must end with
			// explicit commits.
			con.setAutoCommit( false );
			PreparedStatement ps = con.prepareStatement( "SELECT GERENTE FROM SGUSUARIO WHERE CODEMP=? AND IDUSU=?" );
			ps.setInt( 1, iCodEmp );
			ps.setString( 2, strUsuario );
			ResultSet rs = ps.executeQuery();
			// True only when the user's row exists and its trimmed GERENTE is S; no row gives
			// false.
			bPermicoesGeren = rs.next() && "S".equals( rs.getString( 1 ) == null ? "" : rs.getString( 1 ).trim() );
			rs.close();
			ps.close();
			ps = con.prepareStatement( "SELECT CRTFILIAL FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, iCodEmp );
			ps.setInt( 2, iCodFilial );
			rs = ps.executeQuery();
			// A null or missing CRTFILIAL keeps the CRT that came from erp.ini or the default.
			if ( rs.next() && rs.getString( 1 ) != null ) {
				CRT = rs.getString( 1 ).trim();
			}
			// Any regime other than "3" counts as simples, so with the default "3" it is false.
			simples = !"3".equals( CRT );
			rs.close();
			ps.close();
			// Ends the read transaction before ObjetoEmpresa is given the connection.
			con.commit();
			empresa = new ObjetoEmpresa( con );
		}
		catch ( Exception e ) {
			// An error partway keeps whatever was already set; empresa then stays as it was.
			System.err.println( "Dados da sessão não carregados: " + e.getMessage() );
		}
	}

	public static void geraMenExpirado() {
		// iQtdDiasExp must be set first; with 5 the text reads "Esta cópia expira em 5 dia(s)."
		// followed by the support line.
		MenExpirando = "Esta cópia expira em " + iQtdDiasExp + " dia(s).\nEntre em contato com o suporte para renová-la.";
	}

	public static void setEmitNFe( boolean b ) {
		bEmitNFe = b;
	}

	public static void setNivelMensagens( int iNivel ) {
		NivelMensagens = iNivel;
	}

	public static void setNivelMensagens( Integer iNivel ) {
		// A null level becomes 0.
		NivelMensagens = iNivel == null ? 0 : iNivel;
	}

	public static void setReprocessandoNFeNFCe( boolean b ) {
		bReprocessandoNFeNFCe = b;
	}

	/** Records an occurrence with its date and time for the "Últimas ocorrências" screen. */
	public static void setOcorr( String sOcorr ) {
		// The time is taken on the caller's thread, so an entry shows when it was recorded, not
		// when the event thread added it.
		final String s = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ).format( new Date() ) + " - " + sOcorr;
		// The list model is changed only on the event thread, while callers may be on any thread.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				ocorrencias.addElement( s );
				// Keeps at most 500 entries by dropping the oldest, at index 0, after each add.
				if ( ocorrencias.size() > 500 ) {
					ocorrencias.remove( 0 );
				}
			}
		} );
	}

	/** Connection to the server database of strBancoRede, or null when none is set or it can't be reached. */
	public static Connection conexaoRede() {
		if ( strBancoRede == null || strBancoRede.trim().length() == 0 ) {
			return null;
		}
		try {
			// Opens a new connection on every call, out of auto-commit; the caller commits and
			// closes it.
			Connection cn = DriverManager.getConnection( strBancoRede, propsBanco() );
			cn.setAutoCommit( false );
			return cn;
		}
		catch ( Exception e ) {
			// The failure goes to the occurrence log instead of a dialog, and the caller gets
			// null.
			setOcorr( "Servidor não conectado: " + e.getMessage() );
			return null;
		}
	}

	/** E-mail data of a document; the caller sets the recipient. */
	public static EmailBean getEmailBean() {
		return new EmailBean();
	}

	public static Connection getConexaoR() {
		return conR;
	}

	public static Properties propsBanco() {
		Properties props = new Properties();
		// Both the login connection and conexaoRede use these, so strBanco and strBancoRede share
		// one user and password.
		props.put( "user", strUsuarioBanco );
		props.put( "password", strSenhaBanco );
		props.put( "charSet", "UTF-8" );
		// result sets stay open across the commits that the read helpers make while a screen walks them
		props.put( "defaultResultSetHoldable", "true" );
		return props;
	}

	/** Adds a menu group (iTipo 0) or an entry that opens cTela (iTipo 1) under the group iPai, or a top menu when iPai is -1. */
	public void addOpcao( int iPai, int iTipo, String sCaption, String sTitulo, char cMnem, int iCod, int iNivel, boolean bExec, Class<?> cTela ) {
		// iTipo 0 builds a JMenu that can hold children; any other value builds a plain item.
		JMenuItem mi = iTipo == 0 ? new JMenu( sCaption ) : new JMenuItem( sCaption );
		mi.setMnemonic( cMnem );
		// The option code is kept as the component's name, as text.
		mi.setName( String.valueOf( iCod ) );
		if ( bExec && cTela != null ) {
			// A null or empty title falls back to the caption.
			final String sTit = sTitulo == null || sTitulo.length() == 0 ? sCaption : sTitulo;
			mi.addActionListener( e -> abreTela( sTit, cTela ) );
		}
		if ( iTipo == 0 ) {
			// A group must be registered before any child names it. A second group with the same
			// code replaces the first in the map, so later children go under the second.
			hmGrupos.put( iCod, (JMenu) mi );
		}
		if ( iPai == -1 ) {
			mbMenu.add( mi );
		}
		else {
			// The parent must already have been added as a group; otherwise grupo throws.
			grupo( iPai ).add( mi );
		}
	}

	public void addSeparador( int iPai ) {
		grupo( iPai ).addSeparator();
	}

	private JMenu grupo( int iPai ) {
		JMenu mn = hmGrupos.get( iPai );
		if ( mn == null ) {
			throw new IllegalArgumentException( "Grupo de menu inexistente: " + iPai );
		}
		return mn;
	}

	/** Adds a toolbar button that opens cTela; iCod is the option code of the button. */
	public void addBotao( String sImagem, String sCaption, String sTitulo, int iCod, Class<?> cTela ) {
		JButton bt = new JButton( Icone.novo( sImagem ) );
		bt.setToolTipText( sCaption );
		bt.setName( String.valueOf( iCod ) );
		bt.setFocusable( false );
		// Unlike addOpcao, the title is used as given, even when it is empty.
		bt.addActionListener( e -> abreTela( sTitulo, cTela ) );
		tbBotoes.add( bt );
	}

	/** Called once the menus and buttons are registered. */
	public void ajustaMenu() {
		mbMenu.revalidate();
		tbBotoes.revalidate();
	}

	/** Opens the window of a menu entry or button: a screen inside the desktop, or a dialog, with the open connection. */
	public void abreTela( String sTitulo, Class<?> cTela ) {
		try {
			// Internal screens are reused: an open one with this class name is brought to the
			// front instead of a second being opened.
			if ( EFilho.class.isAssignableFrom( cTela ) ) {
				if ( !temTela( cTela.getName() ) ) {
					criatela( sTitulo, (EFilho) cTela.getDeclaredConstructor().newInstance(), con );
				}
				return;
			}
			// Any other class also needs a no-argument constructor. setConexao is called only when
			// the class has a public one taking a Connection, and the object is shown only when it
			// is a Window.
			Object tela = cTela.getDeclaredConstructor().newInstance();
			try {
				cTela.getMethod( "setConexao", Connection.class ).invoke( tela, con );
			}
			catch ( NoSuchMethodException e ) {
			}
			if ( tela instanceof Window ) {
				( (Window) tela ).setVisible( true );
			}
		}
		catch ( Exception e ) {
			// Errors thrown by a constructor or by setConexao arrive wrapped by reflection, so the
			// message reports their cause instead.
			Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
			t.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao abrir a tela " + sTitulo + "!\n" + t );
		}
	}

	/** Shows tela inside the main window under the name sNome, with the connection cn. */
	public void criatela( String sNome, EFilho tela, Connection cn ) {
		// A screen may close itself while it is being built; such a screen is not added.
		if ( tela.isClosed() ) {
			return;
		}
		tela.setName( sNome );
		tela.fPrim = this;
		// Added to the desktop before setConexao, so the screen is already in place when it loads
		// its data.
		pnDesktop.add( tela );
		tela.setConexao( cn );
		// Checked again because loading with the connection can also close the screen.
		if ( tela.isClosed() ) {
			return;
		}
		tela.setVisible( true );
		try {
			// A vetoed selection is ignored; the screen stays shown.
			tela.setSelected( true );
		}
		catch ( PropertyVetoException e ) {
		}
		tela.firstFocus();
	}

	/** The open screen whose name or class name is sNome, or null. */
	public EFilho getTela( String sNome ) {
		for ( JInternalFrame f : pnDesktop.getAllFrames() ) {
			// Matches either the name set by criatela, which is the title, or the class's full
			// name. The first frame that matches is returned.
			if ( f instanceof EFilho && ( sNome.equals( f.getName() ) || sNome.equals( f.getClass().getName() ) ) ) {
				return (EFilho) f;
			}
		}
		return null;
	}

	/** Brings the open screen named sNome to the front; false when there is none. */
	public boolean temTela( String sNome ) {
		EFilho tela = getTela( sNome );
		if ( tela == null ) {
			return false;
		}
		try {
			// Restores the screen if it is minimized before selecting it. Vetoes are ignored, and
			// it is still brought to the front.
			tela.setIcon( false );
			tela.setSelected( true );
		}
		catch ( PropertyVetoException e ) {
		}
		tela.toFront();
		return true;
	}

	public JDesktopPane getDesktop() {
		return pnDesktop;
	}

}
