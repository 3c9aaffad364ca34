package erp.gestao;

import erp.BancoTeste;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test support for the screens: database, main window, modal messages closed and recorded, card values read. */
public class TelaTeste {

	/** Texts of the modal messages closed during the tests. */
	public static final List<String> mensagens = Collections.synchronizedList( new ArrayList<String>() );

	private static boolean bGuarda = false;

	/** Modal messages are closed only while a test of these screens runs (see encerra). */
	private static volatile boolean bAtivo = false;

	public static Connection prepara() throws Exception {
		Connection con = BancoTeste.conecta();
		Aplicativo.bPermicoesGeren = true;
		if ( Aplicativo.telaPrincipal == null ) {
			SwingUtilities.invokeAndWait( () -> new Aplicativo( "", 1, 1, "Teste", null ) {
				private static final long serialVersionUID = 1L;
			}.setVisible( true ) );
		}
		if ( !bGuarda ) {
			bGuarda = true;
			Toolkit.getDefaultToolkit().addAWTEventListener( e -> {
				if ( bAtivo && e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog && ( (JDialog) e.getSource() ).isModal() ) {
					JDialog dl = (JDialog) e.getSource();
					mensagens.add( textos( dl.getContentPane() ) );
					dl.dispose();
				}
			}, AWTEvent.WINDOW_EVENT_MASK );
		}
		mensagens.clear();
		bAtivo = true;
		return con;
	}

	/** Stops closing modal messages, for the tests that follow. */
	public static void encerra() {
		bAtivo = false;
	}

	private static String textos( Container c ) {
		StringBuilder sb = new StringBuilder();
		for ( Component f : c.getComponents() ) {
			if ( f instanceof JOptionPane ) {
				sb.append( ( (JOptionPane) f ).getMessage() );
			}
			else if ( f instanceof Container ) {
				sb.append( textos( (Container) f ) );
			}
		}
		return sb.toString();
	}

	/** Builds the screen on the event thread and shows it in the main window, as the menu does. */
	public static <T extends EFilho> T abre( Callable<T> cria ) throws Exception {
		AtomicReference<T> tela = new AtomicReference<T>();
		AtomicReference<Exception> erro = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait( () -> {
			try {
				tela.set( cria.call() );
				Aplicativo.telaPrincipal.criatela( tela.get().getClass().getSimpleName(), tela.get(), Aplicativo.con );
			}
			catch ( Exception e ) {
				erro.set( e );
			}
		} );
		if ( erro.get() != null ) {
			throw erro.get();
		}
		return tela.get();
	}

	public static Object campo( Object o, String sNome ) throws Exception {
		Class<?> c = o.getClass();
		while ( c != null ) {
			try {
				Field f = c.getDeclaredField( sNome );
				f.setAccessible( true );
				return f.get( o );
			}
			catch ( NoSuchFieldException e ) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException( sNome );
	}

	/** Value shown by a card (the label in the centre of the card). */
	public static String valor( Object tela, String sCard ) throws Exception {
		Container card = (Container) campo( tela, sCard );
		return ( (JLabel) ( (BorderLayout) card.getLayout() ).getLayoutComponent( BorderLayout.CENTER ) ).getText();
	}

	/** Waits until the card shows a value other than sAntes and no load is running. */
	public static String esperaValor( Object tela, String sCard, String sAntes ) throws Exception {
		long fim = System.currentTimeMillis() + 60000;
		while ( System.currentTimeMillis() < fim ) {
			SwingUtilities.invokeAndWait( () -> {} );
			String v = valor( tela, sCard );
			if ( !v.equals( sAntes ) && !v.equals( "Carregando..." ) && !carregando( tela ) ) {
				return v;
			}
			Thread.sleep( 100 );
		}
		throw new AssertionError( "Cartão " + sCard + " não carregou; mensagens: " + mensagens );
	}

	private static boolean carregando( Object tela ) throws Exception {
		try {
			return (Boolean) campo( tela, "carregando" );
		}
		catch ( NoSuchFieldException e ) {
			try {
				return (Integer) campo( tela, "ocupados" ) > 0;
			}
			catch ( NoSuchFieldException e2 ) {
				return false;
			}
		}
	}

	/** Runs an update with the given parameters. */
	public static void exec( Connection con, String sql, Object... par ) throws Exception {
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < par.length; i++ ) {
				ps.setObject( i + 1, par[ i ] );
			}
			ps.executeUpdate();
		}
	}

	/** Clicks a button of the screen on the event thread. */
	public static void clica( Object tela, String sBotao ) throws Exception {
		SwingUtilities.invokeAndWait( () -> {
			try {
				( (javax.swing.AbstractButton) campo( tela, sBotao ) ).doClick();
			}
			catch ( Exception e ) {
				throw new RuntimeException( e );
			}
		} );
	}

	public static void fecha( EFilho tela ) throws Exception {
		SwingUtilities.invokeAndWait( tela::dispose );
	}
}
