package erp.pessoal;

import erp.BancoTeste;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;

import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;

/** Apoio dos testes de telas: janela principal, resposta aos diálogos, campos das telas, texto dos relatórios e linhas de teste. */
public class ApoioTeste {

	/** Textos dos diálogos modais respondidos (Sim/OK) pelo vigia. */
	public static final List<String> mensagens = Collections.synchronizedList( new ArrayList<String>() );

	private static Thread vigia = null;

	/** Conecta, abre a janela principal (como depois do login) e liga o vigia dos diálogos modais. */
	public static Connection inicia() throws Exception {
		Connection con = BancoTeste.conecta();
		if ( Aplicativo.telaPrincipal == null ) {
			new Aplicativo( "", 0, 0, "Teste", null ) {
				private static final long serialVersionUID = 1L;
			};
		}
		if ( vigia == null ) {
			vigia = new Thread( () -> {
				while ( true ) {
					try {
						Thread.sleep( 200 );
						SwingUtilities.invokeAndWait( ApoioTeste::responde );
					}
					catch ( Exception e ) {
						return;
					}
				}
			} );
			vigia.setDaemon( true );
			vigia.start();
		}
		mensagens.clear();
		return con;
	}

	private static void responde() {
		for ( Window w : Window.getWindows() ) {
			JOptionPane op = w.isShowing() && w instanceof JDialog && ( (JDialog) w ).isModal() ? acha( ( (JDialog) w ).getContentPane() ) : null;
			if ( op != null ) {
				mensagens.add( String.valueOf( op.getMessage() ) );
				op.setValue( op.getOptions() == null ? Integer.valueOf( JOptionPane.YES_OPTION ) : op.getOptions()[ 0 ] );
			}
		}
	}

	/** Textos respondidos desde a última chamada. */
	public static List<String> avisos() {
		synchronized ( mensagens ) {
			List<String> l = new ArrayList<String>( mensagens );
			mensagens.clear();
			return l;
		}
	}

	private static JOptionPane acha( Container c ) {
		for ( java.awt.Component f : c.getComponents() ) {
			JOptionPane op = f instanceof JOptionPane ? (JOptionPane) f : f instanceof Container ? acha( (Container) f ) : null;
			if ( op != null ) {
				return op;
			}
		}
		return null;
	}

	/** Campo (mesmo privado) da tela ou de suas classes base. */
	@SuppressWarnings( "unchecked" )
	public static <T> T campo( Object o, String nome ) throws Exception {
		for ( Class<?> c = o.getClass(); c != null; c = c.getSuperclass() ) {
			try {
				Field f = c.getDeclaredField( nome );
				f.setAccessible( true );
				return (T) f.get( o );
			}
			catch ( NoSuchFieldException e ) {
				// segue na classe base
			}
		}
		throw new NoSuchFieldException( nome );
	}

	/** Texto do relatório aberto pela tela (gráfico ou visualização em texto); fecha a janela. */
	public static String relatorio() {
		for ( Window w : Window.getWindows() ) {
			StringBuilder sb = new StringBuilder();
			if ( w.isShowing() && w instanceof EPrinterJob ) {
				for ( JRPrintPage p : ( (EPrinterJob) w ).getRelatorio().getPages() ) {
					for ( JRPrintElement e : p.getElements() ) {
						if ( e instanceof JRPrintText ) {
							sb.append( ( (JRPrintText) e ).getFullText() ).append( '\n' );
						}
					}
				}
			}
			else if ( w.isShowing() && w instanceof JDialog && ( (JDialog) w ).getTitle().startsWith( "Visualizar impressão" ) ) {
				sb.append( ( (JTextArea) ( (javax.swing.JScrollPane) ( (JDialog) w ).getContentPane().getComponent( 0 ) ).getViewport().getView() ).getText() );
			}
			if ( sb.length() > 0 ) {
				w.dispose();
				return sb.toString();
			}
		}
		return "";
	}

