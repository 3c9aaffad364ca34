package org.elsatia.componentes;

import erp.telas.Aplicativo;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import javax.imageio.ImageIO;

/** Dados da empresa e da filial em uso (SGEMPRESA e SGFILIAL), por nome de coluna; passa a ser Aplicativo.empresa. */
public class ObjetoEmpresa {

	private final HashMap<String, Object> hDados = new HashMap<String, Object>();

	public ObjetoEmpresa( Connection con ) {
		try {
			// SGFILIAL is read second, so a column name present in both tables keeps the branch
			// value.
			carrega( con, "SELECT * FROM SGEMPRESA WHERE CODEMP=?", Aplicativo.iCodEmp, null );
			carrega( con, "SELECT * FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?", Aplicativo.iCodEmp, Aplicativo.iCodFilial );
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		}
		catch ( SQLException err ) {
			// Errors are only printed. The object is still registered below, possibly with partial
			// or empty data.
			err.printStackTrace();
		}
		// Every construction replaces the global instance.
		Aplicativo.empresa = this;
	}

	private void carrega( Connection con, String sSQL, int iCodEmp, Integer iCodFilial ) throws SQLException {
		PreparedStatement ps = con.prepareStatement( sSQL );
		ps.setInt( 1, iCodEmp );
		if ( iCodFilial != null ) {
			ps.setInt( 2, iCodFilial );
		}
		ResultSet rs = ps.executeQuery();
		// Only the first row is read. With no row, that table contributes nothing.
		if ( rs.next() ) {
			ResultSetMetaData md = rs.getMetaData();
			for ( int i = 1; i <= md.getColumnCount(); i++ ) {
				Object o = rs.getObject( i );
				if ( o instanceof String ) {
					o = ( (String) o ).trim();
				}
				else if ( o instanceof Blob || o instanceof byte[] ) {
					// Logotipo e demais imagens vão como java.awt.Image, como os layouts esperam.
					byte[] b = o instanceof Blob ? ( (Blob) o ).getBytes( 1, (int) ( (Blob) o ).length() ) : (byte[]) o;
					try {
						// ImageIO.read returns null for an unrecognised format. Read errors also
						// map to null.
						o = ImageIO.read( new ByteArrayInputStream( b ) );
					}
					catch ( Exception err ) {
						o = null;
					}
				}
				// Keys are upper-cased labels, so lookups must use upper case.
				hDados.put( md.getColumnLabel( i ).toUpperCase(), o );
			}
		}
		rs.close();
		ps.close();
	}

	/** Cópia dos dados; quem chama pode acrescentar os próprios parâmetros. */
	public HashMap<String, Object> getAll() {
		return new HashMap<String, Object>( hDados );
	}

}
