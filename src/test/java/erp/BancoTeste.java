package erp;

import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import erp.telas.EFilho;
import erp.telas.EPrinterJob;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.elsatia.componentes.JTextFieldPad;

/** Apoio dos testes: conexão como depois do login, janela principal, vigia dos diálogos modais, campos e botões das telas, SQL e relatórios. */
public class BancoTeste {

	/**
	 * Can be overridden with the system property erp.banco.
	 */
	public static final String URL = System.getProperty( "erp.banco", "jdbc:firebirdsql://localhost:3050//var/lib/firebird/3.0/data/erp.fdb" );

	/** O que o vigia faz com os diálogos modais: SIM responde a primeira opção (Sim/OK), FECHA os fecha sem resposta, DESLIGADO os deixa. */
	public enum Modo { SIM, FECHA, DESLIGADO }

	/**
	 * volatile because the AWT listener reads it on the event thread while the test thread writes
	 * it.
	 */
	public static volatile Modo vigia = Modo.SIM;

	/** Textos dos diálogos modais tratados pelo vigia ("Classe:título" dos que não são mensagens). */
	public static final List<String> mensagens = Collections.synchronizedList( new ArrayList<String>() );

	/** Ações para os próximos diálogos modais de cada classe (JDialog.class: a próxima pergunta). */
	public static final Deque<Object[]> acoes = new ConcurrentLinkedDeque<Object[]>();

	/** As perguntas cujo texto contém nao recebem "Não". */
	public static volatile String nao;

	/** Arquivo escolhido nos seletores de arquivo (null: o seletor é fechado). */
	public static volatile File arquivo;

	/** Grava também os textos das mensagens não modais (as temporárias). */
	public static volatile boolean naoModais;

	private static Aplicativo janela;

	/** Ação sem resultado para edt. */
	public interface Acao {
		void run() throws Exception;
	}

	/** Conexão dos testes, como a do programa depois do login: empresa 1, filial 1, usuário ADMIN. */
	public static Connection conecta() throws Exception {
		// The open connection is reused across tests; only a null or closed one is replaced, so a
		// test that closes it gets a fresh one.
		if ( Aplicativo.con == null || Aplicativo.con.isClosed() ) {
			Aplicativo.strUsuarioBanco = "SYSDBA";
			Aplicativo.strSenhaBanco = "masterkey";
			Connection con = DriverManager.getConnection( URL, Aplicativo.propsBanco() );
			// With autocommit off, exec and valor commit after every statement.
			con.setAutoCommit( false );
			Aplicativo.con = con;
			Aplicativo.iCodEmp = 1;
			Aplicativo.iCodFilial = 1;
			Aplicativo.strUsuario = "ADMIN";
		}
		return Aplicativo.con;
	}

	/** Conecta na empresa 1, lê a sessão, abre a janela principal e liga o vigia no modo SIM, sem mensagens nem ações. */
	public static Connection inicia() throws Exception {
		Connection con = conecta();
		// Set again even on a reused connection, since a test may have changed them.
		Aplicativo.iCodEmp = 1;
		Aplicativo.iCodFilial = 1;
		// The session is loaded once per JVM.
		if ( Aplicativo.empresa == null ) {
			Aplicativo.carregaSessao();
		}
		Aplicativo.bPermicoesGeren = true;
		// The window and the listener are created once; adding the listener again would treat
		// every dialog twice.
		if ( janela == null ) {
			janela = edt( () -> new Aplicativo( "", 1, 1, "Teste", null ) {
				private static final long serialVersionUID = 1L;
			} );
			janela.setSize( 1024, 768 );
			// Each JDialog is treated later, on the event thread, after its opening event has been
			// handled.
			Toolkit.getDefaultToolkit().addAWTEventListener( e -> {
				if ( e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog && vigia != Modo.DESLIGADO ) {
					SwingUtilities.invokeLater( () -> trata( (JDialog) e.getSource() ) );
				}
			}, AWTEvent.WINDOW_EVENT_MASK );
		}
		Aplicativo.telaPrincipal = janela;
		File pasta = new File( "target/sistema" ).getAbsoluteFile();
		pasta.mkdirs();
		Aplicativo.pastaSistema = pasta.getPath();
		// Every inicia resets the vigia state to its defaults.
		vigia = Modo.SIM;
		nao = null;
		arquivo = null;
		naoModais = false;
		mensagens.clear();
		acoes.clear();
		return con;
	}