	public static void sql( String sql, Object... par ) throws Exception {
		Connection con = BancoTeste.conecta();
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < par.length; i++ ) {
				ps.setObject( i + 1, par[ i ] );
			}
			ps.executeUpdate();
		}
		catch ( SQLException e ) {
			con.rollback();
			throw e;
		}
		con.commit();
	}

	public static BigDecimal valor( String sql, Object... par ) throws Exception {
		Connection con = BancoTeste.conecta();
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < par.length; i++ ) {
				ps.setObject( i + 1, par[ i ] );
			}
			try ( ResultSet rs = ps.executeQuery() ) {
				BigDecimal v = rs.next() ? rs.getBigDecimal( 1 ) : null;
				con.commit();
				return v;
			}
		}
	}

	/** Parâmetros, tabelas de INSS e IRRF de 2024 e as verbas de sistema usadas pelos cálculos. */
	public static void folha2024() throws Exception {
		Date vig = Date.valueOf( "2024-01-01" );
		sql( "UPDATE OR INSERT INTO RHPARAMFOLHA (CODEMP, CODFILIAL, DTVIGPARAM, SALMINIMO, DEDDEPIR, DEDSIMPLIFIRRF) VALUES (1, 1, ?, 1412, 189.59, 564.80) "
				+ "MATCHING (CODEMP, CODFILIAL, DTVIGPARAM)", vig );
		String[][] inss = { { "1412.00", "7.5" }, { "2666.68", "9" }, { "4000.03", "12" }, { "7786.02", "14" } };
		for ( int i = 0; i < inss.length; i++ ) {
			sql( "UPDATE OR INSERT INTO RHTABINSS (CODEMP, CODFILIAL, DTVIGINSS, SEQFAIXAINSS, TETOFAIXAINSS, ALIQFAIXAINSS) VALUES (1, 1, ?, ?, ?, ?) "
					+ "MATCHING (CODEMP, CODFILIAL, DTVIGINSS, SEQFAIXAINSS)", vig, i + 1, new BigDecimal( inss[ i ][ 0 ] ), new BigDecimal( inss[ i ][ 1 ] ) );
		}
		String[][] irrf = { { "2259.20", "0", "0" }, { "2826.65", "7.5", "169.44" }, { "3751.05", "15", "381.44" }, { "4664.68", "22.5", "662.77" },
				{ "999999999.99", "27.5", "896.00" } };
		for ( int i = 0; i < irrf.length; i++ ) {
			sql( "UPDATE OR INSERT INTO RHTABIRRF (CODEMP, CODFILIAL, DTVIGIRRF, SEQFAIXAIRRF, TETOFAIXAIRRF, ALIQFAIXAIRRF, DEDUCAOFAIXAIRRF) VALUES (1, 1, ?, ?, ?, ?, ?) "
					+ "MATCHING (CODEMP, CODFILIAL, DTVIGIRRF, SEQFAIXAIRRF)", vig, i + 1, new BigDecimal( irrf[ i ][ 0 ] ), new BigDecimal( irrf[ i ][ 1 ] ),
					new BigDecimal( irrf[ i ][ 2 ] ) );
		}
		String[] prov = { "SAL", "P13", "D13", "AVP", "FVE", "FPR", "TFRE" };
		String[] desc = { "INSS", "IRRF", "A13", "DAVP", "I13", "R13" };
		int cod = 901;
		for ( String[] lista : new String[][] { prov, desc } ) {
			String inc = lista == prov ? "S" : "N";
			for ( String k : lista ) {
				sql( "UPDATE OR INSERT INTO RHVERBA (CODEMP, CODFILIAL, CODVERBA, DESCVERBA, SISTVERBA, CARACTERISTICA, IR, INSS, FGTS) VALUES (1, 1, ?, ?, ?, '0', ?, ?, ?) "
						+ "MATCHING (CODEMP, CODFILIAL, CODVERBA)", cod++, "VERBA TESTE " + k, k, inc, inc, inc );
			}
		}
	}

	/** Colaborador mensalista (CLT, admitido) com o salário em vigor desde a admissão; apaga o que havia da matrícula. */
	public static void colab( int mat, String nome, String salario, String admissao ) throws Exception {
		for ( String t : new String[] { "RHFOLHAITEM", "RHFOLHACOLAB", "RHCOLABORADORDEP", "RHCOLABORADORSAL", "RHRESCISAO", "RHPONTO", "RHCOLABORADOR" } ) {
			sql( "DELETE FROM " + t + " WHERE CODEMP=1 AND CODFILIAL=1 AND MATCOLAB=?", mat );
		}
		sql( "INSERT INTO RHCOLABORADOR (CODEMP, CODFILIAL, MATCOLAB, NOMECOLAB, DTADMISSAO, STATUSCOLAB, REGIMECOLAB, TIPOPAGCOLAB) VALUES (1, 1, ?, ?, ?, 'AD', 'CL', 'M')",
				mat, nome, Date.valueOf( admissao ) );
		sql( "INSERT INTO RHCOLABORADORSAL (CODEMP, CODFILIAL, MATCOLAB, SEQSAL, VALORSAL, DTVIGOR) VALUES (1, 1, ?, 1, ?, ?)", mat, new BigDecimal( salario ),
				Date.valueOf( admissao ) );
	}
}
