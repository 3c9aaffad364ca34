package br.com.torsalio.modulos.pad;

import erp.BancoTeste;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import erp.telas.EFilho;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Apoio aos testes das telas: banco, janela principal, diálogos modais respondidos por fila e campos privados. */
public class ApoioTela {

	/** Textos dos diálogos modais abertos durante o teste. */
	public static final List<String> mensagens = Collections.synchronizedList( new ArrayList<String>() );

	/** Ações para os próximos diálogos modais de cada classe; sem ação, uma pergunta recebe "Sim" e o diálogo se fecha. */
	public static final Deque<Object[]> acoes = new ConcurrentLinkedDeque<Object[]>();

	private static boolean bAtivo = false;

	/** Answers the modal dialogs opened while the tests of a class run (see encerra). */
	private static final AWTEventListener FECHA = e -> {
		if ( e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog && ( (JDialog) e.getSource() ).isModal() ) {
			JDialog dl = (JDialog) e.getSource();
			SwingUtilities.invokeLater( () -> trata( dl ) );
		}
	};

	/** Client, seller, payment plan, attendant, sector and two products (service 100,00, part 25,00) of the OS tests, codes 9101... */
	static final String[] DADOS = {
			"UPDATE SGPREFERE1 SET TIPOPRECOCUSTO=COALESCE(TIPOPRECOCUSTO,'M'), USALIQREL=COALESCE(USALIQREL,'S'), USAREFPROD=COALESCE(USAREFPROD,'N') WHERE CODEMP=1 AND CODFILIAL=1",
			"UPDATE OR INSERT INTO VDCLCOMIS (CODEMP, CODFILIAL, CODCLCOMIS, DESCCLCOMIS) VALUES (1, 1, 9101, 'CLASSE TESTE OS')",
			"UPDATE OR INSERT INTO VDTIPOCLI (CODEMP, CODFILIAL, CODTIPOCLI, DESCTIPOCLI) VALUES (1, 1, 9101, 'TIPO TESTE OS')",
			"UPDATE OR INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, ATIVOPLANOPAG, CVPLANOPAG) VALUES (1, 1, 9101, 'A VISTA TESTE OS', 'S', 'V')",
			"UPDATE OR INSERT INTO FNPARCPAG (CODEMP, CODFILIAL, CODPLANOPAG, NROPARCPAG, DIASPAG, PERCPAG) VALUES (1, 1, 9101, 1, 0, 100)",
			"UPDATE OR INSERT INTO VDVENDEDOR (CODEMP, CODFILIAL, CODVEND, NOMEVEND, ATIVOCOMIS, CODCLCOMIS) VALUES (1, 1, 9101, 'VENDEDOR TESTE OS', 'S', 9101)",
			"UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, PESSOACLI, CODEMPTI, CODFILIALTI, CODTIPOCLI) VALUES (1, 1, 9101, 'CLIENTE TESTE OS', 'CLIENTE TESTE OS', 'S', 'F', 1, 1, 9101)",
			"UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, PESSOACLI, CODEMPTI, CODFILIALTI, CODTIPOCLI) VALUES (1, 1, 9102, 'OUTRO CLIENTE OS', 'OUTRO CLIENTE OS', 'S', 'F', 1, 1, 9101)",
			"UPDATE OR INSERT INTO ATATENDENTE (CODEMP, CODFILIAL, CODATEND, NOMEATEND, ATIVOATEND, ATUACOMOTECNICO) VALUES (1, 1, 9101, 'ATENDENTE TESTE OS', 'S', 'S')",
			"UPDATE OR INSERT INTO VDSETOR (CODEMP, CODFILIAL, CODSETOR, DESCSETOR) VALUES (1, 1, 9101, 'SETOR TESTE OS')",
			"UPDATE OR INSERT INTO EQALMOX (CODEMP, CODFILIAL, CODALMOX, DESCALMOX) VALUES (1, 1, 9101, 'ALMOX TESTE OS')",
			"UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, PRECOBASEPROD, ATIVOPROD, CODEMPAX, CODFILIALAX, CODALMOX, CLOTEPROD) VALUES (1, 1, 9101, 'SERVICO TESTE OS', 'S', 100, 'S', 1, 1, 9101, 'N')",
			"UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, PRECOBASEPROD, ATIVOPROD, CODEMPAX, CODFILIALAX, CODALMOX, CLOTEPROD) VALUES (1, 1, 9102, 'PECA TESTE OS', 'P', 25, 'S', 1, 1, 9101, 'N')" };

	public static void dados( Connection con ) throws Exception {
		for ( String s : DADOS ) {
			exec( con, s );
		}
	}