	@SuppressWarnings( "unchecked" )
	private static void trata( JDialog dl ) {
		JOptionPane op = acha( dl.getContentPane(), JOptionPane.class );
		// Option panes are recorded by their message, other dialogs by "Class:title".
		String sMsg = op != null ? String.valueOf( op.getMessage() ) : dl.getClass().getSimpleName() + ":" + dl.getTitle();
		// Non-modal dialogs are never answered or closed; they are only recorded when naoModais is
		// set and they hold an option pane.
		if ( !dl.isModal() ) {
			if ( naoModais && op != null ) {
				mensagens.add( sMsg );
			}
			return;
		}
		mensagens.add( sMsg );
		Object[] acao = null;
		for ( Object[] a : acoes ) {
			// Keeps the first queued match: JDialog.class matches only option panes, any other
			// class only dialogs without one that are instances of it.
			acao = acao == null && ( a[ 0 ] == JDialog.class ? op != null : op == null && ( (Class<?>) a[ 0 ] ).isInstance( dl ) ) ? a : acao;
		}
		if ( acao != null ) {
			// Each action is used once; the dialog stays as the action left it.
			acoes.remove( acao );
			( (Consumer<JDialog>) acao[ 1 ] ).accept( dl );
			return;
		}
		JFileChooser fc = acha( dl.getContentPane(), JFileChooser.class );
		// With no file set the chooser is not approved, and the dispose below closes it without a
		// choice.
		if ( fc != null && arquivo != null ) {
			fc.setSelectedFile( arquivo );
			fc.approveSelection();
		}
		else if ( op != null && vigia == Modo.SIM ) {
			// The answer is "Não" when the message contains nao. In FECHA mode no value is set and
			// the dialog is only disposed.
			op.setValue( opcao( op, nao == null || !sMsg.contains( nao ) ) );
		}
		// approveSelection or setValue may already have closed the dialog.
		if ( dl.isVisible() ) {
			dl.dispose();
		}
	}

	private static Object opcao( JOptionPane op, boolean bSim ) {
		// With custom options the first is taken as Sim/OK and the second as Não; without them,
		// the standard YES/NO values.
		return op.getOptions() != null ? op.getOptions()[ bSim ? 0 : 1 ] : (Object) ( bSim ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION );
	}

	private static <T> T acha( Container c, Class<T> cl ) {
		for ( Component f : c.getComponents() ) {
			// Depth-first; the first match in component order wins.
			T r = cl.isInstance( f ) ? cl.cast( f ) : f instanceof Container ? acha( (Container) f, cl ) : null;
			if ( r != null ) {
				return r;
			}
		}
		return null;
	}

	/** Ação para o próximo diálogo modal da classe c (JDialog.class: a próxima pergunta); o diálogo fica como a ação o deixar. */
	public static void acao( Class<?> c, Consumer<JDialog> a ) {
		acoes.add( new Object[] { c, a } );
	}

	/** Responde "Sim" (bSim) ou "Não" à próxima pergunta. */
	public static void responde( boolean bSim ) {
		acao( JDialog.class, dl -> {
			JOptionPane op = acha( dl.getContentPane(), JOptionPane.class );
			// op is not null here, since JDialog.class actions only match option panes.
			op.setValue( opcao( op, bSim ) );
		} );
	}

	/** Confirma (OK) o próximo diálogo da classe c. */
	public static void ok( Class<? extends EDialogo> c ) {
		acao( c, dl -> ( (EDialogo) dl ).btOK.doClick() );
	}

	/** Mensagens gravadas desde a última chamada, depois de tratados os eventos pendentes. */
	public static List<String> avisos() throws Exception {
		// Two passes: trata itself is queued by invokeLater, so the second pass catches work
		// posted during the first.
		Thread.sleep( 200 );
		for ( int i = 0; i < 2; i++ ) {
			SwingUtilities.invokeAndWait( () -> {} );
		}
		// Copies and clears under the list's lock, so no message added in between is lost.
		synchronized ( mensagens ) {
			List<String> l = new ArrayList<String>( mensagens );
			mensagens.clear();
			return l;
		}
	}

	/** Executa na thread de eventos, espera e devolve o resultado. */
	public static <T> T edt( Callable<T> c ) throws Exception {
		AtomicReference<T> ret = new AtomicReference<T>();
		AtomicReference<Throwable> erro = new AtomicReference<Throwable>();
		SwingUtilities.invokeAndWait( () -> {
			try {
				ret.set( c.call() );
			}
			catch ( Throwable t ) {
				erro.set( t );
			}
		} );
		// Errors are rethrown as they are; anything else from a Callable is an Exception.
		if ( erro.get() instanceof Error ) {
			throw (Error) erro.get();
		}
		if ( erro.get() != null ) {
			throw (Exception) erro.get();
		}
		return ret.get();
	}

	public static void edt( Acao a ) throws Exception {
		edt( () -> {
			a.run();
			return null;
		} );
	}

	/** Cria a tela na thread de eventos e a mostra na janela principal com a conexão, como o menu. */
	public static <T extends EFilho> T abre( Callable<T> cria ) throws Exception {
		return edt( () -> {
			T tela = cria.call();
			// Registered under the simple class name with the shared connection, as the menu does.
			Aplicativo.telaPrincipal.criatela( tela.getClass().getSimpleName(), tela, Aplicativo.con );
			return tela;
		} );
	}

	public static void fecha( Object tela ) throws Exception {
		edt( () -> {
			if ( tela instanceof Window ) {
				( (Window) tela ).dispose();
			}
			else {
				( (JInternalFrame) tela ).dispose();
			}
		} );
	}

