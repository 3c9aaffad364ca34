package erp.funcoes;

import static erp.BancoTeste.*;
import static org.junit.jupiter.api.Assertions.*;

import erp.telas.Aplicativo;
import erp.telas.LoginPD;

import java.security.Permission;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import licenca.LicencaStandIn;

/** RegistraAcesso run from its main(): the login connects to the database of the settings, the licence server (stand-in) refuses the copy and the program ends. */
class RegistraAcessoTest {

	@Test
	void copiaRecusadaPeloServidorDeLicencas() throws Exception {
		Connection conAnt = inicia();
		String sBanco = Aplicativo.strBanco, sUrl = Aplicativo.urlApiAcesso;
		// Port 0 lets the system choose a free port, which is read back for the URL.
		HttpServer srv = LicencaStandIn.inicia( 0 );
		Aplicativo.strBanco = URL;
		Aplicativo.urlApiAcesso = "http://localhost:" + srv.getAddress().getPort() + "/api/v1/auth/";
		acao( LoginPD.class, d -> {
			( (LoginPD) d ).txtUsuario.setText( "ADMIN" );
			( (LoginPD) d ).txtSenha.setText( "admin" );
			( (LoginPD) d ).btOK.doClick();
		} );
		List<Integer> saidas = new CopyOnWriteArrayList<Integer>();
		SecurityManager smAnt = System.getSecurityManager();
		// Every other permission is allowed. An exit is recorded and refused with an exception, so
		// System.exit cannot end the JVM the tests run in.
		System.setSecurityManager( new SecurityManager() {
			public void checkPermission( Permission p ) {
			}

			public void checkExit( int iStatus ) {
				saidas.add( iStatus );
				throw new SecurityException( "exit " + iStatus );
			}
		} );
		try {
			// With no connection set, main has to obtain one through the login with the database
			// in strBanco.
			Aplicativo.con = null;
			RegistraAcesso.main( new String[ 0 ] );
		}
		finally {
			// The security manager, the licence server and the globals are restored even if main
			// fails. The connection main opened is closed first.
			System.setSecurityManager( smAnt );
			srv.stop( 0 );
			if ( Aplicativo.con != null ) {
				Aplicativo.con.close();
			}
			Aplicativo.con = conAnt;
			Aplicativo.strBanco = sBanco;
			Aplicativo.urlApiAcesso = sUrl;
		}
		List<String> l = avisos();
		assertEquals( 2, l.size(), "" + l );
		assertEquals( "LoginPD:Registro de Acesso", l.get( 0 ) );
		assertTrue( l.get( 1 ).startsWith( "LICENÇA SUSPENSA / VENCIDA" ), l.get( 1 ) );
		// Exactly one exit, with status 0.
		assertEquals( List.of( 0 ), saidas );
	}
}
