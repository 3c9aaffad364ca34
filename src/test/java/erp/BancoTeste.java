package erp;

import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.DriverManager;

/** Test helper: connects to the CI database as the program does after login. */
public class BancoTeste {

	public static final String URL = System.getProperty( "erp.banco", "jdbc:firebirdsql://localhost:3050//var/lib/firebird/3.0/data/erp.fdb" );

	public static Connection conecta() throws Exception {
		if ( Aplicativo.con == null || Aplicativo.con.isClosed() ) {
			Aplicativo.strUsuarioBanco = "SYSDBA";
			Aplicativo.strSenhaBanco = "masterkey";
			Connection con = DriverManager.getConnection( URL, Aplicativo.propsBanco() );
			con.setAutoCommit( false );
			Aplicativo.con = con;
			Aplicativo.iCodEmp = 1;
			Aplicativo.iCodFilial = 1;
			Aplicativo.strUsuario = "ADMIN";
		}
		return Aplicativo.con;
	}
}