	public static Connection prepara() throws Exception {
		Connection con = BancoTeste.conecta();
		// result sets held over commits, as on the connection of the login (Aplicativo.propsBanco)
		con.setHoldability( ResultSet.HOLD_CURSORS_OVER_COMMIT );
		Aplicativo.bPermicoesGeren = true;
		if ( Aplicativo.telaPrincipal == null ) {
			SwingUtilities.invokeAndWait( () -> new Aplicativo( "", 1, 1, "Teste", null ) {
				private static final long serialVersionUID = 1L;
			}.setSize( 1024, 768 ) );
		}
		if ( !bAtivo ) {
			bAtivo = true;
			Toolkit.getDefaultToolkit().addAWTEventListener( FECHA, AWTEvent.WINDOW_EVENT_MASK );
		}
		mensagens.clear();
		acoes.clear();
		return con;
	}

	@SuppressWarnings( "unchecked" )
	private static void trata( JDialog dl ) {
		JOptionPane op = pane( dl.getContentPane() );
		mensagens.add( op != null ? String.valueOf( op.getMessage() ) : dl.getClass().getSimpleName() + ":" + dl.getTitle() );
		Object[] acao = null;
		for ( Object[] a : acoes ) {
			if ( acao == null && ( (Class<?>) a[ 0 ] ).isInstance( dl ) && ( op == null || a[ 0 ] == JDialog.class ) ) {
				acao = a;
			}
		}
		if ( acao != null ) {
			acoes.remove( acao );
			( (Consumer<JDialog>) acao[ 1 ] ).accept( dl );
		}
		else if ( op != null ) {
			op.setValue( op.getOptions() != null ? op.getOptions()[ 0 ] : (Object) JOptionPane.YES_OPTION );
		}
		if ( dl.isVisible() ) {
			dl.dispose();
		}
	}

	private static JOptionPane pane( Container c ) {
		for ( Component f : c.getComponents() ) {
			JOptionPane op = f instanceof JOptionPane ? (JOptionPane) f : f instanceof Container ? pane( (Container) f ) : null;
			if ( op != null ) {
				return op;
			}
		}
		return null;
	}

	/** Stops answering the modal dialogs, for the tests of other classes. */
	public static void encerra() {
		Toolkit.getDefaultToolkit().removeAWTEventListener( FECHA );
		bAtivo = false;
	}

	/** Responde "Sim" (bSim) ou "Não" à próxima pergunta. */
	public static void responde( boolean bSim ) {
		acao( JDialog.class, dl -> {
			JOptionPane op = pane( dl.getContentPane() );
			op.setValue( op.getOptions() != null ? op.getOptions()[ bSim ? 0 : 1 ] : (Object) ( bSim ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION ) );
		} );
	}

	/** Ação para o próximo diálogo da classe c (JDialog.class: a próxima pergunta). */
	public static void acao( Class<?> c, Consumer<JDialog> a ) {
		acoes.add( new Object[] { c, a } );
	}

	/** Confirma (OK) o próximo diálogo da classe c. */
	public static void ok( Class<? extends EDialogo> c ) {
		acao( c, dl -> ( (EDialogo) dl ).btOK.doClick() );
	}

	/** Cria a tela na thread de eventos e a mostra na janela principal com a conexão, como o menu. */
	public static <T extends EFilho> T abre( Callable<T> cria ) throws Exception {
		AtomicReference<T> tela = new AtomicReference<T>();
		edt( () -> {
			tela.set( cria.call() );
			Aplicativo.telaPrincipal.criatela( tela.get().getClass().getSimpleName(), tela.get(), Aplicativo.con );
			return null;
		} );
		return tela.get();
	}

	/** Executa na thread de eventos e espera. */
	public static <T> T edt( Callable<T> c ) throws Exception {
		AtomicReference<T> ret = new AtomicReference<T>();
		AtomicReference<Exception> erro = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait( () -> {
			try {
				ret.set( c.call() );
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
	public static <T> T campo( Object o, String sNome ) throws Exception {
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

	public static void exec( Connection con, String sql, Object... par ) throws Exception {
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < par.length; i++ ) {
				ps.setObject( i + 1, par[ i ] );
			}
			ps.executeUpdate();
		}
		con.commit();
	}

	/** Primeira coluna da primeira linha da consulta, ou null. */
	public static Object valor( Connection con, String sql, Object... par ) throws Exception {
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < par.length; i++ ) {
				ps.setObject( i + 1, par[ i ] );
			}
			try ( ResultSet rs = ps.executeQuery() ) {
				Object o = rs.next() ? rs.getObject( 1 ) : null;
				con.commit();
				return o;
			}
		}
	}

	public static void fecha( Window w ) throws Exception {
		SwingUtilities.invokeAndWait( w::dispose );
	}

	public static void fecha( EFilho tela ) throws Exception {
		SwingUtilities.invokeAndWait( tela::dispose );
	}
}
