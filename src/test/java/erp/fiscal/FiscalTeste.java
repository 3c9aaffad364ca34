package erp.fiscal;

import erp.BancoTeste;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test support for the fiscal jobs: database and main window, modal questions answered, messages recorded. */
class FiscalTeste {

	static final List<String> mensagens = Collections.synchronizedList( new ArrayList<String>() );

	/** Answer to the questions: YES_OPTION, or NO_OPTION for those whose text holds sNao. */
	static volatile String sNao = "\u0000";

	/** Folder chosen in the file choosers. */
	static volatile File pasta = null;

	private static boolean bGuarda = false;

	/** Questions are answered only while a fiscal test runs (see encerra). */
	private static volatile boolean bAtivo = false;

	private static String sPastaAnt;

	static Connection prepara() throws Exception {
		Connection con = BancoTeste.conecta();
		// as the login connects (Aplicativo.propsBanco): result sets kept across the commits of the helpers
		con.setHoldability( ResultSet.HOLD_CURSORS_OVER_COMMIT );
		Aplicativo.iCodEmp = 1;
		Aplicativo.iCodFilial = 1;
		Aplicativo.bPermicoesGeren = true;
		if ( Aplicativo.telaPrincipal == null ) {
			// the main window reads erp.ini: the settings the NF-e tests already made (certificate, SEFAZ stand-in, folders) stay
			Map<Field, Object> antes = new HashMap<Field, Object>();
			for ( Field f : Aplicativo.class.getFields() ) {
				if ( f.getType() == String.class && !Modifier.isFinal( f.getModifiers() ) && erp.nfe.FiscalTeste.pasta != null ) {
					antes.put( f, f.get( null ) );
				}
			}
			SwingUtilities.invokeAndWait( () -> new Aplicativo( "", 1, 1, "Teste", null ) {
				private static final long serialVersionUID = 1L;
			} );
			for ( Map.Entry<Field, Object> e : antes.entrySet() ) {
				e.getKey().set( null, e.getValue() );
			}
		}
		if ( Aplicativo.empresa == null ) {
			Aplicativo.carregaSessao();
		}
		if ( !bAtivo ) {
			sPastaAnt = Aplicativo.pastaSistema;
		}
		Aplicativo.pastaSistema = new File( "target/sistema" ).getAbsolutePath();
		if ( !bGuarda ) {
			bGuarda = true;
			Toolkit.getDefaultToolkit().addAWTEventListener( e -> {
				if ( bAtivo && e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog && ( (JDialog) e.getSource() ).isModal() ) {
					responde( (JDialog) e.getSource() );
				}
			}, AWTEvent.WINDOW_EVENT_MASK );
		}
		mensagens.clear();
		sNao = "\u0000";
		bAtivo = true;
		return con;
	}

	/** Stops answering the questions, for the tests that follow. */
	static void encerra() {
		bAtivo = false;
		Aplicativo.pastaSistema = sPastaAnt;
	}

	private static void responde( JDialog dl ) {
		Component c = procura( dl.getContentPane(), JFileChooser.class );
		if ( c != null && pasta != null ) {
			( (JFileChooser) c ).setSelectedFile( pasta );
			( (JFileChooser) c ).approveSelection();
			return;
		}
		JOptionPane op = (JOptionPane) procura( dl.getContentPane(), JOptionPane.class );
		if ( op == null ) {
			dl.dispose();
			return;
		}
		String sMsg = op.getMessage() instanceof String ? (String) op.getMessage() : "";
		mensagens.add( sMsg );
		op.setValue( op.getOptionType() == JOptionPane.DEFAULT_OPTION ? JOptionPane.OK_OPTION : sMsg.contains( sNao ) ? JOptionPane.NO_OPTION : JOptionPane.YES_OPTION );
		dl.dispose();
	}

	private static Component procura( Container c, Class<?> cl ) {
		for ( Component f : c.getComponents() ) {
			if ( cl.isInstance( f ) ) {
				return f;
			}
			Component r = f instanceof Container ? procura( (Container) f, cl ) : null;
			if ( r != null ) {
				return r;
			}
		}
		return null;
	}

	/** Builds the screen on the event thread and shows it in the main window, as the menu does. */
	static <T extends EFilho> T abre( Callable<T> cria ) throws Exception {
		return naTela( () -> {
			T tela = cria.call();
			Aplicativo.telaPrincipal.criatela( tela.getClass().getSimpleName(), tela, Aplicativo.con );
			return tela;
		} );
	}

	/** Runs on the event thread and returns the result. */
	static <T> T naTela( Callable<T> acao ) throws Exception {
		AtomicReference<T> ret = new AtomicReference<T>();
		AtomicReference<Exception> erro = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait( () -> {
			try {
				ret.set( acao.call() );
			}
			catch ( Exception e ) {
				erro.set( e );
			}
		} );
		if ( erro.get() != null ) {
			throw erro.get();
		}
		return ret.get();
	}

	@SuppressWarnings( "unchecked" )
	static <T> T campo( Object o, String sNome ) throws Exception {
		for ( Class<?> c = o.getClass(); c != null; c = c.getSuperclass() ) {
			try {
				Field f = c.getDeclaredField( sNome );
				f.setAccessible( true );
				return (T) f.get( o );
			}
			catch ( NoSuchFieldException e ) {
			}
		}
		throw new NoSuchFieldException( sNome );
	}

	static void clica( AbstractButton bt ) throws Exception {
		naTela( () -> {
			bt.doClick();
			return null;
		} );
	}

	static void clica( Object tela, String sBotao ) throws Exception {
		clica( (AbstractButton) campo( tela, sBotao ) );
	}

	static void espera( BooleanSupplier cond, String sOque ) throws Exception {
		long fim = System.currentTimeMillis() + 60000;
		while ( !cond.getAsBoolean() ) {
			if ( System.currentTimeMillis() > fim ) {
				throw new AssertionError( sOque + "; mensagens: " + mensagens );
			}
			Thread.sleep( 100 );
		}
	}

	static void exec( Connection con, String sql, Object... par ) throws Exception {
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < par.length; i++ ) {
				ps.setObject( i + 1, par[ i ] );
			}
			ps.executeUpdate();
		}
		if ( !con.getAutoCommit() ) {
			con.commit();
		}
	}

	/** First column of the first row, or null. */
	static Object valor( Connection con, String sql, Object... par ) throws Exception {
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < par.length; i++ ) {
				ps.setObject( i + 1, par[ i ] );
			}
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? rs.getObject( 1 ) : null;
			}
		}
	}
}