	/** Campo (mesmo privado) do objeto ou de suas classes base. */
	@SuppressWarnings( "unchecked" )
	public static <T> T campo( Object o, String sNome ) throws Exception {
		// Walks up the class hierarchy; the first declaration found wins, so a subclass field
		// hides a base field of the same name.
		for ( Class<?> c = o.getClass(); c != null; c = c.getSuperclass() ) {
			try {
				Field f = c.getDeclaredField( sNome );
				f.setAccessible( true );
				return (T) f.get( o );
			}
			catch ( NoSuchFieldException e ) {
				// segue na classe base
			}
		}
		throw new NoSuchFieldException( sNome );
	}

	public static JTextFieldPad txt( Object tela, String sCampo ) throws Exception {
		return campo( tela, sCampo );
	}

	/** Põe os valores nos campos da tela na thread de eventos: poe( tela, "txtCod", 9101, "txtNome", "X" ) (setVlrInteger, setVlrString ...). */
	public static void poe( Object tela, Object... campoValor ) throws Exception {
		for ( int i = 0; i < campoValor.length; i += 2 ) {
			Object c = campo( tela, (String) campoValor[ i ] ), v = campoValor[ i + 1 ];
			// The setter follows the value's type: 9101 → setVlrInteger, "X" → setVlrString, any
			// java.util.Date → setVlrDate. An odd count or a null value throws.
			String sSet = "setVlr" + ( v instanceof java.util.Date ? "Date" : v.getClass().getSimpleName() );
			// The first public one-argument method with that name; none found throws
			// NoSuchElementException.
			Method m = Arrays.stream( c.getClass().getMethods() ).filter( x -> x.getName().equals( sSet ) && x.getParameterCount() == 1 ).findFirst().orElseThrow();
			edt( () -> m.invoke( c, v ) );
		}
	}

	/** Clica o botão da tela na thread de eventos ("nav.btNovo": o botão de um campo da tela). */
	public static void clica( Object tela, String sBotao ) throws Exception {
		Object o = tela;
		// Each dotted part is a field of the object found before it.
		for ( String s : sBotao.split( "\\." ) ) {
			o = campo( o, s );
		}
		AbstractButton bt = (AbstractButton) o;
		edt( () -> bt.doClick() );
	}

	public static void espera( BooleanSupplier cond, String sOque ) throws Exception {
		// Polls every 100 ms and fails after 60 s with the recorded messages.
		for ( long fim = System.currentTimeMillis() + 60000; !cond.getAsBoolean(); Thread.sleep( 100 ) ) {
			if ( System.currentTimeMillis() > fim ) {
				throw new AssertionError( sOque + "; mensagens: " + mensagens );
			}
		}
	}

	/** Texto do relatório aberto por último (os textos das páginas Jasper, cada um seguido de '|', ou o da visualização em texto) e fecha a janela; null se nenhum. */
	public static String relatorio() throws Exception {
		return edt( () -> {
			Window rel = null;
			for ( Window w : Window.getWindows() ) {
				// The last visible matching window in getWindows order wins.
				rel = w.isVisible() && ( w instanceof EPrinterJob || w instanceof JDialog && String.valueOf( ( (JDialog) w ).getTitle() ).startsWith( "Visualizar impressão" ) ) ? w : rel;
			}
			if ( rel == null ) {
				return null;
			}
			rel.dispose();
			if ( !( rel instanceof EPrinterJob ) ) {
				// The text preview is read as a scroll pane in the first slot, holding a
				// JTextArea.
				return ( (JTextArea) ( (JScrollPane) ( (JDialog) rel ).getContentPane().getComponent( 0 ) ).getViewport().getView() ).getText();
			}
			JasperPrint jp = ( (EPrinterJob) rel ).getRelatorio();
			StringBuilder sb = new StringBuilder();
			// A job without a JasperPrint yields an empty string, not null.
			for ( JRPrintPage p : jp == null ? List.<JRPrintPage> of() : jp.getPages() ) {
				for ( JRPrintElement e : p.getElements() ) {
					sb.append( e instanceof JRPrintText ? ( (JRPrintText) e ).getFullText() + "|" : "" );
				}
			}
			return sb.toString();
		} );
	}

	/** Executa o comando com os parâmetros e confirma (sem autocommit). */
	public static void exec( Connection con, String sql, Object... par ) throws Exception {
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < par.length; i++ ) {
				ps.setObject( i + 1, par[ i ] );
			}
			ps.executeUpdate();
		}
		// Commits only with autocommit off, since JDBC rejects commit in autocommit mode.
		if ( !con.getAutoCommit() ) {
			con.commit();
		}
	}

	public static void sql( String sql, Object... par ) throws Exception {
		exec( conecta(), sql, par );
	}

	/** Primeira coluna da primeira linha da consulta, ou null. */
	public static Object valor( Connection con, String sql, Object... par ) throws Exception {
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < par.length; i++ ) {
				ps.setObject( i + 1, par[ i ] );
			}
			try ( ResultSet rs = ps.executeQuery() ) {
				Object o = rs.next() ? rs.getObject( 1 ) : null;
				// Ends the read transaction too, so every query starts a new one.
				if ( !con.getAutoCommit() ) {
					con.commit();
				}
				return o;
			}
		}
	}

	public static Object valor( String sql, Object... par ) throws Exception {
		return valor( conecta(), sql, par );
	}
}
