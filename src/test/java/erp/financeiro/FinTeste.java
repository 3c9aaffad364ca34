package erp.financeiro;

import erp.BancoTeste;
import erp.telas.Aplicativo;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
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

/** Test support for the finance screens: main window, modal messages answered (first option) and recorded as they open, private fields, SQL and test titles. */
public class FinTeste {

	public static final List<String> mensagens = Collections.synchronizedList( new ArrayList<String>() );

	private static boolean bVigia = false;

	private static volatile boolean bAtivo = false;

	public static Connection inicia() throws Exception {
		Connection con = BancoTeste.conecta();
		if ( Aplicativo.telaPrincipal == null ) {
			new Aplicativo( "", 1, 1, "Teste", null ) {
				private static final long serialVersionUID = 1L;
			};
		}
		if ( !bVigia ) {
			bVigia = true;
			Toolkit.getDefaultToolkit().addAWTEventListener( e -> {
				if ( bAtivo && e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog && ( (JDialog) e.getSource() ).isModal() ) {
					JOptionPane op = acha( ( (JDialog) e.getSource() ).getContentPane() );
					if ( op != null ) {
						mensagens.add( String.valueOf( op.getMessage() ) );
						op.setValue( op.getOptions() == null ? Integer.valueOf( JOptionPane.YES_OPTION ) : op.getOptions()[ 0 ] );
					}
				}
			}, AWTEvent.WINDOW_EVENT_MASK );
		}
		mensagens.clear();
		bAtivo = true;
		return con;
	}

	/** Stops answering messages, for the tests of other screens that follow. */
	public static void encerra() {
		bAtivo = false;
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

	/** Messages answered since the last call. */
	public static List<String> avisos() throws Exception {
		Thread.sleep( 400 );
		synchronized ( mensagens ) {
			List<String> l = new ArrayList<String>( mensagens );
			mensagens.clear();
			return l;
		}
	}

	@SuppressWarnings( "unchecked" )
	public static <T> T campo( Object o, String nome ) throws Exception {
		for ( Class<?> c = o.getClass(); c != null; c = c.getSuperclass() ) {
			try {
				Field f = c.getDeclaredField( nome );
				f.setAccessible( true );
				return (T) f.get( o );
			}
			catch ( NoSuchFieldException e ) {
				// base class
			}
		}
		throw new NoSuchFieldException( nome );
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

	public static Object valor( String sql, Object... par ) throws Exception {
		Connection con = BancoTeste.conecta();
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < par.length; i++ ) {
				ps.setObject( i + 1, par[ i ] );
			}
			try ( ResultSet rs = ps.executeQuery() ) {
				Object v = rs.next() ? rs.getObject( 1 ) : null;
				con.commit();
				return v;
			}
		}
	}

	/** Client (individual, full address) and a title of iParc installments of sVlr each, due monthly from dtVenc; what the codes held before is deleted. */
	public static void titulo( int iCod, String sCpf, int iParc, String sVlr, String sVenc, String sBanco, String sCart ) throws Exception {
		sql( "DELETE FROM FNITRECMEIOSPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		sql( "DELETE FROM FNITRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		sql( "DELETE FROM FNRECEBER WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=?", iCod );
		sql( "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CPFCLI, ENDCLI, NUMCLI, BAIRCLI, CIDCLI, UFCLI, "
				+ "CEPCLI, CODMUNIC, CODPAIS, ATIVOCLI, EMAILCLI) VALUES (1, 1, ?, ?, ?, 'F', ?, 'RUA DAS FLORES', '10', 'CENTRO', 'SAO PAULO', 'SP', '01001000', "
				+ "'3550308', 1058, 'S', 'cliente@teste.local') MATCHING (CODEMP, CODFILIAL, CODCLI)", iCod, "CLIENTE TESTE " + iCod, "CLIENTE TESTE " + iCod, sCpf );
		sql( "UPDATE OR INSERT INTO FNPLANEJAMENTO (CODEMP, CODFILIAL, CODPLAN, DESCPLAN) VALUES (1, 1, '9100000000001', 'RECEITAS TESTE') MATCHING (CODEMP, CODFILIAL, CODPLAN)" );
		sql( "UPDATE OR INSERT INTO FNCONTA (CODEMP, CODFILIAL, NUMCONTA, DESCCONTA, CODPLAN, CODEMPPN, CODFILIALPN, ATIVACONTA) "
				+ "VALUES (1, 1, '9100-1', 'CAIXA TESTE', '9100000000001', 1, 1, 'S') MATCHING (CODEMP, CODFILIAL, NUMCONTA)" );
		sql( "UPDATE OR INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, CODPLAN, CODEMPPN, CODFILIALPN, ATIVOPLANOPAG) "
				+ "VALUES (1, 1, 9100, 'PLANO TESTE', '9100000000001', 1, 1, 'S') MATCHING (CODEMP, CODFILIAL, CODPLANOPAG)" );
		BigDecimal bdParc = new BigDecimal( sVlr );
		BigDecimal bdTot = bdParc.multiply( new BigDecimal( iParc ) );
		sql( "INSERT INTO FNRECEBER (CODEMP, CODFILIAL, CODREC, CODCLI, CODEMPCL, CODFILIALCL, DATAREC, STATUSREC, VLRREC, VLRPARCREC, VLRAPAGREC, "
				+ "VLRPAGOREC, DOCREC, NROPARCREC, CODBANCO, CODEMPBO, CODFILIALBO, CODPLANOPAG, CODEMPPG, CODFILIALPG) "
				+ "VALUES (1, 1, ?, ?, 1, 1, CURRENT_DATE, 'R1', ?, ?, ?, 0, ?, ?, ?, 1, 1, 9100, 1, 1)",
				iCod, iCod, bdTot, bdTot, bdTot, iCod, iParc, sBanco );
		Date dt = Date.valueOf( sVenc );
		for ( int i = 1; i <= iParc; i++ ) {
			sql( "INSERT INTO FNITRECEBER (CODEMP, CODFILIAL, CODREC, NPARCITREC, VLRITREC, VLRPARCITREC, VLRAPAGITREC, VLRPAGOITREC, VLRDESCITREC, "
					+ "VLRJUROSITREC, VLRMULTAITREC, DTITREC, DTVENCITREC, STATUSITREC, CODBANCO, CODEMPBO, CODFILIALBO, CODCARTCOB, CODEMPCB, CODFILIALCB, "
					+ "NUMBOLETOITREC, DOCBOLETO) VALUES (1, 1, ?, ?, ?, ?, ?, 0, 0, 0, 0, CURRENT_DATE, DATEADD(? MONTH TO CAST(? AS DATE)), 'R1', ?, 1, 1, ?, 1, 1, ?, ?)",
					iCod, i, bdParc, bdParc, bdParc, i - 1, dt, sBanco, sCart, numBoleto( iCod, i ), String.valueOf( iCod ) + "/" + i );
		}
	}

	/** Boleto number of an installment: code and installment, 9 digits. */
	public static String numBoleto( int iCod, int iParc ) {
		return String.format( "%07d%02d", iCod, iParc );
	}
}
